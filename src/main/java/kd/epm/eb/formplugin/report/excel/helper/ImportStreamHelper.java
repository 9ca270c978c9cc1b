package kd.epm.eb.formplugin.report.excel.helper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImportStreamHelper {

    public static ByteArrayOutputStream cacheInputStream(Object inputStream) {
        return null;
    }

    public static InputStream getInputStream(ByteArrayOutputStream outputStream) {
        return null;
    }
}
