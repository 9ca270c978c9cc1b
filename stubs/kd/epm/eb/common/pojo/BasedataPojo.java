// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class BasedataPojo implements java.io.Serializable {

    private String name;
    private String number;
    private Long id;

    public BasedataPojo() {
    }

    public BasedataPojo(Object userId, Object string, Object assignee) {
        this.id = userId instanceof Number ? ((Number) userId).longValue() : null;
        this.name = string == null ? null : string.toString();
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

    public BasedataPojo setId(Long longValue) {
        this.id = longValue;
        return this;
    }

    public BasedataPojo setNumber(String string) {
        this.number = string;
        return this;
    }

    public BasedataPojo setName(String string) {
        this.name = string;
        return this;
    }
}
