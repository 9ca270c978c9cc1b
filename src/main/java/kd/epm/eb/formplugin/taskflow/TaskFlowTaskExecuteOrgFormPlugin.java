/*
 * Fills the grid "entryentity" with one row per sub-task id taken from the Base64-serialized
 * "subTaskIds" form parameter. Each row shows the task name, the sub-task name and the sub-task's
 * execute organisations. The model id comes from the "model" custom parameter.
 */
package kd.epm.eb.formplugin.taskflow;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class TaskFlowTaskExecuteOrgFormPlugin extends AbstractFormPlugin {
    
    @Override
    public void afterCreateNewData(EventObject e) {
        loadEntryData();
    }
    
    public void loadEntryData() {
        // Existing rows are removed first, so loading again never duplicates rows.
        this.getModel().deleteEntryData("entryentity");
        List<Long> subTaskIds = (List<Long>)SerializationUtils.deSerializeFromBase64((String)this.getCustomFormParam("subTaskIds"));
        Map<Object, DynamicObject> taskMap = BusinessDataServiceHelper.loadFromCache("eb_task",
                new QFilter("id", "in", subTaskIds).toArray());
        // When no task is found for any id, the grid is left empty.
        if (taskMap.isEmpty()) {
            return;
        }
        Map<Long, Set<String>> executeOrgNamesMap = BgTaskDeployListService.getInstance().getSubTaskExecuteOrgNames(getModelId(), subTaskIds);
        this.getModel().beginInit();
        // Rows are created for every id up front, but i advances only for ids whose task was
        // found. Found tasks therefore fill rows in order, skipping missing ids.
        int[] index = this.getModel().batchCreateNewEntryRow("entryentity", subTaskIds.size());
        int i = 0;
        for (Long subTaskId : subTaskIds) {
            DynamicObject object = taskMap.get(subTaskId);
            if (object == null) {
                continue;
            }
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", index[i++]);
            rowEntity.set("taskname", object.getString("tasklist.name"));
            rowEntity.set("subtaskname", object.getString("name"));
            Set<String> executeOrgSet = executeOrgNamesMap.get(subTaskId);
            if (CollectionUtils.isNotEmpty(executeOrgSet)) {
                // Organisation names are joined with ";", so {"A","B"} gives "A;B". A missing or
                // empty set leaves the column unset.
                rowEntity.set("executeorg", String.join(";", executeOrgSet));
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(getCustomFormParam("model"));
    }
}
