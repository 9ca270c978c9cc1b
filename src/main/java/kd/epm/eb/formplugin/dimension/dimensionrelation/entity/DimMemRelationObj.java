package kd.epm.eb.formplugin.dimension.dimensionrelation.entity;

public class DimMemRelationObj {

    public DimMemRelationObj() {
    }

    public void setDim1Num(String dim1) {
    }

    public void setDim1Name(String dim1Name) {
    }

    public void setDim1View(long value) {
    }

    public void setMem1Num(String string) {
    }

    public void setDim2Num(String dim2) {
    }

    public void setDim2Name(String dim2Name) {
    }

    public void setDim2View(long value) {
    }

    public void setMem2Num(String string) {
    }

    public void setDim3Num(String dim3) {
    }

    public void setDim3Name(String dim3Name) {
    }

    public void setDim3View(long value) {
    }

    public void setMem3Num(String string) {
    }

    public void setState(Boolean booleanValue) {
    }

    public Object getState() {
        return null;
    }

    public Object getDim1View() {
        return null;
    }

    public Object getMem1Num() {
        return null;
    }

    public Object getDim2View() {
        return null;
    }

    public Object getMem2Num() {
        return null;
    }

    public Object getDim3View() {
        return null;
    }

    public Object getMem3Num() {
        return null;
    }

    public String getDim1Num() {
        return null;
    }

    public String getDim2Num() {
        return null;
    }

    public String getDim3Num() {
        return null;
    }
}
