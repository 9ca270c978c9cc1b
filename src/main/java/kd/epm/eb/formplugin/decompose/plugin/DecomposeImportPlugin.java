/*
 * Imports a filled-in decomposition template from the upload dialog and either writes its rows as
 * decomposition records or sends back the workbook with error notes. On confirm, the click handler
 * validates the scheme, the task and the dimension from the parent view, checks the header row
 * against the template header, and reads each data row into a map keyed by header key. validData
 * and validChange check member numbers and parent-child totals, recording messages by list index.
 * If there are no errors, importData replaces the child logs under each top-level record, and the
 * task is marked started and saved; otherwise the messages go into an extra column of the uploaded
 * sheet, which is offered for download.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.formplugin.dataUpload.importandexport.BaseImportPlugin;
import kd.epm.eb.spread.report.excel.helper.POIHelper;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 大致逻辑为根据上传模板，校验模板格式与数据，如数据无误，则进行写入操作。
 */
public class DecomposeImportPlugin extends BaseImportPlugin {


    private static final Log log = LogFactory.getLog(DecomposeImportPlugin.class);

    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();
    private final DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();
    private static final String BTNOK = "btnok";
    /**
     * Unit code read lazily from the parent view's page cache by getUnit; it decides whether
     * amounts are scaled by 10000.
     */
    private String unit;

