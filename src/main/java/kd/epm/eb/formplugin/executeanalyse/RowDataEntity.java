package kd.epm.eb.formplugin.executeanalyse;

import java.math.BigDecimal;
import java.util.Map;

public class RowDataEntity {

    public RowDataEntity() {
    }

    public Map<String, String> getDimMemberValueMap() {
        return null;
    }

    public Object getBudget() {
        return null;
    }

    public Object getOccupy() {
        return null;
    }

    public Object getExecute() {
        return null;
    }

    public Object getInitActual() {
        return null;
    }

    public Object getBudOccupy() {
        return null;
    }

    public void setDimMemberValueMap(Map baseSrcMemberMap) {
    }

    public void setOccupy(BigDecimal bigDecimal) {
    }

    public void setExecute(BigDecimal bigDecimal) {
    }

    public void setInitActual(BigDecimal bigDecimal) {
    }

    public void setBudOccupy(BigDecimal bigDecimal) {
    }

    public void setBudget(Object object) {
    }
}
