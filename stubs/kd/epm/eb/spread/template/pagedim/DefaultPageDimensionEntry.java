// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.pagedim;

public class DefaultPageDimensionEntry implements IPageDimensionEntry {

    public DefaultPageDimensionEntry() {
    }
}
