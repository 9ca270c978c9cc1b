/*
 * Drives a dialog for choosing dimension members with a range: the user builds a list in the
 * "entryentity" grid, sets a scope, level and exclude flag on each row, and returns the list to
 * the caller on submit. Settings come from a MemberF7Parameter held in the page cache, which is
 * reloaded when its cached version changes. A second page-cache map, keyed by member id, holds
 * each member's choices under "sc", "le" and "ex". The property-change handlers write to that map,
 * removal deletes from it and from the parameter's select ids, and submit reads it in grid row
 * order. The grid search starts from the row index cached under "CACHE_LIST_ROW_INDEX", which row
 * clicks and successful searches update.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractRangeF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IF7Base;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;
import kd.epm.eb.formplugin.memberf7.newf7.face.ITreeCache;

import org.jetbrains.annotations.NotNull;

/**
 * description 范围性的成员选择
 */
public class MemberRangeF7 extends AbstractRangeF7 implements IMemberF7Parameter, ITreeCache, IF7Base, ISelectedF7Cache {


    /**
     * Parameter held by this plugin instance; getF7Parameter reuses it until the page cache
     * reports a different version.
     */
    private MemberF7Parameter f7Parameter = null;


    /**
     * The held parameter is dropped when the page cache's version string differs from its own
     * version. Example: held version 3 and cached "4" gives a reload; a null cached version keeps
     * the held object. On reload it is read from the page cache, or created empty if absent, and
     * only then are check() and loadData() run.
     */
    protected MemberF7Parameter getF7Parameter() {
        if (f7Parameter != null) {
            String version = getF7ParamVersion(getPageCache());
            if (version != null && Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0) {
                f7Parameter = null;
            }
        }
        if (f7Parameter == null) {
            f7Parameter = getF7FromCache(getPageCache());
            if (f7Parameter == null) {
                f7Parameter = new MemberF7Parameter();
            }
            f7Parameter.check();
            f7Parameter.loadData();
        }
        return f7Parameter;
    }

    /**
     * Model cache helper built on first use and shared by later calls.
     */
    private IModelCacheHelper modelCacheHelper = null;


