/*
 * Lets a user edit a list of member ranges for an analysis canvas chart, one grid row per range,
 * and hands the checked list back to the calling page. The dimensions come from the
 * "dimension_field" parameter, matched against the dataset's dimensions. They define both a cloned
 * entity type with one property per dimension and an entry grid built at runtime. The real state
 * is a JSON list of ChartValueModel kept in the page cache under "range_data", with index i kept
 * aligned with grid row i: every add, copy, delete, move, F7 return and cleared field reloads that
 * list, changes it and writes it back. The grid only shows member names and scopes, and the OK
 * button validates the cached list, returns it with the chosen dimension views and closes the
 * form.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.ChartValueModel;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasPluginConstants;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasEntryHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPanelHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements ClickListener so that the dimension text fields created in onGetControl send their
 * clicks to click(), which opens the member F7.
 */
public class AnalysisCanvasChartBatchPlugin extends AbstractBasePlugin implements ClickListener {

	/**
	 * 当前新增行是否由复制产生
	 */
	private boolean isCopy;
	/**
	 * Pool name passed to every DimensionItem built in getAllDimension.
	 */
	private static final String POOL_RANGE = "rangePool";

	@Override
	public void initialize() {
		super.initialize();
		// 绑定自定义控件
		this.getView().addCustomControls(new String[] { "configentry" });

	}

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		// btn_copy first passes through beforeClick, which may cancel it; btn_ok starts validation
		// in click.
		this.addClickListeners(new String[] { "btn_addline", "btn_copy", "btn_batch", "btn_ok" });
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		final Label addLabel = this.getView().getControl("btn_addline");
		addLabel.setText(ResManager.loadKDString("添加分区", "AnalysisCanvasRangePlugin_3", "epm-eb-formplugin"));
		final Label delLabel = this.getView().getControl("btn_delline");
		delLabel.setText(ResManager.loadKDString("删除分区", "AnalysisCanvasRangePlugin_4", "epm-eb-formplugin"));
		final Label copyLabel = this.getView().getControl("btn_copy");
		copyLabel.setText(ResManager.loadKDString("复制分区", "AnalysisCanvasRangePlugin_5", "epm-eb-formplugin"));
		// 隐藏批量按钮
		this.getView().setVisible(false, "btn_batch");
		// 回显维度视图选择的值
		this.getPageCache().put("dimension_view", (String) this.getView().getFormShowParameter().getCustomParam("dimension_view"));
		this.getPageCache().put("range_data",
				(String) this.getView().getFormShowParameter().getCustomParam("member_range"));

		// 创建分录
		final EntryAp entryAp = createDynamicEntryAp();

