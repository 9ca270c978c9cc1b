package kd.epm.eb.formplugin.applybill;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateBizRange;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Shared base for the apply bill form plugins. It registers for grid, cell, tab, F7, row, upload,
 * attachment and row-selection events, and holds the helpers for row-dimension auto-fill and
 * business plan sum keys.
 */
public class BgApplyBillBasePlugin
        extends AbstractBasePlugin
        implements
        EntryGridBindDataListener,
        CellClickListener,
        TabSelectListener,
        BeforeF7SelectListener,
        RowClickEventListener,
        UploadListener,
        AttachmentDownloadListener,
        AttachmentOperaClickListener,
        SelectRowsEventListener,
        IApplyBill,
        MainPage
{

    /**
     * Fills the row-dimension cell updateKey at rowIndex from the active dimension member
     * relations that match the row's source columns. The cell is cleared when there is no match,
     * when the match is ambiguous, or when read permission is missing.
     */
    private void handleRowDimonsionUpdate(EntryTemplateConfig entryTemplateConfig, String sourceKey, RowDimensionColumn column, String entryName, String updateKey, int rowIndex, Object newValue, IModelCacheHelper modelCache) {

        int entryRowCount = getModel().getEntryRowCount(entryName);
        if (entryRowCount < 1) {
            return;
        }

        Map<String, Long> dimViewMap = modelCache.getViewsByDataSet(entryTemplateConfig.getDatasetId());
        List<BaseColumn> entryColumns = entryTemplateConfig.getEntryColumns();
        List<BaseColumn> findcolumns = entryColumns.stream().filter(s -> s.getKey().equals(sourceKey)).collect(Collectors.toList());
        Long sourceDimId = 0L;

        for (BaseColumn findcolumn : findcolumns) {

            if (findcolumn instanceof DimensionColumn) {
                DimensionColumn colum = (DimensionColumn) findcolumn;
                sourceDimId = colum.getDimensionId();
                break;
            }
            else if (findcolumn instanceof RelationDimensionColumn) {
                RelationDimensionColumn colum = (RelationDimensionColumn) findcolumn;
                sourceDimId = colum.getDimensionId();
                break;
            }
            else if (findcolumn instanceof RowDimensionColumn) {
                RowDimensionColumn colum = (RowDimensionColumn) findcolumn;
                sourceDimId = colum.getDimensionId();
                break;
            }
        }

        Map<String, List<String>> rowDimisionAutoUpdateColumnKeys = entryTemplateConfig.getRowDimisionAutoUpdateColumnKeys();
        List<String> sourceKeys = new ArrayList<>(16);
        // Collects, without duplicates, every source column whose auto-update list names
        // updateKey. Only these columns decide the target value.
        for (Map.Entry<String, List<String>> rowDim : rowDimisionAutoUpdateColumnKeys.entrySet()) {
            String key = rowDim.getKey();
            List<String> value = rowDim.getValue();

            if (value.contains(updateKey) && !sourceKeys.contains(key)) {
                sourceKeys.add(key);
            }
        }

        if (sourceKeys.isEmpty()) {
            return;
        }

        DynamicObject newValueDyn = (DynamicObject) newValue;
        long newId = newValueDyn == null ? 0L : newValueDyn.getLong("id");
        List<Long> dimensionSchemeIds = column.getDimensionRelationSchemas();
        String updatekeyDimnumber = column.getDimNumber();

        List<DimensionMemberRange> dimensionMemberRanges = column.getDimensionMemberRanges();
        Set<String> allMemberNumbers = new HashSet<>(16);
        Long viewId = null;
        // viewId and the allowed member set come only from this record. If it is not found,
        // allMemberNumbers stays empty and viewId stays null.
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(Long.valueOf(column.getBussinessModelId()), "eb_dataset");

        if (dataset != null) {
            DynamicObject bussRangeModel = dataset.getDynamicObject("businessmodel");
            Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bussRangeModel.getLong("id"));
            viewId = viewIds.get(updatekeyDimnumber);
            if (dimensionMemberRanges != null && !dimensionMemberRanges.isEmpty()) {
                for (DimensionMemberRange dimensionMemberRange : dimensionMemberRanges) {
                    String memberNumber = dimensionMemberRange.getNumber();
                    // The scope is stored as text and must parse as an int. Any other text throws
                    // NumberFormatException.
                    int range = Integer.parseInt(dimensionMemberRange.getScope());
                    List<Member> members = modelCache.getMember(updatekeyDimnumber, viewId, memberNumber, range);
                    if (members != null && !members.isEmpty()) {
                        for (Member member : members) {
                            allMemberNumbers.add(member.getNumber());
                        }
                    }

                }
            }
        }

        Set<String> qfDimMembNumberByType = getQfDimMembNumberByType(modelCache, updatekeyDimnumber, viewId);
        // A null result means no restriction by type. Otherwise only members in both sets are
        // kept.
        if (qfDimMembNumberByType != null) {
            allMemberNumbers.retainAll(qfDimMembNumberByType);
        }
        List<String> leafMembers = modelCache.getMembers(viewId, updatekeyDimnumber).stream().filter(Member::isLeaf).map(BaseCache::getNumber)
                .collect(Collectors.toList());
        // Only leaf members of the target dimension may be filled in.
        allMemberNumbers = allMemberNumbers.stream().filter(leafMembers::contains).collect(Collectors.toSet());

        List<Member> members = modelCache.getMembers(updatekeyDimnumber, viewId, allMemberNumbers);

        // Ids are kept as strings, so later checks compare String.valueOf(id) against this list.
        List<String> dimensionMemberRangeIds = members.stream().map(s -> String.valueOf(s.getId())).collect(Collectors.toList());
        List<String> matchSourceKeys = ApplyBillPluginUitl.getMatchSourceKeys(sourceKeys, rowIndex, getModel());

        // With no source key to match on, or no configured member range, the target has nothing to
        // derive from and is cleared.
        if (matchSourceKeys.isEmpty() || dimensionMemberRanges.isEmpty()) {
            getModel().setValue(updateKey, null, rowIndex);
            return;
        }

        List<Long> compareValues = new ArrayList<>(16);
        Map<String, Long> matchKeyMapValue = new HashMap<>(16);

        for (String matchSourceKey : matchSourceKeys) {
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(matchSourceKey, rowIndex);
            // An empty source cell compares as 0. Relation slots never hold 0 once read, so an
            // empty source matches nothing.
            Long id = dynamicObject == null ? 0L : dynamicObject.getLong("id");
            compareValues.add(id);
            matchKeyMapValue.put(matchSourceKey, id);
        }

        // Only relations with status "1" from the column's relation schemes take part.
        QFilter qFilter2 = new QFilter("relationid", "in", dimensionSchemeIds);
        qFilter2.and(new QFilter("status", "=", "1"));
        Map<Object, DynamicObject> querys = BusinessDataServiceHelper.loadFromCache("epm_dimmemberrelation", "dimension1,dimension2,dimension3,dimension4,dimension5,dimension6,relationid", new QFilter[]{qFilter2});

        QFilter qSchemaFilter = new QFilter("id", "in", dimensionSchemeIds);
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("epm_dimensionrelation", "id,entryentity.seq,entryentity.dimension", new QFilter[]{qSchemaFilter});

        // relation scheme id -> ("dimension" + seq -> dimension number)
        Map<Long, Map<String, String>> relationIdMaps = new HashMap<>(16);
        schemes.values().forEach(s -> {

            Long relationId = s.getLong("id");
            DynamicObjectCollection entryentity = s.getDynamicObjectCollection("entryentity");

            for (DynamicObject dynamicObject1 : entryentity) {

                Long dimensionId = dynamicObject1.getLong("dimension_id");
                int seq = dynamicObject1.getInt("seq");
                Dimension dimension = modelCache.getDimension(dimensionId);

                if (dimension != null) {
                    String dimNumber = dimension.getNumber();
                    Map<String, String> stringStringMap1 = relationIdMaps.computeIfAbsent(relationId, x -> new HashMap<>(16));
                    stringStringMap1.put("dimension" + seq, dimNumber);
                }
            }

        });

        List<DynamicObject> datas = new ArrayList<>(16);

        // Keeps a relation only if its target-dimension member lies in the allowed leaf range. Any
        // Account member it holds must belong to this entry's dataset. Every non-zero slot is
        // expected to have a dimension in its scheme's mapping.
        for (DynamicObject query : querys.values()) {

            long reid = query.getLong("relationid.id");
            Map<String, String> stringStringMap = relationIdMaps.get(reid);

            if (stringStringMap == null || stringStringMap.isEmpty()) {
                continue;
            }

            boolean ismatch = true;
            for (int i = 1; i <= 6; i++) {

                String key = "dimension" + i;
                long id = query.getLong(key);
                if (id != 0L) {

                    String dimonNumber = stringStringMap.get(key);

                    if (dimonNumber.equals(updatekeyDimnumber) && !dimensionMemberRangeIds.contains(String.valueOf(id))) {
                        ismatch = false;
                        break;
                    }

                    if (SysDimensionEnum.Account.getNumber().equals(dimonNumber)) {
                        Member member = modelCache.getMember(dimonNumber, dimViewMap.get(dimonNumber), id);
                        if (member != null) {
                            long datasetId = member.getDatasetId();
                            if (entryTemplateConfig.getDatasetId() != datasetId) {
                                ismatch = false;
                                break;
                            }
                        }
                    }
                }
            }

            if (ismatch) {
                datas.add(query);
            }

        }

        // Passing false stops the scan as soon as two different values are found, because that is
        // enough to treat the result as ambiguous.
        Set<Long> relationValues = getAllRelationValue(datas, compareValues, matchSourceKeys, false);
        // More than one candidate cannot be chosen between, so the cell is cleared rather than
        // guessed.
        if (relationValues.size() > 1) {
            getModel().setValue(updateKey, null, rowIndex);
            return;
        }
        else if (relationValues.isEmpty()) {
            // no direct match: retry with every combination of the source values' parent members
            List<BaseColumn> columns = entryColumns.stream().filter(s -> matchSourceKeys.contains(s.getKey())).collect(Collectors.toList());
            List<List<Long>> allArrays = new ArrayList<>();
            for (BaseColumn findcolumn : columns) {

                Long dimId = 0L;
                if (findcolumn instanceof DimensionColumn) {
                    DimensionColumn colum = (DimensionColumn) findcolumn;
                    dimId = colum.getDimensionId();
                }
                else if (findcolumn instanceof RelationDimensionColumn) {
                    RelationDimensionColumn colum = (RelationDimensionColumn) findcolumn;
                    dimId = colum.getDimensionId();
                }
                else if (findcolumn instanceof RowDimensionColumn) {
                    RowDimensionColumn colum = (RowDimensionColumn) findcolumn;
                    dimId = colum.getDimensionId();
                }

                // Columns without a dimension add no list, so their value takes no part in the
                // parent combinations.
                if (dimId != 0L) {
                    Dimension dimension = modelCache.getDimension(dimId);
                    Long value = matchKeyMapValue.get(findcolumn.getKey());
                    Long _viewId = dimViewMap.get(dimension.getNumber());
                    Member member = modelCache.getMember(dimension.getNumber(), _viewId, value);
                    List<Member> parentOrgList = modelCache.getParents(_viewId, member, true);
                    List<Long> subArrays = new ArrayList<>(16);
                    parentOrgList.forEach(s -> subArrays.add(s.getId()));
                    allArrays.add(subArrays);
                }
            }
            List<List<Long>> results = new ArrayList<>();

            ApplyBillPluginUitl.arrangeCombine(allArrays, new ArrayList<>(), 0, results);
            if (results.isEmpty()) {
                getModel().setValue(updateKey, null, rowIndex);
                return;
            }
            else {

                // Values from all combinations are pooled. Two combinations that lead to different
                // members make the result ambiguous.
                for (List<Long> result : results) {

                    relationValues.addAll(getAllRelationValue(datas, result, matchSourceKeys, false));
                    if (relationValues.size() > 1) {
                        break;
                    }

                }

                if (relationValues.size() > 1) {
                    getModel().setValue(updateKey, null, rowIndex);
                    return;
                }
                if (!relationValues.isEmpty()) {
                    getModel().setValue(updateKey, relationValues.stream().findFirst().get(), rowIndex);
                    return;
                }
                if (relationValues.isEmpty()) {
                    getModel().setValue(updateKey, null, rowIndex);
                }
                return;
            }


        }
        else {

            Long dimensionId = relationValues.stream().findFirst().get();

            if (dimensionId == 0L) {
                getModel().setValue(updateKey, null, rowIndex);
                return;
            }

            Map<String, Long> viewMap = getViewIds();
            Long dimViewId = viewMap.get(column.getDimNumber());

            // Read permission on the member for this model and business control range. A null set
            // means no restriction.
            Set<Long> permissionsColumns = DimMembPermHelper.getPermMembIds(column.getDimNumber(), getModelId(), getBizCtrlRangeId(), dimViewId, DimMembPermType.READ, true);

            if (permissionsColumns != null && !permissionsColumns.contains(dimensionId)) {
                getModel().setValue(updateKey, null, rowIndex);
                return;
            }

            Map<String, Set<Long>> memberMap = getMembers(entryTemplateConfig, column.getDimNumber(), modelCache, column);
            // Second check against permissions grouped by the template's member ranges. Again,
            // null means no restriction.
            Set<Long> longSet = DimMembPermHelper.getPermMembIdsByGroup(column.getDimNumber(), getModelId(), getBizCtrlRangeId(), dimViewId, memberMap, DimMembPermType.READ);

            if (longSet != null && !longSet.contains(dimensionId)) {
                getModel().setValue(updateKey, null, rowIndex);
            }
            else {
                getModel().setValue(updateKey, dimensionId, rowIndex);
            }

            return;

        }
    }

    /**
     * A relation row has six member slots, and 0 marks an empty slot. Only rows with exactly one
     * filled slot per source key plus one more are considered. The related value is the single
     * filled member not among compareValues. Example: slots 11,22,33 with compareValues [11,22]
     * give 33. With compareValues [11,99], 22 and 33 are both left, so the row gives nothing.
     * Order of compareValues does not matter.
     */
    private Set<Long> getAllRelationValue(List<DynamicObject> datas, List<Long> compareValues, List<String> matchSourceKeys, boolean isall) {

        Set<Long> results = new HashSet<>(16);

        for (DynamicObject query : datas) {
            long id1 = query.getLong("dimension1");
            long id2 = query.getLong("dimension2");
            long id3 = query.getLong("dimension3");
            long id4 = query.getLong("dimension4");
            long id5 = query.getLong("dimension5");
            long id6 = query.getLong("dimension6");
            List<Long> values = new ArrayList<>(6);
            values.add(id1);
            values.add(id2);
            values.add(id3);
            values.add(id4);
            values.add(id5);
            values.add(id6);
            values.removeIf(s -> s.equals(0L));
            int length = matchSourceKeys.size() + 1;
            if (length != values.size()) {
                continue;
            }
            // the single member not among the compared values is the related value
            List<Long> subs = values.stream().filter(s -> !compareValues.contains(s)).collect(Collectors.toList());
            if (subs.size() == 1) {
                results.add(subs.get(0));
            }
            // With isall false, the scan stops once the set holds two values, because the caller
            // only needs to know that it is not unique.
            if (!isall && results.size() > 1) {
                return results;
            }
        }

        return results;

    }

    private void setHasBizPlan(Map<String, Boolean> map) {
        // Stored as JSON in the page cache so it survives between requests of the same page.
        getPageCache().put("HasBizPlan", SerializationUtils.toJsonString(map));
    }

    private Map<String, Boolean> getHasBizPlan() {
        Map<String, Boolean> map = (Map<String, Boolean>) SerializationUtils.fromJsonString(getPageCache().get("HasBizPlan"), Map.class);
        return map;
    }

    /**
     * Returns, per budget sum field, the business plan column keys that sum into it for the ranges
     * matching dataentity. Non-empty results are cached in the page cache under key alone, so key
     * has to tell apart rows that can give different results. Early empty returns are not cached
     * and are recomputed on every call.
     */
    protected final Map<String, Set<String>> getBizPlanRangeSumKeys(String key, String mainentryname, DynamicObject dataentity) {

        String cache = getPageCache().get("BizPlanRangeSumKeys");
        Map<String, Map<String, Set<String>>> map = new HashMap<>(16);
        if (StringUtils.isNotEmpty(cache)) {
            map = (Map<String, Map<String, Set<String>>>) SerializationUtils.fromJsonString(getPageCache().get("BizPlanRangeSumKeys"), Map.class);
        }

        Map<String, Set<String>> stringSetMap = map.get(key);
        if (stringSetMap != null) {
            return stringSetMap;
        }

        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        EntryTemplateConfig mainentryTemplateConfig = entryTemplateConfig.get(mainentryname);
        // The business plan entry is found by name. For example, "entryentity1" becomes
        // "bizentryentity1", and every occurrence of the text is replaced.
        String bizEntryName = mainentryname.replace("entryentity", "bizentryentity");
        EntryTemplateConfig bizEntryTempconfig = entryTemplateConfig.get(bizEntryName);
        List<BaseColumn> bizEntryColumns = bizEntryTempconfig.getEntryColumns();
        Map<String, String> bizSumColumns = bizEntryTempconfig.getBizSumColumns();
        Map<String, List<String>> hcolMapSumKeys = new HashMap<>(16);

        // Inverts the mapping from plan column to sum field. For example, {b1:amt, b2:amt} becomes
        // {amt:[b1,b2]}.
        for (Map.Entry<String, String> stringStringEntry : bizSumColumns.entrySet()) {
            String key1 = stringStringEntry.getKey();
            String value = stringStringEntry.getValue();
            List<String> sumkeys = hcolMapSumKeys.computeIfAbsent(value, s -> new ArrayList<>(16));
            sumkeys.add(key1);
        }

        List<ApplyTemplateBizRange> applyTemplateBizRanges = mainentryTemplateConfig.getApplyTemplateBizRanges();
        if (applyTemplateBizRanges.isEmpty()) {
            return new HashMap<>(16);
        }

        // Only the first range's members decide which dimensions the row is matched on.
        Map<String, List<Long>> members = applyTemplateBizRanges.get(0).getMembers();
        if (members.isEmpty()) {
            return new HashMap<>(16);
        }

        Map<String, String> columnMapDimNum = mainentryTemplateConfig.selectColumnMapDimNum();
        Set<String> rangeDimNumbers = members.keySet();
        Set<String> rangeDimKeys = new HashSet<>(16);

        // Each range dimension is linked to the first main-entry column bound to it.
        for (String rangeDimNumber : rangeDimNumbers) {
            for (Map.Entry<String, String> stringStringEntry : columnMapDimNum.entrySet()) {
                if (stringStringEntry.getValue().equals(rangeDimNumber)) {
                    rangeDimKeys.add(stringStringEntry.getKey());
                    break;
                }
            }
        }

        // Each range dimension column narrows the ranges to those holding the row's member. A cell
        // without a member object means no range can match, so the result is empty.
        for (String dimKey : rangeDimKeys) {
            Object value = dataentity.get(dimKey);
            if (value instanceof DynamicObject) {
                DynamicObject valueObj = (DynamicObject) value;
                DynamicObject dimension = valueObj.getDynamicObject("dimension");
                String dimensionNum = dimension.getString("number");
                long id = valueObj.getLong("id");
                applyTemplateBizRanges = ApplyTemplateDimRangeService.getInstance().compareMemberId(applyTemplateBizRanges, dimensionNum, id);
                if (applyTemplateBizRanges.isEmpty()) {
                    return new HashMap<>(16);
                }
            }
            else {
                return new HashMap<>(16);
            }
        }

        if (applyTemplateBizRanges.isEmpty()) {
            return new HashMap<>(16);
        }

        Map<String, Set<String>> result = new HashMap<>(16);

        // A range contributes only when it has a sum field, columns summing into it and plan tabs.
        // The contributed columns must sit on one of those tabs and sum into that field. Keys from
        // several ranges with the same field are merged.
        for (ApplyTemplateBizRange applyTemplateBizRange : applyTemplateBizRanges) {
            String budgetSumFieldKey = applyTemplateBizRange.getBudgetSumFieldKey();
            List<String> bizPlanKeys = applyTemplateBizRange.getBizPlanKeys();
            List<String> sumkeys = hcolMapSumKeys.get(budgetSumFieldKey);
            if (StringUtils.isNotEmpty(budgetSumFieldKey) && CollectionUtils.isNotEmpty(sumkeys) && CollectionUtils.isNotEmpty(bizPlanKeys)) {
                List<BaseColumn> finds = bizEntryColumns.stream().filter(s -> bizPlanKeys.contains(s.getBizPlanTabKey()) && sumkeys.contains(s.getKey()))
                        .collect(Collectors.toList());
                Set<String> strings = result.computeIfAbsent(budgetSumFieldKey, s -> new HashSet<>(16));
                strings.addAll(finds.stream().map(s -> s.getKey()).collect(Collectors.toSet()));
            }
        }
        map.put(key, result);
        getPageCache().put("BizPlanRangeSumKeys", SerializationUtils.toJsonString(map));
        return map.get(key);
    }
}
