package kd.epm.eb.formplugin.sonmodel;

import java.util.List;

public class MainSubModelMemberNode {

    public MainSubModelMemberNode() {
    }

    public MainSubModelMemberNode(Object id, Object number, Object longNumber) {
    }

    public String getLongNumber() {
        return null;
    }

    public List<MainSubModelMemberNode> getDetailMembers() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public void setId(Object id) {
    }

    public void setNumber(String number) {
    }

    public void setLongNumber(String memberLongNumber) {
    }

    public void addDetailMember(MainSubModelMemberNode memberNode) {
    }
}
