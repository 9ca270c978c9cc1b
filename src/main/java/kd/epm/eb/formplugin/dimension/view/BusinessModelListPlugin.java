/*
 * List page for business models, always scoped to one selected model (体系) whose id is kept as a
 * string in the page cache under "model". The id is stored when the page is created or the model
 * field changes, and getModelId reads it back, falling back to the field. setFilter uses that id
 * to limit the list to the model's rows. Toolbar clicks open a modal edit form, or run reference
 * checks in sequence before a confirm dialog that leads to delete. The custom data provider adds
 * joined dimension, view group and relation names to each page of rows and swaps the relation
 * status code for its display name.
 */
package kd.epm.eb.formplugin.dimension.view;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheck;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.dimension.dimensionrelation.BusinessRelationSyncStatusEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 业务模型
 */
public class BusinessModelListPlugin extends MainSubAbstractListPlugin implements HyperLinkClickListener, CreateListDataProviderListener, SetFilterListener,BeforeF7SelectListener {

	/**
	 * Used by delete to record the exception before it is rethrown as a business exception.
	 */
	private static final Log log = LogFactory.getLog(BusinessModelListPlugin.class);
	private static final String TOOLBARAP = "toolbarap";
	private static final String MODEL = "model";
	private static final String ADD_CLOSECALLBACK = "addBusinessModel";
	private static final String PRE = "pre";
	private static final String NEXT = "next";
	private static final String rowlist = "rowlist";
	private static final String rowseq = "rowseq";
	/**
	 * Key of the bill list control; every list lookup in this class goes through it.
	 */
	private static final String BILLLIST = "billlistap";

