/*
 * Runs Excel-side submit actions for budget reports by replaying a button click on a form plugin
 * and returning what that plugin left in a shared result container. doOperate picks a
 * task-execution or report-preparation plugin from the submit type, gives it a form view built
 * around one ExcelSpreadContainer, and seeds that view's page cache from the first report in the
 * request. It then fires the click and, for commit-style buttons, writes an operation log.
 * getSubmitUserInfo builds the applicant's department, company, position, avatar and job entries
 * from the current user's cached record, and doSubMit hands approval-bill submits to
 * ExcelDimRangeSelect.
 */
package kd.epm.eb.formplugin.excel.submit;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ApproveBill.BasicInfoHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelDimRangeUserInfo;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

public class ExcelReportSubMitHelper implements BgTaskExecuteConstant {

    protected static final Log log = LogFactory.getLog(ExcelReportSubMitHelper.class);

    /**
     * Returns null only when the submit params are null. When the submit type maps to no plugin,
     * no click runs and the fresh container's operate maps are returned unchanged.
     */
    public LinkedHashMap<String, Object> doOperate(ExcelReportSubMitParams reportSubmitParams, ExcelOpenReportParams excelOpenReportParams) {
        if (reportSubmitParams == null) {
            return null;
        }

        ExcelSpreadContainer spreadContainer = new ExcelSpreadContainer();
        ExcelReportSubmitEnum submitEnum = ExcelReportSubmitEnum.getEnumByIndex(reportSubmitParams.getSubmitType());
        //获取当前任务对应的plugin
        IBgTaskExecutePlugin plugin = getIniPlugin(submitEnum, spreadContainer, reportSubmitParams, excelOpenReportParams);
        // Both request objects are logged in full as JSON before the click, so a failing submit
        // can be traced from the log.
        log.info("submitReport_doOperate_reportSubmitParams:" + JSON.toJSONString(reportSubmitParams));

        log.info("submitReport_doOperate_excelOpenReportParams:" + JSON.toJSONString(excelOpenReportParams));
        if(plugin != null) {
            // The event's source is the plugin and its item key is the button name, which is how
            // the plugin's itemClick tells the actions apart.
            ItemClickEvent event = new ItemClickEvent(plugin, reportSubmitParams.getBtnName(), "");
            String btnName = reportSubmitParams.getBtnName();
            // For a plain commit the report plugin's modified flag is reset before itemClick, so
            // the commit handler sees the report as unmodified.
            if("commit".equals(btnName))
              plugin.getReportProcessPlugin().setModified(false);
            plugin.itemClick(event);
            // Only these four buttons write an operation log, and only once a plugin exists and
            // itemClick has returned without throwing.
            if ("commit".equals(btnName) || "cancelcommit".equals(btnName) || "orgcommit".equals(btnName) || "btn_batchcommit".equals(btnName)) {
                // Defaults are the "submit" name with a "success" description; the branches below
                // swap in a different name or a description for the log.
                MultiLangEnumBridge opName = new MultiLangEnumBridge("提交", "ApproveBillListPlugin_21","epm-eb-formplugin");
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("成功","ApproveBillListPlugin_32","epm-eb-formplugin");

                if ("cancelcommit".equals(btnName)) {
                    opName = new MultiLangEnumBridge("撤销", "ApproveBillListPlugin_24","epm-eb-formplugin");
                } else if ("orgcommit".equals(btnName)){
                    opName = new MultiLangEnumBridge("按组织提交", "ApproveBillListPlugin_31","epm-eb-formplugin");
                } else if ("btn_batchcommit".equals(btnName) && reportSubmitParams.getExcelReportLists() != null) {
                    opDescription = new MultiLangEnumBridge();
                    opDescription.setDescription(reportSubmitParams.getExcelReportLists().stream()
                            .map(e -> e.getBaseInfo().getTemplateName()).collect(Collectors.toSet()) + "");
                } else if ("orgcommit".equals(btnName) && reportSubmitParams.getExcelReportLists() != null) {
                    opDescription = new MultiLangEnumBridge();
                    opDescription.setDescription(reportSubmitParams.getExcelReportLists().stream()
                            .map(e -> e.getBaseInfo().getOrgNumber()).collect(Collectors.toSet()) + "");
                } else if (excelOpenReportParams != null && excelOpenReportParams.getBaseInfo() != null){
                    opDescription = new MultiLangEnumBridge();
                    opDescription.setDescription(excelOpenReportParams.getBaseInfo().getTemplateName());
                }
                // The entry is logged under the BGM application number against the eb_approvebill
                // entity.
                AppLogInfo logInfo = OperationLogUtil.buildLogInfo(ApplicationTypeEnum.BGM.getAppnum(), "eb_approvebill", null, null, opName, opDescription, null);
                OperationLogUtil.log(logInfo);
            }
        }
        return spreadContainer.getOperateMaps();
    }


