// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.afix.serializer;

import kd.epm.eb.spread.template.ITemplateModel;

public class FixtemplateSerializerUtil {

    public static String toJson(ITemplateModel templateModel) {
        return null;
    }

    public static ITemplateModel read(Object string) {
        return null;
    }
}
