/*
 * Builds report export requests from an RPA scheme record and runs them either into an Apache POI
 * workbook or into a raw data map. Both public methods follow the same path: one request per
 * scheme template that has a report process with at least one quote, a task request with a 3600
 * timeout, then an export command. Float row ranges reported by the command are copied into a map
 * the caller supplies. Page dimensions get default members only for the entity, version, data type
 * and budget period system dimensions. A lazily created singleton serves every call.
 */
package kd.epm.eb.formplugin.rpa.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.formplugin.report.excel.command.DataExportCommand;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Workbook;

public class EbReportDataService {

    private static final Log log = LogFactory.getLog(EbReportDataService.class);

    /**
     * The holder class is loaded only on the first getInstance call, so the JVM's class
     * initialisation creates the single instance once and without explicit locking.
     */
    private static class InnerClass {
        private static final EbReportDataService instance = new EbReportDataService();
    }

    public static EbReportDataService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the service.
     */
    private EbReportDataService() {

    }

    /**
     * Returns only the first workbook the command writes, or null when no task request could be
     * created or no workbook was produced; floatRowRangeMap is filled as an output parameter and
     * must be non-null whenever the command reports ranges.
     */
    public Workbook createWorkbook(DynamicObject rpaScheme, long entityId, Long entityViewId, String fileName, Map<Long, Map<Integer, String>> floatRowRangeMap) {

        List<ReportExportDataRequest> request = createReportExportDataRequestList(rpaScheme, entityId, entityViewId, fileName);
        ReportExportTaskRequest reportExportTaskRequest = ExportLogService.getInstance().createReportExportTaskRequest(request, 3600L);
        if (reportExportTaskRequest == null) {
            return null;
        }
        // The timeout is keyed by the export log id, and 60 * 60 gives the same 3600 value that
        // was passed when the task request was created.
        ExportExceptionHelper.getInstance().setTimeout(String.valueOf(reportExportTaskRequest.getExportLogId()), 60 * 60);

        POIExportCommand exportCmd = new POIExportCommand(reportExportTaskRequest);
        List<Workbook> workbooks = exportCmd.writeToWorkbookV1(POIExportCallerEnum.RPA);

        Map<Long, Map<Integer, String>> wbFloatRowMap = exportCmd.getFloatRowRangeMap();
        if (MapUtils.isNotEmpty(wbFloatRowMap)) {
            // putAll overwrites any existing entry with the same key, so ranges from an earlier
            // call survive only under keys this export does not report.
            floatRowRangeMap.putAll(wbFloatRowMap);
        }

        if (CollectionUtils.isNotEmpty(workbooks)) {
            return workbooks.get(0);
        }
        return null;
    }

    /**
     * 获取报表数据
     * @param rpaScheme rpa方案
     * @param entityId 组织id
     * @param entityViewId 组织维度视图id
     * @param fileName 文件名称
     * @return 填充数据
     */
    public Map<Long, Map<String, Object>> getReportData(DynamicObject rpaScheme, Long entityId, Long entityViewId, String fileName, Map<Long, Map<Integer, String>> floatRowRangeMap) {

        // Uses the same request building as createWorkbook, but the command returns the cell data
        // instead of a workbook.
        List<ReportExportDataRequest> request = createReportExportDataRequestList(rpaScheme, entityId, entityViewId, fileName);
        ReportExportTaskRequest reportExportTaskRequest = ExportLogService.getInstance().createReportExportTaskRequest(request, 3600L);
        if (reportExportTaskRequest == null) {
            // Returns null, not an empty map, when no task request could be created, so callers
            // must check for null.
            return null;
        }
        ExportExceptionHelper.getInstance().setTimeout(String.valueOf(reportExportTaskRequest.getExportLogId()), 60 * 60);
        DataExportCommand dataExportCmd = new DataExportCommand(reportExportTaskRequest);

        Map<Long, Map<String, Object>> reportData = dataExportCmd.getReportData();

        Map<Long, Map<Integer, String>> floatRowMap = dataExportCmd.getFloatRowRangeMap();
        if (MapUtils.isNotEmpty(floatRowMap)) {
            floatRowRangeMap.putAll(floatRowMap);
        }

        return reportData;
    }

