// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.permission.cache.util;

public class StrUtil {

    public static Object uncompress(String entAppMapStr) { // Base64 of gzipped UTF-8 text; other text fails
        try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(entAppMapStr)))) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
