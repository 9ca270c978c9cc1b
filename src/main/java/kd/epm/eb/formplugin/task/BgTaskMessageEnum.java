package kd.epm.eb.formplugin.task;

import kd.bos.dataentity.resource.ResManager;

/**
 * The keywords a task reminder message may hold, as "{number}" placeholders, shown as a tree in the
 * reminder editor: the root first, then every parent before its children. The numbers are the keys
 * of the task parameters that the dispatch and decompose forms pass to the reminder form.
 */
public enum BgTaskMessageEnum {
    /**
     * id is a dotted path, and parentId is the id of the parent ("0" for top-level keywords, ""
     * for the root). A new keyword needs an existing parentId and must come after its parent.
     */
    ROOT("0", "", "message", "消息关键字", "BgTaskMessageEnum_0"),
    MODEL("1", "0", "model", "体系", "BgTaskMessageEnum_1"),
    MODEL_NUMBER("1.1", "1", "model.number", "体系编码", "BgTaskMessageEnum_2"),
    MODEL_NAME("1.2", "1", "model.name", "体系名称", "BgTaskMessageEnum_3"),
    ORG("2", "0", "org", "组织", "BgTaskMessageEnum_4"),
    ORG_NUMBER("2.1", "2", "org.number", "组织编码", "BgTaskMessageEnum_5"),
    ORG_NAME("2.2", "2", "org.name", "组织名称", "BgTaskMessageEnum_6"),
    DATATYPE("3", "0", "datatype", "数据类型", "BgTaskMessageEnum_7"),
    DATATYPE_NUMBER("3.1", "3", "datatype.number", "数据类型编码", "BgTaskMessageEnum_8"),
    DATATYPE_NAME("3.2", "3", "datatype.name", "数据类型名称", "BgTaskMessageEnum_9"),
    YEAR("4", "0", "year", "财年", "BgTaskMessageEnum_10"),
    YEAR_NUMBER("4.1", "4", "year.number", "财年编码", "BgTaskMessageEnum_11"),
    YEAR_NAME("4.2", "4", "year.name", "财年名称", "BgTaskMessageEnum_12"),
    VERSION("5", "0", "version", "版本", "BgTaskMessageEnum_13"),
    VERSION_NUMBER("5.1", "5", "version.number", "版本编码", "BgTaskMessageEnum_14"),
    VERSION_NAME("5.2", "5", "version.name", "版本名称", "BgTaskMessageEnum_15"),
    CATALOG("6", "0", "catalog", "任务类型", "BgTaskMessageEnum_16"),
    TASKNAME("7", "0", "taskname", "任务名称", "BgTaskMessageEnum_17");

    private final String id;
    private final String parentId;
    /**
     * number is the text inside "{}" in a message, and the key of the task parameter it is
     * replaced from.
     */
    private final String number;
    private final String name;
    private final String resKey;

    BgTaskMessageEnum(String id, String parentId, String number, String name, String resKey) {
        this.id = id;
        this.parentId = parentId;
        this.number = number;
        this.name = name;
        this.resKey = resKey;
    }

    public String getNumber() {
        return number;
    }

    public String getId() {
        return id;
    }

    /**
     * The name is looked up by resKey on every call; the Chinese text is only the fallback when no
     * translation is found.
     */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "epm-eb-formplugin");
    }

    public String getParentId() {
        return parentId;
    }
}
