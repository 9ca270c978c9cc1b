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

    public RelationGraphOptionsPojo setAllowSwitchLineShapeBoolean(boolean flag) {
        this.allowSwitchLineShapeBoolean = flag;
        return this;
    }

    public RelationGraphOptionsPojo setAllowSwitchJunctionPointBoolean(boolean flag) {
        this.allowSwitchJunctionPointBoolean = flag;
        return this;
    }

    public RelationGraphOptionsPojo setDefaultNodeShapeInteger(Integer value) {
        this.defaultNodeShapeInteger = value;
        return this;
    }

    public RelationGraphOptionsPojo setMoveToCenterWhenResizeBoolean(boolean flag) {
        this.moveToCenterWhenResizeBoolean = flag;
        return this;
    }

    public RelationGraphOptionsPojo setDefaultLineShapeInteger(Integer value) {
        this.defaultLineShapeInteger = value;
        return this;
    }

    public RelationGraphOptionsPojo setDefaultJunctionPointString(String string) {
        this.defaultJunctionPointString = string;
        return this;
    }

    public RelationGraphOptionsPojo setDefaultExpandHolderPositionString(String string) {
        this.defaultExpandHolderPositionString = string;
        return this;
    }

    public RelationGraphOptionsPojo setAllowShowMiniViewBoolean(boolean flag) {
        this.allowShowMiniViewBoolean = flag;
        return this;
    }

    public RelationGraphOptionsPojo setAllowShowMiniNameFilterBoolean(boolean flag) {
        this.allowShowMiniNameFilterBoolean = flag;
        return this;
    }

    public RelationGraphOptionsPojo setDefaultShowLineLabelBoolean(boolean flag) {
        this.defaultShowLineLabelBoolean = flag;
        return this;
    }

    public RelationGraphOptionsPojo setDisableZoomBoolean(boolean flag) {
        this.disableZoomBoolean = flag;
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
