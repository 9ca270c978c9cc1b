// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.qinganalysis.entity;

public class QingAnalysisDSVarModel {

    public Object getVarNumber() {
        return null;
    }

    public Object getDimensionId() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public String getVariableJson() {
        return null;
    }

    public Long getVariableId() {
        return null;
    }
}
