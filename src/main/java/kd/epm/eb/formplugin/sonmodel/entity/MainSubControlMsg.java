package kd.epm.eb.formplugin.sonmodel.entity;

/**
 * How a toolbar action is controlled on a sub model: "0" allowed, "1" blocked, "2" asks for confirmation.
 */
public class MainSubControlMsg {

    private String controlType;

    public MainSubControlMsg() {
    }

    /**
     * Only this constructor sets the type; the no-arg one leaves it null.
     */
    public MainSubControlMsg(String controlType) {
        this.controlType = controlType;
    }

    public String getControlType() {
        return controlType;
    }
}
