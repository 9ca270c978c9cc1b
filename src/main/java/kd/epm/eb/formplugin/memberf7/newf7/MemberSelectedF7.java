/*
 * Keeps the set of members chosen in a member F7 selector in the page cache and redraws the
 * selected panel after each change. Each entry is keyed by id and holds "id", "nu", "na",
 * optionally "snu", and "ty", where "A" marks a row from the member list and "B" a row from the
 * "entryentity" variable grid. Every handler reads the cached map, edits it, writes it back with
 * cacheSelectMember and then calls updateSelected. initData builds the starting map from the F7
 * parameter. The remove handlers also bring the list and grid row states back in line with what is
 * still selected.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListCache;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractSelectedF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

import org.jetbrains.annotations.NotNull;

public class MemberSelectedF7 extends AbstractSelectedF7 implements IMemberF7Parameter, ISelectedF7Cache {

    /**
     * Parameter held by this instance; getF7Parameter reloads it whenever the version stored in
     * the page cache differs from the version it carries.
     */
    private MemberF7Parameter f7Parameter = null;

    /**
     * Lazily loads the parameter and drops the held copy when the page-cache version has moved on,
     * so later calls see the new setup. With no cached version, the held copy is kept.
     */
    protected MemberF7Parameter getF7Parameter() {
        if (f7Parameter != null) {
            String version = getF7ParamVersion(getPageCache());
            if (version != null) {
                // A non-numeric version string makes Long.valueOf throw NumberFormatException.
                Long ver = Long.valueOf(version);
                if (ver.compareTo(f7Parameter.getVersion()) != 0) {
                    f7Parameter = null;
                }
            }
        }
        if (f7Parameter == null) {
            f7Parameter = loadF7Parameter(getView(), getPageCache());
        }
        return f7Parameter;
    }

    /**
     * One helper is held per instance and is reused across calls.
     */
    private IModelCacheHelper modelCacheHelper = null;

    /**
     * modelId is only used when the helper is built. A later call with another id returns the held
     * helper unless reBuilder is true.
     */
    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean reBuilder) {
        if (modelCacheHelper == null || reBuilder) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    protected void initData() {
        // 初始化已选数据
        MemberF7Parameter _f7Param = getF7Parameter();
        // With no preset ids, nothing is cached and the selected panel is not refreshed here.
        if (CollectionUtils.isNotEmpty(_f7Param.getSelectIds())) {
            LinkedHashMap<String, Map<String, String>> selectedIds
                    = new LinkedHashMap<>(_f7Param.getSelectIds().size());
            boolean isShowShowNumber = _f7Param.isShowShowNumber(_f7Param.baseEntityNumber());
            // The ids looked up are the keys of getSelectedData, while getSelectIds only sizes the
            // containers and drives the fallback check below.
            Set<Long> _memberIds = _f7Param.getSelectedData().keySet();
            String fields = "id,name,number";
            if (isShowShowNumber) {
                fields += ",shownumber";
            }
            QFilter[] filters;
            // View members are separate records that point at members through "memberid", so they
            // are filtered by model, view and that column.
            if (_f7Param.isView()) {
                fields = "id,name,number,memberid";
                if (isShowShowNumber) {
                    fields += ",shownumber";
                }
                filters = new QFilter[]{
                        new QFilter("model", "=", _f7Param.getModelId()),
                        new QFilter("view", "=", _f7Param.getViewId()),
                        new QFilter("memberid", "in", _memberIds)
                };
            } else {
                filters = new QFilter[]{new QFilter("id", "in", _memberIds)};
            }
            List<DynamicObject> selValues = new ArrayList<>(_f7Param.getSelectIds().size());
            Map<Object, DynamicObject> members =
                    BusinessDataServiceHelper.loadFromCache(_f7Param.entityNumber(), fields, filters, null);
            // View records come back keyed by their own id. Adding them again under memberid lets
            // the loop below find them by member id. For example, a record with id 900 and
            // memberid 15 becomes reachable under 15.
            if (_f7Param.isView()) {
                Map<Object, DynamicObject> _viewMembers = Maps.newHashMapWithExpectedSize(members.size());
                for (DynamicObject _member : members.values()) {
                    _viewMembers.put(_member.getLong("memberid"), _member);
                }
                members.putAll(_viewMembers);
            }
            // Selection order follows the id set, and ids with no record are skipped.
            for (Long _selectId : _memberIds) {
                DynamicObject selValue = members.get(_selectId);
                if (selValue != null) {
                    selValues.add(selValue);
                }
            }
            putSelectedMember(selectedIds, selValues, "A");
            // If fewer entries were found than preset ids, all ids are looked up again as period
            // variables and the hits are added as type "B". For example, 3 preset ids with 2
            // members found gives 2 != 3, which triggers the query.
            if (_f7Param.getSelectIds().size() != selectedIds.size()) {
                filters = new QFilter[]{
                        new QFilter("id", "in", _memberIds)
                };
                Map<Object, DynamicObject> vars = BusinessDataServiceHelper.loadFromCache("eb_periodvariable", "id,name,number", filters, null);
                selValues.clear();
                for (Long _selectId : _memberIds) {
                    DynamicObject selValue = vars.get(_selectId);
                    if (selValue != null) {
                        selValues.add(selValue);
                    }
                }
                putSelectedMember(selectedIds, selValues, "B");
            }
            // 设置数据
            cacheSelectMember(getPageCache(), selectedIds);
            updateSelected(getView(), getPageCache());
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        rowClick(evt);
    }

    /**
     * In single-select mode, a double click confirms at once by returning the current selection.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        rowClick(evt);
        MemberF7Parameter f7Param = getF7Parameter();
        if (!f7Param.isMultiSelect()) {
            Map<String, Map<String, String>> selected = getSelectedIdsFromCache(getPageCache());
            // An empty selection is returned only when selection is not mandatory.
            if (!selected.isEmpty() || !f7Param.isMustSelected()) {
                returnSelectedData(getView(), f7Param, selected, getDataParams());
            }
        }
    }

    /**
     * Hook for extra values passed along with the returned data; the base returns an empty map.
     */
    protected Map<String, Object> getDataParams () {
        return Maps.newHashMap();
    }

    /**
     * Replaces every list-type entry with the list's current selection and leaves variable rows
     * ("B") untouched in multi-select mode.
     */
    @Override
    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {
        super.ListRowSelectAllEvent(event);
        BillList billList = (BillList) event.getSource();
        Map<String, Map<String, String>> selectedIds = getSelectedIdsFromCache(getPageCache());
        if (!getF7Parameter().isMultiSelect()) {
            selectedIds.clear();
        }
        // getTYPES lists the types that come from the list, so only those are dropped before the
        // rows are added back.
        selectedIds.values().removeIf(v -> getTYPES().contains(v.get("ty")));
        selectedIds.putAll(getSelectRows(billList.getSelectedRows()));
        cacheSelectMember(getPageCache(), selectedIds);
        updateSelected(getView(), getPageCache());
    }

    /**
     * Null is the same value the remove handler uses to clear the whole selection.
     */
    @Override
    public void ListRowClearAllEvent(EventObject event) {
        super.ListRowClearAllEvent(event);

        cacheSelectMember(getPageCache(), null);
        updateSelected(getView(), getPageCache());
    }

    /**
     * Syncs list-type entries with the rows the click event reports as selected. The event's
     * collection is treated as the full list selection.
     */
    protected void rowClick(ListRowClickEvent evt) {
        MemberF7Parameter _f7Param = getF7Parameter();
        // The read-modify-write of the cached map is done under this instance's monitor; the panel
        // refresh happens outside it.
        synchronized (this) {
            // 获取缓存的选择数据
            Map<String, Map<String, String>> selectedIds = getSelectedIdsFromCache(getPageCache());
            if (!_f7Param.isMultiSelect()) {
                selectedIds.clear();
            }
            if ((evt.getSource() instanceof BillList)) {
                BillList billList = (BillList) evt.getSource();
                if (billList != null) {
                    Set<String> removeIds = new HashSet<>(selectedIds.size());
                    Map<String, Map<String, String>> _selectedData = getSelectedData(evt);
                    for (Map.Entry<String, Map<String, String>> entry : selectedIds.entrySet()) {
                        // A list entry that no longer appears in the event's rows was deselected,
                        // so it is removed. Entries of other types stay.
                        if (getTYPES().contains(entry.getValue().get("ty"))) {
                            if (!_selectedData.containsKey(entry.getKey())) {
                                removeIds.add(entry.getKey());
                            }
                        }
                    }
                    for (String removeId : removeIds) {
                        selectedIds.remove(removeId);
                    }
                    selectedIds.putAll(_selectedData);
                }
            }
            // 设置数据
            cacheSelectMember(getPageCache(), selectedIds);
        }
        updateSelected(getView(), getPageCache());
    }

    /**
     * Types that belong to the member list; subclasses can widen this through getTYPES.
     */
    private final static Set<String> TYPES = new HashSet<>();

    static {
        TYPES.add("A");
    }

    protected static Set<String> getTYPES() {
        return TYPES;
    }

    /**
     * Type stamped on rows built from the list; subclasses can override it.
     */
    protected String getSelectType() {
        return "A";
    }

    protected Map<String, Map<String, String>> getSelectedData(ListRowClickEvent evt) {
        return getSelectRows(evt.getListSelectedRowCollection());
    }

    /**
     * Turns list rows into selection entries keyed by primary key, in row order. Null or empty
     * input gives an immutable empty map.
     */
    protected Map<String, Map<String, String>> getSelectRows(ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyMap();
        }
        // 已经从list中read过的了
        Map<String, Map<String, String>> selectedDatas = Maps.newLinkedHashMapWithExpectedSize(rows.size());
        Dimension dimension = null;
        View view = null;
        MemberF7Parameter f7Param = getF7Parameter();
        // The eb model id is preferred when set; otherwise the parameter's model id is used.
        IModelCacheHelper modelCache = IDUtils.isNotNull(f7Param.getEbModelId())
                ? getModelCache(f7Param.getEbModelId())
                : getModelCache(f7Param.getModelId());
        if (modelCache != null) {
            dimension = modelCache.getDimension(f7Param.getDimensionId());
            if (dimension != null) {
                view = dimension.getView(f7Param.getViewId());
            }
        }
        for (ListSelectedRow row : rows) {
            String pk = IDUtils.toString(row.getPrimaryKeyValue());
            String number = row.getNumber();
            String name = row.getName();
            // Looks the member up by number in the view when one was found, else in the dimension,
            // else gives null.
            Member member = view != null ? view.getMember(number) : dimension != null ? dimension.getMember(number) : null;
            Map<String, String> selected = new HashMap<>(16);
            selected.put("id", pk);
            selected.put("nu", number);
            selected.put("na", name);
            // "snu" is only set for a member with a non-empty show number, so consumers must allow
            // for its absence.
            if (member != null && StringUtils.isNotEmpty(member.getShowNumber())) {
                selected.put("snu", member.getShowNumber());
            }
            selected.put("ty", getSelectType());
            selectedDatas.put(pk, selected);
        }
        return selectedDatas;
    }

    /**
     * Mirrors the variable grid's row selection into the cached map as type "B" entries keyed by
     * "var_id".
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        super.selectRowsChange(evt);
        MemberF7Parameter _f7Param = getF7Parameter();
        synchronized (this) {
            // 获取当前 已选择的行
            Map<String, Map<String, String>> selectedDatas = getSelectedIdsFromCache(getPageCache());
            // In single-select mode, list entries are dropped too, so only grid rows remain.
            if (!_f7Param.isMultiSelect()) {
                selectedDatas.clear();
            }
            EntryGrid entryGrid = (EntryGrid) evt.getSource();
            if (entryGrid != null) {
                DynamicObjectCollection vars = getModel().getEntryEntity("entryentity");
                if (vars != null) {
                    Set<Integer> newSel = new HashSet<>(evt.getNewRows());
                    Set<Integer> oldSel = new HashSet<>(evt.getOldRows());
                    // Rows selected before but not now are the ones deselected. For example, old
                    // {0,1,2} and new {1,3} leave {0,2} to remove.
                    oldSel.removeAll(newSel);
                    for (int rowIndex : oldSel) {
                        // 行删除
                        DynamicObject var = vars.get(rowIndex);
                        if (var != null) {
                            String id = var.getString("var_id");
                            selectedDatas.remove(id);
                        }
                    }

                    // 如果rowIndex 行数据存在，把数据取出来。
                    for (int rowIndex : (List<Integer>) (List) evt.getNewRows()) {
                        // 添加具体的id进行选择
                        DynamicObject var = vars.get(rowIndex);
                        if (var != null) {
                            String id = var.getString("var_id");
                            String number = var.getString("var_number");
                            String name = var.getString("var_name");
                            Map<String, String> selected = new HashMap<>(16);
                            selected.put("id", id);
                            selected.put("nu", number);
                            selected.put("na", name);
                            selected.put("ty", "B");
                            selectedDatas.put(id, selected);
                        }
                    }
                }
            }
            // 设置缓存
            cacheSelectMember(getPageCache(), selectedDatas);
        }
        updateSelected(getView(), getPageCache());
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        super.RemoveClick(evt);
        f7Select_remove_click(evt);
    }

    /**
     * A null parameter clears the whole selection; otherwise its string form is the id to drop.
     */
    protected void f7Select_remove_click(F7SelectedListRemoveEvent evt) {
        // 删除选中 的具体成员
        Object _param = evt.getParam();
        if (_param == null) {
            // 清空选择
            cacheSelectMember(getPageCache(), null);
            removeSelectRowState(null, null);
        } else {
            // 选择具体删除的成员
            String removeId = _param.toString();
            Map<String, Map<String, String>> selectedDatas;
            synchronized (this) {
                selectedDatas = getSelectedIdsFromCache(getPageCache());
                selectedDatas.remove(removeId);
                cacheSelectMember(getPageCache(), selectedDatas);
            }
            // The ids still selected after the removal are passed on, so the grid can reselect
            // them.
            removeSelectRowState(removeId, selectedDatas.keySet());
        }
    }

    /**
     * A null rowId clears the list selection. Otherwise the list selection is restored for that id
     * and the list cache is saved to the page cache. The grid state is then reset and rebuilt from
     * selectIds.
     */
    protected void removeSelectRowState(String rowId, Set<String> selectIds) {
        MemberF7Parameter f7Param = getF7Parameter();
        BillList list = getList(f7Param);
        if (rowId == null) {
            list.clearSelection();
        } else {
            list.restoreSelection(rowId);
            new ListCache(getPageCache()).savePageCache();
        }
        EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.clearEntryState();
            // When everything was cleared or nothing remains, the grid stays with no rows
            // selected.
            if (rowId == null || selectIds == null || selectIds.isEmpty()) {
            } else {
                int[] selRows = new int[selectIds.size()];
                int index = 0;
                DynamicObjectCollection vars = getModel().getEntryEntity("entryentity");
                // selRows is sized for every selected id, but only grid rows whose var_id matches
                // are filled. For example, 3 ids with 1 grid match give index 1.
                int in = vars.size();
                for (int i = 0; i < in; i++) {
                    if (selectIds.contains(vars.get(i).getString("var_id"))) {
                        selRows[index++] = i;
                    }
                }
                // only the matched entry rows, not the unused trailing slots
                entryGrid.selectRows(Arrays.copyOf(selRows, index), 0);
            }
        }
    }

    /**
     * The list control differs by mode: "billlistap" for views, "basemembers" otherwise.
     */
    protected BillList getList(MemberF7Parameter f7Param) {
        BillList list;
        if (f7Param.isView()) {
            list = this.getControl("billlistap");
        } else {
            list = this.getControl("basemembers");
        }
        return list;
    }
}
