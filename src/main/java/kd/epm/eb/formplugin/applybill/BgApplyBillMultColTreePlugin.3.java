package kd.epm.eb.formplugin.applybill;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillEntityNodeData;
import kd.epm.eb.common.applybill.CellGroupStatusEnum;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applybill.RowInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 处理多列树结构的数据
 */
public class BgApplyBillMultColTreePlugin extends BgApplyBillBasePlugin {

    // 将展开行的下级数据初始化到缓存
    protected void initRowDataToCache(int beginIndex, String baseEditKey, String entityKey, Long currentMembId,
                                      List<Member> members, Set<String> allAggColumnKeys) {
        //寻找当前得打开的行
        ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(entityKey, null);
        ApplyBillEntityData entityData = entityNodeData.getCurrentNodeData();
        // Searches forward from beginIndex and takes the first row holding currentMembId. -1 means
        // it is not cached, so nothing changes.
        int cacheRowIndex = getCacheRowIndex(beginIndex, baseEditKey, currentMembId, entityData);
        if (cacheRowIndex == -1) {
            return;
        }
        EntityCellBaseData currentCellData = entityData.getCellBaseData(cacheRowIndex, baseEditKey);
        // A missing or leaf cell has no children to expand.
        if (currentCellData == null || currentCellData.isLeaf()) {
            return;
        }

        //获取到当前分页的实体信息
        EntryTemplateConfig tempConfig = getTempConfig(entityKey);
        //明细数据
        DetailMembBillData billDetailData = getOrCacheDetailData(entityKey, null);
        //所有得字段信息
        Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
        // 新行位于指定行得下一行
        int newRowIndex = cacheRowIndex;
        // 已展开过的节点直接从缓存取下级，否则查询数据
        boolean isFormCache = currentCellData.isOpened();
        if (!isFormCache) {
            // Returns without marking the node opened, so the next expand queries again.
            if (members.isEmpty()) {
                return;
            }
            //一次性查询当前展开一级得
            boolean isMainBill = isMainBill();
            Map<Integer, Map<String, String>> noDetailMembers = getNoDetailMembers(entityData, baseEditKey, cacheRowIndex, members);
            //当前所有得集合
            Map<Integer, Map<String, BigDecimal>> aggColumnDataMap = BgApplyBillUtils.getInstance().
                    getOlapDataForNoDetail(tempConfig, noDetailMembers, allAggColumnKeys);
            // Removal is deferred until after the loop, because removing from members while
            // iterating it would throw ConcurrentModificationException.
            List<Member> toDelMembs = new ArrayList<>(16);
            // Advances once for every child in the main-bill branch, including children later
            // removed, so it keeps matching the child's position in members when reading
            // aggColumnDataMap.
            int row = 0;
            for (Member child : members) {
                Map<String, String> dimMembParam = new HashMap<>(16);
                Map<String, String> dimMembIdParam = new HashMap<>(16);
                //维度列信息
                Set<String> baseDataKeys = entityData.getBaseDataKeys();
                Map<String, EntityCellBaseData> cellMap = new HashMap<>(16);
                for (String columnKey : baseDataKeys) {
                    EntityCellBaseData cellData;
                    if (columnKey.equals(baseEditKey)) {
                        // 当前维度
                        cellData = new EntityCellBaseData();
                        cellData.setNumber(child.getNumber());
                        cellData.setName(child.getName());
                        if (!child.isLeaf()) {
                            cellData.setLeaf(false);
                            cellData.setGroupStatus(CellGroupStatusEnum.CLOSE);
                        } else {
                            cellData.setLeaf(true);
                            cellData.setGroupStatus(CellGroupStatusEnum.NONE);
                        }
                        cellData.setId(child.getId());
                        cellData.setOpened(false);
                        // getDirectChildMembIds finds children by exactly this parent level plus
                        // one.
                        cellData.setLevel(currentCellData.getLevel() + 1);
                    } else {
                        // 其他维度, 其实就是当前的父级
                        EntityCellBaseData pCellData = entityData.getCellBaseData(cacheRowIndex, columnKey);
                        // The other dimension columns repeat the parent row's members. The copy
                        // lets the status change below apply to the child row only.
                        cellData = pCellData.clone();
                        // A parent column that is already expanded shows no expand sign on its
                        // child rows. Otherwise the parent's status is kept.
                        if (pCellData.isOpened())
                            cellData.setGroupStatus(CellGroupStatusEnum.NONE);
                    }
                    cellMap.put(columnKey, cellData);
                    dimMembParam.put(columnKey, cellData.getNumber());
                    dimMembIdParam.put(columnKey, cellData.getId().toString());
                }

                Set<Long> matchChildRowIds = new HashSet<>(16);
                Map<String, BigDecimal> bizData = null;
                List<String> numberColumnKeys = new ArrayList<>(tempConfig.getEntryColumns().size());
                tempConfig.getEntryColumns().forEach(col -> {
                    if (col instanceof NumberColumn) {
                        numberColumnKeys.add(col.getKey());
                    }
                });
                if (isMainBill) {
                    BigDecimal unitData = getUnitData((tempConfig.getUnit()));
                    List<BaseColumn> columns = tempConfig.getEntryColumns();
                    // BigDecimal.divide without a scale needs an exact quotient. A unit of 10000
                    // gives 0.0001, but a unit whose reciprocal does not terminate throws
                    // ArithmeticException.
                    unitData = BigDecimal.ONE.divide(unitData);
                    Map<String, BigDecimal> newDataMap = Maps.newHashMap();
                    // With no OLAP values for this child, an empty map is passed on.
                    if (aggColumnDataMap != null && aggColumnDataMap.get(row) != null) {
                        newDataMap = changeBigDecimalUnit(aggColumnDataMap.get(row),unitData,columns,tempConfig.getCurrencyColumnKeys());
                    }
                    bizData = ApplyBillAggHelper.getInstance()
                            .getDataNew(dimMembParam, billDetailData, allAggColumnKeys, tempConfig, matchChildRowIds, newDataMap);
                    // Number columns are overwritten with values from getData. A key missing from
                    // that result becomes null.
                    if (CollectionUtils.isNotEmpty(bizData) && !numberColumnKeys.isEmpty()) {
                        Map<String, BigDecimal> bizDataNumber = ApplyBillAggHelper.getInstance()
                                .getData(dimMembParam, billDetailData, allAggColumnKeys, tempConfig, false, matchChildRowIds);
                        for (String columnKey : numberColumnKeys) {
                            bizData.put(columnKey, bizDataNumber.get(columnKey));
                        }
                    }
                    row++;
                } else {
                    // 根据当前的下级成员和相关的维度作为参数查询是否存在下级
                    bizData = ApplyBillAggHelper.getInstance()
                            .getData(dimMembParam, billDetailData, allAggColumnKeys, tempConfig, false, matchChildRowIds);
                }

                // 不能显示的下级成员从展开列表中删除
                if (!childRowCanShow(bizData, tempConfig, entityKey, matchChildRowIds)) {
                    toDelMembs.add(child);
                    continue;
                }
                // newRowIndex starts at the parent's index, so shown children are inserted
                // directly below the parent in members order, one after another.
                newRowIndex++;
                // New child rows start unmarked as changed.
                entityData.getRowChanged().add(newRowIndex, false);
                //插入维度值到cache
                for (String columnKey : baseDataKeys) {
                    EntityCellBaseData cellData = cellMap.get(columnKey);
                    entityData.addCellBaseData(newRowIndex, columnKey, cellData);
                }

                // An existing detail row keeps its id. Otherwise a new global id is generated for
                // the row.
                Object[] rowData = ApplyBillAggHelper.getInstance()
                        .getRowData(dimMembIdParam, billDetailData, tempConfig.getDimKeysList());
                Long rowId;
                if (rowData != null) {
                    rowId = (Long) rowData[0];
                } else {
                    rowId = GlobalIdUtil.genGlobalLongId();
                }
                //维度数据+业务数据。
                entityData.addRowId(newRowIndex, rowId);
                for (Map.Entry<String, Integer> column : columnIndex.entrySet()) {
                    String key = column.getKey();
                    // Display text columns and dimension columns are skipped; dimensions are
                    // already stored as cell base data.
                    if (key.endsWith("_text")) {
                        continue;
                    }
                    if (baseDataKeys.contains(key)) {
                        continue;
                    }
                    // Aggregated values win over stored row values. Without either, null is stored
                    // so the column still gets an entry for this row.
                    if (bizData.containsKey(key)) {
                        BigDecimal data = bizData.get(key);
                        entityData.addCellOtherData(newRowIndex, key, data);
                    } else {
                        if (rowData != null) {
                            entityData.addCellOtherData(newRowIndex, key, rowData[column.getValue()]);
                        } else {
                            entityData.addCellOtherData(newRowIndex, key, null);
                        }
                    }

                }
            }
            // Hidden children are dropped from the caller's list, so the overload below advances
            // the row index by the number of shown rows only.
            members.removeAll(toDelMembs);
        } else {
            // Already expanded: keep only the members that sit in the cache as direct children, so
            // the caller's count matches the rows present.
            Set<Long> directChildMembIds = getDirectChildMembIds(beginIndex, baseEditKey, currentCellData, entityData);
            members.removeIf(memb -> !directChildMembIds.contains(memb.getId()));
        }
        // The node is marked opened even when every child was hidden, so later expands take the
        // cache branch.
        currentCellData.setOpened(true);
        currentCellData.setGroupStatus(CellGroupStatusEnum.OPEN);
    }

