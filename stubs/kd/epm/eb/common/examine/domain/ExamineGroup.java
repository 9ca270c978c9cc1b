// Stand-in, not the real class: only what this project calls, a plain data holder (id, number, name, business model and
// parent of an examine group); no member range (empty).
package kd.epm.eb.common.examine.domain;

import java.util.Map;

public class ExamineGroup implements java.io.Serializable {

    private Long id;
    private String number;
    private String name;
    private Object bizModelId;
    private Object parentId;

    public ExamineGroup() {
    }

    public ExamineGroup(Long id, String number, String name, Object bizModelId, Object parentId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.bizModelId = bizModelId;
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Map<String, java.util.List<kd.epm.eb.common.dao.formula.MemberCondition>> getDimMemberRangeInfo() {
        return new java.util.HashMap<>();
    }

    public Long getId() {
        return id;
    }

    public Map<String, java.util.Set<String>> getDimMemberRangeMap() {
        return new java.util.HashMap<>();
    }

    public Object getBizModelId() {
        return bizModelId;
    }

    public Object getParentId() {
        return parentId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExamineGroup && java.util.Objects.equals(id, ((ExamineGroup) o).id);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }
}
