// Stand-in, not the real class: only what this project calls, with plain defaults; an entity's type is a type named after it.
package kd.bos.entity;

import java.util.Set;

public class EntityMetadataCache {

    public static kd.bos.entity.MainEntityType getDataEntityType(Object entityName) {
        return entityName == null ? null : new kd.bos.entity.MainEntityType(String.valueOf(entityName));
    }

    public static Object getSubDataEntityType(String entityName, Set select) {
        return null;
    }
}
