// Stand-in, not the real class: only what this project calls, with plain defaults; getEntityRang gives the numbers of the
// detail (leaf) entity members of the model's store records that a range JSON names: scope 10 the member, 90 its leaves below;
// getExecuteProjectByEntity the ids of those of the enabled plans that an execute scheme's rows name; getQueryExecuteProject the execution
// schemes of given ids (or the one of a number); getQueryDataRecord and getQueryCollectionProject the model's application records and plans.
package kd.epm.eb.business.dataGather.service;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataCollectionService {

    public static List<String> getEntityRang(Object entityrang, Long modelId) {
        List<String> numbers = new java.util.ArrayList<>();
        if (entityrang == null || entityrang.toString().isEmpty()) {
            return numbers;
        }
        List<DynamicObject> members = kd.bos.runner.Store.find("epm_entitymembertree", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)}, null, -1);
        java.util.function.Function<DynamicObject, List<DynamicObject>> children = m -> members.stream()
                .filter(c -> c.get("parent") instanceof DynamicObject && m.getPkValue().equals(((DynamicObject) c.get("parent")).getPkValue())).collect(java.util.stream.Collectors.toList());
        for (Object o : com.alibaba.fastjson.JSON.parseArray(entityrang.toString())) {
            Map<?, ?> c = (Map<?, ?>) o;
            java.util.Deque<DynamicObject> todo = new java.util.ArrayDeque<>();
            members.stream().filter(m -> String.valueOf(c.get("number")).equals(m.getString("number"))).forEach(todo::add);
            while (!todo.isEmpty()) {
                DynamicObject m = todo.poll();
                List<DynamicObject> below = children.apply(m);
                if (below.isEmpty() && !numbers.contains(m.getString("number"))) {
                    numbers.add(m.getString("number"));
                } else if ("90".equals(String.valueOf(c.get("scope")))) {
                    todo.addAll(below);
                }
            }
        }
        return numbers;
    }

    /** The ids of the detail entity members in the ranges (entityrang) of the enabled plans of the model that the execute scheme's rows (project) name. */
    public static List<Long> getExecuteProjectByEntity(Long modelId, Long executeId) {
        DynamicObject execute = kd.bos.runner.Store.byId("eb_collectionexecute", executeId);
        java.util.Set<String> numbers = new java.util.LinkedHashSet<>();
        if (execute != null && execute.get("entryentity") instanceof DynamicObjectCollection) {
            for (DynamicObject row : execute.getDynamicObjectCollection("entryentity")) {
                DynamicObject plan = kd.bos.runner.Store.byId("eb_collectionconfig", row.getLong("project"));
                if (plan != null && plan.getBoolean("status") && modelId != null && modelId.equals(plan.getLong("model"))) {
                    numbers.addAll(getEntityRang(plan.get("entityrang"), modelId));
                }
            }
        }
        return kd.bos.runner.Store.find("epm_entitymembertree", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)}, null, 0).stream()
                .filter(m -> numbers.contains(m.getString("number"))).map(m -> m.getLong("id")).collect(java.util.stream.Collectors.toList());
    }

    /** The execution schemes (eb_collectionexecute) of these ids. */
    public static DynamicObject[] getQueryExecuteProject(List objects) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.load("eb_collectionexecute", null, new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "in", objects)});
    }

    public static Map<String, String> timeTransformDate(Integer timefield) {
        return null;
    }

    /** The model's application records (eb_collectionrecord), in their order. */
    public static DynamicObjectCollection getQueryDataRecord(Long modelId) {
        return kd.bos.runner.Store.query("eb_collectionrecord", "id,model,appname,appnumber,cloudname,cloudnumber,dseq", new kd.bos.orm.query.QFilter("model", "=", modelId), "dseq", 0);
    }

    /** The model's collection plans (eb_collectionconfig). */
    public static DynamicObjectCollection getQueryCollectionProject(Long modelId) {
        return kd.bos.runner.Store.query("eb_collectionconfig", "id,number,name,apprecord,status", new kd.bos.orm.query.QFilter("model", "=", modelId), "id", 0);
    }

    /** The execution scheme (eb_collectionexecute) of that number. */
    public static DynamicObject getQueryExecuteProject(String number) {
        DynamicObject[] found = kd.bos.servicehelper.BusinessDataServiceHelper.load("eb_collectionexecute", null, new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", number)});
        return found.length == 0 ? null : found[0];
    }

    public static List<Long> getExecuteProjectByEntity(Long modelId, long value) {
        return getExecuteProjectByEntity(modelId, Long.valueOf(value));
    }
}
