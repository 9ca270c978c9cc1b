// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance. A target
// issue on the cube stand-in: getSrcOlap gives the cells of the record's organisations (its entity numbers), data type and
// version in the data set of the scheme's business model; checkDimMapper the source members that the dimension mappings
// (bgm_targetschemedimmapper of the source and target business models: per dimension, rows source member → target member)
// do not map; executeTargetSchemeToDecompose writes each source cell, its mapped members replaced, into the data set of the
// target business model, and saves the decomposition scheme (eb_decompose_scheme of the record, in the status given,
// a target scheme of the target business model with the record's version, data type and audit trail and its scheme's currency)
// with a first task (eb_decompose_task) per issued cell: its mapped members, entity, account and value.
package kd.epm.eb.business.target.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.epm.eb.business.target.entity.TargetSchemeDimMapper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class TargetSchemeService {

    public static TargetSchemeService getInstance() {
        return new TargetSchemeService();
    }

    public Map<String, List<String>> getMappingMapByTargetScheme(DynamicObject targetScheme, DynamicObject srcModel, long srcModelId, IModelCacheHelper srcModelCache, Long dataSetId, boolean flag) {
        return null;
    }

    public Map<String, List<Long>> getMappingByTargetRecord(long pkId, Long dataSetId, Long busModelId) {
        return null;
    }

    public List<Long> getMappingDataSetByTargetRecord(Long primaryKeyValue) {
        return null;
    }

    /** A cell of the cube stand-in: its members (dimension number → member number) and its value. */
    private static class SrcCell extends IKDCell {
        private final Map<String, String> members = new LinkedHashMap<>();
        private final Object value;

        SrcCell(DynamicObject cell) {
            cell.getValues().forEach((k, v) -> {
                if (!List.of("id", "model", "dataset", "FMONEY").contains(k) && v != null) {
                    members.put(k, String.valueOf(v));
                }
            });
            value = cell.get("FMONEY");
        }
    }

    public List<IKDCell> getSrcOlap(long recordId) {
        DynamicObject record = Store.byId("bgm_targetschemerecord", recordId);
        List<IKDCell> cells = new ArrayList<>();
        if (record == null || record.getString("entity") == null || record.getString("entity").isEmpty()) {
            return cells;
        }
        DynamicObject scheme = member(record.get("targetscheme"));
        Map<String, Object> range = new LinkedHashMap<>();
        range.put("Entity", List.of(record.getString("entity").split(",")));
        for (String field : new String[] {"datatype", "version"}) {
            DynamicObject member = member(record.get(field));
            if (member != null) {
                range.put(member.getDynamicObject("dimension").getString("number"), member.getString("number"));
            }
        }
        Long modelId = member(scheme.get("model")).getLong("id");
        Long datasetId = datasetOf(member(scheme.get("bizmodel")));
        ShrekOlapServiceHelper.cells(modelId, datasetId == null ? modelId : datasetId, range).forEach(c -> cells.add(new SrcCell(c)));
        return cells;
    }

    public void executeTargetSchemeToDecompose(long recordId, List datas, long modelId, long bizModelId, long srcBizCtrlId, long tarBizCtrlId, String schemeStatus) {
        Map<String, Map<String, String>> mappings = mappings(srcBizCtrlId, tarBizCtrlId);
        Long datasetId = datasetOf(Store.byId("eb_businessmodel", tarBizCtrlId));
        // the decomposition scheme of the issue, in the status given
        DynamicObject record = Store.byId("bgm_targetschemerecord", recordId);
        DynamicObject scheme = Store.newObject("eb_decompose_scheme");
        scheme.set("model", modelId);
        scheme.set("targetrecord", recordId);
        scheme.set("number", record == null ? null : record.getString("number"));
        scheme.set("name", record == null ? null : record.getString("number"));
        scheme.set("status", schemeStatus);
        // a target scheme of the target business model: the record's version, data type and audit trail, its scheme's currency
        scheme.set("type", kd.epm.eb.common.decompose.entity.DecomposeSchemeType.TARGET.getValue());
        scheme.set("bizmodel", tarBizCtrlId);
        for (String field : new String[] {"version", "datatype", "audittrail"}) {
            scheme.set(field, record == null ? null : record.get(field));
        }
        DynamicObject targetScheme = record == null ? null : member(record.get("targetscheme"));
        scheme.set("currency", targetScheme == null ? null : targetScheme.get("currency"));
        Store.save(scheme);
        for (Object o : datas) {
            Map<String, String> members = new LinkedHashMap<>(((SrcCell) o).members);
            mappings.forEach((dim, rows) -> members.computeIfPresent(dim, (d, m) -> rows.get(m)));
            ShrekOlapServiceHelper.saveData(modelId, datasetId, new ArrayList<>(members.keySet()), null).add(members.values().toArray(), ((SrcCell) o).value);
            // the scheme's (first) task of the issued target: its cell's mapped members and value
            DynamicObject task = Store.newObject("eb_decompose_task");
            task.set("scheme", scheme);
            task.set("entity", memberOf(modelId, "Entity", members.get("Entity")));
            task.set("account", memberOf(modelId, "Account", members.get("Account")));
            task.set("value", ((SrcCell) o).value);
            task.set("srcdimensionjson", com.alibaba.fastjson.JSON.toJSONString(members));
            task.set("firstflag", kd.epm.eb.common.decompose.entity.TaskFirstFlag.FIRST_FLAG.getNumber());
            task.set("status", -1);
            Store.save(task);
        }
    }

    public List<TargetSchemeDimMapper> checkDimMapper(List srcOlap, Long modelId, long bizModelId, long srcBizCtrlId, long tarBizCtrlId) {
        List<TargetSchemeDimMapper> unmapped = new ArrayList<>();
        Map<String, Map<String, String>> mappings = mappings(srcBizCtrlId, tarBizCtrlId);
        for (Object o : srcOlap) {
            mappings.forEach((dim, rows) -> {
                String number = ((SrcCell) o).members.get(dim);
                if (number != null && !rows.containsKey(number)) {
                    DynamicObject dimension = Store.find("epm_dimension", new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", dim)}, null, 1).stream().findFirst().orElse(null);
                    DynamicObject member = memberOf(modelId, dim, number);
                    TargetSchemeDimMapper mapper = new TargetSchemeDimMapper(dimension == null ? dim : dimension.getString("name"), number,
                            member == null ? null : member.getString("name"), kd.bos.dataentity.resource.ResManager.loadKDString("未设置承接映射。", "TargetSchemeService_1", "epm-eb-business"));
                    if (!unmapped.contains(mapper)) {
                        unmapped.add(mapper);
                    }
                }
            });
        }
        return unmapped;
    }

    /** Per mapped dimension of the source and target business models, the target member of each source member. */
    private static Map<String, Map<String, String>> mappings(long srcBizCtrlId, long tarBizCtrlId) {
        Map<String, Map<String, String>> mappings = new LinkedHashMap<>();
        for (DynamicObject mapper : Store.find("bgm_targetschemedimmapper", new QFilter[] {new QFilter("scrbussmodel", "=", srcBizCtrlId),
                new QFilter("tarbussmodel", "=", tarBizCtrlId)}, null, 0)) {
            Map<String, String> rows = mappings.computeIfAbsent(mapper.getString("select_dimension"), k -> new LinkedHashMap<>());
            mapper.getDynamicObjectCollection("entryentity").forEach(row -> rows.put(row.getString("scrmember"), row.getString("tarmember")));
        }
        return mappings;
    }

    /** The member record of a dimension's member number in the model (null where there is none). */
    private static DynamicObject memberOf(long modelId, String dim, String number) {
        DynamicObject dimension = Store.find("epm_dimension", new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", dim)}, null, 1).stream().findFirst().orElse(null);
        return dimension == null || number == null ? null : Store.find(dimension.getString("membermodel"),
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", number)}, null, 1).stream().findFirst().orElse(null);
    }

    /** The data set of a business model (null where it has none). */
    private static Long datasetOf(DynamicObject bizModel) {
        return bizModel == null ? null : Store.find("eb_dataset", new QFilter("businessmodel", "=", bizModel.getLong("id")), null, 1).stream()
                .findFirst().map(d -> d.getLong("id")).orElse(null);
    }

    /** A record, or the record of an id. */
    private static DynamicObject member(Object value) {
        return value instanceof DynamicObject ? (DynamicObject) value : value == null ? null : Store.recordOfId(value);
    }
}
