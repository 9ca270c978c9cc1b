// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.billimpexp;

import java.util.Map;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.epm.eb.common.applybill.Count;
import org.apache.poi.ss.usermodel.Workbook;

public class BillImpExpUtils {

    public static BillColGroup getColConfig(String entityKey, MainEntityType dt, boolean flag) {
        return null;
    }

    public static void updateColIndex(BillColGroup adjdetailentity, Count count) {
    }

    public static Workbook buildXFileWithHead(BillColGroup colGroup) {
        return null;
    }

    public static void openImportPage(Object view, String string, Object object, Map param, CloseCallBack closeCallBack) {
    }
}
