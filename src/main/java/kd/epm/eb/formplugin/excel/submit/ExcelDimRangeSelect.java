package kd.epm.eb.formplugin.excel.submit;

import kd.epm.eb.common.approveBill.Entity;
import kd.epm.eb.spread.control.POISpreadContainer;

public class ExcelDimRangeSelect {

    public ExcelDimRangeSelect() {
    }

    public POISpreadContainer doSubMit(Entity.ApproveBillSubMitInfo rptinfo) {
        return null;
    }
}
