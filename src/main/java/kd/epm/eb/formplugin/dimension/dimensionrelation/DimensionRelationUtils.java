package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers of the multi-dimension relations.
 */
public class DimensionRelationUtils {

    /**
     * The key of one relation row (saved as entryhashid): a 64-bit FNV-1a hash of its
     * "dimension=member" pairs in dimension order, so the same members give the same key
     * whatever order the map has.
     */
    public static long getMembersKeyHashId(Map<String, String> dimMemMap) {
        StringBuilder key = new StringBuilder();
        // The TreeMap sorts by dimension, so {"B":"b1","A":"a1"} always becomes "A=a1;B=b1;".
        for (Map.Entry<String, String> entry : new TreeMap<>(dimMemMap).entrySet()) {
            key.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
        }
        // FNV-1a 64-bit offset basis; the prime is applied in the loop below.
        long hash = 0xcbf29ce484222325L;
        for (byte b : key.toString().getBytes(StandardCharsets.UTF_8)) {
            // Masking treats the byte as unsigned. Without it a non-ASCII byte would sign-extend
            // and flip the high 56 bits.
            hash ^= (b & 0xff);
            // The multiplication overflows on purpose; the result is the value modulo 2^64 and may
            // be negative.
            hash *= 0x100000001b3L;
        }
        return hash;
    }
}
