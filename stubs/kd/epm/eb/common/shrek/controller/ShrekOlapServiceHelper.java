// Stand-in, not the real class: the OLAP server played by plain records of the runner's store. A cube cell is a
// "shrek_cell" record (model, dataset, one field per dimension number holding the member number, FMONEY the value); each
// write or delete adds a "shrek_log" record (model, dataset, the members, FMONEY the new value, oldvalue, time, user,
// traceid, command) that the change-log pages read. queryReader/queryData/queryOne return rows of the query's measures
// followed by the members of its dimensions; saveData writes cells (a null value clears one); deleteData, backupCube
// (a CSV of the cells) work on the same cells, and so does OlapCommand over getConnection. A query of a data set takes
// the cells of that data set and those kept without one (a data set whose id is the model's stands for the whole model).
// olapConnectTest answers for a well-formed address (no network). existCubeData / getExistDataMember: whether / which of the
// given members of a dimension have a cell in the data sets. Other members keep plain defaults.
package kd.epm.eb.common.shrek.controller;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.utils.LogStats;

public class ShrekOlapServiceHelper {

    public static boolean isStartShrek() {
        return false;
    }

    public static void dropCubeMembers(Model model, List daList, String dimNumber, List memberNumbers) {
    }

    public static boolean existNoDetailData(Object iModelCacheHelper, List datasets, String memberNumber) {
        return false;
    }

    public static void updateCubeMember(Object model, List dataset, Object number, Object member, Object defaultConfig) {
    }

    public static boolean existCube(Model model, Dataset dataset) {
        return false;
    }

    public static void updateCube(Model model, Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
    }

    public static void deleteData(Long modelId, Long dataSetId, Map deleteRange, String metricNumber) {
        deleteData(modelId, dataSetId, deleteRange, "Metric", metricNumber);
    }

    public static boolean existCubeData(Object model, List datasets, Object dimNumber, Set collect) {
        return !getExistDataMember(model, datasets, dimNumber, collect).isEmpty();
    }

    public static Set<String> getExistDataMember(Object modelobj, List datasets, Object colDimKey, Set amountPeriods) {
        Set<String> found = new java.util.LinkedHashSet<>();
        for (Object dataset : datasets) {
            for (DynamicObject cell : cells(modelobj, dataset, java.util.Collections.singletonMap(colDimKey, amountPeriods))) {
                found.add(cell.getString(String.valueOf(colDimKey)));
            }
        }
        return found;
    }

    public static Set<String> getExistDataMember(Model model, List datasets, String rowDimKey, HashSet memberNumbers) {
        return getExistDataMember((Object) model, datasets, rowDimKey, (Set) memberNumbers);
    }

    public static IShrekSave saveData(Model model, String[] dimNumbers, Object defaultIdCodes) {
        return saveData(model, null, dimNumbers, defaultIdCodes);
    }

    public static ShrekOlapReader queryReader(Model model, SelectCommandInfo query, LogStats stats) {
        return new ShrekOlapReader(rows(model, null, query));
    }

    public static ShrekOlapReader queryReaderByExcludeDynamicCalc(Object _model, Dataset dataset, SelectCommandInfo query, LogStats stats) {
        return new ShrekOlapReader(rows(_model, dataset, query));
    }

    public static ShrekOlapReader queryReader(Object modelobj, Dataset dataset, SelectCommandInfo query, boolean hasAgg, LogStats stats) {
        return new ShrekOlapReader(rows(modelobj, dataset, query));
    }

    public static File backupCube(Long modelId, Long datasetId) throws java.io.IOException {
        List<DynamicObject> cells = cells(modelId, datasetId, null);
        java.util.TreeSet<String> dims = new java.util.TreeSet<>();
        cells.forEach(c -> c.getValues().keySet().stream().filter(k -> !NOT_DIMS.contains(k)).forEach(dims::add));
        StringBuilder csv = new StringBuilder(String.join(",", dims)).append(",FMONEY\n");
        for (DynamicObject c : cells) {
            dims.forEach(d -> csv.append(c.get(d) == null ? "" : c.get(d)).append(','));
            csv.append(c.get(MONEY)).append('\n');
        }
        File file = File.createTempFile("cube" + modelId + "_" + datasetId + "_", ".csv");
        file.deleteOnExit();
        java.nio.file.Files.writeString(file.toPath(), csv);
        return file;
    }

