package kd.epm.eb.formplugin.report.designer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.formplugin.utils.TemplateModelHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.DefaultHeaderAreaSetting;
import kd.epm.eb.spread.template.headerarea.HeaderAreaInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.TimeOffset;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class ReportQueryDesigner extends AbstractFormPlugin implements CommonMethod, DynamicPage, SubPage,
        IReportQueryDesigner, BeforeF7SelectListener, ReportQueryDesignerConstant, TabCloseListener {

    private List<IDimension> allDims = new ArrayList<>(16);

    private IModelCacheHelper modelCacheHelper;

    private Style getStyle() {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("12px");
        mg.setBottom("0");
        mg.setRight("0");
        mg.setLeft("10px");
        sl.setMargin(mg);
        return sl;
    }

    private void loadPartitionData() {

        List<Map<String, String>> pageDimList = getPointEntry("page");

        //刷新行维度
        initRowColDimData(true);
        //列维度
        initRowColDimData(false);

        //刷新页面维度
        for (Map<String, String> dimInfo : pageDimList) {
            String sign = dimInfo.get("sign");
            String cache = getCache(sign);
            // No cached member: the field is cleared. Otherwise the cached JSON map's id is set.
            if (StringUtils.isEmpty(cache)) {
                this.getModel().setValue(sign, "");
                continue;
            }

            Map<String, Object> map = (Map) SerializationUtils.fromJsonString(cache, Map.class);
            this.getModel().setValue(sign, IDUtils.toLong(map.get("id")));
        }

        this.getView().updateView("pagedimpanel");

    }

    /**
     * 初始化行列维度信息
     *
     * @param isRow true-行维度；false-列维度
     */
    private void initRowColDimData(boolean isRow) {
        Tab tab = this.getControl(isRow ? "rowtabap" : "coltabap");
        String currentTab = tab.getCurrentTab();      // 当前tab页签
        // With no current tab, no fields are refreshed, but the panel is still redrawn.
        if (null != currentTab) {
            List<String> curPartF7Keys = getCurPartF7Keys(currentTab);

            for (String curPartF7Key : curPartF7Keys) {
                String cache = getCache(curPartF7Key);
                // The part F7 key is the base key plus "_" + tab key. Removing that suffix gives
                // the field that is shown.
                String f7Key = curPartF7Key.replace("_" + currentTab, "");

                // No cached members: the field is cleared so the previous tab's values do not stay
                // on screen.
                if (null == cache || !StringUtils.isNotEmpty(cache)) {
                    //清空当前区域
                    this.getModel().setValue(f7Key, "");
                    continue;
                }
                List<Map<String, String>> list = (List) SerializationUtils.fromJsonString(cache, List.class);
                List<String> names = new ArrayList<>(list.size());
                for (Map<String, String> map : list) {
                    RangeEnum scope = RangeEnum.getRangeByVal(String.valueOf(map.get("scope")));
                    // The range name is appended to the member name unless the range is ONLY or
                    // unknown.
                    if (null != scope && scope != RangeEnum.ONLY) {
                        names.add(map.get("name") + scope.getName());
                    } else {
                        names.add(map.get("name"));
                    }
                }
                this.getModel().setValue(f7Key, String.join(",", names));
            }
        }


        this.getView().updateView(isRow ? "rowdimpanel" : "coldimpanel");
    }

    /**
     * 返回设计区模型数据
     *
     * @param isNeedShowTips
     * @param operationKey
     * @param isCheck        是否进行检验
     */
    private boolean returnTemplateModelData(boolean isNeedShowTips, String operationKey, boolean isCheck, boolean noCheckMemberValue) {

        // The changeByDataSet flag is cleared on every call, before any early return.
        this.clearCache("changeByDataSet");
        ITemplateModel templateModel = null;
        // 进入当前页面的区分标识（主要是区分是从数据集还是从数据集列表的我关注）
        String tab = getCache("cache_tab");
        if (null == tab) {
            tab = (String) getFormCustomParam("cache_tab");
        }
        // tab is null when neither the cache nor the form parameter has it, and this call would
        // then throw. A template is built only when entered from the dimension set or the
        // my-interest tab.
        if (tab.equalsIgnoreCase("tab_dimset") || tab.equalsIgnoreCase("tab_myinterest")) {

            Long dataSetId = getDataSetId();
            templateModel = createTemplateModel(dataSetId, isNeedShowTips, isCheck, noCheckMemberValue);
        }
        // When no template was built, only openFloatDesigner still sends a message, using the
        // model passed in the show parameters. Every path from here returns false.
        if (null == templateModel) {

            if (operationKey.equals("openFloatDesigner")) {
                List<Object> params = new ArrayList<>();
                //把树节点ID传过去，用于判断哪棵树的节点触发该事件
                params.add(this.getCurNodeId());
                //触发来源的operator key
                params.add(operationKey);
                //浮动模型数据是不需要校验的，直接从参数中获取参数
                ITemplateModel templateModelFromShowParam = getTemplateModelFromShowParam();
                if (null == templateModelFromShowParam) {
                    this.getView().showTipNotification(ResManager.loadKDString("构建模板失败，请检查设计区设置。",
                            "ReportQueryDesigner_21", "epm-eb-formplugin", new Object[0]));
                    return false;
                }
                //模板数据
                params.add(TemplateModelJSONUtil.toJSONString(templateModelFromShowParam));
                //维度维值数据
                params.add(SerializationUtils.toJsonString(this.getPointEntry()));
                //构建模板的方式
                CommandParam commandParam = new CommandParam("eb_rptquerydesigner", "eb_reportqueryprocess", "dimdesigner");
                commandParam.setParam(params);
                sendMsg(this.getView(), commandParam);
            }

            return false;
        }

        List<Object> params = new ArrayList<>();
        //把树节点ID传过去，用于判断哪棵树的节点触发该事件
        params.add(this.getCurNodeId());
        //触发来源的operator key
        String isDatasetChange = getCache("isDatasetChange");
        // A dataset change overrides the operation key once, and the flag is removed so later
        // sends use the real key.
        if ("true".equals(isDatasetChange)) {
            params.add("datasetChange");
            //重置缓存标志位
            removeCache("isDatasetChange");
        } else {
            params.add(operationKey);
        }
        //模板数据
        params.add(TemplateModelJSONUtil.toJSONString(templateModel));
        //维度维值数据
        params.add(SerializationUtils.toJsonString(this.getPointEntry()));
        //目标单位查询报表，把触发的值传递到回调事件
        if (this.isFromTargetCusReport()) {
            params.add(this.getCache("needLockDim"));
        }
        //构建模板的方式
        CommandParam commandParam = new CommandParam("eb_rptquerydesigner", "eb_reportqueryprocess", "dimdesigner");
        commandParam.setParam(params);
        sendMsg(this.getView(), commandParam);
        return true;
    }

    /**
     * 判断当前节点的报表是否是分享报表
     *
     * @return true-当前节点是分享报表；false-当前节点不是分享报表
     */
    private boolean isFromShare() {
        QFilter qFilter1 = new QFilter("receiver", "=", ReportQueryHelper.getUserId());
        QFilter qFilter2 = new QFilter("sharestatus", "=", "A");
        QFilter qFilter3 = new QFilter("modelid", "=", this.getModelId());

        String curTreeNodId = this.getCurNodeId();
        TreeNode root = this.getCacheTreeNode();

        if (root == null) {
            return false;
        }
        // The node is looked up by the current node id in the tree cached in the form parameters.
        // A missing tree, node or node data means not shared.
        TreeNode curNode = root.getTreeNode(curTreeNodId, 10);
        if (curNode == null) {
            return false;
        }
        Map<?, ?> dataMap = (Map) curNode.getData();
        if (dataMap == null) {
            return false;
        }
        QFilter qFilter4 = new QFilter("number", "=", dataMap.get("number"));

        // Shared means an active share (status A) to the current user, in this model, whose number
        // matches the node's.
        QFilter qfilter = qFilter1.and(qFilter2).and(qFilter3).and(qFilter4);
        return QueryServiceHelper.exists("eb_reportshare", qfilter.toArray());
    }


    private TreeNode getCacheTreeNode() {
        Object formCustomParam = this.getFormCustomParam("cache_tree_node");
        if (formCustomParam != null) {
            return SerializationUtils.fromJsonString(formCustomParam.toString(), TreeNode.class);
        }
        return null;
    }

    private String getReportQueryId() {
        return (String) this.getFormCustomParam("reportqueryid");
    }

    private String getCurNodeId() {
        return (String) this.getFormCustomParam("cur_node_id");
    }

    /**
     * 创建模板模型
     *
     * @param dataSetId
     * @return
     */
    private ITemplateModel createTemplateModel(Long dataSetId,
                                               Boolean isNeedShowTips, Boolean isCheck, Boolean noCheckMemberValue) {
        Long modelId = this.getModelId();
        Long bizModelId = this.getModelCacheHelper().getBusModelByDataSet(dataSetId);
        ITemplateModel templateModel = newTemplateModel(dataSetId, null);
        List<Map<String, String>> page = new ArrayList<>(16);
        List<Map<String, String>> row = new ArrayList<>(16);
        List<Map<String, String>> rank = new ArrayList<>(16);
        templateModel.getViewpointmembentry().clear();
        templateModel.getPagemembentry().clear();
        templateModel.getAreaRangeEntry().getRowdimensions().clear();
        templateModel.getAreaRangeEntry().getColdimensions().clear();

        // 是否具有货币维
        boolean hasCurrency = false;
        Map<String, Map<String, String>> allDimMap = this.getPointEntry();
        List<Map<String, String>> valueList = new ArrayList<>(allDimMap.values());

        Map<String, String> metricDimMap = null;
        List<String> curRowTabKeys = getRowColPartTabKeys(true);
        List<String> curColTabKeys = getRowColPartTabKeys(false);
        for (Map<String, String> map : valueList) {

            // The last dimension whose sign starts with ebf7_metric is kept as the metric
            // dimension for fillDimInfo.
            if (map.get("sign") != null && ((String) map.get("sign")).startsWith("ebf7_metric")) {
                metricDimMap = map;
            }
            //获取页面维度数据。页面维度判空不需要加行列维度那样的序号后缀。
            if ("pagedimpanel1".equals(map.get("panel"))) {
                String value = this.getCache(map.get("sign"));
                // The rule is (shown or hide="1") and empty, or else the cached value is exactly
                // "{}". The "{}" case does not check the hide flag, and the whole test is skipped
                // when noCheckMemberValue is true.
                if (((!map.containsKey("hide") || map.get("hide").equalsIgnoreCase("1"))
                        && (value == null || StringUtils.isEmpty(value)) || "{}".equals(value))
                        && noCheckMemberValue == false) {

                    //提示信息
                    Dimension dimension = modelCacheHelper.getDimension(map.get("number"));
                    String dimName = (dimension != null) ? dimension.getName() : "";
                    String tipInfo = ResManager.loadResFormat("请选择页面维度[%1]成员。", "ReportQueryDesigner_4", "epm-eb-formplugin", new Object[]{
                            dimName
                    });
                    this.showViewMsg(tipInfo, isNeedShowTips);
                    // Without isCheck the tip is only shown and the page dimension is still added,
                    // so building continues with the empty member.
                    if (isCheck) {
                        return null;
                    }

                }
                page.add(map);
            } else {
                //定义提示信息
                String tipInfo;
                String partIndex;
                //判断列维度数据是否存在值
                if ("coldimpanel1".equals(map.get("panel"))) {
                    int i = 0;
                    for (String partKey : curColTabKeys) {
                        i++;
                        String partF7Key = map.get("sign") + "_" + partKey;
                        String value = this.getCache(partF7Key);
                        // The cache is read and parsed a second time here. An empty JSON array
                        // counts as missing, the same as null or empty text.
                        if ((value == null || StringUtils.isEmpty(value) ||
                                ((List) SerializationUtils.fromJsonString(this.getCache(partF7Key), List.class)).size() == 0) &&
                                noCheckMemberValue == false) {

                            //列区分区序号后缀
                            partIndex = curColTabKeys.size() == 1 ? "" : String.valueOf(i);
                            tipInfo = ResManager.loadResFormat("请选择[列区%1]的[%2]成员。", "ReportQueryDesigner_5", "epm-eb-formplugin", new Object[]{
                                    partIndex, map.get("name")
                            });
                            //显示提示
                            this.showViewMsg(tipInfo, isNeedShowTips);
                            if (isCheck) {
                                return null;
                            }
                        }
                    }
                    rank.add(map);
                } else if ("rowdimpanel1".equals(map.get("panel"))) {
                    int i = 0;
                    for (String partKey : curRowTabKeys) {
                        i++;
                        String partF7Key = map.get("sign") + "_" + partKey;
                        String value = this.getCache(partF7Key);
                        if ((value == null || StringUtils.isEmpty(value) ||
                                ((List) SerializationUtils.fromJsonString(this.getCache(partF7Key), List.class)).size() == 0) &&
                                noCheckMemberValue == false) {
                            //定义行区获取序号后缀
                            partIndex = curRowTabKeys.size() == 1 ? "" : String.valueOf(i);
                            tipInfo = ResManager.loadResFormat("请选择[行区%1]的[%2]成员。", "ReportQueryDesigner_6", "epm-eb-formplugin", new Object[]{
                                    partIndex, map.get("name")
                            });
                            //显示提示信息
                            this.showViewMsg(tipInfo, isNeedShowTips);
                            if (isCheck) {
                                return null;
                            }
                        }
                    }
                    row.add(map);
                }
            }

            // Every entry is checked for currency here, whichever panel it belongs to.
            if (map.get("number").equals(SysDimensionEnum.Currency.getNumber())) {
                hasCurrency = true;
            }
        }

        // A row area holding only the metric dimension counts as empty. At least one non-metric
        // row dimension is needed.
        if (row.size() < 1 ||
                row.size() == 1 && "ebf7_metric_row".equals(row.get(0).get("sign"))) {
            this.showViewMsg(ResManager.loadKDString("请设置至少一个非度量维度作为行维度。",
                    "ReportQueryDesigner_7", "epm-eb-formplugin", new Object[0]), isNeedShowTips);
            if (isCheck) {
                return null;
            }
        }

        // The column area follows the same rule: the metric dimension alone is not enough.
        if (rank.size() < 1 ||
                rank.size() == 1 && "ebf7_metric_col".equals(rank.get(0).get("sign"))) {
            this.showViewMsg(ResManager.loadKDString("请设置至少一个非度量维度作为列维度。",
                    "ReportQueryDesigner_8", "epm-eb-formplugin", new Object[0]), isNeedShowTips);
            if (isCheck) {
                return null;
            }
        }

        for (Map<String, String> entry : page) {
            IPageDimensionEntry dimensionEntry = new DefaultPageDimensionEntry();
            dimensionEntry.setDimension(
                    new DefaultDimension(Long.valueOf(entry.get("id") + ""), entry.get("name"), entry.get("number"), Integer.valueOf(entry.get("seq"))));
            String cacheValue = this.getCache(entry.get("sign"));
            // A page dimension with no cached member is left out of the template, even though the
            // empty check above may have let it through.
            if (cacheValue == null) {

                continue;
            }

            Map<String, Object> valueDy = (Map) SerializationUtils.fromJsonString(cacheValue, Map.class);
            String memName = (String) valueDy.get("name");
            Long memId = IDUtils.toLong(valueDy.get("id"));
            // The returned value is not used.
            this.getModelCacheHelper().getViewGroupByBusModelAndDimNumber(bizModelId, dimensionEntry.getDimension().getNumber());
            long dimViewId = getDimViewId(entry.get("sign"), entry.get("number"), dataSetId);

            Set<Long> hasPermMemberIds = null;
            hasPermMemberIds = DimMembPermHelper.getReadPermMembIds(entry.get("number"), modelId, bizModelId, dimViewId, true);
            // A null permission set means no restriction. The member is rejected only when
            // checking is on and the set excludes it.
            if (hasPermMemberIds != null && !hasPermMemberIds.contains(memId) && isCheck == true) {
                this.getView().showErrorNotification(ResManager.loadResFormat("当前用户没有“%1”维度“%2”的成员读取权限。", "ReportQueryDesigner_9", "epm-eb-formplugin", new Object[]{
                        entry.get("name"),
                        memName
                }));
                return null;
            }
            dimensionEntry.addOneMember(
                    new DefaultDimMember(IDUtils.toLong(valueDy.get("id")), valueDy.get("name") + "",
                            valueDy.get("number") + "", RangeEnum.ONLY.getIndex()));
            templateModel.addPagemembentry(dimensionEntry);
            setDimensionViews(templateModel, entry.get("entity"), entry.get("number"), dimViewId);
        }

        // 1.度量位置
        IAreaRangeEntry dimensionEntry = templateModel.getAreaRangeEntry();
        Boolean isInRow = getMetricPosition();
        dimensionEntry.setMetricInRow(isInRow);
        // 维度属性
        Map<Long, List<PropertyObj>> dimPropertys = TemplateModelHelper.getDimensionPropertys(templateModel.getModelId(), row, rank);
        for (Map<String, String> entry : row) {
            DefaultDimension dimEntity = new DefaultDimension(Long.valueOf(entry.get("id") + ""),
                    entry.get("name"), entry.get("number"), Integer.valueOf(entry.get("seq")));
            dimensionEntry.addRowdimension(dimEntity);
            // The dimension view key is number + "_r" + index counting from 0, while the tips
            // above count partitions from 1.
            for (int i = 0; i < curRowTabKeys.size(); i++) {
                setDimensionViews(templateModel, entry.get("entity"), entry.get("number") +
                        "_" + "r" + i, getDimViewId(getCurPartF7Key(entry.get("sign"), curRowTabKeys.get(i)), entry.get("number"), dataSetId));

            }
        }
        for (Map<String, String> entry : rank) {
            DefaultDimension dimEntity = new DefaultDimension(Long.valueOf(entry.get("id") + ""),
                    entry.get("name"), entry.get("number"), Integer.valueOf(entry.get("seq")));
            dimensionEntry.addColdimension(dimEntity);
            // Column views are keyed number + "_c" + index counting from 0, matching the order of
            // curColTabKeys.
            for (int i = 0; i < curColTabKeys.size(); i++) {
                setDimensionViews(templateModel, entry.get("entity"), entry.get("number") +
                        "_" + "c" + i, getDimViewId(getCurPartF7Key(entry.get("sign"), curColTabKeys.get(i)), entry.get("number"), dataSetId));

            }
        }
        IPartitionSetting partitionSetting = new DefaultPartitionSetting();
        templateModel.setPartitionSetting(partitionSetting);
// 2.分区设置
        String fg = "A1";
        String tf = "0";
        String tfc = "10";
        // The fixed first cell is A1, with a time offset of 0 and 10.
        PartitionInfo partitionInfo = new PartitionInfo(fg, null);
        partitionInfo.setTimeOffset(new TimeOffset(Integer.parseInt(tf), Integer.parseInt(tfc)));
        // 实际数据区维度
        String actdata = getCache("actdata");
        if (actdata != null) {
            // The actual-data partition comes from the "actdata" cache. A value starting with
            // neither prefix leaves the partition's row/column flag and number at their defaults.
            if (actdata.startsWith("partition.row")) {
                partitionInfo.setActualDataInRow(true);
                // The suffix after "partition.row." must parse as an int; any other text throws
                // NumberFormatException. For example "partition.row.2" gives partition number 2.
                int intStr = Integer.parseInt(actdata.substring("partition.row.".length()));
                partitionInfo.setActualDataPartitionNumber(intStr);
            } else if (actdata.startsWith("partition.rank")) {
                partitionInfo.setActualDataInRow(false);
                int intStr = Integer.parseInt(actdata.substring("partition.rank.".length()));
                partitionInfo.setActualDataPartitionNumber(intStr);
            }

        }
        partitionSetting.setPartitionInfo(partitionInfo);
// 3.表头设置
        IHeaderAreaSetting headerAreaSetting = new DefaultHeaderAreaSetting();
        HeaderAreaInfo headerAreaInfo = new HeaderAreaInfo();
        Map<String, Object> headerTable = new HashMap<>(16);
        headerAreaSetting.setHeaderTable(headerTable);
        headerAreaSetting.setHeaderAreaInfo(headerAreaInfo);
        templateModel.setHeadAreaSetting(headerAreaSetting);

        // 4.组织区域维度
        // 列维度
        boolean column = fillDimInfo(partitionSetting, "coldimpanel1", rank, metricDimMap, dimPropertys, modelId, bizModelId, isCheck);
        // 行
        boolean row1 = fillDimInfo(partitionSetting, "rowdimpanel1", row, metricDimMap, dimPropertys, modelId, bizModelId, isCheck);

        // Either area failing in fillDimInfo stops the build. Its own return value decides this,
        // whatever isCheck is.
        if (column || row1)
            return null;

        // The hidden entries are cleared first so repeated builds do not add the same hidden
        // dimensions twice.
        templateModel.getHidedimentry().clear();
        // 5.情景、过程维度以及未使用的货币维度放在隐藏区
        for (IDimension d : allDims) {
            // Scenario and process always go to the hidden area. Currency goes there only when no
            // area uses it, and it takes its default member.
            if (d.getNumber().equals(SysDimensionEnum.Scenario.getNumber()) ||
                    d.getNumber().equals(SysDimensionEnum.Process.getNumber()) ||
                    (!hasCurrency && d.getNumber().equals(SysDimensionEnum.Currency.getNumber()))) {
                IViewPointDimensionEntry dimEntry = new DefaultViewPointDimensionEntry();
                dimEntry.setDimension(new DefaultDimension(d.getId(), d.getName(), d.getNumber(), d.getDSeq()));
                dimEntry.setMember(new DefaultDimMember(null, null, getDefaultDimMember(d.getNumber()), 0));
                templateModel.addHidedimentry(dimEntry);
            }
        }

        return templateModel;
    }

    /**
     * 设置并缓存当前模型的所有维度
     */
    private void setAllDims(Boolean forceRefresh) {
        // A model id of 0 means no model is loaded, so the dimensions are neither built nor
        // cached.
        if (getModelId() == 0) {
            return;
        }
        // The dimensions are rebuilt from the model cache when a refresh is forced or nothing is
        // cached yet. Otherwise they come from the cached serialized bytes.
        if (forceRefresh || getCache("cache_alldims") == null) {
            List<Dimension> dims = getModelCacheHelper().getDimensionList();
            allDims = new ArrayList<>(16);
            dims.forEach(d -> {
                IDimension dim = new DefaultDimension();
                dim.setId(d.getId());
                dim.setNumber(d.getNumber());
                dim.setName(d.getName());
                dim.setDSeq(d.getSeq());
                dim.setMemberModel(d.getMemberModel());
                dim.setFieldMapped(d.getFieldMapped());
                allDims.add(dim);
            });
        } else {
            allDims = (List<IDimension>) ObjectSerialUtil.deSerializedBytes(getCache("cache_alldims"));
        }

        // Both branches write the list back to the cache, so the cache matches allDims.
        setCache("cache_alldims", ObjectSerialUtil.toByteSerialized(allDims));
    }

}
