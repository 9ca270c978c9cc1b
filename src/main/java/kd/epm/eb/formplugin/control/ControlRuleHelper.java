/*
 * Supplies shared pieces for budget control rules: select-field lists for rule queries, readers
 * that turn allotted-organisation rows into maps or OrgMemberDto objects, localized control-type
 * labels and combo items, a validity-period overlap test and a group-dimension lookup.
 * getControlDimMap numbers a model's control dimensions from 1 upward. getControlRuleAllotOrgPojos
 * matches those positions against the 1..7 suffixes of DIM_FIELDS to read each rule's account and
 * user-defined members into a ControlRuleAllotOrgPojo. A caller therefore builds the dimension map
 * first and passes it, with the account dimension id and a model cache, into the pojo builder. The
 * helpers keep no state besides the logger.
 */
package kd.epm.eb.formplugin.control;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.dao.rulecontrol.ControlRuleAllotOrgPojo;
import kd.epm.eb.common.dao.rulecontrol.OboMemberRangePojo;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RuleControlTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 预算管控规则通用帮助类
 */
public class ControlRuleHelper {

    /**
     * Scalar rule columns, concatenated into MAIN_SELECTFIELDS.
     */
    protected final static String MAIN_FIELDS = "controltype,periodclassify,coefficient,isbeyond,isfreetype";
    /**
     * Full rule query: header fields, group name and sequence, and the accounts sub-entries. For
     * each of the seven user-defined slots it adds the member id, name and number plus the slot's
     * dimension id (userdefineddimidN), which handleUserDefineMember compares with a control
     * dimension.
     */
    public final static String MAIN_SELECTFIELDS = "id,bussmodel,model,group,group.groupname,group.groupseq," + MAIN_FIELDS
            + ",effectivedate,invaliddate,illustrate," +
            "accounts.account.id,accounts.account.name,accounts.account.number," +
            "dimentions.userdefined1.id,dimentions.userdefined1.name,dimentions.userdefined1.number," +
            "dimentions.userdefined2.id,dimentions.userdefined2.name,dimentions.userdefined2.number," +
            "dimentions.userdefined3.id,dimentions.userdefined3.name,dimentions.userdefined3.number," +
            "dimentions.userdefined4.id,dimentions.userdefined4.name,dimentions.userdefined4.number," +
            "dimentions.userdefined5.id,dimentions.userdefined5.name,dimentions.userdefined5.number," +
            "dimentions.userdefined6.id,dimentions.userdefined6.name,dimentions.userdefined6.number," +
            "dimentions.userdefined7.id,dimentions.userdefined7.name,dimentions.userdefined7.number," +
            "dimentions.userdefineddimid1,dimentions.userdefineddimid2,dimentions.userdefineddimid3," +
            "dimentions.userdefineddimid4,dimentions.userdefineddimid5,dimentions.userdefineddimid6,dimentions.userdefineddimid7";
    /**
     * Same header and account columns as MAIN_SELECTFIELDS, but without the user-defined dimension
     * entries.
     */
    public final static String ACCOUNT_MAIN_SELECTFIELDS = "id,bussmodel,model,group,group.groupname,group.groupseq,controltype,periodclassify,coefficient,isbeyond,isfreetype,effectivedate,invaliddate,illustrate," +
            "accounts.account.id,accounts.account.name,accounts.account.number";

    /**
     * Only the rule id and the seven user-defined slot columns, for reading dimension members
     * without the header.
     */
    public final static String USER_DEFINED_SELECTFIELDS = "id," +
            // 用户自定义维度
            "dimentions.userdefined1.id,dimentions.userdefined1.name,dimentions.userdefined1.number," +
            "dimentions.userdefined2.id,dimentions.userdefined2.name,dimentions.userdefined2.number," +
            "dimentions.userdefined3.id,dimentions.userdefined3.name,dimentions.userdefined3.number," +
            "dimentions.userdefined4.id,dimentions.userdefined4.name,dimentions.userdefined4.number," +
            "dimentions.userdefined5.id,dimentions.userdefined5.name,dimentions.userdefined5.number," +
            "dimentions.userdefined6.id,dimentions.userdefined6.name,dimentions.userdefined6.number," +
            "dimentions.userdefined7.id,dimentions.userdefined7.name,dimentions.userdefined7.number," +
            // 用户自定义维度
            "dimentions.userdefineddimid1,dimentions.userdefineddimid2,dimentions.userdefineddimid3," +
            "dimentions.userdefineddimid4,dimentions.userdefineddimid5,dimentions.userdefineddimid6,dimentions.userdefineddimid7";


    /**
     * Header columns only, with group read as a raw id rather than expanded into group name and
     * sequence.
     */
    public final static String CONTROL_RULE_MAIN_SELECTFIELDS = "id,bussmodel,model,group,controltype,periodclassify,coefficient,isbeyond,isfreetype,effectivedate,invaliddate,illustrate";
    /**
     * Group dimension rows. isobodim is the flag read when building pojos, where an obo dimension
     * with no range rows counts as covering all of its members.
     */
    public final static String GROUP_DIM_SELECTFIELDS = "id,groupdims.groupdim.id,groupdims.groupdim.name,groupdims.groupdim.number," +
            "groupdims.isobodim,groupdims.ismemberrange";
    /**
     * Obo member range rows: the member, its dimension, and memrange, which
     * getControlRuleAllotOrgPojos parses as an integer range code.
     */
    public final static String OBO_MEMRANGE_SELECTFIELDS = "id,obomemranges.obomember.id,obomemranges.obomember.name,obomemranges.obomember.number," +
            "obomemranges.obodim.id,obomemranges.obodim.name,obomemranges.obodim.number,obomemranges.memrange";

