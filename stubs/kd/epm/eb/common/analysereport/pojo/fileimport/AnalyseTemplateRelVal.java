// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.fileimport;

public class AnalyseTemplateRelVal {

    public AnalyseTemplateRelVal() {
    }

    public AnalyseTemplateRelVal(String varType, String varKey, String varNum) {
    }

    public String getVarKey() {
        return null;
    }

    public String getVarNum() {
        return null;
    }

    public String getVarType() {
        return null;
    }

    public void setVarId(Long varId) {
    }

    public Long getVarId() {
        return null;
    }
}
