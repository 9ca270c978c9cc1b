/*
 * Drives a form where the user picks a business bill from a left-hand tree and then edits three
 * per-organization boolean control flags in a lazily loaded organization tree grid. The selected
 * bill is kept as JSON under the page cache key "billCache", the bill tree as JSON under "tree",
 * and the authorized organization root as Base64 under "entry". Most handlers rebuild their inputs
 * from these cache entries. Each time the grid is built, searched or expanded, the saved
 * eb_controlparameter rows for the current bill are read and turned into three maps keyed by
 * organization number, and these maps feed the lazy-tree handler. afterCreateNewData has to run
 * first, because it fills "billCache" and "entry" before the other handlers read them.
 */
package kd.epm.eb.formplugin.paramter;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.billlist.BillListUtil;
import kd.epm.eb.common.control.domain.BillDao;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.LazyTreeContainer;
import kd.epm.eb.common.lazytree.paramterControl.ParamterControlLazyTreeHandler;
import kd.epm.eb.common.tree.model.AuthorOrgTreeNode;
import kd.epm.eb.common.tree.model.AuthorOrgTreeNodeBuilder;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.templateImport.ExportTemplatePlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 指标控制参数封装
 */
public class ParamterControlPlugin extends AbstractFormPlugin implements CommonMethod, ClickListener, TreeNodeQueryListener, TreeNodeClickListener {
    /**
     * Control key of the bill tree on the left. Its nodes are also cached as JSON under "tree".
     */
    public static final String TREEVIEW = "treeviewap";
    /**
     * Control key of the tree grid that holds one row per authorized organization.
     */
    public static final String TREENTRYENTITY = "treeentryentity";
    private final static Log log = LogFactory.getLog(ExportTemplatePlugin.class);
    /**
     * Permission item ids passed to AuthorOrgTreeNodeBuilder. Only organizations the user holds
     * these items for on eb_parametercontrolset end up in the organization tree.
     */
    private List<String> permItems = Lists.newArrayList("47150e89000000ac",
            "47156aff000000ac",
            "4715a0df000000ac");
    /**
     * Serves as both the grid field name and the eb_controlparameter column name for this flag.
     */
    public static final String SHOW_CHECK_MEM_PERMISSION = "showcheckmempermission";
    /**
     * Serves as both the grid field name and the eb_controlparameter column name for this flag.
     */
    public static final String SHOW_BEYOND_MESSAGE = "showbeyondmessage";
    /**
     * Serves as both the toolbar item key and the close-callback action id, so itemClick and
     * closedCallBack match on the same value.
     */
    public static final String CONTROL_MESSAGE = "controlmessage";