    public static void deleteData(long modelId, long datasetId, Map deleteRange, Object number, String memberNumber) {
        Map<String, Object> range = new java.util.LinkedHashMap<>(deleteRange == null ? Map.of() : deleteRange);
        if (number != null && memberNumber != null) {
            range.put(String.valueOf(number), java.util.Collections.singleton(memberNumber));
        }
        String traceId = Long.toHexString(kd.bos.runner.Store.newId());
        for (DynamicObject cell : cells(modelId, datasetId, range)) {
            kd.bos.runner.Store.delete(CELL, cell.getPkValue());
            log(cell, cell.get(MONEY), null, traceId, "delete");
        }
    }

    public static OlapConnection getConnection(Object modelobj, Dataset dataset) {
        return new OlapConnection(id(modelobj), id(dataset));
    }

    public static Set<String> getExistDataMemberByNotNull(Model model, List datasets, String dimensionNumber, Set shareMemberNumbers, boolean isIgnoreZero) {
        return null;
    }

    public static void deleteData(long model, long dataset, Map memberMap, String metricMember) {
        deleteData(model, dataset, memberMap, "Metric", metricMember);
    }

    public static File backupCube(long model, long dataset) throws java.io.IOException {
        return backupCube(Long.valueOf(model), Long.valueOf(dataset));
    }

    public static void addCubeDimension(Object model, Dataset dataset, List dimIds, IModelCacheHelper modelCacheHelper, Object bgMDConfig) {
    }

    public static void clearParentDataNullForEb(Object parentId, Object membermodel) {
    }

    public static void updateCubeMember(Model model, Dataset dataset, String dimNum, Object member, ShrekConfig config) {
    }

    public static void dropCubeDimension(Object modelobj, Dataset dataset, Object number) {
    }

    public static boolean needDMLOlap(Object dynamicObject) {
        return false;
    }

    public static List<MembersKey> queryData(Model model, Dataset dataset, SelectCommandInfo query) {
        return rows(model, dataset, query).stream().map(MembersKey::new).collect(java.util.stream.Collectors.toList());
    }

    public static MembersKey queryOne(Object modelobj, Dataset dataset, SelectCommandInfo queryInfo) {
        List<Object[]> rows = rows(modelobj, dataset, queryInfo);
        return rows.isEmpty() ? null : new MembersKey(rows.get(0));
    }

    /** A session writing cells of the data set (a Dataset or its id; null: none) over these dimensions (String[] or list). */
    public static IShrekSave saveData(Object modelobj, Object dataset, Object dimensionNum, Object shrekProperties) {
        Long modelId = id(modelobj);
        Long datasetId = dataset instanceof Dataset ? ((Dataset) dataset).getId() : id(dataset);
        List<String> dims = new ArrayList<>();
        if (dimensionNum instanceof Object[]) {
            Arrays.stream((Object[]) dimensionNum).forEach(d -> dims.add(String.valueOf(d)));
        } else if (dimensionNum instanceof java.util.Collection) {
            ((java.util.Collection<?>) dimensionNum).forEach(d -> dims.add(String.valueOf(d)));
        }
        String traceId = Long.toHexString(kd.bos.runner.Store.newId());
        return new IShrekSave() {
            @Override
            public void addValues(Object keys) {
                Object[] row = (Object[]) keys;
                add(Arrays.copyOfRange(row, 1, row.length), row[0]);
            }

            @Override
            public void add(Object dimMembers, Object value) {
                Object[] members = (Object[]) dimMembers;
                Map<String, Object> range = new java.util.LinkedHashMap<>();
                for (int i = 0; i < dims.size() && i < members.length; i++) {
                    range.put(dims.get(i), java.util.Collections.singleton(String.valueOf(members[i])));
                }
                List<DynamicObject> found = cells(modelId, datasetId, range);
                DynamicObject cell = found.isEmpty() ? null : found.get(0);
                if (value == null) {
                    if (cell != null) {
                        kd.bos.runner.Store.delete(CELL, cell.getPkValue());
                        log(cell, cell.get(MONEY), null, traceId, "save");
                    }
                    return;
                }
                if (cell == null) {
                    cell = kd.bos.runner.Store.newObject(CELL);
                    cell.set("model", modelId);
                    cell.set("dataset", datasetId);
                    for (int i = 0; i < dims.size() && i < members.length; i++) {
                        cell.set(dims.get(i), String.valueOf(members[i]));
                    }
                }
                Object old = cell.get(MONEY);
                cell.set(MONEY, value);
                kd.bos.runner.Store.save(cell);
                log(cell, old, value, traceId, "save");
            }
        };
    }

