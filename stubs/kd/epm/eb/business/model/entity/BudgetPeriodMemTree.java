// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.model.entity;

import java.util.List;

public class BudgetPeriodMemTree {

    public BudgetPeriodMemTree() {
    }

    public BudgetPeriodMemTree(Object modelObj, Object dimensionObj) {
    }

    public void setNumber(Object number) {
    }

    public void setLongnumber(Object longnumber) {
    }

    public void initYearTree(int startYear, int endyear, int srartMonth) {
    }

    public List<AbstractDimensionMemTree> getChildren() {
        return null;
    }

    public void initPeriodTree(int value, boolean flag, boolean flag2, boolean flag3) {
    }
}
