/*
 * Runs a list page for examine result records that hides its own bill list and instead opens the
 * eb_examine_cross form inside the crosspanel container, then drives that embedded form by sending
 * it CommandParam messages for export, annotation, delete and filter actions. The examine
 * condition arrives as a Base64-serialized map in the formCondition custom parameter; it is cached
 * in the page cache and turned into QFilters by formParamFilter, which also caches the model and
 * business-model ids that getModelId and the F7 filters read later. setFilter rewrites the status
 * filter, queries matching record ids and forwards them as one id filter, while dealMsg accepts
 * refreshPageData to swap in a new condition and refresh the list. afterCreateNewData must run
 * first, because it opens the embedded form that every later message targets.
 */
package kd.epm.eb.formplugin.examine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.lang3.StringUtils;

public class ExamineReportNewListPlugin extends AbstractListPlugin implements SubPage, MainPage, TreeNodeQueryListener {
    /**
     * Toolbar item keys matched in itemClick; BILLLISTKEY is the bill list control, which is
     * hidden but still refreshed and used for hyperlink events.
     */
    private final static String BTN_EXPORT = "export";
    private final static String BTN_ANNOTATION = "btn_annotation";
    private final static String BTN_DEL_ANNOTATION = "btn_del_annotation";
    private final static String BTN_DELETE = "delete";
    private final static String MODEL = "model";
    private static final String BILLLISTKEY = "billlistap";
    @Override
    public void initialize() {
        super.initialize();
        // Pointing the filter container at eb_examine_result_report makes its filter fields and F7
        // lookups come from the result report entity rather than this list's own form.
        FilterContainer fc = this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId("eb_examine_result_report");
        }

    }

    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        final Long modelId = this.getModelId();
        // Dimension, period, account, template and annotation lookups are restricted to the
        // current model only; examine lookups are also narrowed by business model when one is
        // cached.
        switch (args.getFieldName()) {
            case "detailentity.name":
            case "detailperiod.name":
            case "account.name":
            case "examine.ebtemplates.fbasedataid.name":
            case "annotation.modifydate":
            case  "annotation.remark":
                args.getQfilters().add(new QFilter("model", "=", modelId));
                break;
            case "examine.number":
            case "examine.name":
            case  "examine.explain":
                String bizModelId = (String) this.getPageCache().get("bizModelId");
                // The business-model id is cached as a string by afterCreateNewData or
                // formParamFilter; an empty value or "0" means no business model, so only the
                // model filter is added.
                if (StringUtils.isNotEmpty(bizModelId) && !"0".equals(bizModelId)) {
                    ((List<QFilter>) args.getQfilters()).add(new QFilter("group.businessmodel.id", "=", Long.parseLong(bizModelId)));
                }
                args.getQfilters().add(new QFilter("model", "=", modelId));
                break;
        }
    }


    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final BillList billList = getControl(BILLLISTKEY);
        // Without this listener billListHyperLinkClick would not fire for the list's hyperlink
        // columns.
        billList.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Its return value is unused here; the call only copies the ReportOrTaskPojo custom
        // parameter into the page cache.
        getReportOrTaskPojo();
        // The own bill list is hidden because results are shown by the embedded form opened next
        // in crosspanel.
        this.getView().setVisible(false, BILLLISTKEY);
        showInContainerCross();
        String schemeOrTaskId = (String) this.getView().getFormShowParameter().getCustomParam("schemeOrTaskId");
        if (StringUtils.isNotBlank(schemeOrTaskId)) {
            this.getPageCache().put("schemeOrTaskId", schemeOrTaskId);
        }
        Long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("bizModelId");
        if (bizModelId != null) {
            this.getPageCache().put("bizModelId", bizModelId.toString());
        }
        // When opened with sourceFrom "excel" the back button is disabled, so beforeItemClick
        // never returns data to the parent in that case.
        if ("excel".equals(this.getView().getFormShowParameter().getCustomParam("sourceFrom"))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"back"});
        }
    }

    @Override
    public void beforeShowBill(final BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        // The bill form is redirected to eb_examine_result_report only when the parameter is a
        // BaseShowParameter; other parameter types keep their form id.
        if (billShowParameter instanceof BaseShowParameter) {
            billShowParameter.setFormId("eb_examine_result_report");
        }
    }

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("back".equals(itemKey)) {
            // The item key itself ("back") is what the parent receives.
            this.getView().returnDataToParent(itemKey);
        }
    }

    /**
     * 在容器中打开勾稽检查结果页面
     */
    private void showInContainerCross() {
        // formParamFilter runs before modelFilter on purpose: it caches the condition's model id,
        // so getModelId then returns that id instead of falling back to the KEY_MODEL_ID custom
        // parameter.
        List<QFilter> filters = formParamFilter();
        filters.add(modelFilter());
        this.getView().setVisible(true, "crosspanel");
        this.getPageCache().put("isExamineVisible", "true");
        FormShowParameter showParameter = new FormShowParameter();

        // The target key crosspanel must match the panel made visible above, otherwise the
        // embedded form has nowhere to render.
        String pageId = getPageIdAndCache(getPageCache(), "eb_examine_cross");
        showParameter.getOpenStyle().setTargetKey("crosspanel");
        showParameter.setPageId(pageId);
        showParameter.setCustomParam(MODEL, getModelId());
        // The filters are sent as a JSON string custom parameter so the embedded form can rebuild
        // the same condition and model restriction.
        showParameter.setCustomParam("filter", SerializationUtils.toJsonString(filters));
        showParameter.setCustomParam("pagination","true");
        showParameter.setCustomParam("single","false");
        showParameter.setCustomParam("height","580");

        showParameter.setFormId("eb_examine_cross");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setShowClose(true);

        showParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_EXPORT:
                // Each check throws KDBizException on denial, which aborts the click before any
                // message is sent to the embedded form.
                checkExportPerm();
                sendExportDataMsg();
                break;
            case BTN_ANNOTATION:
                checkAnnotationPerm("36JX8QFCPKYM");
                sendAddAnnotationMsg();
                break;
            case BTN_DEL_ANNOTATION:
                checkAnnotationPerm("36JXCYKE9RQ/");
                sendDelAnnotationMsg();
                break;
            case BTN_DELETE:
                sendDelDataMsg();
                break;
        }
    }

    /**
     * 校验按钮权限：加注批注/删除批注
     *
     * @param permItemId 权限项ID
     */
    private void checkAnnotationPerm(String permItemId) {
        final Long modelId = this.getModelId();
        final Long userId = UserUtils.getUserId();
        // Users with root permission on the model skip the item check; for others, adding or
        // deleting annotations is checked only for REPORT process types, so other types pass
        // without a check.
        if (!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            if (ProcessTypeEnum.REPORT == this.getProcessType()) {
                String entityId = "bgm_rptpreparation";
                // A result of 0 from checkItemPermission is treated as no permission on the
                // bgm_rptpreparation entity.
                if (checkItemPermission(userId, modelId, this.getBizAppId(), entityId, permItemId) == 0) {
                    throw new KDBizException(ResManager.loadKDString("您没有报表编制的勾稽批注/撤销批准操作权限。",
                            "", "epm-eb-formplugin"));
                }
            }
        }
    }

    private void sendAddAnnotationMsg() {
        // Each send method builds a command from this form's id to eb_examine_cross with an
        // operation name; the embedded form is expected to act on addAnnotation, delAnnotation,
        // delData or exportData.
        CommandParam commandParam = new CommandParam(this.getView().getFormShowParameter().getFormId(),
                "eb_examine_cross", "addAnnotation");
        sendMsg(this.getView(), commandParam);
    }

    private void sendDelAnnotationMsg() {
        CommandParam commandParam = new CommandParam(this.getView().getFormShowParameter().getFormId(),
                "eb_examine_cross", "delAnnotation");
        sendMsg(this.getView(), commandParam);
    }

    private void sendDelDataMsg() {
        CommandParam commandParam = new CommandParam(this.getView().getFormShowParameter().getFormId(),
                "eb_examine_cross", "delData");
        sendMsg(this.getView(), commandParam);
    }

    private void sendExportDataMsg() {
        CommandParam commandParam = new CommandParam(this.getView().getFormShowParameter().getFormId(),
                "eb_examine_cross", "exportData");
        sendMsg(this.getView(), commandParam);
    }

    /**
     * 校验按钮权限：导出
     *
     */
    private void checkExportPerm() {
        final Long modelId = this.getModelId();
        final Long userId = UserUtils.getUserId();
        if (!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            // Unlike the annotation check, export is checked for both REPORT and TASK process
            // types.
            if (ProcessTypeEnum.REPORT == this.getProcessType() || ProcessTypeEnum.TASK == this.getProcessType()) {
                String entityId = "bgm_rptpreparation";
                if (checkItemPermission(userId, modelId, this.getBizAppId(), entityId, "2X8BI29NPEZC") == 0) {
                    throw new KDBizException(ResManager.loadKDString("您没有报表编制的的勾稽报告导出操作权限。",
                            "", "epm-eb-formplugin"));
                }
            }
        }
    }

    private ProcessTypeEnum getProcessType() {
        // Reads the condition lazily: the page cache wins, and the custom parameter is copied into
        // the cache on first use so later reads and updatePageData share one source.
        String cache = getPageCache().get("formCondition");
        if (cache == null) {
            cache = this.getFormCustomParam("formCondition");
            this.getPageCache().put("formCondition", cache);
        }
        Map<String, Object> condition = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(cache);
        Object processType = condition.get("processType");
        if (processType != null) {
            // The process type is looked up by the string form of the stored value; when the key
            // is absent the page behaves as REPORT.
            return ProcessTypeEnum.getProcessTypeByNumber(processType.toString());
        }
        return ProcessTypeEnum.REPORT;
    }

    @Override
    public void expandClick(final ListExpandEvent e) {
        super.expandClick(e);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
    }

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "status":
                final HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
                final int rowIndex = hyperLinkClickEvent.getRowIndex();
                BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
                Object focusRowPkId = list.getFocusRowPkId();
                // A click on the status column is turned into an expand event for the focused row,
                // reusing expandClick instead of opening the record.
                expandClick(new ListExpandEvent(BILLLISTKEY, focusRowPkId, rowIndex));
                break;
            default:
                // 其他字段超链接，不做处理
                break;
        }
        //不触发原有逻辑
        args.setCancel(true);
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // Only the first filter on the status property is rewritten; any further status filters
        // are left as they are.
        Optional<QFilter> first = e.getQFilters()
                .stream()
                .filter(q -> "status".equals(q.getProperty()))
                .findFirst();
        if (first.isPresent()) {
            QFilter qFilter = first.get();
            List<String> oldValue = new ArrayList<>(16);
            List<String> newValue = new ArrayList<>(16);
            // The status filter value may be a single string or a list, so both shapes are
            // collected into oldValue first.
            if (qFilter.getValue() instanceof List) {
                oldValue.addAll((List) qFilter.getValue());
            }else{
                oldValue.add((String)qFilter.getValue());
            }
            // 将状态筛选值映射为实际状态值
            oldValue.forEach(p -> {
                // Maps each displayed status code to stored status values: "10" becomes 45, 50 and
                // 40, "20" becomes 60, and any other code becomes 30. For example a selection of
                // ["10","20"] yields ["45","50","40","60"].
                if("10".equals(p)){
                    newValue.addAll(Arrays.asList("45","50","40"));
                }else if("20".equals(p)){
                    newValue.add("60");
                }else{
                    newValue.add("30");
                }
            });
            // The comparison is switched to "in" because one selected code can expand into several
            // stored values.
            qFilter.__setCP("in");
            qFilter.__setValue(newValue);
        }
        // The list filters are combined with the examine condition and model filter so the id
        // query matches what the embedded form should display.
        qFilters.addAll(formParamFilter());
        qFilters.add(modelFilter());
        DynamicObjectCollection ids = QueryServiceHelper.query("eb_examine_result_report", "id",
                qFilters.toArray(new QFilter[0]));
        // The matching ids are sent as a single "id in" filter; when the query finds nothing the
        // list is empty and the embedded form receives an empty id set.
        QFilter filter = new QFilter("id", "in", ids.stream().map(p -> p.getLong("id")).collect(Collectors.toList()));
        CommandParam commandParam = new CommandParam(this.getView().getFormShowParameter().getFormId(),
                "eb_examine_cross", "setFilter", SerializationUtils.toJsonString(Collections.singletonList(filter)));
        sendMsg(this.getView(), commandParam);
    }

    /**
     * 读取外部传入的勾稽条件，生成过滤条件
     *
     * @return 返回过滤条件
     */
    private List<QFilter> formParamFilter() {
        // Same lazy cache read as getProcessType; after updatePageData replaces the cached
        // condition, the next call here builds filters from the new one.
        String cache = getPageCache().get("formCondition");
        if (cache == null) {
            cache = this.getFormCustomParam("formCondition");
            this.getPageCache().put("formCondition", cache);
        }
        Map<String, Object> condition = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(cache);
        List<QFilter> qFilters = new ArrayList<>(10);
        Object model = condition.get(MODEL);
        // Caching the model and business-model ids here feeds getModelId and the examine F7
        // filter.
        if (model != null) {
            this.getPageCache().put(MODEL, model.toString());
        }
        Object bizModelId = condition.get("bizModelId");
        if (bizModelId != null) {
            this.getPageCache().put("bizModelId", bizModelId.toString());
        }
        Object processId = condition.get("processId");
        Object processType = condition.get("processType");
        if (processType != null) {
            // processType is cast to the enum here and stored as its index string on processtype;
            // for APPLY the process ids filter applybill, for any other type or when no type is
            // given they filter reportprocess.
            ProcessTypeEnum processTypeEnum = (ProcessTypeEnum) processType;
            qFilters.add(new QFilter("processtype", "=", String.valueOf(processTypeEnum.getIndex())));
            if (ProcessTypeEnum.APPLY.getNumber().equals(processTypeEnum.getNumber())) {
                if (processId != null) {
                    // processId holds a JSON array of longs, for example "[101,102]" becomes the
                    // list 101, 102 used in the "in" filter.
                    List<Long> processIds = SerializationUtils.fromJsonStringToList(processId.toString(), Long.class);
                    qFilters.add(new QFilter("applybill", "in", processIds));
                }
            } else {
                if (processId != null) {
                    List<Long> processIds = SerializationUtils.fromJsonStringToList(processId.toString(), Long.class);
                    qFilters.add(new QFilter("reportprocess", "in", processIds));
                }
            }
        } else {
            if (processId != null) {
                List<Long> processIds = SerializationUtils.fromJsonStringToList(processId.toString(), Long.class);
                qFilters.add(new QFilter("reportprocess", "in", processIds));
            }
        }
        Object period = condition.get("period");
        if (period != null) {
            // Period, data type and version are single ids parsed from their string form and
            // matched with equality.
            qFilters.add(new QFilter("period", "=", Long.parseLong(period.toString())));
        }
        Object dataType = condition.get("datatype");
        if (dataType != null) {
            qFilters.add(new QFilter("datatype", "=", Long.parseLong(dataType.toString())));
        }
        Object version = condition.get("version");
        if (version != null) {
            qFilters.add(new QFilter("version", "=", Long.parseLong(version.toString())));
        }
        Object entity = condition.get("entity");
        if (entity != null) {
            // Entity and template values are passed through unchanged as the operand of "in"
            // filters.
            qFilters.add(new QFilter("entity", "in", entity));
        }
        Object template = condition.get("template");
        if (template != null) {
            qFilters.add(new QFilter("template", "in", condition.get("template")));
        }
        return qFilters;
    }

    @Override
    public void dealMsg(final CommandParam commandParam) {
        String operation = commandParam.getOperation();
        // Only refreshPageData is handled; other operations sent to this page are ignored.
        if ("refreshPageData".equals(operation)) {
            updatePageData(commandParam);
        }
    }

    @Override
    public void sendMsg(final IFormView currView, final CommandParam cmd) {
        MainPage.super.sendMsg(currView, cmd);
    }

    /**
     * 刷新自助检查页面
     *
     * @param commandParam 命令参数
     */
    private void updatePageData(CommandParam commandParam) {
        List<Object> param = commandParam.getParam();
        // A message with no parameters leaves the cached condition and list untouched.
        if (param.size() < 1) {
            return;
        }
        //重新设置勾稽条件
        this.getPageCache().put("formCondition", (String) param.get(0));
        //更新表格
        BillList list = this.getControl(BILLLISTKEY);
        // Selection is cleared before refresh so rows chosen under the old condition do not stay
        // selected.
        list.clearSelection();
        list.refresh();
    }

    private QFilter modelFilter() {
        return new QFilter(MODEL, "=", this.getModelId());
    }

    @Override
    public Long getModelId() {
        // The cached model id, possibly set from the condition by formParamFilter, takes
        // precedence over the KEY_MODEL_ID custom parameter, which is cached on first use.
        String modelCache = getPageCache().get(MODEL);
        if (modelCache != null) {
            return IDUtils.toLong(modelCache);
        }
        Object modelParam = this.getFormCustomParam("KEY_MODEL_ID");
        getPageCache().put(MODEL, String.valueOf(modelParam));
        return IDUtils.toLong(modelParam);
    }

    @Override
    public IModelCacheHelper getIModelCacheHelper() {
        // The model cache helper is keyed by the same model id used for filters and permission
        // checks.
        return ModelCacheContext.getOrCreate(getModelId());
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

    }

    private ReportOrTaskPojo getReportOrTaskPojo() {
        // The pojo is passed as a JSON custom parameter keyed by the class name and, when present,
        // stored in the page cache through CacheUtils; null is returned when it is absent.
        String reportOrTaskPojoJsonStringObject = (String) getView().getFormShowParameter()
                .getCustomParam(ReportOrTaskPojo.class.getName());
        if (reportOrTaskPojoJsonStringObject != null) {
            ReportOrTaskPojo reportOrTaskPojo = JsonUtils.readValue(reportOrTaskPojoJsonStringObject, ReportOrTaskPojo.class);
            CacheUtils.put(getPageCache(), reportOrTaskPojo);
            return reportOrTaskPojo;
        }
        return null;
    }
}
