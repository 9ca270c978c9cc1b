/*
 * Lists shared analysis scheme records (the eb_reportshare entity) for one model, either those the
 * current user shared or those shared to the user, as picked by the left tab. A tree from the
 * inherited getRootNode drives the bill list: each node click stores its id in the page cache, and
 * getQFilter turns that id into the list filter. The page cache keys "nodeId", "root" and
 * "searchInfo" are shared by the tree, the list filter, and the search box with its previous and
 * next buttons. Cancel-share and delete each go through a confirm dialog, and the dialog's
 * callback changes or removes the records, then writes one log entry per receiver. A hyperlink
 * opens the shared scheme's own form in a new main tab and can mark a received share as viewed.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.execanalyse.AnalyseType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 我的共享方案
 */
public class ExecuteAnalyseReportShareListPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener,
        SetFilterListener, SearchEnterListener, AnalyseCommonMethod {
    /**
     * Key used for the model field on this form, for the custom parameter the form is opened with,
     * and as the only property whose F7 lookup is filtered here.
     */
    protected static final String MODEL = "model";

    /**
     * Key of the left tab for shares received by the current user; every other tab key is treated
     * as the user's own outgoing shares.
     */
    private static final String RECEIVE_SHARE_TAB = "receive_share_tab";
    private static final String TREEVIEWAP = "treeviewap";
    private static final String BILLLISTAP = "billlistap";
    private static final String LEFT_TAB = "lefttab";

    /**
     * Toolbar keys; BTN_DELETE and BTN_CANCEL_SHARE are only useful on the outgoing tab, so their
     * visibility follows the selected tab.
     */
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_CANCEL_SHARE = "btn_cancelshare";
    private static final String BTN_REFRESH = "btn_refresh";
    /**
     * Serves as the operation key checked in beforeDoOperation and as the operation key written to
     * the log after a delete.
     */
    private static final String DELETE = "delete";

    /**
     * Wires toolbar item clicks, tree node clicks, tab switches, list hyperlinks and list
     * filtering, search enter and the two search step buttons to this plugin, so each of those
     * events lands in a method below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        TreeView treeView = getControl(TREEVIEWAP);
        treeView.addTreeNodeClickListener(this);
        Tab leftTab = getControl(LEFT_TAB);
        leftTab.addTabSelectListener(this);

        BillList billList = getView().getControl(BILLLISTAP);
        billList.addHyperClickListener(this);
        billList.addSetFilterListener(this);

        Search search = getControl("searchap");
        search.addEnterListener(this);
        this.addClickListeners("searchbefore", "searchnext");

        // Only the model property's F7 is routed to beforeF7Select.
        addF7SelectListener(this::beforeF7Select, new String[]{MODEL});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When the converted id is 0, no tree is built and the list is filtered by an empty node
        // id, which getQFilter reduces to a filter on model id alone.
        Object modelObj = getView().getFormShowParameter().getCustomParam(MODEL);
        Long modelId = ConvertUtils.toLong(modelObj);
        if (modelId == 0L) {
            showListData("");
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "ExecuteAnalyseReportShareListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The model is set before initTree, because both the tree and the list filter read the
        // model id back from this field through getModelId.
        getModel().setValue(MODEL, modelId);
        // Both buttons start hidden, and tabSelected shows them again only when a tab other than
        // the receive tab is picked.
        this.getView().setVisible(false, BTN_CANCEL_SHARE, BTN_DELETE);
        // initTree already selects the first child and lists it, and refreshShareState then marks
        // viewed records and lists the same cached node again so the new state shows.
        initTree();
        refreshShareState();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        this.getPageCache().put("nodeId", nodeId);
        showListData(nodeId);
    }

    /**
     * Rebuilds the whole tree, expands it fully and simulates a click on the root's first child.
     * If the root has no children, no click happens and whatever nodeId is still cached stays in
     * use.
     */
    private void initTree() {
        TreeView treeView = getControl(TREEVIEWAP);
        treeView.deleteAllNodes();
        TreeNode root = this.getRootNode(getModelId(), this.getView());
        treeView.addNode(root);
        expandAll(root, treeView);
        List<TreeNode> children = root.getChildren();
        if (children != null && children.size() != 0) {
            TreeNode child = children.get(0);
            TreeNodeEvent evt = new TreeNodeEvent(this, child.getParentid(), child.getId());
            this.treeNodeClick(evt);
            treeView.focusNode(child);
            this.getPageCache().put("nodeId", child.getId());
        }
        //保存根节点当前信息
        this.getPageCache().put("root", SerializationUtils.toJsonString(root));
        // Search hits point to node ids of the tree that was just replaced, so they are dropped
        // and the search box is emptied.
        this.getPageCache().remove("searchInfo");
        Search search = getView().getControl("searchap");
        search.setSearchKey("");
    }

    /**
     * Depth-first recursion that expands only the nodes that have children; leaves are never
     * passed to expand.
     */
    private void expandAll(TreeNode node, TreeView treeView) {
        List<TreeNode> children = node.getChildren();
        if (children != null && children.size() != 0) {
            treeView.expand(node.getId());
            children.forEach(e -> expandAll(e, treeView));
        }
    }

    /**
     * Yields 0 when the model field is empty or not a DynamicObject, and callers then query with
     * modelid = 0.
     */
    @Override
    public Long getModelId() {
        Object modelObj = this.getModel().getValue(MODEL);
        if (modelObj instanceof DynamicObject) {
            return ((DynamicObject) modelObj).getLong("id");
        }
        return 0L;
    }

    @Override
    public List<Long> getBusModelIdsByExecute() {
        return getBusModelIds(AnalyseType.EXECUTE);
    }

    @Override
    public List<Long> getBusModelIdsByMultiDim() {
        return getBusModelIds(AnalyseType.MULTI_DIM);
    }

    /**
     * Collects the distinct dataset ids of share records for this model whose template type is M
     * for multi-dim or E otherwise. For example, records on datasets 10, 10 and 12 give a list
     * holding 10 and 12, in HashSet order.
     */
    private List<Long> getBusModelIds(AnalyseType analyseType) {
        Set<Long> busModelIds = new HashSet<>(16);
        QFilter qFilter = new QFilter("modelid", "=", getModelId());
        qFilter.and(new QFilter("templatetype", "=", analyseType == AnalyseType.MULTI_DIM ? "M" : "E"));
        Long userId = UserUtils.getUserId();
        String currentTab = this.<Tab>getControl(LEFT_TAB).getCurrentTab();
        // Uses the same tab rule as getQFilter, so the datasets offered here match the rows the
        // list can show: received active shares (status A) on the receive tab, or records where
        // the user is a sharer on the other tab.
        if (RECEIVE_SHARE_TAB.equals(currentTab)) {
            qFilter.and(new QFilter("receiver", "=", userId));
            qFilter.and("sharestatus", "=", "A");
        } else {
            qFilter.and(new QFilter("sharers", "=", userId));
        }
        DynamicObjectCollection multiSchemes = QueryServiceHelper.query("eb_reportshare", "dataset", new QFilter[]{qFilter});
        // A null result simply leaves the set empty, which gives an empty list.
        if (multiSchemes != null) {
            multiSchemes.forEach(e -> busModelIds.add(e.getLong("dataset")));
        }
        return new ArrayList<>(busModelIds);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            // 切换体系时保存用户选择
            DynamicObject newModel = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newModel != null) {
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), newModel.getLong("id"));
            }
            // The old node id and root belong to the previous model, so they are removed before
            // initTree builds the new ones.
            getPageCache().remove("nodeId");
            getPageCache().remove("root");
            initTree();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (RECEIVE_SHARE_TAB.equals(tabKey)) {
            this.getView().setVisible(false, BTN_CANCEL_SHARE);
            this.getView().setVisible(false, BTN_DELETE);
        }else {
            this.getView().setVisible(true, BTN_CANCEL_SHARE);
            this.getView().setVisible(true, BTN_DELETE);

        }
        initTree();
    }

    /**
     * Clears the selection on every refilter, so rows picked under an earlier filter are not
     * carried into cancel or delete.
     */
    private void showListData(String nodeId) {
        QFilter qFilter = getQFilter(nodeId);
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.setFilter(qFilter);
        billList.setClearSelection(true);
        billList.refresh();
    }


    /**
     * Only cancel-share and refresh are handled here; delete arrives as a form operation through
     * beforeDoOperation.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getItemKey();
        switch (operationKey) {
            case BTN_CANCEL_SHARE:
                this.cancelShare();
                break;
            case BTN_REFRESH:
                refreshShareState();
                break;
        }

    }

    /**
     * Needs at least one selected row and refuses the whole selection if any record is already
     * cancelled (status B); otherwise it asks for confirmation, and the real work happens in
     * confirmCallBack under the id "cancel_share".
     */
    private void cancelShare() {
        BillList billList = getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中要操作的行", "ExecuteAnalyseReportShareListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Object[] pkArray = billList.getSelectedRows().getPrimaryKeyValues();
        boolean hasSharedRecord = QueryServiceHelper.exists("eb_reportshare", new QFilter[]{
                new QFilter("id","in", pkArray),
                new QFilter("sharestatus","=","B")
        });
        if (hasSharedRecord) {
            this.getView().showErrorNotification(ResManager.loadKDString("所选记录中含已取消状态", "ExecuteAnalyseReportShareListPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("是否确定取消分享", "ExecuteAnalyseReportShareListPlugin_3", "epm-eb-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("cancel_share", this));

    }

    /**
     * Both branches reread the list's current selection when the dialog closes, rather than a copy
     * taken when the dialog opened.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (MessageBoxResult.Cancel.equals(evt.getResult())) {
            return;
        }
        String callBackId = evt.getCallBackId();
        if ("cancel_share".equals(callBackId)) {
            BillList billList = getControl(BILLLISTAP);
            Set<Long> messageIds = new HashSet<>(16);
            Object[] pkArray = billList.getSelectedRows().getPrimaryKeyValues();
            DynamicObject[] bills = BusinessDataServiceHelper.load(pkArray, BusinessDataServiceHelper.newDynamicObject("eb_reportshare").getDynamicObjectType());
            Map<String, Set<String>> userShardRecord = new HashMap<>(16);
            // Each record is set to status B, its message id is kept for the receiver cleanup, and
            // its report name is grouped under the receiver's name. For example, two reports R1
            // and R2 sent to receiver U1 give one entry, U1 to {R1, R2}.
            for (DynamicObject billObj : bills) {
                billObj.set("sharestatus", "B");
                messageIds.add(billObj.getLong("messageid"));
                String userName = billObj.getString("receiver.name");
                Set<String> reportName = userShardRecord.computeIfAbsent(userName, k -> new HashSet<>());
                reportName.add(billObj.getString("name"));
            }
            // The save comes before the relist so that the list shows the cancelled status.
            SaveServiceHelper.save(bills);
            String nodeId = getPageCache().get("nodeId");
            showListData(nodeId);
            List<QFilter> filters = new ArrayList<>(pkArray.length);
            filters.add(new QFilter("messageid", "in", messageIds));
            // Removes the message-receiver rows for every message of the cancelled shares.
            DeleteServiceHelper.delete("wf_msg_receiver", filters.toArray(new QFilter[0]));
            MultiLangEnumBridge opName = new MultiLangEnumBridge("取消分享", "ExecuteAnalyseReportShareListPlugin_15", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("取消对%1$s的报表%2$s分享。", "ExecuteAnalyseReportShareListPlugin_16", "epm-eb-formplugin");
            // One log per receiver with arguments such as U1 and "R1,R2" filling the two
            // placeholders of the description.
            for (Map.Entry<String, Set<String>> map : userShardRecord.entrySet()) {
                this.writeLog(null, "cacnelShare", opName, opDesc, new String[]{map.getKey(), String.join(",", map.getValue())});
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("取消分享成功。", "ExecuteAnalyseReportShareListPlugin_13", "epm-eb-formplugin", new Object[0]));
        } else if ("deleteEnjoys".equals(callBackId)) {
            BillList billList = getControl(BILLLISTAP);
            Object[] pkArray = billList.getSelectedRows().getPrimaryKeyValues();
            DynamicObject[] bills = BusinessDataServiceHelper.load(pkArray, BusinessDataServiceHelper.newDynamicObject("eb_reportshare").getDynamicObjectType());
            Map<String, Set<String>> userShardRecord = new HashMap<>(16);
            boolean hasSharedRecord = false;
            for (DynamicObject billObj : bills) {
                String shareStatus = billObj.getString("sharestatus");
                if ("A".equals(shareStatus)) {
                    hasSharedRecord = true;
                    break;
                }
                String userName = billObj.getString("receiver.name");
                Set<String> reportName = userShardRecord.computeIfAbsent(userName, k -> new HashSet<>());
                reportName.add(billObj.getString("name"));
            }
            if (hasSharedRecord) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选记录中含已分享状态，请先取消分享再进行删除操作。", "ExecuteAnalyseReportShareListPlugin_4", "epm-eb-formplugin", new Object[0]));
                return;
            }
            List<QFilter> filters = new ArrayList<>(pkArray.length);
            filters.add(new QFilter("id", "in", pkArray));
            // Deletes by primary key, then refreshShareState relists from the cached node.
            DeleteServiceHelper.delete("eb_reportshare", filters.toArray(new QFilter[0]));
            refreshShareState();
            MultiLangEnumBridge opName = new MultiLangEnumBridge("删除分享记录", "ExecuteAnalyseReportShareListPlugin_17", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("删除对%1$s的报表%2$s分享。", "ExecuteAnalyseReportShareListPlugin_18", "epm-eb-formplugin");
            for (Map.Entry<String, Set<String>> map : userShardRecord.entrySet()) {
                this.writeLog(null, DELETE, opName, opDesc, new String[]{map.getKey(), String.join(",", map.getValue())});
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExecuteAnalyseReportShareListPlugin_14", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 刷新分享方案的查看状态：对应消息已读且有查看权限时，标记为已查看，再刷新列表
     */
    private void refreshShareState() {
        // Loads this model's records not yet viewed (islook B) and finds their receiver rows by
        // message id. A message counts when any of its receiver rows has readstate "read".
        // Matching records are split by template type, and each group is set to A only if the user
        // may view the matching form. Every path ends by relisting the cached node.
        QFilter qFilter = new QFilter("modelid", "=", this.getModelId());
        qFilter.and(new QFilter("islook", "=", "B"));
        Map<Object, DynamicObject> reportShareMap = BusinessDataServiceHelper.loadFromCache("eb_reportshare", "id,messageid,templatetype", qFilter.toArray());
        // With nothing unviewed there is nothing to mark, but the list is still refreshed.
        if (CollectionUtils.isEmpty(reportShareMap)) {
            String nodeId = getPageCache().get("nodeId");
            showListData(nodeId);
            return;
        }
        Set<Long> msgIds = new HashSet<>(reportShareMap.size());
        for (DynamicObject dynamicObject : reportShareMap.values()) {
            msgIds.add(dynamicObject.getLong("messageid"));
        }
        QFilter msgFilter = new QFilter("messageid", "in", msgIds);
        DynamicObjectCollection msgList = QueryServiceHelper.query("wf_msg_receiver", "id,readstate,messageid,receiverid", new QFilter[]{msgFilter});
        if (CollectionUtils.isEmpty(msgList)) {
            String nodeId = getPageCache().get("nodeId");
            showListData(nodeId);
            return;
        }
        Set<Long> analysisShareId = new HashSet<>(msgList.size());
        Set<Long> execAnalysisShareId = new HashSet<>(msgList.size());
        for (DynamicObject msgObject : msgList) {
            // Nested scan: for message 7 read, records with messageid 7 of types M and E put one
            // id into each set; any type other than M is treated as execute analysis.
            if ("read".equals(msgObject.get("readstate").toString())) {
                long messageId = msgObject.getLong("messageid");
                for (DynamicObject dynamicObject : reportShareMap.values()) {
                    long schemeMessageId = dynamicObject.getLong("messageid");
                    if (messageId == schemeMessageId) {
                        String templateType = dynamicObject.getString("templatetype");
                        if ("M".equals(templateType)) {
                            analysisShareId.add(dynamicObject.getLong("id"));
                        } else {
                            execAnalysisShareId.add(dynamicObject.getLong("id"));
                        }
                    }
                }
            }
        }
        if (analysisShareId.size() > 0) {
            // Only a result of exactly 1 counts as permission; the multi-dim group checks the
            // eb_diffanalysis form.
            int i = this.checkHasViewPermission("eb_diffanalysis");
            if (i == 1) {
                Map<Object, DynamicObject> analysisReportShareMap = BusinessDataServiceHelper.loadFromCache(analysisShareId.toArray(), "eb_reportshare");
                for (DynamicObject dynamicObject : analysisReportShareMap.values()) {
                    dynamicObject.set("islook", "A");
                }
                SaveServiceHelper.save(analysisReportShareMap.values().toArray(new DynamicObject[0]));
            }
        }
        if (execAnalysisShareId.size() > 0) {
            // The execute-analysis group checks the eb_execanalysereport form instead.
            int i = this.checkHasViewPermission("eb_execanalysereport");
            if (i == 1) {
                Map<Object, DynamicObject> analysisReportShareMap = BusinessDataServiceHelper.loadFromCache(execAnalysisShareId.toArray(), "eb_reportshare");
                for (DynamicObject dynamicObject : analysisReportShareMap.values()) {
                    dynamicObject.set("islook", "A");
                }
                SaveServiceHelper.save(analysisReportShareMap.values().toArray(new DynamicObject[0]));
            }
        }
        String nodeId = getPageCache().get("nodeId");
        showListData(nodeId);
    }

    /**
     * The parameter is the form id to check, whatever its name says; the check covers the current
     * user, current model and biz app with the same fixed permission item that hyperLinkClick
     * uses.
     */
    private int checkHasViewPermission(String eb_execanalysereport) {// 查看打开表单的权限
        String formId = eb_execanalysereport;
        Long userId = UserUtils.getUserId();
        return checkItemPermission(userId, getModelId(), AppMetadataCache.getAppInfo(getBizAppId()).getId(),
                formId, "47150e89000000ac");
    }

    /**
     * For the delete operation, a selection brings up the confirm dialog without cancelling the
     * operation here, while an empty selection shows a tip and cancels it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String type = ((AbstractOperate) args.getSource()).getOperateKey();
        if (DELETE.equals(type)) {
            BillList billList = getControl(BILLLISTAP);
            Object[] pkArray = billList.getSelectedRows().getPrimaryKeyValues();
            if (pkArray != null && pkArray.length > 0) {
                this.getView().showConfirm(ResManager.loadKDString("是否删除分享记录", "ExecuteAnalyseReportShareListPlugin_5", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteEnjoys", this));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选中要操作的行", "ExecuteAnalyseReportShareListPlugin_1", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        BillList list = (BillList) evt.getSource();
        Long pkId = (Long) list.getFocusRowPkId();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportshare",
                "id,reportid,templatetype,dataset,data,islook,sharestatus", new QFilter[]{new QFilter("id", "=", pkId)});
        if (dynamicObject == null) {
            return;
        }

        String currentTab = this.<Tab>getControl(LEFT_TAB).getCurrentTab();
        if (RECEIVE_SHARE_TAB.equals(currentTab)) {
            String shareStatus = dynamicObject.getString("sharestatus");
            if ("B".equals(shareStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("该方案已取消分享", "ExecuteAnalyseReportShareListPlugin_7", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        Long schemeId = dynamicObject.getLong("reportid");
        String templateType = dynamicObject.getString("templatetype");
        String entityName = "";
        String formId = "";

        FormShowParameter formShowParameter = null;
        // Common parameters for both target forms; isFormEnjoy marks the open as coming from a
        // share.
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("schemeId", dynamicObject.get("reportid"));
        customMap.put("model", getModelId());
        customMap.put("dataset", dynamicObject.get("dataset"));
        customMap.put("isFormEnjoy", "true");
        // Template M opens the multi-dim form through a plain FormShowParameter with renamed keys;
        // any other type opens the execute-analysis report with the share's data and share id
        // added.
        if ("M".equals(templateType)) {
            formShowParameter = new FormShowParameter();
            entityName = "eb_diffanalyzescheme";
            formId = "eb_diffanalysis";
            // 替换为多维分析表单使用的参数键
            replaceParamKey(customMap);
            formShowParameter.setCaption(ResManager.loadKDString("多维分析方案", "ExecuteAnalyseReportShareListPlugin_8", "epm-eb-formplugin", new Object[0]));
        } else {
            formShowParameter = new ReportShowParameter();
            entityName = "eb_execschemeentity";
            formId = "eb_execanalysereport";
            customMap.put("data", dynamicObject.getString("data"));
            customMap.put("shareId", dynamicObject.getString("id"));
        }
        formShowParameter.setCustomParams(customMap);
        // 新版EB应用增加参数
        if(NewEbAppUtil.isNewEbApp(this.getView())||NewEbAppUtil.isNewEbModel(getModelId())){
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        // The parameters are complete before the existence check, but the form is shown only if
        // the scheme record still exists in the entity that matches its type.
        addSpecialParam(formShowParameter);
        formShowParameter.setFormId(formId);
        if (!QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("id", "=", schemeId)})) {
            this.getView().showTipNotification(ResManager.loadKDString("该方案已删除", "ExecuteAnalyseReportShareListPlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }

        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openReport"));
        this.getView().showForm(formShowParameter);
        // Only a received, not yet viewed share is marked viewed, and only when the user has view
        // permission on the form that was just opened.
        if (RECEIVE_SHARE_TAB.equals(currentTab)) {
            String isLook = dynamicObject.getString("islook");
            if ("B".equals(isLook)) {
                Long userId = UserUtils.getUserId();
                int i = checkItemPermission(userId, getModelId(), AppMetadataCache.getAppInfo(getBizAppId()).getId(),
                        formId, "47150e89000000ac");
                if (i == 1) {
                    // Updates the single row by primary key straight through the database, not
                    // through a load-and-save of the entity.
                    String sql = "update t_eb_reportshare set fislook = 'A' where fid = ?";
                    DB.execute(BgBaseConstant.epm, sql, new Object[]{pkId});
                }

            }
        }
    }

    /**
     * Renames the keys to the ones the multi-dim form reads. For example, model 100 becomes
     * KEY_MODEL_ID "100", and the values are turned into strings.
     */
    private void replaceParamKey(Map<String, Object> customParams) {
        replaceParamKey(customParams, "model", "KEY_MODEL_ID");
        replaceParamKey(customParams, "dataset", "eb_dataset");
        replaceParamKey(customParams, "schemeId", "eb_diffanalyzescheme");
    }

    /**
     * A missing or null value removes the old key and adds no new one.
     */
    private void replaceParamKey(Map<String, Object> customParams, String preKey, String nextKey) {
        Object value = customParams.remove(preKey);
        if (value != null) {
            customParams.put(nextKey, String.valueOf(value));
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        String nodeId = getPageCache().get("nodeId");
        QFilter qFilter = getQFilter(nodeId);
        setFilterEvent.getQFilters().add(qFilter);

    }

    /**
     * An empty node id filters on model only, without the tab and user conditions. Otherwise the
     * id is split on "_": two parts means part two is a biz model id whose datasets are used, and
     * three parts means part three is a single dataset id. Parts that are not numbers make
     * Long.valueOf throw NumberFormatException.
     */
    private QFilter getQFilter(String nodeId) {
        QFilter qFilter = new QFilter("modelid", "=", this.getModelId());
        if (StringUtils.isEmpty(nodeId)) {
            return qFilter;
        }
        List<Long> datasetIds = null;
        String[] nodeValueArr = nodeId.split("_");
        int len = nodeValueArr.length;
        if (len == 2) {
            Long bizModelId = Long.valueOf(nodeValueArr[1]);
            datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelId);
        } else if (len == 3) {
            Long datasetId = Long.valueOf(nodeValueArr[2]);
            datasetIds = new ArrayList<>(16);
            datasetIds.add(datasetId);
        }
        Long userId = UserUtils.getUserId();
        // An empty dataset list from the biz model adds no dataset condition, so every dataset of
        // the model matches.
        if (datasetIds != null && datasetIds.size() > 0) {
            qFilter.and(new QFilter("dataset", "in", datasetIds));
        }
        String currentTab = this.<Tab>getControl(LEFT_TAB).getCurrentTab();
        if (RECEIVE_SHARE_TAB.equals(currentTab)) {
            qFilter.and(new QFilter("receiver", "=", userId));
            qFilter.and(new QFilter("sharestatus", "=", "A"));
        } else {
            qFilter.and(new QFilter("sharers", "=", userId));
        }
        // "0" allows both template types, ids starting with "multidim" get M, and all others get
        // E. For example, "multidim_5_9" filters on dataset 9 with type M.
        if(!"0".equals(nodeId)){
            if (nodeId.startsWith("multidim")) {
                qFilter.and(new QFilter("templatetype", "=", "M"));
           }else{
                qFilter.and(new QFilter("templatetype", "=", "E"));
           }
        }else{
            List<String> templateTypeList = new ArrayList<>(2);
            templateTypeList.add("M");
            templateTypeList.add("E");
            qFilter.and(new QFilter("templatetype", "in", templateTypeList));
        }
        return qFilter;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "searchbefore":
                searchMove(true);
                break;
            case "searchnext":
                searchMove(false);
                break;
            default:
                break;
        }
    }

    /**
     * When the current node is not among the hits, it jumps to the first hit; otherwise it steps
     * one place. For example, with hits a, b, c and node b current, next focuses c, and next again
     * gives index 3 and the boundary tip.
     */
    private void searchMove(boolean isBefore) {
        String curNodeId = getPageCache().get("nodeId");
        String searchInfo = getPageCache().get("searchInfo");
        if (StringUtils.isEmpty(searchInfo)) {
            return;
        }
        List<String> searchList = SerializationUtils.fromJsonString(searchInfo, List.class);
        if (searchList.size() == 0) {
            return;
        }
        int index = getCurSearchIndex(searchList, curNodeId);
        if (index == -1) {
            focusNode(searchList.get(0));
        } else {
            if (isBefore) {
                index--;
            } else {
                index++;
            }
            if (index < 0 || index >= searchList.size()) {
                getView().showTipNotification(ResManager.loadKDString("已经是第一个或者最后一个，无法继续查找", "ExecuteAnalyseReportShareListPlugin_10", "epm-eb-formplugin", new Object[0]));
                return;
            }
            focusNode(searchList.get(index));
        }
    }

    /**
     * Linear scan that returns -1 when the node is absent, including when no node id is cached.
     */
    private int getCurSearchIndex(List<String> searchList, String curNodeId) {
        for (int i = 0; i < searchList.size(); i++) {
            String searchInfo = searchList.get(i);
            if (searchInfo.equals(curNodeId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Blank text is ignored. Hits come in tree preorder, are cached for the step buttons, and the
     * first hit is focused unless it is already the current node.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        if (StringUtils.isEmpty(text)) {
            return;
        }
        TreeNode root = this.getRoot();
        if (root == null) {
            return;
        }
        List<String> searInfos = getSearchInfo(root, text);
        if (searInfos.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "ExecuteAnalyseReportShareListPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 存放搜索信息
        this.getPageCache().put("searchInfo", SerializationUtils.toJsonString(searInfos));
        String curNodeId = getPageCache().get("nodeId");
        String result = searInfos.get(0);
        if (!result.equals(curNodeId)) {
            this.focusNode(result);
        }
    }

    /**
     * 获取根节点
     */
    private TreeNode getRoot() {
        // A missing cache entry throws KDBizException, so the null checks in the callers never see
        // a missing root from this path.
        String rootJson = this.getPageCache().get("root");
        if (StringUtils.isEmpty(rootJson)) {
            throw new KDBizException(ResManager.loadKDString("获取根节点信息失败", "ExecuteAnalyseReportShareListPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
        return SerializationUtils.fromJsonString(rootJson, TreeNode.class);
    }

    /**
     * 获取查找目标
     */
    private List<String> getSearchInfo(TreeNode node, String text) {
        // Preorder collection: a node's own id comes before its children's, and the match is a
        // case-sensitive substring test on the node text.
        List<String> searchInfos = new ArrayList<>(16);
        String nodeText = node.getText();
        if (nodeText.contains(text)) {
            searchInfos.add(node.getId());
        }
        List<TreeNode> children = node.getChildren();
        if (children == null || children.size() == 0) {
            return searchInfos;
        } else {
            children.forEach(e -> searchInfos.addAll(getSearchInfo(e, text)));
        }
        return searchInfos;
    }

    /**
     * 定位到指定节点并刷新列表
     */
    private void focusNode(String nodeId) {
        // Looks the id up in the cached root rather than the tree control, then simulates a click
        // so the list follows, and moves the tree focus.
        TreeNode root = this.getRoot();
        if (root == null) {
            return;
        }
        TreeNode treeNode = root.getTreeNode(nodeId, 5);
        TreeNodeEvent evt = new TreeNodeEvent(this, treeNode.getParentid(), treeNode.getId());
        this.treeNodeClick(evt);
        TreeView treeView = getControl(TREEVIEWAP);
        treeView.focusNode(treeNode);
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }

    /**
     * 前置F7 input事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Ignores every property except the model field.
        String name = event.getProperty().getName();
        if (!MODEL.equals(name)) {
            return;
        }
        ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        addSpecialParam(showP);
        Object source = event.getSource();
        if (source instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) source;
            // Typed input, as opposed to clicking the F7 button, is limited to the model ids from
            // ModelUtil and to the current app's model filter.
            if (!basedataEdit.isF7Click()) {
                Set<Long> ids = ModelUtil.getModelIds(getView(), false);
                qs.add(new QFilter("id", "in", ids));
                qs.add(ModelUtil.getModelQfilterByApp(getView()));
                event.setFormShowParameter(showP);
            }
        }
    }

    /**
     * Returns null, so no special entity is supplied.
     */
    public String getBGRPSpecialEntity() {
        return null;
    }

    /**
     * Delegates to getAppIdFromMsgCentral4BGRP with the same arguments.
     */
    public String getAppIdFromMsgCentral(String appId, Long modelId) {
        return getAppIdFromMsgCentral4BGRP(appId, modelId);
    }
}
