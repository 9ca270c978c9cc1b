/*
 * Marker interface for the rule group list; it declares no constants.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

public interface RuleGroupListPlugin2Constant {
}
