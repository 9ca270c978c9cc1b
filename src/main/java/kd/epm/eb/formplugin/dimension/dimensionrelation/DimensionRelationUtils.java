package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.HashMap;
import java.util.Map;

public class DimensionRelationUtils {

    public static long getMembersKeyHashId(HashMap dimMap) {
        return 0L;
    }

    public static long getMembersKeyHashId(Map dimMemMap) {
        return 0L;
    }
}
