/*
 * Drives a form that edits a note-and-attachment record for one area of a report process, with the
 * opening view passing its context as custom parameters. On a new record those parameters fill the
 * record's key fields. After binding, the content panel may be locked depending on process status,
 * and the bound attachment count is cached in the page cache. Saving needs a remark or at least
 * one attachment; a successful save hands the context and remark back to the parent. Closing
 * compares the live count with the cached one to delete the record or update its count.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 报表附件插件
 */
public class ReportAttachmentPlugin  extends AbstractFormPlugin {

    /**
     * Serves both as the model field name and as the page-cache key: afterBindData caches the
     * bound count under it and beforeClosed compares the live count against that cache.
     */
    private static String ATTACHMENT_COUNT="attachmentcount";
    @Override
    public void initialize() {
        super.initialize();
        // The remark caption depends only on the custom parameter "type", so it is set once here,
        // before any data is bound.
        setControlTilte();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initValues();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getModel().setDataChanged(false);
        FormShowParameter fromShowParams = this.getView().getFormShowParameter();
        Long reportprocess = getReportProcessId();
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(this.getView());
        // The model id comes from the eb_reportprocess row with this id and is used only by the
        // approval-adjust check below.
        Long modelId = (Long)CommonServiceHelper.getValueFromDB("eb_reportprocess","model","id",new Object[]{reportprocess});
        String status= ApproveBillQuery.getInstance().getProcessStatusStr(reportprocess,approveBillId);
        Boolean readonly = (Boolean)fromShowParams.getCustomParam("readonly");
        // Panel state is only touched in these cases: underway and passing the adjust check
        // enables it, while completed, or readonly without that check passing, disables it. For
        // example, readonly=true with an underway status that passes the check still ends up
        // enabled. With any other status and no readonly flag, the panel is left as the form
        // defines it.
        if(StringUtils.equals(status,BgTaskStateEnum.UNDERWAY.getNumber())|| StringUtils.equals(status,BgTaskStateEnum.COMPLETED.getNumber())||Boolean.TRUE.equals(readonly)){
            if(StringUtils.equals(status,BgTaskStateEnum.UNDERWAY.getNumber()) && ApproveAdjustUtils.getInstance().approveAdjust(modelId,reportprocess,getView(),approveBillId)){
                this.getView().setEnable(Boolean.TRUE, "conentpanel");
            }else {
                this.getView().setEnable(Boolean.FALSE, "conentpanel");
            }
        }
        // Reset a second time so the steps taken during binding leave the form unmarked as
        // changed.
        getModel().setDataChanged(false);
        // String.valueOf turns a null count into "null". beforeClosed converts the same way, so
        // the two values stay comparable.
        this.getPageCache().put(ATTACHMENT_COUNT,String.valueOf(this.getModel().getValue(ATTACHMENT_COUNT)));
    }

    private void initValues() {
        IDataModel model = this.getModel();
        FormShowParameter fromShowParams = this.getView().getFormShowParameter();
        Long modelId = IDUtils.toLong(fromShowParams.getCustomParam("modelId"));
        Long templateId = IDUtils.toLong(fromShowParams.getCustomParam("templateId"));
        String arearange = (String)fromShowParams.getCustomParam("arearange");
        String memberskey = (String)fromShowParams.getCustomParam("memberskey");
        String type = (String)fromShowParams.getCustomParam("type");
        // Only a new record is filled in; opening an existing one keeps its stored values. Number
        // and name share the pattern "<reportprocess>_<arearange>", so process 1001 with area
        // "A1:B2" gives "1001_A1:B2".
        if (fromShowParams.getStatus() == OperationStatus.ADDNEW) {
            String numberStr = String.format("%s_%s",getReportProcessId(),arearange);
            model.setValue("number", numberStr);
            model.setValue("name", numberStr);
            model.setValue("type", type);
            model.setValue("modelid_id", modelId);
            model.setValue("templateId_id", templateId);
            model.setValue("reportprocess", getReportProcessId());
            model.setValue("arearange", arearange);
            model.setValue("memberskey", memberskey);
            model.setValue("creator_id", UserUtils.getUserId());
            model.setValue("createtime", TimeServiceHelper.now());
        }
    }

