/*
 * Provides static helpers for a difference-analysis form built on a spreadsheet. Stored
 * eb_diffanalyzescheme records become DiffAnalyzeScheme objects, and schemes are checked before
 * saving. Default schemes with "D-" numbers are created per model and dataset. Dimension members
 * are looked up through the model cache and filtered by the member permission cache. Member rows
 * or column blocks are inserted into sheet 0, and the row and column DiffCellDimMember lists are
 * updated in step so that list positions keep matching sheet rows and columns.
 * refreshGroupNodeType then pushes the group node states from those lists to the SpreadContainer.
 * The scheme's config JSON is assembled from the page cache and the stored config, and the
 * getConfigMapByKey family reads nested values back out of it.
 */
package kd.epm.eb.formplugin.analyze;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.enums.QuickAnalyzeActionEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.metadata.DataRow;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 差异分析辅助类.
 */
public class DiffAnalyzeHelper {

    /**
     * Logger used by validateSchemeEntity, which logs a formula parse failure before turning it
     * into a business exception.
     */
    private static final Log log = LogFactory.getLog(DiffAnalyzeHelper.class);

    /**
     * 实体对象转成对象.
     *
     * @param dynamicObject eb_diffanalyzescheme
     * @return 差异分析数据模型实体
     */
    public static DiffAnalyzeScheme dynamicObject2SchemeObject(DynamicObject dynamicObject) {
        // A null record gives null. Otherwise the analyzeColumns list is attached to the scheme
        // before it is filled, so the columns added in the entry loop below end up in the returned
        // scheme.
        if (dynamicObject != null) {
            DiffAnalyzeScheme scheme = new DiffAnalyzeScheme();
            List<DiffAnalyzeScheme.DiffAnalyzeColumn> analyzeColumns = new LinkedList<>();
            scheme.setAnalyzeColumns(analyzeColumns);
            scheme.setConfigJson(dynamicObject.getString("configjson"));
            //模型下所有维度
            Set<String> allDimNumbers = new HashSet<>(16);

            // If either id is missing, allDimNumbers stays the empty set. In that case
            // row_dimension is always ignored, and every key that does not start with "_" is
            // stripped from data-column metas.
            Long modelId = dynamicObject.getLong("model.id");
            Long datasetId = dynamicObject.getLong("dataset.id");
            if (IDUtils.isNotNull(modelId) && IDUtils.isNotNull(datasetId)) {
                // Collects the numbers of the dimensions the dataset uses, taken from the model
                // cache. These numbers are the whitelist for the row dimension and for the
                // data-column meta keys.
                allDimNumbers = ModelCacheContext.getOrCreate(modelId).getDimensionList(datasetId).stream().map(e -> e.getNumber()).collect(Collectors.toSet());
            }

            // The config object is built and set only when configJson is non-empty; otherwise
            // setConfig is never called on the scheme.
            if (StringUtils.isNotEmpty(scheme.getConfigJson())) {

                DiffAnalyzeScheme.DiffAnalyzeConfig config = new DiffAnalyzeScheme.DiffAnalyzeConfig();
                Map<String, String> configJson = (Map<String, String>) SerializationUtils.fromJsonString(scheme.getConfigJson(), Map.class);
                String rowDimension = configJson.get("row_dimension");
                String topItems = configJson.get("TOP_ITEMS");
                // A row dimension is accepted only if it names one of the dataset's dimensions, so
                // a number missing from allDimNumbers leaves the config's row dimension unset.
                if (rowDimension != null && allDimNumbers.contains(rowDimension)) {
                    config.setRowDimension(rowDimension);
                }
                // TOP_ITEMS may be a JSON list of selection maps, as written by
                // getSchemeConfigJson through getConfigParam, or a comma-separated string;
                // getTopItems handles both.
                if (topItems != null) {
                    config.setTopItems(getTopItems(topItems));
                }
                scheme.setConfig(config);
            }
            // Each entry row becomes one analysis column, in entry order, and each gets a fresh
            // DataRow.
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            IDataRow dataRow = null;
            Map<String, String> configMap = null;
            String colconfigjson = null;
            for (DynamicObject ob : entryentity) {
                dataRow = new DataRow();
                // With an entry id of 123, the index is "A123". This matches the A[0-9]+ pattern
                // used below, so custom-column expressions can refer to other columns by these
                // indexes.
                dataRow.setIndex("A" + ob.getString("id"));   //约定：index第一个字符为字母，来源为执行公式时区分是维度还是自定义列
                int coltype = ob.getInt("coltype");
                dataRow.setDataRowType(DataRowEnum.valueOf(coltype));
                DiffAnalyzeScheme.DiffAnalyzeColumn diffAnalyzeColumn = new DiffAnalyzeScheme.DiffAnalyzeColumn(ob.getString("colname"),
                        false, dataRow);
                analyzeColumns.add(diffAnalyzeColumn);

                // The assignment inside the condition reads the column config once. A column
                // without config keeps only its name, type and index, and gets no display format.
                if (StringUtils.isNotEmpty((colconfigjson = ob.getString("colconfigjson")))) {
                    configMap = (Map<String, String>) SerializationUtils.fromJsonString(colconfigjson, Map.class);
                    if (coltype == DataRowEnum.DATA.getIndex()) {
                        // The period offset is removed from the map before setMetas, so it is not
                        // stored as a meta. Its Y, Q and M letters are stripped, so "-1Y" becomes
                        // a lead of "-1", which insertMemberCols later parses with
                        // PeriodLeadUtils.
                        String removeValue = configMap.remove("_PERIOD_OFFSET");
                        if (removeValue != null) {
                            dataRow.setLead(removeValue.replaceAll("Y", "").replaceAll("Q", "").replaceAll("M", ""));
                        }
                        //只存模型下有效的维度
                        if (configMap != null && !configMap.isEmpty()) {
                            // A final copy is needed because allDimNumbers is reassigned above,
                            // and the lambda can only capture effectively final locals.
                            final Set<String> finalAllDimNumbers = allDimNumbers;
                            configMap.keySet().removeIf(k -> !k.startsWith("_") && !finalAllDimNumbers.contains(k));
                        }
                        dataRow.setMetas(configMap);
                        // Data columns read "_DISP_FORMAT" here and then skip the step below.
                        diffAnalyzeColumn.setDisplayFormat(configMap.get("_DISP_FORMAT"));
                        continue;
                    } else if (coltype == DataRowEnum.CUSTOM.getIndex()) {
                        // Custom columns get no metas; they carry an expression over other column
                        // indexes instead.
                        dataRow.setExpression(configMap.get("_EXPRESSION"));
                        //取出第一个参数
                        Pattern pattern = Pattern.compile("A[0-9]+");
                        Matcher matcher = pattern.matcher(dataRow.getExpression());
                        if (matcher.find()) {
                            dataRow.setRefIndex(matcher.group());
                        }
                    }
                    // Reached for custom columns and for any other column type that has a config;
                    // data columns set their format earlier and continue.
                    diffAnalyzeColumn.setDisplayFormat(configMap.get("_DISP_FORMAT"));
                }
            }
            return scheme;
        }
        return null;
    }

    /**
     * Returns null for empty input. For JSON input, it takes the "number" of each object in order.
     * Otherwise it splits on commas without trimming, so "a, b" gives ["a", " b"]. The result is a
     * new mutable ArrayList.
     */
    public static List<String> getTopItems(String topItems) {
        if (StringUtils.isNotEmpty(topItems)) {
            String[] items;
            if (isJson(topItems)) {
                List<String> item = new ArrayList<>(8);
                List<Map<String, String>> topMap = (List<Map<String, String>>) SerializationUtils.fromJsonString(topItems, List.class);
                for (Map<String, String> stringStringMap : topMap) {
                    item.add(stringStringMap.get("number"));
                }
                items = item.toArray(new String[0]);
            } else {
                items = topItems.split(",");
            }
            return Lists.newArrayList(items);
        }
        return null;
    }

