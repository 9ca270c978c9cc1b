// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.excelImport;

import java.util.function.Consumer;
import kd.epm.eb.formplugin.mapping.WhiteListUtils;

public class FileImportUtils {

    public static void registerUploadListener(WhiteListUtils whiteListUtils, WhiteListUtils whiteListUtils2, String string) {
    }

    public static void handleUpload(Object pageCache, Runnable runnable, Consumer consumer, Runnable runnable2) {
    }

    public static void uploadFileUrls(WhiteListUtils whiteListUtils, Object urls) {
    }

    public static void removeFileUrls(WhiteListUtils whiteListUtils, Object urls) {
    }
}
