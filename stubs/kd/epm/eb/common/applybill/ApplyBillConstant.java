// Stand-in, not the real class: only what this project calls, with plain defaults; fixEntityTableKey: the fixed columns of an
// apply template's entry table that lead each row of its data (entry id, bill number, bill type, row data type).
package kd.epm.eb.common.applybill;

import java.util.List;
import java.util.Set;

public class ApplyBillConstant {

    public static String[] fixEntityTableKey = {"fentryid", "fbillnumber", "fbilltype", "fdatatype"};

    public static Set fixEntityTableKeySet = new java.util.HashSet<>(java.util.Arrays.asList(fixEntityTableKey));

    public static Object lab_pathpanel;

    public static Object btns_viewdata;

    public static Object btns_saveentity;

    public static Object btns_viewadj;

    public static Object btns_queryplan;

    public static Object btns_newentry;

    public static Object btns_deleteentry;

    public static Object btns_biznewentry;

    public static Object btns_bizdeleteentry;

    public static Object btns_import;

    public static Object btns_export;

    public static Object btns_formatset;

    public static Object btns_viewattachment;

    public static Object entry_splitresultentry;

    public static Object entry_bizentryentity;

    public static Object entry_entryentity;

    public static Object tab_tabentryentity;

    public static Object btns_rejectrow;
}
