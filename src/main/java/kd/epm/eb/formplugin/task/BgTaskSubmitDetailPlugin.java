/*
 * Shows budget task process records in a grid of report, organization, process status and
 * executors, and lets the user remind executors, open an executor list or export the grid to a
 * spreadsheet. The query filters are either a serialized list passed in by the opening form or are
 * built from task, template, organization and task-list ids plus the current user as supervisor;
 * the search box adds a template-name filter on top. A "state" filter is kept out of the database
 * query and applied afterwards against process status, which is loaded separately. The notice
 * button turns the selected rows' executors into per-executor parameter maps, adds task details to
 * them and opens a modal message form, whose close callback reports success. Export writes the
 * grid under a four-column header built by getTemplateData.
 */
package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.helper.BgTaskProcessHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 任务报送明细
 */
public class BgTaskSubmitDetailPlugin extends AbstractFormPlugin {

    /**
     * Key of the entry grid shared by the refresh, click, export and hyperlink handlers.
     */
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Wires the notice, buttondown and buttonap buttons, hyperlinks in the grid and the search
     * box's Enter key to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button label = (Button) this.getControl("notice");
        label.addClickListener(this);
        Button buttondown = (Button) this.getControl("buttondown");
        buttondown.addClickListener(this);
        Button btn = (Button) this.getControl("buttonap");
        btn.addClickListener(this);
        EntryGrid entry = (EntryGrid) this.getView().getControl(ENTRYENTITY);
        entry.addHyperClickListener(this);
        Search se = (Search) this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Each search starts again from getqFilter's base filters, so a new search
                // replaces an earlier one instead of narrowing it; null or empty text reloads the
                // grid with the base filters only.
                if (event.getText() != null && !"".equals(event.getText())) {
                    // For example, the text "Q1" keeps processes whose template name contains "Q1"
                    // anywhere.
                    QFilter qf = new QFilter("template.name", "like", "%" + event.getText() + "%");
                    List<QFilter> qFilters = getqFilter();
                    qFilters.add(qf);
                    refreshEntity(qFilters);
                } else {
                    refreshEntity(getqFilter());
                }
            }
        });
    }

    /**
     * The grid is filled once the form's data is created, using the filters from getqFilter.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        refreshEntity(getqFilter());
    }

    /**
     * Loads process records for the given filters, looks up each record's process status, and
     * rebuilds the grid with only the records whose status passes the separate state check.
     */
    private void refreshEntity(List<QFilter> qFilters) {
        // Holds the operator of a "state" filter, or stays null when there is none; if several
        // state filters are passed, the last one wins because the loop overwrites it.
        String CP = null;
        //状态条件不参与查询，按过程状态单独过滤
        List<QFilter> list = new ArrayList<>(16);
        for (QFilter q : qFilters) {
            if ("state".equals(q.getProperty())) {
                CP = q.getCP();
            } else {
                // Every other filter is rebuilt from its property, operator and value before it
                // goes into the query.
                list.add(new QFilter(q.getProperty(), q.getCP(), q.getValue()));
            }
        }
        String selects = "id,template.name,org.name,state,executors,task";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_taskprocess", selects, list.toArray(new QFilter[0]));
        // The grid is cleared before any refill, so an empty query result leaves an empty grid,
        // and updateView below runs in both cases.
        this.getModel().deleteEntryData(ENTRYENTITY);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            // The ids are gathered so that the status of all loaded processes is fetched in one
            // call.
            Set<Long> taskProcessIds = Arrays.stream(dynamicObjects).map(e -> e.getLong("id")).collect(Collectors.toSet());
            Map<Long, String> processStatusMap = Maps.newLinkedHashMap();
            QFBuilder builder = new QFBuilder("id", "in", IDUtils.toLongs(taskProcessIds));
            // 获取过程状态
            BgTaskProcessHelper.loadReportProcessStatus(this.getModelId(), builder, processStatusMap);
            this.getModel().beginInit();
            for (DynamicObject dynamicObject : dynamicObjects
            ) {
                boolean isFilterData = false;
                // 过程状态
                String reportProcessStatus = processStatusMap.get(dynamicObject.getLong("id"));
                // Rows are kept as follows: no status means drop; no state filter means keep; "="
                // keeps only the COMPLETED number; "!=" keeps every other status; any other
                // operator keeps nothing. For example, with operator "!=" and a status equal to
                // COMPLETED's number, the row is dropped.
                if (StringUtils.isNotEmpty(reportProcessStatus)) {
                    if (StringUtils.isEmpty(CP)) {
                        isFilterData = true;
                    } else {
                        // 条件为已完成时，只保留已完成的数据
                        if (CP.equals("=") && BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcessStatus)) {
                            isFilterData = true;
                        }

                        // 条件为未完成时，只保留未完成的数据
                        if (CP.equals("!=") && !BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcessStatus)) {
                            isFilterData = true;
                        }
                    }
                }
                if(isFilterData){
                    int row = this.getModel().createNewEntryRow(ENTRYENTITY);
                    DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
                    rowEntity.set("reportname", dynamicObject.getString("template.name"));
                    rowEntity.set("orgname", dynamicObject.getString("org.name"));
                    // The grid stores the raw status number; downFile turns it into display text.
                    rowEntity.set("status", reportProcessStatus);
                    // taskid is read back by the notice handler to look up task details for each
                    // executor.
                    rowEntity.set("taskid", dynamicObject.getString("task.id"));
                    rowEntity.set("taskname", dynamicObject.getString("task.name"));
                    rowEntity.set("orgnumber", dynamicObject.getString("org.number"));
                    DynamicObjectCollection objects = dynamicObject.getDynamicObjectCollection("executors");
                    DynamicObjectCollection executors = rowEntity.getDynamicObjectCollection("executors");
                    if (CollectionUtils.isNotEmpty(objects)) {
                        // Duplicates are removed by fbasedataid_id, so a user listed twice on one
                        // process shows up once in that row.
                        Set<Long> executorIds = new HashSet<>(objects.size());
                        for (DynamicObject object : objects) {
                            if (executorIds.add(object.getLong("fbasedataid_id"))) {
                                executors.add(object);
                            }
                        }
                    }
                }
            }
            this.getModel().endInit();
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Builds the base filter list, which is a new list on each call, so callers can add to it
     * freely. When the opening form passes "Qfilters", that Base64-serialized list is returned as
     * it is, and the id parameters are ignored.
     */
    private List<QFilter> getqFilter() {
        Long taskId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("taskId"));
        Long templateId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("templateId"));
        Long orgId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("orgId"));
        Long tasklistId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("tasklistId"));
        String qfString = (String) this.getView().getFormShowParameter().getCustomParam("Qfilters");
        List<QFilter> qFilters = new ArrayList<>(16);
        if (qfString != null) {
            qFilters = (ArrayList<QFilter>) SerializationUtils.deSerializeFromBase64(qfString);
            return qFilters;
        } else {
            // Without passed filters, rows are limited to the given task and to processes whose
            // entry has the current user as supervisor.
            qFilters.add(new QFilter("task", "=", taskId));
            qFilters.add(new QFilter("entryentity.supervisor", "=", this.getUserId()));
            // The template, organization and task-list conditions are added only when
            // isNotEmptyLong accepts the passed id.
            if (IDUtils.isNotEmptyLong(templateId)) {
                qFilters.add(new QFilter("template", "=", templateId));
            }
            if (IDUtils.isNotEmptyLong(orgId)) {
                qFilters.add(new QFilter("org", "=", orgId));
            }
            if (IDUtils.isNotEmptyLong(tasklistId)) {
                qFilters.add(new QFilter("task.tasklist", "=", tasklistId));
            }
        }
        return qFilters;
    }

    /**
     * Routes clicks by control key: notice sends a reminder, buttonap closes the form, buttondown
     * exports the grid.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("notice".equals(key)) {
            // beforeClick has already cancelled this branch when no row is selected, so rows holds
            // at least one index here.
            EntryGrid entry = (EntryGrid) this.getView().getControl(ENTRYENTITY);
            int[] rows = entry.getSelectRows();
            Set<String> set = new HashSet<>(16);
            List<Map<String, String>> paramsList = new ArrayList<>();
            for (int row : rows
            ) {
                DynamicObjectCollection executors = (DynamicObjectCollection) this.getModel().getValue("executors", row);
                if (CollectionUtils.isNotEmpty(executors)) {
                    // The set merges executor ids across all selected rows, so a user on several
                    // rows is counted once when the message form opens.
                    set.addAll(executors.stream().map(e -> e.getString("fbasedataid_id")).collect(Collectors.toSet()));
                }
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
                String taskid = entryRowEntity.getString("taskid");
                String orgname = entryRowEntity.getString("orgname");
                String orgnumber = entryRowEntity.getString("orgnumber");
                // One fresh id is made per selected row and shared by every parameter map built
                // from that row's executors.
                String id = StrUtils.getSimpleUuidIdString();
                // One parameter map is added per executor, so two rows with three executors each
                // give six maps.
                executors.forEach(e -> {
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("id", id);
                    param.put("taskid", taskid);
                    param.put("receiver", e.getString("fbasedataid_id"));
                    param.put("org.number", orgnumber);
                    param.put("org.name", orgname);
                    paramsList.add(param);
                });


            }
            // Task ids repeat when a task has several executors or rows; the "in" query returns
            // each matching task once.
            Long[] taskids = paramsList.stream().map(e -> Long.valueOf(e.get("taskid"))).toArray(Long[]::new);
            List<DynamicObject> task = QueryServiceHelper.query("eb_task", "id,name,number," +
                    "org.name,org.number,model.id,model.shownumber,model.name,tasklist.catalog,tasklist.datatype.name," +
                    "tasklist.datatype.number, tasklist.id,tasklist.model.name,tasklist.model.shownumber,tasklist.name," +
                    "tasklist.number,tasklist.version.name, tasklist.version.number,tasklist.year.name,tasklist.year.number," +
                    "tasklist.org.name,tasklist.org.number", new QFilter[]{new QFilter("id", "in", taskids)});
            setParamsList(paramsList, task);
            // The message form opens only when at least one executor was found; otherwise a tip is
            // shown instead.
            if (set.size() > 0) {
                openNoticePage(set, paramsList);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("执行人不存在",
            "BgTaskSubmitDetailPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
        } else if ("buttonap".equals(key)) {
            this.getView().close();
        } else if ("buttondown".equals(key)) {
            downFile();
        }

    }


    /**
     * For each parameter map, finds the loaded task whose id string equals the map's taskid, takes
     * the first match, and copies model, data type, year, version, catalog, task name, model id
     * and the current user as sender into the map.
     */
    private void setParamsList(List<Map<String, String>> paramsList, List<DynamicObject> task) {
        for (Map<String, String> params : paramsList) {
            List<DynamicObject> dynamicObjects = task.stream().filter(e -> e.getString("id").equals(params.get("taskid"))).collect(Collectors.toList());
            DynamicObject dy = dynamicObjects.get(0);
            String taskname = dy.getString("name");
            // The model number comes from the task's own model, while the model name below comes
            // from the task list's model.
            String modelNumber = dy.getString("model.shownumber");
            String modelName = dy.getString("tasklist.model.name");
            String datatypeNubmer = dy.getString("tasklist.datatype.number");
            String datatypeName = dy.getString("tasklist.datatype.name");
            String yearNumber = dy.getString("tasklist.year.number");
            String yearName = dy.getString("tasklist.year.name");
            String versionNumber = dy.getString("tasklist.version.number");
            String versionName = dy.getString("tasklist.version.name");
            String catalog = dy.getString("tasklist.catalog");
            String modelId = dy.getString("model.id");
            String sendId = UserUtils.getUserId().toString();

            params.put("sendid", sendId);
            params.put("model.number", modelNumber);
            params.put("model.name", modelName);
            params.put("datatype.number", datatypeNubmer);
            params.put("datatype.name", datatypeName);
            params.put("year.number", yearNumber);
            params.put("year.name", yearName);
            params.put("version.number", versionNumber);
            params.put("version.name", versionName);
            params.put("catalog", catalog);
            params.put("taskname", taskname);
            params.put("modelId", modelId);
        }
    }


    /**
     * Exports the grid rows to a workbook, saves it and sends a download action to the client;
     * with no rows it shows a tip and stops.
     */
    private void downFile() {
        DynamicObjectCollection datas = getModel().getEntryEntity(ENTRYENTITY);
        if(CollectionUtils.isEmpty(datas)){
            getView().showTipNotification(ResManager.loadKDString("无可导出的数据。",
                    "BgTaskSubmitDetailPluginDown_1", "epm-eb-formplugin"));
            return;
        }
        FileImportUtils fileImportUtils = FileImportUtils.getInstance(getTemplateData());
        Workbook xssfWorkbook = fileImportUtils.createImportTemplate();
        Sheet sheet = xssfWorkbook.getSheetAt(0);
        // Data rows start at index 3, leaving rows 0 to 2 to the layout made by
        // createImportTemplate.
        int rowNum = 3;
        for (DynamicObject data : datas) {
            Row row = fileImportUtils.getRow(sheet, rowNum);
            fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 0), data.getString("reportname"));
            fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 1), data.getString("orgname"));

            String status = "";
            String statusNum = data.getString("status");
            // A status number with no matching enum is written as it is; INCOMPLETE is shown as
            // the localized "review not passed" text; any other status uses its enum name.
            BgTaskStateEnum enumStatus = BgTaskStateEnum.getEnumByNumber(statusNum);
            if (enumStatus == null) {
                status = statusNum;
            } else if (enumStatus == BgTaskStateEnum.INCOMPLETE) {
                status = ResManager.loadKDString("审核未通过", "BgTaskSubmitDetailPluginDown_17",
                        "epm-eb-formplugin", new Object[0]);
            } else {
                status = enumStatus.getName();
            }
            fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 2), status);

            DynamicObjectCollection executors = data.getDynamicObjectCollection("executors");
            if (CollectionUtils.isNotEmpty(executors)) {
                // Executor names are joined with ";", for example "A;B"; the cell is left blank
                // when the row has no executors.
                String names = executors.stream().map(e -> e.getString("fbasedataid.name")).collect(Collectors.joining(";"));
                fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 3), names);
            }
            rowNum++;
        }
        getView().showSuccessNotification(ResManager.loadKDString("导出成功",
                "BgTaskSubmitDetailPluginDown_6", "epm-eb-formplugin", new Object[0]));
        String url = fileImportUtils.saveFileAsUrl(xssfWorkbook,
                ResManager.loadKDString("任务报送详情",
                        "BgTaskSubmitDetailPluginDown_7",
                        "epm-eb-formplugin", new Object[0]));
        // 记录临时文件
        ImportAndExportUtil.addTempFileCheck(url,
                "eb_executetask", ApplicationTypeEnum.BGM.getAppnum(), 10000);
        // Tells the client to download the saved workbook from its URL.
        getView().getService(IClientViewProxy.class).addAction("download", url);
    }

    /**
     * Describes the export sheet: title, notes and four headers, each a title and a description.
     */
    private ImportEntity getTemplateData() {
        ImportEntity importData = new ImportEntity();
        // Keys "0" to "3" in a LinkedHashMap keep the headers in the same order as cell indexes 0
        // to 3 written in downFile.
        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        headerMap.put("0", new Header(ResManager.loadKDString("报表",
                "BgTaskSubmitDetailPluginDown_8", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("报表名称",
                "BgTaskSubmitDetailPluginDown_9", "epm-eb-formplugin", new Object[0])));
        headerMap.put("1", new Header(ResManager.loadKDString("组织",
                "BgTaskSubmitDetailPluginDown_10",
                "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("组织名称",
                "BgTaskSubmitDetailPluginDown_11",
                "epm-eb-formplugin", new Object[0])));
        headerMap.put("2", new Header(ResManager.loadKDString("状态",
                "BgTaskSubmitDetailPluginDown_12",
                "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("任务状态",
                "BgTaskSubmitDetailPluginDown_13",
                "epm-eb-formplugin", new Object[0])));
        headerMap.put("3", new Header(ResManager.loadKDString("执行人",
                "BgTaskSubmitDetailPluginDown_14",
                "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("执行人名称",
                "BgTaskSubmitDetailPluginDown_15",
                "epm-eb-formplugin", new Object[0])));
        importData.setSheetHeaderMap(headerMap);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段描述。",
                "BgTaskSubmitDetailPluginDown_16",
                "epm-eb-formplugin", new Object[0]));
        importData.setSheetTitle(ResManager.loadKDString("任务报送详情",
                "BgTaskSubmitDetailPluginDown_7",
                "epm-eb-formplugin", new Object[0]));
        return importData;
    }

    /**
     * 传入选中的执行人信息，跳转到消息发送的页面
     *
     * @param userIds
     */
    private void openNoticePage(Set<String> userIds, List<Map<String, String>> parentParamsValues) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // Executor ids go to the message form as a Base64-serialized set, and the per-executor
        // maps go as a JSON string.
        formShowParameter.setCustomParam("executorid", SerializationUtils.serializeToBase64(userIds));
        formShowParameter.setCustomParam("parentParamsValues", JSON.toJSONString(parentParamsValues));
        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_taskmessage_send");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "taskmessageremin" sends the close of the message form back to
        // closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Shows the success notice only when both the action id and the returned data are
     * "taskmessageremin"; any other return, including a plain close, shows nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("taskmessageremin".equals(actionId)) {
            if ("taskmessageremin".equals(closedCallBackEvent.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("消息发送成功。",
                        "BgTaskPersonRemindPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Stops the notice click when no grid row is selected, so the click handler never runs the
     * reminder with an empty selection.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("notice".equals(key)) {
            EntryGrid entry = (EntryGrid) this.getView().getControl(ENTRYENTITY);
            int[] rows = entry.getSelectRows();
            if (rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
            "BgTaskSubmitDetailPlugin_1", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Any hyperlink in the grid opens the executor list for the clicked row; a row without
     * executors opens nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int row = hyperLinkClickEvent.getRowIndex();
        DynamicObjectCollection executors = (DynamicObjectCollection) this.getModel().getValue("executors", row);
        if (CollectionUtils.isNotEmpty(executors)) {
            // The ids are put in a set so that each executor is passed once.
            Set<Long> executorIds = executors.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
            openUserPage(executorIds);
        }
    }

    /**
     * Opens the executor list as a modal form, passing the ids as a Base64-serialized set.
     */
    private void openUserPage(Set<Long> executorIds) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_personmessage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("executorIds", SerializationUtils.serializeToBase64(executorIds));
        this.getView().showForm(formShowParameter);
    }


    /**
     * The model id comes from the form's "modelId" custom parameter; refreshEntity passes it when
     * it loads process status.
     */
    @Override
    public Long getModelId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("modelId"));
    }
}
