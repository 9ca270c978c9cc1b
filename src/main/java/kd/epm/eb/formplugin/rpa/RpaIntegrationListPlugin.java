/*
 * Drives the list page for RPA integration schemes. The selected model id is kept in the page
 * cache under "KEY_MODEL_ID". For that model it builds a category tree, and it filters the bill
 * list by model and by the focused category, optionally with its descendants. Toolbar items,
 * category buttons and row hyperlinks open modal or tab forms, or call the DAOs to copy, delete,
 * move, enable or disable schemes. Most actions first pass `validator`, which needs a cached
 * model, and the check methods throw KDBizException to stop an action before any dialog or DAO
 * call. Child forms and confirm dialogs report back through `closedCallBack` and
 * `confirmCallBack`, keyed by the action ids declared below.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaIntegrationAttachmentDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCateDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.rpa.entity.RpaIntegration;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.integrationcate.IntegrationCateTree;
import kd.epm.eb.common.tree.integrationcate.IntegrationCateTreeBuild;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/***
 * RPA集成方案界面的列表界面控制
 */
public class RpaIntegrationListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(RpaIntegrationListPlugin.class);

    /** 树控件标识 */
    private static final String CATE_TREE = "catetree";

    /**
     * Key of the page field whose boolean value decides whether the list also shows schemes of the
     * focused category's descendants; a change to it only refreshes the list.
     */
    private static final String TREE_CHECK_BOX = "treecheckbox";

    /** 关闭RPA集成方案表单后回调标识 */
    private static final String INTEGRATION_CLOSE_CALLBACK = "integrationCloseCallback";

    /** 关闭方案分类表单后回调标识 */
    private static final String INTEGRATION_CATE_CLOSE_CALLBACK = "integrationCateCloseCallback";

    /** 关闭方案移动表单后回调标识 */
    private static final String INTEGRATION_MOVE_CLOSE_CALLBACK = "integrationMoveCloseCallback";

    /** 删除方案分类确认框回调标识 */
    private static final String DELETE_CATE_CONFIRM = "deleteCateConfirm";

    /** 删除RPA集成方案确认框回调标识 */
    private static final String DELETE_RPA_INTEGRATION_CONFIRM = "deleteRpaIntegrationConfirm";


    /**
     * Picks the initial model through UserSelectUtil. When there is none, the list gets a filter
     * that matches no row and a tip is shown. The cache is never written in that case, so
     * `validator` later blocks every button.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isNull(modelId)) {
            BillList billList = this.getView().getControl("billlistap");
            // The condition 1 != 1 is false for every row, so the list stays empty instead of
            // listing schemes from any model.
            billList.setFilter(new QFilter("1", "!=", 1));
            this.getView().showTipNotification(ResManager.loadKDString("请新增体系。", "RpaIntegrationListPlugin_1", "epm-eb-formplugin"));
            return;
        }

        this.getModel().setValue("model", modelId);
        // The cache must be written before the refresh, because `refreshTree` and
        // `getBillListQFilter` read the model id back from the page cache, not from the field.
        cacheModelId(modelId);
        refreshTreeAndBillListData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The comparison is on the exact class, so a view of a subclass of FormView gets no
        // toolbar item listener.
        if (this.getView().getClass().equals(FormView.class)) {
            this.addItemClickListeners("toolbarap");
        }
        this.addClickListeners("btn_addcate","btn_deletecate","btn_modifycate");

        BasedataEdit basedataEdit = this.getControl("model");
        // The model control may be absent from the page, so the F7 listener is attached only when
        // it exists.
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }

        //集成方案分类树节点事件
        TreeView tview = this.getControl(CATE_TREE);
        // A node click only refreshes the list; the new filter picks up the clicked category
        // because `getBillListQFilter` reads the tree's focus state.
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                refreshBillList();
            }
        });

        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        // The tree checkbox only reloads the list, while a model change rebuilds the tree as well.
        switch (key) {
            case TREE_CHECK_BOX:
                refreshBillList();
                break;
            case "model":
                Long modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
                // A cleared model field is put back to the cached model id, and nothing is
                // refreshed.
                if (IDUtils.isNull(modelId)) {
                    this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
                    return;
                }

                // Picking the model that is already cached is a no-op, which avoids rebuilding the
                // tree and resetting its focus to the root.
                if (modelId.equals(IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID")))) {
                    return;
                }

                // The user's choice is saved first, then cached, then the tree and list are
                // rebuilt for the new model in that order.
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                cacheModelId(modelId);
                refreshTreeAndBillListData();
                break;
        }
    }

    /**
     * Returns 0 when nothing is cached, which makes the list filter model = 0. The parse succeeds
     * for values written by `cacheModelId`, because they come from Long.toString.
     */
    @Override
    public Long getModelId() {
        long modelId = 0L;
        String model = (String)this.getPageCache().get("KEY_MODEL_ID");
        if (model != null) {
            modelId = Long.parseLong(model);
        }

        return modelId;
    }

    /**
     * 字段过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds the same filter that `refreshBillList` sets, so loads started by the platform show
        // the same rows as explicit refreshes, ordered by id.
        super.setFilter(e);
        e.getQFilters().add(getBillListQFilter());
        e.setOrderBy("id");
    }

    /**
     * Narrows the model F7 lookup to the models that ModelUtil allows for this view. It keeps any
     * filters the control already carries and starts an empty list when the control has none.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            if (this.getControl("model") == null) {
                return;
            }
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit)this.getControl("model")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }


    /**
     * 按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Permission is checked for every item key before `validator`. Each check* call in the
        // cases below throws KDBizException, which ends the handler before any later step runs.
        super.itemClick(evt);

        checkPermission(this.getView(), evt.getItemKey());
        if (!validator()) {
            return;
        }

        String key = evt.getItemKey();

        BillList billList = this.getControl("billlistap");
        // The selection is read once here for the checks; `deleteRpaIntegration` and
        // `modifyRpaIntegrationStatus` read it again when they run.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        switch (key) {
            case "btn_add":
                openIntegrationPage(null);
                break;
            case "btn_copy":
                copyRpaIntegration();
                break;
            case "btn_delete":
                // Deletion is allowed only if rows are selected, none is enabled, and none is
                // referenced by an RPA scheme. The actual delete waits for Yes in
                // `confirmCallBack`.
                checkIsSelectData(selectedRows);
                checkDataIsExistedEnable(selectedRows);
                // Passes a null status here and ENABLE in the disable case. How the status narrows
                // the reference check is up to RpaSchemeDao.
                checkByRpaSchemeRef(selectedRows, null);
                this.getView().showConfirm(ResManager.loadKDString("确认删除数据？", "RpaIntegrationListPlugin_22", "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_RPA_INTEGRATION_CONFIRM, this));
                break;
            case "btn_move":
                checkIsSelectData(selectedRows);
                openIntegrationMovePage(selectedRows);
                break;
            case "btn_enable":
                // Enabling has no reference check; `modifyRpaIntegrationStatus` instead filters
                // out schemes whose sheet mappings are missing or not yet effective.
                checkIsSelectData(selectedRows);
                modifyRpaIntegrationStatus(RpaConstants.Status.ENABLE);
                break;
            case "btn_disable":
                checkIsSelectData(selectedRows);
                checkByRpaSchemeRef(selectedRows, RpaConstants.Status.ENABLE);
                modifyRpaIntegrationStatus(RpaConstants.Status.DISABLE);
                break;
            case "btn_refresh":
                refreshBillList();
                break;
            case "btn_sheetmapping":
                checkIsSelectOneData(selectedRows);
                openSheetMapping(selectedRows);
                break;
            case "btn_entity":
                checkIsSelectOneData(selectedRows);
                // `checkIsSelectOneData` has already ensured exactly one row, so get(0) is the
                // only selected scheme.
                openEntityPage(IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue()));
                break;
        }
    }

    /**
     * 方案分类的新增，删除，修改点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Handles the three category buttons, all of which act on the focused tree node, so a
        // focused node is required before any of them runs.
        super.click(evt);

        Control c = (Control)evt.getSource();
        if (!validator()) {
            return;
        }

        TreeView treeView = this.getControl(CATE_TREE);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条方案分类。", "RpaIntegrationListPlugin_2", "epm-eb-formplugin"));
            return;
        }

        // The key is lower-cased before matching, so the case labels must stay lower case.
        switch (c.getKey().toLowerCase()) {
            case "btn_addcate": // 新增方案分类
                openIntegrationCatePage(nodeId, true);
                break;
            case "btn_deletecate": // 删除方案分类
                // The root category can never be deleted; see `isRootCatalog` for how the root is
                // detected.
                if (isRootCatalog(nodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。", "RpaIntegrationListPlugin_4", "epm-eb-formplugin"));
                    return;
                }

                // Throws before the confirm dialog if the category or any descendant still holds a
                // scheme, so the dialog is shown only for categories that can be deleted.
                checkIsCateAndSubCateExistedIntegration();
                this.getView().showConfirm(ResManager.loadKDString("方案分类及子分类将被删除，是否继续删除？", "RpaIntegrationListPlugin_5", "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_CATE_CONFIRM, this));
                break;
            case "btn_modifycate": // 修改方案分类
                openIntegrationCatePage(nodeId, false);
                break;
        }
    }

    /**
     * RPA字段列点击事件，打开RPA集成方案弹框页面
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // The listener is registered on billlistap only, so the event is cast to the bill list
        // variant. The clicked row's primary key opens the scheme form in edit mode.
        super.hyperLinkClick(e);

        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)e;
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();

        Object pkId = currentRow.getPrimaryKeyValue();
        openIntegrationPage(IDUtils.toLong(pkId));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the list's default hyperlink handling, leaving `hyperLinkClick` to open the
        // modal scheme form.
        args.setCancel(true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case INTEGRATION_CLOSE_CALLBACK: // 关闭RPA集成方案的新增或修改页面，刷新列表
                // The scheme form returns a Long id. The list reloads only when that id is
                // non-empty, so closing the form without a result leaves the list and its
                // selection as they were.
                Long returnData = (Long)closedCallBackEvent.getReturnData();
                if (IDUtils.isNotEmptyLong(returnData)) {
                    refreshBillList();
                }
                break;
            case INTEGRATION_CATE_CLOSE_CALLBACK: // 关闭方案分类新增或修改页面，刷新树和列表
                // The category form returns a list whose first element is the category to focus. A
                // null or empty list means nothing changed, so the tree is left alone.
                List<Long> ids = closedCallBackEvent.getReturnData() == null ? null : (ArrayList)closedCallBackEvent.getReturnData();
                if (ids == null || ids.size() <= 0) {
                    return;
                }
                Long nodeId = ids.get(0);
                refreshTreeById(String.valueOf(nodeId));
                break;
            case INTEGRATION_MOVE_CLOSE_CALLBACK:
                // The move form returns the target category id as a string, and the tree is
                // rebuilt with that node focused.
                String movedNodeId = closedCallBackEvent.getReturnData() == null ? null : (String)closedCallBackEvent.getReturnData();
                if (StringUtils.isNotEmpty(movedNodeId)) {
                    refreshTreeById(movedNodeId);
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String callBackId = e.getCallBackId();
        // The two ids are tested independently, and each action runs only when the dialog result
        // is Yes.
        if (callBackId.equals(DELETE_CATE_CONFIRM) && e.getResult().equals(MessageBoxResult.Yes)) {
            deleteRpaIntegrationCate();
        }

        if (callBackId.equals(DELETE_RPA_INTEGRATION_CONFIRM) && e.getResult().equals(MessageBoxResult.Yes)) {
            deleteRpaIntegration();
        }
    }

    /**
     * 刷新列表
     */
    private void refreshBillList() {
        // Clearing the selection stops rows chosen under the old filter from being acted on after
        // the reload.
        BillList billList = this.getView().getControl("billlistap");
        billList.setFilter(getBillListQFilter());
        billList.setOrderBy("id");
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * 构造数据过滤器
     */
    private QFilter getBillListQFilter() {
        // Builds model = cached id and, when a tree node is focused, ANDs in a category condition.
        // For example, with model 5 and focus 100 unchecked, the filter is model = 5 and cateid =
        // 100. With the checkbox ticked it becomes cateid in the ids that the tree model returns
        // for node 100.
        QFilter qFilter = new QFilter("model", "=", getModelId());

        String focusNodeId = ((TreeView) this.getControl(CATE_TREE)).getTreeState().getFocusNodeId();
        if (focusNodeId != null) {
            // Boolean.parseBoolean yields true only for the text "true", in any case, so any other
            // value counts as unchecked.
            boolean isAllChild = Boolean.parseBoolean(this.getModel().getValue(TREE_CHECK_BOX).toString());
            QFilter qFilter1 = new QFilter("cateid", "=",  IDUtils.toLong(focusNodeId));
            if(isAllChild){
                // The tree model is read back from the page cache, so `refreshTree` must have run
                // for the current model before this branch is reached.
                TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache());
                List<Long> childrenIds = treeModel.seekChildrenByGivenNodeIds(Long.parseLong(focusNodeId), true);
                qFilter1 = new QFilter("cateid", "in", childrenIds);
            }
            qFilter = qFilter.and(qFilter1);
        }
        return qFilter;
    }

    /**
     * 将体系id存进缓存
     */
    private void cacheModelId(Long modelId) {
        // The id must not be null; every caller checks for a null id before calling.
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
    }

    /**
     * 从缓存里获取体系id
     */
    private Long getModelIdFromCache() {
        // Reads the same key as `getModelId` but converts through IDUtils.toLong instead of
        // Long.parseLong.
        return IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"));
    }

    /**
     * The tree is rebuilt first because `refreshTree` refocuses the root node, and the list filter
     * then reads that focus.
     */
    private void refreshTreeAndBillListData() {
        refreshTree();
        refreshBillList();
    }

    /**
     * Loads the model's category hierarchy and renders it into the tree control. It stores the
     * rendered node as JSON under "treeCacheName" and clears any cached search state, so searches
     * do not run over the old tree. It also caches the tree model for `TreeModel.toTreeModel` and
     * focuses the root. The model is returned so `refreshTreeById` can look up nodes without
     * reading the cache again.
     */
    private TreeModel<IntegrationCateTree> refreshTree() {
        TreeView treeview = this.getControl(CATE_TREE);
        Long modelId = getModelIdFromCache();
        IntegrationCateTree root = IntegrationCateTreeBuild.getIntegrationCateTree(modelId);
        TreeModel<IntegrationCateTree> treeModel = new TreeModel(root);
        TreeNode treeNode = treeModel.buildEntryTree(treeview);

        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(treeNode));
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam());

        treeModel.cache2page(this.getPageCache());
        treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()), null));

        return treeModel;
    }

    private void refreshTreeById(String nodeId) {
        TreeModel<IntegrationCateTree> treeModel = refreshTree();
        // The node's parent id is needed because focusNode is given a TreeNode built from parent
        // id and node id. A node without a parent is passed a null parent id.
        ITreeNode<Object> currentNode = treeModel.searchByNodeId(IDUtils.toLong(nodeId));
        String parentId = currentNode.getParent() == null ? null : currentNode.getParent().getId().toString();

        TreeView treeview = getControl(CATE_TREE);
        treeview.focusNode(new TreeNode(parentId, nodeId, null));

        //刷新列表
        refreshBillList();
    }

    /**
     * 打开RPA集成方案弹框表单页面
     */
    private void openIntegrationPage(Long pkId) {
        // Serves both add (null pkId) and edit. A focused category is required in both cases. Only
        // a new scheme receives the model id and the focused category as custom params; an
        // existing one is opened by its primary key in EDIT status.
        if (!validator()) {
            return;
        }

        Long modelId = getModelIdFromCache();
        TreeView treeView = this.getControl(CATE_TREE);
        String cateId = treeView.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(cateId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条方案分类。", "RpaIntegrationListPlugin_2", "epm-eb-formplugin"));
            return;
        }

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_rpa_integration");
        CloseCallBack closeCallBack = new CloseCallBack(this, INTEGRATION_CLOSE_CALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("RPA集成方案", "RpaIntegrationListPlugin_3",
                "epm-eb-formplugin"));

        if (IDUtils.isNotEmptyLong(pkId)) {
            showParameter.setPkId(pkId);
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("KEY_MODEL_ID", modelId);
            showParameter.setCustomParam("key_cate_id", cateId);
        }

        this.getView().showForm(showParameter);
    }

    private void openIntegrationMovePage(ListSelectedRowCollection selectedRows) {
        // Collects the primary keys of the selected schemes so the move form can move them
        // together.
        List<Long> ids = selectedRows.stream()
                .map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());

        String nodeId = ((TreeView) this.getControl(CATE_TREE)).getTreeState().getFocusNodeId();
        TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache());
        // Moving needs at least one category below the root. A tree with only the root, or no
        // cached tree, gets a tip and no form.
        if (treeModel == null || treeModel.getRoot() == null || treeModel.getRoot().getChildren().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("无法移动到对应的方案分类，请新增方案分类。", "RpaIntegrationListPlugin_29", "epm-eb-formplugin"));
            return;
        }

        Long modelId = getModelIdFromCache();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rpa_integration_move");
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("cateId", nodeId);
        showParameter.setCustomParam("integrationId", ids);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, INTEGRATION_MOVE_CLOSE_CALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开方案分类弹框表单页面
     */
    private void openIntegrationCatePage(String nodeId, boolean isAddNew) {
        // Every category form receives the model id. For add, the focused node becomes the parent
        // and id 0 marks a new record. For modify, the root is refused and the focused node's id
        // is opened for editing.
        Map<String, Object> params = new HashMap<>();
        Long modelId = getModelIdFromCache();
        params.put("model", modelId);
        CloseCallBack closeCallBack = new CloseCallBack(this, INTEGRATION_CATE_CLOSE_CALLBACK);
        if (isAddNew) {
            long id = Long.parseLong(nodeId);
            params.put("parent", id);
            showRpaIntegrationCateForm(params, closeCallBack, 0L);
        } else {
            if (isRootCatalog(nodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不允许修改。", "RpaIntegrationListPlugin_9", "epm-eb-formplugin"));
                return;
            }
            long id = Long.parseLong(nodeId);
            showRpaIntegrationCateForm(params, closeCallBack, id);
        }
    }

    /**
     * 显示方案分类表单
     */
    private void showRpaIntegrationCateForm(Map<String, Object> params, CloseCallBack closeCallBack, long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("eb_rpa_integration_cate");

        // An id of 0 sets neither pk nor status, so the form is opened without a record to edit.
        if (id != 0L) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }

        if (params.size() > 0) {
            param.setCustomParams(params);
        }

        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }

        this.getView().showForm(param);
    }

    /**
     * Returns false and shows a tip when no model id is cached. That happens only when
     * `afterCreateNewData` found no model, so every guarded action is blocked until one exists.
     */
    private boolean validator() {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请新增体系。","RpaIntegrationListPlugin_1",
                    "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 判断是否是根目录
     */
    private boolean isRootCatalog(String nodeId) {
        // With no cached tree the node is treated as root, which blocks both delete and modify. A
        // node that is not found returns false. A node counts as root when it has no parent or its
        // parent id is 0.
        TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache());
        if (treeModel == null) {
            return true;
        }

        ITreeNode treeNode =  (ITreeNode) treeModel.searchByNodeId(Long.parseLong(nodeId));
        return treeNode != null && (treeNode.getParent() == null || treeNode.getParent().getId().longValue() == 0L);
    }

    private void deleteRpaIntegration() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The selection is read again at confirm time; an empty selection makes the method return
        // before deleting or logging.
        List<Long> ids = selectedRows.stream()
                .map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        RpaIntegrationDao.getInstance().delete(ids);

        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "RpaIntegrationListPlugin_6", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("RPA集成方案id:%1$s删除成功。",
                "RpaIntegrationListPlugin_10", "epm-eb-formplugin");
        // The ids are logged as the single text of the list, such as "[1, 2]", filling %1$s in the
        // message.
        writeLogWithEntityNumber(getView().getModel().getDataEntityType().getName(), null, "delete", opName, opDesc, new String[] {ids.toString()});

        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "RpaIntegrationListPlugin_7", "epm-eb-formplugin"));
        refreshBillList();
    }

    private void deleteRpaIntegrationCate() {
        // Deletes the focused category together with all its descendants.
        // `checkIsCateAndSubCateExistedIntegration` already ran on the same ids before the dialog
        // was shown.
        RpaIntegrationCateDao.getInstance().deleteById(getCurrentCateChildIds());

        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "RpaIntegrationListPlugin_6", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("方案分类已删除。",
                "RpaIntegrationListPlugin_8", "epm-eb-formplugin");
        writeLogWithEntityNumber(getView().getModel().getDataEntityType().getName(), null, "delete", opName, opDesc, null);

        // The tree is rebuilt because the deleted nodes no longer exist. `refreshTree` refocuses
        // the root, so the list then shows root-level schemes.
        refreshTree();
        refreshBillList();

        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "RpaIntegrationListPlugin_7", "epm-eb-formplugin"));
    }

    /**
     * Needs a focused node id that parses as a long; both callers reach this only after `click`
     * has confirmed that a node is focused. The ids come from the cached tree model, not from the
     * database.
     */
    private List<Long> getCurrentCateChildIds() {
        TreeView tree = this.getControl(CATE_TREE);
        TreeModel treemodel = TreeModel.toTreeModel(this.getPageCache());
        ITreeNode currentTreeNode = (ITreeNode) treemodel.searchByNodeId(Long.parseLong(tree.getTreeState().getFocusNodeId()));
        List<Long> childIds = treemodel.seekChildrenByGivenNodeIds(currentTreeNode.getId(), true);
        return childIds;
    }

    /**
     * 复制RPA集成方案
     */
    private void copyRpaIntegration() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // Unlike the check* methods, a wrong selection here shows a tip and returns instead of
        // throwing.
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行要复制的数据。", "RpaIntegrationListPlugin_11", "epm-eb-formplugin"));
            return;
        }
        Long id = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());
        // The copy is made by the DAO, and the list reload afterwards makes it visible.
        RpaIntegrationDao.getInstance().copyRpaIntegration(id);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("复制", "RpaIntegrationListPlugin_12", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("RPA集成方案id：%1$s复制成功。",
                "RpaIntegrationListPlugin_13", "epm-eb-formplugin");
        writeLogWithEntityNumber(getView().getModel().getDataEntityType().getName(), null,"copy", opName, opDesc, ObjUtils.getStringArray(id));
        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "RpaIntegrationListPlugin_14", "epm-eb-formplugin"));
        refreshBillList();
    }


    /**
     * 校验方案分类和子分类是否存在RPA集成方案，存在则不能删除
     */
    private void checkIsCateAndSubCateExistedIntegration() {
        // Checks the focused category plus all its descendants in a single DAO call.
        if (RpaIntegrationDao.getInstance().queryExistedIntegrationByCateId(getCurrentCateChildIds())) {
            throw new KDBizException(ResManager.loadKDString("该目录及子目录存在RPA集成方案，不能被删除。", "RpaIntegrationListPlugin_26", "epm-eb-formplugin"));
        }
    }

    /**
     * 校验是否选择了数据
     */
    private void checkIsSelectData(ListSelectedRowCollection selectedRows) {
        if (selectedRows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择数据。", "RpaIntegrationListPlugin_23", "epm-eb-formplugin"));
        }
    }

    /**
     * 校验是否只选择一个方案
     */
    private void checkIsSelectOneData(ListSelectedRowCollection selectedRows) {
        if (selectedRows.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("请选择方案。", "RpaIntegrationListPlugin_24", "epm-eb-formplugin"));
        }
    }

    /**
     * 判断集成方案当前状态
     */
    private void checkDataIsExistedEnable(ListSelectedRowCollection selectedRows) {
        // The whole delete is refused if any one selected scheme has a status equal to ENABLE's
        // value.
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        DynamicObjectCollection dynamicObjects = RpaIntegrationDao.getInstance().queryStatus(ids);
        if (dynamicObjects.stream().anyMatch(dynamicObject -> RpaConstants.Status.ENABLE.getValue().equals(dynamicObject.getString("status")))) {
            throw new KDBizException(ResManager.loadKDString("RPA集成方案已启用，无法删除。", "RpaIntegrationListPlugin_21", "epm-eb-formplugin"));
        }
    }

    private void checkByRpaSchemeRef(ListSelectedRowCollection selectedRows, RpaConstants.Status status) {
        // The status argument is passed through unchanged to RpaSchemeDao; the same message covers
        // both delete and disable.
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        if (RpaSchemeDao.getInstance().checkRpaIntegrationByRef(ids, status)) {
            throw new KDBizException(ResManager.loadKDString("RPA集成方案已被RPA机器人引用，无法删除或禁用。", "RpaIntegrationListPlugin_27", "epm-eb-formplugin"));
        }
    }

    /**
     * 返回表格映射无数据或存在未生效数据的方案id
     */
    private List<Long> checkSheetEffectStatus(List<Long> ids) {
        // Loads every sheet-mapping row for the given schemes and groups them per id by
        // "rpainte.id". A scheme is returned when it has no rows at all or any row is
        // NONEFFECTIVE. For example, ids [1, 2] with two effective rows for 1 and none for 2
        // return [2].
        DynamicObject[] dynamicObjects = RpaIntegrationSheetDao.getInstance().queryStatusByRpaIntegration(ids);
        List<Long> removeIds = new ArrayList<>(ids.size());
        ids.forEach(id -> {
            List<DynamicObject> filter = Arrays.stream(dynamicObjects).filter(dynamicObject -> id.equals(dynamicObject.getLong("rpainte.id"))).collect(Collectors.toList());
            if (filter.isEmpty() || filter.stream().anyMatch(dynamicObject -> RpaConstants.EffectStatus.NONEFFECTIVE.getValue().equals(dynamicObject.getString("effectstatus")))) {
                removeIds.add(id);
            }
        });
        return removeIds;
    }

    /**
     * 修改RPA集成方案的状态
     *
     * @param status RpaConstants.Status.ENABLE启用，RpaConstants.Status.DISABLE禁用
     */
    private void modifyRpaIntegrationStatus(RpaConstants.Status status) {
        // Enabling drops the schemes that `checkSheetEffectStatus` returns, updates the rest and
        // shows a tip if any were dropped, then logs the remaining ids. Disabling updates all
        // selected schemes. Both paths end with a list reload.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> ids = selectedRows.stream().map(v-> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        if (status == RpaConstants.Status.ENABLE) {
            List<Long> removeIds = checkSheetEffectStatus(ids);
            if (!removeIds.isEmpty()) {
                // Only the remaining schemes are enabled and logged; the dropped ones keep their
                // current status.
                ids.removeAll(removeIds);
                RpaIntegrationDao.getInstance().updateStatus(status, ids);
                this.getView().showTipNotification(ResManager.loadKDString("RPA集成方案无法启用，表格映射无数据或数据未全部生效。", "RpaIntegrationListPlugin_28", "epm-eb-formplugin"));
            } else {
                RpaIntegrationDao.getInstance().updateStatus(status, ids);
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "RpaIntegrationListPlugin_17", "epm-eb-formplugin"));
            }
            MultiLangEnumBridge opName = new MultiLangEnumBridge("启用", "RpaIntegrationListPlugin_15", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("RPA集成方案id：%1$s启用成功。",
                    "RpaIntegrationListPlugin_16", "epm-eb-formplugin");
            // The id list is logged as one string such as "[1, 3]", not one entry per id.
            writeLogWithEntityNumber(getView().getModel().getDataEntityType().getName(), null,"enable", opName, opDesc, ObjUtils.getStringArray(ids.toString()));
        }

        if (status == RpaConstants.Status.DISABLE) {
            RpaIntegrationDao.getInstance().updateStatus(status, ids);

            MultiLangEnumBridge opName = new MultiLangEnumBridge("禁用", "RpaIntegrationListPlugin_18", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("RPA集成方案id：%1$s禁用成功。",
                    "RpaIntegrationListPlugin_19", "epm-eb-formplugin");
            writeLogWithEntityNumber(getView().getModel().getDataEntityType().getName(), null,
                    "disable", opName, opDesc, ObjUtils.getStringArray(ids.toString()));

            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "RpaIntegrationListPlugin_20", "epm-eb-formplugin"));
        }
        refreshBillList();
    }

    /**
     * 打开表格映射主子表
     */
    private void openSheetMapping(ListSelectedRowCollection selectedRows) {
        // 获取选中的方案
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        // 判断当前选中的方案中是否有附件
        boolean isExcelImport = RpaIntegrationAttachmentDao.getInstance().checkAttachmentExisted(IDUtils.toLong(primaryKeyValue));
        // 无附件则提示
        if(!isExcelImport){
            // The sheet mapping page needs an uploaded attachment on the scheme, so a scheme
            // without one is rejected here.
            throw new KDBizException(ResManager.loadKDString("RPA集成方案无附件，无法打开表格映射界面。", "RpaIntegrationListPlugin_25", "epm-eb-formplugin"));
        }
        // 获取选中方案的业务模型
        Long bizModel = RpaIntegrationDao.getInstance().queryBizModel(IDUtils.toLong(primaryKeyValue));
        // The page id combines this page's id, the scheme key and a fixed suffix. Opening the same
        // scheme again from this page therefore finds and activates the existing tab instead of
        // creating a new one.
        String pageId = this.getView().getPageId()+primaryKeyValue+"actionSheetMapping";
        IFormView view = this.getView();
        IFormView mainPageView = view.getMainView();
        // Reuses the tab only when the main view exists and already holds that page id; otherwise
        // a new list tab is opened with the model, scheme id and business model as params.
        if ((!ObjectUtils.isEmpty(mainPageView))  && !ObjectUtils.isEmpty(mainPageView.getView(pageId))){
            IFormView childView = mainPageView.getView(pageId);
            childView.activate();
            view.sendFormAction(childView);
        }else{
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("eb_rpa_sheetmapping_list");
            showParameter.setPageId(pageId);
            // 将参数传递给子列表界面：体系id，已选方案的id，业务模型
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            showParameter.setCustomParam("integrationId",primaryKeyValue);
            showParameter.setCustomParam("bizmodel",bizModel);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            IFormView parentView = view.getParentView();
            // Without a parent view the tab is opened from this view. Otherwise it is opened from
            // the parent, and sendFormAction passes the parent's queued actions through this
            // view's response.
            if (ObjectUtils.isEmpty(parentView)){
                this.getView().showForm(showParameter);
            }else{
                parentView.showForm(showParameter);
                view.sendFormAction(parentView);
            }
        }
    }

    /**
     * Loads the scheme to pass its business model id to the entity reference list. The tab's page
     * id is built the same way as in `openSheetMapping` but with the "actionEntity" suffix; the
     * form is shown without looking for an existing tab first.
     */
    private void openEntityPage(Long integrationId){
        RpaIntegration data = RpaIntegrationDao.getInstance().load(integrationId);
        String pageId = this.getView().getPageId()+ integrationId + "actionEntity";
        ListShowParameter lsp = new ListShowParameter();
        lsp.setPageId(pageId);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("eb_rpa_entity_ref");
        lsp.setCustomParam("KEY_MODEL_ID", getModelId());
        lsp.setCustomParam("integrationId",integrationId);
        lsp.setCustomParam("bizmodel",data.getBizModelId());
        this.getView().showForm(lsp);
    }
}
