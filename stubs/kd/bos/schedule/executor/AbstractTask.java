// Stand-in, not the real class: only what this project calls, with plain defaults; the progress and data a task reports are printed
// (the data also kept: customData).
package kd.bos.schedule.executor;

import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public class AbstractTask {

    public Object taskId;

    public AbstractTask() {
    }

    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
    }

    public void feedbackProgress(int value) {
        System.out.println("[progress] " + value);
    }

    public Map customData;

    public void feedbackCustomdata(Map returnData) {
        customData = returnData;
        System.out.println("[task data] " + returnData);
    }

    public boolean isStop() {
        return false;
    }

    public MessageHandler getMessageHandle() {
        return null;
    }

    public void feedbackProgress(int progress, Object desc, Object customData) {
        System.out.println("[progress] " + progress + (desc == null ? "" : " " + desc));
    }

    public void stop() {
    }
}
