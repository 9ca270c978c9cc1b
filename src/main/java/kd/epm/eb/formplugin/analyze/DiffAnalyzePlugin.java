/*
 * Drives a spreadsheet-style difference analysis: from the chosen model, dataset and analysis
 * scheme it lays out a row dimension, a switchable column dimension and single-select page
 * dimensions, then renders the built spread compressed into a spread container. Cell values are
 * filled lazily: invokeSpreadJson builds and sends the sheet, and refreshCellData and
 * virtualModelCallBack fetch only the rows in the visible area through RefreshCellDataCommand.
 * Selections, dimension views, control-key maps and the scheme itself live in the page cache, and
 * the spread manager lives in the big cache, so every request rebuilds its fields from there.
 * Dataset, scheme and display-setting changes reset the row dimension, scheme dimensions, spread
 * manager and scheme config, then run refreshPageViewPanel and refreshSpread in that order. An
 * edit-scheme mode swaps the panels so dimensions can be dragged between the pool, the column card
 * and the row panel before the scheme is saved.
 */
package kd.epm.eb.formplugin.analyze;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.MessageConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.analyze.command.CollapseColChildCommand;
import kd.epm.eb.formplugin.analyze.command.CollapseRowChildCommand;
import kd.epm.eb.formplugin.analyze.command.DataUnitChangeCommand;
import kd.epm.eb.formplugin.analyze.command.ExpandColChildCommand;
import kd.epm.eb.formplugin.analyze.command.ExpandRowChildCommand;
import kd.epm.eb.formplugin.analyze.command.HideShowEmptyRowsCommand;
import kd.epm.eb.formplugin.analyze.command.RefreshCellDataCommand;
import kd.epm.eb.formplugin.analyze.command.RefreshMemberDisplayCommand;
import kd.epm.eb.formplugin.analyze.command.ShowFormCommand;
import kd.epm.eb.formplugin.analyze.command.SwitchColDimensionCommand;
import kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseSchemeListPlugin;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.Shortcut;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.DiffAnalyzeStyleController;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.spreadmanager.DiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.DiffAnalyzeSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportHelper;


/**
 * Fields here are lazy copies of page-cache entries; each cache method writes both, so values
 * outlive this instance.
 * 差异分析界面插件
 * Form plugin for difference analysis. The spread manager is kept in the big cache between
 * requests, so each request rebuilds it from that cache.
 */
