// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap;

import java.util.Set;

public interface IOlapServiceCaller {

    default boolean existData(Object id, String dimNumber, Set memberIds) {
        return false;
    }
}
