package kd.epm.eb.formplugin.forecast.model;

import kd.epm.eb.formplugin.forecast.constant.PropsDataType;

/**
 * One message to the forecast custom control: its kind and its data (a JSON object, a string,
 * a list or a member).
 */
public class PropsData {

    private PropsDataType dataType;

    /**
     * No type check is made: the data must have the shape the control expects for dataType.
     */
    private Object data;

    public PropsData() {
    }

    public PropsDataType getDataType() {
        return dataType;
    }

    public void setDataType(PropsDataType dataType) {
        this.dataType = dataType;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
