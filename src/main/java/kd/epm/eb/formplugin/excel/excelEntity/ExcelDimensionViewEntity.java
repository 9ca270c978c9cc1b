/*
 * Describes one dimension view for the Excel add-in with typed fields. Only id, number, name,
 * source and dimension can be read back; the rest are write-only.
 */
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

    /**
     * These three flags are primitive boolean, so each is false until set.
     */
    private boolean effectiveStatus;

    private boolean legalOrgView;

    private boolean enable;

    /**
     * nodeType and source are int and default to 0, while usage, level and the Long ids stay null
     * when never set.
     */
    private int nodeType;

    private Integer usage;

    /**
     * baseview and dimension are plain ids held as Long, not loaded objects.
     */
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

    /**
     * Returns 0 when setSource was never called.
     */
    public int getSource() {
        return source;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setLeaf(Boolean leaf) {
        this.leaf = leaf;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setModifyTime(java.util.Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setEffectiveStatus(boolean effectiveStatus) {
        this.effectiveStatus = effectiveStatus;
    }

    public void setLegalOrgView(boolean legalOrgView) {
        this.legalOrgView = legalOrgView;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setNodeType(int value) {
        this.nodeType = value;
    }

    public void setUsage(Integer usage) {
        this.usage = usage;
    }

    public void setBaseview(Long baseview) {
        this.baseview = baseview;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public void setSource(int source) {
        this.source = source;
    }

    /**
     * Returns null when setDimension was never called.
     */
    public Long getDimension() {
        return dimension;
    }
}
