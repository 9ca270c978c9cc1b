/*
 * Carries one uploaded relation row as plain mutable state: three fixed dimension slots with the
 * same four fields each, plus a state flag. Values are read and written only through getters and
 * setters, which store them as given with no checks.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation.entity;

/**
 * One row of a three-dimension member relation upload: per dimension its number, name, view and member number, and the row state.
 */
public class DimMemRelationObj {

    /**
     * This is slot 1; slots 2 and 3 below repeat the same layout, so a relation with more than
     * three dimensions does not fit in one object.
     */
    private String dim1Num;
    private String dim1Name;
    /**
     * View ids are boxed Long, so a row without a view keeps null rather than 0.
     */
    private Long dim1View;
    private String mem1Num;
    private String dim2Num;
    private String dim2Name;
    private Long dim2View;
    private String mem2Num;
    private String dim3Num;
    private String dim3Name;
    private Long dim3View;
    private String mem3Num;
    /**
     * Boolean, not boolean: the flag is null until setState is called, so unboxing getState() into
     * a primitive needs a null check first.
     */
    private Boolean state;

    /**
     * Leaves every field null; rows are filled field by field through the setters.
     */
    public DimMemRelationObj() {
    }

    public String getDim1Num() {
        return dim1Num;
    }

    public void setDim1Num(String dim1Num) {
        this.dim1Num = dim1Num;
    }

    public String getDim1Name() {
        return dim1Name;
    }

    public void setDim1Name(String dim1Name) {
        this.dim1Name = dim1Name;
    }

    public Long getDim1View() {
        return dim1View;
    }

    public void setDim1View(Long dim1View) {
        this.dim1View = dim1View;
    }

    public String getMem1Num() {
        return mem1Num;
    }

    public void setMem1Num(String mem1Num) {
        this.mem1Num = mem1Num;
    }

    public String getDim2Num() {
        return dim2Num;
    }

    public void setDim2Num(String dim2Num) {
        this.dim2Num = dim2Num;
    }

    public String getDim2Name() {
        return dim2Name;
    }

    public void setDim2Name(String dim2Name) {
        this.dim2Name = dim2Name;
    }

    public Long getDim2View() {
        return dim2View;
    }

    public void setDim2View(Long dim2View) {
        this.dim2View = dim2View;
    }

    public String getMem2Num() {
        return mem2Num;
    }

    public void setMem2Num(String mem2Num) {
        this.mem2Num = mem2Num;
    }

    public String getDim3Num() {
        return dim3Num;
    }

    public void setDim3Num(String dim3Num) {
        this.dim3Num = dim3Num;
    }

    public String getDim3Name() {
        return dim3Name;
    }

    public void setDim3Name(String dim3Name) {
        this.dim3Name = dim3Name;
    }

    public Long getDim3View() {
        return dim3View;
    }

    public void setDim3View(Long dim3View) {
        this.dim3View = dim3View;
    }

    public String getMem3Num() {
        return mem3Num;
    }

    public void setMem3Num(String mem3Num) {
        this.mem3Num = mem3Num;
    }

    public Boolean getState() {
        return state;
    }

    /**
     * Accepts null as well, which returns the row to the unset state.
     */
    public void setState(Boolean state) {
        this.state = state;
    }
}
