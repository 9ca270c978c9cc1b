// Stand-in, not the real class: only what this project calls; a plain data holder.
package kd.epm.eb.common.rule.relation.pojo;

public class RelationGraphDataTrackingItemPojo {

    private String typeString;
    private String keyString;
    private String currentNodeIdString;
    private String currentCellIdString;
    private String infoHtmlString;

    public RelationGraphDataTrackingItemPojo() {
    }

    public String getTypeString() {
        return typeString;
    }

    public String getKeyString() {
        return keyString;
    }

    public String getInfoHtmlString() {
        return infoHtmlString;
    }

    public String getCurrentNodeIdString() {
        return currentNodeIdString;
    }

    public String getCurrentCellIdString() {
        return currentCellIdString;
    }

    public RelationGraphDataTrackingItemPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public RelationGraphDataTrackingItemPojo setCurrentNodeIdString(String idString) {
        this.currentNodeIdString = idString;
        return this;
    }

    public RelationGraphDataTrackingItemPojo setCurrentCellIdString(String idString) {
        this.currentCellIdString = idString;
        return this;
    }

    public RelationGraphDataTrackingItemPojo setKeyString(String keyString) {
        this.keyString = keyString;
        return this;
    }

    public RelationGraphDataTrackingItemPojo setInfoHtmlString(String infoHtmlString) {
        this.infoHtmlString = infoHtmlString;
        return this;
    }
}
