package kd.epm.eb.formplugin.analyze;

import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Lists;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.command.rangedefined.Shortcut;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportHelper;

public class DiffAnalyzePlugin extends AbstractFormPlugin implements ISpreadBaseSupport, SpreadActionListener,
        ClickListener, BeforeF7SelectListener, AfterF7SelectListener, IDiffAnalyzePlugin, DiffAnalyzeMenuActions,
        DiffAnalyzePluginConstant, CellClickListener, RowClickEventListener {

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
     * Returns the shared static array itself, so any change made by a caller affects every user of
     * it.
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
     * Same dimension order as the page, entry and multi-select key arrays; the card and pool
     * arrays use a different order, so do not pair them with this one by index.
     */
    private static final String[] DIM_KEYS = {"entity", "account", "metric", "budgetperiod", "changetype",
            "internalcompany", "currency", "audittrail", "version", "datatype", "customize1", "customize2",
            "customize3", "customize4", "customize5", "customize6", "customize7", "customize8", "customize9"};
    private static final String LABEL_ROWDIMENSION = "label_rowdimension";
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
    private Map<String, String> colNameIndexMap = null;
    
    private Map<String, Object> configMap = null;
    private boolean isAdminMode = false;
    
    //当前选定方案
    private DiffAnalyzeScheme scheme = null;
    //当前选定框选
    private static final String SELECTROW_CAHCE = "selectRow";
    private IMemberPermCache memberPerm;

    @Override
    public void initialize() {
        super.initialize();
        initService();
    }

    @Override
    public void groupNodeChange(Object param) {
        // In admin mode a group change does nothing, not even the default handling.
        if (isAdminMode) {
            return;
        }
        DiffAnalyzeMenuActions.super.groupNodeChange(param);
        // Rows are hidden only after the default group change has run.
        hideDisableMemberEmptyRowCols();
    }

    public void initService() {
        getView().addService(ISpreadAction.class, new SpreadJsAction(this, getSpreadKey()));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Must run before the cache read below, because it copies a passed model id into
        // KEY_MODEL_ID.
        handleFormShowParam();
        
        Long modelId = IDUtils.toLong(getCache("KEY_MODEL_ID"));
        // 1. 给模型赋值
        if(IDUtils.isNull(modelId)){
          modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
        }
        // Without a model the main panel is hidden and nothing else is initialised.
        if(IDUtils.isNull(modelId)){
            getView().setVisible(false, "maincontentpanel");
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DiffAnalyzePlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        setControlVisible(isEditSchemeMode());
        
        
        getModel().setValue( "model", modelId);
        setCache( "KEY_MODEL_ID", modelId.toString());
        
        
        initDimensionViewsFromDataSet();
        // Runs after the dataset views are set up, so the scheme's saved views are applied last.
        initDimensionViewsFromSchemeConfig();
        //初始化控制面板
        refreshPageViewPanel(true);
        // The control panel is rebuilt before the spread is refreshed.
        refreshSpread();
        setUserDefinedRowColSize();
        getView().updateView();
        
        if (isFormEnjoy()) {
            // In the enjoy form the dataset is locked as well as the model.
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
        Long viewId = 0L;
        Map<String,Object> config = getConfigMap();
        
        if(config != null && getSpreadManager() != null){
            boolean updatedViewId = false;
            // 初始化控制面板的维度视图默认值
            Map<String, List<Long>> viewGroupViewsByDataSet = getModelCacheHelper().getViewGroupViewsByDataSet(getDatasetId());
            for(Map.Entry<String,Object> entry :config.entrySet()){
                if(!entry.getKey().endsWith("viewId")){
                    continue;
                }
                // The dimension number is the config key with "viewId" stripped, e.g.
                // "budgetperiodviewId" becomes "budgetperiod"; replaceAll removes every
                // occurrence, not just the suffix.
                String dimNumber = entry.getKey().replaceAll("viewId", "");
                viewId = IDUtils.toLong(entry.getValue());
                // 当保存过的视图在当前体系不存在时使用默认视图
                List<Long> viewIds = viewGroupViewsByDataSet.get(dimNumber);
                // Only falls back to the dataset's default view when the dataset lists views for
                // this dimension and the saved id is not among them; with no list the saved id is
                // kept unchecked.
                if (CollectionUtils.isNotEmpty(viewIds) && !viewIds.contains(viewId)) {
                    viewId = getModelCacheHelper().getViewGroupByDataSetAndDimNumber(getDatasetId(), dimNumber);
                }

				// Null or zero view ids are never cached, and they do not count toward the single
				// save below.
				if (IDUtils.isNotEmptyLong(viewId)) {
	                cacheDimensionViews(dimNumber, viewId);
	                updatedViewId = true;
	            }
            }
            // The spread manager is saved once after all dimensions, not once per dimension.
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
        // Only the first sheet is examined.
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if (sheet != null) {
            List<List<ECell>> table = sheet.getTable();
            List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            
           
            Set<Integer> rows = new HashSet<>(16);
            Set<Integer> notDisableRows = new HashSet<>(16);
            
            //检测分析行是否 非禁用 或 禁用但存在值
            l1:
            for (int i = rStart ; i < rEnd; i++) {
                rows.add(i);
                // Row members are indexed by absolute sheet row, so the list must reach at least
                // rEnd - 1.
                DiffCellDimMember diffCellDimMember = rowCellDimMembers.get(i);
                // A row with no dimension member is never added to notDisableRows, so it ends up
                // hidden along with empty disabled rows.
                if(diffCellDimMember != null){
                    // Dimensions with no cached view are looked up under view 0.
                    Long viewId = (Long)getDimensionViews().getOrDefault(diffCellDimMember.getDimNumber(), 0L);
                    Member member = getModelCacheHelper().getMember(diffCellDimMember.getDimNumber(), viewId, diffCellDimMember.getMemNumber());
                    if(member.isDisable()){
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
            
            // What remains are rows whose member is disabled and whose value area is empty; only
            // these are hidden.
            rows.removeAll(notDisableRows);
            
            getspreadContainer().setRowsVisible(Lists.newArrayList(rows), false);
        }
    }
    
    /**
     * 处理参数
     */
    protected void handleFormShowParam() {
        // These parameters must arrive as strings. The ids are parsed with Long.valueOf, which
        // throws NumberFormatException on non-numeric text.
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
        	// Parsed as a raw Map, so the value types come from the JSON and are not checked
        	// against Long.
        	defaultDimMember = SerializationUtils.fromJsonString(defaultDimMember_str,Map.class);
        }
        
		//加载我的已保存方案的维度默认视图
		String dimemsionViews_str = (String)getFormShowParameter("dimemsionViews");
		if (dimemsionViews_str != null) {
			// Unlike the map above, this one is parsed with explicit String-to-Long types.
			JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructMapType(Map.class, String.class, Long.class);
			dimemsionViews = JSONUtils.parse(dimemsionViews_str, javaType);
		}
    }

    @Override
    public boolean isEditSchemeMode(){
        // Only the exact string "true" enables edit mode; a missing cache value means view mode.
        return "true".equals(getCache("IS_EDIT_SCHEME_MODE"));
    }

    /**
     * 维度标签可以拖动，表格可以接收
     */
    protected void setControlDraggable() {
        getControl("colconfigpanel").setDroppable(true);
        getControl("dimpoolpanel").setDroppable(true);
        getControl("rowdimpanel").setDroppable(true);

        ((Container) getControl("dimpoolpanel")).getItems().forEach(item -> item.setDraggable(true));

        for (String key : F7_KEYS_CARD) {
            getControl(key).setDraggable(true);
        }

        // account_range is set explicitly after the card loop so that it is never draggable.
        getControl("account_range").setDraggable(false);
    }

    /**
     * 缓存维度
     */
    private void cacheSchemeDims(Set<String> schemeDims){
        if(schemeDims != null){
            setCache("schemeDims", SerializationUtils.toJsonString(schemeDims));
        }else{
            // Clearing the cache makes the next getSchemeDims rebuild the set from the scheme.
            setCache("schemeDims", null);
        }
    }

    /**
     * 当前缓存中/当前保存方案的维度
     */
    @Override
    public Set<String> getSchemeDims(){
        // A cache hit wins. On a miss the set is rebuilt from the scheme and cached only when a
        // scheme exists; with no scheme an empty set is returned and nothing is cached.
        String str = getCache("schemeDims");
        if(str != null){
            return SerializationUtils.fromJsonString(str, Set.class);
        }else{
            scheme = this.getSchemeConfig();
            Set<String> schemeDims = new HashSet<>(16);
            if(scheme != null){
                for(DiffAnalyzeScheme.DiffAnalyzeColumn diffAnalyzeColumn: scheme.getAnalyzeColumns()){
                    for(Map.Entry<String, String> entry : diffAnalyzeColumn.getDataRow().getMetas().entrySet()){
                        // A "_SECOND_PAGE" value always counts. Any other non-null value counts
                        // unless its key starts with "_DIMVIEW_", and null values never count.
                        if("_SECOND_PAGE".equals(entry.getValue())){
                            schemeDims.add(entry.getKey());
                        }else if(entry.getValue() != null && !entry.getKey().startsWith("_DIMVIEW_")){
                            schemeDims.add(entry.getKey());
                        }
                    }
                }

                setCache("schemeDims", SerializationUtils.toJsonString(schemeDims));
            }
            return schemeDims;
        }

    }


    protected void setControlVisible(boolean isEditSchemeMode ) {
        // The edit-mode and view-mode control groups are always shown in opposite states.
        getView().setVisible(isEditSchemeMode, "colconfigpanel", "dimpoolpanel", "btn_savescheme", "btn_saveschemeas", "btn_canceleditscheme");
        getView().setVisible(!isEditSchemeMode, "dimspanel", "entryentity1panel", "btn_editscheme", "btn_refresh", "model", "analyzescheme", "hideshowiconpanel");
        //非编辑状态下显示隐藏页面维度图标
        if(!isEditSchemeMode){
            getView().setVisible(false,new String[]{"icon_showpagedim"});
            getView().setVisible(true,new String[]{"icon_hidepagedim"});
        }    
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"tbmain","floatmenuap"});
        PluginUtils.registerF7Listener(new String[]{"model", "dataset", "analyzescheme"}, true, false, this);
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
        getspreadContainer().setShortcutKey(new Shortcut("pageCacheQuery", "P", true, true, true, false));
    }

    /**
     * 根据dimKey显示或隐藏维度控件，并更新方案维度缓存
     */
    private void addOrRemoveSchemeDims(String dimKey,boolean isAdd){
        if(dimKey == null){
            return;
        }
        // The page-dimension control is shown when the dimension leaves the scheme and hidden when
        // it joins, the opposite of isAdd.
        getView().setVisible(!isAdd,new String[]{"ebf7_page_" + dimKey});
        
        CardEntry cardEntry = getView().getControl("entryentity");
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        modelCacheHelper = this.getModelCacheHelper();
        if(dynamicObjects != null){
            String dimNumber = getDimCtrlKeyMap().get( dimKey);
            Map<String, String> dimNamesMap = this.getDimNamesMap();
            
            String dimName = dimNamesMap.get(dimNumber);
            int size = dynamicObjects.size();
            for(int i= 0; i < size; i++){
                // Only entry rows with col_type 0 get the column shown or hidden and its value
                // cleared.
                if(((DynamicObject) dynamicObjects.get(i)).getInt("col_type") == 0){
                    cardEntry.setChildVisible(isAdd, i,new String[]{"col_" + dimKey});
                    
                    this.getModel().setValue( "col_" + dimKey, null, i);
                    
                    // dimKey is replaced by the key mapped back from the dimension number, and
                    // that key names the metadata controls updated below.
                    dimKey = dimCtrlKeyMap.get(dimNumber);
                    Map<String, Object> prop = new HashMap<String, Object>(4);
                    Map<String, Object> itemprop = new HashMap<>(1);
                    itemprop.put("emptytip", new LocaleString(dimName));
                    prop.put("item", itemprop);
                    prop.put("draggable", true);
                    // Only custom dimensions get their caption replaced by the dimension name;
                    // fixed dimensions keep their own caption.
                    if(dimKey.startsWith("customize")){
                        prop.put("caption", new LocaleString(this.getDimNamesMap().get(dimNumber)));
                    }
                    getView().updateControlMetadata("ebf7_" + dimKey + "_p", prop);
                    getView().updateControlMetadata("ebf7_" + dimKey + "_mul", prop);
                    getView().updateControlMetadata("ebf7_" + dimKey + "_p1", prop);
                    
                    getView().updateControlMetadata("col_" + dimKey, prop);
                }
            }
           
            Set<String> schemeDims = getSchemeDims();
            if(schemeDims == null){
                return;
            }
        	if(isAdd){
        		schemeDims.add(dimNumber);
        	}else{
        		schemeDims.remove(dimNumber);
        	}

            // The scheme-dimension cache is written only when the entry collection exists;
            // otherwise only the page control's visibility changes.
            cacheSchemeDims(schemeDims);
        }
    }

}
