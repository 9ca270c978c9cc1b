// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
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
        return null;
    }

    public BgmdOlapReader read(Model modelobj, String cubeNumber, Map queryMemberMap, List selectDims, Object object) {
        return null;
    }

    public void calcRule(OlapConnection conn, Model model, String cubeNumber, String number, Map map, List list, boolean flag) {
    }

    public void delete(Model model, String cubeNumber, Map realExecRange) {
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

        public static List<BgmdShrekDao.TransactionTraceInfo> queryCommandInfo(Long modelId, Long busModelId, Long datasetId, Map dimMembers, Date date, Long traceId, int logSize, IModelCacheHelper modelCacheHelper) {
            return null;
        }
    }
}
