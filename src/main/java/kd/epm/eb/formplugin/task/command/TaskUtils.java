/*
 * Static query helpers over the eb_tasklist and eb_task entities. Each one takes a caller-built
 * QFBuilder and returns either the requested fields, in a map keyed by each row's id, or just the
 * primary keys. Every method skips the query when the builder is null or holds no filters, and
 * returns an immutable empty collection instead, so an unfiltered read of a whole table never
 * happens here. The eb_task variants may add an isclosed condition to the caller's builder before
 * querying.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.utils.QFBuilder;

import org.jetbrains.annotations.NotNull;

public class TaskUtils {

    /**
     * 查询任务列表数据
     * @param builder
     */
    public static Map<Long, DynamicObject> queryTaskList(QFBuilder builder){
        // The default field list includes id, which the overload needs because it keys every row
        // by that field.
        return queryTaskList(builder,"id,name,number,datatype,version,year,bizmodel,catalog,tpseq");
    }


    /**
     * 查询任务列表数据
     * @param builder
     * @param fields
     */
    public static Map<Long, DynamicObject> queryTaskList(QFBuilder builder,@NotNull String fields){
        // Callers passing their own fields must include id, since each row is keyed by
        // getLong("id"). Collectors.toMap throws IllegalStateException if two rows share an id.
        if(Objects.nonNull(builder) && !builder.getFilters().isEmpty()){
            // Stays the immutable empty map if the query returns null.
            Map<Long, DynamicObject> taskListMap = Collections.emptyMap();
            DynamicObjectCollection taskLists = QueryServiceHelper.query("eb_tasklist",
                    fields,builder.toArrays());
            if(Objects.nonNull(taskLists)){
                taskListMap = taskLists.stream().collect(Collectors.toMap(taskList -> taskList.getLong("id"), taskList ->taskList));
            }
            return  taskListMap;
        }
        return Collections.emptyMap();
    }


    /**
     * 查询任务列表Id
     * @param builder
     */
    public static List<Object> queryTaskListId(QFBuilder builder){
        if(Objects.nonNull(builder) && !builder.getFilters().isEmpty()){
            // No order-by is passed, and the 100000 argument caps how many keys come back.
            return QueryServiceHelper.queryPrimaryKeys("eb_tasklist",builder.toArrays(),null,100000);
        }
        return Collections.emptyList();
    }

    /**
     * 查询任务子任务列表数据
     * @param builder
     * @param containUnableSubTask-是否包含以关闭任务子任务 true-包含，false-不包含
     */
    public static Map<Long, DynamicObject> queryTask(QFBuilder builder,boolean containUnableSubTask){
        return queryTask(builder,containUnableSubTask,"id,name,number,taskseq,beginTime,deadline,modifydate,tasklist.id,isclosed");
    }

    /**
     * 查询任务子任务列表数据
     * @param builder
     * @param containUnableSubTask-是否包含以关闭任务子任务 true-包含，false-不包含
     */
    public static Map<Long, DynamicObject> queryTask(QFBuilder builder,boolean containUnableSubTask,
                                                     @NotNull String fields){
        if(Objects.nonNull(builder) && !builder.getFilters().isEmpty()){
            Map<Long, DynamicObject> taskMap = Collections.emptyMap();
            // This changes the caller's builder, so reusing it afterwards keeps the isclosed
            // condition. The emptiness check runs first, so the added condition never lets an
            // empty builder through.
            if(!containUnableSubTask){
                //不包含
                builder.and("isclosed","!=", SubTaskStatusEnum.UNABLE.getValue());
            }
            DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task",
                    fields,builder.toArrays());
            if(Objects.nonNull(tasks)){
                taskMap = tasks.stream().collect(Collectors.toMap(task -> task.getLong("id"), task -> task));
            }
            return taskMap;
        }
        return Collections.emptyMap();
    }


    /**
     * 查询主任务下的子任务Id
     * @param builder
     * @param containUnableSubTask-是否包含以关闭任务子任务 true-包含，false-不包含
     */
    public static List<Object> queryTaskIds(QFBuilder builder,boolean containUnableSubTask){
        if(Objects.nonNull(builder) && !builder.getFilters().isEmpty()){
            // Has the same side effect on the caller's builder as queryTask, and uses the same cap
            // of 100000 keys as queryTaskListId.
            if(!containUnableSubTask){
                //不包含
                builder.and("isclosed","!=", SubTaskStatusEnum.UNABLE.getValue());
            }
            return QueryServiceHelper.queryPrimaryKeys("eb_task",builder.toArrays(),null,100000);
        }
        return Collections.emptyList();
    }
}
