package kd.epm.eb.formplugin.report.designer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ReportQueryDesigner extends AbstractFormPlugin
        implements CommonMethod, DynamicPage, SubPage, IReportQueryDesigner, BeforeF7SelectListener,
        ReportQueryDesignerConstant, TabCloseListener {

    private IModelCacheHelper modelCacheHelper;

    // 设置单个维度默认值
    private void setDefaultSingleDim(Long modelId, Long busModelId, String ctrlKey, long dimId, String dimNum,
                                     Map<Long, Long> dimViewMap, Long defaultValue) {
        Long memId = 0L;
        Member member = null;
        // A dimension with no view mapping is looked up with view 0.
        long viewId = dimViewMap.getOrDefault(dimId, 0L);
        if (IDUtils.isNotEmptyLong(defaultValue)) {
            memId = defaultValue;
            member = getModelCacheHelper().getMemberByAnyView(busModelId,dimNum,memId);
        }else {
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            // Dimension numbers are compared ignoring case. Any other system dimension falls
            // through to the data-set/permission lookup below.
            if ("AuditTrail".equalsIgnoreCase(dimNum)) {
                // 稽核轨迹，默认 EntityInput
                member = modelCacheHelper.getMember(dimNum, null, "EntityInput");
            } else if ("ChangeType".equalsIgnoreCase(dimNum)) {
                // 变动类型，默认根节点
                member = modelCacheHelper.getRootMember(dimNum, viewId);
            } else if ("Currency".equalsIgnoreCase(dimNum)) {
                // 币种， 默认人民币
                member = modelCacheHelper.getMember(dimNum, null, "CNY");
            } else if ("DataType".equalsIgnoreCase(dimNum)) {
                // 数据类型， 默认预算
                member = modelCacheHelper.getMember(dimNum, null, "Budget");
            } else if ("Version".equalsIgnoreCase(dimNum)) {
                // 版本，默认 VNone
                member = modelCacheHelper.getMember(dimNum, null, "VNone");
            } else if ("Entity".equalsIgnoreCase(dimNum)) {
                // 主体，默认根节点下排序第1个
                Member rootMember = getModelCacheHelper().getRootMember(dimNum, viewId);
                if (rootMember != null) {
                    // The default is the first member in sort order under the root. It stays null
                    // when there is no root or no sorted members.
                    List<Member> members = getModelCacheHelper().getMemberSort(dimNum, viewId, rootMember.getNumber(), 20);
                    if (CollectionUtils.isNotEmpty(members)) {
                        member = members.get(0);
                    }
                }
            } else if (!SysDimensionEnum.include(dimNum, true)) {
                // 自定义维度，默认不区分成员
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                // Custom dimensions default to the dimension's "none" member in the current view.
                String noneNumber = dimension.getNoneNumber();
                member = modelCacheHelper.getMember(dimNum, viewId, noneNumber);
            } else {
                // 默认为第一选中的成员
                member = setDefaultSingleDim(busModelId, dimId, dimNum, dimViewMap, defaultValue);
            }
        }
        // LinkedHashMap keeps the JSON key order as id, scope, number, name, pid. The scope is
        // always ONLY, meaning a single member with no parent.
        Map<String, String> map = new LinkedHashMap<>(16);
        if (member != null) {
            // 按读权限过滤，无权限时取第一个有权限的成员
            Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds(dimNum, modelId, busModelId, viewId, true);
            // A null permission set means no filtering applies and the member is kept. If the
            // member is not readable and the set is empty, the map stays empty and "{}" is cached
            // for the control.
            if(permMemIds != null && !permMemIds.contains(member.getId())){
                if(permMemIds.size() > 0){
                    // This uses the field directly. It is already populated because both branches
                    // above went through getModelCacheHelper(). The replacement is whichever
                    // readable id the set's iterator yields first.
                    member = this.modelCacheHelper.getMember(dimNum, viewId, permMemIds.iterator().next());
                    map.put("id", member.getId().toString());
                    map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
                    map.put("number", member.getNumber());
                    map.put("name", member.getName());
                    map.put("pid", "");
                }
            }else {
                map.put("id", member.getId().toString());
                map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
                map.put("number", member.getNumber());
                map.put("name", member.getName());
                map.put("pid", "");
            }
        }
        // The result is always written to the cache, even when it is empty, so a stale default for
        // this control is replaced.
        setCache(ctrlKey, SerializationUtils.toJsonString(map));
    }

    private Member setDefaultSingleDim(Long busModelId, long dimId, String dimNum, Map<Long, Long> dimViewMap, Long defaultValue) {
        Long memId = 0L;
        Map<Long, DynamicObject> memDysMap = null;
        Long viewId = dimViewMap.getOrDefault(dimId, 0L);
        // The view id is 0 when the dimension has no entry in the map. The test here is on the
        // key, not on the view value.
        if (dimViewMap.containsKey(dimId)) {
            // 数据集中包含维度
            memDysMap = ReportQueryHelper.getMemsByDataSet(viewId, dimId);
            // 获取默认成员
            List<DynamicObject> DefDys = ReportQueryHelper.getDefDys(memDysMap);
            List<Long> memIds = DefDys.stream().map(defDy -> defDy.getLong("memid")).collect(Collectors.toList());
            // The target member is used only when it is among the data set's default members;
            // otherwise the first default is used.
            if (memIds.contains(defaultValue)) {
                // 有目标成员且在维度中，设置为目标成员
                memId = defaultValue;
            } else if (memIds.size() > 0) {
                memId = memIds.get(0);
            }
        } else {
            // 数据集中不包含维度
            // 获取有权限的目标成员和所有成员
            Set<Long> memIds = getMemByDimView(dimNum, viewId);
            List<Long> hasPermMembIds = new ArrayList<>(16);
            // A null result means there is no permission on this dimension, and the caller gets a
            // null member.
            List<Member> permTreeNode = getPermTreeNode(busModelId, dimNum, hasPermMembIds, viewId);
            if (permTreeNode == null) {
                // 暂无相关权限
                return null;
            }
            // 所有有权限的与维度关联的成员
            Set<Long> curPermMemIds = new HashSet<>(memIds);
            // This keeps only members that both belong to the dimension view (or data set, for
            // Account) and are readable.
            curPermMemIds.retainAll(hasPermMembIds);
            if (curPermMemIds.contains(defaultValue)) {
                // 有目标成员且有权限，设置为目标成员
                memId = defaultValue;
            } else if (permTreeNode.size() > 0 && curPermMemIds.size() > 0) {
                // 维度树第一个有权限的成员
                Member child = permTreeNode.stream()
                        .filter(node -> (curPermMemIds.contains(node.getId())))
                        .findFirst()
                        .orElse(null);
                if (child != null) {
                    memId = child.getId();
                }
            }
        }
        // memId stays 0 when no default, target or readable member was found. The lookup is then
        // made with id 0.
        return getModelCacheHelper().getMember(dimNum, viewId, memId);
    }

    private List<Member> getPermTreeNode(Long busModelId, String dimNum, List<Long> hasPermMembIds, Long viewId) {
        Long modelId = getModelId();
        List<Member> members = ReportQueryHelper.getPermTreeNode(dimNum, hasPermMembIds, busModelId, modelId, viewId);
        String ACCOUNT = "account";
        boolean flag = dimNum.equalsIgnoreCase(ACCOUNT);
        if (flag) {
            // 科目维度另外过滤
            List<Long> accountIds = ReportQueryHelper.getAccountByDataSet(
                    getDataSetId());
            // The helper must fill hasPermMembIds before this trim runs. Only the id list is
            // narrowed to the data set's accounts, while the returned tree nodes are not.
            hasPermMembIds.retainAll(accountIds);
        }
        return members;
    }

    protected String getCurNodeCacheName() {
        String tabKey = getCache("cache_tab");
        return getCurNodeCacheName(tabKey);
    }

    private String getCurNodeCacheName(String tabKey) {
        // A missing current tab is a business error, not an empty name.
        if (StringUtils.isEmpty(tabKey)) {
            throw new KDBizException(ResManager.loadKDString("查看项为空", "ReportQueryDesigner_12", "epm-eb-formplugin", new Object[0]));
        }
        String result = "";
        // For example, tab key "tab1" gives the cache name "tab1_nodeid".
        result = tabKey + "_nodeid";
        return result;
    }

    /**
     * 根据维度和视图获取维度成员关联
     */
    private Set<Long> getMemByDimView(String dimNum, Long viewId) {
        Set<Long> result = new HashSet<>(16);
        List<Member> members = new ArrayList<>(10);
        if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
            // 科目需要特殊处理
            Dimension dimension = getModelCacheHelper().getDimension(dimNum);
            // Account members come from the data set rather than from the view, so the view id is
            // ignored for Account.
            members = dimension.getAllMembersByDataSetId(getDataSetId());
        }else{
            members = getModelCacheHelper().getMembers(viewId, dimNum);
        }
        result = members.stream().map(BaseCache::getId).collect(Collectors.toSet());
        return result;
    }

    private List<Long> getQueryMemIdsByCtrlKey(String ctrlKey, Map<String, Map<String, String>> userQueryScheme) {
        List<Long> memIds = new ArrayList<>(16);
        String dimNum = getDimNumByCtrlKey(ctrlKey);
        if (StringUtils.isEmpty(dimNum) || userQueryScheme == null
                || !userQueryScheme.containsKey(dimNum)
                || userQueryScheme.get(dimNum).size() <= 0) {
            return memIds;
        }
        if (StringUtils.isEmpty(userQueryScheme.get(dimNum).get("mem"))) {
            return memIds;
        }
        // The "mem" entry holds comma-separated member ids, for example "101,102" gives [101,
        // 102]. A non-numeric part makes parseLong throw NumberFormatException.
        List<String> memIdStrs = Arrays.asList(userQueryScheme.get(dimNum).get("mem").split(","));
        memIds = memIdStrs.stream().map(Long::parseLong).collect(Collectors.toList());
        return memIds;
    }

    private String getDimNumByCtrlKey(String ctrlKey) {
        String dimNum = "";
        Map<String, String> baseKeyMap = ReportQueryDesignerHelper.getInstance()
                .getAllF7Map(getModelId(), getDataSetId(), true);
        // The suffixed control key is reduced to its base key before the lookup. An unknown key
        // yields an empty dimension number.
        String baseCtrlKey = ReportQueryHelper.getF7BaseKey(ctrlKey);
        if (baseKeyMap.containsKey(baseCtrlKey)) {
            dimNum = baseKeyMap.get(baseCtrlKey);
        }
        return dimNum;
    }

    private List<Long> getTargetMappingMemIdsByCtrlKey(String ctrlKey, Map<String, List<Long>> mappingMap,
                                                       Map<String, Map<String, String>> userQueryScheme, Set<String> needLockDim, Map<Long, Long> dimViewMap) {
        List<Long> memIds = new ArrayList<>(16);
        String dimNum = getDimNumByCtrlKey(ctrlKey);
        if (StringUtils.isEmpty(dimNum)) {
            return memIds;
        }
        Dimension dimension = getModelCacheHelper().getDimension(dimNum);
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(getModelId());
        if (mappingMap.containsKey(dimNum)) {
            String pkId = getPkIdFromTargetData();
            if (SysDimensionEnum.Entity.getNumber().equals(dimNum)) {
                // 主体需要特殊处理
                // 三个种情况都需要更新主体缓存
                if(isFromTargetCusReport()){
                    if ("scheme".equals(getTargetFlag())) {
                        DynamicObjectCollection records = QueryServiceHelper.query("bgm_targetschemerecord","id,number,entity", new QFilter(
                                "targetscheme", "=", IDUtils.toLong(pkId)).toArray());
                        if (CollectionUtils.isNotEmpty(records)) {
                            if (dimension != null) {
                                for (DynamicObject record : records) {
                                    String srcEntity = record.getString("entity");
                                    // Each record's entity field is a comma-separated list of
                                    // member numbers. Numbers not found in the view are skipped.
                                    List<String> entityMembers = Arrays.stream(srcEntity.split(",")).collect(Collectors.toList());
                                    for (String number : entityMembers) {
                                        Long viewId = dimViewMap.get(dimension.getId());
                                        Member member = cacheHelper.getMember(dimNum, viewId, number);
                                        if (member != null) {
                                            memIds.add(member.getId());
                                        }
                                    }
                                }
                            }
                        } else {
                            // With no scheme records, the entity falls back to the members saved
                            // in the user's query scheme.
                            memIds = getQueryMemIdsByCtrlKey(ctrlKey, userQueryScheme);
                        }
                    } else if ("record".equals(getTargetFlag())) {
                        memIds = mappingMap.get(dimNum);
                    }
                }else{
                    memIds = getQueryMemIdsByCtrlKey(ctrlKey, userQueryScheme);
                }
                if (dimension != null) {
                    // Entity long numbers are cached in every branch, including when memIds is
                    // empty.
                    setTarDimMemberLongNumberCache(memIds, dimNum, cacheHelper, dimViewMap.get(dimension.getId()));
                }
            } else {
                memIds = mappingMap.get(dimNum);
                if (CollectionUtils.isNotEmpty(memIds)) {
                    // Several mapped members, or a single non-leaf member, are cached as long
                    // numbers. A single leaf member instead marks the dimension as locked.
                    if(memIds.size()>1){
                        if (dimension != null) {
                            setTarDimMemberLongNumberCache(memIds, dimNum, cacheHelper, dimViewMap.get(dimension.getId()));
                        }
                    }else {
                        if (dimension != null) {
                            Member structOfMember = cacheHelper.getMember(dimNum, dimViewMap.get(dimension.getId()), memIds.get(0));
                            if (structOfMember != null) {
                                if(structOfMember.isLeaf()){
                                    needLockDim.add(dimNum);
                                }else {
                                    setTarDimMemberLongNumberCache(memIds, dimNum, cacheHelper, dimViewMap.get(dimension.getId()));
                                }
                            }
                        }
                    }
                }
            }
        }
        // This returns an empty list when the control has no dimension or the dimension has no
        // mapping.
        return memIds;
    }

    private void setTarDimMemberLongNumberCache(List<Long> memIds, String dimNum, IModelCacheHelper cacheHelper, Long viewId) {
        List<String> longNumbers = new ArrayList<>(memIds.size());
        String tarCacheKey = "cache_tar_" + dimNum;
        for (Long memId : memIds) {
            Member structOfMember = cacheHelper.getMember(dimNum, viewId, memId);
            if (structOfMember != null) {
                longNumbers.add(structOfMember.getLongNumber());
            }
        }
        // This stores a JSON array of long numbers under "cache_tar_" plus the dimension number.
        // Ids unknown in the view are dropped.
        setCache(tarCacheKey, SerializationUtils.toJsonString(longNumbers));
    }

    private Map<String, String> getMapByDy(DynamicObject dimDy, String suffix) {
        String panelParent = getCtrlPanelBySuffix(suffix);
        String memberTreeModel = dimDy.getString("membermodel");
        String dimNumber = dimDy.getString("dimnum");
        String ctrKey = ReportQueryDesignerHelper.getInstance()
                .getControlKeyByDimNum(getModelId(), getDataSetId(), dimNumber, suffix);
        return ReportQueryHelper.getDimMap(dimDy.getLong("dimid"),
                dimNumber,
                dimDy.getString("dimname"),
                dimDy.getInt("dseq"),
                memberTreeModel, ctrKey, panelParent);
    }

    private String getCtrlPanelBySuffix(String suffix) {
        String panelParent = "";
        // The comparison is case-insensitive. Any other suffix yields an empty panel key.
        if (suffix.equalsIgnoreCase("page")) {
            panelParent = "pagedimpanel1";
        } else if (suffix.equalsIgnoreCase("row")) {
            panelParent = "rowdimpanel1";
        } else if (suffix.equalsIgnoreCase("col")) {
            panelParent = "coldimpanel1";
        }
        return panelParent;
    }

    private List<String> getDefaultDimsByTargetData(String sign, boolean isLower) {
        List<String> dimList = new ArrayList<>(16);
        // The row defaults are Entity then Account, and the column default is BudgetPeriod. Any
        // other sign gives an empty list.
        if (sign.equals("rowdim")) {
            dimList.add(SysDimensionEnum.Entity.getNumber());
            dimList.add(SysDimensionEnum.Account.getNumber());
        } else if (sign.equals("coldim")) {
            dimList.add(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        if (isLower) {
            dimList = dimList.stream().map(String::toLowerCase).collect(Collectors.toList());
        }
        return dimList;
    }

    private String getPkIdFromTargetData() {
        return (String) this.getView().getFormShowParameter().getCustomParam("targetPkId");
    }

    private boolean getIsShareNode() {
        Object isShareNode = this.getView().getFormShowParameter().getCustomParam("isMyShareNode");
        if (isShareNode == null) {
            return false;
        }
        // A non-Boolean parameter value would throw ClassCastException here.
        return (Boolean) isShareNode;
    }

    private String getTargetFlag() {
        return (String) this.getView().getFormShowParameter().getCustomParam("targetFlag");
    }

    private void setMetricGroupField(Map<String, Map<String, String>> userQueryScheme) {
        // Without a saved "pos" for Metric, the group field defaults to "2".
        String posVal = "2";
        if (userQueryScheme != null && userQueryScheme.containsKey(SysDimensionEnum.Metric.getNumber())) {
            String pos = userQueryScheme.get(SysDimensionEnum.Metric.getNumber()).get("pos");
            if (!StringUtils.isEmpty(pos)) {
                posVal = pos;
            }
        }
        setCache("metrigroupfield", posVal);
    }

    public IModelCacheHelper getModelCacheHelper() {
        // The helper is created lazily once per plugin instance for the current model.
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    // 给面板和维度成员设置拖拽
    private void allDrag(IFormView view, Page page) {
        getCache("cache_tab");
        boolean isDrop = true;
        getControl("pagedimpanel1").setDroppable(isDrop);
        getControl("rowdimpanel1").setDroppable(isDrop);
        getControl("coldimpanel1").setDroppable(isDrop);
        // Every element on every area of the page is made both droppable and draggable.
        page.getAreaList().forEach(area -> area.getElementListList().forEach(element -> {
            view.getControl(element.getSign()).setDroppable(isDrop);
            view.getControl(element.getSign()).setDraggable(isDrop);
        }));
    }

    /**
     * 获取缓存运行容器项维度
     *
     * @return 运行容器中的维度
     */
    protected Map<String, Map<String, String>> getPointEntry() {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        String pointEntry = getCache("allPoint");
        // The point entry is looked up in order: page cache, then form parameter, then built from
        // the template model. Whichever source is found is written back to the cache.
        if (pointEntry == null) {
            pointEntry = (String) getFormCustomParam("allPoint");
        }
        if (pointEntry==null && getTemplateModelFromShowParam()!=null){
            ReportQueryDesignerHelper instance = ReportQueryDesignerHelper.getInstance();
            result = instance.getPointEntryFromTemplateModel(getTemplateModelFromShowParam(),getDataSetId());
            setCache("allPoint", SerializationUtils.toJsonString(result));
        } else  {
            // An empty string from the cache or parameter leaves the result empty, which callers
            // treat as failure.
            if (!StringUtils.isEmpty(pointEntry)) {
                result = SerializationUtils.fromJsonString(pointEntry, Map.class);
                setCache("allPoint", pointEntry);
            }
        }
        return result;
    }

    private List<Map<String, String>> getPointEntry(String panel) {
        Map<String, Map<String, String>> pointEntry = getPointEntry();
        if (pointEntry.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("面板维度获取失败，请重新进入页面。", "ReportQueryDesigner_13", "epm-eb-formplugin", new Object[0]));
        }
        List<Map<String, String>> dimList = new ArrayList<>(10);
        for (Map.Entry<String, Map<String, String>> entry : pointEntry.entrySet()) {
            String key = entry.getKey();
            Map<String, String> dimInfo = entry.getValue();
            // Entries are matched by key suffix, so a panel name must be the ending of each of its
            // point keys.
            if (key.endsWith(panel)) {
                dimList.add(dimInfo);
            }
        }
        return dimList;
    }

    /**
     * 获取数据集所有维度
     * 缺少科目或指标时从业务模型维度中补充
     *
     * @param modelId   模型id
     * @param dataSetId 数据集id
     * @return 按小写维度编码分组的维度
     */
    private Map<String, List<DynamicObject>> getDataSetDimDysMap(Long modelId, Long dataSetId) {
        QFilter dimFilter = new QFilter("id", "=", dataSetId);
        String dimFields = "entryentity.datasetdim.id as dimid," +
                "entryentity.datasetdim.number as dimnum," +
                "entryentity.datasetdim.name as dimname," +
                "entryentity.datasetdim.membermodel as membermodel," +
                "entryentity.datasetdim.version as version," +
                "entryentity.datasetdim.dseq as dseq";
        DynamicObjectCollection dataSetDimDys = QueryServiceHelper.query("eb_dataset", dimFields, new QFilter[]{dimFilter});
        // A data set without dimensions is rejected before any grouping.
        if (dataSetDimDys == null || dataSetDimDys.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请检查数据集维度是否为空。", "ReportQueryDesigner_14", "epm-eb-formplugin", new Object[0]));
        }
        Map<String, List<DynamicObject>> dataSetDimDysMap = dataSetDimDys.stream()
                .collect(Collectors.groupingBy(dimDy -> dimDy.getString("dimnum").toLowerCase()));
        String ACCOUNT = "account";
        // If either Account or Metric is missing, both are replaced by the model's enabled, saved
        // dimensions. A dimension absent from the model is stored with a null value.
        if (!dataSetDimDysMap.containsKey(ACCOUNT) || !dataSetDimDysMap.containsKey("metric")) {
            List<QFilter> filters = new ArrayList<>(16);
            List<String> dimList = new ArrayList<>(16);
            dimList.add("Account");
            dimList.add("Metric");
            filters.add(new QFilter("number", "in", dimList));
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("enable", "=", "1"));
            filters.add(new QFilter("model", "=", modelId));
            // version is selected as an empty string so these rows carry the same fields as
            // data-set rows.
            String accountFields = "id as dimid,number as dimnum,name as dimname,dseq,membermodel as membermodel,'' as version ";
            DynamicObjectCollection otherDimDys = QueryServiceHelper.query("epm_dimension", accountFields, filters.toArray(new QFilter[0]));
            Map<String, List<DynamicObject>> otherDimDysMap = otherDimDys.stream()
                    .collect(Collectors.groupingBy(dimDy -> dimDy.getString("dimnum").toLowerCase()));
            dataSetDimDysMap.put("account", otherDimDysMap.get("account"));
            dataSetDimDysMap.put("metric", otherDimDysMap.get("metric"));
        }
        return dataSetDimDysMap;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The original entity type is cloned so that changes made for this view do not affect
            // the shared type. A clone failure is rethrown unchecked.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
