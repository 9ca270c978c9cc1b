// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.qinganalysis.entity;

public class QingAnalysisDSVar {

    public Object getVariableJson() {
        return null;
    }

    public Long getVariableId() {
        return null;
    }
}
