// Stand-in, not the real class: a metric member of a partition, keeping id, number, name, scope, use and show number.
package kd.epm.eb.spread.template.metric;

public class DefaultMetricDimMmeber implements IMetricDimMmeber, java.io.Serializable {

    private Long id;

    private String number;

    private String name;

    private int scope;

    private String use;

    private String showNumber;

    public DefaultMetricDimMmeber() {
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Object value) {
        this.id = value == null ? null : Long.valueOf(String.valueOf(value));
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(Object dimMemberNumber) {
        this.number = dimMemberNumber == null ? null : String.valueOf(dimMemberNumber);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(Object name) {
        this.name = name == null ? null : String.valueOf(name);
    }

    @Override
    public int getScope() {
        return scope;
    }

    @Override
    public void setScope(int value) {
        this.scope = value;
    }

    @Override
    public String getUse() {
        return use;
    }

    @Override
    public void setUse(String use) {
        this.use = use;
    }

    @Override
    public void setShowNumber(Object showNumber) {
        this.showNumber = showNumber == null ? null : String.valueOf(showNumber);
    }
}
