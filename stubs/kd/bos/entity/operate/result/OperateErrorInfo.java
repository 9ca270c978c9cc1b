// Stand-in, not the real class: one error of an operation: it keeps its title, message and primary key.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo, java.io.Serializable {
    private String title;
    private Object message;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getTitle() {
        return title;
    }

    /**
     * Level and error level are dropped here, unlike the platform's error info, which keeps them.
     */
    public void setLevel(Object error) {
    }

    public void setMessage(Object realMsg) {
        this.message = realMsg;
    }

    public String getMessage() {
        return message == null ? null : message.toString();
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setErrorLevel(Object errorLevel) {
    }

    public void setPkValue(long value) {
        this.pkValue = value;
    }
}
