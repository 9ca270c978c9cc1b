// Stand-in, not the real class: only what this project calls; a value is the constant's name (the form's combo values are not visible).
package kd.epm.eb.common.analysereport.constants;

public enum FunctionShowType {
    TABLE;

    public Object getVal() {
        return name();
    }
}
