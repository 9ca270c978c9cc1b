// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.List;

public interface SaveCheck {

    default List<String> getAllCheckTypes() {
        return null;
    }

    default List<String> getBaseCheckTypes() {
        return null;
    }

    default String saveValidate() {
        return null;
    }
}
