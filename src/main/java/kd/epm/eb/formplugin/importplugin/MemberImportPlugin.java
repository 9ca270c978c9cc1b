/*
 * Imports dimension members into a target view of the same dimension through a two-tree form: the
 * left tree shows the chosen source and the right tree shows the target view. The source is either
 * another view of the dimension or, for the Entity dimension only, the administrative organisation
 * structure ("01"), business units ("15") or cost centres ("02"). Combo changes rebuild the trees,
 * and button clicks clone selected left nodes under the focused right node or withdraw them,
 * colouring left nodes blue when they are on the right. Both whole trees live in the page cache
 * under "wholeLeftTree" and "wholeRightTree", so each handler reads a cached tree, changes it and
 * writes it back. saveData turns the new right nodes into DimensionViewMember records, inserts
 * them through ViewMemberManager, writes an operation log and closes the form.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.model.utils.EntityVersioningUtil;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Extends DimSysImportBasePlugin, which supplies the shared tree bookkeeping (caching, merging,
 * searching, moving). This subclass supplies the left and right data sources, the cloning rules
 * for moved nodes and the Entity-specific fields written on save.
 */
public class MemberImportPlugin extends DimSysImportBasePlugin {

    /**
     * Page-cache key for the JSON map written by cacheLeftIds and read by getCacheLeftIds;
     * afterCreateNewData stores an empty map under it when the form opens.
     */
    public static final String leftTreeNodeIds = "leftTreeNodeIds";

    /**
     * Logger used by every catch block in this class to record an unexpected exception before it
     * is replaced by a generic KDBizException carrying the request trace id.
     */
    private Log log = LogFactory.getLog(MemberImportPlugin.class);

    /**
     * Runs when the form opens and reads the model and dimension ids that the caller passed as
     * custom parameters. The target combo is filled before the source combo so that initSourceList
     * can leave out the view already chosen as target. super.afterCreateNewData runs before the
     * effective date, currency defaults and colouring are applied. A KDBizException passes through
     * unchanged so its message reaches the user, and any other exception is logged and replaced by
     * the generic trace-id message.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Long modelId = (Long)formShowParameter.getCustomParam("model");
            // String.valueOf on a null Long stores the text "null", so the cached "model" entry is
            // filled even when the caller passed no model.
            this.getPageCache().put("model", String.valueOf(modelId));
            Long dimmenId = (Long)this.getView().getFormShowParameter().getCustomParam("dimensionId");
            Dimension dimension =  this.getIModelCacheHelper().getDimension(dimmenId );
            Label label =  (Label)this.getControl("labelap1");
            label.setText(ResManager.loadResFormat("成员导入-%1", "MemberImportPlugin_6",
                    "epm-eb-formplugin", dimension.getName()));

            // 查询视图
            this.initTargetList(dimmenId,true);
            //查询系统维度
            this.initSourceList(dimmenId,true);
            super.afterCreateNewData(e);
            //设置默认生效日期
            Date modelDate = EntityVersioningUtil.getModelBeginDate(modelId);
            if(modelDate != null) {
                this.getModel().setValue("datefield", modelDate);
                DateEdit de = (DateEdit)this.getControl("datefield");
                de.setMinDate(modelDate);
            }

            //默认币种
            QFilter qfModel = new QFilter("model", "=", modelId);
            QFilter qfNumber = new QFilter("number", "=","CNY");
            DynamicObject currency = QueryServiceHelper.queryOne("epm_currencymembertree", "id",
                    new QFilter[] { qfNumber,qfModel });
            if(currency != null){
                getModel().setValue("defaultcurrency", currency.getString("id"));
            }

            // Puts an empty number-to-id map into the page cache, so that the leftTreeNodeIds
            // entry exists from the start.
            Map<String, String> leftNodeIds = new HashMap<>();
            cacheLeftIds(leftNodeIds);

            // Restricts the defaultcurrency picker to this model and excludes the record numbered
            // "Currency". Only the number filter differs from the lookup above.
            List<QFilter> qFilters = new ArrayList<>(4);
            qFilters.add(qfModel);
            qFilters.add(new QFilter("number", "!=", "Currency"));
            BasedataEdit defaultcurrency = (BasedataEdit)this.getControl("defaultcurrency");
            defaultcurrency.setQFilters(qFilters);

            // Runs after super.afterCreateNewData so that the colouring pass works on the left and
            // right trees built during form creation.
            displayColor();
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            this.log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Builds the left tree from the source selected in combofield. Codes "01" and "15" read
     * bos_adminorg_structure filtered by tree type, "02" reads enabled cost centres, and any other
     * non-empty value is parsed as a view id whose members are read. Each row becomes a node keyed
     * by id in insertion order, and a row whose parentid is "0" becomes the root; with no such
     * row, a synthetic root titled "全部" is used. The full tree is cached as "wholeLeftTree", and
     * the view receives a copy built from the root plus its children through copyNode and
     * copyOneLevel.
     */
    @Override
    protected TreeNode getLeftRoot() {
        // 查询所有系统维度成员
        // 生成树
        TreeNode root = null;
        DataSet dataSet = null;

        // Refreshes the target combo without auto-selecting, so that the target list again leaves
        // out whatever view is now the source.
        initTargetList(this.getDimId(),false);
        Map<String, TreeNode> allNode = new LinkedHashMap<>(16);

        // combofield holds either one of the fixed codes "01", "15" and "02" or a view id in text
        // form; the branches below tell these apart by exact comparison.
        String viewType = (String)this.getModel().getValue("combofield");

        if (!StringUtils.equals(viewType, "01") && !StringUtils.equals(viewType, "15")) {
            // The cost-centre source takes only enabled records, sorted by number and then level.
            // It uses the two-argument createTreeNode, so the view-only fields are not loaded for
            // these nodes.
            if (StringUtils.equals(viewType, "02")) {
                QFBuilder qfBuilder = new QFBuilder("enable", "=", "1");
                String selectFields = "id,name,number,parent.id as parentid,isleaf,longnumber ,level as dseq ,level";
                dataSet = QueryServiceHelper.queryDataSet("EntitySysImport.BOS_COSTCENTER", "bos_costcenter", selectFields, qfBuilder.toArray(), "number,level");
                if (dataSet != null) {
                    while(dataSet.hasNext()) {
                        Row row = dataSet.next();
                        allNode.put(row.getString("id"), this.createTreeNode(row, "left"));
                        if ("0".equals(row.getString("parentid"))) {
                            root = (TreeNode)allNode.get(row.getString("id"));
                        }
                    }
                }

                // The panels flexpanelap141 and flexpanelap1411 are shown for system sources, and
                // flexpanelap14111 is hidden. The view branch below inverts both settings.
                getView().setVisible(true, new String[]{"flexpanelap141","flexpanelap1411"});
                this.getView().setVisible( false, new String[]{ "flexpanelap14111"});

            } else {
                // The view source reads members of this model and dimension that are enabled,
                // belong to the chosen view and have showself set. If combofield is empty, nothing
                // is queried and the synthetic root is used.
                QFBuilder qfBuilder = (new QFBuilder("model", "=", this.getModelId())).and("dimension", "=", this.getDimId()).and("enable", "=", "1");
                if (StringUtils.isNotEmpty(viewType)) {
                    long viewId = Long.parseLong(viewType);
                    qfBuilder.add(new QFilter("view", "=", viewId));
                    qfBuilder.add(new QFilter("showself", "=", true));
                    // The extra fields (view, shownumber, memberid, aggoprt, disable, refview) are
                    // selected because createTreeNode copies them when isView is true.
                    // transDimensionViewMember relies on them when it saves referenced members.
                    String selectFields = "id,name,number,parent.id as parentid,isleaf,longnumber ,level as dseq ,level,view,shownumber,memberid,aggoprt,disable,refview";
                    dataSet = QueryServiceHelper.queryDataSet("EntitySysImport.getViewMember", "eb_viewmember", selectFields, qfBuilder.toArray(), "level, dseq, number");
                    if (dataSet != null) {
                        while(dataSet.hasNext()) {
                            Row row = dataSet.next();
                            allNode.put(row.getString("id"), this.createTreeNode(row, "left", true));
                            if ("0".equals(row.getString("parentid"))) {
                                root = (TreeNode)allNode.get(row.getString("id"));
                            }
                        }
                    }
                }

                // flexpanelap14111 is shown only when ViewGroupManager reports that source and
                // target are in different groups. That is the same condition under which singleGo
                // and setLeftTreeNoteColor read the children and childlevel fields.
                if (ViewGroupManager.getInstance().isCrossGroup(this.getSourceViewId(), this.getTargetViewId())) {
                    this.getView().setVisible( true, new String[]{"flexpanelap14111"});
                } else {
                    this.getView().setVisible( false, new String[]{ "flexpanelap14111" });
                }

                getView().setVisible(false, new String[]{"flexpanelap141","flexpanelap1411"});
            }
        } else {
            // The organisation structure is filtered by view.treetype equal to the chosen code, by
            // enabled organisations, and by isfreeze being "0" or null. Node ids are the
            // organisation ids (org.id as id) rather than the structure row ids, so left nodes
            // carry organisation ids.
            QFBuilder qfBuilder = new QFBuilder("view.treetype", "=", viewType);
            qfBuilder.add("org.enable", "=", "1");
            QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
            freezeFilter.or("isfreeze", "is null", (Object)null);
            qfBuilder.add(freezeFilter);
            String selectFields = "org.id as id,org.name as name,org.number as number,parent.id as parentid,isleaf,longnumber ,level as dseq ,level";
            dataSet = QueryServiceHelper.queryDataSet("EntitySysImport.getOrgTreeDataEB", "bos_adminorg_structure", selectFields, qfBuilder.toArray(), "org.number,level");
            if (dataSet != null) {
                while(dataSet.hasNext()) {
                    Row row = dataSet.next();
                    allNode.put(row.getString("id"), this.createTreeNode(row, "left"));
                    if ("0".equals(row.getString("parentid"))) {
                        root = (TreeNode)allNode.get(row.getString("id"));
                    }
                }
            }
            getView().setVisible(true, new String[]{"flexpanelap141","flexpanelap1411"});
            this.getView().setVisible(false, new String[]{"flexpanelap14111"});
        }

        // Fallback root built with parentid "", id "root" and the "全部" text. selectGoRight checks
        // for the id "root" when the left tree is empty.
        root = root == null ? new TreeNode("", "root", ResManager.loadKDString("全部", "EntitySysImport_0", "epm-eb-formplugin", new Object[0])) : root;
        // The count label shows the number of rows loaded; a synthetic fallback root is not
        // counted.
        Label label = (Label)this.getControl("count");
        label.setText(String.valueOf(allNode.size()));


        buildTree(allNode,root);

        // The root's parentid is blanked whether it came from a row with parentid "0" or from the
        // fallback, so the cached whole tree always starts with an empty parent.
        root.setParentid("");
        cacheNode("wholeLeftTree",root);

        // Only the copy goes to the view, while the cached "wholeLeftTree" is the tree that
        // selectGoRight and the colouring code look nodes up in.
        TreeNode copyRoot = copyNode(root);

        copyOneLevel(copyRoot,root.getChildren());

        return  copyRoot;
    }


