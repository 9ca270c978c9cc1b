// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo, java.io.Serializable {

    public OperateErrorInfo() {
    }

    public void setTitle(String title) {
    }

    public void setLevel(Object error) {
    }

    public void setMessage(Object realMsg) {
    }

    public String getMessage() {
        return null;
    }

    public Object getPkValue() {
        return null;
    }

    public void setErrorLevel(Object object) {
    }

    public void setPkValue(long value) {
    }
}
