// Stand-in, not the real class: only what this project calls; holds a dataset's id, number and name.
package kd.epm.eb.common.dataSet;

public class BusinessModel {

    private Long id;
    private String number;
    private String name;

    public BusinessModel() {
    }

    public BusinessModel(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
