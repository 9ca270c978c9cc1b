// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.lazytree.paramterControl;

import java.util.Map;

public class ParamterControlLazyTreeHandler {

    public ParamterControlLazyTreeHandler() {
    }

    public ParamterControlLazyTreeHandler(Object name) {
    }

    public ParamterControlLazyTreeHandler setBalanceMap(Map ebBalanceMap) {
        return this;
    }

    public ParamterControlLazyTreeHandler setCheckMemPermissionMap(Map checkMemPermissionMap) {
        return this;
    }

    public ParamterControlLazyTreeHandler setBeyondMessageMap(Map beyondMessageMap) {
        return this;
    }
}
