package kd.epm.eb.formplugin.report.designer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.BaseEditElement;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模型报表设计器
 *
 */
public class ReportQueryDesigner extends AbstractFormPlugin implements CommonMethod,
        DynamicPage, SubPage, IReportQueryDesigner, BeforeF7SelectListener, ReportQueryDesignerConstant, TabCloseListener {


    /**
     * Copies every page-cache entry whose key ends in "viewId" up to the parent view's cache, so
     * the parent can see the per-control view ids. Nothing happens if there are no such keys or no
     * parent.
     */
    private void cacheViewId() {
        Map<String, String> cacheMap = new HashMap(16);
        Map<String, String> all = this.getPageCache().getAll();
        all.forEach((k, v) -> {
            if (k.endsWith("viewId")) {
                cacheMap.put(k, v);
            }
        });
        IFormView parentView = null;
        if (cacheMap.size() > 0 && (parentView = this.getView().getParentView()) != null) {
            parentView.getPageCache().put(cacheMap);
        }


    }


    /**
     * Removes page-cache keys matched by prefix, suffix or both. If both are empty, nothing is
     * removed.
     */
    protected void clearCache(String start, String end) {
        Set<String> set = this.getPageCache().getAll().keySet();
        List<String> list = null;
        if (StringUtils.isNotEmpty(start) && StringUtils.isNotEmpty(end)) {
            list = set.stream().filter(e -> e.startsWith(start) && e.endsWith(end)).collect(Collectors.toList());
        } else if (StringUtils.isNotEmpty(start)) {
            list = set.stream().filter(e -> e.startsWith(start)).collect(Collectors.toList());
        } else if (StringUtils.isNotEmpty(end)) {
            list = set.stream().filter(e -> e.endsWith(end)).collect(Collectors.toList());
        }
        if (list != null && list.size() > 0) {
            this.getPageCache().batchRemove(list);
        }
    }

    /**
     * Appends a comma after every value except the one at index size - 1. Example: a, b, c at
     * indexes 0 to 2 gives "a,b,c".
     */
    private void buildMultiSelectF7ReturnValue(StringBuilder stringBuilder, String addValue, int size, int index) {
        if (index == size - 1) {
            stringBuilder.append(addValue);
        } else {
            stringBuilder.append(addValue).append(",");
        }
    }

    /**
     * 根据返回属性Map重新构建List<Map<String,String>>>
     *
     * @param list            List
     * @param curNumberCtrlId 维度控件ID
     * @param pViewId         视图ID
     * @return List
     */
    private List<Map<String, String>> getMultiSelectF7ReturnValue(List<Map<String, String>> list, String curNumberCtrlId, Long pViewId) {
        List<Map<String, String>> listNew = new ArrayList(16);
        String number = this.getDimNumByCtrlKey(curNumberCtrlId);

        if (StringUtils.isEmpty(number)) {
            return listNew;
        }

        for (Map<String, String> tempMap : list) {
            Member member = ModelCacheServiceHelper.getMember(getModelCacheHelper().getModelobj(), number, pViewId, tempMap.get("number"));

            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.put("id", member.getId().toString());
            memberMap.put("scope", tempMap.get("scope"));
            memberMap.put("number", member.getNumber());
            memberMap.put("name", member.getName());
            memberMap.put("pid", member.getParentId().toString());

            listNew.add(memberMap);
        }

        return listNew;

    }

    /**
     * Returns 0 when no view id is cached for the control. A non-numeric cached value throws
     * NumberFormatException.
     */
    private long getMulSelViewId(String curNumberCtrlId) {
        long pViewId = 0;
        String sPViewId = this.getCache(curNumberCtrlId + "viewId");
        if (!StringUtils.isEmpty(sPViewId)) {
            pViewId = Long.parseLong(sPViewId);
        }
        return pViewId;
    }


    /**
     * 获取F7控件key
     *
     * @param e BeforeF7SelectEvent
     * @return key
     */
    protected String getBeforeF7Key(BeforeF7SelectEvent e) {
        return e.getProperty().getName();
    }

    /**
     * 维度选择控件的过滤
     *
     * @param e BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = getBeforeF7Key(e);

        String dimNumber = getDimNumByCtrlKey(key);
        if (StringUtils.isNotEmpty(dimNumber)) {

            Long modelId = getModelId();
            // Opens a single-select member F7. Its filters apply only to controls bound to a
            // dimension; "dataset" and other F7s only get the list filters below.
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());

            Long dataSetId = getDataSetId();
            f7Param.setDatasetId(dataSetId);
            //业务模型
            Long biz = ReportQueryHelper.getDataModelByDataSetId(dataSetId);
            f7Param.setBusModelId(biz);

            Long viewId = getDimViewId(key, dimNumber, dataSetId);
            f7Param.setViewId(viewId);

            //目标主体设计 生成目标报表 里的控件视图 不创建
            f7Param.setEnableView(!isFromTargetCusReport());

            List<QFilter> qFilterList = new ArrayList(10);
            // Offset entities are excluded from the Entity dimension.
            if ("Entity".equals(dimNumber)) {/*主体维度不显示抵销实体*/
                qFilterList.add(new QFilter("isoffsetentry", "=", Boolean.valueOf(false)));
            }

            String cache = getCache(key);
            // 重新打开需要显示的数据
            if (StringUtils.isNotEmpty(cache)) {
                // A cached value from an earlier selection is shown preselected when the F7 is
                // reopened.
                Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(cache, Map.class);
                f7Param.setSelectIds(Collections.singleton(IDUtils.toLong(map.get("id"))));
            }

            addTargetDataFilter(dimNumber, qFilterList);

            f7Param.addCustomFilter(qFilterList);

            f7Param.setHideDecompose(false);

            NewF7Utils.openF7(e, f7Param, new CloseCallBack(this, key));
        }

        //for dataset
        setListShowFilter(e);
        if ("dataset".equals(key)) {
            e.getCustomQFilters().add(new QFilter("model", "=", getModelId()));
        }

    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        return getDimNumByCtrlKey(controlKey);
    }

    private void setListShowFilter(BeforeF7SelectEvent e) {
        // Applies only when a custom dimension filter is cached. It limits the list to the cached
        // numbers for the first entity whose key matches the F7's dimension number, ignoring case.
        if (StringUtils.isEmpty(this.getCache("customdimfielter"))) {
            return;
        }
        String f7Kkey = e.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        // Assumes "allPoint" is cached whenever "customdimfielter" is; otherwise allMap is null
        // and this throws.
        Map<String, Map<String, String>> allMap = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(this.getCache("allPoint"),
                Map.class);

        Map<String, List<String>> customMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(this.getCache("customdimfielter"),
                Map.class);

        if (allMap.containsKey(f7Kkey)) {
            String f7Entity = allMap.get(f7Kkey).get("number");

            for (Map.Entry<String, List<String>> entity : customMap.entrySet()) {
                if (entity.getKey().equalsIgnoreCase(f7Entity)) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in",
                            entity.getValue()));
                    break;
                }
            }
        }

    }

    /**
     * 批量维度成员选择
     *
     * @param evt 事件
     */
    private void doDimMulSelectClick(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        String number = this.getDimNumByCtrlKey(key);
        if (StringUtils.isEmpty(number)) {
            return;
        }
        Long modelId = this.getModelId();
        Long dataSetId = getDataSetId();
        Long bizModel = this.getModelCacheHelper().getBusModelByDataSet(dataSetId);


        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        addTargetDataFilter(number, qFilters);

        // Multi-select values are cached per row/col tab, so the sign and view id use the key plus
        // the current tab key.
        String curRowColTabKey = getCurRowColTabKey(key.contains("row"));
        String cacheCurTabF7Key = key + "_" + curRowColTabKey;
        long viewId = getDimViewId(cacheCurTabF7Key, number, dataSetId);
        // 重新打开时，如果前端删除了成员，但是cache中仍然有缓存，则点击重新打开会显示一直被删除的数据，需要清除cache
        String value = this.getModel().getDataEntity().getString(key);
        if (StringUtils.isEmpty(value)) {
            this.getView().getPageCache().remove(cacheCurTabF7Key);
        }

        RangeF7Param param = new RangeF7Param();
        param.setBizModelId(bizModel);
        param.setDatasetId(dataSetId);
        param.setCloseCallBack(new CloseCallBack(this, key));
        param.setqFilters(qFilters);

        param.setSign(cacheCurTabF7Key);

        //目标主体设计 生成目标报表 里的控件视图 不创建
        param.setEnableView(!isFromTargetCusReport());

        param.setNeedPermCheck(true);

        param.setQueryDecompose(true);

        CustomF7utils.openCustomF7Range(modelId, number, viewId, this.getView(), param);
    }

    private void addTargetDataFilter(String number, List<QFilter> qFilters) {
        // 目标主体报表
        if (isFromTargetCusReport()) {
            String tarCacheKey = "cache_tar_" + number;
            String tarCache = getCache(tarCacheKey);
            if (StringUtils.isNotEmpty(tarCache)) {
                List<String> longNumbers = (List<String>) SerializationUtils.fromJsonString(tarCache, List.class);
                if (CollectionUtils.isNotEmpty(longNumbers)) {
                    QFilter qFilter = new QFilter("longnumber", "like", longNumbers.get(0) + "%");
                    if (longNumbers.size() > 1) {
                        for (int i = 1; i < longNumbers.size(); i++) {
                            qFilter.or(new QFilter("longnumber", "like", longNumbers.get(i) + "%"));
                        }
                    }
                    qFilters.add(qFilter);
                }
            }
        }
    }

    /**
     * 获取当前维度视图
     *
     * @param sign      key
     * @param dimNumber 维度编码
     * @param dataSetId 数据集ID
     * @return 视图ID
     */
    protected long getDimViewId(String sign, String dimNumber, long dataSetId) {
        //目标主体报表
        if (isFromTargetCusReport()) {
            String targetDimView = getPageCache().get("targetDimView");
            if (targetDimView != null) {
                Map<String, Long> targetView = (Map<String, Long>) SerializationUtils.fromJsonString(targetDimView, Map.class);
                Dimension dimension = getModelCacheHelper().getDimension(dimNumber);
                if (dimension != null && targetView.containsKey(dimension.getId() + "")) {
                    return targetView.get(dimension.getId() + "");
                }
            }
        }


        long viewId = 0L;
        if (sign != null && getPageCache().get(sign + "viewId") != null) {
            viewId = Long.parseLong(this.getPageCache().get(sign + "viewId"));
        }
        //获得视图
        if (viewId == 0L) {
            Map<String, Long> viewGroupViewsByDataSet = getModelCacheHelper().getViewsByDataSet(dataSetId);
            if (viewGroupViewsByDataSet.containsKey(dimNumber)) {
                viewId = viewGroupViewsByDataSet.get(dimNumber);
            }
        }
        return viewId;
    }

    /**
     * 处理拖拽事件
     *
     * @param e 自定义事件
     */
    private void doDropEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();

        // msg[0] is the drop target, a panel key or an F7 control key. msg[1] is the dragged
        // dimension control key. Fewer than two parts throws ArrayIndexOutOfBoundsException.
        String[] msg = translateMessage(eventArgs);//一个是目标框 一个是拖的维度
        String target = msg[0];
        String source = msg[1];

        if (ReportQueryHelper.checkControlKey(source)) {

            interChange(target, source);
            this.getModel().getDataEntity();

            //更新所有维点位值
            bindCtrlMapping();

            // The "drop" flag stays set only while initPageData and the OK click run, so code
            // reading the page cache in between can tell a drag from a normal open.
            getPageCache().put("drop", "1");
            this.initPageData();
            click(new ClickEvent(this.getControl("btn_ok")));

            getPageCache().remove("drop");

        }
    }

    /**
     * 切换数据
     *
     * @param target 目标面板或目标维度控件
     * @param source 被拖动的维度控件
     */
    private void interChange(String target, String source) {
        String sourcePanel = "";
        Map<String, Map<String, String>> dimMap = getPointEntry();

        if (dimMap.containsKey(source)) {
            sourcePanel = dimMap.get(source).get("panel");
        }
        long dataSetId = getDataSetId();
        // 目标为维度控件时取其所在面板
        boolean targetIsF7Control = target.startsWith("ebf7");
        String targetControl = targetIsF7Control ? target : null;
        // When the drop target is a control, the target is swapped for that control's panel.
        // targetControl is kept so the dragged control can be inserted just before it.
        target = targetIsF7Control ? dimMap.get(target).get("panel") : target;

        // 目标布局是否为空
        if (!StringUtils.isEmpty(sourcePanel) && !StringUtils.isEmpty(target)) {

            String sourceOwner = getParentPanel(source);

            // Same panel: only the order changes. With no target control, put on an existing key
            // keeps the LinkedHashMap order, so the entry does not move.
            if (sourcePanel.equals(target)) {
                // 同一面板内拖动，仅调整顺序
                // 获取原有F7键值内容
                Map<String, String> sourceF7Key = dimMap.get(source);
                Map<String, Map<String, String>> newDimMap = new LinkedHashMap(16);
                if (targetControl == null) {
                    dimMap.put(source, sourceF7Key);
                } else {
                    // Rebuilds the map in order, inserting source just before targetControl and
                    // skipping its old slot. If targetControl is not in the map, source drops out
                    // of it entirely.
                    dimMap.forEach((dim, dimInfo) -> {
                        if (targetControl.equals(dim)) {
                            newDimMap.put(source, sourceF7Key);
                        }
                        if (!dim.equals(source)) {
                            newDimMap.put(dim, dimInfo);
                        }

                    });
                    dimMap.clear();
                    dimMap.putAll(newDimMap);
                }
            } else {

                /**
                 * 控件移动到<br>
                 * 1、页面中<br>
                 * 2、行中<br>
                 * 3、列中*/
                if ("pagedimpanel1".equals(target)) {
                    /* 交换到页面上，考虑更新
                     * 1、原有key上的值
                     * 2、rowPart、colPart的dimViewId值*/
                    String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(source);
                    // 布局后更新的字段
                    String f7Key = baseF7Key + "_page";

                    // 维度mapping更新逻辑
                    updataDimMap(f7Key, source, target, dimMap, targetControl);

                    // 缓存当前缓存key
                    String sourceCacheF7Key = source + "_" + getCurRowColTabKey("rowdimpanel1".equals(sourcePanel));
                    // Row/col selections are cached per tab under source + "_" + tabKey. Only the
                    // tab currently shown is read here.
                    String dimIdStr = getCache(sourceCacheF7Key);
                    if (!StringUtils.isEmpty(dimIdStr)) {
                        // 拖动到page的控件，都是单次过滤字段，且内容被缓存
                        long sourceDimViewId = getDimViewId(sourceCacheF7Key, getDimNumByCtrlKey(f7Key), dataSetId);

                        List<Map<String, String>> curDimMap = (List<Map<String, String>>) SerializationUtils.fromJsonString(dimIdStr,
                                List.class);
                        // 只缓存第1个缓存的值
                        if (curDimMap.size() > 0) {
                            setCache(f7Key, SerializationUtils.toJsonString(curDimMap.get(0)));
                            cacheCurPartDimViewId(f7Key, sourceDimViewId);
                        }
                    }

                    // 移动完成后更新行、列 表单控件
                    updateRowColPartAfterMoveOut(source);


                } else if ("pagedimpanel".equals(sourceOwner)
                        && ("rowdimpanel1".equals(target) || "coldimpanel1".equals(target))) {
                    // ================================移动到row/col===========================
                    /* 从page移动到了row/col， 虽然rowPart和colPart有多个，但是从page的角度看，只有一个字段
                     * 1、更新key的值
                     * 2、页面上所有的rowPart、colPart动态更新*/

                    String suffix = "rowdimpanel1".equals(target) ? "row" : "col";
                    String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(source);
                    // 布局后更新的字段
                    String f7Key = baseF7Key + "_" + suffix;

                    // 维度mapping更新逻辑
                    updataDimMap(f7Key, source, target, dimMap, targetControl);

                    if (getCache(source) != null) {
                        Map<String, String> curDimMap = (Map<String, String>) SerializationUtils.fromJsonString(getCache(source),
                                Map.class);
                        if (curDimMap != null) {
                            long dimViewId = getDimViewId(source, getDimNumByCtrlKey(f7Key), dataSetId);

                            List<Map<String, String>> list = new ArrayList<>(10);
                            list.add(curDimMap);
                            List<String> tabKeys = getRowColPartTabKeys("rowdimpanel1".equals(target));
                            for (String tabKey : tabKeys) {
                                String cutPartF7Key = getCurPartF7Key(f7Key, tabKey);

                                setCache(cutPartF7Key, SerializationUtils.toJsonString(list));
                                cacheCurPartDimViewId(cutPartF7Key, dimViewId);
                            }
                        }

                    }
                    //交换后需要把PAGE区的缓存删除。
                    clearCache(source);
                    clearCurPartDimViewId(source);

                    // 移动完成后更新行、列 表单控件
                    updateRowColPartAfterMoveIn(f7Key);

                } else if ("rowdimpanel".equals(sourceOwner) && "coldimpanel1".equals(target)
                        || "coldimpanel".equals(sourceOwner) && "rowdimpanel1".equals(target)) {
                    // =================row/col交换====================
                    String suffix = "rowdimpanel1".equals(target) ? "row" : "col";
                    String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(source);
                    // 布局后更新的字段
                    String f7Key = baseF7Key + "_" + suffix;
                    // 维度mapping更新逻辑
                    updataDimMap(f7Key, source, target, dimMap, targetControl);

                    // 以当前页签缓存的字段为准
                    String sourceCacheF7Key = getCurPartF7Key(source, getCurRowColTabKey("rowdimpanel".equals(sourceOwner)));
                    String dimsStr = getCache(sourceCacheF7Key);
                    if (!StringUtils.isEmpty(dimsStr)) {
                        List<String> tabKeys = getRowColPartTabKeys("rowdimpanel1".equals(target));
                        long sourceDimViewId = getDimViewId(sourceCacheF7Key, getDimNumByCtrlKey(f7Key), dataSetId);
                        for (String tabKey : tabKeys) {
                            String cutPartF7Key = getCurPartF7Key(f7Key, tabKey);
                            setCache(cutPartF7Key, dimsStr);
                            cacheCurPartDimViewId(cutPartF7Key, sourceDimViewId);
                        }
                    }
                    updateRowColPartAfterSwitch(f7Key, source);

                }
            }
        }
        // Both caches are rewritten on every path, even when nothing moved, so allPoint and the
        // base mapping always match dimMap.
        setAllDimCtrlCache(dimMap);
        setAllDimCache(dimMap);
    }

    /**
     * 设置 所有维度控件映射
     *
     * @param ctlsMap 控件key为键，维度信息为值
     */
    private void setAllDimCtrlCache(Map<String, Map<String, String>> ctlsMap) {
        getPageCache().put("allPoint", SerializationUtils.toJsonString(ctlsMap));
        setBaseF7Mapping(ctlsMap);
    }

    /**
     * 保存基础维度控件key与实际控件key的映射
     *
     * @param allDimMap 控件key为键，维度信息为值
     */
    private void setBaseF7Mapping(Map<String, Map<String, String>> allDimMap) {
        // The key is the control key prefix. If two controls share a prefix, the later one in
        // iteration order wins.
        Map<String, String> allDimCtrlMap = new LinkedHashMap<>(16);
        Set<String> f7CtrlSet = allDimMap.keySet();
        for (String f7Ctrl : f7CtrlSet) {
            String baseF7Key = ReportQueryHelper.getCtrlKeyPrefix(f7Ctrl);
            allDimCtrlMap.put(baseF7Key, f7Ctrl);
        }
        this.setCache("f7_basemapping_cache", SerializationUtils.toJsonString(allDimCtrlMap));
    }

    /**
     * Inserts the entry under the new key before removing the old one. The same inner map object
     * is reused under f7Key, so its panel and sign are updated in place.
     */
    private void updataDimMap(String f7Key, String sourceF7, String target, Map<String, Map<String, String>> dimMap,
                              String targetControl) {
        addDimMap(f7Key, sourceF7, target, dimMap, targetControl);
        dimMap.remove(sourceF7);
    }

    private void addDimMap(String f7Key, String sourceF7, String target, Map<String, Map<String, String>> dimMap,
                           String targetControl) {
        Map<String, String> map = dimMap.get(sourceF7);
        map.put("panel", target);
        map.put("sign", f7Key);

        if (targetControl == null) {
            dimMap.put(f7Key, map);
        } else {
            // 插入到目标控件之前
            Map<String, Map<String, String>> newDimMap = new LinkedHashMap(16);
            dimMap.forEach((dim, dimInfo) -> {
                if (targetControl.equals(dim)) {
                    newDimMap.put(f7Key, map);
                }
                newDimMap.put(dim, dimInfo);
            });
            dimMap.clear();
            dimMap.putAll(newDimMap);
        }
    }

    private String getParentPanel(String source) {
        String result = "";
        if (StringUtils.isEmpty(source)) {
            return result;
        }

        String suffix = ReportQueryHelper.getCtrlKeySuffix(source);
        if (suffix.equalsIgnoreCase("page")) {
            result = "pagedimpanel";
        } else if (suffix.equalsIgnoreCase("row")) {
            result = "rowdimpanel";
        } else if (suffix.equalsIgnoreCase("col")) {
            result = "coldimpanel";
        }
        return result;

    }

    private String[] translateMessage(String s) {
        // Drops the first and last character of the whole payload, then of each comma-separated
        // piece. Example: ["a","b"] becomes a and b. It assumes no value contains a comma; a
        // shorter payload throws StringIndexOutOfBoundsException.
        s = s.substring(1, s.length() - 1);
        String[] msg = s.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    /**
     * 加载数据集维度数据
     */
    protected void loadDatasetDimData() {
        Long modelId = getModelId();
        Long datasetId = getDataSetId();

        Map<String, List<DynamicObject>> dataSetDimDysMap = getDataSetDimDysMap(modelId, datasetId);
        initDefaultPanelDims(dataSetDimDysMap, modelId, datasetId);
    }

    /*加载行、列、页面维度面板*/
    private void loadDimPanelData() {
        Page page = new Page();

        buildUpdateAreaPanel(getPointEntry("row"), page, "rowdimpanel");
        buildUpdateAreaPanel(getPointEntry("col"), page, "coldimpanel");
        buildUpdateAreaPanel(getPointEntry("page"), page, "pagedimpanel");
        // The page is stored on the view before it is updated and made draggable.
        this.setPage(this.getView(), page);

        page.updatePage(this.getView());
        allDrag(this.getView(), page);

    }


    /**
     * 更新页面上拖动框区域布局
     *
     * @param pageDimList 维度数据
     * @param page        page
     * @param areaPanel   区域面板
     */
    public void buildUpdateAreaPanel(List<Map<String, String>> pageDimList, Page page, String areaPanel) {
        Area area = new Area(areaPanel);
        Style sl = getStyle();
        Element f7;
        for (Map<String, String> dimInfo : pageDimList) {
            if (dimInfo != null) {
                String number = dimInfo.get("number");

                Dimension dimension = this.getModelCacheHelper().getDimension(number);
                String name = dimension != null ? dimension.getName() : dimInfo.get("name");
                String sign = dimInfo.get("sign");
                // Page panels use a base edit element showing the name. Row and col panels use a
                // text element carrying the dimension number. When the dimension is not cached,
                // the name falls back to the stored name.
                if ("pagedimpanel".equals(areaPanel) || "listpagedimpanel".equals(areaPanel)) {
                    f7 = new BaseEditElement(name, sign, SysDimensionEnum.getMemberTreemodelByNumber(number));
                    ((BaseEditElement) f7).setDisplayProp("name");
                } else {
                    f7 = new TextEditElement(name, sign, SysDimensionEnum.getMemberTreemodelByNumber(number));
                    ((TextEditElement) f7).setNumber(number);
                }

                f7.addUserObject("memList", null);
                f7.addUserObject("id", dimInfo.get("id"));

                f7.setHeight(new LocaleString("45px"));
                f7.setStyle(sl);
                f7.setWidth(new LocaleString("220px"));
                f7.setFontSize(12);
                f7.setFieldTextAlign("left");
                f7.setLabelDirection("v");

                area.addElement(f7);
            }

        }
        page.addArea(area);

    }
}
