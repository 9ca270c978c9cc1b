// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Container;
import kd.bos.metadata.entity.EntityMetadata;

public class DataEntityUtils {

    public static void addTextFieldToMainEntity(Container pagedimpanel, MainEntityType mainEntityType, EntityMetadata entityMeta, String filterKey, Object model, Object view) {
    }

    public static void addBasedataF7ToMainEntity(Container container, MainEntityType mainEntityType, String f7Key, Object string, Object model, Object view) {
    }
}
