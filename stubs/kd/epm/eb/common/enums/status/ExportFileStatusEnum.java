// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.status;

public enum ExportFileStatusEnum {
    EXPORT_ING, IMPORT_ING, EXPORT_CANCEL_ING, EXPORT_CANCEL_END, PART_END, EXPORT_END, EXPORT_FAIL, QUEUE, IMPORT_FAIL, IMPORT_END;

    public String getIndex() {
        return null;
    }
}