    /**
     * Registers clicks for the confirm and cancel buttons and makes this plugin the upload
     * listener of the attachment panel; only the confirm key is handled in click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK, "btncancel");
        AttachmentPanel attach = getControl("attachmentpanelap");
        attach.addUploadListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Validation runs before any data is read, and nothing is written unless every row passes
     * validData.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        if (BTNOK.equals(key)) {
            // Expects at least one uploaded workbook; only the first workbook and its first sheet
            // are read.
            List<XSSFWorkbook> uploadBooks = this.getXSSFWorkbooks();
            XSSFWorkbook workbook = uploadBooks.get(0);
            XSSFSheet sheet = workbook.getSheetAt(0);
            IFormView parentView = this.getView().getParentView();
            IDataModel parentViewModel = parentView.getModel();
            DynamicObject model = (DynamicObject) parentViewModel.getValue("model");
            DynamicObject scheme = (DynamicObject) parentViewModel.getValue("scheme");
            this.validScheme(scheme);
            // The task id is kept as a string in the parent page cache, so a missing or
            // non-numeric value makes Long.parseLong throw.
            long taskId = Long.parseLong((String) parentView.getPageCache().get("currentTaskId"));
            String agent = (String) parentViewModel.getValue("decompose_agent");
            String schemeType = scheme.getString("type");
            DynamicObject task = this.decomposeTaskService.queryTaskById(taskId);
            this.validTask(task);
            String decDimensionJson = task.getString("decdimensionjson");
            // Maps a dimension number to its view id string; validData reads it with the
            // decomposed dimension's number.
            Map<String, String> viewMap = (Map) JSON.parseObject(task.getString("viewjson"), HashMap.class);
            List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);
            // The dimension being decomposed comes from the parent page cache, and validDimension
            // checks its status against the task's own dimension list.
            DecDimension decDimension = JSON.parseObject((String) parentView.getPageCache().get("thisDecDimensionCache"), DecDimension.class);
            this.validDimension(decDimensions, decDimension);
            //保持一个缓存，用于成员取数
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getLong("id"));
            // The header map is built the same way as for the template, and its iteration order is
            // taken as the column order: entry n is matched to cell n.
            ImportEntity importEntity = this.decomposeTaskService.prepareTemplateData(modelCache, schemeType, decDimensions, decDimension.getDimNumber(), agent);
            Map<String, Header> sheetHeaderMap = importEntity.getSheetHeaderMap();
            this.validHeader(sheetHeaderMap, sheet);
            // Rows are zero-based: the header row is index 2 and data starts at index 3, so list
            // index i is sheet row i + 3.
            int lastRowNum = sheet.getLastRowNum();
            int dataStartRowNum = 3;
            //一行一行读取
            List<Map<String, String>> dataList = new ArrayList(lastRowNum);
            //先遍历一遍，计算所有的公式单元格
            new XSSFFormulaEvaluator(workbook);
            // Stores the computed result of each formula cell so the reads below see values rather
            // than formulas.
            XSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);
            for (int i = dataStartRowNum; i <= lastRowNum; ++i) {
                XSSFRow row = sheet.getRow(i);
                // A missing sheet row still adds an empty map, which keeps list indexes aligned
                // with sheet rows for the error column.
                Map<String, String> data = new HashMap(sheetHeaderMap.size());
                if (row != null) {
                    int cellNum = 0;
                    for (Map.Entry<String, Header> headerEntry : sheetHeaderMap.entrySet()) {
                        XSSFCell cell = row.getCell(cellNum++);
                        String cellValue = (String) POIHelper.getCellValue(cell);
                        String entryKey = headerEntry.getKey();
                        //变动值保证精度
                        if (StringUtils.isNotEmpty(cellValue) && "change".equals(entryKey)) {
                            try {
                                BigDecimal bigDecimal = new BigDecimal(cellValue);
                                bigDecimal = bigDecimal.setScale(15, BigDecimal.ROUND_HALF_UP);
                                cellValue = bigDecimal.toString();
                            } catch (NumberFormatException e) {
                            }
                        }
                        data.put(headerEntry.getKey(), cellValue);
                    }
                }
                dataList.add(data);
            }

            // Keys are data list indexes, and a row keeps one message, possibly with others
            // appended.
            Map<Integer, String> errorMap = new HashMap(16);
            this.validData(modelCache, decDimension, dataList, errorMap, viewMap);
            // importData also rewrites the task's dimension json, so saving the task here persists
            // both that change and the START status.
            if (errorMap.isEmpty()) {
                this.importData(modelCache, dataList, decDimension, task);
                task.set("status", TaskStatus.START.getValue());
                SaveServiceHelper.save(new DynamicObject[]{task});
                this.getView().returnDataToParent("success");
                this.getView().close();
            } else {
                // Error text goes into the first column after the template columns.
                int cellNum = sheetHeaderMap.size();

                for (Map.Entry<Integer, String> entry : errorMap.entrySet()) {
                    // Errors are only recorded for non-empty maps, which come only from existing
                    // rows, so this row lookup finds a row.
                    XSSFRow row = sheet.getRow(entry.getKey() + dataStartRowNum);
                    XSSFCell cell = row.createCell(cellNum, CellType.STRING);
                    cell.setCellValue(entry.getValue());
                }

                String fileName = ResManager.loadKDString("数据导入出错详情", "DecomposeImportPlugin_1", "epm-eb-formplugin", new Object[0]);

                // The workbook now holding the error column is written to a file and the client is
                // asked to download it; an IOException is logged and rethrown as a business
                // exception with the cause attached.
                try {
                    ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", ImportAndExportUtil.writeFile(workbook, fileName));
                } catch (IOException e) {
                    String error = ResManager.loadResFormat("下载错误文件错误。", "DecomposeImportPlugin_2", "epm-eb-formplugin", new Object[0]);
                    log.error(error + e.getMessage());
                    KDBizException kdBizException = new KDBizException(error);
                    kdBizException.initCause(e);
                    throw kdBizException;
                }
            }
        }

    }

    /**
     * The sheet's row index 2 must hold, cell by cell in header-map order, the text of each
     * Header; extra columns to the right are not checked.
     */
    private void validHeader(Map<String, Header> sheetHeaderMap, XSSFSheet sheet) {
        XSSFRow headerRow = sheet.getRow(2);
        if (headerRow == null) {
            throw new KDBizException(ResManager.loadKDString("文件模板错误。", "DecomposeImportPlugin_3", "epm-eb-formplugin", new Object[0]));
        } else {
            int cellNum = 0;

            for (Map.Entry<String, Header> headerEntry : sheetHeaderMap.entrySet()) {
                XSSFCell cell = headerRow.getCell(cellNum++);
                String cellValue = this.fileImportUtils.getCellStringValue(cell);
                if (!StringUtils.equals(cellValue, ((Header) headerEntry.getValue()).getHeader())) {
                    throw new KDBizException(ResManager.loadKDString("文件模板错误。", "DecomposeImportPlugin_3", "epm-eb-formplugin", new Object[0]));
                }
            }

        }
    }

