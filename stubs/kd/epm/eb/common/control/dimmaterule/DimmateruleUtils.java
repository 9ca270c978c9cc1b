// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.control.dimmaterule;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class DimmateruleUtils {

    public static DimmateruleUtils getInstance() {
        return new DimmateruleUtils();
    }

    public Object getBeforeMark(String mark) {
        return null;
    }

    public Object getAfterMark(String mark) {
        return null;
    }

    public void ruleBillUpgrade(Object ruleBill) {
    }

    public String checkGroup(DynamicObject updateObj) {
        return null;
    }

    /** Old seq → new seq of the cards in display order: the card shown i-th (its realseq, 1-based in prioritys) gets i + 1. */
    public Map<Integer, Integer> sortPrioritys(List prioritys, List realseqInt) {
        Map<Integer, Integer> seqs = new java.util.HashMap<>();
        for (int i = 0; i < realseqInt.size(); i++) {
            int at = ((Number) realseqInt.get(i)).intValue() - 1;
            if (at >= 0 && at < prioritys.size()) {
                seqs.put(((kd.bos.dataentity.entity.DynamicObject) prioritys.get(at)).getInt("seq"), i + 1);
            }
        }
        return seqs;
    }
}
