package kd.epm.eb.formplugin.applybill;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.CellGroupStatusEnum;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.RowIndexInfo;
import kd.epm.eb.common.applybill.RowInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 多列（实体）树结构的申请单基类
 */
public class BgApplyBillMultColTreePlugin extends BgApplyBillBasePlugin {

    /**
     * 获取调整表单
     *
     * @param entryTemplateConfig 单据模板
     * @param currentRowObj       当前行数据
     * @param entityNumber        当前实体标识
     */
    @Override
    protected FormShowParameter getAdjustRecordForm(EntryTemplateConfig entryTemplateConfig, DynamicObject currentRowObj, String entityNumber) {

        return getAdjustRecordFormBase(entryTemplateConfig, currentRowObj, entityNumber);
    }

    /**
     * Maps each dimension column's dimension number to the current row's member number and opens
     * the adjustment record page. Returns null when no node data is cached for the entity.
     */
    protected FormShowParameter getAdjustRecordFormBase(EntryTemplateConfig entryTemplateConfig, DynamicObject currentRowObj, String entityNumber) {

        ApplyBillEntityData billEntityData = getOrCacheBillEntityNodeData(entityNumber, null).getCurrentNodeData();

        Map<String, String> dims = new HashMap<>(16);

        Map<String, String> columnMapDimNum = entryTemplateConfig.selectColumnMapDimNum();

        List<String> dimKeysList = entryTemplateConfig.getDimKeysList();
        if (billEntityData != null) {
            Long rowId = currentRowObj.getLong("id");

            int rowIndexByRowId = billEntityData.getRowIndexByRowId(rowId);

            for (String dimKey : dimKeysList) {
                String dimNum = columnMapDimNum.get(dimKey);
                EntityCellBaseData membId = billEntityData.getCellBaseData(rowIndexByRowId, dimKey);
                dims.put(dimNum, membId.getNumber());
            }

            log.info("showAdjInfo:" + getBillNumber() + " dimInfo:" + dims.toString());

            DynamicObject org = (DynamicObject) this.getModel().getValue("collectorg");

            // A missing collecting org is passed as id 0.
            FormShowParameter adjustShowPage = CentralAppBillService.getInstance().getAdjustShowPage(getBillNumber(), org == null ? 0L : org.getLong("id"), dims,
                    entryTemplateConfig.getTemplateID(), AdjustShowTypeEnum.Adjust, ApplyBillType.getBillTypeByNumber(getBillType()), entryTemplateConfig.getDatasetId(), getModelId());

            return adjustShowPage;
        }

        return null;
    }

    /**
     * Returns only direct children that pass checkChildMembCanShow. A null or leaf member gives an
     * empty list.
     */
    private List<Member> getDimMemberChilds(Set<String> allRangeMembNums, Member member) {

        List<Member> childs = new ArrayList<>(16);

        if (member != null && !member.isLeaf()) {
            for (Member m : member.getChildren()) {
                if (checkChildMembCanShow(m, allRangeMembNums)) {
                    childs.add(m);
                }
            }
        }

        return childs;
    }

    /**
     * 判断是否子成员满足是否要显示
     */
    protected boolean checkChildMembCanShow(Member childMemb, Set<String> allRangeMembNums) {
        // By default a child shows only when its number is in the range set. Subclasses can
        // override this to widen or narrow it.
        return allRangeMembNums.contains(childMemb.getNumber());
    }

    /**
     * For each leaf member the iterator yields, adds its number and all ancestor numbers from the
     * "!"-separated long number. For example "A!A1!A11" adds A, A1 and A11. Non-leaf members add
     * nothing.
     */
    protected Set<String> getAllParentNums(String columnKey, DetailMembBillData billData) {

        Set<String> parentNums = new HashSet<>(16);

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();

        billData.iteratorMembersOnRow(modelCacheHelper, columnKey, member -> {

            if (member != null && member.isLeaf()) {
                Collections.addAll(parentNums, member.getLongNumber().split("!"));
            }
        });

        return parentNums;
    }


