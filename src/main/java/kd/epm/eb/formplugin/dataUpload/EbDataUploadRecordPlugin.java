/*
 * Backs a form that uploads data between the source and target business models of one model,
 * following upload schemes passed in by the opening page, with one entry-grid row per scheme. Each
 * row keeps display names in orgtext and periodtext and the picked members in org and period as
 * JSON lists of comma-separated strings; these are filled from the scheme or from member F7
 * pickers whose close callbacks write both fields. The OK and background buttons run handelUpload,
 * which validates the rows, checks that each scheme's dimension mappings still fit, and queries
 * OLAP for data already at the target, asking for confirmation before startDataUpLoad dispatches a
 * realtime job. The page cache carries the model id, the serialized scheme map, executeFlag and
 * the progress keys between these calls, and the job's close callback reports its status.
 */
package kd.epm.eb.formplugin.dataUpload;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DataUploadServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataUpload.dto.ModelDataUploadRequest;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *
 * 体系内数据上传界面插件
 *
 */

public class EbDataUploadRecordPlugin extends AbstractFormPlugin implements ProgresssListener {
	
	/**
	 * Key of the progress bar control; registerListener subscribes this plugin to it so onProgress
	 * is called on its ticks.
	 */
	private static final String CTRL_KEY_PROGRESSBAR = "progressbar";

	/**
	 * 上传进度
	 */
	public static final String CACHEKEY_PROGRESS = "progress";
	/**
	 * 是否开始执行
	 */
	public static final String CACHEKEY_STARTPROPGRESS = "startprogress";
	/**
	 * 进度条消息
	 */
	public static final String CACHEKEY_MSG = "msg";
	private static final Log log = LogFactory.getLog(EbDataUploadRecordPlugin.class);
	/**
	 * Used by chechDimIsAddOrDelete to list the dataset ids of a business model and the dimension
	 * ids of those datasets.
	 */
	private BusinessModelServiceHelper instance = BusinessModelServiceHelper.getInstance();
	private DataUploadServiceHelper dataupinstance = DataUploadServiceHelper.getInstance();
	/**
	 * Action id given to the job form's close callback; closedCallBack compares against it to tell
	 * the finished upload job apart from F7 pickers.
	 */
	public static final String MODELDATAUPLOADTASKACTION = "modeldatauploadtaskaction";

