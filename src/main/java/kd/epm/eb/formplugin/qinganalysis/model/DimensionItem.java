package kd.epm.eb.formplugin.qinganalysis.model;

public class DimensionItem {

    public DimensionItem() {
    }

    public DimensionItem(Object id, Object name, Object number, Object memberModel, Object seq, String panel) {
    }

    public String getNumber() {
        return null;
    }

    public String getPanel() {
        return null;
    }

    public String getFieldKey() {
        return null;
    }

    public String getMemberModel() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public void setPanel(Object panel) {
    }

    public Integer getSeq() {
        return null;
    }
}
