// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.graph;

public class RelationGraphOptionsLayoutsPojo {

    private String layoutLabelString;
    private String layoutNameString;
    private String layoutClassNameString;
    private String fromString;
    private Integer minPerWidthInteger;
    private Integer maxPerWidthInteger;
    private Integer minPerHeightInteger;
    private Integer maxPerHeightInteger;

    public RelationGraphOptionsLayoutsPojo() {
    }

    public RelationGraphOptionsLayoutsPojo setLayoutLabelString(String layoutLabelString) {
        this.layoutLabelString = layoutLabelString;
        return this;
    }

    public RelationGraphOptionsLayoutsPojo setLayoutNameString(String layoutNameString) {
        this.layoutNameString = layoutNameString;
        return this;
    }

    public RelationGraphOptionsLayoutsPojo setLayoutClassNameString(String layoutClassNameString) {
        this.layoutClassNameString = layoutClassNameString;
        return this;
    }

    public RelationGraphOptionsLayoutsPojo setFromString(String fromString) {
        this.fromString = fromString;
        return this;
    }

    public RelationGraphOptionsLayoutsPojo setMinPerWidthInteger(Integer value) {
        this.minPerWidthInteger = value;
        return this;
    }

    public RelationGraphOptionsLayoutsPojo setMaxPerWidthInteger(Integer value) {
        this.maxPerWidthInteger = value;
        return this;
    }

    public RelationGraphOptionsLayoutsPojo setMinPerHeightInteger(Integer value) {
        this.minPerHeightInteger = value;
        return this;
    }

    public RelationGraphOptionsLayoutsPojo setMaxPerHeightInteger(Integer value) {
        this.maxPerHeightInteger = value;
        return this;
    }
    public String getLayoutLabelString() {
        return layoutLabelString;
    }

    public String getLayoutNameString() {
        return layoutNameString;
    }

    public String getLayoutClassNameString() {
        return layoutClassNameString;
    }

    public String getFromString() {
        return fromString;
    }

    public Integer getMinPerWidthInteger() {
        return minPerWidthInteger;
    }

    public Integer getMaxPerWidthInteger() {
        return maxPerWidthInteger;
    }

    public Integer getMinPerHeightInteger() {
        return minPerHeightInteger;
    }

    public Integer getMaxPerHeightInteger() {
        return maxPerHeightInteger;
    }

}
