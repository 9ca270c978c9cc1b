// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.tuple.Triple;

public class ReportEditHelper {

    public ReportEditHelper() {
    }

    public ReportEditHelper(Object formView) {
    }

    public boolean existsMultiView(Map middle) {
        return false;
    }

    public List<String> getSelectedRange() {
        return null;
    }

    public Map<String, Long> getDimensionViewByCell(String cell) {
        return null;
    }

    public List<Map<String, String>> getMemberMapByRange(List selectedRange) {
        return null;
    }

    public Triple<Map<String, Long>, Map<String, Map<String, Long>>, Map<String, Map<String, Long>>> getDimensionViewByRange(List selectedRange) {
        return null;
    }
}