	/**
	 * Sends clicks on the orgtext and periodtext fields to click, which opens the matching member
	 * picker.
	 */
	@Override
	public void initialize() {
		super.initialize();
		TextEdit f7text = this.getControl("orgtext");
		f7text.addClickListener(this);
		
		TextEdit f7text2 = this.getControl("periodtext");
		f7text2.addClickListener(this);
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void registerListener(EventObject e) {
		// Grid clicks and progress events are routed to this plugin; without the progress listener
		// onProgress never runs.
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		EntryGrid lillList = this.getControl("entryentity");
		lillList.addClickListener(this);
		ProgressBar progressBar = (ProgressBar) this.getControl(CTRL_KEY_PROGRESSBAR);
		progressBar.addProgressListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The caller must pass the model id as a Long custom parameter; a missing value fails at
		// toString below.
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
		// Stored as text so queryDataByTrgDimMem and chechDimIsAddOrDelete can build the model
		// cache from the page cache.
		this.getPageCache().put("model", modelId.toString());
		this.getModel().setValue("model", modelId);

		Map<String, DynamicObject> scheMap = new HashMap<>(16);
		// uploadschemes is a Base64-serialized list of scheme objects; each needs id, number,
		// name, srcbusinessmodel and trgbusinessmodel, plus taskstatus, org and period for
		// handleEntityAndPeriod.
		String schemes = (String) this.getView().getFormShowParameter().getCustomParam("uploadschemes");
		List<DynamicObject> schemeList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(schemes);
		if (schemeList != null && schemeList.size() > 0) {
			for (int i = 0; i < schemeList.size(); i++) {
				scheMap.put(schemeList.get(i).getString("id"), schemeList.get(i));
				if (i == 0) {
					// The first scheme is written into the grid's existing first row rather than
					// into a new one.
					DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", 0);
					entryRowEntity.set("number", schemeList.get(0).getString("number"));
					entryRowEntity.set("schemeid", schemeList.get(0).getString("id"));
					entryRowEntity.set("name", schemeList.get(0).getString("name"));
					entryRowEntity.set("srcbusmodel",((DynamicObject) schemeList.get(0).get("srcbusinessmodel")).getString("name"));
					entryRowEntity.set("trgbusmodel",
							((DynamicObject) schemeList.get(0).get("trgbusinessmodel")).getString("name"));
					
					handleEntityAndPeriod(schemeList.get(0), entryRowEntity);
				} else {
					// The index returned for the new row is also used to read schemeList, so rows
					// must be appended as 1, 2, 3 in step with i; an offset would pair a row with
					// the wrong scheme.
					int newEntryRow = this.getModel().createNewEntryRow("entryentity");
					DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", newEntryRow);
					entryRowEntity.set("number", schemeList.get(newEntryRow).getString("number"));
					entryRowEntity.set("schemeid", schemeList.get(newEntryRow).getString("id"));
					entryRowEntity.set("name", schemeList.get(newEntryRow).getString("name"));
					entryRowEntity.set("srcbusmodel",((DynamicObject) schemeList.get(newEntryRow).get("srcbusinessmodel")).getString("name"));
					entryRowEntity.set("trgbusmodel",
							((DynamicObject) schemeList.get(newEntryRow).get("trgbusinessmodel")).getString("name"));
					
					handleEntityAndPeriod(schemeList.get(newEntryRow), entryRowEntity);
				}
			}
			// Keyed by scheme id as a string so click can find a row's target business model from
			// its schemeid value.
			getPageCache().put("scheMapCache", SerializationUtils.serializeToBase64(scheMap));
		} else {
			// With no schemes the grid is emptied, and handelUpload then stops with the "choose a
			// scheme" tip.
			this.getModel().deleteEntryData("entryentity");
			getView().updateView("entryentity");
		}
	}
	
	private void handleEntityAndPeriod(DynamicObject scheme, DynamicObject entryRowEntity) {
		// Prefills a row only for schemes whose taskstatus is true; other rows start with empty
		// org and period and must be picked by hand.
		boolean taskstatus = scheme.getBoolean("taskstatus");
		if(taskstatus) {
			IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
			String orgJson = scheme.getString("org");
			if(StringUtils.isNotEmpty(orgJson)) {
				// The second comma-separated part is the member number and the text after the last
				// comma is the view; for example, "11,E01,22" gives member E01 in view 22. A
				// missing or non-numeric view part leaves the view at 0.
				List<String> orgList = SerializationUtils.fromJsonString(orgJson, List.class);
				List<String> names = orgList.stream().map(x -> {
					long viewId = 0;
					try {
						viewId = Long.parseLong(StringUtils.substringAfterLast(x, ","));
					} catch (Exception ignore) {
					}
					// Members not found in the cache give an empty name and are dropped from
					// orgtext, but org keeps the full JSON, so the text and the stored list can
					// differ in length.
					Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, x.split(",")[1]);
					if(member != null) {
						return member.getName();
					}
					else {
						return "";
					}}).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toList());
				// Names are joined with commas, the same separator F7closedCallBack uses.
				entryRowEntity.set("orgtext",kd.epm.eb.common.utils.StringUtils.join(names, ','));
				entryRowEntity.set("org", orgJson);
			}
			String periodJson = scheme.getString("period");
			if(StringUtils.isNotEmpty(periodJson)) {
				List<String> periodList = SerializationUtils.fromJsonString(periodJson, List.class);
				List<String> names = periodList.stream().map(x -> {
					// Only the second comma-separated part is used as the period number, and it is
					// looked up without a view.
					Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, x.split(",")[1]);
					if(member != null) {
						return member.getName();
					}
					else {
						return "";
					}}).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toList());
				entryRowEntity.set("periodtext", kd.epm.eb.common.utils.StringUtils.join(names, ','));
				entryRowEntity.set("period", periodJson);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String fieldKey = source.getKey();

		String orgDimNumber = "Entity";
		String budperDimNumber = "BudgetPeriod";
		Long busModelId = null;

