/*
 * Drives a member-selection dialog that adds a custom-property tree and a range (scope) choice to
 * the base member tree dialog. Checking or clicking a node sorts it into one of three kinds: "A"
 * for dimension members, "B" for period variables and "C" for custom property values. Each picked
 * node becomes a row in the "entryentity" grid and an entry in a selected-members map kept in the
 * page cache. The rebuilt trees and step-loaded tree nodes read that map to show what is already
 * chosen. Property search walks custom property values forward or backward from the last hit and
 * wraps to the start when nothing further matches.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.tree.CusPropertyTreeBuilder;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Changes here are made after each super call, so this class only adds to or overrides what the
 * base dialog has already set up.
 */
public class MemberTreeRangeF7 extends MemberTreeF7 {

    @Override
    public void initialize() {
        super.initialize();

        // Enter in the property search box is routed back to this plugin, which ends up in
        // searchProperty through the base class's search handling.
        final Search search = this.getControl("propertysearch");
        if (search != null) {
            search.addEnterListener(this);
        }
        addClickListeners(new String[]{"propertyup", "propretydown"});

        final MemberF7Parameter _f7Param = getF7Parameter();

        final TreeView treeView = this.getControl("lefttree");
        if (treeView != null) {
            // The "cpn" custom property is forced to false in the control metadata before the tree
            // is used; the same is done for the property tree below.
            final Map<String, Object> properties = treeView.getCustomProperties();
            properties.put("cpn", false);
            this.getView().updateControlMetadata("lefttree", properties);
            // Multi-select is only ever turned off here, never turned on, so a tree already set to
            // single select by its metadata stays that way.
            if (!_f7Param.isMultiSelect()) {
                treeView.setMulti(_f7Param.isMultiSelect());
            }
        }


        // Both flags must hold before the property tree is wired up; initUI hides the tree and tab
        // under the opposite condition, so the two checks must stay in step.
        if (_f7Param.isShowCustomProperty() && _f7Param.canShowCustomProperty()) {
            final TreeView propertyTree = this.getControl("treeproperty");
            if (propertyTree != null) {
                final Map<String, Object> properties = propertyTree.getCustomProperties();
                properties.put("cpn", false);
                this.getView().updateControlMetadata("treeproperty", properties);
                if (!_f7Param.isMultiSelect()) {
                    propertyTree.setMulti(_f7Param.isMultiSelect());
                    // The node-click listener is registered only for single select, because
                    // treeNodeClick acts only when multi-select is off.
                    MemberTreeBuilder.registerNodeListener(propertyTree, this);
                }
                MemberTreeBuilder.registerNodeCheckListener(propertyTree, this);

                MemberTreeBuilder.registerQueryListener(propertyTree, this);
            }
        }
    }

    @Override
    protected void initUI() {
        super.initUI();

        final MemberF7Parameter f7Param = getF7Parameter();
        // Hiding and disabling the property tree and its tab together keeps the user from reaching
        // a tree that initialize never wired up.
        if (!f7Param.isShowCustomProperty() || !f7Param.canShowCustomProperty()) {
            this.getView().setEnable(Boolean.FALSE, "treeproperty", "tabproperty");
            this.getView().setVisible(Boolean.FALSE, "treeproperty", "tabproperty");
        }

        final ComboEdit showScope = this.getControl("showscope");

        // The scope choices come from the parameter, and setDefaultValue then picks a starting
        // value that is assumed to be among them.
        showScope.setComboItems(f7Param.getRangeItems());
        setDefaultValue(f7Param, "showscope");
        if (f7Param.isLockRangeSelect()) {
            this.getView().setEnable(Boolean.FALSE, "showscope");
        }
    }

