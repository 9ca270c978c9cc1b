/*
 * Drives a list page for data collection configuration schemes. A tree groups application records
 * by cloud, and the bill list shows the schemes of the focused application in the chosen model.
 * The model field drives everything: changing it rebuilds the tree and refreshes the list, and
 * getModelId returns 0 when it is empty. Tree state lives in the page cache as Base64-serialized
 * TreeNode objects under "focusNode" and "rootTree"; putFocusNodeAndRootTree writes them, and
 * setFilter, the delete handlers and beforeShowBill read them. Deletes wait for a confirm dialog
 * whose callback id routes the work in confirmCallBack, and added applications come back through
 * closedCallBack under "addCloud".
 */
package kd.epm.eb.formplugin.dataAcquisition.collection;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataGather.service.DataCollectionService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * registerListener makes this instance the listener for the tree, the model F7 field and list
 * hyperlinks; it also gets button, toolbar, close and confirm callbacks.
 */
@SuppressWarnings("all")
public class DataCollectionListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, TreeNodeClickListener, HyperLinkClickListener {

    // 增加日志
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(DataCollectionListPlugin.class);

    /**
     * Serves both as the key of the model F7 field and as the model property name in queries on
     * the record, configuration and execute entities.
     */
    private final static String MODEL = "model";
    private final static String BILLLIST_KEY = "billlistap";
    private final static String MAPCATTREE = "mapcattree";

    /**
     * Depth limit passed to TreeNode.getTreeNode when searching by id; the tree built in initTree
     * has only three levels (root, cloud, application).
     */
    private final static int MAXLEVEL = 10;

