/*
 * Runs a multi-select member picker that can switch between two layouts: an internal-company
 * layout with a left tree of group members and a bill list of leaf members, and the standard
 * member tree. The layout is chosen from the "sign" custom parameter via isICBoolean and the
 * "radio" field, and modelId is read from the parent page's cache before any filter or tree query
 * uses it. Chosen members land in an entry grid, where they can be seeded from the parent page,
 * reordered with the move buttons, and returned to the parent on OK. When permission control is
 * requested and the user lacks rights on every top child, level-based range options are removed
 * from the combo fields.
 */
package kd.epm.eb.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.Close;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.tree.AbstractTreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.model.utils.ICEntityTreeBuilder;

public class MultipleMemberF7TemPlugin extends MultipleMemberF7BasePlugin {

    /**
     * Key of the left tree control that lists the non-leaf internal-company members.
     */
    private static final String TREELEFT = "treeleft";
    /**
     * Page-cache key under which the id of the last clicked tree node is stored as serialized
     * bytes.
     */
    private static final String TREELEFTNODECLICK = "treeleftnodeclick";
    private static final String BILLLISTAP = "billlistap";
    public final static String MEMRANGDECOMBO = "memrangdecombo";
    /**
     * Stays 0 until initModelId finds a non-empty "KEY_MODEL_ID" in the parent page cache, and
     * keeps its last value when that entry is empty.
     */
    private long modelId = 0;

    /**
     * Combo item values that removeLevelItems strips from every field in RANGE_LIST.
     */
    private final static List<String> LEVEL_LIST = new ArrayList<>(Arrays.asList("60","70"));
    /**
     * Combo fields whose items are pruned when the user lacks permission on part of the dimension.
     */
    private final static List<String> RANGE_LIST = new ArrayList<>(Arrays.asList(MEMRANGDECOMBO, "filltypevalue1", "filltypevalue2"));

