package kd.epm.eb.formplugin.applybill;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applybill.util.BgApplySplitUtil;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.mutex.MutexRecordHelper;
import kd.epm.eb.common.MutexRecordObj;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.AggTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillEntityNodeData;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applybill.CellGroupStatusEnum;
import kd.epm.eb.common.applybill.CellValueObj;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.applybill.DecpBillData;
import kd.epm.eb.common.applybill.DecpRowData;
import kd.epm.eb.common.applybill.DecpStepData;
import kd.epm.eb.common.applybill.DecpStepManager;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.DimensionColumnObj;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityPathNode;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.ParentRowSplitInfo;
import kd.epm.eb.common.applybill.PreSubmitSplitInfo;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.RowDimMembGroup;
import kd.epm.eb.common.applybill.RowIndexInfo;
import kd.epm.eb.common.applybill.RowInfo;
import kd.epm.eb.common.applybill.RowStatus;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitStatus;
import kd.epm.eb.common.applybill.SplitedDataInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnStyle;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.OlapDataEntry;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.split.BillRow;
import kd.epm.eb.common.split.DimMember;
import kd.epm.eb.common.split.NewRowInfo;
import kd.epm.eb.common.split.NewRowStatusEnum;
import kd.epm.eb.common.split.SplitDataCheckResult;
import kd.epm.eb.common.split.SplitLogObj;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.transaction.OlapTX;
import kd.epm.eb.olap.transaction.OlapTXHandle;


/**
 * @Description 预算申报-拆分
 * @Description 分解表
 *
 * 预算申请分解-附加表单插件
 * 预算申请分解单据插件
 * Split bill form plugin: after save it refreshes the remaining amounts and split status on the
 * split entries, and when child rows are opened it locks and marks rows and cells by their split
 * state and new-row info.
 * 分解单
 * Split-bill form plugin. It moves the focused split row through its split dimensions step by step
 * and undoes a submitted split in both the database and OLAP.
 * 描述: 预算申请单拆分界面插件
 */
public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener, HyperLinkClickListener {

    private DecpBillData decpBillData = null;
    private Map<String, Long> currentSplitRowId;

    /**
     * 缓存所有拆分以后的明细行的数据Keys
     */
    private Map<String, Map<Long, Map<Long, Set<String>>>> allSplitedRowColKeys;
    private Map<String, Map<Long, Map<String, Integer>>> mutexSplitRowMembNums = null;
    /**
     * 每个主分录的拆分信息：拆分行id：行数据信息
     */
    private Map<String, Map<Long, SplitRowData>> allSplitRowInfo = null;
    /**
     * 当前拆分维度
     */
    private Map<String, String> currentSplitDimKeys = null;
    /**
     * 当前聚焦的拆入维度
     */
    private Map<String, String> currentFocusDimKeys = null;
    /**
     * 存储新增的拆出来的行
     */
    private Map<Long, NewRowInfo> allNewRows = null;
    /**
     * 当前选中的要清除上期数据的维度
     */
    private String onCleanRepDim = null;
    /**
     * 新增行的背景色
     */
    private static final String NEWROWCOLOR = "#f2f2f2";

    /**
     * A null argument reads the field, then the page cache, then falls back to an empty map. A
     * non-null argument replaces the field and the cache entry. Changes to the returned map reach
     * the cache only when the map is passed back in.
     */
    private Map<String, String> getOrCacheCurrentSplitDimKeys(final Map<String, String> currentSplitDimKeys) {
        if (currentSplitDimKeys == null) {
            if (this.currentSplitDimKeys == null) {
                String cacheStr = this.getPageCache().get("CurrentSplitDimKeys");
                if (StringUtils.isNotEmpty(cacheStr)) {
                    this.currentSplitDimKeys = SerializationUtils.fromJsonString(cacheStr, Map.class);
                } else {
                    this.currentSplitDimKeys = new HashMap<>(16);
                }
            }
        } else {
            this.currentSplitDimKeys = currentSplitDimKeys;
            this.getPageCache().put("CurrentSplitDimKeys", SerializationUtils.toJsonString(currentSplitDimKeys));
        }
        return this.currentSplitDimKeys;
    }

    private Map<String, String> getOrCacheCurrentFocusDimKeys(final Map<String, String> currentFocusDimKeys) {
        if (currentFocusDimKeys == null) {
            if (this.currentFocusDimKeys == null) {
                String cacheStr = this.getPageCache().get("CurrentFocusDimKeys");
                if (StringUtils.isNotEmpty(cacheStr)) {
                    this.currentFocusDimKeys = SerializationUtils.fromJsonString(cacheStr, Map.class);
                } else {
                    this.currentFocusDimKeys = new HashMap<>(16);
                }
            }
        } else {
            this.currentFocusDimKeys = currentFocusDimKeys;
            this.getPageCache().put("CurrentFocusDimKeys", SerializationUtils.toJsonString(currentFocusDimKeys));
        }
        return this.currentFocusDimKeys;
    }

    private Map<Long, NewRowInfo> getOrCacheAllNewRowInfo(final Map<Long, NewRowInfo> newRowsIds) {
        if (newRowsIds == null) {
            if (allNewRows == null) {
                String cacheStr = this.getPageCache().get("AllNewRowIds");
                if (StringUtils.isNotEmpty(cacheStr)) {
                    // Stored as Base64 Java serialization, not JSON, so the Long keys and
                    // NewRowInfo values come back with their types.
                    allNewRows = (Map<Long, NewRowInfo>) SerializationUtils.deSerializeFromBase64(cacheStr);
                } else {
                    allNewRows = new HashMap<>(16);
                }
            }
        } else {
            allNewRows = newRowsIds;
            this.getPageCache().put("AllNewRowIds", SerializationUtils.serializeToBase64(newRowsIds));
        }
        return allNewRows;
    }

    /**
     * The keys match the ones getOrCacheSplitRowInfo reads. This writes back maps that were
     * changed in place.
     */
    private void cacheAllSplitRowInfo() {
        if (allSplitRowInfo != null) {
            for (Map.Entry<String, Map<Long, SplitRowData>> entry : allSplitRowInfo.entrySet()) {
                this.getPageCache().put("SplitRowInfo_" + entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
            }
        }
    }

    /**
     * Lookup order is memory, then page cache, then a new empty map. The empty map is kept in
     * memory only and is not written to the cache here.
     */
    private Map<Long, Map<Long, Set<String>>> getOrCacheSplitedRowColKeys(Map<Long, Map<Long, Set<String>>> splitedRowColKeys, final String mainEntryKey) {
        if (allSplitedRowColKeys == null) {
            allSplitedRowColKeys = new HashMap<>();
        }
        if (splitedRowColKeys == null) {
            splitedRowColKeys = allSplitedRowColKeys.get(mainEntryKey);
            if (splitedRowColKeys == null) {
                String cacheStr = this.getPageCache().get("SplitedRowColKeys_" + mainEntryKey);
                if (StringUtils.isNotEmpty(cacheStr)) {
                    // Base64 Java serialization keeps the Long keys of the nested maps, which a
                    // JSON object would turn into strings.
                    splitedRowColKeys = (Map<Long, Map<Long, Set<String>>>) SerializationUtils.deSerializeFromBase64(cacheStr);
                } else {
                    splitedRowColKeys = new HashMap<>(16);
                }
                allSplitedRowColKeys.put(mainEntryKey, splitedRowColKeys);
            }
        } else {
            allSplitedRowColKeys.put(mainEntryKey, splitedRowColKeys);
            this.getPageCache().put("SplitedRowColKeys_" + mainEntryKey, SerializationUtils.serializeToBase64(splitedRowColKeys));
        }
        return splitedRowColKeys;
    }

    /**
     * 每个主分录的拆分行信息：拆分行id：拆分行信息；loadAll 时从缓存加载全部主分录
     */
    public Map<String, Map<Long, SplitRowData>> getAllSplitRowInfo(final boolean loadAll) {
        if (allSplitRowInfo == null) {
            allSplitRowInfo = new HashMap<>(16);
        }
        // Only main entries not already in memory are read from the cache. Entries already loaded
        // are not reread.
        if (loadAll) {
            Set<String> allMainEntryKeys = this.getEntryInfoFromFormParam().getEntryTemplateConfig().keySet();
            for (String entryKey : allMainEntryKeys) {
                if (isMainEntry(entryKey)) {
                    if (!this.allSplitRowInfo.containsKey(entryKey)) {
                        this.getOrCacheSplitRowInfo(null, entryKey);
                    }
                }
            }
        }
        return allSplitRowInfo;
    }

    /**
     * 缓存每个主分录的行提取的拆分信息
     */
    private Map<Long, SplitRowData> getOrCacheSplitRowInfo(Map<Long, SplitRowData> splitRowDataMap, final String mainEntryKey) {
        // Passing false only makes sure the map exists. Passing true would loop back into this
        // method for every entry not yet loaded, before the put below, and recurse without end.
        Map<String, Map<Long, SplitRowData>> allSplitRowInfo = this.getAllSplitRowInfo(false);
        if (splitRowDataMap == null) {
            splitRowDataMap = allSplitRowInfo.get(mainEntryKey);
            if (splitRowDataMap == null) {
                String cacheStr = this.getPageCache().get("SplitRowInfo_" + mainEntryKey);
                if (StringUtils.isNotEmpty(cacheStr)) {
                    ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
                    try {
                        // The TypeReference keeps the Long keys and SplitRowData values. A plain
                        // Map read from JSON would give String keys and untyped values.
                        splitRowDataMap = objectMapper.readValue(cacheStr, new TypeReference<Map<Long, SplitRowData>>() {
                        });
                    } catch (Exception e) {
                        // Only the message is kept; the parse exception itself is not attached.
                        throw new KDBizException(e.getMessage());
                    }
                } else {
                    splitRowDataMap = new HashMap<>(16);
                }
                allSplitRowInfo.put(mainEntryKey, splitRowDataMap);
            }
        } else {
            allSplitRowInfo.put(mainEntryKey, splitRowDataMap);
            this.getPageCache().put("SplitRowInfo_" + mainEntryKey, SerializationUtils.toJsonString(splitRowDataMap));
        }
        return splitRowDataMap;
    }

    /**
     * Read, modify, then write back. The second call is what stores the change in the page cache.
     */
    private void setCurrentSplitRowId(final String splitEntryKey, final Long rowId) {
        Map<String, Long> currentSplitRowId = this.getOrCacheCurrentSplitRowId(null);
        currentSplitRowId.put(splitEntryKey, rowId);
        this.getOrCacheCurrentSplitRowId(currentSplitRowId);
    }

    private Map<String, Long> getOrCacheCurrentSplitRowId(final Map<String, Long> currentSplitRowId) {
        if (currentSplitRowId == null) {
            if (this.currentSplitRowId == null) {
                String cacheStr = this.getPageCache().get("CurrentSplitRowId");
                if (StringUtils.isNotEmpty(cacheStr)) {
                    this.currentSplitRowId = SerializationUtils.fromJsonString(cacheStr, Map.class);
                } else {
                    this.currentSplitRowId = new HashMap<>(16);
                }
            }
        } else {
            this.currentSplitRowId = currentSplitRowId;
            this.getPageCache().put("CurrentSplitRowId", SerializationUtils.toJsonString(currentSplitRowId));
        }
        return this.currentSplitRowId;
    }

    /**
     * 参数为空时从页面缓存读取，否则写入页面缓存
     */
    protected DecpBillData getOrCacheDecpBillData(final DecpBillData decpBillData) {
        // There is no empty fallback here. The data must have been cached before the first read,
        // because callers use the result directly.
        if (decpBillData == null) {
            if (this.decpBillData == null) {
                String cacheStr = this.getPageCache().get("DecpBillDataCache");
                this.decpBillData = SerializationUtils.fromJsonString(cacheStr, DecpBillData.class);
            }
            return this.decpBillData;
        } else {
            this.decpBillData = decpBillData;
            this.getPageCache().put("DecpBillDataCache", SerializationUtils.toJsonString(decpBillData));
        }
        return this.decpBillData;
    }

    @Override
    public void initialize() {
        super.initialize();

        Set<String> allSplitEntryKeys = this.getEntryInfoFromFormParam().getSplitEntryConfig().keySet();
        for (String entryKey : allSplitEntryKeys) {
            EntryGrid entryGrid = this.getControl(entryKey);
            entryGrid.addRowClickListener(this);
            entryGrid.addHyperClickListener(this);
        }

        this.dealMemberShowTypeChange();
    }

    @Override
    protected void beforeInitEntityData() {
        super.beforeInitEntityData();
    }

    /**
     * Rebuilt from scratch for every main entry. The result maps split row id -> pre-split row id
     * -> columns with saved data, and it replaces what was cached.
     */
    private void selectSplitedRowColKeys() {
        this.getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entryKey, tempConfig) -> {
            if (isMainEntry(entryKey)) {
                Set<String> splitColKeys = tempConfig.getSplitSubKeyMap().keySet();
                Map<Long, SplitRowData> splitRowInfo = getOrCacheSplitRowInfo(null, entryKey);

                //拆分后的明细行id：拆分前行id：有保存数据的列
                Map<Long, Map<Long, Set<String>>> splitedKeys = new HashMap<>(16);
                splitRowInfo.forEach((preSplitRowId, splitedRowDataOnDim) -> splitedRowDataOnDim.getSplitedRows().values().forEach(splitRowDatas -> splitRowDatas.forEach((rowId, rowData) -> {
                    //本行在该拆分前行上有保存数据的列
                    Map<Long, Set<String>> keysOnPreSplitRow = splitedKeys.computeIfAbsent(rowId, key -> new HashMap<>(16));
                    Set<String> keys = keysOnPreSplitRow.computeIfAbsent(preSplitRowId, key -> new HashSet<>(16));

                    // Split columns are skipped only when the row was pasted by zero and its split
                    // data is unchanged. All other saved columns are still recorded.
                    boolean pastSplitKey = rowData.isPastByZero() && noChangeSplitData(rowData, splitColKeys);
                    for (String key : rowData.getHadSaveData().keySet()) {
                        if (pastSplitKey && splitColKeys.contains(key)) {
                            //拆分列数据未变化时不记录
                            continue;
                        }
                        keys.add(key);
                    }
                })));
                this.getOrCacheSplitedRowColKeys(splitedKeys, entryKey);
            }
        });
    }

    @Override
    protected void setEntityInitData(final EntryTemplateConfig mainEntryConfig, final Map<String, Map<String, Set<Long>>> groupMembsByStats, final DetailMembBillData detailMembBillData,
                                     final String entityKey, final Long bizCtrlRangeId, IModelCacheHelper modelCacheHelper, final ApplyBillEntityData billEntityData) {
        DecpBillData decpBillData = this.getOrCacheDecpBillData(null);
        // The audit values are copied into the split columns before selectSplitData reads them.
        // This happens only on the first step and only while decomposition data is not yet
        // initialised.
        if (decpBillData.isFirstStep()) {
            if (decpBillData.isNotInitedDecpData()) {
                //非明细行的审核列数据复制到拆分列
                this.copyAuditSubData2SplitData(mainEntryConfig, detailMembBillData.getAllRowData());
            }
        }

        // For example "entryentity2" gives the sequence "2" and the split entry
        // "splitentryentity2". Every occurrence of "entryentity" is removed.
        String entrySeq = entityKey.replace("entryentity", "");
        String splitEntryKey = "splitentryentity" + entrySeq;
        EntryTemplateConfig splitEntryConfig = this.getEntryInfoFromFormParam().getSplitEntryConfig().get("splitentryentity" + entrySeq);
        //拆分行信息
        Map<Long, SplitRowData> splitRowDataMap = this.getOrCacheSplitRowInfo(null, entityKey);
        List<Object[]> splitData = null;
        if (splitRowDataMap.isEmpty()) {
            //没有缓存的拆分行信息时，重新选择拆分数据
            splitData = this.selectSplitData(decpBillData, detailMembBillData, mainEntryConfig);
            //选择可用的拆入行数据
            this.filterNoAdjRowAndSelectAdjData(splitData, mainEntryConfig, splitEntryConfig, detailMembBillData, splitRowDataMap);
        } else {
            //已有拆分行信息时，据此选择明细
            splitData = this.selectSplitData(detailMembBillData, mainEntryConfig, splitEntryConfig, splitRowDataMap);
        }

        //按需输出拆分行信息日志
        this.handleLogSplitRowDataMap(splitRowDataMap, this.getBillNumber(), mainEntryConfig.getNumber());

        updateCalculateData(splitData, splitEntryConfig, true);

        //初始化拆分前分录
        this.initPreSplitEntry(splitEntryKey, splitData, splitRowDataMap, splitEntryConfig, mainEntryConfig);
    }

    private void handleLogSplitRowDataMap(final Map<Long, SplitRowData> splitRowDataMap, final String billNumber, final String tempNumber) {
        Set<String> logSignsFromForm = this.getLogSignsFromForm();
        String sign = "LogSplitRowDataMap-" + billNumber;
        // Logging happens only when the form carries the sign for this bill, for example
        // "LogSplitRowDataMap-B001" for bill B001.
        if (logSignsFromForm.contains(sign)) {
            CommonServiceHelper.handleLog(this.getLog(), "SplitRowData:" + billNumber + ":" + tempNumber, SerializationUtils.toJsonString(splitRowDataMap));
        }
    }

    private void initPreSplitEntry(final String splitEntryKey, final List<Object[]> splitData, final Map<Long, SplitRowData> splitRowDataMap, final EntryTemplateConfig splitEntryConfig, final EntryTemplateConfig mainEntryConfig) {
        // With no split data, the existing split entry rows are left as they are.
        if (splitData.isEmpty()) {
            return;
        }
        IDataModel dataModel = this.getModel();
        // The rows are cleared and recreated as exactly splitData.size() rows, so rowIndex follows
        // the order of splitData.
        dataModel.deleteEntryData(splitEntryKey);
        dataModel.batchCreateNewEntryRow(splitEntryKey, splitData.size());
        int rowIndex = 0;
        // This inverts the split sub key map to split entry column -> main column.
        // Collectors.toMap throws if two keys map to the same column.
        Map<String, String> subKeyMapSplitCol = splitEntryConfig.getSplitSubKeyMap().entrySet().stream().collect(Collectors.toMap(entry -> entry.getValue(), entry -> entry.getKey()));
        for (Object[] rowData : splitData) {
            Long rowId = ApplyBillAggHelper.getInstance().getRowId(rowData);
            // Every row in splitData needs an entry here, otherwise the lookups below fail on
            // null. On the first path, rows without split data were already removed, and the
            // others got an entry.
            SplitRowData splitRowData = splitRowDataMap.get(rowId);
            DynamicObject rowObj = dataModel.getEntryRowEntity(splitEntryKey, rowIndex);
            rowObj.set("id", rowId);

            for (BaseColumn column : splitEntryConfig.getEntryColumns()) {
                String key = column.getKey();
                if (key.contains("splitdim")) {
                    String splitDimStr = buildSplitDimStr(mainEntryConfig.selectColumnMap(), splitRowData.getNotDetailDimColumn());
                    dataModel.setValue(key, splitDimStr, rowIndex);
                } else if (key.contains("splitdata")) {
                    String splitCol = subKeyMapSplitCol.get(key);
                    BigDecimal subData = splitRowData.getSubData().get(splitCol);
                    dataModel.setValue(key, subData, rowIndex);
                } else if (key.contains("splitstatus")) {
                    //行拆分状态
                    Map<String, BigDecimal> allSubData = splitRowData.getSubData();
                    // Status rule: every sub value is zero, or there are none, gives SPLITEND.
                    // Otherwise SPLITING if split data has saved values, else NOTSPLIT.
                    boolean end = true;
                    for (Map.Entry<String, BigDecimal> subDataEntry : allSubData.entrySet()) {
                        // compareTo treats 0 and 0.00 alike. A null value here would throw.
                        if (subDataEntry.getValue().compareTo(BigDecimal.ZERO) != 0) {
                            end = false;
                            break;
                        }
                    }
                    if (end) {
                        dataModel.setValue(key, SplitStatus.SPLITEND.getName(), rowIndex);
                    } else {
                        boolean modified = splitRowData.getSplitedData() != null && !splitRowData.getSplitedData().getHadSaveData().isEmpty();
                        if (modified) {
                            dataModel.setValue(key, SplitStatus.SPLITING.getName(), rowIndex);
                        } else {
                            dataModel.setValue(key, SplitStatus.NOTSPLIT.getName(), rowIndex);
                        }
                    }
                } else if (key.endsWith("_text") || column.isIgnoreDB()) {
                    //值不在rowData内
                } else {
                    // All remaining columns are copied by position. Each key must be present in
                    // the column index.
                    int index = (Integer) splitEntryConfig.getColumnIndex().get(key);
                    dataModel.setValue(key, rowData[index], rowIndex);
                }
            }

            rowIndex++;
        }
    }

    /**
     * Titles are joined with commas, for example "Org,Account". An empty list gives an empty
     * string, and a key with no column would throw.
     */
    private String buildSplitDimStr(final Map<String, BaseColumn> columnMap, final List<String> notDetailDimColumn) {
        StringBuilder sb = new StringBuilder();
        for (String dimKey : notDetailDimColumn) {
            BaseColumn dimColumn = columnMap.get(dimKey);
            sb.append(dimColumn.getTitle()).append(',');
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 将非明细行的审核列数据复制到对应的拆分列
     */
    private void copyAuditSubData2SplitData(final EntryTemplateConfig templateConfig, final List<Object[]> rowDatas) {
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        // Used only for the log line below.
        Count copyRowCount = new Count();
        for (Object[] rowData : rowDatas) {
            String dataType = billAggHelper.getRowDataType(rowData);
            if (!EntityRowDataType.isDetailData(dataType)) {
                templateConfig.getSplitColumnMap().forEach((splitCol, auditCol) -> {
                    // The audit value overwrites the split column in place in the shared row
                    // array.
                    rowData[columnIndex.get(splitCol)] = rowData[columnIndex.get(auditCol)];
                });
                copyRowCount.addOne();
            }
        }
        this.getLog().info("copyAuditData2SplitData-count:" + this.getBillNumber() + ":" + templateConfig.getNumber() + ":" + copyRowCount.getCount());
    }

    /**
     * 移除没有拆分数据的行，并为其余行生成拆分行信息
     */
    private void filterNoAdjRowAndSelectAdjData(final List<Object[]> splitAllRowData, final EntryTemplateConfig mainEntryTempConfig, final EntryTemplateConfig splitEntryConfig, final DetailMembBillData detailMembBillData, final Map<Long, SplitRowData> splitRowDataMap) {
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Iterator<Object[]> iterator = splitAllRowData.iterator();
        while (iterator.hasNext()) {
            Object[] rowData = iterator.next();
            //拆入拆出数中有不为0的数据，则参与拆分
            Map<String, BigDecimal> subData = selectSubData(rowData, splitEntryConfig);
            // Rows whose split columns are all null or zero are removed through the iterator, so
            // the loop can go on.
            if (subData.isEmpty()) {
                //该行数据没有拆分数据
                iterator.remove();
                continue;
            }
            SplitRowData splitRowData = new SplitRowData();
            Long rowId = ApplyBillAggHelper.getInstance().getRowId(rowData);
            // The entry is put first and filled afterwards; the map holds this same object.
            splitRowDataMap.put(rowId, splitRowData);
            splitRowData.setSubData(subData);
            //取维度成员编号与非明细维度
            List<String> notDetailDim = new ArrayList<>(16);
            Map<String, String> dimMembNums = new HashMap<>(16);
            selectRowDimMembInfo(dimMembNums, notDetailDim, rowData, mainEntryTempConfig, modelCacheHelper);
            //按维度成员汇总数据回写本行
            updateAggData(rowData, mainEntryTempConfig, dimMembNums, detailMembBillData);

            //保存非明细维度列
            splitRowData.setNotDetailDimColumn(notDetailDim);
        }
    }

    /**
     * 余额等从原始数据根据当前维度成员汇总数据创建。
     */
    private void updateAggData(final Object[] rowData, final EntryTemplateConfig mainEntryTempConfig, final Map<String, String> dimMembNums, final DetailMembBillData detailMembBillData) {
        Map<String, BigDecimal> aggData = ApplyBillAggHelper.getInstance().getData(dimMembNums, detailMembBillData, mainEntryTempConfig.getAggKeys(), mainEntryTempConfig);
        for (Map.Entry<String, BigDecimal> entry : aggData.entrySet()) {
            // Every aggregate key must have a column index in the main entry.
            int index = (Integer) mainEntryTempConfig.getColumnIndex().get(entry.getKey());
            rowData[index] = entry.getValue();
        }
    }

    private Map<String, BigDecimal> selectSubData(final Object[] rowData, final EntryTemplateConfig splitEntryConfig) {
        Map<String, BigDecimal> subData = new HashMap<>(16);
        for (Map.Entry<String, String> splitAuditColEntry : splitEntryConfig.getSplitColumnMap().entrySet()) {
            String splitCol = splitAuditColEntry.getKey();
            int index = splitEntryConfig.getColumnIndex().get(splitCol);
            BigDecimal data = (BigDecimal) rowData[index];
            // Null and zero at any scale are left out, so an empty map means the row has nothing
            // to split.
            if (data == null || data.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            subData.put(splitCol, data);
        }
        return subData;
    }

    private void selectRowDimMembInfo(final Map<String, String> dimMembs, final List<String> notDetailDim, final Object[] rowData, final EntryTemplateConfig templateConfig, final IModelCacheHelper modelCacheHelper) {
        List<String> dimKeysList = templateConfig.getDimKeysList();
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
        Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        for (String dimColumn : dimKeysList) {
            Long membId = (Long) rowData[columnIndex.get(dimColumn)];
            String dimNum = columnMapDimNum.get(dimColumn);
            Long viewId = viewsByDataSet.get(dimNum);
            // The member must exist for this view, since it is dereferenced without a check.
            Member member = modelCacheHelper.getMember(dimNum, viewId, membId);
            // With a null list, only the member numbers are collected.
            if (notDetailDim == null) {
                //不收集非明细维度
            } else {
                // A non-leaf member makes this dimension a non-detail one.
                if (!member.isLeaf()) {
                    notDetailDim.add(dimColumn);
                }
            }
            String membNumber = member.getNumber();
            dimMembs.put(dimColumn, membNumber);
        }
    }

    /**
     * 选择拆分数据 <br>
     * 复制拆分数据体对应的数据行，并用其更新拆分数据体的拆分值
     *
     * @param detailMembBillData 详细维度申报单-数据体
     * @param sourceTempConfig   源模板配置
     * @param splitTempConfig    拆分模板配置
     * @param rowMappingMap      源表行与拆分表数据的对应关系
     * @return java.util.List<java.lang.Object [ ]>
     */
    private List<Object[]> selectSplitData(DetailMembBillData detailMembBillData,
                                           EntryTemplateConfig sourceTempConfig, EntryTemplateConfig splitTempConfig,
                                           Map<Long, SplitRowData> rowMappingMap) {

        List<Object[]> result = new ArrayList<>(16);

        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();

        detailMembBillData.getAllRowData().forEach(rowData -> {

            Long rowId = billAggHelper.getRowId(rowData);

            //当前表没有的数据不展示
            SplitRowData splitRowData = rowMappingMap.get(rowId);
            if (splitRowData != null) {

                // The row is copied so the aggregate updates below do not touch the source row.
                // The split values are replaced outright, so keys missing from this row's sub data
                // are removed.
                Object[] rowDataCopy = Arrays.copyOf(rowData, rowData.length);
                //用当前行数据更新拆分数据体的拆分值
                Map<String, BigDecimal> subData = selectSubData(rowDataCopy, splitTempConfig);
                splitRowData.getSubData().clear();
                splitRowData.getSubData().putAll(subData);

                result.add(rowDataCopy);
                //计算聚合维度成员的值
                Map<String, String> dimMembs = new HashMap<>(16);
                // Dimension members of the copied row drive the aggregate values written into it.
                selectRowDimMembInfo(dimMembs, null, rowDataCopy, sourceTempConfig, modelCacheHelper);
                updateAggData(rowDataCopy, sourceTempConfig, dimMembs, detailMembBillData);
            }
        });

        return result;
    }

    /**
     * 选择拆分范围内组织的非明细数据行-拆分
     *
     * @param billData           总单体数据
     * @param detailMembBillData 详细维度申报单-数据体
     * @param sourceTempConfig   源模板配置
     * @return java.util.List<java.lang.Object [ ]>
     */
    private List<Object[]> selectSplitData(DecpBillData billData,
                                           DetailMembBillData detailMembBillData,
                                           EntryTemplateConfig sourceTempConfig) {

        List<Object[]> result = new ArrayList<>(16);

        // The org column index comes from the template's org column key.
        Integer orgColumnIndex = sourceTempConfig.getColumnIndex().get(sourceTempConfig.getOrgColumnKey());
        // Org filtering runs only for an org column index above 0. Otherwise the result is empty.
        if (orgColumnIndex > 0) {

            Set<Long> nextStepDecpOrgIds = billData.getNextStepDecpOrgIds();
            Set<Long> splitOrgRangeMembIds = getSplitRangeOrgIds(nextStepDecpOrgIds, billData.getOrderOrgId());
            for (Object[] rowData : detailMembBillData.getAllRowData()) {

                String dataType = ApplyBillAggHelper.getInstance().getRowDataType(rowData);
                // Only non-detail rows whose org falls in the split range are copied.
                if (!EntityRowDataType.isDetailData(dataType)) {

                    Long orgId = (Long) rowData[orgColumnIndex];
                    if (splitOrgRangeMembIds.contains(orgId)) {
                        result.add(Arrays.copyOf(rowData, rowData.length));
                    }
                }
            }
        }

        return result;
    }


    //-------------------------------------------    拆分申报重写的基础方法   开始   --------------   --------------   --------------

    @Override
    public void registerListener(EventObject e) {
        // The toolbar click listener is added before the base listeners are registered.
        this.addItemClickListeners("advcontoolbarap1");
        super.registerListener(e);
    }

    /**
     * 重写查看调整事件，用来多分录多拆分分录时，弹出对应的调整信息
     */
    @Override
    protected void doViewAjust() {

        Tab tab = (Tab) this.getControl("tabap");
        String currentTab = tab.getCurrentTab();//获取tab页名
        // The split grid key comes from the tab key, so each tab name must contain
        // "tabentryentity" for its grid to be found.
        String entityName = currentTab.replaceAll("tabentryentity", "splitentryentity");
        EntryGrid entrygrid = (EntryGrid) getView().getControl(entityName);

        int[] selectRows = entrygrid.getSelectRows();
        // Exactly one selected row is required to show the adjustment.
        if (selectRows == null || selectRows.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "BgApplyBillPlugin_53",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        int currentRowIndex = selectRows[0];
        if (currentRowIndex < 0) {
            return;
        }

        DynamicObject currentRowObj = getModel().getEntryRowEntity(entityName, currentRowIndex);

        EntryTemplateConfig splitEntryConfig = getSplitEntryConfig(entityName);

        Map<String, String> dims = new HashMap<>(16);
        Map<String, String> columnMapDimNum = splitEntryConfig.selectColumnMapDimNum();
        splitEntryConfig.getDimKeysList().forEach(dimKey -> {
            DynamicObject dimObj = currentRowObj.getDynamicObject(dimKey);
            // Every dimension column must be filled. The dims map is keyed by dimension number,
            // not by column key.
            if (dimObj == null) {
                throw new KDBizException(ResManager.loadKDString("当前维度组合不全。", "BgApplyBillPlugin_23", "epm-eb-formplugin", new Object[0]));
            }
            dims.put(columnMapDimNum.get(dimKey), dimObj.getString("number"));
        });

        // The bill number and dimension numbers are logged before the adjustment page opens.
        log.info("showAdjInfo:" + getBillNumber() + " dimInfo:" + dims.toString());

        FormShowParameter adjustShowPage = CentralAppBillService.getInstance().getAdjustShowPage(getSrcApproveBillNo(), null, dims, splitEntryConfig.getTemplateID(), AdjustShowTypeEnum.Adjust, ApplyBillType.APPLYAUDIT, splitEntryConfig.getDatasetId(), this.getModelId());
        // Marks the adjustment page as opened from a split bill.
        adjustShowPage.setCustomParam("billFormType", ApplyBillType.SPLIT.getNumber());
        this.getView().showForm(adjustShowPage);
    }

    /**
     * 获取 源核心审批控制单据编号
     */
    private String getSrcApproveBillNo() {

        DecpBillData billData = this.getOrCacheDecpBillData(null);
        Long sourceBillId = billData.getSourceBillId();
        DynamicObject query = QueryServiceHelper.queryOne("eb_centralappbill", "billno",
                new QFilter[]{new QFilter("id", "=", sourceBillId)});
        if (query == null) {
            // Without a source approval bill an empty bill number is passed on.
            return "";
        }
        return query.getString("billno");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // changesplitdim opens the dimension selection, and savesplit runs the submit handling.
        if ("changesplitdim".equals(opKey)) {
            handleChangeSplitDim();
        } else if ("savesplit".equals(opKey)) {
            handleSubmit(args);
        }
    }

    /**
     * 当前拆分分录选择拆分调整的拆分维度
     */
    private void handleChangeSplitDim() {

        String currentSplitEntryKey = getCurrentSplitEntryKey();

        EntryGrid entryGrid = (EntryGrid) this.getControl(currentSplitEntryKey);
        int[] selectRows = entryGrid.getSelectRows();
        // At least one selected row is needed before the dimension selection form opens.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "BgApplyBillPlugin_53", "epm-eb-formplugin", new Object[0]));
            return;
        }

        showPreDimSetForm();
    }


    //-------------------------------------------    拆分申报重写的基础方法   结束   --------------   --------------   --------------


    //-------------------------------------------    拆分申报重写相关ui响应方法  开始  --------------   --------------   --------------

    /**
     * 拆分申报-更新调整后的拆分分录数据</br>
     * 按当前拆分行刷新主分录的拆分结果并更新拆分维度路径展示
     *
     * @param splitEntryKey 当前拆分的分录ID
     * @param rowIdx        当前行号
     */
    private void updateSplitResultEntryData(String splitEntryKey, int rowIdx) {

        DynamicObject entryRowEntity = getModel().getEntryRowEntity(splitEntryKey, rowIdx);
        Long rowId = entryRowEntity.getLong("id");

        String mainEntryKey = getMainEntryKey(splitEntryKey);
        Map<String, Long> allSplitRowId = getOrCacheCurrentSplitRowId(null);
        // The overload below expects the current split row id to be recorded first. The map is
        // stored back after the rebuild.
        allSplitRowId.put(splitEntryKey, rowId);

        Map<Long, SplitRowData> splitRowInfo = getOrCacheSplitRowInfo(null, mainEntryKey);
        updateSplitResultEntryData(mainEntryKey, splitEntryKey, rowId, splitRowInfo, entryRowEntity, null);

        this.getOrCacheCurrentSplitRowId(allSplitRowId);
        this.updateSplitDimPathShow(mainEntryKey, rowId);
    }

    /**
     * 合并汇总行和新增拆分行的第一层节点并展开
     * 调用前请确保currentSplitRowId已被更新
     *
     * @param mainEntryKey      主分录ID
     * @param splitEntryKey     当前拆分的分录ID
     * @param currenSplitrowId  当前调整的拆分数据行ID
     * @param splitRowInfo      拆分数据行信息
     * @param entryRowEntity    当前的申报表当前行数据
     * @param toSplitDimKey 需要调整到的展开维度
     */
    private void updateSplitResultEntryData(String mainEntryKey, String splitEntryKey, Long currenSplitrowId,
                                            Map<Long, SplitRowData> splitRowInfo, DynamicObject entryRowEntity, String toSplitDimKey) {

        SplitRowData newSplitRowData = splitRowInfo.get(currenSplitrowId);
        DetailMembBillData detailMembBillData = getSourceData(mainEntryKey);
        EntryTemplateConfig mainEntryTempConfig = getTempConfig(mainEntryKey);

        //清空主分录数据
        this.getModel().deleteEntryData(mainEntryKey);

        if (newSplitRowData == null) {
            return;
        }

        // A null toSplitDimKey keeps the row's current focus dimension.
        if (toSplitDimKey != null) {
            newSplitRowData.setCurrentFocusSplitDim(toSplitDimKey);
        }

        //获取要展示的所有第一层拆分出来的维度成员
        List<Map<String, String>> rowsMembNums = getToShowFirstSplitRowMembNums(newSplitRowData, entryRowEntity, currenSplitrowId, splitEntryKey);
        // Keys are positions in rowsMembNums, from 0 to size-1, matching the order the aggregate
        // query returns.
        Map<Integer, Map<String, String>> noDetailMembers = new HashMap<>(rowsMembNums.size());
        for (int i = 0; i < rowsMembNums.size(); i++) {
            Map<String, String> membNums = rowsMembNums.get(i);
            noDetailMembers.put(i, membNums);
        }

        ApplyBillEntityNodeData billEntityNodeData = getOrCacheBillEntityNodeData(mainEntryKey, null, true);
        ApplyBillEntityData billEntityData = new ApplyBillEntityData();

        List<RowInfo> levelOneSplitRowIndexs = new ArrayList<>(16);

        // Cached mutex member numbers for this entry are dropped here and rebuilt from the current
        // split row further down.
        getOrCacheMutexMembNums(null, mainEntryKey).clear();
        // Property-change handling stays off while the rows are rebuilt. It is switched back on
        // only after the relation values of the first-level rows are updated.
        this.setNeedDealPropchange(false);

        int index = 0;
        //缓存对象
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        String currentSplitDim = newSplitRowData.getCurrentFocusSplitDim();

        Set<String> allParentNums = this.getAllParentNums(currentSplitDim, getSourceData(mainEntryKey));
        //当前树节点数据展开分组使用的维度编码
        Map<String, String> columnMapDimNum = mainEntryTempConfig.selectColumnMapDimNum();
        String currentDimNum = columnMapDimNum.get(currentSplitDim);
        Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(mainEntryTempConfig.getDatasetId(), currentDimNum);

        // The node data is reset to hold only the entity data being filled here. It is written
        // back to the cache once all rows are built.
        billEntityNodeData.getNodeEntityData().clear();
        billEntityNodeData.addNodeData(billEntityData);

        //当前申报单的全部新增行信息
        Map<Long, NewRowInfo> allNewRowIds = getOrCacheAllNewRowInfo(null);
        //第一层拆分行中所属的各个新增行id
        Map<Long, Set<Long>> newRowMapSplitRow = new HashMap<>(16);
        String tempNumber = mainEntryTempConfig.getNumber();
        // Only new rows of this template that are not DELETED are kept. They are grouped by the
        // first-level split row they belong to.
        allNewRowIds.forEach((newRowId, refSplitRowInfo) -> {
            //查找所属的模板编码是否相等，并且行状态非删除
            if (tempNumber.equals(refSplitRowInfo.getTemplateNumber()) && refSplitRowInfo.getStatus() != NewRowStatusEnum.DELETED) {
                Set<Long> rowIds = newRowMapSplitRow.computeIfAbsent(refSplitRowInfo.getRefLevelOneSplitRowId(), key -> new HashSet<>(16));
                rowIds.add(newRowId);
            }
        });
        // The cast unboxes the field value, so shownewrow must hold a value or this throws.
        boolean showNewRow = (Boolean) this.getValue("shownewrow", null);

        //每条合并的数据，对应的聚合值
        Map<Integer, Map<String, BigDecimal>> aggColumnDataMap = BgApplyBillUtils.getInstance().
                getOlapDataForNoDetail(mainEntryTempConfig, noDetailMembers, mainEntryTempConfig.getAggKeys());

        //构造第一层拆分行时同时构造其子行
        for (Map<String, String> membNums : rowsMembNums) {
            Map<String, BigDecimal> data = aggColumnDataMap.get(index);
            initFirstRow(null, index, membNums, detailMembBillData, modelCacheHelper, billEntityData, mainEntryKey, mainEntryTempConfig, data);
            Long levelOneSplitRowId = billEntityData.getRowIbByIndex(index);

            levelOneSplitRowIndexs.add(new RowInfo(index, index, levelOneSplitRowId));

            // The member is looked up by number in the view bound to the current split dimension.
            Member mainMemb = modelCacheHelper.getMember(currentDimNum, viewId, membNums.get(currentSplitDim));
            int childRowCount = initRowDataToCache(index, currentSplitDim, mainEntryKey, mainMemb, allParentNums, mainEntryTempConfig.getAggKeys(), false);

            //移动非第一层拆分行数据
            index = childRowCount + 1;

            //第一层拆分行下的新增行
            Set<Long> newRowIds = newRowMapSplitRow.get(levelOneSplitRowId);
            if (newRowIds != null && newRowIds.size() > 0 && showNewRow) {
                //初始化新增行数据到缓存
                int newRowCount = initNewRowToCache(index, newRowIds, detailMembBillData.getAllRowData(), billEntityData,
                        mainEntryTempConfig, modelCacheHelper, currentSplitDim);
                // This empty loop only advances index. Each pass adds one, so index grows by
                // newRowCount; with index 5 and 3 new rows it ends at 8, just past the new rows.
                for (int i = index, ind = index; i < ind + newRowCount; i++, index++) {
                }
            }
        }
        //展开非第一层拆分行数据
        List<Integer> indexs = CommonServiceHelper.buildIntArrays(index);

        Map<Long, Map<String, Integer>> mutexMembOnDim = selectMutexMembOnDim(mainEntryKey, newSplitRowData, currenSplitrowId);
        getOrCacheMutexMembNums(mutexMembOnDim, mainEntryKey);

        openChildRowFromCache(getModel(), billEntityData, -1, -1,
                CommonServiceHelper.changeIntArrays(indexs), mainEntryKey, mainEntryTempConfig.getColumnIndex(), currentSplitDim);
        //添加左侧树节点data
        this.addPathNode(billEntityNodeData, newSplitRowData.getCurrentFocusSplitDim(), newSplitRowData.getNotDetailDimColumn());

        // Split sub data and relation values are refreshed only for first-level rows, using their
        // page positions.
        updateFirstSplitRowSplitSubData(levelOneSplitRowIndexs, mainEntryTempConfig);
        List<Integer> rowIndexsOnPage = levelOneSplitRowIndexs.stream().map(row -> row.getIndexOnPage()).collect(Collectors.toList());
        updateRowsRelationValues(rowIndexsOnPage, mainEntryTempConfig);
        this.setNeedDealPropchange(true);

        //标记第一层拆分行
        signFirstSplitRow(levelOneSplitRowIndexs, mainEntryKey);
        getOrCacheBillEntityNodeData(mainEntryKey, billEntityNodeData);
        //检查是否需要锁定拆分结果分录
        this.checkLockResultEntry(newSplitRowData, mainEntryKey);

        //当前拆分维度
        Map<String, String> currentSplitDimKeys = getOrCacheCurrentSplitDimKeys(null);
        Map<String, String> currentFocusDimKeys = getOrCacheCurrentFocusDimKeys(null);

        // Passing the maps back to the getOrCache methods stores the new split and focus
        // dimensions for this main entry.
        currentSplitDimKeys.put(mainEntryKey, newSplitRowData.getCurrentSplitDim());
        currentFocusDimKeys.put(mainEntryKey, newSplitRowData.getCurrentFocusSplitDim());

        this.getOrCacheCurrentSplitDimKeys(currentSplitDimKeys);
        this.getOrCacheCurrentFocusDimKeys(currentFocusDimKeys);
        // Menu items for new rows are refreshed last, once the dimension caches are stored.
        changeNewRowItemShow(mainEntryKey);
    }

    /**
     * 子行全部由新增行组成时不展示
     */
    @Override
    protected boolean childRowCanShow(Map<String, BigDecimal> bizData, EntryTemplateConfig templateConfig,
                                      String entryKey, Set<Long> matchRowIds) {

        boolean result = super.childRowCanShow(bizData, templateConfig, entryKey, matchRowIds);
        if (result) {
            //当前行是否全由新增行组成
            Map<Long, NewRowInfo> newRowIds = getOrCacheAllNewRowInfo(null);
            // containsAll on an empty matchRowIds is true, so a row that matched nothing is hidden
            // as well.
            result = !newRowIds.keySet().containsAll(matchRowIds);
        }
        return result;
    }

    /**
     * 初始化新增数据到缓存，用于树展示刷新时使用
     *
     * @param beginIndex          开始序号
     * @param newRowIds           第一层拆分行中含有的新增行id
     * @param allRowData          所有数据行
     * @param billEntityData      缓存对象
     * @param templateConfig      当前拆分分录对应的分录模板配置信息对象
     * @param modelCacheHelper    缓存实体
     * @param currentSplitDim     需要展开的拆分维度
     * @return 初始化的新增行数
     */
    private int initNewRowToCache(int beginIndex, Set<Long> newRowIds, List<Object[]> allRowData, ApplyBillEntityData billEntityData, EntryTemplateConfig templateConfig, IModelCacheHelper modelCacheHelper, String currentSplitDim) {
        // View ids are keyed by dimension number and read once for all new rows.
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        int count = 0;
        for (Object[] rowData : allRowData) {
            //按照allRowData的顺序添加
            Long rowId = ApplyBillAggHelper.getInstance().getRowId(rowData);
            // remove() takes the id out of the caller's set, so ids left after this loop have no
            // row data. Matched rows are placed in allRowData order, and the leftovers after them
            // in set order.
            if (newRowIds.remove(rowId)) {
                //将新增行放在其所属的第一层拆分行下面
                initOneRowToCahce(templateConfig, rowData, null, beginIndex, viewIds, modelCacheHelper, rowId, currentSplitDim, billEntityData);
                beginIndex++;
                count++;
            }
        }

        // Leftover ids are placed from the dimension member ids in NewRowInfo. An id with no info
        // or no member ids is skipped and not counted.
        if (newRowIds.size() > 0) {
            Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
            for (Long rowId : newRowIds) {
                NewRowInfo newRowInfo = allNewRowInfo.get(rowId);
                if (newRowInfo != null && newRowInfo.getRowDimMembIds() != null) {
                    //将新增行放在其所属的第一层拆分行下面
                    initOneRowToCahce(templateConfig, null, newRowInfo.getRowDimMembIds(), beginIndex, viewIds, modelCacheHelper, rowId, currentSplitDim, billEntityData);
                    beginIndex++;
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * 初始化新的行数据，以用于展开该行时使用
     *
     * @param templateConfig 当前拆分分录对应的分录模板配置信息对象
     * @param rowData        当前要替换的行数据
     * @param rowDimMembIds  当前要替换的行维度成员id
     * @param beginIndex     当前行号
     * @param viewIds        缓存对象
     * @param modelCacheHelper 缓存实例
     * @param rowId             当前要替换的行rowId
     * @param currentSplitDim 需要展开的拆分维度
     * @param billEntityData 缓存对象
     */
    private void initOneRowToCahce(EntryTemplateConfig templateConfig, Object[] rowData, Map<String, Long> rowDimMembIds,
                                   int beginIndex, Map<String, Long> viewIds, IModelCacheHelper modelCacheHelper, Long rowId, String currentSplitDim, ApplyBillEntityData billEntityData) {

        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        Long membId = 0L;
        for (String dimColKey : templateConfig.getDimKeysList()) {
            if (rowData != null) {
                membId = (Long) rowData[columnIndex.get(dimColKey)];
            } else if (rowDimMembIds != null) {
                membId = rowDimMembIds.get(dimColKey);
            }
            // The member is resolved in the view of its own dimension. The member id is reused
            // from the previous column when neither source holds one.
            String dimNum = templateConfig.selectColumnMapDimNum().get(dimColKey);
            Member member = modelCacheHelper.getMember(dimNum, viewIds.get(dimNum), membId);
            this.setData(billEntityData, beginIndex, null, dimColKey, member);
        }

        Map<String, BigDecimal> bizData = new HashMap<>(16);
        Object aggVal = null;
        for (String aggKey : templateConfig.getAggKeys()) {
            if (rowData != null) {
                aggVal = rowData[columnIndex.get(aggKey)];
            }
            // Null or non-decimal values become zero. When rowData is null, every aggregate column
            // is zero.
            if (aggVal instanceof BigDecimal) {
                bizData.put(aggKey, (BigDecimal) aggVal);
            } else {
                bizData.put(aggKey, getZero());
            }
        }

        // The row id is registered at this position before the other values are computed for it.
        billEntityData.addRowId(beginIndex, rowId);
        //取值、计算
        this.setOtherData(null, bizData, columnIndex,
                rowData, templateConfig.selectColumnMapDimNum().keySet(), beginIndex, beginIndex, billEntityData);
        // add(int, E) inserts and shifts later flags down. It does not overwrite the flag at
        // beginIndex.
        billEntityData.getRowChanged().add(beginIndex, false);

        //新增行的拆分维度单元格设为第二层级
        EntityCellBaseData currentSplitDimCellData = billEntityData.getCellBaseData(beginIndex, currentSplitDim);
        if (currentSplitDimCellData != null) {
            // The split dimension cell of a new row is always shown at level 2, under its
            // first-level split row.
            currentSplitDimCellData.setLevel(2);
        }
    }


    /**
     * 拆分申报不标记非关注维度单元格
     */
    @Override
    protected boolean signNotFocusDimCell() {
        return false;
    }

    //-------------------------------------------  拆分申报重写相关ui响应方法  结束  ---------------------------------------------------------------------------------------------------------------


    //-------------------------------------------    拆分申报单计算代码   开始  --------------   --------------   --------------

    /**
     * 拆分申报-获取要展示的第一层拆分行的维度成员编码 </br>
     * 获取当前树节点next拆分代表的真实的维度成员编码
     *
     * @param newSplitRowData  当前拆分数据行
     * @param entryRowEntity   当前拆分分录行数据
     * @param currenSplitrowId 当前拆分数据行ID
     * @param splitEntryKey    当前拆分的分录ID
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.String>>
     */
    private List<Map<String, String>> getToShowFirstSplitRowMembNums(SplitRowData newSplitRowData, DynamicObject entryRowEntity,
                                                                     Long currenSplitrowId, String splitEntryKey) {

        EntryTemplateConfig splitEntryConfig = getSplitEntryConfig(splitEntryKey);
        String mainEntryKey = getMainEntryKey(splitEntryKey);
        EntryTemplateConfig mainEntryTempConfig = getTempConfig(mainEntryKey);
        DetailMembBillData detailMembBillData = getSourceData(mainEntryKey);

        // No previous split dimension means this is the first expansion. Later expansions read the
        // rows already split on the previous dimension.
        String preSplitDim = newSplitRowData.getPreSplitDim(newSplitRowData.getCurrentFocusSplitDim());

        List<Map<String, String>> rowsMembNums = new ArrayList<>(16);

        if (preSplitDim == null) {
            //第一次展开
            Map<String, String> membNumList = getDimMembNumList(currenSplitrowId, splitEntryKey, entryRowEntity, splitEntryConfig.getDimKeysList());
            // Split-entry keys become main-entry keys. replace() swaps every "s_" in the key for
            // "h_", so "s_x" becomes "h_x".
            Map<String, String> membNumListToMain = membNumList.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().replace("s_", "h_"), e -> e.getValue()));
            rowsMembNums.add(membNumListToMain);
        } else {
            //第n次展开，从计算后数据中获取当前维度全部成员值
            Map<Long, SplitedDataInfo> toSplitRowDataOnDim = (Map) newSplitRowData.getSplitedRows().get(preSplitDim);

            List<Object[]> allRowData = detailMembBillData.getAllRowData();

            Set<String> splitKeys = mainEntryTempConfig.getSplitSubKeyMap().keySet();

            IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
            for (Object[] rowData : allRowData) {
                Long rowID = ApplyBillAggHelper.getInstance().getRowId(rowData);
                //过滤拆分数据未变化且由零值带出的行
                SplitedDataInfo splitedDataInfo = toSplitRowDataOnDim.get(rowID);
                // A row is dropped only when its split data is unchanged and it was also carried
                // in by a zero value. Rows missing from the split map are dropped too, and so are
                // new rows.
                if (splitedDataInfo != null && !(noChangeSplitData(splitedDataInfo, splitKeys) && splitedDataInfo.isPastByZero())) {
                    //过滤新增行
                    if (!isNewRow(rowID)) {
                        Map<String, String> rowMembNums = new HashMap<>();
                        selectRowDimMembInfo(rowMembNums, null, rowData, mainEntryTempConfig, modelCacheHelper);
                        rowsMembNums.add(rowMembNums);
                    }
                }
            }
        }
        return rowsMembNums;
    }
    //-------------------------------------------    拆分申报单计算代码   结束   --------------   --------------   --------------





    /**
     * Returns true only when, for every split column, the saved plus unsaved current values sum to
     * zero. Missing or null values count as zero, and an empty key set gives true.
     */
    private boolean noChangeSplitData(SplitedDataInfo splitedDataInfo, Set<String> splitColKeys) {//任意一个拆分列有一个不为0都可以锁定。
        Map<String, CellValueObj> hadSaveData = splitedDataInfo.getHadSaveData();
        Map<String, CellValueObj> notSaveData = splitedDataInfo.getNotSaveData();

        for (String key : splitColKeys) {
            BigDecimal sum = getZero();
            CellValueObj sVal = hadSaveData.get(key);
            if (sVal != null && sVal.getCurrentVal() != null) {
                sum = sum.add(((BigDecimal) sVal.getCurrentVal()));
            }
            CellValueObj nVal = notSaveData.get(key);
            if (nVal != null && nVal.getCurrentVal() != null) {
                sum = sum.add(((BigDecimal) nVal.getCurrentVal()));
            }
            if (sum.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }


    private void checkLockResultEntry(SplitRowData newSplitRowData, String entryKey) {
        // The entry is editable only when the split dimension in focus is the one being split.
        boolean canEdit = newSplitRowData.getCurrentSplitDim().equals(newSplitRowData.getCurrentFocusSplitDim());
        getView().setEnable((Boolean) canEdit, new String[]{entryKey});
    }

    private boolean isCommited() {
        DecpBillData decpBillData = getOrCacheDecpBillData(null);
        return decpBillData.isSplited();
    }

    /**
     * Rebuilds the path with one node per split column, up to and including the current one.
     * Example: columns A,B,C with current B give nodes A,B. If the current column is not listed,
     * every column gets a node.
     */
    private void addPathNode(ApplyBillEntityNodeData billEntityNodeData, String currentSplitDimCol, List<String> splitDimCols) {
        List<EntityPathNode> nodes = billEntityNodeData.getNodes();
        nodes.clear();
        for (String dimCol : splitDimCols) {
            EntityPathNode pathNode = new EntityPathNode(null, null);
            pathNode.setRefDimColumnKey(dimCol);
            nodes.add(pathNode);
            if (dimCol.equals(currentSplitDimCol)) {
                break;
            }
        }
    }

    @Override
    protected void upNodePathShow4CellClick(int currentIndex, int preIndex, String columnKey, String entityKey, boolean isUp) {
    }


  /**
   * Example: a split cell of 100 with 30 in its paired sub column becomes 70.
   */
  private void updateFirstSplitRowSplitSubData(List<RowInfo> newRowInfo , EntryTemplateConfig mainEntryTempConfig){//首次拆分后,剩余值=原拆分值-last拆分值
      IDataModel dataModel = this.getModel();
      for(RowInfo rowInfo : newRowInfo){
          mainEntryTempConfig.getSplitSubKeyMap().forEach((splitCol,preSplitCol)->{
              BigDecimal splitData = (BigDecimal)dataModel.getValue(splitCol,rowInfo.getIndexOnPage());
              BigDecimal splitSubData = (BigDecimal)dataModel.getValue(preSplitCol,rowInfo.getIndexOnPage());
              dataModel.setValue(splitCol,splitData.subtract(splitSubData),rowInfo.getIndexOnPage());
          });
      }
   }

    /**
     * Locks and greys the rows produced by the first split. The indexes are page indexes.
     */
    private void signFirstSplitRow(List<RowInfo> newRowInfo, String mainEntryKey) {
        int[] toLockRows = new int[newRowInfo.size()];

        for (int count = 0; count < newRowInfo.size(); count++) {
            toLockRows[count] = newRowInfo.get(count).getIndexOnPage();
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl(mainEntryKey);
        entryGrid.setRowLock(true, toLockRows);
        entryGrid.setRowBackcolor("#e5e5e5", toLockRows);
    }


    @Override
    public void afterModifColumnCellChange(String entityKey, Object newValue, Object oldValue, Long currentRowId, String columnKey, int rowIndex) {
        BgApplyBillUtils.getInstance().setOneAdjustedColumnColor(this.getView(), entityKey, rowIndex, columnKey);
        //记录修改过的列
        cacheModifColKey(entityKey, currentRowId, columnKey);
    }

    private void cacheModifColKey(String entityKey, Long currentRowId, String columnKey) {
        Map<Long, Map<Long, Set<String>>> splitedRowColKeys = getOrCacheSplitedRowColKeys(null, entityKey);
        // Nesting is edited row id → current split row id → changed column keys.
        Map<Long, Set<String>> keysOnPreSplitRow = splitedRowColKeys.computeIfAbsent(currentRowId, key -> new HashMap<>(16));
        Long currentSplitRowId = getCurrentSplitRowId(entityKey);
        Set<String> keys = keysOnPreSplitRow.computeIfAbsent(currentSplitRowId, key -> new HashSet<>(16));
        // The cache is written back only when the column is new for this row, so repeated edits of
        // one column skip the write.
        if (keys.add(columnKey)) {
            getOrCacheSplitedRowColKeys(splitedRowColKeys, entityKey);
        }


    }

    @Override
    protected void recordColumnInitData(String entryKey, Long currentRowId, Object oldValue, String columnKey) {
    }

    @Override
    protected boolean dealNewRowColChanged() {
        return true;
    }

    @Override
    public void dealOthModifColumnCellChange(String mainEntityKey, Object newValue, Object oldValue, Long currentRowId, String columnKey, int rowIndex) {
        // Both steps below change this map, so it is written back to the cache only after
        // recording and propagation are done.
        Map<Long, SplitRowData> splitRowInfo = getOrCacheSplitRowInfo(null, mainEntityKey);
        recordChangedVal(mainEntityKey, splitRowInfo, newValue, oldValue, currentRowId, columnKey, rowIndex);
        updatePreSplitDataOnChange(mainEntityKey, splitRowInfo, newValue, oldValue, currentRowId, columnKey, rowIndex);
        this.getOrCacheSplitRowInfo(splitRowInfo, mainEntityKey);
    }


    private void recordChangedVal(String mainEntityKey, Map<Long, SplitRowData> splitRowInfo, Object newValue, Object oldValue, Long currentRowId, String columnKey, int rowIndex) {
        EntryTemplateConfig tempConfig = this.getTempConfig(mainEntityKey);
        //记录变化，类似缓存
        if (tempConfig.getModifKeys().contains(columnKey)) {
            Long currentSplitRowId = this.getCurrentSplitRowId(mainEntityKey);
            SplitRowData splitRowData = splitRowInfo.get(currentSplitRowId);
            String currentSplitDim = splitRowData.getCurrentFocusSplitDim();
            if (currentSplitDim != null) {
                //补存储修改过的列的修改记录
                addChangedValToModifyRow(splitRowData, tempConfig, currentRowId, currentSplitDim, columnKey, oldValue, newValue);
            }

        }
    }

    private void addChangedValToModifyRow(SplitRowData splitRowData, EntryTemplateConfig tempConfig, Long currentRowId, String currentSplitDim, String columnKey, Object oldValue, Object newValue) {
        Map<Long, SplitedDataInfo> modifedRowsInfo = splitRowData.getSplitedRows().computeIfAbsent(currentSplitDim, key -> new HashMap<>(16));
        SplitedDataInfo rowInfo = modifedRowsInfo.computeIfAbsent(currentRowId, key -> new SplitedDataInfo());
        //记录变化，类似缓存
        addChangedValToModifyRow(rowInfo, tempConfig, columnKey, oldValue, newValue);
    }

    /**
     * Number fields accumulate deltas instead of storing the raw value. Example: cached 5, cell
     * edited 10→13, stored 8. Other field types keep the first old value as preModifVal and
     * overwrite currentVal. A null old value counts as zero.
     */
    private void addChangedValToModifyRow(SplitedDataInfo rowInfo, EntryTemplateConfig tempConfig, String columnKey, Object oldValue, Object newValue) {
        Map<String, CellValueObj> notSaveData = rowInfo.getNotSaveData();
        CellValueObj cellValue = notSaveData.computeIfAbsent(columnKey, key -> new CellValueObj());
        BaseColumn column = tempConfig.selectColumnMap().get(columnKey);
        if (column.getFieldtype() == FieldTypeEnum.IntField) {
            if (oldValue == null) {
                oldValue = 0;
            }
            Integer subData = (Integer) newValue - (Integer) oldValue;
            Integer currentVal = cellValue.getCurrentVal() == null ? 0 : Integer.parseInt(cellValue.getCurrentVal().toString());
            newValue = currentVal + subData;
        } else if (column.getFieldtype() == FieldTypeEnum.NumberField) {
            if (oldValue == null) {
                oldValue = getZero();
            }
            BigDecimal subData = ((BigDecimal) newValue).subtract((BigDecimal) oldValue);
            BigDecimal currentVal = cellValue.getCurrentVal() == null ? getZero() : (BigDecimal) cellValue.getCurrentVal();
            newValue = currentVal.add(subData);
        } else if (cellValue.getPreModifVal() == null) {
            cellValue.setPreModifVal(oldValue);
        }
        cellValue.setCurrentVal(newValue);
    }



    private SplitRowData getCurrentSplitRowData(String mainEntityKey){
        Map<Long, SplitRowData> splitRowDataMap = this.getOrCacheSplitRowInfo(null, mainEntityKey);
        Long curretSplitRowId = this.getOrCacheCurrentSplitRowId(null).get(this.getSplitEntryKey(mainEntityKey));
        SplitRowData splitRowData = splitRowDataMap.get(curretSplitRowId);
        return splitRowData;
    }


    private Long getCurrentSplitRowId(String mainEntryKey) {
        String splitEntryKey = this.getSplitEntryKey(mainEntryKey);
        Long curretSplitRowId = this.getOrCacheCurrentSplitRowId(null).get(splitEntryKey);
        return curretSplitRowId;
    }

    /**
     * Property-change handling is turned off while this method writes sibling, parent and
     * previous-split cells, so those setValue calls are not handled as user edits; it is turned
     * back on at the end.
     */
    private void updatePreSplitDataOnChange(String mainEntityKey, Map<Long, SplitRowData> splitRowInfo, Object newValue, Object oldValue, Long currentRowId, String columnKey, int rowIndexOnPage) {
        //本次修改会来源设置，需要处理。修改上级行、金额， 影响兄弟行等
        this.setNeedDealPropchange(false);
        EntryTemplateConfig tempConfig = this.getTempConfig(mainEntityKey);
        if (tempConfig.getSplitColumnMap().containsKey(columnKey)) {
            ApplyBillEntityData entityData = this.getOrCacheBillEntityNodeData(mainEntityKey, null).getCurrentNodeData();
            int rowIndexByRowId = entityData.getRowIndexByRowId(currentRowId);//这里应为真实索引
            // A row is detail only when every base-data dimension cell on it exists and is a leaf.
            boolean isDetail = true;
            for (String dimKey : entityData.getBaseDataKeys()) {
                EntityCellBaseData cellBaseData = entityData.getCellBaseData(rowIndexByRowId, dimKey);
                if (cellBaseData == null || !cellBaseData.isLeaf()) {
                    isDetail = false;
                    break;
                }
            }
            String preSplitCol = tempConfig.getSplitSubKeyMap().get(columnKey);

            if (newValue == null) {
                newValue = getZero();
            }
            if (oldValue == null) {
                oldValue = getZero();
            }
            BigDecimal subData = ((BigDecimal) newValue).subtract((BigDecimal) oldValue);
            // Aggregate (non-detail) rows take the same delta in their sub column. Example: a
            // split cell going 50→80 gives subData 30, and a sub value of 20 becomes 50.
            if (!isDetail) {//非明细行
                BigDecimal currentRowSubData = (BigDecimal) this.getModel().getValue(preSplitCol, rowIndexOnPage);
                this.getModel().setValue(preSplitCol, currentRowSubData.add(subData), rowIndexOnPage);
            }
            int preSplitRowIndexOnCache = -1;
            Long currentSplitRowId = this.getCurrentSplitRowId(mainEntityKey);
            SplitRowData splitRowData = splitRowInfo.get(currentSplitRowId);
            String currentSplitDim = splitRowData.getCurrentSplitDim();
            ParentRowSplitInfo parentRowSplitInfo = null;
            Map<Long, SplitedDataInfo> splitedDataInfoMap = splitRowData.getSplitedRows().get(currentSplitDim);
            Set<String> splitColKeys = tempConfig.getSplitSubKeyMap().keySet();
            int currentLevel = entityData.getCellBaseData(rowIndexByRowId, currentSplitDim).getLevel();
            int pastLevel = currentLevel;
            // Walks up the cached rows of the current split dimension. It stops at the first
            // level-1 row, which is the row of the previous split. Only rows shallower than every
            // row accepted so far count as ancestors, so siblings and their children are skipped.
            // Example: levels 1,2,3,3 with the edit at the last row give index 1 as ancestor and
            // index 0 as the previous split row.
            for (int index = rowIndexByRowId - 1; index >= 0; index--) {//为防止修改的是叶子节点，要逐行遍历向上找上一层级，分摊的修改数据
                EntityCellBaseData cellBaseData = entityData.getCellBaseData(index, currentSplitDim);
                // The level check comes first, so the level-1 row is never passed to
                // findModifiedParentRow.
                if (cellBaseData.getLevel() == 1) {
                    preSplitRowIndexOnCache = index;
                    break;
                } else if (currentLevel > cellBaseData.getLevel() && pastLevel > cellBaseData.getLevel()) {
                    Long rowId = entityData.getRowIbByIndex(index);
                    pastLevel = cellBaseData.getLevel();
                    // Only the nearest ancestor that has recorded split data is kept.
                    // parentRowSplitInfo stays null when no split data exists for the current
                    // dimension.
                    if (parentRowSplitInfo == null && splitedDataInfoMap != null) {
                        //上级行的数值修改
                        parentRowSplitInfo = findModifiedParentRow(rowId, index, splitedDataInfoMap, splitColKeys);
                    }
                }
            }
            if (preSplitRowIndexOnCache != -1) {
                Long preSplitRowId = entityData.getRowIbByIndex(preSplitRowIndexOnCache);
                DynamicObjectCollection entryRowObjs = this.getModel().getEntryEntity(mainEntityKey);
                Map<Long, Integer> rowIdMapIndex = new HashMap<>(16);
                // This walks page indexes, not cache indexes (rowIndexByRowId vs rowIndexOnPage).
                // It fills rowIdMapIndex with row id to page index for every row passed, which
                // lockMutexRowAfterModify later needs to find the rows to lock.
                for (int index = rowIndexOnPage; index >= 0; index--) {//上一次拆分行如果在本次拆分中，向上找到上一次拆分行设置数据
                    DynamicObject rowObj = entryRowObjs.get(index);
                    if (rowObj == null) {//如果为被删除的行则跳过
                        continue;
                    }
                    Long cRowId = rowObj.getLong("id");
                    rowIdMapIndex.put(cRowId, index);
                    if (parentRowSplitInfo != null && parentRowSplitInfo.getRowId().equals(cRowId)) {//上级行的数值修改
                        revokeParentRowSplitData(mainEntityKey, parentRowSplitInfo, tempConfig, rowObj, index, entityData);
                    }
                    if (preSplitRowId.equals(cRowId)) {//上次拆分的行
                        updatePreSplitRowData(mainEntityKey, preSplitRowIndexOnCache, columnKey, subData, parentRowSplitInfo, rowObj, index, preSplitRowId, splitRowData);
                        List<Integer> toUpFormRowIndexs = new ArrayList<>(16);
                        toUpFormRowIndexs.add(index);
                        //新增的汇总行修改
                        if (isNewRow(currentRowId)) {
                            List<RowInfo> updatedRowIndexs = updateAggDataToForm(mainEntityKey, Collections.singleton(columnKey), Collections.singleton(preSplitRowId), rowIndexOnPage, false);
                            updatedRowIndexs.forEach(rowInfo -> toUpFormRowIndexs.add(rowInfo.getIndexOnPage()));
                        }
                        updateRowsRelationValues(Collections.singletonList(index), tempConfig);
                        // The walk ends at the previous split row, so rowIdMapIndex holds only the
                        // rows from it down to the edited row.
                        break;
                    }

                }

                //互斥行如果上次拆分没有修改值则锁定。记录已修改过的互斥行成员；
                if (!isNewRow(currentRowId)) {
                    Map<Long, Map<String, Integer>> mutexMembNums = getOrCacheMutexMembNums(null, mainEntityKey);
                    if (parentRowSplitInfo != null) {
                        // parentRowSplitInfo is non-null only when splitedDataInfoMap was found,
                        // so this lookup has a map to read.
                        SplitedDataInfo splitedDataInfo = splitedDataInfoMap.get(parentRowSplitInfo.getRowId());
                        lockMutexRowAfterModify(mutexMembNums, splitedDataInfo, entityData, tempConfig, rowIdMapIndex, parentRowSplitInfo.getRowIndexOnCache(), currentSplitDim);
                    }
                    SplitedDataInfo splitedDataInfo = splitedDataInfoMap.get(currentRowId);
                    lockMutexRowAfterModify(mutexMembNums, splitedDataInfo, entityData, tempConfig, rowIdMapIndex, rowIndexByRowId, currentSplitDim);
                    getOrCacheMutexMembNums(mutexMembNums, mainEntityKey);
                }
            }
        }
        this.setNeedDealPropchange(true);
    }



    /**
     * For a new row, recomputes aggregate columns from source data on the cached rows between its
     * level-one split row and the row itself. Rows already updated, rows that are themselves new,
     * and rows not matching allParentNumsOnRow are skipped. Rows after the current row are left
     * alone.
     */
    @Override
    protected void afterUpdateAggDataToForm(List<RowInfo> updatedRowInfo, String entityKey, Set<String> toUpAggKeys, Set<Long> ignoreRowIds, int rowIndex, AggTypeEnum aggType, Map<String, Set<String>> allParentNumsOnRow) {
        super.afterUpdateAggDataToForm(updatedRowInfo, entityKey, toUpAggKeys, ignoreRowIds, rowIndex, aggType, allParentNumsOnRow);
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(entityKey, rowIndex);
        Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
        Long currentRowId = entryRowEntity.getLong("id");
        NewRowInfo newRowInfo = allNewRowInfo.get(currentRowId);
        Set<Long> updatedRowIds = updatedRowInfo.stream().map(rowInfo -> rowInfo.getRowId()).collect(Collectors.toSet());
        EntryTemplateConfig tempConfig = getTempConfig(entityKey);
        List<String> dimKeysList = tempConfig.getDimKeysList();
        DetailMembBillData sourceData = getSourceData(entityKey);
        if (isNewRow(entryRowEntity)) {//更新新增行的同级汇总行
            ApplyBillEntityData currentNodeData = getCurrentNodeData(entityKey);
            Long refSplitRowId = newRowInfo.getRefLevelOneSplitRowId();
            boolean matchLevelOne = false;//是否已匹配到一级拆分行
            int indexOnCache = -1;
            for (Long rowId : currentNodeData.getRowIds()) {
                indexOnCache++;
                if (!matchLevelOne && refSplitRowId.equals(rowId)) {
                    matchLevelOne = true;
                }
                if (matchLevelOne) {
                    if (currentRowId.equals(rowId)) {//到达当前行则结束
                        return;
                    }
                    if (!updatedRowIds.contains(rowId) && !allNewRowInfo.containsKey(rowId)) {
                        Map<String, String> dimMembNums = ApplyBillAggHelper.getInstance().selectRowDimMembNums(currentNodeData, indexOnCache, dimKeysList);
                        if (allParentNumsOnRow != null && !matchParentRow(dimKeysList, allParentNumsOnRow, dimMembNums)) {
                            continue;
                        }
                        Map<String, BigDecimal> data = ApplyBillAggHelper.getInstance().getData(dimMembNums, sourceData, toUpAggKeys, tempConfig);
                        for (String auditKey : toUpAggKeys) {
                            BigDecimal auditData = data.get(auditKey);
                            List<Object> otherDataOfColumn = currentNodeData.getOtherDataOfColumn(auditKey);
                            if (otherDataOfColumn != null) {
                                // Writes go to the cache column data by cache index. Columns with
                                // no extra data list are skipped.
                                otherDataOfColumn.set(indexOnCache, auditData);
                            }
                        }
                    }

                }
            }
            return;
        }

    }


    /**
     * Reference-counts locks on the ancestors of a modified row, per previous split row and member
     * number. A member's row is locked while any modified descendant keeps its count above zero.
     */
    private void lockMutexRowAfterModify(
            Map<Long, Map<String, Integer>> mutexRowMembNums,
            SplitedDataInfo splitedDataInfo,
            ApplyBillEntityData entityData,
            EntryTemplateConfig templateConfig,
            Map<Long, Integer> rowIdMapIndex,
            int currentRowIndexOnCache,
            String currentSplitDim
    ) {
        Set<String> splitKeys = templateConfig.getSplitSubKeyMap().keySet();
        List<EntityCellBaseData> listDataOfColumn = entityData.getListDataOfColumn(currentSplitDim);
        int currentLevel = listDataOfColumn.get(currentRowIndexOnCache).getLevel();
        int pastLevel = currentLevel;
        Map<Long, String> rowIdMapMembNum = new HashMap<Long, String>(16);
        Long preSplitRowId = null;
        // Collects ancestor member numbers by strictly falling level, including the level-1 row
        // itself, which becomes the key of the count map.
        for (int index = currentRowIndexOnCache - 1; index >= 0; index--) {
            EntityCellBaseData cellBaseData = listDataOfColumn.get(index);
            int level = cellBaseData.getLevel();
            if (currentLevel > level && pastLevel > level) {
                pastLevel = level;
                Long id = entityData.getRowIbByIndex(index);
                rowIdMapMembNum.put(id, cellBaseData.getNumber());
                if (level == 1) {
                    preSplitRowId = id;
                    break;
                }
            }
        }
        // With no level-1 ancestor there is no previous split row to count against, so nothing is
        // locked or unlocked.
        if (preSplitRowId == null) {
            return;
        }
        Map<String, Integer> membNumCount = mutexRowMembNums.computeIfAbsent(preSplitRowId, key -> new HashMap<>(16));

        List<Integer> toLockIndex = new ArrayList<>(16);
        boolean isLock = false;
        // All split values on the row net to zero: release one reference per ancestor. A row whose
        // count drops to zero is removed from the map and re-enabled.
        if (noChangeSplitData(splitedDataInfo, splitKeys)) {//unLockRowMembs
            for (Map.Entry<Long, String> entry : rowIdMapMembNum.entrySet()) {
                Long rowId = entry.getKey();
                String membNum = entry.getValue();
                Integer count = membNumCount.get(membNum);
                if (count != null) {
                    Integer oldCount = count;
                    count--;
                    if (count == 0) {
                        membNumCount.remove(membNum);
                        toLockIndex.add(rowIdMapIndex.get(rowId));
                    } else {
                        membNumCount.put(membNum, count);
                    }
                }

            }
        } else {//lockRowMembs
            isLock = true;
            Map<String, Integer> newCount = new HashMap<>(16);
            for (Map.Entry<Long, String> entry : rowIdMapMembNum.entrySet()) {
                Long rowId = entry.getKey();
                String membNum = entry.getValue();
                Integer count = membNumCount.get(membNum);
                if (count == null) {
                    count = 0;
                }
                Integer oldCount = count;
                // A count going from 0 to 1 means the ancestor was not yet locked, so its row is
                // disabled.
                count++;
                if (count == 1) {
                    toLockIndex.add(rowIdMapIndex.get(rowId));
                }
                newCount.put(membNum, count);
            }
            if (toLockIndex.size() > 0) {
                membNumCount.putAll(newCount);
            }
        }
        if (toLockIndex.size() > 0) {
            String[] lockKeys = splitKeys.toArray(new String[0]);
            for (int lockIndex : toLockIndex) {
                // The enable flag is !isLock: the lock branch disables split columns and the
                // release branch enables them again. Only split columns are toggled.
                this.getView().setEnable((Boolean) (!isLock), lockIndex, lockKeys);
            }
        }
    }

	/**
	 * For each split column, the change to apply is subData (only on currentColKey) minus what the
	 * radio-selected parent row had already moved. For example, subData 100 with 30 already moved
	 * gives 70, and a pending value of 500 becomes 430. Columns whose change nets to zero are left
	 * untouched and are not recorded.
	 */
	private void updatePreSplitRowData(String mainEntityKey, int preSplitRowIndexOnCache, String currentColKey,
			BigDecimal subData, ParentRowSplitInfo parentRowSplitInfo, DynamicObject rowObj, int indexOnPage, Long preSplitRowId,SplitRowData splitRowData) {
		EntryTemplateConfig tempConfig = getTempConfig(mainEntityKey);
		//原始行
		Object[] rowData = getRowSourceData(mainEntityKey, preSplitRowIndexOnCache);
		Set<String> splitColKeys =  tempConfig.getSplitColumnMap().keySet();

		//更新的列key集合
		Set<String> toUpSubDataKeys = new HashSet<>(16);

		//原始维度值还是拆分维度
		String preSplitDim = splitRowData.getPreSplitDim(null);//由于递归更新，这里有可能是拆分出来的维度
		for(String col : splitColKeys) {
			BigDecimal toSubData = getZero();
			if(col.equals(currentColKey)) {
				toSubData = toSubData.add(subData);
			}
			//扣去当前行下已经修改的待分解数，当前现在radio框选中的父行对应的行
			if(parentRowSplitInfo != null) {
				BigDecimal toDelVal = parentRowSplitInfo.getTotalModifiedData().get(col);
				if(toDelVal != null) {
					toSubData  = toSubData.subtract(toDelVal);
				}

			}
			if(toSubData.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}

			String preSplitColKey = tempConfig.getSplitSubKeyMap().get(col);
			BigDecimal preSplitRowSubData = rowObj.getBigDecimal(preSplitColKey);
			//① 原始行，历史待分解列-原始行，待分解列对应的列的值
			BigDecimal nowPreSplitRowSubData = preSplitRowSubData.subtract(toSubData);
			getModel().setValue(preSplitColKey, nowPreSplitRowSubData, indexOnPage);

			//更新agg数据
			int colIndex = tempConfig.getColumnIndex().get(col);
			rowData[colIndex] = nowPreSplitRowSubData;

			//② 将拆分出来的行，历史待分解列-拆分出来的行，待分解列对应的列
			BigDecimal splitData = rowObj.getBigDecimal(col);
			// This uses the pending value read before the update on line 85, not the new one.
			getModel().setValue(col, splitData.subtract(preSplitRowSubData), indexOnPage);

			toUpSubDataKeys.add(col);

			//面板数据修改不一样,导入直接传  SplitedDataInfo
			if(preSplitDim == null) {
				//保存对选中行的增减值，其中预算子值对应的负数，预算主值对应的是正数，保存时取正数，就可以做到将列之间的数据转移的效果
				addChangedValToModifyRow(splitRowData.getSplitedData(), tempConfig, col,
						toSubData, getZero());
			}else {
				addChangedValToModifyRow(splitRowData, tempConfig, preSplitRowId, preSplitDim, col, toSubData, getZero());
			}
		}

		// The split-entry row is refreshed only for the original dimension, and only for the
		// columns that actually changed.
		if(preSplitDim == null) {
			//先将下拉列表中原始行对应的拆分行中的数据带回拆分行原本对应的页面行
			updatePreSplitEntryRow(toUpSubDataKeys, preSplitRowId, mainEntityKey);
		}
	}

	/**
	 * This takes the parent row's recorded totals back out of three places: the cached aggregate
	 * row, the page cells, and the entity column data. It then refreshes the other affected rows.
	 */
	private void revokeParentRowSplitData(String mainEntityKey, ParentRowSplitInfo parentRowSplitInfo,
			EntryTemplateConfig tempConfig, DynamicObject rowObj, int index,
			ApplyBillEntityData entityData) {
		
		Object[] rowData = getRowSourceData(mainEntityKey, parentRowSplitInfo.getRowIndexOnCache());
		
		Set<String> splitColKeys =  tempConfig.getSplitSubKeyMap().keySet();
		
		for(String colKey : splitColKeys) {
			BigDecimal toDelVal = parentRowSplitInfo.getTotalModifiedData().get(colKey);
			if(toDelVal == null) {
				continue;
			}
			String preSplitCol = tempConfig.getSplitSubKeyMap().get(colKey);

			int colIndex = tempConfig.getColumnIndex().get(colKey);
			// The cached cell must already hold a BigDecimal; a null cell throws.
			rowData[colIndex] = ((BigDecimal)rowData[colIndex]).subtract(toDelVal);

			//更新拆分行对应的agg数据
			BigDecimal currVal = rowObj.getBigDecimal(colKey);
			BigDecimal newVal = currVal.subtract(toDelVal);
			getModel().setValue(colKey, newVal,index);

			// From here on, newVal is the pending-column value, and that is what gets written to
			// the entity data.
			currVal = rowObj.getBigDecimal(preSplitCol);
			newVal = currVal.subtract(toDelVal);
			getModel().setValue(preSplitCol, newVal,index);

			//更新filed字段值
			entityData.getOtherDataOfColumn(colKey).set(parentRowSplitInfo.getRowIndexOnCache(), newVal);
		}
		
		//刷新当前实体的其他的行数据
		List<RowInfo> udpatedRowIndexs = updateAggDataToForm(mainEntityKey, splitColKeys, null, index,false);

		List<Integer> rowIndexs = udpatedRowIndexs.stream().map(rowInfo->rowInfo.getIndexOnPage()).collect(Collectors.toList());
		
		updateRowsRelationValues(rowIndexs,tempConfig);
	}

	/***
	 * 找到被修改的父行
	 ***/
	private ParentRowSplitInfo findModifiedParentRow(Long rowId, int rowIndexOnCache,
			Map<Long, SplitedDataInfo> splitedDataInfoMap, Set<String> splitCols) {

		ParentRowSplitInfo result = null;

		SplitedDataInfo splitedDataInfo = splitedDataInfoMap.get(rowId);
		if(splitedDataInfo != null) {
			Map<String, BigDecimal> totalModifiedData = new HashMap<String, BigDecimal>();

			for(String colKey : splitCols) {
				CellValueObj savedVal = splitedDataInfo.getHadSaveData().get(colKey);
				CellValueObj noSaveVal = splitedDataInfo.getNotSaveData().get(colKey);

				BigDecimal toDelVal = getZero();

				// A column with neither a saved nor an unsaved value is skipped, and no
				// placeholder is created for it.
				if(savedVal == null && noSaveVal == null) {
					continue;
				}else {
					if(savedVal != null && savedVal.getCurrentVal() != null) {
						toDelVal = toDelVal.add((BigDecimal)savedVal.getCurrentVal());
					}
					if(noSaveVal != null && noSaveVal.getCurrentVal() != null) {
						toDelVal = toDelVal.add((BigDecimal)noSaveVal.getCurrentVal());
					}else {
						//非修改场景，这个对象是第一次创建
						noSaveVal = new CellValueObj();
						splitedDataInfo.getNotSaveData().put(colKey, noSaveVal);//后续判断列的状态
					}
					// The unsaved value becomes the negated saved value, so the two sum to zero
					// once the total is taken out. For example, saved 40 plus unsaved 10 gives a
					// total of 50, and unsaved is reset to -40.
					if(toDelVal.compareTo(BigDecimal.ZERO) != 0) {
						//取反
						if(savedVal !=null && savedVal.getCurrentVal() != null) {
							noSaveVal.setCurrentVal(getZero().subtract((BigDecimal)savedVal.getCurrentVal()));
						}else {
							noSaveVal.setCurrentVal(getZero());
						}
						totalModifiedData.put(colKey, toDelVal);
					}
				}
			}
			if(!totalModifiedData.isEmpty()) {
				result = new ParentRowSplitInfo();
				result.setTotalModifiedData(totalModifiedData);
				result.setRowIndexOnCache(rowIndexOnCache);
				result.setRowId(rowId);
			}
		}
		return result;
	}

	/****
	 * 选中行的原始行对应的拆分行的值更新列表中对应的拆分行上
	 */
	private void updatePreSplitEntryRow(Set<String> toUpSubDataKeys, Long rowId,
			String mainEntryKey) {
		String splitEntryKey = getSplitEntryKey(mainEntryKey);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(splitEntryKey);
		
		// Only the first row with a matching id is updated. Null rows are skipped, and if nothing
		// matches, nothing changes.
		for(int index = 0 ; index < entryEntity.size() ; index++) {
			DynamicObject rowObj = entryEntity.get(index);
			if(rowObj == null) continue;
			
			if(rowId.equals(rowObj.getLong("id"))) {
				updatePreSplitEntryRow(rowObj,toUpSubDataKeys,mainEntryKey,index);
				break;
			}
		}
	}
	
	/****
	 * 选中行的原始行对应的拆分行的值更新列表中对应的拆分行上
	 */
	private void updatePreSplitEntryRow(DynamicObject rowObj, Set<String> toUpSubDataKeys, String mainEntryKey, int index) {

		//下拉列表中原始数据行对应的拆分行
		String splitEntryKey = getSplitEntryKey(mainEntryKey);
		EntryTemplateConfig splitEntryConfig = getSplitEntryConfig(splitEntryKey);

		//下拉列表中原始数据行
		EntryTemplateConfig templateConfig = getTempConfig(mainEntryKey);
		Map<String, Object> allSplitSubData = selectRowSplitSubData(rowObj, templateConfig, splitEntryConfig, mainEntryKey);

		for(String splitCol : toUpSubDataKeys) {
			Object val = allSplitSubData.get(splitCol);
			// Split-entry column keys replace every "h_" in the main-entry key with "s_".
			String splitColNew = splitCol.replace("h_", "s_");
			//原始行对应的拆分行 的值
			getModel().setValue(splitEntryConfig.getSplitSubKeyMap().get(splitColNew), val, index);//等于原行中的拆分号的值，同步主值
		}

		// The entry suffix selects the status column. For example, "splitentryentity2" gives
		// "s_splitstatus2".
		String seq = splitEntryKey.replace("splitentryentity", "");
		if(rowIsFinishSplit(templateConfig , allSplitSubData)) {
			getModel().setValue("s_splitstatus" + seq, SplitStatus.SPLITEND.getName(), index);
		}else {
			getModel().setValue("s_splitstatus" + seq, SplitStatus.SPLITING.getName(), index);
		}
		
	}

	/**
	 * Returns an empty map when the row has no status or no cached data. rowIsFinishSplit then
	 * treats such a row as finished.
	 */
	private Map<String, Object> selectRowSplitSubData(DynamicObject rowObj, EntryTemplateConfig mainEntryConfig,EntryTemplateConfig splitEntryConfig, String entryKey) {
		String rowDimMembIdStr = ApplyBillAggHelper.getInstance().getRowDimMembIdStr(rowObj, splitEntryConfig.getDimKeysList());
		
		DetailMembBillData sourceData = getSourceData(entryKey);

		RowDataStatus rowDataStatus = sourceData.getDetailRowStatus().get(rowDimMembIdStr);
		Object[] rowData = null;
		Map<String,Object> selectSplitSubData = new HashMap<String, Object>(16);
		if(rowDataStatus != null && (rowData = (Object[])sourceData.getAllRowData().get(rowDataStatus.getRowIndex())) != null){
			for(String key  : mainEntryConfig.getSplitSubKeyMap().keySet()){
				Object subData = rowData[mainEntryConfig.getColumnIndex().get(key)];
				selectSplitSubData.put(key, subData);
			}
		}
		return selectSplitSubData;
	}

	/**
	 * A row is finished only when no pending value is a non-zero BigDecimal or Integer. Nulls and
	 * other types count as zero, and 0.00 equals zero because compareTo is used.
	 */
	private boolean rowIsFinishSplit(EntryTemplateConfig templateConfig, Map<String, Object> splitSubDatas) {
		boolean end = true;
		for(String key : templateConfig.getSplitSubKeyMap().keySet()){
			Object subData = splitSubDatas.get(key);
			if(subData != null) {
				if(subData instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal)subData) != 0){
					end = false;
					break;
				}else if(subData instanceof Integer && !subData.equals(0)){
					end = false;
					break;
				}
			}
		}
		return end;
	}

	private Object[] getRowSourceData(String entityKey,int rowIndexOnCache) {
		EntryTemplateConfig tempConfig = getTempConfig(entityKey);
		ApplyBillEntityData currentNodeData = getCurrentNodeData(entityKey);

		String rowDimMembIdStr = ApplyBillAggHelper.getInstance().getRowDimMembIdStr(currentNodeData, rowIndexOnCache, tempConfig.getDimKeysList());

		DetailMembBillData sourceData = getSourceData(entityKey);

		// The row must have a status entry; a missing one throws on getRowIndex.
		RowDataStatus rowDataStatus = sourceData.getDetailRowStatus().get(rowDimMembIdStr);

		Object[] rowData = (Object[])sourceData.getAllRowData().get(rowDataStatus.getRowIndex());

		return rowData;
	}



	/**
	 * Left empty, so the inherited path display is not drawn on this form.
	 */
	@Override
	protected void updateAllEntryNodePathShow() {}

	@Override
	protected void updatePathShow(String entityKey, List<EntityPathNode> allNode) {}

	/**
	 * The panel is rebuilt from scratch on every call, and a null splitRowId leaves it empty. For
	 * example, "entryentity3" maps to panel "path3".
	 */
	private void updateSplitDimPathShow(String mainEntryKey, Long splitRowId) {
		//清空PATH
		String seq = mainEntryKey.replace("entryentity", "");
		String pathPanalKey = "path"+ seq;
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey(pathPanalKey);
		flexPanelAp.setId(pathPanalKey);
		if(splitRowId != null) {
			EntryTemplateConfig tempConfig = getTempConfig(mainEntryKey);
			SplitRowData splitRowData = getOrCacheSplitRowInfo(null,mainEntryKey).get(splitRowId);

			List<String> splitDimColList =  splitRowData.getNotDetailDimColumn();

			Map<String,BaseColumn> columnMap = tempConfig.selectColumnMap();

			String currentFocusColKey = splitRowData.getCurrentFocusSplitDim();
			String currentSplitColKey = splitRowData.getCurrentSplitDim();

			for(String colKey:splitDimColList) {
				LabelAp labelAp = new LabelAp();
				String labelId = "splitdim_" + colKey;
				BaseColumn column = columnMap.get(colKey);
				labelAp.setKey(labelId);
				labelAp.setName(new LocaleString(column.getTitle()));

				flexPanelAp.getItems().add(labelAp);

				// The focused dimension is shown larger and not clickable; the others are
				// clickable links.
				if(colKey.equals(currentFocusColKey)) {
					labelAp.setFontSize(14);
				}else {
					labelAp.setClickable(true);
					labelAp.setForeColor("blue");
				}

				// Labels stop at the current split dimension, so no ">>" follows the last one.
				if(colKey.equals(currentSplitColKey)){
					break;
				}

				LabelAp labelSignAp = new LabelAp();
				labelSignAp.setName(new LocaleString(">>"));
				labelSignAp.setKey(labelAp.getKey()+"_sign");

				flexPanelAp.getItems().add(labelSignAp);
			}
		}

		getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String key = e.getKey();
		
		// These are the labels created in updateSplitDimPathShow. They need a Label control with
		// this listener attached to receive clicks.
		if(key!=null && key.startsWith("splitdim_")) {
			Label label = new Label();
			label.setView(this.getView());
			label.setModel(this.getModel());
			label.setKey(key);
			label.addClickListener(this);
			e.setControl(label);
		}
	}

	private String getMainEntryKey(String splitEntryKey) {
		return splitEntryKey.replace("splitentryentity", "entryentity");
	}

	private String getCurrentSplitEntryKey() {
		String currentEntityKey = getCurrentEntityKey();
		return getSplitEntryKey(currentEntityKey);
	}

	private String getSplitEntryKey(String MainEntryKey) {
		// This replaces every occurrence of the text. For example, "entryentity1" gives
		// "splitentryentity1", and getMainEntryKey reverses it.
		return MainEntryKey.replace("entryentity", "splitentryentity");
	}

	private boolean isSplitEntry(String entryKey) {
		return entryKey.startsWith("splitentryentity");
	}

	@Override
	protected void addCustomColumn(ColumnsContext columnsContext) {
		super.addCustomColumn(columnsContext);
	}

	/***
	 * 创建实体对象,对应扩展属性和扩展列<br>
	 */
	@Override
	protected void addCustomEntry(BgApplyENtryInfo bgApplyENtryInfo, LoadCustomControlMetasArgs e) {
		super.addCustomEntry(bgApplyENtryInfo, e);

		Map<String, EntryTemplateConfig> splitEntry = new HashMap<>(16);
		bgApplyENtryInfo.setSplitEntryConfig(splitEntry);

		//拆分表没有扩展列，直接使用已有扩展
		bgApplyENtryInfo.getEntryTemplateConfig().forEach((entryKey,tempConfig) -> {
			if(isMainEntry(entryKey)) {
				String index = entryKey.replace("entryentity", "");
				//扩列不要字段
				List<BaseColumn> columns = tempConfig.selectEntryColumnsNoDimText();
				//过滤掉 不需要 设置 并且不隐藏的 列
				columns.removeIf(BaseColumn::isIgnoreDB);
				
				if(tempConfig.getBusPlanDetailKey()!=null) {
					columns.forEach(column->{
						if(column.getKey().equals(tempConfig.getBusPlanDetailKey())) {
							column.setBaseVisible(false);
						}
					});
				}
				// The config is copied through a JSON round trip so that the main entry's config
				// is not modified.
				String jsonStr = SerializationUtils.toJsonString(tempConfig);

				for(BaseColumn column : columns) {
					String newKey = column.getKey().replace("h_", "s_");
					// replaceAll treats each key as a regex and rewrites every match anywhere in
					// the JSON text, not only in key fields.
					jsonStr = jsonStr.replaceAll(column.getKey(),  newKey);
				}

				EntryTemplateConfig newTemplateConfig = (EntryTemplateConfig)SerializationUtils.fromJsonString(jsonStr, EntryTemplateConfig.class);

				//删除文本列
				newTemplateConfig.getEntryColumns().removeIf(column -> column.getKey().endsWith("_text") || column.getKey().contains("splitstatus") || column.getKey().contains("splitdata"));

				//取消必填.是否必填 拆分戴单不参与校验
				newTemplateConfig.getEntryColumns().forEach(column -> column.setIsmustinput(false));

				//去除维度值选择范围
				newTemplateConfig.getEntryColumns().forEach(column -> {
					if(column instanceof DimensionColumn) {
						((DimensionColumn) column).getDimensionMemberRanges().clear();
					}
				});
				
				// This must run after the removal above, or the new pending columns would be
				// dropped too.
				addSubSplitColumn(newTemplateConfig,index,"s_");

				TextColumn splitDimColumn = new TextColumn();
				splitDimColumn.setKey("s_splitdims"+index);
				splitDimColumn.setTitle(ResManager.loadKDString("待分解维度", "BgApplySplitBillPlugin_1", "epm-eb-formplugin", new Object[0]));

				ColumnStyle columnStyle = new ColumnStyle();
				columnStyle.setHyperlink(true);
				splitDimColumn.setStyle(columnStyle);
				newTemplateConfig.getEntryColumns().add(splitDimColumn);


				TextColumn splitStatusColumn = new TextColumn();
				splitStatusColumn.setKey("s_splitstatus"+index);
				splitStatusColumn.setTitle(ResManager.loadKDString("分解状态", "BgApplySplitBillPlugin_2", "epm-eb-formplugin", new Object[0]));

				newTemplateConfig.getEntryColumns().add(splitStatusColumn);

				//此处的key与原来保持对应
				String newEntryKey = "splitentryentity" + index;
				splitEntry.put(newEntryKey, newTemplateConfig);

				//往页面传递Ap对象
				createColApToFormParam(newEntryKey, newTemplateConfig, e);
			}
		});
	}

	@Override
	protected EntryAp createEntryAp(String entityNumber, EntryTemplateConfig templateConfig) {
		EntryAp entryAp = super.createEntryAp(entityNumber, templateConfig);
		if(isSplitEntry(entityNumber)) {
			// Split entries get ordering and filtering set to 0.
			entryAp.setOrderAndFilter(0);
		}
		return entryAp;
	}

	/***
	 * 设置用于控制导入模板key
	 * 导入模板不需要有关联的拆分状态和子分解数
	 */
	@Override
	protected void setColumnStatus(BillFieldStatus fieldStatus) {
		super.setColumnStatus(fieldStatus);

		Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();

		Map<String, EntryTemplateConfig> splitEntryConfig = getEntryInfoFromFormParam().getSplitEntryConfig();

		// On main entries the dimension text columns are disabled. On split entries the columns
		// being split are hidden.
		entryTemplateConfig.forEach((entryKey,templateConfig)-> {
			if(isMainEntry(entryKey)) {
				//维度 需要禁用
				templateConfig.getRefDimKeyMap().keySet().forEach(key -> {
					fieldStatus.addColumnDisableKeys(new String[] {
							getDimColTextKey(key)
					});
				});
			}
		});

		splitEntryConfig.forEach((entryKey,templateConfig)-> {
			// 被拆分列
			templateConfig.getSplitColumnMap().keySet().forEach(auditKey -> {
				fieldStatus.addHideKeys(new String[] {
						auditKey
				});
			});
		});
	}

	/********
	 * 向拆分表添加新的列，表示对应原始列的拆分数<br>
	 * @param templateConfig
	 */
	public void addSubSplitColumn(EntryTemplateConfig templateConfig,String entrySeq,String preKey) {
		//拆分列与拆分子列
		Map<String, String> splitColumnMap = templateConfig.getSplitColumnMap();
		Map<String,String> splitSubKeyMap = new HashMap<>(splitColumnMap.size());

		int count = 1;

		for(Map.Entry<String, String> entry : splitColumnMap.entrySet()) {
			// The split column's value must name an existing column, or getTitle throws.
			BaseColumn column = templateConfig.selectColumnMap().get(entry.getValue());

			NumberColumn numberColumn = new NumberColumn();
			numberColumn.setKey(preKey + "splitdata" + entrySeq + "_" + count);
			numberColumn.setTitle(ResManager.loadResFormat("待分解数(%1)", "BgApplySplitBillPlugin_3", "epm-eb-formplugin", new Object[]{column.getTitle()}));
			//不存储到内存中，仅仅动态计算需要
			numberColumn.setIgnoreDB(true);
			numberColumn.setEnable(false);
			count++;

			templateConfig.getEntryColumns().add(numberColumn);
			splitSubKeyMap.put(entry.getKey(), numberColumn.getKey());
		}
		templateConfig.setSplitSubKeyMap(splitSubKeyMap);
	}

	@Override
	public void dealPropertyChanged(PropertyChangedArgs e) {
		//原始行对应的待分解列
		updateNewRowShow(e);

		//在设置成 m_dim_xxxx的列 同步值 ....
		dealDimColumnChange4CollectBill(e);
		
		//处理维度变更
		dealDimTextColumnChange(e);

		cacheNewCellDimMemb(e);
	}

	/**
	 * 是否显示新增行
	 *
	 * @param e
	 */
	private void updateNewRowShow(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		if (!"shownewrow".equals(propName)) {
			return;
		}
		boolean showNewRow = (Boolean) e.getChangeSet()[0].getNewValue();
		IDataModel dataModel = getModel();
		Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
		//设置按钮显示
		changeNewRowItemShow(getCurrentEntityKey());
		if (allNewRowInfo.isEmpty()) {
			return;
		}
		List<Integer> newRowIndexOnPage = new ArrayList<>(16);
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		List<String> updateEntryKeys = new LinkedList<>();
		// 清空单元格变更事件
		this.setNeedDealPropchange(false);
		this.getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entryKey, tempConfig) -> {
			if (!isMainEntry(entryKey)) {
				return;
			}
			// The list is shared by every entry in the loop, so it is emptied per entry.
			newRowIndexOnPage.clear();
			Long currentSplitRowId = getCurrentSplitRowId(entryKey);
			// Entries with no current split row are left alone and are not re-cached.
			if (currentSplitRowId == null || currentSplitRowId.equals(0L)) {
				return;
			}
			updateEntryKeys.add(entryKey);
			DetailMembBillData sourceData = this.getSourceData(entryKey);
			DynamicObjectCollection entryRowDatas = dataModel.getEntryEntity(entryKey);
			ApplyBillEntityData currentNodeData = this.getCurrentNodeData(entryKey);
			if (showNewRow) {
				//当前展现的维度
				String currentSplitDimCol = this.getCurrentSplitDimCol(entryKey);
				//选出拆分行分解的位置
				LinkedHashMap<Long, Integer> levelOneSplitMap = selectNewRowInsertIndexOnPage(entryRowDatas, entryKey);
				//拆分行分解的新增行
				Map<Long, Set<Long>> newRowMapSplitRow = new HashMap<>(16);
				String tempNumber = tempConfig.getNumber();
				allNewRowInfo.forEach((newRowId, refSplitRowInfo) -> {
					//已删除的不显示
					if(refSplitRowInfo.getStatus() != NewRowStatusEnum.DELETED && tempNumber.equals(refSplitRowInfo.getTemplateNumber()) &&  levelOneSplitMap.containsKey(refSplitRowInfo.getRefLevelOneSplitRowId())) {
						Set<Long> rowIds = newRowMapSplitRow.computeIfAbsent(refSplitRowInfo.getRefLevelOneSplitRowId(), key -> new HashSet<>(16));
						rowIds.add(newRowId);
					}
				});
				if (newRowMapSplitRow.size() > 0) {
					//选出缓存中insert的位置
					Map<Long, RowStatus> insertIndexsOnCache = selectNewRowInsertIndexOnCache(currentNodeData, levelOneSplitMap.keySet(), currentSplitDimCol);
					List<RowIndexInfo> indexInfoList = new ArrayList<>(16);
					int offsetOnCache = 0;
					for (Map.Entry<Long, Integer> entrySet : levelOneSplitMap.entrySet()) {
						Long splitRowId = entrySet.getKey();
						int indexOnPage = entrySet.getValue();
						RowStatus rowStatus = insertIndexsOnCache.get(splitRowId);
						if (rowStatus != null) {
							// Insert points were computed from the cache before any insertion, so
							// every row already added for an earlier split row pushes later points
							// down. For example, with block ends at 5 and 9, adding 2 rows at 5
							// moves the second insert to 11.
							int insertIndexOnCache = rowStatus.getIndex() + offsetOnCache;
							Set<Long> newRowIds = newRowMapSplitRow.get(splitRowId);
							if (newRowIds != null && newRowIds.size() > 0) {
								int newRowCount = initNewRowToCache(insertIndexOnCache, newRowIds, sourceData.getAllRowData(),
										currentNodeData,tempConfig,modelCacheHelper,currentSplitDimCol);
								/*
								 * 当折叠时，不处理打开的行
								 */
								if (!rowStatus.isClose()) {
									int[] allInsertIndexOnCache = new int[newRowCount];
									for (int i = 0; i < newRowCount; i++) {
										allInsertIndexOnCache[i] = i + insertIndexOnCache;
									}
									// The page index is one less than the block end, which is the
									// last row already shown under that split row.
									RowIndexInfo rowIndexInfo = new RowIndexInfo(indexOnPage - 1, insertIndexOnCache, allInsertIndexOnCache);
									indexInfoList.add(rowIndexInfo);
								}
								// The offset grows even for a collapsed split row, because its new
								// rows still went into the cache.
								offsetOnCache += newRowCount;
							}
						}
					}

					if (indexInfoList.size() > 0) {
						//获取分解行分解的下标
						//分解行添加新增行
						openChildRowFromCache1(dataModel, currentNodeData, indexInfoList, entryKey,
								tempConfig.getColumnIndex(), currentSplitDimCol);
					}
				}

			} else {
				//获取显示的新增行的下标
				int index = 0;
				for (DynamicObject row : entryRowDatas) {
					Long rowId = row.getLong("id");
					if (allNewRowInfo.containsKey(rowId)) {
						newRowIndexOnPage.add(index);
					}
					index++;
				}
				if (newRowIndexOnPage.size() > 0) {
					// All page indexes are gathered first and deleted in one call, so they refer
					// to the page before any deletion.
					dataModel.deleteEntryRows(entryKey, CommonServiceHelper.changeIntArrays(newRowIndexOnPage));
				}
				index = 0;
				//缓存里面包含+往前偏移一位
				Iterator<Long> iterator = currentNodeData.getRowIds().iterator();
				while (iterator.hasNext()) {
					Long rowId = iterator.next();
					if (allNewRowInfo.containsKey(rowId)) {
						// The index only advances for kept rows, since removing one shifts the
						// following rows down. For rows [a,n,b] with n new, n is removed at 1 and
						// b then sits at 1.
						currentNodeData.removeRow(index, false);
						iterator.remove();
					} else {
						index++;
					}
				}

			}
		});
		// 清空单元格变更事件
		this.setNeedDealPropchange(false);
		for (String entryKey : updateEntryKeys) {
			cacheBillEntryNodeData(entryKey);
		}
	}

	/**
	 * 选出拆分行的新增行insert的下标
	 * @param entryRowDatas
	 * @param entryKey
	 * @return
	 */
	private LinkedHashMap<Long, Integer> selectNewRowInsertIndexOnPage(DynamicObjectCollection entryRowDatas, String entryKey) {
		String levelColKey = this.getLevelColKey(entryKey);
		LinkedHashMap<Long, Integer> levelOneSplitMap = new LinkedHashMap<>();
		int index = 0;
		Long preSplitRowId = null;
		for (DynamicObject rowObj : entryRowDatas) {
			int level = rowObj.getInt(levelColKey);
			if (level == 1) {
				if (preSplitRowId != null){
					levelOneSplitMap.put(preSplitRowId, index);
				}
				preSplitRowId = rowObj.getLong("id");
			}
			index++;
		}
		if (preSplitRowId != null) {
			levelOneSplitMap.put(preSplitRowId, index);
		}
		return levelOneSplitMap;
	}

	/**
	 * 新增行insert的下标
	 * @param currentNodeData 当前节点缓存
	 * @param lOneSplitRowIds 一级分解行集合
	 * @param currentSplitDimCol 当前分解维度
	 * @return
	 */
	private Map<Long, RowStatus> selectNewRowInsertIndexOnCache(ApplyBillEntityData currentNodeData, Set<Long> lOneSplitRowIds, String currentSplitDimCol) {
		Long preSplitRowId = null;
		int index = 0;
		boolean preSplitRowIsClose = false;
		Map<Long, RowStatus> insertIndexOnCache = new HashMap<>(16);
		for (Long rowId : currentNodeData.getRowIds()) {
			if (lOneSplitRowIds.contains(rowId)) {
				if (preSplitRowId != null){
					insertIndexOnCache.put(preSplitRowId, new RowStatus(index, preSplitRowIsClose));
				}
				//查看当前行分解的是否展开
				EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(index, currentSplitDimCol);
				preSplitRowIsClose = cellBaseData.getGroupStatus() == CellGroupStatusEnum.CLOSE;
				preSplitRowId = rowId;
			}
			index++;
		}
		if (preSplitRowId != null) {
			insertIndexOnCache.put(preSplitRowId, new RowStatus(index, preSplitRowIsClose));
		}
		return insertIndexOnCache;
	}

	/**
	 * 分解行成员变更事件-校验更新缓存
	 *
	 * @param e
	 */
	private void cacheNewCellDimMemb(PropertyChangedArgs e) {
		String itemKey = e.getProperty().getName();
		// Set while this class writes an old value back, so the change event that the write raises
		// is ignored here.
		if (onCleanRepDim != null) {
			return;
		}
		if (e.getProperty() instanceof BasedataProp && itemKey.startsWith("h_")) {
			String entityKey = e.getProperty().getParent().getName();
			EntryTemplateConfig entryTemplateConfig = this.getTempConfig(entityKey);
			if (entryTemplateConfig.getDimKeysList().contains(itemKey)) {
				int rowIndex = e.getChangeSet()[0].getRowIndex();
				DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
				DynamicObject rowObj = e.getChangeSet()[0].getDataEntity();
				Long rowId = rowObj.getLong("id");
				Map<Long, NewRowInfo> allNewRowInfo = this.getOrCacheAllNewRowInfo(null);
				NewRowInfo newRowInfo = allNewRowInfo.get(rowId);
				if (newRowInfo != null) {
					// A saved new row may not have a member cleared; the old value is restored
					// instead.
					if (newRowInfo.getStatus() == NewRowStatusEnum.EDIT && newValue == null) {
						this.getView().showTipNotification(ResManager.loadKDString("\u65b0\u589e\u884c\u5df2\u4fdd\u5b58\uff0c\u65e0\u6cd5\u4fee\u6539\u6210\u5458\u3002",
								"BgApplySplitBillPlugin_36", "epm-eb-formplugin", new Object[0]));
						onCleanRepDim = "true";
						this.getModel().setValue(itemKey, e.getChangeSet()[0].getOldValue(), rowIndex);
						onCleanRepDim = null;
						return;
					}
					ApplyBillEntityData currentNodeData = this.getCurrentNodeData(entityKey);
					int indexOnCache = currentNodeData.getRowIndexByRowId(rowId);
					this.checkNewRowAndAddSourceData(currentNodeData, entryTemplateConfig, indexOnCache, rowIndex, itemKey,
							newValue, entityKey);
				}
			}
		}
	}

	/**
	 * Empty override, so the base lock update does nothing on this form.
	 */
	@Override
	protected void updateLock(String key, Object value, int rowIndex) {
	}

	/**
	 * 新增行锁定修改项
	 *
	 * @param indexOnPage
	 * @param templateConfig
	 * @param isLock
	 */
	private void lockModifyColKeys(int indexOnPage, EntryTemplateConfig templateConfig, boolean isLock) {
		String[] modifyKeys = CommonServiceHelper.changeStringArrays(templateConfig.getModifKeys());
		this.getView().setEnable(!isLock, indexOnPage, modifyKeys);
	}

	/**
	 * 添加新维度缓存信息
	 *
	 * @param rowObj
	 * @param currentNodeData
	 * @param indexOnCache
	 * @param dimKeyList
	 */
	private void addNewDimCellInfo(DynamicObject rowObj, ApplyBillEntityData currentNodeData, int indexOnCache,
			List<String> dimKeyList) {
		for (String dimKey : dimKeyList) {
			DynamicObject membObj = rowObj.getDynamicObject(dimKey);
			EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(indexOnCache, dimKey);
			// An empty member clears the cached cell to an empty number and name and id 0.
			if (membObj == null) {
				cellBaseData.setNumber("");
				cellBaseData.setName("");
				cellBaseData.setId(0L);
			} else {
				cellBaseData.setName(membObj.getString("name"));
				cellBaseData.setNumber(membObj.getString("number"));
				cellBaseData.setId(membObj.getLong("id"));
			}
		}
	}

	/**
	 * 分解行维度值对比
	 *
	 * @param entrykey
	 * @param currentSplitCol
	 * @param dimKeyList
	 * @param rowIndex
	 * @param currentDimKey
	 * @return
	 */
	@Override
	protected boolean compareDimensionValue(String entrykey, String currentSplitCol, List<BaseColumn> dimKeyList,
											int rowIndex, String currentDimKey) {
		// Always true, so dimension values of split rows are never compared.
		return true;
	}

	/**
	 * 处理新增行的逻辑-分解行只变更值
	 *
	 * @param currentNodeData
	 * @param entryTemplateConfig
	 * @param indexOnCache
	 * @param indexOnPage
	 * @param currentDimKey
	 * @param newValue
	 */
	private void checkNewRowAndAddSourceData(ApplyBillEntityData currentNodeData,
											 EntryTemplateConfig entryTemplateConfig, int indexOnCache, int indexOnPage, String currentDimKey,
											 DynamicObject newValue, String entryKey) {
		RowDimMembGroup dimMembGroup = getOrCacheDimMembGroup(null);
		if (dimMembGroup != null) {
			//当前维度不是拆分行维度，不做处理
			if (!currentDimKey.equals(dimMembGroup.getCurrentDimCol())) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			StringBuilder sbIds = new StringBuilder();
			StringBuilder sbName = new StringBuilder();
			boolean newIsAllSet = true;
			//用于存放父行的维度及成员id
			DynamicObject currentRowObj = getModel().getEntryRowEntity(entryKey, indexOnPage);
			Map<String, Long> rowDimMembIds = new HashMap<>(16);
			for (String dimKey : entryTemplateConfig.getDimKeysList()) {
				DynamicObject membObj = currentRowObj.getDynamicObject(dimKey);
				if (membObj != null) {
					rowDimMembIds.put(dimKey, membObj.getLong("id"));
					sbIds.append(membObj.getString("id")).append(',');
					sbName.append(membObj.getString("name")).append(',');
				} else {
					// Any empty dimension marks the new combination incomplete and leaves the
					// modify columns locked.
					newIsAllSet = false;
				}
			}
			if (sbName.length() > 0) {
				sbName.deleteCharAt(sbName.length() - 1);
			}
			boolean oldIsALlSet = true;
			Map<String, Long> dimMembIds = dimMembGroup.getDimMembIds();
			for (String dimCol : entryTemplateConfig.getDimKeysList()) {
				Long membId = dimMembIds.get(dimCol);
				if (membId == null || membId.equals(0L)) {
					oldIsALlSet = false;
					break;
				} else {
					sb.append(membId).append(',');
				}
			}
			Long rowId = currentNodeData.getRowIbByIndex(indexOnCache);
			Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
			NewRowInfo newRowInfo = allNewRowInfo.get(rowId);
			// Keys are member ids joined by commas in the order of getDimKeysList, for example
			// "11,22,33". The old key only counts when every id is non-zero, and the loop stops
			// early otherwise.
			String oldMembIdStr = sb.length() == 0 ? "" : sb.deleteCharAt(sb.length() - 1).toString();
			String newMembIdStr = newValue != null ? sbIds.deleteCharAt(sbIds.length() - 1).toString() : "";
			if (newIsAllSet) {
				// 校验维度组合是否已经存在于数据源中
				DetailMembBillData sourceData = this.getSourceData(entryKey);
				// A combination already in the source is rejected, and the split column goes back
				// to the group's member.
				if (sourceData.getDetailRowStatus().containsKey(newMembIdStr)) {
					this.getView().showTipNotification(ResManager.loadResFormat("\u5f53\u524d\u7ef4\u5ea6\u7ec4\u5408[%1]\u5df2\u5b58\u5728\u3002",
							"BgApplySplitBillPlugin_24", "epm-eb-formplugin", new Object[]{sbName.toString()}));
					onCleanRepDim = "true";
					this.getModel().setValue(currentDimKey, dimMembIds.get(currentDimKey), indexOnPage);
					onCleanRepDim = null;
					return;
				}
				// 校验当前维度组合是否为当前修改数据的分解行的下级
				Map<String, Set<String>> rowDimMembLongNums = getRowDimMembLongNums(entryTemplateConfig, rowDimMembIds);
				Long refParentRowId = newRowInfo.getRefLevelOneSplitRowId();
				int rowIndexOnCache = currentNodeData.getRowIndexByRowId(refParentRowId);
				for (String key : entryTemplateConfig.getDimKeysList()) {
					EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(rowIndexOnCache, key);
					Set<String> parentNums = rowDimMembLongNums.get(key);
					// The level-one split row's member number must be in the set returned for each
					// dimension. A missing cell or a missing set also rejects the edit.
					if (cellBaseData == null || parentNums == null || !parentNums.contains(cellBaseData.getNumber())) {
						this.getView().showTipNotification(ResManager.loadResFormat("\u7ef4\u5ea6\u7ec4\u5408\u201c%1\u201d\u4e0d\u662f\u5f53\u524d\u5206\u89e3\u884c\u7684\u4e0b\u7ea7\u3002",
								"BgApplySplitBillPlugin_25", "epm-eb-formplugin", new Object[]{sbName.toString()}));
						onCleanRepDim = "true";
						this.getModel().setValue(currentDimKey, dimMembIds.get(currentDimKey), indexOnPage);
						onCleanRepDim = null;
						return;
					}
				}
			}
			// 维度信息缓存
			addNewDimCellInfo(currentRowObj, currentNodeData, indexOnCache, entryTemplateConfig.getDimKeysList());
			// 变更数据源内容
			if (newIsAllSet || oldIsALlSet) {
				DetailMembBillData sourceData = this.getSourceData(entryKey);
				RowDataStatus rowDataStatus = null;
				//源来的已经有维度数据，删除
				if (oldIsALlSet) {
					// Removing the old key returns its status, so the same data row can be moved
					// to the new key.
					rowDataStatus = sourceData.getDetailRowStatus().remove(oldMembIdStr);
					// 源数据回刷到实例数据的父数据行
					if (newRowInfo != null) {
						addBackValToParentRow(entryTemplateConfig, entryKey, sourceData, rowId,
								newRowInfo.getRefLevelOneSplitRowId());
					}
				}
				if (newIsAllSet) {
					Object[] rows = null;
					//源中已存在维度值并删除，则将详细数据取出
					if (rowDataStatus != null) {
						rows = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
						// The data row keeps its index and is re-keyed under the new combination.
						rowDataStatus = new RowDataStatus(true, rowDataStatus.getRowIndex(), true);
						sourceData.getDetailRowStatus().put(newMembIdStr, rowDataStatus);
					} else {
						//向源中添加行数据
						rows = new Object[sourceData.getAllRowData().get(0).length];
						addNewRow(rows, currentNodeData.getRowIbByIndex(indexOnCache), true, sourceData, newMembIdStr);
					}
					//数据加载到rows
					IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
					modelCacheHelper.getViewsByDataSet(entryTemplateConfig.getDatasetId());
					for (String key : currentNodeData.getBaseDataKeys()) {
						Integer columnIndex = entryTemplateConfig.getColumnIndex().get(key);
						EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(indexOnCache, key);
						// Base data columns store member ids in the source row.
						rows[columnIndex] = cellBaseData.getId();
					}
					// 新增行其他列数据置为默认值
					Map<String, BaseColumn> columnMap = entryTemplateConfig.selectColumnMap();
					// Change handling is off while defaults are written, so these writes do not
					// run the cell logic again.
					this.setNeedDealPropchange(false);
					for (String key : currentNodeData.getOtherDataKeys()) {
						BaseColumn column = columnMap.get(key);
						if (column != null && !column.isIgnoreDB()) {
							Integer columnIndex = entryTemplateConfig.getColumnIndex().get(key);
							Object defaultData = this.setDefaultData(null, column);
							rows[columnIndex] = defaultData;
							this.getModel().setValue(key, defaultData, indexOnPage);
						}
					}
					/**
					 * 从intersetion里面加载数据
					 */
					Map<Integer, Map<String, Object>> allOlapData = BgApplyBillUtils.getInstance().updateMeasureValue(
							this.getModelCacheHelper(), entryTemplateConfig, this.getModel(),
							Collections.singleton(indexOnPage), getUnitData(entryTemplateConfig.getUnit()));
					Map<String, Object> olapData = allOlapData.get(indexOnPage);
					if (olapData != null) {
						for (Map.Entry<String, Object> olapDataEntry : olapData.entrySet()) {
							Integer columnIndex = entryTemplateConfig.getColumnIndex().get(olapDataEntry.getKey());
							rows[columnIndex] = olapDataEntry.getValue();
						}
					}

					this.setNeedDealPropchange(true);
				}
				//源数据是由维度值，且去维度值不满足维度值
				if (oldIsALlSet && !newIsAllSet && rowDataStatus != null) {
					// Removing a data row shifts the later rows, so the stored row indexes are
					// adjusted.
					Object data = sourceData.getAllRowData().remove(rowDataStatus.getRowIndex());
					if (data != null) {
						// 更新membid缓存索引
						updateMembIdsMapIndex(sourceData, Collections.singletonList(rowDataStatus.getRowIndex()));
					}
					this.setNeedDealPropchange(false);
					Map<String, BaseColumn> columnMap = entryTemplateConfig.selectColumnMap();
					// 清除度量值
					for (String key : currentNodeData.getOtherDataKeys()) {
						BaseColumn column = columnMap.get(key);
						if (column != null && !column.isIgnoreDB()) {
							Object defaultData = this.setDefaultData(null, column);
							this.getModel().setValue(key, defaultData, indexOnPage);
						}
					}
					this.setNeedDealPropchange(true);
				}
				this.setNeedDealPropchange(false);
				// 获取所有汇总行数据
				List<RowInfo> udpatedRowIndexs = this.updateAggDataToForm(entryKey, entryTemplateConfig.getAggKeys(),
						null, indexOnPage, AggTypeEnum.LEVELALL);
				// 刷新一级分解行的汇总数据
				if (newRowInfo != null) {
					updateLevelOneSplitRow(entryTemplateConfig, sourceData, newRowInfo.getRefLevelOneSplitRowId(),
							entryKey);
				}
				List<Integer> rowIndexs = udpatedRowIndexs.stream().map(RowInfo::getIndexOnPage)
						.collect(Collectors.toList());
				// The edited row itself is refreshed along with the summary rows.
				rowIndexs.add(indexOnPage);
				// 刷新相关行的关联值
				updateRowsRelationValues(rowIndexs, entryTemplateConfig);
				this.setNeedDealPropchange(true);
				// 更新缓存
				this.cacheSourceData(entryKey);
			}
			if (newRowInfo != null) {
				// An incomplete combination keeps its member ids on the new-row info; a complete
				// one clears them.
				if (!newIsAllSet) {
					newRowInfo.setRowDimMembIds(rowDimMembIds);
				} else {
					newRowInfo.setRowDimMembIds(null);
				}
			}
			// Modify columns stay locked until every dimension has a member.
			this.lockModifyColKeys(indexOnPage, entryTemplateConfig, !newIsAllSet);
			this.cacheBillEntryNodeData(entryKey);
			// Passing the map stores the changed new-row info.
			this.getOrCacheAllNewRowInfo(allNewRowInfo);
			return;
		}
	}

    /**
     * 取行上各维度成员长编码拆分出的编码集合
     * @return key -> dimKey
     */
    private Map<String, Set<String>> getRowDimMembLongNums(EntryTemplateConfig templateConfig,
                                                              Map<String, Long> rowDimMembIds) {
        Map<String, Set<String>> result = new HashMap<>(templateConfig.getDimKeysList().size());
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        for (String dimKey : templateConfig.getDimKeysList()) {
            String dimNum = templateConfig.selectColumnMapDimNum().get(dimKey);
            Long viewId = viewIds.get(dimNum);
            Member member = modelCacheHelper.getMember(dimNum, viewId, rowDimMembIds.get(dimKey));
            // The member's long number is turned into a set of codes. The result has one entry per
            // dimension key in the template.
            Set<String> parentNums = CommonServiceHelper.changeLongNumToSet(member.getLongNumber());
            result.put(dimKey, parentNums);
        }
        return result;
    }

    @Override
    protected boolean dealDeffDimCellClick() {
        return false;
    }

    private void updateLevelOneSplitRow(EntryTemplateConfig templateConfig,
                                        DetailMembBillData sourceData,
                                        Long splitRowId, String entryKey) {
        DynamicObjectCollection entryDatas = getModel().getEntryEntity(entryKey);
        int index = 0;
        for (DynamicObject row : entryDatas) {
            Long rowId = row.getLong("id");
            // index counts page rows up to the matching id, so setValue targets that row on the
            // page. The loop stops at the first match, and nothing is changed when the row has no
            // status in sourceData.
            if (splitRowId.equals(rowId)) {
                String rowDimMembIdStr = ApplyBillAggHelper.getInstance().getRowDimMembIdStr(row, templateConfig.getDimKeysList());
                RowDataStatus rowDataStatus = sourceData.getDetailRowStatus().get(rowDimMembIdStr);
                if (rowDataStatus != null) {
                    Object[] rowData = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
                    for (Map.Entry<String, String> splitSubKeyMap : templateConfig.getSplitSubKeyMap().entrySet()) {
                        String splitColKey = splitSubKeyMap.getKey();
                        String splitSubColKey = splitSubKeyMap.getValue();
                        BigDecimal subData = (BigDecimal) rowData[templateConfig.getColumnIndex().get(splitColKey)];
                        if (subData == null) {
                            subData = getZero();
                        }
                        BigDecimal splitDataOnPage = row.getBigDecimal(splitColKey);
                        // Moves the stored sub amount out of the split column into its sub column.
                        // Example: 100 on the page and 30 stored gives 70 in the split column and
                        // 30 in the sub column. A missing stored value counts as zero, so the page
                        // value is kept and the sub column gets zero.
                        getModel().setValue(splitColKey, splitDataOnPage.subtract(subData), index);
                        getModel().setValue(splitSubColKey, subData, index);
                    }
                }
                break;
            }
            index++;
        }
    }

    /**
     * 返回上方最近的一级行上该维度成员的所有叶子成员编码
     */
    @Override
    protected Set<String> getCustomDimMembFilter(IModelCacheHelper modelCacheHelper,
                                                 String dimNum, String columnKey,
                                                 Long viewId, String entryKey, int rowIndex) {
        Set<String> membNums = new HashSet<>(16);
        DynamicObjectCollection entryDatas = getModel().getEntryEntity(entryKey);
        Long parentDimMembId = null;
        String levelColKey = getLevelColKey(entryKey);
        int level = 0;
        int index = rowIndex - 1;
        // Scans upward from the row above rowIndex and stops at the nearest level-1 row. The row
        // at rowIndex itself is never checked. If there is no such row, or its member cell is
        // empty, the result is an empty set.
        while (index >= 0) {
            DynamicObject row = entryDatas.get(index);
            level = row.getInt(levelColKey);
            if (level == 1) {
                DynamicObject dimMembObj = row.getDynamicObject(columnKey);
                if (dimMembObj != null) {
                    parentDimMembId = dimMembObj.getLong("id");
                }
                break;
            } else {
                index--;
            }
        }
        if (parentDimMembId != null) {
            Member parentMember = modelCacheHelper.getMember(dimNum, viewId, parentDimMembId);
            if (parentMember != null) {
                parentMember.iterate(childMemb -> {
                    // Only leaf descendants of the level-1 row's member are offered.
                    if (childMemb.isLeaf()) {
                        membNums.add(childMemb.getNumber());
                    }
                });
            }
        }
        return membNums;
    }

    /**
     * 删除行后，需要更新rowId对应的行号
     */
    private void updateMembIdsMapIndex(DetailMembBillData sourceData, List<Integer> deledIndexs) {
        //容错
        if (deledIndexs.isEmpty()) {
            return;
        }
        sourceData.getDetailRowStatus().values().forEach(rowDataStatus -> {
            int rowIndex = rowDataStatus.getRowIndex();
            int nearIndex = getNearNumIndex(rowIndex, deledIndexs);
            if (nearIndex != -1) {
                // Shifts the index down by the number of deleted rows at or before it. Example:
                // with deleted rows [2, 5], row 6 gets nearIndex 1 and moves to 6 - 1 - 1 = 4. Row
                // 3 gets nearIndex 0 and moves to 2. Rows before the first deleted index get -1
                // and are left unchanged.
                rowDataStatus.setRowIndex(rowIndex - nearIndex - 1);
            }
        });
    }

    /**
     * 找到最后一个满足条件的参数位置 nums[i] <= num
     */
    private int getNearNumIndex(int num, List<Integer> nums) {
        int maxIndex = nums.size() - 1;
        int minIndex = 0;
        int midIndex = 0;
        while (minIndex <= maxIndex) {
            midIndex = (maxIndex + minIndex) / 2;
            int number = nums.get(midIndex);
            if (number > num) {
                maxIndex = maxIndex - 1;
            } else if (number < num) {
                minIndex = minIndex + 1;
            } else {
                return midIndex;
            }
        }
        return maxIndex;
    }

    /**
     * 回写数据到拆分行对应的上一级
     */
    private void addBackValToParentRow(EntryTemplateConfig templateConfig, String mainEntryKey,
                                       DetailMembBillData sourceData, Long backRowId, Long parentSplitRowId) {
        SplitRowData currentSplitRowData = getCurrentSplitRowData(mainEntryKey);
        String focusDim = currentSplitRowData.getCurrentFocusSplitDim();
        Map<Long, SplitedDataInfo> splitedDataInfoMap = currentSplitRowData.getSplitedRows().get(focusDim);
        SplitedDataInfo splitedDataInfo = null;
        // Nothing is written back when the focus dimension has no split rows cached, or when
        // backRowId is not among them.
        if (splitedDataInfoMap == null || (splitedDataInfo = splitedDataInfoMap.get(backRowId)) == null) {
            return;
        }
        Map<Long, Map<String, Object>> totalBackData = new HashMap<>();
        Map<String, Object> allBackData = new HashMap<>(16);
        // Data not yet saved is merged first, then saved data, into a single map for the parent
        // row.
        this.mergeCellData(splitedDataInfo.getNotSaveData(), allBackData, null, templateConfig.getColumnIndex());
        this.mergeCellData(splitedDataInfo.getHadSaveData(), allBackData, null, templateConfig.getColumnIndex());
        totalBackData.put(parentSplitRowId, allBackData);
        //查询对应的行
        Map<Long, Integer> parentRowIndex = new HashMap<>(16);
        // Searches from the last row upward, so the bottom-most row whose id matches is the one
        // used.
        for (int index = sourceData.getAllRowData().size() - 1; index >= 0; index--) {
            Object[] rowData = sourceData.getAllRowData().get(index);
            Long rowId = ApplyBillAggHelper.getInstance().getRowId(rowData);
            if (parentSplitRowId.equals(rowId)) {
                parentRowIndex.put(rowId, index);
                break;
            }
        }
        Map<Long, SplitedDataInfo> preSplitRowData = getPreSplitRowData(currentSplitRowData, getCurrentSplitRowId(mainEntryKey),
                currentSplitRowData.getPreSplitDim(focusDim));
        this.addBackValToParentRow(totalBackData, parentRowIndex, sourceData, templateConfig.getColumnIndex(), preSplitRowData);
        //移除已回写的拆分行并重新缓存
        splitedDataInfoMap.remove(backRowId);
        Map<Long, SplitRowData> splitRowDataMap = getOrCacheSplitRowInfo(null, mainEntryKey);
        getOrCacheSplitRowInfo(splitRowDataMap, mainEntryKey);
    }

    @Override
    protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
        return queryTempIdsByAuditConfig(formShowParameter);
    }

    private void splitBillLockCell() {
        if (this.getOrCacheDecpBillData(null).isSplited()) {
            //锁定可编辑数据
            this.lockSplitBill();
        }
    }

    /**
     * 锁定拆分的对象
     */
    private void lockSplitColumn(String entityKey, List<RowInfo> insertRowsInfo) {
        ApplyBillEntityData entityData = this.getOrCacheBillEntityNodeData(entityKey, null).getCurrentNodeData();
        DecpBillData decpBillData = this.getOrCacheDecpBillData(null);
        Set<Long> nextStepDecpOrgIds = decpBillData.getNextStepDecpOrgIds();
        String currentSplitDimCol = getCurrentSplitDimCol(entityKey);
        List<Integer> toLockRows = new ArrayList<>(16);
        EntryTemplateConfig tempConfig = getTempConfig(entityKey);
        for (RowInfo rowInfo : insertRowsInfo) {
            boolean needLock = false;
            // There are two locking modes. With no next step, rows whose split-dimension member
            // has children are locked. With a next step, rows whose organisation is not among that
            // step's decomposition organisations are locked. A row with no organisation cell is
            // never locked.
            if (decpBillData.getNextStepNumber() == null) {
                // When no split dimension is in focus, the first mode locks nothing.
                if (currentSplitDimCol != null) {
                    EntityCellBaseData cellBaseData = entityData.getCellBaseData(rowInfo.getIndexOnCache(), currentSplitDimCol);
                    if (!cellBaseData.isLeaf()) {
                        //有下级不能编辑
                        needLock = true;
                    }
                }
            } else {
                EntityCellBaseData cellBaseData = entityData.getCellBaseData(rowInfo.getIndexOnCache(), tempConfig.getOrgColumnKey());
                if (cellBaseData != null) {
                    //组织不在下一环节的分解组织中则锁定
                    if (!nextStepDecpOrgIds.contains(cellBaseData.getId())) {
                        needLock = true;
                    }
                }
            }
            // Rows created in this split session are never locked, even when they match a locking
            // rule.
            if (needLock && !isNewRow(rowInfo.getRowId())) {
                //本次拆分出来的行不需要锁定
                toLockRows.add(rowInfo.getIndexOnPage());
            }
        }
        if (!toLockRows.isEmpty()) {
            EntryGrid entryGrid = getControl(entityKey);
            entryGrid.setRowLock(true, CommonServiceHelper.changeIntArrays(toLockRows));
        }
    }

    /**
     * 获得当前的拆分维度列
     */
    private String getCurrentSplitDimCol(String entityKey) {
        // Returns null when no split row is current or nothing is cached for it.
        Map<Long, SplitRowData> splitRowDataMap = getOrCacheSplitRowInfo(null, entityKey);
        Long splitRowId = getCurrentSplitRowId(entityKey);
        //拆分维度
        String currentSplitDim = null;
        if (splitRowDataMap != null && splitRowId != null) {
            SplitRowData splitRowData = splitRowDataMap.get(splitRowId);
            if (splitRowData != null) {
                currentSplitDim = splitRowData.getCurrentFocusSplitDim();
            }
        }
        return currentSplitDim;
    }

    @Override
    protected List<OlapDataEntry> getOlapByTemplateData(String entityKey, EntryTemplateConfig templateConfig, Map<String, List<Object[]>> initEntityData, Set<String> measureColKeys) {
        return null;
    }

    private String getSplitBillNumber() {
        return null;
    }

    @Override
    protected void afterInitEntityData() {
        super.afterInitEntityData();
        selectSplitedRowColKeys();
        //获取页面的打开时间
        getOrCacheOpenTime(TimeServiceHelper.now());
        getOrCacheDecpBillData(decpBillData);
        cacheAllSplitRowInfo();
    }

    @Override
    protected void setEntryEntityStatus(BillFieldStatus fieldStatus) {
        super.setEntryEntityStatus(fieldStatus);
        //拆分分录都需要锁定
        BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
        // Every split entry is disabled as a whole, independent of fieldStatus.
        entryInfoFromFormParam.getSplitEntryConfig().forEach((entryKey, tempConfig) -> {
            fieldStatus.addDisableKeys(entryKey);
        });
    }

    @Override
    protected void setCellsStatus(BillFieldStatus fieldStatus) {
        super.setCellsStatus(fieldStatus);
        // Cell locking runs after the base statuses are set, and only for bills that have already
        // been split.
        this.splitBillLockCell();
    }

    @Override
    protected void setEntityInitData(int newEntryRowIndex, Map<String, String> sameParentNum, DetailMembBillData detailMembBillData,
                                     IModelCacheHelper modelCacheHelper, ApplyBillEntityData billEntityData,
                                     String entityKey, EntryTemplateConfig templateConfig, Map<String, BigDecimal> data) {
        //不带入传入的数据，以空数据初始化
        super.setEntityInitData(newEntryRowIndex, sameParentNum, detailMembBillData, modelCacheHelper, billEntityData, entityKey, templateConfig, Maps.newHashMap());
    }

    @Override
    protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
        String cacheStr = (String) this.getView().getFormShowParameter().getCustomParam("applyAuditParam");
        CommonServiceHelper.handleLog(log, "getBillData:"+this.getBillNumber(),cacheStr);
        // The audit parameter arrives as JSON and is read as a CentralAppShowInfo before the bill
        // data is queried.
        CentralAppShowInfo showInfo = (CentralAppShowInfo) SerializationUtils.fromJsonString(cacheStr, CentralAppShowInfo.class);
        Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
        Map<String, List<Object[]>> rowDatas = BgApplyBillUtils.getInstance().getAuditBillData(showInfo, this.getBillNumber(), entryTemplateConfig, false);
        return rowDatas;
    }

    @Override
    protected boolean checkChildMembCanShow(Member childMemb, Set<String> allRangeMembNums) {
        return super.checkChildMembCanShow(childMemb, allRangeMembNums);
    }

    /**
     * 记录拆分单的拆分数据
     */
    private Map<String, Map<Long, Map<String, Object>>> selectSplitDataOnDetailRow(Map<String, List<Object[]>> allRowDatas) {
        DecpBillData decpBillData = this.getOrCacheDecpBillData(null);
        // Detail split data is skipped only when this is the first step and the decomposition data
        // has not been initialised. In every other case it is collected.
        boolean needCacheDetailData = !decpBillData.isFirstStep() || !decpBillData.isNotInitedDecpData();
        Map<String, Map<Long, Map<String, Object>>> detailRowSplitData = new HashMap<>(16);
        if (needCacheDetailData) {
            ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
            for (Map.Entry<String, List<Object[]>> rowdataEntry : allRowDatas.entrySet()) {
                String entryKey = rowdataEntry.getKey();
                List<Object[]> rowsData = rowdataEntry.getValue();
                if (rowsData != null && !rowsData.isEmpty()) {
                    EntryTemplateConfig tempConfig = this.getTempConfig(entryKey);
                    Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
                    Set<String> splitColKeys = tempConfig.getSplitSubKeyMap().keySet();
                    Map<Long, Map<String, Object>> rowSplitData = new HashMap<>(16);
                    for (Object[] rowData : rowsData) {
                        if (billAggHelper.isDetailRow(rowData)) {
                            Map<String, Object> splitData = new HashMap<>(splitColKeys.size());
                            for (String colKey : splitColKeys) {
                                int index = columnIndex.get(colKey);
                                Object val = rowData[index];
                                //只记录非零的数值
                                if ((val instanceof BigDecimal && ((BigDecimal) val).compareTo(BigDecimal.ZERO) != 0)
                                        || val instanceof Integer && !((Integer) val).equals(0)) {
                                    splitData.put(colKey, val);
                                }
                            }
                            if (splitData.size() > 0) {
                                rowSplitData.put(billAggHelper.getRowId(rowData), splitData);
                            }
                        }
                    }
                    detailRowSplitData.put(entryKey, rowSplitData);
                }
            }
        }
        return detailRowSplitData;
    }

    @Override
    protected void replaceMeasureFromOlap(Map<String, List<Object[]>> dataFromDB, BgApplyENtryInfo bgApplyENtryInfo) {
        // The split values must be captured before the super call, which may overwrite these row
        // arrays. They are then added back onto whatever the super call left in the same columns.
        Map<String, Map<Long, Map<String, Object>>> detailRowSplitData = this.selectSplitDataOnDetailRow(dataFromDB);
        super.replaceMeasureFromOlap(dataFromDB, bgApplyENtryInfo);
        if (!detailRowSplitData.isEmpty()) {
            this.addDetailDataAfterReadOlap(dataFromDB, detailRowSplitData);
            //明细的拆分数据需要另外缓存
            getOrCacheDetailRowSplitData(detailRowSplitData);
        }
    }

    private void addDetailDataAfterReadOlap(Map<String, List<Object[]>> allRowDatas, Map<String, Map<Long, Map<String, Object>>> detailRowSplitData) {
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        for (Map.Entry<String, List<Object[]>> rowdataEntry : allRowDatas.entrySet()) {
            String entryKey = rowdataEntry.getKey();
            EntryTemplateConfig tempConfig = this.getTempConfig(entryKey);
            Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
            Map<Long, Map<String, Object>> allRowSplitData = detailRowSplitData.get(entryKey);
            Set<String> splitColKeys = tempConfig.getSplitSubKeyMap().keySet();
            if (allRowSplitData != null && allRowSplitData.size() > 0) {
                List<Object[]> allRowData = rowdataEntry.getValue();
                for (Object[] rowDatas : allRowData) {
                    Long rowId = billAggHelper.getRowId(rowDatas);
                    Map<String, Object> splitData = allRowSplitData.get(rowId);
                    if (splitData != null) {
                        for (String colKey : splitColKeys) {
                            Object subVal = splitData.get(colKey);
                            if (subVal != null) {
                                int index = columnIndex.get(colKey);
                                Object olapVal = rowDatas[index];
                                if (subVal instanceof BigDecimal) {
                                    // Adds the captured split value to the value now in the row.
                                    // Example: captured 20 plus 80 gives 100. The captured value's
                                    // type decides whether BigDecimal or Integer addition is used.
                                    rowDatas[index] = ((BigDecimal) subVal).add((BigDecimal) olapVal);
                                } else if (subVal instanceof Integer) {
                                    rowDatas[index] = (Integer) subVal + (Integer) olapVal;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private Map<String, Map<Long, Map<String, Object>>> getOrCacheDetailRowSplitData(Map<String, Map<Long, Map<String, Object>>> detailRowData) {
        // Passing null reads the cache and returns an empty map when nothing is cached. Passing a
        // map stores it as Base64 and returns the same map.
        if (detailRowData == null) {
            String cacheStr = this.getPageCache().get("DetailRowSplitData");
            if (StringUtils.isNotEmpty(cacheStr)) {
                detailRowData = (Map<String, Map<Long, Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(cacheStr);
            } else {
                detailRowData = new HashMap<>(16);
            }
        } else {
            this.getPageCache().put("DetailRowSplitData", SerializationUtils.serializeToBase64(detailRowData));
        }
        return detailRowData;
    }

    private void initSplitBillInfo() {
        String billno = (String) this.getView().getFormShowParameter().getCustomParam("billno");
        DynamicObject splitBillObj = BgApplySplitUtil.getInstance().getSplitBillObjByNumber(billno);
        // Stops loading with a business error when no decomposition bill exists for the billno
        // passed in the form parameter.
        if (splitBillObj == null) {
            throw new KDBizException(ResManager.loadKDString("获取分解单实体失败", "BgApplybillListPlugin_19", "epm-eb-formplugin"));
        }
        //设置分解单属性信息
        BgApplySplitUtil.getInstance().setSplitBillHead(getModel(), splitBillObj);
        //设置分解单包含的数据
        this.splitBillData(splitBillObj);
        // Runs after the split data has been loaded into the model.
        this.initNewRowInfo();
    }

    protected void splitBillData(DynamicObject rowDy) {
        //分解单号
        String billno = rowDy.getString("billnumber");
        //分解路径
        String stepPath = rowDy.getString("decppath");
        String currentStep = rowDy.getString("decpstep");
        DecpBillData decpBillData = new DecpBillData();
        decpBillData.setBillId(rowDy.getLong("id"));
        decpBillData.setBillNumber(billno);
        decpBillData.setSourceBillId(rowDy.getLong("sourcebillid"));
        //申请方案ID
        decpBillData.setApplySchemeId(rowDy.getLong("bgapplyscheme.id"));
        //编制组织
        decpBillData.setOrderOrgNumber(rowDy.getDynamicObject("splitorg").getString("number"));
        decpBillData.setOrderOrgId(rowDy.getDynamicObject("splitorg").getLong("id"));
        //分解方案
        decpBillData.setDecpSchemeId(rowDy.getLong("decomposescheme.id"));
        //是否是第一个分解步骤
        decpBillData.setFirstStep(rowDy.getBoolean("isfirststep"));

        //解析已分解数据
        String splitstatus = rowDy.getString("splitstatus");
        // Only bills still in NOTSPLIT skip loading saved split rows. They are marked as having no
        // initialised decomposition data.
        if (!splitstatus.equals(SplitStatus.NOTSPLIT.getValue())) {
            Map<Long, String> tempIdMapEntry = getTempIdMapEntry();
            //查询分解结果单所有已分解数据
            Map<String, Map<Long, SplitRowData>> splitRowDataMap = BgApplySplitUtil.getInstance().querySplitedRowDatas(decpBillData.getBillId(), tempIdMapEntry);
            // Loaded amounts are converted with up=false, the reverse of the up=true conversion
            // applied before save.
            changeSplitRowInfoUnit(splitRowDataMap, false);
            //该缓存不能覆盖
            Map<String, Map<Long, SplitRowData>> allSplitRowInfo = getAllSplitRowInfo(false);
            // putAll replaces the whole row map for each entry key found in the loaded data. Other
            // entry keys already cached are kept.
            allSplitRowInfo.putAll(splitRowDataMap);
            decpBillData.setNotInitedDecpData(false);
        } else {
            decpBillData.setNotInitedDecpData(true);
        }
        // Only SPLITEND marks the bill as split. Every other status leaves the flag unset.
        if (splitstatus.equals(SplitStatus.SPLITEND.getValue())) {//如果已报送
            decpBillData.setSplited(true);
        }
        decpBillData.setStepNumber(currentStep);
        decpBillData.setDecpPath(stepPath);
        DecpStepManager stepDatas = BgApplySplitUtil.getInstance().getStepDatasBySchemeId(decpBillData.getDecpSchemeId());
        int stepIndex = stepDatas.getStepIndex(decpBillData.getStepNumber());
        // The next step is the one at index + 1. When it is null there is no further step, and the
        // next-step org ids and step number stay unset.
        DecpStepData nextStepData = stepDatas.getStepDataByIndex(stepIndex + 1);
        if (nextStepData != null) {
            Long orderOrg = rowDy.getDynamicObject("splitorg").getLong("id");
            Set<Long> hasNextDecpOrgIds = new HashSet<>();
            for (DecpRowData rowData : nextStepData.getRowDataList()) {
                // Long values are compared with equals, because == would compare boxed identities
                // and fail outside the small-value cache.
                if (rowData.getOrderOrgId().equals(orderOrg)) {
                    hasNextDecpOrgIds.add(rowData.getDecpOrgId());
                }
            }
            decpBillData.setNextStepDecpOrgIds(hasNextDecpOrgIds);
            // The set is stored even when empty. The next step number is set only when this org
            // has at least one decomposition row in that step.
            if (!hasNextDecpOrgIds.isEmpty()) {
                //设置下一分解步骤
                decpBillData.setNextStepNumber(nextStepData.getNumber());
            }
        }
        this.decpBillData = decpBillData;
    }

    /**
     * Maps template id to entry key for main entries only. If two entries share a template id, the
     * later one wins.
     */
    private Map<Long, String> getTempIdMapEntry() {
        Map<Long, String> tempIdMapEntry = new HashMap<>();
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entryKey, tempConfig) -> {
            if (isMainEntry(entryKey)) {
                tempIdMapEntry.put(tempConfig.getTemplateID(), entryKey);
            }
        });
        return tempIdMapEntry;
    }


    /**
     * Returns the current split org's member plus, when there are no next-step orgs, all of its
     * descendants. Otherwise it returns the ancestors of each next-step org up to the split org.
     * For example, split org "A!B" and next org "A!B!C!D" give {B, C}: the walk adds C, then stops
     * at B, which is already present. The next-step org itself is never added.
     */
    private Set<Long> getSplitRangeOrgIds(Set<Long> nextSplitOrgMembIds, Long currentSplitOrgId) {
        Set<Long> result = new HashSet<>(16);
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        //业务规则Id
        Long bizCtrlRangeId = getBizCtrlRangeId();
        //根据业务规则获取视图
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);
        Long viewId = viewIds.get(SysDimensionEnum.Entity.getNumber());
        Dimension dimension = iModelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        Member splitMemb = dimension.getMember(viewId, currentSplitOrgId);
        result.add(splitMemb.getId());
        if (nextSplitOrgMembIds.isEmpty()) {
            splitMemb.getAllMembers().forEach(childMemb -> result.add(childMemb.getId()));
        } else {
            //只需要返回到达本次包含下次分解组织的层级
            List<Member> members = dimension.getMember(viewId, nextSplitOrgMembIds);
            String currentSplitLongNums = splitMemb.getLongNumber();
            if (members != null && members.size() > 0) {
                for (Member member : members) {
                    if (member.getLongNumber() != null && member.getLongNumber().contains(currentSplitLongNums)) {
                        while (member.getParentId() != null) {
                            member = dimension.getMember(viewId, member.getParentId());
                            // A parent missing from the view ends the walk for this member.
                            if (member == null) {
                                break;
                            }
                            // Stopping at a member already collected also ends the walk at the
                            // split org, so ancestors above it are never included. Sibling orgs
                            // that share ancestors are not re-walked.
                            if (result.contains(member.getId())) {
                                break;
                            }
                            result.add(member.getId());
                        }
                    }
                }
            }
        }
        return result;
    }

    private void updateFormBySubmitStatus(boolean isSplited) {
        this.getView().setVisible(!isSplited, "save", "savesplit", "rollbackall");
        this.getView().setVisible(isSplited, "unsubmitsplit");
        this.getView().setEnable(!isSplited, ApplyBillConstant.entry_splitresultentry);
        this.getView().setEnable(!isSplited, "autosplit", "prestep", "nextstep", "changesplitdim", "addnewrow", "delnewrow");
    }


    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        super.setButtonStatus(fieldStatus);

        fieldStatus.addHideKeys(
                //操作
                "submit", "unsubmit",
                //视图
                "btn_stats", "btn_selappbill", "btn_c_view", "btn_viewappbill", "view_workflow");
        //显示保存分解、查看明细
        fieldStatus.addShowKeys("savesplit", "btn_viewdetail");
        //隐藏分录相关按钮
        fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_newentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewadj);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_biznewentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_bizdeleteentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_queryplan);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_export);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_formatset);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewdata);
    }

    @Override
    protected void setMutexLock(BillFieldStatus fieldStatus) {
        super.setMutexLock(fieldStatus);
        String billNumber = getBillNumber();
        String billType = "eb_bgdecompose";
        String opType = "edit";
        Long lockId = MutexRecordHelper.addLock(billType, billNumber, opType);
        // An id of 0 means the edit lock was not granted. The page opens read-only unless the
        // existing lock belongs to the same user from the same login IP, in which case that lock's
        // id is reused.
        if (lockId.equals(0L)) {
            //【默认】锁定直接打开，按钮全部隐藏
            fieldStatus.addHideKeys("save", "savesplit", "unsubmitsplit", "rollbackall");
            //不允许编辑字段
            fieldStatus.addDisableKeys("autosplit", "prestep", "nextstep", "changesplitdim", "addnewrow", "delnewrow");
            fieldStatus.addDisableKeys(ApplyBillConstant.entry_splitresultentry);
            MutexRecordObj lockRecord = MutexRecordHelper.getLockRecord(billType, billNumber, opType);
            if (lockRecord == null) {
                getView().showTipNotification(ResManager.loadKDString("获取锁失败，当前页面以查看方式打开。", "BgApplySplitBillPlugin_21", "epm-eb-formplugin"));
            } else if (this.isSameIpOpen(lockRecord)) {
                lockId = lockRecord.getPkId();
                //【同一用户同一IP】打开，沿用已有锁
            } else {//【不同主机IP】已打开单据，当前页面无法编辑。
                getView().showTipNotification(ResManager.loadResFormat("%1正在编辑该单据，当前页面以查看方式打开。",
                        "BgApplySplitBillPlugin_22", "epm-eb-formplugin",
                        lockRecord.getCreatorName()));
            }
        }
        // The id is cached as-is, so 0 is cached when another session holds the lock.
        // getOrCacheMutexLockId(null) then returns 0, not null.
        this.getOrCacheMutexLockId(lockId);
    }

    private boolean isSameIpOpen(MutexRecordObj lockRecord) {
        Long creator = lockRecord.getCreator();
        String ipAddress = lockRecord.getIpAddress();
        Long curUserId = UserUtils.getUserId();
        RequestContext requestContext = RequestContext.getOrCreate();
        String loginIP = requestContext.getLoginIP();
        // The user and the login IP must both match. The same user from a different IP is treated
        // as another session.
        return curUserId.equals(creator) && loginIP.equals(ipAddress);
    }

    /**
     * 传入为空时从pagecache中获取互斥锁ID，否则缓存到pagecache
     */
    private Long getOrCacheMutexLockId(Long lockId) {
        if (lockId == null) {
            String cacheStr = this.getPageCache().get("MutexLockId");
            if (StringUtils.isNotEmpty(cacheStr)) {
                lockId = Long.valueOf(cacheStr);
            }
        } else {
            this.getPageCache().put("MutexLockId", lockId.toString());
        }
        return lockId;
    }

    @Override
    protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
        super.setOtherControlStatus(fieldStatus);

        DecpBillData decpBillData = this.getOrCacheDecpBillData(null);
        // Once split, editing is locked down and only the action to undo submission stays visible.
        if (decpBillData.isSplited()) {
            fieldStatus.addHideKeys("save", "savesplit", "rollbackall");
            fieldStatus.addShowKeys("unsubmitsplit");
            fieldStatus.addDisableKeys(ApplyBillConstant.entry_splitresultentry);
            fieldStatus.addDisableKeys("autosplit", "prestep", "nextstep", "changesplitdim", "addnewrow", "delnewrow");
        } else {
            fieldStatus.addShowKeys("save", "savesplit", "rollbackall");
            fieldStatus.addHideKeys("unsubmitsplit");
        }
    }

    @Override
    protected void setFieldStatus(BillFieldStatus fieldStatus) {
        super.setFieldStatus(fieldStatus);
        //不允许编辑
        fieldStatus.addDisableKeys("budgetorg");
        fieldStatus.addHideKeys("org", "applydate", "applydate", "proposer", "collectorg", "auditor", "auditdate", "accessoryap", "remark");
        fieldStatus.addShowKeys("budgetorg", "splitorg");
    }

    @Override
    protected void initBillBaseInfo() {
        super.initBillBaseInfo();
        this.initSplitBillInfo();
    }

    @Override
    protected void beforeFinishSaveData(BillSaveEventArgs saveEventArgs) {
        super.beforeFinishSaveData(saveEventArgs);
        DecpBillData decpBillData = this.getOrCacheDecpBillData(null);
        //合并并保存修改的分解数据
        this.mergeAndSaveModifedVals(decpBillData);
        //保存新行信息
        this.saveNewRowInfo(saveEventArgs);
        //保存单据编制状态
        BgApplySplitUtil.getInstance().saveBillEditInfo(decpBillData.getBillId(), SplitStatus.SPLITING);
    }

    /**
     * 保存新增行信息
     */
    private void saveNewRowInfo(BillSaveEventArgs saveEventArgs) {
        Map<Long, NewRowInfo> allNewRowInfo = this.getOrCacheAllNewRowInfo(null);
        DecpBillData decpBillData = this.getOrCacheDecpBillData(null);
        Long billId = decpBillData.getBillId();
        if (allNewRowInfo.size() > 0) {
            List<DynamicObject> toSaveNewRowInfo = new ArrayList<>(16);
            List<Long> toDelNewRowIds = new ArrayList<>(16);
            Map<String, Set<Long>> newRowIdMapTempNum = new HashMap<>(16);
            allNewRowInfo.forEach((rowId, newRowInfo) -> {
                if (newRowInfo.getStatus() == NewRowStatusEnum.NEW) {
                    DynamicObject rowObj = BusinessDataServiceHelper.newDynamicObject("eb_splitnewrow");
                    rowObj.set("id", rowId);
                    rowObj.set("splitbillid", billId);
                    rowObj.set("presplitrowid", newRowInfo.getPreSplitRowId());
                    rowObj.set("reffirstsplitrowid", newRowInfo.getRefLevelOneSplitRowId());
                    rowObj.set("templatenumber", newRowInfo.getTemplateNumber());
                    toSaveNewRowInfo.add(rowObj);
                    //状态修改为可编辑状态
                    newRowInfo.setStatus(NewRowStatusEnum.EDIT);
                    Set<Long> rowIds = newRowIdMapTempNum.computeIfAbsent(newRowInfo.getTemplateNumber(), key -> new HashSet<>(16));
                    rowIds.add(rowId);
                } else if (newRowInfo.getStatus() == NewRowStatusEnum.DELETED) {
                    toDelNewRowIds.add(rowId);
                }
            });
            if (toDelNewRowIds.size() > 0) {
                DeleteServiceHelper.delete("eb_splitnewrow", new QFilter[]{new QFilter("id", "in", toDelNewRowIds)});
                CommonServiceHelper.handleLog(this.getLog(), "DelNewRowIds:" + this.getBillNumber(), SerializationUtils.toJsonString(toDelNewRowIds));
            }
            if (toSaveNewRowInfo.size() > 0) {
                SaveServiceHelper.save(toSaveNewRowInfo.toArray(new DynamicObject[toSaveNewRowInfo.size()]));
                CommonServiceHelper.handleLog(this.getLog(), "SaveNewRowInfo:" + this.getBillNumber(), SerializationUtils.toJsonString(newRowIdMapTempNum));
            }
            // Only rows inserted in this save are handed on for locking, grouped by template
            // number. This map is empty when there were none. Nothing is set when there is no
            // new-row info at all.
            saveEventArgs.setNewRowIdsToLock(newRowIdMapTempNum);
        }
    }

    private void updateModifyInfo() {
        getModel().setValue("modifier", UserUtils.getUserId());
        getModel().setValue("modifydate", new Timestamp(TimeServiceHelper.now().getTime()));
    }

    private void mergeAndSaveModifedVals(DecpBillData decpBillData) {
        Map<String, Map<Long, SplitRowData>> splitRowDataMap = this.getAllSplitRowInfo(false);
        splitRowDataMap.forEach((entryKey, allSplitRowData) -> {
            Long templateID = this.getTempConfig(entryKey).getTemplateID();
            Map<Long, Set<String>> toSaveDataSign = new HashMap<>();
            allSplitRowData.forEach((rowId, spliRowData) -> {
                // Read the unsaved state before merging, because mergeModifedVals clears
                // notSaveData. Checking afterwards would always see an empty map, and no row would
                // be flagged for saving.
                boolean preSplitRowHasChange = !spliRowData.getSplitedData().getNotSaveData().isEmpty();
                this.mergeModifedVals(spliRowData.getSplitedData());
                Set<String> toSaveDimCol = new HashSet<>();
                if (preSplitRowHasChange) {
                    // This marker flags a change on the split row itself, separate from the
                    // per-column flags.
                    toSaveDimCol.add("preRowChangeSign");
                }
                spliRowData.getSplitedRows().forEach((splitDimCol, modifedRows) -> {
                    // Count serves as a mutable counter, since the lambda cannot assign a local
                    // int. A split dimension column is flagged when at least one of its modified
                    // rows had unsaved values.
                    Count count = new Count();
                    modifedRows.forEach((rowId2, rowChangedVals) -> {
                        if (!rowChangedVals.getNotSaveData().isEmpty()) {
                            count.addOne();
                        }
                        this.mergeModifedVals(rowChangedVals);
                    });
                    if (count.getCount() > 0) {
                        toSaveDimCol.add(splitDimCol);
                    }
                });
                if (!toSaveDimCol.isEmpty()) {
                    toSaveDataSign.put(rowId, toSaveDimCol);
                }
            });
            // The full row map is passed every time. toSaveDataSign only holds rows with at least
            // one change.
            BgApplySplitUtil.getInstance().saveSplitedRowDatas(decpBillData.getBillId(), templateID, allSplitRowData, toSaveDataSign);
        });
    }

    @Override
    protected void beforeSaveBillData(BillSaveEventArgs eventArgs) {
        super.beforeSaveBillData(eventArgs);
        this.changeSplitRowInfoUnit(this.getAllSplitRowInfo(true), true);
    }

    /**
     * 更改所有分解行的币种金额列数据
     */
    private void changeSplitRowInfoUnit(Map<String, Map<Long, SplitRowData>> splitRowDataMap, boolean up) {
        splitRowDataMap.forEach((entryKey, splitRowData) -> {
            EntryTemplateConfig tempConfig = this.getTempConfig(entryKey);
            BigDecimal unitData = this.getUnitData(tempConfig.getUnit());
            Set<String> currencyColumnKeys = tempConfig.getCurrencyColumnKeys();
            Set<String> splitColKeys = tempConfig.getSplitColumnMap().keySet();
            // Sub data is converted only when some currency column is also a split sub key.
            boolean needChangeSplitCol = !Collections.disjoint(currencyColumnKeys, tempConfig.getSplitSubKeyMap().keySet());
            if (!currencyColumnKeys.isEmpty()) {
                splitRowData.values().forEach(rowData -> {
                    SplitedDataInfo splitedData = rowData.getSplitedData();
                    if (needChangeSplitCol) {
                        // Both unsaved and saved cells of the split row are converted, and then
                        // every modified row under each split dimension column.
                        this.changeSubDataUnit(splitColKeys, currencyColumnKeys, unitData, rowData.getSubData(), tempConfig.getSplitSubKeyMap(), up);
                    }
                    //修改分解行币种列数据
                    this.changeUnit(splitedData, currencyColumnKeys, up, unitData);
                    rowData.getSplitedRows().values().forEach(splitedRowMap -> {
                        //修改修改行中币种列数据
                        splitedRowMap.values().forEach(modifRow -> {
                            this.changeUnit(modifRow, currencyColumnKeys, up, unitData);
                        });
                    });
                });
            }
        });
    }

    /**
     * Only keys that are both split columns and currency columns are converted. Null sub values
     * are skipped.
     */
    private void changeSubDataUnit(Set<String> splitKeys, Set<String> currencyColumnKeys, BigDecimal unitData,
                                   Map<String, BigDecimal> subDatas, Map<String, String> splitKeyMapSubKeys, boolean isUp) {
        for (String key : splitKeys) {
            if (currencyColumnKeys.contains(key)) {
                String subKey = splitKeyMapSubKeys.get(key);
                Object val = subDatas.get(subKey);
                if (val != null) {
                    subDatas.put(subKey, (BigDecimal) this.changeValByUnit(val, unitData, isUp));
                }
            }
        }
    }

    private void changeUnit(SplitedDataInfo splitedData, Set<String> currencyColumnKeys, boolean isUp, BigDecimal unitData) {
        this.changeUnit(splitedData.getNotSaveData(), currencyColumnKeys, isUp, unitData);
        this.changeUnit(splitedData.getHadSaveData(), currencyColumnKeys, isUp, unitData);
    }

    /**
     * Cell values here are treated as BigDecimal. Missing cells and null values are left
     * unchanged.
     */
    private void changeUnit(Map<String, CellValueObj> cellValueObjMap, Set<String> currencyColumnKeys, boolean isUp, BigDecimal unitData) {
        for (String key : currencyColumnKeys) {
            CellValueObj cellValueObj = cellValueObjMap.get(key);
            if (cellValueObj != null) {
                BigDecimal val = (BigDecimal) cellValueObj.getCurrentVal();
                if (val != null) {
                    cellValueObj.setCurrentVal(this.changeValByUnit(val, unitData, isUp));
                }
            }
        }
    }

    /**
     * 合并修改的数据
     */
    private void mergeModifedVals(SplitedDataInfo rowChangedVals) {
        Map<String, CellValueObj> hadSaveData = rowChangedVals.getHadSaveData();
        Map<String, CellValueObj> notSaveData = rowChangedVals.getNotSaveData();
        notSaveData.forEach((colKey, cellVal) -> {
            Object currentVal = cellVal.getCurrentVal();
            CellValueObj saveVal = hadSaveData.get(colKey);
            if (saveVal == null) {
                // A cell seen for the first time takes its pre-modification value from the unsaved
                // cell, and its current value starts as null so the first increment is used as-is.
                saveVal = new CellValueObj();
                saveVal.setPreModifVal(cellVal.getPreModifVal());
                hadSaveData.put(colKey, saveVal);
            }
            if (currentVal instanceof Integer) {
                Integer sVal = (Integer) saveVal.getCurrentVal();
                sVal = sVal == null ? (Integer) currentVal : sVal + (Integer) currentVal;
                saveVal.setCurrentVal(sVal);
            } else if (currentVal instanceof BigDecimal) {
                BigDecimal sVal = (BigDecimal) saveVal.getCurrentVal();
                sVal = sVal == null ? (BigDecimal) currentVal : sVal.add((BigDecimal) currentVal);
                saveVal.setCurrentVal(sVal);
            } else {
                saveVal.setCurrentVal(currentVal);
            }
        });
        notSaveData.clear();
    }

    /**
     * Order matters: the split bill data is read, its not-inited flag is cleared and it is written
     * back before the split row info is cached. The rollback cache is emptied before the detail
     * rows are refreshed.
     */
    @Override
    protected void afterSaveData(BillSaveEventArgs eventArgs) {
        updateModifyInfo();
        super.afterSaveData(eventArgs);
        // A null argument reads the cached split bill data. The object is written back further
        // down once the flag is cleared.
        DecpBillData decpBillData = getOrCacheDecpBillData(null);
        decpBillData.setNotInitedDecpData(false);

        Map<String, Map<Long, SplitRowData>> allSplitRowInfo = getAllSplitRowInfo(false);
        changeSplitRowInfoUnit(allSplitRowInfo,false);

        getOrCacheDecpBillData(decpBillData);
        cacheAllSplitRowInfo();
        getOrCacheDetailRowSplitData(eventArgs.getDetailRowSplitData());
        //清空回滚数据缓存
        Map<String, Map<Long, Map<String, Object>>> rollbackDataKeys = new HashMap<>(16);
        // Caching an empty map drops all rollback data, so nothing from before this save can be
        // rolled back to.
        getOrCacheRollBackSplitData(rollbackDataKeys);

        //缓存新增行信息
        if(allNewRows!=null){
            // While allNewRows is null, the cached new-row info is left as it was.
            getOrCacheAllNewRowInfo(allNewRows);
        }
        //更新拆分明细上的剩余金额和拆分状态
        updatePreEntryAfterSave(null,null);

        //锁住保存过的新建的行
        lockNewRowAfterSave(eventArgs);

        // Reset last, so the values written by the refresh and the locking above do not leave the
        // form marked as changed.
        getModel().setDataChanged(false);
    }

    /**
     * Disables the dimension text columns of rows saved as new, so their members can no longer be
     * edited.
     */
    private void lockNewRowAfterSave(BillSaveEventArgs eventArgs) {
        Map<String, Set<Long>> newRowIdsToLock = eventArgs.getNewRowIdsToLock();
        if(newRowIdsToLock==null||newRowIdsToLock.isEmpty()){
            return;
        }
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        entryTemplateConfig.forEach((entryKey,tempConfig)->{
            if(isMainEntry(entryKey)){
                String[] toLockKeys=new String[tempConfig.getDimKeysList().size()];
                int count=0;
                for(String baseKey:tempConfig.getDimKeysList()){
                    toLockKeys[count++]=getDimColTextKey(baseKey);
                }
                // New row ids are keyed by template number, not by entry key.
                Set<Long> newRowIds = newRowIdsToLock.get(tempConfig.getNumber());
                if(newRowIds==null||newRowIds.size()<=0){
                    // Returning from the lambda only skips this entry; the other entries are still
                    // processed.
                    return;
                }
                // The position in the entry collection is used as the page row index.
                int rowIndex=0;
                DynamicObjectCollection entryRows = getModel().getEntryEntity(entryKey);
                for(DynamicObject rowObj:entryRows){
                    Long rowId = (Long) rowObj.getLong("id");
                    if(newRowIds.contains(rowId)){
                        getView().setEnable(false,rowIndex,toLockKeys);
                    }
                    rowIndex++;
                }
            }
        });
    }

    /**
     * 更新拆分方案明细数据为保存后状态
     * @param filterRowIds 影响的行ids，为null 则更新所有行
     * @param filterEntryKeys 需要更新的分录，为null则更新所有明细
     */
    private void updatePreEntryAfterSave(Set<Long> filterRowIds,Set<String> filterEntryKeys) {
        // Property-change handling is off while values are written here and is turned back on at
        // the end of the method.
        setNeedDealPropchange(false);
        Map<String, EntryTemplateConfig> allMainTempConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        String splitEntryKey = null;
        for(Map.Entry<String, EntryTemplateConfig> entry:allMainTempConfig.entrySet()){
            String mainEntryKey = entry.getKey();
            if(isMainEntry(mainEntryKey)&&(filterEntryKeys==null||filterEntryKeys.contains(mainEntryKey))){
                splitEntryKey = getSplitEntryKey(mainEntryKey);
                EntryTemplateConfig mainEntryConfig = entry.getValue();
                EntryTemplateConfig splitEntryConfig=getSplitEntryConfig(splitEntryKey);
                DynamicObjectCollection rowObjs = getModel().getEntryEntity(splitEntryKey);

                DetailMembBillData sourceData = getSourceData(mainEntryKey);
                Map<String, String> splitSubKeyMap = mainEntryConfig.getSplitSubKeyMap();
                Map<String, Integer> columnIndex = mainEntryConfig.getColumnIndex();
                //拆分数据信息
                Map<Long, SplitRowData> preSplitRows = getOrCacheSplitRowInfo(null, mainEntryKey);
                // The index is advanced before the filter check, so it stays equal to the row's
                // position even when rows are skipped.
                int rowIndex=-1;
                IDataModel dataModel = getModel();
                // The suffix of the split entry key picks the matching status column, e.g.
                // "splitentryentity2" gives "2" and "s_splitstatus2".
                String seq=splitEntryKey.replace("splitentryentity","");
                StringBuilder sb=new StringBuilder();
                for(DynamicObject row:rowObjs){
                    rowIndex++;
                    Long rowId= (Long) row.getLong("id");
                    if(filterRowIds!=null&&!filterRowIds.contains(rowId)){
                        continue;
                    }
                    SplitRowData splitRowData = preSplitRows==null?null:preSplitRows.get(rowId);
                    String rowDimMembStr = ApplyBillPluginUitl.selectDimMembIdStr(sb,row, splitEntryConfig.getDimKeysList());
                    // Rows whose dimension members have no status in the source data are left
                    // unchanged.
                    RowDataStatus rowDataStatus = (RowDataStatus) sourceData.getDetailRowStatus().get(rowDimMembStr);
                    if(rowDataStatus!=null){
                        //重新计算拆分行各列数据
                        Object[] rowData = (Object[]) sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
                        boolean end = true;
                        //设置拆分后剩余金额
                        for(Map.Entry<String,String> splitSubKeyEntry:splitSubKeyMap.entrySet()){
                            String splitKey = splitSubKeyEntry.getKey();
                            String subDataKey = splitSubKeyEntry.getValue();
                            BigDecimal subVal = (BigDecimal) rowData[columnIndex.get(splitKey)];
                            // "end" stays true only if every remaining amount is non-null and
                            // numerically zero. compareTo treats 0.00 as zero, and null counts as
                            // not finished.
                            if(subVal==null||subVal.compareTo(BigDecimal.ZERO)!=0){
                                end=false;
                            }
                            // The split entry column is the source column with "h_" replaced by
                            // "s_", e.g. "h_amt" becomes "s_amt".
                            dataModel.setValue(subDataKey.replace("h_","s_"),subVal,rowIndex);
                        }
                        //设置拆分状态
                        String splitStatusKey = "s_splitstatus"+seq;
                        // All remaining amounts zero gives SPLITEND. Otherwise the status is
                        // SPLITING if saved split data exists for the row, else NOTSPLIT.
                        if(end){
                            dataModel.setValue(splitStatusKey,SplitStatus.SPLITEND.getName(),rowIndex);
                        }else{
                            boolean modified = splitRowData!=null&&splitRowData.getSplitedData()!=null&&!splitRowData.getSplitedData().getHadSaveData().isEmpty();
                            if(modified){
                                dataModel.setValue(splitStatusKey,SplitStatus.SPLITING.getName(),rowIndex);
                            }else{
                                dataModel.setValue(splitStatusKey,SplitStatus.NOTSPLIT.getName(),rowIndex);
                            }

                        }
                    }

                }
            }
        }

        setNeedDealPropchange(true);
    }

    @Override
    protected boolean fillFixedValue(String entryKey, int row) {
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * Builds one pre-submit entry per next-step row ordered by this bill's org, takes a batch of
     * bill numbers for them and opens the confirm form as a modal.
     */
    private void handleCreateNextSplitBill(){
        DecpBillData splitBillData = getOrCacheDecpBillData(null);
        DecpStepManager stepDatas = BgApplySplitUtil.getInstance().getStepDatasBySchemeId(splitBillData.getDecpSchemeId());
        int stepIndex = stepDatas.getStepIndex(splitBillData.getStepNumber());
        DecpStepData nextStepData = stepDatas.getStepDataByIndex(stepIndex+1);
        List<DecpRowData> rowDataList = nextStepData.getRowDataList();
        DynamicObject applySchemeObj = BusinessDataServiceHelper.loadSingleFromCache(splitBillData.getApplySchemeId(), "eb_rptscheme");
        DynamicObject bgDecomposeDy = BusinessDataServiceHelper.newDynamicObject("eb_bgdecompose");
        bgDecomposeDy.set("bgapplyscheme",applySchemeObj);

        List<PreSubmitSplitInfo> preSubmitSplitInfos = new ArrayList<>(16);
        for(DecpRowData rowData:rowDataList){
            // The order org id of this bill must be non-null.
            if(splitBillData.getOrderOrgId().equals(rowData.getOrderOrgId())){
                PreSubmitSplitInfo submitSplitInfo = new PreSubmitSplitInfo();
                submitSplitInfo.setSplitOrgId(rowData.getDecpOrgId());
                submitSplitInfo.setSplitUserIds(rowData.getChargePersonsId());
                submitSplitInfo.setOrderOrgId(rowData.getOrderOrgId());
                preSubmitSplitInfos.add(submitSplitInfo);
            }
        }
        if(preSubmitSplitInfos.size()>0){
            // One number is requested per entry, and the loop below assigns them by position.
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("eb_bgdecompose", bgDecomposeDy, null, preSubmitSplitInfos.size());
            for(int i=0;i<batchNumber.length;i++){
                preSubmitSplitInfos.get(i).setBillNumber(batchNumber[i]);
            }

            // The same Base64 string goes into the page cache, where createNextStepSplitBill reads
            // it back, and into the confirm form's parameters.
            String paramStr = SerializationUtils.serializeToBase64(preSubmitSplitInfos);
            getPageCache().put("SubmitSplitInfo",paramStr);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_submitsplitconfirm");
            formShowParameter.setCustomParam("SubmitSplitInfo",paramStr);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this,"handleCreateNextSplitBill"));
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 创建下一步拆分单据
     */
    private void createNextStepSplitBill(DecpBillData splitBillData){
        if(splitBillData.getNextStepNumber()==null){
            return;
        }
        DecpStepManager stepDatas = BgApplySplitUtil.getInstance().getStepDatasBySchemeId(splitBillData.getDecpSchemeId());
        int stepIndex = stepDatas.getStepIndex(splitBillData.getStepNumber());
        DecpStepData nextStepData = stepDatas.getStepDataByIndex(stepIndex+1);

        ApproveBill sourceBillObj = null;
        DynamicObject applySchemeObj = null;
        Long sourceBillId = splitBillData.getSourceBillId();
        // A null source bill id throws on unboxing, and zero aborts with an empty-message
        // exception.
        if(sourceBillId!=0){
            sourceBillObj = ApproveBillUtil.getInstance().getApproveBill(new QFilter("id","=",sourceBillId));
        }else{
            throw new KDBizException("");
        }

        // A zero scheme id leaves the scheme object null for the bills created below.
        if(splitBillData.getApplySchemeId()!=0){
            applySchemeObj = BusinessDataServiceHelper.loadSingleFromCache(splitBillData.getApplySchemeId(), "eb_rptscheme");
        }
        List<DynamicObject> bgDecomposeDys = new ArrayList<>(16);
        // Relies on the list that handleCreateNextSplitBill stored under "SubmitSplitInfo".
        String submitSplitInfo = getPageCache().get("SubmitSplitInfo");

        List<PreSubmitSplitInfo> submitSplitInfoList = (List<PreSubmitSplitInfo>) SerializationUtils.deSerializeFromBase64(submitSplitInfo);
        // The new bills get this bill's path plus "!", e.g. "P1" becomes "P1!".
        String splitPath = splitBillData.getDecpPath()+"!";
        StringBuilder newBillInfoStr=new StringBuilder();
        for(PreSubmitSplitInfo splitInfo:submitSplitInfoList){
            DynamicObject dynamicObject = BgApplySplitUtil.getInstance().createBgDecomposeBillNew(splitInfo.getBillNumber(),
                    nextStepData.getNumber(), splitBillData.getDecpSchemeId(),
                    splitInfo.getOrderOrgId(), splitInfo.getSplitOrgId(),
                    splitInfo.getSplitUserIds(), sourceBillObj,
                    applySchemeObj, false,splitPath);
            //设置前置单据
            dynamicObject.set("prebillid",splitBillData.getBillId());
            bgDecomposeDys.add(dynamicObject);
        }

        if(!bgDecomposeDys.isEmpty()){
            //判断拆分单据是否重复，重复时抛出异常
            String checkResult = BgApplySplitUtil.getInstance().checkCreateBillsRepeat(bgDecomposeDys,getModelId());
            if(StringUtils.isNotEmpty(checkResult)){
                throw new KDBizException(checkResult);
            }
            SaveServiceHelper.save(bgDecomposeDys.toArray(new DynamicObject[0]));
            // Ids are read after the save; the log text looks like "(101-B001)(102-B002)".
            bgDecomposeDys.forEach(billObj->newBillInfoStr.append('(').append(billObj.getLong("id")).append('-').append(billObj.getString("billnumber")).append(')'));
        }

        // The log is written even when no bill was created, with empty detail.
        CommonServiceHelper.handleLog(getLog(),"SubmitSplitBill:"+getBillNumber(),newBillInfoStr.toString());
        return;
    }

    /**
     * setNewRowStatus runs last, so its enable and lock settings for new rows override those made
     * by the earlier steps.
     */
    @Override
    protected void afterOpenChildRow(String entityKey, List<RowInfo> insertRowsInfo) {
        super.afterOpenChildRow(entityKey, insertRowsInfo);
        //存在拆分数据的行初始把数据平铺出来
        setPreSplitDataInfo(insertRowsInfo, entityKey);
        //已拆分行互斥时锁住对应的行
        lockRowByMutexSplitedRow(entityKey,insertRowsInfo);
        lockSplitColumn(entityKey, insertRowsInfo);
        setSplitedColumnSign(entityKey,insertRowsInfo);
        setNewRowStatus(entityKey,insertRowsInfo);
    }

    /**
     * New rows of another split row get a row lock. New rows of the current split row get their
     * dimension columns unlocked if newly created and their modify columns locked if they carry
     * dimension members. All new rows get a grey background.
     */
    private void setNewRowStatus(String entityKey, List<RowInfo> insertRowsInfo) {
        EntryTemplateConfig tempConfig = getTempConfig(entityKey);
        String[] toUnLockKeys=new String[tempConfig.getDimKeysList().size()];
        int count=0;
        for(String baseKey:tempConfig.getDimKeysList()){
            toUnLockKeys[count++]=getDimColTextKey(baseKey);
        }
        String[] modifyKeys = CommonServiceHelper.changeStringArrays(tempConfig.getModifKeys());
        Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
        List<Integer> toSignIndexs=new ArrayList<>(16);
        List<Integer> toLockIndexs=new ArrayList<>(16);
        Long currentSplitRowId = getCurrentSplitRowId(entityKey);
        for(RowInfo rowInfo:insertRowsInfo){
            NewRowInfo newRowInfo = allNewRowInfo.get(rowInfo.getRowId());
            if(newRowInfo!=null){
                // The pre-split row id of every new-row entry must be non-null.
                if(!newRowInfo.getPreSplitRowId().equals(currentSplitRowId)){
                    toLockIndexs.add(rowInfo.getIndexOnPage());
                }else{
                    //如果是新增行对应的拆分行，且是新建的数据需要解除维度列的锁定
                    if(newRowInfo.getStatus()==NewRowStatusEnum.NEW){
                        getView().setEnable(true,rowInfo.getIndexOnPage(),toUnLockKeys);
                    }
                    //关联影响的行不能编辑修改列
                    if(newRowInfo.getRowDimMembIds()!=null){
                        getView().setEnable(false,rowInfo.getIndexOnPage(),modifyKeys);
                    }
                }
                toSignIndexs.add(rowInfo.getIndexOnPage());
            }
        }
        if(toSignIndexs.size()>0){
            EntryGrid entryGrid = (EntryGrid)getControl(entityKey);
            if(toLockIndexs.size()>0){
                entryGrid.setRowLock(true,CommonServiceHelper.changeIntArrays(toLockIndexs));
            }
            entryGrid.setRowBackcolor("#f2f2f2",CommonServiceHelper.changeIntArrays(toSignIndexs));
        }
    }

    /**
     * A row counts as new only if its id is in the cached new-row map.
     */
    @Override
    protected boolean isNewRow(DynamicObject rowObj) {
        Long rowId= (Long) rowObj.getLong("id");
        return isNewRow(rowId);
    }

    private boolean isNewRow(Long rowId) {
        Map<Long, NewRowInfo> allNewRowIds = getOrCacheAllNewRowInfo(null);
        return allNewRowIds.containsKey(rowId);
    }

    /**
     * 设置已拆分列的单元格样式
     * @param insertRowsInfo 行基本信息
     */
    private void setSplitedColumnSign(String entityKey, List<RowInfo> insertRowsInfo) {
        Map<Long, Map<Long, Set<String>>> splitededColumn = getOrCacheSplitedRowColKeys(null,entityKey);
        // The current split row data must be non-null, because it is used before the null check
        // below.
        SplitRowData splitRowData = getCurrentSplitRowData(entityKey);
        splitRowData.getCurrentFocusSplitDim();
        if(splitededColumn==null){
            return;
        }
        // Reused for every row and cleared after each one, so keys do not carry over to the next
        // row. The set styles each column once even if several entries list it.
        Set<String> toSignKeys = new HashSet<>(16);
        List<CellStyle> cellStyleList=new ArrayList<>(insertRowsInfo.size());
        BgApplyBillUtils bgApplyBillUtils = BgApplyBillUtils.getInstance();
        for(RowInfo row:insertRowsInfo){
            Long rowId = row.getRowId();
            Map<Long, Set<String>> splitedKeys = splitededColumn.get(rowId);
            if(splitedKeys!=null){
                splitedKeys.values().forEach(keys->toSignKeys.addAll(keys));
            }

            for(String key:toSignKeys){
                CellStyle cellStyle = bgApplyBillUtils.createCellStype(key, row.getIndexOnPage());
                cellStyleList.add(cellStyle);
            }
            toSignKeys.clear();
        }
        if(cellStyleList.size()>0){
            EntryGrid entryGrid = (EntryGrid)getView().getControl(entityKey);
            entryGrid.setCellStyle(cellStyleList);
        }
    }

    /**
     * 锁住已拆分行影响的行
     * @param mainEntryKey 主分录
     * @param insertRowsInfo 行信息
     */
    private void lockRowByMutexSplitedRow(String mainEntryKey, List<RowInfo> insertRowsInfo) {
        Map<Long, Map<String, Integer>> mutexMembNums = getOrCacheMutexMembNums(null, mainEntryKey);
        if(mutexMembNums.size()>0&&insertRowsInfo.size()>0){
            SplitRowData currentSplitRowData = getCurrentSplitRowData(mainEntryKey);
            String currentSplitDim = currentSplitRowData.getCurrentSplitDim();
            ApplyBillEntityData currentNodeData = getCurrentNodeData(mainEntryKey);
            Map<Long, List<RowInfo>> firstRowMap = getFirstLevelRowId(currentNodeData,currentSplitDim,insertRowsInfo);
            List<Integer> toLockRowIndexs =new ArrayList<>(16);
            for(Map.Entry<Long, List<RowInfo>> entry:firstRowMap.entrySet()){
                Long firstLevelRowId = entry.getKey();
                List<RowInfo> childRows = entry.getValue();
                //该行下的已拆分行
                Map<String, Integer> membCount = mutexMembNums.get(firstLevelRowId);
                if(membCount==null||membCount.size()<=0){
                    continue;
                }
                for(RowInfo rowInfo:childRows){
                    EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(rowInfo.getIndexOnCache(), currentSplitDim);
                    if(membCount.containsKey(cellBaseData.getNumber())){
                        toLockRowIndexs.add(rowInfo.getIndexOnPage());
                    }
                }
            }
            if(toLockRowIndexs.size()>0){
                EntryTemplateConfig tempConfig = getTempConfig(mainEntryKey);
                // Only the split columns are disabled, not the whole row.
                String[] toLockKeys = tempConfig.getSplitSubKeyMap().keySet().toArray(new String[]{});
                for(int index:toLockRowIndexs){
                    getView().setEnable(false,index,toLockKeys);
                }
            }
        }
    }

    /**
     * @param currentNodeData 当前树节点
     * @param currentDimCol 当前拆分列
     * @param insertRowsInfo 行信息
     * @return 第一层行id
     */
  private Map<Long,List<RowInfo>> getFirstLevelRowId(ApplyBillEntityData currentNodeData,String currentDimCol,List<RowInfo> insertRowsInfo){
        Long rowId=null;
        Map<Long,List<RowInfo>> result=new HashMap<>(16);
        List<RowInfo> childRows=null;
      List<EntityCellBaseData> listDataOfColumn = currentNodeData.getListDataOfColumn(currentDimCol);
      for(int i=insertRowsInfo.size()-1;i>=0;i--){
          RowInfo rowInfo = insertRowsInfo.get(i);
          int indexOnCache = rowInfo.getIndexOnCache();
          EntityCellBaseData cellBaseData = listDataOfColumn.get(indexOnCache);
          if(childRows==null){
              childRows=new ArrayList<>(16);
          }
            if(cellBaseData.getLevel()==1){
                rowId =currentNodeData.getRowIbByIndex(indexOnCache);
                result.put(rowId,childRows);
                childRows=null;
            }else{
                childRows.add(rowInfo);
            }
        }
      // This happens only when no inserted row is at level 1; the parent is then searched upward
      // from the first inserted row's cache index.
      if(result.isEmpty()&&childRows!=null){
          //存在情况：没有到第一层就到最顶层了
          int beginIndex = insertRowsInfo.get(0).getIndexOnCache();
          // May be null when no level-1 row exists, and null then becomes the map key.
          Long firstLevelRowId = getFirstLevelRowId(currentNodeData, currentDimCol, beginIndex);
          result.put(firstLevelRowId, childRows);
      }
    return result;
  }

    /**
     * 获取子行对应的第一层的行ID
     * @param currentNodeData 当前树节点
     * @param currentDimCol 当前拆分列
     * @param beginIndex 起点位置
     * @return 第一层行id，未找到时为null
     */
  private Long getFirstLevelRowId(ApplyBillEntityData currentNodeData,String currentDimCol,int beginIndex){
        Long rowId=null;
        List<EntityCellBaseData> listDataOfColumn = currentNodeData.getListDataOfColumn(currentDimCol);


      for(int index=beginIndex;index>=0;index--){
          EntityCellBaseData cellBaseData = listDataOfColumn.get(index);
          if(cellBaseData.getLevel()==1){
             rowId =currentNodeData.getRowIbByIndex(index);
             break;
          }
      }
      return rowId;
    }
  
  /**
   * 为插入的行设置分解前数据
   */
  private void setPreSplitDataInfo(List<RowInfo> insertRowsInfo, String entityKey) {
    // Only rows whose source status exists and is not a detail row are filled. Each split column's
    // source value is copied into its pre-split column on the page row.
    EntryTemplateConfig tempConfig = getTempConfig(entityKey);
    DetailMembBillData detailMembBillData = getSourceData(entityKey);
    ApplyBillEntityData entityData = getCurrentNodeData(entityKey);
    ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
    IDataModel dataModel = this.getModel();
    for (RowInfo rowInfo : insertRowsInfo) {
      String rowDimMembIdStr = billAggHelper.getRowDimMembIdStr(entityData, rowInfo.getIndexOnCache(),
          tempConfig.getDimKeysList());
      RowDataStatus rowDataStatus = detailMembBillData.getDetailRowStatus().get(rowDimMembIdStr);
      if(rowDataStatus != null && !rowDataStatus.isDetail()) {
        Object[] rowData = detailMembBillData.getAllRowData().get(rowDataStatus.getRowIndex());
        Map<String, String> splitSubKeyMap = tempConfig.getSplitSubKeyMap();
        splitSubKeyMap.forEach((splitCol, preSplitCol) -> {
          dataModel.setValue(preSplitCol, rowData[tempConfig.getColumnIndex().get(splitCol)], rowInfo.getIndexOnPage());
        });
      }
    }
  }

  
  /**
   * With a null map this only reads: the field first, then the page cache under "MutexMembNums_"
   * plus the entry key, else a new empty map. A non-null map is stored in both places. The page
   * cache copy is what survives between requests.
   */
  private Map<Long, Map<String, Integer>> getOrCacheMutexMembNums(Map<Long, Map<String, Integer>> mutexMemb,
      String mainEntryKey) {
    if(mutexSplitRowMembNums == null) {
      mutexSplitRowMembNums = new HashMap<>(16);
    }
    if (mutexMemb == null) {
      mutexMemb = mutexSplitRowMembNums.get(mainEntryKey);
      if(mutexMemb == null) {
        String cacheStr = getPageCache().get("MutexMembNums_" + mainEntryKey);
        if(StringUtils.isNotEmpty(cacheStr)) {
          mutexMemb = SerializationUtils.deSerializeFromBase64(cacheStr);
        } else {
          mutexMemb = new HashMap<>(16);
        }
        mutexSplitRowMembNums.put(mainEntryKey, mutexMemb);
      }
    } else{
      mutexSplitRowMembNums.put(mainEntryKey, mutexMemb);
      getPageCache().put("MutexMembNums_" + mainEntryKey, SerializationUtils.serializeToBase64(mutexMemb));
    }
    return mutexMemb;
  }

  /**
   * Counts, for each parent split row, how often each ancestor member number occurs among rows
   * already split on the current dimension. Gives an empty map when no dimension is being split,
   * when the current dimension equals the previous one, or when nothing is split yet.
   */
  private Map<Long, Map<String, Integer>> selectMutexMembOnDim(String mainEntryKey, SplitRowData splitRowData,
      Long currentSplitRowId) {
    Map<Long, Map<String, Integer>> result = new HashMap<>(16);
    Map<String, Map<Long, SplitedDataInfo>> splitedRows = splitRowData.getSplitedRows();
    String currentSplitDim = splitRowData.getCurrentSplitDim();
    String preSplitDim = splitRowData.getPreSplitDim(currentSplitDim);
    
    if (currentSplitDim != null && !currentSplitDim.equals(preSplitDim) && splitedRows != null) {
      //获取当前分解数据 
      Map<Long, SplitedDataInfo> splitedDataInfoMap = splitedRows.get(currentSplitDim);
      if (splitedDataInfoMap != null) {
        //获取上一步分解数据
        Map<Long, SplitedDataInfo> preSplitedDataInfoMap = getPreSplitRowData(splitRowData, currentSplitRowId,
            preSplitDim);
        //获取当前分解列对应的维度编码
        ApplyBillEntityData currentNodeData = getCurrentNodeData(mainEntryKey);
        EntryTemplateConfig tempConfig = getTempConfig(mainEntryKey);
        String currentDimNum = tempConfig.selectColumnMapDimNum().get(currentSplitDim);
        //父行的维度成员信息
        Map<Long, Map<String, DimMember>> parentRowDimMembMap = getEntryParentRowDimMembMap(
            preSplitedDataInfoMap.keySet(), currentNodeData, tempConfig);
        DetailMembBillData sourceData = getSourceData(mainEntryKey);
        ApplyBillAggHelper billAggHelper = new ApplyBillAggHelper();
        //当前分解维度的viewId
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(tempConfig.getDatasetId());
        Long viewId = viewsByDataSet.get(currentDimNum);
        int dimColIndex = tempConfig.getColumnIndex().get(currentSplitDim);
        Set<String> splitKeys = tempConfig.getSplitSubKeyMap().keySet();
        for (Long splitRowId : preSplitedDataInfoMap.keySet()) {
          Map<String, DimMember> dimMemberMap = parentRowDimMembMap.get(splitRowId);
          if (dimMemberMap != null) {
            // A parent with known dimension members gets an entry even when no row matches, so its
            // map can be empty.
            Map<String, Integer> numberCount = result.computeIfAbsent(splitRowId, key -> new HashMap<>(16));
            Map<String, String> members = dimMemberMap.entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue().getNumber()));
            //维度外的维度的所有明细成员
            Map<String, Set<Long>> detailChildMemb = billAggHelper.getDetailChildMemb(members, modelCacheHelper,
                viewsByDataSet, tempConfig);
            // Every source row is scanned once per parent split row, so the cost grows with
            // parents times rows.
            for (Object[] rowData : sourceData.getAllRowData()) {
              Long rowId = billAggHelper.getRowId(rowData);
              SplitedDataInfo splitedDataInfo = splitedDataInfoMap.get(rowId);
              // Only rows split on this dimension that changed a split column and are not new rows
              // are counted.
              if(splitedDataInfo != null 
                  && !noChangeSplitData(splitedDataInfo, splitKeys)
                  && !isNewRow(rowId)) {
                boolean match = billAggHelper.matchChildRow(tempConfig.getDimKeysList(), tempConfig.getColumnIndex(), detailChildMemb, rowData);
                if(match) {
                  Long membId = (Long) rowData[dimColIndex];
                  Member member = modelCacheHelper.getMember(currentDimNum, viewId, membId);
                  // The long number lists the member's ancestors joined by "!", ending with the
                  // member's own number. For "A!B!C" with number "C", A and B each get one more
                  // count and C is skipped.
                  String[] parentNums = member.getLongNumber().split("!");
                    for (String num : parentNums) {
                      if (!member.getNumber().equals(num)) {
                          Integer count = numberCount.computeIfAbsent(num, n -> 0);
                          numberCount.put(num, count + 1);
                      }
                  }
                }
              }
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * On the first split step there is no previous dimension, so the current split row is its own
   * single parent. This never returns null.
   */
  private Map<Long, SplitedDataInfo> getPreSplitRowData(SplitRowData splitRowData, Long currentSplitRowId,
      String preSplitDim) {
    Map<Long, SplitedDataInfo> preSplitedDataInfoMap;
    if (preSplitDim == null) {
      preSplitedDataInfoMap = new HashMap<>(16);
      preSplitedDataInfoMap.put(currentSplitRowId, splitRowData.getSplitedData());
    } else {
      preSplitedDataInfoMap = splitRowData.getSplitedRows().get(preSplitDim);
    }
    if (preSplitedDataInfoMap == null) {
      preSplitedDataInfoMap = new HashMap<>(16);
    }
    return preSplitedDataInfoMap;
  }
  
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String backKey = closedCallBackEvent.getActionId();
    switch (backKey) {
    case "handleCreateNextSplitBill":
      String returnData = (String) closedCallBackEvent.getReturnData();
      // Only a returned value of "confirm" goes on to submit the cached bill data.
      if(StringUtils.isNotEmpty(returnData) && returnData.equals("confirm")) {
        finishSubmit(getOrCacheDecpBillData(null));
      }
      break;

    case "splitDimSeting":
      dealPreDimSetBack(closedCallBackEvent);
      break;
    default:
      break;
    }
  }

  private void dealPreDimSetBack(ClosedCallBackEvent closedCallBackEvent) {
    String returnData = (String) closedCallBackEvent.getReturnData();
    if (StringUtils.isNotEmpty(returnData)) {
      String currentEntityKey = getCurrentEntityKey();
      String splitEntryKey = getSplitEntryKey(currentEntityKey);
      IDataModel model = this.getModel();
      int currentRowIndex = model.getEntryCurrentRowIndex(splitEntryKey);
      Map<Long, SplitRowData> splitRowDataMap = getOrCacheSplitRowInfo(null, currentEntityKey);
      Long currentSplitRowId = getCurrentSplitRowId(currentEntityKey);
      SplitRowData splitRowData = splitRowDataMap.get(currentSplitRowId);
      List<DimensionColumnObj> newSetting = SerializationUtils.fromJsonStringToList(returnData, DimensionColumnObj.class);
      StringBuilder sb = new StringBuilder();
      List<String> splitDimList = new ArrayList<>(16);
      for(DimensionColumnObj dimcol : newSetting) {
        sb.append(dimcol.getColName()).append(',');
        splitDimList.add(dimcol.getColKey());
      }
      // Drops the trailing comma, which assumes the returned setting holds at least one column.
      sb.deleteCharAt(sb.length()-1);
      // Property-change handling is switched off while this value is set by code, then switched
      // back on.
      setNeedDealPropchange(false);
      // The field key comes from the split entry key minus "splitentryentity"; for example
      // "splitentryentity1" gives "s_splitdims1".
      getModel().setValue("s_splitdims" + splitEntryKey.replace("splitentryentity", ""), sb.toString(), currentRowIndex);
      setNeedDealPropchange(true);
      splitRowData.setNotDetailDimColumn(splitDimList);
      // The changed split row data is handed back to getOrCacheSplitRowInfo, in the same way null
      // is passed above to read it.
      getOrCacheSplitRowInfo(splitRowDataMap, currentEntityKey);
    }
  }
  
  /**
   * Takes the mutex lock check before opening the OLAP transaction. Any Throwable marks a rollback
   * and is rethrown. The split-end status and the success message only follow after the
   * transaction closes without an error.
   */
  public void finishSubmit(DecpBillData decpBillData) {
    checkMutexLockB4Op();
    try (OlapTXHandle tx = OlapTX.required("finishSubmit")) {
      try {
        createNextStepSplitBill(decpBillData);
        // false means a normal submit, so the values are not turned as they are for a rollback.
        Map<String, List<AuditRecordObj>> toSaveOlap = select4SaveOlapData(false);   
        BillSaveEventArgs eventArgs = new BillSaveEventArgs();
        eventArgs.setBlendedSaveOlap(true);
        eventArgs.setAllChangeRecord(toSaveOlap);
        saveAllTemplateDataToOlap(eventArgs);
        handleLogToSaveOlapData(toSaveOlap);
      } catch (Throwable e) {
        tx.markRollback();
        throw e;
      }
    } 
  
    afterSubmitSplit(decpBillData);
  }

  private void handleLogToSaveOlapData(Map<String, List<AuditRecordObj>> toSaveOlap) {
    String sign = "LogToSaveOlapData-" + getBillNumber();
    Set<String> logSignsFromForm = getLogSignsFromForm();
    if (logSignsFromForm.contains(sign)) {
      CommonServiceHelper.handleLog(getLog(), sign, SerializationUtils.toJsonString(toSaveOlap));
    }
  }

  private void afterSubmitSplit(DecpBillData decpBillData) {
    //更新修改信息
    updateModifyInfo();
    
    //保存单据状态 splitend
    BgApplySplitUtil.getInstance().saveBillEditInfo(decpBillData.getBillId(), SplitStatus.SPLITEND);
    decpBillData.setSplited(true);
    getModel().setDataChanged(false);
    getOrCacheDecpBillData(decpBillData);
    //按已提交状态更新界面
    updateFormBySubmitStatus(true);
    getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin"));
  }
  
  private  Map<String, List<AuditRecordObj>> select4SaveOlapData(boolean isRollBack) {
    Map<String, Map<Long, SplitRowData>> splitRowDataMap = getAllSplitRowInfo(true);
    Map<String, List<AuditRecordObj>> allToSaveOlapDatas = new HashMap<>(16);
    splitRowDataMap.forEach((entryKey, preSplitRows) -> {
      List<AuditRecordObj> toSaveOlapDatas = new ArrayList<>(16);
      EntryTemplateConfig tempConfig = getTempConfig(entryKey);
      DetailMembBillData sourceData = getSourceData(entryKey);
      Set<String> modifKeys = tempConfig.getModifKeys();
      // Set up before the per-row pass, which looks up source rows by row id.
      sourceData.initRowStatusByRowId();
      Map<Long, List<SplitedDataInfo>> splitRowDataMapRowId = changeSplitRowData(preSplitRows);
      splitRowDataMapRowId.forEach((rowId, splitedRowDataList) -> {
        Map<String, Object> allModifSplitData = selectAllModifSplitData(splitedRowDataList, modifKeys, true, isRollBack);
        if(isRollBack) {
          turnVal(allModifSplitData);
        }
        //逐行收集需保存到olap的修改数据
        select4SaveOlapData(tempConfig, allModifSplitData, rowId, toSaveOlapDatas, sourceData);
      });
      // Entries whose rows produced no changes are left out of the result.
      if(toSaveOlapDatas.size() > 0) {
        allToSaveOlapDatas.put(entryKey, toSaveOlapDatas);
      }
    });
    return allToSaveOlapDatas;
  }

  private void select4SaveOlapData(EntryTemplateConfig tempConfig, Map<String, Object> modifiedDatas,
      Long rowId, 
      List<AuditRecordObj> toSaveOlapDatas, DetailMembBillData sourceData) {
    BgApplyBillUtils applyBillUtils = BgApplyBillUtils.getInstance();
    AuditRecordObj recordObj = new AuditRecordObj();
    List<AdjustRecordColInfo> changeDataInfos = recordObj.getChangeDataInfos();
    Map<Long, RowDataStatus> sourceDataRow = sourceData.getSourceDataRowStatus();
    Set<String> modifKeys = tempConfig.getModifKeys();
    Set<String> currencyColumnKeys = tempConfig.getCurrencyColumnKeys();
    BigDecimal unitData = getUnitData(tempConfig.getUnit());
    for(String colKey : modifKeys) {
      Object val = modifiedDatas.get(colKey);
      // compareTo is used so a zero with any scale, such as 0.00, counts as no change and is not
      // written.
      if(val == null
          || (val instanceof BigDecimal
              && BigDecimal.ZERO.compareTo((BigDecimal) val) == 0)) {
        continue;
      }
      if(currencyColumnKeys.contains(colKey) && val instanceof BigDecimal) {
        //对列数据单位转换
        val = changeValByUnit(val, unitData);
      }
      AdjustRecordColInfo recordColInfo = new AdjustRecordColInfo();
      recordColInfo.setAdjust(val);
      recordColInfo.setKey(colKey);
      changeDataInfos.add(recordColInfo);
    }
    // A record is only added when at least one column has a change. If the row id has no source
    // status, the record is still added, just without a dimension group or detail flag.
    if(changeDataInfos.size() > 0) {
      recordObj.setDataSetId(tempConfig.getDatasetId());
      recordObj.setTemplateId(tempConfig.getTemplateID());
      RowDataStatus rowDataStatus = sourceDataRow.get(rowId);
      if (rowDataStatus != null) {
        Object[] rowVals = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
        Map<String, Long> rowDimGroup = applyBillUtils.getDimMembList(tempConfig.getDimKeysList(),
            tempConfig.selectColumnMapDimNum(), rowVals, tempConfig.getColumnIndex());
        recordObj.setRowDimGroup(rowDimGroup);
        recordObj.setDetail(rowDataStatus.isDetail());  
        recordObj.setNew(false);
      }
      toSaveOlapDatas.add(recordObj);
    }
  }



  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String key = evt.getItemKey();
    switch (key) {
    case "nextstep":
      handleNextStep();
      break;
    case "prestep":
      handlePreStep();
      break;
    case "autosplit":
      handleAutoSplit();
      break;
    case "unsubmitsplit":
      handleUnSubmit();
      break;
    case "addnewrow":
      addNewRow();
      break;
    case "delnewrow":
      handleDelNewRow();
      break;
    case "rollbackall":
      // Only asks for confirmation here. The rollback runs when the "rollBackAll" confirmation
      // returns.
      getView().showConfirm(ResManager.loadKDString("确认清除所有已修改的数据？", "BgApplySplitBillPlugin_26", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("rollBackAll", this));
      break;
    // "savesplit" does nothing extra in this handler.
    case "savesplit":
    default:
      break;
    }
  }

  /**
   * Deletion only goes ahead when every selected row is a new row added under the current split
   * row, and the focused dimension is the one being split. Any failing row stops the whole action.
   * The deletion itself happens after the "delNewRow" confirmation.
   */
  private void handleDelNewRow() {
    String currentEntityKey = getCurrentEntityKey();
    EntryGrid entryGrid = (EntryGrid)this.getControl(currentEntityKey);
    int[] selectRows = entryGrid.getSelectRows();
    if(selectRows.length == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的新增行。", "BgApplySplitBillPlugin_27", "epm-eb-formplugin"));
      return;
    }
    DynamicObjectCollection rows = this.getModel().getEntryEntity(currentEntityKey);
    Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
    Long currentSplitRowId = getCurrentSplitRowId(currentEntityKey);

    for(int index: selectRows) {
      DynamicObject rowObj = rows.get(index);
      Long rowId = rowObj.getLong("id");
      NewRowInfo newRowInfo = allNewRowInfo.get(rowId);
      if(newRowInfo == null) {
        this.getView().showTipNotification(ResManager.loadKDString("只允许删除新增的行。", "BgApplySplitBillPlugin_28", "epm-eb-formplugin"));
        return ;
      }
      if(!currentSplitRowId.equals(newRowInfo.getPreSplitRowId())) {
        this.getView().showTipNotification(ResManager.loadKDString("只允许删除在当前分解行下新增的行。", "BgApplySplitBillPlugin_29", "epm-eb-formplugin"));
        return ;
      }
    }
    String splitDimKey = getOrCacheCurrentSplitDimKeys(null).get(currentEntityKey);
    String focusDimKey = getOrCacheCurrentFocusDimKeys(null).get(currentEntityKey);
    // When no split dimension is cached for this entry, the focus dimension is not checked.
    if(splitDimKey != null && !splitDimKey.equals(focusDimKey)) {
      this.getView().showTipNotification(ResManager.loadKDString("当前选择维度不是待分解维度，不允许删除行。", "BgApplySplitBillPlugin_30", "epm-eb-formplugin"));
      return;
    }
    this.getView().showConfirm(ResManager.loadResFormat("确认删除选中的%1行?", "BgApplySplitBillPlugin_31", "epm-eb-formplugin", selectRows.length), MessageBoxOptions.YesNo, new ConfirmCallBackListener("delNewRow", this));
  }

    /**
     * 删除选中的新增行
     */
    private void delNewRow() {
        String currentEntityKey = getCurrentEntityKey();
        EntryGrid entryGrid = this.getControl(currentEntityKey);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection rows = this.getModel().getEntryEntity(currentEntityKey);
        Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
        Long currentSplitRowId = getCurrentSplitRowId(currentEntityKey);
        DetailMembBillData sourceData = getSourceData(currentEntityKey);
        EntryTemplateConfig tempConfig = getTempConfig(currentEntityKey);
        // Property-change handling stays off while values are written back. It is switched on
        // again before the cache cleanup and toggled again around the update of the previous split
        // row.
        setNeedDealPropchange(false);
        List<Integer> deledIndexsOnSource = new ArrayList<>(selectRows.length);
        Set<Long> deledRowIds = new HashSet<>(16);
        for (int index : selectRows) {
            DynamicObject rowObj = rows.get(index);
            Long rowId = rowObj.getLong("id");
            deledRowIds.add(rowId);
            // Every selected row must be tracked in the new-row map, or getStatus below throws a
            // NullPointerException.
            NewRowInfo newRowInfo = allNewRowInfo.get(rowId);
            // A row with EDIT status stays in the new-row map flagged DELETED. Any other status,
            // such as NEW from addNewRow, is dropped from the map outright.
            if (newRowInfo.getStatus() == NewRowStatusEnum.EDIT) {
                newRowInfo.setStatus(NewRowStatusEnum.DELETED);
            } else {
                allNewRowInfo.remove(rowId);
            }
            // Rows made by addNewRow carry a non-null, empty member map, so they skip this block.
            // Only rows with a null map give their values back to the parent and clear their
            // source row.
            if (newRowInfo.getRowDimMembIds() == null) {
                // 将删除行的值加回父行，并把源数据中的汇总列清零
                addBackValToParentRow(tempConfig, currentEntityKey, sourceData, rowId, newRowInfo.getRefLevelOneSplitRowId());
                String rowDimMembIdStr = ApplyBillAggHelper.getInstance().getRowDimMembIdStr(rowObj, tempConfig.getDimKeysList());
                RowDataStatus row = (RowDataStatus) sourceData.getDetailRowStatus().get(rowDimMembIdStr);
                Object[] objects = (Object[]) sourceData.getAllRowData().get(row.getRowIndex());
                for (String key : tempConfig.getAggKeys()) {
                    // Every aggregate key must have an entry in the column index map, or unboxing
                    // the lookup throws.
                    int colIndex = (Integer) tempConfig.getColumnIndex().get(key);
                    objects[colIndex] = getZero();
                }
                // Source row indexes are collected so that cleanNewRowInfoAfterRoll runs once for
                // all removed rows.
                deledIndexsOnSource.add(row.getRowIndex());
                List<RowInfo> udpatedRowInfos = updateAggDataToForm(currentEntityKey, tempConfig.getAggKeys(), null, index, AggTypeEnum.ROWPARENTS);
                List<Integer> rowIndexs = udpatedRowInfos.stream().map(rowInfo -> rowInfo.getIndexOnPage()).collect(Collectors.toList());
                updateLevelOneSplitRow(tempConfig, sourceData, newRowInfo.getRefLevelOneSplitRowId(), currentEntityKey);
                updateRowsRelationValues(rowIndexs, tempConfig);
            }
        }
        setNeedDealPropchange(true);
        // Node cache rows are removed by id after the loop, so the index-based work inside it
        // still sees the full cache.
        if (!deledRowIds.isEmpty()) {
            ApplyBillEntityData currentNodeData = getCurrentNodeData(currentEntityKey);
            currentNodeData.removeRowDataByRowIds(deledRowIds);
        }
        if (!deledIndexsOnSource.isEmpty()) {
            cleanNewRowInfoAfterRoll(deledIndexsOnSource, sourceData, tempConfig);
            cacheNewRowInfo();
        }
        setNeedDealPropchange(false);
        updatePreSplitEntryRow(tempConfig.getSplitSubKeyMap().keySet(), currentSplitRowId, currentEntityKey);
        setNeedDealPropchange(true);
        // Page rows are removed only after the loop, because selectRows holds page indexes taken
        // before any deletion and is used for row lookup and aggregation above.
        this.getModel().deleteEntryRows(currentEntityKey, selectRows);
        // The map read at the start was changed in place and is stored back here.
        getOrCacheAllNewRowInfo(allNewRowInfo);
        cacheSourceData(currentEntityKey);
        cacheBillEntryNodeData(currentEntityKey);
        Map<Long, SplitRowData> splitRowDataMap = getOrCacheSplitRowInfo(null, currentEntityKey);
        getOrCacheSplitRowInfo(splitRowDataMap, currentEntityKey);
    }

    /**
     * 添加新行
     * 在所属的一级分解行下新增二级行
     */
    private void addNewRow() {
        String currentEntityKey = getCurrentEntityKey();
        EntryGrid entryGrid = this.getControl(currentEntityKey);
        int focusRow = entryGrid.getEntryState().getFocusRow();
        if (focusRow < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择相应的分解行。", "BgApplySplitBillPlugin_32",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        String splitDimKey = getOrCacheCurrentSplitDimKeys(null).get(currentEntityKey);
        String focusDimKey = getOrCacheCurrentFocusDimKeys(null).get(currentEntityKey);
        // When no split dimension is cached for this entry, the dimension check is skipped.
        if (splitDimKey != null && !splitDimKey.equals(focusDimKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择维度不是待分解维度，不允许新增行。", "BgApplySplitBillPlugin_33",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        DynamicObjectCollection rows = this.getModel().getEntryEntity(currentEntityKey);
        int refSplitRowIndex = -1;
        int nextSplitRowIndex = rows.size();
        Long refSplitRowId = null;
        Long nextSplitRowId = null;

        String levelColKey = getLevelColKey(currentEntityKey);

        // 向上找到所属的一级行
        for (int index = focusRow; index >= 0; index--) {
            DynamicObject rowObj = rows.get(index);
            int level = rowObj.getInt(levelColKey);
            if (level == 1) {
                refSplitRowIndex = index;
                refSplitRowId = rowObj.getLong("id");
                break;
            }
        }

        // 下一个一级行
        for (int index = focusRow + 1; index < rows.size(); index++) {
            DynamicObject rowObj = rows.get(index);
            int level = rowObj.getInt(levelColKey);
            if (level == 1) {
                nextSplitRowIndex = index;
                nextSplitRowId = rowObj.getLong("id");
                break;
            }
        }

        // With no level-one row at or above the focus, nothing is added.
        if (refSplitRowId == null) {
            return;
        }

        ApplyBillEntityData currentNodeData = getCurrentNodeData(currentEntityKey);
        int refSplitRowIndexOnCache = currentNodeData.getRowIndexByRowId(refSplitRowId);
        EntityCellBaseData parentMembCell = currentNodeData.getCellBaseData(refSplitRowIndexOnCache, splitDimKey);
        // Clicking the split dimension cell of a closed group changes the page rows. The
        // collection is re-read, and the next level-one row is searched again starting from the
        // parent row.
        if (parentMembCell.getGroupStatus() == CellGroupStatusEnum.CLOSE) {
            entryGrid.clickCell(getDimColTextKey(splitDimKey), focusRow);

            rows = this.getModel().getDataEntity(true).getDynamicObjectCollection(currentEntityKey);
            nextSplitRowIndex = rows.size();
            // 下一个一级行
            for (int index = refSplitRowIndex + 1; index < rows.size(); index++) {
                DynamicObject rowObj = rows.get(index);
                int level = rowObj.getInt(levelColKey);
                if (level == 1) {
                    nextSplitRowId = rowObj.getLong("id");
                    nextSplitRowIndex = index;
                    break;
                }
            }
        }

        int indexInCache;
        // In the cache, the new row goes before the next level-one row, or at the end when there
        // is none.
        if (nextSplitRowId == null) {
            indexInCache = currentNodeData.getRowIds().size();
        } else {
            indexInCache = currentNodeData.getRowIndexByRowId(nextSplitRowId);
        }
        addNewRow(currentNodeData, currentEntityKey, nextSplitRowIndex, indexInCache, refSplitRowId);
    }

    private void addNewRow(ApplyBillEntityData currentNodeData, String currentEntityKey, int insertIndexOnPage, int insertIndexOnCache, Long refSplitRowId) {
        IDataModel dataModel = this.getModel();
        int newRowIndex = dataModel.insertEntryRow(currentEntityKey, insertIndexOnPage);
        Long newRowId = GlobalIdUtil.genGlobalLongId();
        DynamicObject newRowObj = dataModel.getEntryRowEntity(currentEntityKey, newRowIndex);
        newRowObj.set("id", newRowId);

        // Level 2 keeps the new row from being taken for a group boundary by the level-one
        // searches.
        newRowObj.set(getLevelColKey(currentEntityKey), 2);
        // Cell data, other data, row ids and the change flags are all inserted at the same cache
        // index so these lists stay aligned.
        for (String dimColKey : currentNodeData.getBaseDataKeys()) {
            EntityCellBaseData cellBaseData = new EntityCellBaseData();
            cellBaseData.setLevel(2);
            cellBaseData.setLeaf(true);
            cellBaseData.setName("");
            cellBaseData.setNumber("");
            // A new row starts with a blank leaf member: id 0 and empty name and number.
            cellBaseData.setId(0L);
            currentNodeData.addCellBaseData(insertIndexOnCache, dimColKey, cellBaseData);
        }
        for (String otherKey : currentNodeData.getOtherDataKeys()) {
            currentNodeData.addCellOtherData(insertIndexOnCache, otherKey, null);
        }
        EntryTemplateConfig tempConfig = getTempConfig(currentEntityKey);
        currentNodeData.addRowId(insertIndexOnCache, newRowId);
        currentNodeData.getRowChanged().add(insertIndexOnCache, false);

        Map<Long, NewRowInfo> allNewRowIds = getOrCacheAllNewRowInfo(null);
        NewRowInfo newRowInfo = new NewRowInfo(refSplitRowId, getCurrentSplitRowId(currentEntityKey), tempConfig.getNumber(), NewRowStatusEnum.NEW);
        // An empty map rather than null makes delNewRow skip the give-back-to-parent step for this
        // row.
        newRowInfo.setRowDimMembIds(new HashMap<>(16));
        allNewRowIds.put(newRowId, newRowInfo);

        setNewRowStatus(currentEntityKey, Collections.singletonList(new RowInfo(insertIndexOnPage, insertIndexOnCache, newRowId)));
        getOrCacheAllNewRowInfo(allNewRowIds);

        cacheBillEntryNodeData(currentEntityKey);
    }

    private void handleSubmit(BeforeDoOperationEventArgs args) {
        try {
            BillVerifyResult verifyResult = new BillVerifyResult();
            saveBillData(true, "savesplit", verifyResult);
            checkSubmit(verifyResult);
            // With no next step, finishSubmit runs and the method returns without calling
            // handleVerifyResult. Otherwise the next split bill is created, and the shared path
            // below runs.
            if (verifyResult.isSuccess()) { //提交成功则创建下一个分解单
                DecpBillData splitBillData = getOrCacheDecpBillData(null);
                if (splitBillData.getNextStepNumber() == null) {
                    finishSubmit(splitBillData);
                    return;
                } else {
                    handleCreateNextSplitBill();
                }
            }
            // The operation is cancelled on every path that reaches here, including a successful
            // submit with a next step.
            verifyResult.setCancel(true);
            handleVerifyResult(args, verifyResult, ResManager.loadKDString("保存成功。", "ReportSchemeEditPlugin_6", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("提交失败", "BgApplyBillPlugin_82", "epm-eb-formplugin", new Object[0]));
        } catch (Exception e) {
            log.error(e);
            this.getView().showErrorNotification(ResManager.loadResFormat("提交失败：%1。", "BgApplyBillPlugin_54", "epm-eb-formplugin", new Object[]{e.getMessage()}));
        }
    }

    /**
     * 撤销提交
     */
    private void handleUnSubmit() {
        // This throws unless the bill is in the split-end status.
        DynamicObject billObj = checkBillStatus("unsubmitsplit");

        long billId = billObj.getLong("id");
        // Next-step bills are those whose prebillid is this bill.
        DynamicObjectCollection nextBills = QueryServiceHelper.query("eb_bgdecompose", "id,billnumber,splitstatus", new QFilter[]{new QFilter("prebillid", "=", billId)});

        StringBuilder sbErrorNumber = new StringBuilder();
        List<String> sbOKNumbers = new ArrayList<>(16);
        List<Long> billIds = new ArrayList<>(16);
        nextBills.forEach(obj -> {
            String status = obj.getString("splitstatus");
            String number = obj.getString("billnumber");
            Long id = obj.getLong("id");
            if (status.equals(SplitStatus.SPLITEND.getValue())) {
                sbErrorNumber.append(number).append(',');
            } else {
                sbOKNumbers.add(number);
                billIds.add(id);
            }
        });
        // One already split next-step bill blocks the whole undo, and no bill ids are cached.
        if (sbErrorNumber.length() > 0) {
            // The trailing comma is dropped, so "A,B," becomes "A,B".
            sbErrorNumber.deleteCharAt(sbErrorNumber.length() - 1);

            //撤销失败，下一步单据中：{0} 已分解。
            this.getView().showTipNotification(ResManager.loadResFormat("撤销失败，下一步单据中：%1 已分解。", "BgApplySplitBillPlugin_7", "epm-eb-formplugin", new Object[]{sbErrorNumber.toString()}));
        } else {
            StringBuilder mes = new StringBuilder();
            if (sbOKNumbers.size() > 0) {
                // The ids are kept in the page cache for the "unSumbmitSplitBill" confirm
                // callback.
                this.getPageCache().put("unSumbmitSplitBillIds", SerializationUtils.toJsonString(billIds));

                //将撤销已提交的多维数据，并删除分解单：{0},是否继续？
                mes.append(ResManager.loadResFormat("将撤销已提交的多维数据，并删除分解单：%1,是否继续？", "BgApplySplitBillPlugin_8", "epm-eb-formplugin", new Object[]{SerializationUtils.toJsonString(sbOKNumbers)}));
            } else {
                // 将撤销已提交的多维数据，是否继续？
                mes.append(ResManager.loadKDString("将撤销已提交的多维数据，是否继续？", "BgApplySplitBillPlugin_9",
                        "epm-eb-formplugin", new Object[]{SerializationUtils.toJsonString(sbOKNumbers)}));
            }

            this.getView().showConfirm(mes.toString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("unSumbmitSplitBill", this));
        }
    }

    private void checkMutexLockB4Op() {
        Long lockId = getOrCacheMutexLockId(null);
        // A null or 0 lock id means no lock is held, and the check is skipped.
        if (lockId == null || lockId.equals(0l)) {
            return;
        }
        MutexRecordObj lockRecord = MutexRecordHelper.getLockRecord(lockId);
        // The lock id is cached but its record is gone, so the page can no longer be used.
        if (lockRecord == null) {
            // 页面已失效，请退出后重新进入
            throw new KDBizException(ResManager.loadKDString(
                    "页面已失效，请退出后重新进入。",
                    "BgApplySplitBillPlugin_23",
                    "epm-eb-formplugin",
                    new Object[0]
            ));
        } else {
            return;
        }
    }

    private DynamicObject checkBillStatus(final String opKey) {
        String billNumber = getBillNumber();
        Long modelId = getModelId();

        // The bill is looked up by model and bill number.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "eb_bgdecompose",
                "id,splitstatus",
                new QFilter[]{
                        new QFilter("model", "=", modelId),
                        new QFilter("billnumber", "=", billNumber)
                }
        );

        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("单据不存在。", "BgApplySplitBillPlugin_11", "epm-eb-formplugin",
                    new Object[0]));
        }

        String status = dynamicObject.getString("splitstatus");

        // Only "save", "savesplit" and "unsubmitsplit" are checked against the status. Any other
        // key just needs the bill to exist.
        if ("save".equals(opKey)
                && SplitStatus.SPLITEND.getValue().equals(status)
        ) {
            throw new KDBizException(ResManager.loadKDString("单据为已分解状态，不允许保存。", "BgApplySplitBillPlugin_12",
                    "epm-eb-formplugin", new Object[0]));
        } else if ("savesplit".equals(opKey)
                && SplitStatus.SPLITEND.getValue().equals(status)
        ) {
            throw new KDBizException(ResManager.loadKDString("单据为已分解状态，不允许提交。", "BgApplySplitBillPlugin_13",
                    "epm-eb-formplugin", new Object[0]));
        } else if ("unsubmitsplit".equals(opKey)
                && !SplitStatus.SPLITEND.getValue().equals(status)
        ) {
            throw new KDBizException(ResManager.loadKDString("单据为非分解状态，不允许撤销。", "BgApplySplitBillPlugin_14",
                    "epm-eb-formplugin", new Object[0]));
        }

        return dynamicObject;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        if (isSplitEntry(entryKey)) {
            String mainEntryKey = getMainEntryKey(entryKey);
            int[] selectRows = entryGrid.getSelectRows();
            Long currentSplitRowId = getCurrentSplitRowId(mainEntryKey);
            // Only the first selected row drives the split result, and it is refreshed only when
            // that row differs from the current split row.
            if (selectRows.length > 0) {
                int currentRowIndex = selectRows[0];
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(entryKey, currentRowIndex);
                Long rowId = (Long) entryRowEntity.getLong("id");

                // 如果不是同一行，则刷新分解行
                if (currentSplitRowId == null || !currentSplitRowId.equals(rowId)) {
                    updateSplitResultEntryData(entryGrid.getKey(), currentRowIndex);
                }
            } else {
                // 删除明细行
                if (currentSplitRowId != null) {
                    this.getModel().deleteEntryData(mainEntryKey);
                    this.setCurrentSplitRowId(entryGrid.getEntryKey(), null);
                    this.updateSplitDimPathShow(mainEntryKey, null);
                }
            }
        }
    }

    /**
     * 处理单击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String ctrlKey = ((Control) evt.getSource()).getKey();
        // Controls whose key starts with "splitdim_" carry the dimension key after that prefix.
        if (ctrlKey.startsWith("splitdim_")) {
            handleSplitDimClick(ctrlKey);
        }
    }

    /*
    点击分解维度链接的处理方法
     */
    private void handleSplitDimClick(String ctrlKey) {
        String splitDimKey = ctrlKey.replace("splitdim_", "");
        String currentMaimEntryKey = getCurrentEntityKey();
        String splitEntryKey = getSplitEntryKey(currentMaimEntryKey);

        Long preSplitRowId = getOrCacheCurrentSplitRowId(null).get(splitEntryKey);
        Map<Long, SplitRowData> splitRowInfo = this.getOrCacheSplitRowInfo(null, currentMaimEntryKey);

        updateSplitResultEntryData(currentMaimEntryKey, splitEntryKey, preSplitRowId, splitRowInfo, null, splitDimKey);

        // 更新选择维度的显示内容
        updateSplitDimPathShow(currentMaimEntryKey, preSplitRowId);

        // The split row info changed by the update above is stored back into the cache.
        getOrCacheSplitRowInfo(splitRowInfo, currentMaimEntryKey);
    }

    private void handleAutoSplit() {
        String currentEntityKey = getCurrentEntityKey();

        Long currentSplitRowId = getCurrentSplitRowId(currentEntityKey);
        if (currentSplitRowId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择待分解行数据。", "BgApplySplitBillPlugin_15",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        Map<Long, SplitRowData> splitRowDataMap = getOrCacheSplitRowInfo(null, currentEntityKey);
        // The cached split info must hold an entry for the current split row id, or the next line
        // throws a NullPointerException.
        SplitRowData splitRowData = splitRowDataMap.get(currentSplitRowId);
        String currentSplitDim = splitRowData.getCurrentSplitDim();
        String currentFocusSplitDim = splitRowData.getCurrentFocusSplitDim();
        // Auto split is offered only while the focused dimension is the current split dimension.
        // The work itself happens in the "AutoSplit" confirm callback.
        if (!currentSplitDim.equals(currentFocusSplitDim)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择当前分解维度。", "BgApplySplitBillPlugin_16",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        this.getView().showConfirm(ResManager.loadKDString("自动分解将清除当前分解维度下已分解的数据，是否继续？", "BgApplySplitBillPlugin_17",
                "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("AutoSplit", this));
    }

    private void handleNextStep() {
        String mainEntityKey = getCurrentEntityKey();
        String splitEntryKey = getSplitEntryKey(mainEntityKey);
        // A missing or 0 id means no split row is selected for this split entry, so there is
        // nothing to advance.
        Long currentSplitRowId = getOrCacheCurrentSplitRowId(null).get(splitEntryKey);
        if (currentSplitRowId == null || currentSplitRowId.equals(0L)) {
            return;
        }
        EntryTemplateConfig tempConfig = getTempConfig(mainEntityKey);
        Map<Long, SplitRowData> splitRowDataMap = getOrCacheSplitRowInfo(null, mainEntityKey);
        SplitRowData splitRowDataInfo = splitRowDataMap.get(currentSplitRowId);
        String currentFocusSplitDim = splitRowDataInfo.getCurrentFocusSplitDim();
        // A null next dimension means the focus is already on the last split dimension.
        String nextSplitDim = splitRowDataInfo.getNextSplitDim(currentFocusSplitDim);
        if (nextSplitDim == null) {
            getView().showTipNotification(ResManager.loadKDString("已是最后一个分解维度。",
                    "BgApplySplitBillPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //判断当前分解维度是否有改动数据
        SplitDataCheckResult checkResult = splitDimHasChangeData(splitRowDataInfo, currentFocusSplitDim, tempConfig);
        if (checkResult == SplitDataCheckResult.NOCHANGE) {
            getView().showTipNotification(ResManager.loadKDString("数据未改动。",
                    "BgApplySplitBillPlugin_39", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Set<Long> preSplitRowIds = splitRowDataInfo.selectPreSplitRowIdOnCurrentDim(currentSplitRowId);
        //校验待分解行是否可进行下一步
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        ApplyBillEntityData currentNodeData = getCurrentNodeData(mainEntityKey);
        DetailMembBillData sourceData = getSourceData(mainEntityKey);
        Set<String> splitColKeys = tempConfig.getSplitColumnMap().keySet();
        // Every row awaiting split on the current dimension must have each split column at null or
        // zero, meaning its amount has been fully distributed. One non-zero value blocks the step.
        for (int rowIndx = 0; rowIndx < currentNodeData.getRowIds().size(); rowIndx++) {
            Long rowId = currentNodeData.getRowIbByIndex(rowIndx);
            if (!preSplitRowIds.contains(rowId)) {
                continue;
            }
            String rowDimMembIdStr = billAggHelper.getRowDimMembIdStr(currentNodeData, rowIndx, tempConfig.getDimKeysList());
            RowDataStatus rowDataStatus = sourceData.getDetailRowStatus().get(rowDimMembIdStr);
            Object[] rowData = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
            for (String splitCol : splitColKeys) {
                BigDecimal subData = (BigDecimal) rowData[tempConfig.getColumnIndex().get(splitCol)];
                if (subData != null && subData.compareTo(BigDecimal.ZERO) != 0) {
                    getView().showTipNotification(ResManager.loadKDString("待分解行未完成分解，不允许进行下一步。",
                            "BgApplySplitBillPlugin_4", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }
        }

        // This runs after the residual check on purpose. Changes made only on new rows are
        // reported only once the source rows are fully distributed.
        if (checkResult == SplitDataCheckResult.OLNYNEWROWCHANGE) {
            getView().showTipNotification(ResManager.loadKDString("所有数据已分解到明细行。",
                    "BgApplySplitBillPlugin_37", "epm-eb-formplugin", new Object[0]));
            return;
        }

        //判断是否有新增行未设置好维度
        Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
        for (Map.Entry<Long, NewRowInfo> newRowInfoEntry : allNewRowInfo.entrySet()) {
            NewRowInfo rowInfo = newRowInfoEntry.getValue();
            Long preSplitRowId = rowInfo.getPreSplitRowId();
            Long refLevelOneSplitRowId = rowInfo.getRefLevelOneSplitRowId();
            if (rowInfo.getRowDimMembIds() != null
                    && preSplitRowIds.contains(refLevelOneSplitRowId)
                    && currentSplitRowId.equals(preSplitRowId)) {
                getView().showTipNotification(ResManager.loadKDString("新增行的维度成员未设置完整。",
                        "BgApplySplitBillPlugin_38", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        // The dimension is advanced only when the focus is on the furthest dimension reached. If
        // the focus was moved back, only the focus moves forward. Changed rows are marked before
        // advancing, and the next dimension starts with an empty split map.
        if (currentFocusSplitDim.equals(splitRowDataInfo.getCurrentSplitDim())) {
            markRowNotPastZero(splitRowDataInfo, splitRowDataInfo.getCurrentSplitDim(),
                    tempConfig.getSplitColumnMap().keySet(), true);
            splitRowDataInfo.setCurrentSplitDim(nextSplitDim);
            splitRowDataInfo.getSplitedRows().put(nextSplitDim, new HashMap<>(16));
        }
        splitRowDataInfo.setCurrentFocusSplitDim(nextSplitDim);
        updateSplitResultEntryData(mainEntityKey, splitEntryKey, currentSplitRowId, splitRowDataMap, null, nextSplitDim);
        updateSplitDimPathShow(mainEntityKey, currentSplitRowId);
        // Passing the edited map stores it back in the cache. Without this call, the step change
        // would be lost on the next request.
        getOrCacheSplitRowInfo(splitRowDataMap, mainEntityKey);
    }

    /**
     * 判断分解维度是否有改动数据，并且判断改动是否只由新增行引起
     */
    private SplitDataCheckResult splitDimHasChangeData(SplitRowData splitRowDataInfo,
                                                       String splitDim    , EntryTemplateConfig tempConfig) {
        Map<Long, SplitedDataInfo> splitedDataInfoMap = splitRowDataInfo.getSplitedRows().get(splitDim);
        boolean hasChange = false;
        boolean olnyNewRowChange = true;
        if (splitedDataInfoMap != null && !splitedDataInfoMap.isEmpty()) {
            Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
            for (Map.Entry<Long, SplitedDataInfo> entry : splitedDataInfoMap.entrySet()) {
                Long rowId = entry.getKey();
                SplitedDataInfo splitedDataInfo = entry.getValue();
                if (!noChangeSplitData(splitedDataInfo, tempConfig.getSplitColumnMap().keySet())) {
                    hasChange = true;
                    if (!allNewRowInfo.containsKey(rowId)) {
                        olnyNewRowChange = false;
                        break;
                    }
                }
            }
        }
        SplitDataCheckResult result;
        if (!hasChange) {
            result = SplitDataCheckResult.NOCHANGE;
        } else if (olnyNewRowChange) {
            result = SplitDataCheckResult.OLNYNEWROWCHANGE;
        } else {
            result = SplitDataCheckResult.NONEWROWCHANGE;
        }
        return result;
    }

    /**
     * With isPast true, only rows whose split data changed get pastByZero set to false, and
     * unchanged rows keep their flag. With isPast false, every row is set to true.
     */
    private void markRowNotPastZero(SplitRowData splitRowDataInfo, String currentSplitDim, Set<String> splitColKeys, boolean isPast) {
        Map<Long, SplitedDataInfo> splitedDataInfoMap = splitRowDataInfo.getSplitedRows().get(currentSplitDim);
        if (splitedDataInfoMap != null) {
            splitedDataInfoMap.values().forEach(rowData -> {
                if (isPast) {
                    if (!noChangeSplitData(rowData, splitColKeys)) {
                        rowData.setPastByZero(false);
                    }
                } else {
                    rowData.setPastByZero(true);
                }
            });
        }
    }

    private void handlePreStep() {
        String currentEntityKey = getCurrentEntityKey();
        SplitRowData currentSplitRowData = getCurrentSplitRowData(currentEntityKey);
        if (currentSplitRowData != null) {
            String currentSplitDim = currentSplitRowData.getCurrentSplitDim();
            String currentFocusSplitDim = currentSplitRowData.getCurrentFocusSplitDim();
            // Going back is offered only when the focus is on the current split dimension and a
            // previous one exists. Otherwise the action does nothing and shows no message.
            if (currentFocusSplitDim.equals(currentSplitDim)) {
                String preSplitDim = currentSplitRowData.getPreSplitDim(currentFocusSplitDim);
                if (preSplitDim != null) {
                    getView().showConfirm(ResManager.loadKDString("将撤销当前分解维度的修改，是否继续？",
                            "BgApplySplitBillPlugin_18", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("preStep", this));
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The base class handles its own callbacks first. Here only a Yes answer triggers an
        // action.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (event.getResult() == MessageBoxResult.Yes) {
            if ("preStep".equals(callBackId)) {
                rollbackDimSplit();
            } else if ("AutoSplit".equals(callBackId)) {
                autoSplit();
            } else if ("unSumbmitSplitBill".equals(callBackId)) {
                unSubmitBill();
            } else if ("delNewRow".equals(callBackId)) {
                delNewRow();
            } else if ("rollBackAll".equals(callBackId)) {
                rollbackALlData();
            }
        }
    }

    /**
     * 撤销提交：回滚db和olap中的分解数据
     */
    private void unSubmitBill() {
        checkMutexLockB4Op();
        LogHelper logHelper = new LogHelper(getBillNumber(), log);
        // The DB and OLAP rollbacks share one OlapTX. Any failure marks the transaction for
        // rollback and is rethrown, so neither side stays half undone. The split status goes back
        // to SPLITING only after both steps succeed.
        try (OlapTXHandle tx = OlapTX.required("saveBillData")) {
            try {
                rollBackDbForUnSubmit();
                logHelper.addInfoLog("rollBackDbForUnSubmit");
                rollBackOlapForUnSubmit();
                logHelper.addInfoLog("rollBackOlapForUnSubmit");
                DecpBillData decpBillData = getOrCacheDecpBillData(null);
                BgApplySplitUtil.getInstance().saveBillEditInfo(decpBillData.getBillId(), SplitStatus.SPLITING);
                decpBillData.setSplited(false);
            } catch (Throwable e) {
                tx.markRollback();
                log.info(this.getClass().getName() + "unSubmitBill:" + ThrowableHelper.toString(e));
                throw e;
            }
        }
        // The form is refreshed only after the transaction block closes, so the reload reads the
        // rolled-back data.
        updateModifyInfo();
        reloadEntityData();
        logHelper.addInfoLog("reloadEntityData");
        clearPreSplitRowStatus();
        updateFormBySubmitStatus(false);
        getView().showSuccessNotification(ResManager.loadKDString("撤销成功", "BgApplySplitBillPlugin_19", "epm-eb-formplugin", new Object[0]));
    }

    private void clearPreSplitRowStatus() {
        //预分解维度数据 - 清空
        getOrCacheCurrentSplitRowId(new HashMap<>());
        getEntryInfoFromFormParam().getEntryTemplateConfig().keySet().forEach(entryKey -> {
            if (isMainEntry(entryKey)) {
                updateSplitDimPathShow(entryKey, null);
            }
        });
    }

    private void rollBackDbForUnSubmit() {
        List<Long> toDelBillIDs = null;
        // The ids are removed from the page cache as soon as they are read, so a repeated call
        // finds nothing. With no ids, nothing is rolled back.
        String nextBillNums = getPageCache().get("unSumbmitSplitBillIds");
        if (StringUtils.isNotEmpty(nextBillNums)) {
            getPageCache().remove("unSumbmitSplitBillIds");
            toDelBillIDs = SerializationUtils.fromJsonStringToList(nextBillNums, Long.class);
        }
        if (toDelBillIDs == null || toDelBillIDs.isEmpty()) {
            return;
        }
        Map<Long, String> tempIdMapEntry = getTempIdMapEntry();
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        Map<String, Map<Long, Map<String, Object>>> detailRowSplitData = getOrCacheDetailRowSplitData(null);
        DynamicObjectCollection billObjs = QueryServiceHelper.query("eb_bgdecompose", "id,billnumber,modifydate",
                new QFilter[]{new QFilter("id", "in", toDelBillIDs)});
        // The modify time is checked before any row or table is changed.
        checkModifyTimeBeforeUnSubmit(billObjs);
        Map<String, Set<Long>> toDelRowIds = new HashMap<>(16);
        Map<String, Map<String, List<Object[]>>> allToUpdateVals = new HashMap<>(16);
        Long userId = UserUtils.getUserId();
        Long modelId = getModelId();
        Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());
        List<Long> splitBillIds = billObjs.stream().map(billOjb -> billOjb.getLong("id")).collect(Collectors.toList());
        Map<Long, Map<String, Map<Long, SplitRowData>>> allSplitBillDatas = BgApplySplitUtil.getInstance().querySplitedRowDatas(splitBillIds, tempIdMapEntry);
        List<SplitLogObj> toSaveLogInfo = new ArrayList<>(16);
        StringBuilder billIdNumsStr = new StringBuilder();
        for (DynamicObject billObj : billObjs) {
            Long billId = billObj.getLong("id");
            Map<String, Map<Long, SplitRowData>> splitRowDataMap = allSplitBillDatas.get(billId);
            String currentBillNum = billObj.getString("billnumber");
            // Every queried bill goes into the log text, including bills with no split row data.
            billIdNumsStr.append('(').append(billId).append('-').append(currentBillNum).append(')');
            if (splitRowDataMap == null) {
                continue;
            }
            for (Map.Entry<String, Map<Long, SplitRowData>> entry : splitRowDataMap.entrySet()) {
                String entryKey = entry.getKey();
                DetailMembBillData sourceData = getSourceData(entryKey);
                Map<Long, RowDataStatus> sourceDataRowStatus = sourceData.getSourceDataRowStatus();
                // The row status by row id is built on first use.
                if(sourceDataRowStatus==null||sourceDataRowStatus.isEmpty()){
                    sourceData.initRowStatusByRowId();
                    sourceDataRowStatus = sourceData.getSourceDataRowStatus();
                }
                Map<Long, SplitRowData> splitedData = entry.getValue();
                Map<Long, List<SplitedDataInfo>> splitRowData = changeSplitRowData(splitedData);
                EntryTemplateConfig tempConfig = getTempConfig(entryKey);
                BigDecimal unitData = getUnitData(tempConfig.getUnit());
                Set<String> splitColKeys = tempConfig.getSplitSubKeyMap().keySet();
                Set<String> modifyKeys = tempConfig.getModifKeys();
                Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
                Map<Long, Map<String, Object>> detaiRowSubData = detailRowSplitData.get(entryKey);
                Map<String, List<Object[]>> toUpdateVals = allToUpdateVals.computeIfAbsent(entryKey, key -> new HashMap<>(16));
                for (Map.Entry<Long, List<SplitedDataInfo>> splitRowEntry : splitRowData.entrySet()) {
                    Long rowId = splitRowEntry.getKey();
                    // Rows with no modified split values need neither a rollback nor a log entry.
                    Map<String, Object> modifSplitData = selectAllModifSplitData(splitRowEntry.getValue(), modifyKeys, true, true);
                    if (modifSplitData.isEmpty()) {
                        continue;
                    }
                    turnVal(modifSplitData);
                    RowDataStatus rowDataStatus = sourceDataRowStatus.get(rowId);
                    if(rowDataStatus!=null){
                        Object[] rowData = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
                        //如果本次撤销会删除这一行，则不再执行下面的步骤
                        String billNumber = billAggHelper.getBillNumberOnRow(rowData);
                        // A row created by the bill being undone is deleted instead of restored.
                        // Its values are not rolled back, and it is logged as US_D.
                        if (currentBillNum.equals(billNumber)) {
                            toDelRowIds.computeIfAbsent(entryKey, key -> new HashSet<>(16)).add(rowId);
                            toSaveLogInfo.add(new SplitLogObj("US_D", currentBillNum, tempConfig.getNumber(), null, rowId, userId, now, modelId));
                            continue;
                        }
                        // Currency columns are adjusted by the entry's unit before the modified
                        // values are rolled back into the row.
                        updateUnit(rowData, unitData, tempConfig.getCurrencyColumnKeys(), columnIndex, false);
                        if (billAggHelper.isDetailRow(rowData)) {
                            if (detaiRowSubData != null) {
                                setSubDataToRowData(rowData, detaiRowSubData.get(rowId), splitColKeys, columnIndex);
                            }
                        }
                        ApplyBillPluginUitl.rollBackVal(rowData, tempConfig.getColumnIndex(), modifSplitData);
                        toSaveLogInfo.add(new SplitLogObj("US_U", currentBillNum, tempConfig.getNumber(), modifSplitData, rowId, userId, now, modelId));
                        ApplyBillPluginUitl.selectToUpdateVal(modifSplitData, tempConfig.getEntryTable(), userId, now, rowId, toUpdateVals);
                    }
                }
            }
        }
        DBRoute route = new DBRoute("epm");
        // This is always true here, because an empty id list returned earlier.
        if (toDelBillIDs.size() > 0) {
            // Split row data is deleted before the bill main records that it references by
            // splitbillid.
            DeleteServiceHelper.delete("eb_splitedrowdata", new QFilter[]{new QFilter("splitbillid", "in", toDelBillIDs)});
            //删除拆分单主信息
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("eb_bgdecompose"), toDelBillIDs.toArray());
        }
        if (toDelRowIds.size() > 0) {
            for (Map.Entry<String, Set<Long>> entry : toDelRowIds.entrySet()) {
                String entryKey = entry.getKey();
                Set<Long> rowIds = entry.getValue();
                if (rowIds == null || rowIds.size() <= 0) {
                    continue;
                }
                EntryTemplateConfig tempConfig = getTempConfig(entryKey);
                String sql = "delete from %s where fentryid in (%s)";
                // One placeholder is built per row id, and all ids go in a single parameter array,
                // so this runs as one plain statement.
                executeOrBatch(route, String.format(sql, tempConfig.getEntryTable(), SqlBatchUtils.getBatchParamsSql(rowIds.size())), Collections.singletonList(rowIds.toArray()), false);
            }
        }
        if (allToUpdateVals.size() > 0) {
            for (Map.Entry<String, Map<String, List<Object[]>>> entry : allToUpdateVals.entrySet()) {
                Map<String, List<Object[]>> toUpdateVals = entry.getValue();
                if (toUpdateVals == null || toUpdateVals.size() <= 0) {
                    continue;
                }
                for (Map.Entry<String, List<Object[]>> toUpVal : toUpdateVals.entrySet()) {
                    // Each key is an update statement, and its value holds one parameter array per
                    // row, run as a batch.
                    executeOrBatch(route, toUpVal.getKey(), toUpVal.getValue(), true);
                }
            }
        }

        if (!toSaveLogInfo.isEmpty()) {
            List<Object[]> toSaveVals = new ArrayList<>(toSaveLogInfo.size());
            toSaveLogInfo.forEach(log -> toSaveVals.add(log.getSaveObj()));
            // getSaveObj must return values in this column order, eight of them.
            String insertSql = "insert into t_eb_splitmodifylog(fid,fbillnumber,ftempnumber,flogtext,fmodifyrowid,fcreator,fcreatedate,fmodelid) values(?,?,?,?,?,?,?,?)";
            DB.executeBatch(route, insertSql, toSaveVals);
        }
        CommonServiceHelper.handleLog(getLog(), "UnSubmitSplitBill:" + getBillNumber(), billIdNumsStr.toString());
    }

    private void executeOrBatch(DBRoute route, String sql, List<Object[]> paramsList, boolean isBatch) {
        if (isBatch) {
            DB.executeBatch(route, sql, paramsList);
        } else {
            // Only the first parameter array is used when not batching.
            DB.execute(route, sql, paramsList.get(0));
        }
    }

    /**
     * The reference time is the later of the form's modifydate and the open time. Any downstream
     * bill modified after it stops the unsubmit. An empty collection returns before either time is
     * read.
     */
    private void checkModifyTimeBeforeUnSubmit(DynamicObjectCollection billObjs) {
        if (billObjs.isEmpty()) {
            return;
        }
        Date modifyTime = (Date) this.getValue("modifydate", null);
        Date openTime = this.getOrCacheOpenTime(null);
        Date newTime = modifyTime.compareTo(openTime) > 0 ? modifyTime : openTime;
        for (DynamicObject object : billObjs) {
            Date modifydate = object.getDate("modifydate");
            if (modifydate.compareTo(newTime) > 0) {
                throw new KDBizException(ResManager.loadResFormat(
                        "下游单据(%1)于(%2)发生修改,请退出重进当前单据再进行撤销。", "BgApplySplitBillPlugin_20", "epm-eb-formplugin",
                        object.getString("billnumber"), modifydate));
            }
        }
    }

    /**
     * The selected change records are saved to OLAP in one blended save.
     */
    private void rollBackOlapForUnSubmit() {
        Map<String, List<AuditRecordObj>> toSaveOlap = this.select4SaveOlapData(true);
        BillSaveEventArgs eventArgs = new BillSaveEventArgs();
        eventArgs.setBlendedSaveOlap(true);
        eventArgs.setAllChangeRecord(toSaveOlap);
        this.saveAllTemplateDataToOlap(eventArgs);
    }

    private void setSubDataToRowData(Object[] rowData, Map<String, Object> subData, Set<String> splitColKeys,
                                     Map<String, Integer> columnIndex) {
        for (String key : splitColKeys) {
            // A null map or a missing key writes zero, so every split column gets a value.
            BigDecimal subVal = subData == null ? getZero() : (BigDecimal) subData.get(key);
            if (subVal == null) {
                subVal = getZero();
            }
            rowData[columnIndex.get(key)] = subVal;
        }
    }


    /**
     * Negates numbers in place: BigDecimal 5 becomes -5, Integer 3 becomes -3. Nulls and other
     * types stay as they are. Only existing keys are overwritten, so changing values during the
     * iteration is allowed.
     */
    private void turnVal(Map<String, Object> modifSplitData) {
        for (Map.Entry<String, Object> entry : modifSplitData.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();
            if (val != null) {
                if (val instanceof BigDecimal) {
                    modifSplitData.put(key, BigDecimal.ZERO.subtract((BigDecimal) val));
                } else if (val instanceof Integer) {
                    modifSplitData.put(key, 0 - (Integer) val);
                }
            }
        }
    }

    // 自动平摊当前维度拆分数据
    private void autoSplit() {
        String currentMainEntryKey = getCurrentEntityKey();
        // 从当前分录获取当前拆分上下文中的所有拆分行信息
        Map<Long, SplitRowData> splitRowInfo = getOrCacheSplitRowInfo(null, currentMainEntryKey);
        // 获取当前选中的拆分行
        Long currentSplitRowId = getCurrentSplitRowId(currentMainEntryKey);
        SplitRowData currentSplitRowData = splitRowInfo.get(currentSplitRowId);
        // 当前拆分维度为维度A
        String currentSplitDim = currentSplitRowData.getCurrentSplitDim();
        // 前置拆分维度为维度B
        String preSplitDim = currentSplitRowData.getPreSplitDim(currentSplitDim);
        // 本行在当前维度的子汇总行中的信息
        Map<Long, SplitedDataInfo> splitedDataInfoMap = currentSplitRowData.getSplitedRows()
                .get(currentSplitDim);
        // 本行在前置维度的子汇总行中的信息
        Map<Long, SplitedDataInfo> preDimSplitedRowData = currentSplitRowData.getSplitedRows()
                .get(preSplitDim);
        // No summary on a previous dimension means this is a first-level split, so the row's own
        // split data, keyed by its own id, stands in as the previous level.
        if (preDimSplitedRowData == null) {
            // 如果前置维度数据为空则说明是第一级拆分
            preDimSplitedRowData = new HashMap<>();
            preDimSplitedRowData.put(currentSplitRowId, currentSplitRowData.getSplitedData());
        }
        // Earlier results on this dimension are cleared first, otherwise a repeated auto split
        // would add the shares on top of the old ones.
        if (splitedDataInfoMap != null) {
            // 清除本次拆分涉及到的拆分数据
            clearSplitDataOnDim(splitedDataInfoMap, currentSplitRowId, currentMainEntryKey, preDimSplitedRowData, true,
                    false);
        } else {
            splitedDataInfoMap = new HashMap<>(16);
            currentSplitRowData.getSplitedRows()
                    .put(currentSplitDim, splitedDataInfoMap);
        }
        // 主从子模板配置信息
        EntryTemplateConfig tempConfig = this.getTempConfig(currentMainEntryKey);
        // 当前分录绑定数据
        ApplyBillEntityData currentNodeData = this.getCurrentNodeData(currentMainEntryKey);
        DetailMembBillData sourceData = this.getSourceData(currentMainEntryKey);
        // key为前置分录每行id，value为维度A对应的每一个维度编码与维度对应的编码信息的Map
        Map<Long, Map<String, DimMember>> parentRowDimMembMap = getEntryParentRowDimMembMap(
                preDimSplitedRowData.keySet(), currentNodeData, tempConfig);
        // 明细行所在的parentId与明细行id对应的维度信息
        Map<Long, Map<Long, List<DimMember>>> detailRowDimMemb = selectDetailRowDimMemb(
                parentRowDimMembMap, sourceData, tempConfig);
        // 读取搜有的olap数据
        Map<Long, Map<String, Object>> olapData = readOlapData(detailRowDimMemb, tempConfig);
        // createSplitTargetRows中是生成所有拆分后的行自身的数据
        Map<Long, List<BillRow>> splitTargetRows = createSplitTargetRows(detailRowDimMemb, parentRowDimMembMap,
                sourceData, tempConfig, olapData, currentSplitDim, tempConfig.getSplitSubKeyMap().keySet(),
                currentSplitRowId);
        // 将生成的拆分行写入到原分录中，并更新本行的拆分汇总数据
        updateNewRowToSourceData(splitTargetRows, tempConfig, sourceData, splitedDataInfoMap, preDimSplitedRowData,
                parentRowDimMembMap, currentMainEntryKey, currentSplitRowId);
        // 刷新每一个拆分分录
        updateSplitResultEntryData(currentMainEntryKey, getSplitEntryKey(currentMainEntryKey), currentSplitRowId,
                splitRowInfo, null, currentSplitDim);
        // Only a first-level split touches the previous entry; deeper levels leave it as it is.
        if (StringUtils.isEmpty(preSplitDim)) {
            // 第一级拆分时才更新前置分录或删除对应数据
            this.updatePreEntryAfterSave(Collections.singleton(currentSplitRowId),
                    Collections.singleton(currentMainEntryKey));
        }
        // 刷新当前分录到缓存
        getOrCacheSplitRowInfo(splitRowInfo, currentMainEntryKey);
        cacheSourceData(currentMainEntryKey);
    }

    /**
     * Maps each detail member of the split column to the org it is split under. With no next-step
     * org ids, a member maps to itself. Otherwise it maps to the first member from getParents that
     * is in that set, and a member with no match gets no entry.
     */
    private Map<Long, DimMember> getDetailOrgMapSplitOrg(Map<Long, Map<Long, List<DimMember>>> detailRowDimMemb,
                                                         EntryTemplateConfig templateConfig, String currentSplitDim, IModelCacheHelper modelCacheHelper) {
        // key为明细的员工ID，Value为向上找到下游维度成员中最近的父级，如果是员工维度的话就是key为员工，value为该员工所在的部门
        Map<Long, DimMember> result = new HashMap<>(16);
        int index = templateConfig.getDimKeysList()
                .indexOf(currentSplitDim);
        String dimNum = templateConfig.selectColumnMapDimNum()
                .get(currentSplitDim);
        Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(templateConfig.getDatasetId(), dimNum);
        Set<Long> nextStepDecpOrgIds = getOrCacheDecpBillData(null).getNextStepDecpOrgIds();
        detailRowDimMemb.values()
                .forEach(rowMap -> {
                    rowMap.values()
                            .forEach(rowDimMemb -> {
                                DimMember entityMemb = rowDimMemb.get(index);
                                // Each detail member is resolved once, even when it appears in
                                // many rows.
                                if (!result.containsKey(entityMemb.getMembId())) {
                                    if (nextStepDecpOrgIds == null || nextStepDecpOrgIds.isEmpty()) {
                                        result.put(entityMemb.getMembId(),
                                                new DimMember(entityMemb.getMembId(), entityMemb.getNumber(),
                                                        entityMemb.getLongNumber(), entityMemb.isLeaf()));
                                    } else {
                                        Member member = modelCacheHelper.getMember(dimNum, viewId,
                                                entityMemb.getMembId());
                                        List<Member> parents = modelCacheHelper.getParents(viewId, member, true);
                                        if (parents != null) {
                                            for (Member m : parents) {
                                                if (nextStepDecpOrgIds.contains(m.getId())) {
                                                    result.put(entityMemb.getMembId(),
                                                            new DimMember(m.getId(), m.getNumber(),
                                                                    m.getLongNumber(), m.isLeaf()));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                });
        return result;
    }

    private void updateNewRowToSourceData(Map<Long, List<BillRow>> splitTargetRows, EntryTemplateConfig templateConfig,
                                          DetailMembBillData sourceData, Map<Long, SplitedDataInfo> splitedDataInfoMap,
                                          Map<Long, SplitedDataInfo> preDimSplitedRowData, Map<Long, Map<String, DimMember>> parentRowDimMembMap,
                                          String currentMainEntryKey, Long currentPreSplitRowId) {
        StringBuilder sb = new StringBuilder();
        // Empty source data returns before any change, so the changed-column cache is not written
        // either.
        if (sourceData.getAllRowData()
                .isEmpty()) {
            return;
        }
        // 源数据的length，为了在新增行时使用
        int rowValLength = sourceData.getAllRowData()
                .get(0).length;
        List<String> dimKeysList = templateConfig.getDimKeysList();
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        // 本次拆分操作更改的字段
        Set<String> splitColKeys = templateConfig.getSplitSubKeyMap()
                .keySet();
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        Map<Long, Map<Long, Set<String>>> splitedRowColKeys = getOrCacheSplitedRowColKeys(null, currentMainEntryKey);
        for (Map.Entry<Long, List<BillRow>> rowEntry : splitTargetRows.entrySet()) {
            Long preSplitRowId = rowEntry.getKey();
            Map<String, DimMember> dimMemberMap = parentRowDimMembMap.get(preSplitRowId);
            // 拿到源数据中匹配到的数据，注意此处是直接取出即清除
            Map<String, Object> splitedData = selectRowDataAndClean(dimMemberMap, dimKeysList, splitColKeys, columnIndex,
                    sourceData, true);
            // 由于是刷新，则只把更新的数据减去，后面自动平摊的时候再加上
            SplitedDataInfo preSpliteDataInfo = preDimSplitedRowData.get(preSplitRowId);
            mergeCellVal(preSpliteDataInfo, splitedData, splitColKeys, true);
            List<BillRow> newRows = rowEntry.getValue();
            for (BillRow row : newRows) {
                sb.setLength(0);
                for (String col : dimKeysList) {
                    DimMember member = row.getRowDimMembInfo()
                            .get(col);
                    // The row key is the member ids joined by commas in dimKeysList order. It must
                    // match the keys of getDetailRowStatus, or existing rows are added again as
                    // new rows.
                    sb.append(member.getMembId())
                            .append(',');
                }
                // Drops the trailing comma; this needs at least one dimension key.
                sb.deleteCharAt(sb.length() - 1);
                RowDataStatus rowDataStatus = sourceData.getDetailRowStatus()
                        .get(sb.toString());
                Object[] rowObj;
                if (rowDataStatus != null) {
                    rowObj = sourceData.getAllRowData()
                            .get(rowDataStatus.getRowIndex());
                } else {
                    // 没有找到则新增行
                    rowObj = new Object[rowValLength];
                    boolean leaf = true;
                    // 填充维度数据
                    for (String key : templateConfig.getDimKeysList()) {
                        DimMember member = row.getRowDimMembInfo()
                                .get(key);
                        Integer index = columnIndex.get(key);
                        rowObj[index] = member.getMembId();
                        if (!member.isLeaf()) {
                            // A new row counts as a leaf only when every dimension member on it is
                            // a leaf.
                            leaf = false;
                        }
                    }
                    addNewRow(rowObj, null, leaf, sourceData, sb.toString());
                }
                // 拿到需要合并到源数据的内容
                Map<String, Object> shareVals = row.getColVals();
                // 需要合并到源数据的内容
                mergeRowVal(rowObj, shareVals, columnIndex, splitColKeys);
                Long newRowId = billAggHelper.getRowId(rowObj);
                // 本次拆分更新的字段
                Map<Long, Set<String>> changedColKeys = splitedRowColKeys.computeIfAbsent(newRowId,
                        key -> new HashMap<>(16));
                // Changed columns are recorded per result row and per split row that produced
                // them, so one row can list changes from several split rows.
                Set<String> mdyColKeys = changedColKeys.computeIfAbsent(currentPreSplitRowId,
                        key -> new HashSet<>(16));
                mdyColKeys.addAll(splitColKeys);
                SplitedDataInfo splitedDataInfo = splitedDataInfoMap.computeIfAbsent(newRowId,
                        key -> new SplitedDataInfo());
                mergeCellVal(splitedDataInfo, shareVals, splitColKeys, false);
            }
        }
        // The updated map is cached back only after all target rows are merged.
        getOrCacheSplitedRowColKeys(splitedRowColKeys, currentMainEntryKey);
    }

    /**
     * Adds each share onto the row cell. A null cell or a missing share counts as zero, and both
     * must be BigDecimal.
     */
    private void mergeRowVal(Object[] rowObj, Map<String, Object> sourceVals, Map<String, Integer> columnIndex,
                             Set<String> keys) {
        for (String key : keys) {
            int index = columnIndex.get(key);
            BigDecimal val = (BigDecimal) rowObj[index];
            if (val == null) {
                val = getZero();
            }
            BigDecimal sVal = (BigDecimal) sourceVals.get(key);
            if (sVal == null) {
                sVal = getZero();
            }
            rowObj[index] = val.add(sVal);
        }
    }

    /**
     * Accumulates into the unsaved current value per column: isSub true subtracts the incoming
     * values, false adds them. Missing values count as zero, and a missing CellValueObj is
     * created.
     */
    private void mergeCellVal(SplitedDataInfo splitedDataInfo, Map<String, Object> sourceVals, Set<String> keys,
                              boolean isSub) {
        for (String key : keys) {
            BigDecimal sVal = (BigDecimal) sourceVals.get(key);
            if (sVal == null) {
                sVal = getZero();
            }
            CellValueObj cellValueObj = splitedDataInfo.getNotSaveData()
                    .computeIfAbsent(key, k -> new CellValueObj());
            Object currentVal = cellValueObj.getCurrentVal();
            if (currentVal == null) {
                currentVal = getZero();
            }
            if (isSub) {
                cellValueObj.setCurrentVal(((BigDecimal) currentVal).subtract(sVal));
            } else {
                cellValueObj.setCurrentVal(sVal.add((BigDecimal) currentVal));
            }
        }
    }


    /**
     * Returns the target rows per parent row, with each split column's amount already divided in
     * proportion to the OLAP rates of the detail rows under that parent.
     */
    private Map<Long, List<BillRow>> createSplitTargetRows(
            Map<Long, Map<Long, List<DimMember>>> detailRowDimMemb, Map<Long, Map<String, DimMember>> entryParentRowMap,
            DetailMembBillData sourceData, EntryTemplateConfig templateConfig,
            Map<Long, Map<String, Object>> allRateData, String currentSplitDim, Set<String> splitKeys,
            Long currentSplitRowId) {
        Map<Long, List<BillRow>> result = new HashMap<>(16);
        int index = templateConfig.getDimKeysList()
                .indexOf(currentSplitDim);
        // 员工维度上下游对齐专用，key为下游员工id，value为本次最近的父级维度成员（如果为部门维度就是部门，如果是员工维度的话，就是员工自身）
        Map<Long, DimMember> detailOrgMapSplitOrg = new HashMap<>(16);
        Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
        // The org column is split by the nearest matching ancestor org rather than by the detail
        // member itself.
        boolean isEntityDim = currentSplitDim.equals(templateConfig.getOrgColumnKey());
        Map<Long, Set<Long>> detailOrgOfSplitOrg = new HashMap<>(16);
        if (isEntityDim) {
            detailOrgMapSplitOrg.putAll(getDetailOrgMapSplitOrg(detailRowDimMemb, templateConfig, currentSplitDim,
                    this.getModelCacheHelper()));
            detailOrgMapSplitOrg.forEach((detailOrgId, splitOrg) -> {
                Set<Long> detailOrgIds = detailOrgOfSplitOrg.computeIfAbsent(splitOrg.getMembId(),
                        key -> new HashSet<>(16));
                detailOrgIds.add(detailOrgId);
            });
        }
        entryParentRowMap.forEach((parentRowId, dimMembInfo) -> {
            // 当前parentRow中各拆分字段的比例数据合计
            Map<String, Object> total = new HashMap<>(16);
            // 拆分数据生成后，临时存储所有的拆分行
            Map<Long, BillRow> allTargetRow = new HashMap<>(16);
            // 下游明细所在行信息
            Map<Long, List<DimMember>> detailRowInfo = detailRowDimMemb.get(parentRowId);
            // <维度A的成员ID，维度A的成员ID在下游存在的所有明细ID>
            Map<Long, Set<Long>> mainMembMapRowIds = new HashMap<>(16);
            // 明细行中属于新增行的行ID
            Set<Long> newRowIds = new HashSet<>(16);
            // Groups the detail row ids by their member in the split column and notes which of
            // them are rows added by a split; both are used to decide skipping below.
            detailRowInfo.forEach((rowId, rowDimMembs) -> {
                // 拿到本行下维度A的维度成员信息
                DimMember mainMemb = rowDimMembs.get(index);
                Set<Long> rowIds = mainMembMapRowIds.computeIfAbsent(mainMemb.getMembId(), key -> new HashSet<>());
                rowIds.add(rowId);
                if (allNewRowInfo.containsKey(rowId)) {
                    newRowIds.add(rowId);
                }
            });
            // 清除当前的待拆分数据（一般是上级拆分结果）
            Map<String, Object> toSplitData = selectRowDataAndClean(dimMembInfo, templateConfig.getDimKeysList(),
                    splitKeys, templateConfig.getColumnIndex(), sourceData, false);
            // 表示像员工A_1 -> 员工A_2这种可能会有重复的维度成员信息行，不需要在新增已新增的行的值
            Set<Long> pastMembIds = new HashSet<>(16);
            // 拿到当前parentId下分录明细行的所有维度成员信息
            detailRowInfo.forEach((rowId, rowDimMemb) -> {
                // 拿到当前明细行的所有数据，也就是olap读出来的数据
                Map<String, Object> rateData = allRateData.get(rowId);
                // 取出明细行中当前需要拆分的维度成员
                DimMember mainMemb = rowDimMemb.get(index);
                if (isEntityDim) {
                    // For the org column, detail members are replaced by the split org found for
                    // them. Members with no such org map to null and are left out of the split and
                    // the total.
                    mainMemb = detailOrgMapSplitOrg.get(mainMemb.getMembId());
                }
                // 已经跳过的信息，不再重复新增
                if (mainMemb != null && !pastMembIds.contains(mainMemb.getMembId())) {
                    // 拿到当前维度成员的已生成的额目标行，表示是否存在
                    BillRow billRow = allTargetRow.get(mainMemb.getMembId());
                    if (billRow == null) {
                        Map<String, DimMember> rowDimMembs = new HashMap<>(16);
                        // 重新构建维度成员信息
                        for (Map.Entry<String, DimMember> entry : dimMembInfo.entrySet()) {
                            String colKey = entry.getKey();
                            DimMember member = entry.getValue();
                            if (colKey.equals(currentSplitDim)) {
                                rowDimMembs.put(colKey, mainMemb.cloneObj());
                            } else {
                                rowDimMembs.put(colKey, member.cloneObj());
                            }
                        }
                        // 默认不过去
                        boolean past = false;
                        // Skipping is only checked when some detail rows under this parent are
                        // rows added by a split; otherwise every member gets a target row.
                        if (newRowIds.size() > 0) {
                            // 生成行唯一键
                            StringBuilder sb = new StringBuilder();
                            for (String dimKey : templateConfig.getDimKeysList()) {
                                DimMember member = rowDimMembs.get(dimKey);
                                sb.append(member.getMembId())
                                        .append(',');
                            }
                            sb.deleteCharAt(sb.length() - 1);
                            String rowDimMembStr = sb.toString();
                            // 拿到当前需新增的行，在源数据中的行状态
                            RowDataStatus rowDataStatus = sourceData.getDetailRowStatus()
                                    .get(rowDimMembStr);
                            if (rowDataStatus != null) {
                                if (rowDataStatus.isDetail()) {
                                    Object[] rowData = sourceData.getAllRowData()
                                            .get(rowDataStatus.getRowIndex());
                                    Long rowId1 = ApplyBillAggHelper.getInstance()
                                            .getRowId(rowData);
                                    // 该行是来自其他拆分行的新增行时，不再生成新增的行
                                    NewRowInfo newRowInfo = allNewRowInfo.get(rowId1);
                                    // A detail row that is a new row created under a different
                                    // level-one split row already carries this member, so no
                                    // second row is generated for it here.
                                    if (newRowInfo != null && !parentRowId.equals(newRowInfo.getRefLevelOneSplitRowId())) {
                                        past = true;
                                    }
                                }
                            } else {
                                // The org member was remapped to a split org, so
                                // mainMembMapRowIds, keyed by the raw detail members, is searched
                                // through each child org instead. The row is skipped only if every
                                // child's detail rows are all new rows.
                                if (isEntityDim) {
                                    // 如果是员工维度，，则判断所有该部门下的所有员工是否都调整过，都调整过了则不生成了
                                    Set<Long> detailChildIds = detailOrgOfSplitOrg.get(mainMemb.getMembId());
                                    boolean orgPast = true;
                                    for (Long membId : detailChildIds) {
                                        Set<Long> refRowIds = mainMembMapRowIds.get(membId);
                                        if (refRowIds != null && !newRowIds.containsAll(refRowIds)) {
                                            orgPast = false;
                                            break;
                                        }
                                    }
                                    past = orgPast;
                                } else {
                                    Set<Long> refRowIds = mainMembMapRowIds.get(mainMemb.getMembId());
                                    // Skip when every detail row carrying this member is a row
                                    // added by a split.
                                    if (newRowIds.containsAll(refRowIds)) {
                                        past = true;
                                    }
                                }
                            }
                        }
                        if (!past) {
                            billRow = new BillRow();
                            billRow.setRowDimMembInfo(rowDimMembs);
                            allTargetRow.put(mainMemb.getMembId(), billRow);
                        } else {
                            // Remembering the skipped member stops later detail rows with the same
                            // member from being checked or summed again.
                            pastMembIds.add(mainMemb.getMembId());
                        }
                    }
                    // 当存在当前需要生成的行，才去累加各个可拆分字段的总额
                    if (billRow != null) {
                        // 某一行下的各个字段的值累加
                        mergeVal(billRow.getColVals(), rateData, splitKeys, true, false);
                        // 当前拆分源数据总额累加
                        mergeVal(total, rateData, splitKeys, true, false);
                    }
                }
            });
            // 获取所有最终拆分字段被计算之后剩余的额
            Map<String, Object> allLastVal = new HashMap<>(16);
            // Starts as the full amount to split; each non-last row subtracts its share here, per
            // key.
            allLastVal.putAll(toSplitData);
            // 开始拆分每一块数据
            for (String key : splitKeys) {
                BigDecimal sumVal = (BigDecimal) total.get(key);
                BigDecimal toSplitVal = (BigDecimal) toSplitData.get(key);
                // With a zero total no ratio can be formed, so the whole amount goes to whichever
                // row the HashMap yields first. If there is no target row, this key is not
                // assigned to any row.
                if (sumVal.compareTo(BigDecimal.ZERO) == 0) {
                    // 合计为零时，全部放到第一行
                    if (allTargetRow.size() > 0) {
                        BillRow firstRow = allTargetRow.values()
                                .iterator()
                                .next();
                        firstRow.getColVals()
                                .put(key, toSplitVal);
                    }
                } else {
                    // Count starts at the number of target rows and drops by one per row, so the
                    // row seen when it reaches 1 is the last one and takes the remainder. The rows
                    // then add up to exactly toSplitVal. Example: 100 over three equal rates gives
                    // 33.33, 33.33, then 100 - 66.66 = 33.34.
                    Count count = new Count(allTargetRow.size());
                    allTargetRow.values()
                            .forEach(billRow -> {
                                Map<String, Object> calcVals = billRow.getColVals();
                                // 对应字段总额
                                BigDecimal calcDataVal = (BigDecimal) calcVals.get(key);
                                // 最后一个剩余字段总额
                                BigDecimal lastVal = (BigDecimal) allLastVal.get(key);
                                BigDecimal targetVal = null;
                                if (count.getCount() == 1) {
                                    // 最后一行，就直接将对应字段的最后剩余总额塞到对应字段了
                                    targetVal = lastVal;
                                } else {
                                    // 当前需要拆分的总额乘以当前比例去计算拆分后拿到目标额
                                    targetVal = calcDataVal.divide(sumVal, 10, RoundingMode.HALF_UP)
                                            .multiply(toSplitVal)
                                            .setScale(2, RoundingMode.HALF_UP);
                                    // 扣减当前剩余的可拆分额
                                    lastVal = lastVal.subtract(targetVal);
                                    allLastVal.put(key, lastVal);
                                }
                                calcVals.put(key, targetVal);
                                count.subOne();
                            });
                }
            }
            // Row order follows the HashMap, which also decided which row took the remainder.
            result.put(parentRowId, new ArrayList<>(allTargetRow.values()));
        });
        return result;
    }

    /**
     * Reads the split-column values of the detail row whose dimension members match dimMemberMap,
     * and zeroes them in the source row when clean is true. It returns an empty map when no such
     * detail row exists. dimKeys must not be empty, and every key must be present in dimMemberMap.
     */
    private Map<String, Object> selectRowDataAndClean(Map<String, DimMember> dimMemberMap, List<String> dimKeys, Set<String> splitKeys,
                                                      Map<String, Integer> colIndex, DetailMembBillData sourceData, boolean clean) {
        Map<String, Object> result = new HashMap<>(16);
        StringBuilder sb = new StringBuilder();
        for (String key : dimKeys) {
            DimMember member = dimMemberMap.get(key);
            sb.append(member.getMembId())
                    .append(',');
        }
        // Drops the trailing comma so the key has the form used by getDetailRowStatus. For
        // example, member ids 11 and 22 give "11,22".
        sb.deleteCharAt(sb.length() - 1);
        RowDataStatus rowDataStatus = sourceData.getDetailRowStatus().get(sb.toString());
        if (rowDataStatus != null) {
            Object[] rowData = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
            for (String key : splitKeys) {
                // The value is copied into the result before it is zeroed, so the caller still
                // receives the amount that was cleared. Every split column of the row must hold a
                // BigDecimal.
                result.put(key, (BigDecimal) rowData[colIndex.get(key)]);
                if (clean) {
                    rowData[colIndex.get(key)] = getZero();
                }
            }
        }
        return result;
    }

    /**
     * 将source中各key的值与target中的值合并，结果写回target
     *
     * @param target
     * @param source
     * @param keys
     * @param needAbsolute true 先取绝对值
     * @param isSub        true 减法 false 加法
     */
    private void mergeVal(Map<String, Object> target,
                          Map<String, Object> source, Set<String> keys,
                          boolean needAbsolute, boolean isSub) {
        // A null source leaves the target unchanged. Otherwise every key in keys is written, so a
        // key missing from both maps ends up as zero.
        if (source == null) {
            return;
        }
        for (String key : keys) {
            target.put(key, mergeVal(target.get(key), source.get(key), needAbsolute, isSub));

        }
    }

    /**
     * targetVal+sourceVal，并返回新对象
     */
    private Object mergeVal(Object targetVal, Object sourceVal, boolean needAbsolute, boolean isSub) {
        // needAbsolute applies only to the target value, never to the source. For example, target
        // -5, source 3, absolute and subtract gives 5 - 3 = 2. A null on either side counts as
        // zero.
        BigDecimal tVal = (BigDecimal) targetVal;
        if (tVal == null) {
            tVal = getZero();
        }
        if (needAbsolute) {
            tVal = tVal.abs();
        }
        BigDecimal sVal = (BigDecimal) sourceVal;
        if (sVal == null) {
            sVal = getZero();
        }
        if (isSub) {
            tVal = tVal.subtract(sVal);
        } else {
            tVal = tVal.add(sVal);
        }
        return tVal;
    }


    //读取明细行各拆分列的比例数据
    private Map<Long, Map<String, Object>> readOlapData(Map<Long, Map<Long, List<DimMember>>> detailRowDimMemb,
                                                        EntryTemplateConfig templateConfig) {
        BgApplyBillUtils applyBillUtils = BgApplyBillUtils.getInstance();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Set<String> splitColKeys = templateConfig.getSplitSubKeyMap().keySet();
        //拆分列的列成员信息
        List<BaseColumn> splitCols = templateConfig.getEntryColumns().stream().filter(col -> splitColKeys.contains(col.getKey())).collect(Collectors.toList());
        Map<String, Map<String, String>> colDimMembers = applyBillUtils.getAllColDimMembers(splitCols
                , Long.valueOf(templateConfig.getDatasetId()), modelCacheHelper, true);
        //拆分列对应的比例线索成员
        Map<String, String> splitColMapRateAtMemb = this.getSplitColMapRateAtMemb(splitColKeys, templateConfig.getTemplateID());
        //获取隐藏列的信息
        Map<String, String> hideDimMembers = applyBillUtils.getHideDimMembersFromTempConfig(modelCacheHelper, templateConfig);
        //查询预算数的维度成员 ，包含行维度、隐藏列、成员列
        Map<String, Set<String>> dimMembGroup = new HashMap<>(16);
        applyBillUtils.mergeMap(hideDimMembers, dimMembGroup);
        colDimMembers.values().forEach(colMembs -> applyBillUtils
                .mergeMap(colMembs, dimMembGroup));
        //行维度成员加入
        List<String> rowDimNums = templateConfig.getRowDimNums();
        int dimCount = rowDimNums.size();
        detailRowDimMemb.forEach((parentRowId, allChildRow) -> {
            allChildRow.forEach((rowId, rowDimMembs) -> {
                // Each child's member list is indexed by position, so it must follow the same
                // order as rowDimNums and be at least dimCount long.
                for (int i = 0; i < dimCount; i++) {
                    String dimNum = rowDimNums.get(i);
                    Set<String> membNums = dimMembGroup.computeIfAbsent(dimNum, key -> new HashSet<>(16));
                    membNums.add(rowDimMembs.get(i).getNumber());
                }
            });
        });

        // Every split column needs a ratio member before querying. Without one the split cannot be
        // computed, so the operation stops with a business error.
        if (CollectionUtils.isEmpty(splitColMapRateAtMemb)) {
            throw new KDBizException(ResManager.loadKDString("未维护汇总数据向下拆分的线索成员，请联系管理员。", "BgApplySplitBillPlugin_40", "epm-eb-formplugin"));
        }

        //线索维度只取比例成员
        dimMembGroup.get(SysDimensionEnum.AuditTrail.getNumber()).clear();
        dimMembGroup.get(SysDimensionEnum.AuditTrail.getNumber()).addAll(splitColMapRateAtMemb.values());
        Map<MembersKey, Object> olapData = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, this.getModelId()
                , templateConfig.getDatasetId(), dimMembGroup, true, templateConfig.getTemplateID());
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(Long.valueOf(templateConfig.getDatasetId()));
        Map<Long, Map<String, Object>> allRateData = new HashMap<>(16);
        //每行数据取自身的行维度及隐藏列的成员值，成员列取对应的拆分成员列
        detailRowDimMemb.forEach((parentRowId, allChildRow) -> {
            allChildRow.forEach((rowId, rowDimMembs) -> {
                Map<String, String> dimMembNums = new HashMap<>(16);
                for (int i = 0; i < dimCount; i++) {
                    String dimNum = rowDimNums.get(i);
                    dimMembNums.put(dimNum, rowDimMembs.get(i).getNumber());
                }
                dimMembNums.putAll(hideDimMembers);
                Map<String, Object> rateData = new HashMap<>(splitColKeys.size());
                for (String splitCol : splitColKeys) {
                    Map<String, String> colDimMembs = colDimMembers.get(splitCol);
                    // The same map is reused for every split column. Each column's members and
                    // ratio member overwrite the previous column's entries for the same
                    // dimensions, while row and hidden members stay in place.
                    dimMembNums.putAll(colDimMembs);
                    dimMembNums.put(SysDimensionEnum.AuditTrail.getNumber(), splitColMapRateAtMemb.get(splitCol));
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimMembNums, dimensionList);
                    // A cell with no stored ratio puts null for that column.
                    rateData.put(splitCol, olapData.get(membersKey));

                }
                // The result is keyed by child row id only, and the parent grouping is dropped.
                allRateData.put(rowId, rateData);
            });

        });
        return allRateData;
    }

    //获取所有的拆分列对应的比例线索成员
    private Map<String, String> getSplitColMapRateAtMemb(Set<String> splitColKeys, Long tempId) {
        Set<Long> templateIds = new HashSet<>(1);
        templateIds.add(tempId);
        FormTypeEnum byBillType = ApplyTemplateColCfgService.getInstance().getFormTypeEnumByBillType(getBillType());
        Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> auditTrailAllCfg = ApplyTemplateColCfgService.getInstance().queryColAuditTrailAllCfgByTemplateId(templateIds, byBillType);
        Map<String, ApplyTemplateAtAllCfgEntity> cfgEntityMap = auditTrailAllCfg.get(tempId);
        Map<String, String> splitColMapRateAtMemb = new HashMap<>(16);
        for (String splitCol : splitColKeys) {
            splitColMapRateAtMemb.put(splitCol, cfgEntityMap.get(splitCol).getRatioMembNum());
        }
        return splitColMapRateAtMemb;
    }


    //将明细级数据封装至父亲行
    private Map<Long, Map<Long, List<DimMember>>> selectDetailRowDimMemb(Map<Long, Map<String, DimMember>> entryParentRowMap,
                                                                         DetailMembBillData sourceData,
                                                                         EntryTemplateConfig templateConfig) {
        // For each parent row, scans every source row and keeps the detail rows whose members fall
        // under that parent. Each member list follows dimKeysList order, which later lookups read
        // by position.
        Map<Long, Map<Long, List<DimMember>>> result = new HashMap<>(16);
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        Map<String, String> dimColMapDimNum = templateConfig.selectColumnMapDimNum();
        List<String> dimKeysList = templateConfig.getDimKeysList();
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        for (Map.Entry<Long, Map<String, DimMember>> entry : entryParentRowMap.entrySet()) {
            Long parentRowId = entry.getKey();
            Map<Long, List<DimMember>> detailChildRowMembNums = new HashMap<>(16);
            Map<String, String> members = entry.getValue().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getNumber()));
            Map<String, Set<Long>> detailChildMemb = billAggHelper.getDetailChildMemb(members, modelCacheHelper, viewIds, templateConfig);
            for (Object[] rowData : sourceData.getAllRowData()) {
                if (billAggHelper.isDetailRow(rowData)) {
                    boolean match = billAggHelper.matchChildRow(dimKeysList, columnIndex, detailChildMemb, rowData);
                    if (match) {
                        List<DimMember> rowDimMembs = new ArrayList<>(dimKeysList.size());
                        for (String dimColKey : dimKeysList) {
                            Long membId = (Long) rowData[columnIndex.get(dimColKey)];
                            String dimNum = dimColMapDimNum.get(dimColKey);
                            Member member = modelCacheHelper.getMember(dimNum,
                                    viewIds.get(dimNum),
                                    membId);
                            DimMember dimMember = new DimMember(membId, member.getNumber(), member.getLongNumber(), member.isLeaf());
                            rowDimMembs.add(dimMember);
                        }
                        detailChildRowMembNums.put(billAggHelper.getRowId(rowData), rowDimMembs);
                    }
                }
            }
            result.put(parentRowId, detailChildRowMembNums);
        }
        return result;
    }

    //清除已拆分行的数据，并将拆分值回写至父级行
    private void clearSplitDataOnDim(Map<Long, SplitedDataInfo> splitedDataMap,
                                     Long currentSplitRowId,
                                     String currentMainEntryKey,
                                     Map<Long, SplitedDataInfo> preDimSplitedRowData,
                                     boolean reWriteNoSaveData, boolean cleanNewRow) {
        EntryTemplateConfig tempConfig = getTempConfig(currentMainEntryKey);
        List<Integer> deledRowIndexOnSource = new ArrayList<>(16);
        if (splitedDataMap.size() > 0) {
            Map<Long, Map<Long, Set<String>>> splitedRowColKeys = this.getOrCacheSplitedRowColKeys(null, currentMainEntryKey);
            //读取当前节点的数据
            ApplyBillEntityData currentNodeData = this.getCurrentNodeData(currentMainEntryKey);
            //封装为map 父级行
            Map<Long, Map<String, String>> entryParentRowMap = this.getEntryParentRowMap(preDimSplitedRowData.keySet(), currentNodeData, tempConfig, true);
            DetailMembBillData sourceData = getSourceData(currentMainEntryKey);
            ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
            Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
            Map<Long, Map<String, Object>> totalBackData = new HashMap<>(16);
            Map<Long, Integer> parentRowIndex = new HashMap<>(16);
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            Map<String, Long> dimNumMapViewIds = modelCacheHelper.getViewsByDataSet(tempConfig.getDatasetId());
            Map<String, String> columnMapDimNum = tempConfig.selectColumnMapDimNum();
            // seq is the row's index in getAllRowData before any removal. The deleted indices and
            // the parent indices both rely on it.
            int seq = 0;
            //缓存的新增行信息
            Map<Long, NewRowInfo> allNewRowIds = this.getOrCacheAllNewRowInfo(null);
            for (Object[] rowData : sourceData.getAllRowData()) {
                Long rowId = billAggHelper.getRowId(rowData);
                SplitedDataInfo rowDataInfo = splitedDataMap.get(rowId);
                if (rowDataInfo != null) {
                    //需要回写至父行
                    Map<String, String> longNums = getRowDimMembLongNums(tempConfig.getDimKeysList(), columnIndex,
                            rowData, modelCacheHelper, columnMapDimNum, dimNumMapViewIds);
                    Long parentRowId = getMatchParentRow(entryParentRowMap, longNums);
                    Map<String, Object> allBackData = totalBackData.computeIfAbsent(parentRowId, key -> new HashMap<>(16));
                    //未保存及已保存数据汇总至父行的回写数据
                    mergeCellData(rowDataInfo.getNotSaveData()
                            , allBackData, rowData, columnIndex);
                    mergeCellData(rowDataInfo.getHadSaveData()
                            , allBackData, rowData, columnIndex);
                    if (reWriteNoSaveData) {
                        //已保存数据取反后作为未保存数据
                        reWriteHadSaveData(rowDataInfo);
                    }
                    // Split-generated rows already in EDIT stay in the cache marked DELETED. Rows
                    // still NEW are dropped outright. In both cases the source row is queued for
                    // removal.
                    if (cleanNewRow) {
                        //拆分新增行需要删除
                        NewRowInfo newRowInfo = allNewRowIds.get(rowId);
                        if (newRowInfo != null) {
                            if (newRowInfo.getStatus() == NewRowStatusEnum.EDIT) {
                                newRowInfo.setStatus(NewRowStatusEnum.DELETED);
                            } else if (newRowInfo.getStatus() == NewRowStatusEnum.NEW) {
                                allNewRowIds.remove(rowId);
                            }
                            deledRowIndexOnSource.add(seq);
                        }
                    }

                    //移除当前拆分行在该行上记录的变更列
                    Map<Long, Set<String>> changedKeysOnPreSplitRow = splitedRowColKeys.get(rowId);
                    if (changedKeysOnPreSplitRow != null) {
                        changedKeysOnPreSplitRow.remove(currentSplitRowId);
                    }
                }
                // Parent positions are recorded in the same pass so the write-back can address
                // parent rows by index.
                if (entryParentRowMap.containsKey(rowId)) {
                    parentRowIndex.put(rowId, seq);
                }
                seq++;
            }
            //回写值
            addBackValToParentRow(totalBackData, parentRowIndex, sourceData,
                    columnIndex, preDimSplitedRowData);
            // Must run after the write-back, because removing rows shifts the indices held in
            // parentRowIndex.
            cleanNewRowInfoAfterRoll(deledRowIndexOnSource, sourceData, tempConfig);
            // Stores the map back, since the current split row was removed from it above.
            this.getOrCacheSplitedRowColKeys(splitedRowColKeys, currentMainEntryKey);

        }
        //清除由当前拆分行产生的新增行
        cleanNotEndNewRow(currentMainEntryKey, preDimSplitedRowData.keySet());
        cacheNewRowInfo();
    }

    //清除当前拆分行基于上级拆分行产生的新增行
    private void cleanNotEndNewRow(String entryKey, Set<Long> preSplitRowIds) {
        Long currentSplitRowId = getCurrentSplitRowId(entryKey);
        if (currentSplitRowId == null) {
            //一级拆分时不需要清除下级产生的动态行
            return;
        }
        Map<Long, NewRowInfo> allNewRowInfo = this.getOrCacheAllNewRowInfo(null);
        Iterator<Map.Entry<Long, NewRowInfo>> iterator = allNewRowInfo.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, NewRowInfo> next = iterator.next();
            NewRowInfo rowInfo = next.getValue();
            Long preSplitRowId = rowInfo.getPreSplitRowId();
            Long refLevelOneSplitRowId = rowInfo.getRefLevelOneSplitRowId();
            //不是由于该次拆分新增出来的行数据，则不处理
            if (!preSplitRowIds.contains(refLevelOneSplitRowId)) {
                continue;
            }
            // Only rows created directly from the current split row, and carrying dimension
            // members, are cleared.
            if (currentSplitRowId.equals(preSplitRowId)
                    && rowInfo.getRowDimMembIds() != null) {
                if (rowInfo.getStatus() == NewRowStatusEnum.EDIT) {
                    rowInfo.setStatus(NewRowStatusEnum.DELETED);
                } else if (rowInfo.getStatus() == NewRowStatusEnum.NEW) {
                    iterator.remove();
                }
            }
        }
    }

    private void cleanNewRowInfoAfterRoll(List<Integer> deledRowIndexOnSource, DetailMembBillData sourceData, EntryTemplateConfig tempConfig) {
        if (deledRowIndexOnSource.size() > 0) {
            // Slots are nulled first so the remaining indices stay valid during the loop. removeIf
            // then compacts the list in one pass. updateMembIdsMapIndex receives the sorted
            // original indices.
            Collections.sort(deledRowIndexOnSource);
            for (Integer index : deledRowIndexOnSource) {
                Object[] rowData = sourceData.getAllRowData().get(index);
                sourceData.getAllRowData().set(index, null);
                String rowDimMembIdStr = ApplyBillAggHelper.getInstance()
                        .getRowDimMembIdStr(rowData, tempConfig.getDimKeysList(),
                                tempConfig.getColumnIndex());
                // The row's status entry is removed together with the row, so its member key no
                // longer resolves.
                sourceData.getDetailRowStatus().remove(rowDimMembIdStr);
            }
            sourceData.getAllRowData().removeIf(rowData -> rowData == null);
            updateMembIdsMapIndex(sourceData, deledRowIndexOnSource);
        }
    }

    /**
     * Reads the new-row map and writes it back, storing the changes made to it in memory.
     */
    private void cacheNewRowInfo() {
        Map<Long, NewRowInfo> allNewRowInfo = this.getOrCacheAllNewRowInfo(null);
        this.getOrCacheAllNewRowInfo(allNewRowInfo);
    }


    /**
     * Rebuilds the unsaved data so it cancels the saved data. A saved 120 becomes an unsaved -120,
     * giving a net of zero. Null entries and null values are skipped.
     */
    private void reWriteHadSaveData(SplitedDataInfo rowDataInfo) {
        rowDataInfo.getNotSaveData().clear();
        for (Map.Entry<String, CellValueObj> entry : rowDataInfo.getHadSaveData().entrySet()) {
            CellValueObj valueObj = entry.getValue();
            String key = entry.getKey();
            if (valueObj != null) {
                Object currentVal = valueObj.getCurrentVal();
                if (currentVal != null) {
                    CellValueObj cellValueObj = new CellValueObj();
                    if (currentVal instanceof BigDecimal) {
                        cellValueObj.setCurrentVal(mergeVal(getZero(), valueObj.getCurrentVal(), false, true));
                    } else {
                        //非数值 取修改前的值
                        cellValueObj.setCurrentVal(valueObj.getPreModifVal());
                        cellValueObj.setPreModifVal(null);
                    }
                    rowDataInfo.getNotSaveData().put(key, cellValueObj);
                }
            }
        }
    }

    private void rollbackALlData() {
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        Map<Long, NewRowInfo> allNewRowInfo = this.getOrCacheAllNewRowInfo(null);
        //按模板编号分组的新增行
        Map<String, Set<Long>> newRowIdMapTempNum = new HashMap<>(entryTemplateConfig.size());
        allNewRowInfo.forEach((rowId, newRowInfo) -> {
            Set<Long> newRowIds = newRowIdMapTempNum.computeIfAbsent(newRowInfo.getTemplateNumber(), key -> new HashSet<>(16));
            newRowIds.add(rowId);
        });
        Map<String, Map<Long, Map<String, Object>>> rollBackSplitData = getOrCacheRollBackSplitData(null);
        // Split data is rolled back first, then the entries are refreshed, then the caches are
        // updated from the same rollback data.
        this.rollBackAllSplitData(entryTemplateConfig, rollBackSplitData, newRowIdMapTempNum, allNewRowInfo);
        updateEntry4RollBackALl(entryTemplateConfig);
        updateCacheAfterRollBackAll(entryTemplateConfig, rollBackSplitData);
    }


    /**
     * key:分录key,value:Map<分录行id(非页面行id)，key:列key,value：该列已保存数据的合计>
     */
    private Map<String, Map<Long, Map<String, Object>>> getOrCacheRollBackSplitData(Map<String, Map<Long, Map<String, Object>>> rollbackDataKeys){
        // This doubles as reader and writer. A null argument loads the map from the page cache, or
        // gives a new empty map if nothing is cached. A non-null argument is stored and returned
        // unchanged.
        if (rollbackDataKeys ==null){
            String cacheStr = getPageCache().get("RollBackSplitDataKeys");
            if (StringUtils.isNotEmpty(cacheStr)){
                rollbackDataKeys = (Map<String, Map<Long, Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(cacheStr);
            }else {
                rollbackDataKeys = new HashMap<>(16);
            }
        } else {
            getPageCache().put("RollBackSplitDataKeys",SerializationUtils.serializeToBase64(rollbackDataKeys));
        }
        return rollbackDataKeys;
    }





    /** 合并录入数据或者删除的录入数据 到 行数据对应的列数据；
     * 并将拆分出的数据累加到allBackData；
     */
    private void mergeCellData(Map<String, CellValueObj> modifiedData,Map<String, Object> allBackData,
                                      Object[] rowData, Map<String, Integer> columnIndex){
        // A null modifiedData does nothing. A null rowData or allBackData skips only that side.
        if (modifiedData != null){
            for (Map.Entry<String, CellValueObj> dataEntry : modifiedData.entrySet()){
                String key = dataEntry.getKey();
                CellValueObj cellVal = dataEntry.getValue();
                // Every modified key must be in columnIndex, or the lookup fails on unboxing.
                int index = columnIndex.get(key);
                //金额类型普通处理
                Object currentVal = cellVal.getCurrentVal();
                // Numbers are taken off the row and added to the return totals. For example, a row
                // of 100 with 30 split off becomes 70, and that column's total grows by 30. The
                // row cell must already hold a value of the same type.
                if (currentVal instanceof BigDecimal){
                    //原始数据扣减拆分数据
                    if (rowData != null ){
                        Object val = rowData[index];
                        rowData[index] = ((BigDecimal) val).subtract((BigDecimal)currentVal);
                    }
                    if (allBackData !=null){
                        Object sumVal = allBackData.get(key);
                        if (sumVal == null){
                            sumVal = getZero();
                        }
                        allBackData.put(key,((BigDecimal)sumVal).add((BigDecimal)currentVal));
                    }
                } else if (currentVal instanceof Integer) {
                    //整数扣减与累加
                    if (rowData != null ){
                        Object val = rowData[index];
                        rowData[index] = (Integer)val - (Integer)currentVal;
                    }
                    if (allBackData !=null){
                        Object sumVal = allBackData.get(key);
                        if (sumVal == null){
                            sumVal = 0;
                        }
                        allBackData.put(key,(Integer)sumVal+(Integer)currentVal);
                    }
                } else {
                    //其他类型恢复修改前的值
                    if (rowData != null ){
                        rowData[index] = cellVal.getPreModifVal();
                    }
                }
            }
        }
    }


    /** 回滚所有拆分数据到源数据，并删除新增行
     * */
    private void rollBackAllSplitData(Map<String, EntryTemplateConfig> entryTemplateConfig,
                                      Map<String, Map<Long, Map<String, Object>>> rollBackSplitData,
                                      Map<String,Set<Long>> newRowIdMapTempNum,
                                      Map<Long, NewRowInfo> allNewRowInfo){
        for (Map.Entry<String, EntryTemplateConfig> configEntry : entryTemplateConfig.entrySet()){
            String entryKey = configEntry.getKey();
            //拆分分录不回滚
            if (!isMainEntry(entryKey)){
                continue;
            }
            //更改源数据
            DetailMembBillData sourceData = getSourceData(entryKey);
            sourceData.initRowStatusByRowId();
            EntryTemplateConfig templateConfig = configEntry.getValue();
            Map<String, Integer> columnIndex = templateConfig.getColumnIndex();


            //1、所有的拆分数据回滚到原始数据；
            Map<Long, SplitRowData> preSplitRowInfo = getOrCacheSplitRowInfo(null, entryKey);
            // Split rows of every dimension are rolled back first, then the data split off the
            // pre-split row itself. The source row then ends with all split amounts removed.
            preSplitRowInfo.forEach((preSplitRowId,splitRowInfo)->{
                splitRowInfo.getSplitedRows().forEach((splitDim,rowsSplitedInfo)->{
                    rowsSplitedInfo.forEach((rowId,splitedInfo)->{
                        rollbackSplitData2Source(sourceData,rowId,splitedInfo,columnIndex);
                    });
                    //单独缓存每个拆分维度的拆分返回数据
                    cacheRollBackSplitData(rowsSplitedInfo,entryKey,rollBackSplitData);
                });
                rollbackSplitData2Source(sourceData,preSplitRowId,splitRowInfo.getSplitedData(),columnIndex);
                //历史保存数据合并到拆分前数据
                reWriteHadSaveData(splitRowInfo.getSplitedData());
                // Resets the row to its first non-detail dimension, so that list must not be
                // empty.
                splitRowInfo.setCurrentSplitDim(splitRowInfo.getNotDetailDimColumn().get(0));
                splitRowInfo.setCurrentFocusSplitDim(splitRowInfo.getNotDetailDimColumn().get(0));
                splitRowInfo.getSplitedRows().clear();
            });
            //2、将新增行删除；
            Set<Long> newRowIds = newRowIdMapTempNum.get(templateConfig.getNumber());
            if (newRowIds != null){
                List<Integer> toDelIndex = new ArrayList<>(16);
                for (Long newRowId:newRowIds){
                    // Every id in newRowIds must have an entry in allNewRowInfo.
                    NewRowInfo newRowInfo = allNewRowInfo.get(newRowId);
                    // NEW rows are dropped from allNewRowInfo outright, while EDIT rows stay in it
                    // marked DELETED. Rows of any other status stay in the map but still leave the
                    // source data.
                    if (newRowInfo.getStatus() == NewRowStatusEnum.NEW){
                        allNewRowInfo.remove(newRowId);
                    }else if (newRowInfo.getStatus() == NewRowStatusEnum.EDIT){
                        newRowInfo.setStatus(NewRowStatusEnum.DELETED);
                    }
                    RowDataStatus dataStatus = sourceData.getSourceDataRowStatus().remove(newRowId);
                    if (dataStatus != null) {
                        toDelIndex.add(dataStatus.getRowIndex());
                    }
                }
                // Indexes are gathered first and removed in one call after the loop.
                if (toDelIndex.size()>0){
                    cleanNewRowInfoAfterRoll(toDelIndex,sourceData,templateConfig);
                }
            }
        }
    }


    private void updateCacheAfterRollBackAll(Map<String, EntryTemplateConfig> entryTemplateConfig,
                                             Map<String, Map<Long, Map<String, Object>>> rollBackSplitData){
        //更新单据单据体数据；
        entryTemplateConfig.keySet().forEach(entryKey->{
            if (isMainEntry(entryKey)){
                Map<Long, SplitRowData> preSplitRowInfo = getOrCacheSplitRowInfo(null, entryKey);
                // 行分录缓存的拆分列集合清空；
                getOrCacheSplitedRowColKeys(new HashMap<>(16),entryKey);
                // SplitRowInfo缓存更新
                getOrCacheSplitRowInfo(preSplitRowInfo,entryKey);
            }
        });
        //缓存拆分数据;
        getOrCacheRollBackSplitData(rollBackSplitData);
        //拆分维度行缓存
        getOrCacheCurrentSplitRowId(new HashMap<>(16));
        cacheAllBillEntityNodeData(true);
        cacheNewRowInfo();
        cacheAllSourceData();
    }


    /**回滚所有拆分分录数据
     * 拆分分录回填已保存列并设置未拆分，清空原始分录数据
     *
     * */
    private void updateEntry4RollBackALl(Map<String, EntryTemplateConfig> entryTemplateConfig){
        for (Map.Entry<String, EntryTemplateConfig> configEntry : entryTemplateConfig.entrySet()){
            String entryKey = configEntry.getKey();
            //替换源数据，拆分分录除外
            if (!isMainEntry(entryKey)){
                continue;
            }
            //更改源数据
            DetailMembBillData sourceData = getSourceData(entryKey);
            EntryTemplateConfig templateConfig = configEntry.getValue();
            int entrySeq = getEntrySeqByMainEntryKey(entryKey);
            //更新分录
            String splitEntryKey = getSplitEntryKey(entryKey);
            DynamicObjectCollection preSplitEntryDatas = getModel().getEntryEntity(splitEntryKey);
            if (preSplitEntryDatas.size()>0){
                StringBuilder sb = new StringBuilder();
                EntryTemplateConfig splitEntryConfig = getSplitEntryConfig(splitEntryKey);
                for (DynamicObject row:preSplitEntryDatas){
                    // The same StringBuilder is reused to build every row's key.
                    String rowDimMembStr = ApplyBillPluginUitl.selectDimMembIdStr(sb, row, splitEntryConfig.getDimKeysList());
                    RowDataStatus rowDataStatus = sourceData.getDetailRowStatus().get(rowDimMembStr);
                    // Split rows without a matching detail row in the source data keep their
                    // values and status.
                    if (rowDataStatus != null){
                        Object[]  rowData = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
                        //已保存列回填
                        for (String splitKey:templateConfig.getSplitSubKeyMap().keySet()){
                            String subKey = templateConfig.getSplitSubKeyMap().get(splitKey);
                            Object subData = rowData[templateConfig.getColumnIndex().get(splitKey)];
                            // Saved values are written to the split entry field whose name has
                            // "h_" replaced by "s_".
                            row.set(subKey.replace("h_","s_"),subData);
                        }
                        //分录拆分状态设置未拆分
                        row.set("s_splitstatus" + entrySeq, SplitStatus.NOTSPLIT.getName());
                    }
                }
            }
            getView().updateView(splitEntryKey);
            EntryGrid entryGrid = getControl(splitEntryKey);
            entryGrid.clearEntryState();
            entryGrid = getControl(entryKey);
            entryGrid.clearEntryState();
            // Main entry rows are removed only after the split entry has been refreshed and both
            // grids' state cleared.
            getModel().deleteEntryData(entryKey);
            //拆分维度更新；
            updateSplitDimPathShow(entryKey,null);
        }
    }




    private void rollbackSplitData2Source(DetailMembBillData sourceData,Long rowId,SplitedDataInfo splitedData,Map<String, Integer> columnIndex){
        RowDataStatus rowDataStatus = sourceData.getSourceDataRowStatus().get(rowId);
        // A row id unknown to the source data is skipped. Both unsaved and saved split values are
        // taken off the row, and nothing is totalled.
        if (rowDataStatus !=null){
            Object[] rowData = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
            //录入未保存的数据减去（需要减去实体数据）
            mergeCellData(splitedData.getNotSaveData(),null,rowData,columnIndex);
            //实体已保存的数据减去
            mergeCellData(splitedData.getHadSaveData(),null,rowData,columnIndex);
        }
    }



    /** 只回滚当前维度的拆分的数据，进一步更新回滚维度
     * 当前行前一拆分维度返回的拆分数据是做为原始拆分数据存在
     * */
    private void rollbackDimSplit(){
        String currentMainEntryKey = getCurrentEntityKey();
        Long currentSplitRowId = getCurrentSplitRowId(currentMainEntryKey);
        Map<Long, SplitRowData> splitRowInfo = getOrCacheSplitRowInfo(null, currentMainEntryKey);
        SplitRowData currentSplitRowData = splitRowInfo.get(currentSplitRowId);
        String currentSplitDim = currentSplitRowData.getCurrentSplitDim();
        String preSplitDim = currentSplitRowData.getPreSplitDim(currentSplitDim);
        //删除当前维度拆分返回数据
        Map<Long, SplitedDataInfo> splitedDataInfoMap = currentSplitRowData.getSplitedRows().get(currentSplitDim);
        Map<Long, SplitedDataInfo> preDimSplitedRowData = currentSplitRowData.getSplitedRows().get(preSplitDim);
        // The first split dimension has no earlier dimension result. In that case, the data split
        // off the current row itself takes that role under the current row id.
        if (preDimSplitedRowData == null){
            preDimSplitedRowData = new HashMap<>();
            preDimSplitedRowData.put(currentSplitRowId,currentSplitRowData.getSplitedData());
        }
        if (splitedDataInfoMap !=null){
            //合并拆分数据到前一个拆分维度返回的拆分数据中
            clearSplitDataOnDim(splitedDataInfoMap,currentSplitRowId,currentMainEntryKey,preDimSplitedRowData,false,true);
            cacheRollBackSplitData(splitedDataInfoMap,currentMainEntryKey);
        }
        // The dimension is removed only after its data has been merged back and cached. The row
        // then steps back to the previous dimension.
        currentSplitRowData.getSplitedRows().remove(currentSplitDim);
        currentSplitRowData.setCurrentSplitDim(preSplitDim);
        currentSplitRowData.setCurrentFocusSplitDim(preSplitDim);
        markRowNotPastZero(currentSplitRowData,preSplitDim,getTempConfig(currentMainEntryKey).getSplitColumnMap().keySet(),false);
        //更新分录数据
        updateSplitResultEntryData(currentMainEntryKey,getSplitEntryKey(currentMainEntryKey),currentSplitRowId,splitRowInfo,null,preSplitDim);
        //拆分维度更新；
        updateSplitDimPathShow(currentMainEntryKey,currentSplitRowId);
        //更新splitRowInfo缓存
        getOrCacheSplitRowInfo(splitRowInfo,currentMainEntryKey);
        //缓存SourceData
        cacheSourceData(currentMainEntryKey);
    }



    /** 返回数据添加到父级行
     */
    private void addBackValToParentRow(Map<Long, Map<String, Object>> totalBackData, Map<Long, Integer> parentRowIndex,
                                       DetailMembBillData sourceData, Map<String, Integer> columnIndex,
                                       Map<Long, SplitedDataInfo> preDimSplitedRowData){
        if (totalBackData.size()>0){
            for (Map.Entry<Long, Map<String, Object>> backDataEntry:totalBackData.entrySet()){
                // Each back-data row id must be present in both parentRowIndex and
                // preDimSplitedRowData.
                int rowIndex = parentRowIndex.get(backDataEntry.getKey());
                Object[] rowData = sourceData.getAllRowData().get(rowIndex);
                SplitedDataInfo splitedDataInfo = preDimSplitedRowData.get(backDataEntry.getKey());
                Map<String, CellValueObj> notSaveData = splitedDataInfo.getNotSaveData();
                for (Map.Entry<String,Object> dataEntry:backDataEntry.getValue().entrySet()){
                    Object val = dataEntry.getValue();
                    int colIndex = columnIndex.get(dataEntry.getKey());
                    Object oldVal = rowData[colIndex];
                    // A CellValueObj is created even for non-numeric values, which are otherwise
                    // ignored.
                    CellValueObj cellValueObj = notSaveData.computeIfAbsent(dataEntry.getKey(), key -> new CellValueObj());
                    Object currentVal = cellValueObj.getCurrentVal();
                    // The value goes both into the parent row and into its unsaved current value.
                    // For example, a parent of 50 plus 20 back gives 70, and a null current value
                    // becomes 20.
                    if (val instanceof BigDecimal){
                        //父级分配到原始值
                        rowData[colIndex] = ((BigDecimal) oldVal).add((BigDecimal) val);
                        if (currentVal == null){
                            currentVal = getZero();
                        }
                        //父级分配数据挂在新值
                        cellValueObj.setCurrentVal(((BigDecimal) currentVal).add((BigDecimal) val));
                    } else if (val instanceof Integer) {
                        rowData[colIndex] = (Integer)oldVal + (Integer)val;
                        if (currentVal == null){
                            currentVal = 0;
                        }
                        //父级分配数据挂在新值
                        cellValueObj.setCurrentVal((Integer)currentVal+(Integer)val);
                    }
                }

            }
        }
    }


    private Map<String,String> getRowDimMembLongNums(List<String> dimKeysList,Map<String, Integer> columnIndex, Object[] rowData, IModelCacheHelper modelCacheHelper,
                                                           Map<String,String> colMapDimNums,Map<String,Long> viewIds){
        Map<String,String> longNums = new HashMap<>(16);
        for (String dimKey:dimKeysList){
            Long membId = (Long)rowData[columnIndex.get(dimKey)];
            String dimNum = colMapDimNums.get(dimKey);
            Long viewId = viewIds.get(dimNum);
            Member member = modelCacheHelper.getMember(dimNum, viewId, membId);
            // The long number is wrapped in "!" to pair with the "!"-wrapped parent numbers, so a
            // parent "!A1!" is not found inside "!A10!".
            longNums.put(dimKey,"!"+member.getLongNumber()+"!");
        }

        return longNums;
    }



    /**
     * Returns the first parent row whose every dimension number is found inside the row's long
     * number for the same key. A parent with no dimension entries matches any row. Null is
     * returned when none match. With a HashMap argument, the row chosen among several matches is
     * not predictable.
     */
    private Long getMatchParentRow(Map<Long,Map<String,String>> entryParentRowMap,Map<String,String> longNums){
        Long parentRowId = null;
        label:
        for (Map.Entry<Long, Map<String, String>> parentRowMap : entryParentRowMap.entrySet()){
            for (Map.Entry<String,String> membNumEntry: parentRowMap.getValue().entrySet()){
                String longNum = longNums.get(membNumEntry.getKey());
                if (longNum != null && longNum.contains(membNumEntry.getValue())){
                    continue;
                }else {
                    continue label;
                }
            }
            parentRowId = parentRowMap.getKey();
            break;
        }
        return parentRowId;
    }


    /** 父级行的各维度成员信息
     */
    private Map<Long, Map<String, DimMember>> getEntryParentRowDimMembMap(Set<Long> parentRowIds,
                                                                         ApplyBillEntityData entityData,
                                                                         EntryTemplateConfig templateConfig){
        Map<Long, Map<String, DimMember>> result = new HashMap<>(16);
        List<Long> rowIds = entityData.getRowIds();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        // index follows rowIds, so cell data is read at the same position as its row id.
        for (int index = 0; index < rowIds.size(); index++){
            Long rowId = rowIds.get(index);
            if (parentRowIds.contains(rowId)){
                Map<String, DimMember> dimMembInfo = new HashMap<>(16);
                for (String key:templateConfig.getDimKeysList()){
                    EntityCellBaseData cellBaseData = entityData.getCellBaseData(index, key);
                    String dimNum = columnMapDimNum.get(key);
                    Long viewId = viewIds.get(dimNum);
                    Member member = modelCacheHelper.getMember(dimNum, viewId, cellBaseData.getId());
                    // Members not found in the cache are left out, so a row's map may lack some
                    // dimension keys.
                    if (member != null){
                        DimMember dimMember = new DimMember(member.getId(), member.getNumber(), member.getLongNumber(),
                                member.isLeaf());
                        dimMembInfo.put(key,dimMember);
                    }
                }
                result.put(rowId,dimMembInfo);
            }
        }
        return result;
    }


    /** 父级行的各维度成员编码，needSign为true时编码前后加"!"
     */
    private Map<Long, Map<String, String>> getEntryParentRowMap(Set<Long> parentRowIds, ApplyBillEntityData entityData,
                                                               EntryTemplateConfig templateConfig, boolean needSign){
        Map<Long, Map<String, String>> result = new HashMap<>(16);
        List<Long> rowIds = entityData.getRowIds();
        for (int index = 0; index < rowIds.size(); index++){
            Long rowId = rowIds.get(index);
            if (parentRowIds.contains(rowId)){
                Map<String, String> dimMembNums = new HashMap<>(16);
                for (String key:templateConfig.getDimKeysList()){
                    EntityCellBaseData cellBaseData = entityData.getCellBaseData(index, key);
                    if (needSign){
                        dimMembNums.put(key,"!"+cellBaseData.getNumber()+"!");
                    }else {
                        dimMembNums.put(key,cellBaseData.getNumber());
                    }
                }
                result.put(rowId,dimMembNums);
            }
        }
        return result;
    }


    private void cacheRollBackSplitData(Map<Long, SplitedDataInfo> rollbackData, String mainEntryKey){
        // Empty input leaves the page cache untouched. Otherwise the cached map is read, merged
        // and written back.
        if (rollbackData.isEmpty()){
            return;
        }
        Map<String, Map<Long, Map<String, Object>>> rollBackSplitData = getOrCacheRollBackSplitData(null);
        cacheRollBackSplitData(rollbackData,mainEntryKey,rollBackSplitData);
        getOrCacheRollBackSplitData(rollBackSplitData);
    }


    /** 按行累加回滚的已保存数据
     */
    private void cacheRollBackSplitData(Map<Long, SplitedDataInfo> rollbackData, String mainEntryKey,
                                        Map<String, Map<Long, Map<String, Object>>> rollBackSplitData){
        Map<Long, Map<String, Object>> splitKeysOnRow = rollBackSplitData.computeIfAbsent(mainEntryKey, key -> new HashMap<>(16));
        rollbackData.forEach((rowId,rowInfo)->{
            Map<String, CellValueObj> hadSaveData = rowInfo.getHadSaveData();
            // Only saved data is totalled, per row and column. For example, 10 and then 5 for the
            // same row and column gives 15 across calls.
            if (hadSaveData.size()>0){
                Map<String, Object> rollBackData = splitKeysOnRow.computeIfAbsent(rowId, key -> new HashMap<>(16));
                for (Map.Entry<String, CellValueObj> dataEntry:hadSaveData.entrySet()){
                    String colKey = dataEntry.getKey();
                    Object val = dataEntry.getValue().getCurrentVal();
                    Object sumVal = rollBackData.get(colKey);
                    if (val != null){
                        if (val instanceof BigDecimal){
                            if (sumVal == null){
                                sumVal = getZero();
                            }
                            sumVal = ((BigDecimal) sumVal).add((BigDecimal) val);
                        } else if (val instanceof Integer) {
                            if (sumVal == null){
                                sumVal = 0;
                            }
                            sumVal = (Integer)sumVal + (Integer)val;
                        } else {
                            // A non-numeric value clears the total to null. A null value keeps the
                            // earlier total, or stores null if there was none.
                            sumVal = null;
                        }
                    }
                    rollBackData.put(colKey,sumVal);
                }
            }
        });
    }


    private Map<String, Object> selectAllModifSplitData(List<SplitedDataInfo> splitedDataInfos, Set<String> splitColKeys,
                                                        boolean needHadSave, boolean isRollBack){
        Map<String, Object> splitData = new HashMap<>(16);
        // needHadSave picks saved over unsaved data. A null list gives an empty map.
        if (splitedDataInfos != null){
            splitedDataInfos.forEach(modifData -> selectAllModifSplitData(needHadSave ? modifData.getHadSaveData()
                    : modifData.getNotSaveData(), splitColKeys, splitData, isRollBack));
        }
        return splitData;
    }


    /** 汇总拆分列的修改数据，数值累加，其他类型取当前值（回滚时取修改前的值）
     */
    private void selectAllModifSplitData(Map<String, CellValueObj> modifiedData, Set<String> splitColKeys,
                                         Map<String, Object> splitData, boolean isRollBack){
        for (String colKey:splitColKeys){
            CellValueObj cellValueObj = modifiedData.get(colKey);
            if (cellValueObj != null){
                Object currentVal = cellValueObj.getCurrentVal();
                if (currentVal != null){
                    Object sumVal = splitData.get(colKey);
                    if (currentVal instanceof BigDecimal){
                        if (sumVal == null){
                            sumVal = getZero();
                        }
                        splitData.put(colKey,((BigDecimal) sumVal).add((BigDecimal) currentVal));
                    } else if (currentVal instanceof Integer) {
                        if (sumVal == null){
                            sumVal = 0;
                        }
                        splitData.put(colKey,(Integer)sumVal + (Integer)currentVal);
                    } else if (isRollBack) {
                        splitData.put(colKey,cellValueObj.getPreModifVal());
                    } else {
                        splitData.put(colKey,currentVal);
                    }
                } else if (isRollBack) {
                    splitData.put(colKey,cellValueObj.getPreModifVal());
                }
            }
        }
    }


    /**
     * This follows the same read/write pattern as getOrCacheRollBackSplitData. The time is stored
     * as epoch milliseconds.
     */
    private Date getOrCacheOpenTime(Date date){
        if (date == null){
            String cacheStr = getPageCache().get("OpenTimeCache");
            if (StringUtils.isNotEmpty(cacheStr)){
                date = new Date(Long.parseLong(cacheStr));
            }else {
                // With nothing cached, the result is a fixed time 1000 ms after the epoch, so it
                // is never null.
                date = new Date(1000L);
            }
        } else {
            getPageCache().put("OpenTimeCache",String.valueOf(date.getTime()));
        }
        return date;
    }


    private void lockSplitBill(){
        // Hides the save control, which is not shown again here.
        getView().setVisible(false, new String[]{"save"});
    }

    /**
     * The order matters because checkNewRowComplete returns early once an earlier check has
     * failed. Its message therefore only appears when the preceding checks passed.
     */
    @Override
    protected void doCheckBeforeSave(BillVerifyResult verifyResult) {
        super.doCheckBeforeSave(verifyResult);
        checkMutexLockB4Op();
        checkBillStatus(verifyResult.getEventArgs().getOpKey());
        validateMustInput(verifyResult);
        checkNewRowComplete(verifyResult);
    }

    /**
     * A new row still holding a non-null rowDimMembIds list counts as incomplete. New rows of all
     * templates are checked, and each one adds its own message, so a template can be reported more
     * than once.
     */
    private void checkNewRowComplete(BillVerifyResult verifyResult) {
        if (!verifyResult.isSuccess()) {
            return;
        }
        // Template number to name, taken from main entries only. A template number missing here
        // formats as null in the message.
        Map<String, String> tempNumMapName = new HashMap<>();
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entryKey, config) -> {
            if (isMainEntry(entryKey)) {
                tempNumMapName.put(config.getNumber(), config.getName());
            }
        });
        Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
        for (NewRowInfo newRowInfo : allNewRowInfo.values()) {
            if (newRowInfo.getRowDimMembIds() != null) {
                verifyResult.addResutInfo(ResManager.loadResFormat("模板“%1”中有新增行的维度成员未设置完整。",
                        "BgApplySplitBillPlugin_34", "epm-eb-formplugin",
                        new Object[]{tempNumMapName.get(newRowInfo.getTemplateNumber())}));
                verifyResult.setSuccess(false);
            }
        }
    }

    private void checkSubmit(BillVerifyResult verifyResult) {
        if (!verifyResult.isSuccess()) {
            return;
        }
        DecpBillData decpBillData = getOrCacheDecpBillData(null);
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : entryTemplateConfig.entrySet()) {
            String entryKey = templateConfigEntry.getKey();
            EntryTemplateConfig tempConfig = templateConfigEntry.getValue();
            if (!isMainEntry(entryKey)) {
                continue;
            }
            String splitEntryKey = getSplitEntryKey(entryKey);
            EntryTemplateConfig splitEntryConfig = getSplitEntryConfig(splitEntryKey);
            DynamicObjectCollection splitEntryRows = getModel().getEntryEntity(splitEntryKey);
            if (splitEntryRows.isEmpty()) {
                continue;
            }
            for (DynamicObject rowObj : splitEntryRows) {
                for (String splitSubKey : splitEntryConfig.getSplitSubKeyMap().values()) {
                    BigDecimal subData = rowObj.getBigDecimal(splitSubKey);
                    if (subData.compareTo(BigDecimal.ZERO) != 0) {
                        verifyResult.setSuccess(false);
                        String membNames = selectRowDimMembNames(rowObj, splitEntryConfig.getDimKeysList());
                        verifyResult.addResutInfo(ResManager.loadResFormat("模板“%1”中的行“%2”尚未完成分解。",
                                "BgApplySplitBillPlugin_35",
                                "epm-eb-formplugin", new Object[]{tempConfig.getName(), membNames}));
                        break;
                    }
                }
            }
            if (decpBillData.getNextStepNumber() == null && verifyResult.isSuccess()) {
                DetailMembBillData sourceData = getSourceData(entryKey);
                ApplyBillAggHelper applyBillAggHelper = ApplyBillAggHelper.getInstance();
                Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
                Map<String, String> columnMapDimNum = tempConfig.selectColumnMapDimNum();
                Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(tempConfig.getDatasetId());
                List<String> dimKeysList = tempConfig.getDimKeysList();
                Set<String> splitColKeys = tempConfig.getSplitSubKeyMap().keySet();
                for (Object[] rowData : sourceData.getAllRowData()) {
                    if (!applyBillAggHelper.isDetailRow(rowData)) {
                        for (String col : splitColKeys) {
                            int index = columnIndex.get(col);
                            BigDecimal subData = (BigDecimal) rowData[index];
                            if (subData.compareTo(BigDecimal.ZERO) != 0) {
                                verifyResult.setSuccess(false);
                                String membNames = selectRowDimMembNames(rowData, dimKeysList, columnIndex, columnMapDimNum, modelCacheHelper, viewIds);
                                verifyResult.addResutInfo(ResManager.loadResFormat("模板“%1”中的行“%2”尚未完成分解。",
                                        "BgApplySplitBillPlugin_35",
                                        "epm-eb-formplugin", new Object[]{tempConfig.getName(), membNames}));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins the names of the set member columns with commas, for example "East,Q1". Null columns
     * are skipped, and the result is an empty string when none is set.
     */
    private String selectRowDimMembNames(DynamicObject rowObj, List<String> dimColKeys) {
        StringBuilder sb = new StringBuilder();
        for (String colKey : dimColKeys) {
            DynamicObject membObj = rowObj.getDynamicObject(colKey);
            if (membObj != null) {
                sb.append(membObj.getString("name")).append(',');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Same format as above, but members are resolved by dimension number and view through the
     * model cache. Members not found in the cache are left out.
     */
    private String selectRowDimMembNames(Object[] rowData, List<String> dimColKeys, Map<String, Integer> columnIndex, Map<String, String> dimColMapDimNum, IModelCacheHelper modelCacheHelper, Map<String, Long> viewIs) {
        StringBuilder sb = new StringBuilder();
        for (String colKey : dimColKeys) {
            String dimNum = dimColMapDimNum.get(colKey);
            Long viewId = viewIs.get(dimNum);
            int index = columnIndex.get(colKey);
            Long membId = (Long) rowData[index];
            Member member = modelCacheHelper.getMember(dimNum, viewId, membId);
            if (member != null) {
                sb.append(member.getName()).append(',');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Returns null when no split config is registered for the key.
     */
    private EntryTemplateConfig getSplitEntryConfig(String splitEntryKey) {
        EntryTemplateConfig splitEntryConfig = getEntryInfoFromFormParam().getSplitEntryConfig().get(splitEntryKey);
        return splitEntryConfig;
    }

    @Override
    protected void afterMainEntityTabChange(String entityKey) {
        super.afterMainEntityTabChange(entityKey);
        showCurrentResultEntry(entityKey);
        changeNewRowItemShow(entityKey);
    }

    /**
     * New-row items are enabled only while the bill is not committed, the shownewrow flag is set,
     * and the entry's split dimension equals its focus dimension. A missing split key also locks
     * them.
     */
    private void changeNewRowItemShow(String currentEntityKey) {
        boolean showNewRow = (boolean) getValue("shownewrow", null);
        if (!isCommited() && showNewRow) {
            // 分解维与关注维一致时，新增行操作才可用
            String splitDimKey = getOrCacheCurrentSplitDimKeys(null).get(currentEntityKey);
            String focusDimKey = getOrCacheCurrentFocusDimKeys(null).get(currentEntityKey);
            boolean lock = splitDimKey == null || !splitDimKey.equals(focusDimKey);
            lockNewRowItems(lock);
        } else {
            lockNewRowItems(true);
        }
    }

    private void lockNewRowItems(boolean lock) {
        getView().setEnable(!lock, "addnewrow", "delnewrow");
    }

    /**
     * Result tab keys mirror entry keys, for example "entryentity2" becomes "splitresulttab2".
     */
    private void showCurrentResultEntry(String entityKey) {
        String tabKey = entityKey.replace("entryentity", "splitresulttab");
        Tab tab = getControl("tabap1");
        tab.activeTab(tabKey);
    }

    /**
     * The split column map is set before the sub split columns are added to the main template.
     */
    @Override
    protected void addCustomInfoToTempConfig(EntryTemplateConfig mainEntrytemplateConfig, String entryNumber) {
        super.addCustomInfoToTempConfig(mainEntrytemplateConfig, entryNumber);
        Map<String, String> splitColumnMap = selectSplitColumn(mainEntrytemplateConfig);
        mainEntrytemplateConfig.setSplitColumnMap(splitColumnMap);
        addCustomColumn2Main(mainEntrytemplateConfig, entryNumber);
    }

    /**
     * The suffix after "entryentity" identifies the entry, for example "entryentity3" gives "3".
     * It is used with the "h_" prefix for the sub split columns.
     */
    private void addCustomColumn2Main(EntryTemplateConfig mainEntrytemplateConfig, String entryNumber) {
        String index = entryNumber.replace("entryentity", "");
        addSubSplitColumn(mainEntrytemplateConfig, index, "h_");
    }

    /**
     * For each enabled numeric dimension data column, finds another dimension data column whose
     * every mapped dimension has the same member in this column. For example, A {D1:m1, D2:m2}
     * matches B {D1:m1} but not C {D1:m3}. A later match overwrites an earlier one, and a column
     * with no mapped dimensions matches every column. Collectors.toMap throws if a column maps the
     * same dimension twice. The LinkedHashMap keeps the columns in template order.
     */
    private Map<String, String> selectSplitColumn(EntryTemplateConfig templateConfig) {
        Map<String, String> splitColumnMap = new LinkedHashMap<>(16);
        templateConfig.getEntryColumns().forEach((column) -> {
            if (column.isEnable() && column instanceof DimensionDataColumn && (column.getFieldtype() == FieldTypeEnum.IntField || column.getFieldtype() == FieldTypeEnum.NumberField)) {
                // 查找维度成员都包含在当前列中的其他维度列
                String columnKey = column.getKey();
                List<DataMapDimension> dataMapDimensions = ((DimensionDataColumn) column).getDataMapDimensions();
                Map<Long, Long> dimMembMap = dataMapDimensions.stream()
                        .collect(Collectors.toMap(dim -> dim.getDimensionId(), dim -> dim.getDimensionRememberId()));
                l1:
                for (BaseColumn column1 : templateConfig.getEntryColumns()) {
                    if (!column1.getKey().equals(columnKey) && column1 instanceof DimensionDataColumn) {
                        List<DataMapDimension> dataMapDimensions1 = ((DimensionDataColumn) column1).getDataMapDimensions();
                        for (DataMapDimension dimension : dataMapDimensions1) {
                            Long membId = dimMembMap.get(dimension.getDimensionId());
                            if (membId == null || !membId.equals(dimension.getDimensionRememberId())) {
                                // One mismatched or absent dimension rejects the candidate, and
                                // the label jumps straight to the next column.
                                continue l1;
                            }
                        }
                        splitColumnMap.put(columnKey, column1.getKey());
                    }
                }
                // Without a matching column, the column maps to itself.
                if (!splitColumnMap.containsKey(columnKey)) {
                    // 没有匹配的列，只对当前列分解
                    splitColumnMap.put(columnKey, columnKey);
                }
            }
        });
        return splitColumnMap;
    }

    /**
     * Converts non-null currency values in place using the template unit, so the caller's cached
     * rollback maps hold the converted amounts afterwards. Templates without currency columns are
     * left untouched.
     */
    private void changeRollBackDataUnit(Map<String, Map<Long, Map<String, Object>>> allRollBackSplitData) {
        allRollBackSplitData.forEach((entryKey, rowsData) -> {
            EntryTemplateConfig tempConfig = getTempConfig(entryKey);
            Set<String> currencyColumnKeys = tempConfig.getCurrencyColumnKeys();
            if (currencyColumnKeys.size() > 0) {
                BigDecimal unitData = getUnitData(tempConfig.getUnit());
                rowsData.values().forEach(rowData -> {
                    for (String key : currencyColumnKeys) {
                        Object val = rowData.get(key);
                        if (val != null) {
                            rowData.put(key, changeValByUnit(val, unitData, true));
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves each main entry only when it has split changes, rollback data, or an initial split to
     * write. Rows with no changed keys are skipped, except new rows still in NEW status. Newly
     * entered rows are inserted as full copies, and other rows become column updates. Deleted new
     * rows are then removed, and every saved row gets a log record. The split data map is handed
     * back through eventArgs after all entries are done.
     */
    @Override
    protected void saveBillData(BillSaveEventArgs eventArgs) {
        DecpBillData decpBillData = getOrCacheDecpBillData(null);

        Map<String, Map<Long, SplitRowData>> splitRowDataMap = getAllSplitRowInfo(true);
        Map<String, DetailMembBillData> sourceData = getAllSourceData();
        String billNumber = getBillNumber();
        Long userId = UserUtils.getUserId();
        Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());

        DBRoute route = new DBRoute("epm");
        // 原来的回写信息
        Map<String, Map<Long, Map<String, Object>>> allRollBackSplitData = getOrCacheRollBackSplitData(null);
        // 回写数据的金额按模板单位换算
        changeRollBackDataUnit(allRollBackSplitData);
        // 原来的分解信息
        Map<String, Map<Long, Map<String, Object>>> detailRowSplitData = getOrCacheDetailRowSplitData(null);

        Long modelId = getModelId();
        Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);

        for (Map.Entry<String, Map<Long, SplitRowData>> splitDataEntry : splitRowDataMap.entrySet()) {
            List<Object[]> toSaveRowsData = new ArrayList<>();
            List<Long> toDelRowIds = new ArrayList<>(16);

            // 需要更新的
            Map<String, List<Object[]>> toUpdateVals = new HashMap<>(16);
            // 按模板记录的需要分解新增和回写的数据
            Map<Long, SplitRowData> preSplitRowDatas = splitDataEntry.getValue();
            String mainEntryKey = splitDataEntry.getKey();
            // [行id-[修改的列key]]
            Map<Long, Set<String>> modifedRowInfo = new HashMap<>(16);
            addModifiedKeys(preSplitRowDatas, modifedRowInfo);
            EntryTemplateConfig templateConfig = getTempConfig(mainEntryKey);
            BigDecimal unitData = getUnitData(templateConfig.getUnit());
            List<BaseColumn> columns = templateConfig.selectEntryColumnsNoDimText();
            Map<String, BaseColumn> columnMap = templateConfig.selectColumnMap();
            ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();

            // 首次分解且分解数据尚未初始化时，需要保存初始分解
            boolean saveInitSplit = decpBillData.isFirstStep() && decpBillData.isNotInitedDecpData();
            // 需要保存分解数据的列
            Set<String> splitColKeys = templateConfig.getSplitColumnMap().keySet();

            DetailMembBillData detailMembBillData = sourceData.get(mainEntryKey);
            // computeIfAbsent puts the empty maps into the shared maps, so detail split updates
            // for this entry reach the map returned through eventArgs.
            Map<Long, Map<String, Object>> oldSplitData = detailRowSplitData.computeIfAbsent(mainEntryKey, key -> new HashMap<>(16));
            Map<Long, Map<String, Object>> rollBackSplitData = allRollBackSplitData.computeIfAbsent(mainEntryKey, key -> new HashMap<>(16));

            Map<Long, List<SplitedDataInfo>> splitRowDataInMap = changeSplitRowData(preSplitRowDatas);
            List<SplitLogObj> toSaveLog = new ArrayList<>(16);
            if (!splitRowDataInMap.isEmpty() || !rollBackSplitData.isEmpty() || saveInitSplit) {
                // 只有有修改过的数据的，才保存
                addRollBackColToModifedKeys(modifedRowInfo, rollBackSplitData);
                for (Map.Entry<String, RowDataStatus> rowInfo : detailMembBillData.getDetailRowStatus().entrySet()) {
                    RowDataStatus rowDataStatus = rowInfo.getValue();
                    Object[] rowData = detailMembBillData.getAllRowData().get(rowDataStatus.getRowIndex());
                    Long rowId = billAggHelper.getRowId(rowData);
                    addCopyColToModifiedKeys(rowData, rowId, templateConfig.getColumnIndex(), saveInitSplit, splitColKeys, modifedRowInfo);
                    // 需要保存的变更数据
                    Set<String> modifedKeys = modifedRowInfo.get(rowId);
                    // On the initial save, detail rows take every split column even when nothing
                    // in them changed.
                    if (saveInitSplit && billAggHelper.isDetailRow(rowData)) {
                        if (modifedKeys == null) {
                            modifedKeys = new HashSet<>(16);
                        }
                        // 需要初始保存的，明细行也需要更改
                        modifedKeys.addAll(splitColKeys);
                    }
                    // Unchanged rows are saved only if they are new rows still in NEW status, and
                    // then with all split columns.
                    if (modifedKeys == null || modifedKeys.isEmpty()) {
                        NewRowInfo newRowInfo = allNewRowInfo.get(rowId);
                        if (newRowInfo == null || newRowInfo.getStatus() != NewRowStatusEnum.NEW) {
                            continue;
                        }
                        if (modifedKeys == null) {
                            modifedKeys = new HashSet<>(16);
                        }
                        // 新增行需要保存全部分解列
                        modifedKeys.addAll(splitColKeys);
                    }
                    if (rowDataStatus.isNewEdit()) {
                        setDefaultColumnVal(rowData, rowId, getBillType(), billNumber,
                                isNewRow(rowId) ? EntityRowDataType.NEW_DETAIL.getNumber() : EntityRowDataType.EDIT_NOTDETAIL.getNumber(),
                                columns, templateConfig.getColumnIndex());
                    }
                    if (rowDataStatus.isNewEdit()) {
                        // 新录入的单子要保存全部变更的数据
                        Object[] rowDataCopy = Arrays.copyOf(rowData, rowData.length);
                        // 按模板单位还原金额
                        updateUnit(rowDataCopy, unitData, templateConfig.getCurrencyColumnKeys(), templateConfig.getColumnIndex(), false);
                        Map<String, Object> changedVal = new HashMap<>(16);
                        // Currency keys are passed empty here because updateUnit has already
                        // restored the copy's amounts. The else branch converts inside
                        // selectChangeVal instead, so amounts are converted once on either path.
                        selectChangeVal(changedVal, rowDataCopy, Collections.EMPTY_SET, unitData, modifedKeys, columnMap, templateConfig.getColumnIndex());
                        if (billAggHelper.isDetailRow(rowDataCopy)) {
                            updateDetailSplitData4Save(rowId, changedVal, splitColKeys, oldSplitData, rollBackSplitData, splitRowDataInMap);
                            // Non-null aggregated values produced by the split update are written
                            // into the copy before it is inserted and logged.
                            backSubDataToNewRow(changedVal, rowDataCopy, templateConfig.getColumnIndex(), templateConfig.getAggKeys());
                        }
                        toSaveLog.add(new SplitLogObj(billNumber, templateConfig.getNumber(), changedVal, rowId, userId, now, modelId));
                        toSaveRowsData.add(rowDataCopy);
                    } else {
                        // 取变更的值，金额列按模板单位换算
                        Map<String, Object> changedVal = new HashMap<>(16);
                        selectChangeVal(changedVal, rowData, templateConfig.getCurrencyColumnKeys(), unitData, modifedKeys, columnMap, templateConfig.getColumnIndex());
                        if (billAggHelper.isDetailRow(rowData)) {
                            updateDetailSplitData4Save(rowId, changedVal, splitColKeys, oldSplitData, rollBackSplitData, splitRowDataInMap);
                        }
                        toSaveLog.add(new SplitLogObj(billNumber, templateConfig.getNumber(), changedVal, rowId, userId, now, modelId));
                        ApplyBillPluginUitl.selectToUpdateVal(changedVal, templateConfig.getEntryTable(), userId, now, rowId, toUpdateVals);
                    }
                }
                String templateNum = templateConfig.getNumber();
                // New rows marked DELETED are matched to this entry by template number.
                allNewRowInfo.forEach((rowId, newRowInfo) -> {
                    if (newRowInfo.getTemplateNumber().equals(templateNum) && newRowInfo.getStatus() == NewRowStatusEnum.DELETED) {
                        toDelRowIds.add(rowId);
                    }
                });
                if (!toDelRowIds.isEmpty()) {
                    // One placeholder is generated per id, so the parameter array must stay the
                    // same length as toDelRowIds.
                    String delSql = "delete from " + templateConfig.getEntryTable() + " where fentryid in (" + SqlBatchUtils.getBatchParamsSql(toDelRowIds.size()) + ")";
                    executeOrBatch(route, delSql, Collections.singletonList(toDelRowIds.toArray()), false);
                    CommonServiceHelper.handleLog(getLog(), "DelRowIds:" + billNumber + ":" + templateNum, SerializationUtils.toJsonString(toDelRowIds));
                }
                if (!toSaveRowsData.isEmpty()) {
                    String insertSql = ApplyTemplateUtils.buildInsertSql(templateConfig.getEntryTable(), columns);
                    // Stamps modifier and time on the copies before they are inserted.
                    updateModifInfo(toSaveRowsData, userId, now);
                    executeOrBatch(route, insertSql, toSaveRowsData, true);
                    eventArgs.setToSaveRowsData(toSaveRowsData);
                }
                if (!toUpdateVals.isEmpty()) {
                    // Keys are update statements, and each one runs as a batch over its own
                    // parameter rows.
                    for (Map.Entry<String, List<Object[]>> toUpVal : toUpdateVals.entrySet()) {
                        executeOrBatch(route, toUpVal.getKey(), toUpVal.getValue(), true);
                    }
                }
                if (!toSaveLog.isEmpty()) {
                    List<Object[]> toSaveVals = new ArrayList<>(toSaveLog.size());
                    toSaveLog.forEach(log -> toSaveVals.add(log.getSaveObj()));
                    // Each SplitLogObj.getSaveObj row must supply the eight values in this column
                    // order.
                    String insertSql = "insert into t_eb_splitmodifylog(fid,fbillnumber,ftempnumber,flogtext,fmodifyrowid,fcreator,fcreatedate,fmodelid) values(?,?,?,?,?,?,?,?)";
                    executeOrBatch(route, insertSql, toSaveVals, true);
                }
            }
        }
        // 回传分解数据
        eventArgs.setDetailRowSplitData(detailRowSplitData);
    }

    /**
     * Overwrites only aggregated columns with non-null values. All other cells of the row keep
     * their current values.
     */
    private void backSubDataToNewRow(Map<String, Object> changedVal, Object[] rowData, Map<String, Integer> columnIndex, Set<String> aggKeys) {
        changedVal.forEach((colKey, val) -> {
            if (val != null && aggKeys.contains(colKey)) {
                rowData[columnIndex.get(colKey)] = val;
            }
        });
    }

    /**
     * Groups every SplitedDataInfo by row id. A row that appears under several split dimensions
     * gets one entry for each. The pre-split row's own data is added after its split rows.
     */
    private Map<Long, List<SplitedDataInfo>> changeSplitRowData(Map<Long, SplitRowData> preSplitRowDatas) {
        Map<Long, List<SplitedDataInfo>> result = new HashMap<>(16);
        preSplitRowDatas.forEach((splitRowId, splitRowData) -> {
            splitRowData.getSplitedRows().forEach((splitDim, modifRowsData) -> {
                modifRowsData.forEach((rowId, rowData) -> {
                    List<SplitedDataInfo> splitedDataInfos = result.computeIfAbsent(rowId,
                            key -> new ArrayList<>(16));
                    splitedDataInfos.add(rowData);
                });
            });
            List<SplitedDataInfo> splitedDataInfos = result.computeIfAbsent(splitRowId, key -> new ArrayList<>(16));
            splitedDataInfos.add(splitRowData.getSplitedData());
        });

        return result;
    }

    /**
     * Each split column that changed is recomputed as old value plus modified value minus
     * rolled-back value, with a missing part counted as zero. With old 100, modified 30 and
     * rollback 20, a BigDecimal column saves 110. Nothing happens unless at least one changed key
     * is a split column.
     */
    private void updateDetailSplitData4Save(Long rowId, Map<String, Object> changedVals, Set<String> splitColKeys,
            Map<Long, Map<String, Object>> oldSplitData, Map<Long, Map<String, Object>> rollBackSplitData,
            Map<Long, List<SplitedDataInfo>> splitRowDataInMap) {
        Map<String, Object> oldData = oldSplitData.get(rowId);
        Map<String, Object> rollBackData = rollBackSplitData.get(rowId);
        List<SplitedDataInfo> modifyInfo = splitRowDataInMap.get(rowId);

        if (!Collections.disjoint(changedVals.keySet(), splitColKeys)) {
            Map<String, Object> modifSplitData = selectAllModifSplitData(modifyInfo, splitColKeys, false, false);

            for (String colKey : splitColKeys) {
                Object changeVal = changedVals.get(colKey);
                if (changeVal != null) {
                    // 明细数据变了
                    if (changeVal instanceof BigDecimal) {
                        BigDecimal toSaveVal = getZero();

                        if (rollBackData != null) {
                            BigDecimal rollVal = (BigDecimal) rollBackData.get(colKey);
                            if (rollVal != null) {
                                toSaveVal = toSaveVal.subtract(rollVal);
                            }
                        }

                        if (modifSplitData != null) {
                            BigDecimal mVal = (BigDecimal) modifSplitData.get(colKey);
                            if (mVal != null) {
                                toSaveVal = toSaveVal.add(mVal);
                            }
                        }

                        if (oldData != null) {
                            BigDecimal oldVal = (BigDecimal) oldData.get(colKey);
                            if (oldVal != null) {
                                toSaveVal = toSaveVal.add(oldVal);
                            }
                        } else {
                            // Created once and registered in oldSplitData, so later columns of the
                            // same row reuse this map.
                            oldData = new HashMap<>(16);
                            oldSplitData.put(rowId, oldData);
                        }

                        // The total goes into both the cached old data and changedVals, so the
                        // next save builds on it. Values that are neither BigDecimal nor Integer
                        // are left as they were.
                        oldData.put(colKey, toSaveVal);
                        changedVals.put(colKey, toSaveVal);
                    } else if (changeVal instanceof Integer) {
                        Integer toSaveVal = 0;
                        if (rollBackData != null) {
                            Integer rollVal = (Integer) rollBackData.get(colKey);
                            if (rollVal != null) {
                                toSaveVal = toSaveVal + rollVal;
                            }
                        }

                        if (modifSplitData != null) {
                            Integer mVal = (Integer) modifSplitData.get(colKey);
                            if (mVal != null) {
                                toSaveVal = toSaveVal + mVal;
                            }
                        }
                        if (oldData != null) {
                            Integer oldVal = (Integer) oldData.get(colKey);
                            if (oldVal != null) {
                                toSaveVal = toSaveVal + oldVal;
                            }
                        } else {
                            oldData = new HashMap<>(16);
                            oldSplitData.put(rowId, oldData);
                        }

                        oldData.put(colKey, toSaveVal);
                        changedVals.put(colKey, toSaveVal);
                    }
                }
            }
        }
    }

    @Override
    protected void cleanChangeCache() {
        super.cleanChangeCache();
        // The cache of rows changed by reference is dropped along with the other change caches.
        getPageCache().remove("ChangedRowByRef");
    }

    /**
     * Rolled-back columns count as modified, so their restored values are saved too.
     */
    private void addRollBackColToModifedKeys(Map<Long, Set<String>> modifedRowInfo,
            Map<Long, Map<String, Object>> rollBackKeysOnRow) {
        if (rollBackKeysOnRow != null && rollBackKeysOnRow.size() > 0) {
            rollBackKeysOnRow.forEach((rowId, rollData) -> {
                Set<String> modifiedColKeys = modifedRowInfo.computeIfAbsent(rowId, key -> new HashSet<>(16));
                modifiedColKeys.addAll(rollData.keySet());
            });
        }
    }

    private void addCopyColToModifiedKeys(Object[] rowData, Long rowId, Map<String, Integer> columnIndex,
            boolean saveInitSplit, Set<String> splitColKeys, Map<Long, Set<String>> modifedRowInfo) {
        // 非明细行且保存初始分摊时，把非零的金额列加入修改列
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        String rowDataType = billAggHelper.getRowDataType(rowData);
        if (!EntityRowDataType.isDetailData(rowDataType) && saveInitSplit) {
            for (String colKey : splitColKeys) {
                // Every split column must be in columnIndex, because unboxing a missing index
                // throws. The cell must hold a BigDecimal or null.
                int index = columnIndex.get(colKey);
                BigDecimal subData = (BigDecimal) rowData[index];
                // compareTo is used, so 0.00 also counts as zero and is not marked as modified.
                if (subData != null && subData.compareTo(BigDecimal.ZERO) != 0) {
                    Set<String> modifedKeys = modifedRowInfo.computeIfAbsent(rowId, key -> new HashSet<>(16));
                    modifedKeys.add(colKey);
                }
            }
        }
    }

    private void addModifiedKeys(Map<Long, SplitRowData> preSplitRowDatas, Map<Long, Set<String>> modifedRowInfo) {
        preSplitRowDatas.forEach((preSplitRowId, splitData) -> {
            SplitedDataInfo splitedData = splitData.getSplitedData();
            addModifiedKeys(splitedData, preSplitRowId, modifedRowInfo);

            splitData.getSplitedRows().values().forEach(splitedRows ->
                    splitedRows.forEach((rowId, modifedData) ->
                            addModifiedKeys(modifedData, rowId, modifedRowInfo)));
        });
    }

    /**
     * Only unsaved values mark columns as modified. A row with nothing unsaved gets no entry.
     */
    private void addModifiedKeys(SplitedDataInfo modifedData, Long rowId, Map<Long, Set<String>> modifedRowInfo) {
        if (modifedData.getNotSaveData().size() > 0) {
            Set<String> modifedKeys = modifedRowInfo.computeIfAbsent(rowId, key -> new HashSet<>(16));
            modifedKeys.addAll(modifedData.getNotSaveData().keySet());
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();

        // The dimension setting form only opens from split-dimension links and only while the bill
        // is not yet split.
        if (fieldName != null && fieldName.startsWith("s_splitdims") && !getOrCacheDecpBillData(null).isSplited()) {
            showPreDimSetForm();
        }
    }

    private void showPreDimSetForm() {
        String currentEntityKey = getCurrentEntityKey();
        SplitRowData currentSplitRowData = getCurrentSplitRowData(currentEntityKey);
        List<String> notDetailDimColumn = currentSplitRowData.getNotDetailDimColumn();
        // If there are no non-detail dimension columns, no form is shown.
        if (notDetailDimColumn.isEmpty()) {
            return;
        }
        EntryTemplateConfig tempConfig = getTempConfig(currentEntityKey);

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, String> columnMapDimNum = tempConfig.selectColumnMapDimNum();
        Map<String, BaseColumn> columnMap = tempConfig.selectColumnMap();

        List<DimensionColumnObj> columnObjList = new ArrayList<>(notDetailDimColumn.size());
        String currentSplitDim = currentSplitRowData.getCurrentSplitDim();
        boolean match = false;

        // Columns up to and including the current split dimension are locked, and those after it
        // stay editable. If the current split dimension is not in the list, every column is
        // locked.
        for (String key : notDetailDimColumn) {
            BaseColumn column = columnMap.get(key);
            String dimNum = columnMapDimNum.get(key);
            // Every column key here must have a column and a dimension in the template, or this
            // loop throws.
            Dimension dimension = modelCacheHelper.getDimension(dimNum);

            DimensionColumnObj columnObj = new DimensionColumnObj(dimNum, dimension.getName(), dimension.getId(),
                    key, column.getTitle());
            // The lock is set before match changes, so the current split column itself is still
            // locked.
            columnObj.setLock(!match);
            columnObjList.add(columnObj);

            if (!match && key.equals(currentSplitDim)) {
                match = true;
            }
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_presplitdimensions");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("dimColumnInfo", SerializationUtils.toJsonString(columnObjList));
        // The "splitDimSeting" key marks the result of this form when it closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "splitDimSeting"));

        getView().showForm(formShowParameter);
    }

    @Override
    protected boolean beforeOpenF7Form(DynamicObject rowObj, String columnKey, String entityKey, int rowIndex) {
        RowDimMembGroup rowDimMembGroup = new RowDimMembGroup();

        // Strips the "_text" suffix so the key matches the dimension column it belongs to.
        columnKey = columnKey.replaceAll("_text", "");

        EntryTemplateConfig tempConfig = getTempConfig(entityKey);
        Long currentSplitRowId = getCurrentSplitRowId(entityKey);
        Long rowId = rowObj.getLong("id");

        NewRowInfo newRowInfo = getOrCacheAllNewRowInfo(null).get(rowId);
        // Only rows newly added under the current split row, and still in NEW status, may open the
        // member selector. Rows loaded from storage are EDIT, so they are refused.
        if (newRowInfo == null || !(currentSplitRowId.equals(newRowInfo.getPreSplitRowId()))
                || newRowInfo.getStatus() != NewRowStatusEnum.NEW) {
            return false;
        }

        for (String dimColKey : tempConfig.getDimKeysList()) {
            DynamicObject membObj = rowObj.getDynamicObject(dimColKey);
            if (membObj != null) {
                rowDimMembGroup.getDimMembIds().put(dimColKey, membObj.getLong("id"));
            }
        }

        rowDimMembGroup.setEntryKey(entityKey);
        rowDimMembGroup.setRowId(rowObj.getLong("id"));
        rowDimMembGroup.setCurrentDimCol(columnKey);

        // The row's dimension members are kept in the page cache so they can be read back after
        // the selector form returns.
        getOrCacheDimMembGroup(rowDimMembGroup);

        return true;
    }

    /**
     * With null this reads the cached group, and returns null if nothing is cached. With a value
     * it stores that value and returns it unchanged.
     */
    private RowDimMembGroup getOrCacheDimMembGroup(RowDimMembGroup rowDimMembGroup) {
        if (rowDimMembGroup == null) {
            String cacheStr = getPageCache().get("DimMembGroupOnRow");
            if (StringUtils.isNotEmpty(cacheStr)) {
                rowDimMembGroup = (RowDimMembGroup) SerializationUtils.deSerializeFromBase64(cacheStr);
            }
        } else {
            getPageCache().put("DimMembGroupOnRow", SerializationUtils.serializeToBase64(rowDimMembGroup));
        }

        return rowDimMembGroup;
    }

    @Override
    public void pageRelease(EventObject e) {
        // The parent is released first, then this page's mutex lock is removed.
        super.pageRelease(e);
        // 移除锁
        removeLock();
    }

    private void removeLock() {
        // 移除锁
        Long lockId = getOrCacheMutexLockId(null);
        // Null or 0 means no mutex lock was taken for this page.
        if (lockId != null && !lockId.equals(0L)) {
            MutexRecordHelper.removeLock(lockId);
        }
    }

    /**
     * 初始化新增行信息
     */
    private void initNewRowInfo() {
        DecpBillData decpBillData = getOrCacheDecpBillData(null);
        Long billId = decpBillData.getBillId();
        Map<Long, NewRowInfo> allNewRowInfo = this.getOrCacheAllNewRowInfo(null);
        // Split rows already saved for this bill are merged into the cached map as EDIT. An entry
        // with the same id is overwritten.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("initNewRowInfo",
                "eb_splitnewrow", "id,presplitrowid,templatenumber,reffirstsplitrowid",
                new QFilter[]{new QFilter("splitbillid", "=", billId)}, null)) {
            Long rowId;
            for (Row row : dataSet) {
                rowId = row.getLong("id");
                Long refSplitRowId = row.getLong("reffirstsplitrowid");
                Long preSplitRowId = row.getLong("presplitrowid");
                String templateNumber = row.getString("templatenumber");

                allNewRowInfo.put(rowId, new NewRowInfo(refSplitRowId, preSplitRowId, templateNumber,
                        NewRowStatusEnum.EDIT));
            }
        }
        // Writes the merged map back, because changes to the returned map are not assumed to reach
        // the cache.
        this.getOrCacheAllNewRowInfo(allNewRowInfo);
        handleLogNewRowInfo(allNewRowInfo);
    }

    private void handleLogNewRowInfo(Map<Long, NewRowInfo> allNewRowInfo) {
        // The map is only logged when this bill's log sign is enabled on the form.
        String sign = "LogNewRowInfo" + '-' + this.getBillNumber();
        Set<String> logSignsFromForm = this.getLogSignsFromForm();
        if (logSignsFromForm.contains(sign)) {
            CommonServiceHelper.handleLog(this.getLog(), sign, SerializationUtils.toJsonString(allNewRowInfo));
        }
    }

    @Override
    protected boolean needCheckSameShowType() {
        return false;
    }
}
