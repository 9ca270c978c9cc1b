/*
 * Drives the display page of a central approval bill: it keeps one approver at a time on a bill
 * through shared mutex records, runs the approve-submit path, and fills showInfo with approval
 * configs, view status and dimension member ranges. When opened from the approval list, checkMutex
 * either registers the current user as holder of the bill or marks the page view-only. The
 * "auditpass" submit re-checks that record, saves the bill page, optionally runs the cross-check,
 * then releases the record and stores the current node. Closing or releasing the page removes the
 * record again. State is passed between these steps through page-cache keys "billPageId", "id",
 * "curNodeMutex" and "applyshowinfo".
 */
package kd.epm.eb.formplugin.centralapproval;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.centralapproval.ShowInfoCreateUtil;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;
import kd.epm.eb.common.centralapproval.ApproveAdjustDimEntry;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.MutexLockInfo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.applybill.util.BgApplyLockUtils;
import kd.epm.eb.formplugin.applybill.util.BgApplyMutexPojo;
import kd.epm.eb.formplugin.approveBill.CommitExaminCheck;

import org.apache.commons.collections4.CollectionUtils;

public class CentralAppBillShowPlugin extends BaseAppBillShowPlugin {
    private static final Log log = LogFactory.getLog(AbstractListPlugin.class);
    @Override
    public void initialize() {
        super.initialize();
        IFormView parentView=getView().getParentView();
        // Only when opened from the approval list is panel flexpanelap6 hidden on the parent view;
        // sendFormAction pushes that change to the parent page, which would otherwise not refresh.
        if(isFromApproveList()){
            parentView.setVisible(false,"flexpanelap6");
            getView().sendFormAction(parentView);
        }
        addClickListeners("selectchain");
    }

    public void loadData(LoadDataEventArgs e){
        // Hides flexpanelap each time data is loaded.
        getView().setVisible(false, "flexpanelap");
    }

    @Override
    protected BaseShowParameter getBaseShowParameter() {
        // The page id is cached here so that beforeDoOperation can later find the bill view with
        // getOrCacheBillPageId(null).
        BaseShowParameter baseShowParameter = super.getBaseShowParameter();
        //单据开启页面id
        getOrCacheBillPageId(baseShowParameter.getPageId());
        return baseShowParameter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        //关闭的时候同时释放单据锁
        if ("close".equals(evt.getActionId())) {
            // Only the "close" action frees the bill lock here; pageRelease covers the other ways
            // the page goes away.
            ReleaseLock();
        }
    }

    /**
     * Removes the bill's mutex records only if one of them was taken by this session, meaning the
     * user id, login IP, bill id and user name all match. A record held by another user is left in
     * place, so closing a view-only page cannot unlock someone else's work. The removal is by bill
     * id, so a match drops every record stored for that bill.
     */
    private void ReleaseLock (){
        ArrayList<String> stringArrayList = new ArrayList<>();
        stringArrayList.add(getApproveBill().getId().toString());
        String userId=getUserId().toString();
        String loginIP=RequestContext.getOrCreate().getLoginIP();
        String billId = getApproveBill().getId().toString();
        String name = UserServiceHelper.getCurrentUser("name").getString("name");

        List<BgApplyMutexPojo> mutuallyExclusiveObject = BgApplyLockUtils.getMutuallyExclusiveObject(stringArrayList);
        if(mutuallyExclusiveObject.isEmpty()){
            return;
        }
        for (BgApplyMutexPojo bgApplyMutexPojo : mutuallyExclusiveObject) {
            if(bgApplyMutexPojo.getUserId().equals(userId)&&bgApplyMutexPojo.getUserIP().equals(loginIP)
                    &&bgApplyMutexPojo.getApprovalId().equals(billId)
                    &&bgApplyMutexPojo.getUserName().equals(name)){
                BgApplyLockUtils.removeMutuallyExclusiveObject(stringArrayList);
            }
        }
    }

