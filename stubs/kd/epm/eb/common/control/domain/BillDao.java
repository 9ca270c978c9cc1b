// Stand-in, not the real class: only what this project calls; a bill of the bill tree: its id, name and entity number
// (kept through JSON, with setters).
package kd.epm.eb.common.control.domain;

public class BillDao {

    private Long id;
    private String name;
    private String number;

    public BillDao() {
    }

    public BillDao(Object id, Object text, String entityNumber) {
        this.id = id == null ? null : Long.valueOf(String.valueOf(id));
        this.name = text == null ? null : text.toString();
        this.number = entityNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
