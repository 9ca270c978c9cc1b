// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common.enums;

public enum DimTypesEnum {
    INTERCOMPANY, ENTITY, ACCOUNT, YEAR, PERIOD, AUDITTRIAL, CURRENCY, CHANGETYPE, SCENARIO, PROCESS, MULTIGAAP, DATASORT, MYCOMPANY;

    public static boolean include(String bcmDimNumber) {
        return false;
    }

    public String getNumber() {
        return null;
    }
}