    @Override
    public void initialize() {
        super.initialize();
        TreeView tree = (TreeView) this.getView().getControl(TREELEFT);
        BillList billList = (BillList) getControl(BILLLISTAP);
        //下发数据keyword
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        // Both listeners are wired only in internal-company mode, so the standard layout keeps the
        // base plugin's list behaviour.
        if (isICBoolean(sign)) {
            // Runs whenever the bill list queries its data, so the tree selection still applies
            // after paging or refresh.
            billList.addSetFilterListener(new SetFilterListener() {
                @Override
                public void setFilter(SetFilterEvent event) {
                    String serial = getPageCache().get(TREELEFTNODECLICK);
                    // Refreshes modelId from the parent page before it goes into either filter.
                    initModelId();
                    if (StringUtils.isNotEmpty(serial)) {
                        long id = (long) ObjectSerialUtil.deSerializedBytes(serial);
                        DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "epm_icmembertree", "number");
                        String number = dy == null ? "" : dy.getString("number");
                        QFilter qFilter = new QFilter("model", "=", modelId);
                        // The "!" after the number limits the match to members below the clicked
                        // node. For example, node "G01" matches the long number "Root!G01!C001",
                        // and the or-branch below also brings in the member whose number is
                        // exactly "G01".
                        qFilter.and(new QFilter("longnumber", "like", "%" + number + "!" + "%"));
                        qFilter.and(new QFilter("isleaf", "=", true));
                        qFilter.or(new QFilter("number", "=", number).and(new QFilter("model", "=", modelId)));
                        event.getQFilters().add(qFilter);
                    } else {
                        QFilter qFilter = new QFilter("model", "=", modelId);
                        // With no node clicked, existing filters are cleared so only the model
                        // condition applies.
                        event.getQFilters().clear();
                        event.getQFilters().add(qFilter);
                    }
                    event.setOrderBy("longnumber");
                }
            });
            tree.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    // treenodeClick stores the node id and sets the filter before refresh makes
                    // the list query again through the filter listener above.
                    treenodeClick(tree);
                    billList.refresh();
                }
            });
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the four reorder buttons so their clicks reach the click method below.
        this.addClickListeners(new String[]{"btntop", "btnup", "btndown", "btnbottom"});
    }

    /**
     * Puts the focused node's id in the page cache and applies the same subtree filter that the
     * setFilter listener rebuilds from that cache.
     */
    private void treenodeClick(TreeView tree) {
        //获取树节点选中状态
        TreeView.TreeState state = tree.getTreeState();
        BillList billList = (BillList) getControl(BILLLISTAP);
        //获取选中节点
        if (null != state.getFocusNode()) {
            // The tree node id arrives as a String and must parse as a long, otherwise parseLong
            // throws.
            long id = Long.parseLong((String) state.getFocusNode().get("id"));
            initModelId();
            this.getPageCache().put(TREELEFTNODECLICK, ObjectSerialUtil.toByteSerialized(id));
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "epm_icmembertree", "number");
            // If the member cannot be loaded, the number is empty and the pattern becomes "%!%".
            // That matches any leaf whose long number contains "!".
            String number = dy == null ? "" : dy.getString("number");
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and(new QFilter("longnumber", "like", "%" + number + "!" + "%"));
            qFilter.and(new QFilter("isleaf", "=", true));
            qFilter.or(new QFilter("number", "=", number).and(new QFilter("model", "=", modelId)));
            billList.setFilter(qFilter);
        } else {
            // This branch does not call initModelId, so it uses whatever modelId was last loaded.
            QFilter qFilter = new QFilter("model", "=", modelId);
            billList.setFilter(qFilter);
        }
        billList.setOrderBy("longnumber");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Entry rows can come from two sources: the parent cache entry keyed by sign, or the
        // parent's "parentSelectedParam" string. The second is used only when the first is absent
        // and sign starts with "row".
        super.afterCreateNewData(e);
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        // Assumes the form was opened from a parent view whose page cache carries the handoff
        // data.
        IPageCache parentPageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        //外部下发时，填充数据
        initModelId();
        if (parentPageCache.get(sign) != null) {
            // The cached JSON is a list of maps with the keys id, number, name, scope and pid, and
            // each map becomes one entry row.
            List<Map<String, String>> membColl = SerializationUtils.fromJsonString(parentPageCache.get(sign), List.class);
            IDataModel model = this.getModel();
            int index = 0;
            for (Map<String, String> map : membColl) {
                index = model.createNewEntryRow(entryentity);
                model.setValue(mid, map.get("id"), index);
                model.setValue(mnum, map.get("number"), index);
                model.setValue(mname, map.get("name"), index);
                model.setValue(filltypevalue, map.get("scope"), index);
                model.setValue(pid, map.get("pid"), index);
            }
            //填充数据 如果存在上一级，动态切换成高级过滤模式
            if (membColl.size() > 0 && membColl.get(0).get("pid") != null && kd.bos.dataentity.utils.StringUtils.isNotEmpty(membColl.get(0).get("pid").trim())) {
                this.getModel().setValue("radio", 20);
                refrushMember();
                this.getPageCache().remove("membername");
            }
        }
        setICEntityVisual(sign);

        // Fallback seeding applies only to "row…" signs with no list cached under sign and a
        // non-empty "parentSelectedParam".
        if (sign != null && ((parentPageCache.get(sign)) == null) && sign.startsWith("row") && !kd.bos.dataentity.utils.StringUtils.isEmpty(parentPageCache.get("parentSelectedParam"))) {
            String entity = FromFieldKeyToFormIdentity(sign);
           String parentSelectedParam = parentPageCache.get("parentSelectedParam");
            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(parentSelectedParam)) {
                Map<String,Object> temp = getSelected(parentSelectedParam,entity);
               DynamicObjectCollection membColl = (DynamicObjectCollection)temp.get("dimensions");
                Map<String,String> scope = (Map<String,String>) temp.get("scope");
                IDataModel model = this.getModel();
                int index = 0;
                for (DynamicObject map : membColl) {
                    index = model.createNewEntryRow(entryentity);
                    model.setValue(mid, map.get("id"), index);
                    model.setValue(mnum, map.get("number"), index);
                    model.setValue(mname, map.get("name"), index);
                    // The id is turned into a String because getSelected keys the scope map by the
                    // id text taken from the split parameter.
                    model.setValue(filltypevalue, scope.get(map.get("id")+""), index);
                    // Rows seeded this way always get pid 1.
                    model.setValue(pid, 1, index);
                }
            }
        }
        //查询到的普通维度过滤模式带级次
        setDefaultComboEdit();
    }


    /**
     * Removes the level range options only when all three hold: permission control is requested,
     * the dimension is in the permission list, and checkDimPerm finds a top child without
     * permission.
     */
    private void setDefaultComboEdit() {
        //判断是否启用权限控制维度切换
        String isNeedPerm = (String) this.getView().getFormShowParameter().getCustomParam("needPermission");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(isNeedPerm)) {
            return;
        }

        //判断是否存在维度视图中
        if (!isDimInPermList()) {
            return;
        }

        //计算是否维度根节点子节点全部是有权限成员，有为true，无为false
        if (!checkDimPerm()) {
            removeLevelItems();
        }
    }

    //计算是否维度根节点子节点全部是有权限成员，有为true，无为false
    private boolean checkDimPerm() {
        // Reads the root node JSON and dimension id that are cached on this page. The root is
        // parsed before the administrator shortcut, so "treeroot" must be present.
        String rootCache = this.getPageCache().get("treeroot");
        String entityName = getEntityName();
        Long dimensionId = Convert.toLong(this.getPageCache().get("dimension"), 0L);
        TreeNode root = SerializationUtils.fromJsonString(rootCache, TreeNode.class);
        String rootUsr = this.getPageCache().get("rootuser");
        //管理员直接返回true
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(rootUsr) && "true".equals(rootUsr)) {
            return true;
        }

        //维度子节点id 集合
        List<Long> childIds = getNodeChildIdsById(new ArrayList<>(Collections.singleton(root.getId())), entityName);

        //有权限的维度成员id 集合
        Set<Long> permMemberList = getBaseViewHasPermMemberIds(entityName, dimensionId);
        // Returns true only if every collected id, root included, is among the ids the user has
        // permission on.
        if (permMemberList.containsAll(childIds)) {
            return true;
        }

        return false;
    }

    //维度没有全部权限时，默认过滤模式去掉级次过滤
    private void removeLevelItems() {
        for (String key : RANGE_LIST) {
            ComboEdit edit = (ComboEdit) getControl(key);
            ComboProp prop = (ComboProp) edit.getProperty();
            List<ValueMapItem> items = prop.getComboItems();
            List<ComboItem> newItems = new ArrayList<>(16);
            ComboItem comboItem = null;
            for (ValueMapItem item : items) {
                if (!LEVEL_LIST.contains(item.getValue())) {
                    comboItem = new ComboItem(item.getName(), item.getValue());
                    newItems.add(comboItem);
                }
            }
           edit.setComboItems(newItems);
        }
    }

    /**
     * Parses a full-width-comma list of "id_value" pairs. For example, "5_a，6_b" gives the ids [5,
     * 6] and the scope {5: a, 6: b}. It then queries id, number and name for those ids from the
     * given entity. Each item must contain "_", otherwise params[1] throws.
     */
    private Map<String,Object> getSelected(String parentSelectedParam,String entity){
        //组装id与维度成员成员名称
        String[] cache_Param = parentSelectedParam.split("，");
        /** 键，id。值，level */
        List<String> ids = new ArrayList<>(cache_Param.length);
        Map<String,String>  scope = new HashMap<>(cache_Param.length);
        for (String id : cache_Param) {
            String[] params = id.split("_");
            // A duplicate id keeps its last value in scope but is added to ids twice.
            scope.put(params[0], params[1]);
            ids.add(params[0]);
        }
        DynamicObjectCollection dimensions = QueryServiceHelper.query(entity, "id,number,name", new QFilter[]{new QFilter("id", "in", ids)});
        Map<String,Object> result = new HashMap<>(16);
        result.put("scope", scope);
        result.put("dimensions",dimensions);

        return result;
    }
    /**
     * Maps a field key to its member-tree entity by substring, checked in order. For example,
     * "rowaccountbefore" resolves to the account tree before the "dim" test is reached. It returns
     * null when nothing matches.
     */
    private String FromFieldKeyToFormIdentity(String fieldKey){
            if (fieldKey.contains("accountbefore")) {
                return "epm_accountmembertree";
            }
            if (fieldKey.contains("changetypebefore")) {
                return "epm_changetypemembertree";
            }
            if (fieldKey.contains("dim")) {
                return "epm_userdefinedmembertree";
            }
            return null;
    }


    /**
     * Internal-company mode builds the left tree and shows the split tree-and-list container in
     * place of the member tree and its panel. Otherwise the reverse is shown.
     */
    private void setICEntityVisual(String sign){

        if (isICBoolean(sign)) {
            initLeftTree();
            this.getView().setVisible(false, new String[]{"membertreeap"});
            this.getView().setVisible(true, new String[]{"splitcontainerap1"});
            this.getView().setVisible(false, new String[]{"flexpanelap31"});
        } else {
            this.getView().setVisible(true, new String[]{"membertreeap"});
            this.getView().setVisible(false, new String[]{"splitcontainerap1"});
            this.getView().setVisible(true, new String[]{"flexpanelap31"});
        }
    }

    /**
     * Because of short-circuiting, a null sign returns false without reaching the final contains.
     * For example, "rowcompany" is true, but "mycompany" is false even though it contains
     * "company".
     */
    private boolean isICBoolean(String sign){
        return (sign != null && (sign.startsWith("epm_icmembertree") || sign.contains(SysDimensionEnum.InternalCompany.getNumber()) ||
                sign.contains("mapdiminternalcompany") || sign.contains("company"))) && !sign.contains("mycompany");
    }

    /**
     * Reads the model id that the parent page stored as text. A non-numeric value makes parseLong
     * throw.
     */
    private void initModelId() {
        IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        String str = pageCache.get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(str)) {
            modelId = Long.parseLong(str);
        }
    }

    /**
     * Queries only non-leaf members of the current model for the tree, and returns without
     * touching the list when the builder yields no root.
     */
    public void initLeftTree() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelId));
        qfBuilder.add(new QFilter("isleaf", "=", false));
        DynamicObjectCollection doc = QueryServiceHelper.query("epm_icmembertree",
                "id,name,number,parent,isleaf,0 as storagetype", qfBuilder.toArray());
        //构造树
        AbstractTreeNode root = (AbstractTreeNode) ICEntityTreeBuilder.getICEntityTreeNode(doc);
        if (null == root) {
            return;
        }
        TreeView tree = (TreeView) this.getControl(TREELEFT);
        // Clears the old nodes first so that a rebuild, for example after radio returns to 10,
        // does not duplicate the tree.
        tree.deleteAllNodes();
        buildLeftTree(root);
        BillList billList = (BillList) getControl(BILLLISTAP);
        // The initial list shows every leaf member of the model until a tree node is clicked.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("isleaf", "=", true));
        billList.setFilter(qFilter);
        billList.refresh();
    }

    /**
     * Turns the member hierarchy into view tree nodes through TreeModel.
     */
    protected void buildLeftTree(AbstractTreeNode<Object> root) {
        TreeView tree = (TreeView) this.getControl(TREELEFT);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            TreeNode nodeRoot = treemodel.buildEntryTree(tree);
            // First marks nodes down to depth 999 as closed, then the level-0 pass reopens the
            // top, so the tree opens collapsed below the root.
            nodeRoot.iterate(999, (v) -> v.setIsOpened(Boolean.valueOf(false)));
            nodeRoot.iterate(0, (v) -> v.setIsOpened(Boolean.valueOf(true)));
            if (root.getChildren() == null) {
                return;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Radio is read on every property change, so the form must always hold a String value in
        // it.
        String val = (String) this.getModel().getValue("radio");
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        switch (key) {
            case "radio":
                // Value "10" restores whichever layout the sign calls for, and any other value
                // forces the standard member tree.
                if (val.equals("10")) {
                    setICEntityVisual(sign);
                } else {
                    this.getView().setVisible(true, new String[]{"membertreeap"});
                    this.getView().setVisible(false, new String[]{"splitcontainerap1"});
                    this.getView().setVisible(true, new String[]{"flexpanelap31"});
                }
                break;
        }
        super.propertyChanged(e);
    }

    @Override
    public void click(EventObject evt) {
        // Runs before the button is handled so later logic sees the current tab.
        setCurrentTabPage();
        String key = ((Control) evt.getSource()).getKey();
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        String val = (String) this.getModel().getValue("radio");

        if (key.equals("addoneb") || key.equals("addallb")) {
            if (isICBoolean(sign)) {
                // In internal-company mode with radio "10", adding uses the bill list rows. The
                // method returns early, so super.click does not add them a second time.
                if (val.equals("10")) {
                    IDataModel model = this.getModel();
                    DynamicObjectCollection doc = model.getEntryEntity(entryentity);
                    String mlist = (String) this.getPageCache().get("memberlist");
                    // The return value is not kept here. The call still throws KDBizException when
                    // the list gives no rows, which stops the add before MoveMember runs.
                    this.getSelectMembers(mlist, key);
                    MoveMember(mlist, key, model, doc, val);
                    return;
                }
            }
        } else if (key.equals("btntop")) {
            moveTop();
        } else if (key.equals("btnup")) {
            moveUp();
        } else if (key.equals("btndown")) {
            moveDown();
        } else if (key.equals("btnbottom")) {
            moveBottom();
        } else if (key.equals("btnok") && isModelOlap()) {
            DynamicObjectCollection doc = this.getModel().getEntryEntity(entryentity);
            if (doc.size() == 0) {
                this.getView().showMessage(ResManager.loadKDString("请至少选中一条数据。", "MultipleMemberF7TemPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
            this.getView().returnDataToParent(doc);
            // Flags on the current thread that the form closed through OK. beforeDoOperation sets
            // a separate "close" flag for the Close operation.
            ThreadCache.put("okbtn", true);
            this.getView().close();
        }
        // Still reached after the OK branch and every move button, so base handling also sees
        // those clicks.
        super.click(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Close) {
            ThreadCache.put("close", Boolean.valueOf(true));
        }
    }

    /**
     * Assumes "membermodel" is cached on the page, since startsWith is called on it directly.
     */
    @Override
    protected List<Map<String, String>> getSelectMembers(String mlist, String key) {
        String val = (String) this.getModel().getValue("radio");
        if (getPageCache().get("membermodel").startsWith("epm_icmembertree") && val.equals("10")) {
            List<Map<String, String>> selectMemList = getMemberList(key);
            if (selectMemList != null && selectMemList.size() > 0) {
                return selectMemList;
            } else {
                // An empty or null result from getMemberList is turned into a user-facing business
                // error.
                throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "MultipleMemberF7TemPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            return super.getSelectMembers(mlist, key);
        }
    }

    /**
     * For each id in order, adds the id and its direct children within the current model, skipping
     * the member numbered "RatePreset". The list's contains check removes duplicates while keeping
     * first-seen order.
     */
    protected List<Long> getNodeChildIdsById(List<String> ids, String entityName) {
        List<Long> memberIds = new ArrayList<Long>(16);
        for (String idStr : ids) {
            // Each id must be numeric text, otherwise parseLong throws.
            Long id = Long.parseLong(idStr);
            if (!memberIds.contains(id)) {
                memberIds.add(id);
            }
            QFilter qf1 = new QFilter("parent", "=", id);
            QFilter qf2 = new QFilter("model", "=", modelId);
            QFilter qf3 = new QFilter("number", "!=", "RatePreset");
            DynamicObjectCollection members = QueryServiceHelper.query(entityName, "id", new QFilter[]{qf1, qf2, qf3});
            if (members != null) {
                for (DynamicObject member : members) {
                    Long memberId = member.getLong("id");
                    if (!memberIds.contains(memberId)) {
                        memberIds.add(memberId);
                    }
                }
            }
        }
        return memberIds;
    }

    /**
     * Returns null outside internal-company mode with radio "10". Otherwise, "addoneb" gives only
     * the selected list rows and any other key gives every row of the list's current row
     * collection.
     */
    protected List<Map<String, String>> getMemberList(String key) {
        String val = (String) this.getModel().getValue("radio");
        if (getPageCache().get("membermodel").startsWith("epm_icmembertree") && val.equals("10")) {
            //获取单据列表上的ID值
            BillList billList = (BillList) getControl(BILLLISTAP);
            ListSelectedRowCollection lc = billList.getCurrentListAllRowCollection();
            Set<Long> ids = new HashSet<Long>(16);
            for (ListSelectedRow selectedRow : lc) {
                // Primary keys are cast to Long, so the list entity must use long keys.
                ids.add((Long) selectedRow.getPrimaryKeyValue());
            }
            //组装查询条件
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter("id", "in", ids));
            String selectFields = "id,name,number,parent,0 as storagetype,longnumber";
            DynamicObjectCollection dcs = QueryServiceHelper.query("epm_icmembertree", selectFields, qfBuilder.toArray());
            //获取单据ID与名称
            List<Map<String, String>> billMemList = getMemberList(dcs, "id", "number", "name", "parent", null);

            List<Map<String, String>> selectmemberlist = new ArrayList<Map<String, String>>(16);
            if ("addoneb".equals(key)) {
                ListSelectedRowCollection lc2 = billList.getSelectedRows();
                Set<Long> selectIds = new HashSet<Long>(16);
                for (ListSelectedRow selectedRow : lc2) {
                    selectIds.add((Long) selectedRow.getPrimaryKeyValue());
                }
                // A fresh builder is needed so the selected-ids filter does not pile onto the
                // all-rows filter above.
                qfBuilder = new QFBuilder();
                qfBuilder.add(new QFilter("id", "in", selectIds));
                dcs = QueryServiceHelper.query("epm_icmembertree", selectFields, qfBuilder.toArray());
                selectmemberlist = getMemberList(dcs, "id", "number", "name", "parent", null);
            } else {
                selectmemberlist = billMemList;
            }
            return selectmemberlist;
        }
        return null;
    }

    @Override
    protected  String getPresetMemberOrder() {
        // Member lists in this picker are sorted by long number, matching the order applied to the
        // bill list.
        return "longnumber";
    }

    /**
     * Moves the focused row of "entryentity1" to the top by deleting it and reinserting the same
     * object at index 0, then selects it. For example, focus 3 ends up at 0, and row 0 or no focus
     * (-1) does nothing.
     */
    protected void moveTop() {
        EntryGrid entry = (EntryGrid) this.getControl("entryentity1");
        if (entry == null) {
            return;
        }
        int rowIndex = entry.getEntryState().getFocusRow();
        if (rowIndex > 0) {
            DynamicObjectCollection objs = this.getModel().getEntryEntity("entryentity1");
            if (objs == null) {
                return;
            }
            DynamicObject obj = objs.get(rowIndex);
            if (obj == null) {
                return;
            }
            this.getModel().deleteEntryRow("entryentity1", rowIndex);
            this.getModel().createNewEntryRow("entryentity1", 0, obj);
            entry.selectRows(0);
        }
    }

    protected void moveUp() {
        EntryGrid entry = (EntryGrid) this.getControl("entryentity1");
        if (entry == null) {
            return;
        }
        int rowIndex = entry.getEntryState().getFocusRow();
        if (rowIndex > 0) {
            DynamicObjectCollection objs = this.getModel().getEntryEntity("entryentity1");
            if (objs == null) {
                return;
            }
            DynamicObject obj = objs.get(rowIndex);
            if (obj == null) {
                return;
            }
            this.getModel().deleteEntryRow("entryentity1", rowIndex);
            // The delete shifts later rows up, so inserting at rowIndex - 1 swaps the row with its
            // upper neighbour. For example, 3 becomes 2.
            this.getModel().createNewEntryRow("entryentity1", rowIndex - 1, obj);
            entry.selectRows(rowIndex - 1);
        }
    }

    protected void moveDown() {
        EntryGrid entry = (EntryGrid) this.getControl("entryentity1");
        if (entry == null) {
            return;
        }
        int rowIndex = entry.getEntryState().getFocusRow();
        if (rowIndex >= 0) {
            DynamicObjectCollection objs = this.getModel().getEntryEntity("entryentity1");
            if (objs == null) {
                return;
            }
            // The last row cannot move down. For example, with 5 rows and focus 4 nothing happens,
            // while focus 2 moves to 3.
            if (rowIndex < objs.size() - 1) {
                DynamicObject obj = objs.get(rowIndex);
                if (obj == null) {
                    return;
                }
                this.getModel().deleteEntryRow("entryentity1", rowIndex);
                this.getModel().createNewEntryRow("entryentity1", rowIndex + 1, obj);
                entry.selectRows(rowIndex + 1);
            }
        }
    }

    protected void moveBottom() {
        EntryGrid entry = (EntryGrid) this.getControl("entryentity1");
        if (entry == null) {
            return;
        }
        int rowIndex = entry.getEntryState().getFocusRow();
        if (rowIndex >= 0) {
            DynamicObjectCollection objs = this.getModel().getEntryEntity("entryentity1");
            if (objs == null) {
                return;
            }
            if (rowIndex < objs.size() - 1) {
                DynamicObject obj = this.getModel().getEntryRowEntity("entryentity1", rowIndex);
                if (obj == null) {
                    return;
                }
                this.getModel().deleteEntryRow("entryentity1", rowIndex);
                // The call without an index appends the row. Delete plus append leaves the row
                // count unchanged, so size minus one is the moved row's new index.
                this.getModel().createNewEntryRow("entryentity1", obj);
                entry.selectRows(objs.size() - 1);
            }
        }
    }
}
