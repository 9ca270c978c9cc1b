// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.List;

public class BaseRptProcessRequest {

    public BaseRptProcessRequest() {
    }

    public BaseRptProcessRequest(Long modelID, Long orgviewid, Long year, Long datatype, Long version, List templateEntityDtoList) {
    }

    public BaseRptProcessRequest(Long modelId, long entityViewId, Long year, Long dataType, Long version, List templateEntityDtoList) {
    }

    public BaseRptProcessRequest(Long modelId, Object longValue, long yearId, long dataTypeId, long versionId, List templateEntityDtos) {
    }

    public Object setCancelType(Object object) {
        return null;
    }

    public void setSchemeId(Long schemeId) {
    }

    public Object getPeriodId() {
        return null;
    }

    public Object getVersionId() {
        return null;
    }

    public Object getDataTypeId() {
        return null;
    }

    public static class CancelType {

        public static Object SCHEME;

        public static Object UNALLOC;

        public static Object TASK;
    }
}
