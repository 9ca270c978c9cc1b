/*
 * Converts a mobile report display configuration to a one-sheet spreadsheet book and back, and
 * stores it per template. The sheet layout is fixed: row 0 holds column names, column 0 holds row
 * names, and each body cell (r+1, c+1) carries that cell's dimension-to-member map as the user
 * object "memNumbers". saveConfig and deleteConfig keep eb_mobreportconfig records in step with
 * member references held by the MemberQuoteService business service. The remaining helpers replace
 * report variables in a configuration, assemble a member tree from a set of member ids, find a
 * task's template sequence for an approval bill, and list templates that have a saved mobile
 * configuration.
 */
package kd.epm.eb.formplugin.report.mob;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.jetbrains.annotations.NotNull;

public class MobReportHelper {

    /**
     * Background colour shared by the corner cell, the row name and column name cells, and the
     * empty-grid header slots.
     */
    public  static  final  String HEADERCELL_BACKCOLOR="#E6E8EE";
    /**
     * Returns null when the config or its dimension list is null. Member array (r, c) of the
     * config lands in cell (r+1, c+1); for example members.get(0).get(1) is written to cell (1,
     * 2).
     */
    public static IEBook configToSpreadBook(
            MobReportDisplayConfig mobReportDisplayConfig,
            IModelCacheHelper modelCacheHelper,
            Long businessModel) {
        if (mobReportDisplayConfig == null || mobReportDisplayConfig.getDimensions() == null) {
            return null;
        }

        IEBook ebook = new EBook(new String[]{"Sheet1"});

        ISheet sheet = ebook.getSheet(0);
        Map<String, Object> sheetDefaults = Maps.newHashMapWithExpectedSize(1);
        sheetDefaults.put("colWidth", "100");
        sheet.setSheetDefaults(sheetDefaults);
        StyleCell styleCell = null;
        sheet.setStyleCell(true);

        styleCell = (StyleCell) sheet.getECell(0, 0);

        String rowName = ResManager.loadKDString("行名称", "MobReportHelper_0", "epm-eb-formplugin", new Object[0]);
        String colName = ResManager.loadKDString("列名称", "MobReportHelper_1", "epm-eb-formplugin", new Object[0]);
        // The corner text joins the two localized labels with " \ " between them.
        styleCell.setValue(rowName + " \\ " + colName);
        styleCell.setLocked(true);
        styleCell.setBackColor(HEADERCELL_BACKCOLOR);

        // Keeps the ordered dimension list on the corner cell, since every member array in the
        // body is split by that same order.
        styleCell.setUserObject("dimNumbers", mobReportDisplayConfig.getDimensions());

        int row = 1;
        int col = 1;

        //header row,col
        int headerRowIndex = 0;
        int headerColIndex = 0;

        if (mobReportDisplayConfig.getRowNames() != null) {
            int i = 1;
            for (String name : mobReportDisplayConfig.getRowNames()) {
                styleCell = (StyleCell) sheet.getECell(i++, headerColIndex);
                styleCell.setValue(name);
                styleCell.setBackColor(HEADERCELL_BACKCOLOR);
            }
        }

        if (mobReportDisplayConfig.getColNames() != null) {
            int i = 1;
            for (String name : mobReportDisplayConfig.getColNames()) {
                styleCell = (StyleCell) sheet.getECell(headerRowIndex, i++);
                styleCell.setValue(name);
                styleCell.setBackColor(HEADERCELL_BACKCOLOR);
            }
        }

        String[] dimNumbers = mobReportDisplayConfig.getDimensions().toArray(new String[0]);
        if (mobReportDisplayConfig.getMembers() != null) {
            int r, c;
            for (r = 0; r < mobReportDisplayConfig.getMembers().size(); r++) {
                List<String[]> rowMems = mobReportDisplayConfig.getMembers().get(r);

                for (c = 0; c < rowMems.size(); c++) {
                    // Pairs the dimension order with this cell's member array; for dimensions
                    // [Entity, Account] and array [E1, A1] this gives {Entity=E1, Account=A1}. On
                    // a length mismatch the map is null, so the cell stores null and shows a null
                    // display value.
                    Map<String, String> dimMemNumbers = toMap(dimNumbers, rowMems.get(c));
                    styleCell = (StyleCell) sheet.getECell(r + 1, c + 1);

                    styleCell.setUserObject("memNumbers", dimMemNumbers);
                    styleCell.setValue(getMemberDisplay(modelCacheHelper, dimNumbers, dimMemNumbers, businessModel));
                    // Body cells are locked, so their text cannot be edited directly; only the
                    // stored member map defines them.
                    styleCell.setLocked(true);
                }
            }
        }else{
            // With no members, cells (0,1) and (1,0) are still coloured, so an empty grid shows
            // where the first column and first row headers go.
            styleCell = (StyleCell) sheet.getECell(0,1);
            styleCell.setBackColor(HEADERCELL_BACKCOLOR);
            styleCell = (StyleCell) sheet.getECell(1, 0);
            styleCell.setBackColor(HEADERCELL_BACKCOLOR);
        }

        return ebook;
    }

