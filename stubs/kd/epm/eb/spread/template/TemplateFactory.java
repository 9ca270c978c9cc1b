// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template;

public class TemplateFactory {

    public static ITemplateModel buildTemplateModel(Object object) {
        return null;
    }

    public static ITemplateModel buildTemplateModel() {
        return null;
    }
}
