/*
 * Keeps the uploaded file URLs as a JSON list in the page cache under FILE_URL: upload adds to it,
 * afterRemove takes from it, and the OK button reads it. OK then passes the URLs and the model id
 * to the centralized file service; an error text from the service is shown and keeps the dialog
 * open, otherwise the dialog returns "success" and closes.
 */
package kd.epm.eb.formplugin.centralized;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.epm.eb.business.centralizedcontrol.service.CentralizedFileService;
import kd.epm.eb.business.centralizedcontrol.service.impl.CentralizedFileServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import org.apache.commons.lang3.StringUtils;

/**
 * The import dialog (epm_import) of the central control schemes list: one uploaded Excel file is
 * imported into the model the list passed ("model"); the list refreshes when the dialog closes.
 */
public class CentralControlImportPlugin extends AbstractBasePlugin implements UploadListener {

    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String FILE_URL = "file_url";

    private final CentralizedFileService centralizedFileService = CentralizedFileServiceImpl.getInstance();

    @Override
    public void afterCreateNewData(EventObject e) {
        // Limits the attachment panel to one file through its maxatmcount metadata and hides the
        // newandcover control.
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
        this.getView().setVisible(false, "newandcover");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons must be registered here for click to receive their events; the panel
        // likewise needs this plugin as its upload listener.
        this.addClickListeners(new String[]{BTN_OK, BTN_CANCEL});
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            this.importData();
        } else if (BTN_CANCEL.equals(key)) {
            this.getView().close();
        }
    }

    private void importData() {
        String fileUrl = this.getPageCache().get(FILE_URL);
        // A blank cache entry means nothing was uploaded, so no JSON is parsed.
        List<String> urls = StringUtils.isBlank(fileUrl) ? null : SerializationUtils.fromJsonString(fileUrl, List.class);
        if (urls == null || urls.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "CentralControlImportPlugin_0", "epm-eb-formplugin"));
        }
        // The service reports failure as a non-empty text rather than an exception; the cached
        // URLs are kept, so OK can be pressed again.
        String error = this.centralizedFileService.importExcel(urls, this.getModelId(), this.getView());
        if (StringUtils.isNotEmpty(error)) {
            this.getView().showTipNotification(error);
            return;
        }
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }

    @Override
    public void upload(UploadEvent evt) {
        String fileUrl = this.getPageCache().get(FILE_URL);
        // The first upload starts a new list; each event URL is a map whose "url" entry is added,
        // e.g. cache [a] plus an upload of b gives [a, b].
        List<String> urls = fileUrl == null ? new ArrayList<>(1) : SerializationUtils.fromJsonString(fileUrl, List.class);
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }
        this.getPageCache().put(FILE_URL, SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String fileUrl = this.getPageCache().get(FILE_URL);
        if (fileUrl != null) {
            List<String> urls = SerializationUtils.fromJsonString(fileUrl, List.class);
            for (Object url : evt.getUrls()) {
                // List.remove drops only the first equal URL, so a file uploaded twice stays
                // listed once.
                urls.remove((String) ((Map) url).get("url"));
            }
            this.getPageCache().put(FILE_URL, SerializationUtils.toJsonString(urls));
        }
    }
}
