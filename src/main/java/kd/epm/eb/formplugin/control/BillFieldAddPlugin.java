/*
 * Lets a user register fields or operations of a chosen bill as budget control entries, picked
 * from a left tree of candidates and placed under category nodes of a right tree. Both trees live
 * as JSON in the page cache: each handler reads a fresh copy, edits it, writes it back and pushes
 * it to its TreeView, and cached parent ids, a number-to-name map, the list of right-tree numbers,
 * the focused right node and a queue of removed ids tie the handlers together. Changing the bill
 * builds the left tree, then the right tree with a snapshot of its loaded state, then checks the
 * stored entries against the left tree. Saving checks queued removals for references, then in one
 * transaction deletes the queued rows and writes display records and registration rows for the new
 * nodes. The formtype custom parameter, compared with "operation" and in places with "field",
 * switches between operation and field registration throughout.
 */
package kd.epm.eb.formplugin.control;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.flex.FlexType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.operation.Operation;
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
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

/**
 * Acts as click, tree-click, lazy tree-query and F7 listener for the same form; it has no instance
 * fields, so everything that must survive between requests is kept in the page cache under the key
 * constants below.
 */
public class BillFieldAddPlugin extends AbstractListPlugin implements ClickListener, TreeNodeClickListener, BeforeF7SelectListener, TreeNodeQueryListener {
    private static final Log log = LogFactory.getLog(BillFieldAddPlugin.class);

