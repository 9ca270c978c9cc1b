/*
 * Runs consistency checks ("examines") on budget reports and apply bills, then turns the check
 * reports into user notifications, a page-cache snapshot of the bill and, where needed, a modal
 * result form. For report submission, batchCheckExamine parses the templates that have examines.
 * doCheckExamine turns them into one report-process request per template, asks
 * ExamineCheckServiceImpl for check ranges, runs multiCheck, and hands the reports to
 * handleCheckReport. checkExamineIsOk builds ranges directly from the templates and spread
 * managers filled by getHasExamineTemplateMap, and collects the reports in a response object
 * instead of showing UI. examineCheck and examineCheck2 build apply-bill ranges per bill and pass
 * each request to batchCheckApplyExamine. isCheckAllChild reads one parameter row that decides
 * whether reports of descendant entities join the check.
 */
package kd.epm.eb.formplugin.approveBill;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.service.ApplyBillServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.business.examinev2.service.ExamineCheckRangeUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillFilterInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.report.submission.dto.ReportBatchSubmitResponse;
import kd.epm.eb.formplugin.report.submission.view.ReportSubmitRangePlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no state except the static logger, so callers such as examineCheck can create fresh
 * instances per call without sharing anything between checks.
 */
public class CommitExaminCheck {
    private static final Log log = LogFactory.getLog(CommitExaminCheck.class);
    /**
     * Tag written in front of each timing log line from doCheckExamine, so the three phases of one
     * check can be found together in the log.
     */
    private static final String LOG_PREFIX = "EB_FORM_EXAMINE";

    /**
     * Returns true when there is nothing to check or the check allows going on, and false when the
     * examine failed and the result was shown to the user. The templates are taken from the temps'
     * template ids, and only those that have at least one examine in the model cache and non-empty
     * data are parsed and passed on.
     */
    public boolean batchCheckExamine(ExamineExecTypeEnum execTypeEnum, CentralBillFilterInfo refBillFilterInfo, ApproveBillSubMitInfo rptInfo, IFormView formView, IBgTaskExecutePlugin formPlugin) {
        Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
        // A null or empty temp collection counts as passed, and no query or notification happens.
        if (rptTemps == null || rptTemps.size() == 0) {
            return true;
        }
        Set<Long> tempids = ApproveBillCommon.getTempIds(rptTemps);
        // For REPORT process type the scheme assignment is resolved from model, data type,
        // version, year-period and the task list id of the first temp; for any other type that
        // first temp's task list id is used as is. Only the first temp is read, so every temp in
        // the collection gets the same taskListId.
        Long taskListId=ProcessTypeEnum.REPORT.getIndex()==rptInfo.getRptProcessType()?
                ReportVarUtil.querySchemeAssign(rptInfo.getSubmitDims().getModelId(),
                        rptInfo.getSubmitDims().getDataTypeId(),rptInfo.getSubmitDims().getVersionId(),
                        rptInfo.getSubmitDims().getYearPeriodId(),rptInfo.getRptTemps().iterator().next().getTaskListId()):
                rptInfo.getRptTemps().iterator().next().getTaskListId();
        // Variable values for the process type, model and resolved task list id; they travel
        // unchanged into the examine request in doCheckExamine.
        Map<String,Map<String,String>> varValues= ReportVarUtil.getVarValues(rptInfo.getRptProcessType(), rptInfo.getSubmitDims().getModelId(), taskListId);
        List<ITemplateModel> templateModels = new ArrayList<>(tempids.size());
        // Full entities are loaded here, so the "dataset" field arrives as a referenced object;
        // getTemplateBaseInfo handles that shape as well as a plain id.
        DynamicObject[] temDyn = BusinessDataServiceHelper.load(tempids.toArray(new Long[0]), ORM.create().getDataEntityType("eb_templateentity"));
        // Examine cache of the model, used below only to drop templates that no examine is linked
        // to.
        ExamineCache examineCache = ExamineServiceImpl.getInstance().listExamineFromLocalCache(rptInfo.getSubmitDims().getModelId()).getExamineCache();
        for (DynamicObject temp : temDyn) {
            Set<ExamineDto> examineDtos = examineCache.getExamineByTempId(temp.getLong("id"));
            // A template without examines would add nothing to the check, so it is skipped before
            // its JSON is parsed.
            if(CollectionUtils.isEmpty(examineDtos)){
                continue;
            }
            String data = (String) temp.get("data");
            if (StringUtils.isEmpty(data)) {
                continue;
            }
            ITemplateModel templateModel;
            if (StringUtils.isNotEmpty(data)) {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
            } else {
                templateModel = TemplateFactory.buildTemplateModel();
            }
            // Base info (id, name, dataset, read-only flags, dim relations) is attached before the
            // dimension views are initialised from the data set.
            templateModel.setTemplateBaseInfo(getTemplateBaseInfo(temp));
            templateModel.initDimensionViewsFromDataSet();
            templateModels.add(templateModel);
        }
        // No checkable template: the call counts as passed. Only in CheckInList mode is the "no
        // linked examine" tip shown, and it is suppressed when the plugin view's page cache holds
        // "true" under hideUnExamineTip; the tip itself goes to formView.
        if (CollectionUtils.isEmpty(templateModels)) {
            String hideExamineTip = formPlugin.getView().getPageCache().get("hideUnExamineTip");
            if (ExamineExecTypeEnum.CheckInList == execTypeEnum && !"true".equals(hideExamineTip)) {
                formView.showTipNotification(
                        ResManager.loadKDString("未检测关联的勾稽关系。", "BgExamineCheckCommand_8", "epm-eb-formplugin"));
            }
            return true;
        }
        // templateModels holds only templates that passed both skips above, in the order the
        // loader returned them.
        return doCheckExamine(execTypeEnum, formPlugin, formView, templateModels, rptInfo,varValues,taskListId);
    }

