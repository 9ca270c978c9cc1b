// Stand-in, not the real class: only what this project calls; keeps its dimension.
package kd.epm.eb.ebBusiness.template.model;

public class PageDimensionEntry {

    private kd.epm.eb.ebSpread.model.IDimension dimension;

    public PageDimensionEntry() {
    }

    public PageDimensionEntry(kd.epm.eb.ebSpread.model.IDimension dimension) {
        this.dimension = dimension;
    }

    public kd.epm.eb.ebSpread.model.IDimension getDimension() {
        return dimension;
    }
}