    /**
     * Wires grid cell clicks, bill tree clicks, the toolbar, the four arrow buttons and two search
     * boxes to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView tree = this.getView().getControl(TREEVIEW);
        TreeEntryGrid treeEntry = this.getControl(TREENTRYENTITY);
        treeEntry.addCellClickListener(this);
        tree.addTreeNodeClickListener(this);
        super.addItemClickListeners("toolbarap");
        addClickListeners("imageup", "imagedown", "orgimageup", "orgimagedown");
        Search search = this.getView().getControl("searchap");
        // The first search box searches the bill tree held in the "tree" cache, using the
        // lowercased and trimmed text.
        search.addEnterListener(event -> {
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(),
                    this.getView(),
                    this.getPageCache(),
                    new TreeSearchUtil.TreeSearchParam(TREEVIEW, "tree"), true);
        });
        Search search1 = this.getView().getControl("searchap1");
        // The second search box searches the organization tree. The parameter maps are rebuilt
        // from stored rows first, so matched rows show the current saved flags.
        search1.addEnterListener((SearchEnterEvent event) -> {
            AuthorOrgTreeNode root = SerializationUtils.deSerializeFromBase64(this.getPageCache()
                    .get("entry"));
            DynamicObjectCollection dynamicObjectCollection = getControlParamByBillId();
            Map<String, Boolean> ebBalanceMap = new HashMap<>(dynamicObjectCollection.size());
            Map<String, Boolean> checkMemPermissionMap = new HashMap<>(dynamicObjectCollection.size());
            Map<String, Boolean> beyondMessageMap = new HashMap<>(dynamicObjectCollection.size());
            buildParamMap(dynamicObjectCollection, ebBalanceMap, checkMemPermissionMap, beyondMessageMap);
            new LazyTreeContainer(this.getModel(), this.getView(),
                    new ParamterControlLazyTreeHandler(getBillFromCache().getName())
                            .setBalanceMap(ebBalanceMap)
                            .setCheckMemPermissionMap(checkMemPermissionMap).setBeyondMessageMap(beyondMessageMap),
                    root).search(event);
        });
    }

    /**
     * Builds the bill tree, selects its first bill, builds the authorized organization tree and
     * then fills the grid through isPermission.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Makes the beyond-message column visible.
        this.getView().setVisible(true, new String[] {"showbeyondmessage"});
        TreeNode treeNode = initTree();
        TreeNode firstNode = BillListUtil.getFirstBillNode(treeNode);
        // With no bill in the tree, the method returns before "billCache" and "entry" are written.
        if (firstNode == null)
            return;
        String bill = firstNode.getId(); //首个业务单据节点的ID
        String entityNumber = null;
        // The entity number is read from the node data's "number" key only when the data is a Map.
        // Otherwise it stays null.
        if (firstNode.getData() instanceof Map) {
            entityNumber = (String) ((Map) firstNode.getData()).get("number");
        }
        TreeView treeView = this.getView().getControl(TREEVIEW);
        treeView.focusNode(firstNode);
        BillDao billDao = new BillDao(Convert.toLong(bill), firstNode.getText(), entityNumber);
        // Stored as JSON so later requests can rebuild the BillDao through getBillFromCache.
        this.getPageCache().put("billCache", JSON.toJSONString(billDao));
        // Placeholder root with id 0 and a localized label. The builder returns the root of the
        // tree limited to the organizations the user is authorized for.
        AuthorOrgTreeNode root = new AuthorOrgTreeNode(0l, ResManager.loadKDString("组织", "ParamterControlPlugin_1", "epm-eb-formplugin"), null);
        DynamicObjectCollection docs = AuthorOrgTreeNodeBuilder.getAuthorOrgDynaexcute();
        root = AuthorOrgTreeNodeBuilder.getAuthorOrgTreeNodeexcutebrance(root, this.getView(),
                "eb_parametercontrolset", this.permItems, docs);
        // Clears the root's parent link before isPermission serializes it into the cache.
        root.setParent(null);
        isPermission(root);
    }

    /**
     * Returns null when nothing has been cached yet. showparamter and openControlMessagePage test
     * for this case.
     */
    public BillDao getBillFromCache() {
        String billCache = this.getPageCache().get("billCache");
        if (StringUtils.isNotEmpty(billCache)) {
            return JSON.parseObject(billCache, BillDao.class);
        }
        return null;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = this.getView().getControl(TREEVIEW);
        BillDao bill = this.getBillFromCache();
        if (bill != null && !evt.getNodeId().equals(String.valueOf(bill.getId()))) {
            this.getPageCache().remove("expendIds");
            this.getPageCache().remove("expandid");
            treeOnClick(tree);
        }
    }

