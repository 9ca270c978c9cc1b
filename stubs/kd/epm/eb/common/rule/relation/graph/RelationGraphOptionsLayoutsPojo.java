// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph;

public class RelationGraphOptionsLayoutsPojo {

    public RelationGraphOptionsLayoutsPojo() {
    }

    public void setLayoutLabelString(String string) {
    }

    public void setLayoutNameString(String string) {
    }

    public void setLayoutClassNameString(String string) {
    }

    public void setFromString(String string) {
    }

    public void setMinPerWidthInteger(int value) {
    }

    public void setMaxPerWidthInteger(int value) {
    }

    public void setMinPerHeightInteger(int value) {
    }

    public void setMaxPerHeightInteger(int value) {
    }
}
