/*
 * Drives the settings sub-page of a bar-and-line chart. The left (bar) axis reads the canvas
 * dataset, and the right (line) axis reads a dataset chosen on this page, which must share the
 * left dataset's business model. On creation the page either restores a saved ChartModel passed as
 * the custom parameter "chartModel" or starts blank, then fills the horizontal-dimension and
 * series-dimension combos from the two datasets' dimensions. Field edits and picker close
 * callbacks keep the form values and a set of page-cache keys in step: "dataset" holds the right
 * dataset id, and keys ending in "_select", "_select_1" or "_range", or starting with "dimselect",
 * hold picked members and selector links. When the parent sends "btn_ok", the form is validated
 * and turned into a ChartModel that is posted back; a "dataset" command rebuilds the left axis for
 * a new canvas dataset.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasChartEnum;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Implements SubPage so the parent canvas can drive the page through dealMsg, and
 * BeforeF7SelectListener so the right-axis dataset picker can be narrowed in beforeF7Select.
 */
public class AnalysisCanvasChartBarLineChildPlugin extends AbstractBasePlugin implements SubPage, AnalysisCanvasChartHelper, BeforeF7SelectListener {

    /**
     * Runs when the form data is created. Without a left dataset id nothing is set up. With a
     * saved model, the right dataset comes from the second chart config, the combos are rebuilt
     * and the saved selections are restored. Otherwise the right axis starts on the left dataset
     * and both axes' dimension data is built with nothing excluded.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String canvasId = getCanvasId(getView());
        String datasetId = getDatasetId(getView());
        if (StringUtils.isEmpty(datasetId)) {
            return;
        }
        ChartModel chartModel = JSONObject.parseObject((String) this.getView().getFormShowParameter().getCustomParam("chartModel"), ChartModel.class);
        if (chartModel != null) {
            // Relation ids are kept as JSON so that buildChartModel can write them back into the
            // new model unchanged when the user confirms.
            this.getPageCache().put("relationId", JSON.toJSONString(chartModel.getRelationId()));

            // Set before initComboBox because initComboBox reads this field back from the model to
            // decide which dimensions the series combos leave out.
            this.getModel().setValue("horizontaldim", chartModel.getHorDim());

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

            // 设置右轴数据集
            if (CollectionUtils.isNotEmpty(chartModel.getChartConfig())) {
                // Index 1 is the right-axis config and index 0 the left; buildChartModel writes
                // them in this order, and initLeftData and initRightData read them back the same
                // way.
                ChartConfigModel chartConfig = chartModel.getChartConfig().get(1);
                // A right config with an empty dataset falls back to the left dataset id, so both
                // axes then read one dataset.
                Long rightDatasetId = StringUtils.isNotEmpty(chartConfig.getDataset()) ? IDUtils.toLong(chartConfig.getDataset()) : IDUtils.toLong(datasetId);
                // getRightDataset reads this page-cache copy. The form field set on the next line
                // only mirrors it for display and for the F7 picker.
                this.getPageCache().put("dataset", String.valueOf(rightDatasetId));
                this.getModel().setValue("dataset", rightDatasetId);
            }

            // 第一次初始化清空所有值
            clear();
            // 初始化两个轴维度
            initComboBox();

            // The left dataset id is passed here, but initRightData reads the right dataset from
            // the page cache entry written just above, so this call must stay after it.
            initDimData(canvasId, chartModel, IDUtils.toLong(datasetId), modelCache);
        } else {
            // 设置右轴数据集
            this.getPageCache().put("dataset", datasetId);
            // No saved model exists, so the right axis starts on the same dataset as the left and
            // both caches agree from the start.
            this.getModel().setValue("dataset", datasetId);

            // 两个轴维度
            initComboBox();
            // 初始化统一人员选择器
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.leftChart, Collections.emptyList());
            // Unlike initLeftData and initRightData, these calls pass an empty ignore list,
            // because no horizontal or series dimension has been picked yet for either axis.
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.leftChart, Collections.emptyList());
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.rightChart, Collections.emptyList());
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.rightChart, Collections.emptyList());
        }
    }

    /**
     * Click listeners cover the range and member fields of the horizontal axis and of both series
     * axes. The dataset control gets a before-F7 hook so that beforeF7Select can restrict its
     * list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("herizontaldimrange", "serialdimrange", "dimmember", "dimselect"
                , "leftaxisdimrange", "rightaxisdimrange", "dimmember1", "dimselect1"
        );
        final BasedataEdit dataSet = this.getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);
    }

    /**
     * Only the right-axis dataset picker is narrowed. With no model id the picker is blocked with
     * an exception; otherwise it lists only datasets whose businessmodel equals the business model
     * of the left dataset.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propName = e.getProperty().getName();
        if ("dataset".equals(propName)) {
            if (!IDUtils.isNotEmptyLong(getModelId())) {
                throw new KDBizException(ResManager.loadKDString("请选择体系。", "AnalysisCanvasDesignPlugin_14", "epm-eb-formplugin"));
            }
            // 限制为左轴数据集所属的业务模型
            e.addCustomQFilter(new QFilter("businessmodel", "=", this.getLeftBizModelId()));
        }
    }

    /**
     * Dispatches on the changed field. A new dimension clears the ranges that depended on the old
     * one and rebuilds the combos or entries. A blanked range or member field drops its cached
     * selection so the next picker opens with nothing preselected. The is-multi and dimselect
     * toggles enable or disable related columns in the same entry row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // The change is taken when a new value is present and differs from the dataset id
            // cached under "dataset". Clearing the field puts back the cached dataset id, so
            // the right axis always keeps a dataset.
            if (newVal != null && !newVal.getString("id").equals(getPageCache().get("dataset"))) {
                String dataSetId = newVal.getString("id");
                getPageCache().put("dataset", dataSetId);
                // The new right dataset may lack the current horizontal dimension, so the
                // horizontal dimension, its range and the right-axis series are cleared and the
                // combos are refilled. The left-axis series is kept.
                this.getModel().setValue("horizontaldim", null);
                clearHorizontalRange();
                clearRightSerialDim();
                initComboBox();

                // 更新统一人员选择器
                AnalysisCanvasUserSelHelper.refreshUserSelByDataset(this.getView().getParentView(), IDUtils.toLong(this.getPageCache().get("canvasId")), this.getModelId(), IDUtils.toLong(dataSetId));
                // After the refresh on the parent view, the grandparent's "analysisCanvas:userSel"
                // cache entry is copied into the parent view's page cache under the same key.
                this.getView().getParentView().getPageCache().put("analysisCanvas:userSel", this.getView().getParentView().getParentView().getPageCache().get("analysisCanvas:userSel"));
                // Only the right axis is rebuilt for the new dataset; the left axis keeps its
                // cached members, views and entry rows.
                AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(getCanvasId(getView())), this.getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.rightChart, Collections.emptyList());
                AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(getCanvasId(getView())), this.getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.rightChart, Collections.emptyList());
            } else if (newVal == null) {
                this.getModel().setValue("dataset", this.getPageCache().get("dataset"));
            }
        } else if ("horizontaldim".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // The horizontal range is cleared on every change, including a change to blank,
            // because the cached members belong to the previous dimension.
            clearHorizontalRange();

            // A non-blank horizontal dimension can overlap either series dimension. Both series
            // are therefore cleared, and each entry is rebuilt with the new horizontal range
            // excluded; passing null as the series dimension means only the horizontal range is
            // left out.
            if (StringUtils.isNotBlank(newVal)) {
                clearLeftSerialDim();
                rebuildLeftDimEntry(newVal, null);
                clearRightSerialDim();
                rebuildRightDimEntry(newVal, null);
            }

            // Runs for blank values too, so the series combos are refilled against whatever the
            // horizontal choice now is.
            initSerialDim(newVal);
        } else if ("dimmember".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                // The entry row's dimension number keys the cached picks. For example, a row for
                // dimension X stores its members under "X_select", which openDimSelect reads to
                // preselect them.
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.leftChart);
                this.getPageCache().remove(dimNumber + "_select");
            }
        } else if ("herizontaldimrange".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newVal)) {
                // Both keys are removed because a one-dimension range caches its picks under the
                // _select key and a multi-dimension range under the _range key. checkRequiredData
                // tests whichever key matches the range size.
                this.getPageCache().remove("herizontaldimrange_select");
                this.getPageCache().remove("herizontaldimrange_range");
            }
        } else if ("leftaxisdim".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // An unset horizontal dimension becomes "", which rebuildLeftDimEntry skips as blank,
            // so then only the series range is excluded.
            String horDim = this.getModel().getValue("horizontaldim") != null ? this.getModel().getValue("horizontaldim").toString() : "";
            // The previous range belonged to the old series dimension, so it is dropped before the
            // entry is rebuilt.
            clearLeftRange();

            // 重建条目
            rebuildLeftDimEntry(horDim, newVal);
        } else if ("leftaxisdimrange".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("leftaxisdimrange_select");
                this.getPageCache().remove("leftaxisdimrange_range");
            }
        } else if ("rightaxisdim".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // Mirrors the left-axis branch, but works on the right dataset's entry and clears only
            // the right range.
            String horDim = this.getModel().getValue("horizontaldim") != null ? this.getModel().getValue("horizontaldim").toString() : "";
            clearRightRange();

            // 重建条目
            rebuildRightDimEntry(horDim, newVal);
        } else if ("rightaxisdimrange".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newVal)) {
                // The right axis stores its one-dimension picks under the _select_1 suffix so they
                // never collide with the left axis's _select key.
                this.getPageCache().remove("rightaxisdimrange_select_1");
                this.getPageCache().remove("rightaxisdimrange_range");
            }
        } else if ("dimselect".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();

            if (StringUtils.isBlank(newVal)) {
                // A blank dropdown link drops the cached link for that row's dimension and
                // re-enables the row's member field. A set link disables the member field in that
                // row.
                this.getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.leftChart));
                this.getView().setEnable(true, rowIndex, "dimmember");
            } else {
                this.getView().setEnable(false, rowIndex, "dimmember");
            }
        } else if ("dimmemberismulti".equals(key)) {
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            // Only a real toggle is handled; equal old and new values return early.
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();

            // Switching a row to single-select disables the link column and clears the row's link,
            // its members and both cached entries. click never opens dimselect for a row that is
            // not multi-select.
            if (!newVal) {
                this.getView().setEnable(false, rowIndex, "dimselect");
                this.getModel().setValue("dimselect", null, rowIndex);
                this.getModel().setValue("dimmember", null, rowIndex);

                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.leftChart);
                this.getPageCache().remove(currEntryDim + "_select");
                this.getPageCache().remove("dimselect" + currEntryDim);
            } else {
                this.getView().setEnable(true, rowIndex, "dimselect");
            }
        } else if ("dimselect1".equals(key)) {
            // Right-axis counterpart of the dimselect branch, using the dimselect1 cache prefix
            // and the dimmember1 column.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();

            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("dimselect1" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.rightChart));
                this.getView().setEnable(true, rowIndex, "dimmember1");
            } else {
                this.getView().setEnable(false, rowIndex, "dimmember1");
            }
        } else if ("dimmember1".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();

            // Right-axis counterpart of the dimmember branch; the cached picks use the _select_1
            // suffix.
            if (StringUtils.isBlank(newVal)) {
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.rightChart);
                this.getPageCache().remove(currEntryDim + "_select_1");
            }
        } else if ("dimmemberismulti1".equals(key)) {
            // Right-axis counterpart of dimmemberismulti, clearing the dimselect1 and dimmember1
            // columns and the _select_1 and dimselect1 cache keys.
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();

            if (!newVal) {
                this.getView().setEnable(false, rowIndex, "dimselect1");
                this.getModel().setValue("dimselect1", null, rowIndex);
                this.getModel().setValue("dimmember1", null, rowIndex);

                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.rightChart);
                this.getPageCache().remove(currEntryDim + "_select_1");
                this.getPageCache().remove("dimselect1" + currEntryDim);
            } else {
                this.getView().setEnable(true, rowIndex, "dimselect1");
            }
        }
    }

    /**
     * 点击
     *
     * @param evt the event object
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        // Range fields need a chosen dimension first. When getDimensionRange returns more than one
        // dimension, the multi-dimension range page opens; otherwise the member F7 opens in range
        // mode, because singleSelect is false.
        if ("herizontaldimrange".equals(ctrlKey)) {
            Object dim = this.getModel().getValue("horizontaldim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                throw new KDBizException(ResManager.loadKDString("请选择横轴维度。", "AnalysisCanvasChartBarLineChildPlugin_1", "epm-eb-formplugin"));
            }
            String dimNumber = dim.toString();


            List<String> dimensionRange = getDimensionRange(dimNumber);
            // For example, a range list of size 2 opens the range page, while a list of size 1, or
            // an empty list, opens the member picker for getDimensionString of the dimension.
            if (CollectionUtils.isNotEmpty(dimensionRange) && dimensionRange.size() > 1) {
                String caption = ResManager.loadKDString("横轴取值范围", "AnalysisCanvasChartBarChildPlugin_10", "epm-eb-formplugin");
                openChartRangePage(this, this.getView(), this.getModelId(this.getView()), this.getDatasetId(this.getView()),
                        dimensionRange, this.getDimMemberRange(this.getView(), ctrlKey), ctrlKey, caption, "dimension_view");
            } else {
                openDimSelect(this.getDimensionString(dimNumber), "chartHorRangeCloseCallback", false, "dimension_view");
            }

        } else if ("dimmember".equals(ctrlKey)) {
            // The current left entry row's dimension is read with a null row index; a row without
            // a dimension opens nothing.
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.leftChart);
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            // A multi-select row opens the range F7 and a single-select row the plain F7.
            // chartMemberCloseCallback writes the result back onto the current row.
            openDimSelect(dimNumber, "chartMemberCloseCallback", !isMulti, "dimension_view_left");
        } else if ("dimselect".equals(ctrlKey)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.leftChart);
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            if (!isMulti) {
                return;
            }
            // The link id cached for this dimension is handed to the config page. Its close
            // callback is routed to setSelectedDim for the left axis.
            String relateId = this.getPageCache().get("dimselect" + dimNumber);
            openDropdownConfig(this, this.getView(), this.getModelId(), dimNumber, relateId, "dropdownConfigCloseCallback");
        } else if ("leftaxisdimrange".equals(ctrlKey)) {
            Object dim = this.getModel().getValue("leftaxisdim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                throw new KDBizException(ResManager.loadKDString("请选择系列维度。", "AnalysisCanvasChartBarLineChildPlugin_2", "epm-eb-formplugin"));
            }
            String dimNumber = dim.toString();


            List<String> dimensionRange = getDimensionRange(dimNumber);
            if (CollectionUtils.isNotEmpty(dimensionRange) && dimensionRange.size() > 1) {
                // Unlike the horizontal range, no caption is passed here; the left view key
                // dimension_view_left is used.
                openChartRangePage(this, this.getView(), this.getModelId(this.getView()), this.getDatasetId(this.getView()),
                        dimensionRange, this.getDimMemberRange(this.getView(), ctrlKey), ctrlKey, null, "dimension_view_left");
            } else {
                openDimSelect(this.getDimensionString(dimNumber), "chartLeftRangeCloseCallback", false, "dimension_view_left");
            }
        } else if ("rightaxisdimrange".equals(ctrlKey)) {
            Object dim = this.getModel().getValue("rightaxisdim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                throw new KDBizException(ResManager.loadKDString("请选择系列维度。", "AnalysisCanvasChartBarLineChildPlugin_2", "epm-eb-formplugin"));
            }
            String dimNumber = dim.toString();


            List<String> dimensionRange = getDimensionRange(dimNumber);
            if (CollectionUtils.isNotEmpty(dimensionRange) && dimensionRange.size() > 1) {
                // The right range page receives the right dataset from the page cache, not the
                // canvas dataset that the horizontal and left pages use.
                openChartRangePage(this, this.getView(), this.getModelId(this.getView()), this.getRightDataset().toString(),
                        dimensionRange, this.getDimMemberRange(this.getView(), ctrlKey), ctrlKey, null, "dimension_view_right");
            } else {
                openDimSelect(this.getDimensionString(dimNumber), "chartRightRangeCloseCallback", false, "dimension_view_right");
            }
        } else if ("dimmember1".equals(ctrlKey)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.rightChart);
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView(), AnalysisCanvasEnum.rightChart);
            // Right rows read their multi flag through the right-chart variant of the helper, and
            // the picker reads the right dataset because of the dimension_view_right key.
            openDimSelect(dimNumber, "chartMemberCloseCallback1", !isMulti, "dimension_view_right");
        } else if ("dimselect1".equals(ctrlKey)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.rightChart);
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView(), AnalysisCanvasEnum.rightChart);
            if (!isMulti) {
                return;
            }
            String relateId = this.getPageCache().get("dimselect1" + dimNumber);
            openDropdownConfig(this, this.getView(), this.getModelId(), dimNumber, relateId, "dropdownConfigCloseCallback1");
        }
    }

    /**
     * Handles commands from the parent page. btn_ok validates the form, builds the model and posts
     * it to the parent under the bar-line form name. dataset carries the new left dataset id in
     * param 0.
     */
    public void dealMsg(CommandParam command) {
        if ("btn_ok".equals(command.getOperation())) {
            ChartModel chartModel = buildChartModel();
            CommandParam cmd = new CommandParam(AnalysisCanvasChartEnum.barLine.getFormName(), "eb_analysiscanvas_parent", "btn_ok", new Object[]{chartModel});
            sendMsg(this.getView(), cmd);
        }
        if ("dataset".equals(command.getOperation())) {
            // The horizontal view choices belong to the old dataset, so they are dropped before
            // the left axis members and entries are rebuilt for the new one.
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", this.getView());
            String dataSetId = (String) command.getParam().get(0);
            AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(getCanvasId(getView())), this.getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.leftChart, Collections.emptyList());
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(getCanvasId(getView())), this.getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.leftChart, Collections.emptyList());
            if (!isBizModelEqual()) {
                // 左右轴业务模型不一致时，只清空左轴系列维度，并把新数据集设为右轴数据集
                clearLeftSerialDim();
                this.getModel().setValue("dataset", dataSetId);
                this.getPageCache().put("dataset", dataSetId);
            } else {
                // When both datasets share a business model, the right dataset is kept. The
                // horizontal dimension, all ranges and both series are reset, and the combos are
                // refilled for the new left dataset.
                this.getModel().setValue("horizontaldim", null);
                clear();
                // 两个轴维度
                initComboBox();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Range and member picker ids go to cacheSelectedDim, dropdown config ids go to
        // setSelectedDim for the matching axis, and the multi-dimension range page result goes to
        // closeCallbackRangeData.
        String actionId = evt.getActionId();
        if("chartHorRangeCloseCallback".equals(actionId) ||
                actionId.startsWith("chartLeftRangeCloseCallback") ||
                actionId.startsWith("chartRightRangeCloseCallback") ||
                actionId.startsWith("chartMemberCloseCallback") ||
                actionId.startsWith("chartMemberCloseCallback1")){
            cacheSelectedDim(actionId, evt);
        }else if("dropdownConfigCloseCallback".equals(actionId)){
            setSelectedDim(evt, this.getView(), AnalysisCanvasEnum.leftChart);
        }else if("dropdownConfigCloseCallback1".equals(actionId)){
            setSelectedDim(evt, this.getView(), AnalysisCanvasEnum.rightChart);
        }else if ("close_callback_member_range".equals(actionId)) {
            // 处理成员范围
            closeCallbackRangeData(this.getView(), evt);
        }
    }

