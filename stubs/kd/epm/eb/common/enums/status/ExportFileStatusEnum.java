// Stand-in, not the real class: only what this project calls, with plain defaults; each status has its own index (the
// project's SQL names '0' exporting, '6' queued and its plug-ins '2' failed).
package kd.epm.eb.common.enums.status;

public enum ExportFileStatusEnum {
    EXPORT_ING("0"), IMPORT_ING("7"), EXPORT_CANCEL_ING("5"), EXPORT_CANCEL_END("4"), PART_END("3"), EXPORT_END("1"),
    EXPORT_FAIL("2"), QUEUE("6"), IMPORT_FAIL("9"), IMPORT_END("8");

    private final String index;

    ExportFileStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
