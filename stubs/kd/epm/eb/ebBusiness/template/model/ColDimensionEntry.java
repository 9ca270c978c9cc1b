// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebBusiness.template.model;

public class ColDimensionEntry {

    public kd.epm.eb.ebSpread.model.IDimension getDimension() {
        return null;
    }
}
