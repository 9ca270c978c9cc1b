/*
 * Runs an examine check on the report open in a budget task page and shows the outcome to the
 * user. doExecute hands off to checkCurReportExamine, which needs a saved report id in the page
 * cache. It builds a single-check request and asks getReportCheckRange for the dimension members
 * to check. replacePageDim first pins the page dimensions to the report instance's organization,
 * period, data type and version. Fixed templates get one check range per area, narrowed by
 * floating members, while other templates get a single range over all dimension members. The
 * result chooses the notification and the view's return data, and a page-cache key records whether
 * a check report came back.
 */
package kd.epm.eb.formplugin.task.command;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.business.utils.FixReportUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineReportUnique;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

public class BgExamineCheckCommand extends BgTaskExecuteCommand implements MainPage {
    private static final Log log = LogFactory.getLog(BgExamineCheckCommand.class);
    /**
     * Page dimensions that replacePageDim overrides with values from the report instance; any
     * other page dimension keeps the members the spread manager reports.
     */
    private static final Set<String> replaceDimSets = Sets.newHashSet("Entity", "BudgetPeriod", "DataType", "Version");

    /**
     * Compared case-insensitively with "examine_check" and "examine_remark": only those keys show
     * the "no related examine rule" tips when the check service returns no report.
     */
    private String key;
    public BgExamineCheckCommand(String key) {
        this.key = key;
    }

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        checkCurReportExamine(formPlugin);
    }

    private void checkCurReportExamine(IBgTaskExecutePlugin formPlugin){
        // The report must be saved first; without a stored id the user gets a tip and nothing is
        // checked or deleted.
        String curReportId = pageCache.get("current_report_id");
        if (StringUtils.isBlank(curReportId)) {
            formView.showTipNotification(ResManager.loadKDString("请先保存报表后，再进行勾稽检查。", "BgExamineCheckCommand_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Cleared before every run, so a flag left by an earlier run does not survive a run that
        // returns early or gets no check report; it is set again only when a report comes back.
        formView.getPageCache().remove("reportExamineCheck_hasCheckReport");
        // 勾稽检查
        SingleExamineCheckRequest singleExamineCheckRequest = new SingleExamineCheckRequest();
        singleExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        singleExamineCheckRequest.setModelId(formPlugin.getModelId());
        singleExamineCheckRequest.setTriggerEvent(TriggerEventEnum.PREPARING_CHECK);
        AbstractReportPlugin reportProcessPlugin = formPlugin.getReportProcessPlugin();
        // Report variable values feed both the range builder and the request, so member numbers
        // written as variables resolve the same way in both.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(reportProcessPlugin.getProcessType(),
                formPlugin.getModelId(), reportProcessPlugin.getTaskProcessId(), "1");

        ReportCheckRangeRequest reportCheckRangeRequest = new ReportCheckRangeRequest();
        reportCheckRangeRequest.setModel(formPlugin.getModelId());
        List<SchemeOrTaskReqeust> reportList = new ArrayList<>(16);
        List<Long> reportIds = new ArrayList<>(16);
        reportIds.add(reportProcessPlugin.getProcessId());

        SchemeOrTaskReqeust schemeOrTaskReqeust = new SchemeOrTaskReqeust();
        schemeOrTaskReqeust.setReportProcessId(reportIds);
        ProcessTypeEnum processTypeEnum = ProcessTypeEnum.getProcessTypeByNumber(reportProcessPlugin.getProcessType());
        schemeOrTaskReqeust.setReportProcessType(processTypeEnum.getIndex());
        schemeOrTaskReqeust.setTaskProcessId(reportProcessPlugin.getTaskProcessId());
        reportList.add(schemeOrTaskReqeust);
        reportCheckRangeRequest.setReportList(reportList);

        // A null range means nothing is left to check, for example a fixed template whose areas
        // were all skipped.
        ReportCheckRange reportCheckRange = getReportCheckRange(formPlugin,varValues);
        // 报表为空时给出提示
        if (null == reportCheckRange) {
            //清除报表之前的校验数据
            ExamineReportUnique examineReportUnique = new ExamineReportUnique();
            // Stale check results for this report process are deleted before the "report empty"
            // tip, so earlier outcomes are not shown for a report that now has nothing to check.
            examineReportUnique.setReportProcessId(formPlugin.getReportProcessPlugin().getProcessId());
            ExamineCheckReportServiceImpl.getInstance().deleteCheckReport(Lists.newArrayList(examineReportUnique), null);

            formView.showTipNotification(ResManager.loadKDString("报表为空。", "CommitCommand_18", "epm-eb-formplugin", new Object[0]));

            return;
        }
        // Cartesian mode is set on every range handed to the service; the member sets per
        // dimension are combined by the service, not listed cell by cell here.
        reportCheckRange.setCartesian(true);
        singleExamineCheckRequest.setReportCheckRange(reportCheckRange);
        // Any process type other than REPORT is treated as TASK.
        if (ProcessTypeEnum.REPORT.getNumber().equals(reportProcessPlugin.getProcessType())) {
            singleExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.REPORT);
        } else {
            singleExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.TASK);
        }
        singleExamineCheckRequest.setVarValues(varValues);
        // Default return data is true; the null-report path and the NoExamine case never overwrite
        // it, so callers see those as passing.
        formView.setReturnData(true);
        log.info("abc examine BgExamineCheckCommand check start:" + System.currentTimeMillis());
        log.info("reportExamineCheck:" + formPlugin.getModelId() + SerializationUtils.toJsonString(reportCheckRange));
        // The call is synchronous; its null return means no examine relation matched the range,
        // which is distinct from any result enum value.
        ExamineCheckReport examineCheckReport = ExamineCheckServiceImpl.getInstance().singleCheck(singleExamineCheckRequest);
        if (examineCheckReport == null) {
            // 点击按钮才弹
            if ("examine_check".equalsIgnoreCase(key) || "examine_remark".equalsIgnoreCase(key)) {
                //给出未检测的提示信息
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(formPlugin.getReportProcessPlugin().getProcessId(),
                        "eb_reportprocess");
                // A "true" value in the page cache suppresses both "not checked" tips.
                String hideExamineTip = formPlugin.getView().getPageCache().get("hideUnExamineTip");
                // A read-only report process only gets told that nothing was checked; an editable
                // one is also told it can be submitted directly.
                if (BgTaskStateEnum.READONLY.getNumber().equals(dynamicObject.getString("status"))) {
                    if (!"true".equals(hideExamineTip)){
                        formView.showTipNotification(ResManager.loadKDString("未检测关联的勾稽关系。", "BgExamineCheckCommand_8", "epm-eb-formplugin", new Object[0]));
                    }
                } else {
                    if (!"true".equals(hideExamineTip)){
                        formView.showTipNotification(ResManager.loadKDString("未检测关联的勾稽关系，无需检查，可直接提交。", "BgExamineCheckCommand_9", "epm-eb-formplugin", new Object[0]));
                    }
                }
            }
        } else {
            // Marks for later steps on this page that the check produced a report, whatever the
            // result.
            formView.getPageCache().put("reportExamineCheck_hasCheckReport","ture");
            // The source decides whether the extra excel-specific hints are shown in the failing
            // cases.
            String sourceFrom = pageCache.get("sourceFrom");
            switch (examineCheckReport.getExamineCheckResultEnum()) {
                // NoExamine shows the enum's own description and leaves the return data at its
                // default.
                case NoExamine:
                    formView.showTipNotification(ExamineCheckResultEnum.NoExamine.getDescription().loadKDString());
                    break;
                case Pass:
                    formView.showSuccessNotification(ResManager.loadKDString("勾稽检查已通过。", "BgExamineCheckCommand_2", "epm-eb-formplugin", new Object[0]));
                    formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
                    break;
                case Annotation:
                    formView.showSuccessNotification(ResManager.loadKDString("勾稽检查通过(批注通过)。", "BgExamineCheckCommand_11", "epm-eb-formplugin", new Object[0]));
                    formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
                    break;
                // No break follows, so NoPassIgnore also runs the NoPassCanAnnotation branch: with
                // source "excel" the user sees both excel hints and then the generic failure tip,
                // and the return data becomes the enum's isPass value.
                case NoPassIgnore:
                    //excel来源，提示忽略
                    if( "excel".equals(sourceFrom)){
                        formView.showTipNotification(ResManager.loadKDString("勾稽检查未通过(不影响提交)。", "BgExamineCheckCommand_6", "epm-eb-formplugin", new Object[0]));
                    }
                case NoPassCanAnnotation:
                    //excel来源，提示填写批注
                    if("excel".equals(sourceFrom)){
                        formView.showTipNotification(ResManager.loadKDString("勾稽检查未通过，但可填写批注，请对未通过的报告填写批注说明。", "BgExamineCheckCommand_7", "epm-eb-formplugin", new Object[0]));
                    }
                    formView.showTipNotification(ResManager.loadKDString("勾稽检查未通过。", "BgExamineCheckCommand_3", "epm-eb-formplugin", new Object[0]));
                    formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
                    break;
                case NoPass:
                    formView.showTipNotification(ResManager.loadKDString("勾稽检查未通过。", "BgExamineCheckCommand_3", "epm-eb-formplugin", new Object[0]));
                    formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
                    break;
                // Out-of-range data gets its own message; the return data still comes from the
                // enum's isPass.
                case OverRange:
                    formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过（检查数据超出范围）。", "BgExamineCheckCommand_12", "epm-eb-formplugin", new Object[0]));
                    formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
                    break;
            }
        }
        log.info("abc examine BgExamineCheckCommand check end:" + (System.currentTimeMillis()));
    }

    /**
     * Builds the check range from the live spread state, the template and the report instance;
     * returns null when no area yields a range, and throws when the report instance cannot be
     * loaded.
     */
    private ReportCheckRange getReportCheckRange(IBgTaskExecutePlugin formPlugin, Map<String, Map<String, String>> varValues){
        IModelCacheHelper modelCache = this.formPlugin.getReportProcessPlugin().getModelCacheHelper();
        IEbSpreadManager spreadManager = this.formPlugin.getReportProcessPlugin().getSpreadManager();
        Map<String,Long> dimensionViews = spreadManager.getDimemsionViews();
        //普通表、浮动表，用这个
        Map<String, Set<String>> allDimMems = spreadManager.getAlldimensionWithMembers();
        List<CheckRange> mapList = new ArrayList<>(16);

        ITemplateModel templateModel = this.formPlugin.getReportProcessPlugin().getTemplateModel();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        // Dimension views are initialised from the dataset before the dataset's dimension list is
        // read and before area view ids are looked up below.
        templateModel.initDimensionViewsFromDataSet();
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.formPlugin.getModelId());
        Long processId = formPlugin.getReportProcessPlugin().getProcessId();
        // From here on allDimMems holds the report instance's organization, period, data type and
        // version wherever those are page dimensions.
        allDimMems = replacePageDim(modelCache,allDimMems,templateModel,processId);

        //获取页面维度默认值
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        // Each page dimension maps to its (possibly replaced) members, or to null when allDimMems
        // lacks it; this is the page context for resolving the template scope.
        Map<String, Collection<String>> pageDims = new HashMap<>(pagemembentry.size());
        for (IPageDimensionEntry pageDimensionEntry : pagemembentry) {
            String number = pageDimensionEntry.getDimension().getNumber();
            pageDims.put(number, allDimMems.get(number));
        }

        String entityViewId = this.formPlugin.getReportProcessPlugin().getCurrentEntityViewId();
        String entityNumber = this.formPlugin.getReportProcessPlugin().getCurrentEntityNumber();
        String entityLongNumber = this.formPlugin.getReportProcessPlugin().getCurrentEntityLongNumber();
        FixReportUtils fixReportUtils = new FixReportUtils();
        fixReportUtils.setCurrentOrgNumber(entityNumber);
        fixReportUtils.setCurrentOrgLongNumber(entityLongNumber);
        // floatMemberMap holds, per dimension, the members the template scope allows for the
        // current organization; it is used below to narrow areas that float at the page or above.
        Map<String, Set<String>> floatMemberMap = fixReportUtils.getMemberByTemplateScope(null, templateModel, memberPropCache, pageDims, varValues, Boolean.TRUE);
        // 仅过滤组织
        Set<String> entityNumberSet = new HashSet<>(16);
        // The current organization is looked up in its entity view, and its getAllMembers numbers
        // limit which floating relations are added.
        Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(entityViewId), entityNumber);
        entityNumberSet.addAll(orgMember.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));

        // Relations are keyed by area range for fixed templates; ordinary templates use the
        // "dynamic" key.
        Map<String,List<ReportRelation>> reportRelationMap = templateModel.getReportRelationList(this.formPlugin.getModelId(),memberPropCache,varValues);
        // 固定表或其他 增加浮动表成员
        if (templateModel instanceof FixTemplateModel) {
            FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;

            // Floating-area relations are added into reportRelationMap in place, restricted to
            // entityNumberSet, so the per-area lookups below include them.
            fixReportUtils.addFloatRelationList(null, fixTemplateModel, reportRelationMap, entityNumberSet);
            // 遍历所有的浮动表维度
            for (IMultiAreaSetting multiAreaSetting : fixTemplateModel.getAreaRanges()) {
                // The area's start cell is the key used to fetch its row and column members and
                // its dimension view ids.
                String areaIndex = multiAreaSetting.getAreaRangeStart();
                // 当前多区域详细维度
                Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(allDimMems.size());

                Map<String, Collection<kd.epm.eb.common.model.Member>> areaRowColMembers = fixTemplateModel.retrieveRowColMembersWithScope(areaIndex);
                // An area with no row or column members adds no check range.
                if (MapUtils.isEmpty(areaRowColMembers)) {
                    continue;
                }
                for (Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> entry : areaRowColMembers.entrySet()) {
                    Set<String> areaMembers = new HashSet<>(16);
                    for (kd.epm.eb.common.model.Member member : entry.getValue()) {
                        // Variable placeholders in a member number are resolved to a real number
                        // before lookup.
                        String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), entry.getKey(), varValues);
                        // A member with range ONLY contributes just its own number; any other
                        // range is expanded through the model cache using the view bound to this
                        // dimension in this area.
                        if (RangeEnum.ONLY.getIndex() != member.getRange()) {
                            Long dimensionViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetId, entry.getKey(), areaIndex);
                            List<Member> cacheMems = modelCache.getMember(entry.getKey(), dimensionViewId, realDimByVar, member.getRange());
                            // A range that the cache cannot resolve adds nothing for that member,
                            // and the loop moves on to the next one.
                            if (cacheMems == null) {
                                continue;
                            }
                            areaMembers.addAll(cacheMems.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                        } else {
                            areaMembers.add(realDimByVar);
                        }
                    }
                    areaMemberMap.put(entry.getKey(), areaMembers);
                }

                // 浮动方向在滤页或上面才过滤
                if (multiAreaSetting.getFloatOnWhere() == 0) {

                    // 浮动成员为空，不检查此多区域内返回空数据
                    if (MapUtils.isEmpty(floatMemberMap)) {
                        continue;
                    }

                    // 浮动成员和区域取交集，为空则不检查
                    boolean hasEmpty = false;
                    // Each area dimension is intersected in place with the floating members of the
                    // same dimension; dimensions absent from floatMemberMap stay as they are. For
                    // example Account {A, B, C} with floating {B, D} becomes {B}, but with
                    // floating {D} it becomes empty and the whole area is skipped.
                    for (Map.Entry<String, Set<String>> dim : areaMemberMap.entrySet()) {
                        Set<String> floatMembers = floatMemberMap.get(dim.getKey());
                        Set<String> memNumbers = dim.getValue();
                        if (floatMembers == null) {
                            continue;
                        }
                        memNumbers.retainAll(floatMembers);
                        if (memNumbers.isEmpty()) {
                            hasEmpty = true;
                            break;
                        }
                    }
                    if (hasEmpty) {
                        continue;
                    }
                }

                // 补全维度(calc不能少维度)
                for (Dimension dimension : dimensionList) {
                    String dimNumber = dimension.getNumber();
                    if (areaMemberMap.containsKey(dimNumber)) {
                        continue;
                    }
                    areaMemberMap.put(dimNumber, allDimMems.get(dimNumber) == null ? new HashSet<>(16) : allDimMems.get(dimNumber));
                }

                // The relation list comes from the area's full range key, not the start cell used
                // above; it is null when no relation is keyed to that range.
                mapList.add(new CheckRange(1, dimensionViews, areaMemberMap, reportRelationMap.get(multiAreaSetting.getAreaRange())));
            }
        } else {
            // 普通表
            mapList.add(new CheckRange(1, dimensionViews, allDimMems, reportRelationMap.get("dynamic")));
        }

        // Empty when the fixed template has no areas or every area was skipped; the caller then
        // clears old results and reports an empty report.
        if (mapList.isEmpty()) {
            return null;
        }
        AtomicInteger i = new AtomicInteger();
        // Sequence numbers replace the constant passed at construction, so ranges get 0, 1, 2 … in
        // list order.
        mapList.forEach(e -> e.setSeq(i.getAndIncrement()));

        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcess(Lists.newArrayList(processId));
        if (CollectionUtils.isEmpty(reportProcessList)) {
            // The current period is read from the report instance, so a missing instance stops the
            // check with a business exception.
            throw new KDBizException(ResManager.loadKDString("报表实例不存在。", "ExportCommand_22", "epm-eb-formplugin", new Object[0]));
        }
        ReportCheckRange reportCheckRange = new ReportCheckRange();
        reportCheckRange.setDatasetId(templateModel.getTemplateBaseInfo().getDatasetID());
        reportCheckRange.setTemplateId(templateModel.getTemplateBaseInfo().getId());
        reportCheckRange.setReportProcessId(formPlugin.getReportProcessPlugin().getProcessId());
        reportCheckRange.setCheckRangeList(mapList);
        reportCheckRange.setBizModelId(templateModel.getTemplateBaseInfo().getBizModel());
        reportCheckRange.setCurrPeriodId(reportProcessList.get(0).getPeriodId());
        reportCheckRange.setDimRelList(templateModel.getTemplateBaseInfo().getDimRelations());
        // The relation map is derived from the template's dimension relations within the business
        // model, so the biz model id must be set first.
        reportCheckRange.setDimRelMap(DimensionRelationUtils.getRelationMap(this.formPlugin.getModelId(),reportCheckRange.getBizModelId(),reportCheckRange.getDimRelList()));
        // The range is narrowed in place by the approval bill id found on the page before it is
        // returned.
        ApproveUtils.getInstance().filterExamineRangeByCentralBill(reportCheckRange,ApproveBillHelper.getAppBillIdFromPage(formView),modelCache);
        return reportCheckRange;

    }

    /**
     * 用报表实例的组织、期间、数据类型、版本替换allDimMems 中的页面维度
     */
    private Map<String, Set<String>> replacePageDim(IModelCacheHelper modelCache, Map<String, Set<String>> allDimMems, ITemplateModel templateModel, Long processId) {
        // The report instance is loaded again here; without it, or without page dimensions, the
        // map is returned untouched.
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcess(Lists.newArrayList(processId));

        ReportProcess reportProcess = null;
        if (CollectionUtils.isNotEmpty(reportProcessList)) {
            reportProcess = reportProcessList.get(0);
        }
        List<IPageDimensionEntry> pageMems = templateModel.getPagemembentry();
        if (reportProcess == null || CollectionUtils.isEmpty(pageMems)) {
            return allDimMems;
        }
        // A new map is built, so the caller's allDimMems is never modified; its value sets are
        // reused as they are.
        Map<String, Set<String>> newDimMembers = Maps.newHashMapWithExpectedSize(allDimMems.size());
        for (IPageDimensionEntry pageMem : pageMems) {
            String dimNumber = pageMem.getDimension().getNumber();
            // Page dimensions outside replaceDimSets are not replaced here; they are copied over
            // from allDimMems after the loop.
            if (!replaceDimSets.contains(dimNumber)) {
                continue;
            }

            switch (dimNumber) {
                case "Entity":
                    // 1、组织
                    Map<String, Long> dimensionView = templateModel.getDimemsionViews();
                    Long viewId = dimensionView.get(SysDimensionEnum.Entity.getNumber());
                    Long entityId = reportProcess.getEntityId();
                    // The organization member is resolved by id in the template's Entity view, and
                    // only its own number is kept because the range is ONLY.
                    Member member = modelCache.getMember(dimNumber, viewId, entityId);
                    Set<String> members = modelCache.getMember(dimNumber, viewId, member.getNumber(), RangeEnum.ONLY.getIndex()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                    newDimMembers.put(dimNumber, members);
                    break;
                case "BudgetPeriod":
                    // 2、期间
                    Long periodId = reportProcess.getPeriodId();
                    // Period, data type and version are looked up in view 0; the period is
                    // expanded with the ALL range, while data type and version keep a single
                    // number.
                    member = modelCache.getMember(dimNumber, 0L, periodId);
                    members = modelCache.getMember(dimNumber, 0L, member.getNumber(), RangeEnum.ALL.getIndex()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                    newDimMembers.put(dimNumber, members);
                    break;
                case "DataType":
                    // 3、数据类型
                    Long dataTypeId = reportProcess.getDataTypeId();
                    member = modelCache.getMember(dimNumber, 0L, dataTypeId);
                    newDimMembers.put(dimNumber, Sets.newHashSet(member.getNumber()));
                    break;
                case "Version":
                    // 4、版本
                    Long versionId = reportProcess.getVersionId();
                    member = modelCache.getMember(dimNumber, 0L, versionId);
                    newDimMembers.put(dimNumber, Sets.newHashSet(member.getNumber()));
                    break;
            }
        }
        // No replaced dimension means the original map is returned, so callers get the same
        // instance.
        if (newDimMembers.isEmpty()) {
            return allDimMems;
        }

        // Replaced dimensions win; every other dimension keeps its original member set. For
        // example page dimensions Entity and Account with allDimMems {Entity: {E1, E2}, Account:
        // {A}} give {Entity: {instance org}, Account: {A}}.
        allDimMems.forEach((dimKey, memNumbers) -> {
            if (!newDimMembers.containsKey(dimKey)) {
                newDimMembers.put(dimKey, memNumbers);
            }
        });
        return newDimMembers;
    }
}
