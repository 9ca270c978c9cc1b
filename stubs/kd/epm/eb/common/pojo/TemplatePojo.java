// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class TemplatePojo {

    private Long templateIdLong;

    public TemplatePojo() {
    }

    public TemplatePojo setTemplateIdLong(Long templateId) {
        this.templateIdLong = templateId;
        return this;
    }

    public Long getTemplateIdLong() {
        return templateIdLong;
    }
}
