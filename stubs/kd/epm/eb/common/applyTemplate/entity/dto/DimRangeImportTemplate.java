// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.entity.dto;

import java.util.List;
import java.util.Map;

public class DimRangeImportTemplate {

    public List<Map<String, String>> getHeaderMapList() {
        return null;
    }

    public int getMaxCol() {
        return 0;
    }

    public Object getFileName() {
        return null;
    }
}
