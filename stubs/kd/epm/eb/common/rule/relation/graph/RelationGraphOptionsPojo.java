// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.graph;

import java.util.List;

public class RelationGraphOptionsPojo {

    private Integer defaultNodeBorderWidthInteger;
    private boolean allowSwitchLineShapeBoolean;
    private boolean allowSwitchJunctionPointBoolean;
    private Integer defaultNodeShapeInteger;
    private boolean moveToCenterWhenResizeBoolean;
    private Integer defaultLineShapeInteger;
    private String defaultJunctionPointString;
    private String defaultExpandHolderPositionString;
    private boolean allowShowMiniViewBoolean;
    private boolean allowShowMiniNameFilterBoolean;
    private boolean defaultShowLineLabelBoolean;
    private boolean disableZoomBoolean;
    private List relationGraphOptionsLayoutsPojoList;
    private RelationGraphOptionsDefaultLineMarkerPojo relationGraphOptionsDefaultLineMarkerPojo;

    public RelationGraphOptionsPojo() {
    }

    public RelationGraphOptionsPojo setDefaultNodeBorderWidthInteger(Integer value) {
        this.defaultNodeBorderWidthInteger = value;
        return this;
    }

    public RelationGraphOptionsPojo setAllowSwitchLineShapeBoolean(boolean allowSwitchLineShapeBoolean) {
        this.allowSwitchLineShapeBoolean = allowSwitchLineShapeBoolean;
        return this;
    }

    public RelationGraphOptionsPojo setAllowSwitchJunctionPointBoolean(boolean allowSwitchJunctionPointBoolean) {
        this.allowSwitchJunctionPointBoolean = allowSwitchJunctionPointBoolean;
        return this;
    }

    public RelationGraphOptionsPojo setDefaultNodeShapeInteger(Integer value) {
        this.defaultNodeShapeInteger = value;
        return this;
    }

    public RelationGraphOptionsPojo setMoveToCenterWhenResizeBoolean(boolean moveToCenterWhenResizeBoolean) {
        this.moveToCenterWhenResizeBoolean = moveToCenterWhenResizeBoolean;
        return this;
    }

    public RelationGraphOptionsPojo setDefaultLineShapeInteger(Integer value) {
        this.defaultLineShapeInteger = value;
        return this;
    }

    public RelationGraphOptionsPojo setDefaultJunctionPointString(String defaultJunctionPointString) {
        this.defaultJunctionPointString = defaultJunctionPointString;
        return this;
    }

    public RelationGraphOptionsPojo setDefaultExpandHolderPositionString(String defaultExpandHolderPositionString) {
        this.defaultExpandHolderPositionString = defaultExpandHolderPositionString;
        return this;
    }

    public RelationGraphOptionsPojo setAllowShowMiniViewBoolean(boolean allowShowMiniViewBoolean) {
        this.allowShowMiniViewBoolean = allowShowMiniViewBoolean;
        return this;
    }

    public RelationGraphOptionsPojo setAllowShowMiniNameFilterBoolean(boolean allowShowMiniNameFilterBoolean) {
        this.allowShowMiniNameFilterBoolean = allowShowMiniNameFilterBoolean;
        return this;
    }

    public RelationGraphOptionsPojo setDefaultShowLineLabelBoolean(boolean defaultShowLineLabelBoolean) {
        this.defaultShowLineLabelBoolean = defaultShowLineLabelBoolean;
        return this;
    }

    public RelationGraphOptionsPojo setDisableZoomBoolean(boolean disableZoomBoolean) {
        this.disableZoomBoolean = disableZoomBoolean;
        return this;
    }

    public RelationGraphOptionsPojo setRelationGraphOptionsLayoutsPojoList(List relationGraphOptionsLayoutsPojoList) {
        this.relationGraphOptionsLayoutsPojoList = relationGraphOptionsLayoutsPojoList;
        return this;
    }

    public RelationGraphOptionsPojo setRelationGraphOptionsDefaultLineMarkerPojo(RelationGraphOptionsDefaultLineMarkerPojo relationGraphOptionsDefaultLineMarkerPojo) {
        this.relationGraphOptionsDefaultLineMarkerPojo = relationGraphOptionsDefaultLineMarkerPojo;
        return this;
    }
    public Integer getDefaultNodeBorderWidthInteger() {
        return defaultNodeBorderWidthInteger;
    }

    public boolean getAllowSwitchLineShapeBoolean() {
        return allowSwitchLineShapeBoolean;
    }

    public boolean getAllowSwitchJunctionPointBoolean() {
        return allowSwitchJunctionPointBoolean;
    }

    public Integer getDefaultNodeShapeInteger() {
        return defaultNodeShapeInteger;
    }

    public boolean getMoveToCenterWhenResizeBoolean() {
        return moveToCenterWhenResizeBoolean;
    }

    public Integer getDefaultLineShapeInteger() {
        return defaultLineShapeInteger;
    }

    public String getDefaultJunctionPointString() {
        return defaultJunctionPointString;
    }

    public String getDefaultExpandHolderPositionString() {
        return defaultExpandHolderPositionString;
    }

    public boolean getAllowShowMiniViewBoolean() {
        return allowShowMiniViewBoolean;
    }

    public boolean getAllowShowMiniNameFilterBoolean() {
        return allowShowMiniNameFilterBoolean;
    }

    public boolean getDefaultShowLineLabelBoolean() {
        return defaultShowLineLabelBoolean;
    }

    public boolean getDisableZoomBoolean() {
        return disableZoomBoolean;
    }

    public List getRelationGraphOptionsLayoutsPojoList() {
        return relationGraphOptionsLayoutsPojoList;
    }

    public RelationGraphOptionsDefaultLineMarkerPojo getRelationGraphOptionsDefaultLineMarkerPojo() {
        return relationGraphOptionsDefaultLineMarkerPojo;
    }

}
