// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.attachment;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class AttachmentFieldServiceHelper {

    public static List<DynamicObject> saveAttachments(String string, Object pageId, List attas) {
        return null;
    }

    public static String saveTempToFileService(String tempUrl, Object attPk, String name) {
        return null;
    }
}
