/*
 * Opens a budget report instance (an eb_reportprocess record) in a new main tab, either as a task
 * execution form or as a report preparation form. Every openReoprt overload funnels into the
 * five-argument version. That version loads the instance and works out which task or scheme
 * references it, possibly rewriting the pojo's source id and type along the way. It then lets
 * setFormId pick the form and run the permission checks, fills the custom parameters and shows the
 * form. checkUserHasOrgPerm with getHasOrgPerm, and checkDispatchUser, are the permission helpers
 * behind setFormId; checkDispatchUserByRole is a standalone public check built on the same
 * supervisor/executor query.
 */
package kd.epm.eb.formplugin.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.templateperm.TemplatePermCheckHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

public class ReportOpenUtil {

    private static Log log = LogFactory.getLog(ReportOpenUtil.class);

    /**
     * Convenience overload with no dimension map and no open-source parameter; both reach the full
     * version as null.
     */
    public static String  openReoprt(IFormView view, ReportProcessPojo pojo){

        return openReoprt(view, pojo, null, null);
    }

    public static String openReoprt(IFormView view, ReportProcessPojo pojo, String openSourceParam) {
        return openReoprt(view, pojo, null, openSourceParam);
    }

    public static String openReoprt(IFormView view, ReportProcessPojo pojo,
                                    Map<String, String> dimensionAndMemberNumberMap) {
        return openReoprt(view, pojo, dimensionAndMemberNumberMap, null);
    }

    public static String openReoprt(IFormView view, ReportProcessPojo pojo,
                                    Map<String, String> dimensionAndMemberNumberMap, String openSourceParam) {
        return openReoprt(view, pojo, dimensionAndMemberNumberMap, openSourceParam, null);
    }