    /**
     * Caches the root under "entry" before the null test, so a null root is cached too. A non-null
     * root leads to the grid being built and then overlaid with saved values.
     */
    public void isPermission(AuthorOrgTreeNode root) {
        this.getPageCache().put("entry", SerializationUtils.serializeToBase64(root));
        if (root != null) {
            BillDao bill = this.getBillFromCache();
            DynamicObjectCollection dynamicObjectCollection = getControlParamByBillId();
            Map<String, Boolean> ebBalanceMap = new HashMap<>(dynamicObjectCollection.size());
            Map<String, Boolean> checkMemPermissionMap = new HashMap<>(dynamicObjectCollection.size());
            Map<String, Boolean> beyondMessageMap = new HashMap<>(dynamicObjectCollection.size());
            buildParamMap(dynamicObjectCollection, ebBalanceMap, checkMemPermissionMap, beyondMessageMap);
            new LazyTreeContainer(this.getModel(), this.getView(),
                    new ParamterControlLazyTreeHandler(bill.getName())
                            .setBalanceMap(ebBalanceMap)
                            .setCheckMemPermissionMap(checkMemPermissionMap).setBeyondMessageMap(beyondMessageMap),
                    root).initTree();
            showEntryData2();
        } else {
            // Uses the callback id "close". confirmCallBack closes the view for that id whatever
            // button the user pressed.
            this.getView().showConfirm(ResManager.loadKDString("当前组织没有授权，请切换组织。", "ParamterControlPlugin_2", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close", this));
        }
    }

    /**
     * Loads the user's bill tree, adds it to the view and expands every node. The tree is cached
     * as JSON so treeOnClick and openControlMessagePage can look up nodes without reloading.
     */
    private TreeNode initTree() {
        TreeView treeView = this.getView().getControl(TREEVIEW);
        TreeNode tree = new BillListUtil().getUserBillTree();
        treeView.addNode(tree);
        EpmTreeUtils.spreadAllNode(tree);
        this.getPageCache().put("tree", SerializationUtils.toJsonString(tree));
        return tree;
    }

    /**
     * 菜单点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Toolbar keys: close, refresh, showparamter and the control message button. Any other key
        // is ignored.
        switch (key) {
            case "close":
                this.getView().close();
                break;
            // Refresh rebuilds the bill tree and tries to keep the cached bill selected.
            case "refresh":
                TreeNode treeNode = initTree();
                TreeView treeView = this.getView().getControl(TREEVIEW);
                BillDao bill = getBillFromCache();
                if (bill == null) {
                    treeView.updateNode(treeNode);
                    break;
                }
                // Looks for the cached bill id in the freshly built tree.
                TreeNode focusNode = treeNode.getTreeNode(bill.getId().toString(), 15);
                treeView.updateNode(treeNode);
                // When the bill is gone from the tree, the first bill is focused and the grid is
                // reloaded. When it is still there, only the focus is restored and the grid is
                // left as it is.
                if (focusNode == null) {
                    focusNode = BillListUtil.getFirstBillNode(treeNode);
                    treeView.focusNode(focusNode);
                    treeOnClick(treeView);
                    break;
                }
                treeView.focusNode(focusNode);
                break;
            // Opens eb_customparamset modally with the bill id. No close callback is registered,
            // so nothing happens here when that form closes.
            case "showparamter":
                if (this.getBillFromCache() == null) {
                    break;
                }
                FormShowParameter param = new FormShowParameter();
                param.setFormId("eb_customparamset");
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setCustomParam("bill", this.getBillFromCache().getId());
                this.getView().showForm(param);
                break;
            case CONTROL_MESSAGE: // 业务单据控制消息提示按钮
                openControlMessagePage();
                break;
            default:
                break;
        }
    }

    /**
     * Accepts only a cached bill whose tree node has no children. A missing bill, a node that
     * isn't found, or a node with children gets a tip instead.
     */
    private void openControlMessagePage() {
        TreeNode treeNode = SerializationUtils.fromJsonString(this.getPageCache().get("tree"), TreeNode.class);
        BillDao bill = getBillFromCache();
        TreeNode focusNode = bill == null ? null : treeNode.getTreeNode(bill.getId().toString(), 15);
        if (focusNode == null || CollectionUtils.isNotEmpty(focusNode.getChildren())) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择业务单据设置提示消息", "ParamterControlPlugin_14", "epm-eb-formplugin"));
            return;
        }
        // 弹出信息表单
        FormShowParameter controlMessageParam = new FormShowParameter();
        controlMessageParam.setFormId("bgc_controlmessage_set");
        controlMessageParam.getOpenStyle().setShowType(ShowType.Modal);
        controlMessageParam.setCustomParam("bill", bill.getId());
        // Registers CONTROL_MESSAGE as the action id, so closedCallBack can report a successful
        // save from the child form.
        controlMessageParam.setCloseCallBack(new CloseCallBack(this, CONTROL_MESSAGE));
        this.getView().showForm(controlMessageParam);
    }

    /**
     * 窗口关闭，回调事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CONTROL_MESSAGE.equals(actionId)) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            if ("success".equals(returnData)) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功", "ControlMessageSetPlugin_4", "epm-eb-formplugin"));
            }

        }
    }

    /**
     * Reads the focused node id from the tree state and takes the entity number from that node's
     * data when it is a Map.
     */
    private void treeOnClick(TreeView tree) {
        TreeNode treeNode = SerializationUtils.fromJsonString(this.getPageCache().get("tree"), TreeNode.class);
        TreeView.TreeState state = tree.getTreeState();
        String billId = state.getFocusNode().get("id").toString();
        //获取实体number，设置到分录
        String entityNumber = null;
        TreeNode billNode = treeNode.getTreeNode(billId, 15);
        if (billNode != null && billNode.getData() instanceof Map) {
            entityNumber = (String) ((Map) billNode.getData()).get("number");
        }
        treeNodeQueryClick(billId, entityNumber, treeNode);
    }

    /**
     * Falls back to the whole tree when the id isn't found. The bill taken is the first one
     * BillListUtil finds under the node.
     */
    public void treeNodeQueryClick(String billId, String entityNumber, TreeNode treeNode) {
        TreeNode currentNode = treeNode.getTreeNode(billId, 5);
        if (currentNode == null) {
            currentNode = treeNode;
        }
        TreeNode firstNode = BillListUtil.getFirstBillNode(currentNode);
        // The grid is cleared before the bill check. If no bill is found, the grid stays empty and
        // "billCache" keeps the previous bill.
        this.getModel().deleteEntryData(TREENTRYENTITY);
        if (firstNode != null) {
            // A "number" in the bill node's own data takes precedence over the entity number
            // passed in.
            String number = firstNode.getData() instanceof Map ? (String) ((Map) firstNode.getData()).get("number") : entityNumber;
            BillDao bill = new BillDao(Convert.toLong(firstNode.getId()), firstNode.getText(), number);
            this.getPageCache().put("billCache", JSON.toJSONString(bill));
            showParamterControl();
        }
    }

    /**
     * 显示控制参数列表
     */
    public void showParamterControl() {
        AuthorOrgTreeNode root = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("entry"));
        BillDao bill = this.getBillFromCache();
        DynamicObjectCollection dynamicObjectCollection = getControlParamByBillId();
        Map<String, Boolean> ebBalanceMap = new HashMap<>(dynamicObjectCollection.size());
        Map<String, Boolean> checkMemPermissionMap = new HashMap<>(dynamicObjectCollection.size());
        Map<String, Boolean> beyondMessageMap = new HashMap<>(dynamicObjectCollection.size());
        buildParamMap(dynamicObjectCollection, ebBalanceMap, checkMemPermissionMap, beyondMessageMap);

        new LazyTreeContainer(this.getModel(), this.getView(),
                new ParamterControlLazyTreeHandler(bill.getName())
                        .setBalanceMap(ebBalanceMap)
                        .setCheckMemPermissionMap(checkMemPermissionMap).setBeyondMessageMap(beyondMessageMap),
                root).initTree();
        showEntryData2();
    }