    /**
     * Works as a getter and setter in one call: a non-null id is stored under "billPageId" and
     * returned, and null returns whatever was stored earlier. For example, caching "p1" and then
     * calling with null gives "p1". If nothing was ever cached, null is returned.
     */
    private String getOrCacheBillPageId(String billPageId) {
        if (billPageId == null) {
            billPageId = getPageCache().get("billPageId");
        } else {
            getPageCache().put("billPageId", billPageId);
        }
        return billPageId;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();

        // Every Donothing operation is blocked while the bill number has any reject log still in
        // reject status; the approve-specific checks below apply only to "auditpass".
        if(source instanceof Donothing) {
            String billNo = (String) this.getModel().getValue("billno");
            List<RejectLog> rejectLogs = RejectBillService.getInstance().listRejectLogBySpnumber(billNo);
            if (rejectLogs.stream().anyMatch(e -> e.getRejectStatus().equals(RejectStatusEnum.reject.getCode()))) {
                throw new KDBizException(ResManager.loadKDString("存在未处理的驳回单据。", "CentralAppBillShowPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
            String operateKey = ((Donothing) source).getOperateKey();

            // 勾稽审批-审批同意节点
            if (operateKey.equals("auditpass")) {
                // 勾稽审批-审批同意节点，依旧走勾稽校验拿到勾稽条件
                String examineCheckstatus = (String) this.getView().getFormShowParameter().getCustomParam("examineCheck");
                log.info("审批同意节点勾稽检查页面参数：" + examineCheckstatus);
                // The bill page is found by the cached page id. A null view means that page has
                // not finished loading, and the submit is cancelled in the else branch instead of
                // failing.
                IFormView formView = this.getView().getView(getOrCacheBillPageId(null));
                if (formView != null) {
                    ArrayList<String> stringArrayList = new ArrayList<>();
                    stringArrayList.add(getApproveBill().getId().toString());
                    //获取锁，再次检查同行审批的人
                    List<BgApplyMutexPojo> mutuallyExclusiveObject = BgApplyLockUtils.getMutuallyExclusiveObject(stringArrayList);
                    // Submit is allowed only when a mutex record exists for this bill and its
                    // first record belongs to this session; with no record, the page is treated as
                    // view-only.
                    if (mutuallyExclusiveObject == null || mutuallyExclusiveObject.size() == 0) {
                        throw new KDBizException(ResManager.loadKDString("提交失败。该单据为仅查看。", "CentralAppBillShowPlugin_5", "epm-eb-formplugin", new Object[0]));
                    } else if (!mutuallyExclusiveObject.get(0).getUserId().equals(String.valueOf(UserServiceHelper.getCurrentUserId())) &&
                            !mutuallyExclusiveObject.get(0).getUserId().equals(RequestContext.getOrCreate().getLoginIP())) {
                        throw new KDBizException(ResManager.loadKDString("提交失败。该单据为仅查看。", "CentralAppBillShowPlugin_5", "epm-eb-formplugin", new Object[0]));
                    }
                    // The flag is set by checkMutex when another user already held the bill as
                    // this page opened, so that user stays view-only even if a record now exists.
                    if(isCurNodeMutex()){
                        throw new KDBizException(ResManager.loadKDString("提交失败。该单据为仅查看。", "CentralAppBillShowPlugin_5", "epm-eb-formplugin", new Object[0]));
                    }
                    // The bill page is saved before the cross-check, so the check runs on the data
                    // just entered; a failed save cancels the submit and keeps the
                    // lock.
                    OperationResult operationResult = formView.invokeOperation("save");
                    // Any failed save cancels, whether or not it returns a message.
                    if (!operationResult.isSuccess()) {
                        args.setCancel(true);
                        args.setCancelMessage(ResManager.loadResFormat("提交失败：%1。", "CentralAppBillShowPlugin_6", "epm-eb-formplugin", new Object[]{operationResult.getMessage()}));
                        return;
                    } else {
                        // 勾稽检查
                        if (StringUtils.isNotEmpty(examineCheckstatus) && "true".equals(examineCheckstatus)) {
                            // The bill is reloaded from storage after the save so the cross-check
                            // sees the persisted rows. The show info is rebuilt from the JSON
                            // cached under "applyshowinfo".
                            DynamicObject dynamicObject_sp = BusinessDataServiceHelper.loadSingle(getModel().getValue("id"), "eb_centralappbill");
                            String cacheshowinfo = this.getView().getPageCache().get("applyshowinfo");
                            CentralAppShowInfo showInfo = SerializationUtils.fromJsonString(cacheshowinfo, CentralAppShowInfo.class);
                            CommitExaminCheck bgApplyExaminCheck = new CommitExaminCheck();
                            boolean examineCheck = bgApplyExaminCheck.examineCheck2(Lists.newArrayList(dynamicObject_sp), this.getView(), getBillShowType(), showInfo);
                            if (!examineCheck) {
                                // 勾稽不通过，停留在原节点
                                throw new KDBizException(ResManager.loadKDString("勾稽校验不通过，请勿提交。", "CentralAppBillShowPlugin_9", "epm-eb-formplugin", new Object[0]));
                            }

                        }
                        //释放锁
                        ReleaseLock();
                        // 保存当前节点到审批单
                        this.saveCurNodeToApproveBill();
                    }
                } else {
                    args.setCancel(true);
                    args.setCancelMessage(ResManager.loadKDString("页面加载中，请稍后提交。", "CentralAppBillShowPlugin_3", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Writes the current node both to the form's "curnode" field and to the approve bill, then
     * persists the bill, so the node moved to on approval is recorded before the operation
     * continues.
     */
    private void saveCurNodeToApproveBill(){
        ApproveBill approveBill = getCurApproveBill();
        String curNode = getCurNode();
        this.getModel().setValue("curnode", curNode); // 当前节点
        approveBill.setCurNode(curNode);
        ApproveBillUtil.getInstance().save(Collections.singletonList(approveBill));
    }


    @Override
    protected String getBillShowType(){
        // A bill with a positive parentid is always shown as the collect-audit type. Otherwise the
        // type comes from the entries of centralapprptentity, which are converted even when the
        // parent branch does not use them.
        DynamicObjectCollection entities = getModel().getEntryEntity("centralapprptentity");
        List<ApproveBillEntry> approveBillEntries = ApproveBillUtil.getInstance().createApproveBillEntries(entities);
        Long parentid = (Long) getModel().getValue("parentid");
        if (parentid != null && parentid > 0) {
            return ApplyBillType.COLLECYAUDIT.getNumber();//审批表单
        } else  {
            return CentralAppBillService.getInstance().getAuditBillType(approveBillEntries);
        }
    }


    @Override
    protected void filterDataByAproveType() {
        super.filterDataByAproveType();
        String centralAppPlan=null;
        String billShowStatus = "notApprove";
        ApproveBill approveBill = getApproveBill();
        //初始化审批单得审批信息 主要是初始化审批单的详细信息
        List<ApproveBillConfig> approveBillConfigs = getApproveBillConfigs(approveBill);
        if (isFromApproveList()) {
            //如果是从审批列表进来的，则判断是否仅查看
            Object onlyView = getView().getFormShowParameter().getCustomParam("onlyView");
            if (onlyView != null && !"true".equals(onlyView.toString())) {
                billShowStatus = "inApprove";
            }
            centralAppPlan = (String)getView().getFormShowParameter().getCustomParam("AdjdimPlan");

        }

        showInfo.setBillShowStatus(billShowStatus);
        showInfo.setApproveBillConfigs(approveBillConfigs);
        showInfo.setAdjustDimensionNumber(centralAppPlan);
        // Called for its side effect of setting showInfo's dimension member ranges; the return
        // value is always null.
        getAjdimPlanNumber(centralAppPlan);
        // A main bill gets an empty config list, so templates are set only for sub-bills.
        if(!approveBillConfigs.isEmpty()){
            showInfo.setTemplates(approveBillConfigs.stream().map(s -> s.getTemplateId()).collect(Collectors.toSet()));
        }

        //设置驳回节点
        String curNode = getCurNode();
        // The reject node is set to the current node, so a rejection from this page refers back to
        // the node being viewed.
        String currentNodeName = getCurrentName();
        showInfo.setRejectNode(curNode);
        showInfo.setRejectNodeName(currentNodeName);
    }


    /**
     * Loads the adjustment-dimension plans of the bill's model and turns each into an ApprovePlan
     * listing the dimension number, level, type, org field and member ids of each dimension entry.
     * With no plan parameter, the model's default plans are used (isdefaulte = true). Otherwise
     * the numbers are split on commas after trimming only the whole string, so "A, B" yields "A"
     * and " B", and " B" will not match a plan number "B".
     */
    private String getAjdimPlanNumber(String centralAppPlan) {
        //批量查询
        List<ApprovePlan> result = new ArrayList<>(16);
        Long  modelId=approveBill.getModel();
        approveBill.getParentId();
        QFilter modelfilter = new QFilter("model", "=", modelId);
        log.info("fananNumber:" + centralAppPlan);
        //是否禁止下钻数据范围
        Boolean isjsutView=false;
        Map<Object, DynamicObject> approvePlanObjs = null;
        if (centralAppPlan == null) {
            DefaultAdjustingdimensionsTool.returnDefault(modelId);
            QFilter isdefaultefilter = new QFilter("isdefaulte", "=", true);
            //查询默认的设置方案
            approvePlanObjs = queryAdjust(modelfilter.and(isdefaultefilter));
        } else {
            Set<String> plans = new HashSet<>(Arrays.asList(centralAppPlan.trim().split(",")));
            QFilter numberfilter = new QFilter("number", "in", plans);
            approvePlanObjs = queryAdjust(modelfilter.and(numberfilter));
        }

        // An empty query result gives an empty plan list, which is still passed to
        // getAppDimMemLevel.
        for (Map.Entry<Object, DynamicObject> entry : approvePlanObjs.entrySet()) {
            ApprovePlan approvePlan = new ApprovePlan();

            DynamicObject value = entry.getValue();

            List<ApproveAdjustDimEntry> appDimMemLevel = new ArrayList<>(16);
            DynamicObjectCollection adjdimentryentity = value.getDynamicObjectCollection("eb_adjustdimensionentity");
            if(CollectionUtils.isNotEmpty(adjdimentryentity)){

                for (DynamicObject dynamicObject : adjdimentryentity) {
                    ApproveAdjustDimEntry approveAdjustDimEntry = new ApproveAdjustDimEntry();
                    DynamicObject dimensionid = dynamicObject.getDynamicObject("dimension");
                    if(dimensionid!=null){
                        String dimNum = dimensionid.getString("number");
                        approveAdjustDimEntry.setDimNumber(dimNum);
                    }

                    String dimmemlevel = dynamicObject.getString("dimmemlevel");
                    String type = dynamicObject.getString("type");
                    String orgreferencefield = dynamicObject.getString("orgreferencefield");
                    ApproveAdjDimTypeEnum.RangeTypeEnum typeByValue = ApproveAdjDimTypeEnum.RangeTypeEnum.getTypeByValue(type);
                    approveAdjustDimEntry.setLevel(dimmemlevel);
                    approveAdjustDimEntry.setEntityField(orgreferencefield);
                    approveAdjustDimEntry.setType(typeByValue);
                    Object dimsidw = dynamicObject.get("dimsid");
                    // isjsutView is always false here, so members are filled whenever dimsid is
                    // non-empty. Only the JSON keys are used: {"101":…, "202":…} gives members
                    // {101, 202}. A non-numeric key makes Long.parseLong throw.
                    if (dimsidw!=null&&!dimsidw.equals("")&&!isjsutView){
                        JSONObject jsonObject = JSONObject.parseObject(dimsidw.toString());
                        Set<Long> members = new HashSet<>(16);
                        long[] membersa = jsonObject.entrySet().stream()
                                .mapToLong(tmp -> Long.parseLong(tmp.getKey())).toArray();
                        for (long l : membersa) {
                            Long membersid = l;
                            members.add(membersid);
                        }
                        approveAdjustDimEntry.setMembers(members);
                    }
                    appDimMemLevel.add(approveAdjustDimEntry);
                }
            }
            approvePlan.setAppDimMemLevel(appDimMemLevel);
            result.add(approvePlan);
        }
        //根据审批方案获取各维度的成员范围
        Map<String,Set<Long>> appDimMemLevel=ShowInfoCreateUtil.getInstance().getAppDimMemLevel(showInfo,approveBill,result);
        showInfo.setAppDimMemLevel(appDimMemLevel);
        return null;
    }

    private Map<Object, DynamicObject> queryAdjust(QFilter filter) {
        // The result maps primary key to plan object; only the values are used by the caller.
        Map<Object, DynamicObject> approvePlanObjs = BusinessDataServiceHelper.loadFromCache("eb_adjustdimension", filter.toArray());
        return approvePlanObjs;
    }

    /**
     * A bill with parentId null or 0 is a main bill and gets no node configs, because the main
     * bill does not separate by node. A sub-bill gets all of its approveconfig entries, which it
     * uses as its current-node configuration.
     */
    private List<ApproveBillConfig> getApproveBillConfigs(ApproveBill approveBill) {
        //主子结构审批的审批数据，不一样，父子审批单只要显示当前节点配置，主单不区分节点，
        Long parentId = approveBill.getParentId();

        List<ApproveBillConfig> configs = new ArrayList<>(16);
        showInfo.setHasSubChildren(approveBill.isHasSubitems());
        if (parentId == null || parentId == 0) {
            showInfo.setMainBill(true);
        } else {
            configs.addAll(approveBill.getApproveconfig());
            showInfo.setMainBill(false);
        }


        return configs;
    }


    @Override
    protected void filterDataByPerm() {
        // Permission filtering is delegated entirely, using the model id and permission type of
        // this page.
        ShowInfoCreateUtil.getInstance().filterDataByPerm(showInfo, getModelId(),getPermType());
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("selectchain".equals(key)) {
            Object billNo = this.getModel().getValue("billno");
            if(billNo==null){
                this.getView().showTipNotification("billNo input is empty!");
                return;
            }
            Long modelId = getModelId();
            if(modelId == 0){
                this.getView().showTipNotification("model input is empty!");
                return;
            }

            CentralAppChain centralAppChainByBills = CentralAppBillService.getInstance().getCentralAppChainByBills(billNo.toString(),modelId);
            List<List<String>> centralAppChains = CentralAppBillService.getInstance().getCentralAppChains(centralAppChainByBills);
            this.getView().showTipNotification("CentralAppChain: " + SerializationUtils.toJsonString(centralAppChainByBills) + "\nChainList: " + SerializationUtils.toJsonString(centralAppChains));
        }
    }

    @Override
    protected void setApproveInfo() {
        // Approval info is built from the current approve bill straight into showInfo.
        ShowInfoCreateUtil.getInstance().initApproveInfo(getApproveBill(), showInfo);
    }


    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // 同行锁拦截
        String key = this.getPageCache().get("id");
        if (key != null) {
            BgApplyLockUtils.removeMutuallyExclusiveObject(Collections.singletonList(key));
        }
        releaseMutex();
    }

    @Override
    protected void checkMutex() {
        //从审批列表进入时设置同行锁
        if(isFromApproveList()) {
            Long userId = getUserId();
            String loginIP = RequestContext.getOrCreate().getLoginIP();
            //审批单id
            String Keys = getApproveBill().getId().toString();
            // 操作前，上锁
            BgApplyLockUtils.lock(Keys, () -> {
                String returnVerificationInformation = BgApplyLockUtils.returnVerificationInformation(new ArrayList<>(Collections.singleton(Keys)));
                if (returnVerificationInformation != null) {
                    getView().showTipNotification(returnVerificationInformation);
                    showInfo.setBillShowStatus("notApprove");
                    cacheCurNodeMutex();
                } else {
                    // 加锁信息
                    ArrayList<BgApplyMutexPojo> bgApplyMutexPojos = new ArrayList<>();
                    BgApplyMutexPojo bgApplyMutexPojo = new BgApplyMutexPojo();
                    bgApplyMutexPojo.setUserId(userId.toString());
                    bgApplyMutexPojo.setUserIP(loginIP);
                    bgApplyMutexPojo.setApprovalId(getApproveBill().getId().toString());
                    bgApplyMutexPojo.setUserName(UserServiceHelper.getCurrentUser("name").getString("name"));
                    bgApplyMutexPojos.add(bgApplyMutexPojo);
                    BgApplyLockUtils.setMutuallyExclusiveObject(bgApplyMutexPojos);
                    this.getView().getPageCache().put("id", Keys);
                }
            });
        }

    }

    private void cacheCurNodeMutex() {
        // Marks this page as view-only because of another holder; beforeDoOperation reads this
        // flag to reject submit.
        this.getPageCache().put("curNodeMutex", "true");
    }
    // 是否当前节点还被锁
    private boolean isCurNodeMutex() {
        // 当前客户端缓存
        String curNodeMutex = this.getPageCache().get("curNodeMutex");
        // True only when the cached value is exactly "true"; a missing key gives false.
        return !StringUtils.isEmpty(curNodeMutex) && "true".equals(curNodeMutex);
    }

    private void clearCurNodeMutexCache() {
        // Clearing on release keeps a stale view-only flag from surviving in the page cache.
        this.getPageCache().remove("curNodeMutex");
    }

    /**
     * Frees the current node's mutex only when the stored lock info has a bill number, node,
     * unique key and a non-zero user id; incomplete info is skipped without error.
     */
    private void releaseMutex() {
        clearCurNodeMutexCache();
        MutexLockInfo curMutex = getCurMutex();
        if(curMutex==null){
            return;
        }
        String billNo = curMutex.getBillNo();
        String curNode = curMutex.getCurNode();
        String uniqueKey = curMutex.getUniqueKey();
        Long userId = curMutex.getUserId();
        if(!(billNo == null || curNode == null || uniqueKey == null || userId == null || userId == 0L)){
            //说明是当前节点
          ApproveBillUtil.getInstance().releaseMutex(billNo,curNode,userId,uniqueKey);
        }
    }



}
