// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity;

import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;

public class DataIntegrationRange {

    public DataIntegrationGetValType getGetValType() {
        return null;
    }

    public String getDimNumber() {
        return null;
    }
}
