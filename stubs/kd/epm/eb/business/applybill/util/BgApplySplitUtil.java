// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.applybill.util;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.applybill.DecpStepManager;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitStatus;
import kd.epm.eb.common.centralapproval.ApproveBill;

public class BgApplySplitUtil {

    public static BgApplySplitUtil getInstance() {
        return new BgApplySplitUtil();
    }

    public DynamicObject getSplitBillObjByNumber(String billno) {
        return null;
    }

    public void setSplitBillHead(IDataModel model, DynamicObject splitBillObj) {
    }

    public Map<String, Map<Long, SplitRowData>> querySplitedRowDatas(Long billId, Map tempIdMapEntry) {
        return null;
    }

    public DecpStepManager getStepDatasBySchemeId(Object decpSchemeId) {
        return null;
    }

    public void saveBillEditInfo(Long billId, SplitStatus splitStatus) {
    }

    public void saveSplitedRowDatas(Long billId, Long templateID, Map allSplitRowData, Map toSaveDataSign) {
    }

    public String checkCreateBillsRepeat(List bgDecomposeDys, Long modelId) {
        return null;
    }

    public Map<Long, Map<String, Map<Long, SplitRowData>>> querySplitedRowDatas(List splitBillIds, Map tempIdMapEntry) {
        return null;
    }

    public DecpStepManager getStepDatasBySchemeObj(DynamicObject decomposeScheme) {
        return null;
    }

    public DynamicObject createBgDecomposeBillNew(Object object, String number, Object longValue, Object orderOrgId, Object splitOrgId, Object chargePersonsId, ApproveBill approveBill, DynamicObject bgApplyScheme, boolean flag, String string) {
        return null;
    }

    public Set<String> getAllChildBillNumbers(Long modelId, String stepPath) {
        return null;
    }
}
