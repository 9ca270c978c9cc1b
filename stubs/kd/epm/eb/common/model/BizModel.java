// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.model;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class BizModel {

    public BizModel() {
    }

    public BizModel(Object model) {
    }

    public static boolean isEBByModel(DynamicObject model) {
        return false;
    }

    public Long getId() {
        return 0L;
    }

    public String getCubeNumber() {
        return null;
    }

    public Boolean isEBByModel() {
        return null;
    }

    public Dimension getDimension(String dimNumber) {
        return null;
    }

    public List<Dimension> getDimensions() {
        return null;
    }

    public void setControlBusModelId(Long longValue) {
    }

    public Object getControlDims() {
        return null;
    }

    public List<Dimension> filterControlDims(List dimensions) {
        return null;
    }

    public void setDimension(List dimensions) {
    }

    public static boolean isNewEBByModel(DynamicObject model) {
        return false;
    }

    public void setControlManagerId(Object longValue) {
    }

    public void setControlDims(Set dimIds) {
    }

    public static boolean isBgmdModel(DynamicObject dynamicObject) {
        return false;
    }

    public Long getControlBusModelId() {
        return null;
    }

    public DynamicObject getStartVersion() {
        return null;
    }

    public Long getKey() {
        return null;
    }

    public boolean isNewEBByModel() {
        return false;
    }

    public String getName() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public Collection<Dimension> getUserDefinedDimensions() {
        return null;
    }
}
