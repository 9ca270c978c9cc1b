// Stand-in, not the real class: only what this project calls; a property value of a relation (its id, number and name).
package kd.epm.eb.common.dimension.dimensionrelation;

public class PropertyInfo {

    private Long id;
    private String number;
    private String name;

    PropertyInfo(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public Object getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