    /**
     * Returns nothing; warnings and examine reports are appended to reportSubmitResponse. A null
     * response ends the call before any template is loaded. The map toSubmitEntityRptMap gives,
     * for each entity id, the report processes being submitted for it.
     */
    public void checkExamineIsOk(Long modelId, ProcessTypeEnum processTypeEnum, Long entityViewId, Long periodId, Long dataTypeId, Long versionId,
                                 Map<String, Map<String, String>> varValues, Long taskProcessId,
                                 Map<Long, Set<ReportProcess>> toSubmitEntityRptMap, Set<Long> templateIds, ReportBatchSubmitResponse reportSubmitResponse) {
        if (reportSubmitResponse == null) {
            return;
        }

        // Both maps are filled by getHasExamineTemplateMap under the same template ids, so a
        // template found in one is also found in the other.
        Map<Long, ITemplateModel> templateModelMap = new HashMap<>(16);
        Map<Long, IEbSpreadManager> spreadManagerMap = new HashMap<>(16);
        // metricNotNull is false, so templates are kept only when the model's examine cache links
        // at least one examine to them.
        getHasExamineTemplateMap(modelId, processTypeEnum, taskProcessId, templateIds, templateModelMap, spreadManagerMap,
                false);

        // With no template to check, a warning is added and multiCheck is never called, so
        // examineCheckReports stays as it was.
        if (templateModelMap.size() == 0) {
            reportSubmitResponse.getWarningInfoList().add(ResManager.loadKDString("未检测关联的勾稽关系。", "BgExamineCheckCommand_8", "epm-eb-formplugin"));
            return;
        }

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<ReportCheckRange> reportCheckRanges = new ArrayList<>(16);

        //检查是否要校验子节点的报表
        boolean checkAllChild = isCheckAllChild();
        // Each entry is one submitted entity and the report processes submitted for it.
        for (Map.Entry<Long, Set<ReportProcess>> entry : toSubmitEntityRptMap.entrySet()) {
            Long entityId = entry.getKey();
            Set<ReportProcess> reportProcessList = entry.getValue();
            Set<Long> allChildEntityIds = null;
            // When the all-child parameter is on and the entity is a non-leaf member of the entity
            // view, the ids of the members returned for the ALL_EXCLUDE range are collected; a
            // leaf, an unknown member or an empty result leaves allChildEntityIds null and no
            // child reports are added.
            if (checkAllChild) {
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
                if (member != null && !member.isLeaf()) {
                    List<Member> allChildMembers = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, member.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
                    if (CollectionUtils.isNotEmpty(allChildMembers)) {
                        allChildEntityIds = new HashSet<>(16);
                        for (Member allChildMember : allChildMembers) {
                            allChildEntityIds.add(allChildMember.getId());
                        }
                    }
                }
            }

            for (ReportProcess reportProcess : reportProcessList) {
                // Reports whose template was filtered out (no examine, no data, parse failure) add
                // no range.
                if (templateModelMap.get(reportProcess.getTemplateId()) == null) {
                    continue;
                }
                // Ranges for this report are derived from its parsed template and spread manager
                // together with the period, data type, version and entity view of the submission.
                List<ReportCheckRange> reportCheckRange = ExamineCheckRangeUtils.parseRptExamineScope(periodId,
                        dataTypeId, versionId, entityViewId,
                        modelCacheHelper, memberPropCache,
                        entityId, reportProcess.getId(),
                        varValues, templateModelMap.get(reportProcess.getTemplateId()), spreadManagerMap.get(reportProcess.getTemplateId()));
                reportCheckRanges.addAll(reportCheckRange);

                // For each report, the report processes of the descendant entities that use the
                // same template are fetched, and a range is built for each of them under the
                // child's own entity id.
                if (checkAllChild && allChildEntityIds != null) {
                    List<ReportProcess> allChildReportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, periodId, dataTypeId, versionId, allChildEntityIds, Collections.singleton(reportProcess.getTemplateId()));
                    if (CollectionUtils.isNotEmpty(allChildReportProcessList)) {
                        for (ReportProcess process : allChildReportProcessList) {
                            // process.getTemplateId() equals the single template id queried above,
                            // so both map lookups return the models already loaded for the parent
                            // report.
                            reportCheckRange = ExamineCheckRangeUtils.parseRptExamineScope(periodId,
                                    dataTypeId, versionId, entityViewId,
                                    modelCacheHelper, memberPropCache,
                                    process.getEntityId(), process.getId(),
                                    varValues, templateModelMap.get(process.getTemplateId()), spreadManagerMap.get(process.getTemplateId()));
                            reportCheckRanges.addAll(reportCheckRange);
                        }
                    }
                }

            }
        }

