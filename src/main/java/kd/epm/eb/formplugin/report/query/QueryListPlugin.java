/*
 * Runs the report query list page: a tree of report catalogs and reports, three bill lists for
 * own, shared and dataset entries, and a strip of tabs for opened reports. Custom events from the
 * tree front end ("click", "edit", "remove", "addReport", "start", "unStart") run permission
 * checks and then open modal eb_reportquery forms or confirm boxes. The matching closedCallBack
 * and confirmCallBack handlers apply the result and refresh the tree. Requests share state through
 * page-cache entries: "cache_tab" picks the mode that governs filters and buttons, while
 * "curNodeId", "removeReport", "unStart" and "needCloseId" carry ids from an event to its later
 * callback. Opening a report loads its record, builds a BgTemplate and template model, caches them
 * and the dimension view ids, registers a tab in a TabManager and rebuilds the tab control
 * metadata.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.tree.templatecatalog.CustomTreeNode;
import kd.epm.eb.common.tree.templatecatalog.ReportCustomTreeBuilder;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Acts as hyperlink, set-filter and tab-close listener for its own controls; nearly every decision
 * reads page-cache entries through the inherited getCache, setCache, clearCache, getTabManager and
 * cacheTabManager helpers.
 */
public class QueryListPlugin extends ReportQueryBasePlugin implements HyperLinkClickListener, SetFilterListener, MainPage, TabCloseListener {
    private static final Log log = LogFactory.getLog(QueryListPlugin.class);

