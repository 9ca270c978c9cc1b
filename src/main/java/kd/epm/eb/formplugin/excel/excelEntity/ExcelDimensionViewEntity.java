package kd.epm.eb.formplugin.excel.excelEntity;

public class ExcelDimensionViewEntity {

    private Long id;

    private String number;

    private String name;

    private Long parentId;

    private Boolean leaf;

    private Integer level;

    private java.util.Date modifyTime;

    private String longNumber;

    private boolean effectiveStatus;

    private boolean legalOrgView;

    private boolean enable;

    private int nodeType;

    private Integer usage;

    private Long baseview;

    private Long dimension;

    private int source;

    public ExcelDimensionViewEntity() {
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getSource() {
        return source;
    }

    public void setId(Long longValue) {
        this.id = longValue;
    }

    public void setNumber(String string) {
        this.number = string;
    }

    public void setName(String string) {
        this.name = string;
    }

    public void setParentId(Long longValue) {
        this.parentId = longValue;
    }

    public void setLeaf(Boolean booleanValue) {
        this.leaf = booleanValue;
    }

    public void setLevel(Integer intValue) {
        this.level = intValue;
    }

    public void setModifyTime(java.util.Date date) {
        this.modifyTime = date;
    }

    public void setLongNumber(String string) {
        this.longNumber = string;
    }

    public void setEffectiveStatus(boolean flag) {
        this.effectiveStatus = flag;
    }

    public void setLegalOrgView(boolean flag) {
        this.legalOrgView = flag;
    }

    public void setEnable(boolean flag) {
        this.enable = flag;
    }

    public void setNodeType(int value) {
        this.nodeType = value;
    }

    public void setUsage(Integer intValue) {
        this.usage = intValue;
    }

    public void setBaseview(Long longValue) {
        this.baseview = longValue;
    }

    public void setDimension(Long longValue) {
        this.dimension = longValue;
    }

    public void setSource(int intValue) {
        this.source = intValue;
    }

    public Long getDimension() {
        return dimension;
    }
}
