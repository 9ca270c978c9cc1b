/*
 * Imports budget adjustment bills from an Excel workbook into an adjustment form. It shapes the
 * sheet's columns, fills header and detail values the sheet does not carry, and rejects bills that
 * fail validation before they are saved. init reads the model, business model and bill type, and
 * derives from them the hidden-column lists, required columns, custom dimensions and view map that
 * every later callback uses. beforeSaveData runs header checks, then detail checks, then member
 * and permission checks on one shared map of bills, and each check removes the bills it rejects,
 * so later checks only see the bills that are left. The detail check also fills each bill's
 * budgetperiods entry, which the permission check then reads.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.poi.ss.usermodel.Workbook;

public class OverallBudgetAdjustImportPlugin extends AbstractBillImportHandler{
    /**
     * Entries are matched as key prefixes in addBillColsInfo, so one entry removes every header
     * column whose key starts with it.
     */
    private List<String> headHiddenColumns;// 隐藏字段（头）
    /**
     * Also matched by prefix; init appends customdimN for each unused custom dimension slot and,
     * for bill type "1", the group number column.
     */
    private List<String> detailHiddenColumns;// 隐藏字段（分录）
    private List<String> mustInputColumns;// 必输字段
    private String formKey;// 表单ID
    private Long modelId;// 模型ID
    /**
     * For models that are not BG models, each imported bill's business model must equal this id or
     * checkBillHeaderColumn rejects the bill.
     */
    private Long bizModelId;// 业务模型
    /**
     * The value "1" hides the group number column; any other value makes the group number required
     * and gives it a title.
     */
    private String billType;// 单据类型
    /**
     * Created once in init and used by the dimension existence checks; hasPermForDimMember gets
     * its own helper for the same model.
     */
    private IModelCacheHelper modelCacheHelper;
    /**
     * Custom dimensions of the business model; its size decides how many customdimN columns stay
     * visible and how many customdimN fields are read from a detail row.
     */
    private Map<String, Dimension> customDimMap;
    /**
     * Maps a dimension number to a view id; for custom dimensions a missing entry or 0 is treated
     * as "no view", and the member is reported as outside the view.
     */
    private Map<String, Long> dimBaseViewMap;


    @Override
    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
        // The base init runs first so its own state exists before this handler reads the params.
        super.init(formview, params, entityKey);
        this.formKey = entityKey;
        this.modelId = (Long)params.get("model");
        this.bizModelId=  (Long)params.get("bizmodel");
        this.dimBaseViewMap = AdjustImpExpUtil.getDimBaseViewMap(modelId, bizModelId);
        this.billType = (String)params.get("billtype");
        this.headHiddenColumns = AdjustImpExpUtil.getBgmHeadHiddenColumns();
        // For BG models the business model is not taken from the sheet;
        // setBillHeadHiddenColumnValue writes bizModelId into the bill instead.
        if (ModelUtil.isBGModel(modelId)) {// 若为管报，则业务模型隐藏
            this.headHiddenColumns.add("bizmodel");
        }
        this.detailHiddenColumns = AdjustImpExpUtil.getBgmDetailHiddenColumns();
        this.mustInputColumns = AdjustImpExpUtil.getBgmMustInputColumns();
        if ("1".equals(billType)) {
            detailHiddenColumns.add("groupnum");
        }
        this.customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
        // 将多余的自定义维度设置为隐藏字段
        int maxCustomDimSize = customDimMap.size();
        // Slots run up to customdim50. With 3 custom dimensions, customdim4 through customdim50
        // (47 entries) are hidden, leaving customdim1 to customdim3 visible.
        for (int i = maxCustomDimSize+1; i < 51; i++) {
            detailHiddenColumns.add("customdim" + i);
        }
        // Fetched here so isViewDetailDimExist can resolve members without looking the cache up
        // again for every row.
        modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
    }

    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        // The base builds the full column configuration first; this method then prunes and
        // relabels it in place.
        super.addBillColsInfo(colConfig);

        Map<String, ExcelCol> headColumnMap = colConfig.getBaseCols();
        Iterator<Map.Entry<String, ExcelCol>> headIterator = headColumnMap.entrySet().iterator();
        // Removing through the iterator is what lets the loop delete entries while it walks the
        // map.
        while (headIterator.hasNext()) {
            Map.Entry<String, ExcelCol> headEntry = headIterator.next();
            String fieldKey = headEntry.getKey();
            for (String column : headHiddenColumns) {
                if (fieldKey.startsWith(column)) {// 过滤掉隐藏的字段
                    headIterator.remove();
                    break;
                }
            }
        }

        // 处理分录属性字段，需增加自定义维度
        Map<String, BillColGroup> childMap = colConfig.getChildEntrys();
        Iterator<Map.Entry<String, BillColGroup>> childIterator = childMap.entrySet().iterator();
        while (childIterator.hasNext()) {
            Map.Entry<String, BillColGroup> childEntry = childIterator.next();
            String fieldKey = childEntry.getKey();

            // The entryentity group is dropped completely; only adjdetailentity is reconfigured,
            // and any other child group stays as the base built it.
            if ("entryentity".equals(fieldKey)) {// 去除无关的分录字段
                childIterator.remove();
                continue;
            } else if ("adjdetailentity".equals(fieldKey)) {
                BillColGroup billColGroup = childEntry.getValue();
                // Marks the detail group as required for each bill.
                billColGroup.setMustInput(true);
                Map<String, ExcelCol> detailColumnMap = billColGroup.getBaseCols();
                Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();
                while (detailIterator.hasNext()) {
                    Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
                    String key = excelColEntry.getKey();
                    ExcelCol excelCol = excelColEntry.getValue();
                    if (mustInputColumns.contains(key)) {// 必输字段设置
                        excelCol.setMustInput(true);
                    }
                    // For bill type "1" the group number column gets no title or required flag
                    // here; the hidden-column loop below removes it instead.
                    if ("groupnum".equals(key) && !"1".equals(billType)) {// 单据类型非1时组号字段设为必填
                        excelCol.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin",new Object[0]));
                        excelCol.setMustInput(true);
                    }
                    // Columns whose key starts with "<dimension key>." belong to that custom
                    // dimension; they take the dimension's name as their title. The cast assumes
                    // each such column is a BaseDataCol.
                    for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                        String customDimKey = customDimEntry.getKey() + ".";
                        Dimension customDim = customDimEntry.getValue();
                        if (key.startsWith(customDimKey)) {
                            BaseDataCol col  = (BaseDataCol)excelCol;
                            col.setTitle(customDim.getName());
                            col.setCombineQ(false);
                        }
                    }
                    // The hidden check runs after the titles are set, so a column handled above
                    // can still be removed, such as an unused customdimN.
                    for (String column : detailHiddenColumns) {
                        if (key.startsWith(column)) {// 过滤掉隐藏的字段
                            detailIterator.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey) {
        // The adjustment-specific filters are added to the list after the base handler has added
        // its own.
        super.beforeBaseDataQuery(qFilterList, baseDataKey, colKey);
        AdjustImpExpUtil.setBaseDataQuery(qFilterList, baseDataKey, modelId);
        AdjustImpExpUtil.setBGMAndBGQueryFilter(qFilterList, baseDataKey, colKey, modelId, bizModelId);
    }

    @Override
    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book, Map<String, Object> args) {
        // The order matters: checkBillDetailColumn fills the budgetperiods entry that
        // checkMemberPerm reads, and each check only sees the bills that earlier checks left in
        // the map.
        super.beforeSaveData(billObjs, book, args);
        checkBillHeaderColumn(billObjs);
        checkBillDetailColumn(billObjs);
        checkMemberPerm(billObjs);
    }

    /**
     * 校验系统成员权限-包括单据头、分录
     * @param billObjs
     */
    private void checkMemberPerm(Map<Integer, DynamicObject> billObjs) {
        // 记录导入有误的单据序号
        Set<Integer> errorBillSeqs = new HashSet<>(billObjs.size());
        // Rejected sequence numbers are collected during the loop and removed afterwards, so the
        // map is not changed while it is being iterated.
        for (Map.Entry<Integer, DynamicObject> billEntry : billObjs.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billObj = billEntry.getValue();
            this.hasPermForDimMember(billObj, billSeq, errorBillSeqs);
        }
        errorBillSeqs.forEach(billObjs::remove);
    }

    @Override
    public void addOpLog(String entityKey, int sussSize, int errorSize, Collection<DynamicObject> savedBillobjs,
                         StringBuilder logInfo) {
        super.addOpLog(entityKey, sussSize, errorSize, savedBillobjs, logInfo);
        // The adjustment operation log is written for the saved bills after the base log has been
        // written.
        AdjustImpExpUtil.saveOperateLog(savedBillobjs, logInfo);
    }

    /**
     * 针对隐藏字段设值
     * @param billSeq 行数
     * @param billObj 数据实体
     */
    @Override
    public void afterReadOneBill(int billSeq, DynamicObject billObj) {
        super.afterReadOneBill(billSeq, billObj);
        // Runs once per bill read from the sheet, so every bill carries its header and detail
        // defaults before beforeSaveData validates it.
        setBillHeadHiddenColumnValue(billObj);
        setBillDetailHiddenColumnValue(billObj);
    }

    /**
     * 设置表头隐藏字段的值
     * @param billObj
     */
    private void setBillHeadHiddenColumnValue(DynamicObject billObj) {

        // 设置单据编码
        ICodeRuleService service = (ICodeRuleService)ServiceFactory.getService("ICodeRuleService");
        // The number comes from the code rule for formKey, with the bill as context; this happens
        // before the other header values below are written.
        String billNumber = service.getNumber(formKey, billObj, null);
        // 设置申请人
        Long userId = UserUtils.getUserId();
        // 设置公司、组织机构、职务
        Map<String, String> userInfo = AdjustImpExpUtil.getUserInfo(userId);

        // These header values are always overwritten, whatever the sheet held: the applier is the
        // current user, the status is "A" and the apply date is now.
        billObj.set("billno", billNumber);
        billObj.set("applier", userId);
        billObj.set("company", userInfo.get("company"));
        billObj.set("department", userInfo.get("department"));
        billObj.set("position", userInfo.get("position"));
        billObj.set("billstatus", "A");
        billObj.set("billtype", billType);
        billObj.set("applydate", new Date());

        billObj.set("model", modelId);
        // For models that are not BG models the imported business model stays, and
        // checkBillHeaderColumn later compares it with bizModelId.
        if (ModelUtil.isBGModel(modelId)) {// 若模型为管报，则设置业务模型。
            billObj.set("bizmodel",bizModelId);
        }
    }

    /**
     * 设置分录隐藏字段的值
     * @param billObj
     */
    private void setBillDetailHiddenColumnValue(DynamicObject billObj) {
        // 设置预算期间
        DynamicObjectCollection billDetails = billObj.getDynamicObjectCollection("adjdetailentity");
        // The budget period of each detail row is filled by the shared utility, using the model
        // and the custom dimensions.
        AdjustImpExpUtil.setHiddenEntryData(billDetails, modelId, customDimMap, "budgetperiod", null);
    }

    /**
     * 校验单据头字段
     * @param billMap 存有导入成功数据的map
     */
    private void checkBillHeaderColumn(Map<Integer, DynamicObject> billMap) {
        // 记录导入有误的单据序号
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        for (Map.Entry<Integer, DynamicObject> billEntry : billMap.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billObj = billEntry.getValue();
            Long curBizModelId = billObj.getLong("bizmodel.id");
            // A mismatch only counts for models that are not BG models; for BG models the value
            // was set from bizModelId in afterReadOneBill.
            if (!bizModelId.equals(curBizModelId) && !ModelUtil.isBGModel(modelId)) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billObj, ResManager.loadKDString("导入的业务模型与当前选中的业务模型不符。", "OverallBudgetAdjustImportPlugin_22", "epm-eb-formplugin", new Object[0]));
            }
        }

        errorBillSeqs.forEach(billMap::remove);
    }

    private void checkBillDetailColumn(Map<Integer, DynamicObject> billMap) {
        // 记录导入有误的单据序号
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        for (Map.Entry<Integer, DynamicObject> billEntry : billMap.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billObj = billEntry.getValue();
            // 设置预算期间
            List<Long> periodIds = new ArrayList<>(16);
            DynamicObjectCollection budgetPeriods = billObj.getDynamicObjectCollection("budgetperiods");// 辅助资料分录，非excel映射过来的
            DynamicObjectCollection billDetails = billObj.getDynamicObjectCollection("adjdetailentity");
            Set<String> rowCustomDimSet = new HashSet<>(billDetails.size());
            // The first failing row logs one error and breaks, so a bill gets at most one error
            // from this loop. The rows after it are not scanned, and their periods are not
            // collected.
            for (int i = 0; i < billDetails.size(); i++) {
                DynamicObject billDetail = (DynamicObject) billDetails.get(i);
                Long periodId = billDetail.getLong("budgetperiod.id");
                if (!periodIds.contains(periodId)) {
                    periodIds.add(periodId);
                    DynamicObject period = budgetPeriods.addNew();
                    period.set("fbasedataid_id", periodId);
                }
                // 检查调整金额字段
                BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
                // The integer part is taken from the plain string before the dot. For
                // 12345678901234.5 it is "12345678901234", which has 14 characters and is
                // rejected. A leading minus sign counts as one of the characters.
                String intStr = adjustData.toPlainString().split("\\.")[0];
                if (intStr.length() > 13) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("调整金额整数部分不允许超过13位。", "OverallBudgetAdjustImportPlugin_23", "epm-eb-formplugin", new Object[0]));
                    break;
                }
                // scale() counts trailing zeros, so 1.500 has scale 3 and is rejected, while 1.5
                // passes.
                if (adjustData.scale() > 2) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("调整金额最多保留2位小数。", "OverallBudgetAdjustImportPlugin_16", "epm-eb-formplugin", new Object[0]));
                    break;
                }
                // 检查组号
                String groupNum = billDetail.getString("groupnum");
                if (groupNum.length() > 10) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("调剂组号最大长度为10。", "OverallBudgetAdjustImportPlugin_24", "epm-eb-formplugin", new Object[0]));
                    break;
                }
                // All letter and digit runs are stripped; anything left means another character
                // was present. "A-1" leaves "-" and fails, while an empty group number passes both
                // checks.
                groupNum = groupNum.replaceAll("[a-zA-Z0-9]+", "");
                if (StringUtils.isNotEmpty(groupNum)) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("调剂组号只能包含数值和字母。", "BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin",new Object[0]));
                    break;
                }
                // 检查行上自定义维度为空的情况
                boolean isEmpty = isRowCustomDimEmpty(billDetail, billSeq, errorBillSeqs);
                if (isEmpty) {
                    break;
                }
                // 校验维度在数据表是否存在
                boolean isExist = isViewDetailDimExist(billDetail, billSeq, errorBillSeqs);
                if (!isExist) {
                    break;
                }
                // 行上自定义维度值不能完全相同
                boolean allowSameDims = AdjustHelper.isAllowSameDim(modelId, billType);
                // Called even when duplicates are allowed, because it also records this row's
                // combination in rowCustomDimSet.
                boolean isSame = isRowCustomDimSame(billDetail, rowCustomDimSet);
                if (isSame && !allowSameDims) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("单据分录存在相同的维度组合，请重新设置。", "OverallBudgetAdjustImportPlugin_3", "epm-eb-formplugin", new Object[0]));
                    break;
                }
            }

            // Counts only the distinct periods collected from the scanned rows: 19 periods pass
            // and 20 are rejected.
            if (periodIds.size() >= 20) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billObj, ResManager.loadKDString("请选择20个以内的期间成员。", "OverallBudgetAdjustImportPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
        }
        errorBillSeqs.forEach(billMap::remove);
    }

    /**
     * 校验excel导入的基础资料维度、成员在对应的模型、业务是否存在
     * 系统成员只需要校验实体、科目、度量是否存在
     * @param billDetail
     * @return true -存在
     */
    private boolean isViewDetailDimExist(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqs) {
        // Checks do not stop at the first failure, so one row can log several errors; the result
        // is false if any check failed.
        boolean isExistViewDim = true;

        Long accountId = billDetail.getLong("account.id");
        // The dataset is derived from the row's account, and every later dimension check is made
        // against that dataset.
        Long datasetId = AdjustHelper.getDatasetId(accountId);

        List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelId);
        if (!datasetIds.contains(datasetId)) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadKDString("科目所在数据集不在对应业务模型内。", "OverallBudgetAdjustImportPlugin_26", "epm-eb-formplugin", new Object[0]));
        }
        // The entity, account and metric dimensions must each exist in the dataset; each one that
        // is missing gets its own error.
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(datasetId);
        Dimension entityDimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
        Dimension accountDimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
        Dimension metricDimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
        if (entityDimension==null) {// 系统成员，需要判断科目所在数据集是否包含该系统维度
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集中无%1维度。", "OverallBudgetAdjustImportPlugin_17", "epm-eb-formplugin",
                    new Object[]{SysDimensionEnum.Entity.getChineseName()}));
        }
        if (accountDimension==null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集中无%1维度。", "OverallBudgetAdjustImportPlugin_17", "epm-eb-formplugin",
                    new Object[]{SysDimensionEnum.Account.getChineseName()}));
        }
        if (metricDimension==null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集中无%1维度。", "OverallBudgetAdjustImportPlugin_17", "epm-eb-formplugin",
                    new Object[]{SysDimensionEnum.Metric.getChineseName()}));
        }

        // The entity member is resolved in the entity view of the business model, while the metric
        // member is resolved with view 0.
        Long entityViewId = dimBaseViewMap.get(SysDimensionEnum.Entity.getNumber());
        Long entityId = billDetail.getLong("entity.id");
        Member entityMember = AdjustImpExpUtil.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId, modelCacheHelper);
        if (entityMember==null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("“%1”不在业务模型对应的视图中。", "OverallBudgetAdjustImportPlugin_18", "epm-eb-formplugin",
                    new Object[]{SysDimensionEnum.Entity.getChineseName()}));
        }
        Long metricId = billDetail.getLong("metric.id");
        Member metricMember = AdjustImpExpUtil.getMember(SysDimensionEnum.Metric.getNumber(), 0L, metricId, modelCacheHelper);
        if (metricMember==null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("“%1”不在业务模型对应的视图中。", "OverallBudgetAdjustImportPlugin_18", "epm-eb-formplugin",
                    new Object[]{SysDimensionEnum.Metric.getChineseName()}));
        }

        // Reads customdim1 to customdimN, where N is the number of custom dimensions of the
        // business model, and keeps only ids that IDUtils accepts as set.
        Set<Long> customDimMemberIds = new HashSet<>(16);
        int maxCustomDimSize = this.customDimMap.size();
        for (int i = 1; i <= maxCustomDimSize ; i++) {// 获取自定义成员
            Long customDimId = billDetail.getLong("customdim" + i + ".id");
            if (IDUtils.isNotNull(customDimId)) {
                customDimMemberIds.add(customDimId);
            }
        }
        List<String> dimList = new ArrayList<>(16);// 数据集中无
        List<String> dimViewList = new ArrayList<>(16);// 成员不在视图中

        // Loads the referenced members of this model; this local customDimMap shadows the field of
        // the same name.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "in", customDimMemberIds);
        Map<Object, DynamicObject> customDimMap = BusinessDataServiceHelper.loadFromCache("epm_userdefinedmembertree", filter.toArray());
        for (Map.Entry<Object, DynamicObject> mapEntry : customDimMap.entrySet()) {
            Object dimMemberId = mapEntry.getKey();
            DynamicObject value = mapEntry.getValue();
            DynamicObject dimensionObj = value.getDynamicObject("dimension");
            String dimensionNumber = dimensionObj.getString("number");
            String dimensionName = dimensionObj.getString("name");
            // A member whose dimension is missing from the dataset goes to dimList. A member whose
            // dimension has no view or view 0, or who is not found in its view, goes to
            // dimViewList.
            Dimension dimension = dimensionMap.get(dimensionNumber);
            if (dimension==null) {
                dimList.add(dimensionName);
            } else {
                Long dimViewId = dimBaseViewMap.get(dimensionNumber);
                if (dimViewId==null || dimViewId==0) {// 若map为null则说明该dim在视图中为0视图
                    dimViewList.add(dimensionName);
                } else {
                    Member customMember = AdjustImpExpUtil.getMember(dimensionNumber, dimViewId, (Long)dimMemberId, modelCacheHelper);
                    if (customMember==null) {
                        dimViewList.add(dimensionName);
                    }
                }
            }
        }
        // The names are joined with ";" and the trailing separator is dropped, so ["A", "B"]
        // becomes "A;B" in one error message.
        if (dimList.size()>0) {
            // 数据集中无XXX维度。
            StringBuilder errorInfo = new StringBuilder();
            for (String name : dimList) {
                errorInfo.append(name).append(";");
            }
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("该科目所属的数据集中无%1维度。", "OverallBudgetAdjustImportPlugin_19", "epm-eb-formplugin",
                    new Object[]{errorInfo.toString()}));
        }

        // Built in the same way as the dataset message, listing each custom dimension whose member
        // is outside its view.
        if (dimViewList.size()>0) {
            StringBuilder errorInfo = new StringBuilder();
            for (String name : dimViewList) {
                errorInfo.append(name).append(";");
            }
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("%1不在业务模型对应的视图中。", "OverallBudgetAdjustImportPlugin_20", "epm-eb-formplugin",
                    new Object[]{errorInfo.toString()}));
        }

        return isExistViewDim;
    }

    /**
     * 校验是否有权限-维度成员
     * @param dataEntity
     * @param errorBillSeqSet
     * @return true -成员均为明细节点且有权限
     */
    private boolean hasPermForDimMember(DynamicObject dataEntity, Integer billSeq, Set<Integer> errorBillSeqSet) {
        // Numbers of the dimensions under member permission control in this model.
        List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Long userId = UserUtils.getUserId();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        List<String> definedDim = new ArrayList<>(10);
        List<String> permControlDim = new ArrayList<>(10);
        // definedDim keeps the non-preset dimensions in list order, and the code pairs customdim i
        // with definedDim.get(i - 1) both for the leaf checks and for the permission lookup.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        // Header dimensions whose members must be leaf (detail) nodes.
        List<String> headCheckLeaf = Arrays.asList("Version","Currency","ChangeType","DataType");
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                definedDim.add(dimension.getNumber());
            }
            if (permControlDims.contains(dimension.getNumber())){
                permControlDim.add(dimension.getNumber());
            }
        }
        DynamicObjectCollection adjdetailentity = dataEntity.getDynamicObjectCollection("adjdetailentity");
        // 先校验分录
        for (DynamicObject detail : adjdetailentity) {
            DynamicObject dyObj = null;
            // The first non-leaf custom member rejects the whole bill and ends the method.
            for (int i = 1; i <= definedDim.size(); i++) {
                dyObj = detail.getDynamicObject("customdim" + i);
                if (dyObj != null) {
                    Member member = modelCacheHelper.getMember(definedDim.get(i-1), dimBaseViewMap.get(definedDim.get(i-1)), dyObj.getLong("id"));
                    if(!member.isLeaf()){
                        errorBillSeqSet.add(billSeq);
                        addErrorLog(dataEntity,ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。","OverallBudgetAdjustImportPlugin_12","epm-eb-formplugin",new Object[]{definedDim.get(i-1),member.getNumber()}));
                        return false;
                    }
                }
            }

            DynamicObject entity = detail.getDynamicObject(SysDimensionEnum.Entity.getNumber().toLowerCase());
            DynamicObject account = detail.getDynamicObject(SysDimensionEnum.Account.getNumber().toLowerCase());
            DynamicObject metric = detail.getDynamicObject(SysDimensionEnum.Metric.getNumber().toLowerCase());
            // Leaf checks for entity, account and metric run only when all three are filled.
            // Entity uses its base view, while account and metric use view 0.
            if (entity != null && account != null && metric != null) {
                Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimBaseViewMap.get(SysDimensionEnum.Entity.getNumber()), entity.getLong("id"));
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, account.getLong("id"));
                Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L, metric.getLong("id"));

                if(!entityMember.isLeaf()){
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(dataEntity,ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。","OverallBudgetAdjustImportPlugin_12","epm-eb-formplugin",new Object[]{SysDimensionEnum.Entity.getNumber(),entityMember.getNumber()}));
                    return false;
                }
                if(!accountMember.isLeaf()){
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(dataEntity,ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。","OverallBudgetAdjustImportPlugin_12","epm-eb-formplugin",new Object[]{SysDimensionEnum.Account.getNumber(),accountMember.getNumber()}));
                    return false;
                }
                if(!metricMember.isLeaf()){
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(dataEntity,ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。","OverallBudgetAdjustImportPlugin_12","epm-eb-formplugin",new Object[]{SysDimensionEnum.Metric.getNumber(),metricMember.getNumber()}));
                    return false;
                }
            }
        }
        // 再校验单据头维度
        DynamicObject headObj = null;
        // Header members are checked only after every detail row has passed its leaf checks.
        for (String dim : headCheckLeaf) {
            headObj = dataEntity.getDynamicObject(dim.toLowerCase());
            if (headObj != null) {
                Member member = modelCacheHelper.getMember(dim,dimBaseViewMap.get(dim), headObj.getLong("id"));
                if(!member.isLeaf()){
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(dataEntity,ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。","OverallBudgetAdjustImportPlugin_12","epm-eb-formplugin",new Object[]{dim,member.getNumber()}));
                    return false;
                }
            }
        }

        // These entries were added by checkBillDetailColumn, one for each distinct period in the
        // bill.
        DynamicObjectCollection budgetperiods = dataEntity.getDynamicObjectCollection("budgetperiods");
        for (DynamicObject budgetperiod : budgetperiods) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, budgetperiod.getLong("fbasedataid_id"));
            if (!member.isLeaf()) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(dataEntity, ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。", "OverallBudgetAdjustImportPlugin_12", "epm-eb-formplugin", new Object[]{SysDimensionEnum.BudgetPeriod.getNumber(), member.getNumber()}));
                return false;
            }
        }


        // The checker tests WRITE permission for the current user over the permission-controlled
        // dimensions only.
        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, bizModelId, permControlDim, userId, DimMembPermType.WRITE);

        boolean includeDetail = false;
        // Rows need their own check when any controlled dimension is custom (no SysDimensionEnum
        // match) or is entity, account or metric; otherwise one check of the header members covers
        // the bill.
        for(String dimNum : permControlDim){
            if(SysDimensionEnum.getEnumByNumber(dimNum)==null || SysDimensionEnum.Entity.getNumber().equals(dimNum) || SysDimensionEnum.Account.getNumber().equals(dimNum) || SysDimensionEnum.Metric.getNumber().equals(dimNum)){
                includeDetail = true;
                break;
            }
        }
        Set<String> headNeedCheck = Sets.newHashSet(SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.ChangeType.getNumber());
        if(includeDetail){
            for (DynamicObject detail : adjdetailentity) {
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder dimensionStr = new StringBuilder();
                Map<String, MemberItem> memberGroup = new HashMap<>(permControlDim.size());
                for(String dimNum : permControlDim){
                    // 获取行上自定义维度的值
                    DynamicObject dyObj = null;
                    // A preset dimension that is neither a row dimension nor one of the four
                    // header dimensions adds no member to the combination.
                    if(SysDimensionEnum.getEnumByNumber(dimNum)!=null){
                        if(SysDimensionEnum.Entity.getNumber().equals(dimNum) || SysDimensionEnum.Account.getNumber().equals(dimNum) || SysDimensionEnum.Metric.getNumber().equals(dimNum)){
                            dyObj = detail.getDynamicObject(dimNum.toLowerCase());
                        }else if(headNeedCheck.contains(dimNum)){
                            dyObj = dataEntity.getDynamicObject(dimNum.toLowerCase());
                        }
                    }else{
                        // The slot number is the dimension's position in definedDim plus one,
                        // matching the customdimN field layout.
                        int index = definedDim.indexOf(dimNum) + 1;
                        dyObj = detail.getDynamicObject("customdim"+index);
                    }
                    if(dyObj!=null){
                        // 记录到组合
                        MemberItem memberItem = new MemberItem(true, dyObj.getLong("id"));
                        dimensionStr.append(dimNum).append(",");
                        stringBuilder.append(dyObj.getString("number")).append(",");
                        memberGroup.put(dimNum, memberItem);
                    }
                }
                // Only the dimensions that have a value take part in the combination that is
                // checked.
                boolean check = permChecker.check(memberGroup);
                if (!check){
                    errorBillSeqSet.add(billSeq);
                    // The dimension numbers and member numbers are joined with commas, with the
                    // trailing comma removed, and shown in one message.
                    addErrorLog(dataEntity,ResManager.loadResFormat("%1的成员编码“%2”中存在无权的成员","OverallBudgetAdjustImportPlugin_25","epm-eb-formplugin",new Object[]{dimensionStr.substring(0, dimensionStr.length()-1),stringBuilder.substring(0, stringBuilder.length()-1)}));

                    return false;
                }
            }
        }else{
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder dimensionStr = new StringBuilder();
            Map<String, MemberItem> memberGroup = new HashMap<>(permControlDim.size());
            // Header-only path: only Version, Currency, DataType and ChangeType members are put
            // into the single combination.
            for(String dimNum : permControlDim){
                if(!headNeedCheck.contains(dimNum)) continue;
                DynamicObject dyObj = dataEntity.getDynamicObject(dimNum.toLowerCase());
                if(dyObj!=null){
                    // 记录到组合
                    MemberItem memberItem = new MemberItem(true, dyObj.getLong("id"));
                    dimensionStr.append(dimNum).append(",");
                    stringBuilder.append(dyObj.getString("number")).append(",");
                    memberGroup.put(dimNum, memberItem);
                }
            }
            boolean check = permChecker.check(memberGroup);
            if (!check){
                errorBillSeqSet.add(billSeq);
                addErrorLog(dataEntity,ResManager.loadResFormat("%1的成员编码“%2”中存在无权的成员","OverallBudgetAdjustImportPlugin_25","epm-eb-formplugin",new Object[]{dimensionStr.substring(0, dimensionStr.length()-1),stringBuilder.substring(0, stringBuilder.length()-1)}));

                return false;
            }
        }

        // Reached only when every leaf check and permission check has passed.
        return true;
    }

    /**
     * 行上自定义维度是否为空。
     */
    private boolean isRowCustomDimEmpty(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet) {
        boolean isEmpty = false;

        Long accountId = billDetail.getLong("account.id");
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        // Only the custom dimensions used by the row's dataset must be filled; their keys are read
        // directly as field names of the row.
        Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
        // 获取行上自定义维度
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDim = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            // The first empty dimension logs an error naming that dimension and stops the scan.
            if (customDimObj == null) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1编码不能为空。", "OverallBudgetAdjustImportPlugin_13", "epm-eb-formplugin", new Object[]{customDim.getName()}));
                isEmpty = true;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * 行上自定义维度值不能完全相同
     */
    private boolean isRowCustomDimSame(DynamicObject billDetail, Set<String> rowCustomDimSet) {
        boolean isSame = false;
        // The combination string comes from the shared utility; rowCustomDimSet is created per
        // bill, so duplicates are only detected within one bill. If rows 1 and 3 share a
        // combination, row 3 is flagged.
        String rowCustomDim = AdjustImpExpUtil.getRowCustomDim(billDetail, modelId, customDimMap);
        if (StringUtils.isNotEmpty(rowCustomDim)) {// 自定义维度组合为空时不校验
            if (rowCustomDimSet.contains(rowCustomDim)) {// 已存在则说明行上自定义维度完全相同
                isSame = true;
            } else {
                rowCustomDimSet.add(rowCustomDim);// 记录自定义维度组合
            }
        }
        return isSame;
    }
}
