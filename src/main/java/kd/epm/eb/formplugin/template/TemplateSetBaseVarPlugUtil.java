/*
 * Static hook on the template partition setting plug-in and a base value; calling it runs no code.
 */
package kd.epm.eb.formplugin.template;

public class TemplateSetBaseVarPlugUtil {

    public static void registerListenerBaseVar(BgTemplatePartitionSettingPlugin bgTemplatePartitionSettingPlugin, Object varBase) {
    }
}
