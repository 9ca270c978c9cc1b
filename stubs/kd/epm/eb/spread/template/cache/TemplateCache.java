// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.cache;

public class TemplateCache {

    public static void remove() {
    }
}
