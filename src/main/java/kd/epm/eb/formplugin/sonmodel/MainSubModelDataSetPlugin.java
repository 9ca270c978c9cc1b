/*
 * Drives a dataset list page that shows account-dimension members in a tree entry grid
 * ("treeentryentity"), with a left tree ("treeviewap") of datasets. Clicking or searching a row
 * highlights it and stores its index in the page cache as "entryRow". The expand, collapse,
 * include-all and clear-all operations all start from that row. Selections are kept through
 * MainSubModelHelper caches keyed by dimension number and left-tree node, and are re-applied after
 * each grid change. When the "isSync" custom parameter is true, the sync columns are shown and
 * members are re-rendered by the sync service.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.SearchHelper;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelHelper;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.sonmodel.sync.service.BgmdMainSubModelSyncService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class MainSubModelDataSetPlugin extends DataSetListPlugin implements RowClickEventListener {
    /**
     * Page-cache key for the last searched row index; cacheSearchedRow writes it and reSels reads
     * it.
     */
    private static final String SEARCHED_ROW = "SEARCHED_ROW";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both panels stay hidden on this page whatever the sync mode.
        getView().setVisible(false, new String[]{"flexpanelap4", "dimtab"});
        // The sync status and date columns appear only when the "isSync" custom parameter is the
        // Boolean true; a missing or non-Boolean value hides them.
        if (isSubModelSync()) {
            getView().setVisible(true, new String[]{"syncstatus", "syncdate"});
        } else {
            getView().setVisible(false, new String[]{"syncstatus", "syncdate"});
        }

        // Selection caches are seeded here, before any row is bound, so that afterBindData and the
        // left-tree click already find default and scheme selections to apply.
        cacheDefaultSelectIdData();
        suppressSelectAll();
    }


    /**
     * Sends a metadata update to the grid with the suppressSelectAll flag set to true.
     */
    private void suppressSelectAll() {
        Map<String, Object> item = new HashMap<>(16);
        item.put("suppressSelectAll", true);
        getView().updateControlMetadata("treeentryentity", item);
    }

    /**
     * Seeds two selection caches for the account dimension. The "schemeSelect" part runs once per
     * parent view and form, guarded by a flag in the parent page cache. The "defaultSelect" part
     * runs on first entry, when "firstenter" is absent, or whenever the "btnClick" custom
     * parameter equals "btn_down", ignoring case.
     */
    private void cacheDefaultSelectIdData() {
        String firstenter = getPageCache().get("firstenter");
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object btnClick = customParams.get("btnClick");

        String dimNumber = SysDimensionEnum.Account.getNumber();

        String formId = this.getView().getFormShowParameter().getFormId();
        // The key joins form id, dimension number and a suffix with "#", so each form keeps its
        // own one-time flag in the shared parent cache.
        String cacheKey = formId + "#" + dimNumber + "#reloadFromScheme";

        String reloadFromScheme = getView().getParentView().getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(reloadFromScheme)) {
            String modelEntity = getView().getParentView().getPageCache().get("modelEntity");
            if (StringUtils.isNotEmpty(modelEntity)) {
                // The parent view's "modelEntity" entry is a Base64-serialized MainSubModelPoJo;
                // its upDimensionMap holds one Base64 string per dimension number.
                MainSubModelPoJo mainSubModelPoJo = (MainSubModelPoJo) SerializationUtils.deSerializeFromBase64(modelEntity);
                Map<String, String> upDimensionMap = mainSubModelPoJo.getUpDimensionMap();
                if (upDimensionMap != null) {
                    String entityFromSchme = upDimensionMap.get(dimNumber);
                    if (StringUtils.isNotEmpty(entityFromSchme)) {
                        // Each value in the decoded map is a set of member ids. getSelectMap turns
                        // every set into dataset id to member ids, and the loop merges all of them
                        // into one map.
                        Map<String, Set<Long>> memberIdMap = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(entityFromSchme);
                        Map<String, Set<Long>> fromSchemeMapCache = new HashMap<>(16);
                        for (Map.Entry<String, Set<Long>> entry : memberIdMap.entrySet()) {
                            Set<Long> value = entry.getValue();
                            //根据id，去找到对应的数据集
                            Map<String, Set<Long>> selectMap = getSelectMap(value, dimNumber);
                            for (Map.Entry<String, Set<Long>> stringSetEntry : selectMap.entrySet()) {
                                // Sets that share a key are unioned. For example, {"10": {1}} from
                                // one entry and {"10": {2}} from another merge into {"10": {1,
                                // 2}}. The dimension-number key that getSelectMap adds also
                                // accumulates every input id this way.
                                Set<Long> longs = fromSchemeMapCache.computeIfAbsent(stringSetEntry.getKey(),
                                        t -> new HashSet<>(16));
                                longs.addAll(stringSetEntry.getValue());
                            }
                        }
                        //设置方案关联的默认选择数据
                        getMainSubModelHelper().setSelectedIdMap(getView(), "schemeSelect", dimNumber, fromSchemeMapCache);
                    }
                }
            }
            // The flag is written even when no scheme data was found, so the scheme is not read
            // again the next time this form opens under the same parent view.
            getView().getParentView().getPageCache().put(cacheKey, "true");
        }
        //第一次进入，或者是点击下一步，重新缓存
        if (StringUtils.isEmpty(firstenter) ||
                (btnClick != null && "btn_down".equalsIgnoreCase(btnClick.toString()))) {
            // The helper fills this map and returns the default ids; only the returned id set is
            // used afterwards.
            Map<String, Set<Long>> selectMap = new HashMap<>(16);
            //设置默认的选择数据
            Set<Long> selectDataId = new MainSubModelHelper().getDimensionDefaultSelectIds(getView(), dimNumber,
                    selectMap);
            //转换一下，转成 数据集id ：成员id 集合的格式
            Map<String, Set<Long>> defaultSelectMap = getSelectMap(selectDataId, dimNumber);
            getMainSubModelHelper().setSelectedIdMap(getView(), "defaultSelect", dimNumber, defaultSelectMap);
        }
        // Written unconditionally, so only the very first call counts as a first entry unless
        // "btn_down" is passed.
        getPageCache().put("firstenter", "1");
    }

    /**
     * Returns a new helper on every call; no helper state is kept between calls.
     */
    private MainSubModelHelper getMainSubModelHelper() {
        return new MainSubModelHelper();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the base binding, so the rows exist before the left tree is focused and
        // selections are re-applied.
        setDefaultSelectDataSet();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeEntryGrid treeentryentity = getControl("treeentryentity");
        // Row clicks on the grid are routed to entryRowClick below.
        treeentryentity.addRowClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String opType = operateKey;
        // Only these four keys are handled here; any other operation key just goes through the
        // base handler.
        switch (opType) {
            case "expandall": {
                expandAll();
                break;
            }
            case "collapseall": {
                collapseAll();
                break;
            }
            case "includeall": {
                includeAll();
                break;
            }
            case "clearall": {
                clearAll();
                break;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Deselects every loaded descendant of the focused row and keeps all other selected rows. It
     * needs "entryRow", which only setRowBackcolor writes, so it shows a tip until a row has been
     * clicked or searched. A stored -1, meaning the row was not found, ends it silently.
     */
    private void clearAll() {
        String entryRow = (String) getPageCache().get("entryRow");
        if (StringUtils.isEmpty(entryRow)) {
            getView().showTipNotification(ResManager.loadKDString("请先点击一行数据，再进行操作。", "MainSubModelDimension_4", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }
        TreeEntryGrid treeentryentity = this.getControl("treeentryentity");
        int focusRow = Integer.parseInt(entryRow);

        if (focusRow == -1) {
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        DynamicObject dynamicObject = entryEntity.get(focusRow);
        long focusId = dynamicObject.getLong("id");
        Map<Long, List<DynamicObject>> parentKeyMap = this.getParentKeyMap();
        // With all=true, the collected ids cover the whole subtree in the database hierarchy,
        // including members whose rows are not loaded in the grid yet.
        Set<Long> children = this.findChildren(parentKeyMap, focusId, true);

        boolean subModelSync = isSubModelSync();
        if (subModelSync) {
            // Row 0 is the root row. In sync mode, clearing from the root also deselects every row
            // whose syncstatus is "2".
            if (focusRow == 0) {
                //所有需要同步的也要选中
                for (DynamicObject object : entryEntity) {
                    String syncstatus = object.getString("syncstatus");
                    if (StringUtils.equals("2", syncstatus)) {
                        long id = object.getLong("id");
                        children.add(id);
                    }
                }
            }
        }

        // Ids that are not in the grid map to -1, so this set may contain -1 once.
        Set<Integer> allIndexById = this.getAllIndexById(children);
        int[] selectRows = treeentryentity.getSelectRows();
        Set<Integer> needSelectIds = new HashSet<>(selectRows.length + allIndexById.size());
        for (int selectRow : selectRows) {
            needSelectIds.add(selectRow);
        }
        // Current selection minus the subtree rows. For example, selected {0, 2, 3, 5} minus {2,
        // 3, -1} leaves {0, 5}. The focus row itself is not removed here.
        needSelectIds.removeAll(allIndexById);
        needSelectIds.remove(-1);
        treeentryentity.selectRows(needSelectIds.stream().mapToInt(Integer::intValue).toArray(), focusRow);

        DynamicObject focusDynamic = entryEntity.get(focusRow);

        if (focusDynamic != null) {
            // The focus id is added only to the id set passed on through the cache below; the grid
            // selection computed above is not changed by it.
            children.add(focusDynamic.getLong("id"));
        }

        String dimNumber = SysDimensionEnum.Account.getNumber();

        TreeView treeView = this.getView().getControl("treeviewap");
        // "clearSelectAll" is put just before the helper call and removed right after it, so the
        // id set exists only during that one call.
        getView().getPageCache().put("clearSelectAll", SerializationUtils.serializeToBase64(children));
        new MainSubModelHelper().setDefaultSelectedData(true, focusRow, this.getView(), treeentryentity,
                treeView, this.getModel(), entryEntity, dimNumber);
        getView().getPageCache().remove("clearSelectAll");
    }

    /**
     * Selects the focused row and every loaded descendant, and keeps the existing selection. It
     * has the same "entryRow" preconditions as clearAll, and the same sync rule for the root row.
     */
    private void includeAll() {
        String entryRow = (String) getPageCache().get("entryRow");
        if (StringUtils.isEmpty(entryRow)) {
            getView().showTipNotification(ResManager.loadKDString("请先点击一行数据，再进行操作。", "MainSubModelDimension_4", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }
        TreeEntryGrid treeentryentity = this.getControl("treeentryentity");
        int focusRow = Integer.parseInt(entryRow);

        if (focusRow == -1) {
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        DynamicObject dynamicObject = entryEntity.get(focusRow);
        long focusId = dynamicObject.getLong("id");
        Map<Long, List<DynamicObject>> parentKeyMap = this.getParentKeyMap();
        Set<Long> children = this.findChildren(parentKeyMap, focusId, true);
        boolean subModelSync = isSubModelSync();
        if (subModelSync) {
            if (focusRow == 0) {
                //所有需要同步的也要选中
                for (DynamicObject object : entryEntity) {
                    String syncstatus = object.getString("syncstatus");
                    if (StringUtils.equals("2", syncstatus)) {
                        long id = object.getLong("id");
                        children.add(id);
                    }
                }
            }
        }

        Set<Long> cacheCurrentSelectIds = new HashSet<>(16);
        // The focus row is included, so a leaf without descendants is selected and cached too.
        children.add(focusId);
        // The focus id was just added, so this check always passes.
        if (children.size() > 0) {
            Set<Integer> allIndexById = this.getAllIndexById(children);
            Set<Integer> needSelectIds = new HashSet<>(16);
            needSelectIds.addAll(allIndexById);
            int[] selectRows = treeentryentity.getSelectRows();
            for (int selectRow : selectRows) {
                needSelectIds.add(selectRow);
            }
            // -1 comes from descendants that are not loaded; it must not reach selectRows.
            needSelectIds.remove(-1);

            // The focus row is selected even when it has no descendants.
            needSelectIds.add(focusRow);
            DynamicObject focusDynamic = entryEntity.get(focusRow);
            if (focusDynamic != null) {
                children.add(focusDynamic.getLong("id"));
            }

            treeentryentity.selectRows(needSelectIds.stream().mapToInt(Integer::intValue).toArray(), focusRow);
        }
        //科目当前选中还是已选择要区分开
        String dimNumber = SysDimensionEnum.Account.getNumber();

        String leftTreeFocusId = getLeftTreeFocusId();
        //缓存当前树源选中的数据
        getMainSubModelHelper().addSelectedIdsCache(getView(), dimNumber, leftTreeFocusId, "userSelect",
                children);

        //设置当前树源选中的数据
        int[] selectRows = treeentryentity.getSelectRows();
        // The selection is read again after selectRows, so this set reflects the rows just added.
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject1 = entryEntity.get(selectRow);
            if (dynamicObject1 != null) {
                cacheCurrentSelectIds.add(dynamicObject1.getLong("id"));
            }
        }

        getMainSubModelHelper().addSelectedIdsCache(getView(), dimNumber, leftTreeFocusId,
                "currentTreeSelect", cacheCurrentSelectIds);
    }

    /**
     * Returns the focused left-tree node id as a string, or null when the tree, its focus node or
     * the node's id is missing.
     */
    private String getLeftTreeFocusId() {
        TreeView treeView = this.getView().getControl("treeviewap");
        if (treeView == null) {
            return null;
        }
        Map<String,Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode == null) {
            return null;
        }
        Object id = focusNode.get("id");
        if (id == null) {
            return null;
        }
        return id.toString();
    }

    /**
     * Collapses the focused row and all its loaded descendants. It has the same "entryRow"
     * preconditions as the other operations. A leaf with no children collapses nothing.
     */
    private void collapseAll() {
        String entryRow1 = (String) getPageCache().get("entryRow");
        if (StringUtils.isEmpty(entryRow1)) {
            getView().showTipNotification(ResManager.loadKDString("请先点击一行数据，再进行操作。", "MainSubModelDimension_4", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }
        TreeEntryGrid treeentryentity = this.getControl("treeentryentity");
        int focusRow = Integer.parseInt(entryRow1);

        if (focusRow == -1) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        DynamicObject dynamicObject = entryEntity.get(focusRow);
        long focusId = dynamicObject.getLong("id");
        Map<Long, List<DynamicObject>> parentKeyMap = this.getParentKeyMap();
        Set<Long> children = this.findChildren(parentKeyMap, focusId, true);
        if (children.size() > 0) {
            Set<Integer> allIndexById = this.getAllIndexById(children);
            allIndexById.add(focusRow);
            treeentryentity.collapseOne(allIndexById.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * Loads and expands the whole subtree of the focused row, then re-applies selections. Only
     * direct children (all=false) are counted to guard the load size.
     */
    private void expandAll() {
        String entryRow = (String) getPageCache().get("entryRow");
        if (StringUtils.isEmpty(entryRow)) {
            getView().showTipNotification(ResManager.loadKDString("请先点击一行数据，再进行操作。", "MainSubModelDimension_4", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }

        TreeEntryGrid treeentryentity = this.getControl("treeentryentity");
        int focusRow = Integer.parseInt(entryRow);
        if (focusRow == -1) {
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        DynamicObject dynamicObject = entryEntity.get(focusRow);
        long focusId = dynamicObject.getLong("id");
        Map<Long, List<DynamicObject>> parentKeyMap = this.getParentKeyMap();
        Set<Long> allChildren = this.findChildren(parentKeyMap, focusId, false);

        // All missing children map to -1, which the set keeps once and the next line removes. What
        // remains is the count of loaded direct children.
        Set<Integer> allIndexById = this.getAllIndexById(allChildren);
        Set<Long> needExpandId = new HashSet<>(16);
        allIndexById.remove(-1);
        // The difference is the number of direct children not yet in the grid. For example, 6000
        // children with 500 loaded gives 5500, which throws. 1800 children with 700 loaded gives
        // 1100, which is only logged.
        if ((allChildren.size() - allIndexById.size()) >= 5000) {
            throw new KDBizException(ResManager.loadKDString("展开超过5000条数据，可能会影响性能，建议逐层展开", "", "epm-eb-formplugin", new Object[0]));
        }
        if ((allChildren.size() - allIndexById.size()) > 1000) {
            log.info("当前所选节点展开所有下级需要展开：" + (allChildren.size() - allIndexById.size()) + " 行");
        }

        // Loads rows for the focus and each descendant level, and collects every visited parent id
        // into needExpandId.
        this.doExpandAll(parentKeyMap, allChildren, focusId, needExpandId);
        List<Long> parentList = new ArrayList<>(10);
        DynamicObjectCollection allMember = this.getAllMember();
        Map<Long, DynamicObject> map = new HashMap<>(allMember.size());
        for (DynamicObject memb : allMember) {
            map.put(memb.getLong("id"), memb);
        }
        // parentKeyMap groups by parent id, and dseq sorts each group, so the first member under
        // parent 0 is taken as the root. This assumes such a member exists.
        List<DynamicObject> dynamicObjects = parentKeyMap.get(0L);
        DynamicObject root = dynamicObjects.get(0);
        // Adds the focus id and its chain of ancestors, so the path from the root down to the
        // focus is expanded too.
        this.findHasLoadParent(map, focusId, parentList, root.getLong("id"));
        needExpandId.addAll(parentList);
        Set<Integer> index = this.getAllIndexById(needExpandId);
        treeentryentity.expandOne(index.stream().mapToInt(Integer::intValue).toArray());

        // 展开所有成员之后 -- 处理一次选择数据
        TreeView treeView = this.getControl("treeviewap");
        DimManagerInfo dimManagerInfo = this.getDimManagerInfo();
        String number = dimManagerInfo.getDimension().getNumber();
        // Re-highlights the focus row and rewrites "entryRow" before the selections are
        // re-applied.
        setRowBackcolor(focusRow, false);
        new MainSubModelHelper().setDefaultSelectedData(false, null, this.getView(), treeentryentity,
                treeView, this.getModel(), entryEntity, number);
    }

    /**
     * Walks up the parent links in the map and appends each id. It stops when the parent is 0.
     * When a parent is missing from the map, it appends rootId and stops. For example, with 5→3,
     * 3→1 and 1→0, starting at 5 gives [5, 3, 1]. An id that is itself absent is appended alone.
     */
    protected void findHasLoadParent(Map<Long, DynamicObject> map, Long id, List<Long> parentList, Long rootId) {
        parentList.add(id);
        DynamicObject object = map.get(id);
        if (object != null) {
            Long parentId = object.getLong("parent");
            // 如果父id为0则返回
            if (parentId == 0) {
                return;
            }
            DynamicObject parent = map.get(parentId);
            if (parent == null) {
                parentList.add(rootId);
                return;
            } else {
                findHasLoadParent(map, parentId, parentList, rootId);
            }
        }

    }

    /**
     * Recursively inserts rows for father and each descendant level. parentKeyMap was built from
     * the database before insertion, so the recursion follows the stored hierarchy, not what the
     * grid shows.
     */
    private void doExpandAll(Map<Long, List<DynamicObject>> parentKeyMap, Set<Long> allChildren, long father,
            Set<Long> needExpandId) {
        // Row insertion is bracketed by the model's beginInit/endInit pair.
        this.getModel().beginInit();
        Long dimensionID = this.getAndCacheDimId();
        String defaultModelId = (String) this.getPageCache().get("KEY_MODEL_ID");
        // The page cache must hold "KEY_MODEL_ID" as a numeric string; Long.parseLong throws
        // otherwise.
        this.dealEbMemb(Long.parseLong(defaultModelId), dimensionID, String.valueOf(father),
                "epm_accountmembertree", true);
        this.getModel().endInit();

        needExpandId.add(father);
        for (Long child : allChildren) {
            Set<Long> children = this.findChildren(parentKeyMap, child, false);
            if (children.size() > 0) {
                this.doExpandAll(parentKeyMap, children, child, needExpandId);
            }
        }
    }

    /**
     * The focus id is put at the head of its parent chain. When removeExistNodeForSearchShow
     * leaves only that head, the matched rows are just expanded. Otherwise the ids of all siblings
     * under every remaining parent, plus the last parent, are loaded and inserted under the last
     * matched row.
     */
    public void dealEbMemb(Long model, Long dimension, String focusID, String entityname, boolean isCol) {
        List<String> parentlist = SearchHelper.getOrgParentNodeList(model, dimension, focusID, entityname);
        Set<String> allShowRowid = new HashSet<>();
        allShowRowid.add(String.valueOf(focusID));
        parentlist.add(0, focusID);
        List<Integer> matchRowIndex = this.removeExistNodeForSearchShow(parentlist,
                getModel().getEntryEntity("treeentryentity"));
        if (parentlist.size() == 1) {
            TreeEntryGrid entryGrid = getControl("treeentryentity");
            int[] pRowIndexs = new int[matchRowIndex.size()];
            for (int i = 0; i < matchRowIndex.size(); i++) {
                pRowIndexs[i] = matchRowIndex.get(i);
            }
            entryGrid.expandOne(pRowIndexs);
        } else {
            parentlist.remove(0);
            QFilter qcd = new QFilter("dimension", "=", dimension);
            // Walks the parents from the last entry to the first and queries each one's direct
            // children in the same dimension.
            for (int i = parentlist.size() - 1; i >= 0; i--) {
                String parentid = parentlist.get(i);
                QFilter qf1 = new QFilter("parent", "=", parentid);
                DynamicObjectCollection theSameLevel = QueryServiceHelper.query(entityname, "id", new QFilter[]{qcd, qf1});
                if (theSameLevel != null && theSameLevel.size() > 0) {
                    for (DynamicObject dy : theSameLevel) {
                        allShowRowid.add(dy.getString("id"));
                    }
                }
            }
            allShowRowid.add(parentlist.get(parentlist.size() - 1));
            this.insertAndRefreshTreeEntry(allShowRowid, entityname, Long.parseLong(focusID), isCol,
                    matchRowIndex.get(matchRowIndex.size() - 1).intValue(), parentlist.get(parentlist.size() - 1));
        }
    }

    /**
     * Queries the given members, fills them into the tree entry under parentRow, and refreshes the
     * view. The selection read before updateView is restored afterwards. The row range just
     * inserted is collapsed, and then the path to the focus row is expanded.
     */
    @Override
    protected void insertAndRefreshTreeEntry(Set<String> allShowRowid, String entityname, long focusID, boolean col,
            int parentRow, String parentId) {
        QFilter qf2 = new QFilter("id", "in", allShowRowid.toArray());
        String selectFields = this.getSelectMemberFields();
        DynamicObjectCollection membercolls = QueryServiceHelper.query(entityname, selectFields,
                new QFilter[]{qf2});
        // When no member matches, the grid is left untouched.
        if (membercolls.size() == 0) {
            return;
        }

        List<String> properties = getPropertiesAndLeaf();
        int focusrow = SearchHelper.fillTreeEntryEntity(getModel(), membercolls, properties,
                String.valueOf(focusID), parentRow, parentId);
        TreeEntryGrid treeEntry = getControl("treeentryentity");
        int[] selectRows = treeEntry.getSelectRows();
        this.getView().updateView("treeentryentity");
        int[] eids = TreeEntryEntityUtils.focus(getModel(), focusrow);

        // When col is true, row 0 is collapsed before the inserted range is handled.
        if (col) {
            treeEntry.collapse(0);
        }

        collapseExpNode(parentRow + 1, membercolls.size() - 1, treeEntry);

        treeEntry.expandOne(eids);

        treeEntry.selectRows(selectRows, -1);
    }

    /**
     * With all=false it returns only direct child ids; with all=true it returns every descendant
     * id. The result is a HashSet, so tree order is not kept.
     */
    private Set<Long> findChildren(Map<Long, List<DynamicObject>> parentKeyMap, Long focusId, boolean all) {
        Set<Long> children = new HashSet<>(16);
        this.doFindChildren(parentKeyMap, focusId, children, all);
        return children;
    }

    private void doFindChildren(Map<Long, List<DynamicObject>> parentKeyMap, Long id, Set<Long> children, boolean all) {
        List<DynamicObject> dynamicObjects = parentKeyMap.get(id);
        if (dynamicObjects == null) {
            return;
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            long childId = dynamicObject.getLong("id");
            children.add(childId);
            if (all) {
                // The containsKey check skips the recursive call for leaves, which have no group
                // of their own in parentKeyMap.
                if (parentKeyMap.containsKey(childId)) {
                    this.doFindChildren(parentKeyMap, childId, children, true);
                }
            }
        }
    }

    /**
     * Linear scan over the grid rows. seq is 1-based, so a row with seq 4 is index 3. Returns -1
     * when the id is not loaded. The Long argument is unboxed for the comparison.
     */
    private int getEntryEntityRow(Long id) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject object : entryEntity) {
            if (id == object.getLong("id")) {
                return object.getInt("seq") - 1;
            }
        }
        return -1;
    }

    /**
     * Each id costs one full scan of the grid rows. All missing ids collapse into a single -1
     * entry.
     */
    private Set<Integer> getAllIndexById(Set<Long> children) {
        Set<Integer> index = new HashSet<>(children.size());
        for (Long child : children) {
            int entryEntityRow = this.getEntryEntityRow(child);
            index.add(entryEntityRow);
        }
        return index;
    }

    /**
     * Groups every member by its parent id and sorts each group with the dseq comparator.
     * Top-level members land under key 0L, which expandAll relies on.
     */
    private Map<Long, List<DynamicObject>> getParentKeyMap() {
        DynamicObjectCollection members = this.getAllMember();
        Map<Long, List<DynamicObject>> parentKeyMap = members.stream().collect(Collectors.groupingBy(m -> m.getLong("parent")));
        for (Map.Entry<Long, List<DynamicObject>> entry : parentKeyMap.entrySet()) {
            entry.getValue().sort(TreeEntryEntityUtils.getMembDseqComparator());
        }
        return parentKeyMap;
    }

    /**
     * Queries the account members of the page's model and dimension that belong to the focused
     * left-tree dataset, plus the member numbered "Account", ordered by dseq. The left-tree focus
     * node id must parse as a long.
     */
    private DynamicObjectCollection getAllMember() {
        Long dimensionID = this.getAndCacheDimId();
        String _defaultModelId = (String) this.getPageCache().get("KEY_MODEL_ID");
        Long defaultModelId = Long.valueOf(_defaultModelId);
        String menberentityid = "epm_accountmembertree";
        QFilter qcf = new QFilter("model", "=", defaultModelId);
        QFilter qcd = new QFilter("dimension", "=", dimensionID);
        TreeView treeView = (TreeView) this.getControl("treeviewap");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        QFilter qdataset = new QFilter("dataset", "=", Long.parseLong(focusNodeId));
        QFilter qdroot = new QFilter("number", "=", "Account");
        QFilter[] memberFilters = new QFilter[]{qcf, qcd, qdataset.or(qdroot)};
        String selectMemberFields = this.getSelectMemberFields();
        return QueryServiceHelper.query(this.getClass().getName(), menberentityid, selectMemberFields,
                memberFilters, "dseq");
    }

    /**
     * Highlights the clicked row, which also stores "entryRow", then re-applies the default
     * selection. reSels sets "isEntryRow" for the length of its call, which makes the first helper
     * argument false.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        DynamicObjectCollection entity = getModel().getEntryEntity("treeentryentity");
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        String number = this.getDimManagerInfo().getDimension().getNumber();
        setRowBackcolor(evt.getRow(), false);
        String isEntryRow = (String) this.getPageCache().get("isEntryRow");
        boolean isEntryRowClick = true;
        if (StringUtils.isNotEmpty(isEntryRow)) {
            isEntryRowClick = false;
        }
        new MainSubModelHelper().setDefaultSelectedData(isEntryRowClick, evt.getRow(), this.getView(),
                treeEntryGrid, treeView, this.getModel(), entity, number);
    }

    public void entryRowDoubleClick(RowClickEvent evt) {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        DynamicObjectCollection entity = getModel().getEntryEntity("treeentryentity");
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        String number = this.getDimManagerInfo().getDimension().getNumber();
    }

    /**
     * After the base search, the highlighted row is resolved from the "rowlist" and "rowcount"
     * caches, not from selectRow. selectRow is passed only to the selection helper.
     */
    @Override
    protected void Search(String text, int selectRow, Object selectPk) {
        super.Search(text, selectRow, selectPk);
        setRowBackcolor(selectRow, true);
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        DynamicObjectCollection entity = getModel().getEntryEntity("treeentryentity");
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        String number = this.getDimManagerInfo().getDimension().getNumber();
        new MainSubModelHelper().setDefaultSelectedData(false, selectRow, this.getView(),
                treeEntryGrid, treeView, this.getModel(), entity, number);
    }

    /**
     * In search mode, "rowlist" is a JSON list of member ids and "rowcount" is an index into it.
     * For example, rowlist [11, 22, 33] with rowcount "1" picks id 22, whose grid row is then
     * looked up. If either entry is missing, nothing happens. Otherwise selectRow is used
     * directly.
     */
    private void setRowBackcolor(int selectRow, boolean search) {
        int entryEntityRow;
        if (search) {
            String rowcache = (String) this.getPageCache().get("rowlist");
            if (StringUtils.isEmpty(rowcache)) {
                return;
            }
            List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
            String rowcount = (String) this.getPageCache().get("rowcount");
            if (StringUtils.isEmpty(rowcount)) {
                return;
            }
            int rowCount = Integer.parseInt(rowcount);
            Long focusID = rowList.get(rowCount);
            entryEntityRow = MainSubModelUtil.getInstance().getEntryEntityRow(focusID, this.getView());
        } else {
            entryEntityRow = selectRow;
        }
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        // The selection is captured before updateView and passed back with the new focus row, so
        // refreshing the view keeps the selected rows.
        int[] selectRows = treeEntryGrid.getSelectRows();
        this.getView().updateView("treeentryentity");
        treeEntryGrid.selectRows(selectRows, entryEntityRow);
        treeEntryGrid.setRowBackcolor("#e5ffe5", new int[]{entryEntityRow});
        treeEntryGrid.focusCell(entryEntityRow, "id");
        //记录列表的焦点行，供展开、收起、全选、清除等操作使用
        this.getPageCache().put("entryRow", String.valueOf(entryEntityRow));
    }

    /**
     * Converts the set to an int array in the set's iteration order.
     */
    private int[] getInts(Set<Integer> set) {
        Integer[] arr = new Integer[0];
        Integer[] integers = set.toArray(arr);
        return ArrayUtils.toPrimitive(integers);
    }

    /**
     * Builds the list filter for a left-tree node. A null node, or a non-root node with no child
     * ids, gets the catalog = -1 filter. The root node, with an empty parent id, filters by model.
     * Other nodes filter by the catalog ids returned by getNodeAllChildId. Both of the latter add
     * the "bizmodel" custom parameter list when it is non-empty.
     */
    @Override
    protected QFilter getQFilter(String nodeId) {
        if (nodeId == null) {
            return new QFilter("catalog", "=", -1);
        }
        TreeNode root = getCacheLefTreeRoot();
        TreeNode node = root.getTreeNode(nodeId, 20);
        if (node != null && kd.bos.dataentity.utils.StringUtils.isEmpty(node.getParentid())) //根节点
        {
            List<Long> bizmodel = (List) getView().getFormShowParameter().getCustomParam("bizmodel");
            if (bizmodel != null && bizmodel.size() > 0)
                return new QFilter("model", "=", getModelId()).and("businessmodel", "in", bizmodel);
            else
                return new QFilter("model", "=", getModelId());
        } else {
            List<Long> childNodeIds = getNodeAllChildId(nodeId);
            if (!childNodeIds.isEmpty()) {
                List<Long> bizmodel = (List) getView().getFormShowParameter().getCustomParam("bizmodel");
                if (bizmodel != null && bizmodel.size() > 0)
                    return new QFilter("catalog", "in", childNodeIds).and("businessmodel", "in", bizmodel);
                else
                    return new QFilter("catalog", "in", childNodeIds);
            } else {
                return new QFilter("catalog", "=", -1);
            }
        }
    }


    @Override
    protected void treeOnClick(TreeView tree) {
        // The base handling runs first, so the grid has been reloaded for the new node before
        // selections are applied to it.
        super.treeOnClick(tree);
        selectTreeEntity(tree);
    }

    /**
     * Records the clicked node id in "treeNodeClick". It then collects the cached selected ids for
     * the focused left-tree node, adds the first grid row's id, and selects the matching rows.
     * Those ids are written back to the "userSelect" cache, and setUserSelectIds re-applies the
     * default selection.
     */
    public void selectTreeEntity(TreeView tree) {
        this.getPageCache().put("treeNodeClick", String.valueOf(this.getPageCache().get("focusnodeid")));
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        if (focusNode == null) {
            return;
        }
        Object nodeId = focusNode.get("id");
        if (nodeId == null) {
            return;
        }
        String leftFocusNodeId = nodeId.toString();
        //获取选择数据id
        String dimNumber = SysDimensionEnum.Account.getNumber();
        // The account number is a constant, so this fallback to the dimension info only runs if
        // that constant is empty.
        if (StringUtils.isEmpty(dimNumber)) {
            DimManagerInfo dimManagerInfo = this.getDimManagerInfo();
            if (dimManagerInfo != null) {
                DimensionInfo dimension = dimManagerInfo.getDimension();
                dimNumber = dimension.getNumber();
            }
        }

        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }

        Map<String, Set<Long>> allSelectedIdMap = getMainSubModelHelper().getAllSelectedIdMap(this.getView(), dimNumber);
        if (allSelectedIdMap == null) {
            return;
        }

        Set<Long> leftNodeSelectIds = allSelectedIdMap.get(leftFocusNodeId) == null ? new HashSet<>(16) :
                allSelectedIdMap.get(leftFocusNodeId);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");

        if (CollectionUtils.isNotEmpty(entity)) {
            // The first row, the root, is always added, so the root row is selected whenever the
            // grid has rows.
            leftNodeSelectIds.add(entity.get(0).getLong("id"));
        }

        if (CollectionUtils.isNotEmpty(leftNodeSelectIds)) {
            TreeEntryGrid treeentryentity = this.getControl("treeentryentity");
            // A row's grid index is seq minus 1; only rows whose id is in the set are selected.
            int[] selectIndexList =
                    entity.stream().filter(d -> leftNodeSelectIds.contains(d.getLong("id"))).mapToInt(d -> d.getInt("seq") - 1).toArray();
            getMainSubModelHelper().setTreeEntitySelect(selectIndexList, 0, treeentryentity,
                    this.getView(), leftFocusNodeId, dimNumber, this.getModel(), entity);
            getMainSubModelHelper().addSelectedIdsCache(getView(), dimNumber, leftFocusNodeId, "userSelect",
                    leftNodeSelectIds);
        }
        this.setUserSelectIds();
    }

    @Override
    public void refreshMembers() {
        // After the members are reloaded, selections are re-applied with -1 as the focus row.
        super.refreshMembers();
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        DynamicObjectCollection entity = getModel().getEntryEntity("treeentryentity");
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        String number = this.getDimManagerInfo().getDimension().getNumber();
        new MainSubModelHelper().setDefaultSelectedData(false, -1, this.getView(), treeEntryGrid,
                treeView, this.getModel(), entity, number);
    }

    /**
     * Loads the given member ids within the page's model and groups them by their dataset id, as a
     * string. Members without a dataset are skipped. Finally the whole input set is stored under
     * the dimension number. For example, ids {1, 2, 3} with 1 and 2 in dataset 10 give {"10": {1,
     * 2}, number: {1, 2, 3}}.
     */
    private Map<String, Set<Long>> getSelectMap(Set<Long> selectDataId, String number) {
        QFBuilder qfBuilder = new QFBuilder("id", "in", selectDataId);
        qfBuilder.add("model", "=", getModelId());
        Map<Object, DynamicObject> loadFromCache =
                BusinessDataServiceHelper.loadFromCache("epm_accountmembertree", "id,number,name,dataset",
                        qfBuilder.toArray());
        Map<String, Set<Long>> dataSetId = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
            DynamicObject dataset = entry.getValue().getDynamicObject("dataset");
            if (dataset == null) {
                continue;
            }
            long id = dataset.getLong("id");
            Set<Long> set = dataSetId.get(String.valueOf(id));
            if (set == null) {
                Set<Long> accountId = new HashSet<>(16);
                accountId.add(entry.getValue().getLong("id"));
                dataSetId.put(String.valueOf(id), accountId);
            } else {
                set.add(entry.getValue().getLong("id"));
            }
        }
        dataSetId.put(number, selectDataId);

        return dataSetId;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        String key = clickKey;
        switch (key) {
            // Both arrow images trigger the same re-selection; any other control only gets the
            // base handling.
            case "imageup":
            case "imagedown": {
                reSels();
                break;
            }
        }
    }

    /**
     * Replays a row click at the cached searched row, or at row 0 when none is cached.
     * "isEntryRow" is set first, so entryRowClick passes false, and removed at the end, so later
     * real clicks pass true. When a row was cached, it is re-highlighted through the search path,
     * which uses "rowlist" and "rowcount".
     */
    private void reSels() {
        String focusId = (String) getPageCache().get(SEARCHED_ROW);
        this.getView().getPageCache().put("isEntryRow", "false");
        this.entryRowClick(new RowClickEvent(new Object(), focusId == null ? 0 : Integer.parseInt(focusId)));
        if (StringUtils.isNotEmpty(focusId)) {
            EntryGrid treeEntryGrid = (EntryGrid) this.getControl("treeentryentity");
            int[] selectRows = treeEntryGrid.getSelectRows();
            this.getView().updateView("treeentryentity");
            this.setRowBackcolor(Integer.parseInt(focusId), true);
            treeEntryGrid.selectRows(selectRows, Integer.parseInt(focusId));
            treeEntryGrid.setRowBackcolor("#e5ffe5", new int[]{Integer.parseInt(focusId)});
        }
        this.getView().getPageCache().remove("isEntryRow");
    }

    @Override
    protected void cacheSearchedRow(int searchedRow) {
        this.getPageCache().put(SEARCHED_ROW, String.valueOf(searchedRow));
    }

    /**
     * Descends through the first child at each level to the leftmost leaf of the cached left tree.
     * It focuses that node and runs the tree click, so the first dataset's members load and its
     * selections are applied.
     */
    private void setDefaultSelectDataSet() {
        TreeNode treeNode = this.getCacheLefTreeRoot();
        while (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
            treeNode = treeNode.getChildren().get(0);
        }
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        tree.focusNode(treeNode);
        this.treeOnClick(tree);
    }

    @Override
    protected Long getModelIdAfterCreateNewData(Long modelId) {
        if (MainSubModelService.getInstance().isMainModel(this.getView())) {
            return MainSubModelService.getInstance().getSourceModelId(this.getView());
        } else {
            return modelId;
        }
    }

    /**
     * True only when the "isSync" custom parameter is a Boolean true.
     */
    private boolean isSubModelSync() {
        Object isSync = getView().getFormShowParameter().getCustomParam("isSync");
        if (isSync instanceof Boolean) {
            return (Boolean) isSync;
        }
        return false;
    }

    /**
     * Returns "" when the "subModelNumber" custom parameter is absent.
     */
    private String getSubModelNumber() {
        Object subModelNumber = getView().getFormShowParameter().getCustomParam("subModelNumber");
        if (subModelNumber == null) {
            return "";
        }
        return subModelNumber.toString();
    }

    @Override
    protected DynamicObject[] reGetMember(DynamicObject[] members, String menberentityid, String selectFields) {
        // In sync mode, the member array is replaced with the sync service's rendering for the sub
        // model, ordered by dseq. Otherwise the members are returned as given.
        boolean subModelSync = isSubModelSync();

        if (subModelSync) {
            return BgmdMainSubModelSyncService.getInstance()
                    .renderDimMemberSyncList(getSubModelNumber(), members, null,
                            SysDimensionEnum.Account.getNumber(),
                            menberentityid, selectFields, "dseq");
        } else {
            return members;
        }
    }

    @Override
    protected String getSelectMemberField() {
        // The extra columns supply syncstatus, which clearAll and includeAll read to find the rows
        // to sync.
        return super.getSelectMemberField()
                + " , createtime, syncstatus, syncdate ";
    }


    @Override
    protected void cacheAllSub(DimManagerInfo dimInfo) {
        // Stores the ids of all descendants of the dimension info's member as JSON under
        // "mainsub_allsub". Nothing is written when the member is not in the model cache or has no
        // children.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Member member = modelCacheHelper.getMember(dimInfo.getDimension().getNumber(), null,
                Long.valueOf(dimInfo.getMember().getId()));
        if (member != null) {
            List<Member> children = modelCacheHelper.getChildren(member, true);
            Set<Long> set = new HashSet<>(16);
            if (CollectionUtils.isNotEmpty(children)) {
                for (Member child : children) {
                    set.add(child.getId());
                }
                this.getPageCache().put("mainsub_allsub", SerializationUtils.toJsonString(set));
            }
        }
    }

    @Override
    protected void setUserSelectIds() {
        DynamicObjectCollection entity = getModel().getEntryEntity("treeentryentity");

        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        Long selectMemberId = getSelectMemberId();
        if (IDUtils.isNull(selectMemberId)) {
            return;
        }

        String number = this.getDimManagerInfo().getDimension().getNumber();
        new MainSubModelHelper().setDefaultSelectedData(false, null, this.getView(), treeEntryGrid,
                treeView, this.getModel(), entity, number);
    }
}