    /**
     * Trims empty rows and columns from the sheet first, then reads row names from column 0,
     * column names from row 0, and each body cell back into an array ordered by rowColDims. The
     * dimension order comes from the parameter, not from the corner cell. Returns null for a null
     * book, or when no body rows remain after trimming.
     */
    public static MobReportDisplayConfig spreadBookToConfig(IEBook ebook, List<String> rowColDims) {
        if (ebook == null) {
            return null;
        }

        MobReportDisplayConfig mobReportDisplayConfig = new MobReportDisplayConfig();

        ISheet sheet = ebook.getSheet(0);
        //清理空白行列
        clearEmptyRowCol(sheet);


        int maxRowCount = sheet.getMaxRowCount();
        int maxColCount = sheet.getMaxColumnCount();

        //header row,col
        int headerRowIndex = 0;
        int headerColIndex = 0;

        int i, r, c;

        List<String> rowNames = new ArrayList<>(16);
        List<String> colNames = new ArrayList<>(16);
        List<String> rowColDimNumbers = rowColDims;
        List<List<String[]>> rowColMemNumbers = new ArrayList<>(16);

        mobReportDisplayConfig.setRowNames(rowNames);
        mobReportDisplayConfig.setColNames(colNames);
        mobReportDisplayConfig.setDimensions(rowColDimNumbers);
        mobReportDisplayConfig.setMembers(rowColMemNumbers);

        ECell eCell;
        String value;
        for (i = 1; i < maxRowCount; i++) {
            eCell = sheet.getECell(i, headerColIndex);
            // An empty header cell becomes "" so that the name lists stay aligned with the body
            // rows and columns.
            rowNames.add(String.valueOf(eCell.getValue() == null ? "" : eCell.getValue()));
        }

        for (i = 1; i < maxColCount; i++) {
            eCell = sheet.getECell(headerRowIndex, i);
            colNames.add(eCell.getValue() == null ? "" : String.valueOf(eCell.getValue()));
        }

        for (r = 1; r < maxRowCount; r++) {
            List<String[]> cols = new ArrayList<>(16);
            rowColMemNumbers.add(cols);

            for (c = 1; c < maxColCount; c++) {
                eCell = sheet.getECell(r, c);
                // Body cell values are cast to String, so a non-string value here throws
                // ClassCastException.
                value = (String) eCell.getValue();
                if (StringUtils.isNotEmpty(value)) {
                    // "..."禁止保存
                    if (value.contains("...")) {
                        // A display text containing "..." saves an empty map, so every element of
                        // that cell's array is null and its members are dropped.
                        cols.add(toArray(rowColDimNumbers, new HashMap<>(8)));
                    } else {
                        cols.add(toArray(rowColDimNumbers, (Map<String, String>) eCell.getUserObject("memNumbers")));
                    }
                } else {
                    // For an empty cell the stored member map is still used; with no user object,
                    // toArray returns null and the row list holds a null entry.
                    cols.add(toArray(rowColDimNumbers, (Map<String, String>) eCell.getUserObject("memNumbers")));
                }
            }
        }
        // The size counts body rows, so a sheet left with only its header row yields null.
        return mobReportDisplayConfig.getMembers().size() > 0 ? mobReportDisplayConfig : null;
    }

