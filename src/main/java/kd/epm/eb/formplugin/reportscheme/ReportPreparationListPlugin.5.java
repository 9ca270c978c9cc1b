package kd.epm.eb.formplugin.reportscheme;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReportOrg;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * List plugin for report preparation. closedCallBack dispatches on the action id of the closed
 * child form, and most branches forward to a helper or command. The two flags below are switched
 * off around programmatic updates so that listeners skip their usual reactions.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements  SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener,TreeNodeClickListener,
        IReportBySchemePlugin, IRptMutexSupport,FilterContainerInitListener, EntryGridBindDataListener, MainPage ,ApproveBillEditSupport
        , TreeNodeCheckListener{

    protected AbstractReportPlugin abstractReportPlugin = null;

    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

    /**
     * 是否调用选择方案和维度联动过滤
     */
    private boolean isNeedPropertyChange = true;
    /**
     * 单击行项的时候，不再次跟新报表功能操作条
     */
    private boolean isNeedTabSelect = true;

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        log.info("closedCallBack:{}", key);
        if ("modelclick".equals(key)) {
            if(evt.getReturnData() instanceof ListSelectedRowCollection){
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                if (returnData != null && returnData.size() > 0) {
                    Long modelId = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());
                    // The cached "modelid" still holds the previous model here, so this comparison
                    // must run before the cache is overwritten further down. An empty cache never
                    // equals the new id, so a first selection also clears the tab manager and the
                    // selection cache.
                    if (!modelId.toString().equals(getPageCache().get("modelid"))) {//模型变更
                        getRptPluginCommonLogic().clearTabManager();
                        clearSelectCache();
                    }
                    // Linked scheme and dimension filtering is suppressed while the search fields
                    // are emptied. The flag is restored right after so that later user edits react
                    // again.
                    isNeedPropertyChange = false;
                    setSearchValue(null, null, null,null,null);
                    isNeedPropertyChange = true;
                    getModel().setValue("model", modelId);
                    getPageCache().put("modelid", modelId.toString());
                    ((Label) getControl("modellabel")).setText(returnData.get(0).getName());
                    UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                    BgTaskExecuteHelper.hideExamineBtn(getView(), getModelId());
                    clearFilterConditionValue();

                    Tab lefttab = getControl("lefttab");
                    lefttab.activeTab("orgtab");
                    // "currentTab" is set to "orgtab" only while initPageData runs and is reset to
                    // an empty string afterwards. Code reading it therefore sees the org tab
                    // marker only during this initialisation.
                    getPageCache().put("currentTab", "orgtab");
                    // Unticking "orgallchilden" must not trigger the linked filtering, and the
                    // page cache copy is kept equal to the field value.
                    isNeedPropertyChange = false;
                    getModel().setValue("orgallchilden", false);
                    putOrgAllChildChkValue(false);
                    isNeedPropertyChange = true;
                    initPageData(true, true);
                    getPageCache().put("currentTab", "");
                    ReportHelper.setLongNameNumDisVisible(getModelId(), this.getView());
                }
            }
        } else if ("floatpasteupdate".equals(key) || "insertFloatRows".equals(key) || "customSort".equals(key)) {
            // 弹框报表粘贴后，触发刷新报表数据
            getReportProcessPlugin().closedCallBack(evt);
        } else if ("callback_upload_attchement".equals(key) || "currency_convert".equals(key) || "exportReport".equals(key)) {
            getRptPluginCommonLogic().closedCallBack(evt);

        }else if ("callback_upload_cell_attchement".equals(key)) {
            Object backData = evt.getReturnData();
            setCellTag(backData);
        }else if ("DIM_FORM_CLOSE".equals(key)) {
            Object res = evt.getReturnData();
            // The return data must be a Boolean when present. workFlowStatusChanged runs whether
            // or not a bill was created.
            if (res!=null && (boolean)res){
                // 创建成功 弹窗
                this.getView().showSuccessNotification(ResManager.loadKDString("审批单创建成功。", "BgTaskExecutePlugin_17",
                        "epm-eb-formplugin", new Object[0]));
            }
            workFlowStatusChanged();
        } else if ("importData".equals(key)) {
            handleImportCloseCallBack(evt);
        } else if ("refreshCell".equals(key)) {
            if (abstractReportPlugin != null) {
                clickRefresh();
            }
        } else if ("commit".equals(key)) {
            Object returnData = evt.getReturnData();
            afterCommitRpt(returnData);
        } else if ("closeTip".equals(key)){
            this.getView().close();
        } else if ("importDataCloseCallBack".equals(key)) {
            endImportDataCloseCallBack(evt);
        } else if ("exportReportList".equals(key)) {
            exportReportList(evt);
        } else if ("exportCloseCallBack".equals(key)){
            handleExportCloseCallBack(evt.getReturnData());
        } else if ("examineCheckReport".equals(key)){
            examineCheckReportCallBack(evt);
        } else if ("exportReportByOrg".equals(key)) {
            this.exportReportByOrg(evt);
        } else if ("callback_float_pagedim".equals(key)) {
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        } else if (StringUtils.equals(key, "examineCheckResult")) {
            String returnData = (String) evt.getReturnData();
            if (!"success".equals(returnData)) {
                return;
            }
            String currBill = (String) this.getPageCache().get("currBill");
            if (StringUtils.isEmpty(currBill)) {
                return;
            }
            ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
            if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
                //集中审批单不再检查，直接提交
                this.handleCommit("commit", true);
            } else {
                ApproveBillSubMitInfo bgmBill = SerializationUtils.fromJsonString(currBill,
                        ApproveBillSubMitInfo.class);
                CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, this.getView(),
                        "bgm_dimrangeselect", this);
            }
        } else if ("needCheckMetricNotNull".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData != null && "needCheckMetricNotNull".equals(returnData)) {
                this.handleCommit("needCheckMetricNotNull");
            }
        }else if ("btn_batchcancel".equals(key)) {//（审核单 ）撤回审核
            ApproveOptimization.getInstance().batchCancelBills(getView(),evt.getReturnData(),this.getPluginName());
        }else if ("OperationResult".equals(key)) {
            clickRefresh();
        }else if ("btn_batchapprove".equals(key)) {//（审核单 ）批量审批
            if (ApproveOptimization.getInstance().isApproveConfirm(evt.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("审批成功", "ReportPreparationListPlugin_46", "epm-eb-formplugin", new Object[0]));
                clickRefresh();
            }
        }else if ("btn_reject".equals(key)) { // 单据操作中的 驳回
            if (ApproveOptimization.getInstance().needRejectClose(evt.getReturnData())) {
                getView().returnDataToParent("rejectAndClosePage");
                getView().close();
            }
        }else if (key.startsWith("filter_")){
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        }else if ("btn_batchapprove_tip".equals(key) ){
            Object retData = evt.getReturnData();
            if(retData == null){
                return;
            }
            // The return data is JSON for a map. Null data or an empty map stops here. Otherwise
            // the central report view permission is checked before the central approve list opens.
            Map<String,String> approveMap = SerializationUtils.fromJsonString(retData.toString(), HashMap.class);
            if(approveMap == null || approveMap.size() == 0){
                return;
            }
            this.getRptPluginCommonLogic().checkPerm("btn_viewcentralreport_l", this.getView().getFormShowParameter().getFormId());
            CentralOptimization.getInstance().openCentralApproveList(this.getView(), approveMap, this.getPluginName(),this.getModelId(),true);
        } else if ("notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                CommitCommandUtil.doCommitByNotPromptConfirm(returnDataMap, this.getModelId(), this.getUserId(), this.getPageCache(), this.getView(),this);
            }
        } else if ("orgcommit_notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, this.getModelId(),this.getUserId());
                String result = (String) returnDataMap.get("result");
                if ("true".equals(result)) {
                    this.doOrgCommit();
                }
            }
        }else if ("examineFloatClose".equals(key) || "examineResultClose".equals(key)) {
            if (getReportProcessPlugin() == null) {
                return;
            }
            getPageCache().remove("currentFloatId");
            this.getView().setVisible(false, new String[]{"eb_dimcontentpanel"});
            this.changeSplRuleStatus(true);
        } else if (key.equals("reportExportAddActionId")) { //导出excel
            ApproveOptimization.getInstance().handleCloseCallback(this.getView(), this.getModelId(), evt.getReturnData());
        }else if ("batch_examine".equals(key)){
            ListSelectedRowCollection retData = (ListSelectedRowCollection) evt.getReturnData();
            if (retData == null) {
                return;
            }
            // The selected org ids are visible to the examine command only through the page cache.
            // The finally block removes them even when the command throws, so a later examine
            // never picks up stale ids.
            getPageCache().put("examineOrgIds", JsonUtils.getJsonString(retData.getPrimaryKeyValues()));
            try {
                getCommitPlugin("examinecheck_inlist").execute(this);
            }finally {
                getPageCache().remove("examineOrgIds");
            }
        } else if ("submitRangeCallBackId".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof String) {
                // The return data is a JSON string of RptSubmitResult, and its opResult is itself
                // JSON of an OperationResult, so it needs two deserialisations. The passive commit
                // message is shown in addition, only when it is non-empty.
                RptSubmitResult rptSubmitResult = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
                OperationResult operationResult = SerializationUtils.fromJsonString(rptSubmitResult.getOpResult(), OperationResult.class);
                this.getView().showOperationResult(operationResult);

                if(StringUtils.isNotEmpty(rptSubmitResult.getPassiveCommitMsg())){
                    this.getView().showMessage("", rptSubmitResult.getPassiveCommitMsg(), MessageTypes.Default);
                }

                // The org commit buttons are shown and enabled again only on success, but the
                // report list is refreshed in every case.
                if (operationResult.isSuccess()){
                    TreeNode treeNode = getOrgTreeFocusNode();
                    ReportSubmitRangeController.getInstance().orgCommitVisible(this.getView(),  "orgtree", true, true,treeNode);
                    ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), true);
                }
                this.refreshReportList();//刷新列表
            }
        } else if ("batchcommit_notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                // The user's "do not prompt" choice is saved before the commit decision. The
                // commit runs only when "result" is the string "true".
                ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, this.getModelId(),this.getUserId());
                String result = (String) returnDataMap.get("result");
                if ("true".equals(result)) {
                    this.doSingleOrgListCommit("btn_batchcommit");
                }
            }
        } else if ("batchcommit_multi_notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, this.getModelId(),this.getUserId());
                String result = (String) returnDataMap.get("result");
                if ("true".equals(result)) {
                    MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
                    int[] selectRowsIndex = control.getSelectRows();
                    // With no selected rows a tip is shown and nothing is submitted.
                    if (selectRowsIndex.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要提交的报表。", "ReportPreparationListPlugin_59", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // 按组织分别提交
                    Map<Long, Set<Long>> entityReportProcessMap = new HashMap<>(16);
                    for (int selectRow : control.getSelectRows()) {
                        DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", selectRow);
                        long entityId = entryRowEntity.getLong("process.entity.id");
                        long reportProcessId = entryRowEntity.getLong("process.id");
                        Set<Long> reportProcessIds = entityReportProcessMap.computeIfAbsent(entityId, t -> new HashSet<>(16));
                        reportProcessIds.add(reportProcessId);
                    }
                    this.doMultiOrgCommit(entityReportProcessMap);
                }
            }
        } else if ("schemeassign".equals(key)) {
            refreshBySchemeAssign(evt.getReturnData());
        } else if ("btn_showsetting".equals(key)) {
            showSettingCallback(evt.getReturnData());
        } else if ("closeAdjustRecord".equals(key)) { //关闭 调整记录侧滑浮窗卡片
            // The adjustment record column is removed only when no adjustment record page id is
            // cached.
            if (getPageCache().get("adjustrecord_page_id") == null) {
                // 移除调整记录列
                getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
            }
        }
    }

    /**
     * 更多设置回调
     *
     */
    private void showSettingCallback(Object returnData) {
        // Each map value is replayed as an item click key on the report plugin, and the map keys
        // are ignored. Nothing happens when no report plugin is open.
        if (!(returnData instanceof Map)) {
            return;
        }
        // 委托给报表插件处理
        Map<String, String> map = (Map<String, String>) returnData;
        AbstractReportPlugin plugin = getReportProcessPlugin();
        if (plugin != null) {
            map.values().forEach(key -> plugin.itemClick(new ItemClickEvent(this, key, "")));
        }
    }

    private void refreshBySchemeAssign(Object returnData) {
        //按选择的方案分配刷新页面
        if (returnData == null) {
            return;
        }
        // The field takes the returned value before the id is validated. Page data is reloaded
        // only when the scheme assignment row is found.
        getModel().setValue("schemeassign", returnData);
        Long schemeAssignId = IDUtils.toLong(returnData);
        if (IDUtils.isNotNull(schemeAssignId)) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id, scheme, year, datatype, version"
                    , new QFilter[]{new QFilter("id", QCP.equals, schemeAssignId)});
            if (dynamicObject != null) {
                isNeedPropertyChange = false;
                this.getModel().setValue("orgallchilden", false);
                putOrgAllChildChkValue(false);
                isNeedPropertyChange = true;
                //取消默认菜单选中模式
                isNeedTabSelect = false;
                Tab lefttab = this.getControl("lefttab");
                lefttab.activeTab("orgtab");
                getPageCache().put("currentTab", "orgtab");

                Long yearId = dynamicObject.getLong("year");
                Long versionId = dynamicObject.getLong("version");
                Long datatypeId = dynamicObject.getLong("datatype");
                long schemeId = dynamicObject.getLong("scheme");
                setSearchValue(yearId, versionId, datatypeId, schemeId, schemeAssignId);
                clearSelectCache();
                initPageData(true, true);
                // Here the tab manager is cleared after initPageData, the reverse of the model
                // change branch.
                getRptPluginCommonLogic().clearTabManager();
                isNeedTabSelect = true;
                getPageCache().put("currentTab", "");
            }
        }
    }

    private TreeNode getOrgTreeFocusNode() {
        TreeNode root = getTreeNode("orgtree");
        if (root != null) {
            // The focused node id comes from the page cache. The result is null when the org tree
            // has no root.
            return root.getTreeNode(getPageCache().get("orgtreeleftTreeFocusId"));
        }
        return null;
    }

    private void doOrgCommit() {
        // The metric check flag must be on the form parameters before the command runs so that the
        // command can read it.
        getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
        new CommitCommandBGMReportOrg("orgcommit").execute(this);
    }

    /**
     * 刷新单元格标记
     */
    private void setCellTag(Object backData){
        log.info("setCellTag:{}", backData);
        if(backData != null){
            Map<String, Object> data = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) backData);
            String memberskey = (String) data.get("memberskey");
            String remark = (String) data.get("remark");
            log.info("setCellTag : memberskey:{} ,remark:{}", memberskey, remark);
            if(!StringUtils.isEmpty(memberskey)){
                getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            }
        }else{
            String memberskey = getPageCache().get("memberskey");
            if(StringUtils.isNotEmpty(memberskey)){
                String reportProcessId = getPageCache().get("current_report_id");
                if(StringUtils.isNotEmpty(reportProcessId)){
                    Long modelId = getModelId();
                    QFilter filter = new QFilter("modelid", QCP.equals, modelId);
                    filter.and(new QFilter("reportprocess", QCP.equals, IDUtils.toLong(reportProcessId)));
                    filter.and(new QFilter("type", QCP.equals, AttachementTypeEnum.CELL.getValue()));
                    // At most one record is read, the newest by modify time. Its member key must
                    // contain the cached key as a substring.
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment",
                            "id,memberskey,remark,attachmentcount",filter.toArray(),
                            "modifytime desc", 1);
                    if(CollectionUtils.isNotEmpty(dynamicObjects)){
                        Iterator<DynamicObject> iterator = dynamicObjects.stream().filter( e -> e.getString("memberskey") != null && e.getString("memberskey").contains(memberskey)).iterator();
                        while (iterator.hasNext()){
                            DynamicObject next = iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String memberskey1 = (String) next.getString("memberskey");
                            // A tag is cleared only when the record has both no remark and zero
                            // attachments.
                            if(StringUtils.isEmpty(remark) && attachmentcount ==0){
                                getReportProcessPlugin().refreCellTags(memberskey1, "", false);
                            }
                        }
                    }
                }
            }
        }
    }

}
