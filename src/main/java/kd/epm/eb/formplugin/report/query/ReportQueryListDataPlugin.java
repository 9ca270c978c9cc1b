/*
 * Builds the rows of a report process query list. It reads the query's custom parameters and loads
 * process rows from up to two sources: rows allowed by data permission, which are then checked
 * against template permission, and rows reached through task permission. It merges them, keeps the
 * current status tabs, sorts, and applies the table-header filters. Each source joins process rows
 * with template and entity member data, then adds the next auditor and a version-comparison flag.
 * Per-status counts of the merged rows, before the status and header filters, are cached under
 * "datacount" plus the caller's cache id, and every empty result writes zero counts under the same
 * key.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.cache.ICache;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.Nullable;

public class ReportQueryListDataPlugin extends AbstractReportListDataPlugin {
    /**
     * Used as the algo key of the main report process queries, so those queries are tagged with
     * this class name.
     */
    final private String algoKey = this.getClass().getName();
    private static final Log log = LogFactory.getLog(ReportQueryListDataPlugin.class);

    /**
     * Maps list property names, as they come from sort info and table-header filters, to column
     * names in the joined dataset. For example "entity" becomes "entityName" and "template"
     * becomes "repname". A property without an entry gets no header condition, because
     * setFilterStr skips a null column.
     */
    private static Map<String, String> tableFieldMap = new HashMap<>(10);

    static {
        tableFieldMap.put("repnumber", "repnumber");
        tableFieldMap.put("repname", "repname");
        tableFieldMap.put("template", "repname");
        tableFieldMap.put("repstatus", "repstatus");
        tableFieldMap.put("entity", "entityName");
        tableFieldMap.put("modifier", "modifier");
        tableFieldMap.put("modifydate", "modifydate");
        tableFieldMap.put("submitter", "submitter");
        tableFieldMap.put("submittime", "submittime");
        tableFieldMap.put("auditor", "auditor");
        tableFieldMap.put("versionconstrast", "versionconstrast");
        tableFieldMap.put("entitynumber", "entityNumber");
    }

    /**
     * The auditor and versionconstrast columns start as the constants '' and 0.
     * filterAuditorOrVersionConstratInfo fills them in afterwards.
     */
    private static final String SELECTFIELDS = "id as repid, template,status as repstatus ,entity,entity.number as entitynumber,modifier.name as modifier ,modifydate,submituser.name as submitter,submitdate as submittime,approvebill,'' as auditor, 0 as versionconstrast";
    /**
     * Lists the columns of SELECTFIELDS in the same order. It is the left-side selection of the
     * template join, and the Object[] rows built in filterAuditorOrVersionConstratInfo follow this
     * index order.
     */
    private static final String[] selectFiled = new String[] {
            "repid",
            "template",
            "repstatus",
            "entity",
            "entitynumber",
            "modifier",
            "modifydate",
            "submitter",
            "submittime",
            "approvebill",
            "auditor",
            "versionconstrast"
    };

    /**
     * Column selection for the entity join. It keeps every process column plus repnumber and
     * repname, which come from the template join.
     */
    private static final String[] selectFiledFinish = new String[] {
            "repid",
            "template",
            "repstatus",
            "entity",
            "entitynumber",
            "modifier",
            "modifydate",
            "submitter",
            "submittime",
            "repnumber",
            "repname",
            "approvebill",
            "auditor",
            "versionconstrast"
    };

    /**
     * Left-side columns of the auditor left join: every process column except the two that the
     * right side supplies.
     */
    private static final String[] selectFiledReview = new String[] {
            "repid",
            "template",
            "repstatus",
            "entity",
            "entitynumber",
            "modifier",
            "modifydate",
            "submitter",
            "submittime",
            "approvebill"
    };

    /**
     * Right-side columns of the auditor left join. Their values replace the '' and 0 placeholders.
     */
    private static final String[] selectFiledLeft = new String[] {
            "auditor",
            "versionconstrast"
    };

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object paras) throws Throwable {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        // Logs only the custom parameters. The header filters and sort info are not included.
        log.info("query reportQueryParam:{}", JSONObject.toJSONString(customParam));

        // Without custom parameters there is no cache id, so the empty result writes no counts to
        // the cache.
        if (customParam == null) {
            return noData(null);
        }
        // The org and template sets the user may see under data permission. The two noPerm sets
        // below are reached only through task permission and get no template-permission check.
        HashSet<Long> orgSet = (HashSet<Long>)customParam.get("orgId");
        HashSet<Long> templateSet = (HashSet<Long>)customParam.get("tempId");

        HashSet<Long> noPermOrgSet = (HashSet<Long>)customParam.get("noPermOrgId");
        HashSet<Long> noPermTemplateSet = (HashSet<Long>)customParam.get("noPermTempId");
        //缓存
        String varCacheId = (String)customParam.get("varCacheId");

        // A source counts as absent when either of its two sets is null. An empty but non-null set
        // still takes part.
        boolean hasPremEmpty = orgSet == null || templateSet == null;
        boolean noPermEmpty = noPermOrgSet == null || noPermTemplateSet == null;
        if (hasPremEmpty && noPermEmpty) {
            return noData(varCacheId);
        }

        // Header filters are read before any branch. Each branch turns them into an expression and
        // a parameter map at the last step.
        List<FilterItemInfo> tableHeadFilterItems = reportQueryParam.getFilter().getTableHeadFilterItems();

        // Built from the data-permission sets only. The task-permission source builds its own
        // filter in getTaskProcess.
        QFilter rowFilter = getRowFilter(customParam, orgSet, templateSet);

        // Sort info is a property name and a direction. The name is mapped to its dataset column,
        // so "entity desc" becomes "entityName desc". A value without a space is used as it
        // stands, and the default "repnumber" is already a column name.
        String sortInfo = (reportQueryParam.getSortInfo() == null) ? "repnumber" : reportQueryParam.getSortInfo();
        final String[] sortParts = sortInfo.split(" ");
        if (sortParts.length > 1) {
            sortInfo = tableFieldMap.get(sortParts[0]) + " " + sortParts[1];
        }
        // 过滤当前状态
        HashSet<String> currentStatus = (HashSet<String>) customParam.get("currentStatus");
        // Builds a quoted list of the current status tabs. For {"A","B"} it yields "repstatus in (
        // 'A','B'". The substring below drops the trailing comma, and each use appends the closing
        // parenthesis.
        StringBuilder sqlBd = new StringBuilder("repstatus in ( ");
        currentStatus.forEach(m -> {
            sqlBd.append("'").append(m).append("'").append(",");
        });
        String statusFilter = sqlBd.substring(0, sqlBd.length() - 1);
        //有数据权限

        if (!hasPremEmpty && !noPermEmpty) {
            //构建 审批提交表
            DataSet dataSetHasPerm = getProcess(rowFilter, null, customParam, orgSet, varCacheId);
            // Task-permission rows are loaded even when the user already has data permission, so
            // that both sources can be merged below.
            DataSet dataSetNoPerm = getTaskProcess(customParam, noPermOrgSet, noPermTemplateSet);
            Map<String, Object> map = new HashMap<>(16);
            // The map collects the named parameter values that the returned expression refers to.
            // Both must be passed together to filter.
            String qFilterStr = buildTableHeadFilter(tableHeadFilterItems, map);

            // Both sources are empty, so noData supplies the columns and writes zero counts.
            if (dataSetHasPerm.isEmpty() && dataSetNoPerm.isEmpty()) {
                return noData(varCacheId);
            }

            // With only one source holding rows, that source is used alone and the union is
            // skipped.
            if (dataSetHasPerm.isEmpty()) {
                DataSet dataSet1 = dataSetNoPerm
                        .filter(statusFilter+")")
                        .orderBy(new String[] {sortInfo});

                if (StringUtils.isNotEmpty(qFilterStr)) {
                    DataSet filter = dataSet1.filter(qFilterStr, map);
                    // Counts come from a copy of the whole source, taken before the status and
                    // header filters. Every tab therefore shows its own total, not only the rows
                    // on the current tab.
                    DataSet copy = dataSetNoPerm.copy();
                    countStatus(copy, varCacheId);
                    return filter;
                }
                DataSet copy = dataSetNoPerm.copy();
                countStatus(copy, varCacheId);
                return dataSet1;
            }

            // Mirror of the branch above for the case where only the data-permission rows exist.
            if (dataSetNoPerm.isEmpty()) {
                DataSet dataSet1 = dataSetHasPerm
                        .filter(statusFilter+")")
                        .orderBy(new String[] {sortInfo});

                if (StringUtils.isNotEmpty(qFilterStr)) {
                    DataSet filter = dataSet1.filter(qFilterStr, map);
                    DataSet copy = dataSetHasPerm.copy();
                    countStatus(copy, varCacheId);
                    return filter;
                }
                DataSet copy = dataSetHasPerm.copy();
                countStatus(copy, varCacheId);
                return dataSet1;
            }
            // A report reached through both permissions would appear twice, and distinct collapses
            // such identical rows.
            DataSet union = dataSetHasPerm.union(dataSetNoPerm).distinct();
            if(union.isEmpty()){
                return noData(varCacheId);
            }
            // The status filter is applied before the sort. Header filters apply last, on the
            // sorted set.
            DataSet dataSet1 = union.filter(statusFilter+")")  .orderBy(new String[] {sortInfo});
            if (StringUtils.isNotEmpty(qFilterStr)) {
                DataSet filter = dataSet1.filter(qFilterStr, map);
                // Counts again use the unfiltered union, so tab totals ignore the current tab and
                // the header filters.
                DataSet copy = union.copy();
                countStatus(copy, varCacheId);
                return filter;
            }
            DataSet copy = union.copy();
            countStatus(copy, varCacheId);
            return dataSet1;
        }

        //有数据权限
        if (!hasPremEmpty) {
            // Only the data-permission sets are present. Task-permission rows are not queried.
            DataSet dataSetHasPerm = getProcess(rowFilter, null, customParam, orgSet, varCacheId);
            if(dataSetHasPerm.isEmpty()){
                return noData(varCacheId);
            }
            DataSet dataSet1 = dataSetHasPerm
                    .filter(statusFilter + ")")
                    .orderBy(new String[]{sortInfo});

            // Counting iterates a copy, so dataSetHasPerm itself is not iterated before dataSet1,
            // which is derived from it, is returned.
            DataSet copy = dataSetHasPerm.copy();
            Map<String, Object> map = new HashMap<>(16);
            String qFilterStr = buildTableHeadFilter(tableHeadFilterItems, map);
            countStatus(copy, varCacheId);
            if (StringUtils.isNotEmpty(qFilterStr)) {
                DataSet filter = dataSet1.filter(qFilterStr, map);
                return filter;
            }
            return dataSet1;
        }

        //有任务权限
        if (!noPermEmpty) {
            // Only the task-permission sets are present, so no template-permission check applies
            // to these rows.
            DataSet dataSetNoPerm = getTaskProcess(customParam, noPermOrgSet, noPermTemplateSet);
            if(dataSetNoPerm.isEmpty()){
                return noData(varCacheId);
            }
            // Counts are taken before the status filter, as in the other branches.
            DataSet copy = dataSetNoPerm.copy();
            countStatus(copy, varCacheId);
            DataSet dataSet1 = dataSetNoPerm
                    .filter(statusFilter + ")")
                    .orderBy(new String[]{sortInfo});
            Map<String, Object> map = new HashMap<>(16);
            String qFilterStr = buildTableHeadFilter(tableHeadFilterItems, map);

            if (StringUtils.isNotEmpty(qFilterStr)) {
                DataSet filter = dataSet1.filter(qFilterStr, map);
                return filter;
            }
            return dataSet1;
        }
        return noData(varCacheId);

    }

    /**
     * Loads process rows under rowFilter, then adds template numbers and names and entity names.
     * It then removes rows the user lacks template permission for, and removes the ids in
     * noCheckProcessSet. sortInfo is always passed as null here; query sorts later.
     */
    private DataSet getProcess(QFilter rowFilter, String sortInfo, Map<String, Object> customParam, Set<Long> orgIds, String varCacheId) {
        DataSet dataSet =
                QueryServiceHelper.queryDataSet(this.algoKey, "eb_reportprocess", SELECTFIELDS, rowFilter.toArray(), sortInfo);
        // Auditor and version-comparison data are added before the joins, while the rows still
        // have the plain SELECTFIELDS columns.
        dataSet = filterAuditorOrVersionConstratInfo(dataSet);
        //权限过滤，获取更多信息
        TemplateUserQueryResult userTemplatePermDetails =
                TemplatePermServiceHelper.getUserTemplatePermDetails((Long)customParam.get("model"), TemplateTypeEnum.BUDGET, (HashSet<Long>) customParam.get("tempId"), (HashSet<Long>)customParam.get("orgId")
                ,IDUtils.toLong(customParam.get("orgviewid")));
        // Templates are limited to the query's model and business model. Process rows whose
        // template is outside that set find no match in the join below.
        QFilter qFilter = new QFilter("model", "=", customParam.get("model"));
        qFilter.and("dataset.businessmodel", "=", customParam.get("businessModel"));
        DataSet templateSet =
                QueryServiceHelper.queryDataSet("queryTemplate", "eb_templateentity", "id,number,name", qFilter.toArray(), "number desc");

        // Besides repnumber, the template name is selected both as name and as repname, so the
        // header filter for "template" can match on repname.
        DataSet reportAndTemplate = dataSet.join(templateSet).on("template","id")
                .select(selectFiled, new String[]{"number as repnumber","name", "name as repname"}).finish();

        // Entity members are read from the entity dimension's member table, restricted to the
        // model and to orgIds.
        QFilter qFilterEntity = new QFilter("model", "=", customParam.get("model"));
        qFilterEntity.and("id", "in", orgIds);
        DataSet orgDataSet =
                QueryServiceHelper.queryDataSet("queryEntity", SysDimensionEnum.Entity.getMemberTreemodel(), "id,name,number", qFilterEntity.toArray(), null);

        DataSet finish = reportAndTemplate.join(orgDataSet).on("entity", "id").
                select(selectFiledFinish,new String[] {"name as entityName","number as entityNumber"}).finish();
        // Ids of processes to leave out of the list. They are removed in every path that reaches a
        // filterByReportId call.
        Set<Long> noCheckProcessSet = (Set<Long>) customParam.get("noCheckProcessSet");
        // A null permission result is treated the same as full permission: no row is dropped for
        // template permission.
        if (userTemplatePermDetails == null || userTemplatePermDetails.isHasAllPerm()) {
            if (CollectionUtils.isNotEmpty(noCheckProcessSet)) {
                DataSet dataSet1 = filterByReportId(noCheckProcessSet, finish);
                return dataSet1;
            }
            return finish;
        } else {
            Map<Long, Set<Long>> templateEntityMap = userTemplatePermDetails.getTemplateEntityMap();
            // Without a template-to-entity map the user sees nothing. noData also writes zero
            // counts, and query may then overwrite them.
            if(templateEntityMap==null){
                return noData(varCacheId);
            }
            // Collects the repids to remove. The check iterates a copy so that finish can still be
            // filtered afterwards.
            Set<Long> processIdSet = new HashSet<>(16);
            DataSet copy = finish.copy();
            Iterator<Row> iterator = copy.iterator();
            while(iterator.hasNext()) {
                Row next = iterator.next();
                // The map gives, per template, the entities the user may use. For example, {0}
                // allows every entity; {5,7} allows entity 7; and {0,5} does not allow entity 7,
                // because the wildcard 0 counts only when it is the single entry. A template
                // without an entry, or with an empty set, denies its rows.
                Set<Long> entityIds = templateEntityMap.get(next.getLong("template"));
                if (CollectionUtils.isEmpty(entityIds)) {
                    processIdSet.add(next.getLong("repid"));
                } else if (entityIds.size() == 1 && entityIds.contains(0L) || entityIds.contains(next.getLong("entity"))) {
                    //有权限
                } else {
                    //没有权限
                    processIdSet.add(next.getLong("repid"));
                }
            }
            // Rows without permission are removed first, then the noCheck ids, each through its
            // own not-in filter.
            if (CollectionUtils.isNotEmpty(processIdSet)) {
                DataSet dataSet1 = filterByReportId(processIdSet, finish);

                if (CollectionUtils.isNotEmpty(noCheckProcessSet)) {
                    DataSet dataSet2 = filterByReportId(noCheckProcessSet, dataSet1);
                    return dataSet2;
                }
                return dataSet1;
            }
            // Every row passed the permission check, so only the noCheck ids, if any, are removed.
            if (CollectionUtils.isNotEmpty(noCheckProcessSet)) {
                DataSet dataSet1 = filterByReportId(noCheckProcessSet, finish);
                return dataSet1;
            }
        }
        return finish;

    }

    /**
     * Builds "repid not in ( 11,12" for {11,12}, drops the trailing comma and adds ")". Ids are
     * written unquoted because they are longs. Every caller passes a non-empty set.
     */
    private DataSet filterByReportId(Set<Long> noCheckProcessSet, DataSet dataSet) {
        StringBuilder noCheckBd = new StringBuilder("repid not in ( ");
        noCheckProcessSet.forEach(m -> {
            noCheckBd.append(m).append(",");
        });
        String noCheckFilter = noCheckBd.substring(0, noCheckBd.length() - 1);
        return dataSet.filter(noCheckFilter + ")");
    }

    /**
     * Loads rows reached by task permission: the given orgs and templates, in the query's model,
     * period, version, data type and statuses. Unlike getRowFilter, each condition is added even
     * when its parameter value is null. No template permission check is made on these rows.
     */
    private DataSet getTaskProcess(Map<String, Object> customParam, HashSet<Long> noPermOrgSet, HashSet<Long> noPermTemplateSet) {
        QFilter rowFilter2 = new QFilter("model", "=", customParam.get("model"));
        rowFilter2.and(new QFilter("period", "=", customParam.get("period")));
        rowFilter2.and(new QFilter("version", "=", customParam.get("version")));
        rowFilter2.and(new QFilter("datatype", "=", customParam.get("datatype")));
        rowFilter2.and(new QFilter("entity", "in", noPermOrgSet));
        rowFilter2.and(new QFilter("template", "in", noPermTemplateSet));
        rowFilter2.and(new QFilter("status", "in", customParam.get("status")));

        // Uses the query key "noPerm" rather than algoKey.
        DataSet dataSet =
                QueryServiceHelper.queryDataSet("noPerm", "eb_reportprocess", SELECTFIELDS, rowFilter2.toArray(), null);
        dataSet = filterAuditorOrVersionConstratInfo(dataSet);

        // Templates are selected by id only, with no model or business model condition. The
        // no-permission template set alone decides the match.
        QFilter qFilter2 = new QFilter("id", "in", noPermTemplateSet);
        DataSet templateSet =
                QueryServiceHelper.queryDataSet("queryTemplate", "eb_templateentity", "id,number,name", qFilter2.toArray(), "number desc");

        DataSet reportAndTemplate = dataSet.join(templateSet).on("template", "id")
                .select(selectFiled, new String[]{"number as repnumber", "name", "name as repname"}).finish();

        QFilter qFilterEntity = new QFilter("model", "=", customParam.get("model"));
        qFilterEntity.and("id", "in", noPermOrgSet);
        DataSet orgDataSet =
                QueryServiceHelper.queryDataSet("queryEntity", SysDimensionEnum.Entity.getMemberTreemodel(), "id,name,number", qFilterEntity.toArray(), null);

        // Same two joins and column selections as in getProcess, so the union in query lines up
        // column by column.
        DataSet finish = reportAndTemplate.join(orgDataSet).on("entity", "id").
                select(selectFiledFinish, new String[]{"name as entityName", "number as entityNumber"}).finish();
        return finish;

    }

    //获取下一审批人
    private DataSet filterAuditorOrVersionConstratInfo(DataSet dataSet) {
        // The rows are read from a copy into plain objects. The original dataSet stays available
        // for the left join at the end.
        DataSet needQueryApproveInfoDataSet = dataSet.copy();
        DynamicObjectCollection dynamicObjectCollection =
                ORM.create().toPlainDynamicObjectCollection(needQueryApproveInfoDataSet);
        Set<String> approvebillIdSet = new HashSet<>(16);
        String id=null;
        Long reportId=0L;
        // With no rows there is nothing to look up, and the dataset is returned with its '' and 0
        // placeholders.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return dataSet;
        }
        // Bill ids are collected as strings and report ids as longs. Each set removes duplicates
        // before the lookups.
        Set<Long> queryIds = new HashSet<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            id = dynamicObject.getString("approvebill");
            approvebillIdSet.add(id);
            reportId = dynamicObject.getLong("repid");
            queryIds.add(reportId);
        }
        Map<String, String> nextAuditorMap = null;
        // Drops the bill id "0" and report ids of 0 or null before the lookups.
        approvebillIdSet.remove("0");
        queryIds.remove(0L);
        queryIds.remove(null);
        // The next-auditor service is called only when at least one bill id remains. Otherwise
        // nextAuditorMap stays null.
        if (CollectionUtils.isNotEmpty(approvebillIdSet)) {
            nextAuditorMap = ApproveUtils.getInstance().getNextAuditor(new ArrayList<>(approvebillIdSet));
        }
        // Gives the report ids that have at least one version comparison. It is called even when
        // queryIds is empty.
        Set<Long> hasVersionConstrastIds = new VersionConstrastHelper().queryHasVersionConstrast(queryIds);
        // The dataset is rebuilt only when at least one auditor or one comparison was found.
        // Otherwise the placeholders are kept as they are.
        if ((nextAuditorMap != null && !nextAuditorMap.isEmpty()) || !hasVersionConstrastIds.isEmpty()) {
            List<Object[]> objects = new ArrayList<>(16);
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                // Each row array has one slot per selectFiled column. The indexes below must keep
                // that order, because the new dataset reuses dataSet's row meta.
                Object[] temp = new Object[selectFiled.length];
                DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(i);
                if (null != nextAuditorMap) {
                    String auditor = nextAuditorMap.get(dynamicObject.getString("approvebill"));
                    if (auditor != null) {
                        dynamicObject.set("auditor", auditor);
                    }
                }

                Long repid = dynamicObject.getLong("repid");
                // The flag is set only for reports found in hasVersionConstrastIds. Every other
                // row keeps its original value.
                if (hasVersionConstrastIds.contains(repid)) {
                    dynamicObject.set("versionconstrast", true);
                }

                // Slots 0 to 9 copy the original values, and slots 10 and 11 carry the possibly
                // updated auditor and flag.
                temp[0] = dynamicObject.get("repid");
                temp[1] = dynamicObject.get("template");
                temp[2] = dynamicObject.get("repstatus");
                temp[3] = dynamicObject.get("entity");
                temp[4] = dynamicObject.get("entitynumber");
                temp[5] = dynamicObject.get("modifier");
                temp[6] = dynamicObject.get("modifydate");
                temp[7] = dynamicObject.get("submitter");
                temp[8] = dynamicObject.get("submittime");
                temp[9] = dynamicObject.get("approvebill");
                temp[10] = dynamicObject.get("auditor");
                temp[11] = dynamicObject.get("versionconstrast");
                objects.add(temp);
            }
            Iterator<Object[]> iterator = objects.iterator();
            // The rebuilt rows share the original column layout, so repid can be joined on repid
            // below.
            final DataSet resultDataSet = Algo.create(this.getClass().getName()).createDataSet(
                    iterator, dataSet.getRowMeta());
            // The left join keeps every original row. auditor and versionconstrast are taken from
            // the rebuilt rows with the same repid.
            dataSet = dataSet
                    .leftJoin(resultDataSet).on("repid", "repid")
                    .select(selectFiledReview, selectFiledLeft)
                    .finish();
        }
        return dataSet;
    }

    /**
     * Returns the report process columns queried with an id of -1 and writes zero status counts to
     * the cache for varCacheId.
     */
    private DataSet noData(String varCacheId) {
        QFilter qFilter = new QFilter("id", "=", -1L);
        DataSet dataSet =
                QueryServiceHelper.queryDataSet(this.algoKey, "eb_reportprocess", SELECTFIELDS, qFilter.toArray(), null);
        // Counts are written even when the dataset is only used to give the list its columns.
        noDataEvent(varCacheId);
        return dataSet;
    }

    /**
     * Always returns a filter. When both org and template sets are non-empty it starts with entity
     * in and template in; otherwise it starts from the model alone.
     */
    @Nullable
    private QFilter getRowFilter(Map<String, Object> customParam, HashSet<Long> orgSet, HashSet<Long> templateSet) {
        QFilter qFilter = null;
        // When either set is empty, neither the entity condition nor the template condition is
        // added.
        if (CollectionUtils.isNotEmpty(orgSet) && CollectionUtils.isNotEmpty(templateSet)) {
            if (CollectionUtils.isNotEmpty(orgSet)) {
                qFilter = new QFilter("entity", "in", orgSet);
            }
            if (CollectionUtils.isNotEmpty(templateSet)) {
                if (qFilter != null) {
                    qFilter.and(new QFilter("template", "in", templateSet));
                } else {
                    qFilter = new QFilter("template", "in", templateSet);
                }
            }
        }

        // model is added through setFilter, so a null model adds no condition in this branch. The
        // else branch adds "model = null" instead.
        if (qFilter != null) {
            setFilter(qFilter, customParam.get("model"), "model", "=");
        } else {
            qFilter = new QFilter("model", "=", customParam.get("model"));
        }

        // Period, version, data type and status are each added only when their parameter is
        // non-null. status uses "in", so it takes a collection.
        setFilter(qFilter, customParam.get("period"), "period", "=");
        setFilter(qFilter, customParam.get("version"), "version", "=");
        setFilter(qFilter, customParam.get("datatype"), "datatype", "=");
        setFilter(qFilter, customParam.get("status"), "status", "in");

        return qFilter;
    }

    /**
     * Turns the header filter items into one expression joined by "and". Each value is stored in
     * map under a generated name that the expression refers to. Items whose property has no
     * tableFieldMap entry, or whose compare type matches no branch, add nothing.
     */
    private String buildTableHeadFilter(List<FilterItemInfo> tableHeadFilterItems, Map<String, Object> map) {
        StringBuilder stringBuilder = new StringBuilder();
        if (CollectionUtils.isNotEmpty(tableHeadFilterItems)) {
            for (FilterItemInfo tableHeadFilterItem : tableHeadFilterItems) {
                // The case of the compare type selects the pattern. "LIKE" means contains (%v%),
                // "lIKE" means starts with (v%) and "like" means ends with (%v). All three use
                // equals, so other spellings such as "Like" match nothing.
                if ("LIKE".equals(tableHeadFilterItem.getCompareType())) {
                    //包含
                    setFilterStr(stringBuilder, "%" + tableHeadFilterItem.getValue() + "%",
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "like", map);
                } else if ("not like".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // "not like" is matched ignoring case and always uses the contains pattern
                    // %v%.
                    setFilterStr(stringBuilder, "%" + tableHeadFilterItem.getValue() + "%",
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "not like", map);
                } else if ("=".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // Equality on a date column becomes a whole-day range, after the day start and
                    // up to the day end. "reviewtime" has no tableFieldMap entry, so it adds
                    // nothing.
                    if (tableHeadFilterItem.getPropName().equals("modifydate")||
                            tableHeadFilterItem.getPropName().equals("submittime")||
                            tableHeadFilterItem.getPropName().equals("reviewtime")) {
                        Object value = tableHeadFilterItem.getValue();
                        if (value != null) {
                            setFilterStr(stringBuilder, DateTimeUtils.getDayStartTime(value.toString()),
                                    tableFieldMap.get(tableHeadFilterItem.getPropName()), ">", map);
                            setFilterStr(stringBuilder, DateTimeUtils.getDayEndTime(value.toString()),
                                    tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=", map);

                        }
                    } else {
                        // Any other property is compared for equality with the raw header value.
                        setFilterStr(stringBuilder, tableHeadFilterItem.getValue(),
                                tableFieldMap.get(tableHeadFilterItem.getPropName()), "=", map);
                    }
                } else if ("<>".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    setFilterStr(stringBuilder, tableHeadFilterItem.getValue(),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "<>", map);
                } else if ("lIKE".equals(tableHeadFilterItem.getCompareType())) {
                    setFilterStr(stringBuilder, tableHeadFilterItem.getValue() + "%",
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "like", map);
                } else if ("like".equals(tableHeadFilterItem.getCompareType())) {
                    setFilterStr(stringBuilder, "%" + tableHeadFilterItem.getValue(),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "like", map);
                }else if ("ISNULL".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // For auditor, an empty string counts as null as well, because rows without a
                    // next auditor keep the '' placeholder.
                    if("auditor".equals(tableFieldMap.get(tableHeadFilterItem.getPropName()))){
                        stringBuilder.append(" (auditor is null or auditor = '') and ");
                    } else {
                        setFilterStr(stringBuilder, "",
                                tableFieldMap.get(tableHeadFilterItem.getPropName()), "is null", map);
                    }
                }else if ("NOTISNULL".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // The empty value makes setFilterStr write "is not null" without a parameter.
                    // For auditor, a non-empty condition is appended as well.
                    setFilterStr(stringBuilder, "",
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), "is not null", map);
                    if("auditor".equals(tableFieldMap.get(tableHeadFilterItem.getPropName()))){
                        stringBuilder.append(" auditor != '' and ");
                    }
                }else if ("TODAY".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // TODAY and the period types below all become the same range form: greater
                    // than startDate and less than or equal to endDate, taken from the
                    // DateTimeUtils map.
                    Map todayTime = DateTimeUtils.getTodayTime();
                    setFilterStr(stringBuilder, todayTime.get("startDate"),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), ">", map);
                    setFilterStr(stringBuilder, todayTime.get("endDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=", map);
                } else if ("THISWEEK".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map todayTime = DateTimeUtils.getThisWeekTime();
                    setFilterStr(stringBuilder, todayTime.get("startDate"),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), ">", map);
                    setFilterStr(stringBuilder, todayTime.get("endDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=", map);
                } else if ("THISMONTH".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map todayTime = DateTimeUtils.getThisMonthTime();
                    setFilterStr(stringBuilder, todayTime.get("startDate"),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), ">", map);
                    setFilterStr(stringBuilder, todayTime.get("endDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=", map);
                } else if ("LASTMONTH".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map lastMonthTime = DateTimeUtils.getLastMonthTime();
                    setFilterStr(stringBuilder, lastMonthTime.get("startDate"),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), ">", map);
                    setFilterStr(stringBuilder, lastMonthTime.get("endDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=", map);
                } else if ("LASTTHREEMONTH".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    Map<String, Date> lastThreeMonthTime = DateTimeUtils.getLastThreeMonthTime();
                    setFilterStr(stringBuilder, lastThreeMonthTime.get("startDate"),
                            tableFieldMap.get(tableHeadFilterItem.getPropName()), ">", map);
                    setFilterStr(stringBuilder, lastThreeMonthTime.get("endDate"), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=", map);
                } else if ("BETWEEN".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    // BETWEEN needs a two-element list of date strings. Any other value shape adds
                    // no condition.
                    Object value = tableHeadFilterItem.getValue();
                    if (value instanceof ArrayList) {
                        ArrayList<String> list = (ArrayList<String>) value;
                        if (list.size() == 2) {
                            String startDate = list.get(0);
                            String endDate = list.get(1);
                            // The dates are compared as strings, and compareTo below 1 means the
                            // start is not after the end. The range then runs from the start day's
                            // start time up to the end day's end time.
                            if (startDate.compareTo(endDate) < 1) {
                                setFilterStr(stringBuilder, DateTimeUtils.getDayStartTime(startDate),
                                        tableFieldMap.get(tableHeadFilterItem.getPropName()), ">", map);
                                setFilterStr(stringBuilder, DateTimeUtils.getDayEndTime(endDate),
                                        tableFieldMap.get(tableHeadFilterItem.getPropName()), "<=", map);
                            }
                        }
                    }
                } else if ("IN".equalsIgnoreCase(tableHeadFilterItem.getCompareType()) &&
                        "versionconstrast".equals(tableFieldMap.get(tableHeadFilterItem.getPropName()))) {
                    //包含
                    String literals = null;
                    // A String value is split on commas and a Collection is used as is. Either way
                    // only integer and boolean tokens survive toLiteralList.
                    if (tableHeadFilterItem.getValue() instanceof String) {
                        literals = toLiteralList(Arrays.asList(((String) tableHeadFilterItem.getValue()).split(",")));
                    } else if (tableHeadFilterItem.getValue() instanceof Collection) {
                        literals = toLiteralList((Collection<?>) tableHeadFilterItem.getValue());
                    }
                    // Unlike the other branches, these literals are written into the expression
                    // directly rather than bound through map.
                    if (StringUtils.isNotEmpty(literals)) {
                        stringBuilder.append(" versionconstrast in (").append(literals).append(") and ");
                    }
                }

            }

        }
        // Each condition ends with " and", so the tail is cut off. "repname like repname0 and
        // repstatus = repstatus1 and" becomes "repname like repname0 and repstatus = repstatus1".
        String result = stringBuilder.toString().trim();
        // A result that is only "and" or shorter is returned unchanged.
        if (result.length() > 4 && result.endsWith("and")) {
            return result.substring(0, result.length() - 4);
        }
        return result;
    }

    /**
     * Joins with commas the values that are integers, with an optional minus sign, or true or
     * false in any case, after trimming. Nulls and all other tokens are dropped. For example
     * ["1"," x","TRUE"] gives "1,TRUE", and a list with no valid token gives "".
     */
    private String toLiteralList(Collection<?> values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            if (v == null) {
                continue;
            }
            String token = v.toString().trim();
            if (token.matches("-?\\d+") || "true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(token);
            }
        }
        return sb.toString();
    }

    /**
     * Counts rows per repstatus and adds the total under the ALL status number. For statuses A, A,
     * B it stores {A:2, B:1, ALL:3}. The map is saved as JSON for 5 minutes under "datacount" plus
     * varCacheId.
     */
    private void countStatus(DataSet dataSet, String varCacheId) {
        Map<String, Integer> statusMap = new HashMap<>(16);
        Iterator<Row> iterator = dataSet.iterator();

        // Iterating consumes the passed dataset, so callers hand in a copy.
        Integer all = 0;
        while (iterator.hasNext()) {
            Row next = iterator.next();
            String repstatus = next.getString("repstatus");
            Integer count = statusMap.get(repstatus);
            if (count == null) {
                count = 1;
            } else {
                count++;
            }
            statusMap.put(repstatus, count);
            all++;
        }
        statusMap.put(ReportQueryStatusEnum.ALL.getNumber(), all);
        ICache cache = Cache.get();
        // Without a cache or a cache id, the counts are computed but not stored.
        if (cache != null && StringUtils.isNotEmpty(varCacheId)) {
            cache.set("datacount" + varCacheId, SerializationUtils.toJsonString(statusMap), 5, TimeUnit.MINUTES);
        }
    }


    /**
     * Writes a zero count for each page label key that maps to a status enum. It uses the same
     * cache key and lifetime as countStatus, so the page reads both the same way.
     */
    private void noDataEvent(String varCacheId) {
        Map<String, Integer> statusMap = new HashMap<>(ReportQueryListPagePlugin.LAB_KEYS.size());
        // Label keys with no matching enum are skipped, so the cached map can have fewer entries
        // than LAB_KEYS.
        for (String labKey : ReportQueryListPagePlugin.LAB_KEYS) {
            ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
            if (enumByKey != null) {
                statusMap.put(enumByKey.getNumber(), 0);
            }
        }
        ICache cache = Cache.get();
        if (cache != null && StringUtils.isNotEmpty(varCacheId)) {
            cache.set("datacount" + varCacheId, SerializationUtils.toJsonString(statusMap), 5, TimeUnit.MINUTES);
        }
    }


    /**
     * Adds "entry qcp value" to qFilter only when the entry name is non-empty and the value is
     * non-null. The callers here always pass a non-null filter, which is extended in place.
     */
    private void setFilter(QFilter qFilter, Object object, String entry, String qcp) {

        if (StringUtils.isNotEmpty(entry) && object != null) {
            if (qFilter != null) {
                qFilter.and(new QFilter(entry, qcp, object));
            } else {
                qFilter = new QFilter(entry, qcp, object);
            }
        }
    }

    /**
     * Appends "entry qcp key and" and stores the value in map under key. A null value or a column
     * with no name adds nothing.
     */
    private void setFilterStr(StringBuilder stringBuilder, Object object, String entry, String qcp, Map<String,Object> map) {

        if (StringUtils.isNotEmpty(entry) && object != null) {
            String key =  entry;
            // An empty string means a condition without a value, such as "is null", so nothing is
            // put in map.
            if (object instanceof String && StringUtils.isEmpty((String) object)) {
                stringBuilder.append(" ").append(entry).append(" ").append(qcp).append(" and");
            } else {
                // values are bound as parameters instead of being written into the expression
                int size = map.size();
                // The key is the column name plus the map size at that moment. The first value for
                // repname becomes "repname0"; with two values already stored it becomes
                // "repname2". Each stored value raises the size, so the keys do not repeat.
                key = key + size;
                stringBuilder.append(" ").append(entry).append(" ").append(qcp).append(" ").append(key).append(" and");
                map.put(key, object);

            }
        }
    }
}
