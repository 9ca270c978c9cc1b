package kd.epm.eb.formplugin.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * Shared pieces of the member permission export (DimMembPermBasePlugin) and import (DimMembPermImportPlugin).
 */
public class DimPermImportUtil {

    /**
     * The only state is the static name table, so one shared instance serves every caller.
     */
    private static final DimPermImportUtil INSTANCE = new DimPermImportUtil();

    /**
     * Filled once in the static block and only read afterwards. 32 holds the 18 keys without
     * resizing.
     */
    private static final Map<String, String> LOCAL_NAMES = new HashMap<>(32);

    static {
        LOCAL_NAMES.put("user", ResManager.loadKDString("用户", "DimPermImportUtil_0", "epm-eb-formplugin"));
        LOCAL_NAMES.put("userGroup", ResManager.loadKDString("用户组", "DimPermImportUtil_1", "epm-eb-formplugin"));
        LOCAL_NAMES.put("userNumber", ResManager.loadKDString("用户编码", "DimPermImportUtil_2", "epm-eb-formplugin"));
        LOCAL_NAMES.put("userType", ResManager.loadKDString("用户类型", "DimPermImportUtil_3", "epm-eb-formplugin"));
        LOCAL_NAMES.put("model", ResManager.loadKDString("体系", "DimPermImportUtil_4", "epm-eb-formplugin"));
        LOCAL_NAMES.put("bizModel", ResManager.loadKDString("业务模型", "DimPermImportUtil_5", "epm-eb-formplugin"));
        LOCAL_NAMES.put("dimension", ResManager.loadKDString("维度", "DimPermImportUtil_6", "epm-eb-formplugin"));
        LOCAL_NAMES.put("dimensionNumber", ResManager.loadKDString("维度编码", "DimPermImportUtil_7", "epm-eb-formplugin"));
        LOCAL_NAMES.put("membOrPropNumber", ResManager.loadKDString("成员/属性值编码", "DimPermImportUtil_8", "epm-eb-formplugin"));
        LOCAL_NAMES.put("include", ResManager.loadKDString("范围", "DimPermImportUtil_9", "epm-eb-formplugin"));
        LOCAL_NAMES.put("viewNumber", ResManager.loadKDString("视图编码", "DimPermImportUtil_10", "epm-eb-formplugin"));
        LOCAL_NAMES.put("viewName", ResManager.loadKDString("视图名称", "DimPermImportUtil_11", "epm-eb-formplugin"));
        LOCAL_NAMES.put("entityNumber", ResManager.loadKDString("组织编码", "DimPermImportUtil_12", "epm-eb-formplugin"));
        LOCAL_NAMES.put("entityName", ResManager.loadKDString("组织名称", "DimPermImportUtil_13", "epm-eb-formplugin"));
        LOCAL_NAMES.put("accountNumber", ResManager.loadKDString("科目编码", "DimPermImportUtil_14", "epm-eb-formplugin"));
        LOCAL_NAMES.put("accountName", ResManager.loadKDString("科目名称", "DimPermImportUtil_15", "epm-eb-formplugin"));
        LOCAL_NAMES.put("rejectUserNumber", ResManager.loadKDString("排除用户编码", "DimPermImportUtil_16", "epm-eb-formplugin"));
        LOCAL_NAMES.put("rejectUserName", ResManager.loadKDString("排除用户名称", "DimPermImportUtil_17", "epm-eb-formplugin"));
    }

    public static DimPermImportUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The key of a member row of the permission page: per dimension of the "#"-joined string "memberId!type!viewId" (type the
     * member or property code), joined with "_", as the export reads it back.
     */
    public String getMemberStr(DynamicObject dynamicObject, String dimensionStr) {
        StringBuilder key = new StringBuilder();
        // dimensionStr must not be null. There is one block per dimension. Example:
        // "Entity#Account" reads ismember0, memberid0 and viewid0, then ismember1, memberid1 and
        // viewid1.
        int size = dimensionStr.split("#").length;
        for (int i = 0; i < size; i++) {
            boolean isMember = dynamicObject.getBoolean("ismember" + i);
            // Example: member 101 in view 7, then property value 205, gives "101!M!7_205!P!0",
            // where M and P are the enum indexes.
            key.append(i == 0 ? "" : "_").append(dynamicObject.getLong("memberid" + i)).append('!')
                    .append(isMember ? RangeF7PropertyCataEnum.Member.getIndex() : RangeF7PropertyCataEnum.Property.getIndex()).append('!')
                    .append(isMember && dynamicObject.get("viewid" + i) != null ? dynamicObject.getLong("viewid" + i) : 0L);
        }
        return key.toString();
    }

