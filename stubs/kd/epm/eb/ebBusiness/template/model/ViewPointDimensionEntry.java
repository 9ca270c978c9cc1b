// Stand-in, not the real class: only what this project calls; keeps its dimension.
package kd.epm.eb.ebBusiness.template.model;

public class ViewPointDimensionEntry {

    private kd.epm.eb.ebSpread.model.IDimension dimension;

    public ViewPointDimensionEntry() {
    }

    public ViewPointDimensionEntry(kd.epm.eb.ebSpread.model.IDimension dimension) {
        this.dimension = dimension;
    }

    public kd.epm.eb.ebSpread.model.IDimension getDimension() {
        return dimension;
    }
}
