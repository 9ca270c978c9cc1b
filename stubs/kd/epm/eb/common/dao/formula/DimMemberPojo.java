// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.formula;

public class DimMemberPojo {

    public DimMemberPojo() {
    }

    public DimMemberPojo(Object id, Object number, Object longNumber, Object name, Object dimensionNumberString, Object shortNumber, String dataModelNumber) {
    }

    public String getDimNumber() {
        return null;
    }

    public Object getDataModelNumber() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public void setDataModelNumber(Object number) {
    }

    public Long getViewId() {
        return null;
    }

    public void setName(Object name) {
    }

    public void setDimShortNumber(Object shortNumber) {
    }

    public void setId(Object id) {
    }

    public void setNumber(Object number) {
    }

    public void setLongNumber(Object longNumber) {
    }

    public void setDimNumber(Object dimNumber) {
    }

    public void setViewId(Long viewId) {
    }

    public void setViewNumber(String viewNumber) {
    }

    public long getId() {
        return 0L;
    }

    public String getName() {
        return null;
    }
}
