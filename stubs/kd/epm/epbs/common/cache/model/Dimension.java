// Stand-in, not the real class: a dimension's id, number and name.
package kd.epm.epbs.common.cache.model;

public class Dimension {

    private Object id;
    private String number;
    private String name;

    public Dimension() {
    }

    public Dimension(Object id, Object number, Object name, Object memberModel, Object preset) {
        this.id = id;
        this.number = number == null ? null : number.toString();
        this.name = name == null ? null : name.toString();
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
