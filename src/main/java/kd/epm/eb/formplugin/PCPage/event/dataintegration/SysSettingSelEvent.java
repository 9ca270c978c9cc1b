package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * Asks the child for the system setting it holds; the child writes it into {@code result}.
 */
public class SysSettingSelEvent extends PCPageEvent {

    /**
     * Null until a receiving child sets it. It stays null when no child answers, so the sender has
     * to check.
     */
    private SysSettingInfo result;

    public SysSettingSelEvent() {
    }

    public SysSettingInfo getResult() {
        return result;
    }

    public void setResult(SysSettingInfo selSettingInfo) {
        this.result = selSettingInfo;
    }
}
