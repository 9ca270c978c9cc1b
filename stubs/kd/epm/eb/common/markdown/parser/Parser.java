// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.markdown.parser;

import kd.epm.eb.common.markdown.node.Node;

public class Parser {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public Parser build() {
            return new Parser();
        }
    }

    public Node parse(String gptResult) {
        return null;
    }
}
