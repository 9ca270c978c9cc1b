// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.task.entity;

public class RelTemplateDto {

    public RelTemplateDto() {
    }

    public Long getId() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Object getType() {
        return null;
    }

    public Object getTemplateVar() {
        return null;
    }

    public Object getTaskId() {
        return null;
    }

    public void setId(Long refTemplateId) {
    }

    public void setTaskId(Long curSubTaskId) {
    }

    public void setName(Object string) {
    }

    public void setNumber(Object string) {
    }

    public void setType(Object string) {
    }

    public void setTemplateVar(Object string) {
    }
}
