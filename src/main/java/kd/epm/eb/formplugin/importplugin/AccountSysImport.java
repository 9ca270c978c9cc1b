/*
 * Builds and manages an account import form: a left tree of source account base data is offered,
 * and the user copies chosen nodes into a right tree of epm_accountmembertree members. getLeftRoot
 * loads the left nodes and caches the full tree under "wholeLeftTree", while the page cache keeps
 * the target dataset id under DATASET. Left nodes whose number already appears in the right tree
 * are coloured blue by displayColor and setLeftTreeNoteColor, and setLeftTreeColor writes every
 * colour change back to the cached left root. When isBgmd() is true, getCanMoveIds, allgo and
 * rootGo also drop accounts whose number is already used by another dataset of the same model.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.AccountSystemInportTypeEnum;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.TreeNodeUtils;

/**
 * 科目导入功能类
 */
public class AccountSysImport extends DimSysImportBasePlugin {

    /**
     * Money metric member, loaded lazily by setMemberOtherInfo and reused for every later member.
     * It stays null if the query finds nothing, so the lookup then runs again on each call.
     */
    private DynamicObject metric = null;
    /**
     * Page cache key for the target dataset id; afterCreateNewData writes the same key as a
     * literal.
     */
    public static final String DATASET = "dataset";
    private static final String DATASET_NUMBER = "dataset_number";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The datasetId form parameter is used unless the model passes isNewEbModel, in which case
        // the id of that model's default eb_dataset replaces it.
        String datasetId = (String) this.getView().getFormShowParameter().getCustomParam("datasetId");

        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        if (NewEbAppUtil.isNewEbModel(modelId)) {
            DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", modelId);
            datasetId = String.valueOf(datasetObj.getLong("id"));
        }

        // Both values are cached before super.afterCreateNewData, so they are already in the page
        // cache while the base setup runs.
        this.getPageCache().put("dataset", datasetId);
        this.getPageCache().put(DATASET_NUMBER, (String) this.getView().getFormShowParameter().getCustomParam(DATASET_NUMBER));
        super.afterCreateNewData(e);

        // Runs after the base setup because it reads the cached left and right trees.
        displayColor();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        // A change of combofield changes which base data getLeftRoot loads, so the left tree is
        // rebuilt before the colours are reapplied.
        if ("combofield".equals(prop)) {
            initLeftTree();
        }