    /** The permission boxes of a member row by the export's names: "manage" on the manage form, else extends, read, write, give. */
    public Map<String, Boolean> getPermMap(DynamicObject dynamicObject, String dimensionStr, String formType) {
        Map<String, Boolean> permMap = new HashMap<>(4);
        // Any other form type, null included, gets the four data permission boxes.
        if ("manage".equals(formType)) {
            // getBoxKey is cast to String, so it must return the check box's field name.
            permMap.put("manage", dynamicObject.getBoolean((String) DimMembPermType.MANAGER.getBoxKey()));
        } else {
            permMap.put("extends", dynamicObject.getBoolean((String) DimMembPermType.DATAPERMEXTENDS.getBoxKey()));
            permMap.put("read", dynamicObject.getBoolean((String) DimMembPermType.READ.getBoxKey()));
            permMap.put("write", dynamicObject.getBoolean((String) DimMembPermType.WRITE.getBoxKey()));
            permMap.put("give", dynamicObject.getBoolean((String) DimMembPermType.GIVE.getBoxKey()));
        }
        return permMap;
    }

    /** Names the template's first sheet after the dimensions of the file: their names in the model, joined with "+". */
    public void transSheetName(Workbook sheets, String formType, String dimensionStr, Long modelId) {
        // A missing or empty dimension string, or the text "null", leaves the sheet name
        // unchanged.
        if (dimensionStr == null || dimensionStr.isEmpty() || "null".equals(dimensionStr)) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> names = new ArrayList<>();
        for (String dimNumber : dimensionStr.split("#")) {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            // A dimension the model does not know keeps its number as its name.
            names.add(dimension != null ? dimension.getName() : dimNumber);
        }
        // createSafeSheetName replaces characters that Excel forbids in sheet names and cuts the
        // name to 31 characters.
        sheets.setSheetName(0, WorkbookUtil.createSafeSheetName(String.join("+", names)));
    }

    /** A permission flag as the import reads it back: Y, N, or blank when unset. */
    public String translateToString(Boolean value) {
        // Null means the stored row does not set this flag. The blank keeps that case apart from
        // N.
        if (value == null) {
            return "";
        }
        return value ? "Y" : "N";
    }

    /**
     * A dimension group's template: the template holds one dimension block (columns 3 to 6: dimension number and name, member
     * number and name) before the permission columns; a block is added per further dimension of the "#"-joined string, the
     * permission columns moving right, so dimension i takes columns 3 + 4i to 6 + 4i.
     */
    public void buildDimensionColumn(String dimensionStr, Sheet sheetAt) {
        // Four columns are added per dimension beyond the first. One dimension gives 0 and leaves
        // the sheet unchanged. Three dimensions give 8, so the permission columns start at 7 + 8 =
        // 15.
        int extra = 4 * (dimensionStr.split("#").length - 1);
        if (extra <= 0) {
            return;
        }
        for (Row row : sheetAt) {
            // Columns move from the right end leftwards, so no cell is overwritten before it has
            // moved. getLastCellNum is one past the last cell, hence the -1. It is -1 for an empty
            // row, so the loop does not run.
            for (int col = row.getLastCellNum() - 1; col >= 7; col--) {
                moveCell(row, col, col + extra);
            }
            // With extra = 8, the blocks at +4 and +8 copy columns 3 to 6 into 7 to 10 and 11 to
            // 14.
            for (int block = 4; block <= extra; block += 4) {
                for (int col = 3; col <= 6; col++) {
                    Cell source = row.getCell(col);
                    if (source != null) {
                        Cell target = row.createCell(col + block);
                        target.setCellStyle(source.getCellStyle());
                        // Only text is copied. Numbers, formulas and blanks become empty text.
                        target.setCellValue(source.getCellType() == CellType.STRING ? source.getStringCellValue() : "");
                    }
                }
            }
        }
    }

