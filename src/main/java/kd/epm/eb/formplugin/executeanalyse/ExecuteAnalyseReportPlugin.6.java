package kd.epm.eb.formplugin.executeanalyse;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

@SuppressWarnings(value = {"unchecked", "deprecation"})
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();
    private Map<String, List<ExpandRow>> expandRows;
    private Integer cellClickRow;
    private Map<Long, List<String>> groupAccounts = null;
    private Set<String> exceptAccounts = new HashSet<>(16);

    private Set<String> getExistDataMembers(IModelCacheHelper modelCacheHelper, List<Dataset> datasets,
                                            List<String> memberList, String dimNumber) {

        // An empty member list returns an immutable empty set with no lookups.
        if (memberList.isEmpty()) {
            return Collections.emptySet();
        }
        Model model = modelCacheHelper.getModelobj();
        Set<String> existDataMembers = Sets.newLinkedHashSet();
        //明细成员
        Set<String> detailMembers = Sets.newLinkedHashSet();
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimNumber);


        for (String memberNumber : memberList) {

            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, viewId, memberNumber);

            // Numbers not found in the dimension view are dropped without notice.
            if (member == null) {
                continue;
            }
            // Leaf members are gathered and checked for data in one batch after the loop; a
            // non-leaf member is kept if any of its detail members has cube data.
            if (member.isLeaf()) {
                detailMembers.add(member.getNumber());
                continue;
            }
            //非明细成员
            List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(dimNumber, viewId, memberNumber, RangeEnum.ALL_DETAIL.getIndex());
            Set<String> collect = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            if (ShrekOlapServiceHelper.existCubeData(model, datasets, dimNumber, collect)) {
                existDataMembers.add(memberNumber);
            }
        }
        if (!detailMembers.isEmpty()) {
            existDataMembers.addAll(ShrekOlapServiceHelper.getExistDataMember(model, datasets, dimNumber, detailMembers));
        }
        //控制规则校验
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            // The control-rule account groups are read once per plugin instance and then reused on
            // later calls.
            if (groupAccounts == null) {
                groupAccounts = new HashMap<>(16);
                QFilter qFilter = new QFilter("model", "=", model.getId());
                qFilter.and("bussmodel", "=", modelCacheHelper.getBusModelByDataSet(getDataSetId()));
                qFilter.and("group", "!=", 0L);
                DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolrulemain", "id, accounts.account.number as accNumber", new QFilter[]{qFilter});
                for (DynamicObject dynamicObject : query) {
                    long id = dynamicObject.getLong("id");
                    String accNumber = dynamicObject.getString("accNumber");
                    List<String> accounts = groupAccounts.computeIfAbsent(id, k -> new ArrayList<>(16));
                    accounts.add(accNumber);
                }
            }
            Set<String> toAddAccounts = new HashSet<>(16);
            for (List<String> accounts : groupAccounts.values()) {

                // If any account in a control-rule group has data, the whole group is kept, so
                // grouped accounts show up together even when some of them have no data.
                if (kd.bos.orm.util.CollectionUtils.containsAny(accounts, existDataMembers)) {
                    toAddAccounts.addAll(accounts);
                }
            }

            // The accounts added only through groups are stored for later use; each call on the
            // account dimension replaces the earlier set.
            this.exceptAccounts = toAddAccounts;
            existDataMembers.addAll(toAddAccounts);
        }
        return existDataMembers;
    }


    // region 分析路径面板
    private List<PathItem> getPathItems() {
        String pathItems = getPageCache().get("pathItems");
        if (pathItems != null) {
            return (List<PathItem>) SerializationUtils.deSerializeFromBase64(pathItems);
        }
        return new ArrayList<>(16);
    }

    private void cachePathItems(List<PathItem> pathItems) {
        getPageCache().put("pathItems", SerializationUtils.serializeToBase64(pathItems));
    }

    /**
     * 默认路径面板初始化
     */
    private void updateDefaultPathPanel() {
        List<PathItem> pathItems = new ArrayList<>(16);
        pathItems.add(executeAnalyseUtil.createDefaultPathItem());
        cachePathItems(pathItems);
        refreshPathPanel(pathItems);
    }


    /**
     * 添加轨迹路径 (新)
     *
     * @param member     当前成员
     * @param dimKey     维度
     * @param memberList 当前行维度成员集合
     * @param controlKey 值控件
     */
    private void updatePathPanel_new(kd.epm.eb.common.cache.impl.Member member, String dimKey, List<String> memberList, String controlKey) {
        List<PathItem> pathItems = getPathItems();
        int size = pathItems.size();
        Member curMember = Member.loadFormCache(member);
        if (size == 0) {
            pathItems.add(executeAnalyseUtil.createDefaultPathItem());
        } else {
            String number = member.getNumber();
            PathItem lastPathItem = pathItems.get(size - 1);
            // Clicking the member already shown at the end of the path changes nothing, so the
            // cache and panel are left as they are.
            if (executeAnalyseUtil.isPathItemEquals(lastPathItem, number, size - 1)) {
                // 当前点击的成员和最后一级为同一维度且为同一成员
                return;
            }
            // Right after the default item, any click starts a main trail, because there is no
            // earlier dimension to compare with.
            if (executeAnalyseUtil.isDefaultPathItem(lastPathItem.getKey())) {
                pathItems.add(executeAnalyseUtil.createPathItem(curMember, dimKey, memberList, controlKey, pathItems.size(), true));
            } else {
                //维度是否为同维度
                List<String> rowDimKeys = getRowDimKeys();
                String _dimKey = lastPathItem.getDimKey();
                int index = rowDimKeys.indexOf(_dimKey);
                if (!_dimKey.equals(dimKey)) {
                    // 不同维度：先更新上一维度的轨迹，再添加当前维度的主轨迹
                    updateDimPathPanel(pathItems, _dimKey, index, memberList);
                    lastPathItem = pathItems.get(pathItems.size() - 1);
                    // After the old dimension's trail is updated, its last item can equal the one
                    // before it; the duplicate is dropped so the same step does not show twice
                    // before the new dimension's main trail is added.
                    if (lastPathItem.equals(pathItems.get(pathItems.size() - 2))) {
                        pathItems.remove(pathItems.size() - 1);
                    }
                    pathItems.add(executeAnalyseUtil.createPathItem(curMember, dimKey, memberList, controlKey, pathItems.size(), true));
                } else {
                    //同维度下更新轨迹
                    updateDimPathPanel(pathItems, dimKey, index, memberList);
                }
            }
        }
        cachePathItems(pathItems);
        refreshPathPanel(pathItems);
    }

    /**
     * 更新路径面板--同维度
     *
     * @param pathItems  原路径集合
     * @param dimKey     维度
     * @param index      维度下标
     * @param memberList 当前轨迹下的行维度成员List集合
     */
    private void updateDimPathPanel(List<PathItem> pathItems, String dimKey, int index, List<String> memberList) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimKey);

        String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(dimKey, getCurColKeyMap());
        PathItem lastPathItem = pathItems.get(pathItems.size() - 1);

        String memberNumber = memberList.get(index);

        int focusRow = cellClickRow == null ? 0 : cellClickRow;

        kd.epm.eb.common.cache.impl.Member member = dimension.getMember(viewId, memberNumber);
        if (member == null) {
            return;
        }
        // The long number lists the member's ancestors separated by "!", so a contains check on it
        // tells whether the clicked member lies under a trail member.
        List<String> parentList = Arrays.asList(member.getLongNumber().split("!"));
        // 当前点击成员是否为主轨迹成员
        if (lastPathItem.isMainPath()) {
            // 寻找主轨迹
            if (memberNumber.equals(lastPathItem.getMember())) {
                // 是主轨迹
                return;
            }
            // A member under the current main trail is added as a child trail linked to it; the
            // main trail stays in place.
            if (parentList.contains(lastPathItem.getMember())) {
                // 当前点击成员为主轨迹成员的子级 ==> 添加子轨迹
                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList, controlKey, pathItems.size(), false);
                pathItem.setParentPath(lastPathItem);
                pathItems.add(pathItem);
            } else {
                // 寻找子轨迹
                List<ExpandRow> expandRows = getCachedExpandRows();
                List<ExpandRow> relExpandRows = getCachedRelExpandRows();
                Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);
                // 过滤展开行
                ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);

                // The last main item is removed first because the clicked member is not under it;
                // it is then replaced either by a new main trail or by the expanded row's member
                // with the clicked member as its child.
                pathItems.remove(pathItems.size() - 1);
                if (filterRow == null) {
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList, controlKey, pathItems.size(), true));

                    return;
                }
                String _memberNum = filterRow.getMember();

                // If the expanded row found for the clicked line is the clicked member itself,
                // that child becomes a main trail and no child is added under it.
                if (memberNumber.equals(_memberNum)) {
                    // 点击行是子轨迹行 ==> 转换子轨迹成主轨迹
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList, controlKey, pathItems.size(), true));
                } else {
                    // 点击行不是子轨迹行 ==> 新增一位子轨迹成为新的子轨迹，原轨迹沉降为主轨迹
                    List<String> _memberList = new ArrayList<>(memberList);
                    _memberList.set(index, _memberNum);
                    PathItem parentPath = executeAnalyseUtil.createPathItem(Member.loadFormCache(dimension.getMember(viewId, _memberNum)), dimKey, _memberList, controlKey, pathItems.size(), true);
                    pathItems.add(parentPath);

                    PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList, controlKey, pathItems.size(), false);
                    pathItem.setParentPath(parentPath);
                    pathItems.add(pathItem);
                }
            }
        } else {
            if (memberNumber.equals(lastPathItem.getMember())) {
                // 点击行是子轨迹行 ==> 不发生变化
                return;
            }

            // 子轨迹行
            PathItem parentPath = lastPathItem.getParentPath();
            if (parentPath == null) {
                return;
            }
            // If the clicked member is still under the same main trail, only the last child item
            // is swapped, keeping the parent link.
            if (parentList.contains(parentPath.getMember())) {
                // 子轨迹为上一轨迹所属主轨迹的子级
                pathItems.remove(pathItems.size() - 1);
                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList, controlKey, pathItems.size(), false);
                pathItem.setParentPath(parentPath);
                pathItems.add(pathItem);
            } else {
                // 子轨迹为上一轨迹所属主轨迹的异级
                // 异级 ==> 关闭上一子轨迹 + 当前子轨迹
                pathItems.remove(pathItems.size() - 1);
                pathItems.remove(pathItems.size() - 1);

                // 寻找新子轨迹
                List<ExpandRow> expandRows = getCachedExpandRows();
                List<ExpandRow> relExpandRows = getCachedRelExpandRows();
                Map<String, ExpandRow> relExpandRowMap = convertToMap(relExpandRows);

                ExpandRow filterRow = getFilterRow(expandRows, relExpandRowMap, focusRow);

                if (filterRow == null) {
                    pathItems.add(executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList, controlKey, pathItems.size(), true));
                    return;
                }

                List<String> _memberList = new ArrayList<>(memberList);
                _memberList.set(index, filterRow.getMember());
                parentPath = executeAnalyseUtil.createPathItem(Member.loadFormCache(dimension.getMember(viewId, filterRow.getMember())), dimKey, _memberList, controlKey, pathItems.size(), true);
                pathItems.add(parentPath);

                PathItem pathItem = executeAnalyseUtil.createPathItem(Member.loadFormCache(member), dimKey, memberList, controlKey, pathItems.size(), false);
                pathItem.setParentPath(parentPath);
                pathItems.add(pathItem);
            }
        }
    }

    /**
     * 刷新路径面板
     */
    private void refreshPathPanel(List<PathItem> pathItems) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("pathpanel");
        flexPanelAp.setId("pathpanel");
        int size = pathItems.size();
        for (int i = 0; i < size; i++) {
            PathItem pathItem = pathItems.get(i);
            LabelAp labelAp = new LabelAp();
            labelAp.setKey(pathItem.getKey());
            labelAp.setName(new LocaleString(pathItem.getName()));
            // Every label but the last is clickable and blue, so the last item reads as the
            // current position.
            if (i != size - 1) {
                // 不是最后一个
                labelAp.setClickable(true);
                labelAp.setForeColor("blue");
            }
            // A ">>" separator goes before every label except the first.
            if (i != 0) {
                // 不是第一个
                LabelAp labelSignAp = new LabelAp();
                labelSignAp.setName(new LocaleString(">>"));
                labelSignAp.setKey(labelAp.getKey() + "_sign");
                flexPanelAp.getItems().add(labelSignAp);
            }
            flexPanelAp.getItems().add(labelAp);
        }
        getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
    }



    // endregion
    //region cache
    /**
     * 清理分析展开数据
     */
    private void clearCacheAnalyseData() {
        clearExpandDataCache();
        clearPageRowCache();
    }

    private void clearExpandDataCache() {
        String cachedExpandKeys = getCachedExpandKeys();
        if (cachedExpandKeys == null) {
            return;
        }
        // Expand keys are kept as one "&"-joined string, so every cached big object can be removed
        // before the key list itself is cleared.
        String[] cachedExpandKeyArray = cachedExpandKeys.split("&");
        for (String cachedExpandKey : cachedExpandKeyArray) {
            getPageCache().removeBigObject(cachedExpandKey);
        }
        removeCache("expandKeys");
    }

    private void clearPageRowCache() {
        removeCache("nextPageStartRow");
        removeCache("pageIndex");

    }

    /**
     * 获取分析展开数据
     *
     * @param expandKey 分析展开缓存key
     */
    private Map<String, Object[]> getAnalyseExpandDataMap(String expandKey) {
        String analyseDataJson = getPageCache().getBigObject(expandKey);
        if (StringUtils.isNotEmpty(analyseDataJson)) {
            return ObjectSerialUtil.parseObject(analyseDataJson, new TypeReference<Map<String, Object[]>>() {
            }, new Feature[0]);
        }
        return null;
    }

    /**
     * 缓存分析展开数据
     *
     * @param analyseExpandData 分析展开数据
     * @param expandKey         分析展开缓存key
     */
    private void cacheAnalyseExpandDataMap(Map<String, Object[]> analyseExpandData, String expandKey) {
        getPageCache().putBigObject(expandKey, SerializationUtils.toJsonString(analyseExpandData));
        cacheExpandKeys(expandKey);
    }

    private void cacheCurExpandKey(String expandKey) {
        putCache("curExpandKey", expandKey);
    }

    private String getCurCachedExpandKey() {
        return getCache("curExpandKey", String.class);
    }

    private List<String> getExpandKeys(String curExpandKey, PathItem pathItem) {
        return getExpandKeys(curExpandKey, pathItem.getMemberList());
    }

    /**
     * 获取分页展开行Key
     *
     * @param curExpandKey 当前分页展开行key
     * @return 所有分页展开行key
     */
    private List<String> getExpandKeys(String curExpandKey, List<String> memberList) {
        String[] split = curExpandKey.split("!");
        //是否是默认路径
        boolean isDefaultPath = "all_".equals(split[0]);

        //当前分页索引
        String pageIndex;
        if (isDefaultPath) {
            pageIndex = split[1];
        } else {
            // A non-default key has the page index right after the first memberList.size() + 1
            // segments, so an expand key with fewer segments than that will throw here.
            pageIndex = split[memberList.size() + 1];
        }
        List<String> expandKeys = new ArrayList<>(16);
        int index = Integer.parseInt(pageIndex);
        // Page 1 returns the current key alone; for page n the prefix is rebuilt and keys for
        // pages 1..n are returned, e.g. "all_!3" gives "all_!1", "all_!2", "all_!3".
        if (index == 1) {
            expandKeys.add(curExpandKey);
        } else {
            StringBuilder expandKey = new StringBuilder();
            if (isDefaultPath) {
                expandKey.append(split[0]).append("!");
            } else {
                for (int j = 0; j < memberList.size() + 1; j++) {
                    expandKey.append(split[j]).append("!");
                }
            }
            StringBuilder tmp = new StringBuilder();
            //收集所有分页key
            for (int i = 1; i <= index; i++) {
                tmp.setLength(0);
                tmp.append(expandKey).append(i);
                expandKeys.add(tmp.toString());
            }
        }
        return expandKeys;
    }

    /**
     * 缓存所有分页展开行key
     *
     * @param expandKey 所有分页展开行key
     */
    private void cacheExpandKeys(String expandKey) {
        // Each new key is appended to the "&"-joined list; keys containing "&" would split wrongly
        // when cleared.
        String expandKeys = getCachedExpandKeys();
        if (StringUtils.isNotEmpty(expandKeys)) {
            expandKeys += "&" + expandKey;
        } else {
            expandKeys = expandKey;
        }
        putCache("expandKeys", expandKeys);
    }

    private String getCachedExpandKeys() {
        return getCache("expandKeys", String.class);
    }

    private List<ExpandRow> getCachedExpandRows() {
        if (expandRows == null) {
            expandRows = getBase64Cache("expandRows", () -> new HashMap<>(16));
        }
        // "baseRow" and "relRow" are two lists in the same lazily loaded map, created empty on
        // first use.
        return expandRows.computeIfAbsent("baseRow", k -> new ArrayList<>(16));
    }

    private void sortCachedRelExpandRows() {
        List<ExpandRow> cachedRelExpandRows = getCachedRelExpandRows();
        cachedRelExpandRows.sort(Comparator.comparing(ExpandRow::getRow));
    }

    private List<ExpandRow> getCachedRelExpandRows() {
        if (expandRows == null) {
            expandRows = getBase64Cache("expandRows", () -> new HashMap<>(16));
        }
        return expandRows.computeIfAbsent("relRow", k -> new ArrayList<>(16));
    }


    // endregion

    /**
     * 更新行维度的查询成员，可只保留父级，不显示空行时过滤掉无数据的成员
     */
    private void updateRowDims(Map<String, List<String>> queryParam, AnalyseQueryParameter queryParameter, List<Dataset> datasets, boolean retainParent) {

        //行维度信息
        List<Dimension> rowDimensions = getSchemeDimension().getRowDimensions();
        for (Dimension rowDimension : rowDimensions) {
            String number = rowDimension.getNumber();
            List<String> options = queryParam.get(number);
            List<String> queryNumbers;
            if (retainParent) {
                queryNumbers = retainParents(options, number, queryParameter.getModelCacheHelper());
            } else {
                queryNumbers = options;
            }
            if (!queryParameter.isShowEmpty()) {
                Set<String> existDataMembers = getExistDataMembers(queryParameter.getModelCacheHelper(), datasets, queryNumbers, number);
                // With empty rows hidden, members without data are removed from the list that is
                // then written back into queryParam, so the caller's map changes.
                queryNumbers.retainAll(existDataMembers);
            }
            //重新设置成员
            queryParam.put(number, queryNumbers);
        }
        queryParameter.setQueryParam(queryParam);
    }

    private void updateRowDims(Map<String, List<String>> queryParam, AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
        updateRowDims(queryParam, queryParameter, datasets, true);
    }

    // Reduces the options to the top-level nodes of the member tree built from them; an empty tree
    // gives an empty list.
    private List<String> retainParents(List<String> options, String dimKey, IModelCacheHelper modelCacheHelper) {
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimKey);
        TreeNode dimMemberTree = AnalyseBudgetQueryService.getInstance().getDimMemberTree(modelCacheHelper, dimKey, viewId, options);
        List<TreeNode> children = dimMemberTree.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            return children.stream().map(TreeNode::getText).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    /**
     * 收集分页插入行Key
     * 递归遍历各行维度成员，达到单页上限时缓存下一页起始行
     */
    public void collectInsertRowKey(List<String> insertEntryValues, Set<String> dataKeys, AnalyseQueryParameter queryParameter, String[] curRange, int dimSize) {


        //维度集合
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        // size is the index of the last row dimension; only that level adds row keys, the levels
        // above only recurse.
        int size = rowDimKeys.size() - 1;

        //当前维度
        String dimKey = rowDimKeys.get(dimSize);
        //成员集合
        List<String> memberList = queryParameter.getQueryParam().get(dimKey);

        boolean isMatch = false;

        // curRange holds one member per row dimension and is shared by all recursion levels; each
        // level overwrites only its own slot, dimSize.
        if (curRange == null) {
            curRange = new String[rowDimKeys.size()];
        }
        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();
        StringBuilder tmpRange = new StringBuilder();
        for (String memberNumber : memberList) {
            if (nextPageStartRowMembers != null) {
                // Resuming a later page: while the members chosen for the outer dimensions still
                // equal the saved start row's prefix, members of this dimension are skipped until
                // the saved one is reached; after the first match, isMatch stays true and the rest
                // of this list is taken in order.
                if (!isMatch && AnalyseBudgetQueryService.getInstance().isPreMemberSame(curRange, nextPageStartRowMembers, dimSize)) {
                    if (!nextPageStartRowMembers[dimSize].equals(memberNumber)) {
                        continue;
                    }
                }
            }
            isMatch = true;
            //成员赋值
            curRange[dimSize] = memberNumber;
            // Members whose prefix has no data are skipped before recursing, so whole empty
            // subtrees are never walked.
            if (!existCurPreFixData(queryParameter, insertEntryValues, dataKeys, curRange, tmpRange, dimSize)) {
                continue;
            }


            if (dimSize < size) {
                //去下一个维度的成员
                collectInsertRowKey(insertEntryValues, dataKeys, queryParameter, curRange, dimSize + 1);
                // The sign flag set by a deeper level means the page is full, so this level must
                // stop instead of moving on to its next member.
                if (queryParameter.isSign()) {
                    return;
                }
            } else if (dimSize == size) {
                //进入最后一个维度
                String tmpString = tmpRange.toString();

                // Page cut-off: when 10000 leaf rows are already collected, the current row is not
                // added but saved as the next page's start row, the page index is advanced and the
                // sign flag is set so every enclosing recursion level returns at once.
                if (insertEntryValues.size() == 10000) {
                    //缓存下一页起始行
                    cacheNextPageStartRow(tmpString);
                    increasePageIndex();
                    queryParameter.setSign(true);
                    return;
                }
                insertEntryValues.add(tmpString);
            }

        }

    }




}
