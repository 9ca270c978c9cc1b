package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.Set;

import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * description: 实体数据权限辅助类
 */
public class EntityDimPermHelper {


    /**
     * 获取权限组织Id集合
     * @param modelId       当前模型
     * @param busModelId    业务模型
     * @param entityViewId  当前视图
     * @return 权限组织Id集合 返回null 代表无设置操作权限 即所有数据都有权限
     */
    public Set<Long> getHasPermOrgIdSet(Long modelId, Long busModelId, Long entityViewId) {
        // Asks for READ permission on the "Entity" dimension. The doc comment says a null result
        // means no permission is configured, and callers treat null as unrestricted, not as empty.
        return EpmThreadLocalUtils.getPermMembIds("Entity", modelId, busModelId, entityViewId, DimMembPermType.READ, true);
    }
}
