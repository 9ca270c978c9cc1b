/*
 * Runs an attachment popup whose attachment list is kept between openings in the parent view's
 * page cache under one key. After binding, it applies optional count and size limits from the show
 * parameters. It then loads attachments either from that cache or, on the first opening, from the
 * stored attachments of the record named by the "fileid" parameter. Loaded files are copied into
 * the temporary file cache, given preview URLs and bound to the panel. Uploads are filtered for
 * same-name, same-size duplicates and limited to one file. OK writes the panel's current list back
 * to the parent cache and closes the popup.
 */
package kd.epm.eb.formplugin.analysereport;

import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.list.AttachmentModel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 附件弹窗
 */
public class AttachePopupPlugin extends AbstractFormPlugin implements UploadListener, AttachmentDownloadListener {

    /**
     * Key in the parent view's page cache for the Base64-serialized attachment list;
     * loadAttachData reads it and both loadAttachData and the OK button write it.
     */
    private final static String CACHE_ATTACH_POPUP = "attachPopupCache";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        // Registering on the panel is what sends its upload and download events to upload and
        // attachmentAfterDownload below.
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
        attach.addDownloadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setAttachProperties();
        loadAttachData();
    }

    private void loadAttachData() {
        List<Map<String, Object>> attachments = new ArrayList<Map<String, Object>>(16);

        // A cached value takes priority over the service lookup, so a list confirmed with OK
        // earlier is shown instead of the stored attachments.
        String cachedValue = this.getView().getParentView().getPageCache().get(CACHE_ATTACH_POPUP);// 是否缓存过附件
        if (!StringUtils.isEmpty(cachedValue)) {
            attachments = SerializationUtils.deSerializeFromBase64(cachedValue);
        } else {
            // With no cache entry and no "fileid" parameter (getFileId gives 0), nothing is loaded
            // and the panel stays empty.
            if (this.getFileId() == 0) {
                return;
            }
            attachments.addAll(AttachmentServiceHelper.getAttachments("eb_analysereport", this.getFileId(), "attachmentpanelap"));
        }
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        if (attachments.size() != 0) {
            // saveToTemp rewrites each entry's url in place to a temp-cache URL, and addPreView
            // then builds preview URLs from those rewritten urls, so the order matters; the same
            // changed maps are then bound and cached.
            saveToTemp(attachments);
            addPreView(attachments);
            attachmentPanel.bindData(attachments);
        }
        // The list goes back to the parent cache only when it is not empty, so an empty load does
        // not create the cache entry.
        if (null != attachments && attachments.size() > 0) {
            this.getView().getParentView().getPageCache().put(CACHE_ATTACH_POPUP, SerializationUtils.serializeToBase64(attachments));//缓存附件
        }
    }

    @Override
    public void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
        Object attachmentObj = evt.getTargetAttachments();
        if (attachmentObj == null) {
            return;
        }
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) attachmentObj;

        int attachmentCount = attachments.size();

        // Each downloaded entry's url is replaced by the value getRealPath extracts; entries whose
        // url yields nothing keep their url.
        for (int i = 0; i < attachmentCount; i++) {
            Map<String, Object> attachment = attachments.get(i);
            String realPath = getRealPath(attachment);
            if (realPath != null) {
                attachment.put("url", realPath);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_ok":
                returnFileUrls();
                break;
        }
    }

    private void returnFileUrls() {
        List<Map<String, Object>> attachmentData = getAttachmentData();
        // The panel's current list is serialized even when it is empty, so the next opening starts
        // from exactly what was confirmed here.
        this.getView().getParentView().getPageCache().put(CACHE_ATTACH_POPUP, SerializationUtils.serializeToBase64(attachmentData));//缓存附件
        this.getView().close();
    }

    @Override
    public void upload(UploadEvent evt) {
        List<Map<String, Object>> urls = new ArrayList<Map<String, Object>>(16);

        // 校验是否有同名文件
        List<Map<String, Object>> attachmentData = getAttachmentData();
        List<Object> errMessage = new ArrayList<Object>(16);
        // Each incoming file is compared by name and size with the files already in the panel;
        // matches go to errMessage and the rest go to urls.
        for (Object url : evt.getUrls()) {
            Map<String, Object> urlData = (Map<String, Object>) url;
            if (checkAttachmentContains(attachmentData, urlData, false)) {
                errMessage.add(urlData.get("name"));
            } else {
                urls.add(urlData);
            }
        }

        if (errMessage.size() != 0) {// 重复文件给出提示，并直接重新bind数据
            evt.setCancel(true);
            evt.setCancelMsg(ResManager.loadKDString("已有同名文件，无法重复上传。", "AttachePopupPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
            // The non-duplicate files from the same batch are added to the current list before
            // rebinding, so the panel still shows them although the event is cancelled.
            attachmentData.addAll(urls);
            AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
            attachmentPanel.bindData(attachmentData);
            return;
        }

        // Once duplicates are removed, a batch of zero files or of several files is rejected; for
        // example, two new files sent together give a urls size of 2.
        if (urls.size() != 1) {// 一次只能上传1个文件
            evt.setCancelMsg(ResManager.loadKDString("请上传1个文件。", "AttachePopupPlugin_1",
                    "epm-eb-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * A duplicate needs an equal name and an equal size after conversion to Long; "a.xlsx" of 2048
     * matches another "a.xlsx" of 2048 but not one of 2049. The loop runs over a copy because,
     * when isInitData is true and the existing entry is older, the entry is swapped for the
     * incoming map in the original list during the loop.
     */
    private boolean checkAttachmentContains(List<Map<String, Object>> attachmentData, Map<String, Object> urlData, Boolean isInitData) {
        List<Map<String, Object>> attachmentData_tmp = new ArrayList<Map<String, Object>>(attachmentData);
        for (Map<String, Object> attachment : attachmentData_tmp) {
            String name = attachment.get("name").toString();
            Long size = Convert.toLong(attachment.get("size"));
            if (name.equals(urlData.get("name")) && size.equals(Convert.toLong(urlData.get("size")))) {
                if (isInitData) {
                    Date date1 = getConvertedDate(attachment);
                    Date date2 = getConvertedDate(urlData);
                    if (date1.before(date2)) {// 覆盖，设置为最新的文件
                        attachmentData.remove(attachment);
                        attachmentData.add(urlData);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Parses "lastModified" with the pattern "yyyy-MM-dd HH:mm:ss". If the key is missing it uses
     * the current time. If parsing throws, for example on a value not in that pattern, it falls
     * back to Convert.toDate on the raw value.
     */
    private Date getConvertedDate(Map<String, Object> url) {

        Date modifyTime = null;
        try {
            if (url.containsKey("lastModified")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Long time = sdf.parse(url.get("lastModified").toString()).getTime();
                modifyTime = Convert.toDate(time);
            } else {
                modifyTime = Convert.toDate(System.currentTimeMillis());
            }
        } catch (Exception e) {
            modifyTime = Convert.toDate(url.get("lastModified"));
        }
        return modifyTime;
    }

    /**
     * Returns an empty list instead of null, so callers can loop over the result and add to it
     * without a null check.
     */
    private List<Map<String, Object>> getAttachmentData() {
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        if (attachmentData != null) {
            return attachmentData;
        } else {
            return new ArrayList<Map<String, Object>>(16);
        }
    }

    private Long getFileId() {
        // Zero means no "fileid" show parameter was passed; otherwise the value is converted with
        // IDUtils.toLong.
        Object templateId = this.getView().getFormShowParameter().getCustomParam("fileid");
        if (templateId == null) {
            return 0L;
        } else {
            return IDUtils.toLong(templateId);
        }
    }

    private void setAttachProperties() {
        // Only the limits present in the custom parameters go into the panel metadata, and nothing
        // is updated when neither is set; because of the casts, the values must be Integer
        // instances.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Integer maxatmcount = (Integer) customParams.get("maxatmcount");
        Map<String, Object> dataMap = new HashMap(16);
        if (maxatmcount != null) {
            dataMap.put("maxatmcount", maxatmcount);
        }
        Integer maxatmsize = (Integer) customParams.get("maxatmsize");
        if (maxatmsize != null) {
            dataMap.put("maxatmsize", maxatmsize);
        }
        if (dataMap.size() > 0) {
            this.getView().updateControlMetadata("attachmentpanelap", dataMap);
        }
    }


    /**
     * Splitting on either "path=" or "&" makes the second piece the path value when path is the
     * first parameter. For example, "download?path=a%2Fb.pdf&id=1" gives "download?", "a%2Fb.pdf"
     * and "id=1", so the result is "a%2Fb.pdf", still URL-encoded. A url with neither separator
     * gives one piece and null.
     */
    private String getRealPath(Map<String, Object> attachment) {
        String url = attachment.get("url").toString();
        String[] urlArr = url.split("path=|&");
        if (urlArr.length < 2) {
            return null;
        }
        return urlArr[1];
    }

    private void saveToTemp(List<Map<String, Object>> attachments) {
        if (attachments.size() == 0) {
            return;
        }
        Map<String, Object> attachCache = new HashMap(16);
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (Map<String, Object> attachment : attachments) {
            String realPath = getRealPath(attachment);
            if (realPath == null)
            {
                continue;
            }

            if (realPath.contains("tempfile")) {
                continue; // 只处理文件原始路径，临时文件跳过
            }

            InputStream fileInputStream = null;
            try {
                // The path is URL-decoded as UTF-8 before the attachment file service opens it;
                // any failure stops the whole load with a KDBizException that carries the original
                // message.
                fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(URLDecoder.decode(realPath, "utf-8"));
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }

            // The temporary copy is saved with timeout 7200, and the entry's url is overwritten so
            // later binding and caching point to the copy, not the stored file.
            String tempUrl = tempFileCache.saveAsUrl(attachment.get("name").toString(), fileInputStream, 7200);
            attachment.put("url", tempUrl);

        }
        attachCache.put("attachmentpanelap", attachments);
        // The rewritten list is also stored as JSON in this view's own page cache, under the panel
        // key inside a map, with the cache key "TampAttCache" plus the page id.
        this.getPageCache().put("TampAttCache" + this.getView().getPageId(), SerializationUtils.toJsonString(attachCache));
    }

    private void addPreView(List<Map<String, Object>> attachments) {

        AttachmentModel attachmentModel = new AttachmentModel();
        for (Map<String, Object> attachment : attachments) {
            String name = String.valueOf(attachment.get("name"));
            // The extension is the text after the last dot. "report.pdf" gives "pdf", a name that
            // ends with "." is skipped, and a name with no dot is used whole as its extension.
            int index = name.lastIndexOf(".") + 1;
            if (index >= name.length()) {
                continue;
            }
            String type = name.substring(index);
            if (!FileUtil.isExtExist(type)) {
                continue;
            }

            // Entries that already have a preview URL, such as ones restored from the cache after
            // an earlier opening, are left as they are.
            Object previewurl = attachment.get("previewurl");
            if (previewurl != null) {
                continue;
            }

            String tempUrl = attachment.get("url").toString();
            String tempFilePreviewUrl = attachmentModel.getTempFilePreviewUrl(tempUrl);
            attachment.put("previewurl", tempFilePreviewUrl);
        }

    }
}
