// Stand-in, not the real class: the keywords a control message may name (those of its default content), under one root.
package kd.epm.eb.common.enums;

public enum ControlMessageEnum {
    ALL("0", null, "all"), ENTITY_NUMBER("1", "0", "entity.number"), ENTITY_NAME("2", "0", "entity.name"),
    ACCOUNT_NUMBER("3", "0", "account.number"), ACCOUNT_NAME("4", "0", "account.name"),
    USERDEFINEDDIM_ALL("5", "0", "userdefineddim.all"), PERIOD_NUMBER("6", "0", "period.number"), PERIOD_NAME("7", "0", "period.name");

    private final String id;
    private final String parentId;
    private final String number;

    ControlMessageEnum(String id, String parentId, String number) {
        this.id = id;
        this.parentId = parentId;
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return number;
    }

    public String getParentId() {
        return parentId;
    }
}
