// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.markdown.renderer.html;

public class HtmlRenderer extends kd.epm.eb.common.markdown.renderer.Renderer {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public HtmlRenderer build() {
            return new HtmlRenderer();
        }
    }
}
