// Stand-in, not the real class: the adjustment bill page a validator checks (its data model and view).
package kd.epm.eb.business.adjust.validator;

public interface IAdjustValidatorSource {

    kd.bos.entity.datamodel.IDataModel getModel();

    kd.bos.form.IFormView getView();
}
