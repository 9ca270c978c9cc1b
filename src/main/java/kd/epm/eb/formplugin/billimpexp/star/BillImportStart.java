/*
 * Imports the first sheet of an uploaded Excel workbook as bills of one entity type, then saves
 * them. initContext does the setup: it picks the single uploaded file, loads the import handlers,
 * and matches the entity's configured column groups against the sheet's header rows. It stops if
 * that check records an error. importData then reads the data rows into nested DynamicObjects,
 * resolves base-data references by number in batched queries, drops every bill with an error and
 * saves the rest in one transaction. Errors go to the ImportContext logger; when any exist they
 * are written into the sheet and the workbook is downloaded. Handlers are called at each stage and
 * may add columns, change queries, reject bills or take over base-data fill-back.
 */
package kd.epm.eb.formplugin.billimpexp.star;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.billimpexp.BaseDataCell;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.billimpexp.ImportLogger;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.business.billimpexp.col.ItemClassCol;
import kd.epm.eb.business.billimpexp.col.MulBaseDataCol;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 单据导入
 **/
public class BillImportStart {

    /**
     * 导入上下文
     **/
    private ImportContext importContext;

    /**
     * excel整个文件
     **/
    private Workbook fileBook;

    /**
     * 单据对应的组信息（层级结构）
     **/
    private BillColGroup billColGroup;

    /**
     * 基础资料的引用
     **/
    private Map<String, List<BaseDataCell>> allBaseDatas = new HashMap<String, List<BaseDataCell>>(16);

    /**
     * 所用到的基础资料的编码
     **/
    private Map<String, Map<String, Set<String>>> allBaseDataNums = new HashMap<String, Map<String, Set<String>>>(16);

    /**
     * 所有的列的信息（key:column,value:ExcelCol）
     **/
    private Map<String, ExcelCol> allColInfo = new HashMap<String, ExcelCol>(16);

    /**
     * 所有的列对应的分录的名称（key:column,value:name）
     **/
    private Map<String, String> allColGroupName = new HashMap<String, String>(16);

    /**
     * 行号对应的单据的id（key:id，value:rowIndex）
     **/
    private Map<Long/* id */, Integer/* rowIndex */> rowIndexIdMap = new HashMap<Long/* id */, Integer>(16);

    /**
     * 是否忽略"分录序号"这列（默认是）
     **/
    private boolean ignoreSeqColumn = true;

    /**
     * 基础资料对应的number字段(entityKey,numberProp)
     **/
    private Map<String, String> baseDataMapNumProp = new HashMap<String, String>(16);

    /**
     * excel处理器（单据导入后置处理）
     */
    private List<AbstractBillImportHandler> impHandlerList = new ArrayList<AbstractBillImportHandler>(16);
    private static final Log log = LogFactory.getLog(BillImportStart.class);

    /**
     * When true, the sheet has one more header row. The field-key and field-name rows move from
     * rows 2 and 3 to rows 3 and 4, and data starts at row 5 instead of row 4 (all zero-based).
     */
    private boolean showEntryColGroup = false;
    
    /**
     * 单据实体标识
     */
    private String entityKey;


    public BillImportStart(String entityKey) {
        // This key is compared with each column group's key to tell the bill head group from the
        // entry groups, and that decides where bill numbering advances.
        this.entityKey = entityKey;
    }

    /**
     * 初始化数据
     **/
    public boolean initContext(IFormView formView, Map<String, Object> params) {
        String entityKey = getEntityKey();
        String fileUrl = getFileUrl(formView, params);
        // Returns before anything else when there is not exactly one uploaded file; getFileUrl has
        // already shown the tip.
        if (fileUrl == null) {
            return false;
        }

        // Handlers are loaded before the columns are set up because initBillColsInfo lets each
        // handler add columns to the group tree.
        List<AbstractBillImportHandler> billImportHandlers = parseImportHandler(formView, params, entityKey);
        // 创建导入上下文
        importContext = new ImportContext(fileUrl);
        // 将单据数据id与行的信息放入上下文
        importContext.setRowIndexIdMap(rowIndexIdMap);
        // 从服务器端读文件解析
        Workbook sheets = readFile(fileUrl);
        // The workbook is kept in a field so importData can read its first sheet and, on failure,
        // write errors back into it and download it.
        fileBook = sheets;
        // The context must exist before this call because the column check records missing groups
        // and columns through it. Only the first sheet is examined.
        billColGroup = initBillColsInfo(entityKey, billImportHandlers, sheets.getSheetAt(0));

        // 检查导入配置文件和excel内容
        if (checkAndResetBillErrorSign(true)) {
            // A header or column error ends setup here: the handlers are not stored and get no
            // context, and importData writes the recorded errors into the file.
            return false;
        }
        // 将插件加载到此处使用
        this.impHandlerList.addAll(billImportHandlers);
        // 上下文信息
        this.importContext.setColGroup(billColGroup);
        // allColGroupName and allColInfo are filled by checkBillColGroup during initBillColsInfo,
        // so they can only be handed over after that call.
        this.importContext.setAllColGroupName(allColGroupName);
        this.importContext.setAllColInfo(allColInfo);
        // 将上下文赋值到handler，供handler使用
        billImportHandlers.forEach(handler -> {
            // Every handler gets this same context and uses it at each later stage.
            handler.setImportContext(importContext);
        });
        return true;
    }

