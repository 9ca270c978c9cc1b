/*
 * Reads cell values from a dataset and returns them as flat strings keyed by account plus
 * position. Each cell in paramObj's "cells" array is filled out to a full member per dataset
 * dimension: first from the cell, then from "dim", then from the dimension's none member. That
 * drives both the data query and the lookup of the value in its result. If "boxes" is given, every
 * cell is queried once per latest sandbox instead of once against current data. Values are scaled
 * by the account's unit from "dataUnit" and rounded to two decimals, and rate metrics are shown as
 * percentages.
 */
package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.forecast.QueryService;
import kd.epm.eb.business.forecast.gpt.GptForecastService;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class GptCellDataAction implements IGPTEbAction {

    private static final Log log = LogFactory.getLog(GptCellDataAction.class);

    private static final String LOG_PREFIX = "EB-FORECAST-GPT";

    @Override
    public Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams) {
        // 最终返回的参数，key：结果对应字段名称；value：具体返回结果值
        Map<String, String> returnParams = new HashMap<>(16);
        String modelNumber = paramObj.getString("model");
        String datasetNum = paramObj.getString("dataset");
        // Blank model or dataset numbers fall back to these fixed numbers instead of failing the
        // lookup.
        if (StringUtils.isBlank(modelNumber)) {
            modelNumber = "88GPT";
        }
        if (StringUtils.isBlank(datasetNum)) {
            datasetNum = "default";
        }
        long modelId = GptForecastService.getInstance().queryModelId(modelNumber);
        long datasetId = GptForecastService.getInstance().queryDatasetId(modelId, datasetNum);
        // 查询最近的沙盒id
        List<Long> boxIdList = Collections.emptyList();
        String boxesStr = paramObj.getString("boxes");
        if (StringUtils.isNotBlank(boxesStr)) {
            // The boxes value is parsed as an int count of latest sandboxes. Non-numeric text
            // throws here, and nothing in this method catches it.
            boxIdList = GptForecastService.getInstance().getLatestBox(Integer.parseInt(boxesStr));
        }
        // 非预测维度维度成员
        JSONObject defaultDim = new JSONObject();
        String dim = paramObj.getString("dim");
        if (StringUtils.isNotBlank(dim)) {
            defaultDim = JSON.parseObject(dim);
        }
        // 待取数Cell
        List<JSONObject> cellList = Collections.emptyList();
        String cellStr = paramObj.getString("cells");
        if (StringUtils.isNotBlank(cellStr)) {
            cellList = JSON.parseArray(cellStr, JSONObject.class);
        }
        // 科目对应单位
        String dataUnitStr = paramObj.getString("dataUnit");

        // With no cells the method returns an empty map without touching the model cache.
        if (CollectionUtils.isNotEmpty(cellList)) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // 数据集上所有维度
            List<Dimension> allDims = modelCache.getDimensionList(datasetId);
            List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            // 数据集上维度的默认视图
            Map<String, Long> viewMap = getViewMap(sortedDimList, modelCache, datasetId);
            // 科目对应的数量单位
            Map<String, String> dataUnitMap = getDataUnitMap(dataUnitStr);

            // An empty sandbox list means current data is read. The postfix is then the 1-based
            // cell index, for example "2" for the second cell.
            if (CollectionUtils.isEmpty(boxIdList)) {
                // 查询一定数量的单元格内容
                for (int i = 0; i < cellList.size(); i++) {
                    // 单元格维度信息
                    JSONObject dimMemMap = cellList.get(i);
                    // 指定维度查询条件
                    Map<String, Set<String>> queryDim = new HashMap<>(16);
                    buildQueryDim(modelCache, sortedDimList, dimMemMap, defaultDim, queryDim);
                    // 查询数据
                    Map<MembersKey, BGCell> bgCellMap = QueryService.getInstance().queryCurrData(modelId, datasetId, null, queryDim, viewMap);
                    String postfix = String.valueOf(i + 1);
                    setReturnValue(returnParams, defaultDim, modelCache, sortedDimList, dataUnitMap, bgCellMap, postfix, dimMemMap);
                }
            } else {
                // 按沙盒查询一定数量的单元格内容
                for (int i = 0; i < boxIdList.size(); i++) {
                    Long sandboxId = boxIdList.get(i);
                    for (int k = 0; k < cellList.size(); k++) {
                        // 单元格维度信息
                        JSONObject dimMemMap = cellList.get(k);
                        // 指定维度查询条件
                        Map<String, Set<String>> queryDim = new HashMap<>(16);
                        buildQueryDim(modelCache, sortedDimList, dimMemMap, defaultDim, queryDim);
                        // 查询数据
                        Map<MembersKey, BGCell> bgCellMap = QueryService.getInstance().queryCurrData(modelId, datasetId, sandboxId, queryDim, viewMap);
                        // For the second sandbox and third cell the postfix is "2_3", so the same
                        // account never overwrites another sandbox's or cell's entry.
                        String postfix = (i + 1) + "_" + (k + 1);
                        // 设置返回值
                        setReturnValue(returnParams, defaultDim, modelCache, sortedDimList, dataUnitMap, bgCellMap, postfix, dimMemMap);
                    }
                }
            }
        }

        log.info("invokeAction,returnParams:{}", returnParams);
        return returnParams;
    }

    /**
     * Resolves one cell's full member map and reads its value from the query result. It writes the
     * value into returnParams under the account member number followed directly by the postfix,
     * for example "A1" with postfix "2" gives "A12".
     */
    private void setReturnValue(Map<String, String> returnParams, JSONObject defaultDim,
                                IModelCacheHelper modelCache, List<String> sortedDimList, Map<String, String> dataUnitMap,
                                Map<MembersKey, BGCell> bgCellMap, String postfix, JSONObject dimMemMap) {
        Map<String, String> queryCellMap = getQueryCellMap(modelCache, sortedDimList, dimMemMap, defaultDim);
        String key = queryCellMap.get(SysDimensionEnum.Account.getNumber());
        Object result = null;
        // An account missing from dataUnitMap gives a null unit string, which is passed straight
        // to getDataUnit.
        String unitStr = dataUnitMap.get(key);
        BigDecimal dataUnit = PredictHelper.getDataUnit(unitStr);
        Object cellValue = QueryService.getInstance().getCellValue(modelCache, queryCellMap, sortedDimList, bgCellMap, dataUnit);
        if (cellValue != null) {
            BigDecimal bigDecimal;
            // Only Long gets converted. Any other non-null value is cast to BigDecimal.
            if (cellValue instanceof Long) {
                bigDecimal = BigDecimal.valueOf((long) cellValue);
            } else {
                bigDecimal = (BigDecimal) cellValue;
            }
            String metricNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
            String metricDataType = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber).getDatatype();
            // Rate metrics are turned into a percentage before rounding, for example 0.12345 × 100
            // = 12.345, which becomes 12.35 with HALF_UP. Other values are rounded as they are,
            // for example 1234.567 becomes 1234.57.
            if (MetricDataTypeEnum.RATE.getIndex().equals(metricDataType)) {
                result = bigDecimal.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).doubleValue();
            } else {
                bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
                result = bigDecimal.doubleValue();
            }
        }
        // A missing cell value still produces an entry, holding an empty string, so every
        // requested cell has a key.
        String value = "";
        if (result != null) {
            value = result.toString();
        }
        returnParams.put(key + postfix, value);
    }

    /**
     * 构建维度默认视图
     */
    private Map<String, Long> getViewMap(List<String> sortedDimList, IModelCacheHelper modelCache, long datasetId) {
        Map<String, Long> dimViewMap = new HashMap<>(sortedDimList.size());
        sortedDimList.forEach(dimNum -> {
            // 维度默认视图
            Map<String, Long> viewsByDataSetIncludeBase = modelCache.getViewsByDataSetIncludeBase(datasetId);
            long viewId = viewsByDataSetIncludeBase == null ? 0L : IDUtils.toLong(viewsByDataSetIncludeBase.get(dimNum));
            dimViewMap.put(dimNum, viewId);
        });
        return dimViewMap;
    }

    /**
     * 构建科目对应单位信息
     */
    private Map<String, String> getDataUnitMap(String dataUnitStr) {
        if (StringUtils.isEmpty(dataUnitStr)) {
            return Collections.emptyMap();
        }
        JSONObject dataUnitObj = JSON.parseObject(dataUnitStr);
        return dataUnitObj.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().toString(), (o1, o2) -> o2));
    }

    /**
     * 构建查询维度
     */
    private void buildQueryDim(IModelCacheHelper modelCache, List<String> sortedDimList,
                               JSONObject dimMemMap, JSONObject defaultDim,
                               Map<String, Set<String>> queryDim) {
        sortedDimList.forEach(dim -> {
            String memNum = dimMemMap.getString(dim);
            if (StringUtils.isBlank(memNum)) {
                memNum = defaultDim.getString(dim);
            }
            if (StringUtils.isBlank(memNum)) {
                Dimension dimension = modelCache.getDimension(dim);
                memNum = dimension.getNoneNumber();
            }
            // 设置查询条件
            Set<String> memSet = queryDim.computeIfAbsent(dim, k -> new HashSet<>(16));
            memSet.add(memNum);
        });
    }

    /**
     * 构建维度范围下的取值成员（兼容默认维度）
     */
    private Map<String,String> getQueryCellMap(IModelCacheHelper modelCache, List<String> sortedDimList,
                                               JSONObject dimMemMap, JSONObject defaultDim) {
        Map<String,String> cellMap = new HashMap<>(sortedDimList.size());
        sortedDimList.forEach(dim -> {
            String memNum = dimMemMap.getString(dim);
            if (StringUtils.isBlank(memNum)) {
                memNum = defaultDim.getString(dim);
            }
            if (StringUtils.isBlank(memNum)) {
                Dimension dimension = modelCache.getDimension(dim);
                memNum = dimension.getNoneNumber();
            }
            // 设置单元查询成员
            cellMap.put(dim,memNum);
        });
        return cellMap;
    }
}
