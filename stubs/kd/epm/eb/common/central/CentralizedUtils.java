// Stand-in, not the real class: only what this project calls; mbgRangeString gives the members of a dimension that a range
// string names (member numbers joined by ",", as CentralizedServiceImpl.saveContral writes them) from the model cache, or
// else the dimension's property values (eb_custompropertyvalue) of those numbers, as property members.
package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Member;

public class CentralizedUtils {

    public static List<Member> mbgRangeString(IModelCacheHelper iModelCacheHelper, Object number, Object bizModelId, String range) {
        List<Member> members = new ArrayList<>();
        for (String memberNumber : range == null || range.isEmpty() ? new String[0] : range.split(",")) {
            Member member = Member.loadFormCache(iModelCacheHelper.getMember(number, null, memberNumber));
            if (member == null) { // else a value of a property of the model's dimension, a property member
                member = kd.bos.runner.Store.find("eb_custompropertyvalue", new QFilter[] {new QFilter("number", "=", memberNumber),
                        new QFilter("property.dimension.number", "=", number), new QFilter("property.model.id", "=", iModelCacheHelper.getModelobj().getId())}, null, 1)
                        .stream().map(v -> new Member(v.getLong("id"), v.getString("name"), v.getString("number"), true)).findFirst().orElse(null);
            }
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }
}
