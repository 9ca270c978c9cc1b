/*
 * Holds the string keys that the report preparation list screen and its grid use for entities,
 * controls, toolbar buttons, page-cache entries, show parameters and query fields, plus one cache
 * timeout value. It has no behaviour; each value must match the key used wherever it is read.
 */
package kd.epm.eb.formplugin.reportscheme.constant;

public class ReportPreparationListConstans {

    /**
     * Entity and list-control keys; BILLLIST_ENTITY is the entry that MyEntryGridControl
     * bulk-fills with report process rows.
     */
    public final static String BGM_RPTPREPARATION_ENTITY = "bgm_rptpreparation_entity";
    public final static String BILLLIST_ENTITY= "billlist_entity";
    public final static String BILL_LIST = "billlistap";

    public final static String YEAR = "year";
    public final static String VERSION = "version";
    public final static String DATATYPE = "datatype";
    public final static String SCHEME_CONDITION = "schemecondition";

    //组织树
    public final static String ORGTREE = "orgtree";
    //模板树
    public final static String TEMPLATETREE = "templatetree";
    //模板目录树
    public final static String TEMPLATECATALOGTREE = "templatecatalogtree";

    //流程表单
    public final static String BILL_REPORTPROCESS = "bill_reportprocess";

    //listAp
    public final static String MODELSWITCH = "modelswitch";
    public final static String MODELLABEL = "modellabel";
    public final static String SEARCHAP = "searchap";
    /**
     * The prefixed variants are keys separate from SEARCHAP, SEARCHBEFORE and SEARCHNEXT, and each
     * must match its own control on the form.
     */
    public final static String TEM_SEARCHAP = "searchap1";
    public final static String SEARCHBEFORE = "searchbefore";
    public final static String SEARCHNEXT = "searchnext";
    public final static String TEM_SEARCHBEFORE = "searchbefore1";
    public final static String TEM_SEARCHNEXT = "searchnext1";
    public final static String T_SEARCHBEFORE = "tsearchbefore";
    public final static String T_SEARCHNEXT = "tsearchnext";

    public final static String ORG_COMMIT = "orgcommit";
    public final static String DESIGNER_FLOAT = "designer_float";
    public final static String DESIGNER_SWITCHLIST = "designer_switchlist";
    /**
     * Keys for "do not prompt again" confirmation flags on single-org, batch and multi-batch
     * commits.
     */
    public final static String ORG_COMMIT_NOT_PROMPT_CONFIRM = "orgcommit_notpromptconfirm";
    public final static String BATCH_COMMIT_NOT_PROMPT_CONFIRM = "batchcommit_notpromptconfirm";
    public final static String BATCH_COMMIT_MULTI_NOT_PROMPT_CONFIRM = "batchcommit_multi_notpromptconfirm";
    public final static String NOT_PROMPT_CONFIRM = "notpromptconfirm";
    public final static String BTN_REFRESH = "btn_refresh";
    public final static String FLOATMENUITEMAP = "floatmenuitemap";
    public final static String TOOLBARAP = "toolbarap";
    public static final String BTN_BATCHCOMMIT = "btn_batchcommit";

    public static final String BTN_BATCHOPEN = "btn_batchopen";

    public final static String ORGTAB = "orgtab";
    public final static String TEMPLATETAB = "templatetab";

    //页面来源参数
    public final static String ENTERPAGEFROM = "enterPageFrom";
    //是否包含下级
    public final static String CHK_ORGALLCHILD = "orgallchilden";
    /**
     * Evaluates to 604800; the unit is set by whatever cache call receives it.
     */
    public final static int CHK_ORGALLCHILDCACHE_TIMEOUT = 60 * 60 * 24 * 7;


    /**
     * Dotted values are property paths into referenced objects, matching the column names selected
     * in the eb_reportprocess query, so they can be passed straight to getString on result rows.
     */
    public static final String TEMPLATE_NAME = "template.name";
    public static final String ENTITY_NAME = "entity.name";
    public static final String STATUS = "status";
    public static final String MODIFYDATE = "modifydate";
    public static final String MODIFIER_NAME = "modifier.name";
    public static final String SUBMITUSER_NAME = "submituser.name";

    public static final String BTN_EXPORT_DATA = "btn_export_data";

    public static final String BTN_EXPORTBYORG = "btn_exportbyorg";

    public static final String BTN_BATCH_EXPORT_TEMPLATE = "btn_batch_export_template";

    public static final String BTN_EXPORT_TEMPLATE = "btn_export_template";

    public static final String BTN_IMPORT_DATA = "btn_import_data";

    public static final String LAB_TASKTRANSFER = "lab_tasktransfer";

    //方案分配F7
    public static final String SCHEMEASSIGN_F7 = "schemeassign";
    /**
     * A comma-separated select-field list, passed whole as the field string of a query.
     */
    public static final String SCHEMEASSIGN_SELECT_FIELDS = "id, scheme, year, datatype, version";

    //组织批量提交按钮
    public static final String ORGBATCHCOMMIT = "orgbatchcommit";
}