    /**
     * Reads model, data type, version and period from the scheme, then produces at most one
     * request per distinct template in its "entrytemplate" entries.
     */
    private List<ReportExportDataRequest> createReportExportDataRequestList(DynamicObject rpaScheme, Long entityId, Long entityViewId, String fileName) {

        // 模型
        long modelId =rpaScheme.getLong("model.id");
        // 数据类型
        long dataTypeId =rpaScheme.getLong("datatype.id");
        // 版本
        long versionId =rpaScheme.getLong("version.id");
        // 期间
        long periodId =rpaScheme.getLong("period.id");

        DynamicObjectCollection templateList = (DynamicObjectCollection) rpaScheme.get("entrytemplate");
        // Collectors.toMap throws IllegalStateException if two entries share a template id, and it
        // builds a HashMap, so requests follow hash order rather than the order of the scheme
        // entries.
        Map<Long, String> templateMap = templateList.stream().collect(Collectors.toMap(dy -> dy.getLong("template.id"), dy -> dy.getString("template.name")));

        List<ReportExportDataRequest> reportExportDataRequests = new ArrayList<>(16);
        for (Map.Entry<Long, String> entry : templateMap.entrySet()) {

            long templateId = entry.getKey();
            String sheetName = entry.getValue();

            // Templates with no report process for this entity, period, data type and version are
            // skipped silently, so the returned list can be empty.
            ReportProcess reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(modelId, templateId, entityId, periodId, dataTypeId, versionId);
            if (reportProcess == null) {
                continue;
            }

            Long processId = reportProcess.getId();
            Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuote = ReportProcessQuoteService.getInstance().getReportProcessQuote(processId, modelId);
            if (MapUtils.isEmpty(reportProcessQuote)) {
                continue;
            }

            // Only the first entry of the quote map is used; which entry comes first depends on
            // the iteration order of the map the quote service returns.
            Map.Entry<ProcessTypeEnum, Set<ReportProcessQuote>> first = reportProcessQuote.entrySet().iterator().next();
            Set<ReportProcessQuote> processQuotes = first.getValue();
            if (CollectionUtils.isEmpty(processQuotes)) {
                continue;
            }

            ProcessTypeEnum processType = first.getKey();
            // The source id of the first quote in the set becomes the report process id of the
            // request; any other quotes are ignored.
            long reportProcessId = processQuotes.iterator().next().getSourceId2();

            Map<String, String> pageDimMemberMap = getPageDefaultMember(modelId, templateId, entityId, entityViewId, dataTypeId, versionId, periodId);

            ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest(
                    templateId, entityId, entityViewId, processId, reportProcessId, processType,
                    modelId, false, false,
                    pageDimMemberMap, fileName, sheetName, ReportExportTypeEnum.EXPORT_DATA, true);
            // Dimension names are shown in the export.
            reportExportDataRequest.setShowDimName(true);

            reportExportDataRequests.add(reportExportDataRequest);
        }

        return reportExportDataRequests;
    }

    /**
     * Maps each supported page dimension number to the member number found in the model cache; for
     * example, a template whose page dimensions are the entity dimension and one custom dimension
     * yields one entry, for the entity only.
     */
    private Map<String, String> getPageDefaultMember(long modelId, long templateId, long entityId, Long entityViewId, long dataTypeId, long versionId, long periodId) {
        // Map<维度, 维度成员>
        Map<String, String> pageDimMemberMap = new HashMap<>(16);

        Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(String.valueOf(templateId));
        // A missing template or template model yields an empty map rather than an error.
        if (pair == null) {
            // 模板不存在
            return pageDimMemberMap;
        }

        ITemplateModel templateModel = pair.getLeft();
        if (templateModel == null) {
            return pageDimMemberMap;
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        // 不判断是否系统维度成员是否停用，需要取值
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {

            String number = dimensionEntry.getDimension().getNumber();
            // A memberId of 0 marks a dimension this method does not fill; only the entity
            // dimension uses a non-zero view id.
            long memberId = 0L;
            Long viewId = 0L;

            if (SysDimensionEnum.Entity.getNumber().equals(number)) {
                memberId = entityId;
                viewId = entityViewId;
            } else if (SysDimensionEnum.Version.getNumber().equals(number)) {
                memberId = versionId;
            } else if (SysDimensionEnum.DataType.getNumber().equals(number)) {
                memberId = dataTypeId;
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(number)) {
                memberId = periodId;
            }

            // Unsupported dimensions, and supported ones whose id is not positive, are left out of
            // the map.
            if (memberId > 0L) {
                // If the cache has no member for the id, that dimension is omitted instead of
                // being set to null.
                Member member = modelCache.getMember(number, viewId, memberId);
                if (member != null) {
                    pageDimMemberMap.put(number, member.getNumber());
                }
            }
        }
        return pageDimMemberMap;
    }

}
