// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.List;
import java.util.Set;

public class ApplyBillConstant {

    public static String[] fixEntityTableKey;

    public static Set fixEntityTableKeySet;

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
