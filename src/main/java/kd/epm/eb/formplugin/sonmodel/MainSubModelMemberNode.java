/*
 * A tree node for a main-model member. It holds the member's id, number and long number, plus a
 * list of child detail members that callers fill through addDetailMember. The node has no link
 * back to its parent.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A member of a main model with the detail members found below it (by long number).
 */
public class MainSubModelMemberNode {

    private Long id;
    private String number;
    private String longNumber;
    /**
     * The list is final and getDetailMembers returns it directly, so changes made through the
     * getter change this node.
     */
    private final List<MainSubModelMemberNode> detailMembers = new ArrayList<>(16);

    public MainSubModelMemberNode() {
    }

    public MainSubModelMemberNode(Long id, String number, String longNumber) {
        this.id = id;
        this.number = number;
        this.longNumber = longNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public List<MainSubModelMemberNode> getDetailMembers() {
        return detailMembers;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLongNumber(String memberLongNumber) {
        this.longNumber = memberLongNumber;
    }

    /**
     * No duplicate check is made, so adding the same node twice lists it twice.
     */
    public void addDetailMember(MainSubModelMemberNode memberNode) {
        detailMembers.add(memberNode);
    }
}
