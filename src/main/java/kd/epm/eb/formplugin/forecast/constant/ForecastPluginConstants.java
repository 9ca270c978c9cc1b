/*
 * Defines the shared string constants of the forecast form plugins, one set of metric data-type
 * indices, and an Event enum that turns event names received as strings back into constants.
 * Nothing here holds state besides these fixed values. ForecastHelper imports the entry keys
 * ENTRY_ENTITY, DIMNAME, DIMNUMBER, DIMMEMBER, VIEW_ID and MEMBERS to fill condition rows, and
 * SHOW_FLOATING to read a flag from event JSON. Event.find returns null for any name it does not
 * know, so a caller must check the result before switching on it.
 */
package kd.epm.eb.formplugin.forecast.constant;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * Every field declared in an interface is implicitly public, static and final, so the explicit
 * modifiers on most constants and the bare declarations at the end of the body mean the same
 * thing.
 */
public interface ForecastPluginConstants {

  /**
   * All values are matched as exact, case-sensitive strings, so a value changed here only works if
   * whatever uses it carries the same text.
   */
  public static final String BTN_OK = "btn_ok";
  public static final String BTN_CANCEL = "btn_cancel";
  public static final String BTN_CLOSE = "btn_close";
  public static final String BTN_ADD = "btn_add";
  public static final String BTN_DEL = "btn_del";
  public static final String BTN_LOOK = "btn_look";
  public static final String BTN_SAVE = "btn_save";
  public static final String TARGET = "target";
  public static final String FACTOR = "factor";
  /**
   * FACTOR and FACTORS differ by one letter and hold different values, so picking the wrong one
   * quietly reads or writes another key.
   */
  public static final String FACTORS="factors";
  public static final String BTN_REWRITE = "btn_rewrite";
   public static final String BTN_REWRITE_ALL = "btn_rewriteall";
  public static final String BTN_FLOAT = "btn_float";
  public static final String BTN_PREDICTION = "btn_prediction";
  public static final String BTN_OTHER_SET = "btn_otherset";
  public static final String BTN_DEL_TARGET = "btn_del_target";
  public static final String BTN_DEL_FACTOR = "btn_del_factor";
  public static final String CONFIG_DIM_INFO = "config_dim_info";
  public static final String TARGET_ID = "targetid";
  public static final String FACTOR_ID = "factorid";
  public static final String MODEL = "model";  // 预测模型
  public static final String BIZ_MODEL = "bizmodel"; // 当前操作模型
  public static final String DATASET = "dataset";
  public static final String CANVAS_ID = "canvasid";
  public static final String SANDBOX_ID = "sandboxid";
  public static final String SCHEME_ID = "schemeid";
  public static final String PROCESS_ID = "processid";
  public static final String TASK_PROCESS_ID = "taskprocessid";
  /**
   * Unlike the lower-case ids around it, this value is written as templateId, and since matching
   * is case sensitive it has to be used exactly as it stands.
   */
  public static final String TEMPLATE_ID = "templateId";
  public static final String PROCESS_TYPE = "processtype";
  public static final String WRITABLE = "writable";
  public static final String REQ_PARAM = "req_param";
  public static final String EVENT_PARAM = "event_param";
  /**
   * These three values end with a colon, unlike the other keys; the head and data variants share
   * one stem and differ only in their last segment.
   */
  public static final String GPT_PARAM_CACHE = "gptParamCache:";
  public static final String GPT_PAGE_COMP = "gptPageComp";
  public static final String EDIT_STATUS = "editStatus";
  public static final String GPT_DYNAMIC_CACHE_HEAD = "gptDynamicCache:head:";
  public static final String GPT_DYNAMIC_CACHE_DATA = "gptDynamicCache:data:";
  public static final String CTRL_CUSTOM_AP = "customcontrolap";
  public static final String DATA_UNIT = "dataunit";
  public static final String UNIT_SETTING = "unitSetting";
  public static final String ACCOUNT = "account";
  public static final String UNUSUAL_PERIOD = "unusual_period";
  public static final String UNUSUAL_PERIOD_NUMBER = "unusual_period_number";
  public static final String BP_START = "bpstart";
  public static final String BP_END = "bpend";
  public static final String SAMPLE_LEN = "samplelen";
  public static final String CALC_CONFIDENCE = "calcconfid";
  public static final String AUTO_WRITE = "auto_write";
  public static final String SEASONAL = "seasonal";
  public static final String HOLIDAY = "holiday";
  public static final String FORECAST_ENTRY = "forecastentry";
  /**
   * ForecastHelper.initEntryEntityDefault deletes every row under this key and recreates one row
   * per dimension other than the budget period.
   */
  public static final String ENTRY_ENTITY = "entryentity";
  public static final String TARGET_ENTRY = "targetentry";
  public static final String F_MODEL = "fmodel";  // 模型
  public static final String T_DATASET = "tdataset";  // 当前数据集
  public static final String F_DATASET = "fdataset";  // 数据集
  public static final String F_NAME = "fname";  // 预置项目名称
  public static final String FACTOR_ENTRY = "factorentry";
  public static final String LINE_CHART = "linechart";
  public static final String METRIC_ENTRY = "metricentry";
  public static final String EMPTY_ENTRY = "emptyentry";
  public static final String EMPTY_CHART = "emptychart";
  public static final String RESULT_ENTRY_PANEL = "resultentrypanel";
  public static final String RESULT_CHART_PANEL = "resultchartpanel";
  public static final String EMPTY_RESULT_PANEL = "emptyresultpanel";
  public static final String METRIC = "metric";
  public static final String METRIC_VAL = "metricval";
  public static final String METRIC_DESC = "metricdesc";
  public static final String PRED_MODEL = "pred_model";
  public static final String DEFAULT_DIM_MEM = "default_dim_mem";
  /**
   * DIM_MEMBER and DIMMEMBER differ only by the underscore and have different values; the helper
   * writes its member display text under DIMMEMBER.
   */
  public static final String DIM_MEMBER = "dim_member";
  public static final String DIM_VIEW = "dim_view";
  /**
   * DIMNUMBER, DIMNAME, DIMMEMBER, VIEW_ID and MEMBERS name the fields of one condition row:
   * setDefaultDimMember stores the dimension name and number, the view id, a JSON array of
   * MemberDto under MEMBERS and the joined member names under DIMMEMBER.
   */
  public static final String DIMNUMBER = "dimnumber";
  public static final String DIMNAME = "dimname";
  public static final String DIMMEMBER = "dimmember";
  public static final String VIEW_ID = "viewid";
  public static final String MEMBERS = "members";
  public static final String TOOLBAR = "toolbarap";
  public static final String NAME = "name";
  public static final String DATA = "data";
  public static final String FORECAST_NAME = "forecast_name";
  public static final String SAMPLE_NAME = "sample_name";
  public static final String SAMPLE_NUMBER = "sample_number";
  public static final String CELL_NUMBER = "cell_number";
  public static final String CELL_HASH = "cell_hash";
  public static final String UNUSUAL_DATA_FILL = "unusual_data_fill";
  public static final String UNUSUAL_PANEL = "panelunusual";
  public static final String PREDICT_MODEL = "predict_model";
  public static final String PREDICT_REQ_TYPE = "predict_req_type";
  public static final String SETTING_PANEL = "settingpanel";
  public static final String ACCURACY_PANEL = "accuracypanel";
  public static final String RESULT_PANEL = "result_panel";
  public static final String TITLE_PANEL = "title_panel";
  public static final String PARAM_PANEL = "param_panel";
  public static final String FOOT_PANEL = "foot_panel";
  public static final String ACCURACY_LABEL_H = "accuracy_h";
  public static final String ACCURACY_LABEL_M = "accuracy_m";
  public static final String ACCURACY_LABEL_L = "accuracy_l";
  public static final String ACCURACY_BTN = "btn_accuracy";
  public static final String ACCURACY_COL = "col_accuracy";
  public static final String ACCURACY_RATE = "accuracy_rate";
  public static final String ACCURACY_DESC = "accuracy_desc";
  public static final String ACCURACY_BTN_CLOSE = "btn_accuracy_close";
  public static final String PRED_TARGET = "pred_target";
  public static final String PRED_REG = "pred_regressor";
  public static final String PRED_ADD_REG = "pred_add_regressor";
  public static final String PRED_REG_FACTOR = "pred_regressor_factor";
  public static final String PRED_TARGET_DIM = "pred_target_dim";
  public static final String PRED_TARGET_MEM = "pred_target_mem";
  public static final String PRED_TARGET_LEN = "pred_target_len";
  public static final String COMM_QUERY_MODEL = "commQueryModel";
  public static final String QUERY_MODEL = "queryModel";
  public static final String MEMORY_FACTOR = "memoryFactor";
  public static final String IS_WRITE = "isWrite";
  public static final String SHOW_FULL_SCREEN = "showFullScreen";
  /**
   * switchFloating reads this key as a Boolean from the event JSON and opens the sidebar floating
   * when it is true and inside predictpanel otherwise.
   */
  public static final String SHOW_FLOATING = "showFloating";
  /**
   * Has the same value as the literal that switchFloating puts into the page cache of a sidebar it
   * closes.
   */
  public static final String IS_CLOSE = "isClose";

