package kd.epm.eb.formplugin.sonmodel;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Base of the bill pages of a model that may be a sub model: the main/sub controls of
 * BgmdMainSubController on a bill plug-in (as MainSubAbstractBasePlugin does for base data).
 */
public abstract class MainSubAbstractBillPlugin extends AbstractBillPlugIn implements BgmdMainSubController, IBgmdMainSubPlugin {

    /** The model of the bill (its "model" field); null while none is chosen. */
    @Override
    public Long getModelId() {
        Object model = this.getModel().getValue("model");
        // Any value other than a DynamicObject, including null, gives null instead of throwing.
        return model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : null;
    }
}
