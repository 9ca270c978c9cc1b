// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template;

public class TemplateModelJSONUtil {

    public static ITemplateModel parseITemplateModel(String templateData) {
        return null;
    }

    public static String toJSONString(ITemplateModel templateModel) {
        return null;
    }
}
