// Stand-in, not the real class: only what this project calls. The data set of a member combination is its account's;
// a log records the step it was decomposed by (dimnumber); the steps left for a combination are its dimensions whose
// member still has members below it; the previous step is the one before in the task's list.
package kd.epm.eb.common.decompose;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.DecDimension;

public class DecDimensionUtil {

    public static Long getDatasetId(IModelCacheHelper modelCache, Map memberMap) {
        Object account = memberMap == null ? null : memberMap.get("Account");
        Member member = account == null ? null : modelCache.getMember("Account", null, account);
        return member == null ? null : member.getDatasetId();
    }

    public static List<DecDimension> getDecDimensionListFromSrc(IModelCacheHelper modelCacheContext, String srcdimensionjson, String viewJson, DynamicObject scheme) {
        List<DecDimension> list = new ArrayList<>();
        Map<String, Object> members = JSON.parseObject(srcdimensionjson);
        Map<String, Object> views = viewJson == null || viewJson.isEmpty() ? new java.util.HashMap<>() : JSON.parseObject(viewJson);
        if (members != null) {
            members.forEach((dim, number) -> {
                Object view = views.get(dim);
                Member member = modelCacheContext.getMember(dim, view == null ? null : Long.valueOf(view.toString()), number);
                if (member != null && !member.isLeaf()) {
                    DecDimension decDimension = new DecDimension();
                    decDimension.setDimNumber(dim);
                    decDimension.setDimMember(String.valueOf(number));
                    list.add(decDimension);
                }
            });
        }
        return list;
    }

    public static void setDecDimension(DynamicObject log, DecDimension thisDecDimension) {
        log.set("dimnumber", thisDecDimension == null ? null : thisDecDimension.getDimNumber());
    }

    public static String setThisDecDimension(String newDecdimensionjson, DecDimension thisDecDimension) {
        List<DecDimension> list = JSON.parseArray(newDecdimensionjson, DecDimension.class);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getDimNumber().equals(thisDecDimension.getDimNumber())) {
                list.set(i, thisDecDimension);
            }
        }
        return JSON.toJSONString(list);
    }

    public static DecDimension getPreviousDecDimen(DecDimension thisDecDimension, List decDimensions) {
        for (int i = 1; i < decDimensions.size(); i++) {
            if (((DecDimension) decDimensions.get(i)).getDimNumber().equals(thisDecDimension.getDimNumber())) {
                return (DecDimension) decDimensions.get(i - 1);
            }
        }
        return null;
    }
}
