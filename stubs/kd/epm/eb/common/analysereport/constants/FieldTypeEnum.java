// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.constants;

public enum FieldTypeEnum {
    DIMGROUP, CONDITION, TEXT, DIMMENSION;

    public Object getValue() {
        return null;
    }
}
