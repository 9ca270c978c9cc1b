// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.decompose;

public enum BasedataEnum {
    MODEL, BUSINESSMODEL, DATASET;

    public static BasedataEnum loadByKey(String key) {
        return null;
    }

    public String getEntityName() {
        return null;
    }

    public String getKey() {
        return null;
    }
}
