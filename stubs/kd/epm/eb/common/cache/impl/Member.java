// Stand-in, not the real class: a member of a dimension of the stand-in model cache (loaded by Model.of from the
// runner's store), with its parent, children, long number, level, disable flag, (a metric's) data type and aggregation sign (aggoprt: AggOprtEnum's sign; it aggregates unless none or SKIP); other members keep plain defaults.
package kd.epm.eb.common.cache.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;

public class Member extends BaseCache {

    Member parent;
    final List<Member> children = new java.util.ArrayList<>();
    Dimension dimension;
    String longNumber;
    int level;
    boolean disable;
    Long datasetId;
    String datatype;
    String aggType;

    public Member() {
    }

    public String getNumber() {
        return number;
    }

    public Member getParent() {
        return parent;
    }

    public String getParentNumber() {
        return parent == null ? null : parent.number;
    }

    public List<Member> getChildren() {
        return children;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Member> getChildrenNotWithCosmic(boolean flag) {
        return children;
    }

    public int disableToInt() {
        return disable ? 1 : 0;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public static Object of(List members, boolean flag) {
        return null;
    }

    public static Object of(DynamicObject rollBudget, List children) {
        return null;
    }

    public int getLevel() {
        return level;
    }

    public boolean isEnable() {
        return !disable;
    }

    public boolean isDisable() {
        return disable;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public static Object of(DynamicObject parent, Set children) {
        return null;
    }

    public void setSeq(Object sequence) {
        seq = sequence instanceof Number ? ((Number) sequence).intValue() : 0;
    }

    public void setAggType(Object aggregationType) {
        aggType = aggregationType == null ? null : aggregationType.toString();
    }

    public void setHasAgg(Boolean hasAgg) {
    }

    public List<Member> getAllMembers() {
        List<Member> all = new java.util.ArrayList<>();
        iterate(all::add);
        return all;
    }

    public int getSeq() {
        return seq;
    }

    public Long getParentId() {
        return parent == null ? 0L : parent.id;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public List<Member> getLeaf() {
        List<Member> leaves = new java.util.ArrayList<>();
        iterate(m -> {
            if (m.isLeaf()) {
                leaves.add(m);
            }
        });
        return leaves;
    }

    public Object getUse() {
        return null;
    }

    public boolean hasAgg() {
        return aggType != null && !aggType.isEmpty() && !aggType.equals(kd.epm.eb.common.enums.AggOprtEnum.SKIP.getSign());
    }

    public Object getAggType() {
        return aggType;
    }

    public String getSimpleName() {
        return null;
    }

    public String getShowNumber() {
        return number;
    }

    public String getDatatype() {
        return datatype;
    }

    public List<Member> getChildrenNotWithCosmic() {
        return children;
    }

    public void iterate(Consumer<Member> consumer) {
        consumer.accept(this);
        children.forEach(c -> c.iterate(consumer));
    }

    public String getSource() {
        return null;
    }

    public void setNumber(Object memberNumber) {
        number = memberNumber == null ? null : memberNumber.toString();
    }

    public void setName(String memberName) {
        name = memberName;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public String getLongName(Object parentsByOrder) {
        return null;
    }

    public List<Member> getChildren(boolean flag) {
        return children;
    }

    public boolean isAnalyzeMember() {
        return false;
    }

    public Map<String, String> getProperties() {
        return null;
    }

    public Object getAuditTrailUse() {
        return null;
    }

    public Long getRefViewId() {
        return null;
    }

    public void setId(Object memberId) {
        id = memberId instanceof Number ? ((Number) memberId).longValue() : null;
    }

    public void setLongNumber(String memberLongNumber) {
        longNumber = memberLongNumber;
    }

    public List<Member> getChildrenBySort() {
        return children;
    }

    @Override
    public Object clone() {
        Member copy = new Member();
        copy.id = id;
        copy.number = number;
        copy.name = name;
        copy.seq = seq;
        copy.parent = parent;
        copy.children.addAll(children);
        copy.dimension = dimension;
        copy.longNumber = longNumber;
        copy.level = level;
        copy.disable = disable;
        return copy;
    }
}
