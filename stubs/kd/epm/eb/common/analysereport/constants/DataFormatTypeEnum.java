// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.constants;

public enum DataFormatTypeEnum {
    RATE, NUMBER;

    public Object getIndex() {
        return null;
    }

    public Object getReferDigitKey() {
        return null;
    }
}
