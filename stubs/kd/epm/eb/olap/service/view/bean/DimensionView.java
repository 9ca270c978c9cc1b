// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service.view.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class DimensionView implements java.io.Serializable {

    public DimensionView() {
    }

    public Long getId() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public static DimensionView of(DynamicObject dynamicObject) {
        return null;
    }

    public void setName(ILocaleString iLocaleString) {
    }

    public void setNumber(String number) {
    }

    public void setDimensionId(Long dimensionId) {
    }

    public void setDescription(ILocaleString iLocaleString) {
    }

    public void setModelId(Long model) {
    }

    public void setViewGroupId(Object viewGroupId) {
    }

    public Object getDimensionId() {
        return null;
    }

    public Object getModelId() {
        return null;
    }
}
