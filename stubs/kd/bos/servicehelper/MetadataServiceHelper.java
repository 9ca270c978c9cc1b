// Stand-in, not the real class: only what this project calls; an entity's type is named after the entity (as
// EntityMetadataCache gives it).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(Object memberTreemodel) {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(memberTreemodel);
    }
}
