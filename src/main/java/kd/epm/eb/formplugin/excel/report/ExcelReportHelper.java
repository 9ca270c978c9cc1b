/*
 * Serves an Excel client of budget report schemes. It lists the schemes assigned in a model, picks
 * a default scheme assignment, and builds the catalog tree of templates an organisation must fill,
 * each with its report process status. It also resolves business rule objects from dimension
 * members and maps a template model's page, viewpoint, column and row dimensions into ad hoc
 * solution member records. In getExcelReportList the path runs from scheme and assignment lookup,
 * through template ids and report processes, to range and permission filtering and custom sorting,
 * and then to buildExcelMap and the recursive BuildCatalogTree. The class has no fields, so each
 * call creates its own helper objects and nothing is shared between calls.
 */
package kd.epm.eb.formplugin.excel.report;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelReportShowBizRuleBo;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeEntity;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.report.TemplateCatalog;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelDimTypeEnum;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateEntityPermHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;

public class ExcelReportHelper {


    /**
     * Reads camelCase keys (modelId, schemeId, periodId, versionId, dataTypeId, orgId) from the
     * map and returns catalog nodes for that one organisation, or an empty list when the scheme
     * cannot be loaded or nothing matches.
     */
    public List<TemplateCatalog> getExcelReportList(Map<String, Object> param) {

        Long modelId = IDUtils.toLong(param.get("modelId"));
        Long schemeId = IDUtils.toLong(param.get("schemeId"));
        Long periodId = IDUtils.toLong(param.get("periodId"));
        Long versionId = IDUtils.toLong(param.get("versionId"));
        Long dataTypeId = IDUtils.toLong(param.get("dataTypeId"));
        Long orgId = IDUtils.toLong(param.get("orgId"));

        // The single org id is wrapped in a set because the report process service takes a set of
        // organisations; the set holds exactly one element, which is null when orgId is absent.
        Set<Long> orgIds = new HashSet<>(1);
        orgIds.add(orgId);

        List<TemplateCatalog> templateCatalogs = new ArrayList<>(16);

        if (CollectionUtils.isEmpty(orgIds)) {
            return templateCatalogs;
        }

        // A null schemeId or an id with no eb_rptscheme row both give a null scheme, and the
        // method then returns the empty list.
        DynamicObject scheme = getScheme(schemeId);

        if (scheme == null) {
            return templateCatalogs;
        }

        // The scheme's org view is used twice: to check each process's entity against template
        // ranges, and to stamp orgViewId on every returned entry.
        Long orgViewId = scheme.getLong("orgview.id");

        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
        // Evaluates to 0 when any of the five keys is missing or no non-disabled assignment
        // matches; the 0 is still passed on to the sort service and becomes each entry's task
        // process id.
        Long schemeAssignId = getSchemeAssignId(modelId, schemeId, periodId, versionId, dataTypeId);

        // 获取方案下的所有模版ID
        Set<Long> templateIdSet = reportPreparationListHelper.getTemplateTreeIdSet(modelId, schemeId);
        //获取模版列表数据
        Map<Long, DynamicObject> templates = getTemplates(templateIdSet);
        //获取当前组织在方案模版下的上报流程
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, periodId, dataTypeId, versionId, orgIds, templateIdSet);
        // 按模版组织范围和模版权限过滤上报流程
        filterEntityInTemplate(modelId, schemeId, orgViewId, reportProcessList, templateIdSet);
        //获取提交组织
        Map<Long, DynamicObject> submitOrgs = getSubmitOrg(reportProcessList);
        //按照自定义的模版顺序排序，未排序的模版排在最后
        List<Long> templateSortIds = ReportSchemeTemplateSortService.getInstance().getTemplateIdsBySort(schemeAssignId, templateIdSet);
        // Orders processes by the position of their template in the custom sort list, and any
        // template missing from that list gets Integer.MAX_VALUE. Example: with sort ids [7, 3]
        // and processes for templates 3, 9, 7, the result is 7 (index 0), 3 (index 1), 9 (last).
        // List.sort is stable, so processes with equal keys, such as several unsorted templates,
        // keep the order the process service returned.
        reportProcessList.sort((o1, o2) -> {
            int index1 = templateSortIds.indexOf(o1.getTemplateId());
            int index2 = templateSortIds.indexOf(o2.getTemplateId());
            if (index1 == -1) {
                index1 = Integer.MAX_VALUE;
            }
            if (index2 == -1) {
                index2 = Integer.MAX_VALUE;
            }
            return Integer.compare(index1, index2);
        });

