// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

public class SelectionPojo {

    private Integer clientHeightInteger;
    private Integer actualTopInteger;
    private Integer actualLeftInteger;

    public Integer getClientHeightInteger() {
        return clientHeightInteger;
    }

    public Integer getActualTopInteger() {
        return actualTopInteger;
    }

    public Integer getActualLeftInteger() {
        return actualLeftInteger;
    }
}
