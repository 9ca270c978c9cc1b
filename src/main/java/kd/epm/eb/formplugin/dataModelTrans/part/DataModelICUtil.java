/*
 * Reads member data of a model's dimensions for the partial, view-based export.
 * getMemberNumberByIds finds a dimension record by model id and dimension number. It reads from
 * that record the entity holding the dimension's members, then turns each view's set of member ids
 * into the members' numbers, one query per view. The result keeps the view ids as keys.
 */
package kd.epm.eb.formplugin.dataModelTrans.part;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataModelICUtil {

    private static final DataModelICUtil INSTANCE = new DataModelICUtil();

    public static DataModelICUtil getInstance() {
        return INSTANCE;
    }

    public void addICInfos(Long modelId, Map entityViewMemberIds, boolean flag, Map param) {
    }

    public Map<Long, Set<Long>> getEntityByICs(Long modelId, Map iCs) {
        return null;
    }

    /** The numbers of the members (ids per view) of the model's dimension with the given number, per view. */
    public Map<Long, Set<String>> getMemberNumberByIds(String number, Long modelId, Map<Long, Set<Long>> entityByIc) {
        Map<Long, Set<String>> numbers = new HashMap<>(16);
        // One epm_dimension record per model and number is looked up; its membermodel field names
        // the entity that holds that dimension's members.
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "membermodel",
                new QFilter[]{new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.equals, number)});
        // With no such dimension, or no id map, the result is an empty map rather than null.
        if (dimension == null || entityByIc == null) {
            return numbers;
        }
        for (Map.Entry<Long, Set<Long>> entry : entityByIc.entrySet()) {
            Set<String> memberNumbers = new HashSet<>(16);
            // Filters the member entity with an in condition on the view's ids; ids with no member
            // add nothing, and equal numbers collapse in the set.
            for (DynamicObject member : QueryServiceHelper.query(dimension.getString("membermodel"), "number",
                    new QFilter[]{new QFilter("id", QCP.in, entry.getValue())})) {
                memberNumbers.add(member.getString("number"));
            }
            // A view whose ids match no member still gets an empty set. Example: {7: {11, 12}},
            // with members 11 numbered A and 12 numbered B, gives {7: {A, B}}.
            numbers.put(entry.getKey(), memberNumbers);
        }
        return numbers;
    }

    public Long getOneBaseViewId(Long mainModelId, String viewNumber) {
        return null;
    }
}
