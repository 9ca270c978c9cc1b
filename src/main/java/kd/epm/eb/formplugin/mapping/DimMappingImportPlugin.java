/*
 * Runs a dialog that imports mapping Excel files. Uploads and removals on the attachment panel
 * keep a Base64-serialized URL list in the page cache under file_url. The OK button reads that
 * list back, fetches each file from the temp file cache by its configKey and id query parameters,
 * and passes it to the import utility. Each file's outcome reaches click through the errorFlag
 * field, which handleInputStream sets just before the loop reads it. After all files, lock caches
 * are reloaded for each collected business model id, and the dialog returns "success" and closes
 * only when no file failed; the download button sends a classpath template to the client.
 */
package kd.epm.eb.formplugin.mapping;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;

public class DimMappingImportPlugin extends AbstractFormPlugin implements UploadListener {

    private final static Log log = LogFactory.getLog(DimMappingImportPlugin.class);
    /**
     * Result of the latest handleInputStream call, true when that file failed; click reads it
     * right after each call, so it only reflects the file just processed.
     */
    private boolean errorFlag = false;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The template download button starts hidden once the form's data is created.
        this.getView().setVisible(Boolean.FALSE, new String[]{"btndownload"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btndownload");
        AttachmentPanel attach = (AttachmentPanel) getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Button) evt.getSource()).getKey())) {
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            try {
                this.getModel().getValue("radiogroupfield");
                //获取文件路径
                String file_url = (String) this.getPageCache().get("file_url");
                if (file_url == null) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "DimMappingImportPlugin_0", "epm-eb-formplugin"));
                }
                //解码file_url
                List<String> file_urls = SerializationUtils.deSerializeFromBase64(file_url);
                // The cached value is the list written by processUpload; an empty list, as left
                // after every upload was removed, is rejected the same way as a missing one.
                if (file_urls == null || file_urls.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "DimMappingImportPlugin_0", "epm-eb-formplugin"));
                }

                boolean hsError = false;
                StringBuilder errorMsg = new StringBuilder();
                // Filled by the import utility with the business model ids that the imported rows
                // touch; being a Set, each model's lock cache is reloaded once even when several
                // files touch it.
                Set<Long> bussModelIds = new HashSet<>(10);

                for (String s : file_urls) {
                    // Each URL's query string is split into key=value pairs so that configKey and
                    // id can locate the uploaded file in the temp file cache.
                    URL url = new URL(s);
                    String[] reqParams = url.getQuery().split("&");
                    Map<String, String> map = new HashMap<>(reqParams.length);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = null;
                    try {
                        content = fileCache.get(map.get("configKey"), map.get("id"));
                    } catch (Exception e) {
                        // A cache read failure aborts the whole import, not just this file.
                        log.error("import.error", e);
                        throw new KDBizException(ResManager.loadKDString("文件获取失败，可能文件过大，请重新上传。", "DimMappingImportPlugin_67", "epm-eb-formplugin"));
                    }
                    // A file no longer in the temp cache is skipped with a message and counts as failed.
                    if (content == null) {
                        errorMsg.append(ResManager.loadKDString("文件获取失败，可能文件过大，请重新上传。", "DimMappingImportPlugin_67", "epm-eb-formplugin"));
                        hsError = true;
                        continue;
                    }

                    handleInputStream(content, errorMsg, bussModelIds);

                    // One failed file marks the whole import as failed, but the remaining files
                    // are still imported.
                    if (this.errorFlag) {
                        hsError = true;
                    }
                }
                if (!bussModelIds.isEmpty()) {
                    // modelId comes from the importMessageMap custom parameter passed by the
                    // opening form; a missing or non-numeric value stops the import with the parse
                    // error's message.
                    Map<String, String> importConfigMap = SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("importMessageMap"));
                    String _modelId = importConfigMap.get("modelId");
                    Long modelId = null;
                    try {
                        modelId = Long.parseLong(_modelId);
                    } catch (Exception e) {
                        log.error("import.error", e);
                        throw new KDBizException(e.getMessage());
                    }
                    for (Long bussModelId : bussModelIds) {
                        BgLockCacheServiceHelper.reloadCache(modelId, bussModelId);
                    }
                }

                // With no failure the result goes to the parent view and the dialog closes;
                // otherwise it stays open so the collected messages can be shown and files
                // uploaded again.
                if (!hsError) {
                    this.getView().setReturnData("success");
                    this.getView().returnDataToParent("success");
                    this.getView().close();
                }
                if (errorMsg.length() > 0) {
                    this.getView().showErrorNotification(errorMsg.toString());
                }
            } catch (Exception e) {
                // Any exception here, including the KDBizExceptions thrown above, is logged and
                // rethrown as a KDBizException that carries only its message.
                log.error("import.error", e);
                throw new KDBizException(e.getMessage());
            }
        } else if ("btndownload".equals(((Button) evt.getSource()).getKey())) {
            InputStream inputStream = null;
            try {
                // The template is read from the classpath and saved into the temp file cache under
                // a localized file name, and the returned URL is sent to the client as a download
                // action.
                inputStream = this.getClass().getClassLoader().getResourceAsStream("whiteset/whiteset_template.xlsx");
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(ResManager.loadKDString("控制白名单导入模板.xlsx", "DimMappingImportPlugin_1", "epm-eb-formplugin"), inputStream, 10000);
                if (StringUtils.isNotEmpty(url)) {
                    ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
                }
            } finally {
                // The resource stream is closed whether or not the save succeeded; a failure to
                // close is only logged.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        log.error(e.getMessage());
                    }
                }
            }
        }
    }


    private void handleInputStream(TempFileCacheDownloadable.Content content, StringBuilder errorMsg, Set<Long> bussModelIds) {
        // The import settings are decoded again for every file, so each file works on a fresh map
        // from the same custom parameter.
        Map<String, String> importMessageMap = SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("importMessageMap"));
        // errorFlag is the negation of the import result, so it is false only when importByStream
        // reported success.
        this.errorFlag = !DimMappingImportUtils.get().importByStream(this.getView(), this.getModel(), content, importMessageMap, errorMsg, bussModelIds);
        // Mapping caches for the record named by primaryKeyValue are cleared only after a
        // successful import.
        if (!this.errorFlag) {
            // clearCache
            BgMemMappingServiceHelper.clearCacheByMapping(Long.valueOf(importMessageMap.get("primaryKeyValue")));
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        processUpload(evt, false);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        processUpload(evt, true);
    }

    private void processUpload(UploadEvent evt, boolean isRemove) {
        // Upload and removal share this path: the cached list is decoded, or created when nothing
        // has been uploaded yet, each event URL is added or removed, and the list is serialized
        // back into file_url.
        String urles = "";
        List<String> urls = null;
        if (this.getPageCache().get("file_url") == null) {
            urls = new ArrayList<>(16);
        } else {
            urls = (List<String>) SerializationUtils.deSerializeFromBase64((String) this.getPageCache().get("file_url"));
        }
        // 取URL
        for (Object url : evt.getUrls()) {
            urles = (String) ((Map) url).get("url");
            if (isRemove) {
                // List.remove drops only the first equal URL, so a URL added twice needs two
                // removals before it disappears.
                urls.remove(urles);
            } else {
                urls.add(urles);
            }
        }
        // 把urls放到缓存中
        this.getPageCache().put("file_url", SerializationUtils.serializeToBase64(urls));
    }
}