    /**
     * Stores the range as its enum index in string form, since getShowRange later parses the combo
     * value back with Integer.parseInt. With no default range given, ONLY is used.
     */
    protected void setDefaultValue(final MemberF7Parameter f7Param, final String controlKey) {
        if (f7Param.getDefRangeValue() != null) {
            this.getModel().setValue(controlKey, String.valueOf(f7Param.getDefRangeValue().getIndex()));
        } else {
            this.getModel().setValue(controlKey, String.valueOf(RangeEnum.ONLY.getIndex()));
        }
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void init_base() {
        super.init_base();

        final MemberF7Parameter _f7Param = getF7Parameter();

        this.getModel().setValue("cbshowdisable", _f7Param.isShowDisable());
    }

    @Override
    protected void init_leftTree(MemberF7Parameter f7Param) {
        if (f7Param == null) {
            f7Param = getF7Parameter();
        }
        super.init_leftTree(f7Param);

        // The property tree is built here only under the same two flags that initialize and initUI
        // check.
        if (f7Param.isShowCustomProperty() && f7Param.canShowCustomProperty()) {
            final TreeView treeView = this.getControl("treeproperty");
            final CusPropertyTreeBuilder builder = CusPropertyTreeBuilder.get(f7Param);
            builder.buildTree(treeView, getPageCache());
        }
    }

    @Override
    protected void propertyChanged_view(PropertyChangedArgs evt) {
        // Any view-level property change also clears the chosen member range, so a range picked
        // under old settings is not kept.
        super.propertyChanged_view(evt);
        final F7CommonUtils utils = F7CommonUtils.get();
        utils.clearMemberRange(getView(), getModel(), getPageCache());
    }

    /**
     * 清空已选
     */
    @Override
    protected void clearSelected() {
        super.clearSelected();
        final MemberF7Parameter f7Param = getF7Parameter();
        // Resets the selected ids held in the parameter and writes the parameter back to the page
        // cache; without the write-back, the cached copy would still list the old selection.
        f7Param.setSelectIds(Collections.EMPTY_MAP);
        cacheF7Parameter(getPageCache(), f7Param);
    }

    @Override
    public void treeNodeCheck(final TreeNodeCheckEvent evt) {
        super.treeNodeCheck(evt);
        final boolean checked = evt.getChecked();
        final Object nodeId = evt.getNodeId();
        if (nodeId == null) {
            return;
        }

        if (evt.getSource() instanceof TreeView) {
            String type = F7CommonUtils.getDataType((TreeView) evt.getSource());
            // Locking on the plugin instance means the read, change and write of the cached
            // selection map happen as one step for this instance.
            synchronized (this) {
                final LinkedHashMap<String, Map<String, String>> selectedMembers = getSelectedIdsFromCache(getPageCache());
                if (checked) {
                    // 单选时，只能选择一个节点
                    final MemberF7Parameter f7Param = getF7Parameter();
                    // In single select a second check is refused with a tip once one entry is
                    // already in the map. A click handled by treeNodeClick clears the map first,
                    // so a click is not blocked this way.
                    if (!f7Param.isMultiSelect() && selectedMembers.size() >= 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u591a\u9009\uff0c\u8bf7\u786e\u8ba4\u3002", "MemberTreeRangeF7_0", "epm-eb-formplugin"), 500);
                        return;
                    }
                    // 如果已经被选择了，则直接返回
                    if (selectedMembers.containsKey(nodeId)) {
                        return;
                    }

                    final TreeView treeView = (TreeView) evt.getSource();
                    // The full node map, including its parent id, is taken from the tree's checked
                    // nodes. If the node is not found there, nothing is selected.
                    final List<Map<String, Object>> nodes = treeView.getTreeState().getCheckedNodes();
                    Map<String, Object> node = null;

                    for (Map<String, Object> _node : nodes) {
                        if (nodeId.equals(_node.get("id"))) {
                            node = _node;
                            break;
                        }
                    }
                    if (node != null) {
                        // A node recognized as a period variable overrides the tree's data type
                        // with "B", whichever tree it came from.
                        if (F7CommonUtils.isVar(node)) {
                            type = "B";
                        }
                        selectedNode(node, selectedMembers, type);
                    }

                } else {
                    unSelectedNode(nodeId, selectedMembers);
                }
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);

        final MemberF7Parameter f7Param = getF7Parameter();
        // Clicks are ignored in multi-select, where selection happens only through checkboxes.
        if (!f7Param.isMultiSelect()) {
            final String nodeId = (String) evt.getNodeId();
            if (StringUtils.isNotEmpty(nodeId)) {
                String type = F7CommonUtils.getDataType((TreeView) evt.getSource());
                synchronized (this) {
                    final LinkedHashMap<String, Map<String, String>> selectedMembers = getSelectedIdsFromCache(getPageCache());
                    //单选，只能选择一个节点
                    selectedMembers.clear();
                    // Only id and parent id are known from a click event, so a minimal node map is
                    // built to feed the same path a checkbox event uses.
                    Map<String, Object> node = new HashMap<>();
                    node.put("id", nodeId);
                    node.put("parentid", evt.getParentNodeId());
                    if (F7CommonUtils.isVar(node)) {
                        type = "B";
                    }
                    selectedNode(node, selectedMembers, type);
                }

            }
        }
    }

    /**
     * Turns a node into a SelectedMember by its kind and adds it. If the backing member or record
     * cannot be found, or the kind is not "A", "B" or "C", nothing is added.
     */
    private void selectedNode(final @NotNull Map<String, Object> node,
                              final @NotNull LinkedHashMap<String, Map<String, String>> selectedMembers,
                              final @NotNull String type) {
        switch (type) {
            case "A": {
                final Member member = getMember(node);
                if (member != null) {
                    final SelectedMember selectedMember = SelectedMember.of(member);
                    // Members and period variables take the range now shown in the scope combo.
                    // Property values always get ONLY, and selectedMember also locks their scope
                    // cell.
                    selectedMember.setScope(getShowRange().getIndex());
                    this.selectedMember(selectedMember, selectedMembers);
                }
                break;
            }
            case "B": {
                // 期间
                final DynamicObject var = getVar(node);
                if (var != null) {
                    final SelectedMember selectedMember = SelectedMember.of(var, "B");
                    selectedMember.setScope(getShowRange().getIndex());
                    this.selectedMember(selectedMember, selectedMembers);
                }
                break;
            }
            case "C": {
                final DynamicObject propertyValue = getPropertyValue(node);
                if (propertyValue != null) {
                    final SelectedMember selectedMember = SelectedMember.of(propertyValue, "C");
                    selectedMember.setScope(RangeEnum.ONLY.getIndex());
                    this.selectedMember(selectedMember, selectedMembers);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 成员范围
     *
     * @return 当前显示范围，未设置时为 ONLY
     */
    private RangeEnum getShowRange() {
        // An unset combo falls back to ONLY. A non-numeric value would throw from parseInt.
        final String showScope = (String) this.getModel().getValue("showscope");
        if (showScope != null) {
            return RangeEnum.getRangeByVal(Integer.parseInt(showScope));
        } else {
            return RangeEnum.ONLY;
        }
    }

    private Member getMember(final @NotNull Map<String, Object> node) {
        final IModelCacheHelper modelCacheHelper = getModelCache(getModelIdByCache(getPageCache()));
        final Dimension dimension = modelCacheHelper.getDimension(getDimensionIdByCache(getPageCache()));
        // The lookup first uses the parameter's view and then falls back to a lookup by id alone,
        // so a member missing from that view can still be found.
        Member member = dimension.getMember(getF7Parameter().getViewId(), IDUtils.toLong(node.get("id")));
        if (member == null) {
            member = dimension.getMember(IDUtils.toLong(node.get("id")));
        }
        return member;
    }

    private DynamicObject getVar(final @NotNull Map<String, Object> node) {
        final Long nodeId = IDUtils.toLong(node.get("id"));
        // Loads only id, name and number of the period variable; a missing record gives null,
        // which selectedNode skips.
        return BusinessDataServiceHelper.loadSingleFromCache(nodeId, "eb_periodvariable", "id,name,number");
    }

    private DynamicObject getPropertyValue(final @NotNull Map<String, Object> node) {
        final Long nodeId = IDUtils.toLong(node.get("id"));
        // The property's own id and number are loaded as well, beyond the value's id, name and
        // number.
        return BusinessDataServiceHelper.loadSingleFromCache(nodeId, "eb_custompropertyvalue", "id,name,number,property.id,property.number");
    }

    private void selectedMember(final @NotNull SelectedMember selectedMember,
                                final @NotNull LinkedHashMap<String, Map<String, String>> selectedMembers) {
        final MemberF7Parameter f7Param = getF7Parameter();

        // In single select every grid row is removed before the new one is added, so the grid
        // holds at most one row.
        if (!f7Param.isMultiSelect()) {
            this.getModel().deleteEntryData("entryentity");
        }

        final int rowIndex = this.getModel().createNewEntryRow("entryentity");
        this.getModel().setValue("memberid", selectedMember.getId(), rowIndex);
        this.getModel().setValue("name", selectedMember.getName(), rowIndex);
        // For EB callers the plain number is shown. Otherwise the display number is shown and the
        // plain number goes into "interior".
        if (f7Param.isEb()) {
            this.getModel().setValue("number", selectedMember.getNumber(), rowIndex);
        } else {
            this.getModel().setValue("number", selectedMember.getShowNumber(), rowIndex);
        }

        this.getModel().setValue("scope", String.valueOf(selectedMember.getScope()), rowIndex);
        // Types that RangeF7PropertyCataEnum does not know leave the row's type cell unset.
        final RangeF7PropertyCataEnum typeEnum = RangeF7PropertyCataEnum.of(selectedMember.getType());
        if (typeEnum != null) {
            this.getModel().setValue("type", typeEnum.getIndex(), rowIndex);
        }
        // 如果为属性，则禁止设置范围值
        if ("C".equals(selectedMember.getType()) || getF7Parameter().isLockRangeSelect()) {
            this.getView().setEnable(false, rowIndex, "scope");
        }

        // Level input only makes sense for level-based ranges. For example, a scope index that
        // maps to LEVEL enables "level", while ONLY leaves it disabled.
        final RangeEnum range = RangeEnum.getRangeByVal(selectedMember.getScope());
        this.getView().setEnable(range == RangeEnum.LEVEL || range == RangeEnum.LEVEL_EXCLUDE, rowIndex, "level");

        if (!f7Param.isEb()) {
            this.getModel().setValue("interior", selectedMember.getNumber(), rowIndex);
        }

        // The map is updated and cached only after the grid row is filled, so both stay in step
        // when this method succeeds.
        putSelectedMember(selectedMembers, selectedMember);
        cacheSelectMember(getPageCache(), selectedMembers);
    }

    /**
     * Removes every grid row whose member id matches the unchecked node, drops the node from the
     * selection map, clears a matching "parent" field and re-caches the map.
     */
    private void unSelectedNode(final @NotNull Object nodeId,
                                final @NotNull LinkedHashMap<String, Map<String, String>> selectedMembers) {
        final Long memberId = IDUtils.toLong(nodeId);
        // Indexes are collected first and deleted in one call afterwards, so deleting rows does
        // not shift positions during the scan.
        final Set<Integer> rowIndex = Sets.newHashSetWithExpectedSize(selectedMembers.size());
        final DynamicObjectCollection selMembers = this.getModel().getEntryEntity("entryentity");
        final int in = selMembers.size();
        for (int i = 0; i < in; i++) {
            final DynamicObject selMember = selMembers.get(i);
            if (selMember.getLong("memberId") == memberId) {
                rowIndex.add(i);
                // The key is removed using the string form of the id, the same form the map is
                // keyed by.
                selectedMembers.remove(IDUtils.toString(nodeId));
            }
        }
        if (!rowIndex.isEmpty()) {
            final int[] _rowIndex = rowIndex.stream().mapToInt(x -> x).toArray();
            this.getModel().deleteEntryRows("entryentity", _rowIndex);
        }


        // 清空具有父成员的值
        final IDataEntityProperty property = this.getModel().getProperty("parent");
        if (property != null) {
            final DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
            if (parent != null && parent.getLong("id") == IDUtils.toLong(nodeId)) {
                this.getModel().setValue("parent", null);
            }
        }
        cacheSelectMember(getPageCache(), selectedMembers);
    }

    @Override
    protected void treeStepLoad(final @NotNull TreeView treeView,
                                final @NotNull String nodeId) throws Exception {
        super.treeStepLoad(treeView, nodeId);

        // Only the property tree gets extra step loading here. The selected ids are passed so that
        // newly loaded children can show as already chosen.
        if ("treeproperty".equals(treeView.getKey())) {
            final Map<String, Map<String, String>> selectedMembers = getSelectedIdsFromCache(getPageCache());
            CusPropertyTreeBuilder.get(getF7Parameter())
                    .stepLoadTree(treeView,
                            Collections.singletonList(nodeId),
                            "CACHE_TREE_PROPERTY_NODE_DATA",
                            null,
                            IDUtils.toLongs(selectedMembers.keySet()),
                            getPageCache());
        }
    }


    @Override
    protected void showTree(final @NotNull MemberF7Parameter f7Param) {
        // 树形初始化，此时selectedMembers有可能已经存在数据
        final Map<String, Map<String, String>> selectedMembers = getSelectedIdsFromCache(getPageCache());
        final Set<Long> selectedMemberIds = IDUtils.toLongs(selectedMembers.keySet());

        final TreeView view = this.getControl("lefttree");
        MemberTreeBuilder.get(f7Param).buildTree(view, getPageCache(), selectedMemberIds);

        final TreeView propTree = this.getControl("treeproperty");
        CusPropertyTreeBuilder.get(f7Param).buildTree(propTree, getPageCache(), selectedMemberIds);
    }

    @Override
    protected void searchProperty(Search search, String searchText) {
        // Search from the search box always moves forward.
        searchProperty(searchText, true);
    }

    @Override
    protected void click_PropertySearchDown(EventObject evt) {
        final Search search = this.getControl("propertysearch");
        // The up and down buttons do nothing while the search box is empty.
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            searchProperty(search.getSearchKey(), true);
        }
    }

    @Override
    protected void click_PropertySearchUp(EventObject evt) {
        final Search search = this.getControl("propertysearch");
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            searchProperty(search.getSearchKey(), false);
        }
    }

    /**
     * Searches forward or backward from the last cached hit. If nothing lies beyond that hit, it
     * retries from the start (or end). A hit is cached, and its property and value nodes are
     * loaded into the property tree with the value as the focus node. No hit shows a tip and
     * clears the cached position, so the next search starts over.
     */
    private void searchProperty(String searchText, boolean hasDown) {
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-searchProperty.");
        final MemberF7Parameter _f7Param = getF7Parameter();
        final Map<String, Object> currPropertyValue = getSearchPropertyByCache(getPageCache());
        final List<Object> propertyIds = queryProperty(_f7Param);

        // 从当前位置之后查不到时，从头重新查找
        DynamicObject propValue = queryPropertyValue(propertyIds, currPropertyValue, searchText, hasDown);
        // The retry runs only when a current position existed. A search that already began from
        // scratch is not repeated.
        if (propValue == null && currPropertyValue != null) {
            propValue = queryPropertyValue(propertyIds, null, searchText, hasDown);
        }

        if (propValue != null) {
            final String propertyId = propValue.getString("property.id");
            final String propValueId = propValue.getString("id");
            cacheSearchPropertyTree(getPageCache(), propValue);

            final TreeView propView = this.getControl("treeproperty");
            if (propView != null) {
                final Map<String, Map<String, String>> selectedMembers = getSelectedIdsFromCache(getPageCache());
                try {
                    CusPropertyTreeBuilder.get(getF7Parameter()).stepLoadTree(propView,
                            CollectionUtils.asList(new String[]{propertyId, propValueId}),
                            "CACHE_TREE_PROPERTY_NODE_DATA",
                            propValueId,
                            IDUtils.toLongs(selectedMembers.keySet()),
                            getPageCache());
                } catch (Exception e) {
                    // A tree-loading failure is only logged. The hit stays cached, so the next
                    // search still moves on from it.
                    log.error("stepLoadTree-error", e);
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u672a\u627e\u5230\u5339\u914d\u9879", "MemberSingleTreeF7_2", "epm-eb-formplugin"), 1000);

            clearSearchPropertyCache(getPageCache());
        }

        stats.addInfo("end-searchProperty.");
        log.info(stats.toString());
    }


    /**
     * Takes the primary keys of this model's and dimension's custom properties, sorted by number
     * and limited to 100. Values of any property past that limit are never searched.
     */
    private List<Object> queryProperty(MemberF7Parameter f7Param) {
        final QFBuilder builder = new QFBuilder();
        builder.add("model", "=", f7Param.getModelId());
        builder.add("dimension", "=", f7Param.getDimensionId());
        return QueryServiceHelper.queryPrimaryKeys("eb_customproperty", builder.toArray(), "number", 100);
    }

    /**
     * Returns the single next match, or null when there are no properties or no match. Values are
     * ordered by property sequence, then number.
     */
    private DynamicObject queryPropertyValue(List<Object> propertyIds, Map<String, Object> currPropertyValue, String searchText, boolean hasDown) {
        if (propertyIds == null || propertyIds.isEmpty()) {
            return null;
        }

        final QFBuilder builder = new QFBuilder();
        builder.add("property", "in", propertyIds);
        // Going down keeps rows strictly after the current one in that order. For example, from
        // dseq 2 and number "P05", it keeps dseq 2 with a number after "P05", and any row with
        // dseq 3 or higher. Going up mirrors this with strictly earlier rows.
        if (currPropertyValue != null) {
            final int propertySeq = (Integer) currPropertyValue.get("property.dseq");
            final String propValNumber = (String) currPropertyValue.get("number");
            if (hasDown) {
                QFilter equalsFilter = new QFilter("property.dseq", "=", propertySeq).and("number", ">", propValNumber);
                QFilter largeFilter = new QFilter("property.dseq", ">", propertySeq);
                equalsFilter.or(largeFilter);
                builder.add(equalsFilter);
            } else {
                QFilter equalsFilter = new QFilter("property.dseq", "=", propertySeq).and("number", "<", propValNumber);
                QFilter lessFilter = new QFilter("property.dseq", "<", propertySeq);
                equalsFilter.or(lessFilter);
                builder.add(equalsFilter);
            }
        }
        // The text may appear anywhere in either the number or the name; it is placed into the
        // like pattern as typed.
        builder.add(new QFilter("number", "like", "%" + searchText + "%").or("name", "like", "%" + searchText + "%"));
        // Going up sorts both keys in descending order, so the single row returned is the nearest
        // earlier match rather than the first one overall.
        String order = hasDown ? "property.dseq,number" : "property.dseq desc,number desc";
        final DynamicObjectCollection values = QueryServiceHelper.query("eb_custompropertyvalue",
                "id,number,name,property.id,property.number,property.dseq", builder.toArray(), order, 1);

        return values != null && !values.isEmpty() ? values.get(0) : null;
    }
}
