// Stand-in, not the real class: the in-memory store behind the stand-in's ORM and query services.
package kd.bos.runner;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Records by entity number, each a {@link DynamicObject} keyed by its "id". A data file has one record a
 * line: {@code entity|field=value|field=value...}; {@code #} starts a comment; a value {@code @entity:id}
 * refers to another record; whole numbers become Long (unless they start with 0), decimals BigDecimal,
 * true/false Boolean, yyyy-MM-dd a Date, {@code int:n} an Integer, {@code str:text} a string as it is, {@code gzip:text} the gzip bytes of the text, {@code ml:text} a multi-language value, {@code [@entity:id,@entity:id]}
 * multi-base-data rows ({@code fbasedataid} = the record, {@code fbasedataid_id} = its id); a line
 * {@code +entry|field=value...} adds a row to that entry of the record above; a line {@code table:<table>|column=value...}
 * inserts a row into that table of the embedded database ({@code kd.bos.db.DB}, tables of runner-db.sql), where given SQL reads it.
 */
public final class Store {

    private static final Map<String, Map<String, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private Store() {
    }

    public static String entityName(Object entity) {
        if (entity instanceof IDataEntityType) {
            return ((IDataEntityType) entity).getName();
        }
        if (entity instanceof DynamicObject) {
            return ((DynamicObject) entity).getDataEntityType().getName();
        }
        return String.valueOf(entity);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static void clear() {
        TABLES.clear();
        DB_TABLES.addAll(DynamicObjectType.tables().values()); // and the tables that hold an entity's records (and their names)
        DynamicObjectType.tables().values().stream().filter(t -> kd.bos.db.DB.exitsTable(null, t + "_l")).forEach(t -> DB_TABLES.add(t + "_l"));
        for (String table : DB_TABLES) { // the database rows that data files put in go too
            kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("epm"), "delete from " + table);
        }
        DB_TABLES.clear();
    }

    /** The database tables that data files put rows into. */
    private static final java.util.Set<String> DB_TABLES = new java.util.LinkedHashSet<>();

    /** A row of a database table from a data file line {@code table:<table>|column=value...}. */
    private static void insertRow(String table, String[] parts) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            Object v = parseValue(parts[i].substring(eq + 1).trim());
            columns.add(parts[i].substring(0, eq).trim());
            values.add(v instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) v).getTime())
                    : v instanceof kd.bos.dataentity.entity.OrmLocaleValue ? ((kd.bos.dataentity.entity.OrmLocaleValue) v).getLocaleValue() : v);
        }
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("epm"), "insert into " + table + " (" + String.join(", ", columns) + ") values ("
                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        DB_TABLES.add(table);
    }

    private static Map<String, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static DynamicObject newObject(Object entity) {
        return new DynamicObject(new DynamicObjectType(entityName(entity)));
    }

    public static List<QFilter> filters(Object filters) {
        List<QFilter> list = new ArrayList<>();
        if (filters instanceof QFilter) {
            list.add((QFilter) filters);
        } else if (filters instanceof Object[]) { // QFilter[], or the Object[] of a filter list's toArray()
            for (Object f : (Object[]) filters) {
                list.addAll(filters(f));
            }
        } else if (filters instanceof Collection) {
            for (Object f : (Collection<?>) filters) {
                list.addAll(filters(f));
            }
        }
        list.removeIf(f -> f == null);
        return list;
    }

    /** The records of an entity that all filters match, in the given order ("a desc, b"), at most top (top <= 0: all). */
    public static List<DynamicObject> find(Object entity, Object filters, String orderBy, int top) {
        List<QFilter> fs = filters(filters);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject o : table(entityName(entity)).values()) {
            if (fs.stream().allMatch(f -> f.test(o))) {
                found.add(o);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] w = part.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> QFilter.compare(a.get(w[0]), b.get(w[0]));
                c = w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            found.sort(order);
        }
        return top > 0 && found.size() > top ? new ArrayList<>(found.subList(0, top)) : found;
    }

    /** The record with this id in any entity, or null. */
    public static DynamicObject anyById(Object id) {
        for (Map<String, DynamicObject> t : TABLES.values()) {
            DynamicObject o = t.get(String.valueOf(id));
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    /** A base-data value kept as an id (a number, or a string of digits): the record with that id in any entity, or null. */
    public static DynamicObject recordOfId(Object id) {
        return id instanceof Number || id instanceof String && ((String) id).matches("-?\\d+") ? anyById(id) : null;
    }

    /** The same for the id kept in a field: the platform's user fields (creator, modifier, auditor) hold a user's id: that bos_user, or null. */
    public static DynamicObject recordOfId(String field, Object id) {
        return field != null && field.toLowerCase().matches("creator|creater|modifier|auditor") ? byId("bos_user", id) : recordOfId(id);
    }

    public static DynamicObject byId(Object entity, Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        return id == null ? null : table(entityName(entity)).get(String.valueOf(id));
    }

    /** Query rows: one flat object per record with the selected fields ("a, b.c, d as e"); "*" or empty: all. */
    public static DynamicObjectCollection query(Object entity, String selectFields, Object filters, String orderBy, int top) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName(entity)), null);
        for (DynamicObject o : find(entity, filters, orderBy, top)) {
            if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
                rows.addNew().getValues().putAll(o.getValues());
                continue;
            }
            // a field of an entry (entryentity.x) gives one row per row of that entry, as the host's query does
            String entry = Arrays.stream(selectFields.split(",")).map(f -> f.trim().split("\\.")[0])
                    .filter(f -> o.getValues().get(f) instanceof DynamicObjectCollection).findFirst().orElse(null);
            for (DynamicObject entryRow : entry == null ? java.util.Collections.<DynamicObject>singletonList(null) : o.getDynamicObjectCollection(entry)) {
                if (entryRow != null && !matchesWithRow(o, entry, entryRow, filters)) {
                    continue; // a filter on the entry (entryentity = <id>, entryentity.x) keeps only the entry rows it matches
                }
                // a multi-base-data field of the entry row that a path goes through (entry.field.fbasedataid.x): one row per row of that field
                String mul = entryRow == null ? null : Arrays.stream(selectFields.split(",")).map(f -> f.trim().split("\\s+")[0].split("\\."))
                        .filter(p -> p.length > 2 && p[0].equals(entry) && entryRow.getValues().get(p[1]) instanceof DynamicObjectCollection).map(p -> entry + "." + p[1]).findFirst().orElse(null);
                List<DynamicObject> mulRows = mul == null ? List.of() : entryRow.getDynamicObjectCollection(mul.substring(entry.length() + 1));
                for (DynamicObject mulRow : mulRows.isEmpty() ? java.util.Collections.<DynamicObject>singletonList(null) : mulRows) {
                    DynamicObject row = rows.addNew();
                    for (String field : selectFields.split(",")) {
                        String[] w = field.trim().split("(?i)\\s+as\\s+|\\s+"); // "field as alias" or "field alias"
                        if (!w[0].isEmpty()) {
                            Object v = mulRow != null && (w[0] + ".").startsWith(mul + ".") ? mulRow.get(w[0].equals(mul) ? "fbasedataid" : w[0].substring(mul.length() + 1)) // the field itself: the record's id
                                    : entryRow != null && w[0].startsWith(entry + ".") ? entryRow.get(w[0].substring(entry.length() + 1)) : o.get(w[0]);
                            String ref = w[0].endsWith(".id") ? w[0].substring(0, w[0].length() - 3) : w[0];
                            if (v == null && table(entityName(entity)).values().stream().anyMatch(r -> r.get(ref) instanceof DynamicObject || r.get(ref) instanceof Long && anyById(r.get(ref)) != null)) {
                                v = 0L; // an empty base-data reference (the field holds records, or record ids, elsewhere), or its id, reads 0, as the ORM reads it
                            }
                            row.set(w.length > 1 ? w[1].trim() : w[0], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                        }
                    }
                }
            }
        }
        return rows;
    }

    private static boolean matchesWithRow(DynamicObject o, String entry, DynamicObject entryRow, Object filters) {
        DynamicObject one = new DynamicObject(o.getDynamicObjectType());
        one.getValues().putAll(o.getValues());
        DynamicObjectCollection rowOnly = new DynamicObjectCollection();
        rowOnly.add(entryRow);
        one.getValues().put(entry, rowOnly);
        return filters(filters).stream().allMatch(f -> f.test(one));
    }

    public static void save(Object objects) {
        if (objects instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) objects;
            Object id = o.getPkValue();
            if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L)) {
                o.set("id", newId());
            }
            DynamicObject stored = table(entityName(o)).putIfAbsent(String.valueOf(o.getPkValue()), o);
            if (stored != null && stored != o) { // a loaded copy saved: the stored record takes its values, so references to it see them
                stored.getValues().clear();
                stored.getValues().putAll(o.getValues());
            }
        } else if (objects instanceof Object[]) {
            for (Object o : (Object[]) objects) {
                save(o);
            }
        } else if (objects instanceof Collection) {
            for (Object o : (Collection<?>) objects) {
                save(o);
            }
        }
    }

    /** Deletes by filters, or by primary keys when given ids; returns the count. */
    public static int delete(Object entity, Object filtersOrIds) {
        Map<String, DynamicObject> t = table(entityName(entity));
        int before = t.size();
        if (filters(filtersOrIds).isEmpty() && filtersOrIds != null) {
            Collection<?> ids = filtersOrIds instanceof Object[] ? Arrays.asList((Object[]) filtersOrIds)
                    : filtersOrIds instanceof Collection ? (Collection<?>) filtersOrIds : List.of(filtersOrIds);
            ids.forEach(id -> t.remove(String.valueOf(id)));
        } else {
            find(entity, filtersOrIds, null, 0).forEach(o -> t.remove(String.valueOf(o.getPkValue())));
        }
        return before - t.size();
    }

    public static Object parseValue(String v) {
        if (v.startsWith("str:")) {
            return v.substring(4);
        }
        if (v.startsWith("ml:")) {
            return new kd.bos.dataentity.entity.OrmLocaleValue(v.substring(3));
        }
        if (v.startsWith("gzip:")) { // bytes: the gzip of the text (as the control engine keeps its detail logs)
            return kd.epm.eb.ebSpread.util.GZIPUtils.compress(v.substring(5));
        }
        if (v.matches("int:-?\\d+")) {
            return Integer.valueOf(v.substring(4));
        }
        if (v.matches("-?(0|[1-9]\\d{0,17})")) {
            return Long.valueOf(v);
        }
        if (v.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(v);
        }
        if ("true".equals(v) || "false".equals(v)) {
            return Boolean.valueOf(v);
        }
        if (v.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return java.util.Date.from(java.time.LocalDate.parse(v).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
        }
        return v;
    }

    public static int load(Path file) throws IOException {
        List<DynamicObject> loaded = new ArrayList<>();
        int dbRows = 0;
        List<Object> literals = new ArrayList<>(); // the str: texts (kept as they are)
        DynamicObject last = null;
        for (String line : Files.readAllLines(file)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\|");
            if (parts[0].startsWith("table:")) {
                insertRow(parts[0].substring(6).trim(), parts);
                dbRows++;
                continue;
            }
            boolean row = parts[0].startsWith("+"); // +entry|field=value...: a row of that entry of the record above
            DynamicObject o = row ? last.getDynamicObjectCollection(parts[0].substring(1).trim()).addNew() : newObject(parts[0].trim());
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                String text = parts[i].substring(eq + 1).trim();
                o.set(parts[i].substring(0, eq).trim(), parseValue(text));
                if (text.startsWith("str:")) { // a text as it is, also one that starts with @
                    literals.add(o.getValues().get(parts[i].substring(0, eq).trim()));
                }
            }
            if (!row) {
                save(o);
                o = byId(o, o.getPkValue()); // a record the store held already took the values: that one is filled
                last = o;
            }
            loaded.add(o);
        }
        for (DynamicObject o : loaded) {
            o.getDataEntityState().setBizChanged(null, false); // as stored: not changed since loaded
            for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
                if (literals.stream().anyMatch(l -> l == e.getValue())) {
                    continue;
                }
                if (e.getValue() instanceof String && ((String) e.getValue()).startsWith("@")) {
                    String[] ref = ((String) e.getValue()).substring(1).split(":", 2);
                    e.setValue(byId(ref[0], ref[1]));
                } else if (e.getValue() instanceof String && ((String) e.getValue()).matches("\\[@[^\\]]*\\]")) {
                    DynamicObjectCollection rows = new DynamicObjectCollection(); // multi-base-data rows
                    for (String r : ((String) e.getValue()).substring(2, ((String) e.getValue()).length() - 1).split(",\\s*@")) {
                        String[] ref = r.split(":", 2);
                        rows.addNew().set("fbasedataid", byId(ref[0], ref[1]));
                        rows.get(rows.size() - 1).set("fbasedataid_id", parseValue(ref[1]));
                    }
                    e.setValue(rows);
                }
            }
        }
        return loaded.size() + dbRows;
    }
}
