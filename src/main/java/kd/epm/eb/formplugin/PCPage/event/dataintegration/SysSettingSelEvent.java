package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

public class SysSettingSelEvent extends PCPageEvent {

    public SysSettingSelEvent() {
    }

    public void setTargetContainerKey(Object object) {
    }

    public SysSettingInfo getResult() {
        return null;
    }

    public void setResult(SysSettingInfo selSettingInfo) {
    }
}
