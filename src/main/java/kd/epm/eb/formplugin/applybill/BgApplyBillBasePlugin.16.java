package kd.epm.eb.formplugin.applybill;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.bos.workflow.taskcenter.plugin.ApprovalPageAddSignPlugin;
import kd.bos.workflow.taskcenter.plugin.ApprovalPagePluginNew;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 预算申报单，基类
 */
public class BgApplyBillBasePlugin  extends AbstractBasePlugin
        implements EntryGridBindDataListener,CellClickListener,TabSelectListener, BeforeF7SelectListener, RowClickEventListener,
        UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener , SelectRowsEventListener ,IApplyBill, MainPage {

    /**
     * 查看检查结果报告
     */
    private void showExamineReportPage() {
        String pkid = getBillId().toString();
        // The page id is the current page id followed by the bill id, e.g. "p1" and 123 give
        // "p1123", so each bill gets its own report tab id.
        String pageId = this.getView().getPageId() + pkid;
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("eb_examine_result_report");
        param.setFormId("eb_examine_report_list");
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam("modelId", getModelId());
        Map<String, Object> formCondition = new HashMap<>(16);
        formCondition.put("model", getModelId());
        formCondition.put("processId", Lists.newArrayList(pkid));
        formCondition.put("processType", ProcessTypeEnum.APPLY);
        // The filter is passed as a Base64 string, so the report list must deserialize it the same
        // way.
        param.setCustomParam("formCondition", SerializationUtils.serializeToBase64(formCondition));
        param.setParentPageId(getView().getPageId());
        param.setPageId(pageId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("parentpageid", this.getView().getPageId());
        if (NewEbAppUtil.isNewEbForm(getView())) {
            param.setCustomParam("newEbForm", "true");
        }
        addSpecialParam(param);
        getView().showForm(param);
    }

    private void openAppAdjPage() {
        getBillId();
        String billNo = getModel().getValue("billnumber").toString();
        String spBillNo = "";
        final FormShowParameter formShowParameterBillType = getView().getFormShowParameter();
        // The form must have been opened with a bill_type custom param.
        String billType = formShowParameterBillType.getCustomParam("bill_type").toString();
        String parentFormId = formShowParameterBillType.getParentFormId();
        if (!"eb_centralappbill".equals(parentFormId)) {

            List<ApproveBill> query = getCenAppBillByRptOrColBill(billNo, billType);
            // The approval number is taken only when exactly one approval bill matches. With no
            // match or several matches it stays empty, and the tip below is shown instead of
            // opening the adjust page.
            if(query!=null&&query.size()==1){
                ApproveBill bill = query.get(0);
                spBillNo = bill.getBillNo();
            }
        } else {
            // When the parent form is the central approval bill, this bill's own number is already
            // the approval bill number.
            spBillNo = billNo;
        }

        // 为空的判断
        if (StringUtils.isBlank(spBillNo)) {
            getView().showTipNotification(ResManager.loadKDString("所选记录的审批单据编号为空。","ApproveBillListNew_15","epm-eb-formplugin"));
            return;
        }
        //创建一个新的审批调整单

        FormShowParameter formShowParameter = CentralAppBillService.getInstance().getAdjustShowPage(spBillNo, Long.valueOf("0"), null, 0L, AdjustShowTypeEnum.ApproveAdjust, ApplyBillType.APPLYAUDIT, 0L, getModelId());
        getView().showForm(formShowParameter);
    }


    private List<ApproveBill> getCenAppBillByRptOrColBill(String billNo, String billType) {

        //单据状态不是作废
        QFilter qFilter = new QFilter("billstatus","!=" ,AppBillStatusEnum.CANCEL.getNumber());
        String billNoField = "sumbillno";
        if(billType.equals(ApplyBillType.APPLY.getNumber())){
            billNoField = "reportbillno";
            // For apply bills, match on the report bill number and only accept rows whose
            // sumbillno is empty, so report rows already rolled into a summary bill are skipped.
            // Other bill types match on sumbillno instead.
            qFilter.and("centralapprptentity.sumbillno","=","");
        }
        //增加billNo的过滤
        qFilter.and("centralapprptentity."+billNoField,"=",billNo);

        return ApproveBillUtil.getInstance().getApproveBills(qFilter);
    }

    private void closePage() {
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            String entityId = parentView.getEntityId();
            IFormView parentView1 = parentView.getParentView();
            if (parentView1 != null) {
                String entityId1 = parentView1.getEntityId();
                // The grandparent is closed when either the parent or the grandparent is a
                // workflow form, judged by the "wf" entity id prefix. sendFormAction is needed
                // because the close is issued on a view other than this one.
                if (entityId.startsWith("wf") || entityId1.startsWith("wf")) {
                    parentView1.close();
                    getView().sendFormAction(parentView1);
                }

            }
        }
    }

    private void viewWorkFlow() {
        if (getBillType().equals(ApplyBillType.APPLYAUDIT.getNumber()) ||
                getBillType().equals(ApplyBillType.COLLECYAUDIT.getNumber())) {
            // Audit bill types show the flowchart by record id, and an id of 0 means the bill has
            // no saved record, so nothing is shown. Other types are resolved by bill number
            // through the central service.
            Long pkId = (Long) this.getView().getModel().getValue("id");
            if (pkId != 0L) {
                AbstractViewFlowchart chart = new AbstractViewFlowchart();
                chart.setBillId(pkId);
                chart.showFlowchart(this.getView());
            }
            return;
        }
        CentralAppBillService.getInstance().viewWorkFlow(getBillNumber(), getBillType(), getView());
    }

    /**
     * 查看传阅记录
     */
    private void showCirculationRecordPage() {
        Long taskId = ConvertUtils.toLong(getApproveTaskId());
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("wf_taskcirculationlog");
        para.setCustomParam("taskid", taskId);
        para.setCaption(ResManager.loadKDString("传阅记录","BgApplyBillBasePlugin_22","epm-eb-formplugin"));
        getView().showForm(para);
    }

    /**
     * 传阅
     */
    private void showCirculationPage() {
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("taskid", ConvertUtils.toLong(getApproveTaskId()));
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("wf_taskcirculation");
        para.setCaption(ResManager.loadKDString("任务%s", "BgApplyBillBasePlugin_23", "epm-eb-formplugin",
                WfConfigurationUtil.getCirculationName()));
        para.setCustomParams(customParams);
        // The dialog opens on the grandparent view, and its close callback is routed to the
        // workflow approval page plugin, so the result is handled there rather than here. Nothing
        // opens when there is no grandparent.
        para.setCloseCallBack(new CloseCallBack(new ApprovalPagePluginNew().getPluginName(), "showCirculationPage"));
        para.setHasRight(true);
        para.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            IFormView grandParentView = parentView.getParentView();

            if (grandParentView != null) {
                grandParentView.showForm(para);
                getView().sendFormAction(grandParentView);

            }
        }
    }

    /**
     * 转交
     */
    private void showTransferPage() {
        List<Long> taskIds = new ArrayList<>(16);
        taskIds.add(ConvertUtils.toLong(getApproveTaskId()));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_transfertohandletask");
        parameter.setCaption(ResManager.loadKDString("任务%s", "BgApplyBillBasePlugin_23", "epm-eb-formplugin",
                WfConfigurationUtil.getTransferName()));
        parameter.setCustomParam("taskIds", taskIds);
        parameter.setCloseCallBack(new CloseCallBack(new ApprovalPagePluginNew().getPluginName(), "tasktransfercallback"));
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            IFormView grandParentView = parentView.getParentView();

            if (grandParentView != null) {
                // Same pattern as circulation: the dialog is shown on the grandparent, and the
                // action is sent so the client renders it.
                grandParentView.showForm(parameter);
                getView().sendFormAction(grandParentView);
            }
        }
    }

    private void showCoordinatePage() {
        String taskId = getApproveTaskId();
        // Existence is checked before suspension, so a task that was already handled gets the "not
        // found" tip rather than an error.
        boolean exists = WfUtils.exist("wf_task", taskId);
        if (!exists) {
            getView().showTipNotification(ResManager.loadKDString("该任务不存在，可能已经被处理。", "BgApplyBillBasePlugin_24", "epm-eb-formplugin"));
            return;
        }
        if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("该任务为挂起状态，不能%1$s或%2$s%3$s，请稍后再试或联系管理员解决。", "BgApplyBillBasePlugin_25", "epm-eb-formplugin"),
                    WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName(),
                    WfConfigurationUtil.getTransferName()));
            return;
        }
        IFormView parentView = getView().getParentView();
        if (parentView == null)
            return;

        HashMap<String, Object> customParams = new HashMap<>(16);
        customParams.put("taskid", ConvertUtils.toLong(taskId));
        // The coordinate flag comes from the parent page cache. It is passed through to the dialog
        // and also selects the caption below.
        String taskCoordinate = parentView.getPageCache().get("is_taskcoordinate");
        customParams.put("is_taskcoordinate", taskCoordinate);
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("wf_taskcoordinate");
        if (Boolean.parseBoolean(taskCoordinate)) {
            para.setCaption(String.format(ResManager.loadKDString("%1$s任务%2$s", "BgApplyBillBasePlugin_26", "epm-eb-formplugin"),
                    WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getTransferName()));
        }
        else {
            para.setCaption(String.format(ResManager.loadKDString("任务%s", "BgApplyBillBasePlugin_23", "epm-eb-formplugin"),
                    WfConfigurationUtil.getCoordinateName()));
        }
        para.setCustomParams(customParams);
        para.setCloseCallBack(new CloseCallBack(new ApprovalPagePluginNew().getPluginName(), "showCoordinate"));
        para.setHasRight(true);
        customParams.put("isIgnoreLicense", Boolean.TRUE);
        IFormView grandParentView = parentView.getParentView();
        if (grandParentView != null) {
            grandParentView.showForm(para);
            getView().sendFormAction(grandParentView);
        }
    }

    private void showAllowAddSignPage() {
        IFormView parentView = getView().getParentView();
        if (parentView == null)
            return;
        IFormView grandParentView = parentView.getParentView();
        if (grandParentView == null)
            return;
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_addsignpage");
        parameter.setCustomParam("taskid", getApproveTaskId());
        // The process instance id is read from the grandparent page cache, the same page that
        // holds the task id.
        parameter.setCustomParam("processInstanceId", grandParentView.getPageCache().get("processInstanceId"));
        parameter.setCloseCallBack(new CloseCallBack(new ApprovalPageAddSignPlugin().getPluginName(), "showAddSignPageCallBack"));
        parameter.setHasRight(true);
        parameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);
        grandParentView.showForm(parameter);
        getView().sendFormAction(grandParentView);
    }

    /**
     * The approval task id lives in the grandparent page cache, which is the workflow page hosting
     * this form. "0" is returned when the form is not nested two levels deep. The value is null
     * when that cache has no task id.
     */
    private String getApproveTaskId() {
        IFormView parentView = getView().getParentView();
        if (parentView == null)
            return String.valueOf(0L);
        IFormView grandparentView = parentView.getParentView();
        if (grandparentView == null)
            return String.valueOf(0L);
        return grandparentView.getPageCache().get("taskid");
    }



    private boolean isFromAuditPage(){
        return ApproveUtils.getInstance().isFromAuditPage(getView());
    }

    /**
     * 显示打开设置页面
     */
    private void showOpenSettingFrom(){
        final FormShowParameter ShowParameter = getView().getFormShowParameter();
        FormShowParameter formShowParameter = new FormShowParameter();
        // 关闭回调
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_buttonap"));
        // 打开方式
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("eb_displaysetting");
        String billType = (String) ShowParameter.getCustomParam("bill_type");
        formShowParameter.setCustomParam("bill_type",billType);
        // The member show type cached by updateMemberShow is passed so the dialog opens with the
        // current choice. It is null if nothing was cached.
        formShowParameter.setCustomParam("memberShowType",getView().getPageCache().get("memberShowType"));

        this.getView().showForm(formShowParameter);
    }

    private void updateMemberShow(String itemKey){
        // The item key minus the member show type prefix must equal a MemberShowType value.
        // Anything else resolves to null and is ignored.
        String showType = itemKey.replace(getMemberShowTypeNumber(), "");
        MemberShowType showTypeEnum = MemberShowType.getEnumByValue(showType);

        if (showTypeEnum == null || needCheckSameShowType()) {
            return;
        }

        // The chosen type is cached before the display changes, so the display setting page opened
        // later receives the current value.
        getView().getPageCache().put("memberShowType", showType);
        switch (showTypeEnum){
            case NAME:showMemberName();break;
            case NUMBER:showMemberNumber();break;
            case NAME_NUMBER:showMemberNameNumber();break;
            case SIMPNAME:showMemberSimpName();break;
            case SIMPNAME_NUMBER:showMemberSimpNameNumber();break;
            default:break;
        }
    }

    /**
     * The default of true makes updateMemberShow return before caching or switching. Subclasses
     * must return false for the show-type handlers below to run.
     */
    protected boolean needCheckSameShowType(){
        return true;
    }

    /**
     * 显示成员名称
     */
    protected void showMemberName() {

    }

    /**
     * 显示成员编码
     */
    protected void showMemberNumber() {

    }

    /**
     * 显示成员编码名称
     */
    protected void showMemberNameNumber() {

    }

    /**
     * 显示成员简称
     */
    protected void showMemberSimpName() {

    }

    /**
     * 显示成员简称或编码
     */
    protected void showMemberSimpNameNumber() {

    }

    /**
     * 获取当前实体的维度键值
     * @return
     */
    protected List<String> getCurEntryDimKeys() {

        // An entry template config must exist for the current entity key. Only dimension, relation
        // dimension and row dimension columns are kept, in template order.
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        EntryTemplateConfig templateConfig = entryTemplateConfig.get(getCurrentEntityKey());
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
        List<String> dimKeys = entryColumns.stream()
                .filter(e -> e instanceof DimensionColumn || e instanceof RelationDimensionColumn || e instanceof RowDimensionColumn)
                .map(e -> e.getKey())
                .collect(Collectors.toList());
        return dimKeys;
    }

    /**
     * 查看退回记录
     */
    private void handleViewRejectClick(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_billrejectloglist");
        Object spNumber = getModel().getValue("billnumber");
        formShowParameter.setCustomParam("spNumber",spNumber);
        formShowParameter.setCustomParam("modelId",getModelId());
        formShowParameter.setCustomParam("entryTemplateCfg", SerializationUtils.toJsonString(getEntryInfoFromFormParam()));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);


        this.getView().showForm(formShowParameter);
    }

    /**
     * 格式调整入口
     */
    private void openFormatSetForm(){

        Long templateId = getCurrentTemplate();
        List<FormatColumn> editableColumn = getEditableColumn();

        // With no template for the current entity, nothing opens.
        if(templateId!=null){
            CloseCallBack closeCallBack = new CloseCallBack(this, "btn_formatset");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCloseCallBack(closeCallBack);
            formShowParameter.setCustomParam("modelId", getModelId());
            formShowParameter.setCustomParam("templateId", templateId);
            formShowParameter.setCustomParam("editableColumn", SerializationUtils.toJsonString(editableColumn));

            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("eb_aptemplateformatset");
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * 获取可编辑列
     * @return
     */
    private List<FormatColumn> getEditableColumn() {
        List<FormatColumn> templateColumns = new ArrayList<>(16);
        BgApplyENtryInfo templateColumnInfo = getEntryInfoFromFormParam();
        if (templateColumnInfo!=null) {
            Map<String, EntryTemplateConfig> entryTemplateConfig = templateColumnInfo.getEntryTemplateConfig();
            // This assumes the current entity key has a config. Only base-visible columns are
            // offered, and keys ending in "_text" are left out.
            List<BaseColumn> entryColumns = entryTemplateConfig.get(getCurrentEntityKey()).getEntryColumns();
            if (entryColumns!=null&&entryColumns.size()>0) {
                entryColumns.forEach(c -> {
                    if (c.isBaseVisible()) {
                        FormatColumn column = new FormatColumn();
                        column.setKey(c.getKey());
                        column.setTitle(c.getTitle());
                        // The format dialog starts from the user's custom visibility, not the base
                        // visibility.
                        column.setVisible(c.isCustomVisible());
                        column.setFreeze(c.isFreeze());
                        if (!c.getKey().endsWith("_text")) {
                            templateColumns.add(column);
                        }
                    }
                });
            }
        }
        return templateColumns;
    }

    /**
     * 获取当前模板
     * @return
     */
    private Long getCurrentTemplate(){

        Long templateId =null;

        Map<String, Long> templateIds = getTemplateIds();
        // A null template map or an unmapped entity key both give null.
        if(templateIds!=null)
            templateId = templateIds.get(getCurrentEntityKey());

        return templateId;
    }


    /**
     * 关闭，统计单
     */
    private void handleClose() {
        // Statistics bills are marked unchanged so that closing does not treat them as edited.
        if (this.isAuditStatisticsBill() || this.isApplyStatisticsBill()) {
            getModel().setDataChanged(false);
        }
    }

    /**
     * 提交后事件
     */
    protected void afterSubmit() {

        BillFieldStatus status = new BillFieldStatus();

        updateStatusForSubmit(status);

        handleFieldUpdate(status);

        // Submitted data is marked unchanged after the field states are applied.
        getModel().setDataChanged(false);
    }

    /**
     * 提交后需要更新的状态
     * @param status
     */
    protected void updateStatusForSubmit(BillFieldStatus status) {
        //需要隐藏项
        status.addHideKeys("submit", "save", "btn_datainit", "newbizentry", "deletebizentry", "btn_bizimport");

        //需要显示项
        status.addShowKeys("unsubmit");

        //禁用字段
        status.addDisableKeys("applydate", "datetimefield", "proposer", "attachmentpanelap");
        status.addDisableKeys(ApplyBillConstant.entry_entryentity);
        status.addDisableKeys(ApplyBillConstant.entry_bizentryentity);

        batchSetItemVisable(false,status);
    }


    /**
     * 取消提交需要更新的状态
     * @param status
     */
    protected void updateStatusForUnSubmit(BillFieldStatus status) {
        //需要显示项
        status.addShowKeys("submit", "save", "btn_datainit", "newbizentry", "deletebizentry", "btn_bizimport");

        if(isApplyBill()){
            // The subtotal buttons are only shown again for apply bills.
            status.addShowKeys("hidesubtotal","showsubtotal");
        }

        //需要隐藏项
        status.addHideKeys("unsubmit");

        //启用字段
        status.addEnableKeys("applydate", "datetimefield", "proposer", "attachmentpanelap");
        status.addEnableKeys(ApplyBillConstant.entry_entryentity);
        status.addEnableKeys(ApplyBillConstant.entry_bizentryentity);

        batchSetItemVisable(true,status);
    }

    /**
     * 取消提交后的事件
     */
    protected void afterUnSumbit() {
        BillFieldStatus status = new BillFieldStatus();
        updateStatusForUnSubmit(status);
        handleFieldUpdate(status);

        // Only unsubmit reloads the entry data; submit keeps what is on screen.
        reloadEntityData();
    }

    /**
     * Scales every BigDecimal value found under a currency column key by unit, writing the result
     * back into the caller's maps. Missing keys, nulls and non-BigDecimal values are left as they
     * are, and a null map does nothing. For example, 12.5 with a unit of 10000 becomes 125000.0.
     */
    protected void updateAuditRecord(Set<String> currencyColumnKeys, Map<Long, Map<String, Object>> entityAllChangeVals, BigDecimal unit) {
        if (entityAllChangeVals == null) {
            return;
        }
        for (Map<String, Object> changeVal : entityAllChangeVals.values()) {
            for (String key : currencyColumnKeys) {
                Object o = changeVal.get(key);
                if (o instanceof BigDecimal) {
                    o = ((BigDecimal) o).multiply(unit);
                    changeVal.put(key, o);
                }
            }
        }
    }


}
