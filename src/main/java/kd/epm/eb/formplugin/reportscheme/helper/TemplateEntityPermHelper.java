/*
 * Reads the template-to-organization assignment rows of a report scheme and turns them into
 * permission sets. Rows come either from direct SQL on t_eb_templateorg or from the eb_templateorg
 * entity query. getTemplateEntityRangeMap groups each template's organization ranges together with
 * their deletion records and caches the map on the instance. getEntityPermInScheme feeds every
 * distinct organization/range pair into parseEntityRange, which expands a range into entity member
 * ids from the model cache.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.helper.SchemeRecordDeleteEntityHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

public class TemplateEntityPermHelper {

    private static final Log log = LogFactory.getLog(TemplateEntityPermHelper.class);
    /**
     * Filled by the first getTemplateEntityRangeMap call and then returned as is, whatever
     * schemeId is passed later, so an instance holds the ranges of the first scheme it was asked
     * for.
     */
    private Map<Long, Set<Map<String, Object>>> templateEntityRange;

    /**
     * Builds only the statement, with the scheme id bound as a parameter; getTemplateEntityList
     * runs it.
     */
    private SqlBuilder getFilterSchemeIdSql(Long schemeId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftemplateid,forgid,forgrange from t_eb_templateorg where fschemeid = ? ", new Object[] { schemeId });
        return sqlBuilder;
    }

    /**
     * Runs the statement on the epm route and turns each row into a TemplateEntityDto. Rows whose
     * template or organization id is empty are dropped, while a null range is passed through
     * unchanged.
     */
    private List<TemplateEntityDto> getTemplateEntityList(SqlBuilder sqlBuilder) {
        List<TemplateEntityDto> result = new ArrayList<TemplateEntityDto>(16);
        try (DataSet dataSet = DB.queryDataSet("queryTemplateOrgList", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long templateId = next.getLong("ftemplateid");
                Long orgId = next.getLong("forgid");
                Integer orgrange = next.getInteger("forgrange");
                if (IDUtils.isEmptyLong(templateId) || IDUtils.isEmptyLong(orgId)) {
                    continue;
                }
                TemplateEntityDto reportPreparationTemplateEntityDto = new TemplateEntityDto(templateId, orgId, orgrange);
                result.add(reportPreparationTemplateEntityDto);
            }
        }
        return result;
    }

    /**
     * Returns template id mapped to a set of maps. Each map has range set to the org id, a hash
     * sign and the range, so org 100 with range 2 gives 100#2. It also has deleteentity and record
     * when that assignment row has deleted entities recorded against it.
     */
    public Map<Long, Set<Map<String, Object>>> getTemplateEntityRangeMap(Long schemeId) {
        if (templateEntityRange != null) {
            return templateEntityRange;
        }
        Map<Long, Set<Map<String, Object>>> result = new HashMap<>(16);
        long l = System.currentTimeMillis();
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateorg",
                "id,org.id, orgrange, template.id",
                qFilter.toArray());
        // The ids of all assignment rows are collected first, so deleted entities for the whole
        // scheme come back in one lookup rather than one per row.
        List<Object> recordIdList = (List) query.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        Map<Long, Set<Long>> recordDeleteEntity = SchemeRecordDeleteEntityHelper.queryDeleteEntityByRecordId(recordIdList);
        log.info("getTemplateEntityRangeMap recordSet:{}, time:{}", query.size(), System.currentTimeMillis() - l);
        for (DynamicObject object : query) {
            Long template = object.getLong("template.id");
            Long org = object.getLong("org.id");
            String orgrange = object.getString("orgrange");
            // The set holds maps compared by content, so two rows with the same org and range and
            // no deletions collapse into one entry.
            Set<Map<String, Object>> maps = result.computeIfAbsent(template, t -> new HashSet<>(16));
            Map<String, Object> map = new HashMap<>(2);
            map.put("range", org + "#" + orgrange);
            Set<Long> deleteentity = recordDeleteEntity.get(object.getLong("id"));
            if(CollectionUtils.isNotEmpty(deleteentity)){
                map.put("deleteentity", deleteentity);
                map.put("record", object.getLong("id"));
            }
            maps.add(map);
        }
        // A copy of the result is cached, and later calls return that same cached map.
        templateEntityRange = new HashMap<>(result);
        return templateEntityRange;
    }

    /**
     * Returns an empty set when the scheme id is empty or no cache helper is given, before any
     * query runs.
     */
    public Set<Long> getEntityPermInScheme(Long schemeId, IModelCacheHelper modelCacheHelper, Long entityViewId) {
        if (IDUtils.isEmptyLong(schemeId) || modelCacheHelper == null) {
            return Collections.emptySet();
        }
        Set<Long> result = new LinkedHashSet<>();
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select forgid, forgrange from t_eb_templateorg where fschemeid = ? ", new Object[] { schemeId });
        // Grouping on org and range means each distinct pair is expanded only once. The
        // LinkedHashSet then drops ids reached through more than one pair while keeping first-seen
        // order.
        sqlBuilder.append(" group by forgid, forgrange", new Object[0]);
        try (DataSet dataSet = DB.queryDataSet("getEntityPermInScheme", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long forgid = next.getLong("forgid");
                Integer forgrange = next.getInteger("forgrange");
                result.addAll(parseEntityRange(modelCacheHelper, entityViewId, forgid, forgrange));
            }
        }
        return result;
    }



    /**
     * Collects the distinct template ids assigned in the scheme, in the order the grouped query
     * returns them.
     */
    public Set<Long> getTemplatePermInScheme(Long schemeId) {
        Set<Long> result = new LinkedHashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftemplateid from t_eb_templateorg where fschemeid = ? ", new Object[] { schemeId });
        sqlBuilder.append(" group by ftemplateid", new Object[0]);
        try (DataSet dataSet = DB.queryDataSet("getEntityPermInScheme", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long ftemplateid = next.getLong("ftemplateid");
                result.add(ftemplateid);
            }
        }
        return result;
    }

    /**
     * Expands one organization assignment into entity member ids. The ONLY range yields just the
     * given id without touching the cache. Any other range looks the member up in the given view
     * and asks the cache for the members in that range of its number.
     */
    public Set<Long> parseEntityRange(IModelCacheHelper modelCacheHelper, Long entityViewId, Long entityId, Integer range) {
        Set<Long> result = new HashSet<>(16);
        if (RangeEnum.ONLY.getIndex() == range) {
            result.add(entityId);
            return result;
        }
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
        // An id not present in the view gives an empty set instead of failing.
        if (member == null) {
            return result;
        }
        List<Member> member1 = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, member.getNumber(), range);
        for (Member member2 : member1) {
            // Members whose number ends in offsetentry are never put into the permission set.
            if (member2.getNumber().endsWith("offsetentry")) {
                continue;
            }
            result.add(member2.getId());
        }
        return result;
    }

}
