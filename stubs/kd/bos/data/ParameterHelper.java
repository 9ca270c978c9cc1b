// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.data;

import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.FuzzySearch;

public class ParameterHelper {

    public static void addItem(FuzzySearch setting, String number, Object name, float value) {
    }

    public static BillParam getBillParam(String memberTreemodelByNumber) {
        return null;
    }
}