    /**
     * 子行显示判断
     */
    protected boolean childRowCanShow(Map<String, BigDecimal> bizData, EntryTemplateConfig templateConfig, String entryKey, Set<Long> matchRowIds) {
        // Default rule: a child with no business data is not shown. Subclasses may override this.
        return !bizData.isEmpty();
    }

    /**
     * 找到缓存中index的后续直接下级成员
     */
    private Set<Long> getDirectChildMembIds(int beginIndex, String baseEditKey, EntityCellBaseData currentCell,
                                            ApplyBillEntityData entityData) {
        Set<Long> childMembId = new HashSet<>(16);
        List<EntityCellBaseData> listDataOfColumn = entityData.getListDataOfColumn(baseEditKey);
        int targetLevel = currentCell.getLevel() + 1;
        for (int i = beginIndex + 1; i < listDataOfColumn.size(); i++) {
            EntityCellBaseData baseData = listDataOfColumn.get(i);
            if (targetLevel == baseData.getLevel()) {
                childMembId.add(baseData.getId());
            }
            // Stops at the first row at or above the current level, which ends the current node's
            // subtree. Deeper descendants are passed over.
            if (baseData.getLevel() <= currentCell.getLevel()) {
                break;
            }
        }
        return childMembId;
    }

    /**
     * 根据当前member id 获取缓存数据的行号
     * @param beginIndex 起始行
     * @return 未找到时为 -1
     */
    private int getCacheRowIndex(int beginIndex, String baseEditKey, Long membId, ApplyBillEntityData entityData) {
        List<EntityCellBaseData> listDataOfColumn = entityData.getListDataOfColumn(baseEditKey);
        int rowIndex = -1;
        for (int i = beginIndex; i < listDataOfColumn.size(); i++) {
            EntityCellBaseData baseData = listDataOfColumn.get(i);
            if (membId.equals(baseData.getId())) {
                rowIndex = i;
                break;
            }
        }
        return rowIndex;
    }

