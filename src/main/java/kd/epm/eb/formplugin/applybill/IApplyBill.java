package kd.epm.eb.formplugin.applybill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;

/**
 * An apply bill form: its bill id is the id of the bill open in the model and its attachments are
 * in the panel "attachmentpanelap", saved with the bill itself; audit and reject forms answer the
 * central bill's id and save the attachments on the central bill. Members and dimensions come from
 * the cache of the bill's model.
 */
public interface IApplyBill {

    String KEY_ATTACHMENT_PANEL = "attachmentpanelap";

    IDataModel getModel();

    IFormView getView();

    Long getModelId();

    default IModelCacheHelper getModelCacheHelper() {
        // One model cache per model id, obtained by getOrCreate.
        return ModelCacheContext.getOrCreate(getModelId());
    }

    /** The data model of the bill. */
    default IDataModel getDataModel() {
        return getModel();
    }

    default Long getBillId() {
        return IDUtils.toLong(getModel().getValue("id"));
    }

    default AttachmentPanel getAttachmentPanel() {
        return getView().getControl(KEY_ATTACHMENT_PANEL);
    }

    /**
     * Does nothing by default; an implementation decides whether and where attachments are saved.
     */
    default void saveAttachment() {
    }
}
