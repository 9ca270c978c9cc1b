package kd.epm.eb.formplugin.qinganalysis.model;

import kd.epm.eb.formplugin.qinganalysis.constant.QingAnalysisDSPluginConstants;

/**
 * A dimension of the data source as laid out on the page: the area it sits in (hidden, text or
 * value pool) and the key of the dynamic field that shows its members. Kept in the page cache as
 * JSON, so it is a plain bean.
 */
public class DimensionItem {

    private Long id;

    private String name;

    private String number;

    private String memberModel;

    private Integer seq;

    private String panel;

    private String fieldKey;

    public DimensionItem() {
    }

    public DimensionItem(Long id, String name, String number, String memberModel, Integer seq, String panel) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.memberModel = memberModel;
        this.seq = seq;
        this.panel = panel;
        // The field key is derived only here. setNumber does not refresh it, so changing the
        // number needs a matching setFieldKey call. A null number leaves the key null.
        this.fieldKey = number == null ? null : QingAnalysisDSPluginConstants.createItemKey(number);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getPanel() {
        return panel;
    }

    public void setPanel(String panel) {
        this.panel = panel;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
