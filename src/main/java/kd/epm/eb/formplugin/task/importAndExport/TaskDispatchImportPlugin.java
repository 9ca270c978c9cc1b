/*
 * Imports task-dispatch assignments from an uploaded Excel sheet into eb_taskdispatchsave records,
 * and offers a blank template for download. Uploaded file URLs build up in the page cache through
 * upload and afterRemove. On the OK button, importData loads lookup maps of organisations, enabled
 * users and already-dispatched organisations, then opens the first uploaded workbook. parseData
 * checks each row, keeps the rows that pass, and copies rows that fail, with a reason, into an
 * error workbook offered for download. save then creates new records, or overwrites the existing
 * record for the same task and organisation.
 */
package kd.epm.eb.formplugin.task.importAndExport;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.task.TaskDispatchSaveSourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TaskDispatchImportPlugin extends AbstractFormPlugin implements UploadListener {

    protected static Log log = LogFactory.getLog(TaskDispatchImportPlugin.class);
    /**
     * Rebuilt on every click from the cached template data, so both the import and the download
     * branch use the same column layout.
     */
    private FileImportUtils fileImportUtils;

    /**
     * Valid rows keyed by organisation id as a string; checkEntity reads this key to reject a
     * second row for the same organisation.
     */
    private Map<String, Map<String, Object>> saveDatas = null;
    /**
     * Organisation number to member id for the current model and view, filled by getEntitys before
     * parsing.
     */
    private Map<String, Long> entitys = null;
    /**
     * Enabled user number to user id, used to resolve the executor and supervisor columns.
     */
    private Map<String, Long> employees = null;
    /**
     * Organisation id to the id of its existing eb_taskdispatchsave record for this task; save
     * uses it to update instead of insert.
     */
    private Map<Long, Long> hasExistEntitys = null;


    /**
     * Page-cache key under which the serialized template description is kept between requests.
     */
    private static final String CACHE_TEMPLATEDATA = "templateDataCache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btndownload");
        AttachmentPanel attach = (AttachmentPanel) this.getControl("attachmentpanelap");
        // With this listener, upload and afterRemove keep the "file_url" page-cache list in step
        // with the attachment panel.
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the "newandcover" option and relabels "new" as append-and-update, so importing
        // always merges into existing dispatch records.
        getView().setVisible(Boolean.FALSE, new String[]{"newandcover"});
        FieldEdit edit = (FieldEdit) getView().getControl("new");
        edit.setCaption(ResManager.getLocaleString("追加并更新", "TaskDispatchImportPlugin_33", "epm-eb-formplugin"));
        Map<String, Object> dataMap = new HashMap<>(16);
        // Limits the panel to one attachment; importData only parses the first workbook anyway.
        dataMap.put("maxatmcount", 1);
        getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Created before the branch because both importData and loadTemplate read fileImportUtils.
        fileImportUtils = FileImportUtils.getInstance(getTemplateData());
        if ("btnok".equals(key)) {
            importData();
        } else if ("btndownload".equals(key)) {
            loadTemplate();
        }
    }


    private void importData() {
        try {
            // These three lookups must be filled before parseData runs, because checkEntity,
            // checkExecutor, checkSupervisor and save read them through the fields.
            this.entitys = getEntitys();
            this.employees = getEmployee();
            this.hasExistEntitys = getHasExistEntity();
            List<XSSFWorkbook> workbooks = getXSSFWorkbook(getInportStreams());
            // Only the first workbook is parsed; any further streams are opened but not read.
            String message = parseData(workbooks.get(0));
            String tip = ResManager.loadKDString("导入成功", "TaskDispatchImportPlugin_0", "epm-eb-formplugin");
            // parseData returns "1" when every row was saved, "2" when some rows failed, "3" when
            // no row passed, and "0" when the first data row is empty.
            if ("1".equals(message)) {
                getView().getParentView().showSuccessNotification(tip);
                // 刷新父页面
                getView().sendFormAction(getView().getParentView());
                // 关闭本页面
                getView().close();
                return;
            }
            if ("2".equals(message)) {
                tip = ResManager.loadKDString("部分导入失败，详细信息请查看错误日志。", "TaskDispatchImportPlugin_1", "epm-eb-formplugin");
            } else if ("3".equals(message)) {
                tip = ResManager.loadKDString("导入失败，请查看失败详情", "TaskDispatchImportPlugin_34", "epm-eb-formplugin");
            } else {
                tip = ResManager.loadKDString("未找到起始行数据。", "TaskDispatchImportPlugin_3", "epm-eb-formplugin");
            }
            getView().showTipNotification(tip);
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    private String parseData(XSSFWorkbook workbook) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        // Rejects the whole file when the sheet does not match the generated template, before any
        // row is read.
        if (!fileImportUtils.checkTemplate(sheet)) {
            throw new KDBizException(ResManager.loadKDString("模板存在错误，请检查模板。", "TaskDispatchImportPlugin_4", "epm-eb-formplugin"));
        }
        XSSFWorkbook errorBook = new XSSFWorkbook();
        // The error workbook gets the same sheet layout, so failing rows can be copied into it
        // with their reasons.
        fileImportUtils.createImportSheetIndex(errorBook, 1);
        // Reset on each import so organisations from an earlier click do not count as duplicates.
        saveDatas = new HashMap<>(16);
        String errorTarget = "0";//0是没有错误，1是存在错误
        int rowIndex = 3;
        // Data starts at row index 3, below the title, note and header rows; an empty first data
        // row stops the import before anything is saved.
        if (fileImportUtils.isNullRow(fileImportUtils.getRow(sheet, 3))) {
            return "0";
        }
        // The loop stops at the first empty row, so rows after a blank line are never read.
        while (!fileImportUtils.isNullRow(fileImportUtils.getRow(sheet, rowIndex))) {
            Row row = fileImportUtils.getRow(sheet, rowIndex);
            // The copy in the error workbook is made before the checks so that a failing check can
            // attach its reason to it.
            Row errorRow = fileImportUtils.createErrorRowByTemplate(errorBook, row);
            Map<String, Object> saveData = new HashMap<>(8);
            Cell cell = null;
            int cellNum = 0;
            //组织编码
            cell = fileImportUtils.getCell(row, cellNum);
            // Checks run in the order organisation, executor, supervisor; the first failure writes
            // its tip and skips the row, so each failed row shows one reason.
            String errorTip = checkEntity(cell, saveData);
            if (StringUtils.isNotEmpty(errorTip)) {
                fileImportUtils.writeErrorTip(errorRow, errorTip);
                errorTarget = "1";
                rowIndex += 1;
                continue;
            }
            //执行人工号
            cellNum = 2;
            cell = fileImportUtils.getCell(row, cellNum);
            errorTip = checkExecutor(cell, saveData);
            if (StringUtils.isNotEmpty(errorTip)) {
                fileImportUtils.writeErrorTip(errorRow, errorTip);
                errorTarget = "1";
                rowIndex += 1;
                continue;
            }
            // 监督人工号
            cellNum = 4;
            cell = fileImportUtils.getCell(row, cellNum);
            errorTip = checkSupervisor(cell, saveData);
            if (StringUtils.isNotEmpty(errorTip)) {
                fileImportUtils.writeErrorTip(errorRow, errorTip);
                errorTarget = "1";
                rowIndex += 1;
                continue;
            }
            // Keyed by the organisation id that checkEntity stored, which is always present once
            // all three checks pass.
            saveDatas.put(saveData.get("distorg").toString(), saveData);
            rowIndex += 1;
        }
        // 如需导出错误日志
        if ("1".equals(errorTarget)) {
            loadErrorLog(errorBook);
        }
        // 保存数据
        save(new ArrayList<>(saveDatas.values()));
        // Example: three rows with one failing gives "2"; three failing rows gives "3".
        if (saveDatas.size() > 0) {
            if ("0".equals(errorTarget)) {
                return "1";
            } else {
                return "2";
            }
        } else {
            return "3";
        }
    }

    /**
     * Returns an empty string when the organisation number is known and unused so far in this
     * file, after putting its id under "distorg"; otherwise it returns the localized reason.
     */
    private String checkEntity(Cell cell, Map<String, Object> saveData) {
        String value = fileImportUtils.getCellStringValue(cell);
        if (StringUtils.isEmpty(value)) {
            return ResManager.loadKDString("组织编码为必填项。", "TaskDispatchImportPlugin_5", "epm-eb-formplugin");
        } else {
            if (!entitys.containsKey(value)) {
                // The message names the model and view, because getEntitys only loads members of
                // the current view.
                return ResManager.loadResFormat("%1的%2下不存在该组织。", "TaskDispatchImportPlugin_6", "epm-eb-formplugin", getModelName(), getViewName());
            } else {
                Long entityId = entitys.get(value);
                // Compares against rows already accepted, so the first occurrence of an
                // organisation wins and later ones go to the error log.
                if (saveDatas.containsKey(entityId.toString())) {
                    return ResManager.loadKDString("文件中存在相同的组织。", "TaskDispatchImportPlugin_8", "epm-eb-formplugin");
                } else {
                    saveData.put("distorg", entityId);
                }
            }
        }
        return "";
    }

    /**
     * An empty cell is valid and leaves no "executors" key, so save clears the record's executors.
     * Numbers are split on the ASCII comma only, and repeats are kept.
     */
    private String checkExecutor(Cell cell, Map<String, Object> saveData) {
        String value = fileImportUtils.getCellStringValue(cell);
        if (StringUtils.isEmpty(value)) {
            return "";
        } else {
            List<Long> executorIds = new ArrayList<>(10);
            StringBuilder msg = new StringBuilder();
            String[] split = value.split(",");
            // Example: "E1,E9" where E9 is not an enabled user adds one message for E9. The row is
            // rejected, even though E1 resolved.
            for (String employ : split) {
                if (!employees.containsKey(employ)) {
                    msg.append(ResManager.loadResFormat("执行人不存在编码为%1的员工。", "TaskDispatchImportPlugin_10", "epm-eb-formplugin", employ));
                } else {
                    executorIds.add(employees.get(employ));
                }
            }
            if (StringUtils.isNotEmpty(msg.toString())) {
                return msg.toString();
            }
            saveData.put("executors", executorIds);
        }
        return "";
    }

    /**
     * Like checkExecutor, except that a full-width comma is rejected outright, repeated numbers
     * are dropped, and all unknown numbers are reported in one message.
     */
    private String checkSupervisor(Cell cell, Map<String, Object> saveData) {
        String value = fileImportUtils.getCellStringValue(cell);
        if (StringUtils.isEmpty(value)) {
            return "";
        } else {
            if (value.contains("，")) {
                return ResManager.loadKDString("多个监督人请用英文半角逗号(,)隔开。", "TaskDispatchImportPlugin_12", "epm-eb-formplugin");
            }
            String[] split = value.split(",");
            List<Long> ids = new ArrayList<>(10);
            List<String> errorNum = new ArrayList<>(10);
            // Example: "A1,A2,A1" with both known gives ids [A1's id, A2's id]; "A1,Z9" reports Z9
            // and stores nothing.
            for (String s : split) {
                if (employees.containsKey(s)) {
                    if (!ids.contains(employees.get(s))) {
                        ids.add(employees.get(s));
                    }
                } else {
                    errorNum.add(s);
                }
            }
            if (errorNum.size() > 0) {
                return ResManager.loadResFormat("监督人不存在员工“%1”。", "TaskDispatchImportPlugin_13", "epm-eb-formplugin", String.join(",", errorNum));
            }
            saveData.put("supervisor", ids);
        }
        return "";
    }

    /**
     * Builds one eb_taskdispatchsave object per valid row and saves them all in a single call at
     * the end.
     */
    private void save(List<Map<String, Object>> saveDatas) {
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        // taskListId is written to the "task" field and taskId to "taskid". getHasExistEntity also
        // filters by taskId, so updates stay within this task.
        Long taskId = Convert.toLong(getView().getFormShowParameter().getCustomParam("taskId"));
        Long taskListId = Convert.toLong(getView().getFormShowParameter().getCustomParam("taskListId"));
        List<DynamicObject> objects = new ArrayList<>(10);
        for (Map<String, Object> saveData : saveDatas) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_taskdispatchsave");
            // An organisation that already has a record for this task reuses it, so the import
            // updates that record rather than creating a second one.
            if (hasExistEntitys.containsKey((Long) saveData.get("distorg"))) {
                object = BusinessDataServiceHelper.loadSingle(hasExistEntitys.get((Long) saveData.get("distorg")), "eb_taskdispatchsave");
                String taskstatus = object.getString("taskstatus");
                // 跳过任务状态为1或来源为任务包的组织
                TaskDispatchSaveSourceEnum sourceType = TaskDispatchSaveSourceEnum.getEnumByValue(object.getString("sourcetype"));
                // Records with status "1" or created from a task package are left untouched, and
                // no error row is written for them.
                if (StringUtils.equals("1", taskstatus)|| TaskDispatchSaveSourceEnum.TASK_PACKAGE == sourceType) {
                    continue;
                }
            }
            // These fields are set on new and reused records alike, so creator and creation date
            // are also overwritten on update.
            object.set("task", taskListId);
            object.set("taskid", taskId);
            object.set("rangevalue", "10");
            object.set("creater", userId);
            object.set("createdate", now);
            object.set("modifier", userId);
            object.set("modifydate", now);
            object.set("taskstatus", "0");
            object.set("sourcetype", "1");
            DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
            // Both lists are cleared first, so the file's values replace the old executors and
            // supervisors instead of adding to them.
            entryentity.clear();
            DynamicObjectCollection executors = object.getDynamicObjectCollection("executors");
            executors.clear();
            for (Map.Entry<String, Object> entry : saveData.entrySet()) {
                String key = entry.getKey();
                if ("supervisor".equals(key)) {
                    List<Long> ids = (List<Long>) entry.getValue();
                    // Supervisor entry rows are numbered from 1 in file order, after duplicates
                    // were removed by checkSupervisor.
                    int seq = 1;
                    for (Long id : ids) {
                        DynamicObject entryRow = entryentity.addNew();
                        entryRow.set(key, id);
                        entryRow.set("seq", seq);
                        seq++;
                    }
                } else if ("executors".equals(key)) {
                    List<Long> ids = (List<Long>) entry.getValue();
                    for (Long id : ids) {
                        DynamicObject executorRow = executors.addNew();
                        // Executors are stored in a multi-select collection through its base-data
                        // id column, one row per resolved user id.
                        executorRow.set("fbasedataid_id", id);
                    }
                } else {
                    // Any other key is written as its string form; from parseData this is only
                    // "distorg", holding the organisation id.
                    object.set(key, entry.getValue().toString());
                }
            }
            objects.add(object);
        }
        // All objects are saved in one batch; an exception here propagates to importData.
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }

    private void loadTemplate() {
        //下载模板部分
        String url = fileImportUtils.saveFileAsUrl(fileImportUtils.createImportTemplate(), ResManager.loadKDString("任务下达—模板", "TaskDispatchImportPlugin_14", "epm-eb-formplugin"));
        // Download is offered only when a URL came back; loadErrorLog below adds its action
        // without this check.
        if (StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
    }

    private void loadErrorLog(XSSFWorkbook errorBook) {
        String url = fileImportUtils.saveFileAsUrl(errorBook, ResManager.loadKDString("错误数据详情", "TaskDispatchImportPlugin_15", "epm-eb-formplugin"));
        ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", url);
    }

    /**
     * 获取模板数据
     */
    protected ImportEntity getTemplateData() {
        // The layout is built once per page and then read back from its Base64 form, which keeps
        // it across requests without rebuilding.
        String cache = getPageCache().get(CACHE_TEMPLATEDATA);
        if (cache != null) {
            return (ImportEntity) SerializationUtils.deSerializeFromBase64(cache);
        }
        ImportEntity importEntity = prepareTemplateData();
        getPageCache().put(CACHE_TEMPLATEDATA, SerializationUtils.serializeToBase64(importEntity));
        return importEntity;
    }

    /**
     * Header keys are column indexes matching the cellNum values in parseData. Columns 1, 3 and 5
     * hold names for reference only and are never read.
     */
    private ImportEntity prepareTemplateData() {
        ImportEntity importData = new ImportEntity();
        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        headerMap.put("0", new Header(ResManager.loadKDString("*组织编码", "TaskDispatchImportPlugin_16", "epm-eb-formplugin"), ResManager.loadKDString("必填项，单选，填写组织编码", "TaskDispatchImportPlugin_17", "epm-eb-formplugin")));
        headerMap.put("1", new Header(ResManager.loadKDString("~组织名称", "TaskDispatchImportPlugin_18", "epm-eb-formplugin"), ResManager.loadKDString("选填项，单选，主要用于对照编码，此项不进行校验", "TaskDispatchImportPlugin_19", "epm-eb-formplugin")));
        headerMap.put("2", new Header(ResManager.loadKDString("任务执行人工号", "TaskDispatchExportPlugin_7", "epm-eb-formplugin"), ResManager.loadKDString("选填项，可多选，多选请用英文逗号(,)把员工编号隔开", "TaskDispatchImportPlugin_23", "epm-eb-formplugin")));
        headerMap.put("3", new Header(ResManager.loadKDString("任务执行人名称", "TaskDispatchExportPlugin_13", "epm-eb-formplugin"), ResManager.loadKDString("选填项，可多选，主要用于对照编码，此项不进行校验，多选请用英文逗号（,）隔开", "TaskDispatchExportPlugin_14", "epm-eb-formplugin")));
        headerMap.put("4", new Header(ResManager.loadKDString("监督人工号", "TaskDispatchExportPlugin_9", "epm-eb-formplugin"), ResManager.loadKDString("选填项，可多选，多选请用英文逗号(,)把员工编号隔开", "TaskDispatchExportPlugin_10", "epm-eb-formplugin")));
        headerMap.put("5", new Header(ResManager.loadKDString("监督人名称", "TaskDispatchExportPlugin_15", "epm-eb-formplugin"), ResManager.loadKDString("选填项，可多选，主要用于对照编码，此项不进行校验，多选请用英文逗号（,）隔开", "TaskDispatchExportPlugin_14", "epm-eb-formplugin")));
        importData.setSheetHeaderMap(headerMap);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。", "TaskDispatchImportPlugin_24", "epm-eb-formplugin"));
        importData.setSheetTitle(ResManager.loadKDString("任务下达", "TaskDispatchImportPlugin_25", "epm-eb-formplugin"));
        return importData;
    }

    /**
     * Maps organisation number to id for the model and view passed by the opener, and checkEntity
     * validates against this map.
     */
    private Map<String, Long> getEntitys() {
        Map<String, Long> map;
        Long modelId = Convert.toLong(getView().getFormShowParameter().getCustomParam("model"));
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        map = new HashMap<>(16);
        Long viewId = getCurViewId();
        boolean isBaseView = this.isBaseView(viewId);
        String memberKey = "epm_entitymembertree";
        String selectFields = "id,number";
        // For a base view, members come from the entity member tree, excluding offsetsource "2"
        // and members sourced from analysis views. Otherwise they come from the view's own
        // members, with memberid aliased to id.
        if (isBaseView) {
            qfBuilder.add(new QFilter("offsetsource", "!=", "2"));
            qfBuilder.add(new QFilter("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex()));
        } else {
            qfBuilder.add("view", "=", viewId);
            memberKey = "eb_viewmember";
            selectFields = "memberid as id,number ";
        }
        // Sorted by level and dseq; if two members share a number, the later one overwrites the
        // earlier in the map.
        DynamicObjectCollection query = QueryServiceHelper.query(memberKey, selectFields, qfBuilder.toArray(), "level,dseq");
        if (query != null) {
            for (DynamicObject object : query) {
                map.put(object.getString("number"), object.getLong("id"));
            }
        }
        return map;
    }

    private Long getCurViewId() {
        // IDUtils.toLong turns the custom parameter into a Long; isBaseView treats the value 0 as
        // the base view.
        Object viewId = this.getView().getFormShowParameter().getCustomParam("viewId");
        return IDUtils.toLong(viewId);
    }

    private String getBizModelName() {
        // Looks up the business model named by the "bizModelId" parameter, returning an empty
        // string when no row matches.
        String bizModelId = (String) this.getView().getFormShowParameter().getCustomParam("bizModelId");
        DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "name", new QFilter[]{new QFilter("id", "=", IDUtils.toLong(bizModelId))});
        return bizModel == null ? "" : bizModel.getString("name");
    }

    private String getViewName() {
        Long viewId = this.getCurViewId();
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "name", new QFilter[]{new QFilter("id", "=", viewId)});
        // Falls back to the localized base-view label when no view row exists, for example when
        // viewId is 0.
        return view == null ? ResManager.loadKDString("基准视图", "OrganizationViewEditPlugin_16", "epm-eb-formplugin") : view.getString("name");
    }

    private boolean isBaseView(Long viewId) {
        // Zero means no specific view. A missing view row, or any source other than 0, is also
        // treated as a base view.
        if (viewId == 0L) {
            return true;
        } else {
            DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "source", new QFilter[]{new QFilter("id", "=", viewId)});
            return view == null || view.getLong("source") != 0L;
        }
    }

    private Map<String, Long> getEmployee() {
        // Only enabled users are loaded, so numbers of disabled users are reported as not
        // existing.
        QFBuilder qfBuilder = new QFBuilder("enable", "=", "1");
        Map<String, Long> map = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("bos_user", "id,number", qfBuilder.toArray());
        if (query != null) {
            for (DynamicObject object : query) {
                map.put(object.getString("number"), object.getLong("id"));
            }
        }
        return map;
    }

    /**
     * One entry per organisation already dispatched under this task; if there are several records,
     * the last one read wins.
     */
    private Map<Long, Long> getHasExistEntity() {
        Long taskId = Convert.toLong(getView().getFormShowParameter().getCustomParam("taskId"));
        QFBuilder qfBuilder = new QFBuilder("taskid", "=", taskId);
        Map<Long, Long> data = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdispatchsave", "distorg.id,id", qfBuilder.toArray());
        if (query != null) {
            for (DynamicObject object : query) {
                data.put(object.getLong("distorg.id"), object.getLong("id"));
            }
        }
        return data;
    }

    private String getModelName() {
        // Used only inside the missing-organisation message; it assumes the opener passed
        // "modelName".
        return getView().getFormShowParameter().getCustomParam("modelName").toString();
    }

    @Override
    public void upload(UploadEvent evt) {
        // The URL list is stored as JSON in the page cache because the plugin instance does not
        // keep fields between requests.
        UploadListener.super.upload(evt);

        String file_url = getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        }
        // Each event URL entry is a map whose "url" value is the temporary-file link appended to
        // the cached list.
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map<?, ?>) url).get("url"));
        }

        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Nothing to remove if no upload was recorded; otherwise each removed attachment's URL is
        // dropped from the list.
        String file_url = getPageCache().get("file_url");
        if (file_url == null) {
            return;
        }
        List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map<?, ?>) object).get("url");
            urls.remove(url);
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));

    }

    /**
     * Resolves each cached upload URL to its temporary-file content; throws when no file was
     * uploaded.
     */
    private List<InputStream> getInportStreams() {
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String file_url = getPageCache().get("file_url");
        List<InputStream> inputStreams = new ArrayList<>(16);
        if (file_url != null) {
            List<String> urls = (List<String>) SerializationUtils.fromJsonString(file_url, List.class);
            try {
                for (String url : urls) {
                    // The temp-file link carries its cache coordinates as query parameters, and
                    // "configKey" and "id" are read below to fetch the content.
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(4);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);
                }
            } catch (MalformedURLException e) {
                // A stored URL that cannot be parsed aborts the whole import with a
                // contact-administrator message.
                throw new KDBizException(ResManager.loadKDString("上传文件解析失败，请联系管理员。", "TaskDispatchImportPlugin_26", "epm-eb-formplugin"));
            }
        }
        // Reached when no URL was cached or all uploads were removed again.
        if (inputStreams.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "TaskDispatchImportPlugin_27", "epm-eb-formplugin"));
        }
        return inputStreams;
    }

    private List<XSSFWorkbook> getXSSFWorkbook(List<InputStream> inputStreams) {
        List<XSSFWorkbook> xssFWorkbooks = new ArrayList<>(16);
        try {
            for (InputStream inportStream : inputStreams) {
                // XSSFWorkbook reads only the .xlsx format, so any other file fails here and is
                // reported as "please upload an Excel document".
                XSSFWorkbook xssFWorkbook = new XSSFWorkbook(inportStream);
                xssFWorkbooks.add(xssFWorkbook);
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "TaskDispatchImportPlugin_28", "epm-eb-formplugin"));
        }
        if (xssFWorkbooks.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "TaskDispatchImportPlugin_28", "epm-eb-formplugin"));
        }
        return xssFWorkbooks;
    }

}
