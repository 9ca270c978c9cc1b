// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance. The fill of
// new rows runs at once (no thread): each new row gets its data row (by its key): a row dimension's column the member's id
// (its "_text" column the member's name, or number when shown by number), the level column the base level, the data columns
// their amounts in the unit (10^unit); then the latch is counted down once per group.
package kd.epm.eb.business.executeanalyse;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import kd.bos.report.IReportView;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;

public class ExecAnalyseThreadService {

    public static ExecAnalyseThreadService getInstance() {
        return new ExecAnalyseThreadService();
    }

    public void createUpdateRowUnitProcessThread(IReportView view, CountDownLatch countDownLatch, UpdateRowUnitParameter updateRowUnitParameter, int rowCount, int groupSize) {
    }

    public void createUpdateRowShowTypeProcessThread(IReportView view, Object orCreate, CountDownLatch countDownLatch, Map rowDimKeyMap, Map dimProperties, MemberShowType curShowType, MemberShowType showType, int rowCount, int groupSize, int value, long dataSetId) {
    }

    public void createFillRowValueProcessThread(IReportView view, FillRowValueParameter fillRowValueParameter, CountDownLatch countDownLatch, int groupSize, int baseLevel) {
        kd.bos.entity.datamodel.IDataModel model = ((kd.bos.form.IFormView) view).getModel();
        kd.epm.eb.common.cache.IModelCacheHelper modelCacheHelper = (kd.epm.eb.common.cache.IModelCacheHelper) fillRowValueParameter.get("modelCacheHelper");
        Map<String, Object[]> data = (Map<String, Object[]>) fillRowValueParameter.get("analyseDataMap");
        int[] rows = (int[]) fillRowValueParameter.get("newEntryRows");
        java.util.List<String> keys = (java.util.List<String>) fillRowValueParameter.get("insertEntryKeys");
        java.util.List<String> colKeyList = (java.util.List<String>) fillRowValueParameter.getColKeyList();
        Map<String, String> colKeys = (Map<String, String>) fillRowValueParameter.get("colKeys");
        java.util.List<String> rowDimKeys = (java.util.List<String>) fillRowValueParameter.get("rowDimKeys");
        int unit = (Integer) fillRowValueParameter.get("unit");
        for (int i = 0; i < rows.length; i++) {
            Object[] values = data.get(keys.get(i));
            for (int j = 0; values != null && j < colKeyList.size(); j++) {
                String colKey = colKeyList.get(j);
                Object value = values[j];
                if (value != null && rowDimKeys.contains(colKeys.get(colKey))) {
                    kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(colKeys.get(colKey), null, String.valueOf(value));
                    model.setValue(colKey, member.getId(), rows[i]);
                    model.setValue(colKey + "_text", MemberShowType.NUMBER == fillRowValueParameter.get("showType") ? member.getNumber() : member.getName(), rows[i]);
                } else if (value instanceof java.math.BigDecimal) {
                    model.setValue(colKey, ((java.math.BigDecimal) value).movePointLeft(unit), rows[i]);
                }
            }
            model.setValue("spec_level_count", String.valueOf(baseLevel), rows[i]);
        }
        for (int g = 0; g <= groupSize; g++) {
            countDownLatch.countDown();
        }
    }
}
