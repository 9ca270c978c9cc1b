/*
 * Runs the permission and lock checks made before an Excel report is opened. checkVailad runs the
 * organisation check first and the data-type/version check second, stopping at the first failure.
 * Each failure writes a localized message under ExcelApiCommon.KEY_ERROR in the container's
 * operate map and returns false. The organisation check can swap an organisation the user cannot
 * use for a permitted descendant inside the template's organisation range. checkTaskMonitor is
 * separate and inverted: it returns true when the task is locked for editing and stores the
 * monitor's message as the error.
 */
package kd.epm.eb.formplugin.excel.report;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 执行器插件查询条件校验
 *
 */
public class ExcelReportCheck {
    /**
     * 打开异常校验大方法
     * @param templateModel
     * @param openReportParams
     * @param spreadContainer
     * @return
     */
    public static boolean checkVailad(ITemplateModel templateModel, ExcelOpenReportParams openReportParams
            , ExcelSpreadContainer spreadContainer){
        boolean pass;

        //组织权限判定
        pass = checkOrgPermIsOk(templateModel,openReportParams,spreadContainer);
        // Returning here keeps the organisation error from being overwritten by a later check,
        // since both checks write the same KEY_ERROR key.
        if(!pass){
            return false;
        }

        //数据类型，版本权限判定
        pass = checkPermDataTypeAndVersionIsOk(templateModel,openReportParams,spreadContainer);
        if(!pass){
            return false;
        }

        return true;
    }

    /**
     * 组织权限校验
     * @param templateModel 模版模型
     * @param openReportParams 报表参数配置
     * @param spreadContainer 中台数据容器
     * @return 是否有效
     */
    private static boolean checkOrgPermIsOk(ITemplateModel templateModel,ExcelOpenReportParams openReportParams
            ,ExcelSpreadContainer spreadContainer){
        // Only whether the resolved organisation is null matters here; the substitute id found by
        // getHasPermOrg is not written back into openReportParams.
        Long hasPermOrg = getHasPermOrg(templateModel.getTemplateBaseInfo().getBizModel(),openReportParams);
        if (IDUtils.isNull(hasPermOrg)) {
            spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_ERROR, ResManager.loadKDString(
                    "报表无法打开，因为无权限或组织不在模板设置的组织范围内。",
                    "BgTaskExecutePlugin_4", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    //此处只能使用拥有权限的组织作为预览组织。无权限的组织需要给一个该组织下有权限的下级
    private static Long getHasPermOrg(Long busModelId,ExcelOpenReportParams openReportParams){
        // Starts from the requested organisation. If it is not found in epm_entitymembertree for
        // this model, or the user is not denied on it, this id is returned unchanged.
        Long orgid = openReportParams.getBaseInfo().getOrgId();
        Long modelId = openReportParams.getBaseInfo().getModelId();
        QFilter orgFilter = new QFilter("id","=",orgid);
        orgFilter.and("model","=",modelId);
        DynamicObject org =  BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree", "id, number, longnumber", orgFilter.toArray());
        long orgViewId = openReportParams.getBaseInfo().getOrgViewId();

        //无权限时取该组织下第一个有权限且在模板组织范围内的下级
        if (org!=null&&BgTaskExecuteHelper.isNopermOrg(modelId,busModelId,org.getString("number"),orgViewId)){
            // Cleared first so that, if no descendant qualifies, null is returned and
            // checkOrgPermIsOk reports the error.
            orgid = null;
            // Matches descendants at any depth but not the organisation itself. A longnumber of
            // A!B matches A!B!C and A!B!C!D but not A!BC, because the pattern requires the !
            // separator right after the prefix.
            QFilter qFilter = new QFilter("longnumber","like",org.getString("longnumber") + "!%");
            qFilter.and("model","=",modelId);
            DynamicObject[] orgs =  BusinessDataServiceHelper.load("epm_entitymembertree", "id,number,longnumber", qFilter.toArray());
            // With no descendants at all, no substitute organisation can exist.
            if(ArrayUtils.isEmpty(orgs)){
                return null;
            }

            Long templateId = openReportParams.getBaseInfo().getTemplateId();
            Long processId = openReportParams.getBaseInfo().getTaskProcessId();
            // An empty template organisation range is treated in the loop below as no range
            // restriction.
            Set<Long> tmplOrgs = TemplateModelHelper.parseOrgIdRange(modelId, templateId, processId, ProcessTypeEnum.TASK);

            // 如果是管理员则无需计算无权限组织
            boolean isHasRootPerm = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), modelId);
            // Users with root permission on the model skip the no-permission lookup, and the
            // resulting null set lets every descendant pass the permission test. The cache is
            // built for the Entity dimension only, and the set is read for the request's
            // organisation view.
            Set<String> noPermOrgs = isHasRootPerm ? null : MemberPermCacheServiceHelper.build(null, modelId, busModelId,
                    new String[]{SysDimensionEnum.Entity.getNumber()})
                    .getNopermMems(SysDimensionEnum.Entity.getNumber(), Long.valueOf(orgViewId));

            // Picks the first descendant, in the order load returns them, that passes both the
            // permission test and the template range test. For example, with descendant X (no
            // permission) followed by Y (permitted and in range), Y's id is returned.
            for (DynamicObject d:orgs){
                if (noPermOrgs == null || !noPermOrgs.contains(d.getString("number"))){
                    if(CollectionUtils.isEmpty(tmplOrgs)) {
                        orgid = d.getLong("id");
                        break;
                    } else {
                        if(tmplOrgs.contains(d.getLong("id"))) {
                            orgid = d.getLong("id");
                            break;
                        }
                    }
                }
            }
        }
        return orgid;

    }

    /**
     * 数据类型，版本权限校验
     * @param templateModel 模版模型
     * @param openReportParams 报表参数配置
     * @param spreadContainer 中台数据容器
     * @return 是否通过
     */
    private static boolean checkPermDataTypeAndVersionIsOk(ITemplateModel templateModel
            ,ExcelOpenReportParams openReportParams,ExcelSpreadContainer spreadContainer){
        // Without dimension filter values there is nothing to resolve for data type or version, so
        // the check passes.
        if(openReportParams == null || openReportParams.getDimFilterParams() == null){
            return true;
        }
        //获取相关数据
        Long templateId = templateModel.getTemplateBaseInfo().getId();
        Long processId = openReportParams.getBaseInfo().getTaskProcessId();
        Long modelId = openReportParams.getBaseInfo().getModelId();
        Long busModelId = templateModel.getTemplateBaseInfo().getBizModel();
        // Report variable values for this task process are passed into the page-member lookups
        // below.
        Map<String, Map<String, String>> varValueMap = ReportVarUtil.getVarValues(ProcessTypeEnum.TASK.getNumber(),
                modelId, processId, "1");
        // The permission cache is built for the current request user on this model and business
        // model.
        IMemberPermCache memberPermCache = MemberPermCacheServiceHelper.build(Long.valueOf(RequestContext.get().getCurrUserId()),modelId
                        ,busModelId,null);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String dataTypeNum = getMemberNumber(modelCache,SysDimensionEnum.DataType.getNumber(),openReportParams);
        String versionNum = getMemberNumber(modelCache,SysDimensionEnum.Version.getNumber(),openReportParams);

        // 模板页面数据类型和版本校验
        Set<IDimensionMember> pageDataTypeMemberSet = TemplateModelHelper.getPageMembersFromEBTemplate(modelId,
                templateId, templateModel, SysDimensionEnum.DataType.getNumber(), varValueMap);
        // The data type permission is checked only when the template has data type page members;
        // otherwise any data type passes.
        if (CollectionUtils.isNotEmpty(pageDataTypeMemberSet)) {
            // The check uses view id 0L. If the filter has no data type entry, or its member is
            // not in the model cache, getMemberNumber supplies an empty number.
            if (memberPermCache.isNoperm(SysDimensionEnum.DataType.getNumber(), dataTypeNum, 0L)) {
                spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_ERROR, ResManager.loadKDString(
                        "您没有操作当前任务数据类型的权限，不允许打开报表。",
                        "BgTaskExecutePlugin_7", "epm-eb-formplugin"));
                return false;
            }
        }

        Set<IDimensionMember> pageVersionMemberSet = TemplateModelHelper.getPageMembersFromEBTemplate(modelId,
                templateId, templateModel, SysDimensionEnum.Version.getNumber(), varValueMap);
        // Version follows the same rule as data type but is checked second, so a report failing
        // both shows only the data type message.
        if (CollectionUtils.isNotEmpty(pageVersionMemberSet)) {
            if (memberPermCache.isNoperm(SysDimensionEnum.Version.getNumber(), versionNum, 0L)) {
                spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_ERROR, ResManager.loadKDString(
                        "您没有操作当前任务版本的权限，不允许打开报表。",
                        "BgTaskExecutePlugin_6", "epm-eb-formplugin"));
                return false;
            }
        }

