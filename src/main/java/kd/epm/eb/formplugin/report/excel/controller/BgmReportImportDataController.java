/*
 * Prepares the background job for a BGM report data import. It writes an operation log entry for
 * the chosen import type, then describes a realtime job that runs BgmReportImportDataTask. It
 * copies page, app, request and timeout context into the caller's customParams map and attaches
 * that map as the job parameters. The job id goes into the view's page cache under taskId. The
 * controller is a singleton reached through getInstance.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.FormConfig;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;

/**
 * bgm报表导入
 */
public class BgmReportImportDataController {

    private static final Log log = LogFactory.getLog(BgmReportImportDataController.class);

    /**
     * The holder class creates the single instance on the first getInstance call, and class
     * initialization makes that creation happen once.
     */
    private static class InnerClass {

        private static final BgmReportImportDataController INSTANCE = new BgmReportImportDataController();

    }

    public static BgmReportImportDataController getInstance() {
        return InnerClass.INSTANCE;
    }


    private BgmReportImportDataController() {

    }

    /**
     * params must hold a mutable map under customParams, because entries are added to it. modelId
     * must name an epm_model record, since its name goes into the job title. The caller's map is
     * changed and becomes the job parameters.
     */
    public JobFormInfo getJobFormInfo(Map<String, Object> params, IFormView formView, Long modelId) {
        log.info("begin getJobFormInfo.");

        Map<String, Object> customParams = (Map<String, Object>) params.get("customParams");
        // The operation log is written before the job is built, so it is recorded even if a later
        // step throws.
        ImportDataTypeEnum importDataTypeEnum = getImportDataTypeEnum(customParams);
        writeHandleLog(importDataTypeEnum);

        //创建一个任务存放到后台
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        //创建任务描述信息
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        // The job name fills two placeholders: the localized "import data" label and the model's
        // name.
        String name = ResManager.loadResFormat("%1-体系：%2", "BgmReportImportDataPlugin_56", "epm-eb-formplugin",
                new Object[]{
                        ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin", new Object[]{}),
                        dynamicObject.get("name")});
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask");
        jobInfo.setName(name);
        // A random UUID identifies the job. It is put into the page cache so the page can find the
        // running task.
        jobInfo.setId(UUID.randomUUID().toString());
        formView.getPageCache().put("taskId", jobInfo.getId());
        jobInfo.setCanStop(true);
        jobInfo.setCaption(name);
        jobInfo.setFailNotify(true);
        // The job itself times out after 300000 ms (five minutes), while the job form waits
        // 1200000 ms (twenty minutes).
        jobInfo.setTimeout(5 * 60 * 1000);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());  //设置用户
        jobInfo.setAppId(formView.getFormShowParameter().getServiceAppId());
        //抽象出下载的参数
        customParams.put("fileUrl", params.get("fileUrl"));
        //当前页面ID
        customParams.put("pageId", formView.getPageId());
        //app
        customParams.put("appId", formView.getFormShowParameter().getServiceAppId());
        //formConfig
        FormConfig formConfig = formView.getFormShowParameter().getFormConfig();
        customParams.put("formConfig", formConfig.getEntityTypeId());
        // parentPageId  父级页面ID
        customParams.put("parentPageId", formView.getFormShowParameter().getPageId());
        // rootPageId 最上层的页面ID
        customParams.put("rootPageId", formView.getFormShowParameter().getRootPageId());
        String loginIP = RequestContext.getOrCreate().getLoginIP();
        String traceId = RequestContext.getOrCreate().getTraceId();
        customParams.put("loginIP", loginIP);
        customParams.put("traceId", traceId);

        // The optional timeout is parsed as an int from its string form, so "600" becomes 600. A
        // non-numeric value throws NumberFormatException.
        Object timeout = params.get("timeout");
        if (Objects.nonNull(timeout)) {
            int timeoutInteger = Integer.parseInt(timeout.toString());
            customParams.put("timeout", timeoutInteger);
        }
        jobInfo.setParams(customParams);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(20 * 60 * 1000);
        jobFormInfo.setClickClassName("kd.epm.eb.formplugin.report.excel.controller.ReportExportTaskClick");
        jobFormInfo.setParentPageId(formView.getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(formView.getFormShowParameter().getRootPageId());
        log.info("end getJobFormInfo.");
        return jobFormInfo;
    }

    /**
     * A missing or unrecognized importDataType code falls back to value_cover_import.
     */
    private ImportDataTypeEnum getImportDataTypeEnum(Map<String, Object> customParams) {
        Object importDataType = customParams.get("importDataType");
        if (importDataType == null){
            log.info("importDataType is null.");
            return ImportDataTypeEnum.value_cover_import;
        }
        ImportDataTypeEnum enumByCode = ImportDataTypeEnum.getEnumByCode(importDataType.toString());
        if (enumByCode == null){
            return ImportDataTypeEnum.value_cover_import;
        }
        return enumByCode;
    }

    /**
     * Logs the "import" operation for the bgm_importdata form under the BGM application number.
     * The description placeholder is filled with the import type's description.
     */
    private void writeHandleLog(ImportDataTypeEnum importDataTypeEnum) {
        MultiLangEnumBridge opName = new MultiLangEnumBridge("导入数据", "BgmReportImportDataTask_005_01","epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导入数据，%1$s", "BgmReportImportDataTask_005","epm-eb-formplugin");

        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(ApplicationTypeEnum.BGM.getAppnum(),
                "bgm_importdata",
                null,
                "import",
                opName,
                opDesc,
                new String[]{importDataTypeEnum.getDesc()});
        OperationLogUtil.log(logInfo);
    }
}
