package kd.epm.eb.formplugin.control.controlprocess.replace;

import java.io.Serializable;

/**
 * One chosen item of a control process cell (an operation or a value field): id, name and number.
 */
public class SimpleObject implements Serializable {

    /**
     * Kept fixed so serialized copies stay readable after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;

    public SimpleObject() {
    }

    /**
     * No checks on the arguments; any of id, name and number may be null, and each getter then
     * returns null.
     */
    public SimpleObject(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }
}
