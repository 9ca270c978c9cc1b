// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// queryReader and saveList read and write the cells of the OLAP stand-in (ShrekOlapServiceHelper): a row is the value,
// then the members in the order of the model's dimensions; a cell (BGCell) is written with its members and value.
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
        if (saveRequest.getDatas() == null) {
            return;
        }
        for (Object o : saveRequest.getDatas()) {
            kd.epm.eb.common.olapdao.BGCell cell = (kd.epm.eb.common.olapdao.BGCell) o;
            java.util.List<String> dims = new java.util.ArrayList<>(cell.getMemberMap().keySet());
            try (kd.epm.eb.common.shrek.controller.IShrekSave save = kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.saveData(
                    saveRequest.getModelId(), saveRequest.getDatasetId(), dims, null)) {
                save.add(dims.stream().map(d -> cell.getMemberMap().get(d)).toArray(String[]::new), cell.getValue());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public BgmdOlapReader queryReader(QueryRequest queryRequest) {
        kd.bos.olap.dataSources.SelectCommandInfo query = new kd.bos.olap.dataSources.SelectCommandInfo();
        query.addDims(kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(queryRequest.getModelId()).getDimensionNums(queryRequest.getDatasetId()));
        query.setExcludeNull(true);
        if (queryRequest.getMemberMap() != null) {
            ((java.util.Map<?, ?>) queryRequest.getMemberMap()).forEach((d, m) -> query.addFilter(d, m instanceof java.util.Collection
                    ? ((java.util.Collection<?>) m).stream().map(String::valueOf).toArray(String[]::new) : m instanceof Object[]
                    ? java.util.Arrays.stream((Object[]) m).map(String::valueOf).toArray(String[]::new) : new String[] {String.valueOf(m)}));
        }
        kd.epm.eb.common.shrek.controller.ShrekOlapReader reader = kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.queryReader(
                queryRequest.getModelId(), kd.epm.eb.common.cache.impl.Dataset.of(queryRequest.getDatasetId()), query, false, null);
        return new BgmdOlapReader() {
            @Override
            public boolean hasNext() {
                return reader.hasNext();
            }

            @Override
            public Object[] next() {
                return reader.next();
            }
        };
    }

    public void saveList(SaveRequest saveRequest, OlapWriteOption olapWriteOption) {
        saveList(saveRequest);
    }
}
