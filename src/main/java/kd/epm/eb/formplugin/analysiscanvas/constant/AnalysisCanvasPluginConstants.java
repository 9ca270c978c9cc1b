/*
 * Shared constants for an analysis canvas form plugin: control keys, button keys, close and
 * confirm callback names, parameter names, lock key prefixes and entry field keys, plus a small
 * set of static predicates. The predicates read constants declared further down
 * (PREFIX_CUSTOM_ITEM, POSTFIX_VALUE and the pool names), so editing those values changes what the
 * predicates return. A custom item is recognised only from the shape of its key string, by prefix
 * and suffix, never by lookup. The nested Event enum pairs each constant with a string name read
 * through getName. Fields declared in an interface are implicitly public, static and final, so
 * every caller reads one shared value.
 */
package kd.epm.eb.formplugin.analysiscanvas.constant;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.eb.common.enums.SysDimensionEnum;

public interface AnalysisCanvasPluginConstants {

    /**
     * Tests the key's shape: it must start with "cus_item_" and must not end with "_id". Examples:
     * "cus_item_7" gives true, "cus_item_7_id" gives false, "item_7" gives false.
     */
    static boolean isCustomItem(String controlKey) {
        // A null key returns false before any String method is called, and isCustomItemConfigField
        // relies on this guard so its own endsWith call never sees null.
        if (controlKey == null) return false;
        return controlKey.startsWith(PREFIX_CUSTOM_ITEM) && !controlKey.endsWith("_id");
    }

    /**
     * Adds a second suffix test on top of isCustomItem: "cus_item_7_t" passes both checks and
     * gives true, while "cus_item_7" fails the "_t" test and gives false. The && short-circuits,
     * so a null key stops at isCustomItem.
     */
    static boolean isCustomItemConfigField(String key) {
        return isCustomItem(key) && key.endsWith(POSTFIX_VALUE);
    }

    /**
     * The constant sits on the left of equals, so a null panel gives false instead of throwing;
     * the row and column checks below follow the same pattern against "rowpool" and "colpool".
     */
    static boolean isCustomItemHideField(String panel) {
        return POOL_HIDE.equals(panel);
    }

    static boolean isCustomItemRowField(String panel) {
        return POOL_ROW.equals(panel);
    }

    static boolean isCustomItemColField(String panel) {
        return POOL_COL.equals(panel);
    }

    /**
     * Asks SysDimensionEnum for the member tree model of the given dimension number and compares
     * it with "epm_userdefinedmembertree". The literal is on the left, so a null model returned
     * for the number yields false rather than an exception.
     */
    static boolean isUserDefineDimension(String dimNumber) {
        return "epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber));
    }

    /**
     * Each constant carries the string given to its constructor, and getName returns it exactly as
     * written, case included: EVENT_CLOSE_PREVIEW gives "closePreview" while EVENT_SELECT_IMG
     * gives "selectimg", so any comparison against these names must use the same casing.
     */
    enum Event {

        EVENT_CLEAR("clear"),
        EVENT_SAVE("save"),
        EVENT_CALC("calc"),
        EVENT_PUBLISH("publish"),
        EVENT_PREVIEW("preview"),
        EVENT_CLOSE_PREVIEW("closePreview"),
        EVENT_BOX_COMPARE("boxCompare"),
        EVENT_QING_CONFIG("qingConfig"),
        EVENT_VAR_CONFIG("varConfig"),
        EVENT_CHART_CONFIG("chartConfig"),
        EVENT_BIZ_CONFIG("bizConfig"),
        EVENT_TAB_CONFIG("tabConfig"),
        EVENT_TABLE2_CONFIG("table2Config"),
        EVENT_SELECT_IMG("selectimg"),
        EVENT_REPORT_CONFIG("reportConfig"),
        EVENT_DUPONT_CONFIG("dupontConfig"),
        EVENT_MAP_CONFIG("mapConfig"),
        EVENT_SET_BACKGROUND_IMG("setBackgroundImg"),
        EVENT_COMP_CONFIG("compConfig"),
        EVENT_RELATE_CONFIG("relateConfig"),
        EVENT_GET_ITEM_ID("getItemId"),
        EVENT_VIEW_COMPUTE_PROCESS("viewComputeProcess"),
        EVENT_PREDICT_DATA("predictData"),
        EVENT_SPLIT_CONFIG("splitConfig"),
        EVENT_OPEN_NOTE("openNote"),
        EVENT_TABLE_EXPAND("tableExpand"),
        EVENT_CELL_CLICK("cellClick")
        ;

