/*
 * Default methods that chart-configuration form plugins mix in to build chart axis and series
 * models, open the member-selector and range dialogs, and store what those dialogs return. Canvas
 * context (canvas, model, dataset, box) is read from the parent view's page cache. Range data
 * makes a round trip through the page cache under the key type + "_range": setRangeMemberData
 * writes it, and getDimMemberRange, buildHorRangeData and the first buildConfigModel read it back.
 * A dimension field holding more than one comma-separated dimension uses those cached range
 * models. A single dimension uses members taken from the cache key dimRange + postSelect.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.ChartValueModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasRememberHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 可视画布图表辅助类
 */
public interface AnalysisCanvasChartHelper {

    /**
     * Read from the parent view's page cache, not this view's, so these values are shared by the
     * canvas and every chart form it opens.
     */
    default String getCanvasId(IFormView formView) {
        return formView.getParentView().getPageCache().get("canvasId");
    }

    default String getModelId(IFormView formView) {
        return formView.getParentView().getPageCache().get("model");
    }

    default String getDatasetId(IFormView formView) {
        return formView.getParentView().getPageCache().get("dataset");
    }

    default String getBoxId(IFormView formView) {
        return formView.getParentView().getPageCache().get("usedBoxId");
    }

    /**
     * The branch depends on how many dimensions the dim field names: for example "org,account"
     * gives the range list [org, account], so horRange is taken from the cached range models; a
     * lone "org" builds explicit members through buildDimMember instead.
     */
    default void buildHorRangeData(IFormView view, IModelCacheHelper modelCacheHelper, String datasetId, String dim,
                                   String dimRange, String postSelect, JSONObject dimensionView, ChartModel chartModel) {
        String dimNumbers = view.getModel().getValue(dim).toString();
        List<String> dimensionRange = getDimensionRange(dimNumbers);
        if (dimensionRange.size() > 1) {
            // The cache key is built from dimRange, not dim, so it must match the type value that
            // setRangeMemberData was given when the range dialog closed.
            String serDimRange = view.getPageCache().get(dimRange + "_range");
            List<ChartValueModel> chartValueModels = JSONObject.parseArray(serDimRange, ChartValueModel.class);
            // Normalised through getDimensionString, so blank entries in the field value do not
            // reach the chart model.
            chartModel.setHorDim(getDimensionString(dimNumbers));
            chartModel.setHorRange(chartValueModels);
        } else {
            //横轴组件信息
            Pair<String, List<MemberModel>> horDimPair = buildDimMember(view, modelCacheHelper, datasetId,
                    dim, dimRange, postSelect, dimensionView);
            chartModel.setHorDim(horDimPair.getLeft());
            chartModel.setHorMems(horDimPair.getRight());
        }
    }

    /**
     * Works like buildHorRangeData but fills the series side of a ChartConfigModel, and also
     * attaches the dimension models and dimension views built for the given field.
     */
    default ChartConfigModel buildConfigModel(IFormView view, IModelCacheHelper modelCacheHelper, String datasetId,
                                              String dim, String dimRange, String postSelect, JSONObject dimensionView,
                                              String type, AnalysisCanvasEnum field) {
        String dimNumbers = view.getModel().getValue(dim).toString();
        List<String> dimensionRange = getDimensionRange(dimNumbers);
        //获取组件
        List<DimensionModel> dimModels = AnalysisCanvasPluginHelper.buildDimensionModel(view, modelCacheHelper, dimensionView, datasetId, field);
        //系列组件信息
        ChartConfigModel rightModel = new ChartConfigModel();
        rightModel.setType(type);
        // Uses the same rule as the horizontal axis: two or more dimensions take the cached range
        // models, and one dimension takes explicit members.
        if (dimensionRange.size() > 1) {
            String serDimRange = view.getPageCache().get(dimRange + "_range");
            List<ChartValueModel> chartValueModels = JSONObject.parseArray(serDimRange, ChartValueModel.class);
            rightModel.setSerDim(getDimensionString(dimNumbers));
            rightModel.setSerRange(chartValueModels);
        } else {
            Pair<String, List<MemberModel>> horDimPair = buildDimMember(view, modelCacheHelper, datasetId,
                    dim, dimRange, postSelect, dimensionView);
            rightModel.setSerDim(horDimPair.getLeft());
            rightModel.setSerMems(horDimPair.getRight());
        }
        rightModel.setDims(dimModels);
        rightModel.setDimensionViews(dimensionView);
        return rightModel;
    }

