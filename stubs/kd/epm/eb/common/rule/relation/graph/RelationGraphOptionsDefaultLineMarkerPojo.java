// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph;

public class RelationGraphOptionsDefaultLineMarkerPojo {

    public RelationGraphOptionsDefaultLineMarkerPojo() {
    }

    public void setMarkerWidthInteger(int value) {
    }

    public void setMarkerHeightInteger(int value) {
    }

    public void setRefXaxisInteger(int value) {
    }

    public void setRefYaxisInteger(int value) {
    }

    public void setDataString(String string) {
    }
}
