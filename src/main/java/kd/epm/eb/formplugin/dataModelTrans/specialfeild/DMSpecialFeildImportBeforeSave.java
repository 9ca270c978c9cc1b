package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import java.util.Map;

/** What an import does to a table's statements before they run; the tables of a plain model need nothing. */
public class DMSpecialFeildImportBeforeSave {

    private static final DMSpecialFeildImportBeforeSave INSTANCE = new DMSpecialFeildImportBeforeSave();

    public static DMSpecialFeildImportBeforeSave getInstance() {
        return INSTANCE;
    }

    /**
     * The statements and value rows are left as they are, so they run exactly as built.
     */
    public void beforeSave(String table, Map sqlStrs, Map sqlValues) {
    }
}