    private void moveCell(Row row, int from, int to) {
        Cell source = row.getCell(from);
        if (source == null) {
            return;
        }
        Cell target = row.createCell(to);
        target.setCellStyle(source.getCellStyle());
        // As in the block copy, a cell that is not text becomes empty text, so the template's
        // permission cells should hold text or be blank.
        target.setCellValue(source.getCellType() == CellType.STRING ? source.getStringCellValue() : "");
        // The source is removed after the copy, so its column is free for a dimension block.
        row.removeCell(source);
    }

    /** The column or sheet title used in the permission Excel for the given key. */
    public String getLocalName(String key) {
        // A key without a local name comes back unchanged.
        return LOCAL_NAMES.getOrDefault(key, key);
    }


    /**
     * The stored rows of a permission record by the import's keys: per detail "memberId!type" (with "!viewId" when withViewId, the
     * manage import's single-dimension key), joined with "#"; an empty map without a record.
     */
    public Map<String, DimMembPermDetailRecord[]> getRefDetailRecordMap(DimMembPermRecord mainPermRecord, boolean withViewId) {
        Map<String, DimMembPermDetailRecord[]> refMap = new HashMap<>(16);
        if (mainPermRecord == null || mainPermRecord.getAllDetailRecords() == null) {
            // An empty map rather than null lets callers look up keys without a null check.
            return refMap;
        }
        for (DimMembPermDetailRecord[] details : mainPermRecord.getAllDetailRecords().values()) {
            StringBuilder key = new StringBuilder();
            for (DimMembPermDetailRecord detail : details) {
                // Example: details 101 (member) and 205 (property value) give "101!M#205!P". With
                // view ids they give "101!M!7#205!P!0".
                key.append(key.length() == 0 ? "" : "#").append(detail.getMemberId()).append('!')
                        .append(detail.isMember() ? RangeF7PropertyCataEnum.Member.getIndex() : RangeF7PropertyCataEnum.Property.getIndex());
                if (withViewId) {
                    // A missing view id becomes 0, as in getMemberStr.
                    key.append('!').append(detail.getViewId() == null ? 0L : detail.getViewId());
                }
            }
            // Rows with the same members and types share one key, and the later row replaces the
            // earlier one.
            refMap.put(key.toString(), details);
        }
        return refMap;
    }

    /**
     * Joins a dimension's level strings to the group's level combinations built so far: each combination with each level,
     * after it (levelAfter) or before it; the first dimension's levels start the combinations.
     */
    @SuppressWarnings("unchecked")
    public void connectLevelStr(Set groupLevelSet, Set levelTemSet, boolean levelAfter) {
        // For the first dimension the combinations start as copies of its levels, and levelAfter
        // has no effect.
        if (groupLevelSet.isEmpty()) {
            for (Object level : levelTemSet) {
                // StringBuilder compares by identity, so these sets never merge entries with equal
                // text.
                groupLevelSet.add(new StringBuilder(level.toString()));
            }
            return;
        }
        Set<StringBuilder> joined = new HashSet<>(16);
        for (Object group : groupLevelSet) {
            for (Object level : levelTemSet) {
                // Example: combinations {"1"} with levels {"2","3"} give "12" and "13" when
                // levelAfter is true, otherwise "21" and "31".
                joined.add(levelAfter ? new StringBuilder(group.toString()).append(level) : new StringBuilder(level.toString()).append(group));
            }
        }
        // The set is replaced in place, so the caller's own set object carries the result.
        groupLevelSet.clear();
        groupLevelSet.addAll(joined);
    }

