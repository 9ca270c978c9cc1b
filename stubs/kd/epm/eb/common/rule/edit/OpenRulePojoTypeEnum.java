// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

public enum OpenRulePojoTypeEnum {
    PREVIEW, NEW, EDIT, COPY, RULE_BATCH, NORMAL, READ_ONLY;
}
