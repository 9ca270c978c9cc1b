/*
 * Backs the edit form for an RPA integration scheme: a number, a name, a model, a category, a
 * business model, an export type and the attached template files. New records take the model and
 * category from custom parameters, and the business-model picker is filtered to the current model.
 * A save runs a fixed chain of field checks, ending with checkAttachFile, which applies attachment
 * rules based on the export type. Uploading or removing an attachment sets a page-cache flag;
 * beforeClosed reads it to block closing in edit status until the record is saved, and
 * afterDoOperation resets it. The model id is also kept in the page cache so getModelId can read
 * it without the model field.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaIntegrationDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * RPA集成方案维护插件
 */
public class RpaIntegrationEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, UploadListener {

    private static final String CATE_ID = "cateid";

    private static final String MODEL = "model";

    private static final String BIZ_MODEL = "bizmodel";

    /**
     * Field that holds the export type; checkAttachFile compares it with
     * RpaConstants.ExportType.ZIP to choose the attachment rule.
     */
    private static final String EXPORT_TYPE = "type";

    /**
     * 业务模型选择回调标识
     */
    private static final String KEY_BIZ_MODEL = "keyBizModel";

    private static final String ATTACHMENT_PANEL = "attachmentpanelap";

    /**
     * Page-cache key whose value is "true" after any upload or removal and "false" after a
     * successful save; only beforeClosed reads it.
     */
    private static final String ATTACHMENT_STATUS = "attachmentStatus";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("save", "close");
        AttachmentPanel panel = (AttachmentPanel) this.getView().getControl(ATTACHMENT_PANEL);
        panel.addUploadListener(this);
        final BasedataEdit businessModel = this.getView().getControl(BIZ_MODEL);
        businessModel.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Once sheet mapping data exists for this scheme, the attachment panel is disabled, so its
        // files can no longer be uploaded or removed from this form.
        Long rpaIntegrationId = IDUtils.toLong(this.getModel().getValue("id"));
        if(RpaIntegrationSheetDao.getInstance().existedSheetMappingData(rpaIntegrationId)){
            this.getView().setEnable(false, new String[]{"attachmentpanelap"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get("KEY_MODEL_ID");
        Object objParent = map.get("key_cate_id");
        // The parameters are compared with the string "0". A "0" leaves the field empty, while any
        // other value is written to the field. The model is also cached so getModelId can find it.
        if(!"0".equals(objModel)){
            this.getModel().setValue(MODEL, objModel);
            this.getPageCache().put(MODEL, objModel.toString());
        }
        if(!"0".equals(objParent)){
            this.getModel().setValue(CATE_ID, objParent);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if(BIZ_MODEL.equals(key)){
            // The business-model list is limited to records whose model equals getModelId(), which
            // reads the cached model id or falls back to the model field.
            QFilter qf = new QFilter(MODEL,"=", this.getModelId());
            ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opType = formOperate.getType();
        if ("save".equals(opType)) {
            IDataModel dataModel = this.getModel();
            // The modifier is set before any check, so it is written to the model even when the
            // save is then cancelled. The checks run in the order model, empty number, number
            // format, duplicate number within the model, name, business model and attachments, and
            // the first failure cancels and returns.
            dataModel.setValue("modifier", getUserId());
            DynamicObject model = (DynamicObject) dataModel.getValue(MODEL);
            if (model == null) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("读取体系失败，请返回后重试。",
                        "RpaIntegrationEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String number = (String) dataModel.getValue("number");
            // 判断编码是否为空
            if (StringUtils.isEmpty(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码。", "ApprovePlanClassifyPlugin_02", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 判断编码是否符合规则
            if (!CheckStringsUtil.check(number)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "编码只能包含半角数字和半角字母，且不能以数字开头，请修改后重试。",
                        "RpaIntegrationEditPlugin_2", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            // 判断编码是否重复
            if (RpaIntegrationDao.getInstance().checkNumberExisted(IDUtils.toLong(this.getModel().getValue("id")),
                    model.getLong("id"), number)) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "同一体系下已存在相同编码的RPA集成方案。",
                        "RpaIntegrationEditPlugin_3", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 判断名称是否为空
            OrmLocaleValue name = (OrmLocaleValue) dataModel.getValue("name");
            if (StringUtils.isEmpty(name.getLocaleValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入名称。",
                        "RpaIntegrationEditPlugin_4", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }


            // 判断业务模型是否为空
            DynamicObject bizModel = (DynamicObject) this.getModel().getValue(BIZ_MODEL);
            if (bizModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。",
                        "RpaIntegrationEditPlugin_5", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 判断是否上传文件
            args.setCancel(this.checkAttachFile());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 编辑状态下  需要校验是否上传文件
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            // Uploads or removals that have not been saved block the close before the attachment
            // rule is even checked.
            if (Boolean.parseBoolean(this.getPageCache().get(ATTACHMENT_STATUS))) {
                this.getView().showTipNotification(ResManager.loadKDString("附件被修改，请先保存。", "RpaIntegrationEditPlugin_8", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // 判断是否上传文件
            e.setCancel(this.checkAttachFile());
        }
        // 本界面已经保存过，或前面的判断流程，不提示保存
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        // Only the first successful id is returned, cast to Long, and only when the list is
        // non-empty.
        if (e.getSource() instanceof Save && isSuccess && ids.size() > 0) {
            Long rpaIntegrationId = (Long)ids.get(0);
            this.getView().returnDataToParent(rpaIntegrationId);
            // 保存后关闭本页面
            this.getPageCache().put(ATTACHMENT_STATUS, "false");
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String key = closedCallBackEvent.getActionId();
        if(KEY_BIZ_MODEL.equals(key)) {
            // For the business-model callback, the return data is taken as a String id, and an
            // empty id leaves the field unchanged.
            String id = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isEmpty(id)) return;
            this.getModel().setValue(BIZ_MODEL, id);
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Any removal marks the attachments as changed until the next successful save.
        this.getPageCache().put(ATTACHMENT_STATUS, "true");
    }

    public void afterUpload(UploadEvent evt){
        this.getPageCache().put(ATTACHMENT_STATUS, "true");
    }

    @Override
    public Long getModelId(){
        Long modelId;
        // The cached id is used only when it is present and nonzero. A cached "0" falls through to
        // the model field, which is then cached. With no model set, 0 is returned and nothing is
        // cached.
        if(this.getPageCache().get(MODEL) != null && Long.parseLong(this.getPageCache().get(MODEL)) != 0){
            modelId = Long.valueOf(this.getPageCache().get(MODEL));
        } else {
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            if (model == null) {
                return 0l;
            }
            modelId = model.getLong("id");
            this.getPageCache().put(MODEL, modelId.toString());
        }
        return modelId;
    }

    /**
     * 判断是否上传文件
     */
    private boolean checkAttachFile(){
        // File names are lowercased with Locale.ENGLISH so that extensions such as ".XLSX" still
        // match.
        String exportType = (String) this.getModel().getValue(EXPORT_TYPE);
        AttachmentPanel panel = this.getView().getControl(ATTACHMENT_PANEL);
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        List<String> fileNames = attachmentData.stream().map(e -> String.valueOf(e.get("name")).toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
        boolean matchExcel = fileNames.stream().anyMatch(e->e.endsWith(".xls")||e.endsWith(".xlsx"));
        // For the ZIP type, at least one Excel file and at least one ".xml" file are both needed,
        // and the number of files is not limited. For example, a.xlsx plus b.xml passes.
        if(RpaConstants.ExportType.ZIP.getValue().equals(exportType)){
            boolean matchXml = fileNames.stream().anyMatch(e->e.endsWith(".xml"));
            if(!matchExcel || !matchXml){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "导出方式为“接口”时，必须上传一个后缀为“.xls”、“.xlsx”或者“.xml”格式的附件。",
                        "RpaIntegrationEditPlugin_7", "epm-eb-formplugin", new Object[0]));
                return true;
            }
        } else {
            // For any other type, exactly one attachment is allowed and it must be Excel. The same
            // a.xlsx plus b.xml fails here because the size is 2.
            if(attachmentData.size() != 1 || !matchExcel ){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "导出方式为“导出excel”时，必须上传一个后缀为“.xls”或者“.xlsx”格式的附件。",
                        "RpaIntegrationEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }
}
