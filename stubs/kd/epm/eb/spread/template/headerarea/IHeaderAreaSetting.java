// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.headerarea;

import java.util.Map;

public interface IHeaderAreaSetting {

    default void setHeaderTable(Map headerTable) {
    }

    default void setHeaderAreaInfo(HeaderAreaInfo headerAreaInfo) {
    }
}