    /**
     * Changes the table list in place and returns the same sheet. Rows are scanned from last to
     * first, and a row is removed when every cell is null or has a null value; row 0 is removed
     * too if it is empty. A cell whose value is an empty string counts as filled.
     */
    public static ISheet clearEmptyRowCol(ISheet sheet) {
        List<List<ECell>> table = sheet.getTable();
        //按行清理
        ListIterator<List<ECell>> iterator = table.listIterator(table.size());
        while (iterator.hasPrevious()) {

            boolean isRowEmpty = true;
            List<ECell> previous = iterator.previous();
            Iterator<ECell> it = previous.iterator();
            while (it.hasNext()) {
                ECell cell = it.next();
                if (cell == null) {
                    continue;
                } else if (cell.getValue() == null) {
                    continue;
                } else {
                    isRowEmpty = false;
                }
            }

            if (isRowEmpty) {
                iterator.remove();
            }
        }

        //列清理
        int colCount = sheet.getMaxColumnCount();
        Map<Integer, Boolean> map = new HashMap<>(8);
        // Marks each column index above 0 that has a non-null value in any row. Column 0 is never
        // checked because the removal pass below always keeps it. Each row must have at least
        // colCount cells, or rows.get(i) throws.
        for (int i = colCount - 1; i > 0; i--) {
            for (List<ECell> rows : table) {
                ECell cell = rows.get(i);
                if (cell == null) {
                    continue;
                }
                if (cell.getValue() != null) {
                    map.put(i, false);
                }
            }
        }

        // Removes from every row each cell whose index was not marked, except index 0. Iterating
        // backward keeps the indexes of cells not yet visited stable. Example: with a row of four
        // cells and only column 2 marked, the row becomes [cell0, cell2].
        for (List<ECell> rows : table) {
            int index = rows.size();
            ListIterator<ECell> eCellListIterator = rows.listIterator(index);
            while (eCellListIterator.hasPrevious()) {
                index--;
                ECell previous = eCellListIterator.previous();
                if (!map.containsKey(index) && index != 0) {
                    eCellListIterator.remove();
                }
            }
        }
        return sheet;
    }

    /**
     * Returns null if the helper, the map or the order is null. Names are joined with commas in
     * dimension order, and dimensions whose member number is empty are skipped. A member missing
     * from the cache falls back to its number, so {Entity=E1, Account=""} gives just the name of
     * E1.
     */
    public static String getMemberDisplay(IModelCacheHelper modelCacheHelper, String[] orderedDimNumbers, Map<String, String> dimMemNumbers, Long businessModel) {
        if (modelCacheHelper == null || dimMemNumbers == null || orderedDimNumbers == null) {
            return null;
        }

        StringJoiner joiner = new StringJoiner(",");
        String rowDimNumber = null;
        String colDimNumber = null;
        for (int j = 0; j < orderedDimNumbers.length; j++) {
            String dimNumber = orderedDimNumbers[j];
            String memNumber = dimMemNumbers.get(dimNumber);
            if (kd.bos.util.StringUtils.isNotEmpty(memNumber)) {
                Member cacheMember = modelCacheHelper.getMemberByAnyView(businessModel, dimNumber, memNumber);
                if (cacheMember != null) {
                    joiner.add(cacheMember.getName());
                } else {
                    joiner.add(memNumber);
                }
            }
        }
        return joiner.toString();
    }

    /**
     * Returns null when either array is null or their lengths differ. A repeated dimension number
     * keeps the later member.
     */
    public static Map<String, String> toMap(String[] dimNumbers, String[] memNumbers) {
        if (dimNumbers == null || memNumbers == null || dimNumbers.length != memNumbers.length) {
            return null;
        }
        Map<String, String> map = new HashMap<>(16);
        for (int i = 0; i < dimNumbers.length; i++) {
            map.put(dimNumbers[i], memNumbers[i]);
        }
        return map;
    }

    /**
     * Inverse of toMap. The array is as long as the dimension list, and any dimension missing from
     * the map gives a null element. Returns null when either argument is null.
     */
    public static String[] toArray(List<String> dimNumbers, Map<String, String> memNumbers) {
        if (dimNumbers == null || memNumbers == null) {
            return null;
        }
        String[] mems = new String[dimNumbers.size()];
        for (int i = 0; i < dimNumbers.size(); i++) {
            mems[i] = memNumbers.get(dimNumbers.get(i));
        }
        return mems;
    }

