package kd.epm.eb.formplugin.control.controlprocess.replace;

import java.io.Serializable;

/**
 * A registered bill (or its application) of a control process row: id, name and number of the
 * eb_structofbill node, and whether the bill comes from outside the platform.
 */
public class BillObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the full constructor sets the fields, and there are no setters; with the no-arg
     * constructor every field stays null or false.
     */
    private Long id;
    private String name;
    private String number;
    /**
     * Taken from the isfromouter field of the eb_structofbill node.
     */
    private boolean formouter;

    public BillObject() {
    }

    public BillObject(Long id, String name, String number, boolean formouter) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.formouter = formouter;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isFormouter() {
        return formouter;
    }
}