        return true;
    }

    /**
     * Resolves the member id in the dimension filter to its number through the model cache, using
     * view 0L. A missing filter entry or unknown member yields an empty string rather than null.
     * getDimFilterParams() must be non-null, which the caller has already ensured.
     */
    private static String getMemberNumber(IModelCacheHelper modelCache,String dimKey,ExcelOpenReportParams openReportParams){
        if(!openReportParams.getDimFilterParams().containsKey(dimKey)){
            return "";
        }
        Member member = modelCache.getMember(dimKey,0L,openReportParams.getDimFilterParams().get(dimKey));
        if(member != null){
            return member.getNumber();
        }
        return "";
    }

    /**
     * 判断任务是否被锁定
     * @param openReportParams
     * @param spreadContainer
     * @return true or false
     */
    public static boolean checkTaskMonitor(ExcelOpenReportParams openReportParams,ExcelSpreadContainer spreadContainer){
        ExcelReportList.ExcelReportBaseInfo baseInfo = openReportParams.getBaseInfo();
        // Every early exit returns false, meaning "not locked". A missing base info, a non-task
        // process or an unknown process row therefore never blocks opening.
        if (baseInfo == null){
            return false;
        }

        //非任务跳过
        if (!ProcessTypeEnum.TASK.getNumber().equals(baseInfo.getProcessType())){
            return false;
        }

        // The process row is looked up by taskProcessId only to find the task it belongs to.
        DynamicObject object = QueryServiceHelper.queryOne("eb_taskprocess", "task,task.model", new QFilter("id", "=",baseInfo.getTaskProcessId()).toArray());
        if (object == null){
            return false;
        }

        Long taskId = object.getLong("task");
        // The monitor is asked about the EDIT operation for this single task, organisation and
        // organisation view; a non-empty message means the task is locked.
        String task = BgTaskDeployListService.getInstance().checkTaskMonitor(baseInfo.getModelId(), Sets.newHashSet(taskId), ReportOperationEnum.EDIT, baseInfo.getOrgId(), baseInfo.getOrgViewId());
        if (StringUtils.isNotEmpty(task)){
            spreadContainer.getOperateMaps().put(ExcelApiCommon.KEY_ERROR,task);
            // True here means the report is blocked, the opposite sense of checkVailad's return
            // value.
            return true;
        }

        return false;
    }
}
