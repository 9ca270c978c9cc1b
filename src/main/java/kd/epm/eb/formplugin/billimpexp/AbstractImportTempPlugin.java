/*
 * Base form plugin for an import dialog. It tracks files uploaded through an attachment panel and,
 * when the import button is clicked, passes their URLs to an overridable import step. Upload and
 * remove events keep a JSON list of file URLs in the page cache under file_url, and the click
 * handler reads that list back through getCurrentUrls. Subclasses change the behaviour by
 * overriding doImport, supportMultiFile, selFileTypeNames and getFileTypeErrTip. By default one
 * Excel file is accepted and doImport always succeeds.
 */
package kd.epm.eb.formplugin.billimpexp;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class AbstractImportTempPlugin extends AbstractFormPlugin implements UploadListener {
    protected static Log log = LogFactory.getLog(AbstractImportTempPlugin.class);
    protected static final String downTempKey = "btndownload";
    protected static final String importKey = "import";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the download and import buttons, but click here acts only on the import key,
        // so only subclasses respond to the download button.
        this.addClickListeners("btndownload", "import");
        // The attachment panel must exist on the form, because its upload and remove events
        // maintain the cached URL list.
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control)evt.getSource()).getKey();
        if(importKey.equals(clickKey)) {
            //导入按钮点击
            List<String> currentUrls = this.getCurrentUrls();
            if(currentUrls.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先上传文件。","BillImportStart_11","epm-eb-formplugin",new Object[0]));
                return;
            }
            // Because the default supportMultiFile returns false, uploading two files stops the
            // import here with a tip.
            if(!this.supportMultiFile() && currentUrls.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能处理单个文件。","BillImportStart_12","epm-eb-formplugin",new Object[0]));
                return;
            }

            // Only a true result closes the dialog. On false the form stays open and the files
            // stay cached, so the user can try again.
            if(this.doImport(currentUrls)) {
                // When nothing is cached under hasReturnData, the parent receives the IMPORTSUSS
                // marker. Otherwise the view closes without returning that marker.
                if(this.isEmpty(this.getPageCache().get("hasReturnData"))) {
                    this.getView().returnDataToParent("IMPORTSUSS");
                }
                this.getView().close();
            }
        }
    }

    /**
     * Reads the cached JSON list of uploaded URLs. When nothing or an empty string is cached it
     * returns a new empty list, so callers can test isEmpty without a null check.
     */
    protected List<String> getCurrentUrls() {
        String cacheStr = this.getPageCache().get("file_url");
        if (StringUtils.isNotEmpty(cacheStr)) {
            @SuppressWarnings({"unchecked"})
            List<String> resultUrls = (List<String>) SerializationUtils.fromJsonString(cacheStr, LinkedList.class);
            return resultUrls;
        }else{
            return new LinkedList<>();
        }
    }
    /**
     * Default import hook that does nothing and reports success.
     */
    protected boolean doImport(List<String> currentUrls) {
        return true;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        // The first upload starts a new list, and later uploads append to the list deserialized
        // from the cache.
        if (file_url == null) {
            urls = new ArrayList(16);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }

        Set<String> typeNames = this.selFileTypeNames();
        for (Object url : evt.getUrls()) {
            String fileName = (String)((Map)url).get("name");
            int dotIndex = fileName.lastIndexOf(".");
            // The extension keeps its dot, so report.xlsx yields .xlsx. A name without a dot
            // yields an empty string, which the default type set does not contain. Matching is
            // exact, so .XLSX is not in the default set.
            String fileType = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
            // A single file of the wrong type cancels the whole event and returns before the cache
            // write, so URLs collected earlier in the same batch are not stored.
            if (!typeNames.contains(fileType)) {
                evt.setCancel(true);
                evt.setCancelMsg(this.getFileTypeErrTip());
                return;
            }
            urls.add((String)((Map)url).get("url"));
        }
        // The cache is written only when the list has entries.
        if (urls.size() >0 ) {
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }

    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = this.getPageCache().get("file_url");
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            Object[] objects = evt.getUrls();
            for (Object object : objects) {
                String url = (String)((Map)object).get("url");
                // List.remove drops the first equal URL and ignores URLs that were never cached.
                urls.remove(url);
            }
            // Writes the list back even when it has become empty, which leaves an empty list in
            // the cache.
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    protected Set<String> selFileTypeNames() {
        // The extensions include the leading dot so they match the substring taken in upload.
        return Sets.newHashSet(new String[]{".xls", ".xlsx"});
    }

    protected boolean supportMultiFile() {
        return false;
    }

    protected String getFileTypeErrTip() {
        return ResManager.loadKDString("请上传Excel格式的模板文件。","AbstractImportTempPlugin_1","epm-eb-formplugin",new Object[0]);
    }
}