	@Override
	public void initialize() {
		super.initialize();
		BillList billList = getControl(BILLLIST);
		billList.addCreateListDataProviderListener(this);
		billList.addSetFilterListener(this);
		billList.addHyperClickListener(this);
		// Column creation goes to the inherited beforeCreateListColumns, which works with
		// addColumnKeysToHide below.
		billList.addCreateListColumnsListener(this::beforeCreateListColumns);

		BasedataEdit modelBaseDate = (BasedataEdit) getView().getControl(MODEL);
		modelBaseDate.addBeforeF7SelectListener(this);
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(TOOLBARAP);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		//获取体系列表的选择体系
		Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL, false);
		if(IDUtils.isNotNull(modelId)){
			getModel().setValue(MODEL, modelId);
			getPageCache().put(MODEL, modelId.toString());
		}else{
			getView().showTipNotification(ResManager.loadKDString("请先选择体系","BusinessModelListPlugin_0", "epm-eb-formplugin"));
		}
		// The sync, log, relation and view columns or buttons start hidden on this page.
		getView().setVisible(false, new String[]{"upcube","upcubelog","relationshow","relationstatus","relationdate","viewshow"});
	}


	/**
	 * Caches the new id before refreshing, so the reload reads the new model through getModelId
	 * and getQfilter.
	 */
	public void modelChanged(Long modelId){
		getPageCache().put(MODEL, modelId.toString());
		refreshList();
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if (MODEL.equals(key)) {
			DynamicObject model = (DynamicObject)this.getModel().getValue(MODEL);
			if (model != null) {
				Long modelId = model.getLong("id");
                //保存用户选择的体系
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
				modelChanged(modelId);
			}else{
				//为空
				getPageCache().put(MODEL,null);
				this.refreshList();
			}

		}
	}




	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Adding requires a model; getModelId returns 0 when neither the cache nor the field holds
		// one.
		if ("add".equals(key)) {
			//判断是否有体系列表
			long modelId = this.getModelId();
			if(modelId==0){
				this.getView().showTipNotification(ResManager.loadKDString("请选择体系","BusinessModelListPlugin_1", "epm-eb-formplugin"));
				return;
			}
			openAddPage(null);
		} else if ("delete".equals(key)) {
			BillList list = this.getControl(BILLLIST);
			// A null or 0 focus id means no row is focused.
			Long pkId = (Long) list.getFocusRowPkId();
			if(pkId==null||pkId==0){
				this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","BusinessModelListPlugin_2", "epm-eb-formplugin"));
				return;
			}
			//业务模型是否被引用
			Long modelId = Long.valueOf(getPageCache().get(MODEL));
			//扩展点检查引用
			String msg = checkQuote(pkId,modelId);
			// The checks run in order (member quotes and datasets, then control settings, then
			// analysis report parameters), and the first non-empty message is shown and stops the
			// delete; the confirm dialog appears only when all three return empty.
			if(StringUtils.isNotEmpty(msg)){
				getView().showTipNotification(msg);
				return;
			}
			msg = checkControl(pkId,modelId);
			if(StringUtils.isNotEmpty(msg)){
				getView().showTipNotification(msg);
				return;
			}
			msg = checkAnalyseReport(pkId,modelId);
			if(StringUtils.isNotEmpty(msg)){
				getView().showTipNotification(msg);
				return;
			}

			// The callback id "delete_comfirm" is matched in confirmCallBack, which calls delete
			// only when the user answers Yes; delete reads the focused row again.
			getView().showConfirm(ResManager.loadKDString("将会删除所选业务模型，是否继续删除？","BusinessModelListPlugin_3", "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("delete_comfirm", this));

		} else if ("refresh".equals(key)) {
			refreshList();
		}else if ("upcube".equals(key)) {
			BillList list = this.getControl(BILLLIST);
			Long pkId = (Long) list.getFocusRowPkId();
			if(pkId==null||pkId==0){
				this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","BusinessModelListPlugin_2", "epm-eb-formplugin"));
				return;
			}
			// The same focused-row check guards the dimension-relation sync confirm, whose
			// callback id is "upcube_comfirm".
			getView().showConfirm(ResManager.loadKDString("同步模型维度关系，执行后将仅允许对业务模型的有效维度组合进行读写处理，请确保有数据的维度组合在维度关系已正确维护。",
					"BusinessModelListPlugin_13", "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("upcube_comfirm", this));

		}else if ("upcubelog".equals(key)) {
		}
	}


	/**
	 * Finds the ids of all parameter records of this model that point at the business model, then
	 * asks QuoteCheck whether any of them is referenced, using the parameter reference type. For
	 * example, parameters 11 and 12 give a CheckQuote over {11, 12}, and a quote on either blocks
	 * the delete.
	 */
	private String checkAnalyseReport(Long pkId,Long modelId) {
		String message = "";
		QFilter qFilter = new QFilter("model","=",modelId);
		qFilter.and("bizmodel","=",pkId);
		DynamicObjectCollection parameters = QueryServiceHelper.query(VariableTypeEnum.Parameter.getMetadata(),"id",new QFilter[]{qFilter});
		Set<Long> paramIds = parameters.stream().map(e ->e.getLong("id")).collect(Collectors.toSet());
		CheckQuote checkQuote = new CheckQuote(modelId, 0L, paramIds, VariableTypeEnum.Parameter.getRefMemberType());
		QuoteCheckResult quoteCheckResult = QuoteCheck.get().checkQuoteResult(checkQuote);
		if (quoteCheckResult.isHasQuote()) {
			message = ResManager.loadKDString("业务模型被分析报告模板中的参数引用，不允许删除。", "BusinessModelListPlugin_17", "epm-eb-formplugin");
		}
		return message;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String key = messageBoxClosedEvent.getCallBackId();
		// The callback id and the Yes answer must both match; Cancel leaves the business model in
		// place.
		if ("delete_comfirm".equals(key) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			this.delete();
		}
		if ("upcube_comfirm".equals(key) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
		}
		// Refreshes at once, then refreshes again in the background after five seconds, so rows
		// updated by the relation build in the meantime show up without a manual refresh.
		if ("buildRelationOlap_refresh".equals(key)) {
			BillList list = this.getControl(BILLLIST);
			list.refresh();
			// executeOnce runs the task on the platform's thread pool under this name, so
			// confirmCallBack returns without waiting for the delay.
			ThreadPools.executeOnce("buildRelationOlap_refresh", () -> {
				try {
					Thread.sleep(5000);
					FormView view = (FormView) getView();
					// The page may be closed during the five-second wait; the second refresh runs
					// only while the view is still alive.
					boolean destory = view.isDestory();
					if (!destory) {
						BillList list1 = getView().getControl(BILLLIST);
						list1.refresh();
					}
				} catch (InterruptedException e) {
					// The interrupt is rethrown as a business exception that keeps the original as
					// its cause.
					KDBizException kdBizException = new KDBizException(e.getMessage());
					kdBizException.initCause(e);
					throw kdBizException;
				}
			});
		}
	}

	/**
	 * Deletes, in this order, the member permission records tied to the business model, the
	 * business model record, and the parameter records of this model that point at it. On any
	 * exception it writes a failure log entry and rethrows, so the list refresh at the end runs
	 * only after success.
	 */
	private void delete() {
		BillList list = this.getControl(BILLLIST);
		Long id = (Long) list.getFocusRowPkId();
		try{
			MembPermRecordUtil.delPermRecordByBcrAndDim(getModelId(),id,null);
			DeleteServiceHelper.delete("eb_businessmodel", new QFilter[]{new QFilter("id", "=", id)});
			DeleteServiceHelper.delete(VariableTypeEnum.Parameter.getMetadata(), new QFilter[]{new QFilter("model", "=", getModelId()),
					new QFilter("bizmodel","=",id)});
			getView().showSuccessNotification(ResManager.loadKDString("删除成功","BusinessModelListPlugin_4", "epm-eb-formplugin"));
			MultiLangEnumBridge opName = new MultiLangEnumBridge("删除","OperationLogUtil_1201","epm-eb-common");
			MultiLangEnumBridge opDescription = new MultiLangEnumBridge("删除成功。","OperationLogUtil_1202","epm-eb-common");
			this.writeLog(null, "delete",opName, opDescription, null );
		}catch (Exception e){
			log.error("delete-error",e);
			MultiLangEnumBridge opName = new MultiLangEnumBridge("删除","OperationLogUtil_1201","epm-eb-common");
			MultiLangEnumBridge opDescription = new MultiLangEnumBridge("删除失败。","OperationLogUtil_1203","epm-eb-common");
			this.writeLog(null, "delete",opName, opDescription, null );
			throw new KDBizException(e.getMessage());
		}
		this.refreshList();
	}

	/**
	 * Runs up to three existence checks (control versions, budget control dimensions, dimension
	 * matching rules) and returns the message of the first one found, or an empty string when none
	 * refer to the business model. Each entity names its business model field differently, so each
	 * filter pair is built fresh.
	 */
	private String checkControl(Long bizModelId, Long modelId) {
		String message = "";
		QFilter modelQf = new QFilter("model","=",modelId);
		QFilter datasetQf = new QFilter("bussmodel","=",bizModelId);
		boolean quoteByDataset = QueryServiceHelper.exists("eb_controlversion",new QFilter[]{modelQf,datasetQf});
		if (quoteByDataset) {
			message = ResManager.loadKDString("业务模型被“控制版本设置”引用，不允许删除。", "BusinessModelListPlugin_8", "epm-eb-formplugin");
			return message;
		}
		modelQf = new QFilter("model","=",modelId);
		datasetQf = new QFilter("businessmodel","=",bizModelId);
		quoteByDataset = QueryServiceHelper.exists("eb_bgmcontroldimension",new QFilter[]{modelQf,datasetQf});
		if (quoteByDataset) {
			message = ResManager.loadKDString("业务模型被“预算控制维度”引用，不允许删除。", "BusinessModelListPlugin_9", "epm-eb-formplugin");
			return message;
		}
		// The matching rule stores model and business model inside its card entries, so one
		// matching entry row is enough to block the delete.
		modelQf = new QFilter("cardentity.model","=",modelId);
		datasetQf = new QFilter("cardentity.bussmodel","=",bizModelId);
		quoteByDataset = QueryServiceHelper.exists("eb_adddimmaterule",new QFilter[]{modelQf,datasetQf});
		if (quoteByDataset) {
			message = ResManager.loadKDString("业务模型被“维度匹配规则”引用，不允许删除。", "BusinessModelListPlugin_10", "epm-eb-formplugin");
			return message;
		}
		return message;
	}

	/**
	 * 数据集引用业务模型
	 *
	 * @param bizModelId 业务模型ID
	 * @param modelId 体系ID
	 */
	private String checkQuote(Long bizModelId,Long modelId) {
		// The generic member-quote check comes first, and its message is returned as it is; the
		// dataset lookup runs only when that check finds no reference.
		QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(modelId, 0L, bizModelId, MemberTypeEnum.BUSINESS_MODEL));
		if (quote.isHasQuote()) {
			return quote.getMsg();
		}

		String message = "";
		QFilter modelQf = new QFilter("model","=",modelId);
		QFilter datasetQf = new QFilter("businessmodel","=",bizModelId);
		boolean quoteByDataset = 	QueryServiceHelper.exists("eb_dataset",new QFilter[]{modelQf,datasetQf});
		if (quoteByDataset) {
			message = ResManager.loadKDString("所选业务模型已被数据集引用，不允许删除。", "BusinessModelListPlugin_6", "epm-eb-formplugin");
		}
		return message;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}


	/**
	 * Drops the current selection, then reloads the rows through the data provider and filter of
	 * this class.
	 */
	private void refreshList() {
		BillList list = this.getControl(BILLLIST);
		list.clearSelection();
		list.refresh();
	}


	/**
	 * With a null or empty id the form opens to add a new business model; with an id it opens that
	 * record. The form always gets the cached model id, and closing it fires ADD_CLOSECALLBACK,
	 * which makes closedCallBack refresh the list.
	 */
	private void openAddPage(String id) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_addbusinessmodel");
		showParameter.setCustomParam(MODEL,getPageCache().get(MODEL));
		if(StringUtils.isNotEmpty(id)){
			showParameter.setCustomParam("id",id);
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CLOSECALLBACK);
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setShowTitle(true);
		showParameter.setCaption(ResManager.loadKDString("业务模型","BusinessModelListPlugin_7", "epm-eb-formplugin"));
		this.getView().showForm(showParameter);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		super.hyperLinkClick(hyperLinkClickEvent);
		String key = hyperLinkClickEvent.getFieldName();
		// Clicking a name opens the same modal form for the focused row.
		if ("name".equals(key)) {
			BillList list = this.getControl(BILLLIST);
			Long id = (Long) list.getFocusRowPkId();
			openAddPage(String.valueOf(id));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		if (ADD_CLOSECALLBACK.equals(key)) {
			refreshList();
		}
	}


	/**
	 * Reads the cached id first. When the cache is empty it takes the id from the model field and
	 * caches it: for example, field model 100 stores "100" and returns 100. Returns 0 when neither
	 * holds a model.
	 */
	@Override
	public Long getModelId() {
		String modelId = (String) getPageCache().get(MODEL);
		if(StringUtils.isEmpty(modelId)){
			DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
			if(model==null){
				return 0L;
			}
			modelId = model.getString("id");
			getPageCache().put(MODEL, modelId);
		}
		return Long.valueOf(modelId);
	}


	@Override
	public void setFilter(SetFilterEvent e) {
		// Adds model = current model id to each list query, so only business models of the
		// selected model are listed.
		e.getCustomQFilters().add(getQfilter());
	}

	private QFilter getQfilter() {
		return new QFilter(MODEL,"=",getModelId());
	}


	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs arg0) {
			// Wraps the default provider: super fetches the page, then each row is extended with
			// display values before it is returned.
			arg0.setListDataProvider(new ListDataProvider() {
				@Override
				public DynamicObjectCollection getData(int start, int limit) {
					//获取所有数据
					DynamicObjectCollection allRows = super.getData(start, limit);
					//主模型id
					List<Long> mainIds=new ArrayList<>();
					for(DynamicObject row:allRows){
						// Ids come only from the current page, so the lookups below cover at most
						// `limit` business models.
						mainIds.add(Long.parseLong(row.getString("id")));
					}
					//查询子单据数据
					QFilter qfOrg = new QFilter("id", "in", mainIds.toArray());
					// The query yields one row per view entry, so a business model with three view
					// entries comes back three times under the same id.
					DynamicObjectCollection rows = QueryServiceHelper.query("eb_businessmodel",
							"id,viewentry.dimension.name,viewentry.viewgroup.name", new QFilter[]{qfOrg});

					Map<String
							,String> showDim = new HashMap<>(16);
					Map<String
							,String> showViewGroup = new HashMap<>(16);
					// Names are joined per business model id in query order, for example
					// dimensions A and B give "A,B"; a view group is appended only when its name
					// is non-empty, so entries without a group add nothing.
					rows.forEach(row -> {
						String entryentityId = row.getString("id");
						String dimName = row.getString("viewentry.dimension.name");
						String viewGroupName = row.getString("viewentry.viewgroup.name");

						if (showDim.get(entryentityId) != null) {
							showDim.put(entryentityId, showDim.get(entryentityId) + "," + dimName);
						} else {
							showDim.put(entryentityId, dimName);
						}
						if(StringUtils.isNotEmpty(row.getString("viewentry.viewgroup.name"))){
							if (showViewGroup.get(entryentityId) != null) {
								showViewGroup.put(entryentityId, showViewGroup.get(entryentityId) + "," + viewGroupName);
							} else {
								showViewGroup.put(entryentityId, viewGroupName);
							}
						}
					});

					//维度关系与业务模型的关联
					QFilter qFilter = new QFilter("businessmodel.fbasedataid_id", "in", mainIds.toArray());
					DynamicObjectCollection relations = QueryServiceHelper.query("epm_dimensionrelation", "id,number,name,businessmodel.fbasedataid_id", new QFilter[]{qFilter});
					Map<String,String> showRelation=new HashMap<>(16);
					for(DynamicObject relation:relations){
						String businessmodelId = relation.getString("businessmodel.fbasedataid_id");
						String name = relation.getString("name");
						// merge joins the names of all relations on one business model, for
						// example R1 and R2 give "R1,R2".
						showRelation.merge(businessmodelId, name, (a, b) -> a + "," + b);
					}






					// Each display property is created on the first row and added to the row's
					// entity type; row.set on these names depends on that property being present.
					TextProp dimProp=null;
					TextProp viewGroupProp =null;
					TextProp relationProp =null;
					TextProp  relationStatusProp =null;
					for (DynamicObject row:allRows){
						String entryentityId = row.getString("id");
						String dim = showDim.get(entryentityId);
						String viewGroup =showViewGroup.get(entryentityId);
						String relation = showRelation.get(entryentityId);
						if(dimProp == null){
							dimProp = new TextProp();
							dimProp.setName("dimshow");
							row.getDataEntityType().getProperties().add(dimProp);
						}

						if(viewGroupProp == null){
							viewGroupProp = new TextProp();
							viewGroupProp.setName("viewgroupshow");
							row.getDataEntityType().getProperties().add(viewGroupProp);
						}

						if(relationProp == null){
							relationProp = new TextProp();
							relationProp.setName("relationshow");
							row.getDataEntityType().getProperties().add(relationProp);
						}

						if( relationStatusProp == null){
							relationStatusProp = new TextProp();
							relationStatusProp.setName("relationstatus");
							row.getDataEntityType().getProperties().add(relationStatusProp);
						}
						row.set("dimshow",dim);
						row.set("viewgroupshow",viewGroup);
						row.set("relationshow",relation);
						// The stored status number is replaced in place by its display name from
						// BusinessRelationSyncStatusEnum.
						String relationstatus = row.getString("relationstatus");
						String   relationstatusName=BusinessRelationSyncStatusEnum.getNameByNumber(relationstatus);
						row.set("relationstatus",relationstatusName);
					}

					return allRows;
				}
			});
		}

	@Override
	protected void addColumnKeysToHide(Set<String> colsToHide) {
		colsToHide.addAll(Lists.newArrayList("viewshow","relationshow","relationstatus","relationdate"));
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if (MODEL.equals(key)) {
			if(getControl(MODEL)==null){
				return;
			}
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			List<QFilter> qFilterList = ((BasedataEdit)getControl(MODEL)).getQFilters();
			if(qFilterList==null){
				qFilterList = new ArrayList<>();
			}
			qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
			NewF7Utils.dealSelectRows(showParameter,e);
		}
	}
}
