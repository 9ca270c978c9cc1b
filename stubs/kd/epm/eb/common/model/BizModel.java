// Stand-in, not the real class: only what this project calls, with plain defaults; made from a model record, it gives that
// record's id, name and its dimensions (epm_dimension) by number, its user-defined ones (not issysdimension, in dseq
// order); isEBByModel: the record has the EB app's reporttype.
package kd.epm.eb.common.model;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class BizModel {

    public BizModel() {
    }

    /** The epm_model record this model was made from. */
    private DynamicObject model;

    public BizModel(Object model) {
        this.model = model instanceof DynamicObject ? (DynamicObject) model : null;
    }

    public static boolean isEBByModel(DynamicObject model) {
        return model != null && kd.epm.eb.common.enums.ApplicationTypeEnum.isEB(model.getString("reporttype"));
    }

    public Long getId() {
        return model == null ? 0L : model.getLong("id");
    }

    public String getCubeNumber() {
        return null;
    }

    public Boolean isEBByModel() {
        return isEBByModel(model);
    }

    public Dimension getDimension(String dimNumber) {
        return kd.bos.runner.Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model", "=", getId()).and(new kd.bos.orm.query.QFilter("number", "=", dimNumber)), null, 1)
                .stream().findFirst().map(Dimension::loadFromDynamicobject).orElse(null);
    }

    public List<Dimension> getDimensions() {
        return null;
    }

    public void setControlBusModelId(Long controlBusModelId) {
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

    public void setControlManagerId(Object controlManagerId) {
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
        return model == null ? null : model.getString("name");
    }

    public String getNumber() {
        return null;
    }

    public Collection<Dimension> getUserDefinedDimensions() {
        return kd.bos.runner.Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model", "=", getId()).and(new kd.bos.orm.query.QFilter("issysdimension", "=", Boolean.FALSE)), "dseq", -1)
                .stream().map(Dimension::loadFromDynamicobject).collect(java.util.stream.Collectors.toList());
    }
}
