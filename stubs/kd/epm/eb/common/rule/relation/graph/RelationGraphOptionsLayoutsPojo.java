// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph;

public class RelationGraphOptionsLayoutsPojo {

    public RelationGraphOptionsLayoutsPojo() {
    }

    public RelationGraphOptionsLayoutsPojo setLayoutLabelString(String string) {
        return this;
    }

    public RelationGraphOptionsLayoutsPojo setLayoutNameString(String string) {
        return this;
    }

    public RelationGraphOptionsLayoutsPojo setLayoutClassNameString(String string) {
        return this;
    }

    public RelationGraphOptionsLayoutsPojo setFromString(String string) {
        return this;
    }

    public RelationGraphOptionsLayoutsPojo setMinPerWidthInteger(int value) {
        return this;
    }

    public RelationGraphOptionsLayoutsPojo setMaxPerWidthInteger(int value) {
        return this;
    }

    public RelationGraphOptionsLayoutsPojo setMinPerHeightInteger(int value) {
        return this;
    }

    public RelationGraphOptionsLayoutsPojo setMaxPerHeightInteger(int value) {
        return this;
    }
}
