package kd.epm.eb.formplugin.rulebatch;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class RuleBatchJsAction {

    public RuleBatchJsAction() {
    }

    public Object args;

    public RuleBatchJsAction(RuleBatchPlugin plt, Object args) {
    }

    public IPageCache getPageCache() {
        return null;
    }

    public AbstractBasePlugIn getPlugin() {
        return null;
    }

    public IFormView getView() {
        return null;
    }

    public IDataModel getModel() {
        return null;
    }

    public CustomControl getCustomControl() {
        return null;
    }
}
