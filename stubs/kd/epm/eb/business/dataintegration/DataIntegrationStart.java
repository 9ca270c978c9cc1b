// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration;

import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;

public class DataIntegrationStart {

    public static DataIntegrationStart getInstance(ExecuteCondition executeCondition) {
        return null;
    }

    public void run(boolean flag) {
    }

    public Object getActionId() {
        return null;
    }
}
