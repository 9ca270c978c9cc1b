/*
 * Shows an entity-dimension member tree on the left and, for the clicked node, a lazily expanded
 * tree of that member and its descendants annotated with the people who receive its budget
 * warnings. afterCreateNewData builds the left tree into the page cache, then fills the right tree
 * once from the root. Each click resolves the member, computes org-to-person mappings from
 * recipient-mapping records, default delegated orgs and the heads of those orgs, and stores the
 * resulting MemberTreeNode under CACHE_ROOT_TREE_KEY. Search buttons, entity search and child-node
 * queries rebuild a LazyTreeContainer from that cached node, so they rely on a prior click or
 * initial fill.
 */
package kd.epm.eb.formplugin.control.budgetwarnning;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.DimensionMember.DimensionMemberTreeHandle;
import kd.epm.eb.common.lazytree.DimensionMember.MemberTreeNode;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.LazyTreeContainer;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

/**
 * Keeps no instance state; every handler reads what it needs from the page cache, the form model
 * or the show parameters.
 */
public class ViewOrgAndRecipientPlugin extends AbstractBasePlugin implements TreeNodeClickListener, TreeNodeQueryListener {
    public static final String TREEVIEW = "lefttree";
    public static final String TREENTRYENTITY = "treeentryentity";
    private static final String TREE_SEARCH_AP = "treesearchap";
    private static final String TREE_SEARCH_FRONT = "treesearchfront";
    private static final String TREE_SEARCH_AFTER = "treesearchafter";
    private static final String ENTITY_SEARCH_AP = "entitysearchap";
    private static final String ENTITY_SEARCH_FRONT = "entitysearchbefore";
    private static final String ENTITY_SEARCH_AFTER = "entitysearchafter";
    /**
     * Page cache entry for the left tree, stored as a Base64-serialized GZIP byte array of
     * TreeNode JSON and decoded in treeNodeClick.
     */
    private static final String CACHE_LEFT_TREE_KEY = "CACHE_F7_TREE_MEMBER_NODE_DATA_lefttree";
    /**
     * Page cache entry holding the Base64-serialized MemberTreeNode of the last clicked node, read
     * back by newLayzTreeInstane.
     */
    private static final String CACHE_ROOT_TREE_KEY = "cacheRoot";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final TreeView tree = (TreeView) getView().getControl(TREEVIEW);
        tree.addTreeNodeClickListener(this);
        this.addClickListeners(TREE_SEARCH_FRONT, TREE_SEARCH_AFTER,ENTITY_SEARCH_FRONT,ENTITY_SEARCH_AFTER);
        final Search treeSearch = getView().getControl(TREE_SEARCH_AP);
        // Input is lower-cased and trimmed before matching against the cached left tree.
        treeSearch.addEnterListener(event ->
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(),
                        this.getPageCache(), new TreeSearchUtil.TreeSearchParam(TREEVIEW, CACHE_LEFT_TREE_KEY),true)
        );

        final Search entitySearch = getView().getControl(ENTITY_SEARCH_AP);
        // Entity search runs on the right-hand tree restored from CACHE_ROOT_TREE_KEY, not on the
        // left tree.
        entitySearch.addEnterListener(event ->this.newLayzTreeInstane().search(event));

        final TreeEntryGrid treeEntry = getControl(TREENTRYENTITY);
        treeEntry.addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "model" parameter must be a non-empty Long; otherwise the form stops here with a
        // business exception before any tree is built.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        if (IDUtils.isEmptyLong(modelId)) {
            throw new KDBizException(ResManager.loadKDString("获取体系失败", "ViewOrgAndRecipientPlugin_3", "epm-eb-formplugin", new Object[0]));
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Starts from the model's default entity view; a non-null "view" parameter overrides it.
        Long viewId = modelCache.getDefaultViewIdOnDim(SysDimensionEnum.Entity.getNumber());
        if (this.getView().getFormShowParameter().getCustomParam("view") != null) {
            viewId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("view"));
        }

        Long businessModel = 0L;
        Object businessModelObj = this.getView().getFormShowParameter().getCustomParam("businessModel");
        // businessModel stays 0 when the parameter is absent or the string "0"; for example "0"
        // gives 0L, while "123" becomes 123.
        if (businessModelObj != null && !"0".equals(businessModelObj)) {
            businessModel = IDUtils.toLong(businessModelObj);
        }

        // Stored on the model so treeNodeClick can read the view id back later.
        this.getModel().setValue("view", viewId);

            Dimension dimension = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
            MemberF7Parameter f7Param = new MemberF7Parameter();
            f7Param.setModelId(modelId);
            f7Param.setDimensionId(dimension.getId());
            f7Param.setDimensionNumber(dimension.getNumber());
            f7Param.setDimensionName(dimension.getName());
            f7Param.setBusModelId(businessModel);
            f7Param.setViewId(viewId);
            f7Param.setEntityNumber(SysDimensionEnum.Entity.getMemberTreemodel());
            f7Param.setCutTree(true);
            f7Param.setShowLeaf(true);
            // Custom filters are applied only when the caller passed a qfilterStr.
            String qfilterStr =(String) getView().getFormShowParameter().getCustomParam("qfilterStr");
            if (qfilterStr!=null){
                f7Param.setCustomFilters(qfilterStr);
            }
            f7Param.setCutParentNode(true);//裁剪父节点
            // Must run before treeNodeClick, which reads the left tree data back from the page
            // cache.
            MemberTreeBuilder.get(f7Param).setTreeKey(TREEVIEW).buildTree((TreeView) this.getControl(TREEVIEW), this.getPageCache());
        try{
            // A null node id makes the right tree start from the left tree's root; any exception
            // during this first fill is ignored so the form still opens.
            treeNodeClick((String) null);
        }catch (Exception e1){

        }
        }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        final String key = control.getKey();
        // Tree buttons move to the previous or next match in the left tree; entity buttons move
        // through matches in the right tree.
        switch (key) {
            case TREE_SEARCH_FRONT:
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam(TREEVIEW, CACHE_LEFT_TREE_KEY,
                        TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case TREE_SEARCH_AFTER:
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam(TREEVIEW, CACHE_LEFT_TREE_KEY,
                        TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case ENTITY_SEARCH_FRONT:
                newLayzTreeInstane().searchBefore();
                break;
            case ENTITY_SEARCH_AFTER:
                newLayzTreeInstane().searchNext();
                break;
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        try{
            // Exceptions from building the right tree are ignored, leaving the previous content in
            // place.
            treeNodeClick(nodeId);
        }catch (Exception e){

        }
    }

    private void treeNodeClick(String nodeId) {
        // Decoding order is Base64, then GZIP, then JSON into a TreeNode.
        String cache = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_LEFT_TREE_KEY)));
        TreeNode node = JSON.parseObject(cache, TreeNode.class);
        // node.getTreeNode may return null for an unknown id, which the check below handles.
        TreeNode currentNode = nodeId == null ? node : node.getTreeNode(nodeId);
        // A root without text means the left tree is empty, so nothing is shown.
        if (node.getText() == null){
            return;
        }
        // A synthetic "root" node is replaced by its first child; for example root with children
        // [E001, E002] shows E001.
        if (currentNode != null && "root".equals(currentNode.getId()) && currentNode.getChildren()!=null && !currentNode.getChildren().isEmpty()) {
            //如果是默认根节点，树查询tab页展示第一级子节点
            currentNode = currentNode.getChildren().get(0);
        }

        if (currentNode == null || currentNode.getText() == null) {
            return;
        }
        // The member number is the text up to the first space, e.g. "E001 Head" gives "E001".
        String number = currentNode.getText().split(" ")[0];


        final Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        final IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Falls back to view id 0 when the view field is empty.
        Long viewId = 0L;
        if (this.getModel().getValue("view") != null) {
            viewId = ((DynamicObject) this.getModel().getValue("view")).getLong("id");
        }
        final Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, number);
        // Collects the member itself plus all descendants, so every row in the right tree can get
        // a mapping.
        final List<Member> members = cacheHelper.getAllChildrenSort(member, true);

        Map<String, Tuple<String, String, String>> mappingParam = orgPersonMapping(members);
        MemberTreeNode treeNode = new MemberTreeNode(currentNode, null,mappingParam);
        // Cached so later searches and lazy child queries can rebuild the same tree.
        this.getPageCache().put(CACHE_ROOT_TREE_KEY, SerializationUtils.serializeToBase64(treeNode));
        new LazyTreeContainer(getModel(), this.getView(), new DimensionMemberTreeHandle(), treeNode).initTree();
    }

    /**
     * Returns org id (as string) to Tuple(person names, tip text, null); empty when no
     * "receptMapping" ids were passed.
     */
    private Map<String, Tuple<String, String, String>> orgPersonMapping(List<Member> members) {
        Map<String, Tuple<String, String,String>> retMap =new HashMap<>();
        String receptMappingId =(String) this.getView().getFormShowParameter().getCustomParam("receptMapping");
        if (StringUtils.isNotEmpty(receptMappingId)){
            // receptMapping is a comma-separated list of bgc_recipientmapping ids.
            DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(IDUtils.toLongs(receptMappingId.split(",")).toArray(), EntityMetadataCache.getDataEntityType("bgc_recipientmapping"));
            // Mapping id to mapping name, used to fill the tips.
            Map<String, String> mappingName = Arrays.stream(dynamicObject).collect(Collectors.toMap(k -> k.getString("id"), v -> v.getString("name")));
            //组织-单据人员映射业务
            // 根据单据和组织映射的单据类型和单据组织获取对应人员
            List<DynamicObject> entryentity = Arrays.stream(dynamicObject).map(k -> k.getDynamicObjectCollection("entryentity")).flatMap(k -> k.stream()).collect(Collectors.toList());
            // Enabled entries mapped by budget org; several entries for one org are merged by
            // joining names and tips with commas, e.g. ("P1", tipA) and ("P2", tipB) become
            // ("P1,P2", "tipA,tipB").
            Map<String, Tuple<String, String,String>> budgetPersons = entryentity.stream().filter(k -> k.getBoolean("status") && "epm_entitymembertree".equals(k.getString("orgtypeitem"))).collect(Collectors.toMap(k -> k.getString("org.id"), v ->
                            Tuple.create(v.getDynamicObjectCollection("person").stream().map(k -> k.getString("fbasedataid.name")).collect(Collectors.joining(",")),receMappingTips(mappingName.get(((DynamicObject)v.getParent()).getString("id"))),null)
                    , (v1, v2) -> Tuple.create(v1.p1 +","+ v2.p1, v1.p2 +","+ v2.p2,v1.p3)));
            //组织-行政组织映射业务获取对应人员
            //如果没有人员，获取该组织的负责人
            Map<String, Tuple<String, String,String>> structurePersons = entryentity.stream().filter(k -> k.getBoolean("status") && "bos_adminorg".equals(k.getString("orgtypeitem"))).collect(Collectors.toMap(k -> k.getString("org.id"), v ->
                            Tuple.create(v.getDynamicObjectCollection("person").stream().map(k -> k.getString("fbasedataid.name")).collect(Collectors.joining(",")),budgetOrgAndMappingTips(mappingName.get(((DynamicObject)v.getParent()).getString("id"))),null)
                    , (v1, v2) -> Tuple.create(v1.p1 + ","+ v2.p1, v1.p2 + ","+ v2.p2,v1.p3)));

            // Budget-org mappings take priority over every other source.
            retMap.putAll(budgetPersons);
            Set<Long> entitys = members.stream().map(BaseCache::getId).collect(Collectors.toSet());
            // retMap 以字符串形式的组织 id 为键
            if (entitys.stream().allMatch(k -> retMap.containsKey(String.valueOf(k)))) {
                return retMap;
            }
            //如果存在默认委托，则取默认人员
            DynamicObjectCollection structures = QueryServiceHelper.query("eb_bailorg_entity", "orgview,entity.id,entryentity,entryentity.bailorg,entryentity.bailorg.id,entryentity.default", QFBuilder.newQFilter().add("entity.id", "in", entitys).add("entryentity.default", "=", Boolean.TRUE).toArray(), "entryentity.bailorg.id,entryentity.default desc");
            // Loads users who are in charge of those delegated orgs.
            DynamicObjectCollection personChargeOrgs = QueryServiceHelper.query("bos_user", "entryentity,entryentity.dpt.id,name", QFBuilder.newQFilter().add("entryentity.dpt.id", "in",
                    structures.stream().map(k->k.getLong("entryentity.bailorg.id")).collect(Collectors.toSet())).add("entryentity.isincharge", "=", Boolean.TRUE)
                    .toArray());

            // Groups user names by department id, joined with commas.
            Map<String,String> personNames =personChargeOrgs.stream().collect(Collectors.groupingBy(k -> k.getString("entryentity.dpt.id"),
                    Collectors.mapping(v -> v.getString("name"), Collectors.joining(","))));
            for (DynamicObject structure : structures) {
                // Entities already mapped by budget org are left untouched.
                if (retMap.containsKey(structure.getString("entity.id"))){
                    continue;
                }
                // Next priority: an admin-org mapping for the entity's delegated org.
                if (structurePersons.containsKey(structure.getString("entryentity.bailorg.id"))){
                    if (retMap.containsKey(structure.getString("entity.id"))&&retMap.get(structure.getString("entity.id"))!=null){
                        Tuple<String, String, String> tuple = retMap.get(structure.getString("entity.id"));
                        retMap.put(structure.getString("entity.id"),Tuple.create(tuple.p1+","+ structurePersons.get(structure.getString("entryentity.bailorg.id")).p1,tuple.p2,null));
                    }else {
                        retMap.put(structure.getString("entity.id"),structurePersons.get(structure.getString("entryentity.bailorg.id")));
                    }
                    continue;
                }

                // Last resort is the delegated org's heads, used only when any loaded mapping
                // record is flagged isdefault, whichever record that is.
                if (Arrays.stream(dynamicObject).anyMatch(k-> k.getBoolean("isdefault"))&&
                        personNames.containsKey(structure.getString("entryentity.bailorg.id"))) {
                    retMap.put(structure.getString("entity.id"), Tuple.create(personNames.get(structure.getString("entryentity.bailorg.id")),budgetOrgBailerTips(),null));
                }
            }


        }
        return retMap;
    }

    private LazyTreeContainer newLayzTreeInstane() {
        // Restores the MemberTreeNode cached by the last treeNodeClick.
        MemberTreeNode memberTreeNode = (MemberTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_ROOT_TREE_KEY));
        return new LazyTreeContainer(this.getModel(), this.getView(), new DimensionMemberTreeHandle(), memberTreeNode);
    }

    private  String receMappingTips(String recipmapping){
     // Fills %s with the mapping name to tell which mapping supplied the people.
     return ResManager.loadKDString("%s中按预算组织映射的人员", "ViewOrgAndRecipientPlugin_0", "epm-eb-formplugin", new Object[]{recipmapping});
    }

    private  String budgetOrgAndMappingTips(String recipmapping){
      // Tip for people found through the delegated org's admin-org mapping.
      return  ResManager.loadKDString("委托组织+%s中按行政组织映射的人员", "ViewOrgAndRecipientPlugin_1", "epm-eb-formplugin", new Object[]{recipmapping});
    }

    private String budgetOrgBailerTips(){
        // Tip for people who are heads of the delegated org.
        return ResManager.loadKDString("委托组织的负责人", "ViewOrgAndRecipientPlugin_2", "epm-eb-formplugin", new Object[0]);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // Children of the right tree are loaded on demand from the cached root node.
        newLayzTreeInstane().queryTreeNodeChildren(treeNodeEvent);
    }
}
