// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// getBgApplyTypeBillFormShow with the scheme, year, version and data type: a show parameter carrying the ids, bill number and type given;
// getClearDataTipFormShowParam: the clash tip page (eb_cleardatatip, a name of this stand-in) shown modal with the clashing rows
// given (custom param showTipInfo) and the close callback given.
package kd.epm.eb.business.applybill.util;

import java.util.List;
import kd.bos.base.BaseShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;

public class BgApplyBillHelper {

    public static BgApplyBillHelper getInstance() {
        return new BgApplyBillHelper();
    }

    public BaseShowParameter getBgApplyTypeBillFormShow(Long applySchemeId, Long modelId, String billNumber, ApplyBillType billType) {
        BaseShowParameter p = getBgApplyTypeBillFormShow(applySchemeId, null, null, null, null, modelId, billNumber, billType); // the scheme's bill of that number
        p.setFormId("eb_bgapplybill"); // the form of every apply-type bill, its bill_type telling it how to behave
        return p;
    }

    public FormShowParameter getClearDataTipFormShowParam(List showTipInfo, CloseCallBack closeCallBack) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("eb_cleardatatip");
        p.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        p.setCustomParam("showTipInfo", showTipInfo);
        p.setCloseCallBack(closeCallBack);
        return p;
    }

    public BaseShowParameter getBgApplyTypeBillFormShow(Long modelId, String billNumber, ApplyBillType applyBillType) {
        return null;
    }

    public BaseShowParameter getBgApplyTypeBillFormShow(Long schemeId, Long yearId, Long versionId, Long datatypeId, Long bgOrgId, Long modelId, Object billNumber, ApplyBillType billType) {
        // the bill of that type opened as the apply bill reads its opener's params
        BaseShowParameter p = new BaseShowParameter();
        p.setCustomParam("schemeId", schemeId);
        p.setCustomParam("yearId", yearId);
        p.setCustomParam("versionId", versionId);
        p.setCustomParam("dataTypeId", datatypeId);
        p.setCustomParam("orgId", bgOrgId);
        p.setCustomParam("modelId", modelId);
        p.setCustomParam("billnumber", billNumber);
        p.setCustomParam("bill_type", billType == null ? null : billType.getNumber());
        return p;
    }

    public BaseShowParameter openAuditForm(CentralAppShowInfo showInfo, Object billShowType, boolean flag) {
        return null;
    }
}
