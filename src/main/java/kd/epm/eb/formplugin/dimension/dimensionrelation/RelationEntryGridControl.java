/*
 * A paged entry grid that loads, edits and saves member-relation rows (entity
 * "epm_dimmemberrelation") for the one dimension relation held in the page cache. A page fetch
 * first saves the current page's changed rows unless the "isSave" flag is "0", then clears the
 * entry and fills one page of stored rows, resolving each dimension column through the model cache
 * or property info. New rows carry rowtype "1" and saved rows rowtype "0", so getRowsToSave picks
 * only rows changed since the last save. The page cache key "billMaxSeq" carries a dseq value from
 * loading to saving, and new records number their dseq upward from it.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.dimension.dimensionrelation.PropertyInfo;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimMemRelDao;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimRelDao;
import kd.epm.eb.common.enums.PropRangeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;

import org.apache.commons.lang3.StringUtils;

public class RelationEntryGridControl extends EntryGrid {

    /**
     * Keys of the start and end period columns, used both in the grid model and in the stored
     * entity.
     */
    private static final String START_PERIOD = "startperiod";
    private static final String END_PERIOD = "endperiod";

    /**
     * Separator for the per-row key that saveMember builds to spot duplicate rows within one save.
     */
    private static final String SPILTSTR = "$_$";

    /**
     * Used both as the rowtype of rows with nothing to save and as the "isSave" flag value that
     * skips the automatic save on a page fetch.
     */
    private static final String ZERO = "0";

    private static final String ONE = "1";

    /**
     * Set by addRow() when the last page is full. The next refreshBillList reads and clears it,
     * and then builds a page holding one blank row instead of loading stored rows.
     */
    private boolean addRow = false;

    /**
     * Deserializes the Base64 text kept under page cache key "dimRelation". Returns null when the
     * key is absent or empty. Each call builds a new object, so changes to the result are not
     * written back to the cache.
     */
    public DimRelation getCurRelation() {
        DimRelation dimRelation = null;
        // 从缓存中取值
        String relationCache = this.getView().getPageCache().get("dimRelation");
        if (StringUtils.isNotEmpty(relationCache)) {
            dimRelation = (DimRelation) SerializationUtils.deSerializeFromBase64(relationCache);
        }
        return dimRelation;
    }

    public Long getModelId() {
        return IDUtils.toLong(getCacheByKey("modelId"));
    }

    /**
     * Reloads page 1 at the new size before the grid takes it. onFetchPageData always returns
     * true, so the size is always applied and the control is refreshed.
     */
    @Override
    public void setPageRows(int rows){
        if (this.onFetchPageData(1, rows)) {
            super.setPageRows(rows);
            this.getView().updateView(this.key);
        }
    }

    @Override
    public void setPageIndex(int pageIndex) {
        super.setPageIndex(pageIndex);
    }

    /**
     * Leaves a one-shot flag for the next refreshBillList: "0" skips saving the current page
     * first. Any other value, or no flag at all, makes it save.
     */
    public void setPageIndex(int pageIndex, boolean isSave){
        if(isSave){
            getView().getPageCache().put("isSave", "1");
        }else{
            getView().getPageCache().put("isSave", "0");
        }
        setPageIndex(pageIndex);
    }

    /**
     * Adds a blank row at the end of the data. Worked example with 10 rows per page: a count of 20
     * fills the last page, so the branch below raises the count to 21, gives maxPage 3 and lets
     * the refresh of page 3 create the row. A count of 23 gives maxPage 3, startRowIndex 20 and a
     * new count of 24.
     */
    public void addRow() {
        AbstractGrid.GridState entryState = this.getEntryState();
        Integer currentPageIndex = entryState.getCurrentPageIndex();
        int newEntryRow = 0;
        int rows = entryState.getPageRows();
        int entryRowCount = this.getModel().getEntryRowCount(this.getKey());
        // An exact multiple of the page size, 0 included, means the last page has no room. A count
        // of 0 becomes 1 and targets page 1.
        if(entryRowCount % rows == 0){
            entryRowCount = entryRowCount + 1;
            int maxPage = (entryRowCount) % rows == 0 ? (entryRowCount) / rows : (entryRowCount) / rows + 1;
            this.addRow = true;
            setPageIndex(maxPage);
        }else{
            //增加新行
            int maxPage = (entryRowCount) % rows == 0 ? (entryRowCount) / rows : (entryRowCount) / rows + 1;
            // Switches to the last page first, so the new row follows that page's rows rather than
            // the page the user is viewing.
            if( ! currentPageIndex.equals(maxPage)){ //增加最后一页新行
                setPageIndex(maxPage);
            }
            // The returned index is used below to mark the row as new (rowtype "1") and to seed
            // its range combos.
            newEntryRow = this.getModel().createNewEntryRow(this.getKey());

            //设置分录分页信息
            int startRowIndex = (maxPage - 1) * (rows);
            // The count now includes the new row, so the pager shows the correct total.
            entryRowCount++;
            setEntryPageInfo(rows, entryRowCount, startRowIndex);
            //设置区间行类型
            this.getModel().setValue("rowtype", "1", newEntryRow);
            setDefaultDimRange(newEntryRow);
        }
    }

    /**
     * Gives every dimension of the cached relation a default range. A member column (no property
     * id, or 0) gets RangeEnum.ONLY, and a property column gets PropRangeEnum.PROP_DETAIL. The
     * combo items are reloaded to match that kind. Needs a relation in the page cache.
     */
    private void setDefaultDimRange(int rowIndex) {
        DimRelation curRelation = getCurRelation();
        Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();
        for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
            DimRelationEntry relationEntry = entry.getValue();
            Long propertyId = relationEntry.getPropertyId();

            int defaultVal = 0;
            boolean isProp = false;
            if (propertyId == null || propertyId == 0) {
                defaultVal = RangeEnum.ONLY.getIndex();
            } else {
                defaultVal = PropRangeEnum.PROP_DETAIL.getIndex();
                isProp = true;
            }
            setRangeComboItem(entry.getKey(), rowIndex, String.valueOf(defaultVal),isProp);
        }
    }

    /**
     * The combo control of a dimension column is keyed dimKey + "range". Its items are replaced
     * with the four member ranges or the three property ranges before the value is set on the row.
     * The value should be one of the listed item indexes.
     */
    private void setRangeComboItem(String dimKey, int rowIndex, String value, boolean isProp) {
        String comboKey = dimKey + "range";
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl(comboKey);
        List<ComboItem> items = new ArrayList<ComboItem>(5);
        if(!isProp){
            items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()),
                    String.valueOf(RangeEnum.ONLY.getIndex())));
            items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()),
                    String.valueOf(RangeEnum.ALL.getIndex())));
            items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL.getName()),
                    String.valueOf(RangeEnum.ALL_DETAIL.getIndex())));
            items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL.getName()),
                    String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())));
        }else{
            items.add(new ComboItem(new LocaleString(PropRangeEnum.PROP_DETAIL.getName()),
                    String.valueOf(PropRangeEnum.PROP_DETAIL.getIndex())));
            items.add(new ComboItem(new LocaleString(PropRangeEnum.PROP_NOT_DETAIL.getName()),
                    String.valueOf(PropRangeEnum.PROP_NOT_DETAIL.getIndex())));
            items.add(new ComboItem(new LocaleString(PropRangeEnum.PROP_ALL.getName()),
                    String.valueOf(PropRangeEnum.PROP_ALL.getIndex())));
        }


        comboEdit.setComboItems(items);
        this.getView().getModel().setValue(comboKey, value, rowIndex);
    }

    /**
     * 取分页数据
     *
     * @param pageIndex
     * @param pageRows
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        // Always reports success, so setPageRows always commits the new page size.
        refreshBillList(pageIndex, pageRows);
        return true;
    }

    /**
     * @param pageIndex
     * @param pageCount
     * @Description 填充列表数据
     */
    public void refreshBillList(int pageIndex, int pageCount) {
        // The "isSave" flag is read first, because the entry is cleared further down and any
        // unsaved edits would be lost.
        IPageCache pageCache = getView().getPageCache();
        String isSave = pageCache.get("isSave");
        // A missing flag (null) is not "0", so a plain page change saves the current page's
        // changes before the page switches.
        if(!ZERO.equals(isSave)){
            saveMember(false);
        }
        // Removing the flag makes it apply to this one refresh only.
        pageCache.remove("isSave");
        //缓存参数
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        DimRelation curRelation = getCurRelation();
        // With no relation cached, the entry is left as it is.
        if (curRelation == null) {
            return;
        }
        // The entry holds only the current page, so old rows are dropped before the new page is
        // built.
        this.getModel().deleteEntryData(getKey());
        int maxSeq = 0;
        // Offset of the page's first row. For example, page 3 at 10 rows gives 20.
        int startRowIndex = (pageIndex - 1) * (pageCount);
        IDataModel dataModel = this.getModel();
        IFormView formView = this.getView();
        // This branch only runs right after addRow overflowed a full page. It shows one blank row
        // and does not load saved rows. The page total is the prior count plus one.
        if (this.addRow) {
            int entryRowCount = this.getModel().getEntryRowCount(this.getKey());
            // Page info is reset to zero rows so the blank row is created alone; the real totals
            // are set just after.
            setEntryPageInfo(pageCount, 0, 0);
            int newEntryRow = this.getModel().createNewEntryRow(this.getKey());
            getModel().setValue("rowtype", "1", newEntryRow);
            setDefaultDimRange(newEntryRow);
            //设置分录分页信息
            setEntryPageInfo(pageCount, entryRowCount + 1, startRowIndex);
            this.addRow = false;
            // Reads the relation's largest dseq (sorted descending, limit 1), so a record saved
            // from the blank row is numbered after all stored ones.
            DynamicObjectCollection seqData = QueryServiceHelper.query("epm_dimmemberrelation", "dseq",
                    new QFilter[]{this.getMemberQFilter(curRelation.getRelationId())}, "dseq desc", 1);
            if (!seqData.isEmpty()) {
                maxSeq = seqData.get(0).getInt("dseq");
            }
        } else {
            // Loads one page of stored rows, inside a beginInit/endInit bracket that every path
            // below closes.
            QFilter qFilter = this.getMemberQFilter(getCurRelation().getRelationId());
            // The total drives the pager, while only one page of rows is fetched below.
            int totalCount = DimMemRelDao.getInstance().getTotalCount(qFilter);
            getModel().beginInit();
            setEntryPageInfo(pageCount, 0, 0);
            if (totalCount < 1) {
                // A relation with no rows still ends the init and updates billMaxSeq and the cache.
                getView().getPageCache().put("billMaxSeq", String.valueOf(maxSeq));
                dataModel.endInit();
                this.getModel().updateCache();
                return;
            }
            // Fetches only rows startRowIndex up to startRowIndex + pageCount - 1 of the relation.
            List<DynamicObject> data = DimMemRelDao.getInstance().getData(qFilter, startRowIndex, pageCount);
            if (data.size() > 0) {
                // All rows are created at once and then filled by the index row, which counts up
                // in step with data.
                this.getModel().batchCreateNewEntryRow(this.getKey(), data.size());
                // Property display info, keyed by the stored value id, for dimensions bound to a
                // property.
                Map<Long, PropertyInfo> propertyInfoMap = kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils.getPropertyInfoMap(data, curRelation);

                int row = 0;
                for (DynamicObject doj : data) {
                    this.getModel().setValue("id", doj.getLong("id"), row);
                    Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();
                    for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
                        DimRelationEntry relationEntry = entry.getValue();
                        Long propertyId = relationEntry.getPropertyId();
                        // The stored view id of this dimension's member, read from column dimKey +
                        // "view_id".
                        Long viewId = doj.getLong(entry.getKey() + "view_id");
                        Dimension dimension = modelCache.getDimension(relationEntry.getDimensionId());
                        String dimNumber = dimension.getNumber();
                        // On rows with a budget-period dimension, the period columns are made
                        // read-only.
                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                            formView.setEnable(false, row, START_PERIOD);
                            formView.setEnable(false, row, END_PERIOD);
                        }
                        long memberId = doj.getLong(entry.getKey());
                        // A member column is resolved through the model cache, using view 0 when
                        // no view is stored.
                        if (propertyId == null || propertyId == 0) {
                            Member member = null;
                            if (viewId == null || viewId == 0) {
                                member = modelCache.getMember(dimNumber, 0L, memberId);
                            } else {
                                member = modelCache.getMember(dimNumber, viewId, memberId);
                            }
                            // If the member is not found in the cache, this dimension's cells and
                            // its range combo stay empty on the row.
                            if (member != null) {
                                dataModel.setValue(entry.getKey(), member.getNumber(), row);
                                dataModel.setValue(entry.getKey()+"id", member.getId(), row);
                                dataModel.setValue(entry.getKey()+"name", member.getName(), row);
                                String rangeValue = doj.getString(entry.getKey() + "range");
                                dataModel.setValue(entry.getKey() + "range", rangeValue, row);
                                setRangeComboItem(entry.getKey(), row, rangeValue,false);
                                // View columns are filled only for dimensions not listed in
                                // View.NoViewDimNums.
                                if(!View.NoViewDimNums.contains(dimNumber)){
                                    dataModel.setValue(entry.getKey()+"vid", viewId, row);
                                    dataModel.setValue(entry.getKey()+"vnumber", doj.getString(entry.getKey()+"view.number"), row);
                                    dataModel.setValue(entry.getKey()+"vname", doj.getString(entry.getKey()+"view.name"), row);
                                }
                            }
                        } else {
                            // For a property column, the stored id is looked up in
                            // propertyInfoMap, and the cells stay empty when it is absent.
                            PropertyInfo propertyInfo = propertyInfoMap.get(memberId);
                            if (propertyInfo != null) {
                                dataModel.setValue(entry.getKey(), propertyInfo.getNumber(), row);
                                dataModel.setValue(entry.getKey()+"id", propertyInfo.getId(), row);
                                dataModel.setValue(entry.getKey()+"name", propertyInfo.getName(), row);
                                String rangeValue = doj.getString(entry.getKey() + "range");
                                dataModel.setValue(entry.getKey() + "range", rangeValue, row);
                                setRangeComboItem(entry.getKey(),row, rangeValue,true);
                            }
                        }
                    }
                    dataModel.setValue(START_PERIOD, doj.get(START_PERIOD), row);
                    dataModel.setValue(END_PERIOD, doj.get(END_PERIOD), row);
                    dataModel.setValue("status", doj.getBoolean("status"), row);
                    dataModel.setValue("modifier", doj.getString("modifier_id"), row);
                    dataModel.setValue("modifytime", doj.getString("modifytime"), row);
                    //当前设置的最大序号
                    maxSeq = doj.getInt("dseq");
                    row++;
                }
            }
            //设置分录分页信息
            setEntryPageInfo(pageCount,totalCount, startRowIndex);
        }
        // saveMember reads this value as the base for new records' dseq.
        getView().getPageCache().put("billMaxSeq", String.valueOf(maxSeq));
        dataModel.endInit();
        this.getModel().updateCache();
    }

    /**
     * Writes page size, total row count and page start index into the entity's data state for this
     * entry. addRow and refreshBillList adjust these three values together to keep paging
     * consistent.
     */
    public void setEntryPageInfo(int pageSize,int rowCount,int startRowIndex){
        DynamicObject billObj = this.getModel().getDataEntity(true);
        billObj.getDataEntityState().setEntryPageSize(this.getKey(), pageSize);
        billObj.getDataEntityState().setEntryRowCount(this.getKey(), rowCount);
        billObj.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
    }


    /**
     * Description 获取成员过滤条件
     */
    private QFilter getMemberQFilter(Long relationId) {
        // A new filter is built on each call, because saveCheck and saveCheckRepeat add conditions
        // to it in place.
        QFilter qFilter = new QFilter("relationid", "=", relationId);
        return qFilter;
    }

    /**
     * @param isShowSuccessMsg
     * @Description 保存成员映射
     */
    public void saveMember(boolean isShowSuccessMsg) {
        List<Integer> rows = getRowsToSave();
        saveMember(rows, isShowSuccessMsg);
    }

    /**
     * Each row ends up in one of three groups. Incomplete rows go to errRowSet as 1-based numbers.
     * Rows already stored, or repeated within this batch, are skipped but still counted as done.
     * The remaining rows are loaded or created and saved together in one call. If any row was
     * incomplete, the first one is selected and an exception lists them all, after the valid rows
     * have already been saved.
     */
    public void saveMember(List<Integer> rows, boolean isShowSuccessMsg) {
        if (rows.size() < 1) {
            return;
        }
        Set<DynamicObject> memberList = new HashSet<>(16);
        List<Integer> errRowSet = new ArrayList<>(16);
        List<Integer> repeatRowSet = new ArrayList<>(16);
        List<Integer> sucSaveRows = new ArrayList<>(16);
        Set<String> membersSet = new HashSet<>(16);
        DimRelation curRelation = getCurRelation();
        if (curRelation == null) {
            return;
        }
        // The base for new dseq values. For example, billMaxSeq 12 and two new rows give 13 and
        // 14. An absent key counts as 0.
        int seq = getIntCacheByKey("billMaxSeq");
        Long userId = UserUtils.getUserId();
        Date time = TimeServiceHelper.now();
        for (int row : rows) {
            String pkid = getSelectId(row);
            DynamicObject member = null;
            // A fresh filter for each row, since both checks below add conditions to it.
            QFilter repeatQFilter = this.getMemberQFilter(curRelation.getRelationId());
            //检查是否都填写
            if (!saveCheck(row, curRelation, repeatQFilter)) {
                errRowSet.add(row + 1);
                continue;
            }
            //是否有重复数据
            DynamicObject startperiod = (DynamicObject) this.getModel().getValue(START_PERIOD, row);
            DynamicObject endperiod = (DynamicObject) this.getModel().getValue(END_PERIOD, row);
            Long startperiodId = 0L;
            Long endperiodId = 0L;
            // An empty period counts as id 0 in both the duplicate query and the batch key.
            if(startperiod != null){
                startperiodId = startperiod.getLong("id");
            }
            if(endperiod != null){
                endperiodId = endperiod.getLong("id");
            }
            // A row already stored is not saved again, but it still goes to sucSaveRows, so its
            // rowtype becomes "0" and it is not retried. repeatRowSet holds 0-based indexes.
            if (!saveCheckRepeat(row, repeatQFilter, startperiodId, endperiodId)) {
                repeatRowSet.add(row);
                sucSaveRows.add(row);
                continue;
            }
            // A row with an id updates its stored record. A row without one gets a new global id,
            // the next dseq, and the relation, model, creator and creation time.
            if (StringUtils.isNotEmpty(pkid)) {
                member = BusinessDataServiceHelper.loadSingle(Long.parseLong(pkid), "epm_dimmemberrelation");
            } else {
                member = BusinessDataServiceHelper.newDynamicObject("epm_dimmemberrelation");
                long newId = GlobalIdUtil.genGlobalLongId();
                member.set("id", newId);
                seq++;
                member.set("dseq", seq);
                member.set("relationid", curRelation.getRelationId());
                member.set("model", getModelId());
                member.set("creator", userId);
                member.set("createtime", time);
            }
            member.set("status", this.getModel().getValue("status", row));
            IDataModel dataModel = this.getModel();
            Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();
            StringBuilder membersId = new StringBuilder();
            for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
                Long memberId = (Long) dataModel.getValue(entry.getKey() + "id", row);
                member.set(entry.getKey(), memberId);
                Long viewId = (Long)dataModel.getValue(entry.getKey() + "vid", row);
                member.set(entry.getKey()+"view", viewId);
                String range = (String) dataModel.getValue(entry.getKey() + "range", row);
                member.set(entry.getKey() + "range", range);
                // Builds a key such as "101$_$1$_$202$_$2$_$0$_$0": for each dimension the member
                // id and range, then the start and end period ids.
                membersId.append(memberId).append(SPILTSTR).append(range).append(SPILTSTR);
            }
            membersId.append(startperiodId).append(SPILTSTR).append(endperiodId);
            //有重复关系数据,忽略丢弃
            if (!membersSet.add(membersId.toString())) {
                repeatRowSet.add(row);
                sucSaveRows.add(row);
                continue;
            }
            //回写修改人、修改时间和id
            setRowProperty(userId, time, String.valueOf(member.get("id")), row);
            member.set(START_PERIOD, startperiod);
            member.set(END_PERIOD, endperiod);
            member.set("modifier", userId);
            member.set("modifytime", time);
            memberList.add(member);
            sucSaveRows.add(row);
        }
        SaveServiceHelper.save(memberList.toArray(new DynamicObject[0]));
        //明细关系更新，清除关系缓存
        CacheServiceHelper.clearRelation(curRelation.getRelationId());
        // 更新rowtype为原始数据
        updateRowType(sucSaveRows);
        DimRelDao.getInstance().updateVersion(getModelId(), curRelation.getRelationId());
        // A success message appears only when the caller asks and every row was complete.
        if (errRowSet.size() == 0) {
            if (isShowSuccessMsg) {
                if(repeatRowSet.size() > 0){
                    int[] rowIndexes = repeatRowSet.stream().mapToInt(Integer::valueOf).toArray();
                    // Skipped duplicate rows are highlighted by their 0-based indexes.
                    setRowBackcolor("#FFF8E1",rowIndexes);
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功，已跳过重复数据。", "DimensionRelationListPlugin_49", "epm-eb-formplugin"));
                }else{
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DimensionRelationListPlugin_12", "epm-eb-formplugin"));
                }
            }
            return;
        }
        // errRowSet holds 1-based numbers for the message, so one is subtracted to get the row
        // index.
        focusRow(errRowSet.get(0) - 1);
        String rowString = errRowSet.stream().map(e -> e + "").collect(Collectors.joining(","));
        // The records of valid rows were already saved above, so throwing here keeps them.
        throw new KDBizException(
                ResManager.loadResFormat("当前页，第%1行数据未填写完整。",
                        "DimensionRelationListPlugin_50", "epm-eb-formplugin", rowString));
    }

    /**
     * Marks the given rows as holding nothing to save.
     */
    private void updateRowType(List<Integer> sucSaveRows) {
        if(sucSaveRows.size() == 0) {
            return ;
        }
        sucSaveRows.forEach(e -> getModel().setValue("rowtype",ZERO, e));
    }

    /**
     * Looks up this grid's control by its key and selects the row, so the user sees the first
     * incomplete row.
     */
    private void focusRow(int row) {
        RelationEntryGridControl entryGridControl = (RelationEntryGridControl) getView().getControl(key);
        entryGridControl.selectRows(row);
    }

    /**
     * Description 保存后更新行属性
     *
     * @param userId
     * @param time
     * @param id
     * @param row
     */
    private void setRowProperty(Long userId, Date time, String id, int row) {
        this.getModel().setValue("modifier", userId, row);
        this.getModel().setValue("modifytime", time, row);
        this.getModel().setValue("id", id, row);
    }

    /**
     * Description 保存检查
     */
    private boolean saveCheck(int row, DimRelation curRelation, QFilter qFilter) {
        // A row is complete only if every dimension has a nonzero id and a non-blank range. Each
        // dimension that passes ANDs its id and range into the filter. On a failure the partly
        // built filter is thrown away along with the row.
        Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();
        IDataModel dataModel = this.getModel();
        for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
            Long pkid = (Long) dataModel.getValue(entry.getKey() + "id", row);
            String range = (String) dataModel.getValue(entry.getKey() + "range", row);
            if (pkid == null || pkid == 0 || StringUtils.isBlank(range)) {
                return false;
            }
           qFilter.and( new QFilter(entry.getKey(), "=", pkid));
           qFilter.and( new QFilter(entry.getKey() + "range", "=", range));
        }
        return true;
    }

    /**
     * Description 检查库中是否已有重复数据
     */
    private boolean saveCheckRepeat(int row, QFilter qFilter, Long startperiod, Long endperiod) {
        // The row's own id is excluded, so re-saving an edited stored row does not match itself.
        // Returns true when no other record has the same dimensions, ranges and periods.
        Object id = getSelectId(row);
        if(id != null){
            qFilter.and( new QFilter("id", "!=", Convert.toLong(id)));
        }
        qFilter.and( new QFilter(START_PERIOD, "=", startperiod));
        qFilter.and( new QFilter(END_PERIOD, "=", endperiod));
        boolean exists = QueryServiceHelper.exists("epm_dimmemberrelation", new QFilter[]{qFilter});
        return !exists;
    }

    /**
     * Description 获取选中行的id
     *
     * @param row
     * @return
     */
    public String getSelectId(int row) {
        // A null or empty id means the row was never saved.
        Object id = this.getModel().getValue("id", row);
        if (id == null || Objects.equals("", id)) {
            return null;
        }
        return id.toString();
    }

    /**
     * Description 保存时获取需要保存的行
     *
     * @return
     */
    public List<Integer> getRowsToSave() {
        // Lists the current page's rows whose rowtype is set and is not "0". Example: page 3, 10
        // rows per page and an entry count of 24 check indexes 20 to 23. Rows with no rowtype are
        // skipped.
        List<Integer> rows = new ArrayList<Integer>(16);
        int entryRowCount  = this.getModel().getEntryRowCount(this.getKey());
        Integer currentPageIndex = this.getEntryState().getCurrentPageIndex();
        int pageRow = this.getPageRow();
        int startRowIndex = (currentPageIndex - 1) * pageRow;
        int endRowIndex = Math.min(startRowIndex + pageRow, entryRowCount);
        for (int i = startRowIndex; i < endRowIndex; i++) {
            Object rowType = this.getModel().getValue("rowtype", i);
            if (rowType == null) {
                continue;
            }
            if (!ZERO.equals(rowType.toString())) {
                rows.add(i);
            }
        }
        return rows;
    }

    private int getIntCacheByKey(String key) {
        String cacheValue = getCacheByKey(key);
        // An absent or empty cache value reads as 0. A non-numeric value makes parseInt throw
        // NumberFormatException.
        return StringUtils.isEmpty(cacheValue) ? 0 : Integer.parseInt(cacheValue);
    }

    private String getCacheByKey(String key) {
        String cacheValue = getView().getPageCache().get(key);
        // A missing key becomes "", so callers only need to check for empty.
        return cacheValue == null ? "" : cacheValue;
    }


}
