// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(Object memberTreemodel) {
        return null;
    }
}