    /**
     * Account entry columns for querying accounts on their own.
     */
    protected final static String ACCOUNT_SELECTFIELDS = "id,account.id,account.number,account.name";
    /**
     * The seven slot prefixes. getControlRuleAllotOrgPojos strips "userdefined" from each to get
     * positions 1..7, used as keys into the control dimension map.
     */
    public final static String DIM_FIELDS = "userdefined1,userdefined2,userdefined3,userdefined4,userdefined5,userdefined6,userdefined7";
    /**
     * Slot list preceded by the group account column.
     */
    public final static String ACCOUNT_DIM_FIELDS = "groupaccount," + DIM_FIELDS;
    /**
     * Flat, non-subentry form of the user-defined slot columns: member id, number and name plus
     * each slot's dimension id.
     */
    public final static String DIM_SELECTFIELDS = "id,userdefined1.id,userdefined1.number,userdefined1.name,userdefined2.id,userdefined2.number,userdefined2.name," +
            "userdefined3.id,userdefined3.number,userdefined3.name,userdefined4.id,userdefined4.number,userdefined4.name," +
            "userdefined5.id,userdefined5.number,userdefined5.name,userdefined6.id,userdefined6.number,userdefined6.name," +
            "userdefined7.id,userdefined7.number,userdefined7.name," +
            "userdefineddimid1,userdefineddimid2,userdefineddimid3,userdefineddimid4,userdefineddimid5,userdefineddimid6,"
            + "userdefineddimid7";
    /**
     * Aliased columns for the allotted-organisation entity. The aliases (dimid, dimname, viewid,
     * viewname and so on) are the keys getAllotorgList and getOrgList read, so renaming an alias
     * here means changing both readers.
     */
    private static final String ORG_SELECTFIELDS = "allotedorg.id as dimid,allotedorg.name as dimname,allotedorg.number as dimnumber,controlrulemainid,id,"
            + "allotedorgview.id as viewid ,allotedorgview.name as viewname,allotedorgview.number as viewnumber,"
            + "property,property.id,property.number,property.name,property.property.id,"
            + "entityview,entityview.id";

    protected final static String GROUP_SELECTFIELDS = "id,groupname,groupseq";
    /**
     * Dimension mapping rule columns. It lists only slots 1 to 6 of the sub-entry, the same count
     * as MAX_USER_DEFINED_DIM_NUMBER.
     */
    public final static String DIM_MATE_RULE_SELECTFIELDS = "model," +
            // 用户自定义维度
            "entryentity.subentryentity.bussmodel," +
            "entryentity.subentryentity.number," +
            "entryentity.subentryentity.userdefineddimid1,entryentity.subentryentity.userdefineddimid2," +
            "entryentity.subentryentity.userdefineddimid3,entryentity.subentryentity.userdefineddimid4,"
            + "entryentity.subentryentity.userdefineddimid5,entryentity.subentryentity.userdefineddimid6," +
            "entryentity.subentryentity.userdefined1field," + "entryentity.subentryentity.userdefined2field," +
            "entryentity.subentryentity.userdefined3field," + "entryentity.subentryentity.userdefined4field," +
            "entryentity.subentryentity.userdefined5field," + "entryentity.subentryentity.userdefined6field";
    // 规则最多使用6个自定义维度
    public final static int MAX_USER_DEFINED_DIM_NUMBER = 6;
    // 主表能配置7个自由维度
    public final static int CONTROL_RULE_USER_DEFINED_DIM_DB_MAX = 7;
    /**
     * Used by dateOverlap to record a parse failure before it returns false.
     */
    private static Log log = LogFactory.getLog(ControlRuleHelper.class);

