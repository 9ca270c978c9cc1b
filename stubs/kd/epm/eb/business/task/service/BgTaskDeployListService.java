// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// the task packages (eb_tasklist) of the filters and those with tasks (eb_task) come from the in-memory store.
package kd.epm.eb.business.task.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.task.entity.RelTemplateDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;

public class BgTaskDeployListService {

    public static BgTaskDeployListService getInstance() {
        return new BgTaskDeployListService();
    }

    public String getNameByIdAndEntityName(Long taskPackId, String string) {
        return null;
    }

    public String getNameByIdAndEntityName(long taskPackId, String string) {
        return null;
    }

    public Map<Long, SubTaskStatusEnum> getSubTasksStatus(Set taskIds) {
        return null;
    }

    public Set<String> checkSubTaskMonitorComplete(Long modelId, Long taskPack) {
        return null;
    }

    public boolean isTaskPackageNotExistEnableTask(long taskId) {
        return false;
    }

    public boolean isTaskNotEnable(long taskId) {
        return false;
    }

    public Long getDefaultViewId(Long modelId, long bizModelId, long taskPackId) {
        return null;
    }

    public DynamicObject[] getSubTaskData(long value, long taskPackId, String string) {
        return null;
    }

    public Map<String, String> getSubTaskDispatchOrgStatus(Set subTaskIds) {
        return null;
    }

    public Set<Long> getSubTaskIds(Long modelId, long taskPackId, boolean onlyEnable) {
        return null;
    }

    public boolean isOpenTaskPermControl(Long modelId) {
        return false;
    }

    public DynamicObjectCollection getHasDataTaskPagePeriods(Long modelId, Long bizModelId) {
        return null;
    }

    public Long getUserInItDefaultPeriod(Long modelId, Long bizModelId) {
        return null;
    }

    public DynamicObject[] getTaskPackageData(List qFilters) {
        return kd.bos.runner.Store.find("eb_tasklist", qFilters, "tpseq", 0).toArray(new DynamicObject[0]);
    }

    public Set<Long> getExistSubTask(DynamicObject[] taskPackageData) {
        Set<Long> ids = new java.util.HashSet<>();
        for (DynamicObject task : kd.bos.runner.Store.find("eb_task", null, null, 0)) {
            DynamicObject pack = task.getDynamicObject("tasklist");
            if (pack != null) {
                ids.add(pack.getLong("id"));
            }
        }
        return ids;
    }

    public Map<Long, Map<String, String>> getSubTaskDisPatchInfo(Long taskPackageId) {
        return null;
    }

    public Map<Long, String> getSubTaskName(Set allSubTaskIds) {
        return null;
    }

    public List<Long> getTaskPackageOrderList(List pageTaskPackageIdList) {
        return null;
    }

    public boolean existCurSubTask(Long subTaskId) {
        return false;
    }

    public DynamicObject getTaskPackageData(Long modelId, Object longValue) {
        return null;
    }

    public boolean existSubTask(Long modelId, Long taskPackId) {
        return false;
    }

    public Long getDefaultViewId(Long modeId, Long bizModelId, Long taskPackageId) {
        return null;
    }

    public List<Map<String, Object>> getCurVariableInfo(Long curTaskPackageId) {
        return null;
    }

    public Integer getTaskPackageMaxSeq(Long modelId) {
        return null;
    }

    public String checkVarInTemplate(Object bizModel, DynamicObjectCollection entries, List list) {
        return null;
    }

    public Map<String, Set<String>> checkVarAndRetErrMessage(Map taskVariable, Map variables) {
        return null;
    }

    public Map<String, Long> getVariablesId(Set varNumbers, Long modelId) {
        return null;
    }

    public String getNeedFillValueVariableMes(Map noFillValueVariables, IModelCacheHelper modelCache) {
        return null;
    }

    public boolean existSameTaskCatLogName(Long modelId, long yearId, long versionId, long datatypeId, String catalog, Long curTaskPackageId) {
        return false;
    }

    public Map<String, List<String>> getTemplateVars(ArrayList arrayList) {
        return null;
    }

    public Map<String, Set<String>> checkVarAndRetErrMessage(HashMap hashMap, Map templateVars) {
        return null;
    }

    public Integer getSubMaxSeq(Long modelId, Long curTaskPackageId) {
        return null;
    }

    public Map<Long, Map<Long, RelTemplateDto>> getSubTaskRelTemplates(Set subTaskIds, Long modelId) {
        return null;
    }

    public Map<Long, RelTemplateDto> getSubTaskRelTemplates(IModelCacheHelper jdmc, Long modelId, List tempIds, Long curSubTaskId) {
        return null;
    }

    public boolean existSameSubTaskName(Long modelId, Long curTaskPackageId, String childName, Long curSubTaskId) {
        return false;
    }

    public Date getOldBeginTime(Long taskId) {
        return null;
    }

    public Map<Object, DynamicObject> getSubTaskDataMap(Long modelId, Long curTaskPackageId) {
        return null;
    }

    public boolean checkCircle(long curTaskId, Map relMap, Set set) {
        return false;
    }

    public String getTemplateVariable(IModelCacheHelper modelCacheHelper, Map map) {
        return null;
    }

    public Set<Long> getTaskProcessTemplateIds(Long taskId) {
        return null;
    }

    public boolean isAssigned(Long curSubTaskId) {
        return false;
    }

    public Map<Long, Set<String>> getSubTaskExecuteOrgNames(Long modelId, Set subTaskIds) {
        return null;
    }

    public Set<Long> getExistNoUnableTaskPackageIds(Long modelId) {
        return null;
    }

    public Map<Long, Set<String>> getSubTaskExecuteOrgNames(Long modelId, List subTaskIds) {
        return null;
    }

    public String checkTaskMonitor(Object modelId, Set taskIds, Object object, Object submitEntityId, Object entityViewId) {
        return null;
    }


    public <T> T getSubTaskData(Long... modelIds) {
        return null;
    }
}
