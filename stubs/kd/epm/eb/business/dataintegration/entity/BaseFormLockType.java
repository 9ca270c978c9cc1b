// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity;

public enum BaseFormLockType {
    TYPE, TYPEANDNAME;

    public static Object NOT;

    public Object getVal() {
        return null;
    }
}
