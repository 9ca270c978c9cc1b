// Stand-in, not the real class: only what this project calls; a template linked to a sub-task, holding what it is given.
package kd.epm.eb.business.task.entity;

public class RelTemplateDto implements java.io.Serializable {

    private Long id;
    private Object taskId;
    private String number;
    private String name;
    private Object type;
    private Object templateVar;

    public RelTemplateDto() {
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

    public Object getType() {
        return type;
    }

    public Object getTemplateVar() {
        return templateVar;
    }

    public Object getTaskId() {
        return taskId;
    }

    public void setId(Long refTemplateId) {
        this.id = refTemplateId;
    }

    public void setTaskId(Long curSubTaskId) {
        this.taskId = curSubTaskId;
    }

    public void setName(Object string) {
        this.name = string == null ? null : string.toString();
    }

    public void setNumber(Object string) {
        this.number = string == null ? null : string.toString();
    }

    public void setType(Object string) {
        this.type = string;
    }

    public void setTemplateVar(Object string) {
        this.templateVar = string;
    }
}