    /**
     * Builds a tree node whose text is "number name" and whose data map carries the row's columns
     * under the same keys that getNodeProperty and the save path read. The six view-only fields
     * are copied only when isView is true, so for example memberid and refview are absent from
     * nodes built without them. isNew is "1" for nodes built for the left tree and "0" otherwise.
     * The right tree uses "0", so a right-tree node whose data says "1" was cloned from the left.
     */
    protected TreeNode createTreeNode(Row row, String target,Boolean isView){
        TreeNode node = new TreeNode();
        node.setId(row.getString("id"));
        node.setText(row.getString("number") + " " + row.getString("name"));
        node.setParentid(row.getString("parentid"));
        node.setLongNumber(row.getString("longnumber"));
        Map<String,Object> data = new HashMap<>(16);
        data.put("id", row.getString("id"));
        data.put("name", row.getString("name"));
        data.put("number", row.getString("number"));
        data.put("parentid", row.getString("parentid"));
        data.put("isleaf", row.getBoolean("isleaf"));
        data.put("longnumber", row.getString("longnumber"));
        data.put("dseq", row.getInteger("dseq"));
        data.put("level", row.getInteger("level"));
        if(isView){
            data.put("view",row.getLong("view"));
            data.put("shownumber",row.getString("shownumber"));
            data.put("memberid",row.getLong("memberid"));
            data.put("aggoprt",row.getString("aggoprt"));
            data.put("disable",row.getBoolean("disable"));
            data.put("refview",row.getLong("refview"));
        }
        // 维度标识
        if("left".equals(target)){
            data.put("isNew", "1");
        }else{
            data.put("isNew", "0");
        }
        node.setData(data);
        return node;
    }

    /**
     * Marks left nodes that already appear on the right. Every node of the cached left tree is
     * collected, and those whose upper-cased number is missing from getRightNodeNumber are
     * dropped. The rest go to setLeftTreeNoteColor under the "btngo" key. A null number is treated
     * as "", and a left number "a01" survives only if the right set holds "A01".
     */
    private void displayColor(){
        Set<String> rightNumbers = getRightNodeNumber();
        //全部的左树
        TreeNode cacheLeftRoot = getCacheLeftRoot();

        List<TreeNode> list = new LinkedList<>();
        getAllChilden(cacheLeftRoot, list, true, 20);
        list.removeIf(l -> !rightNumbers.contains((getNodeProperty("number", l) == null ? "" : (String)getNodeProperty("number", l)).toUpperCase()));

        setLeftTreeNoteColor("btngo","blue",list,false );
    }

    /**
     * Colours left nodes according to which button caused the change. With doAll true, every left
     * node gets strColor. Otherwise the key chooses how the affected left ids are gathered:
     * "btnback" gathers ids from withdrawn right nodes, "btngo" from selected left nodes and
     * possibly their descendants, and "btnupdate" takes the given nodes as they are. Any other
     * key, "btnallback" included, clears the colour of every left node whose number is missing
     * from the right tree. The gathered ids are then passed to setLeftTreeColor.
     */
    @Override
    protected void setLeftTreeNoteColor(String key,String strColor,List<TreeNode> selectNode,boolean doAll){
        if(doAll){
            setLeftTreeColor(null,strColor, true);
        }else{
            List<String> leftNodeids = new LinkedList<>();
            switch (key){
                case "btnback":
                    // The nodes here are right-tree nodes. getLeftNodesByRightTree reads the "id"
                    // kept in their data, which cloneNode copied from the left node, so the
                    // collected ids point back at left nodes.
                    for (TreeNode treeNode : selectNode) {
                        getLeftNodesByRightTree(treeNode,leftNodeids);
                    }

                    setLeftTreeColor(leftNodeids,"",false);
                    break;
                case "btngo":

                    TreeNode leftRoot = new TreeNode();
                    Boolean allchildren = true;
                    String viewType = (String)this.getModel().getValue("combofield");

                    // For system sources, the allchildren checkbox decides whether descendants are
                    // coloured as well; for view sources, allchildren stays true.
                    if(isFromSystem(viewType)){
                        allchildren = (Boolean)this.getModel().getValue("allchildren");
                    }

                    // The whole cached left tree is loaded only when descendants are to be
                    // coloured; otherwise leftRoot stays an empty TreeNode.
                    if(allchildren){
                        leftRoot = getCacheNode("wholeLeftTree");
                    }


                    // In the cross-group case, descendants are coloured only when the children box
                    // is ticked and childlevel, parsed from its text, is above zero. Otherwise
                    // only the selected node itself is coloured, which follows the depth limit
                    // used by the five-argument cloneNode.
                    if(ViewGroupManager.getInstance().isCrossGroup(this.getSourceViewId(),this.getTargetViewId())){
                        for (int i = 0; i < selectNode.size(); i++) {
                            String nodeId = selectNode.get(i).getId();
                            TreeNode treeNode = leftRoot.getTreeNode(nodeId, 20);
                            Boolean isChildren = (Boolean)this.getModel().getValue("children");
                            Integer childLevel = Integer.valueOf((String)this.getModel().getValue("childlevel"));

                            if(isChildren && childLevel > 0){
                                List<TreeNode> allchilden = new ArrayList<>(16);
                                getAllChilden(treeNode, allchilden, true, childLevel);
                                for (TreeNode node : allchilden) {
                                    // Each collected node is marked opened before its data id is
                                    // added, so the coloured branch shows expanded once
                                    // setLeftTreeColor updates the view.
                                    node.setIsOpened(true);
                                    leftNodeids.add((String)getNodeProperty("id",node));
                                }
                            }else{
                                leftNodeids.add(nodeId);
                            }
                        }
                    }else{
                        // In the same-group case, either the node alone or the node with all
                        // descendants found by getAllChilden is coloured, depending on
                        // allchildren.
                        for (int i = 0; i < selectNode.size(); i++) {
                            String nodeId = selectNode.get(i).getId();
                            if(allchildren){
                                TreeNode treeNode = leftRoot.getTreeNode(nodeId, 20);
                                List<TreeNode> allchilden = new ArrayList<>(16);
                                getAllChilden(treeNode, allchilden, true, 20);
                                for (TreeNode node : allchilden) {
                                    node.setIsOpened(true);
                                    leftNodeids.add((String)getNodeProperty("id",node));
                                }
                            }else{
                                leftNodeids.add(nodeId);
                            }
                        }
                    }

                    setLeftTreeColor(leftNodeids,"blue",false);

                    break;
                case "btnupdate":
                    // Update colours exactly the nodes passed in, with no descendant expansion.
                    selectNode.forEach(e -> leftNodeids.add(e.getId()));
                    setLeftTreeColor(leftNodeids,"blue",false);
                    break;
                default:
                    // The numbers are compared as stored, without the upper-casing that
                    // displayColor applies.
                    TreeNode rightTree = getCacheRightRoot();
                    Set<String> rightNumbers = getNodeNumber(rightTree);
                    //全部的左树
                    TreeNode cacheLeftRoot = getCacheLeftRoot();

                    List<TreeNode> allchilden = new LinkedList<>();
                    getAllChilden(cacheLeftRoot, allchilden, true, 20);

                    for (TreeNode treeNode : allchilden) {
                        if(!rightNumbers.contains( getNodeProperty("number", treeNode) )){
                            leftNodeids.add(getNodeProperty("id",treeNode));
                        }
                    }

                    setLeftTreeColor(leftNodeids,"",false);
            }
        }
    }

