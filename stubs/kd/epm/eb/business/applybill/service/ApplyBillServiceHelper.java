// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.applybill.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.examine.request.ReportCheckRange;

/**
 * Each query returns null whatever its arguments, and getInstance builds a new object on every
 * call.
 */
public class ApplyBillServiceHelper {

    public static ApplyBillServiceHelper getInstance() {
        return new ApplyBillServiceHelper();
    }

    public List<Map<String, Object>> getApplyBillInitData(Long modelId, EntryTemplateConfig entryTemplateConfig, List resultDimMapList) {
        return null;
    }

    public Map<String, Map<String, Object>> getApplyBillInitData(Long modelId, EntryTemplateConfig entityEntryTemplateConfig, Map queryOlapSourceData, Set columnKeys) {
        return null;
    }

    public ReportCheckRange getReportCheckRang(List entityData, EntryTemplateConfig templateConfig, long modelId, Map cVDMembIds, Long billId, boolean isApplyBill, boolean showsubtotal) {
        return null;
    }
}
