// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.constants;

public class AnalyseReportTemplate {

    public AnalyseReportTemplate() {
    }

    public Long getModelid() {
        return null;
    }

    public void setId(Object object) {
    }

    public void setNumber(Object string) {
    }

    public void setName(Object string) {
    }

    public void setDescription(Object string) {
    }

    public void setBizModelid(Object longValue) {
    }

    public void setModelid(Object modelId) {
    }

    public void setEnable(Object booleanValue) {
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Object getDescription() {
        return null;
    }

    public boolean isEnable() {
        return false;
    }

    public Long getBizModelid() {
        return null;
    }

    public Long getId() {
        return null;
    }
}
