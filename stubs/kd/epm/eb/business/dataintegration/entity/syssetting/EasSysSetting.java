// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity.syssetting;

public class EasSysSetting extends SysSettingInfo {

    public EasSysSetting() {
    }

    public Object getObj() {
        return null;
    }

    public Object getBizField() {
        return null;
    }

    public boolean isUseMulBizField() {
        return false;
    }

    public boolean isUseRefField() {
        return false;
    }

    public Object getRefBizField() {
        return null;
    }

    public void setObj(Object objId) {
    }

    public void setUseMulBizField(boolean useMulBizField) {
    }

    public void setBizField(String bizField) {
    }

    public void setRefBizField(String refBizField) {
    }
}
