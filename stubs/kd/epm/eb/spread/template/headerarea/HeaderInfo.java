// Stand-in, not the real class: a header of a dynamic template's rows or columns, keeping id, number, name, type,
// referenced dimension and sign (serializable: an area keeps its headers).
package kd.epm.eb.spread.template.headerarea;

public class HeaderInfo implements IHeaderInfo, java.io.Serializable {

    private Object id;

    private String number;

    private String name;

    private String type;

    private String refDim;

    private String sign;

    public HeaderInfo() {
    }

    public HeaderInfo(String string, Object number) {
        this.type = string;
        this.number = number == null ? null : String.valueOf(number);
    }

    public HeaderInfo(Object id, Object number, Object name, String string, Object string2, String string3) {
        this.id = id;
        this.number = number == null ? null : String.valueOf(number);
        this.name = name == null ? null : String.valueOf(name);
        this.type = string;
        this.refDim = string2 == null ? null : String.valueOf(string2);
        this.sign = string3;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getType() {
        return type;
    }

    /** The dimension of a property's header. */
    public String getRefDim() {
        return refDim;
    }
}
