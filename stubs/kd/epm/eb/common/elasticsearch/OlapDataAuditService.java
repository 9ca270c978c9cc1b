// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.elasticsearch;

import kd.bos.olap.dataSources.ComputingCommandInfo;

public class OlapDataAuditService {

    public static OlapDataAuditService getInstance() {
        return new OlapDataAuditService();
    }

    public void clearCache(String modelNumber) {
    }

    public void enhanceCommandWithAudit(String number, String cubeNumber, ComputingCommandInfo computing) {
    }
}
