/*
 * Keeps a list of uploaded file URLs as JSON under "file_url" in the page cache. Upload adds to
 * the list and removal takes entries out of it. Subclasses call getXSSFWorkbooks, which requires
 * at least one URL and then opens each file from the temporary file cache. Each file is parsed as
 * an XLSX workbook.
 */
package kd.epm.eb.formplugin.dataUpload.importandexport;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BaseImportPlugin extends AbstractFormPlugin implements UploadListener {
    private static Log log = LogFactory.getLog(BaseImportPlugin.class);

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        // Each upload event appends to the list already cached, so files from several uploads add
        // up.
        if (file_url == null) {
            urls = new ArrayList<>(16);
        } else {
            urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }

        // The list is stored only when it is non-empty, so an upload with no URLs does not create
        // the cache key.
        if (urls.size() > 0) {
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = this.getPageCache().get("file_url");
        if (file_url == null) {
            return;
        }
        // Only exact URL matches are removed; the list is written back even when it becomes empty.
        List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map) object).get("url");
            urls.remove(url);
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }


    private void checkIsUpLoadFile() {
        String file_url = this.getPageCache().get("file_url");
        // Both a missing key and an empty list count as no upload and raise the same business
        // exception.
        if (StringUtils.isEmpty(file_url)) {
            throw new KDBizException(ResManager.loadResFormat("请上传要导入的数据文件。", "DimMemImportBasePlugin_20", "epm-eb-formplugin"));
        }
        List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        if (urls.size() == 0) {
            throw new KDBizException(ResManager.loadResFormat("请上传要导入的数据文件。", "DimMemImportBasePlugin_20", "epm-eb-formplugin"));
        }
    }

    protected List<XSSFWorkbook> getXSSFWorkbooks() {
        checkIsUpLoadFile();
        List<InputStream> inputStreams = this.getImportStreams();
        List<XSSFWorkbook> xssFWorkbooks = new ArrayList<>();
        try {
            for (InputStream inportStream : inputStreams) {
                // Workbooks are built in URL order; if any stream is not a readable XLSX, the
                // whole call fails.
                XSSFWorkbook xssFWorkbook = new XSSFWorkbook(inportStream);
                xssFWorkbooks.add(xssFWorkbook);
            }
        } catch (Exception e) {
            // The parse error is attached as the cause, so the user sees the format message while
            // the original error stays available.
            KDBizException kdBizException = new KDBizException(ResManager.loadResFormat(
                    "上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemImportBasePlugin_22", "epm-eb-formplugin"));
            kdBizException.initCause(e);
            throw kdBizException;
        }
        return xssFWorkbooks;
    }

    private List<InputStream> getImportStreams() {
        String file_url = this.getPageCache().get("file_url");
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<InputStream> inputStreams = new ArrayList<>();
        if (file_url != null) {
            List<String> urls = (List<String>) (SerializationUtils.fromJsonString(file_url, List.class));
            try {
                for (String url : urls) {
                    // The URL's query string is split into name=value pairs. Its configKey and id
                    // values select the entry in the temporary file cache.
                    String[] reqParams = (new URL(url)).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(4);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);

                }
            } catch (MalformedURLException e) {
                // A malformed URL is logged and ends the loop, so only the streams collected
                // before it are returned.
                log.error(e);
            }

        }
        return inputStreams;
    }
}
