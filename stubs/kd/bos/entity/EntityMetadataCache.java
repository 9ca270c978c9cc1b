// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity;

import java.util.Set;

public class EntityMetadataCache {

    public static kd.bos.entity.MainEntityType getDataEntityType(Object object) {
        return null;
    }

    public static Object getSubDataEntityType(String string, Set select) {
        return null;
    }
}
