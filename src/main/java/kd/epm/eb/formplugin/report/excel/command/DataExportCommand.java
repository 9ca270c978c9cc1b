/*
 * Gathers report cell data for an export task without a user interface. A hidden form view with
 * its own page cache is built first. Then, for each export request, the report process's period,
 * data type and version are looked up, context keys are put in the shared page cache, a template
 * model is built, and a fixed or dynamic POI report process is run against a DataSpreadContainer.
 * The container's data map is returned keyed by template id. Float-area row ranges per template
 * are gathered on the side and read through getFloatRowRangeMap after getReportData. All requests
 * share one view and page cache, so each request's cache entries overwrite the previous ones.
 */
package kd.epm.eb.formplugin.report.excel.command;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.DataSpreadContainer;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class DataExportCommand {
    private static final Log log = LogFactory.getLog(DataExportCommand.class);
    private final ReportExportTaskRequest reportExportTaskRequest;
    /**
     * Template id to float-area row map; filled by buildFloatAreaRow during getReportData.
     */
    private final Map<Long, Map<Integer, String>> floatRowRangeMap;
    private final IFormView formView;
    private final IPageCache pageCache;

    /**
     * The form view and its page cache are built before the request is stored, even when the
     * request is null.
     */
    public DataExportCommand(ReportExportTaskRequest reportExportTaskRequest) {
        IFormView view = this.initFormView();
        this.formView = view;
        this.pageCache = formView.getPageCache();
        this.reportExportTaskRequest = reportExportTaskRequest;
        this.floatRowRangeMap = new HashMap(16);
    }

    public final IFormView initFormView() {
        // A random page id gives each command its own page cache instance.
        String formId = "bgm_exportbyorg";
        String pageId = UUID.randomUUID() + "";
        FormShowParameter params = new FormShowParameter();
        params.setPageId(pageId);
        params.setAppId("bgm");
        params.setFormId(formId);
        // Expiry is set to now minus 7200000 ms, that is two hours before the current time.
        long expireTime = System.currentTimeMillis() - 7200000L;
        params.setCacheExpireTime(expireTime);
        FormConfig cfg = new FormConfig();
        cfg.setEntityTypeId(formId);
        params.setFormConfig(cfg);
        IFormView fv = new FormView();
        // Registered before initialize; the constructor reads this cache back through
        // getPageCache.
        fv.addService(IPageCache.class, new PageCache(pageId));
        fv.initialize(params);
        IFormController srv = (IFormController) fv.getService(IFormController.class);

        try {
            // The controller's loadData is called by reflection; any failure is logged and
            // rethrown as KDBizException.
            MethodUtils.invokeMethod(srv, "loadData", new Object[0]);
            return fv;
        } catch (Exception e) {
            log.error("POIExportCommand:MethodUtils.invokeMethod error:");
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    public Map<Long, Map<String, Object>> getReportData() {
        Map<Long, Map<String, Object>> reportDataMap = new HashMap(16);
        // A null request or an empty request list gives an empty map.
        if (reportExportTaskRequest != null && !CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {

            // The model id of the first request selects the model cache that every request in the
            // task then uses.
            ReportExportDataRequest reportExportDataRequest = this.reportExportTaskRequest.getExportDataRequests().get(0);
            Long modelId = reportExportDataRequest.getModelId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            log.info("exportCommand:modelId:" + modelId);
            try {
                for (ReportExportDataRequest request : this.reportExportTaskRequest.getExportDataRequests()) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "period, datatype, version",
                            new QFilter[]{new QFilter("id", "=", request.getProcessId())});
                    // A process id with no eb_reportprocess row is skipped, so it adds no data.
                    if (dynamicObject == null) {
                        continue;
                    }
                    long periodId = dynamicObject.getLong("period");
                    long dataTypeId = dynamicObject.getLong("datatype");
                    long versionId = dynamicObject.getLong("version");
                    // Written back onto the request before export, because initReportPlugin puts
                    // getPeriodId into the page cache as CURRENT_PERIOD.
                    request.setPeriodId(periodId);
                    request.setDataTypeId(dataTypeId);
                    request.setVersionId(versionId);
                    Map<Long, Map<String, Object>> templateDataMap = this.doExportRequest(request, modelCache);
                    if (MapUtils.isNotEmpty(templateDataMap)) {
                        // Entries for the same template id from a later request replace earlier
                        // ones.
                        reportDataMap.putAll(templateDataMap);
                    }
                }
            } catch (Exception e) {
                // One failure ends the loop; it is logged and rethrown so the caller does not get
                // partial data.
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }

            return reportDataMap;
        } else {
            return reportDataMap;
        }
    }

    private Map<Long, Map<String, Object>> doExportRequest(ReportExportDataRequest request,
                                                           IModelCacheHelper modelCacheHelper) {
        // Context keys go into the page cache first, since the template model and the report
        // process read them while being built.
        log.info("---begin export doExportRequest");
        this.cacheContextParam(request);
        ITemplateModel templateModel = ExportHelper.buildTemplateModel(
                ExportHelper.queryTemplateDynamicObj(request.getTemplateId()),
                this.pageCache, request.getEntityViewId());
        templateModel.setModelId(request.getModelId());
        if (request.getDataUnit() != null) {
            // The data unit is stored on the template as text, for example 1000 becomes "1000".
            templateModel.getTemplateBaseInfo().setDataunit(request.getDataUnit() + "");
        }
        // Receives the cell values written while the report process initializes and refreshes; its
        // data map becomes the result.
        DataSpreadContainer spreadContainer = new DataSpreadContainer();


        AbstractReportPlugin abstractReportPlugin;
        try {
            log.info("export initReportPlugin begin.");
            abstractReportPlugin = this.initReportPlugin(request, templateModel,
                    modelCacheHelper, spreadContainer, true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }

        // Float rows are read from the spread manager only after the plugin has built the
        // spreadsheet.
        this.buildFloatAreaRow(request.getTemplateId(), abstractReportPlugin);
        return ImmutableMap.of(request.getTemplateId(), spreadContainer.getDataMap());
    }

    private void cacheContextParam(ReportExportDataRequest request) {
        // Each value is turned into text with + "", so a null id is stored as "null";
        // current_report_id is read back in POIDynamicReportProcess.refreshCellData.
        this.pageCache.put("current_org", request.getEntityId() + "");
        this.pageCache.put("current_rpt", request.getTemplateId() + "");
        this.pageCache.put("current_rpt_type", request.getProcessType().getNumber());
        this.pageCache.put("current_processid", request.getReportProcessId() + "");
        this.pageCache.put("current_report_id", request.getProcessId() + "");
    }

    private AbstractReportPlugin initReportPlugin(ReportExportDataRequest request,
                                                  ITemplateModel templateModel,
                                                  IModelCacheHelper modelCacheHelper,
                                                  ISpreadContainer spreadContainer,
                                                  boolean isRefreshData) {
        // The organisation is looked up in the Entity dimension under the request's view; when it
        // is not found, a localized KDBizException naming the view and organisation is thrown.
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId(), request.getEntityId());
        if (orgMember == null) {
            throw new KDBizException(ResManager.loadResFormat("在组织视图“%1”里找不到组织“%2”。", "", "epm-eb-formplugin",
                    new Object[]{request.getEntityViewId(), request.getEntityId()}));
        } else {
            // A template type equal to EBFIX's number selects POIFixReportProcess; any other type
            // uses POIDynamicReportProcess, both with a value limit of 2000000.
            boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));
            Long exportLogId = this.reportExportTaskRequest.getExportLogId();
            AbstractReportPlugin abstractReportPlugin = isFixReport ?
                    new POIFixReportProcess(exportLogId, spreadContainer, request.getSheetName(), request.getExportTypeEnum(),
                            isRefreshData, 2000000, 0) : new POIDynamicReportProcess(exportLogId, spreadContainer,
                            request.getSheetName(), isRefreshData, 2000000);
            // The view must be set before initialize, and the ids and template model before the
            // page dimension and filter steps that follow.
            abstractReportPlugin.setView(formView);
            abstractReportPlugin.initialize();
            abstractReportPlugin.setProcessId(request.getProcessId());
            abstractReportPlugin.setTaskProcessId(request.getReportProcessId());
            abstractReportPlugin.setProcessType(request.getProcessType().getNumber());
            abstractReportPlugin.setTemplateModel(templateModel);
            // The returned model replaces the local one, and its dimension view is then pinned to
            // the request's organisation view for the Entity dimension.
            templateModel = ExportHelper.setDefaultPageDimMapToTemplateModel(request.getDefaultDimMemberMap(), templateModel, modelCacheHelper);

            Map<String, Long> dimensionView = templateModel.getDimensionView();
            dimensionView.put(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId());
            abstractReportPlugin.setDefaultDimMember(ReportExportHelper.getInstance()
                    .getDefaultDimMemberIdMap(request.getDefaultDimMemberMap(), modelCacheHelper, dimensionView));

            abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
            abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
            abstractReportPlugin.setCurrentEntityViewId(request.getEntityViewId() + "");
            // Template base info is stored serialized and the period as text, both in the page
            // cache shared with the plugin.
            this.pageCache.put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
            this.pageCache.put("CURRENT_PERIOD", request.getPeriodId() + "");
            // Filters from the request are used as given. Otherwise a default filter for this
            // organisation is wrapped in a one-element list and written back to the request, so
            // handleFilterHidden below gets the same list.
            if (CollectionUtils.isNotEmpty(request.getFilterMemberList())) {
                abstractReportPlugin.setFilterMemberMap(request.getFilterMemberList());
            } else {
                Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(
                        null, modelCacheHelper, orgMember.getNumber(), templateModel, this.pageCache,
                        request.getProcessId(), request.getEntityViewId());
                List<Map<String, List<MemberCondition>>> list = new ArrayList(16);
                list.add(filterMember);
                abstractReportPlugin.setFilterMemberMap(list);
                request.setFilterMemberList(list);
            }

            // Runs only after the filter map and the cache entries are in place.
            abstractReportPlugin.afterCreateNewData(null);
            abstractReportPlugin.handleFilterHidden(request.getFilterMemberList());
            return abstractReportPlugin;
        }
    }

    private void buildFloatAreaRow(long templateId, AbstractReportPlugin abstractReportPlugin) {
        // Float-area rows come from the multi-area manager of the plugin's spread manager; a
        // repeated template id replaces its earlier entry.
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        Map<Integer, String> floatAreaRow = exportTemplateHelper.getFloatAreaRow(abstractReportPlugin.getSpreadManager().getMultiAreaManager());
        this.floatRowRangeMap.put(templateId, floatAreaRow);
    }

    public Map<Long, Map<Integer, String>> getFloatRowRangeMap() {
        // Returns the live map, which getReportData fills, not a copy.
        return this.floatRowRangeMap;
    }

}