        /**
         * Assigned once in the constructor; nothing inside the enum changes it afterwards.
         */
        private String name;

        public String getName() {
            return name;
        }

        /**
         * Enum constructors are implicitly private, so the set of events is fixed to the constants
         * listed above.
         */
        Event(String name) {
            this.name = name;
        }
    }

    String TOOLBAR = "toolbarap";
    String CTRL_CUSTOM_AP = "customcontrolap";
    // 按钮
    String BTN_OK = "btn_ok";
    String BTN_CANCEL = "btn_cancel";
    String BTN_CLOSE = "btn_close";
    String BTN_NEW = "btn_new";
    String BTN_SAVE = "btn_save";
    String BTN_DEL = "btn_del";
    String BTN_CALC = "btn_calc";
    String BTN_CALC_BASE = "btn_calc_base";
    String BTN_COPY = "btn_copy";
    String BTN_CONFIG = "btn_config";
    String BTN_CONFIG_1 = "btn_config1";
    String BTN_MODIFY = "btn_modify";
    String BTN_COVER = "btn_cover";
    String BTN_SANDBOX = "btn_sandbox";
    String BTN_PREVIEW = "btn_preview";
    String BTN_CLOSE_PREVIEW = "btn_close_preview";
    String BTN_REFRESH = "btn_refresh";
    String BTN_PUBLISH = "btn_publish";
    String BTN_PUB_CANCEL = "btn_pub_cancel";
    String BTN_IMAGE = "btn_image";
    String BTN_IMG_EDIT = "img_edit";   // 绑定图片编辑按钮
    String BTN_IMG_DEL = "img_del";     // 绑定图片删除按钮
    String BTN_ADD = "btn_add";
    String BTN_EDIT = "btn_edit";
    String BTN_UPLOAD = "btn_upload";
    String BTN_COMMENT = "btn_comment";
    String BTN_ADD_COMMENT = "btn_add_comment";
    String BTN_DEL_COMMENT = "btn_del_comment";
    String BTN_REF_COMMENT = "btn_refresh_comment";
    String BTN_ENJOY = "btn_enjoy";
    String BTN_SHARE = "btn_share";
    String BTN_COLLECT = "btn_collect";
    String BTN_UN_COLLECT = "btn_uncollect";
    String BTN_CANCEL_SHARE = "btn_cancelshare";
    String BTN_COMPARE = "btn_compare";
    String BTN_SAVE_AS = "btn_save_as";
    String BTN_UP = "btn_up";
    String BTN_NEXT = "btn_next";
    String BTN_EXPORT = "btn_export";   // 导出图形
    String LABEL_BOX = "label_box";  // 绑定标题
    String FIELD_COMMENT = "field_comment";

    // container
    String SPLIT_CONTAINER = "splitcontainerap";
    String SPLIT_PANEL_1 = "splitpanelap1";