    /**
     * 从缓存中复制数据展开子节点
     */
    protected void openChildRowFromCache(IDataModel dataModel, ApplyBillEntityData entityData, int insertIndex, int insertIndexOnCache, int[] childCacheRowIndexs, String entityKey, Map<String, Integer> columnIndex, String focusDimKey) {

        RowIndexInfo rowIndexInfo = new RowIndexInfo(insertIndex, insertIndexOnCache, childCacheRowIndexs);
        openChildRowFromCache1(dataModel, entityData, Collections.singletonList(rowIndexInfo), entityKey, columnIndex, focusDimKey);
    }

    /**
     * 从缓存中复制数据展开子节点
     */
    protected void openChildRowFromCache1(IDataModel dataModel, ApplyBillEntityData entityData, List<RowIndexInfo> indexInfoList, String entityKey, Map<String, Integer> columnIndex, String focusDimKey) {

        List<RowInfo> inserRowsInfo = new ArrayList<>(16);

        int entrySeq = getEntrySeqByMainEntryKey(entityKey);

        int offset = 0;

        Map<String, BaseColumn> collect = getcollect(entityKey);

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

        for (RowIndexInfo rowIndexInfo : indexInfoList) {

            int insertIndex = rowIndexInfo.getBeginIndexOnPage() + offset;
            // An anchor at page row 0 is reported along with the inserted rows, so
            // afterOpenChildRow also receives the first row.
            if (insertIndex == 0) {
                int insertIndexOnCache = rowIndexInfo.getBeginIndexOnCache();
                Long firstRowId = entityData.getRowIbByIndex(insertIndexOnCache);
                RowInfo rowInfo = new RowInfo(insertIndex, insertIndexOnCache, firstRowId);
                inserRowsInfo.add(rowInfo);

            }

            int[] childCacheRowIndexs = rowIndexInfo.getAllInsertIndexOnCache();


            for (int index : childCacheRowIndexs) {

                // Each child goes right after the previous one, so page order follows
                // childCacheRowIndexs.
                insertIndex++;
                offset++;

                dataModel.insertEntryRow(entityKey, insertIndex);
                DynamicObject rowObj = dataModel.getEntryRowEntity(entityKey, insertIndex);

                Long rowId = entityData.getRowIbByIndex(index);
                // The page row carries the cache row id. closeChildRow and the adjust lookup map a
                // page row back to the cache through this id.
                rowObj.set("id", rowId);


                inserRowsInfo.add(new RowInfo(insertIndex, index, rowId));

                // Level stays 1 when the focus column is not among the base-data keys.
                int level = 1;
                boolean isFocusDimCol = false;
                for (String columnKey : entityData.getBaseDataKeys()) {

                    EntityCellBaseData cellData = entityData.getCellBaseData(index, columnKey);

                    String sign = getMemberStatusSign(cellData);

                    isFocusDimCol = columnKey.equals(focusDimKey);

                    if (isFocusDimCol) {
                        level = cellData.getLevel();
                    }

                    BaseColumn baseColumn = collect.get(focusDimKey);
                    String dimNumber = getdimNumber(baseColumn);

                    // With the default signNotFocusDimCell every column gets the expand sign. A
                    // subclass returning false leaves plain text in every column except the focus
                    // one.
                    if (!signNotFocusDimCell() && !isFocusDimCol) {
                        String value = getCellData(cellData);
                        value = chackvalue(value, dimNumber, modelCacheHelper, cellData, sign);
                        dataModel.setValue(columnKey + "_text", value, insertIndex);
                    } else {
                        String value = formatSign(sign, cellData);
                        value = chackvalue(value, dimNumber, modelCacheHelper, cellData, sign);
                        dataModel.setValue(columnKey + "_text", value, insertIndex);
                    }


                    dataModel.setValue(columnKey, cellData.getId(), insertIndex);
                }

                dataModel.setValue(getLevelColKey(entrySeq), level, insertIndex);
                for (Map.Entry<String, Integer> column : columnIndex.entrySet()) {
                    String key = column.getKey();

                    // Fixed keys, display text columns and level columns are skipped because they
                    // are fixed or already written above. A null cache value leaves the new row's
                    // default in place.
                    if (ApplyBillConstant.fixEntityTableKeySet.contains(key)) {
                        continue;
                    }

                    if (key.endsWith("_text")) {
                        continue;
                    }

                    if (key.startsWith("h_level_")) {
                        continue;
                    }

                    Object val = entityData.getCellOtherData(index, key);

                    if (val != null) {
                        dataModel.setValue(key, val, insertIndex);
                    }
                }
            }
        }

        afterOpenChildRow(entityKey, inserRowsInfo);
    }

