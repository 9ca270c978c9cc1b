// Stand-in, not the real class: only what this project calls; a member permission cache of a model where no member
// permission is set up: the user may write every member of a dimension (those of the model cache) and no member is
// barred.
package kd.epm.eb.common.permission;

import java.util.LinkedHashSet;
import java.util.Set;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;

public class MemberPermCacheServiceHelper {

    public static IMemberPermCache build(Long moreModelId, String[] dimNumbers) {
        return build(null, moreModelId, null, dimNumbers);
    }

    public static IMemberPermCache build(Object userId, Object modelId, Object busModelId, Object dimNumbers) {
        return new IMemberPermCache() {

            @Override
            public Set<String> getNopermMems(Object number, Long viewId) {
                return new LinkedHashSet<>();
            }

            @Override
            public Set<String> getNopermMems(Object number, long viewId) {
                return new LinkedHashSet<>();
            }

            @Override
            public boolean hasWritePerm(String dimNum, String memberNum, Long viewId) {
                return true;
            }

            @Override
            public Set<String> getWritePermMems(Object number, long viewId) {
                Set<String> members = new LinkedHashSet<>();
                Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(number);
                if (dimension != null) {
                    dimension.getAllMembers().forEach(m -> members.add(m.getNumber()));
                }
                return members;
            }
        };
    }
}
