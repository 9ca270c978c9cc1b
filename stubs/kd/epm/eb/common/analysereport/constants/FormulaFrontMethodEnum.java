// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.constants;

public enum FormulaFrontMethodEnum {
    INITFORMULA, DELETEALLNODES, GETFORMULA, DELETENODE, ADDNODE, ADDFUNNODE, SETUNABLEEDIT, FOCUSFORMULA;

    public Object getMethodName() {
        return null;
    }
}