    /**
     * An empty mobconfig, or the text "clear", deletes the template's record and the references of
     * any existing record. Any other text is parsed from JSON, saved into a new or the existing
     * record, and its member references are then rebuilt and saved.
     */
    public static void saveConfig(@NotNull BgTemplate bgTemplate,
                                  String mobconfig,
                                  IModelCacheHelper modelCacheHelper) {

        MobReportDisplayConfig mobReportDisplayConfig = null;
        QFilter[] qFilters = new QFilter[]{
                new QFilter("template", "=", bgTemplate.getId())
        };
        // The existing record supplies the id used both by the delete path and by the update path.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mobreportconfig", "number,template,mobconfig", qFilters);

        if (kd.bos.util.StringUtils.isNotEmpty(mobconfig) && !"clear".equals(mobconfig)) {
            mobReportDisplayConfig = SerializationUtils.fromJsonString(mobconfig, MobReportDisplayConfig.class);
        } else {
            //清空
            DeleteServiceHelper.delete("eb_mobreportconfig", qFilters);
            if (dynamicObject != null) {
                // References are deleted only when a record existed, keyed by that record's id.
                DispatchServiceHelper.invokeBizService(
                        "epm", "eb",
                        "MemberQuoteService",
                        "delete",
                        new Object[]{
                                MemberQuoteResourceEnum.MobReportConfig.getType(),
                                Collections.singletonList(dynamicObject.getLong("id"))
                        }
                );
            }
        }


        if (mobReportDisplayConfig != null) {

            if (dynamicObject == null) {
                dynamicObject = ORM.create().newDynamicObject("eb_mobreportconfig");
                // The id is assigned before saving, because the quote build below uses
                // dynamicObject.getLong("id").
                dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
            }
            dynamicObject.set("template", bgTemplate.getId());
            dynamicObject.set("number", bgTemplate.getNumber());
            dynamicObject.set("mobconfig",
                    new String(Base64.getEncoder().encode(GZIPUtils.compress(mobconfig))));

            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});


            List<MemberQuoteDao> quotes = QuoteBuilder.build(
                    bgTemplate.getModelID(),
                    bgTemplate.getDatasetID(),
                    mobReportDisplayConfig.retrieveQuoteMembers(),
                    MemberQuoteResourceEnum.MobReportConfig,
                    dynamicObject.getLong("id"),
                    modelCacheHelper
            );

