/*
 * Backs a report query list page: six filter fields (model, business model, org view, period,
 * version, data type) and seven status checkboxes narrow a report list, a left panel shows org and
 * template trees, and a tab strip opens single reports through a delegated report plugin. When the
 * page is created, the filter fields are filled from the saved user selection or from the latest
 * scheme assignment or task. Each meaningful filter change runs filterChange, which queries the
 * task-process and report-process tables, stores permitted and executor-only org and template id
 * sets in the page cache, rebuilds both trees and triggers the list search. verifyQuery then turns
 * the filters, the focused tree nodes and the cached id sets into custom query parameters and
 * stamps a varCacheId, which afterQuery uses to read per-status counts. Nearly all state shared
 * between requests lives in the page cache under the key constants below; the orgMap and delegate
 * fields are rebuilt from it on demand.
 */
package kd.epm.eb.formplugin.report.query;

import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.CreateFilterInfoEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.cache.ICache;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.control.utils.BgPeriodUtils;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.executeanalyse.ReportFormPlugin;
import kd.epm.eb.formplugin.forecast.helper.ForecastHelper;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.reportscheme.helper.EntityDimPermHelper;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.template.helper.TemplateHelper;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastExportHelper;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 报表查询页面基础插件
 */
public class ReportQueryListPagePlugin extends ReportFormPlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, SearchEnterListener,IBgTaskExecutePlugin,MainPage {
    private static final Log log = LogFactory.getLog(ReportQueryListPagePlugin.class);
    /**
     * Keys of the six filter fields; the same strings are the model property names read by
     * checkParams, getCustomParam and filterChange, and MODEL_F7 also serves as a close-callback
     * action id.
     */
    private static final String MODEL_F7                = "filterf7_model";
    private static final String BUSINESS_MODEL_F7       = "filterf7_businessmodel";
    private static final String ENTITY_MEMBER_F7        = "filterf7_entitymember";
    private static final String PERIOD_MEMBER_F7        = "filterf7_periodmember";
    private static final String VERSION_MEMBER_F7       = "filterf7_versionmember";
    private static final String DATA_TYPE_MEMBER_F7     = "filterf7_datatypemember";
    // 左侧树控件标签
    private static final String TEMP_ORG_LAB                ="orglab";
    private static final String TEMP_TEMPLATE_LAB           ="templatelab";
    private static final String ORG_TREE_VIEW               = "orgtreeview";
    private static final String TEMP_TREE_VIEW              ="temptreeview";
    private static final String BTN_BATCHOPEN               = "btn_batchopen";
    /**
     * Status checkbox property keys; each has a clickable label whose key is "lab_" plus this key,
     * and getCheckStatus relies on that naming to map a label back to its checkbox.
     */
    private static final String READONLY                    ="readonly";
    //已审核
    private static final String CHECKED                     ="checked";
    //已提交
    private static final String SUBMITTED                   ="submitted";
    //待填报
    private static final String PREPARED                    ="prepared";
    //未填报
    private static final String NOTPREPARED                 ="notprepared";
    //全部
    private static final String ALL                         ="all";
    //填报中
    private static final String INCOMPLETE                  ="incomplete";
    /**
     * Clickable status labels whose text afterQuery rewrites with per-status counts; their order
     * in LAB_KEYS also sets the order in which afterQuery and getCheckStatus visit them.
     */
    private static final String LAB_ALL                     ="lab_all";
    private static final String LAB_NOTPREPARED             ="lab_notprepared";
    private static final String LAB_PREPARED                ="lab_prepared";
    private static final String LAB_SUBMITTED               ="lab_submitted";
    private static final String LAB_CHECKED                 ="lab_checked";
    private static final String LAB_READONLY                ="lab_readonly";
    private static final String LAB_INCOMPLETE              ="lab_incomplete";
    /**
     * Page-cache key that holds the key of the highlighted status label; checkParams uses it to
     * decide which single status goes into currentStatus.
     */
    private static final String SELECTED_LAB                ="select_lab";
    // 组织树和模板树
    static final private String TABAP                       = "tabap";
    static final private String ORGTABPAGE                  = "orgtabpage";
    static final private String TEMPTABPAGE                 = "temptabpage";
    // 搜索控件
    static final private String TREEVIEW_ID_CACHE           = "treeEntity";
    /**
     * Page-cache key of the selected left tab (org or template); search and searchNext read it to
     * pick the tree and node map they work on.
     */
    private static final String TABSELECTED                 = "tabSelected";
    // 模板组织权限
    private static final String ORGIDSET                    = "orgIdSet";
    /**
     * Each of these keys holds a Base64-serialized set of ids; the plain ORGIDSET/TEMPLATEIDSET
     * entries hold the union that the trees are built from.
     */
    private static final String TEMPLATEIDSET               = "templateIdSet";
    // 模板组织权限 权限范围内模板组织集合
    private static final String HASPERMORGIDSET             = "hasPermOrgIdSet";
    /**
     * The key string values are also typed out literally in getCustomParam, so changing a value
     * here means changing it there as well.
     */
    private static final String HASPERMTEMPLATEIDSET        = "hasPermtTemplateIdSet";
    // 模板组织权限 无权限范围内模板组织集合
    private static final String NOPERMORGIDSET              = "noPermOrgIdSet";
    /**
     * NOPERM* sets hold ids reached only because the current user is an executor or supervisor of
     * a matching task process, not through permissions.
     */
    private static final String NOPERMTEMPLATEIDSET         = "noPermtTemplateIdSet";

    // 组织搜索和模板搜索
    private static final String ORG_SERCH_BEFORE            = "org_serch_before";
    /**
     * Previous/next buttons for search hits; click sends both BEFORE keys to searchNext(-1) and
     * both NEXT keys to searchNext(1).
     */
    private static final String ORG_SERCH_NEXT              = "org_serch_next";
    private static final String TEMP_SERCH_BEFORE           = "temp_serch_before";
    private static final String TEMP_SERCH_NEXT             = "temp_serch_next";
    // 左侧组织/模板搜索
    private static final String ORG_SEARCH                  = "orgsearch";
    private static final String TEMP_SEARCH                 = "tempsearch";
    private static final String SEARCH_TEXT_CACHE           = "searchTextCache";
    /**
     * LFOCUS and RFOCUS hold the id of the focused node in the org tree and the template tree;
     * getCustomParam uses them to limit the query to that subtree.
     */
    private static final String LFOCUS                      = "lfocus";
    private static final String RFOCUS                      = "rfocus";
    /**
     * Page-cache keys of Base64 maps from node id to TreeNode, built by cacheAllNode for the org
     * and template trees.
     */
    private static final String ORGNODE                     = "orgnode";
    private static final String TEMPLATENODE                = "templatenode";

    // 整体界面
    private static final String REPORT_FILTER_AP            = "reportfilterap";
    /**
     * Flag put when the "all" checkbox is ticked and removed by verifyQuery before each query.
     */
    private static final String SELECT_ALL                 = "selectall";
    public static final List<String> LAB_KEYS = Arrays.asList(LAB_ALL,LAB_NOTPREPARED,LAB_PREPARED,LAB_SUBMITTED,LAB_CHECKED,LAB_READONLY,LAB_INCOMPLETE);
    // 约定规定 所有树型展示的F7
    public static final List<String> FILTER_MEMBER_F7 = Arrays.asList(
            MODEL_F7,
            BUSINESS_MODEL_F7,
            ENTITY_MEMBER_F7,
            PERIOD_MEMBER_F7,
            VERSION_MEMBER_F7,
            DATA_TYPE_MEMBER_F7);

    /** 报表插件实例 **/
    private AbstractReportPlugin abstractReportPlugin = null;
    /**
     * Set only by searchSchemeValue when the latest scheme assignment has a scheme;
     * afterCreateNewData then skips the task lookup.
     */
    private Boolean isloaded=false;
	//按钮
	private static final String BTN_SHOWSETTING     = "btn_showsetting";
    /**
     * Lazily deserialized from the ORGNODE cache entry by getOrgMap; once loaded, later calls
     * return this instance without reading the cache again.
     */
    private Map<String, TreeNode> orgMap;

    /**
     * After data binding, runs the inherited hideNoBgmdItem, which works on the item keys returned
     * by getOnlyBgmd.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        hideNoBgmdItem();
    }
    /**
     * Supplies the toolbar item keys (version comparison and its export) that the inherited
     * hideNoBgmdItem handles.
     */
    @Override
    public Set<String> getOnlyBgmd(){
        Set<String> items = new HashSet<>();
        items.add("btn_exportvc");
        items.add("btn_versionconstrast");

        return items;
    }

    /**
     * 查询后更新各状态标签的数量并关闭遮罩层
     * @param queryParam 查询参数
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Counts are looked up in the shared Cache under "datacount" plus the id that verifyQuery
        // generated; each label shows the count for its status number, and a status with no entry
        // in the map shows 0.
        super.afterQuery(queryParam);

        // Absent when verifyQuery never ran for this query, in which case the labels keep their
        // earlier text and only the loading mask is closed.
        String varCacheId = this.getPageCache().get("varCacheId");
        if (StringUtils.isNotEmpty(varCacheId)) {
            this.getPageCache().remove(varCacheId);
            ICache cache = Cache.get();
            if(cache != null) {
                String dataCountStr = cache.get("datacount" + varCacheId);

                Map<String, Integer> dataCount =  SerializationUtils.fromJsonString(dataCountStr, Map.class);
                if (dataCount != null) {
                    for(String labKey : LAB_KEYS){
                        ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
                        if(enumByKey!=null) {
                            Integer integer = dataCount.getOrDefault(enumByKey.getNumber(), 0);
                            Label label = this.getControl(labKey);
                            if (label != null) {
                                label.setText(ReportQueryStatusEnum.getMessage(labKey, integer));
                            }
                        }
                    }
                }
            }
        }

        // Runs on every path so the mask shown by orgrange changes or other refreshes is closed
        // even when no counts were found.
        getView().hideLoading();
    }

    /**
     * Builds the custom parameters for the list query. A reset or a cleared filter field sends an
     * empty map, so the query side falls back to its defaults; otherwise the current filters are
     * validated, saved as the user's selection and assembled, and an incomplete set also becomes
     * an empty map. clearF7 is consumed here while isReset is left for filterChange to remove.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        //当重置自定义参数为空，走默认值自动赋值功能
        if(StringUtils.isNotEmpty(this.getPageCache().get("isReset"))){
            queryParam.setCustomParam(new HashMap<>(1));
        }else if(StringUtils.isNotEmpty(this.getPageCache().get("clearF7"))){
            queryParam.setCustomParam(new HashMap<>(1));
            this.getPageCache().remove("clearF7");
        }else{
            this.checkmodel();
            this.setUserSelect();
            //需要拼装自定义参数
            // 组装Map
            Map<String, Object> customParam = this.getCustomParam();
            boolean b = this.checkParams(customParam);
            if (!b) {
                queryParam.setCustomParam(new HashMap<>(1));
            } else {
                queryParam.setCustomParam(customParam);
            }
        }

        this.getPageCache().remove(SELECT_ALL);
        // A fresh id per query lets afterQuery find the counts written for this query rather than
        // for an earlier one.
        String varCacheId = String.valueOf(GlobalIdUtil.genGlobalLongId());
        Map<String, Object> customParam = queryParam.getCustomParam();
        this.getPageCache().put("varCacheId", varCacheId);
        customParam.put("varCacheId", varCacheId);

        return super.verifyQuery(queryParam);
    }
    /**
     * Every column except repstatus can be sorted and filtered in the list header.
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> list){
        super.setSortAndFilter(list);
        for (int i = 0; i < list.size(); i++) {
            SortAndFilterEvent sortAndFilterEvent = list.get(i);
            if(!"repstatus".equals(sortAndFilterEvent.getColumnName())) {
                sortAndFilterEvent.setSort(true);//字段是否支持排序。
                sortAndFilterEvent.setFilter(true);//字段是否支持过滤。
            }
        }
    }

    /**
     * Adds nothing beyond the inherited behaviour.
     */
    @Override
    public void beforeCreateFilterInfo(CreateFilterInfoEvent createFilterInfoEvent) {
        super.beforeCreateFilterInfo(createFilterInfoEvent);
    }

    /**
     * After a saved filter scheme is applied to the fields, rebuilds trees and list for the new
     * values and updates the model name label.
     */
    @Override
    public void afterSetModelValue(final DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        filterChange();
        updateModelLables();
    }

    /**
     * Adds two foreground-colour rules after the inherited ones; both test the repstatus column,
     * the first for codes '0' and '11', the second for code '5'.
     */
    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        super.setCellStyleRules(cellStyleRules);

        // 填报中，填报退回
        CellStyleRule cellStyleRule1 = new CellStyleRule();
        cellStyleRule1.setFieldKey("repstatus");
        cellStyleRule1.setForeColor(BgConstant.COLOR[0]);
        cellStyleRule1.setCondition("repstatus == '0' || repstatus == '11'");
        cellStyleRules.add(cellStyleRule1);

