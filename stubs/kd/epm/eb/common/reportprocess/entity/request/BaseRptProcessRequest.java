// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the model, organisation view,
// period, data type, version and the template/organisation pairs it is made with.
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.List;

public class BaseRptProcessRequest {

    public BaseRptProcessRequest() {
    }

    private Long modelId;
    private Object viewId;
    private Object periodId;
    private Object dataTypeId;
    private Object versionId;
    private List templateEntityDtoList;

    public BaseRptProcessRequest(Long modelID, Long orgviewid, Long year, Long datatype, Long version, List templateEntityDtoList) {
        this(modelID, (Object) orgviewid, year, datatype, version, templateEntityDtoList, 0);
    }

    public BaseRptProcessRequest(Long modelId, long entityViewId, Long year, Long dataType, Long version, List templateEntityDtoList) {
        this(modelId, (Object) entityViewId, year, dataType, version, templateEntityDtoList, 0);
    }

    public BaseRptProcessRequest(Long modelId, Object orgViewId, long yearId, long dataTypeId, long versionId, List templateEntityDtos) {
        this(modelId, orgViewId, (Object) yearId, dataTypeId, versionId, templateEntityDtos, 0);
    }

    private BaseRptProcessRequest(Long modelId, Object viewId, Object periodId, Object dataTypeId, Object versionId, List templateEntityDtoList, int kept) {
        this.modelId = modelId;
        this.viewId = viewId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.templateEntityDtoList = templateEntityDtoList;
    }

    public Long getModelId() {
        return modelId;
    }

    public Object getViewId() {
        return viewId;
    }

    public List getTemplateEntityDtoList() {
        return templateEntityDtoList;
    }

    public Object setCancelType(Object cancelType) {
        return null;
    }

    public void setSchemeId(Long schemeId) {
    }

    public Object getPeriodId() {
        return periodId;
    }

    public Object getVersionId() {
        return versionId;
    }

    public Object getDataTypeId() {
        return dataTypeId;
    }

    public static class CancelType {

        public static Object SCHEME;

        public static Object UNALLOC;

        public static Object TASK;
    }
}