    /**
     * 构建组件成员
     */
    default Pair<String, List<MemberModel>> buildDimMember(IFormView view, IModelCacheHelper modelCacheHelper,
                                                           String datasetId,
                                                           String dim, String dimRange, String postSelect,
                                                           JSONObject dimensionView) {
        // The field value is normalised, so "org,,acct" becomes "org,acct"; in practice this path
        // runs for a single dimension, and the result is used as the key into dimensionView.
        String serialDim = getDimensionString(view.getModel().getValue(dim).toString());
        // The member list is cached under dimRange + postSelect, which is a different key from the
        // "_range" key used for multi-dimension ranges.
        String serDimRange = view.getPageCache().get(dimRange + postSelect);
        List<TextEditSelectItem> serDimRangeList = JSON.parseArray(serDimRange, TextEditSelectItem.class);
        // Looks up the view id for this dimension in the supplied dimension-view map, and passes
        // it to each member check below.
        Long viewId = IDUtils.toLong(dimensionView.getString(serialDim));
        List<MemberModel> serMembers = serDimRangeList.stream().map(s -> {
            // Each selected member is checked against the dataset, dimension and view before it is
            // turned into a MemberModel.
            AnalysisCanvasPluginHelper.checkDimension(modelCacheHelper, IDUtils.toLong(datasetId), serialDim, viewId,
                    s.getNumber());
            MemberModel memberModel = new MemberModel();
            memberModel.setNum(s.getNumber());
            // The scope is stored as text on the selection item; text that is not numeric throws
            // NumberFormatException and stops the whole build.
            memberModel.setScope(Integer.parseInt(s.getScope()));
            return memberModel;
        }).collect(Collectors.toList());
        return Pair.of(serialDim, serMembers);
    }

    /**
     * Overload for callers that already hold the series dimension and members; it never sets
     * serRange, so it only covers the explicit-member case.
     */
    default ChartConfigModel buildConfigModel(IFormView view, IModelCacheHelper modelCacheHelper, String datasetId,
                                              JSONObject dimensionView,
                                              String type, Pair<String, List<MemberModel>> serialPair, AnalysisCanvasEnum field) {
        String serialDim = serialPair.getLeft();
        List<MemberModel> serMembers = serialPair.getRight();
        //获取组件
        List<DimensionModel> dimModels = AnalysisCanvasPluginHelper.buildDimensionModel(view, modelCacheHelper, dimensionView, datasetId, field);
        //系列组件信息
        ChartConfigModel rightModel = new ChartConfigModel();
        rightModel.setType(type);
        rightModel.setSerDim(serialDim);
        rightModel.setSerMems(serMembers);
        rightModel.setDims(dimModels);
        rightModel.setDimensionViews(dimensionView);
        return rightModel;
    }

