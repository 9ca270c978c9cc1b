// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.olap.impl.bizrule.entity;

public class FormulaMemberDto {

    private String name;
    private String number;
    private String showNumber;
    private Long viewId;
    private String dimNumber;
    private Long id;
    private boolean variable;
    private String longNumber;
    private String dimShortNumber;
    private String viewNumber;

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public Long getId() {
        return id;
    }

    public boolean getVariable() {
        return variable;
    }

    public FormulaMemberDto setId(Long id) {
        this.id = id;
        return this;
    }

    public FormulaMemberDto setNumber(String number) {
        this.number = number;
        return this;
    }

    public FormulaMemberDto setLongNumber(String longNumber) {
        this.longNumber = longNumber;
        return this;
    }

    public FormulaMemberDto setName(String name) {
        this.name = name;
        return this;
    }

    public FormulaMemberDto setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
        return this;
    }

    public FormulaMemberDto setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
        return this;
    }

    public FormulaMemberDto setViewId(Long viewId) {
        this.viewId = viewId;
        return this;
    }

    public FormulaMemberDto setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
        return this;
    }

    public FormulaMemberDto setVariable(boolean variable) {
        this.variable = variable;
        return this;
    }
    public String getLongNumber() {
        return longNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public String getViewNumber() {
        return viewNumber;
    }

}