    /**
     * The members of a dimension with this number: the account of that number (the account maps hold the members the import
     * may use), else the member in each view the business model's view group gives the dimension, or in the base view; all of
     * them when allViews, else the first.
     */
    public List<Member> getMember(String dimensionStr, String membOrProp, boolean allViews, Map viewMap, IModelCacheHelper modelCacheHelper, Map accountMemberMap) {
        List<Member> members = new ArrayList<>(4);
        // Accounts are looked up by number only in the supplied map; views are not consulted for
        // them.
        if (SysDimensionEnum.Account.getNumber().equals(dimensionStr)) {
            Member account = (Member) accountMemberMap.get(membOrProp);
            if (account != null) {
                members.add(account);
            }
            return members;
        }
        Dimension dimension = modelCacheHelper.getDimension(dimensionStr);
        if (dimension == null) {
            return members;
        }
        // viewMap maps a dimension number to a list of view ids. A missing or empty list uses the
        // dimension's plain lookup.
        List<?> viewIds = viewMap == null ? null : (List<?>) viewMap.get(dimensionStr);
        if (viewIds == null || viewIds.isEmpty()) {
            Member member = dimension.getMember(membOrProp);
            if (member != null) {
                members.add(member);
            }
            return members;
        }
        for (Object viewId : viewIds) {
            Member member = dimension.getMember(viewId, membOrProp);
            // A member found in several views is added once. Without allViews, the first view in
            // the list's order that has the member wins.
            if (member != null && !members.contains(member)) {
                members.add(member);
                if (!allViews) {
                    break;
                }
            }
        }
        return members;
    }

