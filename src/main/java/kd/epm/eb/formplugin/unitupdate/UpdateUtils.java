/*
 * Runs a view-member upgrade over a batch of models, one model at a time, and logs a start line, a
 * success or failure line per model, and an end line, each tagged with KEY_STRING and the
 * request's trace id. UpdatePojo supplies the list of UpdateItemPojo items. Each item's model id
 * is passed alone to ViewMemberUpgradeService.upgradeOldModel, so a failure on one model is logged
 * and the loop moves on to the next.
 */
package kd.epm.eb.formplugin.unitupdate;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.DimensionView.ViewMemberUpgradeService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.unitupdate.pojo.UpdateItemPojo;
import kd.epm.eb.formplugin.unitupdate.pojo.UpdatePojo;

/**
 * 工具类
 */
public class UpdateUtils {
    private static final Log log = LogFactory.getLog( UpdateUtils.class );
    /**
     * 日志标识
     */
    public static final String KEY_STRING = "EPM_EB_UPDATE";

    /**
     * 主入口
     * @param updatePojo
     */
    public static void update(UpdatePojo updatePojo){
        // A null request or an empty item list ends the call after one info line, before the trace
        // id is read.
        if(updatePojo==null){
            log.info("UPDATEPOJO IS NULL");
            return;
        }
        // 根据入参获取本次要处理的模型
        List<UpdateItemPojo> updateItemPojoList=updatePojo.getUpdateItemPojoList();
        if (CollectionUtils.isEmpty(updateItemPojoList)){
            log.info("UPDATEITEMPOJO IS EMPTY");
            return;
        }
        // 获取TRACEID
        String traceIdString= RequestContext.get().getTraceId();
        // 输出单条日志
        log.info(StrUtils.format("[{}][{}][START][MODEL:{}]", KEY_STRING, traceIdString));
        int updateItemPojoListSizeInt=updateItemPojoList.size();
        for(int i=0;i<updateItemPojoListSizeInt;i++){
            UpdateItemPojo updateItemPojo=updateItemPojoList.get(i);
            try{
                // Catching Throwable rather than only Exception stops one model's error from
                // halting the remaining models, and the failure line carries the stack trace.
                ViewMemberUpgradeService.upgradeOldModel(Collections.singletonList(updateItemPojo.getModelIdLong()));
            }catch(Throwable throwable){
                log.info(StrUtils.format("[{}][{}][FAIL][MODEL:{}]", KEY_STRING, traceIdString, updateItemPojo.getModelIdLong()), throwable);
                continue;
            }
            // 输出单条日志
            log.info(StrUtils.format("[{}][{}][SUCCESS][MODEL:{}][INDEX:{} OF {}]", KEY_STRING, traceIdString, updateItemPojo.getModelIdLong(), i, updateItemPojoListSizeInt));
        }
        // 输出单条日志
        log.info(StrUtils.format("[{}][{}][END][MODEL:{}]", KEY_STRING, traceIdString));
    }

}
