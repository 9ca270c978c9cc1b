/*
 * Form plugin for a dialog that shows check results in an embedded cross-table form and lets the
 * user confirm or export them. On creation it reads the caller's custom parameters and turns
 * either a list of report process ids or a serialized list of check reports into a query filter.
 * It then resolves that filter to result report ids, caches them under "ids" and opens the cross
 * form inside the "crosspanel" container. The OK and export buttons both read those cached ids: OK
 * reloads the reports to decide whether to return "success" to the parent, and export checks
 * permissions before handing the reloaded reports to ExamineResultExportUtil.
 */
package kd.epm.eb.formplugin.examine;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineCheckDataServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV2;
import kd.epm.eb.common.examine.domain.report.ExamineReportUnique;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.lang3.StringUtils;

public class ExamineResultPlugin extends AbstractFormPlugin implements MainPage {

    private static final String BTN_OK = "btn_ok";

    private static final String BTN_EXPORT = "btn_export";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the OK and export buttons so their clicks reach the click handler below.
        this.addClickListeners(new String[]{BTN_OK, BTN_EXPORT});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Three custom parameters drive setup: examineCheckReport (serialized reports), reportIds
        // (a JSON id list that takes precedence when non-empty) and schemeOrTaskId, which is
        // cached only when not blank.
        String examineCheckReportJson = (String) this.getView().getFormShowParameter().getCustomParam("examineCheckReport");
        String json = (String) this.getView().getFormShowParameter().getCustomParam("reportIds");
        String schemeOrTaskId = (String) this.getView().getFormShowParameter().getCustomParam("schemeOrTaskId");
        if (StringUtils.isNotBlank(schemeOrTaskId)) {
            getPageCache().put("schemeOrTaskId", schemeOrTaskId);
        }
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(json)) {
            // These ids are matched against the reportprocess field of the result reports.
            List<Long> ids = SerializationUtils.fromJsonString(json, List.class);
            QFilter filter = new QFilter("reportprocess", QCP.in, ids);
            showInContainerCross(filter);
        } else {
            // Without reportIds, the serialized reports are split by approval bill. Reports with
            // no bill are matched by process id alone, while reports with a bill must match both
            // process id and bill id.
            List<ExamineCheckReport> examineCheckReport = SerializationUtils.fromJsonStringToList(examineCheckReportJson, ExamineCheckReport.class);
            List<Long> reportProcessIds = examineCheckReport.stream().filter(x -> x.getApproveBillId() == null).map(ExamineCheckReport::getReportProcessId).collect(Collectors.toList());
            List<ExamineReportUnique> examineReportUniques = examineCheckReport.stream().map(x -> {
                ExamineReportUnique unique = new ExamineReportUnique();
                unique.setApproveBillId(x.getApproveBillId());
                unique.setReportProcessId(x.getReportProcessId());
                return unique;
            }).collect(Collectors.toList());
            List<ExamineReportUnique> hasApproveBill = examineReportUniques.stream().filter(x -> x.getApproveBillId() != null).collect(Collectors.toList());
            QFilter qFilter = null;
            // The first pair creates the filter; each later pair, itself a process-id and bill-id
            // match, is passed to or on that filter.
            for (ExamineReportUnique examineReportUnique : hasApproveBill) {
                if (qFilter == null) {
                    qFilter = new QFilter("reportprocess", QCP.equals, examineReportUnique.getReportProcessId()).and("approveBillId", QCP.equals, examineReportUnique.getApproveBillId());
                    continue;
                }
                qFilter.or(new QFilter("reportprocess", QCP.equals, examineReportUnique.getReportProcessId()).and("approveBillId", QCP.equals, examineReportUnique.getApproveBillId()));
            }
            // Process ids without a bill are added as one IN condition. When there are none and no
            // bill pairs either, qFilter stays null and showInContainerCross does nothing.
            if (!CollectionUtils.isEmpty(reportProcessIds)) {
                if (qFilter == null) {
                    qFilter = new QFilter("reportprocess", QCP.in, reportProcessIds);
                } else {
                    qFilter.or("reportprocess", QCP.in, reportProcessIds);
                }
            }
            showInContainerCross(qFilter);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Button) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                // Relies on showInContainerCross having cached the ids; if nothing was cached, the
                // handler returns and the dialog stays open.
                String json = getPageCache().get("ids");
                if (kd.epm.eb.common.utils.StringUtils.isEmpty(json)) {
                    return;
                }
                List<Long> ids = SerializationUtils.fromJsonString(json, List.class);
                List<ExamineCheckReportV1> examineCheckReportsV1 = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByListV1(ids);
                // result is true when at least one report did not pass. So "success" goes to the
                // parent only for the commit key and when no report failed; an empty list counts
                // as all passed. The dialog closes in either case.
                boolean result = examineCheckReportsV1.stream().anyMatch(e -> !e.getExamineCheckResultEnum().isPass());
                if ("commit".equals(getKey()) && !result) {
                    getView().returnDataToParent("success");
                }
                this.getView().close();
                break;
            case BTN_EXPORT:
                // The permission check runs first, so a denied user gets the exception before any
                // report data is queried.
                ExamineResultPlugin.this.checkExportPerm();
                exportData();
                break;
        }
    }

    @Override
    public Long getModelId() {
        // A missing model parameter yields 0 instead of null, and that value is also passed on to
        // the cross form.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        if (modelId == null) {
            return 0L;
        }
        return modelId;
    }

    /**
     * Reads the key from the page cache first and falls back to the show parameter. A non-empty
     * key is cached so later calls skip the parameter lookup.
     */
    private String getKey() {
        String key = (String) this.getPageCache().get("key");
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(key)) {
            key = (String) this.getView().getFormShowParameter().getCustomParam("key");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(key)) {
                getPageCache().put("key", key);
            }
        }
        return key;
    }

    /**
     * 在交叉表中展示
     */
    private void showInContainerCross(QFilter filter) {
        // A null filter, which occurs when no reports were passed in, leaves the cross panel
        // untouched.
        if (filter == null) {
            return;
        }
        // 获取所有的勾稽关系报告ids
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_examine_result_report", "id", filter.toArray());
        // Resolves the caller's filter to concrete report ids and caches them as JSON, so OK and
        // export later work on the same set. The cross form then receives a plain id filter.
        List<Long> ids = dynamicObjects.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
        getPageCache().put("ids", JsonUtils.getJsonString(ids));
        filter = new QFilter("id", QCP.in, ids);
        this.getView().setVisible(true, "crosspanel");
        getPageCache().put("isExamineVisible", "true");
        FormShowParameter showParameter = new FormShowParameter();
        // The page pool is reset to an empty map before the page id for the cross form is taken
        // from the page cache.
        getPageCache().put("pagePool", SerializationUtils.toJsonString(new HashMap()));
        String pageId = getPageIdAndCache(getPageCache(), "eb_examine_cross");
        showParameter.getOpenStyle().setTargetKey("crosspanel");
        showParameter.setPageId(pageId);
        showParameter.setCustomParam("model", this.getModelId());
        // The id filter is sent serialized as a one-element list, and the remaining options are
        // passed as strings.
        showParameter.setCustomParam("filter", SerializationUtils.toJsonString(Collections.singletonList(filter)));
        showParameter.setCustomParam("pagination", "false");
        showParameter.setCustomParam("single", "true");
        showParameter.setCustomParam("height", "511");
        showParameter.setFormId("eb_examine_cross");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setShowClose(true);
        showParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "ExamineResultPlugin_0", "epm-eb-formplugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * Reloads the cached ids as full report records. An empty cache returns without a message,
     * while ids that match no records raise a business exception.
     */
    private void exportData() {
        String json = getPageCache().get("ids");
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(json)) {
            return;
        }
        List<Long> ids = SerializationUtils.fromJsonString(json, List.class);
        QFilter filter = new QFilter("id", QCP.in, ids);
        List<ExamineCheckReportV2> examineCheckReportV2s = ExamineCheckDataServiceImpl.getInstance().queryCrossData(Collections.singletonList(filter));
        if (CollectionUtils.isEmpty(examineCheckReportV2s)) {
            throw new KDBizException(ResManager.loadKDString("没有需要导出的勾稽关系检查报告。", "ExamineResultPlugin_16", "epm-eb-formplugin"));
        }
        ExamineResultExportUtil.exportResultData(examineCheckReportV2s, getView());
    }

    // 检查导出的权限
    private void checkExportPerm() {
        // Users with root permission on the model skip the check. For everyone else, only the
        // report process type needs the export operation permission on bgm_rptpreparation, and
        // other process types pass without a check.
        Long modelId = getModelId();
        Long userId = UserUtils.getUserId();
        if (!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            if (ProcessTypeEnum.REPORT == getProcessType()) {
                // 在报表编制节点需要判断是否有操作权限
                String entityId = "bgm_rptpreparation";
                // A zero result from checkItemPermission is treated as the permission item not
                // being granted.
                if (checkItemPermission(userId, modelId, this.getBizAppId(), entityId, "2X8BI29NPEZC") == 0) {
                    throw new KDBizException(ResManager.loadKDString("您没有报表编制的的勾稽报告导出操作权限。", "ExamineResultPlugin_11", "epm-eb-formplugin"));
                }
            }
        }
    }

    private ProcessTypeEnum getProcessType() {
        // A missing processType parameter defaults to REPORT, so the export permission check
        // applies unless the caller names another type.
        final Object processType = this.getView().getFormShowParameter().getCustomParam("processType");
        if (processType != null) {
            return ProcessTypeEnum.getProcessTypeByNumber(processType.toString());
        }
        return ProcessTypeEnum.REPORT;
    }
}
