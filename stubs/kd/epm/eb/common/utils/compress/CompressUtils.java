// Stand-in, not the real class: only what this project calls, with plain defaults; get gives an instance,
// compressByDeflater/unCompressByInflater deflate a text to bytes and back (java.util.zip).
package kd.epm.eb.common.utils.compress;

import java.util.List;

public class CompressUtils {

    public static CompressUtils get() {
        return new CompressUtils();
    }

    public Object compress(List filter, Object object) {
        return null;
    }

    public String unCompressByInflater(byte[] bytes) {
        java.util.zip.Inflater inflater = new java.util.zip.Inflater();
        inflater.setInput(bytes);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("not deflated data");
                }
                out.write(buffer, 0, count);
            }
        } catch (java.util.zip.DataFormatException e) {
            throw new IllegalArgumentException(e);
        } finally {
            inflater.end();
        }
        return out.toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    public Object compressByDeflater(String jsonStr) {
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(jsonStr.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        deflater.finish();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    public Object unCompress(String cacheData, Class type) {
        return null;
    }
}
