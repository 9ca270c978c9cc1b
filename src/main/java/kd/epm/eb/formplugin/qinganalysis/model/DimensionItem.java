package kd.epm.eb.formplugin.qinganalysis.model;

public class DimensionItem {

    private String number;

    private String panel;

    private String fieldKey;

    private String memberModel;

    private String name;

    private Object id;

    private Integer seq;

    public DimensionItem() {
    }

    public DimensionItem(Object id, Object name, Object number, Object memberModel, Object seq, String panel) {
    }

    public String getNumber() {
        return number;
    }

    public String getPanel() {
        return panel;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public String getName() {
        return name;
    }

    public Object getId() {
        return id;
    }

    public void setPanel(String panel) {
        this.panel = panel;
    }

    public Integer getSeq() {
        return seq;
    }
}
