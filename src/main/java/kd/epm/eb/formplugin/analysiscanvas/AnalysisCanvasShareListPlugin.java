/*
 * Drives a share-record list page for analysis canvases, where a two-child tree switches the bill
 * list between shares the current user received and shares they sent. The clicked node id is kept
 * in the page cache under currNode, and getQFilter reads it both in the list's filter listener and
 * in refreshBillList. Cancelling a share runs from the toolbar click to a confirm dialog, and then
 * confirmCallBack deletes the selected rows, refreshes the list, writes an operate log and
 * notifies the user. Clicking a hyperlink maps the share row to its canvas and opens the design
 * tab, after an edit-lock check held in the cache.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasShareService;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasType;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasControlHelper;

/**
 * 沙盘分享记录
 */
public class AnalysisCanvasShareListPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final String TAB = "tab";
    private static final String TREE_NAME = "treeviewap";
    private static final String CURR_NODE = "currNode";
    private static final String RECEIVE = "receive";
    private static final String SHARE = "share";

    private static final String CONFIRM_CANCEL_SHARE = "confirm_cancel_share";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both buttons start hidden, and the synthetic click in initTree then sets
        // btn_cancelshare's visibility again; btn_del is not shown again anywhere in this class.
        getView().setVisible(false, "btn_cancelshare", "btn_del");
        // initTree must run after the buttons are hidden, because its simulated click sets the
        // cancel button's final visibility.
        initTree();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");

        TreeView treeView = this.getControl(TREE_NAME);
        treeView.addTreeNodeClickListener(this);

        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
        // The listener adds the filter each time the list loads, so the first load already matches
        // the node cached by initTree.
        billList.addSetFilterListener(evt -> evt.getQFilters().add(getQFilter()));
        billList.setOrderBy("id");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getItemKey();
        switch (operationKey) {
            case "btn_cancelshare":
                cancelShare();
                break;
            case "btn_refresh":
                refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        if (nodeId == null) {
            return;
        }
        // The cache must be written before refreshBillList, because getQFilter reads the node from
        // here.
        getPageCache().put(CURR_NODE, nodeId.toString());
        // Cancelling is offered only away from the received node, so a user can withdraw only the
        // shares they sent.
        getView().setVisible(!AnalysisCanvasType.RECEIVE.getValue().equals(nodeId), "btn_cancelshare");
        refreshBillList();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Any result other than Yes, such as Cancel, leaves the records untouched.
        if (MessageBoxResult.Yes.equals(evt.getResult())) {
            if (CONFIRM_CANCEL_SHARE.equals(callBackId)) {
                BillList billList = this.getControl("billlistap");
                // Selected rows are read again at callback time, so the rows deleted are whatever
                // is still selected when the user confirms.
                Object[] pkArray = billList.getSelectedRows().getPrimaryKeyValues();
                AnalysisCanvasShareService.getInstance().delete(pkArray);
                refreshBillList();

                MultiLangEnumBridge opName = new MultiLangEnumBridge("取消分享", "AnalysisCanvasShareListPlugin_4", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("沙盘模拟分享记录ID：%1$s被用户%2$s取消分享成功。", "AnalysisCanvasShareListPlugin_5", "epm-eb-formplugin");
                // The ids are rendered with Arrays.toString, so deleting rows 101 and 102 logs
                // "[101, 102]" next to the user id.
                AnalysisLogService.getInstance().writeOperateLog(getView(), "cacel_share", opName, opDesc, new String[]{Arrays.toString(pkArray), getUserId().toString()});

                getView().showSuccessNotification(ResManager.loadKDString("分享已取消。", "AnalysisCanvasShareListPlugin_1", "epm-eb-formplugin"));
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        // The cast relies on this listener being registered only on the bill list; the share row's
        // key is then mapped to the canvas it refers to.
        Object pkId = ((BillListHyperLinkClickEvent) e).getCurrentRow().getPrimaryKeyValue();
        Long id = AnalysisCanvasShareService.getInstance().queryCanvasId(IDUtils.toLong(pkId));
        openDesignPage(id);
    }

    private void openDesignPage(Long id) {
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(id);
        String status = canvas.getStatus();
        // The edit-lock check runs only for canvases whose status equals SAVE; a canvas in any
        // other status opens directly.
        if (AnalysisCanvasConstants.Status.SAVE.getValue().equals(status)) {
            String userId = String.valueOf(UserUtils.getUserId());
            String userInfo = AnalysisCanvasControlHelper.getUserInfo();

            // The cache entry holds JSON for the user currently editing this canvas, and another
            // user's id there blocks opening.
            String fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);
            JSONObject getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
            if (getUserInfo != null && !getUserInfo.get("userId").equals(userId)) {
                getView().showTipNotification(
                    ResManager.loadResFormat("用户：[%1]正在编辑中，请稍后再试！", "AnalysisCanvasListPlugin_55", "epm-eb-formplugin", getUserInfo.get("userName")));
                return;
            }

            // A per-canvas distributed lock serializes the check-then-claim on the cache entry, so
            // two users cannot both pass the check and claim the canvas.
            DLock dLock = DLock.createReentrant("analysisCanvas:dLock:" + id);
            dLock.fastMode();
            // tryLock returns at once instead of waiting, so a contended lock goes straight to the
            // else branch.
            boolean locked = dLock.tryLock();
            try {
                if (locked) {
                    // The entry is read again under the lock, because another user may have
                    // claimed it between the first check and lock acquisition.
                    fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);
                    getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
                    if (getUserInfo != null && !getUserInfo.get("userId").equals(userId)) {
                        getView().showTipNotification(ResManager.loadResFormat("用户：[%1]正在编辑中，请稍后再试！",
                            "AnalysisCanvasListPlugin_55", "epm-eb-formplugin", getUserInfo.get("userName")));
                        return;
                    }
                    // The current user's info is written as the editor with an expiry of 1800, and
                    // this entry, not the DLock, is what later opens check.
                    CacheServiceHelper.put("analysisCanvas:lock:" + id, userInfo, 1800);
                } else {
                    // If the lock is not obtained, someone else is claiming the canvas at this
                    // moment, so their cached name is shown.
                    fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);
                    getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
                    getView().showTipNotification(ResManager.loadResFormat("用户：[%1]正在编辑中，请稍后再试！",
                        "AnalysisCanvasListPlugin_55", "epm-eb-formplugin", getUserInfo.get("userName")));
                    return;
                }
            } finally {
                // The DLock guards only the check-and-write, so it is released as soon as that
                // block exits.
                dLock.unlock();
            }
        }

        FormShowParameter showParameter = new FormShowParameter();
        IFormView mainView = this.getView().getMainView();
        // The page id combines the form id, the main view's page id (empty when there is none) and
        // the canvas id, for example "eb_analysiscanvas_design_P1_42", so each canvas gets its own
        // page id per main view.
        showParameter.setPageId("eb_analysiscanvas_design" + "_" + (mainView == null ? "" : mainView.getPageId())  + "_" + id);
        showParameter.setFormId("eb_analysiscanvas_design");
        CloseCallBack closeCallBack = new CloseCallBack(this, "openDesignCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadResFormat("沙盘模拟-%1", "AnalysisCanvasListPlugin_3", "epm-eb-formplugin", canvas.getName()));
        showParameter.setCustomParam("id", id);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    /**
     * 初始化树，focus到接收分享节点
     */
    private void initTree() {
        TreeView treeView = this.getControl(TREE_NAME);
        treeView.deleteAllNodes();
        TreeNode root = getRootNode();
        treeView.addNode(root);
        String curNodeId = AnalysisCanvasType.RECEIVE.getValue();
        // 若树节点发生变更，则需要修改此行
        TreeNode focusNode = root.getTreeNode(curNodeId, 5);
        // A synthetic click runs the same path as a user click, so it caches the node, sets the
        // button visibility and refreshes the list.
        TreeNodeEvent evt = new TreeNodeEvent(this, focusNode.getParentid(), focusNode.getId());
        treeNodeClick(evt);
        treeView.focusNode(focusNode);
    }

    private void refreshBillList() {
        BillList billList = this.getView().getControl("billlistap");
        // The filter is set here as well as in the listener, and the selection is cleared so rows
        // picked under the other node cannot feed cancelShare.
        billList.setFilter(getQFilter());
        billList.setOrderBy("id");
        billList.setClearSelection(true);
        billList.refresh();
    }

    private QFilter getQFilter() {
        String currentNode = this.getPageCache().get(CURR_NODE);
        QFilter qFilter;
        // Only the literal "receive" picks the received filter, which keeps successfully shared
        // rows sent to the user; any other value, including null, shows rows where the user is the
        // sharer.
        if (RECEIVE.equals(currentNode)) {
            qFilter = new QFilter("receiver", "=", getUserId());
            qFilter.and("status", "=", AnalysisCanvasConstants.ShareStatus.SUCCESS.getValue());
        } else {
            qFilter = new QFilter("sharers", "=", getUserId());
        }
        return qFilter;
    }

    private void cancelShare() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The guard stops an empty selection from opening the confirm dialog or later deleting
        // nothing.
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中数据。", "AnalysisCanvasShareListPlugin_2", "epm-eb-formplugin"));
            return;
        }
        this.getView().showConfirm(
            ResManager.loadKDString("取消分享后，此沙盘将不会在被分享人的“沙盘列表”和“接收分享”中显示，是否确定取消分享？", "AnalysisCanvasShareListPlugin_3", "epm-eb-formplugin"),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CANCEL_SHARE, this));
    }

    private TreeNode getRootNode() {
        TreeNode root = new TreeNode();
        AnalysisCanvasType all = AnalysisCanvasType.ALL;
        root.setId(all.getValue());
        // 父节点id为空
        root.setParentid("");
        root.setText(all.getName());
        // The root is disabled so it cannot be selected, and only the two child nodes set a
        // filter.
        root.setDisabled(true);

        List<TreeNode> children = new ArrayList<>(16);
        root.setChildren(children);
        addAnalysisCanvasTypes(children);
        return root;
    }

    /**
     * Both children take the ALL value as their parent id, matching the root's id, so they attach
     * under the root.
     */
    private void addAnalysisCanvasTypes(List<TreeNode> children) {
        TreeNode createNode = new TreeNode();
        createNode.setId(AnalysisCanvasType.RECEIVE.getValue());
        createNode.setParentid(AnalysisCanvasType.ALL.getValue());
        createNode.setText(AnalysisCanvasType.RECEIVE.getName());
        children.add(createNode);

        TreeNode privateNode = new TreeNode();
        privateNode.setId(AnalysisCanvasType.SHARE.getValue());
        privateNode.setParentid(AnalysisCanvasType.ALL.getValue());
        privateNode.setText(AnalysisCanvasType.SHARE.getName());
        children.add(privateNode);
    }
}
