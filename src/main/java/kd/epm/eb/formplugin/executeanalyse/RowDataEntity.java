/*
 * Plain mutable bean with no logic of its own. The constructor sets nothing, so the map and every
 * amount stay null until a setter fills them, and readers must handle null amounts.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One row of the budget summary in RelQueryExecuteRecordPlugin: the member of each dimension and
 * the budget, occupied, executed, initial actual and budget-occupied amounts.
 */
public class RowDataEntity {

    private Map<String, String> dimMemberValueMap;
    private BigDecimal budget;
    private BigDecimal occupy;
    private BigDecimal execute;
    private BigDecimal initActual;
    private BigDecimal budOccupy;

    public RowDataEntity() {
    }

    /**
     * Returns the stored map itself, so a caller that edits it changes this row.
     */
    public Map<String, String> getDimMemberValueMap() {
        return dimMemberValueMap;
    }

    /**
     * Keeps the caller's map, not a copy, so later changes to that map show through this row.
     */
    public void setDimMemberValueMap(Map<String, String> dimMemberValueMap) {
        this.dimMemberValueMap = dimMemberValueMap;
    }

    public BigDecimal getBudget() {
        return budget;
    }

    public void setBudget(BigDecimal budget) {
        this.budget = budget;
    }

    public BigDecimal getOccupy() {
        return occupy;
    }

    public void setOccupy(BigDecimal occupy) {
        this.occupy = occupy;
    }

    public BigDecimal getExecute() {
        return execute;
    }

    public void setExecute(BigDecimal execute) {
        this.execute = execute;
    }

    public BigDecimal getInitActual() {
        return initActual;
    }

    public void setInitActual(BigDecimal initActual) {
        this.initActual = initActual;
    }

    public BigDecimal getBudOccupy() {
        return budOccupy;
    }

    public void setBudOccupy(BigDecimal budOccupy) {
        this.budOccupy = budOccupy;
    }
}
