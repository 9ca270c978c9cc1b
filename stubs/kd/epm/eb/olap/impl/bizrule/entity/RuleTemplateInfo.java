// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.bizrule.entity;

public class RuleTemplateInfo {

    public RuleTemplateInfo() {
    }

    public RuleTemplateInfo(Long modelId, Long templateId) {
    }

    public RuleTemplateInfo(Long modelId, Long templateId, Object id, Object tempScope) {
    }
}