    /**
     * Makes this plugin the set-filter listener of billlistap1, so setFilter can add per-tab
     * conditions to that list's query.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap1");
        billList.addSetFilterListener(this);
    }

    /**
     * Seeds "cache_tab" before any event handler runs, so setFilter and hyperLinkClick always find
     * a tab key: "tab_dimset" when isFromTargetCusReport() is true, otherwise "tab_myinterest".
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        setCache("cache_tab", isFromTargetCusReport()? "tab_dimset" : "tab_myinterest");
        addListPanelListener();
        addItemClickListeners("tbmain", "floatmenuap");
    	addTabListeners();
	}
    
    /**
     * Sends select and close events from the report tab strip to tabReportSelected and tabClose;
     * when the control is not found, no tab listeners are attached.
     */
    private void addTabListeners() {
        Tab reporttab = this.getControl("reporttab");
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::tabReportSelected);
            reporttab.addTabCloseListener(this::tabClose);
        }
    }

    /**
     * Tab keys are tree node ids, so the selected key goes straight to fireClickTreeNodeAndFocus;
     * the comparison with the cached node ignores case.
     */
    private void tabReportSelected(TabSelectEvent tabSelectEvent) {
    	// 选中的页签不是当前节点时才触发节点点击
		String nodeId = getCacheCurrentNode();
    	if(!nodeId.equalsIgnoreCase(tabSelectEvent.getTabKey()))
    		this.fireClickTreeNodeAndFocus(tabSelectEvent.getTabKey());
    }

    /**
     * Sets up the page for one of three entry modes, checked in this order: opened from the
     * message center, opened from target data, or opened normally; the first two return early and
     * skip the normal panel setup at the end.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Computed the same way as in registerListener, so the cached tab matches the entry mode
        // when new data is created.
        String tabKey = isFromTargetCusReport()? "tab_dimset" : "tab_myinterest";
        setCache("cache_tab", tabKey);
        initShowPanelStatus();

        //从消息中心打开的报表
        String pkIdFromMessCenter = getPkIdFromMessCenter();
        if (StringUtils.isNotEmpty(pkIdFromMessCenter)) {
            this.getView().getFormShowParameter().setAppId("bgm");
            // The message-center key is split on "/" and only positions 0 and 3 are read; for
            // example "m/x/y/f" gives model id "m" and flag id "f".
            String[] pkId = pkIdFromMessCenter.split("/");
            String modelId = pkId[0];
            this.setCache("KEY_MODEL_ID", modelId);
            String flagid = pkId[3];
            // The eb_reportshare record with this flag id becomes the current node; when none
            // exists, the method returns with only the model id cached.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportshare", "id,data",
                    new QFilter[]{new QFilter("flagid", "=", flagid)});
            if (dynamicObject == null) {
                return;
            }
            setCache("curNodeId", dynamicObject.getString("id"));
            return;
        }
        String tarPkId = getPkIdFromTargetData();
        if(StringUtils.isNotEmpty(tarPkId)) {
            this.getView().setVisible(false, new String[]{"btn_schemesaveas", "selectscheme"}); //隐藏切换方案和另存为
            // A pending first-scheme flag; showTarget and clickTreeNode read it to collapse the
            // left panel once and then clear it.
            setCache("cache_tar_scheme_first", "scheme");//方案默认第一个
            setCache("templatetype",BgTemplateTypeEnum.DYNAMIC.getNumber());//报表默认动态报表
            setCache("isreport","1");

            return;
        }
        //隐藏一些面板控件
        this.getView().setVisible(false,
                new String[]{"templatelistpanelap", "btn_schemesaveas", "selectscheme","flexpanelap6"});
        // The normal entry starts in list mode with list-level buttons and the left panel shown.
        this.setBtnVisiable("tab_myinterest",Boolean.TRUE);
        this.switchShowLeftPanel(true);
    }

    /**
     * Dispatches front-end custom events by name. Most branches first call
     * AdminModelUtil.checkAdminModeNeedResult and stop when it returns true. Then they check a
     * permission chosen from the node's category and open a form or confirm box.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        // The click branch needs non-empty arguments; an empty click matches none of the other
        // event names either, so it is ignored.
        if ("click".equals(eventName) && StringUtils.isNotEmpty(e.getEventArgs())) {
            if (StringUtils.isEmpty(e.getEventArgs())) {
                return;
            }

            // Hides any loading mask before the node is resolved, so the early returns below leave
            // no mask on screen.
            this.getView().hideLoading(true);

            CustomTreeNode customTreeNode = this.getCustomEventNode(e);
            if (customTreeNode != null) {
            	// The clicked id is cached before the category branches, so the cache points at
            	// this node even when the admin-mode check aborts below.
            	setCache("curNodeId", customTreeNode.getId());
                // The three report categories open the report through clickTreeNode, the same path
                // a hyperlink click on a list row takes.
                if ("report".equals(customTreeNode.getCategory()) || "report-share".equals(customTreeNode.getCategory()) || "report-public".equals(customTreeNode.getCategory())) {
                	if(AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) return;
                	
                    TreeNodeEvent event = new TreeNodeEvent("click", "", customTreeNode.getId());
                    this.clickTreeNode(event);
                } else if ("dim-category".equals(customTreeNode.getCategory())) {
                	if(AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) return;
                	
                	this.getView().setVisible(false, new String[]{"treepanelswitchpanelrpt"});

                	showTarget(customTreeNode);
                }
                else{
                	if(AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) return;
                	
                    if("tab_myinterest".equals(this.getCache("cache_tab"))){
                        this.getView().setVisible(true, new String[]{"myinterestpanel"});
                        this.getView().setVisible(false, new String[]{"templatelistpanelap","accountpanel","myreportlistpanel"});
                        // A share-category folder swaps billlistap2 in for billlistap1. The
                        // "share" sign then makes refreshBillList build the received-shares filter
                        // instead of using the catalog filter.
                        Boolean isShare = "share-category".equals(customTreeNode.getCategory());
                        String shareSign = "";
                        if (isShare) {
                            this.getView().setVisible(true, new String[]{"billlistap2"});
                            this.getView().setVisible(false,new String[]{"billlistap1"});
                            shareSign = "share";
                        } else {
                            this.getView().setVisible(false, new String[]{"billlistap2"});
                            this.getView().setVisible(true,new String[]{"billlistap1"});
                        }

                        // Child catalog ids drive the list filter. When the set is empty, the list
                        // is not refreshed and "longNumber" and "curNode" keep their previous
                        // values.
                        Set<Long> childId = customTreeNode.getChildId(true);
                        this.isShowBillList(true);

                        QFilter qFilter = null;
                        if (CollectionUtils.isNotEmpty(childId)) {
                            qFilter = new QFilter("reportcatalog", "in", childId);
                            this.refreshBillList(qFilter,shareSign);
                            this.setCache("longNumber", customTreeNode.getLongnumber());
                            this.setCache("curNode", JSONObject.toJSONString(customTreeNode));
                        }
                        this.setBtnVisiable("tab_myinterest",Boolean.TRUE);
                    }else{
                        // In the dimension-set tab, folders show the account panel and reload
                        // billlistap4 with the dataset catalog filter.
                        this.setBtnVisiable("",true);
                        this.isShowBillList(true);
                        this.getView().setVisible(true,new String[]{"accountpanel"});
                        this.getView().setVisible(false, new String[]{"templatelistpanelap","myinterestpanel","myreportlistpanel"});
                        this.refreshDimSetList();
                    }
                }
            }
        } else if ("closeTab".equals(eventName)) {
            this.closeTab(e.getEventArgs());
        }else if ("closeTabs".equals(eventName)) {
            List<String> keys = new ArrayList<>(16);
            Object keysObj = JSONUtils.parse(e.getEventArgs(),Object.class);
            if(keysObj instanceof List){
                List<?> keyList = (List<?>) keysObj;
                for (Object key : keyList) {
                    Object idObj;
                    if(!(key instanceof Map)) {
                        continue;
                    }
                    if((idObj = ((Map<?, ?>) key).get("id")) == null) {
                        continue;
                    }
                    keys.add(String.valueOf(idObj));
                }
            }

            if(CollectionUtils.isNotEmpty(keys)) {
                this.setCache("needCloseId", JSONObject.toJSONString(keys));
            }
        }else if ("edit".equals(eventName)) {
            CustomTreeNode customEventNode = this.getCustomEventNode(e);
            if (customEventNode == null) {
                return;
            }
            if(StringUtils.isNotEmpty(customEventNode.getCategory()) && customEventNode.getCategory().startsWith("report")){
                if(AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) return;

                if (customEventNode.getCategory().equals("report-public") ||
                        (this.isCatalog(customEventNode) && kd.bos.util.StringUtils.isNotEmpty(customEventNode.getLongnumber()) && customEventNode.getLongnumber().startsWith("root.02_sys"))){
                    this.checkPermission(this.getView(), "public_update");
                }else{
                    this.checkPermission(this.getView(), "edit");
                }
                // Opens the base-info form in EDIT status; its result comes back to closedCallBack
                // under "baseinfo_close".
                this.openReportQueryForm("baseinfo_close", customEventNode,"edit");
            }
        }else if ("remove".equals(eventName)) {
            CustomTreeNode customEventNode = this.getCustomEventNode(e);
            if (customEventNode == null) {
                return;
            }
            if(!(StringUtils.isNotEmpty(customEventNode.getCategory()) && customEventNode.getCategory().startsWith("report"))){
                return;
            }
            if(AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) return;

            // 权限校验
            if (customEventNode.getCategory().equals("report-public") ||
                    (this.isCatalog(customEventNode) && kd.bos.util.StringUtils.isNotEmpty(customEventNode.getLongnumber()) && customEventNode.getLongnumber().startsWith("root.02_sys"))){
                this.checkPermission(this.getView(), "public_update");
            }else{
                this.checkPermission(this.getView(), "remove");
            }

            // 校验分享表是否存在，如果存在，停止删除:
            boolean flag = this.isHaveShareRecord(customEventNode);
            if(flag){
                this.getView().showTipNotification(ResManager.loadKDString("已存在分享记录，无法进行该操作。",
                        "ReportQueryProcess_99",
                        "epm-eb-formplugin",
                        new Object[0]));
                return;
            }

            //判断当前报表是否已经打开
            TabManager tabManager = getTabManager("tab_myinterest");
            if(tabManager!=null){
                Optional<TabInfo> first = tabManager.getTabs().stream().filter(x -> x.getTabKey().equals(customEventNode.getId())).findFirst();
                if(first.isPresent()){
                    this.getView().showTipNotification(ResManager.loadKDString("当前报表已打开请关闭后再删除。",
                            "ReportQueryProcess_104",
                            "epm-eb-formplugin",
                            new Object[0]));
                    return;
                }
            }

            // Parked in the cache because confirmCallBack reads the id back from there, not from
            // the message-box event.
            this.setCache("removeReport", customEventNode.getId());
            this.getView().showConfirm(ResManager.loadKDString("是否继续执行删除操作？",
                    "ReportQueryProcess_105",
                    "epm-eb-formplugin",
                    new Object[0]),MessageBoxOptions.OKCancel,new ConfirmCallBackListener("uninterest_comfirm", this));

        } else if ("addReport".equals(eventName)) {
            CustomTreeNode customEventNode = this.getCustomEventNode(e);
            if (customEventNode == null) return;

            if(AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) return;

            if (customEventNode.getCategory().equals("report-public") ||
                    (this.isCatalog(customEventNode) && kd.bos.util.StringUtils.isNotEmpty(customEventNode.getLongnumber()) && customEventNode.getLongnumber().startsWith("root.02_sys"))){
                this.checkPermission(this.getView(), "public_update");
            }else{
                this.checkPermission(this.getView(), "btn_saveasinterest");
            }

            // Prefers the dataset the user selected and falls back to the model's default dataset;
            // with neither, the handler logs and returns without opening anything.
            long userSelectDatasetId = UserSelectUtils.getUserSelectDatasetId(this.getView(), this.getModelId());
            if (IDUtils.isNull(userSelectDatasetId)) {
                DynamicObject dynamicObject;
                dynamicObject = DataSetServiceHelper.loadDefault(this.getModelId());
                if (dynamicObject == null) {
                    log.info("当前体系没有默认数据集");
                    return;
                } else {
                    userSelectDatasetId = dynamicObject.getLong("id");
                }
            }
            String name = ResManager.loadKDString("数据加载中，请稍侯。",
                    "ReportQueryProcess_52",
                    "epm-eb-formplugin",
                    new Object[0]);
            // The loading mask covers building the parameters and is hidden again just before
            // showForm.
            this.getView().showLoading(new LocaleString(name));
            String formId = "eb_reportquery";
            BaseShowParameter showParam = new BaseShowParameter();
            Map<String, Object> params = new HashMap<>(16);
            params.put("operate", "add");
            showParam.setFormId(formId);
            showParam.getOpenStyle().setShowType(ShowType.Modal);

            String caption = "";

            params.put("templateid", IDUtils.toString(userSelectDatasetId));
            // Query settings start from a fresh ShareSettingDto filled in by
            // setShareQuerySettingValue, then travel to the form as JSON.
            ShareSettingDto shareSettingDto = new ShareSettingDto();
            this.setShareQuerySettingValue(shareSettingDto);
            params.put("querysetting", SerializationUtils.toJsonString(shareSettingDto));

            showParam.setStatus(OperationStatus.ADDNEW);
            params.put("addReportNode", JSONObject.toJSONString(customEventNode));
            params.put("addReport", "true");
            caption = ResManager.loadKDString("新增报表",
                    "ReportQueryProcess_106",
                    "epm-eb-formplugin",
                    new Object[0]);


            showParam.setCaption(caption);
            StyleCss css = new StyleCss();
            css.setWidth("480px");
            css.setHeight("400px");
            showParam.getOpenStyle().setInlineStyleCss(css);
            String model = getCache("KEY_MODEL_ID");
            params.put("modelid", model);
            params.put("user", String.valueOf(this.getUserId()));
            params.put("templatetype", "1");

            showParam.setCustomParams(params);
            // The new report's ids come back to closedCallBack under "interest_close".
            CloseCallBack closeCallBack = new CloseCallBack(this, "interest_close");
            showParam.setCloseCallBack(closeCallBack);
            this.getView().hideLoading(true);
            this.getView().showForm(showParam);
        }else if("start".equals(eventName)){
            CustomTreeNode customEventNode = this.getCustomEventNode(e);
            if (customEventNode == null) return;

            boolean isShareNode = "report-share".equals(customEventNode.getCategory());
            boolean isPublickNode = "report-public".equals(customEventNode.getCategory());
            if( isShareNode || isPublickNode ){
                if(AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) return;

                if (isShareNode) {
                    this.checkPermission(this.getView(), "btn_start");
                }else{
                    this.checkPermission(this.getView(), "public_update");
                }
                String name = ResManager.loadKDString("数据加载中，请稍侯。",
                        "ReportQueryProcess_52",
                        "epm-eb-formplugin",
                        new Object[0]);
                this.getView().showLoading(new LocaleString(name));
                String formId = "eb_reportquery";
                BaseShowParameter showParam = new BaseShowParameter();
                Map<String, Object> params = new HashMap<>(16);
                params.put("operate", isShareNode?"sharestart":"publicstart");
                showParam.setFormId(formId);
                showParam.getOpenStyle().setShowType(ShowType.Modal);

                String caption = "";
                params.put("id", customEventNode.getId());
                String querySetting = "";
                // Shared nodes are read from eb_reportshare and public ones from eb_reportquery,
                // with the node id as the record id.
                String entityName = "eb_reportquery";
                if(isShareNode){
                    entityName = "eb_reportshare";
                }
                DynamicObject query = QueryServiceHelper.queryOne(entityName, "querysetting,data",
                        new QFilter[]{new QFilter("id", "=", IDUtils.toLong(customEventNode.getId()))});
                if (query == null) {
                    return;
                }
                // The stored template JSON goes to the form as "TemplateModel"; an empty stored
                // querysetting keeps a fresh ShareSettingDto before setShareQuerySettingValue
                // fills it.
                params.put("TemplateModel", query.getString("data"));
                querySetting = query.getString("querysetting");
                ShareSettingDto shareSettingDto = new ShareSettingDto();
                if (kd.bos.util.StringUtils.isNotEmpty(querySetting)) {
                    shareSettingDto = SerializationUtils.fromJsonString(querySetting, ShareSettingDto.class);
                }
                params.put("addReport", "true");
                this.setShareQuerySettingValue(shareSettingDto);
                params.put("querysetting", SerializationUtils.toJsonString(shareSettingDto));

                showParam.setStatus(OperationStatus.ADDNEW);

                caption = ResManager.loadKDString("收藏-报表信息",
                        "ReportQueryProcess_115",
                        "epm-eb-formplugin",
                        new Object[0]);

                showParam.setCaption(caption);
                StyleCss css = new StyleCss();
                css.setWidth("480px");
                css.setHeight("400px");
                showParam.getOpenStyle().setInlineStyleCss(css);
                String model = getCache("KEY_MODEL_ID");
                params.put("modelid", model);
                params.put("user", String.valueOf(this.getUserId()));
                params.put("templatetype", "1");

                showParam.setCustomParams(params);
                // The result comes back to closedCallBack under "startCloseCallBack".
                CloseCallBack closeCallBack = new CloseCallBack(this, "startCloseCallBack");
                showParam.setCloseCallBack(closeCallBack);
                this.getView().hideLoading(true);
                this.getView().showForm(showParam);
            }
        }else if("unStart".equals(eventName)){
            CustomTreeNode customEventNode = this.getCustomEventNode(e);
            if (customEventNode == null) return;
            if(AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) return;

            boolean isShareNode = "report-share".equals(customEventNode.getCategory());
            boolean isPublickNode = "report-public".equals(customEventNode.getCategory());
            if( isShareNode || isPublickNode ) {
                if(AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) return;

                if (isShareNode) {
                    this.checkPermission(this.getView(), "btn_start");
                }else{
                    this.checkPermission(this.getView(), "public_update");
                }

                this.setCache("unStart", customEventNode.getId());
                this.getView().showConfirm(ResManager.loadKDString("该报表已被收藏，若你选择取消收藏，该报表将从你的私有分类中移除。",
                        "ReportQueryProcess_110",
                        "epm-eb-formplugin",
                        new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unstart_comfirm", this));

            }
        }
    }

    /**
     * Shows the designer view for a dataset node. It collapses the left tree once for a pending
     * first target scheme (unless the tree is locked) and switches to report mode. It then caches
     * the dataset id, renders the designer without a template model, and opens or selects the
     * dataset's tab.
     */
    private void showTarget(CustomTreeNode customTreeNode) {
        boolean tarSchemeFirstFlag = kd.bos.util.StringUtils.isNotEmpty(this.getCache("cache_tar_scheme_first"));
        if (tarSchemeFirstFlag) {
            if(!isLeftTreeLocked()){
                this.switchShowLeftPanel(false);
            }
            if (tarSchemeFirstFlag) {
                this.clearCache("cache_tar_scheme_first");
            }
        }
        // Report-mode buttons; in target usage, these are the scheme, export and display buttons.
        this.setBtnVisiable("tab_dimset", false);
        this.isShowBillList(false);//显示右侧界面
        this.setShowDimPanel(true);

        this.clearCache(null, "viewId");
        this.setCache("dataset", customTreeNode.getId());
        ReportQueryHelper.initReportContent(this.getView());
        this.showInContainerDesigner(null, false,Boolean.TRUE);
        this.handleTab2DataSet(customTreeNode);
        this.isShowAllDimPanel(true);
        this.getView().updateView();
    }

    /**
     * Reloads billlistap4 with the dataset filter for the current catalog node and clears its
     * selection.
     */
    public void refreshDimSetList() {

        BillList billList = (BillList)this.getView().getControl("billlistap4");
        QFilter filter = this.dataDimFilter();
        billList.setFilter(filter);
        billList.setClearSelection(true);
        //按创建时间升序
        billList.setOrderBy("\"createtime asc\"");
        billList.refresh();

    }

    /**
     * Adds conditions to whichever bill list is loading, depending on "cache_tab". Under the
     * dimension-set tab, only billlistap4 gets a filter (the catalog filter). Under the
     * my-interest tab, billlistap2 gets shared-to-me records and any other list gets the current
     * node's catalog filter, ordered by catalog then sequence.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        if (!(e.getSource() instanceof BillList) ) {
            return;
        }

        BillList billList = (BillList)e.getSource();
        String currTab = this.getCache("cache_tab");
        String currNodeId = this.getCacheCurrentNode();

        if ("tab_dimset".equals(currTab) && "billlistap4".equals(billList.getKey())) {
            e.getQFilters().add(this.dataDimFilter());

        } else if ("tab_myinterest".equals(currTab)) {
            // 分享报表列表过滤
            if ("billlistap2".equals(billList.getKey())) {
                // Records received by the current user with share status "A" in the current model.
                QFilter qFilter5 = new QFilter("receiver", "=", ReportQueryHelper.getUserId());
                QFilter qFilter6 = new QFilter("sharestatus", "=", "A");
                QFilter qFilter7 = new QFilter("modelid", "=", this.getModelId());
                e.getQFilters().add(qFilter5.and(qFilter6).and(qFilter7));

            } else { // MyReport
                // The catalog filter depends on the cached current node, which clickTreeNode and
                // customEvent keep up to date.
                e.getQFilters().add(getInterestFilter(currNodeId));
                e.setOrderBy("reportcatalog,sequence");
            }
        }
    }

    /**
     * Builds "reportcatalog in ids" from the node's getChildId(true) set. It returns null for an
     * empty id, a missing cached tree, a missing node or an empty id set.
     */
    public QFilter getInterestFilter(String nodeId) {
        QFilter qFilter = null;

        if (StringUtils.isNotEmpty(nodeId)) {
            CustomTreeNode cacheTree = this.getCacheTree();

            if (cacheTree == null) {
                return qFilter;
            }

            // The lookup depth of 10 is passed through as it stands; a missing node yields no
            // filter.
            CustomTreeNode treeNode = cacheTree.getTreeNode(nodeId, 10);
            if (treeNode == null) {
                return qFilter;
            }
            // 收藏报表查询(含文件夹)
            Set<Long> childId = treeNode.getChildId(true);
            // Side effect of building the filter: the page switches to list mode and caches the
            // node's long number and JSON, just as a folder click does.
            this.isShowBillList(true);

            if (CollectionUtils.isNotEmpty(childId)) {
                qFilter = new QFilter("reportcatalog", "in", childId);

                this.setCache("longNumber", treeNode.getLongnumber());
                this.setCache("curNode", JSONObject.toJSONString(treeNode));
            }
        }

        return qFilter;
    }

    /**
     * Loads every dataset catalog of the model and collects the current node's descendants via
     * ReportQueryHelper.getDataDimChilds. The result is catalog = current OR catalog in
     * descendants; for example, current 5 with descendants 7 and 9 gives catalog = 5 or catalog in
     * (7, 9).
     */
    private QFilter dataDimFilter() {
        String selectFields = "id,parent";
        //该体系下的所有数据集目录
        QFilter fmodelid=new QFilter("model", "=",this.getModelId());
        DynamicObjectCollection docs = QueryServiceHelper.query("eb_datasetcatalog",
                selectFields,
                new QFilter[]{fmodelid});

        String currId = this.getCacheCurrentNode();

        List<String> dataDimChildIds = new ArrayList<>();
        ReportQueryHelper.getDataDimChilds(currId, docs, dataDimChildIds);
        QFilter dataDimFilter = new QFilter("catalog", "=", IDUtils.toLong(currId));
        if (dataDimChildIds.size() > 0) {
            dataDimFilter = dataDimFilter.or(new QFilter("catalog", "in", ReportQueryHelper.getLongList(dataDimChildIds)));
        }
        // In target usage, the dataset ids from getDataSetIdsByTarget are passed as an extra "id
        // in" condition.
        if(isFromTargetCusReport()) {
            List<Long> dataSetIds = getDataSetIdsByTarget();
            dataDimFilter.and(new QFilter("id","in", dataSetIds));
        }
        return dataDimFilter;
    }

    /**
     * Toggles the dimension, row/column dimension and title panels together.
     */
    private void isShowAllDimPanel(Boolean isShowAll) {
        this.getView().setVisible(isShowAll,
                new String[]{"eb_dopanel", "eb_rowcoldimpanel", "pagetitlepanel"});
    }

    /**
     * @param curNode 将点击的报表放入到管理器中，并设置选中标签
     */
    private void handleTab2DataSet(CustomTreeNode curNode){
        // Uses the tab manager for the current "cache_tab". The node id is the tab key, so a
        // dataset already open is only reselected. The manager is written back with
        // cacheTabManager after the tab control is rebuilt.
        String tabKey = this.getCache("cache_tab");
        TabManager tabManager = getTabManager(tabKey);
        String reportTabKey = curNode.getId();
        TabInfo tabInfo = tabManager.searchTab(reportTabKey);
        if(tabInfo==null){
            tabInfo = new TabInfo(reportTabKey, curNode.getName());
            tabManager.addTabInfo(tabInfo);
        }
        tabManager.setSelectTabInfo(reportTabKey);
        //激活标签
        Tab reporttab = this.getControl("reporttab");
        reporttab.activeTab(reportTabKey);
        refreReportTab(tabManager);
        this.cacheTabManager(tabKey);
    }

    /**
     * Routes confirm results: "uninterest_comfirm" goes to the delete handler, which checks the
     * answer itself, while "unstart_comfirm" is acted on only for Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals("uninterest_comfirm")) {
            this.uninterestConfirmCallBack(messageBoxClosedEvent);
        } else if (callBackId.equals("unstart_comfirm") && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            String unStart = this.getCache("unStart");
            if(StringUtils.isNotEmpty(unStart)){
                // Builds a filter on the current user as creator and on the parked id as sourceid
                // for the eb_reportquery delete.
                QFilter qFilter = new QFilter("creator", "=", UserUtils.getUserId());
                qFilter.and("sourceid", "=", IDUtils.toLong(unStart));
                DeleteServiceHelper.delete("eb_reportquery", new QFilter[]{qFilter});
            }

            // The success message, log entry, cache clear and tree refresh run on every Yes, even
            // when no id was parked.
            this.getView().showSuccessNotification(ResManager.loadKDString("取消收藏成功",
                    "ReportQueryProcess_113",
                    "epm-eb-formplugin",
                    new Object[0]));
            writeLog("collection", new MultiLangEnumBridge("取消收藏","ReportQueryProcess_114","epm-eb-formplugin"),
                    new MultiLangEnumBridge("取消收藏成功", "ReportQueryProcess_113", "epm-eb-formplugin"));
            this.clearCache("unStart");
            this.refreshCustomTree();
        }
    }

    /**
     * On Yes, deletes the parked eb_reportquery record and the user's query scheme for it, then
     * clears the cache entry, removes its tab and refreshes the tree. Cancel leaves "removeReport"
     * cached until the next remove overwrites it.
     */
    private void uninterestConfirmCallBack(MessageBoxClosedEvent mbce) {
        if (!mbce.getResult().equals(MessageBoxResult.Yes)) {
            return;
        }

        String nodeid = this.getCache("removeReport");
        if (kd.bos.util.StringUtils.isEmpty(nodeid)) {
            return;
        }
        DeleteServiceHelper.delete("eb_reportquery", new QFilter[]{new QFilter("id","=", IDUtils.toLong(nodeid))});
        ReportQueryHelper.deleleUserQuerySchemeDy(getUserId(),getModelId(),IDUtils.toLong(nodeid), true);

        this.getView().showTipNotification(ResManager.loadKDString("删除成功！",
                "ReportQueryProcess_79",
                "epm-eb-formplugin",
                new Object[0]));
        this.clearCache("removeReport");
        removeReportTab(IDUtils.toLong(nodeid));
        this.refreshCustomTree();
    }

    /**
     * 判断该报表是否存在分享记录，如果存在，则不允许删除
     * @param node 待检查的节点
     */
    public boolean isHaveShareRecord(CustomTreeNode node){
        // The node's data map supplies the report number; a node with no data counts as having no
        // share. A share exists when eb_reportshare has a row in this model, shared by the current
        // user, with that number and a template type other than M or E.
        HashMap map = (HashMap)node.getData();
        if(map == null || map.isEmpty()){
            return false;
        }
        String number = (String) map.get("number");
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("modelid", "=", this.getModelId()));
        filters.add(new QFilter("sharers", "=", UserUtils.getUserId()));
        filters.add(new QFilter("number", "=", number));
        filters.add(new QFilter("templatetype", "not in", new String[]{"M", "E"}));

        return QueryServiceHelper.exists("eb_reportshare",filters.toArray(new QFilter[]{}));
    }

    /**
     * Opens eb_reportquery as a modal in EDIT status for the node's record, with the record id
     * both as pk and as the "id" parameter. Nothing opens when the node or the cached tree is
     * missing.
     */
    private void openReportQueryForm(String callBackId,CustomTreeNode customTreeNode,String operate) {
        if(customTreeNode==null) return;

        // 根据父节点数据构造同数据节点一致的前端传递信息
        CustomTreeNode cacheTree = this.getCacheTree();
        if (cacheTree == null) return;
        // The parent is looked up with the same depth of 10 used elsewhere.
        CustomTreeNode parentNode = cacheTree.getTreeNode(customTreeNode.getParentId(), 10);

        String formId = "eb_reportquery";
    	BaseShowParameter showParam = new BaseShowParameter();
        Map<String, Object> params = new HashMap<>(16);
        params.put("operate", operate);
        showParam.setFormId(formId);
        showParam.getOpenStyle().setShowType(ShowType.Modal);

        String caption = "";

        params.put("id", customTreeNode.getId());
        showParam.setPkId(customTreeNode.getId());
    	showParam.setStatus(OperationStatus.EDIT);
    	caption = ResManager.loadKDString("基本信息",
                "ReportQueryProcess_25",
                "epm-eb-formplugin",
                new Object[0]);
        //传入父节点作为报表所在的文件夹
        params.put("addReportNode",JSONObject.toJSONString(parentNode));
        params.put("addReport", "true");

    	showParam.setCaption(caption);
    	StyleCss css = new StyleCss();
    	css.setWidth("480px");
    	css.setHeight("400px");
    	showParam.getOpenStyle().setInlineStyleCss(css);

    	String model = this.getCache("KEY_MODEL_ID");
    	params.put("modelid", model);
    	params.put("user", String.valueOf(this.getUserId()));
        params.put("templatetype", "1");

        showParam.setCustomParams(params);
        // A close callback is registered only for a non-empty id, so the form can also be opened
        // without reporting back.
        if(!kd.bos.util.StringUtils.isEmpty(callBackId)){
            CloseCallBack closeCallBack = new CloseCallBack(this,callBackId);
            showParam.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(showParam);
    }

    /**
     * Handles the three modal forms opened by this plugin, matched by action id; other action ids
     * are left to the base class call above.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        switch (key) {
            case "baseinfo_close":
                // Counts as success when the return data's string form contains "success". The
                // tree is refreshed (with the true flag) only when that data is a map whose "id"
                // is a non-empty ArrayList.
                if (evt.getReturnData() != null && evt.getReturnData().toString().contains("success")) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("基本信息修改成功。",
                            "ReportQueryProcess_2",
                            "epm-eb-formplugin",
                            new Object[0]));
                    final Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
                    final Object id = returnData.get("id");
                    if (id instanceof ArrayList) {
                        final ArrayList<Long> ids = (ArrayList)id;
                        if(CollectionUtils.isNotEmpty(ids)){
                            this.refreshCustomTree(true);
                        }
                    }
                }
                break;

            case "interest_close":
                // A null return (for example, the form was closed without saving) ends the
                // callback with no message.
                Object returnData = evt.getReturnData();
                if(returnData==null) return;
                Map<String,Object> result = (Map<String,Object>)returnData;
                if(result.containsKey("result") && "success".equals(result.get("result"))){
                    this.getView().showSuccessNotification(ResManager.loadKDString("新增成功",
                            "ReportQueryProcess_107",
                            "epm-eb-formplugin",
                            new Object[0]));
                    writeLog("save", new MultiLangEnumBridge("保存","ReportQueryProcess_80","epm-eb-formplugin"),
                            new MultiLangEnumBridge("新增成功", "ReportQueryProcess_107", "epm-eb-formplugin"));

                    // The first returned id becomes "curNodeId" before the refresh, so the new
                    // report is the cached current node afterwards.
                    Object id = result.get("id");
                    if( id != null ){
                        List<Long> ids = (List<Long>) id;
                        this.setCache("curNodeId", ids.get(0) + "");
                    }
                    this.refreshCustomTree();
                }
                break;
            case "startCloseCallBack":
                Object returnData2 = evt.getReturnData();
                if (returnData2 == null) return;
                Map<String, Object> result2 = (Map<String, Object>) returnData2;
                if (result2.containsKey("result") && "success".equals(result2.get("result"))) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("收藏成功",
                            "ReportQueryProcess_111",
                            "epm-eb-formplugin",
                            new Object[0]));
                    writeLog("collection", new MultiLangEnumBridge("收藏","ReportQueryProcess_112","epm-eb-formplugin"),
                            new MultiLangEnumBridge("收藏成功", "ReportQueryProcess_111", "epm-eb-formplugin"));
                    this.refreshCustomTree();
                }
                break;

        }
    }

    /**
     * For "share", the given filter is ignored and billlistap2 loads received, status-"A" shares
     * of this model, excluding template types M and E. Otherwise billlistap1 loads with the given
     * filter. Both lists are ordered by number then createtime.
     */
    private void refreshBillList(QFilter qFilter,String shareSingle) {
        QFilter myQfilter = null;
        BillList billList = null;

        if ("share".equals(shareSingle)) {
            QFilter qFilter1 = new QFilter("receiver", "=", ReportQueryHelper.getUserId());
            QFilter qFilter2 = new QFilter("sharestatus", "=", "A");
            QFilter qFilter3 = new QFilter("modelid", "=", this.getModelId());
            //排除 M、E 类型的报表
            QFilter qFilter4 = new QFilter("templatetype", "not in", new String[]{"M", "E"});

            myQfilter = qFilter1.and(qFilter2).and(qFilter3).and(qFilter4);

            billList = (BillList) this.getView().getControl("billlistap2");

        } else {
            billList = (BillList) this.getView().getControl("billlistap1");

            myQfilter = qFilter;
        }

        billList.setFilter(myQfilter);
        billList.setClearSelection(true);
        billList.setOrderBy("number,createtime asc");
        billList.refresh();
    }

    /**
     * 加列表单行的监听
     */
    private void addListPanelListener() {
        // All three lists send hyperlink clicks and filter setup to this plugin, so setFilter and
        // hyperLinkClick must tell them apart by key and by "cache_tab".
        BillList billlistap1 = this.getControl("billlistap1");
        BillList billlistap2 = this.getControl("billlistap2");
        BillList billlistap4 = this.getControl("billlistap4");
        billlistap1.addHyperClickListener(this);
        billlistap2.addHyperClickListener(this);
        billlistap4.addHyperClickListener(this);

        billlistap1.addSetFilterListener(this);
        billlistap2.addSetFilterListener(this);
        billlistap4.addSetFilterListener(this);

    }

    /**
     * In the dimension-set tab, the clicked billlistap4 row's primary key is opened as a dataset
     * node with source "dim". Otherwise the row comes from billlistap2 when the cached long number
     * is a share node, else from billlistap1, and is opened with source "click".
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    	if(AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) return;

        String currTab = this.getCache("cache_tab");
        if ("tab_dimset".equals(currTab)) {
            String node = null;

            BillList billListap = (BillList) this.getControl("billlistap4");
            ListSelectedRow selectedRow = billListap.getCurrentSelectedRowInfo();
            // The row's primary key is the node id that clickTreeNode looks up in the cached tree.
            node = selectedRow.getPrimaryKeyValue().toString();
            TreeNodeEvent event = new TreeNodeEvent("dim", "", node);
            if(isFromTargetCusReport() || StringUtils.isNotEmpty(getPkIdFromMessCenter())){
                this.getView().setVisible(false, new String[]{"treepanelswitchpanelrpt"});
            }
            this.clickTreeNode(event);
        } else {
            String node = null;
            String curLongNumber = this.getCache("longNumber");
            BillList billListap = (BillList) this.getControl("billlistap1");
            if (ReportCustomTreeBuilder.isShareNode(curLongNumber)) {
                billListap = (BillList) this.getControl("billlistap2");
            }
            ListSelectedRow selectedRow = billListap.getCurrentSelectedRowInfo();
            node = selectedRow.getPrimaryKeyValue().toString();
            TreeNodeEvent event = new TreeNodeEvent("click", "", node);
            this.clickTreeNode(event);
        }
    }

    /**
     * List mode shows the list-level buttons (refresh, move, share from the list) and hides the
     * report buttons; move is hidden again for share nodes and in target usage. Report mode shows
     * either the target set (scheme switching, export, display) or the normal set (base info,
     * favourites, share), and hides the list buttons in both cases.
     */
    private void setBtnVisiable(String tabKey, Boolean isList) {
        IFormView view = this.getView();
        if (isList) {
            view.setVisible(false, new String[]{"btn_interest", "btn_share", "btn_sharerecord", "btn_baseinfo", "btn_attachement", "exportdata", "show_dimname", "metricdisplay", "showsetting", "btn_querysetting","btn_close","btn_exit1","btn_expendrow", "btn_shrinkrow", "btn_schemesaveas", "selectscheme"});
            view.setVisible(true, new String[]{"btn_exit", "btn_refresh", "move", "btn_listshare", "btn_listsharerecord"});
            String curLongNumber = this.getCache("longNumber");
            if (ReportCustomTreeBuilder.isShareNode(curLongNumber) || isFromTargetCusReport() ) {
                this.getView().setVisible(false, new String[]{"move"}); //分享界面没有移动按钮
            }
        } else {
            if( isFromTargetCusReport() ) {
                view.setVisible(true, new String[]{  "exportdata",  "show_dimname", "metricdisplay", "showsetting" ,"btn_schemesaveas", "selectscheme",
                        "btn_close","btn_exit1","btn_expendrow", "btn_shrinkrow"
                });
                view.setEnable(true, new String[]{"btn_schemesaveas", "selectscheme"});
                view.setVisible(false, new String[]{ "btn_interest", "btn_baseinfo", "btn_uninterest", "btn_share", "btn_sharerecord","btn_saveasinterest", "btn_attachement", "btn_querysetting", "btn_exit" });
            }
            else {
                view.setVisible(true, new String[]{"btn_baseinfo", "btn_interest", "btn_uninterest", "btn_refresh", "btn_share", "btn_sharerecord","btn_saveasinterest", "exportdata", "show_dimname", "metricdisplay", "showsetting", "btn_close","btn_exit1","btn_expendrow", "btn_shrinkrow"});
                view.setEnable(true,new String[]{"btn_uninterest"});
                view.setVisible(false, new String[]{"btn_attachement", "btn_querysetting", "btn_exit", "btn_schemesaveas", "selectscheme" });
            }
            view.setVisible(false, new String[]{"move", "btn_listshare", "btn_listsharerecord"}); // 报表界面隐藏列表按钮
        }

    }

    /**
     * 1、获取treeviewap组件的被选择节点事件
     * 2、获取节点内容
     * 3、加载节点内容
     **/
    public void clickTreeNode(TreeNodeEvent evt) {
        // The id is cached and the report-specific entries cleared before the node check, so a
        // missing node leaves no template, dataset, F7 map or dimension list cached.
        String nodeId = (String) evt.getNodeId();
        this.setCache("curNodeId", nodeId);//缓存选中节点
        CustomTreeNode allTree = getCacheTree();

        if (allTree == null) {
            return;
        }

        CustomTreeNode curNode = allTree.getTreeNode(nodeId, 10);

        this.clearCache("TemplateModel");
        this.clearCache("dataset");
        this.clearCache("cache_f7key_dim_map");
        this.clearCache("cache_BizModel_dims");
        this.clearCache("reportqueryid");

        if (curNode == null) {
            return;
        }

        // Folders switch to list mode and refresh billlistap1 with their catalog ids. Reports go
        // to showTarget in target usage, otherwise to myInterestNodeClick.
        if (isCatalog(curNode)) {
            this.setBtnVisiable("tab_myinterest",false);
            this.isShowBillList(true);
            //只有点击文件夹的时候，才会刷新BillList
            Set<Long> childId = curNode.getChildId(true);
            QFilter qFilter = null;
            if (CollectionUtils.isNotEmpty(childId)) {
                qFilter = new QFilter("reportcatalog", "in", childId);

                this.refreshBillList(qFilter,"");

            }
        } else {
            this.getView().setVisible(false, new String[]{"treepanelswitchpanelrpt"});
            if (isFromTargetCusReport()) {
                showTarget(curNode);
            } else {
                this.setBtnVisiable("tab_myinterest",false);
                this.isShowBillList(false);//显示右侧界面
                myInterestNodeClick(evt, curNode);
            }
        }
        // After a report opens, the left panel collapses (unless locked) when the event has a
        // source such as "click" or "dim", or when the first-target-scheme flag is pending; that
        // flag is then cleared.
        boolean tarSchemeFirstFlag = StringUtils.isNotEmpty(this.getCache("cache_tar_scheme_first"));
        if (!isCatalog(curNode) && (!kd.bos.util.StringUtils.isEmpty(evt.getSource().toString()) || tarSchemeFirstFlag)) {
            if( !isLeftTreeLocked() ){
                this.switchShowLeftPanel(false);
            }
            if (tarSchemeFirstFlag) {
                this.clearCache("cache_tar_scheme_first");
            }
        }
    }

    /**
     * Focuses the tree node, records it as "reportqueryid", shows the dimension panel and loads
     * the report. eb_dopanel becomes visible only when showReport cached a TemplateModel, which
     * setReportCache does only for records with data.
     */
    private void myInterestNodeClick(TreeNodeEvent evt, CustomTreeNode customTreeNode){
        if(customTreeNode==null) return;
        this.treeFocusId(customTreeNode.getId());

        this.setCache("reportqueryid", customTreeNode.getId());

        this.setShowDimPanel(true);//显示维度
        ReportQueryHelper.initReportContent(this.getView());//显示界面顶部的，行列维度选择

        this.showReport(customTreeNode);
        String templatemodleCache = this.getCache("TemplateModel");
        if (!StringUtils.isEmpty(templatemodleCache)) {
            this.getView().setVisible(true, new String[]{"eb_dopanel"});
        }
    }


    /**
     * Keeps "cache_dimcontent_visiable" in step with eb_dimcontentpanel: "1" when shown, "0" when
     * hidden.
     */
    private void setShowDimPanel(Boolean isShow) {
        if(!isShow){
            this.getView().setVisible(false, new String[]{"eb_dimcontentpanel"});
            this.setCache("cache_dimcontent_visiable", "0");
        }else{
            this.getView().setVisible(true, new String[]{"eb_dimcontentpanel"});
            this.setCache("cache_dimcontent_visiable", "1");
        }
    }

    /**
     * 显示列表
     */
    private void isShowBillList(Boolean isShow) {
        // List mode shows billlistpanel and hides the report panel, float menu and flexpanelap6.
        // Report mode does the reverse and also shows the dimension panel, updating the same cache
        // flag as setShowDimPanel.
        IFormView view = this.getView();
        view.setVisible(isShow, new String[]{"billlistpanel"});
        view.setVisible(!isShow, new String[]{"reportpanel", "floatmenuap","flexpanelap6"});
        if(!isShow) {
            this.getView().setVisible(true, new String[]{"eb_dimcontentpanel"});
            this.setCache("cache_dimcontent_visiable", "1");
        }
    }

    /**
     * The node's data map drives loading. Without "templatetype", nothing loads beyond enabling
     * the toolbars. "customdimfielter" is cached or cleared, the dataset defaults to "0", and a
     * "sharers" key marks a shared record read from eb_reportshare instead of eb_reportquery.
     */
    private void showReport(CustomTreeNode node) {
        enableAllReportToolbar();
        Map<?,?> dataMap = (Map<?,?>)node.getData();
        if (!dataMap.containsKey("templatetype")) {
            return;
        }

        if (dataMap.containsKey("customdimfielter")) {
            this.setCache("customdimfielter", dataMap.get("customdimfielter").toString());
        } else {
            this.clearCache("customdimfielter");
        }

        String datasetId = dataMap.containsKey("dataset") ? (String) dataMap.get("dataset") : "0";


        this.setCache("dataset", datasetId);
        String rptQueryId = node.getId();
        this.setCache("curNodeId", rptQueryId);

        if(dataMap.containsKey("sharers")){
            loadReportById(rptQueryId,"eb_reportshare");
        }else{
            loadReportById(rptQueryId,"eb_reportquery");
        }
    }

    /**
     * Loads the record, derives its base info and opens its tab, then parses the stored template
     * JSON or builds an empty model. It copies the biz model into the base info, applies the query
     * setting's data unit, caches everything and renders the designer.
     */
    private void loadReportById(Object reportQueryId,String baseFormId){
        DynamicObject rptQueryDy = BusinessDataServiceHelper.loadSingle(reportQueryId, baseFormId);
        String templateType = StringUtils.isEmpty(rptQueryDy.getString("templatetype"))?"1":rptQueryDy.getString("templatetype");
        String isReport = "1"; //判断是否是老报表模式
        BgTemplate templateBaseInfo = this.getBaseInfoByTemplate(rptQueryDy);
        // The tab is registered, keyed by the record id, before the template data is parsed.
        this.handleTab2DyReport(templateBaseInfo);
        ITemplateModel templateModel = null;
        String data = (String) rptQueryDy.get("data");
        // Stays 0 when the model has no base info.
        Long bizModel = 0L;
        if(!kd.bos.util.StringUtils.isEmpty(data)){
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        } else {
            templateModel = TemplateFactory.buildTemplateModel();
        }

        if (templateModel!=null && templateModel.getTemplateBaseInfo()!=null){
            bizModel = templateModel.getTemplateBaseInfo().getBizModel();
        }
        templateBaseInfo.setBizModel(bizModel);
        if(rptQueryDy.containsProperty("querysetting") && StringUtils.isNotEmpty(rptQueryDy.getString("querysetting")) ){

            ShareSettingDto shareSettingDto = new ShareSettingDto();
            String string = rptQueryDy.getString("querysetting");
            if (StringUtils.isNotEmpty(string)) {
                shareSettingDto = SerializationUtils.fromJsonString(string, ShareSettingDto.class);
                if(shareSettingDto != null && StringUtils.isNotEmpty(shareSettingDto.getDataUnit())){
                    String dataUnit = shareSettingDto.getDataUnit();
                    // Only the last character of the data unit is kept; for example "unit_3"
                    // becomes "3".
                    templateBaseInfo.setDataunit(dataUnit.substring(dataUnit.length()-1,dataUnit.length()));
                }
            }
            // Cached per report under "querysetting" plus the id. When the record has none, a
            // serialized empty ShareSettingDto is cached instead, so both branches leave a value
            // for that key.
            this.setCache("querysetting" + reportQueryId, rptQueryDy.getString("querysetting"));
            log.info( "querySetting isNotEmpty.");
        }else{
            this.setCache("querysetting" + reportQueryId, SerializationUtils.toJsonString(new ShareSettingDto()));
            log.info( "querySetting isEmpty.");
        }
        //切换报表
        if(templateModel!=null){
            templateModel.setTemplateBaseInfo(templateBaseInfo);//将基本信息包含在模型中
            this.setReportCache(templateType, isReport, templateModel, data, templateBaseInfo);
        }
        this.cacheDimViews(templateModel);
        // The share flag and an empty-data flag tell the designer how to render the model.
        boolean isShareNode = baseFormId.equals("eb_reportshare")?true:false;
        this.showInContainerDesigner(templateModel, isShareNode,StringUtils.isEmpty(data));

    }

    /**
     * Closes a float designer still open from a previous report before a new one is shown, and
     * records the new page id when the designer opens as a float form.
     */
    @Override
    protected void beforeShowDesigner( String pageId, boolean isFloatForm){
        // The previous float designer is looked up by the page id stored on the last call.
        IFormView view = this.getView().getView(this.getCache("floatDesignerPageId"));
        if(view!=null){
			this.setCache("isNoExecuteShowInDesigner", "1");
			view.close();
            this.getView().sendFormAction(view);
            // 避免本次事件后续代码影响以上异步方法，异步执行前清空 isNoExecuteShowInDesigner
            this.clearCache("isNoExecuteShowInDesigner");
		}
        if( isFloatForm) {
            this.setCache("floatDesignerPageId", pageId);
        }
    }

    /**
     * Base info is cached as serialized bytes. The template model JSON is cached only when the
     * record had data; otherwise any earlier TemplateModel is cleared so myInterestNodeClick sees
     * no model.
     */
    private void setReportCache(String templateType, String isReport, ITemplateModel templateModel, String data, BgTemplate templateBaseInfo) {
        this.setCache("templatetype", templateType);
        this.setCache("isreport", isReport);
        this.setCache("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));

        if (StringUtils.isNotEmpty(data)) {
            this.setCache("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        } else {
            this.clearCache("TemplateModel");
        }
    }

    /**
     * Turns dimension view entries into control cache keys. A key without "_" is a page dimension,
     * a second part starting with "c" a column, and one starting with "r" a row; for example
     * "Account_c1" is cached under the Account column control key plus "viewId". Keys with other
     * second parts are skipped, and null view ids are cached as null.
     */
    private void cacheDimViews(ITemplateModel templateModel) {
        //缓存维度 viewId
        this.clearCache(null, "viewId");
        Map<String, Long> dimViews = null;
        if (templateModel != null && templateModel.getDimemsionViews() != null && templateModel.getDimemsionViews().size() > 0) {
            for (Map.Entry<String, Long> entry : templateModel.getDimemsionViews().entrySet()) {
                String[] keySplit = entry.getKey().split("_");
                String dimNumber = keySplit[0];
                String viewId = entry.getValue() == null ? null : String.valueOf(entry.getValue());
                // 区分：page
                if(keySplit.length == 1 ) {
                    this.setCache(this.getControlKeyByDimNum(dimNumber, "page") + "viewId", viewId);
                    continue;
                }

                // 区分：c r 开头 存缓存
                if(keySplit.length>1){
                    if(keySplit[1]!=null && keySplit[1].startsWith("c")) {
                        this.setCache(this.getControlKeyByDimNum(dimNumber, "col") + "viewId", viewId);
                        continue;
                    }

                    if(keySplit[1]!=null && keySplit[1].startsWith("r")) {
                        this.setCache(this.getControlKeyByDimNum(dimNumber, "row") + "viewId", viewId);
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Finds the F7 control key whose mapped dimension number equals dimNum (ignoring case) and
     * appends "_" and the suffix; for example ebf7_account with "row" gives "ebf7_account_row".
     * With no match it returns "", and when several keys match, the last in map order wins.
     */
    String getControlKeyByDimNum(String dimNum, String suffix) {
        String controlKey = "";
        Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
        // Uses the cached byte-serialized map when present; otherwise getAllF7Map(true) builds and
        // caches it.
        if(this.getCache("cache_f7key_dim_map")!=null){
            f7KeyMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(this.getCache("cache_f7key_dim_map"));
        } else {
            f7KeyMap = getAllF7Map(true);
        }
        if (f7KeyMap.size() > 0) {
            for (Map.Entry<String, String> f7Key : f7KeyMap.entrySet()) {
                if (dimNum.equalsIgnoreCase(f7Key.getValue())) {
                    controlKey = f7Key.getKey() + "_" + suffix;
                }
            }
        }
        return controlKey;
    }

    /**
     * 获取体系维度
     * @return 维度编码列表
     */
    private List<String> getBizModelDims() {
        // Returns the dimension numbers of the cached dataset, adding Account when missing, and
        // caches them as JSON in "cache_BizModel_dims". It returns an empty list, and caches
        // nothing, when no dataset is cached or the dataset has no dimensions.
        List<String> dimsList = new ArrayList<>(16);
        if(this.getCache("cache_BizModel_dims")!=null){
            dimsList = (List<String>)SerializationUtils.fromJsonString(this.getCache("cache_BizModel_dims"), List.class);
        } else {
            if(!kd.bos.util.StringUtils.isEmpty(this.getCache("dataset"))){
                QFilter dimFilter = new QFilter("id", "=", IDUtils.toLong(this.getCache("dataset")));
                String dimFields = "entryentity.datasetdim.id as dimid,entryentity.datasetdim.number as dimnum,entryentity.datasetdim.name as dimname,entryentity.datasetdim.dseq as dseq";
                DynamicObjectCollection dataSetDimDys = QueryServiceHelper.query("eb_dataset", dimFields, new QFilter[]{dimFilter});
                if(dataSetDimDys!=null && dataSetDimDys.size()>0) {
                    for (DynamicObject dataSetDimDy : dataSetDimDys) {
                        dimsList.add(dataSetDimDy.getString("dimnum"));
                    }
                    if(!dimsList.contains(SysDimensionEnum.Account.getNumber())){
                        dimsList.add(SysDimensionEnum.Account.getNumber());
                    }
                    String dimsStr = SerializationUtils.toJsonString(dimsList);
                    this.setCache("cache_BizModel_dims", dimsStr);
                }
            }
        }
        return dimsList;
    }

    /**
     * f7控件编号与维度编码的映射
     * @return f7控件编号 -> 维度编码
     */
    private Map<String,String> getAllF7Map(Boolean isCheckBizmodel){
        // Maps an F7 key to a dimension number for each model dimension, limited to the dataset's
        // dimensions when isCheckBizmodel is set and that list is non-empty. Dimensions whose
        // member tree model is epm_userdefinedmembertree get numbered customize keys; the others
        // get "ebf7_" plus the lower-case number. The result is cached as bytes.
        Map<String,String> f7KeyMap = new LinkedHashMap<>(16);
        if(this.getCache("cache_f7key_dim_map")!=null){
            f7KeyMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(this.getCache("cache_f7key_dim_map"));
        }else {
            List<String> bizModelDims = new ArrayList<>(16);
            if(isCheckBizmodel) {
                //体系维度
                bizModelDims = getBizModelDims();
            }
            this.getModelId();
            AtomicInteger userDefinedIndex = new AtomicInteger(1);
            Map<Long, Dimension> dimensionMap = this.getModelCacheHelper().getDimensions();
            for (Dimension dimension : dimensionMap.values()) {
                String dimnumber = dimension.getNumber();

                // An empty dataset list means no restriction, so every model dimension gets a key.
                if(bizModelDims.size()>0 && !bizModelDims.contains(dimnumber)) {
                    continue;
                }

                String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
                boolean isuserdefined = false;//是否自定义维度
                if ("epm_userdefinedmembertree".equals(memberTreemodel)) {
                    isuserdefined = true;
                }
                String f7key = ("ebf7_") + dimnumber.toLowerCase();
                if (isuserdefined) {
                    // The counter advances only for user-defined dimensions; for example two such
                    // dimensions get "ebf7_customize1" and "ebf7_customize2" in iteration order.
                    f7key = "ebf7_customize" + userDefinedIndex.get();
                    userDefinedIndex.incrementAndGet();
                }

                f7KeyMap.put(f7key, dimnumber);
            }
            this.setCache("cache_f7key_dim_map", ObjectSerialUtil.toByteSerialized(f7KeyMap));
        }
        return f7KeyMap;

    }

    /**
     * Works like handleTab2DataSet, but the tab key is the template record id and the tab manager
     * is chosen by entry mode rather than by "cache_tab".
     */
    private void handleTab2DyReport(BgTemplate templateBaseInfo) {
        String tabKey = isFromTargetCusReport()? "tab_dimset" :"tab_myinterest";
        TabManager tabManager = getTabManager(tabKey);
        String reportTabKey = templateBaseInfo.getId().toString();
        TabInfo tabInfo = tabManager.searchTab(reportTabKey);
        if (tabInfo == null) {
            tabInfo = new TabInfo(reportTabKey, templateBaseInfo.getName());
            tabManager.addTabInfo(tabInfo);
        }
        tabManager.setSelectTabInfo(reportTabKey);
        //激活标签
        Tab reporttab = this.getControl("reporttab");
        reporttab.activeTab(reportTabKey);
        this.refreReportTab(tabManager);
        this.cacheTabManager(tabKey);
    }

    /**
     * Rebuilds the tab control for the named manager; nothing happens when that manager is
     * missing.
     */
    private void refreReportTab(String tabKey) {
        TabManager tabManager = getTabManager(tabKey);
        if(tabManager!=null){
            this.refreReportTab(tabManager);
        }
    }

    /**
     * Rebuilds the whole reporttab metadata from the manager's tabs in order, one page per TabInfo
     * with its key and name, plus a busy tip under zh_CN. Each page is then marked closable in a
     * separate metadata update.
     */
    private void refreReportTab(TabManager tabManager) {
        TabAp tabap = new TabAp();
        tabap.setKey("reporttab");
        tabap.setName(new LocaleString("reporttab"));
        tabap.setGrow(0);
        List<String> keys = new ArrayList<>(16);
        Iterator<TabInfo> it = tabManager.iterator();
        while (it.hasNext()) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。",
                "ReportQueryProcess_52",
                "epm-eb-formplugin",
                new Object[0]));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata("reporttab", features);
        Map<String, Object> closeMap = new HashMap<>(16);
        closeMap.put("closable", true);
        keys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));
    }

    /**
     * Reads the catalog from a reference field for eb_reportquery and eb_templateentity, but as a
     * plain long for eb_reportshare; any other entity name leaves catalog and dataset at 0. The
     * data unit defaults to "0" when the type lacks that property, and varbaseforeb is also copied
     * to the page cache.
     */
    private BgTemplate getBaseInfoByTemplate(DynamicObject dy) {
        BgTemplate templateBaseInfo = new BgTemplate();
        String formId = dy.getDynamicObjectType().getName();
        Long catalog = 0L;
        long dataSet = 0L;
        //[eb_reportquery、eb_reportshare、eb_templateentity]
        if(formId.equalsIgnoreCase("eb_reportquery")){
            catalog = ((DynamicObject) dy.getDynamicObject("reportcatalog")).getLong("id");
            dataSet = dy.getLong("dataset_id");
        }else if(formId.equalsIgnoreCase("eb_reportshare")){
            catalog = dy.getLong("reportcatalog");
            dataSet = dy.getLong("dataset_id");
        }else if(formId.equalsIgnoreCase("eb_templateentity")){
            catalog = ((DynamicObject) dy.getDynamicObject("templateCatalog")).getLong("id");
            dataSet = dy.getLong("dataset_id");
        }

        templateBaseInfo.setId(dy.getLong("id"));
        templateBaseInfo.setName(dy.getString("name"));
        templateBaseInfo.setNumber(dy.getString("number"));
        templateBaseInfo.setDatasetID(dataSet);
        if(dy.getDynamicObjectType().getProperties().containsKey("dataunit")){
            templateBaseInfo.setDataunit(dy.getString("dataunit"));
        }else{
            templateBaseInfo.setDataunit("0");
        }
        if(dy.getDynamicObjectType().getProperties().containsKey("varbaseforeb")){
            templateBaseInfo.setVarBase((String) dy.get("varbaseforeb"));
            this.getPageCache().put("varbaseforeb",(String) dy.get("varbaseforeb"));
        }

        // The model id comes from the cache, as getModelId stores it.
        templateBaseInfo.setModelID(IDUtils.toLong(this.getCache("KEY_MODEL_ID")));

        templateBaseInfo.setCatalog(catalog);
        return templateBaseInfo;
    }
    /**
     * Resolves the model id in this order: cached KEY_MODEL_ID, the form's "modelid" custom
     * parameter, then the model selected through UserSelectUtil. A found id is cached; with none,
     * it returns 0 and shows the no-model tip while checkErrorDisplayed is true, then clears that
     * flag so the tip is not repeated.
     */
    @Override
    public Long getModelId() {
        Long modelId = IDUtils.toLong(this.getCache("KEY_MODEL_ID"));
        if (IDUtils.isNull(modelId)) {
            //从页面参数获取体系id
        	modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelid"));
            //如果页面无体系id，则获取体系列表中选中体系id
            if(IDUtils.isNull(modelId)) {
            	modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
            }

            if(IDUtils.isNull(modelId)){
            	if(checkErrorDisplayed){
                this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。",
                        "ReportQueryProcess_0",
                        "epm-eb-formplugin",
                        new Object[0]));
                checkErrorDisplayed = false;
            	}
            }else{
            	this.setCache("KEY_MODEL_ID", modelId.toString());
            }

        }
        return modelId==null?0L:modelId;
    }

    /**
     * 切换体系时,将界面隐藏,避免加载卡顿
     */
    private void initShowPanelStatus() {
        // Hides the report and all list-type panels; afterCreateNewData then shows what the entry
        // mode needs.
        this.getView().setVisible(false, new String[]{"reportpanel", "templatelistpanelap","accountpanel","myinterestpanel","myreportlistpanel"});
    }

    /**
     * Closes every tab key carried by the event. An event with no keys falls back to the ids
     * parked by the "closeTabs" custom event, and that branch clears "needCloseId" afterwards.
     */
    @Override
    public void tabClose(TabCloseEvent tabCloseEvent) {
        List<String> tabKeys = tabCloseEvent.getTabKeys();
        if(CollectionUtils.isNotEmpty(tabKeys)){
            for (String tabKey : tabKeys) {
                closeTab(tabKey);
            }
        }else {
            String needCloseId = this.getCache("needCloseId");
            if(StringUtils.isNotEmpty(needCloseId)) {
                List<String> list = JSONObject.parseObject(needCloseId, List.class);
                if(CollectionUtils.isNotEmpty(list)) {
                    for (String tabKey : list) {
                        closeTab(tabKey);
                    }
                }
            }
            this.clearCache("needCloseId");
        }
    }
}
