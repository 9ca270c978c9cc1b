package kd.epm.eb.formplugin.reportscheme.dto;

import java.util.HashSet;
import java.util.Set;

public class ReportPreparationListLocalSmall {

    public ReportPreparationListLocalSmall() {
    }

    public int getTotalRowCount() {
        return 0;
    }

    public void setCurrentLeftEntityIds(HashSet hashSet) {
    }

    public Set<Long> getCurrentLeftEntityIds() {
        return null;
    }

    public void setCurrentLeftEntityIds(Set filterEntityIds) {
    }

    public void setTotalRowCount(int totalRowCount) {
    }
}
