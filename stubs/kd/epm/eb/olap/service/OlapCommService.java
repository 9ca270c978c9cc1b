// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; save and
// queryList write and read the OLAP stand-in's cells through OlapManager.
package kd.epm.eb.olap.service;

import java.util.List;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

public class OlapCommService {

    public static OlapCommService getInstance() {
        return new OlapCommService();
    }

    public void save(SaveRequest saveRequest) {
        OlapManager.getInstance().saveList(saveRequest);
    }

    /** The cells in the request's members, each with its members by dimension and its value. */
    public List<BGCell> queryList(QueryRequest request) {
        List<String> dims = java.util.Arrays.asList(kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(request.getModelId()).getDimensionNums(request.getDatasetId()));
        List<BGCell> cells = new java.util.ArrayList<>();
        try (kd.epm.eb.common.olapdao.BgmdOlapReader reader = OlapManager.getInstance().queryReader(request)) {
            while (reader.hasNext()) {
                cells.add(kd.epm.eb.common.olapdao.BGCells.of(reader.next(), dims));
            }
        }
        return cells;
    }

    public List<BGCell> calcAndSave(AlgoCalcRequest algoCalcRequest) {
        return null;
    }

    public List<BGCell> queryLeafList(QueryRequest queryRequest) {
        return null;
    }
}
