/*
 * Runs the budget template list page. A catalog tree on the left, scoped to the model whose id is
 * held in the page cache under KEY_MODEL_ID, filters a bill list of templates on the right.
 * afterCreateNewData resolves and caches the model id and then builds the tree. Tree clicks, the
 * "treecheckbox" field and model changes refresh the list, and each refresh runs setFilter again,
 * which combines the model, the focused catalog (optionally with its descendants) and the status
 * filters. Toolbar items copy, move, batch-edit, add and delete templates, and buttons beside the
 * tree add, edit, delete and reorder catalogs. Dialogs report back through closedCallBack and
 * confirmCallBack, routed by the callback id constants, and refrushTree stores the tree model in
 * the page cache so later handlers can rebuild it with TreeModel.toTreeModel.
 */
package kd.epm.eb.formplugin.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteCheck;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.enums.TemplateCatalogTypeEnum;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.pojo.BatchModifyPojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.batchmodify.BatchModifyUtils;
import kd.epm.eb.formplugin.report.mob.MobReportHelper;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;
import kd.epm.eb.spread.template.list.IRefreshList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Acts as the list page plugin and also as the listener it registers on its own controls in
 * registerListener: F7 selection on the model field and list data provider creation on the bill
 * list.
 */
public class BgTemplateListPlugin extends MainSubAbstractListPlugin implements IRefreshList, EBPermission, BeforeF7SelectListener,
        CreateListDataProviderListener {
	
	private static final Log log = LogFactory.getLog(BgTemplateListPlugin.class);
	
	/**
	 * Key of the catalog tree control. It is also the tree key handed to TreeSearchUtil for search
	 * and for previous/next navigation.
	 */
	private static final String TEMPLATECATALOG_TREE = "templatecatalogtree";

	/**
	 * Serves two purposes: it is the page-cache key holding the current model id as a decimal
	 * string, and the custom parameter name used to pass the model id into forms opened from this
	 * page.
	 */
	public static final String KEY_MODEL_ID = "KEY_MODEL_ID";

	/**
	 * Action ids from here down must match the id given when the matching dialog or confirm box
	 * was opened, because closedCallBack and confirmCallBack switch on them.
	 */
	private static final String TEMPLATE_CATALOG_CLOSECALLBACK = "template_catalog_closecallback";

	private static final String DELETE_CATALOG_COMFIRM = "delete_catalog_comfirm";

	private static final String TEMPLATEADDCLOSECALLBACK_EB = "templateaddclosecallback_eb";
	
	public static final String TEMPLATEPROCESSCLOSECALLBACK = "templateprocessclosecallback";
	
	private static final String DELETE_TEMPLATE_COMFIRM = "delete_template_comfirm";

	public static final String BILLLIST_TEMPLATETYPE = "templatetype";
	
	/**
	 * Name of the custom parameter that carries the byte-serialized BgTemplate into the template
	 * editor form.
	 */
	public static final String BGTEMPLATE_INFO = "bgtemplate_info";
	
	public static final String TEMPLATE_MODEL_DYNAMIC = "TemplateModel";
	
	public static final String SPREADSERIAL = "spreadserial";
	
	/**
	 * Target key of the tab container in which template editor tabs are opened.
	 */
	private static final String KEY_SUB_MAIN_TAB = "_submaintab_";
	
	private static final String TEMPLATEMOVECLOSEKEY = "templatemoveclosekey";

	/**
	 * Length threshold used when building copy names and numbers. A value longer than 46
	 * characters is cut to its first 45 characters before "copy" is appended, so the copied value
	 * stays short.
	 */
	private static final int MAX_NUMBER_COUNT = 46;

	/**
	 * Loads the localized "no model exists" message at call time. It is shown both when the list
	 * has no model and when validator finds the page-cache entry empty.
	 */
	private static String getMODEL_NOTEXISTS() {
		return ResManager.loadKDString("不存在任何体系，请先新增体系。", "BgTemplateListPlugin_35", "epm-eb-formplugin", new Object[0]);
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar item clicks are registered only when the view's class is exactly FormView; a
		// subclass of it does not match equals.
		if(this.getView().getClass().equals(FormView.class)) {
			addItemClickListeners("toolbarap");
		}
		addClickListeners("btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down", "baritemup","baritemdown" , "searchbefore", "searchnext");
		BasedataEdit basedataEdit = (BasedataEdit) this.getControl(this.getModelSign());
		// The model F7 control may be absent from the form, so the listener is attached only when
		// the control exists.
		if (basedataEdit != null)
			basedataEdit.addBeforeF7SelectListener(this);

		Search search = (Search)this.getControl("searchap");
		search.addEnterListener(new SearchEnterListener() {
			
			@Override
			public void search(SearchEnterEvent event) {
				// Search text is trimmed and lower-cased before the tree search. Null or empty
				// text only shows a hint, so the cached search state is left unchanged.
				if(event.getText() != null && !"".equals(event.getText())) {
					TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE));
				} else
					getView().showTipNotification(ResManager.loadKDString("请输入名称，按回车键确认。", "BgTemplateListPlugin_0", "epm-eb-formplugin", new Object[0]));
			}
		});

		TreeView tview = (TreeView) this.getControl(TEMPLATECATALOG_TREE);
		tview.addTreeNodeClickListener(new TreeNodeClickListener() {

			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);
				// Refreshing the list makes setFilter run again, and getBillListQfilter then reads
				// the newly focused node to filter the templates.
				refrushBillList();
			}
		});

		BillList billList = (BillList) this.getControl("billlistap");
		billList.addCreateListDataProviderListener(this);
	}
	
	public String getModelSign() {
		return "modelbd";
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		//两种状态都选时去掉状态过滤；只选已发布时，同时包含状态为空的数据
		if (CollectionUtils.isNotEmpty(qFilters)) {
			List<QFilter> needRemove = new ArrayList<>(16);
			for (QFilter qFilter : qFilters) {
				// Only a templatestatus filter whose value is an ArrayList is adjusted. With two
				// values selected, the filter is dropped. With only the published value selected,
				// "" is added to the same list in place, so rows with an empty status also match.
				if (qFilter.getProperty().equals("templatestatus")) {
					Object value = qFilter.getValue();
					if (value instanceof ArrayList) {
						List<String> values = (ArrayList<String>)value;
						if (values.size() == 2 ) {
							needRemove.add(qFilter);
						}else if (values.size() == 1 && values.contains(TemplateStatus.PUBLISH.getValue())){
							values.add("");
						}
					}
				}
			}
			// Removal happens after the loop, because removing filters while iterating over the
			// same list would fail.
			e.getQFilters().removeAll(needRemove);
		}
		//设置体系过滤
		e.getQFilters().add(getBillListQfilter());
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String appnumber = this.getView().getFormShowParameter().getFormConfig().getAppId();
		//只有编制方案才把关联体系给显示出来
		if(! ApplicationTypeEnum.BGMD.getAppnum().equals(appnumber))
			this.getView().setVisible(false, "isrelation");
		//设置体系
		Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(KEY_MODEL_ID));
		if(IDUtils.isNull(modelId)) modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "modelbd", false);
		else UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);// 前置页面带过来的体系要写入默认值表中，保证获取默认值逻辑生效
		
		// With no model at all, the list gets the filter "1 != 1", which matches no row. The
		// method then returns before the tree is built or any model id is cached.
		if(IDUtils.isNull(modelId)) {
			BillList billList = (BillList) this.getView().getControl("billlistap");
			billList.setFilter(new QFilter("1", "!=", 1));
			this.getView().showTipNotification(getMODEL_NOTEXISTS());
			return;
		}
		
		// Hook for subclasses that need to replace the resolved model id. The default returns it
		// unchanged.
		modelId = getModelIdAfterCreateNewData(modelId);
		this.getModel().setValue("modelbd", modelId);
		// The id must be cached before refrushTree runs, because refrushTree reads the model id
		// from the page cache.
		cacheModelId(modelId);
		refrushTree(null);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (evt.getSource() instanceof Control) {
			// The permission check runs on the control key before the model and focus-node checks,
			// so it applies to every button.
			checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
		}
		Control c = (Control) evt.getSource();
		
		if (!validator())
			return;

		// Every button handled here, including search previous/next, needs a focused catalog node.
		// Without one a hint is shown and nothing runs.
		String nodeId = ((TreeView) this.getControl(TEMPLATECATALOG_TREE)).getTreeState().getFocusNodeId();
		if(StringUtils.isEmpty(nodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择一条模板分类。", "BgTemplateListPlugin_1", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// The key is lower-cased, so the case labels must be written in lower case.
		switch (c.getKey().toLowerCase()) {
		case "btn_addnew":
			newTemplateCatalog(nodeId, true);
			break;
		case "btn_delete":
			boolean isRoot = isRootCatalog(nodeId);
			if (isRoot) {
				this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。", "BgTemplateListPlugin_2", "epm-eb-formplugin", new Object[0]));
				return;
			}
			// Only the confirm box is shown here. The deletion itself runs in confirmCallBack
			// under DELETE_CATALOG_COMFIRM, and only when the user answers Yes.
			this.getView().showConfirm(ResManager.loadKDString("被删除分类下的模板将会被移动到其直接上级模板分类上，是否继续删除？", "BgTemplateListPlugin_3", "epm-eb-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_CATALOG_COMFIRM, this));
			break;
		case "btn_modify":
			newTemplateCatalog(nodeId, false);
			break;
		case "btn_up":
		case "btn_down":
			downAndUpMember(c.getKey().toLowerCase());
			break;
			case "searchbefore":
				TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE,TreeSearchUtil.SearchBtnStatus.LEFT));
				break;
			case "searchnext":
				TreeSearchUtil.getLeftOrRight(getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE,TreeSearchUtil.SearchBtnStatus.RIGHT));
				break;
			default:
				break;
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Permission is checked on the item key before validator, matching the order used in
		// click.
		checkPermission(this.getView(), evt.getItemKey());
		
		if (!validator())
			return;

		String key = evt.getItemKey();
		switch (key) {
			// 新增动态模板
			case "btn_addebtemplate":
				openDynamicTemplatePage(false);
				break;
			case "btn_addfixtemplate":
				openDynamicTemplatePage(true);
				break;
			// 删除模板
			case "btn_deltemplate":
				// The lock check on the selected templates runs before the delete confirmation is
				// shown, and again before the move dialog in the move case below.
				checkTemplateIsOpen();
				deleteTemplate();
				break;
			// 刷新模板列表
			case "btn_refrush":
				refrushBillList();
				break;
			// 模板移动
			case "btn_movetemplate":
				checkTemplateIsOpen();
				movetemplate();
				break;
			// 复制模板
			case "btn_copytemplate":
				copyTemplate();
				break;
			case "btn_batch_edit":
				batchEditTemplate();
				break;
			default:
				break;
		}
	}

	/**
	 * 预算模板批量修改
	 */
	private void batchEditTemplate() {
		// Throws KDBizException when no row is selected. The selected primary keys become a Set of
		// Long, so duplicate keys collapse. The dialog's result comes back in closedCallBack under
		// "BATCH_MODIFY_CLOSE_CALL_BACK_KEY".
		final BillList billList = (BillList) this.getControl("billlistap");
		final Object[] templateIdLongObjectArray = billList.getSelectedRows().getPrimaryKeyValues();
		if (ArrayUtils.isEmpty(templateIdLongObjectArray)) {
			throw new KDBizException(ResManager.loadKDString("请至少选择一条数据。", "BatchModifyPlugin_2", "epm-eb-formplugin", new Object[0]));
		}
		final BatchModifyPojo batchModifyPojo = new BatchModifyPojo();
		batchModifyPojo.setIdLongSet(Arrays.stream(templateIdLongObjectArray).map(ObjUtils::getLong).collect(Collectors.toSet()));
		final CloseCallBack closeCallBack = new CloseCallBack(this, "BATCH_MODIFY_CLOSE_CALL_BACK_KEY");
		BatchModifyUtils.openDynamicEntryEntity(this.getView(), batchModifyPojo, closeCallBack);
	}

	@Override
	public boolean isCheckModel() {
		return true;
	}

	/**
	 * 页面监听时用，用于记录体系切换后的体系ID
	 *
	 * @return
	 */
	@Override
	public Long getModelId() {
		// Returns 0 when the page cache has no model entry. A non-numeric cached value makes
		// Long.parseLong throw NumberFormatException.
		long modelId = 0L;
		String model = this.getPageCache().get(KEY_MODEL_ID);
		if (model != null) {
			modelId = Long.parseLong(model);
		}
		return modelId;
	}

	/**
	 * 获取当前用户ID
	 * @return
	 */
	@Override
	public Long getUserId() {
		return super.getUserId();
	}

	/**
	 * 需要前置界面的情况下的获取体系
	 *
	 * @return
	 */
	private Long getKeyModelId() {
		// A model id passed in by the opening page wins and is saved as the user's selection.
		// Without one, the id falls back to the user's stored default for the "modelbd" field.
		Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(KEY_MODEL_ID));
		if (IDUtils.isNull(modelId)) {
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "modelbd", false);
		} else {
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
		}

		return modelId;
	}

	private void checkTemplateIsOpen() {
		BillList billList = (BillList) this.getControl("billlistap");
		Object[] templateids = billList.getSelectedRows().getPrimaryKeyValues();
		checkTemplateIsOpenByTemplateIds(templateids);
	}

	private void checkTemplateIsOpenByTemplateIds(Object[] templateids) {
		// Every non-null selected id is converted through its string form and checked against the
		// cached model id. Null ids are skipped.
		Long modelid = this.getModelId();
		// 遍历判断当前模板是否被打开或锁定
		for (Object templateId : templateids) {
			if (templateId != null)
				TemplateMutexServiceHelper.checkIsLock(Long.valueOf(templateId + ""), modelid);
		}
	}

	// 客户端复制模板
	private void copyTemplate() {
		BillList list = (BillList) this.getControl("billlistap");
		if (list.getSelectedRows().size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择模板。", "BgTemplateListPlugin_4", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// Collects every name and number already used in the current model, so that getCopyName
		// can pick values that do not collide with them.
		Set<String> numberset = new HashSet<>(16);
		Set<String> nameset = new HashSet<>(16);
		QFilter modelqfilter = new QFilter("model", "=", this.getModelIdFromCache());
		try (DataSet alldata = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity", "name, number", new QFilter[] { modelqfilter }, null)) {
			while (alldata.hasNext()) {
				Row row = alldata.next();
				numberset.add(row.getString("number"));
				nameset.add(row.getString("name"));
			}
		}
		// 所选行的数据
		Map<Object, DynamicObject> dynas = list.getModel().loadReferenceDataBatch(list.getEntityType(), list.getSelectedRows().getPrimaryKeyValues());
		Set<DynamicObject> dynamicObjects = new HashSet<>(dynas.values());
		if (dynas != null) {
			copyTemplate(dynamicObjects, nameset, numberset);
		}
		MultiLangEnumBridge opName = new MultiLangEnumBridge("复制", "BgTemplateListPlugin_5", "epm-eb-formplugin");
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge("复制模板“%1$s”成功。", "BgTemplateListPlugin_6", "epm-eb-formplugin");
		// The log entry lists the names of the source templates, joined with commas, not the names
		// of the new copies.
		writeLog(null, "copy", opName, opDesc, new String[] {String.join(",", dynamicObjects.stream().map(e -> e.getString("name")).collect(Collectors.toSet()))});
		this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "BgTemplateListPlugin_7", "epm-eb-formplugin", new Object[0]));
		refrushBillList();
	}

	private void queryTemplateNumberRepeat(String[] numbers) {
		// Runs once more against the database, for the current model, just before saving. If any
		// of the new numbers already exists, it throws KDBizException listing them, and nothing is
		// saved.
		QFilter qmodel = new QFilter("model", "=", this.getModelId());
		QFilter qfnumber = new QFilter("number", "in", numbers);
		DynamicObjectCollection numberCol = QueryServiceHelper.query("eb_templateentity", "number", new QFilter[] { qmodel, qfnumber });
		if (numberCol != null && numberCol.size() > 0) {
			List<String> tip = new ArrayList<>(16);
			for (DynamicObject num : numberCol) {
				tip.add(num.getString("number"));
			}
			throw new KDBizException(ResManager.loadResFormat("所选数据复制时会产生重复的编码：“%1”。", "BgTemplateListPlugin_8", "epm-eb-formplugin", new Object[] { String.join(",", tip) }));
		}
	}
	
	/**
	 * Builds a name that is not in nameset, changing only the end of the name. Example: "Xcopy" is
	 * taken and ends in a non-digit, so it becomes "Xcopy1". If that is also taken, the next round
	 * (i=2) sees that the last character is a digit, replaces it, and gives "Xcopy2". A name
	 * longer than 46 characters is instead cut to 39 characters plus "copy" and i. The recursion
	 * ends at the first name not found in the set.
	 */
	private String getCopyName(String name, Set<String> nameset, int i) {
		if (nameset.contains(name)) {
			if (name.length() > MAX_NUMBER_COUNT) {
				name = name.substring(0, 39);
				name += "copy" + i;
			} else {
				char ss = name.charAt(name.length() - 1);
				try {
					Integer.parseInt(String.valueOf(ss));
					name = name.substring(0, name.length() - 1) + i;
				} catch (NumberFormatException e) {
					name += i;
				}
			}
			return getCopyName(name, nameset, i + 1);
		} else {
			return name;
		}
	}

	private void copyTemplate(Set<DynamicObject> dynamictemplate, Set<String> nameset, Set<String> numberset) {
		// Empty or null input does nothing: no save and no follow-up copying.
		if (dynamictemplate == null || dynamictemplate.size() <= 0) {
			return;
		}
		List<String> numberlist = new ArrayList<>(dynamictemplate.size());
		// 存储需要执行批量保存的模板数据
		List<DynamicObject> tosaveebobjs = new ArrayList<>(dynamictemplate.size());
		Map<String, String> mobconfigMap = new HashMap<>(8);
		String mobconfigStr = "";
		// 模板对应的是属性的记录行，因为模板是批量保存的，所以关联关系需要等模板执行完保存动作拿到了模板id后再执行
		// key为模板的number,value为需要复制的关联属性数据行
		Map<String, List<DynamicObject>> toSaveRelatedObjMap = new HashMap<>(16);
		// key为copy的模板number,value为源模板的id
		Map<String, Long> copyNumberToSourceId = new HashMap<>(16);
		// key为源模板id，value为新资源的id，用于复制引用关系
		Map<Long, Long> sourceToTargetId = new HashMap<>(16);
		// 执行一遍循环，拿到所有模板的copy名称
		Long userId = UserUtils.getUserId();
		Date time = TimeServiceHelper.now();
		Map<Long, String> sourceTemplateIdAndNameMap = new HashMap<>(dynamictemplate.size());
		for (DynamicObject sourceTemplate : dynamictemplate) {
			// Deep-clones each source template and then sets the fields that differ from the
			// source: name, number, status for fixed templates, creator, modifier, and both
			// timestamps.
			DynamicObject cloneobj = (DynamicObject) OrmUtils.clone(sourceTemplate, true, true);
			String temp_name = cloneobj.getString("name");
			// Example: a 50-character name becomes its first 45 characters plus "copy", 49
			// characters in all. A 10-character name just gets "copy" appended. getCopyName then
			// adds a counter if the result is still taken.
			String name = temp_name.length() > MAX_NUMBER_COUNT ? temp_name.substring(0, MAX_NUMBER_COUNT-1) + "copy" : temp_name + "copy";
			cloneobj.set("name", getCopyName(name, nameset, 1));
			// The chosen value is added to the set right away, so a later template in the same
			// batch cannot get the same name or number.
			nameset.add(cloneobj.getString("name"));
			String temp_number = cloneobj.getString("number");
			String number = temp_number.length() > MAX_NUMBER_COUNT ? temp_number.substring(0, MAX_NUMBER_COUNT-1) + "copy" : temp_number + "copy";
			cloneobj.set("number", getCopyName(number, numberset, 1));
			numberset.add(cloneobj.getString("number"));
			numberlist.add(cloneobj.getString("number"));
			// 复制固定模板，需要将状态置为暂存
			String templateType = cloneobj.getString("templatetype");
			if (BgTemplateTypeEnum.EBFIX.getNumber().equals(templateType)) {
				cloneobj.set("templatestatus", TemplateStatus.INTERIM.getValue());
			}
			// 复制模板,设置创建人、修改人及时间
			cloneobj.set("creator_id", userId);
			cloneobj.set("modifier_id", userId);
			cloneobj.set("modifyTime", time);
			cloneobj.set("createTime", time);
			// 关联模板复制时，设置默认值
			BgmdMainSubControlHelper.getInstance().setDefaultValueWhenCopy(cloneobj);
			sourceTemplateIdAndNameMap.put(sourceTemplate.getLong("id"), cloneobj.getString("name"));
			tosaveebobjs.add(cloneobj);
			//如果有属性数据行
			List<Long> propertyDyIds = TemplateHelper.isExistsPropertySetDy(sourceTemplate.getLong("id"));
			if (propertyDyIds != null && propertyDyIds.size() > 0) {
				List<DynamicObject> toSaveRelatedObjs = toSaveRelatedObjMap.get(cloneobj.getString("number"));
				if (toSaveRelatedObjs == null) {
					toSaveRelatedObjs = new ArrayList<>(16);
					toSaveRelatedObjMap.put(cloneobj.getString("number"), toSaveRelatedObjs);
				}
				DynamicObjectType dimPropertySetType = EntityMetadataCache.getDataEntityType("eb_dimproperty");
				Object[] pks = propertyDyIds.toArray(new Object[propertyDyIds.size()]);
				DynamicObject[] dimPropertySetDys = BusinessDataServiceHelper.load(pks, dimPropertySetType);
				if (dimPropertySetDys != null) {
					for (DynamicObject dynamicObject : dimPropertySetDys) {
						//避免有空数据，最好还是判断一下
						if (dynamicObject != null)
							toSaveRelatedObjs.add((DynamicObject) OrmUtils.clone(dynamicObject, true, true));
					}
				}
			}
			copyNumberToSourceId.put(cloneobj.getString("number"), sourceTemplate.getLong("id"));
		}
		// 保存所有复制的模板之间，需要判断编码有没有重复
		queryTemplateNumberRepeat(numberlist.toArray(new String[0]));
		// The save returns the stored templates, now carrying their ids. The property rows and the
		// reference copies below rely on those ids.
		Object[] savedTemplates = SaveServiceHelper.save(tosaveebobjs.toArray(new DynamicObject[0]));
		// 保存属性信息
		if (savedTemplates != null && toSaveRelatedObjMap != null && toSaveRelatedObjMap.size() > 0) {
			for (Object template : savedTemplates) {
				if (template instanceof DynamicObject) {
					// Each saved template is matched to its cloned property rows by number. Each
					// row's template_id is set to the new id before those rows are saved.
					List<DynamicObject> toSaveRelatedObjs = toSaveRelatedObjMap.get(((DynamicObject) template).getString("number"));
					if (toSaveRelatedObjs != null) {
						for (DynamicObject relatedObj : toSaveRelatedObjs) {
							relatedObj.set("template_id", ((DynamicObject) template).getLong("id"));
						}
						SaveServiceHelper.save(toSaveRelatedObjs.toArray(new DynamicObject[0]));
					}
				}
			}
		}
		// 保存引用关系
		if (savedTemplates != null && savedTemplates.length > 0) {
			Long sourceId;
			Long targetId;
			for (Object template : savedTemplates) {
				if (template instanceof DynamicObject) {
					sourceId = copyNumberToSourceId.get(((DynamicObject) template).getString("number"));
					targetId = ((DynamicObject) template).getLong("id");
					if (sourceId != null && targetId != null) {
						// Maps each source template id to the id of its saved copy.
						// copyMemberQuote uses this map to copy member references.
						sourceToTargetId.put(sourceId, targetId);
					}
				}
			}
			TemplateHelper.copyMemberQuote(sourceToTargetId);
			//填报端设置
			Set<Long> sourceTemplateIdSet = sourceTemplateIdAndNameMap.keySet();
			DynamicObject[] templates = BusinessDataServiceHelper.load("eb_mobreportconfig", "template,mobconfig",new QFilter[]{new QFilter("template", "in", sourceTemplateIdSet)});
			for (DynamicObject template : templates) {
				String mobconfig = template.getString("mobconfig");
				if (StringUtils.isNotEmpty(mobconfig)) {
					// Mobile report settings are keyed by the copy's name, found through the
					// source id. They are then matched back to the saved templates by each
					// template's localized name.
					mobconfigMap.put(sourceTemplateIdAndNameMap.get(template.getDynamicObject("template").getLong("id")),mobconfig);
				}
			}

			List<DynamicObject> save = new ArrayList<>(savedTemplates.length);
			for (Object savedTemplate : savedTemplates) {
				String name = ((DynamicObject)savedTemplate).getLocaleString("name").getLocaleValue();
				String mobConfig = mobconfigMap.get(name);
				if (StringUtils.isEmpty(mobConfig)) {
					continue;
				}
				// Each copied mobile setting gets a fresh global id and points at the new
				// template's id and number. The source setting rows are left unchanged.
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_mobreportconfig");
				dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
				dynamicObject.set("template", ((DynamicObject) savedTemplate).get("id"));
				dynamicObject.set("number", ((DynamicObject) savedTemplate).get("number"));
				dynamicObject.set("mobconfig", mobConfig);
				save.add(dynamicObject);
			}
			if (save.size() > 0) {
				SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * Opens the given form in a new main tab and passes the template, dataset and model ids, plus
	 * the flag "isFromTemp", as custom parameters.
	 */
	private void showRuleForm(Long tempid, Long dataSetId, String entity, Long modelId, String caption) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCustomParam("MODELID", modelId);
		formShowParameter.setCustomParam("dataSetId", dataSetId);
		formShowParameter.setCustomParam("tempId", tempid);
		formShowParameter.setCustomParam("isFromTemp", true);
		formShowParameter.setFormId(entity);
		formShowParameter.setCaption(caption);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(formShowParameter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
			case "treecheckbox":
				refrushBillList();
				break;
			case "modelbd":
				// Decides among three cases for a model change. An empty selection puts back the
				// cached model id. The same id as the cached one returns at once. A new id is
				// saved as the user's selection, cached, and then the tree and list are rebuilt.
				Long modelId = UserSelectUtil.getF7SelectId(this.getView(), "modelbd");
				//如果体系选择空，返回上一次的值；如果体系没有变化，直接返回
				if(IDUtils.isNull(modelId)) {
					getModel().setValue("modelbd" , this.getPageCache().get("KEY_MODEL_ID"));
					break;
				}else if(modelId.equals(IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID")))){
					return;
				}else{
					UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
				}
				cacheModelId(modelId);
				refreshTreeAndBillListData(modelId);
				break;
			default:
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if (getModelSign().equals(key)) {
			if (this.getControl(getModelSign()) != null) {
				ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
				List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
				if (qFilterList == null) {
					qFilterList = new ArrayList<>();
				}
				qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
				showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
			}

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		switch (key) {
			case TEMPLATEADDCLOSECALLBACK_EB:
				// The return data is a serialized BgTemplate string. It is filled with the focused
				// catalog, the model and the business model before the editor opens. The log entry
				// is written after the editor is opened.
				Object returndata = closedCallBackEvent.getReturnData();
				if (returndata != null) {
					BgTemplate bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes((String) returndata);
					fillDynamicTemplateFromReturnData(bgTemplate);
					openDynamicTemplateProcessPage(bgTemplate);
					// Template type 4 is treated as fixed here, the same check
					// openDynamicTemplateProcessPage uses to choose the fixed editor form.
					if(bgTemplate.getTemplatetype() == 4) {
						MultiLangEnumBridge opName = new MultiLangEnumBridge("新增固定模板", "BgTemplateListPlugin_52", "epm-eb-formplugin");
						MultiLangEnumBridge opDesc = new MultiLangEnumBridge("新增固定模板，编码为：%1$s。", "BgTemplateListPlugin_43", "epm-eb-formplugin");
						writeLog(null, "add", opName, opDesc, new String[] { bgTemplate.getNumber() });
					}else {
						MultiLangEnumBridge opName = new MultiLangEnumBridge("新增动态模板", "BgTemplateListPlugin_51", "epm-eb-formplugin");
						MultiLangEnumBridge opDesc = new MultiLangEnumBridge("新增动态模板，编码为：%1$s。", "BgTemplateListPlugin_44", "epm-eb-formplugin");
						writeLog(null, "add", opName, opDesc, new String[] { bgTemplate.getNumber() });
					}
				}
				break;
			case TEMPLATEPROCESSCLOSECALLBACK:
				// 模板详情回调时刷新模板列表
				refrushBillList();
				break;
			case TEMPLATE_CATALOG_CLOSECALLBACK:
				ArrayList<Long> ids = closedCallBackEvent.getReturnData() == null ? null
						: (ArrayList<Long>) closedCallBackEvent.getReturnData();
				// The catalog dialog returns a list of ids whose first entry is the saved catalog.
				// The tree is rebuilt, and that node is then focused together with its parent id.
				if (ids != null && ids.size() > 0) {
					TreeModel treeModel = refrushTree(null);
					if (treeModel != null) {
						Long nodeid = ids.get(0);
						ITreeNode currentnode = treeModel.searchByNodeId(nodeid);
						String parentid = currentnode.getParent() == null ? null
								: currentnode.getParent().getId().toString();
						TreeView treeview = (TreeView) this.getControl(TEMPLATECATALOG_TREE);
						treeview.focusNode(new TreeNode(parentid, String.valueOf(nodeid), null));
						refrushBillList();
					}
				}
				break;
			case TEMPLATEMOVECLOSEKEY:
				if (closedCallBackEvent.getReturnData() != null) {
					// The move dialog returns the target catalog id as a string. The tree is taken
					// from the page cache, not rebuilt, and the target node is focused before the
					// list is refreshed.
					Long focustemplatecatalogid = Long.parseLong((String) closedCallBackEvent.getReturnData());
					TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache());
					ITreeNode templatecatalog_treenode = treeModel.searchByNodeId(focustemplatecatalogid);
					Long parentid = templatecatalog_treenode.getParent() == null ? 0L
							: templatecatalog_treenode.getParent().getId();
					TreeNode treenode = new TreeNode(String.valueOf(parentid),
							String.valueOf(templatecatalog_treenode.getId()), null);
					TreeView treeview = (TreeView) this.getControl(TEMPLATECATALOG_TREE);
					treeview.focusNode(treenode);
					refrushBillList();
					//记录日志
					String toPath = templatecatalog_treenode.getName();
					writeCopyLog(toPath);
				}
				break;
			case "BATCH_MODIFY_CLOSE_CALL_BACK_KEY":
				final Object returnDataObject = closedCallBackEvent.getReturnData();
				if (returnDataObject instanceof String) {
					final String returnDataObjectString = (String) returnDataObject;
					final BatchModifyPojo batchModifyPojo = JsonUtils.readValue(returnDataObjectString, BatchModifyPojo.class);
					// The list is refreshed only when the batch edit dialog closed with the key
					// "btnok".
					if ("btnok".equals(batchModifyPojo.getKeyString())) {
						refrushBillList();
					}
				}
				break;
			default:
		}
	}

	private void writeCopyLog(String toPath) {
		// Reads the map that movetemplate stored under "logDataFormCopy": the moved template ids
		// and the tree nodes selected at that time. Nothing is logged when the entry is absent.
		String logDataFormCopy = getView().getPageCache().get("logDataFormCopy");
		if(logDataFormCopy != null) {
			Map<String,Object> map=(Map<String, Object>) ObjectSerialUtil.deSerializedBytes(logDataFormCopy);
            Object[] focustemplateids=(Object[]) map.get("focustemplateids");
		    QFilter qFilter=new QFilter("id","in",focustemplateids);
			DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "id,number,name", qFilter.toArray());
			// Template names are joined with "、". The source path is the text of the first
			// selected tree node when the move started.
			StringJoiner joiner=new StringJoiner("、");
			
			if (!query.isEmpty()) {
				query.forEach(dy -> {
					String name = dy.getString("name");
					joiner.add(name);
				});
			}
			ArrayList<HashMap<String,Object>> selectTreeNode=(ArrayList)map.get("selectTreeNode");
			String formPath=(String)selectTreeNode.get(0).get("text");
			MultiLangEnumBridge opName = new MultiLangEnumBridge("移动", "BgTemplateListPlugin_45", "epm-eb-formplugin");
			MultiLangEnumBridge opDesc = new MultiLangEnumBridge("%1$s模板从%2$s移动至%3$s，操作成功。", "BgTemplateListPlugin_46", "epm-eb-formplugin");
			writeLog(null, "move", opName, opDesc, new String[]{
					joiner.toString(), formPath, toPath
			});
		}
	}

	// 缓存体系ID
	private void cacheModelId(Long modelId) {
		// The id is stored as a string. A null modelId throws here, which is why
		// afterCreateNewData returns early when no model is found.
		this.getPageCache().put(KEY_MODEL_ID, modelId.toString());
	}

	private Long getModelIdFromCache() {
		return Convert.toLong(this.getPageCache().get(KEY_MODEL_ID));
	}

	private void refreshTreeAndBillListData(Long modelId) {
		// Both refreshes read the model id from the page cache, so cacheModelId must run before
		// this method is called.
		refrushTree(null);
		refrushBillList();
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		DynamicObject dyna = list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());
		if (dyna == null)
			return;
		// 拉取规则
		if ("rulegroup".equalsIgnoreCase(args.getFieldName())) {
			showRuleForm(dyna.getLong("id"), dyna.getLong("dataset.id"), "eb_bizrulegrouplist2",
					this.getModelIdFromCache(), ResManager.loadKDString("规则列表", "BgTemplateListPlugin_39", "epm-eb-formplugin", new Object[0]));
			// 当前仅支持预算模板拉取规则
			args.setCancel(true);
			return;
		}

		// Other users' locks are checked before the template editor is opened.
		TemplateMutexServiceHelper.checkOtherIsLock(dyna.getLong("id"), dyna.getLong("model.id"));

		// 打开预算模板
		kd.epm.eb.formplugin.template.helper.TemplateHelper.handleOpenTemplateProcess(dyna, this.getView(), this);
		args.setCancel(true);
	}

	private void openDynamicTemplatePage(boolean isFixTemplate) {
		// Opens the template entity form as a modal dialog, with the cached model id and the
		// focused catalog id. The result comes back under TEMPLATEADDCLOSECALLBACK_EB. The
		// fixed-template flag is passed as "isfixtemplate" = "1".
		if (!validator())
			return;

		Long modelid = this.getModelIdFromCache();
		TreeView treeView = (TreeView) this.getControl(TEMPLATECATALOG_TREE);
		String catelogId = treeView.getTreeState().getFocusNodeId();
		if(StringUtils.isEmpty(catelogId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条模板分类。", "BgTemplateListPlugin_12", "epm-eb-formplugin", new Object[0]));
			return;
		}
		
		CloseCallBack closeCallBack = new CloseCallBack(this, TEMPLATEADDCLOSECALLBACK_EB);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_templateentity");
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 模型
		formShowParameter.setCustomParam(KEY_MODEL_ID, modelid);
		// 节点ID
		formShowParameter.setCustomParam("KEY_TEMPLATE_CATALOG_ID", catelogId);
		formShowParameter.setCaption(ResManager.loadKDString("预算模板", "BgTemplateListPlugin_14", "epm-eb-formplugin", new Object[0]));
		
		if(isFixTemplate)
			formShowParameter.setCustomParam("isfixtemplate", "1");
			
		this.getView().showForm(formShowParameter);
	}

	// 删除指定模板列表
	private void deleteTemplate() {

		BillList billList = (BillList) this.getView().getControl("billlistap");
		Object[] selectids = billList.getSelectedRows().getPrimaryKeyValues();
		if (selectids == null || selectids.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的模板记录。", "BgTemplateListPlugin_15", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// Reference checks run before the confirm box, so templates that are referenced never
		// reach the delete path in confirmCallBack.
		if(checkIsReferenced(selectids)) return;
		this.getView().showConfirm(ResManager.loadKDString("是否删除？", "BgTemplateListPlugin_17", "epm-eb-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TEMPLATE_COMFIRM, this));
	}
	
	//判断所选模版是否被任务引用
	private boolean checkIsReferenced(Object[] pks) {
		// Runs its checks in a fixed order: tasks, rolling budget configs, plan or permission
		// assignments, then member references. The first check that finds something shows its own
		// hint and returns true. Empty input returns false.
		if(pks == null || pks.length == 0) 
			return false;
		
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_task", "name", new QFilter[] { new QFilter("entryentity.templateid", "in", pks) });
		if(dynamicObjects != null && dynamicObjects.size() > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("所选模板已被任务“%s”引用，不允许删除。", "BgTemplateListPlugin_16", "epm-eb-formplugin", 
					new Object[] { dynamicObjects.stream().map(e -> e.getString("name")).collect(Collectors.toSet())}));
			return true;
		}
		if(QueryServiceHelper.exists("eb_rollconfig", new QFilter[] { new QFilter("rolltemplate.fbasedataid", "in", pks) })) {
			this.getView().showTipNotification(ResManager.loadKDString("所选模板已被滚动预算引用，不允许删除。", "BgTemplateListPlugin_40", "epm-eb-formplugin", new Object[0]));
			return true;
		}
		//若模板已经作为资源被方案或任务授权对象，则不允许删除
		if(QueryServiceHelper.exists("eb_templateorg", new QFilter[] { new QFilter("template", "in", pks) })||
				QueryServiceHelper.exists("eb_templateuser_entity", new QFilter[] { new QFilter("templateid", "in", pks) })) {
			this.getView().showTipNotification(ResManager.loadKDString("模板已被编制方案或预算模板权限引用，不允许删除。", "BgTemplateListPlugin_42", "epm-eb-formplugin", new Object[0]));
			return true; 
		}
		//模板作为引用对象，删除时校验
		//模版编码作为数据规则引用编码的，必须禁止删除或给出相关提示。
		Set<Long> templateIds = new HashSet<>(16);
		for (Object pk : pks) {
			templateIds.add(ConvertUtils.toLong(pk));
		}
		CheckQuote checkQuote = new CheckQuote(getModelId(), 0L, templateIds, MemberTypeEnum.TEMPLATE);
		QuoteCheckResult quoteCheckResult = QuoteCheck.get().checkQuoteResult(checkQuote);
		if (quoteCheckResult.isHasQuote()) {
			this.getView().showTipNotification(ResManager.loadResFormat("%1不可删除", "AnalyReportVariableListPlugin_10", "epm-eb-formplugin",
					quoteCheckResult.getMsg()));
			return true;
		}
		return false;
	}

	private void downAndUpMember(String key) {
		TreeView treeView = (TreeView) this.getView().getControl(TEMPLATECATALOG_TREE);
		TreeView.TreeState treeState = treeView.getTreeState();
		String selectNodeId = treeState.getFocusNodeId();
		
		if (StringUtils.isEmpty(selectNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择一个模板分类。", "BgTemplateListPlugin_19", "epm-eb-formplugin", new Object[0]));
			return;
		}

		Long currentnodeid = Long.parseLong(selectNodeId);
		// Reordering uses the tree model cached by the last refrushTree, so it acts on the tree as
		// last displayed.
		TreeModel treemodel = TreeModel.toTreeModel(this.getPageCache());
		TemplateCataLogTree current_templateCataLogTree = (TemplateCataLogTree) treemodel.searchByNodeId(currentnodeid);
		TemplateCataLogTree parent = (TemplateCataLogTree) current_templateCataLogTree.getParent();
		boolean issuccess = false;
		// A node with no parent is the root, so it has no siblings to swap with.
		if (parent == null || parent.getChildren().size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("该模板分类已是当前父节点的最顶层，不能上移。", "BgTemplateListPlugin_20", "epm-eb-formplugin", new Object[0]));
		} else if (parent.getChildren().size() == 1) {
			this.getView().showTipNotification(ResManager.loadKDString("该模板分类的父节点只有一个下级节点，不能上下移动。", "BgTemplateListPlugin_21", "epm-eb-formplugin", new Object[0]));
		} else {
			// Example for "btn_up" with siblings [A, B, C] and B focused: index is 1, so B swaps
			// with A. For "btn_down", C at index 2 equals size-1 and is refused.
			List<TemplateCataLogTree> brothers = new ArrayList<>(parent.getChildren());
			int index = brothers.indexOf(current_templateCataLogTree);
			// 上移时当前节点不能是第一个，下移时当前节点不能是最后一个
			if ("btn_up".equals(key) && index == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("该模板分类已是当前父节点的最顶层，不能上移。", "BgTemplateListPlugin_20", "epm-eb-formplugin", new Object[0]));
			} else if ("btn_down".equals(key) && index == brothers.size() - 1) {
				this.getView().showTipNotification(ResManager.loadKDString("该模板分类已是当前父节点的最下层，不能下移。", "BgTemplateListPlugin_22", "epm-eb-formplugin", new Object[0]));
			} else {
				TemplateCataLogTree toswap = null;
				if ("btn_up".equals(key)) {
					toswap = brothers.get(index - 1);
				} else {
					toswap = brothers.get(index + 1);
				}
				swapTemplateCatalog(current_templateCataLogTree, toswap);
				issuccess = true;
			}
		}
		if(issuccess) {
			// After a swap, the tree is rebuilt and focus stays on the moved node under the same
			// parent.
			TreeNode selecttreeNode = new TreeNode(
					String.valueOf(current_templateCataLogTree.getParent().getId()), selectNodeId, null);
			refrushTree(selecttreeNode);
		}	
	}

	/**
	 * Swaps the two catalogs' sequence values and saves both rows. The values come from reSeqTree,
	 * so they are the displayed 1-based positions. Example: moving the second child up stores 1
	 * for it and 2 for the first child.
	 */
	private void swapTemplateCatalog(TemplateCataLogTree current_templateCataLogTree, TemplateCataLogTree toswap) {
		List<Long> ids = Lists.newArrayList(current_templateCataLogTree.getId(), toswap.getId());
		DynamicObject[] objs = (DynamicObject[]) BusinessDataServiceHelper.load(ids.toArray(),
				ORM.create().newDynamicObject("eb_templatecatalog").getDataEntityType());
		for (DynamicObject obj : objs) {
			if (obj.getLong("id") == current_templateCataLogTree.getId().longValue()) {
				obj.set("sequence", toswap.getSeq()); // 顺序替换
			} else {
				obj.set("sequence", current_templateCataLogTree.getSeq());
			}
		}
		SaveServiceHelper.save(objs);
		// 记录日志
		MultiLangEnumBridge opName = new MultiLangEnumBridge("修改", "BgTemplateListPlugin_23", "epm-eb-formplugin");
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge("修改模板成功", "BgTemplateListPlugin_24", "epm-eb-formplugin");
		writeLog("update", opName, opDesc);
	}

	public boolean isRootCatalog(String nodeid) {
		// Treats a node as root when it has no parent or its parent id is 0. A node not found in
		// the cached tree returns false.
		TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache());
		ITreeNode treenode = treeModel.searchByNodeId(Long.parseLong(nodeid));
		// 父节点为空或者父节点id为0L,即判定为根节点
		if (treenode != null && (treenode.getParent() == null || treenode.getParent().getId() == 0L)) {
			return true;
		}
		return false;
	}

	private void openDynamicTemplateProcessPage(BgTemplate bgTemplate) {
		IFormView mainview = this.getView().getMainView();
		// The page id joins the list page id, catalog id and template number, so reopening the
		// same template reuses its existing tab instead of opening a second one.
		String pageid = this.getView().getPageId() + bgTemplate.getCatalog() + bgTemplate.getNumber();
		IFormView toshowview = null;
		if (mainview != null) {
			toshowview = mainview.getView(pageid);
		} else {
			toshowview = this.getView().getView(pageid);
		}
		// 如果没有打开
		if (toshowview == null) {
			FormShowParameter templateform = new FormShowParameter();
			templateform.setCustomParam(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(bgTemplate));
			CloseCallBack closeCallBack = new CloseCallBack(this, TEMPLATEPROCESSCLOSECALLBACK);
			templateform.setCloseCallBack(closeCallBack);
			templateform.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			templateform.getOpenStyle().setTargetKey(KEY_SUB_MAIN_TAB);
			// Type 4 opens the fixed template editor and any other type opens the dynamic one. The
			// caption is chosen to match.
			boolean isFix = bgTemplate.getTemplatetype() == 4;
			templateform.setFormId(isFix ? "eb_fixtemplate" : "eb_dynamictemplate");
			if (isFix)
				templateform.setCaption(ResManager.loadResFormat("编辑固定模板-%1", "BgTemplateListPlugin_36", "epm-eb-formplugin", new Object[]{bgTemplate.getName()}));
			else
				templateform.setCaption(ResManager.loadResFormat("编辑动态模板-%1", "BgTemplateListPlugin_11", "epm-eb-formplugin", new Object[]{bgTemplate.getName()}));

			templateform.setCustomParam(KEY_MODEL_ID, bgTemplate.getModelID());
			this.getView().showForm(templateform);
		} else {
			toshowview.activate();
			this.getView().sendFormAction(toshowview);
		}
	}

	private void checkTemplateIsOpenByCatalog(List<Long> childids) {
		// Runs the lock check on every template in the given catalogs. The model id is read from
		// the first row and reused for all later rows.
		QFilter qFilter = new QFilter("templatecatalog", "in", childids);
		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity",
						"id, model, number", new QFilter[] { qFilter }, null);
		) {
			Long modelid = 0L;
			while (dataSet != null && dataSet.hasNext()) {
				Row row = dataSet.next();
				Long templateId = row.getLong("id");
				if(modelid == 0)
					modelid = row.getLong("model");
				TemplateMutexServiceHelper.checkIsLock(templateId, modelid);
			}
		};
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Installs TemplateListDataProvider as the bill list's data provider when this plugin is
		// called through the before-create hook.
		args.setListDataProvider(new TemplateListDataProvider());
	}

	/**
	 * Formats ids as a parenthesized list for SQL IN clauses. Example: 1, 2, 3 gives "(1, 2, 3)".
	 * An empty iterator gives "()".
	 */
	public String toListString(Iterator<Long> iterator) {
		if (!iterator.hasNext())
			return "()";
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		for (;;) {
			Long e = iterator.next();
			sb.append(e);
			if (!iterator.hasNext())
				return sb.append(')').toString();
			sb.append(',').append(' ');
		}

	}

	private void fillDynamicTemplateFromReturnData(BgTemplate bgTemplate) {
		TreeView tree = (TreeView) this.getControl("templatecatalogtree");
		// The catalog comes from the focused tree node and the model comes from the "modelbd"
		// field value. The business model is looked up from the template's dataset.
		Long catelogId = Long.valueOf(tree.getTreeState().getFocusNodeId());
		if (catelogId == null)
			catelogId = 0L;
		Long modelid = ((DynamicObject) this.getModel().getValue(getModelSign())).getLong("id");
		bgTemplate.setCatalog(catelogId);
		bgTemplate.setModelID(modelid);
		bgTemplate.setBizModel(DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(bgTemplate.getDatasetID()));
	}

	// 新增,修改模板分类
	private void newTemplateCatalog(String nodeId, boolean isAddNew) {
		// Both add and edit pass the cached model id. Add also passes the focused node as the
		// parent and uses id 0, which opens a new record. Edit passes the node's id, and the root
		// node is refused.
		Map<String, Object> params = new HashMap<>();
		Long modelid = this.getModelIdFromCache();
		params.put("model", modelid);
		CloseCallBack closeCallBack = new CloseCallBack(this, TEMPLATE_CATALOG_CLOSECALLBACK);
		if (isAddNew) {
			long id = Long.parseLong(nodeId);
			params.put("parent", id);
			showTemplateCatalogForm("eb_templatecatalog", params, closeCallBack, ShowType.Modal, 0L);
		} else {
			// 如果是根节点,不能修改
			if (isRootCatalog(nodeId)) {
				this.getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "BgTemplateListPlugin_29", "epm-eb-formplugin", new Object[0]));
			} else {
				long id = Long.parseLong(nodeId);
				showTemplateCatalogForm("eb_templatecatalog", params, closeCallBack, ShowType.Modal, id);
			}
		}
	}

	private void showTemplateCatalogForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
			ShowType showType, long id) {
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		// An id of 0 opens the form in its default state. A non-zero id loads that record in edit
		// status.
		if (id != 0) {
			param.setPkId(id);
			param.setStatus(OperationStatus.EDIT);
		}

		if (params.size() > 0) {
			param.setCustomParams(params);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		this.getView().showForm(param);
	}

	private TreeModel refrushTree(TreeNode selecttreeNode) {
		TreeView treeview = (TreeView) this.getControl(TEMPLATECATALOG_TREE);
		Long modelID = this.getModelIdFromCache();
		// Builds the catalog tree for the cached model. Returns null, leaving the view and the
		// cache unchanged, when the model has no catalog root.
		TemplateCataLogTree root = TemplateCataLogTreeBuilder.getTemplateCataTree(modelID,
				this.getClass().getName());
		if (root == null)
			return null;
		// Sequences are renumbered before the model is cached, so swapTemplateCatalog works on
		// displayed positions.
		root = reSeqTree(root);
		TreeModel treeModel = new TreeModel(root);
		TreeNode treeNode = treeModel.buildEntryTree(treeview);
		this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(treeNode));
		// Cached search results point at nodes of the old tree, so they are cleared whenever the
		// tree is rebuilt.
		TreeSearchUtil.clearSearchPageCache(getPageCache(),new TreeSearchUtil.TreeSearchParam());
		treeModel.cache2page(this.getPageCache());
		// Without a requested node, focus moves to the root, so the list then shows templates of
		// the root catalog.
		if (selecttreeNode == null) {
			treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()), null));
		} else {
			treeview.focusNode(selecttreeNode);
		}
		return treeModel;
	}

	// 重新排序
	private TemplateCataLogTree reSeqTree(TemplateCataLogTree root) {
		// Numbers the children of each node 1, 2, 3, … in their current order, going depth-first.
		// Each child list restarts at 1. The changes are made on the in-memory tree only.
		int i = 1;
		for (Object child : root.getChildren()) {
			TemplateCataLogTree childTree = (TemplateCataLogTree) child;
			childTree.setSeq(i);
			i++;
			if (childTree.getChildren().size() != 0)
				reSeqTree(childTree);
		}
		return root;
	}

	protected void refrushBillList() {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		// The selection is cleared before the refresh, so no hidden row stays selected. The
		// refresh then runs setFilter again.
		billList.setClearSelection(true);
		billList.refresh();
	}
	
	private QFilter getBillListQfilter() {
		// Always filters on the model from the page cache. When a node is focused, it also filters
		// on that catalog, or on all ids returned by seekChildrenByGivenNodeIds when
		// "treecheckbox" is checked.
		QFilter qFilter = new QFilter("model", "=", this.getModelId());
		//默认控制节点过滤
		String focusnodeid = ((TreeView) this.getControl(TEMPLATECATALOG_TREE)).getTreeState().getFocusNodeId();
		if (focusnodeid != null) {
			boolean isallchild = Boolean.parseBoolean(this.getModel().getValue("treecheckbox").toString());
			QFilter qFilter1 = new QFilter("templatecatalog", "=", Convert.toLong(focusnodeid));
			if (isallchild) {
				TreeModel treemodel = TreeModel.toTreeModel(this.getPageCache());
				List<Long> childrenids = treemodel.seekChildrenByGivenNodeIds(Long.parseLong(focusnodeid), true);
				qFilter1 = new QFilter("templatecatalog", "in", childrenids);
			}
			qFilter = qFilter.and(qFilter1);
		}
		// Hook through which subclasses can add conditions to the filter. The default does
		// nothing.
		addOtherFilter(qFilter);
		return qFilter;
	}

	// 移动模板
	private void movetemplate() {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		if (billList.getSelectedRows().size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择模板记录。", "BgTemplateListPlugin_33", "epm-eb-formplugin", new Object[0]));
			return;
		}
		String focusnodeid = ((TreeView) this.getControl(TEMPLATECATALOG_TREE)).getTreeState().getFocusNodeId();
		// 判断是否有可移动到的模板分类
		TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache());
		// Moving needs at least one catalog besides the root, so a root with no children stops the
		// move.
		if (treeModel.getRoot() == null || treeModel.getRoot().getChildren().size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("无可移动到的模板分类。", "BgTemplateListPlugin_34", "epm-eb-formplugin", new Object[0]));
			return;
		}
		Long modelkey = this.getModelIdFromCache();
		Object[] focusedids = billList.getSelectedRows().getPrimaryKeyValues();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_templatemove");
		showParameter.setCustomParam(KEY_MODEL_ID, modelkey);
		showParameter.setCustomParam("cataLogType", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType());
		showParameter.setCustomParam("nodeid", focusnodeid);
		showParameter.setCustomParam("listPageID", this.getView().getPageId());
		showParameter.setCustomParam("focustemplateids", ObjectSerialUtil.toByteSerialized(focusedids));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, TEMPLATEMOVECLOSEKEY);
		showParameter.setCloseCallBack(closeCallBack);
		// The selected ids and tree nodes are stored in the page cache before the dialog opens.
		// writeCopyLog reads them when the dialog closes, to log where the templates came from.
		Map<String,Object> map=new HashMap<>(8);
		map.put("focustemplateids", focusedids);
		map.put("selectTreeNode", ((TreeView) this.getControl(TEMPLATECATALOG_TREE)).getTreeState().getSelectedNodes());
		this.getView().getPageCache().put("logDataFormCopy", ObjectSerialUtil.toByteSerialized(map));
		this.getView().showForm(showParameter);
	}

	@Override
	public void refresh() {
		refrushBillList();
	}

	private boolean validator() {
		// Checks only that a model id string is cached. It does not check that the model still
		// exists.
		String modulid = this.getPageCache().get(KEY_MODEL_ID);
		if (StringUtils.isEmpty(modulid)) {
			this.getView().showTipNotification(getMODEL_NOTEXISTS());
			return false;
		}
		return true;
	}
	
	/**
	 * 修改主控方模板状态
	 * 
	 * @param targetId
	 */
	private void updateAllTemplateStatus(List<Long> targetId) {
		// 修改主控方状态：被修改
		if (CollectionUtils.isNotEmpty(targetId)) {
			Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelId());
			if (CollectionUtils.isNotEmpty(allSubIds)) {
				QFilter qFilter = new QFilter("id", "in", Sets.newHashSet(targetId));
				DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_templatecatalog",
						"number", qFilter.toArray());
				if (CollectionUtils.isNotEmpty(dynamicObjects)) {
					Set<String> numbers = new HashSet<>(16);
					dynamicObjects.forEach(e -> numbers.add(e.getString("number")));
					qFilter = new QFilter("number", "in", numbers);
					// The current model is added to the set of sub-model ids, so its own matching
					// catalogs are included too.
					allSubIds.add(this.getModelId());
					qFilter.and("model", "in", allSubIds);
					dynamicObjects = QueryServiceHelper.query("eb_templatecatalog",
							"id", qFilter.toArray());

					if (CollectionUtils.isNotEmpty(dynamicObjects)) {
						Set<Long> ids = new HashSet<>(16);
						dynamicObjects.forEach(e -> ids.add(e.getLong("id")));
						qFilter = new QFilter("templatecatalog", "in", ids);
						DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity",
								"id,syncdate", qFilter.toArray());
						if (CollectionUtils.isNotEmpty(templates)) {
							Set<Long> subIds = new HashSet<>(16);
							templates.forEach(e -> subIds.add(e.getLong("id")));
							BgmdMainSubControlHelper.getInstance().updateSubSign("eb_templateentity",
									"3", subIds);
						}
					}
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		if (callBackId.equals(DELETE_CATALOG_COMFIRM)) {
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				// 删除分类
				TreeView tree = (TreeView) this.getControl(TEMPLATECATALOG_TREE);
				TreeModel treemodel = TreeModel.toTreeModel(this.getPageCache());
				// Runs its steps in order: flag the templates, check locks, move templates up,
				// delete the catalogs, log, and refresh.
				ITreeNode currenttreenode = treemodel.searchByNodeId(Long.parseLong(tree.getTreeState().getFocusNodeId()));
				// The id list covers the catalogs returned by seekChildrenByGivenNodeIds for the
				// focused node. The same list drives the lock check, the template move and the
				// delete.
				List<Long> childids = treemodel.seekChildrenByGivenNodeIds(currenttreenode.getId(), true);

				updateAllTemplateStatus(childids);
				// 校验该分类及子分类下的模板是否被打开或锁定
				checkTemplateIsOpenByCatalog(childids);
				// 将该分类及子分类下的模板移到父模板分类下面
				String idstrings = toListString(childids.iterator());
				StringBuilder sql = new StringBuilder();
				// Templates in the removed catalogs are moved to the focused node's parent by
				// direct SQL before the catalog rows are deleted, so they keep pointing at an
				// existing catalog. The click handler refuses root deletion, so a parent is
				// present here.
				sql.append("update t_eb_template set FTEMPLATECATALOGID = ")
						.append(currenttreenode.getParent().getId()).append(" where FTEMPLATECATALOGID in ")
						.append(idstrings);
				DB.execute(DBRoute.of("epm"), sql.toString());
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_templatecatalog"), childids.toArray());
				MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "BgTemplateListPlugin_25", "epm-eb-formplugin");
				MultiLangEnumBridge opDesc = new MultiLangEnumBridge("模板分类删除成功。", "BgTemplateListPlugin_26", "epm-eb-formplugin");
				writeLog("delete", opName, opDesc);
				refrushTree(null);
				refrushBillList();
				this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BgTemplateListPlugin_27", "epm-eb-formplugin", new Object[0]));
			}
		} else if (DELETE_TEMPLATE_COMFIRM.equals(callBackId)) {
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				// Runs the template delete and its cleanup in one transaction. Any exception is
				// logged, the transaction is marked for rollback, and the exception is rethrown as
				// KDBizException with the same message.
				try (TXHandle th = TX.required()) {
					try {
						// 删除模板
						BillList billList = (BillList) this.getView().getControl("billlistap");
						Object[] selectids = billList.getSelectedRows().getPrimaryKeyValues();
						// 需要删除的预算模板id集合
						List<Long> dynamictemplateids = new ArrayList<>(10);
						// Only ids that still have a template row are deleted. A selected id with
						// no row is skipped by this lookup.
						Map<Object, DynamicObject> templateobjs = BusinessDataServiceHelper.loadFromCache("eb_templateentity", "id,name", new QFilter[]{
							new QFilter("id", "in", selectids)});
						for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : templateobjs.entrySet()) {
							dynamictemplateids.add(objectDynamicObjectEntry.getValue().getLong("id"));
						}
						DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_templateentity"), dynamictemplateids.toArray());
						
						List<QFilter> filters = new ArrayList<>(16);
						filters.add(new QFilter("template", "in", dynamictemplateids));
						// 删除属性集
						DeleteServiceHelper.delete("eb_dimproperty", filters.toArray(new QFilter[filters.size()]));
						
						// 删除填报端相关配置信息
						MobReportHelper.deleteConfig(dynamictemplateids);
						
						Set<String> templateNames = null;
						if (templateobjs != null && templateobjs.size() > 0) {
							templateNames = templateobjs.values().stream().map(e -> e.getString("name")).collect(Collectors.toSet());
						}
						
						//删除对应模板权限表的记录
						TemplatePermServiceHelper.deleteRefTemplatePermRecord("templateid",dynamictemplateids);
						
						MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "BgTemplateListPlugin_25", "epm-eb-formplugin");
						MultiLangEnumBridge opDesc = new MultiLangEnumBridge("模板%1$s删除成功。", "BgTemplateListPlugin_28", "epm-eb-formplugin");
						writeLog("delete", opName, opDesc, new String[] { templateNames == null ? "" : String.join(",", templateNames) });
						refrushBillList();
						this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BgTemplateListPlugin_27", "epm-eb-formplugin", new Object[0]));

						// Member references are removed last, and only when at least one template
						// was deleted.
						if (!dynamictemplateids.isEmpty()){
							DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[] {MemberQuoteResourceEnum.Template.getType(), dynamictemplateids});
						}
					} catch (Exception e){
						log.error(e);
						th.markRollback();
						throw new KDBizException(e.getMessage());
					}
				}
			}
		}
	}

	// 控制显示的字段
	@Override
	protected void addColumnKeysToHide4NewEb(Set<String> colsToHide) {
		// 业务模型
		colsToHide.add("dataset.businessmodel.name");
		// 数据集
		colsToHide.add("dataset.name");
	}

	/**
	 * Default keeps the resolved model id. Subclasses may replace it.
	 */
	protected Long getModelIdAfterCreateNewData(Long modelId) {
		return modelId;
	}

	/**
	 * Helper that asks the list to drop its selection on the next refresh.
	 */
	protected void setClearSelection(BillList billList) {
		billList.setClearSelection(true);
	}

	/**
	 * Hook for subclasses to add conditions to the list filter. The default does nothing.
	 */
	protected void addOtherFilter(QFilter qFilter) {
	}

	/***
	 * 创建ListDateProvider,后续对数据进行处理
	 **/
	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
		try {
			args.setListDataProvider(new ListDataProvider() {
				@Override
				public DynamicObjectCollection getData(int start, int limit) {
					DynamicObjectCollection allRows = super.getData(start, limit);
					List<Object[]> updateParameters = new ArrayList<>(16);
					allRows.forEach(row -> {
						boolean isReadOnly = row.getBoolean("isreadonly");
						boolean rptReadOnly = row.getBoolean("rptreadonly");
						//兼容旧数据,直接逐行修改
						if (isReadOnly && !rptReadOnly) {
							row.set("rptreadonly",true);
							updateParameters.add(new Object[]{"1",row.getLong("id")});
						}
						Integer templatetype = row.getInt("templatetype");
						String templatestatus = row.getString("templatestatus");
						if (TemplateTypeEnum.DYNA.getType() == templatetype && StringUtils.isEmpty(templatestatus)) {
							row.set("templatestatus","B");
						}
					});
					// The batch update runs only when at least one row on the current page needed
					// its rptreadonly flag fixed.
					if (!updateParameters.isEmpty()) {
						DB.executeBatch(BgBaseConstant.epm,
								"update t_eb_template set frptreadonly = ? where fid = ?", updateParameters);
					}
					return allRows;
				}
			});
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "BgTemplateListPlugin#createListDataProvider", e);
		}

	}
}
