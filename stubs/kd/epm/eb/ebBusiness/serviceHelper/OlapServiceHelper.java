// Stand-in, not the real class: only what this project calls, with plain defaults; the OLAP stand-in's cube of a
// model is online when the model is in the store.
package kd.epm.eb.ebBusiness.serviceHelper;

import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.SQLBuilder;

public class OlapServiceHelper {

    public static boolean checkIsOnlineByCube(long modelId) {
        return kd.bos.runner.Store.byId("epm_model", modelId) != null;
    }

    public static void dropDimensionMember(Object modelNumber, Object number, String memberNumber) {
    }

    public static void createMember(Object modelNumber, Object number, String memberNumber) {
    }

    public static MDResultSet queryData(SQLBuilder sql) {
        return null;
    }

    public static boolean checkIsOnlineByCube(Long modelId) {
        return modelId != null && checkIsOnlineByCube(modelId.longValue());
    }
}
