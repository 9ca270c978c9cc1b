// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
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
    }
}
