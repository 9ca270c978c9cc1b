/*
 * Creates or edits a report query record, filling its fields according to how the form was opened.
 * On new data, the "operate" custom parameter picks the source. saveas and publicstart copy an
 * existing query, the share modes copy a share record, and otherwise the parent page's cached tab
 * picks a template or a dataset. The catalog combo is then rebuilt from catalogs filtered by
 * model, creator and catalog long number. The modelid, user and templatetype values are copied
 * into the page cache, and the parent view's page cache supplies the tab key and the serialized
 * template model. On save, the record is validated, the template model JSON is written into it,
 * and the saved ids are returned to the parent before the form closes.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.tree.templatecatalog.CustomTreeNode;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * Module :财务云 -电子表格 -报表查询 - 新增与编辑
 *
 */
public class ReportQueryEditPlugin extends AbstractFormPlugin {

	/**
	 * Key under which the parent view's page cache, or the addReport form parameter, holds the
	 * serialized template model that save reads, refreshes and stores back.
	 */
	private static final String CACHE_TEMPLATEMODEL = "TemplateModel";

	/**
	 * Catalog field of the record; setCategoryCombolItem and propertyChanged keep it equal to the
	 * combo selection.
	 */
	private static final String KEY_REPORTCATALOG = "reportcatalog";

	/**
	 * Combo control listing the catalogs the user may choose; its items are rebuilt in
	 * setCategoryCombolItem.
	 */
	private static final String KEY_CATEGORYSELECT = "categoryselect";
	/**
	 * Confirm button; it is registered for clicks and hidden in the read-only shareread mode.
	 */
	private static final String BAR_SAVE = "btn_ok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BAR_SAVE);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initValues();
		setEnableStatus();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter fromShowParams = this.getView().getFormShowParameter();
		String modelId=(String) fromShowParams.getCustomParam("modelid");
		String userId=(String) fromShowParams.getCustomParam("user");
		String type =(String) fromShowParams.getCustomParam("templatetype");
		this.getPageCache().put("modelid", modelId);
		this.getPageCache().put("user", userId);
		this.getPageCache().put("templatetype", type);

