package kd.epm.eb.formplugin.applybill.fileImport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Member;

/**
 * One row of the statistics export: the member of the statistics dimension, the members of the row
 * dimensions (rows), the other values (others) and the rows summed into it (children). Its level
 * is its member's level; a row without a member is at level 0.
 */
public class StatisticRow {

    private Member member;

    /**
     * rows and others stay null until set, and the getters hand back the maps as stored.
     */
    private Map<String, String> rows;

    private Map<String, String> others;

    /**
     * Never null. Children are added through the list that getChildren returns.
     */
    private final List<StatisticRow> children = new ArrayList<>(2);

    public StatisticRow() {
    }

    public Map<String, String> getOthers() {
        return others;
    }

    public int getLevel() {
        return member == null ? 0 : member.getLevel();
    }

    public Map<String, String> getRows() {
        return rows;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public void setRows(Map<String, String> rows) {
        this.rows = rows;
    }

    public void setOthers(Map<String, String> others) {
        this.others = others;
    }

    public List<StatisticRow> getChildren() {
        return children;
    }
}
