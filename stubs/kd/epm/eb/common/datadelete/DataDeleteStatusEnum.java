// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.datadelete;

public enum DataDeleteStatusEnum {
    SUCCESS, FAIL;

    public String getNumber() {
        return null;
    }
}
