// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph;

import java.util.List;

public class RelationGraphOptionsPojo {

    public RelationGraphOptionsPojo() {
    }

    public RelationGraphOptionsPojo setDefaultNodeBorderWidthInteger(int value) {
        return this;
    }

    public RelationGraphOptionsPojo setAllowSwitchLineShapeBoolean(boolean flag) {
        return this;
    }

    public RelationGraphOptionsPojo setAllowSwitchJunctionPointBoolean(boolean flag) {
        return this;
    }

    public RelationGraphOptionsPojo setDefaultNodeShapeInteger(int value) {
        return this;
    }

    public RelationGraphOptionsPojo setMoveToCenterWhenResizeBoolean(boolean flag) {
        return this;
    }

    public RelationGraphOptionsPojo setDefaultLineShapeInteger(int value) {
        return this;
    }

    public RelationGraphOptionsPojo setDefaultJunctionPointString(String string) {
        return this;
    }

    public RelationGraphOptionsPojo setDefaultExpandHolderPositionString(String string) {
        return this;
    }

    public RelationGraphOptionsPojo setAllowShowMiniViewBoolean(boolean flag) {
        return this;
    }

    public RelationGraphOptionsPojo setAllowShowMiniNameFilterBoolean(boolean flag) {
        return this;
    }

    public RelationGraphOptionsPojo setDefaultShowLineLabelBoolean(boolean flag) {
        return this;
    }

    public RelationGraphOptionsPojo setDisableZoomBoolean(boolean flag) {
        return this;
    }

    public RelationGraphOptionsPojo setRelationGraphOptionsLayoutsPojoList(List relationGraphOptionsLayoutsPojoList) {
        return this;
    }

    public RelationGraphOptionsPojo setRelationGraphOptionsDefaultLineMarkerPojo(RelationGraphOptionsDefaultLineMarkerPojo relationGraphOptionsDefaultLineMarkerPojo) {
        return this;
    }
}