        // 审批中
        CellStyleRule cellStyleRule2 = new CellStyleRule();
        cellStyleRule2.setFieldKey("repstatus");
        cellStyleRule2.setForeColor(BgConstant.COLOR[1]);
        cellStyleRule2.setCondition("repstatus == '5'");
        cellStyleRules.add(cellStyleRule2);
    }



    /**
     * The reset operation sets isReset before clearing the fields so propertyChanged returns early
     * for each cleared field instead of refreshing once per field; filterChange removes the flag
     * when it ends. The model field is kept, so the page stays on the same model.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        if("reset".equals(key)){
            this.getPageCache().put("isReset", "true");
            //重置
            List<String> list = Arrays.asList(BUSINESS_MODEL_F7, ENTITY_MEMBER_F7, PERIOD_MEMBER_F7, VERSION_MEMBER_F7, DATA_TYPE_MEMBER_F7);
            resetF7Value(list);
            filterChange();
        }
        super.afterDoOperation(e);
    }



    /**
     * Copies the six filter ids into customParam and builds two status sets: "status" with every
     * ticked status and "currentStatus" with the status of the highlighted label. Returns false at
     * the first empty filter field or when no checkbox is ticked; the caller then discards the
     * partly filled map. When no label is highlighted, the first ticked status in the order all,
     * not prepared, prepared, submitted, checked, read-only, incomplete is highlighted and used;
     * for example, with only prepared and checked ticked, status holds both and currentStatus
     * holds only prepared.
     */
    public boolean checkParams(Map<String,Object> customParam){
        if(customParam==null){
            return false;
        }

        DynamicObject model_f7 = (DynamicObject) this.getModel().getValue(MODEL_F7);
        if(model_f7==null){
            return false;
        }
        customParam.put("model", model_f7.getLong("id"));

        DynamicObject business_model_f7 = (DynamicObject) this.getModel().getValue(BUSINESS_MODEL_F7);
        if(business_model_f7==null){
            return false;
        }
        customParam.put("businessModel", business_model_f7.getLong("id"));

        DynamicObject entitymember_f7 = (DynamicObject) this.getModel().getValue(ENTITY_MEMBER_F7);
        if(entitymember_f7==null){
            return false;
        }
        // The org view id from the entity field is sent under the key "view".
        customParam.put("view", entitymember_f7.getLong("id"));

        DynamicObject periodmember_f7= (DynamicObject) this.getModel().getValue(PERIOD_MEMBER_F7);
        if(periodmember_f7==null){
            return false;
        }
        customParam.put("period", periodmember_f7.getLong("id"));

        DynamicObject versionmember_f7 = (DynamicObject) this.getModel().getValue(VERSION_MEMBER_F7);
        if(versionmember_f7==null){
            return false;
        }
        customParam.put("version", versionmember_f7.getLong("id"));

        DynamicObject datatypemember_f7 = (DynamicObject) this.getModel().getValue(DATA_TYPE_MEMBER_F7);
        if(datatypemember_f7==null){
            return false;
        }
        customParam.put("datatype", datatypemember_f7.getLong("id"));

        Boolean allValue = (Boolean)this.getModel().getValue(ALL);
        Boolean notpreparedValue = (Boolean)this.getModel().getValue(NOTPREPARED);
        Boolean preparedValue = (Boolean)this.getModel().getValue(PREPARED);
        Boolean submittedValue = (Boolean)this.getModel().getValue(SUBMITTED);
        Boolean checkedValue = (Boolean)this.getModel().getValue(CHECKED);
        Boolean readonlyValue = (Boolean)this.getModel().getValue(READONLY);
        Boolean inCompleteValue = (Boolean)this.getModel().getValue(INCOMPLETE);

        // The checkbox values are unboxed directly, so each status property must hold a Boolean
        // here.
        if (!allValue && !notpreparedValue && !preparedValue && !submittedValue && !checkedValue && !readonlyValue && !inCompleteValue) {
            return false;
        }


        HashSet<String> status;
        status = new HashSet<>(16);
        // The set is put into the map before it is filled; later additions show up through the
        // same reference.
        customParam.put("status", status);

        HashSet<String> currentStatus = new HashSet<>(16);
        boolean isFirst = true;
        String currentLab=this.getPageCache().get(SELECTED_LAB);
        Set<String> checkStatus = this.getCheckStatus();
        // A highlighted label outranks the checkbox order below, so isFirst logic only runs when
        // no label has been picked yet.
        if(StringUtils.isNotEmpty(currentLab)){
            switch (currentLab) {
                case LAB_ALL:
                    currentStatus.addAll(checkStatus);
                    break;
                case LAB_NOTPREPARED:
                    currentStatus.add(ReportQueryStatusEnum.NOTPREPARED.getNumber());
                    break;
                case LAB_PREPARED:
                    currentStatus.add(ReportQueryStatusEnum.PREPARED.getNumber());
                    break;
                case LAB_SUBMITTED:
                    currentStatus.add(ReportQueryStatusEnum.SUBMITTED.getNumber());
                    break;
                case LAB_CHECKED:
                    currentStatus.add(ReportQueryStatusEnum.CHECKED.getNumber());
                    break;
                case LAB_READONLY:
                    currentStatus.add(ReportQueryStatusEnum.READONLY.getNumber());
                    break;
                case LAB_INCOMPLETE:
                    currentStatus.add(ReportQueryStatusEnum.INCOMPLETE.getNumber());
                    break;
                default:
                    break;
            }
        }

        // With "all" ticked, the status set is built from the individual checkboxes through
        // getCheckStatus rather than from every status value, and the method returns here.
        if (allValue){
            status.addAll(checkStatus);

            // isFirst is still true at this point, so only an empty highlighted label matters
            // here.
            if(isFirst && StringUtils.isEmpty(currentLab)){
                this.handleClick(LAB_ALL);
                currentStatus.addAll(checkStatus);
                isFirst = false;
            }

            customParam.put("currentStatus", currentStatus);

            return true;
        } else {
            if(notpreparedValue){
                status.add(ReportQueryStatusEnum.NOTPREPARED.getNumber());

                if(isFirst && StringUtils.isEmpty(currentLab)){
                    this.handleClick(LAB_NOTPREPARED);
                    currentStatus.add(ReportQueryStatusEnum.NOTPREPARED.getNumber());
                    isFirst = false;
                }
            }

            if(preparedValue){
                status.add(ReportQueryStatusEnum.PREPARED.getNumber());

                if(isFirst && StringUtils.isEmpty(currentLab)){
                    this.handleClick(LAB_PREPARED);
                    currentStatus.add(ReportQueryStatusEnum.PREPARED.getNumber());
                    isFirst = false;
                }
            }

            if(submittedValue){
                status.add(ReportQueryStatusEnum.SUBMITTED.getNumber());

                if(isFirst && StringUtils.isEmpty(currentLab)){
                    this.handleClick(LAB_SUBMITTED);
                    currentStatus.add(ReportQueryStatusEnum.SUBMITTED.getNumber());
                    isFirst = false;
                }
            }

            if(checkedValue){
                status.add(ReportQueryStatusEnum.CHECKED.getNumber());

                if(isFirst && StringUtils.isEmpty(currentLab)){
                    this.handleClick(LAB_CHECKED);
                    currentStatus.add(ReportQueryStatusEnum.CHECKED.getNumber());
                    isFirst = false;
                }
            }

            if(readonlyValue){
                status.add(ReportQueryStatusEnum.READONLY.getNumber());

                if(isFirst && StringUtils.isEmpty(currentLab)){
                    this.handleClick(LAB_READONLY);
                    currentStatus.add(ReportQueryStatusEnum.READONLY.getNumber());
                    isFirst = false;
                }
            }

            if(inCompleteValue){
                status.add(ReportQueryStatusEnum.INCOMPLETE.getNumber());

                if(isFirst && StringUtils.isEmpty(currentLab)){
                    this.handleClick(LAB_INCOMPLETE);
                    currentStatus.add(ReportQueryStatusEnum.INCOMPLETE.getNumber());
                    isFirst = false;
                }
            }

            customParam.put("currentStatus", currentStatus);
        }

        return true;
    }

    /**
     * Maps each ticked individual checkbox to its status number by stripping "lab_" from the label
     * key; for example "lab_submitted" reads the "submitted" property. The "all" label is skipped,
     * so the result has at most six entries.
     */
    private Set<String> getCheckStatus() {
        Set<String> set = new HashSet<>(LAB_KEYS.size());
        for (String labKey : LAB_KEYS) {
            if(!labKey.equals(LAB_ALL)) {
                boolean b = (boolean)this.getModel().getValue(labKey.replace("lab_", ""));
                if (b) {
                    set.add(ReportQueryStatusEnum.getNumberByKey(labKey));
                }
            }
        }
        return set;
    }

    //获取拼装map自定义参数
	private Map<String,Object> getCustomParam(){
        // Builds the org, template and member parts of the query parameters. The org part needs
        // both a range value and a focused org node; it expands the focused node by the chosen
        // range and splits the members into permitted ("orgId") and executor-only ("noPermOrgId")
        // ids. The template part collects the focused template node and every node below it and
        // splits them the same way. Returns null when the org node map is empty or no model is
        // chosen, which makes checkParams fail.
        Map<String, Object> params = new HashMap<>(16);

        String orgrange = (String) this.getModel().getValue("orgrange");
        String orgSelect = this.getPageCache().get(LFOCUS);
        if (StringUtils.isNotEmpty(orgrange) && StringUtils.isNotEmpty(orgSelect)) {

            RangeEnum rangeEnum = RangeEnum.ONLY;

			// Range codes "1" to "4" select only the node, direct children, all below, and all
			// below including details; any other value keeps ONLY.
			switch (orgrange) {
                case "1":
                    rangeEnum = RangeEnum.ONLY;
                    break;
				case "2":
                    rangeEnum = RangeEnum.DIRECTSUB;
                    break;
				case "3":
                    rangeEnum = RangeEnum.ALL;
                    break;
				case "4":
                    rangeEnum = RangeEnum.ALL_DETAIL_INCLUDE;
                    break;
				default:
					break;
			}

            Map<String, TreeNode> orgMap = getOrgMap();
            if(orgMap==null||orgMap.size()==0||this.getModelId()==0L){
                return null;
            }
            TreeNode treeNode = orgMap.get(orgSelect);

            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            String longNumber = treeNode.getLongNumber();

            // The member number is the last segment of the long number; for example "A!B!C" gives
            // "C", and a long number without "!" is used as is.
            String number;
            if(longNumber.contains("!")){
                String[] split = longNumber.split("!");
                number = split[split.length-1];
            }else{
                number = longNumber;
            }

            // Members come from the model cache for the Entity dimension in the selected org view,
            // limited by the range index.
            List<Member> members = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), this.getIdFormDynamicObject(ENTITY_MEMBER_F7), number, rangeEnum.getIndex());

            // An empty intersection puts no key at all, so the query side sees no org limit of
            // that kind rather than an empty set.
            if(!members.isEmpty()){
                //查看用户有权限的组织
                String hasPermOrgIdSetStr = this.getPageCache().get("hasPermOrgIdSet");
                if(StringUtils.isNotEmpty(hasPermOrgIdSetStr)) {
                    Set<Long> hasPermOrgIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(hasPermOrgIdSetStr);
                    Set<Long> collect = members.stream().filter(x -> hasPermOrgIdSet.contains(x.getId())).map(x -> x.getId()).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(collect)) {
                        params.put("orgId", collect);
                    }
                }

                //查看用户无组织范围的组织
                String noPermOrgIdSetStr = this.getPageCache().get("noPermOrgIdSet");
                if(StringUtils.isNotEmpty(noPermOrgIdSetStr)) {
                    Set<Long> noPermOrgIdSet = (Set<Long>)SerializationUtils.deSerializeFromBase64(noPermOrgIdSetStr);
                    Set<Long> collect = members.stream().filter(x -> noPermOrgIdSet.contains(x.getId())).map(x -> x.getId()).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(collect)) {
                        params.put("noPermOrgId", collect);
                    }
                }

            }
        }

        String tempSelect = this.getPageCache().get(RFOCUS);
		String  templatenode = this.getPageCache().get(TEMPLATENODE);
        if (StringUtils.isNotEmpty(templatenode)&&StringUtils.isNotEmpty(tempSelect)) {
            // 缓存表

            Map<String, TreeNode> templateMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(templatenode);

            // The focused id may be a catalog node or a template node; catalog ids are collected
            // too but only ids present in the permission sets pass the filters below.
            TreeNode treeNode = templateMap.get(tempSelect);

            if(treeNode!=null) {

                HashSet<Long> templateId = new HashSet<>(16);
                getTemplateId(treeNode, templateId);

                //获取有权限的模板id
                String hasPermTemplateIdSetStr = this.getPageCache().get("hasPermtTemplateIdSet");
                if(StringUtils.isNotEmpty(hasPermTemplateIdSetStr)) {
                    Set<Long> hasPermTemplateIdSet = (Set<Long>)SerializationUtils.deSerializeFromBase64(hasPermTemplateIdSetStr);
                    Set<Long> collect = templateId.stream().filter(x -> hasPermTemplateIdSet.contains(x)).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(collect)) {
                        params.put("tempId", collect);
                    }
                }

                //获取无权限，但是有组织权限的模板id
                String noPermTemplateIdSetStr = this.getPageCache().get("noPermtTemplateIdSet");
                if(StringUtils.isNotEmpty(noPermTemplateIdSetStr)) {
                    Set<Long> noPermTemplateIdSet = (Set<Long>)SerializationUtils.deSerializeFromBase64(noPermTemplateIdSetStr);
                    Set<Long> collect = templateId.stream().filter(x -> noPermTemplateIdSet.contains(x)).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(collect)) {
                        params.put("noPermTempId", collect);
                    }
                }
            }
        }

        Object periodValue = this.getModel().getValue(PERIOD_MEMBER_F7);
        Object versionValue = this.getModel().getValue(VERSION_MEMBER_F7);
        Object dataTypeValue = this.getModel().getValue(DATA_TYPE_MEMBER_F7);
        // All three are required together; checkParams writes the same keys again from the same
        // fields.
        if(periodValue !=null && versionValue !=null && dataTypeValue !=null){
            params.put("period",((DynamicObject)periodValue).getLong("id"));
            params.put("version",((DynamicObject)versionValue).getLong("id"));
            params.put("datatype",((DynamicObject)dataTypeValue).getLong("id"));

        }

        // 0 when no org view is chosen, because getIdFormDynamicObject returns 0 for an empty
        // field.
        params.put("orgviewid",getIdFormDynamicObject(ENTITY_MEMBER_F7));
		return params;
	}

    /**
     * Depth-first collection of a node's id and every descendant id, converted with
     * IDUtils.toLong.
     */
    private void getTemplateId(TreeNode treeNode, HashSet<Long> templateSet) {
        templateSet.add(IDUtils.toLong(treeNode.getId()));

        if(treeNode.getChildren()!=null) {
            for (TreeNode child : treeNode.getChildren()) {
                getTemplateId(child, templateSet);
            }
        }
    }


    /**
     * Fills the filter fields for a new page. A saved user selection is applied as is; otherwise
     * the model comes from UserSelectUtil, the other fields from the latest scheme assignment or,
     * if that had no scheme, the latest task, then version and data type are checked against read
     * permissions and every checkbox is ticked. initF7 stays set while fields are written so the
     * model, business model, period, data type and extension-dimension handlers in propertyChanged
     * skip their refresh.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);

        FilterParamPOJO filterParamPOJO = UserSelectUtils.getWholeUserSelect(getView(),
                FilterParamPOJO.class);//获取缓存数据（包括模型、业务模型、组织、期间、版本、数据类型、报表状态）UserSelectData
        //设置初始参数值，便于后面用于查询
        getPageCache().put("initF7", "true");
        if (filterParamPOJO != null) {
            // The saved selection is not run through valideValue, so its version and data type are
            // applied without the permission check.
            initF7(filterParamPOJO);//直接赋值给f7
        } else {

            Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL_F7, false);
            this.getModel().setValue(MODEL_F7, modelId);
            filterParamPOJO = new FilterParamPOJO();
            searchSchemeValue(filterParamPOJO);//获取方案的数据
            if(!isloaded){
                searchTaskValue(filterParamPOJO);
            }
            //判断是否有权限，如没有就取第一个
            valideValue(filterParamPOJO);
            initF7(filterParamPOJO);//直接赋值给f7
            setCheckBoxVal(true, true, true, true, true, true, true);
        }
        getPageCache().put(TABSELECTED, ORGTABPAGE);
        updateModelLables();// 更新提示
        // A handler that ran filterChange during the field writes (the version, org view and "all"
        // ticked branches do not check initF7) has already set isInit, and the refresh is not
        // repeated.
        if(StringUtils.isEmpty(this.getPageCache().get("isInit"))) {
            filterChange();
        }
        getPageCache().remove("initF7");

        ReportHelper.setLongNameNumDisVisible(this.getModelId(), this.getView());
    }

    /**
     * Replaces the version or data type with the first id the permitted set yields when the
     * current one is not in it; an empty permitted set leaves the value unchanged.
     */
    private void valideValue(FilterParamPOJO paramPOJO) {
        Set<Long> readVersions = this.getPermMembs(SysDimensionEnum.Version.getNumber());
        if(CollectionUtils.isNotEmpty(readVersions) && !readVersions.contains(paramPOJO.getVersionId())){
            //如果没有权限取有权限的第一个
            List<Long> versionList = new ArrayList<>(readVersions);
            paramPOJO.setVersionId(versionList.get(0));
        }

        Set<Long> readDataTypes = this.getPermMembs(SysDimensionEnum.DataType.getNumber());
        if(CollectionUtils.isNotEmpty(readDataTypes) && !readDataTypes.contains(paramPOJO.getDataTypeId())){
            //如果没有权限取有权限的第一个
            List<Long> dataTypeList = new ArrayList<>(readDataTypes);
            paramPOJO.setDataTypeId(dataTypeList.get(0));
        }
    }

    /**
     * Ids of members of the given dimension that the current user can read in the current model,
     * through DimMembPermHelper with zero for its two id arguments.
     */
    private Set<Long> getPermMembs(String dimCode) {

        return DimMembPermHelper.getPermMembIds(dimCode, this.getModelId(), 0L, 0L, DimMembPermType.READ, true);
    }

    /**
     * Loads the most recently modified task of the model, then its task list for business model,
     * year, version and data type, then the most recently modified task org of that list for the
     * org view. Any step that finds nothing leaves the values set earlier by searchSchemeValue;
     * all statuses are ticked at the end.
     */
    private FilterParamPOJO searchTaskValue(FilterParamPOJO paramPOJO) {//任务取数据
        //设置业务模型，期间，版本，数据类型，组织,6类状态小圆点
        paramPOJO.setModelId(this.getModelId());
        //查询数据库
        QFilter filter = new QFilter("model", "=", this.getModelId());
        //取最近修改的第一个，直接赋值
        DynamicObject[] task = BusinessDataServiceHelper.load("eb_task", "id,tasklist",  filter.toArray(),"modifydate desc",1);
        if(task!=null && task.length!=0){
            DynamicObject value = task[0];
            QFilter taskfilter = new QFilter("id", "=", value.getLong("tasklist.id"));
            DynamicObject[] tasklist = BusinessDataServiceHelper.load("eb_tasklist", "id,bizmodel,year,version,datatype",  taskfilter.toArray());
            if(tasklist!=null&&tasklist.length!=0){
                DynamicObject taskListValue = tasklist[0];
                paramPOJO.setBusinessId(taskListValue.getLong("bizmodel.id"));
                paramPOJO.setPeriodId(taskListValue.getLong("year.id"));
                paramPOJO.setVersionId(taskListValue.getLong("version.id"));
                paramPOJO.setDataTypeId(taskListValue.getLong("datatype.id"));
                QFilter disfilter = new QFilter("task", "=", taskListValue.getLong("id"));
                DynamicObject[] taskOrgList = BusinessDataServiceHelper.load("eb_taskorg", "id,distorgview",  disfilter.toArray(),"modifydate desc",1);
                if (taskOrgList!=null&&taskOrgList.length!=0){
                    DynamicObject obj = taskOrgList[0];
                    paramPOJO.setOrgId(obj.getLong("distorgview.id"));
                }
            }
        }
        setCheckValue(paramPOJO);
        return paramPOJO;
    }
    /**
     * Takes the most recently assigned scheme assignment of the model for period, version and data
     * type, and its scheme for business range and org view. isloaded is set only when the scheme
     * exists, which tells afterCreateNewData to skip searchTaskValue.
     */
    private FilterParamPOJO searchSchemeValue(FilterParamPOJO paramPOJO) {
        //设置业务模型，期间，版本，数据类型，组织
            //查询数据库
            QFilter filter = new QFilter("model", "=", this.getModelId());
            paramPOJO.setModelId(this.getModelId());
            //取最近分配的第一个，直接赋值
            DynamicObject[] recordList = BusinessDataServiceHelper.load("eb_schemeassign", "id,scheme,year,version,datatype",  filter.toArray(),"assigntime desc",1);
            //赋值

            if(recordList!=null&&recordList.length!=0){
                DynamicObject value = recordList[0];
                paramPOJO.setPeriodId(value.getLong("year.id"));
                paramPOJO.setVersionId(value.getLong("version.id"));
                paramPOJO.setDataTypeId(value.getLong("datatype.id"));
                DynamicObject scheme = value.getDynamicObject("scheme");
                if(scheme!=null){
                    paramPOJO.setBusinessId(scheme.getLong("bizrange.id"));
                    paramPOJO.setOrgId(scheme.getLong("orgview.id"));
                    isloaded=true;
                }
            }
        setCheckValue(paramPOJO);
        return paramPOJO;
    }

    /**
     * Marks all seven status flags as ticked on the given holder.
     */
    private void setCheckValue(FilterParamPOJO paramPOJO) {
        //设置所有的初始值
        paramPOJO.setAll(true);
        paramPOJO.setPrepared(true);
        paramPOJO.setNotprepared(true);
        paramPOJO.setReadonly(true);
        paramPOJO.setSubmitted(true);
        paramPOJO.setChecked(true);
        paramPOJO.setIncomplete(true);
    }




    /**
     * The argument order (all, prepared, readonly, checked, submitted, notprepared, incomplete)
     * differs from the order of the fields, so callers such as initF7 must pass values in exactly
     * this order.
     */
    private void setCheckBoxVal(boolean all_Val, boolean prepared_Val,boolean readonly_Val,boolean checked_Val,boolean submitted_Val,boolean notprepared_Val,boolean incomplete_Val) {
        this.getModel().setValue(ALL,all_Val);
        this.getModel().setValue(PREPARED,prepared_Val);
        this.getModel().setValue(READONLY,readonly_Val);
        this.getModel().setValue(CHECKED,checked_Val);
        this.getModel().setValue( SUBMITTED,submitted_Val);
        this.getModel().setValue( NOTPREPARED,notprepared_Val);
        this.getModel().setValue(INCOMPLETE, incomplete_Val);
    }

    /**
     * Registers every listener the page depends on. The left tab, both trees, both search boxes
     * and the report list are used without null checks, so those controls must exist on the form.
     * The left tab and the report tab both end up in tabSelected, which tells them apart by the
     * source control key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7SelectListener(this, new String[]{
                MODEL_F7,
                BUSINESS_MODEL_F7,
                ENTITY_MEMBER_F7,
                PERIOD_MEMBER_F7,
                VERSION_MEMBER_F7,
                DATA_TYPE_MEMBER_F7
        });
        this.addClickListeners(new String[]{LAB_ALL, LAB_NOTPREPARED, LAB_PREPARED, LAB_SUBMITTED, LAB_CHECKED, LAB_READONLY, LAB_INCOMPLETE, ORG_SERCH_BEFORE, ORG_SERCH_NEXT, TEMP_SERCH_BEFORE, TEMP_SERCH_NEXT,"treepanelswitchrpt","showhidedetail","btn_pagedim_float"});
        this.addItemClickListeners(new String[]{"btn_exportvc"});

        Tab tab = this.getControl(TABAP);
        tab.addItemClickListener(this);
        tab.addTabSelectListener(this);

        TreeView templateTreeView = this.getControl(TEMP_TREE_VIEW);
        TreeView orgTreeView = this.getControl(ORG_TREE_VIEW);
        templateTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeClickListener(this);
        // 添加搜索监听
        Search sl = this.getControl(ORG_SEARCH);
        Search  sr = this.getControl(TEMP_SEARCH);
        sl.addEnterListener(this);//搜索内容触发listener事件
        sr.addEnterListener(this);

        addItemClickListeners("toolbarap", "toolbaraprpt", "floatmenuap","orgrange");
        Tab reporttab = this.getControl("reporttab");
        if(reporttab!=null){
            reporttab.addTabSelectListener(this::tabSelected);
        }
        // 扩展维度 增加f7监听
        for (String key : BgTaskConstant.getInstance().getF7Keys()) {
            BasedataEdit basedataEdit_eb = (BasedataEdit) this.getView().getControl(key);
            if (basedataEdit_eb != null) {
                basedataEdit_eb.addBeforeF7SelectListener(this);
            }
        }
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
        this.addClickListeners( BgTaskConstant.getInstance().getFilterKeys());

    }

    /**
     * Closes the loading mask once list data has been packaged.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        this.getView().hideLoading();
    }
    /**
     * Limits each filter picker to data of the chosen model. Business model, period, version and
     * data type need a model; period, version and data type also need a business model and switch
     * to a single-tree member picker with permission checks and non-leaf selection. The org view
     * picker needs both and is limited to the org views of the business model's Entity dimension;
     * the model picker uses the model filter and, outside the new form, report type "7". Other
     * "ebf7_" fields go to the shared report logic.
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        final String key = beforeF7SelectEvent.getProperty().getName();
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue(MODEL_F7);
        boolean bol = modelDy == null;
        switch (key) {
            case BUSINESS_MODEL_F7://业务模型
            case PERIOD_MEMBER_F7://预算期间
            case VERSION_MEMBER_F7://版本
            case DATA_TYPE_MEMBER_F7://数据类型
                if (bol) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ReportQueryListPagePlugin_0", "epm-eb-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        // The picker's own filters are kept and the model filter is added to them.
                        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
                        if (qFilterList == null) {
                            qFilterList = new ArrayList<>(16);
                        }
                        qFilterList.add(new QFilter("model", "=", modelDy.getLong("id")));

                        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                    }
                    if (!key.equals(BUSINESS_MODEL_F7)) {
                        Object value = this.getModel().getValue(BUSINESS_MODEL_F7);
                        if (value != null && !bol) {
                            DynamicObject dy = (DynamicObject) value;
                            long businessId = dy.getLong("id");
                            SingleTreeF7Parameter singleTreeF7Parameter = new SingleTreeF7Parameter();
                            singleTreeF7Parameter.setCheckPerm(true);
                            singleTreeF7Parameter.setOnlyLeaf(false);
                            singleTreeF7Parameter.setKeepTree(true);
                            this.switchSingleTreeF7(beforeF7SelectEvent, businessId, singleTreeF7Parameter);
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "ReportQueryListPagePlugin_1", "epm-eb-formplugin", new Object[0]));
                            beforeF7SelectEvent.setCancel(true);
                        }
                    }
                }
                break;
            case ENTITY_MEMBER_F7:
                Object value = this.getModel().getValue(BUSINESS_MODEL_F7);
                if (value != null && !bol) {
                    if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
                        if (qFilterList == null) {

                            qFilterList = new ArrayList<>(16);
                        }
                        DynamicObject dy = (DynamicObject) value;
                        long businessId = dy.getLong("id");
                        List<Long> orgId = this.getOrgId(businessId);
                        List<Dimension> dimensionListByBusModel = getIModelCacheHelper().getDimensionListByBusModel(businessId);
                        // If the business model has no Entity dimension, the picker opens without
                        // the extra filters.
                        Optional<Dimension> first = dimensionListByBusModel.stream().filter(x -> x.getNumber().equals(SysDimensionEnum.Entity.getNumber())).findFirst();
                        if(!first.isPresent()){
                            return;
                        }
                        Dimension dimension = first.get();
                        qFilterList.add(new QFilter("model", "=", getModelId()));
                        qFilterList.add(new QFilter("dimension", "=", dimension.getId()));
                        qFilterList.add(new QFilter("id", "in", orgId));

                        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "ReportQueryListPagePlugin_1", "epm-eb-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }



                break;
            case MODEL_F7:
                if(beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter){
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    List<QFilter> qFilterList = ((BasedataEdit)this.getControl(key)).getQFilters();
                    if(qFilterList==null){
                        qFilterList=new ArrayList<>(16);
                    }
                    qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
                    // isNewEbForm is inherited; only the old form adds this report type condition.
                    if (!isNewEbForm()) {
                        QFilter filter = new QFilter("reporttype", "=", "7");
                        qFilterList.add(filter);
                    }

                    showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                }
                break;
            default:
                if (beforeF7SelectEvent.getProperty().getName().startsWith("ebf7_")) {
                    getRptPluginCommonLogic().beforeF7Select(beforeF7SelectEvent);
                }
                break;
        }
    }

    /**
     * Routes closed dialogs by action id: model picker result, custom sort, toolbar filters and
     * the floating page-dimension panel, the export dialog, the show-setting dialog, and the
     * adjust record dialog, which removes the adjust remark column.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (MODEL_F7.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection result = (ListSelectedRowCollection) returnData;
                if (result.size() > 0) {
                    // Only the first selected row is used.
                    this.getModel().setValue(MODEL_F7, result.get(0).getPrimaryKeyValue());
                }
            }
        } else if ("customSort".equals(actionId)) {
            getReportProcessPlugin().closedCallBack(closedCallBackEvent);
        } else  if (actionId.startsWith("filter_")) {//工具栏过滤条件相关的操作结果处理
            RptPluginCommonLogic.getInstance(this).closedCallBack(closedCallBackEvent);
        } else if(actionId.equals("callback_float_pagedim")){
            RptPluginCommonLogic.getInstance(this).closedCallBack(closedCallBackEvent);

        } else if ("exportReportList".equals(actionId)) {
            exportReportList(closedCallBackEvent);
        } else if (BTN_SHOWSETTING.equals(actionId)) {
            showSettingCallback(closedCallBackEvent.getReturnData());
        } else if ("closeAdjustRecord".equals(actionId)) {
            getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
        }
    }

    /**
     * Replays each value of the returned map as an item click on the report delegate, so every
     * returned key acts like a toolbar click; nothing happens without a map or a delegate.
     */
    private void showSettingCallback(Object returnData) {
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String,String> map = (Map<String, String>) returnData;
        AbstractReportPlugin plugin = getReportProcessPlugin();
        if (plugin != null) {
            map.values().forEach(key -> plugin.itemClick(new ItemClickEvent(this, key, "")));
        }
    }

    /**
     * Passes the requests chosen in the export dialog to the export controller. A success message
     * takes precedence over a failure message, and only success opens the download page for the
     * current model.
     */
    private void exportReportList(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData != null) {
            List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
            Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests,this.getView(),new CloseCallBack(this, "exportCloseCallBack"));
            if (returnTipsMap != null) {
                String success = returnTipsMap.get("success");
                String failed = returnTipsMap.get("failed");
                if (org.apache.commons.lang3.StringUtils.isNotBlank(success)) {
                    getView().showSuccessNotification(success);
                    ApproveOptimization.getInstance().openDownloadPage(getView(), getModelId());
                }
                else if (org.apache.commons.lang3.StringUtils.isNotBlank(failed)) {
                    getView().showTipNotification(failed);
                }
            }
        }
    }

    /**
     * Reacts to filter and status changes. Only the first change row is read. Reset and cleared
     * fields return early; model changes clear and default the other fields; business model
     * changes drop an org view outside the new business model; status checkboxes keep the "all"
     * box and labels in step; member fields reject root members. Most branches end in
     * filterChange, which rebuilds trees and searches again.
     */
    @SuppressWarnings("rawtypes")
	@Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String key = e.getProperty().getName();
        final ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();

        //如果执行重置操作，直接跳过下面的联动，避免重置操作的多次联动刷新
        if(StringUtils.isNotEmpty(this.getPageCache().get("isReset"))){
            return ;
        }

        //如果值是null，加入缓存，过滤条件刷新后清除次值
        if(newValue == null && FILTER_MEMBER_F7.contains(key)){
            this.getPageCache().put("clearF7", "true");
            return ;
        }
        String initF7 = this.getPageCache().get("initF7");
        switch (key) {
            case    MODEL_F7:
                //更新各个成员的值为null,组织层级树的缓存清空
                DynamicObject f7Model = (DynamicObject) this.getModel().getValue(MODEL_F7);
                if(f7Model!=null){
                    List<String> list = Arrays.asList(BUSINESS_MODEL_F7, ENTITY_MEMBER_F7, PERIOD_MEMBER_F7, VERSION_MEMBER_F7, DATA_TYPE_MEMBER_F7);
                    // The cleared fields each come back through propertyChanged with null and set
                    // clearF7 unless isReset is set.
                    resetF7Value(list);

                    //体系id值更新
                    Long modelId;
                    modelId = f7Model.getLong("id");

                    // 其他基础信息F7设置默认值
                    setDefaultF7(modelId);
                    updateModelLables();// 重置提示
                    // Open report tabs belong to the old model, so their manager state is cleared.
                    this.getRptPluginCommonLogic().clearTabManager();

                    if(StringUtils.isEmpty(initF7)) {
                        filterChange();
                    }

                    ReportHelper.setLongNameNumDisVisible(this.getModelId(),this.getView());
                }
                break;
            case BUSINESS_MODEL_F7:
                DynamicObject orgViewF7 = (DynamicObject) this.getModel().getValue(ENTITY_MEMBER_F7);
                //获取体系下的业务模型的数据，查看该组织是不是本模型中的组织，如果不是就清空
                if(newValue instanceof DynamicObject&&orgViewF7!=null){
                    Long oldOrgViewId = orgViewF7.getLong("id");
                    Long newBusmodelid=((DynamicObject) newValue).getLong("id");
                    List<Long> orgViewId= this.getOrgId(newBusmodelid);
                    // getOrgId can return null when the business model's view groups have no
                    // Entity entry.
                    if(!orgViewId.contains(oldOrgViewId)) {
                        List<String> list = Arrays.asList(ENTITY_MEMBER_F7);
                        resetF7Value(list);
                    }

                    if(StringUtils.isEmpty(initF7)) {
                        filterChange();
                    }
                }
                break;
            case ALL://已全选
                // Unticking "all" leaves the individual checkboxes as they are; it only hides the
                // "all" label and drops its highlight. statusChange tells filterChange to refresh
                // the list without rebuilding the trees.
                if (newValue == null || !Boolean.parseBoolean(newValue.toString())) {
                    if(LAB_ALL.equals(this.getCurrentLab())){
                        this.getPageCache().remove(SELECTED_LAB);
                    }
                    this.getView().setVisible(false, LAB_ALL);
                    if(StringUtils.isEmpty(initF7)) {
                        this.getPageCache().put("statusChange", "true");
                        filterChange();
                    }
                } else {
                    // allSelect suppresses handelCheckBoxChange while the six boxes are ticked, so
                    // the list refreshes once here instead of once per box. This branch does not
                    // check initF7, so ticking "all" during initialisation also refreshes.
                    this.getPageCache().put(SELECT_ALL, "1");
                    this.getPageCache().put("allSelect", "true");
                    this.getModel().setValue(NOTPREPARED, true);
                    this.getModel().setValue(PREPARED, true);
                    this.getModel().setValue(SUBMITTED, true);
                    this.getModel().setValue(CHECKED, true);
                    this.getModel().setValue(READONLY, true);
                    this.getModel().setValue(INCOMPLETE, true);
                    for (String labKey : LAB_KEYS) {
                        this.getView().setVisible(true, labKey);
                    }
                    this.getPageCache().put("statusChange", "true");
                    filterChange();
                    this.getPageCache().remove("allSelect");
                }
                break;
            case NOTPREPARED:
                handelCheckBoxChange(newValue, LAB_NOTPREPARED);
                break;
            case PREPARED:
                handelCheckBoxChange(newValue, LAB_PREPARED);
                break;
            case SUBMITTED:
                handelCheckBoxChange(newValue, LAB_SUBMITTED);
                break;
            case CHECKED:
                handelCheckBoxChange(newValue, LAB_CHECKED);
                break;
            case READONLY:
                handelCheckBoxChange(newValue, LAB_READONLY);
                break;
            case INCOMPLETE:
                handelCheckBoxChange(newValue, LAB_INCOMPLETE);
                break;
            // The chosen range is read by getCustomParam on the next query; the mask is closed
            // again by afterQuery or packageData.
            case "orgrange":
                this.getView().showLoading(ResManager.getLocaleString("加载中，请稍候。", "ICustomStatusTabAp_7", "epm-eb-formplugin"));
                IReportView view = this.getView();
                view.refresh();
                break;
			case PERIOD_MEMBER_F7:
                if(newValue instanceof DynamicObject){
                    Long id = ((DynamicObject) newValue).getLong("id");
                    Member periodMember = this.getIModelCacheHelper().getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getMember(null, id);
                    // Level 1 is treated as the root member; the old value is written back and the
                    // refresh still runs with it.
                    if(periodMember!=null && periodMember.getLevel()==1){
                        this.getView().showTipNotification(ResManager.loadKDString("不允许选择根节点。","ReportQueryListPagePlugin_10","epm-eb-formplugin",new Object[0]));
                        this.getModel().setValue(PERIOD_MEMBER_F7,changeData.getOldValue());
                    }
                    if(StringUtils.isEmpty(initF7)) {
                        filterChange();
                    }
                }
				break;
			case VERSION_MEMBER_F7:
                if(newValue instanceof DynamicObject){
                    Long id = ((DynamicObject) newValue).getLong("id");
                    Member versionMember = this.getIModelCacheHelper().getDimension(SysDimensionEnum.Version.getNumber()).getMember(null, id);
                    if(versionMember!=null && versionMember.getLevel()==1){
                        this.getView().showTipNotification(ResManager.loadKDString("不允许选择根节点。","ReportQueryListPagePlugin_10","epm-eb-formplugin",new Object[0]));
                        this.getModel().setValue(VERSION_MEMBER_F7,changeData.getOldValue());

                    }
                    // This branch refreshes even while initF7 is set.
                    this.filterChange();
                }
				break;
			case DATA_TYPE_MEMBER_F7:
                if(newValue instanceof DynamicObject){
                    Long id = ((DynamicObject) newValue).getLong("id");
                    Member dataTypeMember = this.getIModelCacheHelper().getDimension(SysDimensionEnum.DataType.getNumber()).getMember(null, id);
                    if(dataTypeMember!=null && dataTypeMember.getLevel()==1){
                        this.getView().showTipNotification(ResManager.loadKDString("不允许选择根节点。","ReportQueryListPagePlugin_10","epm-eb-formplugin",new Object[0]));
                        this.getModel().setValue(DATA_TYPE_MEMBER_F7,changeData.getOldValue());
                    }
                    if(StringUtils.isEmpty(initF7)) {
                        filterChange();
                    }
                }
				break;

			default:
                //扩展维度过滤
                if(BgTaskExecuteHelper.isF7Key(e.getProperty().getName())){
                    Object ob =e.getChangeSet()[0].getNewValue();
                    if(ob==null){
                        return;
                    }
                    getRptPluginCommonLogic().propertyChanged(e);
                    if(StringUtils.isEmpty(initF7)) {
                        filterChange();
                    }
                }else if(key.startsWith("filter_")){
                    // Only clearing a toolbar filter is handled here; non-empty values are handled
                    // by their own callbacks.
                    if(newValue == null || "".equals(newValue)){
                        //统一过滤清空调用
                        RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset(key);
                    }
                }else if(key.equals(ENTITY_MEMBER_F7)){
                    this.filterChange();
                }
        }
    }

    /**
     * Clears the left panel after fields are reset: starts a new list search, expands the filter
     * panel, empties both trees and clears the search condition both in the page cache and on the
     * client filter control.
     */
    private void resetList() {
        ReportFilter reportFilterAp = this.getView().getControl(REPORT_FILTER_AP);
        reportFilterAp.search();
        reportFilterAp.setCollapse(false);
        this.getPageCache().put(SEARCH_TEXT_CACHE, null);
        TreeView orgTree = this.getControl(ORG_TREE_VIEW);
        orgTree.deleteAllNodes();
        TreeView templateTree = this.getControl(TEMP_TREE_VIEW);
        templateTree.deleteAllNodes();
        // 搜索控件清空
        this.getView().getPageCache().put("searchCondition", "");
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        clientViewProxy.preInvokeControlMethod(REPORT_FILTER_AP, "updateSearchCondition", new Object[]{""});
    }

    //状态复选框变化处理

    private void handelCheckBoxChange(Object newValue,String labKey) {
        // Handles a single status checkbox. A null new value is treated as ticked. Unticking drops
        // the label highlight if it was highlighted, unticks "all" and hides both labels; ticking
        // shows the label and ticks "all" when all six are ticked. statusChange keeps the trees as
        // they are.
        String allSelect = this.getPageCache().get("allSelect");
        if (allSelect != null) {
            return;
        }

        this.getPageCache().put("statusChange", "true");
        if (newValue != null && !Boolean.parseBoolean(newValue.toString())) {
            if(labKey.equals(this.getCurrentLab())){
                this.getPageCache().remove(SELECTED_LAB);
            }
            this.getModel().setValue("all", false);
            this.getView().setVisible(false, labKey);
            this.getView().setVisible(false, LAB_ALL);
        }else{
            this.getView().setVisible(true, labKey);
            this.handleAllSelect();
        }

        filterChange();
    }

    /**
     * Ticks "all" and shows its label only when all six individual statuses are ticked; otherwise
     * it changes nothing.
     */
    public void handleAllSelect() {
        Boolean notpreparedValue = (Boolean)this.getModel().getValue(NOTPREPARED);
        Boolean preparedValue = (Boolean)this.getModel().getValue(PREPARED);
        Boolean submittedValue = (Boolean)this.getModel().getValue(SUBMITTED);
        Boolean checkedValue = (Boolean)this.getModel().getValue(CHECKED);
        Boolean readonlyValue = (Boolean)this.getModel().getValue(READONLY);
        Boolean inCompleteValue = (Boolean)this.getModel().getValue(INCOMPLETE);
        if(notpreparedValue&&preparedValue&&submittedValue&&checkedValue&&readonlyValue&&inCompleteValue){
            this.getModel().setValue("all", true);
            this.getView().setVisible(true, LAB_ALL);
        }
    }

    /**
     * Same six-way test as handleAllSelect without changing anything; each property must hold a
     * Boolean for the unboxing.
     */
    public boolean isallChecked() {
        Boolean notpreparedValue = (Boolean)this.getModel().getValue(NOTPREPARED);
        Boolean preparedValue = (Boolean)this.getModel().getValue(PREPARED);
        Boolean submittedValue = (Boolean)this.getModel().getValue(SUBMITTED);
        Boolean checkedValue = (Boolean)this.getModel().getValue(CHECKED);
        Boolean readonlyValue = (Boolean)this.getModel().getValue(READONLY);
        Boolean inCompleteValue = (Boolean)this.getModel().getValue(INCOMPLETE);
        return notpreparedValue && preparedValue && submittedValue && checkedValue && readonlyValue && inCompleteValue;
    }
    // 过滤条件变化后重建左侧树缓存并刷新列表

    @SuppressWarnings("unchecked")
    private void filterChange() {
        // Rebuilds the permission caches and trees for the current filters and starts a list
        // search. It does nothing but set isInit and clear isReset unless all six filter fields
        // have values. Task processes of the model, business model, year, version and data type
        // give the executor-only sets; report processes of the model, period, version and data
        // type give the org and template candidates, which initOrgCache and initTemplateCache
        // narrow.
        Object modelValue = this.getModel().getValue(MODEL_F7);
        Object businessValue = this.getModel().getValue(BUSINESS_MODEL_F7);
        Object entityValue = this.getModel().getValue(ENTITY_MEMBER_F7);
        Object periodValue = this.getModel().getValue(PERIOD_MEMBER_F7);
        Object versionValue = this.getModel().getValue(VERSION_MEMBER_F7);
        Object dataTypeValue = this.getModel().getValue(DATA_TYPE_MEMBER_F7);
        if (modelValue != null && businessValue != null && entityValue != null && periodValue != null && versionValue != null && dataTypeValue != null) {
            Set<Long> noCheckPermtemplate = new HashSet<>(16);
            Set<Long> noCheckPermOrg = new HashSet<>(16);
            Set<Long> porocessIdSet = new HashSet<>(16);

            String taskOrgSql = "select tet.fid from  \n" +
                    "t_eb_taskprocess tet \n" +
                    "left join t_eb_task tet2  on tet.ftaskid = tet2.fid \n" +
                    "left join t_eb_tasklist tet3 on tet3.fid  = tet2.ftasklistid\n" +
                    "where  tet3.fmodelid  =? and tet3.fbizmodelid  = ? and \n" +
                    "tet3.fyearid  =? and tet3.fversionid = ?  and tet3.fdatetypeid  =?";
            // The JDBC callback only collects ids and returns null, so the query result itself is
            // unused.
            DB.query(DBRoute.of("epm"), taskOrgSql, new Object[]{((DynamicObject) modelValue).getLong("id"),
                            ((DynamicObject) businessValue).getLong("id") ,
                            ((DynamicObject) periodValue).getLong("id") ,
                            ((DynamicObject) versionValue).getLong("id") ,
                            ((DynamicObject) dataTypeValue).getLong("id")  },(ResultSet rs) -> {
                while (rs.next()) {
                    porocessIdSet.add( rs.getLong("fid"));
                }
                return null;
            });
            // Without matching task processes, the executor-only sets stay empty.
            if(CollectionUtils.isNotEmpty(porocessIdSet)) {
                //查询出需要查询的Process
                queryExecutes(noCheckPermtemplate, noCheckPermOrg, porocessIdSet);
            }

            long modelId = ((DynamicObject) modelValue).getLong("id");
            long periodId = ((DynamicObject) periodValue).getLong("id");
            long versionId = ((DynamicObject) versionValue).getLong("id");
            long dataTypeId = ((DynamicObject) dataTypeValue).getLong("id");

            // This query does not filter by business model; initTemplateCache later keeps only the
            // business model's templates, and initOrgCache only members of the selected org view.
            String entitySql = "SELECT  A.fentity entityid FROM t_eb_reportprocess A " +
                    "WHERE A.fmodel = ? " +
                    "AND A.fperiod = ? " +
                    "AND A.fversion = ? " +
                    "AND A.fdatatype = ? " +
                    "group by A.fentity";
            DataSet dataSet = DB.queryDataSet("querySchemeProcessentity", DBRoute.of("epm"),
                    entitySql,new Object[]{modelId,periodId,versionId,dataTypeId});
            Iterator<Row> iterator = dataSet.iterator();

            Set<Long> orgSet = new HashSet<>(16);
            Set<Long> templateSet = new HashSet<>(16);
            while(iterator.hasNext()){
                Row next = iterator.next();
                Long entityid = next.getLong("entityid");
                orgSet.add(entityid);
            }
            String template = "SELECT  A.ftemplate template FROM t_eb_reportprocess A " +
                    "WHERE A.fmodel = ? " +
                    "AND A.fperiod = ? " +
                    "AND A.fversion = ? " +
                    "AND A.fdatatype = ? " +
                    "group by A.ftemplate";
            dataSet = DB.queryDataSet("querySchemeProcesstemplate", DBRoute.of("epm"),
                    template,new Object[]{modelId,periodId,versionId,dataTypeId});
            iterator = dataSet.iterator();
            while(iterator.hasNext()){
                Row next = iterator.next();
                Long templateid = next.getLong("template");
                templateSet.add(templateid);
            }


            //仅状态变化时不重建树
            String statusChange = this.getPageCache().get("statusChange");
            // A status-only change keeps the trees and their focus, so the list is searched with
            // the same tree selection.
            if(StringUtils.isEmpty(statusChange)) {
                buildTreeCache(null,orgSet,templateSet,noCheckPermOrg,noCheckPermtemplate);
                //构建树过程数据构建缓存
                refreshTree(getModelId());
            }

            this.getPageCache().remove("statusChange");

            // search() starts the list query, which runs verifyQuery and then afterQuery.
            ReportFilter reportFilterAp = this.getView().getControl(REPORT_FILTER_AP);
            reportFilterAp.search();
            reportFilterAp.setCollapse(false);
        }
        // isInit tells afterCreateNewData that a refresh already ran.
        this.getPageCache().put("isInit", "true");
        this.getPageCache().remove("isReset");
    }

    /**
     * Finds task processes in the selected org view where the current user is an executor or
     * supervisor, keeps only those whose id is in porocessIdSet, and adds their org and template
     * ids to the two output sets. Left joins can return a process more than once, which the sets
     * absorb; for example, processes 7 and 9 matched earlier and the user is executor of 9 and 12,
     * so only 9 contributes.
     */
    private void queryExecutes(Set<Long> noCheckPermtemplate, Set<Long> noCheckPermOrg, Set<Long> porocessIdSet) {
        //查询无模板权限，有组织权限的模板id
        String sql = "select tp.forgid,tp.ftemplateid,tp.fid as fid from t_eb_taskprocess tp " +
                "left join t_eb_taskproces_executors tes on tp.fid = tes.fid  " +
                "left join t_eb_taskprosupervisor tep on tp.fid = tep.fid where tp.forgviewid = ?  and ( tes.fbasedataid = ? or tep.fsupervisorid = ?) ";
        DataSet dataSet = DB.queryDataSet("queryExecutes", DBRoute.of("epm"),sql,
                new Object[]{getIdFormDynamicObject(ENTITY_MEMBER_F7), UserUtils.getUserId(),UserUtils.getUserId()});

        ExecutersFilterFunction executersFilterFunction = new ExecutersFilterFunction(porocessIdSet);
        DataSet filter = dataSet.where(executersFilterFunction);
        Iterator<Row> iterator = filter.iterator();
        while(iterator.hasNext()){
            Row next = iterator.next();
            noCheckPermOrg.add(next.getLong("forgid"));
            noCheckPermtemplate.add(next.getLong("ftemplateid"));
        }

    }

    /**
     * In-memory row filter that keeps rows whose fid is in the given id set.
     */
    private static class ExecutersFilterFunction extends FilterFunction {

        private Set<Long> ids;

        public ExecutersFilterFunction(Set<Long> ids) {
            this.ids = ids;
        }

        @Override
        public boolean test(Row row) {
            return ids.contains(row.getLong("fid"));
        }
    }

    /**
     * "spreadf7" reads its dimension from the page cache; other keys go through
     * BgTaskExecuteHelper. Of the "filterf7_" keys, only the version, data type and period field
     * keys are mapped to their system dimension numbers; for example the version field key becomes
     * the Version dimension number, and the model, business model and org view keys come back
     * unchanged.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        if (controlKey.equals("spreadf7")) {
            return this.getPageCache().get("spreadf7_dimNumber");
        }
        String dimNumber = BgTaskExecuteHelper.getDimNumberFromF7Key(this.getView(), controlKey);
        if (dimNumber.startsWith("filterf7_")) {
            dimNumber = dimNumber.equals(VERSION_MEMBER_F7) ? SysDimensionEnum.Version.getNumber() :
                    dimNumber.equals(DATA_TYPE_MEMBER_F7) ? SysDimensionEnum.DataType.getNumber() :
                            dimNumber.equals(PERIOD_MEMBER_F7) ? SysDimensionEnum.BudgetPeriod.getNumber() : dimNumber;
        }
        return dimNumber;
    }

    // 更新体系名称
    private void updateModelLables() {
        // Shows the chosen model's name; an empty model field leaves the label unchanged.
        Object modelObj = this.getModel().getValue(MODEL_F7);
        if (modelObj instanceof DynamicObject) {
            final String modelname = ((DynamicObject) modelObj).getString("name");

            Label modelLabel = this.getControl("modellabelrpt");
            if (modelLabel != null) {
                modelLabel.setText(modelname);
            }
        }
    }


    /**
     * Defaults the fields after a model change: the business model only if the model has exactly
     * one, the org view from that business model's Entity view, the period whose start and end
     * match the current month's bounds from BgPeriodUtils, and the data type numbered "Budget".
     * The version is not defaulted; each query that finds nothing leaves its field empty.
     */
    private void setDefaultF7(Long modelId) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel", "id", modelFilter.toArray());
        long businessId = 0;
        if (!query.isEmpty() && query.size() == 1) {
            DynamicObject dynamicObject = query.get(0);
            businessId = dynamicObject.getLong("id");
            this.getModel().setValue(BUSINESS_MODEL_F7, businessId);
        }

        QFBuilder qfBuilder = new QFBuilder();
        // 组织
        if (businessId != 0L && this.getModelId() != 0L) {
            Map<String, Long> viewsByBusModel = this.getIModelCacheHelper().getViewsByBusModel(businessId);
            if (!viewsByBusModel.isEmpty() && viewsByBusModel.containsKey(SysDimensionEnum.Entity.getNumber())) {
                this.getModel().setValue(ENTITY_MEMBER_F7, viewsByBusModel.get(SysDimensionEnum.Entity.getNumber()));
            }
        }
        // 预算期间 当前月
        Date[] month = BgPeriodUtils.getPeriodOnMonth();
        QFilter periodFilter = new QFilter("startdate", "=", month[0]);
        periodFilter.and("enddate", "=", month[1]);

        qfBuilder.clear();
        qfBuilder.add(modelFilter).add(periodFilter);
        DynamicObject periodDy = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id", qfBuilder.toArray());
        if (periodDy != null && this.getModelId() != 0L) {
            String periodId = periodDy.getString("id");
            this.getModel().setValue(PERIOD_MEMBER_F7, periodId);
        }

        // 基础数据类型 获取Budget dataType
        QFilter dataTypeFilter = new QFilter("number", "=", "Budget");
        qfBuilder.clear();
        qfBuilder.add(modelFilter).add(dataTypeFilter);
        DynamicObject dataTypeDy = QueryServiceHelper.queryOne("epm_datatypemembertree", "id", qfBuilder.toArray());
        if (dataTypeDy != null && this.getModelId() != 0L) {
            String dataTypeId = dataTypeDy.getString("id");
            this.getModel().setValue(DATA_TYPE_MEMBER_F7, dataTypeId);
        }
    }


    // 获取业务模型下的组织视图id
    private List<Long> getOrgId(Long businessId) {

        // Returns the Entity view ids of the business model's view groups; an empty map gives an
        // empty list, and a map without the "Entity" key gives null.
        Map<String, List<Long>> viewsByBusModel = getIModelCacheHelper().getViewGroupViewsByBusModel(businessId);

        List<Long> baseEntityId = new ArrayList<>(16);
        if (MapUtils.isNotEmpty(viewsByBusModel)) {
            baseEntityId = viewsByBusModel.get("Entity");
        }

        return baseEntityId;
    }


    //显示缓存数据（包括模型、业务模型、组织、期间、版本、数据类型、报表状态）UserSelectData

    private void initF7(FilterParamPOJO paramPOJO) {
        // The model is written first: when that write fires the model handler, it clears and
        // defaults the other fields, and the later writes then replace them with the holder's
        // values.
        this.getModel().setValue(MODEL_F7, paramPOJO.getModelId());
        this.getModel().setValue(BUSINESS_MODEL_F7, paramPOJO.getBusinessId());
        this.getModel().setValue(ENTITY_MEMBER_F7, paramPOJO.getOrgId());
        this.getModel().setValue(PERIOD_MEMBER_F7, paramPOJO.getPeriodId());
        this.getModel().setValue(VERSION_MEMBER_F7, paramPOJO.getVersionId());
        this.getModel().setValue(DATA_TYPE_MEMBER_F7, paramPOJO.getDataTypeId());

        setCheckBoxVal(paramPOJO.getAll(), paramPOJO.getPrepared(), paramPOJO.getReadonly(), paramPOJO.getChecked(), paramPOJO.getSubmitted(), paramPOJO.getNotprepared(),paramPOJO.getIncomplete());

    }







    //保存本次查询数据（包括体系、业务、组织、期间、版本、数据类型、报表状态）UserSelectData

    private void setUserSelect() {
        // Saves the current filters and status checkboxes as the user's selection for the model;
        // empty fields are saved as 0 and every status property must hold a value for toString.
        FilterParamPOJO paramPOJO = new FilterParamPOJO();
        Long modelId = this.getIdFormDynamicObject(MODEL_F7);
        paramPOJO.setModelId(modelId);
        paramPOJO.setBusinessId((this.getIdFormDynamicObject(BUSINESS_MODEL_F7)));
        paramPOJO.setOrgId(this.getIdFormDynamicObject(ENTITY_MEMBER_F7));
        paramPOJO.setPeriodId(this.getIdFormDynamicObject(PERIOD_MEMBER_F7));
        paramPOJO.setVersionId(this.getIdFormDynamicObject(VERSION_MEMBER_F7));
        paramPOJO.setDataTypeId(this.getIdFormDynamicObject(DATA_TYPE_MEMBER_F7));
        paramPOJO.setAll(Boolean.parseBoolean(this.getModel().getValue(ALL).toString()));
        paramPOJO.setNotprepared(Boolean.parseBoolean(this.getModel().getValue(NOTPREPARED).toString()));
        paramPOJO.setPrepared(Boolean.parseBoolean(this.getModel().getValue(PREPARED).toString()));
        paramPOJO.setSubmitted(Boolean.parseBoolean(this.getModel().getValue(SUBMITTED).toString()));
        paramPOJO.setChecked(Boolean.parseBoolean(this.getModel().getValue(CHECKED).toString()));
        paramPOJO.setReadonly(Boolean.parseBoolean(this.getModel().getValue(READONLY).toString()));
        paramPOJO.setIncomplete(Boolean.parseBoolean(this.getModel().getValue(INCOMPLETE).toString()));

        UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
        UserSelectUtils.saveWholeUserSelect(this.getView(), this.getModelId(), paramPOJO);
    }

    /**
     * Returns the "id" of a base-data field, or 0 when the field is empty.
     */
    private Long getIdFormDynamicObject(String key) {
        IDataModel dataModel = this.getModel();
        DynamicObject dynamicObject = (DynamicObject) dataModel.getValue(key);
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        } else {
            return 0L;
        }
    }

    /**
     * Sets each listed field to null and then clears the left panel through resetList.
     */
    private void resetF7Value(List<String> list) {
        list.forEach(str -> getModel().setValue(str, null));
        resetList();
    }

    /**
     * Rebuilds the template tree from TEMPLATEIDSET. The node map and the root node's JSON go to
     * the page cache, the root is focused and its text shown in the label, and RFOCUS is set to
     * the root id so the next query covers the whole tree. An empty node list leaves the root node
     * with no children.
     */
    private void buildTemplateTree() {
        TreeView treeView = this.getControl(TEMP_TREE_VIEW);
        treeView.deleteAllNodes();

        this.deleteAllNodeInCache("templatetab");

        TreeNode catalogRootNode = this.buildTemplateNodes();
        if (catalogRootNode == null) {
            return;
        }
        treeView.updateNode(catalogRootNode);
        treeView.addNode(catalogRootNode);
        treeView.expand(catalogRootNode.getId());
        // 组装缓存
        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        this.cacheAllNode(catalogRootNode, treeNodeMap);

        this.getPageCache().put(TEMPLATENODE, SerializationUtils.serializeToBase64(treeNodeMap));
        // The JSON is stored under the tree control's key; searchTree and searchNext read it back
        // under the same key.
        this.getPageCache().put(TEMP_TREE_VIEW, SerializationUtils.toJsonString(catalogRootNode));

        treeView.focusNode(catalogRootNode);
        Label label = this.getControl(TEMP_TEMPLATE_LAB);
        label.setText(catalogRootNode.getText());

        this.getPageCache().put(RFOCUS, catalogRootNode.getId());
    }




    /**
     * No-op here, although itemClick calls it after the empty-rows button.
     */
    @Override
    public void clickRefresh() {

    }

    /**
     * 0 when no model is chosen, which callers such as getCustomParam treat as "no model".
     */
    @Override
    public Long getModelId() {
        Object value = this.getModel().getValue(MODEL_F7);
        if (value == null) {
            return 0L;
        }
        DynamicObject modelDy = (DynamicObject) value;

        return modelDy.getLong("id");
    }

    @Override
    public void workFlowStatusChanged() {

    }

    @Override
    public void fireCurrTreeNodeClick() {

    }

    @Override
    public QFilter setEntityFilter() {
        return null;
    }

    /**
     * Each request re-creates the report delegate from the cached report type so it matches the
     * opened tab.
     */
    @Override
    public void initialize() {
        super.initialize();
        initReportPlugin(this.getPageCache().get("current_rpt_type"));
    }

    /**
     * 返回报表插件对象
     *
     * @return 报表插件
     */
    @Override
    public AbstractReportPlugin getReportProcessPlugin() {
        // Recreates the delegate when it is null or of the wrong kind for the cached type; it can
        // still be null when the type is absent or unknown.
        if(abstractReportPlugin == null || !matchPluginType(abstractReportPlugin)){
            initReportPlugin(this.getPageCache().get("current_rpt_type"));
        }
        return abstractReportPlugin;
    }

    /**
     * True unless the cached type is dynamic or fixed and the delegate is of the other class; an
     * absent type or unknown type always matches.
     */
    private boolean matchPluginType(AbstractReportPlugin plugin){
        String reportType = null;
        if(plugin != null &&  (reportType = this.getPageCache().get("current_rpt_type")) != null){
            if(BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reportType)){
                return plugin instanceof DynamicReportProcess;
            } else if(BgTemplateTypeEnum.EBFIX.getNumber().equals(reportType)){
                return plugin instanceof FixReportProcess;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Builds the fixed or dynamic delegate and restores its report, task process and process type
     * from the cache keys that tabSelected writes. For any other type no delegate is built and a
     * spread action service is registered that forwards calls to whatever delegate exists later.
     */
    @Override
    public void initReportPlugin(String reporttype) {
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
            abstractReportPlugin = new FixReportProcess(this);
        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
            abstractReportPlugin = new DynamicReportProcess(this);
        } else{
            // 报表类型未缓存时注册表格动作服务，转发到已有报表插件
            this.getView().addService(ISpreadAction.class, new ReportQueryListSpreadAction(this));
        }
        if(abstractReportPlugin != null) {
            abstractReportPlugin.setView(this.getView());
            abstractReportPlugin.initialize();
            Long processId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
            abstractReportPlugin.setProcessId(processId);
            abstractReportPlugin.setTaskProcessId(IDUtils.toLong(this.getPageCache().get("current_processid")));
            abstractReportPlugin.setProcessType(this.getPageCache().get("current_processtype"));
        }
    }

    @Override
    public void filterCurrentUser(QFBuilder qb) {
    }





    /**
     * 展开取消展开左侧树
     *
     * @param showLeftTree 是否展开
     */
    @Override
    public void switchShowLeftPanel(boolean showLeftTree){
    	// Shows the list panels and hides the multi-report panel when the left tree is shown, and
    	// the reverse when it is hidden.
    	setItemvisible(showLeftTree, "listpanel","btnpanel","reportfilterap");
        setItemvisible(!showLeftTree, "multrptpanel");
        
    }

    private void setItemvisible(boolean isVisible, String... items) {
        this.getView().setVisible(isVisible, items);
    }

    /**
     * Rebuilds the org tree from ORGIDSET, caches the node map and root JSON, and focuses the
     * root's first child when it has one, otherwise the root. LFOCUS is set to the focused node so
     * the next query starts from it.
     */
    private void buildOrgTree() {
        // 构建树
        TreeView orgView = this.getView().getControl(ORG_TREE_VIEW);
        orgView.deleteAllNodes();
        this.deleteAllNodeInCache("orgtab");
        TreeNode node = this.buildOrgNodes();
        orgView.updateNode(node);
        orgView.addNode(node);
        orgView.expand(node.getId());
        // 组装缓存
        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        this.cacheAllNode(node, treeNodesCache);

        this.getPageCache().put(ORGNODE, SerializationUtils.serializeToBase64(treeNodesCache));
        this.getPageCache().put(ORG_TREE_VIEW, SerializationUtils.toJsonString(node));
        if (node != null && node.getChildren() != null && node.getChildren().size() > 0) {
            node = node.getChildren().get(0);
        }
        orgView.focusNode(node);
        Label label = this.getControl(TEMP_ORG_LAB);
        label.setText(node.getText());
        this.getPageCache().put(LFOCUS, node.getId());
    }

    /**
     * Adds a node only if it has children and then adds each child before recursing; a leaf is
     * added by its parent's loop. For example, a root with no children leaves the map empty, which
     * later makes getCustomParam return null.
     */
    private void cacheAllNode(TreeNode node, Map<String, TreeNode> treeNodesCache) {
        if(node == null || CollectionUtils.isEmpty(node.getChildren())){
            return;
        }
        // 组装缓存
        treeNodesCache.put(node.getId(), node);

        List<TreeNode> children = node.getChildren();
        for (TreeNode child : children) {
            treeNodesCache.put(child.getId(), child);
            this.cacheAllNode(child, treeNodesCache);
        }
    }

    /**
     * Removes a cached root JSON only for the two tab page keys; any other tab name removes
     * nothing.
     */
    private void deleteAllNodeInCache(String tabName) {
        // 清除缓存方便每次重新构建
        if (ORGTABPAGE.equals(tabName)) {
            this.getPageCache().remove(ORG_TREE_VIEW);
        } else if(TEMPTABPAGE.equals(tabName)) {
            this.getPageCache().remove(TEMP_TREE_VIEW);
        }
    }

    /**
     * Handles toolbar and menu items of the list and of opened reports; items not listed here go
     * to the report delegate.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
        	case "btn_batchopen":
                // Selected rows are turned into report ids from the "repid" column and opened in
                // tabs for the selected org view.
                ReportList reportList = this.getControl("reportlistap");
                if (reportList != null) {
                    int[] selectedRows = reportList.getEntryState().getSelectedRows();
                    if (selectedRows != null && selectedRows.length > 0) {
                        List<Long> ids = new ArrayList<>(16);
                        for (int i : selectedRows) {
                            DynamicObject rowData = reportList.getReportModel().getRowData(i);
                            if (rowData != null) {
                                ids.add(IDUtils.toLong(rowData.get("repid")));
                            }
                        }
                        RptPluginCommonLogic.getInstance(this).batchOpenReports(ids, getIdFormDynamicObject(ENTITY_MEMBER_F7));
                    } else {
                        this.getView().showMessage(ResManager.loadKDString("请选择需要查看的报表。", "ReportQueryListPagePlugin_16", "epm-eb-formplugin", new Object[0]));
                    }
                }
                break;
	        case("floatmenuitemap"): // 切换维度面板
	            RptPluginCommonLogic.getInstance(this).switchHideShowPageDims();
	            break;
			case("examine_remark"):
				new BgExamineCheckCommand(itemKey).execute(this);
				break;
			case("examine_report"):
				new BgExamineReportCommand(itemKey).execute(this);
				break;
	        case ("exit"):
	            this.showConfirm(ResManager.loadKDString("关闭当前所有已打开报表并退出？", "ReportQueryListPagePlugin_9", "epm-eb-formplugin", new Object[0]), itemKey);// 本方法公共方法
	            break;
            case ("btn_close"):
                // Closing goes through customEvent so the same cache cleanup runs as for a tab
                // close from the client.
                this.customEvent(new CustomEventArgs(this, "reporttab", "closeTab", this.getView().getPageCache().get("current_report_id")));
                this.getView().getPageCache().remove(getSortInfoKey());
                break;
            case "btn_weavedesc":
                getRptPluginCommonLogic().openWeaveDesPage();
                break;
            case ("refresh1"): // 刷新属性卡与报表结构数据
                // Re-fires tab selection for the selected tab to reload it, and shows the save
                // button again when the current report is in the cached audit list of an approval
                // bill.
                TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
                if (tabInfo != null) {
                    fireReportTabSelectedEvent(tabInfo.getTabKey());
                    // 审批中处理
                    if (getRptPluginCommonLogic().isApproveBill()) {
                        List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();

                        if (cacheAuditList != null && cacheAuditList.contains(this.getPageCache().get("current_report_id"))) {
                            this.getView().setVisible(true, "save");
                        }
                    }
                }

                break;
            // 上传附件
            case "btn_attachement":
            case "upattachement":
                getRptPluginCommonLogic().showAttchement(Boolean.TRUE);
                break;
                // 删除附件
            case "delattachement":
				getRptPluginCommonLogic().deleteAttachment();
				break;
				// 导出数据
            case "exportdata":
                TabManager tabManager = RptPluginCommonLogic.getInstance(this).getTabManager();
                TabInfo selectedTab;
                // Export needs a selected tab; its user object must be the ReportProcess placed
                // there when the tab was opened.
                if (tabManager != null && (selectedTab = tabManager.getSelectedTabInfo()) != null) {
                    this.openExportDataPage(ReportExportTypeEnum.EXPORT_DATA, (ReportProcess) selectedTab.getUserObject("reportProcess"));
                }
                break;
            case("refresh"):// 整页刷新
                // Rebuilds the trees and searches again, then collapses the filter panel that
                // filterChange expanded.
                this.filterChange();
                this.closeCondition();
                break;
            case "btn_viewflowchart":
                try {
                    ReportList reportList1 = this.getControl("reportlistap");
                    int[] selectedRows = reportList1.getEntryState().getSelectedRows();
                    if (selectedRows.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据。", "ApproveOptimization_3", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    Set<Long> reportIds = new HashSet<>(selectedRows.length);
                    for (int selectedRow : selectedRows) {
                        DynamicObject rowData = reportList1.getReportModel().getRowData(selectedRow);
                        if (rowData == null) {
                            continue;
                        }

                        reportIds.add(rowData.getLong("repid"));
                    }
                    ApproveOptimization.getInstance().viewRptFlowChart(this.getView(), reportIds);
                } catch (Exception e) {
                    log.error(e);
                    this.getView().showTipNotification(ResManager.loadKDString("查看流程图发生异常，请联系管理员。", "ReportQueryListPagePlugin_14", "epm-eb-formplugin", new Object[0]));
                }
                break;
            case "btn_versionconstrast":
                new VersionConstrastHelper().versionconstast(this, getReportProcessPlugin());
                break;
            case "btn_exportvc":
                new VersionConstrastExportHelper("0",true,false,
                        this.getIdFormDynamicObject(ENTITY_MEMBER_F7)).exportBatch(this, this.getModel());
                break;
	        case BTN_SHOWSETTING:
	            this.openShowSettingPage();
	            break;

            case "adjustremark":
            case "adjustrecord":
                // "01" opens the adjustment marks and "02" the adjustment details, both for the
                // current delegate.
                String pageModel = "adjustremark".equals(itemKey) ? "01" : "02";//01审批调整填报标记；02审批调整填报明细
                AdjustRecordHelper.adjudtRecord(this, getReportProcessPlugin(), pageModel, false);
                break;
            default:
                // 调用报表插件
                AbstractReportPlugin plugin = getReportProcessPlugin();
                if (plugin != null) {
                    plugin.itemClick(evt);
                    if ("btn_showemptyrows".equals(itemKey)) {
                        // Showing empty rows is followed by clickRefresh, which does nothing here.
                        this.clickRefresh();
                    }
                } else {
                    super.itemClick(evt);
                }
            break;
        }

    }

    /**
     * Opens the display settings dialog for the current report. Any delegate that is not dynamic,
     * including none, is sent as the fixed type; the default unit is "0" when no template is
     * found. The dialog's result comes back through showSettingCallback.
     */
    private void openShowSettingPage() {
        String reportType = abstractReportPlugin instanceof DynamicReportProcess ?
        		BgTemplateTypeEnum.DYNAMIC.getNumber() :  BgTemplateTypeEnum.EBFIX.getNumber();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bgm_report_showsetting");
		showParameter.setCustomParam("model", getModelId());
		showParameter.setCustomParam("reportType", reportType);
    	showParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
    	DynamicObject templateDyObj = this.getTemplateDynamicObj();
        showParameter.setCustomParam("defaultUnit", templateDyObj == null ? "0" : templateDyObj.getString("dataunit"));
		showParameter.setCloseCallBack(new CloseCallBack(this, BTN_SHOWSETTING));
        showParameter.setCustomParam("dimShowType", this.getReportProcessPlugin().getMemberDisplayType());
    	showParameter.getOpenStyle().setShowType(ShowType.Modal);
    	this.getView().showForm(showParameter);
	}

	/**
	 * Loads the current report process to get its template id and then loads that template; null
	 * when there is no current report or it cannot be found.
	 */
	private DynamicObject getTemplateDynamicObj() {
        Long currentReportProcessId = this.getCurrentReportProcessId();
        if (IDUtils.isNull(currentReportProcessId)) {
            return null;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportprocess", "id,template", new QFilter[]{new QFilter("id", "=", currentReportProcessId)});
        if (dynamicObject == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("template.id"), "eb_templateentity");
    }

    /**
     * Before an export, cancels it when the list is empty or when "export selected" has no
     * selected rows; the chosen export key is cached either way for preProcessExportData. Every
     * item then goes through the admin-mode check, which lets close and exit through.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if("exportSelect".equals(itemKey) || "exportAll".equals(itemKey)){
            ReportList billList = this.getControl("reportlistap");
            ArrayList selRows = (ArrayList) billList.getEntryState().get("selRows");
            if(billList.getReportModel().getRowCount() < 1){
                this.getView().showConfirm(ResManager.loadKDString("暂无可导出的数据，请查询后再导出。", "ReportQueryListPagePlugin_11", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OK);
                evt.setCancel(true);
            }else if ((selRows == null || selRows.size() < 1) && "exportSelect".equals(itemKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的行。", "ReportQueryListPagePlugin_12", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
            }
            this.getPageCache().put("exportKey", itemKey);
        }
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(), Sets.newHashSet("close", "exit"));
    }

    /**
     * For "export selected", keeps only rows whose fseq is in the list's selected rows; for
     * example, with rows 1 to 5 and rows 2 and 4 selected, three rows are removed. The exported
     * report ids are then written to the operation log as one comma-joined string and the export
     * key is cleared.
     */
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, final NumberFormatProvider numberFormatProvider) {
        String exportKey = this.getPageCache().get("exportKey");
        if("exportSelect".equals(exportKey)){
            ReportList billList = this.getControl("reportlistap");
            ArrayList selRows = (ArrayList) billList.getEntryState().get("selRows");
            // selRows is read without a null check here; beforeItemClick has already cancelled
            // "export selected" when it was empty.
            if(!data.isEmpty() && selRows.size() > 0){
                Iterator iterator = data.iterator();
                while(iterator.hasNext()){
                    DynamicObject dyo = (DynamicObject) iterator.next();
                    int fseq = (int) dyo.get("fseq");
                    if(!selRows.contains(fseq)) {
                        iterator.remove();
                    }
                }
            }
        }
        Set<String> repid = (Set<String>) data.stream().map(x -> x.getString("repid")).collect(Collectors.toSet());
        MultiLangEnumBridge opName = new MultiLangEnumBridge("导出", "ReportQueryListPagePlugin_17", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导出数据:%1$s", "ReportQueryListPagePlugin_18", "epm-eb-formplugin");
        writeLog(null,"export",opName,opDesc,new String[] {String.join(",", repid)});
        this.getPageCache().remove("exportKey");
    }
    //关闭自定义条件
    private void closeCondition() {
    
        // Collapses the custom filter panel.
        ReportFilter reportFilterAp = this.getView().getControl(REPORT_FILTER_AP);
        reportFilterAp.setCollapse(true);
    }


    /**
     * A status label click highlights it and refreshes the view, which re-queries with that status
     * as currentStatus. Other clicks go to toolbar filters, the detail toggle, the floating
     * page-dimension form, the previous/next search buttons or the left panel switch.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        if (LAB_KEYS.contains(key)) {
            this.handleClick(key);
            this.getView().refresh();
        } else if(key.startsWith("filter_")){
            RptPluginCommonLogic.getInstance(this).filterClick(key);
        }else if("showhidedetail".equals(key)) {
            RptPluginCommonLogic.getInstance(this).showOrHideDetailLabelClick();
        }else if("btn_pagedim_float".equals(key)){
           String pageId = getPageIdAndCache(this.getPageCache(),"eb_rptpagedim_float");

            RptPluginCommonLogic.getInstance(this).openFloatPageDimForm(pageId);

        }else {
            switch (key) {
                case ORG_SERCH_BEFORE:
                case TEMP_SERCH_BEFORE:
                    // 组织搜索和模板搜索
                    searchNext(-1);
                    break;
                case ORG_SERCH_NEXT:
                case TEMP_SERCH_NEXT:
                    searchNext(1);
                    break;
                case "treepanelswitchrpt":
                    this.switchShowLeftPanel(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the export dialog for a report tab with its model, template, entity, task, org view,
     * version name, empty row/column flags and member display type. The data unit is the last
     * character of the cached unit key, for example a key ending in "3" sends "3", or the
     * template's unit when nothing is cached. Returns without a dialog when the delegate has no
     * template model; the result comes back as "exportReportList".
     */
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum, ReportProcess reportProcess) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("templateId", reportProcess.getTemplateId());
        formShowParameter.setCustomParam("entityId", reportProcess.getEntityId());
        formShowParameter.setCustomParam("processId", reportProcess.getProcessQuote().getSourceId2()); // 任务id
        formShowParameter.setCustomParam("reportProcessId", reportProcess.getId()); // 报表id
        formShowParameter.setCustomParam("entityName", reportProcess.getEntityName());
        formShowParameter.setCustomParam("versionName", this.getExportDataVersionName());// 版本名称
        formShowParameter.setCustomParam("orgViewId", reportProcess.getProcessQuote().getSourceId3());
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("导出数据", "ReportPreparationListPlugin_excel_04", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("导出模板", "ReportPreparationListPlugin_excel_05", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCustomParam("isShowEmptyRow", isShowEmptyRow());
        formShowParameter.setCustomParam("isShowEmptyCol", isShowEmptyCol());
        MemberDisplayTypeEnum showDimType = getShowDimType();
        formShowParameter.setCustomParam("showDimType", showDimType.index);
        ITemplateModel templateModel = getReportProcessPlugin().getTemplateModel();
        if (templateModel == null) {
            return;
        }
        String currentDataUnitKey = getCurrentDataUnitKey();
        if (org.apache.commons.lang3.StringUtils.isNotBlank(currentDataUnitKey)) {
            String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
            formShowParameter.setCustomParam("dataUnit", changeunit);
        } else {

            formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
        }
        // 传入过程类型给后台
        formShowParameter.setCustomParam("processType", reportProcess.getProcessQuote().getProcessTypeEnum());
        formShowParameter.setCustomParam("billstatus", BgTaskExecuteHelper.getBillStatus(this.getCurrentReportProcessId()));
        Map<String, String> defaultDimMemberMap = new HashMap<>(16);
        Map<String, Long> dimNumIdMap = new HashMap<>(16);
        // dimNumIdMap is filled as a side result but only the number map is sent.
        defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap);
        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));
        formShowParameter.setFormId("bgm_exportreportlist");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 过滤方案传入对话框
        if (CollectionUtils.isNotEmpty(getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }
        // 导出模板
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_06", "epm-eb-formplugin", new Object[0]));
        }
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);

    }

    /**
     * Empty string when no report is open or the report process no longer exists.
     */
    private String getExportDataVersionName() {
        Long currentReportProcessId = this.getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("version.name");
    }

	/**
	 * Reads the cached display type index for the current report and returns the enum value with
	 * that index; NAME when nothing is cached or no value matches.
	 */
	private MemberDisplayTypeEnum getShowDimType() {
        String str = this.getPageCache().get("MemberDisplayType" + getCurrentReportProcessId());
        if (str != null) {
            int i = Integer.parseInt(str);
            MemberDisplayTypeEnum[] values = MemberDisplayTypeEnum.values();
            for (MemberDisplayTypeEnum value : values) {
                if (value.index == i) {
                    return value;
                }
            }

        }

        return MemberDisplayTypeEnum.NAME;
    }

    /**
     * Absent or empty means shown; otherwise only the exact string "true" counts as shown.
     */
    private boolean isShowEmptyRow() {
        String isEmptyrowsVisible = this.getPageCache().get("isEmptyrowsVisible");
        if(org.apache.commons.lang3.StringUtils.isEmpty(isEmptyrowsVisible)){
            return true;
        }
        return org.apache.commons.lang3.StringUtils.equals("true", isEmptyrowsVisible);
    }

    /**
     * Same rule as isShowEmptyRow for the column flag.
     */
    private boolean isShowEmptyCol() {
        String isEmptycolsVisible = this.getPageCache().get("isEmptycolsVisible");
        if(org.apache.commons.lang3.StringUtils.isEmpty(isEmptycolsVisible)){
            return true;
        }
        return org.apache.commons.lang3.StringUtils.equals("true", isEmptycolsVisible);
    }

    /**
     * 获取默认页面维度成员下载
     *
     * @param templateModel 模板模型
     * @param dimIdMap 维度编码与成员id映射
     * @return 页面维度成员
     */
    private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel, Map<String, Long> dimIdMap) {

        // For each page dimension of the template, finds the field key that f7_mapping_cache maps
        // to that dimension number and reads the member chosen there. Dimensions without a mapped
        // field or with an empty field are left out of both maps.
        Map<String, String> result = new HashMap<>(16);

        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();
            Object value = null;

            String f7serial = this.getPageCache().get("f7_mapping_cache");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
                for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
                    String value1 = entry.getValue();
                    String key = entry.getKey();
                    if (org.apache.commons.lang3.StringUtils.equals(value1, number)) {
                        value = this.getModel().getValue(key);
                        break;
                    }
                }
            }
            if (value == null) {
                continue;
            }
            DynamicObject dynamicObject = (DynamicObject) value;
            result.put(number, dynamicObject.getString("number"));
            dimIdMap.put(number, dynamicObject.getLong("id"));
        }
        return result;
    }



    /**
     * Opens the clicked row's report in a tab, unless the model is in admin mode.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
            return;
        }

        int rowIndex = hyperLinkClickEvent.getRowIndex();
        ReportList reportList = this.getControl("reportlistap");
        List<Long> ids = new ArrayList<>(1);
        DynamicObject rowData = reportList.getReportModel().getRowData(rowIndex);
        if (rowData != null) {
            ids.add(IDUtils.toLong(rowData.get("repid")));
        }
        RptPluginCommonLogic.getInstance(this).batchOpenReports(ids, getIdFormDynamicObject(ENTITY_MEMBER_F7));
    }

    /**
     * Builds an event whose source is the report tab control, so tabSelected takes its report
     * branch.
     */
    private void fireReportTabSelectedEvent(String tabKey) {
        TabSelectEvent event = new TabSelectEvent(this.getView().getControl("reporttab"), tabKey);
        this.tabSelected(event);
    }

    // 本方法公共方法
    protected void showConfirm(final String msg, final String callBackId) {
        // Yes/No confirmation whose answer comes back to confirmCallBack with the given id.
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }
    /**
     * Only "exit" answered with Yes closes the page.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        final String callBackId = e.getCallBackId();
        if ("exit".equals(callBackId) && e.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().close();
        }
    }

    // 树相关
    @Override
    public void treeNodeClick(final TreeNodeEvent evt) {
        // Records the clicked node, shows its text in the label of its tree and stores it as the
        // focus used by getCustomParam; the view refresh then re-runs the list query for that
        // node.
        TreeView source = (TreeView) evt.getSource();
        String key = source.getKey();
        String nodeId = (String) evt.getNodeId();

        if (ORG_TREE_VIEW.equals(key)) {
            // 组织树
            this.getPageCache().put("orgSelectedNode", nodeId);

            // The org node map may be empty when the tree has only a childless root, and the click
            // is then ignored.
            Map<String, TreeNode> orgMap = getOrgMap();
            if(orgMap==null||orgMap.size()==0){
                return;
            }
            TreeNode treeNode = orgMap.get(nodeId);

            Label label = this.getControl(TEMP_ORG_LAB);
            label.setText(treeNode.getText());
            this.getPageCache().put(LFOCUS, treeNode.getId());
        } else if (TEMP_TREE_VIEW.equals(key)){
            // 模板树
            this.getPageCache().put("templateSelectedNode", nodeId);

            String  templatenode = this.getPageCache().get(TEMPLATENODE);
            if (StringUtils.isNotEmpty(templatenode)) {
                // 缓存表
                Map<String, TreeNode> templateMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(templatenode);

                if(templateMap==null||templateMap.size()==0){
                    return;
                }

                TreeNode treeNode = templateMap.get(nodeId);
                Label label = this.getControl(TEMP_TEMPLATE_LAB);
                label.setText(treeNode.getText());
                this.getPageCache().put(RFOCUS, treeNode.getId());
            }
        }
        IReportView view = this.getView();
        view.refresh();

    }

    /**
     * Loads the org node map from the cache on first use; null when the cache has no entry.
     */
    private Map<String,TreeNode> getOrgMap(){

        if(orgMap==null){
            String orgNode = this.getPageCache().get(ORGNODE);
            if(StringUtils.isNotEmpty(orgNode)) {
                orgMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(orgNode);
            }
        }

        return orgMap;

    }

    /**
     * 事件：页签选择
     */
    @Override
    public void tabSelected(final TabSelectEvent tabSelectEvent) {
        // For the report tab, loads the selected report into the delegate, stores its ids and
        // process type in the page cache (which initReportPlugin reads on later requests) and sets
        // up the report toolbar. For the left tab it records the tab and the matching tree
        // control.
        String tabKey = tabSelectEvent.getTabKey();
        getView().setVisible(false, "adjustremark");
        getView().setEnable(false, "adjustremark");
        // A null tab key or any other source goes to the else branch, which handles the left
        // org/template tab.
        if(tabKey != null && "reporttab".equals(((Tab)tabSelectEvent.getSource()).getKey())) {
            this.getRptPluginCommonLogic().getTabManager().setSelectTabInfo(tabKey);
            TabInfo tabInfo = this.getRptPluginCommonLogic().getTabManager().searchTab(tabKey);
            if(tabInfo != null) {
                Object reportProcess = tabInfo.getUserObject("reportProcess");
                if(reportProcess instanceof ReportProcess) {
                	this.getRptPluginCommonLogic().setAppId();
                    try {
                        this.getView().setVisible(true, "flexpanelap9","flexpanelap10");// 只有报表时候做批注相关按钮显示
                        final ReportProcess process = (ReportProcess) reportProcess;
                        this.getRptPluginCommonLogic().loadReport(process);
                        AbstractReportPlugin plugin = this.getReportProcessPlugin();
                        if (plugin != null) {
                            this.getPageCache().put("current_processtype", plugin.getProcessType());
                            this.getPageCache().put("current_report_id", plugin.getProcessId() == null ? null : String.valueOf(plugin.getProcessId()));
                            this.getPageCache().put("current_processid", plugin.getTaskProcessId() == null ? null : String.valueOf(plugin.getTaskProcessId()));
                            new VersionConstrastHelper().tabSelected(this, plugin);
                            AdjustRecordHelper.tabSelected(this, plugin);
                            //填报中、已上报、已终审且体系允许审批调整时显示调整标记按钮
                            if ((BgTaskStateEnum.UNDERWAY.getNumber().equals(process.getStatus()) ||
                                    BgTaskStateEnum.COMPLETED.getNumber().equals(process.getStatus()) ||
                                    BgTaskStateEnum.INCOMPLETE.getNumber().equals(process.getStatus())) &&
                                    CommonUtils.approveAdjust(getModelId())) {
                                this.getView().setVisible(true, "adjustremark");
                            }
                        }
                    }catch (KDBizException ex)
                    {
                        this.getView().setVisible(false, "flexpanelap9","flexpanelap10");// 只有报表时候做批注相关按钮显示
                        this.getView().showErrorNotification(ex.getMessage());
                        return;
                    }
                    this.getRptPluginCommonLogic().cacheTabManager();
                    this.getRptPluginCommonLogic().cacheLastActiveTab(tabKey);
                    this.getRptPluginCommonLogic().addContextMenuItems();
                    this.getRptPluginCommonLogic().workFlowStatusChangedRpt(BgTaskExecuteHelper.isExistApproveBill(IDUtils.toLong(this.getPageCache().get("current_report_id"))));
                    BgTaskExecuteHelper.hideExamineBtn(this.getView(), this.getModelId());
                    // 只有动态表才显示隐藏空行按钮
                    this.getView().setVisible(abstractReportPlugin instanceof DynamicReportProcess,
                            "btn_hideemptyrows","btn_showemptyrows");
                    //隐藏审批和审查
                     this.getView().setVisible(false, "unaudit","showbizrulepanel","eb_dimcontentpanel");
                    this.getView().setVisible(false, "unlock");

                    this.setWeaveVisible();
                }
            }
        } else {
            this.checkmodel();
            final String currentTab = tabSelectEvent.getTabKey();
            this.getPageCache().put(TABSELECTED, currentTab);
            this.refreshTabInfo(currentTab);
        }
    }

    /**
     * Stores the tree control key that belongs to the given left tab; other tab keys change
     * nothing.
     */
    private void refreshTabInfo(String currentTab) {
        // 缓存两个树控件的固定名字
        if (ORGTABPAGE.equals(currentTab)) {
            this.getPageCache().put(TREEVIEW_ID_CACHE, ORG_TREE_VIEW);
        } else if (TEMPTABPAGE.equals(currentTab)) {
            this.getPageCache().put(TREEVIEW_ID_CACHE, TEMP_TREE_VIEW);
        }
    }

    /**
     * Records the current left tab if none is cached yet, then rebuilds both trees or empties them
     * when no org view is chosen. The cached search text is cleared either way.
     */
    private void refreshTree(Long modelid) {
        if(modelid==null){
            DynamicObject modelDynamicObject = (DynamicObject)this.getModel().getValue(MODEL_F7);
            if (modelDynamicObject!= null) {
                modelid = modelDynamicObject.getLong("id");

            }
        }
        String currentTab = this.getPageCache().get(TABSELECTED);

        if (currentTab == null) {
            Tab tab = this.getControl(TABAP);
            currentTab = tab.getCurrentTab();
            this.getPageCache().put(TABSELECTED, currentTab);
            // 缓存两个树控件的固定名字
            if (ORGTABPAGE.equals(currentTab)) {
                this.getPageCache().put(TREEVIEW_ID_CACHE, ORG_TREE_VIEW);
            } else if (TEMPTABPAGE.equals(currentTab)) {
                this.getPageCache().put(TREEVIEW_ID_CACHE, TEMP_TREE_VIEW);
            }
        }
        Object value = this.getModel().getValue(ENTITY_MEMBER_F7);

        if(modelid==null||value==null){
            TreeView orgTree = this.getControl(ORG_TREE_VIEW);
            orgTree.deleteAllNodes();
            TreeView templateTree = this.getControl(TEMP_TREE_VIEW);
            templateTree.deleteAllNodes();
        }else {
            // 构建左侧
            this.buildLeftTree(modelid, null);
        }
        // 搜索缓存清空
        this.getPageCache().put(SEARCH_TEXT_CACHE, null);

    }

    /**构建左侧树*/
    private void buildLeftTree(Long modelid, String currentTab) {

        // With a null tab, which is how refreshTree calls it, both trees are rebuilt.
        if (ORGTABPAGE.equals(currentTab)) {
            this.buildOrgTree();
        } else if(TEMPTABPAGE.equals(currentTab)) {
            this.buildTemplateTree();
        } else {
            this.buildOrgTree();
            this.buildTemplateTree();
        }
    }


    // 构建树过程数据构建缓存
    private void buildTreeCache(String currentTab,Set<Long> orgSet,Set<Long> templateSet,Set<Long> noCheckPermOrg,Set<Long> noCheckPermTemplate) {
                // The org set is computed first; initTemplateCache also receives orgSet for the
                // template permission check.
                this.initOrgCache(orgSet, noCheckPermOrg);
                this.initTemplateCache(templateSet,noCheckPermTemplate, orgSet);
    }

    /**
     * Narrows the candidate templates to those of the selected business model. Model managers keep
     * all of them; other users keep those the permission service returns. Permitted ids go to
     * HASPERM, executor-only ids to NOPERM and their union to TEMPLATEIDSET. For example,
     * candidates {1,2,3}, business model templates {1,2,4}, permitted {2} and executor-only {1,5}
     * give HASPERM {2}, NOPERM {1} and TEMPLATEIDSET {1,2}.
     */
    private void initTemplateCache(Set<Long> templateSet,Set<Long> noCheckPermTemplate, Set<Long> orgSet) {

        //清空缓存
        this.getPageCache().remove(TEMPLATEIDSET);
        this.getPageCache().remove(HASPERMTEMPLATEIDSET);
        this.getPageCache().remove(NOPERMTEMPLATEIDSET);

        // With no candidates all three keys stay removed, so buildTemplateNodes returns a bare
        // root.
        if(templateSet.size()==0){
            return;
        }
        boolean modelManager = ModelServiceHelper.isModelManager(this.getModelId());
        Set<Long> hasPermTemplateIdSet = new HashSet<>(16);
        Set<Long> businessTemplate = TemplateHelper.queryTemplateId(this.getIdFormDynamicObject(MODEL_F7), this.getIdFormDynamicObject(BUSINESS_MODEL_F7));
        templateSet.retainAll(businessTemplate);
        noCheckPermTemplate.retainAll(businessTemplate);
        if (modelManager) {
            //体系管理员不校验模板权限
            hasPermTemplateIdSet = businessTemplate;
        } else {
            //获取用户有权限的模板id
            hasPermTemplateIdSet = TemplatePermServiceHelper.getUserHasPermTemplateIds(this.getIdFormDynamicObject(MODEL_F7), TemplateTypeEnum.BUDGET,
                    templateSet, orgSet, getIdFormDynamicObject(ENTITY_MEMBER_F7));
        }
        templateSet.retainAll(hasPermTemplateIdSet);
        this.getPageCache().put(HASPERMTEMPLATEIDSET, SerializationUtils.serializeToBase64(templateSet));
        this.getPageCache().put(NOPERMTEMPLATEIDSET, SerializationUtils.serializeToBase64(noCheckPermTemplate));
        templateSet.addAll(noCheckPermTemplate);

        this.getPageCache().put(TEMPLATEIDSET, SerializationUtils.serializeToBase64(templateSet));


    }

    /**
     * Narrows the candidate orgs to members of the selected org view. Model managers keep all of
     * them; other users keep those the permission helper returns, minus the view's root member.
     * Permitted ids go to HASPERM, executor-only ids in the view to NOPERM and their union to
     * ORGIDSET. For example, candidates {10,11,12} with view members {10,11}, permitted {root,10}
     * and executor-only {11,13} give HASPERM {10}, NOPERM {11} and ORGIDSET {10,11}.
     */
    private void initOrgCache(Set<Long> orgSet, Set<Long> noCheckPermOrg) {
        //清空缓存
        this.getPageCache().remove(ORGIDSET);
        this.getPageCache().remove(HASPERMORGIDSET);
        this.getPageCache().remove(NOPERMORGIDSET);
        if(orgSet.size()==0){
            return;
        }
        boolean modelManager = ModelServiceHelper.isModelManager(this.getModelId());
        Set<Long> hasPermOrgIdSet = new HashSet<>(16);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
        Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());
        List<Member> member = dimension.getMember(getIdFormDynamicObject(ENTITY_MEMBER_F7), orgSet);

        Set<Long> collect = member.stream().map(BaseCache::getId).collect(Collectors.toSet());
        if (modelManager) {
            //如果是管理员，加上查询限制
            if(CollectionUtils.isNotEmpty(collect)) {
                hasPermOrgIdSet.addAll(collect);
            }
        } else {
            //获取用户有权限的组织id
            EntityDimPermHelper entityDimPerHelper = new EntityDimPermHelper();
            hasPermOrgIdSet = entityDimPerHelper.getHasPermOrgIdSet(this.getIdFormDynamicObject(MODEL_F7), this.getIdFormDynamicObject(BUSINESS_MODEL_F7), getIdFormDynamicObject(ENTITY_MEMBER_F7));
            // A null result from the permission helper skips the permission intersection and leads
            // to the else-if branch below.
            if (hasPermOrgIdSet != null) {
                hasPermOrgIdSet.retainAll(collect);
            }
            log.info("modelid:{}, businessmodelid：{} orgIdSet:{}", this.getIdFormDynamicObject(MODEL_F7),this.getIdFormDynamicObject(BUSINESS_MODEL_F7),hasPermOrgIdSet);
            //hasPermOrgIdSet排除根成员
            if(CollectionUtils.isNotEmpty(hasPermOrgIdSet)) {
                Member rootMember = orCreate.getRootMember(SysDimensionEnum.Entity.getNumber(), getIdFormDynamicObject(ENTITY_MEMBER_F7));
                if(rootMember!=null){
                    hasPermOrgIdSet.remove(rootMember.getId());
                }
            }

        }

        if(hasPermOrgIdSet!=null){
            hasPermOrgIdSet.retainAll(orgSet);
            this.getPageCache().put(HASPERMORGIDSET, SerializationUtils.serializeToBase64(hasPermOrgIdSet));
            // NOPERM is written only when there are executor-only orgs; otherwise the key stays
            // removed.
            if(noCheckPermOrg!=null&&noCheckPermOrg.size()>0) {
                noCheckPermOrg.retainAll(collect);

                this.getPageCache().put(NOPERMORGIDSET, SerializationUtils.serializeToBase64(noCheckPermOrg));
                hasPermOrgIdSet.addAll(noCheckPermOrg);
            }

            log.info("hasPermOrgIdSet size:{}", hasPermOrgIdSet.size());

            this.getPageCache().put(ORGIDSET, SerializationUtils.serializeToBase64(hasPermOrgIdSet));



        }else if(noCheckPermOrg!=null&&noCheckPermOrg.size()>0) {
            //添加查询限制
            noCheckPermOrg.retainAll(collect);

            log.info("noCheckPermOrg size:{}", noCheckPermOrg.size());
            this.getPageCache().put(ORGIDSET, SerializationUtils.serializeToBase64(noCheckPermOrg));
            this.getPageCache().put(NOPERMORGIDSET, SerializationUtils.serializeToBase64(noCheckPermOrg));

        }
    }




    /**
     * Builds the catalog tree for the cached template ids. The first pass creates a node per
     * catalog; the second marks each catalog with no templates and links it to its parent, and the
     * first catalog numbered "root" with parent "0" becomes the displayed root. Templates are then
     * added under their catalog, marking it as having templates, or directly under the root when
     * the catalog is not loaded. Finally catalogs with no templates anywhere below are removed.
     */
    private TreeNode buildTemplateNodes() {
        TreeNode catalogRootNode = new TreeNode();
        catalogRootNode.setText(ResManager.loadKDString("模板分类", "ReportPreparationListPlugin_3", "epm-eb-formplugin", new Object[0]));
        String templateIdSetStr = this.getPageCache().get(TEMPLATEIDSET);
        if(StringUtils.isEmpty(templateIdSetStr)) {
            // The default root has no id; it is returned as is when there is nothing to show.
            return catalogRootNode;
        }
        Set<Long> templateIdSet = (Set<Long>)SerializationUtils.deSerializeFromBase64(templateIdSetStr);
        if(CollectionUtils.isEmpty(templateIdSet)){
            return catalogRootNode;
        }

        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        // 构建模板分类树
        QFilter filter = new QFilter("model", "=", this.getModelId());
        Map<Object, DynamicObject> templateCatalog = BusinessDataServiceHelper.loadFromCache("eb_templatecatalog",
                "id,name,number,parent", filter.toArray(), "level,sequence");
        if(templateCatalog == null){
            return catalogRootNode;
        }
        for (Map.Entry<Object, DynamicObject> catalogObj : templateCatalog.entrySet()) {
            Object catalogId = catalogObj.getKey();
            DynamicObject catalogObjValue = catalogObj.getValue();
            String parentId = catalogObjValue.getString("parent_id");
            String name = catalogObjValue.getString("name");
            TreeNode node = new TreeNode();
            node.setId(catalogId.toString());
            node.setText(name);
            node.setParentid(parentId);
            catalogMap.put(catalogId.toString(), node);
        }
        for (Map.Entry<Object, DynamicObject> catalogObj : templateCatalog.entrySet()) {
            Object catalogId = catalogObj.getKey();
            DynamicObject catalogObjValue = catalogObj.getValue();
            String parentId = catalogObjValue.getString("parent_id");
            String number = catalogObjValue.getString("number");
            TreeNode node = catalogMap.get(catalogId.toString());
            // 添加是否有模板标识
            Map<String, String> dataMap = new HashMap<>(16);
            dataMap.put("hasTemplate", "0");
            node.setData(dataMap);
            TreeNode parentNode = catalogMap.get(parentId);
            // The empty-id test lets only the first matching catalog become the root.
            if (org.apache.commons.lang3.StringUtils.equals("root", number) && org.apache.commons.lang3.StringUtils.equals("0", parentId) && org.apache.commons.lang3.StringUtils.isEmpty(catalogRootNode.getId())) {
                // 添加根节点用作架构最上层展示
                catalogRootNode = node;
                catalogRootNode.setParentid("");
            } else if (parentNode != null) {
                parentNode.addChild(node);
            }
        }
        QFilter filter1 = new QFilter("id", "in", templateIdSet);
        Map<Object, DynamicObject> templateEntity = BusinessDataServiceHelper.loadFromCache("eb_templateentity",
                "id,name,number,templatecatalog", filter1.toArray(), "number");
        for (Map.Entry<Object, DynamicObject> templateEntry : templateEntity.entrySet()) {
            Object templateId = templateEntry.getKey();
            DynamicObject templateObj = templateEntry.getValue();
            String templatecatalog = templateObj.getDynamicObject("templatecatalog").getString("id");
            TreeNode node = new TreeNode();
            node.setId(templateId.toString());
            node.setText(templateObj.getString("name"));
            node.setParentid(templatecatalog);
            TreeNode catalogNode = catalogMap.get(templatecatalog);
            if (catalogNode == null) {
                // A template whose catalog is not among the loaded catalogs is placed directly
                // under the root.
                catalogRootNode.addChild(node);
            } else {
                Map<String, String> data = (Map<String, String>) catalogNode.getData();
                data.put("hasTemplate", "1");
                catalogNode.addChild(node);
            }
        }
        List<TreeNode> needToDeleteNodes = new ArrayList<>(16);
        // Every catalog node has data from the second pass, so each one is checked; template nodes
        // never reach this loop.
        for (Map.Entry<String, TreeNode> catalogEntry : catalogMap.entrySet()) {
            TreeNode value = catalogEntry.getValue();
            if (value.getData() == null) {
                continue;
            }
            this.templateCatalogNodeHasTemp(value, needToDeleteNodes);
        }
        // Nodes are removed by id from the displayed root, so catalogs outside that root's subtree
        // are not affected.
        for (TreeNode needToDeleteNode : needToDeleteNodes) {
            String id = needToDeleteNode.getId();
            catalogRootNode.getTreeNode(id, 20);
            catalogRootNode.deleteChildNode(id);
        }

        return catalogRootNode;
    }

    /**
     * Post-order walk: each child is visited before its own flag is read, so a catalog with
     * templates anywhere below it passes "1" up to each ancestor it is visited from. For example,
     * A holds B, B holds a template and C holds nothing: B marks A and C is queued for deletion.
     * Template nodes carry no data and are skipped.
     */
    private void templateCatalogNodeHasTemp(TreeNode catalogNode, List<TreeNode> needToDeleteNodes) {
        if(catalogNode == null || CollectionUtils.isEmpty(catalogNode.getChildren())){
            return;
        }

        List<TreeNode> children = catalogNode.getChildren();
        for (TreeNode child : children) {
            this.templateCatalogNodeHasTemp(child, needToDeleteNodes);
            Map<String, String> data = (Map<String, String>) child.getData();
            if (data == null) {
                continue;
            }
            String hasTemplate = data.get("hasTemplate");
            if (org.apache.commons.lang3.StringUtils.equals("1", hasTemplate)) {
                Map<String, String> data1 = (Map<String, String>) catalogNode.getData();
                data1.put("hasTemplate", "1");
            } else {
                needToDeleteNodes.add(child);
            }
        }
    }


    // 构建组织树
    private TreeNode buildOrgNodes() {
        // Builds the org tree for ORGIDSET under a root with id "-1" that carries the view root's
        // long number, so focusing the root covers the whole view in getCustomParam. The first
        // pass creates a node for each id that is a member of the view; the second attaches each
        // node to its direct parent, or else to the first ancestor that getParents returns and
        // that is in the set, or else to the root. Children are then sorted by the member order of
        // the view.
        TreeNode rootNode = new TreeNode();
        rootNode.setText(ResManager.loadKDString("组织", "ReportQueryListPagePlugin_8", "epm-eb-formplugin", new Object[0]));
        rootNode.setParentid("");
        rootNode.setId("-1");

        Long idFormDynamicObject = this.getIdFormDynamicObject(ENTITY_MEMBER_F7);
        Member rootMember = this.getIModelCacheHelper().getRootMember(SysDimensionEnum.Entity.getNumber(),idFormDynamicObject);
        // Without a root member for the view the tree is just the empty root.
        if(rootMember == null){
            log.error("根成员获取失败");
            return rootNode;
        }
        rootNode.setLongNumber(rootMember.getLongNumber());
        String orgIdSetStr = this.getPageCache().get(ORGIDSET);
        if(StringUtils.isEmpty(orgIdSetStr)){
            return rootNode;
        }
        Set<Long> orgIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(orgIdSetStr);
        if(CollectionUtils.isEmpty(orgIdSet)){
            return rootNode;
        }

        Map<Long, TreeNode> treeNodeMap = new HashMap<>(16);
        Map<Long, Member> memberInfoMap = new HashMap<>(16);


        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        //构建子树
        for (Long entityId : orgIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), idFormDynamicObject, entityId);
            if(member == null){
                continue;
            }
            memberInfoMap.put(entityId, member);

            Long parentId = member.getParentId();
            TreeNode treeNode = this.buildOrgTreeNode(parentId, entityId, member.getName(), member.getLongNumber());
            treeNodeMap.put(entityId, treeNode);

        }

        for (Long entityId : orgIdSet) {
            Member member = memberInfoMap.get(entityId);
            if(member == null){
                continue;
            }
            Long parentId = member.getParentId();
            TreeNode parentNode = treeNodeMap.get(parentId);
            TreeNode node = treeNodeMap.get(entityId);
            if(parentNode == null){
                // 找不到本节点的直接父节点，循环查找直接上级是不是也在有权限的节点列表中
                Member orgParentMember = null;
                List<Member> parents = modelCacheHelper.getParents(idFormDynamicObject, member, false);
                for(Member parent : parents){
                    if(orgIdSet.contains(parent.getId())){
                        orgParentMember = parent;
                        break;
                    }
                }
                if(orgParentMember == null){
                    rootNode.addChild(node);
                    continue;
                }
                TreeNode node1 = treeNodeMap.get(orgParentMember.getId());
                // An ancestor in the set without a node (not a member of the view) also sends the
                // node to the root.
                if(node1 == null){
                    

                    rootNode.addChild(node);
                    continue;
                }
                node1.addChild(node);
            } else {
                parentNode.addChild(node);
            }

        }
        //根据管理维度排序
        this.sortOrgNodeByDimManger(rootNode,getOrgSeqOfDeep());
        return rootNode;
    }

    /**
     * Creates an org node whose parent id, id and long number come from the member; parentId must
     * be non-null for toString.
     */
    private TreeNode buildOrgTreeNode(Long parentId, Long orgId, String nodeName, String longNumber) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId(orgId.toString());
        treeNode.setText(nodeName);
        treeNode.setParentid(parentId.toString());
        treeNode.setLongNumber(longNumber);
        return treeNode;
    }


    /**
     * Among members of the map that sit at a lower level number than the entity and have it
     * somewhere below them, returns the one with the highest level, which is the nearest such
     * ancestor. For example, ancestors at levels 2 and 4 of a level-5 member give the level-4 one;
     * null when there is none.
     */
    private Member getOrgParentMember(Member entity, Map<Long, Member> orgMemberMap) {
        if(orgMemberMap == null || entity==null) {
            return null;
        }
        List<Member> allParentMembers = new ArrayList<>(16);
        for(Member value : orgMemberMap.values()){
            if(value == null || value.getId().equals(entity.getId())){
                continue;
            }
            if(value.getLevel() >= entity.getLevel()){
                continue;
            }

            Member member = compareAllChildIsParent(value, entity);
            if(member == null) {
                continue;
            }
            allParentMembers.add(value);
        }
        // 取出最大等级的父级
        return allParentMembers.stream().max(Comparator.comparing(Member::getLevel)).orElse(null);
    }

    /**
     * Depth-first search below parent for the entity; a non-null result means the entity is in
     * parent's subtree. The returned member is the entity's direct parent within that subtree, or
     * parent itself when parent is a leaf with the entity's id.
     */
    private Member compareAllChildIsParent(Member parent, Member entity) {
        if(parent == null|| entity == null){
            return null;
        }
        List<Member> children = parent.getChildren();
        if(CollectionUtils.isEmpty(children)){
            if(parent.getId().equals(entity.getId())){
                return parent;
            }
            return null;
        }
        for (Member child : children) {
            if(child.getId().equals(entity.getId())){
                return parent;
            }
            Member member = compareAllChildIsParent(child, entity);
            if(member!=null){
                return member;
            }
        }
        return null;
    }

    /**
     * Numbers the permitted org ids by their position in the view's member order below the root,
     * counting only permitted ones, so the sequence has no gaps; for example permitted members
     * found at positions 3 and 8 get 0 and 1. Returns null when ORGIDSET is empty, but
     * buildOrgNodes returns before sorting in that case.
     */
    private Map<Long, Integer> getOrgSeqOfDeep() {

        String orgIdSetStr = this.getPageCache().get(ORGIDSET);
        if(StringUtils.isEmpty(orgIdSetStr)) {
            return null;
        }

        Set<Long> orgIdSet = (Set<Long>)SerializationUtils.deSerializeFromBase64(orgIdSetStr);
        Map<Long, Integer> orgSeqMap = new HashMap<>(16);
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        Long orgViewId = getIdFormDynamicObject(ENTITY_MEMBER_F7);
        Member rootMember = iModelCacheHelper.getRootMember(SysDimensionEnum.Entity.getNumber(), orgViewId);
        List<Member> memberSort = iModelCacheHelper.getMemberSort(SysDimensionEnum.Entity.getNumber(), orgViewId, rootMember.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        if (CollectionUtils.isNotEmpty(memberSort)) {
            int index = 0;
            for (Member member : memberSort) {
                Long memberId = member.getId();
                if(orgIdSet.contains(memberId)) {
                    orgSeqMap.put(memberId, index++);
                }
            }
        }
        return orgSeqMap;
    }

    /**
     * Sorts children at every depth by their sequence, deepest levels first; the comparator
     * returns -1 when either sequence is absent or both are equal.
     */
    private void sortOrgNodeByDimManger(TreeNode node,final Map<Long, Integer> entityViewMemberSeq) {
        if(node == null || CollectionUtils.isEmpty(node.getChildren())){
            return;
        }

        List<TreeNode> children = node.getChildren();
        for (TreeNode child : children) {
            this.sortOrgNodeByDimManger(child, entityViewMemberSeq);
        }
        children.sort(new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                Integer seq1 = entityViewMemberSeq.get(IDUtils.toLong(o1.getId()));
                Integer seq2 = entityViewMemberSeq.get(IDUtils.toLong(o2.getId()));
                if(seq1 == null || seq2 == null || seq1.compareTo(seq2) == 0){
                    return -1;
                }
                return seq1.compareTo(seq2);
            }
        });
    }






