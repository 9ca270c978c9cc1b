package kd.epm.eb.formplugin.reportscheme;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateEntityPermHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import org.apache.commons.lang3.StringUtils;

/**
 * 编报任务界面
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener,
                TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener,
                ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin,IRptMutexSupport, FilterContainerInitListener,
                EntryGridBindDataListener, MainPage, ApproveBillEditSupport,TreeNodeCheckListener{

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
}
