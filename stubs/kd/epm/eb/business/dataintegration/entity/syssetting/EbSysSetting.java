// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity.syssetting;

public class EbSysSetting extends SysSettingInfo {

    public EbSysSetting() {
    }

    public Long getView() {
        return null;
    }

    public Object getRefDim() {
        return null;
    }

    public Long getDim() {
        return null;
    }

    public Long getRefDataset() {
        return null;
    }

    public Long getDataset() {
        return null;
    }

    public boolean isUseRefField() {
        return false;
    }

    public Long getRefView() {
        return null;
    }

    public void setRefDim(Object longValue) {
    }

    public void setRefDimNumb(Object string) {
    }

    public void setDim(Object longValue) {
    }

    public void setRefView(Object longValue) {
    }

    public void setView(Object longValue) {
    }

    public void setRefDataset(Object longValue) {
    }

    public void setDataset(Object longValue) {
    }
}
