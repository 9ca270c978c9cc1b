/*
 * Static helpers for a budget adjustment form. Some classify the current model or app as one of
 * several application types. Others narrow a member query to writable members, or fill default
 * bail orgs on detail entries. The main job is to check cells picked on a report and turn the
 * valid ones into adjustment entry rows. handleReportDimMember runs each cell's dimension-member
 * combination through a fixed chain of checks, sorts failing cells by the first check they fail,
 * reports the result, and passes the passing combinations to fillMember2EntryEntity. Model data is
 * read through ModelCacheContext.getOrCreate keyed by model id.
 */
package kd.epm.eb.formplugin.bgadjust.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.common.adjust.AdjustDimMem;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustImpExpUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * Stateless holder of static methods; the only field is the logger.
 */
public class AdjustUtil {
    private static final Log log = LogFactory.getLog(AdjustUtil.class);

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private AdjustUtil(){
    }

    /**
     * 是否是预算管理模型
     * @param modelId 这个值不等于空时，其他逻辑都无效
     */
    public static boolean isBgm(IFormView view,long modelId){

        // When IDUtils.isNotNull accepts the model id, only the model's report type decides and
        // the view is never read.
        if (IDUtils.isNotNull(modelId)){
            return isBGMModel(modelId);
        }

        // The show parameter's app id is used only when it is the EB, BG or BGM app number; any
        // other value falls back to the form config's app id before the enum lookup.
        String appnumber = view.getFormShowParameter().getAppId();
        if (!ApplicationTypeEnum.EB.getAppnum().equals(appnumber) && !ApplicationTypeEnum.BG.getAppnum().equals(appnumber)
            && !ApplicationTypeEnum.BGM.getAppnum().equals(appnumber)) {
            appnumber = view.getFormShowParameter().getFormConfig().getAppId();
        }
        ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(appnumber, view);
        // Both BGM and BGMD count as budget management.
        return ApplicationTypeEnum.BGM == app || ApplicationTypeEnum.BGMD == app;

    }

    public static boolean isBGMModel(long modelId) {
        // A zero id means no model, so the method returns false without touching the model cache.
        if (modelId == 0) {
            return false;
        }
        // The model's report type is compared with the enum index strings, not the app numbers
        // used in isBgm.
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        return ApplicationTypeEnum.BGM.getIndex().equals(reportType) || ApplicationTypeEnum.BGMD.getIndex().equals(reportType);
    }

    /**
     * 是否是经营计划
     * @param modelId 这个值不等于空时，其他逻辑都无效
     */
    public static boolean isEB(IFormView view,long modelId){

        // Same resolution as isBgm: a set model id decides through the model's report type alone.
        if (IDUtils.isNotNull(modelId)){
            return isEBModel(modelId);
        }

        String appnumber = view.getFormShowParameter().getAppId();
        if (!ApplicationTypeEnum.EB.getAppnum().equals(appnumber) && !ApplicationTypeEnum.BG.getAppnum().equals(appnumber)
                && !ApplicationTypeEnum.BGM.getAppnum().equals(appnumber)) {
            appnumber = view.getFormShowParameter().getFormConfig().getAppId();
        }
        // Only the EB type matches here, unlike isBgm, which accepts two types.
        return ApplicationTypeEnum.EB == ApplicationTypeEnum.getEnumByNumber(appnumber, view);

    }

