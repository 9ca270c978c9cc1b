// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the detail rows grouped into it
// (getAllRowData) and its template config's column indexes; no row has a status.
package kd.epm.eb.common.applybill;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class DetailMembBillData implements java.io.Serializable {

    public DetailMembBillData() {
    }

    private final List<Object[]> rows = new java.util.ArrayList<>();
    private Map<String, Integer> columnIndex;

    public Map<String, RowDataStatus> getDetailRowStatus() {
        return new java.util.HashMap<>();
    }

    public List<Object[]> getAllRowData() {
        return rows;
    }

    public void iteratorMembersOnRow(IModelCacheHelper modelCacheHelper, String columnKey, Consumer<kd.epm.eb.common.cache.impl.Member> consumer) {
    }

    /** The column indexes of the rows (of the template config it was set). */
    public Map<String, Integer> getColumnIndex() {
        return columnIndex;
    }

    public void setTemplateConfig(EntryTemplateConfig tempConfig) {
        this.columnIndex = new java.util.LinkedHashMap<>(tempConfig.getColumnIndex());
    }

    public void initRowStatusByRowId() {
    }

    public Map<Long, RowDataStatus> getSourceDataRowStatus() {
        return new java.util.HashMap<>();
    }
}
