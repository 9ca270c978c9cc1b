/*
 * Handles the rejection of a centralized approval bill (eb_centralappbill) that the workflow
 * engine reports. notify passes the business key to handleNotify. handleNotify marks the bill
 * AUDITFAIL, rolls back the adjustments it recorded, and deletes its dimension references and
 * approval records. When the rejected bill is a parent, or when every child of a parent has been
 * rejected, endWorkFlow closes the parent: it abandons the child workflows, deletes the child
 * bills with their reject data and attachment links, and sets the budget apply bill behind the
 * parent to REAUDIT. If abandoning a workflow throws an engine error, a pooled thread retries it
 * once a minute.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.exception.WFEngineException;
import kd.epm.eb.business.applybill.util.ApplyBillAttachmentHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.centralapproval.CentralAppThreadManager;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.AppBillSubStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 集中审批单工作流插件
 */
public class DealAppBillWorkFlowPlugin implements IWorkflowPlugin {
    /**
     * Shared with the nested CancelWorkFlow task, which logs each retry through it.
     */
    private static final Log log = LogFactory.getLog(CentralAppBillService.class);

    /**
     * 工作流审批驳回时处理审批单
     */
    @Override
    public void notify(AgentExecution execution) {
        // The business key is the bill's primary key as text; handleNotify parses it back with
        // Long.valueOf.
        String businessKey = execution.getBusinessKey();
        handleNotify(businessKey);
    }