            // The service is called only when at least one member reference was built.
            if (quotes.size() > 0) {
                DispatchServiceHelper.invokeBizService(
                        "epm", "eb",
                        "MemberQuoteService",
                        "save",
                        new Object[]{
                                quotes
                        }
                );
            }

        }

    }


    /**
     * Returns early on empty input or when no records match. References are deleted first, using
     * the ids loaded by the same filter that then deletes the records.
     */
    public static void deleteConfig(Collection<Long> templateIds) {
        if (templateIds == null || templateIds.size() <= 0) {
            return;
        }
        QFilter[] qFilters = new QFilter[]{
                new QFilter("template", "in", templateIds)
        };
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_mobreportconfig", "id", qFilters);
        if (dynamicObjects == null || dynamicObjects.length <= 0) {
            return;
        }
        Set<Long> configIds = Arrays.stream(dynamicObjects)
                .map(e -> e.getLong("id"))
                .collect(Collectors.toSet());

        DispatchServiceHelper.invokeBizService(
                "epm", "eb",
                "MemberQuoteService",
                "delete",
                new Object[]{
                        MemberQuoteResourceEnum.MobReportConfig.getType(),
                        configIds
                }
        );

        DeleteServiceHelper.delete("eb_mobreportconfig", qFilters);
    }

    /**
     * Mutates the member arrays in place. For each dimension index i whose number is a key of
     * varValues, element i of every member array is replaced by ReportVarUtil.getRealDimByVar.
     * Null arrays and null elements are skipped, and each array must be at least as long as the
     * dimension list.
     */
    public static void resolveVar(Long modelId, MobReportDisplayConfig mobReportDisplayConfig, Map<String, Map<String, String>> varValues) {

        if (mobReportDisplayConfig == null
                || varValues == null
                || mobReportDisplayConfig.getDimensions() == null
                || mobReportDisplayConfig.getMembers() == null) {
            return;
        }

        // 解析成员名
        for (int i = 0; i < mobReportDisplayConfig.getDimensions().size(); i++) {
            String dimNumber = mobReportDisplayConfig.getDimensions().get(i);
            if (varValues.containsKey(dimNumber)) {
                // 如果列中存在变量则进行解析
                for (List<String[]> col : mobReportDisplayConfig.getMembers()) {
                    for (String[] mem : col) {
                        String memNumber;
                        if (mem != null && (memNumber = mem[i]) != null) {
                            mem[i] = ReportVarUtil.getRealDimByVar(modelId, memNumber, dimNumber, varValues);
                        }
                    }
                }
            }
        }
    }

    /**
     * 构建含有所有封闭分支的树
     */
    public static TreeNode buildAllTree(IModelCacheHelper modelCacheHelper, Set<Long> values, String dimnumber, Long viewId) {
        // Returns null for a missing helper, an empty id set, an empty dimension number or an
        // unknown dimension.
        if (modelCacheHelper == null || values == null || values.size() == 0 || StringUtils.isEmpty(dimnumber)) {
            return null;
        }

        Dimension dimension = modelCacheHelper.getDimension(dimnumber);
        if (dimension == null) {
            return null;
        }
        // The synthetic root has id "0", an empty parent id, the dimension name as text and the
        // dimension number as long number.
        TreeNode rootNode = new TreeNode();
        rootNode.setText(dimension.getName());
        rootNode.setParentid("");
        rootNode.setId(String.valueOf(0));
        rootNode.setLongNumber(dimension.getNumber());
        Map<Long, TreeNode> treeNodeMap = new HashMap<>(16);

        //第一次所有值都转node
        for (Long entityId : values) {
            Member member = modelCacheHelper.getMember(dimnumber, viewId, entityId);
            if (member == null || member.isDisable()) {
                continue;
            }
            Long parentId = member.getParentId();
            TreeNode treeNode = buildTreeNode(member);
            treeNodeMap.put(entityId, treeNode);
        }
        //第二次 组装
        for (Long entityId : values) {
            Member member = modelCacheHelper.getMember(dimnumber, viewId, entityId);
            if (member == null || member.isDisable()) {
                continue;
            }
            Long parentId = member.getParentId();
            TreeNode parentNode = treeNodeMap.get(parentId);
            TreeNode node = treeNodeMap.get(entityId);
            if (parentNode == null) {
                // 原始父成员是否原始成员，如果不是，则跳过父成员，延播至下一个原始成员
                Member orgParentMember = null;
                List<Member> parents = modelCacheHelper.getParents(viewId, member, false);
                for (Member parent : parents) {
                    // The ancestor test uses values, not the node map, so an ancestor that is in
                    // values but disabled has no node; that case is sent to the root below.
                    if (values.contains(parent.getId())) {
                        orgParentMember = parent;
                        break;
                    }
                }


                if (orgParentMember == null) {
                    rootNode.addChild(node);
                } else {
                    TreeNode node1 = treeNodeMap.get(orgParentMember.getId());
                    if (node1 == null) {
                        rootNode.addChild(node);
                    } else {
                        node1.addChild(node);
                    }
                }

            } else {
                parentNode.addChild(node);
            }
        }

        return rootNode;
    }

    /**
     * The parent id keeps the member's real parent, even when the node is attached to a further
     * ancestor or to the root.
     */
    private static TreeNode buildTreeNode(Member member) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId(member.getId() + "");
        treeNode.setText(member.getName());
        treeNode.setParentid(member.getParentId() + "");
        treeNode.setLongNumber(member.getLongNumber());
        treeNode.setLeaf(member.isLeaf());
        return treeNode;
    }

    /**
     * Finds one task whose process rows cover exactly the chosen templates, and returns a map of
     * template id to tempseq. Returns null when the approval bill gives no process ids or no task
     * qualifies.
     */
    public static Map<Long, Integer> getListData(Long approveBillId, Long source_id, Set<Long> tempidList ,Long model , Long orgId) {

        List<Long> taskProcessIds = getTaskProcessIds(approveBillId,source_id,model);

        if (CollectionUtils.isEmpty(taskProcessIds)) {
            return null;
        }

        QFBuilder builder = new QFBuilder("task.tasklist.model", "=", model);
        builder.add("id", "in", taskProcessIds);
        builder.add("template", "in", tempidList);
        builder.add("templatetype", "=", "eb_templateentity");
        builder.add("task.tasklist.id", "=", source_id);
        builder.add("org.id", "=", orgId);

        // 查询任务过程
        DataSet dataSet = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "eb_taskprocess",
                " task.tasklist.id as taskListId,task.taskseq,task.id,tempseq,template.id as tempid",
                builder.toArray(),
                "task.tasklist.id,org.longNumber,task.taskseq,tempseq");
        Iterator<Row> iterator = dataSet.iterator();
        List<Map<String, Object>> queryResultList = new ArrayList<>(16);
        while (iterator.hasNext()) {
            Row next = iterator.next();
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
            map.put("taskId", next.getLong("task.id"));
            map.put("tempid", next.getLong("tempid"));
            map.put("tempseq", next.getInteger("tempseq"));
            queryResultList.add(map);
        }
        dataSet.close();
        // 找出包含全部所选模板的任务
        List<Map<String, Object>> findTask = new ArrayList<>(16);
        if (!CollectionUtils.isEmpty(queryResultList)) {
            //根据taskId分组
            Map<Object, List<Map<String, Object>>> collect = queryResultList.stream().collect(Collectors.groupingBy(x -> x.get("taskId")));
            for (Map.Entry<Object, List<Map<String, Object>>> objectListEntry : collect.entrySet()) {
                //  查出来的模板
                if (CollectionUtils.isNotEmpty(objectListEntry.getValue()) && tempidList.size() == objectListEntry.getValue().size()) {
                    Set<Object> tempid = objectListEntry.getValue().stream().map(x -> x.get("tempid")).collect(Collectors.toSet());
                    if (tempid.containsAll(tempidList)) {
                        findTask = objectListEntry.getValue();
                        break;
                    }
                }

            }

        }

        if (CollectionUtils.isNotEmpty(findTask)) {
            Map<Long, Integer> tempSeqMap = new HashMap<>(findTask.size());
            for (Map<String, Object> map : findTask) {
                // tempid was read with getLong and tempseq with getInteger, which these casts rely
                // on.
                tempSeqMap.put((Long) map.get("tempid"), (Integer) map.get("tempseq"));
            }
            return tempSeqMap;
        }
        return null;
    }


    /**
     * Returns an empty list when the bill id is not set according to IDUtils or the bill is not
     * found.
     */
    private  static List<Long>  getTaskProcessIds(Long approveBillId,Long source_id,Long model){

        List<Long> result=new ArrayList<>(16);

        if (IDUtils.isNotNull(approveBillId)){
            QFilter qFilter=new QFilter("id","=",approveBillId);

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_approvebill",
                    "eborgid,dim_datatype,dim_period,dim_version,orgviewid,entryentity.tempid", qFilter.toArray());

            if (dynamicObject!=null){

                // Period, version, data type, org view, entity and the entry templates from the
                // approval bill become the filters for the task process query.
                Long period=dynamicObject.getLong("dim_period.id");
                Long version=dynamicObject.getLong("dim_version.id");
                Long datatype=dynamicObject.getLong("dim_datatype.id");
                Long viewId=dynamicObject.getLong("orgviewid.id");

                Set<Long> tempIds=new HashSet<>(16);

                DynamicObjectCollection entryentity=dynamicObject.getDynamicObjectCollection("entryentity");

                entryentity.forEach(e->tempIds.add(e.getLong("tempid.id")));

                Set<Long> entityIds=new HashSet<>(16);
                Long entity=dynamicObject.getLong("eborgid.id");

                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);

                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entity);

                // Expands the bill's entity to its members from getChildren in the bill's org
                // view, so process rows of those organizations match.
                List<Member> entitys=modelCacheHelper.getChildren(member,true);

                entitys.forEach(e->entityIds.add(e.getId()));

                qFilter=new QFilter("org","in",entityIds);
                qFilter.and("template","in",tempIds);
                qFilter.and("task.tasklist.year","=",period);
                qFilter.and("task.tasklist.version","=",version);
                qFilter.and("task.tasklist.datatype","=",datatype);
                // The task list is also pinned to source_id, so only processes of that task list
                // are returned.
                qFilter.and("task.tasklist","=",source_id);

                DynamicObjectCollection ids = QueryServiceHelper.query(
                        "eb_taskprocess","id", qFilter.toArray()
                );

                ids.forEach(e->result.add(e.getLong("id")));

            }
        }

        return result;


    }

    /**
     * Returns the ids of templates whose record has non-empty mobconfig text. Returns null, not an
     * empty set, for empty input or when no records exist, so callers must check for null.
     */
    public static Set<Long> getHasMobConfigProcess(Set<Long> templateIds) {
        if (CollectionUtils.isEmpty(templateIds)) {
            return null;
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_mobreportconfig", "template,mobconfig",
                new QFilter[]{
                        new QFilter("template", "in", templateIds)
                });
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }

        Set<Long> collect = dynamicObjects.stream()
                .filter(x -> StringUtils.isNotEmpty(x.getString("mobconfig")))
                .map(x -> x.getLong("template"))
                .collect(Collectors.toSet());
        return collect;

    }
}
