/*
 * Limits a list page to the models the current user is permitted to see. During filter-container
 * initialization it loads the permitted models from epm_model, fills the model common filter's
 * combo box with their ids and names, and picks a default. setFilter then restricts list rows to
 * those model ids, and F7 selection on the model fields is restricted the same way. The permitted
 * id set is cached in modelIdSet and reloaded whenever it is null or empty. Errors found during
 * initialization are stored in strErrInfo and shown as a notification when beforeBindData runs.
 */
package kd.epm.eb.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

public class filterContainerModelListPlugin extends MainSubAbstractListPlugin {

	/**
	 * Common filter column found under getModelFilterKey(); stays null when the page has no such
	 * column, and setFilterContainer then does nothing.
	 */
	private CommonFilterColumn modeNameFilterCol;
	// Error collected during filter initialization, shown in beforeBindData
	protected String strErrInfo = null;
	/**
	 * Cached permitted model ids; null and empty are both treated as "not loaded", so a user with
	 * no permitted models triggers a new query on each use.
	 */
	protected Set<Long> modelIdSet = null;
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Both initialization errors write the same field, so "no permitted model" replaces the
		// "missing filter column" message when both occur.
		if (strErrInfo != null && strErrInfo.length() > 0) {
			this.getView().showErrorNotification(strErrInfo);
		}
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		FilterContainerInitEvent filterContainerInitEvent  = args.getFilterContainerInitEvent();
		// common filter columns to initialize
		List<FilterColumn> filterColumnList = filterContainerInitEvent.getCommonFilterColumns();
		// initialize the model field
		modelFilterContainerInit(filterColumnList);
		

	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// The base implementation returns an empty map, so this block only acts when a subclass
		// supplies entries.
		Map<String, List<String>> resetContainerFilterMap = this.getResetContainerFilterMap();
		if (resetContainerFilterMap != null && resetContainerFilterMap.size() != 0) {
			// field key of the currently selected common filter
			Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
			if (currentCommonFilter != null) {
				// The first FieldName entry of the current common filter selects which reset entry
				// applies.
				String fieldName = currentCommonFilter.get("FieldName").get(0).toString();
				List<String> fields = resetContainerFilterMap.get(fieldName);
				if (fields == null || fields.size() == 0) {
					return;
				}
				// Example: the map is {"modelid.name": ["bizmodel"]}, the search is on
				// modelid.name, and bizmodel has a value; every customfilter entry whose first
				// FieldName is "bizmodel" is then removed before the search runs.
				for (String field : fields) {
					Object busModelValue = args.getFilterValue(field);
					if (busModelValue != null) {
						((List<Map>) args.getFilterValues().get("customfilter"))
								.removeIf(t -> ((List<String>) t.get("FieldName")).get(0) != null && field.equals(((List<String>) t.get("FieldName")).get(0)));
					}
				}
			}
		}

	}

	/**
	 * F7 selection filter for the filter container.
	 * @param args
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

		
		// The id key and the name key are both matched, so F7 on either model field offers only
		// the permitted models.
		if(args.getFieldName().equals(this.getModelIDFilterKey())||
				args.getFieldName().equals(this.getModelFilterKey())){	// model
			// restrict models to the permitted ones
			args.getQfilters().add(new QFilter("id", "in",this.getPermModelSet()));
		}

		super.filterContainerBeforeF7Select(args);
	}
	/**
	 * Lazily fills modelIdSet; an empty result counts as not loaded and is requeried on the next
	 * call.
	 */
	private Set<Long> getPermModelSet() {
		if(modelIdSet == null || modelIdSet.size() == 0) {
			DynamicObject[] modelList = queryHasPremModel();
			// IDs of all permitted models
			modelIdSet = getPermModelIdSet(modelList);
		}
		return modelIdSet;
	}

	@Override
	public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args)
	{
		super.filterContainerAfterSearchClick(args);
	}	

	/**
	 * Returns the first column whose field name matches exactly, or null if none matches; a match
	 * is cast to CommonFilterColumn.
	 */
	private CommonFilterColumn getFilterCol(String filterColName, List<FilterColumn> filterColumnList) {
		for (FilterColumn filterColumn : filterColumnList) {
			if (filterColumn.getFieldName().equals(filterColName)) {
				return (CommonFilterColumn)filterColumn;
			}
		}
		return null;
	}
	
	/**
	 * Initializes the model combo box.
	 * @param filterColumnList
	 */
	private void modelFilterContainerInit(List<FilterColumn> filterColumnList)
	{
		// model filter field
		String modelFilterKey = this.getModelFilterKey();
		// A missing column only records an error; loading continues so that modelIdSet is still
		// filled for setFilter and F7 selection.
		this.modeNameFilterCol = getFilterCol(modelFilterKey, filterColumnList);
		if (modeNameFilterCol == null) {
			strErrInfo = ResManager.loadResFormat("常用过滤中没有名称为%1的过滤项，请查看对应页面的常用过滤项。", "filterContainerModelListPlugin_0", "epm-eb-formplugin", modelFilterKey);
		}
		// only permitted models
		DynamicObject[] modelList = queryHasPremModel();
		// IDs of all permitted models
		this.modelIdSet = getPermModelIdSet(modelList);
		if(modelList.length==0){
			this.strErrInfo=ResManager.loadKDString("未找到有权限的体系，请分配或新建体系。", "filterContainerModelListPlugin_1", "epm-eb-formplugin");
		}
		setFilterContainer(modelList, modeNameFilterCol);
	}


	private void setFilterContainer(DynamicObject[] dynamicObjects, CommonFilterColumn filterCol) {
		if (filterCol == null) {
			return;
		}
		// ids and names of the permitted models
		Map<Object, String> idAndName = new HashMap<>(16);
		List<Long> idList = new ArrayList<>(16);
		// Rows with a null primary key are skipped; a row with pk 1001 and no name gets the
		// caption "id:1001".
		for (DynamicObject dynamicObject : dynamicObjects) {
			Object id = dynamicObject.getPkValue();
			if (id != null) {
				idList.add((Long) id);
				String name = dynamicObject.getLocaleString("name").getLocaleValue();
				if (name == null) {
					name = "id:" + id;
				}
				idAndName.put(id, name);
			}

		}
		List<ComboItem> combos = new ArrayList<>(16);
		// Combo order follows the load order kept in idList; the map only supplies the captions.
		setCombos(idList, combos, idAndName);
		filterCol.setComboItems(combos);
		setFilterContainerDefaultValue(filterCol);
	}

	private void setCombos(List<Long> filterId, List<ComboItem> combos, Map<Object, String> idAndName) {
		for (Long id : filterId) {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(idAndName.get(id)));
			// Item values are string ids, so the default value and the page-cache entry are
			// strings too.
			item.setValue(String.valueOf(id));
			combos.add(item);
		}
	}

	/**
	 * Sets the default value.
	 */
	@SuppressWarnings("unchecked")
	private void setFilterContainerDefaultValue(CommonFilterColumn filterCol) {
		List<ComboItem> comboItems = filterCol.getComboItems();
		// A default is set only for a single-select column on the overview page that has at least
		// one item.
		if(!filterCol.isMulti() && isPandectView() && comboItems != null && comboItems.size() > 0){
			// A valid model id from UserSelectUtil is both cached under getModelCacheKey() and
			// used as the default; otherwise the first combo item is used and nothing is cached.
			Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
			if(IDUtils.isNotNull(modelId)) {
				this.getPageCache().put(this.getModelCacheKey(), modelId.toString());
				filterCol.setDefaultValue(modelId.toString());
			} else {
				filterCol.setDefaultValue(comboItems.get(0).getValue());
			}
		}
	}
	


	protected String getModelCacheKey(){
		return "modelId";
	}


	/**
	 * Whether this is the overview page.
	 */
	private boolean isPandectView() {
		// Any value of the custom parameter "jc" other than "2", including no value, counts as the
		// overview page.
		return !"2".equals(this.getView().getFormShowParameter().getCustomParam("jc"));
	}


	
	
	/**
	 * Loads the models the user has permission for.
	 * @return
	 */
	protected DynamicObject[] queryHasPremModel() {
		String selectField = "id,name";
		// Applies the filters from ModelUtil and loads only the id and name fields.
		List<QFilter> qFilters = ModelUtil.getModelFilter(this.getView());
		return BusinessDataServiceHelper.load("epm_model", selectField, qFilters.toArray(new QFilter[] {}));
	}
	
	/**
	 * Only permitted models are allowed.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		QFilter mainOrgQFilter = e.getMainOrgQFilter();

		// When the event carries a main-org filter, that filter is added instead of the model-id
		// restriction.
		if (mainOrgQFilter == null){
			if(this.modelIdSet ==null || this.modelIdSet.size()==0) {
				DynamicObject[] modelList = queryHasPremModel();
				// IDs of all permitted models
				this.modelIdSet = getPermModelIdSet(modelList);
			}
				
			if(this.modelIdSet ==null || this.modelIdSet.size() ==0) {
				
				// No permitted model means the list is restricted to an empty model set, so no
				// rows are shown.
				e.getQFilters().add(new QFilter(this.getModelIDFilterKey(), "in", new HashSet<Long>(0)));
				return;
			}
			
			QFilter filter = new QFilter(this.getModelIDFilterKey(), "in", this.modelIdSet);

			e.getQFilters().add(filter);

		}else{
			e.getQFilters().add(mainOrgQFilter);
		}
		
		// The base checkDataRulePerm returns false, so data-permission filters are cleared unless
		// a subclass overrides it.
		if(!checkDataRulePerm()) {
			// clear the data permission filters
			e.setDataPermQFilters(new ArrayList<>(1));
		}
	}
	

	protected Boolean checkDataRulePerm() {
		return false;
	}

	protected String getModelIDFilterKey() {
		return "modelid.id";
	}
	
	protected String getModelFilterKey() {
		return "modelid.name";
	}

	/**
	 * IDs of all permitted models.
	 */
	protected Set<Long> getPermModelIdSet(DynamicObject[] dyModel) {
		// Duplicate ids collapse, and rows with a null primary key are ignored.
		Set<Long> modelSet = new HashSet<>(16);

		for (DynamicObject dynamicObject : dyModel) {
			Object id = dynamicObject.getPkValue();
			if(id != null){
				modelSet.add((Long) id);
            }
		}

		return modelSet;
	}

	/**
	 * Maps a searched filter field to the fields whose entries are removed from the custom filter
	 * when they have a value.
	 * @return
	 */
	protected Map<String, List<String>> getResetContainerFilterMap() {
		// A new empty map is built on each call; subclasses override this to map a searched field
		// to the fields to reset.
		Map<String, List<String>> resetContainerFilterMap = new HashMap<>(16);
		return resetContainerFilterMap;
	}
	

}
