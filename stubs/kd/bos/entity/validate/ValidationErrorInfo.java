// Stand-in, not the real class: one error row of a validation (title and message kept).
package kd.bos.entity.validate;

public class ValidationErrorInfo extends kd.bos.entity.operate.result.OperateErrorInfo {


    private String title;
    private String message;
    private Object pkValue;

    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(String string, Object pkId, int dataIndex, int i, String errorCode, String title, String content, Object error) {
        this.pkValue = pkId;
        this.title = title;
        this.message = content;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
