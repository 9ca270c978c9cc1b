package kd.epm.eb.formplugin.importplugin;

/**
 * Size limits that keep the member imports responsive.
 */
public class Performance {

    /** The most members one import from system base data may update; more asks the user to pick a lower node. */
    private static final int IMPORT_EXCEL_UPDATE_MAX_AMOUNT = 5000;

    /**
     * The value is fixed at 5000 members per import from system base data.
     */
    public static int getImportExcelUpdateMaxAmountLimit() {
        return IMPORT_EXCEL_UPDATE_MAX_AMOUNT;
    }
}
