// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
// read, delete and ShrekDB.queryCommandInfo work on the cells and change log of the OLAP stand-in (ShrekOlapServiceHelper).
package kd.epm.eb.common.olapdao;

import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

public class BgmdShrekDao {

    public static BgmdShrekDao getInstance() {
        return new BgmdShrekDao();
    }

    public BgmdOlapReader read(Model modelobj, String cubeNumber, Map memberInfo, List selectDims, OlapReadOption option, Dataset dataSet, Map functionVirtualMap, List closeableList, IOlapSandboxManager sandboxManager, Object invoke) {
        return read(modelobj, cubeNumber, memberInfo, selectDims, option);
    }

    /** Rows of the cells in the member range: the value, then the members of selectDims. */
    public BgmdOlapReader read(Model modelobj, String cubeNumber, Map queryMemberMap, List selectDims, Object object) {
        kd.bos.olap.dataSources.SelectCommandInfo query = new kd.bos.olap.dataSources.SelectCommandInfo();
        query.setDimensions(selectDims);
        query.setExcludeNull(true);
        if (queryMemberMap != null) {
            ((Map<?, ?>) queryMemberMap).forEach((k, v) -> query.addFilter(k, ((java.util.Collection<?>) v).stream().map(String::valueOf).toArray(String[]::new)));
        }
        kd.epm.eb.common.shrek.controller.ShrekOlapReader reader = kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.queryReader(modelobj, null, query, false, null);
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

    public void calcRule(OlapConnection conn, Model model, String cubeNumber, String number, Map map, List list, boolean flag) {
    }

    public void delete(Model model, String cubeNumber, Map realExecRange) {
        kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.deleteData(model.getId(), model.getId(), realExecRange, null, null);
    }

    public static class TransactionTraceInfo {

        public Object value;

        public Object tranTime;

        public Object time;

        public Object members;

        public BgmdShrekDao.Storage storage;

        public Object command;

        public String traceStr;
    }

    public interface Storage {

        String getName();
    }

    public static class ShrekDB {

        /** The change-log records of the cells in the range up to the date (of the trace, when given), newest first, at most logSize. */
        public static List<BgmdShrekDao.TransactionTraceInfo> queryCommandInfo(Long modelId, Long busModelId, Long datasetId, Map dimMembers, Date date, Long traceId, int logSize, IModelCacheHelper modelCacheHelper) {
            List<BgmdShrekDao.TransactionTraceInfo> infos = new java.util.ArrayList<>();
            String[] dims = modelCacheHelper.getDimensionNums(datasetId);
            List<kd.bos.dataentity.entity.DynamicObject> logs = kd.bos.runner.Store.find("shrek_log", null, null, 0);
            logs.sort(java.util.Comparator.comparing((kd.bos.dataentity.entity.DynamicObject l) -> (Date) l.get("time")).thenComparing(l -> l.getLong("id")).reversed());
            for (kd.bos.dataentity.entity.DynamicObject log : logs) {
                Object cellDataset = log.get("dataset");
                if (!modelId.equals(log.get("model")) || datasetId != null && datasetId != 0L && cellDataset != null && !datasetId.equals(cellDataset)
                        || date != null && ((Date) log.get("time")).after(date) || traceId != null && !Long.toHexString(traceId).equals(log.get("traceid"))
                        || dimMembers != null && ((Map<?, ?>) dimMembers).entrySet().stream().anyMatch(e -> log.getValues().containsKey(String.valueOf(e.getKey()))
                                && !((java.util.Collection<?>) e.getValue()).contains(log.get(String.valueOf(e.getKey()))))) {
                    continue;
                }
                TransactionTraceInfo info = new TransactionTraceInfo();
                info.value = log.get("FMONEY");
                info.time = log.get("time");
                info.members = java.util.Arrays.stream(dims).map(log::get).collect(java.util.stream.Collectors.toList());
                info.command = log.get("command");
                info.traceStr = log.getString("traceid");
                infos.add(info);
                if (logSize > 0 && infos.size() >= logSize) {
                    break;
                }
            }
            return infos;
        }
    }
}