    /**
     * 打开成员选择器弹窗
     */
    default void openDropdownConfig(IFormPlugin formPlugin, IFormView view, Long modelId, String dimNumber, String relateId, String closeBack) {
        // 维度选择器
        FormShowParameter fsp = new FormShowParameter();
        // Opens the selector as a modal dialog. When it closes, the result goes back to formPlugin
        // under the action id closeBack, which is where setSelectedDim is expected to handle it.
        fsp.setFormId("eb_analysiscanvas_select");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(formPlugin, closeBack));
        // The dialog title name comes from the CustomItem JSON that the canvas keeps in its page
        // cache.
        fsp.setCustomParam("name", JSON.parseObject(view.getParentView().getPageCache().get("customItem"), CustomItem.class).getName());
        fsp.setCustomParam("canvasId", getCanvasId(view));
        fsp.setCustomParam("dataset", getDatasetId(view));
        fsp.setCustomParam("model", modelId);
        fsp.setCustomParam("dimNumber", dimNumber);
        fsp.setCustomParam("relateId", relateId);
        view.showForm(fsp);
    }

    /**
     * Ignores a cancelled selector: if the return data is null or its event is not "ok", nothing
     * is written.
     */
    default void setSelectedDim(ClosedCallBackEvent evt, IFormView formView, AnalysisCanvasEnum field) {
        // 选择器维度选择
        if (evt.getReturnData() == null) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        if (!"ok".equals(returnData.get("event"))) {
            return;
        }
        String selectorId = String.valueOf(returnData.get("id"));
        String canvasId = getCanvasId(formView);
        // Stays empty if the selector id cannot be resolved to a SelectModel, so the member field
        // is cleared rather than left holding old text.
        String selectMemberStr = "";
        SelectModel selectModel = AnalysisCanvasPluginHelper.getSelectorDimModel(selectorId, formView.getParentView());
        if (selectModel != null) {
            selectMemberStr = AnalysisCanvasPluginHelper.getSelectMemberStr(selectModel, formView.getParentView());
        }
        String dimNum = AnalysisCanvasPluginHelper.getCurrEntryDim(null, formView, field);
        // Records which selector is bound to this dimension, keyed by dimSelect field name +
        // dimension number, so a later read can find it.
        formView.getPageCache().put(field.getDimSelect() + dimNum, selectorId);
        // 将选中的内容展示到界面上
        int rowIndex = AnalysisCanvasPluginHelper.getCurrEntryRow(formView, field);
        // Both values are written to the entry row that is current at the time of the callback, so
        // the row must not change while the dialog is open.
        formView.getModel().setValue(field.getDimSelect(), AnalysisCanvasRememberHelper.getSelectName(canvasId, selectorId), rowIndex);
        formView.getModel().setValue(field.getDimMember(), selectMemberStr, rowIndex);
    }

    /**
     * 计算维度成员范围，超出上限时提示
     */
    default void calcDimMemberRange(String type, IFormView formView, String dimNumber, Long viewId,
                                    List<TextEditSelectItem> list) {
        // Upper limits from system parameters: P007 for the horizontal axis and P008 for series.
        // This method only warns; it does not trim the list.
        int horSize = ParamQueryServiceHelper.getInt(0L, ParamEnum.P007);
        int serSize = ParamQueryServiceHelper.getInt(0L, ParamEnum.P008);
        Long modelId = IDUtils.toLong(formView.getParentView().getPageCache().get("model"));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Each selection item is expanded by its scope into concrete members before counting, so
        // one parent item selected with its descendants can go past the limit on its own. For
        // example, with horSize 20, items that expand to 25 members trigger the tip.
        List<Member> members = list.stream().flatMap(e -> modelCacheHelper.getMember(dimNumber,
                viewId, e.getNumber(), Integer.parseInt(e.getScope())).stream()).collect(Collectors.toList());
        // type is the close-callback name; the horizontal limit applies only to the horizontal
        // range, while the series, left and right callbacks share the series limit.
        if ("chartHorRangeCloseCallback".equals(type) && members.size() > horSize) {
            formView.showTipNotification(ResManager.loadResFormat("数据图表横轴或者纵轴所有维度成员最多可选%1个，多的维度成员会被截取。", "AnalysisCanvasChartHelper_0", "epm-eb-formplugin", horSize));
        }
        if ("chartSerRangeCloseCallback".equals(type) || "chartLeftRangeCloseCallback".equals(type) || "chartRightRangeCloseCallback".equals(type)) {
            if (members.size() > serSize) {
                formView.showTipNotification(ResManager.loadResFormat("数据图表系列所有维度成员最多可选%1个，多的维度成员会被截取。", "AnalysisCanvasChartHelper_1", "epm-eb-formplugin", serSize));
            }
        }
    }

    default void openChartRangePage(IFormPlugin plugin, IFormView formView, String modelId, String datasetId,
                                    List<String> dimNumbers, List<ChartValueModel> memberRange,
                                    String type, String caption, String viewKey) {
        // Only the views of the listed dimensions are passed to the dialog; a dimension with no
        // stored view is sent with a null value.
        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView(viewKey, formView);
        JSONObject dimView = new JSONObject();
        dimNumbers.forEach(dimNumber -> dimView.put(dimNumber, dimensionViews.getString(dimNumber)));
        //打开范围信息
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_analysiscanvas_range");
        showParameter.setShowTitle(true);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("dataset", datasetId);
        showParameter.setCustomParam("dimension_field", JSON.toJSONString(dimNumbers));
        showParameter.setCustomParam("member_range", JSON.toJSONString(memberRange));
        showParameter.setCustomParam("chart_range_type", type);
        showParameter.setCustomParam("dimension_view", dimView.toJSONString());
        showParameter.setCustomParam("viewArea", viewKey);
        if (StringUtils.isNotEmpty(caption)) {
            showParameter.setCaption(caption);
        }
        // The callback id is fixed, so the handler tells fields apart by the chart_range_type
        // value that the dialog sends back.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "close_callback_member_range");
        showParameter.setCloseCallBack(closeCallBack);
        // Adds the range plugin explicitly, so the range form runs its own logic when shown from
        // here.
        showParameter.addCustPlugin("kd.epm.eb.formplugin.analysiscanvas.chart.AnalysisCanvasChartRangePlugin");
        formView.showForm(showParameter);
    }

    /**
     * A null return means the range dialog was closed without confirming, and the stored range
     * stays unchanged.
     */
    default void closeCallbackRangeData(IFormView formView, ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }
        // 成员范围
        Map<String, String> returnData = (Map<String, String>) evt.getReturnData();
        String range = returnData.get("range_data");
        String type = returnData.get("chart_range_type");
        String view = returnData.get("dimension_view");
        String viewKey = returnData.get("viewArea");
        List<ChartValueModel> chartValueModels = JSONObject.parseArray(range, ChartValueModel.class);
        JSONObject dimensionView = JSONObject.parseObject(view);
        // Each dimension view returned by the dialog is written back under the view area that
        // opened it.
        for (String key : dimensionView.keySet()) {
            AnalysisCanvasPluginHelper.setDimView(key, viewKey, dimensionView.get(key), formView);
            // On the bar-line form, the same view is also copied to the left and right axis view
            // areas so both axes stay in step.
            if ("eb_analysiscanvas_barline".equals(formView.getFormShowParameter().getFormId())) {
                AnalysisCanvasPluginHelper.setDimView(key, "dimension_view_left", dimensionView.get(key), formView);
                AnalysisCanvasPluginHelper.setDimView(key, "dimension_view_right", dimensionView.get(key), formView);
            }
        }
        // The type returned by the dialog is the field key, so the range lands on the field that
        // opened the dialog.
        setRangeMemberData(formView, type, chartValueModels);
    }

    /**
     * 记录范围值信息
     */
    default void setRangeMemberData(IFormView formView, String type, List<ChartValueModel> chartValueModels) {
        // The field shows the range names joined by commas; an empty list gives "" in the field
        // and "[]" in the cache.
        String name = chartValueModels.stream().map(ChartValueModel::getName)
                .collect(Collectors.joining(","));
        formView.getModel().setValue(type, name);
        // This cache entry is what getDimMemberRange, buildHorRangeData and buildConfigModel read
        // back later.
        formView.getPageCache().put(type + "_range", JSONObject.toJSONString(chartValueModels));
    }

    /**
     * 返回维度范围字段
     */
    default List<String> getDimensionRange(String dimNumbers) {
        // Blank parts are dropped but not trimmed, so "a,,b" gives [a, b], while " a" stays " a";
        // null or "" gives an empty list.
        return StringUtils.isEmpty(dimNumbers) ? Collections.emptyList() : Arrays.stream(dimNumbers.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    /**
     * 返回维度字段
     */
    default String getDimensionString(String dimNumbers) {
        return String.join(",", getDimensionRange(dimNumbers));
    }

    /**
     * 获取维度范围/成员范围信息
     */
    default List<ChartValueModel> getDimMemberRange(IFormView view, String type) {
        // Returns an empty list when no range has been cached yet, so callers can iterate without
        // a null check.
        String range = view.getPageCache().get(type + "_range");
        return StringUtils.isNotEmpty(range) ? JSONObject.parseArray(range, ChartValueModel.class) : Collections.emptyList();
    }

    /**
     * 记录多维度成员信息
     *
     * @param dimensionList       组件信息
     * @param dims                维度范围列表
     * @param ignoreDimNumbers    忽略维度编码
     * @param dimField            维度范围字段
     * @param dimMemberField      成员范围字段
     * @param chartValueModels 成员范围
     */
    default void initMultipleMembers(IFormView formView, List<Dimension> dimensionList,
                                     List<String> dims, List<String> ignoreDimNumbers, String dimField, String dimMemberField,
                                     List<ChartValueModel> chartValueModels) {
        // Does nothing unless at least one dimension in dimensionList appears in dims.
        if (dimensionList.stream().noneMatch(dimension -> dims.contains(dimension.getNumber()))) {
            return;
        }
        formView.getModel().setValue(dimField, String.join(",", dims));
        // Adds to the caller's list, so ignoreDimNumbers must be mutable; an immutable list would
        // throw here.
        ignoreDimNumbers.addAll(dims);
        setRangeMemberData(formView, dimMemberField, chartValueModels);
    }

}
