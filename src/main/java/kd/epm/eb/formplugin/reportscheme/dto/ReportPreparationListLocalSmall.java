/*
 * Holds the entity ids currently in view and a total row count, which starts at 0.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

import java.util.HashSet;
import java.util.Set;

public class ReportPreparationListLocalSmall {

    private Set<Long> currentLeftEntityIds;

    private int totalRowCount;

    public ReportPreparationListLocalSmall() {
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    /**
     * Overload resolution picks this method when the argument's static type is HashSet; a
     * Set-typed argument goes to the other overload.
     */
    public void setCurrentLeftEntityIds(HashSet hashSet) {
        this.currentLeftEntityIds = hashSet;
    }

    public Set<Long> getCurrentLeftEntityIds() {
        return currentLeftEntityIds;
    }

    public void setCurrentLeftEntityIds(Set filterEntityIds) {
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }
}
