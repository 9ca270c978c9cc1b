// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.filter;

public class FilterObject {

    public FilterResult getFilterResult() {
        return null;
    }
}
