// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class RuleInfluenceRowPojo {

    private String numberString;
    private String nameString;
    private String leafString;

    public RuleInfluenceRowPojo() {
    }

    public String getNumberString() {
        return numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public String getLeafString() {
        return leafString;
    }

    public RuleInfluenceRowPojo setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public RuleInfluenceRowPojo setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public RuleInfluenceRowPojo setLeafString(String object) {
        this.leafString = object;
        return this;
    }
}