    /**
     * Approval-bill submits bypass the plugin path and return the operate maps built by
     * ExcelDimRangeSelect.
     */
    public LinkedHashMap<String, Object> doSubMit(ApproveBillSubMitInfo rptinfo) {
        return new ExcelDimRangeSelect().doSubMit(rptinfo).getOperateMaps();
    }

    /**
     * Throws KDBizException when the current user's record cannot be loaded. The top-level
     * department and company come from the map that BasicInfoHelper.setFormInfo returns, and the
     * job entries come straight from the user record's entry rows.
     */
    public ExcelDimRangeUserInfo getSubmitUserInfo(IFormView view, boolean mainJob) {
        IDataModel model = new ExcelSubMitIDataModel();
        DynamicObject companyInfos = getSubmitUserInfo();
        if (companyInfos == null) {
            throw new KDBizException(ResManager.loadKDString("未获取到申请人组织信息。", "BasicInfoHelper_5", "epm-eb-common"));
        }
        // Keys are matched by name: department is read as a DynamicObject, company as a plain map
        // and position as a string, and any other key is ignored.
        Map<String, Object> userInfos = BasicInfoHelper.setFormInfo(model, view, mainJob, companyInfos);
        ExcelDimRangeUserInfo returns = new ExcelDimRangeUserInfo();
        List<ExcelDimRangeUserInfo.ExcelDimRangeUserInfoEntry> userInfoEntrys = new ArrayList<>(6);
        // The list is attached before it is filled, so entries added in the loop below end up in
        // the returned object.
        returns.setUserInfoEntry(userInfoEntrys);
        if (userInfos != null) {
            for (Map.Entry<String, Object> userInfo : userInfos.entrySet()) {
                Object entryValue = userInfo.getValue();
                switch (userInfo.getKey()) {
                    case "department":
                        DynamicObject departMent = (DynamicObject) entryValue;
                        returns.setDeptId(departMent.getLong("id"));
                        returns.setDeptNumber(departMent.getString("number"));
                        returns.setDeptName(departMent.getString("name"));
                        break;
                    case "position":
                        returns.setPosition((String) entryValue);
                        break;
                    case "company":
                        Map<String, Object> company = (Map<String, Object>) entryValue;
                        returns.setCompId((Long) company.get("id"));
                        returns.setCompNumber((String) company.get("number"));
                        returns.setCompName((String) company.get("name"));
                        break;
                }
            }
        }
        // The avatar lookup takes a one-element list with the current user id, and the resulting
        // map is read back with that same id.
        Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(Collections.singletonList(UserUtils.getUserId()), true);
        returns.setUserPicsUrl(userPics.get(UserUtils.getUserId()));
        DynamicObjectCollection userEntrys = companyInfos.getDynamicObjectCollection("entryentity");
        if (userEntrys != null && userEntrys.size() > 0) {
            DynamicObject department = null;
            DynamicObject orgstructure = null;
            for (DynamicObject userEntry : userEntrys) {
                ExcelDimRangeUserInfo.ExcelDimRangeUserInfoEntry userInfoEntry = new ExcelDimRangeUserInfo.ExcelDimRangeUserInfoEntry();
                department = userEntry.getDynamicObject("dpt");
                orgstructure = userEntry.getDynamicObject("orgstructure");
                // A row without an org structure gets company id 0 and empty name, number and full
                // name; a row without a department gets department id 0 and empty strings in the
                // same way.
                userInfoEntry.setCompanyId(orgstructure == null ? 0L : orgstructure.getLong("id"));
                userInfoEntry.setCompanyName(orgstructure == null ? "" : orgstructure.getString("name"));
                userInfoEntry.setCompanyNummber(orgstructure == null ? "" : orgstructure.getString("number"));
                userInfoEntry.setDepartmentId(department == null ? 0L : department.getLong("id"));
                userInfoEntry.setDepartmentName(department == null ? "" : department.getString("name"));
                userInfoEntry.setDepartmentNummber(department == null ? "" : department.getString("number"));
                userInfoEntry.setDepartmentFullName(orgstructure == null ? "" : orgstructure.getString("fullname"));
                // Boolean flags are sent as 1 or 0.
                userInfoEntry.setIspartjob(userEntry.getBoolean("ispartjob") ? 1 : 0);
                userInfoEntry.setPosition(userEntry.getString("position"));
                userInfoEntry.setIsIncharge(userEntry.getBoolean("isincharge") ? 1 : 0);
                // Marks the row whose department matches the main department set above. For
                // example, a main department of 100 checks only the rows whose dpt id is 100.
                userInfoEntry.setIsChecked(IDUtils.equals(userInfoEntry.getDepartmentId(), returns.getDeptId()) ? 1 : 0);
                userInfoEntrys.add(userInfoEntry);
            }
        }
        return returns;
    }

    private DynamicObject getSubmitUserInfo() {
        // These are the fields the loop in getSubmitUserInfo reads from each job entry row.
        String selectFields = "id,number,name,phone,entryentity.dpt,entryentity.orgstructure,entryentity.fullname,entryentity.position,entryentity.ispartjob,entryentity.isincharge";
        // Loaded by the current user id through the cache-backed loader.
        return BusinessDataServiceHelper.loadSingleFromCache(UserUtils.getUserId(), "bos_user", selectFields);

    }