    /**
     * Applies the colour to the tree returned by getCacheLeftRoot and sends only the changed nodes
     * to the treeleft control. Ids that are null or not found in the tree are skipped. The tree is
     * written back with cacheLeftRoot, because colours set here would otherwise be lost on the
     * next request.
     */
    private void setLeftTreeColor(List<String> actSelectIds,String strColor,boolean doAll) {

        TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
        TreeNode leftRoot = getCacheLeftRoot();

        if(doAll){
            List<TreeNode> allchilden = new ArrayList<>(16);
            getAllChilden(leftRoot, allchilden, true, 20);
            for (TreeNode treeNode : allchilden) {
                treeNode.setColor(strColor);
            }
            treeleft.updateNodes(allchilden);
            treeleft.expand(leftRoot.getId());
        }else{
            List<TreeNode> colorNodeLst = new ArrayList<>();
            for (String id : actSelectIds) {
                if(id == null){
                    continue;
                }
                TreeNode selectNode = leftRoot.getTreeNode(id, 20);
                if (selectNode != null) {
                    selectNode.setColor(strColor);
                    colorNodeLst.add(selectNode);
                }
            }

            treeleft.updateNodes(colorNodeLst);
        }

        treeleft.expand(leftRoot.getId());
        cacheLeftRoot(leftRoot);
    }

    /**
     * Walks the right tree depth-first and stops at the first new node of each branch; that node's
     * whole subtree is collected through getLeftNodes. For example, with root → A (existing) → B
     * (new) → C (new), the ids kept in B's and C's data are collected and A's is not.
     */
    private void getLeftNodesByRightTree(TreeNode rightRoot,List<String> allNodeIds){
        boolean newNode = isNewNode(rightRoot);
        if(newNode){
            getLeftNodes(rightRoot,allNodeIds);
            return;
        }else {
            List<TreeNode> children = rightRoot.getChildren();
            if(children != null){
                for (TreeNode child : children) {
                    getLeftNodesByRightTree(child,allNodeIds);
                }
            }
        }
    }

    /**
     * Adds the data "id" of the node and of every descendant, pre-order. For cloned nodes this is
     * the id of the left node they were copied from, not the node's own fresh id.
     */
    private void getLeftNodes(TreeNode rightRoot,List<String> allNodeids){
        String id = getNodeProperty("id",rightRoot).toString();
        allNodeids.add(id);
        List<TreeNode> children = rightRoot.getChildren();
        if(children!= null){
            for (TreeNode child : children) {
                getLeftNodes(child,allNodeids);
            }
        }
    }


    /**
     * 缓存左树节点ID映射
     */
    protected void cacheLeftIds(Map<String, String> LeftNodeIds) {
        this.getPageCache().put(leftTreeNodeIds, SerializationUtils.toJsonString(LeftNodeIds));
    }


    /**
     * 获取缓存的左树节点ID映射
     */
    protected Map<String, String> getCacheLeftIds() {
        // Deserialises with a raw Map class, so the entries come back with whatever types the JSON
        // parser produces for them.
        return (Map) SerializationUtils.fromJsonString(this.getPageCache().get(leftTreeNodeIds), Map.class);
    }


