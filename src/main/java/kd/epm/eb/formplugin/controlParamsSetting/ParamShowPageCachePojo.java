package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.HashSet;
import java.util.Set;

public class ParamShowPageCachePojo {

    public ParamShowPageCachePojo() {
    }

    public ParamShowPageCachePojo setPropertyChangedKeyStringSet(HashSet hashSet) {
        return null;
    }

    public Set getPropertyChangedKeyStringSet() {
        return null;
    }
}
