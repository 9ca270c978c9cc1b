/*
 * Shows the mapping-history records for one model, business data set and dimension in an entry
 * grid, and imports selected rows into a dimension member mapping. Custom show parameters supply
 * MODEL, DIMENSION, BUSINESSDATABASE and MAPPING_ID. getDimension resolves the dimension record
 * and caches it, its id and number, and the model id in the page cache. getEntityType uses that
 * dimension to point the grid's members field at the dimension's member entity, while the F7
 * filter and refresh read their ids back from the page cache. Importing checks the selection,
 * hands the rows to BgMemberMapHisUtils, reloads the grid on success and clears the mapping's
 * cache.
 */
package kd.epm.eb.formplugin.control;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ObjectSerializer;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.control.utils.BgMemberMapHisUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;

/**
 * 维度成员映射历史记录
 */
public class DimMemberHistoryPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**
	 * 导入历史记录
	 */
	private static final String IMPORT_HISTORY = "importhistory";
	
	/**
	 * Key of a control that gets a click listener in registerListener; click itself only delegates
	 * to the superclass.
	 */
	private static final String DIM_NUMBER = "dimnumber";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		this.addClickListeners(DIM_NUMBER);
		//注册工具栏
		this.addItemClickListeners("toolbar");
		//注册字段监听
		BasedataEdit userEdit = this.getControl("members");
		// Routes the members field's F7 selection through beforeF7Select on this plugin.
		userEdit.addBeforeF7SelectListener(this);
		
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		refresh();
		
	}
	
	/**
	 * Returns the dimension for the MODEL and DIMENSION custom params, or null when either is
	 * missing or no epm_dimension matches. The model id is cached on every call that has a model,
	 * and its id string must parse as a Long. The dimension is queried by model id and number only
	 * when no serialized copy is in the page cache yet, so later calls decode the cached copy
	 * instead.
	 */
	protected DynamicObject getDimension() {
		DynamicObject dimension = null;
		JSONObject model = (JSONObject) PluginUtils.getCustomParams(getView(),
				"MODEL");
		if (model != null) {
			this.getPageCache().put("KEY_MODEL_ID",
					model.getString("id"));
			String dimJson = this.getPageCache().get(
					"CACHE_DIMENSION");
			if (StringUtils.isNotEmpty(dimJson)) {
				dimension = ObjectSerializer.decoded(dimJson);
			} else {
				String dimNumber = (String) PluginUtils.getCustomParams(getView(),
						"DIMENSION");
				if (StringUtils.isNotEmpty(dimNumber)) {
					QFBuilder builder = new QFBuilder();
					builder.add(new QFilter("model", "=",
							Long.valueOf(model.getString("id"))));
					builder.add(new QFilter("number",
							"=", dimNumber));
					dimension = BusinessDataServiceHelper.loadSingleFromCache(
							"epm_dimension", builder.toArrays());
					if (dimension != null) {
						// Three entries are cached together: the serialized object for reuse here,
						// and the id and number read by beforeF7Select_member.
						this.getPageCache().put("CACHE_DIMENSION",
								ObjectSerializer.encoded(dimension));
						this.getPageCache().put(
								"CACHE_DIMENSION_ID",
								dimension.getString("id"));
						this.getPageCache().put(
								"CACHE_DIMENSION_NUMBER",
								dimension.getString("number"));
					}
				}
			}
		}else {
			// With no MODEL param nothing is cached, so the F7 filter and refresh fall back to
			// placeholder values.
			getView().showTipNotification(ResManager.loadKDString("没有体系","DimMemberHistoryPlugin_0", "epm-eb-formplugin",
                    new Object[0]));
		}
		return dimension;
	}
	
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// Works on a clone of the original type and hands it back through setNewEntityType;
			// when no dimension resolves, the clone goes back unchanged.
			MainEntityType type = (MainEntityType) e.getOriginalEntityType().clone();
			DynamicObject dimension = getDimension();
			if (dimension != null) {
				BasedataProp prop = (BasedataProp) ((EntityType) type.getAllEntities()
						.get("entryentity")).getProperty("members");
				// Rebinds members to the entity named by the dimension's membermodel and sets its
				// complex type from that entity's metadata.
				prop.setBaseEntityId(dimension.getString("membermodel"));
				prop.setComplexType(EntityMetadataCache.getDataEntityType(prop.getBaseEntityId()));
			}
			e.setNewEntityType(type);
		} catch (CloneNotSupportedException ex) {
			// CloneNotSupportedException is rethrown unchecked because this override cannot
			// declare it.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case IMPORT_HISTORY :
			this.importHistory();
			break;
		case "btn_refresh" :
			this.refresh();
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		Object obj = e.getSource();
		if (obj instanceof BasedataEdit) {
			String key = ((BasedataEdit) obj).getKey();
			if ("members".equals(key)){
				this.beforeF7Select_member(e);
			}
		}
	}
	
	/**
	 * Adds model and dimension conditions to whatever filters the members field already carries,
	 * then passes them to the F7 list.
	 */
	protected void beforeF7Select_member(BeforeF7SelectEvent e) {
		BasedataEdit edit = (BasedataEdit) e.getSource();
		edit.setF7BatchFill(false);
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> filters = edit.getQFilters();
		// A null filter list from the field is replaced by a new list so the conditions below can
		// be appended.
		if(filters == null) {
			filters = new ArrayList<>(16);
		}
		String modelId =  this.getPageCache().get("KEY_MODEL_ID");
		String dimensionId = this.getPageCache().get("CACHE_DIMENSION_ID");
		String dimensionNumber = this.getPageCache().get("CACHE_DIMENSION_NUMBER");
		// Both ids must be cached; if either is empty, both conditions use SqlBatchUtils.noFindId
		// instead of real ids.
		if (StringUtils.isNotEmpty(modelId)
				&& StringUtils.isNotEmpty(dimensionId)) {
			filters.add(new QFilter("model", "=",
					Long.valueOf(modelId)));
			filters.add(new QFilter("dimension", "=",
					Long.valueOf(dimensionId)));
		}else {
			filters.add(new QFilter("model", "=",
					SqlBatchUtils.noFindId));
			filters.add(new QFilter("dimension", "=",
					SqlBatchUtils.noFindId));
		}
		// dimensionNumber may be null here; equals then returns false and no exclusion is added.
		if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)){
			// 实体维度下排除预置的 RatePreset 成员
			filters.add(new QFilter("number","!=", "RatePreset"));
		}
		showParameter.setListFilterParameter(new ListFilterParameter(filters,
				"longnumber"));
	}
	
	/**
	 * 导入维度成员映射历史
	 * <p>title: importHistory</p>
	 */
	public void importHistory() {
		// MAPPING_ID identifies the mapping to import into; without it the method stops after a
		// tip.
		String _mappingId = (String) PluginUtils.getCustomParams(getView(),
				"MAPPING_ID");
		if( StringUtils.isEmpty(_mappingId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条维度成员映射记录。",
					"DimMemberHistoryPlugin_1","epm-eb-formplugin",
		                    new Object[0]));
			return;
		}
		Long mappingId = Long.valueOf(_mappingId);
		String businessData = (String) PluginUtils.getCustomParams(getView(),
				"BUSINESSDATABASE");
		EntryGrid entry = (EntryGrid) this.getControl("entryentity");
		// If the grid control is absent, the method does nothing.
		if(entry != null) {
			int[] rows = entry.getSelectRows();
			if(rows == null || rows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择导入的数据。",
	                    "DimMemberHistoryPlugin_2","epm-eb-formplugin",
		                    new Object[0]));
				return ;
			}
			DynamicObjectCollection history = (DynamicObjectCollection)this.getModel().getEntryEntity("entryentity");
			// Only a fully valid selection reaches the import; the mapping cache is cleared after
			// every attempt that passed verification, whether or not importHistory returned true.
			if(verify(entry,history,rows)) {
				boolean re = BgMemberMapHisUtils.importHistory(mappingId,businessData,history,rows);
				if(re) {
					this.refresh();
				}
				//刷新映射中的缓存
				BgMemMappingServiceHelper.clearCacheByMapping(mappingId);
			}
		}
	}
	
	/**
	 * Returns true only when every selected row has a members value. It does not stop at the first
	 * bad row: each one shows a tip and is selected in the grid. Example: rows {0, 2} where row 2
	 * has no member gives false. Null or empty inputs return false without a tip.
	 */
	protected boolean verify(EntryGrid entry,DynamicObjectCollection historys,int[] rows) {
		boolean re = false;
		if(entry == null || historys == null || historys.isEmpty() ||
				rows == null || rows.length == 0 ) {
			return re;
		}
		re = true;
		DynamicObject history = null;
		int in = rows.length;
		for(int i = 0 ; i < in; i ++) {
			// rows holds indexes into historys, as returned by the grid's getSelectRows.
			history = historys.get(rows[i]);
			if(history == null || history.get("members") == null) {
				re = false;
				this.getView().showTipNotification(ResManager.loadKDString("请选择导入的维度成员。",
	                    "DimMemberHistoryPlugin_3","epm-eb-formplugin",
		                    new Object[0]));
				entry.selectRows(rows[i]);
			}
		}
		return re;
	}
	
	/**
	 * 刷新数据
	 */
	public void refresh(){
		EntryGrid entry = (EntryGrid) this.getControl("entryentity");
		if(entry != null) {
			// Clears the selection before the rows are deleted and rebuilt.
			entry.selectRows(-1);
		}
		this.getModel().deleteEntryData("entryentity");
		QFBuilder builder = new QFBuilder();
		// A missing model id, business data or dimension each becomes a filter on a placeholder
		// (SqlBatchUtils.noFindId or "#") rather than being dropped, so the query always carries
		// all three conditions. Example: no BUSINESSDATABASE param filters on businessdata = "#".
		// The dimension is matched by its number string, not by id.
		String modelId = this.getPageCache().get("KEY_MODEL_ID");
		if(StringUtils.isNotEmpty(modelId)) {
			builder.add(new QFilter("model","=",Long.valueOf(modelId)));
		}else {
			builder.add(new QFilter("model","=",SqlBatchUtils.noFindId));
		}
		String businessData = (String) PluginUtils.getCustomParams(getView(),
				"BUSINESSDATABASE");
		if (StringUtils.isNotEmpty(businessData)) {
			builder.add(new QFilter("businessdata",
					"=", businessData));
		}else {
			builder.add(new QFilter("businessdata",
					"=", "#"));
		}
		String dimNumber = (String) PluginUtils.getCustomParams(getView(),
				"DIMENSION");
		if (StringUtils.isNotEmpty(dimNumber)) {
			builder.add(new QFilter("dimension","=",dimNumber));
		}else {
			builder.add(new QFilter("dimension","=","#"));
		}
		List<Map<String, Object>> historys = null;
		// Results are ordered by biznumber, which fixes the grid row order.
		DataSet ds = QueryServiceHelper.queryDataSet("queryMappingHistory",
				"eb_mappinghistory", "id, biznumber, bizname, modifydate, createdate",
				builder.toArrays(), "biznumber");
		// The DataSet is closed in finally even if the conversion throws.
		try {
			historys = CommonServiceHelper.transDataSet(ds);
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		if(historys != null && historys.isEmpty() == false) {
			DynamicObject object = null;
			Map<String,Object> history = null;
			// batchCreateNewEntryRow returns the new row indexes, so grid row rows[i] gets query
			// record i.
			int [] rows = this.getModel().batchCreateNewEntryRow("entryentity",historys.size());
			this.getModel().beginInit();
			int in = historys.size();
			for(int i = 0 ; i < in ; i ++) {
				history = historys.get(i);
				object = this.getModel().getEntryRowEntity("entryentity", rows[i]);
				object.set("id", history.get("id"));
				object.set("biznumber", history.get("biznumber"));
				object.set("bizname", history.get("bizname"));
				// The query columns modifydate and createdate go into the fields modify and
				// create.
				object.set("modify", history.get("modifydate"));
				object.set("create", history.get("createdate"));
			}
			this.getModel().endInit();
			this.getView().updateView("entryentity");
		}
		
	}

}
