package kd.epm.eb.formplugin.analysiscanvas.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * The dimension entries of the canvas config pages: for each page, the entry and its field keys,
 * the page cache keys (view, selector, member postfix) and the message for a dimension with no
 * member. An empty multi-select key means the entry has no multi-select column.
 */
public enum AnalysisCanvasEnum {
    /**
     * split has no multi-select column, so its multi-select key is empty. Check for this before
     * using the key as a field key.
     */
    split("entryentity", "dimname", "dimnumber", "dimmember", "", "dimselect", "dimension_view", "_select"),
    slider("entryentity", "dimname", "dimnumber", "dimmember", "dimmemberismulti", "dimselect", "dimension_view", "_select"),
    report("entryentity", "dimname", "dimnumber", "dimmember", "dimmemberismulti", "dimselect", "dimension_view", "_select"),
    chart("entryentity", "dimname", "dimnumber", "dimmember", "dimmemberismulti", "dimselect", "dimension_view", "_select"),
    /**
     * The two chart halves share one page. The right one uses the keys suffixed with 1 and has its
     * own view key and postfix, so the two halves' fields and cache entries do not collide.
     */
    leftChart("entryentity", "dimname", "dimnumber", "dimmember", "dimmemberismulti", "dimselect", "dimension_view_left", "_select"),
    rightChart("entryentity1", "dimname1", "dimnumber1", "dimmember1", "dimmemberismulti1", "dimselect1", "dimension_view_right", "_select_1"),
    map("entryentity", "dimname", "dimnumber", "dimmember", "dimmemberismulti", "dimselect", "dimension_view", "_select");

    private final String entity;
    private final String dimName;
    private final String dimNumber;
    private final String dimMember;
    private final String dimMultiple;
    private final String dimSelect;
    private final String dimView;
    /**
     * rightChart's postfix (_select_1) differs from the shared _select, which keeps its member
     * cache keys apart from the left chart's.
     */
    private final String postfix;

    AnalysisCanvasEnum(String entity, String dimName, String dimNumber, String dimMember, String dimMultiple,
                       String dimSelect, String dimView, String postfix) {
        this.entity = entity;
        this.dimName = dimName;
        this.dimNumber = dimNumber;
        this.dimMember = dimMember;
        this.dimMultiple = dimMultiple;
        this.dimSelect = dimSelect;
        this.dimView = dimView;
        this.postfix = postfix;
    }

    public String getDimView() {
        return dimView;
    }

    public String getDimSelect() {
        return dimSelect;
    }

    public String getPostfix() {
        return postfix;
    }

    public String getEntity() {
        return entity;
    }

    public String getDimName() {
        return dimName;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getDimMultiple() {
        return dimMultiple;
    }

    public String getDimMember() {
        return dimMember;
    }

    /** Message for a dimension row with no member; %s is the dimension name. */
    public String getBridge() {
        // The text is the same for every constant. The second argument is the resource id used to
        // look up the translated text, so it must stay unchanged.
        return ResManager.loadKDString("请选择维度“%s”的成员。", "AnalysisCanvasEnum_0", "epm-eb-formplugin");
    }
}
