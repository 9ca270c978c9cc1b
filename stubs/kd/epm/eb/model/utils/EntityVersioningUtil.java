// Stand-in, not the real class: only what this project calls; getModelBeginDate is 1 January of the model's first fiscal
// year (its epm_model startfy index n is the year 1997 + n - 1, as the model pages read it); checkModelDate a plain default.
package kd.epm.eb.model.utils;

import java.util.Date;

public class EntityVersioningUtil {

    public static Date getModelBeginDate(long modelId) {
        return getModelBeginDate(Long.valueOf(modelId));
    }

    public static String checkModelDate(Object modelId, Date effDate) {
        return null;
    }

    public static Date getModelBeginDate(Long modelId) {
        kd.bos.dataentity.entity.DynamicObject model = kd.bos.runner.Store.byId("epm_model", modelId);
        if (model == null || model.get("startfy") == null) {
            return null;
        }
        int year = 1997 + Integer.parseInt(model.getString("startfy")) - 1;
        return Date.from(java.time.LocalDate.of(year, 1, 1).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
    }
}
