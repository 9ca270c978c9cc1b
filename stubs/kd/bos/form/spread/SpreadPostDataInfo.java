// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.spread;

import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {

    public SpreadPostDataInfo() {
    }

    public List<LinkedHashMap<String, Object>> getValues() {
        return null;
    }

    public void setValues(LinkedHashMap valueMapLinkedList) {
    }

    public LinkedHashMap<String, Object> getInvokeParams() {
        return null;
    }
}