  /**
   * Both values hold two class names separated by a space, so each icon gets the shared font class
   * plus one specific class.
   */
  public static final String LOCK_FONT_CLASS="kdfont kdfont-suoding5";//字体图标锁
  public static final String UNLOCK_FONT_CLASS="kdfont kdfont-jiesuo3";//字体图标解锁

  public static final String FORECAST_PANEL = "forecastpanel";
  public static final String FORECAST_RESULT_PANEL = "forecastresultpanel";

  /**
   * The identifiers in this group are all distinct, which lets a single handler tell them apart by
   * exact string comparison.
   */
  public static final String CLOSE_CALLBACK_CONFIG = "configCloseCallback";
  public static final String CLOSE_CALLBACK_MEMBER = "memberCloseCallback";
  public static final String CLOSE_CALLBACK_PERIOD = "periodCloseCallback";
  public static final String CLOSE_PARAM_TARGET = "paramTargetCloseCallback";
  public static final String CLOSE_PARAM_FACTOR = "paramFactorCloseCallback";
  public static final String CLOSE_CALLBACK_TASK = "taskcloseback";
  public static final String CMD_OPEN_RESULT_PAGE = "openResultPage";
  public static final String WRITE_ALL_CONFIRM_CALLBACK = "writeAllConfirmCallBack";
  public static final String WRITE_CONFIRM_CALLBACK = "writeConfirmCallBack";

