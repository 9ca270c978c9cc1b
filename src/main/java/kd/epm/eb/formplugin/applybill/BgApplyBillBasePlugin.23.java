package kd.epm.eb.formplugin.applybill;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预算填报基类
 *
 */
public class BgApplyBillBasePlugin extends AbstractBasePlugin
        implements EntryGridBindDataListener, CellClickListener, TabSelectListener,
        BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener,
        AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {


    private List<BaseColumn> getAllDimCols(List<BaseColumn> columns) {
        if (CollectionUtils.isEmpty(columns)) {
            return new ArrayList<>(16);
        }
        return columns.stream()
                .filter(t -> t.getType() == ColumnEnum.Dimension || t.getType() == ColumnEnum.RelationDimension || t.getType() == ColumnEnum.RowDimension)
                .collect(Collectors.toList());
    }


    /**
     * 移除已经存在分录里面的维度组合结果集
     *
     * @param resultDimMapList      查询出来的维度组合结果集
     * @param entryTemplateConfig   模板配置
     * @param entryEntityKey        分录key
     */
    private void removeExistEntryDimCombination(List<Map<String, Object>> resultDimMapList, EntryTemplateConfig entryTemplateConfig, String entryEntityKey) {

        // Dimension, row-dimension and relation-dimension columns are mapped by dimension number,
        // so two columns on the same dimension keep only the last one's key. Relation columns
        // whose dimension is not in the model cache are skipped.
        List<BaseColumn> dimensionColumns = getAllDimCols(entryTemplateConfig.getEntryColumns());

        Map<String, String> dimNumberKeyMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        for (BaseColumn dimensionColumn : dimensionColumns) {
            if (dimensionColumn instanceof DimensionColumn) {
                DimensionColumn dimColumn = (DimensionColumn) dimensionColumn;
                dimNumberKeyMap.put(dimColumn.getDimNumber(), dimColumn.getKey());
            } else if (dimensionColumn instanceof RowDimensionColumn) {
                RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) dimensionColumn;
                dimNumberKeyMap.put(rowDimensionColumn.getDimNumber(), rowDimensionColumn.getKey());
            } else if (dimensionColumn instanceof RelationDimensionColumn) {
                RelationDimensionColumn relationColumn = (RelationDimensionColumn) dimensionColumn;
                Dimension dimension = modelCacheHelper.getDimension(Long.valueOf(relationColumn.getDimensionId()));
                if (dimension == null) {
                    continue;
                }
                dimNumberKeyMap.put(dimension.getNumber(), relationColumn.getKey());
            }
        }
        // column -> {memberId -> Set<entry_index>}
        Map<String, Map<Long, Set<Integer>>> entryColMap = new HashMap<>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryEntityKey);

        // With no rows in the entry, no combination can already exist and the result list is left
        // untouched.
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                for (Map.Entry<String, String> entry : dimNumberKeyMap.entrySet()) {
                    String colKey = entry.getValue();
                    DynamicObject memberObject = dynamicObject.getDynamicObject(colKey);
                    Map<Long, Set<Integer>> memberIndexMap = entryColMap.computeIfAbsent(colKey, t -> new HashMap<>(16));
                    if (memberObject == null) {
                        Set<Integer> integers = memberIndexMap.computeIfAbsent(0L, t -> new HashSet<>(16));
                        integers.add(i);
                    } else {
                        Set<Integer> integers = memberIndexMap.computeIfAbsent(memberObject.getLong("id"), t -> new HashSet<>(16));
                        integers.add(i);
                    }
                }
            }

            // A result combination is removed when some single row holds every one of its Long
            // member values. For example, {colA: 5L, colB: 7L, colC: "x"} gives count 1 and size
            // 2. If row 3 has A=5 and B=7, then index 3 collects two entries and the combination
            // is dropped.
            Iterator<Map<String, Object>> iterator = resultDimMapList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> map = iterator.next();
                boolean flag = true;
                // index -> column_size
                Map<Integer, List<Integer>> indexCountMap = new HashMap<>(16);
                int count = 0;

                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String colKey = entry.getKey();
                    Object memberNumber = entry.getValue();
                    // Values that are not Long, and keys that are not dimension columns of this
                    // entry, take no part in the match. They are counted so that they can be
                    // subtracted from the required size.
                    if (!(memberNumber instanceof Long)) {
                        count++;
                        continue;
                    }
                    Map<Long, Set<Integer>> memberIndexSetMap = entryColMap.get(colKey);
                    if (memberIndexSetMap == null) {
                        count++;
                        continue;
                    }
                    Set<Integer> integers = memberIndexSetMap.get(memberNumber);
                    // No row holds this member, so no row can match the whole combination and it
                    // is kept.
                    if (CollectionUtils.isEmpty(integers)) {
                        flag = false;
                        break;
                    }

                    for (Integer integer : integers) {
                        List<Integer> indexList = indexCountMap.computeIfAbsent(integer, t -> new ArrayList<>(16));
                        // Only the size of each list matters here: it is the number of matched
                        // columns for that row index.
                        indexList.add(integer);
                    }
                }

                // If every value was skipped, indexCountMap is empty and the combination is kept,
                // not removed.
                if (flag && indexCountMap.size() > 0) {
                    int size = map.size() - count;
                    boolean hasFullMatch = false;
                    for (Map.Entry<Integer, List<Integer>> entry : indexCountMap.entrySet()) {
                        List<Integer> value = entry.getValue();
                        if (value.size() == size) {
                            hasFullMatch = true;
                            break;
                        }
                    }
                    if (hasFullMatch) {
                        iterator.remove();
                    }
                }
            }
        }
    }


    /**
     * Returns the column with this key only if it is a Measure or DimensionData column whose data
     * mapping includes a Metric member of currency data type. Otherwise it returns null.
     */
    private BaseColumn getMoneyColumn(String columnKey, List<BaseColumn> entryColumns) {
        for (BaseColumn entryColumn : entryColumns) {
            if (StringUtils.equals(columnKey, entryColumn.getKey())) {
                List<DataMapDimension> dataMapDimensions = null;
                if (entryColumn.getType() == ColumnEnum.Measure) {
                    MeasureColumn measureColumn = (MeasureColumn) entryColumn;
                    dataMapDimensions = measureColumn.getDataMapDimensions();
                } else if (entryColumn.getType() == ColumnEnum.DimensionData) {
                    DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) entryColumn;
                    dataMapDimensions = dimensionDataColumn.getDataMapDimensions();
                }
                if (dataMapDimensions != null) {
                    for (DataMapDimension dataMapDimension : dataMapDimensions) {
                        long dimensionRememberId = dataMapDimension.getDimensionRememberId();
                        long dimensionId = dataMapDimension.getDimensionId();
                        Dimension dimension = this.getIModelCacheHelper().getDimension(dimensionId);
                        if (dimension == null) {
                            continue;
                        }
                        // 如果是度量
                        if (StringUtils.equals(SysDimensionEnum.Metric.getNumber(), dimension.getNumber())) {
                            Member member = this.getIModelCacheHelper().getMember(dimension.getNumber(), 0L, dimensionRememberId);
                            String datatype = member.getDatatype();
                            // 如果度量是金额类型
                            if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype)) {
                                return entryColumn;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * 设置数据初始化数据列 更新
     *
     * @param key                    列key
     * @param entryTemplateConfig    分录模板配置
     * @param rowIndex               行号
     * @param entryEntityKey         分录key
     * @param entryTemplateConfigMap 分录模板 mapping
     */
    private void setDataInitColumnUpdate(String key, EntryTemplateConfig entryTemplateConfig, int rowIndex, String entryEntityKey, Map<String, EntryTemplateConfig> entryTemplateConfigMap) {
        // Both cache entries are read as JSON. When "monitorColumnKeyList" is absent, no dependent
        // column is updated.
        String monitorColumnKeyListStr = this.getPageCache().get("monitorColumnKeyList");
        List<String> monitorColumnKeyList = SerializationUtils.fromJsonString(monitorColumnKeyListStr, List.class);
        Map<String, List<String>> updateColumnKeyMap = SerializationUtils.fromJsonString(this.getPageCache().get("updateColumnKeyMap"), Map.class);
        if (monitorColumnKeyListStr != null) {
            if (monitorColumnKeyList.contains(key)) {
                // distinct() keeps a dependent column from being recalculated twice for one change
                // of key.
                List<String> updateKeyList = updateColumnKeyMap.get(key).stream().distinct().collect(Collectors.toList());
                for (String updateKey : updateKeyList) {
                    List<BaseColumn> list = entryTemplateConfig.getEntryColumns();
                    for (BaseColumn column : list) {
                        String columnKey = column.getKey();
                        if (columnKey.equals(updateKey)) {
                            ColumnEnum type = column.getType();
                            // 按列类型的取值分派更新
                            switch (type.getValue()) {
                                // Calculated columns are recalculated in this row.
                                case 6: {
                                    handleCalculateColumnUpdate(rowIndex, updateKey, column, entryEntityKey, entryTemplateConfig);
                                    break;
                                }
                                // Number columns are refreshed with the full template mapping,
                                // because they may read from other entries.
                                case 7: {
                                    handleNumberColumnUpdate(rowIndex, updateKey, column, entryEntityKey, entryTemplateConfigMap, entryTemplateConfig);
                                    break;
                                }
                                case 12: {
                                    handleDimonsionDataColumnUpdate(rowIndex, updateKey, column, entryEntityKey, entryTemplateConfigMap, entryTemplateConfig);
                                    // A refreshed dimension-data column can itself be monitored,
                                    // so its dependents are updated in turn. Dependencies in
                                    // updateColumnKeyMap must not form a cycle, or this recursion
                                    // does not end.
                                    this.setDataInitColumnUpdate(updateKey, entryTemplateConfig, rowIndex, entryEntityKey, entryTemplateConfigMap);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns null for a null cell. Otherwise it indents two spaces per level above 1 before the
     * sign: level 3 gives four spaces.
     */
    protected String formatSign(String sign, Object cellBaseData) {
        if (cellBaseData == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (cellBaseData instanceof EntityCellBaseData) {
            int level = ((EntityCellBaseData) cellBaseData).getLevel();
            if (level > 1) {
                for (int i = 1; i < level; i++) {
                    sb.append(' ').append(' ');
                }
            }
        }
        sb.append(sign);
        sb.append(getCellData(cellBaseData));
        return sb.toString();
    }

    /**
     * Builds the text shown for a member according to the member display setting. NAME_NUMBER
     * gives "number#name".
     */
    protected String getCellData(String name, String number) {
        String cellData = name;
        MemberShowType memberShowType = getMemberShowType();
        switch (memberShowType) {
            case NAME:
                cellData = name;
                break;
            case NUMBER:
                cellData = number;
                break;
            case NAME_NUMBER:
                cellData = number + "#" + name;
                break;
            case SIMPNAME:
                // The simple-name modes return the enum's property, not the passed name or number.
                cellData = MemberShowType.SIMPNAME.getProp();
                break;
            case SIMPNAME_NUMBER:
                cellData = MemberShowType.SIMPNAME_NUMBER.getProp();
                break;
            default:
                break;
        }
        // A bare "#" comes from NAME_NUMBER with both parts empty, so it is shown as blank.
        if ("#".equals(cellData)) {
            cellData = "";
        }
        return cellData;
    }

    /**
     * Only EntityCellBaseData, ListSelectedRow and DynamicObject are understood. Any other type
     * yields null.
     */
    protected String getCellData(Object cellBaseData) {
        String name, number;
        if (cellBaseData instanceof EntityCellBaseData) {
            EntityCellBaseData data = (EntityCellBaseData) cellBaseData;
            name = data.getName();
            number = data.getNumber();
        } else if (cellBaseData instanceof ListSelectedRow) {
            ListSelectedRow selectedRow = (ListSelectedRow) cellBaseData;
            name = selectedRow.getName();
            number = selectedRow.getNumber();
        } else if (cellBaseData instanceof DynamicObject) {
            DynamicObject dyn = (DynamicObject) cellBaseData;
            name = dyn.getString("name");
            number = dyn.getString("number");
        } else {
            return null;
        }
        return getCellData(name, number);
    }

    /**
     * Returns true when any member selected in "panel1" of the template's cached layout is not a
     * leaf. A dimensionId listed twice keeps its last memberId.
     */
    private boolean setHiddenDimensionCache(DynamicObject templateModel) {
        boolean hiddenisLock = false;
        if (templateModel == null)
            return hiddenisLock;
        String json = templateModel.getString("cachedata_Tag");
        if (StringUtils.isNotEmpty(json)) {
            List<Map<String, String>> allList = SerializationUtils.fromJsonString(json, List.class);
            if (allList == null || allList.isEmpty()) {
                return hiddenisLock;
            }
            List<Map<String, String>> finds = allList.stream().filter(s -> s.get("panel").equals("panel1"))
                    .collect(Collectors.toList());
            if (!finds.isEmpty()) {
                Map<String, String> dimIdMapMemberId = new HashMap<>(16);
                for (Map<String, String> map : finds) {
                    dimIdMapMemberId.put(map.get("dimensionId"), map.get("memberId"));
                }

                // JSON keys are strings, so they are converted to long ids for the query. The id
                // read back as a string must match the JSON key to find its member.
                QFilter qFilter = new QFilter("id", "in",
                        dimIdMapMemberId.keySet().stream().map(IDUtils::toLong).collect(Collectors.toSet()));
                DynamicObject[] datas = BusinessDataServiceHelper.load("epm_dimension", "id,membermodel",
                        new QFilter[]{qFilter});
                if (datas == null || datas.length <= 0) {
                    return hiddenisLock;
                }
                List<Boolean> states = new ArrayList<>(16);
                for (DynamicObject data : datas) {
                    String memberId = dimIdMapMemberId.get(data.getString("id"));
                    // Members that no longer exist in their member entity are ignored and do not
                    // affect the result.
                    if (QueryServiceHelper.exists(data.getString("membermodel"), memberId)) {
                        DynamicObject memberModel = BusinessDataServiceHelper.loadSingle(memberId,
                                data.getString("membermodel"));
                        if (memberModel == null) {
                            continue;
                        }
                        states.add(memberModel.getBoolean("isleaf"));
                    }
                }

                if (!states.isEmpty() && states.contains(false)) {
                    hiddenisLock = true;
                }

            }

        }
        return hiddenisLock;
    }

    /**
     * islock is passed straight to setEnable, so true makes the cells editable and false locks
     * them. Dimension and fixed-value columns and the keys in notIncloudkeys are never touched.
     * Relation and row-dimension columns are toggled along with the rest.
     */
    private void lockRow(List<BaseColumn> columns, boolean islock, int rowIndex, List<String> notIncloudkeys) {
        if (columns == null || columns.isEmpty())
            return;
        List<String> keys = new ArrayList<>(10);
        for (BaseColumn s : columns) {
            boolean filter = s.getType() != ColumnEnum.Dimension && s.getType() != ColumnEnum.FixedValue && !notIncloudkeys.contains(s.getKey());
            if (filter) {
                keys.add(s.getKey());
            }
        }
        if (keys.size() > 0) {
            this.getView().setEnable(islock, rowIndex, keys.toArray(new String[0]));
        }
    }

    /**
     * Returns null, not an empty list, for null or empty input. Callers must check for null.
     */
    private List<BaseColumn> getDimensionColumns(List<BaseColumn> columns) {
        if (columns == null || columns.isEmpty())
            return null;
        List<BaseColumn> finds = columns.stream().filter(s -> s.getType() == ColumnEnum.Dimension)
                .collect(Collectors.toList());
        return finds;
    }

    /**
     * The per-entry lock flags travel to the opened form as a JSON custom parameter. getCacheLock
     * reads them back from there.
     */
    private void setCacheLock(FormShowParameter formShowParameter, Map<String, Boolean> entryMap) {
        formShowParameter.setCustomParam("hiddenisLock", SerializationUtils.toJsonString(entryMap));
    }

    private Map<String, Boolean> getCacheLock() {
        String cachstr = (String) this.getView().getFormShowParameter().getCustomParam("hiddenisLock");
        if (StringUtils.isNotEmpty(cachstr)) {
            return SerializationUtils.fromJsonString(cachstr, HashMap.class);
        }
        return new HashMap<>();
    }

    /**
     * Collects the key of every dimension, relation-dimension and row-dimension column across all
     * entries into "dissKeys". An empty list is still written when the entry info is missing.
     */
    private void setDissmenColumnKeys(FormShowParameter formShowParameter) {
        List<String> dissKeys = new ArrayList<>();
        BgApplyENtryInfo mApplyENtryInfo = null;
        String paramStr = (String) formShowParameter.getCustomParam("bgApplyENtryInfo");
        if (paramStr != null) {
            mApplyENtryInfo = SerializationUtils.fromJsonString(paramStr, BgApplyENtryInfo.class);
        }
        if (mApplyENtryInfo != null) {
            Map<String, EntryTemplateConfig> result = mApplyENtryInfo.getEntryTemplateConfig();
            if (result != null) {
                Collection<List<BaseColumn>> values = new ArrayList<>(16);
                for (Map.Entry<String, EntryTemplateConfig> entry : result.entrySet()) {
                    values.add(entry.getValue().getEntryColumns());
                }
                for (List<BaseColumn> list : values) {
                    List<String> keys = list.stream()
                            .filter(s -> s.getType() == ColumnEnum.Dimension
                                    || s.getType() == ColumnEnum.RelationDimension || s.getType() == ColumnEnum.RowDimension)
                            .map(BaseColumn::getKey).collect(Collectors.toList());
                    dissKeys.addAll(keys);
                }
            }
        }
        formShowParameter.setCustomParam("dissKeys", SerializationUtils.toJsonString(dissKeys));
    }

    private List<String> getDissmenColumnKeys() {
        String cachstr = (String) this.getView().getFormShowParameter().getCustomParam("dissKeys");
        if (StringUtils.isNotEmpty(cachstr)) {
            return SerializationUtils.fromJsonString(cachstr, List.class);
        }
        return new ArrayList<>();
    }

    /**
     * A change to a dimension column re-evaluates the row's lock. A null value leaves the lock
     * state as it is.
     */
    protected void updateLock(String key, Object value, int rowIndex) {
        if (value == null)
            return;
        List<String> dissKeys = getDissmenColumnKeys();
        if (dissKeys.contains(key)) {
            Map<String, String> keys = getCacheColumnKeyMapEntryKey();
            if (keys != null) {
                String entrykey = keys.get(key);
                if (entrykey == null) {
                    return;
                }
                Map<String, Boolean> states = getCacheLock();
                if (states != null) {
                    // Entries with no stored flag are not locked or unlocked here.
                    if (!states.containsKey(entrykey)) {
                        return;
                    }
                    boolean state = states.get(entrykey);
                    BgApplyENtryInfo mApplyENtryInfo = getEntryInfoFromFormParam();
                    if (mApplyENtryInfo != null) {
                        Map<String, EntryTemplateConfig> result = mApplyENtryInfo.getEntryTemplateConfig();
                        if (result != null) {
                            List<BaseColumn> columns = result.get(entrykey).getEntryColumns();
                            List<String> notLockKeys = new ArrayList<>(16);
                            // The business plan detail column is always left out of locking.
                            notLockKeys.add(result.get(entrykey).getBusPlanDetailKey());
                            // The template's hidden dimension holds a non-leaf member, so the
                            // whole row is locked whatever the visible dimensions hold.
                            if (state) {
                                lockRow(columns, false, rowIndex, notLockKeys);
                            } else {
                                List<BaseColumn> disColumns = getDimensionColumns(columns);
                                List<Boolean> rowstates = new ArrayList<>();
                                if (disColumns != null && !disColumns.isEmpty()) {
                                    for (BaseColumn baseColumn : disColumns) {
                                        String disKey = baseColumn.getKey();
                                        // Only Dimension columns with a value are checked. A
                                        // member that cannot be loaded is ignored.
                                        DynamicObject disModel = (DynamicObject) this.getModel().getValue(disKey);
                                        if (disModel == null) {
                                            continue;
                                        }

                                        long id = disModel.getLong("id");
                                        String entityId = baseColumn.getBaseEntityId();
                                        DynamicObject memberModel = BusinessDataServiceHelper.loadSingle(id, entityId);
                                        if (memberModel == null) {
                                            continue;
                                        }
                                        boolean fieldState = memberModel.getBoolean("isleaf");
                                        rowstates.add(fieldState);
                                    }
                                }
                                // If no dimension value could be checked, the row keeps its
                                // current state. Otherwise it is editable only when every member
                                // is a leaf.
                                if (!rowstates.isEmpty()) {
                                    long count = rowstates.stream().filter(s -> s == false).count();
                                    lockRow(columns, count <= 0, rowIndex, notLockKeys);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


}
