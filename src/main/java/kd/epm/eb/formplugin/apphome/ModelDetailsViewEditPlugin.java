package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Model details of an app home page: the model field shows the model the page was opened for
 * (custom param KEY_MODEL_ID, set by the home page before this runs and again when the user
 * picks another model).
 */
public class ModelDetailsViewEditPlugin extends AbstractFormPlugin {

    protected static final String KEY_MODEL_ID = "KEY_MODEL_ID";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(KEY_MODEL_ID));
        // Only a non-empty id is cached and set; otherwise the model field keeps its value.
        if (IDUtils.isNotEmptyLong(modelId)) {
            // The page cache holds strings, so the id is stored by toString.
            this.getPageCache().put(KEY_MODEL_ID, modelId.toString());
            this.getModel().setValue("model", modelId);
        }
    }
}
