/*
 * Clears forecast results for a time range. It looks up the model and dataset ids from the numbers
 * in paramObj and deletes the canvas sandbox. It then deletes dataset data for every budget-period
 * member between timeStart and timeEnd, passing the Version dimension number and "vAapplication"
 * along. On success the request's title is returned under msginfo. Any exception is caught, logged
 * and turned into a formatted failure message under the same key.
 */
package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.forecast.gpt.GptForecastService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

public class ClearPredictAction implements IGPTEbAction {

    private final static Log log = LogFactory.getLog(ClearPredictAction.class);

    private final static String LOG_PREFIX = "EB-FORECAST-GPT";

    @Override
    public Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams) {
        Map<String, String> ret = new HashMap<>(2);
        try {
            String modelNumber = paramObj.getString("model");
            String datasetNum = paramObj.getString("dataset");
            long modelId = GptForecastService.getInstance().queryModelId(modelNumber);
            long datasetId = GptForecastService.getInstance().queryDatasetId(modelId, datasetNum);
            // The sandbox is deleted before the period range is resolved, so if a later step
            // throws, the sandbox stays deleted even though no data was cleared.
            GptForecastService.getInstance().deleteCanvasSandbox();

            String startNumber = paramObj.getString("timeStart");
            String endNumber = paramObj.getString("timeEnd");

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // The trailing true is passed through with both endpoint numbers. The returned members
            // are reduced to their numbers, so a duplicate member number collapses into one set
            // entry.
            List<Member> timeMemberList = modelCache.getMemberBetween(SysDimensionEnum.BudgetPeriod.getNumber(),
                    startNumber, endNumber, true);
            Set<String> bpMemSet = timeMemberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            // Only BudgetPeriod is put into the range map, so the period set is the only dimension
            // narrowed here.
            Map<String, Set<String>> deleteRange = new HashMap<>(16);
            deleteRange.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpMemSet);
            ShrekOlapServiceHelper.deleteData(modelId, datasetId, deleteRange,
                    SysDimensionEnum.Version.getNumber(), "vAapplication");
            ret.put("msginfo", paramObj.getString("title"));
        } catch (Exception e) {
            ret.put("msginfo", String.format(ResManager.loadKDString("处理失败，原因：%s。", "ForecastPlugin_50", "epm-eb-formplugin"), e.getMessage()));
            log.error(e.getMessage(), e);
        }
        return ret;
    }
}
