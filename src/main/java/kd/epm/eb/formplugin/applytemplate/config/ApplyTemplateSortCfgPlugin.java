/*
 * Lets the user reorder an apply template's default display columns in the tree-shaped
 * "treeentryentity" grid. On new data it loads a ColumnList, keeps only the columns for the
 * requested panel, sorts them and builds one parent row per group title with that group's columns
 * as child rows. Top, bottom and up/down moves change row order. After up or down moves,
 * updateColumnListSort copies each row's seq into the matching column's sort and re-caches the
 * serialized ColumnList in the page cache. Confirm hands that cached list back to the parent view.
 */
package kd.epm.eb.formplugin.applytemplate.config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.enums.ApplyDimAreaPanelEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 申报模板
 * 默认展示列排序插件
 */
public class ApplyTemplateSortCfgPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String KEY_BUTTON_CANCEL = "btncancel";
    private static final String KEY_BUTTON_CONFIRM = "btnconfirm";

    @Override
    public void registerListener(EventObject e) {
        // Only the confirm key is acted on in click.
        addClickListeners(KEY_BUTTON_CANCEL, KEY_BUTTON_CONFIRM);

        EntryGrid entryGrid = this.getControl("treeentryentity");
        entryGrid.addRowClickListener(this);


    }

    /**
     * Columns are sorted before the empty check, then the tree is built. updateColumnListSort then
     * writes the grid's seq values back into the cached ColumnList so cache and grid start in
     * step.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取列配置信息
        List<BaseColumn> baseColumns = getBaseColumns();
        // 排序
        sortColumnList(baseColumns);
        // With no matching columns the grid is left as created and nothing is cached from here.
        if (CollectionUtils.isEmpty(baseColumns)) {
            return;
        }
        setEntityTreeData(baseColumns);
        // 更新排序
        updateColumnListSort();

    }

    /**
     * Builds rows so each group stays contiguous: on meeting the first column of a group, all of
     * that group's columns are placed right after it. Example: sorted A(g1), B, C(g1) becomes A,
     * C, B with sorts 1, 2, 3.
     */
    private void setEntityTreeData(List<BaseColumn> baseColumns) {
        // Clears any existing rows so rebuilding never duplicates them.
        this.getModel().deleteEntryData("treeentryentity");
        // Key lookup over the filtered columns; group members are fetched from here by key.
        Map<String, BaseColumn> baseColumnMapBase = new HashMap<>(16);

        for (BaseColumn baseColumn : baseColumns) {
            baseColumnMapBase.put(baseColumn.getKey(), baseColumn);
        }

        // 按分组标题归集列
        Map<String, Set<String>> groupTitleMap = getGroupTitleMap();


        // Keys already placed; a column reached again through its group, or a repeated key, is
        // skipped.
        Map<String, BaseColumn> baseColumnMap = new HashMap<>(16);

        List<BaseColumn> newBaseColumns = new ArrayList<>(16);
        for (BaseColumn baseColumn : baseColumns) {
            if (baseColumnMap.get(baseColumn.getKey()) != null) {
                continue;
            }
            baseColumnMap.put(baseColumn.getKey(), baseColumn);
            newBaseColumns.add(baseColumn);
            Set<String> colKeys = groupTitleMap.get(baseColumn.getGrouptitle());
            if (CollectionUtils.isEmpty(colKeys)) {
                continue;
            }
            for (String colKey : colKeys) {
                if (baseColumnMap.get(colKey) != null) {
                    continue;
                }
                baseColumnMap.put(colKey, baseColumnMapBase.get(colKey));
                newBaseColumns.add(baseColumnMapBase.get(colKey));
            }
        }

        // Group title to generated parent row id, so each group gets exactly one parent row,
        // created on first use.
        Map<String, Long> Sites = new HashMap<>(16);
        for (int i = 0; i < newBaseColumns.size(); i++) {
            BaseColumn baseColumn = newBaseColumns.get(i);
            // Sort is the 1-based position in the regrouped order and is set on the in-memory
            // column only.
            int sortNum = i + 1;
            baseColumn.setSort(sortNum);
            String grouptitle = baseColumn.getGrouptitle();

            setentitydata(Sites, grouptitle, baseColumn, sortNum);

        }
    }

    /**
     * Adds the group parent row first when needed, then the column row. Its pid is the group row's
     * id, or 0 for an ungrouped column, and it gets a fresh global id.
     */
    private void setentitydata(Map<String, Long> sites, String grouptitle, BaseColumn baseColumn, int sortNum) {
        if (grouptitle != null && !grouptitle.equals("")) {
            setrootdata(sites, grouptitle);
        }
        int treeentryentity = this.getModel().createNewEntryRow("treeentryentity");
        Long id = 0L;

        this.getModel().setValue("newfieldname", baseColumn.getTitle(), treeentryentity);
        this.getModel().setValue("newfieldkey", baseColumn.getKey(), treeentryentity);
        this.getModel().setValue("newsortnumber", sortNum, treeentryentity);
        this.getModel().setValue("newgrouptitle", baseColumn.getGrouptitle(), treeentryentity);

        // A non-empty group title always has an entry here by now, because setrootdata ran just
        // above.
        if (sites.get(baseColumn.getGrouptitle()) != null) {
            id = sites.get(baseColumn.getGrouptitle());
            this.getModel().setValue("newfieldname", baseColumn.getTitle(), treeentryentity);
        }

        this.getModel().setValue("pid", id, treeentryentity);
        Long random = DB.genGlobalLongId();
        this.getModel().setValue("id", random, treeentryentity);

    }

    /**
     * Group rows carry only the title as their name and an id; they have no field key or sort
     * number of their own.
     */
    private void setrootdata(Map<String, Long> sites, String grouptitle) {
        Set<String> keySet = sites.keySet();
        if (!keySet.contains(grouptitle)) {
            Long random = DB.genGlobalLongId();
            int treeentryentity = this.getModel().createNewEntryRow("treeentryentity");
            this.getModel().setValue("newfieldname", grouptitle, treeentryentity);
            this.getModel().setValue("id", random, treeentryentity);
            this.getModel().setValue("pid", 0);

            sites.put(grouptitle, random);
        }
    }

    /**
     * Group title to its column keys, in the order of the filtered, unsorted column list; columns
     * with an empty title are left out.
     */
    private Map<String, Set<String>> getGroupTitleMap() {
        List<BaseColumn> baseColumns = getBaseColumns();
        Map<String, Set<String>> result = new HashMap<>(16);
        for (BaseColumn baseColumn : baseColumns) {
            if (StringUtils.isEmpty(baseColumn.getGrouptitle())) {
                continue;
            }
            Set<String> colKeys = result.computeIfAbsent(baseColumn.getGrouptitle(), t -> new LinkedHashSet<>(16));
            colKeys.add(baseColumn.getKey());
        }
        return result;
    }

    /**
     * 默认展示列排序
     */
    private void sortColumnList(List<BaseColumn> columns) {
        // List.sort is stable, so columns with equal sort keep their existing order.
        columns.sort(Comparator.comparingInt(BaseColumn::getSort));
    }

    /**
     * Works on a copy of the columns. MAIN type keeps MAIN-category columns; any other type keeps
     * BIZ-category columns whose biz plan tab key equals the current tab. requireNonNull throws
     * when neither cache nor parameter holds a list.
     */
    private List<BaseColumn> getBaseColumns() {
        String type = getTypeFromParam();

        ColumnList columnList = getColumnListFromParam();

        List<BaseColumn> baseColumns = new ArrayList<>(Objects.requireNonNull(columnList).getColumns());
        if (StringUtils.equals(type, ApplyDimAreaPanelEnum.MAIN.getNumber())) {
            String category = ApplyDimAreaPanelEnum.MAIN.getColumnCategory();
            return baseColumns.stream().filter(t -> category.equals(t.getCategory())).collect(Collectors.toList());
        } else {
            String curBizTabKey = getCurBizTabKey();
            String category = ApplyDimAreaPanelEnum.BIZ.getColumnCategory();
            return baseColumns.stream().filter(t -> category.equals(t.getCategory())
                            && StringUtils.equals(curBizTabKey, t.getBizPlanTabKey()))
                    .collect(Collectors.toList());
        }
    }

    /**
     * 当前业务协同的tab
     */
    private String getCurBizTabKey() {
        return (String) getView().getFormShowParameter().getCustomParam("curBizTabKey");
    }

    private String getTypeFromParam() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object type = customParams.get("type");
        // A missing type becomes an empty string, which falls into the BIZ branch.
        return type == null ? "" : type.toString();
    }

    /**
     * The page cache is read first so sorts saved by updateColumnListSort survive; the first call
     * parses the show parameter and seeds the cache. Returns null when neither has a list.
     */
    private ColumnList getColumnListFromParam() {
        String columnListStr = getPageCache().get("columnList");
        if (StringUtils.isNotEmpty(columnListStr)) {
            return (ColumnList) SerializationUtils.fromJsonString(columnListStr, ColumnList.class);
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object columnListObj = customParams.get("columnList");
        if (columnListObj != null) {
            ColumnList columnList = (ColumnList) SerializationUtils.fromJsonString(columnListObj.toString(), ColumnList.class);
            getPageCache().put("columnList", SerializationUtils.toJsonString(columnList));
            return columnList;
        }
        return null;
    }

    /**
     * settop and setbottom run their own single-row moves here without cancelling the operation.
     * moveentryup is cancelled when the selected child sits directly under its group row, so a
     * child cannot climb above its parent.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate abstractOperate = (AbstractOperate) args.getSource();
        String operateKey = abstractOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "settop")) {
            setRootTop();
        } else if (StringUtils.equals(operateKey, "setbottom")) {
            setRootBottom();
        } else if (StringUtils.equals(operateKey, "moveentryup") && checkIsMove()) {
            args.setCancel(true);
        }
    }

    /**
     * Checks only the first selected row. Example: parent at index 3, child at 4 gives 3 + 1 == 4,
     * so true.
     */
    private boolean checkIsMove() {
        EntryGrid entryGrid = this.getControl("treeentryentity");
        DynamicObject[] dataentity = entryGrid.getEntryData().getDataEntitys();
        int[] selectRow = entryGrid.getSelectRows();
        DynamicObject object = dataentity[selectRow[0]];
        Object pid = object.get("pid");

        if (Long.parseLong(pid.toString()) != 0) {
            int parentIndex = getparentindex(dataentity, Long.parseLong(pid.toString()));
            if (parentIndex + 1 == selectRow[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts how many single move-down steps are needed. For a top-level row this is length minus
     * its child count minus its index minus one: 10 rows, group at 2 with 3 children gives 4. For
     * a child it is child count plus parent index minus its index: parent 2, children 3 to 5,
     * child at 3 gives 2 steps, ending at 5.
     */
    private void setRootBottom() {

        EntryGrid entryGrid = this.getControl("treeentryentity");
        // Snapshot taken before any move; indices and ids are read from this original order.
        DynamicObject[] dataentity = entryGrid.getEntryData().getDataEntitys();

        int[] selectRows = entryGrid.getSelectRows();

        for (int selectRow : selectRows) {
            DynamicObject object = dataentity[selectRow];
            Object pid = object.get("pid");
            Object id = object.get("id");
            int size = 0;
            int dataentitysize = dataentity.length;

            if (Long.parseLong(pid.toString()) == 0) {
                int groupSize = getsize(dataentity, Long.parseLong(id.toString()));
                size = dataentity.length - groupSize - selectRow - 1;
            } else {
                int parentIndex = getparentindex(dataentity, Long.parseLong(pid.toString()));
                int groupSize = getsize(dataentity, Long.parseLong(pid.toString()));
                size = groupSize + parentIndex - selectRow;
            }
            // Selection is re-read on each step, and the loop stops once it reaches the last row.
            for (int x = 0; x < size; x++) {
                int[] selectRows1 = entryGrid.getSelectRows();
                if (selectRows1[0] == dataentitysize - 1) {
                    break;
                }

                moveEntryDown();
            }
        }

    }

    /**
     * A top-level row needs as many up moves as its index, reaching row 0. A child needs its index
     * minus parent index minus one, ending just below its parent: parent 2, child 5 gives 2 moves,
     * to 3.
     */
    private void setRootTop() {
        EntryGrid entryGrid = this.getControl("treeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObject[] dataentity = entryGrid.getEntryData().getDataEntitys();

        for (int selectRow : selectRows) {
            Object pid = dataentity[selectRow].get("pid");

            int size = 0;
            if (Long.parseLong(pid.toString()) == 0) {
                size = selectRow;
            } else {
                int parentIndex = getparentindex(dataentity, Long.parseLong(pid.toString()));
                size = selectRow - parentIndex - 1;
            }

            for (int x = 0; x < size; x++) {
                int[] selectRows1 = entryGrid.getSelectRows();
                // Stops early once the selection reaches the first row.
                if (selectRows1[0] == 0) {
                    break;
                }
                moveEntryUp();
            }
        }
    }

    /**
     * Linear search by id; when no row matches it returns the array length.
     */
    private int getparentindex(DynamicObject[] dataentity, Long pid) {
        int i = 0;
        for (DynamicObject dynamicObject : dataentity) {
            Object parent = dynamicObject.get("id");

            if (Long.parseLong(parent.toString()) == pid) {
                return i;
            }
            i++;
        }
        return i;
    }


    /**
     * Counts rows whose pid passes IDUtils.isNotEmptyLong and equals the given id, giving the
     * child count of a group row.
     */
    private int getsize(DynamicObject[] dataentity, Long pid) {
        int i = 0;
        for (DynamicObject dynamicObject : dataentity) {


            Object parent = dynamicObject.get("pid");
            long rowPid = Long.parseLong(parent.toString());
            if (IDUtils.isNotEmptyLong(rowPid) && IDUtils.equals(Long.valueOf(rowPid), pid)) {
                i++;
            }
        }
        return i;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {

    }

    /**
     * Stores the new order after each single up move.
     */
    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        updateColumnListSort();
    }

    /**
     * Runs the platform move-up operation on this view's grid for its selected row, one position
     * per call.
     */
    private void moveEntryUp() {
        MoveEntryUp moveEntryUp = new MoveEntryUp();
        Map<String, Object> parameter = new HashMap<>(16);
        parameter.put("entryId", "treeentryentity");
        moveEntryUp.setParameter(parameter);
        moveEntryUp.setView(getView());
        moveEntryUp.invokeOperation();
    }

    /**
     * Same as moveEntryUp but moves the selected row down one position.
     */
    private void moveEntryDown() {
        MoveEntryDown moveEntryDown = new MoveEntryDown();
        Map<String, Object> parameter = new HashMap<>(16);
        parameter.put("entryId", "treeentryentity");
        moveEntryDown.setParameter(parameter);
        moveEntryDown.setView(getView());
        moveEntryDown.invokeOperation();
    }

    public void afterSetEntryBottom(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        updateColumnListSort();
    }

    public void afterSetEntryTop(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        updateColumnListSort();
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryDown(e);
        updateColumnListSort();
    }

    /**
     * Re-reads the full, unfiltered ColumnList. Columns outside the current panel keep their old
     * sort. Group rows share no key with any column, so only column rows update a sort.
     */
    private void updateColumnListSort() {
        ColumnList columnList = getColumnListFromParam();
        List<BaseColumn> baseColumns = new ArrayList<>(Objects.requireNonNull(columnList).getColumns());

        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("treeentryentity");
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) entryentity.get(i);
            Object seq = dynamicObject.get("seq");
            int sortNum = Integer.parseInt(seq.toString());
            // Keeps the visible sort number equal to the row's seq.
            this.getModel().setValue("newsortnumber", sortNum, i);

            Object fieldKey = dynamicObject.get("newfieldkey");

            for (BaseColumn baseColumn : baseColumns) {
                String key = baseColumn.getKey();
                // 根据fieldkey判断位置
                if (StringUtils.equals(key, fieldKey.toString())) {
                    baseColumn.setSort(sortNum);
                }
            }
        }

        // Nothing is cached when the list is empty.
        if (CollectionUtils.isNotEmpty(baseColumns)) {
            columnList.setColumns(baseColumns);
            getPageCache().put("columnList", SerializationUtils.toJsonString(columnList));
        }
    }

    /**
     * Confirm returns the cached ColumnList, with the sorts of the last save, to the parent and
     * closes the view.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, KEY_BUTTON_CONFIRM)) {
            getView().returnDataToParent(getColumnListFromParam());
            getView().close();
        }
    }
}
