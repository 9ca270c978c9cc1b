/*
 * Runs a list page for data integration schemes: a tree of execute-scheme categories on the left
 * and a list of schemes filtered to the focused category, with toolbar actions to run, view logs,
 * view execution records, create, copy, move, enable and disable schemes. Subclasses supply the
 * scheme entity and the integration type (input or output) through the two abstract methods. The
 * page cache holds the shared state: the focused category id, the serialized tree, the scheme ids
 * picked for run or query, and the view map awaiting confirmation. refreshExecuteSchemeTree builds
 * and caches the tree, focuses a node and calls treeNodeClick, which stores the focused id and
 * refreshes the list, so setFilter can read that id. A run goes from executeTrigger through an
 * optional confirm to doExecuteTrigger, which opens the filter dialog, and filterCloseCallBack
 * then dispatches a background job.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationExeScheme;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationPlan;
import kd.epm.eb.business.dataintegration.entity.IntegrationSchemeBaseInfo;
import kd.epm.eb.business.dataintegration.service.DataIntegrationExeSchemeService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationStoreService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.ExecuteSchemeNodeType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 数据集成公共基础插件
 */
public abstract class DataIntegrationListBasePlugin extends AbstractListPlugin
    implements TreeNodeClickListener, BeforeF7SelectListener {

    /**
     * Key of the category tree control; TreeSearchUtil also uses it to find the tree and to key
     * its search state in the page cache.
     */
    protected static final String EXECUTE_SCHEME_TREE = "datasettree";

    protected static final String PRO_MODEL = "model";

    protected static final String BILLLIST_KEY = "billlistap";

    protected static final String FILTER_CLOSE = "filter_close";

    /**
     * One service instance shared by every page, used for category lookups: single category, all
     * categories of a model, the subtree behind a focused node, and default leaves.
     */
    protected static final DataIntegrationExeSchemeService exeSchemeService = DataIntegrationExeSchemeService.getInstance();

    private static final Log log=LogFactory.getLog(DataIntegrationListBasePlugin.class);

    /**
     * Binds the filter container to the subclass's scheme entity, so its filter fields come from
     * that entity rather than from a fixed form.
     */
    @Override
    public void initialize(){
        super.initialize();
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.setBillFormId(getBillFormId());
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        addF7SelectListener(this,PRO_MODEL);
        addClickListeners("add_executescheme","edit_executescheme","del_executescheme","searchbefore","searchnext");
        TreeView treeView = this.getControl(EXECUTE_SCHEME_TREE);
        treeView.addTreeNodeClickListener(this);
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this::treeNodeSearch);
    }

    /**
     * 执行方案分类树搜索
     * */
    private void treeNodeSearch(SearchEnterEvent event){
        if(StringUtils.isNotEmpty(event.getText())){
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(),getView(),getPageCache(),new TreeSearchUtil.TreeSearchParam(EXECUTE_SCHEME_TREE));
            afterTreeNodeSearch();
        }else{
            getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。","DataIntegrationListBasePlugin_0",
                "epm-eb-formplugin",new Object[0]));
        }
    }

    /**
     * Dispatches toolbar buttons by item key; any key not listed is ignored here and left to the
     * parent plugin.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey= evt.getItemKey();
        switch (itemKey){
            case "bar_execute":
                executeTrigger();
                break;
            case "bar_showlog":
                showLogTab();
                break;
            case "bar_showquery":
                showQuery();
                break;
            case "bar_new":
                addScheme();
                break;
            case "bar_copy":
                copyScheme();
                break;
            case "bar_move":
                moveScheme();
                break;
            case "bar_enable":
                enableScheme(true);
                break;
            case "bar_unable":
                enableScheme(false);
                break;
            default:
                break;
        }
    }

    /**
     * 执行触发
     * */
    protected void executeTrigger(){
        Set<Long> enableSchemeIds = new HashSet<>(16);
        Set<Long> unableSchemeIds = new HashSet<>(16);
        Map<String, Set<Long>> viewMap = new HashMap<>(16);
        // A true result means the callee has already shown a tip or dialog, so nothing else is
        // shown here; viewMap is filled by the same call with dimension number to view ids and is
        // later handed to the range dialog.
        boolean isExistError = getSelEnableAndUnableSchemeIds(enableSchemeIds, unableSchemeIds, true, viewMap);
        if(isExistError || enableSchemeIds.isEmpty()){
            return;
        }
        // 缓存启用方案id集合
        getOrCacheExecuteOrQuerySchemes(enableSchemeIds);

        if(unableSchemeIds.isEmpty()){
            doExecuteTrigger(JSONUtils.toString(viewMap));
        }else{
            // The confirm answer arrives in a later request, so the view map is kept in the page
            // cache; confirmCallBack reads it on Yes and removes it on either answer.
            getPageCache().put("viewMap",JSONUtils.toString(viewMap));
            getView().showConfirm(ResManager.loadKDString("存在未启用的采集方案，继续执行将会跳过这些方案，请确认是否继续执行？","DataIntegrationListBasePlugin_42",
                "epm-eb-formplugin",new Object[0]), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("executeTriggerCallBack",this));
        }
    }

    /**
     * 执行触发-弹出过滤设置界面
     * */
    private void doExecuteTrigger(String viewMap){
        // Comes from the focused category; it is 0 when that category no longer exists, so the
        // dialog still opens with 0 as its business model.
        Long bizModelId =  getCurExecuteSchemeBizModelId();
        Set<Long> schemeIds = getOrCacheExecuteOrQuerySchemes(null);
        if(CollectionUtils.isEmpty(schemeIds)){
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("eb_integration_filter");
        fsp.setCaption(ResManager.loadKDString("执行范围","DataIntegrationListBasePlugin_45",
            "epm-eb-formplugin",new Object[0]));
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCustomParam("bizModelId",bizModelId.toString());
        fsp.setCustomParam("schemeIds",SerializationUtils.toJsonString(schemeIds));
        fsp.setCustomParam("inputType",getDataIntegrationType().getVal());
        fsp.setCustomParam("viewMap",viewMap);
        fsp.setCustomParam(PRO_MODEL,getModelId());
        // Closing the dialog comes back through closedCallBack with FILTER_CLOSE, where a String
        // result starts the background job.
        fsp.setCloseCallBack(new CloseCallBack(this,FILTER_CLOSE));
        StyleCss css = new StyleCss();
        css.setWidth("600px");
        css.setHeight("480px");
        fsp.getOpenStyle().setInlineStyleCss(css);
        getView().showForm(fsp);
    }

    /**
     * 多选时获取或者缓存
     *
     * @param schemeIds 采集方案id集合
     * */
    protected Set<Long> getOrCacheExecuteOrQuerySchemes(Set<Long> schemeIds){
        if(schemeIds!=null){
            getPageCache().put("executeOrQuerySchemesCache", SerializationUtils.serializeToBase64(schemeIds));
        }else{
            String executeOrQuerySchemesCache = getPageCache().get("executeOrQuerySchemesCache");
            if(StringUtils.isNotEmpty(executeOrQuerySchemesCache)){
                //noinspection unchecked
                return (Set<Long>) SerializationUtils.deSerializeFromBase64(executeOrQuerySchemesCache);
            }
        }
        return new HashSet<>(0);
    }

    /**
     * 获取执行范围时，选择的可用和未启用采集方案集合
     * */
    protected boolean getSelEnableAndUnableSchemeIds(Set<Long> enableSchemeIds,Set<Long> unableSchemeIds,
                                                     boolean isUseOfExecute,Map<String,Set<Long>> viewMap){
        String executeSchemeId = getOrCacheFocusExecuteSchemeId(null);
        TreeNode executeSchemeTree = getOrCacheExecuteSchemeTree(null);
        // The cached tree is searched to a depth of 20; a focused id that is missing from the
        // current tree yields null and the first tip.
        TreeNode focusNode = executeSchemeTree.getTreeNode(executeSchemeId, 20);
        String operation = isUseOfExecute ? ResManager.loadKDString("执行","DataIntegrationListBasePlugin_40",
            "epm-eb-formplugin",new Object[0]): ResManager.loadKDString("查看","DataIntegrationListBasePlugin_41",
            "epm-eb-formplugin",new Object[0]);
        if(focusNode==null){
            getView().showTipNotification(ResManager.loadResFormat("请选择执行方案分类或采集方案后点击%1。","DataIntegrationListBasePlugin_37",
                    "epm-eb-formplugin",new Object[]{operation}));
            return true;
        }

        // In the old form layout the node with no parent is the synthetic root, which holds no
        // schemes of its own; in the new layout the root is a business model node, so it is
        // allowed.
        if(!isNewEbForm()&&StringUtils.isEmpty(focusNode.getParentid())){
            getView().showTipNotification(ResManager.loadResFormat("请选择业务模型或下级执行方案分类节点%1。","DataIntegrationListBasePlugin_44",
                    "epm-eb-formplugin",new Object[]{operation}));
            return true;
        }

        // 选择表体行
        BillList billList = getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows.size() == 0){
            // The same category id set that setFilter uses, so the scope matches what the list
            // shows when nothing is selected.
            Set<Long> allIds = exeSchemeService.getCurExecuteSchemeCatLogAll(getModelId(),
                getDataIntegrationType(), IDUtils.toLong(focusNode.getId()));
            DynamicObjectCollection query = QueryServiceHelper.query(getBillFormId(), "id,status",
                    new QFilter("executescheme", QCP.in, allIds).toArray());
            if(CollectionUtils.isNotEmpty(query)){
                for(DynamicObject object:query){
                    if(object.getBoolean("status")){
                        enableSchemeIds.add(object.getLong("id"));
                    }else{
                        unableSchemeIds.add(object.getLong("id"));
                    }
                }
            }
            // In the whole-category path differing views show the dialog and block the run, as
            // does emptiness.
            if(checkDimView(isUseOfExecute, viewMap, allIds)){
                return true;
            }
            if(enableSchemeIds.isEmpty()){
                getView().showTipNotification(ResManager.loadResFormat("当前执行方案分类下无启用状态采集方案，请启用或新增采集方案后%1。","DataIntegrationListBasePlugin_38",
                    "epm-eb-formplugin",new Object[]{operation}));
                return true;
            }
        }else{
            // Keys come from the selected rows; a row deleted since the list loaded drops out of
            // the query and so lands in neither set.
            Set<Long> selectSchemeIds = selectedRows.stream().map(e -> IDUtils.toLong(e.getPrimaryKeyValue()))
                    .collect(Collectors.toSet());
            DynamicObjectCollection query = QueryServiceHelper.query(getBillFormId(), "id,status,bizmodel",
                    new QFilter("id", QCP.in, selectSchemeIds).toArray());
            // Collects the business model of each selected scheme. Example: picking schemes from
            // models 7 and 9 gives {7, 9}, size 2, and the action is refused, because the range
            // dialog takes a single business model.
            Set<Long> bizModelIds= new HashSet<>(16);
            if(CollectionUtils.isNotEmpty(query)){
                for(DynamicObject object:query){
                    if(object.getBoolean("status")){
                        enableSchemeIds.add(object.getLong("id"));
                    }else{
                        unableSchemeIds.add(object.getLong("id"));
                    }
                    bizModelIds.add(object.getLong("bizmodel"));
                }
            }

            if(bizModelIds.size()>1){
                getView().showTipNotification(ResManager.loadKDString("请选择同一业务模型下的方案。","DataIntegrationListBasePlugin_47",
                        "epm-eb-formplugin",new Object[0]));
                return true;
            }
            // Here the enabled check runs before the view check, so a selection with no enabled
            // scheme never reaches the view comparison.
            if(enableSchemeIds.isEmpty()){
                getView().showTipNotification(ResManager.loadResFormat("当前选择的采集方案无启用状态的，请启用或新增采集方案后%1。","DataIntegrationListBasePlugin_39",
                    "epm-eb-formplugin",new Object[]{operation}));
                return true;
            }

            if(checkDimView(isUseOfExecute, viewMap, selectSchemeIds)){
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only for execution. It loads the full scheme records, collects for each mapped
     * dimension every view its member mapping points to, and refuses the batch when any dimension
     * ends up with more than one view. Example: scheme A maps Entity through view 100 and scheme B
     * through view 200, so viewMap holds Entity to {100, 200}, size 2, and the dialog lists both.
     * viewMap stays filled for the caller even when no conflict is found.
     */
    private boolean checkDimView(boolean isUseOfExecute, Map<String, Set<Long>> viewMap, Set<Long> selectSchemeIds) {
        if(isUseOfExecute){
            DynamicObject[] load = BusinessDataServiceHelper.load(selectSchemeIds.toArray(), EntityMetadataCache.getDataEntityType(getBillFormId()));
            if(load!=null){
                Map<String, List<Map<String, String>>> dimSchemViewMap = new HashMap<>(16);
                for(DynamicObject dynamicObject:load){
                    String type = dynamicObject.getString("type");
                    // Output schemes read the source side of their mappings. Input schemes pick a
                    // reader by scheme type 1, 2 or 3, and any other scheme type adds nothing to
                    // the maps.
                    if("output".equals(type)){ // 输出
                        readOutPutSchemeView(dynamicObject, viewMap, dimSchemViewMap);
                    }else{
                        Object schemetype = dynamicObject.get("schemetype");
                        if("1".equals(schemetype)){//自定义
                            readCusSchemeViewMap(dynamicObject, viewMap, dimSchemViewMap);
                        }else if("2".equals(schemetype)){//全局
                            readGlSchemeViewMap(dynamicObject, viewMap, dimSchemViewMap);
                        }else if("3".equals(schemetype)){// bcm
                            readBcmSchemeViewMap(dynamicObject, viewMap, dimSchemViewMap);
                        }
                    }
                }
                if(!viewMap.isEmpty()){
                    List<String> dimName= new ArrayList<>(16);
                    List<String> schemeInfo = new ArrayList<>(16);
                    List<Map<String, String>> infoList = new ArrayList<>(16);
                    for (Map.Entry<String, Set<Long>> entry : viewMap.entrySet()) {
                        // A dimension with a single view id across all schemes is consistent and
                        // is skipped.
                        if(entry.getValue().size()> 1){
                            Dimension dimension = getIModelCacheHelper().getDimension(entry.getKey());
                            if(dimension!=null){
                                List<Map<String, String>> mapList = dimSchemViewMap.get(dimension.getNumber());
                                dimName.add(dimension.getName());
                                // Each entry reads as scheme name, dimension name and view name;
                                // the contains check drops repeats, so two rows of one scheme
                                // mapping the same dimension and view appear once.
                                for(Map<String, String> map:mapList){
                                    StringBuilder stringBuilder = new StringBuilder(map.get("name"));
                                    stringBuilder.append(":").append(dimension.getName()).append("_").append(map.get("viewName"));
                                    String infoStr = stringBuilder.toString();
                                    if(schemeInfo.contains(infoStr)){
                                        continue;
                                    }else{
                                        schemeInfo.add(infoStr);
                                        HashMap<String, String> temp = new HashMap<>(3);
                                        temp.put("name",map.get("name"));
                                        temp.put("view",map.get("viewName"));
                                        temp.put("dimname",dimension.getName());
                                        infoList.add(temp);
                                    }
                                }
                            }
                        }
                    }

                    if(CollectionUtils.isNotEmpty(dimName)){
                        FormShowParameter parameters = new FormShowParameter();
                        parameters.getOpenStyle().setShowType(ShowType.Modal);
                        parameters.setFormId("eb_listinfoshow");
                        parameters.setShowTitle(false);
                        // hasMore is set once more than two conflict lines exist, letting the info
                        // form decide how much to show.
                        parameters.setCustomParam("hasMore",schemeInfo.size()>2);
                        parameters.setCustomParam("errorMsg",schemeInfo);
                        parameters.setCustomParam("infoList",SerializationUtils.toJsonString(infoList));
                        String msg = ResManager.loadKDString("批量执行时，方案的维度成员映射所属维度视图需一致，请重新选择执行方案。","DataIntegrationListBasePlugin_53",
                                "epm-eb-formplugin",new Object[0]);
                        parameters.setCustomParam("title",msg);
                        getView().showForm(parameters);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 读取输出方案的维度成员映射视图
     * */
    private void readOutPutSchemeView(DynamicObject dynamicObject, Map<String, Set<Long>> viewMap,
                                      Map<String, List<Map<String, String>>> dimSchemViewMap) {
        DynamicObjectCollection interangeentry = dynamicObject.getDynamicObjectCollection("dimmapentity");
        if(CollectionUtils.isNotEmpty(interangeentry)){
            String name = dynamicObject.getString("name");
            Set<String> userSchemeDim = getRangeDimNum(dynamicObject);
            for(DynamicObject object:interangeentry){
                DynamicObject bcmdimmemmap = object.getDynamicObject("dimmembmap");
                if(bcmdimmemmap == null){
                    continue;
                }
                String bcmdimtarnumber = object.getString("dimsource");
                if(userSchemeDim.contains(bcmdimtarnumber)){
                    continue;
                }
                String info = bcmdimmemmap.getString("sourcesysinfo");
                if(StringUtils.isNotEmpty(info)){
                    Map<String, Object> map = JSON.parseObject(info, Map.class);
                    if(map.containsKey("view")){
                        // The converted id goes into the set before the not-null test, so whatever
                        // IDUtils.toLong yields for the "view" value counts as a distinct entry in
                        // viewMap; the test only gates the name lookup.
                        Set<Long> set = viewMap.computeIfAbsent(bcmdimtarnumber, k-> new HashSet<>(16));
                        set.add(IDUtils.toLong(map.get("view")));
                        if (IDUtils.isNotNull(IDUtils.toLong(map.get("view")))) {
                            List<Map<String, String>> mapList = dimSchemViewMap.computeIfAbsent(bcmdimtarnumber, k->new ArrayList<>(16));
                            HashMap<String, String> tempMap = new HashMap<>(2);
                            // One query per mapping row resolves the view name; when the view is
                            // gone, no display entry is added even though its id was already
                            // recorded.
                            DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "name",
                                    new QFilter[]{new QFilter("id", "=", IDUtils.toLong(map.get("view")))});
                            if(CollectionUtils.isNotEmpty(query)){
                                tempMap.put("name",name);
                                tempMap.put("viewName",query.get(0).getString("name"));
                                mapList.add(tempMap);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * 自定义类型 获取维度成员映射关联视图集合
     * */
    private void readCusSchemeViewMap(DynamicObject dynamicObject, Map<String, Set<Long>> viewMap,
                                      Map<String, List<Map<String, String>>> dimSchemViewMap) {
        DynamicObjectCollection interangeentry = dynamicObject.getDynamicObjectCollection("dimmapentity");
        if(CollectionUtils.isNotEmpty(interangeentry)){
            Set<String> userSchemeDim = getRangeDimNum(dynamicObject);
            String name = dynamicObject.getString("name");
            for(DynamicObject object:interangeentry){
                DynamicObject bcmdimmemmap = object.getDynamicObject("dimmembmap");
                if(bcmdimmemmap == null){
                    continue;
                }
                String bcmdimtarnumber = object.getString("dimtarget");
                if(userSchemeDim.contains(bcmdimtarnumber)){
                    continue;
                }
                String info = bcmdimmemmap.getString("targetsysinfo");
                if(StringUtils.isNotEmpty(info)){
                    Map<String, Object> map = JSON.parseObject(info, Map.class);
                    if(map.containsKey("view")){
                        Set<Long> set = viewMap.computeIfAbsent(bcmdimtarnumber, k-> new HashSet<>(16));
                        set.add(IDUtils.toLong(map.get("view")));
                        if (IDUtils.isNotNull(IDUtils.toLong(map.get("view")))) {
                            List<Map<String, String>> mapList = dimSchemViewMap.computeIfAbsent(bcmdimtarnumber, k -> new ArrayList<>(16));
                            HashMap<String, String> tempMap = new HashMap<>(2);
                            DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "name",
                                    new QFilter[]{new QFilter("id", "=", IDUtils.toLong(map.get("view")))});
                            if(CollectionUtils.isNotEmpty(query)){
                                tempMap.put("name",name);
                                tempMap.put("viewName",query.get(0).getString("name"));
                                mapList.add(tempMap);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 读取全局型管理方案视图集合
     * */
    private void readGlSchemeViewMap(DynamicObject dynamicObject, Map<String, Set<Long>> viewMap,
                                     Map<String, List<Map<String, String>>> dimSchemViewMap) {
        DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("dimmapscheme_entry");
        if(CollectionUtils.isNotEmpty(dynamicObjects)){
            Set<String> userSchemeDim = getRangeDimNum(dynamicObject);
            String name = dynamicObject.getString("name");
            for(DynamicObject object:dynamicObjects){
                String dimMemMapJson = object.getString("dimmemmapjson");
                // Only a null JSON skips the row; an entry whose mapping id no longer resolves is
                // skipped further down, when loadSingle returns null.
                if(dimMemMapJson!=null){
                    List<DataIntegrationDimMap> dimMapList = ObjectSerialUtil.parseObject(dimMemMapJson, new TypeReference<List<DataIntegrationDimMap>>() {
                    });
                    for(DataIntegrationDimMap dataIntegrationDimMap:dimMapList){
                        if(userSchemeDim.contains(dataIntegrationDimMap.getDimtarget())
                            ||View.NoViewDimNums.contains(dataIntegrationDimMap.getDimtarget())){
                            continue;
                        }
                        DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_integration_map",
                                "targetsysinfo", new QFilter[]{new QFilter("id", "=", dataIntegrationDimMap.getDimmembmapid())});
                        if(dynamicObject1 != null){
                            String info = dynamicObject1.getString("targetsysinfo");
                            if(StringUtils.isNotEmpty(info)){
                                Map<String, Object> map = JSON.parseObject(info, Map.class);
                                if(map.containsKey("view")){
                                    Set<Long> set = viewMap.computeIfAbsent(dataIntegrationDimMap.getDimtarget(), k-> new HashSet<>(16));
                                    set.add(IDUtils.toLong(map.get("view")));
                                    if (IDUtils.isNotNull(IDUtils.toLong(map.get("view")))) {
                                        List<Map<String, String>> mapList = dimSchemViewMap.computeIfAbsent(dataIntegrationDimMap.getDimtarget(), k->new ArrayList<>(16));
                                        HashMap<String, String> tempMap = new HashMap<>(2);
                                        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "name",
                                                new QFilter[]{new QFilter("id", "=", IDUtils.toLong(map.get("view")))});
                                        if(CollectionUtils.isNotEmpty(query)){
                                            tempMap.put("name",name);
                                            tempMap.put("viewName",query.get(0).getString("name"));
                                            mapList.add(tempMap);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 记录BCM类型管理方案和存在的视图集合
     * */
    private void readBcmSchemeViewMap(DynamicObject dynamicObject, Map<String, Set<Long>> viewMap,
                                      Map<String, List<Map<String, String>>> dimSchemViewMap) {
        DynamicObjectCollection interangeentry = dynamicObject.getDynamicObjectCollection("bcmdimmapentity");
        if(CollectionUtils.isNotEmpty(interangeentry)){
            String name = dynamicObject.getString("name");
            Set<String> userSchemeDim = getRangeDimNum(dynamicObject);
            for(DynamicObject object:interangeentry){
                DynamicObject bcmdimmemmap = object.getDynamicObject("bcmdimmemmap");
                if(bcmdimmemmap == null){
                    continue;
                }
                String bcmdimtarnumber = object.getString("bcmdimtarnumber");
                if(userSchemeDim.contains(bcmdimtarnumber)){
                    continue;
                }
                String info = bcmdimmemmap.getString("targetsysinfo");
                if(StringUtils.isNotEmpty(info)){
                    Map<String, Object> map = JSON.parseObject(info, Map.class);
                    if(map.containsKey("view")){
                        Set<Long> set = viewMap.computeIfAbsent(bcmdimtarnumber, k-> new HashSet<>(16));
                        set.add(IDUtils.toLong(map.get("view")));
                        if (IDUtils.isNotNull(IDUtils.toLong(map.get("view")))) {
                            List<Map<String, String>> mapList = dimSchemViewMap.computeIfAbsent(bcmdimtarnumber, k -> new ArrayList<>(16));
                            HashMap<String, String> tempMap = new HashMap<>(2);
                            DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "name",
                                    new QFilter[]{new QFilter("id", "=", IDUtils.toLong(map.get("view")))});
                            if(CollectionUtils.isNotEmpty(query)){
                                tempMap.put("name",name);
                                tempMap.put("viewName",query.get(0).getString("name"));
                                mapList.add(tempMap);
                            }
                        }
                    }
                }
            }
        }
    }

    @NotNull
    private Set<String> getRangeDimNum(DynamicObject dynamicObject) {
        DynamicObjectCollection range = dynamicObject.getDynamicObjectCollection("interangeentry");
        Set<String> userSchemeDim= new HashSet<>(16);
        for(DynamicObject object:range){
            if(DataIntegrationGetValType.SCHEME.getVal().equals(object.getString("rangegetvalway"))){
                userSchemeDim.add(object.getString("rangedimnum"));
            }
        }
        return userSchemeDim;
    }

    /**
     * 查询日志
     * */
    protected void showLogTab(){
        BillList billList = getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        String integrationTypeVal = getDataIntegrationType().getVal();
        Set<Object> pks;
        if(selectedPks.length == 0){
            QFilter filter = new QFilter("modelid", QCP.equals,getModelId());
            filter.and(new QFilter("type",QCP.equals,integrationTypeVal));
            DynamicObjectCollection outList = QueryServiceHelper.query(getBillFormId(),"id",new QFilter[]{filter});
            // Here the model column is modelid, while moveScheme filters categories by model; each
            // entity uses its own column name.
            pks = outList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        }else{
            pks = Stream.of(selectedPks).collect(Collectors.toSet());
        }

        ListShowParameter lsp = new ListShowParameter();
        // 主要用于页签选中
        lsp.setPageId(lsp.getBillFormId()+getModelId()+"_"+getView().getPageId());
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("eb_integration_log");
        ListFilterParameter listFilterParameter = lsp.getListFilterParameter();
        listFilterParameter.setQFilters(Collections.singletonList(new QFilter("integration",QCP.in,pks)));
        listFilterParameter.setOrderBy("id desc");
        lsp.setCustomParam("integration_type",integrationTypeVal);
        lsp.setCloseCallBack(new CloseCallBack(this,"log_close"));
        this.getView().showForm(lsp);
    }

    /**
     * 查询执行记录
     * */
    protected void showQuery() {
        Set<Long> enableSchemeIds = new HashSet<>(16);
        Set<Long> unableSchemeIds = new HashSet<>(16);
        Map<String, Set<Long>> viewMap = new HashMap<>(16);
        boolean isExistError = getSelEnableAndUnableSchemeIds(enableSchemeIds, unableSchemeIds, false,viewMap);
        if(isExistError || enableSchemeIds.isEmpty()){
            return;
        }
        // 缓存启用方案id集合
        getOrCacheExecuteOrQuerySchemes(enableSchemeIds);

        if(unableSchemeIds.isEmpty()){
            doShowQuery();
        }else{
            // On Yes, confirmCallBack calls doShowQuery, which reads the enabled ids cached just
            // above.
            getView().showConfirm(ResManager.loadKDString("存在未启用的采集方案，继续查看将会跳过这些方案，请确认是否继续查看？","DataIntegrationListBasePlugin_43",
                "epm-eb-formplugin",new Object[0]), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("showQueryCallBack",this));
        }
    }

    /**
     * 查询执行记录
     * */
    private void doShowQuery(){
        Set<Long> schemeIds = this.getOrCacheExecuteOrQuerySchemes(null);
        if(CollectionUtils.isEmpty(schemeIds)){
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        // The page id joins a query prefix, the model id and this page's id, so repeated opens
        // from the same page and model get the same page id.
        lsp.setPageId("query_"+lsp.getBillFormId()+getModelId()+"_"+getView().getPageId());
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("eb_integration_query");
        lsp.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("integrationids.fbasedataid_id", QCP.in,schemeIds)));
        lsp.setCustomParam("integrationType",getDataIntegrationType().getVal());
        lsp.setCustomParam("modelId",getModelId());
        this.getView().showForm(lsp);
    }

    /**
     * 移动方案
     * */
    private void moveScheme(){
        BillList billList = getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        if(selectedPks==null || selectedPks.length==0){
            getView().showTipNotification(ResManager.loadKDString("请选择要移动的方案。","DataIntegrationListBasePlugin_24",
                "epm-eb-formplugin",new Object[0]));
            return;
        }

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(getBillFormId(),
            "executescheme.id,executescheme.bizmodel", new QFilter("id", QCP.in, selectedPks).toArray());
        if(CollectionUtils.isEmpty(dynamicObjects)){
            getView().showTipNotification(ResManager.loadKDString("当前选择方案不存在，可能已经被删除。","DataIntegrationListBasePlugin_25",
                "epm-eb-formplugin",new Object[0]));
            return;
        }

        Set<Long> executeSchemeIds = dynamicObjects.stream().map(e -> e.getLong("executescheme.id")).collect(Collectors.toSet());
        if(executeSchemeIds.size()>1){
            getView().showTipNotification(ResManager.loadKDString("请选择同一执行方案分类的方案。","DataIntegrationListBasePlugin_50",
                    "epm-eb-formplugin",new Object[0]));
            return;
        }

        // Every row shares one category at this point, so the first row's business model holds for
        // all of them.
        DynamicObject scheme = dynamicObjects.get(0);
        Long executeSchemeId = scheme.getLong("executescheme.id");
        Long bizModelId = scheme.getLong("executescheme.bizmodel");
        QFilter qFilter = new QFilter(PRO_MODEL, QCP.equals, getModelId());
        qFilter.and("type",QCP.equals,getDataIntegrationType().getVal());
        qFilter.and("id", QCP.not_equals, executeSchemeId);
        qFilter.and("bizmodel",QCP.equals,bizModelId);
        QFilter nodeTypeFilter = new QFilter("nodetype", QCP.equals, ExecuteSchemeNodeType.DEFAULT.getVal())
                .or("nodetype", QCP.equals, ExecuteSchemeNodeType.OTHER.getVal())  ;
        qFilter.and(nodeTypeFilter);
        // Any category named as a parent within this business model has children; excluding those
        // ids keeps the picker to leaves. Example: root 1, node 2 under 1, leaf 3 under 2 gives
        // noLeafIds {1, 2}, so only 3 is offered.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_integraexecutescheme", "id,parent",
                new QFilter("bizmodel", QCP.equals, bizModelId).toArray());
        if(CollectionUtils.isNotEmpty(query)){
            Set<Long> noLeafIds = new HashSet<>(16);
            for(DynamicObject dynamicObject:query){
                long parent = dynamicObject.getLong("parent");
                if(IDUtils.isEmptyLong(parent)){
                    continue;
                }
                noLeafIds.add(parent);
            }
            qFilter.and("id", QCP.not_in, noLeafIds);
        }
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("eb_integraexecutescheme", true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this,"moveSchemeCloseCallBack"));
        // Single select, because moveSchemeCloseCallBack reads only the first returned row.
        listShowParameter.setMultiSelect(false);
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 复制方案
     * */
    private void copyScheme(){
        BillList billList = getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(CollectionUtils.isEmpty(selectedRows)){
            getView().showTipNotification(ResManager.loadKDString("请选择要复制的方案。","DataIntegrationListBasePlugin_30",
                "epm-eb-formplugin",new Object[0]));
            return;
        }

        if(selectedRows.size()>10){
            getView().showTipNotification(ResManager.loadKDString("最多选择10个方案复制。","DataIntegrationListBasePlugin_31",
                "epm-eb-formplugin",new Object[0]));
            return;
        }

        List<Object> schemeIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        try{
            StringBuilder msg = new StringBuilder();
            int size = DataIntegrationStoreService.getInstance().copyScheme(getModelId(), getDataIntegrationType(), IDUtils.toLongs(schemeIds), msg);
            if(size>0){
                getView().showSuccessNotification(ResManager.loadKDString("复制成功。","DataIntegrationListBasePlugin_32",
                    "epm-eb-formplugin",new Object[0]));
                writeLog("copy",
                        new MultiLangEnumBridge("复制方案。","DataIntegrationListBasePlugin_33", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("复制成功。","DataIntegrationListBasePlugin_32", "epm-eb-formplugin"));
            }
            if(msg.length()>0){
                this.getView().showTipNotification(msg.toString());
            }
        }catch (Exception e){
            log.info("copyScheme error." + ThrowableHelper.toString(e));
            getView().showErrorNotification(ResManager.loadKDString("复制异常。","DataIntegrationListBasePlugin_36",
                "epm-eb-formplugin",new Object[0]));
            return;
        }
        billList.refresh();
    }

    /**
     * 添加采集方案
     * */
    private void addScheme(){
        Long executeSchemeId = IDUtils.toLong(getOrCacheFocusExecuteSchemeId(null));
        if (isNoLeafExecuteSchemeNode(executeSchemeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择明细执行方案分类。","DataIntegrationListBasePlugin_2",
                "epm-eb-formplugin",new Object[0]));
            return;
        }
        DataIntegrationType type = getDataIntegrationType();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_integration_baseinfo");
        showParameter.setCaption(type == DataIntegrationType.INPUT ? ResManager.loadKDString("数据集成采集方案","DataIntegrationListBasePlugin_3",
            "epm-eb-formplugin",new Object[0]):ResManager.loadKDString("数据集成输出方案","DataIntegrationListBasePlugin_4",
            "epm-eb-formplugin",new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("type", type.getVal());
        showParameter.setCustomParam(PRO_MODEL, getModelId());
        // isEdit false and source "list" tell the base-info form it is creating from this list
        // rather than editing.
        showParameter.setCustomParam("isEdit", false);
        showParameter.setCustomParam("source","list");
        showParameter.setCloseCallBack(new CloseCallBack(this,"baseInfoCloseCallBack"));
        getView().showForm(showParameter);
    }

    /**
     * 启用、禁用方案
     * */
    private void enableScheme(boolean enable){
        BillList billList = getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        if(selectedPks==null || selectedPks.length==0){
            String tip = enable ? ResManager.loadKDString("请选择要启用的方案。","DataIntegrationListBasePlugin_20",
                "epm-eb-formplugin",new Object[0])
                : ResManager.loadKDString("请选择要禁用的方案。","DataIntegrationListBasePlugin_21",
                "epm-eb-formplugin",new Object[0]);
            getView().showTipNotification(tip);
            return;
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(getBillFormId(), "status",
            new QFilter("id", QCP.in, selectedPks).toArray());
        if(load != null && load.length > 0){
            for(DynamicObject object:load){
                object.set("status",enable);
            }
            SaveServiceHelper.save(load);
            billList.refresh();
            MultiLangEnumBridge operation = enable ? new MultiLangEnumBridge("启用方案","DataIntegrationListBasePlugin_28","epm-eb-formplugin"): new MultiLangEnumBridge("禁用方案","DataIntegrationListBasePlugin_29","epm-eb-formplugin");
            MultiLangEnumBridge tip = enable ? new MultiLangEnumBridge("启用方案成功。","DataIntegrationListBasePlugin_22","epm-eb-formplugin"): new MultiLangEnumBridge("禁用方案成功。","DataIntegrationListBasePlugin_23","epm-eb-formplugin");
            this.getView().showSuccessNotification(tip.loadKDString());
            writeLog(enable?"enable":"disable", operation, tip);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "add_executescheme":
                addExecuteScheme();
                break;
            case "edit_executescheme":
                editExecuteScheme();
                break;
            case "del_executescheme":
                delExecuteScheme();
                break;
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(EXECUTE_SCHEME_TREE, TreeSearchUtil.SearchBtnStatus.LEFT));
                afterTreeNodeSearch();
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(EXECUTE_SCHEME_TREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                afterTreeNodeSearch();
                break;
            default:
                break;
        }
    }

    /**
     * 搜索方案之后
     * */
    protected void afterTreeNodeSearch(){
        TreeView treeView = getControl(EXECUTE_SCHEME_TREE);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        TreeNode executeSchemeTree = getOrCacheExecuteSchemeTree(null);
        TreeNode curNode = executeSchemeTree.getTreeNode(focusNodeId, 20);
        if(curNode!=null){
            treeNodeClick(new TreeNodeEvent(treeView,curNode.getParentid(),curNode.getId()));
        }
    }

    /**
     * 添加执行方案分类
     * */
    private void addExecuteScheme(){
        Long executeSchemeId = IDUtils.toLong(getOrCacheFocusExecuteSchemeId(null));
        DataIntegrationExeScheme exeScheme = exeSchemeService.getExeScheme(executeSchemeId);
        if(exeScheme == null){
            getView().showTipNotification(ResManager.loadKDString("当前执行方案分类不存在，可能已经被删除。",
                    "DataIntegrationListBasePlugin_49", "epm-eb-formplugin", new Object[0]));
            return;
        }
        ExecuteSchemeNodeType nodeType = exeScheme.getNodeType();
        if(!isNewEbForm()&&nodeType==ExecuteSchemeNodeType.ROOT){
            getView().showTipNotification(ResManager.loadKDString("根节点下不允许增加下级。","DataIntegrationListBasePlugin_5",
                "epm-eb-formplugin",new Object[0]));
            return;
        }

        if(isExistScheme(executeSchemeId)){
            getView().showTipNotification(ResManager.loadKDString("该执行方案分类下已存在方案，不允许增加下级分类。","DataIntegrationListBasePlugin_6",
                "epm-eb-formplugin",new Object[0]));
            return;
        }

        Long bizModelId = exeScheme.getBizModelId();
        if(IDUtils.isNotEmptyLong(bizModelId)){
            openExecuteSchemePage(OperationStatus.ADDNEW,String.valueOf(executeSchemeId),bizModelId);
        }
    }

    /**
     * 编辑执行方案分类
     * */
    private void editExecuteScheme(){
        Long executeSchemeId = IDUtils.toLong(getOrCacheFocusExecuteSchemeId(null));
        DataIntegrationExeScheme exeScheme = exeSchemeService.getExeScheme(executeSchemeId);
        if(exeScheme == null){
            getView().showTipNotification(ResManager.loadKDString("当前执行方案分类不存在，可能已经被删除。",
                    "DataIntegrationListBasePlugin_49", "epm-eb-formplugin", new Object[0]));
            return;
        }
        ExecuteSchemeNodeType nodeType = exeScheme.getNodeType();
        if((isNewEbForm() && nodeType==ExecuteSchemeNodeType.BIZMODEL) || (!isNewEbForm() && nodeType==ExecuteSchemeNodeType.ROOT)){
            getView().showTipNotification(ResManager.loadKDString("根节点不允许修改。","DataIntegrationListBasePlugin_7",
                "epm-eb-formplugin",new Object[0]));
            return;
        }

        Long bizModelId = exeScheme.getBizModelId();
        if(!isNewEbForm() && nodeType==ExecuteSchemeNodeType.BIZMODEL){
            getView().showTipNotification(ResManager.loadKDString("业务模型节点不允许修改。","DataIntegrationListBasePlugin_8",
                "epm-eb-formplugin",new Object[0]));
            return;
        }
        openExecuteSchemePage(OperationStatus.EDIT,String.valueOf(executeSchemeId),bizModelId);
    }

    /**
     * 删除执行方案分类
     * */
    private void delExecuteScheme() {
        Long executeSchemeId = IDUtils.toLong(getOrCacheFocusExecuteSchemeId(null));
        DataIntegrationExeScheme exeScheme = exeSchemeService.getExeScheme(executeSchemeId);
        if(exeScheme == null){
            getView().showTipNotification(ResManager.loadKDString("请选择要删除的执行方案。","DataIntegrationListBasePlugin_9",
                    "epm-eb-formplugin",new Object[0]));
            return;
        }

        DataIntegrationType type = getDataIntegrationType();
        ExecuteSchemeNodeType nodeType = exeScheme.getNodeType();
        if((isNewEbForm() && nodeType==ExecuteSchemeNodeType.BIZMODEL )|| (!isNewEbForm() && nodeType==ExecuteSchemeNodeType.ROOT)){
            getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。","DataIntegrationListBasePlugin_10",
                "epm-eb-formplugin",new Object[0]));
            return;
        }

        if(!isNewEbForm() && nodeType==ExecuteSchemeNodeType.BIZMODEL){
            getView().showTipNotification(ResManager.loadKDString("业务模型节点不允许删除。","DataIntegrationListBasePlugin_11",
                "epm-eb-formplugin",new Object[0]));
            return;
        }

        if(nodeType==ExecuteSchemeNodeType.DEFAULT){
            getView().showTipNotification(ResManager.loadKDString("预置方案节点不允许删除。","DataIntegrationListBasePlugin_12",
                "epm-eb-formplugin",new Object[0]));
            return;
        }

        if(isNoLeafExecuteSchemeNode(executeSchemeId)){
            getView().showTipNotification(ResManager.loadKDString("非明细节点不允许删除。","DataIntegrationListBasePlugin_13",
                "epm-eb-formplugin",new Object[0]));
            return;
        }

        boolean existScheme = isExistScheme(executeSchemeId);
        String tip;
        if(existScheme){
            String input = ResManager.loadKDString("采集","DataIntegrationListBasePlugin_18",
                "epm-eb-formplugin",new Object[0]);
            String out = ResManager.loadKDString("输出","DataIntegrationListBasePlugin_19",
                "epm-eb-formplugin",new Object[0]);
            tip = ResManager.loadResFormat("被删执行方案分类下的%1方案将会被移动到同一业务模型中的默认分类上，是否继续删除？","DataIntegrationListBasePlugin_14",
                "epm-eb-formplugin",new Object[]{(type==DataIntegrationType.INPUT?input:out)});
        }else{
            tip = ResManager.loadKDString("是否删除当前执行方案分类？","DataIntegrationListBasePlugin_15",
                "epm-eb-formplugin",new Object[0]);
        }
        getView().showConfirm(tip,MessageBoxOptions.OKCancel,new ConfirmCallBackListener("delExecuteSchemeCallBack",this));
    }

    /**
     * 执行方案分类 新增、编辑界面配置
     * */
    private void openExecuteSchemePage(OperationStatus operationStatus,String executeSchemeId,Long bizModelId){
        BaseShowParameter showParameter = new BaseShowParameter();
        TreeNode executeSchemeTree = getOrCacheExecuteSchemeTree(null);
        TreeNode curNode = executeSchemeTree.getTreeNode(executeSchemeId, 20);
        if(curNode==null){
            return;
        }
        if(operationStatus==OperationStatus.ADDNEW){
            showParameter.setCustomParam("parent",executeSchemeId);
            showParameter.setCustomParam("parentName",curNode.getText());
        }else{
            showParameter.setPkId(executeSchemeId);
            TreeNode parentNode = executeSchemeTree.getTreeNode(curNode.getParentid(), 20);
            if(parentNode!=null){
                showParameter.setCustomParam("parentName",parentNode.getText());
            }
        }
        showParameter.setStatus(operationStatus);
        showParameter.setFormId("eb_integraexecutescheme");
        showParameter.setCloseCallBack(new CloseCallBack(this,"addExecuteSchemeCloseCallBack"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(PRO_MODEL,getModelId());
        showParameter.setCustomParam("bizmodel",bizModelId);
        showParameter.setCustomParam("type",getDataIntegrationType().getVal());
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if (PRO_MODEL.equals(propName)) {
            PluginUtils.setModelFilter(beforeF7SelectEvent, getView());

            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            NewF7Utils.dealSelectRows(showParameter,beforeF7SelectEvent);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) args.getSource();
            String operation = formOperate.getOperateKey();
            if ("delete".equals(operation)) {
                beforeDoDelete();
            } else if ("refresh".equals(operation)) {
                refreshExecuteSchemeTree(getModelId());
            }
        }
    }

    /**
     * 删除前
     * */
    protected void beforeDoDelete(){
        BillList billList = getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows.isEmpty()){
            return;
        }

        try (TXHandle tx = TX.required("deleteSchemeLogAndRouter")){
            try{
                // 清除执行记录 由于需要关联行和主键关联
                DBRoute epm = DBRoute.of("epm");
                // The join runs over the primary keys of the selected rows. Both deletes and the
                // router cleanup share one required
                // transaction, so a failure in any of them rolls all of them back.
                String logSql = "delete from t_eb_integration_logdet where fintegrationid in ("+ StringUtils.join(selectedRows.getPrimaryKeyValues(),",") +")";
                String logDetailSql = "delete from t_eb_integration_log where fintegrationid in ("+ StringUtils.join(selectedRows.getPrimaryKeyValues(),",") +")";
                DB.execute(epm, logSql);
                DB.execute(epm, logDetailSql);

                // 单独再处理一次自定义类型
                List<Long> schemeIds = selectedRows.stream().map(e -> IDUtils.toLong(e.getPrimaryKeyValue())).collect(Collectors.toList());
                DataIntegrationStoreService.getInstance().deleteCusIntegrationSchemeTableRouter(schemeIds);
            }catch (Exception ex){
                log.info("beforeDoDelete error:" + ThrowableHelper.toString(ex));
                tx.markRollback();
                throw ex;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if(args.getOperationResult()!=null && !args.getOperationResult().isSuccess()){
            return;
        }
        FormOperate formOperate = (FormOperate)args.getSource();
        String operation = formOperate.getOperateKey();
        switch (operation){
            case "refresh":
                afterDoRefresh();
                break;
            case "delete":
                afterDoDelete();
                break;
            default:
                break;
        }
    }

    /**
     * 刷新后
     * */
    protected void afterDoRefresh() {
        String executeSchemeId = getOrCacheFocusExecuteSchemeId(null);
        if(StringUtils.isNotEmpty(executeSchemeId)){
            TreeView treeView = getControl(EXECUTE_SCHEME_TREE);
            TreeNode schemeTree = getOrCacheExecuteSchemeTree(null);
            TreeNode node = schemeTree.getTreeNode(executeSchemeId, 20);
            if(node!=null){
                treeView.focusNode(node);
            }
        }
    }

    /**
     * 删除后
     * */
    protected void afterDoDelete(){
        // 供子类扩展
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (FILTER_CLOSE.equals(actionId)) {
            filterCloseCallBack(returnData);
        }else if("baseInfoCloseCallBack".equals(actionId)){
            baseInfoCloseCallBack(returnData);
        }else if("addSchemeCloseCallBack".equals(actionId)){
            addSchemeCloseCallBack();
        }else if("addExecuteSchemeCloseCallBack".equals(actionId)){
            refreshExecuteSchemeTree(getModelId());
        }else if("moveSchemeCloseCallBack".equals(actionId)){
            moveSchemeCloseCallBack(returnData);
        }
    }

    /**
     * Moves the list's currently selected schemes into the category picked in the picker. The
     * target is checked again for existence because it may have been deleted while the picker was
     * open. The tree is then rebuilt, which also reloads the list through treeNodeClick.
     */
    private void moveSchemeCloseCallBack(Object returnData) {
        if(returnData instanceof ListSelectedRowCollection){
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
            if(CollectionUtils.isEmpty(selectedRows)){
                return;
            }

            // The picker list is on eb_integraexecutescheme, whose primary key is a Long, so the
            // cast holds for its rows.
            Long moveToExecuteSchemeId = (Long) selectedRows.get(0).getPrimaryKeyValue();
            if(IDUtils.isEmptyLong(moveToExecuteSchemeId)){
                return;
            }

            if(!QueryServiceHelper.exists("eb_integraexecutescheme", new QFilter("id", QCP.equals, moveToExecuteSchemeId).toArray())){
                getView().showTipNotification(ResManager.loadKDString("要移至的执行方案分类不存在，可能已经被删除。",
                        "DataIntegrationListBasePlugin_48", "epm-eb-formplugin", new Object[0]));
                return;
            }

            BillList billList = getView().getControl(BILLLIST_KEY);
            // Selection is read again from the list at callback time, not carried over from
            // moveScheme.
            Object[] selectedPks = billList.getSelectedRows().getPrimaryKeyValues();
            if(selectedPks==null || selectedPks.length==0){
                return;
            }

            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(getBillFormId(), "executescheme",
                new QFilter("id", QCP.in, selectedPks).toArray());
            if(dynamicObjects!=null && dynamicObjects.length>0){
                for(DynamicObject dynamicObject:dynamicObjects){
                    dynamicObject.set("executescheme",moveToExecuteSchemeId);
                }
                SaveServiceHelper.save(dynamicObjects);
                refreshExecuteSchemeTree(getModelId());
                getView().showSuccessNotification(ResManager.loadKDString("移动方案成功。","DataIntegrationListBasePlugin_26",
                    "epm-eb-formplugin",new Object[0]));
                writeLog("move",
                        new MultiLangEnumBridge("移动方案","DataIntegrationListBasePlugin_27", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("移动方案成功。","DataIntegrationListBasePlugin_26", "epm-eb-formplugin"));
            }
        }
    }


    /**
     * 添加采集方案保存成功后动作
     * */
    protected void addSchemeCloseCallBack(){
        BillList billList = getControl(BILLLIST_KEY);
        billList.refresh();
    }

    /**
     * 基础信息录入界面弹窗回调
     *
     * @param returnData 返回类型
     * */
    protected void baseInfoCloseCallBack(Object returnData){
        if(returnData == null){
            return;
        }

        if(returnData instanceof IntegrationSchemeBaseInfo){
            IntegrationSchemeBaseInfo baseInfo = (IntegrationSchemeBaseInfo) returnData;
            DataIntegrationType type = getDataIntegrationType();
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(getBillFormId());
            showParameter.setCloseCallBack(new CloseCallBack(this,"addSchemeCloseCallBack"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowTitle(true);
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("modelId",getModelId());
            showParameter.setCustomParam("bizModelId",getCurExecuteSchemeBizModelId());
            showParameter.setCustomParam("baseInfo", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(baseInfo));
            showParameter.setCustomParam("type",type.getVal());
            showParameter.setCustomParam("executeSchemeId", getOrCacheFocusExecuteSchemeId(null));
            // Only input schemes pass through the subclass hook, which may add parameters
            // depending on the chosen scheme type.
            if(type==DataIntegrationType.INPUT){
                showParameterSpecialDeal(showParameter,baseInfo.getSchemeType());
            }
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 个性化处理showParameter
     * */
    protected void showParameterSpecialDeal(BaseShowParameter showParameter,IntegrationSchemeType schemeType){

    }

    /**
     * 数据集成弹出界面回调
     * */
    protected void filterCloseCallBack(Object returnData){
        log.info("filterCloseCallBack:" + returnData);
        if(returnData instanceof String){
            // 拼装并调起后台任务
            IFormView formView = this.getView();
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setTaskClassname("kd.epm.eb.formplugin.dataintegration.task.IntegrationBackRunTask");
            jobInfo.setName(ResManager.loadKDString("数据集成","DataIntegrationListBasePlugin_46",
                "epm-eb-formplugin",new Object[0]));
            jobInfo.setId(UUID.randomUUID().toString());
            jobInfo.setCanStop(true);
            jobInfo.setFailNotify(true);
            jobInfo.setTimeout(3600);
            jobInfo.setOverTime(true);
            jobInfo.setExecuteTime(3600);
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(UserUtils.getUserId());
            jobInfo.setAppId(getBizAppId());
            Map<String, Object> customParams = new HashMap<>(16);
            customParams.put("actionId",returnData);
            jobInfo.setParams(customParams);
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setJobInfo(jobInfo);
            jobFormInfo.setCaption(jobInfo.getName());
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setTimeout(3600);
            jobFormInfo.setClickClassName("kd.epm.eb.formplugin.dataintegration.task.IntegrationBackRunTaskClick");
            jobFormInfo.setCloseCallBack(new CloseCallBack(this, "exec_progress_job"));
            // Parent and root page ids tie the progress form to this page and its root page.
            jobFormInfo.setParentPageId(formView.getFormShowParameter().getPageId());
            jobFormInfo.setRootPageId(formView.getFormShowParameter().getRootPageId());
            JobForm.dispatch(jobFormInfo, formView);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String backId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if ("delExecuteSchemeCallBack".equals(backId)) {
            delExecuteSchemeCallBack(result);
        }else if("executeTriggerCallBack".equals(backId)){
            if(result == MessageBoxResult.Yes){
                doExecuteTrigger(getPageCache().get("viewMap"));
            }
            // 清除缓存
            getPageCache().remove("viewMap");
        }else if("showQueryCallBack".equals(backId)){
            if(result == MessageBoxResult.Yes){
                doShowQuery();
            }
        }
    }

    /**
     * 删除执行方案分类确认回调
     *
     * @param result 返回信息
     * */
    private void delExecuteSchemeCallBack(MessageBoxResult result) {
        if(result!= MessageBoxResult.Yes){
            return;
        }
        Long executeSchemeId = IDUtils.toLong(getOrCacheFocusExecuteSchemeId(null));
        DataIntegrationExeScheme exeScheme = exeSchemeService.getExeScheme(executeSchemeId);
        if(exeScheme==null){
            return;
        }
        boolean isDeleteSuccess = false;
        if(isExistScheme(executeSchemeId)){
            DynamicObject[] load = BusinessDataServiceHelper.load(getBillFormId(), "executescheme",
                new QFilter("executescheme", QCP.equals, executeSchemeId).toArray());
            if(load!=null && load.length>0){
                Long firstLeafExecuteSchemeId = exeSchemeService.getCurBizModelDefaultFirstLeafExecuteScheme(exeScheme.getBizModelId(), getDataIntegrationType());
                if(IDUtils.isNotEmptyLong(firstLeafExecuteSchemeId)){
                    for(DynamicObject object:load){
                        object.set("executescheme",firstLeafExecuteSchemeId);
                    }
                    SaveServiceHelper.save(load);
                    DeleteServiceHelper.delete("eb_integraexecutescheme", new QFilter("id", QCP.equals, executeSchemeId).toArray());
                    isDeleteSuccess = true;
                }
            }
        }else{
            DeleteServiceHelper.delete("eb_integraexecutescheme", new QFilter("id", QCP.equals, executeSchemeId).toArray());
            isDeleteSuccess = true;
        }
        if(isDeleteSuccess){
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "DataIntegrationListBasePlugin_51", "epm-eb-formplugin", new Object[0]));
        }
        // 清除侧边树，刷新列表
        refreshExecuteSchemeTree(getModelId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (PRO_MODEL.equals(name)){
            modelChanged();
        }
    }

    /**
     * 切换模型操作
     * */
    protected void modelChanged(){
        Long modelId = UserSelectUtil.getF7SelectId(getView(), PRO_MODEL);
        if(IDUtils.isNull(modelId)){
            getModel().setValue(PRO_MODEL,getPageCache().get("KEY_MODEL_ID"));
            return;
        }

        UserSelectUtil.saveUserSelectWhenModelChange(getView(),modelId);
        refreshExecuteSchemeTree(modelId);
    }

    /**
     * 刷新执行方案分类树
     * */
    protected void refreshExecuteSchemeTree(Long modelId){
        if(IDUtils.isEmptyLong(modelId)){
            return;
        }
        DataIntegrationType type = getDataIntegrationType();
        // 创建、升级预置方案
        createDefaultExecuteSchemes(modelId);
        // A migration failure is logged and swallowed so the tree still builds.
        try{
            upgradeOldSchemeData(modelId);
        }catch (Exception e){
            log.info("upgradeOldSchemeData error." + ThrowableHelper.toString(e));
        }

        // Stays an empty node when no category has an empty parent; if several do, the last one
        // read wins.
        TreeNode rootNode = new TreeNode();
        // Insertion order keeps children in the order the service returns categories.
        Map<String,TreeNode> treeNodeMap= new LinkedHashMap<>(16);
        List<DataIntegrationExeScheme> exeSchemes = exeSchemeService.getExeScheme(modelId, type);
        for(DataIntegrationExeScheme exeScheme:exeSchemes){
            String id = String.valueOf(exeScheme.getId());
            Long parentId = exeScheme.getParentId();
            TreeNode node = new TreeNode();
            node.setId(id);
            node.setLongNumber(exeScheme.getNumber());
            node.setText(exeScheme.getName());
            if(IDUtils.isEmptyLong(parentId)){
                node.setParentid("");
                rootNode = node;
            }else{
                node.setParentid(String.valueOf(parentId));
            }
            treeNodeMap.put(id,node);
        }

        // A node whose parent id is not among the loaded categories stays unattached and does not
        // appear in the tree.
        for(Map.Entry<String,TreeNode> entry:treeNodeMap.entrySet()){
            TreeNode node = entry.getValue();
            // 找到父节点时挂到父节点下
            TreeNode parentNode = treeNodeMap.get(node.getParentid());
            if(parentNode!=null){
                parentNode.addChild(node);
            }
        }

        if(isNewEbForm()){
            rootNode = treeEbSpecialDeal(rootNode);
        }

        EpmTreeUtils.spreadAllNode(rootNode);

        TreeView treeView = getControl(EXECUTE_SCHEME_TREE);
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        // Caching the tree also clears old search results, which point into the previous tree.
        getOrCacheExecuteSchemeTree(rootNode);

        // 定位节点逻辑 1、尝试读取上一次选择节点信息 2、读取跟节点下首个  3、默认跟节点
        TreeNode focusNode = rootNode;
        // Example for the old layout: with no cached focus and root, then business model, then
        // default, the root's first child has children, so its first child, the default category,
        // gets focus. In the new layout the root is already the business model, so its first child
        // is used.
        TreeNode lastFocusNode = rootNode.getTreeNode(getOrCacheFocusExecuteSchemeId(null),20);
        if(lastFocusNode!=null){
            focusNode = lastFocusNode;
        }else if(CollectionUtils.isNotEmpty(rootNode.getChildren())){
            focusNode = rootNode.getChildren().get(0);
            if(!isNewEbForm()&&CollectionUtils.isNotEmpty(focusNode.getChildren())){
                focusNode = focusNode.getChildren().get(0);
            }
        }
        treeView.focusNode(focusNode);
        // Replays the focus as a click so the focused id is cached and the list reloads with the
        // matching filter.
        treeNodeClick(new TreeNodeEvent(treeView,focusNode.getParentid(),focusNode.getId()));
    }

    /**
     * 以根节点下首个子节点作为根节点，沿用原根节点名称；无子节点时返回空节点
     * */
    private TreeNode treeEbSpecialDeal(TreeNode rootNode) {
        List<TreeNode> children = rootNode.getChildren();
        if(CollectionUtils.isNotEmpty(children)){
            TreeNode defaultBizModel = children.get(0);
            defaultBizModel.setText(rootNode.getText());
            defaultBizModel.setParentid("");
            return defaultBizModel;
        }
        return new TreeNode();
    }

    /**
     * 如果不存在预置执行方案分类，则根据业务模型的个数，来进行创建
     * */
    private void createDefaultExecuteSchemes(Long modelId){
        boolean newEbForm = isNewEbForm();
        DataIntegrationType type = getDataIntegrationType();
        List<DataIntegrationExeScheme> executeSchemeList = exeSchemeService.getExeScheme(modelId, type);
        List<DataIntegrationExeScheme> exeSchemes=new ArrayList<>(10);
        Optional<DataIntegrationExeScheme> first = executeSchemeList.stream().filter(e -> ExecuteSchemeNodeType.ROOT == e.getNodeType()).findFirst();
        long rootId;
        if(first.isPresent()){
            rootId = first.get().getId();
        }else{
            rootId = GlobalIdUtil.genGlobalLongId();
            exeSchemes.add(new DataIntegrationExeScheme(rootId,"root",ResManager.loadKDString("执行方案分类","DataIntegrationListBasePlugin_16",
                "epm-eb-formplugin",new Object[0]),type, ExecuteSchemeNodeType.ROOT,null,modelId,null));
        }

        // 检测业务模型新增时自动创建执行方案分类
        Set<Long> existExecuteSchemeBizModelIds = executeSchemeList.stream().map(DataIntegrationExeScheme::getBizModelId).collect(Collectors.toSet());
        // The filter compares business model ids against the business model ids already used by
        // categories, so only uncovered models come back, ordered by number.
        QFilter qFilter = new QFilter(PRO_MODEL,QCP.equals,modelId).and("id",QCP.not_in, existExecuteSchemeBizModelIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel", "id,number,name", qFilter.toArray(),"number");
        if(CollectionUtils.isNotEmpty(query)){
            long[] ids = GlobalIdUtil.genGlobalLongIds(query.size()*2);
            int i = 0;
            for(DynamicObject object:query){
                long bizModelId = object.getLong("id");
                String number = object.getString("number");
                String name = object.getString("name");
                long bizModelNodeId = ids[i++];
                exeSchemes.add(new DataIntegrationExeScheme(bizModelNodeId,number,name,type,ExecuteSchemeNodeType.BIZMODEL,rootId,modelId,bizModelId));
                // The old layout puts the business model name into the default category name; the
                // new layout leaves it out because the model node already heads the tree.
                String defaultName = ResManager.loadResFormat("%1默认执行方案","DataIntegrationListBasePlugin_17",
                    "epm-eb-formplugin",new Object[]{(newEbForm ? "" : name)});
                exeSchemes.add(new DataIntegrationExeScheme(ids[i++],number+"01",defaultName,type,ExecuteSchemeNodeType.DEFAULT,bizModelNodeId,modelId,bizModelId));
            }
        }
        if(exeSchemes.size()>0){
            exeSchemeService.saveExecuteSchemes(exeSchemes);
        }
        // 清除掉无用执行方案
        DynamicObjectCollection bizModelObjects = QueryServiceHelper.query("eb_businessmodel", "id",
            new QFilter(PRO_MODEL, QCP.equals, modelId).toArray());
        // Cleanup runs only when the model still has business models; categories with bizmodel 0,
        // such as the root, are never removed here.
        if(CollectionUtils.isNotEmpty(bizModelObjects)){
            Set<Long> bizModelIds = bizModelObjects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            QFilter qFilter1 = new QFilter(PRO_MODEL,QCP.equals,modelId);
            qFilter1.and("bizmodel",QCP.not_equals,0);
            qFilter1.and("bizmodel",QCP.not_in,bizModelIds);
            DeleteServiceHelper.delete("eb_integraexecutescheme",qFilter1.toArray());
        }
    }

    /**
     * 将方案关联到默认执行方案分类下
     * */
    protected void upgradeOldSchemeData(Long modelId){
        DataIntegrationType type = getDataIntegrationType();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        QFilter qFilter = new QFilter("modelid", QCP.equals,modelId);
        qFilter.and("type",QCP.equals,type.getVal());
        qFilter.and("bizmodel",QCP.equals,0L);
        qFilter.and("datasetid",QCP.not_equals,0L);
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, getBillFormId(), null);
        if(idList.size()>0){
            DynamicObject[] load = BusinessDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType(getBillFormId()));
            List<DataIntegrationExeScheme> exeSchemes = exeSchemeService.getExeScheme(modelId, type, ExecuteSchemeNodeType.DEFAULT);
            Map<Long, Long> bizModelNodeToIdMap = new HashMap<>(16);
            // 业务模型id -> 默认执行方案分类id
            exeSchemes.forEach(e-> bizModelNodeToIdMap.put(e.getBizModelId(),e.getId()));
            for(DynamicObject object:load){
                long schemeId = object.getLong("id");
                long dataSetId = object.getLong("datasetid_id");
                Long bizModelId = modelCacheHelper.getBusModelByDataSet(dataSetId);
                Long defaultTypeNodeId = bizModelNodeToIdMap.get(bizModelId);
                // A scheme whose business model has no default category keeps bizmodel 0 but still
                // has its plan and range rebuilt below, so it matches this filter again on the
                // next refresh.
                if(defaultTypeNodeId!=null){
                    object.set("bizmodel",bizModelId);
                    object.set("executescheme",defaultTypeNodeId);
                    if(type == DataIntegrationType.INPUT){
                        // 1 自定义类型
                        object.set("schemetype", IntegrationSchemeType.CUSTOM.getVal());
                    }
                }
                if(type == DataIntegrationType.INPUT){
                    long sourceObjId = object.getLong("sourceobj_id");
                    long targetSysId = object.getLong("targetsys_id");
                    DataIntegrationPlan plan = DataIntegrationService.getInstance().createPlan(schemeId, modelId, dataSetId, sourceObjId, targetSysId);
                    object.set("targetobj",plan.getTargetObjId());
                    object.set("tablename",plan.getTableName());
                    object.set("triggerid",plan.getTriggerId());
                }else{
                    long sourceSysId = object.getLong("sourcesys_id");
                    long targetObjId = object.getLong("targetobj_id");
                    // 输出方案需要关注输出单值指标、维度成员映射
                    String srcSingleMetric = object.getString("srcsinglemetric");
                    String pkField = object.getString("pkfield");
                    DynamicObjectCollection dimMapEntry = object.getDynamicObjectCollection("dimmapentity");
                    DataIntegrationPlan plan= DataIntegrationService.getInstance().createOutPlan(schemeId, modelId, dataSetId, sourceSysId, targetObjId, dimMapEntry, srcSingleMetric, pkField);
                    object.set("sourceobj",plan.getSrcObjId());
                    object.set("tablename",plan.getTableName());
                    object.set("triggerid",plan.getTriggerId());
                }

                // 重建集成范围维度
                DynamicObjectCollection interRangeEntry = object.getDynamicObjectCollection("interangeentry");
                // Old range rows are dropped first so repeated migration does not duplicate them.
                interRangeEntry.clear();
                List<Dimension> dimensionList = getInterRangeDimensions(modelCacheHelper, object,type);
                if(CollectionUtils.isNotEmpty(dimensionList)){
                    for(Dimension dimension:dimensionList){
                        DynamicObject rangeEntry = interRangeEntry.addNew();
                        rangeEntry.set("rangedimnum",dimension.getNumber());
                        rangeEntry.set("rangegetvalway", DataIntegrationGetValType.CONDITION.getVal());
                    }
                }
            }
            SaveServiceHelper.save(load);
        }
    }

    /**
     * Chooses the range dimensions for a migrated scheme. With no data set it returns an empty
     * list. Input schemes use mapped target dimensions that have no fixed member number; for
     * example, a row with target Entity and an empty member number adds Entity, while a row with a
     * member number is skipped. Output schemes use every dimension of the data set.
     */
    private List<Dimension>  getInterRangeDimensions(IModelCacheHelper modelCacheHelper, DynamicObject object,DataIntegrationType type) {
        long dataSetId = object.getLong("datasetid_id");
        if(IDUtils.isEmptyLong(dataSetId)){
            return new ArrayList<>(0);
        }
        if(type == DataIntegrationType.INPUT){
            DynamicObjectCollection dimMapEntity = object.getDynamicObjectCollection("dimmapentity");

            if(CollectionUtils.isNotEmpty(dimMapEntity)){
                List<Dimension> dimensions = new ArrayList<>(dimMapEntity.size());
                for(DynamicObject dynamicObject:dimMapEntity){
                    String dimMemNum = dynamicObject.getString("dimmembnum");
                    String dimNum = dynamicObject.getString("dimtarget");
                    if(StringUtils.isNotEmpty(dimNum) && StringUtils.isEmpty(dimMemNum)){
                        Dimension dimension = modelCacheHelper.getDimension(dimNum);
                        if(dimension!=null){
                            dimensions.add(dimension);
                        }
                    }
                }
                return dimensions;
            }else{
                return new ArrayList<>(0);
            }
        }else{
            return modelCacheHelper.getDimensionList(dataSetId);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        getOrCacheFocusExecuteSchemeId((String) evt.getNodeId());
        BillList billList = getControl(BILLLIST_KEY);
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Long executeSchemeId = IDUtils.toLong(getOrCacheFocusExecuteSchemeId(null));
        Set<Long> allIds = exeSchemeService.getCurExecuteSchemeCatLogAll(getModelId(), getDataIntegrationType(), executeSchemeId);
        e.getQFilters().add(new QFilter("executescheme", QCP.in, allIds));
    }

    /**
     * 方案是否存在
     * */
    protected boolean isExistScheme(Long executeSchemeId){
       return QueryServiceHelper.exists(getBillFormId(),new QFilter("executescheme", QCP.equals, executeSchemeId).toArray());
    }

    /**
     * 判断执行方案分类节点是否存在下级（非叶子节点）
     * */
    protected boolean isNoLeafExecuteSchemeNode(Long executeSchemeId){
        return QueryServiceHelper.exists("eb_integraexecutescheme",new QFilter("parent", QCP.equals,executeSchemeId).toArray());
    }


    /**
     * Works in two modes by argument: null reads the JSON tree from the page cache, or returns an
     * empty node when nothing is cached; a non-null node is stored, search state is cleared, and
     * an empty node is returned. Callers searching the empty node get null from getTreeNode and
     * take their not-found branch.
     */
    protected TreeNode getOrCacheExecuteSchemeTree(TreeNode node){
        if(node==null){
            String executeSchemeTreeCache = getPageCache().get("treeCacheName");
            if(StringUtils.isEmpty(executeSchemeTreeCache)){
                return new TreeNode();
            }
            return SerializationUtils.fromJsonString(executeSchemeTreeCache,TreeNode.class);
        }else{
            getPageCache().put("treeCacheName", SerializationUtils.toJsonString(node));
            TreeSearchUtil.clearSearchPageCache(getPageCache(),new TreeSearchUtil.TreeSearchParam(EXECUTE_SCHEME_TREE));
            return new TreeNode();
        }
    }

    /**
     * Works in two modes by argument: null reads the focused id from the page cache and may return
     * null when no node has been focused yet; a non-null id is stored and returned unchanged.
     */
    protected String getOrCacheFocusExecuteSchemeId(String executeSchemeId){
        if(executeSchemeId==null){
            executeSchemeId = getPageCache().get("ExecuteSchemeId");
        }else{
            getPageCache().put("ExecuteSchemeId",executeSchemeId);
        }
        return executeSchemeId;
    }

    @Override
    public Long getModelId() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if(model==null)return 0L;
        return model.getLong("id");
    }

    /**
     * 获取当前选择的执行方案所在的业务模型id
     * */
    public Long getCurExecuteSchemeBizModelId() {
        String executeSchemeId = getOrCacheFocusExecuteSchemeId(null);
        DynamicObject object = QueryServiceHelper.queryOne("eb_integraexecutescheme", "bizmodel",
                new QFilter("id", QCP.equals, IDUtils.toLong(executeSchemeId)).toArray());
        if(object!=null){
            return object.getLong("bizmodel");
        }
        return 0L;
    }

    /**
     * Entity key of the scheme list, used by the filter container, by every scheme query and save,
     * and as the editor form for new schemes.
     */
    abstract String getBillFormId();

    /**
     * Input or output; it selects categories, filters queries, and chooses captions and plan
     * rebuilding.
     */
    abstract DataIntegrationType getDataIntegrationType();

}
