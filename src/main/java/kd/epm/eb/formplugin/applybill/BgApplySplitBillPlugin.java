package kd.epm.eb.formplugin.applybill;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.applybill.DecpBillData;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitStatus;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.split.NewRowInfo;
import kd.epm.eb.common.utils.CommonServiceHelper;

public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener, HyperLinkClickListener{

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

}
