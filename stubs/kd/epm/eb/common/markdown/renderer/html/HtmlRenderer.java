// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.markdown.renderer.html;

public class HtmlRenderer {

    public static Object builder() {
        return null;
    }
}
