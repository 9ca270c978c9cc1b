package kd.epm.eb.formplugin.report.designer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.target.service.TargetSchemeService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimension;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表查询方案
 */
public class ReportQueryDesigner extends AbstractFormPlugin implements CommonMethod, DynamicPage, SubPage,
        IReportQueryDesigner, BeforeF7SelectListener, ReportQueryDesignerConstant, TabCloseListener {

    private List<IDimension> allDims = new ArrayList<>(16);

    


    private void initDefaultPanelDims(Map<String, List<DynamicObject>> dataSetDimDysMap, Long modelId, Long dataSetId) {
        IModelCacheHelper modelCache = getModelCacheHelper();
        DynamicObject querySchemeDy = ReportQueryHelper.getUserQuerySchemeDy(getUserId(), modelId, dataSetId, false);
        Map<String, Map<String, String>> userQueryScheme = new HashMap<>(16);
        if (querySchemeDy != null) {
            String templateModelJson = querySchemeDy.getString("templatemodel");
            String dataJson = querySchemeDy.getString("data");
            if (StringUtils.isNotEmpty(templateModelJson) && !isFromTargetCusReport()) {//处理模板方式的查询方案
                ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateModelJson);
                ReportQueryDesignerHelper instance = ReportQueryDesignerHelper.getInstance();
                Map<String, Map<String, String>> pointEntry = instance.getPointEntryFromTemplateModel(templateModel, getDataSetId());
                setCache("allPoint", SerializationUtils.toJsonString(pointEntry));
                loadPageInfoByTemplateModel(templateModel);
                // A saved template-model scheme rebuilds the whole page from the template, so none
                // of the F7 panels, default members or lock sets below are built. Schemes opened
                // from target customisation skip this branch and fall through to the plain "data"
                // JSON.
                return;
            } else if (StringUtils.isNotEmpty(dataJson)) {
                // When the scheme has no "data" JSON, userQueryScheme stays an empty map, and
                // every later lookup falls back to the dataset's own defaults.
                userQueryScheme = SerializationUtils.fromJsonString(dataJson, Map.class);
            }
        }
        setMetricGroupField(userQueryScheme);//指标组合字段（借用指标字段的缓存）
        //普通报表初始化行列维度
        List<String> initRowDim;
        List<String> initColDim;
        if (isFromTargetCusReport()) {//目标制定进入
            initRowDim = getDefaultDimsByTargetData("rowdim", true);
            initColDim = getDefaultDimsByTargetData("coldim", true);
        } else {
            initRowDim = ReportQueryHelper.getDimsByQueryScheme("rowdim", userQueryScheme, true);
            initColDim = ReportQueryHelper.getDimsByQueryScheme("coldim", userQueryScheme, true);
        }
        List<String> rowColDims = new ArrayList<>(16);
        rowColDims.addAll(initRowDim);
        rowColDims.addAll(initColDim);
        // Reorders the dataset dimensions so row and column dimensions come in query-scheme order.
        // The loop below creates controls in this order, which fixes the order of the F7 fields
        // within each panel.
        dataSetDimDysMap = ReportQueryHelper.orderMapByQuery(dataSetDimDysMap, rowColDims);
        //按固定顺序，初始化维度F7控件
        List<String> rowCtrlKeys = new ArrayList<>(16);
        List<String> colCtrlKeys = new ArrayList<>(16);
        List<String> pageCtrlKeys = new ArrayList<>(16);
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        pageviewpanel.setKey("pagedimpanel");
        Map<String, Map<String, String>> ctlsMap = new LinkedHashMap<>();
        // When the dataset has no dimensions, no controls are created and "allPoint" is cached as
        // an empty map.
        if (dataSetDimDysMap.size() > 0) {
            for (Map.Entry<String, List<DynamicObject>> entity : dataSetDimDysMap.entrySet()) {
                // Dimensions with no rows are skipped, so they get no control in any panel.
                if (entity.getValue() == null || entity.getValue().size() == 0) {
                    continue;
                }
                DynamicObject dimDy = entity.getValue().get(0);
                String dimNumber = dimDy.getString("dimnum").toLowerCase();
                String suffix;
                List<String> ctrlKeys;
                if (initRowDim.contains(dimNumber)) {
                    suffix = "row";
                    ctrlKeys = rowCtrlKeys;
                } else if (initColDim.contains(dimNumber)) {
                    suffix = "col";
                    ctrlKeys = colCtrlKeys;
                } else {//初始化页维度单选维度
                    suffix = "page";
                    ctrlKeys = pageCtrlKeys;
                }
                // Metric-group and metric can resolve to the same control key for the same
                // position, because they share one cache. The containsKey check keeps only the
                // first dimension mapped to a key.
                String ctrKey = ReportQueryDesignerHelper.getInstance().getControlKeyByDimNum(getModelId(), getDataSetId(), dimNumber, suffix);
                //指标组合  维度指标 同一个缓存（当前位置：行或列）
                if (!ctlsMap.containsKey(ctrKey)) {
                    Map<String, String> map = getMapByDy(dimDy, suffix);
                    if (dimNumber.equalsIgnoreCase("metric")) {
                        // The metric dimension records the metric-group field cached by
                        // setMetricGroupField, so that call must run before this loop.
                        map.put("pos", getCache("metrigroupfield"));
                    }
                    ctlsMap.put(ctrKey, map);
                    ctrlKeys.add(ctrKey);
                }
            }
        }
        // "allPoint" must be cached here, before the default-member steps. getDefaultMulDim reads
        // it back to check for an Account dimension.
        setCache("allPoint", SerializationUtils.toJsonString(ctlsMap));
        //业务模型id
        Long busModelId = ReportQueryHelper.getDataModelByDataSetId(dataSetId);
        Map<Long, Long> dimViewMap = ReportQueryHelper.getViewByDataSet(modelCache, dataSetId);//获取数据集的视图
        //查询默认选择成员
        Map<String, List<Long>> mappingMap = new HashMap<>(16);
        TargetSchemeService instance = TargetSchemeService.getInstance();
        long pkId = IDUtils.toLong(getPkIdFromTargetData());
        String targetFlag = getTargetFlag();
        // Only "scheme" and "record" targets produce mapped members. For any other flag mappingMap
        // stays empty, and the view adjustment below is skipped.
        if ("scheme".equalsIgnoreCase(targetFlag)) {
            //目标采集-目标方案
            DynamicObject targetScheme = BusinessDataServiceHelper.loadSingle(pkId, "bgm_targetscheme");
            DynamicObject srcModel = targetScheme.getDynamicObject("model");
            long srcModelId = srcModel.getLong("id");
            //获取源目标模型缓存
            IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
            Map<String, List<String>> mappingNumberMap = instance.getMappingMapByTargetScheme(targetScheme, srcModel, srcModelId, srcModelCache, dataSetId, false);
            List<Dimension> dimensionList = srcModelCache.getDimensionList(dataSetId);
            for (Map.Entry<String, List<String>> entry : mappingNumberMap.entrySet()) {
                String dimNumber = entry.getKey();
                // Mapped dimensions that are not in the source model's dataset are ignored.
                Optional<Dimension> first = dimensionList.stream().filter(x -> x.getNumber().equals(dimNumber)).findFirst();
                if (!first.isPresent()) {
                    continue;
                }
                //成员数组转成业务模型的成员id
                List<String> memberNumbers = entry.getValue();
                List<Long> memberNumberIds = new ArrayList<>(memberNumbers.size());
                for (String memberNumber : memberNumbers) {
                    // Member numbers that cannot be found under the business model are dropped
                    // silently, so a dimension may end up mapped to an empty list.
                    Member member = srcModelCache.getMemberByAnyView(busModelId, dimNumber, memberNumber);
                    if (member != null) {
                        memberNumberIds.add(member.getId());
                    }
                }
                mappingMap.put(dimNumber, memberNumberIds);
            }
        } else if ("record".equalsIgnoreCase(targetFlag)) {
            //获取映射维度-成员（通过目标记录）
            mappingMap = instance.getMappingByTargetRecord(pkId, dataSetId, busModelId);
        }
        //按映射成员调整维度视图
        if (isFromTargetCusReport() && !mappingMap.isEmpty()) {
            for (Map.Entry<String, List<Long>> map : mappingMap.entrySet()) {
                String key = map.getKey();
                Dimension dimension = getModelCacheHelper().getDimension(key);
                // Dimensions with no view, or not found in the current model, keep their dataset
                // view.
                if (dimension == null || View.NoViewDimNums.contains(dimension.getNumber())) {
                    continue;
                }
                Long viewGroupByBusModelAndDimNumber = getModelCacheHelper().getViewGroupByBusModelAndDimNumber(busModelId, key);
                Long viewId = dimViewMap.get(dimension.getId());
                Long search = DimensionViewServiceHelper.queryViewIdByMemberId(modelId, busModelId, dimension.getId(), viewGroupByBusModelAndDimNumber, new HashSet<>(map.getValue()), viewId);
                // The dataset view is replaced only when a view containing the mapped members is
                // found; otherwise the original view stays.
                if (IDUtils.isNotNull(search)) {
                    dimViewMap.put(dimension.getId(), search);
                }
            }
            // The adjusted view map is cached only for the target customisation flow.
            setCache("targetDimView", SerializationUtils.toJsonString(dimViewMap));
        }

        //需要锁定的维度集
        Set<String> needLockDim = new HashSet<>(16);
        //初始化页维度的默认成员
        if (pageCtrlKeys.size() > 0) {
            for (String f7CtlKey : pageCtrlKeys) {
                List<Long> defaultValues;
                if (isFromTargetCusReport()) {
                    defaultValues = getTargetMappingMemIdsByCtrlKey(f7CtlKey, mappingMap, userQueryScheme, needLockDim, dimViewMap);
                } else {
                    defaultValues = getQueryMemIdsByCtrlKey(f7CtlKey, userQueryScheme);
                }
                // A page dimension holds a single member. Only the first default is used, and 0 is
                // passed when no default exists.
                Long defaultValue = defaultValues.size() == 0 ? Long.valueOf(0L) : defaultValues.get(0);//页维度只取一个默认值
                setDefaultSingleDim(modelId, busModelId, f7CtlKey, Long.parseLong(ctlsMap.get(f7CtlKey).get("id")), ctlsMap.get(f7CtlKey).get("number"), dimViewMap, defaultValue);
            }
        }
        //行维度的默认成员
        if (rowCtrlKeys.size() > 0) {
            for (String rowCtrlKey : rowCtrlKeys) {
                List<Long> defaultValues;
                if (isFromTargetCusReport()) {
                    defaultValues = getTargetMappingMemIdsByCtrlKey(rowCtrlKey, mappingMap, userQueryScheme, needLockDim, dimViewMap);
                    String dimNum = getDimNumByCtrlKey(rowCtrlKey);
                    // For target customisation, parent members on row dimensions are expanded in
                    // place into their descendants before the defaults are cached.
                    getLeafMembers(modelCache, defaultValues, dimViewMap, dimNum);
                } else {
                    defaultValues = getQueryMemIdsByCtrlKey(rowCtrlKey, userQueryScheme);
                }
                cacheCtrlDefValue(busModelId, rowCtrlKey, ctlsMap, dimViewMap, defaultValues);
            }
        }
        //列维度的默认成员
        if (colCtrlKeys.size() > 0) {
            for (String colCtrlKey : colCtrlKeys) {
                List<Long> defaultValues;
                if (isFromTargetCusReport()) {
                    defaultValues = getTargetMappingMemIdsByCtrlKey(colCtrlKey, mappingMap, userQueryScheme, needLockDim, dimViewMap);
                    // 目标采集-目标记录，且预算周期为列维度，分解方案非保存状态时取下级成员
                    String dimNum = getDimNumByCtrlKey(colCtrlKey);
                    // The expansion applies only to the budget period column in the "record" flow.
                    // It runs only when the first decompose scheme for the record exists and its
                    // status is not SAVE.
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum) && "record".equals(getTargetFlag())) {
                        DynamicObjectCollection tarDecSchemes = QueryServiceHelper.query("eb_decompose_scheme", "id,number,status",
                                new QFilter("targetrecord", "=", pkId).toArray());
                        if (CollectionUtils.isNotEmpty(tarDecSchemes)) {
                            // Only the first returned scheme's status is checked.
                            String schemeStatus = tarDecSchemes.get(0).getString("status");
                            if (!DecomposeSchemeStatus.SAVE.getNumber().equals(schemeStatus)) {
                                getLeafMembers(modelCache, defaultValues, dimViewMap, dimNum);
                            }
                        }
                    }
                } else {
                    defaultValues = getQueryMemIdsByCtrlKey(colCtrlKey, userQueryScheme);
                }
                cacheCtrlDefValue(busModelId, colCtrlKey, ctlsMap, dimViewMap, defaultValues);
            }
        }
        // This must run after the row and column defaults have written "defvalue" and "defname"
        // into ctlsMap.
        setAllDimCache(ctlsMap);
        setInitPartInfo();//初始化当前段信息（默认添加一段）
        //目标制定进入，缓存需要锁定的维度
        cacheNeedLockDims(needLockDim);
    }

    //缓存需要锁定的维度集
    private void cacheNeedLockDims(Set<String> needLockDim) {
        // Outside the target customisation flow, the lock set is not cached, even when it is
        // non-empty.
        if (isFromTargetCusReport()) {
            setCache("needLockDim", SerializationUtils.serializeToBase64(needLockDim));
        }
    }

    private Set<String> getNeedLockDims() {
        String cache = getCache("needLockDim");
        // When the page cache is empty, the value is taken from the form's custom parameter and
        // cached for later calls. This returns null when neither source has it.
        if(cache==null) {
            cache = (String)getFormCustomParam("needLockDim");
            setCache("needLockDim", cache);
        }
        if(cache!=null) {
            return  (Set<String>) SerializationUtils.deSerializeFromBase64(cache);
        }
        return null;
    }

    //行列各添加一段
    private void setInitPartInfo() {
        //默认第一段
        cachePartTabKeys(true, Collections.singletonList("rowpart1"));
        cachePartTabKeys(false, Collections.singletonList("colpart1"));
        //行列当前段类型
        List<Map<String, String>> row = getPointEntry("row");
        List<Map<String, String>> col = getPointEntry("col");
        List<String> rowCacheF7Keys = new ArrayList<>(10);
        List<String> colCacheF7Keys = new ArrayList<>(10);
        if (row.size() > 0) {
            for (Map<String, String> dimInfo : row) {
                String curPartF7Key = getCurPartF7Key(dimInfo.get("sign"), "rowpart1");
                rowCacheF7Keys.add(curPartF7Key);
            }
        }
        if (col.size() > 0) {
            for (Map<String, String> dimInfo : col) {
                String curPartF7Key = getCurPartF7Key(dimInfo.get("sign"), "colpart1");
                colCacheF7Keys.add(curPartF7Key);
            }
        }
        cacheCurPartF7Keys("rowpart1", rowCacheF7Keys);
        cacheCurPartF7Keys("colpart1", colCacheF7Keys);
        toAddNewTab();
    }

    private void setAllDimCache(Map<String, Map<String, String>> allDimMap) {
        List<String> pageFields = new ArrayList<>(16);
        List<String> rowFields = new ArrayList<>(16);
        List<String> colFields = new ArrayList<>(16);
        List<String> metricFields = new ArrayList<>(16);
        for(Map.Entry<String, Map<String, String>> entry : allDimMap.entrySet()) {
            Map<String, String> map = entry.getValue();
            String f7Key = map.get("sign");
            String suffix = ReportQueryHelper.getCtrlKeySuffix(f7Key);
            // Keys whose suffix is not page, row, col or position go to no field list.
            switch (suffix) {
                case "page":
                    pageFields.add(f7Key);
                    break;
                case "row":
                    rowFields.add(f7Key);
                    break;
                case "col":
                    colFields.add(f7Key);
                    break;
                case "position":
                    metricFields.add(f7Key);
                    break;
            }
        }
        //缓存各面板字段
        setFieldCache("coldim", colFields);
        setFieldCache("rowdim", rowFields);
        setFieldCache("pagedim", pageFields);
        setFieldCache("metricdim", metricFields);
    }

    private void setFieldCache(String type, List<String> fields) {
        // An empty list removes the cache key rather than storing "[]", so a stale list from an
        // earlier load does not survive.
        if (fields.size() > 0) {
            String fieldsJson = SerializationUtils.toJsonString(fields);
            setCache(type + "Fields", fieldsJson);
        } else {
            clearCache(type + "Fields");
        }
    }

    private void cacheCtrlDefValue(Long busModelId, String ctrlKey, Map<String, Map<String, String>> ctlsMap, Map<Long, Long> dimViewMap, List<Long> defaultValues) {
        Map<String, String> defValueMap = getDefaultMulDim(busModelId, ctrlKey, Long.parseLong(ctlsMap.get(ctrlKey).get("id")), ctlsMap.get(ctrlKey).get("number"), dimViewMap, defaultValues);
        String namesStr = "";
        String valuesStr = "";
        // When no default can be found, the control gets empty strings for both its value and its
        // name.
        if (defValueMap != null) {
            namesStr = defValueMap.get("name");
            valuesStr = defValueMap.get("value");
        }
        ctlsMap.get(ctrlKey).put("defvalue", valuesStr);
        ctlsMap.get(ctrlKey).put("defname", namesStr);
        // Controls on "rowdimpanel1" store their default under the first row part; every other
        // panel goes to the first column part.
        String cachePartF7key = getCurPartF7Key(ctrlKey, "rowdimpanel1".equals(ctlsMap.get(ctrlKey).get("panel")) ? "rowpart1" : "colpart1");
        setCache(cachePartF7key, valuesStr);
    }

    /**
     * 取多选维度的默认值，无匹配的默认值时最多取前5个成员
     */
    private Map<String, String> getDefaultMulDim(Long businessmodelId, String ctrlKey, long dimId, String dimNum, Map<Long, Long> dimViewMap, List<Long> defaultValues) {
        Map<String, Map<String, String>> sortedDimMems = new LinkedHashMap<>(16);
        // When the dataset has no view for this dimension, viewId is 0, and members are taken from
        // that view id in the else branch.
        Long viewId = dimViewMap.getOrDefault(dimId, 0L);
        List<Long> defMemIds;
        if (dimViewMap.containsKey(dimId)) {
            // For target customisation, the mapped members are used as they are, with no
            // default-flag or permission filtering.
            if (isFromTargetCusReport()) {
                defMemIds = defaultValues;
            } else {
                //取该数据集维度视图下的数据集成员
                Map<Long, DynamicObject> memDysMap = ReportQueryHelper.getMemsByDataSet(viewId, dimId);
                //默认的，且存放在defaultValues中的才能作为默认值
                List<DynamicObject> DefDys = ReportQueryHelper.getDefDys(memDysMap);
                List<Long> memIds = DefDys.stream().map(defDy -> defDy.getLong("memid")).collect(Collectors.toList());
                // Only members that are both flagged as defaults in the dataset view and requested
                // as defaults are kept, in the dataset's order.
                defMemIds = memIds.stream().filter(defaultValues::contains).collect(Collectors.toList());
                // 无匹配时取前5个默认成员
                if (defMemIds.size() == 0) {
                    // Fallback: up to 5 flagged default members, in dataset order. For example, 8
                    // flagged members with no match yields the first 5.
                    for (int i = 0; i < 5 && i < DefDys.size(); i++) {
                        defMemIds.add(DefDys.get(i).getLong("memid"));
                    }
                }
            }
        } else {
            Set<Long> memIds = getMemByDimView(dimNum, viewId);
            List<Long> hasPermMembIds = new ArrayList<>(16);
            List<Member> members = getPermTreeNode(businessmodelId, dimNum, hasPermMembIds, viewId);
            // A user with no permitted members in the tree gets no default, and the control stays
            // empty.
            if (CollectionUtils.isEmpty(hasPermMembIds) || CollectionUtils.isEmpty(members)) {
                return null;
            }
            //视图成员与有权限成员的交集
            Set<Long> curPermMemIds = new HashSet<>(memIds);
            // Candidates must be both in the view and permitted. For example, view {1,2,3} and
            // permitted {2,3,4} give {2,3}.
            curPermMemIds.retainAll(hasPermMembIds);
            //默认值取有权限且在视图内的成员，否则取前5个
            defMemIds = defaultValues.stream().filter(curPermMemIds::contains).collect(Collectors.toList());
            if (defMemIds.size() == 0) {
                if (!"metric".equalsIgnoreCase(dimNum)) {
                    if (members.size() > 0) {
                        int limitCount = 0;
                        for (Member member : members) {
                            // Takes up to 5 permitted view members in tree order.
                            if (limitCount >= 5) {
                                break;
                            }
                            long temMemId = member.getId();
                            if (curPermMemIds.contains(temMemId)) {
                                defMemIds.add(member.getId());
                                limitCount++;
                            }
                        }
                    }
                } else {//指标维度：存在Account维度且有Money权限时默认Money，否则默认第一个指标
                    if (members.size() <= 0) {
                        return null;
                    }
                    Map<String, Map<String, String>> allDims = SerializationUtils.fromJsonString(getCache("allPoint"), Map.class);
                    // Money is preferred only when the panels contain an Account dimension and the
                    // user has permission on Money.
                    boolean isAccount = allDims.values().stream().anyMatch(map -> map.get("number").equalsIgnoreCase("Account"));
                    Member money = members.stream().filter(node -> node.getNumber().equalsIgnoreCase("Money")).findAny().orElse(null);
                    Member perNode = null;
                    if (isAccount && money != null && hasPermMembIds.contains(money.getId())) {
                        perNode = money;
                    } else {
                        //默认取第一个指标
                        Optional<Member> findFirst = members.stream().filter(tem -> curPermMemIds.contains(tem.getId())).findFirst();
                        if (findFirst.isPresent()) {
                            perNode = findFirst.get();
                        }
                    }
                    // The chosen member must also be in the view. A permitted Money that is
                    // outside the view yields no default.
                    if (perNode != null && curPermMemIds.contains(perNode.getId())) {
                        defMemIds.add(perNode.getId());
                    }
                }
            }
        }
        // Returns null rather than an empty result, and callers treat null as empty name and
        // value.
        if (defMemIds.size() == 0) {
            return null;
        }
        for (Long memId : defMemIds) {
            // Ids that cannot be resolved under the business model are skipped. Because the map is
            // keyed by member name, two members with the same name collapse into one entry.
            Member member = getModelCacheHelper().getMemberByAnyView(businessmodelId, dimNum, memId);
            if (member != null) {
                sortedDimMems.put(member.getName(), ReportQueryHelper.getDimMap(member.getId(), member.getNumber(), member.getName(), ctrlKey, member.getShowNumber()));
            }
        }
        // Example: members named A and B give the name "A,B" and a JSON array of their two
        // dimension maps, in the same order.
        String dimNameStr = String.join(",", sortedDimMems.keySet());
        Map<String, String> result = new HashMap<>(16);
        result.put("name", dimNameStr);
        result.put("value", SerializationUtils.toJsonString(sortedDimMems.values()));
        return result;
    }

    /**
     * 父级成员替换为其下所有成员（排除offsetentry），其余成员保持不变
     */
    private void getLeafMembers(IModelCacheHelper modelCache, List<Long> defaultValues, Map<Long, Long> dimViewMap, String dimNum) {
        List<Long> defaultValuesNew = new ArrayList<>(16);
        for (Long memberId : defaultValues) {
            // An unknown dimension drops every member, leaving the caller's list empty.
            Dimension dimension = modelCache.getDimension(dimNum);
            if (dimension == null) {
                continue;
            }
            Long viewId = dimViewMap.get(dimension.getId());
            Member member = null;
            member = modelCache.getMember(dimNum, viewId, memberId);
            // A member not found in the view is kept as it is.
            if (member != null && !member.isLeaf()) {
                List<Member> memberList = member.getAllMembers();
                for (Member mem : memberList) {
                    // Descendants whose number contains "offsetentry" are left out.
                    if (!mem.getNumber().contains("offsetentry")) {
                        defaultValuesNew.add(mem.getId());
                    }
                }
            } else {
                defaultValuesNew.add(memberId);
            }
        }
        // The caller's list is changed in place, because callers read the expanded defaults from
        // the same list they passed in.
        defaultValues.clear();
        defaultValues.addAll(defaultValuesNew);
    }

}
