/*
 * Runs a form for keeping the forecast parameters of one chosen model. The form holds header
 * fields (data type, version, sample length, model use, request type and a show flag), a target
 * entry, and a factor entry that lists the factors of the current target row. The model id is kept
 * as a string in the page cache under KEY_MODEL_ID and read back by getModelId, so cacheModelId
 * must run before initValue and initTargetEntry. Targets and factors are edited in modal child
 * forms whose close callbacks return a stored id, which is queried and written into the current
 * entry row. Stored rows are deleted after a confirm through the target and factor services, while
 * rows without an id are only removed from the grid.
 */
package kd.epm.eb.formplugin.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.forecast.PredictParamFactorService;
import kd.epm.eb.business.forecast.PredictParamService;
import kd.epm.eb.business.forecast.PredictParamTargetService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.forecast.helper.ForecastHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * @Description 预测参数插件类，继承AbstractBasePlugin类，实现了BeforeF7SelectListener接口，实现了RowClickEventListener接口
 */
public class PredictParamPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, RowClickEventListener {

	/**
	 * Header field keys shared by save, which reads them, and initValue, which fills them;
	 * registerListener and beforeF7Select use the same datatype and version keys as literals.
	 */
	private static final String DATA_TYPE = "datatype";															//数据类型标识
	private static final String VERSION = "version";															//版本标识
	private static final String SAMPLE_LEN = "samplelen";														//样本时长标识
	private static final String USE_MODEL = "usemodel";															//参数使用模型标识
	private static final String REQ_TYPE = "reqtype";															//迭代请求类型标识
	private static final String SHOW = "show";																	//是否显示标识

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
		addClickListeners("target", "factor", "btn_del_target", "btn_del_factor", "btn_add_target", "btn_add_factor");
		BasedataEdit model = getControl("model");
		// The model, data type and version pickers all route through beforeF7Select, which decides
		// per field key how the picker is filtered or replaced.
		model.addBeforeF7SelectListener(this);
		BasedataEdit dataTypeEdit = getControl("datatype");
		dataTypeEdit.addBeforeF7SelectListener(this);
		BasedataEdit versionEdit = getControl("version");
		versionEdit.addBeforeF7SelectListener(this);
		// Only the target grid gets a row-click listener, because factor rows are always rebuilt
		// from the target row that is clicked.
		EntryGrid entryGrid = this.getControl("targetentry");
		entryGrid.addRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Resolves the model to open with for the model field; when no id comes back the form is
		// left unfilled and only a tip is shown.
		Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
		if (IDUtils.isNull(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "PredictParamPlugin_5", "epm-eb-formplugin", new Object[0]));
			return;
		}

		this.getModel().setValue("model", modelId);
		// The id must be cached before initValue and initTargetEntry, since both read it back
		// through getModelId.
		this.cacheModelId(modelId);

		this.initValue();
		this.initTargetEntry();
	}

	/**
	 * 绑定数据后
	 * @param e 事件对象
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Selects the first target row and loads its factors; selectDefaultRow does nothing when
		// the target entry is empty.
		this.selectDefaultRow(0);
	}

	/**
	 * 执行操作后
	 * @param e 事件对象
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		//操作关键字
		String operateKey = e.getOperateKey();
		//如果为预测对象分录新建分录操作
		if ("tnewentry".equals(operateKey)) {
			//获取当前预测对象分录的行索引
			int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("targetentry");
			//刷新预测因素分录
			this.refreshFactorEntry(rowIndex);
			//打开预测参数对象窗口
			this.openPredictParamTarget();
		}
		//如果为预测因素分录新建分录操作
		if ("fnewentry".equals(operateKey)) {
			//打开预测参数因素窗口
			this.openPredictParamFactor();
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// 点击预测对象分录行时刷新影响因素分录
		int row = evt.getRow();
		// Negative row indexes are ignored, so the factor entry keeps its current rows.
		if (row < 0) {
			return;
		}
		this.refreshFactorEntry(row);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		switch (key) {
			case "model" : {
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				// Starts from any filters already set on the model control and appends the model
				// filter for this view, so both apply to the list.
				List<QFilter> qFilterList = this.<BasedataEdit> getControl("model").getQFilters();
				// getQFilters may return null, in which case a new list is used so the append
				// below still works.
				if (qFilterList == null) {
					qFilterList = new ArrayList<>();
				}
				qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
				showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
				break;
			}
			case "datatype":
			case "version": {
				Long modelId = this.getModelId();
				// A zero model id means no model has been chosen yet, so the picker is cancelled
				// after the tip.
				if (modelId == 0L) {
					this.getView().showTipNotification(ResManager
							.loadKDString("请先选择体系。", "ExpenseAdjustParamShowPlugin_2",
							"epm-eb-formplugin", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}

				// Both fields share one single-select member picker; the dimension comes from the
				// field key, DataType for datatype and Version otherwise, and only leaf members
				// can be picked.
				MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId,
						key.equals("datatype") ? SysDimensionEnum.DataType.getNumber() :
								SysDimensionEnum.Version.getNumber()), ListSelectedRow.class.getName());
				f7Param.setOnlySelLeaf(true);
				NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
				break;
			}
			default:
		}
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String ctrlKey = ctrl.getKey();
		if ("target".equals(ctrlKey)) {
			this.openPredictParamTarget();
		}
		else if ("factor".equals(ctrlKey)) {
			this.openPredictParamFactor();
		}
		else if ("btn_del_target".equals(ctrlKey)) {
			EntryGrid entry = this.getControl("targetentry");
			int[] selectedRows = entry.getEntryState().getSelectedRows();
			// Only selected rows holding a stored target id count; if any exist, deletion waits
			// for confirmCallBack under the btn_del_target callback id.
			List<Long> ids = this.getSelectedIds(selectedRows, "targetid");
			if (CollectionUtils.isNotEmpty(ids)) {
				this.getView().showConfirm(ResManager.loadKDString("将删除选中行预测对象数据，请确认是否删除？", "PredictParamPlugin_7",
						"epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("btn_del_target", this));
			}
			else if (selectedRows.length == 1) {
				this.getView().getModel().deleteEntryRows("targetentry", selectedRows);
				this.getModel().beginInit();
				int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("targetentry");
				// The factor entry is rebuilt for whichever row is current after the delete, or
				// cleared if that row has no stored id.
				this.refreshFactorEntry(rowIndex);
			}
		}
		else if ("btn_del_factor".equals(ctrlKey)) {
			EntryGrid entry = this.getControl("factorentry");
			int[] selectedRows = entry.getEntryState().getSelectedRows();
			List<Long> ids = this.getSelectedIds(selectedRows, "factorid");
			if (CollectionUtils.isNotEmpty(ids)) {
				this.getView().showConfirm(ResManager.loadKDString("将删除选中行影响因素数据，请确认是否删除？", "PredictParamPlugin_8",
						"epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("btn_del_factor", this));
			}
			else {
				// Unlike the target branch, with no stored ids every selected factor row is
				// removed from the grid, whatever the count.
				this.getView().getModel().deleteEntryRows("factorentry", selectedRows);
				this.getModel().beginInit();
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The permission check runs for every toolbar item before the save key is matched.
		checkPermission(this.getView(), evt.getItemKey());
		String key = evt.getItemKey();
		if ("btn_save".equals(key)) {
			this.save();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if ("model".equals(key)) {
			Long modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
			// Clearing the model field puts back the previously cached model id instead of leaving
			// it empty.
			if (IDUtils.isNull(modelId)) {
				this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
			}
			else {
				// Choosing the same model again returns early, so the header and entries are not
				// reloaded.
				if (modelId.equals(IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID")))) {
					return;
				}

				// A different model is saved as the user's choice, cached, and the header and both
				// entries reloaded, with the first target row selected.
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
				this.cacheModelId(modelId);
				this.initValue();
				this.initTargetEntry();
				this.selectDefaultRow(0);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		String actionId = evt.getActionId();
		// Both callbacks return one id as a Long; a null or empty id leaves the entries unchanged.
		Long targetId = (Long) evt.getReturnData();
		if ("paramTargetCloseCallback".equals(actionId) && IDUtils.isNotEmptyLong(targetId)) {
			// The queried record is written into the row that is current when the child closes, so
			// that row's values are replaced.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("targetentry");
			DynamicObject target = PredictParamTargetService.getInstance().query(targetId);
			this.setTargetEntryRow(target, rowIndex);
		}

		// For the factor callback the same returned value is a factor id, queried from the factor
		// service.
		if ("paramFactorCloseCallback".equals(actionId) && IDUtils.isNotEmptyLong(targetId)) {
			int rowIndex = this.getModel().getEntryCurrentRowIndex("factorentry");
			DynamicObject factor = PredictParamFactorService.getInstance().query(targetId);
			this.setFactorEntryRow(factor, rowIndex);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String key = evt.getCallBackId();
		if ("btn_del_target".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
			// All selected rows are deleted, matching the selection the confirm was raised for.
			EntryGrid entry = this.getControl("targetentry");
			int[] selectedRows = entry.getEntryState().getSelectedRows();
			List<Long> ids = this.getSelectedIds(selectedRows, "targetid");
			//删除预测对象服务
			ids.forEach(id -> PredictParamTargetService.getInstance().delete(id));
			this.getView().getModel().deleteEntryRows("targetentry", selectedRows);
			this.getModel().beginInit();


			// The current row is read after the delete, because removing rows moves the
			// current index. The factor entry is rebuilt for whatever row now holds that index.
			int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("targetentry");
			this.refreshFactorEntry(rowIndex);
		}

		if ("btn_del_factor".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
			EntryGrid entry = this.getControl("factorentry");
			int[] selectedRows = entry.getEntryState().getSelectedRows();
			List<Long> ids = this.getSelectedIds(selectedRows, "factorid");
			//删除预测因素对象服务
			PredictParamFactorService.getInstance().delete(ids);
			this.getView().getModel().deleteEntryRows("factorentry", selectedRows);
			this.getModel().beginInit();
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 关闭页面时不提示数据变更
		this.getModel().setDataChanged(false);
	}

	/**
	 * Selects the given target row in the grid and reloads its factors; with an empty target entry
	 * nothing is selected and the factor entry is left as it is.
	 */
	private void selectDefaultRow(int rowIndex) {
		DynamicObjectCollection targets = this.getView().getModel().getEntryEntity("targetentry");
		if (CollectionUtils.isNotEmpty(targets)) {
			EntryGrid entryGrid = this.getControl("targetentry");
			entryGrid.selectRows( rowIndex, true);

			this.refreshFactorEntry(rowIndex);
		}
	}

	/**
	 * A null row or a row without a stored target id clears the factor entry; in every case the
	 * factor grid is redrawn.
	 */
	private void refreshFactorEntry(int rowIndex) {
		DynamicObject row = this.getView().getModel().getEntryRowEntity("targetentry", rowIndex);
		if (row != null && IDUtils.isNotEmptyLong(row.getLong("targetid"))) {
			this.initFactorEntry(row.getLong("targetid"));
		}
		else {
			this.getView().getModel().deleteEntryData("factorentry");
		}
		this.getView().updateView("factorentry");
	}

	/**
	 * Checks run in the order data type, version, sample length, range; the first failure shows an
	 * error and returns, so nothing is saved.
	 */
	private void save() {
		DynamicObject dataType = (DynamicObject) this.getModel().getValue(DATA_TYPE);
		if (dataType == null) {
			this.getView().showErrorNotification(ResManager
					.loadKDString("请选择指定样本数据的数据类型。", "PredictParamPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}

		DynamicObject version = (DynamicObject) this.getModel().getValue(VERSION);
		if (version == null) {
			this.getView().showErrorNotification(ResManager
					.loadKDString("请选择指定样本数据的版本。", "PredictParamPlugin_1", "epm-eb-formplugin", new Object[0]));
			return;
		}

		Integer sampleLen = (Integer) this.getModel().getValue(SAMPLE_LEN);
		// A zero length is rejected the same way as an empty one.
		if (sampleLen == null || sampleLen == 0) {
			this.getView().showErrorNotification(ResManager
					.loadKDString("请选择指定样本数据期间。", "PredictParamPlugin_2",
					"epm-eb-formplugin", new Object[0]));
			return;
		}

		// The allowed range is read from the samplelen property of the eb_predict_param entity; if
		// that property is not an IntegerProp, no range check is made.
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType("eb_predict_param");
		DynamicProperty property = dt.getProperty("samplelen");
		if (property instanceof IntegerProp) {
			BigDecimal max = ((IntegerProp) property).getMax();
			BigDecimal min = ((IntegerProp) property).getMin();
			// Bounds are inclusive: with min 1 and max 60, a length of 60 passes and 72 is
			// rejected with the message showing [1,60].
			if (min.intValue() > sampleLen || max.intValue() < sampleLen) {
				this.getView().showErrorNotification(ResManager
						.loadResFormat("输入长度超出限定范围[%1,%2]。",
								"PredictParamPlugin_10", "epm-eb-formplugin",
								min, max));
				return;
			}
		}

		String useModel = (String) this.getModel().getValue(USE_MODEL);
		String reqType = (String) this.getModel().getValue(REQ_TYPE);
		boolean showFlag = (boolean) this.getModel().getValue(SHOW);
		// The header is saved against the cached model id; the returned id is used only in the log
		// text.
		Long id = PredictParamService.getInstance().save(this.getModelId(), dataType.getLong("id"),
				version.getLong("id"), sampleLen, useModel, reqType, showFlag);
		this.getView().showSuccessNotification(ResManager
				.loadKDString("保存成功。", "PredictParamPlugin_6", "epm-eb-formplugin", new Object[0]));

		MultiLangEnumBridge opName =
				new MultiLangEnumBridge("保存", "PredictParamPlugin_3", "epm-eb-formplugin");
		MultiLangEnumBridge opDesc =
				new MultiLangEnumBridge("默认参数id：%1$s保存成功",
						"PredictParamPlugin_4", "epm-eb-formplugin");
		// The saved id fills the %1$s placeholder of the log description.
		writeLog(null, "save", opName, opDesc, new String[] {String.valueOf(id)});
	}

	/**
	 * Rebuilds the target entry with one row per stored target of the current model, creating all
	 * rows first and filling them in query order; with no targets both entries are cleared.
	 */
	private void initTargetEntry() {
		DynamicObjectCollection targets = PredictParamTargetService.getInstance().queryByModel(this.getModelId());
		if (CollectionUtils.isNotEmpty(targets)) {
			this.getView().getModel().deleteEntryData("targetentry");
			this.getView().getModel().batchCreateNewEntryRow("targetentry", targets.size());
			// AtomicInteger gives the lambda a counter it can change, so the i-th target fills row
			// i.
			AtomicInteger row = new AtomicInteger(0);
			targets.forEach(target -> {
				int rowIndex = row.getAndIncrement();
				this.setTargetEntryRow(target, rowIndex);
			});
		} else {
			this.getView().getModel().deleteEntryData("targetentry");
			this.getView().getModel().deleteEntryData("factorentry");
		}
	}

	/**
	 * Builds the target's display name from the dimensions of its dataset and its stored dimview
	 * and dimconf JSON.
	 */
	private void setTargetEntryRow(DynamicObject target, int rowIndex) {
		long dataset = target.getLong("dataset");
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(target.getLong("model"));
		List<Dimension> dimensionList = modelCache.getDimensionList(dataset);
		JSONObject dimensionViews = JSON.parseObject(target.getString("dimview"));
		JSONObject dimMembers = JSON.parseObject(target.getString("dimconf"));
		String targetName = null;
		// If the name cannot be built, the stored target is deleted and the row stays unfilled;
		// the message shows rowIndex + 1, so row index 2 is reported as row 3.
		try {
			targetName = ForecastHelper.buildDimensionCombName(modelCache, dataset, dimensionList, dimensionViews,
					dimMembers);
		} catch (Exception e) {
			//维度组合名称构建失败时删除该预测对象并提示
			PredictParamTargetService.getInstance().delete(target.getLong("id"));
			this.getView().showErrorNotification(
					ResManager.loadResFormat("第%1行数据存在错误，错误信息是：”%2“。", "PredictParamPlugin_11", "epm-eb-formplugin",
							rowIndex + 1, e.getMessage())
			);
			return;
		}


		// The row keeps the target id that getSelectedIds, refreshFactorEntry and
		// openPredictParamFactor read, along with the dataset and the display name.
		this.getModel().setValue("targetid", target.getLong("id"), rowIndex);
		this.getModel().setValue("tdataset", dataset, rowIndex);
		this.getModel().setValue("target", targetName, rowIndex);
	}

	/**
	 * Same pattern as initTargetEntry, for the factors of one target; an empty result clears the
	 * factor entry.
	 */
	private void initFactorEntry(Long targetId) {
		DynamicObjectCollection factors = PredictParamFactorService.getInstance().queryByTarget(targetId);
		if (CollectionUtils.isNotEmpty(factors)) {
			this.getView().getModel().deleteEntryData("factorentry");
			this.getView().getModel().batchCreateNewEntryRow("factorentry", factors.size());
			AtomicInteger row = new AtomicInteger(0);
			factors.forEach(factor -> {
				int rowIndex = row.getAndIncrement();
				this.setFactorEntryRow(factor, rowIndex);
			});
		}
		else {
			this.getView().getModel().deleteEntryData("factorentry");
		}
	}

	/**
	 * Mirrors setTargetEntryRow and also stores the factor's model and name; the built name is
	 * held in targetName and written to the factor column.
	 */
	private void setFactorEntryRow(DynamicObject factor, int rowIndex) {
		long dataset =factor.getLong("dataset");

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(factor.getLong("model"));
		List<Dimension> dimensionList = modelCache.getDimensionList(dataset);
		JSONObject dimensionViews = JSON.parseObject(factor.getString("dimview"));
		JSONObject dimMembers = JSON.parseObject(factor.getString("dimconf"));
		String targetName = null;
		try {
			targetName = ForecastHelper.buildDimensionCombName(modelCache, dataset, dimensionList, dimensionViews,
					dimMembers);
		} catch (Exception e) {
			//维度组合名称构建失败时删除该影响因素并提示
			PredictParamFactorService.getInstance().delete(Collections.singletonList(factor.getLong("id")));
			this.getView().showErrorNotification(
					ResManager.loadResFormat("第%1行数据存在错误，错误信息是：”%2“。", "PredictParamPlugin_11", "epm-eb-formplugin",
							rowIndex + 1, e.getMessage())
			);
			return;
		}


		this.getModel().setValue("factorid", factor.getLong("id"), rowIndex);
		this.getModel().setValue("fmodel", factor.getLong("model"), rowIndex);
		this.getModel().setValue("fdataset", dataset, rowIndex);
		this.getModel().setValue("fname", factor.getString("name"), rowIndex);
		this.getModel().setValue("factor", targetName, rowIndex);
	}

	/**
	 * With no stored parameter for the model, the data type and version are set from the members
	 * found by the keys Actual and ACTUAL when they exist, and the sample length is set to 36; the
	 * other header fields are not touched. Otherwise all six header fields come from the stored
	 * record.
	 */
	private void initValue() {
		DynamicObject param = PredictParamService.getInstance().query(this.getModelId());
		if (param == null) {
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
			Member dataTypeMember = modelCacheHelper.getMember(SysDimensionEnum.DataType.getNumber(), null, "Actual");
			if (dataTypeMember != null) {
				this.getModel().setValue(DATA_TYPE, dataTypeMember.getId());
			}
			Member versionMember = modelCacheHelper.getMember(SysDimensionEnum.Version.getNumber(), null, "ACTUAL");
			if (versionMember != null) {
				this.getModel().setValue(VERSION, versionMember.getId());
			}
			this.getModel().setValue(SAMPLE_LEN, 36);
		}
		else {
			this.getModel().setValue(DATA_TYPE, param.getLong("datatype"));
			this.getModel().setValue(VERSION, param.getLong("version"));
			this.getModel().setValue(SAMPLE_LEN, param.getInt("samplelen"));
			this.getModel().setValue(USE_MODEL, param.getString("usemodel"));
			this.getModel().setValue(REQ_TYPE, param.getString("reqtype"));
			this.getModel().setValue(SHOW, param.getBoolean("show"));
		}
	}

	/**
	 * Opens the target child form modally with the model id and the current row's target id, or
	 * null when there is no row; the result returns through closedCallBack as
	 * paramTargetCloseCallback.
	 */
	private void openPredictParamTarget() {
		int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("targetentry");
		DynamicObject row = this.getView().getModel().getEntryRowEntity("targetentry", rowIndex);
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("eb_predict_param_target");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(this, "paramTargetCloseCallback"));
		fsp.setCustomParam("KEY_MODEL_ID", this.getModelId());
		fsp.setCustomParam("targetid", row == null ? null : row.getLong("targetid"));
		this.getView().showForm(fsp);
	}

	/**
	 * Needs a current target row with a stored id, otherwise a business exception stops the
	 * action; the child form opens in edit status with that target id and the current factor row's
	 * id.
	 */
	private void openPredictParamFactor() {
		int targetRowIndex = this.getView().getModel().getEntryCurrentRowIndex("targetentry");
		DynamicObject target = this.getView().getModel().getEntryRowEntity("targetentry", targetRowIndex);
		if (target == null || IDUtils.isEmptyLong(target.getLong("targetid"))) {
			throw new KDBizException(ResManager.loadKDString("请先选择有数据的预测对象再进行新增。",  "PredictParamPlugin_9",
					"epm-eb-formplugin", new Object[0]));
		}

		int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("factorentry");
		DynamicObject row = this.getView().getModel().getEntryRowEntity("factorentry", rowIndex);
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("eb_predict_param_factor");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(this, "paramFactorCloseCallback"));
		fsp.setCustomParam("KEY_MODEL_ID", this.getModelId());
		fsp.setStatus(OperationStatus.EDIT);
		fsp.setCustomParam("targetid", target.getLong("targetid"));
		fsp.setCustomParam("factorid", row == null ? null : row.getLong("factorid"));
		this.getView().showForm(fsp);
	}

	/**
	 * Maps selected row indexes to ids from the given column and drops empty ids, so unsaved rows
	 * are left out; rows [0,2] holding 15 and no id give [15].
	 */
	private List<Long> getSelectedIds(int[] selectedRows, String idKey) {
		return Arrays.stream(selectedRows)
				.mapToObj(i -> IDUtils.toLong(this.getModel().getValue(idKey, i)))
				.filter(IDUtils::isNotEmptyLong)
				.collect(Collectors.toList());
	}

	/**
	 * Stored as a string in the page cache; getModelId converts it back to a Long.
	 */
	private void cacheModelId(Long modelId) {
		this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
	}

	/**
	 * Reads the model id from the page cache, so it reflects the last cacheModelId call.
	 */
	@Override
	public Long getModelId() {
		return IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"));
	}

}
