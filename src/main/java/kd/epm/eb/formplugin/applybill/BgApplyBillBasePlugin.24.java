package kd.epm.eb.formplugin.applybill;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applytemplatecolumn.ApplyTemplateModel;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.multidimrelation.domain.BillAllMultiRelationDomain;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationItem;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationScheme;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener,SelectRowsEventListener,IApplyBill,MainPage {

    /**
     * 维度字段重复校验
     *
     * @param key
     * @param value
     * @param rowIndex
     */
    private void validateDimensionCombIsRepeat(String key, Object value, int rowIndex) {
        // A cleared cell is never checked. This also ends the flow when the duplicate check itself
        // clears the field.
        if (value == null) {
            return;
        }
        //获取维度字段集合
        List<String> dissKeys = getDissmenColumnKeys();
        if (dissKeys.contains(key)) {
            Map<String, String> keys = getCacheColumnKeyMapEntryKey();
            if (keys != null) {
                String entrykey = keys.get(key);
                BgApplyENtryInfo mApplyENtryInfo = getEntryInfoFromFormParam();
                if (mApplyENtryInfo != null) {
                    Map<String, EntryTemplateConfig> result = mApplyENtryInfo.getEntryTemplateConfig();
                    EntryTemplateConfig templateConfig = result.get(entrykey);
                    if (templateConfig != null) {
                        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                        List<BaseColumn> disColumns = new LinkedList<>();
                        List<BaseColumn> measureColumns = new LinkedList<>();
                        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
                        //动态列处理
                        if (isBizEntry(entrykey)) {
                            // 获取当前业务规划页签key
                            String currnetBizPlanTabKeyNotPrefix = getCurrnetBizPlanTabKeyNotPrefix();
                            if (StringUtils.isEmpty(currnetBizPlanTabKeyNotPrefix)) {
                                return;
                            }
                            // On a business-plan entry, only the columns of the currently selected
                            // plan tab count. With no tab key there is nothing to compare, so the
                            // method returns without any check.
                            entryColumns = entryColumns.stream().filter(s -> currnetBizPlanTabKeyNotPrefix.equals(s.getBizPlanTabKey())).collect(Collectors.toList());
                        }
                        for (BaseColumn column : entryColumns) {
                            // These three column types make up the row's dimension combination.
                            // Measure columns, and dimension-data columns without an active
                            // formula, are the ones whose values get recomputed.
                            if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() ==ColumnEnum.RowDimension) {
                                disColumns.add(column);
                            } else if (column.getType() == ColumnEnum.Measure) {
                                measureColumns.add(column);
                            } else if (column.getType() == ColumnEnum.DimensionData) {
                                DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
                                // A dimension-data column is left out only when its formula switch
                                // is on and the formula text is non-empty.
                                if (!(dimensionDataColumn.getOpenCalFormula() && !StringUtils.isEmpty(dimensionDataColumn.getFormula()))) {
                                    measureColumns.add(column);
                                }
                            }

                        }
                        if (!disColumns.isEmpty()) {
                            // Filled with the member ids of the dimension columns, appended in
                            // column order with no separator. Two rows match when these strings
                            // are equal.
                            StringBuilder currentValue = new StringBuilder();
                            //校验维度(单据)
                            boolean hasValue = isHasValueForDimensionColumn(disColumns, rowIndex, currentValue);
                            //是否是业务规划页签
                            if (isBizEntry(entrykey) && hasValue && !measureColumns.isEmpty()) {
                                //重新计算业务规划页签的金额
                                BgApplyBillUtils.getInstance().updateBizPlanMeasureValue(modelCacheHelper, getCurrnetBizPlanTabKeyNotPrefix(), templateConfig,
                                        this.getModel(), Collections.singleton(rowIndex), getUnitData(templateConfig.getUnit()));
                                return;
                            }
                            // Main entries run the duplicate check. Amounts are recomputed only
                            // when no other row has the same combination. Entries that are neither
                            // main nor business-plan are left untouched.
                            if (isMainEntry(entrykey) && hasValue) {
                                boolean b = compareDimensionValue(entrykey, currentValue.toString(), disColumns, rowIndex, key);
                                //如果选择的维度字段值没有重复，重新计算金额。否则释放值。
                                if (!b) {
                                    if (!measureColumns.isEmpty()) {
                                        BgApplyBillUtils.getInstance().updateMeasureValue(modelCacheHelper, templateConfig, this.getModel(), Collections.singleton(rowIndex), getUnitData(templateConfig.getUnit()));
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns false at the first empty dimension column. The builder may then hold only part of
     * the ids, so callers read it only when true is returned.
     */
    private boolean isHasValueForDimensionColumn(List<BaseColumn> columns, int rowIndex, StringBuilder stringBuilder) {
        for (BaseColumn baseColumn : columns) {
            String disKey = baseColumn.getKey();
            DynamicObject disModel = (DynamicObject) this.getModel().getValue(disKey, rowIndex);
            if (disModel == null) {
                return false;
            }
            stringBuilder.append(disModel.getString("id"));
        }
        return true;
    }


    private boolean isHasValueForDimensionColumn(List<BaseColumn> columns, DynamicObject entry, StringBuilder stringBuilder) {
        for (BaseColumn baseColumn : columns) {
            String disKey = baseColumn.getKey();
            DynamicObject disModel = entry.getDynamicObject(disKey);
            if (disModel == null) {
                return false;
            }
            stringBuilder.append(disModel.getString("id"));
        }
        return true;
    }


    /**
     * 比较维度
     *
     * @param entrykey
     * @param currentvalue
     * @param columns
     * @param rowIndex
     * @param key
     */
    protected boolean compareDimensionValue(String entrykey, String currentvalue, List<BaseColumn> columns, int rowIndex, String key) {
        // Returns true at the first other row with an identical, fully filled combination. Rows
        // with any empty dimension column never count as duplicates, and an empty entry returns
        // false.
        DynamicObjectCollection entrys = getModel().getEntryEntity(entrykey);
        if (entrys == null || entrys.isEmpty()) {
            return false;
        }
        for (DynamicObject entry : entrys) {
            int index = entrys.indexOf(entry);
            if (rowIndex == index) {
                continue;
            }
            StringBuilder stringBuilder = new StringBuilder();
            boolean isall = isHasValueForDimensionColumn(columns, entry, stringBuilder);
            if (isall) {
                if (StringUtils.equals(currentvalue, stringBuilder.toString())) {
                    //提示
                    getView().showErrorNotification(ResManager.loadResFormat("维度组合中，与第%1行存在重复", "BgApplyBillPlugin_11", "epm-eb-formplugin", index + 1));
                    // Only the field just edited is cleared on the edited row. The other dimension
                    // values stay as entered.
                    getModel().setValue(key, null, rowIndex);
                    return true;
                }
            }

        }
        return false;
    }

    private void setCacheColumnKeyMapEntryKey(FormShowParameter formShowParameter, Map<String, String> keyMapKey) {
        formShowParameter.setCustomParam("fieldKeyMapEntryKey", SerializationUtils.toJsonString(keyMapKey));
    }

    /**
     * Reads the column-key to entry-key map written as JSON by setCacheColumnKeyMapEntryKey under
     * the same parameter name. When it is absent, an empty map is returned.
     */
    private Map<String, String> getCacheColumnKeyMapEntryKey() {
        String cachstr = (String) this.getView().getFormShowParameter().getCustomParam("fieldKeyMapEntryKey");
        if (StringUtils.isNotEmpty(cachstr)) {
            return SerializationUtils.fromJsonString(cachstr, HashMap.class);
        }
        return new HashMap<>();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        String entryKey = source.getEntryKey();
        // The summary-organization field gets a close callback tagged "collectorg". Every other
        // field gets the relation-based list filter. Both paths continue to the business-model
        // check and switchF7 below.
        if (StringUtils.equals("collectorg",key)){
            // 汇总组织F7设置关闭回调
            ListShowParameter showParameter=(ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            CloseCallBack cb = new CloseCallBack(this,"collectorg");
            showParameter.setCloseCallBack(cb);
        }else { // 处理多主维度
            this.handleMultiMainDimColumnF7(beforeF7SelectEvent);
        }

        Long bizCtrlRangeId = this.getBizCtrlRangeId();
        // A business model id of 0 stops every F7 here with an error.
        if (bizCtrlRangeId == 0L) {
            throw new KDBizException(ResManager.loadKDString("业务模型为空。", "BgApplyBillBasePlugin_16", "epm-eb-formplugin"));
        }
        Long datasetId = getDatasetId(entryKey);
        SingleTreeF7Parameter singleTreeF7Parameter = new SingleTreeF7Parameter();
        singleTreeF7Parameter.getDataSetIds().add(datasetId);
        switchF7(beforeF7SelectEvent, bizCtrlRangeId, singleTreeF7Parameter);

    }

    /**
     * 处理多主维度，关系维度的F7
     *
     * @param beforeF7SelectEvent
     */
    private void handleMultiMainDimColumnF7(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        int rowIndex = beforeF7SelectEvent.getRow();
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        String entryKey = source.getEntryKey();
        List<Long> mainDimMemberIds = new ArrayList<>(16);
        String mainDimNumber = "";
        // 处理多主维度
        BillAllMultiRelationDomain multiDimRelationList = this.getMultiDimRelationList();
        if (multiDimRelationList != null) {
            if (multiDimRelationList.columnKeyIsMainColumn(key)) {
                // Ids cached per entry take precedence over rebuilding them from the relation
                // scheme. In that case mainDimNumber stays empty, so the dataset condition below
                // is not added.
                String cacheRelationItemsStr = this.getPageCache().get("cacheRelationMainDimIds" + '#' + entryKey);
                if (StringUtils.isNotEmpty(cacheRelationItemsStr)) {
                    mainDimMemberIds = SerializationUtils.fromJsonString(cacheRelationItemsStr, List.class);
                } else {
                    MultiDimRelationScheme multiDimRelationScheme = multiDimRelationList.getSchemeMap().get(entryKey);
                    List<MultiDimRelationItem> multiDimRelationItems = getMultiDimRelationItems(multiDimRelationScheme, rowIndex, entryKey);
                    for (MultiDimRelationItem multiDimRelationItem : multiDimRelationItems) {
                        // Only leaf main-dimension members are offered. mainDimNumber keeps the
                        // dimension number of the last leaf seen.
                        if (multiDimRelationItem.getMainDimMember().isLeaf()){
                            mainDimNumber = multiDimRelationItem.getMainDimMember().getDimNumber();
                            mainDimMemberIds.add(multiDimRelationItem.getMainDimMember().getDimMemberId());
                        }
                    }
                }
            }
        } else {
            // 处理关系维度下拉
            List<String> relationDimKeys = SerializationUtils.fromJsonString(this.getPageCache().get("relationDimKeys"), List.class);
            if (relationDimKeys.contains(key)) {
                mainDimMemberIds =  relationDimensionF7Select(beforeF7SelectEvent, key);
            }
        }

        // The filter is set even when no branch above filled the id list.
        QFilter filter = new QFilter("id", "in", mainDimMemberIds);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        Long datasetId = getDatasetId(entryKey);
        DynamicObject datasetObj = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
        if (datasetObj != null) {
            // The dataset restriction applies only when the main dimension is the account
            // dimension.
            if (StringUtils.equals(mainDimNumber, SysDimensionEnum.Account.getNumber())) {
                filter.and("dataset", "=", datasetObj.getLong("id"));
            }
        }

        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(filter);
        // Replaces the list's filter parameter with this single filter.
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    /**
     * 关系维度源头数据
     *
     * @param evt
     * @return List<Long>
     */
    private List<Long> relationDimensionF7Select(BeforeF7SelectEvent evt, String key){
        // 返回的id 集合
        List<Long> idList = new ArrayList<>(16);
        //根据参数的key寻找对应值
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String entityKey = source.getEntryKey();
        //获得当前key对应的方案id
        Map<String, Long> relationDimAndSchemeMap = (Map<String, Long>)SerializationUtils.fromJsonString(this.getPageCache().get("relationDimAndSchemeMap"), Map.class);
        Map<String, List<String>> relationMap = (Map<String, List<String>>)SerializationUtils.fromJsonString(this.getPageCache().get("updateColumnKeyMap"), Map.class);
        String prekey = "";
        //获得前置关联主数据key
        for(Map.Entry<String, List<String>> map : relationMap.entrySet()){
            List<String> valueList = map.getValue();
            if(valueList.contains(key)){
                prekey = map.getKey();
                break;
            }
        }
        int rowIndex = evt.getRow();
        // key以e开头时，取主分录的焦点行
        if(key.startsWith("e")) {
            String mainKey = entityKey.substring(3);
            EntryGrid entryGrid = (EntryGrid)this.getControl(mainKey);
            rowIndex = entryGrid.getEntryState().getFocusRow();
        }
        // Returns null when no upstream field is configured, but an empty list when the upstream
        // field is configured and has no value.
        if(StringUtils.isEmpty(prekey)){
            return null;
        }
        //通过前置维度id与关系维度id查询所需维度
        Object dimobj = this.getModel().getValue(prekey, rowIndex);
        if(dimobj == null || "".equals(dimobj) ){
            return idList;
        }
        DynamicObject dim = (DynamicObject)dimobj;
        long dimId = dim.getLong("id");
        long dimensionBussSchemeId = relationDimAndSchemeMap.get(key);
        //查询关系维度子表数据
        QFilter qFilter2 = new QFilter("relationid", "=", dimensionBussSchemeId);
        DynamicObjectCollection querys = QueryServiceHelper.query("epm_dimmemberrelation", "dimension1, dimension2",
                new QFilter[] { qFilter2 });

        //双向记录关系维度成员的对应关系
        Map<Long, Set<Long>> idm1 = new HashMap<>(16);
        Map<Long, Set<Long>> idm2 = new HashMap<>(16);
        //处理单查询语句返回数据
        for (DynamicObject query : querys) {
            long id1 = query.getLong("dimension1");
            long id2 = query.getLong("dimension2");
            Set<Long> set1 = idm1.getOrDefault(id1, new HashSet<>(10));
            set1.add(id2);
            idm1.put(id1, set1);

            Set<Long> set2 = idm2.getOrDefault(id2, new HashSet<>(10));
            set2.add(id1);
            idm2.put(id2, set2);
        }
        if(idm1.containsKey(dimId)){
            idList.addAll(idm1.get(dimId));
        }else if(idm2.containsKey(dimId)){
            idList.addAll(idm2.get(dimId));
        }
        // The related members are narrowed to leaf members under the column's dimension and view.
        // If that dimension is not found, the list is kept unfiltered.
        if(idList.size() > 0){
            EntryTemplateConfig tempConfig = this.getTempConfig(entityKey);
            IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
            String dimNum = tempConfig.selectColumnMapDimNum().get(key);
            Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(tempConfig.getDatasetId(),dimNum);
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            if(dimension != null){
                List<Member> members = dimension.getMember(viewId, idList);
                Set<Long> detailMembIds = members.stream().filter(Member::isLeaf).map(BaseCache::getId).collect(Collectors.toSet());
                idList.removeIf(id -> {
                    return !detailMembIds.contains(id);
                });
            }
        }
        return idList;
    }

    /**
     * 锁定各分录的单元格
     */
    private void lockEntryCells() {
        // Covers every row of every configured entry. Business-plan entries never lock dimension
        // columns. Other entries lock them unless the bill is an apply bill.
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        for (Map.Entry<String, EntryTemplateConfig> entryConfigEntry : entryTemplateConfig.entrySet()) {
            int rowCount = getModel().getEntryRowCount(entryConfigEntry.getKey());
            int[] rows = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                rows[i] = i;
            }
            boolean lockDim;
            //业务规划页签默认不锁定。
            if (isBizEntry(entryConfigEntry.getKey())) {
                lockDim = false;
            } else {
                lockDim = !isApplyBill();
            }
            lockCellsByRows(entryConfigEntry.getKey(), rows, lockDim, true);
        }
    }

    /**
     * 按照某些行将对应的cell单元格【不可修改】属性设置为灰色填充
     *
     * @param entryentity
     * @param rows
     * @param isLockDim
     * @param isLockFixVal
     */
    protected void lockCellsByRows(String entryentity, int[] rows, boolean isLockDim, boolean isLockFixVal) {
        // Only entries whose key contains "entryentity" are handled, and only when rows are given.
        if (!entryentity.contains("entryentity") || rows.length == 0) {
            return;
        }
        BgApplyENtryInfo em = getEntryInfoFromFormParam();
        EntryTemplateConfig templateConfig = em.getEntryTemplateConfig().get(entryentity);
        Set<String> lockCellKeys = getLockCellsKey(entryentity, templateConfig, isLockDim);


        IFormView iFormView = getView();
        //  锁定这些关键字段
        for (int row : rows) {
            // Cells are only disabled here, never re-enabled. With isLockDim false the key set is
            // empty and nothing changes.
            iFormView.setEnable(Boolean.FALSE, row, lockCellKeys.toArray(new String[]{}));
        }
    }

    /**
     * 获取需锁定的关键字段
     *
     * @param entryentity
     * @param templateConfig
     * @param isLockDim
     * @return
     */
    private Set<String> getLockCellsKey(String entryentity, EntryTemplateConfig templateConfig, boolean isLockDim) {
        // An entry with no rows yields an empty set. Otherwise the locked fields are the dimension
        // keys plus every column whose key ends with "_text".
        Set<String> lockCellKeys = new HashSet<>(16);
        int count = getModel().getEntryRowCount(entryentity);
        if (count == 0) {
            return lockCellKeys;
        }
        if (isLockDim) {
            lockCellKeys.addAll(templateConfig.getDimKeysList());
            for (BaseColumn column : templateConfig.getEntryColumns()) {
                if (column.getKey().endsWith("_text")) {
                    lockCellKeys.add(column.getKey());
                }
            }
        }
        return lockCellKeys;
    }

    protected void addLockFixValue(String billType, Set<String> lockCellKeys, int row, String... keys) {

    }

    /**
     * Loads the fixed-value settings of one business model, limited to the given fixed types. The
     * list follows the iteration order of the returned map.
     */
    private List<DynamicObject> queryFixedValue(long busModelid, Set<String> valueFields) {
        QFBuilder qfBuilder = new QFBuilder("bizmodel", "=", busModelid);
        qfBuilder.add("fixedtype", "in", valueFields);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_fixedvaluesetting"
                , "id,fixedtype,accountjson,entryentity.dimension," +
                        "entryentity1.orgjson,entryentity1.dimjson1,entryentity1.dimjson2," +
                        "entryentity1.dimjson3,entryentity1.dimjson4,entryentity1.dimjson5,entryentity1.dimjson6," +
                        "entryentity1.dimjson7,,entryentity1.dimjson8,entryentity1.dimjson9," +
                        "entryentity1.fixedvalue"
                , qfBuilder.toArray());
        return new ArrayList<>(objectMap.values());
    }

    /**
     * 获取对应申报的模板信息
     *
     * @param entryKey
     * @return
     */
    protected ApplyTemplateModel getTemplateInfo(String entryKey) {
        // A "biz" prefix is stripped, so a business-plan entry uses the template of the entry it
        // was derived from.
        if (entryKey.startsWith("biz")) {
            entryKey = entryKey.substring(3);
        }
        String cache = this.getPageCache().get("templateInfos");
        Map<String, ApplyTemplateModel> infos = null;
        if (cache == null) {
            infos = new HashMap<>(16);
        } else {
            infos = (Map<String, ApplyTemplateModel>) SerializationUtils.deSerializeFromBase64(cache);
        }
        Map<String, Long> templateIds = getTemplateIds();
        Long templateid = templateIds.get(entryKey);
        if (templateid == null) {
            throw new KDBizException("templateid is not exist." + templateid);
        }
        //获取模板信息
        ApplyTemplateModel applyTemplateModel = infos.computeIfAbsent(entryKey, v -> this.applyTempInstance(templateid));
        this.getPageCache().put("templateInfos", SerializationUtils.serializeToBase64(infos));
        return applyTemplateModel;
    }

    /**
     * Throws when the template record cannot be loaded, rather than returning an empty model.
     */
    private ApplyTemplateModel applyTempInstance(Long templateid) {
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(templateid, "eb_applytemplate");
        if (object == null) {
            throw new KDBizException("templateid is not exist." + templateid);
        }
        ApplyTemplateModel applyTemplateModel = new ApplyTemplateModel();
        applyTemplateModel.setId(templateid);
        applyTemplateModel.setNumber(object.getString("number"));
        applyTemplateModel.setBizModelid(object.getLong("dataset.id"));
        applyTemplateModel.setAmountunit(object.getString("amountunit"));
        applyTemplateModel.setColumnList(object.getString("entrycfgjson_tag"));
        applyTemplateModel.setModelid(object.getLong("model.id"));
        applyTemplateModel.setName(object.getString("name"));
        return applyTemplateModel;
    }
}
