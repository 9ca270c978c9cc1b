// Stand-in, not the real class: only what this project calls; the model's permission-controlled dimensions are kept on its
// epm_model record (field permcontroldim, numbers joined by "!") and given back as the model cache's dimensions.
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;

public class PermControlDimUtil {

    public static void prePermControlDim(Object toModelID) {
    }

    /** A new, mutable list of the model's permission-controlled dimensions (empty when none is kept). */
    public static List<Dimension> getPermControlDim(Long modelId) {
        List<Dimension> dims = new ArrayList<>();
        DynamicObject model = Store.byId("epm_model", modelId);
        String numbers = model == null ? null : model.getString("permcontroldim");
        if (numbers != null && !numbers.isEmpty()) {
            for (String number : numbers.split("!")) {
                Dimension dim = ModelCacheContext.getOrCreate(modelId).getDimension(number);
                if (dim != null) {
                    dims.add(dim);
                }
            }
        }
        return dims;
    }

    public static void savePermControlDim(Long modelId, String permControlDim) {
        DynamicObject model = Store.byId("epm_model", modelId);
        if (model != null) {
            model.set("permcontroldim", permControlDim);
            Store.save(model);
        }
    }
}
