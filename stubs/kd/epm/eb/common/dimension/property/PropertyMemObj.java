// Stand-in, not the real class: only what this project calls, with plain defaults; a property value: keeps the id, name, number
// and dseq it is given; serializable, as a float paste row carries it.
package kd.epm.eb.common.dimension.property;

public class PropertyMemObj implements java.io.Serializable {

    private Object id;
    private Object name;
    private Object number;
    private Object dseq;

    public PropertyMemObj() {
    }

    public PropertyMemObj(Object id, Object name, Object number, int value) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Object getId() {
        return id;
    }

    public void setDseq(Object dseq) {
        this.dseq = dseq;
    }

    public String getNumber() {
        return number == null ? null : number.toString();
    }

    public String getName() {
        return name == null ? null : name.toString();
    }

    public Object getDseq() {
        return dseq;
    }
}
