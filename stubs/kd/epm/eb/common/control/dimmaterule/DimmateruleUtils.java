// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.control.dimmaterule;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class DimmateruleUtils {

    public static DimmateruleUtils getInstance() {
        return new DimmateruleUtils();
    }

    public Object getBeforeMark(String string) {
        return null;
    }

    public Object getAfterMark(String string) {
        return null;
    }

    public void ruleBillUpgrade(Object object) {
    }

    public String checkGroup(DynamicObject updateObj) {
        return null;
    }

    public Map<Integer, Integer> sortPrioritys(List prioritys, List realseqInt) {
        return null;
    }
}
