/*
 * Form plugin that lets a model manager inspect and repair budget data for one model, business
 * model and dataset. It fills the same "entryentity" grid from one of three sources: cube cells
 * read through ShrekOlapReader, rows of a control-record table, or rows of the delete log. Toolbar
 * clicks arrive in itemClick. Delete and zero first check the member selection and open a Yes/No
 * box whose callback id routes confirmCallBack to removeData or clearData; these change the cube
 * through processShrekData and then re-run queryData. Each dimension cell holds "name\r\nnumber",
 * with system dimensions in the columns named by fieldIndexMap and custom dimensions in
 * "userdefined1" upward in dataset order, a layout that initEntry, getMemberKey and exportToFile
 * share. Delete, zero and restore start disabled and are switched on by the query whose rows they
 * act on.
 */
package kd.epm.eb.formplugin.dataanalyse;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.DeleteOlapDataLog;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 预算数据分析：查询数据、控制记录、操作日志，恢复、导出、删除及清0数据
 */
public class BgDataAnalysePlugin extends BgBaseDataPlugin  implements BeforeF7SelectListener {
	
	private static final Log log = LogFactory.getLog(BgDataAnalysePlugin.class);
	// 查询结果最大行数
	private static final int MAX_ROW_SIZE = 50000;
	// 最大自定义维度个数
	private static final int MAX_USER_DEFINED_SIZE = 8;
	
	/**
	 * System dimension number to grid column key, filled once in the static block below; a
	 * dimension with no entry here gets a null column key, while custom dimensions bypass this map
	 * and use userdefinedN.
	 */
	private static final Map<String, String> fieldIndexMap = new LinkedHashMap<>();
	
	/**
	 * 查询数据按钮
	 */
	private static final String BTN_QUERY_DATA = "btnquerydata";
	/**
	 * 查询控制记录按钮
	 */
	private static final String BTN_QUERY_CONTROL_DATA = "btncontroldata";
	/**
	 * 查询操作日志按钮
	 */
	private static final String BTN_QUERY_REMOVE_LOG = "btnqueryoperlog";
	/**
	 * 恢复数据按钮
	 */
	private static final String BTN_RECOVER = "btnrecover";
	/**
	 * 导出文件按钮
	 */
	private static final String BTN_EXPORT_FILE = "btnexportfile";
	/**
	 * 删除数据按钮
	 */
	private static final String BTN_DELETE_DATA = "btncleardata";
	/**
	 * 清零数据按钮
	 */
	private static final String BTN_CLEAR_DATA = "btnsetzero";
	/**
	 * 包含汇总数据复选框
	 */
	private static final String CHK_AGG = "chkagg";
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	/**
	 * 注册插件监听事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	
	/**
	 * 表单内新增的事件AfterCreateNewData，可以利用该事件来填充单据的初始化数据
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// The model id comes from the MODELID custom show parameter; when it is absent or zero the
		// form opens blank and every default below is skipped.
		Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("MODELID");
		if (modelId == null || modelId == 0L) {
			return;
		}
		// The model is set first because the business model default is chosen from it and the
		// dataset default from both, so these calls must stay in this order.
		this.getModel().setValue("model", modelId);
		DynamicObject model = this.getBizModel();
		this.setDefaultBusModel(model);
		this.setDefaultDataset(model, this.getBusModel());
		DynamicObject dataset = this.getDataset();
		
		// Grid columns and the dimension list are built only after the defaults are in place,
		// since both read the current model and dataset.
		this.initEntry(model, dataset);
		this.loadDimension(model, dataset);
		
		// A form opened for a given model keeps that model fixed.
		this.getView().setEnable(false, "model");
		
	}
	
	/**
	 * 在加载完界面和界面数据后，并且界面数据和界面的控件做了绑定。 也就是在model赋值并绑定控件视图后执行
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		// These three act on the rows of a particular query, so they stay off until one runs:
		// queryShrek enables delete and zero, queryOperationLog enables restore, and
		// queryControlData turns all three off again.
		this.getView().setEnable(false, BTN_CLEAR_DATA, BTN_DELETE_DATA, BTN_RECOVER);
		// 数据表、修改人、修改时间、冲减期间列不显示
		this.getView().setVisible(false, "table", "modifier", "modifytime", "occperiod");
		
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		
		String itemKey = evt.getItemKey();
		// Query, export and restore run at once; delete and zero only validate and ask for
		// confirmation here, and do their work later in confirmCallBack.
		switch (itemKey) {
		case BTN_QUERY_DATA:
			queryData();
			break;
		case BTN_QUERY_CONTROL_DATA:
			queryControlData();
			break;
		case BTN_QUERY_REMOVE_LOG:
			queryOperationLog();
			break;
		case BTN_RECOVER:
			recoverData();
			break;
		case BTN_EXPORT_FILE:
			exportToFile();
			break;
		case BTN_DELETE_DATA:
			// 先检查再弹框
			beforeRemoveData();
			break;
		case BTN_CLEAR_DATA:
			// 先检查再弹框
			beforeClearData();
			break;
		default :
			break;
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		super.beforeF7Select(evt);
	}
	
	/**
	 * 单据属性值改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}
	
	@Override
	protected void propertyChanged_model(PropertyChangedArgs event) {
		// 清空维度、数据
		this.getModel().deleteEntryData("dimensions");
		this.getModel().deleteEntryData("entryentity");
		Object object = this.getPropertyChangedValue(event);
		if (object instanceof DynamicObject) {
			// A new model picks a default business model; clearing the model clears the business
			// model too.
			this.setDefaultBusModel((DynamicObject)object);
		} else {
			// 清空业务模型
			this.getModel().setValue("busmodel", null);
		}
	}
	
	@Override
	protected void propertyChanged_busModel(PropertyChangedArgs event) {
		// 清空维度、数据
		this.getModel().deleteEntryData("dimensions");
		this.getModel().deleteEntryData("entryentity");
		
		Object object = this.getPropertyChangedValue(event);
		if (object instanceof DynamicObject) {
			// A new business model picks a default dataset from the current model; clearing it
			// clears the dataset.
			this.setDefaultDataset(this.getBizModel(), (DynamicObject)object);
		} else {
			// 清空账套
			this.getModel().setValue("dataset", null);
		}
	}
	
	@Override
	protected void propertyChanged_dataset(PropertyChangedArgs event) {
		DynamicObject model = this.getBizModel();
		DynamicObject dataset = this.getDataset();
		
		// Dimensions and grid columns are rebuilt for the new dataset; unlike the model and
		// business model handlers, existing data rows are not removed here.
		this.loadDimension(model, dataset);
		this.initEntry(model, dataset);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Only a Yes answer acts; the callback id is the button key given to
		// ConfirmCallBackListener in beforeRemoveData or beforeClearData.
		if (e.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
			switch (e.getCallBackId()) {
			case BTN_DELETE_DATA:
				// 调用 removeData 执行清除数据操作
				this.removeData();
				break;
			case BTN_CLEAR_DATA:
				// 调用 clearData 执行清0操作
				this.clearData();
				break;
			default :
				break;
			}
		}
	}
	
	/**
	 * 清空数据分录
	 */
	private void clearEntry() {
		// 清除数据信息
		this.getModel().deleteEntryData("entryentity");
	}
	
