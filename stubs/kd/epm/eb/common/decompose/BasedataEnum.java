// Stand-in, not the real class: the base data an adjust form shows beside its dimensions, by the form's field key and entity.
package kd.epm.eb.common.decompose;

public enum BasedataEnum {
    MODEL("model", "epm_model"), BUSINESSMODEL("bizmodel", "eb_businessmodel"), DATASET("dataset", "eb_dataset");

    private final String key;
    private final String entityName;

    BasedataEnum(String key, String entityName) {
        this.key = key;
        this.entityName = entityName;
    }

    public static BasedataEnum loadByKey(String key) {
        for (BasedataEnum value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getKey() {
        return key;
    }
}