    /**
     * 真正打开行的事件
     */
    private void openChildRow(int rowIndex, String baseEditKey, String entityKey,
                              boolean isOpenAll) {
        ApplyBillEntityData entityData = getOrCacheBillEntityNodeData(entityKey, null).getCurrentNodeData();

        // View rows and cache rows differ in position, because collapsed rows exist only in the
        // cache, so the match goes through the row id.
        long currentRowIdOfViewEntry = getModel().getEntryRowEntity(entityKey, rowIndex).getLong("id");
        int currentRowIndexOfCacheEntry = entityData.getRowIndexByRowId(currentRowIdOfViewEntry);

        //找到展开的单元格
        EntityCellBaseData currentCellData = entityData.getCellBaseData(currentRowIndexOfCacheEntry, baseEditKey);
        //如果不合法的cellData 不进行任何操作
        Set<String> allAggColumnKeys = getTempConfig(entityKey).getAggKeys();
        // Without aggregation columns there is nothing to compute for the child rows.
        if (currentCellData == null || currentCellData.isLeaf() || allAggColumnKeys.isEmpty()) {
            return;
        }

        DetailMembBillData billDetailData = getOrCacheDetailData(entityKey, null);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Map<String, Long> viewIds = getViewIds();
        EntryTemplateConfig tempConfig = getTempConfig(entityKey);

        String dimNum = tempConfig.selectColumnMapDimNum().get(baseEditKey);
        Member member = modelCacheHelper.getMember(dimNum, viewIds.get(dimNum), currentCellData.getId());

        Set<String> allParentNums = getAllParentNums(baseEditKey, billDetailData);
        initRowDataToCache(currentRowIndexOfCacheEntry, baseEditKey, entityKey, member, allParentNums,
                allAggColumnKeys, isOpenAll);

        int[] childRowIndex = getChildRowIndexs(isOpenAll, entityData, currentRowIndexOfCacheEntry, baseEditKey);

        // 插入行到业务视图
        Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
        IDataModel dataModel = getModel();
        //父节点标志位
        String value = formatSign("-", currentCellData);
        value = chackvalue(value, dimNum, modelCacheHelper, currentCellData, "-");
        dataModel.setValue(baseEditKey + "_text", value, rowIndex);

        // 更新同行其他维度列的成员状态
        updateSameLevelMemberShowType(dataModel, entityData, baseEditKey, currentRowIndexOfCacheEntry, rowIndex);

        openChildRowFromCache(dataModel, entityData, rowIndex, currentRowIndexOfCacheEntry, childRowIndex, entityKey,
                columnIndex, baseEditKey);
    }