        displayColor();
    }

    /**
     * 已存在组件图标展示为蓝色
     */
    private void displayColor() {
        //右侧树已有的编码
        Set<String> rightNumbers = getRightNodeNumber();
        // Walks the cached left tree to depth 20 and keeps only the nodes whose number,
        // upper-cased, is among the right tree numbers. The kept list goes through the "btngo"
        // branch of setLeftTreeNoteColor, so with allchildren checked every descendant of a kept
        // node is also coloured blue.
        TreeNode cacheLeftRoot = getCacheLeftRoot();
        List<TreeNode> list = new LinkedList<>();
        getAllChilden(cacheLeftRoot, list, true, 20);

        //移除右侧不存在的节点，只保留右侧已经存在的节点
        list.removeIf(l -> {
            //如果没有这个属性，也可理解为不在ebTree中
            Object number = getNodeProperty("number", l);

            // A node with no number property is treated as absent from the right tree and removed
            // from the list.
            if (number == null || !rightNumbers.contains(((String) getNodeProperty("number", l)).toUpperCase())) {
                return true;
            }
            return false;
        });
        //设置存在界面组件蓝色图标
        setLeftTreeNoteColor("btngo", "blue", list, false);
    }

    @Override
    protected void setLeftTreeNoteColor(String key, String strColor, List<TreeNode> selectNode, boolean doAll) {
        // With doAll the key and the node list are ignored and every left node takes strColor.
        if(doAll){
            setLeftTreeColor(null, strColor, true);
        }else {
            List<String> leftNodeids = new ArrayList<>(16);
            switch (key) {
                case "btnback": {
                    // Only the first element is used, as the root of a right subtree; its nodes
                    // map back to left ids, and those left nodes get their colour cleared.
                    TreeNode rightRoot = selectNode.get(0);

                    getLeftNodesByRightTree(rightRoot, leftNodeids);

                    setLeftTreeColor(leftNodeids, "", false);
                    break;
                }
                case "btngo": {
                    Boolean allchildren = (Boolean) getModel().getValue("allchildren");
                    TreeNode leftRoot = new TreeNode();

                    // With allchildren checked, ids are looked up in the full cached tree, so each
                    // selected node colours its whole subtree (depth 20), and those nodes are
                    // marked opened.
                    if(allchildren){
                        leftRoot = getCacheNode("wholeLeftTree");
                    }

                    for (int i = 0; i < selectNode.size(); i++) {
                        String nodeId = selectNode.get(i).getId();
                        if(allchildren){
                            TreeNode treeNode = leftRoot.getTreeNode(nodeId, 20);

                            List<TreeNode> allchilden = new ArrayList<>(16);
                            getAllChilden(treeNode,allchilden,true, 20);

                            for(TreeNode node : allchilden){
                                node.setIsOpened(true);
                                leftNodeids.add(getNodeProperty("id", node));
                            }
                        }else {
                            leftNodeids.add(nodeId);
                        }
                    }

                    setLeftTreeColor(leftNodeids, "blue", false);

                    break;
                }
                // Only the selected nodes themselves are coloured, with no descendants.
                case "btnupdate":
                    selectNode.forEach(e -> {
                        leftNodeids.add(e.getId());
                    });

                    setLeftTreeColor(leftNodeids, "blue", false);
                    break;
                // Any other key clears the colour of each left node whose number is not in the
                // right tree numbers; these numbers are compared as they are, with no
                // upper-casing.
                default: {
                    Set<String> rightNumbers = getRightNodeNumber();
                    TreeNode cacheLeftRoot = getCacheLeftRoot();

                    List<TreeNode> allchilden = new ArrayList<>(16);

                    getAllChilden(cacheLeftRoot, allchilden, true, 20);

                    for(TreeNode treeNode : allchilden){
                        if(!rightNumbers.contains(getNodeProperty("number", treeNode))){
                            leftNodeids.add(getNodeProperty("id", treeNode));
                        }
                    }

                    setLeftTreeColor(leftNodeids, "", false);
                    break;
                }
            }
        }
    }

    /**
     * Walks the right subtree until it meets a node that isNewNode accepts. That node's whole
     * subtree is then collected by getLeftNodes, so new nodes below it are never tested again.
     * Nodes that are not new add nothing and only pass the walk on to their children.
     */
    private void getLeftNodesByRightTree(TreeNode rightRoot, List<String> allNodeIds){
        boolean newNode = isNewNode(rightRoot);
        if(newNode){
            getLeftNodes(rightRoot, allNodeIds);
        }else {
            List<TreeNode> children = rightRoot.getChildren();

            if(children != null){
                for (TreeNode child : children) {
                    getLeftNodesByRightTree(child, allNodeIds);
                }
            }
        }
    }

    private void getLeftNodes(TreeNode rightRoot, List<String> allNodeids){
        // The right node's "id" data property is taken as the left node id; setLeftTreeColor looks
        // it up in the left tree.
        String id = getNodeProperty("id", rightRoot).toString();
        allNodeids.add(id);

        List<TreeNode> children = rightRoot.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                getLeftNodes(child, allNodeids);
            }
        }
    }

    /**
     * Changes colours on the cached left root's own nodes, sends only the changed nodes to the
     * view, and then caches the root again so the colours survive the next getCacheLeftRoot.
     * actSelectIds is read only when doAll is false, which is why callers may pass null with doAll
     * true.
     */
    private void setLeftTreeColor(List<String> actSelectIds, String strColor, boolean doAll) {
        TreeView treeleft = (TreeView) this.getView().getControl("treeleft");

        TreeNode leftRoot = getCacheLeftRoot();

        if(doAll){
            List<TreeNode> allchilden = new ArrayList<>(16);
            getAllChilden(leftRoot,allchilden,true, 20);

            for(TreeNode treeNode : allchilden){
                treeNode.setColor(strColor);
            }

            treeleft.updateNodes(allchilden);
        }else {

            List<TreeNode> colorNodeLst = new ArrayList<>();

            for (String id : actSelectIds) {

                // Null ids, and ids not found within depth 20 of the root, are skipped without
                // error.
                if (id != null) {
                    TreeNode selectNode = leftRoot.getTreeNode(id, 20);

                    if (selectNode != null) {
                        selectNode.setColor(strColor);

                        colorNodeLst.add(selectNode);
                    }
                }
            }

            treeleft.updateNodes(colorNodeLst);
        }

        treeleft.expand(leftRoot.getId());

        cacheLeftRoot(leftRoot);
    }

    /**
     * 折叠展开树
     */
    @Override
    protected void collapseAll() {
        TreeNode leftRoot = getCacheLeftRoot();
        TreeView treeleft = (TreeView) this.getView().getControl("treeleft");

        List<TreeNode> allchilden = new ArrayList<>(16);
        List<String> selectIds = new ArrayList<>(16);
        
        // Selected ids are read from the view state before deleteAllNodes clears the view;
        // otherwise the checks could not be restored on the rebuilt tree.
        if(leftRoot != null && leftRoot.getChildren() != null){
            leftRoot.setIsOpened(true);
            collapseChild(leftRoot, treeleft);

            getAllChilden(leftRoot,allchilden,false, 20);

            List<Map<String, Object>> selectNodes = treeleft.getTreeState().getSelectedNodes();
            selectIds = selectNodes.stream().map(e -> (String) e.get("id")).collect(Collectors.toList());
        }

        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
        // 重新勾选原先选中的节点
        for(TreeNode node : allchilden){
            // A node is checked again only if it is in allchilden, so a selected id that
            // collapseChild and getAllChilden no longer reach stays unchecked.
            if(selectIds.contains(node.getId())){
                treeleft.checkNode(node);
            }
        }
    }

    @Override
    protected TreeNode getLeftRoot() {
        Map<String, TreeNode> allNodes = new LinkedHashMap<>();
        Set<String> allNumbers = Sets.newLinkedHashSet();

        String typeIndex = (String) getModel().getValue("combofield");
        AccountSystemInportTypeEnum typeEnum = AccountSystemInportTypeEnum.getEnumByIndex(typeIndex);
        // With no type base data key, one query reads the enabled base data allowed for the
        // current request org. With such a key, type nodes and account nodes are read separately,
        // both filtered by enable=1 and status=C.
        if (typeEnum.getTypeBaseDataKey() == null) {
            Long useOrg = RequestContext.get().getOrgId();

            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(typeEnum.getBaseDataKey(), useOrg);
            QFilter q1 = new QFilter("enable", "=", "1");

            String selectFields1 = "id,longnumber,name,number,parent.id as parentid,level as dseq ,isleaf,level";
            DataSet ds = QueryServiceHelper.queryDataSet(OrgViewServiceHelper.class.getName(), typeEnum.getBaseDataKey(), selectFields1, new QFilter[]{qFilter, q1}, "number,level");
            if (!ds.isEmpty()) {
                for (Row row : ds) {
                    allNodes.put(row.getString("id"), createTreeNode(row, "left"));
                }
            }
        } else {
            QFilter qfDefault = new QFilter("enable", "=", "1").and("status", "=", "C");
            String selectFields = "id,'' as longnumber,name,number,parent.id as parentid,level as dseq ,isleaf,level";

            //类别节点
            DataSet ds = QueryServiceHelper.queryDataSet("AccountSysImport1", typeEnum.getTypeBaseDataKey(), selectFields, qfDefault.toArray(),
                    "number,level");
            if (!ds.isEmpty()) {
                for (Row row : ds) {
                    // 过滤编码重复
                    if (allNumbers.add(row.getString("number"))) {
                        allNodes.put(row.getString("id"), createLeftTypeTreeNode(row));
                    }
                }
            }

            //会计科目节点
            String selectFields2 = "id,longnumber,name,number,parent.id as parentid,level as dseq ,isleaf,level,accounttype";
            DataSet ds2 = QueryServiceHelper.queryDataSet("AccountSysImport2", typeEnum.getBaseDataKey(), selectFields2, qfDefault.toArray(),
                    "level, number");
            if (!ds2.isEmpty()) {
                for (Row row : ds2) {
                    // 过滤编码重复
                    if (allNumbers.add(row.getString("number"))) {
                        allNodes.put(row.getString("id"), createLeftTreeNode(row));
                    }
                }
            }
        }

        // Root id "0" is how hasSkip recognises the root.
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("全部", "EntitySysImport_0", "epm-eb-formplugin"));

        buildTree(allNodes, root);
        root.setParentid("");
        if (root.getData() == null) {
            root.setData(new HashMap<>());
        }
        // The full tree is cached for the btngo all-children path and for allgo. The returned root
        // is a copy from copyNode and copyOneLevel, filled only with the root's first level of
        // children.
        cacheNode("wholeLeftTree", root);

        TreeNode copyRoot = copyNode(root);

        copyOneLevel(copyRoot, root.getChildren());

        return copyRoot;
    }

    private TreeNode createLeftTreeNode(Row row) {

        TreeNode node = new TreeNode();
        node.setId(row.getString("id"));
        node.setText(row.getString("number") + " " + row.getString("name"));
        // An account with parent id "0" is given its accounttype value as parent, so a top-level
        // account hangs under the node whose id equals that value, such as a type node read by the
        // other query.
        String parentId = ("0".equals(row.getString("parentid")))? row.getString("accounttype"): row.getString("parentid");
        node.setParentid(parentId);
        Map<String, Object> data = new HashMap<>(16);
        data.put("id", row.getString("id"));
        data.put("name", row.getString("name"));
        data.put("number", row.getString("number"));
        data.put("parentid", parentId);
        data.put("isleaf", row.getBoolean("isleaf"));
        data.put("longnumber", row.getString("longnumber"));
        data.put("dseq", row.getInteger("dseq"));
        data.put("level", row.getInteger("level"));
        // isNew "1" marks the node as coming from the left side.
        data.put("isNew", "1");
        node.setData(data);
        return node;
    }

    private TreeNode createLeftTypeTreeNode(Row row) {

        TreeNode node = new TreeNode();
        node.setId(row.getString("id"));
        node.setText(row.getString("number") + " " + row.getString("name"));
        node.setParentid(row.getString("parentid"));

        Map<String, Object> data = new HashMap<>(16);

        data.put("id", row.getString("id"));
        data.put("name", row.getString("name"));
        data.put("number", row.getString("number"));
        data.put("parentid", row.getString("parentid"));
        data.put("isleaf", row.getBoolean("isleaf"));
        data.put("longnumber", row.getString("longnumber"));
        data.put("dseq", row.getInteger("dseq"));
        data.put("level", row.getInteger("level"));
        data.put("isNew", "1");
        // isType "1" marks a category node; hasSkip reports it and rootGo moves its children
        // instead of the node.
        data.put("isType", "1");
        node.setData(data);
        return node;
    }

    @Override
    protected void setMemberOtherInfo(DynamicObject treeMem) {
        //设置科目属性值
        treeMem.set("accounttype", "50");
        treeMem.set("drcrdirect", "0");
        treeMem.set("aggoprt", "1");
        treeMem.set("storagetype", "2");

        String datasetId = (String) this.getView().getFormShowParameter().getCustomParam("datasetId");
        if (NewEbAppUtil.isNewEbModel(this.getModelId())) {
            DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", this.getModelId());
            datasetId = String.valueOf(datasetObj.getLong("id"));
        }

        if (datasetId != null) {
            treeMem.set("dataset", datasetId);
        }

        if (this.metric == null) {
            this.metric = this.getMetricMember();
        }

        if (this.metric == null) {
            return;
        }

        // One entry row is added that links the member to the Money metric, copying the metric's
        // isagg into istopoly.
        DynamicObjectCollection entryentity = (DynamicObjectCollection) treeMem.get("entryentity");
        DynamicObject newMetric = entryentity.addNew();

        newMetric.set("metric", this.metric.getLong("id"));
        newMetric.set("istopoly", this.metric.getBoolean("isagg"));
        newMetric.set("databytime", "0");
        newMetric.set("skip", "0");
        newMetric.set("change", "1");
    }

    /**
     * 从指标体系中获取指标
     * @return
     */
    private DynamicObject getMetricMember(){
        //获取金额指标及其是否聚合
        QFilter q1 = new QFilter("number","=", "Money");
        // Looks up the metric member numbered Money in the current model; queryOne gives null when
        // none exists.
        QFilter q2 = new QFilter("model", "="  ,this.getModelId());

        return QueryServiceHelper.queryOne("epm_metricmembertree", "id,datatype,masterid,name,number,isagg", new QFilter[]{q1, q2});
    }

    /**
     * 返回树的模型类型，科目的返回的是：epm_accountmembertree
     */
    @Override
    protected String getTreeModelType(){
        // Member entity handled by this import; queryOtherDataSetAccount reads the same entity.
        return "epm_accountmembertree";
    }

    /**
     * 返回遮罩层内容
     * @return
     */
    @Override
    protected String getSlipMsg(){
        return ResManager.loadKDString("与同体系其他数据集存在相同编码的科目，在当前数据集已跳过。", "AccountSysImport_1", "epm-eb-formplugin");
    }

    /**
     * 返回后台遮罩层提示内容
     * @return
     */
    @Override
    protected String getBackSlipMsg(){
        return ResManager.loadKDString("已经跳过已保存的科目。如需清除已保存的科目，请在成员列表中删除。", "AccountSysImport_2", "epm-eb-formplugin");
    }

    /**
     * 返回可向右移动的节点，报告指标平台下排除其他数据集已存在相同编码的科目。
     * @param treeleft
     * @param illegalSelectIds
     * @return
     */
    @Override
    protected List<String> getCanMoveIds(TreeView treeleft, List<String> illegalSelectIds) {
        List<String> result = super.getCanMoveIds(treeleft, illegalSelectIds);
        // The extra check runs only when isBgmd() is true and the base class left something
        // movable.
        if (this.isBgmd() && result.size() != 0) {
            List<Map<String, Object>> selectNodes = treeleft.getTreeState().getSelectedNodes();
            String datasetId = this.getPageCache().get(DATASET);
            // With no dataset in the page cache, the base result is returned unchanged.
            if (null == datasetId) return result;
            //获取其他数据集已使用科目
            Set<String> existNumbers = queryOtherDataSetAccount(datasetId);
            for (Map<String, Object> node : selectNodes) {
                // The number is the first space-separated token of the node text, which
                // createLeftTreeNode builds as number + " " + name; "1001 Cash" gives "1001". It
                // is upper-cased to match queryOtherDataSetAccount.
                String number = ((String) node.get("text")).split(" ")[0].toUpperCase();
                String id = (String) node.get("id");
                if (existNumbers.contains(number)) {
                    result.remove(id);
                    // The id is added to illegalSelectIds only once, however many times it is
                    // found.
                    if (!illegalSelectIds.contains(id)) {
                        illegalSelectIds.add(id);
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected String getNoticeMessage() {
        // Both lists name the same rejection reasons; the isBgmd() list adds the other-dataset
        // rule and the rule that account categories are not moved.
        if (isBgmd()) {
            return getBgmdTip();
        } else {
            return getEbTip();
        }
    }

    private String getEbTip() {
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("1、右侧编码已存在（或因权限问题无法查看）；", "AccountSysImport_11", "epm-eb-formplugin"));
        sb.append("\n").append(ResManager.loadKDString("2、左侧编码存在非法字符，如惊叹号等；", "AccountSysImport_12",
                "epm-eb-formplugin"));
        sb.append("\n").append(ResManager.loadKDString("3、左侧编码以半角小数点、下划线、减号开头；", "AccountSysImport_13",
                "epm-eb-formplugin"));
        sb.append("\n").append(ResManager.loadKDString("4、左侧编码中两个小数点之间不存在其他字符；", "AccountSysImport_14",
                "epm-eb-formplugin"));
        sb.append("\n").append(ResManager.loadKDString("5、左侧编码以._inv结尾；", "AccountSysImport_16",
                "epm-eb-formplugin"));
        sb.append("\n").append(ResManager.loadKDString("6、左侧编码为保留字：'all', 'none', 'null', 'other'。", "AccountSysImport_15",
                "epm-eb-formplugin"));
        return sb.toString();
    }

    private String getBgmdTip() {
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("1、右侧编码已存在（或因权限问题无法查看）；", "AccountSysImport_4", "epm-eb-formplugin"));
        sb.append("\n").append(ResManager.loadKDString("2、其他数据集已存在相同编码的科目；", "AccountSysImport_5", "epm-eb-formplugin"));
        sb.append("\n").append(ResManager.loadKDString("3、左侧编码存在非法字符，如惊叹号等；", "AccountSysImport_6", "epm-eb-formplugin"));
        sb.append("\n").append(ResManager.loadKDString("4、左侧编码以半角小数点、下划线、减号开头；", "AccountSysImport_7", "epm-eb-formplugin"));
        sb.append("\n").append(ResManager.loadKDString("5、左侧编码中两个小数点之间不存在其他字符；", "AccountSysImport_8", "epm-eb-formplugin"));
        sb.append("\n").append(ResManager.loadKDString("6、左侧编码以._inv结尾；", "AccountSysImport_17",
                "epm-eb-formplugin"));
        sb.append("\n").append(ResManager.loadKDString("7、左侧编码为保留字：'all', 'none', 'null', 'other'；", "AccountSysImport_10",
                "epm-eb-formplugin"));
        sb.append("\n").append(ResManager.loadKDString("8、会计科目的分类不会被选择到右侧。", "DimSysImportBasePlugin_23",
                "epm-eb-formplugin"));

        return sb.toString();
    }

    /**
     * 获取其他数据集存在的科目编码
     *
     * @param datasetId
     * @return
     */
    private Set<String> queryOtherDataSetAccount(String datasetId) {

        // A null or empty id gives an empty set, so nothing is excluded. Any other id must parse
        // as a long, or Long.parseLong throws NumberFormatException.
        if (StringUtils.isEmpty(datasetId)) return Collections.emptySet();

        Set<String> numbers = new LinkedHashSet<>();
        QFilter modelQf = new QFilter("model", "=", this.getModelId());
        QFilter datasetQf = new QFilter("dataset", "!=", Long.parseLong(datasetId));

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_accountmembertree", "id,name,number,membersource", new QFilter[]{modelQf, datasetQf});

        for (DynamicObject dynamicObject : dynamicObjects) {
            // Numbers are upper-cased so that the callers' comparisons ignore case.
            numbers.add(dynamicObject.getString("number").toUpperCase());
        }

        return numbers;
    }

    /**
     * 将左侧全部节点移到右侧焦点树
     */
    @Override
    protected void allgo() {
        TreeView treeright = (TreeView)this.getView().getControl("treeright");
        String rightFocusId = treeright.getTreeState().getFocusNodeId();
        // Nothing is moved until a right node has focus; that node is only expanded and focused
        // afterwards.
        if (StringUtils.isEmpty(rightFocusId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "AccountSysImport_9",
                    "epm-eb-formplugin"));
        } else {
            TreeNode rightRoot = this.getCacheRightRoot();
            TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 20);
            // Every left node goes under the right root, so the add right is checked there.
            String permInfo = checkEbMemAddNewPerm(rightRoot);
            // A non-empty string means the user may not add members under the right root, so
            // nothing is moved.
            if(!permInfo.equals("")){
                this.getView().showTipNotification(permInfo);
                return;
            }
            // The full cached left tree is used, not the partly loaded view tree, so nodes that
            // were never expanded are moved too.
            TreeNode leftRoot = this.getWholeTree("wholeLeftTree");
            if (leftRoot == null) {
                return;
            }
            //获取右侧树已有的所有节点编码，使用Set<>去重
            Set<String> rightNumbers = getNodeNumber(rightRoot);

            // hasSkip is worked out before rootGo changes the trees. checkExistNumber then looks
            // only at the left root's direct children against other datasets.
            boolean hasSkip = this.hasSkip(leftRoot, rightNumbers);
            List<TreeNode> leftNodes = leftRoot.getChildren();
                if (!hasSkip) {
                    hasSkip = this.checkExistNumber(leftNodes);
                }

            List<TreeNode> goNodes = new ArrayList<>();
            goNodes.add(rightRoot);
            // The list holds only the right root, so rootGo runs once with the right root as both
            // target and root.
            goNodes.forEach(goNode -> {
                this.rootGo(goNode, leftRoot, rightNumbers, rightRoot);
                treeright.updateNode(goNode);
                treeright.expand(goNode.getId());

            });

            rightFocusNode.setExpend(true);
            this.cacheRightRoot(rightRoot);

            treeright.focusNode(rightFocusNode);
            // The reasons from getNoticeMessage are shown only when hasSkip or checkExistNumber
            // found a node that would be skipped.
            if (hasSkip) {
                this.getView().showMessage(ResManager.loadKDString("以下情况的左侧内容将不会被选择到右侧：", "DimSysImportBasePlugin_2", "epm-eb-formplugin"),
                        this.getNoticeMessage(), MessageTypes.Default);
            }
        }
    }

    @Override
    protected boolean hasSkip(TreeNode leftRoot, Set<String> rightNumbers) {
        // The root is never tested itself; it only passes the check to each child and stops at the
        // first true.
        if ("0".equals(leftRoot.getId())) {
            List<TreeNode> children = leftRoot.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    if (this.hasSkip(child, rightNumbers)) {
                        return true;
                    }
                }
            }
        } else {

            // A non-root node is tested only itself, not its children. With root "0" and first
            // child a type node T, the result is true at T. An account that is already on the
            // right or fails codeRule also gives true.
            Map<String, Object> datas = (Map<String, Object>) leftRoot.getData();
            boolean isType = "1".equals(datas.get("isType"));

            if (this.isNodeExists(rightNumbers, leftRoot) || !this.codeRule((String) TreeNodeUtils.getNodeProperties("number",
                    leftRoot)) || isType) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void rootGo(TreeNode rightFocusNode, TreeNode leftRoot, Set<String> numbers, TreeNode rightRootNode) {
        List<TreeNode> children = leftRoot.getChildren();

        // When isBgmd() is true, accounts used by other datasets are removed from the given node's
        // own children list, and from every level below it through filterChildren, before anything
        // moves.
        if (this.isBgmd()) {
            Set<String> existNumber = this.queryOtherDataSetAccount(this.getPageCache().get(DATASET));

            if (existNumber.size() > 0) {
                children.removeIf(e -> {
                    return existNumber.contains(e.getText().split(" ")[0].toUpperCase());
                });
            }

            this.filterChildren(children, existNumber);
        }

        children.forEach(selectNode -> {
            Map<String, Object> datas = (Map<String, Object>) selectNode.getData();
            // Type nodes are never moved themselves; their children are moved in their place.
            if(!"1".equals(datas.get("isType"))){
                this.singleGo(rightFocusNode, selectNode, numbers, true, rightRootNode);
            } else if (selectNode.getChildren() != null) {
                // A type node's children are moved under the same target node, so categories
                // disappear and their accounts move up one level. Each such call runs the
                // other-dataset query again.
                this.rootGo(rightFocusNode, selectNode, numbers, rightRootNode);
            }
        });
    }

    /**
     * Checks only the given nodes, not their descendants, against numbers used by other datasets
     * of the model.
     */
    private boolean checkExistNumber(List<TreeNode> nodes) {
        Set<String> existNumber = this.queryOtherDataSetAccount(this.getPageCache().get(DATASET));

        for (TreeNode node : nodes) {
            String number = node.getText().split(" ")[0].toUpperCase();
            if (existNumber.contains(number)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 递归删除已存在的节点
     *
     * @param nodes
     * @param existNumbers
     */
    private void filterChildren(List<TreeNode> nodes, Set<String> existNumbers) {
        if (nodes != null && !nodes.isEmpty() && existNumbers != null) {

            // Matches are gathered first and removed afterwards, which avoids changing the list
            // while iterating over it. The survivors are then filtered recursively, so a removed
            // node's subtree goes with it.
            List<TreeNode> removes = new ArrayList<>(nodes.size());
            for (TreeNode _node : nodes) {
                String number = _node.getText().split(" ")[0].toUpperCase();
                if (existNumbers.contains(number)) {
                    removes.add(_node);
                }
            }

            if (!removes.isEmpty()) {
                nodes.removeAll(removes);
            }

            for (TreeNode _node : nodes) {
                filterChildren(_node.getChildren(), existNumbers);
            }
        }
    }
}
