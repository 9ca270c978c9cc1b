/*
 * Exports selected bills of one entity type to an Excel workbook and offers it for download, with
 * pluggable hooks that can change both the columns and the written cells. exportData runs a fixed
 * sequence: collect the export handlers and build the column layout, resolve the bill IDs, load
 * the bills, write them row by row, then download the file and record an operation log. Handlers
 * are gathered once into the exportHandlers field, and every fire method and addOpLog iterate that
 * list. initContext must therefore run before any of those methods. Bills with entries are written
 * recursively, and a shared Count object tracks the next free sheet row.
 */
package kd.epm.eb.formplugin.billimpexp.star;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillExportHandler;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class BillExportStart {

    /**
     * Set only by initContext. Every fire method and addOpLog iterate this list in insertion
     * order, so they need it to be filled first.
     */
    private List<AbstractBillExportHandler> exportHandlers;

    /**
     * excel配置
     */
    private BillColGroup billColGroup;
    /**
     * The entity whose metadata, form plugins and data drive the whole export. setEntityKey can
     * change it, and later reads go through getEntityKey.
     */
    private String entityKey;

    private static final Log log = LogFactory.getLog(BillExportStart.class);

    public BillExportStart(String entityKey) {
        this.entityKey = entityKey;
    }

    /**
     * The order of steps matters: the handlers and column group from step 1 are needed by ID
     * filtering, loading, writing and logging. Any KDBizException from an empty selection or a
     * missing list control stops the export before any data is loaded.
     */
    public void exportData(IFormView formView, Map<String, Object> params) {

        // 1. 初始化环境,加载导出钩子,加载excel模板配置
        initContext(formView, params);

        // 2. 构造查询参数
        // 2.1 获取选中单据ID
        List<Long> selectedBillIds = getSelectedBillIds(formView, params);

        // 3. 查询模型数据
        DynamicObject[] billObjs = readBillObjs(selectedBillIds);

        // 4. 组装表格数据
        Workbook sheets = writeBillObj2File(billObjs, billColGroup);

        // 5. 下载文件，添加操作日志
        downFileAndShowInfo(formView, billObjs, sheets);
    }



    protected void downFileAndShowInfo(IFormView formView, DynamicObject[] billObjs, Workbook sheets) {
        // billCount stays 0 when no bills were loaded, so the notification then reports zero rows.
        int billCount = 0;
        if (billObjs != null) {
            billCount = billObjs.length;
        }
        // addOpLog never throws; it returns null on success or a message text on failure, which is
        // then shown as a tip after the success notice.
        String logError = addOpLog(formView, billObjs);

        formView.showSuccessNotification(
            ResManager.loadResFormat("成功导出%1行数据。", "BillExportStart_1", "epm-eb-formplugin", billCount));
        if (logError != null) {
            formView.showTipNotification(logError);
        }
        // sheets is null when no bills were loaded, so the download is skipped while the
        // notifications still appear.
        if (sheets != null) {
            ImportAndExportUtil.downFile(formView, sheets,
                ResManager.loadResFormat("%1导出数据", "BillExportStart_2", "epm-eb-formplugin", billColGroup.getTitle()));
        }
    }

    /**
     * 获取初始化环境，获取excel配置与模板钩子
     * 
     * @param formView
     * @param params
     */
    protected void initContext(IFormView formView, Map<String, Object> params) {
        // Read through the getter rather than the field, so an entity key set with setEntityKey is
        // the one used.
        String entityKey = getEntityKey();
        List<AbstractBillExportHandler> exportHandlers = parseImportHandler(formView, params, entityKey);
        this.exportHandlers = exportHandlers;

        // Handlers are parsed first because initBillColsInfo lets each of them add columns before
        // the indexes are assigned.
        BillColGroup billColGroup = initBillColsInfo(entityKey, exportHandlers);
        this.billColGroup = billColGroup;
    }

    /**
     * 读取导出模型
     * 
     * @param entityKey
     */
    protected BillColGroup initBillColsInfo(String entityKey, List<AbstractBillExportHandler> exportHandlers) {

        // 1. 读取导出配置
        BillColGroup billColGroup = loadBillGroupInfo(entityKey);
        // 2. 导出钩子修改导出配置
        exportHandlers.forEach(handler -> handler.addBillColsInfo(billColGroup));
        // 3. 更新导出列序
        BillImpExpUtils.updateColIndex(billColGroup, new Count(0));
        // Indexes are renumbered from zero only after all handlers have changed the group, so
        // columns added by handlers get positions too.
        return billColGroup;
    }

    /**
     * 加载单据模型类型
     * 
     * @param entityKey
     * @return
     */
    protected BillColGroup loadBillGroupInfo(String entityKey) {
        // 单据列定义
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        // Column definitions come from the entity's runtime metadata, fetched just before this
        // call.
        BillColGroup billColGroup = BillImpExpUtils.getColConfig(entityKey, entityType, true);
        return billColGroup;
    }

    /**
     * 获取用户选择的单据IDs
     * 
     * @param formView
     * @param params
     * @return
     */
    protected List<Long> getSelectedBillIds(IFormView formView, Map<String, Object> params) {

        // EXPORTBILLIDS in params takes precedence. EXPORTBILLLISTKEY is read only when no ID list
        // was passed, and the list control is used only when ids is still null.
        List<Long> ids = null;
        String billListKey = null;

        if (params != null) {

            Object val = params.get("EXPORTBILLIDS");
            if (val != null) {
                // The passed list is used as is and handed to the filter hooks, so any in-place
                // changes by handlers apply to it.
                ids = (List<Long>)val;
            } else {
                billListKey = (String)params.get("EXPORTBILLLISTKEY");
            }
        }
        if (ids == null) {

            if (billListKey == null) {
                // Default list control key when neither params nor the caller names one.
                billListKey = "billlistap";
            }
            BillList billList = (BillList)formView.getControl(billListKey);
            if (billList == null) {
                throw new KDBizException(
                    ResManager.loadResFormat("获取列表控件%1失败。", "BillExportStart_3", "epm-eb-formplugin", billListKey));
            }

            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            ids = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow row : selectedRows) {
                // Each selected row's primary key is cast to Long, so the list's keys must be Long
                // values.
                ids.add((Long)row.getPrimaryKeyValue());
            }
        }

        // 扩展过滤下模型ID
        fireBillIdsFilter(ids);
        // The emptiness check runs after the handlers filter the list, so a handler that removes
        // every ID also triggers the "select rows" error.
        if (ids == null || ids.isEmpty()) {
            throw new KDBizException(
                ResManager.loadKDString("请选择要操作的行。", "BillExportStart_4", "epm-eb-formplugin", new Object[0]));
        }
        return ids;
    }

    /**
     * 把模型数据写入excel
     * 
     * @param billObjs
     * @param billColGroup
     */
    protected Workbook writeBillObj2File(DynamicObject[] billObjs, BillColGroup billColGroup) {
        // No workbook is created for an empty or null bill array; downFileAndShowInfo then skips
        // the download.
        if (billObjs == null || billObjs.length == 0) {
            return null;
        }
        // The header rows come from the column group; data goes on the first sheet.
        Workbook workbook = BillImpExpUtils.buildXFileWithHead(billColGroup);
        Sheet sheet = workbook.getSheetAt(0);

        // 数据起始行，显示分录列组时表头多占一行
        Count count = new Count(4);
        // Row indexes are zero-based in POI, so data starts on the fifth sheet row, or the sixth
        // when the extra entry-group header row is shown.
        if (billColGroup.isShowEntryColGroup()) {
            count.setCount(5);
        }
        for (DynamicObject billObj : billObjs) {
            // beginIndex and endIndex give the inclusive row range of one bill. For example, if a
            // bill starts at 4 and needs three rows, count ends at 7 and endIndex is 6.
            int beginIndex = count.getCount();

            // 单据写入excel
            writeBillObj2File(billObj, sheet, count, billColGroup);

            /* 扩展插入一个单据行，整单信息更新 */
            int endIndex = count.getCount() - 1;
            fireAfterFillOneBill(billColGroup, billObj, beginIndex, endIndex, sheet);
        }
        /* 填充整个excel */
        fireAfterFillFile(count.getCount(), workbook, billColGroup);
        // The row count passed to afterFillData is the index of the first unused row after the
        // last bill.
        return workbook;
    }

    /**
     * 递归向excel写入数据
     * 
     * @param rowObj
     * @param sheet
     * @param rowCount
     * @param billColGroup
     */
    private void writeBillObj2File(DynamicObject rowObj, Sheet sheet, Count rowCount, BillColGroup billColGroup) {
        // A null row writes nothing and does not advance the row count.
        if (rowObj == null) {
            return;
        }
        int rowIndex = rowCount.getCount();
        // getOrCreateRow is needed because a child entry's first row shares the parent's row
        // index, so the row may already exist.
        Row row = WriteExcelUtil.getOrCreateRow(rowIndex, sheet);

        for (ExcelCol col : billColGroup.getBaseCols().values()) {

            // 非导出标识
            if (col.isNoDB()) {
                continue;
            }

            // Null values leave the cell absent. Values that are neither String nor Pair are
            // skipped after the cell is created, so that cell stays blank.
            Object val = col.getVal(rowObj);
            if (val == null) {
                continue;
            }

            Cell cell = row.createCell(col.getColIndex());
            if (val instanceof String) {
                cell.setCellValue((String)val);
                continue;
            }
            // A Pair fills two adjacent cells: p1 at the column's index and p2 at the next index.
            if (val instanceof Pair) {
                Pair<String, String> baseDataVal = (Pair<String, String>)val;
                cell.setCellValue(baseDataVal.p1);
                Cell cell1 = row.createCell(col.getColIndex() + 1);
                cell1.setCellValue(baseDataVal.p2);
            }

        }

        // 扩展行信息填充
        fireAfterFillOneEntryRow(billColGroup, rowObj, row);

        // 取子分录扩展导出
        if (billColGroup.getChildEntrys().isEmpty()) {
            // With no child entries, each row object takes exactly one sheet row.
            rowCount.addOne();
        } else {
            for (BillColGroup entry : billColGroup.getChildEntrys().values()) {
                // Each child entry starts at the parent's own row, so entries sit side by side and
                // the first entry row shares the line with the parent. The parent then advances to
                // the tallest one. For example, parent at row 4, entry A with three rows ends at
                // 7, entry B with one row ends at 5, so rowCount becomes 7.
                Count newCount = new Count(rowIndex);
                if (!entry.isNoDb()) {

                    // 正常分录
                    DynamicObjectCollection entryRows = rowObj.getDynamicObjectCollection(entry.getGroupKey());
                    for (DynamicObject rowObject : entryRows) {
                        writeBillObj2File(rowObject, sheet, newCount, entry);
                    }
                } else {
                    // 自定义分录
                    fireFillCustomEntry(entry, rowObj, newCount, sheet);
                }

                /* 无分录数据，excel占位一行 */
                if (newCount.getCount() == rowIndex) {
                    // An entry with no rows still takes one line, so the parent advances by at
                    // least one row.
                    newCount.addOne();
                }
                // Keeps the maximum end row across all sibling entries.
                if (rowCount.getCount() < newCount.getCount()) {
                    rowCount.setCount(newCount.getCount());
                }
            }

        }

    }

    /**
     * 加载单据数据，包含分录
     * 
     * @param selectedBillIds
     * @return
     */

    protected DynamicObject[] readBillObjs(List<Long> selectedBillIds) {
        DynamicObject[] result = null;
        // An empty list yields null rather than an empty array. getSelectedBillIds already rejects
        // an empty selection.
        if (selectedBillIds.size() > 0) {
            result = BusinessDataServiceHelper.load(selectedBillIds.toArray(),
                MetadataServiceHelper.getDataEntityType(getEntityKey()));
            fireAfterQueryBillObjs(result);

        }
        return result;
    }

    protected void fireAfterFillOneEntryRow(BillColGroup entryGroup, DynamicObject entryRow, Row row) {
        // Like the other fire methods, this calls every handler in list order with the same
        // arguments.
        exportHandlers.forEach(handler -> handler.afterFillOneEntryRow(entryGroup, entryRow, row));
    }

    /**
     * 插入扩展分录行
     * 
     * @param entryGroup
     * @param parentRow
     * @param rowCount
     * @param sheet
     */
    protected void fireFillCustomEntry(BillColGroup entryGroup, DynamicObject parentRow, Count rowCount, Sheet sheet) {
        exportHandlers.forEach(handler -> handler.fillCustomEntry(entryGroup, parentRow, rowCount, sheet));
    }

    protected void fireAfterFillOneBill(BillColGroup billGroup, DynamicObject billObj, int beginRowIndex, int endRowIndex,
        Sheet sheet) {
        exportHandlers
            .forEach(handler -> handler.afterFillOneBill(billGroup, billObj, beginRowIndex, endRowIndex, sheet));
    }

    protected void fireAfterFillFile(int rowCount, Workbook workbook, BillColGroup billColGroup) {
        exportHandlers.forEach(handler -> handler.afterFillData(rowCount,workbook,billColGroup));
    }

    protected void fireAfterQueryBillObjs(DynamicObject[] billObjs) {
        // Handlers are not called when nothing was loaded.
        if (billObjs == null || billObjs.length <= 0) {
            return;
        }
        exportHandlers.forEach(handler -> handler.afterQueryBillData(billObjs));
    }

    protected void fireBillIdsFilter(List<Long> selectedBillIds) {
        // A null list is not passed to handlers; the caller then reports the empty selection.
        if (selectedBillIds != null) {
            exportHandlers.forEach(handler -> handler.filterSelectedBillIds(selectedBillIds));
        }
    }

    /**
     * 解析导出钩子
     * 
     * @param formView
     * @param params
     * @param entityKey
     * @return
     */
    protected List<AbstractBillExportHandler> parseImportHandler(IFormView formView, Map<String, Object> params,
        String entityKey) {
        List<AbstractBillExportHandler> result = new ArrayList<>(16);

        // The handler class name is looked up in the form show parameters first, then the page
        // cache, then the params map, stopping at the first non-empty value.
        String handlerClassName =
            (String)formView.getFormShowParameter().getCustomParam("IMPORTHANDLERCLASSNAME");
        if (StringUtils.isEmpty(handlerClassName)) {
            handlerClassName = formView.getPageCache().get("IMPORTHANDLERCLASSNAME");
        }
        if (StringUtils.isEmpty(handlerClassName) && params != null) {
            handlerClassName = (String)params.get("IMPORTHANDLERCLASSNAME");
        }
        if (!StringUtils.isEmpty(handlerClassName)) {
            Object instance = TypesContainer.createInstance(handlerClassName);
            // A class that is not an export handler is ignored without error.
            if (instance instanceof AbstractBillExportHandler) {
                result.add((AbstractBillExportHandler)instance);
            }
        }

        // Form plugins are appended after the explicitly named handler, so that handler runs
        // before them in every hook.
        parseExportHandlerOnForm(result, entityKey);

        // init runs only once all handlers are collected, each receiving the same view, params and
        // entity key.
        result.forEach(handler -> handler.init(formView, params, entityKey));
        return result;
    }

    /**
     * 解析表单插件，获取标准导出钩子定义
     * 
     * @param result
     * @param entityKey
     */
    protected void parseExportHandlerOnForm(List<AbstractBillExportHandler> result, String entityKey) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(entityKey);
        // An entity without a form configuration adds no handlers.
        if (formConfig != null) {
            List<Plugin> plugins = formConfig.getPlugins();
            try {
                for (Plugin plugin : plugins) {
                    String className = plugin.getClassName();

                    // Plugins without a class name, or disabled ones, are skipped.
                    if (className != null && plugin.isEnabled()) {
                        Object instance = TypesContainer.createInstance(className);
                        if (instance instanceof AbstractBillExportHandler) {
                            result.add((AbstractBillExportHandler)instance);
                        }

                    }

                }
            } catch (Exception e) {
                // Any failure while creating instances is logged with its cause and rethrown as a
                // business exception, which stops the export.
                log.error("parseExportHandler", e);
                throw new KDBizException(
                    ResManager.loadKDString("插件解析失败，请联系管理员查看日志进行分析。", "BillImportStart_14", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 下载excel成功，添加操作日志
     * 
     * @param formView
     * @param exportedBillObjs
     * @return
     */
    public String addOpLog(IFormView formView, DynamicObject[] exportedBillObjs) {
        // Stays null unless logging fails.
        String errorInfo = null;

        try {
            String appId = formView.getFormShowParameter().getAppId();

            StringBuilder logInfoStr = new StringBuilder();
            // The logged count is the number of loaded bills, zero when the array is null.
            int sussSize = exportedBillObjs == null ? 0 : exportedBillObjs.length;
            logInfoStr.append(ResManager.loadResFormat("成功导出%1行数据。", "BillExportStart_1", "epm-eb-formplugin", sussSize));
            // Each handler gets the builder and the exported bills.
            exportHandlers.forEach(handler -> handler.addOpLog(getEntityKey(), logInfoStr, exportedBillObjs));

            MultiLangEnumBridge opName =
                new MultiLangEnumBridge("文件导出", "BillExportStart_5", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc =
                new MultiLangEnumBridge("成功导出%1$s行数据。", "BillExportStart_6", "epm-eb-formplugin");
            // The row count is passed as the only format argument for the %1$s placeholder in the
            // description.
            OperationLogUtil.log(appId, getEntityKey(), null, "export", opName, opDesc,
                new String[] {String.valueOf(sussSize)});
        } catch (Exception exception) {
            // Errors are logged and turned into a message instead of being thrown, so a failed
            // operation log does not block the download.
            BillExportStart.log.error("BillExportStart-addOpLog", exception);
            errorInfo = ResManager.loadKDString("添加操作日志失败。", "BillImportStart_17", "epm-eb-formplugin", new Object[0]);
        }
        return errorInfo;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

}
