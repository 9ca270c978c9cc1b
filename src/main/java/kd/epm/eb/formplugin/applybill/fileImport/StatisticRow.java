package kd.epm.eb.formplugin.applybill.fileImport;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.impl.Member;

public class StatisticRow {

    public StatisticRow() {
    }

    public Map<String, String> getOthers() {
        return null;
    }

    public int getLevel() {
        return 0;
    }

    public Map<String, String> getRows() {
        return null;
    }

    public Member getMember() {
        return null;
    }

    public void setMember(Member parentMember) {
    }

    public void setRows(Map rows_parent) {
    }

    public void setOthers(Map otherMap_new) {
    }

    public List<StatisticRow> getChildren() {
        return null;
    }
}