    private void updateSameLevelMemberShowType(IDataModel dataModel, ApplyBillEntityData entityData, String baseEditKey,
                                               int currentRowIndexOfCacheEntry, int rowIndex) {
        MemberShowType memberShowType = getMemberShowType();
        // In name-only display mode the other dimension texts carry no status sign, so there is
        // nothing to refresh.
        if (MemberShowType.NAME == memberShowType) {
            return;
        }
        String entityKey = getCurrentEntityKey();
        Map<String, BaseColumn> collect = getcollect(entityKey);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        List<String> curEntryDimKeys = getCurEntryDimKeys();
        for (String curEntryDimKey : curEntryDimKeys) {
            if (curEntryDimKey.equals(baseEditKey)) {
                continue;
            }
            EntityCellBaseData currentCellData = entityData.getCellBaseData(currentRowIndexOfCacheEntry, curEntryDimKey);
            BaseColumn baseColumn = collect.get(curEntryDimKey);
            String dimNumber = getdimNumber(baseColumn);
            String value = formatSign(getMemberStatusSign(currentCellData), currentCellData);
            value = chackvalue(value, dimNumber, modelCacheHelper, currentCellData, getMemberStatusSign(currentCellData));
            dataModel.setValue(curEntryDimKey + "_text", value, rowIndex);
        }
    }

    private int[] getChildRowIndexs(boolean isOpenAll, ApplyBillEntityData entityData, int currentRowIndexOfCacheEntry,
                                    String dimColumnKey) {
        int[] childRowIndex = null;
        if (isOpenAll) {
            // Takes every cache row except row 0. For 5 cached rows this gives [1, 2, 3, 4]. It
            // needs at least one cached row, or the array size is negative.
            childRowIndex = new int[entityData.getRowIds().size() - 1];
            for (int i = 1; i < entityData.getRowIds().size(); i++) {
                childRowIndex[i - 1] = i;
            }
        } else {
            childRowIndex = getChildCacheRowIndexs(currentRowIndexOfCacheEntry, entityData, dimColumnKey);
        }
        return childRowIndex;
    }