    /**
     * 提示框关闭做出的反应
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "close":
                this.getView().close();
                break;
            case "exit":
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    this.getView().close();
                }
                break;
        }
    }

    /**
     * 其他列点击，则显示控制参数列表对象，然后将该行数据进行保存
     *
     * @param e
     */

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //获取分录数据及选中行
        DynamicObjectCollection entity = this.getModel().getEntryEntity(TREENTRYENTITY);
        EntryGrid entry = this.getControl(TREENTRYENTITY);
        int[] selectRows = entry.getSelectRows();
        if (selectRows == null || selectRows.length <= 0)
            return;
        int row = selectRows[0];
        // Marks in the page cache that the grid has been edited.
        this.getPageCache().put("changeEntry", "1");
        DynamicObject rowObj1 = this.getModel().getEntryRowEntity(TREENTRYENTITY, row);
        // Only the three flag columns trigger propagation and saving. Other property changes stop
        // here.
        if ("showebbalance".equals(e.getProperty().getName())
                || SHOW_CHECK_MEM_PERMISSION.equals(e.getProperty().getName())
                || SHOW_BEYOND_MESSAGE.equals(e.getProperty().getName())) {
            setChildValue(row, entity, e.getProperty().getName(), rowObj1);
        }
    }

    /**
     * 获取勾选组织的下级组织并将是否显示业务单据余额按控制纬度显示
     * 如果选中组织不在参数控制列表中，则插入一行到参数控制列表中，再更新启用参数表中对应的值
     *
     * @param row
     * @param entity
     * @param propertyName
     * @param rowObj1
     */
    public void setChildValue(int row, DynamicObjectCollection entity, String propertyName, DynamicObject rowObj1) {
        BillDao bill = this.getBillFromCache();
        String fieldName = "";
        String paramKey = "";
        if ("showebbalance".equals(propertyName)) {
            fieldName = "fshowebbalance";
            paramKey = "IS_SHOWBALANCE";
        } else if (SHOW_CHECK_MEM_PERMISSION.equals(propertyName)) {
            fieldName = "fshowcheckmempermission";
            paramKey = "IS_SHOWCHECKMEMPERMISSION";
        } else if (SHOW_BEYOND_MESSAGE.equals(propertyName)) {
            fieldName = "fshowbeyondmessage";
            paramKey = "IS_SHOWBEYONDMESSAGE";
        }
        // 删除业务单据控制参数缓存
        CacheServiceHelper.clearShowControlParamByEntityAndParamKey(bill.getNumber(), paramKey);
        // 作一个空判断处理
        if (rowObj1 == null) {
            return;
        }
        // Descendants are matched by long-number prefix plus the "!" separator. For row "A!B" the
        // prefix "A!B!" matches "A!B!C" but not "A!BC".
        String startlongNumber = rowObj1.getString("longnumber") + "!";
        String longNumber = rowObj1.getString("longnumber");
        // Only rows after the changed row are examined, and each matching row takes the changed
        // row's value.
        for (int i = row + 1; i < entity.size(); i++) {
            DynamicObject rowObj = entity.get(i);
            if (rowObj.getString("longnumber").startsWith(startlongNumber)) {
                rowObj.set(propertyName, rowObj1.getBoolean(propertyName));
            }
        }
        this.getView().updateView(TREENTRYENTITY);
        // 当前行组织在参数控制表中不存在时新增一行
        boolean aBoolean = rowObj1.getBoolean(propertyName);

        // Snapshot of the changed row used to fill a new eb_controlparameter record.
        ControlParameterModel cpm = new ControlParameterModel(rowObj1.getLong("orgid"),
                rowObj1.getBoolean("showebbalance"), rowObj1.getBoolean("showcheckmempermission"),
                rowObj1.getBoolean("showbeyondmessage"), rowObj1.getLong("parent"), rowObj1.getBoolean("isinfluential"),
                rowObj1.getString("longnumber"), rowObj1.getString("administrativeorg"), rowObj1.getString("orgnumber"));
        // Inserts only when no record exists for this organization and bill. The new record takes
        // all three flags from the grid row.
        if (!QueryServiceHelper.exists("eb_controlparameter", new QFilter[] {
                new QFilter("org", "=", rowObj1.getLong("orgid")).and("bill", "=", bill.getId())})) {
            DynamicObject detp = BusinessDataServiceHelper.newDynamicObject("eb_controlparameter");
            detp.set("orgnumber", cpm.getOrgnumber());
            detp.set("isinfluential", cpm.isIsinfluential());
            detp.set("creator", UserUtils.getUserId());
            detp.set("longnumber", cpm.getLongnumber());
            detp.set("bill", bill.getId());
            detp.set("showebbalance", cpm.isShowebbalance());
            detp.set("showcheckmempermission", cpm.isShowcheckmempermission());
            detp.set("showbeyondmessage", cpm.isShowbeyondmessage());
            detp.set("org", cpm.getOrgid());
            detp.set("name", cpm.getName());
            detp.set("parent", cpm.getParent());
            SaveServiceHelper.save(new DynamicObject[] {detp});
            writeLog("save", new MultiLangEnumBridge("保存", "ParamterControlPlugin_3", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("保存成功", "ParamterControlPlugin_4", "epm-eb-formplugin"));
        }
        //启用控制参数表，更新下级组织对应启用参数
        try {
            // fieldName is one of the three fixed column names chosen above. The update covers
            // descendants by LIKE prefix, the organization itself by long number, and any row with
            // its org id. For "A!B" the LIKE pattern is "A!B!%".
            String sql = "update t_eb_startparamter set " + fieldName
                    + " = ? where fbillid = ? and (flongnumber like ? or flongnumber = ? or forgid = ?)";
            DB.execute(DBRoute.of("epm"), sql,
                    new Object[] {aBoolean, bill.getId(), startlongNumber + "%", longNumber, cpm.getOrgid()});
            //同步组织编码和长编码
            sql = "update t_eb_startparamter set forgnumber = ?, flongnumber = ?  where fbillid = ? and forgid = ?";
            DB.execute(DBRoute.of("epm"), sql,
                    new Object[] {rowObj1.getString("orgnumber"), longNumber, bill.getId(), cpm.getOrgid()});
            writeLog("update", new MultiLangEnumBridge("启用控制参数更新组织相关值成功", "ParamterControlPlugin_12",
                    "epm-eb-formplugin"), null);
        } catch (Exception ex) {
            writeLog("update", new MultiLangEnumBridge("启用控制参数更新组织相关值失败", "ParamterControlPlugin_13",
                    "epm-eb-formplugin"), null, false);
            log.error(ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Overlays every grid row with its own saved flags, or with inherited ones, for all three
     * flags. It then refreshes the grid and logs the elapsed milliseconds.
     */
    private void showEntryData2() {
        long st = System.currentTimeMillis();
        int size;
        int rowIndex = 0;
        DynamicObject rowObj = null;
        DynamicObjectCollection dynamicObjectCollection = getControlParamByBillId();
        Map<String, Boolean> ebBalanceMap = new HashMap<>(dynamicObjectCollection.size());
        Map<String, Boolean> checkMemPermissionMap = new HashMap<>(dynamicObjectCollection.size());
        Map<String, Boolean> beyondMessageMap = new HashMap<>(dynamicObjectCollection.size());
        buildParamMap(dynamicObjectCollection, ebBalanceMap, checkMemPermissionMap, beyondMessageMap);
        size = this.getModel().getEntryEntity(TREENTRYENTITY).size();
        for (; rowIndex < size; rowIndex++) {
            rowObj = this.getModel().getEntryRowEntity(TREENTRYENTITY, rowIndex);
            setControlParamTreeNodeValue(rowObj, ebBalanceMap, "showebbalance");
            setControlParamTreeNodeValue(rowObj, checkMemPermissionMap, SHOW_CHECK_MEM_PERMISSION);
            setControlParamTreeNodeValue(rowObj, beyondMessageMap, SHOW_BEYOND_MESSAGE);
        }
        this.getView().updateView(TREENTRYENTITY);
        log.error("showEntryData2 use(ms) " + (System.currentTimeMillis() - st));
    }

    /**
     * Fills the caller's maps in place, keyed by organization number. If two rows share a number,
     * the later row's value wins.
     */
    protected void buildParamMap(
            DynamicObjectCollection dynamicObjectCollection,
            Map<String, Boolean> ebBalanceMap,
            Map<String, Boolean> checkMemPermissionMap,
            Map<String, Boolean> beyondMessageMap) {
        for (DynamicObject dyobj : dynamicObjectCollection) {
            ebBalanceMap.put(dyobj.getString("orgnumber"), dyobj.getBoolean("showebbalance"));
            checkMemPermissionMap.put(dyobj.getString("orgnumber"), dyobj.getBoolean(SHOW_CHECK_MEM_PERMISSION));
            beyondMessageMap.put(dyobj.getString("orgnumber"), dyobj.getBoolean(SHOW_BEYOND_MESSAGE));
        }
    }

    /**
     * 按组织层级逐级向上寻找控制参数值
     *
     * @param rowObj
     * @param controlParamMap
     * @param controlParam
     */
    private void setControlParamTreeNodeValue(DynamicObject rowObj, Map<String, Boolean> controlParamMap,
            String controlParam) {
        if (controlParamMap.containsKey(rowObj.getString("orgnumber"))) {
            rowObj.set(controlParam, controlParamMap.get(rowObj.getString("orgnumber")));
        } else {
            String longnumber = rowObj.getString("longnumber");
            String[] split = longnumber.split("!");
            if (split.length >= 2) {
                for (int k = split.length - 2; k >= 0; k--) {
                    String orgNumber = split[k];
                    if (controlParamMap.containsKey(orgNumber)) {
                        rowObj.set(controlParam, controlParamMap.get(orgNumber));
                        return;
                    }
                    rowObj.set(controlParam,
                            this.getModel().getEntryRowEntity(TREENTRYENTITY, 0).getBoolean(controlParam));
                }
            }
        }
    }

    /**
     * Reads the saved flags of every organization for the cached bill. It depends on "billCache"
     * having been written.
     */
    private DynamicObjectCollection getControlParamByBillId() {
        BillDao bill = getBillFromCache();
        QFilter qcf = new QFilter("bill", "=", bill.getId());
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_controlparameter",
                "isinfluential,showebbalance,showcheckmempermission,showbeyondmessage,orgnumber,org",
                new QFilter[] {qcf});
        return dynamicObjectCollection;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (evt.getSource() instanceof Button) {
            DynamicObjectCollection dynamicObjectCollection = getControlParamByBillId();
            Map<String, Boolean> ebBalanceMap = new HashMap<>(dynamicObjectCollection.size());
            Map<String, Boolean> checkMemPermissionMap = new HashMap<>(dynamicObjectCollection.size());
            Map<String, Boolean> beyondMessageMap = new HashMap<>(dynamicObjectCollection.size());
            buildParamMap(dynamicObjectCollection, ebBalanceMap, checkMemPermissionMap, beyondMessageMap);
            switch (key) {
                case "imageup":
                    TreeSearchUtil.getLeftOrRight(this.getPageCache(),
                            this.getView(),
                            new TreeSearchUtil.TreeSearchParam(TREEVIEW, "tree", TreeSearchUtil.SearchBtnStatus.LEFT));
                    break;
                case "imagedown":
                    TreeSearchUtil.getLeftOrRight(this.getPageCache(),
                            this.getView(),
                            new TreeSearchUtil.TreeSearchParam(TREEVIEW, "tree", TreeSearchUtil.SearchBtnStatus.RIGHT));
                    break;
                // Rebuilds the container from the cached root with fresh maps, so the row reached
                // by stepping shows the saved flags.
                case "orgimageup":
                    AuthorOrgTreeNode root = SerializationUtils.deSerializeFromBase64(this.getPageCache()
                            .get("entry"));
                    new LazyTreeContainer(this.getModel(), this.getView(),
                            new ParamterControlLazyTreeHandler(getBillFromCache().getName())
                                    .setBalanceMap(ebBalanceMap)
                                    .setCheckMemPermissionMap(checkMemPermissionMap)
                                    .setBeyondMessageMap(beyondMessageMap),
                            root).searchBefore();
                    break;
                case "orgimagedown":
                    AuthorOrgTreeNode root2 = SerializationUtils.deSerializeFromBase64(this.getPageCache()
                            .get("entry"));
                    new LazyTreeContainer(this.getModel(), this.getView(),
                            new ParamterControlLazyTreeHandler(getBillFromCache().getName())
                                    .setBalanceMap(ebBalanceMap)
                                    .setCheckMemPermissionMap(checkMemPermissionMap)
                                    .setBeyondMessageMap(beyondMessageMap),
                            root2).searchNext();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        AuthorOrgTreeNode root2 = SerializationUtils.deSerializeFromBase64(this.getPageCache()
                .get("entry"));
        DynamicObjectCollection dynamicObjectCollection = getControlParamByBillId();
        Map<String, Boolean> ebBalanceMap = new HashMap<>(dynamicObjectCollection.size());
        Map<String, Boolean> checkMemPermissionMap = new HashMap<>(dynamicObjectCollection.size());
        Map<String, Boolean> beyondMessageMap = new HashMap<>(dynamicObjectCollection.size());
        buildParamMap(dynamicObjectCollection, ebBalanceMap, checkMemPermissionMap, beyondMessageMap);
        new LazyTreeContainer(this.getModel(), this.getView(),
                new ParamterControlLazyTreeHandler(getBillFromCache().getName())
                        .setBalanceMap(ebBalanceMap)
                        .setCheckMemPermissionMap(checkMemPermissionMap).setBeyondMessageMap(beyondMessageMap),
                root2).queryTreeNodeChildren(evt);
    }
}
