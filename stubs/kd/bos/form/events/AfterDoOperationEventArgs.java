// Stand-in, not the real class: the event with its data, as the runner (kd.bos.runner.HostRunner) delivers it.
package kd.bos.form.events;

public class AfterDoOperationEventArgs {
    private Object source;
    private String operateKey;
    private kd.bos.entity.operate.result.OperationResult operationResult;

    public AfterDoOperationEventArgs() {
    }

    public AfterDoOperationEventArgs(Object source, String operateKey, kd.bos.entity.operate.result.OperationResult operationResult) {
        this.source = source;
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public Object getSource() {
        return source;
    }

    public kd.bos.entity.operate.result.OperationResult getOperationResult() {
        return operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
