// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class Dimension extends BaseCache {

    public static Dimension DISABLE_DIMS;

    public Dimension() {
    }

    public Long getId() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public boolean isPreset() {
        return false;
    }

    public String getName() {
        return null;
    }

    public List<Member> getLeafMembers() {
        return null;
    }

    public String getNoneNumber() {
        return null;
    }

    public String getMemberModel() {
        return null;
    }

    public int getSeq() {
        return 0;
    }

    public String getDimNum() {
        return null;
    }

    public List<Long> getViewList() {
        return null;
    }

    public String getShortNumber() {
        return null;
    }

    public List<Member> getAllMembers() {
        return null;
    }

    public List<Member> getAllMembersByDataSetId(Object datasetId) {
        return null;
    }

    public List<Member> getAllMembersByAllView() {
        return null;
    }

    public List<Member> getMembers(List memberIds, Long viewId) {
        return null;
    }

    public String getFieldMapped() {
        return null;
    }

    public void setId(Object longValue) {
    }

    public void setNumber(Object string) {
    }

    public void setName(Object string) {
    }

    public void setShortNumber(Object string) {
    }

    public void setSeq(Object integer) {
    }

    public void setPreset(Object booleanValue) {
    }

    public void setMemberModel(Object string) {
    }

    public Object getMemberId(Long orgViewId, List orgList) {
        return null;
    }

    public Object getMemberId(List accountNumbers) {
        return null;
    }

    public List<Member> getAllMembers(Object viewId) {
        return null;
    }

    public Member getStructOfMember(Object memberId) {
        return null;
    }

    public List<Member> getLeafMembers(Set value) {
        return null;
    }

    public View getView(Object object) {
        return null;
    }

    public Object hasCustomProperty() {
        return null;
    }

    public List<Member> getMemberByNumbers(Long viewId, List memberNums) {
        return null;
    }

    public Member getMember(Object object, Object dimensionMemberRememberId) {
        return null;
    }

    public List<Member> getMember(Object viewId, java.util.Collection memberIds) {
        return null;
    }

    public List<Member> getMembers(Set ids, Long viewId) {
        return null;
    }

    public Member getMember(Object object) {
        return null;
    }

    public Long getDefaultViewId() {
        return null;
    }

    public Set<String> getLeaf(Object _filters) {
        return null;
    }

    public static boolean hasDisable(String memberModel) {
        return false;
    }

    public Object getMemberTable() {
        return null;
    }

    public static boolean hasSimpleName(String treeModelType) {
        return false;
    }

    public Map<String, Member> getAllMemberMap() {
        return null;
    }

    public boolean contains(String dimensionNumber) {
        return false;
    }

    public Object getMember(Long... viewIds) {
        return null;
    }
}
