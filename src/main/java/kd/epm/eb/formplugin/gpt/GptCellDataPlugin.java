/*
 * Answers a GPT action by loading the stored parameters for that action, resolving a model and
 * dataset, and reading budget cell values for each requested cell. Each cell is queried once
 * against live data, or once per sandbox when a count of recent sandboxes is configured. The
 * resulting numbers are scaled, rounded and written into a string map keyed by account member plus
 * a positional suffix. Member resolution per dimension is duplicated in buildQueryDim and
 * getQueryCellMap, and both must resolve identically so that the value lookup hits the cell that
 * was queried.
 */
package kd.epm.eb.formplugin.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.forecast.QueryService;
import kd.epm.eb.business.forecast.gpt.GptForecastService;
import kd.epm.eb.business.forecast.gpt.GptParamService;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class GptCellDataPlugin extends AbstractBasePlugin implements IGPTAction, Serializable {

    private static final Log log = LogFactory.getLog(GptCellDataPlugin.class);

    private static final String LOG_PREFIX = "EB-FORECAST-GPT";

    /**
     * Returns a map from account member number plus suffix to a formatted value; it is empty when
     * the configuration lists no cells.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        log.info("{} invokeAction action:{} params:{}", LOG_PREFIX, action, params.toString());
        Map<String, String> returnParams = new HashMap<>(16);

        JSONObject paramObj = GptParamService.getInstance().load(action);
        log.info("{} invokeAction action:{} paramObj:{}", LOG_PREFIX, action, paramObj.toJSONString());
        String modelNumber = paramObj.getString("model");
        String datasetNum = paramObj.getString("dataset");
        // Missing model or dataset numbers fall back to fixed defaults, so an action with no
        // configuration still resolves a model and dataset.
        if (StringUtils.isBlank(modelNumber)) {
            modelNumber = "88GPT";
        }
        if (StringUtils.isBlank(datasetNum)) {
            datasetNum = "default";
        }
        long modelId = GptForecastService.getInstance().queryModelId(modelNumber);
        long datasetId = GptForecastService.getInstance().queryDatasetId(modelId, datasetNum);

        // An empty list selects the non-sandbox branch below; "boxes" holds how many of the latest
        // sandboxes to read and must parse as an int.
        List<Long> boxIdList = Collections.emptyList();
        String sandboxLen = paramObj.getString("boxes");
        if (StringUtils.isNotBlank(sandboxLen)) {
            boxIdList = GptForecastService.getInstance().getLatestBox(Integer.parseInt(sandboxLen));
        }

        // 默认成员
        JSONObject defaultDim = new JSONObject();
        String dim = paramObj.getString("dim");
        if (StringUtils.isNotBlank(dim)) {
            defaultDim = JSON.parseObject(dim);
        }
        // 入参单元格成员
        List<JSONObject> cellList = Collections.emptyList();
        String cellStr = paramObj.getString("cells");
        if (StringUtils.isNotBlank(cellStr)) {
            cellList = JSON.parseArray(cellStr, JSONObject.class);
        }
        // 单位
        String dataUnitStr = paramObj.getString("dataUnit");

        if (CollectionUtils.isNotEmpty(cellList)) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // 排好序的维度
            List<Dimension> allDims = modelCache.getDimensionList(datasetId);
            // Dimension numbers in the model's order; both member builders iterate this list, so
            // every dimension of the dataset receives exactly one member.
            List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            // 维度默认视图
            Map<String, Long> viewMap = getViewMap(sortedDimList, modelCache, datasetId);

            // Maps account member numbers to unit strings used to scale values read for that
            // account.
            Map<String, String> dataUnitMap = getDataUnitMap(dataUnitStr);

            // Without sandboxes the query passes a null sandbox id and the suffix is the 1-based
            // cell index, e.g. the second cell on account A yields key "A2".
            if (CollectionUtils.isEmpty(boxIdList)) {
                for (int i = 0; i < cellList.size(); i++) {
                    JSONObject dimMemMap = cellList.get(i);
                    Map<String, Set<String>> queryDim = new HashMap<>(16);
                    buildQueryDim(modelCache, sortedDimList, dimMemMap, defaultDim, queryDim);
                    // Each cell is a separate query whose dimension filter holds one member per
                    // dimension, so the result map covers just that cell.
                    Map<MembersKey, BGCell> bgCellMap = QueryService.getInstance().queryCurrData(modelId, datasetId,
                            null, queryDim,
                            viewMap);
                    String postfix = String.valueOf(i + 1);
                    setReturnValue(returnParams, defaultDim, modelCache, sortedDimList, dataUnitMap, bgCellMap, postfix,
                            dimMemMap);
                }
            } else {
                for (int i = 0; i < boxIdList.size(); i++) {
                    Long sandboxId = boxIdList.get(i);
                    for (int k = 0; k < cellList.size(); k++) {
                        JSONObject dimMemMap = cellList.get(k);
                        Map<String, Set<String>> queryDim = new HashMap<>(16);
                        buildQueryDim(modelCache, sortedDimList, dimMemMap, defaultDim, queryDim);
                        Map<MembersKey, BGCell> bgCellMap = QueryService.getInstance().queryCurrData(modelId, datasetId,
                                sandboxId, queryDim,
                                viewMap);
                        // 后缀：沙箱序号_单元格序号
                        String postfix = (i + 1) + "_" + (k + 1);
                        setReturnValue(returnParams, defaultDim, modelCache, sortedDimList, dataUnitMap, bgCellMap,
                                postfix, dimMemMap);
                    }
                }
            }
        }

        log.info("invokeAction,returnParams:{}", returnParams);

        return returnParams;
    }

    /**
     * Rebuilds the single-member cell map for the same inputs used in the query, reads that cell
     * from the query result, and always writes an entry, using an empty string when no value is
     * found.
     */
    private void setReturnValue(Map<String, String> returnParams, JSONObject defaultDim, IModelCacheHelper modelCache,
            List<String> sortedDimList, Map<String, String> dataUnitMap, Map<MembersKey, BGCell> bgCellMap,
            String postfix,
            JSONObject dimMemMap) {
        Object result = null;
        Map<String, String> queryCellMap = getQueryCellMap(modelCache, sortedDimList, dimMemMap, defaultDim);

        String key = queryCellMap.get(SysDimensionEnum.Account.getNumber());
        // An account with no configured unit yields a null unit string, which is passed on to
        // PredictHelper as is.
        String unitStr = dataUnitMap.get(key);
        BigDecimal dataUnit = PredictHelper.getDataUnit(unitStr);
        Object cellValue = QueryService.getInstance().getCellValue(modelCache, queryCellMap, sortedDimList, bgCellMap,
                dataUnit);
        if (cellValue != null) {
            BigDecimal bigDecimal;
            // Values come back either as Long or as BigDecimal; both are normalised to BigDecimal
            // before rounding.
            if (cellValue instanceof Long) {
                bigDecimal = BigDecimal.valueOf((Long)cellValue);
            } else {
                bigDecimal = (BigDecimal)cellValue;
            }
            // 度量编码
            String metricNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
            String metricDataType = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber)
                    .getDatatype();
            // 比率类型乘以100后保留2位小数
            if (MetricDataTypeEnum.RATE.getIndex().equals(metricDataType)) {
                result = bigDecimal.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).doubleValue();
            } else {
                // Other metrics are only rounded, e.g. 1234.565 becomes 1234.57; converting to
                // double means 100.00 is rendered as "100.0".
                bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
                result = bigDecimal.doubleValue();
            }
        }

        String value = "";
        if (result != null) {
            value = result.toString();
        }

        returnParams.put(key + postfix, value);
    }

    /**
     * Builds, for every dimension, the view id the dataset uses, falling back to 0 when the cache
     * returns no view map for the dataset.
     */
    private Map<String, Long> getViewMap(List<String> sortedDimList, IModelCacheHelper modelCache, long datasetId) {
        Map<String, Long> dimViewMap = new HashMap<>(sortedDimList.size());
        // 各维度取数据集对应的视图
        sortedDimList.forEach(dimNum -> {
            Map<String, Long> viewsByDataSetIncludeBase = modelCache.getViewsByDataSetIncludeBase(datasetId);
            long viewId = viewsByDataSetIncludeBase == null ? 0L : IDUtils.toLong(viewsByDataSetIncludeBase.get(dimNum));
            dimViewMap.put(dimNum, viewId);
        });
        return dimViewMap;
    }

    /**
     * Parses the "dataUnit" JSON object into account-to-unit strings by calling toString on each
     * value; blank or absent input gives an empty map, so every lookup returns null.
     */
    private Map<String, String> getDataUnitMap(String dataUnitStr) {
        if (StringUtils.isEmpty(dataUnitStr)) {
            return Collections.emptyMap();
        }

        JSONObject dataUnitObj = JSON.parseObject(dataUnitStr);
        return dataUnitObj.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().toString(), (o1, o2) -> o2));
    }

    /**
     * Fills the caller's queryDim with a one-element member set per dimension, choosing the cell's
     * member first, then the default, then the dimension's None member.
     */
    private void buildQueryDim(IModelCacheHelper modelCache, List<String> sortedDimList, JSONObject dimMemMap,
            JSONObject defaultDim,
            Map<String, Set<String>> queryDim) {

        // 优先取入参成员，没传的取默认成员
        sortedDimList.forEach(dim -> {
            String memNum = dimMemMap.getString(dim);
            if (StringUtils.isBlank(memNum)) {
                memNum = defaultDim.getString(dim);
            }
            // 都没有时用None成员
            if (StringUtils.isBlank(memNum)) {
                Dimension dimension = modelCache.getDimension(dim);
                memNum = dimension.getNoneNumber();
            }
            // computeIfAbsent creates the set on first use; since each dimension is visited once,
            // the set ends up holding a single member.
            Set<String> memSet = queryDim.computeIfAbsent(dim, k -> new HashSet<>(16));
            memSet.add(memNum);
        });
    }

    /**
     * Applies the same three-step member choice as buildQueryDim but returns plain strings;
     * changing one without the other would make the value lookup miss the queried cell.
     */
    private Map<String, String> getQueryCellMap(IModelCacheHelper modelCache, List<String> sortedDimList,
            JSONObject dimMemMap,
            JSONObject defaultDim) {
        Map<String, String> cellMap = new HashMap<>(sortedDimList.size());
        // 优先取入参成员，没传的取默认成员
        sortedDimList.forEach(dim -> {
            String memNum = dimMemMap.getString(dim);
            if (StringUtils.isBlank(memNum)) {
                memNum = defaultDim.getString(dim);
            }
            // 都没有时用None成员
            if (StringUtils.isBlank(memNum)) {
                Dimension dimension = modelCache.getDimension(dim);
                memNum = dimension.getNoneNumber();
            }
            // Every dimension gets an entry, so the Account and Metric lookups in setReturnValue
            // find a member whenever those dimensions belong to the dataset.
            cellMap.put(dim, memNum);
        });
        return cellMap;
    }
}