    // 回调
    String CLOSE_CALLBACK_ADD = "addCloseCallback";
    String CLOSE_CALLBACK_OPEN_DESIGN = "openDesignCloseCallback";
    String CLOSE_CALLBACK_SANDBOX_ADD = "sandboxAddCloseCallback";
    String CLOSE_CALLBACK_SLIDER_CONFIG = "sliderConfigCloseCallback";
    String CLOSE_CALLBACK_VAR_RANGE = "varRangeCloseCallback";
    String CLOSE_CALLBACK_VAR_MEMBER = "varMemberCloseCallback";
    String CLOSE_CALLBACK_CHART_CONFIG = "chartConfigCloseCallback";
    String CLOSE_CALLBACK_BIZ_CONFIG = "bizConfigCloseCallback";
    String CLOSE_CALLBACK_TAB_CONFIG = "tabConfigCloseCallback";
    String CLOSE_CALLBACK_TABLE_CONFIG = "tableConfigCloseCallback";
    String CLOSE_CALLBACK_REPORT_CONFIG = "reportConfigCloseCallback";
    String CLOSE_CALLBACK_DUPONT_CONFIG = "dupontConfigCloseCallback";
    String CLOSE_CALLBACK_REPORT_MEMBER = "reportMemberCloseCallback";
    String CLOSE_CALLBACK_CHART_HOR_RANGE = "chartHorRangeCloseCallback";
    String CLOSE_CALLBACK_CHART_SER_RANGE = "chartSerRangeCloseCallback";
    String CLOSE_CALLBACK_CHART_SOURCE_DIM_MEMBER = "chartSourceDimMemberCloseCallback";
    String CLOSE_CALLBACK_CHART_TARGET_DIM_MEMBER = "chartTargetDimMemberCloseCallback";
    String CLOSE_CALLBACK_CHART_MEMBER = "chartMemberCloseCallback";
    String CLOSE_CALLBACK_UPDATE = "updateCloseCallback";
    String CLOSE_CALLBACK_SELECT_IMG = "selectimgCloseCallback";
    String CLOSE_CALLBACK_SELECT_BOX = "selectBoxCloseCallback";
    String CLOSE_CALLBACK_SET_BACKGROUND_IMG = "selectBackgroundImgCloseCallback";
    String CLOSE_CALLBACK_DROPDOWN_CONFIG = "dropdownConfigCloseCallback";
    String CLOSE_CALLBACK_RELATE_CONFIG = "relateConfigCloseCallback";
    String CLOSE_CALLBACK_TAB_MEMBER = "tabMemberCloseCallback";
    String CLOSE_CALLBACK_MEMBER = "memberCloseCallback";
    String CLOSE_CALLBACK_CHART_LEFT_RANGE = "chartLeftRangeCloseCallback";
    String CLOSE_CALLBACK_CHART_RIGHT_RANGE = "chartRightRangeCloseCallback";
    String CLOSE_CALLBACK_CHART_MEMBER_1 = "chartMemberCloseCallback1";
    String CLOSE_CALLBACK_CHART_MEMBER_2 = "chartMemberCloseCallback2";
    String CLOSE_CALLBACK_DROPDOWN_CONFIG_1 = "dropdownConfigCloseCallback1";
    String CLOSE_CALLBACK_DROPDOWN_CONFIG_2 = "dropdownConfigCloseCallback2";
    String CLOSE_CALLBACK_GAUGE_SPLIT = "gaugeSplitCloseCallback";
    String CLOSE_CALLBACK_BIZ_MEMBER = "bizMemberCloseCallback";
    String CLOSE_CALLBACK_BIZ_MEMBER_1 = "bizMemberCloseCallback1";
    String CLOSE_CALLBACK_ADD_CATE = "addCateCloseCallback";
    String CLOSE_CALLBACK_OPEN_NOTE = "openNoteCallBack";
    String CLOSE_CALLBACK_ADD_COLLECT = "addCollectCloseCallback";

    /**
     * Identifies the callback of a delete confirmation dialog, unlike the close callbacks listed
     * just above it.
     */
    String CONFIRM_CALLBACK_DELETE = "deleteConfirmCallBack";

    String COMPARE_CLOSE_CALLBACK = "compareCloseCallback";
    String CLOSE_CALLBACK_COMPARE_CONFIG = "configCompareCloseCallback";

    String CLOSE_CALLBACK_PREDICT_DATA = "predictDataCloseCallback";
    // 参数
    String PK_ID = "id";
    String PK_NUM = "number";
    String CANVAS_ID = "canvasId";
    String CANVAS_STATUS = "canvasStatus";
    String USED_BOX_ID = "usedBoxId"; // 用于标记已绑定的图形框

    String ITEM_NAME_MAPPING = "itemNameMapping";
    String COMPARE_ID = "compareId";
    String COMPARE_TYPE = "compareType";
    String COMPARE_ALL = "compareAll";
    String COMPARE_ITEM = "compareItem";
    String MODEL = "model";
    String BIZ_MODEL = "bizmodel";
    String DATASET = "dataset";
    String TEMPLATE = "template";
    String CUSTOM_ITEM = "customItem";
    String CUSTOM_ITEMS = "customItems";
    String PAGE_CONFIG = "pageConfig";

