/*
 * Edits a template's weave description text and attachments in a dialog opened from a parent view.
 * State passes through three keys of the parent's page cache: "file_url" (a Base64-serialized
 * attachment list), "desc_info" and "weaveId". initData prefers those cached values and falls back
 * to the eb_weavedescentity record for the templateId parameter. Attachments are deduplicated by
 * name and size before binding. On confirm, the panel contents and text are written back to the
 * parent cache only when the parent is a fixed or dynamic template. Uploads whose name and size
 * match a listed file are rejected.
 */
package kd.epm.eb.formplugin.template.weavedesc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.utils.AttachmentHelper;

/**
 * 描述插件
 */
public class TemplateWeaveDescSettingPlugin extends AbstractFormPlugin implements UploadListener,AttachmentDownloadListener {

    /**
     * Only btn_ok is registered here, and click treats every click it receives the same way: it
     * saves to the parent and closes.
     */
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners("btn_ok");
        AttachmentPanel attach = (AttachmentPanel)getControl("attachmentpanelap");
        attach.addUploadListener(this);
        attach.addDownloadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initData();//初始化填充
        // When the parent is not a template, the remark panel is hidden and flexpanelap1 is
        // disabled, so the dialog only displays the data.
        if (!isFromTemplate()) {
            this.getView().setVisible(false, new String[]{"flexpanelap"});//隐藏说明备注项
            this.getView().setEnable(Boolean.FALSE,new String[] {"flexpanelap1"});//锁定填报状态
        }else{//模板进入，隐藏关闭按钮
            this.getView().setVisible(false,new String[]{"btn_close"});
        }
    }

    @Override
    public void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
        // Each downloaded entry's url is replaced by its real path. Entries whose real path is
        // null keep the url they had.
        Object attachmentObj = evt.getTargetAttachments();
        if (attachmentObj == null) {
            return;
        }
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) attachmentObj;
        for (Map<String, Object> attachment : attachments) {
            String realPath = AttachmentHelper.getRealPath(attachment);
            if (realPath != null) {
                attachment.put("url", realPath);
            }
        }
    }

    private void initData() {
        // weaveId stays 0 when neither the parent cache nor a stored record supplies one. In that
        // case initData returns before any attachment is loaded.
        long weaveId = 0;
        List<Map<String, Object>> attachments = new ArrayList<>(16);
        String file_url = this.getView().getParentView().getPageCache().get("file_url");
        String desc = this.getView().getParentView().getPageCache().get("desc_info");
        String weaveStr = this.getView().getParentView().getPageCache().get("weaveId");
        if (StringUtils.isNotEmpty(weaveStr)) {
            weaveId = ConvertUtils.toLong(weaveStr);
        }
        // The database is consulted only when neither file_url nor desc_info is cached. That means
        // this dialog has not yet been confirmed on this parent page.
        if (StringUtils.isEmpty(file_url) && StringUtils.isEmpty(desc)) {
            Long templateId = getTemplateId();
            if(templateId != 0){
                DynamicObject weaveInfo = BusinessDataServiceHelper.loadSingle("eb_weavedescentity", "id, desc",
                        new QFilter[]{new QFilter("template","=", templateId)});
                if (weaveInfo != null) {
                     desc = weaveInfo.getLocaleString("desc").getLocaleValue();
                     weaveId = weaveInfo.getLong("id");
                     // The found id is cached on the parent so that saveWeaveId and later openings
                     // reuse it instead of generating a new id.
                     this.getView().getParentView().getPageCache().put("weaveId", String.valueOf(weaveId));
                }
            }
        }

        // desc can still be null here when neither the cache nor the database had a value.
        getModel().setValue("description", desc);
        // 获取附件信息
        if (StringUtils.isEmpty(file_url)) {
            if (weaveId == 0) {
                return;
            }
            attachments.addAll(AttachmentServiceHelper.getAttachments("eb_weavedescentity", weaveId,
                    "attachmentpanelap"));
        } else {// 新建页面
            // file_url holds the list that click serialized, so a confirmed but unsaved attachment
            // set reappears when the dialog is reopened.
            attachments = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(file_url);
        }
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        // Entries repeated by name and size are reduced to one, keeping the later-modified copy.
        List<Map<String, Object>> attachmentDelRepeat = getAttachmentDelRepeat(attachments);
        if (attachmentDelRepeat.size() != 0) {
            // 初始化本地数据
            Map<String, Object> attachCache = AttachmentHelper.saveToTemp(attachmentDelRepeat, "attachmentpanelap");
            // The temp data is cached per page id, as in the report view.
            this.getPageCache().put("TampAttCache" + getView().getPageId(), SerializationUtils.toJsonString(attachCache));
            AttachmentHelper.addPreView(attachmentDelRepeat);
            attachmentPanel.bindData(attachmentDelRepeat);
        }
        getView().updateView("description");
    }

    /**
     * 获取模板id
     */
    private Long getTemplateId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object templateId = formShowParameter.getCustomParam("templateId");
        if (templateId == null) {
            return 0L;
        }
        return IDUtils.toLong(templateId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The panel and text are read before closing, because they are unavailable once the view
        // closes.
        List<Map<String, Object>> attachmentData = getAttachmentData();
        String desc = "";
        OrmLocaleValue descLocal = (OrmLocaleValue)getModel().getValue("description");
        if(null != descLocal ){
            desc = descLocal.getLocaleValue();//获取多语言文本输入框内容
        }
        // For parents that are not templates nothing is written, so closing discards any edits.
        if (isFromTemplate()) {
            // 写入主页Cache
            this.getView().getParentView().getPageCache().put("file_url",
                    SerializationUtils.serializeToBase64(attachmentData));
            this.getView().getParentView().getPageCache().put("desc_info", desc);
            // A fresh global id is created only when the parent has none yet, so an id from the
            // stored record or from saveWeaveId is kept.
            if (this.getView().getParentView().getPageCache().get("weaveId") == null) {
                this.getView().getParentView().getPageCache().put("weaveId",
                        String.valueOf(GlobalIdUtil.genGlobalLongId()));
            }
        }
        this.getView().close();
    }

    @Override
    public void upload(UploadEvent evt) {
        List<Map<String, Object>> urls = new ArrayList<>(16);
        List<Map<String, Object>> attachmentData = getAttachmentData();
        List<Object> errMessage = new ArrayList<>(16);
        for (Object url : evt.getUrls()) {
            Map<String, Object> urlData = (Map<String, Object>)url;
            // Each incoming file is compared against the current panel list with isInitData false,
            // so a match only flags the file and never replaces an entry.
            if (checkAttachmentContains(attachmentData, urlData, false)) {
                errMessage.add(urlData.get("name"));
            } else {
                urls.add(urlData);
            }
        }
        // Any duplicate cancels the whole event, and the message lists the duplicate names. The
        // non-duplicates are then uploaded by hand and appended. Example: uploading a.txt (already
        // listed) with b.txt gives the message [a.txt], and b.txt is uploaded and bound.
        if (errMessage.size() != 0) {
            evt.setCancel(true);
            evt.setCancelMsg(ResManager.loadResFormat("%1已存在于上传的列表当中，上传失败。",
                    "TemplateWeaveDescSettingPlugin_0", "epm-eb-formplugin", errMessage.toString()));
            uploadFiles(urls);
            attachmentData.addAll(urls);
            AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
            attachmentPanel.bindData(attachmentData);
        } else {
            // With no duplicates the event proceeds, and the weave id is stored here only when the
            // batch does not hold exactly one file.
            if (urls.size() != 1) {
                saveWeaveId();
            }
        }
    }

    /**
     * 判断List中是否包含相同的元素，名称和大小一致认为相同
     */
    private boolean checkAttachmentContains(List<Map<String, Object>> attachmentData, Map<String, Object> urlData,
            Boolean isInitData) {
        // The loop walks a copy so that removing and adding on attachmentData does not disturb the
        // iteration.
        List<Map<String, Object>> attachmentData_tmp = new ArrayList<>(attachmentData);

        for (Map<String, Object> attachment : attachmentData_tmp) {
            String name = attachment.get("name").toString();
            Long size = Convert.toLong(attachment.get("size"));
            // Sizes go through Convert.toLong, so a size of 1024 stored as a number matches "1024"
            // stored as text.
            if (name.equals(urlData.get("name")) && size.equals(Convert.toLong(urlData.get("size")))) {
                // Only during init deduplication is the kept entry swapped for a newer one. Equal
                // timestamps keep the first entry. The swapped-in entry moves to the end of the
                // list.
                if (isInitData) {
                    Date date1 = getConvertedDate(attachment);
                    Date date2 = getConvertedDate(urlData);
                    if (date1.before(date2)) {// 重复上传时，如果新上传的附件修改时间晚于已存在附件，则替换，否则保留先上传的附件
                        attachmentData.remove(attachment);
                        attachmentData.add(urlData);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private Date getConvertedDate(Map<String, Object> url) {
        // Three cases decide the date. A "yyyy-MM-dd HH:mm:ss" string is parsed. A missing
        // lastModified gives the current time, so an entry without the key usually counts as
        // newer. A value that fails to parse, such as a number, goes straight to Convert.toDate.
        Date modifyTime = null;
        try {
            if (url.containsKey("lastModified")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Long time = sdf.parse(url.get("lastModified").toString()).getTime();
                modifyTime = Convert.toDate(time);
            } else {
                modifyTime = Convert.toDate(System.currentTimeMillis());
            }
        } catch (Exception e) {// 无法按格式解析时直接转换
            modifyTime = Convert.toDate(url.get("lastModified"));
        }
        return modifyTime;
    }

    /**
     * 获取所有Attachment
     */
    private List<Map<String, Object>> getAttachmentData() {
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        // A null panel list becomes an empty mutable list, so callers can add to the result.
        if (null != attachmentData) {
            return attachmentData;
        }
        return new ArrayList<>(16);
    }

    private void uploadFiles(List<Map<String, Object>> attachments) {
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        // Null or empty input is a no-op, so no weave id is stored for it.
        if (attachments == null || attachments.size() == 0) {
            return;
        }
        attachmentPanel.upload(attachments);
        saveWeaveId();
    }

    private void saveWeaveId() {
        // A fresh id is generated first and then overridden. The order is the parent cache, then
        // the stored record for the template, then the fresh id. The result is always written back
        // to the parent cache.
        long weaveId = DB.genGlobalLongId();
        String weaveIdStr = this.getView().getParentView().getPageCache().get("weaveId");
        if (StringUtils.isNotEmpty(weaveIdStr)) {
            weaveId = ConvertUtils.toLong(weaveIdStr);
        } else {
            Long templateId = getTemplateId();
            if(templateId != 0){
                DynamicObject weaveInfo = QueryServiceHelper.queryOne("eb_weavedescentity", "id",
                        new QFilter[]{new QFilter("template","=", templateId)});
                if(weaveInfo != null){
                    weaveId = weaveInfo.getLong("id");
                }
            }
        }
        this.getView().getParentView().getPageCache().put("weaveId", String.valueOf(weaveId));
    }

    private List<Map<String, Object>> getAttachmentDelRepeat(List<Map<String, Object>> attachments) {
        List<Map<String, Object>> returnAttach = new ArrayList<>(16);
        for (Map<String, Object> attachment : attachments) {
            // The comparison runs against the growing result list, so each kept entry is checked
            // against every earlier one. This is quadratic in the number of attachments.
            if (checkAttachmentContains(returnAttach, attachment, true)) {
                continue;
            }
            returnAttach.add(attachment);
        }
        return returnAttach;
    }

    /**
     * 是否从模板进入
     */
    private boolean isFromTemplate(){
        IFormView parentView = getView().getParentView();
        String entityId = parentView.getEntityId();
        // Template parents are recognised by entity id, ignoring case.
        return "eb_fixtemplate".equalsIgnoreCase(entityId) || "eb_dynamictemplate".equalsIgnoreCase(entityId);
    }
}
