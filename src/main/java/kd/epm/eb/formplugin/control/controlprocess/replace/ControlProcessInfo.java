package kd.epm.eb.formplugin.control.controlprocess.replace;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class ControlProcessInfo {

    public void updateRowInfo(int index, String clickkey, List valueList) {
    }

    public ControlProcessRowInfo getRowInfo(int index) {
        return null;
    }

    public List<ControlProcessRowInfo> getRowInfos() {
        return null;
    }

    public static ControlProcessInfo convertTo(DynamicObject parasettings) {
        return null;
    }

    public void putInModel(Object model, IFormView view) {
    }

    public List<DynamicObject> createSaveEntry() {
        return null;
    }

    public void updateRowInfo(int index, String clickkey, ArrayList arrayList) {
    }
}
