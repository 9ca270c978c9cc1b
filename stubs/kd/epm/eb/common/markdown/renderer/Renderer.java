// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.markdown.renderer;

import kd.epm.eb.common.markdown.node.Node;

public class Renderer {

    public String render(Node document) {
        return null;
    }

    public void render(Node document, Appendable appendable) {
    }
}
