/*
 * Exports the dispatch records saved for one task to an Excel workbook and hands the file to the
 * client for download. An instance initializer builds a six-column template before any constructor
 * body runs; the columns hold the organization, executor and supervisor numbers and names.
 * loadData then reads the saved records for taskId, writes one row per record that has an
 * organization, saves the workbook as a URL and triggers the download through the view. Both
 * taskId and view must be set before loadData is called, either through getInstance or the
 * two-argument constructor, or through the setters.
 */
package kd.epm.eb.formplugin.task.importAndExport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 *  任务下达导出
 */
public class TaskDispatchExportPlugin {


    /**
     * Task whose saved dispatch records are exported; it is matched against the taskid field.
     */
    private Long taskId;

    /**
     * Form view used for notifications and the download action; loadData uses it on every path,
     * including the nothing-found path.
     */
    private IFormView view;

    private FileImportUtils fileImportUtils;

    {
        // Runs for both constructors before their bodies, so the template never depends on taskId
        // or view.
        this.fileImportUtils = FileImportUtils.getInstance(getTemplateData());
    }


    /**
     * 获取实例
     */
    public static TaskDispatchExportPlugin getInstance(Long taskId,IFormView view) {
        return new TaskDispatchExportPlugin(taskId,view);
    }

    public TaskDispatchExportPlugin(Long taskId,IFormView view) {
        this.taskId=taskId;
        this.view=view;

    }
    /**
     * Leaves taskId and view null, so setTaskId and setView must be called before loadData.
     */
    public TaskDispatchExportPlugin() {
    }

    /**
     * Returns null rather than an empty list, both when nothing is stored and when no record has
     * distorg set; loadData treats either case as nothing to export.
     */
    private List<DynamicObject> getTaskData(){
        QFBuilder qfBuilder = new QFBuilder("taskid","=",taskId);
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_taskdispatchsave", "distorg,executors,entryentity.supervisor", qfBuilder.toArray());
        if(load == null || load.length == 0){
            return null;
        }
        // Records without an organization are dropped here, so they never produce a row.
        List<DynamicObject> distorg = Arrays.stream(load).filter(o -> o.get("distorg") != null).collect(Collectors.toList());
        if(distorg.size() == 0 ){
            return null;
        }
        return distorg;
    }


