/*
 * Lets a user annotate failed examine check reports and attach files, then writes annotations for
 * distinct flow node, rule and dim range keys and links them to the matching result reports. The
 * opening view passes the reports, Base64 serialized, as the examineReport custom parameter.
 * afterCreateNewData locks their apply bills or flow nodes in eb_exannotation_mutual, and
 * pageRelease deletes those rows again. Uploads and removals are tracked as a serialized list
 * under file_url in the page cache, and saveAnnotation copies each listed file to the file service
 * for every report. Cancel compares the remark with the one cached at load and asks before
 * discarding changes.
 */
package kd.epm.eb.formplugin.examine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ExamineAnnotationV1Plugin extends AbstractFormPlugin implements UploadListener {

    private static final String BUTTON_OK = "button_ok";
    private static final String BUTTON_CANCEL = "button_cancel";
    /**
     * Page cache key of the JSON list of ids locked by insertMutexRecord, read back by
     * releaseMutex.
     */
    private static final String REPORTPROCESS  = "reportprocess";
    private static final Log log = LogFactory.getLog(ExamineAnnotationV1Plugin.class);
    /**
     * Key under which the parent view's page cache may hold a Base64 list of staged attachments.
     */
    private static final String CACHE_ATTACH_POPUP = "attachPopupCache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BUTTON_OK, BUTTON_CANCEL);

        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
        // Routes the attachment panel's afterUpload and afterRemove events to processUpload.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Lock rows are written first, so they exist for the whole life of a newly created page.
        insertMutexRecord();
        this.getModel().setValue("model",getFormCustomParam("model"));
        // The cached remark is the baseline for the cancel button's change check; afterBindData
        // refreshes it for pages opened on stored data.
        this.getPageCache().put("remark", (String) this.getModel().getValue("remark"));
        this.getPageCache().put("isAddNew", "true");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getPageCache().put("remark", (String) this.getModel().getValue("remark"));
        loadAttachData();
    }

    /**
     * 加载附件数据
     */
    private void loadAttachData() {
        List<Map<String, Object>> attachments = new ArrayList<>(16);

        //如果有暂存的数据，则加载缓存
        String file_url = this.getView().getParentView().getPageCache().get(CACHE_ATTACH_POPUP);
        // Staged attachments in the parent page take priority over those stored for this
        // annotation.
        if (!StringUtils.isEmpty(file_url)) {
            attachments = (List<Map<String, Object>>)SerializationUtils.deSerializeFromBase64(file_url);
        } else {
            // 0 means the page was opened without a primary key, so there is nothing stored to
            // load and the panel is left unbound.
            if(this.getFileId().longValue() == 0L) {
                return;
            }
            attachments.addAll(AttachmentServiceHelper.getAttachments("eb_examine_annotatio_v1",
                    this.getFileId(), "attachmentpanelap"));
        }

        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("attachmentpanelap");

        attachmentPanel.bindData(attachments);
    }

    /**
     * 处理上传附件
     * @param evt
     * @param isRemove  true :删除附件上传事件，此时需要去除url中指定的数据方式；false：正常保存数据
     */
    private void processUpload(UploadEvent evt, boolean isRemove) {

        //获取附件面板读取的内容
        List<Map<String, Object>> urls = null;

        // The list starts empty on the first upload; after that, each event reads, changes and
        // re-serializes it.
        if(this.getPageCache().get("file_url") == null){
            urls = new ArrayList<>(16);
        }else{
            urls = (List<Map<String, Object>>)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("file_url"));
        }

        for(Object url : evt.getUrls()){

            if(isRemove){
                //删除
                urls = urls.stream().filter((x) -> !x.get("url").equals(((Map)url).get("url"))).collect(Collectors.toList());
            }else{
                // Each uploaded entry is appended as given, with no check for an existing url.
                urls.add((Map<String, Object>)url);
            }
        }

        this.getPageCache().put("file_url", SerializationUtils.serializeToBase64(urls));
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        processUpload(evt, false);
    }

    /**
     * 将附件保存到指定的数据实体中
     * @param url  附件信息
     * @param id 批注id
     * @param urlstr url字符串
     */
    private void saveAttachmentData(Map<String, Object> url, Long id, String urlstr){

        // Writes a bos_attachment row tying the file to the annotation id, copying name,
        // extension, size, creator and timestamps from the upload map; fFileId holds the string
        // returned when the temp file was saved.
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");

        dynObj.set("fBillType", "eb_examine_annotatio_v1");
        dynObj.set("fnumber", url.get("uid"));
        dynObj.set("fInterID", id);
        dynObj.set("fFileId", urlstr);
        dynObj.set("fAttachmentName", url.get("name"));
        dynObj.set("fExtName", url.get("type"));
        dynObj.set("fAttachmentSize", url.get("size"));
        dynObj.set("FBillStatus", "A");
        dynObj.set("fCreateMen_Id", url.get("creator"));
        dynObj.set("fCreateTime", url.get("createdate"));
        dynObj.set("fModifyMen_Id", url.get("creator"));
        dynObj.set("fModifyTime", url.get("lastModified"));
        dynObj.set("fattachmentpanel", "attachmentpanelap");

        SaveServiceHelper.save(new DynamicObject[]{dynObj});
    }

    private Long getFileId() {
        // The cast expects the page to have been opened with a BaseShowParameter.
        Object templateId = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
        // A null primary key yields 0, which loadAttachData treats as nothing stored.
        if(templateId == null)
            return 0L;

        return IDUtils.toLong(templateId);
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);

        Control control = (Control) evt.getSource();

        switch (control.getKey()) {
            case BUTTON_OK:
                saveAnnotation();
                break;
            case BUTTON_CANCEL:
                String currentRemark = (String) this.getModel().getValue("remark");
                String oldRemark = this.getPageCache().get("remark");
                // An empty remark may be null; it equals an opening remark that was empty too.
                if(StringUtils.equals(currentRemark, oldRemark)){
                    this.getView().close();
                }else{
                    //有改动当前表
                    String message = ResManager.loadKDString("您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "BgTaskPackageEditPlugin_1", "epm-eb-formplugin",new Object[0]);
                    // The answer comes back in confirmCallBack under the BUTTON_CANCEL id.
                    this.getView().showConfirm(message, MessageBoxOptions.OKCancel,new ConfirmCallBackListener(BUTTON_CANCEL, this));
                }

                break;
            default:
                break;
        }

    }

    @Override
    public void afterRemove(UploadEvent evt) {
        processUpload(evt, true);
    }


    private void saveAnnotation(){
        Object remark = this.getModel().getValue("remark");
        // A null or whitespace-only remark stops the save with a tip; otherwise the trimmed text
        // is written back, e.g. "  ok " becomes "ok".
        if (remark != null && !kd.bos.util.StringUtils.isBlank(remark.toString())) {
            this.getModel().setValue("remark", remark.toString().trim());
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("批注信息不允许为纯空格。", "ExamineCheckReportPlugin_12",
                            "epm-eb-formplugin",new Object[0]));
            return;
        }

        String examineReport = (String)getFormCustomParam("examineReport");

        // Without the report list, or with an empty one below, nothing is saved and the page stays
        // open.
        if(kd.bos.util.StringUtils.isEmpty(examineReport)){
            return;
        }
        List<DynamicObject> reports = (List<DynamicObject>)SerializationUtils.deSerializeFromBase64(examineReport);

        // The process type is only checked for presence, which returns early on an empty list.
        Optional<Integer> optional = reports.stream().map(x -> x.getInt("processtype")).findFirst();
        if(!optional.isPresent()){
            return;
        }
        //只更新状态为不通过、不通过_允许批注、不通过_忽略的校验报告
        List<Long> ids = reports.stream().filter(x -> {
            int status = x.getInt("status");
            if (status == ExamineCheckResultEnum.NoPass.getIndex()
                    || status == ExamineCheckResultEnum.NoPassCanAnnotation.getIndex()
                    || status == ExamineCheckResultEnum.NoPassIgnore.getIndex()) {
                return true;
            }
            return false;
        }).map(x -> x.getLong("id")).collect(Collectors.toList());

        String file_url = this.getPageCache().get("file_url");
        List<Map<String, Object>> urls = new ArrayList<>(16);
        if(kd.bos.util.StringUtils.isNotEmpty(file_url))
            urls = (List<Map<String, Object>>)SerializationUtils.deSerializeFromBase64(file_url);

        // Effectively final copy needed by the lambda below.
        List<Map<String, Object>> finalUrls = urls;
        // Reports are collected into a TreeSet keyed by the comparator's string and then into a
        // list; among reports sharing a key, only the first annotation built is kept.
        List<DynamicObject> collect = reports.stream().map(report -> {
            //批注数据去重，根据流程节点+规则+主体去重。
            DynamicObject annotation = BusinessDataServiceHelper.newDynamicObject("eb_examine_annotatio_v1");
            // The id is generated up front so attachments can be saved against it before the
            // annotation itself is stored.
            long longId = ID.genLongId();
            for(Map<String, Object> url : finalUrls){
                // Each staged file is copied to the file service once per report, under that
                // report's annotation id.
                String urlstr = AttachmentServiceHelper.saveTempToFileService(url.get("url").toString(), "epm", "eb_examine_annotatio_v1",
                        longId, url.get("name").toString());
                saveAttachmentData(url, longId, urlstr);
            }
            // The annotation takes model, flow node, bill, rule and dim range from its report, and
            // modifier, date and the trimmed remark from this page's model.
            annotation.set("id", longId);
            annotation.set("model", getFormCustomParam("model"));
            annotation.set("reportprocess", report.getLong("reportprocess"));
            annotation.set("billid", report.getLong("applybill"));
            annotation.set("examine", report.getLong("examine.id"));
            annotation.set("modifier", this.getModel().getValue("modifier"));
            annotation.set("modifydate", this.getModel().getValue("modifydate"));
            annotation.set("remark", this.getModel().getValue("remark"));
            annotation.set("dimrange", report.getString("dimrange"));
            return annotation;
        }).collect(Collectors.collectingAndThen(Collectors.toCollection(() ->
                new TreeSet<>(Comparator.comparing(x -> x.getLong("reportprocess") + ":"
                        + x.getLong("examine.id")+":"+x.getString("dimrange")))), ArrayList::new));

        // Groups the kept annotations by flow node and rule, so each loaded report scans only its
        // own group for an equal dim range.
        Map<String, List<DynamicObject>> annotationGroupMap = collect.stream()
                .collect(Collectors.groupingBy(x -> x.getLong("reportprocess") + "_" + x.getLong("examine")));


        // Reloads only the not-passed reports from the filter above, so these are the only reports
        // whose annotation link and status change.
        DynamicObject[] updateReports = BusinessDataServiceHelper.load(
                ids.toArray(),
                EntityMetadataCache.getDataEntityType("eb_examine_result_report"));

        for(DynamicObject dynamicObject : updateReports){
            // The key pairs the report's flow node id with its rule id, matching the group keys
            // built above.
            List<DynamicObject> dynamicObjectList = annotationGroupMap.get(dynamicObject.getLong("reportprocess.id") + "_" + dynamicObject.getLong("examine.id"));
            if(CollectionUtils.isNotEmpty(dynamicObjectList)) {
                for (DynamicObject dynamicObject1 : dynamicObjectList) {
                    // Dim range must match too, since one group key can cover several annotations.
                    if (dynamicObject.get("dimrange").equals(dynamicObject1.get("dimrange"))) {
                        dynamicObject.set("annotation", dynamicObject1.getLong("id"));
                        //更改校验报告状态
                        updateExamineReportStatus(dynamicObject);
                    }
                }
            }
        }

        // Annotations and report updates are saved in one transaction. On failure it is marked for
        // rollback, an error tip is shown and the page stays open.
        try(TXHandle required = TX.required("saveAnnotationInfo")){
            try {
                SaveServiceHelper.save(collect.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(updateReports);
            }catch (Exception ex){
                log.error("批注失败："+ex);
                required.markRollback();
                this.getView().showErrorNotification(
                        ResManager.loadKDString("批注失败。", "ExamineCheckReportPlugin_21",
                                "epm-eb-formplugin",new Object[0]));
                return;
            }
        }

        // Success is reported to the parent only after both saves have completed.
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    /**
     * 根据规则效力和当前状态，将校验报告状态调整为批注后的状态
     *
     * @param dynamicObject
     */
    private void updateExamineReportStatus(DynamicObject dynamicObject) {
        //规则效力为[批注]：状态为 [不通过_允许批注/不通过] --->调整为 [调整中]
        if ((ExamineBehaviorEnum.POSTIL.getValue()).equals(dynamicObject.getString("examine.checkinfluence")) &&
                (dynamicObject.getInt("status") == ExamineCheckResultEnum.NoPassCanAnnotation.getIndex() || dynamicObject.getInt("status")== ExamineCheckResultEnum.NoPass.getIndex()) ) {
            // E.g. a POSTIL rule with status NoPassCanAnnotation becomes Annotation; a POSTIL rule
            // with NoPassIgnore is left to the check below.
            dynamicObject.set("status", ExamineCheckResultEnum.Annotation.getIndex());
        }

        //规则效力为[提示]且状态为 [不通过_忽略]，或状态为 [不通过] --->调整为 [调整中]
        if((ExamineBehaviorEnum.HINT.getValue().equals(dynamicObject.getString("examine.checkinfluence")) &&
                dynamicObject.getInt("status") == ExamineCheckResultEnum.NoPassIgnore.getIndex()) || dynamicObject.getInt("status") == ExamineCheckResultEnum.NoPass.getIndex() ) {
            // NoPass becomes Annotation whatever the rule's influence, and HINT rules also move
            // NoPassIgnore; any other combination keeps its status.
            dynamicObject.set("status", ExamineCheckResultEnum.Annotation.getIndex());
        }
    }



    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt){
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();

        switch (callBackId) {
            case BUTTON_CANCEL:
                // Compares the integer values of the results; any answer other than Yes leaves the
                // page open.
                if(MessageBoxResult.Yes.getValue() == evt.getResult().getValue()){
                    this.getView().close();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public Long getModelId() {
        //添加批注界面，模型获取方法。
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        // Returns 0 while no model is set, e.g. before afterCreateNewData copies it from the
        // custom parameter.
        if(model == null){
            return 0l;
        }
        return model.getLong("id");
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The unlock runs when the page is released, whether or not the annotation was saved.
        releaseMutex();
    }

    private void releaseMutex() {
        // Deletes every mutex row for the ids the page locked as it opened (apply bill ids for an
        // apply-type flow, else flow node ids), kept in the page cache.
        String reportprocess = this.getPageCache().get(REPORTPROCESS);
        // Null when no lock was taken, e.g. when the report list was missing or empty, or the page
        // was not created as new data.
        if (reportprocess == null) {
            return;
        }
        DeleteServiceHelper.delete("eb_exannotation_mutual",
                new QFilter("annotation_process", "in",
                        SerializationUtils.fromJsonStringToList(reportprocess, Long.class)).toArray());
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the framework's data-change check on close, leaving the cancel button's remark
        // comparison as the change check.
        e.setCheckDataChange(false);
    }
    private void insertMutexRecord() {
        String examineReport = (String)getFormCustomParam("examineReport");
        if(kd.bos.util.StringUtils.isEmpty(examineReport)){
            return;
        }
        List<DynamicObject> list = (List<DynamicObject>)SerializationUtils.deSerializeFromBase64(examineReport);

        Optional<Integer> optional = list.stream().map(x-> x.getInt("processtype")).findFirst();
        if(!optional.isPresent()){
            return;
        }
        Integer processtype = optional.get();
        Set<Long> reportprocess;
        //申请单流程按单据加锁，否则按流程节点加锁
        if(ProcessTypeEnum.APPLY.getIndex()==processtype){
            reportprocess=list.stream().map(x-> x.getLong("applybill")).collect(Collectors.toSet());
        }else {
            reportprocess=list.stream().map(x-> x.getLong("reportprocess")).collect(Collectors.toSet());
        }

        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        for (Long reportId : reportprocess) {
            DynamicObject mutexRecord = BusinessDataServiceHelper.newDynamicObject("eb_exannotation_mutual");
            mutexRecord.set("annotation_process", reportId);
            // Each lock row records the current user from getUserId.
            mutexRecord.set("annotation_user", getUserId());
            dynamicObjects.add(mutexRecord);
        }

        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        // The ids are cached as JSON so releaseMutex can delete exactly these rows.
        this.getPageCache().put(REPORTPROCESS, SerializationUtils.toJsonString(reportprocess));


    }

}
