/*
 * Polls the progress of the integration action whose id arrives as a string under "actionId" in
 * the task parameters, and reports each reading to the scheduler as "executing" feedback. It stops
 * once progress reaches 100 or after 2400 polls.
 */
package kd.epm.eb.formplugin.dataintegration.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;

public class IntegrationBackRunTask extends AbstractTask {
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException{
        // Counts remaining polls; with a 3-second sleep per poll, 2400 polls cap the wait at about
        // 7200 seconds, or two hours.
        int maxTime = 2400;
        Long actionId = Long.parseLong((String) map.get("actionId"));
        while (maxTime>0){
            int process = EASDataIntegrationUtil.getExecProgress(actionId);
            feedbackProgress(process,ResManager.loadKDString("执行中", "IntegrationBackRunTask_1", "epm-eb-formplugin"),null);
            if (process >= 100){
                break;
            }
            try {
                Thread.sleep(3000);
                maxTime -= 1;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

    }
}
