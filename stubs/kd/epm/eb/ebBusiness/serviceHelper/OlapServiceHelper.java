// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebBusiness.serviceHelper;

import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.SQLBuilder;

public class OlapServiceHelper {

    public static boolean checkIsOnlineByCube(long modelId) {
        return false;
    }

    public static void dropDimensionMember(Object string, Object number, String string2) {
    }

    public static void createMember(Object string, Object number, String string2) {
    }

    public static MDResultSet queryData(SQLBuilder sql) {
        return null;
    }

    public static boolean checkIsOnlineByCube(Long modelId) {
        return false;
    }
}
