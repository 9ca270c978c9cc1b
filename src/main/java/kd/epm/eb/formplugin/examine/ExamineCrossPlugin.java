/*
 * Backs a sub-page that lists cross-sheet check report records, exchanging data with a front-end
 * control through ExamineCustomEvent. On creation it reads pagination, single, filter and height
 * from the show parameters and sends an init payload: either a first page of 100 rows with a
 * total, or a full list capped at a max size with counts per result code. User actions come back
 * as custom events, such as paging, linking to a report, adding, viewing or revoking annotations,
 * deleting records, exporting and closing, and customEvent dispatches them. Commands from the
 * parent page arrive through dealMsg. Actions that need a confirm dialog or a child form park the
 * selected ids in the page cache under keys such as crossIds, delData and annotationIds.
 * confirmCallBack or closedCallBack later reads them back and refreshes rows through
 * updateAnnotation or pageRefresh.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.business.examinev2.domain.ExaminePage;
import kd.epm.eb.business.examinev2.domain.ExamineRadio;
import kd.epm.eb.business.examinev2.service.ExamineCheckDataServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV2;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.examine.ExamineFormulaExtend;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.forecast.PredictCustomEvent;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService2;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 跨表勾稽数据详情页面
 */
public class ExamineCrossPlugin extends AbstractFormPlugin implements SubPage {
    /**
     * Shared service instance; used here only to remove annotation info when a revoke is
     * confirmed.
     */
    private static final ExamineCheckReportServiceImpl examineCheckReportService = ExamineCheckReportServiceImpl.getInstance();
    private static final Log log = LogFactory.getLog(ExamineCrossPlugin.class);


    /**
     * Both openAnnotationPage modes, view and add, register this callback id, so closing either
     * page with return data "success" refreshes the rows cached under CROSS_IDS.
     */
    private final static String CALLBACK_ADD_ANNOTATION = "add_annotation";
    private static final String CONFIRM_DEL_ANNOTATION = "confirmDelAnnotation";
    private static final String CONFIRM_DEL_DATA = "confirmDelData";
    /**
     * Page-cache key for the JSON array of record ids chosen for adding or revoking an annotation;
     * updateAnnotation reads it to reload just those rows.
     */
    private static final String CROSS_IDS = "crossIds";

    @Override
    public void afterCreateNewData(EventObject e) {

        // Show parameters arrive as strings, and Boolean.parseBoolean gives false for null or
        // anything but "true" in any case, so a missing pagination parameter means the non-paged,
        // full-list mode.
        Boolean pagination = Boolean.parseBoolean((String) getView().getFormShowParameter().getCustomParam("pagination"));


        Boolean single = Boolean.parseBoolean((String) getView().getFormShowParameter().getCustomParam("single"));

        // The filter parameter is a JSON list of serialized QFilter objects; paged mode also
        // copies the raw string into the page so the front end can echo it back with later paging
        // requests.
        List<?> filter = SerializationUtils.fromJsonStringToList((String) getView().getFormShowParameter().getCustomParam("filter"), QFilter.class);

        String height = (String) getView().getFormShowParameter().getCustomParam("height");


        sendDataInitEvent(pagination, single, filter, height);

    }

