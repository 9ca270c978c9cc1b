// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.filter;

import kd.bos.list.plugin.AbstractListPlugin;

public class FilterColumn {

    public String getFieldName() {
        return null;
    }

    public void setDefaultValue(Object status) {
    }

    public AbstractListPlugin getContext() {
        return null;
    }
}
