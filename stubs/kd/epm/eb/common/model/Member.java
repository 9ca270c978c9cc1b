// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.model;

public class Member {

    public Member(Object id, Object object, Object number) {
    }

    public Member() {
    }

    public Member(Object longValue, Object string, Object string2, Object object) {
    }

    public Member(Object longValue) {
    }

    public Long getId() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public void setId(Object longValue) {
    }

    public int getRange() {
        return 0;
    }

    public String getName() {
        return null;
    }

    public kd.epm.eb.common.cache.impl.Dimension getDimension() {
        return null;
    }

    public void setLeaf(Object booleanValue) {
    }

    public boolean isLeaf() {
        return false;
    }

    public static Member loadFormCache(Object rootMember) {
        return null;
    }

    public boolean isExclude() {
        return false;
    }

    public void setLevel(int length) {
    }

    public void setRange(Object scope) {
    }

    public void setExclude(Object booleanValue) {
    }

    public void setNumber(Object number) {
    }

    public String getLongNumber() {
        return null;
    }

    public void setDimension(Object object) {
    }

    public boolean isProperty() {
        return false;
    }

    public void setName(Object string) {
    }

    public int getLevel() {
        return 0;
    }

    public static Member loadFromDynamicObject(Object dynamicObject) {
        return null;
    }

    public void setLongNumber(Object string) {
    }

    public Object getViewId() {
        return null;
    }

    public Object getType() {
        return null;
    }
}
