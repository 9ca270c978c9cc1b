package kd.epm.eb.formplugin.dataModelTrans.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/** Sets the leaf flag of a model's dimension members from their tree: a member is a leaf when no member has it as parent. */
public class DataModelIsLeafUtil {

    /** Repairs the flag of the members of every dimension of the model; the flag argument is always passed as true. */
    public static void repairDimMemberLeafStatus(Object toModelID, boolean flag) {
        Long modelId = IDUtils.toLong(toModelID);
        Set<String> memberForms = new HashSet<>(16);
        for (DynamicObject dimension : QueryServiceHelper.query("epm_dimension", "id,membermodel", new QFilter[]{new QFilter("model", QCP.equals, modelId)})) {
            if (StringUtils.isNotEmpty(dimension.getString("membermodel"))) {
                memberForms.add(dimension.getString("membermodel"));
            }
        }
        for (String formId : memberForms) {
            DynamicObject[] members = BusinessDataServiceHelper.load(formId, "id,parent,isleaf", new QFilter[]{new QFilter("model", QCP.equals, modelId)});
            Set<Long> parentIds = new HashSet<>(members.length);
            for (DynamicObject member : members) {
                parentIds.add(member.getLong("parent.id"));
            }
            List<DynamicObject> changed = new ArrayList<>(16);
            for (DynamicObject member : members) {
                boolean isLeaf = !parentIds.contains(member.getLong("id"));
                if (member.getBoolean("isleaf") != isLeaf) {
                    member.set("isleaf", isLeaf);
                    changed.add(member);
                }
            }
            if (!changed.isEmpty()) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            }
        }
    }
}
