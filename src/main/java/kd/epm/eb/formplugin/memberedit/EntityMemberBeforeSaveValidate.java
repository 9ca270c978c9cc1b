/*
 * Holds the data model, form view and model id of an entity member form. At construction it builds
 * an EntityMemberSaveValidator from the member's "id" value, and all four fields are final and set
 * only there.
 */
package kd.epm.eb.formplugin.memberedit;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.IDUtils;

public class EntityMemberBeforeSaveValidate {

    private final IDataModel dataModel;

    private final IFormView formView;

    private final Long modelId;
    private final static String LONG_NUMBER_FIELD = "longnumber";

    private final EntityMemberSaveValidator validator;

    public EntityMemberBeforeSaveValidate(IDataModel dataModel, IFormView formView, Long modelId) {
        this.dataModel = dataModel;
        this.formView = formView;
        this.modelId = modelId;
        this.validator = new EntityMemberSaveValidator(IDUtils.toLong(dataModel.getValue("id")));
    }

}
