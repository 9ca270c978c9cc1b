package kd.epm.eb.formplugin.sonmodel.sync.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class MainSubSyncSchemeService {

    private static final MainSubSyncSchemeService INSTANCE = new MainSubSyncSchemeService();

    public static MainSubSyncSchemeService getInstance() {
        return INSTANCE;
    }


    public void initControlType(IFormView view, Long modelId) {
    }

    public void setControlDim(IFormView view, String subModelNumber) {
    }

    public void controlDimPropChange(IFormView view, Object newValue) {
    }

    public void controlRangePropChange(IFormView view, Object newValue) {
    }

    public String controlTypePropChange(Object newValue) {
        return null;
    }

    public void setControlInfoToSave(DynamicObject dynamicObject, boolean controlDim, Object controlRange, Object controlType) {
    }
}
