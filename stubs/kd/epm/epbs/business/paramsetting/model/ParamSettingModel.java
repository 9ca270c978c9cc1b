// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its type.
package kd.epm.epbs.business.paramsetting.model;

public class ParamSettingModel {

    private Object type;

    public ParamSettingModel() {
    }

    public ParamSettingModel(Object type) {
        this.type = type;
    }

    public Object getType() {
        return type;
    }

    public Object getParamsWithDateType() {
        return null;
    }
}
