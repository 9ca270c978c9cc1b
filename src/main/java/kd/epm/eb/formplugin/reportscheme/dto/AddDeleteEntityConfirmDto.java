/*
 * Serializable holder for an add or delete entity confirmation step. It carries a list of
 * template-entity records to unallocate, which starts empty, and a map from a Long id to a set of
 * Long ids for failed records.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;

public class AddDeleteEntityConfirmDto implements Serializable {

    private static final long serialVersionUID = -4632445502147462711L;

    /**
     * 需要取消分配的实体
     */
    private List<TemplateEntityDto> needUnAllocate = new ArrayList<>(10);

    /**
     * 当前失败的记录
     */
    private Map<Long, Set<Long>> failRecordMap;

    public List<TemplateEntityDto> getNeedUnAllocate() {
        return needUnAllocate;
    }

    public void setNeedUnAllocate(List<TemplateEntityDto> needUnAllocate) {
        this.needUnAllocate = needUnAllocate;
    }

    /**
     * Returns null until setFailRecordMap is called, so callers must check for null before reading
     * it.
     */
    public Map<Long, Set<Long>> getFailRecordMap() {
        return failRecordMap;
    }

    public void setFailRecordMap(Map<Long, Set<Long>> failRecordMap) {
        this.failRecordMap = failRecordMap;
    }
}