    /**
     * Builds the init payload for the front end; resultPage is true only when the parent view is
     * the eb_examine_result form, so the control can adapt to that host.
     */
    private void sendDataInitEvent(Boolean pagination, Boolean single, List<?> filter, String height) {
        JSONObject data = new JSONObject();
        data.put("pagination", pagination);
        data.put("single", single);
        data.put("height", height);
        data.put("resultPage", "eb_examine_result".equals(getView().getParentView().getEntityId()));
        List<ExamineCheckReportV2> examineCheckReportV2s;
        // Paged mode always starts at page 1 with 100 rows; the total comes from a separate count
        // over the same filter, so the front end can draw the pager without loading every row.
        if (pagination) {
            examineCheckReportV2s = ExamineCheckDataServiceImpl.getInstance().queryCrossDataByPage(filter, 1, 100);
            ExaminePage page = new ExaminePage();
            page.setCurrentPage(1);
            page.setPageSize(100);
            page.setTotal(ExamineCheckDataServiceImpl.getInstance().queryTotal(filter));
            page.setFilters((String) getView().getFormShowParameter().getCustomParam("filter"));
            data.put("page", page);
        } else {
            // Non-paged mode loads every matching record first and only then trims the list.
            examineCheckReportV2s = ExamineCheckDataServiceImpl.getInstance().queryCrossData(filter);

            // A null or zero maxsize field falls back to 1000. Example: 1500 matching rows with
            // maxsize 0 give an error notification and a list cut to the first 1000 rows.
            Integer maxsize = (Integer) this.getModel().getValue("maxsize");
            if (maxsize == null || maxsize == 0) {
                maxsize = 1000;
            }

            if (examineCheckReportV2s.size() > maxsize) {
                getView().showErrorNotification(ResManager.loadResFormat("检查报告记录超过%1行，为性能考虑，仅显示前%1条，更多查询勾稽报告。"
                        , "ExamineCrossPlugin_8", "epm-eb-formplugin", maxsize));
                examineCheckReportV2s = examineCheckReportV2s.stream().limit(maxsize).collect(Collectors.toList());
            }
            // All four counts are computed on the trimmed list. Result code 50 counts as not
            // allowed to submit, 45 and 60 as annotation required, and 40 as hint only; radio1
            // shows the total row count.
            ExamineRadio radio = new ExamineRadio();
            radio.setTitle(ResManager.loadResFormat("勾稽检查不通过，详情如下：", "ExamineCrossPlugin_0", "epm-eb-formplugin"));
            radio.setRadio1(ResManager.loadResFormat("全部（%1）", "ExamineCrossPlugin_1", "epm-eb-formplugin", examineCheckReportV2s.size()));
            radio.setRadio2(ResManager.loadResFormat("不允许提交（%1）", "ExamineCrossPlugin_2", "epm-eb-formplugin", examineCheckReportV2s.stream().filter(p -> 50 == p.getResult()).count()));
            radio.setRadio3(ResManager.loadResFormat("要求批注（%1）", "ExamineCrossPlugin_3", "epm-eb-formplugin", examineCheckReportV2s.stream().filter(p -> 45 == p.getResult() || 60 == p.getResult()).count()));
            radio.setRadio4(ResManager.loadResFormat("仅提示（%1）", "ExamineCrossPlugin_4", "epm-eb-formplugin", examineCheckReportV2s.stream().filter(p -> 40 == p.getResult()).count()));

            data.put("radio", radio);

            // The close button flag is sent only in non-paged mode, and is true when the parent is
            // bgm_rptpreparation or eb_executetask.
            data.put("showClose", "bgm_rptpreparation".equals(getView().getParentView().getEntityId())
                    || "eb_executetask".equals(getView().getParentView().getEntityId()));

        }


        // Rows are attached in both modes, after any trimming.
        data.put("crossData", examineCheckReportV2s);

        ExamineCustomEvent.getInstance().sendDataInitEvent(getView(), data);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Event names not listed below are ignored without any notice.
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // Any exception thrown by a handler, including the KDBizException from checkMutualRecords
        // or exportData, is shown as an error and logged, and a clean event is sent so the front
        // end can reset its state.
        try {
            if ("queryCrossDataByPage".equals(eventName)) {
                queryCrossDataByPage(eventArgs);
            } else if ("remarkColor".equals(eventName)) {
                remarkColor(eventArgs);
            } else if ("showMemberInfo".equals(eventName)) {
                examineLinkReport(eventArgs);
            } else if ("addAnnotation".equals(eventName)) {
                addAnnotation(eventArgs);
            } else if ("viewAnnotation".equals(eventName)) {
                viewAnnotation(eventArgs);
            } else if ("delAnnotation".equals(eventName)) {
                delAnnotation(eventArgs);
            } else if ("delData".equals(eventName)) {
                delData(eventArgs);
            } else if ("close".equals(eventName)) {
                collapseSplRule();
            } else if ("exportData".equals(eventName)) {
                exportData(eventArgs);
            }
        } catch (Exception ex) {
            getView().showErrorNotification(ex.getMessage());
            log.error(ex.getMessage(), ex);
            PredictCustomEvent.getInstance().sendCleanEvent(getView());
        }
    }

    /**
     * Opens the report instance behind a clicked member of an expression panel. The row gives the
     * model and examine number, the examine formula from the local cache gives an optional link
     * template, and the stored result report record gives the business model and, when needed, the
     * report context.
     */
    private void examineLinkReport(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);

        ExamineCheckReportV2 v2 = JSONObject.parseObject(jsonObject.getString("row"), ExamineCheckReportV2.class);
        // 从缓存创建
        ExamineCache orCreate = ExamineServiceImpl.getInstance().listExamineFromLocalCache(Long.parseLong(v2.getModelId())).getExamineCache();
        // 获取检查公式对象
        ExamineDto examineDto = orCreate.getExamineByNumber(v2.getExamineNumber());

        ExprPanel panel = JSONObject.parseObject(jsonObject.getString("panel"), ExprPanel.class);