    private Long getReportProcessId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("reportprocess"));
    }

    private void setControlTilte(){
        FormShowParameter fromShowParams = this.getView().getFormShowParameter();
        String type = (String)fromShowParams.getCustomParam("type");
        // The base caption is localized, and the cell and template types wrap it through the %1
        // placeholder. Any other type keeps the plain base caption.
        String caption = ResManager.loadKDString("附注：","ReportAttachmentPlugin_0","epm-eb-formplugin");
        if(AttachementTypeEnum.CELL.getValue().equals(type)){
            caption = ResManager.loadResFormat("单元格%1","ReportAttachmentPlugin_1_repair", "epm-eb-formplugin", new Object[] { caption });
        }else if (AttachementTypeEnum.TEMPLATE.getValue().equals(type)){
            caption = ResManager.loadResFormat("报表%1","ReportAttachmentPlugin_2_repair", "epm-eb-formplugin", new Object[] { caption });
        }
        LocaleString captionLocal = new LocaleString();
        // The caption is stored under the default language only.
        captionLocal.put(Lang.defaultLang().toString(),caption);
        TextEdit edit = (TextEdit)this.getView().getControl("remark");
        edit.setCaption(captionLocal);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        // Only the save operation is handled here; other operations pass through untouched.
        if (type.equals("save")) {
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
            if (issuccess) {
                // Every value except the remark is echoed back from the custom parameters the
                // parent supplied. This gives the parent the same keys it sent, plus the saved
                // remark.
                Map<String,Object> backData  = new HashMap<>(16);
                String memberskey = (String)getView().getFormShowParameter().getCustomParam("memberskey");
                String arearange = (String)getView().getFormShowParameter().getCustomParam("arearange");
                Long reportprocess = getReportProcessId();
                String tagType = (String)getView().getFormShowParameter().getCustomParam("type");
                backData.put("memberskey",memberskey);
                backData.put("arearange",arearange);
                backData.put("reportprocess",reportprocess);
                backData.put("type",tagType);
                backData.put("remark",getModel().getValue("remark"));
                // The data is returned before close() so the parent receives it when the form
                // shuts.
                getView().returnDataToParent(SerializationUtils.serializeToBase64(backData));
                getView().close();
            } else {
                getView().showErrorNotification(ResManager.loadKDString("保存失败","ReportAttachmentPlugin_3","epm-eb-formplugin"));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // This uses the same String.valueOf conversion as afterBindData, so an unchanged null
        // count compares equal.
        String attachmentCount=String.valueOf(getModel().getValue(ATTACHMENT_COUNT));
        String remark = getModel().getDataEntity().getString("remark");
        // Both branches fire only when the count differs from the value cached in afterBindData. A
        // drop to "0" with an empty remark deletes the whole record; any other change writes just
        // the count column directly, without a model save.
        if(!attachmentCount.equals(getPageCache().get(ATTACHMENT_COUNT)) && attachmentCount.equals("0") && StringUtils.isEmpty(remark)){
            Object id=getModel().getValue("id");
            DeleteServiceHelper.delete("eb_reportattachment",new QFilter[]{new QFilter("id","=",id)});
        }else if(!attachmentCount.equals(getPageCache().get(ATTACHMENT_COUNT))){
            Object id=getModel().getValue("id");
            // Only the count column is written, straight to the table. Other unsaved edits on the
            // form are not persisted by this path.
            DB.execute(DBRoute.of("epm"), "update t_eb_reportattachment set fattachmentcount=? where fid=?", new Object[]{attachmentCount, id});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        if (type.equals("save")) {
            String remark = (String) getModel().getDataEntity().getString("remark");
            int count = getModel().getDataEntity().getInt("attachmentcount");
            // A save is blocked only when both are empty. A remark of "" with a count of 0 cancels
            // it, while a remark of "x" with a count of 0 goes through. Setting cancel stops the
            // save, so a record with neither content is never saved.
            if(StringUtils.isEmpty(remark) && count==0){
                getView().showErrorNotification(ResManager.loadKDString("附注和附件信息不允许同时为空。","ReportAttachmentPlugin_4","epm-eb-formplugin"));
                e.cancel=true;
            }
        }
    }
}
