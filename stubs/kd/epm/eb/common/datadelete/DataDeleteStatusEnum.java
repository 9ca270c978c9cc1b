// Stand-in, not the real class: only what this project calls; getNumber is the position, 1 up (stand-in values).
package kd.epm.eb.common.datadelete;

public enum DataDeleteStatusEnum {
    SUCCESS, FAIL;

    public String getNumber() {
        return String.valueOf(ordinal() + 1);
    }
}
