// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport;

public class AnalyseWebOfficeVarEntity {

    public Object getVarKey() {
        return null;
    }

    public String getVarType() {
        return null;
    }
}
