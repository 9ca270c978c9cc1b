// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class TemplateEntryPojo {

    private Long id;

    public TemplateEntryPojo() {
    }

    public TemplateEntryPojo(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
