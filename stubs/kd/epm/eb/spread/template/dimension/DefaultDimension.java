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

    public DefaultDimension(long id, String name, String dimNumber, int dseq, String entryEntity) {
        this((Long) id, name, dimNumber, (Integer) dseq, entryEntity);
    }

    public DefaultDimension(Object id, Object name, Object dimNumber, Object dseq) {
        setId(id);
        setName(name);
        setNumber(dimNumber);
        setDSeq(dseq);
    }

    public DefaultDimension(Long id, String name, String number, Integer dseq, String memberModel) {
        this(id, name, number, dseq);
        this.memberModel = memberModel;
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

    public void setId(Object id) {
        this.id = id == null || String.valueOf(id).isEmpty() ? null : Long.valueOf(String.valueOf(id));
    }

    public void setDSeq(Object dseq) {
        this.dseq = dseq == null ? null : Integer.valueOf(String.valueOf(dseq));
    }

    public void setMemberModel(Object memberModel) {
        this.memberModel = memberModel == null ? null : String.valueOf(memberModel);
    }

    public void setShortNumber(Object shortNumber) {
        this.shortNumber = shortNumber == null ? null : String.valueOf(shortNumber);
    }
}
