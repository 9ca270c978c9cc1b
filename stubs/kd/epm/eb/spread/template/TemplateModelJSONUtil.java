// Stand-in, not the real class: a template model as JSON, the one format of FixtemplateSerializerUtil (no spreadsheet engine).
package kd.epm.eb.spread.template;

import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;

public class TemplateModelJSONUtil {

    public static ITemplateModel parseITemplateModel(String templateData) {
        return FixtemplateSerializerUtil.read(templateData);
    }

    public static String toJSONString(ITemplateModel templateModel) {
        return FixtemplateSerializerUtil.toJson(templateModel);
    }
}
