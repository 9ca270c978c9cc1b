// Stand-in, not the real class: only what this project calls; mbgRangeString gives the members of a dimension that a range
// string names (member numbers joined by ",", as CentralizedServiceImpl.saveContral writes them) from the model cache.
package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Member;

public class CentralizedUtils {

    public static List<Member> mbgRangeString(IModelCacheHelper iModelCacheHelper, Object number, Object object, String o) {
        List<Member> members = new ArrayList<>();
        for (String memberNumber : o == null || o.isEmpty() ? new String[0] : o.split(",")) {
            Member member = Member.loadFormCache(iModelCacheHelper.getMember(number, null, memberNumber));
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }
}
