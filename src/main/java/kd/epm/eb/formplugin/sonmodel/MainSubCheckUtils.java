/*
 * Checks members selected from a dimension view for level breaks and for isolated custom-source
 * members, reusing the organization view editor's tree building. checkTreeLevelBreak binds a form
 * view, stores the dimension number and view id in the page cache, and rebuilds the cached
 * "lefttreeview" tree, so it must run before anything reads that cache. The selected ids are
 * turned into entry rows carrying member id, current level and a preset flag. These rows are
 * walked in ascending level order so that a node is kept only when its parent is already kept; the
 * rest are recorded as breaks. checkVirtualNode separately scans a given node map for
 * custom-source members with no child in that map.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dimension.view.OrganizationViewEditPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
* @Description 主子模型编制组织--校验 是否有浮岛成员、断层成员
*/
public class MainSubCheckUtils extends OrganizationViewEditPlugin {

    /**
     * "1" matches the source flag written in getSelectedMembers for rows whose number equals the
     * dimension number or dimension_viewnumber.
     */
    private static final String PRESET = "1"; //预置
    private static final String CUR_LEVEL = "curlevel";
    private static final String SOURCE = "source";
    private static final String NUMBER = "vnumber";
    private static final String NAME = "vname";
    private static final String RANGE="range";
    private static final String LEVEL="level";
    private static final String MEMBERID="memberid";
    private static final String VIEWTYPES="viewTypes";
    private static final String CURVIEWID = "curViewId";

    /**
     * This name and the next are the keys of the map built by
     * getBreakLevelAndOnlyVirtualMemberInfo.
     */
    public static final String breakLevelMemberInfo = "breakLevelMemberInfo";
    public static final String onlyVirtualMemberInfo = "onlyVirtualMemberInfo";

    @Override
    public void setView(IFormView formView) {
        // checkTreeLevelBreak calls this to attach the helper to the caller's view, so the page
        // cache used below is that view's cache.
        super.setView(formView);
    }

    @Override
    protected void initLeftTree() {
        // The first member returned, in parent,dseq order, becomes the root. An empty result
        // returns without caching, leaving any previous "lefttreeview" tree in place. Otherwise
        // the root's JSON goes to "rootNode", and the full tree is cached under "lefttreeview".
        TreeNode rootLeft = new TreeNode();
        Long dimensionId = getDimensionId();
        String selectFields = "id,number,name,longnumber,parent,level,isleaf,aggoprt,dseq,enable,disable,status,membersource";
        DynamicObjectCollection members = getRootViewDimMembers(dimensionId, selectFields, false);//左侧树获取成员
        if (members.isEmpty()) {
            return;
        }
        DynamicObject leftRoot=members.iterator().next();
        String leftRootId = leftRoot.getString("id");
        String name = leftRoot.getString("name");
        List<Map<String,String>> memberMapList = createMemberMapList(members,false);

        rootLeft.setId(leftRootId);
        rootLeft.setText(leftRoot.getString("number")+" "+name);

        Map<String, String> memberMap = createMap(leftRoot);
        rootLeft.setData(memberMap);
        String rootNode = SerializationUtils.toJsonString(rootLeft);
        getPageCache().put("rootNode",rootNode);

        Map<String,String> leftIds=new HashMap<>(16);
        this.setTreeNode(rootLeft, memberMapList, leftIds);
        this.setTreeCache("lefttreeview", rootLeft);
    }

