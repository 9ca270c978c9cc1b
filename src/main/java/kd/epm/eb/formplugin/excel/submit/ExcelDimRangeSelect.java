package kd.epm.eb.formplugin.excel.submit;

import kd.epm.eb.common.approveBill.Entity;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.approveBill.DimRangeSelect;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

/**
 * The organisation range page of a submit, run headless for the Excel add-in: the bills of the submit info are
 * created and submitted as on the page's OK, and what the page would show is collected for the add-in.
 */
public class ExcelDimRangeSelect extends DimRangeSelect {

    private static final String FORM_ID = "bgm_dimrangeselect";

    public ExcelDimRangeSelect() {
    }

    public ExcelSpreadContainer doSubMit(Entity.ApproveBillSubMitInfo rptinfo) {
        ExcelSpreadContainer spreadContainer = new ExcelSpreadContainer();
        // The view must be set first, because the page cache written next and submitBill both go
        // through it.
        this.setView(ExcelReportSubMitCommon.iniFormView(ExcelApiCommon.getPageCacheId(FORM_ID), FORM_ID, spreadContainer));
        // The submit info is handed over through the page cache under "rptinfo", serialized as
        // bytes.
        this.getPageCache().put("rptinfo", ObjectSerialUtil.toByteSerialized(rptinfo));
        submitBill();
        return spreadContainer;
    }
}
