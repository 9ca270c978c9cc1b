// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.pojo;

public class RelationGraphDataTrackingItemPojo {

    public RelationGraphDataTrackingItemPojo() {
    }

    public String getInfoHtmlString() {
        return null;
    }

    public Object getCurrentNodeIdString() {
        return null;
    }

    public Object getCurrentCellIdString() {
        return null;
    }

    public void setTypeString(Object object) {
    }

    public void setCurrentNodeIdString(Object idString) {
    }

    public void setCurrentCellIdString(Object idString) {
    }

    public void setKeyString(Object keyString) {
    }

    public void setInfoHtmlString(Object infoHtmlString) {
    }
}