		IDataModel model = this.getModel();
		Object value = model.getValue(KEY_REPORTCATALOG);
		if(value instanceof DynamicObject){
			DynamicObject category=(DynamicObject) value;
			setCategoryCombolItem(category.getLong("id"));
		}
	}

	/**
	 * 设置编辑状态
	 */
	private void setEnableStatus() {
		// The operate parameter is required here, because equalsIgnoreCase is called on it
		// directly.
		FormShowParameter fromShowParams = this.getView().getFormShowParameter();
		String operate =(String) fromShowParams.getCustomParam("operate");
		if(operate.equalsIgnoreCase("shareread")) {
			this.getView().setEnable(false,"number","name","description",KEY_REPORTCATALOG);
			this.getView().setVisible(false, BAR_SAVE);
		}
	}

	/**
	 * 设置值
	 */
	private void initValues() {
		// Only ADDNEW status populates fields; the catalog default starts at 0 and each source
		// branch may replace it before the combo is built at the end.
		IDataModel model = this.getModel();
		FormShowParameter fromShowParams = this.getView().getFormShowParameter();
		String id=(String) fromShowParams.getCustomParam("id");
		String templateID =(String) fromShowParams.getCustomParam("templateid");
		String modelId=(String) fromShowParams.getCustomParam("modelid");
		String userId=(String) fromShowParams.getCustomParam("user");
		String type=(String) fromShowParams.getCustomParam("templatetype");
		String operate=(String) fromShowParams.getCustomParam("operate");
		String querySetting=(String) fromShowParams.getCustomParam("querysetting");

		// A value of 0 names no catalog, so setCategoryCombolItem falls back to the system catalog
		// row if the query returns one.
		Long category=0L;
		if(fromShowParams.getStatus()==OperationStatus.ADDNEW) {
			// These two modes copy an existing eb_reportquery loaded by id, but querysetting comes
			// from the launch parameter rather than the stored record.
			if(operate.equalsIgnoreCase("saveas") ||operate.equalsIgnoreCase("publicstart")) {
				DynamicObject rptQueryDy=BusinessDataServiceHelper.loadSingle(id,"eb_reportquery");
				model.setValue("number",rptQueryDy.getString("number"));
				model.setValue("name",rptQueryDy.getString("name"));
				model.setValue("templatetype",rptQueryDy.getString("templatetype"));
				model.setValue("template_id", rptQueryDy.getLong("template_id"));
				model.setValue("description",rptQueryDy.getString("description"));
				model.setValue("dataset_id", rptQueryDy.getLong("dataset_id"));
				model.setValue("querysetting", querySetting);

				/*
				 * 单据标识
				 */
				if(operate.equalsIgnoreCase("publicstart")) {
					// publicstart links the new record to the query it was copied from.
					model.setValue("sourceid", IDUtils.toLong(id));
				}
				DynamicObject reportcatalog=rptQueryDy.getDynamicObject(KEY_REPORTCATALOG);
				if(reportcatalog!=null) {
					category=rptQueryDy.getDynamicObject(KEY_REPORTCATALOG).getLong("id");
				}

			}else if(operate.equalsIgnoreCase("shareread") || operate.equalsIgnoreCase("shareadd") || operate.equalsIgnoreCase("sharestart")) {
				/*
				 * 报表查询-》共享信息
				 */
				DynamicObject rptQueryDy=BusinessDataServiceHelper.loadSingle(id,"eb_reportshare");
				// The share modes load an eb_reportshare record by the same id and copy its
				// dataset, number, name and description.
				model.setValue("dataset_id", rptQueryDy.getLong("dataset_id"));
				model.setValue("number",rptQueryDy.getString("number"));
				model.setValue("name", rptQueryDy.getString("name"));
				model.setValue("querysetting", querySetting);

				String catalog=(String) fromShowParams.getCustomParam(KEY_REPORTCATALOG);
				// An empty parameter gives 0 and loads nothing. For example, "123" loads catalog
				// 123 and makes it the default category.
				Long catalongId=StringUtils.isEmpty(catalog) ?0L :Long.parseLong(catalog);
				if(catalongId!=0L) {
					DynamicObject rptCatalogDy=BusinessDataServiceHelper.loadSingle(catalongId,"eb_reportcatalog");
					model.setValue(KEY_REPORTCATALOG, rptCatalogDy);
				}
				// For sharestart the default is reset to 0 after the catalog was set, so the later
				// combo build overwrites that catalog with its fallback.
				if(operate.equalsIgnoreCase("sharestart")) {
					model.setValue("sourceid", IDUtils.toLong(id));
					catalongId=0L;
				}
				model.setValue("description", rptQueryDy.getString("description"));
				category=catalongId;

			}else {

				model.setValue("description", "");
				// With a template or dataset id, the parent page's cached tab decides which entity
				// the id refers to; the tab value must be present in the parent cache.
				if(!StringUtils.isEmpty(templateID)) {//模板过来的

					String tabCache=this.getParentCache().get("cache_tab");
					if(tabCache.equalsIgnoreCase("tab_rptquery")) {
						//模板
						DynamicObject templateDy=BusinessDataServiceHelper.loadSingle(templateID,"eb_templateentity");
						model.setValue("number",templateDy.getString("number"));
						model.setValue("name",templateDy.getString("name"));
						model.setValue("templatetype",templateDy.getString("templatetype"));
						model.setValue("template",templateDy);

						model.setValue("description",templateDy.getString("name"));
						model.setValue("dataset_id", templateDy.getLong("dataset_id"));

					}else if(tabCache.equalsIgnoreCase("tab_dimset")) {//维度设置
						// If the id is not an existing dataset, the model's first dataset is used
						// instead. If the model has no datasets, the original id is kept and
						// loaded as is.
						boolean exists=QueryServiceHelper.exists("eb_dataset", templateID);
						if(!exists) {
							Long[] datasetIds=  DatasetServiceHelper.queryDatasetIds(IDUtils.toLong(modelId));
							if(datasetIds.length>0) {
								templateID=IDUtils.toString(datasetIds[0]);
							}
						}
						//数据集
						DynamicObject dataSetDy=BusinessDataServiceHelper.loadSingle(templateID,"eb_dataset");
						model.setValue("number",dataSetDy.getString("number"));
						model.setValue("name",dataSetDy.getString("name"));
						model.setValue("description",dataSetDy.getString("description"));
						model.setValue("dataset_id", dataSetDy.getLong("id"));
						model.setValue("querysetting", querySetting);
						if(!StringUtils.isEmpty(type)) {
							model.setValue("templatetype", type);
						}

					}else if(tabCache.equalsIgnoreCase("tab_myinterest")) {//我的关注
						// Same dataset fallback as the dimension-set tab, but only the dataset,
						// query setting and type are filled here; number and name stay empty.
						boolean exists=QueryServiceHelper.exists("eb_dataset", templateID);
						if(!exists) {
							Long[] datasetIds=  DatasetServiceHelper.queryDatasetIds(IDUtils.toLong(modelId));
							if(datasetIds.length>0) {
								templateID=IDUtils.toString(datasetIds[0]);
							}
						}
						//数据集
						DynamicObject dataSetDy=BusinessDataServiceHelper.loadSingle(templateID,"eb_dataset");
						model.setValue("dataset_id", dataSetDy.getLong("id"));
						model.setValue("querysetting", querySetting);
						if(!StringUtils.isEmpty(type)) {
							model.setValue("templatetype", type);
						}
					}
				}else {
					// Without any source id the record starts with template type "1".
					model.setValue("templatetype","1");
				}
			}

			/**
			 * 报表生成
			 */
			CustomTreeNode addReportNode=this.getAddReportNode();
			// A catalog node passed by the parent for report generation overrides whatever catalog
			// the branches above chose.
			if(null!=addReportNode) {
				model.setValue(KEY_REPORTCATALOG, addReportNode.getId());
				category=IDUtils.toLong(addReportNode.getId());
			}

			// Model and creator are set on every new record, and checkExistsModel later reads them
			// to scope its duplicate search.
			model.setValue("model_id", modelId);
			model.setValue("creator_id", userId);
			model.setValue("createtime",TimeServiceHelper.now());

		} else if (fromShowParams.getStatus() == OperationStatus.EDIT) {// 编辑
			// In edit status only the number is locked, and the category stays 0 for the combo
			// build below.
			this.getView().setEnable(Boolean.FALSE,"number");
		}

		/*
		 * 设置分类的值
		 */
		setCategoryCombolItem(category);
	}

	/**
	 * 报表分组
	 * @param defaultCategory
	 */
	private void setCategoryCombolItem(Long defaultCategory) {
		// Filters catalogs by the model from the page cache, falling back to the launch parameter
		// and then to 0. A node under root.02_sys limits the search to the public subtree with no
		// creator filter and sets type "1". Otherwise the search is limited to the creator's
		// catalogs under root.01_sys. Rows are ordered by long number.
		QFilter qFilter=null;
		String model = this.getPageCache().get("modelid");
		if(StringUtils.isEmpty(model)) {
			model=(String) this.getView().getFormShowParameter().getCustomParam("modelid");
		}
		if (!StringUtils.isEmpty(model)) {
			qFilter = new QFilter("model", "=", Long.parseLong(model));
		} else {
			qFilter = new QFilter("model", "=", 0);
		}
		String userId = this.getPageCache().get("user");
		if(StringUtils.isEmpty(userId)) {
			userId=(String) this.getView().getFormShowParameter().getCustomParam("user");
		}

		CustomTreeNode addReportNode = this.getAddReportNode();
		String publicStr="root.02_sys";
		String defStr="root.01_sys";
		if (addReportNode != null) {
			if (StringUtils.isNotEmpty(addReportNode.getLongnumber()) && addReportNode.getLongnumber().startsWith(publicStr)) {
				qFilter.and(new QFilter("longnumber", "like", publicStr + "%"));
				this.getModel().setValue("type", "1");
			} else {
				if (!StringUtils.isEmpty(userId)) {
					qFilter.and(new QFilter("creator", "=", Long.parseLong(userId)));
				} else {
					qFilter.and(new QFilter("creator", "=", 0));
				}
				qFilter.and(new QFilter("longnumber", "like", defStr + "%"));
			}

		} else {
			if (!StringUtils.isEmpty(userId)) {
				qFilter.and(new QFilter("creator", "=", Long.parseLong(userId)));
			} else {
				qFilter.and(new QFilter("creator", "=", 0));
			}
			qFilter.and(new QFilter("longnumber", "like", defStr + "%"));
		}
		DynamicObjectCollection query = QueryServiceHelper.query("eb_reportcatalog","id,name,number", new QFilter[] { qFilter },"longnumber");
		ComboEdit rangeEdit = (ComboEdit)this.getControl(KEY_CATEGORYSELECT);
		if(CollectionUtils.isNotEmpty(query)){
			// temp keeps the id of the last row numbered 01_sys or 02_sys and replaces the default
			// only when the default is not among the rows. For example, with default 0 and rows
			// {10, 01_sys} and {11}, the default becomes 10; with default 11 it stays 11.
			Long temp = 0L;
			boolean isIncludeDefault = false;
			List<ComboItem> list = new ArrayList<>(query.size());
			for (DynamicObject dynamicObject : query) {
				list.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("id")));
				if("01_sys".equals(dynamicObject.getString("number")) ||  "02_sys".equals(dynamicObject.getString("number"))){
					temp = dynamicObject.getLong("id");
				}
				if(!isIncludeDefault) {
					// getLong returns a primitive long, so defaultCategory is unboxed and compared
					// by value.
					isIncludeDefault = dynamicObject.getLong("id") == defaultCategory;
				}
			}
			if(!isIncludeDefault && temp != 0){
				defaultCategory = temp;
			}
			// Items are replaced only when rows were found; with no rows the previous items
			// remain.
			rangeEdit.setComboItems(list);
		}
		// The combo and the catalog field receive the same id, even when it is not one of the
		// listed items.
		this.getModel().setValue(KEY_CATEGORYSELECT, defaultCategory);
		this.getModel().setValue(KEY_REPORTCATALOG, defaultCategory);

	}

	/**
	 * 值修改
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first change row is read; a new combo selection is mirrored into the catalog
		// field so the saved record carries it.
		ChangeData changeData = e.getChangeSet()[0];
		String name = e.getProperty().getName();//属性名称
		if (KEY_CATEGORYSELECT.equals(name)) {
			Object newValue = changeData.getNewValue();
			this.getModel().setValue(KEY_REPORTCATALOG, newValue);
		}
	}

	private boolean isNewQuery() {
		// True when the parent view's entity is eb_reportqueryprocess.
		String entityId=this.getView().getParentView().getEntityId();
		return "eb_reportqueryprocess".equals(entityId);
	}

	/**
	 * 将名称、编码等同步到模板基础信息
	 * @param templateModel
	 */
	private void setModelBaseInfo(ITemplateModel templateModel) {
		// Copies name, number and the createorg_id value as catalog into the template's base info.
		// A null model or null base info leaves it unchanged.
		IDataModel model = this.getModel();
		if(templateModel!=null) {
			if(templateModel.getTemplateBaseInfo()!=null) {
				BgTemplate templateBaseInfo=templateModel.getTemplateBaseInfo();
				templateBaseInfo.setName(model.getDataEntity().getString("name"));
				templateBaseInfo.setNumber(model.getDataEntity().getString("number"));
				templateBaseInfo.setCatalog(model.getDataEntity().getLong("createorg_id"));
			}
		}
	}

	/**
	 * 操作前事件
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		// Only save is checked, in this order. An empty name or a number that breaks the rule
		// throws and aborts the operation. Duplicates show a tip and cancel. Finally the template
		// model must be found.
		IDataModel model = this.getModel();
		super.beforeDoOperation(evt);
		String type = ((AbstractOperate) evt.getSource()).getOperateKey();
		if (type.equals("save")) {
			String number = model.getDataEntity().getString("number");
			String name = model.getDataEntity().getString("name");
			if(name ==null || StringUtils.isEmpty(name)) {
				throw new KDBizException(ResManager.loadKDString("名称不能为空。","DimensionMemberSaveValidator_13","epm-eb-formplugin"));
			}
			// A non-empty return is the rule-violation message and is shown unchanged.
			String checkNumber = NumberCheckUtils.checkNumberRule(number);
			if(StringUtils.isNotEmpty(checkNumber)) {
				throw new KDBizException(checkNumber);
			}

			String check = this.checkResult();
			if (!StringUtils.isEmpty(check)) {
				this.getView().showTipNotification(check);
				evt.cancel=true;
				return;
			}

			// The template model normally comes from the parent's cache, but in addReport mode it
			// comes from the form parameter. It is parsed, refreshed with base info and serialized
			// back, so the parent cache and the "data" field hold the same JSON.
			String templatemodelCache = this.getParentCache().get(CACHE_TEMPLATEMODEL);
			/**
			 * 来源 纬度 -》式样预览-》新增报表查询。
			 */
			FormShowParameter fromShowParams = this.getView().getFormShowParameter();
			if(this.isAddReport()) {
				templatemodelCache=(String) fromShowParams.getCustomParam(CACHE_TEMPLATEMODEL);
			}
			if(!StringUtils.isEmpty(templatemodelCache)) {
				ITemplateModel templateModel=TemplateModelJSONUtil.parseITemplateModel(templatemodelCache);
				this.setModelBaseInfo(templateModel);
				templatemodelCache=TemplateModelJSONUtil.toJSONString(templateModel);

				this.getParentCache().put(CACHE_TEMPLATEMODEL, templatemodelCache);
				model.setValue("data", templatemodelCache);
			}else {
				// With no template model the save is cancelled, except in addReport mode, where it
				// proceeds without "data".
				if(!this.isAddReport()) {
					this.getView().showTipNotification(ResManager.loadKDString("请先创建报表模板。","ReportQueryEditPlugin_1","epm-eb-formplugin"));
					evt.cancel=true;
					return;
				}
			}
		}
	}

	private boolean isAddReport() {
		// True whenever the parameter is present, whatever its value.
		Object addReport=this.getView().getFormShowParameter().getCustomParam("addReport");
		if(addReport==null) {
			return false;
		}
		return true;
	}

	/**
	 * 报表生成时由父页面传入的目录节点
	 */
	private CustomTreeNode getAddReportNode() {
		// The parameter carries a JSON string of a tree node, which is parsed again on every call.
		Object addReport=this.getView().getFormShowParameter().getCustomParam("addReportNode");
		if(addReport==null) {
			return null;
		}
		return JSONObject.parseObject((String)addReport, CustomTreeNode.class);
	}

	/**
	 * 校验重复
	 * @return
	 */
	private String checkResult() {
		// A node under root.02_sys marks the query public, which drops the creator filter. Number
		// and name are checked separately so that each combination gets its own message.
		CustomTreeNode addReportNode = this.getAddReportNode();
		String publicStr="root.02_sys";
		boolean isPublic = null != addReportNode && StringUtils.isNotEmpty(addReportNode.getLongnumber()) && addReportNode.getLongnumber().startsWith(publicStr);
		Boolean numCheck=this.checkExistsModel(1, isPublic);
		Boolean nameCheck=this.checkExistsModel(2,isPublic);
		if(numCheck && nameCheck) {
			return ResManager.loadKDString("已存在编码和名称，请修改后再保存。","ReportQueryEditPlugin_2","epm-eb-formplugin");
		}else if(numCheck) {
			return ResManager.loadKDString("编码已存在，请修改后再保存。","ReportQueryEditPlugin_3","epm-eb-formplugin");
		}else if(nameCheck) {
			return ResManager.loadKDString("名称已存在，请修改后再保存","ReportQueryEditPlugin_4","epm-eb-formplugin");
		}else {
			return "";
		}
	}

	/**
	 * 校验存在的
	 * @return
	 */
	private Boolean checkExistsModel(int checkModel,Boolean isPublic) {
		// checkModel 1 matches number, 2 name, 3 either and 4 both; checkResult passes only 1 and
		// 2. Any other value adds no number or name filter.
		Boolean result=false;
		IDataModel model=this.getModel();
		Long modelId=model.getDataEntity().getLong("model_id");
		Long userId=model.getDataEntity().getLong("creator_id");
		String number=model.getDataEntity().getString("number");
		String name=model.getDataEntity().getString("name");
		List<QFilter> filters = new ArrayList<QFilter>(16);
		filters.add(new QFilter("model", "=", modelId));
		if(!isPublic) {
			filters.add(new QFilter("creator", "=", userId));
		}
		if(1==checkModel) {
			QFilter nameOrNum = new QFilter("number", "=", number);
			filters.add(nameOrNum);
		}else if(2==checkModel) {
			QFilter nameOrNum = new QFilter("name", "=", name);
			filters.add(nameOrNum);
		}else if(3==checkModel) {
			QFilter nameOrNum = new QFilter("number", "=", number).or(new QFilter("name", "=", name));
			filters.add(nameOrNum);
		}else if(4==checkModel) {
			QFilter nameOrNum = new QFilter("number", "=", number).and(new QFilter("name", "=", name));
			filters.add(nameOrNum);
		}
		// Excludes the record's own id, so an edited query does not match itself.
		filters.add(new QFilter("id", "!=", model.getDataEntity().getLong("id")));
		result=QueryServiceHelper.exists("eb_reportquery", filters.toArray(new QFilter[0]));
		return result;
	}

	/**
	 * 操作事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// A successful save returns "success" and the saved primary keys to the parent, then
		// closes; a failed validation shows a notification instead.
		super.afterDoOperation(e);
		String type = ((AbstractOperate) e.getSource()).getOperateKey();
		if (type.equals("save")) {
			boolean issuccess = e.getOperationResult().getValidateResult().isSuccess(); //判断操作是否成功
			if (issuccess) {
				Map<String,Object> result = new HashMap<String, Object>(2);
				result.put("result", "success");
				result.put("id",e.getOperationResult().getSuccessPkIds());
				this.getView().returnDataToParent(result);
				this.getView().close();
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString("关注失败","ReportQueryEditPlugin_5","epm-eb-formplugin"));
			}
		}
	}
	/**
	 * 直接窗口关闭事件
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Turns off the unsaved-changes prompt, so closing the window discards edits silently.
		e.setCheckDataChange(false);
	}

	private IPageCache getParentCache() {
		// The parent view's page cache, shared with the launching page, supplies cache_tab and the
		// template model; a parent view must exist.
		return  (IPageCache) this.getView().getParentView().getService(IPageCache.class);
	}

}