    @Override
    public void initialize() {
        super.initialize();
        // Binding the filter container to eb_collectionconfig makes its filter fields come from
        // the configuration scheme entity the list shows.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.setBillFormId("eb_collectionconfig");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化体系
        Long model = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL, false);
        // With no model resolved the method stops, so no tree is built, no focus node is cached,
        // and setFilter keeps the list empty.
        if (IDUtils.isNull(model)) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DataCollectionListPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Must be set before initTree and refreshEntry, because both read the model back through
        // getModelId.
        getModel().setValue(MODEL, model);
        initTree();
        refreshEntry();
    }

    //刷新BillList
    private void refreshEntry() {
        // Clearing the selection before refresh keeps stale primary keys from reaching the toolbar
        // handlers after the rows change.
        BillList billList = this.getControl(BILLLIST_KEY);
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Reads the cached focus node, so the list shows only schemes whose apprecord equals that
        // node's id in the current model. With no focus node, the filter 1 != 1 matches nothing
        // and the list stays empty.
        TreeNode focusNode = getFocusNode();
        if (focusNode != null) {
            // 根据树型结构进行过滤
            QFilter qFilter = new QFilter("apprecord", QCP.equals, IDUtils.toLong(focusNode.getId()));
            qFilter.and(new QFilter(MODEL, QCP.equals, getModelId()));
            e.getQFilters().add(qFilter);
        } else {
            // 为空，查询不存在的值
            e.getQFilters().add(new QFilter("1", QCP.not_equals, 1));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two application buttons are handled in click; the toolbar items are handled in
        // itemClick.
        addClickListeners("btn_addcat", "btn_delcat");
        addItemClickListeners("toolbarap");

        TreeView tview = this.getControl(MAPCATTREE);
        tview.addTreeNodeClickListener(this);
        // The anonymous listener resolves the clicked id against the cached whole tree and caches
        // that node as the new focus, so the refresh below filters by the clicked application.
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // rootTree is only present after addTreeView has run; without it the focus stays
                // as it was and only the list is refreshed.
                String rootTree = getPageCache().get("rootTree");
                if (StringUtils.isNotEmpty(rootTree)) {
                    TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(rootTree);
                    // A node not found within MAXLEVEL levels leaves the previous focus node in
                    // the cache.
                    TreeNode node = root.getTreeNode(String.valueOf(evt.getNodeId()), MAXLEVEL);
                    if (node != null) {
                        putFocusNodeAndRootTree(node, root);
                    }
                }
                // Runs whether or not the focus changed, so setFilter is re-applied on every
                // click.
                refrushBillList();
            }
        });

        BasedataEdit model = this.getControl(MODEL);
        // Model F7 opening is routed to beforeF7Select.
        model.addBeforeF7SelectListener(this);

        BillList billList = this.getControl(BILLLIST_KEY);
        billList.addHyperClickListener(this);
    }

    // 刷新BILLLIST
    private void refrushBillList() {
        // Does the same steps as refreshEntry; this copy is used by the tree click path.
        BillList billList = this.getControl(BILLLIST_KEY);
        billList.clearSelection();
        billList.refresh();
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // The key of the clicked control selects the add or delete application flow.
        switch (key) {
            case "btn_addcat":
                // 添加应用
                clickAddCloud();
                break;
            case "btn_delcat":
                clickDeleteCloud();
                break;
            default:
                break;
        }
    }

    //删除
    private void clickDeleteCloud() {
        TreeNode focusNode = getFocusNode();
        if (focusNode != null) {
            // The root node ("0") and a node with id "FI" are rejected before any query.
            if ("0".equals(focusNode.getId()) || "FI".equals(focusNode.getId())) {
                getView().showTipNotification(ResManager.loadKDString("请选择需要删除的应用。",
                        "DataCollectionListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;

            } else {
                // Any configuration row pointing at this application blocks deletion by throwing,
                // so the confirm dialog only appears for applications with no schemes.
                DynamicObjectCollection query = QueryServiceHelper.query("eb_collectionconfig", "id",
                        new QFilter[]{new QFilter("apprecord", QCP.equals, IDUtils.toLong(focusNode.getId()))});
                if (query.size() > 0) {
                    throw new KDBizException(ResManager.loadKDString("删除失败，当前应用下存在无法删除的配置方案。",
                            "DataCollectionListPlugin_19", "epm-eb-formplugin", new Object[0]));
                }
                // The "del_data" callback id sends the Yes answer to confirmCallBack, which reads
                // the focus node from the cache again at that point.
                getView().showConfirm(ResManager.loadKDString("确认删除?", "DataCollectionListPlugin_2",
                        "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("del_data", this));
            }

        }

    }

    // 删除应用下的配置方案和记录
    private void deleteDataApply(String focusNodeId) {
        // 是否该应用下存在已启用的配置方案
        if (!isStaterPlanByTreeNodeId(focusNodeId)) {
            // 开启事务控制
            try (TXHandle tx = TX.required("dataCollection_delete_app")) {
                // Both deletes run in one required transaction; any Throwable marks it for
                // rollback, is logged and rethrown, so neither the record nor its configurations
                // are removed alone. The success notice is shown inside the try, before the
                // transaction closes.
                try {
                    // 删除数据采集记录表
                    DeleteServiceHelper.delete("eb_collectionrecord", new QFilter[]{new QFilter("id", QCP.equals,
                            IDUtils.toLong(focusNodeId))});
                    // 删除数据采集配置表
                    DeleteServiceHelper.delete("eb_collectionconfig", new QFilter[]{new QFilter("apprecord", QCP.equals,
                            IDUtils.toLong(focusNodeId))});
                    getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                            "DataCollectionListPlugin_3", "epm-eb-formplugin", new Object[0]));
                } catch (Throwable ex) {
                    tx.markRollback();
                    log.error("--dataCollectionDelete--:\n" + ThrowableHelper.toString(ex));
                    throw ex;
                }
            }
            // Rebuilt after the transaction closes so the deleted record disappears; focus moves
            // to the first application node or to the root, and the list is refreshed against it.
            initTree();
            refreshEntry();
        } else {
            // Reached when at least one scheme of the application has status true.
            getView().showTipNotification(ResManager.loadKDString("应用下有方案已启用，不允许删除。",
                    "DataCollectionListPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
    }

    // 校验应用是否启用方案
    private boolean isStaterPlanByTreeNodeId(String focusNodeId) {
        // Loads the status of every configuration of the application and returns true at the first
        // enabled one; with no configurations the result is false.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_collectionconfig", "status",
                new QFilter[]{new QFilter("apprecord", QCP.equals, IDUtils.toLong(focusNodeId))});
        for (DynamicObject dynamicObject : query) {
            boolean stater = dynamicObject.getBoolean("status");
            if (stater) {
                return true;
            }
        }
        return false;
    }


    // 添加云
    private void clickAddCloud() {
        // 校验体系
        if (getModelId() == 0) {
            // getModelId returns 0 when no model is chosen, so adding an application is refused by
            // throwing.
            throw new KDBizException(ResManager.loadKDString("请选择体系。",
                    "DataCollectionListPlugin_0", "epm-eb-formplugin", new Object[0]));
        }

        // 应用列表
        FormShowParameter formShowParameter = new FormShowParameter();
        // Opens the application picker as a modal form and passes the model id as the string param
        // "appNumber". The close callback "addCloud" is handled in closedCallBack.
        formShowParameter.setFormId("eb_collectionnewapply");
        formShowParameter.setShowTitle(Boolean.TRUE);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("appNumber", String.valueOf(getModelId()));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "addCloud"));
        formShowParameter.setCaption(ResManager.loadKDString("集成应用",
                "DataCollectionListPlugin_5", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only a FormOperate with key "refresh" is handled here: it clears the selection and
        // reloads the list before the operation proceeds.
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) args.getSource();
            String operation = formOperate.getOperateKey();
            if ("refresh".equals(operation)) {
                refreshEntry();
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // Enable and disable share itemClickInvoke, which branches on the key.
            case "btn_invoke":
            case "btn_stop":
                itemClickInvoke(key);
                break;
            case "bar_delete":
                deleteCheckout();
                break;
            default:
                break;
        }
    }

    //删除
    private void deleteCheckout() {
        //非空判断
        BillList billList = this.getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Exactly one row is required because the confirm callback deletes only the first selected
        // primary key.
        if (selectedRows.size() != 1) {
            getView().showErrorNotification(ResManager.loadKDString("请选择一行数据。",
                    "DataCollectionListPlugin_17", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Primary keys of this list are cast to Long here and in the other handlers.
        Long value = (Long) selectedRows.getPrimaryKeyValues()[0];
        //判断能否删除方案（启用状态）
        QFBuilder qfBuilder = new QFBuilder(new QFilter("id", QCP.equals, value));
        // Loading by id yields an empty array if the row no longer exists, and both checks below
        // are then skipped.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_collectionconfig", "id,status", qfBuilder.toArray());
        for (DynamicObject dynamicObject : load) {
            boolean status = dynamicObject.getBoolean("status");
            if (status) {
                // An enabled scheme blocks deletion by throwing before the confirm dialog is
                // shown.
                throw new KDBizException(ResManager.loadKDString("方案已启用，不允许删除，请停用方案后重试。",
                        "DataCollectionListPlugin_6", "epm-eb-formplugin", new Object[0]));
            }
        }
        //判断能否删除方案（是否引用）
        List<String> projects = new ArrayList<>(16);
        // Collects the project value of each entry row of every execute record in the current
        // model; the query returns one row per entry.
        QFBuilder modelFilter = new QFBuilder(MODEL, QCP.equals, getModelId());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_collectionexecute", "id,name,entryentity.project", modelFilter.toArray());
        query.forEach(row -> {
            projects.add(row.getString("entryentity.project"));
        });
        for (DynamicObject dynamicObject : load) {
            String id = dynamicObject.getString("id");
            // The scheme id and the project values are compared as strings, so a scheme referenced
            // by any execute entry in the model cannot be deleted.
            if (projects.contains(id)) {
                throw new KDBizException(ResManager.loadKDString("方案已被引用，不允许删除，请删除引用后重试。",
                        "DataCollectionListPlugin_18", "epm-eb-formplugin", new Object[0]));
            }
        }
        // The "bar_delete" callback reads the selected rows again when the user confirms.
        getView().showConfirm(ResManager.loadKDString("确认删除?",
                "DataCollectionListPlugin_2", "epm-eb-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("bar_delete", this));
    }


    /**
     * Loads id and status of the list's focus row, not of the selected rows.
     */
    private DynamicObject[] getDynamicStatus() {
        BillList billList = (BillList) (this.getView().getControl("billlistap"));
        Long id = (Long) billList.getFocusRowPkId();
        //按焦点行查询
        QFBuilder qfBuilder = new QFBuilder(new QFilter("id", QCP.equals, id));
        return BusinessDataServiceHelper.load("eb_collectionconfig", "id,status", qfBuilder.toArray());
    }

    //启用 停用
    private void itemClickInvoke(String key) {
        BillList billList = this.getView().getControl(BILLLIST_KEY);
        // A null result means nothing was selected; the error notice has already been shown.
        List<Long> idList = getEntrySelectRows();
        if (idList == null) {
            return;
        }
        StringBuilder message = new StringBuilder();
        if ("btn_invoke".equals(key)) {
            // 启用
            QFBuilder qfBuilder = new QFBuilder(new QFilter(MODEL, QCP.equals, getModelId()));
            DynamicObject[] load = BusinessDataServiceHelper.load("eb_collectionconfig", "id,status,entityrang",
                    qfBuilder.toArray());
            List<String> invokeId = new ArrayList<>(16);
            List<DynamicObject> forbidden = new ArrayList<>(16);
            for (DynamicObject dynamicObject : load) {
                boolean sta = dynamicObject.getBoolean("status");
                Long id = dynamicObject.getLong("id");
                // Enabled schemes add their organization ranges to invokeId and are removed from
                // the selection, so a selected but already enabled scheme is not enabled again.
                // Selected disabled schemes become candidates.
                if (sta) {
                    List<String> entityrang = DataCollectionService.getEntityRang(dynamicObject.getString("entityrang"), getModelId());
                    invokeId.addAll(entityrang);
                    idList.remove(id);
                } else {
                    if (idList.contains(id)) {
                        forbidden.add(dynamicObject);
                    }
                }
            }
            List<DynamicObject> saveDyn = new ArrayList<>(16);
            List<DynamicObject> temporary = new ArrayList<>(16);

            // A candidate whose range shares any organization with an enabled scheme is dropped
            // and a marker is appended to message; only candidates with no such overlap go on to
            // recursionProject.
            for (DynamicObject dynamicObject : forbidden) {
                List<String> entityrang = DataCollectionService.getEntityRang(dynamicObject.getString("entityrang"), getModelId());
                List<String> collect = invokeId.stream().filter(s -> entityrang.contains(s)).collect(Collectors.toList());
                if (collect.size() == 0) {
                    temporary.add(dynamicObject);
                } else {
                    message.append(ResManager.loadKDString("已废弃",
                            "DataCollectionListPlugin_14", "epm-eb-formplugin", new Object[0]));
                }
            }
            // Moves a mutually non-overlapping subset of the remaining candidates into saveDyn,
            // with status already set to true.
            recursionProject(temporary, saveDyn);
            // Fewer saved than offered means recursionProject dropped some for overlapping each
            // other; this records that only when no enabled-scheme conflict was recorded.
            if (temporary.size() != saveDyn.size() && StringUtils.isEmpty(message.toString())) {
                message.append(ResManager.loadKDString("跳过选中方案适用组织产生冲突的。",
                        "DataCollectionListPlugin_15", "epm-eb-formplugin", new Object[0]));
            }
            // Saves only the chosen schemes. Otherwise a non-empty message shows the conflict tip,
            // and with no candidates and no message the schemes are reported as already enabled.
            if (saveDyn.size() > 0) {
                SaveServiceHelper.save(saveDyn.toArray(new DynamicObject[0]));
                getView().showSuccessNotification(ResManager.loadKDString("启用成功。",
                        "DataCollectionListPlugin_8", "epm-eb-formplugin", new Object[0]));
            } else if (StringUtils.isNotEmpty(message.toString())) {
                getView().showTipNotification(ResManager.loadKDString("选中方案的适用组织和已启用方案的适用组织产生冲突。",
                        "DataCollectionListPlugin_21", "epm-eb-formplugin", new Object[0]));
            } else {
                getView().showTipNotification(ResManager.loadKDString("方案已启用。",
                        "DataCollectionListPlugin_20", "epm-eb-formplugin", new Object[0]));
            }
            // Written on every enable path, including when nothing was saved.
            writeLog("enable", new MultiLangEnumBridge("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin"), new MultiLangEnumBridge("采集配置方案启用", "AbstractMultiReportPlugin_132", "epm-eb-budget"));
        } else {
            // 停用
            QFBuilder qfBuilder = new QFBuilder(new QFilter("id", QCP.in, idList));
            DynamicObject[] load = BusinessDataServiceHelper.load("eb_collectionconfig", "id,number,status,entityrang", qfBuilder.toArray());
            List<DynamicObject> dynamicObjects = new ArrayList<>(16);
            for (DynamicObject dynamicObject : load) {
                // Enabled schemes are switched off; numbers of already disabled ones are joined
                // with '、' for the notice.
                if (dynamicObject.getBoolean("status")) {
                    dynamicObject.set("status", false);
                    dynamicObjects.add(dynamicObject);
                } else {
                    message.append(dynamicObject.getString("number"));
                    message.append('、');
                }
            }
            // The substring drops the trailing separator, e.g. "A、B、" becomes "A、B".
            if (message.length() > 0) {
                getView().showTipNotification(ResManager.loadResFormat("方案%1已禁用。",
                        "DataCollectionListPlugin_22", "epm-eb-formplugin",
                        new Object[]{message.substring(0, message.length() - 1)}));
            }
            if (dynamicObjects.size() > 0) {
                // Saves the whole loaded array, including schemes that were already disabled and
                // left unchanged.
                SaveServiceHelper.save(load);
                getView().showSuccessNotification(ResManager.loadKDString("禁用成功。",
                        "DataCollectionListPlugin_9", "epm-eb-formplugin", new Object[0]));
            }
            writeLog("disable", new MultiLangEnumBridge("禁用", "OffsetRuleListPlugin_8", "epm-eb-formplugin"), new MultiLangEnumBridge("采集配置方案禁用", "AbstractMultiReportPlugin_133", "epm-eb-budget"));
        }
        //刷新列表
        billList.clearSelection();
        // Runs after either branch so the list shows the new statuses and no old selection
        // remains.
        billList.refresh();
    }

    //获取列表选中行的主键
    private List<Long> getEntrySelectRows() {
        BillList billList = this.getView().getControl(BILLLIST_KEY);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Returning null instead of an empty list is how the caller knows to stop.
        if (selectedRows.size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("请选中数据。",
                    "DataCollectionListPlugin_7", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        List<Long> idList = new ArrayList<>(16);
        for (Object id : selectedRows.getPrimaryKeyValues()) {
            idList.add((Long) id);
        }
        return idList;
    }

    //递归冲突判断项目
    private void recursionProject(List<DynamicObject> forbidden, List<DynamicObject> saveDyn) {
        // Takes the first candidate and compares its organization range with each remaining one.
        // Non-overlapping ones go to the next round; overlapping ones are counted and dropped. The
        // first is enabled only if it overlaps none. Example: A{1,2}, B{2,3}, C{4}: B overlaps A,
        // so A is not enabled and B is dropped; C alone is enabled next round. The recursion ends
        // on an empty list.
        if (forbidden.size() > 0) {
            List<DynamicObject> objectList = new ArrayList<>(16);
            int index = 0;
            List<String> firstRang = DataCollectionService.getEntityRang(forbidden.get(0).getString("entityrang"), getModelId());
            for (int i = 1; i < forbidden.size(); i++) {
                List<String> otherRang = DataCollectionService.getEntityRang(forbidden.get(i).getString("entityrang"), getModelId());
                List<String> collect = firstRang.stream().filter(s -> otherRang.contains(s)).collect(Collectors.toList());
                if (collect.size() == 0) {
                    objectList.add(forbidden.get(i));
                } else {
                    index++;
                }
            }
            if (index == 0) {
                forbidden.get(0).set("status", true);
                saveDyn.add(forbidden.get(0));
            }
            recursionProject(objectList, saveDyn);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        // Only add-new bills opened through a BaseShowParameter get model and record ids; editing
        // and viewing pass through untouched.
        if (billShowParameter instanceof BaseShowParameter) {
            int statusVal = billShowParameter.getBillStatusValue();
            if (statusVal == BillOperationStatus.ADDNEW.getValue()) {
                if (this.getModelId() == 0) {
                    throw new KDBizException(ResManager.loadKDString("请选择体系。",
                            "DataCollectionListPlugin_0", "epm-eb-formplugin", new Object[0]));
                }
                // The new bill gets the current model id, and the check above ensures it is never
                // 0.
                billShowParameter.setCustomParam("modelId", getModelId());
                TreeNode treeNode = getFocusNode();
                // With no cached focus node the bill opens without a recordId.
                if (treeNode != null) {
                    String focusNode = treeNode.getId();
                    // Root and cloud nodes have ids that are not application records, so the check
                    // fails and the bill is cancelled.
                    if (!isDataSetNode(focusNode)) {
                        // 提示
                        getView().showTipNotification(ResManager.loadKDString("请选择所属应用节点。",
                                "DataCollectionListPlugin_10", "epm-eb-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    // At this point the focus id is an application record id, and it is passed as
                    // "recordId" so the new scheme belongs to that application.
                    billShowParameter.setCustomParam("recordId", Long.parseLong(focusNode));
                }

            }
        }
    }

    private boolean isDataSetNode(String dataSetId) {
        // Treats the node id as a primary key of eb_collectionrecord and checks that such a record
        // exists.
        return QueryServiceHelper.exists("eb_collectionrecord", dataSetId);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only a model change is handled: the choice is saved for the user when not null, then the
        // tree and list are rebuilt. When cleared, getModelId returns 0 and the queries match
        // model 0.
        if (MODEL.equals(key)) {
            DynamicObject modelId = (DynamicObject) this.getModel().getValue(MODEL);
            if (modelId != null) {
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId.getLong("id"));
            }
            initTree();
            refreshEntry();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("addCloud".equals(actionId)) {
            // 添加应用
            Object returnData = e.getReturnData();
            // Return data is a Base64-serialized map string; a null or other type, as when the
            // form is closed without a choice, is ignored.
            if (returnData instanceof String) {
                Map<String, String> appMap = (Map<String, String>) SerializationUtils
                        .deSerializeFromBase64(String.valueOf(returnData));
                String applynumber = appMap.get("appnumber");
                // Without an application number nothing is saved.
                if (StringUtils.isEmpty(applynumber)) {
                    return;
                }
                // 增加节点
                // 先查询
                DynamicObjectCollection queryDataRecord = getQueryDataRecord();
                // Counts existing records of this model with the same appnumber; any match shows a
                // tip and skips saving, so an application is recorded at most once per model from
                // this flow.
                int count =0;
                if (queryDataRecord.size() > 0) {
                    for (DynamicObject dynamicObject : queryDataRecord) {
                        if (applynumber.equals(dynamicObject.getString("appnumber"))) {
                            getView().showTipNotification(ResManager.loadKDString("应用列表已存在。",
                                    "DataCollectionListPlugin_11", "epm-eb-formplugin", new Object[0]));
                          count+=1;
                        }
                    }
                    if(count==0){
                        refreshTree(appMap, queryDataRecord);
                    }
                } else {
                    // With no records yet in the model there is nothing to compare, so the
                    // application is saved directly.
                    refreshTree(appMap, queryDataRecord);
                }

            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only a Yes answer continues; the focus node is read from the cache when the user
        // confirms.
        if ("del_data".equals(callBackId) && MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            TreeNode focusNode = getFocusNode();
            if (focusNode != null) {
                deleteDataApply(focusNode.getId());
            }
        }
        if ("bar_delete".equals(callBackId) && MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            BillList billList = this.getView().getControl(BILLLIST_KEY);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Deletes the first selected primary key, relying on the single-row check made in
            // deleteCheckout before the dialog.
            Long value = (Long) selectedRows.getPrimaryKeyValues()[0];
            QFBuilder qfBuilder = new QFBuilder(new QFilter("id", QCP.equals, value));
            DeleteServiceHelper.delete("eb_collectionconfig", qfBuilder.toArray());
            refreshEntry();
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "DataCollectionListPlugin_3", "epm-eb-formplugin", new Object[0]));
            // The deleted id is written at error level.
            log.error("--Collection_Delete--:" + value);
            writeLog("delete", new MultiLangEnumBridge("删除", "AbstractMultiReportPlugin_60", "epm-eb-budget"), new MultiLangEnumBridge("采集配置方案删除", "AbstractMultiReportPlugin_134", "epm-eb-budget"));
        }
    }


    /**
     * The record must be saved before initTree, which queries the records again to build the
     * nodes.
     */
    private void refreshTree(Map<String, String> appMap, DynamicObjectCollection queryDataRecord) {
        // 进行保存
        saveApplyRecord(appMap, queryDataRecord);
        // 刷新树
        initTree();
    }

    // 保存应用
    private void saveApplyRecord(Map<String, String> appMap, DynamicObjectCollection queryDataRecord) {
        // The model is stored as its id string and the creator and creation time are set here; the
        // other fields are copied from the map keys returned by the picker.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_collectionrecord");
        object.set(MODEL, String.valueOf(getModelId()));
        object.set("creator", UserUtils.getUserId());
        object.set("createtime", TimeServiceHelper.now());
        object.set("appname", appMap.get("appname"));
        object.set("appnumber", appMap.get("appnumber"));
        object.set("cloudname", appMap.get("cloudname"));
        object.set("cloudnumber", appMap.get("cloudnumber"));
        // The sequence is one past the current record count, e.g. 3 existing records give dseq 4.
        object.set("dseq", queryDataRecord.size() + 1);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * The root has id "0", its children are cloud nodes keyed by cloudnumber, and their children
     * are application nodes keyed by record id.
     */
    private void initTree() {
        // 查询云应用
        DynamicObjectCollection queryDataRecord = getQueryDataRecord();
        // 如果不为空,则进行遍历
        TreeNode root = new TreeNode();
        root.setIsOpened(true);
        root.setText(ResManager.loadKDString("内部系统",
                "DataCollectionListPlugin_12", "epm-eb-formplugin", new Object[0]));
        root.setId("0");
        List<TreeNode> children = root.getChildren();
        if (queryDataRecord.size() > 0) {
            // A fresh TreeNode may have no children list, so one is created before any cloud nodes
            // are added.
            if (children == null) {
                children = new ArrayList<>();
                root.setChildren(children);
            }
            // The first record of a cloud creates its node under the root; later records of the
            // same cloudnumber are added beneath the existing node.
            for (DynamicObject dynamicObject : queryDataRecord) {
                String cloudnumber = dynamicObject.getString("cloudnumber");
                // 判断是否存在
                if (root.getTreeNode(cloudnumber, MAXLEVEL) == null) {
                    // 不存在,则新建
                    TreeNode cloudTreeNode = new TreeNode();
                    cloudTreeNode.setId(cloudnumber);
                    cloudTreeNode.setText(dynamicObject.getString("cloudname"));
                    cloudTreeNode.setParentid("0");
                    cloudTreeNode.setIsOpened(true);
                    List<TreeNode> cloudChildren = cloudTreeNode.getChildren();
                    if (cloudChildren == null) {
                        cloudChildren = new ArrayList<>();
                        cloudTreeNode.setChildren(cloudChildren);
                        children.add(cloudTreeNode);
                    }
                    // 添加子节点
                    TreeNode applyTreeNode = new TreeNode();
                    applyTreeNode.setId(dynamicObject.getString("id"));
                    applyTreeNode.setText(dynamicObject.getString("appname"));
                    applyTreeNode.setParentid(cloudnumber);
                    cloudChildren.add(applyTreeNode);
                } else {
                    // Found again by cloudnumber; its children list exists because it was set when
                    // the node was created.
                    TreeNode treeNode = root.getTreeNode(cloudnumber, MAXLEVEL);
                    List<TreeNode> nodeChildren = treeNode.getChildren();
                    // 添加子节点
                    TreeNode applyTreeNode = new TreeNode();
                    applyTreeNode.setId(dynamicObject.getString("id"));
                    applyTreeNode.setText(dynamicObject.getString("appname"));
                    applyTreeNode.setParentid(treeNode.getId());
                    nodeChildren.add(applyTreeNode);
                }
            }
        }
        // children stays null or empty when the model has no records, and addTreeView then focuses
        // the root.
        addTreeView(root, children);
    }

    // 重建树控件并设置焦点节点
    private void addTreeView(TreeNode root, List<TreeNode> children) {
        TreeView control = this.getControl(MAPCATTREE);
        // All nodes are removed first so a rebuild does not keep nodes from the previous model.
        control.deleteAllNodes();
        control.addNode(root);
        // 获取二级节点,并设置焦点
        if (children != null && children.size() > 0) {
            TreeNode treeNode = children.get(0);
            List<TreeNode> nodeChildren = treeNode.getChildren();
            if (nodeChildren != null && nodeChildren.size() > 0) {
                control.focusNode(nodeChildren.get(0));
                putFocusNodeAndRootTree(nodeChildren.get(0), root);
            }
        } else {
            // With no records the root becomes the focus.
            control.focusNode(root);
            putFocusNodeAndRootTree(root, root);
        }

    }

    // 设置焦点节点
    private void putFocusNodeAndRootTree(TreeNode focusNode, TreeNode root) {
        IPageCache pageCache = this.getPageCache();
        // Both are serialized to Base64 strings for the page cache. The whole tree is cached so a
        // later click can resolve its node id.
        pageCache.put("focusNode", SerializationUtils.serializeToBase64(focusNode));
        pageCache.put("rootTree", SerializationUtils.serializeToBase64(root));

    }

    // 获取焦点节点
    private TreeNode getFocusNode() {
        TreeNode treeNode = null;
        String focusNode = this.getPageCache().get("focusNode");
        // Returns null when nothing has been cached yet, which setFilter, the delete flow and
        // beforeShowBill each handle.
        if (StringUtils.isNotEmpty(focusNode)) {
            treeNode = (TreeNode) SerializationUtils.deSerializeFromBase64(focusNode);
        }
        return treeNode;
    }

    // 功能描述 查询数据采集记录表格
    private DynamicObjectCollection getQueryDataRecord() {
        // Filters records by the current model id, which is 0 when no model is set.
        QFBuilder qfBuilder = new QFBuilder(MODEL, QCP.equals, getModelId());
        return QueryServiceHelper.query("eb_collectionrecord", getSelectDataRecord(),
                qfBuilder.toArray());
    }

    private String getSelectDataRecord() {
        return "id,model,creator,createtime,appname,appnumber,cloudname,cloudnumber,dseq";
    }

    //返回体系ID（主键）
    @Override
    public Long getModelId() {
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        // 0L instead of null lets callers compare with 0 and build filters without a null check.
        if (model == null) {
            return 0L;
        }
        return model.getLong("id");
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only the model field gets the model filter and the selected-row handling for its F7
        // list.
        if (key.equals(MODEL)) {
            PluginUtils.setModelFilter(e, getView());
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            NewF7Utils.dealSelectRows(showParameter, e);
        }
    }

}
