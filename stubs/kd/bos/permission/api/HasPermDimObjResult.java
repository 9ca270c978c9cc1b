// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.permission.api;

import java.util.Collection;

public class HasPermDimObjResult {

    public boolean hasAllDimObjPerm() {
        return false;
    }

    public Collection<?> getHasPermDimObjs() {
        return null;
    }
}
