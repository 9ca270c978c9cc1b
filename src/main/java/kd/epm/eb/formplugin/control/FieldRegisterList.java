/*
 * Backs a screen for registering bills for budget control. The left tree holds eb_structofbill
 * nodes: the root, inside and outer top nodes, clouds, applications and bills. Two lists on the
 * right show the registered fields and the registered operations of the focused bill. initLeftTree
 * puts the tree JSON, the focused node id and the inside/outer node ids into the page cache, and
 * most later handlers read those keys back. Toolbar and button clicks open modal forms whose close
 * callbacks come back into closedCallBack, and deletions first pass a Yes/No confirm and reference
 * checks, then run inside a transaction. A custom list data provider rewrites the dimension column
 * and fills display names from entity metadata.
 */
package kd.epm.eb.formplugin.control;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.billlist.BillListUtil;
import kd.epm.eb.common.enums.BgBillTreeTypeEnum;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * @Description: 单据字段注册列表
 */
public class FieldRegisterList extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Written to by closedCallBack when an inside-bill registration throws, and by the list data
     * provider when a metadata lookup fails.
     */
    private static final Log log = LogFactory.getLog(FieldRegisterList.class);
    private static final String leftTree = "lefttree";
    /**
     * BILLLISTAP lists field registrations and BILLLISTAP1 lists operation registrations; the
     * delete paths pick BILLLISTAP only when the current tab key is "field".
     */
    public static final String BILLLISTAP = "billlistap";
    public static final String BILLLISTAP1 = "billlistap1";
    /**
     * Custom-parameter key that tells eb_addbillfield whether it registers a "field" or an
     * "operation"; openNewPage reads it back from the returned map.
     */
    private static final String formtype = "formtype";
    protected BillListUtil billListUtil = new BillListUtil();
    private static final String treeviewap = "treeviewap";
    /**
     * Tree node type numbers from the enum, compared with the "billType" entry of node data and
     * with the "billtype" column of eb_structofbill.
     */
    private String billType_application = BgBillTreeTypeEnum.APPLICATION.getNumber();
    private String billType_bill = BgBillTreeTypeEnum.BILL.getNumber();
    private String billType_cloud = BgBillTreeTypeEnum.CLOUD.getNumber();

    /**
     * Bit flags that ownUnitField ORs together: a bill with one plain field and one operation
     * yields 1 | 2 = 3, so btndelete shows both blocking messages.
     */
    private static final int HAS_FIELD = 1;
    private static final int HAS_OPERATOR = 1 << 1;

    /**
     * Wires the tree click, the toolbar and the two buttons to this plugin, and gives each list
     * its own filter and the shared data provider.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeView leftTree = getView().getControl(treeviewap);
        leftTree.addTreeNodeClickListener(this);

        BillList billList = getControl(BILLLISTAP);
        // The filter is added every time the list queries, so a refresh always shows the
        // registrations of the currently focused tree node.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent e) {
                e.getQFilters().add(getBillListQFilter("field"));
            }
        });
        // Both lists share one provider factory, so the name filling in
        // beforeCreateListDataProvider applies to fields and operations alike.
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        BillList billList1 = getControl(BILLLISTAP1);
        billList1.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent e) {
                e.getQFilters().add(getBillListQFilter("operation"));
            }
        });
        billList1.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        Toolbar toolbar = getControl("toolbarap");
        toolbar.addItemClickListener(this);

        // These buttons are handled in click, separately from the toolbar items handled in
        // itemClick.
        addClickListeners("btnadd", "btndelete");
    }

    /**
     * Building the tree here also fills the page cache keys (lefttree, INSIDE_NODE_ID,
     * OUTER_NODE_ID) that the add and delete handlers read later.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initLeftTree();
    }

    /**
     * Routes toolbar items; destructive items only validate and ask for confirmation here, and the
     * real work runs from confirmCallBack after a Yes.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "baradd":
                baradd();
                break;
            case "bardelete":
                // Checks the focused node and the selection, then shows a confirm with callback id
                // "bardelete"; bardelete() itself runs the same checks again before deleting.
                Tab tab = this.getControl("tabap");
                String currentTab = tab.getCurrentTab();

                // Any tab other than "field" targets the operation list.
                String billListKey = "field".equals(currentTab) ? BILLLISTAP
                        : BILLLISTAP1;
                BillList billList = getView().getControl(billListKey);
                TreeNode currentLeftNode = this.getCurrentLefTreeNode();
                Object[] ids = billList.getSelectedRows().getEntryPrimaryKeyValues();
                // A missing node is reported before an empty selection, matching the order used in
                // bardelete().
                if (currentLeftNode != null) {
                    if (ids == null || ids.length == 0) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择字段", "FieldRegisterList_18", "epm-eb-formplugin", new Object[0]));
                    } else {
                        ConfirmCallBackListener callBack = new ConfirmCallBackListener("bardelete", this);
                        this.getView().showConfirm(ResManager.loadKDString("是否删除选择的单据注册字段或者操作？", "FieldRegisterList_29", "epm-eb-formplugin", new Object[0]),
                                MessageBoxOptions.YesNo, callBack);
                    }
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择单据", "FieldRegisterList_17", "epm-eb-formplugin", new Object[0]));
                }
                break;
            case "bardefault":
                bardefault();
                break;
            case "barrefresh":
                barrefresh();
                break;
            case "baraddoperation":
                baraddoperation();
                break;
            case "barexit":
                getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Returns a fixed 0, and isCheckModel below returns false.
     */
    @Override
    public Long getModelId() {
        return 0L;
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }

    /**
     * Opens eb_addbillfield in "operation" mode for the focused node; nodes flagged isFromOuter
     * are refused, and with no node only a tip is shown.
     */
    private void baraddoperation() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_addbillfield");
        TreeNode leftClickNode = this.getCurrentLefTreeNode();
        if (leftClickNode == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先在左侧树结构中选择一个节点。", "FieldRegisterList_0", "epm-eb-formplugin", new Object[0]));
            return;
        } else if (leftClickNode.getData() != null) {
            // The node data map carries string flags; only the exact text "true" counts as an
            // outer node.
            Map<String, String> nodeData = (Map<String, String>) leftClickNode.getData();
            String isFromOuter = nodeData.get("isFromOuter");
            if (isFromOuter != null && isFromOuter.equals("true")) {
                this.getView().showTipNotification(ResManager.loadKDString("外部单据不支持“添加”操作。", "FieldRegisterList_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        HashMap<String, Object> customs = new HashMap<>(16);

        DynamicObject bill = null;
        String bizSystemId = null;
        String bizUnitId = null;

        // Reads the node's own eb_structofbill row to learn its type; the result is dereferenced
        // at once, so the node id must exist in that table.
        bill = this.billListUtil.queryFieldTableByID(IDUtils.toLong(leftClickNode.getId()));
        String billType = bill.getString("billtype");
        // An application node sends only its own id as "application"; a bill node sends itself as
        // "bill" and its parent as "application"; cloud or root nodes send both as null.
        if (billType_application.equals(billType)) {
            bizSystemId = bill.getString("id");
        } else if (billType_bill.equals(billType)) {
            bizUnitId = bill.getString("id");
            bizSystemId = bill.getString("parent");
        }
        customs.put("application", bizSystemId);
        customs.put("bill", bizUnitId);
        customs.put("formtype", "operation");

        showParameter.setCustomParams(customs);
        // Action id "operation" makes closedCallBack switch to the operation tab and refresh both
        // lists after the dialog closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "operation");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("单据操作注册", "FieldRegisterList_2", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * Refreshes the lists only when the clicked node differs from the one in "cachetreenode";
     * clicking the same node again does nothing.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        String cachetreenode = this.getPageCache().get("cachetreenode");
        // getBillListQFilter also writes "cachetreenode", so the cached id follows whichever node
        // the lists last filtered on.
        if (cachetreenode == null || !cachetreenode.equals(nodeId)) {
            this.getPageCache().put("cachetreenode", nodeId.toString());
        } else {
            return;
        }
        initRightTree();
    }

    /**
     * btnadd opens a registration dialog directly, while btndelete asks first and runs btndelete()
     * from confirmCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnadd":
                btnadd();
                break;
            case "btndelete":
                TreeNode currentNode = this.getCurrentLefTreeNode();
                if (currentNode == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先在左侧树结构中选择一个节点。", "FieldRegisterList_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Callback id "btndelete" is matched in confirmCallBack; a No answer leaves the
                // data unchanged.
                ConfirmCallBackListener callBack = new ConfirmCallBackListener("btndelete", this);
                this.getView().showConfirm(ResManager.loadKDString("是否删除选择的单据注册信息？", "FieldRegisterList_30", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, callBack);
                break;
            default:
                break;
        }
    }

    /**
     * Resolves the node the screen acts on: the focused node looked up in the cached tree JSON,
     * or, with no focus, the first bill of a freshly built user tree; null when neither exists.
     */
    private TreeNode getCurrentLefTreeNode() {
        TreeView treeView = getControl(treeviewap);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        if (nodeId != null) {
            TreeNode leftTree = this.getCacheLeftRoot();
            // Searches the deserialized cached root down to depth 10, so the returned node is a
            // detached copy, not the live control node.
            return leftTree.getTreeNode(nodeId, 10);
        } else {
            // Without a focus id the tree is rebuilt from the service rather than read from the
            // cache, and the page cache is left as it was.
            TreeNode leftNode = this.billListUtil.getUserBillTree();
            if (leftNode == null) {
                return null;
            }
            TreeNode firstNode = BillListUtil.getFirstBillNode(leftNode);
            return firstNode == null ? null : firstNode;
        }
    }

    /**
     * Chooses the registration dialog by the focused node's isFromOuter flag: outer nodes open the
     * schema picker, all others the inside bill list.
     */
    private void btnadd() {
        TreeNode currentNode = getCurrentLefTreeNode();
        if (currentNode == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先在左侧树结构中选择一个节点。", "FieldRegisterList_0", "epm-eb-formplugin", new Object[0]));
            return;
        } else {
            Map<String, String> nodeData = (Map<String, String>) currentNode.getData();
            // Node data must be non-null here; only the string "true" selects the outer dialog.
            if (nodeData.get("isFromOuter") != null && nodeData.get("isFromOuter").equals("true")) {
                showAddOuterBillForm();
            } else {
                showAddInsideBillForm();
            }
        }
    }

    /**
     * True only for a node whose data has a "billType" equal to the bill type number; null nodes
     * and nodes without data give false.
     */
    private boolean checkNodeIsBill(TreeNode node) {
        if (node != null && node.getData() != null) {
            Map<String, String> nodeData = (Map<String, String>) node.getData();
            String billType = nodeData.get("billType");
            if (billType != null && billType.equals(billType_bill)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens eb_addinsidebill as a modal list; its selected rows come back as a
     * ListSelectedRowCollection under action "addInsideBill".
     */
    private void showAddInsideBillForm() {
        ListShowParameter formShowParameter = new ListShowParameter();
        CloseCallBack closeCallBack = new CloseCallBack(this, "addInsideBill");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setFormId("eb_addinsidebill");
        formShowParameter.setCaption(ResManager.loadKDString("内部系统控制单据注册", "FieldRegisterList_3", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("650");
        css.setWidth("1200");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        getView().showForm(formShowParameter);
    }

    /**
     * Opens a lookup tree list over isc_metadata_schema in multi-select mode; the primary keys of
     * the chosen rows are schema ids that addOuterBill reads.
     */
    private void showAddOuterBillForm() {
        ListShowParameter showParameter = new ListShowParameter();
        CloseCallBack closeCallBack = new CloseCallBack(this, "addOuterBill");
        showParameter.setCloseCallBack(closeCallBack);
        // The bill form id names the entity whose rows are listed, while the form id is the list
        // template that shows them.
        showParameter.setBillFormId("isc_metadata_schema");
        showParameter.setFormId("bos_templatetreelistf7");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getListFilterParameter().setFilter(new QFilter("type", "=", "ENTITY"));
        showParameter.getListFilterParameter().setFilter(new QFilter("name", "!=", " "));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("650");
        css.setWidth("1060");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCaption(ResManager.loadKDString("外部系统控制单据注册", "FieldRegisterList_4", "epm-eb-formplugin", new Object[0]));
        // Lookup plus multi-select make the list return the selected rows to closedCallBack
        // instead of opening them.
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setShowApproved(true);
        getView().showForm(showParameter);
    }

    /**
     * Collects the ids of eb_structofbill rows to remove for the focused node, by its type, and
     * deletes them all with one call inside a transaction; any blocking check stops the whole
     * delete with a tip.
     */
    private void btndelete() {
        TreeNode currentNode = this.getCurrentLefTreeNode();
        if (currentNode == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先在左侧树结构中选择一个节点。", "FieldRegisterList_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String currentNodeId = currentNode.getId();
        String billTreeType = getBillTypeOfNode(currentNode);
        List<String> deleteIds = new ArrayList<>(16);
        if (billType_application.equals(billTreeType)) {

            // An application that still has rows in eb_bgcontrolbizreg under its bizSystemId
            // cannot be deleted.
            if (ownSysField(currentNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("下级有字段的应用不能删除，请先删除字段。", "FieldRegisterList_5", "epm-eb-formplugin", new Object[0]));
                return;
            }

            deleteIds.add(currentNodeId);

            // 检查应用或者模块下是否还有单据，如果有，同时也删除掉了
            deleteIds = getBillIdByApplication(deleteIds);
            // deleteIds now holds only the application's child bills (the application id itself
            // was replaced), so the reference check runs on those bills; the application id is
            // added back below.
            if (checkBillRef(deleteIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("节点下有单据已被引用，禁止删除", "FieldRegisterList_6", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // If the application is its parent's only child and that parent is not the root, the
            // parent goes too; for example app A with bills B1 and B2, alone under cloud C, yields
            // [B1, B2, C, A].
            String parentId = currentNode.getParentid();
            // 检查是否是父节点下只有自己，自己删除了看是否还有兄弟
            TreeNode root = this.getCacheLeftRoot();
            TreeNode parentNode = root.getTreeNode(parentId, 4);
            // 父节点下只有自己，删除父节点，但父节点要不是根节点
            if (parentNode != null
                    && checkParentHaveOneChild(parentNode.getId(), currentNodeId)
                    && !BgBillTreeTypeEnum.ROOT.getNumber().equals(getBillTypeOfNode(parentNode))) {
                deleteIds.add(parentNode.getId());
            }
            deleteIds.add(currentNodeId);

        } else if (billType_bill.equals(billTreeType)) {
            // Any registered field or operation under this bill blocks the delete; both messages
            // are joined by a CRLF when both flags are set.
            int ownUnitField = ownUnitField(currentNodeId);
            StringBuilder message = new StringBuilder();
            if ((HAS_FIELD & ownUnitField) == HAS_FIELD) {
                message.append(ResManager.loadKDString("下级有字段的单据不能删除，请先删除字段。", "FieldRegisterList_7", "epm-eb-formplugin", new Object[0]));
            }
            if ((HAS_OPERATOR & ownUnitField) == HAS_OPERATOR) {
                if (message.length() > 0) {
                    message.append("\r\n");
                }
                message.append(ResManager.loadKDString("拥有操作的单据不能删除，请先删除操作。", "FieldRegisterList_31", "epm-eb-formplugin", new Object[0]));
            }
            if (message.length() > 0) {
                this.getView().showTipNotification(message.toString());
                return;
            }

            // Only the bill itself is checked for references here, since a bill node has no child
            // bills.
            if (checkBillRef(Collections.singletonList(currentNodeId))) {
                this.getView().showTipNotification(ResManager.loadKDString("节点下有单据已被引用，禁止删除", "FieldRegisterList_6", "epm-eb-formplugin", new Object[0]));
                return;
            }

            String parentId = currentNode.getParentid();
            // Deleting a bill can empty its application and then its cloud: if the bill is the
            // application's only child the application is added, and if that application is also
            // the cloud's only child and the cloud is not the root, the cloud is added as well.
            if (checkParentHaveOneChild(parentId, currentNodeId)) {
                deleteIds.add(parentId);
                TreeNode root = this.getCacheLeftRoot();
                TreeNode parentNode = root.getTreeNode(parentId, 4);
                // Both lookups search the cached tree to depth 4; the parent node must be found
                // there, because its parent id is read without a null check.
                TreeNode pParentNode = root.getTreeNode(parentNode.getParentid(), 4);
                if (pParentNode != null
                        && checkParentHaveOneChild(pParentNode.getId(), parentId)
                        && !BgBillTreeTypeEnum.ROOT.getNumber().equals(getBillTypeOfNode(pParentNode))) {
                    deleteIds.add(pParentNode.getId());
                }
            }
            deleteIds.add(currentNodeId);
        } else if (BgBillTreeTypeEnum.ROOT.getNumber().equals(billTreeType)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。", "FieldRegisterList_8", "epm-eb-formplugin", new Object[0]));

        } else if (billType_cloud.equals(billTreeType)) {

            // A cloud is deleted together with its applications and their bills, but only if no
            // application has registered fields and no bill is referenced.
            List<String> applicationIds = getApplicationByCloud(currentNode.getId());

            if (checkCloudFields(applicationIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("应用下拥有字段的单据不能删除。", "FieldRegisterList_9", "epm-eb-formplugin", new Object[0]));
                return;
            }

            List<String> billIds = getBillIdByApplication(applicationIds);
            if (checkBillRef(billIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("节点下有单据已被引用，禁止删除", "FieldRegisterList_6", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // The application list is mutable, so the cloud id and the bill ids are appended to it
            // before everything is moved into deleteIds.
            applicationIds.add(currentNode.getId());
            applicationIds.addAll(billIds);
            deleteIds.addAll(applicationIds);
        }

        // An empty list, as for the root or an unknown node type, means nothing is deleted and no
        // message is shown.
        if (!deleteIds.isEmpty()) {
            // The delete, the success message, the log entry and the tree rebuild share one
            // transaction; on any exception it is marked for rollback and the error is rethrown
            // with its message.
            try (TXHandle th = TX.required()) {
                try {
                    // Tree ids are strings, and the "in" filter on the id column takes them as
                    // Long values.
                    List<Long> collect = deleteIds.stream().map(Convert::toLong).collect(Collectors.toList());
                    DeleteServiceHelper.delete("eb_structofbill", new QFilter[]{new QFilter("id", "in", collect)});
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "FieldRegisterList_10", "epm-eb-formplugin", new Object[0]));
                    writeLog("delete", new MultiLangEnumBridge("删除", "FieldRegisterList_11", "epm-eb-formplugin"), new MultiLangEnumBridge("删除单据成功", "FieldRegisterList_12", "epm-eb-formplugin"));
                    // The rebuild also refreshes the page cache, so later handlers do not resolve
                    // nodes that no longer exist.
                    this.initLeftTree();
                } catch (Exception e) {
                    th.markRollback();
                    writeLog("delete", new MultiLangEnumBridge("删除", "FieldRegisterList_11", "epm-eb-formplugin"), new MultiLangEnumBridge("删除单据出错", "FieldRegisterList_13", "epm-eb-formplugin"), false);
                    throw new KDBizException(ResManager.loadResFormat("删除失败:%1。", "FieldRegisterList_14", "epm-eb-formplugin", e.getMessage()));
                }
            }

        }

    }

    // 单据或者单据下操作有无被引用
    private boolean checkBillRef(List<String> billIds) {
        // Returns true if any given bill id is used in a control process entry, a dimension
        // mapping rule sub-entry or a whitelist; null or empty input gives false without a query.
        boolean isExists = false;
        if (billIds != null && !billIds.isEmpty()) {
            List<Long> collect = billIds.stream().map(Convert::toLong).collect(Collectors.toList());
            // 单据在控制流程中的引用
            QFilter qFilter = new QFilter("entryentity.bill", QCP.in, collect);
            isExists = QueryServiceHelper.exists("eb_bgcontrolprocess", qFilter.toArray());

            // 对照规则中的引用
            QFilter qFilter2 = new QFilter("entryentity.subentryentity.bill", QCP.in, collect);
            // The || skips the later exists queries once an earlier one has found a reference.
            isExists = isExists || QueryServiceHelper.exists("eb_dimmaterule", qFilter2.toArray());

            // 白名单中的单据引用
            QFilter qFilter3 = new QFilter("bill.fbasedataid", QCP.in, collect);
            isExists = isExists || QueryServiceHelper.exists("eb_whitelist", qFilter3.toArray());
        }

        return isExists;
    }

    /**
     * Returns the "billType" entry of the node data, or null when the node carries no data.
     */
    private String getBillTypeOfNode(TreeNode node) {
        String billType = null;
        Map<String, String> nodeData = (Map<String, String>) node.getData();
        if (nodeData != null) {
            billType = nodeData.get("billType");
        }
        return billType;
    }

    /**
     * Returns true when the parent has no children or exactly one child equal to childId; for
     * children [X] with childId X the answer is true, while [X, Y] gives false.
     */
    private boolean checkParentHaveOneChild(String parentId, String childId) {

        List<String> childIds = new ArrayList<>(16);

        QFBuilder qb = new QFBuilder();
        qb.add("parent", QCP.equals, (Convert.toLong(parentId)));

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("checkParentHaveOneChild", "eb_structofbill", "id",
                qb.toArrays(), null)
        ) {

            // At most three ids are read, which is already enough to give a false answer.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String id = row.getString("id");
                childIds.add(id);

                // 如果超过两个，直接退出
                if (childIds.size() > 2) {
                    break;
                }
            }
            dataSet.close();
        }

        // 没有兄弟节点
        if (childIds.isEmpty()) {
            return true;
        }

        // 只有自己
        if (childIds.size() == 1 && childId.equals(childIds.get(0))) {
            return true;
        }

        // Any other mix, such as one child that is not childId, means removing childId would not
        // leave the parent empty.
        return false;
    }

    // 获取云下应用的id集合
    private List<String> getApplicationByCloud(String cloudId) {
        // Returns the ids of the direct children of the cloud node in a mutable list, which
        // btndelete appends to.
        List<String> applicationIds = new ArrayList<>(16);

        QFBuilder qb = new QFBuilder();
        qb.add("parent", QCP.equals, (Convert.toLong(cloudId)));
        DataSet applications = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_structofbill", "id",
                qb.toArrays(), null);
        while (applications.hasNext()) {
            Row row = applications.next();
            applicationIds.add(row.getString("id"));
        }
        applications.close();

        return applicationIds;
    }

    // 获取某些应用下的单据的id集合
    private List<String> getBillIdByApplication(List<String> applicationIds) {
        // Returns the ids of all nodes whose parent is one of the given ids; with application ids
        // these are their bills.
        List<String> billIds = new ArrayList<>(16);

        QFBuilder qb = new QFBuilder();
        qb.add("parent", QCP.in, IDUtils.toLongs(applicationIds));
        DataSet bills = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_structofbill", "id",
                qb.toArrays(), null);
        while (bills.hasNext()) {
            Row row = bills.next();
            billIds.add(row.getString("id"));
        }
        bills.close();

        return billIds;
    }

    // 检查应用下是否有注册的字段，有true，没有false
    private boolean checkCloudFields(List<String> applicationIds) {
        // An empty list gives false without a query; otherwise true when any eb_bgcontrolbizreg
        // row has one of the application ids as bizSystemId.
        if (!applicationIds.isEmpty()) {
            QFBuilder qb = new QFBuilder();
            List<Long> collect = applicationIds.stream().map(Convert::toLong).collect(Collectors.toList());
            qb.add("bizSystemId", QCP.in, collect.toArray());
            return QueryServiceHelper.exists("eb_bgcontrolbizreg", qb.toArrays());
        }

        return false;
    }

    // 判断应用下是否有字段
    private boolean ownSysField(String bizSystemId) {
        // Any registration row under this application counts, whatever its type or referenced
        // status.
        QFilter qFilter = new QFilter("bizSystemId", QCP.equals, Convert.toLong(bizSystemId));
        DynamicObjectCollection fields = QueryServiceHelper.query("eb_bgcontrolbizreg", "id,referedstatus", new QFilter[]{qFilter});
        if (fields != null && fields.size() > 0) {
            return true;
        }

        return false;
    }

    // 判定单据下是否有字段或操作
    private int ownUnitField(String bizUnitId) {
        // Classifies each registration of the bill: the five operation types set HAS_OPERATOR, and
        // any other type, including a null type, sets HAS_FIELD; 0 means the bill has none.
        int result = 0;
        QFilter qFilter = new QFilter("bizUnitId", QCP.equals, Convert.toLong(bizUnitId));
        String type = null;
        DynamicObjectCollection fields = QueryServiceHelper.query("eb_bgcontrolbizreg", "id,referedstatus,type", new QFilter[]{qFilter});
        if (fields != null && fields.size() > 0) {
            for (DynamicObject obj : fields) {
                type = obj.getString("type");

                // The type is compared ignoring case against the enum numbers.
                if (BillFieldTypeEmum.CLEAROPERATION.getNumber().equalsIgnoreCase(type)
                        || BillFieldTypeEmum.OPERATION.getNumber().equalsIgnoreCase(type)
                        || BillFieldTypeEmum.RETURNOPERATION.getNumber().equalsIgnoreCase(type)
                        || BillFieldTypeEmum.RUNOPERATION.getNumber().equalsIgnoreCase(type)
                        || BillFieldTypeEmum.TAKEOPERATION.getNumber().equalsIgnoreCase(type)) {
                    result |= HAS_OPERATOR;
                } else {
                    result |= HAS_FIELD;
                }

            }
        }

        return result;
    }

    /**
     * Opens eb_addbillfield in "field" mode for a focused bill node; any other node gets a tip.
     */
    private void baradd() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_addbillfield");
        TreeNode currentNode = this.getCurrentLefTreeNode();
        if (currentNode != null && checkNodeIsBill(currentNode)) {
            HashMap<String, Object> customs = new HashMap<>(16);
            String bizSystemId = null;
            String bizUnitId = null;

            Map<String, String> nodeData = (Map<String, String>) currentNode.getData();
            String isFromOuter = nodeData.get("isFromOuter");
            // The bill id comes from the node data's "id" entry and the application id from the
            // tree parent id, not from a database lookup as in baraddoperation.
            bizUnitId = nodeData.get("id");
            bizSystemId = currentNode.getParentid();

            customs.put("application", bizSystemId);
            customs.put("bill", bizUnitId);
            customs.put("isFromOuter", isFromOuter);
            customs.put(formtype, "field");
            showParameter.setCustomParams(customs);
            CloseCallBack closeCallBack = new CloseCallBack(this, "field");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("单据字段注册", "FieldRegisterList_16", "epm-eb-formplugin", new Object[0]));
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择一个单据。", "FieldRegisterList_15", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Deletes the selected registrations of the focused bill that checkFieldRef marks as free,
     * cleaning the dimension mapping data first; the referenced ones are reported afterwards.
     */
    private void bardelete() {
        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();

        String billListKey = "field".equals(currentTab) ? BILLLISTAP
                : BILLLISTAP1;
        BillList billList = getView().getControl(billListKey);
        TreeNode currentLeftNode = this.getCurrentLefTreeNode();
        Object[] ids = billList.getSelectedRows().getEntryPrimaryKeyValues();
        if (currentLeftNode == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择单据", "FieldRegisterList_17", "epm-eb-formplugin", new Object[0]));
            return;
        } else if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择字段", "FieldRegisterList_18", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // The focused node is assumed to be a bill whose tree parent is its application; both ids
        // go to the reference check.
        Long billId = IDUtils.toLong(currentLeftNode.getId());
        Long applicationId = IDUtils.toLong(currentLeftNode.getParentid());

        List<Long> entryIds = IDUtils.toLongs(ids);
        // 检查注册的字段是否已被引用
        DynamicInfoCollection checkResult = this.billListUtil.checkFieldRef(entryIds, billId, applicationId);
        // Keeps the "number" of each checked entry whose "refed_no" value is true; only these
        // numbers are deleted below.
        List<Object> entryNums = checkResult.getAllValOfOnePropByAnotherProp("number", "refed_no", true);

        // When every selected entry is referenced this list is empty, so nothing is deleted and
        // only the warning dialog below can appear.
        if (entryNums.size() > 0) {
            // 1.删除对照规则中的字段
            QFBuilder qb = new QFBuilder();
            qb.add("bill", QCP.equals, billId);
            qb.add("entryentity.number", QCP.in, entryNums.toArray());
            // Loads the mapping headers of this bill whose entry rows contain any of the numbers;
            // entry rows are removed in memory before anything is written.
            DynamicObject[] alls = BusinessDataServiceHelper.load("eb_conbizregdata",
                    "bill.id,entryentity.number", qb.toArrays());

            List<String> deleteNumbers = new ArrayList<>(16);

            // Copied into a mutable list so headers left empty can be dropped while iterating.
            List<DynamicObject> parents = new ArrayList<>(Arrays.asList(alls));
            alls = null;

            // 删除分录中的字段
            for (DynamicObject parent : parents) {
                DynamicObjectCollection entryentity = parent.getDynamicObjectCollection("entryentity");
                ListIterator<DynamicObject> iterator = entryentity.listIterator();
                while (iterator.hasNext()) {
                    DynamicObject next = iterator.next();
                    String number = next.getString("number");
                    if (entryNums.contains(number)) {
                        iterator.remove();
                    }
                }
            }

            // 删除没有字段的对照数据
            Iterator<DynamicObject> iterator = parents.iterator();
            // Headers without entry rows left are queued for deletion by id and removed from the
            // list, so the rest can be saved with their shortened entries.
            DynamicObject parent = null;
            while (iterator.hasNext()) {
                parent = iterator.next();
                DynamicObjectCollection entryentity = parent.getDynamicObjectCollection("entryentity");
                if (entryentity.isEmpty()) {
                    deleteNumbers.add(parent.getString("id"));
                    iterator.remove();
                }
            }
            // The mapping deletes, the mapping saves and the registration delete run in one
            // transaction, so a failure in any step rolls back all three tables.
            try (TXHandle th = TX.required()) {
                try {

                    // 开始实际删除对照中的数据
                    if (!deleteNumbers.isEmpty()) {
                        // Skipped when no header became empty, so the delete never runs with an
                        // empty "in" list.
                        DeleteServiceHelper.delete("eb_conbizregdata", new QFilter[]{new QFilter("id", QCP.in, IDUtils.toLongs(deleteNumbers))});
                    }

                    if (!parents.isEmpty()) {
                        // The list is non-empty here, so the one-element array is only a type hint
                        // for toArray.
                        SaveServiceHelper.save(parents.toArray(new DynamicObject[1]));
                    }


                    // 2.删除已注册的字段
                    // 注册字段条件： bizunitid ,number in (...)
                    QFilter and = new QFilter("bizunitid", "=", billId).and("number", QCP.in, entryNums.toArray());

                    // Registrations are matched by bill id plus number, the same key used for the
                    // mapping entries above.
                    DeleteServiceHelper.delete("eb_bgcontrolbizreg", and.toArray());

                    // 保存成功，记录日志
                    writeLog("delete", new MultiLangEnumBridge("删除", "FieldRegisterList_11", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("字段删除成功", "FieldRegisterList_19", "epm-eb-formplugin"));

                } catch (Exception e) {
                    //  回滚涉及的所有表的数据
                    th.markRollback();
                    // The failure is logged before the rethrow, so a failed log entry is written
                    // even though the data changes roll back.
                    writeLog("delete", new MultiLangEnumBridge("删除", "FieldRegisterList_11", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("字段删除失败", "FieldRegisterList_20", "epm-eb-formplugin"), false);
                    throw new KDBizException(ResManager.loadResFormat("字段删除失败：%1。", "FieldRegisterList_21", "epm-eb-formplugin", e.getMessage()));
                }
            }

            // 更新右侧列表界面，移除已删除字段
            initRightTree();
        }

        // 显示有失败信息
        if (entryNums.size() != ids.length) {

            // Runs when fewer entries were free than selected; for example three selected with two
            // free shows the reference details of the third.
            List<String> warnInfos = this.billListUtil.getRefedInfo(checkResult);
            if (!warnInfos.isEmpty()) {
                CommonServiceHelper.showErrorInfoForm(this.getView(), warnInfos, ResManager.loadKDString("部分字段或操作删除失败。", "FieldRegisterList_22", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "FieldRegisterList_10", "epm-eb-formplugin", new Object[0]));
        }


    }

    /**
     * Opens the default control settings form, passing the focused node's application, bill and
     * field table depending on its type; cloud and root nodes pass nothing.
     */
    private void bardefault() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_bgcontroldefault");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        TreeNode cacheLeftClickTree = this.getCurrentLefTreeNode();
        if (cacheLeftClickTree != null) {
            DynamicObject biz = this.billListUtil.queryFieldTableByID(IDUtils.toLong(cacheLeftClickTree.getId()));
            String billTreeType = biz.getString("billtype");
            // For a bill node, "fieldtable" comes from the stored row so the dialog can reach the
            // bill's own table.
            if (billTreeType.equals(billType_application)) {
                showParameter.setCustomParam("application", biz.getString("id"));
            } else if (billTreeType.equals(billType_bill)) {
                showParameter.setCustomParam("bill", biz.getString("id"));
                showParameter.setCustomParam("application", biz.getString("parent"));
                showParameter.setCustomParam("fieldtable", biz.getString("fieldtable"));
            }
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "defaultConttol");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Rebuilds the tree first so the list filters then read the fresh cached tree.
     */
    private void barrefresh() {
        initLeftTree();
        initRightTree();
    }

    /**
     * Handles the return of each dialog by its action id: registration results are saved, field
     * and operation dialogs may reopen themselves, and the default settings form can lead on to
     * the mapping rule list.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object backData = null;
        switch (actionId) {
            case "addInsideBill":
                backData = closedCallBackEvent.getReturnData();
                // The exact class is required, so a subclass of the collection, or any other type,
                // is ignored.
                if (backData != null && backData.getClass().equals(ListSelectedRowCollection.class)) {
                    try {
                        addInsideBill((ListSelectedRowCollection) backData);
                    } catch (Throwable e) {
                        // Any failure while registering inside bills is logged and turned into a
                        // tip, so the dialog result is dropped without a raised error.
                        log.info("addInsideBill-error:{}", e);
                        this.getView().showTipNotification(ResManager.loadKDString("单据注册失败，请检查注册的单据是否正确。", "FieldRegisterList_32", "epm-eb-formplugin", new Object[0]));
                    }

                }
                break;
            case "addOuterBill":
                backData = closedCallBackEvent.getReturnData();
                if (backData != null && backData.getClass().equals(ListSelectedRowCollection.class)) {
                    addOuterBill((ListSelectedRowCollection) backData);
                }
                break;
            case "field":
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // When the dialog asks for "opennewpage", the registration form is opened again
                // with the same returned map before the lists refresh.
                if (returnData != null && returnData.get("opennewpage") != null && (Boolean) returnData.get("opennewpage")) {
                    openNewPage(returnData);
                }
                Tab tab = this.getControl("tabap");
                tab.activeTab("field");
                initRightTree();
                break;
            case "operation":
                Map<String, Object> returnData2 = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData2 != null && returnData2.get("opennewpage") != null && (Boolean) returnData2.get("opennewpage")) {
                    openNewPage(returnData2);
                }
                Tab tab1 = this.getControl("tabap");
                tab1.activeTab("operation");
                initRightTree();
                break;
            case "defaultConttol":
                Map<String, String> rd = (Map<String, String>) closedCallBackEvent.getReturnData();
                // Only the exact string "1" opens the dimension mapping rule list, in a new main
                // tab.
                if (rd != null && "1".equals(rd.get("gotodimmaterule"))) {
                    ListShowParameter lsp = new ListShowParameter();
                    lsp.setBillFormId("eb_adddimmaterule");
                    lsp.setAppId("bgc");
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(lsp);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Runs the confirmed delete only for a Yes answer; the callback id chooses between node
     * deletion and registration deletion.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            switch (e.getCallBackId()) {
                case "btndelete":
                    btndelete();
                    break;
                case "bardelete":
                    bardelete();
                    break;
                default:
                    break;
            }
        }
    }

    // 注册业务系统单据
    private void addInsideBill(ListSelectedRowCollection rowDatas) {

        // 遍历注册的单据是否注册过，已注册就作更新
        List<String> outerBillNums = new ArrayList<>(16);
        // Registers the chosen inside bills: known bills are re-parented, new ones are built with
        // any missing cloud and application nodes, and all new nodes are saved at once; with
        // nothing new the method returns before the log entry and the tree rebuild.
        for (ListSelectedRow row : rowDatas) {
            String number = String.valueOf(row.getNumber());
            outerBillNums.add(number);
        }
        QFBuilder qb = new QFBuilder();

        QFilter qBillNum = new QFilter("number", QCP.in, outerBillNums.toArray());
        qb.add(qBillNum);
        qb.add("billtype", QCP.equals, billType_bill);
        // Only rows of bill type with a selected number count as already registered.
        DynamicObjectCollection regedInfos = QueryServiceHelper.query("eb_structofbill", "id,number", qb.toArrays());
        List<String> needUpdateBill = new ArrayList<>(16);

        for (DynamicObject regedBill : regedInfos) {
            String number = regedBill.getString("number");
            if (outerBillNums.contains(number)) {
                needUpdateBill.add(number);
            }
            // Removing each registered number leaves outerBillNums holding only the bills that
            // still need nodes.
            outerBillNums.remove(number);
        }

        if (!needUpdateBill.isEmpty()) {
            // 去除默认单据的更新
            Set<String> c = getDefaultBill();

            // Numbers in the fixed default set are never re-parented by updateBill.
            needUpdateBill.removeAll(c);
            if (!needUpdateBill.isEmpty()) {
                updateBill(needUpdateBill);
            }
        }

        // When every selected bill was already registered there is nothing to create.
        if (outerBillNums.isEmpty()) {
            return;
        }

        // 2. 新增系统数据，没有注册过的，注册进来
        qBillNum = new QFilter("number", QCP.in, outerBillNums.toArray());
        // Form metadata supplies each new bill's name, its owning application id and its
        // basedatafield entity id.
        DynamicObject[] outerBills = BusinessDataServiceHelper.load("bos_formmeta",
                "id,number,name,bizappid,basedatafield", new QFilter[]{qBillNum});

        Set<String> appOrCloudInfos = new HashSet<>(16);
        Map<String, String> baseDataId = new HashMap<>(16);
        DynamicInfoCollection newEntityInfos = new DynamicInfoCollection(ResManager.loadKDString("创建行的数据信息已暂存。", "FieldRegisterList_23", "epm-eb-formplugin", new Object[0]),
                new String[]{"name", "number", "parentNum", "billTreeNodeType", "billTreeNode"});

        // First maps bill number to basedatafield id, then reuses the same map as entity id to
        // entity number once those entities are loaded.
        for (DynamicObject outerBill : outerBills) {
            String billNumber = outerBill.getString("number");
            baseDataId.put(billNumber, outerBill.getString("basedatafield"));
        }
        // The filter for the bill numbers themselves is built before the map is cleared, since it
        // needs the old keys.
        QFilter baseFilter = new QFilter("id", QCP.in, baseDataId.values().toArray());
        DynamicObject[] entityBills = BusinessDataServiceHelper.load("bos_entitymeta", "id,number,name", new QFilter[]{baseFilter});
        baseFilter = new QFilter("number", QCP.in, baseDataId.keySet().toArray());
        baseDataId.clear();
        for (DynamicObject entityBill : entityBills) {
            baseDataId.put(entityBill.getString("id"), entityBill.getString("number"));
        }
        // hasNumbers holds the bill numbers that also exist as entity metadata numbers.
        entityBills = BusinessDataServiceHelper.load("bos_entitymeta", "id,number,name", new QFilter[]{baseFilter});
        Set<String> hasNumbers = new HashSet<>(16);
        for (DynamicObject entityBill : entityBills) {
            hasNumbers.add(entityBill.getString("number"));
        }

        // 1. 创建单据，准备数据
        if (outerBills != null) {
            for (DynamicObject outerBill : outerBills) {
                Object name = outerBill.get("name");
                String billNumber = outerBill.getString("number");
                String entityId=outerBill.getString("basedatafield");
                // A bill whose own number is not an entity number but whose basedatafield entity
                // is known is registered under that entity's number: a form "X" pointing to entity
                // "Y", with no entity "X", is stored as "Y".
                if(baseDataId.containsKey(entityId)&&!hasNumbers.contains(billNumber)){
                    billNumber=baseDataId.get(entityId);
                }
                String bizAppId = outerBill.getString("bizappid");
                // Each row is name, number, parentNum, node type and node; parentNum starts as the
                // bizappid and is turned into a placeholder below.
                newEntityInfos.addInfo(new Object[]{name, billNumber, bizAppId, billType_bill, null});
                appOrCloudInfos.add(bizAppId);
            }
        }

        // 查询应用及云
        qb = new QFBuilder();
        qb.add("id", QCP.in, appOrCloudInfos.toArray());
        DynamicObject[] appInfos = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number,name,bizcloud.number,bizcloud.name", qb.toArrays());
        // 创建应用及产品
        String insideNodeId = this.getPageCache().get("INSIDE_NODE_ID");
        // The set is reused to hold cloud numbers, so each cloud row is added only once even when
        // several applications share it.
        appOrCloudInfos.clear();
        if (appInfos != null) {
            for (DynamicObject app : appInfos) {
                String id = app.getString("id");
                Object name = app.get("name");
                String appNumber = app.getString("number");
                String cloudNum = app.getString("bizcloud.number");
                Object cloudName = app.get("bizcloud.name");
                // A new cloud row's parentNum is already the real inside node id, so it needs no
                // later resolution.
                if (appOrCloudInfos.add(cloudNum)) {
                    newEntityInfos.addInfo(new Object[]{cloudName, cloudNum, insideNodeId, billType_cloud, null});
                }

                // 获取准备的单据中所有对应此应用id的父id更新为应用number
                newEntityInfos.getAllInfoByOneProp("parentNum", id)
                        .forEach(info -> info.setValueByPropName("parentNum", appNumber + "-" + billType_application));
                // Bill rows of this app now carry "appNumber-" plus the application type number,
                // and the app row carries "cloudNum-" plus the cloud type number; batchCreateNode
                // swaps these placeholders for real ids.
                newEntityInfos.addInfo(new Object[]{name, appNumber, cloudNum + "-" + billType_cloud, billType_application, null});
            }
        }

        DynamicInfoCollection regedRowInfos = new DynamicInfoCollection(ResManager.loadKDString("已注册行的信息", "FieldRegisterList_24", "epm-eb-formplugin", new Object[0]),
                new String[]{"id", "number", "billtype"});

        qb = new QFBuilder();
        // Finds application and cloud nodes that already exist with the same numbers, so they are
        // reused rather than created twice.
        QFilter qApp = new QFilter("billtype", QCP.equals, billType_application);
        qApp.and("number", QCP.in, newEntityInfos.getAllValOfOnePropByAnotherProp("number", "billTreeNodeType", billType_application).toArray());
        QFilter qCloud = new QFilter("billtype", QCP.equals, billType_cloud);
        qCloud.and("number", QCP.in, newEntityInfos.getAllValOfOnePropByAnotherProp("number", "billTreeNodeType", billType_cloud).toArray());
        qb.add(qApp.or(qCloud));
        try (DataSet data = QueryServiceHelper.queryDataSet("FieldRegisterList", "eb_structofbill", "id,number,billtype", qb.toArrays(), null)) {
            while (data.hasNext()) {
                Row rowData = data.next();
                String id = rowData.getString("id");
                String number = rowData.getString("number");
                String billType = rowData.getString("billtype");
                regedRowInfos.addInfo(new Object[]{id, number, billType});
            }
        }

        // 将已经创建的去除
        // 1. 获取已注册产品信息，对比排除
        if (!regedRowInfos.isEmpty()) {
            // Drops rows for applications and clouds already present; their ids stay in
            // regedRowInfos so children can still be attached to them.
            List<Object> regAppNums = regedRowInfos.getAllValOfOnePropByAnotherProp("number", "billtype", billType_application);
            List<Object> regCloudNums = regedRowInfos.getAllValOfOnePropByAnotherProp("number", "billtype", billType_cloud);
            Iterator<DynamicInfoCollection.InfoObject> iterator = newEntityInfos.getValues().iterator();
            DynamicInfoCollection.InfoObject infoObject = null;
            while (iterator.hasNext()) {
                infoObject = iterator.next();
                String type = (String) infoObject.getValueByPropName("billTreeNodeType");
                String num = (String) infoObject.getValueByPropName("number");
                if (type.equals(billType_application)) {
                    if (regAppNums.contains(num)) {
                        iterator.remove();
                    }
                } else if (type.equals(billType_cloud)) {
                    if (regCloudNums.contains(num)) {
                        iterator.remove();
                    }
                }
            }
        }

        // Keeps a cloud row only if some remaining application row has a parentNum equal to the
        // cloud number followed by "-cloud".
        List<Object> neededCloud = newEntityInfos.getAllValOfOnePropByAnotherProp("parentNum", "billTreeNodeType", billType_application);
        if (neededCloud != null) {
            Iterator<DynamicInfoCollection.InfoObject> iterator = newEntityInfos.getValues().iterator();
            DynamicInfoCollection.InfoObject infoObject = null;
            while (iterator.hasNext()) {
                infoObject = iterator.next();
                String type = (String) infoObject.getValueByPropName("billTreeNodeType");
                String num = (String) infoObject.getValueByPropName("number") + "-cloud";
                if (type.equals(billType_cloud) && !neededCloud.contains(num)) {
                    iterator.remove();
                }
            }
        }

        // The order matters: clouds first, then applications, then bills, because each pass
        // records new ids and rewrites the placeholder parents of the next level.
        batchCreateNode(newEntityInfos, regedRowInfos, billType_cloud);
        batchCreateNode(newEntityInfos, regedRowInfos, billType_application);
        batchCreateNode(newEntityInfos, null, billType_bill);

        // 保存数据
        List<Object> billEntitys = newEntityInfos.getAllValOfOneProp("billTreeNode");
        // Every remaining row now holds a node built by batchCreateNode; they are saved in one
        // call.
        SaveServiceHelper.save(billEntitys.toArray(new DynamicObject[0]));

        // 保存成功，记录日志
        writeLog("save", new MultiLangEnumBridge("保存", "FieldRegisterList_25", "epm-eb-formplugin"), new MultiLangEnumBridge("添加内部单据成功。", "FieldRegisterList_26", "epm-eb-formplugin"));

        // The rebuild reloads the tree and its page cache so the new nodes can be focused.
        initLeftTree();
    }

    /**
     * Form numbers whose existing registrations are left in place by addInsideBill.
     */
    private Set<String> getDefaultBill() {
        Set<String> objects = new HashSet<>();
        objects.add("er_dailyapplybill");
        objects.add("er_dailyloanbill");
        objects.add("er_dailyreimbursebill");
        objects.add("er_tripreqbill");
        objects.add("er_tripreimbursebill");
        objects.add("er_publicreimbursebill");
        return objects;
    }

    // 获取到的单据中有注册过的内部单据，重新刷新它的所属信息
    private void updateBill(List<String> needUpdateBill) {

        // Re-links already registered bills to the application and cloud that form metadata now
        // gives, creating missing nodes first, and sets their status to "C" and enable to "1".
        String insideNodeId = this.getPageCache().get("INSIDE_NODE_ID");

        QFilter qf1 = new QFilter("number", QCP.in, needUpdateBill.toArray());
        DynamicObjectCollection outerBill = QueryServiceHelper.query("bos_formmeta",
                "id,number,name,bizappid", new QFilter[]{qf1});

        // Collectors.toMap rejects duplicate keys with an IllegalStateException, so each number
        // and each application id must appear only once in these results.
        Map<String, String> billNum2AppIdMapping = outerBill.stream().collect(Collectors.toMap(
                k -> k.getString("number"),
                v -> v.getString("bizappid")));


        QFilter qf2 = new QFilter("id", QCP.in, billNum2AppIdMapping.values());
        DynamicObjectCollection appInfos = QueryServiceHelper.query("bos_devportal_bizapp",
                "id,number,name,bizcloud.number,bizcloud.name", qf2.toArray());

        Map<String, DynamicObject> appId2DOJ = appInfos.stream()
                .collect(Collectors.toMap(
                        k -> k.getString("id"), v -> v
                ));

        Map<String, String> app2Cloud = appInfos.stream().collect(Collectors.toMap(
                k -> k.getString("number"), v -> v.getString("bizcloud.number")));

        // Gathers all application, cloud and bill numbers involved; any left after removing the
        // loaded numbers shows that a node is missing.
        Set<String> strings = new HashSet<>(16);
        strings.addAll(app2Cloud.keySet());
        strings.addAll(app2Cloud.values());
        strings.addAll(needUpdateBill);
        QFilter qf3 = new QFilter("number", QCP.in, strings);
        DynamicObject[] structofbill = BusinessDataServiceHelper.load(
                "eb_structofbill",
                "id,number,name,parent.id,billtype",
                qf3.toArray());

        Set<String> numbers = Arrays.stream(structofbill).map(doj2 -> {
            return doj2.getString("number");
        }).collect(Collectors.toSet());
        // If something is missing, append2DB creates the cloud and application nodes and the rows
        // are read again so the maps below see them.
        strings.removeAll(numbers);

        if (!strings.isEmpty()) {
            append2DB(insideNodeId, appInfos, app2Cloud, numbers);

            structofbill = BusinessDataServiceHelper.load(
                    "eb_structofbill",
                    "id,number,name,parent,billtype",
                    qf3.toArray());
        }

        // Bill rows and non-bill rows are split into maps keyed by number, giving each node's id,
        // parent id and object.
        Map<String, DynamicObject> billNum2DOJ = new HashMap<>(16);
        if (structofbill != null) {
            for (DynamicObject v : structofbill) {
                if (BgBillTreeTypeEnum.BILL.getNumber().equalsIgnoreCase(v.getString("billtype"))) {
                    billNum2DOJ.put(v.getString("number"), v);
                }
            }
        }

        Map<String, Long> billNum2Id = Arrays.stream(structofbill).filter(k -> BgBillTreeTypeEnum.BILL.getNumber().equalsIgnoreCase(k.getString("billtype"))).collect(Collectors.toMap(
                k -> k.getString("number"),
                v -> v.getLong("id"))
        );

        Map<String, Long> billNum2Parent = Arrays.stream(structofbill).filter(k -> BgBillTreeTypeEnum.BILL.getNumber().equalsIgnoreCase(k.getString("billtype"))).collect(Collectors.toMap(
                k -> k.getString("number"),
                v -> v.getLong("parent.id"))
        );

        Map<String, DynamicObject> noBillNum2DOJ = Arrays.stream(structofbill).filter(k -> !BgBillTreeTypeEnum.BILL.getNumber().equalsIgnoreCase(k.getString("billtype"))).collect(Collectors.toMap(
                k -> k.getString("number"),
                v -> v)
        );

        Map<String, Long> noBillNum2Id = Arrays.stream(structofbill).filter(k -> !BgBillTreeTypeEnum.BILL.getNumber().equalsIgnoreCase(k.getString("billtype"))).collect(Collectors.toMap(
                v -> v.getString("number"),
                v -> v.getLong("id"))
        );
        Map<String, Long> noBillNum2Parent = Arrays.stream(structofbill).filter(k -> !BgBillTreeTypeEnum.BILL.getNumber().equalsIgnoreCase(k.getString("billtype"))).collect(Collectors.toMap(
                v -> v.getString("number"),
                v -> v.getLong("parent.id"))
        );

        List<DynamicObject> needUpdate = new ArrayList<>(16);

        // For each bill, three links are checked in turn: bill to application, application to
        // cloud and cloud to inside node; a differing parent is changed and the row queued for
        // saving.
        for (Map.Entry<String, String> entry : billNum2AppIdMapping.entrySet()) {
            String bill = entry.getKey();
            if (!appId2DOJ.containsKey(entry.getValue())) {
                continue;
            }
            DynamicObject doj = appId2DOJ.get(entry.getValue());
            if (doj == null) {
                continue;
            }
            // A bill is moved only when it has a parent and that parent differs from the id of the
            // application node with the app's number.
            Long appId = billNum2Parent.get(bill);
            String appNumber = doj.getString("number");
            Long _appId = noBillNum2Id.get(appNumber);

            if (appId != null && !appId.equals(_appId)) {
                DynamicObject doj1 = billNum2DOJ.get(bill);
                doj1.set("parent", _appId);
                needUpdate.add(doj1);
            }


            // The application is moved under the cloud node that has the app's cloud number when
            // its current parent differs.
            Long cloudId = noBillNum2Parent.get(appNumber);
            String coludNumber = doj.getString("bizcloud.number");
            Long _cloudId = noBillNum2Id.get(coludNumber);
            if (cloudId != null && !cloudId.equals(_cloudId)) {
                DynamicObject doj1 = noBillNum2DOJ.get(appNumber);
                doj1.set("parent", _cloudId);
                needUpdate.add(doj1);
            }


            // Ids are compared as strings, since the cached inside node id is a string.
            Long _insideNodeId = noBillNum2Parent.get(coludNumber);
            if (!insideNodeId.equals(_insideNodeId.toString())) {
                DynamicObject doj1 = noBillNum2DOJ.get(coludNumber);
                doj1.set("parent", insideNodeId);
                needUpdate.add(doj1);
            }

        }

        // Rows whose number is one of the bills being updated are reactivated with status "C" and
        // enable "1".
        DynamicObject[] reportInfos = BusinessDataServiceHelper.load("eb_structofbill", "id, status, enable", new QFilter[]{qf1});
        for (DynamicObject report : reportInfos) {
            report.set("status", "C");
            report.set("enable", "1");
        }

        // Status changes are written with update, while the re-parented rows are saved separately
        // below.
        SaveServiceHelper.update(reportInfos);

        if (!needUpdate.isEmpty()) {
            SaveServiceHelper.save(needUpdate.toArray(new DynamicObject[0]));
        }

    }

    /**
     * Creates and saves missing cloud nodes under the inside node, then missing application nodes
     * under their cloud; clouds are saved first so the application pass can look up their ids.
     */
    private void append2DB(String insideNodeId, DynamicObjectCollection appInfos, Map<String, String> app2Cloud, Set<String> numbers) {
        Set<String> strings1 = new HashSet<>(16);
        strings1.addAll(app2Cloud.values());
        strings1.removeAll(numbers);
        if (!strings1.isEmpty()) {
            List<DynamicObject> dynamicObjects = new ArrayList<>(strings1.size());
            for (DynamicObject appInfo : appInfos) {
                String cloudNumber = appInfo.getString("bizcloud.number");
                // remove returns true only once per number, so a cloud shared by several
                // applications gets a single node.
                if (strings1.remove(cloudNumber)) {
                    String cloudName = appInfo.getString("bizcloud.name");
                    DynamicObject node = createNode(cloudName, cloudNumber, insideNodeId, null, null, billType_cloud, false);
                    dynamicObjects.add(node);
                }
                if (strings1.isEmpty()) {
                    break;
                }
            }
            // Saved right away, because queryOne below reads the cloud rows from the database.
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        }

        Set<String> strings2 = new HashSet<>(16);
        strings2.addAll(app2Cloud.keySet());
        strings2.removeAll(numbers);
        if (!strings2.isEmpty()) {
            // 新增应用节点
            List<DynamicObject> dynamicObjects = new ArrayList<>(strings2.size());
            for (DynamicObject appInfo : appInfos) {
                String appNumber = appInfo.getString("number");
                if (strings2.contains(appNumber)) {
                    String appName = appInfo.getString("name");
                    String cloudNumber = appInfo.getString("bizcloud.number");
                    // Finds the cloud node by number alone; its id becomes the new application's
                    // parent.
                    QFilter qFilter = new QFilter("number", QCP.equals, cloudNumber);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_structofbill", "id,number", qFilter.toArray());
                    DynamicObject node = createNode(appName, appNumber, dynamicObject.getString("id"), null, null, billType_application, false);
                    dynamicObjects.add(node);
                    strings2.remove(cloudNumber);
                }
                if (strings2.isEmpty()) {
                    break;
                }
            }
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        }
    }

    // 将创建行和注册行  中涉及到的指定类型的行，取出并新建，并补充应用和产品的正确的父节点id
    private void batchCreateNode(DynamicInfoCollection newBillInfo, DynamicInfoCollection regedRowInfos, String billType) {
        // Builds a node for each info row of the given type, recording the new nodes in
        // regedRowInfos, then rewrites children whose parentNum is "number-type" of any known node
        // of that type to that node's real id.
        List<DynamicInfoCollection.InfoObject> newNodes = newBillInfo.getAllInfoByOneProp("billTreeNodeType", billType);
        if (!newNodes.isEmpty()) {
            newNodes.forEach(newNode ->
            {
                String num = (String) newNode.getValueByPropName("number");
                Object name = newNode.getValueByPropName("name");
                String parentId = (String) newNode.getValueByPropName("parentNum");
                DynamicObject node = createNode(name, num, parentId, null, null, billType, false);
                // The bill pass gets null, since nothing is parented on bills.
                if (regedRowInfos != null) {
                    regedRowInfos.addInfo(new Object[]{node.getString("id"), num, billType});
                }

                newNode.setValueByPropName("billTreeNode", node);
            });
        }

        // Existing and newly created nodes are both in regedRowInfos, so children of either kind
        // get real parent ids.
        if (regedRowInfos != null) {
            List<DynamicInfoCollection.InfoObject> regNodeInfo = regedRowInfos.getAllInfoByOneProp("billtype", billType);
            regNodeInfo.forEach(node -> {
                String aid = (String) node.getValueByPropIndex(0);
                String num = (String) node.getValueByPropIndex(1);
                List<DynamicInfoCollection.InfoObject> newBills = newBillInfo.getAllInfoByOneProp("parentNum", num + "-" + billType);
                newBills.forEach(bill -> bill.setValueByPropName("parentNum", aid));
            });
        }

    }

    /**
     * Registers chosen external schema entities as outer bills under group nodes, reusing groups
     * that already exist and placing new ones under the cached outer node.
     */
    private void addOuterBill(ListSelectedRowCollection rowDatas) {
        // 1.数据准备，查询数据库中已注册的外部系统中单据/产品的number，过滤掉已创建的
        List<String> outerBillIds = new ArrayList<>(16);
        for (ListSelectedRow row : rowDatas) {
            outerBillIds.add(Convert.toStr(row.getPrimaryKeyValue()));
        }
        QFBuilder qb = new QFBuilder();
        // Outer bill nodes store the schema id in longnumber, so matching longnumbers show which
        // selections are already registered.
        qb.add("longnumber", QCP.in, outerBillIds.toArray());
        Row rowData = null;
        String longNumber = null;

        try (DataSet data = QueryServiceHelper.queryDataSet("FieldRegisterList", "eb_structofbill", "id,longnumber", qb.toArrays(), null)) {

            while (data.hasNext()) {
                rowData = data.next();
                longNumber = rowData.getString("longnumber");

                // Known ids are removed, leaving only schema rows that still need a node.
                if (StringUtils.isNotEmpty(longNumber)) {
                    outerBillIds.remove(longNumber);
                }
            }

        }

        // 查询元数据中的单据新建节点，父节点先暂存分组编码
        qb = new QFBuilder();
        qb.add("id", QCP.in, IDUtils.toLongs(outerBillIds));

        List<DynamicObject> newOuterBill = new ArrayList<>(16);
        Map<String, DynamicObject> newGroupRow = new HashMap<>(16);

        DynamicObject newBill = null;
        DynamicObject newGroup = null;

        try (DataSet data = QueryServiceHelper.queryDataSet("FieldRegisterList", "isc_metadata_schema", "id,number,name,group.name,group.number,group.id,full_name", qb.toArrays(), null)) {

            while (data.hasNext()) {
                rowData = data.next();
                String outerBillId = rowData.getString("id");
                String outerBillNum = rowData.getString("number");
                String outerBillNanme = rowData.getString("name");
                String groupId = rowData.getString("group.id");
                String groupName = rowData.getString("group.name");
                String groupNum = rowData.getString("group.number");
                String fullName = rowData.getString("full_name");
                // One group node is made per distinct group number, typed as an application and
                // flagged as outer.
                if (!newGroupRow.containsKey(groupNum)) {
                    newGroup = createNode(groupName, groupNum, null, groupId, null, billType_application, true);
                    newGroupRow.put(groupNum, newGroup);
                }
                // The bill's parent holds the group number for now; it is replaced with a real id
                // once the group node is known.
                newBill = createNode(outerBillNanme, outerBillNum, groupNum, outerBillId, fullName, billType_bill, true);
                newOuterBill.add(newBill);
            }

        }

        // 2. 从数据库查询新建节点的父节点，给新建行补充父节点信息
        qb = new QFBuilder();
        // Any existing eb_structofbill row with a group's number is used as that group, and the
        // new group node is dropped.
        qb.add("number", QCP.in, newGroupRow.keySet());
        String groupRowId = null;
        String groupRowNum = null;
        Iterator<DynamicObject> iterator = null;
        try (DataSet data = QueryServiceHelper.queryDataSet("FieldRegisterList", "eb_structofbill", "id,number", qb.toArrays(), null)) {

            while (data.hasNext()) {
                rowData = data.next();
                groupRowNum = rowData.getString("number");
                groupRowId = rowData.getString("id");
                iterator = newOuterBill.iterator();
                // Dropping the group from the map keeps it from being saved again below.
                newGroupRow.remove(groupRowNum);
                while (iterator.hasNext()) {
                    DynamicObject bill = iterator.next();
                    String parent = bill.getString("parent");
                    if (parent != null && parent.equals(groupRowNum)) {
                        bill.set("parent", groupRowId);
                    }
                }
            }

        }

        // 补充完整新增行的父id，保存所有层级
        if (!newGroupRow.isEmpty()) {
            // Only groups that were not found need the outer node as their parent.
            String outerNodeId = this.getPageCache().get("OUTER_NODE_ID");
            // Without the cached outer root, neither the new groups nor the bills are saved.
            if (outerNodeId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先创建外部系统节点。", "FieldRegisterList_27", "epm-eb-formplugin", new Object[0]));
                return;
            } else {
                // Each new group gets the outer node as parent, and bills still holding its number
                // get its generated id.
                for (DynamicObject row : newGroupRow.values()) {
                    row.set("parent", outerNodeId);

                    String groupId = row.getString("id");
                    String groupNum = row.getString("number");
                    for (DynamicObject bill : newOuterBill) {
                        String parent = bill.getString("parent");
                        if (parent != null && parent.equals(groupNum)) {
                            bill.set("parent", groupId);
                        }
                    }
                }
                // New groups are saved together with the bills in the same call.
                newOuterBill.addAll(newGroupRow.values());
            }
        }

        // When all groups already existed, only the bill nodes are saved.
        SaveServiceHelper.save(newOuterBill.toArray(new DynamicObject[0]));

        // 保存成功，记录日志
        writeLog("save", new MultiLangEnumBridge("保存", "FieldRegisterList_25", "epm-eb-formplugin"),
                new MultiLangEnumBridge("添加外部单据成功。", "FieldRegisterList_28", "epm-eb-formplugin"));
        initLeftTree();
    }


    /**
     * 打开新页面 ，打开单据字段注册单据页面
     */
    private void openNewPage(Map<String, Object> returnData) {
        // Reopens eb_addbillfield with the returned map as its parameters; the formtype entry sets
        // the caption and the action id, so closing it again comes back through the same case in
        // closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_addbillfield");
        showParameter.setCustomParams(returnData);
        if ("operation".equals(returnData.get(formtype))) {
            showParameter.setCaption(ResManager.loadKDString("单据操作注册", "FieldRegisterList_2", "epm-eb-formplugin", new Object[0]));
        } else {
            showParameter.setCaption(ResManager.loadKDString("单据字段注册", "FieldRegisterList_16", "epm-eb-formplugin", new Object[0]));
        }

        // 关闭后可再次打开注册界面
        CloseCallBack closeCallBack = new CloseCallBack(this, (String) returnData.get(formtype));
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    //刷新左侧树
    private void initLeftTree() {
        // Rebuilds the left tree from the user's bill tree, caches the top node ids and the tree
        // JSON, focuses the first bill and expands all nodes.
        TreeView treeLeft = (TreeView) this.getView().getControl("treeviewap");
        TreeNode leftNode = this.billListUtil.getUserBillTree();
        TreeNode firstNode = BillListUtil.getFirstBillNode(leftNode);

        // Must run on every rebuild, since addInsideBill, updateBill and addOuterBill read these
        // ids from the page cache.
        cacheTopNodeId(leftNode);

        treeLeft.deleteAllNodes();
        treeLeft.updateNode(leftNode);
        // Cached before the nodes are added, so getCurrentLefTreeNode can resolve focus ids from
        // this snapshot.
        this.cacheLeftRoot(leftNode);
        treeLeft.addNode(leftNode);

        // With no bill anywhere in the tree, nothing is focused and getCurrentLefTreeNode falls
        // back to a rebuilt tree.
        if (firstNode != null) {
            treeLeft.focusNode(firstNode);
        }

        EpmTreeUtils.spreadAllNode(leftNode);
    }

    // 将内部节点和外部节点缓存一份。
    private void cacheTopNodeId(TreeNode leftNode) {

        // Looks only at the root's direct children; values are only ever written, so an id cached
        // earlier stays when the node is no longer found.
        if (leftNode.getChildren() == null) {

            return;
        }
        leftNode.getChildren().forEach(node -> {

            Map<String, String> data = (Map<String, String>) node.getData();
            // The top nodes are recognized by the numbers "INSIDE_NODE" and "OUTER_NODE" in their
            // node data.
            if (data.get("number") != null && data.get("number").equals("INSIDE_NODE")) {
                this.getPageCache().put("INSIDE_NODE_ID", node.getId());
            } else if (data.get("number") != null && data.get("number").equals("OUTER_NODE")) {
                this.getPageCache().put("OUTER_NODE_ID", node.getId());
            }
        });
    }

    //刷新右侧列表
    private void initRightTree() {
        // Clears the selection of both lists and refreshes them, which runs their filters against
        // the currently focused node again.
        try {
            BillList billList = (BillList) this.getControl(BILLLISTAP);
            billList.clearSelection();
            billList.refresh();
            BillList billList1 = (BillList) this.getControl(BILLLISTAP1);
            billList1.clearSelection();
            billList1.refresh();
            // Any Throwable in this block, including an interrupt during the half-second pause, is
            // caught and ignored.
            Thread.sleep(500);
        } catch (Throwable e) {
        }
    }

    /**
     * Limits a list to registrations of the focused bill whose fielddimension is one of the names
     * for the given type, "field" or "operation".
     */
    private QFilter getBillListQFilter(String type) {
        TreeNode cacheLeftClickTree = this.getCurrentLefTreeNode();
        if (cacheLeftClickTree != null) {
            // Also stores the node id for the data provider, which loads the bill by this id to
            // fill names.
            this.getPageCache().put("cachetreenode", StringUtils.toNoEmptyString(cacheLeftClickTree.getId()));
            // 按注册类型（字段或操作）过滤
            List<String> names = BillFieldTypeEmum.getFieldNameByType(type);
            QFilter qFilter = new QFilter("bill.id", QCP.equals, IDUtils.toLong(cacheLeftClickTree.getId()));
            qFilter.and("fielddimension", QCP.in, names);
            return qFilter;
        } else {
            // Without a focused node the list gets a condition that can never hold, so it shows no
            // rows.
            return new QFilter("1", QCP.equals, 2);
        }
    }

    /**
     * Deserializes the cached tree on each call, so callers get a separate copy and changes to it
     * are not written back; null when nothing is cached.
     */
    protected TreeNode getCacheLeftRoot() {
        if (org.apache.commons.lang3.StringUtils.isNotEmpty((String) this.getPageCache().get("lefttree"))) {
            TreeNode leftRoot = (TreeNode) SerializationUtils.fromJsonString((String) this.getPageCache().get("lefttree"), TreeNode.class);
            return leftRoot;
        } else {
            return null;
        }
    }

    /**
     * Stores the whole tree as JSON, the form that getCacheLeftRoot reads.
     */
    protected void cacheLeftRoot(TreeNode rootleft) {
        this.getPageCache().put("lefttree", SerializationUtils.toJsonString(rootleft));
    }

    /**
     * Builds an unsaved eb_structofbill node with a generated global id, enabled with status "C";
     * bill nodes become leaves whose fieldtable is their own number.
     */
    private DynamicObject createNode(Object name, String number, String parentId, String longNumber, String longName, String billType, boolean isFromOter) {

        Long userId = UserUtils.getUserId();

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_structofbill");
        dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        // Localized names keep all their languages; any other value is stored through its string
        // form.
        if (name instanceof ILocaleString) {
            dynamicObject.set("name", LocaleString.fromMap((ILocaleString) name));
        } else {
            dynamicObject.set("name", new LocaleString(StringUtils.toNoEmptyString(name)));
        }
        dynamicObject.set("number", number);
        dynamicObject.set("creator", userId);
        // The current local time is turned into a Date in the system zone and used as both
        // creation and modification time.
        LocalDateTime localDateTime = LocalDateTime.now();
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = localDateTime.atZone(zone).toInstant();
        Date createTime = Date.from(instant);
        dynamicObject.set("createtime", createTime);
        dynamicObject.set("enable", 1);
        dynamicObject.set("status", "C");
        dynamicObject.set("modifytime", createTime);
        dynamicObject.set("isleaf", 0);
        dynamicObject.set("longnumber", longNumber);
        dynamicObject.set("billtype", billType);
        // parentId may still be a placeholder, such as a group number or "number-type" text, that
        // callers swap for a real id before saving.
        dynamicObject.set("parent", parentId);
        dynamicObject.set("isfromouter", isFromOter);
        dynamicObject.set("fullname", longName);
        if (billType != null && billType.equals(billType_bill)) {
            dynamicObject.set("fieldtable", number);
            dynamicObject.set("isleaf", 1);
        }
        return dynamicObject;
    }

    /**
     * Installs a provider that fills display names for each page of registrations and reports the
     * total from getBillDataCount.
     */
    private void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                // Taken before the page query; it replaces the query result's count at the end of
                // getData.
                int billDataCount = getBillDataCount();
                DynamicObjectCollection dynamicObjects = super.getData(start, limit);
                if (!dynamicObjects.isEmpty()) {

                    // 获取填充名称，使用的单据id
                    String insideNodeId = FieldRegisterList.this.getPageCache().get("cachetreenode");
                    // Without a cached node the page is returned as read, still carrying its raw
                    // dimension values.
                    if (insideNodeId == null) {
                        return dynamicObjects;
                    }
                    StringBuilder names = new StringBuilder();
                    IDataEntityProperty dp = null;
                    // The focused bill's number is the key for both the entity type and the
                    // runtime form metadata looked up below.
                    DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(insideNodeId), "eb_structofbill");
                    if (bill == null) {
                        return dynamicObjects;
                    }

                    MainEntityType entityType = null;
                    EntityMetadata entityMeta = null;

                    for (DynamicObject datum : dynamicObjects) {
                        // 从引用名称截取name
                        String cnName = datum.getString("fielddimension");
                        // The stored dimension text is mapped to its enum, and the column is
                        // rewritten with the enum's name before the type decides how the name is
                        // filled.
                        BillFieldTypeEmum billField = BillFieldTypeEmum.getNameByCnName(cnName);

                        datum.set("fielddimension", billField.getName());

                        if ("field".equals(billField.getType())) {
                            // 根据属性名称查询属性
                            // 根据number拼接名称
                            try {
                                // The entity type and the entity metadata are each fetched at most
                                // once per page and then reused for every row.
                                if (entityType == null) {
                                    entityType = EntityMetadataCache.getDataEntityType(bill.getString("number"));
                                }

                                if (entityType == null) {
                                    continue;
                                }

                                try {
                                    String field = datum.getString("entryentity.number");

                                    // For registered-field rows, a leading "model." prefix is
                                    // dropped from the entry number before the path is walked.
                                    if ((datum.getString("fieldDimension").equals(BillFieldTypeEmum.REGSITFIELD.getName())
                                        || datum.getString("fieldDimension").equals(BillFieldTypeEmum.REGSITFIELD.getCnName()))
                                            && field.startsWith("model.")) {

                                        field = field.replace("model.", "");
                                    }

                                    // Walks the dotted path through the entity, joining display
                                    // names with "."; for "a.b", where a is an entry, b is looked
                                    // up in a's item type and the result is "A.B".
                                    String[] props = field.split("\\.");
                                    names.setLength(0);
                                    IDataEntityType de = entityType;

                                    for (String prop : props) {
                                        if (de == null) {
                                            names.setLength(0);
                                            break;
                                        }
                                        dp = (IDataEntityProperty) de.getProperties().get(prop);

                                        // An unknown property or a missing type clears the names,
                                        // so the row keeps its stored name.
                                        if (dp == null) {
                                            names.setLength(0);
                                            break;
                                        }

                                        if (names.length() > 0) {
                                            names.append(".");
                                        }

                                        names.append(dp.getDisplayName().getLocaleValue());

                                        // Entry properties step into their row type and complex
                                        // properties into their complex type; other properties
                                        // leave the current type as it is.
                                        if (dp instanceof EntryProp) {
                                            de = ((EntryProp) dp).getItemType();
                                        } else if (dp instanceof IComplexProperty) {
                                            de = ((IComplexProperty) dp).getComplexType();
                                        }
                                    }

                                    // The name is written only when the whole path resolved.
                                    if (names.length() > 0) {
                                        datum.set("entryentity.name", names.toString());
                                    }
                                } catch (Throwable e) {
                                    // do nothing
                                }
                            } catch (Throwable e) {
                                FieldRegisterList.log.info("no found bill = " + insideNodeId);
                            }
                        } else if ("operation".equals(billField.getType())) {
                            // 操作名称填充
                            try {
                                if (entityMeta == null) {
                                    // Reads the runtime metadata of the bill's form to get the
                                    // root entity's operation list.
                                    entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(bill.getString("number"), MetaCategory.Form), MetaCategory.Entity);
                                }

                                if (entityMeta == null) {
                                    throw new KDBizException(ResManager.loadKDString("未获取到该元数据，请确认该元数据是否属于单据类型。", "BillFieldAddPlugin_43", "epm-eb-formplugin", new Object[0]));
                                }
                                MainEntity rootEntity = entityMeta.getRootEntity();


                                List<Operation> operations = rootEntity.getOperations();

                                String field = datum.getString("entryentity.number");
                                // Matches the operation by key against the entry number; when none
                                // matches, get() throws and the catch below only logs, leaving the
                                // stored name.
                                Operation operation = operations.stream()
                                        .filter(k -> k.getKey().equals(field))
                                        .findAny().get();

                                datum.set("entryentity.name", operation.getName().getLocaleValue());
                            } catch (Exception e) {
                                FieldRegisterList.log.info("no found bill = " + insideNodeId);
                            }
                        }
                    }
                }

                // The page rows come from the normal query, while the count shown comes from
                // getBillDataCount.
                this.getQueryResult().setDataCount(billDataCount);
                return dynamicObjects;
            }

            @Override
            public int getRealCount() {
                return super.getRealCount();
            }

            // Adds a "number" column bound to entryentity.number when the layout lacks one, since
            // getData reads that value from every row.
            @Override
            public List<ListField> getListFields() {
                List<ListField> fields = super.getListFields();
                Set<String> fs = new HashSet<>(16);
                if (fields != null) {
                    for (ListField f : fields) {
                        fs.add(f.getKey());
                    }
                    if (!fs.contains("number")) {
                        ListField f = new ListField("number");
                        f.setFieldName("entryentity.number");
                        f.setEntityName("entryentity");
                        fields.add(f);
                    }
                }
                return fields;
            }
        });
    }
}
