/*
 * Edits a budget task package on a form: on create it loads the stored package, or leaves defaults
 * for a new id, and refills the variable entry grid; on clicks it checks permissions and
 * validates; on assign it opens the dispatch form. The page cache holds the model id, business
 * model id, task package id, sub-task id and the changed flag, and each getter reads the cache
 * before falling back to the form's custom parameters. F7 pickers for year, data type, version,
 * org view, dimension and variable are filtered in beforeF7Select. Member and variable selections
 * come back through closedCallBack, are written into the selected entry rows, and then
 * updateVarTips recomputes which variables still need values. updateDimQuote and deleteDimQuote
 * record and remove member references for a package through the MemberQuoteService.
 */
package kd.epm.eb.formplugin.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * \预算 \审批任务 \任务管理，下达任务，新建任务包插件
 */
public class BgTaskPackageEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, EBPermission {

	/**
	 * Control keys for the toolbar buttons; registerListener hooks them and beforeClick and click
	 * branch on them.
	 */
	public static final String BTN_ASSIGN = "btn_assign";
	public static final String BTN_ADDNEW = "btn_addnew";
	public static final String BTN_SAVE = "btn_save";
	public static final String BTN_ADDSUBTASK = "addsubtask";
	public static final String BTN_CLOSE = "btn_exit";

	/**
	 * Used both as a clickable control key and as the entry field that holds the chosen member's
	 * display name.
	 */
	public static final String VARIABLE = "variable";
	public static final String BD_YEAR = "year"; // 年
	public static final String BD_DATATYPE = "datatype"; // 数据类型
	public static final String BD_CATALOG = "catalog"; // 任务分类
	public static final String BD_VERSION = "version"; // 版本
	public static final String ORG_VIEW = "orgview";
	public static final String BD_GROUP_NAME = "groupname"; // 任务群组名称
	public static final String BD_GROUP = "group"; // 任务群组
	public static final String BD_DIMENSION = "dimension"; // 维度
	/**
	 * Entry field holding the variable base data object, distinct from VARIABLE, which holds the
	 * member name assigned to that variable.
	 */
	public static final String BD_VARIABLE = "variablenumber"; // 每个变量详细信息
	/**
	 * Page cache and custom parameter key for the current package id, read by getCurTaskPackageId.
	 */
	public static final String TASK_PACKAGE_ID = "taskPackageId";
	/**
	 * Page cache and custom parameter key for the current sub-task id, read by getCurSubTaskId.
	 */
	public static final String CUR_SUB_TACK_ID = "subTaskId";

	public static final String RELYTASKS = "relytasks"; // 前置任务
	public static final String TASKTEMP = "tasktemplate";
	public static final String TASKTEMPTEXT = "tasktemplatetext";
	public static final String TEMPLATECACHEIDS = "templatecacheids";
	public static final String APPROVALTYPE = "approvaltype"; // 审批类型
	public static final String TASKTEMPSELECTFORM = "eb_tasktempselect";
	public static final String ACTION_TASKTEMPSELECTFORM = "taskTempSelect";

	/**
	 * Entry whose rows each pair a dimension, a variable, a member name and that member's JSON.
	 */
	public static final String VARIABLE_ENTRY = "variable_entry";
	/**
	 * Boolean header field copied between the stored package and the form in both directions.
	 */
	public static final String COMMITCHECK = "commitcheck";

	/**
	 * controls1 gets the F7 listener when the variable feature is off; controls2 adds the
	 * dimension and variable entry columns when "isNeedVar" is on.
	 */
	public static final String[] controls1 = { BD_YEAR, BD_DATATYPE, BD_VERSION, ORG_VIEW };
	public static final String[] controls2 = { BD_YEAR, BD_DATATYPE, BD_VERSION, ORG_VIEW, BD_DIMENSION, BD_VARIABLE };

	protected static final Log log = LogFactory.getLog(BgTaskPackageEditPlugin.class);
	// 任务包管理业务服务类
	protected final BgTaskDeployListService taskDeployService = BgTaskDeployListService.getInstance();
	/**
	 * The page is treated as changed only while this key holds "1"; see setDataChanged and
	 * getDataChanged.
	 */
	protected static final String CACHE_DATA_CHANGED = "cache_data_changed";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The control set depends on the same "isNeedVar" switch that setVariableVisible and
		// checkEntityIsNull read.
		String[] controls = controls1;
		if (TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
			controls = controls2;
		}
		for (String control : controls) {
			// Every key in the chosen set must be a BasedataEdit control, or this cast throws.
			BasedataEdit edit = (BasedataEdit) this.getControl(control);
			edit.addBeforeF7SelectListener(this);
		}

