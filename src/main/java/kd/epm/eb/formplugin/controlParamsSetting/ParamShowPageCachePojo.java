package kd.epm.eb.formplugin.controlParamsSetting;

import java.io.Serializable;
import java.util.Set;

/**
 * What a parameter page keeps in its page cache between requests: the keys of the fields changed
 * since the last save, so afterSave only redoes the work those fields need.
 */
public class ParamShowPageCachePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set, so callers must handle a null set as well as an empty one.
     */
    private Set<String> propertyChangedKeyStringSet;

    public ParamShowPageCachePojo() {
    }

    /**
     * Stores the given set itself, not a copy, so later changes to it show here; returns this for
     * chaining.
     */
    public ParamShowPageCachePojo setPropertyChangedKeyStringSet(Set<String> propertyChangedKeyStringSet) {
        this.propertyChangedKeyStringSet = propertyChangedKeyStringSet;
        return this;
    }

    public Set<String> getPropertyChangedKeyStringSet() {
        return propertyChangedKeyStringSet;
    }
}