    /**
     * 是否标志非焦点单元格
     */
    protected boolean signNotFocusDimCell() {
        return true;
    }

    /**
     * Collapses a page row: sets the "+" sign, deletes its visible descendants and marks the cache
     * cell CLOSE, so a later expand of an ancestor keeps this group hidden.
     */
    private void closeChildRow(int rowIndex, String itemKey, String entityKey) {

        ApplyBillEntityData entityData = getCurrentNodeData(entityKey);

        int pRowIndexOnCache = entityData.getRowIndexByRowId(getModel().getEntryRowEntity(entityKey, rowIndex).getLong("id"));

        int[] rowIndexs = this.getChildRowIndex(rowIndex, entityKey);

        EntityCellBaseData currentCellData = entityData.getCellBaseData(pRowIndexOnCache, itemKey);

        // A leaf or missing cell has nothing to collapse, so the page stays unchanged.
        if (currentCellData == null || currentCellData.isLeaf()) {
            return;
        }

        Map<String, BaseColumn> collect = getcollect(entityKey);

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        BaseColumn baseColumn = collect.get(itemKey);

        String dimNumber = getdimNumber(baseColumn);

        String value = formatSign("+", currentCellData);
        value = chackvalue(value, dimNumber, modelCacheHelper, currentCellData, "+");

        this.getModel().setValue(itemKey + "_text", value, rowIndex);

        if (rowIndexs != null) {
            this.getModel().deleteEntryRows(entityKey, rowIndexs);
        }
        currentCellData.setGroupStatus(CellGroupStatusEnum.CLOSE);
    }

    /**
     * Returns page indexes of the contiguous rows after the parent whose level is deeper than the
     * parent's. The result is empty when the next row is at the same level or above.
     */
    private int[] getChildRowIndex(int parentRowIndex, String entryKey) {

        List<Integer> indexs = new ArrayList<>(16);

        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);

        DynamicObject parentRow = (DynamicObject) rows.get(parentRowIndex);

        String levelColKey = getLevelColKey(entryKey);

        int pLevel = parentRow.getInt(levelColKey);

        for (int index = parentRowIndex + 1; index < rows.size(); index++) {

            int cLevel = ((DynamicObject) rows.get(index)).getInt(levelColKey);

            if (cLevel <= pLevel) {
                break;
            }
            indexs.add(index);
        }

