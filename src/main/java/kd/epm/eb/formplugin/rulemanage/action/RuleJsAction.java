package kd.epm.eb.formplugin.rulemanage.action;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

public class RuleJsAction {

    public RuleJsAction() {
    }

    public Object args;

    public RuleJsAction(RuleManagePlugin3 plugin, Object args) {
    }

    public IFormView getView() {
        return null;
    }

    public IPageCache getPageCache() {
        return null;
    }

    public AbstractBasePlugIn getPlugin() {
        return null;
    }

    public CustomControl getCustomControl() {
        return null;
    }

    public ModelPojo getModelPojo() {
        return null;
    }

    public Long getModelId() {
        return null;
    }

    public long getBizCtrlRangeId() {
        return 0L;
    }

    public IDataModel getModel() {
        return null;
    }
}