    /**
     * 缓存选中的维度和URL参数
     */
    protected void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        // Null return data leaves every field and cache entry untouched.
        if (evt.getReturnData() == null) {
            return;
        }
        // The view key follows the axis: the horizontal range uses dimension_view, the left range
        // and left members use dimension_view_left, and any other id uses dimension_view_right.
        String viewKey;
        if ("chartHorRangeCloseCallback".equals(actionId)) {
            viewKey = "dimension_view";
        } else if ("chartLeftRangeCloseCallback".equals(actionId) || "chartMemberCloseCallback".equals(actionId)) {
            viewKey = "dimension_view_left";
        } else {
            viewKey = "dimension_view_right";
        }


        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        // The helper fills sb with the picked members as comma-joined text and fills list with the
        // select items. The returned pair is passed to calcDimMemberRange for the range callbacks.
        Pair<String, Long> dimInfo = AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, viewKey, this.getView());

        if ("chartHorRangeCloseCallback".equals(actionId)) {
            // The last character is cut when a comma appears past index 0. For example, "A,B,"
            // gives "A,B" and "A," gives "A", while an empty builder gives "".
            this.getModel().setValue("herizontaldimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            this.getPageCache().put("herizontaldimrange_select", JSON.toJSONString(list));

            // 设置横轴选择器的 同一维层次 到右轴和左轴
            String dimNumber = this.getModel().getValue("horizontaldim").toString();
            JSONObject dimensionView = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());
            String viewId = dimensionView.getString(dimNumber);
            // The horizontal view is copied to both series views only when one is stored for this
            // dimension; otherwise both series views keep their own entries.
            if (StringUtils.isNotBlank(viewId)) {
                AnalysisCanvasPluginHelper.setDimView(dimNumber, "dimension_view_left", viewId, this.getView());
                AnalysisCanvasPluginHelper.setDimView(dimNumber, "dimension_view_right", viewId, this.getView());
            }

            calcDimMemberRange(actionId, getView(), dimInfo.getLeft(), dimInfo.getRight(), list);
        } else if ("chartLeftRangeCloseCallback".equals(actionId)) {
            this.getModel().setValue("leftaxisdimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            this.getPageCache().put("leftaxisdimrange_select", JSON.toJSONString(list));
            calcDimMemberRange(actionId, getView(), dimInfo.getLeft(), dimInfo.getRight(), list);
        } else if ("chartRightRangeCloseCallback".equals(actionId)) {
            this.getModel().setValue("rightaxisdimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            this.getPageCache().put("rightaxisdimrange_select_1", JSON.toJSONString(list));
            calcDimMemberRange(actionId, getView(), dimInfo.getLeft(), dimInfo.getRight(), list);
        } else if ("chartMemberCloseCallback".equals(actionId)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.leftChart);
            // The text goes onto the current left entry row. The item list is cached under the
            // row's dimension with the _select suffix, which is the key openDimSelect reads for
            // chartMemberCloseCallback.
            this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView(), AnalysisCanvasEnum.leftChart));
            this.getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        } else if ("chartMemberCloseCallback1".equals(actionId)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.rightChart);

            this.getModel().setValue("dimmember1", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView(), AnalysisCanvasEnum.rightChart));
            // Uses the _select_1 suffix, matching the lookup in openDimSelect for
            // chartMemberCloseCallback1.
            this.getPageCache().put(dimNumber + "_select_1", JSON.toJSONString(list));
        }
    }

    /**
     * 构建柱线图表模型
     */
    private ChartModel buildChartModel() {
        //数据校验
        checkRequiredData();

        // Chart type is read from the parent form's charttype field; a null value there would fail
        // on toString.
        String chartType = this.getView().getParentView().getModel().getValue("charttype").toString();

        String leftDatasetId = this.getDatasetId(this.getView());
        // The right dataset is the page-cache copy written on creation, on a dataset change, or by
        // the dataset command.
        String rightDatasetId = this.getPageCache().get("dataset");
        String canvasId = this.getCanvasId(this.getView());
        String boxId = this.getBoxId(this.getView());

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());


        JSONObject dimensionViewsLeft = AnalysisCanvasPluginHelper.getDimensionView("dimension_view_left", this.getView());
        JSONObject dimensionViewsRight = AnalysisCanvasPluginHelper.getDimensionView("dimension_view_right", this.getView());
        JSONObject dimensionViewsAll = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());


        // 维度层次同一性校验
        String leftTabName = ResManager.loadKDString("左轴维度", "AnalysisCanvasChartBarLineChildPlugin_3", "epm-eb-formplugin");
        String rightTabName = ResManager.loadKDString("右轴维度", "AnalysisCanvasChartBarLineChildPlugin_4", "epm-eb-formplugin");
        // Each axis's view map is checked under its own tab caption, so the left and right views
        // are validated separately before the model is assembled.
        ModelHelper.checkViewIdExisted(leftTabName, dimensionViewsLeft);
        ModelHelper.checkViewIdExisted(rightTabName, dimensionViewsRight);

        // 组装chartModel
        ChartModel chartModel = new ChartModel();
        chartModel.setModel(String.valueOf(this.getModelId()));
        chartModel.setDataset(leftDatasetId);
        chartModel.setType(chartType);
        // 构造横轴维度和横轴取值
        buildHorRangeData(getView(), modelCache, leftDatasetId, "horizontaldim", "herizontaldimrange", "_select",
                dimensionViewsAll, chartModel);

        // 左轴
        ChartConfigModel leftConfigModel = buildConfigModel(getView(), modelCache, leftDatasetId, "leftaxisdim", "leftaxisdimrange",
                "_select", dimensionViewsLeft, "bar", AnalysisCanvasEnum.leftChart);
        // Dataset ids are set after buildConfigModel, so the left config records the canvas
        // dataset and the right config the cached right dataset.
        leftConfigModel.setDataset(leftDatasetId);
        // 右轴
        ChartConfigModel rightConfigModel = buildConfigModel(getView(), modelCache, rightDatasetId, "rightaxisdim", "rightaxisdimrange",
                "_select_1", dimensionViewsRight, "line", AnalysisCanvasEnum.rightChart);
        rightConfigModel.setDataset(rightDatasetId);

        // 左右轴关联相同维度，选择器视图修改为左轴视图，保持两边维度一致
        leftConfigModel.getDims().stream().filter(p -> !p.getS())
                .forEach(leftDim -> {
                    rightConfigModel.getDims().stream().filter(p -> !p.getS())
                            .forEach(rightDim -> {
                                // Pairs of dims, one on each axis with getS false, that share a
                                // dimension number are reconciled so that both sides use one
                                // selector link and one view.
                                if (leftDim.getDim().equals(rightDim.getDim())) {
                                    // Such a pair is refused when the two axes read different
                                    // datasets; the message names the dimension.
                                    if (!leftDatasetId.equals(rightDatasetId)) {
                                        throw new KDBizException(ResManager.loadResFormat("不同数据集时，维度[%1]不能同时打开生成维度成员选择器，请重新设置。", "AnalysisCanvasChartBarLineChildPlugin_8", "epm-eb-formplugin", leftDim.getDim()));
                                    }

                                    // Link priority: the left link if set, else the right link,
                                    // else no link. The view follows the side whose link wins, and
                                    // the left view when neither side has one. For example, left
                                    // blank and right r1 gives both sides r1 and the right view.
                                    if (StringUtils.isNotBlank(leftDim.getRelSelectId())) {
                                        // 以左轴为准
                                        rightDim.setRelSelectId(leftDim.getRelSelectId());
                                        dimensionViewsRight.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
                                        dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
                                    } else if (StringUtils.isNotBlank(rightDim.getRelSelectId())) {
                                        // 以右轴为准
                                        leftDim.setRelSelectId(rightDim.getRelSelectId());
                                        dimensionViewsLeft.fluentPut(rightDim.getDim(), dimensionViewsRight.get(rightDim.getDim()));
                                        dimensionViewsAll.fluentPut(rightDim.getDim(), dimensionViewsRight.get(rightDim.getDim()));
                                    } else {
                                        // 以左轴为准
                                        dimensionViewsRight.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
                                        dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
                                    }
                                }
                            });
                });

        // The order matters: index 0 is the left axis and index 1 the right, as
        // afterCreateNewData, initLeftData and initRightData read them back.
        List<ChartConfigModel> chartConfigs = new ArrayList<>(2);
        chartConfigs.add(leftConfigModel);
        chartConfigs.add(rightConfigModel);
        // The combined view map, after the reconciliation above, is what initDimData later
        // restores into the dimension_view cache key.
        chartModel.setDimensionViews(dimensionViewsAll);
        chartModel.setChartConfig(chartConfigs);
        List<String> relationId = JSONObject.parseArray(this.getPageCache().get("relationId"), String.class);
        chartModel.setRelationId(relationId);
        chartModel.setAdd(false);
        chartModel.setEdit(false);

        // getAnalysisDataset is called for each dataset with the canvas and box ids; its return
        // values are not used here.
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(leftDatasetId));
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(rightDatasetId));

        return chartModel;
    }

    /**
     * 配置数据检查
     */
    private void checkRequiredData() {
        // 横轴维度
        Object horDim = this.getModel().getValue("horizontaldim");
        // Each axis needs a dimension and a cached selection. Which cache key counts depends on
        // how many dimensions getDimensionRange returns for that dimension.
        if (horDim == null) {
            throw new KDBizException(ResManager.loadKDString("请选择横轴维度。", "AnalysisCanvasChartBarLineChildPlugin_1", "epm-eb-formplugin"));
        }
        List<String> horDimRange = getDimensionRange(horDim.toString());
        String horDimRanges = this.getPageCache().get("herizontaldimrange_select");
        String horDimRanges1 = this.getPageCache().get("herizontaldimrange_range");
        // For example, a range of size 1 needs herizontaldimrange_select and a range of size 2
        // needs herizontaldimrange_range. An empty range list matches neither test and passes.
        if ((horDimRange.size() == 1 && StringUtils.isBlank(horDimRanges)) || (horDimRange.size() > 1 && StringUtils.isBlank(horDimRanges1))) {
            throw new KDBizException(ResManager.loadKDString("请选择横轴维度取值。", "AnalysisCanvasChartBarLineChildPlugin_7", "epm-eb-formplugin"));
        }
        // 左轴
        String left = ResManager.loadKDString("左轴维度", "AnalysisCanvasChartBarLineChildPlugin_3", "epm-eb-formplugin");
        Object leftSerDim = this.getModel().getValue("leftaxisdim");
        if (leftSerDim == null) {
            throw new KDBizException(ResManager.loadResFormat("请选择[%1]页签的系列维度。", "AnalysisCanvasChartBarLineChildPlugin_5", "epm-eb-formplugin", left));
        }
        List<String> leftSerDimRange = getDimensionRange(leftSerDim.toString());
        String leftSerDimRanges = this.getPageCache().get("leftaxisdimrange_select");
        String leftSerDimRanges1 = this.getPageCache().get("leftaxisdimrange_range");
        // Same rule as the horizontal check, applied to the left series with its _select and
        // _range keys.
        if ((leftSerDimRange.size() == 1 && StringUtils.isBlank(leftSerDimRanges)) || (leftSerDimRange.size() > 1 && StringUtils.isBlank(leftSerDimRanges1))) {
            throw new KDBizException(ResManager.loadResFormat("请配置[%1]页签的系列取值范围。", "AnalysisCanvasChartBarLineChildPlugin_6", "epm-eb-formplugin", left));
        }
        // 右轴
        String right = ResManager.loadKDString("右轴维度", "AnalysisCanvasChartBarLineChildPlugin_4", "epm-eb-formplugin");
        Object rightSerDim = this.getModel().getValue("rightaxisdim");
        if (rightSerDim == null) {
            throw new KDBizException(ResManager.loadResFormat("请选择[%1]页签的系列维度。", "AnalysisCanvasChartBarLineChildPlugin_5", "epm-eb-formplugin", right));
        }
        List<String> rightSerDimRange = getDimensionRange(rightSerDim.toString());
        // The right axis reads the _select_1 key, matching what cacheSelectedDim writes for
        // chartRightRangeCloseCallback.
        String rightSerDimRanges = this.getPageCache().get("rightaxisdimrange_select_1");
        String rightSerDimRanges1 = this.getPageCache().get("rightaxisdimrange_range");
        if ((rightSerDimRange.size() == 1 && StringUtils.isBlank(rightSerDimRanges)) || (rightSerDimRange.size() > 1 && StringUtils.isBlank(rightSerDimRanges1))) {
            throw new KDBizException(ResManager.loadResFormat("请配置[%1]页签的系列取值范围。", "AnalysisCanvasChartBarLineChildPlugin_6", "epm-eb-formplugin", right));
        }
    }

    /**
     * 清除所有
     */
    protected void clear() {
        // Clears the horizontal range first, then both series dimensions with their combos and
        // ranges. The horizontal dimension itself is left to the caller.
        clearHorizontalRange();
        clearSerialRange();
    }

    /**
     * 清除横轴数据
     */
    protected void clearHorizontalRange() {
        // The field and its cache keys are cleared together so that the next picker, which
        // preselects from the _select key, opens empty.
        this.getModel().setValue("herizontaldimrange", null);
        this.getPageCache().remove("herizontaldimrange_select");
        this.getPageCache().remove("herizontaldimrange_range");
    }

    /**
     * 清除系列数据
     */
    protected void clearSerialRange() {
        this.getModel().setValue("leftaxisdim", null);
        this.getModel().setValue("rightaxisdim", null);
        ComboEdit leftComboEdit = (ComboEdit) this.getView().getControl("leftaxisdim");
        // Null items empty the combo until initSerialDim refills it.
        leftComboEdit.setComboItems(null);
        ComboEdit rightComboEdit = (ComboEdit) this.getView().getControl("rightaxisdim");
        rightComboEdit.setComboItems(null);

        clearLeftRange();
        clearRightRange();
    }

    /**
     * Left-only version of clearSerialRange, used when a change affects just the left series, as
     * in the dataset command with differing business models.
     */
    private void clearLeftSerialDim() {
        this.getModel().setValue("leftaxisdim", null);
        ComboEdit leftComboEdit = (ComboEdit) this.getView().getControl("leftaxisdim");
        leftComboEdit.setComboItems(null);
        clearLeftRange();
    }

    /**
     * Right-only version of clearSerialRange, used when the right dataset or the horizontal
     * dimension changes.
     */
    private void clearRightSerialDim() {
        this.getModel().setValue("rightaxisdim", null);
        ComboEdit rightComboEdit = (ComboEdit) this.getView().getControl("rightaxisdim");
        rightComboEdit.setComboItems(null);
        clearRightRange();
    }

    /**
     * 清除左轴范围
     */
    protected void clearLeftRange() {
        this.getModel().setValue("leftaxisdimrange", null);
        this.getPageCache().remove("leftaxisdimrange_select");
        this.getPageCache().remove("leftaxisdimrange_range");
    }

    /**
     * 清除右轴范围
     */
    protected void clearRightRange() {
        this.getModel().setValue("rightaxisdimrange", null);
        this.getPageCache().remove("rightaxisdimrange_select_1");
        this.getPageCache().remove("rightaxisdimrange_range");
    }

    /**
     * 初始化两个轴维度
     */
    protected void initComboBox() {
        // The horizontal combo is filled first, then both series combos are built against whatever
        // horizontal value is now in the model.
        initHorizontalDim();

        String horDim = this.getModel().getValue("horizontaldim") != null ? this.getModel().getValue("horizontaldim").toString() : "";
        initSerialDim(horDim);
    }

    /**
     * 初始化横轴维度
     */
    public void initHorizontalDim() {
        Long modelId = getModelId();
        // Without a model id no combo is touched.
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        Long leftDatasetId = IDUtils.toLong(this.getDatasetId(this.getView()));
        Long rightDataset = this.getRightDataset();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> leftDimensionList = modelCache.getDimensionList(leftDatasetId);
        List<Dimension> rightDimensionList = modelCache.getDimensionList(rightDataset);
        // 取交集
        List<Dimension> dimensionList = leftDimensionList.stream().filter(e -> rightDimensionList.stream().anyMatch(p -> p.getNumber().equals(e.getNumber()))).collect(Collectors.toList());
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("horizontaldim");
        List<ComboItem> data = new ArrayList<>();
        // Metric is always left out; Account is also left out when the two datasets differ.
        if (IDUtils.equals(leftDatasetId, rightDataset)) {
            dimensionList.stream().filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()))
                    .forEach(dimension -> data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber())));

        } else {
            dimensionList.stream().filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()) && !SysDimensionEnum.Account.getNumber().equals(dimension.getNumber()))
                    .forEach(dimension -> data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber())));
        }
        comboEdit.setComboItems(data);
    }

    /**
     * 初始化左轴和右轴系列维度
     */
    protected void initSerialDim(String horDim) {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> leftDimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getDatasetId(this.getView())));
        ComboEdit leftComboEdit = (ComboEdit) this.getView().getControl("leftaxisdim");
        // Each series combo omits Metric and every dimension in the horizontal dimension's range,
        // so a dimension used on the horizontal axis cannot also be picked as a series.
        List<String> horDimList = getDimensionRange(horDim);
        List<ComboItem> leftData = new ArrayList<>();
        leftDimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (horDimList.contains(dimNumber) || SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                return;
            }
            leftData.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
        });
        leftComboEdit.setComboItems(leftData);

        // 右轴
        initRightSerialDim(modelCache, horDim);
    }

    private void initRightSerialDim(IModelCacheHelper modelCache, String horDim) {
        // Same filter as the left combo, but over the right dataset's dimensions read from the
        // page cache.
        List<Dimension> rightDimensionList = modelCache.getDimensionList(this.getRightDataset());
        ComboEdit rightComboEdit = (ComboEdit) this.getView().getControl("rightaxisdim");
        List<String> horDimList = getDimensionRange(horDim);
        List<ComboItem> rightData = new ArrayList<>();
        rightDimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (horDimList.contains(dimNumber) || SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                return;
            }
            rightData.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
        });
        rightComboEdit.setComboItems(rightData);
    }

    /**
     * 初始化数据
     */
    protected void initDimData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache) {
        // Dimensions are read from the left dataset, and this same list is passed to the
        // horizontal, left and right restore steps.
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);

        // 初始化维度层次
        JSONObject dimensionViews = chartModel.getDimensionViews();
        if (dimensionViews == null) {
            dimensionViews = new JSONObject();
        }
        // Saved combined views seed the dimension_view key; a missing map is stored as {}.
        this.getPageCache().put("dimension_view", dimensionViews.toJSONString());

        // 横轴
        List<String> ignoreDimNumbers = new ArrayList<>(4);
        List<String> horDimensionRange = getDimensionRange(chartModel.getHorDim());
        // A one-dimension range restores its saved members through the user-selector helper; a
        // multi-dimension range restores the saved range through initMultipleMembers.
        if (horDimensionRange.size() == 1) {
            // 如果取值范围只有1个维度，则初始化统一人员选择器的数据
            AnalysisCanvasUserSelHelper.initMultipleMembers(this.getView(), modelCache, dimensionList, dimensionViews, chartModel.getHorDim(), chartModel.getHorMems(), ignoreDimNumbers, "horizontaldim", "herizontaldimrange", AnalysisCanvasEnum.chart);
        } else {
            initMultipleMembers(this.getView(), dimensionList, horDimensionRange, ignoreDimNumbers, "horizontaldim", "herizontaldimrange", chartModel.getHorRange());
        }
        // 左轴
        initLeftData(canvasId, chartModel, dataSetId, modelCache, dimensionList, ignoreDimNumbers);

        // 右轴
        initRightData(canvasId, chartModel, dataSetId, modelCache, dimensionList, ignoreDimNumbers);
    }

    protected void initLeftData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache,
                                List<Dimension> dimensionList, List<String> ignoreDimNumbers) {
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }
        // Index 0 holds the left-axis config written by buildChartModel.
        ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);
        JSONObject dimensionViewsLeft = chartConfig.getDimensionViews();
        if (dimensionViewsLeft == null) {
            dimensionViewsLeft = new JSONObject();
        }

        // Copied so that the left restore does not change the list that initRightData later
        // receives.
        List<String> ignoreLeftDimNumbers = new ArrayList<>(ignoreDimNumbers);
        List<String> serDimensionRange = getDimensionRange(chartConfig.getSerDim());
        if (serDimensionRange.size() == 1) {
            // 如果取值范围只有1个维度，则初始化统一人员选择器的数据
            AnalysisCanvasUserSelHelper.initMultipleMembers(this.getView(), modelCache, dimensionList, dimensionViewsLeft, chartConfig.getSerDim(), chartConfig.getSerMems(), ignoreLeftDimNumbers, "leftaxisdim", "leftaxisdimrange", AnalysisCanvasEnum.leftChart);
        } else {
            initMultipleMembers(this.getView(), dimensionList, serDimensionRange, ignoreLeftDimNumbers, "leftaxisdim", "leftaxisdimrange", chartConfig.getSerRange());
        }

        // 初始化统一人员选择器
        AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(this.getView(), modelCache, IDUtils.toLong(canvasId),
                dataSetId, chartConfig.getDims(), dimensionViewsLeft, AnalysisCanvasEnum.leftChart, ignoreLeftDimNumbers);
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), dataSetId, AnalysisCanvasEnum.leftChart, ignoreLeftDimNumbers);
    }

    protected void initRightData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache,
                                 List<Dimension> dimensionList, List<String> ignoreDimNumbers) {
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }
        ChartConfigModel chartConfig = chartModel.getChartConfig().get(1);
        JSONObject dimensionViewsRight = chartConfig.getDimensionViews();
        if (dimensionViewsRight == null) {
            dimensionViewsRight = new JSONObject();
        }

        // Right selectors use the right dataset from the page cache, written in afterCreateNewData
        // before this runs, while dimensionList still comes from the left dataset.
        Long rightDatasetId = getRightDataset();

        List<String> ignoreRightDimNumbers = new ArrayList<>(ignoreDimNumbers);
        List<String> serDimensionRange = getDimensionRange(chartConfig.getSerDim());
        if (serDimensionRange.size() == 1) {
            // 如果取值范围只有1个维度，则初始化统一人员选择器的数据
            AnalysisCanvasUserSelHelper.initMultipleMembers(this.getView(), modelCache, dimensionList, dimensionViewsRight, chartConfig.getSerDim(), chartConfig.getSerMems(), ignoreRightDimNumbers, "rightaxisdim", "rightaxisdimrange", AnalysisCanvasEnum.rightChart);
        } else {
            initMultipleMembers(this.getView(), dimensionList, serDimensionRange, ignoreRightDimNumbers, "rightaxisdim", "rightaxisdimrange", chartConfig.getSerRange());
        }

        // 初始化统一人员选择器
        AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(this.getView(), modelCache, IDUtils.toLong(canvasId),
                rightDatasetId, chartConfig.getDims(), dimensionViewsRight, AnalysisCanvasEnum.rightChart, ignoreRightDimNumbers);
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), rightDatasetId, AnalysisCanvasEnum.rightChart, ignoreRightDimNumbers);
    }

    /**
     * Rebuilds the left dimension entry, leaving out the ranges of the horizontal and left series
     * dimensions; a blank argument adds nothing to the exclusions.
     */
    private void rebuildLeftDimEntry(String horDim, String leftAxisDim) {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }

        List<String> ignoreLeftDimNumbers = new ArrayList<>(4);
        if (StringUtils.isNotBlank(horDim)) {
            ignoreLeftDimNumbers.addAll(getDimensionRange(horDim));
        }
        if (StringUtils.isNotBlank(leftAxisDim)) {
            ignoreLeftDimNumbers.addAll(getDimensionRange(leftAxisDim));
        }
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(getCanvasId(getView())), this.getModelId(), IDUtils.toLong(getDatasetId(getView())), AnalysisCanvasEnum.leftChart, ignoreLeftDimNumbers);
    }

    /**
     * Right counterpart of rebuildLeftDimEntry, built over the right dataset from the page cache.
     */
    private void rebuildRightDimEntry(String horDim, String rightAxisDim) {
        Long modelId = getModelId();
        Long rightDatasetId = getRightDataset();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }

        List<String> ignoreRightDimNumbers = new ArrayList<>(4);
        if (StringUtils.isNotBlank(horDim)) {
            ignoreRightDimNumbers.addAll(getDimensionRange(horDim));
        }
        if (StringUtils.isNotBlank(rightAxisDim)) {
            ignoreRightDimNumbers.addAll(getDimensionRange(rightAxisDim));
        }
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(getCanvasId(getView())), this.getModelId(), rightDatasetId, AnalysisCanvasEnum.rightChart, ignoreRightDimNumbers);
    }

    /**
     * 打开维度选择器
     *
     * @param dimNumber    维度
     * @param callback     回调ID
     * @param singleSelect 是否单选
     */
    private void openDimSelect(String dimNumber, String callback, boolean singleSelect, String viewKey) {
        Long modelId = this.getModelId();
        // The right view key selects the right dataset; the horizontal and left pickers use the
        // canvas dataset.
        Long dataSetId = "dimension_view_right".equals(viewKey) ? this.getRightDataset() : IDUtils.toLong(this.getDatasetId(this.getView()));

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);

        // Members are always filtered by model. Account members are further limited to the
        // dataset, and Metric members to the currency, non-monetary and rate data types.
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
        }

        long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, viewKey, getView());
        String selectKey;
        // Range callbacks read the field's own cache key, and member callbacks read the
        // dimension's key. For example, chartLeftRangeCloseCallback reads leftaxisdimrange_select.
        if ("chartHorRangeCloseCallback".equals(callback)) selectKey = "herizontaldimrange";
        else if ("chartLeftRangeCloseCallback".equals(callback)) selectKey = "leftaxisdimrange";
        else if ("chartRightRangeCloseCallback".equals(callback)) selectKey = "rightaxisdimrange";
        else selectKey = dimNumber;

        String selectItemStr = this.getPageCache().get(selectKey + "_select");
        // Right-axis callbacks read the _select_1 suffix instead, matching what cacheSelectedDim
        // stores for them.
        if ("chartMemberCloseCallback1".equals(callback) || "chartRightRangeCloseCallback".equals(callback)) {
            selectItemStr = this.getPageCache().get(selectKey + "_select_1");
        }
        // singleSelect opens the plain F7; otherwise the range F7 opens, which also takes the
        // business model of the chosen dataset.
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        } else {
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        }
    }

    @Override
    public Long getModelId() {
        // Converts the view's model id to a Long for the model cache and the QFilters.
        return IDUtils.toLong(this.getModelId(this.getView()));
    }

    private Long getRightDataset() {
        // Reads the right dataset id from the page cache key "dataset", not from the form field.
        return IDUtils.toLong(this.getPageCache().get("dataset"));
    }

    /**
     * Business model of the left dataset, used by beforeF7Select to limit the right dataset
     * picker.
     */
    private Long getLeftBizModelId() {
        Long datasetId = IDUtils.toLong(this.getDatasetId(this.getView()));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        return modelCache.getBusModelByDataSet(datasetId);
    }

    /**
     * True when both datasets map to the same business model. dealMsg uses it to choose between
     * keeping the right dataset and moving it to the new one.
     */
    private boolean isBizModelEqual() {
        Long datasetId = IDUtils.toLong(this.getDatasetId(this.getView()));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Long leftBizModel = modelCache.getBusModelByDataSet(datasetId);
        Long rightBizModel = modelCache.getBusModelByDataSet(this.getRightDataset());
        return IDUtils.equals(leftBizModel, rightBizModel);
    }
}
