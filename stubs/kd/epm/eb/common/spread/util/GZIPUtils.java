// Stand-in, not the real class: only what this project calls; gzip of UTF-8 text, done with the JDK (zipAndBase64: the
// gzip bytes as Base64 text).
package kd.epm.eb.common.spread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZIPUtils {

    public static byte[] compress(String serializationOrg) {
        if (serializationOrg == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(serializationOrg.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public static Object zipAndBase64(Object text) {
        return text == null ? null : java.util.Base64.getEncoder().encodeToString(compress(text.toString()));
    }

    public static String uncompressToString(byte[] bytes) {
        byte[] plain = uncompress(bytes);
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    public static byte[] uncompress(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return bytes;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
