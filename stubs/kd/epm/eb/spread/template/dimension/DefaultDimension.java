// Stand-in, not the real class: a template's dimension, keeping id, name, number, order, member model and its property
// entries.
package kd.epm.eb.spread.template.dimension;

public class DefaultDimension implements IDimension, java.io.Serializable {

    private Long id;
    private String name;
    private String number;
    private Integer dseq;
    private String memberModel;
    private String shortNumber;

    public DefaultDimension() {
    }

    public DefaultDimension(long value, String string, String dimNumber, int value2, String entryEntity) {
        this((Long) value, string, dimNumber, (Integer) value2, entryEntity);
    }

    public DefaultDimension(Object object, Object string, Object dimNumber, Object integer) {
        setId(object);
        setName(string);
        setNumber(dimNumber);
        setDSeq(integer);
    }

    public DefaultDimension(Long longValue, String string, String string2, Integer integer, String string3) {
        this(longValue, string, string2, integer);
        this.memberModel = string3;
    }

    public void setName(Object name) {
        this.name = name == null ? null : String.valueOf(name);
    }

    public void setNumber(Object number) {
        this.number = number == null ? null : String.valueOf(number);
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getDSeq() {
        return dseq;
    }

    private final java.util.List<kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry> propertyEntries = new java.util.ArrayList<>();

    public java.util.List<kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry> getPropertyEntries() {
        return propertyEntries;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setId(Object value) {
        this.id = value == null || String.valueOf(value).isEmpty() ? null : Long.valueOf(String.valueOf(value));
    }

    public void setDSeq(Object value) {
        this.dseq = value == null ? null : Integer.valueOf(String.valueOf(value));
    }

    public void setMemberModel(Object memberModel) {
        this.memberModel = memberModel == null ? null : String.valueOf(memberModel);
    }

    public void setShortNumber(Object string) {
        this.shortNumber = string == null ? null : String.valueOf(string);
    }
}
