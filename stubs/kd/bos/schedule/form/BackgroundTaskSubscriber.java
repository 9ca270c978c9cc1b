// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.schedule.form;

public class BackgroundTaskSubscriber {

    public BackgroundTaskSubscriber() {
    }

    public BackgroundTaskSubscriber(Object requestContext, Object jobFormInfo, String taskId) {
    }
}
