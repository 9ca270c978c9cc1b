// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.model.utils;

import java.util.Date;

public class EntityVersioningUtil {

    public static Date getModelBeginDate(long modelId) {
        return null;
    }

    public static String checkModelDate(Object object, Date effDate) {
        return null;
    }

    public static Date getModelBeginDate(Long modelId) {
        return null;
    }
}
