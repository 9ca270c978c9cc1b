/*
 * Opens the compare form for a GPT action and fills its chart control with forecast data read per
 * sandbox. invokeAction loads the parameters for the action and caches their "attr" string under a
 * key tied to the current user. It then returns the URL of the eb_predict_cmp form. When that form
 * is created, an init message with compType 3 goes to its custom control. A later "predict" custom
 * event reads the cached string back, queries every sandbox for every configured cell and year,
 * and sends three chart datasets to the control as an update. The predict step therefore depends
 * on invokeAction having stored this user's parameters first.
 */
package kd.epm.eb.formplugin.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasUtils;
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
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.PropsDataType;
import kd.epm.eb.formplugin.analysiscanvas.model.PropsData;

import org.apache.commons.lang3.StringUtils;

public class GptForecastComparePlugin extends AbstractBasePlugin implements IGPTAction, Serializable {

    private static final Log log = LogFactory.getLog(GptForecastComparePlugin.class);

    private static final String LOG_PREFIX = "EB-FORECAST-GPT";

    /**
     * Middle segment of the per-user cache key that invokeAction writes and customEvent reads, so
     * both must build the key the same way.
     */
    private static final String CACHE_KEY = "cmp:param";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String TABLE_TITLE = "sandbox";

    private static final String INDEX = "index";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        log.info("{} invokeAction,action:{},params:{}", LOG_PREFIX, action, params.toString());
        Map<String, String> returnParams = new HashMap<>(16);
        JSONObject paramObj = GptParamService.getInstance().load(action);
        log.info("{} invokeAction action:{} paramObj:{}", LOG_PREFIX, action, paramObj.toJSONString());
        // The parameters go into a cache key scoped to the current user, so the compare form reads
        // back what this user stored last when it gets the "predict" event.
        CacheServiceHelper.put("gptParamCache:" + CACHE_KEY + ":" + RequestContext.get().getCurrUserId(), paramObj.getString("attr"));
        // The form URL is the domain.contextUrl system property followed by the eb_predict_cmp
        // form id.
        String domain = System.getProperty("domain.contextUrl");
        String url = domain + "?formId=" + "eb_predict_cmp";
        returnParams.put("url", url);
        log.info("invokeAction,returnUrl:{}", url);
        return returnParams;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        sendDataInitEvent();
    }

    /**
     * 刷新分录
     *
     * @param paramObj paramObj
     */
    private void refreshEntry(JSONObject paramObj) {
        // 模型和数据集
        String modelNumber = paramObj.getString("model");
        // Reads the keys model, dataset, boxes, dim, start, end, cells and dataUnit from the
        // cached parameter object. Model and dataset numbers are turned into ids first, because
        // the model cache and every query need them.
        String datasetNum = paramObj.getString("dataset");
        long modelId = GptForecastService.getInstance().queryModelId(modelNumber);
        long datasetId = GptForecastService.getInstance().queryDatasetId(modelId, datasetNum);
        // 获取沙盘ID
        int sandboxLen = paramObj.getIntValue("boxes");
        List<Long> boxIdList = GptForecastService.getInstance().getLatestBox(sandboxLen);
        // The list is reversed in place, so scheme 1 in the legends is the last id getLatestBox
        // returned.
        Collections.reverse(boxIdList);
        // 数据过滤
        String dim = paramObj.getString("dim");
        JSONObject defaultDim = JSON.parseObject(dim);
        String bpNumStart = paramObj.getString("start");
        String bpNumEnd = paramObj.getString("end");
        List<Year> yearList = PredictHelper.getYearList(bpNumStart, bpNumEnd);
        // Budget period members are "FY" plus the year, so 2024 becomes "FY2024". This set is the
        // period filter that buildQueryDim puts into the query.
        Set<String> bgMemNumSet = yearList.stream().map(year -> "FY" + year).collect(Collectors.toSet());
        // 取数单元格
        String cellStr = paramObj.getString("cells");
        List<JSONObject> cellList = JSON.parseArray(cellStr, JSONObject.class);
        // 获取数据单位
        String dataUnitStr = paramObj.getString("dataUnit");
        // Keyed by account member number; getCellValue uses it to pick the unit for each cell.
        Map<String, String> dataUnitMap = this.getDataUnitMap(dataUnitStr);
        // 模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 数据集维度
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // Per-dimension view ids passed with every sandbox query.
        Map<String, Long> viewMap = this.getViewMap(sortedDimList, modelCache, datasetId);
        Map<String, Set<String>> queryDim = new HashMap<>(16);
        JSONObject dataObj = new JSONObject();
        JSONObject chartData1 = new JSONObject();
        JSONObject chartData2 = new JSONObject();
        JSONObject chartData3 = new JSONObject();
        // 生产查询维度
        for (JSONObject dimMemMap : cellList) {
            this.buildQueryDim(modelCache, sortedDimList, dimMemMap, defaultDim, queryDim, bgMemNumSet);
        }
        // 四组数据，第一组是收入，第二组是利润，第三组是利润率，第四组是营销费用
        AtomicInteger row = new AtomicInteger(0);
        List<List<JSONObject>> yDataList = new ArrayList<>(4);
        // 四组数据的图例分组
        List<List<String>> legendNameList = new ArrayList<>(4);
        for (JSONObject dimMemMap : cellList) {
            // 组装图表数据
            int rowIndex = row.getAndIncrement();
            List<JSONObject> yData = new ArrayList<>(boxIdList.size() * yearList.size());
            List<String> legendNameStringList = new ArrayList<>(16);
            // 每个方案一组数据
            for (int colIndex = 0; colIndex < boxIdList.size(); colIndex++) {
                // Only the margin row is drawn as a line, so it can overlay the profit bars in the
                // shared chart.
                String type = rowIndex == 2 ? "line" : "bar";
                String profit = rowIndex == 2 ?
                        ResManager.loadKDString("利润率", "GptForecastComparePlugin_0", "epm-eb-formplugin") :
                        ResManager.loadKDString("利润", "GptForecastComparePlugin_1", "epm-eb-formplugin");
                String legendName;
                if (rowIndex == 0 || rowIndex == 3) {
                    legendName = String.format(ResManager.loadKDString("预测方案-%s", "GptForecastComparePlugin_2", "epm-eb-formplugin"), (colIndex + 1));
                } else {
                    // The int sum is formed first and then joined to the string. For colIndex 0 on
                    // row 1 this gives "方案-1利润", and on row 2 it gives "方案-1利润率".
                    legendName = String.format(ResManager.loadKDString("方案-%s", "GptForecastComparePlugin_3", "epm-eb-formplugin"), (colIndex + 1 + profit));
                }
                legendNameStringList.add(legendName);
                JSONObject data = new JSONObject();
                data.fluentPut("name", legendName);
                data.fluentPut("type", type);
                List<JSONObject> dataList = new ArrayList<>(16);
                // 查询出来当前方案数据
                Long sandboxId = boxIdList.get(colIndex);
                // The sandbox is queried again for every cell, always with the same merged filter
                // and view map.
                Map<MembersKey, BGCell> bgCellMap = QueryService.getInstance()
                        .queryCurrData(modelId, datasetId, sandboxId, queryDim, viewMap);
                // 循环年份，取数据值
                for (Year year : yearList) {
                    JSONObject jsonObject = new JSONObject();
                    // 添加期间
                    String periodNumber = "FY" + year;
                    // The cell map itself is changed: its period key is overwritten each year, so
                    // the lookup below reads that year's value. After the loop the cell keeps the
                    // last year.
                    dimMemMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
                    // 转换为查询维度值
                    String cellValue = getCellValue(defaultDim, modelCache, sortedDimList, dataUnitMap, bgCellMap, dimMemMap);
                    // 数据转换
                    jsonObject.fluentPut("name", year.toString());
                    jsonObject.fluentPut("value", cellValue);
                    dataList.add(jsonObject);
                }
                data.fluentPut("data", dataList);
                yData.add(data);
            }
            legendNameList.add(legendNameStringList);
            yDataList.add(yData);
        }
        // x坐标轴
        List<String> year = yearList.stream().map(Year::toString).collect(Collectors.toList());
        // 收入对比
        chartData1.fluentPut("title", ResManager.loadKDString("收入对比", "GptForecastComparePlugin_4", "epm-eb-formplugin"));
        chartData1.fluentPut("legend", legendNameList.get(0));
        chartData1.fluentPut("xData", year);
        chartData1.fluentPut("yData", yDataList.get(0));
        // 利润对比
        List<String> legend2 = new ArrayList<>();
        List<JSONObject> yDataList2 = new ArrayList<>();
        legend2.addAll(legendNameList.get(1));
        legend2.addAll(legendNameList.get(2));
        yDataList2.addAll(yDataList.get(1));
        yDataList2.addAll(yDataList.get(2));
        chartData2.fluentPut("title", ResManager.loadKDString("净利润对比", "GptForecastComparePlugin_5", "epm-eb-formplugin"));
        chartData2.fluentPut("legend", legend2);
        chartData2.fluentPut("xData", year);
        chartData2.fluentPut("yData", yDataList2);
        // 营销费用对比
        chartData3.fluentPut("title", ResManager.loadKDString("营销费用对比", "GptForecastComparePlugin_6", "epm-eb-formplugin"));
        chartData3.fluentPut("legend", legendNameList.get(3));
        chartData3.fluentPut("xData", year);
        chartData3.fluentPut("yData", yDataList.get(3));
        dataObj.fluentPut("chartData1", chartData1);
        dataObj.fluentPut("chartData2", chartData2);
        dataObj.fluentPut("chartData3", chartData3);
        // Same component type as the init message.
        dataObj.fluentPut("compType", 3);
        sendDataUpdateEvent(dataObj);
    }

    /**
     * Resolves one member per dimension for the cell, scales by the account's data unit, and
     * returns the value as text. A Long or BigDecimal becomes a double. A RATE metric is
     * multiplied by 100 and rounded half-up to two places, so 0.12345 gives "12.35". A Long 1500
     * that is not a rate gives "1500.0". A null query result gives "".
     */
    private String getCellValue(JSONObject defaultDim,
                                IModelCacheHelper modelCache,
                                List<String> sortedDimList,
                                Map<String, String> dataUnitMap,
                                Map<MembersKey, BGCell> bgCellMap,
                                JSONObject dimMemMap) {
        // 转换为查询维度值
        Map<String, String> queryCellMap = getQueryCellMap(modelCache, sortedDimList, dimMemMap, defaultDim);
        // 根据维度值获取数据值
        Object result = null;
        // 取数据单位，Account 对应的数据单位
        String unitStr = dataUnitMap.get(queryCellMap.get(SysDimensionEnum.Account.getNumber()));
        BigDecimal dataUnit = PredictHelper.getDataUnit(unitStr);
        Object cellValue = QueryService.getInstance().getCellValue(modelCache, queryCellMap, sortedDimList, bgCellMap, dataUnit);
        if (cellValue != null) {
            BigDecimal bigDecimal;
            if (cellValue instanceof Long) {
                bigDecimal = BigDecimal.valueOf((Long) cellValue);
            } else {
                bigDecimal = (BigDecimal) cellValue;
            }
            // 判断指标类型是否为百分比
            String metricNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
            // The data type is read from the Metric member chosen for this cell, so one chart
            // series can mix rate and plain metrics.
            String metricDataType = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber).getDatatype();
            if (MetricDataTypeEnum.RATE.getIndex().equals(metricDataType)) {
                result = bigDecimal.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).doubleValue();
            } else {
                result = bigDecimal.doubleValue();
            }
        }
        String value = "";
        if (result != null) {
            value = result.toString();
        }
        return value;
    }

    /**
     * Each dimension maps to the view id the dataset holds for it. If the dataset has no view map
     * at all, every dimension gets 0L.
     */
    private Map<String, Long> getViewMap(List<String> sortedDimList, IModelCacheHelper modelCache, long datasetId) {
        Map<String, Long> dimViewMap = new HashMap<>(sortedDimList.size());
        sortedDimList.forEach(dimNum -> {
            // The dataset's view map is fetched again for each dimension, and only the entry for
            // the current dimension is kept.
            Map<String, Long> viewsByDataSetIncludeBase = modelCache.getViewsByDataSetIncludeBase(datasetId);
            long viewId = viewsByDataSetIncludeBase == null ? 0L : IDUtils.toLong(viewsByDataSetIncludeBase.get(dimNum));
            dimViewMap.put(dimNum, viewId);
        });
        return dimViewMap;
    }

    /**
     * A null or empty string gives an immutable empty map, so no account has a unit. Otherwise
     * each JSON value is stored through toString, so a numeric 10000 becomes "10000".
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
     * Adds this cell's members to the shared per-dimension filter sets. Each member comes from the
     * cell, then from the default dim object, then from the dimension's none member. The budget
     * period dimension always gets the whole year set, and the same set object is reused for every
     * cell.
     */
    private void buildQueryDim(IModelCacheHelper modelCache,
                               List<String> sortedDimList,
                               JSONObject dimMemMap,
                               JSONObject defaultDim,
                               Map<String, Set<String>> queryDim,
                               Set<String> bgMemNumSet) {
        sortedDimList.forEach(dim -> {
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
                queryDim.put(dim, bgMemNumSet);
                return;
            }
            String memNum = dimMemMap.getString(dim);
            if (StringUtils.isBlank(memNum)) {
                memNum = defaultDim.getString(dim);
            }
            if (StringUtils.isBlank(memNum)) {
                Dimension dimension = modelCache.getDimension(dim);
                memNum = dimension.getNoneNumber();
            }
            // Sets grow across calls, so two cells naming different members of one dimension both
            // end up in the filter.
            Set<String> memSet = queryDim.computeIfAbsent(dim, (k) -> new HashSet<>(16));
            memSet.add(memNum);
        });
    }

    /**
     * Uses the same cell, default and none-member fallback as buildQueryDim, but keeps one member
     * per dimension. The period is therefore the single year written into the cell, and the map
     * names exactly one cell of the query result.
     */
    private Map<String, String> getQueryCellMap(IModelCacheHelper modelCache,
                                                List<String> sortedDimList,
                                                JSONObject dimMemMap,
                                                JSONObject defaultDim) {
        Map<String, String> cellMap = new HashMap<>(sortedDimList.size());
        sortedDimList.forEach(dim -> {
            String memNum = dimMemMap.getString(dim);
            if (StringUtils.isBlank(memNum)) {
                memNum = defaultDim.getString(dim);
            }
            if (StringUtils.isBlank(memNum)) {
                Dimension dimension = modelCache.getDimension(dim);
                memNum = dimension.getNoneNumber();
            }
            cellMap.put(dim, memNum);
        });
        return cellMap;
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        // Event arguments arrive compressed and are unpacked only to be logged. The cached
        // parameters drive the refresh.
        String eventName = evt.getEventName();
        String eventArgs = AnalysisCanvasUtils.unCompressData(evt.getEventArgs());
        log.info("customEvent eventName:{}, arg:{}", eventName, eventArgs);
        // Only "predict" triggers a refresh, and any other event name is ignored.
        if ("predict".equals(eventName)) {
            // Reads what invokeAction stored for the same user id, so the latest action by this
            // user sets the charts.
            String attr = CacheServiceHelper.get("gptParamCache:" + CACHE_KEY + ":" + RequestContext.get().getCurrUserId(), String.class);
            log.info("attrParam:{}", attr);
            JSONObject paramObj = JSON.parseObject(attr);
            this.refreshEntry(paramObj);
        }
    }

    /**
     * 发送初始化事件
     */
    private void sendDataInitEvent() {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_INIT);
        JSONObject object = new JSONObject();
        // Must match the compType that refreshEntry sends with the chart data.
        int compType = 3;
        object.fluentPut("compType", compType);
        propsData.setData(object);
        sendData(propsData);
    }

    /**
     * 发送更新事件
     *
     * @param dataObj dataObj
     */
    private void sendDataUpdateEvent(JSONObject dataObj) {
        PropsData propsData = new PropsData();
        // Marked as an update, so the control treats the object as chart data rather than initial
        // setup.
        propsData.setDataType(PropsDataType.DATA_UPDATE);
        propsData.setData(dataObj);
        sendData(propsData);
    }

    private void sendData(PropsData data) {
        // Both the init and the update messages go through the control with key "customcontrolap".
        // The cast requires that control to be a CustomControl.
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        customcontrol.setData(data);
    }
}
