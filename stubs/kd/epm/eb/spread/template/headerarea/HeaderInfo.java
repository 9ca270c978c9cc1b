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

    public HeaderInfo(String type, Object number) {
        this.type = type;
        this.number = number == null ? null : String.valueOf(number);
    }

    public HeaderInfo(Object id, Object number, Object name, String type, Object refDim, String sign) {
        this.id = id;
        this.number = number == null ? null : String.valueOf(number);
        this.name = name == null ? null : String.valueOf(name);
        this.type = type;
        this.refDim = refDim == null ? null : String.valueOf(refDim);
        this.sign = sign;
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