    /**
     * 导出任务下达数据
     *
     */
    public void loadData() {
        List<DynamicObject> taskData = getTaskData();
        if(taskData == null ){
            view.showTipNotification(ResManager.loadKDString("未找到可导出数据。","TaskDispatchExportPlugin_0",
                    "epm-eb-formplugin",new Object[0]));
            return ;
        }
        // The sheet at index 0 comes from the template described in getTemplateData.
        Workbook xssfWorkbook = fileImportUtils.createImportTemplate();
        Sheet sheet = xssfWorkbook.getSheetAt(0);
        // Data rows start at index 3, below what the template placed above. Each record takes
        // exactly one row, so three records fill rows 3, 4 and 5.
        int rowNum = 3;
        for (DynamicObject taskDatum : taskData) {
            Row row = fileImportUtils.getRow(sheet, rowNum);
            // Columns 0 to 5 follow the header keys "0" to "5" set in getTemplateData.
            fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 0),taskDatum.getString("distorg.number"));
            fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 1),taskDatum.getString("distorg.name"));
            DynamicObjectCollection executors = taskDatum.getDynamicObjectCollection("executors");
            List<String> executorNumbers = new ArrayList<>(executors.size());
            List<String> executorNames = new ArrayList<>(executors.size());
            if(CollectionUtils.isNotEmpty(executors)){
                for (DynamicObject op : executors) {
                    // Each executor entry holds the referenced person in fbasedataid. A blank
                    // number or name gets a localized placeholder instead of being skipped, so
                    // after joining, the nth number and the nth name still describe the same
                    // person.
                    String number = op.getDynamicObject("fbasedataid").getString("number");
                    executorNumbers.add(StringUtils.isEmpty(number)?ResManager.loadKDString("工号为空","BgTaskDecomposePlugin_15",
                            "epm-eb-formplugin",new Object[0]): number);
                    String name = op.getDynamicObject("fbasedataid").getString("name");
                    executorNames.add(StringUtils.isEmpty(name)?ResManager.loadKDString("名称为空","BgTaskDecomposePlugin_16",
                            "epm-eb-formplugin",new Object[0]): name);
                }
            }
            // The lists are empty only when there are no executors, which leaves columns 2 and 3
            // blank. Values are joined with commas, as the column notes tell importers to do.
            if(CollectionUtils.isNotEmpty(executorNumbers)){
                fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 2),String.join(",",executorNumbers));
            }
            if(CollectionUtils.isNotEmpty(executorNames)){
                fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 3),String.join(",",executorNames));
            }
            //监督人
            DynamicObjectCollection entryentity = taskDatum.getDynamicObjectCollection("entryentity");
            // rowNum must still advance on this path, otherwise the next record would overwrite
            // this row.
            if(entryentity == null || entryentity.size() == 0){
                rowNum++;
                continue;
            }
            List<String> supervisorNumbers = new ArrayList<>(entryentity.size());
            List<String> supervisorNames = new ArrayList<>(entryentity.size());
            for (DynamicObject object : entryentity) {
                // The same placeholder rule as for executors keeps supervisor numbers and names
                // aligned position by position.
                String number = object.getString("supervisor.number");
                supervisorNumbers.add(StringUtils.isEmpty(number)?ResManager.loadKDString("工号为空","BgTaskDecomposePlugin_15",
                        "epm-eb-formplugin",new Object[0]): number);
                String name = object.getString("supervisor.name");
                supervisorNames.add(StringUtils.isEmpty(name)?ResManager.loadKDString("名称为空","BgTaskDecomposePlugin_16",
                        "epm-eb-formplugin",new Object[0]): name);
            }
            if(CollectionUtils.isNotEmpty(supervisorNumbers)){
                fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 4),String.join(",",supervisorNumbers));
            }
            if(CollectionUtils.isNotEmpty(supervisorNames)){
                fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 5),String.join(",",supervisorNames));
            }
            rowNum++;
        }
        // The success tip is shown before the workbook is saved and the download is triggered.
        view.showSuccessNotification(ResManager.loadKDString("导出成功","TaskDispatchExportPlugin_1",
                "epm-eb-formplugin",new Object[0]));
        String url = fileImportUtils.saveFileAsUrl(xssfWorkbook,ResManager.loadKDString("任务下达导出数据"
                ,"TaskDispatchExportPlugin_2",
                "epm-eb-formplugin",new Object[0]));
        // The saved file's URL is passed to the client as a download action.
        view.getService(IClientViewProxy.class).addAction("download", url);
    }


    /**
     * Builds the template description. Header keys are column indexes as strings, put into a
     * LinkedHashMap so the columns keep this insertion order. Each Header pairs a column title
     * with its entry note.
     */
    private ImportEntity getTemplateData() {
        ImportEntity importData = new ImportEntity();
        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        //设置表头，*号和~号表示是否必填
        headerMap.put("0", new Header(ResManager.loadKDString("*组织编码"
                ,"TaskDispatchExportPlugin_3",
                "epm-eb-formplugin",new Object[0]),
                ResManager.loadKDString("必填项，单选，填写组织编码","TaskDispatchExportPlugin_4",
                "epm-eb-formplugin",new Object[0])));
        headerMap.put("1", new Header(ResManager.loadKDString("~组织名称","TaskDispatchExportPlugin_5",
                "epm-eb-formplugin",new Object[0]),
                ResManager.loadKDString("选填项，单选，主要用于对照编码，此项不进行校验","TaskDispatchExportPlugin_6",
                "epm-eb-formplugin",new Object[0])));
        headerMap.put("2", new Header(ResManager.loadKDString("任务执行人工号","TaskDispatchExportPlugin_7",
                "epm-eb-formplugin",new Object[0]),
                ResManager.loadKDString("选填项，可多选，多选请用英文逗号(,)把员工编号隔开","TaskDispatchExportPlugin_10",
                "epm-eb-formplugin",new Object[0])));
        headerMap.put("3", new Header(ResManager.loadKDString("任务执行人名称","TaskDispatchExportPlugin_13",
                "epm-eb-formplugin",new Object[0]),
                ResManager.loadKDString("选填项，可多选，主要用于对照编码，此项不进行校验，多选请用英文逗号（,）隔开","TaskDispatchExportPlugin_14",
                "epm-eb-formplugin",new Object[0])));
        headerMap.put("4", new Header(ResManager.loadKDString("监督人工号","TaskDispatchExportPlugin_9",
                "epm-eb-formplugin",new Object[0]),
                ResManager.loadKDString("选填项，可多选，多选请用英文逗号(,)把员工编号隔开","TaskDispatchExportPlugin_10",
                "epm-eb-formplugin",new Object[0])));
        headerMap.put("5", new Header(ResManager.loadKDString("监督人名称","TaskDispatchExportPlugin_15",
                "epm-eb-formplugin",new Object[0]),
                ResManager.loadKDString("选填项，可多选，主要用于对照编码，此项不进行校验，多选请用英文逗号（,）隔开","TaskDispatchExportPlugin_14",
                "epm-eb-formplugin",new Object[0])));
        importData.setSheetHeaderMap(headerMap);
        // Sheet notes and title are set on the same ImportEntity as the headers, so
        // createImportTemplate builds them together.
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。","TaskDispatchExportPlugin_11",
                "epm-eb-formplugin",new Object[0]));
        importData.setSheetTitle(ResManager.loadKDString("任务下达","TaskDispatchExportPlugin_12",
                "epm-eb-formplugin",new Object[0]));
        return importData;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

}
