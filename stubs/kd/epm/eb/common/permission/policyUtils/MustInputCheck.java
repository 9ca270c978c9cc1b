// Stand-in, not the real class: only what this project calls; passes when every row of the page's member entry
// (memberentry) has a member for each dimension of the save.
package kd.epm.eb.common.permission.policyUtils;

import java.util.List;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

public class MustInputCheck implements IMembPermSaveCheck {

    public MustInputCheck() {
    }

    public MustInputCheck(List permTypeList) {
    }

    @Override
    public boolean check(PermSaveArgs args, Object view, Object model) {
        for (kd.bos.dataentity.entity.DynamicObject row : ((kd.bos.entity.datamodel.IDataModel) model).getEntryEntity("memberentry")) {
            for (int i = 0; i < args.getDimNums().size(); i++) {
                if (row.get("memberid" + i) == null || row.getLong("memberid" + i) == 0L) {
                    return false;
                }
            }
        }
        return true;
    }
}