    /**
     * The stored rows by the import's indexes, as the import indexes the file's rows: "prop" (a row with a property value) or
     * "member", then the row's permission key (read_write_give_include), then its level key (each dimension's member level,
     * 0 for a property value, joined with "!"), to the rows' keys.
     */
    public Map<String, Map<String, Map<String, Set<String>>>> getRefPermMap(DimMembPermRecord mainPermRecord, List dimensionList, MemberPropCache propCache, Map viewMap, Map accountIdMemberMap) {
        Map<String, Map<String, Map<String, Set<String>>>> refPermMap = new HashMap<>(2);
        for (DimMembPermDetailRecord[] details : storedRows(mainPermRecord)) {
            // Each row needs at least one detail. The first detail's value stands for the whole
            // row, and setDetailRecord keeps all details of a row equal.
            byte permVal = details[0].getPermVal();
            // The order is read, write, give, then DATAPERMEXTENDS, for example
            // "true_false_false_true". validRepeatPerm builds its key in the same order with
            // include last, so the two must stay in step.
            String permKey = DimMembPermType.READ.hasPerm(permVal) + "_" + DimMembPermType.WRITE.hasPerm(permVal) + "_"
                    + DimMembPermType.GIVE.hasPerm(permVal) + "_" + DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal);
            // Example: a member row at levels 2 and 3 lands under "member", then permKey, then
            // "2!3", in a set with its row key.
            refPermMap.computeIfAbsent(rowType(details), v -> new HashMap<>(16)).computeIfAbsent(permKey, v -> new HashMap<>(16))
                    .computeIfAbsent(levelKey(details, dimensionList, accountIdMemberMap), v -> new HashSet<>(16)).add(rowKey(details));
        }
        return refPermMap;
    }

    /** Among the stored member rows: per row key the keys of the rows below it ("child") and above it ("parent") in every dimension. */
    public Map<String, Map<String, Set<String>>> getDataMemberOrProp(DimMembPermRecord mainPermRecord, List dimensionList, MemberPropCache propCache, Map viewMap, Map accountIdMemberMap) {
        Map<String, Map<String, Set<String>>> relations = new HashMap<>(16);
        Map<String, List<Member>> rows = new HashMap<>(16);
        // Only member rows take part, because property values have no long numbers to compare.
        getDataLevelKeyMap(mainPermRecord, dimensionList, viewMap, accountIdMemberMap).getOrDefault("member", new HashMap<>(0)).values().forEach(rows::putAll);
        for (Map.Entry<String, List<Member>> upper : rows.entrySet()) {
            for (Map.Entry<String, List<Member>> lower : rows.entrySet()) {
                // No row is below itself, because isBelow needs at least one strict step.
                if (isBelow(lower.getValue(), upper.getValue())) {
                    // Each relation is recorded both ways: as a child under the upper row and as a
                    // parent under the lower row.
                    relations.computeIfAbsent(upper.getKey(), v -> new HashMap<>(2)).computeIfAbsent("child", v -> new HashSet<>(16)).add(lower.getKey());
                    relations.computeIfAbsent(lower.getKey(), v -> new HashMap<>(2)).computeIfAbsent("parent", v -> new HashSet<>(16)).add(upper.getKey());
                }
            }
        }
        return relations;
    }

    /** The stored rows: "prop" or "member", then the level key, then per row key its members (one per dimension, none for a property value). */
    public Map<String, Map<String, Map<String, List<Member>>>> getDataLevelKeyMap(DimMembPermRecord mainPermRecord, List dimensionList, Map viewMap, Map accountIdMemberMap) {
        Map<String, Map<String, Map<String, List<Member>>>> levelKeyMap = new HashMap<>(2);
        for (DimMembPermDetailRecord[] details : storedRows(mainPermRecord)) {
            // Rows with the same type, level key and row key collapse into the last one.
            levelKeyMap.computeIfAbsent(rowType(details), v -> new HashMap<>(16)).computeIfAbsent(levelKey(details, dimensionList, accountIdMemberMap),
                    v -> new HashMap<>(16)).put(rowKey(details), members(details, dimensionList, accountIdMemberMap));
        }
        return levelKeyMap;
    }

    /** Whether the stored row of this key holds the permission; null when no row is stored for it. */
    public Boolean getPermFromDatabase(Object key, Map refDetailRecordMap, Object permType) {
        // key must have the form getRefDetailRecordMap builds, and permType must be a
        // DimMembPermType.
        DimMembPermDetailRecord[] details = (DimMembPermDetailRecord[]) refDetailRecordMap.get(key);
        if (details == null || details.length == 0) {
            // Null rather than false: no stored row is kept apart from a stored row without the
            // permission.
            return null;
        }
        return ((DimMembPermType) permType).hasPerm(details[0].getPermVal());
    }

    /**
     * The rows of the file (by row key) and the stored member rows (by their key) whose members lie below the current row's
     * in every dimension of the group ("child") or above them ("parent").
     */
    @SuppressWarnings("unchecked")
    public Map<String, Set<String>> getCurrentRefRowMap(Map allFileDataMemberMap, Map fileLevelKeyMap, Map currentMemberMap, Map dataLevelKeyMap, String membOrPropIdStr, Set groupLevelSet, String[] dimensionSplit) {
        Map<String, Set<String>> refRowMap = new HashMap<>(2);
        // Lists are compared position by position, so dimensionSplit must follow the same
        // dimension order as the stored rows' members.
        List<Member> current = new ArrayList<>(dimensionSplit.length);
        for (String dim : dimensionSplit) {
            // Only the first member of each dimension counts. A dimension without members gives
            // null, and then isBelow is false for every candidate.
            List<Member> members = (List<Member>) currentMemberMap.get(dim);
            current.add(members == null || members.isEmpty() ? null : members.get(0));
        }
        Map<String, List<Member>> candidates = new HashMap<>(16);
        for (Map.Entry<String, Map<String, List<Member>>> fileRow : ((Map<String, Map<String, List<Member>>>) allFileDataMemberMap).entrySet()) {
            List<Member> members = new ArrayList<>(dimensionSplit.length);
            for (String dim : dimensionSplit) {
                List<Member> dimMembers = fileRow.getValue().get(dim);
                members.add(dimMembers == null || dimMembers.isEmpty() ? null : dimMembers.get(0));
            }
            candidates.put(fileRow.getKey(), members);
        }
        Map<String, Map<String, List<Member>>> stored = ((Map<String, Map<String, Map<String, List<Member>>>>) dataLevelKeyMap).get("member");
        if (stored != null) {
            // Stored rows are added after the file rows, so a stored key equal to a file row key
            // replaces that file row.
            stored.values().forEach(candidates::putAll);
        }
        for (Map.Entry<String, List<Member>> candidate : candidates.entrySet()) {
            // A candidate equal in every dimension is neither child nor parent, because isBelow
            // needs a strict step.
            if (isBelow(candidate.getValue(), current)) {
                refRowMap.computeIfAbsent("child", v -> new HashSet<>(16)).add(candidate.getKey());
            } else if (isBelow(current, candidate.getValue())) {
                refRowMap.computeIfAbsent("parent", v -> new HashSet<>(16)).add(candidate.getKey());
            }
        }
        return refRowMap;
    }

    /**
     * The rows of the file and the stored rows with the same permissions as the current row (read_write_give_include) whose
     * members lie above or below the current row's in every dimension: a repeated setting along the hierarchy.
     */
    @SuppressWarnings("unchecked")
    public Set<String> validRepeatPerm(String rowKey, Map permMap, Map currentMemberMap, Map allFileRowDataMap, Map dataPermMap, Map dataMemberOrPropMap, Map allFilePermLevelMap, Set groupLevelSet, boolean containProp) {
        Set<String> repeated = new HashSet<>(16);
        String type = containProp ? "prop" : "member";
        // The order matches getRefPermMap's key, with include in the place of DATAPERMEXTENDS. A
        // missing entry prints as "null" and matches no key.
        String permKey = permMap.get("read") + "_" + permMap.get("write") + "_" + permMap.get("give") + "_" + permMap.get("include");
        Map<String, Set<String>> currentRow = (Map<String, Set<String>>) allFileRowDataMap.get(rowKey);
        Map<String, Set<String>> fileRows = (Map<String, Set<String>>) ((Map<String, Object>) allFilePermLevelMap.getOrDefault(type, new HashMap<>(0)))
                .getOrDefault(permKey, new HashMap<>(0));
        for (Set<String> keys : fileRows.values()) {
            for (String key : keys) {
                Map<String, Set<String>> other = (Map<String, Set<String>>) allFileRowDataMap.get(key);
                // The current row itself is skipped. A row missing from allFileRowDataMap counts
                // as unrelated.
                if (!key.equals(rowKey) && currentRow != null && other != null && (isBelow(other, currentRow) || isBelow(currentRow, other))) {
                    repeated.add(key);
                }
            }
        }
        StringBuilder currentKey = new StringBuilder();
        // Every dimension needs at least one member. The key follows currentMemberMap's iteration
        // order and always uses the member index, so it finds relations only when that order
        // matches the stored dimension order.
        for (Object members : currentMemberMap.values()) {
            currentKey.append(currentKey.length() == 0 ? "" : "#").append(((List<Member>) members).get(0).getId()).append('!')
                    .append(RangeF7PropertyCataEnum.Member.getIndex());
        }
        Map<String, Set<String>> related = (Map<String, Set<String>>) dataMemberOrPropMap.getOrDefault(currentKey.toString(), new HashMap<>(0));
        Map<String, Set<String>> storedRows = (Map<String, Set<String>>) ((Map<String, Object>) dataPermMap.getOrDefault(type, new HashMap<>(0)))
                .getOrDefault(permKey, new HashMap<>(0));
        for (Set<String> keys : storedRows.values()) {
            for (String key : keys) {
                // Only stored rows that getDataMemberOrProp relates to this row and that share its
                // permission key count.
                if (related.getOrDefault("child", new HashSet<>(0)).contains(key) || related.getOrDefault("parent", new HashSet<>(0)).contains(key)) {
                    repeated.add(key);
                }
            }
        }
        return repeated;
    }

    /** Whether each lower member is the upper one or below it (its long number under the upper's), at least one strictly. */
    private boolean isBelow(List<Member> lower, List<Member> upper) {
        boolean strictly = false;
        // Only up to the shorter list's length is compared. Example: "A!B!C" is below "A!B", equal
        // numbers in every dimension are not below, and "A!BC" is not below "A!B".
        for (int i = 0; i < lower.size() && i < upper.size(); i++) {
            if (lower.get(i) == null || upper.get(i) == null) {
                return false;
            }
            String low = lower.get(i).getLongNumber();
            String up = upper.get(i).getLongNumber();
            // Adding "!" keeps a sibling that shares a prefix from passing for a child.
            if (low == null || up == null || !(low.equals(up) || low.startsWith(up + "!"))) {
                return false;
            }
            strictly = strictly || !low.equals(up);
        }
        return strictly;
    }

    /** The same over the long numbers of the file's rows by dimension. */
    private boolean isBelow(Map<String, Set<String>> lower, Map<String, Set<String>> upper) {
        boolean strictly = false;
        // Only the dimensions of upper are checked, each by the first long number of its set.
        for (Map.Entry<String, Set<String>> dim : upper.entrySet()) {
            Set<String> lowNumbers = lower.get(dim.getKey());
            if (lowNumbers == null || lowNumbers.isEmpty() || dim.getValue().isEmpty()) {
                return false;
            }
            String low = lowNumbers.iterator().next();
            String up = dim.getValue().iterator().next();
            // An upper number that already ends in "!" does not get a second one.
            if (!(low.equals(up) || low.startsWith(up.endsWith("!") ? up : up + "!"))) {
                return false;
            }
            strictly = strictly || !low.equals(up);
        }
        return strictly;
    }

    private List<DimMembPermDetailRecord[]> storedRows(DimMembPermRecord mainPermRecord) {
        // A null record, or one without details, gives an empty list. The copy is a new list.
        return mainPermRecord == null || mainPermRecord.getAllDetailRecords() == null ? new ArrayList<>(0)
                : new ArrayList<>(mainPermRecord.getAllDetailRecords().values());
    }

    private String rowType(DimMembPermDetailRecord[] details) {
        for (DimMembPermDetailRecord detail : details) {
            // A single property value makes the whole row a property row.
            if (!detail.isMember()) {
                return "prop";
            }
        }
        return "member";
    }

    private String rowKey(DimMembPermDetailRecord[] details) {
        StringBuilder key = new StringBuilder();
        for (DimMembPermDetailRecord detail : details) {
            // This is the same format as getRefDetailRecordMap without view ids.
            key.append(key.length() == 0 ? "" : "#").append(detail.getMemberId()).append('!')
                    .append(detail.isMember() ? RangeF7PropertyCataEnum.Member.getIndex() : RangeF7PropertyCataEnum.Property.getIndex());
        }
        return key.toString();
    }

    private String levelKey(DimMembPermDetailRecord[] details, List dimensionList, Map accountIdMemberMap) {
        StringBuilder key = new StringBuilder();
        List<Member> members = members(details, dimensionList, accountIdMemberMap);
        for (int i = 0; i < details.length; i++) {
            // Property values and members that are no longer found count as level 0.
            Member member = details[i].isMember() && i < members.size() ? members.get(i) : null;
            key.append(i == 0 ? "" : "!").append(member == null ? 0 : member.getLevel());
        }
        return key.toString();
    }

    /** The members of a stored row, one per dimension (null for a property value or a member no longer there). */
    private List<Member> members(DimMembPermDetailRecord[] details, List dimensionList, Map accountIdMemberMap) {
        List<Member> members = new ArrayList<>(details.length);
        for (int i = 0; i < details.length; i++) {
            // Detail i pairs with dimension i, so both must be in the same order. Details beyond
            // dimensionList get null.
            Dimension dimension = i < dimensionList.size() ? (Dimension) dimensionList.get(i) : null;
            if (!details[i].isMember() || dimension == null) {
                members.add(null);
            } else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                members.add((Member) accountIdMemberMap.get(details[i].getMemberId()));
            } else {
                members.add(dimension.getMember(details[i].getMemberId()));
            }
        }
        return members;
    }

    /** Sets (true) or clears (false) the permission in every detail of the row; null leaves them. */
    public void setDetailRecord(DimMembPermDetailRecord[] permDetailRecords, Object permType, Boolean granted) {
        // Null means a blank cell, so the stored permission is kept.
        if (granted == null) {
            return;
        }
        for (DimMembPermDetailRecord detail : permDetailRecords) {
            // setPermValue returns the new value. The result must be written back, because the
            // value is a primitive byte.
            detail.setPermVal(((DimMembPermType) permType).setPermValue(detail.getPermVal(), granted));
        }
    }

    /** The member of a dimension by id: an account from the import's account map, else the dimension's member of that id. */
    public Member getSourceMemberById(String dimNumber, Object memberId, IModelCacheHelper modelCacheHelper, Long bizModel, Map accountIdMemberMap) {
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            return (Member) accountIdMemberMap.get(memberId);
        }
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        // A null id gives null without any lookup.
        return dimension == null || memberId == null ? null : dimension.getMember(memberId);
    }
}