    /**
     * TASK and TASKORG get the task-execution plugin on form eb_executetask, and REPORT and
     * REPORTORG get the report-preparation plugin on form bgm_rptpreparation. Any other type
     * returns null before a view is created.
     */
    private IBgTaskExecutePlugin getIniPlugin(ExcelReportSubmitEnum submitType, ExcelSpreadContainer spreadContainer, ExcelReportSubMitParams reportSubmitParams, ExcelOpenReportParams excelOpenReportParams) {
        IBgTaskExecutePlugin plugin = null;
        String formId = null;
        switch (submitType) {

            case TASK:
            case TASKORG:
                plugin = new ExcelBgTaskExecutePlugin(spreadContainer, reportSubmitParams, excelOpenReportParams);
                formId = "eb_executetask";
                break;

            case REPORT:
            case REPORTORG:
                plugin = new ExcelReportPreparationListPlugin(spreadContainer, reportSubmitParams, excelOpenReportParams);
                formId = "bgm_rptpreparation";
                break;

            default:
                return null;

        }
        // Reuses the page cache id sent with the request when it is non-null, and otherwise asks
        // ExcelApiCommon for one tied to the chosen form.
        plugin.setView(ExcelReportSubMitCommon.iniFormView(StringUtils.isNotNull(reportSubmitParams.getPageCacheId()) ? reportSubmitParams.getPageCacheId() : ExcelApiCommon.getPageCacheId(formId), formId, spreadContainer));
        // Must run after setView, because initPageCache reads the cache through plugin.getView().
        initPageCache(plugin, reportSubmitParams);
        return plugin;
    }

    /**
     * Only the first report in the list is used. A null or empty list leaves the page cache
     * untouched, dimension filters included.
     */
    private void initPageCache(IBgTaskExecutePlugin plugin, ExcelReportSubMitParams reportSubmitParams) {
        IPageCache pageCache = plugin.getView().getPageCache();
        List<ExcelReportList> excelReportLists = reportSubmitParams.getExcelReportLists();
        if (excelReportLists != null && excelReportLists.size() > 0) {
            ExcelReportList excelReportList = excelReportLists.get(0);
            pageCache.put("KEY_MODEL_ID", Long.toString(excelReportList.getBaseInfo().getModelId()));
            // The current task and subtask ids are cleared to empty strings, while the parent id
            // stands in for the parent task.
            pageCache.put("current_task", "");
            pageCache.put("current_taskp", Long.toString(excelReportList.getBaseInfo().getParentId()));
            pageCache.put("subtaskid", "");
            pageCache.put("current_report_id", Long.toString(excelReportList.getBaseInfo().getProcessId()));
            pageCache.put("current_org", Long.toString(excelReportList.getBaseInfo().getOrgId()));
            pageCache.put("current_rpt", Long.toString(excelReportList.getBaseInfo().getTemplateId()));
            pageCache.put("current_processid", Long.toString(excelReportList.getBaseInfo().getTaskProcessId()));
            pageCache.put("current_rpt_type", excelReportList.getBaseInfo().getReportType());
            // The org view id is stored under two keys, and both are kept because different
            // readers may look it up under either one.
            pageCache.put("CURRENT_ORG_VIEW", Long.toString(excelReportList.getBaseInfo().getOrgViewId()));
            pageCache.put("currentOrgViewId", Long.toString(excelReportList.getBaseInfo().getOrgViewId()));
            Map<String, String> dimFilterParams = reportSubmitParams.getDimFilterParams();
            // The datatype, period and version ids and numbers are copied only when the request
            // carries a dimension filter map.
            if (dimFilterParams != null) {
                pageCache.put("CURRENT_DATATYPE", dimFilterParams.get("CURRENT_DATATYPE"));
                pageCache.put("CURRENT_PERIOD", dimFilterParams.get("CURRENT_PERIOD"));
                pageCache.put("CURRENT_VERSION", dimFilterParams.get("CURRENT_VERSION"));
                pageCache.put("CURRENT_DATATYPE_NUMBER", dimFilterParams.get("CURRENT_DATATYPE_NUMBER"));
                pageCache.put("CURRENT_PERIOD_NUMBER", dimFilterParams.get("CURRENT_PERIOD_NUMBER"));
                pageCache.put("CURRENT_VERSION_NUMBER", dimFilterParams.get("CURRENT_VERSION_NUMBER"));
            }
            pageCache.put("select_org", excelReportList.getBaseInfo().getOrgNumber());
            // The list filter is fixed to the not-yet-submitted view.
            pageCache.put("filterCache", "notsubmittednum");

            // The parent id is written again here as the scheme id, so current_taskp and schemeId
            // always hold the same value.
            pageCache.put("schemeId", Long.toString(excelReportList.getBaseInfo().getParentId()));
        }
    }


}