		// With no dimensions there is nothing to lay out, so the grid keeps its static metadata
		// and gets no rows.
		if (entryAp == null) {
			return;
		}
		// 设置分录控件模型
		AnalysisCanvasPanelHelper.updateControlMetadata(this.getView(), "configentry", entryAp.createControl());
		// 初始化值
		this.initEntryValue();
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		final String key = e.getProperty().getName();
		// Only dimension fields are handled, and only when cleared: an emptied field sets that
		// dimension's members in the row's cached model to null, so the cache matches what is
		// shown. New selections arrive through closedCallBack, which updates the cache itself.
		if (AnalysisCanvasPluginConstants.isCustomItem(key)) {
			// Only the first entry of the change set is read.
			final int rowIndex = e.getChangeSet()[0].getRowIndex();
			final String newVal = (String) e.getChangeSet()[0].getNewValue();
			if (StringUtils.isEmpty(newVal)) {
				final DimensionItem dimItem = this.findItemByKey(key);
				final List<ChartValueModel> configDataList = this.getConfigData();
				final ChartValueModel configDto = configDataList.get(rowIndex);
				// If the row has no dimension models or the key maps to no dimension, the list is
				// written back unchanged.
				if (CollectionUtils.isNotEmpty(configDto.getDims()) && dimItem != null) {
					final Optional<DimensionModel> optional = configDto.getDims().stream()
							.filter(d -> d.getDim().equals(dimItem.getNumber())).findFirst();
					if (optional.isPresent()) {
						final DimensionModel dimDto = optional.get();
						dimDto.setMems(null);
					}
				}
				this.updateConfigData(configDataList);
			}
		}

	}

	@Override
	public void beforeClick(final BeforeClickEvent evt) {
		final String key = ((Control) evt.getSource()).getKey();
		// isCopy is reset on every button click, so it is true only when the latest click was
		// btn_copy; afterAddRow reads it to choose between copying selected rows and adding an
		// empty one.
		this.isCopy = "btn_copy".equals(key);
		if (this.isCopy) {
			final EntryGrid entryGrid = (EntryGrid) this.getControl("configentry");
			final int[] selectRows = entryGrid.getSelectRows();
			// Copying needs at least one selected row; otherwise a tip is shown and the click is
			// cancelled.
			if (selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的分录行。", "AnalysisCanvasRangePlugin_1", "epm-eb-formplugin"));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void click(final EventObject evt) {
		final String key = ((Control) evt.getSource()).getKey();
		if (key == null) {
			return;
		}
		// A dimension field key means a dimension text field was clicked; the other listened
		// buttons do nothing here.
		if ("btn_ok".equals(key)) {
			this.checkDimRange();
		} else if (AnalysisCanvasPluginConstants.isCustomItem(key)) {
			this.openMemberF7(key);
		}
	}

	@Override
	public void afterMoveEntryUp(final AfterMoveEntryEventArgs e) {
		super.afterMoveEntryUp(e);
		final int[] rowIndexArray = e.getRowIndexs();
		// Each listed row is swapped with the one above it in the cached list, which is reloaded
		// and saved for each index. Taking the indices in the given order moves a block such as
		// {2,3} as 2→1 and then 3→2, so the rows keep their order.
		for (final int rowIndex : rowIndexArray) {
			final List<ChartValueModel> dtoList = this.getConfigData();
			final ChartValueModel configDto = dtoList.remove(rowIndex);
			dtoList.add(rowIndex - 1, configDto);
			this.updateConfigData(dtoList);
		}
	}

	@Override
	public void afterMoveEntryDown(final AfterMoveEntryEventArgs e) {
		super.afterMoveEntryDown(e);
		final int[] rowIndexArray = e.getRowIndexs();
		// Indices are walked from last to first. With {1,2}, row 2 goes to 3 before row 1 goes to
		// 2. Walking forward would move row 1 to 2, then pick that same row up again and push it
		// to 3.
		for (int i = rowIndexArray.length - 1; i >= 0; i--) {
			final int rowIndex = rowIndexArray[i];
			final List<ChartValueModel> dtoList = this.getConfigData();
			final ChartValueModel configDto = dtoList.remove(rowIndex);
			dtoList.add(rowIndex + 1, configDto);
			this.updateConfigData(dtoList);
		}
	}

	/**
	 * 添加行数据
	 */
	@Override
	public void afterAddRow(final AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// A copy appends deep copies of the selected models, and a plain add appends an empty
		// model with one entry per dimension.
		if (this.isCopy) {
			this.copyRows();
		} else {
			this.addDtoRow();
		}
	}

	@Override
	public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		final int[] rowIndexArray = e.getRowIndexs();
		this.delDtoRow(rowIndexArray);
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("copyentryrow".equals(e.getOperateKey())) {
		}
	}

	/**
	 * 获取模型ID
	 */
	@Override
	public Long getModelId() {
		// The parent passes the model ID as a string custom parameter, which IDUtils.toLong turns
		// into a Long.
		final String modelId = (String) this.getView().getFormShowParameter().getCustomParam("model");
		return IDUtils.toLong(modelId);
	}

	/**
	 * 获取数据集ID
	 */
	public Long getDatasetId() {
		final String datasetId = (String) this.getView().getFormShowParameter().getCustomParam("dataset");
		return IDUtils.toLong(datasetId);
	}

	@Override
	public void getEntityType(final GetEntityTypeEventArgs e) {
		// 克隆已有的EntityType
		final MainEntityType mainEntityType;
		try {
			// The dimension properties are registered on the clone, and the clone then replaces
			// the entity type for this form. A CloneNotSupportedException is rethrown as a
			// KDException.
			mainEntityType = (MainEntityType) e.getOriginalEntityType()
					.clone();
			this.registerDynamicProps(mainEntityType);
			e.setNewEntityType(mainEntityType);
		} catch (final CloneNotSupportedException ex) {
			// 克隆失败
			throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()));
		}

	}

	@Override
	public void onGetControl(final OnGetControlArgs e) {
		final String ctrlKey = e.getKey();
		// A dimension field gets a text control whose clicks come back to this plugin. Keys that
		// match no dimension are left to the platform.
		if (AnalysisCanvasPluginConstants.isCustomItem(ctrlKey)) {
			final DimensionItem dimItem = this.findItemByKey(ctrlKey);
			if (dimItem != null) {
				final TextEdit edit = AnalysisCanvasEntryHelper.createEntryTextCtl(dimItem.getFieldKey(), "configentry", this.getModel(),
						this.getView());
				edit.addClickListener(this);
				e.setControl(edit);
			}
		} else if ("configentry".equals(ctrlKey)) { // 设置分录控件
			final EntryGrid entryGrid = (EntryGrid) e.getControl();
			if (entryGrid == null) {
				return;
			}
			// The grid's items are rebuilt each time: existing ones are cleared and one text
			// control is added per dimension, in getAllDimension order.
			entryGrid.getItems().clear();
			final List<DimensionItem> allDimension = this.getAllDimension();
			if (CollectionUtils.isNotEmpty(allDimension)) {
				allDimension.forEach(dimItem -> {
					final TextEdit textCtl = AnalysisCanvasEntryHelper.createEntryTextCtl(dimItem.getFieldKey(), "configentry",
							this.getModel(), this.getView());
					entryGrid.getItems().add(textCtl);
				});
			}
		}
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		final String actionId = evt.getActionId();
		if (AnalysisCanvasPluginConstants.isCustomItem(actionId)) {
			// The action ID is expected to be a dimension field key. A return with no data, or for
			// a key that matches no dimension, changes nothing.
			if (evt.getReturnData() == null) {
				return;
			}
			final DimensionItem dimItem = this.findItemByKey(actionId);
			if (dimItem == null) {
				return;
			}
			// 维度ID，成员信息
			if (evt.getReturnData() instanceof DynamicObjectCollection) {
				final DynamicObjectCollection rows = (DynamicObjectCollection) evt.getReturnData();
				if (CollectionUtils.isNotEmpty(rows)) {
					// The selection applies to the grid's current row, whose index is also the
					// index into the cached list.
					final int rowIndex = this.getCurrRowIndex();
					final List<ChartValueModel> configDataList = this.getConfigData();
					final ChartValueModel configDto = configDataList.get(rowIndex);
					final StringBuilder sb = new StringBuilder();
					if (CollectionUtils.isNotEmpty(configDto.getDims())) {
						final Optional<DimensionModel> optional = configDto.getDims().stream()
								.filter(d -> d.getDim().equals(dimItem.getNumber())).findFirst();
						if (optional.isPresent()) {
							// Each returned row becomes a MemberModel with its number and scope,
							// and its name and scope are appended to the display text. Members are
							// stored only if the row already has a model for this dimension, but
							// the field text is set either way.
							final List<MemberModel> members = rows.stream().map(row -> {
								final MemberModel memDto = new MemberModel();
								memDto.setNum(row.getString("number"));
								memDto.setScope(row.getInt("scope"));
								AnalysisCanvasPluginHelper.buildMultiSelectF7ReturnValue(sb, row.getString("name"), row.getInt("scope"));
								return memDto;
							}).collect(Collectors.toList());

							final DimensionModel dimDto = optional.get();
							dimDto.setMems(members);
						}
					}

					// The view ID of the first returned row is recorded as this dimension's view
					// under dimension_view.
					final Long viewId = ((DynamicObject) rows.get(0)).getLong("viewid");
					AnalysisCanvasPluginHelper.setDimView(dimItem.getNumber(), "dimension_view", viewId, this.getView());

					// Text is written only when it holds a comma after its first character, with
					// its final character dropped; otherwise the field gets an empty string. The
					// cache is saved after setValue: if setValue fires propertyChanged, that
					// handler saves its own copy, and saving here afterwards keeps the new
					// members.
					this.getModel().setValue(actionId, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", rowIndex);
					this.updateConfigData(configDataList);
				}
			}
		}
	}

	/**
	 * 注册动态属性
	 */
	private void registerDynamicProps(MainEntityType mainEntityType) {
		final List<DimensionItem> dimItems = this.getAllDimension();
		// Without dimensions the entity type is left untouched. A null argument falls back to the
		// model's current entity type.
		if (CollectionUtils.isEmpty(dimItems)) {
			return;
		}
		if (mainEntityType == null) {
			mainEntityType = this.getModel().getDataEntityType();
		}
		final EntryType entryType = (EntryType) mainEntityType.getAllEntities().get("configentry");
		// Property indexes are created before the dimension properties are added. The entry is
		// flagged db-ignore; its values are kept in the page cache and returned to the parent.
		entryType.createPropIndexs();
		entryType.setDbIgnore(true);

		for (final DimensionItem item : dimItems) {
			AnalysisCanvasPanelHelper.registerSimplePropWithId(entryType, item.getFieldKey());
		}

	}

	/**
	 * 创建动态分录的映射关系
	 */
	private EntryAp createDynamicEntryAp() {
		// Returns null when no dimensions are configured, which afterCreateNewData takes as
		// nothing to build. Each dimension gets a text field keyed by its field key and labelled
		// with its name.
		final List<DimensionItem> dimItems = this.getAllDimension();
		if (CollectionUtils.isEmpty(dimItems)) {
			return null;
		}
		final EntryAp entryAp = AnalysisCanvasEntryHelper.createEntry("configentry");
		dimItems.forEach(item -> {
			AnalysisCanvasEntryHelper.createEntryTextFieldAp(entryAp, item.getFieldKey(), item.getName(), true);
		});
		return entryAp;
	}

	/**
	 * 初始化值
	 */
	private void initEntryValue() {
		final IDataModel dataModel = this.getControl("configentry").getModel();
		// Existing rows are deleted first so that the grid row count equals the cached list size
		// afterwards. With no cached data, one row and one empty model are created; with n cached
		// models, n rows are created and filled.
		dataModel.deleteEntryData("configentry");
		final List<ChartValueModel> dtoList = this.getConfigData();
		if (CollectionUtils.isEmpty(dtoList)) {
			dataModel.batchCreateNewEntryRow("configentry", 1);
			// 默认添加一个维度选择项1行
			this.addDtoRow();
		} else {
			dataModel.batchCreateNewEntryRow("configentry", dtoList.size());
			this.setDtoValueToModel(dtoList);
		}
		this.getControl("configentry").getModel();
	}

	private void setDtoValueToModel(final List<ChartValueModel> dtoList) {
		final List<DimensionItem> allDim = this.getAllDimension();
		final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
		// Fills grid row i from cached model i for every dimension, and completes each model along
		// the way.
		for (int i = 0; i < dtoList.size(); i++) {
			final ChartValueModel configDto = dtoList.get(i);
			List<DimensionModel> dimDtoList = configDto.getDims();
			if (dimDtoList == null) {
				dimDtoList = new ArrayList<>(16);
				configDto.setDims(dimDtoList);
			}
			// Collectors.toMap throws IllegalStateException if two models in one row share a
			// dimension number, so a row may hold each dimension only once.
			final Map<String, DimensionModel> dimDtoMap = dimDtoList.stream()
					.collect(Collectors.toMap(DimensionModel::getDim, v -> v));

			for (final DimensionItem dimItem : allDim) {
				final String fieldKey = dimItem.getFieldKey();
				final String dimNumber = dimItem.getNumber();
				// The member names below are looked up in the view chosen for this dimension.
				final long viewId = AnalysisCanvasPluginHelper.getViewId(this.getModelId(),
						this.getDatasetId(), dimNumber, "dimension_view", this.getView());
				DimensionModel dimDto = dimDtoMap.get(dimNumber);
				if (dimDto == null) {
					dimDto = new DimensionModel();
					dimDto.setDim(dimNumber);
					dimDto.setMems(new ArrayList<>(1));
					// A dimension missing from a row is added to that row's list here, and the
					// list is written back to the page cache once all rows are filled.
					dimDtoList.add(dimDto);
				}

				final List<MemberModel> members = dimDto.getMems();
				// A dimension without members leaves its cell as it is rather than clearing it.
				if (CollectionUtils.isEmpty(members)) {
					continue;
				}
				final StringBuilder sb = new StringBuilder();
				members.forEach(mem -> {
					// A member number that is not found gives an empty name, but its scope still
					// goes into the text.
					final Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, mem.getNum());
					AnalysisCanvasPluginHelper.buildMultiSelectF7ReturnValue(sb, member == null ? "" : member.getName(),
							mem.getScope());
				});

				// The same comma rule as in closedCallBack chooses between the trimmed text and an
				// empty string.
				this.getModel().setValue(fieldKey, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", i);
			}
		}
		// Saving after the loop keeps the dimension models added for missing dimensions.
		this.updateConfigData(dtoList);

	}

	/**
	 * 打开成员F7
	 */
	private void openMemberF7(final String key) {
		if (AnalysisCanvasPluginConstants.isCustomItem(key)) {
			final DimensionItem dimItem = this.findItemByKey(key);
			if (dimItem == null) {
				return;
			}
			final String dimNumber = dimItem.getNumber();
			final Long modelId = this.getModelId();
			final Long dataSetId = this.getDatasetId();
			final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
			final Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
			final List<QFilter> qFilters = new ArrayList<>(16);
			// Every dimension is limited to the current model. Account is also limited to the
			// dataset, and Metric to the currency, non-monetary and rate data types.
			qFilters.add(new QFilter("model", "=", modelId));
			if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
				qFilters.add(new QFilter("dataset", "=", dataSetId));
			} else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
				qFilters.add(new QFilter("datatype", "in",
						Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(),
								MetricDataTypeEnum.NONMONETARY.getIndex(),
								MetricDataTypeEnum.RATE.getIndex())));
			}

			final long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId,
					dimNumber,
					"dimension_view", this.getView());
			String selectItemStr = "";
			final int currRowIndex = this.getCurrRowIndex();
			// 已选择的成员
			final List<ChartValueModel> configData = this.getConfigData();
			// Members already chosen for this row and dimension are passed as JSON text. The
			// string stays empty when the row index is out of range, the row lacks the dimension,
			// or it has no members.
			if (CollectionUtils.isNotEmpty(configData) && configData.size() > currRowIndex) {
				final ChartValueModel configDto = configData.get(currRowIndex);
				final Optional<DimensionModel> optional = configDto.getDims().stream()
						.filter(dimDto -> dimNumber.equals(dimDto.getDim())).findFirst();
				if (optional.isPresent()) {
					final DimensionModel dimensionModel = optional.get();
					selectItemStr = CollectionUtils.isNotEmpty(dimensionModel.getMems())
							? JSONObject.toJSONString(AnalysisCanvasUserSelHelper.dimensionToText(modelCache, dimensionModel, viewId))
							: "";
				}
			}

			// The view may be changed only when no other row has members for this dimension and
			// the parent's isChangeView flag for it is true.
			final boolean enableView = this.checkViewSelect(configData, dimNumber, currRowIndex) && this.isChangeView(dimNumber);
			AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, key, qFilters,
					selectItemStr, this.getView(), this, null, false, enableView);

		}
	}

	// 判断当前控件否可修改视图
	private boolean checkViewSelect(final List<ChartValueModel> configData, final String dimNumber,
			final int currRowIndex) {
		// Builds a list of every row except the current one. For three rows with current row 0,
		// the result is true only when rows 1 and 2 each have a model for the dimension with no
		// members. A row without such a model gives false, and a list with only the current row
		// gives true.
		final List<ChartValueModel> newConfigData = new ArrayList<>(configData.size() - 1);
		for (int i = 0; i < configData.size(); i++) {
			if (i != currRowIndex) {
				newConfigData.add(configData.get(i));
			}
		}
		// allMatch returns true only when every other row has this dimension without members.
		return CollectionUtils.isEmpty(newConfigData) || newConfigData.stream().allMatch(e -> {
			final Optional<DimensionModel> optional = e.getDims().stream().filter(dimDto -> dimNumber.equals(dimDto.getDim())).findFirst();
			if (optional.isPresent()) {
				final DimensionModel dimensionModel = optional.get();
				return CollectionUtils.isEmpty(dimensionModel.getMems());
			}
			return false;
		});
	}

	private boolean isChangeView(final String dimNumber) {
		// The isChangeView parameter is a JSON object keyed by dimension number, and the flag
		// stored for dimNumber is returned.
		final JSONObject changeViews = JSONObject
				.parseObject((String) this.getView().getFormShowParameter().getCustomParam("isChangeView"));
		return changeViews.getBoolean(dimNumber);
	}

	/**
	 * 获取选中的下标
	 */
	private int getCurrRowIndex() {
		// This is the entry's current row, which closedCallBack and openMemberF7 use as the index
		// into the cached list.
		final int currRowIndex = this.getModel().getEntryCurrentRowIndex("configentry");
		return currRowIndex;
	}

	/**
	 * 获取选中的行
	 */
	private int[] getSelectRows() {
		final CardEntry cardEntry = this.getView().getControl("configentry");
		return cardEntry.getEntryState().getSelectedRows();
	}

	/**
	 * 获取行数据
	 */
	private List<ChartValueModel> getConfigData() {
		final String configData = this.getPageCache().get("range_data");
		// Each call parses a new list from the cache, so changes are lost unless they are passed
		// to updateConfigData. A blank cache value or an empty array yields a new empty list,
		// never null.
		if (StringUtils.isBlank(configData)) {
			return new ArrayList<>(16);
		}
		final List<ChartValueModel> dtoList = JSON.parseArray(configData, ChartValueModel.class);
		if (CollectionUtils.isEmpty(dtoList)) {
			return new ArrayList<>(16);
		}

		return dtoList;
	}

	private void updateConfigData(final List<ChartValueModel> dtoList) {
		// Replaces the whole cached list, so callers reload it with getConfigData before each
		// change.
		this.getPageCache().put("range_data", JSON.toJSONString(dtoList));
	}

	/**
	 * 获取当前分录的维度
	 */
	private List<DimensionItem> getAllDimension() {
		// 从缓存中加载
		final String DIMENSION_CACHE = "dimensionCache";
		final String dimensionFields = this.getPageCache().get(DIMENSION_CACHE);
		// The first call builds the list and caches it as JSON under dimensionCache, and later
		// calls parse that cache.
		if (StringUtils.isNotEmpty(dimensionFields)) {
			return JSON.parseArray(dimensionFields, DimensionItem.class);
		}
		final List<Dimension> dimensionList = this.getIModelCacheHelper().getDimensionList(IDUtils.toLong(this.getDatasetId()));
		final List<String> dimNumberList = JSONObject
				.parseArray((String) this.getView().getFormShowParameter().getCustomParam("dimension_field"), String.class);
		final List<DimensionItem> dimensionItems = new ArrayList<>(dimNumberList.size());
		// Items follow the order of the dimension_field parameter, and numbers with no matching
		// dataset dimension are dropped: [Entity, X] with a dataset holding only Entity gives one
		// item.
		dimNumberList.forEach(dimNumber -> {
			final Optional<Dimension> first = dimensionList.stream().filter(e -> dimNumber.equals(e.getNumber())).findFirst();
			if (first.isPresent()) {
				final Dimension dimension = first.get();
				final DimensionItem dimensionItem = new DimensionItem(dimension.getId(), dimension.getName(), dimension.getNumber(),
						dimension.getMemberModel(), dimension.getSeq(), POOL_RANGE);
				dimensionItems.add(dimensionItem);
			}
		});
		this.getPageCache().put(DIMENSION_CACHE, JSONObject.toJSONString(dimensionItems));
		return dimensionItems;
	}

	/**
	 * 根据key查找item
	 */
	private DimensionItem findItemByKey(final String key) {
		final List<DimensionItem> allDimension = this.getAllDimension();
		// Matches on field key, not on dimension number, and returns null when no dimension has
		// that key.
		final Optional<DimensionItem> optional = allDimension.stream().filter(d -> d.getFieldKey().equals(key)).findFirst();
		return optional.orElse(null);
	}

	/**
	 * 添加Dto
	 */
	private void addDtoRow() {
		// Appends one model with an entry per dimension and no members, to match the newly added
		// grid row.
		final List<ChartValueModel> dtoList = this.getConfigData();
		final ChartValueModel dto = new ChartValueModel();
		dto.setDims(this.createNewDimDto());
		dtoList.add(dto);
		this.updateConfigData(dtoList);
	}

	/**
	 * 复制行
	 */
	private void copyRows() {
		final EntryGrid entryGrid = (EntryGrid) this.getControl("configentry");
		final int[] selectRows = entryGrid.getSelectRows();
		final List<ChartValueModel> dtoList = this.getConfigData();
		// Deep copies of the selected rows' models are appended in selection order to the end of
		// the cached list. setDtoValueToModel then refills every grid row from the list and saves
		// it again.
		final List<ChartValueModel> copyData = Arrays.stream(selectRows)
				.mapToObj(dtoList::get).map(ChartValueModel::deepCopy).collect(Collectors.toList());

		dtoList.addAll(copyData);
		this.updateConfigData(dtoList);
		this.setDtoValueToModel(dtoList);

	}

	/**
	 * 删除分录
	 */
	private void delDtoRow(final int[] delRows) {
		final List<ChartValueModel> dtoList = this.getConfigData();
		// An empty cached list is left as it is.
		if (CollectionUtils.isEmpty(dtoList)) {
			return;
		}
		// rowIndex counts positions in the original list and rises for every element, removed or
		// not, so every index in delRows refers to a position before deletion: with four models
		// and {1,3}, models 0 and 2 remain.
		final AtomicInteger rowIndex = new AtomicInteger(0);
		final Iterator<ChartValueModel> iterator = dtoList.iterator();
		while (iterator.hasNext()) {
			iterator.next();
			final int andIncrement = rowIndex.getAndIncrement();
			if (Arrays.stream(delRows)
					.anyMatch(e -> e == andIncrement)) {
				iterator.remove();
			}
		}
		this.updateConfigData(dtoList);
	}

	/**
	 * 创建一个新的维度选择
	 */
	private List<DimensionModel> createNewDimDto() {
		final List<DimensionItem> allDim = this.getAllDimension();
		// One model per dimension, with its number set and its members left unset; checkDimRange
		// rejects such a row until members are chosen.
		return allDim.stream().map(dimItem -> {
			final DimensionModel dto = new DimensionModel();
			dto.setDim(dimItem.getNumber());
			return dto;
		}).collect(Collectors.toList());
	}

	/**
	 * 校验维度成员范围并返回给父页面
	 */
	private void checkDimRange() {
		final List<ChartValueModel> dtoList = this.getConfigData();

		// Every row must have dimension models, and each model needs at least one member. The
		// first failing row is reported by its 1-based number.
		for (int i = 0; i < dtoList.size(); i++) {

			final ChartValueModel dto = dtoList.get(i);

			if (CollectionUtils.isEmpty(dto.getDims())
					|| dto.getDims().stream().anyMatch(e -> CollectionUtils.isEmpty(e.getMems()))) {
				throw new KDBizException(
						ResManager.loadResFormat("第%1行数据存在维度成员为空，请填写。", "AnalysisCanvasRangePlugin_7", "epm-eb-formplugin",
								i + 1));
			}
		}

		// Each row's key joins the number of the first member of each dimension with "!", in the
		// row's dimension order: first members E01 and A1 give "E01!A1". The key's SHA-256 hash,
		// cut to a long by padToLong, stands for the row in the comparison.
		final List<Long> dimHashIds = dtoList.stream().map(e -> {
			final String key = e.getDims().stream()
					.filter(p -> CollectionUtils.isNotEmpty(p.getMems()))
					.map(p -> p.getMems().get(0).getNum())
					.collect(Collectors.joining("!"));
			return Hashing.sha256()
					.hashString(key, StandardCharsets.UTF_8)
					.padToLong();
		}).collect(Collectors.toList());

		// Every pair is compared both ways and the first match is reported: if rows 1 and 3 match,
		// i=0 and j=2 give a message naming rows 1 and 3.
		for (int i = 0; i < dimHashIds.size(); i++) {
			for (int j = 0; j < dimHashIds.size(); j++) {
				if (i != j && dimHashIds.get(i).equals(dimHashIds.get(j))) {
					throw new KDBizException(
							ResManager.loadResFormat("第%1行数据的维度成员组合与第%2行数据的维度成员组合相同，请重新选择。", "AnalysisCanvasRangePlugin_9",
									"epm-eb-formplugin",
									i + 1, j + 1));
				}
			}
		}

		// The parent receives the validated list and the dimension view map, both as JSON strings,
		// and the form then closes.
		final Map<String, String> returnData = new HashMap<>(16);
		returnData.put("range_data", JSON.toJSONString(dtoList));

		returnData.put("dimension_view",
				AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView()).toJSONString());

		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}

}
