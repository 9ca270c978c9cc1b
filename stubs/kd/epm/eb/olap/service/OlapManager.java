// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.olap.service;

import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

public class OlapManager {

    public static OlapManager getInstance() {
        return new OlapManager();
    }

    public void saveList(SaveRequest saveRequest) {
    }

    public BgmdOlapReader queryReader(QueryRequest queryRequest) {
        return null;
    }

    public void saveList(SaveRequest saveRequest, OlapWriteOption olapWriteOption) {
    }
}