    /**
     * Page-cache key for a JSON map from each left node's long number to its display name, written
     * whenever the left tree is built and read to spot stored entries whose numbers are gone from
     * the source.
     */
    private static final String CACHE_NUMBER_AND_NAME = "cacheLeftTreeNumberAndName";
    /**
     * Page-cache key for the set of number prefixes (the text before the first dot) of entries
     * already registered, written by getRigthRoot and read by getOuterBillField to decide which
     * reference fields get their sub-fields loaded.
     */
    private static final String regedEntityNums = "regedEntityNums";//已注册的实体类单据编码
    /**
     * Page-cache key for the list of long numbers on the right tree, category numbers included;
     * used to reject duplicates when nodes are added and shrunk when nodes are removed.
     */
    public static final String rightTreeNodeNumbers = "rightTreeNodeNumbers";
    /**
     * Page-cache key for the id of the right node last clicked or focused; adding, removing and
     * attribute registration all target this node.
     */
    public static final String rightCurrentNode = "rightCurrentNode";
    /**
     * Control key of the left tree, reused as the page-cache key of its JSON.
     */
    protected static final String treeLeft = "treeleft";
    /**
     * Control key of the right tree, reused as the page-cache key of the working copy of the right
     * tree.
     */
    protected static final String treeRight = "treeright";
    /**
     * Page-cache key of the right tree as first loaded from the database; saving and the
     * concurrent-change check compare against it.
     */
    private static final String beginTreeRight = "beginTreeRight";
    /**
     * Custom-parameter key holding the registration mode; the code compares its value with
     * "operation" and, in places, with "field".
     */
    private static final String formtype = "formtype";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Both F7 fields and the left tree report to this plugin, while the right tree gets its
        // own click listener that only records the clicked id, because every right-tree action
        // reads the focused node from the cache later.
        super.registerListener(e);
        TreeView treeleft = this.getView().getControl(treeLeft);
        TreeView treeright = this.getView().getControl(treeRight);
        BasedataEdit application = this.getView().getControl("application");
        BasedataEdit bill = this.getView().getControl("bill");
        application.addBeforeF7SelectListener(this);
        bill.addBeforeF7SelectListener(this);
        treeleft.addTreeNodeClickListener(this);
        treeright.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                String nodeId = evt.getNodeId().toString();
                cacheCurrentNodeId(nodeId);

            }
        });
        treeleft.addTreeNodeQueryListener(this);

        // All keys added here arrive in click, which splits them between a switch for the edit
        // actions and an if-chain for the tree helpers.
        this.addClickListeners(new String[]{"baradd", "baritemaddlevel"});//保存、另存为
        this.addClickListeners(new String[]{"btngo", "btnallgo", "btnback", "btnallback", "addreg"});//左移、全部左移、右移、全部右移,属性注册
        this.addClickListeners(new String[]{"allchoose", "allclear", "allexpand", "allshrink"});//全选、全清、全展开、全收缩
        this.addClickListeners(new String[]{"searchbefore", "searchnext", "searchbefore1", "searchnext1"});
        Search sl = this.getControl("searchapleft");
        // The typed text is trimmed and lower-cased before TreeSearchUtil searches the tree named
        // by the left key; the right search box below does the same for the right tree.
        sl.addEnterListener(event -> {
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(),
                    new TreeSearchUtil.TreeSearchParam(treeLeft, treeLeft, "left"));
        });
        Search s2 = this.getControl("searchapright");
        s2.addEnterListener(event -> {
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(),
                    new TreeSearchUtil.TreeSearchParam(treeRight, treeRight, "right"));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //新增的时候，将参数赋值给应用
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The application has to be in the model before the bill is set below, since building the
        // left tree of an external bill reads the application's long number.
        if (customParams.get("application") != null) {
            this.getModel().setValue("application", customParams.get("application"));//设置应用
        }

        //设置视图显示与不显示
        setVisible(customParams);

        if (customParams.get("bill") != null) {
            this.getModel().setValue("bill", customParams.get("bill"));//设置主结构
            // Builds both trees for the bill passed in by the caller; without a bill parameter the
            // trees stay empty until the user picks one.
            propertyChange_bill();
        }
    }

    private void setVisible(Map<String, Object> customParams) {
        // Only operation mode changes the view here: the attribute-registration button is hidden
        // and the move button gets a different label; other modes keep the defaults.
        String type = (String) customParams.get(formtype);
        if ("operation".equals(type)) {
            this.getView().setVisible(false, "addreg");
            Label btngo = this.getControl("btngo");
            btngo.setText(ResManager.loadKDString("添加", "BillFieldAddPlugin_39", "epm-eb-formplugin"));
        }
    }

    private void propertyChange_bill() {
        // Order matters: the left tree fills the number-to-name map, the right tree sets the
        // loaded snapshot and the number list, and only then can checkRegedDataIsChanged compare
        // them. The delete queue is reset so ids queued for a previous bill are not deleted when
        // saving this one, and the stored show type relabels the new nodes.
        inittreeLeft();              //添加左侧树
        inittreeRight();             //添加右侧树
        checkRegedDataIsChanged();
        cacheDeleteNodeIds(null);
        String showtype = (String) this.getValue("showtype", null);
        changeShowType(showtype);
    }

    public void checkRegedDataIsChanged() {
        // Flattens the right tree and, for each node carrying nodeType (getRigthRoot sets it only
        // on stored entries), checks that its long number still exists in the left map. Missing
        // ones are joined as name(number) with a trailing comma that is cut off, e.g. two missing
        // fields give "Qty(entry.qty),Memo(memo)" in one tip. Nodes added during this session
        // carry no nodeType and are not checked.
        TreeNode rightTree = getCacheRightRoot();
        Map<String, String> leftTreeNumAndNames = getLeftNodeNumAndNameMap();
        List<TreeNode> nodeList = new ArrayList<>(16);
        TreeNodeUtils.treeConvertList(rightTree, nodeList);
        StringBuilder errorInfo = new StringBuilder();
        // The getter falls back to an empty map, so this test passes even when nothing was cached,
        // and then every stored entry is reported as changed.
        if (leftTreeNumAndNames != null) {
            for (TreeNode node : nodeList) {
                Map<String, String> nodeData = (Map<String, String>) node.getData();
                if (nodeData != null && nodeData.get("nodeType") != null) {
                    String name = node.getText();
                    String number = node.getLongNumber();
                    if (!leftTreeNumAndNames.containsKey(number)) {
                        errorInfo.append(name);
                        errorInfo.append("(");
                        errorInfo.append(number);
                        errorInfo.append("),");
                    }
                }

            }
            if (errorInfo.length() != 0) {
                this.getView().showTipNotification(ResManager.loadResFormat("字段：%1 在注册源中已被修改，请检查。", "BillFieldAddPlugin_0", "epm-eb-formplugin",
                        new Object[]{errorInfo.substring(0, errorInfo.length() - 1)}));
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        // Only the Yes answer of the "changepage" confirmation continues; the dirty flag is
        // cleared before openNewPage closes this view.
        if ("changepage".equals(mbce.getCallBackId()) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            //执行打开页面
            this.getModel().setDataChanged(false);
            String key = "baritemaddlevel";
            openNewPage(key);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Handles the value-expression form opened by openPage: its return map gives the new
        // attribute's number as expression and its name as subject, and both must be present.
        if ("valueexpression".equals(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            Object expression = returnData.get("expression");
            Object subject = returnData.get("subject");
            if (expression == null || subject == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("属性的编码或名称为空。", "BillFieldAddPlugin_42", "epm-eb-formplugin"));
                return;
            }
            TreeView rightTree = this.getView().getControl(treeRight);
            String focusNodeId = this.getPageCache().get(rightCurrentNode);
            // Without a focused node, operation mode falls back to a fixed category id, while
            // field mode asks the user to choose a node.
            if (focusNodeId == null) {
                String form = (String) getView().getFormShowParameter().getCustomParam("formtype");
                if ("operation".equals(form)) {
                    focusNodeId = "7";//操作节点
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择右侧列表中的节点。", "BillFieldAddPlugin_20", "epm-eb-formplugin"));
                    return;
                }
            } else {
                //如果ID=-1，则没有国注册节点会异常
                if ("-1".equals(focusNodeId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择右侧的第二层节点。", "BillFieldAddPlugin_21", "epm-eb-formplugin"));
                    return;
                }
                // Category nodes use enum indexes as ids while entries use generated global long
                // ids, so an id above the count of enum values is turned away; e.g. with ten enum
                // values, id "3" passes and an id like 1452876390112 does not.
                if (Long.parseLong(focusNodeId) > BillFieldTypeEmum.values().length) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择右侧的第二层节点。", "BillFieldAddPlugin_21", "epm-eb-formplugin"));
                    return;
                }
            }

            TreeNode rightRoot = getCacheRightRoot();
            // Edits happen on a fresh copy of the cached tree, which is why it is cached again and
            // pushed to the view after the change.
            TreeNode rightFocusNode = rightRoot.getTreeNode(focusNodeId, 10);
            List<String> cacheRightNumbers = getCacheRightNumbers();
            Map<String, Object> data = new HashMap<>(16);
            // A number already anywhere on the right tree, category numbers included, is skipped
            // with a tip instead of being added twice.
            if (cacheRightNumbers.contains(expression.toString())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已跳过右侧列表中存在的字段。", "BillFieldAddPlugin_22", "epm-eb-formplugin"));
            } else {
                List<TreeNode> children = rightFocusNode.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    rightFocusNode.setChildren(children);
                }
                TreeNode newNode = new TreeNode();
                // This generated id later becomes the id of both the stored registration row and
                // its display entry, so it is assigned here rather than at save time.
                newNode.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
                newNode.setText(subject.toString());
                newNode.setLongNumber(expression.toString());
                data.put("fieldAlias", expression.toString());
                data.put("name", subject.toString());
                data.put("isentryfield", false);
                // isnew marks the node for saveForSys and keeps btnback from queuing it for
                // deletion, since no row exists for it yet.
                data.put("isnew", true);
                newNode.setData(data);
                children.add(newNode);
                cacheRightNumbers.add(expression.toString());
            }
            // These run even when the number was skipped, so the tree is redrawn with the focused
            // category expanded either way.
            cacheRightRoot(rightRoot);
            cacheRightNumbers(cacheRightNumbers);
            rightTree.updateNode(rightRoot);
            rightTree.expand(rightRoot.getId());
            rightTree.expand(focusNodeId);
            rightTree.focusNode(rightFocusNode);
        }
    }

    private void openNewPage(String key) {
        // Tells the parent a new page is being opened, opens a fresh registration form in a new
        // main tab with the same mode and a caption matching it, then closes this view.
        Map<String, Object> map = new HashMap<>(16);
        map.put("openNewPage", true);
        getView().returnDataToParent(map);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_addbillfield");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        //将类型传输过去
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam(formtype);
        showParameter.setCustomParam(formtype, customParam);
        if ("operation".equals(customParam)) {
            showParameter.setCaption(ResManager.loadKDString("单据操作注册", "BillFieldAddPlugin_2", "epm-eb-formplugin"));
        } else {
            showParameter.setCaption(ResManager.loadKDString("单据字段注册", "BillFieldAddPlugin_3", "epm-eb-formplugin"));
        }
        getView().showForm(showParameter);
        getView().close();
    }

    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        // Double-clicking a left node tries to load the sub-fields of an external reference field.
        String nodeId = (String) evt.getNodeId();
        addEntityFields(nodeId);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent paramTreeNodeEvent) {
        // Serves lazy expansion of left nodes that were given an empty child list, such as flex
        // properties beyond the preloaded ones; nodes without a valueSource are left unchanged.
        TreeNode root = getCacheLeftRoot();
        if (root == null || paramTreeNodeEvent == null || paramTreeNodeEvent.getNodeId() == null) {
            return;
        }
        if (root.getTreeNode(String.valueOf((Object) paramTreeNodeEvent.getNodeId())) == null) {
            return;
        }
        TreeNode node;
        node = root.getTreeNode(String.valueOf((Object) paramTreeNodeEvent.getNodeId()));
        String valueSource = null;
        if(node.getData() instanceof Map){
            Map<String, String> data = (Map<String, String>) node.getData();
            if(data.get("valueSource")!=null){
                valueSource = String.valueOf(data.get("valueSource"));
            }
        }

        // Children are built into the fresh copy, then both the name map and the whole tree are
        // cached again, because each getter returns a new deserialized copy and changes not
        // written back are lost.
        if (StringUtils.isNotEmpty(valueSource)) {
            Map<String, String> nodeNumberAndNameMap = getLeftNodeNumAndNameMap();
            queryChildNodeProp(nodeNumberAndNameMap, valueSource, node);
            cacheLeftNodeNumAndNameMap(nodeNumberAndNameMap);
            cacheLeftRoot(root);
            node.setIsOpened(true);
            TreeView treeleft = this.getView().getControl(treeLeft);
            if (treeleft != null) {
                treeleft.updateNode(root);
                treeleft.focusNode(node);
            }
        }

    }

    private void addEntityFields(String nodeId) {
        //1.查询到当前节点

        TreeNode leftTreeNode = getCacheLeftRoot();
        // Only REF nodes from an external bill's schema are expanded; any other node returns after
        // the lookups without changing anything.
        TreeNode currentNode = leftTreeNode.getTreeNode(nodeId, 5);//得到当前节点
        if (currentNode == null) {
            throw new KDBizException(ResManager.loadKDString("获取当前节点信息失败。", "BillFieldAddPlugin_4", "epm-eb-formplugin"));
        }
        DynamicObject app = (DynamicObject) this.getModel().getValue("application");
        if (app == null || app.getString("longnumber") == null) {
            throw new KDBizException(ResManager.loadKDString("应用（数据源）信息失败", "BillFieldAddPlugin_5", "epm-eb-formplugin"));
        }
        Map<String, String> nodeDate = (Map<String, String>) currentNode.getData();
        // The application's long number is used as the schema group id, and the node's fieldTable
        // as the schema number, to find the referenced schema.
        Long sourceId = app.getLong("longnumber");
        if (nodeDate == null) {
            return;
        }
        String fieldType = nodeDate.get("fieldType");
        if (fieldType != null && fieldType.equals("REF")) {
            //表示需要查询的字段是基础类型
            String fieldTabel = nodeDate.get("fieldTable");
            //从集成平台上，获取字段现有信息
            QFBuilder qb = new QFBuilder();
            qb.add("group", "=", sourceId);
            qb.add("number", "=", fieldTabel);
            try {
                DynamicObjectCollection entityProp = QueryServiceHelper.query("isc_metadata_schema", "prop_entryentity.prop_name as propNum,prop_entryentity.prop_label as propName,prop_entryentity.id as propId", qb.toArrays());
                Map<String, String> nodeNumberAndNameMap = getLeftNodeNumAndNameMap();
                // An empty result is thrown so that it ends in the same catch as a failed query,
                // and the user sees one message for both.
                if (entityProp == null || entityProp.isEmpty()) {
                    throw new Exception();
                }
                TreeNode child = null;
                // Existing children are dropped first, so a second double-click rebuilds the list
                // instead of appending duplicates; each child is named parent.child because
                // isentryfield is true.
                currentNode.setChildren(null);
                for (DynamicObject prop : entityProp) {
                    String nubmer = prop.getString("propNum");
                    String name = prop.getString("propName");
                    child = createChildNode(nubmer, name, null, null, currentNode, true, nodeNumberAndNameMap);
                    currentNode.addChild(child);
                }
                cacheLeftRoot(leftTreeNode);
                TreeView treeLeft = this.getView().getControl(BillFieldAddPlugin.treeLeft);
                // The whole left tree is replaced in the view, and the double-clicked node is
                // checked without its children.
                treeLeft.deleteAllNodes();
                treeLeft.addNode(leftTreeNode);
                treeLeft.expand(leftTreeNode.getId());
                treeLeft.checkNodeWithoutChild(currentNode);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("从集成平台获取该字段信息失败，请确认数据是否存在。", "BillFieldAddPlugin_6", "epm-eb-formplugin"));
            }
        }
    }


    public Map<String, String> getLeftNodeNumAndNameMap() {
        // Returns the cached map, or a new empty map when nothing is cached; callers edit what
        // they get and must write it back through cacheLeftNodeNumAndNameMap.
        Map<String, String> nodeNumberAndNameMap = new HashMap<>(16);
        String str = getPageCache().get(CACHE_NUMBER_AND_NAME);
        if (str != null) {
            nodeNumberAndNameMap = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get(CACHE_NUMBER_AND_NAME), Map.class);
        }
        return nodeNumberAndNameMap;
    }

    public void cacheLeftNodeNumAndNameMap(Map<String, String> nodeNumberAndNameMap) {
        // A null map is ignored, leaving the cached one in place.
        if (nodeNumberAndNameMap != null) {
            getPageCache().put(CACHE_NUMBER_AND_NAME, SerializationUtils.toJsonString(nodeNumberAndNameMap));
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //1.添加应用
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("application")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = ((BasedataEdit) this.getControl("application")).getQFilters();
            if (qFilters == null) {
                qFilters = new ArrayList<>(16);
            }
            qFilters.addAll(getModelIdQfilter(BgBillTreeTypeEnum.APPLICATION.getNumber()));
            qFilters.add(getOuterFilter());
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        }

        //2.添加主结构
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("bill")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> billQfilters = ((BasedataEdit) this.getControl("bill")).getQFilters();
            DynamicObject application = (DynamicObject) getModel().getValue("application");
            // The bill list is limited to children of the chosen application, so without an
            // application the lookup is cancelled.
            if (application == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择应用", "BillFieldAddPlugin_7", "epm-eb-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long parent = application.getLong("id");
            if (billQfilters == null) {
                billQfilters = new ArrayList<>(16);
            }
            billQfilters.add(new QFilter("parent", "=", parent));
            billQfilters.addAll(getModelIdQfilter(BgBillTreeTypeEnum.BILL.getNumber()));
            showParameter.setListFilterParameter(new ListFilterParameter(billQfilters, null));
        }
    }

    private QFilter getOuterFilter() {
        // Returns a filter on isfromouter = false only in operation mode; in every other mode it
        // returns null.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String actionType = (String) formShowParameter.getCustomParam(formtype);
        QFilter qf = null;
        if("operation".equals(actionType)){
            qf = new QFilter("isfromouter","=",false);
        }
        return qf;
    }

    private Collection<? extends QFilter> getModelIdQfilter(String billTreeType) {
        // Wraps the single billtype equality filter in a list so callers can add it with addAll.
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("billtype", "=", billTreeType));
        return qFilters;
    }

    private void inittreeLeft() {
        TreeNode root;
        // Requires a bill in the model. Builds the operation or field tree, then names the root
        // after the bill and gives it an empty data map, which keeps dealNode from relabelling it.
        TreeView treeleft = this.getView().getControl(treeLeft);//获取树
        DynamicObject bill = (DynamicObject) getModel().getValue("bill");
        String id = bill.getString("id");
        String name = bill.getLocaleString("name").getLocaleValue();//当前语言版本
        String number = bill.getString("number");
        String operation = (String) this.getView().getFormShowParameter().getCustomParam(formtype);
        if ("operation".equals(operation)) {
            root = initOperationLeftTree();
        } else {
            root = initFieldLeftTree();
        }

        root.setId(id);
        root.setText(name);
        root.setLongNumber(number);
        root.setData(new HashMap<String, String>(16));
        treeleft.deleteAllNodes();
        // The tree is cached before it is shown, so later handlers reading the cache see the same
        // structure the view receives.
        cacheLeftRoot(root);
        treeleft.addNode(root);
        treeleft.updateNode(root);
        treeleft.expand(root.getId());

    }

    private void inittreeLeft(String showType) {
        // Relabels the cached left tree for the given show type and pushes it to the view; returns
        // early when no left tree is cached.
        TreeView treeleft = this.getView().getControl(treeLeft);//获取树
        TreeNode rootleft = getCacheLeftRoot();
        if (rootleft == null) {
            return;
        }
        dealNode(rootleft, showType);
        cacheLeftRoot(rootleft);
        List<String> checkedNodeIds = treeleft.getTreeState().getCheckedNodeIds(); // 勾选
        treeleft.updateNode(rootleft);// 刷新树
        // 重新赋上勾选状态
        for (String id : checkedNodeIds) {
            // Checked ids are read before updateNode and looked up in the relabelled copy;
            // relabelling only changes texts, so the ids still match.
            TreeNode treeNode = rootleft.getTreeNode(id, 20);
            treeleft.checkNode(treeNode);
        }
        treeleft.expand(rootleft.getId());
    }

    private void inittreeRight(String showType) {
        // Same relabelling for the working right tree, again keeping the checked nodes checked
        // across the refresh.
        TreeView treeright = this.getView().getControl(treeRight);//获取树
        TreeNode rootright = getCacheRightRoot();
        if (rootright == null) {
            return;
        }
        dealNode(rootright, showType);
        cacheRightRoot(rootright);
        List<String> checkedNodeIds = treeright.getTreeState().getCheckedNodeIds(); // 勾选
        treeright.updateNode(rootright);// 刷新树
        // 重新赋上勾选状态
        for (String id : checkedNodeIds) {
            TreeNode treeNode = rootright.getTreeNode(id, 20);
            treeright.checkNode(treeNode);
        }
        treeright.expand(rootright.getId());
    }

    /**
     * Recursively sets each node's text from its data when both name and number are present: "0"
     * gives the name, "1" the number, "2" "number name", anything else the name; e.g. number
     * "memo" and name "Memo" under "2" become "memo Memo". Nodes without both keys, such as the
     * roots, keep their text.
     */
    private void dealNode(TreeNode node, String showType) {
        String text;
        if (node.getData() != null && ((Map<String, String>) node.getData()).get("name") != null && ((Map<String, String>) node.getData()).get("number") != null) {
            switch (showType) {
                case "0":
                    text = ((Map<String, String>) node.getData()).get("name");
                    break;
                case "1":
                    text = ((Map<String, String>) node.getData()).get("number");
                    break;
                case "2":
                    text = ((Map<String, String>) node.getData()).get("number") + " " + ((Map<String, String>) node.getData()).get("name");
                    break;
                default:
                    text = ((Map<String, String>) node.getData()).get("name");
                    break;
            }
            node.setText(text);
        }

        if (node.getChildren() != null) {
            for (TreeNode treeNode : node.getChildren()) {
                dealNode(treeNode, showType);
            }
        }
    }

    private void inittreeRight() {
        // Loads the right tree from the database and caches it twice, as the untouched snapshot
        // and as the working copy. The view is cleared even when no bill is set; otherwise the
        // first category is focused and recorded as the current node, so adding works before any
        // right-tree click.
        TreeNode rightRoot;//获取右侧树
        TreeView treeright = this.getView().getControl(treeRight);//获取树
        rightRoot = getRigthRoot();
        cacheBeginRightRoot(rightRoot);
        cacheRightRoot(rightRoot);
        treeright.deleteAllNodes();
        if (rightRoot == null) {
            return;
        }
        treeright.addNode(rightRoot);
        treeright.updateNode(rightRoot);
        treeright.focusNode(rightRoot.getChildren().get(0));
        cacheCurrentNodeId(rightRoot.getChildren().get(0).getId());
        rightRoot.setIsOpened(true);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newVal = e.getChangeSet()[0].getNewValue();
        //修改单据，需要重新刷新左侧树
        if ("bill".equals(name)) {
            // A cleared bill is put back by writing the old value straight into the data entity
            // rather than through the model, so clearing the field does not empty the trees.
            if (newVal == null) {
                this.getModel().getDataEntity().set("bill", e.getChangeSet()[0].getOldValue());
            } else {
                propertyChange_bill();
            }
        } else if ("showtype".equals(name)) {
            // A show-type change only relabels the existing trees.
            String newValue = (String) newVal;
            changeShowType(newValue);
        } else if ("application".equals(name)) {
            // Changing the application selects one bill structure under it, or keeps the previous
            // application when none exists. Setting the bill then rebuilds the trees through the
            // "bill" branch.
            String newBillId = null;
            if (newVal != null) {
                Long parentId = ((DynamicObject) newVal).getLong("id");
                QFBuilder qb = new QFBuilder();
                qb.add("parent", "=", parentId);
                DynamicObject bill = QueryServiceHelper.queryOne("eb_structofbill", "id",
                        qb.toArrays());
                if (bill != null) {
                    newBillId = bill.getString("id");
                    this.getModel().setValue("bill", newBillId);
                } else {
                    // An application without a bill structure is not kept, so the application and
                    // the bill stay matched.
                    this.getModel().getDataEntity().set("application", e.getChangeSet()[0].getOldValue());
                    this.getView().updateView("application");
                    this.getView().showTipNotification(ResManager.loadKDString("请选择应用与单据。", "BillFieldAddPlugin_12", "epm-eb-formplugin"));
                }
            } else {
                // Clearing the application is undone the same way as clearing the bill.
                this.getModel().getDataEntity().set("application", e.getChangeSet()[0].getOldValue());
            }
        }
    }

    private void changeShowType(String showType) {
        // The show type is kept in the page cache under its own name, then both cached trees are
        // relabelled.
        this.getPageCache().put("showtype", showType);
        this.inittreeLeft(showType);
        this.inittreeRight(showType);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "baradd":
                String type = (String) getView().getFormShowParameter().getCustomParam(formtype);
                // Saving first checks that the stored rows still match the loaded snapshot; if
                // they differ, the form is rebuilt with createNewData instead of saving over those
                // changes.
                if (checkCurrentDataIsNew(type)) {
                    //判断当前没有人修改数据时候进行提交
                    this.baradd();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前数据已被修改，将重新加载，请重新操作。", "BillFieldAddPlugin_8", "epm-eb-formplugin"));
                    this.getModel().createNewData();
                }
                break;
            case "baritemaddlevel":
                //另存为,直接关闭
                this.baradd();
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                Map<String, Object> map = new HashMap<>(16);
                map.putAll(customParams);
                map.put("opennewpage",true);
                this.getView().returnDataToParent(map);
                this.getView().close();
                break;
            case "btngo":
                this.btngo();
                break;
            case "btnback":
                this.btnback();
                break;
            case "addreg":
                this.addreg();
                break;
            default:
                break;
        }
        //节点选中
        if ("allchoose".equals(key)) {
            TreeNode leftRoot = getCacheLeftRoot();
            if (leftRoot == null) {
                return;
            }

            TreeView treeleft = this.getView().getControl(BillFieldAddPlugin.treeLeft);
            ArrayList<TreeNode> treeList = new ArrayList<>(16);
            // Flattens the whole left tree, root included, and checks every node in one call.
            TreeNodeUtils.treeConvertList(leftRoot, treeList);
            treeleft.checkNodes(treeList);
        } else if ("allclear".equals(key)) {
            TreeNode leftRoot = getCacheLeftRoot();
            if (leftRoot == null) {
                return;
            }
            TreeView treeleft = this.getView().getControl(BillFieldAddPlugin.treeLeft);
            // Unchecks node by node down the tree.
            allClear(leftRoot, treeleft);

        } else if ("allexpand".equals(key)) {//全展开
            this.spreadAll();
        } else if ("allshrink".equals(key)) {//全收缩
            this.collapseAll();
        } else if ("searchbefore".equals(key)) {
            // The first pair of search buttons steps through matches in the right tree, the pair
            // ending in 1 through the left tree; LEFT goes with the before button and RIGHT with
            // the next button.
            TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                    new TreeSearchUtil.TreeSearchParam(treeRight, treeRight, "right", TreeSearchUtil.SearchBtnStatus.LEFT));
        } else if ("searchnext".equals(key)) {
            TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                    new TreeSearchUtil.TreeSearchParam(treeRight, treeRight, "right", TreeSearchUtil.SearchBtnStatus.RIGHT));
        } else if ("searchbefore1".equals(key)) {
            TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                    new TreeSearchUtil.TreeSearchParam(treeLeft, treeLeft, "left", TreeSearchUtil.SearchBtnStatus.LEFT));
        } else if ("searchnext1".equals(key)) {
            TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                    new TreeSearchUtil.TreeSearchParam(treeLeft, treeLeft, "left", TreeSearchUtil.SearchBtnStatus.RIGHT));
        }
    }

    private void addreg() {
        // External bills, flagged by the isFromOuter custom parameter, cannot get attributes.
        String isFromOuter = (String) this.getView().getFormShowParameter().getCustomParam("isFromOuter");
        if(isFromOuter!=null && isFromOuter.equals("true")){
            getView().showTipNotification(ResManager.loadKDString("外部单据不允许添加属性。","BillFieldAddPlugin_49",
                    "epm-eb-formplugin"));
            return;
        }
        String focusNodeId = this.getPageCache().get(rightCurrentNode);
        // Attributes may be added only while the REGSITFIELD category node itself is focused. If
        // the focus is one of its entries, the tip asks for the category instead; any other focus
        // gets the general tip.
        if(!String.valueOf(BillFieldTypeEmum.REGSITFIELD.getIndex()).equals(focusNodeId)){
            TreeNode rightRoot = getCacheRightRoot();
            TreeNode childNode = rightRoot.getTreeNode(String.valueOf(BillFieldTypeEmum.REGSITFIELD.getIndex()));
            if(childNode != null){
                childNode = childNode.getTreeNode(focusNodeId);
                if(childNode!= null){
                    //当前节点是控制条件的子节点，需先选中控制条件节点
                    getView().showTipNotification(ResManager.loadKDString("请先选择上级分类节点“控制条件”后添加属性。",
                            "BillFieldAddPlugin_47", "epm-eb-formplugin"));
                    return;
                }
            }
            getView().showTipNotification(ResManager.loadKDString("仅允许在控制条件节点下添加属性。",
                    "BillFieldAddPlugin_46", "epm-eb-formplugin"));
            return;
        }

        this.openPage();
    }

    private void openPage() {
        // Opens the value-expression form for the current bill, passing "number!!name" as
        // entityNumber (e.g. "ab_bill!!Bill"), and registers the "valueexpression" callback whose
        // result closedCallBack turns into a new right node.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_valueexpression");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        DynamicObject application = (DynamicObject) getModel().getValue("application");
        DynamicObject bill = (DynamicObject) getModel().getValue("bill");
        chenckApplicationAndBill(application, bill);
        showParameter.setCustomParam("entityNumber", bill.getString("number")+"!!"+bill.getString("name"));
        showParameter.setStatus(OperationStatus.ADDNEW);
        CloseCallBack closeCallBack = new CloseCallBack(this, "valueexpression");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);

    }

    public void chenckApplicationAndBill(DynamicObject application, DynamicObject bill) {
        // Shows a tip for a missing application or bill; it neither returns a result nor throws.
        if (application == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择应用与单据。", "BillFieldAddPlugin_12", "epm-eb-formplugin"));
            return;
        }

        if (bill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单据", "BillFieldAddPlugin_13", "epm-eb-formplugin"));
            return;
        }

    }

    private void baradd() {//保存
        // Reads the working right tree, collects every node flagged isnew, and checks the queued
        // deletions for references before anything is written.
        DynamicObject application = (DynamicObject) getModel().getValue("application");
        DynamicObject bill = (DynamicObject) getModel().getValue("bill");
        chenckApplicationAndBill(application,bill);

        TreeNode rightroot = SerializationUtils.fromJsonString(getPageCache().get(treeRight), TreeNode.class);
        List<TreeNode> addNodes = new ArrayList<>(16);
        getNewNodes(rightroot, addNodes);
        String bizSystemAlias = application.getString("name");
        Long bizSystemId = application.getLong("id");
        String bizUnitAlias = bill.getString("name");
        Long bizUnitId = bill.getLong("id");
        String fieldtable = bill.getString("fieldtable");

        // The reference check runs before the transaction opens; if it finds references, the
        // message lists them and nothing is written, but the view still closes below.
        List<String> checkInfo = checkRefBeforeSave(addNodes, bizUnitId, bizSystemId);

        // Deletes and saves share one transaction named eb_billfieldadd; any exception is logged,
        // marks it for rollback and is rethrown as a business exception with the same message.
        try (TXHandle tx = TX.required("eb_billfieldadd")) {
            try {
                if (!checkInfo.isEmpty()) {
                    this.getView().showMessage(
                            ResManager.loadKDString("保存失败，部分被移除的字段或操作未通过校验。", "BillFieldAddPlugin_33", "epm-eb-formplugin")
                            , StringUtils.join(checkInfo, "\r\n"), MessageTypes.Default);
                } else {
                    saveForAll(rightroot, addNodes, bizUnitAlias, bizUnitId, bizSystemAlias, bizSystemId, fieldtable);
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BillFieldAddPlugin_34", "epm-eb-formplugin"));
                }
            } catch (Exception e) {
                tx.markRollback();
                log.error("billfield baradd error.", e);
                throw new KDBizException(e.getMessage());
            }
        }
        // Reached only when no exception escaped the transaction block.
        this.getView().close();
    }

    public List<String> checkRefBeforeSave(List<TreeNode> newNodes, Long billId, Long appId) {

        // Returns an empty list when no ids are queued; otherwise BillListUtil checks the queued
        // ids against the bill and application and turns the result into text lines that the
        // caller joins for display.
        List<Long> deletedIds = getCacheDeleteNodeIds();
        List<String> refInfo = new ArrayList<>(16);
        if (deletedIds == null || deletedIds.isEmpty()) {
            return refInfo;
        }
        BillListUtil billListUtil = new BillListUtil();
        DynamicInfoCollection checkResult = billListUtil.checkFieldRef(deletedIds, billId, appId);
        refInfo = billListUtil.getRefedInfo(checkResult);

        return refInfo;
    }

    private void deleteDataById(List<Long> cacheDeleteNodeIds, String fieldtable) {

        // Deletes registration rows whose id is in the queue, limited to the bill's field table,
        // then writes one delete entry to the operation log.
        QFilter qFilter = new QFilter("fieldtable", "=", fieldtable);
        qFilter.and("id", "in", cacheDeleteNodeIds);
        DeleteServiceHelper.delete("eb_bgcontrolbizreg", new QFilter[]{qFilter});
        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "BillFieldAddPlugin_16", "epm-eb-formplugin");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("删除成功", "BillFieldAddPlugin_17", "epm-eb-formplugin");
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "delete", opName, opDescription, null);
    }


    private void getNewNodes(TreeNode node, List<TreeNode> addNodes) {
        // Pre-order walk adding every node whose isnew flag is true. Every right node must carry
        // the flag as a boolean: getRigthRoot sets false on the root, categories and stored
        // entries, and the add paths set true.
        List<TreeNode> children = node.getChildren();
        if ((boolean) ((Map<String, Object>) node.getData()).get("isnew")) {
            addNodes.add(node);
        }
        if (children == null || children.size() <= 0) {
            return;
        }
        for (TreeNode child : children) {
            getNewNodes(child, addNodes);
        }
    }


    private void saveForAll(TreeNode rightRoot, List<TreeNode> addNodes, String bizUnitAlias, Long bizUnitId, String bizSystemAlias, Long bizSystemId, String fieldtable) {
        // Display records are written before the registration rows, and saveForSys starts with the
        // queued deletions.
        saveForShow(rightRoot, addNodes, bizUnitId, fieldtable);
        saveForSys(addNodes, bizUnitAlias, bizUnitId, bizSystemAlias, bizSystemId, fieldtable);
    }

    private void saveForSys(List<TreeNode> addNodes, String bizUnitAlias, Long bizUnitId, String bizSystemAlias, Long bizSystemId, String fieldtable) {

        // Builds one eb_bgcontrolbizreg row per new node and saves them in one batch, after
        // deleting the queued rows.
        deleteForSys();
        List<DynamicObject> sysz = new ArrayList<DynamicObject>(16);
        DynamicObject bill = (DynamicObject) getModel().getValue("bill");
        MainEntityType entityType = null;
        EntityMetadata entityMeta = null;
        String form = (String) getView().getFormShowParameter().getCustomParam(formtype);
        for (TreeNode addNode : addNodes) {
            DynamicObject sys = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolbizreg");
            // The row reuses the node's generated id, which saveFor3Show also uses for the display
            // entry, so both records share one id.
            sys.set("id", Long.parseLong(addNode.getId()));
            String parentid = addNode.getParentid();
            // New nodes are added under the focused category node, whose id is an enum index, so
            // the parent id gives the registration type.
            BillFieldTypeEmum type = BillFieldTypeEmum.getBillFieldTypeEmumByIndex(Integer.parseInt(parentid));
            sys.set("type", type.getNumber());
            sys.set("typename", type.getCnName());
            Long userId = UserUtils.getUserId();
            sys.set("creator", userId);
            sys.set("modifier", userId);
            // Creation and modification times are the same current instant, taken in the server's
            // default time zone.
            LocalDateTime localDateTime = LocalDateTime.now();
            ZoneId zone = ZoneId.systemDefault();
            Instant instant = localDateTime.atZone(zone).toInstant();
            Date createTime = Date.from(instant);
            sys.set("createtime", createTime);
            sys.set("modifytime", createTime);

            HashMap<String, Object> data = (HashMap<String, Object>) addNode.getData();
            sys.set("name", data.get("name"));
            String fieldAlias = (String) data.get("fieldAlias");
            if (bill != null) {
                // Only the key set of this localized resource is used: each of its locales gets
                // the field's localized name when BgRegisterUtils finds one, and otherwise keeps
                // what the LocaleString built from the node name holds.
                LocaleString ls = ResManager.getLocaleString("保存", "BillFieldAddPlugin_18", "epm-eb-formplugin");
                LocaleString name = new LocaleString(StringUtils.toNoEmptyString(data.get("name")));
                StringBuilder currname = new StringBuilder();

                if ("field".equals(form)) {
                    // The entity type is loaded at most once per save and reused for every node.
                    if (entityType == null) {
                        entityType = EntityMetadataCache.getDataEntityType(bill.getString("number"));
                    }
                    if (entityType != null) {
                        String field = fieldAlias;
                        // REGSITFIELD aliases with a "model." prefix have it stripped before the
                        // entity lookup, e.g. "model.org" is looked up as "org".
                        if (BillFieldTypeEmum.REGSITFIELD == type && field.startsWith("model.")) {
                            field = field.substring("model.".length());
                        }
                        for (String locale : ls.keySet()) {
                            currname.setLength(0);
                            BgRegisterUtils.getField(entityType, field, currname, locale);
                            if (currname.length() > 0) {
                                name.put(locale, currname.toString());
                            }
                        }

                        sys.set("name", name);
                    }
                } else {
                    // Operation mode reads the bill's runtime entity metadata once and takes the
                    // localized name of the operation whose key equals the node's alias.
                    if (entityMeta == null) {
                        String id = MetadataDao.getIdByNumber(bill.getString("number"), MetaCategory.Form);
                        entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
                    }
                    if (entityMeta != null) {
                        MainEntity rootEntity = (MainEntity) entityMeta.getRootEntity();
                        List<Operation> operations = rootEntity.getOperations();
                        Operation operation = operations.stream().filter(k -> k.getKey().equals(fieldAlias)).findAny().get();
                        if (operation != null) {
                            name.putAll(operation.getName());
                            sys.set("name", name);
                        }
                    }
                }

            }

            Object flexField = data.get("flexField");

            // Flex nodes store the flex field as the alias, together with the flex data table and
            // value source, and are flagged isflex; all other nodes store their own alias. The
            // number column is the node's alias in both cases.
            if (flexField != null) {
                sys.set("fieldalias", flexField);
                Object valueSource = data.get("valueSource");
                Object flexDataTable = data.get("flexDataTable");
                sys.set("flexdatatable", flexDataTable);
                sys.set("valuesource", valueSource);
                sys.set("isflex",true);
            } else {
                sys.set("fieldalias", fieldAlias);
                sys.set("isflex",false);
            }


            sys.set("number", fieldAlias);
            sys.set("isprefab", "0");
            sys.set("isDefault", "0");
            sys.set("bizUnitAlias", bizUnitAlias);
            sys.set("bizUnitId", bizUnitId);
            sys.set("bizSystemAlias", bizSystemAlias);
            sys.set("bizSystemId", bizSystemId);
            // getNodeProperty also accepts the upper-case key; the flag is unboxed, so it must be
            // present on every new node.
            boolean isentryfield = (boolean) this.getNodeProperty("isentryfield", addNode);
            sys.set("isentryfield", isentryfield);
            sys.set("fieldtable", fieldtable);
            sysz.add(sys);
        }
        SaveServiceHelper.save(sysz.toArray(new DynamicObject[0]));
        MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "BillFieldAddPlugin_18", "epm-eb-formplugin");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("保存成功", "BillFieldAddPlugin_15", "epm-eb-formplugin");
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "save", opName, opDescription, null);
    }

    private void deleteForSys() {
        // Does nothing when no queue entry exists in the cache.
        List<Long> cacheDeleteNodeIds = getCacheDeleteNodeIds();
        if (cacheDeleteNodeIds != null) {
            deleteDataById(cacheDeleteNodeIds, ((DynamicObject) getModel().getValue("bill")).getString("fieldtable"));
        }
    }

    private void saveForShow(TreeNode rightRoot, List<TreeNode> addNodes, Long bizUnitId, String fieldtable) {
        // Display records are written by saveFor3Show alone.
        saveFor3Show(rightRoot, addNodes, bizUnitId, fieldtable);
    }

    private void saveFor3Show(TreeNode rightRoot, List<TreeNode> addNodes, Long bizUnitId, String fieldtable) {

        TreeNode beginRightRoot = getBeginRightRoot();
        DynamicObject show;
        for (TreeNode treeNode : rightRoot.getChildren()) {
            show = null;
            //如果父节点未注册

            if (0 == (int) ((Map<String, Object>) treeNode.getData()).get("beginstate") && treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
                // A header for a category without stored entries gets a fresh global id, with
                // fielddimension taken from getCnName of the category name.
                show = BusinessDataServiceHelper.newDynamicObject("eb_conbizregdata");
                //由于前台tree和多级节点数据不一致，需要生成新的ID
                show.set("id", Long.valueOf(DBServiceHelper.genGlobalLongId()));
                Map<String, Object> node = (LinkedHashMap<String, Object>) treeNode.getData();
                show.set("fielddimension", getCnName(node.get("name")));
                show.set("bill", bizUnitId);
                show.set("fieldtable", fieldtable);
            } else if (0 == (int) ((Map<String, Object>) treeNode.getData()).get("beginstate") && (treeNode.getChildren() == null || treeNode.getChildren().size() == 0)) {
                continue;
            } else if (1 == (int) ((Map<String, Object>) treeNode.getData()).get("beginstate") && (treeNode.getChildren() == null || treeNode.getChildren().size() == 0)) {
                QFilter qFilter = new QFilter("fieldtable", "=", fieldtable);
                Map<String, Object> node = (LinkedHashMap<String, Object>) treeNode.getData();
                // The filter accepts both the getCnName form and the raw name, so headers stored
                // under either form are deleted.
                qFilter.and("fielddimension", "in", Sets.newHashSet(getCnName(node.get("name")), node.get("name")));
                DeleteServiceHelper.delete("eb_conbizregdata", qFilter.toArray());
                MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "BillFieldAddPlugin_16", "epm-eb-formplugin");
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("删除成功", "BillFieldAddPlugin_17", "epm-eb-formplugin");
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "delete", opName, opDescription, null);
                continue;
            } else {
                // Existing headers are found by bill id here, while the deletion above filters by
                // field table.
                QFilter qFilter = new QFilter("bill", "=", bizUnitId);
                Map<String, Object> node = (LinkedHashMap<String, Object>) treeNode.getData();
                qFilter.and("fielddimension", "in", Sets.newHashSet(getCnName(node.get("name")), node.get("name")));
                show = BusinessDataServiceHelper.loadSingle("eb_conbizregdata", "entryentity.id,entryentity.number,entryentity.name,entryentity.isprefab", new QFilter[]{qFilter});
            }

            if (show == null) {
                continue;
            }
            //重新组装右侧List数据，找到与数据库不同的，剔除这部分数据
            DynamicObjectCollection docs = show.getDynamicObjectCollection("entryentity");
            Map<String, Long> rightIds = new HashMap<>(16);
            // Numbers and ids of every right node are gathered here; the map is rebuilt for each
            // category handled.
            addRightIds(rightRoot, rightIds);
            if (docs != null && docs.size() > 0) {
                Iterator<DynamicObject> iterator = docs.listIterator();
                while (iterator.hasNext()) {
                    DynamicObject doc = iterator.next();
                    // A stored entry survives if its id is still on the right tree or its number
                    // matches some right node's number; e.g. if entries 11 and 12 were loaded and
                    // 12 was removed with btnback, 12 is dropped unless another node shares its
                    // number.
                    if (rightRoot.getTreeNode(doc.getString("id"), 10) == null && !rightIds.containsKey(doc.getString("number"))) {
                        iterator.remove();
                    }
                }
            }

            for (TreeNode node : treeNode.getChildren()) {

                // Children already in the loaded snapshot are stored; only the others get new
                // entries, with the node's id and isprefab false.
                if (beginRightRoot.getTreeNode(node.getId(), 10) == null) {
                    DynamicObject doc = docs.addNew();
                    HashMap<String, Object> data = (HashMap<String, Object>) node.getData();
                    String fieldAlias = (String) data.get("fieldAlias");
                    doc.set("id", Long.parseLong(node.getId()));
                    doc.set("number", fieldAlias);
                    doc.set("name", data.get("name"));
                    doc.set("isprefab", false);
                }
            }

            SaveServiceHelper.save(new DynamicObject[]{show});
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "BillFieldAddPlugin_18", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("保存成功", "BillFieldAddPlugin_15", "epm-eb-formplugin");
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "save", opName, opDescription, null);
        }
    }


    private void addRightIds(TreeNode rightRoot, Map<String, Long> rightIds) {
        // Maps number to id for every node whose data has a number and whose id converts to a
        // non-null long; a later node with the same number overwrites an earlier one.
        if (rightRoot == null) {
            return;
        }
        if (rightRoot.getData() instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) rightRoot.getData();
            if (data.get("number") != null && IDUtils.isNotNull(IDUtils.toLong((rightRoot.getId()))))
                rightIds.put(String.valueOf(data.get("number")), IDUtils.toLong((rightRoot.getId())));
        }
        if (rightRoot.getChildren() != null) {
            for (TreeNode c : rightRoot.getChildren()) {
                addRightIds(c, rightIds);
            }

        }
    }

    private String getCnName(Object name) {
        // Empty names pass through unchanged; others go through the enum's name lookup.
        String n = StringUtils.toNoEmptyString(name);
        if (StringUtils.isEmpty(n)) {
            return n;
        }
        return BillFieldTypeEmum.getCnNameByName(n);
    }


    public DynamicObjectCollection getLatestData(String type) {
        // Stored registration rows of the current bill whose type is one of the category numbers
        // for the given mode.
        QFilter qFilter = new QFilter("bizUnitId", "=", ((DynamicObject) getModel().getValue("bill")).getLong("id"));
        List<String> nodeNumbers = BillFieldTypeEmum.getFieldNumByType(type);
        qFilter.and("type", "in", nodeNumbers);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolbizreg",
                "id,name,number,type,typename,isprefab", new QFilter[]{qFilter});
        return query;
    }

    private void btngo() {//树的左移
        // Copies the selected (not checked) left nodes under the focused right category, skipping
        // duplicates and container nodes, then caches and redraws the right tree.
        TreeView leftTree = this.getView().getControl(BillFieldAddPlugin.treeLeft);
        TreeView rightTree = this.getView().getControl(BillFieldAddPlugin.treeRight);
        List<Map<String, Object>> selectedNodes = leftTree.getTreeState().getSelectedNodes();
        if (selectedNodes == null || selectedNodes.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("未选择左侧数据。", "BillFieldAddPlugin_19", "epm-eb-formplugin"));
            return;
        } else {
            String focusNodeId = this.getPageCache().get(rightCurrentNode);
            String form = (String) getView().getFormShowParameter().getCustomParam(formtype);
            if (focusNodeId == null) {
                //如果在操作控件下面， 没有数据就默认添加到操作权限下面，
                if ("operation".equals(form)) {
                    // In operation mode an unfocused form adds to the TAKEOPERATION category.
                    focusNodeId = String.valueOf(BillFieldTypeEmum.TAKEOPERATION.getIndex());//默认添加到 添加数据
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择右侧列表中的节点。", "BillFieldAddPlugin_20", "epm-eb-formplugin"));
                    return;
                }
            } else {
                //如果ID=-1，则没有国注册节点会异常
                if ("-1".equals(focusNodeId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择右侧的第二层节点。", "BillFieldAddPlugin_21", "epm-eb-formplugin"));
                    return;
                }
                if (Long.parseLong(focusNodeId) > BillFieldTypeEmum.values().length) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择右侧的第二层节点。", "BillFieldAddPlugin_21", "epm-eb-formplugin"));
                    return;
                }
            }
            TreeNode rightRoot = getCacheRightRoot();
            TreeNode cacheLeftRoot = getCacheLeftRoot();
            TreeNode rightFocusNode = rightRoot.getTreeNode(focusNodeId, 10);



            List<TreeNode> childNodes = rightFocusNode.getChildren();
            // The WARNING category holds one field: it refuses when it already has one or when
            // more than one node is selected.
            if (String.valueOf(BillFieldTypeEmum.WARNING.getIndex()).equals(focusNodeId)) {
                if (childNodes != null && childNodes.size() > 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("右侧预警节点已有注册字段（预警节点仅允许增加一个注册字段）。", "BillFieldAddPlugin_35",
                                    "epm-eb-formplugin"));
                    return;
                }
                if (selectedNodes != null && selectedNodes.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("右侧预警节点只能注册一个字段。", "BillFieldAddPlugin_36",
                            "epm-eb-formplugin"));
                    return;
                }
            }
            //2.检查左侧节点数据是否都是有效的数据
            List<String> cacheRightNumbers;
            // Operation mode checks against every number on the right tree, so an operation sits
            // under one category; field mode checks only the focused category's children, so one
            // field can be registered under several categories.
            if ("operation".equals(form)) {
                cacheRightNumbers = getCacheRightNumbers();
            } else {
                cacheRightNumbers = new ArrayList<>(10);
                if (childNodes != null) {
                    for (TreeNode childNode : childNodes) {
                        cacheRightNumbers.add(childNode.getLongNumber());
                    }
                }

            }
            Boolean skiped = false;
            ArrayList<String> checkedNodeIds = new ArrayList<>(16);
            for (Map<String, Object> checkedNode : selectedNodes) {
                String id = (String) checkedNode.get("id");
                TreeNode node = cacheLeftRoot.getTreeNode(id, 10);
                Map<String, Object> data = (Map<String, Object>) node.getData();
                String fieldType = (String) data.get("fieldType");
                // A left node with a child list, such as an entry entity or a flex field, is
                // skipped as a container, unless it is a REF or flex node or the target is the
                // WRITEOFFFIELD category.
                if (node.getChildren() != null &&
                        (fieldType == null ||
                                !fieldType.equals("REF") && !fieldType.equals("flex"))
                        && !BillFieldTypeEmum.WRITEOFFFIELD.getNumber().equals(rightFocusNode.getLongNumber())) {
                    this.getView().showTipNotification(
                            ResManager.loadResFormat("已跳过表单体“%1”。", "BillFieldAddPlugin_23", "epm-eb-formplugin", new Object[]{checkedNode.get("text")})
                    );
                } else {
                    //如果添加的是抵消数据，则不跳过
                    //如果左边的ID在右侧列表中
                    checkedNodeIds.add(id);
                    String longNumber = node.getLongNumber();
                    // Selecting the left root counts like an existing number. In field mode
                    // duplicates are only flagged for one tip after the loop; in operation mode
                    // the tip names the category already holding the operation and the method
                    // returns before caching, so nodes added earlier in the same pass are not
                    // kept.
                    if (cacheRightNumbers.contains(longNumber) || id.equals(cacheLeftRoot.getId())) {
                        if (!"operation".equals(form)) {
                            skiped = true;
                        } //如果是操作页面，不能存在相同的数据
                        else {
                            TreeNode treeNode = rightRoot.getChildren().stream().filter(k -> k.getChildren() != null && k.getChildren().stream().anyMatch(j -> longNumber.equals(j.getLongNumber()))).findFirst().get();
                            this.getView().showTipNotification(ResManager.loadResFormat("该操作已选于%1下，不能重复添加。", "BillFieldAddPlugin_44", "epm-eb-formplugin",new Object[]{treeNode.getText()}));
                            return;
                        }

                    } else {
                        String parent = (String) checkedNode.get("parent");
                        //3.在右侧列表对应的位置进行添加新的子节点
                        List<TreeNode> children = rightFocusNode.getChildren();
                        if (children == null) {
                            children = new ArrayList<>();
                            rightFocusNode.setChildren(children);
                        }
                        // The new node gets a fresh global id but reuses the left node's data map
                        // with isnew set, so it keeps fieldAlias, name, isentryfield and any flex
                        // keys that saveForSys reads.
                        TreeNode newNode = new TreeNode();
                        newNode.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
                        newNode.setText(node.getText());
                        newNode.setLongNumber(longNumber);
                        data.put("isnew", true);
                        newNode.setData(data);
                        children.add(newNode);
                        cacheRightNumbers.add(longNumber);
                    }
                }

            }
            if (skiped) {
                this.getView().showTipNotification(ResManager.loadKDString("已跳过右侧列表中存在的字段。", "BillFieldAddPlugin_22", "epm-eb-formplugin"));
            }
            cacheRightRoot(rightRoot);
            cacheRightNumbers(cacheRightNumbers);//添加右侧树节点编码
            rightTree.updateNode(rightRoot);
            // Ids added to checkedNodeIds, duplicates included, are unchecked in the left tree;
            // skipped containers were never added and stay selected.
            leftTree.uncheckNodes(checkedNodeIds);//左侧单选置空
            rightTree.expand(rightRoot.getId());
            rightTree.expand(focusNodeId);
            rightTree.focusNode(rightFocusNode);
        }
    }

    private void btnback() {//树的右移
        //获取右侧树
        TreeView treeright = this.getView().getControl(BillFieldAddPlugin.treeRight);
        // Removes the focused right entry after several guards, updates the number cache, queues
        // its stored id for deletion and redraws the tree.
        String rightFocusId = this.getPageCache().get(rightCurrentNode);
        if (org.apache.commons.lang3.StringUtils.isEmpty(rightFocusId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择右侧列表中的节点。", "BillFieldAddPlugin_24", "epm-eb-formplugin"));
            return;
        }
        TreeNode rightRoot = getCacheRightRoot();

        DynamicObject application = (DynamicObject) this.getModel().getValue("application");
        DynamicObject bill = (DynamicObject) this.getModel().getValue("bill");
        Long bizSystemId = application.getLong("id");
        Long bizUnitId = bill.getLong("id");
        //1.判断注册节点是否被注册对象引用，如被引用，则不可移出
        if (String.valueOf(BillFieldTypeEmum.REGSITFIELD.getIndex()).equals(rightRoot.getTreeNode(rightFocusId, 20).getParentid())) {
            List<String> useFiled = getUseFiled();
            if (useFiled.contains(rightRoot.getTreeNode(rightFocusId, 20).getLongNumber())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("此节点已引用，不允许移除。", "BillFieldAddPlugin_30", "epm-eb-formplugin"));
                return;
            }
        }
        // Only entries below the categories may be removed; the root and the category nodes fail
        // this level check.
        if (rightRoot.getNodeLevel(rightFocusId, 0) < 2) {
            this.getView().showTipNotification(ResManager.loadKDString("此节点不可移除。", "BillFieldAddPlugin_25", "epm-eb-formplugin"));
            return;
        }
        //判断是否是预置数据
        if ("delete".equalsIgnoreCase(rightRoot.getTreeNode(rightFocusId, 20).getLongNumber())) {
            QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(rightFocusId));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_bgcontrolbizreg", "isdefault", qFilter.toArray());
            if (dynamicObject != null && dynamicObject.getBoolean("isdefault")) {
                this.getView().showTipNotification(ResManager.loadKDString("“删除”为预制操作，不可移除。", "BillFieldAddPlugin_31", "epm-eb-formplugin"));
                return;
            }
        }

        List<String> cacheRightNumbers = getCacheRightNumbers();
        TreeNode node = rightRoot.getTreeNode(rightFocusId, 10);
        Map<String, Object> map = (LinkedHashMap<String, Object>) node.getData();
        boolean isrepeat = false;//判断当前待删除的节点是否影响
        if (map.get("isprefab") != null && (boolean) map.get("isprefab")) {//如果是预置数据，判断同层级是否有相同数据
            //遍历父节点，判断父节点有无相同预置子节点
            String parentId = node.getParentid();
            if (parentId != null) {
                TreeNode parentNode = rightRoot.getTreeNode(parentId);
                if (parentNode != null) {
                    outterfor:
                    for (TreeNode childNode : parentNode.getChildren()) {
                        if (!childNode.equals(node) && childNode.getLongNumber() != null && childNode.getLongNumber().equals(node.getLongNumber())) {
                            Map<String, Object> _map = (LinkedHashMap<String, Object>) childNode.getData();
                            if (_map.get("isprefab") != null && (boolean) _map.get("isprefab")) {
                                isrepeat = true;
                                break outterfor;
                            }
                        }
                    }
                }
            }

        }
        //2.判断是否能被定义
        BillListUtil billListUtil = new BillListUtil();
        List<Long> strings = Collections.singletonList(IDUtils.toLong(rightFocusId));
        // The reference check runs for this one entry too, with the same message as at save time.
        DynamicInfoCollection checkResult = billListUtil.checkFieldRef(strings, bizUnitId, bizSystemId);
        List<String> checkInfo = billListUtil.getRefedInfo(checkResult);
        if (!checkInfo.isEmpty()) {
            this.getView().showMessage(
                    ResManager.loadKDString("保存失败，部分被移除的字段或操作未通过校验。", "BillFieldAddPlugin_33", "epm-eb-formplugin")
                    , StringUtils.join(checkInfo, "\r\n"), MessageTypes.Default);
            return;
        }
        //4.更新右侧树编码缓存
        cacheRightNumbers.remove(node.getLongNumber());
        //5.加入删除队列
        if (!(boolean) ((Map<String, Object>) node.getData()).get("isnew")) {//如果不是新增的数据,就加入新的队列
            refreshDeleteNodeIds(Long.parseLong(node.getId()));
        }

        //6.右侧移除数据
        rightRoot.deleteChildNode(rightFocusId);
        TreeNode parent = rightRoot.getTreeNode(node.getParentid(), 10);
        // A category left empty gets its child list set to null.
        if (parent.getChildren().size() <= 0) {
            parent.setChildren(null);
        }
        // The focus is cleared, so the next removal needs a new click on the right tree.
        this.getPageCache().put(rightCurrentNode, null);
        treeright.updateNode(rightRoot);// 刷新树
        treeright.expand(rightRoot.getId());
        treeright.expand(node.getParentid());
        // 缓存树结构再次被修改后的节点树的根节点(右边)
        cacheRightRoot(rightRoot);
        cacheRightNumbers(cacheRightNumbers);
    }

    private List<String> getUseFiled() {
        // Reads every fserqfilter value from the match-rule table on the epm route and returns the
        // values of all keys starting with "filedqf" in the serialized maps. Values that are empty
        // or start with "{" are skipped.
        List<String> list = new ArrayList<>(16);
        StringBuilder sql = new StringBuilder("select fserqfilter from t_eb_dimmaterulebill");
        try {
            try (DataSet ds = DB.queryDataSet("queryMateRule", DBRoute.of("epm"), sql.toString(), null)) {
                if (ds != null) {
                    for (Row row : ds) {
                        list.add(row.getString("fserqfilter"));
                    }
                }
            }
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
        List<String> list1 = new ArrayList<>(16);
        for (String s : list) {
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            if (s.startsWith("{")) {
                continue;
            }
            // A value starting with "tabpage" keeps only the part after its first comma, e.g.
            // "tabpage1,XYZ" leaves "XYZ" for Base64 deserialization.
            if (s.startsWith("tabpage") && s.indexOf(",") > 0) {
                s = s.substring(s.indexOf(",") + 1);
            }
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(s);
            Map<String, Map<String, String>> newMap = new HashMap<>(10);
            if (map != null) {
                // If the first value is itself a map, the result is taken as one map per tab page;
                // otherwise the flat map is wrapped under the key "tabpage".
                if (map.values().iterator().next() instanceof Map) {
                    newMap = (Map<String, Map<String, String>>) (Map) map;
                } else {
                    newMap.put("tabpage", (Map) map);
                }
            }
            for (Map.Entry<String, Map<String, String>> mapEntry : newMap.entrySet()) {
                Map<String, String> value = mapEntry.getValue();
                for (Map.Entry<String, String> map1 : value.entrySet()) {
                    if (map1.getKey().startsWith("filedqf")) {
                        list1.add(map1.getValue());
                    }
                }
            }
        }
        return list1;
    }

    private List<Long> getCacheDeleteNodeIds() {
        // Returns null when the queue was never written; otherwise the ids parsed from its JSON.
        String deletenumbers = getPageCache().get("deletenodes");
        if (deletenumbers == null) {
            return null;
        }
        return SerializationUtils.fromJsonStringToList(deletenumbers, Long.class);
    }

    private void cacheDeleteNodeIds(List<Long> deleteIds) {
        // Overwrites the whole queue; propertyChange_bill passes null to reset it.
        getPageCache().put("deletenodes", SerializationUtils.toJsonString(deleteIds));
    }

    private void refreshDeleteNodeIds(Long id) {
        // Appends one id to the queue, treating a missing entry and the JSON text "null" alike as
        // an empty queue; duplicates are not filtered out.
        if (id == null) {
            return;
        }
        String deleteIds = getPageCache().get("deletenodes");
        if (deleteIds == null || "null".equals(deleteIds)) {
            List<Long> ids = new ArrayList<>(16);
            ids.add(id);
            getPageCache().put("deletenodes", JSONArray.toJSONString(ids));
        } else {
            List<Long> ids = JSONArray.parseArray(deleteIds, Long.class);
            ids.add(id);
            getPageCache().put("deletenodes", JSONArray.toJSONString(ids));
        }
    }


    private TreeNode initOperationLeftTree() {
        // External bills, flagged by the isFromOuter custom parameter, get a root with no
        // children. Otherwise the bill's field table is looked up as a form number and its runtime
        // entity metadata read; lookup failure and missing metadata raise the same message. One
        // flat node per operation follows.
        DynamicObject bill = (DynamicObject) getModel().getValue("bill");
        String isFromOuter = (String) this.getView().getFormShowParameter().getCustomParam("isFromOuter");
        String fieldtable = bill.getString("fieldtable");
        TreeNode root = new TreeNode();
        ArrayList<TreeNode> nodes = new ArrayList<>(16);
        root.setChildren(nodes);
        if(isFromOuter!=null && isFromOuter.equals("true")){
            return root;
        }
        EntityMetadata entityMeta = null;
        try {
            String id = MetadataDao.getIdByNumber(fieldtable, MetaCategory.Form);
            entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("未获取到该元数据，请确认该元数据是否属于单据类型。", "BillFieldAddPlugin_43", "epm-eb-formplugin"));
        }
        if (entityMeta == null) {
            throw new KDBizException(ResManager.loadKDString("未获取到该元数据，请确认该元数据是否属于单据类型。", "BillFieldAddPlugin_43", "epm-eb-formplugin"));
        }
        MainEntity rootEntity = (MainEntity) entityMeta.getRootEntity();
        List<Operation> operations = rootEntity.getOperations();
        getOperationField(operations, nodes);
        return root;
    }

    private TreeNode initFieldLeftTree() {
        // The external flag here comes from the bill record rather than the custom parameter used
        // in operation mode. External bills are read from the integration schema, others from the
        // entity's items, recursing into entries and flex fields.
        TreeNode root;
        DynamicObject bill = (DynamicObject) getModel().getValue("bill");
        String isFromOuter = bill.getString("isfromouter");
        root = new TreeNode();
        ArrayList<TreeNode> nodes = new ArrayList<>(16);
        root.setChildren(nodes);
        if(isFromOuter!=null && isFromOuter.equals("true")){

            DynamicObject application = (DynamicObject) this.getModel().getValue("application");
            String outerBillId = bill.getString("longnumber");
            String sourceId = application.getString("longnumber");
            getOuterBillField(root, outerBillId,sourceId);
        }else{
            String fieldtable = bill.getString("fieldtable");
            EntityMetadata entityMeta;
            try {
                String id = MetadataDao.getIdByNumber(fieldtable, MetaCategory.Form);
                entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("未获取到该元数据，请确认该元数据是否属于单据类型。", "BillFieldAddPlugin_43", "epm-eb-formplugin"));
            }
            if (entityMeta == null) {
                throw new KDBizException(ResManager.loadKDString("未获取到该元数据，请确认该元数据是否属于单据类型。", "BillFieldAddPlugin_43", "epm-eb-formplugin"));
            }
            MainEntity rootEntity = (MainEntity) entityMeta.getRootEntity();
            List<EntityItem<?>> items = rootEntity.getItems();
            Map<String, String> nodeNumberAndNameMap = new HashMap<>(16);
            getField(items, nodes, root, false, nodeNumberAndNameMap);
            // Cached once the tree is built, so checkRegedDataIsChanged and later lazy loads can
            // use the map.
            getPageCache().put(CACHE_NUMBER_AND_NAME, SerializationUtils.toJsonString(nodeNumberAndNameMap));
        }

        return root;
    }

    private void getOuterBillField(TreeNode root, String outerBillId,String sourceId) {
        // Loads the schema record whose id is the bill's long number; a load failure shows the
        // error and leaves an empty tree with an empty map cached. Each property becomes a
        // top-level node, and entry properties and registered reference properties get their
        // sub-fields from the schemas they point to.
        DynamicObject outerBill =null;
        try{
            outerBill = BusinessDataServiceHelper.loadSingle(Convert.toLong(outerBillId), "isc_metadata_schema");
        }catch (Exception e){
            getView().showErrorNotification(e.getMessage());
        }

        Map<String, String> nodeNumberAndNameMap = new HashMap<>(16);
        if(outerBill != null){
            DynamicObjectCollection billFields = outerBill.getDynamicObjectCollection("prop_entryentity");
            DynamicInfoCollection refFieldInfo = new DynamicInfoCollection(ResManager.loadKDString("分录节点信息","BillFieldAddPlugin_26",
                    "epm-eb-formplugin"),new String[]{"nodeId","entryNum"});
            String cacheBillField = getPageCache().get(regedEntityNums);
            // The registered prefixes come from the set last cached by getRigthRoot; with nothing
            // cached, no reference field is expanded here.
            Set<String> entityNums = cacheBillField!=null?SerializationUtils.fromJsonString(cacheBillField, Set.class): new HashSet<>(16);
            for (DynamicObject field : billFields) {
                String fieldNum = field.getString("prop_name");
                String fieldName = field.getString("prop_label");
                String fieldType = field.getString("data_type");
                String fieldSchema = field.getString("data_schema");
                TreeNode childNode = createChildNode(fieldNum, fieldName, fieldType, fieldSchema, root, false, nodeNumberAndNameMap);
                root.addChild(childNode);
                // ENTRIES properties are expanded whenever the schema has them, REF properties
                // only when their number is a registered prefix; each is recorded with its node id
                // and the schema number it points to.
                if(fieldType != null && (fieldType.equals("ENTRIES") ||
                        (fieldType.equals("REF")&&entityNums.contains(fieldNum)))){
                    refFieldInfo.addInfo(new Object[]{childNode.getId(),fieldSchema});
                }
            }
            if(!refFieldInfo.isEmpty()){
                QFBuilder qb = new QFBuilder();
                qb.add("group", "=", Convert.toLong(sourceId));
                // One query loads all pointed-to schemas in the application's group; each loaded
                // schema is then matched back to every node pointing to it, so two properties
                // sharing a schema both get children.
                qb.add("number", "in", refFieldInfo.getAllValOfOneProp("entryNum"));
                DynamicObject[] refBills = BusinessDataServiceHelper.load("isc_metadata_schema", "id,number,prop_entryentity.prop_label,prop_entryentity.prop_name", qb.toArrays());
                for (DynamicObject bill : refBills) {
                    String number = bill.getString("number");
                    List<DynamicInfoCollection.InfoObject> infos = refFieldInfo.getAllInfoByOneProp("entryNum", number);

                    infos.forEach(info->{
                        String nodeId = String.valueOf((Object) info.getValueByPropIndex(0));
                        TreeNode node1 = root.getTreeNode(nodeId, 5);
                        if(node1 != null){
                            TreeNode childNode1 = null;
                            DynamicObjectCollection Fields = bill.getDynamicObjectCollection("prop_entryentity");
                            for (DynamicObject field1 : Fields) {
                                String fieldNum1 = field1.getString("prop_name");
                                String fieldName1 = field1.getString("prop_label");
                                // Children are named parent.child since isentryfield is true.
                                childNode1 = createChildNode(fieldNum1, fieldName1, "fieldtype", "fieldtable", node1, true, nodeNumberAndNameMap);
                                node1.addChild(childNode1);
                            }
                        }
                    });
                }

            }
        }
        getPageCache().put(CACHE_NUMBER_AND_NAME, SerializationUtils.toJsonString(nodeNumberAndNameMap));
    }

    /**
     * 获取操作节点数据
     */
    private void getOperationField(List<Operation> operations, ArrayList<TreeNode> nodes) {
        // Builds one flat node per operation, with the operation key as number and the
        // current-locale name as text; the key-to-name map is cached for the change check.
        Map<String, String> numberAndNameMap = new HashMap<>(16);
        for (Operation operation : operations) {
            String CNname = operation.getName().getLocaleValue();
            String key = operation.getKey();
            TreeNode childNode = createOperationNode(key, CNname, numberAndNameMap);
            nodes.add(childNode);
        }
        getPageCache().put(CACHE_NUMBER_AND_NAME, SerializationUtils.toJsonString(numberAndNameMap));

    }

    private TreeNode createOperationNode(String number, String CNname, Map<String, String> numberAndNameMap) {
        // Unlike field nodes, operation nodes set no parent id here and carry no nodeType; the key
        // serves as both number and alias.
        TreeNode node = new TreeNode();
        node.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        node.setText(CNname);
        node.setLongNumber(number);
        HashMap<String, Object> data = new HashMap<>(16);

        data.put("fieldAlias", number);
        data.put("number", number);
        data.put("isentryfield", false);
        data.put("name", CNname);
        node.setData(data);

        numberAndNameMap.put(number, CNname);
        return node;
    }

    private void getField(List<EntityItem<?>> properties, List<TreeNode> nodes, TreeNode parentNode, boolean isentryfield, Map<String, String> nodeNumberAndNameMap) {
        // Items without key or name are skipped. Entry entities recurse with isentryfield true, so
        // their fields are numbered entry.field; flex fields get one child per flex property.
        for (EntityItem property : properties) {
            String number = property.getKey();
            LocaleString displayName = property.getName();
            if (number == null || displayName == null) {
                continue;
            }
            TreeNode childNode = createChildNode(number, displayName.getLocaleValue(), null, null, parentNode, isentryfield, nodeNumberAndNameMap);
            nodes.add(childNode);
            if (property instanceof EntryEntity) {
                EntryEntity property1 = (EntryEntity) property;
                List<EntityItem<?>> items = property1.getItems();
                List<TreeNode> nodes1 = new ArrayList<>(16);
                childNode.setChildren(nodes1);
                getField(items, nodes1, childNode, true, nodeNumberAndNameMap);
            } else if (property instanceof FlexField) {
                int flexTypeId = ((FlexField) property).getFlexType();
                FlexType ft = FlexEntityMetaUtils.getFlexType(flexTypeId);
                List<FlexProperty> flexProperties = FlexEntityMetaUtils.getFlexProperties(flexTypeId);
                List<TreeNode> nodes1 = new ArrayList<>(16);
                childNode.setChildren(nodes1);
                String flexDataTable = ft.getFlexDataTable();
                getFlexField(flexProperties, flexDataTable, nodes1,childNode, nodeNumberAndNameMap);
            }
        }
    }

    private void getFlexField(List<FlexProperty> properties, String flexDataTable, List<TreeNode> nodes,TreeNode parentNode, Map<String, String> nodeNumberAndNameMap) {
        // count rises before the null check, so skipped properties still use up places: with 160
        // properties, those at positions 1 to 149 that have a value source are loaded now, and the
        // rest get an empty, closed, non-leaf child list that queryTreeNodeChildren fills on
        // expansion.
        String sourceNumber = parentNode.getLongNumber();
        int count = 0;
        for (FlexProperty property : properties) {
            count++;
            String number = property.getNumber();
            String valueSource = property.getValueSource();
            String flexField = property.getFlexField();
            // The zh_CN name is used when present; otherwise the GL name.
            String glName = property.getName() != null
                    && property.getName().getLocaleValue_zh_CN() != null
                    ? property.getName().getLocaleValue_zh_CN() : property.getGLName();
            if (number == null || glName == null) {
                log.info("billfieldadd_flex number or name is null,number:{},name:{}", number, glName);
                continue;
            }
            TreeNode childNode = createChildNode(number, glName, null, null, parentNode, true, nodeNumberAndNameMap);
            // Each flex child records its data table, parent number, flex field and value source,
            // which saveForSys stores; fieldType "flex" lets btngo move it even though it has a
            // child list.
            Map<String, Object> data = (HashMap<String, Object>) childNode.getData();
            data.put("flexDataTable", flexDataTable);
            data.put("sourceNumber", sourceNumber);
            data.put("flexField", flexField);
            data.put("valueSource", valueSource);
            data.put("fieldType", "flex");
            nodes.add(childNode);
            //只直接加载前150个的下级，其余展开时再查询
            if(org.apache.commons.lang3.StringUtils.isNotBlank(valueSource)&& count<150){
                queryChildNodeProp(nodeNumberAndNameMap, valueSource, childNode);
            }else{
                List<TreeNode> childs = new ArrayList<>(16);
                childNode.setChildren(childs);
                childNode.setLeaf(false);
                childNode.setIsOpened(false);
            }
        }
    }

    protected void queryChildNodeProp(Map<String, String> nodeNumberAndNameMap, String valueSource, TreeNode childNode) {
        // Builds one child per field of the entity named by valueSource, named and numbered as
        // sub-fields of the node; fields without a name or display name are skipped. An empty
        // result leaves the node's existing child list in place.
        List<IDataEntityProperty> propertyValue = getPropertyValue(valueSource);
        List<TreeNode> childs = new ArrayList<>(16);
        for (IDataEntityProperty childProperty : propertyValue) {
            String number2 = childProperty.getName();
            LocaleString displayName = childProperty.getDisplayName();
            if (number2 == null || displayName == null) {
                continue;
            }
            String name = displayName.getLocaleValue();
            TreeNode childNode2 = createChildNode(number2, name, null, null, childNode, true, nodeNumberAndNameMap);
            childs.add(childNode2);
        }
        if(!childs.isEmpty()){
            childNode.setChildren(childs);
        }
    }

    private List<IDataEntityProperty> getPropertyValue(String fieldtable) {
        // Any metadata failure is rethrown as a business exception carrying its message.
        Collection<IDataEntityProperty> values;
        try {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(fieldtable);
            values = mainType.getAllFields().values();
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        final List<IDataEntityProperty> collect = values.stream().collect(Collectors.toList());
        return collect;
    }

    private TreeNode createChildNode(String number, String displayName, String filelType, String fieldTable, TreeNode parentNode, boolean isentryfield, Map<String, String> nodeNumberAndNameMap) {
        // With isentryfield, name and number are prefixed with the parent's data name and long
        // number: parent "entryentity"/"Entries" with child "qty"/"Qty" gives number
        // "entryentity.qty" and name "Entries.Qty". Every node is put in the number-to-name map,
        // and its data holds name, number, alias, the flag and, when given, type and table.
        TreeNode node = new TreeNode();
        node.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        node.setParentid(parentNode.getId());
        HashMap<String, Object> data = new HashMap<>(16);
        String realName;
        String realNumber;
        if (isentryfield) {
            HashMap<String, Object> data1 = (HashMap<String, Object>) parentNode.getData();
            String parentName = (String) data1.get("name");
            realName = parentName + "." + displayName;
            realNumber = parentNode.getLongNumber() + "." + number;
        } else {
            realName = displayName;
            realNumber = number;
        }
        //用于右侧树添加节点使用
        nodeNumberAndNameMap.put(realNumber, realName);
        data.put("name", realName);
        data.put("number", realNumber);
        if (filelType != null) {
            data.put("fieldType", filelType);
        }
        if (fieldTable != null) {
            data.put("fieldTable", fieldTable);
        }
        if (realNumber != null) {
            data.put("fieldAlias", realNumber);
        }
        data.put("isentryfield", isentryfield);
        node.setData(data);
        node.setLongNumber(realNumber);
        node.setText(realName);
        return node;
    }


    public boolean checkCurrentDataIsNew(String type) {
        //从beginRightRoot取出有没数据
        TreeNode beginRoot = getBeginRightRoot();
        List<String> nodeIds = new ArrayList<>(16);
        getLeftTreeFieldNodeIds(beginRoot, nodeIds);
        DynamicObjectCollection newData = getLatestData(type);
        if (newData.size() != nodeIds.size()) {
            return false;
        }
        for (DynamicObject data : newData) {
            String id = data.getString("id");
            nodeIds.remove(id);
        }
        if (!nodeIds.isEmpty()) {
            return false;
        }
        return true;

    }

    /**
     * Collects ids of leaf nodes whose data has nodeType, which getRigthRoot sets only on stored
     * entries; nodes with children are descended into and not counted themselves.
     */
    public void getLeftTreeFieldNodeIds(TreeNode root, List<String> nodeIds) {
        List<TreeNode> childs = root.getChildren();
        Map<String, String> nodeData = (Map<String, String>) root.getData();
        if (childs != null && !childs.isEmpty()) {
            for (TreeNode child : childs) {
                getLeftTreeFieldNodeIds(child, nodeIds);
            }
        } else {
            if (nodeData.get("nodeType") != null) {
                String id = root.getId();
                nodeIds.add(id);
            }
        }
    }

    protected TreeNode getRigthRoot() {
        // Returns null without a bill. Otherwise builds root "-1" with one category node per enum
        // value of the current mode, its id set to the enum index, and hangs each stored row under
        // the category whose number equals the row's trimmed type. Category and entry numbers
        // together are cached as the right-number list.
        if (this.getModel().getValue("bill") == null) {
            return null;
        }

        TreeNode rightNode = new TreeNode();
        rightNode.setId("-1");
        rightNode.setLongNumber("0");
        List<TreeNode> twoNodes = new ArrayList<>(16);
        rightNode.setChildren(twoNodes);
        HashMap<String, Object> rootData = new HashMap<>(16);
        rootData.put("isnew", false);
        rightNode.setData(rootData);//初始化根节点数据
        String form = (String) getView().getFormShowParameter().getCustomParam(formtype);
        List<String> nodeNumbers = new ArrayList<>(16);

        if ("operation".equals(form)) {//如果是单据操作注册
            rightNode.setText(ResManager.loadKDString("注册操作", "BillFieldAddPlugin_27", "epm-eb-formplugin"));
            BillFieldTypeEmum[] values = BillFieldTypeEmum.values();
            for (BillFieldTypeEmum value : values) {
                if ("operation".equals(value.getType())) {
                    nodeNumbers.add(value.getNumber());//将所有字段加到nodeNumber中
                    TreeNode node = new TreeNode();
                    node.setId(value.getIndex() + "");
                    node.setLongNumber(value.getNumber());
                    String name = value.getName();
                    node.setText(name);
                    Map<String, Object> datas = new HashMap<>(16);//此节点的所有数据
                    datas.put("number", value);
                    datas.put("name", name);
                    datas.put("isnew", false);
                    datas.put("isprefab", false);
                    datas.put("beginstate", 0);
                    node.setData(datas);
                    twoNodes.add(node);
                }
            }

        } else if ("field".equals(form)) {

            rightNode.setText(ResManager.loadKDString("注册字段", "BillFieldAddPlugin_28", "epm-eb-formplugin"));
            BillFieldTypeEmum[] values = BillFieldTypeEmum.values();
            for (BillFieldTypeEmum value : values) {
                if ("field".equals(value.getType())) {
                    nodeNumbers.add(value.getNumber());//将所有字段加到nodeNumber中
                    TreeNode node = new TreeNode();
                    node.setId(value.getIndex() + "");
                    node.setLongNumber(value.getNumber());
                    String name = value.getName();
                    node.setText(name);
                    Map<String, Object> datas = new HashMap<>(16);//此节点的所有数据
                    datas.put("number", value);
                    datas.put("name", name);
                    datas.put("isnew", false);
                    datas.put("isprefab", false);
                    datas.put("beginstate", 0);
                    node.setData(datas);
                    twoNodes.add(node);
                }
            }

        }
        HashMap<String, List<TreeNode>> threeMap = new HashMap<>(16);
        DynamicObjectCollection query = getLatestData(form);
        Set<String> entityNums = new HashSet<>(16);
        for (DynamicObject dynamicObject : query) {
            TreeNode node = new TreeNode();
            node.setId(dynamicObject.getString("id"));
            String name = dynamicObject.getString("name");
            String number = dynamicObject.getString("number");
            // Numbers containing a dot record their prefix, e.g. "entry.qty" adds "entry", for
            // getOuterBillField.
            if(number.contains(".")){
                entityNums.add(number.substring(0,number.indexOf(".")));
            }
            node.setText(name);
            node.setLongNumber(number);
            nodeNumbers.add(number);
            String type = dynamicObject.getString("type");
            HashMap<String, Object> data = new HashMap<>(16);
            data.put("name", name);
            data.put("number", number);
            data.put("isnew", false);
            data.put("isprefab", dynamicObject.getBoolean("isprefab"));
            // nodeType marks entries loaded from the database, which checkRegedDataIsChanged and
            // checkCurrentDataIsNew look for.
            data.put("nodeType", form);
            //添加类型判断
            node.setData(data);
            type = org.apache.commons.lang3.StringUtils.trim(type);
            if (threeMap.containsKey(type)) {
                List<TreeNode> treeNodes = threeMap.get(type);
                treeNodes.add(node);
            } else {
                List<TreeNode> treeNodes = new ArrayList<>(16);
                treeNodes.add(node); //将节点数据加入的集合中
                threeMap.put(type, treeNodes);
            }
        }
        getPageCache().put(regedEntityNums,SerializationUtils.toJsonString(entityNums));
        for (TreeNode twoNode : twoNodes) {
            if (threeMap.containsKey(twoNode.getLongNumber())) {
                List<TreeNode> treeNodes = threeMap.get(twoNode.getLongNumber());
                if (treeNodes == null || treeNodes.size() < 1) {
                    continue;
                }
                //如果此节点下有孩子，标识
                Map<String, Object> data = (Map<String, Object>) twoNode.getData();
                // beginstate 1 marks a category that had stored entries when loaded; saveFor3Show
                // uses it to tell new headers from existing ones.
                data.put("beginstate", 1);
                twoNode.setChildren(treeNodes);
            }
        }
        cacheRightNumbers(nodeNumbers);
        return rightNode;
    }


    protected TreeNode isMatch(TreeNode rightFocusNode, TreeNode copy) {
        // Returns the first child of the focused node with the same id or the same text, or null
        // when none matches.
        if (rightFocusNode.getChildren() != null) {
            for (TreeNode focusChild : rightFocusNode.getChildren()) {
                if (focusChild.getId().equals(copy.getId()) || focusChild.getText().equals(copy.getText())) {
                    return focusChild;
                }
            }
        }
        return null;
    }

    private void cacheCurrentNodeId(String nodeId) {
        getPageCache().put(rightCurrentNode, nodeId);
    }

    public void allClear(TreeNode leftRoot, TreeView treeleft) {
        // Unchecks the node, then each descendant, one call per node.
        treeleft.uncheckNode(leftRoot.getId());
        if (leftRoot.getChildren() != null) {
            leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    allClear(t, treeleft);
                }
            });
        }
    }

    protected void allChoose(TreeView treeleft, TreeNode leftRoot) {
        // Checks each node's children level by level; the starting node itself is not checked.
        if (leftRoot.getChildren() != null) {
            treeleft.checkNodes(leftRoot.getChildren());
            leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    allChoose(treeleft, t);
                }
            });
        }
    }

    protected void collapseAll() {
        // Marks every node with children below the root as closed, then replaces the view's nodes
        // with this copy; the cached tree is not written back, so it keeps its previous open
        // flags.
        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        TreeView treeleft = this.getView().getControl(BillFieldAddPlugin.treeLeft);
        if (leftRoot.getChildren() != null) {
            collapseChild(leftRoot, treeleft);
        }
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }

    protected void spreadAll() {
        // Opens the root and every node with children, then replaces the view's nodes with this
        // copy; the cache is left as it was.
        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        TreeView treeleft = this.getView().getControl(BillFieldAddPlugin.treeLeft);
        if (leftRoot.getChildren() != null) {
            leftRoot.setIsOpened(true);
            spreadChild(leftRoot, treeleft);
        }
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }

    protected void collapseChild(TreeNode leftRoot, TreeView treeleft) {
        // Recurses only into nodes that have a child list, closing each on the way down.
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                if (t.getChildren() != null) {
                    t.setIsOpened(false);
                    collapseChild(t, treeleft);
                }
            }
        });
    }

    protected void spreadChild(TreeNode leftRoot, TreeView treeleft) {
        // Recurses only into nodes that have a child list, opening each on the way down.
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                if (t.getChildren() != null) {
                    t.setIsOpened(true);
                    spreadChild(t, treeleft);
                }
            }
        });
    }



    protected void setTreeFocus(TreeView tree, TreeNode node){
        tree.focusNode(node);
    }

    //缓存左侧树的根节点
    protected void cacheLeftRoot(TreeNode rootleft) {
        // A null root is stored as null. Otherwise each child of every node held in
        // TreeSearchUtil's queue gets its parent's id as parentid before the JSON is stored.
        if (rootleft == null) {
            getPageCache().put(BillFieldAddPlugin.treeLeft, null);
        } else {
            //设置层级关系
            Queue<TreeNode> queue = TreeSearchUtil.getQueue(rootleft);
            while (!queue.isEmpty()) {
                TreeNode node = queue.poll();
                List<TreeNode> children = node.getChildren();
                if (children != null) {
                    for (TreeNode child : children) {
                        child.setParentid(node.getId());
                    }
                }
            }

            getPageCache().put(BillFieldAddPlugin.treeLeft, SerializationUtils.toJsonString(rootleft));
        }
    }

    protected TreeNode getCacheLeftRoot() {
        // Returns null when nothing is cached; each call deserializes a new copy.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(getPageCache().get(BillFieldAddPlugin.treeLeft))) {
            TreeNode leftRoot = SerializationUtils.fromJsonString(getPageCache().get(BillFieldAddPlugin.treeLeft), TreeNode.class);
            return leftRoot;
        }
        return null;
    }


    private void cacheBeginRightRoot(TreeNode rootRight) {
        // Stores the snapshot with parent ids set the same way; only inittreeRight writes it, so
        // it keeps the state loaded from the database.
        if (rootRight == null) {
            getPageCache().put(BillFieldAddPlugin.beginTreeRight, null);
        } else {
            //设置层级关系 rightTree
            Queue<TreeNode> queue = TreeSearchUtil.getQueue(rootRight);
            while (!queue.isEmpty()) {
                TreeNode node = queue.poll();
                List<TreeNode> children = node.getChildren();
                if (children != null) {
                    for (TreeNode child : children) {
                        child.setParentid(node.getId());
                    }
                }
            }
            getPageCache().put(BillFieldAddPlugin.beginTreeRight, SerializationUtils.toJsonString(rootRight));
        }
    }

    protected void cacheRightRoot(TreeNode rootRight) {
        // Stamps parent ids so saveForSys can derive a new entry's category and btnback can find
        // the parent of a removed node, then stores the JSON.
        if (rootRight == null) {
            getPageCache().put(BillFieldAddPlugin.treeRight, null);
        } else {
            //设置层级关系 rightTree
            Queue<TreeNode> queue = TreeSearchUtil.getQueue(rootRight);
            while (!queue.isEmpty()) {
                TreeNode node = queue.poll();
                List<TreeNode> children = node.getChildren();
                if (children != null) {
                    for (TreeNode child : children) {
                        child.setParentid(node.getId());
                    }
                }
            }

            getPageCache().put(BillFieldAddPlugin.treeRight, SerializationUtils.toJsonString(rootRight));
        }
    }
    protected TreeNode getBeginRightRoot() {
        // Throws the same missing-bill message that chenckApplicationAndBill shows when no
        // snapshot has been cached.
        if (getPageCache().get(beginTreeRight) == null) {
            throw new KDBizException(ResManager.loadKDString("请选择单据", "BillFieldAddPlugin_13", "epm-eb-formplugin"));
        }
        TreeNode rightRoot = SerializationUtils.fromJsonString(getPageCache().get(beginTreeRight), TreeNode.class);
        return rightRoot;
    }
    protected TreeNode getCacheRightRoot() {

        // Deserializes a fresh copy of the working right tree on every call.
        TreeNode rightRoot = SerializationUtils.fromJsonString(getPageCache().get(BillFieldAddPlugin.treeRight), TreeNode.class);
        return rightRoot;
    }

    protected void cacheRightNumbers(List<String> rightNodeMumbers) {
        // Stores the right-tree numbers as JSON, replacing the previous list.
        getPageCache().put(BillFieldAddPlugin.rightTreeNodeNumbers, SerializationUtils.toJsonString(rightNodeMumbers));
    }

    protected List<String> getCacheRightNumbers() {
        // Returns a new list parsed from JSON; callers add or remove numbers and write it back
        // with cacheRightNumbers.
        List<String> rightNumbers = SerializationUtils.fromJsonString(getPageCache().get(BillFieldAddPlugin.rightTreeNodeNumbers), List.class);
        return rightNumbers;
    }




    protected <T> T getNodeProperty(String key, TreeNode rightNode) {
        // Reads a value from the node's data map, falling back to the upper-case key, e.g.
        // "isentryfield" then "ISENTRYFIELD"; the caller's expected type decides the cast.
        Object data = rightNode.getData();
        Map<String, Object> nodeData = (Map<String, Object>) data;
        return (T) (nodeData.get(key) != null ? nodeData.get(key) : nodeData.get(key.toUpperCase()));
    }

}
