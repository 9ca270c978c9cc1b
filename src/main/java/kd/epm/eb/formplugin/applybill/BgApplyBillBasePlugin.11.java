package kd.epm.eb.formplugin.applybill;

import com.alibaba.fastjson.JSON;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectUserDto;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.AppBillSubStatusEnum;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {

    protected String billType = null;

    /**
     * 主单据检查
     */
    protected void checkMainBillSave(BillVerifyResult verifyResult) {
        // This check runs only when earlier checks passed, so it adds at most one message.
        if(verifyResult.isSuccess()){
            Long billId = getBillId();
            DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(billId, "eb_centralappbill");
            if(data != null){
                // A parentid of null or 0 marks a main bill. Only main bills are checked against
                // their child bills.
                Long parentid = data.getLong("parentid");
                //是主单
                if (parentid == null || parentid.longValue() == 0) {
                    // Cancelled child bills are ignored. Any other child blocks the save unless
                    // the main bill's item status is full approval or all returned.
                    QFilter filter = new QFilter("parentid", "=", data.getLong("id"));
                    filter.and(new QFilter("billstatus", "!=", AppBillStatusEnum.CANCEL.getNumber()));
                    boolean exists = QueryServiceHelper.exists("eb_centralappbill", filter.toArray());
                    String itemstatus = data.getString("itemstatus");
                    //存在子单，但是没有审批完成
                    if (exists && !(AppBillSubStatusEnum.FULL_APPROVE.getNumber().equals(itemstatus) ||
                            AppBillSubStatusEnum.ALL_RETURN.getNumber().equals(itemstatus))) {
                        verifyResult.addResutInfo(ResManager.loadKDString("存在没有审批完成的子单，请稍候操作。", "", ""));
                        verifyResult.setSuccess(false);
                    }
                }
            }
        }
    }



    protected void doViewAjust() {
        Tab tab = this.getControl("tabap");
        String currentTab=tab.getCurrentTab();
        // This is the same tab-to-grid mapping as substring(3): "tabentryentity2" becomes
        // "entryentity2".
        String entityName =currentTab.replaceAll("tabentryentity","entryentity");
        EntryGrid entrygrid = this.getView().getControl(entityName);
        // A focus row of -1 means no row is focused, and then only a tip is shown.
        int currentRowIndex = entrygrid.getEntryState().getFocusRow();
        if (currentRowIndex>-1){
            selectRowDimInfo(currentRowIndex, entityName);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","BgApplyBillBasePlugin_7", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void doDataInit(BeforeDoOperationEventArgs args) {
        // The triggering operation is always cancelled, and the work moves to the modal form. Its
        // close result comes back under "btn_datainit".
        args.setCancel(true);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_bgapplybill_datainit");
        formShowParameter.setCustomParam("bizCtrlRangeId",this.getBizCtrlRangeId());
        Tab tabap = this.getView().getControl("tabap");
        String currentTab=tabap.getCurrentTab();
        String entryentityname=currentTab.substring(3);//去掉前缀
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();

        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entityEntryTemplateConfig=entryTemplateConfig.get(entryentityname);

        formShowParameter.setCustomParam("modelId",this.getModelId());
        formShowParameter.setCustomParam("org",this.getBgOrgId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The chosen entry's template config is sent as JSON, keyed by the grid key derived from
        // the current tab.
        formShowParameter.setCustomParam("entityEntryTemplateConfig", SerializationUtils.toJsonString(entityEntryTemplateConfig));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_datainit"));
        formShowParameter.setCaption(ResManager.loadKDString("数据初始化维度选择", "BgApplyBillBasePlugin_8", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(formShowParameter);
    }


    /*-------------------------------业务行新增------------------------------------*/


    private void doBizEntryAddNew(BeforeDoOperationEventArgs args) {

        // The triggering operation is always cancelled. When the checks pass, the per-entry
        // operation is invoked in its place.
        args.setCancel(true);
        Tab tab = this.getView().getControl("tabap");
        String currentTab=tab.getCurrentTab();
        // The tab key is expected to start with the 14-character prefix "tabentryentity", and the
        // rest picks the operation. For example, "tabentryentity2" gives "biznewentry2". A key
        // shorter than 14 characters throws StringIndexOutOfBoundsException.
        String trueOperation ="biznewentry"+ currentTab.substring(14);
        // Dropping "tab" maps the tab key to its grid key, so "tabentryentity2" becomes
        // "entryentity2". This key also indexes the page cache and the template configs.
        String entryentityname=currentTab.substring(3);//去掉前缀
        String busPlanDetailRowInfo = (String)this.getView().getPageCache().get("combinedimension" + entryentityname);
        EntryGrid entrygrid = this.getView().getControl(entryentityname);
        int currentRow = entrygrid.getEntryState().getFocusRow();
        // A focus row of -1 means no row is focused.
        if (currentRow == -1){
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选预算申报信息当前行的“业务计划明细”。","BgApplyBillBasePlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();

        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entityEntryTemplateConfig=entryTemplateConfig.get(entryentityname);
        String bizentityName="biz"+entryentityname;
        EntryTemplateConfig bizentityEntryTemplateConfig=entryTemplateConfig.get(bizentityName);
        // If either the entry or its "biz" entry has no template config, the add is dropped with
        // no tip.
        if(entityEntryTemplateConfig==null || bizentityEntryTemplateConfig==null) return;
        String busPlanDetailKey = entityEntryTemplateConfig.getBusPlanDetailKey();
        Object value = this.getModel().getValue(busPlanDetailKey,currentRow);
        // Only a value whose text parses as "true" counts as ticked. The cached row info for this
        // entry must also be non-empty.
        if (value == null || !Boolean.parseBoolean(value.toString()) || StringUtils.isEmpty(busPlanDetailRowInfo)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选预算申报信息当前行的“业务计划明细”。","BgApplyBillBasePlugin_9", "epm-eb-formplugin", new Object[0]));
        }else {
            this.getView().invokeOperation(trueOperation);
        }
    }


    private void doSubmit(BeforeDoOperationEventArgs args) {
        try {
            BillVerifyResult verifyResult = new BillVerifyResult();
            // Saving runs first against the verify result. Only a failed result cancels the
            // submit.
            saveBillData(true, "", verifyResult);

            if (!verifyResult.isSuccess()) {
                args.setCancel(true);
                this.handleVerifyResult(args, verifyResult, ResManager.loadKDString("保存成功。",  "BgApplyBillBasePlugin_5", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("保存失败",  "BgApplyBillBasePlugin_6", "epm-eb-formplugin", new Object[0]));
                // This replaces the single-message cancel text set by handleVerifyResult with all
                // messages joined by ";". For example, messages "a" and "b" give "a;b".
                args.setCancelMessage(String.join(";", verifyResult.getResultInfo()));
            }
        }catch (Exception e){
            // Any exception during saving cancels the submit and shows its message.
            this.getView().showErrorNotification(ResManager.loadResFormat("提交失败：%1", "BgApplyBillBasePlugin_10", "epm-eb-formplugin", new Object[]{e.getMessage()}));
            args.setCancel(true);
        }
    }

    protected void handleVerifyResult(BeforeDoOperationEventArgs args, BillVerifyResult verifyResult, String sussCaption, String errorCaption) {
        // Either flag cancels the operation. The success caption only shows when a check asked to
        // cancel but did not fail. A failure with an empty message list cancels with no notice.
        if (verifyResult.isCancel() || !verifyResult.isSuccess()) {
            args.setCancel(true);
            if (verifyResult.isSuccess()) {
                this.getView().showSuccessNotification(sussCaption);
            } else {
                List<String> resultInfo = verifyResult.getResultInfo();
                // A single message goes into a tip and the cancel message. Two or more messages
                // open an error list form instead.
                if (resultInfo.size() == 1) {
                    this.getView().showTipNotification(errorCaption + ":" + (String)resultInfo.get(0));
                    args.setCancelMessage((String)resultInfo.get(0));
                } else if (resultInfo.size() > 0) {
                    CommonServiceHelper.showErrorInfoForm(this.getView(), resultInfo, errorCaption);
                }
            }
        }

    }

    protected void checkBillExist(BillVerifyResult result) {
        if (!this.isApplyBill() && !this.isCollectBill()) {
            return;
        }

        if ( result.isSuccess()) {
            Long id = (Long)this.getValue("id", (Object)null);
            // Only new bills, with id null or 0, are checked. Saved bills skip this check.
            if (id == null || id.equals(0L)){
                // This local variable shadows the billType field.
                String billType = this.getBillType();
                ApplyBillType billTypeByNumber = ApplyBillType.getBillTypeByNumber(billType);
                Long yearId = (Long)this.getView().getFormShowParameter().getCustomParam("yearId");
                Long versionId = (Long)this.getView().getFormShowParameter().getCustomParam("versionId");
                Long dataTypeId = (Long)this.getView().getFormShowParameter().getCustomParam("dataTypeId");
                // There can be one bill per scheme, year, version, data type, organisation and
                // bill type. A match both fails and cancels the save.
                QFBuilder qfBuilder = new QFBuilder("applyscheme", "=", this.getSchemeId());
                qfBuilder.add("year", "=", yearId);
                qfBuilder.add("version", "=", versionId);
                qfBuilder.add("datatype", "=", dataTypeId);
                qfBuilder.add("org.id", "=", this.getBgOrgId());
                qfBuilder.add("billtype", "=", billType);
                if (QueryServiceHelper.exists("eb_bgapplybill", qfBuilder.toArrays())) {
                    result.setSuccess(false);
                    result.setCancel(true);
                    result.addResutInfo(ResManager.loadResFormat("该组织在该维度组合下的方案中已经存在“%1”。",  "BgApplybillListPlugin_2", "epm-eb-formplugin", new Object[]{billTypeByNumber.getName()}));
                }
            }
        }


    }

    protected void checkBillNumberRepeat(BillVerifyResult result) {
        if (!this.isApplyBill() && !this.isCollectBill()) {
            return;
        }

        if (result.isSuccess()) {
            Long id = (Long)this.getValue("id", (Object)null);
            String billNo = (String)this.getValue("billnumber", (Object)null);
            long modelId = this.getModelId();
            // Bill numbers are unique within one model. The current id is passed along with the
            // filter.
            QFilter qFilter = new QFilter("billnumber", "=", billNo);
            qFilter.and("model", "=", modelId);
            if (NumberCheckUtils.checkNumberExist("eb_bgapplybill", new QFilter[]{qFilter}, id)) {
                result.setSuccess(false);
                result.setCancel(true);
                result.addResutInfo(ResManager.loadKDString("编码已存在，请重新输入。",  "SaveCheck_1", "epm-eb-common", new Object[0]));
            }
        }

    }

    /**
     * 由申报方案进入的申报单才需要检查方案是否已下达给组织并进行提示。
     * 只在申报单新增的时候检验，编辑的时候不需要检验。
     * 如果方案已取消下达，则提示。
     */
    protected Boolean checkSchemeAssgin() {
        Boolean exist=true;
        if (!this.isApplyBill() && !this.isCollectBill()){
            return exist;
        }
        // This is checked only when the form opens in add-new status. Edits and other bill kinds
        // return true.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            Long yearId = (Long) this.getView().getFormShowParameter().getCustomParam("yearId");
            Long versionId = (Long) this.getView().getFormShowParameter().getCustomParam("versionId");
            Long dataTypeId = (Long) this.getView().getFormShowParameter().getCustomParam("dataTypeId");
            QFBuilder qfBuilder = new QFBuilder("scheme", "=", this.getSchemeId());
            qfBuilder.add("year", "=", yearId);
            qfBuilder.add("version", "=", versionId);
            qfBuilder.add("datatype", "=", dataTypeId);
            exist = QueryServiceHelper.exists("eb_schemeassign", qfBuilder.toArrays());
            if (!exist) {
                this.getView().showTipNotification(ResManager.loadKDString("组织所在的方案已取消下达。", "BgApplyBillBasePlugin_11", "epm-eb-formplugin", new Object[0]));
            }
        }
        return exist;
    }

    private DynamicObject getRejectLog(String spNumber, String bhNumber, Long curTemplateId, Long rejectUserId, Object[] rowData, String entityName, Object modifyRowData, boolean isLeafData) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_billrejectlog");
        
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();

        // entityName must have a template config here, or the next line throws
        // NullPointerException.
        EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entityName);
        List<BaseColumn> entryColumns = entryTemplateConfig.getEntryColumns();    //模板的所有列
        // Columns whose key ends in "_text" are left out before row values are mapped and
        // converted by unit.
        List<BaseColumn> baseColumns = entryColumns.stream().filter(t->!t.getKey().endsWith("_text")
        ).collect(Collectors.toList());

        String unit = entryTemplateConfig.getUnit();
        Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();

        //修改的行数据
        if(modifyRowData != null && StringUtils.isNotEmpty(modifyRowData.toString())){
            // modifyRowData must be a List of Object[] rows. Each row adds one detail line to the
            // log.
            List<Object[]> modifyRowDataList = (List<Object[]>)modifyRowData;
            for (Object[] objects : modifyRowDataList) {
                Object[] newData = RejectBillService.getInstance().setRowDataToMap(objects, baseColumns);
                newData = RejectBillService.getInstance().changeRowMapValueByUnit(newData, unit, baseColumns, currencyColumnKeys, false);
                DynamicObjectCollection detailEntity = log.getDynamicObjectCollection("entryentity");
                DynamicObject detailRow = detailEntity.addNew();
                detailRow.set("fmodifyrowdatajson", SerializationUtils.toJsonString(newData));
                // Both JSON fields start with the same converted row.
                detailRow.set("fmodifyrowdatajsonnew", SerializationUtils.toJsonString(newData));
            }
        }

        log.set("model", this.getModelId());
        log.set("spbillnumber", spNumber);
        log.set("bhbillnumber", bhNumber);
        log.set("templateid", curTemplateId);

        Object[] newRowData = RejectBillService.getInstance().setRowDataToMap(rowData, baseColumns);
        newRowData = RejectBillService.getInstance().changeRowMapValueByUnit(newRowData, unit, baseColumns, currencyColumnKeys, false);
        String dataJson = JSON.toJSONString(newRowData);

        log.set("datajson", dataJson);

        //基础属性
        log.set("rejectstatus", RejectStatusEnum.reject.getCode());
        log.set("rejectuser", rejectUserId);
        log.set("creater", this.getUserId());
        log.set("createdate", new Date());
        return log;
    }

    /**
     * 退回额外数据放入
     */
    protected void getRejectLog(Object[] rowData, String entityName, DynamicObject log) {

        //默认不处理，子类可重写
    }

    private DynamicObject getRejectBill(String spNumber, String bhNumber, Long curTemplateId, RejectUserDto rejectUserDto,CentralAppShowInfo showInfo) {
        Long rejectUserId = rejectUserDto.getUserId();
        DynamicObject dyNew = BusinessDataServiceHelper.newDynamicObject("eb_bgapplybill");

        //根据单据编号去总单据中查找组织
        QFilter orgFilter = new QFilter("model", "=", this.getModelId());
        orgFilter.and(new QFilter("billno", "=", spNumber));
        // The org comes from the central bill with the same model and bill number. If no such bill
        // is found, org stays unset.
        DynamicObject centralbill = QueryServiceHelper.queryOne("eb_centralappbill", "reportentity", orgFilter.toArray());
        if (centralbill != null) {
            long reportentity = centralbill.getLong("reportentity");
            dyNew.set("org", reportentity);
        }
        dyNew.set("year", this.getModel().getValue("year"));//年
        dyNew.set("applyscheme", this.getReportSchemeId());
        dyNew.set("model", this.getModelId());//模型
        dyNew.set("billnumber", bhNumber);
        dyNew.set("srcbillnumber",spNumber);
        dyNew.set("budgetorg", this.getModel().getValue("budgetorg"));
        dyNew.set("creater", this.getUserId());
        dyNew.set("createdate", new Date());
        boolean applyAuditBill = isApplyAuditBill();
        // Audit-side bills produce an apply reject bill, and all others a collect reject bill.
        String billType = applyAuditBill ? ApplyBillType.APPLYREJECT.getNumber() : ApplyBillType.COLLECTREJECT.getNumber();
        dyNew.set("billtype", billType);
        dyNew.set("billstatus", "A");
        dyNew.set("templateid", curTemplateId);
        // The rejected user becomes the proposer, while creator, modifier and auditor are all the
        // current user.
        dyNew.set("proposer", rejectUserId);
        dyNew.set("modifier", this.getUserId());
        dyNew.set("modifydate", new Date());
        dyNew.set("auditor", this.getUserId());
        dyNew.set("auditdate", new Date());
        dyNew.set("createrorg", UserServiceHelper.getUserMainOrgId(this.getUserId()));
        //退回信息
        CentralAppShowInfo centralAppShowInfo = new CentralAppShowInfo();
        // The same bill number fills both the exact bill code and the rejected apply bill.
        centralAppShowInfo.setBillNo(rejectUserDto.getBillNo());//精确单据编码
        centralAppShowInfo.setCurPlans(rejectUserDto.getPlanCodeSet());//定位计划编码
        centralAppShowInfo.setRejectapprovebillno(rejectUserDto.getBillNo());//退回的申请单据
        // Level, adjust dimension and reject node are copied only when showInfo is given.
        if(showInfo != null){
            centralAppShowInfo.setAppDimMemLevel(showInfo.getAppDimMemLevel());
            centralAppShowInfo.setAdjustDimensionNumber(showInfo.getAdjustDimensionNumber());
            centralAppShowInfo.setRejectNode(showInfo.getRejectNode());//退回节点
            centralAppShowInfo.setRejectNodeName(showInfo.getRejectNodeName());
        }
        // The reject details are stored as JSON in auditpath.
        dyNew.set("auditpath", SerializationUtils.toJsonString(centralAppShowInfo));
        return dyNew;
    }

}
