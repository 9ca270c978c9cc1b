/*
 * Works out the approver user IDs for a central-approval workflow node. The bill's entries give
 * the central entities, templates and report bill numbers. The node variable named after the node
 * number gives the approval plan codes, which are matched to ApprovePlan objects. Approvers come
 * from the central schemes or the typed approver lists of those plans. The result is then gated by
 * account. Accounts used by the bill, read from template column settings or from the database when
 * the account is a row dimension, are intersected with the accounts configured on the plans'
 * central schemes. Either every approver or an empty list is returned.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.ApprovePlanUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * 工作流节点中央审批人计算
 */
public class CentralWorkflowApprover implements IWorkflowPlugin {

    private final static Log log = LogFactory.getLog(CentralWorkflowApprover.class);


    /**
     * The result is all approvers or nothing: approvers are never filtered one by one, only
     * allowed or blocked as a whole by the account check at the end.
     */
    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        List<Long> retApprovers = new ArrayList<>(16);
        String businessKey = execution.getBusinessKey();//审批单据id
        Set<Long> entities = new HashSet<>(16);
        Set<Long> reportEntities = new HashSet<>(16);
        Set<Long> templates = new HashSet<>(16);
        Set<String> reportBillNos = new HashSet<>(16); //分录中的报表单据编码
        CentralAppBillService instance = CentralAppBillService.getInstance();
        ApproveBill approveBill =
                ApproveBillUtil.getInstance().getApproveBill(new QFilter("id", "=", IDUtils.toLong(businessKey)));
        //单据分录
        List<ApproveBillEntry> approveBillEntries = approveBill.getApproveBillEntries();
        // Each entry adds its report bill number, central entity, report entity and template, and
        // the sets remove duplicates across entries.
        approveBillEntries.forEach(e -> {
            reportBillNos.add(e.getReportBillNo());
            entities.add(e.getCentralEntity());
            reportEntities.add(e.getEntity());
            templates.add(e.getTemplate());
        });
        Long model = approveBill.getModel();
        String billNo = approveBill.getBillNo();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
        // When no entry names a central entity, or all carry 0, the report entities are used
        // instead; for example, entries with central entity 0 and report entities 5 and 6 give {0,
        // 5, 6}, since the 0 is not removed.
        if (entities.size() == 0 || (entities.size() == 1 && entities.contains(0L))) {
            entities.addAll(reportEntities);
        }
        log.info("CentralWorkflowApprover.approveBillInfos: Entity --->" + entities.toString()
                + "Template --->" + templates.toString() + "Model --->" + model.toString());
        WorkflowElement<?> element = execution.getCurrentFlowElement();
        log.info("CentralWorkflowApprover.element: " + element);
        String number = element.getNumber();
        log.info("CentralWorkflowApprover.elementNumber: " + number);
        // 节点变量中存放的是方案编码集合
        Object planNums = execution.getVariable(number);
        if (planNums == null) {
            log.info("CentralWorkflowApprover.planInElement: planVariable is null!!");
            throw new KDBizException(
                    ResManager.loadKDString("获取节点方案编码失败。", "", "", new Object[0]));
        }
        log.info("CentralWorkflowApprover.planInElement: " + planNums.toString());
        // Plans are matched by template, entity, plan codes and model, and no match is an error
        // rather than an empty approver list.
        List<ApprovePlan> plans = instance.getPlanByCenApproveBill(templates, entities, planNums.toString(), model);
        if (plans.size() == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("未匹配到审批方案。", "CentralWorkflowApprover_4", "epm-eb-formplugin",
                            new Object[0]));
        }
        // 获取审批人
        Set<Long> approverIds = getApproverIds(plans, approveBill);
        if (approverIds.size() == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("未获取到审批人信息。", "CentralWorkflowApprover_0", "epm-eb-formplugin",
                        new Object[0]));
        }
        // 获取申请方案
        DynamicObject appSchemeObj = BgApplyBillUtils.getInstance().getBgAppSchemeObj(approveBill);
        // 获取已审批单据的链依数据
        CentralAppChain centralAppChainByBills = instance.getCentralAppChainByBills(billNo, model);
        //存放审批链数据及中央审批单据的分录数据
        Set<String> billNos = new HashSet<>(reportBillNos);
        // Bill numbers from the approval chain are merged with the entry bill numbers, so accounts
        // on chained bills also count toward the account check.
        List<List<String>> centralAppChains = instance.getCentralAppChains(centralAppChainByBills);
        centralAppChains.forEach(billNos::addAll);
        // This group (model, apply scheme, year, version, data type) is used to resolve report
        // variables in template columns and hidden dimensions.
        SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(model,
                Long.valueOf(appSchemeObj.getLong("id")), approveBill.getYear(), approveBill.getVersion(),
                approveBill.getDatatype());
        //获取申请的所有单据的科目维度成员
        Set<Long> accountInBill = getAccountSetInBill(templates, billNos, modelCacheHelper, schemeAssignDimGroup);
        //获取从所有申请筛选出来的科目集合
        Set<Long> accountInPlan = getFilterAccountFromPlan(plans);
        //获取单据与筛选科目的交集
        accountInBill.retainAll(accountInPlan);
        //方案未配置科目，或单据科目与方案科目有交集时，返回审批人
        if (accountInPlan.size() == 0 || accountInBill.size() != 0) {
            retApprovers.addAll(approverIds);
        }
        return retApprovers;
    }

    /**
     * Gathers every account configured on the central schemes of all plans, and an empty result
     * switches the account gate off in calcUserIds.
     */
    private Set<Long> getFilterAccountFromPlan(List<ApprovePlan> plans) {
        Set<Long> accounts = new HashSet<>(16);
        for (ApprovePlan plan : plans) {
            List<Long> centralPlans = plan.getCentralPlans();
            List<CentralScheme> centralSchemes =
                    ApprovePlanUtil.getInstance().getCentralSchemesById(centralPlans, false);
            centralSchemes.forEach(e -> accounts.addAll(e.getAccounts()));
        }
        return accounts;
    }

    /**
     * Each template yields accounts in one of two ways. When an account column is a row dimension,
     * only the entry table and field key are recorded and read later from the database. Otherwise
     * the accounts come from the dimension members of measure-type columns, or from the template's
     * hidden dimensions.
     */
    private Set<Long> getAccountSetInBill(Set<Long> templates, Set<String> billNos,
            IModelCacheHelper modelCacheHelper, SchemeAssignDimGroup schemeAssignDimGroup) {
        Set<Long> accounts = new HashSet<>(16);
        String number = SysDimensionEnum.Account.getNumber();
        // Holds one field key per entry table, so a later template using the same main entry table
        // replaces an earlier key.
        Map<String, String> accountKeys = new HashMap<>(16); //单据在分录中设置科目的key
        Map<String, Map<String, String>> allDimVarSettings = ReportVarUtil.getVarInfo(schemeAssignDimGroup);
        BgApplyBillUtils instance = BgApplyBillUtils.getInstance();
        DynamicObjectCollection templateInfos = QueryServiceHelper
                .query("eb_applytemplate", "number, dataset,entrycfgjson_tag, cachedata_tag",
                        new QFilter[] {new QFilter("id", "in", templates)});
        for (DynamicObject template : templateInfos) {
            boolean isRowDim = false;
            List<BaseColumn> measureCols = new ArrayList<>(16); //度量列
            Set<Long> curTemplateAccount = new HashSet<>(16);
            ColumnList columnList = getEntryCfgByApplyTemplateID(template);
            Long datasetId = template.getLong("dataset");
            // Variables in the columns are resolved before dimension numbers are read, so the
            // dimension lookup sees real members.
            ApplyTemplateUtils.changeVarOnColumn(columnList, datasetId, modelCacheHelper, allDimVarSettings);
            Map<String, String> entityInfoMap = columnList.getEntityinfomap();
            //主分录
            String tableName = entityInfoMap.get("mainentryentity");
            Collection<BaseColumn> columns = columnList.getColumns();
            // The loop stops at the first account row-dimension column, and any measure columns
            // gathered so far are then unused because isRowDim skips that branch.
            for (BaseColumn column : columns) {
                if (column instanceof DimensionColumn || column instanceof RelationDimensionColumn
                        || column instanceof RowDimensionColumn) {
                    String dimNumber = instance.getDimOrRelateDimNumber(column, modelCacheHelper);
                    if (dimNumber.equals(number)) { //科目为行维度
                        accountKeys.put(tableName, column.getKey());
                        isRowDim = true;
                        break;
                    }
                } else if (column instanceof MeasureColumn || column instanceof CalculateColumn
                        || column instanceof DimensionDataColumn) {
                    measureCols.add(column);
                }
            }
            // No account column in the rows, so accounts are read from the members the measure,
            // calculated and dimension-data columns carry for the account dimension.
            if (!isRowDim) {
                Map<String, Map<String, String>> allColDimMembers =
                        instance.getAllColDimMembers(measureCols, datasetId, modelCacheHelper, false);
                allColDimMembers.values().forEach(e -> {
                    String dimMember = e.get(number);
                    if (StringUtils.isNotEmpty(dimMember)) {
                        curTemplateAccount.add(IDUtils.toLong(dimMember));
                    }
                });
                // This fallback runs only when no column names an account: the hidden dimension
                // setting in cachedata_tag is used, and null or 0 is ignored.
                if (curTemplateAccount.size() == 0) {
                    Map<String, Long> hiddenDimMemMap = instance
                            .getHiddenDimMemMap(template.getString("cachedata_tag"), datasetId,
                                    modelCacheHelper, allDimVarSettings);
                    Long accountId = hiddenDimMemMap.get(number);
                    if (accountId != null && accountId != 0L) {
                        curTemplateAccount.add(accountId);
                    }
                }
                accounts.addAll(curTemplateAccount);
            }
        }
        // Row-dimension templates are resolved last, once per recorded table, against all the bill
        // numbers gathered.
        accountKeys.forEach((key, value) -> accounts.addAll(getAccountFromDataBase(key, value, billNos)));
        return accounts;
    }

    private Set<Long> getAccountFromDataBase(String table, String fieldKey, Set<String> billNos) {
        Set<Long> accounts = new HashSet<>(16);
        // Returns early on an empty set, because the IN list would otherwise be "()" and the SQL
        // invalid.
        if (billNos.isEmpty()) {
            return accounts;
        }
        // Column names are the field key with an "f" prefix, and the same name is used to read
        // each row back.
        String selectFieldKey = "f" + fieldKey;
        // 单据编码以参数方式传入
        String sql = "select " + selectFieldKey + " from " + table + " where fbillnumber in " + billNos.stream()
                .map(billNo -> "?").collect(Collectors.joining(", ", "(", ")"));
        // try-with-resources closes the DataSet on every path, including the early return.
        try (DataSet dataSet = DB.queryDataSet("queryAccount", DBRoute.of("epm"), sql, billNos.toArray())) {
            if (dataSet == null || dataSet.isEmpty() || !dataSet.hasNext()) {
                return accounts;
            }
            Row row = null;
            while (dataSet.hasNext()) {
                row = dataSet.next();
                accounts.add(row.getLong(selectFieldKey));
            }
        }
        return accounts;
    }

    /**
     * 获取单据的分录配置
     *
     * @param template 模板
     * @return 返回分录
     */
    private ColumnList getEntryCfgByApplyTemplateID(DynamicObject template) {
        // A template with no entry configuration cannot be read for accounts, so it throws and
        // names the template number.
        String json = template.getString("entrycfgjson_tag");
        String number = template.getString("number");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(json)) {
            throw new KDBizException(
                    ResManager.loadResFormat("模板“%1”没有分录配置信息，请检查。", "ApplyTemplateUtils_0", "epm-eb-common", new Object[] {number}));
        }
        // The stored JSON is turned into the ColumnList that the account scan walks.
        return SerializationUtils.fromJsonString(json, ColumnList.class);
    }

    /**
     * 获取审批人
     */
    private Set<Long> getApproverIds(List<ApprovePlan> plans, ApproveBill approveBill) {
        // Plan numbers are gathered only for the log line below.
        Set<String> planNumbers = new HashSet<>(16);
        ApprovePlanUtil instance = ApprovePlanUtil.getInstance();
        Set<Long> approverIds = new HashSet<>(16);
        for (ApprovePlan plan : plans) {
            planNumbers.add(plan.getNumber());
            // Central-approval plans take approvers from their central schemes, and other plans
            // resolve each approver type against the bill.
            if (plan.isCenApprove()) {
                List<Long> centralPlans = plan.getCentralPlans();
                log.info("CentralWorkflowApprover.centralPlans: " + centralPlans.toString());
                approverIds.addAll(getApproverIdsInCenPlan(centralPlans));
            } else {
                Map<ApproverTypeEnum, List<ApproverDto>> approvers = plan.getApprovers();
                approvers.forEach((key, value) -> approverIds.addAll(instance.getApprovers(key, value, approveBill)));
            }
        }
        log.info("CentralWorkflowApprover.filterPlanNums: " + planNumbers.toString());
        log.info("CentralWorkflowApprover.approveIds: " + approverIds.toString());
        return approverIds;

    }

    /**
     * 从中央方案中获取审批人
     *
     * @param centralPlans 中央方案
     * @return 审批人
     */
    private Set<Long> getApproverIdsInCenPlan(List<Long> centralPlans) {
        // Approvers of every central scheme loaded for these IDs are pooled, with duplicates
        // merged by the set.
        Set<Long> approvers = new HashSet<>(16);
        List<CentralScheme> centralSchemes =
                ApprovePlanUtil.getInstance().getCentralSchemesById(centralPlans, false);
        log.info("CentralWorkflowApprover.centralSchemes: " + centralSchemes.toString());
        centralSchemes.forEach(e -> approvers.addAll(e.getApprovers()));
        return approvers;
    }

}
