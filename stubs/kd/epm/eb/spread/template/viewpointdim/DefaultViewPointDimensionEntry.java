// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.viewpointdim;

public class DefaultViewPointDimensionEntry implements IViewPointDimensionEntry {

    public DefaultViewPointDimensionEntry() {
    }
}
