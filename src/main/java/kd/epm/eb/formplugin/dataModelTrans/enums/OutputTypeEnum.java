package kd.epm.eb.formplugin.dataModelTrans.enums;

/**
 * 模型传输（导出）类型。
 */
public enum OutputTypeEnum {
    /** Whole model, default transport. */
    DEFAULT(0),
    /** Part of a model (selected views and members). */
    PARTIAL(1),
    /** A main/sub model: everything. */
    ALL(2),
    /** A main/sub model: the selected business models. */
    BIZMODEL(3),
    /** A main/sub model: part of it. */
    PARTIAL_MAINSUB(4),
    /** A main/sub model: the part changed since the last sync. */
    PARTIAL_SYNC(5),
    /** The main/sub model relations of an exported model. */
    MAINSUB_TRANSPORT(6);

    /**
     * Each constant has a distinct code, so values(int) matches at most one.
     */
    private final int code;

    OutputTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The type with this code; DEFAULT for an unknown code. */
    public static OutputTypeEnum values(int transType) {
        // Calls the generated no-argument values(), not this overload.
        for (OutputTypeEnum type : values()) {
            if (type.code == transType) {
                return type;
            }
        }
        // For example, values(7) and values(-1) both give DEFAULT, the same as values(0).
        return DEFAULT;
    }

    /** Only part of the model is exported, by the filter maps of the export. */
    public boolean isPartial() {
        // PARTIAL_MAINSUB is partial, special filter and main/sub. PARTIAL is partial only.
        // DEFAULT is none of these.
        return this == PARTIAL || this == PARTIAL_MAINSUB || this == PARTIAL_SYNC;
    }

    /** The export is limited to business models (main/sub model exports of a part). */
    public boolean isSpecialFilter() {
        return this == BIZMODEL || this == PARTIAL_MAINSUB;
    }

    /** A transport between a main model and its sub models. */
    public boolean isMainSubModel() {
        return this == ALL || this == BIZMODEL || this == PARTIAL_MAINSUB || this == PARTIAL_SYNC || this == MAINSUB_TRANSPORT;
    }
}
