package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.OlapDataEntry;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 申请单前端基类
 */
public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener,
        TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener,
        AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {

    /**
     * Null unless a subclass sets it. beforeSaveBillData passes it to the numbering service.
     */
    protected String billType = null;


    /**
     * The owner id comes first, then ids from the approval chain, then subclass ids. Duplicates
     * may occur.
     */
    protected List<Long> getRelationIds() {
        List<Long> result = new ArrayList<>(16);
        Long ownerBillId = this.getOwnerBillId();
        // A bill not yet saved has no id, so it contributes nothing.
        if (!IDUtils.isEmptyLong(ownerBillId)) {
            result.add(ownerBillId);
        }
        result.addAll(this.getRelationIdsFromChain());
        result.addAll(this.getOtherBillIds());
        return result;
    }

    /**
     * 主单据id
     */
    protected Long getOwnerBillId() {
        return IDUtils.toLong(this.getModel().getValue("id"));
    }

    /**
     * 其他关联单据id，默认为空
     */
    protected List<Long> getOtherBillIds() {
        // Subclasses override this to add more bills whose attachments are shown.
        return new ArrayList<>(16);
    }

    /**
     * 审批链上的单据信息
     */
    private List<Long> getRelationIdsFromChain() {
        List<Long> relationIds = new ArrayList<>(16);
        // 集团+分级关联单据的单据编码集合
        Set<String> numbers = new HashSet<>(16);
        //1、获取和casades相连的centralappbill单据
        CentralAppShowInfo config = this.getCentralAppShowInfo();
        if (config == null) {
            return relationIds;
        }
        CentralAppChain centralAppChain = config.getCentralAppChain();
        if (centralAppChain == null) {
            return relationIds;
        }
        List<List<String>> centralAppChains = CentralAppBillService.getInstance().getCentralAppChains(centralAppChain);
        for (List<String> appChain : centralAppChains) {
            numbers.addAll(appChain);
        }
        // Report bill numbers are merged with the chain numbers. The set keeps each number once
        // before querying.
        numbers.addAll(config.getReportBillNos());
        //2、根据编码获取填报申请单(分级单据，单据基础界面)
        Map<Object, DynamicObject> dynamicObjectMap = this.queryApplyBill(numbers);
        //3、根据编码获取填报申请单（集团，单据基础界面）
        Map<Object, DynamicObject> dynamicObjectMap1 = this.queryCenApplyBill(numbers);
        // Ids are taken from the map keys via their string form. Both the hierarchical and the
        // group bill queries contribute.
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            relationIds.add(IDUtils.toLong(entry.getKey().toString()));
        }
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap1.entrySet()) {
            relationIds.add(IDUtils.toLong(entry.getKey().toString()));
        }
        return relationIds;
    }


    /**
     * 设置单据附件
     */
    protected List<Map<String, Object>> setAttachments() {
        List<Map<String, Object>> attaches = new ArrayList<>(16);
        AttachmentPanel attachmentPanel = this.getAttachmentPanel();
        // A set, so each bill's attachments are fetched only once. With no ids, nothing is bound
        // and no temporary attachments are cached.
        Set<Long> relationIds = new HashSet<>(this.getRelationIds());
        if (CollectionUtils.isEmpty(relationIds)) {
            return attaches;
        }
        // Each id is queried under both bill forms, because it may belong to either form.
        List<Map<String, Object>> attachmentpanelap = this.getAttachments("eb_bgapplybill", relationIds, "attachmentpanelap");
        List<Map<String, Object>> attachmentpanelap1 = this.getAttachments("eb_centralappbill", relationIds, "attachmentpanelap");
        Long ownerBillId = this.getOwnerBillId();
        // The parent id of a group bill is looked up under the hierarchical bill form. Its
        // attachments are listed first.
        Long parentid = CheckIshaveChildFrom(ownerBillId);
        if (parentid != null) {
            List<Map<String, Object>> attachmentpanelap2 = this.getAttachments("eb_bgapplybill", Collections.singleton(parentid), "attachmentpanelap");
            attaches.addAll(attachmentpanelap2);
        }
        attaches.addAll(attachmentpanelap);
        attaches.addAll(attachmentpanelap1);
        // An empty list leaves the panel's current data untouched.
        this.bindAttachments("attachmentpanelap", attachmentPanel, attaches);
        // Unsaved uploads of both forms on this page are cached, so they can be read back later.
        List<Map<String, Object>> attachesTemp = AttachmentServiceHelper.getTempAttachments("eb_bgapplybill", this.getView().getPageId(), "attachmentpanelap");
        attachesTemp.addAll(AttachmentServiceHelper.getTempAttachments("eb_centralappbill", this.getView().getPageId(), "attachmentpanelap"));
        this.setAttPageCache(attachesTemp);
        this.setAttachPanelBtnVisible(attaches);
        return attaches;
    }

    private static Long CheckIshaveChildFrom(Long ownerBillId) {
        // 取集团申请单的父单据id，没有父单据时返回null
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ownerBillId, "eb_centralappbill");
        if (dynamicObject != null) {
            long parentid = dynamicObject.getLong("parentid");
            if (parentid == 0) {
                return null;
            } else {
                return parentid;
            }
        }
        return null;
    }

    protected void bindAttachments(String bindAttachId, AttachmentPanel panel, List<Map<String, Object>> attaches) {
        if (CollectionUtils.isEmpty(attaches)) {
            return;
        }
        panel.bindData(attaches);
    }

    /**
     * 获取关联单据附件
     */
    private List<Map<String, Object>> getAttachments(String formId, Set<Long> relationIdList, String attachId) {
        List<Map<String, Object>> attaches = new ArrayList<>(16);
        for (Long relationId : relationIdList) {
            // One service call per bill id.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(formId, relationId, attachId);
            attaches.addAll(attachments);
        }
        return attaches;
    }

    /**
     * 添加附件信息
     */
    protected void setAttPageCache(List<Map<String, Object>> attachesTemp) {
        IPageCache cache = this.getView().getService(IPageCache.class);
        Map<String, Object> attachmentInfo = new HashMap<>(16);
        attachmentInfo.put("attachmentpanelap", attachesTemp);
        String cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
        // The cache key includes the page id, so pages keep separate entries.
        cache.put("TampAttCache" + this.getView().getPageId(), cacheJsonString);
    }

    /**
     * 保存场景下，所有模版的数据保存到集市里面
     */
    protected void saveAllTemplateDataToOlap(BillSaveEventArgs eventArgs) {

    }

    /**
     * 保存一个模版对应的业务主题的数据到olap集市里面
     *
     * @param measureColKeys 未变动的度量字段，建单会不停修改模板，但是有些字段在单据维度上只能初始化一次，
     *                       第一次后续的保存不能再覆盖进集市
     */
    protected void saveTemplateDataToOlap(String entityKey, EntryTemplateConfig templateConfig,
                                          Map<String, List<Object[]>> initEntityData, Set<String> measureColKeys) {
        // This return also skips the subtotal save below, so entities prefixed "biz" never reach
        // the mart.
        if (StringUtils.isNotEmpty(entityKey) && entityKey.startsWith("biz")) {
            //业务实体不进集市
            return;
        }
        //选出来本次保存需保存在olap的数据
        List<OlapDataEntry> templateData = this.getOlapByTemplateData(entityKey, templateConfig, initEntityData, measureColKeys);
        // The mart write is skipped when nothing changed.
        if (templateData.size() != 0) {
            //保存入olap
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();

            BgApplyBillUtils.getInstance().saveOlapData(templateData, templateConfig.getDatasetId(),
                    this.getUserId(), modelCacheHelper, templateConfig.getNumber());
        }

        //-----------处理明细展开小计数据,将小计数据保存到集市里------------
        Map<String, Map<String, SimpleDynamicObject>> subtotalCache = this.getSubtotalEntryCacheData().getBizEntryCache();
        if (subtotalCache != null) {
            Map<String, SimpleDynamicObject> stringSimpleDynamicObjectMap = subtotalCache.get(entityKey);
            if (stringSimpleDynamicObjectMap != null) {
                Collection<SimpleDynamicObject> values = stringSimpleDynamicObjectMap.values();
                List<OlapDataEntry> subtotaltemplateData = this.getSubtotalOlapByTemplateData(templateConfig, entityKey, new ArrayList<>(values));
                if (subtotaltemplateData.size() != 0) {
                    //保存入olap
                    IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
                    BgApplyBillUtils.getInstance().saveOlapData(subtotaltemplateData, templateConfig.getDatasetId(),
                            this.getUserId(), modelCacheHelper, templateConfig.getNumber());
                }
            }
        }

    }

    /**
     * 筛选保存进olap集市的数据
     *
     * @param entityKey      单据体key
     * @param templateConfig 模板配置信息
     * @param initEntityData 模板的初始信息
     * @param measureColKeys 要排除的度量字段
     */
    protected List<OlapDataEntry> getOlapByTemplateData(String entityKey, EntryTemplateConfig templateConfig,
                                                        Map<String, List<Object[]>> initEntityData, Set<String> measureColKeys) {
        List<OlapDataEntry> result = new ArrayList<>(16);
        //模板刚保存时的单据体数据
        List<Object[]> billData = initEntityData.get(entityKey);
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        BigDecimal unitData = this.getUnitData(templateConfig.getUnit());

        BgApplyBillUtils instance = BgApplyBillUtils.getInstance();
        Map<String, String> refDimKeyMap = instance.getDimColumnNumbers(templateConfig, modelCacheHelper);

        List<BaseColumn> measureColumns = new ArrayList<>(16);
        //取自模型成员的 度量
        List<String> pullFromModelCols = new ArrayList<>(16);
        for (BaseColumn entryColumn : templateConfig.getEntryColumns()) {
            // These columns are written only on the first save for the bill's dimensions, so they
            // are excluded here.
            if (measureColKeys != null && measureColKeys.size() != 0 && measureColKeys.contains(entryColumn.getKey())) {
                continue;
            }
            // Calculated columns are always written. Measure and dimension-data columns are
            // written too, but are remembered when they pull values from the model, so they can be
            // skipped below.
            if (ColumnEnum.Cal == entryColumn.getType()) {
                measureColumns.add(entryColumn);
                continue;
            }
            if (ColumnEnum.Measure == entryColumn.getType() ||
                    ColumnEnum.DimensionData == entryColumn.getType()) {
                measureColumns.add(entryColumn);
                if (entryColumn.getIspullfrommodel()) {
                    pullFromModelCols.add(entryColumn.getKey());
                }
            }
        }
        //获取字段对应的维度（去掉公式配置成员的度量），仅作为配置参考
        Map<String, Map<String, String>> colDimMembers = instance.getAllColDimMembers(
                measureColumns, Long.valueOf(templateConfig.getDatasetId()), modelCacheHelper, true);
        //获取维度隐藏维度对应的成员
        Map<String, String> hideDimMembers = instance
                .getHideDimMembersFromTempConfig(modelCacheHelper, (EntryTemplateConfig) this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey.replace("biz", "")));

        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();

        List<Map<String, String>> deleteDimGroups = new ArrayList<>(16);
        Map<Integer, Map<String, String>> modifyDimGroups = new HashMap<>(16);
        //比较单据体数据和模板数据，区分出哪些数据是新增的，哪些数据是修改的
        DynamicObjectCollection entity = this.getModel().getEntryEntity(entityKey);

        String subtotalKey = templateConfig.getSubtotalKey();
        // "showsubtotal" must hold a non-null Boolean, because unboxing a null throws.
        boolean showsubtotalstatus = (Boolean) this.getModel().getValue("showsubtotal");

        if (billData != null) {
            for (Object[] billDatum : billData) {
                // The index of the entry row whose dimension columns match this template row, or
                // -1 when none matches.
                int i = instance.filterMemMapRow(entity, billDatum, columnIndex,
                        new ArrayList(refDimKeyMap.keySet()));
                Map<String, String> dimMember = new HashMap<>(16);
                //如果模板行数据在单据中的数据找不到了，说明单据体删除了数据，本次保存需要清空集市里面的数据
                if (i == -1) {
                    refDimKeyMap.forEach((key, value) -> {
                        // Template rows are arrays indexed by column position. Members are
                        // resolved through the dataset's view for that dimension. Members not
                        // found are left out of the group.
                        Object memberId = billDatum[columnIndex.get(key)];
                        Member member = modelCacheHelper.getMember(value, dimViewMap.get(value), IDUtils.toLong(memberId));
                        if (member != null) {
                            dimMember.put(value, member.getNumber());
                        }
                    });
                    deleteDimGroups.add(dimMember);
                    //找到了，是修改的数据
                } else {
                    DynamicObject rowEntry = (DynamicObject) entity.get(i);
                    refDimKeyMap.forEach((key, value) -> {
                        // Dimension values of live rows come from the "number" of the selected
                        // object. Empty dimension fields are left out.
                        DynamicObject dimDyn = (DynamicObject) rowEntry.getDynamicObject(key);
                        if (dimDyn != null) {
                            dimMember.put(value, dimDyn.getString("number"));
                        }
                    });
                    // Keyed by entry row index, so a row matched by several template rows is
                    // written only once.
                    modifyDimGroups.put(i, dimMember);
                }
            }
        }

        //如果单据体数据多，去掉删除，还有新增的数据，需要也即使进集市
        if (billData == null || entity.size() > (billData.size() - deleteDimGroups.size())) {
            for (int i = 0; i < entity.size(); i++) {
                if (!modifyDimGroups.containsKey(i)) {
                    Map<String, String> dimMember = new HashMap<>(16);
                    DynamicObject rowEntry = (DynamicObject) entity.get(i);
                    // When subtotals are hidden, rows flagged by the subtotal key are skipped.
                    // When subtotals are shown, those rows are written like any other row.
                    if (!showsubtotalstatus) {
                        boolean isshow = rowEntry.getBoolean(subtotalKey);
                        if (isshow) {
                            continue;
                        }
                    }
                    refDimKeyMap.forEach((key, value) -> {
                        DynamicObject dimDyn = (DynamicObject) rowEntry.getDynamicObject(key);
                        if (dimDyn != null) {
                            dimMember.put(value, dimDyn.getString("number"));
                        }
                    });
                    modifyDimGroups.put(i, dimMember);
                }
            }
        }

        if (modifyDimGroups.size() == 0 && deleteDimGroups.size() == 0) {
            return result;
        }
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(Long.valueOf(templateConfig.getDatasetId()));
        //值型字段依赖的固定维度值，以及其他准确维度值
        Map<String, String> afterAddDimMembers = instance
                .getDefaultAddDimMembers(dimensionList, hideDimMembers,
                        colDimMembers.values().iterator().next(),
                        deleteDimGroups.size() == 0 ? modifyDimGroups.values().iterator().next() : deleteDimGroups.get(0));
        List<String> enableEditCols = this.getEnableEditCols(entityKey);
        // Each modified row yields one entry per editable column that is not pulled from the
        // model. Later putAll calls win on equal keys, so the order is: hidden dimensions, then
        // row dimensions, then column dimensions, and last the fixed members.
        for (Map.Entry<Integer, Map<String, String>> modifyDimGroup : modifyDimGroups.entrySet()) {
            Integer row = modifyDimGroup.getKey();
            DynamicObject rowEntry = (DynamicObject) entity.get(row);
            colDimMembers.forEach((key, value) -> {
                if (enableEditCols.contains(key) && !pullFromModelCols.contains(key)) {
                    OlapDataEntry olapDataEntry = new OlapDataEntry();
                    Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                    dimGroup.putAll(modifyDimGroup.getValue());
                    dimGroup.putAll(value);
                    dimGroup.putAll(afterAddDimMembers);
                    olapDataEntry.setDimMemMap(dimGroup);
                    Object colValue = rowEntry.get(key);
                    //判断可编辑字段是不是货币度量，若是跟据单位换算成元
                    String metricDimNumber = SysDimensionEnum.Metric.getNumber();
                    String metricMember = dimGroup.get(metricDimNumber);
                    // Currency metrics are converted by the template unit before storing. Dates
                    // become OA date numbers. Any other value is stored as it is.
                    if (BgApplyBillUtils.getInstance().isCurrency(modelCacheHelper, metricMember)) {
                        colValue = this.changeValByUnit(colValue, unitData);
                    }
                    //日期值转换为OA日期数值
                    else if (colValue instanceof Date) {
                        colValue = ConvertUtils.convertToOADate(ConvertUtils.toDate(colValue));
                    }
                    olapDataEntry.setValue(colValue);
                    result.add(olapDataEntry);
                }
            });
        }

        for (Map<String, String> deleteDimGroup : deleteDimGroups) {
            //数据要保存为空，最非空的维度组合值为依据比较合适
            colDimMembers.forEach((key, value) -> {
                if (enableEditCols.contains(key) && !pullFromModelCols.contains(key)) {
                    OlapDataEntry olapDataEntry = new OlapDataEntry();
                    Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                    dimGroup.putAll(deleteDimGroup);
                    dimGroup.putAll(value);
                    dimGroup.putAll(afterAddDimMembers);
                    olapDataEntry.setDimMemMap(dimGroup);
                    // A null value clears the cell for a template row that was removed from the
                    // entry.
                    olapDataEntry.setValue(null);
                    result.add(olapDataEntry);
                }
            });
        }
        return result;
    }

    private List<OlapDataEntry> getSubtotalOlapByTemplateData(EntryTemplateConfig templateConfig, String entityKey, List<SimpleDynamicObject> billData) {

        List<OlapDataEntry> result = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        this.getUnitData(templateConfig.getUnit());

        BgApplyBillUtils instance = BgApplyBillUtils.getInstance();
        Map<String, String> refDimKeyMap = instance.getDimColumnNumbers(templateConfig, modelCacheHelper);

        //不聚合的度量字段
        Set<String> notaggkeys = ApplyTemplateUtils.notAggMetricColumn(templateConfig.getEntryColumns(), templateConfig.getModelId());
        // Only non-aggregated metric columns have stored subtotal values. With none, there is
        // nothing to clear.
        if (notaggkeys.isEmpty()) {
            return result;
        }

        List<BaseColumn> measureColumns = new ArrayList<>(16);
        //取自模型成员的 度量
        List<String> pullFromModelCols = new ArrayList<>(16);
        for (BaseColumn entryColumn : templateConfig.getEntryColumns()) {
            if (!notaggkeys.contains(entryColumn.getKey())) {
                continue;
            }
            if (ColumnEnum.Cal == entryColumn.getType()) {
                measureColumns.add(entryColumn);
                continue;
            }
            if (ColumnEnum.Measure == entryColumn.getType() ||
                    ColumnEnum.DimensionData == entryColumn.getType()) {
                measureColumns.add(entryColumn);
                if (entryColumn.getIspullfrommodel()) {
                    pullFromModelCols.add(entryColumn.getKey());
                }
            }
        }
        //获取字段对应的维度（去掉公式配置成员的度量），仅作为配置参考
        Map<String, Map<String, String>> colDimMembers = instance.getAllColDimMembers(
                measureColumns, Long.valueOf(templateConfig.getDatasetId()), modelCacheHelper, true);
        //获取维度隐藏维度对应的成员
        Map<String, String> hideDimMembers = instance
                .getHideDimMembersFromTempConfig(modelCacheHelper, (EntryTemplateConfig) this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey.replace("biz", "")));

        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        //比较单据体小计数据和模板数据，区分出哪些数据是修改的
        DynamicObjectCollection nentrys = this.getModel().getEntryEntity(entityKey);

        String subtotalKey = templateConfig.getSubtotalKey();

        // 过滤出非小计行数据
        List<DynamicObject> notSubtotalEntrys = nentrys.stream().filter(s -> !s.getBoolean(subtotalKey))
                .collect(Collectors.toList());
        DynamicObjectCollection filterdatas = new DynamicObjectCollection(nentrys.getDynamicObjectType(), nentrys.getParent());
        filterdatas.addAll(notSubtotalEntrys);
        // 根据非小计行计算当前的小计行数据
        DynamicObjectCollection subtotalEntrys = BgApplyBillUtils.getSubtotalEntrys(templateConfig, modelCacheHelper, filterdatas, new ArrayList<>(16),false);

        List<Map<String, String>> deleteDimGroups = new ArrayList<>(16);
        Map<Integer, Map<String, String>> modifyDimGroups = new HashMap<>(16);
        if (billData != null) {
            for (int i = 0; i < billData.size(); i++) {
                // A cached subtotal row with no recomputed counterpart yields one clearing group.
                // Matched rows produce nothing.
                int j = instance.filterMemMapRow2(subtotalEntrys, billData.get(i), columnIndex,
                        new ArrayList<>(refDimKeyMap.keySet()));
                Map<String, String> dimMember = new HashMap<>(16);
                //缓存的小计行在当前小计行中找不到，需清空集市里对应的数据
                if (j == -1) {
                    SimpleDynamicObject rowEntry = billData.get(i);
                    refDimKeyMap.forEach((key, value) -> {
                        Object dimDyn = rowEntry.getValue(key);
                        // Cached dimension values are maps carrying "number". Values of any other
                        // type are left out of the group.
                        if (dimDyn instanceof Map) {
                            Map<String, Object> dimmap = (Map<String, Object>) dimDyn;
                            if (dimmap != null) {
                                dimMember.put(value, (String) dimmap.get("number"));
                            }
                        }
                    });
                    deleteDimGroups.add(dimMember);
                }
            }
        }
        if (modifyDimGroups.size() == 0 && deleteDimGroups.size() == 0) {
            return result;
        }
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(Long.valueOf(templateConfig.getDatasetId()));

        //值型字段依赖的固定维度值，以及其他准确维度值
        Map<String, String> afterAddDimMembers = instance.getDefaultAddDimMembers(dimensionList, hideDimMembers,
                colDimMembers.values().iterator().next(),
                deleteDimGroups.size() == 0 ? modifyDimGroups.values().iterator().next() : deleteDimGroups.get(0));

        List<String> enableEditCols = this.getEnableEditCols(entityKey);
        for (Map<String, String> deleteDimGroup : deleteDimGroups) {
            //数据要保存为空，最非空的维度组合值为依据比较合适
            colDimMembers.forEach((key, value) -> {
                if (enableEditCols.contains(key) && !pullFromModelCols.contains(key)) {
                    OlapDataEntry olapDataEntry = new OlapDataEntry();
                    Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
                    dimGroup.putAll(deleteDimGroup);
                    dimGroup.putAll(value);
                    dimGroup.putAll(afterAddDimMembers);
                    olapDataEntry.setDimMemMap(dimGroup);
                    olapDataEntry.setValue(null);
                    result.add(olapDataEntry);
                }
            });
        }
        return result;
    }

    /**
     * 保存模板
     */
    protected void saveBillData(BillSaveEventArgs eventArgs) {

    }

    /**
     * 模板单据数据保存前事件，全保存场景
     */
    protected void beforeSaveBillData(BillSaveEventArgs eventArgs) {
        // 编码字段,使用编码规则服务回填
        this.setBillNumber(this.billType);
    }

    protected void doCheckBeforeSave(BillVerifyResult verifyResult) {
    }

    protected void deleteNoDataRows(String entityKey, DynamicObjectCollection entity, EntryTemplateConfig templateConfig) {

    }
}