  /**
   * Holds the indices of the currency, non-monetary and rate metric data types; a membership test
   * must use the same getIndex values, since the set compares these strings, not the enum
   * constants.
   */
  public static final Set<String> validMetricSet = Sets.newHashSet(MetricDataTypeEnum.CURRENCY.getIndex(),
      MetricDataTypeEnum.NONMONETARY.getIndex(),MetricDataTypeEnum.RATE.getIndex());

  /**
   * Each constant carries its event name in string form; all twenty-four names are distinct, so
   * find never has to choose between two matches. EVENT_EDIT_STATUS uses the same text as the
   * EDIT_STATUS constant.
   */
  public enum Event {

    /**
     * 关闭
     */
    EVENT_CLOSE("close"),
    /**
     * 全屏
     */
    EVENT_FULL_SCREEN("fullScreen")

    /**
     * 开始预测事件
     */
    , EVENT_START_PREDICT("startPredict")

    , EVENT_CANCEL_PREDICT("cancelPredict")
    /**
     * 设置 单元格样本
     */
    , EVENT_SET_CELL_SAMPLE("setCellSample")

    , EVENT_SET_CELL_PERIOD("setCellPeriod")

    /**
     * 设置历史起始周期
     */
    , EVENT_SET_BP_START("setBpStart")

    /**
     * 设置历史结束周期
     */
    , EVENT_SET_BP_END("setBpEnd")

    , EVENT_OPEN_FACTOR("openFactor")


    , EVENT_ADD_FACTOR("addFactor")

    , EVENT_REFRESH_FACTOR("refreshFactor")

    , EVENT_NOT_NEED_GUIDE("notNeedGuide")

    , EVENT_GET_PREDICT_RECORD("getPredictRecord")

    , EVENT_QUERY_PREDICT_RESULT("queryPredictResult")

    , EVENT_QUERY_PREV_RESULT("queryPrevResult")

    , EVENT_QUERY_DIFF_DATA("queryDiffData")

    , EVENT_BACKGROUND_RUN("backgroundRun")

    , EVENT_ADD_OR_REPLACE_TARGET("addOrReplaceTarget")

    , EVENT_BATCH_ADD_TARGET("batchAddTarget")

    , EVENT_DEL_ROW_TARGET("delRowTarget")
    , EVENT_REWRITE("rewrite")
    , EVENT_REWRITE_ALL("rewriteAll")

    , EVENT_SWITCH_FLOATING("switchFloating")

    , EVENT_EDIT_STATUS("editStatus");

    /**
     * Set once by the constructor and never changed; find compares against it.
     */
    private final String name;

    public String getName() {
      return name;
    }

    Event(String name) {
      this.name = name;
    }

    /**
     * Scans all constants in declaration order and compares each name with equals, so the match is
     * exact and case sensitive: find("rewriteAll") returns EVENT_REWRITE_ALL, while
     * find("RewriteAll") returns null. A null eventName also gives null, because a non-null name
     * never equals null.
     */
    public static Event find(String eventName) {
      final Optional<Event> optional = Arrays.stream(Event.values())
          .filter(k -> k.getName().equals(eventName)).findFirst();
      // Unknown names are reported as null rather than as an exception, so callers must test for
      // null before using the result.
      return optional.orElse(null);
    }

  }



  /**
   * Though declared without modifiers, this is public static final like the rest; its value is
   * result, while COMPONENT_PREDICTING below holds ing.
   */
  String COMPONENT_RESULT = "result";

  String COMPONENT_PREDICTING = "ing";

}
