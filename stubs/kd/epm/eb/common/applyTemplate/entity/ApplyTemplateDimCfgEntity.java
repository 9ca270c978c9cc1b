// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.entity;

public class ApplyTemplateDimCfgEntity {

    public ApplyTemplateDimCfgEntity() {
    }

    public Long getDimid() {
        return null;
    }

    public String getUsetype() {
        return null;
    }

    public String getDimnum() {
        return null;
    }

    public void setDimid(Long dimId) {
    }

    public void setUsetype(String userType) {
    }

    public void setApplytemplateid(Long templateId) {
    }

    public void setApplytemplatenumber(String templateNumber) {
    }

    public void setDimnum(String number) {
    }

    public void setApplytemplateid(long copyId) {
    }

    public void setTablecfgid(Long tableCfgId) {
    }
}
