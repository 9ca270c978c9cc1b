/*
 * Opens an approval display form for a loaded central approval bill and closes itself when that
 * form closes with the "close" action. After data loads it builds the shared show info from the
 * bill and runs the filter and mutex hooks. It then fills base data and hands the show info, the
 * workflow node number and name and any cached mutex to the form it opens. The filter, mutex,
 * approve-info and show-type steps do nothing here and are protected so subclasses can override
 * them; the bill is built once from the model's data entity and cached.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.EventObject;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.centralapproval.AppBillDataFilterService;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.centralapproval.ShowInfoCreateUtil;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.MutexLockInfo;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class BaseAppBillShowPlugin extends AbstractBillPlugIn {

    public final static Log log = LogFactory.getLog(CentralAppBillShowPlugin.class);

    /**
     * Filled first by initBaseShowInfo and later by beforeShowApprovePage, then serialized into
     * the page cache; being final, subclasses change its contents, not the reference.
     */
    protected final CentralAppShowInfo showInfo = new CentralAppShowInfo();

    /**
     * Lazy cache for getApproveBill; null until the first call.
     */
    protected ApproveBill approveBill = null;

    public BaseAppBillShowPlugin() {
    }

    /**
     * Show info is initialized before the filter and mutex hooks run, and the form is opened only
     * after all of them.
     */
    @Override
    public void afterLoadData(EventObject e) {
        initBaseShowInfo();
        filterData();   //根据审批类型和权限过滤数据
        checkMutex();
        showApprovePage();
    }

    protected void checkMutex() {

    }

    private void initBaseShowInfo() {
        ApproveBill approveBill = getApproveBill();
        ShowInfoCreateUtil.getInstance().initBaseShowInfo(showInfo, approveBill, null);
    }

    private void filterData() {
        filterDataByAproveType();
        filterDataByPerm();
    }

    protected void filterDataByAproveType() {

    }

    protected void filterDataByPerm() {

    }

    /**
     * Custom parameters are set after getBaseShowParameter has cached the show info; mutexInfo is
     * the raw JSON under "curMutex", or null when nothing was cached.
     */
    private void showApprovePage() {

        beforeShowApprovePage();
        BaseShowParameter showParameter = getBaseShowParameter();
        String curNode = getCurNode();
        String currentNodeName = getCurrentName();
        showParameter.setCustomParam("approveNodeNumber", curNode);
        showParameter.setCustomParam("approveNodeName", currentNodeName);
        showParameter.setCustomParam("mutexInfo", getPageCache().get("curMutex"));
        getView().showForm(showParameter);
    }

    /**
     * Returns an empty string when no "taskid" was passed, the task can't be found, or it has no
     * data object; otherwise the task's name.
     */
    protected String getCurrentName() {
        String name = "";
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskid");
        if (taskId != null) {
            TaskEntityImpl task = (TaskEntityImpl) WorkflowServiceHelper.findTaskById(taskId);
            if (task != null) {
                DynamicObject taskDyn = task.getDynamicObject();
                if (taskDyn != null) {
                    name = taskDyn.getString("name");
                }
            }
        }
        return name;
    }

    /**
     * Reads the same "curMutex" entry as showApprovePage, returning null for an empty or missing
     * value instead of parsing it.
     */
    protected MutexLockInfo getCurMutex() {
        String curMutex = getPageCache().get("curMutex");
        if (StringUtils.isEmpty(curMutex)) {
            return null;
        }
        return SerializationUtils.fromJsonString(curMutex, MutexLockInfo.class);

    }

    protected String getCurNode() {
        return (String) getView().getFormShowParameter().getCustomParam("CURNODE");
    }

    protected void beforeShowApprovePage() {
        ApproveBill approveBill = getApproveBill();
        ShowInfoCreateUtil.getInstance().initShowInfoBaseData(showInfo, approveBill);
        setApproveInfo();
    }

    protected void setApproveInfo() {

    }

    /**
     * Caches the show info as JSON under "applyshowinfo" before building the audit form parameter,
     * and registers the "close" callback that closedCallBack reacts to.
     */
    protected BaseShowParameter getBaseShowParameter() {
        getPageCache().put("applyshowinfo", SerializationUtils.toJsonString(showInfo));
        BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().openAuditForm(showInfo, getBillShowType(), true);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this,"close"));
        return baseShowParameter;
    }

    protected ApproveBill getApproveBill(){
        if (approveBill == null) {
            approveBill = getCurApproveBill();
        }
        return approveBill;
    }

    /**
     * Builds a new bill from the current data entity on each call; getApproveBill wraps it to
     * reuse one instance.
     */
    protected ApproveBill getCurApproveBill(){
        DynamicObject dataEntity = getModel().getDataEntity(true);
        return ApproveBillUtil.getInstance().createApproveBill(dataEntity);
    }

    /**
     * Asks the filter service which members of the given dimension the current user holds with the
     * given permission, within the given business models and the current model.
     */
    protected Set<Long> getDimMemInPerm(String dimNum, Set<Long> bizModels, DimMembPermType perm) {
        Long usrId = CentralAppBillService.getInstance().getUserId();
        return AppBillDataFilterService.getInstance().getDimMemInPerm(dimNum, bizModels, getModelId(), perm, usrId);
    }

    protected boolean isModelAdmin() {
        return CentralAppBillService.getInstance().isModelAdmin(getModelId());
    }

    /**
     * Only the "close" action, registered on the form opened by showApprovePage, closes this view;
     * other actions get just the base handling.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if ("close".equals(key)) {
            getView().close();
        }
    }

    protected String getBillShowType() {
        return "";
    }


    /**
     * Returns 0 rather than null when the bill has no model set.
     */
    protected Long getModelId() {
        DynamicObject modelObj = (DynamicObject)getModel().getValue("model");
        if (modelObj == null) {
            return 0L;
        }
        return modelObj.getLong("id");
    }

    protected Long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * No parent view counts as false; otherwise the parent's entity id must start with "wf".
     */
    protected boolean isFromApproveList() {
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return false;
        }
        String entityId = parentView.getEntityId();
        return entityId.startsWith("wf");
    }


    /**
     * Opening from the workflow list grants write permission on dimension members, anything else
     * read.
     */
    protected DimMembPermType getPermType() {
        return isFromApproveList() ? DimMembPermType.WRITE : DimMembPermType.READ;
    }



}