    public void handleNotify(String businessKey) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(businessKey),
                "eb_centralappbill");
        // The bill is saved as AUDITFAIL before its siblings are read below, so a rejected child
        // counts toward the all-returned check.
        dynamicObject.set("billstatus", AppBillStatusEnum.AUDITFAIL.getNumber());
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        //驳回揭示数 更新
        Long parentid = dynamicObject.getLong("parentid");
        boolean isparentBill = false;
        // A parentid of 0 marks a top-level parent bill. Its own primary key then stands in as
        // parentid, so the child query and endWorkFlow below work on it.
        if(parentid == 0 || parentid == null){
            parentid =(Long)dynamicObject.getPkValue(); //父单id
            isparentBill = true;
            // Any failure while setting the apply bill to REAUDIT is rethrown as a KDBizException
            // with a localized message, and the original cause is not attached.
            try{
                //父单据要修改 报批揭示数
                querySbBill(parentid, dynamicObject.getDynamicObject("model").getLong("id"));
            }catch (Exception e){
                throw new KDBizException(ResManager.loadKDString("工作流插件异常！", "DealAppBillWorkFlowPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
        }
        // The id != parentid clause keeps the parent row out of the set of its children.
        QFilter qFilter = new QFilter("parentid","=",parentid).and("id","!=",parentid);
        Map<Object, DynamicObject> childBill = BusinessDataServiceHelper.loadFromCache("eb_centralappbill", new QFilter[] {qFilter});
        boolean isAllReturn = true;
        for (Map.Entry<Object, DynamicObject> entry : childBill.entrySet()) {
            DynamicObject value = entry.getValue();
            String billstatus = value.getString("billstatus");
            if(!billstatus.equals(AppBillStatusEnum.AUDITFAIL.getNumber())){
                isAllReturn = false;
                break;
            }
        }

        // With no children the loop above leaves isAllReturn true, so it is forced back to false
        // here. A childless bill can then end the workflow only through isparentBill.
        if(childBill.size()==0){
            isAllReturn = false;
        }

        // Only the rejected bill itself goes into these sets. Its children, if it is a parent, are
        // collected later in DealChildBill.
        Set<String> billNos = new HashSet<>(16);
        Set<Long> billIds = new HashSet<>(16);
        billNos.add(dynamicObject.getString("billno"));
        billIds.add(Long.parseLong(businessKey));
        DynamicObject model = dynamicObject.getDynamicObject("model");
        Long modelId = (Long) model.getPkValue();
        newRollBackData(billNos,modelId,isparentBill,parentid);
        // With false, the bill row itself is kept with its new AUDITFAIL status, and only its
        // references and approval and adjustment records are deleted.
        deletBillCount(billNos,billIds,modelId,false);
      // Example: if child B is rejected while sibling A is already AUDITFAIL, isAllReturn is true
      // and the parent is ended. If A is still pending, nothing more happens and the parent
      // workflow goes on.
      if(isAllReturn || isparentBill) {
            endWorkFlow(parentid);
        }
    }

    /**
     * Loads the ApproveBill views for the given numbers within the model, keyed by bill number.
     * Collectors.toMap throws IllegalStateException if two views share a number.
     */
    private void newRollBackData(Set<String> billNos, Long modelId, boolean isparentBill, Long parentid) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("billno", "in", billNos));
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(qFilter);
        Map<String, ApproveBill> approveBillMap = approveBills.stream()
                .collect(Collectors.toMap(ApproveBill::getBillNo, e -> e));
        rollBackData(billNos,approveBillMap,modelId,isparentBill,parentid);
    }

    /**
     * 父单卡片 报批揭示数更新
     **/
    private void querySbBill(Long parentid, Long model) {
        // Reads the report and summary bill numbers from the entries of the single bill with this
        // id. Blank numbers are skipped.
        ArrayList<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id","=",parentid));
        DataSet agAppBill = ORM.create().queryDataSet(this.getClass().getName(), "eb_centralappbill",
                "centralapprptentity.reportbillno as reportbillno,centralapprptentity.sumbillno as sumbillno", qFilters.toArray(new QFilter[0]));
        Set<String> reportbillnoList = new HashSet<>();
        Set<String> sumbillnoList = new HashSet<>();
        DataSet dataSet = agAppBill.copy();
        Iterator<Row> iterator = dataSet.iterator(); //集中审批单
        while (iterator.hasNext()) {
            Row next = iterator.next();
            String reportbillno = next.getString("reportbillno"); //填报单
            String sumbillno = next.getString("sumbillno"); //汇总单
            if(!StringUtils.isEmpty(reportbillno)){
                reportbillnoList.add(reportbillno);
            }
            if(StringUtils.isEmpty(sumbillno)){
                continue;
            }else {
                sumbillnoList.add(sumbillno);
            }
        }
        // Changes a budget apply bill when a report or a summary number was found; summary numbers
        // are used when present.
        if(reportbillnoList.size()!=0 || sumbillnoList.size() != 0){
            QFilter qFilter  = new QFilter("model", "=", model);
            if(sumbillnoList.size()>0){
                qFilter.and("billnumber", "in", sumbillnoList);
            }else if (reportbillnoList.size()>0){
                qFilter.and("billnumber", "in", reportbillnoList);
            }
            // The single apply bill matched within the model is set to REAUDIT. If neither set has
            // numbers, no apply bill is touched.
            DynamicObject bgApply = BusinessDataServiceHelper.loadSingleFromCache("eb_bgapplybill", qFilter.toArray());
            bgApply.set("billstatus", AppBillStatusEnum.REAUDIT.getNumber());
            SaveServiceHelper.save(new DynamicObject[] {bgApply});
        }
    }

    /**
     * 工作流提前终止 根据单据编号删除数据
     */
    private void endWorkFlow(Long parentid) {
        // Closes the parent: children are handled first, then the parent is marked ALL_RETURN and
        // AUDITFAIL. ishassubitems is cleared because its children have just been deleted.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(parentid,
                "eb_centralappbill");
        DynamicObject model = dynamicObject.getDynamicObject("model");
        Long modelId = (Long) model.getPkValue();
        Long pkId = (Long) dynamicObject.getPkValue();
        String billNo = dynamicObject.getString("billno");
        //1.获取子单编号 删除子单数据
        DealChildBill(pkId, billNo, modelId);
        dynamicObject.set("itemstatus",AppBillSubStatusEnum.ALL_RETURN.getNumber());
        dynamicObject.set("billstatus", AppBillStatusEnum.AUDITFAIL.getNumber());
        dynamicObject.set("ishassubitems",false);
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});

        // When a parent is rejected directly, this is the second querySbBill call after the one in
        // handleNotify, and it sets REAUDIT again.
        querySbBill(parentid, dynamicObject.getDynamicObject("model").getLong("id"));
    }

    /**
     * 处理子单逻辑
     */
    private void DealChildBill(Long pkId, String billno, Long modelId) {
        // Workflow business keys are strings, so child ids are kept as text in pkIds for
        // stopWorkFlowProcess and as longs in billIds for the reference deletion.
        Set<String> billNos = new HashSet<>(16);
        List<String> pkIds = new ArrayList<>(16);
        Set<Long> billIds = new HashSet<>(16);
        QFilter[] filters = new QFilter[]{new QFilter("parentid", "=", pkId)};
        DynamicObjectCollection subBills = QueryServiceHelper.query("eb_centralappbill", "id,billno", filters);
        if (subBills != null && !subBills.isEmpty()) {
            for (DynamicObject subBill : subBills) {
                String billnumber = subBill.getString("billno");
                String billid = subBill.getString("id");
                billNos.add(billnumber);
                pkIds.add(billid);
                billIds.add(Long.parseLong(billid));
            }
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("billno", "in", billNos));
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(qFilter);
        Map<String, ApproveBill> approveBillMap = approveBills.stream()
                .collect(Collectors.toMap(ApproveBill::getBillNo, e -> e));
        // Order: running child workflows are abandoned first. Then the child bills and their
        // references are deleted (needDelBill true), followed by reject data and attachment links
        // keyed by the child numbers.
        stopWorkFlowProcess(pkIds);
        deletBillCount(billNos,billIds,modelId,true);
        //删除驳回接口引用数据
        deleteRejectDataBySpNumbers(billNos,modelId);
        //删除集中审批确认后删除申报单的附件关联数据(假数据)
        ApplyBillAttachmentHelper.removeApproveBillAttachments(billNos, modelId);
    }

    /***
     *  根据传入参数 删除对应的单据头  维度引用数据
     */
    private void deletBillCount(Set<String> billNos, Set<Long> billIds, Long modelId, Boolean isdelect) {
        // Gathers the reject bill numbers linked to each approval number into one set. This lets
        // deleteBillAndReferences remove records stored under either kind of number.
        Map<String, Set<String>> bhNumbersBySpNumbers = RejectBillService.getInstance().getBhNumbersBySpNumbers(billNos);
        Set<String> refBillNums = new HashSet<>(16);
        bhNumbersBySpNumbers.values().forEach(refBillNums::addAll);
        deleteBillAndReferences(billIds, billNos, refBillNums, modelId, isdelect);
    }

    /**
     * 使原有调整数回滚
     */
    private void rollBackData(Set<String> billNos, Map<String, ApproveBill> approveBills,Long modelId,boolean isparentBill,Long parentid) {
        // For each number, builds the show info, the linked reject numbers, the audit bill type
        // taken from the entries, and a scheme/year/version/datatype group, then hands them to
        // ApplyBillPluginUitl.rollbackBillData.
        for (String billNum : billNos) {
            ApproveBill approveBill = approveBills.get(billNum);
            getApproveBill(modelId, isparentBill, parentid, approveBill);
            CentralAppShowInfo showInfo = CentralAppBillService.getInstance().createShowInfo(approveBill);
            Set<String> refBillNumbs = RejectBillService.getInstance().getBhNumbersBySpNumber(billNum);
            String billType = CentralAppBillService.getInstance().getAuditBillType(approveBill.getApproveBillEntries());
            SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(modelId, approveBill.getReportScheme(),
                    approveBill.getYear(), approveBill.getVersion(),approveBill.getDatatype());
            ApplyBillPluginUitl.rollbackBillData(billNum, schemeAssignDimGroup, refBillNumbs,
                    modelId, billType,showInfo);
        }
    }

    /**
     * For a child bill, loads the parent's ApproveBill by id within the model and returns the
     * first one found. An empty result makes next() throw NoSuchElementException. For a parent,
     * the argument is returned unchanged.
     */
    private ApproveBill getApproveBill(Long modelId, boolean isparentBill, Long parentid, ApproveBill approveBill) {
        if(!isparentBill){  //子单审批不通过 单独处理子单流程  父单根据id去数据库在查出来
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and(new QFilter("id", "=", parentid));
            List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(qFilter);
            Map<String, ApproveBill> approveBillMap = approveBills.stream()
                    .collect(Collectors.toMap(ApproveBill::getBillNo, e -> e));
            if(approveBillMap != null){
                return approveBillMap.values().iterator().next();
            }
        }
        return approveBill;
    }

    /**
     * 删除单据以及引用数据
     */
    public void deleteBillAndReferences(Set<Long> centralBillIds, Set<String> centralBillNos
            , Set<String> refBillNums, Long model, boolean needDelBill) {
        BgApplyBillUtils instance = BgApplyBillUtils.getInstance();
        // Adds to the caller's set, so the record deletions below match both the central bill
        // numbers and their linked reject numbers.
        refBillNums.addAll(centralBillNos);
        // 1.维度引用记录表
        instance.deleteDimQuote(centralBillIds);
        // 2.集中审批调整记录
        DeleteServiceHelper.delete("eb_centralappadjrecord",
                new QFilter[] {new QFilter("approvebillno", "in", refBillNums)});
        // 3.集中审批记录
        DeleteServiceHelper.delete("eb_centralapprecord",
                new QFilter[] {new QFilter("approvebillno", "in", refBillNums)});
        // Only the DealChildBill path passes true. The directly rejected bill keeps its row.
        if (needDelBill) {
            // 4.删除集中审批单
            DeleteServiceHelper.delete("eb_centralappbill",
                    new QFilter[] {new QFilter("billno", "in", centralBillNos)});
        }
    }

    /**
     * 终止报批流程
     */
    public void stopWorkFlowProcess(List<String> businessKeys) {
        // A null or empty list is a no-op.
        if(businessKeys==null || businessKeys.size()==0) {
            return;
        }
        for (String businessKey : businessKeys) {
            Long processId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(businessKey);
            // 如果工作流存在，且未结束，则将工作流删除
            if(processId == null || processId == 0L) {
                continue;
            }
            if(WorkflowServiceHelper.inProcess(businessKey)) {
                try {
                    WorkflowServiceHelper.abandonByBusienssKey(businessKey);
                } catch (WFEngineException e) {
                    log.info(" --- stop workflow process(businessKey): " + businessKey);
                    // 创建线程去补充取消工作流程
                    createCancelWorkFlowProcessThread(businessKey);
                }
            }

        }
    }

    private void createCancelWorkFlowProcessThread(String businessKey) {
        // The context is created on the calling thread so that the pooled task can restore it
        // before calling the workflow service.
        RequestContext context = RequestContextCreator.createForThreadPool();
        // 线程池
        ExecutorService centralAppProPool =  CentralAppThreadManager.getCentralAppProPool();
        CancelWorkFlow cancelWorkFlow = new CancelWorkFlow(context, businessKey);
        centralAppProPool.submit(cancelWorkFlow);
    }

    /**
     * Retries abandonWorkflow for one business key on a pool thread, using the context captured
     * when it was created.
     */
    static class CancelWorkFlow implements Runnable{

        private RequestContext context = null;

        private String key = null;

        public CancelWorkFlow(RequestContext context, String key){
            this.context = context;
            this.key = key;
        }

        @Override
        public void run() {
            if(StringUtils.isEmpty(key)) {
                return;
            }
            log.info(" --- workflow cancel process start: Thread ---> "
                    + Thread.currentThread().getId() + " businessKey ---> " + key);
            // index counts attempts. Each attempt follows a 60-second sleep, so the first retry
            // comes about a minute after the original failure.
            int index = 0;
            RequestContextCreator.restoreForThreadPool(context);
            boolean continueAbandon = true;
            while (continueAbandon) {
                try {
                    // 睡眠一分钟
                    Thread.sleep(60000);
                    index ++;
                    WorkflowServiceHelper.abandonByBusienssKey(key);
                    continueAbandon = false;
                    log.info(" --- cancel workflow process successful(businessKey): " + key);
                } catch (WFEngineException | InterruptedException e) {
                    if(e instanceof WFEngineException) {
                        // 最多重试15次
                        if(index >= 15) {
                            continueAbandon = false;
                        }
                        log.info(" --- continue to cancel workflow process(businessKey): " + key);
                    }else {
                        continueAbandon = false;
                        log.info(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 删除驳回数据
     *
     * @param spNumbers 审批单编号集合
     * @param modelId 模型id
     */
    public void deleteRejectDataBySpNumbers(Set<String> spNumbers, Long modelId) {
        // Deletes the apply bills generated from these approval numbers in the model, except those
        // in STORAGE status. Then it deletes every reject log row for the numbers within the
        // model.
        QFilter filter = new QFilter("srcbillnumber", "in", spNumbers);
        filter.and("model", "=", modelId);
        filter.and("billstatus", "!=", AppBillStatusEnum.STORAGE.getNumber());
        DeleteServiceHelper.delete("eb_bgapplybill", filter.toArray());

        QFilter filter11 = new QFilter("spbillnumber", "in", spNumbers);
        filter11.and("model", "=", modelId);
        DeleteServiceHelper.delete("eb_billrejectlog", filter11.toArray());
    }
}
