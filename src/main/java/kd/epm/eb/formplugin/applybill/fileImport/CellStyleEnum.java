package kd.epm.eb.formplugin.applybill.fileImport;

/**
 * The cell styles of the apply bill export sheet; getNumber is the key of the style in the
 * export's style cache.
 */
public enum CellStyleEnum {
    /**
     * The number is the style cache key, so it must stay unique across constants.
     */
    MUST_INPUT("mustinput"), MERGE("merge"), MUST_INPUT_TITLE("mustinputtitle"), TITLE("title"), TOP("top"), TEXT("text");

    private final String number;

    CellStyleEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
