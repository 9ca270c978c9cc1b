// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.markdown.renderer.text;

public class TextContentRenderer {

    public static Object builder() {
        return null;
    }
}
