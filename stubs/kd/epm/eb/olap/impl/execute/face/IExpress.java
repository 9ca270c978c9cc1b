// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.execute.face;

import java.util.List;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public interface IExpress {

    default List<ExprPanel> toPanel(PanelEnvironment env) {
        return null;
    }

    default void doCheck(CheckEnvironment checkEnvironment) {
    }

    default boolean checkRightHasNumber() {
        return false;
    }

    default java.util.Set<String> checkRuleEnlarge(kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator evaluator) {
        return new java.util.HashSet<>(0);
    }
}
