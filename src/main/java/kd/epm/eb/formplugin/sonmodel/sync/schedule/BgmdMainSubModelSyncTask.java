/*
 * Syncs each listed sub model in turn, running as the given user. One failure does not stop the
 * rest; the failed numbers are collected and reported once at the end, together with the message
 * of the last failure. Progress moves from 0 toward 100 as the numbers are processed and is set to
 * 100 at the end.
 */
package kd.epm.eb.formplugin.sonmodel.sync.schedule;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.sync.service.BgmdMainSubModelSyncService;

import org.apache.commons.collections4.MapUtils;

/**
 * Background job that syncs sub-models from their main model. Each number of "subModelNumberList" (comma separated) is
 * synced with the job's flags, run by the user of "executeuser"; the sub-models that fail are reported as custom data
 * ("subModelNumbers", "errorInfo"), which BgmdMainSubModelSyncTaskCallBack shows. A sync without failures reports no data.
 */
public class BgmdMainSubModelSyncTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(BgmdMainSubModelSyncTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("主子体系同步任务参数：" + JSON.toJSONString(map));
        // Returns null when the key is absent, which the empty check below treats like an empty
        // list.
        String subModelNumbers = MapUtils.getString(map, "subModelNumberList");
        // With nothing to sync, the job reports completion and sends no custom data.
        if (StringUtils.isEmpty(subModelNumbers)) {
            feedbackProgress(100);
            return;
        }
        // Looks up the user whose number equals the "executeuser" parameter.
        DynamicObject executeUser = QueryServiceHelper.queryOne("bos_user", "id",
            new QFilter("number", "=", map.get("executeuser")).toArray());
        // When no user has that number, the sync runs as the user of the request context.
        Long executeUserId = executeUser == null ? requestContext.getCurrUserId() : executeUser.getLong("id");

        List<String> failedNumbers = new ArrayList<>(16);
        // Each failure overwrites this value, so only the last failure's message is reported.
        String errorInfo = null;
        // Each part is trimmed, so "A, B" syncs "A" and "B".
        String[] numbers = subModelNumbers.split(",");
        for (int i = 0; i < numbers.length; i++) {
            String subModelNumber = numbers[i].trim();
            // Progress is reported before each number. With four numbers it reads 0, 25, 50 and
            // 75, and it is set to 100 after the loop.
            this.feedbackProgress(i * 100 / numbers.length, ResManager.loadKDString("正在主子体系同步", "", "epm-eb-formplugin"), null);
            BgmdMainSubModelSyncService.ModelSyncParam modelSyncParam = new BgmdMainSubModelSyncService.ModelSyncParam(
                subModelNumber, isTrue(map, "syncExamine"), isTrue(map, "syncBizRule"), isTrue(map, "syncTemplate"),
                isTrue(map, "syncAdd"), isTrue(map, "syncDelete"), isTrue(map, "syncModify"), executeUserId, false);
            // The catch lets the loop go on with the next sub model after a failure.
            try {
                BgmdMainSubModelSyncService.getInstance().modelSync(modelSyncParam);
            } catch (Exception e) {
                log.error("syncsubmodel:" + e);
                failedNumbers.add(subModelNumber);
                // When the exception has no message, a text naming the sub model is used instead.
                errorInfo = e.getMessage() == null ? ResManager.loadResFormat("子体系“%1”同步发生异常，请查看同步日志。",
                    "BgmdMainSubModelSyncService_7", "epm-eb-formplugin", subModelNumber) : e.getMessage();
            }
        }
        // The job reports custom data only when at least one sync failed.
        if (!failedNumbers.isEmpty()) {
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("subModelNumbers", failedNumbers);
            returnData.put("errorInfo", errorInfo);
            this.feedbackCustomdata(returnData);
        }
        feedbackProgress(100);
    }

    /**
     * Only the value true, or the string "true" in any case, gives true; a missing key becomes
     * "null" and gives false.
     */
    private static boolean isTrue(Map<String, Object> map, String key) {
        return Boolean.parseBoolean(String.valueOf(map.get(key)));
    }
}
