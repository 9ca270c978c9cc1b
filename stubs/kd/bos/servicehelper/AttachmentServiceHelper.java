// Stand-in, not the real class: only what this project calls, with plain defaults; no record (nor page) has attachments.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {

    public static long getCompressPicSize() {
        return 0L;
    }

    public static String saveTempToFileService(String url, String appId, String formId, Long pkId, String name) {
        return null;
    }

    public static String saveTempToFileService(String url, String appId, String formId, long longId, String name) {
        return null;
    }

    public static void saveTempAttachments(String formId, Long billId, Object appnum, Map saveMap) {
    }

    public static List<Map<String, Object>> getTempAttachments(String formId, Object pageId, String attachKey) {
        return new java.util.ArrayList<>();
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object weaveId, String attachKey) {
        return new java.util.ArrayList<>();
    }
}