    /**
     * Only checks the first and last characters for matching braces or brackets, with no parsing,
     * so "{x}" counts as JSON and "[x" does not. The argument must not be null.
     */
    public static boolean isJson(String config) {
        boolean result = false;

        if (config.startsWith("{") && config.endsWith("}")) {
            result = true;
        } else if (config.startsWith("[") && config.endsWith("]")) {
            result = true;
        }

        return result;
    }

    /**
     * 设置多选F7的值，并分别返回新旧值不同的标识
     * @param f7Value 控件的新值
     * @param f7Key 控件标识
     * @param formView 视图对象
     * @return f7Value与缓存中旧值如果不同，则返回true,否则false
     */
    public static boolean setMultiSelectF7Value(List<Map<String, String>> f7Value, String f7Key, IFormView formView) {
        // Any null argument returns false without touching the cache or the control.
        if(f7Value == null || f7Key == null || formView == null) {
            return false;
        }

        IPageCache pageCache = (IPageCache) formView.getService(IPageCache.class);

        StringBuilder displayValue = new StringBuilder();

        for (Map<String, String> map : f7Value) {
            // Each selection appends its display text followed by a comma. The scope must be an
            // integer string, because a non-numeric scope makes parseInt throw.
            buildMultiSelectF7ReturnValue(displayValue, map.get("name"), Integer.parseInt(map.get("scope")));
        }
        String oldValue = (String) formView.getModel().getValue(f7Key);
        // Drops the trailing comma: "A,B," becomes "A,B". A builder holding only "," (one empty
        // name) has its comma at index 0, so the result is the empty string.
        String newValue = (displayValue.indexOf(",") > 0) ? displayValue.substring(0, displayValue.length() - 1) : "";
        boolean triggerPropertyChange = false;

        // True is returned only when the visible text is unchanged but the serialized selection
        // differs, for example two members with the same name but different numbers. When the text
        // itself changes, the method returns false.
        if(oldValue != null
                && newValue != null
                && oldValue.equals(newValue)){
            // The old cached JSON is read before the put below overwrites it; reversing the order
            // would make the comparison always equal.
            String actualF7ValueOld = pageCache.get(f7Key);
            String actualF7ValueNew = SerializationUtils.toJsonString(f7Value);
            triggerPropertyChange = !(actualF7ValueNew.equals(actualF7ValueOld));
        }
        // The full selection, including ids and scopes, is kept in the page cache under the
        // control key. getConfigParam later reads it back from there.
        pageCache.put(f7Key, SerializationUtils.toJsonString(f7Value));
        formView.setVisible(true, new String[]{f7Key});
        formView.getModel().setValue(f7Key, newValue);
        return triggerPropertyChange;
    }

