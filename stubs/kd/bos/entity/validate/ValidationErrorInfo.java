// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.validate;

public class ValidationErrorInfo {

    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(String string, Object pkId, int dataIndex, int i, String string2, String title, String content, Object error) {
    }
}
