// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.bizrule;

import com.google.common.graph.MutableGraph;

public class RuleExecutionContext {

    public RuleExecutionContext() {
    }

    public void setTotalGraph(MutableGraph graph) {
    }
}
