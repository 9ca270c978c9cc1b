// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;

public class Member extends BaseCache {

    public Member() {
    }

    public String getNumber() {
        return null;
    }

    public String getParentNumber() {
        return null;
    }

    public List<Member> getChildren() {
        return null;
    }

    public Long getId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public List<Member> getChildrenNotWithCosmic(boolean flag) {
        return null;
    }

    public int disableToInt() {
        return 0;
    }

    public boolean isLeaf() {
        return false;
    }

    public static Object of(List list, boolean flag) {
        return null;
    }

    public static Object of(DynamicObject rollBudget, List children) {
        return null;
    }

    public int getLevel() {
        return 0;
    }

    public boolean isEnable() {
        return false;
    }

    public boolean isDisable() {
        return false;
    }

    public String getLongNumber() {
        return null;
    }

    public static Object of(DynamicObject parent, Set children) {
        return null;
    }

    public void setSeq(Object object) {
    }

    public void setAggType(Object object) {
    }

    public void setHasAgg(Boolean booleanValue) {
    }

    public List<Member> getAllMembers() {
        return null;
    }

    public int getSeq() {
        return 0;
    }

    public Long getParentId() {
        return null;
    }

    public Dimension getDimension() {
        return null;
    }

    public Long getDatasetId() {
        return null;
    }

    public List<Member> getLeaf() {
        return null;
    }

    public Object getUse() {
        return null;
    }

    public boolean hasAgg() {
        return false;
    }

    public Object getAggType() {
        return null;
    }

    public String getSimpleName() {
        return null;
    }

    public String getShowNumber() {
        return null;
    }

    public String getDatatype() {
        return null;
    }

    public List<Member> getChildrenNotWithCosmic() {
        return null;
    }

    public void iterate(Consumer<Member> consumer) {

    }

    public String getSource() {
        return null;
    }

    public void setNumber(Object string) {
    }

    public void setName(String string) {
    }

    public void setDimension(Dimension dimension) {
    }

    public String getLongName(Object parentsByOrder) {
        return null;
    }

    public List<Member> getChildren(boolean flag) {
        return null;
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

    public void setId(Object longValue) {
    }

    public void setLongNumber(String string) {
    }

    public List<Member> getChildrenBySort() {
        return null;
    }

    @Override
    public Object clone() {
        return null;
    }
}
