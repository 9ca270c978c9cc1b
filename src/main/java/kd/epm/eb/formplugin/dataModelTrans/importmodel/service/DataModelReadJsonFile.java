/*
 * Moves data-model transfer files between the platform temp-file cache, zip archives and JSON
 * objects. readJsonFile fetches a cached upload by the configKey and id in its URL query and
 * inflates it, falling back to plain UTF-8 text when that fails. It then turns the content into a
 * JSONObject through getEncryptJson, which picks AES decryption, Base64 decoding or restricted
 * Java deserialization by the text's prefix. readJsonTempFileNamesFromZipFile splits a cached zip
 * into one small zip per JSON entry and re-uploads each one for two hours. Scratch files go to the
 * working directory and are removed by deleteFile and deleteTimeOutFile.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.KDBizException;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.compress.CompressUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class DataModelReadJsonFile {
	private static final Log log = LogFactory.getLog(DataModelReadJsonFile.class);
	public static String export_temp_file_prefix="epm-eb-temp-datamodel-transport-export/";
	public static String zipFileNamePrefix="epm-eb-temp-datamodel-transport-export-zip/";
	/**
	 * In milliseconds; deleteTimeOutFile compares this against the age of each directory whose
	 * name is a timestamp.
	 */
	public static long timeout_delete_temp_file=7200000;//两小时
	/**
	 * Class names that deSerializeFromBase64 lets resolveClass load; any other class in the stream
	 * aborts reading. "[B" is the JVM name for byte[].
	 */
	private static final Set<String> ALLOWED_SERIAL_CLASSES = new HashSet<>(Arrays.asList(
			"java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Short",
			"java.lang.Byte", "java.lang.Double", "java.lang.Float", "java.lang.Boolean", "java.lang.Character",
			"java.math.BigDecimal", "java.math.BigInteger", "java.util.HashMap", "java.util.LinkedHashMap",
			"java.util.ArrayList", "java.util.Date", "java.sql.Timestamp", "com.alibaba.fastjson.JSON",
			"com.alibaba.fastjson.JSONObject", "com.alibaba.fastjson.JSONArray", "[B"));


    /**
     * Holder idiom: the JVM creates the instance once, when getInstance first touches this class,
     * with no explicit locking.
     */
    private static class InnerClass {
        private static final DataModelReadJsonFile instance = new DataModelReadJsonFile();
    }

    public static DataModelReadJsonFile getInstance() {
        return InnerClass.instance;
    }

    private DataModelReadJsonFile() {
    }

    /**
     * Only the base names of the first two '/' segments are kept, so "a/b/c" resolves to the
     * relative directory a/b. Only subdirectories whose names parse as a long timestamp are
     * considered; other names are logged and skipped. For example, with now = 10,000,000 and a
     * directory named 2,000,000, the offset 8,000,000 is at least 7,200,000, so the directory is
     * deleted.
     */
    public static void deleteTimeOutFile(String str) {
        long timeStamp = TimeServiceHelper.getTimeStamp();

        String[] split = str.split("/");
        File deleteFile = new File(FilenameUtils.getName(split[0]));
        if (split.length > 1) {
            deleteFile = new File(FilenameUtils.getName(split[0]) + "/", FilenameUtils.getName(split[1]));
        }
        // listFiles returns null when the path is missing or not a directory, and then nothing is
        // deleted.
        File[] files = deleteFile.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile()) {//是目录
                    String name = file.getName();
                    long l;
                    try {
                        l = Long.parseLong(name);
                    } catch (NumberFormatException ex) {
                        DataModelUtil.doLog("timeout parse file name is failed.", log);
                        log.error(ex);
                        continue;
                    }
                    long offset = timeStamp - l;
                    if (offset >= DataModelReadJsonFile.timeout_delete_temp_file) {
                        deleteFile(file);
                    }
                }
            }
        }
    }

    /**
     * Depth-first delete: each child is removed through a recursive call before its parent,
     * because File.delete cannot remove a non-empty directory. Delete failures are only logged and
     * never thrown, so callers cannot tell whether cleanup succeeded.
     */
    public static void deleteFile(File deleteFile) {
    	log.info("begin delete temp file.");
        if (deleteFile == null) {
            return;
        }

        if (!deleteFile.exists()) {
            return;
        }
        log.info("begin delete temp file name:" + deleteFile.getName());
        File[] files = deleteFile.listFiles();
        if (files == null) {
            if (deleteFile.exists()) {
                boolean delete = deleteFile.delete();
                if (!delete){
                    DataModelUtil.doLog("temp file delete is failed1.", log);
                }

            }
        } else {
            for (File file : files) {
                if (file.exists()) {//递归删除
                    deleteFile(file);
                    // Recursion normally deletes the child already; this second delete only covers
                    // a child the recursive call left behind.
                    if (file.exists()) {
                        boolean delete = file.delete();
                        if (!delete){
                            DataModelUtil.doLog("temp file delete is failed.", log);
                        }
                    }
                }
            }
            if (deleteFile.exists()) {
                boolean delete = deleteFile.delete();
                if (!delete){
                    DataModelUtil.doLog("temp file delete is failed2.", log);
                }
            }
        }

    }

    /**
     * 从缓存里面读取zip临时文件,然后解压zip中json临时文件,然后再压缩。
     *
     * @param fileUrl
     * @param timeStamp
     * @return
     */
    public List<String> readJsonTempFileNamesFromZipFile(String fileUrl, Long timeStamp) {
        // Each query parameter must contain '=', because p[1] is read without a check. Only the
        // configKey and id values are used to locate the cached zip.
        List<String> result = new ArrayList<>(16);
        String[] queryParams = null;
        try {
            queryParams = new URL(fileUrl).getQuery().split("&");
        } catch (MalformedURLException e) {
            return result;
        }
        Map<String, String> downloadFileParams = new LinkedHashMap<>(queryParams.length);
        for (String s : queryParams) {
            String[] p = s.split("=");
            downloadFileParams.put(p[0], p[1]);
        }

        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
        InputStream inStream = content.getInputStream();

        ZipInputStream zipArchiveInputStream = null;
        InputStream inputStream = null;
        try {
            zipArchiveInputStream = new ZipInputStream(inStream);
            ZipEntry currentEntry;
            // Every entry must be a top-level .json file. A directory entry or any other extension
            // makes the method return null, which discards the URLs already collected for earlier
            // entries.
            while ((currentEntry = zipArchiveInputStream.getNextEntry()) != null) {
                boolean directory = currentEntry.isDirectory();
                if (directory) {    //第一个是父目录
                    log.info("in zip first is directory.");
                    return null;
                }
                String name = currentEntry.getName();
                if (!name.endsWith(".json")) {
                    return null;
                }


                // The open ZipInputStream is positioned at the current entry, so compressFile
                // copies exactly that entry's bytes into a new single-entry zip.
                String zipName = compressFile(name, zipArchiveInputStream);
                inputStream = Files.newInputStream(Paths.get(FilenameUtils.getName(new File(FilenameUtils.getName(zipName)).getPath())));
                //每次保存两小时
                result.add(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName, inputStream, 60 * 60 * 2));
                // The local zip is removed right after upload, so only the cache URL outlives this
                // loop.
                DataModelReadJsonFile.deleteFile(new File(FilenameUtils.getName(zipName)));

            }
        } catch (IOException e) {
            log.error(e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }

        return result;
    }

    /**
     * Writes each non-directory entry to "<timestamp>-<entry name>" in the working directory. All
     * entries share one timestamp, taken before the loop. The returned name is the last entry
     * seen, directory or not. It is null for an empty archive.
     */
    public String unCompressFile(ZipInputStream zipInputStream) throws IOException {
        // 输入流,zip包
        byte[] buffer = new byte[1024];// 缓冲区
        String fileName = null;
        long timeStamp = TimeServiceHelper.getTimeStamp();
        // 获取压缩文件列表
        ZipEntry entry;
        while ((entry = zipInputStream.getNextEntry()) != null) {
            fileName = timeStamp + "-" + entry.getName();
            // FilenameUtils.getName strips any path part of the entry name, so output always lands
            // directly in the working directory.
            File outputFile = new File(FilenameUtils.getName(fileName));
            if (entry.isDirectory()) {
                continue;
            }

            try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                int bytesRead;
                while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
            }
            zipInputStream.closeEntry();
        }
        return fileName;


    }

    /**
     * 压缩文件，并返回文件名
     *
     * @param tempFileName 压缩包内的文件名
     */
    public String compressFile(String tempFileName, InputStream inputStream) {

        long timeStamp = TimeServiceHelper.getTimeStamp();
        String zipFileName = timeStamp + "-" + tempFileName + ".zip";
        File file = new File(FilenameUtils.getName(zipFileName));

        if (!file.exists()) {
            try {
                // createNewFile returning false only means the file appeared in the meantime; the
                // output stream below still truncates and writes it.
                boolean newFile = file.createNewFile();
                if (!newFile){
                    log.info("compressFile delete file failed.");
                }
            } catch (IOException e) {
                log.error(e);
            }
        }

        try (ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(Paths.get(FilenameUtils.getName(file.getPath()))))) {
            addToZipFile(tempFileName, zipOutputStream, inputStream);
        } catch (IOException e) {
            log.error(e);
        }
        return zipFileName;
    }


    /**
     * Copies until read returns 0 or -1 into one entry named fileName. The caller's stream is left
     * open.
     */
    private void addToZipFile(String fileName, ZipOutputStream zos, InputStream inputStream) throws IOException {

        ZipEntry zipEntry = new ZipEntry(fileName);
        zos.putNextEntry(zipEntry);

        byte[] buf = new byte[1024];
        int len;
        while ((len = inputStream.read(buf)) > 0) {
            zos.write(buf, 0, len);
        }

        zos.closeEntry();
    }

    /**
     * A JSON object already present on importParam short-circuits all file access. An empty formID
     * returns the whole object, and any other formID returns only that form's sub-object.
     */
    public JSONObject readJsonFile(DataModelImportParam importParam, String formID) {
        String fileUrl = importParam.getFileUrl();
        JSONObject apiJsonObject = importParam.getJsonAllObject();
        if (apiJsonObject != null) {
            return StringUtils.isEmpty(formID) ? apiJsonObject : apiJsonObject.getJSONObject(formID);
        }

        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        TempFileCacheDownloadable.Content content;
        InputStream inStream = null;
        JSONObject jsonObject;
        try {
            String[] queryParams = new URL(fileUrl).getQuery().split("&");
            Map<String, String> downloadFileParams = new LinkedHashMap<>(queryParams.length);
            for (String s : queryParams) {
                String[] p = s.split("=");
                downloadFileParams.put(p[0], p[1]);
            }

            content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            inStream = content.getInputStream();
            DataModelUtil.doLog("readJsonFile_JSONObject.parseObject", log);


            String sourceJson;

            // The stream is consumed by toByteArray, so the fallback fetches the cached content
            // again before reading it as plain UTF-8 text.
            try {
                byte[] bytes = IOUtils.toByteArray(inStream);
                sourceJson = CompressUtils.get().unCompressByInflater(bytes);
            } catch (Exception e) {
                log.error(e);
                content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
                inStream = content.getInputStream();
                sourceJson = IOUtils.toString(inStream, StandardCharsets.UTF_8);
            }

            if (sourceJson == null){
                return null;
            }

            Object jsonObj = getEncryptJson(sourceJson);
            // OrderedField keeps keys in file order. A non-String result from deserialization must
            // be a JSONObject, or the cast fails and becomes the KDBizException below. A null
            // result yields null.
            jsonObject = jsonObj instanceof String ? JSONObject.parseObject((String) jsonObj, Feature.OrderedField) : (JSONObject) jsonObj;

            DataModelUtil.doLog("readJsonFile_after_JSONObject.parseObject", log);
            if (!StringUtils.isEmpty(formID)) {
                jsonObject = jsonObject == null ? null : jsonObject.getJSONObject(formID);
            }

        } catch (Exception e) {
            log.error(e);
            // Any failure, including a bad URL or a missing cache entry, is rethrown as one
            // business error that carries the request trace id for log lookup.
            throw new KDBizException(ResManager.loadResFormat("读取文件失败，请联系管理员查看日志[%1]", "DataModelReadJsonFile_001", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (Exception e) {
            }
        }
        return jsonObject;
    }

    // 按前缀识别内容的加密或编码方式并还原
    public Object getEncryptJson(String sourceJson) {
    	
        // The checks are independent ifs, so a later matching prefix would overwrite an earlier
        // result. Text matching no prefix returns null, and readJsonFile then yields null.
        Object encryPtJson = null;
        try {
        	 if (sourceJson.startsWith("MH"))		//aes加密
             {
                 encryPtJson = EncrypterFactory.getAesEncrypter().decrypt(sourceJson);
             }
            if (sourceJson.startsWith("ey"))		//BASE64加密
            {
                byte[] decode = Base64.getDecoder().decode(sourceJson);
                // The decoded bytes are read as UTF-8 and returned as a String, which readJsonFile
                // then parses.
                encryPtJson = new String(decode, "UTF-8");
            }
            if (sourceJson.startsWith("rO"))		//java序列化
            {
                encryPtJson = deSerializeFromBase64(sourceJson);
            }
            if (sourceJson.startsWith("{\"")){
                encryPtJson = sourceJson;
            }
            if (sourceJson.startsWith("\"rO"))
            {
                // Strips the first and last characters, the surrounding quotes, before decoding
                // the serialized payload.
                encryPtJson = deSerializeFromBase64(sourceJson.substring(1,sourceJson.length()-1));
            }
            return encryPtJson;

        } catch (Exception e) {
            DataModelUtil.doLog("getEncryptJson_Base64." + e.getMessage(), log);  
            // Decryption, decoding and deserialization errors all surface as this single
            // format-or-key message.
            throw new KDBizException(ResManager.loadResFormat("格式错误或者秘钥不对，请重新导出体系后再导入。", "DataModelReadJsonFile_0", "epm-eb-formplugin"));
        }
    }


    private static Object deSerializeFromBase64(String base64) throws IOException, ClassNotFoundException {
        // The MIME decoder ignores line breaks and other non-alphabet characters, so wrapped
        // Base64 text also decodes.
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Only exact class names are matched; a subclass of an allowed type is rejected
                // unless it is listed too.
                if (!ALLOWED_SERIAL_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unsupported class");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                // Dynamic proxy classes are refused unconditionally, whatever interfaces they
                // list.
                throw new InvalidClassException("proxy", "unsupported class");
            }
        }) {
            return ois.readObject();
        }
    }

    // 解密
    public String transEncryptStr(String sourceJson) {

        try {
        	//解密失败的话，不做处理
            sourceJson = EncrypterFactory.getAesEncrypter().decrypt(sourceJson);
            return sourceJson;
        } catch (Exception e) {
            return sourceJson;
        }
    }

    /**
     * Returns null for a null root or a missing formID key.
     */
    public JSONObject getFormDatasFromJson(JSONObject allJsonObject, String formID) {
        if (allJsonObject == null) {
            return null;
        }
        return allJsonObject.getJSONObject(formID);
    }

    /**
     * Looks up the form's object, then its tableName array, and returns null when the form or the
     * table is absent.
     */
    public JSONArray getTableDatasFromJson(JSONObject allJsonObject, String formID, String tableName) {
        JSONObject formIdDatas = getFormDatasFromJson(allJsonObject, formID);
        if (formIdDatas == null) {
            return null;
        }
        return formIdDatas.getJSONArray(tableName);
    }

}
