/*
 * Recomputes the isleaf flag of each dimension member of one model from its parent links, and
 * writes back only the members whose stored flag is wrong. The model's dimensions supply the
 * member forms. Each distinct form is queried once for all of that model's members, and the parent
 * ids found there decide leaf or not. The corrections for a form are loaded and saved in one
 * batch.
 */
package kd.epm.eb.formplugin.dataModelTrans.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
        // A set, so a member form shared by several dimensions is repaired only once.
        Set<String> memberForms = new HashSet<>(16);
        for (DynamicObject dimension : QueryServiceHelper.query("epm_dimension", "id,membermodel", new QFilter[]{new QFilter("model", QCP.equals, modelId)})) {
            // Dimensions with an empty member form name are skipped, since there is no form to
            // query.
            if (StringUtils.isNotEmpty(dimension.getString("membermodel"))) {
                memberForms.add(dimension.getString("membermodel"));
            }
        }
        for (String formId : memberForms) {
            QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
            DynamicObjectCollection members = QueryServiceHelper.query(formId, "id,parent,isleaf", new QFilter[]{modelFilter});
            Set<Long> parentIds = new HashSet<>(members.size());
            for (DynamicObject member : members) {
                parentIds.add(member.getLong("parent"));
            }
            Map<Long, Boolean> changed = new HashMap<>(16);
            for (DynamicObject member : members) {
                // A member is a leaf unless some member points to it as parent. Example: A (id 1,
                // parent 0) and B (id 2, parent 1) give parentIds {0, 1}, so A is not a leaf and B
                // is.
                boolean isLeaf = !parentIds.contains(member.getLong("id"));
                // Only members whose flag differs are collected, so a tree that is already correct
                // causes no load or save.
                if (member.getBoolean("isleaf") != isLeaf) {
                    changed.put(member.getLong("id"), isLeaf);
                }
            }
            if (!changed.isEmpty()) {
                // Only the changed ids are fetched, with just id and isleaf, so they can be passed
                // to SaveServiceHelper.
                DynamicObject[] toSave = BusinessDataServiceHelper.load(formId, "id,isleaf", new QFilter[]{new QFilter("id", QCP.in, changed.keySet())});
                for (DynamicObject member : toSave) {
                    member.set("isleaf", changed.get(member.getLong("id")));
                }
                SaveServiceHelper.save(toSave);
            }
        }
    }
}
