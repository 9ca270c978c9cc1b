// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.constants;

public enum ApplicableObjectEnum {
    Self;

    public static ApplicableObjectEnum getEnumByIndex(String index) {
        return null;
    }
}
