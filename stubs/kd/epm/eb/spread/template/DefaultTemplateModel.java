// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template;

public class DefaultTemplateModel implements kd.epm.eb.spread.template.ITemplateModel {

    public DefaultTemplateModel() {
    }
}
