/*
 * Holds the custom attribute relation field key as a shared constant.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

public class RuleParamShowPlugin {
    public static final String custom_attribute_relation = "custom_attribute_relation";
}
