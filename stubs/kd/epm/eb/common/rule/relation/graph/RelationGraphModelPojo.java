// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.graph;

import java.util.Map;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxParent;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;

public class RelationGraphModelPojo {

    private RelationGraphDataPojo relationGraphDataPojo;
    private boolean clickToExpandBoolean;
    private Boolean disableContextmenuBoolean;
    private boolean enableCloseNodeBoolean;
    private Map<String, String> customParamMap;
    private String focusNodeIdString;
    private String focusCellIdString;
    private String titleString;
    private String graphTitleString;
    private RelationGraphOptionsPojo relationGraphOptionsPojo;
    private RelationGraphShowBoxParent relationGraphShowBoxParent;
    private RelationGraphDataPojo fullRelationGraphDataPojo;
    private RelationGraphActionPojo relationGraphActionPojo;
    private String infoHtmlString;

    public RelationGraphModelPojo() {
    }

    public RelationGraphModelPojo setRelationGraphDataPojo(RelationGraphDataPojo relationGraphDataPojo) {
        this.relationGraphDataPojo = relationGraphDataPojo;
        return this;
    }

    public RelationGraphModelPojo setClickToExpandBoolean(boolean clickToExpandBoolean) {
        this.clickToExpandBoolean = clickToExpandBoolean;
        return this;
    }

    public RelationGraphModelPojo setDisableContextmenuBoolean(Boolean disableContextmenuBoolean) {
        this.disableContextmenuBoolean = disableContextmenuBoolean;
        return this;
    }

    public RelationGraphModelPojo setEnableCloseNodeBoolean(boolean enableCloseNodeBoolean) {
        this.enableCloseNodeBoolean = enableCloseNodeBoolean;
        return this;
    }

    public RelationGraphModelPojo setCustomParamMap(Map<String, String> customParamMap) {
        this.customParamMap = customParamMap;
        return this;
    }

    public RelationGraphModelPojo setFocusNodeIdString(String focusNodeIdString) {
        this.focusNodeIdString = focusNodeIdString;
        return this;
    }

    public String getFocusNodeIdString() {
        return focusNodeIdString;
    }

    public RelationGraphDataPojo getRelationGraphDataPojo() {
        return relationGraphDataPojo;
    }

    public RelationGraphModelPojo setFocusCellIdString(String currentCellIdString) {
        this.focusCellIdString = currentCellIdString;
        return this;
    }

    public Map<String, String> getCustomParamMap() {
        return customParamMap;
    }

    public String getTitleString() {
        return titleString;
    }

    public RelationGraphModelPojo setGraphTitleString(String graphTitleString) {
        this.graphTitleString = graphTitleString;
        return this;
    }

    public RelationGraphModelPojo setRelationGraphOptionsPojo(RelationGraphOptionsPojo fixedRelationGraphOptionsPojo) {
        this.relationGraphOptionsPojo = fixedRelationGraphOptionsPojo;
        return this;
    }

    public RelationGraphOptionsPojo getRelationGraphOptionsPojo() {
        return relationGraphOptionsPojo;
    }

    public RelationGraphModelPojo setRelationGraphShowBoxParent(RelationGraphShowBoxParent finalRelationGraphShowBoxParent) {
        this.relationGraphShowBoxParent = finalRelationGraphShowBoxParent;
        return this;
    }

    public RelationGraphShowBoxParent getRelationGraphShowBoxParent() {
        return relationGraphShowBoxParent;
    }

    public Boolean getDisableContextmenuBoolean() {
        return disableContextmenuBoolean;
    }

    public RelationGraphDataPojo getFullRelationGraphDataPojo() {
        return fullRelationGraphDataPojo;
    }

    public RelationGraphModelPojo setFullRelationGraphDataPojo(RelationGraphDataPojo relationGraphDataPojo) {
        this.fullRelationGraphDataPojo = relationGraphDataPojo;
        return this;
    }

    public RelationGraphActionPojo getRelationGraphActionPojo() {
        return relationGraphActionPojo;
    }

    public RelationGraphModelPojo setRelationGraphActionPojo(RelationGraphActionPojo relationGraphActionPojo) {
        this.relationGraphActionPojo = relationGraphActionPojo;
        return this;
    }

    public RelationGraphModelPojo setInfoHtmlString(String infoHtmlString) {
        this.infoHtmlString = infoHtmlString;
        return this;
    }
    public boolean getClickToExpandBoolean() {
        return clickToExpandBoolean;
    }

    public boolean getEnableCloseNodeBoolean() {
        return enableCloseNodeBoolean;
    }

    public String getFocusCellIdString() {
        return focusCellIdString;
    }

    public String getGraphTitleString() {
        return graphTitleString;
    }

    public String getInfoHtmlString() {
        return infoHtmlString;
    }

}