	/**
	 * 初始化数据信息，初始化数据维度列和自定义维度列控制
	 *
	 * @param model
	 *            体系
	 * @param dataset
	 *            账套
	 */
	private void initEntry(DynamicObject model, DynamicObject dataset) {
		// Nothing is shown or hidden until both model and dataset are known, or when the cache has
		// no dimension list for the dataset.
		if (model == null || dataset == null) {
			return;
		}
		// Dimensions come from the model cache in dataset order, which fixes the userdefinedN
		// numbering shared with the query and export methods.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getLong("id"));
		List<Dimension> dimensions = modelCacheHelper.getDimensionList(dataset.getLong("id"));
		if (dimensions == null) {
			return;
		}
		// 初始化时自定义维度号
		int index = 1;
		// 显示维度
		Set<String> cusColumns = new HashSet<>(MAX_USER_DEFINED_SIZE);
		// 隐藏维度
		Set<String> hideCusColumns = new HashSet<>(MAX_USER_DEFINED_SIZE);
		Dimension icDim = null;
		EntryGrid entry = this.getControl("entryentity");
		if (entry != null) {
			for (Dimension dimension : dimensions) {
				// Custom dimensions take columns userdefined1, userdefined2 and so on in the order
				// met, each headed by the dimension name; for a dataset with two custom
				// dimensions, userdefined1 and userdefined2 get headers and are shown, while
				// userdefined3 to userdefined8 are hidden below.
				if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
					// 自定义维度显示
					String dimKey = "userdefined" + (index++);
					cusColumns.add(dimKey);
					entry.setColumnProperty(dimKey, "header", dimension.getName());
				} else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
					// 内部公司
					icDim = dimension;
				}
			}
		}
		// 未使用的维度隐藏
		for (int i = 1; i <= MAX_USER_DEFINED_SIZE; i++) {
			String dimKey = "userdefined" + i;
			if (!cusColumns.contains(dimKey)) {
				hideCusColumns.add(dimKey);
			}
		}
		// 内部公司列按是否存在内部公司维度显示
		this.getView().setVisible(icDim != null, fieldIndexMap.get(SysDimensionEnum.InternalCompany.getNumber()));
		// 使用的自定义维度显示
		if (!cusColumns.isEmpty()) {
			this.getView().setVisible(Boolean.TRUE, cusColumns.toArray(new String[0]));
		}
		// 未使用的自定义维度隐藏
		if (!hideCusColumns.isEmpty()) {
			this.getView().setVisible(Boolean.FALSE, hideCusColumns.toArray(new String[0]));
		}
	}
	
	/**
	 * 选择维度成员
	 */
	@Override
	protected void click_selectMembers() {
		this.selectMembers(this.getView(), this.getModel(), this, this.getModelId(),
				this.getBusModelId(), this.getDatasetId(), true, true);
	}
	
	/**
	 * 查询当前账套在存储引擎中的数据，并按维度列显示
	 */
	private void queryShrek() {
		// Each query starts from an empty grid; delete and zero are enabled because they act on
		// the same member selection that filters this query.
		this.clearEntry();
		this.getView().setEnable(true, BTN_CLEAR_DATA, BTN_DELETE_DATA);
		this.getView().setVisible(false, "table");
		this.getView().setVisible(false, "occperiod");
		
		Long modelId = this.getModelId();
		Long datasetId = this.getDatasetId();
		
		Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(datasetId,
				"eb_dataset"));
		IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
		List<Dimension> dimensions = cacheHelper.getDimensionList(datasetId);
		String[] dimNumbers = cacheHelper.getDimensionNums(datasetId);
		// The query asks for every dimension of the dataset plus the money measure, drops null
		// cells and stops at MAX_ROW_SIZE rows.
		SelectCommandInfo query = new SelectCommandInfo();
		query.addDims(dimNumbers);
		query.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
		query.setExcludeNull(true);
		query.setTop(MAX_ROW_SIZE);
		
		// Each dimension with a non-empty selection becomes a filter; dimensions with nothing
		// selected are not filtered at all.
		Map<String, Set<String>> members = this.getMemberNums();
		if (members != null) {
			members.entrySet().forEach(p -> {
				if (!p.getValue().isEmpty()) {
					query.addFilter(p.getKey(), p.getValue().toArray(new String[0]));
				}
			});
		}
		
		List<Object[]> allValues = Lists.newArrayListWithExpectedSize(MAX_ROW_SIZE);
		Set<String> useColumns = Sets.newHashSetWithExpectedSize(dimensions.size());
		LogStats stats = new LogStats("budget-data-log : ");
		// Each row from the reader holds the measure value at index 0 and, at index i+1, the
		// member number for the i-th name in getDimensionNums; rows with a null value are dropped,
		// and the reader is closed even if reading fails.
		try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(cacheHelper.getModelobj(), dataset, query,
				this.hasAgg(), stats)) {
			while (reader.hasNext()) {
				Object[] values = reader.next();
				if (values != null && values[0] != null) {
					allValues.add(values);
				}
			}
		}
		
		// An empty result leaves the grid empty with no message.
		if (allValues.isEmpty()) {
			return;
		}
		// Rows are created in one batch inside beginInit/endInit, and the view is refreshed once
		// after all values are written.
		this.getModel().getDataEntity(true);
		this.getModel().beginInit();
		this.getModel().batchCreateNewEntryRow("entryentity", allValues.size());
		int rowCount = allValues.size();
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			Object[] values = allValues.get(rowIndex);
			int userDefined = 1;
			DynamicObject object =  this.getModel().getEntryRowEntity("entryentity", rowIndex);
			// Engine cells have no record id, modifier or time; "shrek" marks the row source in
			// the hidden table column.
			object.set("id", null);
			object.set("table", "shrek");
			object.set("value", values[0]);
			object.set("modifier", null);
			object.set("modifytime", null);
			object.set("dimkey", null);
			// 按账套维度顺序填充维度列
			int in = dimensions.size();
			for (int i = 0; i < in; i++) {
				Dimension dimension = dimensions.get(i);
				String showColumn;
				if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
					showColumn = "userdefined" + (userDefined++);
				} else {
					showColumn = fieldIndexMap.get(dimension.getNumber());
				}
				useColumns.add(showColumn);
				// A resolved member is shown as name, CRLF, number, and entity and account ids are
				// kept in orgid and accountid; an unresolved number is shown as the engine
				// returned it.
				Member member = getMemberByViewGroup(cacheHelper, datasetId, dimension.getNumber(), (String)values[i+1]);
				if (member != null) {
					object.set(showColumn, member.getName() + "\r\n" + member.getNumber());
					// 主体和科目
					if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
						object.set("orgid", member.getId());
					} else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
						object.set("accountid", member.getId());
					}
				} else {
					object.set(showColumn, values[i+1]);
				}
			}
		}
		this.getModel().endInit();
		this.getView().updateView("entryentity");
	}

	private Member getMemberByViewGroup(IModelCacheHelper cacheHelper, Long dataset,
			String dimNumber, String memberNum) {
		// The views of this dimension's view group for the dataset are tried in returned order and
		// the first view holding the number wins; with no views the member is looked up without a
		// view, and null means no view holds it.
		List<Long> views = cacheHelper.getViewGroupViewsByDataSetAndDimNumber(dataset, dimNumber);
		if (CollectionUtils.isEmpty(views)) {
			return cacheHelper.getMember(dimNumber, null, memberNum);
		}
		for (Long viewId : views) {
			Member member = cacheHelper.getMember(dimNumber, viewId, memberNum);
			if (member != null) {
				return member;
			}
		}
		return null;
	}

	/**
	 * 检查
	 * 
	 * @param verifyDataset 是否检查账套
	 * @return 是否通过检查
	 */
	protected boolean verify(boolean verifyDataset) {
		// The model is checked first, but the manager check below runs whatever that result is, so
		// a non-manager always gets the permission tip and false.
		boolean re = verifyModel();
		// 校验体系管理员权限
		if (!MemberPermHelper.isModelManager(getModelId())) {
			getView().showTipNotification(ResManager.loadKDString("非体系管理员，无权限操作。", "RoleManagementListPlugin_0",
					"epm-eb-formplugin", new Object[0]));
			return false;
		}
		// Business model, then dataset, are checked only while the previous checks pass; passing
		// false skips the dataset check.
		if (re) {
			re = verifyBusModel();
			if (re && verifyDataset) {
				re = verifyDataset();
			}
		}
		return re;
	}

	/**
	 * 检查
	 * @return 是否通过检查
	 */
	protected boolean verify() {
		return verify(true);
	}
	
	/**
	 * 查询数据
	 */
	public void queryData() {
		if (!this.verify()) {
			return;
		}
		// Engine rows carry no modifier or time, and restore works only on log rows, so those
		// columns and the restore button are turned off.
		this.getView().setVisible(Boolean.FALSE, "modifier", "modifytime");
		this.getView().setEnable(Boolean.FALSE, BTN_RECOVER);
		try {
			this.queryShrek();
		} catch (Exception e) {
			// Any failure is logged and shown with the request trace id and a hint to narrow the
			// selected range.
			log.error(e.getMessage(), e);
			this.getView().showErrorNotification(
					ResManager.loadResFormat("查询异常，尝试缩小查询范围。异常信息：%1，%2",
							"BgDataAnalysePlugin_32", "epm-eb-formplugin", RequestContext.get().getTraceId(), e.getMessage()));
		}
	}
	
	/**
	 * 查询控制记录
	 */
	public void queryControlData() {
		// The grid is cleared before validation, so a failed check still leaves it empty.
		this.clearEntry();
		
		if (!this.verify(false)) {
			return;
		}
		// Control records cannot be deleted, zeroed or restored from here, so all three buttons
		// are off, and the table column is shown to carry the record source.
		this.getView().setEnable(false, BTN_CLEAR_DATA, BTN_DELETE_DATA, BTN_RECOVER);
		this.getView().setVisible(Boolean.TRUE, "table");
		this.getView().setVisible(false, "occperiod", "modifier", "modifytime");
		
		DynamicObject bizModel = this.getBizModel();
		Long busModelId = this.getBusModelId();
		Long datasetId = this.getDatasetId();
		QFBuilder builder = new QFBuilder();
		long modelId = bizModel.getLong("id");
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("businessmodel", "=", busModelId));
		// The control-dimension setup is looked up by model and business model; without it there
		// is nothing to query, and the tip wording depends on whether the model is of the new
		// kind.
		DynamicObject ctrlDim = BusinessDataServiceHelper.loadSingle("eb_bgmcontroldimension",
				"id, entryentity.id, entryentity.dimensionid", builder.toArrays());
		if (ctrlDim == null) {
			String tipMessage = ResManager.loadKDString("业务模型没有设置控制维度。",
					"BgDataAnalysePlugin_14", "epm-eb-formplugin", new Object[0]);
			if (NewEbAppUtil.isNewEbModel(modelId)) {
				tipMessage = ResManager.loadKDString("当前体系没有设置控制维度",
						"BgDataAnalysePlugin_31", "epm-eb-formplugin", new Object[0]);
			}
			this.getView().showTipNotification(tipMessage);
			return;
		}
		Map<String, Set<String>> members = this.getMemberNums();
		// At least one member must be selected, since the selection becomes the where clause.
		if (members.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择查询控制记录的维度成员。",
					"BgDataAnalysePlugin_13", "epm-eb-formplugin", new Object[0]));
			return;
		}
		
		IModelCacheHelper cacheHelper = this.getModelCacheHelper(this.getModelId());
		List<Dimension> dimensions = cacheHelper.getDimensionList(datasetId);
		Map<String, Dimension> dimensionMap = cacheHelper.getDimensionMap();
		Map<Long, Dimension> dimensionIdMap = cacheHelper.getDimensionMapById();
		// Control dimension numbers in the order of the setup's entries; every later step skips
		// dimensions outside this set.
		Set<String> ctrlDims = Sets.newLinkedHashSet();
		for (DynamicObject entry : ctrlDim.getDynamicObjectCollection("entryentity")) {
			ctrlDims.add(dimensionIdMap.get(entry.getLong("dimensionid")).getNumber());
		}
		SqlBuilder sql = new SqlBuilder();
		// The fixed column list is always read; top 50000 keeps this row limit equal to
		// MAX_ROW_SIZE.
		sql.append("select top 50000 fid, fmodelid, fentitynumber, fbizid, fbiznumber, "
				+ "foperation, "
				+ "freqorgunitid, forgunitid, freqaccountid, faccountid, fbgperiodid, foccperiodid, fcurrencyid, fversionid, fatid, fctid, fdtid, fmetricid, "
				+ "famount, fcreatetime, fcreatorid, frefbizid");
		
		// Only control dimensions that are custom or internal company add an id column to the
		// select list; other control dimensions add nothing here.
		for (Dimension dimension : dimensions) {
			if (!ctrlDims.contains(dimension.getNumber())) {
				// 跳过非控制记录维度
				continue;
			}
			String field;
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				if (!ctrlDims.contains(dimension.getNumber())) {
					continue;
				}
				field = BgControlUtils.getUserDefinedIdField(dimension);
			} else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
				field = (String) BgControlRecordUtils.getBgMdRecordFields().get(dimension.getNumber());
			} else {
				continue;
			}
			sql.append(", ").append(field);
		}
		// The record table name is derived from the model and business model ids; if that table
		// does not exist the method returns with the grid empty and no message.
		String table = BgControlUtils.getBgControlRecordTable(bizModel.getLong("id"), busModelId);
		// 兼容判断表是否存在
		if (!SqlBatchUtils.hasTable(BgBaseConstant.epm, table)) {
			return;
		}
		// 根据是否存在冲减数据处理冲减期间字段
		BgControlRecordUtils.checkExistOccPeriodByRecord(table);
		
		sql.append(" from ").append(table);
		
		Set<String> useColumns = Sets.newHashSetWithExpectedSize(dimensions.size());
		// A condition is added for each selected dimension that is a control dimension and whose
		// selected numbers resolve to members in the business model's views, joined by and after a
		// single where. For Entity with two resolved members and Account with one, the text
		// becomes " where <entity field> in (id1, id2) and <account field> in (id3)"; selections
		// that resolve to nothing add no condition.
		if (!members.isEmpty()) {
			boolean appAnd = false;
			boolean hasWhere = false;
			for (Map.Entry<String, Set<String>> dimMember : members.entrySet()) {
				Dimension _dimension = dimensionMap.get(dimMember.getKey());
				List<Long> views = cacheHelper.getViewGroupViewsByBusModelAndDimNumber(busModelId, _dimension.getNumber());
				List<Member> _members = cacheHelper.getMembersByViews(_dimension, views, dimMember.getValue());
				if (!ctrlDims.contains(_dimension.getNumber())) {
					continue;
				}
				String field;
				if (BgDimensionServiceHelper.hasUserDefinedDimension(_dimension)) {
					if (!ctrlDims.contains(_dimension.getNumber())) {
						continue;
					}
					field = BgControlUtils.getUserDefinedIdField(_dimension);
				} else {
					field = (String) BgControlRecordUtils.getBgMdRecordFields().get(_dimension.getNumber());
				}
				if (_members == null || _members.isEmpty()) {
					continue;
				}
				if (!hasWhere) {
					sql.append(" where ");
					hasWhere = true;
				}
				if (appAnd) {
					sql.append(" and ");
				} else {
					appAnd = true;
				}
				sql.appendIn(field, _members.stream().map(BaseCache::getId).collect(Collectors.toList()));
			}
		}
		
		// Rows are added one at a time in init mode and the view is refreshed once at the end; any
		// failure is logged and its message shown as a tip.
		try (DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				int rowIndex = 0;
				StringBuilder str = new StringBuilder();
				this.getModel().getDataEntity(true);
				this.getModel().beginInit();
				while (ds.hasNext()) {
					Row row = ds.next();
					int userDefined = 1;
					rowIndex = this.getModel().createNewEntryRow("entryentity");
					DynamicObject object = this.getModel().getEntryRowEntity("entryentity", rowIndex);
					
					str.setLength(0);
					// The table column shows the table name, business number and business id, plus
					// the referenced business id when present, one item per line.
					str.append(table).append(',').append("\r\n");
					str.append("bizNumber=").append(row.getString("fbiznumber")).append(',').append("\r\n");
					str.append("bizId=").append(row.getString("fbizid"));
					
					if (StringUtils.isNotEmpty(row.getString("frefbizid"))) {
						str.append("\r\n").append("refbizid=").append(row.getString("frefbizid"));
					}
					object.set("id", row.getLong("fid"));
					object.set("table", str.toString());
					// Amounts are shown without trailing zeros in plain notation, so 1000.00
					// becomes "1000" and 12.50 becomes "12.5".
					object.set("value", row.getBigDecimal("famount").stripTrailingZeros().toPlainString());
					object.set("modifier", row.getLong("fcreatorid"));
					object.set("modifytime", row.getTimestamp("fcreatetime"));

					Long occPeriodId = row.getLong("foccperiodid");
					// 业务数据维度列显示
					for (Dimension dimension : dimensions) {
						if (!ctrlDims.contains(dimension.getNumber())) {
							if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
								userDefined++;
							}
							continue;
						}
						String column;
						String showColumn;
						if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
							column = BgControlUtils.getUserDefinedIdField(dimension);
							showColumn = "userdefined" + (userDefined++);
						} else {
							column = (String) BgControlRecordUtils.getBgMdRecordFields().get(dimension.getNumber());
							showColumn = fieldIndexMap.get(dimension.getNumber());
						}
						useColumns.add(showColumn);
						// Members are resolved by id in any view of the business model; an
						// unresolved id leaves the cell empty.
						Member _member = cacheHelper.getMemberByAnyView(busModelId, dimension.getNumber(), row.getLong(column));
						if (_member != null) {
							object.set(showColumn, _member.getName() + "\r\n" + _member.getNumber());
							// 主体和科目
							if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
								object.set("orgid", _member.getId());
							} else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
								object.set("accountid", _member.getId());
							}
						}
						// For the period or budget period dimension, a non-zero offset-period id
						// is shown in the occperiod column, which is made visible as soon as one
						// row has it.
						if ((SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
								|| SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()))
								&& occPeriodId != null && occPeriodId != 0L) {
							_member = cacheHelper.getMember(dimension.getNumber(), null, occPeriodId);
							if (_member != null) {
								object.set("occperiod", _member.getName() + "\r\n" + _member.getNumber());
								this.getView().setVisible(Boolean.TRUE, "occperiod");
							}
						}
					}
				}
				this.getModel().endInit();
				this.getView().updateView("entryentity");
			}
		} catch (Exception ex) {
			log.error("query-control-data-error:", ex);
			this.getView().showTipNotification(ex.getMessage());
		}
	}
	
	/**
	 * 删除数据之前先检查，然后再出确认框确定是否删除数据
	 */
	public void beforeRemoveData() {
		// Deleting needs a non-empty member selection that includes the Version dimension; only
		// then is the Yes/No box shown.
		Map<String, Set<String>> dimMembers = this.getMemberNums();
		if (dimMembers == null || dimMembers.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要处理的维度成员范围，至少需要一个维度成员。",
					"BgDataAnalysePlugin_23", "epm-eb-formplugin", new Object[0]));
			return;
		}
		if (!dimMembers.containsKey(SysDimensionEnum.Version.getNumber())) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要处理的版本。",
					"BgDataAnalysePlugin_24", "epm-eb-formplugin", new Object[0]));
			return;
		}
		ConfirmCallBackListener callBack = new ConfirmCallBackListener(BTN_DELETE_DATA, this);
		this.getView().showConfirm(
				ResManager.loadKDString("删除选择的维度成员范围，关联的数据将无法恢复，确认删除？",
						"BgDataAnalysePlugin_9", "epm-eb-formplugin", new Object[0]),
				MessageBoxOptions.YesNo, callBack);
	}
	
	/**
	 * 删除已经选择的维度成员的数据
	 */
	public void removeData() {
		// Validation is repeated after confirmation, and the grid is re-queried afterwards so it
		// shows what remains.
		if (!this.verify()) {
			return;
		}
		this.processShrekData(true);
		this.queryData();
	}
	
	/**
	 * 清0数据之前先检查，然后再出确认框确定是否清零数据
	 */
	public void beforeClearData() {
		// Same checks as for deleting: a non-empty selection that includes Version.
		Map<String, Set<String>> dimMembers = this.getMemberNums();
		if (dimMembers == null || dimMembers.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要处理的维度成员范围，至少需要一个维度成员。",
					"BgDataAnalysePlugin_23", "epm-eb-formplugin", new Object[0]));
			return;
		}
		if (!dimMembers.containsKey(SysDimensionEnum.Version.getNumber())) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要处理的版本。",
					"BgDataAnalysePlugin_24", "epm-eb-formplugin", new Object[0]));
			return;
		}
		ConfirmCallBackListener callBack = new ConfirmCallBackListener(BTN_CLEAR_DATA, this);
		this.getView().showConfirm(
				ResManager.loadKDString("若将当前所选数据的数值清除，则数值不可恢复，确认清除所选维度成员范围关联的数据？",
						"BgDataAnalysePlugin_11", "epm-eb-formplugin", new Object[0]),
				MessageBoxOptions.YesNo, callBack);
	}
	
	/**
	 * 清0所有已选中的维度成员数据
	 */
	public void clearData() {
		if (!this.verify()) {
			return;
		}
		this.getView().setVisible(Boolean.FALSE, "modifier", "modifytime");
		// After zeroing, queryData re-reads the range so the grid shows the zeroed cells.
		this.processShrekData(false);
		this.queryData();
	}
	
	/**
	 * 处理删除或清0数据逻辑
	 * @param isClear true：删除数据；false：清0数据
	 */
	protected void processShrekData(boolean isClear) {
		// Unlike queryShrek, the read here has no row limit and excludes summary data, so every
		// stored cell in the selected range is collected before anything changes.
		Long modelId = this.getModelId();
		Long datasetId = this.getDatasetId();
		IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
		Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset"));
		String[] dimNumbers = cacheHelper.getDimensionNums(datasetId);
		Map<String, Set<String>> members = this.getMemberNums();
		SelectCommandInfo query = new SelectCommandInfo();
		query.addDims(dimNumbers);
		query.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
		query.setExcludeNull(true);
		members.forEach((dim, nums) -> {
			if (!nums.isEmpty()) {
				query.addFilter(dim, nums.toArray(new String[0]));
			}
		});
		LogStats stats = new LogStats("budget-data-process : ");
		List<Object[]> cells = Lists.newArrayList();
		try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(cacheHelper.getModelobj(), dataset, query, false, stats)) {
			while (reader.hasNext()) {
				cells.add(reader.next());
			}
		}
		// Cell arrays hold the value at index 0, so the metric member number sits one position
		// after Metric's place in dimNumbers.
		int metricIndex = Lists.newArrayList(dimNumbers).indexOf(SysDimensionEnum.Metric.getNumber()) + 1;
		if (isClear) {
			// 按指标逐个删除所选维度成员范围的数据
			Map<String, Set<String>> range = new HashMap<>(members);
			range.remove(SysDimensionEnum.Metric.getNumber());
			Set<String> metrics = cells.stream().map(cell -> (String) cell[metricIndex]).collect(Collectors.toSet());
			for (String metric : metrics) {
				ShrekOlapServiceHelper.deleteData(modelId, datasetId, range, metric);
			}
			return;
		}
		// Zeroing writes every read cell back with value zero through one save session closed by
		// try-with-resources; the read arrays are reused, and their member numbers are already in
		// dimNumbers order.
		try (IShrekSave save = ShrekOlapServiceHelper.saveData(cacheHelper.getModelobj(), dataset, dimNumbers,
				ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
			for (Object[] cell : cells) {
				cell[0] = BigDecimal.ZERO;
				save.addValues(cell);
			}
		}
	}
	
	/**
	 * 获取当前行数据的维度成员编码
	 * 
	 * @param object 数据行信息
	 * @param modelCacheHelper 模型缓存助手
	 * @param dimensions 维度集合
	 * @return 维度短编码@成员编码! 拼接的字符串
	 */
	protected String getMemberKey(DynamicObject object, IModelCacheHelper modelCacheHelper,
			List<Dimension> dimensions) {
		// Any null argument gives null.
		if (object == null || modelCacheHelper == null || dimensions == null) {
			return null;
		}
		int userDefined = 1;
		StringBuilder str = new StringBuilder();
		// Dimension columns are found as in the query methods: userdefinedN for custom dimensions
		// in order, fieldIndexMap for the rest.
		for (Dimension dimension : dimensions) {
			String column;
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				column = "userdefined" + (userDefined++);
			} else {
				column = fieldIndexMap.get(dimension.getNumber());
			}
			String tmpStr = object.getString(column);
			// Only cells holding name, CRLF, number contribute. With short numbers X and Y and
			// cells "Head Office\r\nHO" and "Sales\r\n6001", the key is "X@HO!Y@6001!", the same
			// shape that recoverData and queryOperationLog split on ! and @; no usable cell gives
			// an empty string.
			if (StringUtils.isNotEmpty(tmpStr)) {
				// 显示信息为 名称、换行、编码，分割后取编码部分
				String[] tmpStrs = tmpStr.split("\r\n");
				if (tmpStrs.length > 1) {
					str.append(dimension.getShortNumber()).append('@').append(tmpStrs[1]).append('!');
				}
			}
		}
		return str.toString();
	}
	
	/**
	 * 导出文件
	 */
	protected void exportToFile() {
		// Export needs valid selections and a non-empty grid, and writes the grid as it currently
		// stands, whichever query filled it.
		if (!this.verify()) {
			return;
		}
		
		DynamicObjectCollection objs = this.getModel().getEntryEntity("entryentity");
		if (objs == null || objs.isEmpty()) {
			this.getView().showMessage(ResManager.loadKDString("数据集未找到数据，无法导出数据。", "BgDataAnalysePlugin_12", "epm-eb-formplugin", new Object[0]));
			return;
		}
		Long modelId = this.getModelId();
		Long datasetId = this.getDatasetId();
		int userDefined = 1;
		IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
		List<Dimension> dimensions = cacheHelper.getDimensionList(datasetId);
		Map<String, String> dimName = new HashMap<>(dimensions.size());
		Set<String> columns = Sets.newLinkedHashSet();
		columns.add("table");
		columns.add("value");
		// 未开启存储引擎时才导出修改人，修改时间字段
		if (!ShrekOlapServiceHelper.isStartShrek()) {
			columns.add("modifier");
			columns.add("modifytime");
		}
		boolean hasOccPeriod = false;	// 是否有冲减期间
		int in = objs.size();
		// The offset-period column is exported only when at least one row has a value in it.
		for (int i = 0; i < in; i++) {
			DynamicObject obj = objs.get(i);
			if (obj.containsProperty("occperiod") && !StringUtils.isEmpty(obj.getString("occperiod"))) {
				hasOccPeriod = true;
			}
		}
		// dimName maps each exported dimension column to the dimension name and marks which
		// columns are split into a code cell and a name cell.
		for (Dimension dimension : dimensions){
			String column;
			// 自定义维度文本
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				column = "userdefined" + (userDefined++);
				dimName.put(column.toLowerCase(), dimension.getName());
			} else if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
					|| SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
				column = fieldIndexMap.get(dimension.getNumber());
				dimName.put(column, dimension.getName());
			} else {
				column = fieldIndexMap.get(dimension.getNumber());
				if (column != null) {
					dimName.put(column.toLowerCase(), dimension.getName());
				}
			}
			columns.add(column);
			// The offset-period column joins right after the period or budget period dimension.
			if ((SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()) || 
					SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) && hasOccPeriod) {
				columns.add("occperiod");
				dimName.put("occperiod", ResManager.loadKDString("冲减期间", "BgDataAnalysePlugin_30", "epm-eb-formplugin", new Object[0]));
			}
		}
		XSSFWorkbook book = new XSSFWorkbook();
		XSSFSheet sheet = book.createSheet();
		XSSFRow row;
		EntryGrid entryGrid = this.getControl("entryentity");
		// 分录字段
		List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
		List<String> fields = new ArrayList<>(fieldEdits.size());

		// 创建Excel的表头，维度名称列的属性以number结尾
		// 维度列导出维度编码和维度名称两列
		row = sheet.createRow(0);
		int jn = fieldEdits.size();
		int index = 0;
		for (int j = 0 ; j < jn ; j++) {
			FieldEdit edit = fieldEdits.get(j);
			String column = edit.getProperty().getName();
			if (!columns.contains(column)) {
				continue;
			}
			// A dimension column yields two header cells, code then name, recorded as column and
			// column+"number"; the table column adds a second key cell backed by the row id.
			if (dimName.containsKey(column)) {
				// 字段编码
				XSSFCell cell = row.createCell(index++);
				cell.setCellValue(ResManager.loadResFormat("%1编码", "BgDataAnalysePlugin_27",
						"epm-eb-formplugin", dimName.get(column)));
				fields.add(column);
				// 字段名称
				cell = row.createCell(index++);
				cell.setCellValue(ResManager.loadResFormat("%1名称", "BgDataAnalysePlugin_28",
						"epm-eb-formplugin", dimName.get(column)));
				fields.add(column + "number");
			} else if ("value".equals(column)){
				XSSFCell cell = row.createCell(index++);
				cell.setCellValue(ResManager.loadKDString("数值", "BgDataAnalysePlugin_20", "epm-eb-formplugin", new Object[0]));
				fields.add(column);
			} else if ("table".equals(column)){
				XSSFCell cell = row.createCell(index++);
				cell.setCellValue(ResManager.loadKDString("数据表", "BgDataAnalysePlugin_21", "epm-eb-formplugin", new Object[0]));
				fields.add(column);
				cell = row.createCell(index++);
				cell.setCellValue(ResManager.loadKDString("主键", "BgDataAnalysePlugin_22", "epm-eb-formplugin", new Object[0]));
				fields.add("id");
			} else {
				XSSFCell cell = row.createCell(index++);
				cell.setCellValue(column);
				fields.add(column);
			}
		}
		// 创建Excel的内容（文本类型）
		int in1 = objs.size();
		// Data rows start below the header row, one per grid row.
		for (int i = 0; i < in1; i++) {
			DynamicObject obj = objs.get(i);
			row = sheet.createRow(i + 1);
			// 设置每一行的每个单元格
			int jn1 = fields.size();
			for (int j = 0; j < jn1; j++) {
				String value;
				String field = fields.get(j);
				// For a dimension field the part after CRLF, the member number, is taken; for its
				// "number" twin the part before it, the member name. "Head Office\r\nHO" thus
				// exports as "HO" then "Head Office", and text without CRLF goes whole into both.
				if (dimName.containsKey(field)) {
					value = (String)DataType.convertValue(DataType.StringType, obj.get(field));
					if (StringUtils.isNotEmpty(value) && value.contains("\r\n")) {
						String[] parts = value.split("\r\n", 2);
						value = parts[1];
					}
				} else if (field.endsWith("number")) {
					// A field ending in "number" whose prefix is not a dimension column is read as
					// an ordinary property.
					String substring = field.substring(0, field.length() - 6);
					if (dimName.containsKey(substring)) {
						value = (String)DataType.convertValue(DataType.StringType, obj.get(substring));
						if (StringUtils.isNotEmpty(value) && value.contains("\r\n")) {
							String[] parts = value.split("\r\n", 2);
							value = parts[0];
						}
					} else {
						value = (String)DataType.convertValue(DataType.StringType, obj.get(field));;
					}
				}
				else {
					// 其他类型
					value = (String)DataType.convertValue(DataType.StringType, obj.get(field));;
				}
				XSSFCell cell = row.createCell(j);
				cell.setCellValue((String)DataType.convertValue(DataType.StringType,value));
			}
		}
		// 创建Excel写入内容并下载
		try {
			// The workbook is written to a file and, when a URL comes back, the client is told to
			// download it; any failure surfaces as a business exception with its message.
			String url = POIUtils.writeFile(book, ResManager.loadKDString("数据导出", "BgDataAnalysePlugin_19", "epm-eb-formplugin", new Object[0]));
			if (StringUtils.isNotEmpty(url)) {
				((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}
	
	/**
	 * 查询操作日志
	 * 实际就是查看删除过的数据按钮
	 */
	protected void queryOperationLog() {
		// Validation runs before the grid is cleared, so a failed check keeps the previous rows.
		if (!this.verify()) {
			return;
		}
		this.clearEntry();
		this.getView().setVisible(true, "modifier", "modifytime");
		this.getView().setVisible(false,  "table", "occperiod");
		// Only these rows can be restored, so this is the one query that enables the restore
		// button.
		this.getView().setEnable(true, BTN_RECOVER);
		Long modelId = this.getModelId();
		Long datasetId = this.getDatasetId();
		
		String logTable = DeleteOlapDataLog.getInstance().getLogTable(modelId);
		// 兼容判断是否存在表
		if (!SqlBatchUtils.hasTable(logTable)) {
			return;
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append("select top 50000 fid, fmodifytime, fmodifierid, forgunitid, faccountid, fvalue, fdata, ftype from ");
		// "where 1=1" lets each optional filter be added with a leading and.
		sql.append(logTable).append(" where 1=1 ");
		Map<String, Set<Long>> members = this.getMembers();
		// Filters apply only when some member is selected. Entity ids filter forgunitid; account
		// ids filter faccountid, or, with no accounts selected, accounts are limited to those in
		// the current dataset's account structure. With no selection at all, log rows of every
		// dataset are read.
		if (!members.isEmpty()) {
			Set<Long> orgUnitIds = members.get(SysDimensionEnum.Entity.getNumber());
			if (orgUnitIds != null && !orgUnitIds.isEmpty()){
				sql.append(" and ").appendIn("forgunitid", new ArrayList<Long>(orgUnitIds));
			}
			
			Set<Long> accountIds = members.get(SysDimensionEnum.Account.getNumber());
			if (accountIds != null && !accountIds.isEmpty()) {
				sql.append(" and ").appendIn("faccountid", new ArrayList<Long>(accountIds));
			} else {
				sql.append(" and faccountid in (select fid from t_eb_structofaccount where fdataset = ?)", datasetId);
			}
		}
		sql.append("order by fmodifytime desc");
		IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
		// All model dimensions indexed by short number, to decode the compact log text.
		List<Dimension> allDims = cacheHelper.getDimensionList();
		Map<String, Dimension> dimMap = Maps.newHashMapWithExpectedSize(allDims.size());
		for(Dimension dimension : allDims) {
			dimMap.put(dimension.getShortNumber(), dimension);
		}
		// View ids per dimension for this dataset, used for the member lookups below.
		Map<String, Long> viewIds = cacheHelper.getViewsByDataSet(datasetId);
		this.getModel().getDataEntity(true);
		this.getModel().beginInit();
		
		try (DataSet ds = DB.queryDataSet("queryDataOperLog", BgBaseConstant.epm, sql)) {
			for(Row row : ds) {
				int userDefined = 1;
				int rowIndex = this.getModel().createNewEntryRow("entryentity");
				DynamicObject object = this.getModel().getEntryRowEntity("entryentity", rowIndex);
				object.set("id", row.getLong("fid"));
				// The raw log text is kept in the table column, where recoverData later parses it.
				object.set("table", row.getString("fdata"));
				object.set("value", row.getBigDecimal("fvalue").stripTrailingZeros().toPlainString());
				object.set("modifier", this.getUserName(row.getLong("fmodifierid")));
				object.set("modifytime", row.getTimestamp("fmodifytime"));
				
				// Entity and account are shown from the row's own id columns; account is looked up
				// without a view.
				Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
						viewIds.get("Entity"), row.getLong("forgunitid"));
				if (member != null) {
					String showColumn = fieldIndexMap.get(SysDimensionEnum.Entity.getNumber());
					object.set(showColumn, member.getName() + "\r\n" + member.getNumber());
				}
				
				member = cacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, row.getLong("faccountid"));
				if(member != null) {
					String showColumn = fieldIndexMap.get(SysDimensionEnum.Account.getNumber());
					object.set(showColumn, member.getName() + "\r\n"  + member.getNumber());
				}
				// 解析日志中记录的维度成员
				String dataStr = row.getString("fdata");
				// The log text comes in two forms: compact "short@number!" pairs as built by
				// getMemberKey, or a JSON object from dimension number to member number. A member
				// no longer found is shown as its number with the deleted marker, and custom
				// dimensions take userdefinedN in the order they appear in the text.
				if (StringUtils.isNotEmpty(dataStr)) {
					if (dataStr.contains("!") && dataStr.contains("@")) {
						String[] strs = dataStr.split("!");
						if (strs != null) {
							for (String dimStr : strs) {
								String [] keys = dimStr.split("@");
								Dimension dimension =  dimMap.get(keys[0]);
								String showColumn;
								if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
									showColumn = "userdefined" + (userDefined++);
								} else {
									showColumn = fieldIndexMap.get(dimension.getNumber());
								}
								member = cacheHelper.getMember(dimension.getNumber(),
										viewIds.get(dimension.getNumber()), keys[1]);
								if (member != null ) {
									object.set(showColumn, member.getName() + "\r\n" + member.getNumber());
								} else {
									object.set(showColumn, ResManager.loadResFormat("%1(已删除)",
											"BgDataAnalysePlugin_29", "epm-eb-formplugin", keys[1]));
								}
							}
						}
					} else {
						Map<String, String> map = (Map<String, String>)JsonUtils.readValue(dataStr, Map.class);
						for (Map.Entry<String, String> entry : map.entrySet()) {
							String dimNumber = entry.getKey();
							String memNumber = entry.getValue();
							Dimension dimension = cacheHelper.getDimension(dimNumber);
							String showColumn;
							if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
								showColumn = "userdefined" + (userDefined++);
							} else {
								showColumn = fieldIndexMap.get(dimNumber);
							}
							member = cacheHelper.getMember(dimension.getNumber(), viewIds.get(dimension.getNumber()),
									memNumber);
							if(member != null) {
								object.set(showColumn, member.getName() + "\r\n" + member.getNumber());
							} else {
								object.set(showColumn, ResManager.loadResFormat("%1(已删除)",
											"BgDataAnalysePlugin_29", "epm-eb-formplugin", memNumber));
							}
						}
					}
				}
			}
		}
		this.getModel().endInit();
		this.getView().updateView("entryentity");
	}
	
	static {
		// BudgetPeriod is shown in the "period" column; dimensions not listed here have no fixed
		// column.
		fieldIndexMap.put(SysDimensionEnum.Entity.getNumber(), "orgunit");
		fieldIndexMap.put(SysDimensionEnum.Account.getNumber(), "account");
		fieldIndexMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), "period");
		fieldIndexMap.put(SysDimensionEnum.Version.getNumber(), "version");
		fieldIndexMap.put(SysDimensionEnum.Currency.getNumber(), "currency");
		fieldIndexMap.put(SysDimensionEnum.DataType.getNumber(), "datatype");
		fieldIndexMap.put(SysDimensionEnum.ChangeType.getNumber(), "changetype");
		fieldIndexMap.put(SysDimensionEnum.AuditTrail.getNumber(), "audittrail");
		fieldIndexMap.put(SysDimensionEnum.Metric.getNumber(), "metric");
		fieldIndexMap.put(SysDimensionEnum.InternalCompany.getNumber(), "internalcompany");
	}
	
	/**
	 * Per-plugin cache of user id to name for the modifier column, filled lazily by getUserName.
	 */
	private Map<Long, String> userMap = Maps.newLinkedHashMap();
	
	private String getUserName(Long userId) {
		if (IDUtils.isNull(userId)) {
			return null;
		}
		// computeIfAbsent stores nothing when the loader returns null, so an unknown user is
		// looked up again on each later call; ids that IDUtils treats as null return null without
		// a lookup.
		return userMap.computeIfAbsent(userId, f -> {
			DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user",
					"id, name");
			if (user != null) {
				return user.getString("name");
			}
			return null;
		});
	}
	
	/**
	 * 恢复数据
	 */
	@SuppressWarnings("unchecked")
	private void recoverData() {
		if (!this.verify()) {
			return;
		}
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selRows = entryGrid.getSelectRows();
		// Without a selection, a message asks for rows and nothing is written.
		if (selRows == null || selRows.length == 0) {
			
			this.getView().showMessage(ResManager.loadKDString("请选择需要恢复的数据。",
					"BgDataAnalysePlugin_15", "epm-eb-formplugin", new Object[0]));
			return;
		}
		LogStats stats = new LogStats("budget-shrek-log : ");
		stats.add("begin-recoverData.");
		Long modelId = this.getModelId();
		Long datasetId = this.getDatasetId();
		DynamicObject dataset = this.getDataset();
		List<Object[]> recoverData = Lists.newLinkedList();
		IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
		List<Dimension> dimensions = cacheHelper.getDimensionList(datasetId);
		Map<String, Dimension> dimensionMap = cacheHelper.getDimensionMap(datasetId);
		// Dimensions by short number, to decode the compact log format.
		Map<String, Dimension> shortDimMap = Maps.newLinkedHashMapWithExpectedSize(dimensions.size());
		for(Dimension _dimension : dimensions) {
			shortDimMap.put(_dimension.getShortNumber(), _dimension);
		}
		Map<String, String> memberMap = null;
		// Each restored cell has the value at index 0 followed by one member number per dataset
		// dimension, the layout the save session expects.
		int dataSize = dimensions.size() + 1;
		Dimension accDim = shortDimMap.get(SysDimensionEnum.Account.getShortNumber());
		Dimension metricDim = shortDimMap.get(SysDimensionEnum.Metric.getShortNumber());
		for (int selRow : selRows) {
			DynamicObject row = this.getModel().getEntryRowEntity("entryentity", selRow);
			if (row == null) {
				continue;
			}
			// The table column holds the log text placed there by queryOperationLog; rows without
			// it are skipped.
			String dataStr = row.getString("table");
			if (StringUtils.isEmpty(dataStr)) {
				continue;
			}
			Object[] data = new Object[dataSize];
			if (memberMap == null) {
				memberMap = Maps.newHashMapWithExpectedSize(dimensions.size());
			}
			// 简化数据
			if (dataStr.contains("!") && dataStr.contains("@")) {
				String[] metas = dataStr.split("!");
				memberMap.clear();
				int jn = metas.length;
				for (int j = 0; j < jn; j++) {
					String memberStr = metas[j];
					String[] memberData = memberStr.split("@");
					Dimension dimension = shortDimMap.get(memberData[0]);
					if (dimension != null){
						memberMap.put(dimension.getNumber(), memberData[1]);
					}
				}
			} else {
				memberMap = (Map<String, String>)JsonUtils.readValue(dataStr, Map.class);
			}
			if (memberMap != null && !memberMap.isEmpty()) {
				for (int j = 0; j < dimensions.size(); j++) {
					String dimNumber = dimensions.get(j).getNumber();
					String memNumber = memberMap.get(dimNumber);
					// 成员为空时，内部公司与自定义维度取None成员，其他维度不允许恢复
					if (StringUtils.isEmpty(memNumber)) {
						Dimension dimension = dimensionMap.get(dimNumber);
						if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
							memNumber = "ICNone";
						} else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
							memNumber = dimension.getShortNumber() + "None";
						} else {
							throw new KDBizException(ResManager.loadKDString("当前维度成员“%1”的数据为空，不允许恢复数据。", 
									"BgDataAnalysePlugin_26", "epm-eb-formplugin",
									new Object[] { dimension.getName()}));
						}
					
					}
					data[j+1] = memNumber;
					// The value depends on the metric: a numeric metric parses the grid text into
					// a BigDecimal, any other keeps the text; if the metric member is not found
					// the value stays null.
					if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
						Member member = metricDim.getMember(memNumber);
						if (member != null) {
							if (MetricUtils.isNumeric(member.getDatatype())) {
								data[0] = new BigDecimal(row.getString("value"));
							} else {
								data[0] = row.getString("value");
							}
						}
					}
					// An account that belongs to another dataset aborts the restore with an error,
					// again before anything is saved.
					if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
						Member member = accDim.getMember(memNumber);
						if (member != null && datasetId != null && datasetId.compareTo(member.getDatasetId()) != 0) {
							throw new KDBizException(ResManager.loadKDString("选择恢复数据的科目与指定的业务模型不匹配，请检查。",
									"BgDataAnalysePlugin_18", "epm-eb-formplugin", new Object[0]));
						}
					}
				}
				// Rows whose value stayed null are skipped without notice.
				if (data[0] != null) {
					recoverData.add(data);
				}
			}
		}
		if (!recoverData.isEmpty()) {
			Dataset _dataset = Dataset.of(dataset);
			// All collected cells go through one save session, with dimension numbers read for the
			// same dataset, closed by try-with-resources.
			try (IShrekSave save = ShrekOlapServiceHelper.saveData(cacheHelper.getModelobj(), _dataset,
					cacheHelper.getDimensionNums(_dataset.getId()),
					ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
				for (Object[] _recover : recoverData) {
					save.addValues(_recover);
				}
			}
			this.getView().showTipNotification(
					ResManager.loadKDString("数据恢复完成", "BgDataAnalysePlugin_16", "epm-eb-formplugin", new Object[0]));
		} else {
			stats.addInfo("recoverData is null.");
		}
		// Timing notes from LogStats are written to the log at the end of any run that did not
		// throw.
		stats.addInfo("end-recoverData.");
		log.info(stats.toString());
	}
	
	/**
	 * 是否包含汇总数据
	 * 
	 * @return true:包含； false：不包含
	 */
	private boolean hasAgg() {
		// An unset checkbox counts as not including summary data.
		Boolean value = (Boolean) this.getModel().getValue(CHK_AGG);
		return value != null && value;
	}
	
	/**
	 * Returns the key of this form's business model field.
	 */
	public String getBizCtrlRangeKey() {
		return "busmodel";
	}

	/**
	 * Returns the key of this form's dataset field.
	 */
	public String getBizModelKey() {
		return "dataset";
	}
	
	@Override
	public void afterSetBgDefaultField() {
		super.afterSetBgDefaultField();
	}
	
}
