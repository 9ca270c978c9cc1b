/*
 * Exports one data model, or a group of main and sub models, as JSON and returns a download URL in
 * a DataModelImportResult. For a single model, dataModelExport optionally widens the filter maps
 * through reDimFilter and viewMemberHandler. doExport then builds the model JSON and may validate
 * it by running the import logic in check-only mode. It then publishes the JSON either
 * deflate-compressed or as Base64. exportMainSubModel writes one temporary JSON file per model,
 * zips them, stores the zip in the temp-file cache and deletes the temporaries; it reads the
 * abstractTask field for stop checks and progress, so it needs the task-taking constructor.
 * dataModelJsonForAPI shares the filter widening but skips validation and files, returning the raw
 * JSON string.
 */
package kd.epm.eb.formplugin.dataModelTrans.exportmodel.service;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.compress.CompressUtils;
import kd.epm.eb.formplugin.dataModelTrans.async.task.DataModelExportTask;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportRequest;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportDetail;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * 导出模型
 *
 */
public class DataModelExportMain {
    private static Log log = LogFactory.getLog(DataModelExportMain.class);

    /**
     * Set only by the one-argument constructor and read only in exportMainSubModel; with the
     * no-argument constructor it stays null.
     */
    private DataModelExportTask abstractTask;
    //1. 入口
    public DataModelImportResult dataModelExport(DataModelExportParam dmParam) {

        // When filter maps are present they are rebuilt by reDimFilter, and viewMemberHandler then
        // adds view and dimension member ids to the rebuilt map. The rebuilt map replaces the
        // original on dmParam before export, so getModelJson sees the widened filters; without
        // filters the model is exported as is.
        Map<String,Set<Long>> modelMap = dmParam.getFilterMaps();
        Long modelId = dmParam.getModelid();
        if(modelMap!=null && modelMap.size()>0){
            //获取需要导出模型的json对象
            DataModelExportJsonService dataTransObj = new DataModelExportJsonService();
            //filter条件 重新组装
            Map<String,Set<Long>> redimFilterMap = dataTransObj.reDimFilter(dmParam);
            //视图成员处理
            viewMemberHandler(modelId, redimFilterMap);

            dmParam.setFilterMaps(redimFilterMap);

            return doExport(dmParam);

        }else{
            return doExport(dmParam);
        }
    }

    /**
     * Builds the JSON, runs the optional validation and, unless that validation blocks output,
     * publishes one file; the returned result carries the validation tips plus the URL.
     */
    private DataModelImportResult doExport(DataModelExportParam dmParam) {
        //获取需要导出模型的json对象
        DataModelExportJsonService dataTransObj = new DataModelExportJsonService();

        //获取需要导出模型的json对象
        JSONObject json = dataTransObj.getModelJson(dmParam);

        DataModelUtil.doLog("export_Form_Finish_begin_checkDataValiad:" + dmParam.getModelNumber(), log);

        DataModelImportResult result = checkDataValiad(dmParam, json);

        DataModelUtil.doLog("export_Form_Finish_end_checkDataValiad:" + dmParam.getModelNumber(), log);

        String url = "";
        // Output is skipped only when breakOutput is on and validation produced tips; in that case
        // the URL stays the empty string and the caller gets the tips instead of a file.
        if (!dmParam.isBreakOutput() || result.getTipInfos().size() <= 0) {
            // The encrypted path serializes the fastjson object with Jackson, deflate-compresses
            // the text and hands it to downloadJsonFile under the model number.
            if (dmParam.isUseEncry()) {
                //使用加密,加密后提供json文件下载
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    String jsonStr = objectMapper.writeValueAsString(json);
                    url = DataModelCommon.getInstance()
                            .downloadJsonFile(CompressUtils.get().compressByDeflater(jsonStr), dmParam.getModelNumber());

                } catch (JsonProcessingException e) {
                    // Here a serialization failure becomes a KDBizException thrown to the caller,
                    // whereas the Base64 branch below reports its failure inside the result.
                    throw new KDBizException(e.getMessage());
                }
            } else {

                String encodeToString;
                try {
                    DataModelUtil.doLog("export_Form_Finish_begin_serializeToBase64:" + dmParam.getModelNumber(), log);
                    // The unencrypted path turns the fastjson text into a Base64 string, and that
                    // string becomes the file content.
                    encodeToString = SerializationUtils.serializeToBase64(json.toJSONString());
                    DataModelUtil.doLog("export_Form_Finish_begin_serializeToBase64_end:" + dmParam.getModelNumber(), log);
                } catch (Exception e) {
                    // On failure the result is flagged and gets a tip of the form
                    // "Service.DataModelExportMain.doExport|<message>"; it returns without a URL,
                    // so setOutFileUrl is never reached.
                    result.setHasErrorData(true);
                    result.getTipInfos().add(String.join("|", "Service.DataModelExportMain.doExport", e.getMessage()));
                    return result;
                }

                url = DataModelCommon.getInstance().downloadJsonFile(encodeToString, dmParam.getModelNumber());
            }
            DataModelUtil.doLog("export_Form_Finish_downloadJsonFile:" + dmParam.getModelNumber(), log);
        }

