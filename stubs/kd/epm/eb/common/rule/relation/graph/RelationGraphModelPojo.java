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

    public RelationGraphModelPojo setClickToExpandBoolean(boolean flag) {
        return this;
    }

    public RelationGraphModelPojo setDisableContextmenuBoolean(boolean flag) {
        return this;
    }

    public RelationGraphModelPojo setEnableCloseNodeBoolean(boolean flag) {
        return this;
    }

    public RelationGraphModelPojo setCustomParamMap(Object stringMap) {
        return this;
    }

    public RelationGraphModelPojo setFocusNodeIdString(Object string) {
        return this;
    }

    public String getFocusNodeIdString() {
        return null;
    }

    public RelationGraphDataPojo getRelationGraphDataPojo() {
        return null;
    }

    public RelationGraphModelPojo setFocusCellIdString(Object currentCellIdString) {
        return this;
    }

    public Map<String, String> getCustomParamMap() {
        return null;
    }

    public String getTitleString() {
        return null;
    }

    public RelationGraphModelPojo setGraphTitleString(String string) {
        return this;
    }

    public RelationGraphModelPojo setRelationGraphOptionsPojo(RelationGraphOptionsPojo fixedRelationGraphOptionsPojo) {
        return this;
    }

    public Object getRelationGraphOptionsPojo() {
        return null;
    }

    public RelationGraphModelPojo setRelationGraphShowBoxParent(Object finalRelationGraphShowBoxParent) {
        return this;
    }

    public RelationGraphShowBoxParent getRelationGraphShowBoxParent() {
        return null;
    }

    public Boolean getDisableContextmenuBoolean() {
        return null;
    }

    public RelationGraphDataPojo getFullRelationGraphDataPojo() {
        return null;
    }

    public RelationGraphModelPojo setFullRelationGraphDataPojo(RelationGraphDataPojo relationGraphDataPojo) {
        return this;
    }

    public RelationGraphActionPojo getRelationGraphActionPojo() {
        return null;
    }

    public RelationGraphModelPojo setRelationGraphActionPojo(Object object) {
        return this;
    }

    public RelationGraphModelPojo setInfoHtmlString(Object object) {
        return this;
    }
}
