// Stand-in, not the real class: only what this project calls; passes when no two rows of the page's member entry
// (memberentry) hold the same members (the page's text names the repeated row), and then gives the save the record
// built from the rows: per row one detail per dimension (member, view, member or property value) with the row's
// permission value from its check boxes.
package kd.epm.eb.common.permission.policyUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

public class RowContainsCheck implements IMembPermSaveCheck {

    public RowContainsCheck() {
    }

    @Override
    public boolean check(PermSaveArgs args, Object view, Object model) {
        List<String> dimNums = args.getDimNums();
        PermGroupEnum group = args.isManagerForm() ? PermGroupEnum.MANAGER : PermGroupEnum.DATA;
        DimMembPermRecord stored = kd.epm.eb.common.permission.MembPermRecordUtil.getMainPermRecord(args.getModelId(), args.getBizCtrlRangeId(),
                dimNums, args.getTargetUserId(), group);
        long mainId = stored != null ? stored.getId() : kd.bos.runner.Store.newId();
        DimMembPermRecord record = new DimMembPermRecord(mainId, args.getModelId(), String.join(",", dimNums), args.getTargetUserId().longValue(),
                args.getBizCtrlRangeId(), group, args.getCurrentUserId(), new Timestamp(System.currentTimeMillis()));
        List<String> keys = new ArrayList<>();
        int seq = 0;
        for (DynamicObject row : ((kd.bos.entity.datamodel.IDataModel) model).getEntryEntity("memberentry")) {
            StringBuilder key = new StringBuilder();
            byte permVal = 0;
            for (DimMembPermType type : DimMembPermType.values()) {
                permVal = type.setPermValue(permVal, row.getBoolean((String) type.getBoxKey()));
            }
            DimMembPermDetailRecord[] details = new DimMembPermDetailRecord[dimNums.size()];
            for (int i = 0; i < details.length; i++) {
                key.append(row.getLong("memberid" + i)).append('_');
                details[i] = new DimMembPermDetailRecord(mainId, kd.bos.runner.Store.newId(), row.getLong("memberid" + i), row.getLong("viewid" + i),
                        permVal, seq, row.getBoolean("ismember" + i), i);
            }
            if (keys.contains(key.toString())) {
                args.getCheckErrorMsg().add(kd.bos.dataentity.resource.ResManager.loadResFormat("与第%1的配置重复", "DimMembPermBasePlugin_26",
                        "epm-eb-formplugin", new Object[] {keys.indexOf(key.toString()) + 1}));
                return false;
            }
            keys.add(key.toString());
            record.getAllDetailRecords().put(seq++, details);
        }
        args.setToSavePermRecrod(record);
        return true;
    }
}
