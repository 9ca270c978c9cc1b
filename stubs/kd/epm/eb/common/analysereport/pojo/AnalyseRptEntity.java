// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo;

import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;

public class AnalyseRptEntity {

    public AnalyseRptEntity() {
    }

    public Long getFileId() {
        return null;
    }

    public String getRptNumber() {
        return null;
    }

    public AnalyseReportTemplate getRptTemp() {
        return null;
    }

    public Object getRptName() {
        return null;
    }

    public boolean isSaved() {
        return false;
    }

    public void setSaved(boolean flag) {
    }

    public Long getModelId() {
        return null;
    }

    public void setRptName(String string) {
    }

    public void setRptNumber(String string) {
    }

    public void setMemberVarInfo(Object varValInfoFromParam) {
    }

    public void setRptTemp(AnalyseReportTemplate reportData) {
    }

    public void setModelId(Object modelid) {
    }

    public void setFileId(Object longValue) {
    }
}
