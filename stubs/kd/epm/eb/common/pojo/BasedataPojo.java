// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class BasedataPojo {

    private String name;
    private String number;
    private Long id;

    public BasedataPojo() {
    }

    public BasedataPojo(Object userId, Object string, Object assignee) {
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
