package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant,
        HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage , ICustomStatusTabAp, ApproveBillEditSupport {

    protected AbstractReportPlugin abstractReportPlugin = null;

    /**
     * Buttons hidden when an approval bill is opened in reject or save status; "commit" may be
     * shown again afterwards.
     */
    private static final String[] BTNKEY_STATUS_REJECT = new String[]{"commit", "flexpanelap5", "batch_commit",
            "submits1", "addrow", "drillthrough", "btn_import_data", "btn_export_template"};

    /**
     * Buttons hidden when an approval bill is opened in any other status; "cancelcommit"
     * visibility is set again right after.
     */
    private static final String[] BTNKEY_STATUS_NOTREJECT = new String[]{"flexpanelap5", "batch_commit", "submits1", "addrow",
            "drillthrough", "btn_import_data", "btn_export_template", "examine_check", "commit", "approved", "cancelcommit",  "delattachement", "submits","currency_convert"};

    private TabManager taskTabManager = null;

    private Long modelId = 0L;

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // In admin mode the helper may take over the click, and then no link action runs.
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
            return;
        }
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();
        switch (key) {
            case "ls_reportname": {
                Object processid = this.getModel().getValue("ls_taskprocessid", rowIndex);
                if (processid != null) {
                    this.cacheSubmitInfo(rowIndex);
                    this.openReportPage(processid.toString());
                }
                break;
            }
            case "ls_assigner": {
                Object userId = this.getModel().getValue("ls_assignerid", rowIndex);
                if (userId != null) {
                    this.openUserPage(userId.toString());
                }
                break;
            }
            case "ls_executablecount":
            case "ls_completedcount": {
                List<QFilter> qFilters = new ArrayList<>(16);
                Object templateid = this.getModel().getValue("ls_reportid", rowIndex);
                Object taskId = this.getModel().getValue("ls_taskid", rowIndex);
                Object orgId = this.getModel().getValue("ls_orgid", rowIndex);
                // The completed link lists only completed processes, and the executable link lists
                // every other state.
                if ("ls_completedcount".equals(key)) {
                    qFilters.add(new QFilter("state", "=", BgTaskStateEnum.COMPLETED.getNumber()));
                }
                if ("ls_executablecount".equals(key)) {
                    qFilters.add(new QFilter("state", "!=", BgTaskStateEnum.COMPLETED.getNumber()));
                }
                // The task id cached for the page takes precedence over the task id of the clicked
                // row.
                if (getPageCache().get("current_task") != null) {
                    qFilters.add(new QFilter("task", "=", IDUtils.toLong(getPageCache().get("current_task"))));
                } else {
                    if (taskId != null) {
                        qFilters.add(new QFilter("task", "=", IDUtils.toLong(taskId)));
                    }
                }
                // An org id of 0 means no org restriction, so the org filter is skipped.
                if (!Objects.equals(orgId, 0L)) {
                    qFilters.add(new QFilter("org", "=", IDUtils.toLong(orgId)));
                }
                if (getPageCache().get("current_taskp") != null) {
                    //当前报表任务页签
                    qFilters.add(new QFilter("task.tasklist.id", "=", IDUtils.toLong(getPageCache().get("current_taskp"))));
                }
                if(templateid != null) {
                    qFilters.add(new QFilter("template.id", "=", IDUtils.toLong(templateid)));
                }
                
                // Supervisors see processes they supervise; everyone else sees processes where
                // they are an executor.
                if(isSupervisorView()) {
                	qFilters.add(new QFilter("entryentity.supervisor", "=", this.getUserId()));
                } else {
                	qFilters.add(new QFilter("executors.fbasedataid_id", "=", this.getUserId()));
                }
                openSubmitDetailPage(qFilters);
                break;
            }
            case "splitbills":
                //校验是否有查看集中审批报表权限
                RptPluginCommonLogic.getInstance(this).checkPerm("btn_viewcentralreport_l",this.getView().getFormShowParameter().getFormId());
                // The process id comes from the focused row of "entryentity", not from the clicked
                // row index, and must be a Long.
                Long processId = (Long) getFocusEntryValue("entryentity", "reportprocess", "id");
                Long billId = ApproveUtils.getInstance().getProcessRefMainApproveBillId(processId);
                // A null or 0 bill id means the process has no main approval bill, so nothing is
                // opened.
                if (billId != null && billId != 0L) {
                    Map<Long, Long> approveMap = new HashMap<>(16);
                    approveMap.put(processId, billId);
                    CentralOptimization.getInstance().openCentralApproveList(this.getView(), getModelId(), approveMap, getPluginName(), true);
                }
                break;
            default:
                break;
        }
    }

    public void cleanVirtualReportProcess() {
        // The cache key combines the current report id, "lastselect_" and the entity dimension
        // number, so it only clears the last selection for the current report.
        getPageCache().remove(getPageCache().get("current_report_id") + "lastselect_" + SysDimensionEnum.Entity.getNumber());
    }

    public void openReportPage(String processid) {
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        List<TreeNode> allnodes = TreeSearchUtil.getNodeList(root);
        // Nodes match when their "pia" value contains the process id as a substring; the first
        // match in list order is opened.
        List<TreeNode> nodes = allnodes.stream().filter(e -> {
            if (e.getData() != null && e.getData() instanceof Map) {
                Map dataMap = (Map) e.getData();
                return dataMap.containsKey("pia") && dataMap.get("pia").toString().contains(processid);
            }
            return false;
        }).collect(Collectors.toList());

        if (nodes != null && !nodes.isEmpty()) {
            this.cleanVirtualReportProcess();
            // This flag is written before the click is fired so it is already in the cache while
            // the click is handled.
            getPageCache().put("needCheckSelect", "false");
            TreeView tree = ((TreeView) this.getControl("tasktree"));
            // The node is focused first and then clicked so the report opens with the tree
            // highlight in place.
            tree.focusNode(TreeNodeUtils.getBaseClone(nodes.get(0)));
            tree.treeNodeClick(root.getId(), nodes.get(0).getId());
        }
    }

    private void showModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(this.getModelSign())).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        // Only models returned for the user's tasks can be picked; the filter is added to the list
        // taken from the model field.
        qFilterList.add(new QFilter("id", "in", getModelIdsByTasks()));
        if (listShowParameter.getCustomParams() != null) {
            // The custom parameter stops the default list filter from being added on top of these
            // filters.
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
        }

        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    protected void showConfirmWithCancel(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener(callBackId, this));
    }


    public String getSpreadKey() {
        return "report";
    }

    public String getModelSign() {
        return "model";
    }

    public boolean isReportNode() {
        return this.getPageCache().get("current_rpt") != null;
    }

    protected boolean isModified() {

        if (isReportNode()) {
            try {
                AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
                if (abstractReportPlugin == null) {
                    return false;
                }

                return abstractReportPlugin.isModified();
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
                return false;
            }

        }

        return false;
    }

    /**
     * Loaded lazily: the instance is restored from the page cache when present, otherwise a new
     * empty manager is created.
     */
    public TabManager getTaskTabManager() {
        if (this.taskTabManager != null) {
            return this.taskTabManager;
        }

        String str = this.getPageCache().get("TASKTAB_MANAGER_CACHEKEY");
        if (StringUtils.isNotEmpty(str)) {
            this.taskTabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(str);
        } else {
            this.taskTabManager = new TabManager();
        }

        return this.taskTabManager;
    }

    /**
     * Changes to the tab manager outlast the current request only after this writes the serialized
     * form back to the page cache.
     */
    protected void cacheTaskTabManager() {
        if (this.taskTabManager != null) {
            this.getPageCache().put("TASKTAB_MANAGER_CACHEKEY", ObjectSerialUtil.toByteSerialized(taskTabManager));
        }
    }

    private String getCacheCurrentNodeID() {
        return this.getPageCache().get("current_node_id");
    }

    private boolean isClickedTheSameNode(TreeNodeEvent evt) {
        // Compares the clicked node id with the id cached for the current node, so a missing cache
        // entry never matches.
        return evt.getNodeId().toString().equals(this.getCacheCurrentNodeID());
    }

    private void setStatus(Object showtype) {
        try {
            String status = showtype.toString();
            // "pendingnum" caches the states "0,7" and "submitnum" caches "3,5". Any other value
            // selects all, and the cached state is left as it was.
            if ("pendingnum".equals(status)) {
                statusNumberClick("notsubmittednum");
                getPageCache().put("state", "0,7");
            } else if ("submitnum".equals(status)) {
                statusNumberClick("submittednum");
                getPageCache().put("state", "3,5");
            } else {
                statusNumberClick("allnum");
            }
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    private Long getReportProcessId() {
        return IDUtils.toLong(getPageCache().get("current_report_id"));
    }

    private void setCellTag(Object backData) {
        if (backData != null) {
            // The callback data must be a Base64 string of a serialized map holding "memberskey"
            // and "remark"; any other type fails the cast.
            Map<String, Object> data = (Map) SerializationUtils.deSerializeFromBase64((String) backData);
            String memberskey = (String) data.get("memberskey");
            String remark = (String) data.get("remark");
            if (!StringUtils.isEmpty(memberskey)) {
                getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            }
        } else {
            String memberskey = getPageCache().get("memberskey");
            if (StringUtils.isNotEmpty(memberskey)) {
                Long reportProcessId = getReportProcessId();
                if (notEmpty(reportProcessId)) {
                    Long modelId = this.getModelId();
                    QFilter filter = new QFilter("modelid", "=", modelId);
                    filter.and(new QFilter("reportprocess", "=", reportProcessId));
                    filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
                    // Only the single most recently modified cell attachment of this report
                    // process is fetched. If it belongs to a different cell, the filter below
                    // finds nothing and no tag changes.
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment", "id,memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc", 1);
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {//刷新单元格批注标记
                        Iterator<DynamicObject> iterator = dynamicObjects.stream().filter(e -> e.getString("memberskey") != null && e.getString("memberskey").equals(memberskey)).iterator();
                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String memberskey1 = next.getString("memberskey");
                            // The tag is cleared only when the attachment has neither a remark nor
                            // any files left.
                            if (StringUtils.isEmpty(remark) && attachmentcount == 0) {
                                getReportProcessPlugin().refreCellTags(memberskey1, "", false);
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isApproveBill() {
        boolean flag = false;
        String idstr = (String) getView().getFormShowParameter().getCustomParam("approveBill");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(idstr)) {
            flag = true;
            // Side effect: every positive check writes "isApproveBill" to the page cache, and
            // nothing here clears it.
            this.getPageCache().put("isApproveBill", "1");
        }
        return flag;
    }

    private boolean isFromRelationGraph() {
        String idstr = (String) getView().getFormShowParameter().getCustomParam("relationGraph");
        return StringUtils.isNotEmpty(idstr);
    }

    /**
     * 判断该页是否通过超链接打开
     */
    private boolean isFromHyperLink(Long processId){
        String s = this.getPageCache().get("openByHyperLink_" + processId);
        return StringUtils.isNotEmpty(s);
    }

    //判断是否是中央审批传递过来进行中的单据
    private boolean isInProcessApproveBill() {
        String param = (String) this.getCustomFormParam("approveBill");
        if (notEmpty(param)) {
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            if (approveBillInfo != null) {
                // Any status other than save counts as in process.
                return !ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus());
            }
        }
        return false;
    }

    private String getBillStatus() {
        ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
            return approveBillInfo.getBillStatus();
        }

        // Non-central case: the approval bill is found through the report process's template,
        // entity, version, data type and period.
        Long reportProcessId = getReportProcessId();
        QFilter qFilter = new QFilter("id", "=", reportProcessId);
        DynamicObject reportprocess = QueryServiceHelper.queryOne("eb_reportprocess", "template,entity,version,datatype,period", qFilter.toArray());
        // With no report process, or no matching approval bill, the status falls back to the
        // "billstatus" form parameter and may be null.
        if (reportprocess == null) {
            return (String) getView().getFormShowParameter().getCustomParam("billstatus");
        }
        QFilter approveBillQFilter = new QFilter("entryentity.tempid", "=", reportprocess.getLong("template"));
        approveBillQFilter.and("eborgid", "=", reportprocess.getLong("entity"));
        approveBillQFilter.and("dim_version", "=", reportprocess.getLong("version"));
        approveBillQFilter.and("dim_datatype", "=", reportprocess.getLong("datatype"));
        approveBillQFilter.and("dim_period", "=", reportprocess.getLong("period"));
        DynamicObject approvebill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", approveBillQFilter.toArray());
        if (approvebill != null) {
            return approvebill.getString("billstatus");
        } else {
            return (String) getView().getFormShowParameter().getCustomParam("billstatus");
        }
    }

    private void setVisibleAndEnable() {
        String billStatus = getBillStatus();

        if (isApproveBill()) {


            if (StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber())
                    || StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber())) {
                this.getView().setVisible(Boolean.FALSE, BTNKEY_STATUS_REJECT);
                //中央审批打开
                ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(getReportProcessId(), this.getApproveBillInfo());
                // When no approval bill exists yet, or the existing one is rejected, commit is
                // shown again after the bulk hide above.
                if (ApproveBillExistInfo.EMPTY == existApproveBill || ApproveBillExistInfo.REJECT == existApproveBill) {
                    this.getView().setVisible(true, "commit");
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, BTNKEY_STATUS_NOTREJECT);
                // Cancel commit stays hidden when the page was opened from the workflow app.
                this.getView().setVisible(!ApproveUtils.getInstance().isFromWfApp(this.getView()), "cancelcommit");

            }

            this.getView().setVisible(Boolean.FALSE, "modelswitch");

            this.getView().setVisible(Boolean.FALSE, "orgcommit", "orgbatchcommit");

            this.getView().setVisible(false, "lab_tasktransfer");//隐藏任务转移按钮

        }

        // In submit or audit status, import stays disabled and export enabled, even when the
        // buttons were hidden for an approval bill.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(billStatus) && (ApproveBillStatus.SUBMIT.getNumber().equalsIgnoreCase(billStatus) || ApproveBillStatus.AUDIT.getNumber().equalsIgnoreCase(billStatus))) {
            if (!isApproveBill()) {
                this.getView().setVisible(Boolean.TRUE, "btn_import_data","btn_export_template");
            }
            getView().setEnable(Boolean.FALSE, "btn_import_data");getView().setEnable(Boolean.TRUE, "btn_export_template");
        }

        // This block runs last so that, for central bills, it overrides the import and export
        // visibility set by the status block above.
        if (this.isCentralBill()) {//中央审批
            this.getView().setVisible(CentralOptimization.getInstance().isFromCentralList(this.getView()) && !CentralOptimization.getInstance().isCentralOpenAll(this.getView()), "btn_tolist");
            this.getView().setVisible(false, "btn_import_data","btn_export_template");
        }
    }

    private void setVisibleAndEnableByRelationGraph() {
        // Opened from the relation graph, the page is view-only: every edit, submit and import
        // button is hidden.
        if (isFromRelationGraph()) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap5", "batch_commit", "submits1", "commit", "cancelcommit",
                    "approved", "submits", "examine_check", "currency_convert", "addrow", "drillthrough",
                    "btn_import_data", "btn_export_template");
            this.getView().setVisible(Boolean.FALSE, "modelswitch");
        }
    }

    private void setVisibleAndEnableByMag() {
        String approveBill = (String) getView().getFormShowParameter().getCustomParam("approveBill");
        // Value "2" of the approval bill parameter hides the task toolbar, org commit buttons and
        // model switch.
        if (!StringUtil.isEmptyString(approveBill) && "2".equals(approveBill)) {
            this.getView().setVisible(Boolean.FALSE, "tasktool1");

            this.getView().setVisible(Boolean.FALSE, "orgcommit", "orgbatchcommit");

            this.getView().setVisible(Boolean.FALSE, "modelswitch");
        }
    }

    private boolean canSaveReport() {
        // Any of these read-only conditions blocks saving before approval status is looked at.
        if (isSupervisorView() || "true".equals(getPageCache().get("lockedbymutex"))
                || BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(getPageCache().get("current_task")))
                || isFromRelationGraph()
                || isReadonly()
        || isRptReadonly()) {
            return false;
        }

        if (isApproveBill()) {

            ApproveBillInfo approveBillInfo = this.getApproveBillInfo();

            RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getReportProcessId(), approveBillInfo);
            // Without a reject status for this process, only the current auditor may save.
            if (processRejectStatus == null) {
                return currentUserIsAuditor();
            }
            boolean approveEditNoLeaf = CommonUtils.approveEditNoLeafCell(modelId);
            // Saving is allowed when the reject status permits editing, when the model allows
            // editing non-leaf cells, or while the bill is still in save status.
            return processRejectStatus.getCanEdit() || approveEditNoLeaf || (approveBillInfo != null && ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus()));
        } else {
            ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(getReportProcessId(), this.getApproveBillInfo());
            // Outside approval bills, saving is allowed only when the helper reports value 0 for
            // the existing approval bill.
            return existApproveBill.getValue() == 0;
        }

    }

    private String getCurAuditNodeName() {
        String nodeName = (String) getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
        // An empty node name is returned as null.
        if (StringUtils.isNotEmpty(nodeName)) {
            return nodeName;
        }
        return null;
    }

    private boolean currentUserIsAuditor() {
        return RptPluginCommonLogic.getInstance(this).currentUserIsAuditor();
    }

}
