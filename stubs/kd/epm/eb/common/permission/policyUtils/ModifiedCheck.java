// Stand-in, not the real class: only what this project calls; passes unless the stored record of the save's condition
// was modified after the page loaded it (then the page's text asks to refresh).
package kd.epm.eb.common.permission.policyUtils;

import java.util.Date;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

public class ModifiedCheck implements IMembPermSaveCheck {

    private Date initTime;

    public ModifiedCheck() {
    }

    public ModifiedCheck(Date orCachePermInitTime) {
        this.initTime = orCachePermInitTime;
    }

    @Override
    public boolean check(PermSaveArgs args, Object view, Object model) {
        for (DimMembPermRecord stored : kd.epm.eb.common.permission.MembPermRecordUtil.getBRCsPermRecordNoDetail(args.getModelId(), args.getBizCtrlRangeId(),
                args.getDimNums(), args.getTargetUserId(), args.isManagerForm() ? PermGroupEnum.MANAGER : PermGroupEnum.DATA).values()) {
            if (initTime != null && stored.getModifytime() != null && stored.getModifytime().after(initTime)) {
                args.getCheckErrorMsg().add(kd.bos.dataentity.resource.ResManager.loadKDString("权限已发生更改，请刷新页面",
                        "DimMembPermBasePlugin_47", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }
}
