/*
 * Handles the click on a scheduled forecast task: once the task has ended, it reads the job
 * parameters, opens the owning app, then opens either the analysis canvas designer or a report or
 * task preparation page, and docks the prediction sidebar form into that page's predictpanel
 * container. A page that is already open is activated instead of being created again. Each host
 * page's cache keeps a predictShow flag so the sidebar is added at most once per page, plus a
 * pagePool JSON map from sidebar page id to form id.
 */
package kd.epm.eb.formplugin.forecast.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.TemplatePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.forecast.util.ShowFormUtil;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;

public class PredictTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        // The base click runs first; everything after it acts only when the queried task reports
        // it has ended.
        super.click(e);

        TaskInfo taskInfo = this.queryTask();
        IFormView mainView = this.getMainView();
        JobInfo jobInfo = this.getJobFormInfo().getJobInfo();
        //任务执行完成
        if (taskInfo.isTaskEnd()) {
            String appId = jobInfo.getAppId();
            Map<String, Object> params = jobInfo.getParams();
            String formId = (String) params.get("formId");
            // The canvas designer is given the canvas under "id", so canvasId is copied into the
            // job parameters, which are later passed on as the sidebar's custom parameters.
            if ("eb_analysiscanvas_design".equals(formId)) {
                Long pkId = IDUtils.toLong(params.get("canvasId"));
                params.put("id", pkId);
            }
            ShowFormUtil.openApp(appId, mainView);
            String pageId = (String) params.get("pageId");
            // Stops here when the app cannot be opened, so no page is opened.
            if (!ShowFormUtil.openApp(appId, mainView)) {
                return;
            }
            //打开预测沙盘
            if ("eb_analysiscanvas_design".equals(formId)) {
                // A page that is not open yet is built from scratch; an existing one is only
                // activated and given the sidebar.
                if (!ShowFormUtil.openPageExisted(pageId, mainView)) {
                    openAnalysisCanvasDesignPage(appId, formId, pageId, params, mainView);
                } else {
                    openPredictPage(pageId, formId, params, mainView);
                }
            } else if ("bgm_rptpreparation".equals(formId) || "eb_executetask".equals(formId)) {
                if (!ShowFormUtil.openPageExisted(pageId, mainView)) {
                    openRptOrTaskPage(appId, formId, params, mainView);
                } else {
                    openPredictPage(pageId, formId, params, mainView);
                }
            }


        }


    }

    /**
     * Opens the designer in a new main tab under the job's page id, so the sidebar can then attach
     * to that same page id; the caption is a localized format filled with the loaded canvas name.
     */
    private void openAnalysisCanvasDesignPage(String appId, String formId, String pageId, Map<String, Object> params, IFormView mainView) {
        Long canvasId = IDUtils.toLong(params.get("canvasId"));
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(canvasId);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setPageId(pageId);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadResFormat("沙盘模拟-%1", "AnalysisCanvasListPlugin_3", "epm-eb-formplugin", new Object[]{canvas.getName()}));
        showParameter.setCustomParam("id", canvasId);
        showParameter.setShowTitle(true);
        ShowFormUtil.openNewPage(appId, showParameter, mainView);
        this.openPredictPage(pageId, formId, params, mainView);
    }

    private void openRptOrTaskPage(String appId, String formId, Map<String, Object> params, IFormView mainView) {
        // These casts expect the job parameters to hold Long and String values; any other stored
        // type raises ClassCastException.
        Long processId = (Long) params.get("processId");
        Long taskProcessId = (Long) params.get("taskProcessId");
        String processType = (String) params.get("processType");
        Long templateId = (Long) params.get("templateId");
        TemplatePojo templatePojo = new TemplatePojo();
        templatePojo.setTemplateIdLong(templateId);
        ReportProcessPojo pojo = new ReportProcessPojo();
        pojo.setReportProcessIdLong(processId);
        pojo.setReportProcessTypeString(processType);
        //报表分配
        if (processType.equals(ProcessTypeEnum.REPORT.getNumber())) {
            //根据主表id 获取报表方案分配id
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(taskProcessId, "eb_schemeassign");
            // 编制方案id
            pojo.setReportOrTaskIdLong(dynamicObject.getLong("scheme.id"));
        } else if (processType.equals(ProcessTypeEnum.TASK.getNumber())) {
            // For task processes the id comes from the eb_taskprocess record, report processes
            // take the scheme id from eb_schemeassign, and any other type leaves the
            // report-or-task id unset.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(taskProcessId, "eb_taskprocess");
            // 编制任务id
            pojo.setReportOrTaskIdLong(dynamicObject.getLong("task.id"));
        }
        pojo.setTemplatePojo(templatePojo);
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        // The report opens inside the app's own page view, found from the main page id and the app
        // number.
        String appPageId = ShowFormUtil.getAppPageId(mainView.getPageId(), appInfo.getNumber());
        IFormView appPageView = mainView.getViewNoPlugin(appPageId);
        String reportPageId = ReportOpenUtil.openReoprt(appPageView, pojo);
        // Sends the app page's pending actions to the client, then attaches the sidebar to the
        // page id the report opener returned, not to the job's pageId.
        mainView.sendFormAction(appPageView);
        this.openPredictPage(reportPageId, formId, params, mainView);
    }

    private void openPredictPage(String pageId, String formId, Map<String, Object> params, IFormView mainView) {
        // The page is activated in every case, but the sidebar is added only when the host view
        // exists and its cache has no true predictShow flag.
        IFormView canvasFormView = mainView.getViewNoPlugin(pageId);
        FormShowParameter showParameter;
        ShowFormUtil.activatePage(pageId, mainView, params);

        if (canvasFormView != null && !Boolean.parseBoolean(canvasFormView.getPageCache().get("predictShow"))) {
            showParameter = new FormShowParameter();
            // The sidebar page id is the host page id with the form id appended, so host "abc"
            // gives "abceb_predict_sidebar" and each host gets its own sidebar page.
            String predictPageId = pageId + "eb_predict_sidebar";
            this.cachePageId(canvasFormView.getPageCache(), "eb_predict_sidebar", predictPageId);
            showParameter.setFormId("eb_predict_sidebar");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.setPageId(predictPageId);
            showParameter.getOpenStyle().setTargetKey("predictpanel");
            showParameter.setShowTitle(false);
            showParameter.setShowClose(false);
            showParameter.setCustomParams(params);
            // The panel is made visible and flagged before the form is shown, so a repeat click on
            // the same page skips this block.
            this.openPredictPanel(canvasFormView);
            canvasFormView.showForm(showParameter);
            // Pushes the host view's pending actions to the client through the main view.
            mainView.sendFormAction(canvasFormView);
        }
    }

    private void openPredictPanel(IFormView predictParentView) {
        predictParentView.setVisible(true, new String[]{"predictpanel"});
        predictParentView.getPageCache().put("predictShow", String.valueOf(true));
    }

    private void cachePageId(IPageCache pageCache, String formId, String pageId) {
        // An absent pool starts as an empty map, and an existing entry for the same page id is
        // overwritten.
        String cache = (String) pageCache.get("pagePool");
        Map<String, String> map = new HashMap();
        if (cache != null) {
            map = (Map) SerializationUtils.fromJsonString(cache, Map.class);
        }

        ((Map) map).put(pageId, formId);
        // The whole map is serialized to JSON again and stored back under the same cache key.
        pageCache.put("pagePool", SerializationUtils.toJsonString(map));
    }
}