        result.setOutFileUrl(url);

        return result;
    }

    public DataModelExportMain(DataModelExportTask abstractTask){
        this.abstractTask = abstractTask;
    }

    public DataModelExportMain(){

    }

    /**
     * 主子体系的数据导出
     * @param dataModelExportRequest
     * @return
     */
    public DataModelImportResult exportMainSubModel(DataModelExportRequest dataModelExportRequest) throws IOException {
        // Both early returns below hand back this empty result, with no URL and no tips.
        DataModelImportResult result = new DataModelImportResult();

        if (dataModelExportRequest == null) {
            DataModelUtil.doLog("exportMainSubModel dataModelExportRequest is null,", log);
            return result;
        }

        List<DataModelExportParam> dataModelExportParamList = dataModelExportRequest.getDataModelExportParamList();
        if (CollectionUtils.isEmpty(dataModelExportParamList)) {
            DataModelUtil.doLog("exportMainSubModel dataModelExportParamList is null,", log);
            return result;
        }

        // Holds paths of the form prefix + timestamp + "/" + name.json, one per written model; the
        // zip step later splits these strings on "/".
        List<String> tempFileNameList = new ArrayList<String>(16);
        // One timestamp ties a run together: it names the temp directory and the zip file, and it
        // is the "mask" id written into every JSON.
        long timeStamp = TimeServiceHelper.getTimeStamp();
        int size = dataModelExportParamList.size();
        int progressIndex = 1;
        // Each model counts twice, once when its JSON is written and once when it is zipped. For 3
        // models progressSize is 6, so the first write reports 100*1/6 = 16 and the last zip entry
        // reports 100.
        int progressSize = 2 * size;
        int index = 1;
        String url = null;

        // FilenameUtils.getName keeps only the final name part, so the timestamp is used as a
        // single directory name under the prefix.
        File directoryFile = new File(DataModelReadJsonFile.export_temp_file_prefix, FilenameUtils.getName(timeStamp + ""));
        if (!directoryFile.exists()) {
            // A failed mkdirs is only logged; the later FileWriter would then fail with an
            // IOException.
            boolean mkdirs = directoryFile.mkdirs();
            if (!mkdirs) {
                DataModelUtil.doLog("export mkdir is failed.", log);
            }
        }

        try {
            //是否有导出错误的体系名称
            List<String> hasErrorDataModelNumbers = new ArrayList<String>(16);
            Set<String> hasWriteFileNames = new HashSet<String>(16);

            //第一个体系时主体系
            String firstModelNumber = dataModelExportRequest.getSelectModelNumber();
            for (DataModelExportParam dataModelExportParam : dataModelExportParamList) {
                // The stop flag is checked before each model, so a stopped task aborts between
                // models, not in the middle of one.
                boolean taskStop = abstractTask.isTaskStop();
                if (taskStop) {
                    throw new KDBizException(ResManager.loadKDString("体系导出超时，请稍后再试。", "DataModelExportMain_001", "epm-eb-formplugin"));
                }

                //导出类型-主子体系更换
                dataModelExportParam.setExportType(OutputTypeEnum.MAINSUB_TRANSPORT);

                JSONObject json = new DataModelExportJsonService().getModelJson(dataModelExportParam);
                DataModelImportResult dataModelImportResult = this.checkDataValiad(dataModelExportParam, json);

                // A blocked model clears the written-file list and records its number, and the
                // loop goes on to check the remaining models. The recorded numbers make the method
                // throw after the loop, so no zip is built.
                if (dataModelExportParam.isBreakOutput() && dataModelImportResult.getTipInfos().size() > 0) {
                    //中断输出
                    DataModelUtil.doLog("export break.", log);
                    tempFileNameList.clear();
                    hasErrorDataModelNumbers.add(dataModelExportParam.getModelNumber());
                    continue;
                }
                // Every file gets the same "mask" id and the total model count of the request,
                // including models that are later blocked.
                Map<String, Object> maskInfoMap = new HashMap<String, Object>(16);
                maskInfoMap.put("id", timeStamp);
                maskInfoMap.put("size", size);
                json.put("mask", maskInfoMap);

                String suffix = dataModelExportParam.getModelNumber() + ".json";
                String tempFilePath = DataModelReadJsonFile.export_temp_file_prefix + timeStamp + "/" + suffix;

                // Names are compared case-insensitively. For "abc" then "ABC", the second file
                // becomes "ABC_1.json", while the first keeps its plain name. index is shared
                // across all such clashes, so a third clash gets "_2".
                String lowerCaseModelNumber = dataModelExportParam.getModelNumber().toLowerCase();
                //解决两个体系名字相同（只有大小写的区别），导致在导入的时候，文件无法区分问题。
                if (hasWriteFileNames.contains(lowerCaseModelNumber)) {
                    suffix = dataModelExportParam.getModelNumber() + "_" + index + ".json";
                    tempFilePath = DataModelReadJsonFile.export_temp_file_prefix + timeStamp + "/" + dataModelExportParam.getModelNumber() + "_" + index + ".json";
                    index++;
                }

                hasWriteFileNames.add(lowerCaseModelNumber);

                // The path is rebuilt from getName parts but points to the same file that
                // tempFilePath names.
                try (FileWriter fileWriter = new FileWriter(DataModelReadJsonFile.export_temp_file_prefix + FilenameUtils.getName(timeStamp + "") + "/" + FilenameUtils.getName(suffix))) {
                    fileWriter.write(json.toJSONString());
                }
                tempFileNameList.add(tempFilePath);

                // 清楚缓存避免过大
                DataModelGlobalVar.clear();

                // First half of the progress: the write steps, using progressIndex before it is
                // increased.
                int progress = (int) (100.0 * progressIndex / progressSize);
                abstractTask.feedBackExportProgress(progress);
                progressIndex++;
            }

            // Thrown after all models have been checked, so the message lists every blocked model
            // number joined by ";". The outer finally still removes the temp directory.
            if (CollectionUtils.isNotEmpty(hasErrorDataModelNumbers)) {
                throw new KDBizException(ResManager.loadResFormat("体系“%1”导出存在错误数据，请检查错误日志修复数据后重试。","DataModelExportMain_002","epm-eb-formplugin", String.join(";", hasErrorDataModelNumbers)));
            }

            if (CollectionUtils.isNotEmpty(tempFileNameList)) {
                DataModelUtil.doLog("begin export zip.", log);

                File exportZipTempFile = null;
                try {
                    File file = new File(DataModelReadJsonFile.zipFileNamePrefix);
                    if (!file.exists()) {
                        boolean mkdirs = file.mkdirs();
                        if (!mkdirs) {
                            DataModelUtil.doLog("export mkdir is failed 1.", log);
                        }
                    }
                    // The zip is built on disk under its own prefix and is named by the timestamp
                    // alone.
                    exportZipTempFile = new File(DataModelReadJsonFile.zipFileNamePrefix, FilenameUtils.getName(timeStamp + ".zip"));

                    Path path = exportZipTempFile.toPath();

                    // 先关闭压缩流再关闭底层输出流，保证压缩包目录完整写入
                    try (OutputStream outStream = Files.newOutputStream(path);
                         ZipOutputStream zipOutputStream = new ZipOutputStream(outStream)) {

                        DataModelUtil.doLog("export zip tempFileNameList:" + SerializationUtils.toJsonString(tempFileNameList), log);

                        for (String tempFilePath : tempFileNameList) {
                            String[] split = tempFilePath.split("/");
                            // The file is reopened from the first three "/" segments of
                            // tempFilePath: prefix, timestamp and file name. This relies on the
                            // prefix being a single directory name followed by "/".
                            File fileChild = new File(FilenameUtils.getName(split[0]) + "/" + FilenameUtils.getName(split[1]), FilenameUtils.getName(split[2]));

                            // A missing temporary file aborts the whole zip with a business
                            // exception, not just that entry.
                            if (!fileChild.exists()) {
                                DataModelUtil.doLog("export zip temp file is not exist,tempFilePath:" + tempFilePath, log);
                                throw new KDBizException(ResManager.loadKDString("生成体系压缩包时临时文件不存在，请稍后重试。", "DataModelExportMain_004", "epm-eb-formplugin"));
                            }

                            // Only the file name is used as the entry name, so the zip is flat,
                            // with one JSON per model at its root.
                            String tempFileName = tempFilePath.substring(tempFilePath.lastIndexOf("/") + 1);
                            zipOutputStream.putNextEntry(new ZipEntry(tempFileName));
                            try (FileInputStream fileInputStream = new FileInputStream(fileChild)) {
                                // The file is copied into the current entry in 1024-byte chunks
                                // until read returns no more bytes.
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = fileInputStream.read(buf)) > 0) {
                                    zipOutputStream.write(buf, 0, len);
                                }
                            }
                            zipOutputStream.closeEntry();

                            // Second half of the progress: continuing from the write steps, 3
                            // models report 66, 83 and 100 as entries are added.
                            int progress = (int) (100.0 * progressIndex / progressSize);
                            abstractTask.feedBackExportProgress(progress);
                            progressIndex++;
                        }
                    } catch (Exception e) {
                        log.error(e);
                        throw e;
                    }

                    // The display name is a localized pattern filled with the main model number
                    // and the timestamp, e.g. "abc_<timestamp>".
                    String mainSubModelZipFileName = ResManager.loadResFormat("主子体系导出_%1.zip", "DataModelExportMain_003", "epm-eb-formplugin", firstModelNumber + "_" + timeStamp);
                    try (InputStream inStream = Files.newInputStream(path)) {
                        // The zip bytes are handed to the common temp-file cache, and its URL
                        // becomes the result.
                        url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(mainSubModelZipFileName, inStream, 43200);
                    }
                } catch (Exception e) {
                    log.error(e);
                    throw e;
                } finally {
                    // Runs on success and on failure; exportZipTempFile is still null if the
                    // failure came before it was assigned.
                    DataModelReadJsonFile.deleteFile(exportZipTempFile);
                }
            }
        } finally {
            // Removes the per-run JSON directory in every outcome, including the stop and
            // blocked-model exceptions.
            DataModelReadJsonFile.deleteFile(directoryFile);
        }

        result.setOutFileUrl(url);
        return result;
    }

    //2. 校验数据是否全部导入成功，有一个不成功，则中断整个导出过程
    protected DataModelImportResult checkDataValiad(DataModelExportParam dmParam, JSONObject json) {
        DataModelImportResult result = new DataModelImportResult();
        if (dmParam.isCheckDataValiad()) {
            DataModelImportParam importParam = getImportParam(dmParam);
            importParam.setJsonAllObject(json);  //json对象进行重新赋值
            result = new DataModelImportDetail().importDataLoop(importParam);

        }
        return result;
    }

    /**
     * Sets up a check-only import of the model into itself. Source and target model are both
     * dmParam's model, there is no file URL, and the file name is derived from the model number.
     * Break-on-error and skip-error-data are both enabled.
     */
    private DataModelImportParam getImportParam(DataModelExportParam dmParam) {

        DataModelImportParam ImportParam = new DataModelImportParam(
                false,
                "3",
                ImportModelTypeEnum.DEFAULT
        );
        ImportParam.setOnlyCheckDataValiad(true);
        ImportParam.setFromModelID(dmParam.getModelid());
        ImportParam.setToModelID(dmParam.getModelid());
        ImportParam.setDatasourceId(1L);
        ImportParam.setFileUrl(null);
        ImportParam.setExist(false);
        ImportParam.setFileName(dmParam.getModelNumber() + ".json");
        ImportParam.setBreakImport(true);
        ImportParam.setSkipErrData(true);
        ImportParam.setSqlBatch(8888);

        // Called last, so an override of setImportParams can change any value set above.
        setImportParams(ImportParam);
        return ImportParam;
    }

    /**
     * Extension hook, empty here, applied to the check-only import parameters before validation
     * runs.
     */
    protected void setImportParams(DataModelImportParam dmParam) {

    }

    /**
     * 提供API导出追加的方法，使其不继承原有的导出功能，避免影响外部，也无需对原有导出过程进行复杂校验
     *
     * @param dmParam 导出参数
     * @return 返回json字串
     */
    public String dataModelJsonForAPI(DataModelExportParam dmParam) {
        // Same filter widening as dataModelExport, but the JSON string is returned directly, with
        // no validation, no tips and no download file.
        Map<String, Set<Long>> modelMap = dmParam.getFilterMaps();
        Long modelId = dmParam.getModelid();

        if (modelMap != null && modelMap.size() > 0) {
            //获取需要导出模型的json对象
            DataModelExportJsonService dataTransObj = new DataModelExportJsonService();
            //filter条件 重新组装
            Map<String, Set<Long>> redimFilterMap = dataTransObj.reDimFilter(dmParam);
            //视图成员处理
            viewMemberHandler(modelId, redimFilterMap);

            dmParam.setFilterMaps(redimFilterMap);

            return doExportJSONForAPI(dmParam);

        } else {

            return doExportJSONForAPI(dmParam);
        }
    }

    private String doExportJSONForAPI(DataModelExportParam dmParam) {

        //获取需要导出模型的json对象
        DataModelExportJsonService dataTransObj = new DataModelExportJsonService();

        //获取需要导出模型的json对象
        JSONObject json = dataTransObj.getModelJson(dmParam);

        return json.toJSONString();
    }

    /**
     * 处理视图及其成员，筛选过的
     *
     * @param modelId        模型id
     * @param redimFilterMap 获取当前模型所筛各个表所以然后id集合
     */
    protected void viewMemberHandler(Long modelId, Map<String, Set<Long>> redimFilterMap) {
        //eb_dimensionview
        Set<Long> viewSet = redimFilterMap.get("eb_dimensionview");
        if (viewSet != null && viewSet.size() > 0) {
            //过滤视图，基础直接保留，自定义需要人为过滤，因为有共享视图，所以需要将自定义视图的维度id在过滤一遍
            Set<Long> viewSetIds = new HashSet<>(16);
            viewSet.forEach(e -> {
                viewSetIds.add(e);
            });

            QFilter qFilter = new QFilter("model", QCP.equals, modelId);
            QFilter qFilter1 = new QFilter("id", QCP.in, viewSetIds);
            DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", "id,dimension,source", new QFilter[]{qFilter, qFilter1});
            Set<Long> dimIdSet = new HashSet<>(16);
            for (DynamicObject member : views) {
                // Views with source 0 are the ones whose dimension ids are collected; only those
                // dimensions get their base views and all their members pulled in.
                if (member.getLong("source") == 0) {
                    dimIdSet.add(member.getLong("dimension"));
                }
            }
            //根据自定义的维度id去拿基础的视图id
            if (dimIdSet.size() > 0) {
                qFilter = new QFilter("model", QCP.equals, modelId);
                qFilter1 = new QFilter("dimension", QCP.in, dimIdSet);
                // For each such dimension, its views with source "1" in the same model are added
                // to the shared view set. For example, a source-0 view 10 on dimension 5 brings in
                // dimension 5's source-1 view.
                QFilter qFilter2 = new QFilter("source", QCP.equals, "1");
                DynamicObjectCollection baseViews = QueryServiceHelper.query("eb_dimensionview", "id,dimension,source", new QFilter[]{qFilter, qFilter1, qFilter2});
                viewSet.addAll(baseViews.stream().map(v -> v.getLong("id")).collect(Collectors.toSet()));
            }

            //根据视图过滤模型下的视图成员
            qFilter = new QFilter("model", QCP.equals, modelId);
            QFilter qFilter2 = new QFilter("view", QCP.in, viewSet);
            DynamicObjectCollection members = QueryServiceHelper
                    .query("eb_viewmember", "id", new QFilter[]{qFilter, qFilter2});
            Set<Long> memberIdSet = members.stream().map(member -> member.getLong("id")).collect(Collectors.toSet());
            // Replaces any earlier "eb_viewmember" entry, not merging with it.
            redimFilterMap.put("eb_viewmember", memberIdSet);


            //上面将各个实体的id集合全部获取，只有维度的id没有进行赋值，因为视图的基础和自定义的共享而且还可以减少查询
            //不应该不考虑视图的基础办，因为还要在过滤维度对应的集合
            if (dimIdSet.size() > 0) {
                // Each dimension names its member entity in "membermodel"; that entity is queried
                // for all members of the dimension.
                QFilter idQf = new QFilter("id", QCP.in, dimIdSet);
                DynamicObjectCollection dimenions = QueryServiceHelper.query("epm_dimension", "id,membermodel"
                        , new QFilter[]{idQf});
                if (dimenions != null) {
                    for (DynamicObject dimenion : dimenions) {
                        getDimensionMember(dimenion.getString("membermodel"), dimenion.getLong("id"), redimFilterMap);
                    }
                }
            }
        }


    }

    /**
     * Adds the id of every row in the given entity whose dimension matches to the map entry keyed
     * by that entity name, creating the set if it is absent. An empty or null query result leaves
     * the map unchanged.
     */
    private void getDimensionMember(String entity, Long dimId, Map<String, Set<Long>> redimFilterMap) {

        //根据维度id去对应的成员实体表获取需要导出的成员id
        QFilter dimIdQf = new QFilter("dimension", QCP.equals, dimId);
        DynamicObjectCollection members = QueryServiceHelper.query(entity, "id", new QFilter[]{dimIdQf});
        if (members == null || members.size() == 0) {
            return;
        }
        Set<Long> set = redimFilterMap.getOrDefault(entity, new HashSet<>(16));
        for (DynamicObject member : members) {
            set.add(member.getLong("id"));
        }

        redimFilterMap.put(entity, set);
    }
}