    /**
     * Maps "memberid" to "id" and copies scope, number, name and pid as strings; a null collection
     * gives an empty list.
     */
    public static List<Map<String, String>> toListOfMap(DynamicObjectCollection rows) {
        List<Map<String, String>> list = new ArrayList<>();
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                Map<String, String> map = new HashMap<>();
                map.put("id", rows.get(i).getString("memberid"));
                map.put("scope", rows.get(i).getString("scope"));
                map.put("number", rows.get(i).getString("number"));
                map.put("name", rows.get(i).getString("name"));
                map.put("pid", rows.get(i).getString("pid"));
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Unlike the DynamicObjectCollection overload, values are concatenated with "", so a missing
     * key is stored as the text "null" rather than as null.
     */
    public static List<Map<String, String>> toListOfMap(ListSelectedRowCollection rows) {
        List<Map<String, String>> list = new ArrayList<>();
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                Map<String, String> map = new HashMap<>();
                map.put("id", rows.get(i).getDataMap().get("memberid") + "");
                map.put("scope", rows.get(i).getDataMap().get("scope") + "");
                map.put("number", rows.get(i).getDataMap().get("number") + "");
                map.put("name", rows.get(i).getDataMap().get("name") + "");
                map.put("pid", rows.get(i).getDataMap().get("pid") + "");
                list.add(map);
            }
        }
        return list;
    }

    /**
     * A scope of RangeEnum.ONLY appends just the name. Any other scope appends the name, a
     * localized joining word and the range's display name, always followed by a comma that
     * setMultiSelectF7Value trims.
     */
    public static void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(",");
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "DiffAnalyzePlugin_27", "epm-eb-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(val).getName()).append(",");
        }
    }

    /**
     * Removes the outer characters, splits on commas, then removes the first and last character of
     * each piece. For example, ["a","b"] (with quotes) becomes the strings a and b. Every piece
     * must have at least two characters.
     */
    public static String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    /**
     * Throws on the first invalid entry. A null record or a missing entry collection passes
     * without any checks.
     */
    public static void validateSchemeEntity(DynamicObject dynamicObject) {
        DynamicObjectCollection dynamicObjects = null;
        if ((dynamicObject != null) && (dynamicObjects = dynamicObject.getDynamicObjectCollection("entryentity")) != null) {
            Set<String> names = new HashSet<>(16);
            for (DynamicObject d : dynamicObjects) {
                String name = d.getString("colname");
                int coltype = d.getInt("coltype");
                // Names are checked for emptiness before duplicates, and duplicates are exact,
                // case-sensitive string matches against names seen earlier in the loop.
                if (StringUtils.isEmpty(name)) {   //列名校验
                    throw new KDBizException(ResManager.loadKDString("列名不允许为空。", "DiffAnalyzePlugin_4", "epm-eb-formplugin", new Object[0]));
                }
                if (names.contains(name)) {
                    throw new KDBizException(ResManager.loadKDString("列名不允许重复。", "DiffAnalyzePlugin_5", "epm-eb-formplugin", new Object[0]));
                }
                names.add(name);

                // Only custom columns have their expression checked; data columns pass after the
                // name checks.
                if (DataRowEnum.CUSTOM.getIndex() == coltype) {    //自定义列表达式校验
                    String colconfigjson = d.getString("colconfigjson");
                    if (colconfigjson != null) {
                        Map<String, String> configMap = (Map<String, String>) SerializationUtils.fromJsonString(colconfigjson, Map.class);
                        // Both the stored expression and its display text must be non-empty. Then
                        // the expression must parse, and success continues to the next entry,
                        // skipping both throws below.
                        if ((!StringUtils.isEmpty(configMap.get("_EXPRESSION")) && !StringUtils.isEmpty(configMap.get("_EXPRESSION_DISP")))) {
                            try {
                                FormulaEngine.parseFormula(configMap.get("_EXPRESSION"));
                                continue;
                            } catch (Exception e) {
                                log.error(e);
                                throw new KDBizException(ResManager.loadKDString("表达式有误。", "DiffAnalyzePlugin_32", "epm-eb-formplugin", new Object[0]));
                            }
                        }
                        // Reached when the config exists but either expression key is empty.
                        throw new KDBizException(ResManager.loadKDString("表达式不能为空。", "DiffAnalyzePlugin_6", "epm-eb-formplugin", new Object[0]));
                    }
                    // Reached when a custom column has no column config at all.
                    throw new KDBizException(ResManager.loadKDString("表达式不允许为空。", "DiffAnalyzePlugin_33", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 查询或者创建默认的分析方案配置
     *
     * @return 默认分析方案
     */
    public static DynamicObject getOrCreateDefaultSchemeConfig(long modelID, long datasetID) {

        // A zero id means no model or dataset was chosen, so nothing is queried or created.
        if (modelID == 0 || datasetID == 0) {
            throw new KDBizException(ResManager.loadKDString("创建默认分析方案失败，未指定体系或数据集。", "DiffAnalyzePlugin_23", "epm-eb-formplugin", new Object[0]));
        }

        // A default scheme is found by model, dataset, type 2 and a number starting with "D-",
        // matching the number built on creation below.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_diffanalyzescheme",
                new QFilter[]{new QFilter("model", "=", modelID),
                        new QFilter("dataset", "=", datasetID),
                        new QFilter("type", "=", "2"),
                        //默认分析方案统一用D-开头
                        new QFilter("number", "like", "D-%")});

        if (dynamicObject != null) {
            return dynamicObject;
        }

        dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_diffanalyzescheme");
        // The id is set first because the number is derived from it: an id of 123 gives the number
        // "D-123", which the lookup above then finds.
        dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        dynamicObject.set("model", modelID);
        dynamicObject.set("dataset", datasetID);
        dynamicObject.set("type", 2);
        dynamicObject.set("creator", UserUtils.getUserId());
        dynamicObject.set("createtime", TimeServiceHelper.now());
        dynamicObject.set("number","D-"+dynamicObject.getString("id"));
        dynamicObject.set("name", ResManager.loadKDString("默认方案", "DiffAnalyzePlugin_24", "epm-eb-formplugin", new Object[0]));
        // A new default scheme gets exactly one column of type 0 with a localized default name.
        DynamicObjectCollection col = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObject entry = col.addNew();
        entry.set("coltype", 0);
        entry.set("colname", ResManager.loadKDString("默认列", "DiffAnalyzePlugin_25", "epm-eb-formplugin",
                new Object[0]));
        // Saved right away, so a second call with the same ids finds this record instead of
        // creating another.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }

    /**
     * 为没有方案的维度数据集添加默认方案
     *
     * @param modelID
     * @return 检查后，新创建的方案
     */
    public static List<DynamicObject> ensureDefaultSchemes(long modelID) {

        // Without a model no dataset can be queried.
        if (modelID == 0) {
            throw new KDBizException(ResManager.loadKDString("创建默认分析方案失败，未指定体系。", "DiffAnalyzePlugin_26", "epm-eb-formplugin", new Object[0]));
        }
        //需要新增的数据集
        Map<Long, String> noSchemeDS = new LinkedHashMap<>();
        //查询没有默认方案的数据集
        try (DataSet ds = DB.queryDataSet("ensureDefaultSchemes", DBRoute.of("epm"), "select distinct fid, fname from t_eb_dataset ds where ds.fmodel = ? and not exists (select 1 from t_eb_diffanalyzescheme where fmodelid = ds.fmodel and fdatasetid = ds.fid and fnumber like 'D-%')", new Object[]{Long.valueOf(modelID)})) {
            // Collects the model's datasets that have no scheme numbered "D-..." for the same
            // model and dataset. Unlike getOrCreateDefaultSchemeConfig, the subquery does not
            // filter on type. The try-with-resources block closes the DataSet.
            while (ds.hasNext()) {
                Row row = ds.next();
                noSchemeDS.put(row.getLong("fid"), row.getString("fname"));
            }
        }

        // Returns null, not an empty list, when every dataset already has a default scheme.
        if (noSchemeDS.size() > 0) {
            List<DynamicObject> dynamicObjects = new ArrayList<>(noSchemeDS.size());
            // One id is generated per missing dataset, and the ids are consumed by i in the map's
            // insertion order, so ids[i] and the i-th dataset line up.
            long[] ids = DBServiceHelper.genLongIds("t_eb_diffanalyzescheme", noSchemeDS.size());
            int i = 0;
            for (Map.Entry<Long, String> dsIdName : noSchemeDS.entrySet()) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_diffanalyzescheme");
                dynamicObject.set("id", ids[i]);
                dynamicObject.set("model", modelID);
                dynamicObject.set("dataset", dsIdName.getKey());
                dynamicObject.set("type", 2);
                dynamicObject.set("creator", UserUtils.getUserId());
                dynamicObject.set("createtime", TimeServiceHelper.now());
                dynamicObject.set("number","D-"+ids[i]);
                dynamicObject.set("status", true);
                // The scheme name is formatted with the dataset name in the %1 slot.
                dynamicObject.set("name", ResManager.loadResFormat("%1默认方案", "DiffAnalyzePlugin_37", "epm-eb-formplugin",
                        new Object[]{dsIdName.getValue()}));
                DynamicObjectCollection col = dynamicObject.getDynamicObjectCollection("entryentity");
                DynamicObject entry = col.addNew();
                entry.set("coltype", DataRowEnum.DATA.getIndex());
                entry.set("colname", ResManager.loadKDString("默认列", "DiffAnalyzePlugin_25", "epm-eb-formplugin",
                        new Object[0]));
                dynamicObjects.add(dynamicObject);
                i++;
            }

            // All new schemes are saved in one call, and the same in-memory objects are returned.
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            return dynamicObjects;

        }

        return null;
    }

    /**
     * A viewId whose dimension view record no longer exists is replaced by the dataset's view for
     * this dimension; a null id is passed through unchanged. Filtering applies only when a
     * permission cache is given and members were found. Account members must belong to the dataset
     * and pass a permission check with view 0. Metric members are kept by data type (currency or
     * non-monetary) without a permission check. Other dimensions use the permission check with the
     * resolved view.
     */
    public static List<Member> getMembers(Long datasetId, IModelCacheHelper modelCacheHelper, IMemberPermCache memberPermCache, Long viewId, String dimensionNumber) {
        List<Member> members = null;
        if (modelCacheHelper != null) {
            if (IDUtils.isNotNull(viewId)) {
                boolean exists = QueryServiceHelper.exists("eb_dimensionview", viewId);
                if (!exists) {
                    viewId = modelCacheHelper.getViewByDataSetAndDimNumber(datasetId, dimensionNumber);
                }
            }
            members = modelCacheHelper.getMembers(viewId, dimensionNumber);
            if (memberPermCache != null && members != null && members.size() > 0) {
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                    members = members.stream().filter(member ->
                            (member.getDatasetId() != null
                                    && member.getDatasetId().equals(datasetId)
                                    && !memberPermCache.isNoperm(dimensionNumber, member.getNumber(), 0L))).collect(Collectors.toList());
                } else if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumber)) {
                    members = members.stream().filter(member ->
                            (member.getDatatype() != null
                                    && (member.getDatatype().equals(MetricDataTypeEnum.CURRENCY.getIndex())
                                    || member.getDatatype().equals(MetricDataTypeEnum.NONMONETARY.getIndex())
                            ))).collect(Collectors.toList());
                } else {
                    // An effectively final copy is needed because viewId may be reassigned above,
                    // and the lambda cannot capture it directly.
                    Long view = viewId;
                    members = members.stream().filter(member ->
                            (!memberPermCache.isNoperm(dimensionNumber, member.getNumber(), view))).collect(Collectors.toList());
                }
            }
        }
        return members;
    }

    /**
     * Same view fallback and same three filtering rules as getMembers. The members come from
     * getMemberSort for memberNumber and its range instead of the whole view.
     */
    public static List<Member> getMember(Long datasetId, IModelCacheHelper modelCacheHelper, IMemberPermCache memberPermCache, String dimensionNumber, Long viewId, String memberNumber, int range) {
        List<Member> members = null;
        if (modelCacheHelper != null) {
            if (IDUtils.isNotNull(viewId)) {
                boolean exists = QueryServiceHelper.exists("eb_dimensionview", viewId);
                if (!exists) {
                    viewId = modelCacheHelper.getViewByDataSetAndDimNumber(datasetId, dimensionNumber);
                }
            }
            members = modelCacheHelper.getMemberSort(dimensionNumber, viewId, memberNumber, range);
            if (memberPermCache != null && members != null && members.size() > 0) {
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                    members = members.stream().filter(member ->
                            (member.getDatasetId() != null
                                    && member.getDatasetId().equals(datasetId)
                                    && !memberPermCache.isNoperm(dimensionNumber, member.getNumber(), 0L))).collect(Collectors.toList());
                } else if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumber)) {
                    members = members.stream().filter(member ->
                            (member.getDatatype() != null
                                    && (member.getDatatype().equals(MetricDataTypeEnum.CURRENCY.getIndex())
                                    || member.getDatatype().equals(MetricDataTypeEnum.NONMONETARY.getIndex())
                            ))).collect(Collectors.toList());
                } else {
                    Long view = viewId;
                    members = members.stream().filter(member ->
                            (!memberPermCache.isNoperm(dimensionNumber, member.getNumber(), view))).collect(Collectors.toList());
                }
            }
        }
        return members;
    }

    /**
     * Returns the member only if it passes the permission check with the resolved view and, for
     * Account, belongs to datasetId. Unlike the list variants, Metric members are not filtered by
     * data type here.
     */
    public static Member getMember(Long datasetId, IModelCacheHelper modelCacheHelper, IMemberPermCache memberPermCache, String dimensionNumber, Long viewId, String memberNumber) {
        Member member = null;
        if (modelCacheHelper != null) {
            if (IDUtils.isNotNull(viewId)) {
                boolean exists = QueryServiceHelper.exists("eb_dimensionview", viewId);
                if (!exists) {
                    viewId = modelCacheHelper.getViewByDataSetAndDimNumber(datasetId, dimensionNumber);
                }
            }
            member = modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber);
            if (memberPermCache != null && member != null) {
                if (memberPermCache.isNoperm(dimensionNumber, memberNumber, viewId)) {
                    member = null;
                }
                if (member != null && SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                    if (!IDUtils.equals(datasetId, member.getDatasetId())) {
                        member = null;
                    }
                }
            }
        }
        return member;
    }

    /**
     * The permission check runs first, with the caller's viewId, before the view is checked. A
     * view that no longer exists falls back to 0 rather than to the dataset's view. The member is
     * looked up with range ONLY, and the first match is returned.
     */
    public static Member getMember(IModelCacheHelper modelCacheHelper, IMemberPermCache memberPermCache, String dimensionNumber, Long viewId, String memberNumber) {
        if (memberPermCache != null) {
            if (memberPermCache.isNoperm(dimensionNumber, memberNumber, viewId)) {
                return null;
            }
        }

        List<Member> members = null;
        if (modelCacheHelper != null) {
            if (IDUtils.isNotNull(viewId)) {
                boolean exists = QueryServiceHelper.exists("eb_dimensionview", viewId);
                if (!exists) {
                    viewId = 0L;
                }
            }
            members = modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber, RangeEnum.ONLY.getIndex());
            if (members != null && members.size() > 0) {
                return members.get(0);
            }
        }
        return null;
    }

    /**
     * 移除表达式中既不是有效列、也不是快速分析函数的引用
     *
     * @param expr      表达式
     * @param validCols 有效列
     * @return 处理后的表达式
     */
    public static String updateExpression(String expr, Set<String> validCols) {
        // Splits the expression on + - * / ( ) and deletes every token that is neither a valid
        // column nor a quick-analysis function number, leaving the operators in place. For
        // example, "A1+A9" with only A1 valid becomes "A1+". Tokens are passed to replaceAll, so
        // they are treated as regular expressions.
        if (StringUtils.isNotEmpty(expr)) {
            String[] splited = StringUtils.split(expr, false, '+', '-', '*', '/', '(', ')');
            if (splited != null) {
                for (String col : splited) {
                    if (!validCols.contains(col.trim()) && QuickAnalyzeActionEnum.getNameByNumber(col.trim()) == null) {
                        expr = expr.replaceAll(col.trim(), "");
                    }
                }
            }
        }
        return expr;
    }

    /**
     * Each id is prefixed with colPrefix unless it already starts with it, then replaced by its
     * display name: with prefix "A" and {"12":"Budget"}, "A12*2" becomes "Budget*2". Afterwards,
     * only the first quick-analysis function whose number starts the expression is renamed.
     */
    public static String updateExpressionDisplay(String expr, Map<String, String> idNameMap, String colPrefix) {
        if (StringUtils.isNotEmpty(expr) && idNameMap != null) {
            for (Map.Entry<String, String> entry : idNameMap.entrySet()) {
                String col;
                if (colPrefix != null && !entry.getKey().startsWith(colPrefix)) {
                    col = colPrefix + entry.getKey();
                } else {
                    col = entry.getKey();
                }
                expr = expr.replaceAll(col, entry.getValue());
            }

            for (QuickAnalyzeActionEnum actionEnum : QuickAnalyzeActionEnum.values()) {
                if (expr.startsWith(actionEnum.getNumber())) {
                    expr = expr.replaceAll(actionEnum.getNumber(), actionEnum.getName());
                    break;
                }
            }
        }
        return expr;
    }

    public static List<ECell> insertMemberRows(IDiffAnalyzeSpreadManager spreadManager,
                                               SpreadContainer spreadContainer,
                                               int row, List<Member> cacheMembers,
                                               IModelCacheHelper modelCacheHelper) {
        // Returns null when any input is missing. The row argument is the parent member's sheet
        // row, and rowCellDimMembers is indexed by sheet row.
        if (spreadManager != null && cacheMembers != null && cacheMembers.size() > 0 && spreadManager.getRowCellDimMembers() != null) {

            List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            StyleCell parentCell = (StyleCell) sheet.getECell(row, 0);
            DiffCellDimMember parentCellDimMember = rowCellDimMembers.get(row);
            if (parentCell != null && parentCellDimMember != null) {

                String metricDT = null;
                if (SysDimensionEnum.Metric.getNumber().equals(spreadManager.getRowDimension().getNumber())) {
                    //metricDT 取向上找行维度第一列的单元格设置过的对应的 metricDataType 值，若取不到，则继续向上找
                    for (int i = row; i >= 0; i--) {
                        ECell metricRowCell = sheet.getECellNotAdd(i, 0);
                        if (metricRowCell != null && (metricRowCell.getUserObject("metricDT") instanceof String)) {
                            metricDT = (String) metricRowCell.getUserObject("metricDT");
                            break;
                        }
                    }
                }

                // Inserts one blank sheet row per member directly below the parent. A null is
                // added at the same position in rowCellDimMembers for each, so list index and
                // sheet row stay aligned.
                int size = cacheMembers.size();
                for (int i = 0; i < size; i++) {
                    rowCellDimMembers.add(row + 1, null);
                    sheet.insertRow(row + 1);
                }

                // The first member's level is treated as the shallowest, one indent deeper than
                // the parent. With a parent indent of 2 and a first-member level of 3, a level-3
                // member gets indent 3 and a level-4 member gets indent 4.
                int initTi = parentCell.getTextIndent() + 1;
                int levelOffset = cacheMembers.get(0).getLevel();
                DiffCellDimMember cellDimMember = null;
                Map<String, DiffCellDimMember> cellDimMemberMap = new HashMap<>(16);
                List<ECell> updateUICells = new LinkedList<>();
                int r = row + 1;
                List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(
                        spreadManager.getMemberDisplayType(), modelCacheHelper);
                for (Member member : cacheMembers) {
                    // The dimension's view comes from the spread manager when one is configured;
                    // otherwise 0 is used.
                    Long viewId = 0L;
                    if (spreadManager.getDimemsionViews() != null) {
                        viewId = IDUtils.toLong(spreadManager.getDimemsionViews().get(member.getDimension().getNumber()));
                    }
                    StyleCell cell = getStyleCell(sheet, r, 0, member.getName(), member.getNumber(),
                            member.getSimpleName(), member.getLevel() - levelOffset + initTi,
                            spreadManager.getMemberDisplayType(), modelCacheHelper, member, viewId,longDisplayDimNums
                    );

                    // The dimension number, member number and names are stored on the cell so
                    // later handlers can identify the member behind a header cell without the row
                    // list.
                    cell.setUserObject("dimnumber", member.getDimension().getNumber());
                    cell.setUserObject("memnumber", member.getNumber());
                    cell.setUserObject("name", member.getName());
                    cell.setUserObject("simplename", member.getSimpleName());
                    if (metricDT != null) {
                        cell.setUserObject("metricDT", metricDT);
                    }
                    updateUICells.add(cell);

                    // The parent long number is the text before the last "!", so "A!B!C" gives
                    // "A!B". A parent inserted earlier in this batch becomes the parent node;
                    // otherwise the clicked row's member is the parent. This means parents must
                    // come before their children in cacheMembers.
                    String longNumber = member.getLongNumber();
                    String parentLongNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
                    cellDimMember = new DiffCellDimMember(member.getDimension().getNumber(), member.getNumber(), member.getLevel(), member.isLeaf(), cellDimMemberMap.get(parentLongNumber) == null ? parentCellDimMember : cellDimMemberMap.get(parentLongNumber));
                    // Non-leaf members are registered by long number so their children later in
                    // the list can find them, and their group node type is set to 1.
                    if (!member.isLeaf()) {
                        cellDimMemberMap.putIfAbsent(longNumber, cellDimMember);
                        cellDimMember.setGroupNodeType(1);
                    }
                    cellDimMember.setTi(member.getLevel() - levelOffset + initTi);
                    // Replaces the null placeholder inserted above at this row.
                    rowCellDimMembers.set(r, cellDimMember);

                    r++;
                }

                return updateUICells;
            }
        }
        return null;
    }

    /**
     * Each member takes a block of schemeColSize columns: one header cell in row 0 spanning the
     * block, and one cell per scheme column in row 1. With 3 scheme columns, a parent block
     * starting at column 4 and 2 members, 6 columns are inserted at column 7. The first member
     * then occupies columns 7 to 9 and the second occupies 10 to 12.
     */
    public static List<ECell> insertMemberCols(IDiffAnalyzeSpreadManager spreadManager,
                                               SpreadContainer spreadContainer,
                                               int index, List<Member> cacheMembers,
                                               IModelCacheHelper modelCacheHelper,Set<Long> scopeMemberIds,int range) {
        if (spreadManager != null && cacheMembers != null && cacheMembers.size() > 0 && spreadManager.getColCellDimMembers() != null) {

            //添加成员到域
            List<DiffCellDimMember> cellDimMembers = spreadManager.getColCellDimMembers();
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            StyleCell parentCell = (StyleCell) sheet.getECell(0, index);
            DiffCellDimMember parentCellDimMember = cellDimMembers.get(index);
            if (parentCell != null && parentCellDimMember != null) {

                List<DiffAnalyzeScheme.DiffAnalyzeColumn> schemeColumns = spreadManager.getDiffAnalyzeScheme().getAnalyzeColumns();
                int schemeColSize = schemeColumns.size();
                String METRIC = SysDimensionEnum.Metric.getNumber();
                String dimNumber = spreadManager.getColDimension().getNumber();
                String commonMetric = null;
                String colMetric = null;
                Map<String, String> metricDataTypes = new HashMap<>(16);
                // Maps each Metric member number to its data type, looked up with a null view, so
                // row-1 cells can carry the data type of their resolved metric.
                List<Member> members = modelCacheHelper.getMembers(null, SysDimensionEnum.Metric.getNumber());
                if (members != null) {
                    members.forEach(m -> {
                        metricDataTypes.put(m.getNumber(), m.getDatatype());
                    });
                }

                //公共指标判断是否有效
                Optional<kd.epm.eb.common.model.Dimension> optional = spreadManager.getCommonDimension().stream().filter(e -> METRIC.equals(e.getNumber())).findFirst();
                // The common metric is the first member of the Metric dimension among the common
                // dimensions, if there is one.
                kd.epm.eb.common.model.Dimension metricDim = optional.isPresent() ? optional.get() : null;
                if (metricDim != null && metricDim.getMembers() != null && metricDim.getMembers().size() > 0) {
                    commonMetric = metricDim.getMembers().get(0).getNumber();
                }

                int size = cacheMembers.size();
                for (int i = 0; i < size; i++) {
                    for (int j = 0; j < schemeColSize; j++) {
                        // Columns are inserted right after the parent's own block, with a null
                        // placeholder at the same position in the column list each time, so the
                        // list keeps matching sheet columns.
                        cellDimMembers.add(index + schemeColSize, null);
                        sheet.insertColumn(index + schemeColSize);
                    }
                }

                // The indent works as in insertMemberRows: the first member's level is one step
                // deeper than the parent header cell.
                int initTi = parentCell.getTextIndent() + 1;
                int levelOffset = cacheMembers.get(0).getLevel();
                DiffCellDimMember cellDimMember = null;
                Map<String, DiffCellDimMember> cellDimMemberMap = new HashMap<>(16);
                List<ECell> updateUICells = new LinkedList<>();

                int c = index + schemeColSize;
                List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(
                        spreadManager.getMemberDisplayType(), modelCacheHelper);
                for (Member member : cacheMembers) {
                    Long viewId = 0L;
                    if (spreadManager.getDimemsionViews() != null) {
                        viewId = IDUtils.toLong(spreadManager.getDimemsionViews().get(member.getDimension().getNumber()));
                    }
                    StyleCell memberCell = getStyleCell(sheet, 0, c, member.getName(), member.getNumber(),
                            member.getSimpleName(), member.getLevel() - levelOffset + initTi,
                            spreadManager.getMemberDisplayType(), modelCacheHelper, member, viewId, longDisplayDimNums);
                    memberCell.setUserObject("dimnumber", member.getDimension().getNumber());
                    memberCell.setUserObject("memnumber", member.getNumber());
                    memberCell.setUserObject("name", member.getName());
                    memberCell.setUserObject("simplename", member.getSimpleName());
                    // The header cell spans the member's whole block of scheme columns.
                    memberCell.setSpanInfo(new ESpanInfo(memberCell.getRow(), memberCell.getCol(), 1, schemeColSize));
                    updateUICells.add(memberCell);

                    for (int i = 0; i < schemeColSize; i++) {
                        // The metric of a scheme column is taken from its own Metric meta first,
                        // then from the common metric, then from the member itself when the column
                        // dimension is Metric. Otherwise it stays null, and metricDT becomes null
                        // as well.
                        colMetric = (String) schemeColumns.get(i).getDataRow().getMetas().get(METRIC);
                        if (colMetric == null) {
                            if (commonMetric != null) {
                                colMetric = commonMetric;
                            } else if (dimNumber.equals(METRIC)) {
                                colMetric = member.getNumber();
                            }
                        }
                        // Row 1 holds one cell per scheme column, showing the column's display
                        // name; "index" records which scheme column it is.
                        StyleCell schemeCell = getStyleCell(sheet, 1, c + i);
                        schemeCell.setValue(schemeColumns.get(i).getDisplayName());
                        schemeCell.setUserObject("dimnumber", dimNumber);
                        schemeCell.setUserObject("number", member.getNumber());
                        schemeCell.setUserObject("simplename", member.getSimpleName());
                        schemeCell.setUserObject("index", i);
                        schemeCell.setUserObject("metric", colMetric);
                        schemeCell.setUserObject("metricDT", metricDataTypes.get(colMetric));

                        // For period columns with a lead, the shifted period is computed from the
                        // member's period number; otherwise leadPeriod is explicitly set to null
                        // on the cell.
                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                                && member.getNumber() != null
                                && schemeColumns.get(i).getDataRow().getLead() != null) {
                            String leadPeriod = PeriodLeadUtils.get(member.getNumber(), PeriodLeadUtils.parse(schemeColumns.get(i).getDataRow().getLead()));
                            schemeCell.setUserObject("leadPeriod", leadPeriod);
                        } else {
                            schemeCell.setUserObject("leadPeriod", null);
                        }

                        String longNumber = member.getLongNumber();
                        String parentLongNumber;
                        if (longNumber!=null && longNumber.contains("!")) { //长编码不含!时，parentLongNumber取长编码本身
                            parentLongNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
                        }else{
                            parentLongNumber=longNumber;
                        }

                        cellDimMember = new DiffCellDimMember(dimNumber,
                                member.getNumber(), member.getLevel(), member.isLeaf(),
                                cellDimMemberMap.get(parentLongNumber));
                        if (!member.isLeaf()) {
                            cellDimMemberMap.putIfAbsent(longNumber, cellDimMember);
                            cellDimMember.setGroupNodeType(1);
                        }
                        cellDimMembers.set(schemeCell.getCol(), cellDimMember);

                        updateUICells.add(schemeCell);
                    }


                    // If the long number has no "!", the member is looked up as its own parent;
                    // when no registered parent is found, the clicked column's member is used.
                    String longNumber = member.getLongNumber();
                    String parentLongNumber = longNumber != null && longNumber.contains("!")
                            ? longNumber.substring(0, longNumber.lastIndexOf("!")) : longNumber;
                    cellDimMember = new DiffCellDimMember(member.getDimension().getNumber(), member.getNumber(), member.getLevel(), member.isLeaf(), cellDimMemberMap.get(parentLongNumber) == null ? parentCellDimMember : cellDimMemberMap.get(parentLongNumber));
                    if (!member.isLeaf()) {
                        cellDimMemberMap.putIfAbsent(longNumber, cellDimMember);
                        // When a scope is given, a non-leaf member with none of its direct
                        // children in scope gets NONE. Otherwise it gets COLLAPSE when the range
                        // is ALL_EXCLUDE, and EXPEND for any other range. Without a scope,
                        // non-leaf members always get EXPEND.
                        if (scopeMemberIds != null){
                            boolean isExpandAll = range == RangeEnum.ALL_EXCLUDE.getIndex();
                            List<Member> allMembers1 = member.getChildren();
                            Set<Long> collect = allMembers1.stream().map(x -> x.getId()).collect(Collectors.toSet());
                            boolean disjoint = Collections.disjoint(scopeMemberIds, collect);
                            cellDimMember.setGroupNodeType(disjoint? GroupNodeTypeEnum.NONE.getIndex() : isExpandAll? GroupNodeTypeEnum.COLLAPSE.getIndex() : GroupNodeTypeEnum.EXPEND.getIndex());
                        }else{
                            cellDimMember.setGroupNodeType(GroupNodeTypeEnum.EXPEND.getIndex());
                        }

                    }
                    cellDimMember.setTi(member.getLevel() - levelOffset + initTi);
                    //为区间成员的每个区间项设置对象
                    for (int j = 0; j < schemeColSize; j++) {
                        // All columns of the block share the same DiffCellDimMember object, so any
                        // of them maps back to the member.
                        cellDimMembers.set(c + j, cellDimMember);
                    }

                    // Moves to the start of the next member's block.
                    c += schemeColSize;
                }

                return updateUICells;
            }

        }
        return null;
    }

    /**
     * Appends one update entry holding the cell's row, column and value under the R, C and V keys;
     * the parameters list must be mutable.
     */
    public static void packageCells(final List<Map<String, Object>> parameters, final ECell cell) {

        Map<String, Object> valMap = new HashMap<>(3);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
        parameters.add(valMap);
    }

    /**
     * Refreshes rows first and then columns, both on sheet 0, and only for lists that exist and
     * are non-empty.
     */
    public static void refreshGroupNodeType(SpreadContainer spreadContainer, IDiffAnalyzeSpreadManager spreadManager) {
        if (spreadContainer != null && spreadManager != null) {
            List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
            List<DiffCellDimMember> colCellDimMembers = spreadManager.getColCellDimMembers();
            if (rowCellDimMembers != null && rowCellDimMembers.size() > 0) {
                refreshGroupNodeType(spreadContainer, rowCellDimMembers, 0, rowCellDimMembers.size(), spreadManager.getEbook().getSheet(0), true);
            }
            if (colCellDimMembers != null && colCellDimMembers.size() > 0) {
                refreshGroupNodeType(spreadContainer, colCellDimMembers, 0, colCellDimMembers.size(), spreadManager.getEbook().getSheet(0), false);
            }

        }
    }

    /**
     * Null entries are skipped. The stored node type is never changed: an EXPEND node is sent as
     * COLLAPSE when the next cell along the axis has a larger text indent. For example, row 5 with
     * indent 1 followed by row 6 with indent 2 is sent as COLLAPSE. Both axes are sent through
     * setGroupColNode, and only when at least one node was collected.
     */
    public static void refreshGroupNodeType(SpreadContainer spreadContainer, List<DiffCellDimMember> cellDimMembers, int index, int count, ISheet sheet, boolean isRow) {
        if (spreadContainer != null && cellDimMembers != null && cellDimMembers.size() > 0 && index >= 0) {
            List<CellGroupNodeInfo> groupNodeTypes = new LinkedList<>();
            int size = cellDimMembers.size();
            for (int i = 0; i < count && i < size; i++) {
                DiffCellDimMember cellDimMember = cellDimMembers.get(i + index);
                if (cellDimMember != null) {
                    int groupNodeType = cellDimMember.getGroupNodeType();
                    if (groupNodeType == GroupNodeTypeEnum.EXPEND.getIndex()) {
                        StyleCell currentCell = isRow ? getStyleCellNotAdd(sheet, i + index, 0) : getStyleCellNotAdd(sheet, 0, i + index);
                        StyleCell nextCell = isRow ? getStyleCellNotAdd(sheet, i + index + 1, 0) : getStyleCellNotAdd(sheet, 0, i + index + 1);
                        if (currentCell != null && nextCell != null) {
                            if (nextCell.getTextIndent() > currentCell.getTextIndent()) {
                                groupNodeType = GroupNodeTypeEnum.COLLAPSE.getIndex();
                            }
                        }
                    }

                    int row = isRow ? i + index : 0;
                    int col = isRow ? 0 : i + index;
                    if (isRow) {
                        groupNodeTypes.add(new CellGroupNodeInfo(row, col, groupNodeType, cellDimMember.getDrill(),
                                cellDimMember.getTi()));
                    } else {
                        groupNodeTypes.add(CellGroupNodeInfo.ofSmallRadix(row, col, groupNodeType, cellDimMember.getTi(), true));
                    }
                }

            }

            if (groupNodeTypes.size() > 0) {
                spreadContainer.setGroupColNode(groupNodeTypes);
            }
        }
    }

    /**
     * 成员名称 可以显示 名称、编码、简写、名称+编码
     *
     * @param sheet
     * @param row
     * @param col
     * @param cellName
     * @param cellNum
     * @param simpleName
     * @param ti
     * @param memberDisplayType
     * @return
     */
    public static StyleCell getStyleCell(ISheet sheet, int row, int col, String cellName, String cellNum, String simpleName, int ti, int memberDisplayType, IModelCacheHelper modelCacheHelper, Member member, Long viewId, List<String> longDisplayDimNums) {
        // The cell is dereferenced immediately, so getECell is expected to return a cell here,
        // unlike getECellNotAdd. The three long display types first get their short form.
        // setCellValueByLongDisplayType then overwrites it only for dimensions listed in
        // longDisplayDimNums. An unrecognized display type leaves the value unchanged, but the
        // font and indent are still set.
        StyleCell cell = (StyleCell) sheet.getECell(row, col);

        if (MemberDisplayTypeEnum.NUMBER.getIndex() == memberDisplayType || MemberDisplayTypeEnum.LONGNUMBER.getIndex() == memberDisplayType) {
            //编码
            cell.setValue(cellNum);
        } else if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == memberDisplayType || MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == memberDisplayType) {
            //名称+编码
            cell.setValue(cellName + ":" + cellNum);
        } else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == memberDisplayType) {
            //简称
            cell.setValue(StringUtils.isEmpty(simpleName) ? cellName : simpleName);
        } else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == memberDisplayType) {
            //简称:编码
            cell.setValue(StringUtils.isEmpty(simpleName) ? cellName + ":" + cellNum : simpleName + ":" + cellNum);
        } else if (MemberDisplayTypeEnum.NAME.getIndex() == memberDisplayType || MemberDisplayTypeEnum.LONGNAME.getIndex() == memberDisplayType) {
            //名称
            cell.setValue(cellName);
        }

        setCellValueByLongDisplayType(cell, longDisplayDimNums, member, viewId, modelCacheHelper,memberDisplayType);

        cell.setFont("13px " + "Microsoft YaHei");
        cell.setTextIndent(ti);

        return cell;
    }

    /**
     * 根据长名称的显示类型，设置单元格显示的值
     *
     * @param cell              单元格
     * @param longDisplayDimNums 长名称显示的维度编码集合
     * @param cacheMember       缓存的成员
     * @param viewId            口径
     * @param modelCacheHelper  缓存帮助类
     * @param memberDisplayType 成员显示方式
     */
    public static void setCellValueByLongDisplayType(StyleCell cell, List<String> longDisplayDimNums, Member cacheMember, Long viewId, IModelCacheHelper modelCacheHelper, int memberDisplayType) {
        // On any missing input, the short-form value set by getStyleCell is kept.
        if (cell == null || CollectionUtils.isEmpty(longDisplayDimNums) || cacheMember == null
                || cacheMember.getDimension() == null || modelCacheHelper == null) {
            return;
        }
        boolean displayLong = MemberDisplayTypeEnum.LONGNUMBER.getIndex() == memberDisplayType
                || MemberDisplayTypeEnum.LONGNAME.getIndex() == memberDisplayType
                || MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == memberDisplayType;

        // Long values apply only when the display type is a long one and the member's dimension is
        // listed. For example, LONGNAMENUMBER shows "longName:longNumber".
        if (longDisplayDimNums.contains(cacheMember.getDimension().getNumber()) && displayLong) {
            String longNumber = cacheMember.getLongNumber();
            // The long name is built from the member's parents in order, and only when a long
            // number exists. Empty results fall back to the plain name and number.
            String longName = StringUtils.isNotEmpty(longNumber) ? cacheMember.getLongName(
                    modelCacheHelper.getParentsByOrder(viewId, cacheMember, false)) : "";
            if (StringUtils.isEmpty(longName)) {
                longName = cacheMember.getName();
            }
            if (StringUtils.isEmpty(longNumber)) {
                longNumber = cacheMember.getNumber();
            }
            // The long forms are stored on the cell even when the displayed value uses only one of
            // them.
            cell.setUserObject("longname", longName);
            cell.setUserObject("longnumber", longNumber);
            if (MemberDisplayTypeEnum.LONGNUMBER.getIndex() == memberDisplayType) {
                //编码
                cell.setValue(longNumber);
            } else if (MemberDisplayTypeEnum.LONGNAME.getIndex() == memberDisplayType) {
                //名称
                cell.setValue(longName);
            } else if (MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == memberDisplayType) {
                //名称+编码
                cell.setValue(longName + ":" + longNumber);
            }
        }
    }

    public static StyleCell getStyleCell(ISheet sheet, int row, int col) {
        return (StyleCell) sheet.getECell(row, col);
    }

    /**
     * May return null when no cell exists; refreshGroupNodeType checks for that before reading
     * indents.
     */
    public static StyleCell getStyleCellNotAdd(ISheet sheet, int row, int col) {
        return (StyleCell) sheet.getECellNotAdd(row, col);
    }

    public static List<kd.epm.eb.common.model.Member> defaultCurrentNextYear(List<kd.epm.eb.common.model.Member> members) {

        // Only applies when the first member is a BudgetPeriod member; any other list, or an empty
        // or null list, is returned unchanged.
        if (members != null && members.size() > 0 && SysDimensionEnum.BudgetPeriod.getNumber().equals(members.get(0).getDimension().getNumber())) {
            // Keeps the members numbered "FY" followed by the current or next calendar year of the
            // system clock. If neither exists, it keeps every level-2 member instead.
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            String fyCurrentYear = "FY" + currentYear;
            String fyNextYear = "FY" + (currentYear + 1);
            List mems = members.stream().filter(m -> (m.getNumber().equals(fyCurrentYear) || m.getNumber().equals(fyNextYear))).collect(Collectors.toList());
            if (mems != null && mems.size() > 0) {
                return mems;
            } else {
                return members.stream().filter(m -> m.getLevel() == 2).collect(Collectors.toList());
            }
        }

        return members;
    }

    /**
     * Lists at most topN entries in map iteration order, for logging. A topN of 0 or less prints
     * only the header, for example "datas.size()=3, topN=0: ".
     */
    public static String getPrintInfo(Map<MembersKey, Object[]> datas, int topN) {
        if (datas != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("datas.size()=").append(datas.size()).append(", topN=").append(topN).append(": ");
            int i = 0;
            for (Map.Entry<MembersKey, Object[]> entry : datas.entrySet()) {
                if (i >= topN) {
                    break;
                }
                sb.append("{").append(entry.getKey()).append("=").append(Arrays.toString(entry.getValue())).append("}");
                i++;
            }
            return sb.toString();
        } else {
            return "null";
        }

    }

    /**
     * The config stores some settings as JSON strings inside the JSON, so the value under the key
     * is parsed a second time. The value must be a string; null is returned when it is empty or
     * missing.
     */
    public static Map<String, Object> getConfigMapByKey(String configJson, String key) {
        if (StringUtils.isNotEmpty(configJson)) {
            Map configMap = (Map<String, String>) SerializationUtils.fromJsonString(configJson, Map.class);
            String value = (String) configMap.get(key);
            if (StringUtils.isNotEmpty(value)) {
                return ((Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class));
            }
        }
        return null;
    }

    /**
     * Same double decoding as above, applied to a config that has already been parsed.
     */
    public static Map<String, Object> getConfigMapByKey(Map<String, Object> configMap, String key) {
        if (configMap != null) {
            String value = (String) configMap.get(key);
            if (StringUtils.isNotEmpty(value)) {
                return ((Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class));
            }
        }
        return null;
    }

    /**
     * Same as getConfigMapByKey, but the nested JSON string is read as a set of strings.
     */
    public static Set<String> getSetValueByConfigKey(Map<String, Object> configMap, String key) {
        if (configMap != null) {
            String value = (String) configMap.get(key);
            if (StringUtils.isNotEmpty(value)) {
                return ((Set<String>) SerializationUtils.fromJsonString(value, Set.class));
            }
        }
        return null;
    }


    public static Map<String, Object> getMetricDisplay(String configJson) {
        // Reads the nested "metricdisplay" setting, which getSchemeConfigJson copies from the page
        // cache as a string.
        return getConfigMapByKey(configJson, "metricdisplay");
    }

    public static Map<String, Object> getDimensionDisplay(String configJson) {
        // Reads the nested "hide_dimensions" setting, stored the same way as metricdisplay.
        return getConfigMapByKey(configJson, "hide_dimensions");
    }


    /**
     * 获取配置参数的json表达式
     *
     * @param formPlugin
     * @return
     */
    public static String getSchemeConfigJson(IDiffAnalyzePlugin formPlugin) {
        if (formPlugin == null) {
            return null;
        }
        // All page cache entries are read once and used below both for display settings and for F7
        // selections.
        Map<String, String> cacheMap = formPlugin.getView().getPageCache().getAll();

        Map<String, Long> dimensionViews = formPlugin.getDimensionViews();
        Map<String, Object> configMap = new HashMap<>(8);

        Long schemeId = formPlugin.getSchemeId();
        // Starting from the stored config keeps every key this method does not rewrite; without a
        // saved scheme, it starts from an empty map.
        if (IDUtils.isNotNull(schemeId)) {//当前方案,之前存在配置参数
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_diffanalyzescheme",
                    "configJson", new QFilter[]{new QFilter("id", "=", schemeId)});
            String configJson = dynamicObject.getString("configJson");
            if (StringUtils.isNotEmpty(configJson)) {//先重新获取一遍
                configMap = (Map<String, Object>) SerializationUtils.fromJsonString(configJson, Map.class);
            }
        }
        //插入视图Id
        Set<String> dimNumbers = formPlugin.getAllDimension().stream().map(d -> d.getNumber()).collect(Collectors.toSet());
        // Each dimension's view id is stored as a string under the dimension number plus "viewId",
        // so dimension "X" uses "XviewId". A missing id leaves any previously stored entry in
        // place.
        for (String dimNumber : dimNumbers) {
            String viewIdKey = dimNumber + "viewId";
            if (IDUtils.isNotNull(dimensionViews.get(dimNumber))) {
                configMap.put(viewIdKey, dimensionViews.get(dimNumber)+"");
            }
        }

        String value = null;
        // The cached row dimension wins; otherwise the current row dimension is stored.
        if (StringUtils.isNotEmpty(value = formPlugin.getCachedRowDimension())) {
            configMap.put("row_dimension", value);
        } else {
            if (formPlugin != null) {
                configMap.put("row_dimension", formPlugin.getCurrentRowDimension());
            }
        }

        // Each display setting is copied only when its cache value is non-empty, so an empty cache
        // value keeps the stored one. getConfigParam, in contrast, removes its key when the cache
        // value is empty.
        if (StringUtils.isNotEmpty(value = cacheMap.get("def_col_dimension"))) {
            configMap.put("def_col_dimension", value);
        }
        if (StringUtils.isNotEmpty(value = cacheMap.get("defmemberdisplay"))) {
            configMap.put("defmemberdisplay", value);
        }
        if (StringUtils.isNotEmpty(value = cacheMap.get("defemptyrowdisplay"))) {
            configMap.put("defemptyrowdisplay", value);
        }
        if (StringUtils.isNotEmpty(value = cacheMap.get("defunitdisplay"))) {
            configMap.put("defunitdisplay", value);
        }
        if (StringUtils.isNotEmpty(value = cacheMap.get("metricdisplay"))) {
            configMap.put("metricdisplay", value);
        }
        if (StringUtils.isNotEmpty(value = cacheMap.get("metricdisplay_no_sep"))) {
            configMap.put("metricdisplay_no_sep", value);
        }
        if (StringUtils.isNotEmpty(value = cacheMap.get("hide_dimensions"))) {
            configMap.put("hide_dimensions", value);
        }

        // The account range selection is stored as TOP_ITEMS, the key dynamicObject2SchemeObject
        // reads through getTopItems.
        getConfigParam(configMap, cacheMap, "account_range", "TOP_ITEMS");

        // Each page F7 mapped to a dimension is stored under "ebf7_page_" plus the lower-cased
        // dimension number, so dimension "ABC" uses "ebf7_page_abc". Locale.ROOT keeps the case
        // mapping the same in every locale.
        for (String ctrlKey : DiffAnalyzePlugin.F7_KEYS_DIMPOOL) {
            String dimNumber = formPlugin.getF7KeyDimMapPage().get(ctrlKey);
            if (dimNumber != null) {
                String configKey = "ebf7_page_" + dimNumber.toLowerCase(Locale.ROOT);
                getConfigParam(configMap, cacheMap, ctrlKey, configKey);
            }
        }

        // Only serializes the result; saving it is left to the caller.
        return SerializationUtils.toJsonString(configMap);
    }

    /**
     * 从页面缓存获取参数
     *
     * @param configMap 返回的结果MAP
     * @param cacheMap  页面缓存
     * @param ctrlKey   页面控件标识
     * @param configKey 配置结果的标识
     */
    public static Map<String, Object> getConfigParam(Map<String, Object> configMap, Map<String, String> cacheMap, String ctrlKey, String configKey) {
        // Reduces each cached selection to its number and scope, dropping id, name and pid. For
        // example, [{"id":"1","number":"N","name":"x","scope":"S"}] becomes
        // [{"number":"N","scope":"S"}], stored as a JSON string. An empty cache value removes the
        // key, while an empty list leaves the map unchanged. The same map is mutated and returned.
        String value = cacheMap == null ? null : cacheMap.get(ctrlKey);
        if (StringUtils.isNotEmpty(value)) {
            List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(value, List.class);
            List<Map<String, String>> valList = new ArrayList<>(8);//page cashe中可能含其他标识
            if (list != null && list.size() > 0) {
                for (Map<String, String> map : list) {
                    Map<String, String> valMap = new HashMap<>(1);
                    if (StringUtils.isNotEmpty(map.get("number"))) {
                        valMap.put("number", map.get("number"));
                    }
                    if (StringUtils.isNotEmpty(map.get("scope"))) {
                        valMap.put("scope", map.get("scope"));
                    }
                    // An entry with neither number nor scope still adds an empty map, so list
                    // positions match the cached selection.
                    valList.add(valMap);
                }
                configMap.put(configKey, SerializationUtils.toJsonString(valList));
            }
        } else {
            configMap.remove(configKey);
        }
        return configMap;
    }


    /**
     * Converts each cache member in order; null input gives null.
     */
    public static List<kd.epm.eb.common.model.Member> fromCacheMembers(List<Member> cacheMembers) {
        if (cacheMembers != null) {
            List<kd.epm.eb.common.model.Member> members = new ArrayList<>(cacheMembers.size());
            for (Member m : cacheMembers) {
                members.add(kd.epm.eb.common.model.Member.loadFormCache(m));
            }

            return members;
        }
        return null;
    }

    /**
     * 校验报表成员项是否在指定域有权限
     *
     * @param modelCacheHelper
     * @param busModelId
     * @param dimNumber
     * @param viewId
     * @param memberQuote      报表成员项
     * @return 有权主记录集合
     */
    public static Set<Member> resolveHasPermMember(IModelCacheHelper modelCacheHelper, long busModelId, String dimNumber, Long viewId, @NotNull List<Map<String, String>> memberQuote) {
        // Readable member numbers are fetched with the caller's viewId, before any fallback. When
        // the result is null, no permission filtering is applied below.
        Set<String> permMembNumbers = EpmThreadLocalUtils.getPermMembNumbers(UserUtils.getUserId(), dimNumber, modelCacheHelper.getModelobj().getId(), busModelId, viewId, DimMembPermType.READ, true);
        //校验口径
        if (IDUtils.isNotNull(viewId)) {
            boolean exists = QueryServiceHelper.exists("eb_dimensionview", viewId);
            if (!exists) {
                // A view that no longer exists falls back to 0 for the member lookups.
                viewId = 0L;
            }
        }
        //去重
        Set<Member> memberSet = new LinkedHashSet<>(16);
        if (CollectionUtils.isEmpty(memberQuote)) {
            return memberSet;
        }
        for (Map<String, String> map : memberQuote) {
            String number = map.get("number");
            String scope = map.get("scope");
            // Entries lacking either a number or a scope are skipped, and the scope must be an
            // integer string.
            if (org.apache.commons.lang3.StringUtils.isAnyEmpty(number, scope)) {
                continue;
            }
            List<Member> members = modelCacheHelper.getMember(dimNumber, viewId, number, Integer.parseInt(scope));
            if (CollectionUtils.isNotEmpty(members)) {
                if (permMembNumbers != null) {
                    // Drops members whose numbers are not in the readable set, removing them from
                    // the list the cache helper returned.
                    members.removeIf(member -> !permMembNumbers.contains(member.getNumber()));
                }
                memberSet.addAll(members);
            }
        }
        return memberSet;
    }
}
