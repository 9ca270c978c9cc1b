// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.schedule.executor;

import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public class AbstractTask {

    public Object taskId;

    public AbstractTask() {
    }

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    }

    public void feedbackProgress(int value) {
    }

    public void feedbackCustomdata(Map returnData) {
    }

    public void beforeCommitTransaction(Map mainSubModelUpdateMap, Map idAndNumberMapFromJson) {
    }

    public boolean isStop() {
        return false;
    }

    public MessageHandler getMessageHandle() {
        return null;
    }

    public void feedbackProgress(int progress, Object desc, Object object) {
    }

    public void stop() {
    }
}