    /**
     * Returns the page id given to the opened form, or null when view or pojo is null or when
     * setFormId refuses the process type. Throws KDBizException when the instance is gone, has no
     * quotes, has no usable source, or fails a permission check. The pojo passed in is mutated:
     * its source id and type may be replaced before the form opens.
     */
    public static String openReoprt(IFormView view, ReportProcessPojo pojo,
                                    Map<String, String> dimensionAndMemberNumberMap, String openSourceParam,String floatRows) {

        if (view == null || pojo == null) {
            log.error("view :{}  ,pojo:{}", view, pojo);
            return null;
        }

        log.info("pojo :{} , dimensionAndMemberNumberMap:{}"
                , JSONObject.toJSONString(pojo)
                , dimensionAndMemberNumberMap);

        DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingle(pojo.getReportProcessIdLong(), "eb_reportprocess");

        // The pojo's type string is dereferenced here, so it must be set before the call.
        // isFromTask can still flip below when the source falls back to the other process type.
        boolean isFromTask = pojo.getReportProcessTypeString().equals(ProcessTypeEnum.TASK.getNumber());

        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例数据不存在，请检查是否已删除。", "ReportOpenUtil_1",
                    "epm-eb-formplugin", new Object[0]));
        }

        long modelId = dynamicObject.getLong("model.id");

        // Quotes are grouped by process type; each set holds the references to this instance from
        // tasks (TASK) or schemes (REPORT). A null map means no source at all.
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes = ReportProcessQuoteService.getInstance()
                .getReportProcessQuote(dynamicObject.getLong("id"),modelId);
        if (quotes == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例来源未找到，无法打开报表。", "BgTaskExecutePlugin_85",
                    "epm-eb-formplugin", new Object[0]));
        }

        // Task branch: keep the pojo's task id if some TASK quote carries the same id. Otherwise
        // take the first quote of the set, which is arbitrary when there are several.
        if (isFromTask){
            boolean findQuote = true;

            // 打开的是任务
            Set<ReportProcessQuote> reportProcessQuotes = quotes.get(ProcessTypeEnum.TASK);

            if (CollectionUtils.isEmpty(reportProcessQuotes)){
                findQuote = false;
            }

            if (findQuote){
                Optional<ReportProcessQuote> first = reportProcessQuotes.stream()
                        .filter(x -> x.getReportOrTaskIdLong().equals(pojo.getReportOrTaskIdLong()))
                        .findFirst();
                // Example: the pojo asks for task 5 but the quotes hold tasks 7 and 9; no match,
                // so the pojo is switched to whichever of 7 or 9 the set yields first.
                if (!first.isPresent()){
                    ReportProcessQuote next = reportProcessQuotes.iterator().next();
                    pojo.setReportOrTaskIdLong(next.getReportOrTaskIdLong());
                }
            } else {
                // No TASK quotes: fall back to a scheme reference, using the quote's sourceId as
                // the scheme id and retyping the pojo as REPORT so later steps treat it as a
                // scheme.
                log.info("没有找到任务找编制方案看能否找到引用");
                // 没有找到任务找编制方案看能否找到引用
                reportProcessQuotes = quotes.get(ProcessTypeEnum.REPORT);
                if (!CollectionUtils.isEmpty(reportProcessQuotes)){
                    ReportProcessQuote next = reportProcessQuotes.iterator().next();
                    pojo.setReportOrTaskIdLong(next.getSourceId());
                    pojo.setReportProcessTypeString(ProcessTypeEnum.REPORT.getNumber());
                    isFromTask = false;
                    findQuote = true;
                }
            }

            if (!findQuote){
                throw new KDBizException(ResManager.loadKDString("报表实例来源未找到，无法打开报表。",
                        "BgTaskExecutePlugin_85", "epm-eb-formplugin", new Object[0]));
            }

        } else {
            // Scheme branch: the pojo's scheme id is kept only if one of this model's
            // eb_schemeassign rows for that scheme appears as sourceId2 in some REPORT quote.
            // Otherwise the first quote's sourceId replaces it.
            boolean findQuote = true;
            // 编制方案
            Set<ReportProcessQuote> reportProcessQuotes = quotes.get(ProcessTypeEnum.REPORT);

            if (CollectionUtils.isEmpty(reportProcessQuotes)){
                findQuote = false;
            }

            if (findQuote){

                QFilter qFilter = new QFilter("model", "=",modelId);
                qFilter.and("scheme", "=", pojo.getReportOrTaskIdLong());
                DynamicObjectCollection id = QueryServiceHelper
                        .query("eb_schemeassign", "id", new QFilter[]{qFilter});

                // No assignment rows for the requested scheme is not an error; the first REPORT
                // quote's scheme is used instead (the else branch below).
                if (CollectionUtils.isEmpty(id)) {
                    findQuote = false;
                }

                if (findQuote){
                    Set<Long> idSet = id.stream()
                            .map(x -> x.getLong("id"))
                            .collect(Collectors.toSet());

                    Optional<ReportProcessQuote> first = reportProcessQuotes.stream()
                            .filter(x -> idSet.contains(x.getSourceId2()))
                            .findFirst();
                    if (!first.isPresent()){
                        ReportProcessQuote next = reportProcessQuotes.iterator().next();
                        pojo.setReportOrTaskIdLong(next.getSourceId());
                    }
                } else {
                    ReportProcessQuote next = reportProcessQuotes.iterator().next();
                    pojo.setReportOrTaskIdLong(next.getSourceId());
                    findQuote=true;
                }

            } else {
                // 换成找任务
                reportProcessQuotes = quotes.get(ProcessTypeEnum.TASK);
                // No REPORT quotes: fall back to a task reference and retype the pojo as TASK,
                // mirroring the task branch's fallback.
                log.info("没有找到方案找任务看能否找到引用");

                if (!CollectionUtils.isEmpty(reportProcessQuotes)){
                    ReportProcessQuote next = reportProcessQuotes.iterator().next();
                    pojo.setReportOrTaskIdLong(next.getReportOrTaskIdLong());
                    pojo.setReportProcessTypeString(ProcessTypeEnum.TASK.getNumber());
                    isFromTask = true;
                    findQuote = true;
                }

            }

            if (!findQuote){
                throw new KDBizException(ResManager.loadKDString("报表实例来源未找到，无法打开报表。",
                        "BgTaskExecutePlugin_85", "epm-eb-formplugin", new Object[0]));
            }

        }

        // setFormId must run after source resolution because it reads the possibly rewritten type
        // and id from the pojo.
        FormShowParameter formShowParameter = new FormShowParameter();

        // A true result means the type was empty or unknown; nothing is shown and null is
        // returned, without an exception.
        if (setFormId(modelId,pojo, dynamicObject, formShowParameter)){
            return null;
        }
        // 设置自定义参数
        formShowParameter.setCustomParam("modelid", modelId);
        formShowParameter.setCustomParam("tabkey", "tab_myreport");
        formShowParameter.setCustomParam("relationGraph", "1");
        formShowParameter.setCustomParam("model", String.valueOf(modelId));
        formShowParameter.setCustomParam("openSourceParam", openSourceParam);

        // The float-row key is suffixed with the process id, so several instances can carry their
        // own float rows.
        if (floatRows!=null){
            formShowParameter.setCustomParam("reportfloatrows"+pojo.getReportProcessIdLong(),floatRows);
        }

        // For tasks, every eb_taskprocess id matching the task, the instance's org and its
        // template is passed as a JSON list, so an empty list is possible.
        if (isFromTask) {
            QFilter qFilter = new QFilter("task", "=", pojo.getReportOrTaskIdLong());
            qFilter.and("org", "=", dynamicObject.getLong("entity.id"));
            qFilter.and("template", "=", dynamicObject.getLong("template.id"));

            DynamicObjectCollection id = QueryServiceHelper.query("eb_taskprocess", "id", qFilter.toArray());

            List<Long> id1 = id.stream().map(x -> x.getLong("id")).collect(Collectors.toList());

            formShowParameter.setCustomParam("taskProcessIds", SerializationUtils.toJsonString(id1));
            formShowParameter.setCustomParam("orgid", String.valueOf(dynamicObject.getLong("entity.id")));


            // A template on the pojo overrides the instance's own template id.
            if (pojo.getTemplatePojo()!=null){
                formShowParameter
                        .setCustomParam("templateId", String.valueOf(pojo.getTemplatePojo().getTemplateIdLong()));
            }else {
                formShowParameter.setCustomParam("templateId", String.valueOf(dynamicObject.getLong("template.id")));
            }

            // 任务抬头设置
            formShowParameter.setCaption(
                    ResManager.loadKDString("我执行的任务", "ReportOpenUtil_5", "epm-eb-formplugin", new Object[0]));
        } else {
            formShowParameter.setCustomParam("source", pojo.getReportOrTaskIdLong());
            // 编制方案设置
            formShowParameter.setCaption(
                    ResManager.loadKDString("报表编制列表", "ReportOpenUtil_6", "epm-eb-formplugin", new Object[0]));
        }

        String pageKeyString;
        // With a dimension map the page id is deterministic: view page id, map hash code and
        // process id concatenated as text, e.g. "p1" + 7 + 42 gives "p1742", so reopening the same
        // map and instance from one view reuses the page. Without a map, the current time is
        // appended so each open gets a fresh page.
        if (dimensionAndMemberNumberMap != null) {
            formShowParameter.setCustomParam("relationGraphMemberMap",
                    SerializationUtils.toJsonString(dimensionAndMemberNumberMap));

            // 同样关系图，在不同个页面打开时，防止打开的是 同一个report，导致pageid一摸一样，从而互相影响
            pageKeyString = view.getPageId() + dimensionAndMemberNumberMap.hashCode()
                    + pojo.getReportProcessIdLong();
            formShowParameter.setPageId(pageKeyString);
        } else {
            Long reportProcessIdLong = pojo.getReportProcessIdLong();
            pageKeyString = view.getPageId() + reportProcessIdLong + System.currentTimeMillis();
            formShowParameter.setPageId(pageKeyString);
        }

        formShowParameter.setCustomParam("BILL_ORGID", dynamicObject.getLong("entity.id"));
        formShowParameter.setCustomParam("BILL_PROCESSID",
                SerializationUtils.toJsonString(Collections.singletonList(pojo.getReportProcessIdLong())));
        // Always opens as a new tab of the main page; the page id set above decides whether the
        // platform treats it as an existing page.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(formShowParameter);
        return pageKeyString;
    }


    /**
     * Returns true to mean "do not open" (empty or unknown type) and false after setting the form
     * id. REPORT opens bgm_rptpreparation after checking scheme assignments, template permission
     * and org permission. TASK opens eb_executetask after checking task processes and the current
     * user's executor/supervisor role. Any failed check throws instead of returning.
     */
    private static boolean setFormId(Long modelId,ReportProcessPojo pojo, DynamicObject dynamicObject, FormShowParameter formShowParameter) {
        String formId ;
        long templateid = dynamicObject.getLong("template.id");
        long entityId = dynamicObject.getLong("entity.id");
        Long userId = getUserId();

        String reportProcessTypeString = pojo.getReportProcessTypeString();
        if (StringUtils.isEmpty(reportProcessTypeString)){
            log.error("报表类型为空");
            return true;
        }

        if (reportProcessTypeString.equals(ProcessTypeEnum.REPORT.getNumber())) {
            formId = "bgm_rptpreparation";
            QFilter qFilter = new QFilter("scheme", "=", pojo.getReportOrTaskIdLong());
            // This assignment lookup filters only by scheme, not by model; an empty result is
            // reported as a deleted instance.
            DynamicObject[] ids = BusinessDataServiceHelper.load("eb_schemeassign", "id", qFilter.toArray());

            if (ids.length == 0) {
                throw new KDBizException(ResManager.loadKDString("报表实例数据不存在，请检查是否已删除。", "ReportOpenUtil_1",
                        "epm-eb-formplugin", new Object[0]));
            }

            // The template check gets the model, user, template, org and scheme ids; a model
            // manager is not exempted here, unlike in the org check.
            if (!TemplatePermCheckHelper.checkUserOrUserGroupTemplatePerm(modelId,userId,templateid
                    ,entityId,pojo.getReportOrTaskIdLong()))
            {
                throw new KDBizException(ResManager.loadKDString("用户没有对应预算模板的操作权限。","ReportOpenUtil_0",
                        "epm-eb-formplugin", new Object[0]));
            }

            if (!checkUserHasOrgPerm(templateid, modelId, entityId)) {

                throw new KDBizException(ResManager.loadKDString("用户没有报表编制组织的权限。", "ReportOpenUtil_2",
                        "epm-eb-formplugin", new Object[0]));

            }

        } else if (reportProcessTypeString.equals(ProcessTypeEnum.TASK.getNumber())) {
            formId = "eb_executetask";

            QFilter qFilter = new QFilter("task", "=", pojo.getReportOrTaskIdLong());
            qFilter.and("org", "=", dynamicObject.getLong("entity.id"));
            // A task with no process row for the instance's org is also treated as a deleted
            // instance.
            DynamicObject[] ids = BusinessDataServiceHelper.load("eb_taskprocess", "id", qFilter.toArray());
            if (ids.length == 0) {
                throw new KDBizException(ResManager.loadKDString("报表实例数据不存在，请检查是否已删除。", "ReportOpenUtil_1",
                        "epm-eb-formplugin", new Object[0]));
            }

            // checkDispatchUser may also set the "role" parameter and caption on formShowParameter
            // as a side effect.
            if (!checkDispatchUser(pojo, dynamicObject, formShowParameter)){
                throw new KDBizException(ResManager.loadKDString("当前用户不是任务执行人或监督人。","ReportOpenUtil_3",
                        "epm-eb-formplugin", new Object[0]));
            }
        } else {
            log.error("报表类型不存在：{}",reportProcessTypeString);
            return true;

        }

        formShowParameter.setFormId(formId);
        return false;
    }

    /**
     * 判断当前用户是否有权查看 entityId（业务组织ID）
     **/
    private static boolean checkUserHasOrgPerm(Long templateId, Long modelId, Long entityId) {

        // Model managers pass without any org lookup.
        boolean modelManager = ModelServiceHelper.isModelManager(modelId);

        if (modelManager) {
            // 模型管理员不做限制
            return true;
        }

        // The template's dataset gives the business model whose Entity views decide which orgs the
        // user may read.
        String selectFields = "id,dataset.businessmodel_id";
        DynamicObject dynamicObject = QueryServiceHelper
                .queryOne("eb_templateentity", selectFields, new QFilter("id", "=", templateId).toArray());

        if (dynamicObject == null) {
            return false;
        }

        Set<Long> hasPerm = getHasOrgPerm(dynamicObject.getLong("dataset.businessmodel_id"), modelId);
        // An empty permission set short-circuits to false; contains would give the same answer.
        if (hasPerm.size() == 0) {
            return false;
        }

        return hasPerm.contains(entityId);
    }

    /**
     * Builds the union of Entity member ids the current user may read across every view of the
     * Entity dimension for the business model. Returns an empty set when the model has no such
     * views.
     */
    private static Set<Long> getHasOrgPerm(Long bizModelId, Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Long> viewList = modelCache.getViewGroupViewsByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber());
        if (CollectionUtils.isEmpty(viewList)) {
            return Collections.emptySet();
        }
        Set<Long> set = new HashSet<>(16);
        for (Long viewId : viewList) {
            Set<Long> entity = DimMembPermHelper.getReadPermMembIds("Entity", modelId, bizModelId,
                    viewId,true);
            // Views with no readable members add nothing; duplicates across views collapse in the
            // set.
            if (CollectionUtils.isNotEmpty(entity)){
                set.addAll(entity);
            }
        }
        return set;
    }

    /**
     * Checks whether the current user is an executor or supervisor of the pojo's task for the
     * instance's org. Both joins are left joins, so rows are the supervisor-by-executor
     * combinations for each process; the sets remove the repeats.
     */
    private static boolean checkDispatchUser(ReportProcessPojo pojo, DynamicObject dynamicObject, FormShowParameter formShowParameter) {
        Set<Long> executeSet = new HashSet<>(16);
        Set<Long> supervisorSet = new HashSet<>(16);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select  ts.fsupervisorid,te.fbasedataid from t_eb_taskprocess tp ");
        stringBuilder.append("left join t_eb_taskprosupervisor ts on ts.fid = tp.fid ");
        stringBuilder.append("left join t_eb_taskproces_executors te on tp .fid  = te.fid ");
        stringBuilder.append("where tp.ftaskid = ? and tp.forgid = ? ");
        DB.query(DBRoute.of("epm"),stringBuilder.toString(),new Object[]{pojo.getReportOrTaskIdLong(),dynamicObject.getLong("entity.id")},rs -> {
            while (rs.next()){
                supervisorSet.add(rs.getLong("fsupervisorid"));
                executeSet.add(rs.getLong("fbasedataid"));
            }

            // A user who is a supervisor but not an executor is marked with role "supervisor" and
            // the supervised-tasks caption. A user who is both keeps the executor view.
            if (supervisorSet.contains(getUserId()) && ! executeSet.contains(getUserId())){
                formShowParameter.setCustomParam("role", "supervisor");
                formShowParameter.setCaption(
                        ResManager.loadKDString("我监督的任务", "ReportOpenUtil_4", "epm-eb-formplugin", new Object[0]));
            }

            return executeSet.contains(getUserId()) ||  supervisorSet.contains(getUserId());
        });
        // The handler's own return value is not used; the answer is recomputed from the sets it
        // filled.
        return executeSet.contains(getUserId()) ||  supervisorSet.contains(getUserId());
    }

    /**
     * Reads the user of the current request context and converts its id to Long through IDUtils;
     * each call re-reads the context.
     */
    private static Long getUserId() {
        RequestContext requestContext = RequestContext.getOrCreate();
        Long userId = IDUtils.toLong(requestContext.getUserId());
        return userId;
    }

    /**
     * Despite its name, processId is matched against the task id column, together with the org. A
     * role of "supervisor" tests supervisor membership; any other value, including null, tests
     * executor membership.
     */
    public static boolean checkDispatchUserByRole(Long processId,Long entityId,String role){
        Set<Long> executeSet = new HashSet<>(16);
        Set<Long> supervisorSet = new HashSet<>(16);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select  ts.fsupervisorid,te.fbasedataid from t_eb_taskprocess tp ");
        stringBuilder.append("left join t_eb_taskprosupervisor ts on ts.fid = tp.fid  ");
        // The newline only separates SQL tokens and does not change the query.
        stringBuilder.append("left join \n");
        stringBuilder.append("t_eb_taskproces_executors te on tp .fid  = te.fid ");
        stringBuilder.append("where tp.ftaskid = ? and tp.forgid = ? ");
        DB.query(DBRoute.of("epm"),stringBuilder.toString(),new Object[]{processId,entityId},rs -> {
            while (rs.next()){
                supervisorSet.add(rs.getLong("fsupervisorid"));
                executeSet.add(rs.getLong("fbasedataid"));
            }

            if ("supervisor".equals(role)){
                return supervisorSet.contains(getUserId());
            }

            return executeSet.contains(getUserId());
        });

        // The result comes from the sets filled inside the handler, using the same role rule as
        // the handler.
        if ("supervisor".equals(role)){
            return supervisorSet.contains(getUserId());
        }

        return executeSet.contains(getUserId());
    }
}