    /**
     * @Description 将参数dynamicObject，存到集合中并返回
     */
    public static List<Map<String, String>> getAllotorgList(QFilter[] filters) {
        // Every row the caller's filters match is read; the stream below decides which rows
        // produce a map.
        DynamicObjectCollection docs =
                QueryServiceHelper.query("eb_ocntrolrule_allotorg", ORG_SELECTFIELDS, filters);
        List<Map<String, String>> collections = new ArrayList<>(docs.size());
        docs.stream().forEach(doc -> {
            // A fresh map per row. The keys orgId, orgName, orgNumber, view and type are shared by
            // all three kinds, so callers can treat them alike; propertyType is present only for
            // properties.
            Map<String, String> map = new HashMap<String, String>(16);
            map.put("controlrulemainid", doc.getString("controlrulemainid"));
            map.put("id", doc.getString("id"));
            // The kind is chosen in a fixed priority: property, then view, then plain
            // organisation. A property wins only if its id is non-empty and not "0" and it has a
            // number.
            if (StringUtils.isNotEmpty(doc.getString("property")) && StringUtils.isNotEmpty(doc.getString(
                    "property.number"))
                    && !"0".equals(doc.getString("property"))) {
                // 性质
                map.put("orgId", doc.getString("property.id"));
                map.put("orgName", doc.getString("property.name"));
                map.put("orgNumber", doc.getString("property.number"));
                map.put("propertyType", doc.getString("property.property.id"));
                map.put("type", "property");
                // For each kind, view comes from entityview.id rather than from the matched
                // object.
                map.put("view", doc.getString("entityview.id"));
                collections.add(map);
            } else if (StringUtils.isNotEmpty(doc.getString("viewname")) && !"0".equals(
                    doc.getString("viewid"))) {
                // 视图
                map.put("orgId", doc.getString("viewid"));
                map.put("orgName", doc.getString("viewname"));
                map.put("orgNumber", doc.getString("viewnumber"));
                map.put("type", "view");
                map.put("view", doc.getString("entityview.id"));
                collections.add(map);
            } else if (StringUtils.isNotEmpty(doc.getString("dimname"))) {
                // 组织
                map.put("orgId", doc.getString("dimid"));
                map.put("orgName", doc.getString("dimname"));
                map.put("orgNumber", doc.getString("dimnumber"));
                map.put("view", doc.getString("entityview.id"));
                map.put("type", "org");
                collections.add(map);
            }
        });
        return collections;
    }

    /**
     * @Description 将参数dynamicObject，存到集合中并返回, 新界面获取分配组织使用，OrgMemberDto格式
     */
    public static List<OrgMemberDto> getOrgList(QFilter[] filters) {
        // Same query and kind priority as getAllotorgList, but producing OrgMemberDto objects.
        DynamicObjectCollection docs =
                QueryServiceHelper.query("eb_ocntrolrule_allotorg", ORG_SELECTFIELDS, filters);
        List<OrgMemberDto> collections = new ArrayList<>(docs.size());
        docs.stream().forEach(doc -> {
            OrgMemberDto orgMemberDto = new OrgMemberDto();
            // The row id is set first, but each branch below overwrites it with the property, view
            // or organisation id. Rows that reach no branch are not added, so the row id never
            // appears in the result.
            orgMemberDto.setId(doc.getLong("id"));
            // Unlike getAllotorgList, this branch does not require property.number, so a
            // numberless property still wins over a view.
            if (StringUtils.isNotEmpty(doc.getString("property")) && !"0".equals(
                    doc.getString("property"))) {
                // 性质
                orgMemberDto.setId(doc.getLong("property.id"));
                orgMemberDto.setName(doc.getString("property.name"));
                orgMemberDto.setNumber(doc.getString("property.number"));
                orgMemberDto.setType("property");
                collections.add(orgMemberDto);
            } else if (StringUtils.isNotEmpty(doc.getString("viewname")) && !"0".equals(
                    doc.getString("viewid"))) {
                // 视图
                orgMemberDto.setId(doc.getLong("viewid"));
                orgMemberDto.setName(doc.getString("viewname"));
                orgMemberDto.setNumber(doc.getString("viewnumber"));
                orgMemberDto.setType("view");
                collections.add(orgMemberDto);
            } else if (StringUtils.isNotEmpty(doc.getString("dimname"))) {
                // 组织
                orgMemberDto.setId(doc.getLong("dimid"));
                orgMemberDto.setName(doc.getString("dimname"));
                orgMemberDto.setNumber(doc.getString("dimnumber"));
                orgMemberDto.setType("org");
                collections.add(orgMemberDto);
            }
        });
        return collections;
    }

