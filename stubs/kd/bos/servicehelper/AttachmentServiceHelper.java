// Stand-in, not the real class: only what this project calls, with plain defaults; no record (nor page) has attachments.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {

    public static long getCompressPicSize() {
        return 0L;
    }

    public static String saveTempToFileService(String string, String string2, String string3, Long pkId, String string4) {
        return null;
    }

    public static String saveTempToFileService(String string, String string2, String string3, long longId, String string4) {
        return null;
    }

    public static void saveTempAttachments(String string, Long billId, Object appnum, Map saveMap) {
    }

    public static List<Map<String, Object>> getTempAttachments(String string, Object pageId, String string2) {
        return new java.util.ArrayList<>();
    }

    public static List<Map<String, Object>> getAttachments(String string, Object weaveId, String string2) {
        return new java.util.ArrayList<>();
    }
}
