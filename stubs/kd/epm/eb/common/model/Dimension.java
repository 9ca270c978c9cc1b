// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.model;

import java.util.ArrayList;
import java.util.List;

public class Dimension {

    public Dimension() {
    }

    public Dimension(Object value, Object chineseName, Object number) {
    }

    public List<Member> getMembers() {
        return null;
    }

    public Long getId() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public static Dimension loadFromDynamicobject(Object dim) {
        return null;
    }

    public void setModelId(Long modelId) {
    }

    public Object getShortNumber() {
        return null;
    }

    public String getMemberModel() {
        return null;
    }

    public String getName() {
        return null;
    }

    public void setName(String string) {
    }

    public Long getViewId() {
        return null;
    }

    public void setMembers(List members) {
    }

    public void setMembers(ArrayList arrayList) {
    }

    public void setMemberModel(Object string) {
    }

    public static Dimension loadFormCache(Object dimension) {
        return null;
    }

    public void clearMember() {
    }

    public void add(Object m) {
    }

    public String getFieldMapped() {
        return null;
    }

    public void setNumber(Object dimNumber) {
    }

    public Object setViewId(Long viewByBusModelAndDimNumber) {
        return null;
    }

    public int getSeq() {
        return 0;
    }
}
