package kd.epm.eb.formplugin.analysereport.function;

public interface ConditionPluginHandler {
}