    /**
     * The modelId is used only when no helper is held yet or reBuilder is true; otherwise the held
     * helper is returned whatever id is passed.
     */
    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean reBuilder) {
        if (modelCacheHelper == null || reBuilder) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }


    /**
     * Loads the parameter straight from the view and page cache, without the version comparison
     * done in getF7Parameter, then puts the dimension name into the caption label.
     */
    @Override
    public void initialize() {
        super.initialize();
        f7Parameter = loadF7Parameter(this.getView(), this.getPageCache());
        Label caption = this.getControl("caption");
        if (caption != null && f7Parameter != null) {
            caption.setText(ResManager.loadResFormat("%1维度成员", "MemberListF7_3", "epm-eb-formplugin", f7Parameter.getDimensionName()));
        }
    }

    /**
     * Scope choices and the visibility of the level and exclude columns come from the parameter;
     * the interior column is hidden only when isEb() is true.
     */
    @Override
    protected void initUI(EventObject e) {
        MemberF7Parameter f7Param = this.getF7Parameter();
        ComboEdit rangeEdit = this.getControl("scope");
        rangeEdit.setComboItems(f7Param.getRangeItems());
        this.getView().setVisible(f7Param.isShowLevel(), new String[]{"level"});
        this.getView().setVisible(f7Param.isShowExclude(), new String[]{"exclude"});

        if (f7Param.isEb()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"interior"});
        }

    }


    /**
     * No extra display work is done at this stage.
     */
    @Override
    protected void showUI() {
    }


    /**
     * Rows for preselected members are added to the grid only when the parameter carries a
     * non-empty list of select ids.
     */
    @Override
    protected void initData() {
        MemberF7Parameter f7Param = this.getF7Parameter();
        if (f7Param != null && CollectionUtils.isNotEmpty(f7Param.getSelectIds())) {
            F7CommonUtils.get().addMember(this.getView(), this.getModel(), this.getPageCache(),
                    f7Param.getSelectedData(), f7Param.getModelId(), f7Param.getDimensionId(), f7Param.getViewId(),
                    "entryentity", f7Param);
        }
    }


    /**
     * Disables the scope and level cells row by row after binding. The loop runs only when range
     * locking is on or the level column is shown.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        super.entryGridBindData(e);
        MemberF7Parameter f7Param = this.getF7Parameter();
        boolean isLockRange = f7Param.isLockRangeSelect();
        boolean isShowLevel = f7Param.isShowLevel();
        if ((isLockRange || isShowLevel) && e.getRows() != null) {
            DynamicObject selected;
            for (RowDataEntity entity : e.getRows()) {
                int rowIndex = entity.getRowIndex();
                selected = (DynamicObject) entity.getDataEntity();
                if (selected == null) {
                    continue;
                }

                // A row with type Property and scope "all" gets both cells disabled; a row with
                // scope LEVEL, no lock and a non-Property type keeps both enabled.
                boolean lockScope = false, lockLevel = false;
                // 锁定选择模式 或者属性维度选择的成员禁用范围选择的字段
                if (isLockRange || RangeF7PropertyCataEnum.Property.getIndex().equals(selected.get("type"))) {
                    lockScope = true;
                }

                if (isShowLevel) {
                    String scope = (String) selected.get("scope");
                    // A row with no scope value leaves the level cell editable.
                    if (scope != null) {
                        RangeEnum range = RangeEnum.getRangeByVal(scope);
                        // 级次范围改变只有在选择范围为级次或者排除级次情况下才可调整级次值，否则禁用级次选择
                        if (RangeEnum.LEVEL != range && RangeEnum.LEVEL_EXCLUDE != range) {
                            lockLevel = true;
                        }
                    }
                }

                // One setEnable call covers each combination, so no cell is disabled unless its
                // own flag is set.
                if (lockScope && lockLevel) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "scope", "level");
                } else if (lockScope) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "scope");
                } else if (lockLevel) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "level");
                }

            }
        }

    }

    /**
     * Only operations whose source is an AbstractOperate are handled; the "donothing" key is
     * routed to the delete handler, and every other key does nothing here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 将参数转化为操作对象
        if (!(args.getSource() instanceof AbstractOperate)) {
            return;
        }
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey) {
            case "donothing":
                beforeDoOperation_delete(args);
                break;
            default:;
        }
    }

    /**
     * description 删除成员操作，同时取消左侧树中对应节点的勾选
     *
     * @param args
     */
    private void beforeDoOperation_delete(BeforeDoOperationEventArgs args) {
        // Uses the grid's focus row rather than its selected rows, so only one member is handled
        // per call.
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            int rowIndex = entryGrid.getEntryState().getFocusRow();
            DynamicObject selMember = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            if (selMember != null) {
                TreeView treeView = this.getControl("lefttree");
                if (treeView != null) {
                    String nodeId = selMember.getString("memberid");
                    // The node is unticked in the tree, then treeNodeCheck is called with false so
                    // the tree's check handling also runs for that node.
                    treeView.uncheckNode(nodeId);
                    treeView.treeNodeCheck("", nodeId, Boolean.FALSE);
                }
            }
        }
    }

    /**
     * Dispatches by the changed field name; only scope, level and exclude update the selection
     * cache.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        switch (propertyKey) {
            case "scope": // 范围改变
                propertyChanged_scope(e);
                break;
            case "level": // 级次
                propertyChanged_level(e);
                break;
            case "exclude": // 排除
                propertyChanged_exclude(e);
                break;
            default: ;
        }
    }

    /**
     * Rows whose member id has no entry in the cached selection map are skipped. For the others,
     * the new scope is stored under "sc". A non-empty scope also resets the level: LEVEL or
     * LEVEL_EXCLUDE enables the cell and sets it to 1, and any other scope disables it, clears it
     * and caches "le" as "0". An empty scope updates "sc" only.
     */
    protected void propertyChanged_scope(PropertyChangedArgs e) {
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas == null || changeDatas.length == 0) return;
        // The cache read, edit and write-back happen as one block for this instance, so the
        // handlers do not interleave their updates to the map.
        synchronized (this) {
            // 缓存已选选择的数据
            Map<String, Map<String, String>> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());
            DynamicObject member;
            for (ChangeData changeData : changeDatas) {
                member = (DynamicObject) changeData.getDataEntity();
                Map<String, String> memberData = selectedMembers.get(member.getString("memberid"));
                if (memberData != null) { // 只有是成员
                    String scopeIndex = (String) changeData.getNewValue();
                    memberData.put("sc", scopeIndex);
                    if (StringUtils.isNotEmpty(scopeIndex)) {
                        Integer _rangeLevel = null;
                        RangeEnum _range = RangeEnum.getRangeByVal(scopeIndex);
                        // 范围改变：范围为级次或者范围为排除级次情况下级次可修改，如果范围为其他情况下将级次清空
                        if (RangeEnum.LEVEL == _range || RangeEnum.LEVEL_EXCLUDE == _range) { // 级次和排除级次可选择级次
                            this.getView().setEnable(Boolean.TRUE, changeData.getRowIndex(), "level");
                            _rangeLevel = 1;
                        } else {
                            this.getView().setEnable(Boolean.FALSE, changeData.getRowIndex(), "level");
                        }
                        this.getModel().setValue("level", _rangeLevel, changeData.getRowIndex());
                        memberData.put("le", _rangeLevel != null ? String.valueOf(_rangeLevel) : "0");
                    }
                }
            }
            // 重新缓存
            this.cacheSelectMember(this.getPageCache(), selectedMembers);
        }
    }

    /**
     * Stores the new level value under "le" for members found in the cached map and writes the map
     * back; the scope is not checked here.
     */
    protected void propertyChanged_level(PropertyChangedArgs e) {
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas == null || changeDatas.length == 0) return;
        synchronized (this) {
            // 缓存已选选择的数据
            Map<String, Map<String, String>> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());
            DynamicObject member;
            for (ChangeData changeData : changeDatas) {
                member = (DynamicObject) changeData.getDataEntity();
                Map<String, String> memberData = selectedMembers.get(member.getString("memberid"));
                if (memberData != null) { // 只有是成员
                    String scopeIndex = (String) changeData.getNewValue();
                    memberData.put("le", scopeIndex);

                }
            }
            // 重新缓存
            this.cacheSelectMember(this.getPageCache(), selectedMembers);
        }
    }

    /**
     * The exclude checkbox is cached as "1" or "0" under "ex" for each member found in the map.
     */
    protected void propertyChanged_exclude(PropertyChangedArgs e) {
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas == null || changeDatas.length == 0) return;
        synchronized (this) {
            // 缓存已选选择的数据
            Map<String, Map<String, String>> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());
            DynamicObject member;
            for (ChangeData changeData : changeDatas) {
                member = (DynamicObject) changeData.getDataEntity();
                Map<String, String> memberData = selectedMembers.get(member.getString("memberid"));
                if (memberData != null) { // 只有是成员
                    Boolean exclude = (Boolean) changeData.getNewValue();
                    memberData.put("ex", exclude ? "1" : "0");
                }
            }
            // 重新缓存
            this.cacheSelectMember(this.getPageCache(), selectedMembers);
        }

    }

    /**
     * description 上移按钮 设置成员在数据实体中的顺序
     *
     * @param evt
     */
    @Override
    protected void click_moveUp(EventObject evt) {
        // The selected grid rows are moved up as one group, after a notice if any of them is
        // already the first row.
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            int[] rows = entryGrid.getSelectRows();
            if (rows == null || rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度成员。", "MemberRangeF7_0", "epm-eb-formplugin"));
            } else {
                Arrays.stream(rows).forEach(rowIndex -> {
                    if (rowIndex == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据已经处于第一行，无法继续上移。", "MultipleMemberF7BasePlugin_7", "epm-eb-formplugin"));
                        return;
                    }
                });
                this.getModel().moveEntryRowsUp("entryentity", rows);
            }
        }
    }

    /**
     * description 下移按钮
     *
     * @param evt
     */
    @Override
    protected void click_moveDown(EventObject evt) {
        // The row count is read once before the loop, so a selected row at count - 1 triggers the
        // last-row notice before the selected rows are moved down.
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            int[] rows = entryGrid.getSelectRows();
            if (rows == null || rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度成员。", "MemberRangeF7_0", "epm-eb-formplugin"));
            } else {
                int count = this.getModel().getEntryRowCount("entryentity");
                Arrays.stream(rows).forEach(rowIndex -> {
                    if (rowIndex == count - 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据已经处于最后一行，无法继续下移。", "MultipleMemberF7BasePlugin_8", "epm-eb-formplugin"));
                        return;
                    }
                });
                this.getModel().moveEntryRowsDown("entryentity", rows);
            }
        }
    }


    @Override
    protected void click_remove(EventObject evt) {
        // Removes the selected rows from the grid, from the selection cache and from the
        // parameter's select ids, and unticks the matching tree nodes.
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            int[] rows = entryGrid.getSelectRows();
            if (rows == null || rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度成员。", "MemberRangeF7_0", "epm-eb-formplugin"));
            } else {
                Set<String> unCheckedIds = new HashSet<>(rows.length);
                DynamicObject member;
                for (int row : rows) {
                    member = (DynamicObject) this.getModel().getEntryRowEntity("entryentity", row);
                    if (member != null) {
                        unCheckedIds.add(member.getString("memberid"));
                    }
                }

                // The tree is unticked using the cache map before these ids are removed from it,
                // so that call still sees their entries; the rows are then deleted and the
                // shortened map is cached again.
                synchronized (this) {
                    Map<String, Map<String, String>> selectData = this.getSelectedIdsFromCache(this.getPageCache());
                    // 虚拟树 清除标记的未选择
                    F7CommonUtils.get().unClearTreeNode(this.getView(), new ArrayList<>(unCheckedIds), selectData);
                    this.getModel().deleteEntryRows("entryentity", rows);
                    unCheckedIds.forEach(selectData::remove);
                    this.cacheSelectMember(this.getPageCache(), selectData);
                }

                // Select ids are matched by the member id plus '@'. Example: removing "1001" drops
                // "1001@2" but keeps "10012@2". The parameter is cached again only when at least
                // one id was removed.
                MemberF7Parameter f7Param = this.getF7Parameter();
                List<String> selectIds = f7Param.getSelectIds();
                if (selectIds != null) {
                    Set<String> removes = new HashSet<>(selectIds.size());
                    for (String selectId : selectIds) {
                        for (String unCheckedId : unCheckedIds) {
                            if (selectId.startsWith(unCheckedId + '@')) {
                                removes.add(selectId);
                                break;
                            }
                        }
                    }
                    if (!removes.isEmpty()) {
                        selectIds.removeAll(removes);
                        this.cacheF7Parameter(this.getPageCache(), f7Param);
                    }
                }
            }
        }
    }

    /**
     * description 清空已选
     *
     * @param evt
     */
    @Override
    protected void click_clearSelected(EventObject evt) {
        // Empties the parameter's select ids and caches it before clearing the grid and range
        // state.
        MemberF7Parameter f7Param = getF7Parameter();
        f7Param.setSelectIds(new ArrayList<>());
        this.cacheF7Parameter(this.getPageCache(), f7Param);
        F7CommonUtils utils = F7CommonUtils.get();
        utils.clearMemberRange(this.getView(), this.getModel(), this.getPageCache());
    }

    @Override
    protected void click_submit(EventObject evt) {
        // The data returned to the caller is the cached selection, filtered and ordered by the
        // grid, plus the extra form values from getDataParams.
        MemberF7Parameter f7Param = this.getF7Parameter();
        // 返回已选数据
        Map<String, Map<String, String>> selectData = getSelectedData();
        returnSelectedData(this.getView(), f7Param, selectData, getDataParams());
    }

    /**
     * The grid sets the order of the result and the cache supplies the values. Rows with no cache
     * entry are left out. A member id that occurs twice keeps the position of its first row, since
     * putting an existing key into a LinkedHashMap keeps its place.
     */
    protected Map<String, Map<String, String>> getSelectedData() {
        Map<String, Map<String, String>> cacheSelected = this.getSelectedIdsFromCache(this.getPageCache());
        Map<String, Map<String, String>> selectDatas = Maps.newLinkedHashMapWithExpectedSize(cacheSelected.size());
        Map<String, String> selectData;
        DynamicObjectCollection selectedObj = this.getModel().getEntryEntity("entryentity");
        String memberId;
        for (DynamicObject selected : selectedObj) {
            memberId = selected.getString("memberid");
            selectData = cacheSelected.get(memberId);
            if (selectData != null) {
                selectDatas.put(memberId, selectData);
            }
        }
        return selectDatas;
    }

    /**
     * Each of chkfloat, chkaddnew and parent is added only if the form defines that field and its
     * value has the expected type (Boolean, Boolean or DynamicObject), so the map can be empty.
     */
    protected Map<String, Object> getDataParams() {
        Map<String, Object> dataParams = Maps.newHashMap();
        IDataEntityProperty property = this.getModel().getProperty("chkfloat");
        if (property != null) {
            Object isFloat = this.getModel().getValue("chkfloat");
            if (isFloat instanceof Boolean) {
                dataParams.put("chkfloat", isFloat);
            }
        }
        property = this.getModel().getProperty("chkaddnew");
        if (property != null) {
            Object isAddNew = this.getModel().getValue("chkaddnew");
            if (isAddNew instanceof Boolean) {
                dataParams.put("chkaddnew", isAddNew);
            }
        }

        property = this.getModel().getProperty("parent");
        if (property != null) {
            Object parent = this.getModel().getValue("parent");
            if (parent instanceof DynamicObject) {
                dataParams.put("parent", parent);
            }
        }
        return dataParams;
    }

    @Override
    protected void click_cancel(EventObject evt) {
        // Returns null to the parent before closing, so the caller receives no selection on
        // cancel.
        this.getView().returnDataToParent(null);
        this.getView().close();
    }

    /**
     * description 成员搜索
     *
     * @param evt
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // Empty text is ignored; non-empty text searches downward from the last cached row.
        super.search(evt);
        String searchTxt = evt.getText();
        if (StringUtils.isNotEmpty(searchTxt)) {
            this.searchList(searchTxt, true);
        }
    }

    /**
     * description 在已选列表中从上次定位的行开始向下或向上查找匹配的成员
     * @param searchTxt
     * @param isDown
     */
    protected void searchList(@NotNull String searchTxt, boolean isDown) {
        // Returns at most one match, the first found, which is selected in the grid and cached as
        // the next starting row. The search does not wrap around the ends of the list.
        DynamicObjectCollection selMembers = this.getModel().getEntryEntity("entryentity");
        List<Integer> selectRows = new ArrayList<>();
        if (selMembers != null && !selMembers.isEmpty()) {
            int selRowIndex = -1;
            // A missing or unparsable cached index leaves -1, and the scan then starts at the top
            // (downward) or the bottom (upward).
            String _selRowIndex = this.getPageCache().get("CACHE_LIST_ROW_INDEX");
            if (StringUtils.isNotEmpty(_selRowIndex)) {
                try {
                    selRowIndex = Integer.parseInt(_selRowIndex);
                } catch (Exception e) {
                }
            }

            DynamicObject selMember;
            if (isDown) {
                // Example with five rows and cached index 2: downward scans rows 3 and 4.
                int rowIndex = selRowIndex != -1 ? selRowIndex + 1 : 0;
                for (int i = rowIndex, in = selMembers.size(); i < in; i++) {
                    selMember = selMembers.get(i);
                    if (selMember != null && equalsSearchText(selMember, searchTxt)) {
                        this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(i));
                        selectRows.add(i);
                        break;
                    }
                }
            } else {
                // Upward scans from one above the cached row, clipped to the last row. Example
                // with five rows: cached 2 scans 1 and 0; cached 7, left over after rows were
                // deleted, starts at 4.
                int rowIndex = selRowIndex != -1 ? Math.min(selRowIndex - 1, selMembers.size() - 1) : selMembers.size() - 1;
                for (int i = rowIndex; i >= 0; i--) {
                    selMember = selMembers.get(i);
                    if (selMember != null && equalsSearchText(selMember, searchTxt)) {
                        this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(i));
                        selectRows.add(i);
                        break;
                    }
                }
            }
        }

        // When nothing matches, the tip is shown for 1000 ms and the cached index stays as it was.
        if (selectRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin"), 1000);
        } else {
            EntryGrid entry = this.getControl("entryentity");
            if (entry != null) {
                int[] rows = selectRows.stream().mapToInt(x -> x).toArray();
                entry.selectRows(rows, 0);
            }
        }
    }

    /**
     * The name is compared case-sensitively with the text as typed; only when that fails is the
     * number compared in lower case. Example: for "ab", name "xAB" fails, but number "AB01"
     * matches as "ab01".
     */
    private boolean equalsSearchText(@NotNull DynamicObject member, @NotNull String searchTxt) {
        String name = member.getString("name");
        String number = member.getString("number");
        String _searchTxt = searchTxt.toLowerCase();
        return !StringUtils.isNotEmpty(name) || !name.contains(searchTxt)
                ? StringUtils.isNotEmpty(number) && number.toLowerCase().contains(_searchTxt)
                : true;
    }

    /**
     * description 搜索上一个
     *
     * @param evt
     */
    @Override
    protected void click_searchUp(EventObject evt) {
        // Reuses the text in the "searchlist" box and searches upward from the cached row.
        Search search = this.getControl("searchlist");
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            this.searchList(search.getSearchKey(), false);
        }
    }

    /**
     * description 搜索下一个
     *
     * @param evt
     */
    @Override
    protected void click_searchDown(EventObject evt) {
        // Same as the upward search but scans toward the end of the list.
        Search search = this.getControl("searchlist");
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            this.searchList(search.getSearchKey(), true);
        }
    }

    /**
     * description 列表点击事件
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Makes the clicked row the starting point for the next list search.
        this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(evt.getRow()));
    }

    /**
     * description 超链接事件
     *
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        // Only rows whose type is Property open a detail form; any other row type shows a notice.
        DynamicObject object = this.getModel().getEntryRowEntity("entryentity", event.getRowIndex());
        if (object != null) {
            RangeF7PropertyCataEnum cataEnum = RangeF7PropertyCataEnum.ofIndex(object.getString("type"));
            if (RangeF7PropertyCataEnum.Property == cataEnum) {
                // For Property rows the memberid column holds the property value id passed to the
                // detail form.
                Long propValueId = object.getLong("memberid");
                MemberF7Parameter f7Param = this.getF7Parameter();
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eb_customproperty_member");
                Map<String, Object> customMap = new HashMap<>(4);
                customMap.put("model", f7Param.getModelId());
                customMap.put("propertyValueId", propValueId);
                customMap.put("dimId", f7Param.getDimensionId());
                customMap.put("dimNumber", f7Param.getDimensionNumber());
                customMap.put("needCheckPerm", f7Param.isVerifyPermission());
                // The business model id and view id are passed as strings, while the model and
                // dimension ids are passed as they are.
                customMap.put("bizModel", String.valueOf(f7Param.getBusModelId()));
                customMap.put("datasetIds", f7Param.getDatasetIds());
                customMap.put("viewId", String.valueOf(f7Param.getViewId()));
                formShowParameter.setCustomParams(customMap);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("仅属性支持查看详情。", "MultiMemberRangeF7Plugin_22", "epm-eb-formplugin"));
            }
        }
    }
}
