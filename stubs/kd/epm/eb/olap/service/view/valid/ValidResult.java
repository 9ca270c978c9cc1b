// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service.view.valid;

import java.util.Map;

public class ValidResult<T> {

    public ValidResult() {
    }

    public ValidResult(Object stackTraceStr) {
    }

    public boolean isOk() {
        return false;
    }

    public Map<String, T> getValidResultMap() {
        return null;
    }

    public String getErrMsg() {
        return null;
    }
}
