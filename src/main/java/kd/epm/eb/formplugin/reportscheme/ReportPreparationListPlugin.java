package kd.epm.eb.formplugin.reportscheme;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.business.tree.EbTreeNode;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReport;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReportOrg;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.approveBill.CommitExaminCheck;
import kd.epm.eb.formplugin.approveBill.MetricNotNullCheck;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormDynamicReportProcess;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormFixReportProcess;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.forecast.helper.ForecastHelper;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataController;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.command.SaveCommand;
import kd.epm.eb.formplugin.reportscheme.constant.EnterPageFromEnum;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationSchemeAssignFilter;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateEntityPermHelper;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastExportHelper;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 编报任务界面
 *
 * List plugin for report preparation. Its tab handler treats the org and template tabs as list
 * views. Report tabs load a report and then rebuild the toolbar state from the report status, the
 * approval bill and how the page was opened.
 * List plugin for report preparation. closedCallBack dispatches on the action id of the closed
 * child form, and most branches forward to a helper or command. The two flags below are switched
 * off around programmatic updates so that listeners skip their usual reactions.
 * List plugin for report preparation by scheme. Toolbar and panel clicks are routed through click,
 * and organization submission runs either for one focused tree node or for a checked set of nodes.
 * List plugin for the report preparation page. It routes toolbar clicks to commit, approval,
 * export, attachment and tab handling, and passes unknown keys to the open report's plugin.
 * List plugin for report preparation. It opens side forms (import, display settings, submit range,
 * check results) and keeps per-report state in the page cache, mostly keyed by the current report
 * process id.
 * 报表填报列表
 * List plugin for report preparation: builds an org tab and a template tab on the left and pages
 * report process ids for the entities and templates picked there.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener,
                TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener,
                ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin,IRptMutexSupport, FilterContainerInitListener,
                EntryGridBindDataListener, MainPage, ApproveBillEditSupport,TreeNodeCheckListener {

	protected AbstractReportPlugin abstractReportPlugin = null;

	private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

	/**
	 * Callers of the getter get this list itself, so their changes show here.
	 */
	private final List<ReportProcess> reportProcessList = new ArrayList<>(16);
	private static final int maxIncludeEntityCount = 1000;

	public List<ReportProcess> getReportProcessList() {
		return this.reportProcessList;
	}

	private TemplateEntityPermHelper templateEntityPermHelper = null;

	private TemplateEntityPermHelper getTemplateEntityPermHelper() {
		if (this.templateEntityPermHelper == null) {
			this.templateEntityPermHelper = new TemplateEntityPermHelper();
		}
		return this.templateEntityPermHelper;
	}

	private ReportPreparationListHelper reportPreparationListHelper = null;

	/**
	 * Created on first use and given the same TemplateEntityPermHelper instance that this plugin
	 * uses.
	 */
	private ReportPreparationListHelper getReportPreparationListHelper() {
		if (this.reportPreparationListHelper == null) {
			this.reportPreparationListHelper = new ReportPreparationListHelper();
			this.reportPreparationListHelper.setTemplateEntityPermHelper(getTemplateEntityPermHelper());
		}
		return this.reportPreparationListHelper;
	}

	private Map<String, TreeNode> orgTreeNodesCacheMap = new LinkedHashMap<>(16);

	private Map<String, TreeNode> getOrgTreeNodesCacheMap() {
		return this.orgTreeNodesCacheMap;
	}

	private void setOrgTreeNodesCacheMap(Map<String, TreeNode> params) {
		this.orgTreeNodesCacheMap = params;
	}

	private Map<String, TreeNode> templateTreeNodesCacheMap = new LinkedHashMap<>(16);

	private void setTemplateTreeNodesCacheMap(Map<String, TreeNode> params) {
		this.templateTreeNodesCacheMap = params;
	}

	private Map<String, TreeNode> getTemplateTreeNodesCacheMap() {
		return this.templateTreeNodesCacheMap;
	}

	private Map<String, TreeNode> templateCataLogTreeNodeCacheMap = new LinkedHashMap<>(16);


	public Map<String, TreeNode> getTemplateCataLogTreeNodeCacheMap() {
		return templateCataLogTreeNodeCacheMap;
	}

	public void setTemplateCataLogTreeNodeCacheMap(Map<String, TreeNode> templateCataLogTreeNodeCacheMap) {
		this.templateCataLogTreeNodeCacheMap = templateCataLogTreeNodeCacheMap;
	}

	private TemplateUserQueryResult userTemplatePermDetails = null;

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The checkbox starts from the per-user cached flag, which is FALSE when nothing is
		// cached.
		this.getModel().setValue("orgallchilden", getOrgAllChildChkValue());
	}

    /**
     * isNeedPropertyChange：控制propertyChanged事件执行参数
     */
    private boolean isNeedPropertyChange = true;

	@Override
	@SuppressWarnings("unchecked")
	public void propertyChanged(PropertyChangedArgs e) {
		// When this flag is false the whole handler is skipped, including the saved-selection
		// update and the cache removal at the end.
		if(!this.isNeedPropertyChange){
            return;
		}

        super.propertyChanged(e);
		final String key = e.getProperty().getName();
		// Only the first entry of the change set is read here.
		Object ob = e.getChangeSet()[0].getNewValue();
		if ("orgallchilden".equals(key)) {
			Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
			Integer totalEntityCount = getCurrentEntityCount();

			if (newVal) {

			    // Above 1000 entities the choice is not cached yet. The confirm dialog with
			    // callback id "showAllReportProcess" decides, so the cached flag keeps its old
			    // value until then.
			    if(totalEntityCount > maxIncludeEntityCount) {
                    // 当前组织树下实体数可能大于某个值（例如：1000条）时，允许显示所有下级报表:这会让页面响应很慢，加载很多数据，bos引擎数据查询压力很大
                    this.getView().showConfirm(
                            ResManager.loadKDString("显示所有下级报表需要较长的加载时间，是否确定选择？",
                                    "ReportPreparationListPlugin_39", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showAllReportProcess", this));
                }else{
                    // Cache the per-user choice first, then refilter the catalog tree and reload
                    // the list.
                    putOrgAllChildChkValue(true);
                    reBuildTemplateCatalogTreeBySelOrg();// 右侧单据目录过滤
                    searchRenderReportList();
                }

			} else {
			    putOrgAllChildChkValue(false);
				reBuildTemplateCatalogTreeBySelOrg();//右侧单据目录过滤
				searchRenderReportList();
			}

		}else if("model".equals(key)) {
			updateModelLables();
			handleExamineReportMsg();

			// Stays 0 when the change set is empty or its first entry is null. The new value may
			// be a DynamicObject or a raw id.
			Long modelId = 0L;
			if (e.getChangeSet() != null && e.getChangeSet().length > 0 && e.getChangeSet()[0] != null) {
				if (e.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
					modelId = ((DynamicObject) e.getChangeSet()[0].getNewValue()).getLong("id");
				}else{
					modelId = IDUtils.toLong(e.getChangeSet()[0].getNewValue());
				}
			}
			IBgTaskExecutePlugin.hideNoBgmdItem(this.getView(), modelId, this.getOnlyBgmd());
		}else if (ob instanceof DynamicObject && ((DynamicObject) ob).getString("id") != null
				&& BgTaskExecuteHelper.isF7Key(e.getProperty().getName())) {
			this.getRptPluginCommonLogic().propertyChanged(e);
		} else if ("schemeassign".equals(key)) {
			handleExamineReportMsg();
		} else if ((key.startsWith("filter_")) && (ob == null || "".equals(ob))) {
			if (isModified() && canSaveReport()) {
				showConfirm(ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin",
						new Object[0]), key + "$reset");
			} else {
				RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset(key);
			}
		}
		
		// 条件都已选择时保存用户的选择
		Map<String,Long> cacheMap = new HashMap<>(4);
		// Every cached property is cast to DynamicObject, so these fields must hold DynamicObject
		// values when set.
		for (String properties : CACHE_PROPERTIES) {
			Object value = this.getView().getModel().getValue(properties);
			if(value != null){
				DynamicObject obj = (DynamicObject)value;
				cacheMap.put(properties,IDUtils.toLong(obj.get("id")));
			}
		}
		// The user's choice is saved only when all five properties have a value. With any one
		// empty, nothing is saved.
		if(cacheMap.size() == CACHE_PROPERTIES.length) {
			UserSelectUtils.saveWholeUserSelect(this.getView(), this.getModelId(), cacheMap);
		}

		// Dropped after every handled change, so later reads must rebuild it for the new
		// conditions.
		this.getPageCache().remove("canAddReportProcessMap");
	}

    private void handleExamineReportMsg(){
		Map<String, Object> showCondition = new HashMap<>(16);
		showCondition.put("period", getPeriodId());
		showCondition.put("version", getVersionId());
		showCondition.put("datatype", getDataTypeId());
		showCondition.put("model", getModelId());
		showCondition.put("bizModelId", getSchemeBizRange());
		CommandParam commandParam = new CommandParam(this.getView().getEntityId(), "eb_examine_report_list", "refreshPageData", new Object[]{SerializationUtils.serializeToBase64(showCondition)});
		sendMsg(commandParam);
	}

	/**
	 * 缓存是否显示所有下级
	 * @param chkValue
	 */
	public void putOrgAllChildChkValue(Boolean chkValue){
		// A null value is stored as "false".
		this.getPageCache().put(getOrgAllChildCacheKey(),(chkValue==null?"false":chkValue.toString()));
	}

	public Boolean getOrgAllChildChkValue(){
		String orgChildChkValStr = this.getPageCache().get(getOrgAllChildCacheKey());
		Boolean chk = Boolean.valueOf(orgChildChkValStr);
		// A missing or blank cache entry gives FALSE. Any text other than "true", ignoring case,
		// also gives FALSE.
		return StringUtils.isBlank(orgChildChkValStr)?Boolean.FALSE:Boolean.valueOf(orgChildChkValStr);
	}

	private String getOrgAllChildCacheKey(){
		// Scoped per user, e.g. "orgallchilden:" followed by the current user id, so users sharing
		// a page cache do not share the flag.
		return "orgallchilden"+":"+RequestContext.get().getCurrUserId();
	}





	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// Admin mode is checked both before and after the base handling. A true result at either
		// point ends the click.
		if(AdminModelUtil.checkAdminModeNeedResult(getModelId(),this.getView())) {
			return;
		}
		super.hyperLinkClick(hyperLinkClickEvent);

		if(AdminModelUtil.checkAdminModeNeedResult(getModelId(),this.getView())) {
			return;
		}
		Object year = getModel().getValue("year");
		Object version = getModel().getValue("version");
		Object datatype = getModel().getValue("datatype");
		Object scheme = getModel().getValue("schemecondition");
		// Year, version, data type and scheme must all be chosen before any link acts.
		if (year == null || version == null || datatype == null || scheme == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择条件", "ReportPreparationListPlugin_5", "epm-eb-formplugin", new Object[0]));
			return;
		}
		int rowIndex = hyperLinkClickEvent.getRowIndex();
		String fieldName = hyperLinkClickEvent.getFieldName();
		DynamicObject orgObj = (DynamicObject) getModel().getEntryRowEntity("billlist_entity", rowIndex);
		if (StringUtils.equals("reportname", fieldName)) {
			String totalSelect = this.getPageCache().get("totalSelect");
			// When a selection is cached under "totalSelect", clicking a report name behaves like
			// the batch-open button instead of opening only this row.
			if (StringUtils.isNotEmpty(totalSelect)) {
				this.itemClick(new ItemClickEvent(getView().getControl("toolbarap"),"btn_batchopen",null));
			} else {
				// The current scheme id is stored before opening the single report.
				this.getPageCache().put("current_taskp", String.valueOf(this.getSchemeId()));
				this.getRptPluginCommonLogic().batchOpenReports(Collections.singletonList(orgObj.getLong("process.id")), getOrgViewId());
			}
		} else if (!StringUtils.equals(fieldName, "updateuser") && !StringUtils.equals(fieldName, "submituser")
				&& StringUtils.equals(fieldName, "splitbills")) {
			// 查看拆单审批表单
			this.getRptPluginCommonLogic().checkPerm("btn_viewcentralreport_l",this.getView().getFormShowParameter().getFormId());
			// The process is read from the grid's focus row, not from the clicked rowIndex.
			EntryGrid entryGrid = (EntryGrid)this.getControl("billlist_entity");
			int focusRow = entryGrid.getEntryState().getFocusRow();
			Object processObj = this.getModel().getValue("process", focusRow);
			long processId = 0L;
			if(processObj instanceof DynamicObject){
				processId = ((DynamicObject)processObj).getLong("id");
			}
			Long billId = ApproveUtils.getInstance().getProcessRefMainApproveBillId(processId);
			// No main approval bill for this process (null or 0) means there is nothing to open.
			if(billId == null || billId == 0L){
				return;
			}
			Map<Long,Long> approveMap = new HashMap<>(16);
			approveMap.put(processId,billId);
			CentralOptimization.getInstance().openCentralApproveList(this.getView(),this.getModelId(),approveMap,getPluginName(),true);
		}
	}

	private static final String[] BTNKEY_STATUS_NOTREJECT = { "commit", "approved", "cancelcommit", "addrow", "drillthrough"
			, "btn_import_data" ,"btn_export_template" ,"delattachement" };
	private static final String[] BTNKEY_STATUS_REJECT = { "approved", "examine_check", "currency_convert", "addrow", "drillthrough"
			,"btn_import_data" ,"btn_export_template" ,"delattachement" };

	

	private void setItemvisible(boolean visible, String... key) {
		this.getView().setVisible(Boolean.valueOf(visible), key);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void customEvent(CustomEventArgs e) {
		String name = e.getEventName();
		final String key = e.getEventArgs();
		if ("closeTab".equals(name)) {
			this.getRptPluginCommonLogic().closeTab(key);
			this.getRptPluginCommonLogic().clearSelect(key);
			// The mutex lock is released with the key kept under "eb_rpt_mutexkey" after the tab
			// is closed.
			if(this.isNeedMutexLock()){
				this.getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"), true);
			}
			this.clearAjdustCache();
		} else if ("closeTabs".equals(name)) {
			final Set<String> keys = new HashSet<>(16);
			// The argument is a JSON list of maps. Entries without an "id" are skipped, ids are
			// turned into strings, and duplicates collapse in the set.
			Object keys_obj = (Object) JSONUtils.parse(key,Object.class);
			if(keys_obj instanceof List ){
				List key_list = (List) keys_obj;
				Object id_obj ;
				for(Object item : key_list){
					if(item instanceof Map && (id_obj=((Map)item).get("id"))!=null){
						keys.add(String.valueOf(id_obj));
					}
				}
			}
			// With no usable ids nothing is closed, but the adjust cache is still cleared below.
			if (keys.size() > 0) {
				this.clearAjdustCache();
				this.getRptPluginCommonLogic().closeTabs(keys);
				this.getRptPluginCommonLogic().clearSelects(keys);
				if(this.isNeedMutexLock()){
					this.getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"), true);
				}
			}
			this.clearAjdustCache();
		} else if (name.startsWith("statusTab")) {
			if ("statusTabCloseClick".equals(name)) {
				// The dimension detail view is closed before the save prompt, so it stays closed
				// even if the user cancels.
				this.closeDimDetailChildView();
			}
			if (isModified() && canSaveReport() && "statusTabCloseClick".equals(name)) {
                Map<String,String> map = new HashMap<>(3);
                map.put("key",e.getKey());
                map.put("eventName",e.getEventName());
                map.put("eventArgs",e.getEventArgs());
                // The original event is stored serialized under "eventMap" so the "tabclose"
                // confirm callback can act on it after the user answers.
                this.getPageCache().put("eventMap", ObjectSerialUtil.toByteSerialized(map));
				showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化,确定保存当前报表？",
						"BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "tabclose");
			} else {
				this.getRptPluginCommonLogic().tabCustomEvent(e);
			}
		}
	}

	private boolean isApproveBill(){
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Only the strings "1" and "2" count. The comparison is on strings, so a non-string value
		// never matches.
		if (customParams.get("approveBill") != null && ("1".equals(customParams.get("approveBill")) || "2".equals(customParams.get("approveBill")))) {
			return true;
		}
		return false;
	}

	private boolean isFromRelationGraph(){
		String idstr = (String) this.getView().getFormShowParameter().getCustomParam("relationGraph");
		return StringUtils.isNotEmpty(idstr);
	}

	private boolean isFromHyperLink(Long processId){
		String s = getPageCache().get("openByHyperLink_" + processId);
		return StringUtils.isNotEmpty(s);
	}

	private boolean isFromExamineCheckReport(){
		String sign = (String) this.getView().getFormShowParameter().getCustomParam("examineExamineReport");
		return StringUtils.isNotEmpty(sign);
	}

	private String getApproveBill(){
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams.get("approveBill") != null) {
			return String.valueOf(customParams.get("approveBill"));
		}
		// Falls back to "2" when the param is absent.
		return "2";
	}

	/**
	 * All five must be filled before the user's selection is saved in propertyChanged.
	 */
	private static final String[] CACHE_PROPERTIES = new String[]{"schemeassign","schemecondition","year","version","datatype"};

	/**
	 * Report states counted as still being edited: unprepared, unstarted, temp-saved and
	 * incomplete.
	 */
	private static final Set<String> MUTEX_REPORT_STATUS = Sets.newHashSet(BgTaskStateEnum.UNPREPARED.getNumber(),
			BgTaskStateEnum.UNSTARTED.getNumber(), BgTaskStateEnum.TEMPSAVE.getNumber(),
			BgTaskStateEnum.INCOMPLETE.getNumber());
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Fields with the "ebf7_" prefix are handled by the shared report logic. Of the rest, only
		// schemeassign has its own picker.
		if (e.getProperty().getName().startsWith("ebf7_"))
			this.getRptPluginCommonLogic().beforeF7Select(e);
		else {
			final String name = e.getProperty().getName();
			if ("schemeassign".equals(name)) {
				openSchemeAssignPage(e);
			}
		}
	}

	/**
	 * 打开方案分配列表选择方案
	 * 
	 * @param e
	 */
	private void openSchemeAssignPage(BeforeF7SelectEvent e) {
		// 触发事件来源, 如果是非用户事件，则不允许弹出选择框体
		final String sourceMethod = e.getSourceMethod();
		// Only a user click opens the picker. Any other source just cancels the F7.
		if (!"click".equals(sourceMethod)) {
			e.setCancel(true);
			return;
		}
		final Long modelId = this.getModelId();
		// 模型，且启用的方案
		QFilter qFilter = new QFilter("model", "=", modelId)
				.and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));
		// Limits the list to the current model, schemes not disabled, and applyscope other than
		// "2". The filter travels to the list form serialized in Base64.
		qFilter.and(new QFilter("scheme.applyscope", "!=", "2"));
		final ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bgm_rpt_assignscheme"); // 分配列表
		showParameter.setShowTitle(false);
		StyleCss css = new StyleCss();
		css.setWidth("1200px");
		css.setHeight("750px");
		showParameter.getOpenStyle().setInlineStyleCss(css);
		showParameter.setCustomParam("qfilter", SerializationUtils.serializeToBase64(qFilter));
		showParameter.setCustomParam("model", modelId);
		final Object value = this.getModel().getValue("schemeassign");
		// Preselects the current scheme, whether the field holds a DynamicObject or a bare Long
		// id.
		if (value instanceof DynamicObject) {
			showParameter.setSelectedRow(((DynamicObject) value).getLong("id"));
		} else if (value instanceof Long) {
			showParameter.setSelectedRow(value);
		}
		showParameter.setCloseCallBack(new CloseCallBack(this, "schemeassign"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
		// Cancelled so the default F7 list does not open as well. The choice comes back through
		// the "schemeassign" close callback.
		e.setCancel(true);
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		// For the spread F7 the dimension number is read from the page cache. All other keys are
		// resolved from the F7 key.
		if( controlKey.equals("spreadf7")){
			return getPageCache().get("spreadf7_dimNumber");
		}else{
			return BgTaskExecuteHelper.getDimNumberFromF7Key(this.getView(), controlKey);
		}
	}
    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        BasedataEdit changeC = (BasedataEdit) afterF7SelectEvent.getSource();
        String name = changeC.getFieldKey();
        List<String> f7Keys = Arrays.asList(BgTaskConstant.getInstance().getF7Keys());
        // Only F7 fields listed in the task constant's F7 keys affect the attachment button.
        if (f7Keys.contains(name)) {
            // The attachment button is enabled when the report process status check passes.
            // Otherwise it is enabled only when a template attachment exists for the current
            // process and page members. The process status is checked first, so the attachment
            // lookup is skipped when it passes.
            getView().setEnable(checkReportProcessStatus()
                    || getReportProcessPlugin().getAttachementPk(this.getModelId(), getCurrentReportProcessId(),
                    getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null, "btn_attachement");

        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        TreeView source = (TreeView) evt.getSource();
        // This check runs before the String test below, so it applies to every node id, converted
        // with string concatenation.
        if (beforeTreeNodeClickCheck(source, nodeId + "")) {
            evt.setCancel(true);
            return;
        }

        // 获取树的ID。 树的ID对应search控件的key。
        String key = source.getKey();
        // Only String node ids lead to a click; other id types pass through without action.
        if (nodeId instanceof String) {
            // In admin mode, the event is cancelled before any caching or rendering.
            if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
                evt.setCancel(true);
                return;
            }
            // 执行树节点的点击事件。
            treeNodeClick(String.valueOf(nodeId), key, false);
        }
    }

    private boolean beforeTreeNodeClickCheck(TreeView source, String nodeId) {
        // 提交范围最多选中100个组织检查
        if (!ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView())) {
            return false;
        }
        // The limit is only enforced on the organisation tree, and it fires at 101 checked nodes.
        // The node just acted on is unchecked again, and returning true makes both callers cancel
        // the event before any list refresh.
        if ("orgtree".equals(source.getKey()) && source.getTreeState().getCheckedNodeIds().size() > 100) {
            source.uncheckNode(nodeId + "");
            this.getView().showTipNotification(ResManager
                    .loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // 获取树的ID。 树的ID对应search控件的key。
        TreeView source = (TreeView) treeNodeCheckEvent.getSource();

        Object nodeId = treeNodeCheckEvent.getNodeId();
        if (beforeTreeNodeClickCheck(source, nodeId + "")) {
            treeNodeCheckEvent.setCancel(true);
            return;
        }
        String key = source.getKey();

        if (nodeId instanceof String) {
            if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
                treeNodeCheckEvent.setCancel(true);
                return;
            }
            // 执行树节点的点击事件。
            treeNodeClick(String.valueOf(nodeId), key, true);
        }

    }

    /**
     * 缓存当前选择的行.
     */
    private void cacheCurrentSelectedRows() {
        MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        // Rows are cached only when at least one is selected; with no selection the earlier cache
        // is kept.
        List<Integer> rows = new ArrayList<>(selectRows.length);
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                rows.add(selectRow);
            }
            cacheSelectIds(rows);
        }
    }

    /**
     * 选中左侧树节点
     *
     * @param treeView 左侧树
     * @param node     要选中的节点
     */
    private void focusLeftTreeNode(TreeView treeView, TreeNode node) {
        if (node == null || treeView == null) {
            return;
        }
        // 使用节点副本，避免修改缓存中的节点对象
        TreeNode focusNode = TreeNodeUtils.getBaseClone(node);
        treeView.focusNode(focusNode);
        String key = treeView.getKey();
        // 记录当前focus节点到页面缓存，模板目录树除外
        if (!StringUtils.equals("templatecatalogtree", key)) {
            this.getPageCache().put(key + "leftTreeFocusId", node.getId());
        }


    }

    private void treeNodeClick(String nodeId, String key, boolean isCheck) {
        if (nodeId == null) {
            return;
        }

        // Only a click records the focused node; a check leaves the cached focus alone. The
        // template catalog tree is never recorded, matching focusLeftTreeNode.
        if (!StringUtils.equals("templatecatalogtree", key) && !isCheck) {
            this.getPageCache().put(key + "leftTreeFocusId", nodeId);
        }

        // 审核报表列表走单独的左侧树点击处理
        if (isShowExamineReportList()) {
            treeNodeForExamineReport();
            return;
        }
        this.setExportBtnEnableByNodeId(nodeId);
        this.setItemvisible(true, "lefttreepanel", "flexpanelap", "splitpanelap2");
        this.setItemvisible(false,"multrptpanel");
        // 缓存之前选择的行记录
        cacheCurrentSelectedRows();
        if (StringUtils.equals("templatecatalogtree", key)) {
            cacheTemplateEntityId(nodeId);
        }
        // 点击组织树时刷新模板目录树
        // 如果勾选“本级及下级”/只有一种模板则不刷新
        if (StringUtils.equals("orgtree", key) && !getOrgAllChildChkValue() && hasMultiTemCatalog()) {
            reBuildTemplateCatalogTreeBySelOrg();
        }


        this.searchRenderReportList();
    }

    /**
     * 是否存在多个目录树
     *
     * @return 当前模型下模板目录多于1个时为true
     */
    private boolean hasMultiTemCatalog() {
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog", "id", new QFilter[]{modelFilter});
        // 查询到的目录树多于1个，需要处理这种关联关系
        if (query != null && query.size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * 选择组织后重新构建目录树：选择组织之后，目录树需要匹配组织节点所在的目录
     */
    private void reBuildTemplateCatalogTreeBySelOrg() {
        // 选择的组织下的所有模板
        Set<Long> templateIdSet = getReportPreparationListLocal().getTemplateIdSet();

        // 勾选组织“本级及下级“则全部模板，否则使用当前实体下各报表关联模板
        if (!getOrgAllChildChkValue()) {
            List<ReportProcess> processes;
            if (isApproveBill() || isFromRelationGraph()) {
                processes = getReportProcessFromApprove(null);
                // Approval and relation-graph sources return processes for all entities, so they
                // are narrowed to the entity focused in the left tree.
                processes = processes.stream().filter(e -> e.getEntityId().longValue() == getLeftCurrentEntityId())
                        .collect(Collectors.toList());
            } else {
                processes = getCurrentEntityAllReportProcessList();
            }
            if (processes != null) {
                templateIdSet = processes.stream().map(ReportProcess::getTemplateId).collect(Collectors.toSet());
            }
        }
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            // 缓存
            cacheTemplateCataLog(templateIdSet);
        } else {
            // An empty set is still written, so "templatecatalog" holds an empty result rather
            // than whatever the previous organisation left.
            String s = SerializationUtils.serializeToBase64(templateIdSet);// 虽然是空集合，但也要缓存起来
            getPageCache().put("templatecatalog", s);
        }
        // 重新加载新选的组织生成的模板目录树
        buildTemplateCatalogTree();
        // 清空缓存
        this.getPageCache().remove("templateEntityIds");
    }

    /**
     * 目录树单据缓存已选择的模板树的所有子节点
     *
     * @param nodeId 模板目录节点ID
     */
    private void cacheTemplateEntityId(String nodeId) {
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(nodeId),
                "eb_templatecatalog");
        if (dynamicObject == null) {
            return;
        }
        String number = dynamicObject.getString("number");
        // 根节点、跳过
        if (StringUtils.equals("root", number)) {
            this.getPageCache().remove("templateEntityIds");
            // 非根节点
        } else {
            Set<Long> catalogIds = new HashSet<>(16);
            TreeNode catalogNode = getTreeNode("templatecatalogtree");
            if (catalogNode != null) {
                TreeNode treeNode = catalogNode.getTreeNode(dynamicObject.getString("id"), 20);
                findAllChildren(treeNode, catalogIds);

            }
            DynamicObjectCollection objects = QueryServiceHelper.query("eb_templateentity", "id,templatecatalog",
                    new QFilter("templatecatalog", "in", catalogIds).toArray());
            // 目录树型没有关联行业模板
            if (objects.size() == 0) {
                return;
            }
            Set<Long> ids = objects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            this.getPageCache().put("templateEntityIds", SerializationUtils.serializeToBase64(ids));
        }
    }

    /**
     * 递归查找
     *
     * @param node 起始节点
     * @param ids  收集节点ID的集合
     * @return 节点及其所有子节点的ID
     */
    private Set<Long> findAllChildren(TreeNode node, Set<Long> ids) {
        // The collection is post-order: children are added first, then the node itself, so the
        // start node's id is always included. Every node id must parse as a long, or parseLong
        // throws.
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                findAllChildren(child, ids);
            }
        }
        ids.add(Long.parseLong(node.getId()));
        return ids;
    }

    /**
     * 缓存模板所属目录
     *
     * @param templateIdSet 模板ID集合
     */
    private void cacheTemplateCataLog(Set<Long> templateIdSet) {
        // When no template rows or no catalogs are found, the existing "templatecatalog" entry is
        // left unchanged.
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            DynamicObjectCollection load = QueryServiceHelper.query("eb_templateentity", "templatecatalog.id",
                    new QFilter("id", "in", templateIdSet).toArray());
            if (load.size() > 0) {
                Set<Long> templatecatalog = load.stream()
                        .map(e -> e.getLong("templatecatalog.id"))
                        .collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(templatecatalog)) {// 有可能是空的
                    String s = SerializationUtils.serializeToBase64(templatecatalog);
                    getPageCache().put("templatecatalog", s);
                }

            }
        }

    }

    /**
     * 查询并渲染报表列表
     */
    private void searchRenderReportList() {
        if ("orgtab".equalsIgnoreCase(this.getCurrentTab())) {


            Boolean orgAllChildChkValue = getOrgAllChildChkValue();
            List<Long> leftTreeNodeIds = getLeftTreeNodeIds(orgAllChildChkValue);
            // The left entity ids are stored as a set, so duplicate ids from the tree collapse.
            getReportPreparationListLocalSmall().setCurrentLeftEntityIds(new HashSet<>(leftTreeNodeIds));

            ReportPreparationListLocalSmall reportPreparationListLocalSmall = getReportPreparationListLocalSmall();
            setReportPreparationListLocalSmall(reportPreparationListLocalSmall);


        }

        this.renderRightList();
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // 重建左侧各树的缓存
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();
        String lefttab = this.getCurrentTab();

        Search search = (Search) searchEnterEvent.getSource();

        // 获取树的ID。 树的ID对应search控件的key。
        String key = search.getKey();
        String text = searchEnterEvent.getText();

        if (StringUtils.isNotEmpty(text)) {
            // Both "searchap" and "searchap1" search whichever of the organisation or template tab
            // is current; any other tab does nothing.
            if (StringUtils.equals(key, "searchap") || StringUtils.equals(key, "searchap1")) {
                if ("orgtab".equals(lefttab)) {
                    Map<String, TreeNode> treeNodesMap = getOrgTreeNodesCacheMap();
                    // A missing or empty node cache ends the search silently, with no tip.
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }
                    // 组织树
                    this.searchTree(text, "orgtree", treeNodesMap);
                } else if ("templatetab".equals(lefttab)) {
                    Map<String, TreeNode> treeNodesMap = getTemplateTreeNodesCacheMap();
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }
                    // 模板树
                    this.searchTree(text, "templatetree", treeNodesMap);
                }
            } else if (StringUtils.equals(key, "tsearchap")) {
                Map<String, TreeNode> treeNodesMap = getTemplateCataLogTreeNodeCacheMap();
                if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                    return;
                }
                // 模板目录树
                this.searchTree(text, "templatecatalogtree", treeNodesMap);
            }
        } else {
            // The empty-text tip is shown for every search control.
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "ReportSchemeEditPlugin_1",
                            "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The parent close handling runs first, then the child dimension view is closed and the
        // relation and adjust caches are cleared.
        super.beforeClosed(e);
        closeDimDetailChildView();
        removeRelationCache();
        clearAjdustCache();
    }

    private boolean isNeedTabSelect = true;


    /**
     * 标签页切换事件 1.模板标签页不需要设置领用主体树 2.报表标签页需要设置领用主体树并加载报表数据
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Skips the event when the field is false or the page cache holds "false". The cache key
        // is removed on every skip, so a cached "false" suppresses only one tab event.
        if (!isNeedTabSelect || "false".equals(this.getPageCache().get("isNeedTabSelect"))) {
            this.getPageCache().remove("isNeedTabSelect");
            return;
        }
        String tabKey = tabSelectEvent.getTabKey();

        //修改导出按钮状态
        this.setExportBtnEnableByNodeId(this.getFocusNodeId());

        if ("orgtab".equals(tabKey) || "templatetab".equals(tabKey)) {
            // 如果切换模板，需要把缓存中模板id设为空
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            if ("templatetab".equals(tabKey)) {
                splitContainer.hidePanel(SplitDirection.left, true);
                // Clears the cached template entity ids so the template list is not filtered by an
                // earlier selection.
                this.getPageCache().put("templateEntityIds", "");

                // 提交范围按钮状态
                ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), true);
                this.getView().setVisible(false, "btn_exportbyorg");
            } else {
                splitContainer.hidePanel(SplitDirection.left, false);
                // 当切换tab时（报表、模板组织）,根据提交范围选中
                if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(getView())) {
                    ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "orgtree", false, false, null);
                    // 提交范围按钮状态
                    ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), false);
                }
                this.getView().setVisible(true, "btn_exportbyorg");
            }
            //清空全选状态
            this.getPageCache().put("totalSelect", "");

            //模板也需要分页，每次切换tab需要将分页的缓存信息删除
            this.getPageCache().put("currentPageIndex", "");
            // The template tree is built at most once per page, and only while its node cache is
            // empty. "hasBuildTemplateTree" marks that it was built. Both branches then reload the
            // list from the first page, because the page index was cleared above.
            if ("templatetab".equals(tabKey) && this.getTemplateTreeNodesCacheMap().size() == 0) {
                String hasBuildTemplateTree = this.getPageCache().get("hasBuildTemplateTree");
                if (StringUtils.isBlank(hasBuildTemplateTree)) {
                    buildLeftTree();
                    this.getPageCache().put("hasBuildTemplateTree", "true");
                }
                // 如果切换模板，需要刷新到第一页
                searchRenderReportList();
            } else {
                // 如果切换模板，需要刷新到第一页
                searchRenderReportList();
            }
            // Org and template tabs stop here. The report logic below only runs for tabs of the
            // "reporttab" container.
            return;
        }

        // 报表切换
        if (tabKey != null && ("reporttab").equals(((Tab) tabSelectEvent.getSource()).getKey())) {
            // With unsaved, savable edits nothing switches yet. The target key is kept in
            // "pendingSwitchTabKey" and "tabSelectedCallback" finishes the switch after the user
            // answers.
            if (isModified() && canSaveReport()) {
                this.getPageCache().put("pendingSwitchTabKey", tabKey);
                showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化,确定保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "tabSelectedCallback");
            } else {
                // Every toolbar button is reset to enabled and visible first. Each rule below only
                // hides or disables, so the last matching rule wins. Moving a rule above this
                // reset would undo it.
                getView().setEnable(true, "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "btn_attachement", "delattachement", "approve");
                getView().setVisible(true, "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "btn_attachement", "delattachement", "approve");
                getView().setVisible(false, "adjustremark");//避免切换报表时依然显示调整说明
                // Stores the cell selection of the tab being left before the selection changes.
                // restoreCellSelect brings it back when that tab is selected again.
                TabInfo prevSelectedTab = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
                if (prevSelectedTab != null) {
                    getRptPluginCommonLogic().cacheLastSelectCell(prevSelectedTab.getTabKey());
                }
                getRptPluginCommonLogic().getTabManager().setSelectTabInfo(tabKey);
                getRptPluginCommonLogic().cacheTabManager();

                getRptPluginCommonLogic().cacheLastActiveTab(tabKey);
                // 取出与TabInfo对应的报表id
                TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().searchTab(tabKey);
                if (tabInfo != null) {

                    // 切换报表时，缓存当前审批单
                    Object centralBillObj = tabInfo.getUserObject(CentralOptimization.CENTRAL_BILL);
                    if (centralBillObj != null) {
                        cacheApproveBillId(ConvertUtils.toLong(centralBillObj));
                    }

                    Object reportProcessObj = tabInfo.getUserObject("reportProcess");
                    if (reportProcessObj instanceof ReportProcess) {

                        ReportProcess reportProcess = (ReportProcess) reportProcessObj;
                        // 报表状态
                        String reportProcessStatus = reportProcess.getStatus();
                        // The stored status is reloaded because the one held in the tab can be
                        // stale. The in-memory status is kept only when the record is not found.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(reportProcess.getId(), "eb_reportprocess", "status");
                        if(dynamicObject != null){
                            reportProcessStatus = dynamicObject.getString("status");
                        }
                        ApproveBillInfo approveBillInfo = getApproveBillInfo(); // 当前审批单
                        // 切换时，判断该报表是否纳入审批，如果纳入审批单，则按审批单处理
                        boolean isCentralBill = notEmpty(approveBillInfo) && approveBillInfo.isCentralBill();
                        // When an approval bill exists, its report status replaces the process
                        // status. Central bills are then mapped once more by switch4SubmitBill.
                        reportProcessStatus = isEmpty(approveBillInfo) ? reportProcessStatus : approveBillInfo.getStatus4Rpt();
                        if (isCentralBill) {
                            reportProcess.setApproveBillId(approveBillInfo.getBillId());
                            // 切换报表时，依据审批单状态，设置报表状态
                            reportProcessStatus = switch4SubmitBill(reportProcessStatus, reportProcess.getId());
                        }
                        Long schemeAssignId = getCurrentSchemeAssignId();
                        Long schemeOrgViewId = getSchemeOrgViewId();
                        Long schemeId = getSchemeId();
                        // Reports opened from a hyperlink are always read-only. They use the
                        // scheme, assignment and org view ids from the hyperlink quote. The
                        // current ids are kept when no quote is found.
                        if (isFromHyperLink(reportProcess.getId())) {
                            reportProcessStatus = BgTaskStateEnum.READONLY.getNumber();

                            ReportProcessQuote hyperLinkQuote = getHyperLinkQuote(reportProcess.getId());
                            if (hyperLinkQuote != null) {
                                schemeAssignId = hyperLinkQuote.getSourceId2();
                                schemeOrgViewId = hyperLinkQuote.getSourceId3();
                                schemeId = hyperLinkQuote.getSourceId();
                            }
                        }


                        getRptPluginCommonLogic().setAppId();
                        // The mutex key must be cached before processMutex takes the lock.
                        cacheMutexKey(reportProcess);
                        // 报表状态
                        getPageCache().put("current_report_status",reportProcessStatus);
                        // 取锁
                        processMutex();
                        // 缓存组织方案
                        getPageCache().put("CURRENT_ORG_VIEW", String.valueOf(schemeOrgViewId));
                        getPageCache().put("current_processid", String.valueOf(schemeAssignId));
                        String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcess.getId(), getApproveBillId());
                        // The flag counts only when a bill status exists and is not SAVE.
                        // Otherwise null is stored, so the cache holds "true" or nothing.
                        boolean inProcessApproveBill = !StringUtil.isEmptyString(approveBillStatus) && !ApproveBillStatus.SAVE.getNumber().equals(approveBillStatus);
                        getPageCache().put("inProcessApproveBill", inProcessApproveBill ? "true" : null);
                        // The quote is built after the hyperlink override, so a linked report
                        // loads with the source scheme ids.
                        reportProcess.setProcessQuote(new ReportProcessQuote(ProcessTypeEnum.REPORT, reportProcess.getId(), schemeId, schemeAssignId, schemeOrgViewId));
                        try {
                            this.getView().setVisible(true, "flexpanelap9", "flexpanelap10"); // 版本对比 & 调整记录
                            getRptPluginCommonLogic().loadReport(reportProcess);
                            new VersionConstrastHelper().tabSelected(this, getReportProcessPlugin());
                            // 调整记录
                            AdjustRecordHelper.tabSelected(this, getReportProcessPlugin());
                        } catch (KDBizException ex) {
                            // When loading fails, the version-compare and adjust-record panels are
                            // hidden again. The return also skips all the button rules, the
                            // parent-page reset and the designer refresh at the end.
                            this.getView().setVisible(false, "flexpanelap9", "flexpanelap10");
                            this.getView().showErrorNotification(ex.getMessage());
                            return;
                        }

                        // 右键菜单
                        getRptPluginCommonLogic().addContextMenuItems();
                        Long modelId = this.getModelId();
                        // The report id is read back from the page cache, not from the
                        // ReportProcess object.
                        Long reportProcessId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
                        ApproveBillExistInfo existApproveBillInfo = BgTaskExecuteHelper.getExistApproveBillInfo(reportProcessId, approveBillInfo);
                        getRptPluginCommonLogic().workFlowStatusChangedRpt_new(existApproveBillInfo);


                        // 上级实体审批中时禁用保存
                        if (ApproveOptimization.getInstance().isParentEntityInApprove(getView(), getTemplateId(), modelId)) {
                            getView().setEnable(false, "save");
                        }
                        getView().setVisible(BgTaskStateEnum.UNDERWAY.getNumber().equals(reportProcessStatus) || BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcessStatus) || BgTaskStateEnum.INCOMPLETE.getNumber().equals(reportProcessStatus), "btn_approveopinion");// 审批意见

                        // The attachment button stays usable when the status check passes or a
                        // template attachment already exists.
                        boolean bnt_attachement_enable = checkReportProcessStatus() || getReportProcessPlugin().getAttachementPk(modelId, reportProcess.getId(), getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null;
                        getView().setEnable(bnt_attachement_enable, "btn_attachement");

                        if (BgTaskStateEnum.READONLY.getNumber().equals(reportProcessStatus)) {
                            getView().setVisible(false, "commit", "btn_import_data");
                            getView().setEnable(false, "save", "currency_convert");
                        }
                        // A single-report lock restricts the buttons the same way as READONLY, but
                        // leaves commit visible.
                        if (isRptReadonly()) {//单表锁单
                            getView().setVisible(false, "btn_import_data");
                            getView().setEnable(false, "save", "currency_convert");
                        }
                        BgTaskExecuteHelper.hideExamineBtn(this.getView(), modelId);

                        // 全部展开
                        getView().setVisible(abstractReportPlugin instanceof DynamicReportProcess, "btn_expandall");


                        // Only one branch applies. Approval bill, relation graph, hyperlink and
                        // plain opening are checked in that order. Only the relation graph hides
                        // the whole toolbar.
                        boolean isApproveBill = getRptPluginCommonLogic().isApproveBill(); // 审批单
                        if (isApproveBill) {
                            getView().setVisible(false, new String[]{"btn_auditreview"}); // 隐藏审阅按钮
                        } else if (isFromRelationGraph()) {
                            getView().setVisible(false, "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "btn_attachement", "delattachement", "btn_auditreview");
                            getView().setVisible(false, new String[]{"approve"});
                        } else if (isFromHyperLink(reportProcess.getId())) {
                            getView().setEnable(false, "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "btn_attachement", "delattachement", "approve");
                            getView().setVisible(false, new String[]{"btn_auditreview"});
                        } else {
                            getView().setVisible(false, new String[]{"btn_auditreview"});
                        }

                        boolean approveAdjust = CommonUtils.approveAdjust(modelId);
                        Long approveBillId = reportProcess.getApproveBillId();
                        if (!isFromRelationGraph()) {
                            boolean fromWfApp = ApproveUtils.getInstance().isFromWfApp(this.getView());
                            //同意、拒绝等按钮
                            if (isApproveBill) {// 调整说明、同意、拒绝、审批人意见是否显示
                                Long approveBill = approveBillId;
                                // A bill id of null or 0 means the report has none of its own. The
                                // bill id of the view is used instead.
                                if (approveBill == null || approveBill == 0L) {
                                    approveBill = ApproveOptimization.getInstance().getApproveId(getView());
                                }
                                DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", new QFilter[]{new QFilter("id", "=", approveBill)});
                                if (bill != null) {
                                    String billStatus = bill.getString("billstatus");
                                    if (StringUtils.equals(billStatus, "C") || StringUtils.equals(billStatus, "A")) {
                                        getView().setVisible(false, BTNKEY_STATUS_NOTREJECT);
                                    } else {
                                        getView().setVisible(false, BTNKEY_STATUS_REJECT);
                                    }
                                }
                                if (fromWfApp) {
                                    getView().setVisible(false, new String[]{"cancelcommit"});
                                }
                            }

                            // Non-null when an approval bill exists, because an empty RejectStatus
                            // is substituted.
                            RejectStatus processRejectStatus;
                            //判定是否存在审批单
                            if (approveBillInfo != null) {
                                processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcess.getId(), approveBillInfo);
                                if (processRejectStatus == null) {
                                    processRejectStatus = new RejectStatus();
                                }

                                // Commit comes back when no bill exists or the bill was rejected,
                                // even if an earlier rule hid it.
                                if (ApproveBillExistInfo.EMPTY == existApproveBillInfo ||
                                        ApproveBillExistInfo.REJECT == existApproveBillInfo) {
                                    getView().setVisible(true, "commit");
                                }
                            } else {
                                processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcess.getId(), approveBillId);
                            }


                            // 报表可以编辑 并且需要可以平进 可以保存
                            if (processRejectStatus.getCanEdit() && approveAdjust) {
                                getView().setEnable(true, "save", "delattachement");
                                getView().setVisible(true, "save");
                                getView().setEnable(true, "adjustremark");
                                getView().setVisible(true, "adjustremark");
                                getView().setEnable(true, "btn_attachement");

                                //穿透过来以及单表加锁状态下需排除
                                if (isFromHyperLink(reportProcess.getId()) || isRptReadonly()) {
                                    getView().setEnable(false, "save");
                                }
                            }

                            // 调整说明 需要可以平进 可以保存
                            if (approveAdjust) {
                                getView().setVisible(true, "adjustremark");
                                if (processRejectStatus.getCanAdjust()) { // 可以调整 调整说明可以编辑
                                    // Any cached value other than null or "false" counts as
                                    // locked.
                                    if (getPageCache().get("reoportIsLock") != null && !"false".equals(getPageCache().get("reoportIsLock"))) {
                                        getView().setEnable(false, "adjustremark");
                                    } else {
                                        getView().setEnable(true, "adjustremark");
                                    }
                                } else if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(reportProcessStatus)) {
                                    getView().setEnable(true, "adjustremark"); // 未完成的特殊处理
                                } else {
                                    getView().setEnable(false, "adjustremark");
                                }

                                // Unprepared and temp-saved reports always get a read-only adjust
                                // remark. This check must stay after the branches above so it
                                // overrides them.
                                if (BgTaskStateEnum.UNPREPARED.getNumber().equals(reportProcessStatus) || BgTaskStateEnum.TEMPSAVE.getNumber().equals(reportProcessStatus)) {
                                    getView().setEnable(false, "adjustremark");
                                }
                            }

                            // A report rejected back to the current handler or the submit node
                            // hides cancel commit, and shows commit at the submit node. This needs
                            // parameter BG034. It is skipped when opened from the workflow app,
                            // unless that opening came from the handled page.
                            if (!(fromWfApp && !isFromHasDealPage()) && processRejectStatus.isRejectOnReport() && (processRejectStatus.isReportCurDeal() || processRejectStatus.isSubmitNode()) && ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG034)) {
                                if (processRejectStatus.isSubmitNode()) {
                                    getView().setVisible(true, "commit");
                                }
                                getView().setVisible(false, new String[]{"cancelcommit"});
                            }

                            if (isFromHasDealPage()) {
                                getView().setVisible(false, new String[]{"btn_approve"});
                            }

                            // Approve is shown only to auditors who are not at the submit node,
                            // and never when opened from the workflow app.
                            getView().setVisible((!fromWfApp) && processRejectStatus.isAuditor() && !processRejectStatus.isSubmitNode(), new String[]{"approve"});

                            // 如果当前审批单状态为“已完成”，那么显示“同意”按钮，但不可用
                            if (fromWfApp || existApproveBillInfo != ApproveBillExistInfo.COMPLETED) {
                                getView().setVisible(false, new String[]{"unaudit"});
                                getView().setEnable(true, new String[]{"approve"});
                            } else {
                                getView().setVisible(true, new String[]{"approve"});
                                getView().setEnable(false, new String[]{"approve"});
                                getView().setVisible(true, new String[]{"unaudit"});
                            }

                            log.info("ReportPreparationListPlugin_rejectStatus: " + processRejectStatus);
                        }

                        if (getRptPluginCommonLogic().isInProcessApproveBill()) {
                            ApproveUtils.getInstance().saveCurApproveBillReadRecord(approveBillId, reportProcess.getId());
                        }
                        getRptPluginCommonLogic().restoreCellSelect(tabKey);
                        getView().setVisible(false, "unlock");
                        setWeaveVisible();
                        if (StringUtils.isNotBlank(approveBillStatus)) {
                            // Import and template export are hidden for bill status "B" or "E",
                            // ignoring case. A blank status leaves them unchanged.
                            boolean btnVisible = !"B".equalsIgnoreCase(approveBillStatus)
                                    && !"E".equalsIgnoreCase(approveBillStatus);
                            this.getView().setVisible(btnVisible, "btn_import_data", "btn_export_template");
                        }
                        // 从预算执行视图-跳转到报表录入，隐藏导入按钮
                        if ("applyViewRelBudgetReport".equals(this.getView().getFormShowParameter().getCustomParam("openSourceParam"))) {
                            this.getView().setVisible(false, "btn_import_data", "btn_export_template");
                        }

                        // 审批流报表不允许录入和导入
                        if (isCentralBill()) {
                            this.getView().setVisible(false, "btn_import_data", "btn_export_template");
                            if (approveBillInfo != null && ApproveBillStatus.REJECT.getNumber().equals(approveBillInfo.getBillStatus())) {
                                this.getView().setVisible(false, new String[]{"approve"});
                            }
                        } else if (isFromHyperLink(reportProcess.getId())) { //从超链接打开时隐藏导入和审批按钮
                            this.getView().setVisible(false, "btn_import_data");
                            this.getView().setVisible(false, new String[]{"approve"});
                            this.getView().setVisible(false, new String[]{"unaudit"});
                            if (approveAdjust) {
                                this.getView().setEnable(false, "adjustremark");
                                this.getView().setVisible(true, "adjustremark");
                            }
                        }

                        // 重新计算
                        boolean reCalcVisible = !isCentralBill && !isApproveBill &&
                                !ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId()) &&
                                CommonUtils.btnReCalcVisible(getModelId()) &&
                                !BgTaskStateEnum.UNDERWAY.getNumber().equals(reportProcessStatus) &&
                                !BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcessStatus);
                        this.getView().setVisible(reCalcVisible, "btn_recalc");
                        // Runs after all other button rules so the mutex lock has the final say.
                        lockItem4MutexLock();
                    }
                }
                // Runs on the direct-switch path even when no TabInfo was found for the key.
                setParentPageItemVisible(false);
            }
            // Runs on both paths, including the pending-save one. If a float designer is open for
            // another process, it is reopened for the current report.
            String json = this.getPageCache().get("currentFloatId");
            if (StringUtils.isNotEmpty(json)
                    && !this.getReportProcessPlugin().getProcessId().toString().equals(json)) {
                this.showInContainerDesigner(ShowType.InContainer, Collections.singletonList(getCurrentReportProcessId()));
            }
        }
    }

    /**
     * 报表操作通用逻辑处理类
     */
    private RptPluginCommonLogic rptPluginCommonLogic=null;

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();

        if ("exit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // Unsaved, savable changes trigger a second prompt ("confirmexit"). Otherwise the
                // relation and adjust caches are cleared before closing.
                if (isModified() && canSaveReport()) {
                    showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                            "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), "confirmexit");
                } else {
                    removeRelationCache();
                    clearAjdustCache();
                    getView().close();
                }
            }
        } else if ("callback_delete_attachement".equals(callBackId)
                || "callback_delete_cell_attachement".equals(callBackId)) {
            getRptPluginCommonLogic().confirmCallBack(e);
        } else if ("orgcommit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                doOrgCommit();
            }
        } else if ("repeat_confirm".equals(callBackId)||"confirmSort".equals(callBackId)) {
            repeatConfirmAction(e);
        } else if ("showAllReportProcess".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                // Keep this false/set/true order. Nothing between these lines may throw, or the
                // flag stays false.
                isNeedPropertyChange = false;
                getModel().setValue("orgallchilden", Boolean.valueOf(true));
                isNeedPropertyChange = true;
                putOrgAllChildChkValue(true);
                reBuildTemplateCatalogTreeBySelOrg();
                searchRenderReportList();
            } else {
                isNeedPropertyChange = false;
                getModel().setValue("orgallchilden", Boolean.valueOf(false));
                isNeedPropertyChange = true;
            }
        } else if ("sortInfoConfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                // This page-cache flag tells SaveCommand that the save came from this prompt. On
                // No, the commit goes ahead without saving.
                getView().getPageCache().put("isFromItemClickSave", "true");
                new SaveCommand().execute(this);
            } else {
                handleCommit("commit");
            }
        } else if ("saveAdjustActionId".equals(callBackId)) {
            // The adjust-record page opens whatever the answer. Only a non-No answer goes through
            // specialCallBack first, which saves on Yes.
            if (e.getResult().equals(MessageBoxResult.No)) {
                AdjustRecordHelper.adjudtRecord(this, getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
            } else {
                specialCallBack(e, callBackId);
                AdjustRecordHelper.adjudtRecord(this, getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
            }
        }
        // This second chain runs after the first one for every callback. The prompts raised at 63
        // ("confirmexit") and at 361 ("saveTipCallback") are answered here. "saveAdjustActionId"
        // is not listed, so specialCallBack runs only once for it.
        if ("tabSelectedCallback".equals(callBackId) || "confirmexit".equals(callBackId) || "btn_close".equals(callBackId) || "treepanelswitchrpt".equals(callBackId)|| "saveTipCallback".equals(callBackId) || "itemclose".equals(callBackId)|| "tabclose".equals(callBackId)) {
            specialCallBack(e, callBackId);
        } else if (callBackId != null && callBackId.startsWith("viewdimchange_")) {
            getReportProcessPlugin().confirmCallBack(e);
        } else if ("btn_batchunapprove".equals(callBackId)) {
            // Only the presence of the key counts. Any cached value, even an empty one, means
            // local approval.
            boolean isLocalApprove = getPageCache().get("isLocalApprove") != null;
            ApproveOptimization.getInstance().batchUnAuditBills(getView(), e.getResult(), getPluginName(), getAppId(),
                    isLocalApprove);
            this.clickRefresh();
        } else if (callBackId != null && callBackId.startsWith("filter_")) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                getReportProcessPlugin().saveReportData();
            } else if (e.getResult().equals(MessageBoxResult.No)) {
                getReportProcessPlugin().setModified(false);
                // The adjust-record cache key is "<pageId>#<report process id>". It must match the
                // key used at 193.
                AdjustRecordCacheHelper.clearCache(getView().getPageId() + "#" + getCurrentReportProcessId());
                getReportProcessPlugin().cacheSpreadManager();
                refreshReport();
            } else {
                // Cancel on a filter prompt leaves the report and the filter untouched.
                return;
            }
            // The suffix marks a filter reset, for example "filter_a$reset" becomes "filter_a".
            // replace strips every occurrence, not only the trailing one.
            if (callBackId.endsWith("$reset")) {
                String $reset = callBackId.replace("$reset", "");
                RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset($reset);
            } else {
                RptPluginCommonLogic.getInstance(this).filterClick(callBackId);
            }
        } else if ("unauditReport".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                getRptPluginCommonLogic().checkUnApprovePerm();
                Long reportId = getCurrentReportProcessId();
                Long approveBillId = ApproveOptimization.getInstance().getApproveId(getView());
                // Whether an approve bill exists decides the path. Without a bill the report is
                // unaudited locally. With a bill it goes through the workflow unaudit, keyed by
                // the bill.
                boolean existBill = QueryServiceHelper.exists("eb_approvebill", approveBillId);
                if (!existBill) {
                    ApproveBillServiceHelper.unauditReportsForLocal(Collections.singleton(reportId));
                } else {
                    ApproveBillServiceHelper.unauditReportsForWF(Collections.singleton(approveBillId), Collections.singleton(reportId));
                }
                getView().showSuccessNotification(ResManager.loadKDString("反审核成功", "ReportPreparationListPlugin_51", "epm-eb-formplugin", new Object[0]));

                String tabKey = getView().getPageCache().get("current_report_id");
                getRptPluginCommonLogic().closeTab(tabKey);
            }
        } else if ("confirmSave".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                getReportProcessPlugin().saveReportData();
            }

            Long processId = getCurrentReportProcessId();
            Long _approveBillId = ApproveOptimization.getInstance().getApproveId(getView());
            // It holds at most one entry, so the capacity of 16 is only the default sizing.
            Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
            String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid";
            DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields,
                    new QFilter[]{new QFilter("id", "=", _approveBillId)});
            // A missing bill leaves the map empty, but the check below still runs with the bill
            // id.
            if (bill != null) {
                approveInfos.put(_approveBillId, bill);
            }
            // A one-slot int array is passed as the counter argument.
            ApproveOptimization.getInstance().checkAuditAndShowApprovePage(getView(), new int[1],
                    Collections.singletonList(_approveBillId), Collections.singletonList(processId),
                    approveInfos, "", getPluginName(), getModelId(), false, true);
        }
    }

    /**
     * Yes saves the report and then continues the pending action. No discards the edits and
     * continues. Cancel, or a failed save, stops here, and no switch, close or refresh happens.
     */
    private void specialCallBack(MessageBoxClosedEvent e, String callBackId) {
        boolean needRepeatConfirm = false;
        if (e.getResult().equals(MessageBoxResult.Yes)) {
            AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
            // The pending callback id is handed to FixReportProcess. repeatConfirmAction later
            // dispatches on the prompt's custom value using the same set of ids.
            if(reportProcessPlugin instanceof FixReportProcess){
                ((FixReportProcess)reportProcessPlugin).setRepeatConfirmAction(callBackId);
                ((FixReportProcess)reportProcessPlugin).setNeedCheckRepeatAndComplete(true);
            }
            boolean saveSuccess = getReportProcessPlugin().saveReportData();
            if (saveSuccess) {
                // After a successful save from the commit prompt, the commit is retried. The
                // switch below then refreshes the report.
                if ("saveTipCallback".equals(callBackId)) {
                    handleCommit("commit");
                } else {
                    updateReportStatus();
                    if ("tabSelectedCallback".equals(callBackId)) {
                        tabSelectCallBack(this.getPageCache().get("pendingSwitchTabKey"));
                    }
                }
            } else {
                needRepeatConfirm = true;
            }
        } else if (e.getResult().equals(MessageBoxResult.No)) {
            getReportProcessPlugin().setModified(false);
            AdjustRecordCacheHelper.clearCache(getView().getPageId() + "#" + getCurrentReportProcessId());
            getReportProcessPlugin().cacheSpreadManager();
        } else {
            if ("tabSelectedCallback".equals(callBackId)) {
                RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
                String statusTabControlKey = rptPluginCommonLogic.getStatusTabControlKey();
                String cachedLastActiveTab = rptPluginCommonLogic.getCachedLastActiveTab();
                String pendingSwitchTabKey = this.getPageCache().get("pendingSwitchTabKey");
                // 当报表编辑未保存时，禁止切换报表，此时走到逻辑会恢复切换前的报表编辑页签，需要重置阻止切换报表的标识
                if(StringUtils.isNotEmpty(pendingSwitchTabKey) && !pendingSwitchTabKey.equals(cachedLastActiveTab)){
                    this.getPageCache().put("isNeedTabSelect", "false");
                }
                rptPluginCommonLogic.focusStatusTab(statusTabControlKey, cachedLastActiveTab);
                rptPluginCommonLogic.statusTabSelected(statusTabControlKey, cachedLastActiveTab);
            }
            needRepeatConfirm = true;
        }
        // Set when the save failed or the user cancelled, so the pending action below is skipped.
        if(needRepeatConfirm){
            return;
        }
        switch (callBackId){
            case "tabSelectedCallback":
                fireReportTabSelectedEvent(this.getPageCache().get("pendingSwitchTabKey"));
                break;
            case "confirmexit":
                removeRelationCache();
                getView().close();
                break;
			case "btn_close":
                btnCloseConfirm();
                break;
			case "treepanelswitchrpt":
                treePanelSwitchRptConfirm();
                break;
            case "saveTipCallback":
                refreshReport();
                break;
            case "itemclose":
                itemCloseConfirm();
                break;
            case "tabclose":
                tabCloseConfirm();
                break;
            default:
                break;
        }
    }

    private void repeatConfirmAction(MessageBoxClosedEvent e){
        String repeatConfirmAction = e.getCustomVaule();
        AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
        // Turns off the spread refresh before delegating, so the tree-panel switch does not redraw
        // a report that is being left.
        if("treepanelswitchrpt".equals(repeatConfirmAction) && reportProcessPlugin instanceof FixReportProcess){
            ((FixReportProcess)reportProcessPlugin).setNeedRefreshSpread(false);
        }
        getReportProcessPlugin().confirmCallBack(e);
        // The flag is true when the user chose Cancel. Every case below acts only when it is
        // false, except the tab case, which restores the previous tab.
        boolean result = e.getResult().getValue() == MessageBoxResult.Cancel.getValue();
        if (StringUtils.isNotEmpty(repeatConfirmAction)) {
            switch (repeatConfirmAction) {
                case "tabSelectedCallback":
                    String pendingSwitchTabKey = this.getPageCache().get("pendingSwitchTabKey");
                    if (!result) {
                        updateReportStatus();
                        tabSelectCallBack(pendingSwitchTabKey);
                        fireReportTabSelectedEvent(pendingSwitchTabKey);
                    } else {
                        RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
                        String statusTabControlKey = rptPluginCommonLogic.getStatusTabControlKey();
                        String cachedLastActiveTab = rptPluginCommonLogic.getCachedLastActiveTab();
                        if (StringUtils.isNotEmpty(pendingSwitchTabKey) && !pendingSwitchTabKey.equals(cachedLastActiveTab)) {
                            this.getPageCache().put("isNeedTabSelect", "false");
                        }
                        rptPluginCommonLogic.focusStatusTab(statusTabControlKey, cachedLastActiveTab);
                        rptPluginCommonLogic.statusTabSelected(statusTabControlKey, cachedLastActiveTab);
                    }
                    break;
                case "confirmexit":
                    if (!result) {
                        updateReportStatus();
                        removeRelationCache();
                        getView().close();
                    }
                    break;
                case "btn_close":
                    if (!result) {
                        updateReportStatus();
                        btnCloseConfirm();
                    }
                    break;
                case "treepanelswitchrpt":
                    if (!result) {
                        updateReportStatus();
                        treePanelSwitchRptConfirm();
                    }
                    break;
                case "saveTipCallback":
                    if (!result) {
                        handleCommit("commit");
                        refreshReport();
                    }
                    break;
                case "itemclose":
                    if (!result) {
                        updateReportStatus();
                        itemCloseConfirm();
                    }
                    break;
                case "tabclose":
                    if (!result) {
                        updateReportStatus();
                        tabCloseConfirm();
                    }
                    break;
                default:break;
            }
        }
    }

    private void tabSelectCallBack(String tabKey){
        // An empty key does nothing, so the tab manager is not pointed at a missing tab.
        if(StringUtils.isNotEmpty(tabKey)){
            getRptPluginCommonLogic().getTabManager().searchTab(tabKey);
            getRptPluginCommonLogic().getTabManager().setSelectTabInfo(tabKey);
            getRptPluginCommonLogic().updateReportTabStatus();
        }
    }

    private void btnCloseConfirm(){
        // Raises the reporttab "closeTab" event for the report currently open.
        customEvent(new CustomEventArgs(this, "reporttab", "closeTab", getView().getPageCache().get("current_report_id")));
    }

    private void tabCloseConfirm(){
        // The map is expected to be serialized with the keys "key", "eventName" and "eventArgs".
        // When nothing is cached, closing does nothing.
        String eventMap = getPageCache().get("eventMap");
        if (StringUtils.isNotEmpty(eventMap)) {
            Map<String, String> eventArgs = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(eventMap);
            CustomEventArgs customEventArgs = new CustomEventArgs(getView(),
                    eventArgs.get("key"),
                    eventArgs.get("eventName"),
                    eventArgs.get("eventArgs"));
            getRptPluginCommonLogic().tabCustomEvent(customEventArgs);
        }
    }

    private void treePanelSwitchRptConfirm(){
        if (isCentralBill()) {
            getView().close();
        } else {
            switchShowLeftPanel(true);
        }
    }

    private void itemCloseConfirm(){
        String tabKey = this.getPageCache().get("pendingSwitchTabKey");
        getRptPluginCommonLogic().closeTab(tabKey);
        // The mutex lock is released only after the tab is closed, using the key cached in
        // "eb_rpt_mutexkey".
        if (isNeedMutexLock()) {
            getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
        }
        selectRow();
        // Drops the cached sort info so it is not reused for another report.
        getView().getPageCache().remove(getSortInfoKey());
        closeDimDetailChildView();
        removeRelationCache();
        clearAjdustCache();
    }

    private void handleCommit(String commit) {
        handleCommit(commit, false);
    }

    /**
     * There are three paths. Unsaved changes produce a save prompt that resumes the commit from
     * specialCallBack. A report opened from the processed page only gets its reject status reset.
     * Otherwise the commit task runs.
     */
    private void handleCommit(String commit, boolean notCheckExamine) {
        if (isModified() && canSaveReport()) {
            showConfirmWithCancel(
                    ResManager.loadKDString("数据已经发生变化,确定保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]),
                    "saveTipCallback");
        } else if (isFromHasDealPage()) {
            // Hides the commit button and shows cancelcommit, because the report now counts as
            // committed.
            ApproveUtils.getInstance().updateRejectStatusByProcessId(getCurrentReportProcessId(), getApproveBillId());
            getView().setVisible(false, new String[] { "commit" });
            getView().setVisible(true, new String[] { "cancelcommit" });
        } else if("needCheckMetricNotNull".equals(commit)){
            getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
            CommitCommandBGMTask bgmTask;
            if("batchCommit".equals(getPageCache().get("submitType"))){
                bgmTask = getCommitPlugin("batch_commit");
            }else{
                bgmTask = getCommitPlugin("commit");
            }
            bgmTask.setNotCheckExamine(notCheckExamine);
            bgmTask.execute(this);
        } else {
            // "needCheckMetricNotNull" is set only while the commit task executes and is removed
            // right after it returns.
            getPageCache().put("submitType", "commit");
            updateReportStatus();
            getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
            CommitCommandBGMTask bgmTask = getCommitPlugin("commit");
            bgmTask.setNotCheckExamine(notCheckExamine);
            bgmTask.execute(this);
            getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
        }
    }

    private void fireReportTabSelectedEvent(String tabKey) {
        // Builds a selection event for "reporttab" and routes it through tabSelected, so a resumed
        // switch follows the same path as a user click.
        TabSelectEvent event = new TabSelectEvent(getView().getControl("reporttab"), tabKey);
        this.tabSelected(event);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        log.info("closedCallBack:{}", key);
        if ("modelclick".equals(key)) {
            if(evt.getReturnData() instanceof ListSelectedRowCollection){
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                if (returnData != null && returnData.size() > 0) {
                    Long modelId = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());
                    // The cached "modelid" still holds the previous model here, so this comparison
                    // must run before the cache is overwritten further down. An empty cache never
                    // equals the new id, so a first selection also clears the tab manager and the
                    // selection cache.
                    if (!modelId.toString().equals(getPageCache().get("modelid"))) {//模型变更
                        getRptPluginCommonLogic().clearTabManager();
                        clearSelectCache();
                    }
                    // Linked scheme and dimension filtering is suppressed while the search fields
                    // are emptied. The flag is restored right after so that later user edits react
                    // again.
                    isNeedPropertyChange = false;
                    setSearchValue(null, null, null,null,null);
                    isNeedPropertyChange = true;
                    getModel().setValue("model", modelId);
                    getPageCache().put("modelid", modelId.toString());
                    ((Label) getControl("modellabel")).setText(returnData.get(0).getName());
                    UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                    BgTaskExecuteHelper.hideExamineBtn(getView(), getModelId());
                    clearFilterConditionValue();

                    Tab lefttab = getControl("lefttab");
                    lefttab.activeTab("orgtab");
                    // "currentTab" is set to "orgtab" only while initPageData runs and is reset to
                    // an empty string afterwards. Code reading it therefore sees the org tab
                    // marker only during this initialisation.
                    getPageCache().put("currentTab", "orgtab");
                    // Unticking "orgallchilden" must not trigger the linked filtering, and the
                    // page cache copy is kept equal to the field value.
                    isNeedPropertyChange = false;
                    getModel().setValue("orgallchilden", false);
                    putOrgAllChildChkValue(false);
                    isNeedPropertyChange = true;
                    initPageData(true, true);
                    getPageCache().put("currentTab", "");
                    ReportHelper.setLongNameNumDisVisible(getModelId(), this.getView());
                }
            }
        } else if ("floatpasteupdate".equals(key) || "insertFloatRows".equals(key) || "customSort".equals(key)) {
            // 弹框报表粘贴后，触发刷新报表数据
            getReportProcessPlugin().closedCallBack(evt);
        } else if ("callback_upload_attchement".equals(key) || "currency_convert".equals(key) || "exportReport".equals(key)) {
            getRptPluginCommonLogic().closedCallBack(evt);

        }else if ("callback_upload_cell_attchement".equals(key)) {
            Object backData = evt.getReturnData();
            setCellTag(backData);
        }else if ("DIM_FORM_CLOSE".equals(key)) {
            Object res = evt.getReturnData();
            // The return data must be a Boolean when present. workFlowStatusChanged runs whether
            // or not a bill was created.
            if (res!=null && (boolean)res){
                // 创建成功 弹窗
                this.getView().showSuccessNotification(ResManager.loadKDString("审批单创建成功。", "BgTaskExecutePlugin_17",
                        "epm-eb-formplugin", new Object[0]));
            }
            workFlowStatusChanged();
        } else if ("importData".equals(key)) {
            handleImportCloseCallBack(evt);
        } else if ("refreshCell".equals(key)) {
            if (abstractReportPlugin != null) {
                clickRefresh();
            }
        } else if ("commit".equals(key)) {
            Object returnData = evt.getReturnData();
            afterCommitRpt(returnData);
        } else if ("closeTip".equals(key)){
            this.getView().close();
        } else if ("importDataCloseCallBack".equals(key)) {
            endImportDataCloseCallBack(evt);
        } else if ("exportReportList".equals(key)) {
            exportReportList(evt);
        } else if ("exportCloseCallBack".equals(key)){
            handleExportCloseCallBack(evt.getReturnData());
        } else if ("examineCheckReport".equals(key)){
            examineCheckReportCallBack(evt);
        } else if ("exportReportByOrg".equals(key)) {
            this.exportReportByOrg(evt);
        } else if ("callback_float_pagedim".equals(key)) {
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        } else if (StringUtils.equals(key, "examineCheckResult")) {
            String returnData = (String) evt.getReturnData();
            if (!"success".equals(returnData)) {
                return;
            }
            String currBill = (String) this.getPageCache().get("currBill");
            if (StringUtils.isEmpty(currBill)) {
                return;
            }
            ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
            if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
                //集中审批单不再检查，直接提交
                this.handleCommit("commit", true);
            } else {
                ApproveBillSubMitInfo bgmBill = SerializationUtils.fromJsonString(currBill,
                        ApproveBillSubMitInfo.class);
                CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, this.getView(),
                        "bgm_dimrangeselect", this);
            }
        } else if ("needCheckMetricNotNull".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData != null && "needCheckMetricNotNull".equals(returnData)) {
                this.handleCommit("needCheckMetricNotNull");
            }
        }else if ("btn_batchcancel".equals(key)) {//（审核单 ）撤回审核
            ApproveOptimization.getInstance().batchCancelBills(getView(),evt.getReturnData(),this.getPluginName());
        }else if ("OperationResult".equals(key)) {
            clickRefresh();
        }else if ("btn_batchapprove".equals(key)) {//（审核单 ）批量审批
            if (ApproveOptimization.getInstance().isApproveConfirm(evt.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("审批成功", "ReportPreparationListPlugin_46", "epm-eb-formplugin", new Object[0]));
                clickRefresh();
            }
        }else if ("btn_reject".equals(key)) { // 单据操作中的 驳回
            if (ApproveOptimization.getInstance().needRejectClose(evt.getReturnData())) {
                getView().returnDataToParent("rejectAndClosePage");
                getView().close();
            }
        }else if (key.startsWith("filter_")){
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        }else if ("btn_batchapprove_tip".equals(key) ){
            Object retData = evt.getReturnData();
            if(retData == null){
                return;
            }
            // The return data is JSON for a map. Null data or an empty map stops here. Otherwise
            // the central report view permission is checked before the central approve list opens.
            Map<String,String> approveMap = SerializationUtils.fromJsonString(retData.toString(), HashMap.class);
            if(approveMap == null || approveMap.size() == 0){
                return;
            }
            this.getRptPluginCommonLogic().checkPerm("btn_viewcentralreport_l", this.getView().getFormShowParameter().getFormId());
            CentralOptimization.getInstance().openCentralApproveList(this.getView(), approveMap, this.getPluginName(),this.getModelId(),true);
        } else if ("notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                CommitCommandUtil.doCommitByNotPromptConfirm(returnDataMap, this.getModelId(), this.getUserId(), this.getPageCache(), this.getView(),this);
            }
        } else if ("orgcommit_notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, this.getModelId(),this.getUserId());
                String result = (String) returnDataMap.get("result");
                if ("true".equals(result)) {
                    this.doOrgCommit();
                }
            }
        }else if ("examineFloatClose".equals(key) || "examineResultClose".equals(key)) {
            if (getReportProcessPlugin() == null) {
                return;
            }
            getPageCache().remove("currentFloatId");
            this.getView().setVisible(false, new String[]{"eb_dimcontentpanel"});
            this.changeSplRuleStatus(true);
        } else if (key.equals("reportExportAddActionId")) { //导出excel
            ApproveOptimization.getInstance().handleCloseCallback(this.getView(), this.getModelId(), evt.getReturnData());
        }else if ("batch_examine".equals(key)){
            ListSelectedRowCollection retData = (ListSelectedRowCollection) evt.getReturnData();
            if (retData == null) {
                return;
            }
            // The selected org ids are visible to the examine command only through the page cache.
            // The finally block removes them even when the command throws, so a later examine
            // never picks up stale ids.
            getPageCache().put("examineOrgIds", JsonUtils.getJsonString(retData.getPrimaryKeyValues()));
            try {
                getCommitPlugin("examinecheck_inlist").execute(this);
            }finally {
                getPageCache().remove("examineOrgIds");
            }
        } else if ("submitRangeCallBackId".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof String) {
                // The return data is a JSON string of RptSubmitResult, and its opResult is itself
                // JSON of an OperationResult, so it needs two deserialisations. The passive commit
                // message is shown in addition, only when it is non-empty.
                RptSubmitResult rptSubmitResult = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
                OperationResult operationResult = SerializationUtils.fromJsonString(rptSubmitResult.getOpResult(), OperationResult.class);
                this.getView().showOperationResult(operationResult);

                if(StringUtils.isNotEmpty(rptSubmitResult.getPassiveCommitMsg())){
                    this.getView().showMessage("", rptSubmitResult.getPassiveCommitMsg(), MessageTypes.Default);
                }

                // The org commit buttons are shown and enabled again only on success, but the
                // report list is refreshed in every case.
                if (operationResult.isSuccess()){
                    TreeNode treeNode = getOrgTreeFocusNode();
                    ReportSubmitRangeController.getInstance().orgCommitVisible(this.getView(),  "orgtree", true, true,treeNode);
                    ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), true);
                }
                this.refreshReportList();//刷新列表
            }
        } else if ("batchcommit_notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                // The user's "do not prompt" choice is saved before the commit decision. The
                // commit runs only when "result" is the string "true".
                ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, this.getModelId(),this.getUserId());
                String result = (String) returnDataMap.get("result");
                if ("true".equals(result)) {
                    this.doSingleOrgListCommit("btn_batchcommit");
                }
            }
        } else if ("batchcommit_multi_notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, this.getModelId(),this.getUserId());
                String result = (String) returnDataMap.get("result");
                if ("true".equals(result)) {
                    MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
                    int[] selectRowsIndex = control.getSelectRows();
                    // With no selected rows a tip is shown and nothing is submitted.
                    if (selectRowsIndex.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要提交的报表。", "ReportPreparationListPlugin_59", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // 按组织分别提交
                    Map<Long, Set<Long>> entityReportProcessMap = new HashMap<>(16);
                    for (int selectRow : control.getSelectRows()) {
                        DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", selectRow);
                        long entityId = entryRowEntity.getLong("process.entity.id");
                        long reportProcessId = entryRowEntity.getLong("process.id");
                        Set<Long> reportProcessIds = entityReportProcessMap.computeIfAbsent(entityId, t -> new HashSet<>(16));
                        reportProcessIds.add(reportProcessId);
                    }
                    this.doMultiOrgCommit(entityReportProcessMap);
                }
            }
        } else if ("schemeassign".equals(key)) {
            refreshBySchemeAssign(evt.getReturnData());
        } else if ("btn_showsetting".equals(key)) {
            showSettingCallback(evt.getReturnData());
        } else if ("closeAdjustRecord".equals(key)) { //关闭 调整记录侧滑浮窗卡片
            // The adjustment record column is removed only when no adjustment record page id is
            // cached.
            if (getPageCache().get("adjustrecord_page_id") == null) {
                // 移除调整记录列
                getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
            }
        }
    }

    /**
     * 更多设置回调
     *
     */
    private void showSettingCallback(Object returnData) {
        // Each map value is replayed as an item click key on the report plugin, and the map keys
        // are ignored. Nothing happens when no report plugin is open.
        if (!(returnData instanceof Map)) {
            return;
        }
        // 委托给报表插件处理
        Map<String, String> map = (Map<String, String>) returnData;
        AbstractReportPlugin plugin = getReportProcessPlugin();
        if (plugin != null) {
            map.values().forEach(key -> plugin.itemClick(new ItemClickEvent(this, key, "")));
        }
    }

    private void refreshBySchemeAssign(Object returnData) {
        //按选择的方案分配刷新页面
        if (returnData == null) {
            return;
        }
        // The field takes the returned value before the id is validated. Page data is reloaded
        // only when the scheme assignment row is found.
        getModel().setValue("schemeassign", returnData);
        Long schemeAssignId = IDUtils.toLong(returnData);
        if (IDUtils.isNotNull(schemeAssignId)) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id, scheme, year, datatype, version"
                    , new QFilter[]{new QFilter("id", QCP.equals, schemeAssignId)});
            if (dynamicObject != null) {
                isNeedPropertyChange = false;
                this.getModel().setValue("orgallchilden", false);
                putOrgAllChildChkValue(false);
                isNeedPropertyChange = true;
                //取消默认菜单选中模式
                isNeedTabSelect = false;
                Tab lefttab = this.getControl("lefttab");
                lefttab.activeTab("orgtab");
                getPageCache().put("currentTab", "orgtab");

                Long yearId = dynamicObject.getLong("year");
                Long versionId = dynamicObject.getLong("version");
                Long datatypeId = dynamicObject.getLong("datatype");
                long schemeId = dynamicObject.getLong("scheme");
                setSearchValue(yearId, versionId, datatypeId, schemeId, schemeAssignId);
                clearSelectCache();
                initPageData(true, true);
                // Here the tab manager is cleared after initPageData, the reverse of the model
                // change branch.
                getRptPluginCommonLogic().clearTabManager();
                isNeedTabSelect = true;
                getPageCache().put("currentTab", "");
            }
        }
    }

    private TreeNode getOrgTreeFocusNode() {
        TreeNode root = getTreeNode("orgtree");
        if (root != null) {
            // The focused node id comes from the page cache. The result is null when the org tree
            // has no root.
            return root.getTreeNode(getPageCache().get("orgtreeleftTreeFocusId"));
        }
        return null;
    }

    private void doOrgCommit() {
        // The metric check flag must be on the form parameters before the command runs so that the
        // command can read it.
        getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
        new CommitCommandBGMReportOrg("orgcommit").execute(this);
    }

    /**
     * 刷新单元格标记
     */
    private void setCellTag(Object backData){
        log.info("setCellTag:{}", backData);
        if(backData != null){
            Map<String, Object> data = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) backData);
            String memberskey = (String) data.get("memberskey");
            String remark = (String) data.get("remark");
            log.info("setCellTag : memberskey:{} ,remark:{}", memberskey, remark);
            if(!StringUtils.isEmpty(memberskey)){
                getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            }
        }else{
            String memberskey = getPageCache().get("memberskey");
            if(StringUtils.isNotEmpty(memberskey)){
                String reportProcessId = getPageCache().get("current_report_id");
                if(StringUtils.isNotEmpty(reportProcessId)){
                    Long modelId = getModelId();
                    QFilter filter = new QFilter("modelid", QCP.equals, modelId);
                    filter.and(new QFilter("reportprocess", QCP.equals, IDUtils.toLong(reportProcessId)));
                    filter.and(new QFilter("type", QCP.equals, AttachementTypeEnum.CELL.getValue()));
                    // At most one record is read, the newest by modify time. Its member key must
                    // contain the cached key as a substring.
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment",
                            "id,memberskey,remark,attachmentcount",filter.toArray(),
                            "modifytime desc", 1);
                    if(CollectionUtils.isNotEmpty(dynamicObjects)){
                        Iterator<DynamicObject> iterator = dynamicObjects.stream().filter( e -> e.getString("memberskey") != null && e.getString("memberskey").contains(memberskey)).iterator();
                        while (iterator.hasNext()){
                            DynamicObject next = iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String memberskey1 = (String) next.getString("memberskey");
                            // A tag is cleared only when the record has both no remark and zero
                            // attachments.
                            if(StringUtils.isEmpty(remark) && attachmentcount ==0){
                                getReportProcessPlugin().refreCellTags(memberskey1, "", false);
                            }
                        }
                    }
                }
            }
        }
    }


    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Dispatches on the clicked control's key. Keys that match no case and lack the "filter_"
     * prefix do nothing beyond the base handler.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "modelswitch":
                showModelForm();
                break;
            case "treepanelswitchrpt":
                // Unsaved, saveable edits first raise a save confirmation. The click key doubles
                // as the callback id, so the confirm handler can tell which action was put on
                // hold.
                if (isModified()  && canSaveReport()) {
                    showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), "treepanelswitchrpt");
                } else {
                    // A central bill view is closed outright instead of returning to the left
                    // panel.
                    if(isCentralBill()){
                        getView().close();
                    }else{
                        this.switchShowLeftPanel(true);
                    }
                }
                break;
            case "searchbefore":
                // The first argument is the search direction: -1 steps back and 1 steps forward. A
                // null tree argument leaves the choice of tree to searchNext, while the "t"
                // variants search the template catalog tree.
                this.searchNext(-1,null);
                break;
            case "searchnext":
                this.searchNext(1,null);
                break;
            case "searchbefore1":
                this.searchNext(-1,null);
                break;
            case "searchnext1":
                this.searchNext(1,null);
                break;
            case "tsearchbefore":
                this.searchNext(-1, "templatecatalogtree");
                break;
            case "tsearchnext":
                this.searchNext(1, "templatecatalogtree");
                break;
            case "orgcommit"://机构提交
                this.showOrgCommitView();
                break;
            case "orgbatchcommit":
                // Switches the org tree into check mode for batch submission and hides the report
                // examine panel. The cancel case below reverses both.
                TreeNode treeNode = getOrgTreeFocusNode();
                ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "orgtree", false, true,treeNode);
                ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), false);
                showExamineReportListPanel(false);
                renderList(false);
                break;
            case "btn_orgcommit_cancel":
                TreeNode focusNode = getOrgTreeFocusNode();
                ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "orgtree", true, true,focusNode);
                ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), true);
                renderList(false);
                break;
            case "btn_orgcommit_ok":
                Set<Long> selectedLeftOrgIds  = getCheckedLeftOrgIds();
                if(CollectionUtils.isEmpty(selectedLeftOrgIds)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要提交的组织。", "ReportSubmitRangePlugin_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // A single batch submission accepts at most 100 organizations. With 101 checked
                // nodes the request is refused before any lookup is made.
                if(selectedLeftOrgIds.size() > 100){
                    getView().showTipNotification(ResManager.loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Every selected organization must own at least one report under the current
                // scheme and template set. One organization without a report blocks the whole
                // batch.
                Set<Long> hasNotRptEntityIds  = new ReportPreparationListHelper()
                        .commitOrgIsAllHaveRpt(getModelId(),getPeriodId(),getDataTypeId(),getVersionId(),getModelCacheHelper(),
                                getSchemeOrgViewId(),getSchemeId(),selectedLeftOrgIds,getReportPreparationListLocal().getTemplateIdSet());
                if(CollectionUtils.isNotEmpty(hasNotRptEntityIds)){
                    // Names are collected into a set, so two organizations sharing a name are
                    // listed once in the ";"-joined message.
                    DynamicObjectCollection query = QueryServiceHelper.query("epm_entitymembertree", "name", new QFilter[]{new QFilter("id", "in", hasNotRptEntityIds)});
                    getView().showTipNotification(ResManager.loadResFormat("组织“%1”没有可提交的报表。", "", "epm-eb-formplugin", new Object[]{String.join(";",
                            query.stream().map(t -> t.getString("name")).collect(Collectors.toSet()))}));
                    return;
                }
                ReportSubmitRangeViewParam reportSubmitRangeViewParam = new ReportSubmitRangeViewParam(ReportSubmitTypeEnum.batch_org_commit, getModelId(), getSchemeBizRange(), getSchemeOrgViewId(), getPeriodId(), getVersionId(), getDataTypeId());
                reportSubmitRangeViewParam.setSchemeId(getSchemeId());
                reportSubmitRangeViewParam.setSchemeAssignId(getCurrentSchemeAssignId());
                reportSubmitRangeViewParam.setSelectedOrgIds(selectedLeftOrgIds);
                ReportSubmitRangeController.getInstance().openSubmitRangeView(this,getView(), reportSubmitRangeViewParam);
                break;
            case "showhidedetail":
                RptPluginCommonLogic.getInstance(this).showOrHideDetailLabelClick();
                break;
            case "btn_pagedim_float":
                String pageId = getPageIdAndCache(getPageCache(), "eb_rptpagedim_float");
                RptPluginCommonLogic.getInstance(this).openFloatPageDimForm(pageId);
                break;
            default:
                // Keys with the "filter_" prefix come from the filter panel. As with the panel
                // switch, pending edits are offered for saving before the filter is applied.
                if (key.startsWith("filter_")) {
                    if (isModified()  && canSaveReport()) {
                        showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), key);
                        break;
                    }
                    RptPluginCommonLogic.getInstance(ReportPreparationListPlugin.this).filterClick(key);
                }
                break;
        }
    }

    /**
     * Submits the focused organization and its subordinates. Scheme, year, version and data type
     * must all be chosen, and the first missing one stops the flow with its own message.
     */
    private void showOrgCommitView() {
        if(ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41", "epm-eb-formplugin", new Object[0]));
        } else {
            TreeView orgtree = (TreeView)this.getView().getControl("ORGTREE");
            // The submit type is cached before any check runs, so it stays set even when a later
            // check ends the flow.
            this.getPageCache().put("submitType", "batchCommit");
            if (orgtree != null) {
                TreeNode focusNode = this.getOrgTreeFocusNode();
                if (focusNode == null) {
                    this.getView().showMessage(ResManager.loadKDString("请选择一个组织。", "ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
                } else {
                    DynamicObject schemecondition = (DynamicObject)this.getView().getModel().getValue("schemecondition");
                    if (schemecondition == null) {
                        this.getView().showMessage(ResManager.loadKDString("请选择一个编制方案。", "ReportPreparationListPlugin_21", "epm-eb-formplugin", new Object[0]));
                    } else {
                        DynamicObject year = (DynamicObject)this.getView().getModel().getValue("year");
                        if (year == null) {
                            this.getView().showMessage(ResManager.loadKDString("请选择一个预算期间。", "ReportPreparationListPlugin_22", "epm-eb-formplugin", new Object[0]));
                        } else {
                            DynamicObject version = (DynamicObject)this.getView().getModel().getValue("version");
                            if (version == null) {
                                this.getView().showMessage(ResManager.loadKDString("请选择一个版本。", "ReportPreparationListPlugin_24", "epm-eb-formplugin", new Object[0]));
                            } else {
                                DynamicObject datatype = (DynamicObject)this.getView().getModel().getValue("datatype");
                                if (datatype == null) {
                                    this.getView().showMessage(ResManager.loadKDString("请选择一个数据类型。", "ReportPreparationListPlugin_25", "epm-eb-formplugin", new Object[0]));
                                } else {
                                    // Org tree node ids hold the member id after the first "#". An
                                    // id such as "x#123" yields 123, and an id with no "#" is
                                    // treated as no organization.
                                    String[] ids = focusNode.getId().split("#");
                                    if (ids.length < 2) {
                                        this.getView().showMessage(ResManager.loadKDString("请选择一个组织。", "ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
                                    } else {
                                        String memberNumber = DimensionServiceHelper.getMemberNumber(SysDimensionEnum.Entity.getMemberTreemodel(), Long.valueOf(ids[1]));
                                        this.getPageCache().put("select_org", memberNumber);
                                        JSONObject paramMap = ParamQueryServiceHelper.getJSON(this.getModelId(), ParamEnum.BG011);
                                        String tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织所有未提交的预算表？（其中编制方案为“%2”、期间为“%3”、版本为“%4”、数据类型为“%5”）", "ReportPreparationListPlugin_36", "epm-eb-formplugin", new Object[]{focusNode.getText(), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name")});
                                        if (Objects.nonNull(paramMap)) {
                                            IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
                                            // When the BG011 data-lock switch is on, the
                                            // confirmation text also names the audit trail member
                                            // whose data is locked together with the submission.
                                            // If that member is not found, its name is passed as
                                            // null.
                                            if (paramMap.getBoolean("datalockswitch") && modelCacheHelper != null) {
                                                Long audittrail = paramMap.getLong("audittrail");
                                                Member member = modelCacheHelper.getMember("AuditTrail", Long.valueOf(0L), audittrail);
                                                String auditName = member != null ? member.getName() : null;
                                                tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织所有未提交的预算表？（其中编制方案为“%2”、期间为“%3”、版本为“%4”、数据类型为“%5”，对应线索为“%6”的数据同步锁定）", "ReportPreparationListPlugin_37", "epm-eb-formplugin", new Object[]{focusNode.getText(), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name"), auditName});
                                            }
                                        }

                                        CommitCommandBGMReportOrg commitCommandBGMReportOrg = new CommitCommandBGMReportOrg("orgcommit");
                                        // beforeExecute runs before getRptTemps so the command is
                                        // prepared before it gathers the report templates to
                                        // submit.
                                        commitCommandBGMReportOrg.beforeExecute(this);
                                        Collection<ApproveBillRptTemp> rptTemps = commitCommandBGMReportOrg.getRptTemps("orgcommit", this.getView(), this,getPageCache());
                                        // The org view id is converted to a Long here, and the tip
                                        // built above becomes the confirmation text.
                                        ApproveBillUtil.doEntityCommitClick(rptTemps, this, this.getView(), this.getPageCache(), this.getModelId(), this.getUserId(), tip, "orgcommit", IDUtils.toLong(this.getOrgViewId()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts the checked org tree nodes to member ids taken from the part after the first "#".
     * An empty check list gives an empty set, and nodes that repeat an id collapse into one entry.
     */
    private Set<Long> getCheckedLeftOrgIds() {
        TreeView treeView = (TreeView)this.getControl("orgtree");
        List<String> checkedNodeId = treeView.getTreeState().getCheckedNodeIds();
        return CollectionUtils.isEmpty(checkedNodeId) ? new HashSet<>(16) : checkedNodeId.stream().map(t -> IDUtils.toLong(t.split("#")[1])).collect(Collectors.toSet());
    }

    private String getCurAuditNodeName() {
        String nodeName = (String)this.getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
        // Both an absent and an empty custom parameter come back as null, so callers only need to
        // test for null.
        if (kd.bos.util.StringUtils.isNotEmpty(nodeName)) {
            return nodeName;
        }
        return null;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // This message is built on every click but is used only by "save" and "currency_convert".
        String curPageProcessErrorMsg = ResManager.loadKDString("页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_25",
                "epm-eb-formplugin", new Object[0]);

        switch(itemKey) {
        case "btn_refresh":
            refreshReportList();
            break;
        case "btn_batchcommit":
            // A closed or disabled scheme blocks batch commit before any selection is read.
            if (ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())) {//判断当前方案是否被禁用或者关闭
                this.getView().showErrorNotification(ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            String sourceFrom = this.getPageCache().get("sourceFrom");
            // For the "excel" source, the grid selection, the 100-organization limit and the
            // unprepared prompt are all skipped, and the single-organization commit runs directly.
            if (!StringUtils.equals("excel", sourceFrom)) {
                MyEntryGridControl control = (MyEntryGridControl) getControl("billlist_entity");
                int[] selectRowsIndex = control.getSelectRows();
                if (selectRowsIndex.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要提交的报表。", "ReportPreparationListPlugin_59",
                            "epm-eb-formplugin", new Object[0]));
                    return;
                }
                Map<Long, Set<Long>> entityReportProcessMap = new HashMap<>(16);
                boolean noAgainPrompt = ApproveBillUtil.isNoAgainPrompt(this.getModelId(), UserUtils.getUserId());
                boolean isUnWeaveReportConfirm = ControlParamsSettingUtil.getUnWeaveReportConfirm(this.getModelId());
                // The unprepared-report prompt runs only when the user has not chosen "do not
                // prompt again" and the model's setting for it is on. Otherwise rptTemps stays
                // empty, hasUnPrepared is false, and the commit goes ahead without a prompt.
                boolean needCheckPrepared = !noAgainPrompt && isUnWeaveReportConfirm;
                List<ApproveBillRptTemp> rptTemps = new ArrayList<>();
                for (int selectRow : control.getSelectRows()) {
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", selectRow);
                    // Rows for which the model returns no entity are skipped. They add nothing to
                    // the map or to rptTemps.
                    if (entryRowEntity != null) {
                        long entityId = entryRowEntity.getLong("process.entity.id");
                        long reportProcessId = entryRowEntity.getLong("process.id");
                        if (needCheckPrepared) {
                            ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                            approveBillRptTemp.setTempName(entryRowEntity.getString("process.template.name"));
                            approveBillRptTemp.setStatus(entryRowEntity.getString("process.status"));
                            approveBillRptTemp.setRptId(reportProcessId);
                            approveBillRptTemp.setOrgId(entityId);
                            rptTemps.add(approveBillRptTemp);
                        }
                        // Selected rows are grouped by organization, so the map size is the number
                        // of distinct organizations in the selection. Duplicate report ids under
                        // one organization collapse into its set.
                        Set<Long> reportProcessIds = entityReportProcessMap.computeIfAbsent(entityId, t -> new HashSet<>(16));
                        reportProcessIds.add(reportProcessId);
                    }
                }
                // The limit counts distinct organizations, not reports. 500 reports under 3
                // organizations pass, while 101 organizations with one report each are refused.
                // The check runs before updateRptInfos, so an oversized selection never reaches
                // it.
                if (entityReportProcessMap.size() > 100) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                if (needCheckPrepared) {
                    // This call must stay before the UNPREPARED test below, which reads the status
                    // held in each temp after this call.
                    ApproveBillUtil.updateRptInfos(rptTemps);
                }
                boolean hasUnPrepared = rptTemps.stream().anyMatch(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()));
                // The callback id carries the same single-or-multi organization split that the
                // no-prompt path makes below. After the confirm closes, the right kind of commit
                // can then be resumed.
                String closeCallBackId = entityReportProcessMap.size() > 1 ? "batchcommit_multi_notpromptconfirm" : "batchcommit_notpromptconfirm";
                if (hasUnPrepared) {
                    List<ApproveBillRptTemp> unPreparedList =
                            rptTemps.stream().filter(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus())).collect(Collectors.toList());
                    // Only the unprepared rows are listed. The commit does not continue here; it
                    // is left to the close callback named by closeCallBackId.
                    CommitCommandUtil.showNotPromptConfirmWithCloseCallBack(unPreparedList, this.getView(), "eb_notprompt_confirm", this, "",
                            closeCallBackId, this.getModelId(), IDUtils.toLong(this.getOrgViewId()));
                    return;
                } else {
                    if (entityReportProcessMap.size() > 1) {
                        doMultiOrgCommit(entityReportProcessMap);
                    } else {
                        doSingleOrgListCommit(itemKey);
                    }
                }
            } else {
                doSingleOrgListCommit(itemKey);
            }
            break;
        case "examinecheck_inlist":
            getCommitPlugin(itemKey).execute(this);
            break;
        case "btn_batchopen":
            //批量打开多选的
            String totalSelect = this.getPageCache().get("totalSelect");
            List<Long> processIds = new ArrayList<>(16);
            if (StringUtils.isNotEmpty(totalSelect)) {
                Set<Long> total = SerializationUtils.deSerializeFromBase64(totalSelect);
                DynamicObjectCollection entryRowList = this.getModel().getEntryEntity("billlist_entity");

                // processIds follows the grid's row order, not the cached set's order. Ids in the
                // cache that are not in the grid are dropped. The loop stops as soon as it holds
                // as many ids as the cache.
                for (Iterator iterator = entryRowList.iterator(); iterator.hasNext(); ) {
                    DynamicObject entryObj = (DynamicObject) iterator.next();
                    Long processId = entryObj.getLong("process.id");
                    if (total.contains(processId)) {
                        processIds.add(processId);
                        if (processIds.size() >= total.size()) {
                            break;
                        }
                    }
                }
            }
            // This also covers a missing "totalSelect" entry and a cache whose ids match no grid
            // row.
            if (processIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择报表", "CommitCommand_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            //缓存当前方案
            this.getPageCache().put("current_taskp", String.valueOf(this.getSchemeId()));
            this.getRptPluginCommonLogic().batchOpenReports(processIds, this.getOrgViewId());
            break;
        case "refresh":
            //清除关联搜索缓存
            this.removeRelationCache();
             this.removeExamineRemarkColCache();
            TabInfo tabInfo = this.getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
            if (tabInfo != null) {
                this.getRptPluginCommonLogic().updateReportTabStatus();
                this.fireReportTabSelectedEvent(tabInfo.getTabKey());
                if (this.getRptPluginCommonLogic().isApproveBill()){
                    List<String> cacheAuditList = this.getRptPluginCommonLogic().getCacheAuditList();
                    if (cacheAuditList != null && cacheAuditList.contains(getPageCache().get("current_report_id"))) {
                        this.getView().setVisible(true, new String[]{"save"});
                    }

                }
            }
            String json = getPageCache().get("currentFloatId");
            if (StringUtils.isNotEmpty(json)) {
                showInContainerDesigner(ShowType.InContainer, Collections.singletonList(getCurrentReportProcessId()));
            }

            // Cell styles cached for the current report are re-applied after the refresh. Nothing
            // is applied when the key is absent or the list is empty.
            if (getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()) != null) {
                List<AreasStyle> lastAreaStyles = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(
                        getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()));
                if (lastAreaStyles != null && !lastAreaStyles.isEmpty()) {
                    this.getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles);
                }
            }

            break;
        case "commit":
            //校验方案是否禁用或关闭
            if(ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())){
                this.getView().showErrorNotification(ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            // When this check returns true, the page is refreshed and the commit stops here.
            if(ApproveOptimization.getInstance().checkSelectRowType(this.getView(), false)){
                //刷新页面
                clickRefresh();
                break;
            }
            // 校验权限
            this.getRptPluginCommonLogic().checkPerm();

            //数据顺序改变时先确认是否保存报表
            String sortInfo = getView().getPageCache().get(getSortInfoKey());
            // A pending sort change means the row order differs from what is saved. The commit
            // then waits for the "sortInfoConfirm" answer instead of running now.
            if (StringUtils.isNotEmpty(sortInfo)) {
                this.getView()
                .showConfirm(ResManager.loadKDString("数据顺序已改变，是否保存报表后再提交？", "FixReportProcess_35",
                        "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("sortInfoConfirm", this));
            } else {
                this.handleCommit(itemKey);
            }
            break;
        case "cancelcommit":
            // 校验权限
            this.getRptPluginCommonLogic().checkPerm();
            getCommitPlugin(itemKey).execute(this);
            // The adjust-record cache key is the page id, "#", then the report id. The
            // "adjustrecord" branch reads the same key.
            AdjustRecordCacheHelper.clearCache(this.getView().getPageId()+"#"+this.getCurrentReportProcessId());
            this.getView().getPageCache().remove("adjPageModel_" + this.getProcessId());
            // The modified flag is reset before the refresh so the cancelled report is no longer
            // treated as having unsaved changes.
            this.getReportProcessPlugin().setModified(false);
            //刷新页面
            clickRefresh();
            break;
        //审核状态
        case "btn_auditreview":
            this.getRptPluginCommonLogic().cacheAuditList(getPageCache().get("current_report_id"));
            this.auditRefresh(true);
            this.getView().setVisible(true, new String[]{"save"});
            break;
        // 保存报表
        case "save":
            // When the status check fails, the page is refreshed by re-entering this method with
            // the "refresh" key before the tip is shown.
            if (!checkReportProcessStatusAndApproveEdit()) {
                itemClick(new ItemClickEvent(this, "refresh", ""));
                this.getView().showTipNotification(curPageProcessErrorMsg);
                return;
            }
            // 标记保存来自按钮点击
            this.getView().getPageCache().put("isFromItemClickSave", "true");
            updateReportStatus();
            new SaveCommand().execute(this);
            if (this.getRptPluginCommonLogic().isApproveBill()){
                this.getRptPluginCommonLogic().removeAuditId(getPageCache().get("current_report_id"));
                String billStatus = getRptPluginCommonLogic().getBillStatus();
                // The audit view is refreshed only when the bill is neither rejected nor merely
                // saved.
                if (!StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber()) && !StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber())) {
                    this.auditRefresh(false);
                }
            } else {
                RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getCurrentReportProcessId());
                // The save button is re-enabled only when the process allows edits, the model
                // allows approve adjustment, and the process does not allow adjustment. The
                // attachment button needs just the first two.
                if (processRejectStatus.getCanEdit() && CommonUtils.approveAdjust(getModelId())) {
                    if (!processRejectStatus.getCanAdjust()) {
                        this.getView().setEnable(true, "save");
                        this.getView().setVisible(true, "save");
                    }
                    this.getView().setEnable(true, "btn_attachement");
                }
            }
            // The same cached cell styles are re-applied after the save, under the same conditions
            // as on refresh.
            if (getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()) != null) {
                List<AreasStyle> lastAreaStyles = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(
                        getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()));
                if (lastAreaStyles != null && !lastAreaStyles.isEmpty()) {
                    this.getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles);
                }
            }
            //更新驳回意见处理状态
            ApproveUtils.getInstance().updateRejectOpinionStatus(getCurrentReportProcessId(), getApproveBillId());
            break;
        case "examine_check":
             this.removeExamineRemarkColCache();
            new BgExamineCheckCommand(itemKey).execute(this);
            break;
        case "examine_report":
            new BgExamineReportCommand(itemKey).execute(this);
            break;
        case "examinereport_inlist":
            showExamineReportListPanel(true);
            new BgExamineReportCommand(itemKey).execute(this);
            break;
        case "examine_remark":
             this.removeExamineRemarkColCache();
            new BgExamineCheckCommand(itemKey).execute(this);
            showInContainerDesigner(ShowType.InContainer, Lists.newArrayList(getCurrentReportProcessId()));
            break;
        case "btn_attachement":
        case "upattachement":
            // 上传附件
            this.getRptPluginCommonLogic().showAttchement(!checkReportProcessStatus());
            break;
        case "delattachement":
            // 删除附件
            this.getRptPluginCommonLogic().deleteAttachment();
            break;
        case "currency_convert":
            if (!checkReportProcessStatus()) {
                this.getView().showTipNotification(curPageProcessErrorMsg);
                return;
            }
            // 币种折算
            this.getRptPluginCommonLogic().openCurrencyCounvertParamPage();
            break;
        case "exportdata":
            if (isApproveBill()) {
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
            } else {
                openExportDataList(ReportExportTypeEnum.EXPORT_DATA);
            }
            break;
        case "btn_recalc":
            this.openReportRuleExecList();
            break;
        case "btn_export_data":
            this.openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
            break;
        case "btn_exportbyorg":
            this.openExportDataByOrgPage();
            break;
        case "btn_export_template":
            this.openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);
            break;
        case "btn_batch_export_template":
            this.openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
            break;
        case "btn_batch_import_data":
            this.importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
            break;
        case "btn_import_data":
            this.importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
            break;
        case "btn_exportdownloadlist":
        case "btn_exportdownloadlist_1":
        case "exportdownloadlist":
            ApproveOptimization.getInstance().openDownloadPage(this.getView(), this.getModelId());
            break;
        case "btn_close":
            //关闭页签，清除本地缓存
            this.removeExamineRemarkColCache();
            //从关联数据打开的报表页面，关闭时特殊处理
            if (this.isFromRelationGraph()) {
                this.closeDimDetailChildView();
                //同时清除穿透容器的缓存
                removeRelationCache();
                this.getView().close();
                break;
            }
            String tabKey = this.getView().getPageCache().get("current_report_id");
            ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
            // For central approve bills the tab is addressed by report id plus "!" and the bill
            // id. For example, report 123 in bill 456 becomes "123!456", and that composite key is
            // what gets closed or cached below.
            if (CentralOptimization.getInstance().isFromCentralList(this.getView())
                    || (approveBillInfo != null && approveBillInfo.isCentralBill())) {
                Long approveBillId = this.getApproveBillId();
                tabKey = tabKey + "!" + approveBillId;
            }
            //报表已修改且能保存时先确认
            if (this.isModified() && this.canSaveReport()) {
                // The tab key is cached so that the "itemclose" confirm handler closes the same
                // tab the user asked to close.
                getPageCache().put("pendingSwitchTabKey",tabKey);
                this.showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化,确定保存当前报表？",
                        "BgTaskExecutePlugin_0", "epm-eb-formplugin",new Object[0]), "itemclose");
            } else {
                this.getRptPluginCommonLogic().closeTab(tabKey);
                //互斥模式下释放锁
                if (this.isNeedMutexLock()) {
                    // The lock is released with the key held in the page cache under
                    // "eb_rpt_mutexkey".
                    getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"), true);
                }
                // After the tab closes, a list row is selected again.
                selectRow();
                //关闭当前报表，清除排序缓存
                this.getView().getPageCache().remove(getSortInfoKey());
                this.closeDimDetailChildView();
                //同时清除穿透容器的缓存
                removeRelationCache();
                //清除调整记录缓存
                clearAjdustCache();
            }
            break;
        // 关闭所有报表
        case "exit":
            this.showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出？", "ReportPreparationListPlugin_10",
                    "epm-eb-formplugin", new Object[0]), itemKey);
            break;
        case "btn_weavedesc":
            this.getRptPluginCommonLogic().openWeaveDesPage();
            break;
        case "floatmenuitemap":
             RptPluginCommonLogic.getInstance(this).switchHideShowPageDims();
            break;
        case "btn_viewchart":
            Long taskApproveBill = ApproveOptimization.getInstance().getApproveId(this.getView());
            // When the view has no approve bill id, the report's own bill ids are looked up, and
            // the first one the set yields is used.
            if (IDUtils.isEmptyLong(taskApproveBill)) {
                Long reportProcessId = IDUtils.toLong(getView().getPageCache().get("current_report_id"));
                Set<Long> approveIds = ApproveBillServiceHelper.getReportBillMap(reportProcessId);
                if (CollectionUtils.isNotEmpty(approveIds)) {
                    taskApproveBill = approveIds.iterator().next();
                }
            }
            if(taskApproveBill != 0L){
                WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(),taskApproveBill);

            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前报表不在流程中，无法查看审核流程。", "ReportPreparationListPlugin_47",
                        "epm-eb-formplugin", new Object[0]));
            }
            break;
        case "btn_approveopinion":
            ApproveOptimization.getInstance().viewApproveOpinion(this.getView(), this.getCurrentReportProcessId(),
                    this.getApproveBillId(), this.getModelId(), this.getPluginName());
            break;
        case "btn_circulation":
            invokeParentOperation("circulation");
            break;
        case "btn_circulationrecord":
            invokeParentOperation("circulationrecord");
            break;
        case "btn_allowaddsign":
            invokeParentOperation("allowaddsign");
            break;
        case "btn_transfer":
            invokeParentOperation("transfer");
            break;
        case "btn_coordinate":
            invokeParentOperation("coordinate");
            break;
        case "btn_coortransfer":
            invokeParentOperation("coortransfer");
            break;
        // 切换到左侧列表
        case "btn_tolist":
            //报表已修改且能保存时先确认
            if (this.isModified() && this.canSaveReport()){
                this.showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                        "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), "treepanelswitchrpt");
            } else {
                // For a central bill opened from the central list, and not in open-all mode, the
                // parent's central list is shown again instead of closing this view.
                if (isCentralBill()){
                    if (CentralOptimization.getInstance().isFromCentralList(getView())  && !CentralOptimization.getInstance().isCentralOpenAll(getView())){
                        this.getRptPluginCommonLogic().invokeParentOperation(CentralOptimization.SHOW_CENTRAL_LIST, false);
                        return;
                    }
                    this.getView().close();

                } else{
                    switchShowLeftPanel(true);
                }
            }
            break;
        case "btn_approve":
            this.invokeParentOperation("openapprovepanel");
            break;
        case "btn_batchcancel":
            // 校验权限
            this.getRptPluginCommonLogic().checkPerm();
            ApproveOptimization.getInstance().batchCancel(this.getView(), this.getPluginName());
            break;
        case "btn_batchapprove":
            ApproveOptimization.getInstance().batchApprove(this.getView(), "billlist_entity", this.getPluginName(), this.getModelId().longValue());
            break;
        case "btn_batchunapprove":
            // 校验反审核权限
            this.getRptPluginCommonLogic().checkUnApprovePerm();
            ApproveOptimization.getInstance().batchUnAudit(this.getView(), this.getPluginName(), getCurrentSchemeAssignId());
            break;
        case "btn_viewchart_l":
            ApproveOptimization.getInstance().viewRptFlowChart(this.getView(), "billlist_entity", "process.id");
            break;
        case "btn_approveopinion_l":
            Long reportId = ApproveOptimization.getInstance().getSelectReportId(this.getView(), "billlist_entity");
            if (reportId == null) {
                return;
            }
            ApproveOptimization.getInstance().viewApproveOpinion(this.getView(), reportId, this.getModelId(), this.getPluginName());
            break;
        //驳回
        case "btn_reject":
            //来源页面
            IFormView parentView = this.getView().getParentView();
            // Rejecting needs the source page. Without a parent view, nothing happens.
            if (parentView == null) {
                return;
            }
            Long finalCurrentReportProcessId = getCurrentReportProcessId();
            //弹出驳回页面
            ApproveOptimization.getInstance().openRejectPage(parentView, new ApproveBillEditPlugin().getPluginName(),
                    ApproveOptimization.getInstance().getApproveId(this.getView()), this.getModelId(), Sets.newHashSet(finalCurrentReportProcessId));
            //向来源页面发送指令
            this.getView().sendFormAction(parentView);
            break;
        //执行打回
        case "btn_rejectonreport":
            Long finalCurrentReportProcessId1 = getCurrentReportProcessId();
            ApproveOptimization.getInstance().openSingleRejectPage(this.getView(), this.getPluginName(),
                    ApproveOptimization.getInstance().getApproveId(this.getView()), this.getModelId(), Sets.newHashSet(finalCurrentReportProcessId1));
            break;
        //审核报表
        case "approve":
            Long processId = this.getCurrentReportProcessId();
            Long _approveBillId = ApproveOptimization.getInstance().getApproveId(this.getView());
            Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
            String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid";
            DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields, new QFilter[]{new QFilter("id", "=", _approveBillId)});
            if (bill != null) {
                approveInfos.put(_approveBillId, bill);
                //报表已修改且能保存时先确认
                if (this.isModified() && this.canSaveReport()) {
                    this.showConfirm(ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1",
                            "epm-eb-formplugin", new Object[0]), "confirmSave");
                } else {
                    // 校验并打开审核页面
                    ApproveOptimization.getInstance().checkAuditAndShowApprovePage(this.getView(),
                            new int[1], Collections.singletonList(_approveBillId),
                            Collections.singletonList(processId), approveInfos, "", this.getPluginName(), this.getModelId(),false, true);
                }
            } else {
                // Without a linked approve bill there is nothing to audit, so only a tip is shown.
                this.getView().showTipNotification(ResManager.loadKDString("当前报表无关联单据，无法审核", "ReportPreparationListPlugin_50",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            break;
        //反审核
        case "unaudit":
            // Unauditing clears the audit adjustment records, so it always asks first. The work
            // follows the "unauditReport" answer.
            this.showConfirm(ResManager.loadKDString("反审核报表会将审核调整记录清除，是否反审核？", "ReportPreparationListPlugin_58",
                    "epm-eb-formplugin", new Object[0]), "unauditReport");
            break;
        //查看归口审核表
        case "btn_viewcentralreport_l":
            Map<Long, Long> selectedReportProcessIdSet = ApproveOptimization.getInstance().getSelectedReportProcessIdSet(this.getView());
            if (selectedReportProcessIdSet.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据", "ReportPreparationListPlugin_52", "epm-eb-formplugin",
                        new Object[0]));
                return;
            }
            Set<Long> approveBills = new HashSet<>(selectedReportProcessIdSet.values());
            // A value of 0 marks a selected report that has no linked bill.
            if (approveBills.contains(0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的报表存在未关联单据的报表。", "ReportPreparationListPlugin_53",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            // All selected reports must belong to one bill, because a single bill's central audit
            // list is opened.
            if (approveBills.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不能同时查看多个单据的归口审核表", "ReportPreparationListPlugin_54",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            CentralOptimization.getInstance().openCentralApproveList(this.getView(), this.getModelId(), selectedReportProcessIdSet, this.getPluginName(), false);
            break;
        case "btn_extendsubmit":
            //当前提交业务类型为批量提交
            getPageCache().put("commitType", "btn_batchcommit");
            ReportSubmitRequest reportSubmitRequest = new ReportSubmitRequest();
            reportSubmitRequest.setModelId(this.getModelId());
            //是否校验指标不能为空
            reportSubmitRequest.setNeedCheckMetricNotNull(true);
            //任务提交时：任务的id
            reportSubmitRequest.setProcessId(this.getCurrentSchemeAssignId());
            //需要提交的组织entityId
            reportSubmitRequest.setSubmitEntityId(this.getLeftCurrentEntityId());
            EntryGrid reportLs = this.getView().getControl("billlist_entity");
            int[] selectRows = reportLs.getSelectRows();
            Set<Long> toSubmitRptIds = new HashSet<>(16);
            //批注
            Map<Long, String> rptApproveDescMap = new LinkedHashMap<>(16);
            List<ApproveBillRptTemp> approveBillRptTemps=new ArrayList<>(16);
            // toSubmitRptIds is a set, so a report selected twice is submitted once.
            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", selectRow);
                toSubmitRptIds.add(entryRowEntity.getLong("process.id"));
                // The annotation map is keyed by template id. Two selected rows with the same
                // template keep only the later row's text, in the first row's insertion position.
                rptApproveDescMap.put(entryRowEntity.getLong("process.template.id"),
                                ResManager.loadResFormat("批注",
                            "", "epm-eb-formplugin", new Object[]{selectRow}));

                ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                approveBillRptTemp.setOrgId(entryRowEntity.getLong("process.entity.id"));
                approveBillRptTemp.setTempId(entryRowEntity.getLong("process.template.id"));
                approveBillRptTemp.setRptId(entryRowEntity.getLong("process.id"));
                approveBillRptTemps.add(approveBillRptTemp);
            }
            //需要提交的报表ids
            reportSubmitRequest.setRptIds(toSubmitRptIds);
            //当前提交的组织视图id
            reportSubmitRequest.setSubmitEntityViewId(this.getSchemeOrgViewId());
            //当前处理任务的id
            reportSubmitRequest.setTaskListId(this.getSchemeId());
            //审批说明
            reportSubmitRequest.setApproveNote(ResManager.loadKDString("测试审批说明", "", "epm-eb-formplugin", new Object[0]));
            reportSubmitRequest.setRptApproveDescMap(rptApproveDescMap);
            reportSubmitRequest.setExtendParamMap(new LinkedHashMap<>(16));

            // The request goes out as a BeanMap of its properties. The result's toString is parsed
            // as JSON into ReportSubmitResponse.
            Object o = DispatchServiceHelper.invokeBizService("epm", "eb",
                    "ReportSubmitService", "submit", new Object[]{new BeanMap(reportSubmitRequest)});

            ReportSubmitResponse reportSubmitResponse = SerializationUtils.fromJsonString(o.toString(), ReportSubmitResponse.class);

            // The metric-not-null and examine results are shown whatever the overall status is,
            // before the status is checked.
            if (CollectionUtils.isNotEmpty(reportSubmitResponse.getMetricNotNullCheckReports())) {
                ApproveBillSubMitInfo approveBillSubMitInfo =new ApproveBillSubMitInfo();
                approveBillSubMitInfo.setRptTemps(approveBillRptTemps);
                new MetricNotNullCheck().showMetricNotNullCheck(this.getView(), this, reportSubmitResponse.getMetricNotNullCheckReports(),approveBillSubMitInfo);
            }
            // 显示审核公式结果
            if (CollectionUtils.isNotEmpty(reportSubmitResponse.getExamineCheckReports())) {
                new CommitExaminCheck().showExamineResult(ExamineExecTypeEnum.Commit, this, this.getView(), reportSubmitResponse.getExamineCheckReports());
            }

            // SUCCESS shows any success details, then the general success message, and reloads the
            // list. WARN shows only the warnings. Any other status shows the errors plus the
            // general failure message. The list is reloaded only on SUCCESS.
            if (ReportSubmitResponse.SubmitStatusEnum.SUCCESS == reportSubmitResponse.getStatus()) {
                if (CollectionUtils.isNotEmpty(reportSubmitResponse.getSuccessInfoList())) {
                    this.getView().showSuccessNotification(String.join(";", reportSubmitResponse.getSuccessInfoList()));
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "", "", new Object[0]));
                this.refreshReportList();
            } else {
                if (ReportSubmitResponse.SubmitStatusEnum.WARN == reportSubmitResponse.getStatus()) {
                    if (CollectionUtils.isNotEmpty(reportSubmitResponse.getWarningInfoList())) {
                        this.getView().showTipNotification(String.join(";", reportSubmitResponse.getWarningInfoList()));
                    }
                } else {
                    if (CollectionUtils.isNotEmpty(reportSubmitResponse.getErrorInfoList())) {
                        this.getView().showErrorNotification(String.join(";", reportSubmitResponse.getErrorInfoList()));
                    }
                    this.getView().showErrorNotification(ResManager.loadKDString("提交失败", "", "", new Object[0]));
                }
            }
            break;
        case "batchcheck_inlist":
            reportLs = this.getView().getControl("billlist_entity");
            selectRows = reportLs.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            // The org view id is cast to Long here and used both for the F7 view and for the
            // selectable range.
            Long viewId = (Long) getOrgViewId();
            CloseCallBack closeCallBack = new CloseCallBack(this, "batch_examine");
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(getModelId(),
                    NewF7Utils.getDimension(getModelId(), SysDimensionEnum.Entity.getNumber()),
                    ListSelectedRow.class.getName());
            // F7不能选择根节点
            f7Param.setCanSelectRoot(false);
            f7Param.setViewId(viewId);
            f7Param.setBusModelId(getSchemeBizRange());
            // 设置可选成员范围
            Set<Long> entityIdSetByRange = MemberHelper.getEntityIdSetByView(getModelCacheHelper(), viewId, this.getLeftCurrentEntityId(),
                    RangeEnum.VALUE_50.getValue());
            f7Param.setSelectRangeIds(entityIdSetByRange);
            // 弹出F7
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
            break;
        case "btn_versionconstrast":
            // 版本对比
            new VersionConstrastHelper().versionconstast(this, this.getReportProcessPlugin());
            break;
        case "btn_exportvc":
            // 批量版本导出
            new VersionConstrastExportHelper("0", true, false, this.getSchemeOrgViewId()).exportBatch(this, this.getModel());
            break;
        case "btn_showsetting":
            openShowSettingPage();
            break;
        case "btn_rpa_export":
            // 打开RPA方案页面
            openRpaSchemePage();
            break;
        case "adjustremark":
            // 点击调整备注直接弹出备注调整记录页面
            AdjustRecordHelper.adjudtRecord(this, this.getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJREMARK.getCode(), false);
            break;
        case "adjustrecord":
            List<AdjustSaveDto> adjustCache =
                    AdjustRecordCacheHelper.getAdjustRecordCache(this.getView().getPageId() + "#" + getCurrentReportProcessId());
            // With unsaved adjust records for this report, the user is asked to save first,
            // through "saveAdjustActionId", instead of opening the record page.
            if (adjustCache == null || adjustCache.isEmpty()) {
                // 查看调整记录
                AdjustRecordHelper.adjudtRecord(this, this.getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
            } else {
                this.showConfirm(ResManager.loadKDString("未保存的调整记录不会被更新显示，是否保存？", "ReportPreparationListPlugin_57",
                        "epm-eb-formplugin", new Object[0]), "saveAdjustActionId");
            }
            break;
        default:
            AbstractReportPlugin plugin = this.getReportProcessPlugin();
            if (plugin != null){
                plugin.itemClick(evt);
                // Showing or hiding empty rows changes the grid shape, so the page is refreshed
                // after the report plugin handles it.
                if ("btn_showemptyrows".equals(itemKey)){
                    clickRefresh();
                }
            } else {
                super.itemClick(evt);
            }

            break;
        }
        // Only branches that reach a break get here. Every early return above, such as a closed
        // scheme, an empty selection or a failed save check, leaves the "approveAdjust" page-cache
        // entry in place.
        getPageCache().remove("approveAdjust");
    }

    private void openRpaSchemePage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_rpa_scheme_inh");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * 维度显示设置
     */
    private void openShowSettingPage() {

        // Any plugin other than DynamicReportProcess, including null, is treated as a fixed
        // report.
        String reportType = abstractReportPlugin instanceof DynamicReportProcess ? BgTemplateTypeEnum.DYNAMIC.getNumber() : BgTemplateTypeEnum.EBFIX.getNumber();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bgm_report_showsetting");
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("reportType", reportType);
        showParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        // 补充分录默认单位
        DynamicObject templateDyObj = getTemplateDynamicObj();
        showParameter.setCustomParam("defaultUnit",
                templateDyObj == null ? "0" : templateDyObj.getString("dataunit"));

        showParameter.setCustomParam("dimShowType", getReportProcessPlugin().getMemberDisplayType());

        // The close callback keys btn_showsetting, importData and examineFloatClose tell the close
        // handler which form returned.
        showParameter.setCloseCallBack(new CloseCallBack(this, "btn_showsetting"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    private void closeDimDetailChildView() {
        String dimChildPageId = getPageCache().get("dimChildPageId");
        if (StringUtils.isNotEmpty(dimChildPageId)) {
            IFormView iFormView = getView().getView(dimChildPageId);
            if (iFormView != null) {
                iFormView.close();
                // Closing the child view does not by itself reach the client. sendFormAction
                // pushes that view's close through this view's response.
                getView().sendFormAction(iFormView);
            }
        }
    }


    /**
     * 多个组织同时提交时，打开提交范围选择界面
     */
    private void doMultiOrgCommit(Map<Long, Set<Long>> entityReportProcessMap) {
        ReportSubmitRangeViewParam reportSubmitRangeViewParam = new ReportSubmitRangeViewParam(ReportSubmitTypeEnum.batch_report_commit, getModelId(),
                getSchemeBizRange(), getSchemeOrgViewId(), getPeriodId(), getVersionId(), getDataTypeId());
        reportSubmitRangeViewParam.setSchemeId(getSchemeId());
        reportSubmitRangeViewParam.setSchemeAssignId(getCurrentSchemeAssignId());
        reportSubmitRangeViewParam.setSelectEntityReportProcessMap(entityReportProcessMap);

        ReportSubmitRangeController.getInstance().openSubmitRangeView(this, this.getView(), reportSubmitRangeViewParam);
    }

    /**
     * 采用统一提交流程
     */
    private void doSingleOrgListCommit(String itemKey) {
        // When the selected row type check passes, the list is only refreshed and nothing is
        // committed.
        if (ApproveOptimization.getInstance().checkSelectRowType(getView(), true)) {
            clickRefresh();
        } else {
            getRptPluginCommonLogic().checkPerm();
            // These values are set before execute so the commit plugin sees a batch commit with no
            // leftover select_org and with the metric not-null check requested.
            getPageCache().remove("select_org");
            getPageCache().put("submitType", "batchCommit");
            getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
            getCommitPlugin(itemKey).execute(this);
        }
    }

    private String getAppId() {
        return getRptPluginCommonLogic().getAppId();
    }

    /**
     * 显示勾稽检查结果浮层
     */
    @Override
    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {
        // Reports opened from Excel never show the check result panel.
        if ("excel".equals(getView().getPageCache().get("sourceFrom"))) {
            return;
        }
        if (getReportProcessPlugin() == null) {
            return;
        }
        // Records which process the floating panel belongs to before the results are queried.
        getPageCache().put("currentFloatId", getReportProcessPlugin().getProcessId().toString());
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(reportIds);
        // A null or empty check result hides the panel and opens nothing.
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
            changeSplRuleStatus(true);

        } else {

            QFilter filter = new QFilter("reportprocess", "in", reportIds);
            // When the result panel is already visible, the open eb_examine_cross page is told to
            // reload with the new filter instead of a second page being opened. This path returns
            // before the report ids are cached under the process key below.
            if (Boolean.parseBoolean(getPageCache().get("isExamineVisible"))) {
                changeSplRuleStatus(false);
                CommandParam commandParam = new CommandParam(getView().getFormShowParameter().getFormId(),
                        "eb_examine_cross",
                        "loadOtherTemplate", new Object[]{SerializationUtils.toJsonString(Collections.singletonList(filter))});
                sendMsg(getView(), commandParam);

                return;
            }
            if (getReportProcessPlugin() == null) {
                return;
            }
            // The key is the process type followed directly by the process id, with no separator.
            getPageCache().put(getReportProcessPlugin().getProcessType() + getReportProcessPlugin().getProcessId(),
                    SerializationUtils.toJsonString(reportIds));

            changeSplRuleStatus(false);

            FormShowParameter showParameter = new FormShowParameter();
            // The page pool is reset to an empty JSON map before the page id for eb_examine_cross
            // is taken and cached.
            setCache("pagePool", SerializationUtils.toJsonString(new HashMap<>()));
            String pageId = getPageIdAndCache(getPageCache(), "eb_examine_cross");
            showParameter.getOpenStyle().setTargetKey("showbizrulepanel");
            showParameter.setPageId(pageId);
            showParameter.setCustomParam("model", getModelId());
            showParameter.setCustomParam("filter", SerializationUtils.toJsonString(Collections.singletonList(filter)));
            showParameter.setCustomParam("pagination", "false");
            showParameter.setCustomParam("single", "true");
            showParameter.setCustomParam("height", "270");
            showParameter.setFormId("eb_examine_cross");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.setCloseCallBack(new CloseCallBack(this, "examineFloatClose"));
            showParameter.setShowClose(true);
            showParameter.setCaption(ResManager.loadKDString("勾稽检查结果",
                    "EbExamineEditPlugin_61", "epm-eb-formplugin", new Object[0]));
            getView().showForm(showParameter);
        }
    }

    /**
     * 隐藏或显示规则运行信息浮层
     */
    public void changeSplRuleStatus(boolean hidden) {
        // The flag stores visibility, the inverse of hidden. It is what decides whether an already
        // open result panel is reused.
        getPageCache().put("isExamineVisible", String.valueOf(!hidden));
        SplitContainer splRptRule = this.getControl("split_rpt_rule");
        if (splRptRule != null) {
            splRptRule.hidePanel(SplitDirection.down, hidden);
            // Without the split container, only the eb_reportquery_new form toggles the panel, yet
            // the visibility flag above is stored in every case.
            splRptRule.setCollapse("split_rule", hidden);
            this.getView().setVisible(!hidden, "showbizrulepanel");
        } else {
            String formId = getView().getFormShowParameter().getFormId();
            if ("eb_reportquery_new".equals(formId)) {
                this.getView().setVisible(!hidden, "showbizrulepanel");
            }
        }
    }


    /**
     * 渲染之前，关闭已打开的浮层设计器，并按需缓存新的浮层页面id
     */
    private void beforeShowDesigner(String pageId, boolean isFloatForm) {
        IFormView rangeDesignerView = getView().getView(getCache("floatDesignerPageId"));
        if (rangeDesignerView != null) {
            // This marker exists only while the old floating designer closes, so code run by that
            // close can tell it was triggered from here. It is removed right after, so later
            // closes by the user are not marked.
            setCache("isNoExecuteShowInDesigner", "1");
            rangeDesignerView.close();
            getView().sendFormAction(rangeDesignerView);
            clearCache("isNoExecuteShowInDesigner");
        }

        if (isFloatForm) {
            setCache("floatDesignerPageId", pageId);
        }
    }

    private void clearCache(String cacheKey) {
        this.getPageCache().remove(cacheKey);
    }

    private String getCache(String cacheKey) {
        return this.getPageCache().get(cacheKey);
    }

    private void setCache(String cacheKey, String cacheValue) {
        this.getPageCache().put(cacheKey, cacheValue);
    }

    private void refreshReport() {
        TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
        if (tabInfo != null) {
            updateReportTabStatus();
            fireReportTabSelectedEvent(tabInfo.getTabKey());
            // 刷新审批调整状态
            if (getRptPluginCommonLogic().isApproveBill()) {
                List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();
                // The save button is only ever shown here, when the current report is in the
                // cached audit list. This method never hides it.
                if (cacheAuditList != null && cacheAuditList.contains(getPageCache().get("current_report_id"))) {
                    getView().setVisible(true, "save");
                }
            }
        }
    }

    private void removeRelationCache() {
        Long processId = getCurrentReportProcessId();
        ReportHelper.removeDimRelationCache(this.getView().getPageCache(), processId);
        ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), processId);

        this.getView().getPageCache().remove("approveAdjust");
        this.getView().getPageCache().remove("remarkColRel" + processId);
        // loadAllSpread is also cleared by clearAjdustCache, so either path forces the spread to
        // be reloaded from this flag's absence.
        this.getView().getPageCache().remove("loadAllSpread");
    }

    /**
     * 清除调整记录相关的缓存
     */
    private void clearAjdustCache() {
        Long processId = getCurrentReportProcessId();
        // The adjust-record cache key is the page id, "#", then the process id; page "p1" with
        // process 42 gives "p1#42".
        AdjustRecordCacheHelper.clearCache(this.getView().getPageId() + "#" + processId);
        if (this.getView().getPageCache().get("remarkAdjrecord" + processId) != null) {
            this.getView().getPageCache().remove("remarkAdjrecord" + processId);
        }
        // Closing the adjust panel is best effort. Any exception is swallowed, so the cache
        // entries below are still cleared.
        try {
            CommandParam commandParam = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "closeadjustpanel", new Object[0]);
            sendMsg(getView(), commandParam);
        } catch (Exception exception) {

        }
        if (this.getView().getPageCache().get("adjPageModel_" + processId) != null) {
            this.getView().getPageCache().remove("adjPageModel_" + processId);
        }
        this.getView().getPageCache().remove("loadAllSpread");
    }

    private void removeExamineRemarkColCache() {
        Long processId = getCurrentReportProcessId();
        AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
        if (reportProcessPlugin != null) {
            reportProcessPlugin.removeRemarkCol("remarkColpr", true);
        }
        // These entries are per process, so only the current report's check results and marks are
        // dropped.
        this.getView().getPageCache().remove("examineCheckResult" + processId);
        this.getView().getPageCache().remove("examineSignColor" + processId);

        this.getView().getPageCache().remove("RUNEXAMINEWHENOPEN_SIGN" + processId);
    }

    /**
     * 批量导入数据
     */
    private void importBatchData(ReportImportTypeEnum importTypeEnum) {
        //当前左树节点非组织节点，不允许操作
        if (importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE && !checkCurrentLeftNodeIsOrg()) {
            return;
        }

        boolean nopagenumber = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG018);
        long leftCurrentEntityId = getLeftCurrentEntityId();

        // With BG018 on, batch import accepts only leaf organizations. An organization not found
        // in the model cache is let through.
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_BATCH && nopagenumber) {
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), this.getSchemeOrgViewId(), leftCurrentEntityId);
            if (member != null && !member.isLeaf()) {
                getView().showTipNotification(ResManager.loadKDString("开启\"导出模板不含页面维\"按钮，仅允许导入明细组织。",
                        "ReportPreparationListPlugin_excel_14", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_importdata");
        formShowParameter.setCustomParam("modelId", this.getModelId());
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE) {
            formShowParameter.setCustomParam("maxfile", 1);
            formShowParameter.setCustomParam("taskprocessId", this.getProcessId());
            formShowParameter.setCustomParam("processId", getCurrentReportProcessId());
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            // Single import cannot open without a template record. The user gets a tip and no form
            // is shown.
            if (templateDynamicObj == null) {
                getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "ReportPreparationListPlugin_excel_02", "epm-eb-formplugin", new Object[0]));
                return;
            }
            //传递当前模板编码
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));
            //传递当前模板的默认维度
            ITemplateModel templateModel = getTemplateModel();
            if (templateModel != null) {
                Map<String, Long> dimNumIdMap = new HashMap<>(16);
                Map<String, String> currentDefaultPageDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap);

                formShowParameter.setCustomParam("defaultPageDimMap",
                        SerializationUtils.serializeToBase64(currentDefaultPageDimMemberMap));

                String currentDataUnitKey = getCurrentDataUnitKey();
                // 如果当前暂存了数据单位，说明是切换的数据单位
                if (StringUtils.isNotBlank(currentDataUnitKey)) {
                    // Only the last character of the cached data-unit value is passed on, so a
                    // cached value ending in "3" sends "3". A cached unit takes precedence over
                    // the template's own data unit.
                    String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
                    formShowParameter.setCustomParam("currentDataUnit", changeunit);
                } else if (templateModel.getTemplateBaseInfo() != null) {
                    formShowParameter.setCustomParam("currentDataUnit", templateModel.getTemplateBaseInfo().getDataunit());
                }
            }
            formShowParameter.setCustomParam("currentEntityId", this.getCurrentOrgId());
        } else {
            // For non-single imports, taskprocessId carries the scheme assign id rather than the
            // process id, and the entity comes from the left tree.
            formShowParameter.setCustomParam("taskprocessId", this.getCurrentSchemeAssignId());
            formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
        }
        formShowParameter.setCustomParam("currentPeriodId", this.getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", this.getDataTypeId());
        formShowParameter.setCustomParam("currentVersionId", this.getVersionId());
        formShowParameter.setCustomParam("currentEntityViewId", this.getSchemeOrgViewId());
        formShowParameter.setCustomParam("bizRange", this.getSchemeBizRange());
        formShowParameter.setCustomParam("schemeId", this.getSchemeId());
        formShowParameter.setCustomParam("schemeAssignId", this.getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.REPORT.getNumber());
        // importType is sent Base64-serialized, like defaultPageDimMap, so the import form has to
        // deserialize both the same way.
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("bgm_importdata");
        formShowParameter.setFormConfig(formConfig);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 当前打开的模板id
     */
    private Long getTemplateId() {
        return IDUtils.toLong(this.getPageCache().get("current_rpt"));
    }

    private DynamicObject getTemplateDynamicObj() {
        Long templateId = getTemplateId();
        // An empty template id returns null without loading anything.
        if (IDUtils.isEmptyLong(templateId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
    }

    protected ITemplateModel getTemplateModel() {
        DynamicObject templateDynamicObj = getTemplateDynamicObj();
        if (templateDynamicObj == null) {
            return null;
        }
        ITemplateModel iTemplateModel = TemplateHelper.parseTemplateModel(templateDynamicObj);
        return iTemplateModel;
    }

    private Long getCurrentOrgId() {
        return IDUtils.toLong(this.getPageCache().get("current_org"));
    }

    private Long getProcessId() {
        return IDUtils.toLong(this.getPageCache().get("current_processid"));
    }

    /**
     * Returns null while no model is set. Otherwise the helper is created on first use and reused
     * for the life of this plugin instance.
     */
    private IModelCacheHelper getModelCacheHelper() {
        Long modelId = this.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return null;
        }
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }
        return modelCacheHelper;
    }

    private Long getCurrentReportProcessId() {
        return IDUtils.toLong(this.getPageCache().get("current_report_id"));
    }

    /**
     * 获取导出导入数据文件使用的组织名称
     */
    private String getExportDataEntityName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            // Returns an empty string when no report is selected or its record is gone. Each call
            // loads the report process record again.
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }

        return reportProcessObj.getString("entity.name");
    }

    /**
     * 获取导出导入数据文件使用的版本名称
     */
    private String getExportDataVersionName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }

        return reportProcessObj.getString("version.name");
    }

    /**
     * 获取缓存的数据单位
     */
    private String getCurrentDataUnitKey() {
        // The key is "cacheDataUnit" plus the current report process id; process 42 gives
        // "cacheDataUnit42".
        return getPageCache().get("cacheDataUnit" + getCurrentReportProcessId());
    }

    private MemberDisplayTypeEnum getShowDimType() {
        // The display type is cached per report process. A missing value, or an index no enum
        // constant has, falls back to NAME. A cached value that is not an integer makes parseInt
        // throw.
        String str = getPageCache().get("MemberDisplayType" + getCurrentReportProcessId());
        if (str != null) {
            int i = Integer.parseInt(str);
            for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
                if (value.index == i) {
                    return value;
                }
            }
        }
        return MemberDisplayTypeEnum.NAME;
    }


    private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("templateId", this.getTemplateId());
        formShowParameter.setCustomParam("entityId", this.getCurrentOrgId());
        formShowParameter.setCustomParam("processId", this.getProcessId());
        formShowParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
        formShowParameter.setCustomParam("entityName", this.getExportDataEntityName());
        formShowParameter.setCustomParam("versionName", this.getExportDataVersionName());
        formShowParameter.setCustomParam("orgViewId", this.getOrgViewId());
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ?
                ResManager.loadKDString("导出数据", "ReportPreparationListPlugin_excel_04", "epm-eb-formplugin") :
                ResManager.loadKDString("导出模板", "ReportPreparationListPlugin_excel_05", "epm-eb-formplugin"));

        formShowParameter.setCustomParam("isShowEmptyRow", this.isShowEmptyRow());
        formShowParameter.setCustomParam("isShowEmptyCol", this.isShowEmptyCol());

        MemberDisplayTypeEnum showDimType = this.getShowDimType();
        formShowParameter.setCustomParam("showDimType", showDimType.index);

        //数据单位
        ITemplateModel templateModel = getTemplateModel();
        // If there is no template model, the export page is never shown and no message is given.
        // Every parameter set above this point is dropped.
        if (templateModel == null) {
            return;
        }
        String currentDataUnitKey = getCurrentDataUnitKey();
        if (StringUtils.isNotBlank(currentDataUnitKey)) {
            // Only the last character of the data unit key is passed. For example, a key ending in
            // "2" sends "2". The key is non-blank here, so the substring is never out of range.
            String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
            formShowParameter.setCustomParam("dataUnit", changeunit);
        } else {
            formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit()); // 数据单位
        }

        formShowParameter.setCustomParam("processType", ProcessTypeEnum.REPORT.getNumber());
        formShowParameter.setCustomParam("billstatus", BgTaskExecuteHelper.getBillStatus(getCurrentReportProcessId(), getApproveBillId()));

        //默认页面维度成员
        Map<String,Long> dimNumIdMap = new HashMap<>(16);
        // This fills the member map keyed by dimension number and also records each member id in
        // dimNumIdMap.
        Map<String, String> defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel,dimNumIdMap);
        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));

        formShowParameter.setFormId("bgm_exportreportlist");
        // The close callback id "exportReportList" is what the close handler matches to recognise
        // this page.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The filter is attached for every export type in this page, but only when the plugin
        // exists and returns a non-empty list.
        if (this.getReportProcessPlugin() != null
                && CollectionUtils.isNotEmpty(this.getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil
                    .toByteSerialized(this.getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }

        // For template exports this replaces the caption chosen above, so the later call decides
        // the title.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_06",
                    "epm-eb-formplugin"));
        }
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);

    }

    public void openReportRuleExecList() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", this.getModelId());
        // The template is shown as "number-name". This assumes the report process plugin and its
        // template model are present, since they are dereferenced without checks.
        formShowParameter.setCustomParam("template", this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getNumber() + "-" + this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getName());
        formShowParameter.setCustomParam("bizModelId",this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setCustomParam("entityId", this.getCurrentOrgId());
        formShowParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
        Map<String, Set<String>> allMembers  = this.getReportProcessPlugin().getSpreadManager().getAlldimensionWithMembers();
        formShowParameter.setCustomParam("allMembers", JsonUtils.getJsonString(allMembers));
        Map<String, Long> viewMap = this.getReportProcessPlugin().getTemplateModel().getDimemsionViews();
        formShowParameter.setCustomParam("viewMap", JsonUtils.getJsonString(viewMap));
        formShowParameter.setFormId("eb_reportruleexeccase");
        formShowParameter.setCaption(ResManager.loadKDString("规则执行记录列表", "BgTaskExecutePlugin_excel_13", "epm-eb-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportRuleExec"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }
    /**
     * 获取当前模板上的页面维度成员
     *
     * @param templateModel 模板
     * @return key:维度编码，value:成员编码
     */
    private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel,Map<String, Long> dimIdMap) {
        Map<String, String> result = new HashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();
            Object value = null;
            // The cached map goes from F7 field key to dimension number. The first field bound to
            // this dimension supplies the member. Dimensions with no mapped field, or with an
            // empty field value, are left out of both maps.
            String f7serial = getPageCache().get("f7_mapping_cache");
            if (StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
                for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
                    String value1 = entry.getValue();
                    String key = entry.getKey();
                    if (StringUtils.equals(value1, number)) {
                        value = this.getModel().getValue(key);
                        break;
                    }
                }
            }
            if (value == null) {
                continue;
            }
            // A mapped field value is assumed to be a DynamicObject carrying "number" and "id".
            DynamicObject dynamicObject = (DynamicObject) value;
            result.put(number, dynamicObject.getString("number"));
            dimIdMap.put(number,dynamicObject.getLong("id"));
        }
        return result;
    }

    /**
     * 根据树节点执行情况设置导出按钮状态
     */
    private void setExportBtnEnableByNodeId(String nodeId) {
        String currentTab = this.getCurrentTab();
        boolean enable = false;
        boolean visible = false;

        // The export buttons are enabled and shown only on the org tab, with a focused node, a
        // cached org tree, and a root that has at least one child. In every other case they are
        // disabled and hidden together.
        if (StringUtils.equals("orgtab", currentTab) && !StringUtils.isBlank(nodeId)) {
            String orgtree = this.getPageCache().get("orgtree");
            if (StringUtils.isNotBlank(orgtree)) {
                TreeNode rootNode = this.getTreeNode("orgtree");
                if (rootNode != null) {
                    List<TreeNode> children = rootNode.getChildren();
                    if (CollectionUtils.isNotEmpty(children)) {
                        enable = true;
                        visible = true;
                    }
                }
            }
        }
        this.getView().setEnable(enable, new String[] { "btn_export_data", "btn_batch_import_data","btn_batch_export_template" });
        this.getView().setVisible(visible, new String[] { "btn_export_data", "btn_batch_import_data","btn_batch_export_template" });
    }
    private void openExportDataByOrgPage() {
        // Export by org requires a focused node on the org tab. Otherwise a tip is shown and
        // nothing opens.
        if (!checkCurrentLeftNodeIsOrg()) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_exportbyorg");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportByOrgPlugin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("period", this.getPeriodId());
        formShowParameter.setCustomParam("dataType", this.getDataTypeId());
        formShowParameter.setCustomParam("version", this.getVersionId());
        formShowParameter.setCustomParam("orgViewId", this.getOrgViewId());
        formShowParameter.setCustomParam("schemeId", this.getSchemeId());
        formShowParameter.setCustomParam("schemeAssignId", this.getCurrentSchemeAssignId());
        // 添加 数据集属性
        formShowParameter.setCustomParam("dataSetId", this.getSchemeBizRange());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportByOrg"));
        formShowParameter.setCustomParam("schemeAssignId", this.getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("currentEntity", this.getLeftCurrentEntityId());
        // 所有的模板id
        formShowParameter.setCustomParam("templateIdSet",
                SerializationUtils.serializeToBase64(this.getReportPreparationListLocal().getTemplateIdSet()));
        this.getView().showForm(formShowParameter);
    }
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        this.openExportDataPage(exportTypeEnum, true);
    }
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum,boolean isNotFromApprovePage) {
        // The org check runs first for every export type, so its tip can appear even for an export
        // by org. Only the other export types stop here.
        if (!checkCurrentLeftNodeIsOrg() && exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG) {
            return;
        }
        List<Long> selectedReportProcessIdSet = getSelectedReportProcessIdSetForExport(exportTypeEnum);
        boolean isApproveBill = isApproveBill();
        // An empty selection is only allowed through for an export by org or an approval bill.
        // Otherwise the selection method has already shown its own tip.
        if (CollectionUtils.isEmpty(selectedReportProcessIdSet) && exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG
                && !isApproveBill) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        if (isApproveBill) {
            formShowParameter.setFormId("bgm_addexportreport");
            formShowParameter.setCaption(ResManager.loadKDString("导出报表选择","ReportPreparationListPlugin_excel_13", "epm-eb-formplugin"));
            formShowParameter.setCustomParam("pageType", "export");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Opened from the approval page, the chooser receives 0 instead of the current report
            // process id.
            Long currentReportProcessId = 0L;
            if(isNotFromApprovePage){
                currentReportProcessId = getCurrentReportProcessId();
            }
            formShowParameter.setCustomParam("curProcessId", currentReportProcessId);
        } else {
            formShowParameter.setFormId("bgm_reportexport");
            formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("addItems", "true");
        }

        // All process ids are sent alongside the selected ones, so the export page can offer
        // reports beyond the current selection.
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(getAllProcessIds()));
        formShowParameter.setCustomParam("sourceType", "eb_rptscheme");
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("period", this.getPeriodId());
        formShowParameter.setCustomParam("dataType", this.getDataTypeId());
        formShowParameter.setCustomParam("version", this.getVersionId());
        formShowParameter.setCustomParam("orgViewId", this.getOrgViewId());
        // The process type is sent Base64-serialized while the export type is sent as the enum
        // itself. The receiving page must read each one in its matching form.
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT));
        formShowParameter.setCustomParam("processId", this.getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
        formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(selectedReportProcessIdSet));
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_07", "epm-eb-formplugin"));
        }
        // 是否需要显示下载页
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
            formShowParameter.setCustomParam("showDownloadPage", "true");
        }

        Long schemeId = this.getSchemeId();
        Long dataSetId = this.getSchemeBizRange();

        formShowParameter.setCustomParam("schemeId", schemeId);
        formShowParameter.setCustomParam("schemeAssignId", this.getCurrentSchemeAssignId());
        // 添加 数据集属性
        formShowParameter.setCustomParam("dataSetId", dataSetId);

        // Here the filter is passed only for data exports, and only when the report process plugin
        // exists and the filter list is non-empty.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA && this.getReportProcessPlugin() != null) {
            List<Map<String, List<MemberCondition>>> filterWithFilterAndCentralized = this.getReportProcessPlugin()
                    .getFilterWithFilterAndCentralized();
            if (CollectionUtils.isNotEmpty(filterWithFilterAndCentralized)) {
                formShowParameter.setCustomParam("filterInfo",
                        ObjectSerialUtil.toByteSerialized(filterWithFilterAndCentralized));
            }
        }

        // The same callback id is used for both the approval chooser and the export tab, so their
        // close results arrive at one handler.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportExportAddActionId"));
        this.getView().showForm(formShowParameter);
    }
    /**
     * A missing cache entry means empty rows are shown. Any cached value other than exactly "true"
     * hides them.
     */
    private boolean isShowEmptyRow() {
        String isEmptyrowsVisible = this.getPageCache().get("isEmptyrowsVisible");
        if (StringUtils.isEmpty(isEmptyrowsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptyrowsVisible);
    }

    /**
     * Same rule as for rows: no cache entry means show, and only "true" keeps empty columns
     * visible.
     */
    private boolean isShowEmptyCol() {
        String isEmptycolsVisible = this.getPageCache().get("isEmptycolsVisible");
        if (StringUtils.isEmpty(isEmptycolsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptycolsVisible);
    }

    /**
     * Without a scheme condition the org view id is 0. Otherwise it is read through the
     * "orgview.id" property path.
     */
    private Object getOrgViewId() {
        Object scheme = this.getModel().getValue("schemecondition");
        if (scheme == null) {
            return 0L;
        }
        return ((DynamicObject) scheme).getLong("orgview.id");
    }

    private List<Long> getSelectedReportProcessIdSetForExport(ReportExportTypeEnum exportTypeEnum) {
        List<Long> result = new ArrayList<>(16);

        EntryGrid control = (EntryGrid) this.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        // On an empty selection an empty list is returned. The tip is suppressed for approval
        // bills and exports by org, because those callers continue without a selection.
        if (null == selectRows || selectRows.length == 0) {
            if (!isApproveBill() && ReportExportTypeEnum.EXPORT_BY_ORG != exportTypeEnum) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请选择要导出的报表。", "ReportPreparationListPlugin_excel_11", "epm-eb-formplugin"));
            }
            return result;
        }

        boolean isExistUnProcess = false;
        // Rows with no saved report process are skipped and do not stop the export. A single
        // warning covers all of them, and the ids of the saved rows are still returned.
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", selectRow);
            long reportProcessId = entryRowEntity.getLong("process.id");
            if (IDUtils.isEmptyLong(reportProcessId)) {
                isExistUnProcess = true;
            } else {
                result.add(reportProcessId);
            }
        }

        if (isExistUnProcess) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("没有保存的报表不能导出数据", "ReportPreparationListPlugin_03", "epm-eb-formplugin"));
        }

        return result;
    }
    private boolean checkCurrentLeftNodeIsOrg() {
        String focusNodeId = this.getFocusNodeId();
        String currentTab = this.getCurrentTab();

        if (StringUtils.isBlank(focusNodeId) || !StringUtils.equals(currentTab, "orgtab")) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择组织。", "ReportPreparationListPlugin_excel_08", "epm-eb-formplugin"));
            return false;
        }

        return true;
    }
    /**
     * The focus node id is expected as two parts joined by "#", and the id is the second part. For
     * example, "a#123" gives 123. A blank id, "0", a tab other than the org tab, or an id with no
     * "#" all give 0.
     */
    protected long getLeftCurrentEntityId() {
        String focusNodeId = this.getFocusNodeId();
        String currentTab = this.getCurrentTab();

        if (StringUtils.isBlank(focusNodeId) || StringUtils.equals(focusNodeId, "0")
                || !StringUtils.equals(currentTab, "orgtab")) {
            return 0L;
        }

        String[] split = focusNodeId.split("#");
        if (split.length < 2) {
            return 0L;
        }

        return IDUtils.toLong(split[1]);
    }

    private void switchLeftSplitContainer(Boolean showLeftSplit) {
        SplitContainer splitcontainerap = this.getControl("splitcontainerap1");
        // hidePanel takes "hide", so the flag is negated: true shows the left panel. A null
        // argument fails on unboxing.
        splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);

    }

    /**
     * 显示左边树形结构面板，并隐藏报表展示面板
     */
    @Override
    public void switchShowLeftPanel(boolean showLeftTree ){
        this.setItemvisible(showLeftTree, "splitpanelap2", "lefttreepanel", "flexpanelap");
        this.setItemvisible(! showLeftTree, "multrptpanel");
        switchLeftSplitContainer(showLeftTree);
        if (showLeftTree) {//显示列表
            selectRow();
            ISpreadContainer spreadContainer = new SpreadContainer(this.getView(),"report");
            // A workbook with zero sheets replaces whatever report was open, so the report control
            // shows nothing while the list is displayed.
            String spreaddata = "{\"version\": \"14.2.3\",\"sheetCount\": 0,\"customList\": []}";
            spreadContainer.rebuildSpread(spreaddata);
            // Drops the cached spread manager so a later report does not reuse the state of the
            // one just closed.
            this.getPageCache().removeBigObject("spread_mananger_cache_key");
            this.getView().setVisible(false,BgTaskConstant.getInstance().getF7Keys());
            this.getView().setVisible(false,BgTaskConstant.getInstance().getFilterKeys());
            refreshReportList();
            this.setParentPageItemVisible(true);
            // The mutex lock is released only when this page uses mutex locking; the key comes
            // from the page cache entry written when the report was opened.
            if(!this.isNeedMutexLock()) {
                return;
            }
            String mutexKey = (String)this.getPageCache().get("eb_rpt_mutexkey");
            this.getAppCacheMutexRequestService().releaseMutexLock(mutexKey, true);
        }
    }

    /**
     * Restores the grid selection from the serialized set of process ids cached under
     * "totalSelect". Only rows on the loaded page can match. When none match, the entry state is
     * cleared rather than leaving an old selection.
     */
    public void selectRow(){
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        Set<Long> processIds = new HashSet<>(16);
        if(StringUtils.isNotEmpty(totalSelect)){
            processIds =  SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        MyEntryGridControl control = (MyEntryGridControl)getControl("billlist_entity");
        int pageRow = control.getPageRow();
        int pageIndex = 0;
        String currentPageIndex = this.getPageCache().get("currentPageIndex");
        if(StringUtils.isNotEmpty(currentPageIndex)){
            pageIndex = Integer.parseInt(currentPageIndex)-1;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("billlist_entity");
        List<Integer> containIndex = new ArrayList<>(16);
        for(int j=0;j<entryEntity.size();j++){
            DynamicObject dynamicObject = entryEntity.get(j);
            if(dynamicObject!=null){
                long processId = dynamicObject.getLong("process.id");
                if(processIds.contains(processId)){
                    // Grid rows are numbered across pages, so a cached page index of 3 (one-based,
                    // made zero-based above) with 20 rows per page puts the fifth entry (j = 4) at
                    // row 2 * 20 + 4 = 44.
                    containIndex.add(pageIndex*pageRow+j);
                }
            }
        }
        if(containIndex.size()>0){
            int[] rows = new int[containIndex.size()];
            for(int i=0;i<containIndex.size();i++){
                rows[i] = containIndex.get(i);
            }
            // The first matching row also becomes the focused row.
            control.selectRows(rows,rows[0]);
        }else {
            control.clearEntryState();
        }

    }

    private boolean reportPanelIsVisible(){
        return this.getView().getControl("multrptpanel")!=null;
    }

    private void updateReportStatus(){
        String processid=this.getPageCache().get("current_report_id");
        Object isallrpt = this.getPageCache().get("CURRENT_ORG_VIEW");
        // Both the process id and the org view id must be cached. Both are parsed as longs, and
        // nothing is updated while the report is read only.
        if (!StringUtils.isEmpty(processid) && !StringUtils.isEmpty((String)isallrpt)) {
            if (!this.isRptReadonly()) {
                ApproveBillUtil.updateReportStatus(this.getModelId(), Long.parseLong(processid), Long.parseLong((String)isallrpt));
                this.updateReportTabStatus();
            }
        }
    }

    protected void updateReportTabStatus() {
        this.getRptPluginCommonLogic().updateReportTabStatus();
    }

    public void auditRefresh(boolean isAudit) {
        // Auditing with unsaved edits is refused; otherwise the report is just refreshed.
        if (isAudit && isModified()) {
            getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。", "BgTaskExecutePlugin_75", "epm-eb-formplugin"));
        } else {
            clickRefresh();
        }
    }

    /**
     * 检测数据是否修改过
     */
    protected boolean isModified() {
        try {
            List<AdjustSaveDto> adjustRecordCache =
                    AdjustRecordCacheHelper.getAdjustRecordCache(this.getView().getPageId() + "#" + this.getCurrentReportProcessId());
            // Grouped as (plugin present and modified) or pending adjust records, so cached adjust
            // records count as changes even with no process plugin.
            return ((this.getReportProcessPlugin() != null) && this.getReportProcessPlugin().isModified() || CollectionUtils.isNotEmpty(adjustRecordCache));
        } catch (KDBizException e) {
            log.error(e);
            getView().showErrorNotification(e.getMessage());
            return false;
        }
    }

    private Long getVirtualReportProcess(){
        Long reportProcessId = this.getCurrentReportProcessId();
        if(this.getReportProcessPlugin()!=null) {
            IEbSpreadManager spreadManager = this.getReportProcessPlugin().getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(this.getTemplateId(),this.getPeriodId(),this.getVersionId(),this.getDataTypeId(),getSchemeOrgViewId());
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, getApproveBillId(), spreadManager, processQInfo);
        }
        return reportProcessId;
    }

    /**
     * Order matters: a report opened from a hyperlink is never editable, whatever its status. A
     * process id of 0 skips the status lookup and counts as editable.
     */
    private Boolean checkReportProcessStatus() {
        Long reportProcessId = this.getVirtualReportProcess();
        //查看报表不能编辑
        if(isFromHyperLink(this.getCurrentReportProcessId())) {
            return false;
        }
        if(reportProcessId!=0) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId,getApproveBillId());
            if (!StringUtils.equals(approveBillStatus, "B") && !StringUtils.equals(approveBillStatus, "E")) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    //检查审核的数据是否需要驳回或者审核通过不让编辑
    private Boolean checkReportProcessStatusAndApproveEdit() {

        Long reportProcess=  getVirtualReportProcess();
        Long approveBillId = getApproveBillId();
        // With a process id of 0 the report stays editable. An audited bill never is, and a "B"
        // bill is editable only when the reject has to be dealt with.
        if(reportProcess!=0) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcess,approveBillId);
            //审核完成的单据不能编辑
            if (StringUtils.equals(approveBillStatus, ApproveBillStatus.AUDIT.getNumber())){
                return false;
            }
            //驳回中的单据，如果需要驳回编辑，那么不能编辑
            if (StringUtils.equals(approveBillStatus, "B")){
                return ApproveUtils.getInstance().isNeedToDealReject(reportProcess, ApproveOptimization.getInstance().getApproveId(this.getView()));
            }
        }
        return true;
    }

    /**
     * 判断当前报表是否可以保存
     */
    private boolean canSaveReport() {
        // Mutex lock, relation graph entry and the read-only flags veto saving before any approve
        // bill logic runs.
        if("true".equals(getPageCache().get("lockedbymutex")) || isFromRelationGraph() || isReadonly() || isRptReadonly()){
            return false;
        }
        if(!getRptPluginCommonLogic().isApproveBill()) {
            return true;
        }
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        //如果单据状态为空，只有当前登录人的角色是审核的时候，才生成单据，才能改变
        RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getProcessId(), approveBillInfo);
        // With no reject status, the outcome rests entirely on whether the current user is an
        // auditor.
        if(processRejectStatus == null){
            return currentUserIsAuditor();
        }
        boolean approveEditNoLeaf = CommonUtils.approveEditNoLeafCell(this.getModelId());
        // Any one grant is enough: the reject status allows editing, the model allows approval
        // edits on non-leaf cells, or the bill is still in the saved state.
        if(processRejectStatus.getCanEdit() || approveEditNoLeaf || (approveBillInfo!=null &&  ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus()))){
            return true;
        }
        return false;
    }

    //只有当前登录人的角色是审核的时候，才生成单据，才能改变
    private boolean currentUserIsAuditor() {
        return this.getRptPluginCommonLogic().currentUserIsAuditor();
    }

    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    protected void showConfirmWithCancel(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNoCancel,  new ConfirmCallBackListener(callBackId, this));
    }

    private void clearFilterConditionValue(){
        initSearchValue();
    }
    private void searchTree(String text, String treeName, Map<String, TreeNode> treeNodesMap) {
        TreeView treeView = (TreeView)this.getControl(treeName);
        TreeNode root = this.getTreeNode(treeName);
        Map<Long, Member> memberMap = buildOrgMemberMap();
        if (root != null) {
            List<TreeNode> hitNode = new ArrayList<TreeNode>(16);
            root.getTreeNodeListByText(hitNode, text, 999);
            SearchResult result = null;
            // Long-number substring search runs only when the text search found nothing, so a name
            // hit always wins over a number hit.
            if(CollectionUtils.isEmpty(hitNode)){
                searchTreeByNumber(root, hitNode,text);
            }
            if(hitNode.size() > 0) {
                result = new SearchResult(hitNode);
                // Only the first hit is focused. The whole result is cached under the tree name
                // plus "search_result" so later searches can step through it, and it is reset to
                // null when nothing was found.
                TreeNode next = result.next(1);
                if(StringUtils.equals("templatecatalogtree", treeName)){
                    cacheTemplateEntityId(next.getId());
                }
                expandSearchTreeNode(treeView, root, treeName, next, treeNodesMap, memberMap);
                focusLeftTreeNode(treeView, next);
                searchRenderReportList();
                // Export and batch import are enabled and shown only on the org tab.
                this.getView().setEnable(Boolean.valueOf(getCurrentTab().equals("orgtab")), new String[]{"btn_export_data", "btn_batch_import_data"});
                this.getView().setVisible(getCurrentTab().equals("orgtab"), new String[]{"btn_export_data", "btn_batch_import_data"});
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未找到相关节点，请重新输入名称后重新搜索。", "TemplateUserPermPlugin_5", "epm-eb-formplugin"));
            }
            this.getPageCache().put(treeName+"search_result", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }

    /**
     * Depth-first and includes the node passed in, so hits keep tree order.
     */
    private void searchTreeByNumber(TreeNode root, List<TreeNode> hitNode,String text){
        if(StringUtils.isNotBlank(root.getLongNumber())&&root.getLongNumber().contains(text)){
            hitNode.add(root);
        }
        List<TreeNode> children = root.getChildren();
        if(CollectionUtils.isNotEmpty(children)){
            for(TreeNode child : children){
                searchTreeByNumber(child, hitNode,text);
            }
        }
    }

    /**
     * Walks from the hit up to the top, expanding each ancestor. Recursion stops at a node with an
     * empty parent id. The root is expanded only on the first call, because recursive calls pass
     * null.
     */
    private void expandSearchTreeNode(TreeView treeView, TreeNode rootNode, String treeName, TreeNode node, Map<String, TreeNode> treeNodesMap, Map<Long, Member> memberMap) {
        if (node != null && treeView != null && !StringUtils.isEmpty(node.getParentid()) && treeNodesMap != null) {
            if (rootNode != null) {
                treeView.expand(rootNode.getId());
            }
            Object data = node.getData();
            Object cacheKey = node.getParentid();
            // Org tree nodes are keyed as "data#parentId" in the node map, so the node data must
            // not be null here.
            if ("orgtree".equals(treeName)) {
                cacheKey = data.toString() + "#" + cacheKey;
            }
            treeView.expand(node.getId());
            TreeNode parentNode = treeNodesMap.get(cacheKey);
            if (parentNode != null) {
                treeView.expand(parentNode.getId());
                this.expandSearchTreeNode(treeView, (TreeNode)null, treeName, parentNode, treeNodesMap, memberMap);
            } else {
                if (!"orgtree".equals(treeName)) {
                    return;
                }

                String nodeId = node.getId();
                if (StringUtils.isBlank(nodeId)) {
                    return;
                }

                // Org node ids have the form "prefix#memberId". If the parent is not in the map,
                // the org parent member is resolved and looked up under the same prefix.
                String[] split = nodeId.split("#");
                if (split.length < 2) {
                    return;
                }

                Member member = (Member)memberMap.get(IDUtils.toLong(split[1]));
                Member orgParentMember = this.getOrgParentMember(member, memberMap);
                if (orgParentMember != null) {
                    parentNode = (TreeNode)treeNodesMap.get(split[0] + "#" + orgParentMember.getId());
                    if (parentNode != null) {
                        treeView.expand(parentNode.getId());
                        this.expandSearchTreeNode(treeView, (TreeNode)null, treeName, parentNode, treeNodesMap, memberMap);
                    }
                }
            }

        }
    }

    private void deleteEntryData() {
        MyEntryGridControl entryGridControl = (MyEntryGridControl)this.getControl("billlist_entity");
        entryGridControl.deleteEntryData();
    }

    /**
     * Always reloads from page one. An empty result still resets the paging info so the grid shows
     * zero rows.
     */
    private void renderList(boolean userSmallCache) {
        this.deleteEntryData();
        MyEntryGridControl entryGridControl = (MyEntryGridControl)this.getControl("billlist_entity");
        int currentPageIndex = 1;
        entryGridControl.getEntryState().setCurrentPageIndex(currentPageIndex);
        int pageRow = entryGridControl.getPageRow();
        List<Long> reportProcessIdList = this.initReportProcessList(1, pageRow, userSmallCache);
        int rowCount = this.getReportPreparationListLocalSmall().getTotalRowCount();
        int pageSize = reportProcessIdList.size();
        if (pageSize == 0) {
            entryGridControl.setEntryPageInfo(pageRow, 0, 0);
            this.getView().updateView("billlist_entity");
        } else {
            Set<Long> ids = new HashSet(reportProcessIdList);
            List<DynamicObject> reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(ids);
            this.getModel().beginInit();
            // Paging is first reset inside an init block, then set to the real total row count
            // once the rows are rendered.
            entryGridControl.setEntryPageInfo(pageRow, 0, 0);
            this.getModel().endInit();
            IDataModel model = this.getModel();
            model.beginInit();
            Map<String, Set<Integer>> map = new HashMap(16);
            int i = 0;
            entryGridControl.renderEntryByPage(reportProcessDynamicList);
            for (DynamicObject processObj : reportProcessDynamicList) {
                String statusStr = processObj.getString("status");
                // The fresh default set is stored only on first use; afterwards the stored set is
                // non-empty and is reused. Row indexes are page-relative and follow render order.
                Set<Integer> statusSet = map.getOrDefault(statusStr, new HashSet(16));
                if (statusSet.isEmpty()) {
                    map.put(statusStr, statusSet);
                }

                statusSet.add(i);
                ++i;
            }

            entryGridControl.setEntryPageInfo(pageRow, rowCount, 0);
            this.getModel().endInit();
            this.getModel().updateCache();
            this.setStateColor(map);
            this.getView().updateView("billlist_entity");
            // The first row is selected after each render.
            entryGridControl.selectRow(0);
        }
    }

    private void setStateColor(Map<String, Set<Integer>> map) {
        if (map != null && !map.isEmpty()) {
            Set<Map.Entry<String, Set<Integer>>> entries = map.entrySet();
            List<CellStyle> styleList = new ArrayList(16);

            for (Map.Entry<String, Set<Integer>> set : entries) {
                String key = set.getKey();
                // A one-element array so the lambda below can read the chosen colour.
                String[] colors = new String[]{""};
                // Unprepared and incomplete share COLOR[0], completed uses COLOR[1], and every
                // other status uses COLOR[2].
                if (!BgTaskStateEnum.UNPREPARED.getNumber().equals(key) && !BgTaskStateEnum.INCOMPLETE.getNumber().equals(key)) {
                    if (BgTaskStateEnum.COMPLETED.getNumber().equals(key)) {
                        colors[0] = BgConstant.COLOR[1];
                    } else {
                        colors[0] = BgConstant.COLOR[2];
                    }
                } else {
                    colors[0] = BgConstant.COLOR[0];
                }

                set.getValue().forEach(it -> {
                    CellStyle style = new CellStyle();
                    style.setFieldKey("status");
                    style.setRow(it);
                    style.setForeColor(colors[0]);
                    styleList.add(style);
                });
            }

            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billlist_entity");
            entryGrid.setCellStyle(styleList);
        }
    }

    private Map<Long, Integer> orgIdSeqOfDeep=null;
    private Map<String, Integer> orgNumberSeqOfDeep=null;
    private IFormView formView;
    private IDataModel dataModel;
    private IPageCache pageCache;
    protected ReportPreparationListLocal reportPreparationListLocal;

    /**
     * Lazily built; both maps are filled together on the first call.
     */
    public Map<Long, Integer> getOrgSeqOfDeep(){
        if(orgIdSeqOfDeep!=null){
            return orgIdSeqOfDeep;
        }
        buildOrgSeqOfDeep();
        return orgIdSeqOfDeep;
    }

    private Map<String, Integer> getOrgNumberSeqOfDeep(){
        if(orgNumberSeqOfDeep!=null){
            return orgNumberSeqOfDeep;
        }
        buildOrgSeqOfDeep();
        return orgNumberSeqOfDeep;
    }

    private void buildOrgSeqOfDeep(){
        orgIdSeqOfDeep = new HashMap<>(16);
        orgNumberSeqOfDeep = new HashMap<>(16);
        IModelCacheHelper modelCache = getModelCacheHelper();
        // Without a model cache both maps stay empty but non-null, so they are not rebuilt on
        // later calls.
        if (modelCache==null){
            return;
        }
        List<Member> memberSort = modelCache.getMemberSort(SysDimensionEnum.Entity.getNumber(), (Long)getOrgViewId(), SysDimensionEnum.Entity.getNumber(), kd.epm.eb.common.enums.RangeEnum.ALL_EXCLUDE.getIndex());
        if(CollectionUtils.isNotEmpty(memberSort)){
            for (int i=0;i<memberSort.size();i++) {
                Member member=memberSort.get(i);
                // The value is the member's position in the sorted entity list, from 0. A repeated
                // number keeps the last position.
                orgIdSeqOfDeep.put(member.getId(),i);
                orgNumberSeqOfDeep.put(member.getNumber(), i);
            }
        }
    }


    /** Map the template id of each report process to the template number */
    private Map<Long, String> buildTemplateIdNumberMap(Set<Long> reportProcessIds) {

        Map<Long, String> templateIdNumberMap = new HashMap<>(16);
        // A null or empty id set returns an empty map without touching the grid.
        if (CollectionUtils.isEmpty(reportProcessIds)) {
            return templateIdNumberMap;
        }
        // The cast holds only because onGetControl has replaced billlist_entity with a
        // MyEntryGridControl.
        MyEntryGridControl entryGridControl = (MyEntryGridControl) this.getControl("billlist_entity");
        List<DynamicObject> reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(reportProcessIds);
        for (DynamicObject value : reportProcessDynamicList) {
            //获取模板，没有机构维度，多个机构返回一份
            templateIdNumberMap.put(value.getLong("template.id"), value.getString("template.number"));
        }
        return templateIdNumberMap;
    }

    /**
     * 查找树所有子节点，递归查找
     */
    private void getAllChildren(TreeNode rootNode, List<TreeNode> allChildren){
        if(rootNode == null || CollectionUtils.isEmpty(rootNode.getChildren())){
            return;
        }
        // Each level's children are added before any grandchildren are visited. For root→{A,B}
        // with A→{A1}, the list is A, B, A1.
        List<TreeNode> children = rootNode.getChildren();
        allChildren.addAll(children);
        for (TreeNode child : children){
            getAllChildren(child,allChildren);
        }
    }

    /**
     * 搜索
     */
    private void searchNext(int i,String treeName) {
        //判断缓存中tree是否存在
        this.rebuildOrgTreeCache();
        // The tree caches are rebuilt before the node maps are read, so the search works on
        // current data.
        this.rebuildTemplateTreeNodeCache();
        this.rebuildTemplateCataLogTreeNodeCache();
        IPageCache pageCache = this.getPageCache();
        Map<Long, Member> memberMap = this.buildOrgMemberMap(); //所有机构成员信息

        Tab lefttab = this.getControl("lefttab");
        String tabKey = lefttab.getCurrentTab();
        Map<String, TreeNode> treeNodesMap = new HashMap<>(16);

        // With no tree name given, the tree is chosen from the current left tab. A given name
        // always uses the catalog tree's node map. An empty node map ends the search silently.
        if (StringUtils.isEmpty(treeName)) {
            if ("orgtab".equals(tabKey)) {
                treeNodesMap = this.getOrgTreeNodesCacheMap();
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }
                treeName = "orgtree";
            } else if ("templatetab".equals(tabKey)) {
                treeNodesMap = this.getTemplateTreeNodesCacheMap();
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }
                treeName = "templatetree";
            }
        } else {
            treeNodesMap = this.getTemplateCataLogTreeNodeCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                return;
            }
        }

        // Each tree keeps its own search result, under the tree name followed by "search_result".
        String searchResultCache = pageCache.get(treeName + "search_result");
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(i);
            TreeView tree = (TreeView) this.getControl(treeName);
            if (next == null) {
                // A positive step moves forward, so a null result means the end was reached. Any
                // other step means the start was reached.
                if (i > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的是最后一行内容。", "TemplateUserPermPlugin_6", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的是第一行内容。", "TemplateUserPermPlugin_7", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                TreeNode root = this.getTreeNode(treeName);
                if (root != null) {
                    expandSearchTreeNode(tree, root, treeName, next, treeNodesMap, memberMap);
                    this.focusLeftTreeNode(tree, next);
                }
                // Only the catalog tree caches the id of the found node as the template entity id.
                if (StringUtils.equals("templatecatalogtree", treeName)) {
                    this.cacheTemplateEntityId(next.getId());
                }
                searchRenderReportList();
                // The result is stored again after next(i) so its state after this step is used by
                // the following click.
                pageCache.put(treeName + "search_result", ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            // No cached result means no search has been run on this tree yet.
            this.getView().showTipNotification(ResManager.loadKDString("请搜索需要的内容。", "TemplateUserPermPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void showModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        // The "modelclick" key identifies this picker when the close callback is handled.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        //eb.getQFilters() 获取官方基础资料的默认过滤
        List<QFilter> qFilterList =((BasedataEdit)getControl("model")).getQFilters();
        // The control may return no default filters, so an empty list is passed instead of null.
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        this.addSpecialParam(listShowParameter);
        // The picker opens with the current model already selected.
        listShowParameter.setSelectedRow(getModelId());
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, (String)null));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 刷新报表列表
     */
    private void refreshReportList() {
        // The cache id and the cross-page selection are cleared before reloading, so ids from the
        // previous list are not carried into the new one.
        this.clearCacheId();
        this.clearSelectCache();
        this.initPageData(false, false);
    }

    /**
     * 清除totalSelect缓存数据
     */
    private void clearSelectCache() {
        // The cache is emptied by writing an empty string, not by removing the key. Both readers
        // check isNotEmpty before deserializing.
        this.getPageCache().put("totalSelect", "");
    }

    /**
     * 获取当前分类的Tab页签 orgtab 或 templatetab
     *
     * @return orgtab / templatetab
     */
    private String getCurrentTab() {
        // A tab stored in the page cache takes precedence over the tab control's current state.
        String currentTab = this.getPageCache().get("currentTab");
        if (StringUtils.isNotBlank(currentTab)) {
            return currentTab;
        }
        Tab lefttab = (Tab) this.getControl("lefttab"); //页签 对象Tab 或 Panel
        return lefttab.getCurrentTab();
    }

    /**
     * 获取分类树上某个聚焦节点的id
     */
    private String getFocusNodeId() {
        String result = "";
        String currentTab = this.getCurrentTab();
        if ("orgtab".equals(currentTab)) {
            TreeView orgTree = (TreeView) this.getControl("orgtree");
            Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
            // The focus node from the tree state is preferred. If there is none, the per-tree
            // cached focus id is used instead ("orgtreeleftTreeFocusId" or
            // "templatetreeleftTreeFocusId").
            if (focusNode != null && focusNode.size() != 0) {
                result = focusNode.get("id").toString();
            } else {
                result = "";
            }
            if (StringUtils.isBlank(result)) {
                log.info("getFocusNodeId:result.length:" + result.length());
                // 获取缓存中的聚焦值
                String leftTreeFocusId = this.getPageCache().get("orgtreeleftTreeFocusId");
                if (StringUtils.isNotBlank(leftTreeFocusId)) {
                    result = leftTreeFocusId;
                }
            }
        } else if ("templatetab".equals(currentTab)) {
            TreeView templateTree = (TreeView) this.getControl("templatetree");
            Map<String, Object> focusNode = templateTree.getTreeState().getFocusNode();
            if (focusNode != null && focusNode.size() != 0) {
                result = focusNode.get("id").toString();
            } else {
                result = "";
            }
            if (StringUtils.isBlank(result)) {
                log.info("getFocusNodeId:result.length:" + result.length());
                // 获取缓存中的聚焦值
                String leftTreeFocusId = this.getPageCache().get("templatetreeleftTreeFocusId");
                if (StringUtils.isNotBlank(leftTreeFocusId)) {
                    result = leftTreeFocusId;
                }
            }
        }
        // The result is an empty string when neither the tree state nor the cache has a focus id,
        // or when the tab is neither orgtab nor templatetab.
        log.info("leftFocusNodeId:" + result);
        return result;
    }


    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(
                new String[]{"modelswitch", "btn_export_data", "treepanelswitchrpt", "btn_refresh",
                        "btn_batchcommit", "btn_batchopen", "searchbefore", "searchnext", "tsearchbefore", "tsearchnext", "searchbefore1",
                        "searchnext1", "designer_float", "designer_switchlist", "btn_orgcommit_cancel", "btn_orgcommit_ok"
                });
        this.addItemClickListeners(new String[]{"toolbarap", "toolbaraprpt", "btn_export_data", "floatmenuap", "btn_exportvc"});
        this.addF7SelectListener(this, //F7选择事件
                new String[]{"year", "datatype", "version", "schemecondition", "schemeassign"});
        this.addAfterF7SelectListener(this, //F7选择事件,选择完成后
                new String[]{"year", "datatype", "version", "schemecondition", "schemeassign"});
        // The task F7 keys get only the after-select listener here. Their before-select listener
        // is bound per control further down.
        this.addAfterF7SelectListener(this, BgTaskConstant.getInstance().getF7Keys());
        this.addClickListeners(new String[]{"showhidedetail", "btn_pagedim_float"});
        this.addClickListeners(new String[]{"btn_exportvc"});

        Tab lefttab = (Tab) this.getControl("lefttab"); //页签 对象Tab 或 Panel
        lefttab.addTabSelectListener(this);
        //批量审批切换事件
        Label label = (Label) getView().getControl("orgcommit");
        label.addClickListener(this);
        Label orgBatchCommitLabel = (Label) getView().getControl("orgbatchcommit");
        orgBatchCommitLabel.addClickListener(this);


        TreeView templateTreeView = (TreeView) this.getControl("templatetree"); //获取对象树
        TreeView orgTreeView = (TreeView) this.getControl("orgtree");
        TreeView catalogView = (TreeView) this.getControl("templatecatalogtree");
        templateTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeCheckListener(this);
        catalogView.addTreeNodeClickListener(this);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        Search templateSearch = this.getControl("tsearchap");
        // The extra search boxes may be absent from the form, so each one is checked before
        // binding.
        if (templateSearch != null) {
            templateSearch.addEnterListener(this);
        }
        Search temSearch = this.getControl("searchap1");
        if (temSearch != null) {
            temSearch.addEnterListener(this);
        }
        // 绑定报表切换事件
        Tab reporttab = this.getControl("reporttab");
        if (reporttab != null) {
            // Report tab switches are routed to the same tabSelected handler as the left tab.
            reporttab.addTabSelectListener(this::tabSelected);
        }
        // 绑定基础资料加载前事件
        for (String key : BgTaskConstant.getInstance().getF7Keys()) {
            // Keys in the task F7 list that do not exist on this form return null and are skipped.
            BasedataEdit basedataEdit_eb = (BasedataEdit) this.getView().getControl(key);
            if (basedataEdit_eb != null) {
                basedataEdit_eb.addBeforeF7SelectListener(this);
            }
        }
        this.addClickListeners(BgTaskConstant.getInstance().getFilterKeys());
    }


    @Override
    public void initialize() {
        super.initialize();
        // The processor is rebuilt from the report type cached in the page, because the plugin
        // instance does not keep it between requests.
        this.initReportPlugin((String) this.getPageCache().get("current_rpt_type"));
        // Registering the grid key as a custom control causes onGetControl to be raised for it.
        // That is where the grid is replaced by MyEntryGridControl.
        this.getView().addCustomControls(new String[]{"billlist_entity"});
        //新单据列表过滤条件界面-过滤条件设置
        FilterContainer fc = this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId("eb_reportprocess");
            fc.addFilterContainerInitListener(this);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
            boolean isApproveBill = this.isApproveBill();
            if (isApproveBill) {
                fc.setTitle(new LocaleString(ResManager.loadKDString("预算审核", "ApproveBillEditPlugin_001", "epm-eb-formplugin", new Object[0])));
            }
        }
        // getClass() records the runtime class, so a subclass stores its own name rather than this
        // one.
        this.getPageCache().put("thisPluginNameKey", this.getClass().getName());
    }

    @Override
    public void initReportPlugin(String reporttype) {
        // The constant is on the left of equals, so a null report type simply matches neither
        // branch. In that case abstractReportPlugin is left unchanged.
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) { //==EBFIX
            if(BudgetFormHelper.isBudgetForm(this.getView())){
                this.abstractReportPlugin = new BudgetFormFixReportProcess(this);
            }else{
                this.abstractReportPlugin = new FixReportProcess(this);
            }
        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) { //==DYNAMIC
            if(BudgetFormHelper.isBudgetForm(this.getView())){
                this.abstractReportPlugin = new BudgetFormDynamicReportProcess(this);
            }else{
                this.abstractReportPlugin = new DynamicReportProcess(this);
            }
        }

        if (this.abstractReportPlugin != null) {
            // The view is set on the processor before its initialize is called. The ids and the
            // process type are set after it.
            this.abstractReportPlugin.setView(this.getView());
            abstractReportPlugin.initialize();
            this.abstractReportPlugin.setProcessId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
            this.abstractReportPlugin.setTaskProcessId(IDUtils.toLong(this.getPageCache().get("current_processid")));
            this.abstractReportPlugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());
            //关系图携带过来的数据
            Object pointMap = this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
            // The relation graph data arrives as a JSON string and is read back into a Map.
            // Without it, the processor gets no point map.
            if (pointMap != null)
                this.abstractReportPlugin.setRelationGraphPointMemberMap(SerializationUtils.fromJsonString((String) pointMap,Map.class));
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (StringUtils.equals(key, "billlist_entity")) { //自定义billlist控件
            MyEntryGridControl entryGrid = new MyEntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            entryGrid.addHyperClickListener(this);  //超级链接
            entryGrid.setSplitPage(true);           //分页
            entryGrid.setCacheId(getFilterListCacheId());
            entryGrid.setSchemeObj(getSchemeObj());
            entryGrid.addDataBindListener(this);    //数据绑定监听
            // Selections are kept across pages in the "totalSelect" cache. The ids of the rows
            // previously selected on this page are removed first, then the ids of the rows now
            // selected are added. A row selected both before and after is therefore removed and
            // then added back, so it stays selected. Reversing the two calls would drop it.
            entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
                @Override
                public void selectRowsChange(SelectRowsEvent evt) {
                    List<Integer> newRows = evt.getNewRows(); //当前页分录选中的行
                    List<Integer> oldRows = evt.getOldRows(); //当前页分录原来选中的行
                    clearOldSelectIds(oldRows);
                    cacheSelectIds(newRows);
                }
            });
            // The event may carry no control, so the designed grid is then looked up in the form
            // tree by key.
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                oldGrid = this.findControl(key);
            }
            // The columns and page size of the designed grid are copied so the replacement shows
            // the same columns and paging.
            if (oldGrid instanceof EntryGrid) {  //如果原来entrygrid存在，把item拷贝到自定义的entrygrid中
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
                entryGrid.setPageRow(((EntryGrid) oldGrid).getPageRow());
            }
            e.setControl(entryGrid);
        } else if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name") || e.getKey().startsWith("cellf7")) {

            this.getReportProcessPlugin().onGetControl(e);
        }

    }



    /**
     * 从totalSelect去除需要去掉的id
     * @param oldRows 总分录中原来选择的行
     */
    private void clearOldSelectIds(List<Integer> oldRows){
        // An empty value is how clearSelectCache marks "no selection", so there is nothing to
        // remove. Only a non-empty value is deserialized.
        String totalSelect = (String) this.getView().getPageCache().get("totalSelect");
        if(StringUtils.isNotEmpty(totalSelect)){
            Set<Long> totalIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
            Set<Long> needRemoveIds = new HashSet<>(oldRows.size());
            for (Integer row : oldRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", row);
                if(entryRowEntity!=null){
                    // Only rows that still resolve to an entry are used, and they are identified
                    // by their process id, not by their row index.
                    needRemoveIds.add(entryRowEntity.getLong("process.id"));
                }
            }
            totalIds.removeAll(needRemoveIds);
            this.getView().getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(totalIds));
        }
    }

    /**
     * 把当前页选中的id追加到总选中里面
     * @param rows 分录当前页选中的行
     */
    private void cacheSelectIds(List<Integer> rows){
        // Duplicate process ids collapse in the set, so selecting the same row again has no effect
        // on the total.
        Set<Long> ids = new HashSet<>(rows.size());
        for (Integer row : rows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", row);
            if(entryRowEntity!=null){
                ids.add(entryRowEntity.getLong("process.id"));
            }
        }
        String totalSelect = (String) this.getView().getPageCache().get("totalSelect");
        Set<Long> totalIds = new HashSet<>(16);
        if(StringUtils.isNotEmpty(totalSelect)){
            totalIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        totalIds.addAll(ids);
        this.getView().getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(totalIds));
    }

    /**
     * 递归查找控件
     */
    private Control findControl(String key) {
        FormRoot root = (FormRoot) this.getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * 查找子控件
     */
    private Control findControl(String key, List<Control> items) {
        // The search goes depth first through nested containers. The first control with a matching
        // key wins, and null is returned if none matches.
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		// 获取参数列表
		Object modeIdObj = customParams.get("model");
		Object schemeId = customParams.get("source");
		Object billProcessIdObj = customParams.get("BILL_PROCESSID");
		Object billOrgIdObj = customParams.get("BILL_ORGID");
		Object status = customParams.get("status"); //系统预算状态
		if(status != null){
			// Kept only when passed, as text.
			getPageCache().put("status", String.valueOf(status));
		}

		// Year, version and data type are locked on every entry path.
		this.getView().setEnable(false, "year","version","datatype");
		this.getView().setVisible(false, "eb_dimcontentpanel","predictpanel","versionconstrastpanel", "adjustrecordpanel");
		// Stored as text, like all page cache values.
		getPageCache().put("isExamineVisible", "false");

		boolean isApproveBill = isApproveBill();
		boolean isCentralBill = isCentralBill();
		boolean isBudgetForm = BudgetFormHelper.isBudgetForm(this.getView());
		// 如果是审批的时候的跳转
        if (isApproveBill) {
            // All four parameters are required. Returning here skips initPageData and all of the
            // visibility setup below.
            if (modeIdObj == null || billProcessIdObj == null || billOrgIdObj == null || schemeId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("审批单据参数不正确。", "ReportPreparationListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            } else {
            	// Only the value "1" counts as an in-bill approval. Any other value is treated as
            	// entry from an approval message, which locks the filters and hides the toolbar.
            	if ("1".equals(getApproveBill())){
					cacheEnterPageFrom(EnterPageFromEnum.APPROVE);
				}else{
            		cacheEnterPageFrom(EnterPageFromEnum.MSGAPPROVE);
					// 审批消息跳转过来的报表编制页面，锁定筛选条件并隐藏工具栏
					this.getView().setEnable(false, "year","version","datatype","schemecondition", "schemeassign");
					this.getView().setVisible(false, "toolbarap","templatetab");
				}

				this.getView().setVisible(false, "modelswitch","btn_batchcommit", "btn_batchopen","flexpanelap_all11");

				// 将参数中的modelid放到pagecache里
				this.getPageCache().put("modelid", modeIdObj.toString());
                // The model id is cached first, so getModelId returns the passed model rather than
                // looking up the user's last selection.
                this.getPageCache().put("source", schemeId.toString());
                this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
                this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());
				initModel();
                // 根据model id、过程id、组织id确定方案年度版本
                initSearchValueFromApprove();

				// 审批单据上 当前操作节点缓存起来
				String curAuditNodeName = getCurAuditNodeName();
				if (kd.bos.util.StringUtils.isNotEmpty(curAuditNodeName)) {
					this.getPageCache().put("curAuditNodeName", curAuditNodeName);
				}

				// 数据整理添加报表跳转到此界面
				if ("excel".equals(customParams.get("sourceFrom"))) {

					// The source is cached before the simulated click is raised.
					this.getPageCache().put("sourceFrom","excel");
					// 审批流跳转到专项整改
					itemClick(new ItemClickEvent(this,"examinereport_inlist", ""));
				}
            }
        } else if (isFromRelationGraph()) {
        	// 任务关系图传参的逻辑与审批的一样
			this.getView().setEnable(false, "year","version","datatype","schemecondition", "schemeassign");
			this.getView().setVisible(false, "toolbarap","templatetab");

			this.getView().setVisible(false, "modelswitch","btn_batchcommit", "btn_batchopen","flexpanelap_all11");

			// 将参数中的modelid放到pagecache里
			this.getPageCache().put("modelid", modeIdObj.toString());

			this.getPageCache().put("source", schemeId.toString());

			this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
			this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());
			initModel();

			// 根据model id、过程id、组织id确定方案年度版本
			initSearchValueFromApprove();

			// 缓存方案ID
			this.getPageCache().put("current_taskp", String.valueOf(getSchemeId()));
			// The scheme id is cached before the reports are batch-opened.
			getRptPluginCommonLogic().batchOpenReports(new ArrayList<>(getRptProcessIdListFromApprove()),getOrgViewId());
		} else if (isFromExamineCheckReport()) {
			// 专项整改从报表审核界面进入编制界面 不再加载报表,不再全屏展示报表

		} else {
        	// The budget form path caches the model, scheme and process from the parameters, but
        	// not the org.
        	if(isBudgetForm) {
				//预算提报列表界面传参的逻辑与审批的一样

				// 将参数中的modelid放到pagecache里
				this.getPageCache().put("modelid", modeIdObj.toString());

				this.getPageCache().put("source", schemeId.toString());

				this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());

				initModel();

				// 根据model id、过程id、组织id确定方案年度版本
				initSearchValueFromApprove();

				getRptPluginCommonLogic().batchOpenReports(new ArrayList<>(getRptProcessIdListFromApprove()),getOrgViewId());
			}else {

				// 归类页面的显示做一部分调整
				this.getView().setVisible(true, "modelswitch","btn_batchcommit", "btn_batchopen","flexpanelap_all11");

				cacheEnterPageFrom(EnterPageFromEnum.NORMAL);
				// 非审批，初始化模型
				initModel();
				// 初始化FORM字段
				initSearchValue();
			}
		}

		// 初始化界面内容数据
		initPageData(true,true);

		// The bill status label is shown only inside an approve bill process.
		if (getRptPluginCommonLogic().isInProcessApproveBill()) {
			this.updateApproveBillStatusLabel();
		}
		// setVisible
		setVisible();

		boolean fromAuditPage = isFromAuditPage();
		// 审批流控制界面有一些变化
		if (isApproveBill) {
			IFormView iFormView = this.getView().getParentView();
			// Without a parent view, the method ends here. The approve, reject, recalc and other
			// button settings below are then left unchanged.
			if (iFormView == null) {
				return;
			}
			String isShowList = iFormView.getPageCache().get("isShowList");
			if (StringUtils.isNotEmpty(isShowList) && !isCentralBill) {
				setCollapsible("splitcontainerap1", "splitpanelap2", true);
				// 不显示返回明细按钮
				this.getView().setVisible(false, "btn_tolist");
			} else {
				Boolean showReport = (Boolean) this.getView().getFormShowParameter().getCustomParam("showReport");
				// False collapses the left list so the report fills the page. True opens all
				// reports.
				if (!showReport) {
					// 左侧数据不展示,右侧报表撑满
					switchLeftSplitContainer(false);
				} else {
					// 如果是全屏打开报表的，要向左分栏伸展
					openAllRpt();
				}

				// 集中审批，非打开全部，显示返回明细按钮
				boolean visible = !isCentralBill || (CentralOptimization.getInstance().isFromCentralList(this.getView()) &&
						!CentralOptimization.getInstance().isCentralOpenAll(this.getView()));
				this.getView().setVisible(visible, "btn_tolist");
			}

			// 将上下分割栏设置成可收缩
			setCollapsible("splitcontainerap", "splitpanelap", true);

			// 工作流跳转且不存在扩展类时，隐藏“退出”按钮
			if (fromAuditPage && !ApproveUtils.getInstance().isExtClassExist()) {
				this.getView().setVisible(false, "exit");
			}
		} else {
			this.getView().setVisible(false, "btn_tolist");
		}

		// 获取审批单据状态
		String billStatus = BgTaskExecuteHelper.getBillStatus(0L, getApproveBillId());

		// 读取预算提报单据节点是否启用提报退回意见
		boolean rejectOpinion = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG007);

		// Approve, reject and workflow buttons stay hidden unless the page came from the audit
		// page and the bill is not rejected.
		if (!fromAuditPage || ApproveBillStatus.REJECT.getNumber().equals(billStatus)) {
			this.getView().setVisible(false, "btn_approve", "btn_reject", "btn_rejectonreport");
			this.getView().setVisible(false, ApproveOptimization.getInstance().getWFRefBtnKeys());
		} else {
			// 读取系统参数, 预算单据是否启用审批征求意见功能项
			boolean visible = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG008);
			this.getView().setVisible(visible, "btn_approve");

			// 读取预算提报单据节点是否启用提报退回报表
			boolean rejectOnReport = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG034);

			boolean fromHasDealPage = isFromHasDealPage();
			// 提报退回仅在填报状态下展示
			boolean isSubmit = ApproveBillStatus.SUBMIT.getNumber().equals(billStatus) && !fromHasDealPage;

			// Reject actions apply only to a bill in SUBMIT status that was not opened from the
			// handled list.
			this.getView().setVisible(isSubmit && (rejectOnReport || rejectOpinion), "btn_reject");
			// The reject button can be shown but disabled. It is visible when either BG034 or
			// BG007 is on, but enabled only when BG007 is on.
			this.getView().setEnable(isSubmit && rejectOpinion, "btn_reject");
			// Rejecting on a report is also kept off for centralized bills, even when BG034 is on.
			this.getView().setVisible(isSubmit && rejectOnReport && !isCentralBill, "btn_rejectonreport");


			// 处理多级审批流按钮
			ApproveOptimization.getInstance().setWfRefBtnVisible(this.getView().getParentView(), this.getView());
		}

		// The opinion button appears only on approval bills. Import, template export and auditor
		// fields appear only elsewhere.
		this.getView().setVisible(isApproveBill, "btn_approveopinion");
		//如果不是审批界面，批量填报、下载模板按钮显示出来。
		this.getView().setVisible(!isApproveBill, "btn_import_data","btn_export_template","audittype","auditor");

		//控制填报区域“提报退回意见”、“已修改提报退回”是否可见
		this.getView().setVisible(rejectOpinion, "rejectopinion", "rejecthasmodify");
		//非预算提报单才显示这些面板
		setItemvisible(!isBudgetForm,"flexpanelap16", "flexpanelap62");

		//重算按钮控制
		boolean reCalcVisible = !isApproveBill && !isCentralBill && CommonUtils.btnReCalcVisible(getModelId());
		this.getView().setVisible(reCalcVisible,"btn_recalc");

		//控制不同环境，长短名称、顺序编码、和业务编码在填报界面展示
		ReportHelper.setLongNameNumDisVisible(getModelId(),getView());

	}

	/**
	 * 获取默认的方案分配过滤条件：依次取默认分配记录、上次选择的数据、最新的方案分配
	 *
	 * @return ReportPreparationSchemeAssignFilter
	 */
	private ReportPreparationSchemeAssignFilter getDefaultSchemeAssignFilter() {

		// query all records of result set
		DynamicObjectCollection schemeAssignRecord = getSchemeAssignRecord();

		// An empty assignment result returns null before the default record, the last selection or
		// the newest assignment is consulted.
		if (CollectionUtils.isEmpty(schemeAssignRecord)) {
			return null;
		}

		// Priority order: the default assignment record, then the user's last selection, then the
		// newest assignment.
		DynamicObject schemeAssignObj = getDefaultSchemeAssignRecord();

		if (schemeAssignObj != null) {
			return new ReportPreparationSchemeAssignFilter(schemeAssignObj.getLong("id"), schemeAssignObj.getLong("scheme"), schemeAssignObj.getLong("year"), schemeAssignObj.getLong("datatype"), schemeAssignObj.getLong("version"));
		} else {
			//上次选择的数据
			Map<String, Long> userSelect = UserSelectUtils.getWholeUserSelectByBusinessModelId(this.getView(), getModelId(),  Map.class);
			//尝试上次选择的模板、年、版本
			if(userSelect!=null && userSelect.get("schemeassign")!=null)
			{
				// The scheme id comes from the user's "schemecondition" entry. Only "schemeassign"
				// is checked, so the year, data type or version may be null.
				return new ReportPreparationSchemeAssignFilter(userSelect.get("schemeassign"), userSelect.get("schemecondition"), userSelect.get("year"), userSelect.get("datatype"), userSelect.get("version"));
			}

			DynamicObject newestSchemeAssign = getNewestSchemeAssign();
			if (newestSchemeAssign != null) {
				return new ReportPreparationSchemeAssignFilter(newestSchemeAssign.getLong("id"), newestSchemeAssign.getLong("scheme"), newestSchemeAssign.getLong("year"), newestSchemeAssign.getLong("datatype"), newestSchemeAssign.getLong("version"));
			}
		}
		return null;
	}

	//根据审批单据状态显示状态标签
	private void updateApproveBillStatusLabel() {

		Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(getView());

		DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", new QFilter("id", "=", approveBillId).toArray());
		if(approveBill != null) {
			String billStatus = approveBill.getString("billstatus");
			// Only statuses B, C and E show a label. Any other status shows none, but the tree
			// switch is still hidden once the bill is found.
			if("B".equals(billStatus)){
				getView().setVisible(true, "approvebillstatus","unapprovestatus");
			}else if("C".equals(billStatus)){
				getView().setVisible(true, "approvebillstatus","incompletestatus");
			}else if("E".equals(billStatus)){
				getView().setVisible(true, "approvebillstatus","completestatus");
			}

			getView().setVisible(false, "treepanelswitchrpt");
		}
	}

	private void setVisible() {
		// 审批单据显示批量导入
		if (isApproveBill()) {
			this.getView().setVisible(true, "btn_batch_import_data");
		}

		this.getView().setVisible(false, "scheme");

		// 集团控制报表提交范围设置权限按钮的显示
		ReportSubmitRangeController.getInstance().setVisible(this.getView());
	}

	@Override
	public Long getModelId() {


		String modelidStr = getPageCache().get("modelid");

		if (StringUtils.isNotEmpty(modelidStr)) {

			// A cached id takes precedence over the user selection. If the cached id is empty, a
			// tip page opens and 0L is returned instead of null.
			Long modelId = IDUtils.toLong(modelidStr);
			if (IDUtils.isEmptyLong(modelId)) {

				CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
				ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("请选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[0]), this.getView(), closeCallBack);

				return 0L;

			}
			return modelId;

		}

		// With nothing cached, the id falls back to the user's stored selection for the "model"
		// field.
		Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
		if (IDUtils.isEmptyLong(modelId)) {
			CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");

			ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("请选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[0]), this.getView(), closeCallBack);

			return 0L;

		}
		// The id is cached only after a non-empty lookup, so later calls skip the user-selection
		// lookup.
		getPageCache().put("modelid", modelId + "");
		return modelId;
	}


	@Override
	public void clickRefresh() {
		//刷新报表列表
		workFlowStatusChanged();
	}

	@Override
	public void workFlowStatusChanged(){
		refreshReportList();
		//重新刷新
		if(reportPanelIsVisible()) {
			// The open report is refreshed only when the report panel is visible. Otherwise only
			// the list is reloaded.
			itemClick(new ItemClickEvent(this, "refresh", ""));
		}
	}



	/**
	 * 按当前组织和模板申报范围过滤组织
	 * @return
	 */
	@Override
	public QFilter setEntityFilter(){

		Long current_org = IDUtils.toLong(getPageCache().get("current_org"));
		Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
		Long schemeAssignId = IDUtils.toLong(getPageCache().get("current_processid"));

		QFilter qFilter = null;
		// Returns null when no org or template is cached yet.
		if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {

			qFilter = new QFilter("model", "=", getModelId());

//			 解析模板单元格中的申报范围
			Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(getModelId(), templateId, schemeAssignId, ProcessTypeEnum.REPORT);
			// If the template declares no org range, the filter only restricts by model.
			if(CollectionUtils.isNotEmpty(tmplOrgs)){
				// The current org is always allowed, even if the template's declared range does
				// not list it.
				QFilter qFilter2 = new QFilter("id", "=", current_org).or(new QFilter("number", "in", tmplOrgs));
				qFilter = qFilter.and(qFilter2);
			}

		}


		return qFilter;
	}


	@Override
	public AbstractReportPlugin getReportProcessPlugin() {

		// The plugin is rebuilt when missing or when the cached report type no longer matches its
		// class. Otherwise the same instance is reused.
		if (abstractReportPlugin == null || !matchPluginType(abstractReportPlugin)) {
			initReportPlugin(getPageCache().get("current_rpt_type"));
		}
		return abstractReportPlugin;
	}

	/**
	 * 检查后台的报表类型和当前界面的是否一致
	 * @param plugin
	 * @return
	 */
	private boolean matchPluginType(AbstractReportPlugin plugin) {

		// Null counts as a match here because the caller already handles the null case on its own.
		if (plugin == null) {
			return true;
		}
		String rpt_type = getPageCache().get("current_rpt_type");
		if (rpt_type == null) {
			// 当前还没有打开报表，报表类型为空时视为一致
			return true;
		}

		if(BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)){
			return plugin instanceof DynamicReportProcess;
		}
		if(BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)){
			return plugin instanceof FixReportProcess;
		}

		// 如果不是上面两种类型，就不判断类型了
		return true;
	}

	/**
	 * 缓存进入报表编制列表界面的来源
	 *
	 * @param enterPageFromEnum 枚举类型
	 */
	private void cacheEnterPageFrom(EnterPageFromEnum enterPageFromEnum) {
		// Stores the enum's code, not its name.
		getPageCache().put("enterPageFrom", enterPageFromEnum.getCode());
	}

    public void initTreeData() {
        // With no scheme assigned, the import and export buttons are disabled and hidden and the
        // method returns before the template and entity id sets are set, so they keep whatever
        // they held before.
        Boolean schemeAssigned = checkSchemeAssign();
        if (!schemeAssigned) {
            getView().setEnable(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
            getView().setVisible(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
            return;
        }
        ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();
        Long modelId = this.getModelId();
        Long schemeId = this.getSchemeId();
        Long dataSetId = this.getSchemeBizRange();
        Long entityViewId = this.getSchemeOrgViewId();

        // From an approval bill or the relation graph, the ranges are narrowed to templates and
        // entities that occur in that bill's report processes and also lie in the user's
        // permission within the scheme. userTemplatePermDetails is not set on this path.
        if (this.isApproveBill() || this.isFromRelationGraph()) {
            Set<Long> templatePermInScheme = this.getTemplateEntityPermHelper().getTemplatePermInScheme(schemeId);
            Set<Long> entityPermInScheme = this.getTemplateEntityPermHelper().getEntityPermInScheme(schemeId, this.getModelCacheHelper(), entityViewId);
            List<ReportProcess> reportProcessFromApprove = getReportProcessFromApprove(null);
            Set<Long> entityIdFromApprove = new HashSet<>(16);
            Set<Long> templateIdFromApprove = new HashSet<>(16);
            for (ReportProcess reportProcess : reportProcessFromApprove) {
                if (templatePermInScheme.contains(reportProcess.getTemplateId())) {
                    templateIdFromApprove.add(reportProcess.getTemplateId());
                }
                if (entityPermInScheme.contains(reportProcess.getEntityId())){
                    entityIdFromApprove.add(reportProcess.getEntityId());
                }
            }
            this.getReportPreparationListLocal().setEntityIdSet(entityIdFromApprove);
            this.getReportPreparationListLocal().setTemplateIdSet(templateIdFromApprove);
        } else {
            // Without an entity range only the buttons are hidden; the template range and the
            // permission details are still loaded below.
            Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId, schemeId, dataSetId, entityViewId);

            // 如果不存在主体范围集合，禁用并隐藏导入导出按钮
            if (CollectionUtils.isEmpty(entityTreeIdSet)) {
                getView().setEnable(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
                getView().setVisible(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
            }

            // 查模板树的范围
            Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(modelId, schemeId);
            this.userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, templateTreeIdSet, entityTreeIdSet, entityViewId);

            this.getReportPreparationListLocal().setEntityIdSet(entityTreeIdSet);
            this.getReportPreparationListLocal().setTemplateIdSet(templateTreeIdSet);
        }

    }

    /**
     * 统计当前主体全部范围内属于方案主体范围的主体数量
     */
    private Integer getCurrentEntityCount() {
        // Counts members of the ALL range of the left-selected entity that are also in the scheme
        // entity set. For example, range {1, 2, 3} and set {2, 3, 9} give 2.
        long leftCurrentEntityId = this.getLeftCurrentEntityId();
        Set<Long> currentEntityAllRange = this.getReportPreparationListHelper()
                .parseEntityRangeIdSet(this.getModelCacheHelper(), this.getSchemeOrgViewId(), leftCurrentEntityId,
                        kd.epm.eb.common.enums.RangeEnum.ALL.getIndex());
        int count = 0;
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();
        for (Long aLong : currentEntityAllRange) {
            if (entityIdSet.contains(aLong)) {
                count++;
            }
        }
        return count;
    }

    private void buildLeftTree() {
        // The org tab turns on the collaboration controls before building its tree. Any other tab
        // builds the template tree.
        if (StringUtils.equals("orgtab", this.getCurrentTab())) {
            // 协同可用
            ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), true);
            // 协同可见
            ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "orgtree", true, true, null);

            this.buildOrgTree();
        } else {
            this.buildTemplateTree();
        }
    }

    public ReportPreparationListPlugin() {
    }

    /**
     * When built with an explicit view, model and page cache, the getters below return these
     * instead of the framework's, so the plugin can be driven from outside the form lifecycle.
     */
    public ReportPreparationListPlugin(IFormView formView, IDataModel dataModel, IPageCache pageCache) {
        this.formView = formView;
        this.dataModel = dataModel;
        this.pageCache = pageCache;
    }

    @Override
    public IPageCache getPageCache() {
        if (pageCache != null)
            return pageCache;
        return super.getPageCache();
    }

    @Override
    protected IDataModel getModel() {
        if (dataModel != null)
            return dataModel;
        return super.getModel();
    }

    @Override
    public IFormView getView() {
        if (formView != null)
            return formView;
        return super.getView();
    }

    public List<ReportProcess> getCurrentEntityAllReportProcessList() {
        Set<Long> templateIds = this.getReportPreparationListLocal().getTemplateIdSet();
        return this.getReportPreparationListHelper()
                .getCurrentEntityAllReportProcess(this.getModelId(), this.getPeriodId(),
                        this.getDataTypeId(), this.getVersionId(), this.getModelCacheHelper(),
                        this.getSchemeOrgViewId(), this.getSchemeId(),
                        this.getLeftCurrentEntityId(),
                        templateIds);
    }

    /**
     * Returns an empty list whenever a required dimension, range, cache helper or left-tree
     * selection is missing. Only after those checks does it choose between the approval path and
     * the database path.
     */
    public List<Long> initReportProcessList(int startPage, int pageSize, boolean userSmallCache) {
        List<Long> reportProcessIdByPage = new ArrayList<>(16);
        QFilter qFilter = this.filterReportProcessListByFilter();
        Long modelId = this.getModelId();
        Map<Long, Set<Map<String, Object>>> templateEntityRangeMap = this.getTemplateEntityPermHelper().getTemplateEntityRangeMap(this.getSchemeId());
        if (templateEntityRangeMap == null){
            return reportProcessIdByPage;
        }
        Long periodId = this.getPeriodId();
        Long dataTypeId = this.getDataTypeId();
        Long versionId = this.getVersionId();
        if (IDUtils.isEmptyLong(modelId)) {
            return reportProcessIdByPage;
        }
        if (IDUtils.isEmptyLong(periodId) || IDUtils.isEmptyLong(dataTypeId) || IDUtils.isEmptyLong(versionId)) {
            // 未选择类型维度数据
            return reportProcessIdByPage;
        }

        Set<Long> templateIdSet = this.getReportPreparationListLocal().getTemplateIdSet();
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();
        if (CollectionUtils.isEmpty(templateIdSet) || CollectionUtils.isEmpty(entityIdSet)) {
            return reportProcessIdByPage;
        }

        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        if (modelCacheHelper == null) {
            return reportProcessIdByPage;
        }

        String currentTab = this.getCurrentTab();
        Set<Long> filterTemplateIds = new HashSet<>(16);
        // The entity ids cached from the last left-tree read are reused only when userSmallCache
        // is true and the cache is non-empty. Otherwise the tree is read again and the cache is
        // refreshed.
        Set<Long> filterEntityIds = this.getReportPreparationListLocalSmall().getCurrentLeftEntityIds();
        if ("orgtab".equals(currentTab)) {
            if (!userSmallCache || CollectionUtils.isEmpty(filterEntityIds)) {
                // 从左边树获取勾选的主体
                Boolean orgAllChildChkValue = this.getOrgAllChildChkValue();
                filterEntityIds = new HashSet<>(this.getLeftTreeNodeIds(orgAllChildChkValue));
                this.getReportPreparationListLocalSmall().setCurrentLeftEntityIds(filterEntityIds);
            }

            if (CollectionUtils.isEmpty(filterEntityIds)) {
                return reportProcessIdByPage;
            }
            filterTemplateIds.addAll(templateIdSet);
            // When the page cache holds a Base64-serialized id set under "templateEntityIds", the
            // template filter becomes its intersection with the scheme templates.
            final String templateEntityIdStr = this.getPageCache().get("templateEntityIds");
            if (StringUtils.isNotEmpty(templateEntityIdStr)) {
                Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(templateEntityIdStr);
                filterTemplateIds = filterTemplateIds.stream().filter(ids::contains).collect(Collectors.toSet());

            }
        } else {
            // On the template tab the tree supplies templates, and the entities are the cached
            // left ids plus the whole scheme entity set.
            filterTemplateIds = new HashSet<>(this.getLeftTreeNodeIds(false));
            if (CollectionUtils.isEmpty(filterTemplateIds)) {
                return reportProcessIdByPage;
            }
            if (CollectionUtils.isEmpty(filterEntityIds)) {
                filterEntityIds = new HashSet<>(16);
            }
            filterEntityIds.addAll(entityIdSet);
        }
        if (this.isApproveBill() || this.isFromRelationGraph()) {
            int totalRowCount = 0;
            // Groups matching rows by entity in the order the approval returns them. The total
            // count is stored before paging, so it covers every match and not just one page.
            Map<Long, List<Map<String, Long>>> entityRowMap = new LinkedHashMap<>(16);
            List<ReportProcess> reportProcessFromApprove = this.getReportProcessFromApprove(qFilter);
            for (ReportProcess reportProcess : reportProcessFromApprove) {
                Long entityId = reportProcess.getEntityId();
                Long templateId = reportProcess.getTemplateId();
                Long reportProcessId = reportProcess.getId();
                if (filterEntityIds.contains(reportProcess.getEntityId())
                        && filterTemplateIds.contains(templateId)) {
                    List<Map<String, Long>> entityMapList = entityRowMap.computeIfAbsent(entityId, t -> new ArrayList<>(16));
                    Map<String, Long> stringLongMap = new LinkedHashMap<>(16);
                    stringLongMap.put("id", reportProcessId);
                    stringLongMap.put("template", templateId);
                    entityMapList.add(stringLongMap);
                    totalRowCount++;
                }
            }
            this.getReportPreparationListLocalSmall().setTotalRowCount(totalRowCount);
            return this.getOrgTabReportProcessIdListByPage(startPage, pageSize, filterEntityIds, entityRowMap, templateEntityRangeMap);
        } else {
            return this.getReportProcessIdListByPage(modelId, periodId, versionId, dataTypeId, startPage, pageSize, filterEntityIds, filterTemplateIds, qFilter, templateEntityRangeMap);
        }
    }

    /**
     * 从数据库获取报表进程
     */
    private List<Long[]> queryReportProcessList(Long modelId, Long periodId, Long versionId, Long dataTypeId, Set<Long> filterTemplateIds,
                                                Set<Long> filterEntityIds, QFilter qFilter) {
        // Each row is {id, entity, template}, ordered by template number ascending.
        QFilter filter = this.buildQFilter(modelId, periodId, versionId, dataTypeId, filterTemplateIds, filterEntityIds, qFilter);
        List<Long[]> ids = new LinkedList<>();
        try (final DataSet reportDataSet = QueryServiceHelper.queryDataSet("queryReportProcessList", "eb_reportprocess",
                "id, entity, template", filter.toArray(), "template.number asc")) {
            if (reportDataSet != null) {
                reportDataSet.forEach(row -> ids
                        .add(new Long[]{row.getLong(0), row.getLong(1), row.getLong(2)}));
            }
        }
        return ids;
    }
    /**
     * 计算报表进程的数量
     */
    private int queryReportProcessListCount(Long modelId, Long periodId, Long versionId, Long dataTypeId, Set<Long> filterTemplateIds,
                                            Set<Long> filterEntityIds, QFilter qFilter) {
        QFilter filter = this.buildQFilter(modelId, periodId, versionId, dataTypeId, filterTemplateIds, filterEntityIds, qFilter);

        try (final DataSet reportDataSet = QueryServiceHelper.queryDataSet("queryReportProcessListCount", "eb_reportprocess",
                "count(id)", filter.toArray(), "")) {
            // A count query with no row gives 0.
            if (reportDataSet != null && reportDataSet.hasNext()) {
                return reportDataSet.next().getInteger(0);
            }
        }
        return 0;
    }

    /**
     * 构建查询过滤条件
     */
    @NotNull
    private QFilter buildQFilter(Long modelId, Long periodId, Long versionId, Long dataTypeId, Set<Long> filterTemplateIds, Set<Long> filterEntityIds, QFilter qFilter) {
        final QFilter filter = new QFilter("model", "=", modelId);
        filter.and("period", "=", periodId);
        filter.and("version", "=", versionId);
        filter.and("datatype", "=", dataTypeId);

        // An empty or null id set adds no condition on that field, which leaves the field
        // unrestricted rather than matching nothing.
        if (CollectionUtils.isNotEmpty(filterTemplateIds)) {
            // A single id uses "=" instead of "in".
            if (filterTemplateIds.size() == 1) {
                List<Long> temp = new ArrayList<>(filterTemplateIds);
                filter.and("template", "=", temp.get(0));
            } else {
                filter.and("template", "in", filterTemplateIds);
            }
        }
        if (CollectionUtils.isNotEmpty(filterEntityIds)) {
            if (filterEntityIds.size() == 1) {
                List<Long> temp = new ArrayList<>(filterEntityIds);
                filter.and("entity", "=", temp.get(0));
            } else {
                filter.and("entity", "in", filterEntityIds);
            }
        }
        if (qFilter != null) {
            filter.and(qFilter);
        }
        return filter;
    }

    /**
     * 将传入的集合按每份200个拆分，少于210个时不拆分
     */
    private List<List<Long>> divideCollectionToPart(List<Long> entitySortIds) {
        // The result always holds at least one part, and that part is empty when the input is
        // empty.
        int countInPart = 0;
        List<List<Long>> partList = new ArrayList<>(16);
        List<Long> part = new ArrayList<>(16);
        partList.add(part);
        // Below 210 ids everything stays in one part, so a trailing part never has fewer than 10
        // ids. For example, 450 ids give parts of 200, 200 and 50, and 210 ids give 200 and 10.
        if (entitySortIds.size() < 210) {
            part.addAll(entitySortIds);
        } else {
            int partSize = 200;
            for (Long filterEntityId : entitySortIds) {
                if (countInPart < partSize) {
                    part.add(filterEntityId);
                } else {
                    // Once a part holds 200 ids, a new part starts with the current id. The
                    // counter is reset to 0 and then incremented to 1 for that id.
                    countInPart = 0;
                    part = new ArrayList<>(16);
                    part.add(filterEntityId);
                    partList.add(part);
                }
                countInPart++;
            }
        }

        return partList;
    }


    /**
     * Returns the ids for one page of report processes. Entities are processed in parts, and rows
     * are counted against the requested page offset.
     */
    private List<Long> queryReportProcessByThreadPool(int startPage, int pageSize, Long modelId, Long periodId, Long versionId,
                                                                     Long dataTypeId, Set<Long> filterEntityIds, Set<Long> filterTemplateIds, QFilter qFilter,
                                                                     Map<Long, Set<Map<String, Object>>> templateEntityRangeMap,boolean isEntityTab) {
        List<Long> reportProcessIdByPage = new ArrayList<>(16);
        // Permission details are loaded once and kept in the field, then passed to every
        // canAddReportProcess call below.
        if(userTemplatePermDetails==null){
            userTemplatePermDetails=TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET,filterTemplateIds,filterEntityIds,getSchemeOrgViewId());
        }
        List<List<Long>> partList;
        // On the entity tab, entities are ordered by the sequence from getOrgSeqOfDeep before
        // being split into parts, so pages follow that order. On the other tab, the set's own
        // iteration order is used.
        if(isEntityTab){
            Map<Long,Integer> orgSeqOfDeep = getOrgSeqOfDeep();
            List<Long> entitySortIds = filterEntityIds.stream().sorted((o1,o2)->{
                int seq = -1;
                Integer orgSeq1 = orgSeqOfDeep.get(o1);
                Integer orgSeq2 = orgSeqOfDeep.get(o2);
                if(orgSeq1 == null || orgSeq2 == null){
                    return seq;
                }else{
                    seq = orgSeq1 - orgSeq2;
                }
                return seq;
            }).collect(Collectors.toList());
            partList = divideCollectionToPart(entitySortIds);
        }else {
            partList = divideCollectionToPart(new ArrayList<>(filterEntityIds));
        }
        String canAddReportProcessMapStr = getPageCache().get("canAddReportProcessMap");
        Map<String, Boolean> canAddReportProcessMap;
        if(StringUtils.isNotEmpty(canAddReportProcessMapStr)){
            canAddReportProcessMap = SerializationUtils.fromJsonString(canAddReportProcessMapStr,Map.class);
        }else{
            canAddReportProcessMap = new HashMap<>(16);
        }
        int canAddReportProcessMapSize = canAddReportProcessMap.size();
        int rowIndex = 0;
        // Rows before this index belong to earlier pages. For example, startPage 3 with pageSize
        // 20 gives 40, so rows 0 to 39 are skipped and the page starts at the 41st counted row.
        int startRowIndex = (startPage - 1) * pageSize;
        Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
        // This total comes from the count query before any per-row permission check, and it is
        // stored as the list's total row count.
        int totalRow = queryReportProcessListCount(modelId, periodId, versionId, dataTypeId, filterTemplateIds, filterEntityIds, qFilter);
        log.info("ReportPreparationList totalRow:" + totalRow);
        getReportPreparationListLocalSmall().setTotalRowCount(totalRow);
        List<Long> templateSortIds = ReportSchemeTemplateSortService.getInstance().getTemplateIdsBySort(getCurrentSchemeAssignId(), filterTemplateIds);
        // Each part is queried separately, and the loop stops as soon as a full page has been
        // collected.
        for (List<Long> longs : partList) {
            if(reportProcessIdByPage.size()==pageSize){
                break;
            }
            Set<Long> entityIds = new HashSet<>(longs);
            List<Long[]> dynamicObjects = queryReportProcessList(modelId, periodId, versionId, dataTypeId, filterTemplateIds, entityIds, qFilter);
            // The whole part's raw row count is added first. If the part ends before
            // startRowIndex, it is skipped without any per-row permission check. Otherwise the
            // count is undone and the part is walked row by row.
            rowIndex = rowIndex+dynamicObjects.size();
            if (rowIndex < startRowIndex) {
                continue;
            } else {
                rowIndex = rowIndex-dynamicObjects.size();
            }
            if(isEntityTab){
                Map<Long, List<Map<String, Long>>> entityListMap = new HashMap<>(16);
                for (Long[] ids : dynamicObjects) {
                    long id = ids[0];
                    long entity = ids[1];
                    long template = ids[2];
                    List<Map<String, Long>> maps = entityListMap.computeIfAbsent(entity, t -> new ArrayList<>(16));
                    Map<String, Long> map = new HashMap<>(16);
                    map.put("id", id);
                    map.put("template", template);
                    maps.add(map);
                }
                for (Long entityId: longs) {
                    // The page-full check is repeated at every loop level so no level adds past
                    // pageSize.
                    if(reportProcessIdByPage.size()==pageSize){
                        break;
                    }
                    List<Map<String, Long>> maps = entityListMap.get(entityId);
                    if(CollectionUtils.isEmpty(maps)){
                        continue;
                    }
                    for (Map<String, Long> map : maps) {
                        if(reportProcessIdByPage.size()==pageSize){
                            break;
                        }
                        long id = map.get("id");
                        long template = map.get("template");
                        Set<Map<String, Object>> maps1 = templateEntityRangeMap.get(template);
                        if (maps1 != null) {
                            Set<Object> deleteentity = maps1.stream().map(x -> x.get("deleteentity")).collect(Collectors.toSet());
                            Set<Long> deleteSet = new HashSet<>(16);
                            for(Object o:deleteentity) {
                                if(o instanceof Set) {
                                    deleteSet.addAll((Set<Long>)o);
                                }
                            }
                            // When the template's range lists this entity under "deleteentity",
                            // the cached verdict is dropped so that computeIfAbsent below
                            // evaluates it again.
                            if (deleteSet.contains(entityId)) {
                                canAddReportProcessMap.remove(template + "_" + entityId);
                            }
                        }
                        // A cached verdict is reused per "template_entity" key, so template 101
                        // with entity 7 is looked up as "101_7". The helper only runs for pairs
                        // not yet in the map.
                        Boolean canAddReportProcess = canAddReportProcessMap.computeIfAbsent(template + "_" + entityId, f -> getReportPreparationListHelper().canAddReportProcess(templateEntityRangeMap, template, entityId, getModelCacheHelper(), getSchemeOrgViewId(),entityRangeCache,userTemplatePermDetails));
                        if (canAddReportProcess) {
                            // Only rows that pass the check move rowIndex here, so inside a
                            // processed part the offset counts visible rows only.
                            if(rowIndex<startRowIndex){
                                rowIndex++;
                                continue;
                            }
                            reportProcessIdByPage.add(id);
                            rowIndex++;
                        }
                    }
                }
            }else{
                Map<Long, List<Map<String, Long>>> templateListMap = new HashMap<>(16);
                for (Long[] ids : dynamicObjects) {
                    long id = ids[0];
                    long entity = ids[1];
                    long template = ids[2];
                    List<Map<String, Long>> maps = templateListMap.computeIfAbsent(template, t -> new ArrayList<>(16));
                    Map<String, Long> map = new HashMap<>(16);
                    map.put("id", id);
                    map.put("entity", entity);
                    maps.add(map);
                }
                // Rows are emitted in the order of templateSortIds. A template whose id is not in
                // that list contributes no rows on this tab.
                for (Long templateId: templateSortIds) {
                    if(reportProcessIdByPage.size()==pageSize){
                        break;
                    }
                    List<Map<String, Long>> maps = templateListMap.get(templateId);
                    if(CollectionUtils.isEmpty(maps)){
                        continue;
                    }
                    for (Map<String, Long> map : maps) {
                        if(reportProcessIdByPage.size()==pageSize){
                            break;
                        }
                        long id = map.get("id");
                        long entityId = map.get("entity");
                        Boolean canAddReportProcess = canAddReportProcessMap.computeIfAbsent(templateId + "_" + entityId, f -> getReportPreparationListHelper().canAddReportProcess(templateEntityRangeMap, templateId, entityId, getModelCacheHelper(), getSchemeOrgViewId(),entityRangeCache,userTemplatePermDetails));
                        if (canAddReportProcess) {
                            if(rowIndex<startRowIndex){
                                rowIndex++;
                                continue;
                            }
                            reportProcessIdByPage.add(id);
                            rowIndex++;
                        }
                    }
                }
            }

        }
        // The map is written back to the page cache only when its size changed. Later pages and
        // requests reuse the verdicts without another JSON write on every call.
        if(canAddReportProcessMapSize != canAddReportProcessMap.size()){
            getPageCache().put("canAddReportProcessMap",SerializationUtils.toJsonString(canAddReportProcessMap));
        }
        return reportProcessIdByPage;
    }

    private List<Long> getReportProcessIdListByPage(Long modelId, Long periodId, Long versionId,
                                                                          Long dataTypeId, int startPage, int pageSize, Set<Long> filterEntityIds, Set<Long> filterTemplateIds, QFilter qFilter,
                                                                          Map<Long, Set<Map<String, Object>>> templateEntityRangeMap) {
        // Only the "orgtab" tab pages by entity. Every other tab pages by template order.
        if ("orgtab".equals(getCurrentTab())) {
            return queryReportProcessByThreadPool(startPage, pageSize, modelId, periodId, versionId,
                    dataTypeId, filterEntityIds, filterTemplateIds, qFilter, templateEntityRangeMap,true);
        } else {
            return queryReportProcessByThreadPool(startPage, pageSize, modelId, periodId, versionId,
                    dataTypeId, filterEntityIds, filterTemplateIds, qFilter, templateEntityRangeMap,false);
        }
    }

    /**
     * Pages the entity tab from rows already grouped by entity in entityRowMap. Each map in it
     * holds an "id" and a "template".
     */
    private List<Long> getOrgTabReportProcessIdListByPage(int startPage, int pageSize, Set<Long> filterEntityIds,
                                                          Map<Long, List<Map<String, Long>>> entityRowMap, Map<Long, Set<Map<String, Object>>> templateEntityRangeMap) {
        List<Long> reportProcessIdByPage = new ArrayList<>(16);
        // The count starts at -1 so that the first row, after the pre-increment, has index 0.
        int rowIndex = -1;
        int startRowIndex = (startPage - 1) * pageSize;
        Map<Long, Integer> orgSeqOfDeep = getOrgSeqOfDeep();
        List<Long> entitySortIds = filterEntityIds.stream().sorted((o1, o2) -> {
            int seq = -1;
            Integer orgSeq1 = orgSeqOfDeep.get(o1);
            Integer orgSeq2 = orgSeqOfDeep.get(o2);
            if(orgSeq1 == null || orgSeq2 == null){
                return seq;
            }else{
                seq = orgSeq1 - orgSeq2;
            }
            return seq;
        }).collect(Collectors.toList());
        Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
        for (Long entityId : entitySortIds) {
            List<Map<String, Long>> maps = entityRowMap.get(entityId);
            if (CollectionUtils.isEmpty(maps)) {
                continue;
            }
            if(reportProcessIdByPage.size()==pageSize){
                break;
            }
            // After this addition, rowIndex is the index of this entity's last row. If that is
            // still before startRowIndex, all its rows are skipped. Otherwise the count is undone
            // and rows are counted one by one.
            rowIndex += maps.size();
            if (rowIndex < startRowIndex) {
                continue;
            } else {
                rowIndex -= maps.size();
            }
            for (Map<String, Long> map : maps) {
                Long fid = map.get("id");
                Long templateId = map.get("template");
                // Here every row is counted, whether or not it passes the permission check.
                ++rowIndex ;
                if (rowIndex < startRowIndex) {
                    continue;
                }
                if(reportProcessIdByPage.size()==pageSize){
                    break;
                }
                boolean canAddReportProcess = getReportPreparationListHelper().canAddReportProcess(templateEntityRangeMap, templateId, entityId, getModelCacheHelper(),getSchemeOrgViewId(), entityRangeCache,userTemplatePermDetails);
                if (canAddReportProcess) {
                    reportProcessIdByPage.add(fid);
                }
            }
        }



        return reportProcessIdByPage;
    }

    /**
     * Loaded lazily from the page cache's big object. A new empty instance is used when nothing is
     * stored.
     */
    public ReportPreparationListLocalSmall getReportPreparationListLocalSmall() {
        if (reportPreparationListLocalSmall == null) {
            String reportPreparation = getPageCache().getBigObject("reportPreparationListLocalSmall");
            if (StringUtils.isNotBlank(reportPreparation)) {
                this.reportPreparationListLocalSmall = SerializationUtils.fromJsonString(reportPreparation, ReportPreparationListLocalSmall.class);
            } else {
                this.reportPreparationListLocalSmall = new ReportPreparationListLocalSmall();
            }
        }
        return reportPreparationListLocalSmall;
    }
    /**
     * The field and the page cache are kept in step. Passing null removes the cached copy, so the
     * next getter call starts from an empty instance.
     */
    public void setReportPreparationListLocalSmall(ReportPreparationListLocalSmall reportPreparationListLocalSmall) {
        this.reportPreparationListLocalSmall= reportPreparationListLocalSmall;
        if (reportPreparationListLocalSmall == null) {
            getPageCache().removeBigObject("reportPreparationListLocalSmall");
        } else {
            getPageCache().putBigObject("reportPreparationListLocalSmall", SerializationUtils.toJsonString(reportPreparationListLocalSmall));
        }
    }
    public ReportPreparationListLocal getReportPreparationListLocal() {
        if (reportPreparationListLocal == null) {
            String reportPreparation = getPageCache().getBigObject("reportPreparationListLocal");
            if (StringUtils.isNotBlank(reportPreparation)) {
                this.reportPreparationListLocal = SerializationUtils.fromJsonString(reportPreparation, ReportPreparationListLocal.class);
            } else {
                this.reportPreparationListLocal = new ReportPreparationListLocal();
            }
        }
        return reportPreparationListLocal;
    }
    /**
     * Same contract as the small variant: null clears the cached copy, and any other value is
     * stored as JSON.
     */
    public void setReportPreparationListLocal(ReportPreparationListLocal reportPreparationListLocal) {
        this.reportPreparationListLocal= reportPreparationListLocal;
        if (reportPreparationListLocal == null) {
            getPageCache().removeBigObject("reportPreparationListLocal");
        } else {
            getPageCache().putBigObject("reportPreparationListLocal", SerializationUtils.toJsonString(reportPreparationListLocal));
        }
    }

    private void initPageData(boolean reBuildTree,boolean reRebuildCatalogTree) {
        // Focus ids of both left trees are dropped only when the tree itself is rebuilt. A plain
        // refresh keeps the current focus.
        if(reBuildTree){
            getPageCache().remove("orgtreeleftTreeFocusId");
            getPageCache().remove("templatetreeleftTreeFocusId");
        }
        clearPageCache();
        // Both holders are reset before the trees and list are rebuilt, so the rendering starts
        // from empty state.
        setReportPreparationListLocal(null);
        setReportPreparationListLocalSmall(null);
        initTreeData();

        if(reBuildTree){
            buildLeftTree();
        }
        //重构左侧目录树
        if(StringUtils.equals("orgtab",getCurrentTab()) && reRebuildCatalogTree){
            //重新构建目录树
            reBuildTemplateCatalogTreeBySelOrg();
        }

        if(isShowExamineReportList()){
            showExamineReportListPanel(true);
            treeNodeForExamineReport();
        }else{
            renderRightList();
        }
        // Whatever the rendering filled in is written back to the page cache. Without this, the
        // changes would live only in the fields.
        ReportPreparationListLocal reportPreparationListLocal = getReportPreparationListLocal();
        setReportPreparationListLocal(reportPreparationListLocal);
        ReportPreparationListLocalSmall reportPreparationListLocalSmall = getReportPreparationListLocalSmall();
        setReportPreparationListLocalSmall(reportPreparationListLocalSmall);

    }

    private void clearPageCache() {
        //清除模板目录树构建标识
        getPageCache().remove("hasBuildTemplateTree");
        getPageCache().remove("allCatalog");
        Long reportProcessId = getCurrentReportProcessId();
        getPageCache().remove("openByHyperLink_"+reportProcessId);
        // Keys are collected first and removed in one batch after the loop, so nothing is removed
        // while the key set is being iterated.
        Set<String> removeKeys = new HashSet<>(16);
        Set<String> cacheKeySet = getPageCache().getAll().keySet();
        for(String key:cacheKeySet) {
            // Matches exactly "lastselect_" followed by the entity dimension number, plus the
            // current report process's own "lastselect_" key.
            if (key.startsWith("lastselect_") && SysDimensionEnum.Entity.getNumber().equals(key.replace("lastselect_", ""))) {
                removeKeys.add(key);
            } else if (key.equals(reportProcessId +"lastselect_")) {
                removeKeys.add(key);
            }
        }
        getPageCache().batchRemove(new ArrayList<>(removeKeys));
    }


    /**
     * @Description 构建模板分类树
     * @Return void
     **/
    private void buildTemplateCatalogTree() {
        TreeView treeView = this.getControl("templatecatalogtree");
        // Old nodes are removed from both the control and the node cache before the new tree is
        // added, so no stale nodes remain.
        treeView.deleteAllNodes();
        deleteAllNodeInCache("templatecatalogtree");
        TreeNode node = buildTemplateCataNodes();
        treeView.updateNode(node);
        treeView.addNode(node);
        treeView.expand(node.getId());
        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        // Every node is cached by id, so that later lookups into the catalog tree can find them.
        cacheAllNode(node, treeNodesCache);
        this.setTemplateCataLogTreeNodeCacheMap(treeNodesCache);
        cacheTreeNode("templatecatalogtree", node);
        this.focusLeftTreeNode(treeView, node);
    }
    private TreeNode buildTemplateCataNodes() {
        TreeView treeview = (TreeView) this.getControl("templatecatalogtree");
        EbTreeNode catalogRootNode = new EbTreeNode();
        catalogRootNode.setText(ResManager.loadKDString("模板分类","ReportPreparationListPlugin_3","epm-eb-formplugin", new Object[0]));
        Set<Long> templateIdSet = getReportPreparationListLocal().getTemplateIdSet();
        // With no templates, or when either catalog cache cannot be filled, only the bare "模板分类"
        // root is returned.
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return catalogRootNode;
        }
        IPageCache pageCache = getPageCache();
        String templatecatalogStr = pageCache.get("templatecatalog");
        // The template-to-catalog cache is filled on first use, then read back from the page
        // cache.
        if(StringUtils.isEmpty(templatecatalogStr)){
            cacheTemplateCataLog(templateIdSet);
            templatecatalogStr = pageCache.get("templatecatalog");
        }
        if(StringUtils.isEmpty(templatecatalogStr)){
            return catalogRootNode;
        }
        String allCatalog = pageCache.get("allCatalog");
        if(StringUtils.isEmpty(allCatalog)){
            allCatalog = cacheAllTemplateCatalog();
        }
        if(StringUtils.isEmpty(allCatalog)){
            return catalogRootNode;
        }
        Set<Long> ids = (Set)SerializationUtils.deSerializeFromBase64(templatecatalogStr);
        Map<Long, Map<String, Object>> allCatalogMap = (Map)SerializationUtils.deSerializeFromBase64(allCatalog);
        List<DynamicObject> dynamicObjects = new ArrayList<>(10);
        // hasBuild is shared across all calls below, so a catalog reached from several templates
        // is added only once.
        Set<Long> hasBuild = new HashSet<>(16);
        QFilter numberFilter = new QFilter("number", "=", "root");
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        // The catalog numbered "root" of the current model is always included as the top of the
        // tree.
        DynamicObject root = BusinessDataServiceHelper.loadSingleFromCache("eb_templatecatalog", "id,name,number,parent,sequence,longnumber,level", new QFilter[]{numberFilter, modelFilter});
        dynamicObjects.add(root);
        for (Long id : ids) {
            findAllNeedBuildCatalog(id,allCatalogMap,hasBuild,dynamicObjects);
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>(dynamicObjects);
        // Sorting by level and then by sequence puts shallower catalogs first and keeps siblings
        // in their configured order before the tree builder runs.
        dynamicObjectList.sort((o1, o2) -> {
            //按照层级和顺序进行排序
            int level = o1.getInt("level") - o2.getInt("level");
            if (level == 0) {
                return o1.getInt("sequence") - o2.getInt("sequence");
            }
            return level;
        });
        TemplateCataLogTree childTree = TemplateCataLogTreeBuilder.getCommomTree(dynamicObjectList);
        if (childTree != null) {
            TreeModel treeModel = new TreeModel((ITreeNode) childTree);
            return treeModel.buildEntryTree(treeview);
        }
        return catalogRootNode;
    }

	/**
	 * 收集需要构建的目录及其所有上级目录
	 */
	private void findAllNeedBuildCatalog(Long id, Map<Long, Map<String, Object>> allCatalogMap, Set<Long> hasBuild, List<DynamicObject> dynamicObjects) {

		// hasBuild.add both tests and marks the id, so each catalog is emitted once and a parent
		// cycle cannot recurse forever. Recursion stops at an id missing from allCatalogMap.
		// Catalogs are appended child first, then each ancestor in turn.
		Map<String, Object> map = allCatalogMap.get(id);
		if (map != null && hasBuild.add(id)) {
			DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("eb_templatecatalog"));
			dynamicObject.set("id", map.get("id"));
			dynamicObject.set("name", map.get("name"));
			dynamicObject.set("number", map.get("number"));
			Object parent = map.get("parent");
			dynamicObject.set("parent", parent);
			dynamicObject.set("sequence", map.get("sequence"));
			dynamicObject.set("longnumber", map.get("longnumber"));
			dynamicObject.set("level", map.get("level"));
			dynamicObjects.add(dynamicObject);
			// 父项尚未构建时递归构建
			if (!hasBuild.contains(IDUtils.toLong(parent))) {
				findAllNeedBuildCatalog(IDUtils.toLong(parent), allCatalogMap, hasBuild, dynamicObjects);
			}
		}
	}

	/*
	 * 缓存所有模板分类信息
	 */
	private String cacheAllTemplateCatalog() {
		DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog",
				"id,name,number,parent,sequence,longnumber,level", new QFilter("model", "=", this.getModelId()).toArray());
		Map<Long, Map<String, Object>> allCatalogList = new HashMap<>(query.size());
		for (DynamicObject dynamicObject : query) {
			Map<String, Object> map = new HashMap<>(7);
			map.put("id", dynamicObject.get("id"));
			map.put("name", dynamicObject.get("name"));
			String number = dynamicObject.getString("number");
			map.put("number", number);
			map.put("parent", dynamicObject.get("parent"));
			map.put("sequence", dynamicObject.get("sequence"));
			map.put("longnumber", dynamicObject.get("longnumber"));
			map.put("level", dynamicObject.get("level"));
			allCatalogList.put(dynamicObject.getLong("id"), map);
		}
		// The map is keyed by Long id and holds the same seven keys that findAllNeedBuildCatalog
		// reads back. Renaming a key here breaks that reader.
		String allCatalog = SerializationUtils.serializeToBase64(allCatalogList);
		this.getPageCache().put("allCatalog", allCatalog);
		return allCatalog;
	}

	private void initModel() {
		// 获取模型对象
		DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", this.getModelId(),
				"id,number,name");
		getModel().setValue("model", modelObj.getLong("id"));
		updateModelLables();
		// The examine button visibility depends on the current model, so it is refreshed after the
		// model value is set.
		BgTaskExecuteHelper.hideExamineBtn(getView(), getModelId());
	}

	private void buildTemplateTree() {

		TreeView treeView = (TreeView) getControl("templatetree");
		treeView.deleteAllNodes();
		deleteAllNodeInCache("templatetab");

		TreeNode catalogRootNode = buildTemplateNodes();
		if (catalogRootNode == null) {
			return;
		}
		treeView.updateNode(catalogRootNode);
		treeView.addNode(catalogRootNode);
		treeView.expand(catalogRootNode.getId());

		// Insertion order is kept because cacheAllNode fills the map depth-first. The loop below
		// then expands catalogs down the first branch and focuses the first template leaf, which
		// is the first node with null data.
		Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>(16);
		cacheAllNode(catalogRootNode, treeNodeMap);

		setTemplateTreeNodesCacheMap(treeNodeMap);
		cacheTreeNode("templatetree", catalogRootNode);
		// 默认选中第一个叶子，表格加载数据
		List<TreeNode> children = catalogRootNode.getChildren();
		if (CollectionUtils.isNotEmpty(children)) {
			for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
				TreeNode value = entry.getValue();
				Object data = value.getData();
				if(data == null){
					focusLeftTreeNode(treeView,value);
					treeView.expand(value.getId());
					break;
				}
				treeView.expand(value.getId());
			}
		} else {
			// When the root has no children, the root itself gets the focus.
			treeView.focusNode(TreeNodeUtils.getBaseClone(catalogRootNode));
			treeView.expand(catalogRootNode.getId());
		}

		// The template tab does not offer data export or batch import.
		if (this.getCurrentTab().equals("templatetab")) {
			getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
			getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
		}
	}

	private void rebuildTemplateTreeNodeCache() {
		// The lookup map is rebuilt from the cached root. Nothing changes when no template tree
		// has been cached.
		TreeNode catalogRootNode = getTreeNode("templatetree");
		if (catalogRootNode == null) {
			return;
		}
		Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
		cacheAllNode(catalogRootNode, treeNodeMap);
		setTemplateTreeNodesCacheMap(treeNodeMap);
	}

	private void rebuildTemplateCataLogTreeNodeCache() {
		TreeNode catalogRootNode = getTreeNode("templatecatalogtree");
		if (catalogRootNode == null) {
			return;
		}
		Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
		cacheAllNode(catalogRootNode, treeNodeMap);
		setTemplateCataLogTreeNodeCacheMap(treeNodeMap);
	}

	private TreeNode buildTemplateNodes() {

		ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();
		Long modelId = this.getModelId();
		TreeNode catalogRootNode = reportPreparationListHelper.getTemplateRootNode(modelId);

		Set<Long> templateIdSet = getReportPreparationListLocal().getTemplateIdSet();
		// With no templates the root is returned without any catalogs, so an empty tree is shown.
		if (templateIdSet.size() == 0) {
			return catalogRootNode;
		}
		Map<String, TreeNode> catalogMap = new HashMap<>(16);

		QFilter filter = new QFilter("model", "=", this.getModelId());
		DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog", "id,name,number,parent",
				filter.toArray(), "level,sequence");
		if (query == null) {
			return catalogRootNode;
		}
		for (DynamicObject catalogObjValue : query) {
			Object catalogId = catalogObjValue.get("id");
			String parentId = catalogObjValue.getString("parent");
			String name = catalogObjValue.getString("name");

			EbTreeNode node = new EbTreeNode();
			node.setId(catalogId.toString());
			node.setText(name);
			node.setParentid(parentId);
			catalogMap.put(catalogId.toString(), node);
		}
		// This is a second pass over the same rows. Every catalog node already exists from the
		// first pass, so parent lookup does not depend on the level,sequence order of the query.
		for (DynamicObject catalogObjValue : query) {
			Object catalogId = catalogObjValue.get("id");
			String parentId = catalogObjValue.getString("parent");
			String number = catalogObjValue.getString("number");

			TreeNode node = catalogMap.get(catalogId.toString());

			Map<String, String> dataMap = new HashMap<>(16);
			// 标记节点下无模板
			dataMap.put("hasTemplate", "0");
			node.setData(dataMap);

			TreeNode parentNode = catalogMap.get(parentId);
			// The catalog numbered "root" with parent "0" replaces the helper's root only while
			// that root has an empty id. Its parent id is cleared so it acts as the top node.
			if (StringUtils.equals("root", number) && StringUtils.equals("0", parentId) && StringUtils.isEmpty(catalogRootNode.getId())) {
				catalogRootNode = node;
				catalogRootNode.setParentid("");
			} else {
				if (parentNode != null) {
					parentNode.addChild(node);
				}
			}
		}

		QFilter filter1 = new QFilter("id", "in", templateIdSet);
		DynamicObjectCollection templateEntity = QueryServiceHelper.query("eb_templateentity",
				"id,name,number,templatecatalog", filter1.toArray(), "number");
		for (DynamicObject templateObj : templateEntity) {
			Object templateId = templateObj.get("id");
			String templatecatalog = templateObj.getString("templatecatalog");

			EbTreeNode node = new EbTreeNode();
			node.setId(templateId.toString());
			node.setText(templateObj.getString("name"));
			node.setParentid(templatecatalog);
			node.setLongNumber(templateObj.getString("number"));
			TreeNode catalogNode = catalogMap.get(templatecatalog);
			// A template whose catalog is not in this model's catalog list is attached directly
			// under the root, so it is still shown.
			if (catalogNode == null) {
				catalogRootNode.addChild(node);
				continue;
			}
			Map<String, String> data = (Map<String, String>) catalogNode.getData();
			data.put("hasTemplate", "1");
			catalogNode.addChild(node);
		}
		// 下面判断哪些目录节点需要移除
		List<TreeNode> needToDeleteNodes = new ArrayList<>(16);
		// Each call walks its whole subtree in post-order, so a child's hasTemplate flag is final
		// before the parent reads it.
		for (Map.Entry<String, TreeNode> catalogEntry : catalogMap.entrySet()) {
			TreeNode value = catalogEntry.getValue();
			if(value.getData()==null){
				continue;
			}
			templateCatalogNodeHasTemp(value, needToDeleteNodes);
		}

		for (TreeNode needToDeleteNode : needToDeleteNodes) {
			String id = needToDeleteNode.getId();
			catalogRootNode.getTreeNode(id, 20);
			catalogRootNode.deleteChildNode(id);
		}

		return catalogRootNode;
	}

	private void templateCatalogNodeHasTemp(TreeNode catalogNode, List<TreeNode> needToDeleteNodes) {
		if (catalogNode == null || CollectionUtils.isEmpty(catalogNode.getChildren())) {
			return;
		}
		List<TreeNode> children = catalogNode.getChildren();
		// A child is queued for removal when its subtree contains no template. A catalog without
		// children returns early and keeps "0", so its parent queues it.
		for (TreeNode child : children) {
			templateCatalogNodeHasTemp(child, needToDeleteNodes);
			Map<String, String> data = (Map<String, String>) child.getData();
			if (data == null) {
				continue;
			}
			String hasTemplate = data.get("hasTemplate");
			if (StringUtils.equals("1", hasTemplate)) {
				Map<String, String> data1 = (Map<String, String>) catalogNode.getData();
				data1.put("hasTemplate", "1");
			} else {// 删除节点
				needToDeleteNodes.add(child);
			}
		}
	}

	private void buildOrgTree() {
		TreeView orgTreeView = (TreeView) getControl("orgtree");
		orgTreeView.deleteAllNodes();
		deleteAllNodeInCache("orgtab");

		// Any node left over from a previous build was cleared from the view and the page cache
		// just above, so no old node survives the rebuild.
		TreeNode node = buildOrgNodes();
		orgTreeView.updateNode(node);
		orgTreeView.addNode(node);
		orgTreeView.expand(node.getId());

		Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
		cacheAllNode(node, treeNodesCache);
		setOrgTreeNodesCacheMap(treeNodesCache);
		// 组织机构存入缓存
		cacheTreeNode("orgtree", node);
		List<TreeNode> children = node.getChildren();
		// Export and import buttons are only usable when at least one organization node exists.
		// The first child gets the default focus.
		if (CollectionUtils.isNotEmpty(children)) {
			TreeNode treeNode = children.get(0);
			focusLeftTreeNode(orgTreeView, treeNode);
			orgTreeView.expand(treeNode.getId());
			getView().setEnable(true, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg");
			getView().setVisible(true, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg");
		} else {
			focusLeftTreeNode(orgTreeView, node);
			getView().setEnable(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg");
			getView().setVisible(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg");
		}
	}

	private void cacheTreeNode(String cacheKey, TreeNode node) {
		// 缓存左侧树节点信息
		String compress = NewGzipUtils.compress(node);
		getPageCache().put(cacheKey, compress);
	}

	private TreeNode getTreeNode(String cacheKey) {
		String cacheData = getPageCache().get(cacheKey);
		if (StringUtils.isEmpty(cacheData)) {
			return null;
		}
		return (TreeNode) NewGzipUtils.unCompress(cacheData);
	}

	private void rebuildOrgTreeCache() {
		// With no cached org tree there is nothing to rebuild, and the id to node map stays as it
		// was.
		String orgTreeRootNodeStr = this.getPageCache().get("orgtree");
		if (StringUtils.isEmpty(orgTreeRootNodeStr)) {
			return;
		}
		TreeNode rootNode = getTreeNode("orgtree");
		Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
		cacheAllNode(rootNode, treeNodesCache);
		setOrgTreeNodesCacheMap(treeNodesCache);
	}

	/**
	 * 缓存所有节点
	 */
	private void cacheAllNode(TreeNode node, Map<String, TreeNode> treeNodesCache) {
		if (node != null && !CollectionUtils.isEmpty(node.getChildren())) {
			treeNodesCache.put(node.getId(), node);
			List<TreeNode> children = node.getChildren();
			for (TreeNode child : children) {
				treeNodesCache.put(child.getId(), child);
				cacheAllNode(child, treeNodesCache);
			}
		} else {
			return;
		}
	}

	/**
	 * The tab name maps to the cache key, and "templatetab" clears "templatetree". Unknown names
	 * do nothing.
	 */
	private void deleteAllNodeInCache(String tabName) {
		if ("orgtab".equals(tabName)) {
			getPageCache().remove("orgtree");
		} else if ("templatetab".equals(tabName)) {
			getPageCache().remove("templatetree");
		} else if ("templatecatalogtree".equals(tabName)) {
			getPageCache().remove("templatecatalogtree");
		}
	}

	private TreeNode buildOrgNodes() {
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		TreeNode rootNode = getReportPreparationListHelper()
				.getEntityRootNode(getModelCacheHelper(), getSchemeOrgViewId());
		if (modelCacheHelper == null)
			return rootNode;

		Long schemeId = getSchemeId();

		Set<Long> entityIdSet = getReportPreparationListLocal().getEntityIdSet();
		if (CollectionUtils.isEmpty(entityIdSet)) {
			return rootNode;
		}
		// key是id value是node 方便父子关系维护
		Map<Long, TreeNode> treeNodeMap = new HashMap<>(16);

		Long schemeOrgViewId = getSchemeOrgViewId();
		// A node is built for every member found, including disabled ones. Their disable dates are
		// fetched in one query below.
		Set<Long> disableMemberIds = new HashSet<>(entityIdSet.size());
		for (Long entityId : entityIdSet) {
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, entityId);
			if (member == null) {
				continue;
			}
			if (member.isDisable()) {
				disableMemberIds.add(member.getId());
			}

			Long parentId = member.getParentId();
			TreeNode treeNode = buildOrgTreeNode(parentId, schemeId + "", entityId, member.getName(),
					member.getNumber());
			treeNodeMap.put(entityId, treeNode);
		}

		DynamicObject schemeObj = getCurrentSchemeAssign();
		// The time stays 0 when there is no scheme assignment or no create date, so no disabled
		// member is hidden then.
		long createtime = 0;
		if (schemeObj != null) {
			Date createDate = schemeObj.getDate("createdate");
			if (createDate != null) {
				createtime = createDate.getTime();
			}
		}
		QFilter qFilter = new QFilter("id", "in", disableMemberIds);
		DynamicObjectCollection disableMembers = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(),
				"id,number,disabledate", qFilter.toArray());

		Map<Long, DynamicObject> disableMembersMap = disableMembers.stream()
				.collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
		for (Long entityId : entityIdSet) {
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, entityId);
			if (member == null) {
				continue;
			}
			if (member.isDisable()) {
				DynamicObject memberObj = disableMembersMap.get(entityId);
				// An unknown disable date counts as never disabled. Example: disabled at 100 and
				// scheme created at 200 means the member is left out of the tree, while disabled
				// at 300 keeps it.
				long disabletime = Long.MAX_VALUE;
				if (memberObj != null) {
					Date disabledate = memberObj.getDate("disabledate");
					if (disabledate != null) {
						disabletime = disabledate.getTime();
					}
				}
				if (disabletime < createtime) {
					continue;
				}
			}
			Long parentId = member.getParentId();
			TreeNode parentNode = treeNodeMap.get(parentId);
			// This node is never null, because the same member lookup succeeded in the first loop
			// and put it into treeNodeMap.
			TreeNode node = treeNodeMap.get(entityId);
			node.setCheckable(true);
			// When the direct parent is not in the set, the node hangs under the first ancestor
			// from getParents that is in the set. It goes under the root when there is none.
			if (parentNode == null) {
				Member orgParentMember = null;
				List<Member> parents = modelCacheHelper.getParents(schemeOrgViewId, member, false);
				for (Member parent : parents) {
					if (entityIdSet.contains(parent.getId())) {
						orgParentMember = parent;
						break;
					}
				}

				if (orgParentMember == null) {
					rootNode.addChild(node);
					continue;
				}

				TreeNode node1 = treeNodeMap.get(orgParentMember.getId());
				if (node1 == null) {
					rootNode.addChild(node);
					continue;
				}
				node1.addChild(node);
				continue;
			}
			parentNode.addChild(node);
		}
		sortOrgNodeByDimManger(rootNode, getOrgNumberSeqOfDeep());
		return rootNode;
	}

	/**
	 * Deeper levels are sorted first. Siblings are ordered by the sequence that
	 * getOrgNumberSeqOfDeep gives for their long number.
	 */
	private void sortOrgNodeByDimManger(TreeNode node, Map<String, Integer> entityViewMemberSeq) {

		if (node == null || CollectionUtils.isEmpty(node.getChildren())) {
			return;
		}
		List<TreeNode> children = node.getChildren();
		for (TreeNode child : children) {
			sortOrgNodeByDimManger(child, entityViewMemberSeq);
		}
		children.sort((o1, o2) -> {

			String number1 = o1.getLongNumber();
			String number2 = o2.getLongNumber();
			if (number1 != null && number2 != null) {
				Integer seq1 = entityViewMemberSeq.get(number1);
				Integer seq2 = entityViewMemberSeq.get(number2);
				if (seq1 == null || seq2 == null) {
					return -1;
				}
				if (seq1.compareTo(seq2) != 0) {
					return seq1.compareTo(seq2);
				}
			}
			return -1;
		});
	}

	public Long getSchemeId() {

		// A quote cached for a hyperlinked process takes precedence over the scheme chosen in the
		// filter field.
		if (isFromHyperLink(this.getCurrentReportProcessId())) {
			ReportProcessQuote hyperLinkQuote = getHyperLinkQuote(this.getCurrentReportProcessId());
			if (hyperLinkQuote != null) {
				return hyperLinkQuote.getSourceId();
			}
		}
		Object schemecondition = this.getModel().getValue("schemecondition");
		if (schemecondition == null) {
			// 0 means no scheme is selected.
			return 0L;
		}
		return ((DynamicObject) schemecondition).getLong("id");
	}

	private ReportProcessQuote getHyperLinkQuote(Long processId) {
		// There is one cached JSON quote per report process id. Without one, this returns null.
		String s = this.getPageCache().get("HYPERLINK_REPORTPROCESSQUOTE_" + processId);
		if (StringUtils.isNotEmpty(s)) {
			return (ReportProcessQuote) SerializationUtils.fromJsonString(s, ReportProcessQuote.class);
		}
		return null;
	}

	private DynamicObject getSchemeObj() {
		Object schemecondition = this.getModel().getValue("schemecondition");
		if (schemecondition == null) {
			return null;
		}
		return ((DynamicObject) schemecondition);
	}

    protected Long getSchemeOrgViewId() {
        /*
         * 从超链接进入时，根据上下文ID获取组织视图；否则取搜索区方案上的组织视图。
         */

        if (isFromHyperLink(this.getCurrentReportProcessId())) {
            // If no quote is found, this falls through to the scheme selected in the search area.
            ReportProcessQuote hyperLinkQuote = this.getHyperLinkQuote(this.getCurrentReportProcessId());
            if (hyperLinkQuote != null) {
                return hyperLinkQuote.getSourceId3();
            }
        }

        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            // 0 means no scheme is selected. Callers receive 0 and never null on this path.
            return 0L;
        }
        return ((DynamicObject)schemecondition).getLong("orgview.id");
    }



    public Long getSchemeBizRange() {
        Object schemecondition = this.getModel().getValue("schemecondition");
        if (schemecondition == null) {
            return 0L;
        }
        return ((DynamicObject)schemecondition).getLong("bizrange.id");
    }

    /**
     * 获取方案下的组织成员
     */
    private Map<Long, Member> buildOrgMemberMap() {
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();

        Map<Long, Member> orgMemberMap = new HashMap<>(16);

        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        // Without a model cache, the map is empty and no org hierarchy can be built.
        if (modelCacheHelper == null) {
            return orgMemberMap;
        }

        for (Long entityId : entityIdSet) {
            Member member =
                modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), this.getSchemeOrgViewId(), entityId);
            // Entities missing from the org view are left out of the map.
            if (member == null) {
                continue;
            }

            orgMemberMap.put(entityId, member);
        }

        return orgMemberMap;
    }

    /**
     * 构建组织树节点
     */
    private TreeNode buildOrgTreeNode(Long parentId, String schemeId, Long orgId, String nodeName, String number) {
        EbTreeNode treeNode = new EbTreeNode();
        // Node ids have the form "schemeId#orgId". getLeftTreeNodeIds splits on "#" and reads
        // index 1, and looks checked orgs up with the same key, so all three places must keep this
        // format.
        treeNode.setId(schemeId + "#" + orgId.toString());
        treeNode.setData(schemeId);
        treeNode.setText(nodeName);
        treeNode.setLongNumber(number);
        treeNode.setParentid(parentId.toString());
        return treeNode;
    }

    private Member getOrgParentMember(Member entity, Map<Long, Member> orgMemberMap) {
        if (orgMemberMap == null || entity == null) {
            return null;
        }

        /*
         * 这种方式不是完全可靠的，比如
         * 1号公司
         * --2号公司
         * ----3号公司
         * ----4号公司
         *
         * 5号公司
         * --3号公司
         * --4号公司
         *
         * 方案中组织成员有3号公司，4号，5号公司
         * 树形结构要求是这样的
         * --5号公司
         * ----3号公司
         * ----4号公司
         * 但是如果是2个子节点去寻找，找到的都是1号公司
         *
         * 可以拿到多个父级，然后拿组织层级最大的
         */
        List<Member> allParentMembers = new ArrayList<>(16);
        for (Member value : orgMemberMap.values()) {
            if (value == null) {
                continue;
            }

            if (value.getId().equals(entity.getId())) {
                continue;
            }

            // 组织层级比较
            if (value.getLevel() >= entity.getLevel()) {
                continue;
            }

            // Only null versus non-null matters here. The returned member is the entity's direct
            // parent inside this subtree, not necessarily the candidate itself.
            Member member = compareAllChildIsParent(value, entity);
            if (member == null) {
                continue;
            }

            allParentMembers.add(value);
        }

        // Picks the deepest ancestor found in the scheme, which is the nearest one. For example,
        // if org 3 sits under org 2 (level 2) and org 5 (level 1), and both are in the map, org 2
        // is chosen. Returns null when no member of the map is above the entity.
        return allParentMembers.stream().max(Comparator.comparing(Member::getLevel)).orElse(null);
    }

    /**
     * Depth-first search under the given parent. It returns the member whose child list holds the
     * entity, or the parent itself when the parent is a leaf with the entity's id. It returns null
     * when the entity is not in the subtree.
     */
    private Member compareAllChildIsParent(Member parent, Member entity) {
        if (parent == null || entity == null) {
            return null;
        }

        List<Member> children = parent.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            if (parent.getId().equals(entity.getId())) {
                return parent;
            }

            return null;
        }

        for (Member child : children) {
            if (child.getId().equals(entity.getId())) {
                return parent;
            }
            Member member = compareAllChildIsParent(child, entity);
            if (member != null) {
                return member;
            }
        }

        return null;
    }

    /**
     * 搜索值设置
     */
    private void setSearchValue(Long yearId, Long versionId, Long datatypeId, Long schemeId, Long schemeAssignId) {
        this.getModel().setValue("year", yearId);
        this.getModel().setValue("version", versionId);
        this.getModel().setValue("datatype", datatypeId);
        this.getModel().setValue("schemecondition", schemeId);
        this.getModel().setValue("schemeassign", schemeAssignId);
    }

    /**
     * 初始化搜索区默认值
     */
    private void initSearchValue() {
        ReportPreparationSchemeAssignFilter listFilter = getDefaultSchemeAssignFilter();
        if (listFilter == null) {
            // Without a default assignment, every search field is cleared.
            this.setSearchValue(null, null, null, null, null);
            return;
        }

        this.setSearchValue(listFilter.getPeriodId(), listFilter.getVersionId(), listFilter.getDataTypeId(),
            listFilter.getSchemeId(), listFilter.getSchemeAssignId());
    }


    public Long getCurrentSchemeAssignId() {
        /*
         * 从超链接进入时，根据上下文ID获取方案任务；否则取当前选中的方案任务。
         */

        if (isFromHyperLink(this.getCurrentReportProcessId())) {
            // If no quote is found, this falls back to the currently selected scheme assignment,
            // and then to 0.
            ReportProcessQuote hyperLinkQuote = this.getHyperLinkQuote(this.getCurrentReportProcessId());
            if (hyperLinkQuote != null) {
                return hyperLinkQuote.getSourceId2();
            }
        }

        DynamicObject currentSchemeAssign = this.getCurrentSchemeAssign();
        if (currentSchemeAssign != null) {
            return currentSchemeAssign.getLong("id");
        }
        return 0L;
    }

    /**
     * 获取方案任务默认值
     */
    private DynamicObject getDefaultSchemeAssignRecord() {
        // The default assignment needs defaultassign = "1", a scheme that is not disabled, and
        // applyscope other than "2". Query errors are logged and yield null.
        QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
        filter.and("defaultassign", QCP.equals, "1");

        // 分配方案中的方案必须是启用状态
        filter.and("scheme.status", QCP.not_equals, RptSchemeStatusEnum.DISABLE.getNumber());
        filter.and("applyscope", QCP.not_equals, "2");

        try {
            return QueryServiceHelper.queryOne("eb_schemeassign", "id, scheme, year, datatype, version",
                filter.toArray());
        } catch (Exception exception) {
            log.error("getListFilter error:");
            log.error(exception);
        }

        return null;
    }

    /**
     * Unlike the default lookup, this matches every assignment of the model whose scheme is not
     * disabled. It returns null, not an empty collection, when the query throws.
     */
    private DynamicObjectCollection getSchemeAssignRecord() {
        QFilter filter = new QFilter("model", QCP.equals, this.getModelId())
                .and(new QFilter("scheme.status", QCP.not_equals, RptSchemeStatusEnum.DISABLE.getNumber()));

        try {
            return QueryServiceHelper.query("eb_schemeassign", "id, scheme, year, datatype, version",
                filter.toArray());
        } catch (Exception exception) {
            log.error("getListFilter error:");
            log.error(exception);
        }

        return null;
    }

    /**
     * 从审批流进入，初始化默认值
     */
    private void initSearchValueFromApprove() {
        // 如果是从审批流进来 审批流会传一个报表上下文过来 先拿到报表上下文 再从报表任务方案中获取到年,版本,套表,方案,方案分配
        List<Long> rptProcessIdListFromApprove = getRptProcessIdListFromApprove();
        if (CollectionUtils.isEmpty(rptProcessIdListFromApprove)) {
            return;
        }
        List<ReportProcess> reportProcessList =
            ReportProcessServiceImpl.getInstance().getReportProcessList(new HashSet<>(rptProcessIdListFromApprove));
        if (CollectionUtils.isEmpty(reportProcessList)) {
            return;
        }
        // Only the first report process is read for period, data type and version.
        ReportProcess reportProcess = reportProcessList.get(0);
        Long schemeIdFromApprove = getSchemeIdFromApprove();
        // 根据方案和任务去 找到方案任务
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
        qFilter.and("scheme", QCP.equals, schemeIdFromApprove);
        qFilter.and("year", QCP.equals, reportProcess.getPeriodId());
        qFilter.and("datatype", QCP.equals, reportProcess.getDataTypeId());
        qFilter.and("version", QCP.equals, reportProcess.getVersionId());
        DynamicObject dynamicObject =
            QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        // 设置方案任务
        if (dynamicObject != null) {
            setSearchValue(reportProcess.getPeriodId(), reportProcess.getVersionId(), reportProcess.getDataTypeId(),
                schemeIdFromApprove, dynamicObject.getLong("id"));
        }
    }

    private Long getSchemeIdFromApprove() {
        String sourceId = this.getPageCache().get("source");
        return IDUtils.toLong(sourceId);
    }

    private QFilter filterReportProcessListByFilter() {
        QFilter qFilter = null;

        String qFilterStr = this.getPageCache().get("qFilters");
        boolean containStatus = false;
        if (StringUtils.isNotEmpty(qFilterStr)) {
            // The page cache holds the custom filters as a Base64-serialized List of QFilter.
            List<QFilter> qFilters = (List<QFilter>)SerializationUtils.deSerializeFromBase64(qFilterStr);
            for (QFilter filter : qFilters) {
                // 如果自定义过滤方案包含了状态就不强制filter
                if ("status".equals(filter.getProperty())) {
                    containStatus = true;
                }
                if (qFilter == null) {
                    qFilter = filter;
                } else {
                    qFilter.and(filter);
                }
            }
        }
        // This applies only on the org tab in org-commit-check mode. It limits rows to unprepared,
        // temporarily saved and incomplete statuses.
        if (!containStatus && ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView())
            && "orgtab".equals(this.getCurrentTab())) {
            QFilter orgCommitFilter =
                new QFilter("status", QCP.in, new String[] {BgTaskStateEnum.UNPREPARED.getNumber(),
                    BgTaskStateEnum.TEMPSAVE.getNumber(), BgTaskStateEnum.INCOMPLETE.getNumber()});
            if (qFilter == null) {
                qFilter = orgCommitFilter;
            } else {
                qFilter.and(orgCommitFilter);
            }
        }

        QFilter fastQFilter = null;
        String fastFilterStr = this.getPageCache().get("fastFilters");
        if (StringUtils.isNotEmpty(fastFilterStr)) {
            List<List<QFilter>> fastFilters = (List<List<QFilter>>)SerializationUtils.deSerializeFromBase64(fastFilterStr);
            // Filters inside one fast-filter group are OR-ed, and the groups are AND-ed. For
            // example, [[a, b], [c]] becomes (a or b) and c.
            for (List<QFilter> fastFilter : fastFilters) {
                QFilter fastGroupFilter = null;
                for (QFilter filter : fastFilter) {
                    String cp = filter.getCP();
                    if (StringUtils.equals(QCP.like, cp)) {
                        // The user text is escaped first and then wrapped in "%", so it matches as
                        // a substring while its own "_" and "%" stay literal. This changes the
                        // deserialized filter in place.
                        filter.__setValue("%" + this.escape(filter.getValue() + "") + "%");
                    }
                    if (fastGroupFilter == null) {
                        fastGroupFilter = filter;
                    } else {
                        fastGroupFilter.or(filter);
                    }
                }
                if (fastQFilter == null) {
                    fastQFilter = fastGroupFilter;
                } else {
                    fastQFilter.and(fastGroupFilter);
                }
            }
        }

        String needDefaultQuery = this.getPageCache().get("needDefaultQuery");
        QFilter defaultFilter = null;
        // The platform default filter scheme is applied only while the "needDefaultQuery" cache
        // entry is empty or absent.
        if (StringUtils.isEmpty(needDefaultQuery)) {
            List<FilterScheme> filterSchemes = FilterServiceHelper.getSchemeList("eb_reportprocess");
            Optional<FilterScheme> first = filterSchemes.stream().filter(FilterScheme::isDefault).findFirst();
            if (first.isPresent()) {
                defaultFilter =
                    FilterServiceHelper.getQFilterByFilterScheme(first.get(), "eb_reportprocess", null);
            }
        }


        // All non-null parts are AND-ed together. QFilter.and modifies the first non-null filter
        // and does not create a new one. The result is null when there is no custom, fast or
        // default filter.
        if (qFilter != null) {
            if (fastQFilter != null) {
                qFilter.and(fastQFilter);
            }
            if (defaultFilter != null) {
                qFilter.and(defaultFilter);
            }
        } else if (fastQFilter != null) {
            qFilter = fastQFilter;
            if (defaultFilter != null) {
                qFilter.and(defaultFilter);
            }
        } else if (defaultFilter != null) {
            qFilter = defaultFilter;
        }

        return qFilter;
    }

    private String escape(String content) {
        if (content != null && !content.trim().isEmpty()) {
            // Backslashes must be doubled first; otherwise the backslashes added by the later
            // replacements would be doubled too. For example, "a_b%" becomes "a\_b\%". Null or
            // blank input is returned unchanged.
            content = content.replaceAll("\\\\", "\\\\\\\\");
            content = content.replaceAll("_", "\\\\_");
            content = content.replaceAll("%", "\\\\%");
            content = content.replaceAll("'", "\\\\'");
        }
        return content;
    }

    /**
     * 是否存在方案任务
     */
    private Boolean checkSchemeAssign() {
        // Unselected search fields are compared as 0, so the check passes only for a fully
        // matching assignment.
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
        qFilter.and("scheme", QCP.equals, getSchemeId());
        qFilter.and("year", QCP.equals, getPeriodId());
        qFilter.and("version", QCP.equals, getVersionId());
        qFilter.and("datatype", QCP.equals, getDataTypeId());
        DynamicObject dynamicObject =
            QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        return dynamicObject != null;
    }

    private List<ReportProcess> getReportProcessFromApprove(QFilter qFilter) {
        List<ReportProcess> result = new ArrayList<>(16);

        List<Long> rptIdList = getRptProcessIdListFromApprove();
        if (CollectionUtils.isEmpty(rptIdList)) {
            return result;
        }

        // 任务数过多时分批查询
        if (rptIdList.size() > 10000) {
            Set<Long> part = new HashSet<>(16);
            List<Set<Long>> parts = new ArrayList<>(16);
            parts.add(part);

            int count = 0;
            for (Long rptId : rptIdList) {
                if (count < 10000) {
                    part.add(rptId);
                } else {
                    count = 0;
                    part = new HashSet<>(16);
                    part.add(rptId);
                    parts.add(part);
                }
                count++;
            }

            for (Set<Long> longs : parts) {
                QFilter filter = new QFilter("id", QCP.in, longs);
                if (qFilter != null) {
                    // The same caller filter is AND-ed into every batch query.
                    filter.and(qFilter);
                }

                DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess",
                    "id,template, entity, version,datatype, period, status, model,submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill",
                    filter.toArray(), "template.number asc");
                for (DynamicObject dynamicObject : query) {
                    result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject));
                }
            }
        } else {
            QFilter filter = new QFilter("id", QCP.in, rptIdList);
            if (qFilter != null) {
                filter.and(qFilter);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess",
                "id,template, entity, version,datatype, period, status, model,submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill",
                filter.toArray(), "template.number asc");
            for (DynamicObject dynamicObject : query) {
                result.add(ReportProcess.createProcessFromDynamicObjectV2(dynamicObject));
            }
        }

        return result;
    }



    protected Long getPeriodId() {
        Object year = getModel().getValue("year");
        if (year == null) {
            return 0L;
        }
        return ((DynamicObject)year).getLong("id");
    }

    protected Long getDataTypeId() {
        Object datatype = getModel().getValue("datatype");
        if (datatype == null) {
            return 0L;
        }
        return ((DynamicObject)datatype).getLong("id");
    }

    protected Long getVersionId() {
        Object version = getModel().getValue("version");
        if (version == null) {
            return 0L;
        }
        return ((DynamicObject)version).getLong("id");
    }

    /**
     * 获取审批流条件中的任务id集
     */
    private List<Long> getRptProcessIdListFromApprove() {
        List<Long> result = new ArrayList<>(16);

        String billProcessId = this.getPageCache().get("BILL_PROCESSID");
        if (StringUtils.isBlank(billProcessId)) {
            return result;
        }

        // BILL_PROCESSID is a JSON array of report process ids. An empty list is returned when it
        // is blank.
        return (List<Long>)SerializationUtils.fromJsonString(billProcessId, List.class);
    }

    /**
     * 获取过滤列表缓存ID
     */
    private String getFilterListCacheId() {
        return this.getPageCache().get("filterListCacheId");
    }

    /**
     * 清理服务内存数据
     */
    private void clearCacheId() {
        // This releases both server-side list holders. Later reads must rebuild them.
        this.setReportPreparationListLocal(null);
        this.setReportPreparationListLocalSmall(null);
    }

    /**
     * 左树选中的组织和模板
     */
    public List<Long> getLeftTreeNodeIds(Boolean isAllNode) {
        String focusNodeId = this.getFocusNodeId();
        if (StringUtils.isBlank(focusNodeId)) {
            return new ArrayList<>(16);
        }
        String currentTab = this.getCurrentTab();

        List<TreeNode> children = new ArrayList<>(16);
        List<Long> nodeIds = new ArrayList<>(16);

        ReportPreparationListHelper reportPreparationListHelper = this.getReportPreparationListHelper();

        if ("orgtab".equals(currentTab)) {
            // 组织树
            Long schemeId = this.getSchemeId();

            Map<String, TreeNode> orgTreeNodesCacheMap = this.getOrgTreeNodesCacheMap();
            // The org tree cache is built lazily. If it is still empty after the rebuild, the
            // entry grid is cleared and no ids are returned.
            if (orgTreeNodesCacheMap == null || orgTreeNodesCacheMap.size() == 0) {
                this.rebuildOrgTreeCache();
            }

            Map<String, TreeNode> treeNodesMap = this.getOrgTreeNodesCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.deleteEntryData();
                return nodeIds;
            }
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(focusNodeId)) {
                TreeNode entityRootNode =
                    reportPreparationListHelper.getEntityRootNode(this.getModelCacheHelper(), this.getSchemeOrgViewId());
                focusNodeId = entityRootNode.getId();
            }
            TreeNode rootNode = treeNodesMap.get(focusNodeId);
            if (rootNode == null) {
                return nodeIds;
            }

            // In org-commit-check mode, ids come from the checked nodes instead of the focused
            // node. The focused node is only required to exist.
            if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(this.getView())) {
                // 获取当前勾选的节点
                Set<Long> checkedLeftOrgIds = this.getCheckedLeftOrgIds();

                for (Long checkedLeftOrgId : checkedLeftOrgIds) {
                    rootNode = treeNodesMap.get(schemeId + "#" + checkedLeftOrgId);
                    if (rootNode == null) {
                        continue;
                    }
                    children.add(rootNode);
                    // 勾选了包含子组织，或要求取全部节点
                    if (BooleanUtils.isTrue(this.getOrgAllChildChkValue()) || isAllNode) {
                        this.getAllChildren(rootNode, children);
                    }
                }
            } else {
                children.add(rootNode);
                if (BooleanUtils.isTrue(this.getOrgAllChildChkValue()) || isAllNode) {
                    this.getAllChildren(rootNode, children);
                }
            }

            for (TreeNode child : children) {
                String[] split = child.getId().split("#");
                // Nodes whose id has no "#orgId" part, such as a root without an org, contribute
                // no id.
                if (split.length <2)
                    continue;
                nodeIds.add(IDUtils.toLong(child.getId().split("#")[1]));
            }
        } else if ("templatetab".equals(currentTab)) {
            // 模板树
            rebuildTemplateTreeNodeCache();
            Map<String, TreeNode> treeNodesMap = this.getTemplateTreeNodesCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.rebuildTemplateTreeNodeCache();
            }

            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                this.deleteEntryData();
                return nodeIds;
            }

            TreeNode rootNode = treeNodesMap.get(focusNodeId);
            if (rootNode == null) {
                return nodeIds;
            }
            children.add(rootNode);
            // On the template tab, the whole subtree under the focused node is always included,
            // whatever isAllNode is.
            this.getAllChildren(rootNode, children);

            for (TreeNode child : children) {
                // Template node ids are plain numeric ids, without the "scheme#" prefix.
                nodeIds.add(IDUtils.toLong(child.getId()));
            }
        }

        return nodeIds;
    }

    private void renderRightList() {
        this.renderList(true);
    }

    private DynamicObject getNewestSchemeAssign() {
        // Only the latest assignment counts. Disabled schemes and applyscope "2" are excluded,
        // rows are sorted by assigntime descending, and the query is limited to one row.
        QFilter filter = new QFilter("model", "=", this.getModelId())
                .and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()))
                .and(new QFilter("applyscope", "!=", "2"));
        DynamicObjectCollection assignList = QueryServiceHelper.query("eb_schemeassign",
                "id, scheme, year, datatype, version",
                filter.toArray(), "assigntime desc", 1);
        // Null when the model has no matching assignment, so callers must handle null.
        if (CollectionUtils.isEmpty(assignList)) {
            //未找到匹配的方案，直接返回空
            return null;
        }
        return assignList.get(0);
    }

    /**
     * 获取当前录入表的下发记录
     */
    private DynamicObject getCurrentSchemeAssign() {
        // Matches on scheme, year, version and data type, with the year field compared to the
        // period id. Only id and createdate are loaded.
        QFilter qFilter = new QFilter("scheme", "=", this.getSchemeId());
        qFilter.and("year", "=", this.getPeriodId());
        qFilter.and("version", "=", this.getVersionId());
        qFilter.and("datatype", "=", this.getDataTypeId());
        return QueryServiceHelper.queryOne("eb_schemeassign", "id,createdate", qFilter.toArray());
    }

    @Override
    public void fireCurrTreeNodeClick() {
    }

    @Override
    public void filterCurrentUser(QFBuilder qb) {
    }

    // 页面过滤器-查询
    private void filterContainerSearchClick(SearchClickEvent evt) {
        // 初始化不执行第一次默认查询
        this.getPageCache().put("needDefaultQuery", "false");
        FilterParameter filterParameter = evt.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();// 高级筛选条件
        List<QFilter> fastQFilters = evt.getFastQFilters();// 快速筛选条件
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);// 转换qFilter成后台模式
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                // An empty string, not a missing key, marks "no fast filter". This way the filters
                // from an earlier search are overwritten rather than kept.
                this.getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                this.getPageCache().put("fastFilters", "");
            }
        } else {
            this.getPageCache().put("fastFilters", "");
        }

        if (CollectionUtils.isNotEmpty(qFilters)) {
            this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        } else {
            this.getPageCache().put("qFilters", "");
        }
        renderRightList();
    }

    /**
     * 转换qFilter成后台模式
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            String valueStr = (String) fastQFilter.getValue();
            if (StringUtils.isNotEmpty(valueStr)) {
                // Each fast filter value must contain a #. The text before the first # is the
                // property list and the rest is the value, so the value may itself contain #.
                // Without a #, indexOf returns -1 and substring(0, -1) throws.
                String property = valueStr.substring(0, valueStr.indexOf("#"));
                String value = valueStr.substring(valueStr.indexOf("#") + 1);
                // Several comma-separated properties and several "\b"-separated values produce
                // every pairing as its own like filter. For example "name,number#ab\bcd" gives
                // four filters: name like ab, name like cd, number like ab, number like cd.
                if (property.contains(",")) { // 多个字段模糊查询
                    String[] propertySplit = property.split(",");
                    for (String s : propertySplit) {
                        if (value.contains("\b")) { // 多个值模糊查询
                            // "\b" in a Java literal is the backspace character, and split treats
                            // it as that literal character, not the regex word boundary.
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(s, "like", string);
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(s, "like", value);
                            filters.add(qFilter);
                        }
                    }
                } else {
                    if (value.contains("\b")) { // 多个值模糊查询
                        String[] strings = value.split("\b");
                        for (String string : strings) {
                            QFilter qFilter = new QFilter(property, "like", string);
                            filters.add(qFilter);
                        }
                    } else {
                        QFilter qFilter = new QFilter(property, "like", value);
                        filters.add(qFilter);
                    }
                }
            }
            // The inner list is added even when the value is empty. The result therefore keeps one
            // entry per fast filter, in the same order.
            qFilters.add(filters);
        }
        return qFilters;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = new ArrayList<>(10);
        // Template and entity pickers are always limited to the current model. They are narrowed
        // further to the ids cached under "templateIds" or "entityIds" when those are present.
        if (StringUtils.equals("template.name", fieldName)) {// 数据模型-模型过滤
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            filters.add(qFilter);
            String templateIdStr = this.getPageCache().get("templateIds");
            if (StringUtils.isNotEmpty(templateIdStr)) { // 模板-IDS过滤
                List<Long> templateIds = (List<Long>) SerializationUtils.deSerializeFromBase64(templateIdStr);
                qFilter = new QFilter("id", "in", templateIds);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("entity.name", fieldName)) { // 主体-IDS过滤
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            filters.add(qFilter);
            String entityStr = this.getPageCache().get("entityIds");
            if (StringUtils.isNotEmpty(entityStr)) { // 主体-IDS过滤
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(entityStr);
                qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("submituser.name", fieldName)) { // 提交人过滤
            String submitUserIdStr = this.getPageCache().get("submitUserIds");
            if (StringUtils.isNotEmpty(submitUserIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(submitUserIdStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("modifier.name", fieldName)) { // 修改人过滤
            String modifierIdStr = this.getPageCache().get("modifierIds");
            if (StringUtils.isNotEmpty(modifierIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(modifierIdStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        }
        // Sets the list built here. For any other field name the list is empty.
        args.setQfilters(filters);
    }

    /**
     * 设置关联报表按钮是否可见
     */
    private void setWeaveVisible() {
        boolean exist = false;
        String templateId = this.getPageCache().get("current_rpt");
        // The button is hidden unless a report template is current and at least one
        // eb_weavedescentity row refers to it.
        if (kd.bos.util.StringUtils.isNotEmpty(templateId)) {
            exist = QueryServiceHelper.exists("eb_weavedescentity",
                    new QFilter[]{new QFilter("template", "=", IDUtils.toLong(templateId))});
        }
        this.getView().setVisible(exist, new String[]{"btn_weavedesc"});
    }

    private void updateModelLables() {
        // Assumes the model field is filled. Both labels show the same name.
        String modelname = ((DynamicObject) this.getModel().getValue("model")).getString("name");
        ((Label) this.getControl("modellabel")).setText(modelname);
        ((Label) this.getControl("modellabelrpt")).setText(modelname);
    }

    public RptPluginCommonLogic getRptPluginCommonLogic() {
        // Created on first use and reused for the rest of this plugin instance's life.
        if (rptPluginCommonLogic == null) {
            rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
        }
        return rptPluginCommonLogic;
    }

    @Override
    public String getMutexKey() {
        return getPageCache().get("mutexKey");
    }


    private void cacheMutexKey(ReportProcess process) {
        // With a null process the key cached earlier is left unchanged.
        if (process != null) {
            // The key is entity, template, version, data type and period joined by commas, e.g.
            // "1,2,3,4,5", before addCentralBillInfo extends it. The same report context always
            // gives the same key.
            String mutexKey = String.format("%s,%s,%s,%s,%s", process.getEntityId(),
                    process.getTemplateId(),
                    process.getVersionId(), process.getDataTypeId(), process.getPeriodId());
            mutexKey = addCentralBillInfo(mutexKey);
            getPageCache().put("mutexKey", mutexKey);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The lock is released only when this page uses mutex locking.
        if (this.isNeedMutexLock()) {
            this.getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        if (rows != null) {
            // Row numbers start at the event's start index. This way each style lands on its own
            // grid row even when the bound rows do not begin at zero.
            int i = e.getStartIndex();
            List<CellStyle> styleList = new ArrayList<>(16);
            for (RowDataEntity rowDataEntity : rows) {
                DynamicObject dataEntity = (DynamicObject) rowDataEntity.getDataEntity();
                String status = dataEntity.getString("status");
                String color;
                // Status holds display text, not a code, so the match relies on the same localized
                // strings. Rows that failed review get the same colour as unprepared ones.
                if (BgTaskStateEnum.UNPREPARED.getName().equals(status) || ResManager.loadKDString("审核未通过",
                        "ReportPreparationListPlugin_55", "epm-eb-formplugin", new Object[0]).equals(status)) { //审核未通过视同未制单
                    color = BgConstant.COLOR[0];
                } else if (BgTaskStateEnum.COMPLETED.getName().equals(status)) {
                    color = BgConstant.COLOR[1];
                } else {
                    // Any other status, including null, gets the third colour.
                    color = BgConstant.COLOR[2];
                }
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(i);
                style.setForeColor(color);
                styleList.add(style);
                i++;
            }
            EntryGrid entryGrid = ((EntryGrid) this.getView().getControl("billlist_entity"));
            // 设置字体颜色
            entryGrid.setCellStyle(styleList);
        }
    }

    /**
     * 如果存在状态，就转换过滤值
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        // A cached status is consumed once. It becomes the status column default and the cached
        // advanced filter, then it is cleared so later inits do not apply it again.
        String status = this.getPageCache().get("status");
        if (StringUtils.isNotEmpty(status)) {
            List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName();
                if ("status".equals(fieldName)) {
                    List<QFilter> qFilters = new ArrayList<>(1);
                    // Stored under "qFilters" in the same Base64 form a search uses, so the first
                    // query already applies this status.
                    qFilters.add(new QFilter("status", "=", status));
                    this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
                    commonFilterColumn.setDefaultValue(status);
                    this.getPageCache().put("status", "");
                }
            }
        }
    }

    @Override
    public void destory() {
        // Only a report plugin that was actually set is destroyed.
        if (abstractReportPlugin != null) {
            abstractReportPlugin.destory();
        }
    }

    @Override
    public String getBGRPSpecialEntity() {
        return null;
    }

    private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (MapUtils.isNotEmpty(returnMap)) {
            // Both taskinfo and its data field arrive as JSON strings, so they are parsed in two
            // steps.
            Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data") && taskInfo.get("data") != null) {
                Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
                // A "status" key in the data closes this view without any notification or refresh.
                if (data.containsKey("status")) {
                    this.getView().close();
                    return;
                }
                // When "status" is absent, the data must carry a boolean "success".
                boolean success = (boolean) data.get("success");
                if (success) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                            "ReportPreparationListPlugin_excel_01", "epm-eb-formplugin", new Object[0]));
                } else {
                    String errorMessage = (String) data.get("errorMessage");
                    String errorFileId = (String) data.get("errorFileId");
                    if (StringUtils.isNotEmpty(errorFileId)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.
                                loadSingle(errorFileId, "eb_exportfilelist");
                        if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) { // 下载
                            String processType = this.getPageCache().get("current_rpt_type");
                            if (StringUtils.isNotEmpty(processType)) {
                                // Registered only when the current report type is cached. Task
                                // reports use eb_executetask and all others use
                                // bgm_rptpreparation.
                                ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"),
                                        ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation",
                                        ApplicationTypeEnum.BGM.getAppnum(), 10000);
                            }
                            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", dynamicObject.getString("url"));
                            //下载成功次数
                            int download = dynamicObject.getInt("downloadcount") + 1;
                            dynamicObject.set("downloadcount", download);
                            // The stored message is cut to its first 2000 characters. Shorter or
                            // null messages are stored unchanged.
                            dynamicObject.set("errormsg", errorMessage != null && errorMessage.length() > 2000 ? errorMessage.substring(0, 2000) : errorMessage);
                            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        }
                    }
                    // Falls back to a generic failure text when no message came back.
                    this.getView().showErrorNotification(StringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("导入失败", "BgTaskExecuteImportPlugin_1", "epm-eb-formplugin", new Object[0]) : errorMessage);
                }
                // 刷新数据
                this.refreshReport();
            }
        }
    }

    private void handleImportCloseCallBack(ClosedCallBackEvent event) {
        Object backData = event.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            // Only a return map holding both fileUrl and customParams starts the import job.
            // Anything else, including null data, does nothing.
            if (returnMap.containsKey("fileUrl") && returnMap.containsKey("customParams")) {
                JobFormInfo jobFormInfo = BgmReportImportDataController.getInstance().getJobFormInfo(returnMap, this.getView(), this.getModelId());
                // When the job closes it returns to this plugin under the key
                // "importDataCloseCallBack".
                CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                JobForm.dispatch(jobFormInfo, this.getView());
            }
        }
    }

    /**
     * 报表（批量）导出回调
     */
    private void exportReportList(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData != null) {
            List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
            // Completion of the export comes back under "exportCloseCallBack". A null tips map
            // shows nothing.
            Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests, this.getView(), new CloseCallBack(this, "exportCloseCallBack"));
            if (returnTipsMap != null) {
                //导出成功
                String success = returnTipsMap.get("success");
                //部分导出失败
                String failed = returnTipsMap.get("failed");
                // Success text wins. The failure tip is shown only when there is no success text.
                if (StringUtils.isNotBlank(success)) {
                    this.getView().showSuccessNotification(success);
                    // 打开下载页面
                    ApproveOptimization.getInstance().openDownloadPage(this.getView(), this.getModelId());
                } else if (StringUtils.isNotBlank(failed)) {
                    this.getView().showTipNotification(failed);
                }
            }
        }
    }

    /**
     * 按组织导出
     */
    private void exportReportByOrg(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData != null) {
            Map<String, String> returnTipsMap = (Map<String, String>) returnData;
            //导出成功
            String success = returnTipsMap.get("success");
            //部分导出失败
            String failed = returnTipsMap.get("failed");
            // Success text wins. The failure tip is shown only when there is no success text.
            if (StringUtils.isNotBlank(success)) {
                this.getView().showSuccessNotification(success);
                // 打开下载页面
                openExportDataPage(ReportExportTypeEnum.EXPORT_BY_ORG);
            } else if (StringUtils.isNotBlank(failed)) {
                this.getView().showTipNotification(failed);
            }
        }
    }

    private void handleExportCloseCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (MapUtils.isNotEmpty(returnMap)) {
            Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo != null && taskInfo.size() > 0) {
                Map<String, String> data = (Map<String, String>) SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
                if (data != null && data.size() > 0) {
                    String errorMessage = data.get("errorMessage");
                    String exportFileId = data.get("exportFileId");
                    // An error message takes precedence over a file id. With neither, nothing is
                    // shown.
                    if (StringUtils.isNotEmpty(errorMessage)) {
                        this.getView().showErrorNotification(errorMessage);
                    } else if (StringUtils.isNotEmpty(exportFileId)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.
                                loadSingle(exportFileId, "eb_exportfilelist");
                        if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) { // 下载
                            String processType = this.getPageCache().get("current_rpt_type");
                            if (StringUtils.isNotEmpty(processType)) {
                                ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"),
                                        ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation",
                                        ApplicationTypeEnum.BGM.getAppnum(), 10000);
                            }
                            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", dynamicObject.getString("url"));
                            this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。",
                                    "BgmReportExportDataPlugin_10", "epm-eb-formplugin", new Object[0]));
                            // The count is raised and saved only when the file row exists and has
                            // a url.
                            int download = dynamicObject.getInt("downloadcount") + 1;
                            dynamicObject.set("downloadcount", download);
                            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        }
                    }
                }
            }
        }
    }

    /**
     * 审核节点
     */
    private void treeNodeForExamineReport() {
        // A new command is built on every call, always with the "examinereport_inlist" key.
        new BgExamineReportCommand("examinereport_inlist").execute(this);
    }

    /**
     * A null return from the examine report page closes this whole view. Any other return switches
     * back to the report panel and reloads the list.
     */
    private void examineCheckReportCallBack(ClosedCallBackEvent evt) {

        Object returnData = evt.getReturnData();

        if (returnData == null) {
            getView().close();
            return;
        }
        showExamineReportListPanel(false);
        refreshReportList();
    }

    /**
     * The examine list panel and flexpanelap are always shown opposite to each other. The cache
     * holds "1" only while the examine list is shown.
     */
    private void showExamineReportListPanel(boolean isShowExamineReportListPanel) {
        getView().setVisible(isShowExamineReportListPanel, new String[]{"flexpanelexalist"});
        getView().setVisible(!isShowExamineReportListPanel, new String[]{"flexpanelap"});

        getPageCache().put("isShowExamineReportList", isShowExamineReportListPanel ? "1" : null);

    }

    /**
     * Any cached value other than "1", including none, counts as hidden.
     */
    private boolean isShowExamineReportList(){
        return "1".equals(getPageCache().get("isShowExamineReportList"));
    }

    @Override
    public void sendMsg(CommandParam com) {
        sendMsg(this.getView(), com);
    }

    @Override
    public void dealMsg(CommandParam com) {

        // Operations not matched here are passed on to RptPluginCommonLogic.
        if ("refreshData".equals(com.getOperation())) {
            AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            if (abstractReportPlugin != null){
                // The modified flag is cleared before the refresh, so the reloaded report starts
                // out unmodified.
                abstractReportPlugin.setModified(false);
            }
            refreshReport();
        } else if ("switchFloating".equals(com.getOperation())) {
            String data = (String)com.getParam().get(0);
            Map<String, Object> param = (Map)com.getParam().get(1);
            ForecastHelper.switchFloating(data, param, getView(), this);

        } else if ("switchFloatingVersion".equals(com.getOperation())) {
            VersionConstrastHelper.switchFloating(com, getView(), this);
        }else if ("switchFloatingAdjustRecord".equals(com.getOperation())) {
            AdjustRecordHelper.switchFloating(com, getView(), this);
        }else if("adjustRecordChanged".equals(com.getOperation())){
            // Params are positional: row, column, new value. Row and column are cast directly
            // here, so they must arrive as Integer, while the other branches go through
            // Convert.toInt.
            int row = (int)com.getParam().get(0);
            int col = (int)com.getParam().get(1);
            Object value = (Object) com.getParam().get(2);
            Map<String, Object> valMap = new HashMap<>(16);
                valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
                valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
                valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
            getReportProcessPlugin().getSpreadContainer().updateCellValue(Collections.singletonList(valMap));
        }else if("showAdjustRecord".equals(com.getOperation())){
            getReportProcessPlugin().removeRemarkCol("remarkAdjrecord",true);//清除调整批注列
            Boolean isShowAll = Convert.toBool(com.getParam().get(0));
            // Base page JSON is cached per report process. Only isShowAll is overridden before the
            // adjust records are shown again.
            String jsonStr = getView().getPageCache().get("basePageJson_"+getCurrentReportProcessId());
            Map<String, String> pageJson = JSONUtils.parse(jsonStr, HashMap.class);
            pageJson.put("isShowAll",String.valueOf(isShowAll));

            AdjustRecordHelper.showAllRecords(this, getReportProcessPlugin(), pageJson);
        }else if("adjustRecordClick".equals(com.getOperation())){
            AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            int row = Convert.toInt(com.getParam().get(0));
            int col = Convert.toInt(com.getParam().get(1));
            //setSelection会触发点击事件，所以这里要用 setSelectionsWithoutNotify
            abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row, col, 1, 1), true);
        }else if("adjustRecordHasChanged".equals(com.getOperation())) {
            getReportProcessPlugin().setModified(true);
        }else if ("refreshVersionConstrast".equals(com.getOperation())) {
            new VersionConstrastHelper().versionconstast(this, getReportProcessPlugin(), true);
        }else if ("remarkVersionConstrastColor".equals(com.getOperation()) && !com.getParam().isEmpty()
                && com.getParam().get(0) instanceof VersionConstrastCheckDto) {
            //版本数据对比备注结果单元格背景色
            //清除填充
            getReportProcessPlugin().getView().getFormShowParameter().setCustomParam("reportfloatrows" + getReportProcessPlugin().getProcessId(), "");
            getReportProcessPlugin().updateCellColorByVersionConstrast((VersionConstrastCheckDto) com.getParam().get(0),true);
        }else if ("versionConstrastRowClick".equals(com.getOperation()) && com.getParam().size() >= 2) {
            AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                int row = Convert.toInt(com.getParam().get(0));
                int col = Convert.toInt(com.getParam().get(1));
                abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row, col, 1, 1), true);
            }
        }else if("clearVersionConstrast".equals(com.getOperation())){
            AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                abstractReportPlugin.clearVersionConstrastResult();
            }
        } else if ("removeVersionMark".equals(com.getOperation())) {
            //清除批注列
            AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                abstractReportPlugin.removeVersionMark();
            }
        }else {
            RptPluginCommonLogic.getInstance(this).dealMsg(com);
        }
    }


    /**
     * A blank number marks the results of every examine. A non-blank number keeps only that
     * examine's results. When there is no spread manager or no check report, it returns before the
     * existing remark column is removed.
     */
    @Override
    public void examineRemark(String number) {
        if (getReportProcessPlugin().getSpreadManager() == null) {
            return;
        }

        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessV1(getCurrentReportProcessId());
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
            return;
        }

        if (StringUtils.isNotBlank(number)) {
            examineCheckReportV1List = examineCheckReportV1List.stream().filter(x -> x.getExamineNumber().equals(number)).collect(Collectors.toList());
        }

        Set<String> examineNumbers = examineCheckReportV1List.stream().map(x -> x.getExamineNumber()).collect(Collectors.toSet());

        Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers, getModelId());

        // The old remark column is cleared before the new check colors are applied, so results
        // from an earlier run do not stay.
        getReportProcessPlugin().removeRemarkCol();
        getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReportV1List, examineSignColor);
    }

   @Override
    public void versionConstrastRemark(Object versionConstrastDto) {

        // 标记版本数据对比存在差异的报表单元格
        new VersionConstrastHelper().versionConstrastRemark(versionConstrastDto);

    }

    private String getSortInfoKey() {
        return "sortInfo" + getCurrentReportProcessId();
    }

    protected CommitCommandBGMReport getCommitPlugin(String key) {
	    return new CommitCommandBGMReport(key);
	}

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(
            evt, getModelId(), getView(),
            Sets.newHashSet("exit", "btn_exit")
        );
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        AdminModelUtil.checkAdminModeBeforeClick(
            evt, getModelId(), getView(),
            Sets.newHashSet("modelswitch", "treepanelswitchrpt")
        );
    }

    private void setCollapsible(String containerKey, String panelKey, boolean collapsible) {
        SplitContainer splitContainerAp = getControl(containerKey);
        splitContainerAp.setCollapse(panelKey, collapsible);
    }

    private boolean isFromAuditPage() {
	    return ApproveUtils.getInstance().isFromAuditPage(this.getView());
    }

    private boolean isFromHasDealPage() {
	    return ApproveUtils.getInstance().isFromHasDealPage(this.getView());
    }

    /**
     * Does nothing unless this page is an approve bill. Keys in inVisibleKeys get !visible and
     * keys in visibleKeys get visible, so passing false flips both groups.
     */
    private void setParentPageItemVisible(boolean visible) {
	    if (!isApproveBill()) {
	        return;
        }

	    IFormView parentView = this.getView().getParentView();

        parentView.setVisible(visible, new String[]{"flexpanelap"});

        Set<String> visibleKeys = new HashSet<>(16);
        Set<String> inVisibleKeys = new HashSet<>(16);
        // 已处理、已驳回
        if (isFromHasDealPage()) {
            inVisibleKeys.add("btn_cancel");
            inVisibleKeys.add("btn_submit");
        }
        // 待处理
        if (isFromAuditPage()) {
            inVisibleKeys.add("btn_cancel");
            // From the to-do page, submit is offered again only when the approve bill is in REJECT
            // status. In every other status it is hidden together with cancel.
            if (ApproveBillStatus.REJECT.getNumber().equals(BgTaskExecuteHelper.getBillStatus(0L, getApproveBillId().longValue()))) {
                // 单据已经被驳回
                visibleKeys.add("btn_submit");
            } else {
                inVisibleKeys.add("btn_submit");
            }
        }

        if (inVisibleKeys.size() != 0) {
            parentView.setVisible(!visible, inVisibleKeys.toArray(new String[0]));
        }
        if (visibleKeys.size() != 0) {
            parentView.setVisible(visible, visibleKeys.toArray(new String[0]));
        }


        // The visibility changes above were made on the parent view, so they are pushed to it
        // explicitly.
        this.getView().sendFormAction(parentView);
        // The split panel can collapse exactly when the parent items are shown.
        setCollapsible("splitcontainerap1", "splitpanelap2", visible);
    }

    /**
     * 操作按钮的事件监听
     *
     * @param args 操作的参数对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
	    super.afterDoOperation(args);
	    String operateKey = args.getOperateKey();
	    switch (operateKey) {
            case "refresh":
                refreshReportList();
                break;
            case "open":
                openSelectRpt(args);
                break;
            case "export":
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA, false);
                break;
            case "reject":
                // Rejecting the whole bill works through the parent view. Without one, the
                // operation does nothing.
                IFormView parentView = this.getView().getParentView();
                if (parentView == null) {
                    return;
                }

                Map<Long, Long> selectedReportProcessIdMap =
                        ApproveOptimization.getInstance().getSelectedReportProcessIdSet(this.getView());

                // Only the report process ids, the keys of the selected map, are passed to the
                // reject page.
                ApproveOptimization.getInstance().openRejectPage(
                        parentView,
                        new ApproveBillEditPlugin().getPluginName(),
                        ApproveOptimization.getInstance().getApproveId(this.getView()),
                        getModelId(),
                        selectedReportProcessIdMap.keySet()
                );
                // The reject page was opened on the parent view, so the action is sent to it from
                // here.
                this.getView().sendFormAction(parentView);
                break;
            case "rejectonreport":
                Map<Long, Long> _selectedReportProcessIdMap =
                        ApproveOptimization.getInstance().getSelectedReportProcessIdSet(this.getView());

                // Unlike "reject", this opens from the current view and hands over this page's
                // plugin name.
                ApproveOptimization.getInstance().openSingleRejectPage(
                        this.getView(),
                        getPluginName(),  // 当前页面是需要关闭的页面
                        ApproveOptimization.getInstance().getApproveId(this.getView()),
                        getModelId(),
                        _selectedReportProcessIdMap.keySet()
                );
                break;
            default:
                break;
        }
    }

    /**
     * Coming from the central list, only rows whose process id is a key of the process-bill map
     * get selected. Otherwise every row is selected. Old selection state is cleared first so
     * earlier rows are not opened too.
     */
    private void openAllRpt() {
        EntryGrid entryGrid = this.getControl("billlist_entity");
        entryGrid.clearEntryState();
        List<Integer> selectRows = new ArrayList<>(16);
        int rowCount = this.getModel().getEntryRowCount("billlist_entity");

        boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(this.getView());
        if (fromCentralList) {
            Map<String, List<Long>> processBillMap =
                    CentralOptimization.getInstance().getProcessBillMap(this.getView());

            for (int i = 0; i < rowCount; i++) {
                Long processId = ConvertUtils.toLong(getEntryValue("process", "id", i));
                if (processBillMap.containsKey(String.valueOf(processId))) {
                    selectRows.add(i);
                }
            }
        } else {
            for (int i = 0; i < rowCount; i++) {
                selectRows.add(i);
            }
        }

        entryGrid.selectRowsChanged(selectRows, new ArrayList<>(16));
        openSelectRpt();
    }

    /**
     * When the operation carries the EPM_OP_PARAM JSON map, the earlier selection is replaced by
     * the rows whose process id is a key of that map. The JSON is then cached under
     * PROCESS_BILL_MAP. With no parameter, the current selection is opened as it is.
     */
    private void openSelectRpt(AfterDoOperationEventArgs args) {
        Donothing operate = (Donothing) args.getSource();
        OperateOption option = operate.getOption();
        String params = option.getVariableValue(CentralOptimization.EPM_OP_PARAM, "");
        if (StringUtils.isNotEmpty(params)) {
            // 清除之前勾选的行
            EntryGrid entryGrid = this.getControl("billlist_entity");
            entryGrid.clearEntryState();
            // 待打开的行的序号
            List<Integer>selectRows = new ArrayList<>(16);
            // 待打开的行的数据
            Map<String, List<Long>> processBillMap = SerializationUtils.fromJsonString(params, HashMap.class);
            DynamicObjectCollection entity = this.getModel().getEntryEntity("billlist_entity");
            for (int i = 0; i < entity.size(); i++) {
                DynamicObject row = entity.get(i);
                Long processId = row.getLong("process.id");
                // Map keys are process ids as strings, so the long id is turned into text before
                // the lookup.
                if (processBillMap.containsKey(String.valueOf(processId))) {
                    selectRows.add(i);
                }
            }
            entryGrid.selectRowsChanged(selectRows, new ArrayList<>(16));
            this.getPageCache().put(CentralOptimization.PROCESS_BILL_MAP, params);
        }
        openSelectRpt();
    }

    /**
     * Opening goes through the same path as a click on btn_batchopen. The tab select listener is
     * registered before that simulated click.
     */
    private void openSelectRpt() {
        IFormView view = this.getView();
        Tab leftTab = (Tab)view.getControl("reporttab");
        leftTab.addTabSelectListener(this);
        ItemClickEvent event = new ItemClickEvent(this, "btn_batchopen", null);
        this.itemClick(event);
    }

    /**
     * Returns an empty list when the entry is missing. The process field may hold either a
     * DynamicObject or a raw id, so both forms are reduced to a Long.
     */
    private List<Long> getAllProcessIds() {
        List<Long> processIds = new ArrayList<>(16);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("billlist_entity");
        if (entity == null) {
            return processIds;
        }
        entity.forEach(e -> {
            Object fieldValue = e.get("process");
            if (fieldValue instanceof DynamicObject) {
                fieldValue = ((DynamicObject)fieldValue).getLong("id");
            }
            processIds.add(ConvertUtils.toLong(fieldValue));
        });
        return processIds;
    }

    /**
     * 父页面中的操作按钮
     * @param operateKey 父页面对应的操作按钮
     */
    private void invokeParentOperation(String operateKey) {
        getRptPluginCommonLogic().invokeParentOperation(operateKey);
    }

    /**
     * 绑定数据完成后调用
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Status tabs are built after the base binding has run. Then the items in getOnlyBgmd are
        // handled by hideNoBgmdItem.
        getRptPluginCommonLogic().initStatusTabs();
        hideNoBgmdItem();
    }

    @Override
    public Set<String> getOnlyBgmd() {
        // A new set is built on every call, so callers can change it.
        Set<String> items = new HashSet<>();
        //版本数据对比、导出批注列
        items.add("btn_exportvc");
        items.add("btn_versionconstrast");
        return items;
    }

    @Override
    public void afterCommitRpt(Object returnData) {
        // A null return means nothing was submitted, so nothing is shown.
        if (returnData != null) {
            RptSubmitResult returnDataMap = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
            String operationResultStr = returnDataMap.getOpResult();
            // Workflow status is updated before any message, whether or not an operation result
            // came back.
            workFlowStatusChanged();
            // A serialized operation result is shown in detail. Without one, a plain success
            // notice is shown.
            if (operationResultStr != null) {
                OperationResult operationResult = (OperationResult) SerializationUtils.fromJsonString(operationResultStr, OperationResult.class);
                this.getView().showOperationResult(operationResult);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ApproveBillList_001",
                        "epm-eb-formplugin", new Object[0]));
            }
            // A passive commit message, when present, is shown in addition to the result above.
            String passiveCommitMsg = returnDataMap.getPassiveCommitMsg();
            if (StringUtils.isNotEmpty(passiveCommitMsg)) {
                this.getView().showMessage("", passiveCommitMsg, MessageTypes.Default);
            }
        }
    }

    @Override
    public boolean isNeedMutexLock() {
        // A case-insensitive "false" in the isNeedMutexLock show parameter turns the lock off
        // whatever the report status is. Otherwise the lock is needed only while the cached
        // current_report_status is one of MUTEX_REPORT_STATUS. A missing status never matches, so
        // it returns false.
        if ("false".equalsIgnoreCase((String) getView().getFormShowParameter().getCustomParam("isNeedMutexLock"))) {
            return false;
        }
        if (MUTEX_REPORT_STATUS.contains(getPageCache().get("current_report_status"))) {
            return true;
        }
        return false;
    }

    /**
     * Only a cached "1" means read-only. A missing value means editable.
     */
    private boolean isReadonly() {
	    return "1".equals(getPageCache().get("isreadonly"));
    }

    /**
     * The cached rptreadonly value wins when present. Otherwise it is worked out from the
     * template, and the result is not written back, so it is worked out again on every call.
     */
    private boolean isRptReadonly() {
        String rptReadOnly = getPageCache().get("rptreadonly");
        if (kd.bos.util.StringUtils.isEmpty(rptReadOnly)) {
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            if (templateDynamicObj == null) {
                rptReadOnly = "0";
            } else {
                // The report counts as read-only only when the template is not itself isreadonly
                // and does have rptreadonly set. For example, isreadonly=true with
                // rptreadonly=true still gives "0".
                boolean isRptReadOnly = !templateDynamicObj.getBoolean("isreadonly")
                        && templateDynamicObj.getBoolean("rptreadonly");
                rptReadOnly = isRptReadOnly ? "1" : "0";
            }
        }

        return "1".equals(rptReadOnly);
    }
}