        // One request covers all entities and reports; the trigger is BUDGET_TABLE_SUBMIT, and the
        // cartesian flag is not set here, unlike the apply-bill requests.
        MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
        multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        multiExamineCheckRequest.setModelId(modelId);
        multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);
        multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
        multiExamineCheckRequest.setProcessTypeEnum(processTypeEnum);
        multiExamineCheckRequest.setVarValues(varValues);

        // The reports are added after any earlier content of the response list; whether submission
        // goes on is left to the caller that reads them.
        reportSubmitResponse.getExamineCheckReports().addAll(ExamineCheckServiceImpl.getInstance().multiCheck(multiExamineCheckRequest));
    }

    /**
     * Fills the two caller-supplied maps, keyed by template id, with parsed template models and
     * built spread managers. When metricNotNull is false a template is kept only if an examine is
     * linked to it. When true there is no examine filter; instead a template must have metric cell
     * styles, must not be read-only, must not have the Metric dimension on the viewpoint or page,
     * and must have at least one must-input cell. A null map ends the call with nothing filled.
     */
    public void getHasExamineTemplateMap(Long modelId, ProcessTypeEnum reportSubmitEnterEnum,
                                         Long taskProcessId, Set<Long> submitTemplateIds,
                                         Map<Long, ITemplateModel> templateModelMap,
                                         Map<Long, IEbSpreadManager> spreadManagerMap, boolean metricNotNull) {
        if (templateModelMap == null || spreadManagerMap == null) {
            return;
        }
        // These fields are exactly the ones getTemplateBaseInfo reads, so adding a read there
        // means adding the field here too.
        String selectFields = "id,data,name,number,dataunit,model.id,templateCatalog.id,dataset.businessmodel.id,dataset,varbaseforeb,isreadonly,isrelation,floatcalculate";
        // Query rows return "dataset" as a plain value rather than an object, which is the other
        // branch getTemplateBaseInfo handles.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_templateentity", selectFields, new QFilter[]{new QFilter("id", "in", submitTemplateIds)});
        ExamineCache examineCache = null;
        // The cache is read only in examine mode; in metricNotNull mode examineCache stays null
        // and the examine filter below is passed over.
        if (!metricNotNull) {
            examineCache = ExamineServiceImpl.getInstance().listExamineFromLocalCache(modelId).getExamineCache();
        }
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (examineCache != null) {
                Set<ExamineDto> examineDtos = examineCache.getExamineByTempId(dynamicObject.getLong("id"));
                if (CollectionUtils.isEmpty(examineDtos)) {
                    continue;
                }
            }

            String data = (String) dynamicObject.get("data");
            if (StringUtils.isEmpty(data)) {
                continue;
            }
            ITemplateModel templateModel;
            if (StringUtils.isNotEmpty(data)) {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
            } else {
                templateModel = TemplateFactory.buildTemplateModel();
            }
            // A template whose JSON parses to null is skipped, so neither map gets an entry for
            // it.
            if (templateModel == null) {
                continue;
            }
            templateModel.setTemplateBaseInfo(getTemplateBaseInfo(dynamicObject));
            templateModel.initDimensionViewsFromDataSet();
            // Example in this mode: a non-read-only template whose Metric dimension sits on the
            // rows and which has one cell with mustInput true is kept; the same template with
            // Metric on a page dimension is dropped.
            if (metricNotNull) {
                //数据是否为空
                if (StringUtils.isEmpty(data) || !CollectionUtils.isNotEmpty(templateModel.getMetricCellStyleInfo())) {
                    continue;
                }
                //只读模板跳过
                if (dynamicObject.getBoolean("isreadonly")) {
                    continue;
                }
                //度量维度在视点或页面维上时跳过
                Optional<IViewPointDimensionEntry> first = templateModel.getViewpointmembentry().stream().filter(x -> x.getDimension().getNumber().equals(SysDimensionEnum.Metric.getNumber())).findFirst();
                if (first.isPresent()) {
                    continue;
                }
                Optional<IPageDimensionEntry> first1 = templateModel.getPagemembentry().stream().filter(x -> x.getDimension().getNumber().equals(SysDimensionEnum.Metric.getNumber())).findFirst();
                if (first1.isPresent()) {
                    continue;
                }
                //是否存在必填项
                Optional<MetricCellStyleInfo> first2 = templateModel.getMetricCellStyleInfo().stream().filter(x -> x.getMustInput() !=null && x.getMustInput()).findFirst();
                if (!first2.isPresent()) {
                    continue;
                }
            }
            // The model goes in only after every filter has passed, and the spread manager below
            // is stored under the same id, keeping both maps' key sets equal.
            templateModelMap.put(dynamicObject.getLong("id"), templateModel);

            IEbSpreadManager spreadManager;
            // Fixed templates get a FixSpreadManager with no workbook set; all others get an
            // EbSpreadManager with a one-sheet EBook named Sheet1, which has to be set before
            // buildReportManager. In both cases process id, var flag and process type number are
            // set before initModelObj and buildReportManager.
            if(templateModel instanceof FixTemplateModel){
                spreadManager = new FixSpreadManager();
                spreadManager.setProcessId(taskProcessId);
                spreadManager.setVarFlagStr("1");
                spreadManager.setProcessType(reportSubmitEnterEnum.getNumber());
                spreadManager.initModelObj(templateModel);
                spreadManager.buildReportManager(templateModel);
            }else {
                spreadManager = new EbSpreadManager();
                spreadManager.setProcessId(taskProcessId);
                spreadManager.setVarFlagStr("1");
                spreadManager.setProcessType(reportSubmitEnterEnum.getNumber());
                spreadManager.initModelObj(templateModel);
                IEBook ieBook = new EBook(new String[]{"Sheet1"});
                spreadManager.setEbook(ieBook);
                spreadManager.buildReportManager(templateModel);
            }
            spreadManagerMap.put(dynamicObject.getLong("id"), spreadManager);

        }
    }

    /**
     * Copies the template row's fields into a BgTemplate; the three boolean flags become the
     * strings "1" or "0", and the dim relations come from a second, cached load of the same
     * template.
     */
    @NotNull
    protected BgTemplate getTemplateBaseInfo(DynamicObject dyna) {
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model.id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog.id"));
        templateBaseInfo.setBizModel(dyna.getLong("dataset.businessmodel.id"));
        // The row may hold the dataset as a referenced object (from a full load) or as a plain id
        // value (from a field query); both give the same dataset id.
        Object dataset = dyna.get("dataset");
        if (dataset instanceof DynamicObject) {
            templateBaseInfo.setDatasetID(dyna.getDynamicObject("dataset").getLong("id"));
        } else {
            templateBaseInfo.setDatasetID(dyna.getLong("dataset"));

        }

        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        // For example, isreadonly true gives "1" and false gives "0"; the same mapping applies to
        // isrelation and floatcalculate.
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1" : "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1" : "0");

        String selectFields = "id,model,dataset.businessmodel,isrelation,dimrelationinfo2";
        // One cached load per template fetches the dim relation collection, which the query fields
        // in getHasExamineTemplateMap do not include.
        DynamicObject tem = BusinessDataServiceHelper.loadSingleFromCache("eb_templateentity",
                selectFields,
                new QFilter("id", "=", dyna.getLong("id"))
                        .toArray());
        //设置动态维度
        if (tem != null) {
            // Each row's fbasedataid_id becomes one entry of the dim relation list, in row order;
            // when the cached load returns null, no dim relations are set.
            DynamicObjectCollection dimrelationinfos = tem.getDynamicObjectCollection("dimrelationinfo2");
            List<Long> dimRelations = dimrelationinfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
            templateBaseInfo.setDimRelations(dimRelations);
        }

        return templateBaseInfo;
    }

    /**
     * Builds one SchemeOrTaskReqeust per template with the report process ids to check, has the
     * check service turn them into ranges, runs multiCheck on them and returns handleCheckReport's
     * verdict. The model id comes from the plugin, not from the submit dims.
     */
    protected boolean doCheckExamine(ExamineExecTypeEnum execTypeEnum, IBgTaskExecutePlugin formPlugin, IFormView formView, List<ITemplateModel> templateModels, ApproveBillSubMitInfo rptInfo,Map<String,Map<String,String>> varValues,long taskListId) {
        // One stopwatch times three phases in turn (building the request, range lookup,
        // multiCheck) and is reset and restarted between phases, so each log line shows one phase
        // only.
        Stopwatch stopwatch=Stopwatch.createStarted();
        MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
        multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        multiExamineCheckRequest.setModelId(formPlugin.getModelId());
        multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);

        List<ReportCheckRange> reportCheckRanges = new ArrayList<>(templateModels.size());
        // The list is attached to the request while still empty; the ranges are added to this same
        // list later, and that is how the request sent to multiCheck gets them.
        multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
        multiExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.getProcessTypeByIndex(rptInfo.getRptProcessType()));
        multiExamineCheckRequest.setVarValues(varValues);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(formPlugin.getModelId());

        // Only in CheckInList mode are the temps grouped by template id; in any other mode the map
        // stays empty and is never read.
        Map<Long, List<ApproveBillRptTemp>> reportProcessMap = Collections.emptyMap();
        if (execTypeEnum == ExamineExecTypeEnum.CheckInList) {
            reportProcessMap = rptInfo.getRptTemps().stream().collect(Collectors.groupingBy(ApproveBillRptTemp::getTempId));
        }
        List<SchemeOrTaskReqeust> reportList = new ArrayList<>(16);
        boolean checkAllChild = isCheckAllChild();
        for (ITemplateModel templateModel : templateModels) {

            List<Long> reportIds = new ArrayList<>(16);
            // CheckInList mode: the report ids are those of the temps for this template. If the
            // page cache holds a JSON set under examineOrgIds, report processes of those entities
            // for this template that have no approve bill are also added. An id already in the
            // list is not added again.
            if (execTypeEnum == ExamineExecTypeEnum.CheckInList) {
                List<ApproveBillRptTemp> approveBillRptTemps = reportProcessMap.get(templateModel.getTemplateBaseInfo().getId());
                if (approveBillRptTemps != null) {
                    reportIds = approveBillRptTemps.stream().map(x -> x.getRptId()).collect(Collectors.toList());
                }

                String examineOrgIds = formPlugin.getView().getPageCache().get("examineOrgIds");
                if (StringUtils.isNotEmpty(examineOrgIds)) {
                    Set<Long> entityIdSetByRange = JsonUtils.readValue(examineOrgIds, new TypeReference<Set<Long>>() {
                    });
                    List<ReportProcess> notApproveBillProcessList = ApproveBillHelper.getNotApproveBillProcessList(formPlugin.getModelId(),
                            rptInfo.getSubmitDims().getViewId(), rptInfo.getSubmitDims().getYearPeriodId(),
                            rptInfo.getSubmitDims().getDataTypeId(), rptInfo.getSubmitDims().getVersionId(),
                            Sets.newHashSet(templateModel.getTemplateBaseInfo().getId()),
                            entityIdSetByRange, true
                    );
                    for (ReportProcess reportProcess : notApproveBillProcessList) {
                        if (reportIds.contains(reportProcess.getId())) {
                            continue;
                        }
                        reportIds.add(reportProcess.getId());
                    }
                }

            } else {
                // In any other mode the ids come from ApproveBillCommon for this template. When
                // the all-child parameter is on, report processes without an approve bill are
                // added for the entities that MemberHelper returns for the submit org under range
                // VALUE_40, again without duplicates.
                reportIds = ApproveBillCommon.getRptIds(rptInfo.getRptTemps(), templateModel.getTemplateBaseInfo().getId()).stream().collect(Collectors.toList());
                if (checkAllChild) {
                    Set<Long> entityIdSetByRange = MemberHelper.getEntityIdSetByView(modelCache, rptInfo.getSubmitDims().getViewId(), rptInfo.getSubmitDims().getOrgId(), kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_40.getValue());
                    List<ReportProcess> notApproveBillProcessList = ApproveBillHelper.getNotApproveBillProcessList(formPlugin.getModelId(),
                            rptInfo.getSubmitDims().getViewId(), rptInfo.getSubmitDims().getYearPeriodId(),
                            rptInfo.getSubmitDims().getDataTypeId(), rptInfo.getSubmitDims().getVersionId(),
                            Sets.newHashSet(templateModel.getTemplateBaseInfo().getId()),
                            entityIdSetByRange,
                            true
                    );
                    for (ReportProcess reportProcess : notApproveBillProcessList) {
                        if (reportIds.contains(reportProcess.getId())) {
                            continue;
                        }
                        reportIds.add(reportProcess.getId());
                    }
                }

            }


            // Every request in the list has the same process type and task list id; only the
            // report ids differ per template.
            SchemeOrTaskReqeust schemeOrTaskReqeust = new SchemeOrTaskReqeust();
            schemeOrTaskReqeust.setReportProcessId(reportIds);
            schemeOrTaskReqeust.setReportProcessType(rptInfo.getRptProcessType());
            schemeOrTaskReqeust.setTaskProcessId(taskListId);
            reportList.add(schemeOrTaskReqeust);
        }

        ReportCheckRangeRequest reportCheckRangeRequest = new ReportCheckRangeRequest();
        reportCheckRangeRequest.setModel(formPlugin.getModelId());
        reportCheckRangeRequest.setReportList(reportList);

        log.info("{} createRequest cost:{}ms,params:{}", LOG_PREFIX, stopwatch.elapsed(TimeUnit.MILLISECONDS),JsonUtils.getJsonString(reportCheckRangeRequest));
        stopwatch.reset();
        stopwatch.start();
        // The service maps the per-template report ids to check ranges; both the request and the
        // response are logged as JSON with their timing.
        List<ReportCheckRange> reportCheckRanges1 = ExamineCheckServiceImpl.getInstance().getReportCheckRange(reportCheckRangeRequest);
        log.info("{} getReportCheckRange cost:{}ms,response:{}", LOG_PREFIX, stopwatch.elapsed(TimeUnit.MILLISECONDS),JsonUtils.getJsonString(reportCheckRanges1));
        stopwatch.reset();
        stopwatch.start();
        reportCheckRanges.addAll(reportCheckRanges1);

        // No range to check counts as passed, and multiCheck is not called.
        if (CollectionUtils.isEmpty(reportCheckRanges)) {
            return true;
        }
        List<ExamineCheckReport> examineCheckReports = ExamineCheckServiceImpl.getInstance().multiCheck(multiExamineCheckRequest);
        log.info("{} multiCheck cost:{}ms", LOG_PREFIX, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.reset();
        return handleCheckReport(examineCheckReports,formView,rptInfo,formPlugin,execTypeEnum);
    }

    /**
     * Returns false when the user must act first: any report that is not a pass, or, outside the
     * excel source, a pass with ignored failures or annotations, in which case the result form is
     * opened. Returns true otherwise. rptInfo, when not null, is cached as JSON under currBill
     * before anything else.
     */
    public boolean handleCheckReport(List<ExamineCheckReport> examineCheckReports,IFormView formView, ApproveBillSubMitInfo rptInfo,IFormPlugin formPlugin,ExamineExecTypeEnum execTypeEnum) {
        // result is true when at least one report's result enum is not a pass.
        boolean result = examineCheckReports.stream().anyMatch(e -> !e.getExamineCheckResultEnum().isPass());
        if (rptInfo != null) {
            formView.getPageCache().put("currBill", SerializationUtils.toJsonString(rptInfo));
        }
        if (result) {
            // Failure message priority: any NoPass first, then any NoPassCanAnnotation, otherwise
            // the OverRange description is shown for the remaining failure kinds.
            boolean match = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPass);
            boolean match1 = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPassCanAnnotation);
            if (match) {
                formView.showTipNotification(
                        ResManager.loadKDString("勾稽检查未通过。", "BgExamineCheckCommand_3", "epm-eb-formplugin"));
            } else if (match1) {
                formView.showTipNotification(
                        ResManager.loadKDString("勾稽检查未通过，但可填写批注，请对未通过的报告填写批注说明。", "BgExamineCheckCommand_7", "epm-eb-formplugin"));
            } else {
                formView.showTipNotification(ExamineCheckResultEnum.OverRange.getDescription().loadKDString());
            }
            showExamineResult(execTypeEnum, formPlugin, formView, examineCheckReports);
            return false;
        } else {
            // Passing branch priority: any NoPassIgnore, then all NoExamine, then any Annotation,
            // otherwise success. Example: an empty report list passes the anyMatch check, and
            // allMatch on it is true, so it takes the NoExamine branch and returns true.
            boolean match = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPassIgnore);
            boolean match1 = examineCheckReports.stream().allMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoExamine);
            boolean match2 = examineCheckReports.stream().anyMatch(e -> ExamineCheckResultEnum.Annotation == e.getExamineCheckResultEnum());
            String sourceFrom = formView.getPageCache().get("sourceFrom");
            if (match) {
                formView.showTipNotification(
                        ResManager.loadKDString("勾稽检查未通过(不影响提交)。", "BgExamineCheckCommand_6", "epm-eb-formplugin"));
                // For any source other than excel the result form opens and false is returned, so
                // the caller stops here; from excel the method goes on and returns true.
                if (!"excel".equals(sourceFrom)) {
                    showExamineResult(execTypeEnum, formPlugin, formView, examineCheckReports);
                    return false;
                }
            } else if (match1) {
                // A Commit run shows no tip when no examine is linked; list checks do show it.
                if (!(execTypeEnum == ExamineExecTypeEnum.Commit)) {
                    formView.showTipNotification(ResManager.loadKDString("没有关联上勾稽关系", "ExamineCheckResultEnum_1", "epm-eb-common"));
                }
            } else if (match2) {
                // The annotation message is appended to an existing approve note after a CRLF, or
                // becomes the note when it is empty. The bill is cached again because the currBill
                // snapshot above was taken before the note changed.
                String msg = ResManager.loadKDString("当前待审批表存在勾稽差异，已添加批注说明，请关注。", "CommitExaminCheck_0", "epm-eb-formplugin");
                if (rptInfo != null) {
                    if (StringUtils.isNotEmpty(rptInfo.getApproveNote())) {
                        rptInfo.setApproveNote(rptInfo.getApproveNote() + "\r\n" + msg);
                    } else {
                        rptInfo.setApproveNote(msg);
                    }
                    formView.getPageCache().put("currBill", SerializationUtils.toJsonString(rptInfo));
                }
                formView.showSuccessNotification(
                        ResManager.loadKDString("勾稽检查通过(批注通过)。", "BgExamineCheckCommand_11", "epm-eb-formplugin"));
                if (!"excel".equals(sourceFrom)) {
                    showExamineResult(execTypeEnum, formPlugin, formView, examineCheckReports);
                    return false;
                }
            } else {
                formView.showSuccessNotification(
                        ResManager.loadKDString("勾稽检查已通过。", "BgExamineCheckCommand_2", "epm-eb-formplugin"));
            }

            return true;
        }
    }

    /**
     * Returns true only when the t_eb_param table exists and the first row with fnumber
     * EXAMINE_CHECK_ALL_CHILD has fvalue exactly "1". A missing table, no row, any other value or
     * any exception gives false; exceptions are logged, not thrown.
     */
    public static boolean isCheckAllChild() {
        boolean verify = false;
        try {
            if (SqlBatchUtils.hasTable("T_EB_PARAM")) {
                SqlBuilder sql = new SqlBuilder();
                sql.append("select fid, fvalue from t_eb_param where fnumber = ?", "EXAMINE_CHECK_ALL_CHILD");
                DataSet ds = DB.queryDataSet("queryParams", BgBaseConstant.epm, sql);
                try {
                    // Only the first matching row is read; any further rows with the same fnumber
                    // are not read.
                    if (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        verify = kd.epm.eb.common.utils.StringUtils.equals("1", row.getString("fvalue"));
                    }
                } catch (Throwable e) {
                    // The throwable is rethrown only so that the finally block closes the data set
                    // first; the outer catch then logs it and leaves verify false.
                    throw e;
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            }
        } catch (Exception ex) {
            log.error("queryParams-error:", ex);
        }
        return verify;
    }

    /**
     * Checks each bill in turn and returns false if at least one bill's check fails; a failure
     * does not stop the loop, so every bill is checked and shows its own notification. Apply bills
     * build ranges from their own entry rows; other bill types build them from the central
     * approval data.
     */
    public boolean examineCheck(Collection<DynamicObject> billDynamicMap, IFormView formView, Boolean isSubmit) {
        Boolean status = Boolean.TRUE;
        // The template config map lives across all bills of the call, so a template is converted
        // once; a config built for an earlier bill keeps the var settings that were current for
        // that bill.
        Map<Long, EntryTemplateConfig> allTemplateConfig = new HashMap<>(16);
        Map<String, Map<String, String>> allDimValSetting = new HashMap<>(16);
        ApplyTemplateColCfgService templateColCfgService = ApplyTemplateColCfgService.getInstance();
        for (DynamicObject billDynamicObj : billDynamicMap) {
            long modelId = billDynamicObj.getLong("model.id");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            DynamicObject schemeobj = billDynamicObj.getDynamicObject("applyscheme");
            Long schemeId = schemeobj.getLong("id");
            // bizrange is passed on as the budget system range when the central approval info is
            // looked up.
            Long bizCtrlRangeId = schemeobj.getLong("bizrange.id"); // 预算体系ID
            DynamicObject org = billDynamicObj.getDynamicObject("org");
            Long collectOrgId = billDynamicObj.getLong("collectorg.id");
            String billNumber = billDynamicObj.getString("billnumber");
            Long orgId = org.getLong("id");
            Long billId = billDynamicObj.getLong("id");
            String billType = billDynamicObj.getString("billtype");

            // Decides the path below: entry rows of this bill for APPLY bills, central approval
            // data for any other bill type.
            boolean isApplyBill = ApplyBillType.APPLY.getNumber().equals(billType);

            boolean showsubtotal = billDynamicObj.getBoolean("showsubtotal");
            FormTypeEnum formTypeEnumByBillType = templateColCfgService.getFormTypeEnumByBillType(billType);

            // Map from dimension number to member id; the Year, Version and DataType entries form
            // the scheme assignment group that gives the var settings.
            Map<String, Long> CVDMembIds = BgApplyBillUtils.getInstance().selectDVYOnBillObj(billDynamicObj);  //获取当前预算方案分配的维度Id
            SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(modelId, schemeId, CVDMembIds.get(SysDimensionEnum.Year.getNumber()), CVDMembIds.get(SysDimensionEnum.Version.getNumber()), CVDMembIds.get(SysDimensionEnum.DataType.getNumber()));

            Set<Long> tempIds = BgApplyBillUtils.getInstance().getTemplateByOrg(orgId, schemeId, modelId); //过滤当前组织结构下设置的模板


            // Only templates not yet in the map are loaded and converted, and allDimValSetting is
            // read again for every bill before that conversion.
            Set<Long> notInitTemp = tempIds.stream().filter(id -> !allTemplateConfig.containsKey(id)).collect(Collectors.toSet());
            allDimValSetting = ReportVarUtil.getVarInfo(schemeAssignDimGroup);
            if (!notInitTemp.isEmpty()) {
                Map<Object, DynamicObject> templateObjs = BusinessDataServiceHelper.loadFromCache("eb_applytemplate",
                        new QFilter[]{new QFilter("id", "in", notInitTemp)});
                for (DynamicObject tempObj : templateObjs.values()) {
                    EntryTemplateConfig templateConfig = ApplyTemplateUtils.convertToBaseConfig(
                            tempObj, formTypeEnumByBillType, modelCacheHelper, allDimValSetting);
                    allTemplateConfig.put(tempObj.getLong("id"), templateConfig);
                }
            }
            List<ReportCheckRange> reportCheckRanges = new ArrayList<>(tempIds.size());
            MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
            multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
            multiExamineCheckRequest.setModelId(modelId);
            multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.APPLY_CHECK);
            multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
            multiExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.APPLY);
            multiExamineCheckRequest.setVarValues(allDimValSetting);
            // Cartesian mode is on for both apply-bill paths, unlike the report-submit requests.
            multiExamineCheckRequest.setCartesian(Boolean.TRUE);
            if (isApplyBill) {
                // One range per template from this bill's rows in the template's entry table; a
                // template with no config in the map would fail on getEntryTable, so each template
                // id returned for the org is expected to load.
                for (Long templateId : tempIds) { //按照模板遍历，模板分单据
                    EntryTemplateConfig templateConfig = allTemplateConfig.get(templateId);
                    List<Object[]> entityData = ApplyTemplateUtils.getEntityData(templateConfig.getEntryTable(), billId
                            , templateConfig.getEntryColumns());
                    //根据模板数据获取校验表的范围数据
                    ReportCheckRange reportCheckRange = ApplyBillServiceHelper.getInstance()
                            .getReportCheckRang(entityData, templateConfig, modelId, CVDMembIds, billId, true, showsubtotal);
                    if (reportCheckRange != null) {
                        reportCheckRanges.add(reportCheckRange);
                    }
                }
            } else {
                // selappbills is a JSON array of selected bill ids; a blank value gives an empty
                // set.
                String selappbills = billDynamicObj.getString("selappbills");
                Set<Long> selAppBills = StringUtil.isEmptyString(selappbills) ? new HashSet<>(16)
                        : SerializationUtils.fromJsonString(selappbills, HashSet.class);
                CentralAppShowInfo showInfo = CentralAppBillService.getInstance()
                        .getCenAppInfosByEntity(billDynamicObj, collectOrgId, new ArrayList<>(tempIds), modelId, bizCtrlRangeId, true, selAppBills, schemeobj.getLong("id"), true);

                // Configs of this bill's templates are keyed by template number; Collectors.toMap
                // throws IllegalStateException if two of them share a number.
                Map<String, EntryTemplateConfig> templateConfigMap = allTemplateConfig.values().stream().filter(config -> tempIds.contains(config.getTemplateID())).collect(Collectors.toMap(t -> t.getNumber(), t -> t));

                // Row data comes back keyed by template number, matching the keys of
                // templateConfigMap, and each entry becomes one range, with the apply-bill and
                // subtotal flags both false.
                Map<String, List<Object[]>> allRowData = BgApplyBillUtils.getInstance().getAuditBillData(showInfo, billNumber, templateConfigMap, false);

                for (Map.Entry<String, List<Object[]>> entry : allRowData.entrySet()) {
                    //根据模板数据获取校验表的范围数据
                    ReportCheckRange reportCheckRange = ApplyBillServiceHelper.getInstance()
                            .getReportCheckRang(entry.getValue(), templateConfigMap.get(entry.getKey()), modelId, CVDMembIds, billId, false, false);
                    if (reportCheckRange != null) {
                        reportCheckRanges.add(reportCheckRange);
                    }
                }
                multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);

            }
            // A fresh instance is used for each bill; a failed bill sets status to false but the
            // loop goes on.
            if (!new CommitExaminCheck().batchCheckApplyExamine(multiExamineCheckRequest, formView, isSubmit)) {
                status = false;
            }
        }
        return status;
    }


    /**
     * Same flow as examineCheck for report-scheme bills, with the bill type and central approval
     * info supplied by the caller. For a main bill the linked apply bill is looked up to get its
     * type and subtotal flag; if it is not found the bill is skipped and leaves status unchanged.
     * For other bills the type stays "", so the non-apply path is used and subtotals are off.
     */
    public boolean examineCheck2(Collection<DynamicObject> billDynamicMap, IFormView formView, String billType, CentralAppShowInfo centralAppShowInfo) {
        Boolean status = Boolean.TRUE;
        Map<Long, EntryTemplateConfig> allTemplateConfig = new HashMap<>(16);
        Map<String, Map<String, String>> allDimValSetting = new HashMap<>(16);
        ApplyTemplateColCfgService templateColCfgService = ApplyTemplateColCfgService.getInstance();
        for (DynamicObject billDynamicObj : billDynamicMap) {
            long modelId = billDynamicObj.getLong("model.id");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            DynamicObject schemeobj = billDynamicObj.getDynamicObject("reportscheme");
            Long schemeId = schemeobj.getLong("id");
            DynamicObject org = billDynamicObj.getDynamicObject("reportentity");
            String billNumber = billDynamicObj.getString("billno");
            Long orgId = org.getLong("id");
            Long billId = billDynamicObj.getLong("id");
            FormTypeEnum formTypeEnumByBillType = templateColCfgService.getFormTypeEnumByBillType(billType);
            Map<String, Long> CVDMembIds = BgApplyBillUtils.getInstance().selectDVYOnBillObj(billDynamicObj);  //获取当前预算方案分配的维度Id
            SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(modelId, schemeId, CVDMembIds.get(SysDimensionEnum.Year.getNumber()), CVDMembIds.get(SysDimensionEnum.Version.getNumber()), CVDMembIds.get(SysDimensionEnum.DataType.getNumber()));
            Set<Long> tempIds = BgApplyBillUtils.getInstance().getTemplateByOrg(orgId, schemeId, modelId); //过滤当前组织结构下设置的模板
            Set<Long> notInitTemp = tempIds.stream().filter(id -> !allTemplateConfig.containsKey(id)).collect(Collectors.toSet());
            allDimValSetting = ReportVarUtil.getVarInfo(schemeAssignDimGroup);
            if (!notInitTemp.isEmpty()) {
                Map<Object, DynamicObject> templateObjs = BusinessDataServiceHelper.loadFromCache("eb_applytemplate",
                        new QFilter[]{new QFilter("id", "in", notInitTemp)});
                for (DynamicObject tempObj : templateObjs.values()) {
                    EntryTemplateConfig templateConfig = ApplyTemplateUtils.convertToBaseConfig(
                            tempObj, formTypeEnumByBillType, modelCacheHelper, allDimValSetting);
                    allTemplateConfig.put(tempObj.getLong("id"), templateConfig);
                }
            }
            List<ReportCheckRange> reportCheckRanges = new ArrayList<>(tempIds.size());
            MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
            multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
            multiExamineCheckRequest.setModelId(modelId);
            multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.APPLY_CHECK);
            multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
            multiExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.APPLY);
            multiExamineCheckRequest.setVarValues(allDimValSetting);
            multiExamineCheckRequest.setCartesian(true);
            String billTypes = "";
            DynamicObject queriedOne = null;
            boolean showsubtotal = false;
            // Only the first centralapprptentity row is read, so a main bill needs at least one
            // row; get(0) on an empty collection throws.
            if (billDynamicObj.getBoolean("ismainbill")) {
                DynamicObjectCollection centralapprptentity = billDynamicObj.getDynamicObjectCollection("centralapprptentity");
                String sumbillno = centralapprptentity.get(0).getString("sumbillno");
                // An empty sumbillno falls back to the row's reportbillno; that number is then
                // matched against billnumber of eb_bgapplybill.
                String billno = sumbillno.isEmpty() ? centralapprptentity.get(0).getString("reportbillno") : sumbillno;
                queriedOne = QueryServiceHelper.queryOne("eb_bgapplybill", "id", new QFilter[]{new QFilter("billnumber", "=", billno)});
                if (queriedOne == null) {
                    continue;
                }
                // The full bill is loaded by the id found above to read its billtype and
                // showsubtotal.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(queriedOne.getLong("id")), "eb_bgapplybill");
                billTypes = dynamicObject.getString("billtype");
                showsubtotal = dynamicObject.getBoolean("showsubtotal");
            }
            boolean isApplyBill = ApplyBillType.APPLY.getNumber().equals(billTypes);
            Map<String, EntryTemplateConfig> templateConfigMap = allTemplateConfig.values().stream().filter(config -> tempIds.contains(config.getTemplateID())).collect(Collectors.toMap(t -> t.getNumber(), t -> t));
            Map<String, List<Object[]>> allRowData = BgApplyBillUtils.getInstance().getAuditBillDataNew(centralAppShowInfo, billNumber, templateConfigMap, false, isApplyBill);
            for (Map.Entry<String, List<Object[]>> entry : allRowData.entrySet()) {
                //根据模板数据获取校验表的范围数据
                ReportCheckRange reportCheckRange = ApplyBillServiceHelper.getInstance()
                        .getReportCheckRang(entry.getValue(), templateConfigMap.get(entry.getKey()), modelId, CVDMembIds, billId, isApplyBill, isApplyBill && showsubtotal);
                if (reportCheckRange != null) {
                    reportCheckRanges.add(reportCheckRange);
                }
            }
            multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
            // isSubmit is false here, so the "no linked examine" tip is always shown when every
            // report is NoExamine and a view is present.
            if (!new CommitExaminCheck().batchCheckApplyExamine(multiExamineCheckRequest, formView, false)) {
                status = false;
            }
        }

        return status;
    }


    /**
     * Runs multiCheck and shows a notification when a view is given. Returns false only when some
     * report is not a pass and formView is not null; with a null view, even a failed check returns
     * true.
     */
    public boolean batchCheckApplyExamine(MultiExamineCheckRequest multiExamineCheckRequest, IFormView formView, Boolean isSubmit) {
        List<ExamineCheckReport> examineCheckReports = ExamineCheckServiceImpl.getInstance().multiCheck(multiExamineCheckRequest);
        //检查结果
        boolean result = examineCheckReports.stream().anyMatch(e -> !e.getExamineCheckResultEnum().isPass());
        if (result) {
            if (formView != null) {
                boolean match = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPass);
                boolean match1 = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPassCanAnnotation);
                // Failure priority is NoPass, then NoPassCanAnnotation, then OverRange; any other
                // failure shows no tip but still returns false.
                boolean match2 = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.OverRange);
                if (match) {
                    formView.showTipNotification(
                            ResManager.loadKDString("勾稽检查未通过。", "BgExamineCheckCommand_3", "epm-eb-formplugin"));
                } else if (match1) {
                    formView.showTipNotification(
                            ResManager.loadKDString("勾稽检查未通过，但可填写批注，请对未通过的报告填写批注说明。", "BgExamineCheckCommand_7", "epm-eb-formplugin"));
                } else if (match2) { //表模板不在允许范围提交
                    formView.showTipNotification(
                            ResManager.loadKDString("勾稽检查不通过（检查数据超出范围）。", "BgExamineCheckCommand_12", "epm-eb-formplugin"));
                }
                return false;
            }
        } else {
            boolean match = examineCheckReports.stream().anyMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPassIgnore);
            // With an empty report list allMatch is true, so this branch is taken and the tip is
            // shown only when isSubmit is false.
            boolean match1 = examineCheckReports.stream().allMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoExamine);
            // Unlike handleCheckReport, the annotation tip here needs every report to be
            // Annotation; a mix of Annotation and pass falls through to the success message.
            boolean match2 = examineCheckReports.stream().allMatch(e -> e.getExamineCheckResultEnum() == ExamineCheckResultEnum.Annotation);
            if (match) {
                if (formView != null) {
                    formView.showTipNotification(
                            ResManager.loadKDString("勾稽检查未通过(不影响提交)。", "BgExamineCheckCommand_6", "epm-eb-formplugin"));
                }
            } else if (match1) {
                // isSubmit is unboxed here, so a null value throws a NullPointerException when
                // this branch is reached.
                if (!isSubmit && formView != null) {
                    formView.showTipNotification(ResManager.loadKDString("没有关联上勾稽关系。", "BgExamineCheckCommand_13", "epm-eb-formplugin"));
                }
            } else if (match2 && formView != null) {
                formView.showTipNotification(ResManager.loadKDString("勾稽检查通过(批注通过)。", "BgExamineCheckCommand_14", "epm-eb-formplugin"));
            } else if (formView != null) {
                formView.showSuccessNotification(
                        ResManager.loadKDString("勾稽检查已通过。", "BgExamineCheckCommand_2", "epm-eb-formplugin"));
            }

        }

        return true;
    }


    /**
     * Opens the eb_examine_result form as a modal child of formView, carrying the reports as JSON
     * plus context for the plugin that started the check; nothing opens when the page cache marks
     * the source as excel.
     */
    public void showExamineResult(ExamineExecTypeEnum execTypeEnum, IFormPlugin formPlugin, IFormView formView, List<ExamineCheckReport> examineCheckReports) {
        String sourceFrom = formView.getPageCache().get("sourceFrom");
        if ("excel".equals(sourceFrom)) { //表格中批号提交后检查结果不提示
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("examineCheckReport", SerializationUtils.toJsonString(examineCheckReports));

        // 设置发起检查的按钮
        if (ExamineExecTypeEnum.Commit == execTypeEnum) {
            formShowParameter.setCustomParam("key", "commit");
        } else if (ExamineExecTypeEnum.CheckInList == execTypeEnum) {
            formShowParameter.setCustomParam("key", "checkinlist");
        }

        // Context depends on the plugin type: the preparation list passes its scheme id (when not
        // null) and model, the task execute plugin passes the current_taskp cache value and model,
        // the approve bill list and submit range plugins pass only the model.
        if (formPlugin instanceof ReportPreparationListPlugin) {
            Long schemeId = ((ReportPreparationListPlugin) formPlugin).getSchemeId();
            if (schemeId != null) {
                formShowParameter.setCustomParam("schemeOrTaskId", schemeId.toString());
            }
            formShowParameter.setCustomParam("model", ((ReportPreparationListPlugin) formPlugin).getModelId());
        } else if (formPlugin instanceof BgTaskExecutePlugin) {
            String taskId = formView.getPageCache().get("current_taskp");
            formShowParameter.setCustomParam("schemeOrTaskId", taskId);
            formShowParameter.setCustomParam("model", ((BgTaskExecutePlugin) formPlugin).getModelId());
        } else if (formPlugin instanceof ApproveBillListPlugin) {
            formShowParameter.setCustomParam("model", ((ApproveBillListPlugin) formPlugin).getModelId());
        } else if (formPlugin instanceof ReportSubmitRangePlugin) {
            formShowParameter.setCustomParam("model", ((ReportSubmitRangePlugin) formPlugin).getModelId());
        }

        // The cached ReportOrTaskPojo JSON is forwarded as is when it is not blank, under the
        // class name as key.
        String reportOrTaskPojoJsonString = CacheUtils.get(formView.getPageCache(), ReportOrTaskPojo.class.getName());
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
            formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
        }
        formShowParameter.setFormId("eb_examine_result");
        formShowParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setParentPageId(formView.getPageId());
        // The child page id is the parent page id plus the form id, so each parent page always
        // derives the same id for its result form.
        formShowParameter.setPageId(formView.getPageId() + "eb_examine_result");
        // Closing the form calls back the starting plugin with action id examineCheckResult.
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "examineCheckResult"));
        formView.showForm(formShowParameter);
    }

}