        // The sorted order matters here because each catalog node later filters entries from this
        // list with an order-preserving stream.
        templateCatalogs = buildExcelMap(modelId, orgViewId, reportProcessList, templates, schemeAssignId, submitOrgs);
        return templateCatalogs;
    }

    /**
     * Unlike the other methods, this one reads the model id from the lowercase key "modelid". It
     * returns every non-disabled scheme that has at least one assignment in the model, newest id
     * first.
     */
    public List<ExcelRptSchemeEntity> getRptScheme(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get("modelid"));
        QFilter filter = new QFilter("model", "=", modelId)
                .and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));
        // 当前模型下已分配的方案
        DynamicObject[] assignList = BusinessDataServiceHelper.load("eb_schemeassign", "id, scheme_id", filter.toArray());
        // A scheme assigned several times, for example to several periods, appears here once per
        // assignment; the later "in" query still returns each scheme row once.
        List<Long> schemeIdList = Arrays.stream(assignList).map(dyObj -> dyObj.getLong("scheme_id")).collect(Collectors.toList());

        // The scheme query uses its own filter on the assigned scheme ids. The model and status
        // conditions were already applied to the assignments above.
        QFilter schemeFilter = new QFilter("id", "in", schemeIdList);

        DataSet dimData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_rptscheme", "id,number,name,modifydate,bizrange.id,orgview.id", schemeFilter.toArray(), "id desc");
        List<ExcelRptSchemeEntity> returns = new ArrayList<>(16);
        dimData.forEach(row -> {
            ExcelRptSchemeEntity rptScheme = new ExcelRptSchemeEntity();
            rptScheme.setModelId(modelId);
            rptScheme.setId(row.getLong("id"));
            rptScheme.setNumber(row.getString("number"));
            rptScheme.setName(row.getString("name"));
            rptScheme.setModifyTime(row.getDate("modifydate"));
            rptScheme.setOrgviewId(row.getLong("orgview.id"));
            rptScheme.setBizRangeId(row.getLong("bizrange.id"));
            // Every scheme returned by this method is flagged with task report value 1;
            // getSchemeAssignRecord builds the same entity but leaves this field unset.
            rptScheme.setTaskReport(1);
            returns.add(rptScheme);
        });

        return returns;
    }

    /**
     * Passes the four ids straight to the preparation list helper without checking them, so a
     * missing key arrives there as null.
     */
    public Set<Long> getEntityIdsByRptScheme(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get("modelId"));
        Long schemeId = IDUtils.toLong(param.get("schemeId"));
        Long bizRangeId = IDUtils.toLong(param.get("bizRangeId"));
        Long orgviewId = IDUtils.toLong(param.get("orgviewId"));

        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
        return reportPreparationListHelper.getEntityTreeIdSet(modelId, schemeId, bizRangeId, orgviewId);
    }

    /**
     * 根据页面参数中的维度成员获取业务规则对象
     */
    public ExcelReportShowBizRuleBo getBizRuleObjByDimMembs(FormShowParameter formShowParameter) {

        // Returns null for a missing parameter object, and callers must handle a null result.
        if (formShowParameter == null) {
            return null;
        }

        // The three ids are cast to Long and unboxed into long, so a missing modelId, dataSetId or
        // templateId custom parameter throws NullPointerException here; allDimNum and dataunit may
        // be absent.
        Map<String, String> allDimNums = (Map<String, String>) formShowParameter.getCustomParam("allDimNum");
        long modelId = (Long) formShowParameter.getCustomParam("modelId");
        long dataSetId = (Long) formShowParameter.getCustomParam("dataSetId");
        long templateId = (Long) formShowParameter.getCustomParam("templateId");
        String dataUnit = (String) formShowParameter.getCustomParam("dataunit");

        String metricCellStyleInfo = (String) formShowParameter.getCustomParam("metricCellStyleInfo");
        List<MetricCellStyleInfo> metricCellStyleInfoList;

        // metricCellStyleInfo is a JSON array of MetricCellStyleInfo; when it is absent, an empty
        // list is used so the rule lookup always receives a non-null list.
        if (metricCellStyleInfo != null) {
            metricCellStyleInfoList = (List<MetricCellStyleInfo>) JsonUtils.readValue(metricCellStyleInfo, new TypeReference<List<MetricCellStyleInfo>>() {
            });
        } else {
            metricCellStyleInfoList = new ArrayList<>(1);
        }

        //获取规则对象
        ExcelReportShowBizRuleBo excelReportShowBizRuleBo = getBizRuleObjByDimMembs(allDimNums, metricCellStyleInfoList, modelId, dataSetId, templateId, dataUnit);

        if (excelReportShowBizRuleBo != null) {
            // The raw JSON string, not the parsed list, is copied onto the result so the caller
            // gets back exactly what it sent.
            excelReportShowBizRuleBo.setMetricCellStyleInfo(metricCellStyleInfo);
        }
        return excelReportShowBizRuleBo;
    }

    /**
     * 根据维度成员获取业务规则对象
     */
    public ExcelReportShowBizRuleBo getBizRuleObjByDimMembs(Map<String, String> cellDimNumberToMemberNumberPair, List<MetricCellStyleInfo> metricCellStyleInfoList, long modelId, long dataSetId, long templateId, String dataUnit) {

        // Runs the rule plugin outside any form. It gives the plugin the style list, then stores
        // dataSetId, templateId, dataUnit and modelId in its page cache as strings before the
        // lookup is called; the plugin's result is cast to ExcelReportShowBizRuleBo.
        ExcelReportShowBizRulePlugin2 rulePlugin2 = new ExcelReportShowBizRulePlugin2();
        rulePlugin2.setMetricCellStyleInfoList(metricCellStyleInfoList);
        rulePlugin2.getPageCache().put("dataSetId", String.valueOf(dataSetId));
        rulePlugin2.getPageCache().put("templateId", String.valueOf(templateId));
        rulePlugin2.getPageCache().put("dataUnit", dataUnit);
        rulePlugin2.getPageCache().put("modelId", String.valueOf(modelId));
        ExcelReportShowBizRuleBo excelReportShowBizRuleBo = (ExcelReportShowBizRuleBo) rulePlugin2.getBizRuleObjByDimMembs(cellDimNumberToMemberNumberPair, modelId);
        return excelReportShowBizRuleBo;
    }

    /**
     * 获取解决方案中的维度成员
     */
    public List<AdHocSolutionDimMember> getSolutionDimMembers(ITemplateModel templateModel_temp, Map<String, String> defaultmember, IModelCacheHelper modelCacheHelper) {

        // Produces one record per page, viewpoint, column or row dimension that the model cache
        // knows, in that order; dimensions the cache does not know are left out.
        List<AdHocSolutionDimMember> returns = new ArrayList<>(16);
        long templateId = templateModel_temp.getTemplateBaseInfo().getId();
        // Converts the caller's default map from dimension number to member number into dimension
        // number to member id string. Each member is resolved in the view the template uses for
        // that dimension.
        Map<String, String> defaultDimMember = new HashMap<>(16);
        if (defaultmember != null) {
            defaultmember.forEach((K, V) -> {
                String s = defaultDimMember.put(K, modelCacheHelper.getMember(K, templateModel_temp.getDimemsionViews().get(K), V).getId().toString());
            });
        }

        // i is shared by the page and viewpoint loops and passed as i - 1, so those indexes start
        // at -1. Example: two page dimensions and one viewpoint give indexes -1, 0 and 1, and all
        // three are typed PAGE.
        int i = 0;
        AdHocSolutionDimMember dimMember = null;

        for (IPageDimensionEntry pageDimensionEntry : templateModel_temp.getPagemembentry()) {
            IDimension dimension = pageDimensionEntry.getDimension();
            dimMember = getSingleDimMember(i - 1, ExcelDimTypeEnum.PAGE.getIndex(), modelCacheHelper.getDimension(dimension.getNumber()), defaultDimMember, templateId);
            if (dimMember != null) {
                returns.add(dimMember);
            }
            // i advances even when getSingleDimMember returns null, so a dimension missing from
            // the cache leaves a gap in the index sequence instead of shifting later indexes.
            i++;
        }

        for (IViewPointDimensionEntry viewPointDimensionEntry : templateModel_temp.getViewpointmembentry()) {
            IDimension dimension = viewPointDimensionEntry.getDimension();
            dimMember = getSingleDimMember(i - 1, ExcelDimTypeEnum.PAGE.getIndex(), modelCacheHelper.getDimension(dimension.getNumber()), defaultDimMember, templateId);
            if (dimMember != null) {
                returns.add(dimMember);
            }

            i++;
        }

        // Column and row positions start from 0 again. Inside each partition, dimension entries
        // are numbered before metric members.
        i = 0;

        List<RowColPartition> colPartitions = templateModel_temp.getPartitionSetting().getColPartition();

        for (RowColPartition colPartition : colPartitions) {

            for (IRowColDimensionEntry colDimensionEntry : colPartition.getRowColDimensionEntries()) {

                dimMember = getSingleDimMember(i, ExcelDimTypeEnum.COL.getIndex(), modelCacheHelper.getDimension(colDimensionEntry.getDimension().getNumber()), defaultDimMember, templateId);
                if (dimMember != null) {
                    String dimensionNumber = colDimensionEntry.getDimension().getNumber();

                    // For column and row dimensions, the default member is overwritten with the id
                    // of the entry's first member, so defaultmember only decides the member of
                    // page and viewpoint dimensions.
                    dimMember.setMember(modelCacheHelper.getMember(dimensionNumber, templateModel_temp.getDimemsionViews().get(dimensionNumber), colDimensionEntry.getMembers().get(0).getNumber()).getId().toString());
                    returns.add(dimMember);
                }
                i++;
            }
            for (IMetricDimMmeber metricDimMmeber : colPartition.getMetricDimMmebers()) {
                dimMember = getSingleDimMember(i, ExcelDimTypeEnum.COL.getIndex(), modelCacheHelper.getDimension(metricDimMmeber.getDimnumber()), defaultDimMember, templateId);
                if (dimMember != null) {
                    String dimensionNumber = metricDimMmeber.getDimnumber();

                    // Metric members carry their own dimension number and member number, and the
                    // record's member becomes that metric's id in the template's view.
                    dimMember.setMember(modelCacheHelper.getMember(dimensionNumber, templateModel_temp.getDimemsionViews().get(dimensionNumber), metricDimMmeber.getNumber()).getId().toString());

                    returns.add(dimMember);
                }
                i++;

            }

        }

        // i is not reset before the rows, so row indexes continue after the last column index.
        // Example: two column dimensions and one metric take 0 to 2, and the first row dimension
        // gets 3.
        List<RowColPartition> rowPartitions = templateModel_temp.getPartitionSetting().getRowPartition();
        for (RowColPartition rowParPartition : rowPartitions) {
            for (IRowColDimensionEntry colDimensionEntry : rowParPartition.getRowColDimensionEntries()) {
                dimMember = getSingleDimMember(i, ExcelDimTypeEnum.ROW.getIndex(), modelCacheHelper.getDimension(colDimensionEntry.getDimension().getNumber()), defaultDimMember, templateId);
                if (dimMember != null) {
                    String dimensionNumber = colDimensionEntry.getDimension().getNumber();

                    dimMember.setMember(modelCacheHelper.getMember(dimensionNumber, templateModel_temp.getDimemsionViews().get(dimensionNumber), colDimensionEntry.getMembers().get(0).getNumber()).getId().toString());
                    returns.add(dimMember);
                }
                i++;
            }
            for (IMetricDimMmeber metricDimMmeber : rowParPartition.getMetricDimMmebers()) {
                dimMember = getSingleDimMember(i, ExcelDimTypeEnum.ROW.getIndex(), modelCacheHelper.getDimension(metricDimMmeber.getDimnumber()), defaultDimMember, templateId);
                if (dimMember != null) {
                    String dimensionNumber = metricDimMmeber.getDimnumber();

                    dimMember.setMember(modelCacheHelper.getMember(dimensionNumber, templateModel_temp.getDimemsionViews().get(dimensionNumber), metricDimMmeber.getNumber()).getId().toString());

                    returns.add(dimMember);
                }
                i++;
            }
        }

        return returns;
    }

    /**
     * 获取默认的方案任务，
     * 取 eb_schemeassign 按照默认分配、分配时间降序的第一条记录,
     * 通过 scheme 获取方案 eb_rptscheme，
     * 获取 orgview 和bizrange
     */
    public Map<String, Object> getSchemeAssignRecord(Map<String, Object> param) {

        // The map has the keys RptScheme, BudgetPeriod, DataType and Version, or no keys at all
        // when the model has no assignment of a non-disabled scheme, the scheme row is missing, or
        // the lookup throws.
        Map<String, Object> returnValues = new HashMap<>(4);

        Long modelId = IDUtils.toLong(param.get("modelId"));
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber());
        DynamicObjectCollection assignList = null;
        try {
            // Only one row is fetched. Rows marked as the default assignment sort first, and among
            // equals the latest assignment time wins.
            assignList = QueryServiceHelper.query("eb_schemeassign", "id, scheme, year, datatype, version", filter.toArray(), "defaultassign desc,assigntime desc", 1);
            if (CollectionUtils.isEmpty(assignList)) {
                return returnValues;
            }
            DynamicObject dynamicObject = assignList.get(0);

            DynamicObject scheme = getScheme(dynamicObject.getLong("scheme"));

            if (scheme == null) {
                return returnValues;
            }
            ExcelRptSchemeEntity rptScheme = new ExcelRptSchemeEntity();
            rptScheme.setModelId(modelId);
            rptScheme.setId(scheme.getLong("id"));
            rptScheme.setNumber(scheme.getString("number"));
            rptScheme.setName(scheme.getString("name"));
            rptScheme.setModifyTime(scheme.getDate("modifydate"));
            rptScheme.setOrgviewId(scheme.getLong("orgview.id"));
            rptScheme.setBizRangeId(scheme.getLong("bizrange.id"));

            returnValues.put("RptScheme", rptScheme);
            // The period, data type and version ids come from the assignment row, not from the
            // scheme, so they describe that particular assignment.
            returnValues.put("BudgetPeriod", dynamicObject.getLong("year"));
            returnValues.put("DataType", dynamicObject.getLong("datatype"));
            returnValues.put("Version", dynamicObject.getLong("version"));

        } catch (Exception exception) {
            // 查询失败时返回已取得的结果
        }

        return returnValues;
    }


    /**
     * orgview and bizrange are loaded as references, so callers can read orgview.id and
     * bizrange.id from the returned object; a null id skips the query and returns null.
     */
    private DynamicObject getScheme(Long schemeId) {

        if (schemeId != null) {
            QFilter qFilter = new QFilter("id", "=", schemeId);
            return BusinessDataServiceHelper.loadSingle("eb_rptscheme", "id,number,name,modifydate,orgview, bizrange", qFilter.toArray());
        }
        return null;
    }

    /**
     * 0 serves as the "no assignment" value. It is returned both when a key is null and when no
     * row matches model, period, scheme, version and data type with a non-disabled scheme.
     */
    private Long getSchemeAssignId(Long modelId, Long schemeId, Long periodId, Long versionId, Long dataTypeId) {
        if (modelId == null || schemeId == null || periodId == null || versionId == null || dataTypeId == null) {
            return 0L;
        }
        QFilter qFilter = new QFilter("model", "=", modelId).and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));
        qFilter.and("year", "=", periodId);
        qFilter.and("scheme", "=", schemeId);
        qFilter.and("version", "=", versionId);
        qFilter.and("datatype", "=", dataTypeId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return 0L;
    }

    /**
     * Maps submit-organisation id to its id, name and number from the entity member tree; the set
     * removes ids repeated across processes.
     */
    private Map<Long, DynamicObject> getSubmitOrg(List<ReportProcess> reportProcessList) {
        Map<Long, DynamicObject> map = new HashMap<>(16);

        if (CollectionUtils.isEmpty(reportProcessList)) {
            return map;
        }

        Set<Long> submitOrgIds = new HashSet<>(16);
        for (ReportProcess reportProcess : reportProcessList) {
            submitOrgIds.add(reportProcess.getSubmitEntity());
        }

        QFilter qFilter = new QFilter("id", "in", submitOrgIds);
        DynamicObjectCollection submitOrgs = QueryServiceHelper.query("epm_entitymembertree", "id,name,number", qFilter.toArray());
        // Organisations that are not found are simply absent from the map, and buildExcelMap then
        // leaves the submit-org fields of that entry empty.
        if (!CollectionUtils.isEmpty(submitOrgs)) {
            for (DynamicObject dynamicObject : submitOrgs) {
                map.put(dynamicObject.getLong("id"), dynamicObject);
            }
        }
        return map;
    }

    /**
     * Loads the template fields buildExcelMap reads, including the catalog id and parent used to
     * place each template in the tree, keyed by template id; an empty id set returns an empty map
     * without querying.
     */
    private Map<Long, DynamicObject> getTemplates(Set<Long> ids) {
        Map<Long, DynamicObject> map = new HashMap<>(16);

        if (CollectionUtils.isEmpty(ids)) {
            return map;
        }
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_templateentity", "id,number,name,templatetype,dataunit,templatecatalog.id,templatecatalog.name,templatecatalog.number,templatecatalog.parent,isrelation", qFilter.toArray());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            map.put(dynamicObject.getLong("id"), dynamicObject);
        }
        return map;
    }

    /**
     * Turns each process into an ExcelReportList entry and attaches the entries to catalog nodes
     * built from the model's enabled template catalogs.
     */
    private List<TemplateCatalog> buildExcelMap(Long modelId, Long orgViewId, List<ReportProcess> reportProcessList, Map<Long, DynamicObject> templates, Long schemeAssignId, Map<Long, DynamicObject> submitOrgs) {

        List<TemplateCatalog> templateCatalog = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(reportProcessList) || templates.isEmpty()) {
            return templateCatalog;
        }

        List<ExcelReportList> excelReportLists = new ArrayList<>(reportProcessList.size());

        for (ReportProcess reportProcess : reportProcessList) {
            // A process whose template was not loaded is skipped, so the entry list can be shorter
            // than the process list.
            DynamicObject template = templates.get(reportProcess.getTemplateId());
            if (template == null) {
                continue;
            }
            ExcelReportList excelReportList = new ExcelReportList();
            ExcelReportList.ExcelReportBaseInfo baseInfo = new ExcelReportList.ExcelReportBaseInfo();
            baseInfo.setModelId(modelId);
            baseInfo.setTemplateId(template.getLong("id"));
            baseInfo.setTemplateName(template.getString("name"));
            baseInfo.setTemplateNumber(template.getString("number"));
            // templateType stores the template's catalog id, and the tree builder matches on this
            // value to decide which node lists the entry.
            baseInfo.setTemplateType(template.getLong("templatecatalog.id"));
            baseInfo.setTemplateTypeName(template.getString("templatecatalog.name"));
            baseInfo.setTemplateTypeNumber(template.getString("templatecatalog.number"));
            baseInfo.setParentId(template.getLong("templatecatalog.parent"));
            baseInfo.setProcessId(reportProcess.getId());
            baseInfo.setTaskProcessId(schemeAssignId);
            baseInfo.setOrgId(reportProcess.getEntityId());
            baseInfo.setOrgViewId(orgViewId);
            // Every entry built here is typed as a report process.
            baseInfo.setProcessType(ProcessTypeEnum.REPORT.getNumber());
            baseInfo.setReportType(template.getString("templatetype"));
            baseInfo.setDataUnit(template.getInt("dataUnit"));
            baseInfo.setEnableDimRelation(template.getBoolean("isrelation"));
            excelReportList.setBaseInfo(baseInfo);

            ExcelReportList.ExcelReportOtherInfo otherInfo = new ExcelReportList.ExcelReportOtherInfo();
            otherInfo.setReportStatus(reportProcess.getStatus());
            DynamicObject submitOrg = submitOrgs.get(reportProcess.getSubmitEntity());
            if (submitOrg != null) {
                otherInfo.setSubmitOrgId(submitOrg.getLong("id"));
                otherInfo.setSubmitOrgNumber(submitOrg.getString("number"));
                otherInfo.setSubmitOrgName(submitOrg.getString("name"));
            }
            otherInfo.setSubmitor(reportProcess.getSubmitUserName());
            excelReportList.setOtherInfo(otherInfo);
            excelReportLists.add(excelReportList);
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("enable", "=", "1");
        // Catalogs are read once, sorted by sequence, and passed down the recursion so that each
        // level is filtered from the same collection in sequence order.
        DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_templatecatalog", "id,name,number,parent.id,longnumber,sequence", qFilter.toArray(), "sequence ASC");
        // A parent id of 0 marks a root catalog. A template whose catalog is disabled or not
        // reachable from a root appears in no node.
        List<DynamicObject> catalogRootNodes = catalogs.stream().filter(x -> x.getLong("parent.id") == 0).collect(Collectors.toList());
        templateCatalog = new ArrayList<>(catalogRootNodes.size());
        for (DynamicObject catalog : catalogRootNodes) {
            TemplateCatalog currentCatalog = new TemplateCatalog();
            currentCatalog.setId(catalog.getLong("id"));
            currentCatalog.setName(catalog.getString("name"));
            currentCatalog.setNumber(catalog.getString("number"));
            currentCatalog.setLongNumber(catalog.getString("longnumber"));
            currentCatalog.setDesq(catalog.getInt("sequence"));
            currentCatalog.setParentId(catalog.getLong("parent.id"));
            // The filter keeps the order of excelReportLists, so templates inside a catalog stay
            // in the custom sort order set in getExcelReportList.
            currentCatalog.setTemplates(excelReportLists.stream().filter(k -> k.getBaseInfo().getTemplateType() == catalog.getLong("id")).collect(Collectors.toList()));
            BuildCatalogTree(currentCatalog, catalogs, excelReportLists);
            templateCatalog.add(currentCatalog);
        }
        return templateCatalog;
    }

    /**
     * Builds the tree depth-first: for the given node it selects catalogs whose parent is that
     * node, attaches their matching entries, sets them as children and recurses. Each call scans
     * the full catalog collection and entry list.
     */
    private void BuildCatalogTree(TemplateCatalog currentCatalog, DynamicObjectCollection catalogs, List<ExcelReportList> templates) {
        List<TemplateCatalog> childCatalog = catalogs.stream().filter(x -> x.getLong("parent.id") == currentCatalog.getId()).map(x -> {
            TemplateCatalog catalog1 = new TemplateCatalog();
            catalog1.setId(x.getLong("id"));
            catalog1.setName(x.getString("name"));
            catalog1.setNumber(x.getString("number"));
            catalog1.setLongNumber(x.getString("longnumber"));
            catalog1.setDesq(x.getInt("sequence"));
            catalog1.setParentId(x.getLong("parent.id"));
            catalog1.setTemplates(templates.stream().filter(k -> k.getBaseInfo().getTemplateType() == x.getLong("id")).collect(Collectors.toList()));
            return catalog1;
        }).collect(Collectors.toList());
        currentCatalog.setChilderns(childCatalog);
        for (TemplateCatalog catalog : childCatalog) {
            BuildCatalogTree(catalog, catalogs, templates);
        }

    }

    /**
     * Removes, in place, any process that canAddReportProcess rejects for its template, entity,
     * org view and the user's budget template permissions. When the scheme has no template entity
     * ranges, the list is left unchanged.
     */
    private void filterEntityInTemplate(Long modelId, Long schemeId, Long orgViewId, List<ReportProcess> reportProcessList, Set<Long> templateIdSet) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        TemplateEntityPermHelper templateEntityPermHelper = new TemplateEntityPermHelper();
        Map<Long, Set<Map<String, Object>>> templateEntityRangeMap = templateEntityPermHelper.getTemplateEntityRangeMap(schemeId);
        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
        // A single cache map is passed to every canAddReportProcess call in this loop.
        Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
        Long schemeViewId = TemplatePermServiceHelper.getSchemeViewId(schemeId);
        TemplateUserQueryResult userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, templateIdSet, null, schemeViewId);
        if (templateEntityRangeMap != null && templateEntityRangeMap.size() > 0) {
            // Removing through the iterator lets processes be dropped while the list is being
            // walked without a ConcurrentModificationException.
            Iterator<ReportProcess> iterator = reportProcessList.iterator();
            while (iterator.hasNext()) {
                ReportProcess reportProcess =iterator.next();
                Long entityId = reportProcess.getEntityId();
                Long templateId = reportProcess.getTemplateId();
                boolean b = reportPreparationListHelper.canAddReportProcess(templateEntityRangeMap, templateId, entityId, modelCacheHelper, orgViewId, entityRangeCache, userTemplatePermDetails);
                if (!b) {
                    iterator.remove();
                }
            }
        }
    }


    /**
     * Returns null when the model cache has no such dimension. Otherwise both the id and the
     * solution id are set to the template id, and the member comes from the default map by
     * dimension number, null when there is no default.
     */
    private AdHocSolutionDimMember getSingleDimMember(int i, int type, Dimension dimension, Map<String, String> defaultmember, long templateId) {
        if (dimension == null) {
            return null;
        }
        AdHocSolutionDimMember dimMember = new AdHocSolutionDimMember();

        dimMember.setId(templateId);
        dimMember.setSolutionId(templateId);
        dimMember.setType(type);
        dimMember.setDimensionId(dimension.getId());
        dimMember.setDimensionIndex(IDUtils.toLong(i));
        String member = defaultmember.get(dimension.getNumber());
        dimMember.setMember(member);

        return dimMember;
    }
}
