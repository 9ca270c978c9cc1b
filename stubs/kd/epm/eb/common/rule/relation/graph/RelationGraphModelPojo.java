// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph;

import java.util.Map;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxParent;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;

public class RelationGraphModelPojo {

    public RelationGraphModelPojo() {
    }

    public RelationGraphModelPojo setRelationGraphDataPojo(RelationGraphDataPojo relationGraphDataPojo) {
        return null;
    }

    public void setClickToExpandBoolean(boolean flag) {
    }

    public void setDisableContextmenuBoolean(boolean flag) {
    }

    public void setEnableCloseNodeBoolean(boolean flag) {
    }

    public void setCustomParamMap(Object stringMap) {
    }

    public void setFocusNodeIdString(Object string) {
    }

    public String getFocusNodeIdString() {
        return null;
    }

    public RelationGraphDataPojo getRelationGraphDataPojo() {
        return null;
    }

    public void setFocusCellIdString(Object currentCellIdString) {
    }

    public Map<String, String> getCustomParamMap() {
        return null;
    }

    public String getTitleString() {
        return null;
    }

    public void setGraphTitleString(String string) {
    }

    public void setRelationGraphOptionsPojo(RelationGraphOptionsPojo fixedRelationGraphOptionsPojo) {
    }

    public Object getRelationGraphOptionsPojo() {
        return null;
    }

    public void setRelationGraphShowBoxParent(Object finalRelationGraphShowBoxParent) {
    }

    public RelationGraphShowBoxParent getRelationGraphShowBoxParent() {
        return null;
    }

    public Object getDisableContextmenuBoolean() {
        return null;
    }

    public RelationGraphDataPojo getFullRelationGraphDataPojo() {
        return null;
    }

    public void setFullRelationGraphDataPojo(RelationGraphDataPojo relationGraphDataPojo) {
    }

    public RelationGraphActionPojo getRelationGraphActionPojo() {
        return null;
    }

    public void setRelationGraphActionPojo(Object object) {
    }

    public void setInfoHtmlString(Object object) {
    }
}
