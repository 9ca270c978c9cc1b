// Stand-in, not the real class: only what this project calls; a check's result: ok, or an error message and/or the
// errors by row (row index as text).
package kd.epm.eb.olap.service.view.valid;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValidResult<T> {

    private String errMsg;
    private final Map<String, T> validResultMap = new LinkedHashMap<>();

    public ValidResult() {
    }

    public ValidResult(Object stackTraceStr) {
        this.errMsg = stackTraceStr == null ? null : stackTraceStr.toString();
    }

    public boolean isOk() {
        return errMsg == null && validResultMap.isEmpty();
    }

    public Map<String, T> getValidResultMap() {
        return validResultMap;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
