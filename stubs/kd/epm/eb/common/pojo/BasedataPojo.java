// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class BasedataPojo implements java.io.Serializable {

    private String name;
    private String number;
    private Long id;

    public BasedataPojo() {
    }

    public BasedataPojo(Object userId, Object name, Object assignee) {
        this.id = userId instanceof Number ? ((Number) userId).longValue() : null;
        this.name = name == null ? null : name.toString();
        this.number = assignee == null ? null : assignee.toString();
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public BasedataPojo setId(Long id) {
        this.id = id;
        return this;
    }

    public BasedataPojo setNumber(String number) {
        this.number = number;
        return this;
    }

    public BasedataPojo setName(String name) {
        this.name = name;
        return this;
    }
}