    String BILL_LIST = "billlistap";
    String ENTRY_ENTITY = "entryentity";
    String ENTRY_ENTITY_1 = "entryentity1";
    String ENTRY_ENTITY_2 = "entryentity2";
    String LIST_BOX = "listbox";
    String DESIGN_MODE = "designMode";
    String DIMENSION_VIEW = "dimension_view";
    String DIMENSION_VIEW_LEFT = "dimension_view_left";
    String DIMENSION_VIEW_RIGHT = "dimension_view_right";
    String DIMENSION_VIEW_MAIN = "dimension_view_main";
    String DIMENSION_VIEW_SUB = "dimension_view_sub";
    /**
     * Suffix strings; keep them distinct from POSTFIX_VALUE ("_t"), which isCustomItemConfigField
     * uses to tell configuration fields apart.
     */
    String POSTFIX_RANGE = "_range";
    String POSTFIX_SELECT = "_select";
    String POSTFIX_SELECT_1 = "_select_1";
    String POSTFIX_SELECT_2 = "_select_2";
    /**仅供画布运算使用**/
    String POSTFIX_VIEW = "viewId";
    String POSTFIX_VIEW_1 = "viewId_1";
    //是否显示评论
    String SHOW_COMMENT_FLAG = "commentShow";
    String SHOW_PREDICT_FLAG = "predictShow";
    String SHOW_BIZ_RULE_PANEL = "showbizrulepanel";
    String SHOW_PREDICT_PANEL = "predictpanel";
    String SPLIT_RPT_RULE = "split_rpt_rule";

    String FIELD_DIM_NAME = "dimname";
    String FIELD_DIM_NUMBER = "dimnumber";
    String FIELD_DIM_MEMBER = "dimmember";
    String FIELD_DIM_MEMBER_ISMULTI = "dimmemberismulti";
    String FIELD_DIM_SELECT = "dimselect";

    // 应用锁
    String ANALYSIS_CANVAS_LOCK = "analysisCanvas:lock:";
    String ANALYSIS_CANVAS_D_LOCK = "analysisCanvas:dLock:";
    int ANALYSIS_CANVAS_LOCK_TIMEOUT = 1800;

    String TAB = "tabap";
    String TAB_SANDBOX = "tab_sandbox";
    String TAB_ITEM = "tab_item";
    String BTN_BATCH = "btn_batch";
    String BTN_ADD_LINE = "btn_addline";
    String ENTRY_CONFIG = "configentry";
    String CONFIG_NAME = "config_name";
    String DIMENSION_FIELD = "dimension_field";
    String MEMBER_RANGE = "member_range";
    String RANGE_DATA = "range_data";
    String CHART_RANGE_TYPE = "chart_range_type";
    String CLOSE_CALLBACK_MEMBER_RANGE = "close_callback_member_range";
    String CLOSE_CALLBACK_MEMBER_BATCH = "close_callback_member_batch";

    String IS_CHANGE_VIEW = "isChangeView";

    /**
     * isCustomItemHideField, isCustomItemRowField and isCustomItemColField compare panel names
     * against these exact values, so renaming a pool changes their results.
     */
    String POOL_HIDE = "hidepool";
    String POOL_ROW = "rowpool";
    String POOL_COL = "colpool";
    String POOL_PREVIEW = "previewpanel";

    /**
     * Lists.newArrayList returns a mutable ArrayList, and an interface field is a single shared
     * instance, so any add or remove through one reference is seen by every other reader of the
     * default.
     */
    List<String> DEFAULT_ROW_FIELDS = Lists.newArrayList(SysDimensionEnum.Account.getNumber());
    /**
     * Same sharing rule as the row default: one mutable list whose single starting element is the
     * budget period dimension number.
     */
    List<String> DEFAULT_COL_FIELDS = Lists.newArrayList(SysDimensionEnum.BudgetPeriod.getNumber());
    String ALL_DIM = "all_dim";
    /**
     * isCustomItem matches keys against this prefix; a key such as "cus_item_3" qualifies, unless
     * it also ends with "_id".
     */
    String PREFIX_CUSTOM_ITEM = "cus_item_";

    // 分析卡片
    String DATA_MODEL = "data_model";
    /**
     * Appended to a custom item key to mark its configuration field, as in "cus_item_3_t";
     * isCustomItemConfigField checks for it.
     */
    String POSTFIX_VALUE = "_t";
    /**
     * Nine keys in three families (var, report, data), each with a vector, a unit and an entity
     * key; the var unit key's value is "valunit", so a text search for "varunit" will not find it.
     */
    String VAR_VECTOR = "varvector";
    String REPORT_VECTOR = "reportvector";
    String DATA_VECTOR = "datavector";
    String VAR_UNIT = "valunit";
    String REPORT_UNIT = "reportunit";
    String DATA_UNIT = "dataunit";
    String VAR_ENTITY = "varentity";
    String REPORT_ENTITY = "reportentity";
    String DATA_ENTITY = "dataentity";

    String COMPARE_TABLE = "compareTable";
}
