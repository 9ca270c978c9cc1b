// Stand-in, not the real class: only what this project calls, with plain defaults. Keeps what is set and gives it back (Serializable: a page caches it).
package kd.epm.eb.common.analysereport.pojo;

import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;

public class AnalyseRptEntity implements java.io.Serializable {

    /** What is set, by property name. */
    private final java.util.Map<String, Object> values = new java.util.HashMap<>();

    public AnalyseRptEntity() {
    }

    public Long getFileId() {
        return (Long) values.get("fileId");
    }

    public String getRptNumber() {
        return (String) values.get("rptNumber");
    }

    public AnalyseReportTemplate getRptTemp() {
        return (AnalyseReportTemplate) values.get("rptTemp");
    }

    public Object getRptName() {
        return values.get("rptName");
    }

    public boolean isSaved() {
        return Boolean.TRUE.equals(values.get("saved"));
    }

    public void setSaved(boolean saved) {
        values.put("saved", saved);
    }

    public Long getModelId() {
        return (Long) values.get("modelId");
    }

    public void setRptName(String rptName) {
        values.put("rptName", rptName);
    }

    public void setRptNumber(String rptNumber) {
        values.put("rptNumber", rptNumber);
    }

    public void setMemberVarInfo(Object varValInfoFromParam) {
        values.put("memberVarInfo", varValInfoFromParam);
    }

    public void setRptTemp(AnalyseReportTemplate reportData) {
        values.put("rptTemp", reportData);
    }

    public void setModelId(Object modelid) {
        values.put("modelId", modelid);
    }

    public void setFileId(Object fileId) {
        values.put("fileId", fileId);
    }
}
