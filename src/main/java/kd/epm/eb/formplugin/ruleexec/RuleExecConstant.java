/*
 * Declares no members, so implementing it adds nothing to a class.
 */
package kd.epm.eb.formplugin.ruleexec;

public interface RuleExecConstant {
}
