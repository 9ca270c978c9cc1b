// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.excelImport;

import java.util.function.Consumer;

public class FileImportUtils {

    public static void registerUploadListener(Object whiteListUtils, Object whiteListUtils2, String string) {
    }

    public static void handleUpload(Object pageCache, Runnable runnable, Consumer consumer, Runnable runnable2) {
    }

    public static void uploadFileUrls(Object whiteListUtils, Object urls) {
    }

    public static void removeFileUrls(Object whiteListUtils, Object urls) {
    }
}
