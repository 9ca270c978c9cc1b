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

    public FormulaMemberDto setId(Long p0) {
        this.id = p0;
        return this;
    }

    public FormulaMemberDto setNumber(String p0) {
        this.number = p0;
        return this;
    }

    public FormulaMemberDto setLongNumber(String p0) {
        this.longNumber = p0;
        return this;
    }

    public FormulaMemberDto setName(String p0) {
        this.name = p0;
        return this;
    }

    public FormulaMemberDto setDimNumber(String p0) {
        this.dimNumber = p0;
        return this;
    }

    public FormulaMemberDto setDimShortNumber(String p0) {
        this.dimShortNumber = p0;
        return this;
    }

    public FormulaMemberDto setViewId(Long p0) {
        this.viewId = p0;
        return this;
    }

    public FormulaMemberDto setViewNumber(String p0) {
        this.viewNumber = p0;
        return this;
    }

    public FormulaMemberDto setVariable(boolean p0) {
        this.variable = p0;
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
