// Stand-in, not the real class: only what this project calls, with plain defaults. registerUploadListener adds the plug-in
// as upload listener of the attachment panel; uploadFileUrls/removeFileUrls keep the uploaded files' urls in its page cache
// (file_upload_urls); handleUpload runs before, the consumer with each such file's content from the temp-file cache, then after.
package kd.epm.eb.common.utils.excelImport;

import java.util.function.Consumer;

public class FileImportUtils {

    private static final String URLS = "file_upload_urls";

    public static void registerUploadListener(Object whiteListUtils, Object whiteListUtils2, String controlKey) {
        ((kd.bos.form.control.AttachmentPanel) ((kd.bos.form.plugin.AbstractFormPlugin) whiteListUtils).getView().getControl(controlKey))
                .addUploadListener((kd.bos.form.control.events.UploadListener) whiteListUtils);
    }

    public static void handleUpload(Object pageCache, Runnable before, Consumer<java.io.InputStream> handler, Runnable after) {
        before.run();
        for (Object url : urls((kd.bos.form.IPageCache) pageCache)) {
            handler.accept(kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(String.valueOf(url)));
        }
        after.run();
    }

    public static void uploadFileUrls(Object whiteListUtils, Object urls) {
        kd.bos.form.IPageCache cache = ((kd.bos.form.plugin.AbstractFormPlugin) whiteListUtils).getPageCache();
        java.util.List<Object> kept = urls(cache);
        for (Object url : (Object[]) urls) {
            kept.add(((java.util.Map<?, ?>) url).get("url"));
        }
        cache.put(URLS, kd.bos.dataentity.serialization.SerializationUtils.toJsonString(kept));
    }

    public static void removeFileUrls(Object whiteListUtils, Object urls) {
        kd.bos.form.IPageCache cache = ((kd.bos.form.plugin.AbstractFormPlugin) whiteListUtils).getPageCache();
        java.util.List<Object> kept = urls(cache);
        for (Object url : (Object[]) urls) {
            kept.remove(((java.util.Map<?, ?>) url).get("url"));
        }
        cache.put(URLS, kd.bos.dataentity.serialization.SerializationUtils.toJsonString(kept));
    }

    private static java.util.List<Object> urls(kd.bos.form.IPageCache cache) {
        String kept = cache.get(URLS);
        return kept == null ? new java.util.ArrayList<>() : kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(kept, java.util.List.class);
    }
}
