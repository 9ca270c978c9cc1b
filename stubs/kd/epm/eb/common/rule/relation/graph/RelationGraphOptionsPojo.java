// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph;

import java.util.List;

public class RelationGraphOptionsPojo {

    public RelationGraphOptionsPojo() {
    }

    public void setDefaultNodeBorderWidthInteger(int value) {
    }

    public void setAllowSwitchLineShapeBoolean(boolean flag) {
    }

    public void setAllowSwitchJunctionPointBoolean(boolean flag) {
    }

    public void setDefaultNodeShapeInteger(int value) {
    }

    public void setMoveToCenterWhenResizeBoolean(boolean flag) {
    }

    public void setDefaultLineShapeInteger(int value) {
    }

    public void setDefaultJunctionPointString(String string) {
    }

    public void setDefaultExpandHolderPositionString(String string) {
    }

    public void setAllowShowMiniViewBoolean(boolean flag) {
    }

    public void setAllowShowMiniNameFilterBoolean(boolean flag) {
    }

    public void setDefaultShowLineLabelBoolean(boolean flag) {
    }

    public void setDisableZoomBoolean(boolean flag) {
    }

    public void setRelationGraphOptionsLayoutsPojoList(List relationGraphOptionsLayoutsPojoList) {
    }

    public void setRelationGraphOptionsDefaultLineMarkerPojo(RelationGraphOptionsDefaultLineMarkerPojo relationGraphOptionsDefaultLineMarkerPojo) {
    }
}
