// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class TemplatePojo {

    public TemplatePojo() {
    }

    public TemplatePojo setTemplateIdLong(Long templateId) {
        return this;
    }

    public Long getTemplateIdLong() {
        return null;
    }
}