    /**
     * The scheme must exist and have the START status number; otherwise decomposition is refused.
     */
    private void validScheme(DynamicObject scheme) {
        if (scheme == null || !DecomposeSchemeStatus.START.getNumber().equals(scheme.getString("status"))) {
            throw new KDBizException(ResManager.loadKDString("方案不允许分解。", "DecomposeImportPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * A null task or one whose status equals DONE cannot be decomposed.
     */
    private void validTask(DynamicObject task) {
        if (task == null || TaskStatus.DONE.getValue().equals(task.getInt("status"))) {
            throw new KDBizException(ResManager.loadKDString("任务不允许分解。", "DecomposeImportPlugin_5", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Only the first entry with the same dimension number is checked; if none matches, the method
     * returns without error.
     */
    private void validDimension(List<DecDimension> decDimensions, DecDimension decDimension) {
        for (DecDimension dimension : decDimensions) {
            if (StringUtils.equals(dimension.getDimNumber(), decDimension.getDimNumber())) {
                if (DecomposeStatus.DONE.getValue().equals(dimension.getStatus())) {
                    throw new KDBizException(ResManager.loadKDString("维度已分解。", "DecomposeImportPlugin_6", "epm-eb-formplugin", new Object[0]));
                }
                break;
            }
        }

    }

    /**
     * Scheme and task are checked again here just before writing; the task id is read again from
     * the parent page cache.
     */
    private void importData(IModelCacheHelper modelCache, List<Map<String, String>> dataList, DecDimension decDimension, DynamicObject task) {
        IFormView parentView = this.getView().getParentView();
        IDataModel parentViewModel = parentView.getModel();
        DynamicObject scheme = (DynamicObject) parentViewModel.getValue("scheme");
        this.validScheme(scheme);
        long taskId = Long.parseLong((String) parentView.getPageCache().get("currentTaskId"));
        this.validTask(task);
        DynamicObjectCollection decomposeLogs = new DynamicObjectCollection();
        // Rows whose pid is "0" are the top-level rows that already exist as decompose records.
        // All other rows become child logs under one of them. Blank sheet rows are left out.
        dataList = dataList.stream().filter((data) -> !data.isEmpty()).collect(Collectors.toList());
        // Every non-empty row must carry a numeric pid, or Long.parseLong throws here.
        List<Map<String, String>> decList = dataList.stream().filter((data) -> Long.parseLong((String) data.get("pid")) == 0L).collect(Collectors.toList());
        dataList = dataList.stream().filter((data) -> Long.parseLong((String) data.get("pid")) != 0L).collect(Collectors.toList());
        Set<Long> ids = new HashSet(decList.size());

        for (Map<String, String> decData : decList) {
            ids.add(Long.parseLong(decData.get("id")));
        }

        // Loads the existing top-level records named by the sheet and indexes them by id.
        DynamicObject[] decomposeRows = this.decomposeTaskService.queryDecLogsByIds(ids);
        Map<Long, DynamicObject> decomposeRowMap = (Map) Arrays.stream(decomposeRows).collect(Collectors.toMap((e) -> e.getLong("id"), (e) -> e));

        for (Map<String, String> decData : decList) {
            DynamicObject parent = (DynamicObject) decomposeRowMap.get(Long.parseLong(decData.get("id")));
            // A top-level id with no stored record means the data changed after export.
            if (parent == null) {
                throw new KDBizException(ResManager.loadKDString("数据已发生变化，请重新导出模板后再导入。", "DecomposeImportPlugin_11", "epm-eb-formplugin", new Object[0]));
            }

            long parentId = parent.getLong("id");
            // Collects all child rows under this record into decomposeLogs; rows taken here are
            // marked and skipped for later parents.
            this.createDecomposeLogs(modelCache, dataList, decDimension, parent, decData.get("id"), parentId, taskId, decomposeLogs);
            // Sheet values for the parent overwrite the stored ones, with unit scaling applied.
            parent.set("pendingtrial", this.stringToBigDecimal(decData.get("pendingtrial")));
            parent.set("change", this.stringToBigDecimal(decData.get("change")));
        }

        List<Long> pidList = new ArrayList(decomposeRows.length);

        for (DynamicObject decomposeRow : decomposeRows) {
            pidList.add(decomposeRow.getLong("id"));
        }

        // Existing logs under these parents are deleted before the new ones are saved, so the new
        // set fully replaces the old one; the parents are saved last.
        DeleteServiceHelper.delete("eb_decompose_log", (new QFilter("parent", "in", pidList)).toArray());
        SaveServiceHelper.save((DynamicObject[]) decomposeLogs.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(decomposeRows);
        String decDimensionJson = task.getString("decdimensionjson");
        List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);

        // Marks only the decomposed dimension as entered by input in the task's dimension list.
        for (DecDimension dimension : decDimensions) {
            if (StringUtils.equals(dimension.getDimNumber(), decDimension.getDimNumber())) {
                dimension.setAgent(DecomposeAgentEnum.INPUT.getValue());
                break;
            }
        }

        // The task is updated in memory only; the save in click persists it.
        task.set("decdimensionjson", JSONArray.toJSONString(decDimensions));
    }

    /**
     * Empty text gives null; any other text is parsed and scaled by getNewAmount, and any parse
     * failure becomes a business exception with the cause attached.
     */
    private BigDecimal stringToBigDecimal(String str) {
        if (StringUtils.isEmpty(str)) {
            return null;
        } else {
            try {
                return this.getNewAmount(new BigDecimal(str));
            } catch (Exception e) {
                KDBizException kdBizException = new KDBizException(ResManager.loadKDString("表格数据转换异常。", "DecomposeImportPlugin_7", "epm-eb-formplugin", new Object[0]));
                kdBizException.initCause(e);
                throw kdBizException;
            }
        }
    }

    /**
     * Cached after the first non-null read; a null value in the page cache is read again on each
     * call.
     */
    private String getUnit() {
        if (this.unit == null) {
            this.unit = (String) this.getView().getParentView().getPageCache().get("unit");
        }

        return this.unit;
    }

    /**
     * With unit "4", a value is multiplied by 10000, e.g. 1.5 becomes 15000.0; any other unit
     * leaves the value unchanged.
     */
    private BigDecimal getNewAmount(BigDecimal value) {
        return StringUtils.equals("4", this.getUnit()) ? value.multiply(new BigDecimal(10000)) : value;
    }

    /**
     * Walks the list once in order: a row is taken when its pid is one of the ids collected so
     * far, starting with the parent row's id, and its own id is then added. So descendants are
     * found only if each row comes after its parent in the sheet.
     */
    private void createDecomposeLogs(IModelCacheHelper modelCache, List<Map<String, String>> dataList, DecDimension decDimension, DynamicObject parent, String dataPid, long parentId, long taskId, DynamicObjectCollection decomposeLogs) {
        String srcdimensionjson = parent.getString("srcdimensionjson");
        Map<String, String> srcdimensionMap = this.decomposeTaskService.stringtoMap(srcdimensionjson);
        List<String> dataPids = new ArrayList(10);
        dataPids.add(dataPid);
        // The filtered list still holds the caller's maps, so a useFlag set here is seen when the
        // next top-level parent is processed.
        dataList = dataList.stream().filter((data) -> !"1".equals(data.get("useFlag"))).collect(Collectors.toList());

        for (Map<String, String> data : dataList) {
            String pid = data.get("pid");
            if (dataPids.contains(data.get("pid"))) {
                String id = data.get("id");
                dataPids.add(id);
                BigDecimal change = this.stringToBigDecimal(data.get("change"));
                BigDecimal pendingtrial = this.stringToBigDecimal(data.get("pendingtrial"));
                String memberNumber = data.get("number");
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_decompose_log");
                // Log ids and parent links come straight from the sheet's id and pid columns.
                log.set("id", Long.parseLong(id));
                log.set("pid", Long.parseLong(pid));
                log.set("task", taskId);
                // The imported change value is stored as both value and change.
                log.set("value", change);
                log.set("change", change);
                log.set("pendingtrial", pendingtrial);
                log.set("parent", parentId);
                log.set("issueflag", "0");
                // The parent's dimension map is reused for each row with only the decomposed
                // dimension replaced, then serialized, so each log gets its own json.
                srcdimensionMap.put(decDimension.getDimNumber(), memberNumber);
                log.set("srcdimensionjson", AdjustServiceHelper.toJsonString(srcdimensionMap));
                log.set("submitflag", "0");
                decomposeLogs.add(log);
                data.put("useFlag", "1");
            }
        }

    }

    /**
     * Two passes: first every number must resolve to a member, then sums are checked; the second
     * pass runs only when the first found no error, because validChange uses each member without a
     * null check.
     */
    private void validData(IModelCacheHelper modelCache, DecDimension decDimension, List<Map<String, String>> dataList, Map<Integer, String> errorMap, Map<String, String> viewMap) {
        String dimNumber = decDimension.getDimNumber();

        int i;
        for (i = 0; i < dataList.size(); ++i) {
            Map<String, String> data = (Map) dataList.get(i);
            if (!data.isEmpty()) {
                String number = data.get("number");
                // The first list entry, sheet row index 3, must be the member to decompose; if
                // that row is empty, this check is skipped.
                if (i == 0 && !StringUtils.equals(number, decDimension.getDimMember())) {
                    errorMap.put(i, ResManager.loadResFormat("待分解成员应为%1。", "DecomposeImportPlugin_10", "epm-eb-formplugin", new Object[]{decDimension.getDimMember()}));
                }

                Member member = modelCache.getMember(decDimension.getDimNumber(), IDUtils.toLong(viewMap.get(dimNumber)), number);
                if (member == null) {
                    // If both checks fail for the same row, this message replaces the first one.
                    errorMap.put(i, ResManager.loadKDString("编码不存在。", "DecomposeImportPlugin_8", "epm-eb-formplugin", new Object[0]));
                }
            }
        }

        if (!errorMap.isEmpty()) {
            return;
        }

        for (i = 0; i < dataList.size(); ++i) {
            Map<String, String> data = (Map) dataList.get(i);
            if (data.isEmpty()) {
                continue;
            }
            String number = data.get("number");
            Long viewId = IDUtils.toLong(viewMap.get(dimNumber));
            Member member = modelCache.getMember(dimNumber, viewId, number);
            this.validChange(modelCache, dimNumber, dataList, member, errorMap, i, viewId);
        }

    }

    /**
     * Applies only to non-leaf members: children are rows whose member's parent number equals this
     * member's number and whose pid equals this row's id.
     */
    private void validChange(IModelCacheHelper modelCache, String dimNumber, List<Map<String, String>> dataList, Member member, Map<Integer, String> errorMap, int row, Long viewId) {
        if (!member.isLeaf()) {
            BigDecimal aggValue = BigDecimal.ZERO;
            boolean hasChildFlag = false;
            Map<String, String> data = dataList.get(row);
            String id = data.get("id");

            for (int i = 0; i < dataList.size(); ++i) {
                Map<String, String> childData = dataList.get(i);
                if (!childData.isEmpty()) {
                    String pid = childData.get("pid");
                    String childNumber = childData.get("number");
                    Member childMember = modelCache.getMember(dimNumber, viewId, childNumber);
                    if (childMember.getParentNumber().equals(member.getNumber()) && StringUtils.equals(id, pid)) {
                        BigDecimal childValue = this.stringToBigDecimal(childData.get("change"));
                        // Empty or zero child values are left out; if every child is zero or
                        // empty, no total is checked.
                        if (childValue != null && childValue.compareTo(BigDecimal.ZERO) != 0) {
                            hasChildFlag = true;
                            // Each child is folded into the running total according to its own
                            // aggregation type.
                            aggValue = this.decomposeTaskService.getNewAmountByAggoprt(childMember.getAggType(), aggValue, childValue);
                        }
                    }
                }
            }

            if (hasChildFlag) {
                String valueStr = data.get("change");
                BigDecimal change;
                // An empty parent value is filled with the children's total, so importData later
                // saves that total for this row through the same shared map.
                if (StringUtils.isEmpty(valueStr)) {
                    change = aggValue;
                    // The total is held in scaled units, so with unit "4" it is divided by 10000
                    // before it is written back, e.g. 30000 becomes 3.
                    data.put("change", String.valueOf(StringUtils.equals("4", this.getUnit()) ? aggValue.divide(new BigDecimal(10000)) : aggValue));
                } else {
                    change = this.stringToBigDecimal(valueStr);
                }

                // compareTo ignores scale, so 3.0 and 3.000000000000000 count as equal.
                if (aggValue.compareTo(change) != 0) {
                    String errorString = ResManager.loadKDString("汇总分解值与明细分解值汇总的结果不一致。", "DecomposeImportPlugin_9", "epm-eb-formplugin", new Object[0]);
                    // Appends to a message already recorded for this row instead of replacing it.
                    if (errorMap.containsKey(row)) {
                        errorMap.put(row, errorMap.get(row) + errorString);
                    } else {
                        errorMap.put(row, errorString);
                    }
                }
            }

        }
    }
}