    /**
     * 重新主要是渲染过滤发布视图
     */
    @Override
    protected DynamicObjectCollection getRootViewDimMembers(Long dimId, String selectFields, boolean checkDisable) {
        // Entity excludes offset entries. Account reads members in dataset 0 or the current view;
        // with view 0 the set collapses to just 0. Account returns before the view and
        // membersource filters and without simplename. Entity and non-system dimensions add
        // simplename. View "0" reads the dimension's own member entity minus ANALYZE_VIEW members;
        // any other view reads eb_viewmember.
        QFilter dimQf = new QFilter("dimension", "=", dimId);
        QFilter modelQf = new QFilter("model", "=", getModelId());
        if (SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber())) {
            dimQf.and(new QFilter("isoffsetentry", "=", false));
        }
        if (SysDimensionEnum.Account.getNumber().equals(getDimensionNumber())) {
            dimQf.and(new QFilter("dataset", "in", Sets.newHashSet(0L, getCurView()).toArray()));
            return QueryServiceHelper.query(DimensionServiceHelper.getMemberKeyByDimNum(this.getDimensionNumber()), selectFields,
                    new QFilter[] { dimQf, modelQf}, "parent,dseq");
        }
        if (SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber()) || !SysDimensionEnum.include(getDimensionNumber(), true)) {
            selectFields += ",simplename";
        }
        String dimensionNumber = this.getDimensionNumber();
        String viewId = this.getPageCache().get(CURVIEWID);
        if ("0".equals(viewId)) {
            // 添加过滤条件
            dimQf.and(new QFilter("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex()));
            QFilter[] filters = { dimQf, modelQf};
            String entity = DimensionServiceHelper.getMemberKeyByDimNum(dimensionNumber);
            if (entity.equals("epm_userdefinedmembertree")){
                getNoneMember();
            }
            return QueryServiceHelper.query(entity, selectFields,filters, "parent,dseq");
        } else {
            dimQf.and(new QFilter("view", "=", IDUtils.toLong(viewId)));
            return QueryServiceHelper.query("eb_viewmember", selectFields, new QFilter[] { dimQf, modelQf },
                    "parent,dseq");
        }
    }

    private Long getCurView() {
        return IDUtils.toLong(this.getPageCache().get(CURVIEWID));
    }


    /**
     * 检测浮岛成员
     * @param dimensionNumber
     * @param viewId
     * @param nodeMap
     * @return
     */
    public List<String> checkVirtualNode(String dimensionNumber, Long viewId, Map<String, TreeNode> nodeMap){
        // An empty list comes back for missing input, and for any entity other than the entity or
        // user-defined member tree, or when viewId is not positive. For each node whose
        // membersource is "1", a leaf is reported at once. A node with children is reported when
        // no child id is a key of nodeMap. Entries take the form "id&:text": for example, node A
        // with children B and C, neither in the map, yields A's id, "&:" and A's text.
        List<String> result = new ArrayList<>(16);

        // 根据模型以及维度校验 是否存在浮岛成员
        if(StringUtils.isEmpty(dimensionNumber) || viewId == null || nodeMap == null || nodeMap.size() == 0){
            return result;
        }

        String entity = DimensionServiceHelper.getMemberKeyByDimNum(dimensionNumber);
        if( (entity.equals("epm_entitymembertree") || entity.equals("epm_userdefinedmembertree")) && viewId.compareTo(0L) > 0){ // 实体或自有维度
            for(Map.Entry<String, TreeNode> nodeEntry: nodeMap.entrySet()){
                Map<String, String> nodeData = (Map<String, String>) nodeEntry.getValue().getData();
                String membersource = nodeData.get("membersource");
                if("1".compareTo(membersource) == 0){ // 成员来源为自定义 需要获取子节点
                    boolean isExist = false;
                    List<TreeNode> childrens = nodeEntry.getValue().getChildren();
                    if(childrens != null && childrens.size() != 0){
                        for(TreeNode children: childrens){
                            if(nodeMap.containsKey(children.getId())){
                                isExist = true;
                                break;
                            }
                        }
                    } else{
                        result.add(nodeEntry.getValue().getId() + "&:" + nodeEntry.getValue().getText());
                        continue;
                    }
                    if(!isExist){ // 浮岛节点
                        result.add(nodeEntry.getValue().getId() + "&:" + nodeEntry.getValue().getText());
                    }
                }
            }
        }
        return result;
    }

    /**
     * 校验所选成员是否存在断层
     * @param selectedIds 勾选的成员id
     * @return 断层成员信息
     */
    public List<String> checkTreeLevelBreak(IFormView formView, String dimensionNumber, Long viewId, Set<Long> selectedIds){
        List<String> result = new ArrayList<>(16);

        // These cache writes must precede initLeftTree, which reads the current view id from the
        // page cache under curViewId.
        setView(formView);
        this.getPageCache().put("dimensionNumber", dimensionNumber);
        this.getPageCache().put(CURVIEWID, viewId.toString());
        this.initLeftTree();

        // viewId.toString() above requires a non-null viewId.
        DynamicObjectCollection members = getSelectedMembers(selectedIds, dimensionNumber, viewId);

        Map<String, Map<String, TreeNode>> breakLevelAndOnlyVirtualMemberInfo = getBreakLevelAndOnlyVirtualMemberInfo(members);
        Map<String, TreeNode> breakLevelMemberInfoMap = breakLevelAndOnlyVirtualMemberInfo.get(breakLevelMemberInfo);

        if(CollectionUtils.isEmpty(result)){
            //数据处理 断层
            if(breakLevelMemberInfoMap != null && members.size() != breakLevelMemberInfoMap.size()) { //存在断层
                for(Map.Entry<String, TreeNode> entry: breakLevelMemberInfoMap.entrySet()){
                    TreeNode value = entry.getValue();
                    result.add(value.getId() + ":" + value.getText());
                }
            }
        }

        return result;
    }

    /**
     * 获取所选成员和浮岛成员信息
     * @param dynamicObjects 所选成员
     * @return
     */
    private Map<String, Map<String, TreeNode>> getBreakLevelAndOnlyVirtualMemberInfo(DynamicObjectCollection dynamicObjects) {
        // Both inner maps exist up front, so the non-empty path always returns both keys. Empty
        // input returns a fresh map without them, and callers get null for either key.
        Map<String, Map<String, TreeNode>> result = new HashMap<>(16);
        Map<String, TreeNode> breakLevelMemberInfoMap = result.computeIfAbsent(breakLevelMemberInfo, t -> new HashMap<>(16));
        Map<String, TreeNode> onlyVirtualMemberInfoMap = result.computeIfAbsent(onlyVirtualMemberInfo, t -> new HashMap<>(16));
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return new LinkedHashMap<>(16);
        }

        DynamicObjectCollection dyCols = dynamicObjects;
        TreeNode leftRoot = this.getCacheTree("lefttreeview");
        // levelMap holds each member's data level (curlevel), and rangeMap its load depth (level).
        // An empty level is stored as depth 0, and the first preset row with an empty level marks
        // a self-defined root whose id becomes rootId.
        Map<String, Integer> levelMap = new HashMap<>(dyCols.size());//保存所选成员的层级
        Map<String, Integer> rangeMap = new HashMap<>(dyCols.size());//保存所选成员的加载层级

        //遍历节点，存储数据层级及加载层级到map
        boolean rootIsSelf = false;
        boolean isUserDim = isUserDimension(); // 是否自定义维度
        String noneMemberId = null;
        String rootId = ""; // 根节点id
        for (DynamicObject dy:dyCols) {
            if(isUserDim && 2 == dy.getInt(CUR_LEVEL) && PRESET.equals(dy.getString(SOURCE))){ // 层级为2的预置成员(_None) 不让增加到map，防止影响断层
                noneMemberId = dy.getString(MEMBERID);
                continue;
            }

            levelMap.put(dy.getString(MEMBERID),dy.getInt(CUR_LEVEL));
            if(StringUtils.isEmpty(dy.getString(LEVEL))){
                if(!rootIsSelf && PRESET.equals(dy.getString(SOURCE))){
                    rootIsSelf = true;
                    rootId = dy.getString(MEMBERID);
                }
                rangeMap.put(dy.getString(MEMBERID),0);
            }else{
                rangeMap.put(dy.getString(MEMBERID),dy.getInt(LEVEL));
            }
        }

        Map<String, TreeNode> nodeMap = new LinkedHashMap<>();
        Map<String, Integer> mapLevelOrder = MapUtils.sortByValueAsc(levelMap);//按数据层级升序排列
        // With a self-defined root, only the first two entries by ascending level are examined,
        // and the first whose level exceeds 2 sets secondLevel. Levels root 1, A 3, B 3 give
        // secondLevel 3. Levels 1, 2, 3 leave it at -1.
        int secondLevel = -1; // 第二层的序号
        if(rootIsSelf && mapLevelOrder.size() > 1){ // 存在自定义根节点
            int i = 2;
            for(Map.Entry<String, Integer> entry: mapLevelOrder.entrySet()){
                if(i > 0 && entry.getValue() > 2){
                    secondLevel = entry.getValue();
                    break;
                } else {
                    i--;
                }
            }
        }

        for(Map.Entry<String, Integer> entry: mapLevelOrder.entrySet()){ // 顺序由小到大
            String memberId = entry.getKey();
            TreeNode node = leftRoot.getTreeNode(memberId);
            // Rewriting the parent in the data of the tree just read from cache lets these members
            // attach to the self-defined root even when levels between them were not selected.
            if(secondLevel == entry.getValue() && node != null){ // 第二层成员
                // 将这个成员的parent改成自定义根节点
                ((Map<String, String>)node.getData()).put("parent", rootId);
            }

            int level = rangeMap.get(memberId); // 层级
            Map<String, TreeNode> map = getNodesByLevel(node, level);
            // The lowest-level member's nodes seed the kept set without any parent check.
            if(nodeMap.size() == 0){ // 存放合格的节点
                nodeMap.putAll(map);  //第一次
                continue;
            }

            for(Map.Entry<String, TreeNode> nodeEntry : map.entrySet()){
                Map<String, String> dataMap = (Map<String, String>) nodeEntry.getValue().getData();
                if(nodeMap.containsKey(nodeEntry.getKey())){
                    continue;
                }

                // Ascending order lets chains connect. With root (1), A (2, parent root) and C (4,
                // parent unselected B), A is kept and C becomes a break.
                if(dataMap != null && nodeMap.containsKey(dataMap.get("parent"))){ //此节点的父亲节点 在已校验的数据里
                    nodeMap.put(nodeEntry.getKey(), nodeEntry.getValue());
                }else{ // 的父亲节点 不在已校验的数据里，属于断层的数据
                    breakLevelMemberInfoMap.put(nodeEntry.getKey(), nodeEntry.getValue());
                }
            }
        }

        // Rows skipped as the None member are reinserted here, second after the first kept node.
        // If nothing was kept, the only-virtual map gets no kept nodes at all.
        if(StringUtils.isNotEmpty(noneMemberId)){ // 存在None成员
            TreeNode noneNode = leftRoot.getTreeNode(noneMemberId);

            // 浮岛成员多一个(none 成员)， 需要将None成员放在第二位
            Map<String, TreeNode> nodeMap1 = new LinkedHashMap<>();
            if(nodeMap.entrySet().iterator().hasNext()){ // 获取第一个(根节点)
                Map.Entry<String, TreeNode> rootEntry = nodeMap.entrySet().iterator().next();
                nodeMap1.put(rootEntry.getKey(), rootEntry.getValue());
                nodeMap1.put(noneMemberId, noneNode);
                nodeMap.remove(rootEntry.getKey());
                nodeMap1.putAll(nodeMap);
                onlyVirtualMemberInfoMap.putAll(nodeMap1);
            }
        } else{
            onlyVirtualMemberInfoMap.putAll(nodeMap);
        }
        // Break nodes are appended as well, so this map covers every node the walk produced.
        onlyVirtualMemberInfoMap.putAll(breakLevelMemberInfoMap); // 此操作为了在后面的逻辑中，得到 是否除了浮岛外，还有(没勾选)断层的数据
        return result;
    }


    // 获取勾选的节点成员信息
    private DynamicObjectCollection getSelectedMembers(Set<Long> selectedIds,String dimensionNumber, Long viewId){
        TreeNode leftRoot = this.getCacheTree("lefttreeview");
        List<TreeNode> actSelectNodes = new ArrayList<>(16);

        // 通过treenode取数
        if(SysDimensionEnum.Account.getNumber().equals(dimensionNumber) && !selectedIds.contains(Long.parseLong(leftRoot.getId()))){ // 科目维度 需要将root加入进来
            actSelectNodes.add(leftRoot.getTreeNode(leftRoot.getId()));
        }

        for(Long id: selectedIds){
            String idString = id.toString();
            // Ids missing from the tree yield null nodes, which the row loop skips.
            TreeNode selectNode = leftRoot.getTreeNode(idString, 20);
            actSelectNodes.add(selectNode);
        }

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dimensionview", "id,number", new QFilter("id", "=", viewId).toArray());
        String viewNumber = "";
        if(dynamicObject != null){
            viewNumber = dynamicObject.getString("number");
        }

        int index = 1;
        // The rows live in an unsaved eb_organizationview entry collection, and seq numbers only
        // the non-null nodes.
        DynamicObject dy = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_organizationview"));
        DynamicObjectCollection dyCols = (DynamicObjectCollection)dy.get("entryentity");
        if(actSelectNodes.size() > 0){
            for(TreeNode actSelectNode: actSelectNodes){
                if(actSelectNode == null){
                    continue;
                }
                DynamicObject addNew = dyCols.addNew();
                Map<String, String> map = (Map<String, String>) actSelectNode.getData();
                addNew.set("seq", index);
                addNew.set("memberid", map.get("id"));
                addNew.set("vnumber", map.get("number"));
                addNew.set("vname", map.get("name"));
                // Level is left null, so every row reaches rangeMap as depth 0, and any preset row
                // can mark the self-defined root.
                addNew.set("range", "0");
                addNew.set("level", null);
                addNew.set("curlevel",map.get("level"));
                // With dimension "Entity" and view number "V1", members numbered "Entity" or
                // "Entity_V1" get "1". An unknown view leaves viewNumber empty, so the second
                // comparison is against "Entity_".
                addNew.set("source", (getDimensionNumber().equals(map.get("number")) || (getDimensionNumber() + "_" + viewNumber).equals(map.get("number")) )?"1":"0");
                index++;
            }
        }

        return dyCols;
    }
}
