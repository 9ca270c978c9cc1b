/*
 * Backs a single-select picker that shows one dimension's members as a tree in the
 * "treeentryentity" grid and returns the chosen row to the parent page. When new data is created,
 * it builds the member filters, queries members deepest level first and links them into TreeNode
 * objects. It can prune the tree to a member range read from the page cache, then writes the nodes
 * into the grid depth first. A search box stores the matching row indexes and the focused row in
 * the page cache, and the up and down buttons step through those cached matches. Subclasses supply
 * the dimension id, number and name, the filters, the pruning switch and the shape of the returned
 * data.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;

public abstract class AbstractDimensionMemberTreeSingleF7Plugin extends AbstractFormPlugin {
    /**
     * Page-cache key for the serialized list of search-hit row indexes, padded with -1 at both
     * ends.
     */
    private static final String ROWLIST = "rowlist";
    /**
     * Page-cache key for the serialized index of the hit that is currently selected.
     */
    private static final String FOCUS = "focus";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * The subclass adds its filters first, and the dimension-id filter is appended after them.
     * Only then are members queried and the tree built, so the filters must be in place before
     * initTree runs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        List<QFilter> dimFilter = new ArrayList<>(16);
        setDimFilter(dimFilter);
        beforeInitTree(dimFilter);
        initTree(dimFilter);
        setDimensionCombo();
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "imageup", "imagedown");
        Search search = this.getControl("searchap");
        // Non-empty text is trimmed and lower-cased before searching. Empty text clears the cached
        // hit list, so the up and down buttons ask for a new search.
        search.addEnterListener(searchEnterEvent -> {
            if (!(searchEnterEvent.getText() == null || "".equals(searchEnterEvent.getText()))) {
                searchMember(searchEnterEvent.getText().toLowerCase().trim());
            } else {
                this.getPageCache().put(ROWLIST, null);
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "AbstractDimensionMemberTreeSingleF7Plugin_6", "epm-eb-formplugin"));
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if ("btnok".equals(key)) {
            setReturnDataToParent();
        }

        if ("imageup".equals(key) || "imagedown".equals(key)) {
            String serial = this.getPageCache().get(ROWLIST);
            if (StringUtils.isEmpty(serial)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "AbstractDimensionMemberTreeSingleF7Plugin_0", "epm-eb-formplugin"));
                return;
            }
            // A missing list or a failed deserialization gives the same prompt as an empty cache.
            List<Integer> list = (List<Integer>) ObjectSerialUtil.deSerializedBytes(serial);
            if (list == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "AbstractDimensionMemberTreeSingleF7Plugin_0", "epm-eb-formplugin"));
                return;
            }
            serial = this.getPageCache().get(FOCUS);
            int focusrow = (int) ObjectSerialUtil.deSerializedBytes(serial);
            if ("imageup".equals(key)) {
                // The hit list has -1 at both ends, so stepping past the first or last hit lands
                // on -1. For example, with [-1, 3, 7, -1] and focus 3, up reads index 0 and gets
                // -1, so the tip shows and the focus stays unchanged.
                focusrow = list.get(list.indexOf(focusrow) - 1);
                if (focusrow == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "AbstractDimensionMemberTreeSingleF7Plugin_1", "epm-eb-formplugin"));
                    return;
                }
            } else if ("imagedown".equals(key)) {
                focusrow = list.get(list.indexOf(focusrow) + 1);
                if (focusrow == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "AbstractDimensionMemberTreeSingleF7Plugin_2", "epm-eb-formplugin"));
                    return;
                }
            }
            // The new focus is saved before the grid is moved, so the next click steps on from
            // this row.
            this.getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(focusrow));

            // focus returns the rows to expand so the target row is visible before it is selected.
            int[] eids = TreeEntryEntityUtils.focus(this.getModel(), focusrow);
            TreeEntryGrid treeEntry = this.getControl("treeentryentity");
            treeEntry.expandOne(eids);
            treeEntry.selectRows(focusrow);
        }

    }

    private void initTree(List<QFilter> dimFilter) {
        //1:加载成员数据
        DynamicObjectCollection memberColls = getDimDynamiObjectCollection(dimFilter);
        //2:构建维度树目录的实体id
        String entity = getDimensionMemberTreeModel();

        // This range map is empty unless pruning is on, and it is then passed to buildTree for
        // cutLeaf to use.
        Map<Long, String> dimension = getNeedDimensionMap();
        //6:构造树
        boolean iscurrency = getDimensionNumber().equalsIgnoreCase(SysDimensionEnum.Currency.getNumber());

        TreeNode rootTreeNode = buildTree(memberColls, iscurrency, dimension);
        //7:初始化树分录
        initTreeEntryentity(rootTreeNode);
        //8:默认展开第一层
        expandTree(entity);

    }

    /**
     * 模糊快速定位到某条记录
     *
     * @param text
     */
    private void searchMember(String text) {
        // Index 0 holds a -1 sentinel so that stepping up from the first hit finds -1 instead of
        // going out of range.
        List<Integer> list = new ArrayList<>(16);
        list.add(-1);
        int i = 0;
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("treeentryentity");

        for (DynamicObject row : entryRows) {
            // Matching is a case-insensitive substring test on name and number joined together, so
            // a hit can also span the end of the name and the start of the number.
            if ((row.getString("name") + row.getString("number")).toLowerCase().contains(text.toLowerCase()))
                list.add(i);
            i++;
        }
        list.add(-1);
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        // A size above 2 means at least one real hit between the two sentinels. For example, hits
        // at rows 3 and 7 give [-1, 3, 7, -1], and row 3 gets the focus.
        if (list.size() > 2) {
            this.getPageCache().put(ROWLIST, ObjectSerialUtil.toByteSerialized(list));
            int focusrow = list.get(1);
            this.getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(focusrow));
            int[] eids = TreeEntryEntityUtils.focus(this.getModel(), focusrow);

            // The tree is collapsed from row 0 first, so only the path to the hit ends up
            // expanded.
            treeEntry.collapse(0);
            treeEntry.expandOne(eids);
            treeEntry.selectRows(focusrow);

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractDimensionMemberTreeSingleF7Plugin_3", "epm-eb-formplugin"));
        }
    }


    /**
     * 设置返回参数到父页面
     */
    private void setReturnDataToParent() {
        DynamicObject entryEntityRow = getEntryEntityRow();
        // The return data is built before the leaf rule is checked, so it is also built for a
        // selection that is then rejected.
        Object data = setReturnData(entryEntityRow);
        // Non-leaf rows are accepted when the subclass allows them or when the dimension is
        // Entity. In every other case only a leaf may be returned.
        if (selectNotLeaf()) {
            this.getView().returnDataToParent(data);
            this.getView().close();
        } else if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(getDimensionNumber())) {
            this.getView().returnDataToParent(data);
            this.getView().close();
        } else {
            if (entryEntityRow.getBoolean("isleaf") == false) {
                // Throwing here stops the close, so the picker stays open for another choice.
                throw new KDBizException(ResManager.loadKDString("请选择明细节点", "AbstractDimensionMemberTreeSingleF7Plugin_4", "epm-eb-formplugin"));
            } else {
                this.getView().returnDataToParent(data);
                this.getView().close();
            }
        }
    }

    protected abstract Object setReturnData(DynamicObject entryEntityRow);

    private String getDimensionNumber() {
        String dimNum = setDimNum();
        return dimNum;
    }

    /**
     * 获取当前选中行
     *
     * @return
     */
    protected DynamicObject getEntryEntityRow() {
        int index = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        // Row 0 is the first member written under the id-0 node, and it cannot be picked. Any
        // other current row is returned as stored in the grid.
        if (index == 0) {
            throw new KDBizException(ResManager.loadKDString("不能选择根节点", "AbstractDimensionMemberTreeSingleF7Plugin_5", "epm-eb-formplugin"));
        } else {
            return this.getModel().getEntryRowEntity("treeentryentity", index);
        }
    }

    /**
     * 默认展开树
     *
     * @param entity 实体
     */
    private void expandTree(String entity) {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl("treeentryentity");
        // The grid is first set to expanded. For the entity, account and change-type trees, the
        // client is then told to collapse the rows that getEntryNextRows returns from row 1.
        treeEntryGrid.setCollapse(false);
        if (entity.equals("epm_entitymembertree") || entity.equals("epm_accountmembertree") || entity.equals("epm_changetypemembertree")) {
            int count = this.getModel().getEntryRowCount("treeentryentity");
            // With only one row there is nothing below the top to collapse.
            if (count > 1) {
                int[] col = this.getModel().getEntryNextRows("treeentryentity", 1, true);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod("treeentryentity", "collapseAllNode", new Object[]{col});
            }
        }
    }

    private void initTreeEntryentity(TreeNode rootNode) {
        DynamicObjectCollection treeentryentity = getModel().getEntryEntity("treeentryentity");
        setTreeEntryEntity(rootNode, treeentryentity);
    }

    /**
     * Rows are appended in pre-order, with each node placed right before its subtree. Siblings
     * follow ascending dseq because childrenMap is a TreeMap. Leaf nodes have a null childrenMap,
     * which ends the recursion.
     */
    private void setTreeEntryEntity(TreeNode treeNode, DynamicObjectCollection treeentryentity) {
        if (treeNode.getChildrenMap() == null) {
            return;
        } else {
            for (TreeNode childNode : treeNode.getChildrenMap().values()) {
                DynamicObject dynamicObject = childNode.getDynamicObject();
                DynamicObject entityDy = treeentryentity.addNew();
                entityDy.set("id", dynamicObject.getLong("id"));
                entityDy.set("pid", (dynamicObject.getLong("parent")));
                entityDy.set("number", dynamicObject.get("number"));
                entityDy.set("name", dynamicObject.get("name"));
                entityDy.set("memberid", dynamicObject.get("id"));
                entityDy.set("isleaf", dynamicObject.get("isleaf"));
                entityDy.set("dimension", dynamicObject.get("dimension"));

                setTreeEntryEntity(childNode, treeentryentity);
            }
        }
    }


    /**
     * 由成员数据构建成员树，返回根节点
     *
     * @param memberColls
     * @param iscurrency
     * @return
     */
    private TreeNode buildTree(DynamicObjectCollection memberColls, boolean iscurrency, Map<Long, String> dimension) {
        // Correct linking depends on the query's "level desc" order. Each child is read before its
        // parent, and init creates a placeholder for the parent. When the parent's own row arrives
        // later, the lookup finds that placeholder and fills it in. The node with id 0 is never a
        // queried row; it becomes the root that holds the top members.
        int rows = memberColls.size();
        HashMap<Long, TreeNode> idNodeMap = new HashMap<>(16);
        //遍历所有成员
        for (int index = 0; index < rows; index++) {
            DynamicObject memberObject = (DynamicObject) memberColls.get(index);
            boolean isleaf = (boolean) memberObject.get("isleaf");
            long id = memberObject.getLong("id");
            //币别维度跳过PC成员（父货币）
            if (iscurrency && "PC".equals(memberObject.getString("number"))) {
                continue;
            }
            //初始化树，每个维度都有一个root节点
            TreeNode treeNode = idNodeMap.get(id);
            // A new node is not put into idNodeMap here. Only nodes that init creates as parents
            // are registered, and no later row looks up a leaf by id.
            if (treeNode == null) {
                treeNode = new TreeNode(id, isleaf);
            }
            // A leaf gets a null childrenMap, which both the writer and cutLeaf treat as the end
            // of a branch.
            if (treeNode.isIsleaf()) {
                treeNode.setChildrenMap(null);
            }
            treeNode.init(memberObject, idNodeMap);

        }
        // Without pruning, the whole tree under the id-0 node is returned.
        if (!isNeedCutLeaf()) {
            return idNodeMap.get(0L);
        } else {
            TreeNode rootTreeNode = removeEmptyParentNode(idNodeMap, dimension);
            return rootTreeNode;
        }

    }

    private TreeNode removeEmptyParentNode(HashMap<Long, TreeNode> idNodeMap, Map<Long, String> dimension) {
        TreeNode treeNode = idNodeMap.get(0L);
        cutLeaf(treeNode, idNodeMap, dimension);
        return idNodeMap.get(0L);
    }

    private void cutLeaf(TreeNode treeNode, HashMap<Long, TreeNode> idNodeMap, Map<Long, String> dimension) {
        if (treeNode.getChildrenMap() == null) {
            return;
        } else {
            Iterator<TreeNode> iterator = treeNode.getChildrenMap().values().iterator();
            while (iterator.hasNext()) {
                TreeNode child = iterator.next();
                // Children are pruned before their parent is tested, so a parent emptied by this
                // pass can be removed in the same walk.
                cutLeaf(child, idNodeMap, dimension);
                // A leaf outside the range map is dropped, except when it sits directly under the
                // id-0 node.
                if (child.isIsleaf() && dimension.get(child.getId()) == null && treeNode.getId() != 0) {
                    iterator.remove();
                }
                // A non-leaf node outside the range map is also dropped once pruning leaves it
                // with no children, and it is removed from idNodeMap too. Direct children of the
                // id-0 node are always kept.
                if (!child.isIsleaf() && dimension.get(child.getId()) == null && child.getChildrenMap().isEmpty() && treeNode.getId() != 0) {
                    idNodeMap.remove(child.getId());
                    iterator.remove();
                }
            }
        }
    }

    private Map<Long, String> getNeedDimensionMap() {
        if (!isNeedCutLeaf()) {
            return new HashMap<>(16);
        }
        // The result is the union of the members for every range condition, keyed by member id and
        // holding the member number.
        Map<Long, String> childNumbers = new HashMap<>(16);
        List<Member> children = null;
        Model model = ModelCacheContext.getOrCreate(getModelId()).getModelobj();
        Map<Long, String> containsNumber = new HashMap<>(16);
        //当前维度编码
        String dimensionNumber = getDimensionNumber();
       List<Map<String, String>> memberList = getDimmensionRang();
        for (Map<String, String> memberCondition : memberList) {
            childNumbers.clear();
            String range = memberCondition.get("scope");
            // Scope "10" takes the condition's own id and number with no cache lookup. Every other
            // scope looks up the member and expands it through queryMemberByRange.
            if ("10".equals(range)) {
                childNumbers.put(Long.parseLong(memberCondition.get("id")), memberCondition.get("number"));
            } else {
                 Member member = ModelCacheServiceHelper.getMember(model, dimensionNumber, memberCondition.get("number"));
                children = queryMemberByRange(range, member);
                if (children == null || children.isEmpty()) {
                    // An unknown scope code returns null, and an empty expansion adds nothing, so
                    // either one is skipped.
                    continue;
                } else {
                    // childNumbers is replaced here with a new map, so the clear at the top of the
                    // loop empties this map before the next condition.
                    childNumbers = children.stream().collect(Collectors.toMap(BaseCache::getId, BaseCache::getNumber));
                }
            }
            containsNumber.putAll(childNumbers);
        }
        return containsNumber;
    }

    private List<Member> queryMemberByRange(String range, Member member) {
        List<Member> children = null;
        switch (range) {
            case "20":
                children = member.getChildren();
                break;
            // Scope "30" returns the member's children with the member itself added.
            case "30":
                children = member.getChildren();
                children.add(member);
                break;
            case "40":
                children = ModelCacheServiceHelper.getChildren(member, false);
                break;
            case "50":
                children = ModelCacheServiceHelper.getChildren(member, true);
                break;
            case "60":
                children = ModelCacheServiceHelper.getBrother(0L, member, false);
                break;
            case "70":
                children = ModelCacheServiceHelper.getBrother(0L, member, true);
                break;
            case "90":
                children = ModelCacheServiceHelper.getDetailChildren(member);
                break;
            case "110":
                children = ModelCacheServiceHelper.getNotDetailChildren(member);
                break;
            default:
                break;
        }
        return children;
    }

    /**
     * 从页面缓存读取维度成员范围
     *
     * @return
     */
    private List getDimmensionRang() {
        // Each entry read from "dimRang" is a map with the keys "scope", "id" and "number". A
        // missing or empty value means no ranges.
        String memberlist = this.getPageCache().get("dimRang");
        if (StringUtils.isEmpty(memberlist))
            return new ArrayList<>();
        return SerializationUtils.fromJsonStringToList(memberlist, Map.class);
    }

    private Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }

    private String getDimId() {
        return setDimId();
    }

    protected abstract String setDimId();

    protected abstract String setDimNum();

    /**
     * 查询维度成员数据
     *
     * @return
     */
    private DynamicObjectCollection getDimDynamiObjectCollection(List<QFilter> dimFilters) {
        //根据过滤条件查询成员数据
        DynamicObjectCollection dynamicObjectCollection = queryDimensionMember(dimFilters.toArray(new QFilter[dimFilters.size()]));
        return dynamicObjectCollection;
    }

    /**
     * 根据条件查询成员维度数据
     *
     * @param qFilters
     * @return
     */
    private DynamicObjectCollection queryDimensionMember(QFilter... qFilters) {
        // The "level desc" sort is required: buildTree depends on children arriving before their
        // parents.
        return QueryServiceHelper.query(
                this.getClass().getName(),
                getDimensionMemberTreeModel(),
                "id,number,name,parent,level,isleaf,dimension,dseq,longnumber",
                qFilters,
                "level desc");
    }

    /**
     * 获取维度对应的成员树实体
     *
     * @return
     */
    private String getDimensionMemberTreeModel() {
        String dimNum = getDimensionNumber();
        return SysDimensionEnum.getMemberTreemodelByNumber(dimNum);

    }


    private void beforeInitTree(List<QFilter> dimFilter) {
        // This dimension-id filter is always appended, whatever filters the subclass added.
        dimFilter.add(new QFilter("dimension", "=", getDimId()));
    }

    /**
     * The combo gets one item with value "1", labelled with the subclass's dimension name. That
     * item is selected and the combo is disabled, so the user cannot change the dimension.
     */
    private void setDimensionCombo() {
        String comboName = setDimName();
        ComboEdit dimensioncombo = (ComboEdit) this.getView().getControl("dimensioncombo");
        List<ComboItem> comboItems = new ArrayList<>(16);
        comboItems.add(new ComboItem(new LocaleString(comboName), "1"));
        dimensioncombo.setComboItems(comboItems);
        this.getModel().setValue("dimensioncombo", "1");
        this.getView().setEnable(false, "dimensioncombo");
    }

    protected abstract void setDimFilter(List<QFilter> dimFilter);

    protected abstract boolean isNeedCutLeaf();

    protected abstract boolean selectNotLeaf();

    protected abstract String setDimName();


    //内部Node
    private class TreeNode {
        /**
         * 节点Id
         */
        private Long id;

        /**
         * 是否为叶子节点
         */
        private boolean isleaf;

        /**
         * 对应数据库中行的信息
         */
        private DynamicObject dynamicObject;
        /**
         * 父节点
         */
        private TreeNode parentNode = null;
        /**
         * 该节点目录下的所有子节点
         */
        private Map<Integer, TreeNode> childrenMap = new TreeMap<>();

        /**
         * A node created here as a parent placeholder has no DynamicObject until its own row
         * reaches init.
         */
        TreeNode(Long id, boolean isleaf) {
            this.id = id;
            this.isleaf = isleaf;
        }

        public void init(DynamicObject memberObject, HashMap<Long, TreeNode> idNodeMap) {
            // Reaching init attaches this node under its parent, creating and registering the
            // parent if it is not in the map yet. Children are keyed by dseq, so a later sibling
            // with the same dseq replaces the earlier one.
            long parent = (long) memberObject.getLong("parent");
            int dseq = memberObject.getInt("dseq");
            setDynamicObject(memberObject);
            TreeNode parentNode = idNodeMap.get(parent);
            if (parentNode == null) {
                parentNode = new TreeNode(parent, false);
                idNodeMap.put(parentNode.getId(), parentNode);
            }
            setParentNode(parentNode);
            this.getParentNode().getChildrenMap().put(dseq, this);
        }

        public Long getId() {
            return id;
        }

        public boolean isIsleaf() {
            return isleaf;
        }

        public DynamicObject getDynamicObject() {
            return dynamicObject;
        }

        public void setDynamicObject(DynamicObject dynamicObject) {
            this.dynamicObject = dynamicObject;
        }

        public TreeNode getParentNode() {
            return parentNode;
        }

        public void setParentNode(TreeNode parentNode) {
            this.parentNode = parentNode;
        }

        public Map<Integer, TreeNode> getChildrenMap() {
            return childrenMap;
        }

        public void setChildrenMap(Map<Integer, TreeNode> childrenMap) {
            this.childrenMap = childrenMap;
        }
    }

}