    /**
     * Fills cache with number → node id for the node and every descendant, recursing through the
     * anonymous Consumer. A repeated number overwrites the earlier entry, so the node visited last
     * wins. A null node returns the map unchanged.
     */
    private Map<String, String> addLeftCache(Map<String, String> cache,TreeNode leftRoot){

        if(leftRoot == null){
            return  cache;
        }
        String number = (String)getNodeProperty("number",leftRoot);
        cache.put(number , leftRoot.getId());
        if(leftRoot.getChildren() != null){
            leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    addLeftCache(cache,t);
                }
            });
        }

        return cache;
    }

    /**
     * Fills the target combo with the dimension's views, using each view id as text for the item
     * value. A view is left out when combofield holds a view id equal to it; the fixed codes never
     * exclude anything. An existing target is set again, and an empty target is filled as
     * described in afterCreateNewData. Example: views 100, 200 and 300 with source "200" list 100
     * and 300, and with no viewId parameter and select true, the target becomes "100".
     */
    private void initTargetList(Long dimensionId, Boolean select){
        DynamicObjectCollection views = ViewGroupManager.getInstance().getViewByDimensionId(getModelId(),dimensionId);
        List<ComboItem> comboItemList = new ArrayList<>(16);
        Long currentViewId = (Long)this.getView().getFormShowParameter().getCustomParam("viewId");

        for (DynamicObject view : views) {

            //过滤掉来源视图
            String viewType = (String) this.getModel().getValue("combofield");
            if(StringUtils.isNotEmpty(viewType)
                    && StringUtils.notEquals(viewType, "01") && StringUtils.notEquals(viewType, "15")
                    && StringUtils.notEquals(viewType, "02")){
                Long viewId = Long.parseLong(viewType);
                if(view.getLong("id") == viewId){
                    continue;
                }
            }

            ComboItem comboItem = new ComboItem(new LocaleString(view.getString("name")), view.getLong("id")+"");
            comboItemList.add(comboItem);
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl("target");
        comboEdit.setComboItems(comboItemList);

        Long targetViewId = getTargetViewId();
        if(targetViewId == null){
            if(currentViewId != null && currentViewId != 0){
                this.getModel().setValue("target", currentViewId);
            }  else if(comboItemList.size() > 0 && select){
                this.getModel().setValue("target", comboItemList.get(0).getValue());
            }
        }else{
            this.getModel().setValue("target", targetViewId);
        }
    }

    // 查询系统维度
    private void initSourceList(Long dimensionId,Boolean select){
        //查询系统维度
        DynamicObjectCollection views = ViewGroupManager.getInstance().getViewByDimensionId(this.getModelId(),
                dimensionId);

        List<ComboItem> comboItemList = new ArrayList<>(16);

        Dimension dimension =  this.getIModelCacheHelper().getDimension(dimensionId);

        for (DynamicObject view : views) {

            // 过滤掉目标视图
            String viewType = (String) this.getModel().getValue("target");
            if (StringUtils.isNotEmpty(viewType)) {
                Long viewId = Long.parseLong(viewType);
                if (view.getLong("id") == viewId) {
                    continue;
                }
            }

            ComboItem comboItem = new ComboItem(new LocaleString(view.getString("name")), view.getLong("id") + "");
            comboItemList.add(comboItem);
        }

        if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
            comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("行政组织",
                    "MemberImportPlugin_7", "epm-eb-formplugin", new Object[0])), "01"));
            comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("业务单元",
                    "MemberImportPlugin_8", "epm-eb-formplugin")), "15"));
            comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("成本中心",
                    "MemberImportPlugin_9", "epm-eb-formplugin")), "02"));
        }

        ComboEdit comboEdit = (ComboEdit) this.getControl("combofield");
        comboEdit.setComboItems(comboItemList);

        if(comboItemList.size() > 0 && select){
            this.getModel().setValue("combofield", comboItemList.get(0).getValue());
        }
    }

    /**
     * When the source changes, both trees are rebuilt: the left tree comes from the new source,
     * and the right tree is rebuilt so that its lists and counts are refreshed. When the target
     * changes, the cross-group panel is toggled and only the right tree is rebuilt. displayColor
     * runs after every property change, including fields not handled here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            super.propertyChanged(e);
            String prop = e.getProperty().getName();
            if ("combofield".equals(prop)) {
                //重新加载左边列表
                this.initLeftTree();
                //重新加载右边列表
                this.initRightTree();
            } else if ("target".equals(prop)) {
                if (ViewGroupManager.getInstance().isCrossGroup(this.getSourceViewId(), this.getTargetViewId())) {
                    this.getView().setVisible(true, new String[]{"flexpanelap14111"});
                } else {
                    this.getView().setVisible(false, new String[]{"flexpanelap14111"});
                }

                //重新加载右边列表
                this.initRightTree();

            }
            displayColor();
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            this.log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Builds the right tree from the members of the target view, using the same filters as the
     * left view branch but without the view-only fields. Nodes get isNew "0". Their ids are
     * eb_viewmember ids, which transDimensionViewMember later uses as parent view member ids. With
     * no target, a bare root is returned without caching, so "wholeRightTree" keeps its previous
     * content. Otherwise the tree is cached as "wholeRightTree" and returned whole.
     */
    @Override
    protected TreeNode getRigthRoot() {

        TreeNode root = null;
        DataSet dataSet = null;
        // Refreshes the source combo without auto-selecting, so the source list leaves out the
        // target currently in use.
        initSourceList(getDimId(),false);
        Map<String, TreeNode> allNode = new LinkedHashMap<String, TreeNode>(16);

        String viewType = (String)this.getModel().getValue("target");
        if(StringUtils.isEmpty(viewType)){
            return new TreeNode("","root",ResManager.loadKDString("全部", "EntitySysImport_0", "epm-eb-formplugin", new Object[0]));
        }
        QFBuilder qfBuilder = new QFBuilder("enable", "=", "1");
        long viewId = Long.parseLong(viewType);

        qfBuilder.add(new QFilter("model", "=", this.getModelId()));
        qfBuilder.add(new QFilter("dimension", "=", this.getDimId()));
        qfBuilder.add(new QFilter("view", "=", viewId));
        qfBuilder.add(new QFilter("showself", "=", true ));

        String selectFields = "id,name,number,parent.id as parentid,isleaf,longnumber ,level as dseq ,level";

        dataSet = QueryServiceHelper.queryDataSet("EntitySysImport.getViewMember", "eb_viewmember",
                selectFields, qfBuilder.toArray(), "level, dseq, number");
        if (dataSet != null) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                allNode.put(row.getString("id"), this.createTreeNode(row, "right"));
                if ("0".equals(row.getString("parentid"))) {
                    root = allNode.get(row.getString("id"));
                }
            }
        }
        root = root == null ? new TreeNode("", "root", ResManager.loadKDString("全部", "EntitySysImport_0", "epm-eb-formplugin", new Object[0])) : root;

        // count1 shows the number of target-view rows loaded; a synthetic fallback root is not
        // counted.
        Label label = (Label) this.getControl("count1");
        label.setText(String.valueOf(allNode.size()));

        buildTree(allNode,root);

        root.setParentid("");
        cacheNode("wholeRightTree",root);

        return root;
    }

    /**
     * Sends each button key to its handler. btnallgo colours every left node blue after allgo.
     * btnallback passes its own key, which falls to the default branch of setLeftTreeNoteColor and
     * clears the colour of nodes no longer on the right. btnupdate passes the target view id. Keys
     * ending in "1" search the left tree and the others search the right tree. Unknown keys do
     * nothing.
     */
    @Override
    public void click(EventObject evt) {
        try {
            String key = ((Control)evt.getSource()).getKey();
            switch (key) {
                case "btngo":
                    selectGoRight();
                    break;
                case "btnback":
                    selectGoLeft();
                    break;
                case "btnallgo":
                    allgo();
                    setLeftTreeNoteColor(key,"blue",null,true);
                    break;
                case "btnallback":
                    allback();
                    setLeftTreeNoteColor(key,"",null,false);
                    break;
                case "btnupdate":
                    String target = (String) getModel().getValue("target");
                    updateNode(IDUtils.toLong(target));
                    break;
                case "allchoose":
                    clickAllChoose();
                    break;
                case "allclear":
                    clickAllClear();
                    break;
                case "allclear1":
                    clickRightClear();
                    break;
                case "allexpand":
                    spreadAll();
                    break;
                case "allshrink":
                    collapseAll();
                    break;
                case "baritemconfirm":
                    this.saveData();
                    break;
                case "baritemcancel":
                    this.getView().close();
                    break;
                case "searchbefore1":
                case "searchnext1":
                    this.searchUpAndDown(key);
                    break;
                case "searchbefore":
                case "searchnext":
                    searchUpAndDownRight(key);
                    break;
                default:
                    break;
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            this.log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }


    }

    /**
     * Withdraws the selected right nodes one by one and needs at least one selected node. A new
     * node is detached from the right tree and the control. A new node whose parent is also new is
     * skipped, so only the top of an imported subtree can be withdrawn, and its descendants go
     * with it. An existing node is handed to nodeBack and always followed by getBackSlipMsg. When
     * the loop ends, the left colours of the handled nodes are cleared and the right tree is
     * cached again.
     */
    @Override
    protected void selectGoLeft() {
        TreeView treeright = (TreeView)this.getView().getControl("treeright");

        List<String> selectedNodeIds = treeright.getTreeState().getSelectedNodeId();
        if(selectedNodeIds == null || selectedNodeIds.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "DimSysImportBasePlugin_1",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        TreeNode rightRoot = getCacheRightRoot();
        List<TreeNode> selNoteLs = new ArrayList<>(16);
        for(String rightFocusId:selectedNodeIds){
            // The right root can never be removed; the check stops the removal of the remaining
            // nodes, while nodes handled earlier in this loop stay removed.
            if(rightFocusId.equals(rightRoot.getId())){
                this.getView().showTipNotification(ResManager.loadKDString("根节点不允许移除。", "DimSysImportBasePlugin_7",
                        "epm-eb-formplugin", new Object[0]));
                break;
            }

            TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId,20);
            if(rightFocusNode == null){
                continue;
            }

            boolean hasSkip = false;
            // Recomputed for each selected node, so it reflects removals made earlier in the loop.
            Set<String> rightNumbers = getNodeNumber(rightRoot);
            if (isNewNode(rightFocusNode)) {
                // 新增的节点

                // 父节点也是新增节点时跳过，需撤回完整的引用树
                TreeNode parentNode = rightRoot.getTreeNode(rightFocusNode.getParentid(), 20);
                if (isNewNode(parentNode)) {
                    this.getView().showTipNotification(ResManager.loadKDString("已跳过引用成员的下级成员，如果需撤回下级引用成员，请撤销完整的引用树。",
                            "MemberImportPlugin_5", "epm-eb-formplugin", new Object[0]));
                    continue;
                }

                // The node returned by deleteChildNode is the one refreshed below; an empty child
                // list is replaced by null before updateNode.
                TreeNode noCurrNode = rightRoot.deleteChildNode(rightFocusId);
                removeRightCache(rightNumbers,rightFocusNode);
                treeright.deleteNode(rightFocusId);

                if(noCurrNode.getChildren() == null || noCurrNode.getChildren().size() == 0){
                    noCurrNode.setChildren(null);
                }

                treeright.updateNode(noCurrNode);

                treeright.expand(noCurrNode.getId());
                treeright.focusNode(noCurrNode);
            } else {
                //引用的节点，逐级检查中间有无新增的节点
                nodeBack(rightRoot,rightFocusNode,rightNumbers,false);
                treeright.updateNode(rightFocusNode);

                treeright.expand(rightFocusId);
                treeright.focusNode(rightFocusNode);
                hasSkip = true;
            }
            // Skipped nodes never reach this line, so their left counterparts keep their colour.
            selNoteLs.add(rightFocusNode);
            if (hasSkip) {
                this.getView().showTipNotification(getBackSlipMsg());
            }
        }
        setLeftTreeNoteColor("btnback","",selNoteLs,false);
        cacheRightRoot(rightRoot);

    }


    /**
     * Moves selected left nodes under the single focused right node, and returns at the first
     * failed check. The checks run in this order: left selection present, exactly one right node
     * selected, and no illegal codes when allchildren is set. Next, no placing under an imported
     * node for same-group non-organisation sources. Then permission and the ADDCHILD action check
     * for an existing target node, a cached left tree, and something importable. Last, per-node
     * checks for classification, first level and duplicate numbers. The surviving subtree roots go
     * to wholeOne, and the tree is cached, refocused, unchecked and recoloured.
     */
    @Override
    protected void selectGoRight() {
        TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
        List<String> illegalSelectIds = new ArrayList<>();
        List<String> selectIds = this.getCanMoveIds(treeleft, illegalSelectIds);
        if (selectIds.size() == 0 && illegalSelectIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择左树节点。", "DimSysImportBasePlugin_0",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        TreeView treeright = (TreeView)this.getView().getControl("treeright");

        List<String> selectedNodeIds = treeright.getTreeState().getSelectedNodeId();
        if(selectedNodeIds == null || selectedNodeIds.size() != 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个右树节点。", "DimSysImportBasePlugin_34",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        //右选中节点
        String rightFocusId = selectedNodeIds.get(0);
        Boolean allchildren = (Boolean)this.getModel().getValue("allchildren");
        if(allchildren && illegalSelectIds.size() > 0){
            this.getView().showTipNotification(ResManager.loadKDString("所选择的节点或下级包含不合法编码。", "DimSysImportBasePlugin_17",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        //右侧选择树
        TreeNode rightRoot = getCacheRightRoot();
        TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId,20);

        // isNew "1" on a right node means it was cloned from the left. Unless the source is an
        // organisation or in another group, nothing may be added beneath such a node.
        if(!ViewGroupManager.getInstance().isOrganization(this.getSourceViewId()) && !ViewGroupManager.getInstance().isCrossGroup( this.getSourceViewId(), this.getTargetViewId() ) ){
            Map<String, Object> datas = (Map) rightFocusNode.getData();
            if("1".equals(datas.get("isNew"))){
                this.getView().showTipNotification(ResManager.loadKDString("不允许改变引用成员的层级结构。",
                        "MemberValidator_4", "epm-eb-olap", new Object[0]));
                return;
            }
        }

        // Permission is checked through checkEbMemAddNewPerm, where an empty string means allowed.
        // Then the ADDCHILD action runs its before-check and can stop the move silently. Both
        // checks apply only when the focus is a node that is already in the target view.
        if(!isNewNode(rightFocusNode)){
            // 判断权限
            /*부모 아래의 멤버에 대한 추가 권한판단*/
            String permInfo = checkEbMemAddNewPerm(rightFocusNode);
            if(!permInfo.equals("")){
                this.getView().showTipNotification(permInfo);
                return;
            }

            //核查自定义控制策略；
            DimManagerInfo dimInfo = ActionFactory.buildDim(getModelId(), getDimId(), Long.parseLong(rightFocusId),
                    this.getTargetViewId());
            IAction action = ActionFactory.getAction(DimMembActionEnum.ADDCHILD,
                    this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
            action.beforeAction();
            if(!action.isBeforeAction()){return;}

        }

        TreeNode leftRoot = getWholeTree("wholeLeftTree");
        if(leftRoot == null){
            return;
        }

        // The case where the only rejected selection is the fallback root "root" and the left tree
        // has no children means there is nothing to import.
        if(illegalSelectIds.size() == 1 && illegalSelectIds.get(0).equals("root")
                && CollectionUtils.isEmpty(leftRoot.getChildren())){
            this.getView().showTipNotification(ResManager.loadKDString("没有可导入的成员。",
                    "MemberImportPlugin_14", "epm-eb-formplugin", new Object[0]));
            return;
        }


        //添加前校验
        Set<String> rightNumbers = getNodeNumber(rightRoot);
        boolean hasSkip = false;
        boolean hasType = false;

        List<TreeNode> actSelectNodes = new ArrayList<>(10);
        List<String> existNumbers = new ArrayList<>(10);
        // Each id is looked up in the cached whole left tree. The first node whose data has isType
        // "1" stops the move.
        for(String id : selectIds) {
            TreeNode selectNode = leftRoot.getTreeNode(id,20);

            Map<String, Object> datas = (Map) selectNode.getData();

            if(!hasType && "1".equals(datas.get("isType"))   ){
                this.getView().showTipNotification(ResManager.loadKDString("不是分类节点，才能挪到右边。", "MemberImportPlugin_11",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }

            // Only selected nodes whose parent is not selected as well become subtree roots, and
            // their descendants travel through cloning. For example, selecting A at level 2 and
            // its child B puts only A into actSelectNodes. A level-1 root is refused. An accepted
            // root's parentid is set to "0" on the cached left node object.
            if(!hasType && !selectIds.contains(selectNode.getParentid())){
                //非整树移动，需要检验选中的根节点是否是系统维度（第一级时），不能添加
                //为全树时，初始设置标识为 系统维度，第一级为系统维度
                //判定系统维度为level=1，系统维度均为第一级
                Object level = ((Map)(selectNode.getData())).get("level");
                if( "1".equals(String.valueOf(level))){
                    this.getView().showTipNotification(ResManager.loadResFormat("所选择的根节点%1不支持选择至右侧。",
                            "MemberImportPlugin_10", "epm-eb-formplugin", new Object[] {selectNode.getText()} ));
                    return;
                }

                //跳过所有的根节点，使其作为一级节点
                selectNode.setParentid("0");
                actSelectNodes.add(selectNode);
            }
            if(!hasSkip) {
                // The first selected node whose number already exists on the right aborts the
                // whole move, and its number is shown.
                if(isNodeExists(rightNumbers, selectNode)) {
                    String number = (String)getNodeProperty("number", selectNode);
                    existNumbers.add(number);

                    this.getView().showTipNotification(ResManager.loadResFormat("右侧内码:%1已存在。",
                            "MemberImportPlugin_12", "epm-eb-formplugin", new Object[]{number}));
                    return;
                }
            }
        }

        if(allchildren && existNumbers.size() > 0){
            this.getView().showTipNotification(ResManager.loadResFormat("所选择的节点或下级包含重复编码%1。",
                    "DimSysImportBasePlugin_18", "epm-eb-formplugin", new Object[]{String.join(",",existNumbers)}));
            return;
        }

        // singleGo, overridden below, clones and merges one selected node; the base wholeOne
        // receives all the subtree roots collected above.
        wholeOne(treeright,rightRoot, rightFocusNode, rightNumbers, actSelectNodes,false);
        cacheRightRoot(rightRoot);
        treeright.focusNode(rightFocusNode);
        treeleft.uncheckNodes(selectIds);

        setLeftTreeNoteColor("btngo","blue",actSelectNodes,false);

        // Rejected selections do not block a move without allchildren; they are listed afterwards
        // in a dialog built by getNoticeMessage.
        if (illegalSelectIds.size() != 0) {
            hasSkip = true;
        }
        if (hasSkip) {
            this.getView().showMessage(
                    ResManager.loadKDString("以下情况的左侧内容将不会被选择到右侧：", "DimSysImportBasePlugin_2",
                            "epm-eb-formplugin", new Object[0]),
                    getNoticeMessage(), MessageTypes.Default);
        } else if(hasType) {
            this.getView().showTipNotification(ResManager.loadKDString("会计科目分类无法选择至右侧。",
                    "DimSysImportBasePlugin_16", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * Clones one selected left node and merges the clone under the focus through the base
     * totalMerge, returning its result. In the cross-group case, the children box and the
     * childlevel text limit how deep the clone goes; otherwise the three-argument clone decides by
     * selection, isAllgo and allchildren.
     */
    @Override
    protected List<TreeNode> singleGo(TreeNode rightFocusNode, TreeNode actSelectNode, Set<String> numbers, boolean isAllgo,TreeNode rightRoot) {
        TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
        List<String> selectIds = treeleft.getTreeState().getSelectedNodeId();
        TreeNode copy;
        if(ViewGroupManager.getInstance().isCrossGroup(getSourceViewId(),getTargetViewId())){
            Boolean children = (Boolean)this.getModel().getValue("children");
            Integer childLevel = Integer.valueOf((String)this.getModel().getValue("childlevel"));
            copy = cloneNode( actSelectNode ,selectIds , isAllgo , children , childLevel );
        }else{
            copy = cloneNode(actSelectNode, selectIds, isAllgo);
        }

        return totalMerge(rightFocusNode,numbers,copy,rightRoot);
    }


    /**
     * Checks every descendant of node depth-first, and the node itself is not checked. A child
     * whose number is already in numbers, or whose number fails codeRule, aborts the move with a
     * KDBizException naming it. Children that pass are put back into a new list in their original
     * order.
     */
    @Override
    protected void slipTreeNode(Set<String> numbers, TreeNode node) {

        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {

            List<TreeNode> newChilds = Lists.newArrayListWithExpectedSize(children.size() );

            for(int i = 0; i < children.size(); i++) {
                TreeNode child = children.get(i);

                if (isNodeExists(numbers, child) || !codeRule((String)TreeNodeUtils.getNodeProperties("number", child))) {
                    String number = (String)TreeNodeUtils.getNodeProperties("number", child);
                    throw new KDBizException(ResManager.loadResFormat("右侧编码:[%1]已存在或者不符合规则。",
                            "MemberImportPlugin_13", "epm-eb-formplugin", new Object[] {number}));
                }

                newChilds.add(child);
                slipTreeNode(numbers, child);
            }

            if(CollectionUtils.isNotEmpty(newChilds)){
                node.setChildren(newChilds);
            }else{
                node.setChildren(null);
            }
        }
    }

    /**
     * Depth-limited clone used across view groups. The copy gets a fresh global id, the source's
     * parentid, a copy of its data with isSystem "false", and the colour #5E80EB. Children are
     * cloned only while isChildren holds and childLevel is above zero, and each level passes the
     * level minus one. For example, childLevel 2 copies the node, its children (given 1) and its
     * grandchildren (given 0), but not below.
     */
    private TreeNode cloneNode(TreeNode actSelectNode, List<String> selectIds, boolean isAllGo,Boolean isChildren,Integer childLevel) {
        TreeNode copy = new TreeNode();
        copy.setId(String.valueOf(GlobalIdUtil.genGlobalLongId()));
        copy.setParentid(actSelectNode.getParentid());
        Object data = actSelectNode.getData();
        Map<String, Object> sourceData = (Map)data;
        Map<String, Object> copyData = new HashMap();
        copyData.putAll(sourceData);
        copyData.put("isSystem", "false");

        copy.setData(copyData);

        copy.setText(actSelectNode.getText());
        copy.setColor("#5E80EB");

        List<TreeNode> children = actSelectNode.getChildren();

        if (children != null && isChildren && childLevel > 0) {
            // The post-decrement gives integer the old value and lowers the local childLevel, so
            // the recursive calls receive the decremented level.
            Integer integer = childLevel--;
            for (TreeNode child : children) {
                copy.addChild(cloneNode(child, selectIds, isAllGo,true,childLevel));
            }
        }

        // Every node of the finished copy is coloured again, including the nested clones.
        List<TreeNode> list = new LinkedList<>();
        getAllChilden(copy,list,true,20);
        for (TreeNode treeNode : list) {
            treeNode.setColor("#5E80EB");
        }

        return copy;
    }

    /**
     * Clone used within a view group and for system sources. The copy's data keeps the source
     * node's "id", while the node itself gets a fresh global id that later becomes the view member
     * id. For system sources, each cloned level re-reads the form and throws unless both the
     * effective date and the default currency are set, then stores startTime, defaultCurrency and
     * isSystem "true". A child is copied if it was selected, if isAllGo is set, or if allchildren
     * is true, and allchildren is always true for view sources.
     */
    @Override
    protected TreeNode cloneNode(TreeNode actSelectNode, List<String> selectIds, boolean isAllGo) {
        TreeNode copy = new TreeNode();
        copy.setId(String.valueOf(GlobalIdUtil.genGlobalLongId()));
        copy.setParentid(actSelectNode.getParentid());
        Object data = actSelectNode.getData();
        Map<String, Object> sourceData = (Map)data;
        Map<String, Object> copyData = new HashMap();
        copyData.putAll(sourceData);

        //只有需要添加的系统维度才有下面属性
        String viewType = (String)this.getModel().getValue("combofield");
        Boolean allchildren = true;
        if(isFromSystem(viewType)){
            // 表单层判断 全选下级  生效日期 默认币种
            allchildren = (Boolean)this.getModel().getValue("allchildren");
            // 生效日期
            Object datefield = this.getModel().getValue("datefield");
            if (datefield == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择生效日期", "MemberImportPlugin_2",
                        "epm-eb-formplugin", new Object[0]));
            }

            copyData.put("startTime", datefield);

            // 默认币种
            DynamicObject defaultCurrency = (DynamicObject)this.getModel().getValue("defaultcurrency");
            if (defaultCurrency == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择默认币种", "MemberImportPlugin_3",
                        "epm-eb-formplugin", new Object[0]));
            }

            copyData.put("defaultCurrency", defaultCurrency.getLong("id"));

            copyData.put("isSystem", "true"); // 是选择的系统维度生成的数据
        }else{
            copyData.put("isSystem", "false");
        }

        copy.setData(copyData);

        copy.setText(actSelectNode.getText());
        copy.setColor("#5E80EB");

        List<TreeNode> children = actSelectNode.getChildren();
        if (children != null) {
            for(TreeNode child : children) {
                if (selectIds.contains(child.getId()) || isAllGo || allchildren) {
                    copy.addChild(cloneNode(child, selectIds, isAllGo));
                }
            }
        }

        List<TreeNode> list = new LinkedList<>();
        getAllChilden(copy,list,true,20);
        for (TreeNode treeNode : list) {
            treeNode.setColor("#5E80EB");
        }

        return copy;
    }


    // 目标视图编码
    private String getTargetViewNumber(){
        String target = (String)this.getModel().getValue("target");
        if (StringUtils.isNotEmpty(target)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle( Long.parseLong(target) , "eb_dimensionview");
            return dynamicObject.getString("number");
        }
        return "";
    }

    /**
     * True only for the three fixed source codes; any view id returns false.
     */
    private boolean isFromSystem(String viewType){

        return StringUtils.equals(viewType, "01") || StringUtils.equals(viewType, "15")
                || StringUtils.equals(viewType, "02");

    }

    /**
     * 判断用户是否有新增下级成员的权限
     * @param currentRightNode 右树当前节点
     * @return "权限信息"
     */
    @Override
    public String checkEbMemAddNewPerm(TreeNode currentRightNode){
        try {
            DimManagerInfo dimInfo = ActionFactory.buildDim(getModelId(), getDimId(), Long.parseLong(currentRightNode.getId()), this.getTargetViewId());
            IAction action = ActionFactory.getMemberPermAction(getView(), this, getModel(), getPageCache(), dimInfo,
                    "btn_sysimport", DimMembActionEnum.ADDCHILD);
            action.beforeAction();
            return action.getResult();
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            this.log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }


    // 获取目标视图ID
    private Long getTargetViewId(){
        String target = (String)this.getModel().getValue("target");
        if (StringUtils.isEmpty(target)) {
            return null;
        }
        return   Long.parseLong(target);
    }

    // 获取来源视图ID
    private String getSourceViewId(){
        return (String)this.getModel().getValue("combofield");
    }

    // 设置成员其他属性
    @Override
    protected void setMemberOtherInfo(DynamicObject member){
        member.set("aggoprt","1");
        member.set("isinnerorg","0");
    }

    /**
     * Members are keyed by number, so when two members share a number, only the last one in the
     * list is handled. The organisation credit code for each number is read from bos_org, trimmed,
     * and cut to its last nine characters when longer. For example, an 18-character code keeps
     * characters 10 to 18. Each member then receives that code when one was found, the form's
     * default currency, and one new name-change record. The record holds the current name and
     * simple name, the form's effective date, the current user and the current time, with seq 1.
     */
    @Override
    protected void setBatchMemberOtherInfo(List<DynamicObject> members) {
        if (members == null || members.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> memberMap = new HashMap<>(members.size());
        for (DynamicObject _member : members) {
            memberMap.put(_member.getString("number"), _member);
        }
        Map<String, String> codesMap = new HashMap<>(members.size());
        QFilter filter = new QFilter("number", "in", memberMap.keySet());
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryBosOrg",
                "bos_org",
                "number, uniformsocialcreditcode",
                new QFilter[] {filter},
                null)) {
            if (ds != null) {
                for (Row row : ds) {
                    String number = row.getString("number");
                    String orgCode = row.getString("uniformsocialcreditcode");
                    if (orgCode != null) {
                        orgCode = orgCode.trim();
                        if (orgCode.length() > 9) {
                            orgCode = orgCode.trim().substring(orgCode.length() - 9);
                        }
                    }
                    codesMap.put(number, orgCode);
                }
            }
        }
        Long userId = UserUtils.getUserId();
        Long defaultCurrencyId = ((DynamicObject)this.getModel().getValue("defaultcurrency")).getLong("id");
        Date time = TimeServiceHelper.now();
        Date _effdate = (Date) getModel().getValue("datefield");
        for (Map.Entry<String, DynamicObject> entry : memberMap.entrySet()) {
            DynamicObject _member = entry.getValue();
            String orgCode = codesMap.get(entry.getKey());
            if (orgCode != null) {
                _member.set("orgcode", orgCode);
            }
            _member.set("currency", defaultCurrencyId);
            DynamicObjectCollection nameRecords = _member.getDynamicObjectCollection("namechangerds");
            DynamicObject nameRecord = nameRecords.addNew();
            nameRecord.set("namerds", _member.get("name"));
            nameRecord.set("simplenamerds", _member.get("simplename"));
            nameRecord.set("nameeffdate", _effdate);
            nameRecord.set("namemodifier", userId);
            nameRecord.set("namemodifytime", time);
            nameRecord.set("seq", 1);
        }
    }

    /**
     * The Entity member tree model; transDimensionViewMember creates objects of this type to read
     * the name and number length limits and to decide whether simple names exist.
     */
    @Override
    protected String getTreeModelType() {
        return SysDimensionEnum.Entity.getMemberTreemodel();
    }


    /**
     * Only btngo, btnallgo and btnupdate are checked, and only when a right node has focus and a
     * target is chosen. The right node to check is the root for btnallgo and the focused node
     * otherwise. checkDimPermission must allow "NEW" for that node's data number in the target
     * view. The empty-root check throws outside the inner try, so it surfaces as an error and does
     * not cancel the click.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        try {
            super.beforeClick(evt);
            String key = ((Control)evt.getSource()).getKey();
            if (!"btngo".equals(key) && !"btnallgo".equals(key) && !"btnupdate".equals(key)) {
                return;
            }
            TreeView treeright = (TreeView)this.getView().getControl("treeright");
            String rightFocusId = treeright.getTreeState().getFocusNodeId();
            if (rightFocusId == null) {
                return;
            }

            String target = (String)this.getModel().getValue("target");
            if (StringUtils.isEmpty(target)) {
                return;
            }

            //目标视图Id
            long targetViewId = IDUtils.toLong(target);

            //右侧选择树
            TreeNode rightRoot = getCacheRightRoot();

            //选中的添加节点
            TreeNode rightFocusNode = null;
            if("btnallgo".equals(key)){
                rightFocusNode = rightRoot;
            }else{
                rightFocusNode = rightRoot.getTreeNode(rightFocusId,20);
            }

            if (rightRoot == null || rightRoot.getData() == null) {
                throw new KDBizException(ResManager.loadKDString("右树成员为空", "MemberImportPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
            Dimension dimension = this.getIModelCacheHelper().getDimension(this.getDimId());

            try {
                //检查目标Id在目标成员处是否有权限
                //检查目标Id在目标成员处是否有系统预制行为及自定义的动作控制
                //行政维度及其他 系统预制作为 策略过滤处理
                if(!checkDimPermission("NEW", dimension.getNumber(), (String) ((Map) rightFocusNode.getData()).get("number"), targetViewId)){
                    throw new KDBizException(ResManager.loadResFormat("您没有%1的新增权限。", "EntitySysImport_1", "epm-eb-formplugin", new Object[]{rightFocusNode.getText()}) );
                }

            } catch (Throwable e) {
                evt.setCancel(true);
                CommonServiceHelper.dealException(this.getView(), "beforeClick",e);
                return;
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            this.log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }

    }

    /**
     * Saves the new right nodes to the target view. An empty target returns silently and leaves
     * the form open. getRightNewNodes fills ordered maps and sets, transDimensionViewMember
     * converts the nodes, and ViewMemberManager inserts both view and dimension members in one
     * call. The log lists each "number-name" pair once, because they are gathered in a set, and
     * the form closes only after logging.
     */
    @Override
    protected void saveData() {
        try {
            String target = (String)this.getModel().getValue("target");
            if (StringUtils.isEmpty(target)) {
                return;
            }

            long viewId = Long.parseLong(target);

            Dimension dimension = this.getIModelCacheHelper().getDimension(this.getDimId());
            TreeNode rightRoot = this.getCacheRightRoot();
            Set<String> parentIds = new LinkedHashSet<>();

            Map<String, TreeNode> rightNewNodes = new LinkedHashMap<>();
            Set<String> addNewNumbers = new LinkedHashSet<>();

            this.getRightNewNodes(rightRoot, rightNewNodes, parentIds, addNewNumbers);

            List<DimensionViewMember> dimensionViewMembers = transDimensionViewMember(rightNewNodes,rightRoot,Long.parseLong(target));

            ViewMemberManager.getInstance().insertViewAndDimMember(this.getModelId(),dimension.getNumber(),viewId, dimensionViewMembers);

            Set<String> memberNames = Sets.newHashSetWithExpectedSize(dimensionViewMembers.size());
            for (DimensionViewMember _member : dimensionViewMembers) {
                // The '-' is a char, so string concatenation gives text such as "A01-Name".
                memberNames.add(_member.getNumber() + '-' + _member.getName());
            }
            String opMember = StringUtils.join(memberNames,',');

            MultiLangEnumBridge opName = new MultiLangEnumBridge("维度成员系统导入", "DimSysImportBasePlugin_21", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("维度-%1$s，新增或修改更新维度成员(%2$s)总共%3$s条数据。", "DimSysImportBasePlugin_22", "epm-eb-formplugin");

            this.writeLog(null, "copy", opName, opDescription, new String[]{ dimension.getName(), opMember, String.valueOf( dimensionViewMembers.size() )});

            this.getView().close();

        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            this.log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Turns each new right node into a DimensionViewMember with status "C" and enable "1", in the
     * order of rightNewNodes. That order matters: a node's long number and parent member id are
     * resolved from maps that earlier nodes fill. The member records of referenced nodes, the
     * views of the target's group and the member ids of stored parent view members are loaded
     * before the loop.
     */
    @Override
    protected List<DimensionViewMember> transDimensionViewMember(Map<String, TreeNode> rightNewNodes, TreeNode rightRoot,Long viewId) {

        try {
            String treeModelType = this.getTreeModelType();
            long modelId = this.getModelId();
            Long dimId = this.getDimId();
            boolean hasSimpleName = Dimension.hasSimpleName(treeModelType);


            List<DimensionViewMember> dimensionViewMembers = new ArrayList<>(rightNewNodes.size());
            Dimension dimension = this.getIModelCacheHelper().getDimension(dimId);
            String dimensionNumber = dimension.getNumber();
            boolean hasEntity = "Entity".equals(dimensionNumber);

            DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", UserUtils.getUserId());

            // Only nodes read from a view carry memberid; system-source clones add nothing to this
            // list.
            List<Long> memberids = rightNewNodes.values().stream().map(x -> (Long)((Map)x.getData()).get("memberid")).filter(x -> x != null).collect(Collectors.toList());

            DynamicObject[] load = BusinessDataServiceHelper.load(memberids.toArray(), EntityMetadataCache.getDataEntityType(dimension.getMemberModel()));
            Map<Long, DynamicObject> idMap = Arrays.stream(load).collect(Collectors.toMap(x -> x.getLong("id"), x -> {
                return x;
            }));
            // A referenced member whose source view is in this set is saved as INNER_REF, and one
            // from any other view as OUTER_REF.
            Set<Long> targetViews = ViewGroupManager.getInstance().getViewsByViewId(viewId);

            List<Long> parentIds = rightNewNodes.values().stream().map(x -> IDUtils.toLong(((Map)x.getData()).get("parentid"))).filter(x -> x != null).collect(Collectors.toList());
            // Maps stored parent view member ids to their member ids. New parents are added inside
            // the loop, so that their children can resolve the parent member id.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_viewmember", "id,memberid", (new QFilter("id", "in", parentIds)).toArray());
            Map<Long, Long> parentIdToMember;
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                parentIdToMember = new HashMap<>(16);
            } else {
                parentIdToMember = dynamicObjects.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getLong("memberid")));
            }

            Map<String,String> longNumberMap = new HashMap<>(16);
            for (TreeNode node : rightNewNodes.values()) {

                DynamicObject member = BusinessDataServiceHelper.newDynamicObject(treeModelType);
                DimensionViewMember dimensionViewMember = new DimensionViewMember();
                dimensionViewMember.setStatus("C");
                dimensionViewMember.setEnable("1");


                // The maximum lengths of name and number come from the member entity type. The
                // commons-lang3 substring then cuts longer values, for example a 60-character
                // number with a limit of 50 keeps its first 50 characters.
                TextProp tpNameProp = (TextProp)member.getDynamicObjectType().getProperty("Name");
                int iNameLen = tpNameProp.getMaxLenth();
                TextProp tpNumberProp = (TextProp)member.getDynamicObjectType().getProperty("number");
                int iNumberLen = tpNumberProp.getMaxLenth();

                String number = (String)getNodeProperty("number", node);
                String name = (String)getNodeProperty("name", node);

                String substringNumber = org.apache.commons.lang3.StringUtils.substring(number, 0, iNumberLen);
                String substringName = org.apache.commons.lang3.StringUtils.substring(name, 0, iNameLen);

                Map<String, Object> data = (Map)node.getData();

                dimensionViewMember.setViewMemberId(Long.parseLong(node.getId()));  // 节点Id 是视图成员Id
                String isSystem = (String)data.get("isSystem");

                dimensionViewMember.setName(substringName);

                // A member from a system source gets a newly generated member id, view member
                // source ADD, member source SYSTEM_IMPORT and aggoprt "1". The Entity dimension
                // also gets the default currency chosen when the node was cloned.
                if ("true".equals(isSystem)) {
                    dimensionViewMember.setNumber(substringNumber);
                    dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.ADD.getIndex());

                    // 默认新增为系统导入
                    dimensionViewMember.setMembersource(MemberSourceEnum.SYSTEM_IMPORT.getIndex());
                    dimensionViewMember.setAggoprt("1");
                    dimensionViewMember.setMemberId(GlobalIdUtil.genGlobalLongId());
                    // getOrDefault falls back to the number only when the key is absent; a present
                    // key whose value is null yields null.
                    dimensionViewMember.setShowNumber((String)data.getOrDefault("shownumber", (String)dimensionViewMember.getNumber()));
                    //组织维度需要设置默认币种
                    if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
                        dimensionViewMember.setCurrency((Long)data.get("defaultCurrency"));
                    }
                } else {
                    // A referenced member keeps its existing member id. The disable flag defaults
                    // to false. Simple name, currency and a non-null name are taken from the
                    // loaded member record when it exists, and otherwise the truncated values
                    // stay.
                    dimensionViewMember.setMemberId((Long)data.get("memberid"));
                    if(!targetViews.contains((Long)data.get("view"))){
                        dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.OUTER_REF.getIndex());
                    }else{
                        dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.INNER_REF.getIndex());
                    }

                    //获取禁用标识
                    Boolean disable = MapUtils.getBoolean(data, "disable", false);
                    dimensionViewMember.setDisable(disable? "1":"0");
                    dimensionViewMember.setNumber(substringNumber);

                    DynamicObject dynamicObject = (DynamicObject)idMap.get(dimensionViewMember.getMemberId());
                    if (dynamicObject != null) {
                        if (hasSimpleName) {
                            dimensionViewMember.setSimpleName(dynamicObject.getLocaleString("simplename"));
                        }

                        if(hasEntity){
                            dimensionViewMember.setCurrency(dynamicObject.getLong("currency.id"));
                        }
                        ILocaleString name1 = dynamicObject.getLocaleString("name");
                        if(name1 != null){
                            dimensionViewMember.setName(name1);
                        }
                    }

                    dimensionViewMember.setAggoprt((String)data.get("aggoprt"));
                    Long refview = (Long)data.get("refview");
                    // A non-zero refview from the source member is kept; otherwise the view the
                    // member was read from becomes the reference.
                    if(refview != null && refview != 0){
                        dimensionViewMember.setRefview(refview);
                    }else{
                        dimensionViewMember.setRefview((Long)data.get("view"));
                    }

                    dimensionViewMember.setShowNumber((String)data.getOrDefault( "shownumber",(String)dimensionViewMember.getNumber()));
                    dimensionViewMember.setMembersource(MemberSourceEnum.SYSTEM_IMPORT.getIndex());
                }

                // The long number is built from the parent. If the parent is new, its long number
                // comes from longNumberMap. Otherwise the parent's data longnumber is used, or the
                // dimension number when that is blank, followed by "!" and this member's number. A
                // node whose parent is not in the right tree keeps its own longnumber. For
                // example, a parent "Entity!E01" and a new node E0101 give "Entity!E01!E0101", and
                // that node's new child E010101 then reads "Entity!E01!E0101!E010101" from the
                // map.
                dimensionViewMember.setLevel((Integer)getNodeProperty("level",node));
                String parentLongNumber = longNumberMap.get(node.getParentid());
                TreeNode parentNode = rightRoot.getTreeNode(node.getParentid());
                String currLongNumber;
                if(StringUtils.isEmpty(parentLongNumber)){
                    if(parentNode == null){
                        currLongNumber = (String)data.get("longnumber");
                        dimensionViewMember.setLongNumber(currLongNumber);
                    }else{
                        Map<String, Object> parentMap = (Map)parentNode.getData();
                        parentLongNumber = (String)parentMap.get("longnumber");
                        currLongNumber = (StringUtils.isEmpty(parentLongNumber) ? dimensionNumber : parentLongNumber) + "!" + dimensionViewMember.getNumber();
                        dimensionViewMember.setLongNumber(currLongNumber);
                    }
                }else{
                    currLongNumber = (StringUtils.isEmpty(parentLongNumber) ? dimensionNumber : parentLongNumber) + "!" + dimensionViewMember.getNumber();
                    dimensionViewMember.setLongNumber(currLongNumber);
                }
                longNumberMap.put(node.getId(),currLongNumber);

                // This node's member id is registered under its own view member id before the
                // parent is resolved, so that its children processed later find it. When no member
                // id is known for the parent, the member's own id is used as the parent member id.
                parentIdToMember.put(dimensionViewMember.getViewMemberId(), dimensionViewMember.getMemberId());
                dimensionViewMember.setParentId(parentNode == null?IDUtils.toLong(node.getParentid()):IDUtils.toLong(parentNode.getId()));
                Long memberParentId = parentIdToMember.get(dimensionViewMember.getParentId());
                dimensionViewMember.setParentMemberId(memberParentId == null?dimensionViewMember.getMemberId():memberParentId);

                dimensionViewMember.setModel(modelId);
                dimensionViewMember.setDimension(dimId);
                dimensionViewMember.setDseq((Integer)getNodeProperty("dseq", node));
                // A member counts as a leaf when its node has no children in the right tree at
                // save time.
                dimensionViewMember.setIsLeaf(node.getChildren() == null || node.getChildren().isEmpty());

                dimensionViewMembers.add(dimensionViewMember);

            }

            if (!dimensionViewMembers.isEmpty()) {

                replaceId(dimensionViewMembers);
            }

            return dimensionViewMembers;


        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            this.log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Overrides the base handler with an empty body, so checking a node runs no code.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {

        // 不处理节点勾选
    }

    /**
     * Delegates to the base afterSave. A KDBizException passes through, and any other exception is
     * logged and replaced by the generic trace-id message.
     */
    @Override
    protected void afterSave(List<DynamicObject> toSaveMembers, Set<String> parentIds) {
        try {
            super.afterSave(toSaveMembers, parentIds);
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            this.log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

}