    /**
     * Five localized labels in this order: monthly control, quarterly control, annual total,
     * monthly cumulative for the year, quarterly cumulative.
     */
    public static String[] getControlStr() {
        return new String[] {
                ResManager.loadKDString("按月控制", "ControlRuleHelper_0", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("按季控制", "ControlRuleHelper_1", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("年度总量", "ControlRuleHelper_2", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("按月累计（年度）", "ControlRuleHelper_3", "epm-eb-formplugin",
                        new Object[0]),
                ResManager.loadKDString("按季累计", "ControlRuleHelper_4", "epm-eb-formplugin", new Object[0])};
    }

    /**
     * Builds combo items for each RuleControlTypeEnum value whose index is not in removeNums,
     * keeping the enum's declaration order. removeNums must not be null; an empty list keeps all
     * values.
     */
    public static List<ComboItem> createControlTypeList(List<String> removeNums) {
        List<ComboItem> items = new ArrayList<>(16);
        for (RuleControlTypeEnum ruleControlTypeEnum : RuleControlTypeEnum.values()) {
            // contains uses equals, so removeNums must hold values of the same type as getIndex()
            // for a removal to take effect.
            if (!removeNums.contains(ruleControlTypeEnum.getIndex())) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(ruleControlTypeEnum.getName()));
                item.setValue(ruleControlTypeEnum.getIndex());
                items.add(item);
            }
        }
        return items;
    }

    /**
     * @Description 根据模型id和业务模型id获取自由维度
     */
    public static Map<Integer, Long> getControlDimMap(Long modelId, Long bussModelModelId) {
        Map<Integer, Long> controlDimMap = new HashMap<>(16);
        // EB models keep every non-system dimension. Other models narrow the list to their
        // configured control dimensions below.
        boolean isEB = ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByEB();
        Set<Long> bgmControlDimIds = new HashSet<>(10);

        // Non-system dimensions of the model, ordered by dseq then createtime. This order decides
        // the 1-based positions assigned at the end.
        QFBuilder qb1 = new QFBuilder();
        qb1.add(new QFilter("issysdimension", "=", "0"));
        qb1.and("model", "=", modelId);
        DynamicObjectCollection docs =
                QueryServiceHelper.query("epm_dimension", "id,name,issysdimension,number,description,dseq",
                        qb1.toArray(), "dseq, createtime");
        if (!isEB) {
            // Control dimension settings for this model and business model.
            Collection<DynamicObject> bgmControlDims = BusinessDataServiceHelper.loadFromCache(
                    "eb_bgmcontroldimension",
                    new QFilter("model", "=", modelId).and("businessmodel", "=", bussModelModelId)
                            .toArray())
                    .values();
            // 获取管控维度
            List<Set<Long>> dimIds = bgmControlDims.stream().map(p -> {
                // Each settings record becomes the set of dimension ids found in its entry rows.
                return p.getDynamicObjectCollection("entryentity").stream().map(m -> m.getLong("dimensionid"))
                        .collect(Collectors.toSet());
            }).collect(Collectors.toList());
            // Only the first record's set is used; any further records for the same model and
            // business model are ignored.
            if (dimIds.size() > 0) {
                bgmControlDimIds.addAll(dimIds.get(0));
            }
            // When dimensions are configured, every dimension the settings do not list is dropped.
            if (bgmControlDimIds.size() > 0) {
                docs.removeIf(p -> !bgmControlDimIds.contains(p.getLong("id")));
            }
            // When none are configured, only the dimension whose number equals the account
            // dimension's number survives, so the map ends up with that one entry or empty.
            if (bgmControlDimIds.size() == 0) {
                // 只需要科目
                for (Iterator<DynamicObject> iterator = docs.iterator(); iterator.hasNext(); ) {
                    DynamicObject next = iterator.next();
                    if (!SysDimensionEnum.Account.getNumber().equals(next.getString("number"))) {
                        iterator.remove();
                    }
                }
            }
        }

        // Positions start at 1 to line up with the userdefined1..7 suffixes. For example,
        // remaining dimensions A, B, C in that order give {1=A, 2=B, 3=C}; an empty list yields an
        // empty map.
        if (docs != null && !docs.isEmpty()) {
            for (int i = 0; i < docs.size(); i++) {
                controlDimMap.put(i + 1, docs.get(i).getLong("id"));
            }
        }
        return controlDimMap;
    }

    /**
     * @Description 获取规则的分配组织与成员，用于判断规则是否重叠
     */
    public static List<ControlRuleAllotOrgPojo> getControlRuleAllotOrgPojos(DynamicObject[] rules,
            Map<Integer, Long> controlDimMap, Long accountId, IModelCacheHelper modelcache, Long bussModelId) {
        List<ControlRuleAllotOrgPojo> ruleAllotOrgPojos = new ArrayList<>(16);
        // Null or empty input yields an empty list.
        if (rules == null || rules.length == 0) {
            return ruleAllotOrgPojos; 
        }
        // 自定义维度
        String[] arrs = DIM_FIELDS.split(",");

        // 规则的分配组织与成员，用于判断规则是否重叠
        Map<Long, Set<Long>> ruleMemberMap = new HashMap<>(16);
        // One pojo per rule, in input order. ruleMemberMap is reused across rules and cleared
        // before each use, so no members carry over from one rule to the next.
        for (DynamicObject rule : rules) {
            Long groupId = 0L;
            // 规则的自定义维度组合，每个维度用1或0表示是否有成员
            StringBuilder userDefineDimComposeSb = new StringBuilder();
            // 规则中有成员的自定义维度的个数
            Integer userDefineDimCount = 0;
            // 是否处理了自定义维度，用于只对第一次自定义维度进行处理
            boolean userDefineDimHandleFlag = false;

            ControlRuleAllotOrgPojo ruleAllotOrgPojo = new ControlRuleAllotOrgPojo();
            ruleAllotOrgPojo.setRuleId(rule.getLong("id"));

            // Validity dates may be null and are stored unchanged.
            ruleAllotOrgPojo.setEffectiveDate(rule.getDate("effectivedate"));
            ruleAllotOrgPojo.setInvalidDate(rule.getDate("invaliddate"));
            DynamicObjectCollection accounts = rule.getDynamicObjectCollection("accounts");
            DynamicObjectCollection userDefinedDimensions = rule.getDynamicObjectCollection("dimentions");

            // 处理分组group和科目accounts，生成规则的维度与成员map，用于判断规则是否重叠
            if (rule.get("group") instanceof DynamicObject) {
                // group may arrive as a loaded object or as a raw id. Both forms resolve to the
                // same id, and a null object leaves 0.
                DynamicObject group = rule.getDynamicObject("group");
                if (group != null) {
                    groupId = group.getLong("id");
                }
            } else {
                groupId = rule.getLong("group");
            }
            // 分组规则
            if (IDUtils.isNotEmptyLong(groupId)) {
                // Group rule: members come from obo ranges and from the per-row user-defined
                // entries, and each row can become one member combination.
                DynamicObjectCollection groupDims = rule.getDynamicObjectCollection("groupdims");
                DynamicObjectCollection oboMemRanges = rule.getDynamicObjectCollection("obomemranges");
                // 获取的obomemrange，转成pojo，成员转成id
                List<OboMemberRangePojo> oboMemberRangePojos = new ArrayList<>(16);
                // Each range row is reduced to its dimension id, member id and range code. Object
                // and raw-id forms are both accepted, with 0 when an object is null.
                for (DynamicObject oboMemRange : oboMemRanges) {
                    OboMemberRangePojo oboMemberRangePojo = new OboMemberRangePojo();
                    // oboDim : 回转到这个维度的成员
                    Long oboDimId = 0L;
                    if (oboMemRange.get("obodim") instanceof DynamicObject) {
                        DynamicObject oboDim = oboMemRange.getDynamicObject("obodim");
                        if (oboDim != null) {
                            oboDimId = oboDim.getLong("id");
                        }
                    } else {
                        oboDimId = oboMemRange.getLong("obodim");
                    }
                    // oboMember:分组成员，存储这个成员的id
                    Long oboMemberId = 0L;
                    if (oboMemRange.get("obomember") instanceof DynamicObject) {
                        DynamicObject oboMember = oboMemRange.getDynamicObject("obomember");
                        if (oboMember != null) {
                            oboMemberId = oboMember.getLong("id");
                        }
                    } else {
                        oboMemberId = oboMemRange.getLong("obomember");
                    }
                    // memRange: 回转成员范围
                    String memRange = oboMemRange.getString("memrange");
                    oboMemberRangePojo.setOboDim(oboDimId);
                    oboMemberRangePojo.setOboMember(oboMemberId);
                    oboMemberRangePojo.setMemRange(memRange);
                    oboMemberRangePojos.add(oboMemberRangePojo);
                }
                // 将oboMemberRangePojo，按照维度的id进行分组
                Map<Long, List<OboMemberRangePojo>> oboMemberRangesMap = oboMemberRangePojos.stream()
                        .collect(Collectors.groupingBy(OboMemberRangePojo::getOboDim));
                // Obo group dimensions with no range rows cover all their members and are recorded
                // in allMemberDimIds. Those with ranges are expanded below.
                Long oboDimId = 0L;
                // 将规则的分配组织的OBO维度，添加到ruleAllotOrgPojo中
                // obodim : 回转到这个维度的成员
                for (DynamicObject groupDim : groupDims) {
                    // isObdDim: 是否为OBO维度
                    if (groupDim.getBoolean("isobodim")) {
                        if (groupDim.get("groupdim") instanceof DynamicObject) {
                            DynamicObject oboDim = groupDim.getDynamicObject("groupdim");
                            if (oboDim != null) {
                                oboDimId = oboDim.getLong("id");
                            }
                        } else {
                            oboDimId = groupDim.getLong("groupdim");
                        }
                        // oboDimId: 预算维度Id在oboMemberRanges不包含,就是全部成员的维度了
                        if (!oboMemberRangesMap.containsKey(oboDimId)) {
                            // 添加规则的全部成员维度
                            ruleAllotOrgPojo.getAllMemberDimIds().add(oboDimId);
                        }
                    }
                }

                // For each obo dimension with ranges, every range member is expanded into the
                // members its range covers. Their ids are unioned into noOblMembers under that
                // dimension id.
                for (Map.Entry<Long, List<OboMemberRangePojo>> entry : oboMemberRangesMap.entrySet()) {
                    Long dimId = entry.getKey();
                    List<OboMemberRangePojo> rangePojos = entry.getValue();
                    // The dimension must exist in the model cache, since its number is read next.
                    Dimension dimension = modelcache.getDimension(dimId);
                    // 视图
                    Long view = modelcache.getViewByBusModelAndDimNumber(bussModelId, dimension.getNumber());
                    // The view is resolved by business model and dimension number, and members are
                    // looked up in that view.
                    Set<Long> oboMemberSet = ruleAllotOrgPojo.getNoOblMembers().computeIfAbsent(dimId,
                            f -> new HashSet<>(16));
                    for (OboMemberRangePojo oboMemberRangePojo : rangePojos) {
                        Member member = modelcache.getMember(dimension.getNumber(), view, oboMemberRangePojo.getOboMember());
                        // A range member not found in that view is skipped rather than failing the
                        // rule.
                        if( member == null ){continue;}
                        // 获取每个OBO成员按回转范围所包含的成员
                        List<Member> childrens = modelcache.getMember(dimension.getNumber(), view, member.getNumber(),
                                RangeEnum.getRangeByVal(Integer.parseInt(oboMemberRangePojo.getMemRange())).getIndex());
                        // memrange must be an integer string that RangeEnum.getRangeByVal
                        // recognizes, since it is parsed in the call above. A null child list is
                        // skipped.
                        if( childrens == null ){continue;}
                        oboMemberSet.addAll( childrens.stream().map(BaseCache::getId).collect( Collectors.toSet()));
                    }
                }

                // Holds one member array per user-defined row that yields a complete combination.
                ruleAllotOrgPojo.setOblMembers(new ArrayList<>(userDefinedDimensions.size()));

                // 每个自定义维度，都要处理一遍
                for (DynamicObject userDefinedDimension : userDefinedDimensions) {
                    // Cleared per row so that each row's combination uses only that row's members.
                    ruleMemberMap.clear();

                    Set<Long> ruleMemberSet;
                    // A row with a group account puts only that account under the account
                    // dimension key; otherwise the key gets every account on the rule. A group
                    // account of 0 leaves that set empty, which later makes the row incomplete.
                    if (userDefinedDimension.get("groupaccount") != null) {
                        Long groupAccount;
                        if (userDefinedDimension.get("groupaccount") instanceof DynamicObject) {
                            groupAccount = userDefinedDimension.getLong("groupaccount.id");
                        } else {
                            groupAccount = userDefinedDimension.getLong("groupaccount");
                        }
                        ruleMemberSet = ruleMemberMap.computeIfAbsent(accountId, f -> new HashSet<>(16));
                        if (IDUtils.isNotEmptyLong(groupAccount)) {
                            ruleMemberSet.add(groupAccount);
                        }
                    } else {
                        // 规则带有的科目
                        ruleMemberSet = ruleMemberMap.computeIfAbsent(accountId, f -> new HashSet<>(16));
                        addAccountMembers(accounts, ruleMemberSet);
                    }
                    // 遍历自由维度
                    for (String arr : arrs) {
                        // The slot suffix becomes the control dimension position, e.g.
                        // userdefined3 gives 3.
                        String index = arr.replace("userdefined", "");
                        Long controlDimId = controlDimMap.get(Integer.valueOf(index));
                        // No control dimension at this position: the compose string gets '0', but
                        // only on the first row, so the string is built from the first row alone.
                        if (IDUtils.isEmptyLong(controlDimId)) {
                            // 没有控制维度，就用0来表示
                            if (!userDefineDimHandleFlag) {
                                userDefineDimComposeSb.append('0').append(',');
                            }
                            continue;
                        }
                        // 自定义维度Id
                        ruleMemberSet = ruleMemberMap.computeIfAbsent(controlDimId, f -> new HashSet<>(16));
                        // 根据记录和维度ID获取对应的记录的自由维度
                        userDefineDimCount = handleUserDefineMember(userDefineDimComposeSb, userDefineDimCount,
                                userDefineDimHandleFlag, ruleMemberSet, userDefinedDimension, controlDimId);
                        // 没有保存到set里面，说明没有对应的记录，需要把ruleMemberMap中自由维度为空的删去
                        if (CollectionUtils.isEmpty(ruleMemberSet)) {
                            // An empty set means the row has no member for this dimension, and the
                            // key is removed. On the first row the position still counts as '1'
                            // when it is an obo dimension, either with ranges or covering all
                            // members, because the group supplies its members; otherwise it counts
                            // as '0'.
                            ruleMemberMap.remove(controlDimId);
                            if (!userDefineDimHandleFlag) {
                                // 维度不在OBO回转范围和全部成员维度中，对应的维度字符为0
                                if (!oboMemberRangesMap.containsKey(controlDimId) && !ruleAllotOrgPojo
                                        .getAllMemberDimIds().contains(controlDimId)) {
                                    userDefineDimComposeSb.append('0').append(',');
                                } else {
                                    // OBO维度，对应的维度字符为1
                                    userDefineDimComposeSb.append('1').append(',');
                                    userDefineDimCount++;
                                }
                            }
                        }
                    }

                    if (!ruleMemberMap.isEmpty()) {
                        // The dimension order is fixed from the first row that has members and
                        // reused for every later row. A later row lacking a member for one of
                        // these keys is not added as a combination.
                        Long[] oblDimIds = ruleAllotOrgPojo.getOblDimIds();
                        // Because ruleMemberMap is a HashMap, this order is its key iteration
                        // order. Later rows are read in the same order, so element o of each
                        // stored array means oblDimIds[o].
                        if (oblDimIds == null) {
                            oblDimIds = ruleMemberMap.keySet().toArray(new Long[0]);
                            ruleAllotOrgPojo.setOblDimIds(oblDimIds);
                        }

                        Long[] oblMemberIds = new Long[oblDimIds.length];
                        boolean rowComplete = true;
                        for (int o = 0; o < oblDimIds.length; o++) {
                            Set<Long> rowMemberSet = ruleMemberMap.get(oblDimIds[o]);
                            if (rowMemberSet == null || rowMemberSet.isEmpty()) {
                                rowComplete = false;
                                break;
                            }
                            // Each position takes the first id of its set. User-defined sets hold
                            // at most one id per row; the account set may hold several, and then
                            // only the id its iterator yields first is used.
                            oblMemberIds[o] = rowMemberSet.iterator().next();
                        }
                        // 当前行的成员组合
                        if (rowComplete) {
                            ruleAllotOrgPojo.getOblMembers().add(oblMemberIds);
                        }
                    }
                    // From here on, rows only add members; the compose string and the count
                    // reflect the first row.
                    userDefineDimHandleFlag = true;
                }

            } else {
                // Non-group rule: the map is cleared once, so member sets accumulate across all
                // user-defined rows instead of forming per-row combinations.
                ruleMemberMap.clear();
                // 规则带有的科目
                Set<Long> ruleMemberSet = ruleMemberMap.computeIfAbsent(accountId, f -> new HashSet<>(16));
                addAccountMembers(accounts, ruleMemberSet);

                // Each row adds its member for each control dimension to the shared per-dimension
                // sets.
                for (DynamicObject userDefinedDimension : userDefinedDimensions) {
                    // 遍历自由维度
                    for (String arr : arrs) {
                        String index = arr.replace("userdefined", "");
                        Long controlDimId = controlDimMap.get(Integer.valueOf(index));
                        // 该序号没有控制维度
                        if (IDUtils.isEmptyLong(controlDimId)) {
                            // 没有控制维度，就用0来表示
                            if (!userDefineDimHandleFlag) {
                                userDefineDimComposeSb.append('0').append(',');
                            }
                            continue;
                        }
                        // 自定义维度Id
                        ruleMemberSet = ruleMemberMap.computeIfAbsent(controlDimId, f -> new HashSet<>(16));
                        // 根据记录和维度ID获取对应的记录的自由维度，并将对应记录的自由维度放进ruleMembersSet
                        userDefineDimCount = handleUserDefineMember(userDefineDimComposeSb, userDefineDimCount,
                                userDefineDimHandleFlag, ruleMemberSet, userDefinedDimension, controlDimId);
                        // Only dimensions still empty are removed; a dimension filled by an
                        // earlier row keeps its set. No obo check applies here, so an empty
                        // position on the first row gives '0'.
                        if (CollectionUtils.isEmpty(ruleMemberSet)) {
                            ruleMemberMap.remove(controlDimId);
                            if (!userDefineDimHandleFlag) {
                                userDefineDimComposeSb.append('0').append(',');
                            }
                        }
                    }
                    // The first row fixes the compose string. After the loop, the accumulated
                    // dimension-to-members map, account key included, is copied into noOblMembers.
                    userDefineDimHandleFlag = true;
                }
                // 预算维度 -> 总共包含的成员
                ruleAllotOrgPojo.getNoOblMembers().putAll(ruleMemberMap);
            }
            // 规则的自定义维度组合
            ruleAllotOrgPojo.setUserDefineDimCompose(userDefineDimComposeSb.toString());
            // 规则中有成员的自定义维度的个数
            ruleAllotOrgPojo.setUserDefineDimCount(userDefineDimCount);

            // 记录成员组合的行下标
            // Map<维度ID, Map<成员ID, Set<记录的下标>>>
            Map<Long, Map<Long, Set<Integer>>> ruleDimMembersIndexMap = new HashMap<>(16);
            // Indexes the combinations: for each dimension and member, the set of oblMembers rows
            // that use it. E.g. oblDimIds [acct, D1] with rows [a1,m1], [a1,m2], [a2,m1] give
            // acct→{a1→{0,1}, a2→{2}} and D1→{m1→{0,2}, m2→{1}}. This step is skipped when
            // oblMembers is null.
            if (ruleAllotOrgPojo.getOblMembers() != null) {
                for (int i = 0; i < ruleAllotOrgPojo.getOblMembers().size(); i++) {
                    Long[] memberIds = ruleAllotOrgPojo.getOblMembers().get(i);
                    for (int o = 0; o < memberIds.length; o++) {
                        // Position o of a row matches oblDimIds[o], since every stored array was
                        // built in that order.
                        Long dimId = ruleAllotOrgPojo.getOblDimIds()[o];
                        Map<Long, Set<Integer>> ruleMembersIndexMap = ruleDimMembersIndexMap.computeIfAbsent(dimId,
                                f -> new HashMap<>(16));
                        Set<Integer> indexSet = ruleMembersIndexMap.computeIfAbsent(memberIds[o],
                                f -> new HashSet<>(16));
                        indexSet.add(i);
                    }
                }
            }
            // 用于记录成员数最多的控制维度
            int max = 0;
            Long maxCountControlDimId = 0L;
            // 统计哪一个控制维度的成员最多
            for (Long controlDimId : controlDimMap.values()) {
                if (ruleDimMembersIndexMap.get(controlDimId) != null && ruleDimMembersIndexMap.get(controlDimId).size()
                        > max) {
                    max = ruleDimMembersIndexMap.get(controlDimId).size();
                    maxCountControlDimId = controlDimId;
                }
            }
            ruleAllotOrgPojo.setMaxNoOblDimCount(max);
            ruleAllotOrgPojo.setMaxCountNoOblDimId(maxCountControlDimId);
            ruleAllotOrgPojo.setOblIndex(ruleDimMembersIndexMap);
            ruleAllotOrgPojos.add(ruleAllotOrgPojo);
        }
        return ruleAllotOrgPojos;
    }

    /**
     * @Description 根据记录和维度ID获取对应的记录的自由维度，并将对应记录的自由维度放进ruleMembersSet
     **/
    private static Integer handleUserDefineMember(StringBuilder userDefineDimComposeSb,
            Integer userDefineDimCount, boolean userDefineDimDealFlag, Set<Long> ruleMemberSet,
            DynamicObject userDefinedDimension, Long controlDimId) {
        // Scans the seven slots for the first one whose dimension id equals controlDimId, passing
        // over slot ids that are not Long. On a match it adds a non-empty member id to
        // ruleMemberSet and, on the first row, appends '1' and increments the count. The count is
        // returned because the caller cannot see changes to the boxed argument. A match with an
        // empty member, or no match, changes nothing and leaves the character to the caller.
        for (int i = 1; i <= 7; i++) {
            // 获取自定义维度id
            if (userDefinedDimension.get("userdefineddimid" + i) instanceof Long) {
                Long userDimId = userDefinedDimension.getLong("userdefineddimid" + i);
                // 判断自由维度是否跟控制维度对应
                if (userDimId.equals(controlDimId)) {
                    long userDefinedMemberId;
                    // The member may be a loaded object or a raw id.
                    if (userDefinedDimension.get("userdefined" + i) instanceof DynamicObject) {
                        userDefinedMemberId = userDefinedDimension.getLong("userdefined" + i + ".id");
                    } else {
                        userDefinedMemberId = userDefinedDimension.getLong("userdefined" + i);
                    }

                    if (IDUtils.isNotEmptyLong(userDefinedMemberId)) {
                        if (!userDefineDimDealFlag) {
                            userDefineDimComposeSb.append('1').append(',');
                            userDefineDimCount++;
                        }
                        ruleMemberSet.add(userDefinedMemberId);
                    }
                    // Stops at the first matching slot, so a second slot bound to the same
                    // dimension is never read.
                    return userDefineDimCount;
                }
            }
        }
        return userDefineDimCount;
    }

    /**
     * @Description 获取记录里面的所有科目，放进ruleMembersSet
     **/
    private static void addAccountMembers(DynamicObjectCollection accounts, Set<Long> ruleMemberSet) {
        // Accepts each account as an object or a raw id and drops empty ids, so a rule with no
        // accounts leaves the set as it was.
        ruleMemberSet.addAll(accounts.stream().map(e -> {
            if (e.get("account") instanceof DynamicObject) {
                return e.getLong("account.id");
            }
            return e.getLong("account");
        }).filter(IDUtils::isNotEmptyLong).collect(Collectors.toSet()));
    }

    /**
     * @Description 检测生效日期和失效日期是否重叠
     */
    public static boolean dateOverlap(SimpleDateFormat sdf, Date newEffectiveDate, Date newInvalidDate,
            Date oldEffectiveDate, Date oldInvalidDate) {
        // Each date is formatted and parsed back through sdf, dropping whatever the pattern does
        // not show. With a day pattern the time of day is dropped, so two dates on the same day
        // compare equal.
        try {
            // A missing start becomes a fixed early date and a missing end a fixed far-future
            // date, making that side open-ended. Both fallback literals must parse with sdf's
            // pattern.
            newEffectiveDate =
                    newEffectiveDate == null ? sdf.parse("1970-01-01") : sdf.parse(sdf.format(newEffectiveDate));
            newInvalidDate = newInvalidDate == null ? sdf.parse("2300-01-01") :
                    sdf.parse(sdf.format(newInvalidDate));

            oldEffectiveDate =
                    oldEffectiveDate == null ? sdf.parse("1970-01-01") :
                            sdf.parse(sdf.format(oldEffectiveDate));
            oldInvalidDate = oldInvalidDate == null ? sdf.parse("2300-01-01") :
                    sdf.parse(sdf.format(oldInvalidDate));
            // Inclusive test: the periods overlap when each starts no later than the other ends,
            // so a period ending on the day another starts counts as overlapping.
            return (newEffectiveDate.compareTo(oldInvalidDate) <= 0
                    && oldEffectiveDate.compareTo(newInvalidDate) <= 0);
        } catch (ParseException e) {
            // A parse failure is logged and reported as no overlap.
            log.error(e.toString());
            return false;
        }
    }

    /**
     * @Description 池分组管控规则，归属组织维度集合
     * @param ruleId 控制规则主表Id
     */
    public static List<Long> getGroupRuleGroupDimIdList(Long ruleId) {
        List<Long> groupDimIdList = new ArrayList<>(16);
        // Loads the rule header from the cache by id; an unknown id gives an empty list.
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingleFromCache(ruleId, "eb_bgcontrolrulemain");
        if (dynamicObject == null) {return groupDimIdList; }
        DynamicObjectCollection groupDims = dynamicObject.getDynamicObjectCollection("groupdims");
        for (DynamicObject groupDim : groupDims) {
            // Rows without a group dimension are skipped, and the ids keep the row order.
            if (groupDim.getDynamicObject("groupdim") == null) {
                continue;
            }
            groupDimIdList.add(groupDim.getDynamicObject("groupdim").getLong("id"));
        }
        return groupDimIdList;
    }
}
