// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class DetailMembBillData {

    public DetailMembBillData() {
    }

    public Map<String, RowDataStatus> getDetailRowStatus() {
        return null;
    }

    public List<Object[]> getAllRowData() {
        return null;
    }

    public void iteratorMembersOnRow(IModelCacheHelper modelCacheHelper, String columnKey, Consumer<kd.epm.eb.common.cache.impl.Member> consumer) {
    }

    public void setTemplateConfig(EntryTemplateConfig tempConfig) {
    }

    public void initRowStatusByRowId() {
    }

    public Map<Long, RowDataStatus> getSourceDataRowStatus() {
        return null;
    }
}
