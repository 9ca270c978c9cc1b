/*
 * Manages the selected-members panel for select type "D". On new data it seeds the selection from
 * the parameter's selected virtual members, drops any id that is not a key of the cached
 * tree-parent map, caches the result and redraws. Row clicks on the list merge the clicked rows
 * into that cached selection under a lock, and the selection is returned through
 * NewF7Utils.returnVirtualData.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;

import org.jetbrains.annotations.NotNull;

public class VirtualSelectedF7 extends MemberSelectedF7 {

    static {
        // Adds "D" to the collection returned by getTYPES() once, when the class loads.
        getTYPES().add("D");
    }

    @Override
    protected void initData() {
        final MemberF7Parameter _f7Param = getF7Parameter();

        // Seeding is skipped when back-fill is set or when there are no selected virtual members.
        if (_f7Param.isBackFillVirtualMember() || !CollectionUtils.isNotEmpty(_f7Param.getSelectedVirtualMember())) {
            return;
        }
        LinkedHashMap<String, Map<String, String>> selectedIds = new LinkedHashMap<>(_f7Param.getSelectedVirtualMember().size());
        putSelectedMember(selectedIds, _f7Param.getSelectedVirtualMember(), getSelectType());

        // A null map skips pruning; otherwise an id missing from its keys is removed, for example
        // selected {a,b} with keys {a} leaves {a}.
        Map<String, String> treeParentMap = (Map<String, String>) F7TreeUtils.getCacheObjectData(this.getPageCache(), "CACHE_VIRTUAL_TREE_PARENT_DATA");

        if (treeParentMap != null) {
            List<String> removes = new ArrayList<>(selectedIds.size());
            selectedIds.keySet().forEach(s -> {
                if (!treeParentMap.containsKey(s)) {
                    removes.add(s);
                }
            });
            if (!removes.isEmpty()) {
                removes.forEach(selectedIds::remove);
            }
        }

        // The pruned selection is cached first, then updateSelected redraws from that same page
        // cache.
        this.cacheSelectMember(this.getPageCache(), selectedIds);
        updateSelected(this.getView(), this.getPageCache());
    }

    @Override
    protected BillList getList(MemberF7Parameter f7Param) {
        return this.getControl("billlistap");
    }

    @Override
    protected String getSelectType() {
        return "D";
    }

    @Override
    protected void rowClick(ListRowClickEvent evt) {
        final MemberF7Parameter _f7Param = getF7Parameter();
        Map<String, Map<String, String>> selectedIds = this.getSelectedIdsFromCache(this.getPageCache());
        // Single-select mode clears the earlier selection, so only the rows from this click
        // remain.
        if (!_f7Param.isMultiSelect()) {

            selectedIds.clear();
        }
        if (evt.getSource() instanceof BillList) {
            BillList billList = (BillList) evt.getSource();
            if (billList != null) {
                Set<String> removeIds = new HashSet<>(selectedIds.size());

                Map<String, Map<String, String>> _selectedData = getSelectedData(evt);
                Map<String, List<String>> cantSelectedData;
                //加锁，处理列表多选功能
                synchronized (this) {
                    // The ids the helper returns for the current page are removed from the
                    // selection, then the event's rows are added. For example, {x,y} with helper
                    // ids {y,z} and event rows {z} becomes {x,z}.
                    cantSelectedData = F7CommonUtils.getSelectedDataByCurrPage(this.getPageCache(), billList, false, getSelectType());
                    cantSelectedData.keySet().forEach(id -> {
                        if (selectedIds.containsKey(id)) {
                            removeIds.add(id);
                        }
                    });

                    if (!removeIds.isEmpty()) {
                        removeIds.forEach(selectedIds::remove);
                    }
                    selectedIds.putAll(_selectedData);
                    //处理缓存
                    this.cacheSelectMember(this.getPageCache(), selectedIds);
                    updateSelected(this.getView(), this.getPageCache());
                }
            }
        }
    }

    @Override
    public void returnSelectedData(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, Map<String, Map<String, String>> selectData, @NotNull Map<String, Object> dataParams) {
        // A required but empty selection shows a tip and leaves the form open; otherwise the data
        // is returned and the view closes.
        if (f7Param.isMustSelected() && (selectData == null || selectData.isEmpty())) {
            view.showTipNotification(ResManager.loadKDString("请选择数据。", "MemberListF7_4", "epm-eb-formplugin"));
            return;
        }
        view.returnDataToParent(NewF7Utils.returnVirtualData(f7Param, selectData));
        view.close();
    }


}
