// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.markdown.renderer.text;

public class TextContentRenderer extends kd.epm.eb.common.markdown.renderer.Renderer {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public TextContentRenderer build() {
            return new TextContentRenderer();
        }
    }
}