		// The click listener on the variable field is added only when the variable feature is on,
		// so click's VARIABLE branch runs only then.
		if (TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
			this.addClickListeners(new String[] { VARIABLE });
		}
		this.addClickListeners(new String[] { BTN_CLOSE, BTN_SAVE, BTN_ASSIGN, BTN_ADDNEW });

	}

	/**
	 * \afterCreateNewData，初始化数据，打开表单、新建任务时
	 * 
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Runs after the new data object exists, so the setValue calls below land on it.
		initTaskPackageInfo();
	}

	private void initTaskPackageInfo() {
		// The org comes from the request context, not from the stored package.
		this.getModel().setValue("org", RequestContext.getOrCreate().getOrgId());
		// Model and business model ids are written both to the data model and to the page cache,
		// so getModelId and getBizModelId resolve them on later requests.
		String model = (String) this.getFormCustomParam("model");
		// 设置模型
		if (model != null) {
			this.getModel().setValue("model", IDUtils.toLong(model));
			this.getPageCache().put("model", model);
		}
		String bizModel = (String) this.getFormCustomParam("busmodel");
		// 设置业务模型 bizmodel
		if (bizModel != null) {
			this.getModel().setValue("bizmodel", IDUtils.toLong(bizModel));
			this.getPageCache().put("busmodel", bizModel);
		}

		// Clears the entry before anything is loaded; initVariableInfo clears it again before
		// refilling.
		this.getModel().deleteEntryData(VARIABLE_ENTRY);

		Long modeId = IDUtils.toLong(model);
		Long bizModelId = IDUtils.toLong(bizModel);
		// For a page not in edit status this generates and caches a fresh id, so no stored package
		// is found and the fields below keep their defaults.
		Long taskPackageId = this.getCurTaskPackageId();
		// 根据任务包id获取任务包信息
		DynamicObject taskPack = this.taskDeployService.getTaskPackageData(modeId, taskPackageId);
		if (taskPack != null) {
			this.getModel().setValue("group", taskPack.getLong("group.id"));
			this.getModel().setValue("groupname", taskPack.getString("group.name"));
			this.getModel().setValue("year", taskPack.getLong("year.id"));
			this.getModel().setValue("datatype", taskPack.getLong("datatype.id"));
			this.getModel().setValue("version", taskPack.getLong("version.id"));
			// The org view is not read from the package; the service derives a default view from
			// the model, business model and package ids.
			this.getModel().setValue("orgview", taskDeployService.getDefaultViewId(modeId, bizModelId, taskPackageId));

			this.getModel().setValue("catalog", taskPack.getLocaleString("catalog"));
			this.getModel().setValue("name", taskPack.getLocaleString("name"));
			this.getModel().setValue("number", taskPack.getString("number"));
			this.getModel().setValue("description", taskPack.getLocaleString("description"));
			this.getModel().setValue("taskprocessshow", taskPack.getBoolean("taskprocessshow"));
			this.getModel().setValue(COMMITCHECK, taskPack.getBoolean(COMMITCHECK));
		}

		// Hides the variable tab before loading rows, then refills the entry from the stored
		// variable info.
		setVariableVisible();
		initVariableInfo();
	}

	/**
	 * 初始化变量分录信息
	 */
	private void initVariableInfo() {
		// The tips label is reset because updateVarTips writes pending-variable messages into it.
		Label lable = this.getControl("tips");
		lable.setText("");
		IDataModel model = this.getModel();
		model.deleteEntryData(VARIABLE_ENTRY);

		Long curTaskPackageId = this.getCurTaskPackageId();
		List<Map<String, Object>> curVariableInfo = taskDeployService.getCurVariableInfo(curTaskPackageId);

		// A package with no stored variables leaves the entry empty and skips the view refresh.
		if (curVariableInfo.size() == 0) {
			return;
		}
		// Rows are created in one batch and filled by index, so rows[i] matches
		// curVariableInfo.get(i); the service keys "variable", "variableValue" and "variableJson"
		// map to the variable, member-name and member-JSON fields.
		int[] rows = this.getModel().batchCreateNewEntryRow(VARIABLE_ENTRY, curVariableInfo.size());
		for (int i = 0; i < curVariableInfo.size(); i++) {
			Map<String, Object> data = curVariableInfo.get(i);
			model.setValue(BD_DIMENSION, data.get(BD_DIMENSION), rows[i]);
			model.setValue(BD_VARIABLE, data.get(VARIABLE), rows[i]);
			model.setValue(VARIABLE, data.get("variableValue"), rows[i]);
			model.setValue("variablejson", data.get("variableJson"), rows[i]);
		}
		this.getView().updateView(VARIABLE_ENTRY);
	}

	/**
	 * 构建任务包数据对象
	 *
	 */
	protected DynamicObject taskPackageObject(Long curTaskPackageId, Long modelId, Long bizModelId,
			DynamicObject dataEntity) {

		// Looks the package up by id and model; when nothing matches, a new eb_tasklist object
		// gets creator, creation date, business model and a sequence one past the model's current
		// maximum, e.g. max 4 gives tpseq 5.
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("id", "=", curTaskPackageId));
		qFilters.add(new QFilter("model", "=", modelId));
		DynamicObject[] taskPackageData = this.taskDeployService.getTaskPackageData(qFilters);
		DynamicObject taskPack;
		if (taskPackageData != null && taskPackageData.length > 0) {
			taskPack = taskPackageData[0];
		} else {
			taskPack = BusinessDataServiceHelper.newDynamicObject("eb_tasklist");
			taskPack.set("model", modelId);
			taskPack.set("creater", UserUtils.getUserId());
			taskPack.set("createdate", TimeServiceHelper.now());
			taskPack.set("model", modelId);
			taskPack.set("bizmodel", bizModelId);
			taskPack.set("tpseq", this.taskDeployService.getTaskPackageMaxSeq(modelId).intValue() + 1);
		}
		// The id is set in both branches so a new object keeps the id this page generated in
		// getCurTaskPackageId.
		taskPack.set("id", curTaskPackageId);
		taskPack.set("name", dataEntity.getLocaleString("name"));
		// 任务包编码为空时，初始化一个
		if (StringUtils.isEmpty(taskPack.getString("number"))) {
			taskPack.set("number", "BgTaskPack-" + System.currentTimeMillis());
		}
		// Header fields are always overwritten from the form's data entity, and state is reset to
		// "0" on every build.
		taskPack.set("datatype", dataEntity.getDynamicObject("datatype"));
		taskPack.set("year", dataEntity.getDynamicObject("year"));
		taskPack.set("version", dataEntity.getDynamicObject("version"));
		taskPack.set("orgview", dataEntity.getDynamicObject("orgview"));
		taskPack.set("catalog", dataEntity.getLocaleString("catalog"));
		taskPack.set("modifier", UserUtils.getUserId());
		taskPack.set("modifydate", TimeServiceHelper.now());
		taskPack.set("org", RequestContext.getOrCreate().getOrgId());
		taskPack.set("state", "0");
		taskPack.set("group", dataEntity.getDynamicObject("group"));
		taskPack.set("taskprocessshow", dataEntity.getString("taskprocessshow"));
		taskPack.set(COMMITCHECK, dataEntity.getBoolean(COMMITCHECK));
		return taskPack;
	}

	/**
	 * 获取变量详细信息
	 * 
	 * @return
	 */
	protected List<Object[]> getVarInfoParams() {
		// Builds one parameter array per entry row in this order: package id, fresh global id,
		// zero-based row index, dimension id, variable id, member name, member JSON.
		Long curTaskPackageId = getCurTaskPackageId();
		List<Object[]> variables = new ArrayList<>(16);
		DynamicObjectCollection entries = this.getModel().getEntryEntity(VARIABLE_ENTRY);
		if (CollectionUtils.isNotEmpty(entries)) {
			// All ids are drawn in one call sized to the row count, so ids[i] lines up with the
			// loop counter; e.g. 3 rows give indexes 0, 1, 2 and three distinct ids.
			long[] ids = DB.genGlobalLongIds(entries.size());
			int i = 0;
			for (DynamicObject var : entries) {
				Object[] object = new Object[7];
				object[0] = curTaskPackageId;
				object[1] = ids[i];
				object[2] = i;
				object[3] = var.getLong(BD_DIMENSION + "_id");
				object[4] = var.getLong(BD_VARIABLE + "_id");
				object[5] = var.getString(VARIABLE);
				object[6] = var.getString("variablejson");
				variables.add(object);
				i++;
			}
		}
		return variables;
	}

	/**
	 * beforeBindData，绑定数据前,表单加载
	 * 
	 * @param e
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// When the page was opened without a "model" parameter, the model id is taken from the
		// bound data so later getModelId calls still find it.
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		if (model != null) {
			String modelId = this.getPageCache().get("model");
			// 缓存中没有模型时，从数据中获取
			if (StringUtils.isEmpty(modelId)) {
				this.getPageCache().put("model", model.getString("id"));
			}
		}
		setVariableVisible();
	}

	/**
	 * 设置变量单页签是否显示，只有参数配置中勾选时才显示。
	 */
	private void setVariableVisible() {
		// 判断是否启用变量
		if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
			// Only hides the tab; nothing here makes it visible again when the feature is on.
			this.getView().setVisible(Boolean.FALSE, new String[] { "tabpageap1" });
		}
	}

	/**
	 * afterBindData，绑定数据后
	 * 
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Mirrors the group's name into the editable group-name text field, or writes an empty
		// string when there is no group or no name.
		DynamicObject group = (DynamicObject) this.getModel().getValue("group");

		if (group != null && group.get("name") != null) {
			this.getModel().setValue(BD_GROUP_NAME, group.get("name"));
		} else {
			this.getModel().setValue(BD_GROUP_NAME, "");
		}
		// 隐藏新增按钮
		this.getView().setVisible(false, new String[] { BTN_ADDNEW });
		this.getView().setVisible(true, new String[] { ORG_VIEW });
		// Year, data type, version and org view are locked once dispatched data exists;
		// checkTaskPackageInfo enforces the same rule at save.
		this.getView().setEnable(!existSubTaskDisPatchData(), new String[] { BD_YEAR, BD_DATATYPE, BD_VERSION, ORG_VIEW });
	}

	/**
	 * 判断当前任务包是否已经有下达数据
	 *
	 * @return
	 */
	private Boolean existSubTaskDisPatchData() {
		// 当前任务包id
		Long taskPackId = this.getCurTaskPackageId();
		// Dispatched data means at least one eb_taskdispatchsave row for this package with
		// taskstatus "1".
		return QueryServiceHelper.exists("eb_taskdispatchsave",
				new QFilter[] { new QFilter("task", "=", taskPackId).and("taskstatus", "=", "1") });
	}

	/**
	 * propertyChanged，改变数据事件
	 * 
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Matching is case-insensitive; group-name changes are handled in the first branch and
		// rebuild nothing.
		if (BD_GROUP_NAME.equalsIgnoreCase(propName)) {
			Object obj = this.getModel().getValue(BD_GROUP_NAME);
			// 清空群组数据
			if (obj != null && StringUtils.isEmpty(String.valueOf(obj))) {
				this.getModel().setValue(BD_GROUP, null);
			}
		} else if (BD_DATATYPE.equalsIgnoreCase(propName) || BD_VERSION.equalsIgnoreCase(propName)
				|| BD_CATALOG.equalsIgnoreCase(propName)) {
			// 数据类型，版本，任务分类改变时重新生成名称
			DynamicObject dataType = (DynamicObject) this.getModel().getValue(BD_DATATYPE);
			DynamicObject version = (DynamicObject) this.getModel().getValue(BD_VERSION);
			OrmLocaleValue catalogLocal = (OrmLocaleValue) this.getModel().getValue(BD_CATALOG);
			// If any of the three is missing, the current name is left untouched.
			if (catalogLocal == null || dataType == null || version == null) {
				return;
			}
			// 名称=%1-%2-%3
			String dataTypeName = dataType.getString("name");
			String versionName = version.getString("name");

			// The resource holds the pattern in each language; per language %1 becomes the data
			// type name, %2 that language's catalog text and %3 the version name, e.g. "Plan",
			// "Q1", "V1" gives "Plan-Q1-V1".
			ILocaleString nameLocal = ResManager.getLocaleString("%1-%2-%3", "BgTaskPackageEditPlugin_18",
					"epm-eb-formplugin");
			for (Map.Entry<String, String> entry : nameLocal.entrySet()) {
				String lang = entry.getKey();
				String catalogName = catalogLocal.get(lang);
				String value = entry.getValue();

				// A language whose catalog text is empty gets an empty name instead of a partly
				// filled pattern.
				if (StringUtils.isEmpty(catalogName)) {
					value = "";
				} else {
					value = value.replaceFirst("%1", dataTypeName).replaceFirst("%2", catalogName)
							.replaceFirst("%3", versionName);
				}
				nameLocal.setItem(lang, value);
			}
			this.getModel().setValue("name", nameLocal);
		} else if (VARIABLE.equals(propName)) {
			// Clearing the member name clears its JSON on the same row, and only when exactly one
			// row is selected.
			EntryGrid entryGrid = (EntryGrid) this.getControl(VARIABLE_ENTRY);
			// 获取当前所选的行号
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows != null && selectRows.length == 1) {
				Object value = this.getModel().getValue(VARIABLE, selectRows[0]);
				if (value == null || StringUtils.isEmpty(value.toString())) {
					this.getModel().setValue("variablejson", null, selectRows[0]);
				}
			}
		}
	}

	/**
	 * 保存当前任务包信息
	 *
	 */
	protected void saveTaskPageInfo() {

	}

	/**
	 * 校验任务变量是否符合规则，是否可选，是否存在
	 *
	 * @param modelId
	 * @return
	 */
	private Collection<String> checkYearVarValidByTaskList(Long modelId) {
		// Builds dimension number to (variable number + "!" + variable name to member number),
		// e.g. dimension "D", variable "V1" named "N1", member "M1" gives {"D": {"V1!N1": "M1"}},
		// and passes it to ReportVarUtil with the model and package ids.
		Long id = this.getCurTaskPackageId();
		int maxRow = this.getModel().getEntryRowCount(VARIABLE_ENTRY);
		Map<String, Map<String, String>> varValuesMap = new HashMap<>(16);
		for (int i = 0; i < maxRow; i++) {
			// Rows without a dimension or a variable carry no value and are skipped.
			DynamicObject dimObj = (DynamicObject) this.getModel().getValue(BD_DIMENSION, i);
			DynamicObject varObj = (DynamicObject) this.getModel().getValue(BD_VARIABLE, i);
			// Rows without a dimension or a variable contribute nothing here.
			if (dimObj == null || varObj == null) {
				continue;
			}
			String dimensionNum = dimObj.getString("number");
			String varNumber = varObj.getString("number");
			String varName = varObj.getString("name");
			// Expects a non-empty member JSON with a "number" key on every row that has a
			// dimension and a variable; checkVariableInfo runs checkEntityIsNull first for that.
			String varJson = this.getModel().getValue("variablejson", i).toString();
			if (varJson != null) {
				Map<String, Object> valueMap = SerializationUtils.fromJsonString(varJson, Map.class);
				// The per-dimension map is created lazily and put back, so several variables of
				// one dimension share one inner map.
				Map<String, String> varValues = varValuesMap.get(dimensionNum);
				if (varValues == null) {
					varValues = new HashMap<>(16);
				}
				varValues.put(varNumber + '!' + varName, valueMap.get("number").toString());
				varValuesMap.put(dimensionNum, varValues);
			}
		}
		return ReportVarUtil.checkYearVarValidByTaskVarValus(modelId, id, varValuesMap);
	}

	/**
	 * 检查变量分录不能有空数据 检查结果：true-存在不完整的变量信息 false-不存在空值
	 * 
	 * @return
	 */
	private boolean checkEntityIsNull() {
		// With the variable feature off, the entry is never considered incomplete.
		if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
			return false;
		}
		int maxRow = this.getModel().getEntryRowCount(VARIABLE_ENTRY);
		for (int i = 0; i < maxRow; i++) {
			// A row counts as incomplete if any one of dimension, variable, member name or member
			// JSON is missing or empty.
			if (this.getModel().getValue(BD_DIMENSION, i) == null
					|| this.getModel().getValue(BD_VARIABLE, i) == null
					|| StringUtils.isEmpty((String) this.getModel().getValue(VARIABLE, i))
					|| StringUtils.isEmpty((String) this.getModel().getValue("variablejson", i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null, meaning no error, when the feature is off, there is no package id, or no
	 * related templates are found; otherwise the service's message about the entries and those
	 * templates.
	 */
	private String checkEntityVariable() {
		if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
			return null;
		}
		Long curTaskPackageId = getCurTaskPackageId();
		if (IDUtils.isNull(curTaskPackageId)) {
			return null;
		}
		DynamicObjectCollection entries = this.getModel().getEntryEntity(VARIABLE_ENTRY);
		// getAllSubTaskRelTemplates returns an empty set in this class, so with it as shown this
		// method returns null here.
		Set<Long> templateIds = getAllSubTaskRelTemplates();
		if (null == templateIds || templateIds.size() == 0) {
			return null;
		}
		return taskDeployService.checkVarInTemplate(ModelUtils.getBizModel(getModelId()), entries,
				Arrays.asList(templateIds.toArray(new Long[] {})));
	}

	protected Set<Long> getAllSubTaskRelTemplates() {
		// Returns a new empty, mutable set on each call.
		return new HashSet<>(16);
	}

	/**
	 * variables 参数为空时，自动从关联模板和审核规则中获取
	 * @param variables
	 */
	protected void updateVarTips(Map<String, List<String>> variables) {
		// Compares the variables already filled on the form (getTaskVariable) with those required,
		// refreshes the tips label, and then adds or removes entry rows to match.
		IModelCacheHelper modelCache = getIModelCacheHelper();
		Map<String, List<String>> taskVariable = getTaskVariable();
		//参数无变量信息时，全量同步变量，否则只判断当前新增的变量信息
		if (variables == null) {
			// With no argument, the required variables are gathered from the related templates and
			// the examine rules for those templates, merged per dimension by mergeTemplateVarInfo.
			Set<Long> relTemplateIds = getAllSubTaskRelTemplates();
			Map<Long, Map<String, List<String>>> templateVarInfo = TemplateVarCommonUtil.getTemplateVarInfo(relTemplateIds);
			Map<String, Set<String>> examineVarMap = ExamineServiceImpl.getInstance().getExamineVarMap(getModelId(),
					IDUtils.toLongs(relTemplateIds));
			variables = mergeTemplateVarInfo(templateVarInfo, examineVarMap);
		}
		// The result maps each dimension number to the variable numbers that still lack a value.
		Map<String, Set<String>> noFillValueVariables = taskDeployService.checkVarAndRetErrMessage(taskVariable,
				variables);
		updateVarMesLabel(modelCache, noFillValueVariables);
		createNoFillValueVarRows(modelCache, noFillValueVariables, variables);
	}

	/**
	 * 删除无效的变量行，并为待赋值的变量创建分录行
	 * @param modelCache
	 * @param noFillValueVariables
	 * @param variables
	 */
	private void createNoFillValueVarRows(IModelCacheHelper modelCache, Map<String, Set<String>> noFillValueVariables,
			Map<String, List<String>> variables) {
		// All pending variable numbers are collected so their ids come back in one lookup, keyed
		// as dimension number + "_" + variable number (see the row creation below).
		Set<String> varNumbers = new HashSet<>(16);
		noFillValueVariables.forEach((key, value) -> varNumbers.addAll(value));
		Map<String, Long> variablesId = taskDeployService.getVariablesId(varNumbers, getModelId());
		List<Integer> needDelRows = new ArrayList<>(10);
		Set<String> existVars = new HashSet<>(16);
		DynamicObjectCollection entries = this.getModel().getEntryEntity(VARIABLE_ENTRY);
		if (CollectionUtils.isNotEmpty(entries)) {
			// A row is deleted when it lacks a dimension or variable, when its dimension is not
			// required at all, or when its variable is not required; a budget-period dimension
			// with relative-year variables still keeps a "@BaseY" row.
			for (DynamicObject entry : entries) {
				if (entry.get(BD_DIMENSION) == null || entry.get(BD_VARIABLE) == null) {
					// seq is one-based while deleteEntryRows takes zero-based indexes.
					needDelRows.add(entry.getInt("seq") - 1);
					continue;
				}
				String dimNumber = entry.getString(BD_DIMENSION + ".number");
				String varNumber = entry.getString(BD_VARIABLE + ".number");
				// Pairs recorded here stop the loop below from adding a second row for a dimension
				// and variable already present.
				existVars.add(dimNumber + "_" + varNumber);

				List<String> temVarNumbers = variables.get(dimNumber);

				if (temVarNumbers == null) {
					needDelRows.add(entry.getInt("seq") - 1);
					continue;
				}

				// multiVar is non-empty only for the budget-period dimension when a required
				// variable starts with "@NextY", "@BaseY" or "@LastY".
				List<String> multiVar = temVarNumbers.stream().filter(x -> checkMultiVar(dimNumber, x))
						.collect(Collectors.toList());
				if (CollectionUtils.isEmpty(multiVar) && !new HashSet<>(variables.get(dimNumber)).contains(varNumber)) {
					needDelRows.add(entry.getInt("seq") - 1);
				} else if (CollectionUtils.isNotEmpty(multiVar)
						&& !new HashSet<>(variables.get(dimNumber)).contains(varNumber)
						&& !"@BaseY".equals(varNumber)) {
					needDelRows.add(entry.getInt("seq") - 1);
				}
			}
		}
		if (needDelRows.size() > 0) {
			// All stale rows are deleted in one call after the scan, so the collected indexes
			// still point at the rows found during the scan.
			int[] rows = needDelRows.stream().mapToInt(Integer::intValue).toArray();
			this.getModel().deleteEntryRows(VARIABLE_ENTRY, rows);
		}

		// Refreshes the grid once after deletion and again after the new rows are added.
		this.getView().updateView(VARIABLE_ENTRY);

		for (Map.Entry<String, Set<String>> entry : noFillValueVariables.entrySet()) {
			String dimNumber = entry.getKey();
			Dimension dimension = modelCache.getDimension(dimNumber);
			// Dimensions not found in the model cache are skipped without a row.
			if (dimension == null) {
				continue;
			}
			for (String varNumber : entry.getValue()) {
				// In the budget-period dimension, a pending "@NextY…", "@BaseY…" or "@LastY…"
				// variable is entered as "@BaseY"; e.g. pending "@NextY1" creates a "@BaseY" row
				// unless a "@BaseY" row was already in the entry.
				if ((SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
						&& (varNumber.startsWith("@NextY") || varNumber.startsWith("@BaseY")
								|| varNumber.startsWith("@LastY")))) {
					varNumber = "@BaseY";
				}
				if (existVars.contains(dimNumber + "_" + varNumber)) {
					continue;
				}
				// New rows get only dimension and variable; member name and JSON stay empty for
				// the user to fill.
				int newEntryRow = this.getModel().createNewEntryRow(VARIABLE_ENTRY);
				this.getModel().setValue(BD_DIMENSION, dimension.getId(), newEntryRow);
				this.getModel().setValue(BD_VARIABLE, variablesId.get(dimNumber + "_" + varNumber), newEntryRow);
			}
		}
		this.getView().updateView(VARIABLE_ENTRY);
	}

	private Boolean checkMultiVar(String dimNumber, String varNumber) {
		return SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
				&& (varNumber.startsWith("@NextY") || varNumber.startsWith("@BaseY")
						|| varNumber.startsWith("@LastY"));
	}

	/**
	 * 更新变量信息，通过 Label 控件展示
	 *
	 * @param modelCache
	 * @param noFillValueVariables
	 */
	private void updateVarMesLabel(IModelCacheHelper modelCache, Map<String, Set<String>> noFillValueVariables) {
		// The service formats the pending variables into text; the label shows it under a
		// localized prefix or is cleared when nothing is pending.
		String needFillValueVarMes = taskDeployService.getNeedFillValueVariableMes(noFillValueVariables, modelCache);
		Label label = this.getControl("tips");
		if (StringUtils.isNotEmpty(needFillValueVarMes)) {
			label.setText(ResManager.loadResFormat("变量待赋值：%1", "BgTaskPackageEditPlugin_0", "epm-eb-formplugin", new Object[] { needFillValueVarMes }));
		} else {
			label.setText("");
		}
	}

	/**
	 * 获取表单所有变量信息
	 *
	 * @return
	 */
	private Map<String, List<String>> getTaskVariable() {
		// Only rows with dimension, variable and a non-empty member name count as filled; variable
		// numbers are grouped by dimension number.
		Map<String, List<String>> taskVariable = new HashMap<>(16);
		DynamicObjectCollection entries = this.getModel().getEntryEntity(VARIABLE_ENTRY);
		for (DynamicObject entry : entries) {
			if (entry.get(BD_DIMENSION) != null && entry.get(BD_VARIABLE) != null && entry.get(VARIABLE) != null
					&& !kd.bos.dataentity.utils.StringUtils.isEmpty(entry.get(VARIABLE).toString())) {
				String dimension = entry.getString(BD_DIMENSION + ".number");
				String varNum = entry.getDynamicObject(BD_VARIABLE).getString("number");

				List<String> var = taskVariable.computeIfAbsent(dimension, e -> new ArrayList<>(10));
				var.add(varNum);
			}
		}
		return taskVariable;
	}

	/**
	 * beforeClick，点击事件
	 *
	 * @param evt
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		// Save and assign first check their permission items on eb_taskhome, then go through the
		// validation below.
		String key = ((Control) evt.getSource()).getKey();
		if (BTN_SAVE.equals(key)) {
			this.checkPermission("eb_taskhome", "task_edit");
		} else if (BTN_ASSIGN.equals(key)) {
			this.checkPermission("eb_taskhome", "task_dispatch");
		}

		if (BTN_SAVE.equals(key) || BTN_ADDNEW.equals(key) || BTN_ADDSUBTASK.equals(key)) {
			// Save, add-new and add-subtask are cancelled when checkBeforeSave returns true; it
			// returns false in this class.
			evt.setCancel(checkBeforeSave(key));

		} else if (BTN_ASSIGN.equals(key)) {
			// 下达任务前，校验保存状态和子任务受控字段
			checkBeforeAssign(evt);
		} else if (BTN_CLOSE.equals(key) && this.getDataChanged()) {
			String message = ResManager.loadKDString("您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "BgTaskPackageEditPlugin_1",
					"epm-eb-formplugin");
			this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(BTN_CLOSE, this));
			evt.setCancel(true);
		}
	}

	/**
	 * 判断当前数据是否已有更改，有更改不允许下达。判断所有子任务监控字段是否填完整。
	 * 
	 * @param evt
	 */
	private void checkBeforeAssign(BeforeClickEvent evt) {
		// Assigning is blocked while the changed flag is set, then blocked again if the service
		// names sub-tasks with incomplete monitored fields; the names are joined into the message.
		if (this.getDataChanged()) {
			this.getView().showTipNotification(ResManager.loadKDString("内容已更改，请先保存后再下达。", "BgTaskPackageEditPlugin_16",
					"epm-eb-formplugin"));
			evt.setCancel(true);
			return;
		}
		Set<String> taskNames = taskDeployService.checkSubTaskMonitorComplete(getModelId(), getCurTaskPackageId());
		if (CollectionUtils.isNotEmpty(taskNames)) {
			this.getView().showTipNotification(ResManager.loadResFormat("当前任务包子任务“%1”受控操作相关字段未填写完整，请填写完整后再下达。", "BgTaskPackageListPlugin_38", "epm-eb-formplugin", new Object[]{ StringUtils.join(taskNames.toArray(),"、")}));
			evt.setCancel(true);
		}
	}

	/**
	 * 点击事件
	 * 
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Clicking the variable field needs a dimension on the current entry row before the member
		// picker opens.
		if (VARIABLE.equals(key)) {
			DynamicObject dimension = (DynamicObject) this.getModel().getValue(BD_DIMENSION);
			if (dimension == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择维度。", "BgTaskPackageEditPlugin_2",
						"epm-eb-formplugin"));
				return;
			}
			this.showMemberSelect(dimension);
		} else if (BTN_SAVE.equals(key)) {
			// Save and assign do their work here, after beforeClick has had the chance to cancel
			// them.
			this.saveTaskPageInfo();
		} else if (BTN_ASSIGN.equals(key)) {
			this.distPatch();
		}
	}

	/**
	 * 确认退出后关闭当前页面
	 * 
	 * @param event
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		if (MessageBoxResult.Yes.getValue() == event.getResult().getValue() && BTN_CLOSE.equals(callBackId)) {
			this.getView().close();
		}
	}

	/**
	 * 任务下达页面
	 *
	 */
	private void distPatch() {
		// The year passed on is the "year" custom parameter of this form, not the year field being
		// edited.
		Long modelId = getModelId();
		Long bizModelId = getBizModelId();
		Long periodId = IDUtils.toLong(this.getFormCustomParam("year"));
		Long curTaskPackageId = this.getCurTaskPackageId();
		Long curSubTaskId = this.getCurSubTaskId();
		DynamicObject taskPack = this.taskDeployService.getTaskPackageData(modelId, curTaskPackageId);

		// Dispatch needs a stored package and a stored current sub-task; otherwise only a tip is
		// shown.
		if (taskPack == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先保存当前任务。", "BgTaskPackageEditPlugin_3",
					"epm-eb-formplugin"));
			return;
		} else {
			// 判断是否已保存当前子任务
			if (!taskDeployService.existCurSubTask(curSubTaskId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先保存当前子任务。", "BgTaskPackageEditPlugin_4",
						"epm-eb-formplugin"));
				return;
			}

			Map<String, Object> params = new HashMap<>(16);
			params.put("KEY_MODEL_ID", String.valueOf(modelId));// 注入模型
			params.put("TASKPACK", curTaskPackageId);// 注入目标任务包id
			params.put("TASKPACK_DESC", taskPack.getString("description"));// 注入任务包描述
			params.put("parent.pageid", this.getView().getPageId());
			params.put("bizmodel", String.valueOf(bizModelId));
			params.put("year", String.valueOf(periodId));
			params.put("subTaskId", this.getCurSubTaskId());

			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("eb_taskdispatch");
			// The page id joins the form id, this page's id and the package id, e.g. page "P1" and
			// package 100 give "eb_taskdispatch_P1100", so a repeat from the same page and package
			// reuses that id.
			parameter.setPageId(parameter.getFormId() + "_" + this.getView().getPageId() + curTaskPackageId);
			parameter.setCustomParams(params);

			parameter.setCaption(ResManager.loadKDString("任务下达", "BgTaskPackageEditPlugin_5", "epm-eb-formplugin"));
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(parameter);
		}
	}

	/**
	 * 选择维度成员，弹出多选成员面板
	 * 
	 * @param dimension
	 */
	private void showMemberSelect(DynamicObject dimension) {
		// The "selectMember" action id routes the picker's result to selectMemberCloseBack through
		// closedCallBack.
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectMember");

		Long modelId = getModelId();
		// 业务模型
		Long bizModelId = getBizModelId();
		// Without a business model id no picker opens and no tip is shown.
		if (IDUtils.isNotNull(bizModelId)) {
			MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
					NewF7Utils.getDimension(Long.valueOf(dimension.getLong("id"))), ListSelectedRow.class.getName());
			f7Param.setBusModelId(bizModelId);

			//期间维度
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(BD_VARIABLE);
			// Without a variable on the current row the user is prompted to choose one first;
			// grouptype "2" restricts the member picker to level 2, matching the check in
			// selectMemberCloseBack.
			if (dynamicObject == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择变量。", "BgTaskPackageEditPlugin_19",
						"epm-eb-formplugin"));
				return;
			}
			String grouptype = dynamicObject.getString("grouptype");
			// Variables with grouptype "2" only offer level 2 members; selectMemberCloseBack
			// rejects other levels again on return.
			if ("2".equals(grouptype)) {
				f7Param.addCustomCommFilter(new QFilter("level", "=", Integer.valueOf(2)));
			}
			Object variableJson = this.getModel().getValue("variablejson");

			// The previous choice, stored as JSON with id and viewId, preselects the member and
			// view; a missing viewId falls back to 0.
			if (variableJson != null && StringUtils.isNotEmpty(variableJson.toString())) {
				Map<String, Object> memberInfo = (Map) SerializationUtils.fromJsonString(variableJson.toString(),
						Map.class);
				if (memberInfo.get("id") != null) {
					f7Param.setSelectIds(Sets.newHashSet(IDUtils.toLong(memberInfo.get("id"))));

					f7Param.setViewId(MapUtils.getLong(memberInfo, "viewId", 0L));
				}

			}
			f7Param.setEnableView(true);
			f7Param.setShowDisableVisible(false);
			NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
		}
	}

	/**
	 * 弹框关闭回调，处理成员及变量的选择结果
	 * 
	 * @param evt
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		String key = evt.getActionId();
		EntryGrid entryGrid = (EntryGrid) this.getControl(VARIABLE_ENTRY);
		// Results apply to the first selected entry row; with no selection the callback does
		// nothing.
		if (entryGrid.getSelectRows() == null || entryGrid.getSelectRows().length < 1) {
			return;
		}
		int row = entryGrid.getSelectRows()[0];
		switch (key) {
			case "selectMember":
				selectMemberCloseBack(evt, row);
				break;
			case "variableSelect":
				variableSelectCloseBack(evt, row);
				break;
			default:
				break;
		}
	}

	/**
	 * 选择变量，close返回事件
	 *
	 * @param evt
	 * @param row
	 */
	private void variableSelectCloseBack(ClosedCallBackEvent evt, int row) {
		// Selected variables are written down the entry from the start row, appending rows past
		// the end and stopping at an existing row of another dimension; e.g. starting at row 2 of
		// 4 with three picks fills rows 2 and 3 and appends row 4.
		long dimId = ((DynamicObject) this.getModel().getValue(BD_DIMENSION, row)).getLong("id");
		int maxRow = this.getModel().getEntryRowCount(VARIABLE_ENTRY);
		ListSelectedRowCollection varInfo = (ListSelectedRowCollection) evt.getReturnData();
		if (varInfo == null) {
			return;
		}
		Object firstVar = null;
		// The start row's member name and JSON are captured before the loop and written back after
		// it, together with the first picked variable.
		Object memberName = this.getModel().getValue(VARIABLE, row);
		Object memberJson = this.getModel().getValue("variablejson", row);
		int index = row;
		for (ListSelectedRow detail : varInfo) {
			if (index >= maxRow) {
				// 超出现有行数时新增分录行
				this.getModel().createNewEntryRow(VARIABLE_ENTRY);
			} else {
				DynamicObject dim = (DynamicObject) this.getModel().getValue(BD_DIMENSION, index);
				// Rows with no dimension are overwritten; only a row with a different dimension
				// ends the fill.
				if (dim != null && dim.getLong("id") != dimId) {
					break;
				}
			}
			// 填入当前选择的维度和变量
			this.getModel().setValue(BD_DIMENSION, dimId, index);
			if (firstVar == null) {
				firstVar = detail.getPrimaryKeyValue();
			}
			this.getModel().setValue(BD_VARIABLE, detail.getPrimaryKeyValue(), index++);
		}
		this.getModel().setValue(BD_VARIABLE, firstVar, row);
		this.getModel().setValue(VARIABLE, memberName, row);
		this.getModel().setValue("variablejson", memberJson, row);
	}

	/**
	 * 选择成员，弹框返回事件
	 * @param evt
	 * @param row
	 */
	private void selectMemberCloseBack(ClosedCallBackEvent evt, int row) {

		// Each picked member goes to the next row starting at the selected one; the fill stops at
		// a row with no dimension or a different dimension.
		long dimId = ((DynamicObject) this.getModel().getValue(BD_DIMENSION, row)).getLong("id");
		ListSelectedRowCollection memberInfo = (ListSelectedRowCollection) evt.getReturnData();
		if (memberInfo == null) {
			return;
		}

		for (ListSelectedRow memberDetails : memberInfo) {
			DynamicObject dim = (DynamicObject) this.getModel().getValue(BD_DIMENSION, row);
			if (dim == null || dim.getLong("id") != dimId) {
				break;
			}
			// Member JSON stores id, name, number and viewId, the view id defaulting to 0;
			// showMemberSelect reads id and viewId back to preselect.
			Long viewId = MapUtils.getLong(memberDetails.getDataMap(), "viewid", 0L);
			Map<String, Object> memberInfoMap = new HashMap<>(16);
			memberInfoMap.put("id", memberDetails.getPrimaryKeyValue());
			memberInfoMap.put("name", memberDetails.getName());
			memberInfoMap.put("number", memberDetails.getNumber());
			memberInfoMap.put("viewId", viewId);
			//期间维度
			String groupType = ((DynamicObject) this.getModel().getValue(BD_VARIABLE, row)).getString("grouptype");
			// For level-restricted variables a member not at level 2 is skipped without moving to
			// the next row.
			if ("2".equals(groupType)
					&& !"2".equals(memberDetails.getDataMap().get("level").toString())) {
				continue;
			}
			this.getModel().setValue(VARIABLE, memberDetails.getName(), row);
			String memberJson = SerializationUtils.toJsonString(memberInfoMap);
			this.getModel().setValue("variablejson", memberJson, row++);
		}

		// Recomputes pending variables from templates and examine rules once all members are
		// written.
		this.updateVarTips(null);
	}

	/**
	 * 校验变量信息 检查结果：true-校验不通过 false-校验通过
	 * 
	 * @return
	 */
	protected boolean checkVariableInfo() {
		// Checks run in order: completeness, variables against templates, then year variables; the
		// first failure is shown and true is returned.
		if (checkEntityIsNull()) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写完整的变量值。", "BgTaskPackageEditPlugin_6",
					"epm-eb-formplugin"));
			return true;
		}

		String errorMessage = checkEntityVariable();
		if (errorMessage != null && !StringUtils.isEmpty(errorMessage)) {
			this.getView().showErrorNotification(errorMessage);
			return true;
		}

		// Runs after checkEntityIsNull, so with the feature on every row that has a dimension and
		// a variable already has member JSON.
		Collection<String> checkInfo = this.checkYearVarValidByTaskList(this.getModelId());
		if (checkInfo != null && !checkInfo.isEmpty()) {
			this.getView().showErrorNotification(checkInfo.toString());
			return true;
		}

		return false;
	}

	/**
	 * 校验当前任务包信息，包括年、版本、数据类型、任务包名称、分类等
	 * 
	 * @return 返回true则表示校验不通过，否则校验通过
	 */
	protected boolean checkTaskPackageInfo() {
		// Returns true at the first failed check, after showing its tip, in the order catalog,
		// catalog characters, version, year, data type, org view, name, duplicate catalog and
		// dispatch lock.
		Long modelId = getModelId();
		Long curTaskPackageId = getCurTaskPackageId();
		DynamicObject year = (DynamicObject) this.getModel().getValue(BD_YEAR);
		DynamicObject version = (DynamicObject) this.getModel().getValue(BD_VERSION);
		DynamicObject dataType = (DynamicObject) this.getModel().getValue(BD_DATATYPE);
		DynamicObject orgView = (DynamicObject) this.getModel().getValue(ORG_VIEW);
		OrmLocaleValue catalogLocal = (OrmLocaleValue) this.getModel().getValue(BD_CATALOG);
		String catalog = "";
		if (catalogLocal != null) {
			// The catalog is checked in the current language only.
			catalog = catalogLocal.getLocaleValue();
		}
		if (StringUtils.isEmpty(catalog)) {
			this.getView().showTipNotification(ResManager.loadKDString("任务分类为空", "BgTaskPackageEditPlugin_7",
					"epm-eb-formplugin"));
			return true;
		}
		boolean check = CheckStringsUtil.checkRegEx3(catalog);
		if (!check) {
			this.getView().showTipNotification(ResManager.loadKDString("分类只能由英文、中文和数字组成。",
					"BgTaskPackageEditPlugin_8", "epm-eb-formplugin"));
			return true;
		}
		if (version == null) {
			this.getView().showTipNotification(ResManager.loadKDString("版本为空", "BgTaskPackageEditPlugin_9",
					"epm-eb-formplugin"));
			return true;
		}
		if (year == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("预算期间为空", "BgTaskPackageEditPlugin_10", "epm-eb-formplugin"));
			return true;
		}
		if (dataType == null) {
			this.getView().showTipNotification(ResManager.loadKDString("数据类型为空", "BgTaskPackageEditPlugin_11",
					"epm-eb-formplugin"));
			return true;
		}
		if (orgView == null) {
			this.getView().showTipNotification(ResManager.loadKDString("组织视图为空。", "BgTaskPackageEditPlugin_15", "epm-eb-formplugin"));
			return true;
		}
		// Like the catalog, the name is checked in the current language only.
		OrmLocaleValue localeValue = (OrmLocaleValue) this.getModel().getValue("name");
		String name = localeValue.getLocaleValue();
		if (StringUtils.isEmpty(name)) {
			this.getView().showTipNotification(ResManager.loadKDString("任务包名称为空。", "BgTaskPackageEditPlugin_12", "epm-eb-formplugin"));
			return true;
		}
		long yearId = year.getLong("id");
		long versionId = version.getLong("id");
		long datatypeId = dataType.getLong("id");
		long orgViewId = orgView.getLong("id");

		// The same catalog may not repeat under one model, year, version and data type; the
		// current package id is passed so it can be left out of that comparison.
		if (taskDeployService.existSameTaskCatLogName(modelId, yearId, versionId, datatypeId, catalog,
				curTaskPackageId)) {
			this.getView().showTipNotification(ResManager.loadKDString("同一期间、版本和数据类型下已存在相同名称的任务分类。",
					"BgTaskPackageEditPlugin_13", "epm-eb-formplugin"));
			return true;
		}
		// Once dispatched, the stored year, data type and version and the default org view must
		// equal the form's values, or the save is refused.
		if (existSubTaskDisPatchData()) {
			DynamicObject taskPackageData = taskDeployService.getTaskPackageData(modelId, curTaskPackageId);
			boolean isModifyOrgView = taskDeployService.getDefaultViewId(modelId, getBizModelId(), curTaskPackageId).longValue() != orgViewId;
			// 已有下达数据时，不允许修改预算期间、版本、数据类型、组织视图
			if (taskPackageData != null && (taskPackageData.getLong("year.id") != yearId ||
					taskPackageData.getLong("datatype.id") != datatypeId ||
					taskPackageData.getLong("version.id") != versionId || isModifyOrgView)) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"存在已下达的任务，请先取消下达再修改预算期间、版本、数据类型、组织视图。",
						"BgTaskPackageEditPlugin_14", "epm-eb-formplugin"));
				return true;
			}
		}
		return false;
	}

	protected boolean checkBeforeSave(String operationKey) {
		// Returns false here, so beforeClick never cancels save, add-new or add-subtask on this
		// form.
		return false;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

	}

	/**
	 * beforeF7Select f7编辑器选择前事件处理，未选择模型时不处理
	 * 
	 * @param e
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		Object obj = e.getSource();
		// Without a model id, or for a source that is not a BasedataEdit, the default F7 runs
		// unfiltered.
		if (this.isEmptyModelId() || !(obj instanceof BasedataEdit)) {
			return;
		}
		String f7Key = ((BasedataEdit) obj).getKey();
		switch (f7Key) {
			case BD_YEAR:
			case BD_DATATYPE:
			case BD_VERSION:
				this.yvdSelect(e);
				break;
			case ORG_VIEW:
				this.orgViewSelect(e);
				break;
			case BD_GROUP:
				this.bdGroupSelect(e);
				break;
			default:
				break;
		}
	}

	private void orgViewSelect(BeforeF7SelectEvent e) {
		// The org-view list is limited to views of the "Entity" dimension in the business model's
		// view group, added to the control's own filters and ordered by createdate.
		List<Long> orgViewIds = this.getIModelCacheHelper().getViewGroupViewsByBusModelAndDimNumber(getBizModelId(),
				"Entity");
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> filters = ((BasedataEdit) this.getControl(ORG_VIEW)).getQFilters();
		if (filters == null) {
			filters = new ArrayList<>(2);
		}
		filters.add(new QFilter("id", "in", orgViewIds));
		showParameter.setListFilterParameter(new ListFilterParameter(filters, "createdate"));
	}

	private void bdGroupSelect(BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> filters = ((BasedataEdit) this.getControl(BD_GROUP)).getQFilters();
		if (filters == null) {
			filters = new ArrayList<>(16);
		}
		// Group choices are limited to groups of the current model.
		filters.add(new QFilter("model.id", "=", this.getModelId()));
		showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		// Maps data type, version and year control keys to system dimension numbers; any other key
		// yields null.
		String dimnumber = null;
		switch (controlKey) {
		case BD_DATATYPE:
			dimnumber = SysDimensionEnum.DataType.getNumber();
			break;
		case BD_VERSION:
			dimnumber = SysDimensionEnum.Version.getNumber();
			break;
		case BD_YEAR:
			dimnumber = SysDimensionEnum.BudgetPeriod.getNumber();
			break;
		default:
			break;
		}
		return dimnumber;
	}

	/**
	 * 年、版本、数据类型的f7维度成员选择
	 * 
	 * @param e
	 */
	public void yvdSelect(BeforeF7SelectEvent e) {
		// Opens a single-select member F7 without permission checks; the year picker refuses the
		// budget-period root, the others allow leaves only and hide disabled members.
		String f7Key = e.getProperty().getName();
		Long modelId = getModelId();
		String dimNumber = this.getDimNumber(f7Key);
		if (dimNumber == null) {
			return;
		}
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
				ListSelectedRow.class.getName());
		f7Param.setVerifyPermission(false);
		if (BD_YEAR.equals(f7Key)) {
			f7Param.setCanSelectBudgetPeriodRoot(false);
		} else {
			f7Param.setOnlySelLeaf(true);
		}
		if (BD_DATATYPE.equals(f7Key) || BD_VERSION.equals(f7Key)) {
			f7Param.setShowDisableVisible(false);
		}
		NewF7Utils.openF7(e, f7Param);
	}

	private String getDimNumber(String propertyKey) {
		String dimensionNumber;
		if (BD_YEAR.equals(propertyKey)) {
			dimensionNumber = SysDimensionEnum.BudgetPeriod.getNumber();
		} else {
			// Keys other than year are resolved by their lowercase dimension number, which may
			// yield null and end the method early.
			dimensionNumber = SysDimensionEnum.getNumberByLowerCaseNumber(propertyKey);
		}
		return dimensionNumber;
	}

	@Override
	public Long getModelId() {
		// The page cache wins over the custom parameter, so a model id stored by
		// initTaskPackageInfo or beforeBindData is always the one used.
		String modelStr = getCache("model");
		if (modelStr == null) {
			modelStr = (String) this.getFormCustomParam("model");
		}
		return IDUtils.toLong(modelStr);
	}

	public Long getBizModelId() {
		String bizModelStr = getCache("busmodel");
		if (bizModelStr == null) {
			bizModelStr = (String) this.getFormCustomParam("busmodel");
		}
		return IDUtils.toLong(bizModelStr);
	}

	protected String getCache(String key) {
		return this.getPageCache().get(key);
	}

	protected void setCache(String key, String value) {
		this.getPageCache().put(key, value);
	}

	/**
	 * The first call fixes the id for the page's life: in edit status from the "taskPackageId"
	 * custom parameter, which must then be present, otherwise a new global id, so an unsaved
	 * package already has a stable id.
	 */
	protected Long getCurTaskPackageId() {
		String cache = getCache(TASK_PACKAGE_ID);
		if (cache == null) {
			// 编辑时
			if (this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {

				cache = this.getFormCustomParam(TASK_PACKAGE_ID).toString();
			} else {
				cache = String.valueOf(DB.genGlobalLongId());
			}
			setCache(TASK_PACKAGE_ID, cache);
		}
		return IDUtils.toLong(cache);
	}

	/**
	 * 当前子任务id
	 *
	 * @return
	 */
	protected Long getCurSubTaskId() {
		// Returns 0 when neither cache nor parameter has a sub-task id; 0 is not cached, so later
		// calls read the parameter again.
		String cache = getCache(CUR_SUB_TACK_ID);
		if (cache == null) {
			if (this.getFormCustomParam(CUR_SUB_TACK_ID) == null) {
				return 0L;
			}
			cache = this.getFormCustomParam(CUR_SUB_TACK_ID).toString();
			setCache(CUR_SUB_TACK_ID, cache);
		}
		return IDUtils.toLong(cache);
	}

	/**
	 * getCustomParams
	 * 
	 * @return
	 */
	protected Object getCustomParams(String paramKey) {
		// Reads straight from the show parameter without going through the page cache.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		return customParams.get(paramKey);
	}

	protected Boolean isEmptyModelId() {
		return IDUtils.isEmptyLong(getModelId());
	}

	/**
	 * 记录任务包对维度成员及变量的引用
	 * 
	 * @param taskPackage
	 */
	protected void updateDimQuote(DynamicObject taskPackage) {
		// Builds references for the package's data type, year and version under its business
		// model, then for each entry row a variable reference with business model 0 and a member
		// reference taken from the row's JSON.
		if (taskPackage == null) {
			return;
		}

		// The model id for the references comes from the model cache's model object rather than
		// from the page cache.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		Long modelId = modelCacheHelper.getModelobj().getId();
		Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
		List<MemberQuoteDao> quotes = new LinkedList<>();
		Long sourceId = taskPackage.getLong("id");
		Long bizModelId = getBizModelId();
		// 数据类型
		Long dataTypeId = taskPackage.getLong(BD_DATATYPE + ".id");
		if (IDUtils.isNotNull(dataTypeId)) {
			Dimension dimension = dimensionMap.get(SysDimensionEnum.DataType.getNumber());
			quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(), dataTypeId,
					MemberQuoteResourceEnum.TaskList, sourceId));
		}
		// 预算期间
		Long yearId = taskPackage.getLong(BD_YEAR + ".id");
		if (IDUtils.isNotNull(yearId)) {
			Dimension dimension = dimensionMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
			quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(), yearId,
					MemberQuoteResourceEnum.TaskList, sourceId));
		}
		// 版本
		Long versionId = taskPackage.getLong(BD_VERSION + ".id");
		if (IDUtils.isNotNull(versionId)) {
			Dimension dimension = dimensionMap.get(SysDimensionEnum.Version.getNumber());
			quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(), versionId,
					MemberQuoteResourceEnum.TaskList, sourceId));
		}
		DynamicObjectCollection varInfos = this.getModel().getEntryEntity(VARIABLE_ENTRY);
		varInfos.forEach(e -> {
			Long dimId = e.getLong(BD_DIMENSION + ".id");
			Long varId = e.getLong(BD_VARIABLE + ".id");
			String varJson = e.getString("variablejson");
			// Expects every row to carry JSON with a "number" key, which checkVariableInfo ensures
			// when the variable feature is on.
			Map<String, Object> memberInfoMap = SerializationUtils.fromJsonString(varJson, Map.class);
			if (IDUtils.isNotNull(varId)) {
				MemberQuoteDao quote = new MemberQuoteDao(modelId, 0L, dimId, varId,
						MemberQuoteResourceEnum.TaskList, sourceId);
				quote.setMemberType(MemberTypeEnum.VARIABLE);
				quotes.add(quote);
			}
			String memberNum = memberInfoMap.get("number").toString();
			Long memId = IDUtils.toLong(memberInfoMap.get("id"));
			// A member reference is added only when the stored member number is not empty.
			if (kd.bos.util.StringUtils.isNotEmpty(memberNum)) {
				quotes.add(new MemberQuoteDao(modelId, bizModelId, dimId, memId, MemberQuoteResourceEnum.TaskList, sourceId));
			}
		});
		// The save service is called only when at least one reference was built.
		if (quotes.size() > 0) {
			DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[] { quotes });
		}
	}

	protected void deleteDimQuote(String taskPackId) {
		if (kd.bos.util.StringUtils.isEmpty(taskPackId)) {
			return;
		}
		// Deletes quotes by the TaskList resource type, the same type updateDimQuote saves them as.
		DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
				new Object[] { MemberQuoteResourceEnum.TaskList.getType(),
						Lists.newArrayList(IDUtils.toLong(taskPackId)) });
	}

	/**
	 * 合并模板中的变量和审核规则中的变量
	 * @param templateVarInfo
	 * @param examineVarMap
	 * @return
	 */
	protected Map<String, List<String>> mergeTemplateVarInfo(Map<Long, Map<String, List<String>>> templateVarInfo,
			Map<String, Set<String>> examineVarMap) {
		// Merges required variables per dimension number: each source list is de-duplicated on its
		// own, but the same variable from two sources appears twice, e.g. template {P: [x, x, y]}
		// and examine rules {P: {y}} give P with x once and y twice.
		Map<String, List<String>> dimVarInfo = new HashMap<>(16);

		if (templateVarInfo != null && templateVarInfo.size() > 0) {
			for (Map.Entry<Long, Map<String, List<String>>> entry : templateVarInfo.entrySet()) {
				Map<String, List<String>> curTemVarInfo = entry.getValue();
				if (curTemVarInfo == null || curTemVarInfo.size() == 0) {
					continue;
				}
				for (Map.Entry<String, List<String>> curTemVarInfoEntry : curTemVarInfo.entrySet()) {
					String dimNum = curTemVarInfoEntry.getKey();
					List<String> varInfo = curTemVarInfoEntry.getValue();
					if (CollectionUtils.isEmpty(varInfo)) {
						continue;
					}
					List<String> dimVarList = dimVarInfo.computeIfAbsent(dimNum, e -> new ArrayList<>(10));
					dimVarList.addAll(new HashSet<>(varInfo));
				}
			}
		}

		if (examineVarMap != null && examineVarMap.size() > 0) {
			for (Map.Entry<String, Set<String>> curVarInfoEntry : examineVarMap.entrySet()) {
				String dimNum = curVarInfoEntry.getKey();
				Set<String> varInfo = curVarInfoEntry.getValue();
				if (CollectionUtils.isEmpty(varInfo)) {
					continue;
				}
				List<String> dimVarList = dimVarInfo.computeIfAbsent(dimNum, e -> new ArrayList<>(10));
				dimVarList.addAll(new HashSet<>(varInfo));
			}
		}
		return dimVarInfo;
	}

	protected void setDataChanged(Boolean isChanged) {
		// False writes null instead of "0", and getDataChanged treats anything but "1" as
		// unchanged.
		this.getPageCache().put(CACHE_DATA_CHANGED, isChanged ? "1" : null);
	}

	protected Boolean getDataChanged() {
		return "1".equals(this.getPageCache().get(CACHE_DATA_CHANGED));
	}

	protected Long getYearId() {
		// Returns 0 when no year is chosen.
		DynamicObject year = (DynamicObject) this.getModel().getValue(BD_YEAR);
		if (year != null) {
			return year.getLong("id");
		}
		return 0L;
	}

	protected Long getVersionId() {
		// Returns 0 when no version is chosen.
		DynamicObject version = (DynamicObject) this.getModel().getValue(BD_VERSION);
		if (version != null) {
			return version.getLong("id");
		}
		return 0L;
	}

	protected Long getDataTypeId() {
		// Returns 0 when no data type is chosen.
		DynamicObject dataType = (DynamicObject) this.getModel().getValue(BD_DATATYPE);
		if (dataType != null) {
			return dataType.getLong("id");
		}
		return 0L;
	}
}
