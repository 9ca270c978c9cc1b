/*
 * Sets up and checks the Excel import of detail rows for an overall budget adjustment bill. init
 * reads the model, business model and bill type from the parameters and caches the hidden columns,
 * required columns, custom dimensions, dimension base views and the business model's dataset ids.
 * addBillColsInfo then uses these to mark, retitle and drop template columns, and
 * beforeBaseDataQuery narrows base data lookups to the model. Before saving, checkBillDetailColumn
 * runs a fixed chain of per-row checks, logs an error for each problem and removes the failing
 * rows from the bill map so they are not saved. init has to run first, because every other hook
 * reads the fields it sets.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;

public class OverallBudgetAdjustEntryImportHandler extends AbstractBillImportHandler {

    /**
     * 明细表隐藏列
     */
    private List<String> detailHiddenColumns;
    /**
     * 明细表必填列
     */
    private List<String> mustInputColumns;
    /**
     * Model id taken from the "model" parameter; every cache lookup and helper call in this
     * handler is scoped by it.
     */
    private Long modelId;
    /**
     * 业务模型
     */
    private Long bizModelId;
    /**
     * 单据类型
     */
    private String billType;
    /**
     * Model cache built in init; it resolves members by dimension number, view id and member
     * number or id, and gives the dimensions of a dataset.
     */
    private IModelCacheHelper modelCacheHelper;
    /**
     * Custom dimensions of the business model, keyed by the field key used to read the row value
     * with getDynamicObject; the number of entries decides how many customdim columns stay
     * visible.
     */
    private Map<String, Dimension> customDimMap;
    /**
     * 维度对应的基础视图
     */
    private Map<String, Long> dimBaseViewMap;
    /**
     * Datasets of the business model; a row whose account belongs to a dataset outside this list
     * fails isViewDetailDimExist.
     */
    private List<Long> datasetIds;

    /**
     * The casts below expect the "model" and "bizModel" parameters to hold Long values; any other
     * type throws ClassCastException.
     */
    @Override
    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
        super.init(formview, params, entityKey);
        modelId = (Long) params.get("model");
        bizModelId = (Long) params.get("bizModel");
        // Built only after modelId and bizModelId are set, because both are passed in.
        dimBaseViewMap = AdjustImpExpUtil.getDimBaseViewMap(modelId, bizModelId);

        billType = (String)params.get("billtype");

        //-------------初始化隐藏列数据----------------------
        //单据头隐藏列
        List<String> headHiddenColumns = AdjustImpExpUtil.getBgmHeadHiddenColumns();
        if (ModelUtil.isBGModel(modelId)){
            headHiddenColumns.add("bizmodel");
        }
        //明细表隐藏列
        detailHiddenColumns = AdjustImpExpUtil.getBgmDetailHiddenColumns();
        //明细表必输列
        mustInputColumns = AdjustImpExpUtil.getBgmMustInputColumns();
        // For bill type "1" the adjustment group column is hidden; for any other type
        // addBillColsInfo keeps it and makes it required.
        if ("1".equals(billType)){
            detailHiddenColumns.add("groupnum");
        }
        //自定义维度
        customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
        // Only the first N customdim columns stay visible. With 3 custom dimensions, the loop
        // hides customdim4 through customdim50.
        int maxCustomDimSize = customDimMap.size();
        for (int i = maxCustomDimSize + 1; i < 51; i++) {
            detailHiddenColumns.add("customdim" + i);
        }
        // Both caches are used by the row checks in beforeSaveData.
        modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelId);
    }

    /**
     * The loop below works on each detail column in turn: it marks required columns, retitles the
     * group number and custom dimension columns, and removes hidden ones.
     */
    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        super.addBillColsInfo(colConfig);

        // Marks the column group itself as required; each column is then marked on its own below.
        colConfig.setMustInput(true);

        //明细表
        Map<String, ExcelCol> detailColumnMap = colConfig.getBaseCols();
        // An explicit iterator is used so that hidden columns can be removed during the walk
        // without a ConcurrentModificationException.
        for (Iterator<Map.Entry<String,ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();
             detailIterator.hasNext();){
            Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
            String key = excelColEntry.getKey();
            ExcelCol excelCol = excelColEntry.getValue();
            //设置必输项
            if (mustInputColumns.contains(key)){
                excelCol.setMustInput(true);
            }
            //调剂组号导入时必填
            if ("groupnum".equals(key) && !"1".equals(billType)){
                excelCol.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin",
                        new Object[0]));
                excelCol.setMustInput(true);
            }

            //设置自定义维度类型
            for (Map.Entry<String,Dimension> customDimEntry: customDimMap.entrySet()){
                // Every column whose key starts with the dimension key followed by a dot belongs
                // to that custom dimension, so it is titled with the dimension name.
                String customDimKey = customDimEntry.getKey() + ".";
                Dimension customDim = customDimEntry.getValue();
                if (key.startsWith(customDimKey)){
                    // The cast assumes that custom dimension columns are base data columns; any
                    // other column type would throw ClassCastException.
                    BaseDataCol col = (BaseDataCol)excelCol;
                    col.setTitle(customDim.getName());
                    col.setCombineQ(false);
                }
            }

            //隐藏某些列
            for (String column : detailHiddenColumns){
                // Matching is by prefix, so a hidden entry also removes every sub-column that
                // starts with it. The break is needed because Iterator.remove may be called only
                // once for each next().
                if ((key.startsWith(column)) ){
                    detailIterator.remove();
                    break;
                }
            }
        }
    }

    @Override
    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey) {
        super.beforeBaseDataQuery(qFilterList, baseDataKey, colKey);
        // Filters are added after the parent's: first the model scope, then the filter that
        // depends on the business model and the column.
        AdjustImpExpUtil.setBaseDataQuery(qFilterList, baseDataKey, modelId);
        AdjustImpExpUtil.setBGMAndBGQueryFilter(qFilterList, baseDataKey, colKey, modelId, bizModelId);
    }

    @Override
    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book, Map<String, Object> args) {
        super.beforeSaveData(billObjs, book, args);
        // Validation runs before the parent's save proceeds with the map, so rows removed here are
        // not saved.
        checkBillDetailColumn(billObjs, args);
    }

    /**
     * 校验数据
     */
    private void checkBillDetailColumn(Map<Integer, DynamicObject> billMap, Map<String, Object> args) {
        // Failing row numbers are collected here and removed only after the loop, because removing
        // from billMap while iterating its entry set would throw ConcurrentModificationException.
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        for(Map.Entry<Integer, DynamicObject> billEntry: billMap.entrySet()){
            //单据序号
            Integer billSeq = billEntry.getKey();
            DynamicObject billDetail = billEntry.getValue();
            // 调整数校验 整数部分不超过13位
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            // toPlainString avoids exponent notation, so the part before the dot holds the integer
            // digits. For example, 12345678901234.5 gives "12345678901234", which has 14
            // characters and is rejected.
            String intStr = adjustData.toPlainString().split("\\.")[0];
            if (intStr.length() > 13){
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调整金额整数部分不允许超过13位。",
                        "OverallBudgetAdjustImportPlugin_23", "epm-eb-formplugin",
                        new Object[0]));
                continue;
            }
            // 调整数校验 允许的小数位为2位
            if (adjustData.scale() > 2) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调整金额最多保留2位小数。",
                        "OverallBudgetAdjustImportPlugin_16", "epm-eb-formplugin",
                        new Object[0]));
                continue;
            }
            String groupNum = billDetail.getString("groupnum");
            if (groupNum.length() > 10) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调剂组号最大长度为10。",
                    "OverallBudgetAdjustImportPlugin_24", "epm-eb-formplugin",
                    new Object[0]));
                continue;
            }
            // 调剂组号只能包含数字和字母
            groupNum = groupNum.replaceAll("[a-zA-Z0-9]+", "");
            if (StringUtils.isNotEmpty(groupNum)) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调剂组号只能包含数值和字母。",
                    "BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin",
                    new Object[0]));
                continue;
            }

            //科目行的自定义维度不能为空
            boolean isEmpty = isRowCustomDimEmpty(billDetail, billSeq, errorBillSeqs);
            if (isEmpty){
                continue;
            }

            //视图检查
            boolean isExist = isViewDetailDimExist(billDetail, billSeq, errorBillSeqs);
            if (!isExist){
                continue;
            }

            //成员检查
            boolean isLeaf = checkMemberIsLeaf(billDetail, billSeq, errorBillSeqs);
            if (!isLeaf){
                continue;
            }
            // 校验调整规则
            validAdjustRule(billDetail, billSeq, errorBillSeqs, args);
        }
        //校验失败的数据，后续不需要
        errorBillSeqs.forEach(billMap::remove);
    }

    /**
     * Members are looked up by number: the entity in its base view, and the account and metric
     * with no view. A member that is not found skips its leaf check here; the view check that runs
     * earlier has already covered missing entity and metric members.
     */
    private boolean checkMemberIsLeaf(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet) {
        String entityNumber = billDetail.getString("entity.number");
        String accountNumber = billDetail.getString("account.number");
        String metricNumber = billDetail.getString("metric.number");

        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimBaseViewMap.get(SysDimensionEnum.Entity.getNumber()), entityNumber);
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,accountNumber);
        Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),null,metricNumber);

        //组织是否是明细节点
        if (entityMember != null && !entityMember.isLeaf()) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("组织的成员编码“%1”无权限或非明细节点。",
                    "OverallBudgetAdjustImportPlugin_9", "epm-eb-formplugin",
                    new Object[]{entityNumber}));
            return false;
        }
        //科目是否是明细节点
        if (accountMember != null && !accountMember.isLeaf()){
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("无科目的成员编码“%1”的权限，或为非明细节点。",
                    "OverallBudgetAdjustImportPlugin_10", "epm-eb-formplugin",
                    new Object[]{accountNumber}));
            return false;
        }
        //度量是否是明细节点
        if (metricMember != null && !metricMember.isLeaf()){
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("无度量的成员编码“%1”的权限，或为非明细节点。",
                    "OverallBudgetAdjustImportPlugin_11", "epm-eb-formplugin",
                    new Object[]{metricNumber}));
            return false;
        }
        // Falls back to dataset 0 when the account number does not resolve to a member.
        Long datasetId = 0L;
        if (accountMember != null){
            datasetId = accountMember.getDatasetId();
        }
        //自定义维度是否是明细节点
        Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()){
            String customDimKey = customDimEntry.getKey();
            Dimension customDimension = customDimEntry.getValue();
            DynamicObject customDimObj = (DynamicObject) billDetail.getDynamicObject(customDimKey);
            if (customDimObj != null){
                String customDimNumber = customDimObj.getString("number");
                Member member = modelCacheHelper.getMember(customDimension.getNumber(), dimBaseViewMap.get(customDimension.getNumber()), customDimNumber);
                // The member is used without a null check. isViewDetailDimExist, which runs
                // earlier, rejects rows whose custom member is missing from its base view.
                if (!member.isLeaf()){
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。",
                            "OverallBudgetAdjustImportPlugin_12", "epm-eb-formplugin",
                            new Object[]{customDimension.getName(), customDimNumber}));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验数据是否符合规则
     */
    private boolean validAdjustRule(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet, Map<String, Object> args) {
        // A bill with no adjustment rule selected in the import arguments places no limits on the
        // rows.
        Object adjustrule = args.get("adjustrule");
        if (adjustrule == null){
            return true;
        }
        // The rule is loaded again for every row, and its detail lines define the allowed
        // entities, accounts and custom dimension values.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(adjustrule, "bgm_adjustrule");
        DynamicObjectCollection ruleDetailList = dynamicObject.getDynamicObjectCollection("entryentity");
        String entityNumber = billDetail.getString("entity.number");
        String accountNumber = billDetail.getString("account.number");
        Set<String> entityMemSet = new HashSet<>(16);
        boolean validEntity = false;
        if(CollectionUtils.isEmpty(ruleDetailList)){
            return true;
        }
        // 获取可选范围内的所有组织成员编码集合
        for(DynamicObject ruleDetail : ruleDetailList){
            // One rule line with a blank entity removes the entity limit for the whole rule, so
            // the loop stops and the entity check is skipped.
            String dimMemberStr = ruleDetail.getString("entity");
            if(StringUtils.isEmpty(dimMemberStr)){
                validEntity = true;
                break;
            }
            // Entity members are stored semicolon-separated; each one is expanded below into
            // member numbers under the business model's entity view.
            String[] dimMemberArr = dimMemberStr.split(";");
            entityMemSet.addAll(Arrays.asList(dimMemberArr));
        }
        // 校验组织
        if(!validEntity){
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
            // 业务模型下组织维度对应的视图
            Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber());
            Set<String> entityNumberSet = new HashSet<>(16);
            for(String entityStr : entityMemSet){
                entityNumberSet.addAll(AdjustImpExpUtil.getEntityMemberNumberSet(modelCacheHelper, memberPropCache, entityStr, viewId));
            }
            // The row's entity number must be among the expanded numbers of any rule line.
            if(!entityNumberSet.contains(entityNumber)){
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("组织%1不在单据所选调整规则可选范围内",
                    "OverallBudgetAdjustEntryImportHandler_1", "epm-eb-formplugin",
                    new Object[]{entityNumber}));
                return false;
            }
        }
        // 校验科目
        Set<String> allAccountNumber = AdjustImpExpUtil.getAllAccountNumber(entityNumber, ruleDetailList, modelId, bizModelId);
        if (allAccountNumber != null && !allAccountNumber.contains(accountNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("科目%1不在单据所选调整规则可选范围内",
                "OverallBudgetAdjustEntryImportHandler_2", "epm-eb-formplugin",
                new Object[]{accountNumber}));
            return false;
        }
        // 校验自定义维度
        for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
            String key = entry.getKey();
            DynamicObject customObj = (DynamicObject) billDetail.getDynamicObject(key);
            if(customObj == null){
                continue;
            }
            // The allowed values depend on the rule lines and the row's account; a null set means
            // the dimension is unrestricted.
            Set<String> dimNumberSet = AdjustImpExpUtil.getAllCustomDimNumbers(key, ruleDetailList, accountNumber, modelCacheHelper, modelId, bizModelId);
            if(dimNumberSet != null && ! dimNumberSet.contains(customObj.getString("number"))){
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("自定义维度%1不在单据所选调整规则可选范围内",
                    "OverallBudgetAdjustEntryImportHandler_3", "epm-eb-formplugin",
                    new Object[]{key}));
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike the other checks, this one collects every problem of the row, logs each one, and
     * returns false once any of them is found.
     */
    private boolean isViewDetailDimExist(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqs) {
        boolean isExistViewDim = true;
        Long accountId = billDetail.getLong("account.id");
        // The account is resolved by id with view 0, and its dataset decides which dimensions the
        // row must satisfy.
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
        Long datasetId = 0L;
        if (accountMember != null) {
            datasetId = accountMember.getDatasetId();
        }
        // This failure logs an error and marks the row as failed but leaves the return value
        // unchanged, so the checks below still run for the row.
        if (!datasetIds.contains(datasetId)){
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadKDString("科目所在数据集不在对应业务模型内。", "OverallBudgetAdjustImportPlugin_26",
                "epm-eb-formplugin",
                new Object[0]));
        }
        //视图中不存在数据集中维度
        //数据集中的维度
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(datasetId);
        //固定维度中不存在数据集中的维度
        Dimension entityDimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
        Dimension accountDimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
        Dimension metricDimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
        if (entityDimension == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集中无%1维度。", "OverallBudgetAdjustImportPlugin_17",
                "epm-eb-formplugin",
                new Object[]{SysDimensionEnum.Entity.getChineseName()}));
        }
        if (accountDimension == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集中无%1维度。", "OverallBudgetAdjustImportPlugin_17",
                "epm-eb-formplugin",
                new Object[]{SysDimensionEnum.Account.getChineseName()}));
        }
        if (metricDimension == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集中无%1维度。", "OverallBudgetAdjustImportPlugin_17",
                "epm-eb-formplugin",
                new Object[]{SysDimensionEnum.Metric.getChineseName()}));
        }
        //组织、度量是否在关联的视图中
        //检验组织
        Long entityViewId = dimBaseViewMap.get(SysDimensionEnum.Entity.getNumber());
        Long entityId = billDetail.getLong("entity.id");
        Member entityMember = AdjustImpExpUtil.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId,
            modelCacheHelper);
        if (entityMember == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("“%1”不在业务模型对应的视图中。", "OverallBudgetAdjustImportPlugin_18",
                "epm-eb-formplugin",
                new Object[]{SysDimensionEnum.Entity.getChineseName()}));
        }
        //校验度量
        Long metricId = billDetail.getLong("metric.id");
        Member metricMember = AdjustImpExpUtil.getMember(SysDimensionEnum.Metric.getNumber(), 0L, metricId,
            modelCacheHelper);
        if (metricMember == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("“%1”不在业务模型对应的视图中。", "OverallBudgetAdjustImportPlugin_18",
                "epm-eb-formplugin",
                new Object[]{SysDimensionEnum.Metric.getChineseName()}));
        }
        //检验自定义维度是否存在
        List<String> dimList = new ArrayList<>(16);
        List<String> dimViewList = new ArrayList<>(16);
        Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
            Dimension customDimension = customDimEntry.getValue();
            String dimensionNumber = customDimension.getNumber();
            String dimensionName = customDimension.getName();
            Dimension dimension = dimensionMap.get(dimensionNumber);
            if (dimension == null) {
                dimList.add(dimensionName);
            } else {
                //判断模型是否具有此维度的基础分析视图
                Long dimViewId = dimBaseViewMap.get(dimensionNumber);
                // A dimension with no base view in the model cannot be checked member by member,
                // so it is reported as not in the view.
                if (IDUtils.isNull(dimViewId)) {
                    dimViewList.add(dimensionName);
                } else {
                    //判断该成员在视图中是否存在
                    String customDimKey = customDimEntry.getKey();
                    DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
                    // An empty value is skipped here, because isRowCustomDimEmpty, which runs
                    // first, already rejects rows missing a dataset custom dimension.
                    if (customDimObj != null) {
                        String customDimNumber = customDimObj.getString("number");
                        Member customMember = modelCacheHelper.getMember(dimensionNumber, dimBaseViewMap.get(dimensionNumber), customDimNumber);
                        if (customMember == null){
                            dimViewList.add(dimensionName);
                        }
                    }
                }
            }
        }
        //自定义维度不属于该科目所在数据集
        if (dimList.size() > 0) {
            StringBuilder errorInfo = new StringBuilder();
            for (String name : dimList) {
                errorInfo.append(name).append(";");
            }
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));

            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("该科目所属的数据集中无%1维度。",
                "OverallBudgetAdjustImportPlugin_19",
                "epm-eb-formplugin", new Object[]{errorInfo.toString()}));
        }
        //自定义维度未关联到基础视图，或是在基础视图中不存在
        if (dimViewList.size() > 0) {
            StringBuilder errorInfo = new StringBuilder();
            for (String name : dimViewList) {
                errorInfo.append(name).append(";");
            }
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));

            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("%1不在业务模型对应的视图中。",
                "OverallBudgetAdjustImportPlugin_20",
                "epm-eb-formplugin", new Object[]{errorInfo.toString()}));
        }
        return isExistViewDim;
    }

    /**
     * Returns true at the first custom dimension of the account's dataset that has no value, so
     * only one error is logged for the row; the dataset falls back to 0 when the account id is not
     * found.
     */
    private boolean isRowCustomDimEmpty(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet) {
        boolean isEmpty = false;
        //科目行自定义维度
        Long accountId = billDetail.getLong("account.id");
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
        Long datasetId = 0L;
        if (accountMember != null){
            datasetId = accountMember.getDatasetId();
        }
        Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);

        for (Map.Entry<String, Dimension>  customDimEntry : rowCustomDimMap.entrySet()){
            String customDimKey = customDimEntry.getKey();
            Dimension customDim = customDimEntry.getValue();
            DynamicObject customDimObj = ((DynamicObject) billDetail.getDynamicObject(customDimKey));
            if (customDimObj == null){
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1编码不能为空。",
                        "OverallBudgetAdjustImportPlugin_13", "epm-eb-formplugin",
                        new Object[]{customDim.getName()}));
                isEmpty = true;
                break;
            }
        }
        return isEmpty;
    }

}
