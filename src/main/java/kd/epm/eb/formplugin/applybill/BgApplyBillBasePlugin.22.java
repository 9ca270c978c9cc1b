package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.applybill.service.ApplyBillServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateBizRange;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimensionRelation;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener,
        CellClickListener, TabSelectListener,
        BeforeF7SelectListener, RowClickEventListener,
        UploadListener, AttachmentDownloadListener,
        AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {

    protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);

    /**
     * Takes the JSON list of dimension maps returned by the data-init dialog and builds rows from
     * it. Rows that conflict with dimension relations or already exist are dropped, and the rest
     * are appended to the entry of the current tab. A null return does nothing.
     */
    private void handleDataInitClosedCallBack(Object returnData) {
        if (returnData != null) {
            List<Map<String, String>> resultDimMapList = SerializationUtils.fromJsonString(returnData.toString(), List.class);
            Tab tabap = this.getView().getControl("tabap");
            String currentTab = tabap.getCurrentTab();
            // The current tab key is the entry entity key with a three-character prefix.
            String entryEntityKey = currentTab.substring(3);
            BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
            if (entryInfoFromFormParam == null) {
                return;
            }
            Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();
            EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entryEntityKey);
            List<Map<String, Object>> applyBillInitData2 =
                    ApplyBillServiceHelper.getInstance().getApplyBillInitData(getModelId(), entryTemplateConfig, resultDimMapList);

            List<Map<String, Object>> applyBillInitData = filterDimensionRelation2(applyBillInitData2, entryTemplateConfig, getModelCacheHelper());

            // 排除已经存在的明细行
            removeExistEntryDimCombination(applyBillInitData, entryTemplateConfig, entryEntityKey);

            List<String> dimKeysList = entryTemplateConfig.getDimKeysList();

            List<ApplyTemplateBizRange> bizRanges = entryTemplateConfig.getApplyTemplateBizRanges();
            // 获取Biz分录任务范围配置
            String bizEntryName = entryEntityKey.replace("entryentity", "bizentryentity");
            // The biz entry config is looked up under the entry key with "entryentity" replaced by
            // "bizentryentity". It must exist, because the next line dereferences it.
            EntryTemplateConfig bizEntryTempconfig = entryTemplateConfigMap.get(bizEntryName);
            Map<String, String> bizSumColumns = bizEntryTempconfig.getBizSumColumns();

            if (CollectionUtils.isNotEmpty(applyBillInitData)) {
                BigDecimal unitData = this.getUnitData(entryTemplateConfig.getUnit());

                int rowCount = getModel().getEntryRowCount(entryEntityKey);
                // 要锁定到的行
                int[] lockRowIndex = new int[applyBillInitData.size() + rowCount];

                // 要锁定的行
                for (int i = 0; i < applyBillInitData.size() + rowCount; i++) {
                    lockRowIndex[i] = i;
                }

                // Values are written between beginInit and endInit, and the grid is redrawn once
                // with updateView afterwards.
                getModel().beginInit();
                getModel().batchCreateNewEntryRow(entryEntityKey, applyBillInitData.size());
                // 货币度量列映射
                Map<String, BaseColumn> moneyMeasureColumnMap = new HashMap<>(16);
                // New rows are appended after the existing ones, so row i takes data item i -
                // rowCount.
                for (int i = rowCount; i < applyBillInitData.size() + rowCount; i++) {
                    Map<String, Object> data = applyBillInitData.get(i - rowCount);
                    for (Map.Entry<String, Object> mapEntry : data.entrySet()) {
                        String key = mapEntry.getKey();
                        Object value = mapEntry.getValue();
                        if (StringUtils.isEmpty(key)) {
                            continue;
                        }
                        if (dimKeysList.contains(key)) {
                            getModel().setValue(key, value, i);
                        }
                    }

                    // 维度初始化完毕后，获取当前行业务任务范围
                    boolean businessPlanStatus = getBusinessPlanStatus(bizRanges, dimKeysList, i);

                    getModel().setValue(entryTemplateConfig.getBusPlanDetailKey(), businessPlanStatus, i);

                    for (Map.Entry<String, Object> mapEntry : data.entrySet()) {
                        String key = mapEntry.getKey();
                        Object value = mapEntry.getValue();
                        if (value == null || StringUtils.isEmpty(key)) {
                            continue;
                        }
                        if (entryTemplateConfig.getDimKeysList().contains(key)) {
                            continue;
                        }

                        // Only keys found to be money columns are cached, so other keys are looked
                        // up again on every row. Money values are divided by the entry's unit
                        // before they are set.
                        BaseColumn measureColumn = moneyMeasureColumnMap.get(key);
                        if (measureColumn == null) {
                            BaseColumn moneyColumn = getMoneyColumn(key, entryTemplateConfig.getEntryColumns());
                            if (moneyColumn != null) {
                                value = changeValByDivideUnit(value, unitData);
                                moneyMeasureColumnMap.put(key, moneyColumn);
                            }
                        } else {
                            value = changeValByDivideUnit(value, unitData);
                        }

                        // BusinessPlanStatus控制状态设置
                        if (bizSumColumns.values().contains(key) && businessPlanStatus) {
                            value = 0;
                        }

                        getModel().setValue(key, value, i);

                        setDataInitColumnUpdate(key, entryTemplateConfig, i, entryEntityKey, entryTemplateConfigMap);
                    }
                }

                lockCellsByRows(entryEntityKey, lockRowIndex, false, true);

                getModel().endInit();
                getView().updateView(entryEntityKey);
            }
            // This is shown whenever there is return data and an entry config, even if no row was
            // added.
            getView().showSuccessNotification(ResManager.loadKDString("数据初始化已完成。", "BgApplyBillBasePlugin_21", "epm-eb-formplugin", new Object[0]));
        }
    }

    private List<Map<String, Object>> filterDimensionRelation2(List<Map<String, Object>> applyBillInitData,
                                                               EntryTemplateConfig config,
                                                               IModelCacheHelper modelCache) {
        long startTime = System.currentTimeMillis();
        Map<String, Long> dimViewMap = modelCache.getViewsByDataSet(config.getDatasetId());
        Map<String, ApplyTemplateDimensionRelation> targetKeyMapApplyTemplateDimensionRelations =
                ApplyBillPluginUitl.getTargetKeyMapApplyTemplateDimensionRelations(config.getEntryColumns());
        long query = System.currentTimeMillis();
        logger.info("filterDimensionRelation: getApplyTemplateDimensionRelations data time is " + (query - startTime) + " ms");
        // Without dimension relations the rows are returned unfiltered and not deduplicated.
        if (targetKeyMapApplyTemplateDimensionRelations.isEmpty()) {
            return applyBillInitData;
        }
        Map<String, String> columnMapDimNum = config.selectColumnMapDimNum();
        // This inverts column-to-dimension. Two columns on the same dimension make toMap throw
        // IllegalStateException.
        Map<String, String> dimMapColumnKey = columnMapDimNum.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        List<String> dimKeysList = config.getDimKeysList();

        Iterator<Map<String, Object>> iterator = applyBillInitData.iterator();
        List<Map<String, String>> reRowNum = new ArrayList<>(16);
        while (iterator.hasNext()) {
            Map<String, Object> data = iterator.next();
            for (Map.Entry<String, ApplyTemplateDimensionRelation> stringApplyTemplateDimensionRelationEntry : targetKeyMapApplyTemplateDimensionRelations.entrySet()) {
                // 目标字段key
                String relationDimKey = stringApplyTemplateDimensionRelationEntry.getKey();
                ApplyTemplateDimensionRelation value = stringApplyTemplateDimensionRelationEntry.getValue();
                Map<Long, Map<String, Set<Long>>> relationIdMapSourceIdjoinMapTargetIds = value.getRelationIdMapSourceIdjoinMapTargetIds();
                String relationDimNumber = columnMapDimNum.get(relationDimKey);
                boolean isfind = false;

                Map<Long, List<String>> relationIdMapsourceDimNumbersMap = value.getRelationIdMapsourceDimNumbersMap();

                // 获取当前行的目标值
                Long relationDimMemberId = (Long) data.get(relationDimKey);
                for (Map.Entry<Long, Map<String, Set<Long>>> longMapEntry : relationIdMapSourceIdjoinMapTargetIds.entrySet()) {
                    Long relationId = longMapEntry.getKey();
                    Map<String, Set<Long>> sourceIdStrMapTargetIds = longMapEntry.getValue();
                    // 获取关系的sourceDim
                    List<String> sourceDimNumbers = relationIdMapsourceDimNumbersMap.get(relationId);

                    List<String> dataSourceMemberIds = new ArrayList<>(sourceDimNumbers.size());
                    Map<String, Long> dimNumberMapMemberId = new LinkedHashMap<>(16);
                    for (String sourceDimNumber : sourceDimNumbers) {
                        String columnKey = dimMapColumnKey.get(sourceDimNumber);
                        // Every source dimension of a relation needs a column in this entry and a
                        // value in the row, otherwise this throws.
                        String eid = data.get(columnKey).toString();
                        dataSourceMemberIds.add(eid);
                        dimNumberMapMemberId.put(sourceDimNumber, Long.valueOf(eid));
                    }
                    // The source key is the member ids in the relation's source-dimension order,
                    // joined by "_". For example, ids 101 and 205 give "101_205". It must match
                    // the keys of getRelationIdMapSourceIdjoinMapTargetIds.
                    String source = String.join("_", dataSourceMemberIds);
                    // 获取当前关系sourceId对应的目标成员
                    Set<Long> targetDimMemberIds = sourceIdStrMapTargetIds.get(source);
                    if (targetDimMemberIds != null) { // 如果当前成员对应目标成员不为空
                        // Several candidate targets keep the row but clear its target member and
                        // every non-dimension value. Overwriting existing keys while looping over
                        // entrySet is not a structural change, so the iteration stays valid.
                        if (targetDimMemberIds.size() > 1) {
                            isfind = true;
                            data.put(relationDimKey, null);
                            for (Map.Entry<String, Object> other : data.entrySet()) {
                                if (dimKeysList.contains(other.getKey())) {
                                } else {
                                    data.put(other.getKey(), null);
                                }
                            }
                        } else if (targetDimMemberIds.size() == 1) {
                            // One target equal to the row's current target member keeps the row as
                            // it is. A different single target drops this row (isfind stays false)
                            // and queues the same dimension combination, with the target swapped
                            // in and given by member number, for a fresh OLAP read.
                            if (targetDimMemberIds.iterator().next().equals(relationDimMemberId)) { // 目标值与当前目标值相同则保留
                                isfind = true;
                            } else { // 与当前目标值不同，按新的目标成员生成新行
                                // 转换为number格式，存放到reRowNum中
                                Map<String, String> newRowDimMap = new HashMap<>(16);
                                for (String dimkey : dimKeysList) {
                                    String dimNumber = columnMapDimNum.get(dimkey);
                                    Long memberId = 0L;
                                    if (dimNumber.equals(relationDimNumber) && !CollectionUtils.isEmpty(targetDimMemberIds)) {
                                        memberId = targetDimMemberIds.iterator().next();
                                    } else {
                                        memberId = (Long) data.get(dimkey);
                                    }
                                    Member member = modelCache.getMember(dimNumber, dimViewMap.get(dimNumber), memberId);
                                    if (member != null) {
                                        newRowDimMap.put(dimNumber, member.getNumber());
                                    }
                                }
                                reRowNum.add(newRowDimMap);
                            }
                        } else {
                            // No target for this relation, so the next relation for the same
                            // target key is tried. Only the first relation that yields targets
                            // decides the row, through the break below.
                            continue;
                        }
                        // 如果获取到当前关系对应的目标成员，不再进行下面的操作
                        break;
                    } else { // 当前成员没有直接对应的目标成员时，按上级成员组合匹配
                        // dimNumberMapMemberId有序
                        List<List<Long>> allArrays = new ArrayList<>(16);
                        for (Map.Entry<String, Long> stringLongEntry : dimNumberMapMemberId.entrySet()) {
                            Long viewId = dimViewMap.get(stringLongEntry.getKey());
                            Member member = modelCache.getMember(stringLongEntry.getKey(), viewId, stringLongEntry.getValue());
                            List<Member> parentOrgList = modelCache.getParents(viewId, member, true);
                            List<Long> subArrays = new ArrayList<>(16);
                            parentOrgList.forEach(s -> subArrays.add(s.getId()));
                            allArrays.add(subArrays);
                        }

                        List<List<Long>> arrays = new ArrayList<>(16);
                        // Every combination produced from the ancestor lists is looked up as a
                        // source key, and the targets from all hits are unioned. The union is then
                        // judged like the direct case.
                        ApplyBillPluginUitl.arrangeCombine(allArrays, new ArrayList<>(16), 0, arrays);
                        Set<Long> targetDimMemberIds2 = new HashSet<>(16);

                        if (!arrays.isEmpty()) {
                            for (List<Long> array : arrays) {
                                String source2 = String.join("_", array.stream().map(s -> String.valueOf(s)).collect(Collectors.toList()));
                                Set<Long> targetDimMemberIdss = sourceIdStrMapTargetIds.get(source2);
                                if (targetDimMemberIdss != null && !targetDimMemberIdss.isEmpty()) {
                                    // 获取当前sourceStr对应的目标成员
                                    targetDimMemberIds2.addAll(targetDimMemberIdss);
                                }
                            }

                        }
                        if (targetDimMemberIds2.size() == 1) {
                            if (targetDimMemberIds2.iterator().next().equals(relationDimMemberId)) {
                                isfind = true;
                            } else {
                                Map<String, String> newRowDimMap = new HashMap<>(16);
                                for (String dimkey : dimKeysList) {
                                    String dimNumber = columnMapDimNum.get(dimkey);
                                    Long memberId = 0L;
                                    if (dimNumber.equals(relationDimNumber)) {
                                        memberId = targetDimMemberIds2.iterator().next();
                                    } else if (data.get(dimkey) != null) {
                                        memberId = (Long) data.get(dimkey);
                                    }
                                    Member member = modelCache.getMember(dimNumber, dimViewMap.get(dimNumber), memberId);
                                    if (member != null) {
                                        newRowDimMap.put(dimNumber, member.getNumber());
                                    }
                                }
                                reRowNum.add(newRowDimMap);
                            }
                        } else if (targetDimMemberIds2.size() > 1) {
                            isfind = true;
                            data.put(relationDimKey, null);
                            for (Map.Entry<String, Object> other : data.entrySet()) {
                                if (dimKeysList.contains(other.getKey())) {
                                } else {
                                    data.put(other.getKey(), null);
                                }
                            }
                        } else {
                            continue;
                        }

                        break;
                    }
                }
                // A row is removed when its target key resolves to no target under any relation,
                // or to one target that differs from the current one. Checking stops at that
                // target key, so later relation targets are not evaluated for this row.
                if (!isfind) {
                    log.info("BgApplyBillBasePlugin.filterDimensionRelation.removedata" + SerializationUtils.toJsonString(data));
                    iterator.remove();
                    break;
                }
            }
        }
        long query2 = System.currentTimeMillis();
        logger.info("filterDimensionRelation: compare data time is " + (query2 - query) + " ms");

        if (!reRowNum.isEmpty()) {
            log.info("BgApplyBillBasePlugin.filterDimensionRelation.reRowNum" + SerializationUtils.toJsonString(reRowNum));
            List<Map<String, Object>> olapData = getOlapData(config, reRowNum, modelCache);
            log.info("BgApplyBillBasePlugin.filterDimensionRelation.reRowNum.olap" + SerializationUtils.toJsonString(olapData));
            applyBillInitData.addAll(olapData);
            long query3 = System.currentTimeMillis();
            logger.info("filterDimensionRelation: getOlapData data time is " + (query3 - query2) + " ms");
        }
        long query4 = System.currentTimeMillis();
        // Rows are deduplicated on their dimension values joined with "_", with a null written as
        // "#", so {a:1, b:null} keys as "1_#_". The TreeSet keeps the first row for a key, so a
        // surviving input row wins over an OLAP row appended later. The result comes back sorted
        // by that key, not in input order.
        List<Map<String, Object>> results = applyBillInitData.stream()
                .collect(Collectors.collectingAndThen(Collectors.toCollection(
                                () -> new TreeSet<>(Comparator.comparing(o -> {
                                    StringBuilder compare = new StringBuilder();
                                    for (String s : dimKeysList) {
                                        Object o1 = o.get(s);
                                        String str = "#_";
                                        if (o1 != null) {
                                            str = o1 + "_";
                                        }
                                        compare.append(str);
                                    }
                                    return compare.toString();
                                }))), ArrayList::new
                        )
                );
        long query5 = System.currentTimeMillis();
        logger.info("filterDimensionRelation: repeat data time is " + (query5 - query4) + " ms");
        return results;
    }

    /**
     * 从OLAP取数
     *
     * @param entryConfig
     * @param rowDimNumberMapMemberNumbers 行维度字段对应成员number
     */
    private List<Map<String, Object>> getOlapData(EntryTemplateConfig entryConfig, List<Map<String, String>> rowDimNumberMapMemberNumbers
            , IModelCacheHelper modelCacheHelper) {
        List<Map<String, Object>> results = new ArrayList<>(16);

        List<BaseColumn> measureCols = new ArrayList<>(16);
        List<BaseColumn> entryColumns = entryConfig.getEntryColumns();

        // The "_text" companion columns are not queried.
        List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());


        for (BaseColumn column : columns) {
            if (column.getType() == ColumnEnum.Measure) {
                measureCols.add(column);
            } else if (column.getType() == ColumnEnum.DimensionData) {
                DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
                // Dimension-data columns with an active formula are skipped. The others are read
                // from OLAP like measures.
                if (dimensionDataColumn.getOpenCalFormula() && !StringUtils.isEmpty(dimensionDataColumn.getFormula())) {
                    continue;
                }
                measureCols.add(column);
            }
        }
        // 获取字段对应的维度成员
        Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, entryConfig.getDatasetId(), modelCacheHelper, true);
        Map<String, String> columnMapDimNum = entryConfig.selectColumnMapDimNum();
        Map<String, String> dimMapColumnKey = columnMapDimNum.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        // 获取隐藏维度字段也就是默认维度成员
        Map<String, String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);
        // Members per dimension are merged from the hidden dimensions, every requested row and
        // every column, so that one OLAP query covers all cells.
        Map<String, Set<String>> dimGroups = new HashMap<>(16);
        BgApplyBillUtils.getInstance().mergeMap(hideDimMembers, dimGroups);
        rowDimNumberMapMemberNumbers.forEach(e -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));
        allColDimMembers.values().forEach(e -> BgApplyBillUtils.getInstance().mergeMap(e, dimGroups));
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(entryConfig.getDatasetId());
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(entryConfig.getDatasetId());
        // With no queried columns or no requested rows, the result is empty.
        if (allColDimMembers.size() != 0 && rowDimNumberMapMemberNumbers.size() != 0) {
            // Default members are derived from the first column and the first row only.
            Map<String, String> defaultMembers = BgApplyBillUtils.getInstance().getDefaultAddDimMembers(dimensionList,
                    hideDimMembers, allColDimMembers.values().iterator().next(), rowDimNumberMapMemberNumbers.get(0));
            BgApplyBillUtils.getInstance().mergeMap(defaultMembers, dimGroups);

            Map<MembersKey, Object> finalMembersKeyObjectMap = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, getModelId(), entryConfig.getDatasetId(), dimGroups, true, entryConfig.getTemplateID());

            // 遍历行维度，然后找每一行对应的列
            rowDimNumberMapMemberNumbers.forEach(x -> {
                Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                dimGroup.putAll(x);
                Map<String, Object> data = new HashMap<>(16);
                for (Map.Entry<String, String> mapx : x.entrySet()) {
                    String dimNumber = mapx.getKey();
                    String memberNumber = mapx.getValue();
                    String colkey = dimMapColumnKey.get(dimNumber);
                    Member member = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), memberNumber);
                    // Row members missing from the cache are left out of the row.
                    if (member != null) {
                        data.put(colkey, member.getId());
                    }
                }

                boolean isHaveColvalue = false;
                for (Map.Entry<String, Map<String, String>> map : allColDimMembers.entrySet()) {
                    String colkey = map.getKey();
                    Map<String, String> value = map.getValue();
                    // Cell key precedence starts with the hidden members, overridden by the row,
                    // then by the column, then by the defaults, which are applied last.
                    Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
                    dimGroup_tmp.putAll(value);
                    dimGroup_tmp.putAll(defaultMembers);
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimGroup_tmp, dimensionList);
                    Object cellValue = finalMembersKeyObjectMap.get(membersKey);
                    if (cellValue != null) {
                        isHaveColvalue = true;
                        data.put(colkey, cellValue);
                    }
                }
                // A row is returned only if at least one column has an OLAP value. Requested rows
                // with no data are dropped.
                if (isHaveColvalue) {
                    results.add(data);
                }

            });
            return results;
        } else {
            return results;
        }
    }


    /**
     * 获取行数据业务范围
     *
     * @param dimRange     业务范围配置
     * @param dimKeysList  获取的维度key
     * @param rowIndex     行索引
     * @return boolean 获取业务范围是否分配该任务
     */
    private boolean getBusinessPlanStatus(List<ApplyTemplateBizRange> dimRange, List<String> dimKeysList, int rowIndex) {
        boolean flag = false;

        // 空直接返回false 表示没有业务范围
        if (CollectionUtils.isNotEmpty(dimRange)) {
            List<ApplyTemplateBizRange> applyTemplateBizRanges = dimRange;

            // Ranges are narrowed dimension by dimension. The result is true only if every
            // dimension value is a member object and at least one range survives all of them. A
            // non-member value, an empty key list or empty ranges give false.
            for (String dimKey : dimKeysList) {
                Object value = getModel().getValue(dimKey, rowIndex);
                if (!(value instanceof DynamicObject)) {
                    flag = false;
                    break;
                }
                DynamicObject valueObj = (DynamicObject) value;
                DynamicObject dimension = valueObj.getDynamicObject("dimension");
                String dimensionNum = dimension.getString("number");
                long id = valueObj.getLong("id");

                // 获取根据成员过滤的业务范围
                applyTemplateBizRanges = ApplyTemplateDimRangeService.getInstance().compareMemberId(applyTemplateBizRanges, dimensionNum, id);

                // 获取剩余业务范围不为空，则标识取值为true
                flag = applyTemplateBizRanges.isEmpty() ? false : true;

                if (flag) {
                    continue;
                } else {
                    break;
                }
            }

        }

        return flag;
    }
}
