/*
 * Checks budget templates during model transfer and remaps the IDs inside them. On import, the
 * template JSON held in a row's value is parsed and its template, catalog, model, dataset,
 * dimension-view, dimension, member and metric IDs are mapped to target IDs, then written back as
 * JSON. In sync mode that parse is done up front by prepareTemplate into a FID-keyed map on the
 * global params, and the import call waits for that map and reads from it. Other members collect
 * template dimensions on export, build a FID-to-FNUMBER map from import JSON, and warn when
 * templates of type "4" with status "B" have no export record or one created before their last
 * change.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportService;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportGetNewValue;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * @Description:模板-特殊字段处理类
 */
public class DMSpecialFeildTemplate {
    /**
     * Used only to log each 200 ms wait, and each interrupted wait, while import waits for
     * prepared templates.
     */
    private static Log log = LogFactory.getLog(DMSpecialFeildTemplate.class);

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and the
     * JVM's class initialisation makes that creation happen once across threads.
     */
    private static class InnerClass {
        private static DMSpecialFeildTemplate instance = new DMSpecialFeildTemplate();
    }

    public static DMSpecialFeildTemplate getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the shared instance.
     */
    private DMSpecialFeildTemplate() {
    }

    /**
     * @Description:模板-特殊字段转换（Import）
     */
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        // Rewrites the current line's value in place: the template is parsed, each source ID is
        // mapped through DataModelImportGetNewValue.getTargetValue with the table that owns that
        // kind of ID, and the model is serialised back into the line.
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        Object value = currentLine.getValue();
        // A null or empty value leaves the line unchanged.
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return;
        }
        ITemplateModel templateModel = null;
        // 同步模式下等待模板预处理完成
        if (innerParam.getImportParam().isUseSync()) {
            // Sync mode depends on prepareTemplate having filled the shared map first. The loop
            // polls every 200 ms and only ends once the map holds at least one entry, and an
            // interrupt is logged and then polling continues.
            while (globlaParams.getTemplataModels().size() == 0) {
                try {
                    Thread.sleep(200);
                    DataModelUtil.doLog("template_threadSleep.", log);
                } catch (InterruptedException e) {
                    DataModelUtil.doLog("template_threadSleep_Error.", log);
                }
            }
            // Looked up by the row's FID. Rows whose FDATA was empty were never put into the map,
            // so they return here and keep their original value.
            templateModel = globlaParams.getTemplataModels().get(currentLine.getLineJsonObj().getLong("FID"));
            if (templateModel == null) {
                return;
            }
        } else {
            // Outside sync mode, each call parses the template text itself.
            templateModel = TemplateModelJSONUtil.parseITemplateModel(value.toString());
        }
        if (templateModel == null) {
            return;
        }
        // 1、获取基础信息部分值
        BgTemplate baseInfo = templateModel.getTemplateBaseInfo();
        if (baseInfo != null) {
            // Each ID is passed as a string and replaced by the mapped value, so baseInfo must
            // already have non-null template, catalog, model and dataset IDs when it is present.
            baseInfo.setId(DataModelImportGetNewValue.getInstance().getTargetValue(baseInfo.getId().toString(), "t_eb_template", globlaParams, innerParam));
            baseInfo.setCatalog(DataModelImportGetNewValue.getInstance().getTargetValue(baseInfo.getCatalog().toString(), "t_eb_templatecatalog", globlaParams, innerParam));
            baseInfo.setModelID(DataModelImportGetNewValue.getInstance().getTargetValue(baseInfo.getModelID().toString(), "t_eb_model", globlaParams, innerParam));
            baseInfo.setDatasetID(DataModelImportGetNewValue.getInstance().getTargetValue(baseInfo.getDatasetID().toString(), "t_eb_dataset", globlaParams, innerParam));
        }

        // 2、转换普通属性地方
        if (templateModel.getDimemsionViews() != null) {
            // entry.setValue writes the mapped view ID back into the template's own map; no new
            // map is built.
            for (Map.Entry<String, Long> entry : templateModel.getDimemsionViews().entrySet()) {
                entry.setValue(DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(), "t_eb_dimensionview", globlaParams, innerParam));
            }
        }
        // 不含classNameMap的数据直接按固定模板格式序列化
        if (!value.toString().contains("classNameMap")) {
            // Text without "classNameMap" has only its base info and dimension views remapped. It
            // is written out with the fixed-template serializer, and the dimension, member and
            // partition steps below are skipped.
            currentLine.setValue(FixtemplateSerializerUtil.toJson(templateModel));
            return;
        }
        // 3、转换维度、成员参照（AreaRangeEntry、ViewPointMemberEntry、PageMemberEntry、分区设置）
        if (templateModel.getAreaRangeEntry() != null) {
            for (IDimension dimension : templateModel.getAreaRangeEntry().getRowdimensions()) {
                // The field part is set to the dimension number before each lookup. The current
                // line reaches getTargetValue through innerParam, so each lookup runs with its own
                // number in place.
                innerParam.getCurrentLine().setFieldPart(dimension.getNumber());
                dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));

            }
            for (IDimension dimension : templateModel.getAreaRangeEntry().getColdimensions()) {
                innerParam.getCurrentLine().setFieldPart(dimension.getNumber());
                dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));
            }
        }
        // For each viewpoint entry the dimension ID is mapped first. The member's table is then
        // derived from the dimension's member model, so a member is mapped against the table of
        // the kind of member it is.
        for (IViewPointDimensionEntry viewentry : templateModel.getViewpointmembentry()) {
            IDimension dimension = viewentry.getDimension();
            dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));
            IDimensionMember member = viewentry.getMember();
            String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
            // Viewpoint entries with no member, or a member without an ID, keep only their
            // dimension remapped.
            if (member != null && member.getId() != null) {
                innerParam.getCurrentLine().setFieldPart(member.getNumber());
                member.setId(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam));
            }
        }
        // Page entries can carry several members. All of them share the table derived from the
        // dimension, and null members or members without an ID are skipped.
        for (IPageDimensionEntry pageentry : templateModel.getPagemembentry()) {
            IDimension dimension = pageentry.getDimension();
            dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));

            String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
            for (IDimensionMember member : pageentry.getMembers()) {
                if (member != null && member.getId() != null) {
                    innerParam.getCurrentLine().setFieldPart(member.getNumber());
                    member.setId(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam));
                }
            }

        }
        if (templateModel.getPartitionSetting() != null) {
            // Column partitions: for each row/column dimension entry the dimension, its members
            // and, for DefaultRowColDimensionEntry, its view ID are remapped, followed by the
            // partition's metric members.
            for (RowColPartition rowColPartition : templateModel.getPartitionSetting().getColPartition()) {
                for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                    IDimension dimension = rowColDimensionEntry.getDimension();
                    dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));

                    String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
                    for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                        if (member != null && member.getId() != null) {
                            innerParam.getCurrentLine().setFieldPart(member.getNumber());
                            if (member.getId() == null) {
                                continue;
                            }
                            member.setId(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam));
                        }
                    }
                    if (rowColDimensionEntry instanceof DefaultRowColDimensionEntry) {
                        DefaultRowColDimensionEntry defaultRowColDimensionEntry = (DefaultRowColDimensionEntry) rowColDimensionEntry;
                        String viewId = defaultRowColDimensionEntry.getViewId();
                        // The view ID is held as a string, so the mapped value is turned back into
                        // one by concatenating "".
                        defaultRowColDimensionEntry.setViewId(DataModelImportGetNewValue.getInstance().getTargetValue(viewId, DataModelTransEnum.dimensionview.getTableName(), globlaParams, innerParam) + "");
                    }

                }

                for (IMetricDimMmeber metricDimMmeber : rowColPartition.getMetricDimMmebers()) {
                    // Column-partition metric members are mapped against the metric-structure
                    // table, with their number set as the field part first.
                    innerParam.getCurrentLine().setFieldPart(metricDimMmeber.getNumber());
                    metricDimMmeber.setId(DataModelImportGetNewValue.getInstance().getTargetValue(metricDimMmeber.getId().toString(), "t_eb_structofmetric", globlaParams, innerParam));
                }


            }

            // Row partitions get the same treatment as column partitions. Here the metric members
            // are also checked for null and for a missing ID.
            for (RowColPartition rowColPartition : templateModel.getPartitionSetting().getRowPartition()) {
                for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                    IDimension dimension = rowColDimensionEntry.getDimension();
                    dimension.setId(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam));

                    String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
                    for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                        if (member != null && member.getId() != null) {
                            innerParam.getCurrentLine().setFieldPart(member.getNumber());
                            if (member.getId() == null) {
                                continue;
                            }
                            member.setId(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam));
                        }
                    }

                    if (rowColDimensionEntry instanceof DefaultRowColDimensionEntry) {
                        DefaultRowColDimensionEntry defaultRowColDimensionEntry = (DefaultRowColDimensionEntry) rowColDimensionEntry;
                        String viewId = defaultRowColDimensionEntry.getViewId();
                        defaultRowColDimensionEntry.setViewId(DataModelImportGetNewValue.getInstance().getTargetValue(viewId, DataModelTransEnum.dimensionview.getTableName(), globlaParams, innerParam) + "");
                    }

                }

                for (IMetricDimMmeber metricDimMmeber : rowColPartition.getMetricDimMmebers()) {
                    if (metricDimMmeber != null && metricDimMmeber.getId() != null) {
                        innerParam.getCurrentLine().setFieldPart(metricDimMmeber.getNumber());
                        if (metricDimMmeber.getId() == null) {
                            continue;
                        }
                        metricDimMmeber.setId(DataModelImportGetNewValue.getInstance().getTargetValue(metricDimMmeber.getId().toString(), "t_eb_structofmetric", globlaParams, innerParam));
                    }
                }
            }
        }

        // Text that contained "classNameMap" is written back with TemplateModelJSONUtil rather
        // than the fixed-template serializer used above.
        currentLine.setValue(TemplateModelJSONUtil.toJSONString(templateModel));
    }


    /**
     * @Description:模板-特殊字段获取维度、成员（Export）
     */
    public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId, String number, String entityName, DynamicObject obj) {
        // Returns null when the template row has no data. Otherwise it returns this template's
        // dimension map, or a new empty map when the export service gives none for this ID.
        Map<String, Set<String>> dimMap = null;
        //1.先判断模板里"数据data存不存在"
        String tempData = obj.getString("data");
        if (StringUtils.isEmpty(tempData)) {
            return dimMap;
        }
        Long tempId = obj.getLong("id");
        String tempType = obj.getString("templatetype");
        // The service result is keyed by template ID, so only the entry for this row's ID is used.
        Map<Long, Map<String, Set<String>>> tempDimMap = DataModelExportService.getInstance().getTemplateDimMap(tempId, tempType, tempData, modelId);
        dimMap = tempDimMap.get(tempId);
        return null == dimMap ? new HashMap<>(16) : dimMap;
    }


    /**
     * @Description:模板-Json的特殊字段解析（Import）
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        // Always returns a list holding exactly one map. The map is empty unless the current
        // line's main table is t_eb_template.
        Map<String, Object> specialMap = new HashMap<>(16);
        List<Map<String, Object>> returns = new ArrayList<>(16);


        if (innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_template")) {
            // The JSON must hold an object under the current form ID with a t_eb_template array,
            // since neither lookup result is checked before use.
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_template");
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                String fid = jo.getString("FID");
                // Maps each template FID to its FNUMBER. A repeated FID keeps the number of its
                // last row.
                specialMap.put(fid, jo.getString("FNUMBER"));
            }
        }
        returns.add(specialMap);
        return returns;
    }

    /**
     * @Description:预处理模板参照数据
     */
    public void prepareTemplate(JSONArray jsonCurTableAllDatas, DataModelGlobalParam globalParam) {
        // Parses every template row's FDATA once, keyed by FID, so that the sync-mode import can
        // read finished models instead of parsing per line.
        if (jsonCurTableAllDatas == null) {
            return;
        }
        ConcurrentHashMap<Long, ITemplateModel> returns = new ConcurrentHashMap<>(jsonCurTableAllDatas.size());
        for (Object jsonCurLineObj : jsonCurTableAllDatas) {
            JSONObject jsonCurLineDate = (JSONObject) jsonCurLineObj;
            Long tempId = jsonCurLineDate.getLong("FID");
            String dataStr = jsonCurLineDate.getString("FDATA");
            // Rows with empty FDATA get no entry, which makes the sync-mode import return early
            // for them.
            if (StringUtils.isEmpty(dataStr)) {
                continue;
            }
            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(dataStr);
            returns.put(tempId, templateModel);
        }
        // The map is handed to globalParam only after every row has been parsed, so a waiting
        // import first sees it complete.
        globalParam.setTemplataModels(returns);
    }

    /**
     * @Description 导入时校验是否存在待升级的预算模板
     **/
    public void importCheckTemplateUpdate(JSONObject allJsonObject, IFormView formView) {
        // Both arrays come from the eb_templateentity section: the template rows and the
        // export-info rows recorded for them.
        JSONArray templateData = DataModelReadJsonFile.getInstance().getTableDatasFromJson(allJsonObject, "eb_templateentity", "t_eb_template");
        JSONArray templateUpdateData = DataModelReadJsonFile.getInstance().getTableDatasFromJson(allJsonObject, "eb_templateentity", "t_eb_exportinfo");
        // Without either array there is nothing to compare, and no warning is shown.
        if (templateData == null || templateUpdateData == null) {
            return;
        }

        // The export-info array is serialised and parsed again to get typed JSONObject items for
        // the stream lookups below.
        List<JSONObject> jsonObjects = JSONObject.parseArray(JSONObject.toJSONString(templateUpdateData), JSONObject.class);
        boolean isUpdate = false;
        for (Object jsonCurLineObj : templateData) {
            JSONObject jsonCurLineDate = (JSONObject) jsonCurLineObj;
            Long tempId = jsonCurLineDate.getLong("FID");
            String templateType = jsonCurLineDate.getString("FTEMPLATETYPE");
            String templateStatus = jsonCurLineDate.getString("FTEMPLATESTATUS");
            Date modifyTime = jsonCurLineDate.getDate("FMODIFYTIME");
            // Rows lacking an ID, type, status or modify time are ignored rather than treated as
            // pending.
            if (IDUtils.isNull(tempId)
                    || StringUtils.isEmpty(templateType)
                    || StringUtils.isEmpty(templateStatus)
                    || modifyTime == null) {
                continue;
            }
            // 只校验类型为4、状态为B的模板
            if (!"4".equals(templateType) || !"B".equals(templateStatus)) {
                continue;
            }
            //若在导出信息中找不到该模板
            if (jsonObjects.stream().noneMatch(e -> tempId.equals(e.getLong("FTEMPLATE")))) {
                isUpdate = true;
                break;
            }
            // Only the first export-info row for the template is compared.
            Optional<JSONObject> template = jsonObjects.stream().filter(e -> tempId.equals(e.getLong("FTEMPLATE"))).findFirst();
            if (!template.isPresent()) {
                continue;
            }
            JSONObject jsonObject = template.get();
            Date crateTime = jsonObject.getDate("FCREATETIME");
            // Pending when the export record was created before the template's last change. For
            // example, createtime 1000 ms and modifytime 2000 ms gives compareTo < 0, so the
            // template is pending. A null createtime is not treated as pending.
            if (crateTime != null && crateTime.compareTo(modifyTime) < 0) {
                isUpdate = true;
                break;
            }
        }
        if (isUpdate) {
            // One notification covers all pending templates and is shown with the 10_000 duration
            // argument.
            formView.showTipNotification(ResManager.loadKDString("导入内容存在待升级的预算模板，导致后续无法导出预算模板；" +
                            "建议返回源系统预算体系-预算模板，打开任意一张预算模板，点击【预览】按钮弹出页面，" +
                            "点击【升级模板】；升级完毕再导出【模型传输】重新导入。",
                    "DMSpecialFeildTemplate_1",
                    "epm-eb-formplugin"),
                    10_000);

        }
        return;
    }

    /**
     * @Description 导出时校验是否存在待升级的预算模板
     * @Param [modelId, formView]
     **/
    public void exportCheckTemplateUpdate(Long modelId, IFormView formView) {
        //根据模型查询类型为4、状态为B的模板
        QFilter qFilter = new QFilter("model", "=", modelId);
        // The query mirrors the import check: templates of this model with type "4" and status
        // "B", fetching only id and modifytime.
        qFilter.and("templatetype", "=", "4");
        qFilter.and("templatestatus", "=", "B");
        String selectFields = "id,modifytime";
        DynamicObjectCollection updateTamplate = QueryServiceHelper.query("updateTamplate", "eb_templateentity", selectFields,
                new QFilter[]{qFilter}, null);
        // Every queried template starts out as pending in this list, and is removed below once an
        // export record proves it current.
        List<Map<String, Object>> templateList = new ArrayList<>(updateTamplate.size());
        if (CollectionUtils.isNotEmpty(updateTamplate)) {
            for (Iterator<DynamicObject> iterator1 = updateTamplate.iterator(); iterator1.hasNext(); ) {
                DynamicObject next = iterator1.next();
                Map<String, Object> temp = new HashMap<>(16);
                temp.put("id", next.getLong("id"));
                temp.put("modifytime", next.getDate("modifytime"));
                templateList.add(temp);
            }
            //找到对应所有模板id
            Set<Long> templateIdSet = updateTamplate.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            //查询导出信息并判断是否需要升级
            QFilter qFilter1 = new QFilter("template", "in", templateIdSet);
            DynamicObjectCollection exportinfo = QueryServiceHelper.query("exportinfo", "eb_exportinfo", "template,createtime",
                    new QFilter[]{qFilter1}, null);
            if (CollectionUtils.isNotEmpty(exportinfo)) {
                // Groups export records by template, so each template's records come out of the
                // map with a single get.
                Map<Long, List<DynamicObject>> exportMap = exportinfo.stream().collect(Collectors.groupingBy(x -> x.getLong("template")));
                for (Iterator<Map<String, Object>> iterator = templateList.iterator(); iterator.hasNext(); ) {
                    Map<String, Object> next = iterator.next();
                    // The id was stored as Object, so it is converted with IDUtils.toLong to match
                    // the map's Long keys.
                    List<DynamicObject> dynamicObjects = exportMap.get(IDUtils.toLong(next.get("id")));
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        // Only the first record in the template's group is compared.
                        DynamicObject dynamicObject = dynamicObjects.get(0);
                        Date createtime = dynamicObject.getDate("createtime");
                        Date modifytime = (Date) next.get("modifytime");
                        // A template is dropped from the pending list when its record's createtime
                        // is null or not earlier than its modifytime. For example, createtime 2000
                        // ms against modifytime 1000 ms removes it. Templates with no record stay
                        // pending, and so does every template when no export info is found at all.
                        if (createtime == null || createtime.compareTo(modifytime) >= 0) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
        // Any template left in the list triggers a single export warning, shown with the 10_000
        // duration argument.
        if (CollectionUtils.isNotEmpty(templateList)) {
            formView.showTipNotification(ResManager.loadKDString("导出内容存在待升级的预算模板，导致后续无法导出预算模板；" +
                            "建议返回源系统预算体系-预算模板，打开任意一张预算模板，点击【预览】按钮弹出页面，" +
                            "点击【升级模板】升级完毕再导出【模型传输】。",
                    "DMSpecialFeildTemplate_2",
                    "epm-eb-formplugin"),
                    10_000);
        }


    }

}
