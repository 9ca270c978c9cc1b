// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity.syssetting;

public class GlSysSetting extends SysSettingInfo {

    public GlSysSetting() {
    }

    public Object getBizField() {
        return null;
    }

    public Object getGlObj() {
        return null;
    }

    public Object getCostView() {
        return null;
    }

    public boolean isUseRefField() {
        return false;
    }

    public Object getRefBizField() {
        return null;
    }

    public Object getRefGlObj() {
        return null;
    }

    public Object getRefCostView() {
        return null;
    }

    public void setRefBizField(String bizField) {
    }

    public void setRefGlObj(Object longValue) {
    }

    public void setRefCostView(Long costViewId) {
    }

    public void setRefGlObjNumber(Object string) {
    }

    public void setBizField(String bizField) {
    }

    public void setGlObj(Object longValue) {
    }

    public void setCostView(Long costViewId) {
    }
}