        return CommonServiceHelper.changeIntArrays(indexs);
    }

    /**
     * Collects the cache rows that become visible when the row at rowIndex is expanded: every
     * following row deeper than it, stopping at the first row at its level or above. A row marked
     * CLOSE is itself included, but its own descendants are skipped. Example with levels
     * [1,2,3,3,2], rowIndex 0 and row 1 closed: the result is [1,4].
     */
    private int[] getChildCacheRowIndexs(int rowIndex, ApplyBillEntityData entityData, String currentColumn) {

        List<EntityCellBaseData> listData = entityData.getListDataOfColumn(currentColumn);

        EntityCellBaseData crrentCellObj = null;

        List<Integer> indexs = new ArrayList<>(16);

        // With rowIndex -1 the parent level stays -1, so no row stops the scan and every top-level
        // row and its open descendants are returned.
        int pLevel = -1;
        // 将所有行数据展开
        if (rowIndex != -1) {
            crrentCellObj = listData.get(rowIndex);
            pLevel = crrentCellObj.getLevel();
        }

        int maxIndex = listData.size();
        for (int i = rowIndex + 1; i < maxIndex; i++) {

            EntityCellBaseData cellObj = listData.get(i);

            if (cellObj.getLevel() <= pLevel) {
                break;
            } else {
                indexs.add(i);
            }

            if (cellObj.getGroupStatus() == CellGroupStatusEnum.CLOSE) {

                int cpLevel = cellObj.getLevel();

                // Skips the closed row's descendants. Stepping back one makes the outer loop's
                // increment land on the first row outside the closed group. If the group runs to
                // the end, i reaches maxIndex and the outer loop ends.
                for (i++; i < maxIndex; i++) {

                    EntityCellBaseData cCellObj = listData.get(i);

                    if (cCellObj.getLevel() <= cpLevel) {
                        i--;
                        break;
                    }
                }

            }
        }

        return CommonServiceHelper.changeIntArrays(indexs);
    }

    protected boolean beforeOpenF7Form(DynamicObject rowObj, String columnKey, String entityKey, int rowIndex) {

        return true;
    }

    /**
     * Opens the member F7 for a dimension cell. Clicks on the display column arrive with the
     * "_text" suffix, which is removed to reach the data column. Columns that are neither
     * DimensionColumn nor RowDimensionColumn open nothing.
     */
    private void openF7Form(String columnKey, String entityKey, int rowIndex) {

        columnKey = columnKey.replaceAll("_text", "");

        EntryTemplateConfig entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey);

        List<BaseColumn> entryColumns = entryTemplateConfig.getEntryColumns();
        BaseColumn column = null;
        for (BaseColumn col : entryColumns) {
            if (col.getKey().equals(columnKey) && (col instanceof DimensionColumn || col instanceof RowDimensionColumn)) {
                column = col;
                break;
            }
        }
        if (column != null) {

            String currentDimNumber = getCurrentDimNumber(columnKey);
            long dataSetId = 0L;
            List<DimensionMemberRange> dimensionMemberRanges = new ArrayList<>();
            if (column instanceof DimensionColumn) {
                dataSetId = ((DimensionColumn) column).getBussinessModelId();
                dimensionMemberRanges = ((DimensionColumn) column).getDimensionMemberRanges();
            } else if (column instanceof RowDimensionColumn) {
                dataSetId = ((RowDimensionColumn) column).getBussinessModelId();
                dimensionMemberRanges = ((RowDimensionColumn) column).getDimensionMemberRanges();
            }

            Long bizCtrlRangeId = getBizCtrlRangeId();

            Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizCtrlRangeId, currentDimNumber);
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();

            Set<String> membNums = new HashSet<>(16);

            for (DimensionMemberRange memberRange : dimensionMemberRanges) {

                String memberNumber = memberRange.getNumber();
                // Scope must be an integer string; anything else throws NumberFormatException.
                // Only leaf members of each range are offered.
                int range = Integer.parseInt(memberRange.getScope());
                List<Member> members = modelCacheHelper.getMember(currentDimNumber, viewId, memberNumber, range);
                if (members != null && !members.isEmpty()) {
                    for (Member member : members) {
                        if (member.isLeaf()) {
                            membNums.add(member.getNumber());
                        }
                    }
                }
            }

            // 查询二级扩展过滤
            Set<String> qfMembNums = getQfDimMembNumberByType(modelCacheHelper, currentDimNumber, viewId);
            // 申请单自定义维度过滤
            Set<String> customDimMembFilter = getCustomDimMembFilter(modelCacheHelper, currentDimNumber, columnKey, viewId, entityKey, rowIndex);

            // A null filter result means no restriction, while an empty set leaves nothing
            // selectable.
            if (qfMembNums != null) {
                membNums.retainAll(qfMembNums);
            }

            if (customDimMembFilter != null) {
                membNums.retainAll(customDimMembFilter);
            }

            // The callback id carries the column key and row index so the close handler knows
            // which cell to fill.
            CloseCallBack closeCallBack = new CloseCallBack(this, "dimMembSelect" + columnKey + "_" + rowIndex);

            Long modelId = getModelId();

            Dimension dimension = NewF7Utils.getDimension(modelId, currentDimNumber);

            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, dimension, ListSelectedRow.class.getName());

            f7Param.setBusModelId(bizCtrlRangeId);
            f7Param.setDatasetId(dataSetId);

            if (IDUtils.isNotNull(viewId)) {
                f7Param.setViewId(viewId);
            }

            QFilter filter = new QFilter("number", "in", membNums);

            Set<Long> memberIds = NewF7Utils.transMemberNumber(currentDimNumber, f7Param.getViewId(), membNums, modelCacheHelper);

            if (column instanceof RowDimensionColumn) {
                setDimensionRelationFilter(entryTemplateConfig, (RowDimensionColumn) column, rowIndex, modelCacheHelper, memberIds, filter);

            }

            f7Param.addCustomFilter(filter);

            // 按下级单据过滤可选成员ID
            filterSubBillMember(memberIds, currentDimNumber, entryTemplateConfig, rowIndex);

            // Set after the sub-bill narrowing, so the F7 range reflects it.
            f7Param.setSelectRangeIds(memberIds);

            // 调用自定义的F7方法
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
        }
    }

    /**
     * Narrows the F7 choice by dimension-relation rules. Runs only for a column with relations
     * enabled and at least one schema, and only when some auto-fill mapping targets this column.
     */
    private void setDimensionRelationFilter(EntryTemplateConfig entryTemplateConfig, RowDimensionColumn column,
                                            int rowIndex, IModelCacheHelper modelCache, Set<Long> memberIds, QFilter filter) {
        Map<String, Long> dimViewMap = modelCache.getViewsByDataSet(entryTemplateConfig.getDatasetId());

        if (column.getEnableDimensionRelation() && !column.getDimensionRelationSchemas().isEmpty()) {
            // 自动回填列的映射
            Map<String, List<String>> rowDimisionAutoUpdateColumnKeys = entryTemplateConfig.getRowDimisionAutoUpdateColumnKeys();
            // 匹配的mappingKey
            List<String> sourceKeys = new ArrayList<>(16);
            for (Map.Entry<String, List<String>> rowDim : rowDimisionAutoUpdateColumnKeys.entrySet()) {
                String key = rowDim.getKey();
                List<String> value = rowDim.getValue();
                if (value.contains(column.getKey()) && !sourceKeys.contains(key)) {
                    sourceKeys.add(key);
                }
            }
            if (!sourceKeys.isEmpty()) {
                // 查询出所有维度关系数据
                QFilter qFilter2 = new QFilter("relationid", "in", column.getDimensionRelationSchemas());
                qFilter2.and(new QFilter("status", "=", "1"));
                Map<Object, DynamicObject> querys = BusinessDataServiceHelper.loadFromCache("epm_dimmemberrelation", "dimension1,dimension2,dimension3,dimension4,dimension5,dimension6", new QFilter[]{qFilter2});
                List<DynamicObject> datas = new ArrayList<>(querys.values());
                // 关联的结果ID
                Set<Long> ids = new HashSet<>(16);
                for (String key : sourceKeys) {
                    List<String> matchSourceKeys = new ArrayList<>(16);
                    // A mapping key may join several source columns with "|"; such a key is
                    // matched as one combination.
                    if (key.contains("|")) {
                        String[] arrs = key.split("\\|");
                        matchSourceKeys.addAll(Arrays.asList(arrs));
                    } else {
                        matchSourceKeys.add(key);
                    }
                    if (!matchSourceKeys.isEmpty()) {
                        List<Long> compareValues = new ArrayList<>(16);
                        // 组合查询维度与值的映射
                        Map<String, Long> matchKeyMapValue = new HashMap<>(16);
                        for (String matchSourceKey : matchSourceKeys) {
                            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(matchSourceKey, rowIndex);
                            // An empty source cell counts as id 0.
                            Long id = dynamicObject == null ? 0L : dynamicObject.getLong("id");
                            compareValues.add(id);
                            matchKeyMapValue.put(matchSourceKey, id);
                        }
                        // 匹配的源列
                        List<BaseColumn> columns = entryTemplateConfig.getEntryColumns().stream().filter(s -> matchSourceKeys.contains(s.getKey())).collect(Collectors.toList());
                        // 各源列成员及其上级的排列组合
                        List<List<Long>> allArrays = new ArrayList<>();
                        for (BaseColumn findcolumn : columns) {


                            Long dimId = 0L;
                            if (findcolumn instanceof DimensionColumn) {
                                DimensionColumn colum = (DimensionColumn) findcolumn;
                                dimId = colum.getDimensionId();
                            } else if (findcolumn instanceof RelationDimensionColumn) {
                                RelationDimensionColumn colum = (RelationDimensionColumn) findcolumn;
                                dimId = colum.getDimensionId();
                            } else if (findcolumn instanceof RowDimensionColumn) {
                                RowDimensionColumn colum = (RowDimensionColumn) findcolumn;
                                dimId = colum.getDimensionId();
                            }
                            // Source columns of any other type keep dimension id 0 and add no
                            // list, so a combination can have fewer parts than matchSourceKeys.
                            if (dimId != 0L) {
                                Dimension dimension = modelCache.getDimension(dimId);
                                Long value = matchKeyMapValue.get(findcolumn.getKey());
                                Long _viewId = dimViewMap.get(dimension.getNumber());
                                Member member = modelCache.getMember(dimension.getNumber(), _viewId, value);
                                List<Member> parentOrgList = modelCache.getParents(_viewId, member, true);
                                List<Long> subArrays = new ArrayList<>(16);
                                parentOrgList.forEach(s -> {
                                    subArrays.add(s.getId());
                                });
                                allArrays.add(subArrays);
                            }

                        }
                        List<List<Long>> results = new ArrayList<>();
                        ApplyBillPluginUitl.arrangeCombine(allArrays, new ArrayList<>(), 0, results);
                        // ids accumulates over all source keys, so each condition added here also
                        // includes matches from earlier keys. When no combination exists, no
                        // condition is added for this key.
                        if (!results.isEmpty()) {
                            for (List<Long> result : results) {
                                Set<Long> allRelationValue = getAllRelationValue(datas, result, matchSourceKeys, true);
                                ids.addAll(allRelationValue);
                            }
                            filter.and(new QFilter("id", "in", ids));
                        }
                    }
                }
                ApplyBillPluginUitl.getMatchSourceKeys(sourceKeys, rowIndex, this.getModel());
                // Matched ids are widened to the leaf members of the current dimension. A member
                // with no leaves stands for itself, and ids not found in the view are dropped.
                if (!ids.isEmpty()) {
                    // 如果关联后，查询当前 维度的叶子节点
                    String dimNumber = column.getDimNumber();
                    List<Long> arrids = new ArrayList<>();
                    for (Long id : ids) {
                        Member member = modelCache.getMember(dimNumber, dimViewMap.get(dimNumber), id);
                        if (member != null) {
                            List<Member> leaf = member.getLeaf();
                            if (leaf == null || leaf.isEmpty()) {
                                arrids.add(id);
                            } else {
                                List<Long> mids = leaf.stream().map(s -> s.getId()).collect(Collectors.toList());
                                arrids.addAll(mids);
                            }
                        }
                    }

                    if (!arrids.isEmpty()) {
                        filter.and(new QFilter("id", "in", arrids));
                    }
                }
            }
        }
    }

}
