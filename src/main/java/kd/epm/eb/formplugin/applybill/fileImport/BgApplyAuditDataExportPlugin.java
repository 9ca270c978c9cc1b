package kd.epm.eb.formplugin.applybill.fileImport;

/**
 * The column export of apply bills opened for audit or collection: the apply bill export, with an
 * instance of its own, so its workbook and style caches are not shared with the bill export.
 */
public class BgApplyAuditDataExportPlugin extends BgApplyBillDataExportPlugin {

    private static final BgApplyAuditDataExportPlugin INSTANCE = new BgApplyAuditDataExportPlugin();

    public static BgApplyAuditDataExportPlugin getInstance() {
        // Each call creates a new export, so its caches start empty.
        return new BgApplyAuditDataExportPlugin();
    }
}
