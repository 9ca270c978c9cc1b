package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {
    //公共工具类
    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    private void setSchemeFilterJson(Map<String, List<MemberCondition>> memberConditions,FilterInfo filterInfo) {
        if (CollectionUtils.isEmpty(memberConditions)) {
             memberConditions = getSchemeFilterMap();
        }
        // A null filterInfo means the values go straight to the form model. Only that path needs
        // the total information added to the conditions.
        if(filterInfo == null){
            addTotalInfos(memberConditions);
        }
        // The scheme id must be injected before serializing, so that the stored filter can be
        // matched back to its scheme.
        addSchemeId(memberConditions);
        setValue(filterInfo, "schemefilter_tag", SerializationUtils.toJsonString(memberConditions));

        // Only the first metric condition decides which metric is cached for later queries.
        List<MemberCondition> metricMembers = memberConditions.get(SysDimensionEnum.Metric.getNumber());
        if (CollectionUtils.isNotEmpty(metricMembers)) {
            kd.epm.eb.common.cache.impl.Member member = getIModelCacheHelper().
                    getMember(SysDimensionEnum.Metric.getNumber(), IDUtils.toLong(metricMembers.get(0).getId()));
            if (member != null) {
                getOrCacheMetricMember(member.getNumber());
            }
        }
    }


    /**
     * This method has two modes. Given a number, it stores it and returns null. Given null, it
     * returns the cached number, or "Money" when nothing has been cached.
     */
    private String getOrCacheMetricMember(String metricDimMemNum) {
        if (metricDimMemNum == null) {
            String curQueryMetricDimMemNum = this.getPageCache().get("curQueryMetricDimMemNum");
            if (curQueryMetricDimMemNum == null) {
                return "Money";
            }
            return curQueryMetricDimMemNum;
        }
        this.getPageCache().put("curQueryMetricDimMemNum", metricDimMemNum);
        return null;
    }

    /**
     * 注入方案id
     *
     * @param queryDimRange
     */
    private void addSchemeId(Map<String, List<MemberCondition>> queryDimRange) {
        DynamicObject curScheme = getCurScheme(null);
        queryDimRange.put("pkId", Collections.singletonList(new MemberCondition(curScheme.getLong("id"))));
    }

    /**
     * 获取传入或分享记录中的条件
     */
    private Map<String, List<MemberCondition>> getEnjoyDimRange() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String data = (String) formShowParameter.getCustomParam("data");//获取从前端界面传参的值
        String shareId = (String) formShowParameter.getCustomParam("shareId");

        // A share record, when present and found, overrides the data passed in directly. If the
        // record is missing, the passed data is used.
        if (StringUtils.isNotEmpty(shareId)) {
            Long recordId = ConvertUtils.toLong(shareId);
            DynamicObject query = QueryServiceHelper.queryOne("eb_reportshare", "data", new QFilter[]{new QFilter("id", "=", recordId)});
            if (query != null) {
                data = query.getString("data");
            }
        }
        if (StringUtils.isEmpty(data)) {
            // No input yields an empty, mutable map, so callers can still add entries to it.
            return new HashMap<>(16);
        }
        return executeAnalyseUtil.upgradeCurScheme(data);//升级目前的参数
    }

    /**
     * 设置保存的条件
     */
    private void setSavedMembers(Map<String, List<MemberCondition>> dimRanges, FilterInfo filterInfo) {
        Long bizModelId = getBizModelId();//获取业务模型
        Long modelId = getModelId();//模型编码
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();//获取本地缓存的帮助类
        Dimension colDimension = getSchemeDimension().getColDimensions().get(0);

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // 需要考虑同一个维度的视图，需要将编码转换为ID
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        for (Map.Entry<String, List<MemberCondition>> dimRange : dimRanges.entrySet()) {
            String key = dimRange.getKey();
            List<MemberCondition> memberList = dimRange.getValue();
            if ("pkId".equals(key)) //方案的id值
                continue;
            if (CollectionUtils.isEmpty(memberList)) //没有保存的参数
                continue;
            Long viewId = viewMap.get(key);
            // These keys hold flags or range endpoints rather than member lists. They are applied
            // separately after the loop.
            if ("range_pre".equals(key) || "range_after".equals(key) || "amountrange".equals(key))  {
               // 期间范围值、汇总值
                continue;
            }

            // 过滤无权限的成员、过滤已经失效的成员
            Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(key, modelId, bizModelId, viewId, true);
            //仅保留有权限的成员
            if (permIds != null) {
                // Property conditions are kept regardless of permission, because their ids are not
                // member ids. A null permIds means no restriction is applied.
                memberList.removeIf(e -> !e.isProp() && !permIds.contains(IDUtils.toLong(e.getId())));
            }
            if (IDUtils.isNotEmptyLong(viewId)) {
                // Drops members that no longer exist in the dimension's view. Without this, stale
                // saved ids would be shown or queried.
                memberList.removeIf(e -> !e.isProp() && modelCacheHelper.getMember(key, viewId, IDUtils.toLong(e.getId())) == null);
            }

            if (memberList.isEmpty()) { //数据量为空
                continue;
            }
            // 根据fieldkey 填充数据
            // 获取保存参数赋值

            String fieldKey = "panel_" + key.toLowerCase();

            // 期间维度特殊处理
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(key)) {
                colDimOtherDeal(fieldKey, bizModelId, SysDimensionEnum.BudgetPeriod.getNumber(), modelCacheHelper, memberPropCache, memberList);
            }
            Control control = getControl(fieldKey);
            if (control instanceof TextEdit) {//文本框类型
                setValue(filterInfo, fieldKey, memberConditionToString(memberList, modelCacheHelper, memberPropCache, key));
                // The column dimension's members are cached for the change handler. This lets
                // column headers follow the restored selection.
                if (key.equals(colDimension.getNumber())) {//缓存列维度成员
                    putBase64Cache("colMembers_change",
                            getColMembers(memberList, modelCacheHelper, memberPropCache, key, bizModelId));
                }
            } else {//单选类型的文本框
                // A single-select field can show only one member, so any extra members are
                // ignored.
                setValue(filterInfo, fieldKey, IDUtils.toLong(memberList.get(0).getId()));
            }
        }

        // 其他设置字段
        List<MemberCondition> periodAmountRangeConditions = dimRanges.get("amountrange");
        List<MemberCondition> periodPreConditions = dimRanges.get("range_pre");
        List<MemberCondition> periodAfterConditions = dimRanges.get("range_after");
        if (CollectionUtils.isNotEmpty(periodAmountRangeConditions)) {
            setValue(filterInfo, "amountrange", IDUtils.toLong(periodAmountRangeConditions.get(0).getId()));
        }
        if (CollectionUtils.isNotEmpty(periodPreConditions)) {
            setValue(filterInfo, "range_pre", IDUtils.toLong(periodPreConditions.get(0).getId()));

        }
        if (CollectionUtils.isNotEmpty(periodAfterConditions)) {
            setValue(filterInfo, "range_after", IDUtils.toLong(periodAfterConditions.get(0).getId()));
        }


        // 判断总值是否显示
        Boolean showTotal = true;
        String totalShowName = null;
        for (SchemeColSetting schemeColSetting : getSchemeColSettings(null)) {
            if (AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())) {
                showTotal = schemeColSetting.getShow();
                totalShowName = schemeColSetting.getShowName();
                if (StringUtils.isNotEmpty(totalShowName)) {
                    totalShowName = ResManager.loadKDString(totalShowName, "amount_total_name", "epm-eb-formplugin");
                }
            }
        }
        // The total panel is shown only when both the period selection allows it and the
        // AMOUNT_TOTAL column setting is visible. If there is no such setting, the default is to
        // show it.
        showTotal = showTotal(dimRanges.get(SysDimensionEnum.BudgetPeriod.getNumber())) && showTotal;
        getView().setVisible(showTotal, "totalpanel");
        if (showTotal && StringUtils.isNotEmpty(totalShowName)) {
            Label comboItem = (Label) getControl("amountlabel");
            comboItem.setText(totalShowName);
        }
    }


    /**
     * 设置对应的值
     *
     * @param filterInfo
     * @param property
     * @param value
     */
    private void setValue(FilterInfo filterInfo, String property, Object value) {
        // When a report filter is supplied, values go into the filter. Otherwise they are set on
        // the form model.
        if (filterInfo != null) {
            filterInfo.addFilterItem(property, value);
        } else {
            this.getModel().setValue(property, value);
        }
    }

    private List<Member> getColMembers(List<MemberCondition> memberConditions, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String number, Long bizModelId) {
        List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = getFinalFilterMembers(memberConditions, modelCacheHelper, memberPropCache, number, bizModelId);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, number);
        List<Member> tmp = new ArrayList<>(16);
        for (kd.epm.eb.common.cache.impl.Member fMember : finalFilterMembers) {
            // Members that are missing from the dimension's view for this business model are
            // silently dropped.
            kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(number, viewId, fMember.getId());
            if (cacheMember != null) {
                Member member = Member.loadFormCache(cacheMember);
                tmp.add(member);
            }
        }
        return tmp;
    }

    /**
     * 获取业务模型
     *
     * @return 业务模型id
     */
    private Long getBizModelId() {
        return getIModelCacheHelper().getBusModelByDataSet(getDataSetId());
    }


    /**
     * 设置 默认值
     *
     * @param dimensions
     */
    private void setDefaultValue(List<Dimension> dimensions, FilterInfo filterInfo, Map<String, List<String>> specialMemberMap, Long dataSetId, boolean isCol, int amount, Map<String, List<MemberCondition>> dimMemberQueryFilter) {
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
        for (Dimension dimension : dimensions) {
            List<Member> members = dimension.getMembers();
            String dimNumber = dimension.getNumber();
            List<Member> mergeMembers = mergeMembers(members, specialMemberMap, dimNumber, dataSetId);

            String controlKey = executeAnalyseUtil.getControlKey(dimNumber, queryParam);

            // 当前只针对特殊的维度做处理 :月份   其他的默认为第一个
            Member minPeriodMember = null;
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // 优先取预置年度内编码最小的期间
                List<String> preSetYears = getPreSetYears();
                List<Member> filteredMembers = filterMembersByYear(mergeMembers, preSetYears);
                if (filteredMembers.size() == 0) {
                    // 没有预置年度内的期间，取全部期间中编码最小的
                    minPeriodMember = getMinPeriodMember(mergeMembers);
                } else {
                    // 预置年度内，取编码最小的期间
                    minPeriodMember = getMinPeriodMember(filteredMembers);
                }

                getPageCache().put("minPeriodMember", SerializationUtils.serializeToBase64(minPeriodMember));
            }

            // 只有一个
            if (amount == 1) {
                if (mergeMembers.size() != 0) {
                    Member member = mergeMembers.get(0);
                    Long memberId = member.getId();
                    // For budget period, the smallest period within the preset years takes
                    // precedence over the first merged member.
                    if (minPeriodMember != null) {
                        memberId = minPeriodMember.getId();
                    }
                    // For the data type dimension with several members, the first member that is
                    // not Actual is chosen. If every member is Actual, the first member is kept.
                    if (SysDimensionEnum.DataType.getNumber().equals(dimNumber) && mergeMembers.size() != 1) {
                        for (Member mergeMember : mergeMembers) {
                            if ("Actual".equals(mergeMember.getNumber())) {
                                continue;
                            }
                            memberId = mergeMember.getId();
                            break;
                        }
                    }
                    setValue(filterInfo, controlKey, memberId);
                    dimMemberQueryFilter.put(dimNumber, Collections.singletonList(new MemberCondition(memberId)));
                }
                // In single-member mode no column members are cached, even when isCol is true.
                continue;
            }

            int size = mergeMembers.size();
            List<MemberCondition> memberConditions = new ArrayList<>(16);
            for (int i = 0; i < size; i++) {
                // An amount of 0 means no limit. Otherwise at most amount members are taken, in
                // merged order.
                if (i >= amount && amount != 0) {
                    break;
                }
                Member member = mergeMembers.get(i);
                memberConditions.add(new MemberCondition(member.getId(), "10", false));
            }
            setValue(filterInfo, controlKey, memberConditionToString(memberConditions, modelCacheHelper, memberPropCache, dimNumber));
            dimMemberQueryFilter.put(dimNumber, memberConditions);
            if (isCol) {
                List<Member> members_col = new ArrayList<>(16);
                for (int i = 0; i < size; i++) {
                    if (i >= amount && amount != 0) {
                        break;
                    }
                    Member member = mergeMembers.get(i);
                    members_col.add(member);
                }

                getPageCache().put("colMembers", SerializationUtils.serializeToBase64(members_col));
            }
        }
    }

    private List<String> getPreSetYears() {
        List<String> preSetYears = new ArrayList<>(16);
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "startfy, presetyear", new QFilter[]{new QFilter("id", "=", getModelId())});
        String startYearSeq = model.getString("startfy");
        // 起始年度  yyyy（起始）
        int firstYear = 1997;
        // Converts the stored sequence number to a calendar year: sequence 1 maps to 1997, so a
        // startfy of 28 gives 2024. The value must parse as an integer, or this throws
        // NumberFormatException.
        int startYear = Integer.parseInt(startYearSeq) + firstYear - 1;

        int presetYear = model.getInt("presetyear");
        for (int i = 0; i < presetYear; i++) {
            // Builds labels such as FY2024, FY2025 and so on, one for each preset year. A
            // presetyear of 0 or less gives an empty list, and the caller then falls back to all
            // periods.
            preSetYears.add("FY" + (startYear + i));
        }
        return preSetYears;
    }

    private List<Member> filterMembersByYear(List<Member> mergeMembers, List<String> preSetYears) {
        List<Member> filterMembers = new ArrayList<>(16);
        for (Member mergeMember : mergeMembers) {
            String number = mergeMember.getNumber();
            // Only the first dot-separated segment is compared, so a period numbered FY2024.M01
            // matches the label FY2024.
            String[] split = number.split("\\.");
            if (preSetYears.contains(split[0])) {
                filterMembers.add(mergeMember);
            }
        }
        return filterMembers;
    }

    private Member getMinPeriodMember(List<Member> filteredMembers) {
        // 获取编码最小值
        String minMemberNumber = null;
        Member minMember = null;
        for (Member filteredMember : filteredMembers) {
            String number = filteredMember.getNumber();
            if (minMemberNumber == null) {
                minMemberNumber = number;
                minMember = filteredMember;
            } else {
                // This is a plain string comparison, not a date comparison. It yields the earliest
                // period only while period numbers share a fixed-width layout. The first member
                // wins ties, and an empty list returns null.
                if (minMemberNumber.compareTo(number) > 0) {
                    minMemberNumber = number;
                    minMember = filteredMember;
                }
            }
        }
        return minMember;
    }


    /**
     * 合并有权限的和前端选择的维度
     *
     * @param members
     * @param specialMemberMap
     * @param number
     * @return
     */
    private List<Member> mergeMembers(List<Member> members, Map<String, List<String>> specialMemberMap, String number, Long dataSetId) {
        List<Member> memberList = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Long bizModelId = getBizModelId();
        //获取对应维度视图的id值
        Long viewIdByDim = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, number);
        // 拿到有数据权限的集合
        Long modelId = getModelId();
        Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(number, modelId, bizModelId, viewIdByDim, true);
        List<String> specMemberList = null;
        if (specialMemberMap != null) {
            specMemberList = specialMemberMap.get(number);
        }
        Set<Long> excludeIds = new HashSet<>(16);
        List<kd.epm.eb.common.cache.impl.Member> memberCache = new ArrayList<>(16);
        members.forEach(e -> {//按照顺序重新的处理数据
            // 获取成员 处理过滤掉
            boolean isExclude = e.isExclude();
            if (isExclude) {
                List<kd.epm.eb.common.cache.impl.Member> excludeMemberList = modelCacheHelper
                        .getMember(number, viewIdByDim, e.getNumber(), e.getRange());
                if (CollectionUtils.isNotEmpty(excludeMemberList)) {
                    // 此处的有效仅仅是对当前选择的视图内成员来说（缓存），但是从全量成员去考虑的话 此处则无效
                    excludeIds.addAll(excludeMemberList.stream().map(BaseCache::getId).collect(Collectors.toSet()));//排除了
                }
            }
            memberCache.addAll(modelCacheHelper.getMemberSort(number, viewIdByDim, e.getNumber(), e.getRange()));//对前端的顺序进行处理
        });
        // Exclusions are applied after all ranges have been gathered. A member excluded by one
        // entry is therefore removed even if another entry included it.
        memberCache.removeIf(member -> excludeIds.contains(member.getId()));
        // 科目按数据集过滤
        if (SysDimensionEnum.Account.getNumber().equals(number)) {
            filterByDataSet(memberCache, dataSetId);
        }

        // Sorting by level ensures that parents are visited before their children. This lets
        // isParentInRange drop a child once an ancestor has already been accepted. After that, the
        // list is re-sorted by long number for display.
        memberCache.sort(Comparator.comparing(kd.epm.eb.common.cache.impl.Member::getLevel));
        Set<String> parentNumbers = new HashSet<>(16);
        for (kd.epm.eb.common.cache.impl.Member member : memberCache) {
            // 权限检查+指定成员检查+父级是否已在范围内
            if (permIds == null || permIds.contains(member.getId())) {
                // 专属枚举
                if (specMemberList == null || specMemberList.contains(member.getNumber())) {
                    // Only the highest selected node of each branch is kept. For example, if A!B
                    // is accepted, A!B!C is skipped.
                    if (isParentInRange(parentNumbers, member.getLongNumber(), "!")) {
                        continue;
                    }
                    Member member1 = Member.loadFormCache(member);
                    memberList.add(member1);
                }
            }
        }
        // 按照长编码进行排序
        memberList.sort(Comparator.comparing(Member::getLongNumber));
        return memberList;
    }

    /**
     * 检查当前父级是否在长编码内，是则过滤掉
     *
     * @param curLongNumber
     * @param splitSign
     * @return
     */
    public boolean isParentInRange(Set<String> parentLongNumbers, String curLongNumber, String splitSign) {
        boolean parentInRange = false;
        String pLongNumber = curLongNumber;
        int lastIndexOf = curLongNumber.length();
        // Walks up the long number one "!" segment at a time, starting with the full value. For
        // A!B!C it checks A!B!C, then A!B, then A. Because the full value is checked first, a
        // duplicate long number also counts as "in range" and is skipped.
        while (lastIndexOf != -1) {
            pLongNumber = pLongNumber.substring(0, lastIndexOf);
            if (parentLongNumbers.contains(pLongNumber)) {
                parentInRange = true;
                break;
            }
            lastIndexOf = pLongNumber.lastIndexOf(splitSign);
        }
        if (!parentInRange) {
            // Only accepted nodes are recorded. A skipped descendant never becomes a parent marker
            // for nodes that come later.
            parentLongNumbers.add(curLongNumber);
        }
        return parentInRange;
    }

    /**
     * 科目通过数据集过滤
     *
     * @param memberCache
     * @param dataSetId
     */
    private void filterByDataSet(List<kd.epm.eb.common.cache.impl.Member> memberCache, Long dataSetId) {
        QFilter modelId = new QFilter("model", "=", getModelId());
        QFilter dataSetIdFilter = new QFilter("dataset", "=", dataSetId);
        DynamicObjectCollection members =
                QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), "id", new QFilter[]{dataSetIdFilter, modelId});
        // When the data set has no accounts, the list is cleared. The loop below would also keep
        // nothing in that case.
        if (members.size() == 0) {
            memberCache.clear();
        }
        Set<Long> memberIds = members.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        List<kd.epm.eb.common.cache.impl.Member> tmp = new ArrayList<>(memberCache);
        memberCache.clear();
        for (kd.epm.eb.common.cache.impl.Member member : tmp) {
            Long id = member.getId();
            if (memberIds.contains(id)) {
                memberCache.add(member);
            }
        }
    }

    /**
     * 设置默认期间,取重编码最小的，和最大的编码
     *
     * @param dimension
     * @param filterInfo
     */
    private void setDefaultBudgetValue(Dimension dimension, FilterInfo filterInfo, Map<String, List<MemberCondition>> dimRanges) {
        String number = dimension.getNumber();
        // 范围
        setValue(filterInfo, "amountrange", true);
        dimRanges.put("amountrange", Collections.singletonList(new MemberCondition(1L)));

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        String minPeriodMemberJson = getPageCache().get("minPeriodMember");
        getPageCache().remove("minPeriodMember");
        // Reads the value that setDefaultValue stored while handling the budget period dimension.
        // If that step did not run first, the cache is empty, the value is null, and getNumber on
        // the next line fails. The key is removed, so a second call also fails.
        Member minPeriodMember = (Member) SerializationUtils.deSerializeFromBase64(minPeriodMemberJson);
        // 获取最上层最后级的期间
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(number, dimension.getViewId(), minPeriodMember.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
        // 找出长编码为最大层级的那一个
        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
        // If no top-level period is found for the minimum period, the process fails instead of
        // guessing a range.
        if (maxMember == null) {// 不存在
            throw new KDBizException(ResManager.loadKDString("无法获取最上层成员。", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin"));
        }
        String maxMemberNumber = maxMember.getNumber();
        // 取同级第一个期间的编码
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";

        kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(number, dimension.getViewId(), minMemberNumber);
        if (minMember == null) {
            throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25", "epm-eb-formplugin", new Object[]{minMemberNumber}));
        }
        // 设置范围和界面展示内容
        setValue(filterInfo, "range_pre", minMember.getId());
        setValue(filterInfo, "range_after", maxMember.getId());

        dimRanges.put("range_pre", Collections.singletonList(new MemberCondition(minMember.getId())));
        dimRanges.put("range_after", Collections.singletonList(new MemberCondition(maxMember.getId())));
        // Both flags are set so that the total is computed now and also after the next change
        // event.
        getPageCache().put("needTotal", "true");
        getPageCache().put("needTotal_change", "true");
    }

}
