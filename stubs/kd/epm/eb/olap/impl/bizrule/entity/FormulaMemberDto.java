// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.bizrule.entity;

public class FormulaMemberDto {

    public Object getName() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getShowNumber() {
        return null;
    }

    public Long getViewId() {
        return null;
    }

    public String getDimNumber() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public Object getVariable() {
        return null;
    }
}