    /**
     * Returns the cache index of the last row handled. For a parent at 3 with two shown children
     * and isOpenAll false, the result is 5. With isOpenAll, each child is expanded depth-first,
     * and the next sibling search starts one row after the previous child's last descendant.
     */
    protected int initRowDataToCache(int rowIndex, String baseEditKey, String entityKey, Member member,
                                     Set<String> allRangeMembNums, Set<String> allAggColumnKeys, boolean isOpenAll) {
        List<Member> dimMemberChilds = getDimMemberChilds(allRangeMembNums, member);
        // This call trims dimMemberChilds to the shown children before the loop below walks them.
        initRowDataToCache(rowIndex, baseEditKey, entityKey, member.getId(), dimMemberChilds, allAggColumnKeys);
        if (isOpenAll) {
            for (Member childMemb : dimMemberChilds) {
                rowIndex += 1; //当前位置行
                rowIndex = initRowDataToCache(rowIndex, baseEditKey, entityKey, childMemb, allRangeMembNums,
                        allAggColumnKeys, isOpenAll);
            }
        } else {//直接累加
            rowIndex += dimMemberChilds.size();
        }
        return rowIndex;
    }

    /**
     * 依据明细录入方式锁定所有行
     */
    protected void lockRowByDetailAt() {
        //遍历实体
        Map<String, EntryTemplateConfig> templateConfigs = getEntryInfoFromFormParam().getEntryTemplateConfig();
        templateConfigs.forEach((entityKey, tempConfig) -> {
            if (isBizEntry(entityKey)) {
                return;
            }
            // Every row of the entry is checked for locking.
            int rowCount = getModel().getEntryRowCount(entityKey);
            List<Integer> rowsIndex = CommonServiceHelper.buildIntArrays(rowCount);
            lockRowByDetailAt(entityKey, rowsIndex);
        });
    }

    protected void lockRowByDetailAt(String entityKey, List<Integer> rowNums) {
        EntryTemplateConfig tempConfig = getTempConfig(entityKey);
        Set<String> detailAtColumn = tempConfig.getDetailAtColumn();
        if (!detailAtColumn.isEmpty()) {
            ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(entityKey, null);
            ApplyBillEntityData currentNodeData = entityNodeData.getCurrentNodeData();
            DynamicObjectCollection entityData = getModel().getEntryEntity(entityKey);
            String[] toLockColumns = detailAtColumn.toArray(new String[detailAtColumn.size()]);
            List<Integer> lockIndex = new ArrayList<>(16);
            for (int rowIndex : rowNums) {
                DynamicObject rowObj = entityData.get(rowIndex);
                Long rowId = rowObj.getLong("id");
                int rowIndexOnCache = currentNodeData.getRowIndexByRowId(rowId);
                // Rows that are not in the cache are skipped and left unlocked.
                if (rowIndexOnCache == -1) {
                    continue;
                }
                //校验是否非叶子 锁定非明细录入列
                for (String dimColumnKey : currentNodeData.getBaseDataKeys()) {
                    EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(rowIndexOnCache, dimColumnKey);
                    if (cellBaseData == null || cellBaseData.isLeaf()) {
                        continue;
                    }
                    getView().setEnable(false, rowIndex, toLockColumns);
                    lockIndex.add(rowIndex);
                    break;
                }
            }
            // Logs only when the form's log signs include this method name.
            if (lockIndex.size() > 0 && getLogSignsFromForm().contains("lockRowByDetailAt")) {
                log.info("lockRowByDetailAt:" + Arrays.toString(toLockColumns) + ":" + detailAtColumn.toString());
            }
        }
    }

    protected void afterOpenChildRow(List<Integer> rowNums, final String entityKey) {
        int[] newRowIndex = CommonServiceHelper.changeIntArrays(rowNums);
        lockCellsByRows(entityKey, newRowIndex, true, true);
        //更新维度关联数据
        EntryTemplateConfig entryTemplateConfig = getTempConfig(entityKey);
        updateRowsRelationValues(rowNums, entryTemplateConfig);

        List<Integer> rows = new ArrayList<Integer>(4);
        // Only the first inserted row gets its reject text refreshed.
        if (rowNums.size() > 0) {
            rows.add(rowNums.get(0));
            setRowRejectTxt(entityKey, rows);
        }
    }

    protected String getDimColTextKey(String dimColKey) {
        return dimColKey + "_text";
    }

    /**
     * 插入行后的处理
     */
    protected void afterOpenChildRow(String entityKey, List<RowInfo> insertRowsInfo) {
        List<Integer> rowNums = new ArrayList<>(insertRowsInfo.size());
        for (RowInfo row : insertRowsInfo) {
            rowNums.add(row.getIndexOnPage());
        }
        afterOpenChildRow(rowNums, entityKey);
    }