		// The target business model id of the row's scheme is passed to the picker; without the
		// cached scheme map it stays null.
		String scheMapCache = getPageCache().get("scheMapCache");
		Map<String, DynamicObject> scheMap = null;
		if (StringUtils.isNotEmpty(scheMapCache)) {
			scheMap = (Map<String, DynamicObject>) SerializationUtils.deSerializeFromBase64(scheMapCache);
			String schemeId = (String) this.getModel().getValue("schemeid");
			busModelId = ((DynamicObject) scheMap.get(schemeId).get("trgbusinessmodel")).getLong("id");
		}
		switch (fieldKey) {
		case "orgtext":
			openF7("orgtext", orgDimNumber, busModelId);
			break;
		case "periodtext":
			openF7("periodtext", budperDimNumber, busModelId);
			break;
		default:
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "btn_ok":
			// executeFlag is set only when handelUpload dispatches the job without a confirmation;
			// clearing it here makes a later background click run its own upload unless this run
			// sets the flag again.
			getPageCache().remove("executeFlag");
			handelUpload(itemKey);
			// The operation log is written as soon as handelUpload returns, whether it dispatched
			// a job, opened a confirmation or stopped on a validation tip.
			writeLog("upload",new MultiLangEnumBridge("体系内数据上传", "EbDataUploadRecordPlugin_23","epm-eb-formplugin"),new MultiLangEnumBridge("执行完成", "EbDataUploadRecordPlugin_3","epm-eb-formplugin"));
			break;
		case "backgroundexecu":
			// A set flag means this page already dispatched the job directly, so background
			// execution just closes the form; otherwise it runs the same checks and dispatch as
			// OK.
			String executeFlag = getPageCache().get("executeFlag");
			if(StringUtils.isEmpty(executeFlag)) {
				handelUpload(itemKey);
			}
			else {
                this.getView().close();
			}
			break;
		}

	}

	private void openF7(String actionId, String dimnumber, Long busModelId) {
		Long modelId = getModelId();
		DynamicObject dimension = null;
		// 已选数据
		Set<Long> selectIds = null;
		// Stays 0 for periods and when the row's first org entry has no readable view part; it is
		// sent to the picker with setViewId.
		long viewId = 0;
		if ("orgtext".equals(actionId)) {
			dimension = NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber());
			int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
			// 得到组织信息
			String org = (String) getModel().getValue("org",rowIndex);
			if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(org)) {
				
				List<String> orgList = SerializationUtils.fromJsonString(org, List.class);
				// Only the first entry's view is used, so all preselected orgs are resolved in
				// that single view.
				String firstLine = orgList.get(0);
				try {
					viewId = Long.parseLong(StringUtils.substringAfterLast(firstLine, ","));
				} catch (Exception ignore) {
				}
				List<String> orgNumberList = orgList.stream().map(e -> e.split(",")[1]).collect(Collectors.toList());
				// Stored numbers are turned back into member ids so the picker opens with the
				// row's current selection ticked.
				selectIds = getIModelCacheHelper().getMembers(SysDimensionEnum.Entity.getNumber(), viewId, orgNumberList).stream()
						.map(x -> x.getId()).collect(Collectors.toSet());
			}
		} else if ("periodtext".equals(actionId)) {
			dimension = NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod.getNumber());
			int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
			String period = (String) this.getModel().getValue("period",rowIndex);
			if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(period)) {
				List<String> periodList = SerializationUtils.fromJsonString(period, List.class);
				List<String> periodNumberList = periodList.stream().map(e -> e.split(",")[1]).collect(Collectors.toList());
				selectIds = getIModelCacheHelper().getMembers(SysDimensionEnum.BudgetPeriod.getNumber(), null, periodNumberList)
						.stream().map(x -> x.getId()).collect(Collectors.toSet());
			}
		}

		// dimension stays null for any other action id, and then no picker opens.
		if (dimension != null) {
			MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, dimension,ListSelectedRow.class.getName());
			
			if (selectIds != null) {
				f7Param.setSelectIds(selectIds);
			}
			// The picker allows several leaf members, and its close callback carries actionId so
			// closedCallBack knows which field to fill.
			f7Param.setOnlySelLeaf(true);
			f7Param.setBusModelId(busModelId);
			
			f7Param.setEnableView(true);
			f7Param.setViewId(viewId);
			
			NewF7Utils.openF7(this.getView(), f7Param,new CloseCallBack(this, actionId));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// F7 actions are matched with contains; the upload job's action goes to the else branch.
		if (actionId.contains("orgtext") || actionId.contains("budgetperiod") || actionId.contains("periodtext")) {
			F7closedCallBack(e, actionId);
		}
		else if (MODELDATAUPLOADTASKACTION.equals(actionId)) {
			// The job form returns a map whose taskinfo is JSON holding a data JSON string; its
			// status is read, and a missing status ends the callback without a message.
			Object backData = e.getReturnData();
			if (backData != null) {
				Map<String, Object> backDataMap = (Map) backData;
				Map<String, Object> taskInfo = SerializationUtils
						.fromJsonString((String) backDataMap.get("taskinfo"), HashMap.class);
				Map<String, Object> data = (Map) SerializationUtils
						.fromJsonString((String) taskInfo.get("data"), HashMap.class);
				Object status = data.get("status");
				if (status == null) {
					return;
				}
				// On success the form closes; any other status shows the job's exportResult text
				// and leaves the form open.
				if ("success".equals(status)) {
					String msg = ResManager.loadKDString("体系内数据上传完成", "EbDataUploadRecordPlugin_26", "epm-eb-formplugin");
					getView().showSuccessNotification(msg);
					getView().close();
				} else {
					getView().showTipNotification(data.get("exportResult").toString());
				}
			}
		}
	}

	private void F7closedCallBack(ClosedCallBackEvent e, String actionId) {
		super.closedCallBack(e);
		if (Objects.nonNull(e.getReturnData())) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
			// If the picker returned no selection, both fields keep their old values.
			if (returnData == null || returnData.size() <= 0) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			String numberSb = "";

			List<String> orgList = new ArrayList<String>(returnData.size());
			List<String> periodList = new ArrayList<String>(returnData.size());

			for (int i = 0; i < returnData.size(); i++) {
				String name = returnData.get(i).getName();
				String numbder = returnData.get(i).getNumber();
				if ("orgtext".equals(actionId)) {
					StringBuilder orgsb = new StringBuilder();
					String id = returnData.get(i).getPrimaryKeyValue().toString();
					// Builds "id,number,viewid", the format that handleEntityAndPeriod, openF7 and
					// checkReportDataOfTrgDim parse with split(",")[1] and the text after the last
					// comma.
					orgsb.append(id).append(",");
					orgsb.append(numbder).append(",");
					// A selected row without viewid falls back to "0", matching the 0 view used
					// when parsing fails.
					orgsb.append(MapUtils.getString(returnData.get(i).getDataMap(), "viewid", "0"));
					orgList.add(orgsb.toString());
				} else if ("periodtext".equals(actionId)) {
					StringBuilder periodsb = new StringBuilder();
					// Periods store only "id,number".
					String id = returnData.get(i).getPrimaryKeyValue().toString() + ",";
					periodsb.append(id);
					periodsb.append(numbder);
					periodList.add(periodsb.toString());
				}
				// Names are comma-joined without a trailing comma; for example, picks A, B and C
				// give "A,B,C".
				if (i == returnData.size() - 1) {
					sb.append(name);
					numberSb = numbder;

				} else {
					String nameNew = name + ",";
					sb.append(nameNew);
				}

			}
			// Setting the non-empty text fires propertyChanged, which leaves org and period alone
			// because only an empty value clears them.
			this.getModel().setValue(actionId, sb);
			if ("orgtext".equals(actionId)) {
				this.getModel().setValue("org", SerializationUtils.toJsonString(orgList));
			}
			if ("periodtext".equals(actionId)) {
				this.getModel().setValue("period", SerializationUtils.toJsonString(periodList));
			}

		}
	}

	/**
	 * 处理数据上传
	 * 
	 * @param clickFlag
	 */
	private void handelUpload(String clickFlag) {
		// clickFlag is put in the page cache; this class does not read it back.
		getPageCache().put("clickFlag", clickFlag);
		DynamicObjectCollection sckemeObjects = this.getModel().getEntryEntity("entryentity");
		// The steps run in this order: every row has org and period, the schemes' dimension
		// mappings still fit, then the OLAP check for data already at the target. Each failing
		// step shows its own tip and stops.
		if (sckemeObjects != null && sckemeObjects.size() >= 1) {
			if(!checkIsSeleEntity(sckemeObjects)) {
				return;
			}
			//判断维度是否变更
			if (chechDimIsAddOrDelete()) {
                return;
            }
            boolean containFlag = checkReportDataOfTrgDim(sckemeObjects);
			// Existing target data needs an explicit Yes in confirmCallBack before startDataUpLoad
			// runs, and that path does not set executeFlag.
			if (containFlag) {
				this.getView().showConfirm(ResManager.loadKDString("目标维度组合下已存在数据，继续执行将覆盖已有数据，请确认。",
						"EbDataUploadRecordPlugin_1", "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("confirmUpLoad"));
			} else {
				// Marks a direct dispatch so that a following background click only closes the
				// form.
				getPageCache().put("executeFlag", "1");
				startDataUpLoad();
			}
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要上传的方案。", "EbDataUploadRecordPlugin_0", "epm-eb-formplugin"));
		}
	}

	private void startDataUpLoad() {
		    // Builds the request from the grid: the lock flag, the scheme numbers in row order,
		    // and each scheme's org and period JSON keyed by scheme number.
		    ModelDataUploadRequest modelDataUploadRequest = new ModelDataUploadRequest();
			modelDataUploadRequest.setModelId(getModelId());
			modelDataUploadRequest.setLock((Boolean)this.getModel().getValue("islock"));
			DynamicObjectCollection sckemeObjects = this.getModel().getEntryEntity("entryentity");
			if(CollectionUtils.isEmpty(sckemeObjects)) {
				return;
			}
			//方案
			List<String> numbers = sckemeObjects.stream().map(x -> x.getString("number")).collect(Collectors.toList());
			modelDataUploadRequest.setSchemeNumbers(numbers);
			//期间映射
			Map<String, String> periodMap = sckemeObjects.stream().collect(Collectors.toMap(x -> x.getString("number"), x -> x.getString("period")));
			modelDataUploadRequest.setPeriodMap(periodMap);
			
			Map<String, String> orgMap = sckemeObjects.stream().collect(Collectors.toMap(x -> x.getString("number"), x-> x.getString("org")));
			modelDataUploadRequest.setOrgMap(orgMap);
			// The request reaches the job only through the params set in createJobInfo; dispatch
			// opens the progress form built by createJobFormInfo.
			JobInfo jobInfo = createJobInfo(modelDataUploadRequest, this.getView());
			JobFormInfo jobFormInfo = createJobFormInfo(jobInfo, this.getView(), this);
			JobForm.dispatch(jobFormInfo, this.getView());
	}

	private JobFormInfo createJobFormInfo(JobInfo jobInfo, IFormView formView, AbstractFormPlugin abstractFormPlugin) {
		// The progress form for the job can be sent to the background, uses
		// ModelDataUploadTaskClick as its click handler, and closes through
		// MODELDATAUPLOADTASKACTION so closedCallBack gets the result.
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setJobInfo(jobInfo);
		String caption = ResManager.loadKDString("体系内数据上传", "EbDataUploadRecordPlugin_23", "epm-eb-formplugin");
		jobFormInfo.setCaption(caption);
		jobFormInfo.setCanBackground(true);
		jobFormInfo.setTimeout(3600);
		jobFormInfo.setClickClassName("kd.epm.eb.formplugin.dataUpload.job.ModelDataUploadTaskClick");
		jobFormInfo.setCloseCallBack(new CloseCallBack(abstractFormPlugin, MODELDATAUPLOADTASKACTION));
		// The parent and root page ids tie the progress form to this page.
		jobFormInfo.setParentPageId(formView.getFormShowParameter().getPageId());
		jobFormInfo.setRootPageId(formView.getFormShowParameter().getRootPageId());
		return jobFormInfo;
	}
	
	private JobInfo createJobInfo(ModelDataUploadRequest modelDataUploadRequest,IFormView formView) {

		// A realtime job run in the current language and for the current user; it can be stopped
		// and notifies on success and failure, and its task class receives the params below.
		JobInfo jobInfo = new JobInfo();
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setTaskClassname("kd.epm.eb.formplugin.dataUpload.job.ModelDataUploadTask");
		String jobName = ResManager.loadKDString("体系内数据传输", "EbDataUploadRecordPlugin_25", "epm-eb-formplugin");
		jobInfo.setName(jobName);
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setCanStop(true);
		jobInfo.setFailNotify(true);
		jobInfo.setTimeout(3600);
		jobInfo.setOverTime(true);
		jobInfo.setExecuteTime(3600);
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(UserUtils.getUserId());
		jobInfo.setAppId(formView.getFormShowParameter().getServiceAppId());
		jobInfo.setFailNotify(true);
		jobInfo.setSuccessNotify(true);

		// Lists and maps go in as JSON strings and the rest as plain values; transportLogId is
		// whatever the request holds, since startDataUpLoad does not set it.
		Map<String, Object> customParams = new HashMap<>(16);
		customParams.put("pageId", formView.getPageId());
		customParams.put("appId", formView.getFormShowParameter().getServiceAppId());
		FormConfig formConfig = formView.getFormShowParameter().getFormConfig();
		customParams.put("formConfig", formConfig.getEntityTypeId());
		customParams.put("parentPageId", formView.getFormShowParameter().getPageId());
		customParams.put("rootPageId", formView.getFormShowParameter().getRootPageId());
		customParams.put("modelId", modelDataUploadRequest.getModelId());
		customParams.put("lock", modelDataUploadRequest.getLock());
		customParams.put("schemeNumbers", SerializationUtils.toJsonString(modelDataUploadRequest.getSchemeNumbers()));
		customParams.put("transportLogId", modelDataUploadRequest.getTransportLogId());
		customParams.put("orgMap", SerializationUtils.toJsonString(modelDataUploadRequest.getOrgMap()));
		customParams.put("periodMap", SerializationUtils.toJsonString(modelDataUploadRequest.getPeriodMap()));
		customParams.put("loginIp", RequestContext.get().getLoginIP());
		jobInfo.setParams(customParams);
		return jobInfo;
	}


	private boolean checkReportDataOfTrgDim(DynamicObjectCollection sckemeObjects) {
		if(sckemeObjects.size()<1) {
			return Boolean.FALSE;
		}
		boolean containFlag = Boolean.FALSE;
		// Stops at the first scheme whose target already holds data, so later schemes are not
		// queried.
		for (DynamicObject schemeDoc : sckemeObjects) {
			if(containFlag) {
				break;
			}
			long id = schemeDoc.getLong("schemeid");
			String org = schemeDoc.getString("org");
			List<String> orgList = SerializationUtils.fromJsonString(org, List.class);
			// Keeps only member numbers, the second comma-separated part of each stored entry.
			List<String> orgNumberList = orgList.stream().map(e -> e.split(",")[1]).collect(Collectors.toList());
			
			String period = schemeDoc.getString("period");
			List<String> periodList = SerializationUtils.fromJsonString(period, List.class);
			List<String> periodNumberList = periodList.stream().map(e -> e.split(",")[1]).collect(Collectors.toList());
			
			containFlag = queryDataByTrgDimMem(id, orgNumberList, periodNumberList);
		}
		return containFlag;
	}

	private boolean queryDataByTrgDimMem(long schemeId, List<String> orgList, List<String> periodNumberList) {
		// Decides whether one scheme's target already has data for the given org and period
		// numbers by querying OLAP once per target dataset, returning at the first hit.
		DynamicObject dym = BusinessDataServiceHelper.loadSingle(schemeId, "eb_datauploadscheme");
		// 目标维度
		DynamicObjectCollection dimCol = dym.getDynamicObjectCollection("entryentity");
		// 科目映射
		DynamicObjectCollection accountCol = dym.getDynamicObjectCollection("accountentryentity");
		// Only account mappings whose entrystatus is "0" count.
		Set<DynamicObject> accountSet = accountCol.stream().filter(e3 -> "0".equals(e3.getString("entrystatus")))
				.collect(Collectors.toSet());

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.parseLong(getPageCache().get("model")));
		Map<Long, Set<String>> map = new HashMap<Long, Set<String>>(16);
		// 一个方案可能存在不同数据集下的科目映射
		for (DynamicObject dymAccount : accountSet) {
			// 获取所属数据集
			Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), Long.valueOf(0),
					dymAccount.getLong("trgaccount.id"));
			// Each target account is looked up in view 0 and grouped by its dataset, since one
			// scheme can map accounts into several datasets; for example, A1 and A2 in dataset 5
			// and B1 in dataset 7 give {5:[A1,A2], 7:[B1]}.
			Set<String> numberSet = map.computeIfAbsent(member.getDatasetId(), f -> new HashSet<>(16));
			numberSet.add(dymAccount.getString("trgaccount.number"));
		}
		// Mapping rows are keyed by target dimension number; on duplicates the first row wins.
		Map<String, DynamicObject> trgDimNumberMap = dimCol.stream()
				.collect(Collectors.toMap(e3 -> e3.getString("trgdimnumber"), e3 -> e3, (v1, v2) -> v1));
		Map<String, Set<String>> trgDimAndMemMap = new HashMap<String, Set<String>>(16);
		datasetLoop: for (Map.Entry<Long, Set<String>> entry : map.entrySet()) {
			List<Dimension> trgDimensionList = modelCache.getDimensionList(entry.getKey());
			for (Dimension dim : trgDimensionList) {
				// Entity, Account, BudgetPeriod and Metric are filled after this loop; only the
				// other dimensions come from the mapping, and a dimension without a mapping row is
				// left out of the filter.
				if (!SysDimensionEnum.Entity.getNumber().equals(dim.getNumber())
						&& !SysDimensionEnum.Account.getNumber().equals(dim.getNumber())
						&& !SysDimensionEnum.BudgetPeriod.getNumber().equals(dim.getNumber())&& !SysDimensionEnum.Metric.getNumber().equals(dim.getNumber())  ) {
					DynamicObject dymDimMap = trgDimNumberMap.get(dim.getNumber());
					if (dymDimMap == null) {
						continue;
					}
					String trgdimnumber = dymDimMap.getString("trgdimnumber");
					String trgdimmemnumber = dymDimMap.getString("trgdimmemnumber");
					Set<String> memList = new HashSet<String>(1);
					// With no fixed target member, every member of the dimension is a candidate:
					// from each view of a grouped dimension, skipping inner-reference members, or
					// without a view otherwise.
					if (StringUtils.isEmpty(trgdimmemnumber)) {
						Map<String, List<Long>> groupViewMap = modelCache
								.getViewGroupViewsByBusModel(dym.getLong("trgbusinessmodel.id"));
						List<Long> viewList = groupViewMap.get(dim.getNumber());
						// 非分组 & 分组
						List<Member> members = Lists.newArrayListWithCapacity(10);
						if (org.apache.commons.collections4.CollectionUtils.isEmpty(viewList)) {
							// non GroupByView
							members = modelCache.getMembers(null, dim.getNumber());

						} else {
							for (Long vid : viewList) {
								List<Member> vMembers = modelCache.getMembers(vid, dim.getNumber());
								// 去除引用类型的成员
								List<Member> rawMembers = vMembers.stream().filter(e3 -> !ViewMemberSourceEnum.INNER_REF.getIndex().equals(e3.getSource())).collect(Collectors.toList());
								if (!rawMembers.isEmpty()) {
									members.addAll(rawMembers);
								}
							}
						}

						Set<String> memberNumbers = members.stream().map(BaseCache::getNumber)
								.collect(Collectors.toSet());
						// The candidates are then narrowed by ShrekOlapServiceHelper to the
						// members that hold data in this dataset.
						Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(entry.getKey()));

						// 根据目标的维度+数据集在olap库中取出存在有数据的成员
						memberNumbers = ShrekOlapServiceHelper.getExistDataMember(modelCache.getModelobj(),
								Collections.singletonList(dataset), dim.getNumber(), memberNumbers);
						// When no candidate holds data, no target combination in this dataset can
						// hold data, so the whole dataset is skipped without an OLAP query.
						if (memberNumbers != null && memberNumbers.size() >= 1) {
							trgDimAndMemMap.put(trgdimnumber, memberNumbers);
						} else {
							// 目标维度组合无数据
							continue datasetLoop;
						}
					} else {
						// 已指定目标成员
						memList.add(trgdimmemnumber);
						trgDimAndMemMap.put(trgdimnumber, memList);
					}
				}

			}
			// The org and period filters come from the row's selection, and the accounts from this
			// dataset's group.
			trgDimAndMemMap.put(SysDimensionEnum.Entity.getNumber(), new HashSet<>(orgList));
			trgDimAndMemMap.put(SysDimensionEnum.Account.getNumber(), entry.getValue());
			trgDimAndMemMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), new HashSet<>(periodNumberList));

			// 取所有叶子指标成员
			Set<String> c = new HashSet<String>(1);
			// Metric is filtered to every leaf member, that is, members with no children.
			List<Member> members = modelCache.getMembers(null, SysDimensionEnum.Metric.getNumber())
					.stream().filter(e3-> e3.getChildren().size()==0).collect(Collectors.toList());
			members.forEach(e3->c.add(e3.getNumber()));
			
			trgDimAndMemMap.put(SysDimensionEnum.Metric.getNumber(), c);
			
			// The query is built for the current model and this dataset id.
			BgmdOlapReader reader = OlapManager.getInstance().queryReader(
					new QueryRequest(getModelId(), entry.getKey(), trgDimAndMemMap));
			try {
				// One returned row is enough to report existing data; the reader is closed in
				// finally even on that early return.
				if (reader.hasNext()) {
					return Boolean.TRUE;
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
		return Boolean.FALSE;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change in the set is read, and its row index is used for the clears
		// below.
		int rowIndex = changeSet[0].getRowIndex();
		
		Object newValue = changeSet[0].getNewValue();

		switch (propName) {
		// Emptying budgetperiod removes the budgetperiod page-cache key.
		case "budgetperiod":
			if (kd.epm.eb.common.utils.StringUtils.isEmpty(newValue.toString())) {
				getPageCache().remove("budgetperiod");
			}
			break;
		case "orgtext":
			// Clearing the name text also clears the same row's stored JSON, so no hidden
			// selection is uploaded or preselected in the picker.
			if (kd.epm.eb.common.utils.StringUtils.isEmpty(newValue.toString())) {
				this.getModel().setValue("org", "",rowIndex);
			}
			break;
		case "periodtext":
			if (kd.epm.eb.common.utils.StringUtils.isEmpty(newValue.toString())) {
				this.getModel().setValue("period","",rowIndex);
			}
			break;
		default:
			break;
		}

	}
	
	private boolean checkIsSeleEntity(DynamicObjectCollection entryList) {
		boolean sele  = true;
		// Rows are checked in order, period before org, and the first missing value shows its tip
		// and ends the check; only the name text fields are tested, not the JSON fields.
		for (DynamicObject dynamicObject : entryList) {
			String budgetperiod = dynamicObject.getString("periodtext");
			if(StringUtils.isEmpty(budgetperiod)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择预算期间。", "EbDataUploadRecordPlugin_16", "epm-eb-formplugin"));
				sele = false;
				break;
			}
			String orgtext = dynamicObject.getString("orgtext");
			if(StringUtils.isEmpty(orgtext)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择组织", "EbDataUploadRecordPlugin_17", "epm-eb-formplugin"));
				sele = false;
				break;
			}
		}
		return sele;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		// Only Yes on the confirmUpLoad box starts the upload; cancelling leaves the form as it
		// is.
		if ("confirmUpLoad".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
			startDataUpLoad();
		}
	}

	@Override
	public void onProgress(ProgressEvent e) {
		// Does nothing while the startprogress key is empty in the page cache.
		String startProgress = this.getPageCache().get(CACHEKEY_STARTPROPGRESS);
		if (kd.epm.eb.common.utils.StringUtils.isEmpty(startProgress)) {
			return;
		}
		// Progress defaults to 1 and otherwise comes from the cached progress text, which must
		// parse as an integer.
		int progress = 1;

		String cacheProgress = this.getPageCache().get(CACHEKEY_PROGRESS);
		String text = ResManager.loadKDString("执行中", "EbDataUploadRecordPlugin_2", "epm-eb-formplugin");
		if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(cacheProgress)) {
			progress = Integer.parseInt(cacheProgress);
		}

		ProgressBar progressBar = (ProgressBar) this.getControl(CTRL_KEY_PROGRESSBAR);

		e.setProgress(progress);
		// At 100 or more, the cached msg (if any) is shown as a tip, the bar is stopped, the text
		// is set to done and startprogress is set to "false".
		if (progress >= 100) {
			text = ResManager.loadKDString("执行完成", "EbDataUploadRecordPlugin_3", "epm-eb-formplugin");
			if (this.getPageCache().get(CACHEKEY_MSG) != null) {
				this.getView().showTipNotification(this.getPageCache().get(CACHEKEY_MSG));
			}
			progressBar.stop();
			e.setText(text);
			progressBar.stop();

			this.getPageCache().put(CACHEKEY_STARTPROPGRESS, "false");

			this.getView().showSuccessNotification(ResManager.loadKDString("执行完成", "EbDataUploadRecordPlugin_3", "epm-eb-formplugin"));
		}
	}
	
	/**
	 * 判断维度是否变更：
	 * 1.方案的维度映射修改
	 * 2.体系所在的场景类型中维度增减的情况下
	 * @return
	 */
	private Boolean chechDimIsAddOrDelete() {
		// Loads every row's scheme in one call and, for each scheme, compares its mappings with
		// the dimension ids of the source and target business models' datasets.
		DynamicObjectCollection  sckemeObjects = this.getModel().getEntryEntity("entryentity");
		List<Long> schemeIds = sckemeObjects.stream().map(e -> e.getLong("schemeid")).collect(Collectors.toList());
		DynamicObject[] schemeArry = BusinessDataServiceHelper.load(schemeIds.toArray(new Long[schemeIds.size()]), BusinessDataServiceHelper.newDynamicObject("eb_datauploadscheme").getDataEntityType());
		Map<Long,DynamicObject> schemeMap = Stream.of(schemeArry).collect( Collectors.toMap(e -> e.getLong("id"), e -> e));
		// 是否变更
		Boolean isDimChange = Boolean.FALSE;

		IModelCacheHelper modelCache = ModelCacheContext
				.getOrCreate(Long.parseLong(getPageCache().get("model")));

		for (Long schemeid : schemeIds) {
			DynamicObject schemeDoc = schemeMap.get(schemeid);
			Long srcBusinessModelId = schemeDoc.getLong("srcbusinessmodel.id");
			List<Long> srcDataSets = instance.queryDataSetIds(srcBusinessModelId);
			Set<Long> srcDims = instance.queryDimId(srcDataSets);
			Long trgBusinessModelId = schemeDoc.getLong("trgbusinessmodel.id");
			List<Long> trgDataSets = instance.queryDataSetIds(trgBusinessModelId);
			Set<Long> trgDims = instance.queryDimId(trgDataSets);
			DynamicObjectCollection dimsMapping = schemeDoc.getDynamicObjectCollection("entryentity");
			for (DynamicObject b : dimsMapping) {
				String srcDimNumber = b.getString("srcdimnumber");
				String trgDimNumber = b.getString("trgdimnumber");
				if (StringUtils.isNotEmpty(srcDimNumber)) {
					// A mapped dimension number whose id is no longer among the business model's
					// dimensions marks the scheme as changed; the break leaves only this scheme's
					// mapping loop, so later schemes are still checked and may add tips.
					if(!srcDims.contains(modelCache.getDimension(srcDimNumber).getId())){
						getView().showTipNotification(ResManager.loadResFormat("方案编码为%1的源维度已更新，请重新配置方案。",
								"EbDataUploadRecordPlugin_19", "epm-eb-formplugin", schemeDoc.getString("number")));
						isDimChange = Boolean.TRUE;
						break;
					}
				}
				if (StringUtils.isNotEmpty(trgDimNumber)) {
					if(!trgDims.contains(modelCache.getDimension(trgDimNumber).getId())){
						getView().showTipNotification(ResManager.loadResFormat("方案编码为%1的目标维度已更新，请重新配置方案。",
								"EbDataUploadRecordPlugin_20", "epm-eb-formplugin", schemeDoc.getString("number")));
						isDimChange = Boolean.TRUE;
						break;
					}
				}
			}
			// Count check: for example, 8 source dimensions and 4 mapped source rows give 8 - 3 =
			// 5 > 4, so the scheme counts as changed and the method returns at once.
			if(isDimChange.equals(Boolean.FALSE)) {
				//判断体系变更,增加减少
				List<DynamicObject> srcdimnumber = dimsMapping.stream().filter(e -> StringUtils.isNotEmpty(e.getString("srcdimnumber"))).collect(Collectors.toList());
				if(srcDims.size()-3>srcdimnumber.size()) {
					getView().showTipNotification(ResManager.loadResFormat("方案编码为%1的源维度已更新，请重新配置方案。",
							"EbDataUploadRecordPlugin_19", "epm-eb-formplugin", schemeDoc.getString("number")));
					isDimChange = Boolean.TRUE;
					return isDimChange;
				}
				List<DynamicObject> trgdimnumber = dimsMapping.stream().filter(e -> StringUtils.isNotEmpty(e.getString("trgdimnumber"))).collect(Collectors.toList());
				if(trgDims.size()-3>trgdimnumber.size()) {
					getView().showTipNotification(ResManager.loadResFormat("方案编码为%1的目标维度已更新，请重新配置方案。",
							"EbDataUploadRecordPlugin_20", "epm-eb-formplugin", schemeDoc.getString("number")));
					isDimChange = Boolean.TRUE;
					return isDimChange;
				}
				
			}
			
		}
		return isDimChange;
	}
	
	@Override
	public Long getModelId() {
		// Reads the model field set in afterCreateNewData; the F7 pickers, the OLAP query and the
		// job request all take the model id from here.
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		return model.getLong("id");
	}
}
