/*
 * Runs "not null" examine checks on the metrics that budget report templates mark as must-input,
 * before those reports are submitted. batchCheckExamine serves the form: it loads the template
 * entities, keeps the ones that qualify, asks ExamineCheckServiceImpl for each template's check
 * range and builds one ExamineDto per must-input metric in that range. It then hands these to
 * doCheckNotNull, which runs multiCheck and opens a modal listing the failed reports.
 * checkMetricNotNull serves batch submission: it parses ranges per entity and report process with
 * ExamineCheckRangeUtils, builds the examines once per template, and adds failures to the response
 * instead of showing a form. Both return true when there is nothing to check and false when any
 * report fails.
 */
package kd.epm.eb.formplugin.approveBill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineCheckRangeUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillFilterInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.report.submission.dto.ReportBatchSubmitResponse;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 指标非空校验
 */
public class MetricNotNullCheck extends CommitExaminCheck{

    /**
     * Logger, used here only to record that the check was skipped because the process type could
     * not be resolved.
     */
    private static Log log = LogFactory.getLog(MetricNotNullCheck.class);

    /**
     * Returns true (submission may go on) early in each skip case: flag off, no report templates,
     * unknown process type, or no template that qualifies. It returns false only when
     * doCheckNotNull finds a failing report and has shown the result dialog.
     */
    @Override
    public boolean batchCheckExamine(ExamineExecTypeEnum execTypeEnum,
                                     CentralBillFilterInfo billFilterInfo,
                                     ApproveBillSubMitInfo rptInfo,
                                     IFormView formView,
                                     IBgTaskExecutePlugin formPlugin) {
        // The check runs only when the code that opened this form passed the custom parameter as
        // Boolean true; a missing value or false skips it.
        Object needCheckMetricNotNull = formView.getFormShowParameter().getCustomParam("needCheckMetricNotNull");
        if(needCheckMetricNotNull == null || !(Boolean)needCheckMetricNotNull){
            return true;
        }
        Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
        // With no report templates there is nothing to range or check, and the later
        // iterator().next() calls depend on this guard.
        if (rptTemps == null || rptTemps.size() == 0) {
            return true;
        }
        List<ITemplateModel> needCheckNotNullTemplateModels = new ArrayList<>(16);
        Map<Long, Set<ExamineDto>> templateNotNullChcekExamineMap = new HashMap<>(16);
        // The distinct template ids of the reports being submitted form the IN filter of the
        // template query below.
        Set<Long> tempids = ApproveBillCommon.getTempIds(rptTemps);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rptInfo.getSubmitDims().getModelId());
        // One task list id is shared by all templates, taken from the first report template. For
        // the REPORT process type it is resolved through the scheme assignment of the submit
        // dimensions; other types use the raw id.
        Long taskListId = ProcessTypeEnum.REPORT.getIndex() == rptInfo.getRptProcessType()
                ? ReportVarUtil.querySchemeAssign(rptInfo.getSubmitDims().getModelId(),
                        rptInfo.getSubmitDims().getDataTypeId(),
                        rptInfo.getSubmitDims().getVersionId(),
                        rptInfo.getSubmitDims().getYearPeriodId(),
                        rptInfo.getRptTemps().iterator().next().getTaskListId())
                : rptInfo.getRptTemps().iterator().next().getTaskListId();
        ProcessTypeEnum processType = ProcessTypeEnum.getProcessTypeByIndex(rptInfo.getRptProcessType());
        // An unresolvable process type index skips the whole check with a pass; taskListId has
        // already been computed by this point.
        if (processType == null) {
            log.info("\u62a5\u8868\u7c7b\u578b\u4e3a\u7a7a\u4e0d\u505a\u6784\u5efa\u68c0\u67e5");
            return true;
        }
        // The report variable values are fetched once and passed unchanged into the multiCheck
        // request.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(rptInfo.getRptProcessType(),
                rptInfo.getSubmitDims().getModelId(), taskListId);
        // Keyed by template id, in parallel with templateNotNullChcekExamineMap. A template gets
        // an entry in both maps only once its range survives every filter below.
        Map<Long, ReportCheckRange> tempReportCheckRange = new HashMap<>(16);
        // The columns loaded here are what this loop reads directly (id, data, isreadonly) plus
        // what getTemplateBaseInfo reads from the same row.
        String selectFields = "id,data,name,number,dataunit,model.id,templateCatalog.id,dataset.businessmodel.id,dataset,varbaseforeb,isreadonly,isrelation,floatcalculate";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_templateentity",
                selectFields, new QFilter[]{new QFilter("id", "in", tempids)});
        for (DynamicObject dyna : dynamicObjectCollection) {
            if (dyna == null) {
                continue;
            }
            Long temp = dyna.getLong("id");
            String data = (String) dyna.get("data");
            // A template with no stored layout JSON cannot be parsed, so it is skipped.
            if (StringUtils.isEmpty(data)) {
                continue;
            }
            BgTemplate templateBaseInfo = getTemplateBaseInfo(dyna);
            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
            // The base info is attached because later steps read the template id, dataset id and
            // model id from it.
            templateModel.setTemplateBaseInfo(templateBaseInfo);
            // A template with no metric cell styles has no must-input flags to check, and a
            // read-only template is never checked.
            if (CollectionUtils.isEmpty(templateModel.getMetricCellStyleInfo()) || dyna.getBoolean("isreadonly")) {
                continue;
            }
            //指标维在视图维或页面维上时不做校验
            Optional<IViewPointDimensionEntry> first = templateModel.getViewpointmembentry()
                    .stream()
                    .filter(x -> x.getDimension().getNumber().equals(SysDimensionEnum.Metric.getNumber()))
                    .findFirst();
            if (first.isPresent()) {
                continue;
            }
            Optional<IPageDimensionEntry> first1 = templateModel.getPagemembentry()
                    .stream()
                    .filter(x -> x.getDimension().getNumber().equals(SysDimensionEnum.Metric.getNumber()))
                    .findFirst();
            if (first1.isPresent()) {
                continue;
            }
            //模板中没有必录指标时不做校验
            Optional<MetricCellStyleInfo> first2 = templateModel.getMetricCellStyleInfo()
                    .stream()
                    .filter(x -> x.getMustInput() != null && x.getMustInput())
                    .findFirst();
            if (!first2.isPresent()) {
                continue;
            }
            // Non-leaf members are included in the requested range, so the check also covers cells
            // on parent members.
            boolean editNoLeafCell = Boolean.TRUE;
            ReportCheckRangeRequest reportCheckRangeRequest = new ReportCheckRangeRequest();
            reportCheckRangeRequest.setModel(modelCache.getModelobj().getId());
            reportCheckRangeRequest.setIncludeNotLeaf(editNoLeafCell);
            List<SchemeOrTaskReqeust> reportList = new ArrayList<>(16);
            // Only the report processes that belong to this template are sent, wrapped in a single
            // scheme/task request entry.
            List<Long> reportIds = ApproveBillCommon.getRptIds(rptInfo.getRptTemps(),
                    templateModel.getTemplateBaseInfo().getId()).stream().collect(Collectors.toList());
            SchemeOrTaskReqeust schemeOrTaskReqeust = new SchemeOrTaskReqeust();
            schemeOrTaskReqeust.setReportProcessId(reportIds);
            schemeOrTaskReqeust.setReportProcessType(rptInfo.getRptProcessType());
            // The shared task list id computed above is used for every template.
            schemeOrTaskReqeust.setTaskProcessId(taskListId);
            reportList.add(schemeOrTaskReqeust);
            reportCheckRangeRequest.setReportList(reportList);
            // Only the first returned range is used; an empty result skips the template.
            List<ReportCheckRange> reportCheckRangeV1 = ExamineCheckServiceImpl.getInstance()
                    .getReportCheckRange(reportCheckRangeRequest);
            if (CollectionUtils.isEmpty(reportCheckRangeV1)) {
                continue;
            }
            ReportCheckRange reportCheckRange = reportCheckRangeV1.get(0);
            Set<String> accountSet = new HashSet<>(16);
            Set<String> metricSet = new HashSet<>(16);
            List<CheckRange> removeRange = new ArrayList<>(16);
            if (reportCheckRange == null || CollectionUtils.isEmpty(reportCheckRange.getCheckRangeList())) {
                continue;
            }
            // The range is marked Cartesian, so the check covers every combination of the members
            // listed per dimension.
            reportCheckRange.setCartesian(true);
            for (CheckRange checkRange : reportCheckRange.getCheckRangeList()) {
                // A range in which any dimension has an empty member set would yield no cells, so
                // it is queued for removal; e.g. {Account:[A1], Metric:[]} is dropped.
                Optional<Map.Entry<String, Set<String>>> first3 = checkRange.getCheckRange()
                        .entrySet()
                        .stream()
                        .filter(x -> CollectionUtils.isEmpty(x.getValue()))
                        .findFirst();
                if (first3.isPresent()) {
                    removeRange.add(checkRange);
                    continue;
                }
                // The account and metric members of the kept ranges are combined across all of
                // them; these sets drive the examine scope and the choice of metrics.
                accountSet.addAll(checkRange.getCheckRange().get(SysDimensionEnum.Account.getNumber()));
                metricSet.addAll(checkRange.getCheckRange().get(SysDimensionEnum.Metric.getNumber()));
            }
            //去除数据为空的范围
            reportCheckRange.getCheckRangeList().removeAll(removeRange);
            // After the empty ranges are dropped, the template still needs at least one range and
            // non-empty account and metric sets, or it is skipped.
            if (CollectionUtils.isEmpty(reportCheckRange.getCheckRangeList()) || CollectionUtils.isEmpty(accountSet) || CollectionUtils.isEmpty(metricSet)) {
                continue;
            }
            needCheckNotNullTemplateModels.add(templateModel);
            tempReportCheckRange.put(temp, reportCheckRange);
            // This one account-only scope map is shared by every examine built for this template.
            Map<String, Set<String>> accountMap = new HashMap<>(16);
            accountMap.put(SysDimensionEnum.Account.getNumber(), accountSet);
            Set<ExamineDto> examineDtos = new HashSet<>(16);
            // One examine per metric that is both must-input and in the range's metric set. E.g.
            // with M1 (must, in range), M2 (must, not in range) and M3 (not must), only M1 gets an
            // examine.
            for (int i = 0; i < templateModel.getMetricCellStyleInfo().size(); i++) {
                MetricCellStyleInfo metricCellStyleInfo = templateModel.getMetricCellStyleInfo().get(i);
                if (Boolean.TRUE.equals(metricCellStyleInfo.getMustInput()) && metricSet.contains(metricCellStyleInfo.getMetricNumber())) {
                    StringBuilder sb = new StringBuilder();
                    // Builds a formula such as @NOTNULL("Metric|M1") for metric number M1.
                    sb.append("@NOTNULL(\"Metric|").append(metricCellStyleInfo.getMetricNumber());
                    sb.append("\")");
                    ExamineDto examineDto = new ExamineDto();
                    // A new global id is generated on every call, so the examine ids differ from
                    // one run to the next.
                    examineDto.setId(GlobalIdUtil.genGlobalLongId());
                    // E.g. metric M1 on template 1001 gives "Metric_M1_1001"; the same string
                    // serves as both name and number.
                    String name = "Metric_" + metricCellStyleInfo.getMetricNumber() + "_" + temp;
                    examineDto.setName(name);
                    examineDto.setNumber(name);
                    examineDto.setDatasetId(templateModel.getTemplateBaseInfo().getDatasetID());
                    examineDto.setModelId(templateModel.getTemplateBaseInfo().getModelID());
                    examineDto.setMainDimension(SysDimensionEnum.Metric.getNumber());
                    examineDto.setFormulaStr(sb.toString());
                    examineDto.setScopes(accountMap);
                    // Absolute-value check with zero tolerance and FORBID behaviour, so a failing
                    // cell blocks submission rather than only warning.
                    examineDto.setExamineCheckTypeEnum(ExamineCheckTypeEnum.ABSOLUTE_VALUE);
                    examineDto.setTolerance(new BigDecimal("0"));
                    examineDto.setExamineBehaviorEnum(ExamineBehaviorEnum.FORBID);
                    // The examine applies only to the template it was built for.
                    examineDto.setDisTempIds(Collections.singletonList(temp));
                    examineDtos.add(examineDto);
                }
            }
            // The set can be empty when no must-input metric falls within the range; the
            // template's range is still registered.
            templateNotNullChcekExamineMap.put(temp, examineDtos);
        }
        // doCheckNotNull is called only when at least one template survived the filters; otherwise
        // the result is a pass.
        if (CollectionUtils.isNotEmpty(needCheckNotNullTemplateModels)) {
            return doCheckNotNull(execTypeEnum, formPlugin, formView, modelCache,
                    needCheckNotNullTemplateModels, rptInfo, varValues, templateNotNullChcekExamineMap,
                    tempReportCheckRange, processType);
        }
        return true;
    }

    /**
     * 检查指标非空
     */
    public boolean checkMetricNotNull(Long modelId,
                                      ProcessTypeEnum processTypeEnum,
                                      Long entityViewId,
                                      Long periodId,
                                      Long dataTypeId,
                                      Long versionId,
                                      Map<String, Map<String, String>> varValues,
                                      Long taskProcessId,
                                      Map<Long, Set<ReportProcess>> toSubmitEntityRptMap,
                                      Set<Long> templateIds,
                                      ReportBatchSubmitResponse reportSubmitResponse){
        // With no response object there is nowhere to collect failures, so the check is skipped
        // with a pass.
        if(reportSubmitResponse == null){
            return true;
        }
        Map<Long, Set<ExamineDto>> templateNotNullCheckExamineMap = new HashMap<>(16);
        List<ReportCheckRange> reportCheckRanges = new ArrayList<>(16);
        Map<Long, ITemplateModel> templateModelMap = new HashMap<>(16);
        Map<Long, IEbSpreadManager> spreadManagerMap = new HashMap<>(16);
        // Fills templateModelMap and spreadManagerMap for the given templates; the key set of
        // templateModelMap then decides which templates are checked.
        getHasExamineTemplateMap(modelId, processTypeEnum, taskProcessId, templateIds, templateModelMap, spreadManagerMap, true);
        //要进行非空校验的模板
        Set<Long> needCheckMetricNotNullTemplateIds = templateModelMap.keySet();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // Each entity is paired with the report processes it is about to submit; an entity with no
        // processes is skipped.
        for(Map.Entry<Long, Set<ReportProcess>> entry : toSubmitEntityRptMap.entrySet()){
            Long entityId = entry.getKey();
            Set<ReportProcess> value = entry.getValue();
            if(CollectionUtils.isEmpty(value)){
                continue;
            }
            for (ReportProcess reportProcess : value) {
                Long templateId = reportProcess.getTemplateId();
                if(!needCheckMetricNotNullTemplateIds.contains(templateId)){
                    continue;
                }
                ITemplateModel templateModel = templateModelMap.get(templateId);
                if (templateModel == null) {
                    continue;
                }
                // The range is parsed per entity and report process, from the period, data type,
                // version, entity view and this template's model and spread manager.
                List<ReportCheckRange> reportCheckRangeList = ExamineCheckRangeUtils.parseRptExamineScope(
                        periodId,
                        dataTypeId,
                        versionId,
                        entityViewId,
                        modelCacheHelper,
                        memberPropCache,
                        entityId,
                        reportProcess.getId(),
                        varValues,
                        templateModelMap.get(reportProcess.getTemplateId()),
                        spreadManagerMap.get(reportProcess.getTemplateId()));
                if (CollectionUtils.isEmpty(reportCheckRangeList)) {
                    continue;
                }
                // Only the first parsed range is used, and it is filtered by the same rules as in
                // batchCheckExamine: Cartesian, ranges with any empty dimension dropped, and
                // account and metric sets required.
                ReportCheckRange reportCheckRange = reportCheckRangeList.get(0);
                Set<String> accountSet = new HashSet<>(16);
                Set<String> metricSet = new HashSet<>(16);
                List<CheckRange> removeRange = new ArrayList<>(16);
                if (reportCheckRange == null || CollectionUtils.isEmpty(reportCheckRange.getCheckRangeList())) {
                    continue;
                }
                reportCheckRange.setCartesian(true);
                for (CheckRange checkRange : reportCheckRange.getCheckRangeList()) {
                    Optional<Map.Entry<String, Set<String>>> first3 = checkRange.getCheckRange()
                            .entrySet()
                            .stream()
                            .filter(x -> CollectionUtils.isEmpty(x.getValue()))
                            .findFirst();
                    if (first3.isPresent()) {
                        removeRange.add(checkRange);
                        continue;
                    }
                    accountSet.addAll(checkRange.getCheckRange().get(SysDimensionEnum.Account.getNumber()));
                    metricSet.addAll(checkRange.getCheckRange().get(SysDimensionEnum.Metric.getNumber()));
                }
                //去除数据为空的范围
                reportCheckRange.getCheckRangeList().removeAll(removeRange);
                if (CollectionUtils.isEmpty(reportCheckRange.getCheckRangeList()) || CollectionUtils.isEmpty(accountSet) || CollectionUtils.isEmpty(metricSet)) {
                    continue;
                }

                List<MetricCellStyleInfo> metricCellStyleInfoList = templateModel.getMetricCellStyleInfo();
                if (CollectionUtils.isEmpty(metricCellStyleInfoList)) {
                    continue;
                }
                // Examines are built once per template. Their account scope and metric choice come
                // from the first report process of that template that reaches this point, and
                // later entities reuse them.
                if (templateNotNullCheckExamineMap.get(templateId) == null) {
                    Map<String, Set<String>> accountMap = new HashMap<>(16);
                    accountMap.put(SysDimensionEnum.Account.getNumber(), accountSet);
                    Set<ExamineDto> examineDtos = new HashSet<>(16);
                    for (int i = 0; i < metricCellStyleInfoList.size(); i++) {
                        MetricCellStyleInfo metricCellStyleInfo = templateModel.getMetricCellStyleInfo().get(i);
                        if (Boolean.TRUE.equals(metricCellStyleInfo.getMustInput()) && metricSet.contains(metricCellStyleInfo.getMetricNumber())) {
                            //模板中存在必录指标时才进行校验
                            String sb = "@NOTNULL(\"Metric|" +
                                    metricCellStyleInfo.getMetricNumber() +
                                    "\")";
                            ExamineDto examineDto = new ExamineDto();
                            examineDto.setId(GlobalIdUtil.genGlobalLongId());
                            String name = "Metric_" + metricCellStyleInfo.getMetricNumber() + "_" + templateId;
                            examineDto.setName(name);
                            examineDto.setNumber(name);
                            examineDto.setDatasetId(templateModel.getTemplateBaseInfo().getDatasetID());
                            examineDto.setModelId(templateModel.getTemplateBaseInfo().getModelID());
                            examineDto.setMainDimension(SysDimensionEnum.Metric.getNumber());
                            examineDto.setFormulaStr(sb);
                            examineDto.setScopes(accountMap);
                            examineDto.setExamineCheckTypeEnum(ExamineCheckTypeEnum.ABSOLUTE_VALUE);
                            examineDto.setTolerance(new BigDecimal("0"));
                            examineDto.setExamineBehaviorEnum(ExamineBehaviorEnum.FORBID);
                            examineDto.setDisTempIds(Collections.singletonList(templateId));
                            examineDtos.add(examineDto);
                        }
                    }
                    // When no must-input metric falls in the range, this report's range is not
                    // added, and the map stays unset so a later report of the same template can
                    // try again.
                    if(CollectionUtils.isEmpty(examineDtos)){
                        continue;
                    }
                    templateNotNullCheckExamineMap.put(templateId, examineDtos);
                }
                // A range is added for each qualifying report process, including those whose
                // template already has examines.
                reportCheckRanges.add(reportCheckRange);
            }
        }
        MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
        multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        multiExamineCheckRequest.setModelId(modelId);
        multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);
        multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
        multiExamineCheckRequest.setVarValues(varValues);
        multiExamineCheckRequest.setProcessTypeEnum(processTypeEnum);
        multiExamineCheckRequest.setTemplateMetricNullChcekExamineMap(templateNotNullCheckExamineMap);
        // The request is assembled first, but an empty range list returns a pass without calling
        // the service.
        if(CollectionUtils.isEmpty(reportCheckRanges)){
            return true;
        }
        List<ExamineCheckReport> examineCheckReports = ExamineCheckServiceImpl.getInstance().multiCheck(multiExamineCheckRequest);
        // A single non-passing report is enough to fail. All failing reports are appended to the
        // response's metric not-null list rather than shown in a dialog.
        boolean result = examineCheckReports.stream().anyMatch(e -> !e.getExamineCheckResultEnum().isPass());
        if(result){
            List<ExamineCheckReport> collect = examineCheckReports.stream().filter(x -> !x.getExamineCheckResultEnum().isPass()).collect(Collectors.toList());
            reportSubmitResponse.getMetricNotNullCheckReports().addAll(collect);
            return false;
        }
        return true;
    }

    /**
     * Runs the examines gathered by batchCheckExamine. The model id comes from formPlugin, and
     * ranges are listed in the same order as templateModels.
     */
    protected boolean doCheckNotNull(ExamineExecTypeEnum execTypeEnum, IBgTaskExecutePlugin formPlugin, IFormView formView, IModelCacheHelper modelCache, List<ITemplateModel> templateModels, ApproveBillSubMitInfo rptInfo, Map<String, Map<String, String>> varValues, Map<Long, Set<ExamineDto>> templateNotNullChcekExamineMap, Map<Long, ReportCheckRange> tempReportCheckRange, ProcessTypeEnum processType) {
        MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
        multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        multiExamineCheckRequest.setModelId(formPlugin.getModelId());
        multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);
        List<ReportCheckRange> reportCheckRanges = new ArrayList<>(templateModels.size());
        multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
        multiExamineCheckRequest.setVarValues(varValues);
        multiExamineCheckRequest.setProcessTypeEnum(processType);
        multiExamineCheckRequest.setTemplateMetricNullChcekExamineMap(templateNotNullChcekExamineMap);
        for (ITemplateModel templateModel : templateModels) {
            // Each template in the list was put into tempReportCheckRange together with its model,
            // so the lookup by template id finds its range.
            reportCheckRanges.add(tempReportCheckRange.get(templateModel.getTemplateBaseInfo().getId()));
        }
        // The list can be empty only when templateModels is empty.
        if(CollectionUtils.isEmpty(reportCheckRanges)){
            return true;
        }
        List<ExamineCheckReport> examineCheckReports = ExamineCheckServiceImpl.getInstance().multiCheck(multiExamineCheckRequest);
        boolean result = examineCheckReports.stream().anyMatch(e -> !e.getExamineCheckResultEnum().isPass());
        // On failure, only the non-passing reports are passed to the dialog, and false stops the
        // submission.
        if (templateNotNullChcekExamineMap != null && result) {
            List<ExamineCheckReport> collect = examineCheckReports.stream().filter(x -> !x.getExamineCheckResultEnum().isPass()).collect(Collectors.toList());
            showMetricNotNullCheck(formView, formPlugin, collect, rptInfo);
            return false;
        }
        return true;
    }
    /**
     * Opens the result form as a modal child of the current page, with the reports and submit info
     * serialized to JSON. Its close callback returns to formPlugin under the action key
     * "needCheckMetricNotNull", the same name as the flag that gates batchCheckExamine.
     */
    public void showMetricNotNullCheck(IFormView formView, IBgTaskExecutePlugin formPlugin, List<ExamineCheckReport> examineCheckReports, ApproveBillSubMitInfo rptInfo){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("examineCheckReport", SerializationUtils.toJsonString(examineCheckReports));
        formShowParameter.setCustomParam("rptInfo", SerializationUtils.toJsonString(rptInfo));
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "needCheckMetricNotNull"));
        formShowParameter.setCustomParam("modelid", formPlugin.getModelId());
        formShowParameter.setFormId("eb_metric_notmullcheck");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(formView.getPageId());
        formView.showForm(formShowParameter);
    }
    /**
     * Same dialog for callers that have a plain IFormPlugin and an explicit model id; no submit
     * info is passed to the form.
     */
    public void showMetricNotNullCheck(IFormView formView, IFormPlugin formPlugin, List<ExamineCheckReport> examineCheckReports, Long modelId){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("examineCheckReport", SerializationUtils.toJsonString(examineCheckReports));
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "needCheckMetricNotNull"));
        formShowParameter.setCustomParam("modelid", modelId);
        formShowParameter.setFormId("eb_metric_notmullcheck");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(formView.getPageId());
        formView.showForm(formShowParameter);
    }
}
