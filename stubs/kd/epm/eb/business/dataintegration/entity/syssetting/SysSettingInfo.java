// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity.syssetting;

public class SysSettingInfo {

    public boolean isUseRefField() {
        return false;
    }

    public void setUseRefField(boolean useAssistField) {
    }
}