        // The member key is expected to be "MGE" followed by an index into the formula extends;
        // for example, "MGE2" selects the third extend. Its link template id, if not empty,
        // narrows the report match; when the extends list is null, templateId stays null.
        String meg = panel.getMemberKey().replace("MGE", "");
        List<ExamineFormulaExtend> examineFormulaExtends = examineDto.getExamineFormulaExtends();
        Long templateId = null;
        if (examineFormulaExtends != null) {
            int i = Integer.parseInt(meg);
            ExamineFormulaExtend examineFormulaExtend = examineFormulaExtends.get(i);
            if (StringUtils.isNotEmpty(examineFormulaExtend.getLinkTemplateId())) {
                templateId = Long.parseLong(examineFormulaExtend.getLinkTemplateId());
            }
        }

        // 获取查询报告页签对象
        ReportOrTaskPojo reportOrTaskPojo = (ReportOrTaskPojo) CacheUtils.get(getView().getParentView().getPageCache(), ReportOrTaskPojo.class);

        // 勾稽报告记录
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(v2.getId()), "eb_examine_result_report");
        // 数据集
        long businessModelId = dynamicObject.getLong("dataset.businessmodel.id");

        if (reportOrTaskPojo == null) {
            reportOrTaskPojo = new ReportOrTaskPojo();
            reportOrTaskPojo.setModelIdLong(this.getModelId());
            reportOrTaskPojo.setBusinessModelIdLong(businessModelId);

            reportOrTaskPojo.setReportProcessIdLong(dynamicObject.getLong("reportprocess.id"));
            reportOrTaskPojo.setTitleString(dynamicObject.getString("template.name"));
            reportOrTaskPojo.setEnableMatchReportBoolean(true);

            String schemeOrTaskId = getView().getParentView().getPageCache().get("schemeOrTaskId");
            // Process type "2" becomes a REPORT context carrying a scheme id, and "1" becomes a
            // TASK context carrying a task list id. The id comes from the parent's cache under
            // schemeOrTaskId and is applied only when it is not blank; any other process type
            // leaves the type unset.
            if ("2".equals(dynamicObject.getString("processtype"))) {
                reportOrTaskPojo.setTypeString(ProcessTypeEnum.REPORT.name());
                if (org.apache.commons.lang.StringUtils.isNotBlank(schemeOrTaskId)) {
                    reportOrTaskPojo.setRptSchemaIdLong(Long.parseLong(schemeOrTaskId));
                }
            } else if ("1".equals(dynamicObject.getString("processtype"))) {
                reportOrTaskPojo.setTypeString(ProcessTypeEnum.TASK.name());
                if (org.apache.commons.lang.StringUtils.isNotBlank(schemeOrTaskId)) {
                    reportOrTaskPojo.setTaskListIdLong(Long.parseLong(schemeOrTaskId));
                }
            }
            reportOrTaskPojo.setBudgetPeriodIdLong(dynamicObject.getLong("reportprocess.period.id"));
            reportOrTaskPojo.setVersionIdLong(dynamicObject.getLong("reportprocess.version.id"));
            reportOrTaskPojo.setDataTypeIdLong(dynamicObject.getLong("reportprocess.datatype.id"));
        }

        this.getPageCache().put("dimMap", JsonUtils.getJsonString(panel.getDimMemberInfo()));

        // 获取目标报表
        List<ReportProcessPojo> matchedReportProcessPojoList = RelationGraphService2
                .getExamineLinkReportProcessPojoList(reportOrTaskPojo, panel.getDimMemberInfo(), templateId);

        // With exactly one match, the report opens in the parent view, and sendFormAction pushes
        // the parent's pending actions to the client because the open was queued on another view.
        // With no match, an error is shown; otherwise the user picks from a modal list.
        if (matchedReportProcessPojoList != null && matchedReportProcessPojoList.size() == 1) {
            ReportOpenUtil.openReoprt(this.getView().getParentView(), matchedReportProcessPojoList.get(0), panel.getDimMemberInfo());
            getView().sendFormAction(this.getView().getParentView());
        } else if (matchedReportProcessPojoList != null && matchedReportProcessPojoList.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("未匹配报表实例。", "BgExamineCheckCommand_10", "epm-eb-formplugin"));
        } else {
            // The dimension-to-member map is cached so that closedCallBack can pass it on to the
            // report the user picks.
            this.getPageCache().put("dimToMemMap", JsonUtils.getJsonString(panel.getDimMemberInfo()));
            showReportProcessF7(matchedReportProcessPojoList, businessModelId);
        }

    }

    /**
     * Shows the candidate report instances in the modal eb_examime_query_report form as JSON; its
     * close callback "selectReport" opens the chosen one.
     */
    private void showReportProcessF7(List<ReportProcessPojo> matchedReportProcessPojoList, Long businessModelId) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_examime_query_report");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("businessModelId", businessModelId);
        showParameter.setCustomParam("reportProcess", JsonUtils.getJsonString(matchedReportProcessPojoList));

        CloseCallBack callBack = new CloseCallBack(this, "selectReport");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the literal return data "success" triggers a row refresh; a closed or cancelled
        // annotation page changes nothing.
        if (CALLBACK_ADD_ANNOTATION.equals(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData != null && "success".equals(returnData.toString())) {
                updateAnnotation();
            }
        } else if ("selectReport".equals(actionId)) {
            // The returned object is the chosen ReportProcessPojo; it opens in this view with the
            // cached dimension map, or with a null map when that cache entry is empty.
            Object result = evt.getReturnData();
            if (result != null) {
                String dimToMemMapString = this.getPageCache().get("dimToMemMap");
                Map<String, String> dimToMemMap = null;
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimToMemMapString)) {
                    dimToMemMap = JsonUtils.readValue(dimToMemMapString, new TypeReference<Map<String, String>>() {
                    });
                }

                ReportOpenUtil.openReoprt(this.getView(), (ReportProcessPojo) result, dimToMemMap);
            }
        }
    }

    /**
     * Handles the front end's paging request: the page JSON carries the filters, current page and
     * page size. The total is recounted on every request, so deletions show up in the pager.
     */
    private void queryCrossDataByPage(String eventArgs) {
        ExaminePage page = JSONObject.parseObject(eventArgs, ExaminePage.class);
        List<?> filter = SerializationUtils.fromJsonStringToList(page.getFilters(), QFilter.class);
        List<ExamineCheckReportV2> examineCheckReportV2s = ExamineCheckDataServiceImpl.getInstance().queryCrossDataByPage(filter, page.getCurrentPage(), page.getPageSize());
        page.setTotal(ExamineCheckDataServiceImpl.getInstance().queryTotal(filter));
        JSONObject data = new JSONObject();
        data.put("page", page);
        data.put("crossData", examineCheckReportV2s);
        ExamineCustomEvent.getInstance().sendUpdateEvent(getView(), data);
    }

    /**
     * Passes the examine number to the parent page as a remarkColor command, sent from
     * eb_examine_cross to the parent's entity id.
     */
    private void remarkColor(String examineNumber) {
        CommandParam commandParam = new CommandParam("eb_examine_cross",
                getView().getParentView().getEntityId(), "remarkColor", new Object[]{examineNumber});
        sendMsg(getView(), commandParam);
    }

    /**
     * Tells the parent page to collapse its rule panel; the command takes no parameters.
     */
    private void collapseSplRule() {
        CommandParam commandParam = new CommandParam("eb_examine_cross",
                getView().getParentView().getEntityId(), "collapseSplRule", new Object[]{});
        sendMsg(getView(), commandParam);
    }

    /**
     * Refreshes rows after a delete. Paged mode replays the last page JSON that getSelectIds
     * stored under pageCache; non-paged mode uses the filter from loadOtherTemplate if one is
     * cached, else the original filter, and sends only the rows.
     */
    private void pageRefresh() {
        Boolean pagination = Boolean.parseBoolean((String) getView().getFormShowParameter().getCustomParam("pagination"));
        if (pagination) {
            String pageCache = getPageCache().get("pageCache");
            queryCrossDataByPage(pageCache);
        } else {
            String filterJson = getPageCache().get("otherTemplateFilter");
            if (StringUtils.isEmpty(filterJson)) {
                filterJson = (String) getView().getFormShowParameter().getCustomParam("filter");
            }
            List<?> filter = SerializationUtils.fromJsonStringToList(filterJson, QFilter.class);
            List<ExamineCheckReportV2> examineCheckReportV2s = ExamineCheckDataServiceImpl.getInstance().queryCrossData(filter);
            JSONObject data = new JSONObject();
            data.put("crossData", examineCheckReportV2s);
            ExamineCustomEvent.getInstance().sendUpdateEvent(getView(), data);
        }
    }

    /**
     * Stores the page for later refreshes, loads the selected result records, and opens the
     * annotation form in view mode on the annotation of the first record.
     */
    private void viewAnnotation(String eventArgs) {
        JSONObject parse = JSONObject.parseObject(eventArgs);
        getPageCache().put("pageCache", parse.getString("page"));
        List<Long> selectIds = JSONObject.parseArray(parse.getString("ids"), Long.class);
        QFilter qFilter = new QFilter("id", QCP.in, selectIds);
        DynamicObjectCollection reports = QueryServiceHelper.query("eb_examine_result_report",
                "id,examine.id,examine.checkinfluence,reportprocess,status,annotation,processtype,applybill,dimrange", qFilter.toArray());
        openAnnotationPage(true, reports);
    }

    private void addAnnotation(String eventArgs) {
        // Checks run in this order: a non-empty selection, then per record a not-passed status,
        // then an examine whose check influence is POSTIL. The first record that fails stops the
        // action with a tip; the lock check and the existing-annotation check follow.
        List<Long> selectIds = getSelectIds(eventArgs);
        if (CollectionUtils.isEmpty(selectIds)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行记录。", "DataIntegrationEasListPlugin_1", "epm-eb-formplugin"));
            return;
        }
        // The ids are cached before validation, so a later successful close of the annotation page
        // reloads exactly these rows.
        getPageCache().put(CROSS_IDS, JSONObject.toJSONString(selectIds));
        QFilter qFilter = new QFilter("id", QCP.in, selectIds);
        DynamicObjectCollection reports = QueryServiceHelper.query("eb_examine_result_report",
                "id,examine.id,examine.checkinfluence,reportprocess,status,annotation,processtype,applybill,dimrange",
                qFilter.toArray());
        for (DynamicObject dynamicObject : reports) {
            int status = dynamicObject.getInt("status");
            if (status != ExamineCheckResultEnum.NoPass.getIndex()
                    && status != ExamineCheckResultEnum.NoPassCanAnnotation.getIndex()
                    && status != ExamineCheckResultEnum.NoPassIgnore.getIndex()) {
                getView().showTipNotification(ResManager
                        .loadKDString("仅允许选择“不通过”的状态记录，请检查。", "ExamineCheckReportPlugin_15", "epm-eb-formplugin"));
                return;
            }
            String checkinfluence = dynamicObject.getString("examine.checkinfluence");
            if (!ExamineBehaviorEnum.POSTIL.getValue().equals(checkinfluence)) {
                getView()
                        .showTipNotification(ResManager.loadResFormat("仅可选择校验影响为“%1”的记录进行勾稽批注",
                                "ExamineCheckReportPlugin_17", "epm-eb-formplugin", ExamineBehaviorEnum.POSTIL.getAlias()));
                return;
            }
        }
        // Zero means no annotation; if any selected record already links to one, no new annotation
        // page opens.
        Set<Long> annotations = reports.stream().filter(x -> x.getLong("annotation") != 0)
                .map(x -> x.getLong("annotation")).collect(Collectors.toSet());
        // The annotation page locks an apply-type flow by its apply bill, any other by its flow node.
        Set<Long> reportProcessIds = reports.stream().map(x -> x.getLong(ProcessTypeEnum.APPLY.getIndex() == x.getInt("processtype")
                ? "applybill" : "reportprocess")).collect(Collectors.toSet());
        // Lock records in eb_exannotation_mutual are matched on annotation_process against the
        // apply bill or report process ids collected above.
        DynamicObjectCollection mutualRecords = QueryServiceHelper.query("eb_exannotation_mutual",
                "annotation_user.id,annotation_user.name,createdate",
                new QFilter("annotation_process", QCP.in, reportProcessIds).toArray());
        // Throws when another user holds a fresh lock; customEvent catches that and shows the
        // message.
        checkMutualRecords(mutualRecords);
        if (CollectionUtils.isNotEmpty(annotations)) {
            getView().showTipNotification(ResManager.loadKDString("批注信息记录已存在。", "ExamineCheckReportPlugin_16", "epm-eb-formplugin"));
        } else {
            openAnnotationPage(false, reports);
        }
    }

    /**
     * Only a lock created by a different user within the last hour blocks: 60 * 60 * 1000 =
     * 3,600,000 ms. A lock made 30 minutes ago by someone else throws; one made 61 minutes ago, or
     * any lock of the current user, is ignored. A null collection means no check.
     */
    private void checkMutualRecords(DynamicObjectCollection mutualRecords) {
        if (mutualRecords == null) {
            return;
        }
        for (DynamicObject mutualRecord : mutualRecords) {
            if (getUserId() != mutualRecord.getLong("annotation_user.id") && System.currentTimeMillis() - mutualRecord
                    .getDate("createdate").getTime() < 60 * 60 * 1000L) {
                throw new KDBizException(ResManager.loadResFormat("用户“%1”正在编制当前报告的批注信息，请稍后再试。"
                        , "ExamineCheckReportPlugin_14", "epm-eb-formplugin", mutualRecord.getString("annotation_user.name")));
            }
        }
    }


    /**
     * Opens the annotation form as a modal, with a page id built from this view's page id. View
     * mode loads the annotation of the first record, and add mode opens a new one. The records go
     * to the form as a Base64-serialized parameter along with the model id.
     */
    private void openAnnotationPage(boolean viewAnnotation, List<DynamicObject> reports) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setPageId("eb_examine_annotatio_v1_" + getView().getPageId() + "_");
        showParameter.setFormId("eb_examine_annotatio_v1");
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_ADD_ANNOTATION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        if (viewAnnotation && CollectionUtils.isNotEmpty(reports) && (reports.get(0) != null)) {
            DynamicObject dynamicObject = reports.get(0);
            showParameter.setPkId(dynamicObject.getLong("annotation"));
        }
        showParameter.setStatus(viewAnnotation ? OperationStatus.VIEW : OperationStatus.ADDNEW);

        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("examineReport", SerializationUtils.serializeToBase64(reports));
        getView().showForm(showParameter);
    }

    /**
     * 删除勘校报告
     */
    private void delData(String eventArgs) {
        // Deletion checks, in order: a non-empty selection; no record in Annotation status; no
        // record whose report process is UNDERWAY or COMPLETED. The first failure shows a tip
        // naming the examine number and stops.
        List<Long> selectIds = getSelectIds(eventArgs);
        if (CollectionUtils.isEmpty(selectIds)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行记录。", "DataIntegrationEasListPlugin_1", "epm-eb-formplugin"));
            return;
        }
        
        // The rows returned here are read for status, examine.number and reportprocess.
        DynamicObjectCollection dynamicObjects = ExamineCheckReportServiceImpl.getInstance().getProcessMapNew(getModelId(), selectIds);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (ExamineCheckResultEnum.Annotation.getIndex() == dynamicObject.getInt("status")) {
                getView().showTipNotification(ResManager
                        .loadResFormat("批注通过的勾稽报告[%1]不可删除。", "", "epm-eb-formplugin", dynamicObject.getString("examine.number")));
                return;
            }
        }

        // The process status is not on those rows, so a second query reads it for each report
        // process id.
        List<Long> reportprocess = dynamicObjects.stream().map(x -> x.getLong("reportprocess")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", QCP.in, reportprocess);
        DynamicObjectCollection reportProcessDynamicList = QueryServiceHelper.query( "eb_reportprocess", "id, status", filter.toArray());

        for (DynamicObject doj : reportProcessDynamicList) {
            // A status string that matches no enum number maps to null, which is neither blocking
            // state, so it does not prevent deletion.
            BgTaskStateEnum status = getBgTaskStateDesc(doj.getString("status"));
            if (BgTaskStateEnum.UNDERWAY == status || BgTaskStateEnum.COMPLETED == status) {

                // Finds the selected record that points at the blocking process, so the tip can
                // name its examine number.
                DynamicObject dynamicObject = dynamicObjects.stream().filter(x -> doj.getLong("id") == x.getLong("reportprocess")).findFirst().get();

                getView().showTipNotification(ResManager
                        .loadResFormat("勾稽报告[%1]所在的报表已提交，不能删除该勾稽报告。", "", "epm-eb-formplugin", dynamicObject.getString("examine.number")));
                return;
            }
        }

        // The ids are kept in the page cache because the actual delete happens only in
        // confirmCallBack after the user answers Yes.
        getPageCache().put("delData", JSONObject.toJSONString(selectIds));
        getView().showConfirm(ResManager.loadKDString("确定删除选择的数据？", "ExamineCrossPlugin_6", "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CONFIRM_DEL_DATA, this));
    }


    /**
     * Linear search over the enum by its number; returns null when nothing matches, including for
     * a null status.
     */
    private BgTaskStateEnum getBgTaskStateDesc(String status) {
        for (BgTaskStateEnum value : BgTaskStateEnum.values()) {
            if (StringUtils.equals(value.getNumber(), status)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 勾稽稽核报告导出
     */
    private void exportData(String eventArgs) {
        // Reloads the selection from the database rather than trusting the front-end rows; an
        // empty result throws, and customEvent shows that message.
        List<Long> selectIds = getSelectIds(eventArgs);
        QFilter filter = new QFilter("id", QCP.in, selectIds);
        List<ExamineCheckReportV2> examineCheckReportV2s = ExamineCheckDataServiceImpl.getInstance()
                .queryCrossData(Collections.singletonList(filter));
        if (CollectionUtils.isEmpty(examineCheckReportV2s)) {
            throw new KDBizException(ResManager.loadKDString("请选择需要导出的数据。", "ExamineCrossPlugin_7", "epm-eb-formplugin"));
        }

        ExamineResultExportUtil.exportResultData(examineCheckReportV2s, getView());
    }


    /**
     * 校验报表实例状态
     */
    private boolean checkReportProcessStatus(Set<Long> reportProcessIds) {
        QFilter qFilter = new QFilter("id", QCP.in, reportProcessIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "status", qFilter.toArray());
        if (query == null) {
            throw new KDBizException(ResManager
                    .loadKDString("当前报表实例不存在。", "ExamineCheckReportPlugin_11", "epm-eb-formplugin"));
        }
        for (DynamicObject object : query) {
            String status = object.getString("status");
            if ("3".equals(status) || "5".equals(status)) {

                // 报表已提交或已审核
                return true;
            }

        }
        return false;
    }

    /**
     * 删除批注
     */
    private void delAnnotation(String eventArgs) {
        // Decision chain for revoking. No annotation on any selected record gives a tip; a
        // submitted or audited process blocks. More than one distinct modifier including 0 (some
        // record unannotated) gives "not annotated". At most one distinct modifier equal to the
        // current user asks for confirmation, and anything else is refused. Example: {me, 0} is
        // not annotated, {me} confirms, {other} is refused.
        List<Long> selectIds = getSelectIds(eventArgs);
        if (CollectionUtils.isEmpty(selectIds)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行记录。", "DataIntegrationEasListPlugin_1", "epm-eb-formplugin"));
            return;
        }
        getPageCache().put(CROSS_IDS, JSONObject.toJSONString(selectIds));
        QFilter qFilter = new QFilter("id", QCP.in, selectIds);
        DynamicObjectCollection reports = QueryServiceHelper.query("eb_examine_result_report",
                "id,examine.id,reportprocess,status,annotation.id,annotation.modifier.id",
                qFilter.toArray());
        Set<Long> annotations = reports.stream().map(x -> x.getLong("annotation.id")).filter(x -> x != null && x != 0)
                .collect(Collectors.toSet());
        // The non-zero annotation ids are cached for confirmDelAnnotation, which cannot see the
        // selection.
        getPageCache().put("annotationIds", SerializationUtils.toJsonString(annotations));
        Set<Long> reportProcessIds = reports.stream().map(x -> x.getLong("reportprocess")).collect(Collectors.toSet());
        Set<Long> userIds = reports.stream().map(x -> x.getLong("annotation.modifier.id")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(annotations)) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前勾稽报告无批注信息。", "ExamineCheckReportPlugin_1", "epm-eb-formplugin"));
        } else if (checkReportProcessStatus(reportProcessIds)) {
            getView().showTipNotification(
                    ResManager.loadKDString("报表已提交或已审核，不允许撤销批注。", "ExamineCheckReportPlugin_10", "epm-eb-formplugin"));
        } else if (userIds.size() > 1 && userIds.contains(0L)) {
            getView().showTipNotification(
                    ResManager.loadKDString("勾稽报告未批注。", "ExamineCheckReportPlugin_20", "epm-eb-formplugin"));
        } else if (userIds.size() <= 1 && userIds.contains(getUserId())) {
            getView().showConfirm(ResManager.loadKDString("确定撤销批注？", "ExamineCheckReportPlugin_3", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_DEL_ANNOTATION, this));
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("非批注人不允许撤销批注。", "ExamineCheckReportPlugin_2", "epm-eb-formplugin"));
        }
    }

    /**
     * 确认删除批注事件
     */
    private void confirmDelAnnotation() {
        // Reads the cached annotation ids and deletes them in a required transaction. A positive
        // delete count clears the link on the result reports and refreshes the rows; an exception
        // marks the transaction for rollback and shows a failure message.
        String annotationIds = getPageCache().get("annotationIds");
        if (StringUtils.isEmpty(annotationIds)) {
            getView().showErrorNotification(ResManager.loadKDString("撤销失败。", "ApplyBgApplybillListPlugin_8", "epm-eb-formplugin"));
            return;
        }
        List<Long> ids = SerializationUtils.fromJsonStringToList(annotationIds, Long.class);
        try (TXHandle tx = TX.required("delAnnotationInfo")) {
            try {
                int i = examineCheckReportService.delAnnotationInfoV1(ids);
                if (i > 0) {
                    getView().showSuccessNotification(ResManager.loadKDString("撤销成功。", "AnalysisCanvasDesignPlugin_12", "epm-eb-formplugin"));
                    updateExamineCheckReport(ids);
                    updateAnnotation();
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("撤销失败。", "ApplyBgApplybillListPlugin_8", "epm-eb-formplugin"));
                }
            } catch (Exception ex) {
                log.error("撤销失败：" + ex);
                tx.markRollback();
                getView().showErrorNotification(ResManager.loadKDString("撤销失败。", "ApplyBgApplybillListPlugin_8", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * 撤销后修改勾稽报告的数据
     *
     * @param annotationIds 批注ID
     */
    private void updateExamineCheckReport(List<Long> annotationIds) {
        // Finds the result reports still linked to the revoked annotations, loads them in full,
        // clears the link, reverts their status, and saves them in one call. If none are found,
        // only a tip is shown and nothing is saved.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_examine_result_report", "id", new QFilter("annotation", QCP.in, annotationIds).toArray());
        if (query == null || query.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行记录。", "DataIntegrationEasListPlugin_1", "epm-eb-formplugin"));
            return;
        }
        List<Long> ids = query.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        DynamicObject[] examineCheckReports = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("eb_examine_result_report"));
        for (DynamicObject dynamicObject : examineCheckReports) {
            dynamicObject.set("annotation", null);
            updateExamineReportStatus(dynamicObject);
        }
        SaveServiceHelper.save(examineCheckReports);
    }

    /**
     * Reverts only records in Annotation status: POSTIL examines go back to NoPassCanAnnotation
     * and HINT examines to NoPassIgnore; any other influence or status is left as is.
     */
    private void updateExamineReportStatus(DynamicObject dynamicObject) {
        if (ExamineBehaviorEnum.POSTIL.getValue().equals(dynamicObject.getString("examine.checkinfluence"))
                && dynamicObject.getInt("status") == ExamineCheckResultEnum.Annotation.getIndex()) {
            dynamicObject.set("status", ExamineCheckResultEnum.NoPassCanAnnotation.getIndex());
        }
        if (ExamineBehaviorEnum.HINT.getValue().equals(dynamicObject.getString("examine.checkinfluence"))
                && dynamicObject.getInt("status") == ExamineCheckResultEnum.Annotation.getIndex()) {
            dynamicObject.set("status", ExamineCheckResultEnum.NoPassIgnore.getIndex());
        }
    }


    /**
     * Reloads the rows cached under CROSS_IDS and hands them to the front end to update their
     * annotation cells; does nothing when no ids are cached.
     */
    private void updateAnnotation() {
        String data = getPageCache().get(CROSS_IDS);
        if (StringUtils.isNotEmpty(data)) {
            List<Long> selectIds = JSONObject.parseArray(data, Long.class);
            QFilter filter = new QFilter("id", QCP.in, selectIds);
            List<ExamineCheckReportV2> examineCheckReportV2s = ExamineCheckDataServiceImpl.getInstance()
                    .queryCrossData(Collections.singletonList(filter));
            ExamineCustomEvent.getInstance().updateRowAnnotation(getView(), examineCheckReportV2s);
        }
    }

    /**
     * As a side effect, caches the page JSON under pageCache for pageRefresh. With selectAll, the
     * ids come from the page's filters and cover every matching record, not just the visible page;
     * for example, 250 matches on pages of 100 give all 250 ids.
     */
    private List<Long> getSelectIds(String eventArgs) {
        JSONObject parse = JSONObject.parseObject(eventArgs);
        getPageCache().put("pageCache", parse.getString("page"));
        Boolean selectAll = parse.getBoolean("selectAll");
        if (selectAll != null && selectAll) {
            ExaminePage page = JSONObject.parseObject(parse.getString("page"), ExaminePage.class);
            List<?> filter = SerializationUtils.fromJsonStringToList(page.getFilters(), QFilter.class);
            return ExamineCheckDataServiceImpl.getInstance().queryCrossDataIds(filter);
        }
        return JSONObject.parseArray(parse.getString("ids"), Long.class);
    }

    @Override
    public Long getModelId() {
        // The model id comes from the "model" show parameter, converted by IDUtils.
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer acts. The delete branch reads the ids parked by delData, deletes those
        // reports and refreshes the list.
        if (evt.getResult() == MessageBoxResult.Yes) {
            if (CONFIRM_DEL_ANNOTATION.equals(evt.getCallBackId())) {
                confirmDelAnnotation();
            } else if (CONFIRM_DEL_DATA.equals(evt.getCallBackId())) {
                List<Long> selectIds = JSONObject.parseArray(getPageCache().get("delData"), Long.class);
                ExamineCheckDataServiceImpl.getInstance().deleteReport(selectIds);
                pageRefresh();
            }
        }
    }

    /**
     * Handles commands from the parent page. Most of them only ask the front-end control to start
     * the action, and the control then posts back a custom event with its selection.
     */
    public void dealMsg(CommandParam com) {
        String operation = com.getOperation();
        if ("setFilter".equals(operation)) {
            ExamineCustomEvent.getInstance().sendFiltersEvent(getView(), (String) com.getParam().get(0));
        } else if ("addAnnotation".equals(operation)) {
            ExamineCustomEvent.getInstance().addAnnotation(getView());
        } else if ("delAnnotation".equals(operation)) {
            ExamineCustomEvent.getInstance().delAnnotation(getView());
        } else if ("delData".equals(operation)) {
            ExamineCustomEvent.getInstance().delData(getView());
        } else if ("exportData".equals(operation)) {
            ExamineCustomEvent.getInstance().exportData(getView());
            // The export log entry is written when the command is forwarded to the front end.
            writeLog("export", new MultiLangEnumBridge("导出", "AnalyseReportTemplateListPlugin_18", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("导出成功", "AnalyseReportTemplateListPlugin_19", "epm-eb-formplugin"));
        } else if ("loadOtherTemplate".equals(operation)) {
            // Remembers the new filter so pageRefresh reuses it, then re-initializes in non-paged,
            // single mode with height "0".
            getPageCache().put("otherTemplateFilter", (String) com.getParam().get(0));
            List<?> filter = SerializationUtils.fromJsonStringToList((String) com.getParam().get(0), QFilter.class);
            sendDataInitEvent(false, true, filter, "0");
        }

    }
}