    static final String CELL = "shrek_cell";
    static final String LOG = "shrek_log";
    static final String MONEY = "FMONEY";
    static final Set<String> NOT_DIMS = Set.of("id", "model", "dataset", MONEY, "oldvalue", "time", "user", "traceid", "command");

    /** The id of a model, data set, record or number. */
    static Long id(Object o) {
        Object id = o instanceof Model ? ((Model) o).getId() : o instanceof Dataset ? ((Dataset) o).getId()
                : o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : null;
    }

    /** The cells of the model and data set whose members lie in the range (dimension number → member numbers). */
    public static List<DynamicObject> cells(Object model, Object dataset, Map range) {
        Long modelId = id(model);
        Long datasetId = id(dataset);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject cell : kd.bos.runner.Store.find(CELL, null, null, 0)) {
            Long cellDataset = id(cell.get("dataset"));
            if (!java.util.Objects.equals(modelId, id(cell.get("model")))
                    || datasetId != null && cellDataset != null && !datasetId.equals(modelId) && !datasetId.equals(cellDataset)) {
                continue;
            }
            boolean in = true;
            if (range != null) {
                for (Object e : range.entrySet()) {
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
                    Object members = entry.getValue();
                    java.util.Collection<?> list = members instanceof Object[] ? Arrays.asList((Object[]) members)
                            : members instanceof java.util.Collection ? (java.util.Collection<?>) members : java.util.Collections.singleton(members);
                    String dim = String.valueOf(entry.getKey());
                    // a dimension the cell is not kept by (e.g. Metric of a model without it) does not restrict
                    in &= !cell.getValues().containsKey(dim) || list.stream().anyMatch(m -> String.valueOf(m).equals(cell.get(dim)));
                }
            }
            if (in) {
                found.add(cell);
            }
        }
        return found;
    }

    /** The query's rows: its measures' values, then the members of its dimensions; at most top rows. */
    static List<Object[]> rows(Object model, Object dataset, SelectCommandInfo query) {
        List<String> measures = query.getMeasures().isEmpty() ? List.of(MONEY) : query.getMeasures();
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject cell : cells(model, dataset, query.getFilter())) {
            Object[] row = new Object[measures.size() + query.getDimensions().size()];
            for (int i = 0; i < measures.size(); i++) {
                row[i] = cell.get(measures.get(i));
            }
            for (int i = 0; i < query.getDimensions().size(); i++) {
                row[measures.size() + i] = cell.get(query.getDimensions().get(i));
            }
            if (query.isExcludeNull() && Arrays.stream(row, 0, measures.size()).allMatch(java.util.Objects::isNull)) {
                continue;
            }
            rows.add(row);
            if (query.getTop() > 0 && rows.size() >= query.getTop()) {
                break;
            }
        }
        return rows;
    }

    /** Adds the change of this cell to the change log. */
    static void log(DynamicObject cell, Object oldValue, Object value, String traceId, String command) {
        DynamicObject log = kd.bos.runner.Store.newObject(LOG);
        cell.getValues().forEach((k, v) -> {
            if (!"id".equals(k)) {
                log.set(k, v);
            }
        });
        log.set(MONEY, value);
        log.set("oldvalue", oldValue);
        log.set("time", new java.util.Date());
        log.set("user", kd.bos.context.RequestContext.get().getCurrUserId());
        log.set("traceid", traceId);
        log.set("command", command);
        kd.bos.runner.Store.save(log);
    }

    public static void dropCube(Model cubeModel, List datasets) {
    }

    public static void createCube(Object model, Object dataset, IModelCacheHelper modelCache, Object bgMDConfig) {
    }

    public static void updateDimension(Object model, Object datasets, String dimNumber, Object dimension, Object bgMDConfig) {
    }

    public static void dropCubeDimensions(Object model, Dataset dataset) {
    }

    public static void addCubeMembers(Object modelObj, List datasets, Object number, Object members, Object config) {
    }

    /** The OLAP server is not played over a network: a well-formed address answers (url, user, password) or (host, port, user, password). */
    public static boolean olapConnectTest(String... connects) {
        if (connects.length == 3) {
            try {
                java.net.URI uri = new java.net.URI(connects[0]);
                return "http".equals(uri.getScheme()) && uri.getHost() != null && uri.getPort() > 0;
            } catch (java.net.URISyntaxException e) {
                return false;
            }
        }
        return connects.length == 4 && connects[0] != null && connects[0].matches("[\\w.-]+") && connects[1] != null && connects[1].matches("\\d{1,5}")
                && Integer.parseInt(connects[1]) > 0 && Integer.parseInt(connects[1]) < 65536;
    }
}
