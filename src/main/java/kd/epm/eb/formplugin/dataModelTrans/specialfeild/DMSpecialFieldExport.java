package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import kd.bos.algo.Row;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;

/** Table-specific rules of an export: the tables of a plain model have no invalid rows, skipped rows or extra filter. */
public class DMSpecialFieldExport {

    private static final DMSpecialFieldExport INSTANCE = new DMSpecialFieldExport();

    public static DMSpecialFieldExport getInstance() {
        return INSTANCE;
    }

    /** The reason the row can't be exported, or null. */
    public String checkDataIsValid(String table, Row rowData) {
        // Null means every row is valid.
        return null;
    }

    /**
     * Every row is exported; none is skipped.
     */
    public boolean isSkipLine(String table, Row rowData, DataModelExportParam dmParam) {
        return false;
    }

    /** An extra condition of the table's query, or "" for none. */
    public String getSpeicalFilterStr(String table, DataModelExportParam dmParam) {
        // The empty string adds no condition to the table's query.
        return "";
    }
}