public class DiffAnalyzePlugin extends AbstractFormPlugin implements ISpreadBaseSupport, SpreadActionListener,
        ClickListener, BeforeF7SelectListener, AfterF7SelectListener, IDiffAnalyzePlugin, DiffAnalyzeMenuActions,
        DiffAnalyzePluginConstant, CellClickListener, RowClickEventListener {

    /**
     * Filled on first use by getModelCacheHelper from getModelId; nothing in this class sets it
     * back to null, so the helper chosen first stays in use for the rest of the request.
     */
    private IModelCacheHelper modelCacheHelper = null;
    
    //我的已保存方案使用
    private Map<String, Long> defaultDimMember = null;
    private static final Log log = LogFactory.getLog(DiffAnalyzePlugin.class);
    //控制面板视图f7key
    private static final String[] F7_KEYS_PAGE = {"ebf7_entity_p", "ebf7_account_p", "ebf7_metric_p",
            "ebf7_budgetperiod_p", "ebf7_changetype_p", "ebf7_internalcompany_p", "ebf7_currency_p",
            "ebf7_audittrail_p", "ebf7_version_p", "ebf7_datatype_p", "ebf7_customize1_p", "ebf7_customize2_p",
            "ebf7_customize3_p", "ebf7_customize4_p", "ebf7_customize5_p", "ebf7_customize6_p", "ebf7_customize7_p",
            "ebf7_customize8_p", "ebf7_customize9_p"};
    
    //分录视图f7key
    private static final String[] F7_KEYS_PAGE1 = {"ebf7_entity_p1", "ebf7_account_p1", "ebf7_metric_p1",
            "ebf7_budgetperiod_p1", "ebf7_changetype_p1", "ebf7_internalcompany_p1", "ebf7_currency_p1",
            "ebf7_audittrail_p1", "ebf7_version_p1", "ebf7_datatype_p1", "ebf7_customize1_p1", "ebf7_customize2_p1",
            "ebf7_customize3_p1", "ebf7_customize4_p1", "ebf7_customize5_p1", "ebf7_customize6_p1",
            "ebf7_customize7_p1", "ebf7_customize8_p1", "ebf7_customize9_p1"};
    

    /**
     * Returns the static card key array itself, not a copy.
     */
    public static String[] getF7KeysCard() {
        return F7_KEYS_CARD;
    }

    //字典视图f7key
    private static final String[] F7_KEYS_CARD = {"col_entity", "col_budgetperiod", "col_audittrail", "col_account",
            "col_version", "col_currency", "col_datatype", "col_internalcompany", "col_metric", "col_changetype",
            "col_customize1", "col_customize2", "col_customize3", "col_customize4", "col_customize5", "col_customize6",
            "col_customize7", "col_customize8", "col_customize9"};

    // 维度池f7key
    public static String[] F7_KEYS_DIMPOOL = {"ebf7_page_entity", "ebf7_page_budgetperiod", "ebf7_page_audittrail",
            "ebf7_page_account", "ebf7_page_version", "ebf7_page_currency", "ebf7_page_datatype",
            "ebf7_page_internalcompany", "ebf7_page_metric", "ebf7_page_changetype", "ebf7_page_customize1",
            "ebf7_page_customize2", "ebf7_page_customize3", "ebf7_page_customize4", "ebf7_page_customize5",
            "ebf7_page_customize6", "ebf7_page_customize7", "ebf7_page_customize8", "ebf7_page_customize9"};
    // 多选f7key
    private static final String[] MULTI_SELECT_KEYS = {"ebf7_entity_mul", "ebf7_account_mul", "ebf7_metric_mul",
            "ebf7_budgetperiod_mul", "ebf7_changetype_mul", "ebf7_internalcompany_mul", "ebf7_currency_mul",
            "ebf7_audittrail_mul", "ebf7_version_mul", "ebf7_datatype_mul", "ebf7_customize1_mul",
            "ebf7_customize2_mul", "ebf7_customize3_mul", "ebf7_customize4_mul", "ebf7_customize5_mul",
            "ebf7_customize6_mul", "ebf7_customize7_mul", "ebf7_customize8_mul", "ebf7_customize9_mul"};
    /**
     * Control-key suffixes for every dimension slot; updateByWhichDimLabels prefixes them with
     * "btn_by" to find the switch buttons it must hide.
     */
    private static final String[] DIM_KEYS = {"entity", "account", "metric", "budgetperiod", "changetype",
            "internalcompany", "currency", "audittrail", "version", "datatype", "customize1", "customize2",
            "customize3", "customize4", "customize5", "customize6", "customize7", "customize8", "customize9"};
    private static final String LABEL_ROWDIMENSION = "label_rowdimension";
    /**
     * Empty-row display codes; elsewhere the literal "2" from the display settings is what marks
     * empty rows as hidden.
     */
    private static final String SHOWEMPTYROW = "1";
    private static final String HIDEEMPTYROW = "2";

    // 外层容器
    private SpreadContainer spreadContainer = null;
    // 电子表
    private SpreadSelector spreadSelector = null;
    // 电子表管理类
    private IDiffAnalyzeSpreadManager spreadManager = null;

    // 维度编码名称map
    private Map<String, String> dimNamesMap = null;

    // 维度名称 - 控件key
    private Map<String, String> dimCtrlKeyMap = null;

    // 控件key -- 维度
    private Map<String, String> f7KeyDimMap = null;
    // 数据集维度视图浮动 -- 控件key -- 维度
    private Map<String, String> f7KeyDimMap2 = null;

    /**
     * Two-way map between a dimension number and its multi-select key, e.g. a preset dimension
     * numbered Entity maps to "ebf7_entity_mul" and back; built with the other key maps in
     * cacheF7KeyDimMap.
     */
    private Map<String, String> f7KeyDimMapMul = null;
    // 控制面板上的维度控件 -- 控件key -- 维度
    private Map<String, String> f7KeyDimMapPage = null;
    // 模型所有引用的维度
    private List<Dimension> allDims = null;
    // 维度默认视图
    private Map<String, Long> dimemsionViews = null;
    // 数据集维度视图浮动
    private Map<String, Long> entryDimemsionViews = null;
    // 维度面板 - 行列号 名称
    private Map<String, String> colIndexNameMap = null;
    /**
     * Reverse of colIndexNameMap (column name to entry id), rebuilt together with it; when two
     * data columns share a name, the later entry id wins.
     */
    private Map<String, String> colNameIndexMap = null;
    
    /**
     * The scheme's config map, read lazily by getConfigMap and dropped by clearCachedSchemeConfig;
     * it holds keys such as "<dim>viewId", "def_col_dimension" and "ebf7_page_<dim>" member lists.
     */
    private Map<String, Object> configMap = null;
    /**
     * Set to true by cellClick when the model is in admin mode; groupNodeChange then returns at
     * once. This class never sets it back to false.
     */
    private boolean isAdminMode = false;
    
    //当前选定方案
    private DiffAnalyzeScheme scheme = null;
    //当前选定框选
    private static final String SELECTROW_CAHCE = "selectRow";
    /**
     * Member permission cache, built once per instance by getMemberPerm from the model and
     * business model ids.
     */
    private IMemberPermCache memberPerm;

    @Override
    public void initialize() {
        super.initialize();
        // Registers the spread action service bound to the "report" spread key, so spread
        // callbacks reach this plugin.
        initService();
    }

    @Override
    public void groupNodeChange(Object param) {
        // In admin mode neither the default group expand handling nor the disabled-row hiding
        // runs.
        if (isAdminMode) {
            return;
        }
        DiffAnalyzeMenuActions.super.groupNodeChange(param);
        // Runs after the default group handling, so disabled members with no values stay hidden
        // after a group node changes.
        hideDisableMemberEmptyRowCols();
    }

    public void initService() {
        getView().addService(ISpreadAction.class, new SpreadJsAction(this, getSpreadKey()));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs first so a model id passed by the caller is already in the page cache when it is
        // read below.
        handleFormShowParam();
        
        // The cached id wins; only when it is missing is the user's remembered model used.
        Long modelId = IDUtils.toLong(getCache("KEY_MODEL_ID"));
        // 1. 给模型赋值
        if(IDUtils.isNull(modelId)){
          modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
        }
        // With no model at all, the main panel is hidden and nothing else is built.
        if(IDUtils.isNull(modelId)){
            getView().setVisible(false, "maincontentpanel");
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DiffAnalyzePlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        setControlVisible(isEditSchemeMode());
        
        
        // Writes both the field and the cache; getModelId reads only the cache, so the cache write
        // is what later code depends on.
        getModel().setValue( "model", modelId);
        setCache( "KEY_MODEL_ID", modelId.toString());
        
        
        // Dimension views must be settled before the page panel and spread are built, because both
        // read getDimensionViews.
        initDimensionViewsFromDataSet();
        initDimensionViewsFromSchemeConfig();
        //初始化控制面板
        refreshPageViewPanel(true);
        refreshSpread();
        // Restores the column widths saved for this scheme, after the spread exists.
        setUserDefinedRowColSize();
        getView().updateView();
        
        // A form opened as shared (the "isFormEnjoy" parameter is present) also locks the dataset
        // field.
        if (isFormEnjoy()) {
            getView().setEnable(false, "dataset", "model");
        } else {
            getView().setEnable(false, "model");
        }
        ReportHelper.setLongNameNumDisVisible(getModelId(), getView());
        
    }

    /**
     * 把方案配置中的维度视图缓存起来
     */
    private void initDimensionViewsFromSchemeConfig(){
        // Rewritten for each "...viewId" entry of the scheme config below.
        Long viewId = 0L;
        Map<String,Object> config = getConfigMap();
        
        // getSpreadManager creates a fresh manager when none is cached, and that call also fills
        // the spreadManager field that cacheSpreadManager saves.
        if(config != null && getSpreadManager() != null){
            boolean updatedViewId = false;
            // 初始化控制面板的维度视图默认值
            Map<String, List<Long>> viewGroupViewsByDataSet = getModelCacheHelper().getViewGroupViewsByDataSet(getDatasetId());
            for(Map.Entry<String,Object> entry :config.entrySet()){
                if(!entry.getKey().endsWith("viewId")){
                    continue;
                }
                // Strips the suffix to get the dimension number, e.g. "AccountviewId" becomes
                // "Account".
                String dimNumber = entry.getKey().replaceAll("viewId", "");
                viewId = IDUtils.toLong(entry.getValue());
                // 当保存过的视图在当前体系不存在时使用默认视图
                List<Long> viewIds = viewGroupViewsByDataSet.get(dimNumber);
                // A saved view outside the dataset's allowed list is replaced by the group view;
                // when the list is empty or missing, the saved id is kept as is.
                if (CollectionUtils.isNotEmpty(viewIds) && !viewIds.contains(viewId)) {
                    viewId = getModelCacheHelper().getViewGroupByDataSetAndDimNumber(getDatasetId(), dimNumber);
                }

				// Zero or missing ids are skipped, so they never overwrite a view already cached.
				if (IDUtils.isNotEmptyLong(viewId)) {
	                cacheDimensionViews(dimNumber, viewId);
	                updatedViewId = true;
	            }
            }
            // cacheDimensionViews has already written the page cache for each dimension; the
            // manager is saved to the big cache once at the end.
            if(updatedViewId){
                // 一次性保存到缓存
                cacheSpreadManager();
            }
        }
    }

    /**
     * 隐藏成员已禁用且没有数据的行
     */
    public void hideDisableMemberEmptyRowCols(){
        spreadManager = getSpreadManager();
        // Only the first sheet is checked.
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if (sheet != null) {
            List<List<ECell>> table = sheet.getTable();
            List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
            // Rows run from the value-area start up to, but not including, the real maximum row;
            // columns likewise.
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            
           
            // rows gets every scanned row and notDisableRows gets the ones to keep; their
            // difference is hidden. A row whose member entry is null never enters notDisableRows,
            // so it is hidden too.
            Set<Integer> rows = new HashSet<>(16);
            Set<Integer> notDisableRows = new HashSet<>(16);
            
            //检测分析行是否 非禁用 或 禁用但存在值
            l1:
            for (int i = rStart ; i < rEnd; i++) {
                rows.add(i);
                // The list is indexed by sheet row, so position i describes row i.
                DiffCellDimMember diffCellDimMember = rowCellDimMembers.get(i);
                if(diffCellDimMember != null){
                    // With no view for the dimension, 0 is passed as the view id.
                    Long viewId = getDimensionViews().getOrDefault(diffCellDimMember.getDimNumber(), 0L);
                    Member member = getModelCacheHelper().getMember(diffCellDimMember.getDimNumber(), viewId, diffCellDimMember.getMemNumber());
                    if(member.isDisable()){
                        // A disabled row stays visible if any value cell has a value; e.g. a
                        // disabled row whose only value is in column 3 is kept. The labeled
                        // continue stops scanning at the first value found.
                        for(int j = cStart; j < cEnd;j++){
                            if(table.get(i) != null && table.get(i).get(j) != null && table.get(i).get(j).getValue() != null){
                                notDisableRows.add(i);
                                continue l1;
                            }
                        }
                    }else{
                        notDisableRows.add(i);
                    }
                }
            }
            
            // Only hides rows; rows hidden earlier are not shown again here.
            rows.removeAll(notDisableRows);
            
            getspreadContainer().setRowsVisible(Lists.newArrayList(rows), false);
        }
    }
    
    /**
     * 处理参数
     */
    protected void handleFormShowParam() {
        // Each custom parameter is read as a String; the dataset and scheme ids are parsed with
        // Long.valueOf.
        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if(StringUtils.isNotEmpty(modelId)){
            setCache("KEY_MODEL_ID", modelId);
        }
        String datasetId = (String) getView().getFormShowParameter().getCustomParam("eb_dataset");
        if(StringUtils.isNotEmpty(datasetId)){
            getModel().setValue("dataset", Long.valueOf(datasetId));
        }
        String schemeId = (String) getView().getFormShowParameter().getCustomParam("eb_diffanalyzescheme");
        if(StringUtils.isNotEmpty(schemeId)){
            getModel().setValue("analyzescheme", Long.valueOf(schemeId));
        }

        //加载我的已保存方案
        String defaultDimMember_str = (String) getFormShowParameter("defaultDimMember");
        if(defaultDimMember_str != null){
        	defaultDimMember = SerializationUtils.fromJsonString(defaultDimMember_str,Map.class);
        }
        
		//加载我的已保存方案的维度默认视图
		String dimemsionViews_str = (String)getFormShowParameter("dimemsionViews");
		if (dimemsionViews_str != null) {
			// Builds a typed Map<String, Long> so the parsed view ids come back as Long.
			JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructMapType(Map.class, String.class, Long.class);
			dimemsionViews = JSONUtils.parse(dimemsionViews_str, javaType);
		}
    }

    @Override
    public boolean isEditSchemeMode(){
        // Only the exact text "true" means edit mode; a missing entry means view mode.
        return "true".equals(getCache("IS_EDIT_SCHEME_MODE"));
    }

    /**
     * 维度标签可以拖动，表格可以接收
     */
    protected void setControlDraggable() {
        // These three panels are the drop targets customEvent handles.
        getControl("colconfigpanel").setDroppable(true);
        getControl("dimpoolpanel").setDroppable(true);
        getControl("rowdimpanel").setDroppable(true);

        ((Container) getControl("dimpoolpanel")).getItems().forEach(item -> item.setDraggable(true));

        // Card F7s become draggable so a column dimension can be dragged back to the pool.
        for (String key : F7_KEYS_CARD) {
            getControl(key).setDraggable(true);
        }

        // The row member range control stays fixed.
        getControl("account_range").setDraggable(false);
    }

    /**
     * 缓存维度
     */
    private void cacheSchemeDims(Set<String> schemeDims){
        // Storing null makes the next getSchemeDims call rebuild the set from the scheme.
        if(schemeDims != null){
            setCache("schemeDims", SerializationUtils.toJsonString(schemeDims));
        }else{
            setCache("schemeDims", null);
        }
    }

    /**
     * 当前缓存中/当前保存方案的维度
     */
    @Override
    public Set<String> getSchemeDims(){
        // The cached JSON wins; the set it returns is a new copy that callers may change and store
        // back with cacheSchemeDims.
        String str = getCache("schemeDims");
        if(str != null){
            return SerializationUtils.fromJsonString(str, Set.class);
        }else{
            // Otherwise the set is built from the scheme's columns: a meta key counts when its
            // value is "_SECOND_PAGE", or is not null and the key does not start with "_DIMVIEW_".
            // Example: {Entity:"_SECOND_PAGE", _DIMVIEW_Entity:"9", Version:"V1", Account:null}
            // gives {Entity, Version}.
            scheme = this.getSchemeConfig();
            Set<String> schemeDims = new HashSet<>(16);
            if(scheme != null){
                for(DiffAnalyzeScheme.DiffAnalyzeColumn diffAnalyzeColumn: scheme.getAnalyzeColumns()){
                    for(Map.Entry<String, String> entry : diffAnalyzeColumn.getDataRow().getMetas().entrySet()){
                        if("_SECOND_PAGE".equals(entry.getValue())){
                            schemeDims.add(entry.getKey());
                        }else if(entry.getValue() != null && !entry.getKey().startsWith("_DIMVIEW_")){
                            schemeDims.add(entry.getKey());
                        }
                    }
                }

                // The computed set is cached only when a scheme was found.
                setCache("schemeDims", SerializationUtils.toJsonString(schemeDims));
            }
            return schemeDims;
        }

    }


    protected void setControlVisible(boolean isEditSchemeMode ) {
        // Edit mode shows the column config, dimension pool and save buttons; view mode shows the
        // page dimensions, second-page panel, refresh and selectors instead.
        getView().setVisible(isEditSchemeMode, "colconfigpanel", "dimpoolpanel", "btn_savescheme", "btn_saveschemeas", "btn_canceleditscheme");
        getView().setVisible(!isEditSchemeMode, "dimspanel", "entryentity1panel", "btn_editscheme", "btn_refresh", "model", "analyzescheme", "hideshowiconpanel");
        //非编辑状态下显示隐藏页面维度图标
        if(!isEditSchemeMode){
            // Page dimensions start shown in view mode, so only the "hide" icon is visible.
            getView().setVisible(false,new String[]{"icon_showpagedim"});
            getView().setVisible(true,new String[]{"icon_hidepagedim"});
        }    
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar and floating menu items go to itemClick.
        addItemClickListeners(new String[]{"tbmain","floatmenuap"});
        PluginUtils.registerF7Listener(new String[]{"model", "dataset", "analyzescheme"}, true, false, this);
        // All single-select dimension F7s go through beforeF7Select and afterF7Select.
        PluginUtils.registerF7Listener(F7_KEYS_PAGE, true, true, this);
        
        PluginUtils.registerF7Listener(F7_KEYS_PAGE1, true, true, this);
        PluginUtils.registerF7Listener(F7_KEYS_CARD, true, true, this);
        // 注册多选 F7 点击事件
        addClickListeners(MULTI_SELECT_KEYS);
        addClickListeners(F7_KEYS_DIMPOOL);
        addClickListeners("btn_ok","btn_cancel","editcol","account_range", "moveup", "movedown", "icon_hidepagedim", "icon_showpagedim");

        // 点击事件
        CardEntry cardEntry = getView().getControl("entryentity1");
        cardEntry.addCellClickListener(this);
        cardEntry.addRowClickListener(this);
        // Adds a keyboard shortcut on the spread with the action name "pageCacheQuery".
        getspreadContainer().setShortcutKey(new Shortcut("pageCacheQuery", "P", true, true, true, false));
    }

    /**
     * 根据dimKey显示或隐藏维度控件，并更新方案维度缓存
     */
    private void addOrRemoveSchemeDims(String dimKey,boolean isAdd){
        // dimKey is a control-key suffix such as "entity" or "customize1".
        if(dimKey == null){
            return;
        }
        // A dimension added to the scheme leaves the pool, and a removed one returns to it.
        getView().setVisible(!isAdd,new String[]{"ebf7_page_" + dimKey});
        
        CardEntry cardEntry = getView().getControl("entryentity");
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        modelCacheHelper = this.getModelCacheHelper();
        if(dynamicObjects != null){
            // The two-way map turns the control suffix back into the dimension number.
            String dimNumber = getDimCtrlKeyMap().get( dimKey);
            Map<String, String> dimNamesMap = this.getDimNamesMap();
            
            String dimName = dimNamesMap.get(dimNumber);
            int size = dynamicObjects.size();
            for(int i= 0; i < size; i++){
                // Only rows whose col_type is 0 have their card F7 shown or hidden and their value
                // cleared.
                if(((DynamicObject) dynamicObjects.get(i)).getInt("col_type") == 0){
                    cardEntry.setChildVisible(isAdd, i,new String[]{"col_" + dimKey});
                    
                    this.getModel().setValue( "col_" + dimKey, null, i);
                    
                    dimKey = dimCtrlKeyMap.get(dimNumber);
                    // The control metadata shows the dimension name as the empty tip and keeps it
                    // draggable; customize slots also get the dimension name as their caption.
                    Map<String, Object> prop = new HashMap<String, Object>(4);
                    Map<String, Object> itemprop = new HashMap<>(1);
                    itemprop.put("emptytip", new LocaleString(dimName));
                    prop.put("item", itemprop);
                    prop.put("draggable", true);
                    if(dimKey.startsWith("customize")){
                        prop.put("caption", new LocaleString(this.getDimNamesMap().get(dimNumber)));
                    }
                    getView().updateControlMetadata("ebf7_" + dimKey + "_p", prop);
                    getView().updateControlMetadata("ebf7_" + dimKey + "_mul", prop);
                    getView().updateControlMetadata("ebf7_" + dimKey + "_p1", prop);
                    
                    getView().updateControlMetadata("col_" + dimKey, prop);
                }
            }
           
            // The cached scheme dimension set is updated and stored again, so getSwitchColDims and
            // getCommonDimension see the change.
            Set<String> schemeDims = getSchemeDims();
            if(schemeDims == null){
                return;
            }
        	if(isAdd){
        		schemeDims.add(dimNumber);
        	}else{
        		schemeDims.remove(dimNumber);
        	}

            cacheSchemeDims(schemeDims);
        }
    }

	/**
	 * Dimensions hidden by the display settings; getHideDimensions loads it from the cache or the
	 * scheme, and setting it to null forces a reload.
	 */
	private Set<String> hideDimensions = null;

	
	/**
	 * 控件itemClick处理逻辑
	 *
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Every item except exit checks that model, dataset and scheme are chosen (verify throws
		// otherwise) and stops when the scheme was deleted or its share was cancelled.
		if(!"btn_exit".equals(key)) {
			this.verify();
			if(this.check()) { return; }
		}

		switch (key) {
		// Refresh rebuilds the whole spread, not only the cell data.
		case "btn_refresh":
			clickBtnOK();
			break;
		// Each key is "btn_by" plus a control suffix, so stripping the prefix gives the key for
		// dimCtrlKeyMap.
		case "btn_byaudittrail":
		case "btn_byentity":
		case "btn_bybudgetperiod":
		case "btn_byversion":
		case "btn_bydatatype":
		case "btn_bychangetype":
		case "btn_bycurrency":
		case "btn_byinternalcompany":
		case "btn_bymetric":
		case "btn_byaccount":
		case "btn_bycustomize1":
		case "btn_bycustomize2":
		case "btn_bycustomize3":
		case "btn_bycustomize4":
		case "btn_bycustomize5":
		case "btn_bycustomize6":
		case "btn_bycustomize7":
		case "btn_bycustomize8":
		case "btn_bycustomize9":
			// The column members are resolved and checked first; the column dimension switches
			// only when every common and column member is chosen.
			if(canRefreshCellData(refreshMetas(this.getSchemeConfig()))) {
				switchColDimension(key);
				if(isEditSchemeMode()){
					// In edit mode the new column dimension is also stored under
					// "def_col_dimension" in the page cache.
					String dimNumber = getDimCtrlKeyMap().get(key.replaceAll("btn_by",""));
					setCache("def_col_dimension",dimNumber);
				}
			}
			break;
		case "btn_savescheme":
		case "btn_saveschemeas":
			// Save and save-as check different permissions before the save form opens.
			if(key.equals("btn_savescheme")){
				checkPermission("eb_diffanalysis" , "btn_editscheme");
			} else if(key.equals("btn_saveschemeas")){
				checkPermission("eb_executeanalyselist" , "btn_addnew");
			}
			new ShowFormCommand(key).execute(this);
			break;
		case "btn_editscheme":
			onOffEditSchemeMode(true);
			break;
		case "btn_canceleditscheme":
			onOffEditSchemeMode(false);
			break;
		case "btn_setaccountroot":
			if(getSpreadSelector() == null) {
				break;
			}
				
			// The root comes from the first selected row's column-0 cell.
			int row = getSpreadSelector().getStartRow();
				
			DiffCellDimMember cellDimMember = this.getCellDimMember(row, 0);
			if(cellDimMember != null)  {
				// Only a member of the current row dimension may become the root, not a member of
				// a dimension reached by drilling.
				if(cellDimMember.getDimNumber() != null && cellDimMember.getDimNumber().equals(getCurrentRowDimension())) {
					this.setAccountRoot(cellDimMember.getMemNumber());
					this.updateControlText("btn_setaccount", ResManager.loadKDString("作为根","DiffAnalyzePlugin_48","epm-eb-formplugin",new Object[0]));
					this.refreshSpread();
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("被钻取的维度成员不能作为根成员。", "DiffAnalyzePlugin_52", "epm-eb-formplugin", new Object[] {}));
				}
			}
			break;
		// Clearing the root lets getTopItems fall back to the scheme's top items or the root's
		// children.
		case "btn_clearaccountroot":
			this.setAccountRoot(null);
			this.updateControlText("btn_setaccount", ResManager.loadKDString("显示全部","DiffAnalyzePlugin_49","epm-eb-formplugin",new Object[0]));
			this.refreshSpread();
			break;
		case "btn_expendrow":
			SpreadSelector selector = this.getSpreadSelector();
			if(selector != null) {
				DiffAnalyzeScheme diffAnalyzeScheme = this.refreshMetas(this.getSchemeConfig());
                if(this.canRefreshCellData(diffAnalyzeScheme)) {
                    // A selection in column 0 expands that row's children; any other column
                    // expands that column's children.
                    boolean isRow = (selector.getStartCol() == 0);
                    if(isRow) {
                        new ExpandRowChildCommand(selector.getStartRow(),RangeEnum.ALL_EXCLUDE .getIndex(), getSpreadManager(), diffAnalyzeScheme).execute(this);
                    } else {
                        new ExpandColChildCommand(selector.getStartCol(), RangeEnum.ALL_EXCLUDE.getIndex(), getSpreadManager(), diffAnalyzeScheme).execute(this);
                    }
                }
			}
			break;
		case "btn_shrinkrow":
			SpreadSelector selector1 = this.getSpreadSelector();
			if(selector1 != null) {
                // Same row-or-column rule as expanding.
                boolean isRow = (selector1.getStartCol() == 0);
				if(isRow) {
                    new CollapseRowChildCommand(selector1.getStartRow(), getSpreadManager(), getspreadContainer()).execute(this);
				} else {
					new CollapseColChildCommand(selector1.getStartCol(), getSpreadManager(), getspreadContainer(), getSchemeConfig()).execute(this);
				}
			}
			break;
		case "btn_exit":
			// Asks the front end for the column widths; the reply arrives in cacheColumnsWidth,
			// which saves them and closes the view.
			this.getUserDefinedRowColSize();
			break;
		case "displaysetting":
			new ShowFormCommand(key).execute(this);
			break;
		case "btn_export":
			exportSpread();
			break;
		case "btn_share":
			new ShowFormCommand(key).execute(this);
			break;
		default:
			break;
		}
	}

	private void cacheMemberDisplayType(int memberDisplayType) {
		getPageCache().put("MemberDisplayType", String.valueOf(memberDisplayType));
	}

	private int getMemberDisplayType() {
		String str = getPageCache().get("MemberDisplayType");
		if(str != null) {
			return Integer.parseInt(str);
		}
		// With nothing cached, members are shown by name.
		return MemberDisplayTypeEnum.NAME.getIndex();
	}

	protected void onOffEditSchemeMode(boolean isOn){
		// The flag is written first so every later call in this method sees the new mode.
		this.setCache("IS_EDIT_SCHEME_MODE", Boolean.toString(isOn));
		this.setControlVisible(isOn);

		if(isOn) {
			// Entering edit mode needs a scheme that still exists in the database.
			DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("analyzescheme");
			if (dynamicObject == null) {
				throw new KDBizException(ResManager.loadKDString("请选择分析方案。", "DiffAnalyzePlugin_7","epm-eb-formplugin", new Object[0]));
			}
			DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(dynamicObject.getLong("id")), "eb_diffanalyzescheme");
			if(object == null) {
				throw new KDBizException(ResManager.loadKDString("未找到相关数据。", "DiffAnalyzePlugin_17","epm-eb-formplugin", new Object[0]));
			}
			// Clears any row dimension dragged during a previous edit.
			this.setCachedRowDimension(null);
			// Fills the column card from the stored scheme and returns the dimensions its columns
			// use; the pool and the cache are then set from that set.
			Set<String> schemeDims = this.displaySchemeConfig(object);
			initSchemeDimpool(schemeDims);
			this.cacheSchemeDims(schemeDims);
			this.setControlDraggable();
		}else {
			Set<String> schemeDims = this.getSchemeDims();
			// With no scheme dimensions the second-page panel has nothing to show.
			if(schemeDims == null || schemeDims.isEmpty()) {
				this.getView().setVisible(false, new String[]{"entryentity1panel"});
			}
			// A row dimension dragged during editing is thrown away: the cached scheme dimensions,
			// hidden dimensions and spread manager are reset and the spread is rebuilt; otherwise
			// only the cell data is refreshed.
			if(StringUtils.isNotEmpty(getCachedRowDimension())) {
				// 恢复原始状态
				this.setCachedRowDimension(null);
				this.cacheSchemeDims(null);
				this.hideDimensions = null;
				this.resetSpreadManager();
				this.refreshPageViewPanel(true);
				this.refreshSpread();
			}else{
				this.refreshCellData();
			}
			this.updateByWhichDimLabel(getCurrentColDimension());
		}

	}

	protected void initSchemeDimpool(Set<String> schemeDims){
		this.dimNamesMap = this.getDimNamesMap();
		this.dimCtrlKeyMap = this.getDimCtrlKeyMap();
		this.dimNamesMap = this.getDimNamesMap();
		String rowDim = this.getCurrentRowDimension();
		Set<String> invisible_dimKeys = new HashSet<>(16);//不可见的维度
		Set<String> visible_dimKeys  = new HashSet<>(16);//可见的维度

		// The row dimension is never offered in the pool.
		invisible_dimKeys.add("ebf7_page_" + dimCtrlKeyMap.get(rowDim));
		if(schemeDims != null){
			for(String schemeDim : schemeDims){
				// Scheme dimensions with no control key fall back to the lower-cased dimension
				// number as key.
				if(StringUtils.isNotEmpty(dimCtrlKeyMap.get(schemeDim))) {
					invisible_dimKeys.add("ebf7_page_" + dimCtrlKeyMap.get(schemeDim));
				}else{
					invisible_dimKeys.add("ebf7_page_" + schemeDim.toLowerCase());
				}
			}
		}
		((Container) this.getControl("dimpoolpanel")).getItems().forEach(item -> {
			// Pool items whose suffix maps to no dimension (such as unused customize slots) are
			// hidden; every other item, including scheme dimensions, lands in the visible set.
			if (item.getKey().startsWith("ebf7_page_")
					&& !dimCtrlKeyMap.containsKey(item.getKey().replaceAll("ebf7_page_", ""))) {
				invisible_dimKeys.add(item.getKey());
			} else {
				visible_dimKeys.add(item.getKey());
			}
		});

		String customDim = "ebf7_page_customize";
		Set<String> visible_dimKeys_custom  = new HashSet<>(16);//可见的维度
		Set<String> visible_dimKeys_common  = new HashSet<>(16);//可见的维度 - 非客制化维度

		visible_dimKeys.forEach(k->{
			if(k.startsWith(customDim)){
				visible_dimKeys_custom.add(k);
			}else if(k.startsWith("ebf7_page_")){
				visible_dimKeys_common.add(k);
			}
		});

		//初始化页面客制化维度名称  map-key: ctrlkey value: 客制化中文名称
		if(visible_dimKeys_custom.size() > 0){
			// An empty customize item shows its dimension name as its value.
			for( String ctrlKey : visible_dimKeys_custom ){
				if (StringUtils.isEmpty((String) this.getModel().getValue(ctrlKey))) {
					this.getModel().setValue(ctrlKey, dimNamesMap.get(dimCtrlKeyMap.get(ctrlKey.replaceAll("ebf7_page_",""))));
				}
			}
			this.getView().updateView("dimpoolpanel");
		}

		//初始化页面common维度名称  map-key: ctrlkey value: 常用维度中文名称
		Lang lang = RequestContext.getOrCreate().getLang();
		// For a request language other than zh_CN the preset pool items also get the dimension
		// names as values.
		if(Lang.zh_CN!=lang){
			if(visible_dimKeys_common.size() > 0){
				for( String ctrlKey : visible_dimKeys_common ){
					this.getModel().setValue(ctrlKey, dimNamesMap.get(dimCtrlKeyMap.get(ctrlKey.replaceAll("ebf7_page_",""))));
				}
				this.getView().updateView("dimpoolpanel");
			}
		}

		// The order matters: the row and scheme dimensions sit in both sets, so hiding second
		// makes them end up hidden.
		this.getView().setVisible(true, visible_dimKeys.toArray(new String[0]));
		this.getView().setVisible(false, invisible_dimKeys.toArray(new String[0]));
	}

	/**
	 * 	删除行前事件
	 * @param e 删除事件参数
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		// Only deletions from the column card are checked, and only the first selected row.
		if ((e.getEntryProp() != null) && ("entryentity".equals(e.getEntryProp().getName())) && (e.getRowIndexs() != null)
				&& (e.getRowIndexs().length > 0)) {
			int row = e.getRowIndexs()[0];
			DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
			if (dynamicObjects == null || dynamicObjects.size() <= row){
				return;
			}
			DynamicObject dynamicObject =  dynamicObjects.get(row);
			if(dynamicObject != null){
				if(dynamicObject.getInt("col_type") == 0) {
					// A data column referenced by any expression column cannot go; the test is a
					// plain text containment of the entry id in the expression.
					if(checkColReference(dynamicObject.getString("id"))) {
						throw new KDBizException(ResManager.loadKDString("列已被表达式引用不允许删除。","DiffAnalyzePlugin_34","epm-eb-formplugin", new Object[0]));
					}
					// Looks for another data column besides the one being deleted.
					boolean hasDataRow = false;
					int size = dynamicObjects.size();
					for(int i=0;i<size;i++){
						if(i!=row){
							if (((DynamicObject)dynamicObjects.get(i)).getInt("col_type") == 0) {
								hasDataRow = true;
								break;
							}
						}
					}
					// Entry view keys are "<dim>_<entryId>", so those containing the entry id
					// belong to this column.
					String entityId = dynamicObject.getString("id");
					List<String> key = new ArrayList<>(16);
					Map<String, Long> entryDimensionViews = getEntryDimensionViews();
					for (Map.Entry<String, Long> stringLongEntry : entryDimensionViews.entrySet()) {
						boolean contains = stringLongEntry.getKey().contains(entityId);
						if(contains){
							key.add(stringLongEntry.getKey());
						}
					}
					// Throws before the views are cleared, so a refused delete leaves them intact.
					if(!hasDataRow){
						throw new KDBizException(ResManager.loadKDString("方案中应至少存在一个数据列。","DiffAnalyzePlugin_31","epm-eb-formplugin", new Object[0]));
					}
					if(CollectionUtils.isNotEmpty(key)){
						for (String s : key) {
							cacheEntryDimensionViews(s,null);
						}
					}
				}
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		// Drops the name and index maps so the next getColIndexNameMap rebuilds them without the
		// deleted column.
		clearCacheColIndexNameMap();
	}

	/**
	 * 显示/隐藏页面维度
	 */
	private void hideshowPageDimPanel(String ctrlKey) {
		// The page dimension panel is not toggled in edit mode.
		if(this.isEditSchemeMode()) {
			return;
		}
		if("icon_hidepagedim".equals(ctrlKey)) {
			this.getView().setVisible(false, new String[] {"dimspanel","icon_hidepagedim"});
			this.getView().setVisible(true, new String[] {"icon_showpagedim"});
		} else if("icon_showpagedim".equals(ctrlKey)) {
			this.getView().setVisible(true, new String[] {"dimspanel","icon_hidepagedim"});
			this.getView().setVisible(false, new String[] {"icon_showpagedim"});
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object opSource = args.getSource();
		if (opSource instanceof EntryGridOperate) {
			// afterAddRow uses this key to know which entry operation added the row; any other
			// operation clears it.
			setCache("opKey", ((EntryGridOperate)opSource).getOperateKey());
		} else {
			setCache("opKey", null);
		}
	}


	@Override
	public void beforeClick(BeforeClickEvent evt){
		super.beforeClick(evt);
		// Runs the admin-mode check before the move checks.
		AdminModelUtil.checkAdminModeBeforeClick(evt, getModelId(), getView());
		Object source = evt.getSource();
		if (source instanceof Button){
			String opKey = ((Button) source).getOperationKey();
			boolean moveEntryDown = "moveentrydown".equals(opKey);
			boolean moveEntryUp = "moveentryup".equals(opKey);
			if (moveEntryDown || moveEntryUp){
				CardEntry control = (CardEntry)getControl("entryentity");
				int[] rowIndexs = control.getSelectRows();
				if (rowIndexs != null && rowIndexs.length > 0 ){
					// Blocks moving down when the selection includes the last row, and moving up
					// when it includes row 0; e.g. with 4 rows and rows {1, 3} selected, moving
					// down is cancelled.
					if (moveEntryDown && Arrays.stream(rowIndexs).max().getAsInt() >= getModel().getEntryRowCount("entryentity") - 1){
						getView().showTipNotification(MessageConstant.getSELECT_LAST());
						evt.setCancel(true);
					} else if (moveEntryUp && Arrays.stream(rowIndexs).min().getAsInt() <= 0){
						getView().showTipNotification(MessageConstant.getSELECT_FIRST());
						evt.setCancel(true);
					}
				}
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Page selections are remembered only in view mode; a failure is logged and the close goes
		// on.
		if (!isEditSchemeMode()){
			try{
				savePageDimSelect();
			} catch (Exception exception) {
				log.info("保存方案用户记忆异常，请联系管理员:{}",exception);
			}

		}

	}
	/**
	 * 保存维度组选择的记忆
	 */
	private void savePageDimSelect() {
		Map<String,String> userRememberMap = new HashMap<> (16);
		List<String> pageDimNums = new ArrayList<>(10);
		//设置页面维度
		List<Dimension> dimensionList = this.getAllDimension();
		String rowDimension = getCurrentRowDimension();
		String colDimension = getCurrentColDimension();
		Set<String> schemeDims = this.getSchemeDims();
		// Page dimensions are the ones not used as row, column or scheme dimension.
		for(Dimension dimension : dimensionList){
			String dimNumber = dimension.getNumber();
			if((rowDimension == null || !rowDimension.equals(dimNumber)) && (colDimension == null || !colDimension.equals(dimNumber))
					&& !(CollectionUtils.isNotEmpty(schemeDims) && schemeDims.contains(dimNumber))) {
				pageDimNums.add(dimNumber);
			}
		}

		// Remembered by dimension number, using each page F7's member number.
		Map<String, String> f7Map = this.getF7KeyDimMap();
		for(String dimNum : pageDimNums){
			String f7Key = f7Map.get(dimNum);
			Object value = this.getModel().getValue(f7Key);
			if(value instanceof DynamicObject) {
				userRememberMap.put(dimNum,((DynamicObject)value).getString("number"));
			}
		}

		//数据列配置维度
		List<DiffAnalyzeScheme.DiffAnalyzeColumn> dataCols = this.getSchemeConfig().getAnalyzeColumns().stream()
				.filter(c-> c.getDataRow().getDataRowType().getIndex() == DataRowEnum.DATA.getIndex())
				.collect(Collectors.toList());

		// Per-column choices are saved only when some data column has metas.
		boolean hasF7 = dataCols.stream().anyMatch(d-> d.getDataRow().getMetas().size() > 0);
		if(hasF7){
			// i counts data columns in the same order refreshPageViewPanle2 builds entryentity1
			// rows, so it is also the row index there.
			for(int i=0;i<dataCols.size();i++){
				DiffAnalyzeScheme.DiffAnalyzeColumn diffAnalyzeColumn = dataCols.get(i);
				IDataRow dataRow = diffAnalyzeColumn.getDataRow();
				Map<String, String> colConfigMap = dataRow.getMetas();
				for(Map.Entry<String, String> entry : colConfigMap.entrySet()) {
					String metaKey = entry.getKey();

					if (pageDimNums.contains(metaKey)) {
						continue;
					}
					// The remembered key is the dimension number plus the column position, e.g.
					// "Version1" for the second data column.
					String ctrlKey = "ebf7_" + dimCtrlKeyMap.get(metaKey) + "_p1";
					Object value = this.getModel().getValue(ctrlKey,i);
					if(value instanceof DynamicObject){
						userRememberMap.put(metaKey + i,((DynamicObject)value).getString("number"));
					}
				}
			}
		}
		// Saved as one JSON object under this form's remember key and group; getDefaultDimMember
		// reads it back.
		UserRememberService.getInstance().saveRemember(getUserRememberKey(), JSON.toJSONString(userRememberMap), getKeyGroup());
	}

    // 切换列维度
    private void switchColDimension(String key) {
        this.spreadManager = getSpreadManager();
        // Without a current column dimension there is nothing to switch from.
        if (key == null || this.spreadManager == null || this.spreadManager.getColDimension() == null) {
            return;
        }
        // "btn_byversion" gives "version", which maps back to the dimension number.
        String dimNumber = getDimCtrlKeyMap().get(key.replaceAll("btn_by", ""));
        Long aLong = getDimensionViews().get(dimNumber);
        // When the current view has no root, the dimension number itself is used as the starting
        // member.
        Member rootMember = getModelCacheHelper().getRootMember(dimNumber, aLong);
        IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
        // The views must be in the manager before the command rebuilds the columns.
        spreadManager.getDimemsionViews().putAll(getDimensionViews());
        // The new column dimension starts with the root's direct children, root excluded.
        new SwitchColDimensionCommand(dimNumber, rootMember == null ? dimNumber : rootMember.getNumber(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), spreadManager).execute(this);  //切换列维度
        refreshSpread();  //刷新
        setContextMenus();
        updateByWhichDimLabel(dimNumber);
    }

    private void updateByWhichDimLabel(String dimNumber) {
        // An empty dimension hides the label.
        if (StringUtils.isEmpty(dimNumber)) {
            getView().setVisible(false, "btn_bywhichdim");
        } else {
            getView().setVisible(true, "btn_bywhichdim");
            updateControlText("btn_bywhichdim", ResManager.loadResFormat("按%1", "DiffAnalyzePlugin_46", "epm-eb-formplugin", getDimNamesMap().get(dimNumber)));
        }
    }

    public void updateByWhichDimLabels() {
        dimCtrlKeyMap = getDimCtrlKeyMap();
        boolean isEditSchemeMode = isEditSchemeMode();
        List<String> colDims = this.getSwitchColDims();
        // Hidden dimensions are ignored while editing the scheme, so every switchable dimension
        // gets a button.
        Set<String> hideDims = isEditSchemeMode ? new HashSet(16) : getHideDimensions();

        Set<String> visibleKeys = new HashSet(16);
        Set<String> invisibleKeys = new HashSet(16);
        for (String dimNumber : colDims) {
            if (!hideDims.contains(dimNumber)) {
                visibleKeys.add("btn_by" + dimCtrlKeyMap.get(dimNumber));
            }
        }

        // 个性化维度控件是单独的
        for (int i = 1; i <= 9; i++) {
            String dimNumber = dimCtrlKeyMap.get("customize" + i);
            updateControlTitle("btn_bycustomize" + i, ResManager.loadResFormat("按%1", "DiffAnalyzePlugin_46", "epm-eb-formplugin", getDimNamesMap().get(dimNumber)));
        }

        // Every other switch button is hidden; the visible and hidden sets never overlap.
        for (String key : DIM_KEYS) {
            String itemKey = "btn_by" + key;
            if (!visibleKeys.contains(itemKey)) {
                invisibleKeys.add(itemKey);
            }
        }

        getView().setVisible(true, visibleKeys.toArray(new String[0]));
        getView().setVisible(false, invisibleKeys.toArray(new String[0]));
    }

    private void updateControlTitle(String item, String label) {
        Map<String, Object> language = Maps.newHashMapWithExpectedSize(1);
        Map<String, Object> parm = Maps.newHashMapWithExpectedSize(1);
        // The text is keyed by the current language, so only that language's text is replaced.
        language.put(Lang.get().toString(), label);
        parm.put("title", language);
        getView().updateControlMetadata(item, parm);
    }

    private void updateControlText(String item, String label) {
        Map<String, Object> language = Maps.newHashMapWithExpectedSize(1);
        Map<String, Object> parm = Maps.newHashMapWithExpectedSize(1);
        language.put(Lang.get().toString(), label);
        parm.put("text", language);
        getView().updateControlMetadata(item, parm);
    }

    // 获取当前列维度
    public String getCurrentColDimension() {
        String colDimension = null;
        this.spreadManager = getSpreadManager();
        // The manager's column dimension wins when one is set.
        if (this.spreadManager != null && this.spreadManager.getColDimension() != null) {
            colDimension = this.spreadManager.getColDimension().getNumber();  //获取当前的列维度
        }
        if (colDimension == null) {
            List<String> colDims = getSwitchColDims();
            // Returns null when every dimension is used by the row, the scheme or the hidden set.
            if (colDims == null || colDims.isEmpty()) {
                return null;
            }
            // Fallback order: the scheme's default column dimension, then budget period, entity,
            // audit trail, and finally the first switchable one. E.g. with switchable dims
            // [Version, Entity] and no default, Entity is picked.
            String defColDim = (String)this.getConfigMap().get("def_col_dimension");
            if (colDims.contains(defColDim)) {
                colDimension = defColDim;  //默认列维度
            } else if (colDims.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
                colDimension = SysDimensionEnum.BudgetPeriod.getNumber();  //期间
            } else if (colDims.contains(SysDimensionEnum.Entity.getNumber())) {
                colDimension = SysDimensionEnum.Entity.getNumber();  //组织
            } else if (colDims.contains(SysDimensionEnum.AuditTrail.getNumber())) {
                colDimension = SysDimensionEnum.AuditTrail.getNumber();
            } else {
                colDimension = colDims.get(0);
            }
        }
        return colDimension;
    }

    public List<String> getSwitchColDims() {
        // Collecting into a new list keeps the removals below from touching the cached allDims
        // list.
        List<String> colDims = this.getAllDimension().stream().map(e -> e.getNumber()).collect(Collectors.toList());
        colDims.remove(this.getCurrentRowDimension());  //行维度
        colDims.removeAll(this.getSchemeDims());  //方案内的维度过滤
        if (!isEditSchemeMode()) {
            // Hidden dimensions count only in view mode.
            colDims.removeAll(getHideDimensions());
        }
        return colDims;
    }

    @Override
    public String getCurrentRowDimension() {
        // Order: a row dimension dragged in edit mode, then the manager's row dimension, then the
        // scheme's row dimension, then Account.
        String rowDim = getCachedRowDimension();
        if (StringUtils.isEmpty(rowDim)) {
            spreadManager = getSpreadManager();
            if (spreadManager != null && spreadManager.getRowDimension() != null && spreadManager.getRowDimension().getNumber() != null) {
                rowDim = spreadManager.getRowDimension().getNumber();  //行维度
            } else {
                DiffAnalyzeScheme.DiffAnalyzeConfig schemeConfig = getSchemeConfig().getConfig();
                if (schemeConfig != null) {
                    rowDim = schemeConfig.getRowDimension();  //行维度
                } else {
                    rowDim = SysDimensionEnum.Account.getNumber();  //默认为科目，没有配置信息时
                }
            }
        }
        return rowDim;
    }

    @Override
    public String getCachedRowDimension() {
        return getCache("cachedRowDimension");
    }

    public void setCachedRowDimension(String dimNumber) {
        setCache("cachedRowDimension", dimNumber);
    }

    protected void setVirtualMode(boolean isopen) {
        getspreadContainer().setVirtualMode("virtualModelCallBack", isopen);  //虚拟模式打开，回调virtualModelCallBack
        // "1" marks virtual mode on; turning it off removes the entry.
        setCache("isVirtualMode", isopen ? "1" : null);
    }

    // 虚拟模式回调
    public void virtualModelCallBack(Object dataInfo) {
        // No data is loaded while the scheme is being edited.
        if (isEditSchemeMode()) {
            return;
        }
        try {
            if (!(dataInfo instanceof LinkedHashMap)) {
                return;
            }
            // The front end sends {"data": {"topRow", "bottomRow", "leftCol", "rightCol"}};
            // refreshCellData and refreshAllRows build the same shape.
            LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>) ((LinkedHashMap) dataInfo).get("data");  //可见区域
            OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"), data.get("bottomRow"), data.get("leftCol"), data.get("rightCol"));
            RefreshCellDataCommand cmd = new RefreshCellDataCommand(viewArea.getStartrow(), viewArea.getEndrow(), this);
            // The area is cached first so a later refreshCellData re-requests this same window.
            cmd.cacheLastViewArea(viewArea);  //缓存最后一个可见区域
            // Rows already fetched are not queried again.
            if (!cmd.isViewDataRefreshed(viewArea)) {  //判断当前可见区域是否全部刷新过数据了
                DiffAnalyzeScheme diffAnalyzeScheme = refreshMetas(getSchemeConfig());
                if (canRefreshCellData(diffAnalyzeScheme)) {  //校验
                    // Narrows the query to the rows in the area not yet refreshed.
                    OlapQuerySync.ViewArea viewAreaToRefresh = cmd.viewAreaToRefresh(viewArea);  //没刷新的行数范围
                    if (viewAreaToRefresh != null) {
                        IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
                        // Keeps the manager's views in step with the page's before the query.
                        spreadManager.getDimemsionViews().putAll(getDimensionViews());
                        // 刷新需刷新的行
                        new RefreshCellDataCommand(viewAreaToRefresh.getStartrow(), viewAreaToRefresh.getEndrow(), diffAnalyzeScheme, getSpreadManager()).execute(this);
                    }
                }
                log.info(viewArea + " refreshed..");
            } else {
                log.info(viewArea + " all rows refreshed, returning..");
            }
        } catch (Exception ex) {
            log.error(ex);
            if (ex instanceof KDBizException) {
                getView().showErrorNotification(ex.getMessage());
            } else {
                getView().showErrorNotification(ResManager.loadKDString("操作失败，请联系管理员。", "DiffAnalyzePlugin_47", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public boolean canRefreshCellData(DiffAnalyzeScheme scheme) {
        // Edit mode never blocks.
        if (isEditSchemeMode()) {
            return true;
        }

        List<kd.epm.eb.common.model.Dimension> dimensions = getCommonDimension();  //通用维度
        boolean flag = false;
        if (dimensions != null) {
            for (kd.epm.eb.common.model.Dimension dimension : dimensions) {
                // getCommonDimension adds a dimension even with no member, so an empty page F7 is
                // caught here.
                if (dimension == null || dimension.getMembers() == null || dimension.getMembers().isEmpty()) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                this.getView().showTipNotification(ResManager.loadKDString("通用维度存在未选择成员。", "DiffAnalyzePlugin_29", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }

        if (scheme != null && scheme.getAnalyzeColumns() != null) {
            for (DiffAnalyzeScheme.DiffAnalyzeColumn analysisColumn : scheme.getAnalyzeColumns()) {  //列
                IDataRow dataRow = analysisColumn.getDataRow();
                if (dataRow.getDataRowType().getIndex() == DataRowEnum.DATA.getIndex()) {
                    // A data column whose metas still hold a null member (e.g. an unchosen
                    // second-page dimension) blocks the refresh.
                    if (dataRow.getMetas() != null && dataRow.getMetas().values().contains((Object) null)) {
                        flag = true;
                        break;
                    }
                }
            }
            if (flag) {
                this.getView().showTipNotification(ResManager.loadKDString("列维度存在未选择成员。", "DiffAnalyzePlugin_30", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        } else {
            // With no scheme columns there is nothing to check.
            return true;
        }
        return true;
    }

    // 切换行、列维度后刷新
    protected boolean refreshSpread() {
        // verify sits outside the try, so its exception reaches the caller instead of a
        // notification.
        verify();
        // Virtual mode is on before the rebuild, so the front end starts calling back for visible
        // rows.
        setVirtualMode(true);
        try {
            // 重建报表
            invokeSpreadJson();
            setContextMenus();
            hideDisableMemberEmptyRowCols();
            return true;
        } catch (KDBizException e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return false;
        } catch (Exception e) {
            log.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("操作失败，请联系管理员。", "DiffAnalyzePlugin_47", "epm-eb-formplugin", new Object[0]));
            return false;
        }
    }

    // 拖拽事件：维度在维度池、方案维度和行维度之间移动
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        if ("drop".equals(eventName)) {  //拖拽事件
            String eventArgs = e.getEventArgs();
            // msg[0] is the drop target and msg[1] the dragged control key.
            String[] msg = DiffAnalyzeHelper.translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
            // Pool item dropped on the column config panel: its dimension joins the scheme.
            if (source != null && Arrays.asList(F7_KEYS_DIMPOOL).contains(source) && "colconfigpanel".equals(target)) {
                String dimKey = "";
                if (source.startsWith("ebf7_page_")) {
                    dimKey = source.replaceAll("ebf7_page_", "");
                }
                addOrRemoveSchemeDims(dimKey, true);//添加到方案维度
            } else if (source != null && source.startsWith("col_") && "dimpoolpanel".equals(target)) {  //左边维度池
                addOrRemoveSchemeDims(source.replaceAll("col_", ""), false);//从方案删除
            } else if (source != null && Arrays.asList(F7_KEYS_DIMPOOL).contains(source) && "rowdimpanel".equals(target)) {  //拖动维度到行维度
                // 行维度换成新维度，同步到缓存和模型上
                String newRowDimension = getDimCtrlKeyMap().get(source.replaceAll("ebf7_page_", ""));
                // The previous row dimension comes from the cache, or from the manager or scheme
                // when nothing was dragged yet.
                String oldRowDimension = getCachedRowDimension();
                if (StringUtils.isEmpty(oldRowDimension)) {
                    oldRowDimension = getCurrentRowDimension();
                }

                setCachedRowDimension(newRowDimension);  //缓存里更新cachedRowDimension
                Label label = getView().getControl("label_rowdimension");
                if (label != null) {
                    label.setText(getDimNamesMap().get(newRowDimension));
                }

                String oldRowDimMembersVal = (String) getModel().getValue("account_range");
                String oldRowDimMembersStr = getCache("account_range");
                String ctrlKey_pageF7 = "ebf7_page_" + getDimCtrlKeyMap().get(oldRowDimension);
                // 原行维度的成员转到其页面维度控件上
                if (StringUtils.isNotEmpty(oldRowDimMembersVal) && StringUtils.isNotEmpty(oldRowDimMembersStr)) {
                    getModel().setValue(ctrlKey_pageF7, oldRowDimMembersVal);
                    setCache(ctrlKey_pageF7, oldRowDimMembersStr);
                }
                getModel().setValue("account_range", null);  //清空行维度成员
                setCache("account_range", null);

                // The dragged item leaves the pool and the old row dimension's item returns.
                getView().setVisible(false, source);

                getView().setVisible(true, ctrlKey_pageF7);

                refreshSpread();
            }
        }
    }

    private String getAccountRoot() {
        // A member number set from the toolbar that overrides the row dimension's top items.
        return getCache("account_root");
    }

    private void setAccountRoot(String topItemNumber) {
        setCache("account_root", topItemNumber);
    }

    // 根据topitem获取行维度
    private kd.epm.eb.common.model.Dimension getInitRowDimension() {
        String dimNumber = getCurrentRowDimension();
        kd.epm.eb.common.model.Dimension dimension = kd.epm.eb.common.model.Dimension.loadFormCache(getModelCacheHelper().getDimension(dimNumber));
        dimension.setNumber(dimNumber);
        List<Member> cacheMembers = null;

        // Top items come from the root override or the scheme config.
        String[] topItems = getTopItems();
        Long viewStr = getDimensionViews().get(dimNumber);
        if (topItems != null && topItems.length > 0) {
            cacheMembers = new LinkedList();
            for (String item : topItems) {
                if (StringUtils.isNotEmpty(item)) {
                    // ONLY range adds just that member, and only when the user may see it.
                    List<Member> tempMembers = DiffAnalyzeHelper.getMember(getDatasetId(), getModelCacheHelper(), getMemberPerm(), dimNumber, viewStr, item, RangeEnum.ONLY.getIndex());
                    if (tempMembers != null && !tempMembers.isEmpty()) {
                        cacheMembers.addAll(tempMembers);
                    }
                }
            }
        }

        // Without top items the row starts with the root's direct children, root excluded. Top
        // items that are all blank leave an empty list, not null, so this fallback does not run.
        if (cacheMembers == null) {
            Member rootMember = getModelCacheHelper().getRootMember(dimNumber, viewStr);  //取出行维度根节点
            // 获取根的直接子节点，不含根节点
            cacheMembers = DiffAnalyzeHelper.getMember(getDatasetId(), getModelCacheHelper(), getMemberPerm(), dimNumber, viewStr, rootMember.getNumber(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
        }
        if (cacheMembers != null) {
            for (Member member : cacheMembers) {
                dimension.add(kd.epm.eb.common.model.Member.loadFormCache(member));  //添加到dimension
            }
        }
        return dimension;
    }

    protected void invokeSpreadJson() {
        try {
            this.spreadManager = getSpreadManager();
            if (this.spreadManager != null) {
                spreadManager.setModelCacheHelper(getModelCacheHelper());
                spreadManager.setMemberPerm(getMemberPerm());
                // The scheme goes in with its column members already resolved by refreshMetas.
                spreadManager.initSpreadManager(getModelId(), getDatasetId(), refreshMetas(getSchemeConfig()));  //把方案配置放入SpreadManager中
                spreadManager.setRowDimension(getInitRowDimension());  //行维度对象
                spreadManager.setColDimension(getInitColDimension());  //列维度对象
                spreadManager.setCommonDimension(getCommonDimension());  //通用维度
                spreadManager.setHideEmptyRows(isHideEmptyRows());
                spreadManager.setDataUnit(getDataUnit());
                spreadManager.setMemberDisplayType(getMemberDisplayType());
                spreadManager.getDimemsionViews().putAll(getDimensionViews());  //维度视图放入SpreadManager中
                // Common views are put after the dimension views, so a page view wins for the same
                // dimension.
                getCommonDimemsionViews().forEach((k, v) -> {  //通用维度视图放入SpreadManager中
                    Long l = (Long) spreadManager.getDimemsionViews().put(k, v);
                });

                // 构建文档，并打开文档
                spreadManager.buildSpreadManager();  //构建报表
                // The sheet JSON is gzipped, Base64-encoded and sent with a "base64" prefix.
                String spreadjson = spreadManager.getEbook().toJsonWithRealRowCol();
                byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadjson));
                spreadContainer = getspreadContainer();
                spreadContainer.rebuildSpread("base64" + new String(bb));  //重建报表 前端加载
                // The first argument is 2 when a column dimension exists and 1 otherwise.
                spreadContainer.frozenSheet(new SheetFrozenInfo(spreadManager.getColDimension() == null ? 1 : 2, null, 1, null));
                spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
                // The header column gets width 200 and the header row height 60.
                spreadContainer.setColumnsWidth(Collections.singletonList(0), 200);
                spreadContainer.closeToolbar();

                DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager);  //刷新分组节点类型
                spreadContainer.setRowsHeight(Collections.singletonList(0), 60);
                // Loads the visible rows before the manager is saved.
                refreshCellData();
                setCache("firstRefresh", "1");
                cacheSpreadManager();  //更新缓存
            }
        } catch (KDBizException e) {
            // Business exceptions pass through; anything else is logged and wrapped in a generic
            // message.
            throw e;
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("操作失败，请联系管理员。", "DiffAnalyzePlugin_47", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void refreshCellData() {
        refreshCellData(false);
    }

    public void refreshCellData(boolean clearOldData) {
        // 清除已刷新行记录，以便重新刷新
        if (clearOldData) {
            // Optionally drops the values already shown.
            new RefreshCellDataCommand(this).clearCellData();
        }
        // Forgets which rows were fetched so the callback fetches them again.
        new RefreshCellDataCommand(this).removeRefreshRows();
        OlapQuerySync.ViewArea lastViewArea = new RefreshCellDataCommand(this).getLastViewArea();
        if (lastViewArea == null) {
            // With no cached area, the first screen is used.
            lastViewArea = OlapQuerySync.ViewArea.ofFirstScreenView();
        }
        LinkedHashMap<String, LinkedHashMap> dataInfo = new LinkedHashMap(1);
        LinkedHashMap<String, Integer> data = new LinkedHashMap(4);
        dataInfo.put("data", data);
        data.put("topRow", lastViewArea.getStartrow());
        data.put("bottomRow", lastViewArea.getEndrow());
        data.put("leftCol", lastViewArea.getStartcol());
        data.put("rightCol", lastViewArea.getEndcol());
        // 刷新最后的可见区域
        virtualModelCallBack(dataInfo);
    }

    /**
     * 获取传入维度Layout的成员默认数据
     */
    private kd.epm.eb.common.model.Dimension getInitColDimension() {
        String dimNumber = getCurrentColDimension();
        if (dimNumber == null) {
            return null;
        }
        kd.epm.eb.common.model.Dimension dimension = kd.epm.eb.common.model.Dimension
                .loadFormCache(getModelCacheHelper().getDimension(dimNumber));
        dimension.setNumber(dimNumber);

        // The multi-select choice is cached as JSON under its "_mul" key, one {number, scope} map
        // per member.
        String str = getCache(getF7KeyDimMapMul().get(dimNumber));
        List<Map<String, String>> mulSelectMap = null;
        if (str != null) {
            mulSelectMap = SerializationUtils.fromJsonString(str, List.class);
        }

        if (mulSelectMap != null && mulSelectMap.size() > 0) {
            mulSelectMap.forEach(m -> {
                Member cacheMember = DiffAnalyzeHelper.getMember(getDatasetId(), getModelCacheHelper(), getMemberPerm(),
                        dimNumber, getDimensionViews().get(dimNumber), m.get("number"));
                if (cacheMember != null) {
                    kd.epm.eb.common.model.Member member = kd.epm.eb.common.model.Member
                            .loadFormCache(cacheMember);
                    // Each member keeps the scope the user chose as its range.
                    member.setRange(Integer.parseInt(m.get("scope")));
                    dimension.add(member);
                }
            });
        } else {
            // Without a selection, the member numbered like the dimension is used with its direct
            // children, itself excluded.
            Member cacheMember = DiffAnalyzeHelper.getMember(getDatasetId(), getModelCacheHelper(), getMemberPerm(),
                    dimNumber, getDimensionViews().get(dimNumber), dimNumber);
            if (cacheMember != null) {
                kd.epm.eb.common.model.Member member = kd.epm.eb.common.model.Member.loadFormCache(cacheMember);
                member.setRange(RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                dimension.add(member);
            }
        }
        return dimension;
    }

    /**
     * 对分析列数据的维度成员进行调整
     */
    @Override
    public DiffAnalyzeScheme refreshMetas(DiffAnalyzeScheme scheme) {
        // The scheme is changed in place and also returned.
        if (scheme == null || scheme.getAnalyzeColumns() == null) {
            return scheme;
        }

        List<DiffAnalyzeScheme.DiffAnalyzeColumn> analysisColumns = scheme.getAnalyzeColumns();// 分析列
        entryDimemsionViews = getEntryDimensionViews();
        Long viewId = 0L;
        Member member = null;
        // Each entryentity1 row holds the data column's index in col_index1, which is how
        // second-page choices are matched to columns.
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity1");

        dimCtrlKeyMap = getDimCtrlKeyMap();
        // Counts data columns only, skipped ones included, so it stays equal to the entry row
        // position used by setEnable and setValue.
        int index = 0;
        for (DiffAnalyzeScheme.DiffAnalyzeColumn analysisColumn : analysisColumns) {
            IDataRow dataRow = analysisColumn.getDataRow();
            if (dataRow == null || dataRow.getDataRowType().getIndex() != DataRowEnum.DATA.getIndex()
                    || dataRow.getMetas() == null) {
                if (dataRow != null && dataRow.getDataRowType().getIndex() == DataRowEnum.DATA.getIndex()) {
                    ++index;
                }
                continue;
            }
            // dataRow.getMetas()：<维度编号,成员编号> ;例：<cxx,xxxxxx>；<_DIMVIEW_cxx,视图ID>；<cxx,_SECOND_PAGE>
            Iterator<Map.Entry<String, String>> itor = dataRow.getMetas().entrySet().iterator();
            while (itor.hasNext()) {
                // Reset for every meta entry so one dimension's view does not leak into the next.
                viewId = 0L;
                Map.Entry<String, String> entry = itor.next();
                String dimNumber = entry.getKey();// 维度编码
                String memberNumber = entry.getValue();// 默认成员编码
                String rowIndex = dataRow.getIndex();
                // A second-page dimension takes the member chosen on the entryentity1 row whose
                // col_index1 matches; with no choice it stays null, and canRefreshCellData then
                // refuses to query.
                if ("_SECOND_PAGE".equals(memberNumber)) {
                    entry.setValue(null);
                    String ctrlkey = getF7KeyDimMap2().get(dimNumber);
                    for (DynamicObject d : dynamicObjects) {
                        if (rowIndex == null || !rowIndex.equals(d.getString("col_index1"))) {
                            continue;
                        }
                        DynamicObject dynamicObject = d.getDynamicObject(ctrlkey);
                        if (dynamicObject != null) {
                            entry.setValue(dynamicObject.getString("number"));
                            break;
                        }
                    }

                    // 处理多视图部分
                    viewId = entryDimemsionViews.get(dimNumber + "_" + rowIndex);
                    if (IDUtils.isNotNull(viewId)) {
                        dataRow.getDimensionViews().put(dimNumber, viewId);
                    }

                } else if (memberNumber != null) {
                    // View entries move from metas into the row's dimension views and are removed
                    // through the iterator. Iteration order matters: a dimension read before its
                    // view entry takes the view from metas instead.
                    if (dimNumber.startsWith("_DIMVIEW_")) {// 数据表中存放的key是_DIMVIEW_cxx，放置视图id到viewMap，去除分组key
                        dataRow.getDimensionViews().put(dimNumber.replaceAll("_DIMVIEW_", ""),
                                IDUtils.toLong(memberNumber));
                        itor.remove();
                    } else if (!dimNumber.startsWith("_DIMVIEW_")) {// 其它非视图信息

                        Object viewIdObj = null;
                        // A zero view id or one no longer in eb_dimensionview falls back to a
                        // lookup without view.
                        if ((viewIdObj = dataRow.getDimensionViews().get(dimNumber)) != null) {
                            viewId = IDUtils.toLong(viewIdObj);
                            if (IDUtils.isNull(viewId)) {
                                member = getModelCacheHelper().getMember(dimNumber, null, memberNumber);
                            } else {
                                boolean exists = QueryServiceHelper.exists("eb_dimensionview", viewIdObj);
                                if (exists) {
                                    member = getModelCacheHelper().getMember(dimNumber, viewId, memberNumber);
                                } else {
                                    member = getModelCacheHelper().getMember(dimNumber, null, memberNumber);
                                }
                            }
                        } else {
                            if (dataRow.getMetas().containsKey("_DIMVIEW_" + dimNumber)) {
                                viewId = IDUtils.toLong(dataRow.getMetas().get("_DIMVIEW_" + dimNumber));
                            }
                            member = getModelCacheHelper().getMember(dimNumber, viewId, memberNumber);
                        }

                        // 获取缓存中成员信息设置更新
                        String ctrlKey = "ebf7_" + dimCtrlKeyMap.get(dimNumber) + "_p1";
                        String _rowIndex = dataRow.getIndex();

                        // The cache key becomes e.g. "lastselect_5ebf7_version_p1" for column
                        // index 5.
                        String cachekey = ctrlKey;
                        if (!ctrlKey.contains("ebf7_page_")) {
                            cachekey = _rowIndex != null ? "lastselect_" + _rowIndex + ctrlKey
                                    : "lastselect_" + ctrlKey;
                        }
                        Member member_ = null;

                        // A cached user choice (a member id) overrides the scheme's member.
                        String cache = getCache(cachekey);
                        if (StringUtils.isNotEmpty(cache)) {
                            if ((viewIdObj = dataRow.getDimensionViews().get(dimNumber)) != null) {
                                viewId = IDUtils.toLong(viewIdObj);

                                // ID存放值流程
                                if (IDUtils.isNull(viewId)) {
                                    member_ = getModelCacheHelper().getMember(dimNumber, null,
                                            IDUtils.toLong(cache));
                                } else {
                                    boolean exists = QueryServiceHelper.exists("eb_dimensionview", viewId);
                                    if (!exists) {
                                        member_ = getModelCacheHelper().getMember(dimNumber, null,
                                                IDUtils.toLong(cache));
                                    } else {
                                        member_ = getModelCacheHelper().getMember(dimNumber, viewId,
                                                IDUtils.toLong(cache));
                                    }

                                }
                            } else {
                                // 无视图id信息
                                member_ = getModelCacheHelper().getMember(dimNumber, null, IDUtils.toLong(cache));
                            }
                        }
                        if (member_ != null) {
                            member = member_;
                        }

                        // When no member resolves or the configured number lacks permission,
                        // getF7Value supplies one; the column's metas and its entry row get that
                        // member, or null, and the control is enabled so the user can choose.
                        if (member == null || getMemberPerm().isNoperm(dimNumber, memberNumber, viewId)) {

                            // 成员为空或无权限处理
                            Long f7Value = getF7Value(ctrlKey, dimNumber, _rowIndex, null);
                            if (IDUtils.isNotNull(f7Value)) {
                                member = getModelCacheHelper().getMember(dimNumber, null, f7Value);
                                if (member != null) {
                                    dataRow.getMetas().put(dimNumber, member.getNumber());
                                    getView().setEnable(true, index, new String[]{ctrlKey});
                                    getModel().setValue(ctrlKey, f7Value, index);
                                    getView().updateView(ctrlKey, index);
                                } else {
                                    dataRow.getMetas().put(dimNumber, null);
                                    getView().setEnable(true, index, new String[]{ctrlKey});
                                    getModel().setValue(ctrlKey, null, index);
                                    getView().updateView(ctrlKey, index);
                                }
                            } else {
                                dataRow.getMetas().put(dimNumber, null);
                                getView().setEnable(true, index, new String[]{ctrlKey});
                                getModel().setValue(ctrlKey, null, index);
                                getView().updateView(ctrlKey, index);
                            }
                        } else {
                            // The resolved member's number replaces the stored value, so a cached
                            // choice is what gets queried.
                            dataRow.getMetas().put(dimNumber, member.getNumber());
                        }
                    }
                }
            }
            ++index;
        }
        return scheme;
    }

    /**
     * 公共维度对象集合(单选)
     */
    private List<kd.epm.eb.common.model.Dimension> getCommonDimension() {
        Map<String, String> f7Map = getF7KeyDimMap();
        List<Dimension> allDims = getAllDimension();
        String colDim = getCurrentColDimension();
        String rowDim = getCurrentRowDimension();
        String dimNumber = null;
        List<kd.epm.eb.common.model.Dimension> commonDims = new LinkedList<>();
        Set<String> schemeDims = getSchemeDims();

        for (Dimension cacheDim : allDims) {
            dimNumber = cacheDim.getNumber();
            // Row, column and scheme dimensions are excluded; the rest are the page dimensions.
            if (dimNumber.equals(colDim) || dimNumber.equals(rowDim) || schemeDims.contains(dimNumber)) {
                continue;
            }

            kd.epm.eb.common.model.Dimension dimension = kd.epm.eb.common.model.Dimension.loadFormCache(cacheDim);
            kd.epm.eb.common.model.Member member = null;
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(f7Map.get(dimNumber));
            if (dynamicObject != null) {
                member = kd.epm.eb.common.model.Member.loadFromDynamicObject(dynamicObject);
                dimension.add(member);
            }
            // Added even with no member, so canRefreshCellData can spot an empty page F7.
            commonDims.add(dimension);
        }
        return commonDims;
    }

    /**
     * 获取权限管理视图
     */
    @Override
    public IMemberPermCache getMemberPerm() {
        if (memberPerm == null) {
            // The first and last arguments are passed as null.
            memberPerm = MemberPermCacheServiceHelper.build(null, getModelId(), getBusModelId(), null);
        }
        return memberPerm;
    }

    /**
     * 设置多选数据
     *
     * @param dimNumber 维度编码
     * @param members   成员信息
     */
    @Override
    public void setMultiSelectMembers(String dimNumber, List<kd.epm.eb.common.model.Member> members) {
        if (dimNumber == null) {
            return;
        }

        // With no members given, a default is chosen: the saved-scheme default member if any,
        // otherwise every permitted member under the root, with the root excluded only for the
        // entity dimension.
        if (members == null) {
            if (defaultDimMember != null && defaultDimMember.containsKey(dimNumber)) {
                Member m = getModelCacheHelper().getMember(dimNumber, getDimensionViews().get(dimNumber),
                        defaultDimMember.get(dimNumber));
                if (m != null) {
                    members = Collections.singletonList(kd.epm.eb.common.model.Member.loadFormCache(m));
                }
            } else {
                // 获取该维度的根节点,并且排除组织维度的根节点
                int range = SysDimensionEnum.Entity.getNumber().equals(dimNumber) ? RangeEnum.ALL_EXCLUDE.getIndex()
                        : RangeEnum.ALL.getIndex();
                Member rootMember = getModelCacheHelper().getRootMember(dimNumber, getDimensionViews().get(dimNumber));
                members = DiffAnalyzeHelper
                        .fromCacheMembers(DiffAnalyzeHelper.getMember(getDatasetId(), getModelCacheHelper(),
                                getMemberPerm(), dimNumber, getDimensionViews().get(dimNumber), rootMember.getNumber(),
                                range));
            }
            if (members == null || members.isEmpty()) {
                return;
            }
            // 默认当期和次年的预算期间
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                scheme = getSchemeConfig();
                Map<String, String> configMap = new HashMap<>(8);
                if (scheme != null && StringUtils.isNotEmpty(scheme.getConfigJson())) {
                    configMap = SerializationUtils.fromJsonString(scheme.getConfigJson(), Map.class);
                }

                if (configMap.containsKey("ebf7_page_budgetperiod")) {
                    String value = configMap.get("ebf7_page_budgetperiod");
                    if (StringUtils.isNotEmpty(value)) {
                        List<Map<String, String>> list = SerializationUtils.fromJsonString(value, List.class);
                        List<String> numList = new ArrayList<>(8);
                        for (Map<String, String> mem : list) {
                            numList.add(mem.get("number"));
                        }
                        members = members.stream().filter(m -> numList.contains(m.getNumber()))
                                .collect(Collectors.toList());

                    }

                } else {
                    members = DiffAnalyzeHelper.defaultCurrentNextYear(members);
                }
            }
        }

        // Each member becomes a selected row with memberid, name, number and scope, the shape the
        // F7 close callback expects.
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        if (members != null) {
            for (kd.epm.eb.common.model.Member member : members) {
                ListSelectedRow selectedRow = new ListSelectedRow();
                Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(4);
                dataMap.put("memberid", member.getId());
                dataMap.put("name", member.getName());
                dataMap.put("number", member.getNumber());
                dataMap.put("scope", member.getRange());

                selectedRow.setDataMap(dataMap);
                listSelectedRows.add(selectedRow);
            }
        }

        String multiKey = getF7KeyDimMapMul().get(dimNumber);
        if (multiKey != null) {
            // Simulates the picker closing so closedCallBack's default branch stores the selection
            // like a user choice.
            ClosedCallBackEvent closedCallBackEvent = new ClosedCallBackEvent(this, multiKey, listSelectedRows);
            closedCallBack(closedCallBackEvent);
        }

    }

    /**
     * 校验体系、数据集和分析方案是否已选择
     */
    public void verify() {
        // Checked in order; the first missing item throws.
        if (getModelId() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "DiffAnalyzePlugin_0", "epm-eb-formplugin"));
        }
        if (getDatasetId() == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择数据集。", "DiffAnalyzePlugin_14", "epm-eb-formplugin"));
        }
        if (getSchemeConfig() == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择分析方案。", "DiffAnalyzePlugin_7", "epm-eb-formplugin"));
        }
    }

    public void doubleClickLockedCell(int row, int col) {
    }

    @Override
    public void displayDimInfoOnStatusBar(SpreadSelector selector) {
        StringBuilder cellMsg = new StringBuilder();
        if (selector != null) {
            int r = selector.getStartRow();
            int c = selector.getStartCol();
            spreadManager = getSpreadManager();
            // The scheme row holds the budget period chosen for each column.
            int schemeowIndex = spreadManager.getSchemeRowIndex();
            // Sheet 索引
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            List<DiffCellDimMember> rowCells = spreadManager.getRowCellDimMembers();
            List<DiffCellDimMember> colCells = spreadManager.getColCellDimMembers();
            // Row 0 and positions past the list are ignored.
            if (rowCells != null && r > 0 && r < rowCells.size()) {
                DiffCellDimMember rowCell = rowCells.get(r);
                if (rowCell != null && rowCell.getDimNumber() != null) {
                    modelCacheHelper = getModelCacheHelper();
                    dimemsionViews = getDimensionViews();
                    // Items are pushed column, row, then ancestors and popped in reverse; e.g.
                    // pushes "Period:Jan", "Account:Cash", "Entity:HQ" print "Entity:HQ
                    // Account:Cash Period:Jan ".
                    Stack<String> stack = new Stack<>();
                    Set<String> dimNumbers = new HashSet<>(16);
                    String memNumber;
                    Dimension dimension;
                    Member member;
                    if (colCells != null && c > 0 && c < colCells.size()) {
                        DiffCellDimMember colCell = colCells.get(c);
                        if (colCell != null
                                && colCell.getDimNumber() != null) {
                            dimension = modelCacheHelper.getDimension(colCell.getDimNumber());
                            memNumber = colCell.getMemNumber();
                            // 预算期间使用方案行单元格中的选定期间显示
                            if (dimension != null && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                                ECell schemeCell = sheet.getECellNotAdd(schemeowIndex, c);
                                if (schemeCell != null && schemeCell.getUserObject(
                                        "leadPeriod") != null) {
                                    memNumber = schemeCell.getUserObject("leadPeriod") + "";
                                }
                            }
                            member = modelCacheHelper.getMember(colCell.getDimNumber(),
                                    dimemsionViews.get(colCell.getDimNumber()),
                                    memNumber);
                            stack.push((dimension != null ? dimension.getName() :
                                    ResManager.loadResFormat("维度“%1”不存在。", "DiffAnalyzePlugin_40", "epm-eb-formplugin", colCell.getDimNumber())) + ":" +
                                    (member != null ? member.getName() :
                                            ResManager.loadResFormat("维度成员%1不存在。", "DiffAnalyzePlugin_39", "epm-eb-formplugin", memNumber))
                            );
                            dimNumbers.add(colCell.getDimNumber());
                        }
                    }
                    dimension = modelCacheHelper.getDimension(rowCell.getDimNumber());
                    member = modelCacheHelper.getMember(rowCell.getDimNumber(),
                            dimemsionViews.get(rowCell.getDimNumber()),
                            rowCell.getMemNumber());
                    stack.push((dimension != null ? dimension.getName() :
                            ResManager.loadResFormat("维度“%1”不存在。", "DiffAnalyzePlugin_40", "epm-eb-formplugin", rowCell.getDimNumber())) + ":" +
                            (member != null ? member.getName() :
                                    ResManager.loadResFormat("维度成员%1不存在。", "DiffAnalyzePlugin_39", "epm-eb-formplugin", rowCell.getMemNumber()))
                    );
                    dimNumbers.add(rowCell.getDimNumber());
                    //向上父级
                    if (rowCell.getUpperDimParent() != null) {
                        do {
                            rowCell = rowCell.getUpperDimParent();
                            // Ancestors from a dimension already shown are skipped, so only the
                            // first seen member of each dimension appears.
                            if (!dimNumbers.contains(rowCell.getDimNumber())) {
                                dimension = modelCacheHelper.getDimension(rowCell.getDimNumber());
                                member = modelCacheHelper.getMember(rowCell.getDimNumber(),
                                        dimemsionViews.get(rowCell.getDimNumber()),
                                        rowCell.getMemNumber());
                                stack.push((dimension != null ? dimension.getName() :
                                        ResManager.loadResFormat("维度“%1”不存在。", "DiffAnalyzePlugin_40", "epm-eb-formplugin", rowCell.getDimNumber())) + ":" +
                                        (member != null ? member.getName() :
                                                ResManager.loadResFormat("维度成员%1不存在。", "DiffAnalyzePlugin_39", "epm-eb-formplugin", rowCell.getMemNumber()))
                                );
                                dimNumbers.add(rowCell.getDimNumber());
                            }
                        } while (rowCell.getUpperDimParent() != null);
                    }
                    while (!stack.empty()) {
                        cellMsg.append(stack.pop()).append(" ");
                    }
                }
            }
        }
        // Always written, so an empty selection clears the status bar.
        getspreadContainer().setDisplayContent("", cellMsg.toString(), "");
    }

    @Override
    public boolean isClickRowDimCell(SpreadSelector selector) {
        // Column 0 below row 1 is a row header.
        return selector.getStartRow() > 1 && selector.getStartCol() == 0;
    }

    @Override
    public boolean isClickColDimCell(SpreadSelector selector) {
        // Row 0 right of column 0 is a column header.
        return selector.getStartCol() > 0 && selector.getStartRow() == 0;
    }

    public void cellClick(SpreadSelector selector) {
        // 判断当前模型是否为管理员模式
        if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) {
            isAdminMode = true;
            return;
        }
        handleCellClick(selector);
    }

    @Override
    public List<Dimension> getAllDimension() {
        if (allDims == null) {
            // Sorted by seq and kept for the instance; cacheF7KeyDimMap depends on this order for
            // customize slots.
            allDims = getModelCacheHelper().getDimensionList(getDatasetId()).stream().sorted(Comparator.comparingInt(Dimension::getSeq)).collect(Collectors.toList());
        }
        return allDims;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String opKey = getCache("opKey");
        // Only rows added by an entry operation get set up; beforeDoOperation stores that key.
        if (opKey == null) {
            return;
        }
        if (e.getRowDataEntities() != null) {
            CardEntry cardEntry = this.getView().getControl("entryentity");
            // Only the first added row is set up.
            int rowIndex = e.getRowDataEntities()[0].getRowIndex();
            getModel().updateCache();
            // A new global id names the column; expressions and entry view keys refer to it.
            getModel().getEntryEntity("entryentity").get(rowIndex).set("id", DBServiceHelper.genGlobalLongId());
            //数值列
            if ("newdataentry".equals(opKey)) {
                getModel().getEntryEntity("entryentity").get(rowIndex).set("col_type", DataRowEnum.DATA.getIndex());
                // The default name carries the row index.
                getModel().setValue("col_name",ResManager.loadResFormat( "数值列%1","DiffAnalyzePlugin_15", "epm-eb-formplugin",rowIndex), rowIndex);
                // 隐藏公式显示框和公式编辑按钮
                cardEntry.setChildVisible(false, rowIndex, "col_exprdisplay", "editcol");
                cardEntry.setChildVisible(false, rowIndex, F7_KEYS_CARD);
                // 对应维度的F7显示
                Set<String> schemeDims = getSchemeDims();
                if (schemeDims != null && schemeDims.size() > 0) {
                    String[] dimCtrlKeys = new String[schemeDims.size()];
                    String[] dimCtrlOpKeys = new String[schemeDims.size()];
                    int i = 0;
                    for (String dimNumber : schemeDims) {
                        // Throws for a scheme dimension with no control key.
                        dimCtrlKeys[i++] = dimNumber2CtrlKey(dimNumber, 3);
                    }
                    cardEntry.setChildVisible(true, rowIndex, dimCtrlKeys);
                    cardEntry.setChildVisible(true, rowIndex, dimCtrlOpKeys);
                }

            } else if ("newexprentry".equals(opKey)) {
                // Formula columns hide every dimension F7, the period offset and editcol1 and show
                // the expression text.
                getModel().getEntryEntity("entryentity").get(rowIndex).set("col_type", DataRowEnum.CUSTOM.getIndex());
                getModel().setValue("col_name", ResManager.loadResFormat( "公式列%1","DiffAnalyzePlugin_16", "epm-eb-formplugin",rowIndex), rowIndex);
                // 隐藏维度F7、期间偏移和editcol1，显示公式显示框
                cardEntry.setChildVisible(false, rowIndex, F7_KEYS_CARD);
                cardEntry.setChildVisible(false, rowIndex, "col_periodoffset");
                cardEntry.setChildVisible(false, rowIndex, "editcol1");
                cardEntry.setChildVisible(true, rowIndex, "col_exprdisplay");
            }
        }
    }

    @Override
    public Map<String, String> getF7KeyDimMap() {
        // Two-way map between dimension number and its "ebf7_<key>_p" page F7 key.
        if (f7KeyDimMap == null) {
            cacheF7KeyDimMap();
        }
        return f7KeyDimMap;
    }

    private String dimNumber2CtrlKey(String dimNumber, int ctrlKeyType) {
        dimCtrlKeyMap = getDimCtrlKeyMap();
        // Type 1 gives the page F7, 2 the second-page F7, 3 the card F7 and any other type null;
        // e.g. "Version" with type 3 gives "col_version". An unknown dimension throws.
        if (dimCtrlKeyMap.containsKey(dimNumber)) {
            if (ctrlKeyType == 1){
                return "ebf7_" + dimCtrlKeyMap.get(dimNumber) + "_p";
            } else if (ctrlKeyType == 2){
                return "ebf7_" + dimCtrlKeyMap.get(dimNumber) + "_p1";
            } else if (ctrlKeyType == 3){
                return "col_" + dimCtrlKeyMap.get(dimNumber);
            } else {
                return null;
            }
        } else {
            throw new KDBizException(ResManager.loadResFormat("维度“%1”不存在。", "DiffAnalyzePlugin_40", "epm-eb-formplugin",dimNumber));
        }
    }

    private Map<String, String> getF7KeyDimMap2() {
        if (f7KeyDimMap2 == null) {
            cacheF7KeyDimMap();
        }
        return f7KeyDimMap2;
    }

    @Override
    public Map<String, String> getF7KeyDimMapMul() {
        if (f7KeyDimMapMul == null) {
            cacheF7KeyDimMap();
        }
        return f7KeyDimMapMul;
    }

    @Override
    public Map<String, String> getF7KeyDimMapPage() {
        if (f7KeyDimMapPage == null) {
            cacheF7KeyDimMap();
        }
        return f7KeyDimMapPage;
    }

    /**
     * 1、清空表格
     * 2、重新生成数值列和公式列的表格
     * 3、对于不同的列配置，生成不同的界面
     * 	3.1 自定义公式：生成公式输入
     * 	3.2 维度普通使用：赋值对应维度
     *  3.3 维度setSecondPage：清空对应维度的值
     */
    protected Set<String> displaySchemeConfig(DynamicObject scheme) {
        if (scheme != null) {
            DynamicObjectCollection entrys = scheme.getDynamicObjectCollection("entryentity");
            // A scheme with no columns returns at once and changes nothing.
            if (entrys == null || entrys.isEmpty()) {
                return Collections.emptySet();
            }
            IDataModel dataModel = getModel();
            modelCacheHelper = getModelCacheHelper();
            String schemeConfigJson = scheme.getString("configjson");
            Map<String, String> schemeConfigMap = StringUtils.isNotEmpty(schemeConfigJson) ?
                    (Map<String, String>) SerializationUtils.fromJsonString(schemeConfigJson, Map.class) : new HashMap<>(16);
            // 页面维度F7设置
            setPageF7(schemeConfigMap);
            // 按方案的默认列维度切换列维度
            List<String> switchColDims = getSwitchColDims();
            // With no saved default, budget period is used.
            String defColDimension = schemeConfigMap.get("def_col_dimension");
            if (defColDimension == null) {
                defColDimension = SysDimensionEnum.BudgetPeriod.getNumber();
            }
            updateByWhichDimLabels();
            updateByWhichDimLabel(defColDimension);
            // Switches only when that dimension is allowed and differs from the current one.
            if (switchColDims.contains(defColDimension) &&
                    !defColDimension.equals(getCurrentColDimension())) {
                new SwitchColDimensionCommand(defColDimension, defColDimension,
                        RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), getSpreadManager()).execute(this);
                refreshSpread();
            }
            int size = entrys.size();
            dimCtrlKeyMap = getDimCtrlKeyMap();
            // Built from the stored rows, so the stored field names colname and coltype are used.
            colIndexNameMap = cacheColIndexNameMap(entrys, true, true);
            Set<Integer> dataRows = new HashSet<>(16);//数值列index集合
            Set<Integer> exprRows = new HashSet<>(16);
            Set<String> visibleKeys = new HashSet<>(16);
            Set<String> schemeDims = new HashSet<>(16);
            Set<String> allDimNumbers = getAllDimension().stream().map(e1->e1.getNumber()).collect(Collectors.toSet());
            // 删除表格数据
            dataModel.deleteEntryData("entryentity");
            dataModel.beginInit();
            dataModel.batchCreateNewEntryRow("entryentity", size);
            for (int i = 0; i < size; i++) {
                DynamicObject entry = entrys.get(i);
                int coltype = entry.getInt("coltype");
                dataModel.setValue("col_type", coltype, i);
                dataModel.setValue("col_name", entry.getString("colname"), i);
                String colconfigjson = entry.getString("colconfigjson");
                String entryId = entry.getString("id");
                // 解析colconfigjson，表格赋值
                dataModel.getEntryRowEntity("entryentity", i).set("id", entryId);
                Map<String, String> colConfigMap = null;
                if (StringUtils.isEmpty(colconfigjson)) {
                    colConfigMap = new HashMap<>(1);
                } else {
                    colConfigMap = (Map<String, String>) SerializationUtils.fromJsonString(colconfigjson, Map.class);
                }
                if (DataRowEnum.DATA.getIndex() == coltype) {
                    dataRows.add(i);
                    for (Map.Entry<String, String> e : colConfigMap.entrySet()) {
                        // The offset drops its Y, Q and M markers, e.g. "-1Y" becomes "-1".
                        if ("_PERIOD_OFFSET".equals(e.getKey()) && e.getValue() != null) {
                            String offsetValue = e.getValue().replaceAll("Y", "")
                                    .replaceAll("Q", "").replaceAll("M", "");
                            dataModel.setValue("col_periodoffset", offsetValue, i);
                        } else {
                            String dimNumber = e.getKey();
                            String memNumber = e.getValue();
                            // Keys that are not dimension numbers, such as view entries, are
                            // skipped.
                            if(!allDimNumbers.contains(dimNumber))
                            {
                                continue;
                            }
                            String ctrlKey_f7 = dimNumber2CtrlKey(dimNumber, 3);//数值列
                            String ctrlKey_f7card =  dimNumber2CtrlKey(dimNumber, 3);//数值列
                            // A second-page dimension is left empty here but its control is shown.
                            if ("_SECOND_PAGE".equals(memNumber)) {
                                dataModel.setValue(ctrlKey_f7, null, i);
                                visibleKeys.add(ctrlKey_f7card);
                                schemeDims.add(dimNumber);
                            } else if (e.getValue() != null && !e.getKey().startsWith("_DIMVIEW_")) {
                                String viewId;
                                Member member;
                                // A stored view that still exists is used for the lookup and
                                // cached for this column as "<dim>_<entryId>".
                                if ((viewId = colConfigMap.get("_DIMVIEW_" + dimNumber)) != null) {
                                    if (IDUtils.isNotNull(IDUtils.toLong(viewId))) {
                                        boolean exists = QueryServiceHelper.exists("eb_dimensionview", viewId);
                                        if (exists) {
                                            member = modelCacheHelper.getMember(dimNumber, IDUtils.toLong(viewId), memNumber);
                                            String key = dimNumber + "_" + entryId;
                                            cacheEntryDimensionViews(key, IDUtils.toLong(viewId));
                                        } else {
                                            member = modelCacheHelper.getMember(dimNumber, null, memNumber);
                                        }
                                    } else {
                                        // 未取到视图信息
                                        member = modelCacheHelper.getMember(dimNumber, null, memNumber);
                                    }
                                } else {
                                    member = modelCacheHelper.getMember(dimNumber, null, memNumber);
                                }
                                // The member is shown only when the user has permission; the
                                // control is shown either way.
                                if (member != null && !getMemberPerm().isNoperm(dimNumber, memNumber, IDUtils.toLong(viewId))) {
                                    dataModel.setValue(ctrlKey_f7, member.getId(), i);
                                }
                                visibleKeys.add(ctrlKey_f7card);
                                schemeDims.add(dimNumber);
                            }
                        }
                    }
                } else if (DataRowEnum.CUSTOM.getIndex() == coltype) {
                    // Formula columns take their expression, display text and format from the
                    // column config.
                    exprRows.add(i);
                    String expr = colConfigMap.get("_EXPRESSION"),
                            expr_disp = colConfigMap.get("_EXPRESSION_DISP"),
                            fm = colConfigMap.get("_DISP_FORMAT");
                    dataModel.setValue("col_expr", expr, i);
                    dataModel.setValue("col_exprdisplay", expr_disp, i);
                    dataModel.setValue("col_type", DataRowEnum.CUSTOM.getIndex(), i);
                    dataModel.setValue("col_fm", fm, i);
                }
            }
            dataModel.endInit();
            CardEntry cardEntry = this.getView().getControl("entryentity");
            // 卡片区域输入框显示与隐藏
            for (Integer r : exprRows) {
                cardEntry.setChildVisible(false, r, F7_KEYS_CARD);
                cardEntry.setChildVisible(false, r, "col_periodoffset");
                cardEntry.setChildVisible(true, r, "col_exprdisplay", "editcol");
                cardEntry.setChildVisible(false, r, "editcol1");
            }
            for (Integer r : dataRows) {
                cardEntry.setChildVisible(false, r, F7_KEYS_CARD);
                cardEntry.setChildVisible(false, r, "col_exprdisplay", "editcol");
                cardEntry.setChildVisible(true, r, "editcol1");
                // Every data row shows the union of all scheme dimensions' F7s.
                cardEntry.setChildVisible(true, r, visibleKeys.toArray(new String[0]));
            }
            this.getView().updateView("entryentity");
            return schemeDims;
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("暂无分析方案，加载失败。", "DiffAnalyzePlugin_21", "epm-eb-formplugin", new Object[0]));
        }
    }

  private void setPageF7(Map<String, String> schemeConfigMap) {
    if (schemeConfigMap == null) {
      schemeConfigMap = new HashMap<>(16);
    }
    // Account is the row dimension when none is configured.
    String rowDimension = schemeConfigMap.get("row_dimension");
    if (rowDimension == null) {
      rowDimension = SysDimensionEnum.Account.getNumber();
    }
    Label label = getView().getControl("label_rowdimension");
    if (label != null) {
      label.setText(getDimNamesMap().get(rowDimension));
    }
    // TOP_ITEMS fills the row range control using the row dimension's saved view.
    setPageItem(schemeConfigMap.get("TOP_ITEMS"), rowDimension, "account_range",
        schemeConfigMap.get(rowDimension + "viewId"));
    Set<String> f7KeysDimPool = Arrays.stream(F7_KEYS_DIMPOOL).collect(Collectors.toSet());
    Set<String> allDimNumbers = getAllDimension().stream().map(e -> e.getNumber()).collect(Collectors.toSet());
    for (Map.Entry<String, String> entry : schemeConfigMap.entrySet()) {
      if (entry.getKey().startsWith("ebf7_page_")) {
        String ctrlKey = entry.getKey();
        // Known pool keys map straight to their dimension.
        if (f7KeysDimPool.contains(ctrlKey)) {
          String dimNumber = getF7KeyDimMapPage().get(ctrlKey);
          setPageItem(entry.getValue(), dimNumber, ctrlKey, schemeConfigMap.get(dimNumber + "viewId"));
          continue;
        }
        // the key holds the dimension number in lower case; find the real dimension number
        String dimNumber = null;
        String dimNumber_lowerCase = ctrlKey.replaceAll("ebf7_page_", "");
        for (String d : allDimNumbers) {
          if (d.toLowerCase(Locale.ROOT).equals(dimNumber_lowerCase)) {
            dimNumber = d;
          }
        }
        if (dimNumber != null) {
          ctrlKey = "ebf7_page_" + getDimCtrlKeyMap().get(dimNumber);
          setPageItem(entry.getValue(), dimNumber, ctrlKey, schemeConfigMap.get(dimNumber + "viewId"));
        }
      }
    }
  }

  private void setPageItem(String config, String dimNumber, String pageItem, String viewId) {
    List<Map<String, String>> list = new ArrayList<>(8);
    if (StringUtils.isNotEmpty(config)) {
      // Accepts either a JSON member list or a comma-separated list of member numbers.
      if (isJson(config)) {
        List<Map<String, String>> membList = SerializationUtils.fromJsonString(config, List.class);
        for (Map<String, String> memb : membList) {
          if (StringUtils.isNotEmpty(memb.get("number"))) {
            Member cacheMember;
            if (StringUtils.isNotEmpty(viewId)) {
              boolean exists = QueryServiceHelper.exists("eb_dimensionview", IDUtils.toLong(viewId));
              if (exists) {
                // Reads the modelCacheHelper field directly, so a caller must have filled it first
                // (displaySchemeConfig does).
                cacheMember = modelCacheHelper.getMember(dimNumber, IDUtils.toLong(viewId), memb.get("number"));
                // A valid view is also cached as the dimension's view.
                cacheDimensionViews(dimNumber, IDUtils.toLong(viewId));
              } else {
                cacheMember = modelCacheHelper.getMember(dimNumber, null, memb.get("number"));
              }
            } else {
              cacheMember = modelCacheHelper.getMember(dimNumber, null, memb.get("number"));
            }
            if (cacheMember != null) {
              Map<String, String> map = new HashMap<>(8);
              map.put("id", String.valueOf(cacheMember.getId()));
              map.put("scope", memb.get("scope"));
              map.put("number", cacheMember.getNumber());
              map.put("name", cacheMember.getName());
              // pid is set to the member's own id.
              map.put("pid", String.valueOf(cacheMember.getId()));
              list.add(map);
            }
          }
        }
      } else {
        // comma separated member numbers
        String[] topItem_split = config.split(",");
        for (String item : topItem_split) {
          if (StringUtils.isNotEmpty(item)) {
            Member cacheMember = modelCacheHelper.getMember(getCurrentRowDimension(), IDUtils.toLong(viewId), item);
            if (cacheMember != null) {
              Map<String, String> map = new HashMap<>(16);
              map.put("id", String.valueOf(cacheMember.getId()));
              map.put("scope", RangeEnum.ALL.getIndex() + "");
              map.put("number", cacheMember.getNumber());
              map.put("name", cacheMember.getName());
              map.put("pid", String.valueOf(cacheMember.getId()));
              list.add(map);
            }
          }
        }
      }
    }
    DiffAnalyzeHelper.setMultiSelectF7Value(list, pageItem, getView());
  }

  private boolean isJson(String config) {
    boolean result = false;
    // Only the outer brackets are checked: "[{...}]" counts as JSON, "A,B" does not.
    if (config.startsWith("{") && config.endsWith("}")) {
      result = true;
    } else if (config.startsWith("[") && config.endsWith("]")) {
      result = true;
    }
    return result;
  }

  private Map<String, String> getDimNamesMap() {
    if (dimNamesMap == null) {
      cacheF7KeyDimMap();
    }
    return dimNamesMap;
  }

  private String[] getTopItems() {
    String accountRoot = getAccountRoot();
    // The toolbar root wins as the only top item.
    if (StringUtils.isNotEmpty(accountRoot)) {
      return new String[] {accountRoot};
    }
    scheme = getSchemeConfig();
    if (scheme != null && StringUtils.isNotEmpty(scheme.getConfigJson())) {
      Map<String, String> configMap = SerializationUtils.fromJsonString(scheme.getConfigJson(), Map.class);
      String topItems = configMap.get("TOP_ITEMS");
      String currentRowDim = getCurrentRowDimension();
      String configRowDim = configMap.get("row_dimension");
      // Scheme top items apply only while the row dimension is still the one the scheme
      // configured, so after a drag they are ignored.
      if (StringUtils.isNotEmpty(topItems) && currentRowDim != null && currentRowDim.equals(configRowDim)) {
        String[] items;
        if (isJson(topItems)) {
          List<String> item = new ArrayList<>(8);
          List<Map<String, String>> topMap = SerializationUtils.fromJsonString(topItems, List.class);
          for (Map<String, String> stringStringMap : topMap) {
            item.add(stringStringMap.get("number"));
          }
          items = item.toArray(new String[0]);
        } else {
          items = topItems.split(",");
        }
        if (items.length > 0) {
          String s = configMap.get(currentRowDim + "viewId");
          List<Member> members = getModelCacheHelper()
              .getMembers(currentRowDim, IDUtils.toLong(s), Arrays.asList(items));
          // When none of the items exist any more, they are dropped from the cached scheme and
          // null sends the caller to the root's children.
          if (CollectionUtils.isEmpty(members)) {
            // configured top items no longer exist; drop them from the cached scheme
            scheme.getConfig().setTopItems(null);
            getPageCache().put("scheme_config_cache_key", SerializationUtils.serializeToBase64(scheme));
            return null;
          }
          if (IDUtils.isNotNull(IDUtils.toLong(s))) {
            cacheDimensionViews(currentRowDim, IDUtils.toLong(s));
          }
        }
        return items;
      }
    }
    return null;
  }

  @Override
  public DiffAnalyzeScheme getSchemeConfig() {
    if (scheme == null) {
      // Order: the instance field, the serialized scheme in the page cache, then the record for
      // the selected scheme.
      String str = getCache("scheme_config_cache_key");
      if (StringUtils.isNotEmpty(str)) {
        scheme = (DiffAnalyzeScheme) SerializationUtils.deSerializeFromBase64(str);
      }
      if (scheme == null) {
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue("analyzescheme");
        if (dynamicObject == null) {
          throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5206\u6790\u65b9\u6848\u3002",
              "DiffAnalyzePlugin_7", "epm-eb-formplugin", new Object[0]));
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(dynamicObject.getLong("id")),
            "eb_diffanalyzescheme");
        if (object == null) {
          throw new KDBizException(ResManager.loadResFormat("\u672a\u627e\u5230\u5206\u6790\u65b9\u6848\uff1a%1\u3002",
              "DiffAnalyzePlugin_22", "epm-eb-formplugin", new Object[] {dynamicObject.getString("name")}));
        }
        scheme = DiffAnalyzeHelper.dynamicObject2SchemeObject(object);
        if (scheme == null) {
          throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5206\u6790\u65b9\u6848\u3002",
              "DiffAnalyzePlugin_7", "epm-eb-formplugin", new Object[0]));
        }
        // Cached so later requests skip the database load.
        setCache("scheme_config_cache_key", SerializationUtils.serializeToBase64(scheme));
      }
    }
    return scheme;
  }

  @Override
  public Map<String, String> getDimCtrlKeyMap() {
    if (dimCtrlKeyMap == null) {
      cacheF7KeyDimMap();
    }
    return dimCtrlKeyMap;
  }

  /**
   * 缓存 f7KeyDimMap
   */
  private void cacheF7KeyDimMap() {
    String str_f7KeyDimMap = getCache("f7KeyDimMap");
    String str_f7KeyDimMapMul = getCache("f7KeyDimMapMul");
    String str_f7KeyDimMapPage = getCache("f7KeyDimMapPage");
    String str_f7KeyDimMap2 = getCache("f7KeyDimMap2");
    String str_dimNamesMap = getCache("dimNamesMap");
    String str_dimCtrlKeyMap = getCache("dimCtrlKeyMap");

    // Only the f7KeyDimMap entry is tested; when it exists all six maps are read from the cache.
    if (str_f7KeyDimMap != null) {
      f7KeyDimMap = SerializationUtils.fromJsonString(str_f7KeyDimMap, Map.class);
      f7KeyDimMapMul = SerializationUtils.fromJsonString(str_f7KeyDimMapMul, Map.class);
      f7KeyDimMapPage = SerializationUtils.fromJsonString(str_f7KeyDimMapPage, Map.class);
      f7KeyDimMap2 = SerializationUtils.fromJsonString(str_f7KeyDimMap2, Map.class);
      dimNamesMap = SerializationUtils.fromJsonString(str_dimNamesMap, Map.class);
      dimCtrlKeyMap = SerializationUtils.fromJsonString(str_dimCtrlKeyMap, Map.class);
    } else {
      // Preset dimensions use the lower-cased number as suffix; the others take customize slots in
      // seq order, e.g. [Entity, Brand, Channel] with Brand and Channel not preset gives
      // customize1 and customize2.
      f7KeyDimMap = new HashMap<>(getAllDimension().size());
      f7KeyDimMapMul = new HashMap<>(getAllDimension().size());
      f7KeyDimMapPage = new HashMap<>(getAllDimension().size());
      f7KeyDimMap2 = new HashMap<>(getAllDimension().size());
      dimNamesMap = new HashMap<>(getAllDimension().size());
      dimCtrlKeyMap = new HashMap<>(getAllDimension().size());
      int customIndex = 1;
      for (Dimension dimension : getAllDimension()) {
        String dimNumber = dimension.getNumber();
        dimNamesMap.put(dimNumber, dimension.getName());
        if (dimension.isPreset()) {
          String f7Key = "ebf7_" + dimNumber.toLowerCase() + "_p";
          String f7Key_mul = "ebf7_" + dimNumber.toLowerCase() + "_mul";
          String f7Key_page = "ebf7_page_" + dimNumber.toLowerCase();
          String f7Key2 = "ebf7_" + dimNumber.toLowerCase() + "_p1";
          f7KeyDimMap.put(dimNumber, f7Key);
          f7KeyDimMap.put(f7Key, dimNumber);
          f7KeyDimMapMul.put(dimNumber, f7Key_mul);
          f7KeyDimMapMul.put(f7Key_mul, dimNumber);
          f7KeyDimMapPage.put(dimNumber, f7Key_page);
          f7KeyDimMapPage.put(f7Key_page, dimNumber);
          f7KeyDimMap2.put(dimNumber, f7Key2);
          f7KeyDimMap2.put(f7Key2, dimNumber);
          dimCtrlKeyMap.put(dimNumber, dimNumber.toLowerCase());
          dimCtrlKeyMap.put(dimNumber.toLowerCase(), dimNumber);
        } else {
          String f7Key = "ebf7_customize" + customIndex + "_p";
          String f7Key_mul = "ebf7_customize" + customIndex + "_mul";
          String f7Key_page = "ebf7_page_customize" + customIndex;
          String f7Key2 = "ebf7_customize" + customIndex + "_p1";
          f7KeyDimMap.put(dimNumber, f7Key);
          f7KeyDimMap.put(f7Key, dimNumber);
          f7KeyDimMapMul.put(dimNumber, f7Key_mul);
          f7KeyDimMapMul.put(f7Key_mul, dimNumber);
          f7KeyDimMapPage.put(dimNumber, f7Key_page);
          f7KeyDimMapPage.put(f7Key_page, dimNumber);
          f7KeyDimMap2.put(dimNumber, f7Key2);
          f7KeyDimMap2.put(f7Key2, dimNumber);
          dimCtrlKeyMap.put(dimNumber, "customize" + customIndex);
          dimCtrlKeyMap.put("customize" + customIndex, dimNumber);
          customIndex++;
        }
      }

      // All six maps are cached together so later requests read a matching set.
      setCache("f7KeyDimMap", SerializationUtils.toJsonString(f7KeyDimMap));
      setCache("f7KeyDimMapMul", SerializationUtils.toJsonString(f7KeyDimMapMul));
      setCache("f7KeyDimMapPage", SerializationUtils.toJsonString(f7KeyDimMapPage));
      setCache("f7KeyDimMap2", SerializationUtils.toJsonString(f7KeyDimMap2));
      setCache("dimNamesMap", SerializationUtils.toJsonString(dimNamesMap));
      setCache("dimCtrlKeyMap", SerializationUtils.toJsonString(dimCtrlKeyMap));
    }
  }


  private void clearF7KeyDimMapCache() {
    // Removing the f7KeyDimMap entry is enough for the next cacheF7KeyDimMap call to rebuild all
    // six maps.
    f7KeyDimMap = null;
    dimNamesMap = null;
    dimCtrlKeyMap = null;
    getPageCache().remove("f7KeyDimMap");
    getPageCache().remove("dimNamesMap");
    getPageCache().remove("dimCtrlKeyMap");
  }
  @Override
  public IModelCacheHelper getModelCacheHelper() {
    if (modelCacheHelper == null) {
      modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
    }
    return modelCacheHelper;
  }

  /**
   * Once set by setDatasetId, this value is returned instead of the field value.
   */
  private Long datasetID = null;
  @Override
  public long getDatasetId() {
    if (datasetID != null) {
      return datasetID;
    }

    if (getModel().getValue("dataset") != null) {
      // Returns 0 when no dataset is chosen.
      return ((DynamicObject) getModel().getValue("dataset")).getLong("id");
    } else {
      return 0;
    }
  }

  private void setDatasetId(Long datasetId) {
    this.datasetID = datasetId;
    getModel().setValue("dataset", datasetId);
  }

  @Override
  public long getBusModelId() {
    DynamicObject modelObj = (DynamicObject) getModel().getValue("dataset");
    if (modelObj != null) {
      // The business model comes from the chosen dataset, 0 without one.
      return modelObj.getLong("businessmodel.id");
    } else {
      return 0;
    }
  }

  @Override
  public void click(EventObject evt) {
    // A deleted or unshared scheme stops every click.
    if (check()) {
      return;
    }
    String key = ((Control) evt.getSource()).getKey();

    switch (key) {
      case "btn_ok":
        clickBtnOK();
        break;
      case "icon_hidepagedim":
      case "icon_showpagedim":
        hideshowPageDimPanel(key);
        break;
      case "editcol":
      case "account_range":
        new ShowFormCommand(key).execute(this);
        break;
      default:
        // Any other F7 key opens the multi-select member picker for its dimension.
        if (isF7Key(key)) {
          String dimNumber = getCurrentDimNumber(key);
          if (StringUtils.isNotEmpty(dimNumber)) {
            Long modelId = getModelId();
            MemberF7Parameter f8Param = NewF7Utils
                .multipleF8(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                    (DynamicObject.class.getName()));
            List<QFilter> qFilters =new ArrayList<>();
            qFilters.add(new QFilter("model","=",modelId));
            new FormShowParameter();
            // Audit trail shows disabled members, account is limited to the dataset, and metric
            // keeps only currency and non-monetary types.
            if(SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)){
              f8Param.setShowNotEnable(true);
              f8Param.setHideDecompose(false);
            }else if(SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
              f8Param.setDatasetId(getDatasetId());
            }else if(SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
              qFilters.add(new QFilter("dataType", "in", Sets.newHashSet(MetricDataTypeEnum.CURRENCY.getIndex(),MetricDataTypeEnum.NONMONETARY.getIndex())));
            }
            List<MemberCondition> memberConditions = new ArrayList<>(8);
            // The previous selection for this control is preselected.
            String cacheValue = getPageCache().get(key);
            if(StringUtils.isNotEmpty(cacheValue)) {
              List<Map<String, String>> members = SerializationUtils.fromJsonString(cacheValue, List.class);
              for (Map<String, String> member : members) {
                MemberCondition  memberCondition = new MemberCondition();
                memberCondition.setId(String.valueOf(member.get("id")));
                memberCondition.setName(member.get("name"));
                memberCondition.setNumber(member.get("number"));
                memberCondition.setRange(member.get("scope"));
                memberConditions.add(memberCondition);
              }
            }
            Map<String, Object> config = getConfigMap();
            getConList(memberConditions,config, key);
            Long viewId = 0L;
            // For dimensions with views: the cached "<dim>viewId", else the scheme's, and the
            // dataset's view when that one is not in the dataset's view group.
            if (DimensionViewServiceHelper.hasView(dimNumber)) {
              viewId =IDUtils.toLong(getPageCache().get(dimNumber + "viewId"));
              if (IDUtils.isNull(viewId)) {
                viewId =  IDUtils.toLong(config.get(dimNumber + "viewId"));
              }
              if (IDUtils.isNotNull(viewId)){
                // fall back to the dataset's view when the cached one is not in its view group
                List<Long> viewGroupViewsByDataSetAndDimNumber = getModelCacheHelper().getViewGroupViewsByDataSetAndDimNumber(getDatasetId(),dimNumber);
                if (!viewGroupViewsByDataSetAndDimNumber.contains(viewId)){
                  viewId = getModelCacheHelper().getViewByDataSetAndDimNumber(getDatasetId(),dimNumber);
                }
              }
            }
            f8Param.setBusModelId(getBusModelId());
            if (IDUtils.isNotNull(viewId)){
              f8Param.setViewId(viewId);
            }
            f8Param.setEnableView(true);
            f8Param.setVerifyPermission(true);
            List<QFilter> after = NewF7Utils.filterF7Param(qFilters);
            if (!after.isEmpty()) {
              f8Param.addCustomCommFilter(after);
            }
            if (CollectionUtils.isNotEmpty(memberConditions)) {
              CustomF7utils
                  .loadSelectedData(memberConditions, f8Param, getModelCacheHelper().getDimension(dimNumber));
            }
            if(StringUtils.isNotEmpty(key)) {
              f8Param.setViewSign(key);
              CustomF7utils
                      .loadCacheSelectedData(this.getView(),f8Param);
            }
            // In view mode the picker is limited to the scheme's quoted members.
            if (!isEditSchemeMode()) {
              addFilterByScheme(dimNumber, f8Param);
            }
            // The control key is the callback action id, so closedCallBack's default branch
            // handles the result.
            NewF7Utils.openF8(getView(), f8Param, new CloseCallBack(this, key));
          }
        }
        break;
    }
  }

  private void clickBtnOK() {
    refreshSpread();
  }


    private List<MemberCondition> getConList(List<MemberCondition> memberConditions, Map<String, Object> config,
        String key) {
        // The config key is derived from the control key through the multi-select map; a member
        // list under it, as a JSON string or a list, adds one condition per member.
        String f7key = this.getF7KeyDimMapMul().get("ebf7_page_" + this.getF7KeyDimMapMul().get(key));
        Object value;
        if (config.containsKey(f7key)) {
            List<Map<String, String>> valueList = null;
            value = config.get(f7key);
            if (value instanceof String) {
                valueList = (List<Map<String, String>>) SerializationUtils.fromJsonString((String)value, List.class);
            } else if (value instanceof List) {
                valueList = (List<Map<String, String>>)value;
            }
            if (valueList != null) {
                for (Map<String, String> mem : valueList) {
                    MemberCondition memberCondition = new MemberCondition();
                    memberCondition.setId(mem.get("id"));
                    memberCondition.setNumber(mem.get("number"));
                    memberCondition.setName(mem.get("name"));
                    memberCondition.setRange(mem.get("scope"));
                    memberConditions.add(memberCondition);
                }
            }
        }
        return memberConditions;
    }

    @Override
    public Map<String, Long> getDimensionViews() {
        // Order: the instance field, the cached JSON, then the manager's own map, which is then
        // shared so later puts also change the manager.
        if ((dimemsionViews == null)) {
            String cachedJson = getCache("dimemsionViews");
            if (StringUtils.isNotEmpty(cachedJson)) {
                dimemsionViews = (Map<String, Long>)SerializationUtils.fromJsonString(cachedJson, Map.class);
            }
            if (dimemsionViews == null) {
                dimemsionViews = getSpreadManager().getDimemsionViews();
            }
        }
        // An empty map is filled with the dataset's views.
        if (CollectionUtils.isEmpty(dimemsionViews)) {
            Map<String, Long> viewsByDataSet = getModelCacheHelper().getViewsByDataSet(getDatasetId());
            if (viewsByDataSet != null) {
                for (Map.Entry<String, Long> dimView : viewsByDataSet.entrySet()) {
                    dimemsionViews.put(dimView.getKey(), dimView.getValue());
                }
            }
        }
        return dimemsionViews;
    }

    private void cacheDimensionViews(String key, Long viewId) {
        if (StringUtils.isNotEmpty(key)) {
            dimemsionViews = getDimensionViews();
            if (dimemsionViews == null) {
                dimemsionViews = new HashMap<>(16);
            }
            // Zero or null removes the dimension's view, so the default applies again.
            if (viewId == null || viewId == 0L) {
                dimemsionViews.remove(key);
            } else {
                dimemsionViews.put(key, viewId);
            }
            setCache("dimemsionViews", SerializationUtils.toJsonString(dimemsionViews));
        }
    }

    @Override
    public Map<String, Long> getEntryDimensionViews() {
        if (entryDimemsionViews != null) {
            return entryDimemsionViews;
        }
        // Keys are "<dim>_<entryId>" for card columns and "<dim>_<col_index1>" for second-page
        // rows.
        String cachedJson = getCache("entryDimemsionViews");
        if (StringUtils.isNotEmpty(cachedJson)) {
            entryDimemsionViews = (Map<String, Long>)SerializationUtils.fromJsonString(cachedJson, Map.class);
        }
        if (entryDimemsionViews == null) {
            entryDimemsionViews = new HashMap<>(16);
        }
        return entryDimemsionViews;
    }

    private void cacheEntryDimensionViews(String key, Long viewId) {
        if (StringUtils.isNotEmpty(key)) {
            entryDimemsionViews = getEntryDimensionViews();
            if (entryDimemsionViews == null) {
                entryDimemsionViews = new HashMap<>(16);
            }
            // Same removal rule as cacheDimensionViews.
            if (viewId == null || viewId == 0L) {
                entryDimemsionViews.remove(key);
            } else {
                entryDimemsionViews.put(key, viewId);
            }
            setCache("entryDimemsionViews", SerializationUtils.toJsonString(entryDimemsionViews));
        }
    }

    @Override
    public Map<String, String> getColIndexNameMap() {
        if (colIndexNameMap == null) {
            // Rebuilt from the card's data columns and cached, then read back from that cache.
            cacheColIndexNameMap(getModel().getEntryEntity("entryentity"), false, true);
            String cachedIndexNameJson = getCache("colIndexNameMap");
            String cachedNameIndexJson = getCache("colNameIndexMap");
            if (StringUtils.isNotEmpty(cachedIndexNameJson)) {
                colIndexNameMap = (Map<String, String>)SerializationUtils.fromJsonString(cachedIndexNameJson, Map.class);
                colNameIndexMap = (Map<String, String>)SerializationUtils.fromJsonString(cachedNameIndexJson, Map.class);
            }
        }
        return colIndexNameMap;
    }

    private Map<String, String> cacheColIndexNameMap(DynamicObjectCollection entryentity, boolean isFromDB,
        boolean isOnlyDataCol) {
        if (entryentity != null) {
            colIndexNameMap = new HashMap<>(16);
            colNameIndexMap = new HashMap<>(16);
            // Stored rows and form rows use different field names; e.g. a stored row {id:"7",
            // colname:"Plan"} gives {"7":"Plan"} and {"Plan":"7"}.
            String colName = isFromDB ? "colname" : "col_name";
            String colType = isFromDB ? "coltype" : "col_type";
            for (DynamicObject entry : entryentity) {
                if (isOnlyDataCol && entry.getInt(colType) != DataRowEnum.DATA.getIndex()) {
                    continue;
                }
                colNameIndexMap.put(entry.getString(colName), entry.getString("id"));
                colIndexNameMap.put(entry.getString("id"), entry.getString(colName));
            }
            setCache("colIndexNameMap", SerializationUtils.toJsonString(colIndexNameMap));
            setCache("colNameIndexMap", SerializationUtils.toJsonString(colNameIndexMap));
        } else {
            // A null collection clears both maps and their cache entries.
            setCache("colIndexNameMap", null);
            setCache("colNameIndexMap", null);
            colIndexNameMap = null;
            colNameIndexMap = null;
        }
        return colIndexNameMap;
    }

    private void clearCacheColIndexNameMap() {
        this.cacheColIndexNameMap(null, false, false);
    }

    /**
     * 重构列表达式
     */
    private Map<String, String> rebuildExpression() {
        String expr;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (entryEntity == null) {
            return null;
        }
        colIndexNameMap = cacheColIndexNameMap(entryEntity, false, true);
        Set<String> validCols = null;
        if (colIndexNameMap != null) {
            // Expressions refer to data columns as "A" plus the entry id, e.g. "A123".
            validCols = colIndexNameMap.keySet().stream().map(e -> "A" + e).collect(Collectors.toSet());
        }
        int size = entryEntity.size();
        for (int i = 0; i < size; i++) {
            // Only formula columns are rewritten, so a renamed data column shows its new name in
            // their display text.
            if (((DynamicObject)entryEntity.get(i)).getInt("col_type") == DataRowEnum.DATA.getIndex()) {
                continue;
            }
            expr = ((DynamicObject)entryEntity.get(i)).getString("col_expr");
            if (StringUtils.isNotEmpty(expr)) {
                getModel().setValue("col_expr", DiffAnalyzeHelper.updateExpression(expr, validCols), i);
                getModel().setValue("col_exprdisplay",
                    DiffAnalyzeHelper.updateExpressionDisplay(expr, colIndexNameMap, "A"), i);
            }
        }
        return colIndexNameMap;
    }

    /**
     * 校验列是否被引用
     */
    private boolean checkColReference(String colIndex) {
        String expr;
        if (StringUtils.isNotEmpty(colIndex)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            int size = entryEntity.size();
            for (int i = 0; i < size; i++) {
                if (((DynamicObject)entryEntity.get(i)).getInt("col_type") == DataRowEnum.DATA.getIndex()) {
                    continue;
                }
                expr = ((DynamicObject)entryEntity.get(i)).getString("col_expr");
                // A plain text containment test on the stored expression.
                if (StringUtils.isNotEmpty(expr) && expr.indexOf(colIndex) != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object oldVal = e.getChangeSet()[0].getOldValue();
        Object newVal = e.getChangeSet()[0].getNewValue();
        if ("dataset".equals(key) && newVal != null) {
            // The field is set first so getDatasetId returns the new id during the rebuild below.
            setDatasetId(((DynamicObject)newVal).getLong("id"));
            // A different business model makes earlier F7 selections invalid, so they are cleared.
            if (oldVal instanceof DynamicObject
                && ((DynamicObject)oldVal).getLong("businessmodel_id") != ((DynamicObject)newVal).getLong("businessmodel_id")) {
                clearCacheF7Select(null);
            }
            // Full reset in order: dragged row dimension, scheme dimensions, manager and scheme
            // config, then views, page panel and spread.
            setCachedRowDimension(null);
            cacheSchemeDims(null);
            resetSpreadManager();
            clearCachedSchemeConfig();
            initDimensionViewsFromDataSet();
            initDimensionViewsFromSchemeConfig();
            refreshPageViewPanel(true);
            refreshSpread();
        } else if ("model".equals(key)) {
            // Clearing the model is refused: the old value is written back without a change event.
            if (newVal == null && oldVal != null) {
                if (oldVal instanceof DynamicObject) {
                    EntityUtils.setDataWithOutPropertychanged(getModel(), key, ((DynamicObject)oldVal).getLong("id"));
                } else {
                    EntityUtils.setDataWithOutPropertychanged(getModel(), key, IDUtils.toLong(oldVal));
                }
                getView().updateView(key);
                return;
            }
            if (newVal instanceof DynamicObject) {
                Long modelId = ((DynamicObject)newVal).getLong("id");
                // The cache is written first since getModelId reads only the cache.
                setCache("KEY_MODEL_ID", String.valueOf(modelId));
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                this.clearCacheF7Select(null);
                DynamicObject defaultDS = DataSetServiceHelper.loadDefault(modelId);
                Long defaultSchemeId = null;
                Long defaultDSId = defaultDS != null ? defaultDS.getLong("id") : 0L;
                List<DynamicObject> defaultSchemes = DiffAnalyzeHelper.ensureDefaultSchemes(modelId);
                DynamicObject defaultScheme = null;
                // 针对模型切换 获取对应模型下默认数据集的默认方案
                if (defaultSchemes != null) {
                    for (DynamicObject dynamicObject : defaultSchemes) {
                        // Picks the default scheme whose dataset is the model's default dataset.
                        if (defaultDSId - dynamicObject.getLong("dataset") == 0) {
                            defaultScheme = dynamicObject;
                            break;
                        }

                    }
                }
                // 针对模型切换 但方案中没有与模型相匹配的默认方案
                if (defaultScheme == null) {
                    defaultScheme =
                        DiffAnalyzeHelper.getOrCreateDefaultSchemeConfig(getModelId(), defaultDS != null ? defaultDS.getLong("id") : 0L);
                }
                if (defaultScheme != null) {
                    defaultSchemeId = defaultScheme.getLong("id");
                    getModel().setValue("analyzescheme", defaultSchemeId);
                }
            }
        } else if ("analyzescheme".equals(key)) {
            // Clearing the scheme is refused the same way.
            if (newVal == null && oldVal != null) {
                if (oldVal instanceof DynamicObject) {
                    EntityUtils.setDataWithOutPropertychanged(getModel(), key, ((DynamicObject)oldVal).getLong("id"));
                } else {
                    EntityUtils.setDataWithOutPropertychanged(getModel(), key, IDUtils.toLong(oldVal));
                }
                getView().updateView(key);
                return;
            }
            if (newVal instanceof DynamicObject) {
                // 选择方案时需要清除缓存中存在的方案配置
                this.clearCachedSchemeConfig();
                long dsBefore = getDatasetId();
                final Object datsetbj = ((DynamicObject)newVal).getLong("dataset.id");
                Long datasetid = datsetbj == null ? null : (Long)datsetbj;
                boolean isDsChanged = (datasetid != null) && (datasetid != dsBefore);
                // 方案更改后 将数据集字段赋值新的数据集
                getModel().setValue("dataset", datasetid);
                // The reset below runs only when the scheme keeps the current dataset.
                if (!isDsChanged) {
                    cacheSchemeDims(null);
                    resetSpreadManager();
                    initDimensionViewsFromDataSet();
                    initDimensionViewsFromSchemeConfig();
                    refreshPageViewPanel(true);
                    refreshSpread();
                }
            }
            // A scheme received through sharing cannot be saved over.
            this.getView().setEnable(!this.isEnjoyedScheme(), "btn_savescheme");
        } else if (isF7Key(key)) {
            // Second-page F7s store the choice per column index, taking the row from the last cell
            // click or else from the card selection.
            if (key.endsWith("_p1")) {
                String selectRowCache = getPageCache().get("selectRow");
                if (selectRowCache != null) {
                    int row = Integer.parseInt(selectRowCache);
                    Object colIndex = getModel().getValue("col_index1", row);
                    if (colIndex instanceof String) {
                        cacheF7Select(key, (String)colIndex, newVal);
                    }
                } else {
                    int[] selecteRows = ((CardEntry)this.getView().getControl("entryentity1")).getSelectRows();
                    if (selecteRows != null && selecteRows.length > 0) {
                        int row = selecteRows[0];
                        Object colIndex = getModel().getValue("col_index1", row);
                        if (colIndex instanceof String) {
                            cacheF7Select(key, (String)colIndex, newVal);
                        }
                    }
                }
            } else if (key.endsWith("_mul")) {
                // The multi-select value is already in the cache; an empty new value is reverted
                // without an event.
                cacheF7Select(key, null, this.getCache(key));
                if (newVal instanceof String && StringUtils.isEmpty((String)newVal)) {
                    EntityUtils.setDataWithOutPropertychanged(getModel(), key, oldVal);
                    getView().updateView(key);
                }
            } else if (key.startsWith("ebf7_page_")) {
                // 针对对应的维度 自动解析一个正确选中位置进行刷新
                if (newVal instanceof String && StringUtils.isEmpty((String)newVal)) {
                    cacheF7Select(key, null, newVal);
                } else {
                    String cacheValue = getCache(key);
                    String currentDimNumber = getCurrentDimNumber(key);
                    if (StringUtils.isNotEmpty(cacheValue) && StringUtils.isNotEmpty(currentDimNumber)) {
                        Long viewId = IDUtils.toLong(getConfigMap().get(currentDimNumber + "viewId"));
                        List<Map<String, String>> list =
                            (List<Map<String, String>>)SerializationUtils.fromJsonString(cacheValue, List.class);
                            if (CollectionUtils.isNotEmpty(list)) {
                                // key is renamed to the page F7 key, so the refresh below takes
                                // the single-member path.
                                key = "ebf7_" + key.replace("ebf7_page_", "") + "_p";
                                Set<Member> memberSet = DiffAnalyzeHelper.resolveHasPermMember(getModelCacheHelper(), getBusModelId(), currentDimNumber, viewId, list);
                                if (CollectionUtils.isNotEmpty(memberSet)) {
                                    cacheF7Select(key, null, memberSet.iterator().next().getId());
                                } else {
                                    cacheF7Select(key, null, "");
                                }
                            }
                    }
                }
            } else {
                cacheF7Select(key, null, newVal);
            }
            // 所有成员改变完成后再刷新所有数据
            if (!this.isEditSchemeMode()) {
                // In view mode a multi-select change rebuilds the spread, since it changes the
                // columns; other F7s update the common dimensions and refetch data.
                if (key.endsWith("_mul")) {
                    this.clickBtnOK();
                } else {
                    getSpreadManager().setCommonDimension(getCommonDimension());
                    refreshCellData(true);
                }
            }
        }
        // 重命名列名称
        else if ("col_name".equals(key)) {
            // 重新构造表达式
            rebuildExpression();
        } else if ("account_range".equals(key) && (newVal == null || StringUtils.isEmpty(String.valueOf(newVal)))){
            setCache(key, null);
        }
    }

    protected void initDimensionViewsFromDataSet() {
    }

    /**
     * 取默认维度成员
     */
    private Map<String, Long> getDefaultDimMember(String dimensionNumber, Integer colIndex) {
        // Rebuilt when missing or when a column-specific key is absent; a rebuild replaces every
        // earlier default.
        if (defaultDimMember == null || colIndex != null && !defaultDimMember.containsKey(dimensionNumber + colIndex)) {
            defaultDimMember = new HashMap<>(16);
            UserRememberEntity userRemember =
                UserRememberService.getInstance().getUserRemember(getUserRememberKey(), getKeyGroup());
            Map<String, String> userRememberMap = new HashMap<>(16);
            if (userRemember != null) {
                String value = userRemember.getValue();
                if (StringUtils.isNotEmpty(value)) {
                    userRememberMap = (Map<String, String>) JSONUtils.parse(value, Map.class);
                }
            }
            List<Dimension> dimensionList = getAllDimension();
            String dimNumber = null;
            String rowDimension = getCurrentRowDimension();
            String colDimension = getCurrentColDimension();
            Map<String, List<Map<String, String>>> memberQuotes = this.getSchemeConfig().getMulF7MemberQuotes();
            for (Dimension dimension : dimensionList) {
                dimNumber = dimension.getNumber();
                if ((rowDimension != null && rowDimension.equals(dimNumber))
                    || (colDimension != null && colDimension.equals(dimNumber))) {
                    continue;
                }
                String key = dimNumber;
                // The dimension asked about gets a column-specific key, e.g. "Version2".
                if (dimensionNumber.equals(dimNumber) && colIndex != null) {
                    key += colIndex;
                }
                if (!defaultDimMember.containsKey(key)) {
                    Long viewId = IDUtils.toLong(getConfigMap().get(dimNumber + "viewId"));
                    List<Map<String, String>> memberQuote = memberQuotes.get(dimNumber.toLowerCase(Locale.ROOT));
                    String cacheNumber = "";
                    if (userRememberMap != null && userRememberMap.containsKey(key)) {
                        cacheNumber = userRememberMap.get(key);
                    }
                    Member member = null;
                    // 解析方案中配置的成员到对应格子
                    if (CollectionUtils.isNotEmpty(memberQuote) && colIndex == null) {
                        Set<Member> memberSet = DiffAnalyzeHelper.resolveHasPermMember(getModelCacheHelper(), getBusModelId(),
                            dimNumber, viewId,
                            memberQuote);
                        // 获取缓存的成员
                        String finalCacheNumber = cacheNumber;
                        Optional<Member> any = memberSet.stream()
                                .filter(_member -> Objects.equals(_member.getNumber(), finalCacheNumber))
                                .findAny();
                        // 获取有权限成员 若缓存进行了缓存 则取缓存
                        member = any.orElseGet(() -> memberSet.isEmpty() ? null : memberSet.iterator().next());
                    } else {
                        // Otherwise the remembered number is used when permitted, then the
                        // dimension's default member.
                        member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimNumber, viewId, cacheNumber);
                        if (member == null) {
                            member = getDefaultDimMember(dimension);
                        }
                    }
                    if (member != null) {
                        defaultDimMember.put(key, member.getId());
                    }
                }
            }
            // 实体默认有币种本位币
            if (defaultDimMember.containsKey(SysDimensionEnum.Entity.getNumber())
                && (userRememberMap == null || !userRememberMap.containsKey(SysDimensionEnum.Currency.getNumber()))) {
                try (DataSet ds = DB.queryDataSet(this.getClass()
                    .getName(), DBRoute.of("epm"), "select fcurrencyid from t_eb_structofent where fmodelid = ? and fid = ? ",
                        new Object[] {getModelId(), defaultDimMember.get(SysDimensionEnum.Entity.getNumber())})) {
                    while (ds.hasNext()) {
                        Long fcurrencyid = ds.next().getLong("fcurrencyid");
                        if (IDUtils.isNotNull(fcurrencyid)) {
                            defaultDimMember.put(SysDimensionEnum.Currency.getNumber(), fcurrencyid);
                            if(colIndex != null){
                                defaultDimMember.put(SysDimensionEnum.Currency.getNumber()+colIndex, fcurrencyid);
                            }
                        }
                    }
                }
            }
        }
        return defaultDimMember;
    }

    /**
     * F7控件选择的成员缓存
     */
    private Map<String, String> cacheF7Select = null;

    @Override
    public Long getF7Value(String ctrlKey, String dimNumber, String entryRow, Integer colIndex) {
        Long value = null;
        if (ctrlKey != null) {
            if (cacheF7Select == null) {
                cacheF7Select = getCacheF7Select();
            }
            // Any cached selection means only cached keys are used; a missing key leaves value
            // null for the default below.
            if (cacheF7Select.size() > 0) {
                if (entryRow != null) {
                    value = IDUtils.toLong(cacheF7Select.get("lastselect_" + entryRow + ctrlKey));
                } else {
                    value = IDUtils.toLong(cacheF7Select.get("lastselect_" + ctrlKey));
                }
            } else {
                List<Map<String, String>> list = null;
                Object config;
                // With no cache at all, the first member of the scheme's configured list is used,
                // looked up without view.
                Map<String, Object> map = getConfigMap();
                config = map.get(getF7KeyDimMapMul().get("ebf7_page_" + dimNumber));
                if (config instanceof String && StringUtils.isNotEmpty((String)config)) {
                    list = (List<Map<String, String>>)SerializationUtils.fromJsonString((String)config, List.class);
                } else if (config instanceof List) {
                    list = (List<Map<String, String>>)config;
                }
                if (list != null) {
                    value = IDUtils.toLong(getModelCacheHelper().getMember(dimNumber, null, list.get(0).get("number")).getId());
                }
            }
        }
        // Falls back to the default member for the dimension, or for the dimension and column.
        if (IDUtils.isNull(value) && dimNumber != null) {
            defaultDimMember = getDefaultDimMember(dimNumber, colIndex);
            if (defaultDimMember != null && dimNumber != null) {
                value = colIndex == null ? defaultDimMember.get(dimNumber) : defaultDimMember.get(dimNumber + colIndex);
            }
        }
        return value;
    }

    protected void refreshPageViewPanel(boolean userCache){
        List<Dimension> dimensionList = getAllDimension();
        List<String> pageDimNums = new LinkedList<>();

        scheme = getSchemeConfig();

        String dimNumber = null;
        String rowDimension = getCurrentRowDimension();
        String colDimension = getCurrentColDimension();
        for(Dimension dimension : dimensionList){
            dimNumber = dimension.getNumber();
            // Page dimensions here include scheme dimensions; those are hidden further down.
            if((rowDimension != null && rowDimension.equals(dimNumber)) || (colDimension != null && colDimension.equals(dimNumber))){
                continue;
            }
            pageDimNums.add(dimNumber);
        }
        // Dropped so the key maps are rebuilt for the current dataset's dimensions.
        clearF7KeyDimMapCache();
        Map<String, String> f7Map = getF7KeyDimMap();
        Map<String, String> dimNames = getDimNamesMap();
        Set<String> visibleKeys = new HashSet<>(pageDimNums.size());
        Set<String> disableKeys = new HashSet<>(pageDimNums.size());
        Set<String> hideDims = getHideDimensions();
        // Every page and multi-select control is hidden first, then only the needed ones are
        // shown.
        getView().setVisible(false, F7_KEYS_PAGE);
        getView().setVisible(false, MULTI_SELECT_KEYS);
        getModel().beginInit();
        for(String dimNum : pageDimNums){
            String f7Key = f7Map.get(dimNum);
            if(!hideDims.contains(dimNum)){
                visibleKeys.add(f7Key);
            }

            // Each page F7 gets the cached, configured or default member.
            getModel().setValue(f7Key, getF7Value(f7Key, dimNum, null, null));
            BasedataEdit basedataEdit = getView().getControl(f7Key);
            basedataEdit.setCaption(new LocaleString(dimNames.get(dimNum)));
        }

        refreshPageViewPanle2(scheme);
		
		  // 设置维度控件属性
        setEntryEntityItemProps();
		 
        // A dimension fixed in any data column hides and disables its page F7.
        if(null!=scheme) {
            for(DiffAnalyzeScheme.DiffAnalyzeColumn diffAnalyzeColumn :scheme.getAnalyzeColumns()){
                for(Map.Entry<String, String>entry:diffAnalyzeColumn.getDataRow().getMetas().entrySet()){
                    String f7Key = f7Map.get(entry.getKey());
                    if(f7Key!=null&& StringUtils.isNotEmpty(entry.getValue())){
                        disableKeys.add(f7Key);
                    }
                }
            }
        }
       
        getModel().endInit();
        if(colDimension != null){
            Map<String, String> configMap = new HashMap<>(8);;
            List<kd.epm.eb.common.model.Member> members = null;
            String value = getCacheF7Select().get("lastselect_" + getF7KeyDimMapMul().get(colDimension));
            // The scheme's configured column members are used when asked to ignore the cache or
            // when the cached value is empty or "[]".
            if((!userCache || StringUtils.isEmpty(value) || "[]".equals(value))&& scheme != null && StringUtils.isNotEmpty(scheme.getConfigJson())){
                configMap = (Map<String, String>) SerializationUtils.fromJsonString(scheme.getConfigJson(), Map.class);
                value = configMap.get("ebf7_page_" + colDimension.toLowerCase(Locale.ROOT));
            }
            if(StringUtils.isNotEmpty(value)){
                members = new LinkedList<kd.epm.eb.common.model.Member>();
                Set<String> hasAddNumber = new HashSet<>(16);
                List<Map<String, String>> valueList = (List<Map<String, String>>) SerializationUtils.fromJsonString(value, List.class);
                // configMap is filled only in the scheme branch, so a cached selection falls back
                // to the dimension's current view.
                Long viewId = IDUtils.toLong(configMap.get(colDimension + "viewId"));
                if(IDUtils.isNull(viewId)){
                    viewId = getDimensionViews().get(colDimension);
                }
                for(Map<String, String> memb : valueList){
                    List<Member> memberList = getModelCacheHelper().getMember(colDimension, viewId, memb.get("number"), 
                    		                                                 Integer.parseInt(memb.get("scope")));
                    if(CollectionUtils.isNotEmpty(memberList)){
                    	
                        for(Member member : memberList){
                        	
                            // Each member number is added once, as a single member with ONLY
                            // range.
                            if(hasAddNumber.add(member.getNumber())){
                            	
                                kd.epm.eb.common.model.Member modelMember = kd.epm.eb.common.model.Member.loadFormCache(member);
                                modelMember.setRange(RangeEnum.ONLY.getIndex());;
                                members.add(modelMember);
                            }
                        }
                    }
                }
            }else{
                // Without any selection the columns are the root's direct children, or all its
                // descendants when it has no direct ones.
                Member rootMember = getModelCacheHelper().getRootMember(colDimension, getDimensionViews().get(colDimension));
                List<Member> cacheMembers = DiffAnalyzeHelper.getMember(getDatasetId(), getModelCacheHelper(), getMemberPerm(), 
                		                                              colDimension, spreadManager.getDimemsionViews().get(colDimension), 
                                                                      rootMember.getNumber(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                if(cacheMembers == null || cacheMembers.isEmpty()){
                    cacheMembers = DiffAnalyzeHelper.getMember(getDatasetId(), getModelCacheHelper(), getMemberPerm(), 
                            colDimension, spreadManager.getDimemsionViews().get(colDimension), 
                              rootMember.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
                }
                if(cacheMembers != null && !cacheMembers.isEmpty()){
                    members = new LinkedList<>();
                    for (Member m : cacheMembers){
                        members.add(kd.epm.eb.common.model.Member.loadFormCache(m));
                    }
                }
            }
            // Goes through setMultiSelectMembers, which falls back to defaults when members is
            // null.
            setMultiSelectMembers(colDimension, members);
            visibleKeys.add("ebf7_" + colDimension.toLowerCase() + "_mul");
        }
        updateByWhichDimLabels();
        updateByWhichDimLabel(colDimension);

        // Display settings are cached for invokeSpreadJson to read.
        cacheMemberDisplayType(Integer.parseInt(getDefMemberDisplay()));
        cacheHideEmptyRows("2".equals(getDefEmptyrowDisplay()));
        cacheDataUnit(getDefUnitDisplay());

        getView().setVisible(true, visibleKeys.toArray(new String[]{}));
        getView().setEnable(true, visibleKeys.toArray(new String[]{}));
        // Disabled keys are hidden after the visible set is shown, so they win.
        if(disableKeys.size()>0){
            getView().setVisible(false, disableKeys.toArray(new String[]{}));
            getView().setEnable(false, disableKeys.toArray(new String[]{}));
        }
        getView().updateView("dimspanel");

        // The shown page controls are cached as JSON.
        setCache("VISIBLE_F7KEYS", SerializationUtils.toJsonString(visibleKeys));
    }

    /**
     * 按维度名称设置各维度控件的空值提示、拖拽和自定义维度标题
     */
    private void setEntryEntityItemProps() {
        dimNamesMap = getDimNamesMap();
        dimCtrlKeyMap = getDimCtrlKeyMap();
        if(dimNamesMap != null) {
            for(Map.Entry<String, String> entry : dimNamesMap.entrySet()) {
                String dimNumber = entry.getKey();
                String dimName = entry.getValue();
                String dimKey = dimCtrlKeyMap.get(dimNumber);
                // Each dimension's controls show its name as empty tip and stay draggable;
                // customize controls also get it as caption.
                Map<String, Object> prop = new HashMap<>(4);
                Map<String, Object> itemprop = new HashMap<>(1);
                itemprop.put("emptytip", new LocaleString(dimName));
                prop.put("item", itemprop);
                prop.put("draggable", true);
                if(dimKey.startsWith("customize")) {
                    prop.put("caption", new LocaleString(getDimNamesMap().get(dimNumber)));
                }
                getView().updateControlMetadata("ebf7_" + dimKey + "_p", prop);
                getView().updateControlMetadata("ebf7_" + dimKey + "_mul", prop);
                getView().updateControlMetadata("ebf7_" + dimKey + "_p1", prop);
                getView().updateControlMetadata("col_" + dimKey, prop);
            }
        }
    }

    /**
     * 根据方案中数据列配置的维度成员，刷新第二页维度面板（entryentity1）
     */
    private void refreshPageViewPanle2(DiffAnalyzeScheme scheme) {
        //没有配置，隐藏面板
        if(scheme==null||scheme.getAnalyzeColumns()==null) {
            getView().setVisible(false, new String[] { "entryentity1panel" });
            return;
        }
        // Only data columns get a second-page row.
        List<DiffAnalyzeScheme.DiffAnalyzeColumn> dataCols = scheme.getAnalyzeColumns().stream().filter(c->c.getDataRow().getDataRowType().getIndex()==DataRowEnum.DATA.getIndex()).collect(Collectors.toList());
        boolean hasF7=dataCols.stream().anyMatch(d->d.getDataRow().getMetas().size()>0);
        if(!hasF7) {
            getView().setVisible(false, new String[] { "entryentity1panel" });
            return;
        }
        getView().setVisible(true, new String[] { "entryentity1panel" });
        //有配置，分组是数据列，维度成员取到配置
        modelCacheHelper = getModelCacheHelper();
        dimCtrlKeyMap = getDimCtrlKeyMap();
        Member member = null;
        Set<String> visibleKeys = new HashSet<>(16);
        Set<String> hideDims = getHideDimensions();
        Set<String> schemeDims=new HashSet<>(16);
        Set<String> allDimNumbers = getAllDimension().stream().map(e->e.getNumber()).collect(Collectors.toSet());
        int size = dataCols.size();
        IDataModel dataModel = getModel();
        // Rows are recreated before beginInit here.
        dataModel.deleteEntryData("entryentity1");
        dataModel.batchCreateNewEntryRow("entryentity1", size);
        dataModel.beginInit();
        boolean isNeedCacheScheme=false;
        for(int i=0;i<size;i++) {
            DiffAnalyzeScheme.DiffAnalyzeColumn col = dataCols.get(i);
            IDataRow dataRow = col.getDataRow();
            dataModel.setValue("col_name1", col.getDisplayName(), i);
            dataModel.setValue("col_index1", dataRow.getIndex(), i);
            Map<String, String> colConfigMap = dataRow.getMetas();
            for (Map.Entry<String, String> e : colConfigMap.entrySet()) {
                String metaKey = e.getKey();
                String metaValue = e.getValue();
                if(!allDimNumbers.contains(metaKey)) {
                    continue;
                }
                String ctrlKey = "ebf7_" + dimCtrlKeyMap.get(metaKey) + "_p1";
                // A second-page dimension takes the user's cached or default choice for that
                // column.
                if ("_SECOND_PAGE".equals(metaValue)) {
                    schemeDims.add(metaKey);
                    dataModel.setValue(ctrlKey, getF7Value(ctrlKey, metaKey, dataRow.getIndex(), i), i);
                } else if(metaValue!=null&&!metaKey.startsWith("_DIMVIEW_")) {
                    schemeDims.add(metaKey);
                    String viewId=null;
                    if((viewId=colConfigMap.get("_DIMVIEW_" + metaKey))!=null) {
                        if(IDUtils.isNotNull(IDUtils.toLong(viewId))) {
                            boolean exists = QueryServiceHelper.exists("eb_dimensionview", IDUtils.toLong(viewId));;
                            if(exists) {
                                member = modelCacheHelper.getMember(metaKey, IDUtils.toLong(viewId), metaValue);
                            }else {
                                member = modelCacheHelper.getMember(metaKey, null, metaValue);
                            }
                        }else {
                            member = modelCacheHelper.getMember(metaKey, null, metaValue);
                        }
                    }else {
                        member = modelCacheHelper.getMember(metaKey, null, metaValue);
                    }
                    // A permitted fixed member is shown and locked.
                    if (null != member  && !getMemberPerm().isNoperm(metaKey, metaValue, IDUtils.toLong(viewId))){
                        dataModel.setValue(ctrlKey, member.getId(), i);
                        getView().setEnable(false, i,new String[] { ctrlKey });
                    } else {
                        // Otherwise the user's choice is shown, and its number replaces the
                        // configured one in the scheme's metas.
                        Long memberId=getF7Value(ctrlKey, metaKey, dataRow.getIndex(), i);
                        //获取用户缓存的成员
                        if(IDUtils.isNotNull(memberId)) {
                            dataModel.setValue(ctrlKey, memberId, i);
                            Member member1 = null;
                            if(IDUtils.isNotNull(IDUtils.toLong(viewId))){
                                member1 = getModelCacheHelper().getMember(metaKey, IDUtils.toLong(viewId), memberId);
                            }else{
                                Dimension dimension = getModelCacheHelper().getDimension(metaKey);
                                member1 = dimension.getStructOfMember(memberId);
                            }
                            if(member1!=null) {
                                isNeedCacheScheme=true;
                                //替换
                                col.getDataRow().getMetas().put(metaKey, member1.getNumber());
                            }
                        }
                    }
                }
                if(!hideDims.contains(metaKey)) {
                    visibleKeys.add(ctrlKey);
                }
            }
        }
        dataModel.endInit();
        // The changed scheme is cached again so refreshMetas sees the substituted members.
        if(isNeedCacheScheme) {
            getPageCache().put("scheme_config_cache_key", SerializationUtils.serializeToBase64(scheme));
        }
        // Overwrites the cached scheme dimensions with the ones found here.
        cacheSchemeDims(schemeDims);
        CardEntry cardEntry = getView().getControl("entryentity1");
        for(int i=0;i<size;i++) {
            cardEntry.setChildVisible(false, i, F7_KEYS_PAGE1);
            cardEntry.setChildVisible(true, i, visibleKeys.toArray(new String[] {}));
        }
        getView().updateView("entryentity1");

    }

    public String getSelectedEntryId(String entryentityKey,String field,int index) {
        Control control = (Control)this.getControl(entryentityKey);
        // Only EntryGrid controls are read; anything else, or an index past the end, gives null.
        if (control instanceof EntryGrid) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entryentityKey);
            if (entryentity != null && entryentity.size() > index) {
                return ((DynamicObject)entryentity.get(index)).getString(field);
            }
        }
        return null;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // A deleted or unshared scheme cancels the F7.
        if(check()){
            e.setCancel(true);
            return;
        }
        int row=e.getRow();
    	String controlKey = e.getProperty().getName();

        String dimNumber = getCurrentDimNumber(controlKey);;
        String sign=controlKey;

        if(dimNumber != null && controlKey != null && (controlKey.startsWith("ebf7_") || controlKey.startsWith("col_"))){
            String entryId=null;
            // Per-row F7s add the entry id or col_index1 to the sign, so each row keeps its own
            // cached choice.
            if(isSchemeDimF7(controlKey)) {
                entryId=getSelectedEntryId("entryentity", "id", row);
            }else if(isSecondPageDimF7(controlKey)) {
                entryId=getSelectedEntryId("entryentity1", "col_index1", row);
            }
            if(entryId!=null) {
                sign=controlKey+entryId;
            }
            e.getFormShowParameter().getCustomParams().put("sign", sign);

            Long modelId = getModelId();
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBusModelId());
            if ("Account".equals(dimNumber)){
                Long datasetId = getDatasetId();
                f7Param.setDatasetId(datasetId);
            } else if ("AuditTrail".equals(dimNumber)) {
                f7Param.setShowNotEnable(true);
                f7Param.setHideDecompose(false);
            } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)){
                f7Param.addCustomFilter(new QFilter("datatype", "in", new String[]{"1", "2"}));
            }else if(DimensionViewServiceHelper.hasView(dimNumber)){
                String viewIdKey=dimNumber + "viewId";
                String viewIdValue=null;
                Long viewId=0L;;
                // Per-row F7s use the column's view; page F7s use the cached "<dim>viewId".
                if(isSchemeDimF7(controlKey)||isSecondPageDimF7(controlKey)) {
                    viewId=this.getEntryDimensionViews().get(dimNumber+"_"+entryId);
                }else if((viewIdValue=this.getPageCache().get(viewIdKey))!=null) {
                    viewId=IDUtils.toLong(viewIdValue);
                }

                // Fallback order: the scheme's saved view, then getViewId, then the dataset's view
                // when that id is not in eb_dimensionview.
                if(IDUtils.isNull(viewId)) {
                    viewId = IDUtils.toLong(getConfigMap().get(viewIdKey));//如果模板上有存，优先取
                    if(IDUtils.isNull(viewId)) {
                        viewId=getViewId(dimNumber);
                    }
                    // 查询视图id是否有效
                    boolean exists = QueryServiceHelper.exists("eb_dimensionview", viewId);
                    // 如果不存在，则按数据集取视图
                    if(!exists){
                        viewId=getModelCacheHelper().getViewByDataSetAndDimNumber(getDatasetId(), dimNumber);
                    }
                }

                f7Param.setViewId(viewId);
            }

            //非方案编辑模式且非第二页控件时，按方案过滤
            if(!isEditSchemeMode() && !controlKey.endsWith("_p1")){
                addFilterByScheme(dimNumber, f7Param);
            }
            f7Param.setEnableView(true);
            NewF7Utils.openF7(e, f7Param);

        }else if("model".equals(controlKey)){
            ListShowParameter showP = (ListShowParameter)e.getFormShowParameter();
            String entityId = getCheckPermEntityId();
            ApplicationTypeEnum application = null;
            // The app comes from the special parameter when present, otherwise from the current
            // business app, which is also passed on to the list.
            if (existSpecialParam()){
                application = ModelUtil.queryApp(getCheckPermView());
            }else{
                String curBizAppIndex = ExecuteAnalyseUtil.getInstance().getCurBizAppIndex(getView());
                showP.setCustomParam("special_appId", curBizAppIndex);
                application = ApplicationTypeEnum.getEnumByIndex(curBizAppIndex);
            }

            Set<Long> ids = ModelUtil.getModelIdsWithPerm(entityId, application);
            // A lookup list filters through the control's own filters; a click adds the special
            // parameter and filters the list form.
            if ("getLookUpList" .equals(e.getSourceMethod())){
                List<QFilter> qFilterList = ((BasedataEdit) getControl(controlKey)).getQFilters();
                if (qFilterList == null){
                    qFilterList = new ArrayList<>(16);
                }
                qFilterList.add(new QFilter("id", "in",ids));
                showP.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }else{
                List<QFilter> qs = showP.getListFilterParameter().getQFilters();
                addSpecialParam(showP);
                qs.add(new QFilter("id", "in",ids));
                e.setFormShowParameter(showP);
            }
        }else if("analyzescheme".equals(controlKey)){
            Long modelId = getModelId();
            e.getCustomQFilters().add(ExecuteAnalyseUtil.getInstance().getQFilter(null, "dataset",
                    "creator", modelId, true, true));
            // A click opens this plugin's own list with the current scheme preselected; new-style
            // models use a tree list instead.
            if("click".equals(e.getSourceMethod())){
                DynamicObject  dynamicObject = (DynamicObject)getModel().getValue("analyzescheme");
                ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
                if(dynamicObject!=null) {
                    listShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                    listShowParameter.setCustomParam("currentAnalyzeScheme",dynamicObject.getPkValue());
                }
                if(NewEbAppUtil.isNewEbModel(modelId)){
                    listShowParameter.setFormId("bos_listf7");
                    listShowParameter.addCustPlugin("kd.epm.eb.formplugin.analyze.DiffAnalyzeSchemeTreeListF7");
                }
                getView().showForm(listShowParameter);
            }
        }else {
            //按模型过滤
            e.getCustomQFilters().add(new QFilter("model","=",getModelId()));
        }
    }

    /**
     * 根据方案添加筛选条件
     */
    private void addFilterByScheme(String dimNumber, MemberF7Parameter f7Param) {
        Map<String, List<Map<String, String>>> memberQuotes = getSchemeConfig().getMulF7MemberQuotes();

        Long viewId = IDUtils.toLong(getConfigMap().get(dimNumber+"viewId"));

        List<Map<String, String>> memberQuote = memberQuotes.get(dimNumber.toLowerCase(Locale.ROOT));
        // Only dimensions with quoted members in the scheme are filtered.
        if (CollectionUtils.isNotEmpty(memberQuote)) {


            // 查询已处理的成员是否都有权限
            Set<Member> members = DiffAnalyzeHelper.resolveHasPermMember(getModelCacheHelper(), getBusModelId(), dimNumber, viewId, memberQuote);
            // Permitted quoted members narrow the picker by id for no-view dimensions and by
            // memberid otherwise.
            if (CollectionUtils.isNotEmpty(members)) {
                // 如果有权限，则限制在可选成员
                //获取可见成员值
                if (View.NoViewDimNums.contains(dimNumber)) {
                    f7Param.addCustomCommFilter(new QFilter("id", "in", members.stream().map(BaseCache::getId).collect(Collectors.toSet())));
                } else {
                    f7Param.addCustomCommFilter(new QFilter("memberid", "in", members.stream().map(BaseCache::getId).collect(Collectors.toSet())));
                }
            } else {
                // 如果没有权限，默认过滤掉全部
                if (View.NoViewDimNums.contains(dimNumber)){
                    //没有视图的维度，判断是否有根节点的查看权限
                    Member rootMember = getModelCacheHelper().getRootMember(dimNumber, viewId);
                    if(rootMember != null){
                        Set<String> permMembNumbers = EpmThreadLocalUtils.getPermMembNumbers(getUserId(), dimNumber, modelCacheHelper.getModelobj().getId(), getBusModelId(), viewId, DimMembPermType.READ, true);
                        // A permission set that is null or non-empty means the user can read
                        // members, so no filter is added.
                        if(permMembNumbers == null || permMembNumbers.size() > 0){
                            return;
                        }
                    }
                }else{
                    List<String> number = memberQuote.stream().map(x -> x.get("number")).collect(Collectors.toList());
                    Set<Long> numberId = new HashSet<>(members.size());
                    for (String s : number) {
                        Member memberByAnyView = getModelCacheHelper().getMemberByAnyView(dimNumber, s);
                        if(memberByAnyView != null){
                            numberId.add(memberByAnyView.getId());
                        }
                    }
                    if(CollectionUtils.isNotEmpty(numberId)){
                        Dimension dimension = getModelCacheHelper().getDimension(dimNumber);
                        Long viewGroupByBusModelAndDimNumber = getModelCacheHelper().getViewGroupByBusModelAndDimNumber(getBusModelId(), dimNumber);
                        if(dimension != null && IDUtils.isNotNull(viewGroupByBusModelAndDimNumber)){
                            //查询当前所有成员号所属的视图
                            Long aLong = DimensionViewServiceHelper.queryViewIdByMemberId(getModelId(), getBusModelId(), dimension.getId(), viewGroupByBusModelAndDimNumber, numberId, viewId);
                            if(IDUtils.isNotNull(viewId) && !viewId.equals(aLong)){
                                //成员所属视图不是当前视图时，判断是否有根节点的查看权限
                                Member rootMember = getModelCacheHelper().getRootMember(dimNumber, viewId);
                                if(rootMember != null){
                                    Set<String> permMembNumbers = EpmThreadLocalUtils.getPermMembNumbers(getUserId(), dimNumber, modelCacheHelper.getModelobj().getId(), getBusModelId(), viewId, DimMembPermType.READ, true);
                                    if(permMembNumbers == null || permMembNumbers.size() > 0){
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                // Otherwise a filter that matches no row leaves the picker empty.
                f7Param.addCustomCommFilter(new QFilter("1", "!=", 1));
            }
        }
    }

    /**
     * Protected, so a subclass can check permissions against another entity.
     */
    protected String getCheckPermEntityId() {
        return this.getView().getEntityId();
    }

    protected IFormView getCheckPermView() {
        return this.getView();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        String key = ((BasedataEdit) e.getSource()).getKey();
        String dimNumber = getCurrentDimNumber(key);
        if (StringUtils.isNotEmpty(dimNumber)) {
            if (isCommonDimF7(key)) {
                // Page F7s copy their cached view into the dimension views and save the manager,
                // which may share that map.
                String viewId = getCache(key + "viewId");
                if (viewId != null) {
                    getDimensionViews().put(dimNumber, IDUtils.toLong(viewId));
                    cacheSpreadManager();
                }
            } else {
                int rowIndex = e.getCurrentRowIndex();
                String viewId = null;
                ListSelectedRowCollection listSelectedRowCollection = e.getListSelectedRowCollection();
                if(CollectionUtils.isNotEmpty(listSelectedRowCollection)){
                    // Per-row F7s take the view from the picked row's "viewid".
                    Object viewid = listSelectedRowCollection.get(0).getDataMap().get("viewid");
                    if(viewid != null && IDUtils.isNotNull(IDUtils.toLong(viewid))){
                        viewId = IDUtils.toString(viewid);
                    }
                }
                if (isSchemeDimF7(key)) {
                    String entryId = ((DynamicObject) getModel().getEntryEntity("entryentity").get(rowIndex)).getString("id");
                    if (StringUtils.isNotEmpty(viewId)) {
                        // Card rows are keyed by entry id, second-page rows by col_index1.
                        cacheEntryDimensionViews(dimNumber + "_" + entryId, IDUtils.toLong(viewId));
                    }
                } else if (isSecondPageDimF7(key)){
                    String entryId = ((DynamicObject) getModel().getEntryEntity("entryentity1").get(rowIndex)).getString("col_index1");
                    if (StringUtils.isNotEmpty(viewId)) {
                        cacheEntryDimensionViews(dimNumber + "_" + entryId, IDUtils.toLong(viewId));
                    }
                }

            }
        }
    }

    private Map<String, Long> getCommonDimemsionViews() {
        Map<String, Long> dimViews = new HashMap<>(16);
        String colDim = getCurrentColDimension();
        String rowDim = getCurrentRowDimension();
        for (String key : F7_KEYS_PAGE) {
            String viewId;
            //这里有可能为空,比如左轴 行维度 是版本,但是右轴 没有版本参与的话,值就会为空
            if (key != null && (viewId = getCache(key + "viewId")) != null) {
                String dimNumber = getCurrentDimNumber(key);
                if (StringUtils.isNotEmpty(dimNumber) && !dimNumber.equals(colDim) && !dimNumber.equals(rowDim)) {
                    dimViews.put(dimNumber, IDUtils.toLong(viewId));
                }
            }
        }
        return dimViews;
    }

    private long getDimViewId(String sign, String dimNumber, long dataSetId) {
        long viewId = 0;
        // The cached sign view wins; otherwise the report helper picks the dataset's view.
        if (sign != null && getCache(sign + "viewId") != null) {
            viewId = Long.parseLong(getCache(sign + "viewId"));
        }
        if (viewId == 0) {
            viewId = ReportQueryHelper.getDimViewId(getModelCacheHelper(), dataSetId, dimNumber, true);
        }
        return viewId;
    }

    /**
     * 根据编辑框key,获取对应的维度编码
     *
     * @param controlKey key
     * @return 维度编码
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {

        if (controlKey != null && (controlKey.startsWith("ebf7_") || controlKey.startsWith("col_"))) {

            if (controlKey.startsWith("col_")) {

                // Card keys become page keys, e.g. "col_version" becomes "ebf7_version_p".
                controlKey = controlKey.replaceAll("col_", "ebf7_") + "_p";

            }
            // Maps are tried in order: page, second page, multi-select, pool.
            String dimNumber = getF7KeyDimMap().containsKey(controlKey) ?
                    getF7KeyDimMap().get(controlKey) :
                    getF7KeyDimMap2().containsKey(controlKey) ?
                            getF7KeyDimMap2().get(controlKey) :
                            getF7KeyDimMapMul().containsKey(controlKey) ?
                                    getF7KeyDimMapMul().get(controlKey) :
                                    getF7KeyDimMapPage().get(controlKey);
            return dimNumber;
        }

        return null;
    }

    /**
     * 获取模型id
     *
     * @return Long
     */
    @Override
    public Long getModelId() {
        String modelId = getCache("KEY_MODEL_ID");
        if (modelId != null) {
            // Read only from the cache; 0 means no model.
            return Long.parseLong(modelId);
        }

        return 0L;
    }

    /**
     * 关闭回调
     *
     * @param closedCallBackEvent event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String key = closedCallBackEvent.getActionId();

        switch (key) {
            case "showFormEditExpr":
                // The row being edited was cached under "expr_row" before the editor opened.
                String expr_row = getCache("expr_row");
                if (closedCallBackEvent.getReturnData() instanceof Map && expr_row != null) {
                    Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
                    String expr = map.get("expr");
                    String exprdisplay = map.get("exprdisplay");
                    String fm = map.get("fm");
                    int row = Integer.parseInt(expr_row);

                    getModel().setValue("col_fm", fm, row);
                    getModel().setValue("col_expr", expr, row);
                    getModel().setValue("col_exprdisplay", exprdisplay, row);
                }
                break;
            case "closeTip":
                getView().close();
                break;
            case "showFormSchemeSave":

                // A Long return is the saved scheme id.
                if (closedCallBackEvent.getReturnData() instanceof Long) {
                    Object returnData = closedCallBackEvent.getReturnData();
                    getModel().setValue("analyzescheme", returnData);
                    getView().updateView("analyzescheme");

                    // Leaves edit mode and drops every cached scheme setting before rebuilding.
                    setCache("IS_EDIT_SCHEME_MODE", Boolean.toString(false));
                    setControlVisible(false);

                    Set<String> schemeDims = getSchemeDims();
                    if (schemeDims == null || schemeDims.isEmpty()) {
                        getView().setVisible(false, "entryentity1panel");
                    }

                    updateByWhichDimLabel(getCurrentColDimension());

                    clearCachedSchemeConfig();
                    clearCachedDisplaysettings();
                    hideDimensions = null;
                    resetSpreadManager();

                    initDimensionViewsFromDataSet();
                    initDimensionViewsFromSchemeConfig();
                    // false makes the saved scheme's members beat cached selections.
                    refreshPageViewPanel(false);

                    refreshSpread();


                }
                break;
            case "displaysetting": {
                if (closedCallBackEvent.getReturnData() instanceof String) {

                    Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) closedCallBackEvent.getReturnData());

                    // In edit mode each setting is only cached, to be saved with the scheme.
                    if (isEditSchemeMode()) {
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            if (entry.getValue() instanceof String) {
                                setCache(entry.getKey(), (String) entry.getValue());
                            } else {
                                setCache(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
                            }
                        }
                    } else {
                        Collection<String> hideDimensions_old = getHideDimensions();
                        Collection<String> hideDimensions_new = (Collection<String>) map.get("hide_dimensions");

                        // When the current column dimension stays visible, each change is applied
                        // on its own and the manager is saved once at the end.
                        if (getCurrentColDimension() != null && (hideDimensions_new == null || !hideDimensions_new.contains(getCurrentColDimension()))) {
                            int memberDisplayType_old = getMemberDisplayType();
                            int memberDisplayType_new = Integer.parseInt(map.get("defmemberdisplay") + "");
                            boolean hideEmptyRows_old = isHideEmptyRows();
                            boolean hideEmptyRows_new = "2".equals(map.get("defemptyrowdisplay"));
                            String unitDisplay_old = getDataUnit();
                            String unitDisplay_new = (String) map.get("defunitdisplay");


                            if (memberDisplayType_new != memberDisplayType_old) {
                                this.getSpreadManager().setMemberDisplayType(memberDisplayType_new);
                                new RefreshMemberDisplayCommand(memberDisplayType_new).setCacheSMAfterExecute(false).execute(this);
                                cacheMemberDisplayType(memberDisplayType_new);
                            }
                            if (Boolean.compare(hideEmptyRows_new, hideEmptyRows_old) != 0) {
                                new HideShowEmptyRowsCommand(hideEmptyRows_new ? "btn_hideemptyrows" : "btn_showemptyrows").setCacheSMAfterExecute(false).execute(this);
                            }
                            if (StringUtils.isNotEmpty(unitDisplay_new) && !unitDisplay_new.equals(unitDisplay_old)) {
                                new DataUnitChangeCommand(unitDisplay_new).setCacheSMAfterExecute(false).execute(this);
                            }
                            // A changed hidden set reloads the page panel.
                            if (hideDimensions_new == null || hideDimensions_old == null || !hideDimensions_new.equals(hideDimensions_old)) {
                                this.hideDimensions = hideDimensions_new == null ? new HashSet<>(16) : new HashSet<>(hideDimensions_new);
                                refreshPageViewPanel(true);
                            }
                            String oldSettingStr = this.getCache("diffDisplaySettings");
                            Map<String, Object> oldSettingMap = new HashMap<>(16);
                            if (StringUtils.isNotEmpty(oldSettingStr)) {
                                oldSettingMap = SerializationUtils.fromJsonString(oldSettingStr, Map.class);
                            }
                            Collection<String> noSep_new = (Collection<String>) map.get("metricdisplay_no_sep");
                            Collection<String> noSep_old = (Collection<String>) oldSettingMap.get("metricdisplay_no_sep");
                            Map<String, Integer> mDisp_new = (Map<String, Integer>) map.get("metricdisplay");
                            Map<String, Integer> mDisp_old = (Map<String, Integer>) oldSettingMap.get("metricdisplay");
                            // Changed metric display rules restyle the rows refreshed so far, from
                            // the lowest to the highest row.
                            if ((noSep_new != null && noSep_old != null && !Sets.newHashSet(noSep_new).equals(Sets.newHashSet(noSep_old)))
                                    || (mDisp_new != null && !mDisp_new.equals(mDisp_old))) {
                                //重新设置单元格样式
                                Set<Integer> rows = new RefreshCellDataCommand(this).getRefreshedRows();
                                Integer minRow = rows.stream().min(Integer::compareTo).get();
                                Integer maxRow = rows.stream().max(Integer::compareTo).get();
                                spreadManager = getSpreadManager();
                                spreadManager.setDiffAnalyzeScheme(this.getSchemeConfig());
                                DiffAnalyzeStyleController.setCellStyles(minRow, maxRow, spreadManager, this.getspreadContainer(), map);
                            }
                            this.getPageCache().put("diffDisplaySettings", SerializationUtils.toJsonString(map));
                            this.cacheSpreadManager();
                        } else {
                            // Hiding the current column dimension forces a full rebuild with
                            // scheme dimensions cleared.
                            getPageCache().put("diffDisplaySettings", SerializationUtils.toJsonString(map));
                            //非编辑态选择的列维不能为隐藏维度
                            //清空方案维度,重新渲染报表

                            cacheSchemeDims(null);
                            hideDimensions = hideDimensions_new == null ? new HashSet<>(16) : new HashSet<>(hideDimensions_new);
                            this.resetSpreadManager();
                            refreshPageViewPanel(true);
                            this.refreshSpread();
                            getView().updateView();
                        }
                    }
                }
                break;
            }
            case "share":
                // Share results are handled by the scheme list plugin on this view.
                ExecuteAnalyseSchemeListPlugin plugin = new ExecuteAnalyseSchemeListPlugin();
                plugin.setView(this.getView());
                plugin.closedCallBack(closedCallBackEvent);
                break;
            default:
                if (isF7Key(key) || "account_range".equals(key)) {
                    String viewIdStr;
                    // A multi-select picker's cached view becomes the dimension view.
                    if (key.endsWith("_mul") && StringUtils.isNotEmpty(viewIdStr = getCache(key + "viewId"))) {
                        String dimNumber = getF7KeyDimMapMul().get(key);
                        getDimensionViews().put(dimNumber, IDUtils.toLong(viewIdStr));
                        cacheSpreadManager();
                    }
                    boolean triggerPropertyChange = false;
                    String dimNumber = null;
                    Long viewId = null;
                    if (closedCallBackEvent.getReturnData() instanceof DynamicObjectCollection) {
                        DynamicObjectCollection returnData = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                        if (returnData.size() > 0) {
                            viewId = ((DynamicObject) returnData.get(0)).getLong("viewid");
                            dimNumber = ((DynamicObject) returnData.get(0)).getString("dimNum");
                        }
                        // Returns whether the control's value changed.
                        triggerPropertyChange = DiffAnalyzeHelper.setMultiSelectF7Value(DiffAnalyzeHelper.toListOfMap((DynamicObjectCollection) closedCallBackEvent.getReturnData()), key, getView());
                    } else if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                        if (returnData.size() > 0) {
                            viewId = (Long) returnData.get(0).getDataMap().get("viewid");
                            dimNumber = (String) returnData.get(0).getDataMap().get("dimNumber");

                        }
                        triggerPropertyChange = DiffAnalyzeHelper.setMultiSelectF7Value(DiffAnalyzeHelper.toListOfMap((ListSelectedRowCollection) closedCallBackEvent.getReturnData()), key, getView());
                    }
                    if (StringUtils.isNotEmpty(dimNumber) && IDUtils.isNotNull(viewId)) {
                        cacheDimensionViews(dimNumber, viewId);
                    }
                    // A change sets the column dimension to a bare dimension with the returned
                    // number and rebuilds the spread.
                    if (triggerPropertyChange) {
                        kd.epm.eb.common.model.Dimension dimension = new kd.epm.eb.common.model.Dimension();
                        dimension.setNumber(dimNumber);
                        this.getSpreadManager().setColDimension(dimension);
                        this.cacheSpreadManager();
                        this.clickBtnOK();
                    }
                }
                break;
        }
    }

    public void clearCachedSchemeConfig() {
        // Clears the cached scheme, its field and its config map together.
        clearCache("scheme_config_cache_key");
        scheme = null;
        configMap = null;
    }

    private void clearCachedDisplaysettings() {
        clearCache("diffDisplaySettings");
    }

    @Override
    public Long getUserId() {
        return UserUtils.getUserId();
    }

    @Override
    public String getSpreadKey() {
        return "report";
    }

    @Override
    public SpreadContainer getspreadContainer() {
        if (spreadContainer == null) {
            // Created once per instance for the "report" spread.
            spreadContainer = new SpreadContainer(getView(), getSpreadKey());
        }
        return spreadContainer;
    }

    public SpreadContainer getspreadContainer4Export() {
        // A new container for the separate "report4export" spread on each call.
        return new SpreadContainer(getView(), "report4export");
    }

    @Override
    public SpreadSelector getSpreadSelector() {
        if (spreadSelector == null) {
            // Read back from its byte-serialized page-cache form.
            String serial = getCache("spread_selector_cache_key");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(serial)) {
                spreadSelector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(serial);
            }
        }

        return spreadSelector;
    }

    public void setSpreadSelector(SpreadSelector spreadSelector) {
        this.spreadSelector = spreadSelector;
        cacheSpreadSelector();
    }

    public void cacheSpreadSelector() {
        if (spreadSelector == null) {
            setCache("spread_selector_cache_key", null);
        } else {
            setCache("spread_selector_cache_key", ObjectSerialUtil.toByteSerialized(spreadSelector));
        }
    }

    @Override
    public void cacheSpreadManager() {
        if(this.spreadManager == null){
            // The manager is stored as JSON in the big cache; null removes it.
            this.setBigCache("spread_manager_cache_key", null);
        }else{
            this.setBigCache("spread_manager_cache_key", DiffAnalyzeSpreadManagerSerializerUtil.toJson(this.spreadManager));
        }
    }

    @Override
    public IDiffAnalyzeSpreadManager getSpreadManager() {
        if (this.spreadManager == null) {
            String serial = this.getBigCache("spread_manager_cache_key");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(serial)) {
                this.spreadManager = DiffAnalyzeSpreadManagerSerializerUtil.read(serial);
            } else {
                // A new manager carries only the model and dataset ids until invokeSpreadJson
                // fills it.
                this.spreadManager = new DiffAnalyzeSpreadManager();
                this.spreadManager.setModelid(getModelId());
                this.spreadManager.setDatasetid(getDatasetId());
            }
        }
        return spreadManager;
    }

    protected void resetSpreadManager() {
        // The next getSpreadManager call starts from a new manager.
        this.spreadManager = null;
        this.clearBigCache("spread_manager_cache_key");
    }

    public void cacheHideEmptyRows(boolean isHideEmptyRows){
        getPageCache().put("isHideEmptyRows" , isHideEmptyRows ? "true" : "false");
    }

    public boolean isHideEmptyRows(){
        // Only the text "true" means hide.
        return "true".equals(getPageCache().get("isHideEmptyRows"));
    }
    public void cacheDataUnit(String dataUnit) {
        setCache("dataunit", dataUnit);
    }

    public String getDataUnit(){
        return getCache("dataunit");
    }

    @Override
    public String getBizAppId() {
        return getBizAppId4WF(true);
    }

    protected boolean validescheme() {
        // True only when Entity, BudgetPeriod and AuditTrail are all scheme dimensions.
        if (getSchemeDims().containsAll(Arrays.asList(SysDimensionEnum.Entity.getNumber(),
                SysDimensionEnum.BudgetPeriod.getNumber(),
                SysDimensionEnum.AuditTrail.getNumber()))){
            return true;
        }
        return false;
    }

    public String getAppIdFromMsgCentral(String appId, Long modelId) {
        return getAppIdFromMsgCentral4BGRP(appId,modelId);
    }

    public String getModelCustomKey() {
        return "KEY_MODEL_ID";
    }

    public boolean notCheckPermInWorkFlow() {
        return false;
    }

    private boolean check() {
        // An "isScheme" page cache entry skips both checks.
        if (getPageCache().get("isScheme") != null) {
            return false;
        }
        // Closing the tip page calls back "closeTip", which closes this view.
        CloseCallBack closeCallBack=new CloseCallBack(this,"closeTip");
        if (!checkSchemeDelete()) {
            ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("当前报表对应的方案已被删除",
                    "DiffAnalyzePlugin_44", "epm-eb-formplugin", new Object[0]),getView(),closeCallBack);
            return true;
        }
        if (!checkEnjoyCancel()) {
            ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("当前多维分析表已被取消分享",
                    "DiffAnalyzePlugin_45", "epm-eb-formplugin", new Object[0]),getView(),closeCallBack);
            return true;
        }
        return false;
    }

    /**
     * 检查方案是否仍存在（未被删除）
     */
    private boolean checkSchemeDelete() {
        // True while a scheme with the selected id exists.
        return QueryServiceHelper.exists("eb_diffanalyzescheme",new QFilter[]{new QFilter("id","=",getSchemeId())});
    }

    /**
     * 检查分享是否仍有效
     */
    private boolean checkEnjoyCancel() {
        // A scheme not received through sharing always passes.
        if (!isEnjoyedScheme()) {
            return true;
        }
        return ReportShareHelper.checkSingleEnjoyed(getSchemeId());
    }

    private boolean isFormEnjoy() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object isFormEnjoy = formShowParameter.getCustomParam("isFormEnjoy");
        // Only the presence of the parameter counts.
        return isFormEnjoy != null;
    }

    private boolean isEnjoyedScheme() {
        Long schemeId = getSchemeId();
        return ReportShareHelper.checkIsReceiver(schemeId);
    }

    @Override
    public Long getSchemeId(){
        Object analyzeScheme = getModel().getValue("analyzescheme");
        // 0 when no scheme is chosen.
        if(analyzeScheme ==null){
            return 0L;
        }

        return  ((DynamicObject)analyzeScheme).getLong("id");
    }
    private Map<String,Object> getConfigMap(){
        if(configMap==null){
            // Read from the scheme once per instance.
            configMap = getSchemeConfig().getConfigMap();
        }
        return configMap;
    }

    private void getUserDefinedRowColSize() {
        IDiffAnalyzeSpreadManager ebSpreadManager = getSpreadManager();
        int cols = ebSpreadManager.getEbook().getSheet(0).getRealMaxCols();
        // At most the first 20 columns are measured.
        if(cols >= 20) {
            cols = 20;
        }
        List<Integer> colwidths = new ArrayList(16);
        for(int i = 0 ; i < cols ; i++) {
            colwidths.add(i);
        }
        // The front end answers asynchronously through cacheColumnsWidth.
        getspreadContainer().getColumnsWidth(colwidths.toArray(new Integer[0]), "cacheColumnsWidth");
        log.info("start: cacheColumnsWidth");
    }

    private void setUserDefinedRowColSize() {
        ArrayList<Map<String,Integer>> cachewidths = (ArrayList) UserSelectUtils.getWholeUserSelectByBusinessModelId(this.getView(), this.getSchemeId(),ArrayList.class);
        if(cachewidths!=null&&cachewidths.size()>0){
            for(Map<String,Integer> cachewidth:cachewidths){
                // Each saved entry holds a column index "c" and a width "w".
                Integer index = cachewidth.get("c");
                Integer width = cachewidth.get("w");
                this.getspreadContainer().setColumnsWidth(Collections.singletonList(index), width);
            }
        }
    }

    public void cacheColumnsWidth(Object paras) {
        log.info("callPluginMethod:cacheColumnsWidth");
        try {
            // The finally block still closes the view when there are no widths.
            if(paras == null) {
                return ;
            }
            IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            if(sheet != null) {
                // The front end sends {"infos": [{c, w}, ...]}, saved per scheme.
                Map<String, Object> parasmap = Map.class.cast(paras);
                ArrayList<Map<String,Integer>> cachewidths = (ArrayList<Map<String,Integer>>) parasmap.get("infos");
                UserSelectUtils.saveWholeUserSelect(this.getView(),this.getSchemeId().longValue(), cachewidths);
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("操作失败，请联系管理员。","DiffAnalyzePlugin_47","epm-eb-formplugin",new Object[0]));
        } finally {
            this.getView().close();
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Exit stays allowed in admin mode.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(), Sets.newHashSet(new String[]{"btn_exit"}));
    }

    public void exportSpread() {
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        int tableSize = sheet.getRealMaxRows() * sheet.getRealMaxCols();
        // At most 1,000,000 cells; e.g. 2,000 rows by 600 columns is 1,200,000 and is refused.
        if (tableSize > 1000000) {
            getView().showErrorNotification(ResManager.loadKDString("超出最大导出单元格数，请减小查询范围后再进行导出。",
                    "DiffAnalyzePlugin_42", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // Every row is loaded first so the exported JSON holds all values.
        this.refreshAllRows();
        this.getspreadContainer().getSpreadJson("getSpreadJson4Export");
    }

    public void getSpreadJson4Export(Object params) {
        if (params instanceof Map) {
            String spreadserial = ((Map) params).get("data") + "";
            this.getspreadContainer4Export().rebuildSpread(spreadserial);
            List<DiffCellDimMember> rowCellDimMembers = getSpreadManager().getRowCellDimMembers();
            List<DiffCellDimMember> colCellDimMembers = getSpreadManager().getColCellDimMembers();
            List<AreasStyle> areasStyles = new LinkedList<>();
            Map<Integer , Set<Integer>> rowStyleInfoSetMap = new HashMap<>(16);
            Map<Integer, Set<Integer>> colStyleInfoSetMap = new HashMap<>(16);
            if (rowCellDimMembers != null) {
                for (int i = 0; i < rowCellDimMembers.size(); i++) {
                    DiffCellDimMember cellDimMember = rowCellDimMembers.get(i);
                    if (cellDimMember != null) {
                        // Header cells are grouped by their ti style value, so each style becomes
                        // one style area.
                        Set<Integer> rows = rowStyleInfoSetMap.computeIfAbsent(cellDimMember.getTi(), f-> new HashSet<>(16));
                        rows.add(i);

                    }
                }
            }
            if (colCellDimMembers != null) {
                for (int i = 0; i < colCellDimMembers.size(); i++) {
                    DiffCellDimMember cellDimMember = colCellDimMembers.get(i);
                    if (cellDimMember != null) {
                        Set<Integer> cols = colStyleInfoSetMap.computeIfAbsent(cellDimMember.getTi(), f-> new HashSet<>(16));
                        cols.add(i);
                    }
                }
            }
            for (Map.Entry<Integer, Set<Integer>> entry : rowStyleInfoSetMap.entrySet()) {
                CellStyleInfo style = new CellStyleInfo();
                style.setTi(entry.getKey());
                List<CellArea> range = new LinkedList<>();
                for (Integer row : entry.getValue()) {
                    // Row headers sit in column 0, column headers in row 0, each one cell in size.
                    range.add(new CellArea(row, 0, 1, 1));
                }
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setStyle(style);
                areasStyle.setRange(range);
                areasStyles.add(areasStyle);
            }
            for (Map.Entry<Integer, Set<Integer>> entry : colStyleInfoSetMap.entrySet()) {
                CellStyleInfo style = new CellStyleInfo();
                style.setTi(entry.getKey());
                List<CellArea> range = new LinkedList<>();
                for (Integer col : entry.getValue()) {
                    range.add(new CellArea(0, col, 1, 1));
                }
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setStyle(style);
                areasStyle.setRange(range);
                areasStyles.add(areasStyle);
            }
            // 默认名
            String fileName = "export";
            // 从方案中获取
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("analyzescheme");
            if (dynamicObject != null) {
                fileName = dynamicObject.getString("name");
            }
            this.getspreadContainer4Export().setCellStyle(areasStyles);
            this.getspreadContainer4Export().exportExcelFile(fileName);
        }
    }

    public void refreshAllRows() {
        if (this.getSpreadManager() == null || this.getSpreadManager().getEbook() == null
                || this.getSpreadManager().getEbook().getSheet(0) == null) {
            return;
        }
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        if (sheet != null) {
            Map<String, Map<String, Integer>> dataInfo = new LinkedHashMap<>();
            Map<String, Integer> dataMap = new LinkedHashMap<>();
            // Covers the whole value area and columns 0 to 50, through the same callback, so rows
            // already fetched are skipped.
            dataMap.put("topRow", sheet.getValueAreaRowStart());
            dataMap.put("bottomRow", sheet.getRealMaxRows());
            dataMap.put("leftCol", 0);
            dataMap.put("rightCol", 50);
            dataInfo.put("data", dataMap);
            this.virtualModelCallBack(dataInfo);
        }
    }
    /**
     * Cached per instance from the display settings, then the scheme, then "1".
     */
    private String defMemberDisplay = null;

    private String getDefMemberDisplay() {
        if (defMemberDisplay == null) {
            String str = getCache("diffDisplaySettings");
            if (StringUtils.isNotEmpty(str)) {
                Map map = SerializationUtils.fromJsonString(str, Map.class);
                Object value = map.get("defmemberdisplay");
                if (value instanceof String) {
                    defMemberDisplay = (String) value;
                }
            }

            if (defMemberDisplay == null) {
                defMemberDisplay = getSchemeConfig().getDefMemberDisplay();
            }
            if (defMemberDisplay == null) {
                defMemberDisplay = "1";
            }
        }

        return defMemberDisplay;
    }

    /**
     * No hard default, so it can stay null, which refreshPageViewPanel treats as showing empty
     * rows.
     */
    private String defEmptyrowDisplay = null;

    private String getDefEmptyrowDisplay() {
        if (defEmptyrowDisplay == null) {

            String str = getCache("diffDisplaySettings");
            if (StringUtils.isNotEmpty(str)) {
                Map map = SerializationUtils.fromJsonString(str, Map.class);
                Object value = map.get("defemptyrowdisplay");
                if (value instanceof String) {
                    defEmptyrowDisplay = (String) value;
                }
            }

            if (defEmptyrowDisplay == null) {
                defEmptyrowDisplay = getSchemeConfig().getDefEmptyrowDisplay();
            }
        }
        return defEmptyrowDisplay;
    }

    /**
     * Cached per instance from the display settings, then the scheme, then "0".
     */
    private String defUnitDisplay = null;

    private String getDefUnitDisplay() {
        if (defUnitDisplay == null) {
            String str = getCache("diffDisplaySettings");
            if (StringUtils.isNotEmpty(str)) {
                Map map = SerializationUtils.fromJsonString(str, Map.class);
                Object value = map.get("defunitdisplay");
                if (value instanceof String) {
                    defUnitDisplay = (String) value;
                }
            }
            if (defUnitDisplay == null) {
                defUnitDisplay = getSchemeConfig().getDefUnitDisplay();
            }
            if (defUnitDisplay == null) {
                defUnitDisplay = "0";
            }
        }

        return defUnitDisplay;
    }

    private Set<String> getHideDimensions() {
        if (hideDimensions == null) {
            String str = getCache("diffDisplaySettings");
            if (StringUtils.isNotEmpty(str)) {
                Map map = SerializationUtils.fromJsonString(str, Map.class);
                Object value = map.get("hide_dimensions");
                // The settings JSON may give the hidden set as a Set, another Collection or a JSON
                // string.
                if (value instanceof Set) {
                    hideDimensions = (Set<String>) value;
                } else if (value instanceof Collection) {
                    hideDimensions = Sets.newHashSet((Collection<String>) value);
                } else if (value instanceof String) {
                    hideDimensions = SerializationUtils.fromJsonString((String) value, Set.class);
                }
            }

            if (hideDimensions == null) {
                hideDimensions = getSchemeConfig().getHideDimensions();
            }

            if (hideDimensions == null) {
                hideDimensions = new HashSet<>(16);
            }
        }
        return hideDimensions;
    }

    public void cellClick(CellClickEvent cellClickEvent) {
        EntryGrid source = (EntryGrid) cellClickEvent.getSource();
        String key = source.getKey();
        // Only the second-page card records its row; propertyChanged uses it for "_p1" F7s.
        if("entryentity1".equals(key)) {
            getPageCache().put("selectRow" , cellClickEvent.getRow() + "");
        }
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