    /**
     * 导入数据
     *
     * @param params 中间传参
     **/
    public boolean importData(IFormView formView, Map<String, Object> params) {
        boolean result = false;
        // Reading, base-data resolution, pre-save handlers and saving must run in this order.
        // readBills only collects base-data numbers, so they can be resolved only after all rows
        // are read.
        if (initContext(formView, params)) {
            Workbook sheets = this.fileBook;
            Sheet sheet = sheets.getSheetAt(0);
            // Keys are bill sequence numbers starting at 1; bills that failed while being read are
            // already absent.
            Map<Integer, DynamicObject> dynamicObjects = readBills(sheet, params);
            Set<Integer> errorBillSeqs = this.dealBaseData();
            errorBillSeqs.forEach((billSeq) -> {
                // A bill with any missing or ambiguous base-data value is dropped whole, even if
                // only one entry row holds that value.
                dynamicObjects.remove(billSeq);
            });
            // Taken before the handlers run, so bills they remove in beforeSaveData can be counted
            // as failures below.
            int sussBillSize = dynamicObjects.size();
            fireBeforeSaveData(dynamicObjects, sheets, params);
            this.saveData(dynamicObjects);
            // Failures are read errors plus base-data errors plus bills removed by handlers.
            // Example: 8 bills are kept after 2 read errors, and 1 more is dropped for base data,
            // leaving 7; a handler removes 1, so 6 are saved and 2 + 1 + 7 - 6 = 4 failures are
            // reported.
            int errorBillSize = importContext.getErrorBillSeqs().size() + errorBillSeqs.size() + sussBillSize - dynamicObjects.size();
            result = finishImport(formView, dynamicObjects, sheets, sheet, errorBillSize);
        } else {
            // Reached only when initContext returned false. With no workbook or no logged errors
            // there is nothing to annotate, so nothing is downloaded.
            if (this.fileBook != null && !this.getLogger().getLogInfos().isEmpty()) {
                this.getLogger().writeLog2Sheet(this.fileBook.getSheetAt(0));
                // The title is guarded against a null column group; the error file is the uploaded
                // workbook with the log written into its first sheet.
                String fileName = ResManager.loadResFormat("%1导入错误信息.xlsx", "BillImportStart_3", "epm-eb-formplugin", new Object[]{this.billColGroup == null ? "" : this.billColGroup.getTitle()});
                WriteExcelUtil.downFile(formView, this.fileBook, fileName);
                formView.showTipNotification(ResManager.loadKDString("导入失败，请查看失败详情。", "BillImportStart_18", "epm-eb-formplugin", new Object[0]));
            }
        }
        return result;
    }
    public boolean finishImport(IFormView formView, Map<Integer, DynamicObject> dynamicObjects, Workbook sheets,Sheet sheet,int errorBillSize){
        boolean result = false;
        String suss = ResManager.loadResFormat("成功导入%1行数据。", "BillImportStart_1",
            "epm-eb-formplugin", new Object[]{dynamicObjects.size()});
        // 添加到操作日志
        String addLogError = addOpLog(formView, dynamicObjects, errorBillSize);
        // An empty logger means no error was recorded at any stage: the success tip goes to the
        // parent view, the form action is sent to it, and true is returned.
        if (getLogger().getLogInfos().isEmpty()) {
            IFormView parentView = formView.getParentView();
            parentView.showSuccessNotification(suss, 5000);
            if (addLogError != null) {
                parentView.showTipNotification(addLogError, 5000);
            }
            formView.sendFormAction(parentView);
            result = true;
        } else {
            // 写入日志到sheet页
            getLogger().writeLog2Sheet(sheet);
            formView.showTipNotification(ResManager
                .loadResFormat("成功导入%1行数据，存在因错误而未能导入的数据。",
                    "BillImportStart_2", "epm-eb-formplugin",
                    new Object[]{dynamicObjects.size()}), 5000);
            if (addLogError != null) {
                formView.showTipNotification(addLogError);
            }
            WriteExcelUtil.downFile(formView, sheets, ResManager.loadResFormat("%1导入错误信息.xlsx",
                "BillImportStart_3", "epm-eb-formplugin", new Object[]{this.billColGroup.getTitle()}));
        }

        // The workbook is closed on both paths, so fileBook must not be used after this call; a
        // close failure is rethrown as an unchecked exception.
        try {
            sheets.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return result;
    }
    /**
     * 添加操作日志
     *
     * @param savedObjs （ key: 单据序号, value:savedObj）
     * @return 错误信息
     */
    public String addOpLog(IFormView formView, Map<Integer, DynamicObject> savedObjs, int errorBillSize) {
        String errorInfo = null;
        try {
            // Every exception raised while building or writing the log is caught below, so logging
            // never makes the import fail.
            String appId = formView.getFormShowParameter().getAppId();

            StringBuilder logInfoStr = new StringBuilder();
            int sussSize = savedObjs.size();

            logInfoStr.append(ResManager.loadResFormat("成功导入%1行数据，失败%2行数据。",
                "BillImportStart_15", "epm-eb-formplugin", new Object[]{sussSize, errorBillSize}));

            Collection<DynamicObject> objs = savedObjs.values();
            // 各插件的信息
            impHandlerList.forEach(handler -> {
                // Each handler may append its own text to the shared builder. Handlers run in list
                // order, so their text appears in that order after the success and failure counts.
                handler.addOpLog(getEntityKey(), sussSize, errorBillSize, objs, logInfoStr);
            });

            MultiLangEnumBridge opName = new MultiLangEnumBridge("文件导入",
                "BillImportStart_16", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge();
            opDescription.setDescription(logInfoStr.toString());
            // 添加日志
            OperationLogUtil.log(appId, getEntityKey(), null, "import", opName, opDescription, null);
        } catch (Exception exception) {
            log.error("BillImportStart-addOpLog", exception);
            errorInfo = ResManager.loadKDString("添加操作日志失败。",
                "BillImportStart_17", "epm-eb-formplugin", new Object[0]);
        }
        return errorInfo;
    }

    /**
     * 保存数据
     */
    public void saveData(Map<Integer, DynamicObject> dynamicObjects) {
        // With no bills nothing is saved and no transaction is opened, but afterSaveData still
        // runs below with the empty map.
        if (!dynamicObjects.isEmpty()) {
            // finishSaveData runs inside the same transaction as the save, so an exception from a
            // handler there rolls back all saved bills too.
            try (TXHandle txh = TX.required("saveData")) {
                try {
                    // 批量保存
                    SaveServiceHelper.save(dynamicObjects.values().toArray(new DynamicObject[0]));
                    // 数据保存后触发
                    impHandlerList.forEach(handler -> {
                        handler.finishSaveData(dynamicObjects);
                    });
                } catch (Throwable throwable) {
                    // Rollback is marked before rethrowing, so closing the handle does not keep a
                    // partial save.
                    txh.markRollback();
                    throw throwable;
                }
            }
        }
        // afterSaveData runs after the transaction handle is closed, and only when saving did not
        // throw.
        impHandlerList.forEach(handler -> {
            handler.afterSaveData(dynamicObjects);
        });
    }

    /**
     * 写日志
     **/
    protected ImportLogger getLogger() {
        // Depends on importContext, so it can only be used after initContext has created the
        // context.
        return importContext.getImportLogger();
    }

    public void fireBeforeSaveData(Map<Integer, DynamicObject> dynamicObjects, Workbook book, Map<String, Object> params) {
        // Handlers get the live map and may remove bills from it; importData counts such removals
        // as failed bills.
        impHandlerList.forEach(handler -> {
            handler.beforeSaveData(dynamicObjects, book, params);
        });
    }

    /**
     * 处理基础资料关联
     *
     * @return 错误的行
     **/
    public Set<Integer> dealBaseData() {
        // Collects the bill sequence numbers that must be dropped because a referenced value was
        // missing or matched more than one record.
        Set<Integer> errorBillSeqs = new HashSet<Integer>(16);
        // 用到一次就释放
        Map<String, List<String>> baseDataKeyMapCol = new HashMap<String, List<String>>(16);
        // Maps each base-data entity to its number property. Plain base-data columns fill it here,
        // and multi-type columns add theirs from baseDataMapNumProp below.
        Map<String, String> numberPropMap = new HashMap<String, String>(16);
        // First pass: groups the combined-query columns by base-data entity, so one query per
        // entity can serve all of them.
        allBaseDatas.keySet().forEach((colKey) -> {
            ExcelCol col = this.allColInfo.get(colKey);
            if (col instanceof BaseDataCol) {
                BaseDataCol baseDataCol = (BaseDataCol) col;
                String baseEntityId = baseDataCol.getEntityKey();
                if (baseDataCol.isCombineQ()) {
                    List<String> colKeys = baseDataKeyMapCol.computeIfAbsent(baseEntityId, (key) -> {
                        return new LinkedList<String>();
                    });
                    colKeys.add(colKey);
                }
                numberPropMap.put(baseEntityId, baseDataCol.getNumberProp());
            } else if (col == null) {
                // 多类别基础资料列，合并查询时需要添加到key中
                int signIndex = colKey.lastIndexOf("--|--");
                // A key with no column of its own is the composite key that selectBaseDataCells
                // builds for a multi-type column. The text after the last separator is the
                // record's actual entity, and the text before it is the column key; for example,
                // column k holding a record of entity e is stored as k--|--e.
                if (signIndex != -1) {
                    String baseEntityId = colKey.substring(signIndex + "--|--".length());
                    String refColKey = colKey.substring(0, signIndex);
                    // The prefix names an ItemClassCol here, because selectBaseDataCells only
                    // builds composite keys in its ItemClassCol branch.
                    ItemClassCol itemClassCol = (ItemClassCol) allColInfo.get(refColKey);
                    if (itemClassCol.isCombineQ()) {
                        List<String> colKeys = baseDataKeyMapCol.computeIfAbsent(baseEntityId, (key) -> {
                            return new LinkedList<String>();
                        });
                        colKeys.add(colKey);
                    }
                }

            }
        });
        // 合并多类别基础资料的编码字段
        numberPropMap.putAll(baseDataMapNumProp);
        // 查询基础资料
        this.allBaseDataNums.forEach((baseDataKey, numbersMap) -> {
            // Second pass: one query per entity and number set. The null set key holds the numbers
            // of all combined-query columns of that entity; any other key belongs to a single
            // column. Example: two combined columns on one entity with numbers {A,B} and {B,C}
            // give one query for {A,B,C}, and its result is filled back into both columns.
            numbersMap.forEach((refColKey, numbers) -> {
                List<QFilter> qFilters = new LinkedList<QFilter>();
                String numberProp = numberPropMap.get(baseDataKey);
                // Numbers are matched with an in filter and the entity's data permission filter is
                // added, so records outside the user's permission end up reported as not existing.
                qFilters.add(new QFilter(numberProp, "in", numbers));
                List<QFilter> permFilter = FilterUtil.buildDataPermissionFilter(baseDataKey, true, true);
                qFilters.addAll(permFilter);
                // Handlers may add or change filters before the query. The column key, or null for
                // a combined query, lets them tell the two cases apart.
                this.fireBeforeBaseDataQuery(qFilters, baseDataKey, refColKey);
                Map<String/* number */, Set<Long> /* id */> numbMapId = this.queryBaseDataInfo(baseDataKey, numberProp, qFilters);
                if (refColKey == null) {
                    List<String> colKeys = baseDataKeyMapCol.get(baseDataKey);
                    if (colKeys != null) {
                        for (String colKey : colKeys) {
                            this.fillbackBaseDataInfo(colKey, numbMapId, numberProp, errorBillSeqs);
                        }
                    }
                } else {
                    // 回填基础资料信息
                    this.fillbackBaseDataInfo(refColKey, numbMapId, numberProp, errorBillSeqs);
                }
            });
        });
        // The collected cells and numbers are released after one use; calling this again without
        // reading bills finds nothing to resolve.
        this.allBaseDatas.clear();
        this.allBaseDataNums.clear();
        return errorBillSeqs;
    }

    /**
     * 查询基础资料信息
     *
     * @param baseDataKey 基础资料标识
     * @param numberProp  编码字段
     * @param qFilters    查询条件
     * @return 编码与id的映射
     */
    private Map<String, Set<Long>> queryBaseDataInfo(String baseDataKey, String numberProp, List<QFilter> qFilters) {
        // Numbers map to sets of ids so the caller can tell a missing number (no entry) from an
        // ambiguous one (more than one id).
        Map<String, Set<Long>> numbMapId = new HashMap<String, Set<Long>>(16);
        // 查询基础资料
        try (DataSet ds = QueryServiceHelper.queryDataSet("BillImportStart--dealBaseData",
                baseDataKey, numberProp + ",id",
                qFilters.toArray(new QFilter[1]), "")) {
            for (Row row : ds) {
                String number = row.getString(numberProp);
                Long id = row.getLong("id");
                Set<Long> ids = numbMapId.computeIfAbsent(number, (key) -> {
                    return new HashSet<Long>();
                });
                ids.add(id);
            }
        }
        return numbMapId;
    }

    /**
     * 回填基础资料信息
     *
     * @param colKey         列标识
     * @param numbMapId      （number,ids）
     * @param numberProp     编码字段
     * @param errorBillSeqs  错误单据序号
     */
    private void fillbackBaseDataInfo(String colKey, Map<String, Set<Long>> numbMapId, String numberProp, Set<Integer> errorBillSeqs) {
        // A composite multi-type key is cut down to its column key for the column lookup and error
        // messages, while the cells are still read under the full key.
        String key = colKey;
        int signIndex = colKey.lastIndexOf("--|--");
        if (signIndex != -1) {
            key = colKey.substring(0, signIndex);
        }
        ExcelCol col = allColInfo.get(key);
        // Multi-select columns hold rows whose real base-data object sits under fbasedataid, so
        // both the number read and the id write go one level deeper.
        boolean isMul = col instanceof MulBaseDataCol;
        List<BaseDataCell> baseDataCells = this.allBaseDatas.get(colKey);
        // If any handler reports it has handled this column, the default matching below is skipped
        // entirely.
        if (!fireFillBackBaseDataInfo(baseDataCells, key, numbMapId, numberProp, errorBillSeqs)) {
            for (BaseDataCell baseDataCell : baseDataCells) {
                DynamicObject baseData = baseDataCell.getBaseData();
                if (baseData != null) {
                    String number = isMul ? baseData.getDynamicObject("fbasedataid").getString(numberProp)
                            : baseData.getString(numberProp);
                    Set<Long> ids = numbMapId.get(number);
                    if (ids == null || ids.isEmpty()) {
                        // Recording the bill sequence makes importData drop the whole bill; the
                        // message is logged on the row where the cell was read.
                        errorBillSeqs.add(baseDataCell.getRefBillObjSeq());
                        this.addErrorInfo(key, ResManager.loadResFormat("%1不存在", "BillImportStart_4",
                                "epm-eb-formplugin", new Object[]{number}), baseDataCell.getRowIndex());
                    } else if (ids.size() > 1) {
                        // 如果基础资料重复，则错误
                        errorBillSeqs.add(baseDataCell.getRefBillObjSeq());
                        // 错误处理
                        this.addErrorInfo(key, ResManager.loadResFormat("%1值不唯一", "BillImportStart_5",
                                "epm-eb-formplugin", new Object[]{number}), baseDataCell.getRowIndex());
                    } else {
                        // Exactly one match: only the id is written into the base-data object
                        // created while reading, and the number already on it is kept.
                        Long id = ids.iterator().next();
                        if (isMul) {
                            // For multi-select rows both the nested object's id and the row's
                            // fbasedataid_id field are set, so the two stay consistent.
                            baseData.getDynamicObject("fbasedataid").set("id", id);
                            baseData.set("fbasedataid_id", id);
                        } else {
                            baseData.set("id", id);
                        }
                    }
                }
            }
        }

    }

    /**
     * 扩展点
     *
     * @param colKey        列key
     * @param numbMapId     基础资料的集合 number,id
     * @return 是否已由扩展处理
     */
    private boolean fireFillBackBaseDataInfo(List<BaseDataCell> baseDataCells, String colKey,
                                             Map<String, Set<Long>> numbMapId, String numberProp, Set<Integer> errorBillSeqs) {
        // The first handler that returns true wins and later handlers are not asked, so handler
        // order decides which one takes over a column.
        for (AbstractBillImportHandler handler : impHandlerList) {
            if (handler.fillBackBaseDataInfo(baseDataCells, colKey, numbMapId, numberProp, errorBillSeqs)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 基础资料查询前的扩展
     **/
    private void fireBeforeBaseDataQuery(List<QFilter> qFilters, String baseDataKey, String colKey) {
        impHandlerList.forEach((handler) -> {
            handler.beforeBaseDataQuery(qFilters, baseDataKey, colKey);
        });
    }

    /**
     * 初始化单据配置信息
     *
     * @param entityKey       单据标识
     * @param impHandlerList  扩展点
     * @param sheet           为空时不解析excel
     * @return 单据配置信息
     */
    protected BillColGroup initBillColsInfo(String entityKey, List<AbstractBillImportHandler> impHandlerList, Sheet sheet) {
        // The configured group tree comes from the entity metadata, and handlers may add columns
        // to it before it is compared with the file.
        BillColGroup billColGroup = loadBillGroupInfo(entityKey);
        // 添加扩展的列
        impHandlerList.forEach(handler -> {
            handler.addBillColsInfo(billColGroup);
        });
        // A null sheet, as passed by dowmTemplate, skips the file check and numbers the columns
        // from a counter starting at zero instead.
        if (sheet != null) {// sheet = null表示不解析excel
            // 获取单据的excel中的信息
            Map<String, BillColGroup> billColGroupMap = readBillColGroupOnFile(sheet);
            // The returned skip flag is not needed for the top-level group, which
            // checkBillColGroup always treats as required.
            checkBillColGroup(billColGroupMap, billColGroup);
        } else {
            BillImpExpUtils.updateColIndex(billColGroup, new Count(0));
        }
        return billColGroup;
    }

    /**
     * 加载单据配置信息
     *
     * @param entityKey 单据标识
     * @return 单据配置信息
     */
    protected BillColGroup loadBillGroupInfo(String entityKey) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        // ignoreSeqColumn is read here, so it must be set before initContext or dowmTemplate to
        // have any effect.
        BillColGroup billColGroup = BillImpExpUtils.getColConfig(entityKey, entityType, ignoreSeqColumn);
        return billColGroup;
    }

    /**
     * 获取单据信息
     *
     * @param sheet 第一个sheet页
     * @return 单据信息
     */
    protected Map<String, BillColGroup> readBillColGroupOnFile(Sheet sheet) {
        // getLastRowNum is zero-based, so a value below 3 means fewer than four rows. The header
        // block is then incomplete and the import stops with an exception.
        int lastRowNum = sheet.getLastRowNum();
        if (lastRowNum < 3) {
            throw new KDBizException(ResManager.loadKDString("缺少列标题行",
                    "BillImportStart_6", "epm-eb-formplugin", new Object[0]));
        }
        // Row 0 holds the group markers; the field-key and field-name rows follow, one row lower
        // when showEntryColGroup is set. Example: without it, keys come from row 2 and names from
        // row 3.
        org.apache.poi.ss.usermodel.Row headRow = sheet.getRow(0);
        org.apache.poi.ss.usermodel.Row numberRow = sheet.getRow(showEntryColGroup ? 3 : 2);
        org.apache.poi.ss.usermodel.Row nameRow = sheet.getRow(showEntryColGroup ? 4 : 3);
        Map<String, BillColGroup> entryCols = this.readSign(headRow);
        this.readCols(numberRow, nameRow, entryCols);
        return entryCols;
    }

    /**
     * 解析标识行
     *
     * @param firstRow 标识行
     * @return 分录标识和分录信息的映射
     */
    private Map<String, BillColGroup> readSign(org.apache.poi.ss.usermodel.Row firstRow) {
        Map<String, BillColGroup> entryCols = new HashMap<String, BillColGroup>(16);
        // A null marker row yields an empty map, which checkBillColGroup then reports as a missing
        // bill head.
        if (firstRow != null) {
            short lastCellNum = firstRow.getLastCellNum();
            BillColGroup colGroup = null;
            for (int i = 0; i < lastCellNum; i++) {
                Cell cell = firstRow.getCell(i);
                if (cell != null) {
                    CellType cellType = cell.getCellType();
                    if (cellType == CellType.STRING) {
                        String val = cell.getStringCellValue();
                        // Only string cells containing '#' start a group: the text before the last
                        // '#' is the title and the text after it is the group key. Example:
                        // 'Head#a' at column 0 and 'Lines#b' at column 5 give group a spanning
                        // columns 0 to 4 and group b from column 5 to the end.
                        int markIndex = val.lastIndexOf('#');
                        if (markIndex >= 0) {
                            String sign = val.substring(markIndex + 1).trim();
                            String name = val.substring(0, markIndex).trim();
                            if (colGroup != null) {
                                // A new marker closes the previous group at the column just before
                                // it.
                                colGroup.setEndIndex(i - 1);
                            }
                            colGroup = new BillColGroup();
                            colGroup.setBeginIndex(i);
                            colGroup.setGroupKey(sign);
                            colGroup.setTitle(name);
                            // A repeated key replaces the earlier group in the map, so only its
                            // last occurrence is used.
                            entryCols.put(sign, colGroup);
                        }
                    }
                }
            }
            if (colGroup != null) {
                // -1 marks the last group as open-ended; readCols extends it to the end of the key
                // row.
                colGroup.setEndIndex(-1);
            }
        }
        return entryCols;
    }

    /**
     * 解析字段列
     *
     * @param thirdRow   字段标识行
     * @param fourRow    字段名称行
     * @param entryCols  分录信息
     */
    private void readCols(org.apache.poi.ss.usermodel.Row thirdRow, org.apache.poi.ss.usermodel.Row fourRow,
                          Map<String, BillColGroup> entryCols) {
        // Without both rows no columns are read, so every configured column will look missing to
        // checkBillColGroup.
        if (thirdRow != null && fourRow != null) {
            entryCols.forEach((key, group) -> {
                int beginIndex = group.getBeginIndex();
                int endIndex = group.getEndIndex();
                if (endIndex == -1) {
                    // getLastCellNum is one past the last cell and the loop below is inclusive, so
                    // the extra index simply finds no cell.
                    endIndex = thirdRow.getLastCellNum();
                }
                for (int index = beginIndex; index <= endIndex; index++) {
                    String colNum = getCellStr(thirdRow, index);
                    String colName = getCellStr(fourRow, index);
                    // Columns without a string key are ignored, and a key repeated within one
                    // group keeps the later column index.
                    if (StringUtils.isNotEmpty(colNum)) {
                        ExcelCol col = new ExcelCol(colNum, index);
                        col.setTitle(colName);
                        group.getBaseCols().put(colNum, col);
                    }
                }
            });
        }
    }

    private String getCellStr(org.apache.poi.ss.usermodel.Row row, int colIndex) {
        Cell cell = row.getCell(colIndex);
        if (cell != null) {
            CellType cellType = cell.getCellType();
            // Only string cells count: numeric or formula keys read as null, so such columns are
            // skipped.
            if (cellType == CellType.STRING) {
                String colStr = cell.getStringCellValue();
                return colStr;
            }
        }
        return null;
    }

    /**
     * 检查单据标题
     *
     * @param entryCols 真实的单据配置
     * @return 是否可跳过该分组
     */
    protected boolean checkBillColGroup(Map<String, BillColGroup> entryCols, BillColGroup group) {
        // The top-level call passes firstGroup=true, so a missing bill head is always an error
        // even when it is not marked mandatory.
        return this.checkBillColGroup(entryCols, group, true);
    }

    protected boolean checkBillColGroup(Map<String, BillColGroup> entryCols, BillColGroup group, boolean firstGroup) {
        String groupKey = group.getGroupKey();
        // Groups are matched by key, not by position; where a group sits in the sheet is taken
        // from the file.
        BillColGroup colGroup = entryCols.get(groupKey);
        if (colGroup == null) {
            // 如果分录或表头是可选项，则跳过
            if (group.isMustInput() || firstGroup) {
                // A missing group is logged on row 2 under its group key. Checking goes on, so
                // every header problem is reported in one pass.
                addErrorInfo(groupKey, ResManager
                        .loadResFormat("缺少表头或分录：%1。", "BillImportStart_7", "epm-eb-formplugin", new Object[]{group.getTitle()}), 2);
            } else {
                // 如果分录不必录，就跳过
                return true;
            }
        } else {
            // Column-to-entry names are registered only for groups that are present in the file.
            this.allColGroupName.putAll(group.getColGroupInfo());
            // The title written in the file replaces the configured one, so later messages and the
            // error file name show the user's wording.
            group.setTitle(colGroup.getTitle());
            Map<String, BillColGroup> childEntrys = group.getChildEntrys();
            // 分录
            Iterator<Map.Entry<String, BillColGroup>> iterator = childEntrys.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, BillColGroup> next = iterator.next();
                // Optional child groups that are absent from the file are removed from the tree,
                // so readRow never looks for their columns.
                if (checkBillColGroup(entryCols, next.getValue(), false)) {
                    iterator.remove();
                }
            }
            // 列检查
            Map<String, ExcelCol> baseCols = group.getBaseCols();
            Iterator<Map.Entry<String, ExcelCol>> baseColIter = baseCols.entrySet().iterator();
            while (baseColIter.hasNext()) {
                Map.Entry<String, ExcelCol> colEntry = baseColIter.next();
                ExcelCol colSource = colEntry.getValue();
                ExcelCol col = colGroup.getBaseCols().get(colEntry.getKey());
                if (col == null) {
                    // A missing mandatory column is a general error logged on row 2 with no column
                    // key; the configured column stays in the group but is never added to
                    // allColInfo.
                    if (colSource.isMustInput()) {
                        // 全局错误，添加到第一列
                        addErrorInfo(null, ResManager.loadResFormat("分录%1缺少字段列%2。", "BillImportStart_8", "epm-eb-formplugin", new Object[]{
                                this.entityKey, colEntry.getKey()}), 2);
                    } else {
                        // 去掉非必录项
                        baseColIter.remove();
                    }
                } else {
                    // The configured column object is kept but takes its title and position from
                    // the file. It is registered under the file's key, which equals the configured
                    // key it was looked up by.
                    colSource.setTitle(col.getTitle());
                    colSource.setColIndex(col.getColIndex());
                    this.allColInfo.put(col.getKey(), colSource);
                }
            }
        }
        // Returns false even after an error: errors are reported only through the context, and the
        // return value only tells the caller to drop an absent optional group.
        return false;
    }

    /**
     * 添加错误信息
     */
    private void addErrorInfo(String colKey, String errorInfo, int rowIndex) {
        this.importContext.addErrorInfo(colKey, errorInfo, rowIndex);
    }

    /**
     * 读取业务数据
     *
     * @param params    中间传参
     * @return 业务数据
     */
    protected Map<Integer, DynamicObject> readBills(Sheet sheet, Map<String, Object> params) {
        // Keys are bill sequence numbers. A bill spans its head row plus the following rows whose
        // head columns are empty.
        Map<Integer, DynamicObject> billObjs = new HashMap<Integer, DynamicObject>(16);

        int lastRowNum = sheet.getLastRowNum();
        DynamicObject currentObj = null;
        Count billSeqCount = new Count(0);
        // The error flag is cleared so nothing left over from setup can mark the first bill.
        importContext.setCurrentBillHasError(false);
        // Data starts after the four header rows, or after five when showEntryColGroup is set.
        int beginIndex = 4;
        if (this.showEntryColGroup) {
            beginIndex++;
        }

        for (int rowIndex = beginIndex; rowIndex <= lastRowNum; rowIndex++) {
            org.apache.poi.ss.usermodel.Row row = sheet.getRow(rowIndex);
            // readRow returns an object only when this row starts a new bill; otherwise it adds
            // entry data to currentObj and returns null.
            DynamicObject newBillObj = this.readRow(row, rowIndex, billSeqCount, currentObj, this.billColGroup, params);
            int billSeq = billSeqCount.getCount();
            // The flag is read and cleared once per row, so an error raised while reading this row
            // is charged to the bill the row belongs to.
            boolean currentBillHasError = checkAndResetBillErrorSign(true);// 如果在读取的过程中设置了当前正在解析的错误，则直接跳
            if (newBillObj != null) {
                currentObj = newBillObj;
                if (!currentBillHasError) {// 当前单据无错误才放入
                    billObjs.put(billSeq, newBillObj);
                } else {
                    this.addErrorBillSeq(billSeq);
                }
            } else if (currentBillHasError) {// 有错误
                // An error on a continuation row removes the bill that was stored when its head
                // row was read.
                billObjs.remove(billSeq);
                this.addErrorBillSeq(billSeq);
            }

            if (newBillObj != null) {
                // A new head row means the previous bill is complete, so its post-read checks run
                // now. Example: with head rows at 4 and 7, bill 1 is finished while reading row 7.
                // For the first bill, sequence 0 has no object and nothing happens.
                this.finishReadOneBill(billSeq - 1, billObjs);
            }

            if (rowIndex == lastRowNum) {
                // The last row closes the current bill. When that row is itself a head row, both
                // the previous bill and the new one are finished here.
                this.finishReadOneBill(billSeq, billObjs);
            }
            // 单个行读取完
            if (this.fireAfterReadRow(row, rowIndex, billSeq, currentObj)) {
                billObjs.remove(billSeq);
                this.addErrorBillSeq(billSeq);
            }
        }
        return billObjs;
    }

    /**
     * 结束单个单据读取
     *
     * @param billSeq  单据序号
     * @param billObjs 单据集合
     */
    private void finishReadOneBill(int billSeq, Map<Integer, DynamicObject> billObjs) {
        // The bill may already have been dropped; it is then absent from the map and nothing is
        // checked.
        DynamicObject preObj = billObjs.get(billSeq);
        if (this.fireAfterReadOneBill(billSeq, preObj)) {
            billObjs.remove(billSeq);
            this.addErrorBillSeq(billSeq);
        }
    }

    private boolean fireAfterReadOneBill(int billSeq, DynamicObject billObj) {
        if (billObj != null) {
            // 判断单据的分录是否为空
            this.checkEntryMusinput(billObj, this.billColGroup);// 校验必录项分录内的数据
            if (checkAndResetBillErrorSign(true)) {
                return true;
            }
            if (!checkBillHasError(billSeq)) {
                for (AbstractBillImportHandler handler : this.impHandlerList) {
                    handler.afterReadOneBill(billSeq, billObj);
                    // 如果前一个扩展已经设值，后面的就不需要再执行
                    if (checkAndResetBillErrorSign(true)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断当前行所在的单据是否已经存在错误
     */
    protected boolean checkBillHasError(int billSeq) {
        return this.importContext.getErrorBillSeqs().contains(billSeq);
    }

    protected void addErrorBillSeq(int billSeq) {
        this.importContext.getErrorBillSeqs().add(billSeq);
    }

    /**
     * 判断必录项分录
     */
    private void checkEntryMusinput(DynamicObject billObj, BillColGroup billColGroup) {
        if (billObj != null) {
            Long objId = billObj.getLong("id");
            // The row index is found through the id that buildObj generated, so errors point at
            // the row where this object was created.
            Integer rowIndex = rowIndexIdMap.get(objId);

            // Only the direct child groups marked mandatory are checked at this level; deeper
            // levels are checked by recursion into each non-empty entry.
            List<BillColGroup> musinputGroup = billColGroup.getChildEntrys().values()
                    .stream().filter(BillColGroup::isMustInput)
                    .collect(Collectors.toList());
            if (musinputGroup.size() > 0) {
                musinputGroup.forEach((entryGroup) -> {
                    DynamicObjectCollection objectCollection = billObj
                            .getDynamicObjectCollection(entryGroup.getGroupKey());
                    if (objectCollection.isEmpty()) {
                        // The error is logged under the parent group's key, on the row where the
                        // parent object was created.
                        this.addErrorInfo(billColGroup.getGroupKey(),
                                ResManager.loadResFormat("必填项分录%1为空。",
                                        "BillImportStart_9",
                                        "epm-eb-formplugin",
                                        new Object[]{entryGroup.getTitle()}),
                                rowIndex);
                    } else {
                        if (entryGroup.getChildEntrys().size() > 0) {// 如果还有子分录，一层一层判断
                            objectCollection.forEach((entryRow) -> {
                                checkEntryMusinput(entryRow, entryGroup);
                            });

                        }
                    }
                });
            }
        }
    }

    private void fireAfterReadGroupBase(int rowIndex, org.apache.poi.ss.usermodel.Row row, BillColGroup colGroup,
                                        int billSeq, DynamicObject groupObj) {
        // Handlers see each new group object only while its bill has no recorded failure.
        if (groupObj != null && !checkBillHasError(billSeq)) {// 存在obj，并且单据没有错误
            for (AbstractBillImportHandler handler : this.impHandlerList) {
                // 不重置
                if (checkAndResetBillErrorSign(false)) {
                    return;
                }
                handler.afterReadOneGroupBase(rowIndex, row, colGroup, billSeq, groupObj);
            }
        }
    }

    /**
     * 一行读取完后的处理
     *
     * @return 当前单据是否出错
     */
    private boolean fireAfterReadRow(org.apache.poi.ss.usermodel.Row row, int rowIndex, int billSeq,
                                     DynamicObject billObj) {
        // Handlers run only when there is a current bill, a sheet row and no recorded failure for
        // the bill; returning true makes readBills drop the bill.
        if (billObj != null && row != null && !checkBillHasError(billSeq)) {// 如果当前单据有错误，则跳过
            for (AbstractBillImportHandler handler : impHandlerList) {
                handler.afterReadRow(row, rowIndex, billSeq, billObj);
                if (checkAndResetBillErrorSign(true)) {// 前一个handle执行中发现错误，需要停止执行
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验当前单据是否存在错误
     *
     * @param reset 是否重置
     * @return 当前单据错误标识
     */
    private boolean checkAndResetBillErrorSign(boolean reset) {
        // With reset set to true the flag is consumed, so each error is picked up once by
        // whichever step reads it first.
        boolean currentBillHasError = false;
        if (importContext.isCurrentBillHasError()) {// 如果当前单据存在错误
            currentBillHasError = true;
            if (reset) {// 正常解析某行的时候需要重置，扩展点根据业务需要
                importContext.setCurrentBillHasError(false);
            }
        }
        return currentBillHasError;
    }

    /**
     * 读单行数据
     *
     * @param row        excel的行
     * @param rowIndex   行号
     * @param billSeq    单据顺序号
     * @param parentObj  上级的dyobj
     * @param colGroup   单据对应的组信息
     * @param params     中间传参
     * @return 当前行新建的对象，没有新建则为null
     */
    protected DynamicObject readRow(org.apache.poi.ss.usermodel.Row row, int rowIndex, Count billSeq,
                                    DynamicObject parentObj, BillColGroup colGroup, Map<String, Object> params) {
        // Blank sheet rows return null and add nothing, so they neither start a bill nor extend
        // one.
        if (row == null) {
            return null;
        }
        // Values are read only from this group's columns, so a row can start an entry while its
        // head columns are empty.
        Map<String, Object> baseInfo = this.readEntryBaseInfo(row, colGroup.getBaseCols());
        // 是否新的行
        boolean isNew = false;
        DynamicObject nextObj;
        if (!baseInfo.isEmpty()) {
            // The bill counter advances only for the top-level group, so each new bill gets the
            // next sequence number while entry rows keep the current one.
            if (getEntityKey().equals(colGroup.getGroupKey())) {
                billSeq.addOne();
            }
            nextObj = this.buildObj(parentObj, colGroup, baseInfo, rowIndex, billSeq.getCount(), params);
            // 扩展点，创建obj后的处理
            this.fireAfterReadGroupBase(rowIndex, row, colGroup, billSeq.getCount(), nextObj);
            isNew = true;
        } else {
            // With no values for this group, the row continues the last object of the group, whose
            // child entries may still start on this row.
            nextObj = this.getNextParent(parentObj, colGroup);
        }
        if (nextObj != null) {
            // 设置子分录
            for (BillColGroup entryGroup : colGroup.getChildEntrys().values()) {
                // Recursion lets one row fill several levels at once, for example a head row that
                // also carries its first entry.
                DynamicObject object = this.readRow(row, rowIndex, billSeq, nextObj, entryGroup, params);
                if (object != null) {
                    DynamicObjectCollection collection = nextObj
                            .getDynamicObjectCollection(entryGroup.getGroupKey());
                    // seq is 1-based and is set before the object is added, so the first entry
                    // gets 1.
                    object.set("seq", collection.size() + 1);
                    collection.add(object);
                }
            }
        }
        return isNew ? nextObj : null;
    }

    private DynamicObject getNextParent(DynamicObject parentObj, BillColGroup colGroup) {
        if (parentObj != null) {

            // For the top-level group the parent already is the current bill and is returned
            // unchanged.
            if (!getEntityKey().equals(colGroup.getGroupKey())) {
                DynamicObjectCollection collection = parentObj.getDynamicObjectCollection(colGroup.getGroupKey());
                if (!collection.isEmpty()) {
                    parentObj = collection.get(collection.size() - 1);
                } else {
                    // With no entry yet, values for deeper levels on this row have nothing to
                    // attach to and are skipped.
                    parentObj = null;
                }
            }
        }
        return parentObj;
    }

    /**
     * 构建表单数据
     */
    private DynamicObject buildObj(DynamicObject parentObj, BillColGroup colGroup, Map<String, Object> baseInfo,
                                   int rowIndex, int billSeq, Map<String, Object> params) {
        // Returns null when an entry has no parent, so such a row adds nothing.
        DynamicObject newObj = this.doBuildObj(colGroup, parentObj, params);
        if (newObj != null) {
            for (ExcelCol col : colGroup.getBaseCols().values()) {
                if (col.isNoDB()) {// 不存库的列不处理
                    continue;
                }
                Object val = baseInfo.get(col.getKey());
                // Each column converts and stores its own value; a non-null result is an error
                // message for that cell, logged on this row.
                String checkResult = col.setVal(val, newObj);
                if (checkResult != null) {
                    this.addErrorInfo(col.getKey(), checkResult, rowIndex);
                } else {
                    // Base-data references are only collected here; they are resolved later in
                    // dealBaseData.
                    selectBaseDataCells(col, newObj, rowIndex, billSeq);
                }
            }
            // The id is generated right away so checkEntryMusinput can map any object, head or
            // entry, back to its sheet row.
            Long pkId = GlobalIdUtil.genGlobalLongId();
            newObj.set("id", pkId);
            rowIndexIdMap.put(pkId, rowIndex);
        }

        return newObj;
    }

    /**
     * 创建行数据，此处不获取行数据值，只构建行
     */
    protected DynamicObject doBuildObj(BillColGroup billColGroup, DynamicObject parentObj, Map<String, Object> params) {
        String groupKey = billColGroup.getGroupKey();
        DynamicObject newObj = null;
        // The bill head is created from its entity. Entries are created from the parent's
        // collection type and are added to that collection by readRow, not here.
        if (getEntityKey().equals(groupKey)) {
            newObj = BusinessDataServiceHelper.newDynamicObject(groupKey);
        } else if (parentObj != null) {
            newObj = (DynamicObject) parentObj.getDynamicObjectCollection(groupKey).getDynamicObjectType().createInstance();
        }
        return newObj;
    }

    /**
     * 收集查询基础资料所需的编码
     */
    private void selectBaseDataCells(ExcelCol col, DynamicObject newObj, int rowIndex, int billSeq) {
        // Records each referenced object twice: its number per entity for the query, and the
        // object with its row and bill for the fill-back.
        if (col instanceof BaseDataCol) {
            BaseDataCol baseDataCol = (BaseDataCol) col;
            String numberProp = baseDataCol.getNumberProp();
            String entityKey = baseDataCol.getEntityKey();
            if (baseDataCol instanceof MulBaseDataCol) {// 多选基础资料
                DynamicObjectCollection dynamicObjects = newObj.getDynamicObjectCollection(col.getRealKey());
                if (dynamicObjects != null) {
                    for (DynamicObject obj : dynamicObjects) {
                        DynamicObject baseDataObj = obj.getDynamicObject("fbasedataid");// 实际值
                        selectBaseDataNumbs(baseDataCol.isCombineQ(), baseDataCol.getKey(), numberProp, entityKey,
                                baseDataObj);
                        List<BaseDataCell> baseDataCells = this.allBaseDatas.computeIfAbsent(col.getKey(),
                                key -> new LinkedList<BaseDataCell>());
                        baseDataCells.add(new BaseDataCell(obj, rowIndex, billSeq));
                    }
                }

            } else {
                DynamicObject dynamicObject = newObj.getDynamicObject(col.getRealKey());
                if (dynamicObject != null) {
                    String colKey = col.getKey();
                    // For a multi-type column the entity and number property come from the
                    // object's actual type, and the column key gets that entity appended, so each
                    // type is queried and filled back separately.
                    if (baseDataCol instanceof ItemClassCol) {// 多类别基础资料，按实际类型取标识和编码字段
                        BasedataEntityType basedataEntityType = (BasedataEntityType) dynamicObject
                                .getDynamicObjectType();
                        entityKey = basedataEntityType.getName();
                        // The number property is cached per actual entity so that dealBaseData can
                        // look it up by entity later.
                        numberProp = this.baseDataMapNumProp.computeIfAbsent(entityKey, (key) -> {
                            return basedataEntityType.getNumberProperty();
                        });
                        colKey = col.getKey() + "--|--" + entityKey;
                    }
                    selectBaseDataNumbs(baseDataCol.isCombineQ(), colKey, numberProp, entityKey, dynamicObject);
                    List<BaseDataCell> baseDataCells = this.allBaseDatas.computeIfAbsent(colKey,
                            key -> new LinkedList<BaseDataCell>());
                    baseDataCells.add(new BaseDataCell(dynamicObject, rowIndex, billSeq));
                }
            }
        }
    }

    /**
     * 记录基础资料编码
     *
     * @param isCombineQ    是否合并查询
     * @param recordKey     记录的列标识
     * @param numberProp    number字段
     * @param baseEntityKey 基础资料标识
     */
    private void selectBaseDataNumbs(boolean isCombineQ, String recordKey, String numberProp, String baseEntityKey,
                                     DynamicObject dynamicObject) {
        // All combined-query columns share the null key per entity, so they are resolved by a
        // single query; every other column keeps its own set.
        String number = dynamicObject.getString(numberProp);
        Map<String, Set<String>> numbersMap = allBaseDataNums.computeIfAbsent(baseEntityKey,
                (key1) -> new HashMap<String, Set<String>>(16));
        String key = isCombineQ ? null : recordKey;
        Set<String> numbers = numbersMap.computeIfAbsent(key, (k) -> new HashSet<String>(16));
        numbers.add(number);
    }

    /**
     * 获取分录字段值
     */
    private Map<String, Object> readEntryBaseInfo(org.apache.poi.ss.usermodel.Row row, Map<String, ExcelCol> baseCols) {
        // Only string, numeric and boolean cells are read. Blank, formula and error cells and
        // whitespace-only strings are left out, so a group with no values reads as an empty map.
        Map<String, Object> vals = new HashMap<String, Object>(baseCols.size());
        baseCols.values().forEach((col) -> {
            String realKey = col.getKey();
            Cell cell = row.getCell(col.getColIndex());
            if (cell != null) {
                CellType cellType = cell.getCellType();
                if (cellType == CellType.STRING) {
                    String val = cell.getStringCellValue();
                    if (val != null && !(val = val.trim()).isEmpty()) {
                        vals.put(realKey, val);
                    }
                } else if (cellType == CellType.NUMERIC) {
                    // Numeric cells with a date format become Date values; all other numeric cells
                    // are passed on as doubles.
                    if (DateUtil.isCellDateFormatted(cell)) {
                        vals.put(realKey, cell.getDateCellValue());
                    } else {
                        vals.put(realKey, cell.getNumericCellValue());
                    }
                } else if (cellType == CellType.BOOLEAN) {
                    vals.put(realKey, cell.getBooleanCellValue());
                }
            }
        });
        return vals;
    }

    /**
     * 获取单据标识
     */
    protected String getEntityKey() {
        return entityKey;
    }

    protected void setEntityKey(String entityKey) {
        // Changing the key after setup changes which group counts as the bill head.
        this.entityKey = entityKey;
    }


    /**
     * 读取文件
     *
     * @param fileUrl 文件url
     * @return 文件的Workbook
     */
    private Workbook readFile(String fileUrl) {
        // An empty path fails here, before any read is attempted.
        if (StringUtils.isEmpty(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("文件路径为空",
                    "BillImportStart_10", "epm-eb-formplugin", new Object[0]));
        }
        try {
            // WorkbookFactory accepts both xls and xlsx. Any read error, including a wrong format,
            // becomes one user message, and the cause is only logged.
            try (InputStream fileInputStream = UploadUtil.getFileInputStream(fileUrl)) {// 服务器读excel
                Workbook book = WorkbookFactory.create(fileInputStream);
                return book;
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("文件读取失败，请传入正确的Excel格式的文件。",
                    "BillImportStart_19", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * 解析单据导入的插件信息
     */
    protected List<AbstractBillImportHandler> parseImportHandler(IFormView formView,
                                                                 Map<String, Object> params, String entityKey) {
        List<AbstractBillImportHandler> result = new ArrayList<AbstractBillImportHandler>(16);
        // The handler class name is looked up in the form's custom parameters, then the page
        // cache, then params; the first non-empty value wins.
        String handlerClassName = (String) formView.getFormShowParameter()
                .getCustomParam("IMPORTHANDLERCLASSNAME");
        if (StringUtils.isEmpty(handlerClassName)) {// 自定义参数中没有时，依次从页面缓存、传参中获取
            handlerClassName = formView.getPageCache().get("IMPORTHANDLERCLASSNAME");
        }
        if (StringUtils.isEmpty(handlerClassName) && params != null) {
            handlerClassName = (String) params.get("IMPORTHANDLERCLASSNAME");
        }
        if (!StringUtils.isEmpty(handlerClassName)) {
            Object instance = TypesContainer.createInstance(handlerClassName);
            // A class that is not an import handler is ignored without any message.
            if (instance instanceof AbstractBillImportHandler) {
                result.add((AbstractBillImportHandler) instance);
            }
        }

        // Form-configured handlers come after the named one, and this list order is the order used
        // at every extension point.
        parseImportHandlerOnForm(result, entityKey);
        result.forEach((handler) -> {
            // Each handler is initialised here, before initContext creates the context.
            handler.init(formView, params, entityKey);
        });

        return result;
    }

    /**
     * 解析单据表单上配置的excel插件
     */
    protected void parseImportHandlerOnForm(List<AbstractBillImportHandler> result, String entityKey) {
        // 实际单据的表单配置
        FormConfig formConfig = FormMetadataCache.getFormConfig(entityKey);
        if (formConfig != null) {
            // Only enabled plugins with a class name are instantiated and other plugin types are
            // dropped; any failure aborts with a single message.
            List<Plugin> plugins = formConfig.getPlugins();// 全部插件，包括excel插件
            try {
                for (Plugin plugin : plugins) {
                    String className = plugin.getClassName();
                    if (className != null && plugin.isEnabled()) {
                        Object instance = TypesContainer.createInstance(className);
                        if (instance instanceof AbstractBillImportHandler) {
                            result.add((AbstractBillImportHandler) instance);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("parseImportHandler", e);
                throw new KDBizException(
                        ResManager.loadKDString("插件解析失败，请联系管理员查看日志进行分析。", "BillImportStart_14",
                                "epm-eb-formplugin", new Object[]{}));
            }
        }
    }

    protected String getFileUrl(IFormView formView, Map<String, Object> params) {
        IPageCache pageCache = formView.getPageCache();
        // The cache holds a JSON list of uploaded file URLs. Exactly one is required; in every
        // other case a tip is shown and null is returned.
        String fileUrl = pageCache.get("file_url");// 文件处理
        String result = null;
        if (fileUrl != null) {
            List<String> urls = SerializationUtils.fromJsonString(fileUrl, List.class);
            if (urls.size() == 0) {// 有上传文件才行
                formView.showTipNotification(ResManager.loadKDString("请先上传文件。",
                        "BillImportStart_11", "epm-eb-formplugin", new Object[0]));
            } else if (urls.size() > 1) {
                formView.showTipNotification(ResManager.loadKDString("只能处理单个文件。",
                        "BillImportStart_12", "epm-eb-formplugin", new Object[0]));
            } else {
                result = urls.get(0);
            }
        }else {
            formView.showTipNotification(ResManager.loadKDString("请先上传文件。",
                    "BillImportStart_11", "epm-eb-formplugin", new Object[0]));
        }
        return result;
    }

    public BillColGroup getBillColGroup() {
        return this.billColGroup;
    }

    /**
     * 下载模板
     *
     * @param templateName 模板名称
     */
    public void dowmTemplate(IFormView formView, Map<String, Object> params, String templateName) {
        String entityKey = getEntityKey();
        List<AbstractBillImportHandler> billImportHandlers = parseImportHandler(formView, params,
                entityKey);
        // Uses the same column setup as importing but without a sheet, so the template carries the
        // columns the import expects.
        BillColGroup colGroup = this.initBillColsInfo(entityKey, billImportHandlers, null);
        Workbook workbook = BillImpExpUtils.buildXFileWithHead(colGroup);
        billImportHandlers.forEach(handler -> {
            // Handlers may change the built workbook before it is downloaded.
            handler.afterBuildBillTemplate(workbook, colGroup);
        });
        WriteExcelUtil.downFile(formView, workbook,
                ResManager.loadResFormat("%1模板.xlsx", "BillImportStart_13",
                        "epm-eb-formplugin", new Object[]{templateName}));
    }

    public boolean isIgnoreSeqColumn() {
        return ignoreSeqColumn;
    }

    public void setIgnoreSeqColumn(boolean ignoreSeqColumn) {
        // Must be set before initContext or dowmTemplate, because loadBillGroupInfo reads it.
        this.ignoreSeqColumn = ignoreSeqColumn;
    }

    public void setShowEntryColGroup(boolean showEntryColGroup) {
        // Must be set before importData, since the header and data row positions depend on it.
        this.showEntryColGroup = showEntryColGroup;
    }

}