// region search

    //  点击实现（高亮选中的lab）

    private void handleClick(String key) {
        // Records the label as highlighted and recolours all labels to match.
        this.getPageCache().put(SELECTED_LAB,key);
        this.resetOtherLab(key);
    }
    //  点击时各个Lab重置为默认值
    private void resetOtherLab(String key) {
        // The highlighted label gets the theme colour, every other status label the fixed dark
        // colour.
        for(String labKey : LAB_KEYS){
            if(!key.equals(labKey)){
                this.setLabelForceColor(labKey,"#212121");
            }else{
                this.setLabelForceColor(labKey,"themeColor");
            }
        }
    }

    /**
     * Changes only the label's foreground colour through the "fc" metadata key on the client.
     */
    private void setLabelForceColor(String oldKey,String s) {
        Map<String, Object> oldMap = new HashMap<>(1);
        oldMap.put("fc", s);
        this.getView().updateControlMetadata(oldKey, oldMap);
    }

    /**
     * Key of the highlighted label, or null when none is highlighted.
     */
    private String getCurrentLab(){
        return this.getPageCache().get(SELECTED_LAB);
    }

    /**
     * Shows a tip for each empty filter field but does not stop the caller; checkParams later
     * rejects the incomplete filters. The loading mask is hidden for model, business model, org
     * view and data type, not for period and version.
     */
    private void checkmodel(){

        long modelId = this.getIdFormDynamicObject(MODEL_F7);
        if(modelId == 0L){
            this.getView().hideLoading();
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ReportQueryListPagePlugin_0", "epm-eb-formplugin", new Object[0]));
        }

        long businessId = this.getIdFormDynamicObject(BUSINESS_MODEL_F7);
        if(businessId == 0L){
            this.getView().hideLoading();
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "ReportQueryListPagePlugin_1", "epm-eb-formplugin", new Object[0]));
        }

        long entityId = this.getIdFormDynamicObject(ENTITY_MEMBER_F7);
        if(entityId == 0L){
            this.getView().hideLoading();
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "ReportQueryListPagePlugin_2", "epm-eb-formplugin", new Object[0]));
        }

        long periodId = this.getIdFormDynamicObject(PERIOD_MEMBER_F7);
        if(periodId == 0L){
            this.getView().showTipNotification(ResManager.loadKDString("请选择预算期间。", "ReportQueryListPagePlugin_3", "epm-eb-formplugin", new Object[0]));
        }

        long versionId = this.getIdFormDynamicObject(VERSION_MEMBER_F7);
        if(versionId == 0L){
            this.getView().showTipNotification(ResManager.loadKDString("请选择版本。", "ReportQueryListPagePlugin_4", "epm-eb-formplugin", new Object[0]));
        }

        long datatypeId = this.getIdFormDynamicObject(DATA_TYPE_MEMBER_F7);
        if(datatypeId == 0L){
            this.getView().hideLoading();
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据类型。", "ReportQueryListPagePlugin_5", "epm-eb-formplugin", new Object[0]));
        }


    }






    /**
     * 组织/模板树节点搜索
     * @param searchEnterEvent 事件
     */
    @Override
    public void search(final SearchEnterEvent searchEnterEvent) {

        // Searches the tree of the selected left tab; the org tree uses the cached node map from
        // getOrgMap and the template tree deserializes its map. Empty text shows a tip instead.
        String currentTab =this.getPageCache().get(TABSELECTED);

        final String text = searchEnterEvent.getText();
        if (StringUtils.isNotEmpty(text)) {
            if (ORGTABPAGE.equals(currentTab)) {
                Map<String, TreeNode> treeNodesMap = this.getOrgMap();
                if(treeNodesMap == null || treeNodesMap.isEmpty()){
                    return;
                }
                this.searchTree(text, ORG_TREE_VIEW, treeNodesMap);
            } else if(TEMPTABPAGE.equals(currentTab)) {
                String tempNode = this.getPageCache().get(TEMPLATENODE);
                if(StringUtils.isEmpty(tempNode)){
                    return;
                }
                Map<String, TreeNode> treeNodesMap =(Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(tempNode);

                if(treeNodesMap == null || treeNodesMap.isEmpty()){
                    return;
                }
                this.searchTree(text, TEMP_TREE_VIEW, treeNodesMap);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "ReportSchemeEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Reads the tree's root JSON from the page cache, collects nodes whose text matches down to
     * depth 999 and focuses the first hit, updating the label and the focus key used by queries.
     * The SearchResult is cached under the tree key plus "search_result" for searchNext; a search
     * with no hits stores null there.
     */
    private void searchTree(String text, String treeName, Map<String, TreeNode> treeNodesMap) {
        TreeView treeView = this.getControl(treeName);
        String rootNodeCache = this.getPageCache().get(treeName);
        // The org member map is built even for the template tree; only expandSearchTreeNode's org
        // fallback uses it.
        Map<Long, Member> memberMap = this.buildOrgMemberMap();
        if (rootNodeCache != null) {
            TreeNode root = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
            List<TreeNode> hitNode = new ArrayList<>(16);
            root.getTreeNodeListByText(hitNode, text, 999);
            SearchResult result = null;
            if (hitNode.size() > 0) {
                result = new SearchResult(hitNode);
                TreeNode next = result.next(1);
                treeView.focusNode(next);
                if (TEMP_TREE_VIEW.equals(treeName)) {
                    Label label = this.getControl(TEMP_TEMPLATE_LAB);
                    label.setText(next.getText());
                    this.getPageCache().put(RFOCUS, next.getId());
                } else {
                    Label label = this.getControl(TEMP_ORG_LAB);
                    label.setText(next.getText());
                    this.getPageCache().put(LFOCUS, next.getId());
                }
                // 展开搜索节点和其父级
                this.expandSearchTreeNode(treeView, root, treeName, next, treeNodesMap, memberMap);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未找到相关节点，请重新输入名称后重新搜索。", "TemplateUserPermPlugin_5", "epm-eb-formplugin", new Object[0]));
            }
            this.getPageCache().put(treeName+"search_result", result==null?null:ObjectSerialUtil.toByteSerialized(result));
        }
    }

    /**
     * Maps each id in ORGIDSET to its member in the selected view; ids that are not members map to
     * null.
     */
    private Map<Long, Member> buildOrgMemberMap() {
        Map<Long, Member> orgMemberMap = new HashMap<>(16);
        String orgIdSet = this.getPageCache().get(ORGIDSET);
        if(StringUtils.isEmpty(orgIdSet)) {
            return orgMemberMap;
        }
        Set<Long> entityIdSet = (Set<Long>)SerializationUtils.deSerializeFromBase64(orgIdSet);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        for (Long entityId : entityIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getIdFormDynamicObject(ENTITY_MEMBER_F7), entityId);
            orgMemberMap.put(entityId, member);
        }

        return orgMemberMap;
    }

    /**
     * Expands the root on the first call, then the node and each cached parent up the chain until
     * a node has an empty parent id, as the tree root has. For the org tree, when a parent is not
     * in the node map, the nearest ancestor in the member map found by getOrgParentMember is used
     * instead.
     */
    private void expandSearchTreeNode(TreeView treeView, TreeNode rootNode, String treeName, TreeNode node, Map<String, TreeNode> treeNodesMap, Map<Long, Member> memberMap) {
        if (node == null || treeView == null || org.apache.commons.lang3.StringUtils.isEmpty(node.getParentid()) || treeNodesMap == null) {
            return;
        }
        if(rootNode != null){
            treeView.expand(rootNode.getId());
        }

        String cacheKey = node.getParentid();
        treeView.expand(node.getId());

        TreeNode parentNode = treeNodesMap.get(cacheKey);
        if (parentNode != null) {
            treeView.expand(parentNode.getId());
            this.expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap, memberMap);
        } else {
            // 没有缓存层级信息的情况 单独处理组织视图
            if (!ORG_TREE_VIEW.equals(treeName)) {
                return;
            }

            String nodeId = node.getId();
            if (org.apache.commons.lang3.StringUtils.isBlank(nodeId)) {
                return;
            }

            Member member = memberMap.get(IDUtils.toLong(nodeId));
            Member orgParentMember = getOrgParentMember(member, memberMap);
            if (orgParentMember == null || orgParentMember.getId() == null) {
                return;
            }
            parentNode = treeNodesMap.get(String.valueOf(orgParentMember.getId()));
            if (parentNode != null) {
                treeView.expand(parentNode.getId());
                this.expandSearchTreeNode(treeView, null, treeName, parentNode, treeNodesMap, memberMap);
            }
        }
    }

    /**
     * Moves to the previous (-1) or next (1) hit of the last search in the selected tab's tree and
     * caches the advanced position. With no tab selected the key "orgtree" is used, whose search
     * result is never cached, so the method ends with the "search first" tip.
     */
    private void searchNext(int i) {
        // 模板和组织名字切换
        Map<Long, Member> memberMap = this.buildOrgMemberMap();

        String currentTab =this.getPageCache().get(TABSELECTED);

        String treeName = "orgtree";
        Map<String, TreeNode> treeNodesMap = new HashMap<>(16);
        if (ORGTABPAGE.equals(currentTab)) {
            String orgNode = this.getPageCache().get(ORGNODE);
            if(StringUtils.isEmpty(orgNode)){
                return;
            }

            treeNodesMap =(Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(orgNode);
            if(treeNodesMap == null || treeNodesMap.size()==0){
                return;
            }
            treeName = ORG_TREE_VIEW;
        } else if (TEMPTABPAGE.equals(currentTab)){
            String tempNode = this.getPageCache().get(TEMPLATENODE);
            if(StringUtils.isEmpty(tempNode)){
                return;
            }
            treeNodesMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(tempNode);
            if(treeNodesMap == null || treeNodesMap.size()==0){
                return;
            }
            treeName = TEMP_TREE_VIEW;
        }
        String searchResultCache = this.getPageCache().get(treeName + "search_result");
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(i);
            TreeView tree = this.getControl(treeName);
            // A null hit means the end of the list in that direction; the position is not written
            // back then.
            if (next == null) {
                if (i > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的是最后一行内容。", "TemplateUserPermPlugin_6", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的是第一行内容。", "TemplateUserPermPlugin_7", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                tree.focusNode(next);
                if (TEMP_TREE_VIEW.equals(treeName)) {
                    Label label = this.getControl(TEMP_TEMPLATE_LAB);
                    label.setText(next.getText());
                    this.getPageCache().put(RFOCUS, next.getId());
                } else {
                    Label label = this.getControl(TEMP_ORG_LAB);
                    label.setText(next.getText());
                    this.getPageCache().put(LFOCUS, next.getId());
                }


                String rootNodeCache = this.getPageCache().get(treeName);
                if (rootNodeCache != null) {
                    TreeNode root = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
                    this.expandSearchTreeNode(tree, root, treeName, next, treeNodesMap, memberMap);
                }
                this.getPageCache().put(treeName+"search_result", ObjectSerialUtil.toByteSerialized(result));
            }
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请搜索需要的内容。", "TemplateUserPermPlugin_8", "epm-eb-formplugin", new Object[0]));

        }

    }

    // endregion

    // region 动态报表接口

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Controls whose keys start with these prefixes belong to the opened report and are
        // created by the delegate.
        super.onGetControl(e);
        if(e.getKey().startsWith("formult`")||e.getKey().startsWith("showpath-name")||e.getKey().startsWith("cellf7")){
            this.getReportProcessPlugin().onGetControl(e);
        }
    }

    /**
     * The unit cache key is scoped by the current report process id.
     */
    private String getCurrentDataUnitKey() {
        return this.getPageCache().get("cacheDataUnit" + getCurrentReportProcessId());
    }


    /**
     * "closeTab" closes one report tab and drops the filter member cache of the current report;
     * "closeTabs" expects a JSON list of maps and closes each tab whose "id" entry is non-null.
     */
    @Override
    public void customEvent(final CustomEventArgs e) {
    	
        final String name = e.getEventName();
        final String key = e.getEventArgs();
        if ("closeTab".equals(name)) {
            //清除缓存
            this.getPageCache().remove(this.getPageCache().get("current_report_id") + "filterMemberCache");
            this.getRptPluginCommonLogic().closeTab(key);
            this.getRptPluginCommonLogic().clearSelect(key);
        } else if("closeTabs".equals(name)){
            Set<String> keys = new HashSet<>(16);
            Object keys_obj = JSONUtils.parse(key, Object.class);
            if(keys_obj instanceof List){
                List key_list = (List) keys_obj;
                for(Object item : key_list){
                    Object id_obj;
                    if(item instanceof Map && (id_obj = ((Map)item).get("id")) != null){
                        keys.add(String.valueOf(id_obj));
                    }
                }
            }
            if (keys.size() > 0) {
                this.getRptPluginCommonLogic().closeTabs(keys);
                this.getRptPluginCommonLogic().clearSelects(keys);
            }
        }

    }

    /**
     * Shows the weave description button only when a weave description exists for the template id
     * in "current_rpt".
     */
    private void setWeaveVisible(){
        boolean exist = false;
        String templateId = this.getPageCache().get("current_rpt");
        if (kd.bos.util.StringUtils.isNotEmpty(templateId)) {
            exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{
                    new QFilter("template", "=", IDUtils.toLong(templateId))
            });
        }

        this.getView().setVisible(exist, "btn_weavedesc");
    }

    /**
     * Held per plugin instance by getRptPluginCommonLogic; other methods call
     * RptPluginCommonLogic.getInstance directly.
     */
    private RptPluginCommonLogic rptPluginCommonLogic = null;

    private RptPluginCommonLogic getRptPluginCommonLogic(){
        if(rptPluginCommonLogic == null){
            rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
        }
        return rptPluginCommonLogic;
    }

    /**
     * getReportProcessPlugin may build a delegate here only so it can be destroyed.
     */
    @Override
    public void destory() {
        super.destory();
        AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
        if (abstractReportPlugin!=null){
            abstractReportPlugin.destory();
        }
    }

    /**
     * Sort info is cached per report process id; btn_close removes it.
     */
    private String getSortInfoKey(){
        return "sortInfo" + getCurrentReportProcessId();
    }
    /**
     * Id of the report in the selected tab, converted with IDUtils.toLong from the
     * "current_report_id" cache entry.
     */
    private Long getCurrentReportProcessId(){
        return IDUtils.toLong(this.getPageCache().get("current_report_id"));
    }

    /**
     * Sends the command through the inherited view-based sendMsg.
     */
    @Override
    public void sendMsg(CommandParam com) {
        sendMsg(this.getView(), com);
    }

    @Override
    public void examineRemark(String number) {

    }

    /**
     * Passes the version comparison result object to VersionConstrastHelper.
     */
    @Override
    public void versionConstrastRemark(Object versionConstrastDto) {
        new VersionConstrastHelper().versionConstrastRemark(versionConstrastDto);
    }

    @Override
    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {
    }

    /**
     * Dispatches commands from child pages by operation name. The parameter list is positional:
     * row and column come first for the click operations, then the new value for
     * adjustRecordChanged, and showAdjustRecord reads a show-all flag and merges it into the
     * cached base page JSON of the current report. Unknown operations go to the shared report
     * logic.
     */
    @Override
    public void dealMsg(CommandParam com) {
        if ("switchFloating".equals(com.getOperation())) {
            String data = (String) com.getParam().get(0);
            Map<String, Object> param = (Map<String, Object>) com.getParam().get(1);
            ForecastHelper.switchFloating(data, param, getView(),this);
        } else if ("switchFloatingVersion".equals(com.getOperation())) {
            VersionConstrastHelper.switchFloating(com, this.getView(), this);
        } else if ("refreshVersionConstrast".equals(com.getOperation())) {
            new VersionConstrastHelper().versionconstast(this, getReportProcessPlugin(), true);
        } else if ("remarkVersionConstrastColor".equals(com.getOperation()) && !com.getParam().isEmpty() && com.getParam().get(0) instanceof VersionConstrastCheckDto) {
            // The floating-rows custom parameter for the current process is cleared before the
            // comparison colours are applied.
            getReportProcessPlugin().getView().getFormShowParameter().setCustomParam("reportfloatrows" + getReportProcessPlugin().getProcessId(), "");
            getReportProcessPlugin().updateCellColorByVersionConstrast((VersionConstrastCheckDto) com.getParam().get(0), true);
        } else if ("versionConstrastRowClick".equals(com.getOperation()) && com.getParam().size() >= 2) {
            AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                int row = Convert.toInt(com.getParam().get(0));
                int col = Convert.toInt(com.getParam().get(1));
                abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row, col, 1, 1), true);
            }
        } else if ("clearVersionConstrast".equals(com.getOperation())) {
            AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                abstractReportPlugin.clearVersionConstrastResult();
            }
        } else if ("removeVersionMark".equals(com.getOperation())) {
            AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                abstractReportPlugin.removeVersionMark();
            }
        } else if ("switchFloatingAdjustRecord".equals(com.getOperation())) {//展示悬浮框
            AdjustRecordHelper.switchFloating(com, this.getView(), this);
        } else if ("adjustRecordChanged".equals(com.getOperation())) {
            // These values are cast to int directly, unlike the Convert calls used for the other
            // click operations.
            int row = (int) com.getParam().get(0);
            int col = (int) com.getParam().get(1);
            Object value = com.getParam().get(2);
            Map<String, Object> valMap = new HashMap<>(16);
            valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
            valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
            valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
            getReportProcessPlugin().getSpreadContainer().updateCellValue(Collections.singletonList(valMap));
        } else if ("showAdjustRecord".equals(com.getOperation())) {//显示或过滤调整记录
            getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
            Boolean isShowAll = Convert.toBool(com.getParam().get(0));
            String jsonStr = this.getView().getPageCache().get("basePageJson_" + this.getCurrentReportProcessId());
            Map<String, String> pageJson = (Map<String, String>) JSONUtils.parse(jsonStr, HashMap.class);
            pageJson.put("isShowAll", String.valueOf(isShowAll));
            AdjustRecordHelper.showAllRecords(this, getReportProcessPlugin(), pageJson);
        } else if ("adjustRecordClick".equals(com.getOperation())) {//调整填报明细点击后实现联动
            AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            int row = Convert.toInt(com.getParam().get(0));
            int col = Convert.toInt(com.getParam().get(1));
            abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row, col, 1, 1), true);
        } else {
            RptPluginCommonLogic.getInstance(this).dealMsg(com);
        }
    }

    // endregion 动态报表接口
    private class ReportQueryListSpreadAction extends SpreadActionAdapter implements ISpreadAction{
        /**
         * Spread action service used when no report type is cached; it forwards client
         * "invokemethod" calls to the delegate by reflection and ignores the other spreadsheet
         * callbacks.
         */
        public ReportQueryListSpreadAction(AbstractFormPlugin plugin) {
            super(plugin);
        }

        /**
         * The whole invoke-parameter map is passed as the only argument; nothing happens without a
         * delegate, and a method that cannot be found or invoked is silently ignored.
         */
        @Override
        public void invokePluginMethod(SpreadEvent event) {
            Object methodname = event.getPostData().getInvokeParams().get("invokemethod");
            Object params = event.getPostData().getInvokeParams();
            try {
                if(ReportQueryListPagePlugin.this.abstractReportPlugin != null)
                    MethodUtils.invokeMethod(ReportQueryListPagePlugin.this.abstractReportPlugin,(String) methodname, params);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }

        @Override
        public void showFormulaPanel(SpreadEvent event) {
            // do nothing

        }

        @Override
        public void f7Click(SpreadEvent event) {
            // do nothing

        }

        @Override
        public void cellIsLocked(SpreadEvent event) {
            // do nothing

        }

        @Override
        public void getLookupData(SpreadEvent event) {
            // do nothing

        }

        @Override
        public void setItemByIdFromClient(SpreadEvent event) {
            // do nothing
        }

        @Override
        public void askExecute(SpreadEvent event) {
            // do nothing
        }
    }

}
