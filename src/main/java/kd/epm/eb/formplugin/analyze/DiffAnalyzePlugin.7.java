package kd.epm.eb.formplugin.analyze;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;

/**
 * Fields here are lazy copies of page-cache entries; each cache method writes both, so values
 * outlive this instance.
 */
public class DiffAnalyzePlugin extends AbstractFormPlugin implements ISpreadBaseSupport, SpreadActionListener, ClickListener,
	BeforeF7SelectListener, AfterF7SelectListener, IDiffAnalyzePlugin, DiffAnalyzeMenuActions, DiffAnalyzePluginConstant,
        CellClickListener, RowClickEventListener {

    /**
     * 维度视图缓存
     */
    private Map<String, Long> dimemsionViews = null;
    private Map<String, Long> entryDimemsionViews = null;


    private List<MemberCondition> getConList(List<MemberCondition> memberConditions, Map<String, Object> config,
        String key) {
        // Two lookups: the key maps to a dimension number, and "ebf7_page_" plus that number maps
        // to the config key.
        String f7key = this.getF7KeyDimMapMul().get("ebf7_page_" + this.getF7KeyDimMapMul().get(key));
        Object value;
        if (config.containsKey(f7key)) {
            List<Map<String, String>> valueList = null;
            value = config.get(f7key);
            // The config value may arrive as a JSON string or as a list already; any other type
            // adds nothing.
            if (value instanceof String) {
                valueList = (List<Map<String, String>>) SerializationUtils.fromJsonString((String)value, List.class);
            } else if (value instanceof List) {
                valueList = (List<Map<String, String>>)value;
            }
            if (valueList != null) {
                // "scope" feeds the range; conditions are appended to the caller's list, and that
                // same list is returned.
                for (Map<String, String> mem : valueList) {
                    MemberCondition memberCondition = new MemberCondition();
                    memberCondition.setId(mem.get("id"));
                    memberCondition.setNumber(mem.get("number"));
                    memberCondition.setName(mem.get("name"));
                    memberCondition.setRange(mem.get("scope"));
                    memberConditions.add(memberCondition);
                }
            }
        }
        return memberConditions;
    }

    @Override
    public Map<String, Long> getDimensionViews() {
        if ((dimemsionViews == null)) {
            String cachedJson = getCache("dimemsionViews");
            if (StringUtils.isNotEmpty(cachedJson)) {
                dimemsionViews = (Map<String, Long>)SerializationUtils.fromJsonString(cachedJson, Map.class);
            }
            if (dimemsionViews == null) {
                dimemsionViews = getSpreadManager().getDimemsionViews();
            }
        }
        // Dataset views are merged only when nothing is cached, so views already chosen are not
        // overwritten here.
        if (CollectionUtils.isEmpty(dimemsionViews)) {
            Map<String, Long> viewsByDataSet = getModelCacheHelper().getViewsByDataSet(getDatasetId());
            if (viewsByDataSet != null) {
                for (Map.Entry<String, Long> dimView : viewsByDataSet.entrySet()) {
                    dimemsionViews.put(dimView.getKey(), dimView.getValue());
                }
            }
        }
        return dimemsionViews;
    }

    private void cacheDimensionViews(String key, Long viewId) {
        if (StringUtils.isNotEmpty(key)) {
            dimemsionViews = getDimensionViews();
            if (dimemsionViews == null) {
                dimemsionViews = new HashMap<>(16);
            }
            // A null or zero id removes the entry; the whole map is written back so the page cache
            // mirrors the field.
            if (viewId == null || viewId == 0L) {
                dimemsionViews.remove(key);
            } else {
                dimemsionViews.put(key, viewId);
            }
            setCache("dimemsionViews", SerializationUtils.toJsonString(dimemsionViews));
        }
    }

    @Override
    public Map<String, Long> getEntryDimensionViews() {
        if (entryDimemsionViews != null) {
            return entryDimemsionViews;
        }
        String cachedJson = getCache("entryDimemsionViews");
        if (StringUtils.isNotEmpty(cachedJson)) {
            entryDimemsionViews = (Map<String, Long>)SerializationUtils.fromJsonString(cachedJson, Map.class);
        }
        // Never returns null: an absent cache yields an empty map.
        if (entryDimemsionViews == null) {
            entryDimemsionViews = new HashMap<>(16);
        }
        return entryDimemsionViews;
    }

    private void cacheEntryDimensionViews(String key, Long viewId) {
        if (StringUtils.isNotEmpty(key)) {
            entryDimemsionViews = getEntryDimensionViews();
            if (entryDimemsionViews == null) {
                entryDimemsionViews = new HashMap<>(16);
            }
            if (viewId == null || viewId == 0L) {
                entryDimemsionViews.remove(key);
            } else {
                entryDimemsionViews.put(key, viewId);
            }
            setCache("entryDimemsionViews", SerializationUtils.toJsonString(entryDimemsionViews));
        }
    }

    /**
     * 列索引 列名称
     */
    private Map<String, String> colIndexNameMap = null;

    private Map<String, String> colNameIndexMap = null;

    @Override
    public Map<String, String> getColIndexNameMap() {
        if (colIndexNameMap == null) {
            // Rebuilds both maps from the current data columns, which also rewrites the cache,
            // then reads them back; with no entry rows the cache is cleared and null is returned.
            cacheColIndexNameMap(getModel().getEntryEntity("entryentity"), false, true);
            String cachedIndexNameJson = getCache("colIndexNameMap");
            String cachedNameIndexJson = getCache("colNameIndexMap");
            if (StringUtils.isNotEmpty(cachedIndexNameJson)) {
                colIndexNameMap = (Map<String, String>)SerializationUtils.fromJsonString(cachedIndexNameJson, Map.class);
                colNameIndexMap = (Map<String, String>)SerializationUtils.fromJsonString(cachedNameIndexJson, Map.class);
            }
        }
        return colIndexNameMap;
    }

    private Map<String, String> cacheColIndexNameMap(DynamicObjectCollection entryentity, boolean isFromDB,
        boolean isOnlyDataCol) {
        if (entryentity != null) {
            colIndexNameMap = new HashMap<>(16);
            colNameIndexMap = new HashMap<>(16);
            // Rows read from the database use "colname"/"coltype", form rows use
            // "col_name"/"col_type".
            String colName = isFromDB ? "colname" : "col_name";
            String colType = isFromDB ? "coltype" : "col_type";
            for (DynamicObject entry : entryentity) {
                if (isOnlyDataCol && entry.getInt(colType) != DataRowEnum.DATA.getIndex()) {
                    continue;
                }
                // With duplicate column names the later row wins in the name-to-id map.
                colNameIndexMap.put(entry.getString(colName), entry.getString("id"));
                colIndexNameMap.put(entry.getString("id"), entry.getString(colName));
            }
            setCache("colIndexNameMap", SerializationUtils.toJsonString(colIndexNameMap));
            setCache("colNameIndexMap", SerializationUtils.toJsonString(colNameIndexMap));
        } else {
            setCache("colIndexNameMap", null);
            setCache("colNameIndexMap", null);
            colIndexNameMap = null;
            colNameIndexMap = null;
        }
        return colIndexNameMap;
    }

    private void clearCacheColIndexNameMap() {
        this.cacheColIndexNameMap(null, false, false);
    }

    /**
     * 重构列表达式
     */
    private Map<String, String> rebuildExpression() {
        String expr;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (entryEntity == null) {
            return null;
        }
        colIndexNameMap = cacheColIndexNameMap(entryEntity, false, true);
        Set<String> validCols = null;
        if (colIndexNameMap != null) {
            // Expressions refer to columns as "A" plus the row id, e.g. row id 123 becomes "A123".
            validCols = colIndexNameMap.keySet().stream().map(e -> "A" + e).collect(Collectors.toSet());
        }
        int size = entryEntity.size();
        for (int i = 0; i < size; i++) {
            // Only computed columns carry expressions; data columns are skipped.
            if (((DynamicObject)entryEntity.get(i)).getInt("col_type") == DataRowEnum.DATA.getIndex()) {
                continue;
            }
            expr = ((DynamicObject)entryEntity.get(i)).getString("col_expr");
            if (StringUtils.isNotEmpty(expr)) {
                getModel().setValue("col_expr", DiffAnalyzeHelper.updateExpression(expr, validCols), i);
                getModel().setValue("col_exprdisplay",
                    DiffAnalyzeHelper.updateExpressionDisplay(expr, colIndexNameMap, "A"), i);
            }
        }
        return colIndexNameMap;
    }

    /**
     * 校验列是否被引用
     */
    private boolean checkColReference(String colIndex) {
        String expr;
        if (StringUtils.isNotEmpty(colIndex)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            int size = entryEntity.size();
            for (int i = 0; i < size; i++) {
                if (((DynamicObject)entryEntity.get(i)).getInt("col_type") == DataRowEnum.DATA.getIndex()) {
                    continue;
                }
                expr = ((DynamicObject)entryEntity.get(i)).getString("col_expr");
                // Plain substring search on the expression text; an empty index always returns
                // false.
                if (StringUtils.isNotEmpty(expr) && expr.indexOf(colIndex) != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object oldVal = e.getChangeSet()[0].getOldValue();
        Object newVal = e.getChangeSet()[0].getNewValue();
        // A new business model invalidates all F7 selections; the resets run before the views are
        // rebuilt, and scheme-config views are applied after dataset views so they take
        // precedence.
        if ("dataset".equals(key) && newVal != null) {
            setDatasetId(((DynamicObject)newVal).getLong("id"));
            if (oldVal instanceof DynamicObject
                && ((DynamicObject)oldVal).getLong("businessmodel_id") != ((DynamicObject)newVal).getLong("businessmodel_id")) {
                clearCacheF7Select(null);
            }
            setCachedRowDimension(null);
            cacheSchemeDims(null);
            resetSpreadManager();
            clearCachedSchemeConfig();
            initDimensionViewsFromDataSet();
            initDimensionViewsFromSchemeConfig();
            refreshPageViewPanel(true);
            refreshSpread();
        } else if ("model".equals(key)) {
            // Clearing the model is refused: the old id is restored without firing this event and
            // the field is redrawn.
            if (newVal == null && oldVal != null) {
                if (oldVal instanceof DynamicObject) {
                    EntityUtils.setDataWithOutPropertychanged(getModel(), key, ((DynamicObject)oldVal).getLong("id"));
                } else {
                    EntityUtils.setDataWithOutPropertychanged(getModel(), key, IDUtils.toLong(oldVal));
                }
                getView().updateView(key);
                return;
            }
            if (newVal instanceof DynamicObject) {
                Long modelId = ((DynamicObject)newVal).getLong("id");
                setCache("KEY_MODEL_ID", String.valueOf(modelId));
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                this.clearCacheF7Select(null);
                DynamicObject defaultDS = DataSetServiceHelper.loadDefault(modelId);
                Long defaultSchemeId = null;
                Long defaultDSId = defaultDS.getLong("id");
                List<DynamicObject> defaultSchemes = DiffAnalyzeHelper.ensureDefaultSchemes(modelId);
                DynamicObject defaultScheme = null;
                // 针对模型切换 获取对应模型下默认数据集的默认方案
                if (defaultSchemes != null) {
                    for (DynamicObject dynamicObject : defaultSchemes) {
                        if (defaultDSId - dynamicObject.getLong("dataset") == 0) {
                            defaultScheme = dynamicObject;
                            break;
                        }

                    }
                }
                // 针对模型切换 但方案中没有与模型相匹配的默认方案
                if (defaultScheme == null) {
                    defaultScheme =
                        DiffAnalyzeHelper.getOrCreateDefaultSchemeConfig(getModelId(), defaultDS != null ? defaultDS.getLong("id") : 0L);
                }
                if (defaultScheme != null) {
                    defaultSchemeId = defaultScheme.getLong("id");
                    // Setting the scheme fires this handler again through the analyzescheme
                    // branch, which loads that scheme's dataset and refreshes the page.
                    getModel().setValue("analyzescheme", defaultSchemeId);
                }
            }
        } else if ("analyzescheme".equals(key)) {
            // Clearing the scheme is refused the same way as clearing the model.
            if (newVal == null && oldVal != null) {
                if (oldVal instanceof DynamicObject) {
                    EntityUtils.setDataWithOutPropertychanged(getModel(), key, ((DynamicObject)oldVal).getLong("id"));
                } else {
                    EntityUtils.setDataWithOutPropertychanged(getModel(), key, IDUtils.toLong(oldVal));
                }
                getView().updateView(key);
                return;
            }
            if (newVal instanceof DynamicObject) {
                // 选择方案时需要清除缓存中存在的方案配置
                this.clearCachedSchemeConfig();
                long dsBefore = getDatasetId();
                final Object datsetbj = ((DynamicObject)newVal).getLong("dataset.id");
                Long datasetid = datsetbj == null ? null : (Long)datsetbj;
                // setValue on "dataset" fires the dataset branch when the id changes, and that
                // branch does the full reset, so the reset here runs only when the dataset stays
                // the same, to avoid doing it twice.
                boolean isDsChanged = (datasetid != null) && (datasetid != dsBefore);
                // 方案更改后 将数据集字段赋值新的数据集
                getModel().setValue("dataset", datasetid);
                if (!isDsChanged) {
                    cacheSchemeDims(null);
                    resetSpreadManager();
                    initDimensionViewsFromDataSet();
                    initDimensionViewsFromSchemeConfig();
                    refreshPageViewPanel(true);
                    refreshSpread();
                }
            }
            // The save button is enabled only when isEnjoyedScheme is false.
            this.getView().setEnable(!this.isEnjoyedScheme(), "btn_savescheme");
        } else if (isF7Key(key)) {
            if (key.endsWith("_p1")) {
                // The target row comes from the "selectRow" page cache entry, else the first
                // selected card row; the selection is cached under that row's col_index1 value.
                String selectRowCache = getPageCache().get("selectRow");
                if (selectRowCache != null) {
                    int row = Integer.parseInt(selectRowCache);
                    Object colIndex = getModel().getValue("col_index1", row);
                    if (colIndex instanceof String) {
                        cacheF7Select(key, (String)colIndex, newVal);
                    }
                } else {
                    int[] selecteRows = ((CardEntry)this.getView().getControl("entryentity1")).getSelectRows();
                    if (selecteRows != null && selecteRows.length > 0) {
                        int row = selecteRows[0];
                        Object colIndex = getModel().getValue("col_index1", row);
                        if (colIndex instanceof String) {
                            cacheF7Select(key, (String)colIndex, newVal);
                        }
                    }
                }
            } else if (key.endsWith("_mul")) {
                // The value cached under the key itself is stored, not newVal; an empty string
                // entered by the user is then reverted to the old value without firing this event
                // again.
                cacheF7Select(key, null, this.getCache(key));
                if (newVal instanceof String && StringUtils.isEmpty((String)newVal)) {
                    EntityUtils.setDataWithOutPropertychanged(getModel(), key, oldVal);
                    getView().updateView(key);
                }
            } else if (key.startsWith("ebf7_page_")) {
                // 针对对应的维度 自动解析一个正确选中位置进行刷新
                if (newVal instanceof String && StringUtils.isEmpty((String)newVal)) {
                    cacheF7Select(key, null, newVal);
                } else {
                    String cacheValue = (String)getCache(key);
                    String currentDimNumber = getCurrentDimNumber(key);
                    if (StringUtils.isNotEmpty(cacheValue) && StringUtils.isNotEmpty(currentDimNumber)) {
                        Long viewId = IDUtils.toLong(getConfigMap().get(currentDimNumber + "viewId"));
                        List<Map<String, String>> list =
                            (List<Map<String, String>>)SerializationUtils.fromJsonString(cacheValue, List.class);
                            if (CollectionUtils.isNotEmpty(list)) {
                                // The page key is mapped to the matching single-select key, e.g.
                                // "ebf7_page_entity" becomes "ebf7_entity_p", and that key
                                // receives the first permitted member from the cached list, or ""
                                // when none is permitted.
                                key = "ebf7_" + key.replace("ebf7_page_", "") + "_p";
                                Set<Member> memberSet = DiffAnalyzeHelper.resolveHasPermMember(getModelCacheHelper(), getBusModelId(), currentDimNumber, viewId, list);
                                if (CollectionUtils.isNotEmpty(memberSet)) {
                                    cacheF7Select(key, null, memberSet.iterator().next().getId());
                                } else {
                                    cacheF7Select(key, null, "");
                                }
                            }
                    }
                }
            } else {
                cacheF7Select(key, null, newVal);
            }
            // 所有成员改变完成后再刷新所有数据
            if (!this.isEditSchemeMode()) {
                if (key.endsWith("_mul")) {
                    this.clickBtnOK();
                } else {
                    getSpreadManager().setCommonDimension(getCommonDimension());
                    refreshCellData(true);
                }
            }
        }
        // 重命名列名称
        else if ("col_name".equals(key)) {
            // 重新构造表达式
            rebuildExpression();
        } else if ("account_range".equals(key) && (newVal == null || StringUtils.isEmpty(String.valueOf(newVal)))){
            setCache(key, null);
        }
    }

    /**
     * Does nothing here; runs before scheme-config views whenever the dataset or scheme changes.
     */
    protected void initDimensionViewsFromDataSet() {
    }


    /**
     * 设置默认成员
     */
    private Map<String, Long> defaultDimMember = null;

    /**
     * 取默认维度成员
     */
    private Map<String, Long> getDefaultDimMember(String dimensionNumber, Integer colIndex) {
        // The map is rebuilt when it was never built, or when a column-specific key such as
        // "Entity" + 2 = "Entity2" is asked for and not yet present; all other calls reuse the
        // existing map.
        if (defaultDimMember == null || colIndex != null && !defaultDimMember.containsKey(dimensionNumber + colIndex)) {
            defaultDimMember = new HashMap<>(16);
            UserRememberEntity userRemember =
                UserRememberService.getInstance().getUserRemember(getUserRememberKey(), getKeyGroup());
            Map<String, String> userRememberMap = new HashMap<>(16);
            if (userRemember != null) {
                String value = userRemember.getValue();
                if (StringUtils.isNotEmpty(value)) {
                    userRememberMap = (Map<String, String>) JSONUtils.parse(value, Map.class);
                }
            }
            List<Dimension> dimensionList = getAllDimension();
            String dimNumber = null;
            String rowDimension = getCurrentRowDimension();
            String colDimension = getCurrentColDimension();
            Map<String, List<Map<String, String>>> memberQuotes = this.getSchemeConfig().getMulF7MemberQuotes();
            for (Dimension dimension : dimensionList) {
                dimNumber = dimension.getNumber();
                // Row and column dimensions get no default member.
                if ((rowDimension != null && rowDimension.equals(dimNumber))
                    || (colDimension != null && colDimension.equals(dimNumber))) {
                    continue;
                }
                String key = dimNumber;
                // Only the requested dimension gets the column suffix; other dimensions keep their
                // plain number as key.
                if (dimensionNumber.equals(dimNumber) && colIndex != null) {
                    key += colIndex;
                }
                if (!defaultDimMember.containsKey(key)) {
                    Long viewId = IDUtils.toLong(getConfigMap().get(dimNumber + "viewId"));
                    // Scheme quotes are keyed by the lower-case dimension number, using
                    // Locale.ROOT so the result does not depend on the default locale.
                    List<Map<String, String>> memberQuote = memberQuotes.get(dimNumber.toLowerCase(Locale.ROOT));
                    String cacheNumber = "";
                    if (userRememberMap != null && userRememberMap.containsKey(key)) {
                        cacheNumber = userRememberMap.get(key);
                    }
                    Member member = null;
                    // 解析方案中配置的成员到对应格子
                    if (CollectionUtils.isNotEmpty(memberQuote) && colIndex == null) {
                        Set<Member> memberSet = DiffAnalyzeHelper.resolveHasPermMember(getModelCacheHelper(), getBusModelId(),
                            dimNumber, viewId,
                            memberQuote);
                        // 获取缓存的成员
                        String finalCacheNumber = cacheNumber;
                        Optional<Member> any = memberSet.stream()
                                .filter(_member -> Objects.equals(_member.getNumber(), finalCacheNumber))
                                .findAny();
                        // 获取有权限成员 若缓存进行了缓存 则取缓存
                        member = any.orElseGet(() -> memberSet.isEmpty() ? null : memberSet.iterator().next());
                    } else {
                        // Without scheme quotes, the remembered member is used and the dimension
                        // default is the fallback.
                        member = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimNumber, viewId, cacheNumber);
                        if (member == null) {
                            member = getDefaultDimMember(dimension);
                        }
                    }
                    if (member != null) {
                        defaultDimMember.put(key, member.getId());
                    }
                }
            }
            // 实体默认有币种本位币
            if (defaultDimMember.containsKey(SysDimensionEnum.Entity.getNumber())
                && (userRememberMap == null || !userRememberMap.containsKey(SysDimensionEnum.Currency.getNumber()))) {
                try (DataSet ds = DB.queryDataSet(this.getClass()
                    .getName(), DBRoute.of("epm"), "select fcurrencyid from t_eb_structofent where fmodelid = ? and fid = ? ",
                        new Object[] {getModelId(), defaultDimMember.get(SysDimensionEnum.Entity.getNumber())})) {
                    while (ds.hasNext()) {
                        Long fcurrencyid = ds.next().getLong("fcurrencyid");
                        if (IDUtils.isNotNull(fcurrencyid)) {
                            defaultDimMember.put(SysDimensionEnum.Currency.getNumber(), fcurrencyid);
                            if(colIndex != null){
                                defaultDimMember.put(SysDimensionEnum.Currency.getNumber()+colIndex, fcurrencyid);
                            }
                        }
                    }
                }
            }
        }
        return defaultDimMember;
    }

    /**
     * F7控件选择的成员缓存
     */
    private Map<String, String> cacheF7Select = null;

    @Override
    public Long getF7Value(String ctrlKey, String dimNumber, String entryRow, Integer colIndex) {
        Long value = null;
        if (ctrlKey != null) {
            if (cacheF7Select == null) {
                cacheF7Select = getCacheF7Select();
            }
            // Scheme config is read only when no F7 selection is cached at all; once any selection
            // exists, a missing entry falls straight through to the default member below.
            if (cacheF7Select.size() > 0) {
                if (entryRow != null) {
                    value = IDUtils.toLong(cacheF7Select.get("lastselect_" + entryRow + ctrlKey));
                } else {
                    value = IDUtils.toLong(cacheF7Select.get("lastselect_" + ctrlKey));
                }
            } else {
                List<Map<String, String>> list = null;
                Object config;
                Map<String, Object> map = getConfigMap();
                config = map.get(getF7KeyDimMapMul().get("ebf7_page_" + dimNumber));
                if (config instanceof String && StringUtils.isNotEmpty((String)config)) {
                    list = (List<Map<String, String>>)SerializationUtils.fromJsonString((String)config, List.class);
                } else if (config instanceof List) {
                    list = (List<Map<String, String>>)config;
                }
                if (list != null) {
                    value = IDUtils.toLong(getModelCacheHelper().getMember(dimNumber, null, list.get(0).get("number")).getId());
                }
            }
        }
        // The default member is the last fallback, looked up by column-suffixed key when a column
        // index is given.
        if (IDUtils.isNull(value) && dimNumber != null) {
            defaultDimMember = getDefaultDimMember(dimNumber, colIndex);
            if (defaultDimMember != null && dimNumber != null) {
                value = colIndex == null ? defaultDimMember.get(dimNumber) : defaultDimMember.get(dimNumber + colIndex);
            }
        }
        return value;
    }

}
