// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc.base;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;

public class BaseView {

    public FormShowParameter getFormShowParameter() {
        return null;
    }

    public IDataModel getModel() {
        return null;
    }

    public String getFormId() {
        return null;
    }

    public Object getReturnData() {
        return null;
    }

    public AbstractBasePlugIn getParentView() {
        return null;
    }
}
