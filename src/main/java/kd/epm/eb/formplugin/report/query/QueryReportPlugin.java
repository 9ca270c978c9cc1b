/*
 * Drives the report query main page. Most toolbar and button actions are not handled here
 * directly: they are sent as command messages to the embedded designer page, and the designer
 * answers through dealMsg with a node id, the same operation key and the current template model,
 * which dealOperation then acts on. Dialogs opened from this page report back through
 * closedCallBack, keyed by the action id given to each CloseCallBack. State shared across requests
 * lives in the page cache, such as the serialized model under "TemplateModel", per-report query
 * settings under "querysetting" plus an id, business rule ids, the f7 key map and pending share
 * data. Rendering is handed to a DynamicReportProcess that initReportPlugin creates or re-binds on
 * demand.
 */
package kd.epm.eb.formplugin.report.query;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.ebcommon.common.enums.MetricDatatypeEnum;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.tree.templatecatalog.CustomTreeNode;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * 报表查询主界面
 */
public class QueryReportPlugin extends ReportQueryBasePlugin
    implements MainPage,ReportQueryDesignerConstant, ItemClickListener {

    /**
     * Used only for info entries written while sharing, when cached share state or selected users
     * are missing, when no selected report can be found, or when sending messages fails.
     */
    private static final Log log = LogFactory.getLog(QueryReportPlugin.class);

    /**
     * The five button keys are routed to click() and the two toolbar keys to itemClick(). The base
     * class registers its own listeners first.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        List<String> clickCtrKeys = new ArrayList<>(Arrays.asList("designer_ok", "designer_cancel", "designer_float", "designer_switchlist", "treepanelswitchrpt"));
        addClickListeners(clickCtrKeys.toArray(new String[clickCtrKeys.size()]));
        addItemClickListeners(new String[]{"tbmain","floatmenuap"});
    }

    /**
     * Re-binds the report or template process from the cached template type and report flag, so
     * spread events arriving in this request have a process to forward to. A non-dynamic type
     * registers ReportQuerySpreadAction instead.
     */
    @Override
    public void initialize() {
        super.initialize();
        String curRepType = getCache("templatetype");
        String isReport = getCache("isreport");
        initReportPlugin(curRepType, isReport);
    }

    /**
     * Receives command messages from the designer page. Only "dimdesigner" carries a template
     * model to act on; the other two operations just show or hide the dimension panel, and unknown
     * operations are ignored.
     */
    @Override
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        if("dimdesigner".equals(operation)){ //报表查询
            showSettingRpt(com);
        }else if("close_designer".equals(operation)){ //关闭设计器
            setShowDimPanel(false);
        }else if("show_designer".equals(operation)){ //显示设计器
            setShowDimPanel(true);
        }
    }

    /**
     * Apart from the float and panel switch buttons, each key is passed to checkBeforeOperation.
     * The designer then replies with the current model, and dealOperation has cases matching these
     * keys. "designer_ok" is also triggered programmatically after the metric display dialog
     * closes.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key){
            case "designer_cancel":
                checkBeforeOperation("designer_cancel"); //取消
                break;
            case "designer_ok":
                checkBeforeOperation("designer_ok");   //保存
                break;
            case "btn_interest":
                checkBeforeOperation("checkBeforeInterst");
                break;
            case "designer_float":      //浮动窗口
                toOpenFloatDesigner();
                break;
            case "designer_switchlist": //切换设计列表
                checkBeforeOperation("openDesignerListPage");
                break;
            case "treepanelswitchrpt":  //切换界面
                switchShowLeftPanel(true);
                break;
        }
    }

    private void toOpenFloatDesigner(){
        //所选节点是否为我的分享
        boolean isMyShareNode = Boolean.parseBoolean(getCache("isMyShareNode"));
        // Boolean.parseBoolean gives false for an absent cache entry, so the plain operation is
        // the default. The designer echoes the operation back, and dealOperation opens the
        // floating designer with isShareNode set to true or false to match.
        String operation = isMyShareNode ? "openFloatDesignerShare" : "openFloatDesigner";
        CommandParam commandParam = new CommandParam("eb_reportqueryprocess", "eb_rptquerydesigner", operation);
        sendMsg(this.getView(), commandParam);
    }

    /**
     * Toolbar and floating menu dispatch. Keys not listed here fall through to the base class's
     * itemClick.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_interest":        //我关注的报表
                checkBeforeOperation("checkBeforeInterst");
                break;
            case "btn_uninterest":      //取消关注
                clickUnInterest();
                break;
            case "btn_saveasinterest":  //另存为
                checkBeforeOperation("checkBeforeSaveInterest");
                break;
            case "btn_baseinfo":        //基本信息编辑
                openRptQueryInfo("baseinfo_close", "edit");
                break;
            case "btn_share":           //分享给我的查询报表
                // Only a report already stored can be shared: judgeIsSaved looks its number up in
                // the database. Otherwise a confirm box is raised with the item key as its id.
                if (this.judgeIsSaved()) {
                    checkBeforeOperation("checkBeforeShare");
                } else {
                    this.showConfirm(ResManager.loadKDString("请先保存，再分享。", "ReportQueryProcess_75", "epm-eb-formplugin"), itemKey);
                }
                break;
            case "floatmenuitemap":     //我的预算报表
                setShowDimPanel();
                break;
            case "btn_listsharerecord":
            case "btn_sharerecord":      //创建的分享
                showShareRepordList();
                break;
            case "exportdata":          //导出当前活动页签的数据
                // Does nothing until a dynamic report has been built, because dynamicReportProcess
                // stays null until then.
                if (dynamicReportProcess != null) {
                    //导出文件名
                    String exportFileName = null;
                    TabManager tabManager = getTabManager("tab_myinterest");
                    TabInfo tabInfo;
                    if (tabManager != null &&
                            (tabInfo = tabManager.getSelectedTabInfo()) != null) {
                        //文件名使用选中的tab的名字
                        exportFileName = tabInfo.getTabName();
                    } else {
                        //没取到tab的名字，那用form的名字
                        exportFileName = getView().getFormShowParameter().getCaption();
                    }
                    //导出
                    dynamicReportProcess.exportSpread();
                }
                break;
            case "btn_schemesaveas":    //另存为方案
                checkBeforeOperation("checkExistRptTarScheme");
                break;
            case "btn_close":           //关闭当前选择节点下所有打开的报表
                // Closes the tabs opened under whichever tree node id is currently cached as
                // selected.
                String cacheCurrentNode =  getCacheCurrentNode();
                closeTab(cacheCurrentNode);
                break;
            case "btn_exit1":
                // The item key doubles as the confirm callback id. confirmCallBack closes the
                // whole view only for this id and only on a Yes answer.
                showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出即席查询？", "ReportQueryProcess_71", "epm-eb-formplugin"), itemKey);
                break;
            case "btn_expendrow":       //展开所有行
                // Expanding and collapsing both start from the top-left cell of the current spread
                // selection. If there is no report or no selection, the click does nothing.
                if (dynamicReportProcess != null) {
                    SpreadSelector selector = dynamicReportProcess.getSpreadSelector();
                    if (selector != null) {
                        dynamicReportProcess.expandAll(selector.getStartRow(), selector.getStartCol());
                    }
                }
                break;
            case "btn_shrinkrow":       //收起所有行
                if (dynamicReportProcess != null) {
                    SpreadSelector selector = dynamicReportProcess.getSpreadSelector();
                    if (selector != null) {
                        dynamicReportProcess.collapseAll(selector.getStartRow(), selector.getStartCol());
                    }
                }
                break;
            case "metricdisplay":
                this.showFormMetricDisplay();
                break;
            case "showsetting":
                this.checkBeforeOperation("checkBeforeSetting");
                break;
            case "move":
                this.openReportQueryMoveForm();
                break;
            case "btn_listshare":
                this.handleListShareClick();
                break;
            default:
                super.itemClick(evt);
        }
    }

    /**
     * First step of sharing several reports from a list. It collects the ticked primary keys,
     * caches them with the share flag under "shareCache", and opens a user picker.
     * closedCallBack("btn_listshare") continues with handleShare. Under a "share-category" node
     * the second list control is read instead of the first. Nothing happens when no tree node is
     * selected.
     */
    private void handleListShareClick() {
        CustomTreeNode currentSelectNode = getCurrentSelectNode();
        if (currentSelectNode != null) {
            Boolean isShare = "share-category".equals(currentSelectNode.getCategory());
            BillList billListap = this.getControl("billlistap1");
            if(isShare){
                billListap = this.getControl("billlistap2");
            }
            ListSelectedRowCollection selectedRows = billListap.getSelectedRows();
            if(selectedRows.size() == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请先勾选需要分享的报表。", "ReportQueryProcess_116", "epm-eb-formplugin"));
                return;
            }
            // Ids are stored as strings, so after the JSON round trip through the page cache
            // handleShare and getDynamicObjects both receive a List<String>.
            List<String> selectIds = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                selectIds.add(IDUtils.toString(selectedRow.getPrimaryKeyValue()));
            }
            Map<String,Object> shareInfo = new HashMap<>(2);
            shareInfo.put("ids",selectIds);
            shareInfo.put("isShare",isShare);
            // The public-report update permission is checked only for the user's own reports, and
            // only when at least one selected id belongs to a public report. Reports shared to the
            // user skip this check.
            if(!isShare){
                //所选报表中含公共报表时校验公共报表修改权限
                List<Long> temp = new ArrayList<>(selectIds.size());
                for (String selectId : selectIds) {
                    temp.add(IDUtils.toLong(selectId));
                }
                boolean b = ReportQueryHelper.exitPublicReport(this.getModelId(), temp);
                if(b){
                    checkPermission(this.getView() , "public_update");
                }
            }
            // The pending share data must outlive the modal picker. It is removed when the picker
            // is cancelled, when handleShare finds no users or no reports, or at the start of
            // shareToUser.
            this.getPageCache().put("shareCache", SerializationUtils.toJsonString(shareInfo));
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bos_user");
            showParameter.setFormId("bos_usertreelistf7");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setHeight("680");
            css.setWidth("1060");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            // Lookup mode makes the picker return its selected rows, which closedCallBack expects
            // as a ListSelectedRowCollection.
            showParameter.setLookUp(true);
            CloseCallBack closeCallBack = new CloseCallBack(this, "btn_listshare");
            showParameter.setCloseCallBack(closeCallBack);
            // Keeps the current user out of the picker, so nobody can share a report with
            // themselves.
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            //不选择自己
            qFilters.add(new QFilter("id","!=", this.getUserId()));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the move dialog for the reports ticked in the first list. It rejects a selection whose
     * catalogs fall into both the public and the private group, and the permission it checks
     * depends on which group is involved.
     */
    private void openReportQueryMoveForm() {
        BillList billListap = this.getControl("billlistap1");
        ListSelectedRowCollection selectedRows = billListap.getSelectedRows();
        if(selectedRows.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选需要移动的报表。", "ReportQueryProcess_108", "epm-eb-formplugin"));
            return;
        }
        List<Object> selectIds = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            selectIds.add(selectedRow.getPrimaryKeyValue());
        }
        // Full report records are loaded only to read their catalog ids. The set removes
        // duplicates, so each catalog's long number is fetched and counted once, however many
        // selected reports it holds.
        DynamicObject[] load = BusinessDataServiceHelper.load(selectIds.toArray(), EntityMetadataCache.getDataEntityType("eb_reportquery"));
        Set<Long> reportcatalog = Arrays.stream(load).map(dynamicObject -> dynamicObject.getLong("reportcatalog.id")).collect(Collectors.toSet());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_reportcatalog", "longnumber", new QFilter("id", "in", reportcatalog).toArray());
        int publicCount = 0;
        int selfCount = 0;
        // Catalogs are sorted by long-number prefix: one prefix counts toward publicCount, the
        // other toward selfCount, and any other or empty value counts toward neither. For example,
        // two reports in one public catalog plus one report in a private catalog give publicCount
        // 1 and selfCount 1, and the move is refused.
        for (DynamicObject dynamicObject : dynamicObjects) {
            String longNumber = dynamicObject.getString("longnumber");
            if(StringUtils.isNotEmpty(longNumber)){
                if(longNumber.startsWith("root.02_sys")){
                    publicCount++;
                }else if(longNumber.startsWith("root.01_sys")){
                    selfCount++;
                }
            }
        }
        if(publicCount > 0 && selfCount > 0){
            this.getView().showTipNotification(ResManager.loadKDString("私有和共享分类下报表不支持同时移动，请重新选择。", "QueryReportPlugin_9", "epm-eb-formplugin"));
            return;
        }
        // With no public catalog, including the case where neither prefix matched, the move counts
        // as private and needs "edit" permission rather than "public_update".
        boolean isPublic = publicCount > 0;
        if(isPublic){
            checkPermission(this.getView() , "public_update");
        }else{
            checkPermission(this.getView() , "edit");
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setFormId("eb_rptquerymove");
        formShowParameter.setCustomParam("isPublic",isPublic);
        // The selected keys travel as a Base64-serialized list. Any non-null return under
        // "rptquerymove" refreshes the tree.
        formShowParameter.setCustomParam("selectIds",SerializationUtils.serializeToBase64(selectIds));
        CustomTreeNode currentSelectNode = getCurrentSelectNode();
        if (currentSelectNode != null) {
            formShowParameter.setCustomParam("oldCateName", currentSelectNode.getName());
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "rptquerymove"));
        formShowParameter.setCaption(ResManager.loadKDString("报表移动", "ReportQueryProcess_109", "epm-eb-formplugin"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Reached when the designer replies "checkBeforeSetting". It throws if no template model is
     * cached, and re-serializes the cached model before passing it on. If settings are stored for
     * the cached report query id, they are sent, with an empty metric display map first filled
     * from getMetricDisplays. If no settings are stored, only the metric display map is sent.
     */
    private void openQueryShowSettingForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("dataset", getDataSetId());
        String cache_templateModel = getCache("TemplateModel");
        if (cache_templateModel == null){
            throw new KDBizException(ResManager.loadKDString("获取templateModel失败！", "QueryReportPlugin_10", "epm-eb-formplugin"));
        }
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(cache_templateModel);
        formShowParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        String querySettingCacheKey = "querysetting" + getCache("reportqueryid");
        String cache_querySetting = this.getCache(querySettingCacheKey);
        //获取缓存的查询设置
        if (cache_querySetting != null){
            ShareSettingDto shareSettingDto = SerializationUtils.fromJsonString(cache_querySetting, ShareSettingDto.class);
            if (shareSettingDto != null){
                Map<String, Integer> metricDisplay = shareSettingDto.getMetricDisplay();
                if(MapUtils.isEmpty(metricDisplay)){
                    shareSettingDto.setMetricDisplay(this.getMetricDisplays());
                    cache_querySetting = SerializationUtils.toJsonString(shareSettingDto);
                }
            }
            formShowParameter.setCustomParam("querysetting", cache_querySetting);
        }else {
            formShowParameter.setCustomParam("metricdisplay" , SerializationUtils.toJsonString(getMetricDisplays()));
        }
        formShowParameter.setFormId("eb_queryshowsetting");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "queryshowsetting"));
        formShowParameter.setCaption(ResManager.loadKDString("显示设置", "QueryReportPlugin_1", "epm-eb-formplugin"));
        this.getView().showForm(formShowParameter);

    }

    /**
     * 显示所有的报表分享
     */
    public void showShareRepordList(){
        // Opens the share record list in a new main tab with the current model id. No callback is
        // registered, so nothing here reacts when it closes.
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId("eb_reportshare");
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("noNeedDefaultQFilter", "true");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);

    }

    /**
     * Reports whether the selected tree node stands for a stored report. Nodes under a share
     * category count as saved without a query. Public reports are matched on model and number;
     * other reports must also have the current user as creator. The result is false when there is
     * no tree, no selected id, or getTreeNode finds no node.
     */
    public boolean judgeIsSaved() {
        CustomTreeNode root = getCacheTree();
        String nodeId = getCacheCurrentNode();
        if (root != null && !StringUtils.isEmpty(nodeId)) {
            CustomTreeNode curNode = root.getTreeNode(nodeId, 10);
            if (curNode == null) {
                return false;
            }
            Long modelId = getModelId();
            Long userId = getUserId();
            // The node's data is expected to be a HashMap with a "number" entry, which is the key
            // used for the existence check.
            HashMap map = (HashMap) curNode.getData();
            String number = (String) map.get("number");
            List<QFilter> filters = new ArrayList<>(16);
            filters.add(new QFilter("model","=",modelId));
            if(this.isShareNode(curNode)){
                //我的分享界面
                return true;
            }
            if (!"report-public".equals(curNode.getCategory())) {
                //非公共报表只查当前用户创建的
                filters.add(new QFilter("creator", "=", userId));
            }
            filters.add(new QFilter("number","=",number));
            Boolean result = QueryServiceHelper.exists("eb_reportquery",
                filters.toArray(new QFilter[0]));
            return result;
        }

        return false;
    }

    /**
     * 取消关注
     */
    private void clickUnInterest() {
        // Only validates the node and asks for confirmation. confirmCallBack in this class acts
        // only on "btn_exit1", so the "uninterest_comfirm" answer is handled by
        // super.confirmCallBack.
        CustomTreeNode root = getCacheTree();
        String errStr = ResManager.loadKDString("分类节点不能执行该操作。", "ReportQueryProcess_19", "epm-eb-formplugin");
        String nodeId = getCacheCurrentNode();
        if (root == null || StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(errStr);
            return;
        }
        CustomTreeNode curNode = root.getTreeNode(nodeId, 10);
        if (curNode == null) {
            return;
        }
        Object nodeData = curNode.getData();
        Map<String, Object> dataMap = (Map<String, Object>) nodeData;
        // A node whose data lacks a "catalog" entry gets the category-node message and no
        // confirmation.
        if (dataMap == null || !dataMap.containsKey("catalog")) {
            this.getView().showTipNotification(errStr);
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("是否继续执行取消保存？", "ReportQueryProcess_77", "epm-eb-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("uninterest_comfirm",this));
    }

    /**
     * The base handler runs first for every answer. This override adds only the exit case, whose
     * id is the item key passed to showConfirm in itemClick.
     */
    public void confirmCallBack(MessageBoxClosedEvent msgBoxEvt) {
        super.confirmCallBack(msgBoxEvt);
        String callBackId = msgBoxEvt.getCallBackId();
        if (callBackId.equals("btn_exit1") && msgBoxEvt.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().close();
        }
    }


    /**
     * 点击操作之前检查一下数据
     */
    private void checkBeforeOperation(String key){
        // Addresses the designer form inside the process page, using the key as the operation. The
        // designer's reply arrives in dealMsg as operation "dimdesigner", with the key returned in
        // the second parameter slot.
        CommandParam commandParam = new CommandParam( "eb_reportqueryprocess", "eb_rptquerydesigner", key);
        sendMsg(this.getView(), commandParam);
    }

    /**
     * 设置设计器面板是否隐藏
     */
    private void setShowDimPanel(){
        // Toggles the panel from the cached flag: "0" (hidden) shows it, and any other value,
        // including an absent one, hides it. When the panel is being shown while the floating
        // designer's page can still be found, the float and switch-list buttons are hidden.
        boolean isShow  = "0".equals(getCache("cache_dimcontent_visiable"));
        setShowDimPanel(isShow);
        if(isShow){
            IFormView  view = getView().getView(this.getCache("floatDesignerPageId"));
            if(view!=null){
                this.getView().setVisible(false, new String[] { "designer_float", "designer_switchlist" });
            }
        }
    }

    /**
     * 显示或隐藏维度面板
     */
    private void setShowDimPanel(Boolean isShow) {
        // Keeps the "0"/"1" cache flag in step with the panel's real visibility, since the
        // no-argument toggle reads only that flag.
        if (!isShow) {
            getView().setVisible(false, new String[] { "eb_dimcontentpanel" });
            setCache("cache_dimcontent_visiable", "0");
        } else {
            getView().setVisible(true, new String[] { "eb_dimcontentpanel" });
            setCache("cache_dimcontent_visiable", "1");
        }
    }

    /**
     * 接收设计界面报送的数据
     * @param com
     */
    private void showSettingRpt(CommandParam  com){
        // Unpacks the designer's reply. The first element is the node the designer worked on,
        // cached so closedCallBack can tell whether it is still the current node. The second is
        // the operation key and the third is the model JSON. Fewer than three elements throws; a
        // model that parses to null ends processing silently. In target custom report mode, the
        // fifth element is cached per node as a lock flag.
        List<Object> param = com.getParam();
        if(param==null ||param.size()<3){
            throw new KDBizException(ResManager.loadKDString("设计器返回数据异常。", "ReportQueryProcess_73", "epm-eb-formplugin"));
        }
        Object nodeId = param.get(0);
        setCache("cache_designer_node_id", nodeId.toString());
        String operationKey = (String)param.get(1);
        String templateModelParam = (String)param.get(2);
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateModelParam);
        if(templateModel == null){
            return;
        }
        if(isFromTargetCusReport()){
            setCache("needLockDim" + nodeId, (String)param.get(4)); // 检查下是否需要lock维度和成员
        }
        dealOperation(templateModel, operationKey);

    }

    /**
     * Acts on the model returned for the key originally sent by click, itemClick or
     * toOpenFloatDesigner. Keys without a case, including "designer_ok" and "designer_cancel", are
     * ignored here.
     */
    private void dealOperation(ITemplateModel templateModel, String operationKey) {
        switch (operationKey){
            //已保存后刷新列表
            case "refreshReport":
                afterGetTemplateModel(templateModel);
                break;
            case "openFloatDesigner":     //浮动窗口调用的打开设计器
                openFloatDesigner(templateModel,false);
                break;
            case "openFloatDesignerShare":
                openFloatDesigner(templateModel,true);
                break;
            case "checkExistRptTarScheme":
                // A true result means a stored scheme already holds an identical model, so saving
                // a new scheme is refused.
                boolean exist = checkExistRptTarScheme(templateModel);
                if (exist){
                    this.getView().showTipNotification(ResManager.loadKDString("方案已存在，无需另存。", "ReportQueryProcess_69", "epm-eb-formplugin"));
                    return;
                }
                openReportQuerySchemeEditPage(templateModel);
                break;
            case "checkBeforeInterst":
                // The report is rebuilt first so the cached "TemplateModel", which
                // openRptQueryInfo may write straight to the database, is the one just returned.
                afterGetTemplateModel(templateModel);
                openRptQueryInfo("interest_close", "add");
                break;
            case "checkBeforeSaveInterest":
                afterGetTemplateModel(templateModel);
                openRptQueryInfo("interest_close", "saveas");
                break;
            case "checkBeforeShare":
                openQuerySettingPage(templateModel,false);
                break;
            case "openDesignerListPage":
                openDesignerListPage(templateModel);
                break;
            case "loadReport":
                loadReportByTemplateModel(templateModel);
                break;
            // A new dataset makes the current node's query settings stale, so they are dropped
            // before the rebuild. The new dataset id is cached afterwards for getBizModelDims and
            // similar lookups.
            case "datasetChange":
                // 清空当前节点的查询设置
                removeCache("querysetting" + getCacheCurrentNode());
                afterGetTemplateModel(templateModel);
                setCache("dataset", IDUtils.toString(templateModel.getTemplateBaseInfo().getDatasetID()));   //新维度数据集的id
                break;
            case "checkBeforeSetting":
                this.openQueryShowSettingForm();
                break;
        }
    }

    /**
     * Two kinds of field change matter here. Dimension f7 fields whose names start with "ebf7_"
     * patch the template model. The "selectscheme" combo loads a stored scheme into the designer.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if(key.startsWith("ebf7_")){  //是动态f7维度字段的变化
            setHiddenDimControl(e);
        }
        if(key.equals("selectscheme")){
            String selectScheme = (String) this.getModel().getValue("selectscheme");
            DynamicObject dynamicObject = queryOneTarRptScheme(selectScheme);
            // No scheme was found. If the "cacheTargetRefresh" marker is set, the change came from
            // a refresh: the marker is consumed without a message. Otherwise the user is asked to
            // pick a scheme.
            if(dynamicObject == null){
                String cache = this.getCache("cacheTargetRefresh");
                if(StringUtils.isNotEmpty(cache)){
                    clearCache("cacheTargetRefresh");
                    return;
                }
                this.getView().showTipNotification(ResManager.loadKDString("请先选择方案", "ReportQueryProcess_70", "epm-eb-formplugin"));
                return;
            }
            String data = dynamicObject.getString("data");
            if(StringUtils.isEmpty(data)){
                this.getView().showTipNotification(ResManager.loadKDString("方案无页面维度、行维度、列维度等设置。", "ReportQueryProcess_66", "epm-eb-formplugin"));
                return;
            }
            // The scheme's model replaces the cached one before the designer shows it, so later
            // cache reads match what is displayed.
            setCache("TemplateModel", data);
            showInContainerDesigner(TemplateModelJSONUtil.parseITemplateModel(data),false,false);
        }
    }

    /**
     * 动态f7控件改变时隐藏的
     * @param e
     */
    private void setHiddenDimControl(PropertyChangedArgs e){
        // Handles f7 keys whose suffix is row, col or page. If the entity has a field named by the
        // key's prefix, the template model is patched, business rules are rebound, and the new
        // value is copied into that field. For page fields the new member id is also cached under
        // the full control key.
        String ctrlKey = e.getProperty().getName();
        String suffix = ReportQueryHelper.getCtrlKeySuffix(ctrlKey);
        if(suffix.equals("row") || suffix.equals("col") || suffix.equals("page")){
            String hiddenCtrl = ReportQueryHelper.getCtrlKeyPrefix(ctrlKey);
            IDataModel model = this.getModel();
            //改变值
            if(model.getDataEntity().getDataEntityType().getProperties().containsKey(hiddenCtrl)){
                // Rules are rebound only when a patched model comes back; a null means the change
                // was not applied to the model.
                ITemplateModel template = changeTemplateModeDimValue(e);
                // 维度改变，需要重新匹配规则。只加了选定范围的规则
                if(template != null){
                    setDataSetBizRuid(template);
                }
                model.setValue(hiddenCtrl,e.getChangeSet()[0].getNewValue());
            }
            //页面维度存储当前选中值
            if(suffix.equals("page") && e.getChangeSet()[0].getNewValue()!=null){
                // Only the first change row is read. The cached id is what later reads of this
                // control key return.
                DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
                setCache(ctrlKey,newValue.getString("id"));
            }
        }
    }

    /**
     * Acts only on the "tab_dimset" tab. It looks up rules bound to the model's first page members
     * and caches their ids under "cache_bizRule_query". When no rules match, the report's rules
     * are cleared along with the cache entry.
     */
    private void setDataSetBizRuid(ITemplateModel templateModel) {
        String curTab = getCache("cache_tab");
        if("tab_dimset".equals(curTab)){
            Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
            Map<String, Set<String>> bizRuleDimMember = getPageDimMemberByTemplate(templateModel);
            TemplateTaskDto templateTaskDto = new TemplateTaskDto(0L, null, bizRuleDimMember);
            RuleRelationService.getInstance().bindRuleToOneTemplate(templateTaskDto, datasetId, false,templateModel.getModelId());
            if (CollectionUtils.isNotEmpty(templateTaskDto.getRuleIds())) {
                setReportBizRules(this.dynamicReportProcess);
                setCache("cache_bizRule_query", SerializationUtils.toJsonString(templateTaskDto.getRuleIds()));
            } else {
                this.dynamicReportProcess.setBizRules(null);
                clearCache("cache_bizRule_query");
            }
        }
    }

    /**
     * Maps each page dimension number to a one-element set holding its first member's number.
     * Entries without a dimension or members are skipped, and a null model or page list gives an
     * empty map. For example, Entity with [E1, E2] and Year with [] give {Entity: [E1]}.
     */
    private Map<String, Set<String>> getPageDimMemberByTemplate(ITemplateModel templateModel){
        Map<String, Set<String>> bizRuleDimMember = new HashMap<>(16);
        if(templateModel == null || templateModel.getPagemembentry() == null){
            return bizRuleDimMember;
        }

        for (IPageDimensionEntry p : templateModel.getPagemembentry()) {
            if(p.getDimension() != null && p.getMembers() != null && !p.getMembers().isEmpty()){
                Set<String> memNums = new HashSet<>(16);
                memNums.add(p.getMembers().get(0).getNumber());
                bizRuleDimMember.put(p.getDimension().getNumber(), memNums);
            }
        }
        return bizRuleDimMember;
    }



    /**
     * 动态时改变templateModel
     * @param e
     * @return
     */
    private ITemplateModel changeTemplateModeDimValue(PropertyChangedArgs e){
        // Writes the newly chosen member into the cached model and returns the patched model. It
        // returns null when the key is not in the cached "allPoint" map, the template type is the
        // fixed one, no model is cached, or the new value is empty. Only the "number" attribute of
        // the allPoint entry is read.
        String ctrlKey = e.getProperty().getName();
        ITemplateModel templateModel = null;
        String suffix = ReportQueryHelper.getCtrlKeySuffix(ctrlKey);
        if(suffix.equals("row") || suffix.equals("col") || suffix.equals("page")){
            Map<String, Map<String, String>> allMap = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(getCache("allPoint"), Map.class);
            if (!allMap.containsKey(ctrlKey)) {
                return templateModel;
            }
            String dimNum = allMap.get(ctrlKey).get("number");
            String templatemodleCache = getCache("TemplateModel");
            String templateType = getCache("templatetype");
            //动态模式新的改变存入templatemodle
            if (BgTemplateTypeEnum.EBFIX.getNumber().equalsIgnoreCase(templateType) || StringUtils.isEmpty(templatemodleCache)) {
                // Fixed templates and pages without a cached model are left alone; only dynamic
                // models are patched here.
                return templateModel;
            }
            if(e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue() == ""){
                return templateModel;
            }
            DynamicObject newDy = (DynamicObject)e.getChangeSet()[0].getNewValue();
            DynamicObject oldDy = (DynamicObject)e.getChangeSet()[0].getOldValue();
            templateModel = TemplateModelJSONUtil.parseITemplateModel(templatemodleCache);
            setTemplateModeMumberValue(templateModel, dimNum,newDy,oldDy, suffix);
            // The patched model is written back so later cache reads and saves see the change.
            setCache("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        }

        return templateModel;
    }

    /**
     * A row or col suffix patches the matching dimension in every row or column partition. A page
     * suffix patches only the first matching page entry and first refreshes that dimension's view
     * id. When getViewId finds nothing, the old view id stays.
     */
    private void setTemplateModeMumberValue(ITemplateModel templateModel,String dimNum,DynamicObject newDy,DynamicObject oldDy,String suffix){
        if (templateModel == null){
            return;
        }
        if("row".equalsIgnoreCase(suffix)){
            for(int index = 0;index < templateModel.getPartitionSetting().getRowPartition().size();index++){
                RowColPartition rowPart = templateModel.getPartitionSetting().getRowPartition().get(index);
                setRowColMember(rowPart,dimNum,newDy,oldDy);
            }
        }else if ("col".equalsIgnoreCase(suffix)){
            for(int index = 0; index < templateModel.getPartitionSetting().getColPartition().size();index++){
                RowColPartition colPart = templateModel.getPartitionSetting().getColPartition().get(index);
                setRowColMember(colPart,dimNum,newDy,oldDy);
            }
        }else if ("page".equalsIgnoreCase(suffix)){
            for(int index = 0;index < templateModel.getPagemembentry().size();index++){
                IPageDimensionEntry pageDim = templateModel.getPagemembentry().get(index);
                if(pageDim.getDimension().getNumber().equalsIgnoreCase(dimNum)) {
                    // 页面换了维度成员，需要重新设置viewID
                    String viewId ;
                    if ((viewId = getViewId(dimNum, suffix, templateModel.getTemplateBaseInfo().getDatasetID())) != null) {
                        templateModel.getDimemsionViews().put(dimNum, Long.valueOf(viewId));
                    }
                    setMemberValue(dimNum,pageDim.getMembers(),newDy,oldDy);
                    break;
                }
            }
        }
    }

    /**
     * Within one partition, only the first entry whose dimension number matches (ignoring case) is
     * replaced.
     */
    private void setRowColMember(RowColPartition rowcolPart,String dimNum,DynamicObject newDy,DynamicObject oldDy){
        for(int row=0;row<rowcolPart.getRowColDimensionEntries().size();row++){
            if(rowcolPart.getRowColDimensionEntries().get(row).getDimension().getNumber().equalsIgnoreCase(dimNum)){
                IRowColDimensionEntry rowDim = rowcolPart.getRowColDimensionEntries().get(row);
                setMemberValue(dimNum,rowDim.getMembers(),newDy,oldDy);
                break;
            }
        }
    }

    /**
     * Searches three places in order: the page cache under the dimension's control key plus
     * "viewId", then under the dimension number plus "viewId", then the first view listed for the
     * dimension in the dataset's view groups. The result can be null or an empty string when
     * nothing is found.
     */
    private String getViewId(String dimNum, String suffix, Long datasetId)  {
        String viewId = this.getPageCache().get(getControlKeyByDimNum(dimNum, suffix) + "viewId");
        if (viewId == null) {
            viewId = this.getPageCache().get(dimNum + "viewId");
        }
        if (StringUtils.isEmpty(viewId)) {
            Map<String, List<Long>> viewGroupViewsByDataSet = getModelCacheHelper().getViewGroupViewsByDataSet(datasetId);
            if (viewGroupViewsByDataSet.containsKey(dimNum)) {
                List<Long> viewIdList = viewGroupViewsByDataSet.get(dimNum);
                if (CollectionUtils.isNotEmpty(viewIdList)) {
                    viewId = IDUtils.toString(viewIdList.get(0));
                }
            }
        }
        return viewId;
    }

    /**
     * Clears the list in place and adds one member built from the selected object's id, name and
     * number with the ONLY range. Because the list is mutated rather than replaced, the model that
     * owns it sees the change.
     */
    private void setMemberValue(String dimNum,List<IDimensionMember> members,DynamicObject newDy,DynamicObject oldDy){
        int scrop = RangeEnum.ONLY.getIndex();
        members.clear();

        members.add(new DefaultDimMember(newDy.getLong("id"),newDy.getString("name"),newDy.getString("number"),scrop));
    }

    /**
     * Reverse lookup from a dimension number to its f7 key, followed by "_" and the suffix,
     * matching case-insensitively. If several keys map to the same number, the last in map order
     * wins; no match gives "". For example, {ebf7_entity: Entity} with dimNum "entity" and suffix
     * "page" gives "ebf7_entity_page".
     */
    String getControlKeyByDimNum(String dimNum, String suffix) {
        String controlKey = "";
        Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
        if (getCache("cache_f7key_dim_map") != null) {
            f7KeyMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getCache("cache_f7key_dim_map"));
        } else {
            f7KeyMap = getAllF7Map(true);
        }
        if(f7KeyMap.size()>0){
            for(Map.Entry<String,String> f7Key : f7KeyMap.entrySet()){
                if(dimNum.equalsIgnoreCase(f7Key.getValue())){
                    controlKey = f7Key.getKey()+"_"+suffix;
                }
            }
        }
        return controlKey;
    }

    /**
     * 获取所有维度字段
     */
    private Map<String, String> getAllF7Map(Boolean isCheckBizmodel) {
        // Builds the map from f7 key to dimension number once and caches it. Keys are "ebf7_" plus
        // the lower-cased number, except that dimensions using the user-defined member tree get
        // "ebf7_customize" plus a counter starting at 1, in the order the dimensions are met. When
        // bizModelDims is non-empty, only those dimensions are included; an empty list means no
        // filtering.
        Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
        if (getCache("cache_f7key_dim_map") != null) {
            f7KeyMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getCache("cache_f7key_dim_map"));
        } else {
            List<String> bizModelDims = new ArrayList<>(16);
            if(isCheckBizmodel){
                bizModelDims = getBizModelDims();
            }
            this.getModelId();
            //自定义维度标识，从1开始数
            AtomicInteger userdefined_index = new AtomicInteger(1);
            Map<Long, Dimension> dimensionMap = this.getModelCacheHelper().getDimensions();
            for (Dimension dimension : dimensionMap.values()) {
                String dimnumber = dimension.getNumber();
                if(bizModelDims.size()>0){
                    if(!bizModelDims.contains(dimnumber)){
                        continue;
                    }
                }
                String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
                boolean isuserdefined = false;
                if(("epm_userdefinedmembertree".equals(memberTreemodel))){
                    isuserdefined = true;
                }

                String f7key = "ebf7_" + dimnumber.toLowerCase();
                if(isuserdefined){
                    f7key = "ebf7_customize" + userdefined_index.get();
                    userdefined_index.incrementAndGet();
                }
                f7KeyMap.put(f7key, dimnumber);
            }
            // Stored as serialized bytes, which is why every reader deserializes this entry with
            // ObjectSerialUtil rather than JSON.
            setCache("cache_f7key_dim_map", ObjectSerialUtil.toByteSerialized(f7KeyMap));
        }
        return f7KeyMap;
    }

    /**
     * Returns the dimension numbers of the cached dataset, from the cache when present, otherwise
     * from its entry rows, with Account appended if missing. Only a non-empty query result is
     * cached, so a missing or empty dataset is queried again next time. That case yields an empty
     * list, which turns off filtering in getAllF7Map.
     */
    private List<String>  getBizModelDims(){
        List<String> dimsList = new ArrayList<>(16);
        if(getCache("cache_BizModel_dims") !=null){
            dimsList = SerializationUtils.fromJsonString(getCache("cache_BizModel_dims"),List.class);
        }else if(!StringUtils.isEmpty(getCache("dataset"))){
            QFilter dimFilter = new QFilter("id","=",Long.parseLong(getCache("dataset")));
            String dimFields = "entryentity.datasetdim.id as dimid,"
                +  "entryentity.datasetdim.number as dimnum,"
                +  "entryentity.datasetdim.name as dimname,"
                +  "entryentity.datasetdim.dseq as dseq";
            DynamicObjectCollection dataSetDimDys = QueryServiceHelper.query("eb_dataset",dimFields,new QFilter[] { dimFilter });
            if(dataSetDimDys!=null && dataSetDimDys.size()>0){
                for (DynamicObject  dataSetDimDy: dataSetDimDys) {
                    dimsList.add(dataSetDimDy.getString("dimnum"));
                }
                if(!dimsList.contains(SysDimensionEnum.Account.getNumber())){
                    dimsList.add(SysDimensionEnum.Account.getNumber());
                }
                String dimsStr = SerializationUtils.toJsonString(dimsList);
                setCache("cache_BizModel_dims",dimsStr);
            }
        }
        return dimsList;
    }


    /**
     * 子界面关闭后的回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Continues flows started by dialogs opened from this page. The action id is the one each
        // opener passed to its CloseCallBack, and unknown ids are ignored.
        super.closedCallBack(evt);
        String key = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (key) {
            case "interest_close"://基本信息编辑界面
                if (returnData == null){
                    return;
                }
                // A "success" result means the report info form saved. The first returned id is
                // cached as "curNodeId" before the tree is refreshed.
                Map<String, Object> result = (Map<String, Object>)returnData;
                if (result.containsKey("result") && "success".equals(result.get("result"))) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功！", "ReportQueryProcess_76", "epm-eb-formplugin"));
                    writeLog("save",
                        new MultiLangEnumBridge("保存", "ReportQueryProcess_80", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("数据集保存成功。", "ReportQueryProcess_81", "epm-eb-formplugin"));
                    Object id = result.get("id");
                    if (id != null) {
                        List<Long> ids = (List<Long>)id;
                        setCache("curNodeId", ids.get(0) + "");
                    }
                    refreshCustomTree();
                }
                break;
            case "btn_schemesaveas":
                // The saved scheme's number is selected in the combo, which first reloads its
                // items from the database so the new scheme is listed.
                if (returnData != null){
                    String schemeNumber = (String)returnData;
                    setSelectSchemeCombo(schemeNumber);
                    this.getView().showSuccessNotification(ResManager.loadKDString("另存方案成功", "ReportQueryProcess_68", "epm-eb-formplugin"));
                }
                break;
            case "eb_rptquerydesigner_list":       //切换设计列表
                if (returnData != null){
                    // The list designer returns model JSON, which rebuilds the report. The
                    // dimension panel is shown again even when nothing is returned.
                    afterGetTemplateModel( TemplateModelJSONUtil.parseITemplateModel(returnData.toString()));
                }
                setShowDimPanel(true);
                break;
            case "eb_querysetting":       //分享设置
                if (returnData != null){
                    // The share settings dialog returns a Base64-serialized ShareSettingDto. It is
                    // passed on to the designer as JSON to update dimension panel visibility.
                    ShareSettingDto shareSettingDto = SerializationUtils.deSerializeFromBase64(returnData.toString());
                    updateDimPanelVisible(SerializationUtils.toJsonString(shareSettingDto));
                }
                break;
            case "eb_rptquerydesigner":      //关闭设计窗口将维度面板显示
                setShowDimPanel(true);
                //仅当设计的节点为当前节点且未标记不执行时刷新
                if(Objects.equals(this.getCache("cache_designer_node_id"), getCacheCurrentNode())
                    && this.getCache("isNoExecuteShowInDesigner") == null){
                    // Reaching this point needs the node cached by showSettingRpt to still be
                    // current, and "isNoExecuteShowInDesigner" to be unset. An empty cached model
                    // is reported to showInContainerDesigner through its third argument.
                    String templateModelCache = this.getCache("TemplateModel");
                    showInContainerDesigner(TemplateModelJSONUtil.parseITemplateModel(templateModelCache),false,StringUtils.isEmpty(templateModelCache));
                }
                break;
            case  "metricdisplay":
                // The returned JSON replaces the cached metric display. The report then reruns,
                // through a simulated "designer_ok" click when that control exists, otherwise
                // through a refresh.
                if(returnData instanceof  String){
                    this.getOrCacheMetricDisplay((String)returnData);
                    Control designerOk = this.getControl("designer_ok");
                    if(designerOk != null){
                        click(new ClickEvent(designerOk));
                    }else{
                        clickRefresh();
                    }

                }
                break;
            case  "queryshowsetting":
                // Applies only what changed against the settings cached for the current report id,
                // and returns at once when the JSON is identical. If no earlier settings exist, a
                // new ShareSettingDto's defaults stand in as the old values, and the panel
                // visibility step is skipped.
                if(returnData instanceof  String){
                    String cache = this.getCache("querysetting" + this.getCache("reportqueryid"));
                    if(returnData.toString().equals(cache)){
                        return;
                    }
                    ShareSettingDto shareSettingDto = SerializationUtils.fromJsonString(returnData.toString(), ShareSettingDto.class);
                    boolean needRefersh = false;
                    ShareSettingDto old = new ShareSettingDto();
                    if(StringUtils.isNotEmpty(cache)){
                        old = SerializationUtils.fromJsonString(cache, ShareSettingDto.class);
                        if(!old.getDimVisible().equals(shareSettingDto.getDimVisible())){
                            needRefersh = true;
                        }
                    }
                    // The new settings are cached before being applied, so any refresh triggered
                    // below reads them.
                    this.setCache("querysetting" + this.getCache("reportqueryid"), returnData.toString());
                    if(needRefersh){
                        updateDimPanelVisible(returnData.toString());
                    }
                    Map<String, Integer> metricDisplay = shareSettingDto.getMetricDisplay();
                    this.getOrCacheMetricDisplay(SerializationUtils.toJsonString(metricDisplay));
                    if(dynamicReportProcess != null ){
                        // The member show type is replayed as a toolbar item click on the report
                        // process, so its stored value is a toolbar item key.
                        dynamicReportProcess.itemClick(new ItemClickEvent(this, shareSettingDto.getMemberShowType(),""));
                        if(!old.getDataUnit().equals(shareSettingDto.getDataUnit())){
                            this.dataUnitChange( shareSettingDto.getDataUnit());
                        }
                        if(!old.getHideEmptyDataRow().equals(shareSettingDto.getHideEmptyDataRow())
                                || !old.getHideEmptyDatCol().equals(shareSettingDto.getHideEmptyDatCol())){
                            String hideEmptyDatCol = shareSettingDto.getHideEmptyDatCol();
                            String hideEmptyDataRow = shareSettingDto.getHideEmptyDataRow();
                            // For each flag, "0" shows empties and "1" hides them, since
                            // hideShowEmpty*(true) makes them visible. For example, row "1" with
                            // col "0" hides empty rows and shows empty columns. Any other
                            // combination leaves both as they are.
                            if("0".equals(hideEmptyDataRow)  && "0".equals(hideEmptyDatCol)){
                                this.hideShowEmptyCols(true);
                                this.hideShowEmptyRows(true);
                            }else if("1".equals(hideEmptyDataRow)  && "1".equals(hideEmptyDatCol)){
                                this.hideShowEmptyRows(false);
                                this.hideShowEmptyCols(false);
                            }
                            else if("1".equals(hideEmptyDataRow)  && "0".equals(hideEmptyDatCol)){
                                this.hideShowEmptyRows(false);
                                this.hideShowEmptyCols(true);
                            }
                            else if("0".equals(hideEmptyDataRow)  && "1".equals(hideEmptyDatCol)){
                                this.hideShowEmptyRows(true);
                                this.hideShowEmptyCols(false);
                            }
                        }
                        if(!old.getMemberShowType().equals(shareSettingDto.getMemberShowType())){
                            this.getOrCacheMemberShowType(shareSettingDto.getMemberShowType());

                        }
                        // Changed metric formats: fresh cell style info goes into the report's
                        // model, cell styles are reset, and the metric-dimension style controller
                        // recomputes the area styles pushed to the spread container.
                        if(!old.getMetricDisplay().equals(shareSettingDto.getMetricDisplay())){
                            ITemplateModel templateModel = dynamicReportProcess.getTemplateModel();
                            templateModel.setMetricCellStyleInfo(this.getMetricCellStyleInfo());
                            dynamicReportProcess.setTemplateModel(templateModel);
                            dynamicReportProcess.setCellStyles();
                            SpreadStyleControlContext spreadStyleControlContext = new SpreadStyleControlContext(dynamicReportProcess.getSpreadManager());
                            spreadStyleControlContext.setTemplateModel(templateModel);
                            List<ISpreadStyleControl>  spreadStyleControls = new ArrayList<>();
                            spreadStyleControls.add(new SheetMetricDimStyleController());
                            spreadStyleControls.forEach(stylecontrol -> stylecontrol.control(spreadStyleControlContext));
                            dynamicReportProcess.getspreadContainer().setCellStyle(spreadStyleControlContext.getAreasStyles());
                        }
                    }

                }
                break;
            case "rptquerymove":
                if (returnData != null){
                    refreshCustomTree();
                }
                break;
            case "btn_listshare":
                // A null return means the picker was cancelled, so the pending share data is
                // dropped. A row collection is converted to user POJOs (id, number, name) for
                // handleShare.
                if (returnData == null) {
                    this.getPageCache().remove("shareCache");
                    return;
                }
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection selectUser = (ListSelectedRowCollection)returnData;
                    List<UserInfoPOJO> userInfoPOJOS = new ArrayList<>(selectUser.size());
                    for (ListSelectedRow listSelectedRow : selectUser) {
                        userInfoPOJOS.add(new UserInfoPOJO(IDUtils.toLong(listSelectedRow.getPrimaryKeyValue()), listSelectedRow.getNumber(), listSelectedRow.getName()));
                    }
                    this.handleShare(userInfoPOJOS);
                }
                break;
            case "btn_listshare_confirm":
                // Answer from the overwrite dialog. "continue" re-shares everything and replaces
                // earlier records; "skip" shares only pairs not shared before; any other answer
                // shares nothing. Inputs come from the page cache written by handleShare. The
                // record and user entries are removed afterwards, unless the cached state was
                // missing and the method returned early.
                if(returnData != null && ("skip".equals(returnData)|| "continue".equals(returnData))){
                    String shareCache = this.getPageCache().get("shareCache");
                    String selectUser = this.getPageCache().get("selectUser");
                    if(StringUtils.isEmpty(shareCache) || StringUtils.isEmpty(selectUser)){
                        log.info("缓存信息或者所选人员为空");
                        this.getPageCache().remove("shareCache");
                        return;
                    }
                    Map<String,Object> shareInfo = (Map<String,Object>) SerializationUtils.fromJsonString(shareCache, Map.class);
                    Boolean isShare = (Boolean)shareInfo.getOrDefault("isShare",false);
                    List<String> reportIds = (List<String>)shareInfo.get("ids");
                    DynamicObjectCollection dynamicObjects = this.getDynamicObjects(reportIds, isShare);
                    String existsRecord = this.getPageCache().get("existsRecord");
                    List<ShareRecordPOJO> exitsRecord = new ArrayList<>(16);
                    if(StringUtils.isNotEmpty(existsRecord)){
                        exitsRecord = JSON.parseArray(existsRecord, ShareRecordPOJO.class);
                    }
                    List<Long> userInfo = JSON.parseArray(selectUser, Long.class);
                    shareToUser(isShare, dynamicObjects, userInfo, exitsRecord, "continue".equals(returnData));
                }
                this.getPageCache().remove("existsRecord");
                this.getPageCache().remove("selectUser");
                break;
            default:
                break;
        }
    }

    /**
     * Second step of list sharing. It reloads the reports named in "shareCache" and asks
     * ReportQueryHelper which report/user pairs the current user has already shared. With no
     * repeats it shares at once. Otherwise it opens the "eb_confirm" dialog listing the repeats
     * and parks the records and user ids in the page cache for the "btn_listshare_confirm"
     * callback.
     */
    private void handleShare(List<UserInfoPOJO> userInfoPOJOS) {
        String shareCache = this.getPageCache().get("shareCache");
        if(CollectionUtils.isEmpty(userInfoPOJOS) || StringUtils.isEmpty(shareCache)){
            log.info("缓存信息或者所选人员为空");
            this.getPageCache().remove("shareCache");
            return;
        }

        Map<String,Object> shareInfo = (Map<String,Object>) SerializationUtils.fromJsonString(shareCache, Map.class);
        List<String> reportIds = (List<String>)shareInfo.get("ids");
        Boolean isShare = (Boolean)shareInfo.getOrDefault("isShare",false);
        DynamicObjectCollection reportDyns = this.getDynamicObjects(reportIds, isShare);
        if(CollectionUtils.isEmpty(reportDyns)){
            this.getPageCache().remove("shareCache");
            log.info("所选报表不存在");
            return;
        }

        List<ShareRecordPOJO> existsRecord = new ArrayList<>(16);
        List<Long> selectUserId = userInfoPOJOS.stream().map(x -> x.getId()).collect(Collectors.toList());
        // judgeIsRepeatShare fills existsRecord as a side effect; the returned map is tested only
        // for emptiness.
        Map<Long, Set<Long>> existsShareMap = ReportQueryHelper.judgeIsRepeatShare(this.getUserId(), selectUserId, reportIds, true,existsRecord);
        if(!existsShareMap.isEmpty()){
            // Users are indexed by id to name receivers in messages. Guava's uniqueIndex throws if
            // two selected users share an id.
            ImmutableMap<Long, UserInfoPOJO> userInfoMap = Maps.uniqueIndex(userInfoPOJOS, new Function<UserInfoPOJO, Long>() {
                @Override
                public Long apply(UserInfoPOJO input) {
                    return input.getId();
                }
            });
            String title = ResManager.loadKDString("分享结果", "ReportQueryProcess_118", "epm-eb-formplugin");
            OperationResult operationResult = new OperationResult();
            for (ShareRecordPOJO shareRecordPOJO : existsRecord) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setTitle(title);
                // Each repeated pair becomes one error line naming the report's name and number
                // and the receiver. Pairs whose report or user cannot be resolved are left out of
                // the list.
                Optional<DynamicObject> report = reportDyns.stream().filter(x -> x.getLong("id") == shareRecordPOJO.getReportId()).findFirst();
                UserInfoPOJO userInfoPOJO = userInfoMap.get(shareRecordPOJO.getReceiverId());
                if(report.isPresent() && userInfoPOJO != null){
                    DynamicObject dynamicObject = report.get();
                    String msg = ResManager.loadResFormat("%1(%2)已分享给%3。", "ReportQueryProcess_117", "epm-eb-formplugin",  dynamicObject.getString("name"),dynamicObject.getString("number"), userInfoPOJO.getName());
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(msg);
                    operationResult.addErrorInfo(operateErrorInfo);
                }

            }
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("eb_confirm");
            parameters.setShowTitle(false);
            parameters.setCustomParam("operateName", title);
            IPageCache pageCache = getPageCache();
            DataEntitySerializerOption option = new DataEntitySerializerOption();
            option.setIncludeComplexProperty(true);
            // The full result is cached as "operationresult", while at most the first five
            // messages go in "errorMsg", with "hasMore" set when there are more. For example,
            // seven repeats pass messages 0 to 4 and hasMore true.
            String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
            pageCache.put("operationresult", serialResult);
            List<String> list = new ArrayList<>();
            int billCount = operationResult.getAllErrorOrValidateInfo().size();
            for(int i = 0 ; i < 5 && i <billCount ;i ++){
                IOperateInfo errorInfo = operationResult.getAllErrorOrValidateInfo().get(i);
                list.add(errorInfo.getMessage());
            }
            parameters.setCustomParam("hasMore", (operationResult.getAllErrorOrValidateInfo().size() > 5));
            parameters.setCustomParam("errorMsg", list);
            String message = operationResult.getMessage();
            if((kd.epm.eb.common.utils.StringUtils.isNotEmpty(message)) && operationResult.getMessageType() == 1){
                parameters.setCustomParam("message",operationResult.getMessage());
            }
            parameters.setCloseCallBack(new CloseCallBack(this, "btn_listshare_confirm"));
            // The number in the question is the count of listed repeat pairs, not of distinct
            // reports.
            String context =  ResManager.loadResFormat("共%1张报表已分享过，再次分享会将原有记录覆盖，是否继续？", "ReportQueryProcess_119", "epm-eb-formplugin", operationResult.getAllErrorOrValidateInfo().size());
            parameters.setCustomParam("title", context);
            parameters.setCustomParam("moda", "select");
            parameters.setCustomParam("errorTitle", ResManager.loadKDString("重复", "ReportQueryProcess_78" , "epm-eb-formplugin"));
            this.getPageCache().put("existsRecord", SerializationUtils.toJsonString(existsRecord));
            this.getPageCache().put("selectUser", SerializationUtils.toJsonString(selectUserId));
            this.getView().showForm(parameters);
        }else{
            this.shareToUser( isShare, reportDyns, selectUserId,null,false);
        }
    }

    /**
     * Reads the reports by id from the share table when re-sharing reports shared to the user,
     * otherwise from the report query table. Only the share table supplies formid and reportid.
     * Ids that no longer exist simply do not appear.
     */
    private DynamicObjectCollection getDynamicObjects(List<String> reportIds,Boolean isShare){
        List<Long> reportLongIds = reportIds.stream().map(x -> IDUtils.toLong(x)).collect(Collectors.toList());
        QFilter filter2 = new QFilter("id", "in", reportLongIds);
        QFilter[] filter = {filter2};
        String formId = isShare ? "eb_reportshare" : "eb_reportquery";
        String selFields = isShare ? "id,reportcatalog,formid,reportid,name,number,description,querysetting,dataset,data" : "id,reportcatalog,name,number,description,querysetting,dataset,data";
        DynamicObjectCollection reportDyns = QueryServiceHelper.query(formId, selFields, filter);
        return reportDyns;
    }

    /**
     * Final step. It allocates one message id per report, sends the messages, and saves one share
     * record per report and user, skipping earlier pairs unless isCover is set. With isCover, the
     * old records are deleted by id before the new ones are saved. A failed send is only logged:
     * records are still saved and the success notice is shown regardless.
     */
    private void shareToUser(Boolean isShare,DynamicObjectCollection reportDyns, List<Long> selectUserId, List<ShareRecordPOJO> exitsRecord,boolean isCover) {

        this.getPageCache().remove("shareCache");
        // Message ids pair with reports by list position, and each share record stores its
        // report's id as "messageid".
        long[] msgIds = GlobalIdUtil.genGlobalLongIds(reportDyns.size());
        Map<Long, Long> reportAndMsgIdMap = new HashMap<>(msgIds.length);
        List<Long> reportIdSet = reportDyns.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        for (int i = 0; i < reportIdSet.size(); i++) {
            Long aLong = reportIdSet.get(i);
            reportAndMsgIdMap.put(aLong,msgIds[i]);
        }

        Map<String, Object> map = this.batchSendMessage(reportAndMsgIdMap, selectUserId,exitsRecord,isCover);
        if(map == null || !(boolean)map.get("success")){
            log.info("发送消息失败，分享失败：",map == null?"":map.toString());
        }

        // Records are collected first and saved in a single batch after the loops, together with
        // the matching log entries.
        List<DynamicObject> shareReportDys = new ArrayList<>(16);
        Long modelId = this.getModelId();
        String shareUserId = String.valueOf(this.getUserId());

        Set<String> exitsRecordInfo = new HashSet<>(16);
        // Pairs are keyed as "reportId_receiverId"; for example, report 101 and user 7 give
        // "101_7".
        if(CollectionUtils.isNotEmpty(exitsRecord) && !isCover){
            for (ShareRecordPOJO shareRecordPOJO : exitsRecord) {
                exitsRecordInfo.add( shareRecordPOJO.getReportId() + "_" + shareRecordPOJO.getReceiverId());
            }
        }
        List<Map<String, Object>> logInfo = new ArrayList<>(16);
        for (DynamicObject reportDyn : reportDyns) {
            String finalReportName = getReportName(reportDyn.getString("name"));
            String description = getDescription(finalReportName, reportDyn);
            // All records made for one report carry the same timestamp, name, description, model
            // data and query settings, copied from the source row.
            MainEntityType shareType = EntityMetadataCache.getDataEntityType("eb_reportshare");
            String number = reportDyn.getString("number");
            Long catalogId = reportDyn.getLong("reportcatalog");

            Date shareDate = new Date(System.currentTimeMillis());
            String templateType = "1";
            String shareQuerySettingStr = reportDyn.getString("querysetting");
            String templateData = reportDyn.getString("data");
            long dataset = reportDyn.getLong("dataset");
            long reportId = reportDyn.getLong("id");
            // One record per selected user. Pairs found in the existing-record keys are skipped
            // unless the share overwrites.
            for (Long userid : selectUserId) {
                //不覆盖时跳过已分享过的报表和用户
                if(!isCover && CollectionUtils.isNotEmpty(exitsRecordInfo) && exitsRecordInfo.contains(reportId+"_"+userid)){
                    continue;
                }
                DynamicObject doSharType = new DynamicObject(shareType);
                doSharType.set("number", number);
                doSharType.set("name", finalReportName);
                Map<String,Object> temp = new HashMap<>(2);
                temp.put("report", finalReportName);
                temp.put("user", userid);
                logInfo.add(temp);

                doSharType.set("receiver", userid);
                doSharType.set("sharers", shareUserId);
                doSharType.set("sharedate", shareDate);
                doSharType.set("islook", "B");
                doSharType.set("sharestatus", "A");
                doSharType.set("status", "A");
                doSharType.set("modelid", modelId);
                doSharType.set("templatetype", templateType);
                doSharType.set("description", description);
                doSharType.set("data", templateData);
                doSharType.set("querysetting", shareQuerySettingStr);
                doSharType.set("reportcatalog", catalogId);
                doSharType.set("reportid", reportId);
                // Re-sharing a report that was shared to the user keeps its original form id;
                // otherwise the record points at the report query form.
                if(isShare){
                    doSharType.set("formid", reportDyn.getString("formid"));
                }else{
                    doSharType.set("formid", "eb_reportquery");
                }
                doSharType.set("messageid", reportAndMsgIdMap.get(reportId));
                // flagId is the timestamp cached by batchSendMessage and appended to the message
                // link, tying the record to that link.
                doSharType.set("flagId", this.getCache("flagId"));
                doSharType.set("dataset",dataset);
                shareReportDys.add(doSharType);
            }
        }
        //覆盖时删除原有的分享记录
        if(isCover && exitsRecord.size() > 0){
            // Replaced records are deleted by their own ids. Only the pairs listed by the repeat
            // check are affected.
            List<Long> collect = exitsRecord.stream().map(x -> x.getId()).collect(Collectors.toList());
            ReportQueryHelper.delRepeatShare(collect);
        }
        //保存分享数据并记录日志
        if(shareReportDys.size()>0){
            // Log entries are written only when something was saved, one per report and user pair.
            SaveServiceHelper.save(shareReportDys.toArray(new DynamicObject[0]));
            for (Map<String, Object> stringLongMap : logInfo) {
                String rptName = (String)(stringLongMap.get("report"));
                Object userId = stringLongMap.get("user");
                writeLog(null, "share",
                    new MultiLangEnumBridge("分享", "ShareQuerySettingPlugin_01", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("报表%1$s分享给用户：%2$s。", "ShareQuerySettingPlugin_02", "epm-eb-formplugin"),new String[]{rptName, Convert.toStr(userId)});
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("分享成功", "QueryReportPlugin_2", "epm-eb-formplugin"));
    }

    /**
     * Builds one message per report addressed to the selected users, using the report id as
     * business data id and the pre-allocated id as message id, and sends them in one call. A fresh
     * yyMMddHHmmssSSS timestamp is cached as "flagId" and added to each link. With no reports or
     * no users it returns null without sending.
     */
    private Map<String, Object> batchSendMessage( Map<Long, Long> reportAndMsgIdMap, List<Long> selectUserId,List<ShareRecordPOJO> exitsRecord,boolean isCover){
        if(reportAndMsgIdMap.isEmpty() || CollectionUtils.isEmpty(selectUserId)){
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssSSS");
        String flagId = sdf.format(new Date());

        this.setCache("flagId", flagId);

        ILocaleString title = new LocaleString();
        ILocaleString tag = new LocaleString();
        title.setLocaleValue(ResManager.loadResFormat("你好，%1,给你分享了预算报表，请打开链接查看", "QueryReportPlugin_3", "epm-eb-formplugin", RequestContext.get().getUserName()));
        tag.setLocaleValue(ResManager.loadKDString("预算报表", "QueryReportPlugin_4", "epm-eb-formplugin"));
        List<MessageInfo> messageInfos = new ArrayList<>(reportAndMsgIdMap.size());
        Set<Long> exitsReport = new HashSet<>(16);
        Set<Long> exitsReveiver = new HashSet<>(16);
        // Without overwrite, a report that appears in the existing records has every receiver from
        // those records removed from its user list. A message whose list ends up empty is skipped.
        if(!isCover && CollectionUtils.isNotEmpty(exitsRecord)){
            exitsReport = exitsRecord.stream().map(x -> x.getReportId()).collect(Collectors.toSet());
            exitsReveiver = exitsRecord.stream().map(x -> x.getReceiverId()).collect(Collectors.toSet());
        }
        for (Map.Entry<Long, Long> reportMap : reportAndMsgIdMap.entrySet()) {
            List<Long> tempUser = new ArrayList<>(selectUserId);
            if(exitsReport.contains(reportMap.getKey())){
                tempUser.removeAll(exitsReveiver);
                if(CollectionUtils.isEmpty(tempUser)){
                    continue;
                }
            }
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setMessageTitle(title);
            messageInfo.setId(reportMap.getValue());
            messageInfo.setMessageContent(title);
            messageInfo.setUserIds(tempUser);
            messageInfo.setSenderId(this.getUserId());
            messageInfo.setSendTime(new Date(System.currentTimeMillis()));
            messageInfo.setEntityNumber("eb_reportshare");
            messageInfo.setBizDataId(reportMap.getKey());
            messageInfo.setNestBillId(reportMap.getKey());
            messageInfo.setMessageTag(tag);

            String currentUrl = UrlService.getDomainContextUrl();

            // The link opens the process form with a pkId of model id, tab key, report id and flag
            // joined by "/"; for example, model 5 and report 101 give "5/tab_myinterest/101/"
            // followed by the flag.
            messageInfo.setContentUrl(currentUrl
                    + "/?formId=eb_reportqueryprocess&pkId="
                    + getModelId() + "/"
                    + "tab_myinterest"
                    + "/" + reportMap.getKey() + "/"
                    + flagId);

            messageInfos.add(messageInfo);
        }
        return MessageCenterServiceHelper.batchSendMessages(messageInfos);

    }

    /**
     * 从名称中截取报表名称
     */
    public String getReportName(String name) {
        // Keeps the text before the first "(" when something follows it. "Sales(copy)" gives
        // "Sales" and "(x)" gives "", while "abc(" stays "abc(" because split drops trailing empty
        // parts. A null or empty name gives "".
        if(StringUtils.isEmpty(name)) {
            return "";
        }
        String result = name;
        String[] names = name.split("\\(");
        if(names.length > 1) result = names[0];
        return result;
    }

    /**
     * On the "tab_rptquery" tab the description is the trimmed report name; on any other tab it is
     * the report row's own description.
     */
    public String getDescription(String finalreportName, DynamicObject report) {
        String description = ResManager.loadKDString("报表分享", "QueryReportPlugin_5", "epm-eb-formplugin");
        String tab = this.getCache("cache_tab");
        if("tab_rptquery".equals(tab)) {
            description = finalreportName;
        } else {
            description = report.getString("description");
        }
        return description;
    }

    /**
     * Reloads the combo from every scheme of the target, model and dataset, including "default",
     * clearing the old items first, then selects the given number and pushes it to the client.
     * When no schemes exist, the old items stay.
     */
    private void setSelectSchemeCombo(String selectNumber){
        DynamicObjectCollection dynamicObjects = queryTarRptScheme(true);
        List<ComboItem> items = new ArrayList<>(16);
        if(CollectionUtils.isNotEmpty(dynamicObjects)){
            for (DynamicObject dynamicObject : dynamicObjects) {
                String number = dynamicObject.getString("number");
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(dynamicObject.getString("name")));
                item.setValue(number);
                items.add(item);
            }
            ComboEdit comboEdit = (ComboEdit)this.getControl("selectscheme");
            comboEdit.setComboItems(null);
            comboEdit.setComboItems(items);
        }
        this.getModel().setValue("selectscheme", selectNumber);
        this.getView().updateView("selectscheme");
    }

    /**
     * Sends the settings JSON to the designer so it can update which dimensions its panel shows.
     */
    private void updateDimPanelVisible(String querySetting) {
        CommandParam commandParam = new CommandParam("eb_reportqueryprocess", "eb_rptquerydesigner", "updateDimPanelVisible", new Object[]{querySetting});
        sendMsg(this.getView(), commandParam);

    }

    /**
     * Renders the model without the extra work afterGetTemplateModel does: no rule binding, no
     * setting replay, no saved filter and no scheme handling. Each page dimension defaults to its
     * first member, so a page entry with no members throws. The spread switches to virtual mode
     * with its sheet locked, and "isVirtualMode" is recorded.
     */
    private void loadReportByTemplateModel(ITemplateModel templateModel) {
        Map<String, Long> defaultDimMember = new HashMap<>(16);
        templateModel.getPagemembentry().forEach(p -> {
            Long l = defaultDimMember.put(p.getDimension().getNumber(), p.getMembers().get(0).getId());
        });
        if (dynamicReportProcess == null) {
            initReportPlugin(BgTemplateTypeEnum.DYNAMIC.getNumber(), "1");
        }
        dynamicReportProcess.setTemplateModel(templateModel);
        dynamicReportProcess.setDefaultDimMember(defaultDimMember);
        dynamicReportProcess.afterCreateNewData(null);
        this.getSpreadContainer().closeToolbar();
        //模拟get到数据
        this.getSpreadContainer().setDisplayContent("", "", "");
        this.getSpreadContainer().setVirtualMode("virtualModelCallBack", true);
        //锁定掉工作表，防止重新设置virtualModelCallBack
        this.getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
        //设置是为虚拟表
        this.getPageCache().put("isVirtualMode","1");
    }

    /**
     * 为Tab重新初始化reportPlugin
     */
    private void initReportPlugin(String reporttype, String isReport) {

        // The process id comes from "current_report_id" in the page cache; the task process id is
        // a Long custom parameter of the form, or null.
        Long reportProcessId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
        Long taskProId = (Long)this.getView().getFormShowParameter().getCustomParam("taskprocessid");
        // 初始化报表或模板界面插件
        if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
            // With report flag "1" the report process is reused or created with permission checks
            // on, gets cached rules, ids and the view, and is initialized. Otherwise the template
            // process is set up. Non-dynamic types leave both processes alone and only register
            // the spread action.
            if ("1".equals(isReport)) {
                if (dynamicReportProcess == null) {
                    dynamicReportProcess = new DynamicReportProcess();
                    dynamicReportProcess.setNeedCheckPerm(true);
                }
                setReportBizRules(dynamicReportProcess);
                dynamicReportProcess.setTaskProcessId(taskProId);
                dynamicReportProcess.setProcessId(reportProcessId);
                dynamicReportProcess.setView(this.getView());
                dynamicReportProcess.initialize();
            } else {
                if (dynamicTemplateProcess == null) {
                    dynamicTemplateProcess = new DynamicTemplateProcess();
                }
                dynamicTemplateProcess.setSpreadKey(this.getSpreadKey());
                dynamicTemplateProcess.setView(this.getView());
                dynamicTemplateProcess.initialize();
            }
        } else {
            this.getView().addService(ISpreadAction.class, new ReportQuerySpreadAction(this));
        }
    }

    /**
     * Applies rule ids cached under "cache_bizRule_query". It does nothing when the cache is empty
     * or the plugin is null.
     */
    private void setReportBizRules(AbstractReportPlugin reportPlugin) {
        if (!StringUtils.isEmpty(getCache("cache_bizRule_query")) && reportPlugin != null) {
            Set<Long> bizRuleIds = SerializationUtils.fromJsonString(getCache("cache_bizRule_query"), Set.class);
            reportPlugin.setBizRules(bizRuleIds);
        }
    }

    /**
     * 打开设计器-列表页面
     */
    private void openDesignerListPage(ITemplateModel templateModel) {
        // Opens the list designer modally with the model JSON. Its form id doubles as the callback
        // id that closedCallBack uses to rebuild the report.
        String formId = "eb_rptquerydesigner_list";
        if (templateModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("构建templateModel失败。", "QueryReportPlugin_6", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("dataset", this.getDataSetId());
        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开基本信息编辑界面
     */
    private void openRptQueryInfo(String callBackId, String operate) {
        // Saves or opens report info for the node cached as "curNodeId". It shows a message when
        // the tree is missing, and returns silently when the id or node is missing. Outcomes are a
        // direct save, a refusal, or the info form with an operation chosen by node kind.
        CustomTreeNode root = getCacheTree();
        String errStr = ResManager.loadKDString("分类节点不能执行该操作。", "ReportQueryProcess_19", "epm-eb-formplugin");
        if (root == null) {
            this.getView().showTipNotification(ResManager.loadKDString("节点树为空。", "ReportQueryProcess_22", "epm-eb-formplugin"));
            return;
        }
        String nodeId = getCache("curNodeId");
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        CustomTreeNode curNode = root.getTreeNode(nodeId, 10);
        if (curNode == null) {
            return;
        }
        Boolean isShare = isShareNode(curNode);
        Boolean isCatalog = Boolean.FALSE;//不考虑目录情况
        if(isCatalog) {
            this.getView().showTipNotification(errStr);
            return;
        }

        TabManager tabManager = this.getTabManager("tab_myinterest");
        TabInfo selectedTabInfo = tabManager.getSelectedTabInfo();
        //已保存过的报表直接更新数据
        if (operate.equalsIgnoreCase("add") && selectedTabInfo != null
            && selectedTabInfo.getUserObject("isNew") == null && !isShare) {
            // A tab without an "isNew" user object counts as already saved, so "add" updates the
            // stored report directly instead of opening a form.
            String templatemodelCache = getPageCache().get("TemplateModel");
            if(!kd.epm.eb.common.utils.StringUtils.isEmpty(templatemodelCache)){
                // Parsing and re-serializing stores the model in TemplateModelJSONUtil's own
                // format, in both the cache and the record.
                ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templatemodelCache);
                templatemodelCache = TemplateModelJSONUtil.toJSONString(templateModel);
                getPageCache().put("TemplateModel", templatemodelCache);
                // The tree node id is the report's primary key. The query settings saved with it
                // are those cached for this node.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(curNode.getId()), "eb_reportquery");
                if (dynamicObject != null) {
                    dynamicObject.set("dataset",templateModel.getTemplateBaseInfo().getDatasetID());
                    dynamicObject.set("data", templatemodelCache);
                    dynamicObject.set("modifytime", TimeServiceHelper.now());

                    String querySetting = this.getCache("querysetting" + nodeId);
                    dynamicObject.set("querysetting",querySetting);
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功！", "ReportQueryProcess_76", "epm-eb-formplugin"));
            writeLog("save",
                    new MultiLangEnumBridge("保存", "ReportQueryProcess_80", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("保存成功！", "ReportQueryProcess_76", "epm-eb-formplugin"));

            refreshCustomTree();
            return;
        }else if(isShare && operate.equalsIgnoreCase("saveas")){
            this.getView().showTipNotification(ResManager.loadKDString("分享给我的报表不能执行该操作。", "ReportQueryProcess_24", "epm-eb-formplugin"));
            return;
        }
        Object nodeData = curNode.getData();
        Map<String, Object> dataMap = (Map<String, Object>) nodeData;
        // Nodes whose data has neither "catalog" nor "reportcatalog" are treated as category nodes
        // and rejected. For shared nodes, "add" becomes "shareadd" and every other operation
        // becomes "shareread".
        if (dataMap == null || !(dataMap.containsKey("catalog") || dataMap.containsKey("reportcatalog"))) {
            this.getView().showTipNotification(errStr);
        } else {
            if (isShareNode(curNode)) {
                if(operate.equalsIgnoreCase("add")){
                    this.openReportQueryForm(callBackId, nodeId, "shareadd", curNode);
                }else{
                    this.openReportQueryForm(callBackId, nodeId, "shareread", curNode);
                }
            } else {
                this.openReportQueryForm(callBackId, nodeId, operate, curNode);
            }
        }
    }

    /**
     * 报表基本信息操作
     */
    private void openReportQueryForm(String callBackId, String nodeId,
        String operate, CustomTreeNode curNode) {
        // Opens the report query form modally. "edit" opens the stored record in edit status.
        // "saveas" and "shareadd" pass the id plus the node's cached settings refreshed by
        // setShareQuerySettingValue. "shareread" passes the id and parent catalog. Any other
        // operation passes "templateid" with fresh settings. Nothing opens if the parent node is
        // not in the cached tree.
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        CustomTreeNode cacheTree = getCacheTree();
        if (cacheTree == null) {
            return;
        }
        CustomTreeNode treeNode = cacheTree.getTreeNode(curNode.getParentId(), 10);
        if (treeNode == null) {
            return;
        }

        String formId = "eb_reportquery";
        BaseShowParameter showParam = new BaseShowParameter();
        Map<String, Object> params = new HashMap<>(16);
        params.put("operate", operate);
        showParam.setFormId(formId);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        // The parent node is passed as JSON so the form knows the catalog the report belongs
        // under.
        params.put("addReportNode", JSONObject.toJSONString(treeNode));


        String caption = "";
        if (operate.equals("edit")) {
                params.put("id", nodeId);
                showParam.setPkId(nodeId);
                showParam.setStatus(OperationStatus.EDIT);
                caption = ResManager.loadKDString("基本信息", "ReportQueryProcess_25", "epm-eb-formplugin");
        } else if (operate.equals("saveas")) {
            params.put("id", nodeId);
            String querySetting = this.getCache("querysetting" + nodeId);
            ShareSettingDto shareSettingDto = new ShareSettingDto();
            if(StringUtils.isNotEmpty(querySetting)){
                shareSettingDto = SerializationUtils.fromJsonString(querySetting, ShareSettingDto.class);
            }
            setShareQuerySettingValue(shareSettingDto);
            params.put("querysetting", SerializationUtils.toJsonString(shareSettingDto));

            showParam.setStatus(OperationStatus.ADDNEW);
            caption = ResManager.loadKDString("另存为-报表信息", "ReportQueryProcess_26", "epm-eb-formplugin");
        } else if (operate.equals("shareread")) {
            if (curNode != null) {
                params.put("reportcatalog", curNode.getParentId());
            }
            params.put("id", nodeId);
            showParam.setStatus(OperationStatus.ADDNEW);
            caption = ResManager.loadKDString("基本信息", "ReportQueryProcess_25", "epm-eb-formplugin");
        } else if (operate.equals("shareadd")) {
            params.put("id", nodeId);
            String querySetting = this.getCache("querysetting" + nodeId);
            ShareSettingDto shareSettingDto = new ShareSettingDto();
            if(StringUtils.isNotEmpty(querySetting)){
                shareSettingDto = SerializationUtils.fromJsonString(querySetting, ShareSettingDto.class);
            }
            setShareQuerySettingValue(shareSettingDto);
            params.put("querysetting", SerializationUtils.toJsonString(shareSettingDto));
            showParam.setStatus(OperationStatus.ADDNEW);
            caption = ResManager.loadKDString("报表信息", "ReportQueryProcess_27", "epm-eb-formplugin");
        }
        else { // 保存
            params.put("templateid", nodeId);

            ShareSettingDto shareSettingDto = new ShareSettingDto();
            setShareQuerySettingValue(shareSettingDto);
            params.put("querysetting", SerializationUtils.toJsonString(shareSettingDto));

            showParam.setStatus(OperationStatus.ADDNEW);
            caption = ResManager.loadKDString("报表信息", "ReportQueryProcess_27", "epm-eb-formplugin");
        }
        showParam.setCaption(caption);
        StyleCss css = new StyleCss();
        css.setWidth("480px");
        css.setHeight("400px");
        showParam.getOpenStyle().setInlineStyleCss(css);

        // Model id, user and template type "1" are passed for every operation.
        String model = this.getCache("KEY_MODEL_ID");
        params.put("modelid", model);
        params.put("user", String.valueOf(this.getUserId()));
        params.put("templatetype", "1");
        showParam.setCustomParams(params);
        //回调时根据传入动作的状态做对应的处理
        if (!StringUtils.isEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            showParam.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(showParam);
    }

    /***
     * 报表显示的数量单位
     *
     * @param key
     */
    private void dataUnitChange(String key) {
        // The key's last character is cached as "dataunit"; for example, "btn_unit3" caches "3".
        // The report process is created if needed and re-initialized before the full key is
        // applied. An empty key makes substring throw.
        String changeunit = key.substring(key.length()-1, key.length());
        this.cacheDataUnit(changeunit);
        if (dynamicReportProcess == null) {
            dynamicReportProcess = new DynamicReportProcess();
        }
        dynamicReportProcess.setView(this.getView());
        dynamicReportProcess.initialize();
        dynamicReportProcess.dataUnitChange(key);
    }

    public void cacheDataUnit(String changeunit) {
        this.getPageCache().put("dataunit", changeunit);
    }

    /**
     * Returns null until dataUnitChange has run on this page.
     */
    public String getCacheDataUnit() {
        return this.getPageCache().get("dataunit");
    }


    /**
     * 隐藏展示空行
     */
    private void hideShowEmptyRows(Boolean isVisible) {
        hideShowEmptyRowCols(true, isVisible);
    }

    /**
     * 隐藏展示空列
     */
    private void hideShowEmptyCols(Boolean isVisible) {
        hideShowEmptyRowCols(false, isVisible);
    }

    /**
     * 隐藏展示空行列
     *
     * @param isRow：行或列
     * @param isVisible：展示或隐藏
     */
    private void hideShowEmptyRowCols(boolean isRow, boolean isVisible) {
        // Forwards to the report process and records the choice as "true" or "false" under
        // "isEmptyrowsVisible" or "isEmptycolsVisible". If no process exists, initReportPlugin is
        // called with type "1" and report flag "1".
        if (dynamicReportProcess == null) {
            initReportPlugin("1", "1");
        }
        if (isRow) {
            dynamicReportProcess.hideShowEmptyRows(isVisible);
            if (isVisible) {
                setCache("isEmptyrowsVisible", "true");
            } else {
                setCache("isEmptyrowsVisible", "false");
            }
        } else {
            dynamicReportProcess.hideShowEmptyCols(isVisible);
            if (isVisible) {
                setCache("isEmptycolsVisible", "true");
            } else {
                setCache("isEmptycolsVisible", "false");
            }
        }
    }

    /**
     * Opens the scheme form in add-new status with model, dataset, target id and model JSON. On
     * close, the "btn_schemesaveas" callback receives the saved scheme number.
     */
    private void openReportQuerySchemeEditPage(ITemplateModel templateModel){
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", this.getModelId());
        params.put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        params.put("dataset", this.getDataSetId());
        params.put("tarPkId", this.getPkIdFromTargetData());
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_reportscheme");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("报表方案", "ReportQueryProcess_67", "epm-eb-formplugin"));
        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "btn_schemesaveas");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Returns true when a stored scheme, the default included, holds a model equal to the current
     * one. If the designer's model differs from the cached one, the cache is replaced first so the
     * newest model is compared. checkTemplateModel returns true on a difference, hence the
     * negation.
     */
    private boolean checkExistRptTarScheme(ITemplateModel templateModelNew){
        String templateModelCache = this.getCache("TemplateModel");
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateModelCache);
        if (checkTemplateModel(templateModel, templateModelNew)){
            String templateModelCacheNew = TemplateModelJSONUtil.toJSONString(templateModelNew);
            this.setCache("TemplateModel", templateModelCacheNew);
            templateModel = templateModelNew;
        }
        DynamicObjectCollection dynamicObjects = queryTarRptScheme(true);
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String dataStr = dynamicObject.getString("data");
                ITemplateModel existTemplateModel = TemplateModelJSONUtil.parseITemplateModel(dataStr);
                if(!checkTemplateModel(templateModel, existTemplateModel)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Schemes for the target record, model and dataset, ordered by number. Both callers pass true,
     * so "default" is included.
     */
    private DynamicObjectCollection queryTarRptScheme(boolean defaultFlag){
        QFilter qFilter1 = new QFilter("targetid", "=", IDUtils.toLong(getPkIdFromTargetData()));
        QFilter qFilter2 = new QFilter("model", "=", getModelId());
        QFilter qFilter3 = new QFilter("dataset", "=", getDataSetId());
        if(BooleanUtils.isFalse(defaultFlag)){
            qFilter3.and(new QFilter("number", "!=", "default"));
        }
        return QueryServiceHelper.query("eb_reportscheme", "id,name,number,data", new QFilter[] {qFilter1, qFilter2, qFilter3},"number asc");
    }

    /**
     * Returns true as soon as one part differs, comparing the JSON of page members, area ranges,
     * partitions, hidden dimensions, viewpoint members, page member properties and head area, and
     * finally the model ids. Either model being null throws.
     */
    private boolean checkTemplateModel(ITemplateModel templateModel, ITemplateModel templateModelNew){
        if (templateModel == null || templateModelNew == null){
            throw new KDBizException(ResManager.loadKDString("报表数据模型不允许为空。", "ReportQueryProcess_54", "epm-eb-formplugin"));
        }
        List<IPageDimensionEntry> pageMembEntry = templateModel.getPagemembentry();
        // Page entries are sorted by dimension sequence first, so the same entries in a different
        // order compare equal.
        pageMembEntry = pageMembEntry.stream().sorted(Comparator.comparing(e -> e.getDimension().getDSeq())).collect(Collectors.toList());
        String pageMembEntryStr = SerializationUtils.toJsonString(pageMembEntry);

        List<IPageDimensionEntry> pageMembEntryNew = templateModelNew.getPagemembentry();
        pageMembEntryNew = pageMembEntryNew.stream().sorted(Comparator.comparing(e -> e.getDimension().getDSeq())).collect(Collectors.toList());
        String pageMembEntryStrNew = SerializationUtils.toJsonString(pageMembEntryNew);

        if (!pageMembEntryStr.equals(pageMembEntryStrNew)){
            return true;
        }

        String areaRangeEntryStr = SerializationUtils.toJsonString(templateModel.getAreaRangeEntry());
        String areaRangeEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getAreaRangeEntry());
        if (!areaRangeEntryStr.equals(areaRangeEntryStrNew)){
            return true;
        }
        
        String partitionSettingStr = SerializationUtils.toJsonString(templateModel.getPartitionSetting());
        String partitionSettingStrNew = SerializationUtils.toJsonString(templateModelNew.getPartitionSetting());
        if (!partitionSettingStr.equals(partitionSettingStrNew)){
            return true;
        }

        String hideDimEntryStr = SerializationUtils.toJsonString(templateModel.getHidedimentry());
        String hideDimEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getHidedimentry());
        if (!hideDimEntryStr.equals(hideDimEntryStrNew)){
            return true;
        }

        String viewPointMembEntryStr = SerializationUtils.toJsonString(templateModel.getViewpointmembentry());
        String viewPointMembEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getViewpointmembentry());
        if(!viewPointMembEntryStr.equals(viewPointMembEntryStrNew)){
            return true;
        }

        String pageMembPropEntryStr = SerializationUtils.toJsonString(templateModel.getPagemembpropentry());
        String pageMembPropEntryStrNew = SerializationUtils.toJsonString(templateModelNew.getPagemembpropentry());
        if(!pageMembPropEntryStr.equals(pageMembPropEntryStrNew)){
            return true;
        }

        String headAreaSettingStr = SerializationUtils.toJsonString(templateModel.getHeadAreaSetting());
        String headAreaSettingStrNew = SerializationUtils.toJsonString(templateModelNew.getHeadAreaSetting());
        if(!headAreaSettingStr.equals(headAreaSettingStrNew)){
            return true;
        }

        long modelId = templateModel.getModelId();
        long modelIdNew = templateModelNew.getModelId();
        return modelId != modelIdNew;
    }

    /**
     * 打开即席查询浮动设计器
     */
    private void openFloatDesigner(ITemplateModel templateModel,boolean isShareNode) {
        // Opens the designer as a floating window under a page id kept in the page cache, after
        // resetting "pagePool" to an empty map. It passes the model, dataset, target and node
        // context, plus any settings cached for the report query id, then hides the dimension
        // panel. Closing runs the "eb_rptquerydesigner" callback, which shows the panel again.
        if (templateModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("构建templateModel失败。", "QueryReportPlugin_6", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        this.setCache("pagePool" , SerializationUtils.toJsonString(new HashMap<>()));
        String pageId = getPageIdInCache(this.getPageCache(),"eb_rptquerydesigner");
        beforeShowDesigner(pageId,true);
        showParameter.setPageId(pageId);
        showParameter.setFormId("eb_rptquerydesigner");
        showParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("dataset", this.getDataSetId());
        showParameter.setCustomParam("targetPkId", getPkIdFromTargetData());
        showParameter.setCustomParam("targetFlag",this.getTargetFlag());
        showParameter.setCustomParam("cur_node_id", this.getCacheCurrentNode());
        showParameter.setCustomParam("cache_tab", this.getCache("cache_tab"));
        showParameter.setCustomParam(getCurNodeCacheName(), this.getCache(getCurNodeCacheName()));

        String querySettingCacheKey = "querysetting" + this.getCache("reportqueryid");
        if(StringUtils.isNotEmpty(getCache(querySettingCacheKey))){
            String querySetting = this.getCache(querySettingCacheKey);
            showParameter.setCustomParam("querysetting", querySetting);
        }



        showParameter.setCustomParam("isMyShareNode", isShareNode);
        showParameter.setCloseCallBack(new CloseCallBack(this, "eb_rptquerydesigner"));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("设计器", "ReportQueryProcess_74", "epm-eb-formplugin"));
        this.getView().showForm(showParameter);
        setShowDimPanel(false);
    }

    /**
     * 从设计器/切换列表 返回templateModel后的操作：刷新列表，保存模板信息
     */
    private void afterGetTemplateModel(ITemplateModel templateModel) {
        //构建templateModel
        String templateType = BgTemplateTypeEnum.DYNAMIC.getNumber();
        // Full rebuild after the designer returns a model: cached metric styles, data unit and
        // member display type are applied, the model is cached, the first member of each page
        // dimension becomes its default and drives rule binding, and the report renders in virtual
        // mode. Settings are then replayed, the user filter saved and the target's default scheme
        // handled. A page dimension without members throws.
        String isReport = "1";
        templateModel.setMetricCellStyleInfo(this.getMetricCellStyleInfo());
        // 设置缓存的数据单位和成员显示方式
        String dataUnit = getOrCacheUnit(null);
        String memberShowTypeBtnKey = getOrCacheMemberShowType(null);
        if (StringUtils.isNotEmpty(dataUnit)) {
            // The cached unit is a button key; removing "btn_unit" leaves the unit value, so
            // "btn_unit3" becomes "3".
            templateModel.getTemplateBaseInfo().setDataunit(dataUnit.replaceAll("btn_unit", ""));
        }
        if (StringUtils.isNotEmpty(memberShowTypeBtnKey)) {
            templateModel.getTemplateBaseInfo().setDimMemDefaultDisplayType(FixReportProcess.getMemberDisplayTypeFromBtnKey(memberShowTypeBtnKey));
        }

        setCache("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        Map<String, Long> defaultDimMember = new HashMap<>(16);
        Map<String, Set<String>> bizRuleDimMember = new HashMap<>(16);
        templateModel.getPagemembentry().forEach(p -> {
            defaultDimMember.put(p.getDimension().getNumber(), p.getMembers().get(0).getId());
            Set<String> memNums = new HashSet<>(16);
            memNums.add(p.getMembers().get(0).getNumber());
            bizRuleDimMember.put(p.getDimension().getNumber(), memNums);
        });
        if (dynamicReportProcess == null) {
            initReportPlugin(templateType, isReport);
        }
        dynamicReportProcess.setTemplateModel(templateModel);
        dynamicReportProcess.setDefaultDimMember(defaultDimMember);
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        TemplateTaskDto templateTaskDto = new TemplateTaskDto(0L, null, bizRuleDimMember);
        RuleRelationService.getInstance().bindRuleToOneTemplate(templateTaskDto, datasetId, false,templateModel.getModelId());
        if (CollectionUtils.isNotEmpty(templateTaskDto.getRuleIds())) {
            dynamicReportProcess.setBizRules(templateTaskDto.getRuleIds());
            setCache("cache_bizRule_query", SerializationUtils.toJsonString(templateTaskDto.getRuleIds()));
        } else {
            dynamicReportProcess.setBizRules(null);
            clearCache("cache_bizRule_query");
        }
        // The report is built before virtual mode is set and the sheet locked, so the locked sheet
        // keeps the virtual callback.
        dynamicReportProcess.afterCreateNewData(null);
        //设置是为虚拟表
        this.getSpreadContainer().setVirtualMode("virtualModelCallBack" ,true);
        //锁定掉工作表，防止重新设置virtualModelCallBack
        this.getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
        this.getSpreadContainer().closeToolbar();
        this.getPageCache().put("isVirtualMode","1");
        this.getSpreadContainer().setDisplayContent("", "", "");
        reCacheQuerySetting();

        // Runs after rendering so the saved filter is the model actually shown.
        saveUserQueryFilter(templateModel);
        //在目标界面进行报表查询,当点击的是方案节点时的处理
        setDefaultSchemeOfTargetData();
    }

    /**
     * 重新缓存报表中的参数设置
     */
    private void reCacheQuerySetting(){
        // Reapplies the current node's settings to the rebuilt report: empty rows and columns use
        // the same "0" show / "1" hide mapping as closedCallBack, and the data unit is reapplied.
        // The settings are then written back with the current metric display and member show type,
        // so later saves pick them up.
        String querySetting = this.getCache("querysetting" + this.getCacheCurrentNode());
        ShareSettingDto shareSettingDto = new ShareSettingDto();
        if(StringUtils.isNotEmpty(querySetting)){
            shareSettingDto = SerializationUtils.fromJsonString(querySetting, ShareSettingDto.class);
        }
        if(StringUtils.isNotEmpty(this.getOrCacheMetricDisplay(null))){
            shareSettingDto.setMetricDisplay(SerializationUtils.fromJsonString(this.getOrCacheMetricDisplay(null), Map.class));
        }
        String hideEmptyDatCol = shareSettingDto.getHideEmptyDatCol();
        String hideEmptyDataRow = shareSettingDto.getHideEmptyDataRow();
        if("0".equals(hideEmptyDataRow)  && "0".equals(hideEmptyDatCol)){
            this.hideShowEmptyCols(true);
            this.hideShowEmptyRows(true);
        }else if("1".equals(hideEmptyDataRow)  && "1".equals(hideEmptyDatCol)){
            this.hideShowEmptyRows(false);
            this.hideShowEmptyCols(false);
        }
        else if("1".equals(hideEmptyDataRow)  && "0".equals(hideEmptyDatCol)){
            this.hideShowEmptyRows(false);
            this.hideShowEmptyCols(true);
        }
        else if("0".equals(hideEmptyDataRow)  && "1".equals(hideEmptyDatCol)){
            this.hideShowEmptyRows(true);
            this.hideShowEmptyCols(false);
        }
        dataUnitChange(shareSettingDto.getDataUnit());
        shareSettingDto.setMemberShowType(this.getOrCacheMemberShowType(null));
        setCache("querysetting" + this.getCacheCurrentNode(), SerializationUtils.toJsonString(shareSettingDto));

    }

    private void saveUserQueryFilter(ITemplateModel templateModel) {
        //用户点击节点+不是来自目标界面
        if(!isFromTargetCusReport()){
            // Stores the model as the user's query scheme only for ordinary node clicks, not the
            // target custom report path, and only when a dataset id is set.
            Long dataSet = getDataSetId();
            if(!IDUtils.isNull(dataSet)){
                ReportQueryHelper.SaveUserQueryScheme(ReportQueryHelper.getUserId(),getModelId(),dataSet,templateModel);
            }
        }
    }


    /**
     * 在目标界面进行报表查询,当点击的是方案节点时的处理
     */
    private void setDefaultSchemeOfTargetData(){
        // Runs once per page in target custom report mode, guarded by "cache_is_init_load_scheme".
        // When the flag is "scheme", or "record" with a non-catalog node, the "default" scheme is
        // created or updated with the cached model and selected. The guard is set even if no
        // scheme work happened, but not when the current node is missing.
        if(this.isFromTargetCusReport() && getCache("cache_is_init_load_scheme") == null){
            String currentNodeId = this.getCacheCurrentNode();
            if(StringUtils.isEmpty(currentNodeId)){
                return;
            }
            CustomTreeNode cacheTree = this.getCacheTree();
            CustomTreeNode treeNode = cacheTree.getTreeNode(currentNodeId, 10);
            if(treeNode == null){
                return;
            }
            boolean tarRecordClickFlag = "record".equals( getTargetFlag()) && ! isCatalog(treeNode);
            if("scheme".equals( getTargetFlag()) || tarRecordClickFlag){
                DynamicObject defaultScheme = queryOneTarRptScheme("default");
                if (defaultScheme == null){
                    saveDefaultRptTarScheme();
                }else{
                    // An existing default scheme is overwritten with the latest cached model, its
                    // name reset, and modifier and time updated.
                    defaultScheme.set("data", this.getCache("TemplateModel"));
                    defaultScheme.set("name", ResManager.loadKDString("默认方案", "ReportQueryProcess_64", "epm-eb-formplugin"));
                    defaultScheme.set("modifier", UserUtils.getUserId());
                    defaultScheme.set("modifytime", TimeServiceHelper.now());
                    SaveServiceHelper.update(defaultScheme);
                }
                setSelectSchemeCombo("default");
            }
            setCache("cache_is_init_load_scheme", "1");
        }

    }

    /**
     * 保存默认方案
     */
    private void saveDefaultRptTarScheme(){
        // Creates the "default" scheme with a new global id for the current target, model and
        // dataset, holding the cached model and the current user as creator and modifier.
        DynamicObjectCollection saveDatas = new DynamicObjectCollection();
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_reportscheme");
        scheme.set("number", "default");
        scheme.set("name", ResManager.loadKDString("默认方案", "ReportQueryProcess_64", "epm-eb-formplugin"));
        long schemeId = GlobalIdUtil.genGlobalLongId();
        scheme.set("id", schemeId);
        long dataSetId = getDataSetId();
        scheme.set("dataset", dataSetId);
        scheme.set("data", this.getCache("TemplateModel"));
        scheme.set("model", this.getModelId());
        scheme.set("targetid", getPkIdFromTargetData());
        scheme.set("creator", UserUtils.getUserId());
        scheme.set("createtime", TimeServiceHelper.now());
        scheme.set("modifier", UserUtils.getUserId());
        scheme.set("modifytime", TimeServiceHelper.now());
        saveDatas.add(scheme);

        if(saveDatas.size()>0){
            //保存数据
            SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 查询一条报表方案
     */
    private DynamicObject queryOneTarRptScheme(String number){

        // Loads the one scheme with the given number for the current target, model and dataset, or
        // null. It serves both the "default" lookup and the combo selection.
        QFilter qFilter1 = new QFilter("number", "=", number);
        QFilter qFilter2 = new QFilter("targetid", "=", IDUtils.toLong(getPkIdFromTargetData()));
        QFilter qFilter3 = new QFilter("model", "=", getModelId());
        QFilter qFilter4 = new QFilter("dataset", "=", getDataSetId());
        return BusinessDataServiceHelper.loadSingle("eb_reportscheme", "id,name,number,data,modifier,modifytime", new QFilter[] {qFilter1, qFilter2, qFilter3, qFilter4});
    }

    /**
     * 打开查询设置界面
     */
    private void openQuerySettingPage(ITemplateModel templateModel,boolean isMyShareNode) {
        // Opens the share settings form with model and tree context. For the user's shared node it
        // passes the cached settings, fixes the height and changes the caption; otherwise it sends
        // settings freshly collected by setShareQuerySettingValue. The "eb_querysetting" callback
        // forwards the result to the designer.
        String formId = "eb_querysetting";
        if (templateModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("构建templateModel失败。", "QueryReportPlugin_6", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("dataset", this.getDataSetId());
        showParameter.setCustomParam("cache_tab", this.getCache("cache_tab"));
        showParameter.setCustomParam("cacheTreeNode", JSONObject.toJSONString(getCacheTree()));
        showParameter.setCustomParam("currentNodeId", this.getCacheCurrentNode());
        showParameter.setCustomParam("reportId", this.getCache("curNodeId"));
        showParameter.setCustomParam("isMyShareNode", isMyShareNode);
        if(isMyShareNode){
            String querySettingCacheKey = "querysetting" + this.getCache("reportqueryid");
            String cache_querySetting = this.getCache(querySettingCacheKey);
            if(cache_querySetting !=null){
                showParameter.setCustomParam("querysetting", cache_querySetting);
            }

        }else{

            ShareSettingDto shareSettingDto = new ShareSettingDto();
            setShareQuerySettingValue(shareSettingDto);
            showParameter.setCustomParam("querysetting", SerializationUtils.toJsonString(shareSettingDto));
        }

        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("分享设置", "QueryReportPlugin_7", "epm-eb-formplugin"));
        if(isMyShareNode){
            StyleCss css = new StyleCss();
            css.setHeight("450px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            showParameter.setCaption(ResManager.loadKDString("查询设置", "QueryReportPlugin_8", "epm-eb-formplugin"));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the metric display dialog seeded with the current decimal map. Its result, handled
     * under "metricdisplay", reruns the report.
     */
    public void showFormMetricDisplay(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelid", this.getModelId());
        formShowParameter.setCustomParam("metricdisplay" , SerializationUtils.toJsonString(getMetricDisplays()));
        formShowParameter.setFormId("eb_metricdisplay");
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"metricdisplay"));
        this.getView().showForm(formShowParameter);
    }
    /**
     * Maps metric number to decimal places. Current cell styles come first, falling back to the
     * cached model's styles, each format converted by formatStr2Decimal. Currency, non-currency
     * and rate metrics of the model then fill any gaps from "decimalnum". For example, a style
     * giving M1 2 decimals, with M1 at 4 and M2 at 0 in the model, yields {M1: 2, M2: 0}.
     */
    private Map<String, Integer> getMetricDisplays(){
        Map<String, Integer> metricDisplays = new HashMap<>(16);
        List<MetricCellStyleInfo> metricCellStyleInfos =this.getMetricCellStyleInfo();
        if(metricCellStyleInfos==null || metricCellStyleInfos.isEmpty()){
            String templateStr = this.getCacheTemplatemodel();
            if(StringUtils.isNotEmpty(templateStr)){
                ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateStr);
                metricCellStyleInfos = templateModel.getMetricCellStyleInfo();
            }
        }
        if(metricCellStyleInfos != null ){
            metricCellStyleInfos.forEach( e ->{
                Integer decimal = MetricUtils.formatStr2Decimal(e.getFm());
                if(decimal != null){
                    metricDisplays.put(e.getMetricNumber(), decimal);
                }
            });
        }
        DynamicObjectCollection dynamicObjects = MetricUtils.getMetricsByDataType(this.getModelId(), Sets.newHashSet(MetricDatatypeEnum.CURRENT.getIndex(),MetricDatatypeEnum.NOT_CURRENT.getIndex(),MetricDatatypeEnum.RATE.getIndex()));
        for (DynamicObject dynamicObject : dynamicObjects) {
            metricDisplays.putIfAbsent(dynamicObject.getString("number"),dynamicObject.getInt("decimalnum"));
        }
        return metricDisplays;
    }


    /**
     * Spread service registered by initReportPlugin for non-dynamic types. Most events are left
     * empty, and only invokePluginMethod forwards to the report process.
     */
    private class ReportQuerySpreadAction extends SpreadActionAdapter implements ISpreadAction{

        public ReportQuerySpreadAction(AbstractFormPlugin plugin) {
            super(plugin);
        }

        public void f7Click(SpreadEvent event) {

        }

        public void cellIsLocked(SpreadEvent event) {

        }

        public void getLookupData(SpreadEvent event) {

        }

        public void setItemByIdFromClient(SpreadEvent event) {

        }

        /**
         * Calls the method named by "invokemethod" on the report process by reflection, passing
         * the whole invoke parameter map as its single argument. Nothing happens when no process
         * exists.
         */
        public void invokePluginMethod(SpreadEvent event) {
            String methodname = (String)event.getPostData().getInvokeParams().get("invokemethod");
            Object params =  event.getPostData().getInvokeParams();
            try {
                if(dynamicReportProcess!=null){
                    MethodUtils.invokeMethod(dynamicReportProcess, methodname, params);
                }
            }catch (NoSuchMethodException  e){}
            catch (IllegalAccessException e){}
            catch (InvocationTargetException  e){}
        }

        public void askExecute(SpreadEvent event) {

        }

        public void showFormulaPanel(SpreadEvent event) {

        }


    }
}