    protected void setRowRejectTxt(String entityKey, List<Integer> rowNums) {
        EntryTemplateConfig templateConfig = getTempConfig(entityKey);
        List<BaseColumn> mainColumn = templateConfig.getEntryColumns();
        Map<String, Integer> dimKeyMap = getDimKeyMap(entityKey, rowNums.toArray(new Integer[rowNums.size()]));
        List<RejectLog> logs = RejectBillService.getInstance().listRejectLogBySpnumber(getBillNumber(), Long.valueOf(templateConfig.getTemplateID()));
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityKey);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        dimKeyMap.forEach((rowDimKey, rowNum) -> {
            String txt = RejectBillService.getInstance().getRejectStatusTxtByRowDimKey(rowDimKey, templateConfig, logs);
            // Templates with no column key starting with the reject status prefix get no reject
            // text.
            Optional<String> opt = mainColumn.stream().map(BaseColumn::getKey).filter(e -> e.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)).findFirst();
            if (opt.isPresent()) {
                // Falls back to the text already in the row. For entityKey "entryentity1" the
                // field read is FIELD_REJECT_STATUS + "1_text".
                if (StringUtils.isEmpty(txt)) {
                    txt = getModel().getEntryRowEntity(entityKey, rowNum).
                            getString(ApplyTemplateUtils.FIELD_REJECT_STATUS + entityKey.replace("entryentity", "") + "_text");
                }
                setRowRejectStatus(txt, entityKey, rowNum, entryEntity, mainColumn, modelCacheHelper, logs);
            }
        });
    }

    private void cacheEntityCellChange(ApplyBillEntityData billEntityData, Long currentRowId, Object newValue, String name) {
        if (billEntityData != null) {
            int currentRowIndexOfCacheEntry = billEntityData.getRowIndexByRowId(currentRowId);
            if (currentRowIndexOfCacheEntry != -1) {
                // 汇总或拆分引起的更新不标记行变更
                if (!(isAggDataUpdate() || isSplitDataUpdate())) {
                    // The row is marked changed before the column check, so this happens even when
                    // the column holds no other data.
                    billEntityData.setRowChanged(currentRowIndexOfCacheEntry, true);
                }
                List<Object> otherDataOfColumn = billEntityData.getOtherDataOfColumn(name);
                //无可更新的列数据
                if (otherDataOfColumn == null) {
                    return;
                }
                otherDataOfColumn.set(currentRowIndexOfCacheEntry, newValue);
            }
        }
    }

    /**
     * 获取选中行维度成员id组合及rowIndex的映射
     */
    public Map<String, Integer> getDimKeyMap(String entityName, Integer[] selectRows) {
        //实体配置
        EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
        // 实体数据
        ApplyBillEntityData entityData = getOrCacheBillEntityNodeData(entityName, null).getCurrentNodeData();
        Map<String, Integer> dimKeyMap = new HashMap<>(16);
        // 选择的行
        for (int rowIndex : selectRows) {
            DynamicObject rowObj = getModel().getEntryRowEntity(entityName, rowIndex);
            Long rowId = rowObj.getLong("id");
            //行数据
            int rowIndexForCacheData = entityData.getRowIndexByRowId(rowId);
            // 当前行的维度组合, 在缓存中取维度数据
            List<Long> dimMemberIdList = new ArrayList<>(10);
            for (BaseColumn column : entryTemplateConfig.getEntryColumns()) {
                if (!entryTemplateConfig.getDimKeysList().contains(column.getKey())) {
                    continue;
                }
                EntityCellBaseData memb = entityData.getCellBaseData(rowIndexForCacheData, column.getKey());
                if (memb == null) {
                    continue;
                }
                dimMemberIdList.add(memb.getId());
            }
            // The key joins member ids in template column order, for example "101,202,303".
            // Missing cells are left out. Rows with equal keys keep the last row index.
            dimKeyMap.put(org.apache.commons.lang3.StringUtils.join(dimMemberIdList, ","), rowIndex);
        }
        return dimKeyMap;
    }

}
