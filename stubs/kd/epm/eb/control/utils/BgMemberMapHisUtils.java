// Stand-in, not the real class: only what this project calls, with plain defaults; importHistory writes the selected history
// rows (biznumber, bizname, the chosen member) into the mapping's entry rows (eb_dimmembermapping, with the range ONLY and no
// auxiliary number, as a new row of a leaf gets them in DimMemberMappingPlugin) and deletes them from eb_mappinghistory.
package kd.epm.eb.control.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BgMemberMapHisUtils {

    public static boolean importHistory(Long mappingId, String businessData, DynamicObjectCollection history, int[] rows) {
        DynamicObject mapping = kd.bos.runner.Store.byId("eb_dimmembermapping", mappingId);
        if (mapping == null) {
            return false;
        }
        for (int row : rows) {
            DynamicObject his = history.get(row);
            DynamicObject member = his.getDynamicObject("members");
            DynamicObject entry = mapping.getDynamicObjectCollection("entryentity").addNew();
            entry.set("biznumber", his.getString("biznumber"));
            entry.set("showbizmember", his.getString("bizname"));
            entry.set("biznumberext", "");
            entry.set("dimmember", member.getPkValue());
            entry.set("dimmemnumber", member.getString("number"));
            entry.set("showdimmember", member.getString("name"));
            entry.set("range", kd.epm.eb.common.enums.RangeMappingEnum.ONLY.getIndex());
            kd.bos.runner.Store.delete("eb_mappinghistory", new Object[] {his.getPkValue()});
        }
        kd.bos.runner.Store.save(mapping);
        return true;
    }
}
