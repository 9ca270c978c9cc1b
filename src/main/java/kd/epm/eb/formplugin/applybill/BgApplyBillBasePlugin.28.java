package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateBizRange;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener,
                                                                        TabSelectListener, BeforeF7SelectListener, RowClickEventListener,
                                                                        UploadListener,
                                                                        AttachmentDownloadListener, AttachmentOperaClickListener,
                                                                        SelectRowsEventListener, IApplyBill, MainPage {
	protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);
    /**
     * 获取业务计划范围内主行汇总字段对应的子行汇总字段，结果缓存在页面缓存中
     */
    private Map<String, Set<String>> getBizPlanRangeSumKeys(String key, Object[] data, String mainentryname){
        String cache = this.getPageCache().get("BizPlanRangeSumKeys");
        Map<String, Map<String, Set<String>>> map = new HashMap<>(16);
        if(StringUtils.isNotEmpty(cache)){
            map = SerializationUtils.fromJsonString(this.getPageCache().get("BizPlanRangeSumKeys"), Map.class);
        }
        Map<String, Set<String>> stringSetMap = map.get(key);
        if(stringSetMap!=null){
            return stringSetMap;
        }
        BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig mainentryTemplateConfig = entryTemplateConfig.get(mainentryname);
        Map<String, Integer> mainColumnIndex = mainentryTemplateConfig.getColumnIndex();
        // Sub-row entities are named by replacing "entryentity" with "bizentryentity" in the main
        // entry name. The config for that name must exist.
        String bizEntryName = mainentryname.replace("entryentity", "bizentryentity");
        EntryTemplateConfig bizEntryTempconfig = entryTemplateConfig.get(bizEntryName);
        List<BaseColumn> bizEntryColumns = bizEntryTempconfig.getEntryColumns();
        Map<String, String> bizSumColumns = bizEntryTempconfig.getBizSumColumns();
        //<主表汇总字段----子行汇总字段>
        Map<String, List<String>> hcolMapSumKeys = new HashMap<>(16);
        for(Map.Entry<String,String> stringStringEntry : bizSumColumns.entrySet()){
            String key1 = stringStringEntry.getKey();
            String value = stringStringEntry.getValue();
            // This inverts bizSumColumns (sub-row field to main field) into main field to the list
            // of sub-row fields feeding it.
            List<String> sumkeys = hcolMapSumKeys.computeIfAbsent(value, s -> new ArrayList<>(16));
            sumkeys.add(key1);
        }
        //根据主表维度区域获取业务计划配置的业务行维度的字段,
        List<ApplyTemplateBizRange> applyTemplateBizRanges = mainentryTemplateConfig.getApplyTemplateBizRanges();
        if(applyTemplateBizRanges.isEmpty()){
            return new HashMap<>(16);
        }
        // The dimensions to match are taken from the first range only. Each one maps to the first
        // main column bound to that dimension number.
        Map<String, List<Long>> members = applyTemplateBizRanges.get(0).getMembers();
        if(members.isEmpty()) {
            return new HashMap<>(16);
        }
        Map<String, String> columnMapDimNum = mainentryTemplateConfig.selectColumnMapDimNum();
        Set<String> rangeDimNumbers = members.keySet();
        Set<String> rangeDimKeys = new HashSet<>(16);
        for(String rangeDimNumber:rangeDimNumbers){
            for(Map.Entry<String,String> stringStringEntry:columnMapDimNum.entrySet()){
                if(stringStringEntry.getValue().equals(rangeDimNumber)){
                    rangeDimKeys.add(stringStringEntry.getKey());
                    break;
                }
            }
        }
        // Without row data no range can be matched. Empty results returned above are never cached,
        // but a computed empty result is cached and short-circuits later calls.
        if(data!=null){
            //筛选出业务计划范围的维度字段
            for(String dimKey : rangeDimKeys){
                Integer colindex = mainColumnIndex.get(dimKey);
                Object value = data[colindex];
                String dimensionNum;
                Long id;
                if(value instanceof Long){
                    dimensionNum = columnMapDimNum.get(dimKey);
                    id=(Long) value;
                }else{
                    // A non-Long member id in a range dimension column means the row cannot be
                    // matched, so no range applies.
                    return new HashMap<>(16);
                }
                // Each range dimension narrows the candidate ranges in turn. As soon as none
                // remain, the row has no business-plan sum fields.
                applyTemplateBizRanges = ApplyTemplateDimRangeService.getInstance().compareMemberId(applyTemplateBizRanges,
                        dimensionNum, id);
                if(applyTemplateBizRanges.isEmpty()){
                    return new HashMap<>(16);
                }
            }
            if(applyTemplateBizRanges.isEmpty()){
                return new HashMap<>(16);
            }
            //获取匹配当前维度的业务计划行字段
            Map<String,Set<String>> result = new HashMap<>(16);
            for(ApplyTemplateBizRange applyTemplateBizRange:applyTemplateBizRanges){
                String budgetSumFieldKey = applyTemplateBizRange.getBudgetSumFieldKey();
                List<String> bizPlanKeys = applyTemplateBizRange.getBizPlanKeys();
                final List<String> sumkeys = hcolMapSumKeys.get(budgetSumFieldKey);
                if(StringUtils.isNotEmpty(budgetSumFieldKey)&&CollectionUtils.isNotEmpty(sumkeys)&&CollectionUtils.isNotEmpty(bizPlanKeys)){
                    //过滤业务计划区域范围内的字段
                    List<BaseColumn> finds = bizEntryColumns.stream().filter(s -> bizPlanKeys.contains(
                            s.getBizPlanTabKey())&& sumkeys.contains(s.getKey())).collect(
                            Collectors.toList());
                    Set<String> arrays = result.computeIfAbsent(budgetSumFieldKey, s -> new HashSet<>(16));
                    arrays.addAll(finds.stream().map(s->s.getKey()).collect(Collectors.toSet()));
                }
            }
            map.put(key, result);
        }
        // The whole map is written back. When data is null nothing new is added, so the return is
        // the cached entry for this key or null.
        this.getPageCache().put("BizPlanRangeSumKeys",SerializationUtils.toJsonString(map));
        return map.get(key);
    }

    /**
     * 从OLAP加载业务计划行数据回填
     */
    private void replaceBizMeasureFromOlap(EntryTemplateConfig entryConfig,List<Object[]> allentityData){
        String bizPlanTabKey = entryConfig.getBizPlanTabKey();
        Map<String, Integer> columnIndexes = entryConfig.getColumnIndex();

        Map<String,List<Object[]>> tabkeyMapDatas = new HashMap<>(16);
        for(Object[] data:allentityData){
            Integer tabkeyindex = columnIndexes.get(bizPlanTabKey);
            Object planTabkeyValue = data[tabkeyindex];
            // Rows with no plan tab key belong to no tab and keep their values untouched.
            if(planTabkeyValue==null||planTabkeyValue.toString().equals("")){
                continue;
            }
            List<Object[]> simpleDynamicObjects = tabkeyMapDatas.computeIfAbsent(planTabkeyValue.toString(),s->new ArrayList<>(16));
            simpleDynamicObjects.add(data);
        }
        for(Map.Entry<String,List<Object[]>> map:tabkeyMapDatas.entrySet()){
            String tabkey = map.getKey();
            List<Object[]> entityData = map.getValue();
            if(entityData==null||entityData.isEmpty()){
                return;
            }
            List<BaseColumn> measureCols = new ArrayList<>(16);
            List<BaseColumn> dimensionCols = new ArrayList<>(16);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            Map<String, Long> dimViewMap =modelCacheHelper.getViewsByDataSet(entryConfig.getDatasetId());
            List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
            List<BaseColumn> columns = entryColumns.stream().filter(ee -> {
                return tabkey.equals(ee.getBizPlanTabKey())&&!ee.getKey().endsWith("_text");
            }).collect(Collectors.toList());
            for (BaseColumn column : columns) {
                if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
                    dimensionCols.add(column);
                } else if ((column.getType() == ColumnEnum.Measure|| column.getType() == ColumnEnum.DimensionData) && column.getIspullfrommodel()) {
                    measureCols.add(column);
                }
            }
            // Rows missing any dimension member are dropped only from this tab's working list.
            // Their arrays in allentityData are left as loaded.
            for(Iterator<Object[]> iterator = entityData.iterator(); iterator.hasNext();){
                Object[] rowData = iterator.next();
                boolean ismatch = true;
                for(BaseColumn dimensionCol:dimensionCols){
                    Integer index = columnIndexes.get(dimensionCol.getKey());
                    Object value = rowData[index];
                    if(value==null){
                        ismatch =false;
                        break;
                    }
                }
                if(!ismatch){
                    iterator.remove();
                }
            }

            Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols,
                    entryConfig.getDatasetId(), modelCacheHelper, true);

            Map<String,String> rowDimNumberMapDimKey = new HashMap<>(16);
            dimensionCols.forEach(e->{
                // If two columns resolve to the same dimension number, the later column's key is
                // kept.
                String s = rowDimNumberMapDimKey.put(BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(e, modelCacheHelper), e.getKey());
            });
            //tab关联的过滤维度
            Map<String, Map<String, String>> bizHideDimMembersFromTempConfig = BgApplyBillUtils.getInstance().getBizHideDimMembersFromTempConfig(modelCacheHelper,entryConfig);
            Map<String, String> hideDimMembers = bizHideDimMembersFromTempConfig.get(tabkey);

            //index,dimValueMap
            Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);
            Map<String,Object[]> rowMap = new HashMap<>(16);
            int i = 0;
            // Row arrays are shared with allentityData, so cells written below update the caller's
            // data in place. The string index here lines up with allRowDimMembers.
            for (Object[] data : entityData) {
                rowMap.put(String.valueOf(i),data);
                Map<String, String> rowMemMap = new HashMap<>(16);
                rowDimNumberMapDimKey.forEach((key,value)->{
                    Integer index = columnIndexes.get(value);
                    Object memberId = data[index];
                    // A member id that resolves to no member is left out of the row's group rather
                    // than stored as null.
                    Member member = modelCacheHelper.getMember(key, dimViewMap.get(key), IDUtils.toLong(memberId));
                    if(member!=null){
                        rowMemMap.put(key, member.getNumber());
                    }
                });
                allRowDimMembers.put(i,rowMemMap);
                i++;
            }
            Map<String, Set<String>> dimGroups = new HashMap<>(16);
            //合并
            BgApplyBillUtils.getInstance().mergeMap(hideDimMembers,dimGroups);
            allRowDimMembers.values().forEach(e-> BgApplyBillUtils.getInstance().mergeMap(e,dimGroups));
            allColDimMembers.values().forEach(e-> BgApplyBillUtils.getInstance().mergeMap(e,dimGroups));
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(entryConfig.getDatasetId());
            // A tab with no pulled measure columns or no complete rows is skipped before any OLAP
            // query. Defaults below are derived from the first column and the first row only.
            if(allColDimMembers.size()==0||allRowDimMembers.size()==0) {
                continue;
            }
            Map<String, String> defaultMembers = BgApplyBillUtils.getInstance().getDefaultAddDimMembers(dimensionList, hideDimMembers,
                    allColDimMembers.values().iterator().next(),
                    allRowDimMembers.values().iterator().next());
            BgApplyBillUtils.getInstance().mergeMap(defaultMembers,dimGroups);
            //加载olap数据
            Map<MembersKey, Object> membersKeyObjectMap = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, this.getModelId(), entryConfig.getDatasetId(), dimGroups,true,entryConfig.getTemplateID());
            Map<String, BaseColumn> columnMap = entryConfig.selectColumnMap();
            allRowDimMembers.forEach((rowIndex,rowDimMembNums)->{
                Object[] data = rowMap.get(String.valueOf(rowIndex));
                Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                dimGroup.putAll(rowDimMembNums);

                allColDimMembers.forEach((key,value) -> {
                    Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
                    dimGroup_tmp.putAll(value);
                    //补充缺失的默认值
                    dimGroup_tmp.putAll(defaultMembers);
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimGroup_tmp, dimensionList);
                    Object cellValue = membersKeyObjectMap.get(membersKey);
                    // Cells with no OLAP value get the column's default instead of keeping the old
                    // value.
                    if(cellValue==null){
                        BaseColumn column = columnMap.get(key);
                        cellValue = setDefaultData(cellValue, column);
                    }
                    Integer index = columnIndexes.get(key);
                    data[index] = cellValue;
                });
            });
            log.info("rowCount:"+this.getBillNumber()+":"+entryConfig.getNumber()+":"+entityData.size());
        }
    }
    /**
     * 刷新区间维度汇总数据区段
     */
    private void updateSummaryField(BgApplyENtryInfo entryInfoFromFormParam, Map<String, List<Object[]>> billDataFromDB) {
        // Outside the OLAP-loading states, the summary fields keep their stored values.
        if(!isLoadBizDataFromOlap()){//非需从OLAP加载业务数据的状态，无需汇总
            return;
        }
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        for(Map.Entry<String,EntryTemplateConfig> templateConfigEntry:entryTemplateConfig.entrySet()){
            String entityKey = templateConfigEntry.getKey();
            if(!isBizEntry(entityKey)){//判断是否是业务计划子行字段，是则继续执行
                continue;
            }
            List<Object[]> bizDatas = billDataFromDB.get(entityKey);//获取业务计划子行的字段数据
            // The main entry is found by reversing the "bizentryentity" naming, so a sub-row
            // config is paired only with its own main entry.
            String mainEntryName = entityKey.replace("bizentryentity", "entryentity");//获取编报主行实体名称
            List<Object[]> mainDatas = billDataFromDB.get(mainEntryName);//获取编报主行的字段数据
            if(bizDatas==null||bizDatas.isEmpty()||mainDatas==null||mainDatas.isEmpty()){//未填写业务计划，则无需继续汇总
                continue;
            }
            EntryTemplateConfig bizTemplateConfig = templateConfigEntry.getValue();//子行单据模板
            EntryTemplateConfig mainTemplateConfig = entryTemplateConfig.get(mainEntryName);//主行单据模板

            Map<String, Integer> bizcolumnIndex = bizTemplateConfig.getColumnIndex();//子行字段index
            Map<String, Integer> maincolumnIndex = mainTemplateConfig.getColumnIndex();//主行字段index
            String combineDimensionKey = bizTemplateConfig.getCombineDimensionKey();//业务计划组合维度
            Set<String> dimKeysList = new HashSet<>(mainTemplateConfig.getDimKeysList());
            //编报单元行维度字段
            Map<String, String> bizSumColumns = bizTemplateConfig.getBizSumColumns();
            List<BaseColumn> dimCollect = mainTemplateConfig.getEntryColumns().stream().filter(ee -> {
                return dimKeysList.contains(ee.getKey());
            }).collect(
                    Collectors.toList());
            for(Object[] mainData:mainDatas){//遍历编报单元主行数据，将业务计划子行数据匹配对应的汇总字段进行更新
                StringBuilder dimStr = new StringBuilder();
                for(BaseColumn col : dimCollect) {
                    int index = maincolumnIndex.get(col.getKey());
                    Object value = mainData[index];
                    // The main-row key joins dimension values with a trailing "_", and null
                    // becomes "0". For example, 101, null and 205 give "101_0_205_".
                    dimStr.append(value == null ? "0" : value.toString()).append("_");
                }
                final String dimStr2 = dimStr.toString();
                List<Object[]> subDatas = new ArrayList<>(16);//用于存放当前主行符合匹配关系的子行数据
                for(Object[] bizData:bizDatas){//遍历业务计划子行数据
                    // Sub-rows with no combined dimension value never match a main row.
                    int index = bizcolumnIndex.get(combineDimensionKey);//匹配业务计划子行的组合维度是否一致
                    Object combineDimensions = bizData[index];
                    if(combineDimensions == null){
                        continue;
                    }
                    if(isMatchEntry(combineDimensions.toString(),dimStr2)){
                        subDatas.add(bizData);
                    }
                }
                // A main row with no matching sub-rows keeps its stored summary values.
                if(subDatas.isEmpty()){//无匹配的业务计划子行，无需继续计算
                    continue;
                }
                //<主表汇总字段----子行汇总字段>
                Map<String, Set<String>> hcolumnMapSumKeys = new HashMap<>(16);
                for(Map.Entry<String,String> column : bizSumColumns.entrySet()){
                    String sumfield = column.getKey();
                    String hcolumnkey = column.getValue();
                    Set<String> sumkeys = hcolumnMapSumKeys.computeIfAbsent(hcolumnkey, s -> new HashSet<>(16));
                    sumkeys.add(sumfield);
                }
                //获取业务计划范围定义的汇总字段（缓存于页面缓存）
                final String templateIdAndDimStr = ApplyTemplateDimRangeService.getInstance().getTemplateIdAndDimStr(String.valueOf(bizTemplateConfig.getTemplateID()), dimStr2);
                Map<String, Set<String>> bizPlanRangeSumKeys = getBizPlanRangeSumKeys(templateIdAndDimStr, mainData, mainEntryName);
                log.info("bizPlanRangeSumKeys：" + SerializationUtils.toJsonString(bizPlanRangeSumKeys));
                for(Map.Entry<String,Set<String>> stringSetEntry:hcolumnMapSumKeys.entrySet()){
                    String hcolumkey = stringSetEntry.getKey();
                    Set<String> sumfield = stringSetEntry.getValue();
                    Set<String> findsumfields = null;
                    //从缓存反序列化时集合可能为ArrayList
                    Object data = bizPlanRangeSumKeys.get(hcolumkey);
                    if(data instanceof ArrayList){
                        findsumfields = ((ArrayList<String>) data).stream().collect(Collectors.toSet());
                    }else{
                        findsumfields = (Set<String>) data;
                    }
                    // An empty or missing range result leaves all configured sub-row fields in the
                    // sum. Otherwise only the fields the range allows are kept.
                    if(findsumfields!=null&&!findsumfields.isEmpty()){
                        sumfield.retainAll(findsumfields);
                    }
                    //处理汇总数据
                    BigDecimal sumresult = BigDecimal.ZERO;
                    for(int index = 0; index < subDatas.size(); index++){
                        Object[] entry = subDatas.get(index);
                        for(int colindex = 0; colindex < entry.length; colindex++){
                            Object entryValue = entry[colindex];
                            BigDecimal bvalue = BigDecimal.ZERO;
                            List<Integer> sumindexs = sumfield.stream().map(s -> bizcolumnIndex.get(s)).collect(
                                    Collectors.toList());
                            if(sumindexs.contains(colindex)){
                                // Only BigDecimal and Integer cells are added. Any other type, or
                                // null, counts as zero. For example, 100.50 and 20 across two
                                // sub-rows give 120.50.
                                if (entryValue instanceof BigDecimal) {
                                    bvalue = (BigDecimal) entryValue;
                                } else if (entryValue instanceof Integer) {
                                    bvalue = new BigDecimal((Integer) entryValue);
                                }
                                sumresult = sumresult.add(bvalue);
                            }
                        }
                    }
                    // The main field is always overwritten, even with zero when no summed cell
                    // holds a counted number.
                    mainData[maincolumnIndex.get(hcolumkey)] = sumresult;
                }
            }
        }
    }

    private boolean isLoadBizDataFromOlap(){
        String billStatus = (String) getValue("billstatus",null);
        // Business data is refreshed from OLAP, and sums are rebuilt, only on an apply bill whose
        // status is "A" or "E".
        List<String> billstatusArr = Arrays.asList(new String[]{"A", "E"});
        return isApplyBill()&&billstatusArr.contains(billStatus);
    }
    //刷新当前主行对应的业务计划页签
    protected void refreshBizPlanTabs(int row, String entryname){
        // Sub-row entities start with "bizentryentity", so they are excluded here. A row of -1
        // means no row is selected.
        if(!entryname.startsWith("entryentity")||row==-1){
            return;
        }
        DynamicObject dataentity = this.getModel().getEntryRowEntity(entryname,row);
        BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        //根据编报主行拼接的组合维度字段加载业务计划范围的组合维度是否一致，是则获取配置的汇总字段
        EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(entryname);
        long templateID = entryTemplateConfig1.getTemplateID();
        Set<String> dimKeysList = new HashSet<>(entryTemplateConfig1.getDimKeysList());
        List<BaseColumn> dimCollect = entryTemplateConfig1.getEntryColumns().stream().filter(ee -> {
            return dimKeysList.contains(ee.getKey());
        }).collect(
                Collectors.toList());
        String dimStr = joinCombineDimensionIds(dimCollect, dataentity);
        //在业务计划范围配的维度和当前拼接的维度一致，并且分样式有配汇总字段，那就显示对应的业务计划风格
        final String templateIdAndDimStr = ApplyTemplateDimRangeService.getInstance().getTemplateIdAndDimStr(String.valueOf(templateID), dimStr);
        Map<String, Set<String>> bizPlanRangeSumKeys = getBizPlanRangeSumKeys(templateIdAndDimStr, entryname,
                dataentity);
        List<String> tabkeys = new ArrayList<>(16);
        // A null or empty range result leaves tabkeys empty, and buildBusPlanTab is still called
        // with that empty list.
        if(bizPlanRangeSumKeys!=null&&!bizPlanRangeSumKeys.isEmpty()){
            String bizentityName =  entryname.replace("entryentity", "bizentryentity");
            EntryTemplateConfig bizEntryCfg = entryTemplateConfig.get(bizentityName);
            //判断业务计划范围定义了哪些列
            List<String> keys = new ArrayList<>(16);
            for(Map.Entry<String,Set<String>> stringSetEntry:bizPlanRangeSumKeys.entrySet()){
                keys.addAll(stringSetEntry.getValue());
            }
            //匹配业务计划子实体列的风格
            tabkeys = bizEntryCfg.getEntryColumns().stream().filter(s -> keys.contains(s.getKey())).map(
                    s->s.getBizPlanTabKey()).collect(Collectors.toList());
        }
        //根据算出来的keys查询，主行的组合维度和业务计划定义的范围一致，返回对应业务计划样式的风格
        buildBusPlanTab(templateID, tabkeys,true);
    }

}
