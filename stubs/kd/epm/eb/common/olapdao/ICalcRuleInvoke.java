// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.olapdao;

import kd.bos.olap.dataSources.OlapConnection;

public interface ICalcRuleInvoke {

    default void invoke(OlapConnection conn) {
    }
}
