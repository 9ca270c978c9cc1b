// Stand-in, not the real class: a new, empty template model (the fixed template's stand-in model, for every type).
package kd.epm.eb.spread.template;

import kd.epm.eb.spread.template.afix.FixTemplateModel;

public class TemplateFactory {

    public static ITemplateModel buildTemplateModel(Object templateType) {
        return new FixTemplateModel();
    }

    public static ITemplateModel buildTemplateModel() {
        return new FixTemplateModel();
    }
}