    public static boolean isEBModel(long modelId) {
        // A zero id returns false without loading the model cache.
        if (modelId == 0) {
            return false;
        }
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    /**
     * 设置有可写的筛选条件
     * @param qFilters 原有过滤条件
     */
    public static void setWriteDimMemFilter(List<QFilter> qFilters, Long modelId, Long bizModelId,
        String dimNumber) {
        //获取维度写权限的成员
        Long dimViewId = AdjustHelper.getDimDefaultViewId(modelId, bizModelId, dimNumber);
        // Write-permitted member ids come from the dimension's default view for this model and
        // business model; a null result returns early and leaves qFilters unchanged, so the query
        // is not narrowed.
        Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(dimNumber, modelId,
            bizModelId, dimViewId, DimMembPermType.WRITE, true);
        if(writePermMembIds == null){
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The permitted ids are turned into member numbers because the filter added below matches
        // on the number field.
        List<Member> members = modelCacheHelper.getDimension(dimNumber).getMembers(writePermMembIds, dimViewId);
        Set<String> numbers;
        // With no members resolved, the filter is built from an empty number set.
        if(members==null){
            numbers = new HashSet<>(16);
        }else{
            numbers = members.stream().map(m -> m.getNumber()).collect(Collectors.toSet());
        }
		// 清空模型缓存
        ModelCacheContext.remove();

        // Existing plain number-in conditions are taken out of qFilters, and their values are
        // intersected with the writable numbers. Example: writable {A, B, C} and an existing
        // filter number in (B, D) leave a single filter number in (B).
        Set<String> numbersQfilter = getNumbersQfilter(qFilters);
        // If the caller had no such condition, the full writable set is used as is.
        if(numbersQfilter.size()>0){
            numbers.retainAll(numbersQfilter);
        }
        qFilters.add(new QFilter("number", "in", numbers));
    }

    /**
     * 从过滤条件中去除不带嵌套的number in条件，返回其中的值
     */
    private static Set<String> getNumbersQfilter(List<QFilter> qFilters){
        // Collects values from the removed conditions; it stays empty when nothing is removed, and
        // that tells the caller not to intersect.
        Set<String> numbers = new HashSet<>(16);
        //过滤掉number in(...)
        qFilters.removeIf(q -> {
			// Only conditions on the number property with the in operator are candidates; all
			// others stay in the list.
			if (!"number".equals(q.getProperty()) || !"in".equals(q.getCP())) {
				return false;
			}
			//带嵌套条件的保留
			List<QFilter.QFilterNest> nests = q.getNests(false);
			// A number-in condition that carries nested conditions is kept, because dropping it
			// would lose the nested parts.
			if(nests != null && nests.size() != 0){
				return false;
			}
			//只去除有值的条件
			Object [] ob = QFilterUtil.getWithoutDuplicateInValues(q.getValue());
			// Values are deduplicated by QFilterUtil and stored as strings. A condition is removed
			// only when it yields at least one value, so an empty in-list stays in qFilters.
			if(ob != null && ob.length > 0){
				for(Object o : ob){

				    numbers.add(o.toString());

				}
                return true;
			}
			return false;
		});
        return numbers;
    }

	public static boolean isBG(IFormView view,long modelId){

        // A set model id decides through isBGModel; otherwise the app id is resolved as in isBgm.
        if (IDUtils.isNotNull(modelId)){
            return isBGModel(modelId);
        }

        String appnumber = view.getFormShowParameter().getAppId();
        if (!ApplicationTypeEnum.EB.getAppnum().equals(appnumber) && !ApplicationTypeEnum.BG.getAppnum().equals(appnumber)
            && !ApplicationTypeEnum.BGM.getAppnum().equals(appnumber)) {
            appnumber = view.getFormShowParameter().getFormConfig().getAppId();
        }
		// Only the BG type matches.
		return ApplicationTypeEnum.BG == ApplicationTypeEnum.getEnumByNumber(appnumber, view);

    }

    public static boolean isBGModel(long modelId) {
        if (modelId == 0) {
            return false;
        }
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        return ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }

    public static String getFormType(IDataModel dataModel) {
        // A missing bill type on the form is treated as a plain adjustment bill.
        String formType = (String)dataModel.getValue("billtype");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        return formType;
    }

    public static void fillEntityBailOrg(long modelId, DynamicObject adjustBill) {

        //保证金单位
        DynamicObjectCollection entryEntity = adjustBill.getDynamicObjectCollection("adjdetailentity");
        // A bill with no detail entries is left unchanged.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        // Entity numbers are gathered into a set, so the bail-org service is called once for all
        // entries; duplicate entities share one lookup.
        Set<String> entityNumbers = entryEntity.stream().map(e -> e.getString("entity.number")).collect(Collectors.toSet());
        Map<String, Long> bailOrgIds = BailOrgService.getInstance().getDefaultBailOrgIds(modelId, entityNumbers);
        for (DynamicObject object : entryEntity) {
            // Entries whose entity has no default bail org in the returned map get null.
            object.set("defaultbailorg_id", bailOrgIds.get(object.getString("entity.number")));
        }
    }

    /**
     * 报表维度成员处理
     */
    public static boolean handleReportDimMember(IFormView formView, Map<AdjustDimMem, List<String>> cellDimMemMap, int cellCount) {
        // An empty selection shows a tip and returns false before any model data is loaded.
        if(CollectionUtils.isEmpty(cellDimMemMap)) {
            formView.showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AdjustBudgetForm_1", "epm-eb-formplugin"));
            return false;
        }
        log.info("AdjustUtil#handleReportDimMember==>cellDimMemMap size={}, cellCount={}", cellDimMemMap.size(), cellCount);
        // cellCount counts cells, while the map counts distinct dimension combinations; a
        // selection over 100,000 cells is refused before any check runs.
        if(cellCount>100_000){
            formView.showTipNotification(ResManager.loadKDString("请选择小于10万单元格填充行。", "AdjustBudgetForm_2", "epm-eb-formplugin"));
            return false;
        }

        IDataModel dataModel = formView.getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject bizModel = (DynamicObject) dataModel.getValue("bizmodel");
        Long modelId = model.getLong("id");
        Long bizModelId = bizModel.getLong("id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Per-dimension view ids for the business model; entity and custom dimension members are
        // looked up in these views throughout the checks.
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);

        //编码不完整的单元格编号
        List<String> incompleteCellList = new ArrayList<>(16);
        //非数值的单元格编号
        List<String> noNumCellList = new ArrayList<>(16);
        //维度成员不在当前视图的单元格编号
        List<String> noCurViewDimMemList = new ArrayList<>(16);
        //非明细成员的单元格编号
        List<String> noDetailCellList = new ArrayList<>(16);
        //不满足调整单规则的单元格编号
        List<String> noRuleCellList = new ArrayList<>(16);
        //不满足维度成员权限的编号
        List<String> noPermCellList = new ArrayList<>(16);
        //校验通过的维度成员
        List<Map<String, String>> successDimMemList = new ArrayList<>(16);

        log.info("AdjustUtil#handleReportDimMember==>validate start");
        // Each key is one dimension-member combination shared by all cells in its list. The first
        // check that fails sends every one of those cells to that check's list and skips the rest,
        // so a combination lands in at most one failure list or in the success list.
        for (Map.Entry<AdjustDimMem, List<String>> entry : cellDimMemMap.entrySet()) {
            AdjustDimMem adjustDimMem = entry.getKey();
            Map<String, String> dimMemMap = adjustDimMem.getDimMemMap();
            List<String> cellList = entry.getValue();

            //维度成员编码是否完整
            if (!dimMemMap.containsKey(SysDimensionEnum.Entity.getNumber())
                    || !dimMemMap.containsKey(SysDimensionEnum.Account.getNumber())
                    || !dimMemMap.containsKey(SysDimensionEnum.Metric.getNumber())) {
                for (String cell : cellList) {
                    incompleteCellList.add(cell);
                }
                continue;
            }

            String entityNumber = dimMemMap.get(SysDimensionEnum.Entity.getNumber());
            String accountNumber = dimMemMap.get(SysDimensionEnum.Account.getNumber());
            String metricNumber = dimMemMap.get(SysDimensionEnum.Metric.getNumber());
            //维度成员为空
            if (StringUtils.isEmpty(entityNumber)
                    || StringUtils.isEmpty(accountNumber)
                    || StringUtils.isEmpty(metricNumber)) {
                for (String cell : cellList) {
                    incompleteCellList.add(cell);
                }
                continue;
            }

            //是否数值
            String metricType = ModelHelper.getMetricType(dimMemMap, modelCacheHelper);
            if(!MetricDataTypeEnum.isNumber(metricType)){
                for (String cell : cellList) {
                    noNumCellList.add(cell);
                }
                continue;
            }

            //是否都在当前视图
            boolean isCurViewDimMember = isCurViewDimMember(modelId, customDimMap, dimMemMap, dimViewMap);
            if(!isCurViewDimMember){
                for (String cell : cellList) {
                    noCurViewDimMemList.add(cell);
                }
                continue;
            }

            //是否全为明细成员
            boolean isLeaf = isLeafMember(modelId, customDimMap, dimMemMap, dimViewMap);
            if(!isLeaf){
                for (String cell : cellList) {
                    noDetailCellList.add(cell);
                }
                continue;
            }

            //若存在调整单规则，进一步校验期间、实体、科目、自定义维度组合选择是否有效
            boolean isCheckPass = checkAdjustRule(dataModel, customDimMap, dimMemMap);
            if(!isCheckPass){
                for (String cell : cellList) {
                    noRuleCellList.add(cell);
                }
                continue;
            }

            //维度写权限校验
            Long orgViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
            boolean isCheckDimPermPass = checkDimPerm(dataModel, dimMemMap, orgViewId);
            if(!isCheckDimPermPass){
                for (String cell : cellList) {
                    noPermCellList.add(cell);
                }
                continue;
            }
            // Only the member map is kept; cell addresses are not needed to build rows.
            successDimMemList.add(dimMemMap);
        }
        log.info("AdjustUtil#handleReportDimMember==>validate end");

        // Full success compares combinations, not cells: every combination must pass before the
        // success notice is shown.
        if(successDimMemList.size()==cellDimMemMap.size()){
            formView.showSuccessNotification(ResManager.loadKDString("选择成功。", "AdjustBudgetForm_5", "epm-eb-formplugin"));
            fillMember2EntryEntity(formView, customDimMap, successDimMemList, dimViewMap);
            return true;
        }

        // Each failure list becomes one message, in a fixed order, made of a localized header with
        // the count followed by the cell addresses.
        List<String> errorMsgList = new ArrayList<>(16);
        StringBuilder errorMsg = new StringBuilder();
        if(!incompleteCellList.isEmpty()){
            errorMsg.append(ResManager.loadResFormat("%1个单元格的维度组合不完整：", "AdjustBudgetForm_6", "epm-eb-formplugin", incompleteCellList.size()));
            addErrorMsg(incompleteCellList, errorMsgList, errorMsg);
        }
        if(!noNumCellList.isEmpty()){
            errorMsg.append(ResManager.loadResFormat("%1个单元格的度量维度成员为非数值：", "AdjustBudgetForm_7", "epm-eb-formplugin", noNumCellList.size()));
            addErrorMsg(noNumCellList, errorMsgList, errorMsg);
        }
        if (!noCurViewDimMemList.isEmpty()) {
            errorMsg.append(ResManager.loadResFormat("%1个单元格的维度成员不在当前视图：", "AdjustBudgetForm_12", "epm-eb-formplugin", noCurViewDimMemList.size()));
            addErrorMsg(noCurViewDimMemList, errorMsgList, errorMsg);
        }
        if(!noDetailCellList.isEmpty()){
            errorMsg.append(ResManager.loadResFormat("%1个单元格的维度组合存在非明细成员：", "AdjustBudgetForm_8", "epm-eb-formplugin", noDetailCellList.size()));
            addErrorMsg(noDetailCellList, errorMsgList, errorMsg);
        }
        if(!noRuleCellList.isEmpty()) {
            errorMsg.append(ResManager.loadResFormat("%1个单元格的维度组合不在调整规则范围内：", "AdjustBudgetForm_9", "epm-eb-formplugin", noRuleCellList.size()));
            addErrorMsg(noRuleCellList, errorMsgList, errorMsg);
        }
        if(!noPermCellList.isEmpty()){
            errorMsg.append(ResManager.loadResFormat("%1个单元格没有维度数据权限：", "AdjustBudgetForm_10", "epm-eb-formplugin", noPermCellList.size()));
            addErrorMsg(noPermCellList, errorMsgList, errorMsg);
        }

        showErrorNotification(formView, cellDimMemMap, successDimMemList, errorMsgList);
        // On partial success the passing combinations are still added as rows, but the method
        // returns false.
        fillMember2EntryEntity(formView, customDimMap, successDimMemList, dimViewMap);
        return false;
    }

    private static void fillMember2EntryEntity(IFormView formView, Map<String, Dimension> customDimMap,
            List<Map<String, String>> dimMemMapList, Map<String, Long> dimViewMap){
        // With nothing to add, no rows are inserted and the page cache is not written.
        if(CollectionUtils.isEmpty(dimMemMapList)){
            return;
        }
        log.info("AdjustUtil#fillMember2EntryEntity start, successDimMemList size={}", dimMemMapList.size());
        IDataModel dataModel = formView.getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        Long modelId = model.getLong("id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<String> rowDimSet = new HashSet<>(dimMemMapList.size());
        StringBuilder rowDimStr = new StringBuilder();
        // Insertion-ordered set seeded with the periods already chosen on the form; leaf periods
        // from the added combinations are appended, and the whole set is stored in the page cache
        // at the end.
        Set<Long> periodIds = new LinkedHashSet<>(16);
        DynamicObjectCollection periods = (DynamicObjectCollection) dataModel.getValue("budgetperiods");
        for(DynamicObject period : periods){
            Long periodId = period.getLong("fbasedataid.id");
            periodIds.add(periodId);
        }

        for(Map<String, String> dimMemMap : dimMemMapList){

            String periodNumber = dimMemMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            // The period member is read from view 0; a missing or non-leaf period is not added to
            // the refresh set, but the row is still added.
            Member periodMember = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, periodNumber);
            if(periodMember!=null && periodMember.isLeaf()){
                periodIds.add(periodMember.getId());
            }

            String entityNumber = dimMemMap.get(SysDimensionEnum.Entity.getNumber());
            // Entity is read in the business-model entity view, while account and metric are read
            // in view 0, matching the views used during validation.
            Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimViewMap.get(SysDimensionEnum.Entity.getNumber()), entityNumber);
            String accountNumber = dimMemMap.get(SysDimensionEnum.Account.getNumber());
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountNumber);
            String metricNumber = dimMemMap.get(SysDimensionEnum.Metric.getNumber());
            Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L, metricNumber);

            //组合要添加行的结构化维度成员并判断行是否重复
            rowDimStr.append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber)
                    .append("!!")
                    .append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber)
                    .append("!!")
                    .append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);
            // Custom dimensions are appended in customDimMap order, and only those present in the
            // combination, so two combinations that differ only in their period build the same
            // key.
            for(Map.Entry<String, Dimension> entry : customDimMap.entrySet()){
                Dimension dimension = entry.getValue();
                String dimNumber = dimension.getNumber();
                if(dimMemMap.containsKey(dimNumber)) {
                    String dimMemNum = dimMemMap.get(dimNumber);
                    rowDimStr.append("!!")
                            .append(dimNumber)
                            .append("@")
                            .append(dimMemNum);
                }
            }
            // rowDimSet is local to this call, so only duplicates within this batch are skipped;
            // rows already in the grid from earlier calls are not compared. The buffer is cleared
            // on both paths because it is reused for the next combination.
            if(!rowDimSet.add(rowDimStr.toString())){
                rowDimStr.setLength(0);
                continue;
            }
            rowDimStr.setLength(0);

            //新增分录行并填入维度成员
            dataModel.beginInit();
            int rowCount = dataModel.getEntryRowCount("entryentity");
            // Inserting at rowCount + 1 places the new row after the last existing row.
            int newEntryRow = dataModel.insertEntryRow("entryentity", rowCount + 1);
            // Entity and custom members were found in these same views during isCurViewDimMember,
            // so their lookups here resolve to members.
            dataModel.setValue("adjentity", entityMember.getId(), newEntryRow);
            dataModel.setValue("adjaccount", accountMember.getId(), newEntryRow);
            dataModel.setValue("adjmetric", metricMember.getId(), newEntryRow);
            for(Map.Entry<String, Dimension> entry : customDimMap.entrySet()){
                String key = entry.getKey();
                Dimension dimension = entry.getValue();
                String dimNumber = dimension.getNumber();
                if(dimMemMap.containsKey(dimNumber)){
                    String dimMemNum = dimMemMap.get(dimNumber);
                    Member customDimMember = modelCacheHelper.getMember(dimNumber, dimViewMap.get(dimNumber), dimMemNum);
                    // The entry field for a custom dimension is named "adj" plus its customDimMap
                    // key, not its dimension number.
                    dataModel.setValue("adj" + key, customDimMember.getId(), newEntryRow);
                }
            }
            dataModel.endInit();
        }
        formView.updateView("entryentity");
        // The period ids are serialized to Base64 under needFreshBudgetDataCache.
        formView.getPageCache().put("needFreshBudgetDataCache", SerializationUtils.serializeToBase64(periodIds));
        log.info("AdjustUtil#fillMember2EntryEntity end");
    }

    /**
     * Only the entity and the custom dimensions are checked against the business-model views;
     * account and metric are not checked here.
     */
    private static boolean isCurViewDimMember(Long modelId, Map<String, Dimension> customDimMap, Map<String, String> dimMemMap, 
            Map<String, Long> dimViewMap){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        boolean isCurViewEntity = true;
        Long entityViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
        String entityNumber = dimMemMap.get(SysDimensionEnum.Entity.getNumber());
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityNumber);
        if(entityMember==null){
            isCurViewEntity = false;
        }

        boolean isCurViewCustomDim = true;
        for(Dimension dimension : customDimMap.values()){
            String dimNumber = dimension.getNumber();
            // Custom dimensions that are not in the combination are ignored, not treated as
            // missing.
            if(!dimMemMap.containsKey(dimNumber)){
                continue;
            }
            Long dimViewId = dimViewMap.get(dimNumber);
            String dimMemNum = dimMemMap.get(dimNumber);
            Member customDimMember = modelCacheHelper.getMember(dimNumber, dimViewId, dimMemNum);
            if(customDimMember==null){
                isCurViewCustomDim = false;
                break;
            }
        }
        return isCurViewEntity && isCurViewCustomDim;
    }

    /**
     * Entity, account and metric must each be found and be a leaf. A custom member fails only when
     * it is found and is not a leaf, so a custom member that is not found does not fail this
     * check.
     */
    private static boolean isLeafMember(Long modelId, Map<String, Dimension> customDimMap, Map<String, String> dimMemMap, 
            Map<String, Long> dimViewMap){

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
        boolean isEntityLeaf = false;
        String entityNumber = dimMemMap.get(SysDimensionEnum.Entity.getNumber());
        Long entityViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityNumber);
        if(entityMember!=null && entityMember.isLeaf()){
            isEntityLeaf = true;
        }
        boolean isAccountLeaf = false;
        String accountNumber = dimMemMap.get(SysDimensionEnum.Account.getNumber());
        Dimension accountDimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
        // Account and metric are resolved through their Dimension objects in view 0; if the
        // dimension map lacked either dimension, this lookup would throw.
        Member accountMember = accountDimension.getMember(0L, accountNumber);
        if(accountMember!=null && accountMember.isLeaf()){
            isAccountLeaf = true;
        }
        boolean isMetricLeaf = false;
        String metricNumber = dimMemMap.get(SysDimensionEnum.Metric.getNumber());
        Dimension metricDimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
        Member metricMember = metricDimension.getMember(0L, metricNumber);
        if(metricMember!=null && metricMember.isLeaf()){
            isMetricLeaf = true;
        }

        boolean isCustomDimLeaf = true;
        for(Dimension dimension : customDimMap.values()){
            String dimNumber = dimension.getNumber();
            if(!dimMemMap.containsKey(dimNumber)){
                continue;
            }
            String dimMemNum = dimMemMap.get(dimNumber);
            Long dimViewId = dimViewMap.get(dimNumber);
            Member customDimMember = modelCacheHelper.getMember(dimNumber, dimViewId, dimMemNum);
            if(customDimMember!=null && !customDimMember.isLeaf()){
                isCustomDimLeaf = false;
                break;
            }
        }
        return isEntityLeaf&&isAccountLeaf&&isMetricLeaf&&isCustomDimLeaf;
    }

    private static boolean checkAdjustRule(IDataModel dataModel, Map<String, Dimension> customDimMap, Map<String, String> dimMemMap){
        // No rule selected on the form means no rule restriction.
        Object adjustRuleObj = dataModel.getValue("adjustrule");
        if(adjustRuleObj==null){
            return true;
        }
        DynamicObject adjustRule = (DynamicObject) adjustRuleObj;
        // The rule is reloaded from bgm_adjustrule by id, so its period and detail collections are
        // read from the loaded object, not from the form's reference.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(adjustRule.getLong("id"), "bgm_adjustrule");
        //校验预算期间
        DynamicObjectCollection budgetPeriods = dynamicObject.getDynamicObjectCollection("budgetperiods");
        // The period check applies only when the rule lists periods. A combination with no period
        // yields null, which is not in the set, so it fails.
        if(CollectionUtils.isNotEmpty(budgetPeriods)){
            String periodNumber = dimMemMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            Set<String> periodNumbers = budgetPeriods.stream().map(period -> period.getString("fbasedataid.number")).collect(Collectors.toSet());
            if(!periodNumbers.contains(periodNumber)){
                return false;
            }
        }
        DynamicObjectCollection ruleDetailList = dynamicObject.getDynamicObjectCollection("entryentity");
        // A rule with periods but no detail rows passes every combination whose period matched.
        if(CollectionUtils.isEmpty(ruleDetailList)){
            return true;
        }

        //校验实体
        boolean validEntity = true;
        Set<String> entityMemSet = new HashSet<>(16);
        // Entity strings from all detail rows are merged. If any detail row has an empty entity
        // string, the entity check is turned off for the whole rule.
        for(DynamicObject ruleDetail : ruleDetailList){
            String dimMemberStr = ruleDetail.getString("entity");
            if(StringUtils.isEmpty(dimMemberStr)){
                validEntity = false;
                break;
            }
            // Each entity string is split on ";", and each part is expanded by AdjustImpExpUtil
            // into member numbers in the business-model entity view.
            String [] dimMemberArr = dimMemberStr.split(";");
            entityMemSet.addAll(Arrays.asList(dimMemberArr));
        }
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject bizModel = (DynamicObject) dataModel.getValue("bizmodel");
        Long modelId = model.getLong("id");
        Long bizModelId = bizModel.getLong("id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String entityNumber = dimMemMap.get(SysDimensionEnum.Entity.getNumber());
        if(validEntity){
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
            Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber());
            Set<String> entityNumberSet = new HashSet<>(16);
            for(String entityStr : entityMemSet){
                entityNumberSet.addAll(AdjustImpExpUtil.getEntityMemberNumberSet(modelCacheHelper, memberPropCache, entityStr, viewId));
            }
            if(!entityNumberSet.contains(entityNumber)){
                return false;
            }
        }

        //校验科目
        String accountNumber = dimMemMap.get(SysDimensionEnum.Account.getNumber());
        // Allowed accounts depend on the combination's entity; a null set means no account
        // restriction applies.
        Set<String> allAccountNumber = AdjustImpExpUtil.getAllAccountNumber(entityNumber, ruleDetailList, modelId, bizModelId);
        if(allAccountNumber!=null && !allAccountNumber.contains(accountNumber)){
            return false;
        }

        //校验自定义维度
        for(Map.Entry<String, Dimension> entry : customDimMap.entrySet()){
            String key = entry.getKey();
            Dimension dimension = entry.getValue();
            String dimNumber = dimension.getNumber();
            String dimMemNum = dimMemMap.get(dimNumber);
            // Custom dimensions that are missing or empty in the combination are skipped.
            if(StringUtils.isEmpty(dimMemNum)){
                continue;
            }
            // Allowed custom members depend on the dimension key and the combination's account; a
            // null set means no restriction for that dimension.
            Set<String> customNumberSet = AdjustImpExpUtil.getAllCustomDimNumbers(key, ruleDetailList, accountNumber, modelCacheHelper, modelId, bizModelId);
            if(customNumberSet!=null && !customNumberSet.contains(dimMemNum)){
                return false;
            }
        }
        return true;
    }

    private static boolean checkDimPerm(IDataModel dataModel, Map<String, String> dimMemMap, Long entityViewId) {
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject bizModel = (DynamicObject) dataModel.getValue("bizmodel");
        Long modelId = model.getLong("id");
        Long bizModelId = bizModel.getLong("id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        //取受权限控制且属于当前模型（或业务模型）的维度
        List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
        List<String> permControlDim = new ArrayList<>(16);
        List<Dimension> dimensionList;
        if (ModelUtil.isEbOrBgModel(modelId)) {
            dimensionList = modelCacheHelper.getDimensionList();
        } else {
            dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        }

        for(Dimension dimension : dimensionList){
            if(permControlDims.contains(dimension.getNumber())){
                permControlDim.add(dimension.getNumber());
            }
        }

        Long userId = UserUtils.getUserId();
        // The checker is built for the current user and write permission, over exactly the
        // filtered dimensions.
        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, bizModelId,
                permControlDim, userId, DimMembPermType.WRITE);
        Map<String, MemberItem> memberGroup = new HashMap<>(permControlDim.size());
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        for(String dimNumber : permControlDim){
            String memberNumber = dimMemMap.get(dimNumber);
            // Each dimension's member is looked up in its own business-model view (view 0 when it
            // has none). A member that is not found is left out of the group instead of failing here.
            Long viewId = SysDimensionEnum.Entity.getNumber().equals(dimNumber) ? entityViewId : dimViewMap.get(dimNumber);
            Member member = modelCacheHelper.getMember(dimNumber, viewId == null ? 0L : viewId, memberNumber);
            if(member!=null) {
                MemberItem memberItem = new MemberItem(true, member.getId());
                memberGroup.put(dimNumber, memberItem);
            }
        }

        // The result is decided entirely by the checker over the members gathered in this group.
        return permChecker.check(memberGroup);
    }

    /**
     * Appends each cell followed by "、", removes the trailing separator, stores the message and
     * clears the shared builder for the next list. Example: header H with cells A1 and B2 gives
     * "HA1、B2". Callers pass only non-empty lists, so the separator removed is the one just
     * appended.
     */
    private static void addErrorMsg(List<String> errorCellList, List<String> errorMsgList, StringBuilder errorMsg){
        for(String cell : errorCellList){
            errorMsg.append(cell).append("、");
        }
        errorMsg.deleteCharAt(errorMsg.lastIndexOf("、"));
        errorMsgList.add(errorMsg.toString());
        errorMsg.setLength(0);
    }

    private static void showErrorNotification(IFormView formView, Map<AdjustDimMem, List<String>> cellDimMemMap,
            List<Map<String, String>> successDimMemList, List<String> errorMsgList) {
        // The counts are combinations, not cells, so they can differ from the number of cells
        // listed in the details; failures are the total minus successes.
        int totalSize = cellDimMemMap.size();
        int successSize = successDimMemList.size();
        int failSize = totalSize - successSize;
        String title = ResManager.loadResFormat("已选择%1个有效单元格，%2个添加成功，%3个添加失败，失败详情：", "AdjustBudgetForm_11", 
                "epm-eb-formplugin", totalSize, successSize, failSize);
        // Each failure list's message becomes one line of the dialog body, joined with CRLF.
        String content = String.join("\r\n", errorMsgList);
        formView.showMessage(title, content, MessageTypes.Default);
    }
}
