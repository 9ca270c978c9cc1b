// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service.view.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class DimensionViewGroup {

    public DimensionViewGroup() {
    }

    public static DimensionViewGroup of(DynamicObject editObj) {
        return null;
    }

    public void setParent(long currId) {
    }

    public void setDescription(OrmLocaleValue ormLocaleValue) {
    }

    public void setDefaultViewId(Object defaultViewId) {
    }

    public void setDimensionId(Long dimensionId) {
    }

    public void setType(String groupType) {
    }

    public void setSource(String source) {
    }

    public void setModelId(Long model) {
    }

    public void setNumber(String number) {
    }

    public void setName(OrmLocaleValue name) {
    }

    public String getNumber() {
        return null;
    }
}
