// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph;

public class RelationGraphOptionsDefaultLineMarkerPojo {

    public RelationGraphOptionsDefaultLineMarkerPojo() {
    }

    public RelationGraphOptionsDefaultLineMarkerPojo setMarkerWidthInteger(int value) {
        return this;
    }

    public RelationGraphOptionsDefaultLineMarkerPojo setMarkerHeightInteger(int value) {
        return this;
    }

    public RelationGraphOptionsDefaultLineMarkerPojo setRefXaxisInteger(int value) {
        return this;
    }

    public RelationGraphOptionsDefaultLineMarkerPojo setRefYaxisInteger(int value) {
        return this;
    }

    public RelationGraphOptionsDefaultLineMarkerPojo setDataString(String string) {
        return this;
    }
}
