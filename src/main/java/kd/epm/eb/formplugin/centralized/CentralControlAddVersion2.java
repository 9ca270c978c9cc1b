/*
 * Backs an edit dialog for a centralized-control record. It loads a stored record or a copy into
 * the form, lets the user pick a control dimension, accounts and, per grid row, a target entity, a
 * source range and an org range, then saves all of it as a ContralVO through the shared
 * CentralizedServiceImpl. Row picks are not read back from the grid. Each pick goes into a map
 * keyed by dimension number and then row index, which is serialized to Base64 under the page-cache
 * key "controlentity" and read again on every event. The current row comes from "orgRow", which
 * the row-click listener stores.
 */
package kd.epm.eb.formplugin.centralized;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.control.BgControlCache;
import kd.epm.eb.common.central.CentralizedServiceImpl;
import kd.epm.eb.common.central.ContralCell;
import kd.epm.eb.common.central.ContralVO;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 归集管控v2
 */
public class CentralControlAddVersion2 extends AbstractBasePlugin implements BeforeF7SelectListener {
	private static final String ENTRYENTITY = "entryentity";
	private static final String TARGETENTITY = "targetentity";
	private static final String SOURCERANGE = "sourcerange";
	private static final String CONTROLPARAM = "controlparam";
	/**
	 * One static service instance serves both loading (getContral in rebuildModel) and saving
	 * (saveContral in saveCentral).
	 */
	private static CentralizedServiceImpl centralizedService = CentralizedServiceImpl.getInstance();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The SOURCERANGE and orgrange cells are routed to click(), which opens custom pickers.
		// btn_delrow is handled in beforeClick so the cache is updated before the row disappears.
		addClickListeners(new String[] { SOURCERANGE, "btn_save", "orgrange", "btn_addrow", "btn_delrow" });
		BasedataEdit accounts = this.getView().getControl("accounts");
		// All four base-data fields send their F7 events to beforeF7Select, which dispatches by
		// property name.
		accounts.addBeforeF7SelectListener(this);
		BasedataEdit dimension = this.getView().getControl("dimension");
		dimension.addBeforeF7SelectListener(this);
		BasedataEdit bussmodel = this.getView().getControl("bussmodel");
		bussmodel.addBeforeF7SelectListener(this);
		
		BasedataEdit targetentity = this.getView().getControl(TARGETENTITY);
		targetentity.addBeforeF7SelectListener(this);
		EntryGrid orgRange = this.getControl("entryentity");
		orgRange.addRowClickListener(new RowClickEventListener() {
			
			@Override
			public void entryRowClick(RowClickEvent evt) {
				// 需要在行单击事件中，记住当前操作的行数
				int row = evt.getRow();
				// getCurrentRow reads this value. If no row was ever clicked, pickers and
				// deletions act on the last row instead.
				getPageCache().put("orgRow", Integer.toString(row));
			}
		});

	}

	/**
	 * 打开编辑页面初始化取参
	 *
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams  =  this.getView().getFormShowParameter().getCustomParams();
		Long modelId  = (Long) customParams.get("model");
		// 如果是预算数据集，则隐藏模型字段，默认为当前模型
		if( ModelServiceHelper.isBGMDModel(modelId) ){

			this.getView().setVisible(false, "model");
		}
		Long id  = (Long)customParams.get("id");

		// The model field is filled from the "model" custom parameter. getModelId reads that same
		// parameter, not this field.
		this.getModel().setValue("model", modelId);
		// For a new record the dimension is still empty here, so orgrange is hidden. It is checked
		// again after rebuildModel has filled the dimension.
		this.orgRangVisable();
		this.setDTAndATVisible();

		// An id that is null or 0 means a new record. Any other id loads the stored record into
		// the form.
		if(id != null && !id.equals(0L)){
			// Only the presence of "iscopy" counts, not its value. A copy leaves pkId and number
			// unset, so the saved record does not take the source's key or number.
			Object copy = customParams.get("iscopy");
			boolean iscopy = false;
			if(copy!=null){
				iscopy = true;
			}
			if (!iscopy) {
				this.getModel().setValue("pkId", id);
			}
			rebuildModel(modelId, id, iscopy);
			this.orgRangVisable();
		}
		if( ModelServiceHelper.isBGMDModel(modelId) ){
			// Once control records exist for this model and business model, bussmodel is locked.
			// Changing it would make setValueNull clear the dimension, the accounts and the rows.
			boolean isExit = BgControlUtils.hasBgControlRecord(this.getModelId(), this.getBussModelId());
			if(isExit){
		    	this.getView().setEnable(false, "bussmodel");
			}
		}
	}
	/**
	 * 根据维度控制“修改公司范围”的显隐
	 *
	 * 1.没有选择维度隐藏“修改公司范围” 2 选择维度不是实体则显示，若是实体则隐藏
	 */
	private void orgRangVisable(){
		// orgrange is shown only when a dimension other than "Entity" is selected. For Entity, the
		// source range itself holds the entity members (see dealSelectReturnData), so the org
		// range is not used.
		Object dimension = this.getModel().getValue("dimension");
		if(dimension == null ){
			this.getView().setVisible(false, "orgrange");
		}else {
			if(dimension instanceof DynamicObject){
				if(((DynamicObject)dimension).getString("number").equals("Entity")){
					this.getView().setVisible(false, "orgrange");
				}else {
					this.getView().setVisible(true, "orgrange");
				}
			}else {
				this.getView().setVisible(false, "orgrange");
			}

		}
	    this.getView().updateView();
	}
	/**
	 * 重构主数据的内容
	 * @param model
	 * @param id
	 * @param iscopy
	 */
	private void rebuildModel(Long model, Long id, boolean iscopy) {
		// Copies the stored header, accounts and cells into the form. It also seeds the page-cache
		// map for the stored dimension, so later picks and saves see the loaded cells.
		ContralVO contral = centralizedService.getContral(id);
		DynamicObject dataEntity = this.getModel().getDataEntity();
		if(!iscopy){
			dataEntity.set("number",contral.getNumber());
		}
		dataEntity.set("description",contral.getDescription());
		dataEntity.set("enable", contral.isEnable());
		// bussmodel is set before dimension, accounts and rows. A bussmodel change handled in
		// propertyChanged clears those three, so here it would only find them still empty.
		this.getModel().setValue("bussmodel",contral.getBussinessModelId() );
		Long dimId = contral.getControlDimension().getId();
		String dimNumber = contral.getControlDimension().getNumber();
		// The dimension is set on the data entity instead of through setValue. This keeps the
		// dimension handler in propertyChanged from deleting the rows built below.
		dataEntity.set("dimension", BusinessDataServiceHelper.loadSingle(dimId, "epm_dimension"));
		List<Member> accountMembers = contral.getAccountMembers();
		// Account members are fetched by id from the cache and wrapped in a collection of the
		// account member-tree type, which the multi-select "accounts" field accepts.
		Object[] pkIds = accountMembers.stream().map(Member::getId).toArray();
		DynamicObject dddy = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.Account.getMemberTreemodel());
		Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache(pkIds, dddy.getDynamicObjectType());
		DynamicObjectCollection dynamicObjects = new DynamicObjectCollection(dddy.getDynamicObjectType(),null,new ArrayList<>( load.values()));
		this.getModel().setValue("accounts", dynamicObjects);
		List<ContralCell> cells = contral.getCells();
		if(!cells.isEmpty()){
			// Rows are created in one batch sized to the cell list, so grid row i shows
			// cells.get(i). Storing that cell under key i keeps each row index equal to its cache
			// key.
			this.getModel().batchCreateNewEntryRow(ENTRYENTITY, cells.size());
			Map<String, Map<Integer, ContralCell>> entityFromCache = this.getEntityFromCache();
			// computeIfAbsent merges into any map already cached for this dimension and keeps
			// entries for other dimensions.
			Map<Integer, ContralCell> integerContralCellMap = entityFromCache.computeIfAbsent(dimNumber, e -> new HashMap<>(16));
			for (int i = 0; i < cells.size(); i++) {
				ContralCell cell = cells.get(i);
				DynamicObject entity = this.getModel().getEntryRowEntity(ENTRYENTITY, i);
				entity.set(TARGETENTITY, BusinessDataServiceHelper.loadSingle(cell.getTargetEntity(), SysDimensionEnum.Entity.getMemberTreemodel()));
				List<Member>  members = cell.getMembers();
				entity.set(SOURCERANGE,toStringMembers(members));
				List<Member> orgMembers = cell.getOrgMembers();
				if(orgMembers != null && !orgMembers.isEmpty()){
					entity.set("orgrange", orgMembers.stream().map(Member::getName).collect(Collectors.joining(",")));
				}
				integerContralCellMap.put(i, cell);
			}
			//当前维度所有的值缓存进去
			this.cacheEntity(entityFromCache);
		}
		this.getView().updateView();
	}

	@Override
	public Long getModelId() {
		// The model comes from the show parameter, so it stays fixed for the life of the dialog.
		return (Long)this.getView().getFormShowParameter().getCustomParam("model");
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		// Maps an F7 control key to the system dimension it picks from. Any other key yields null.
		switch (controlKey){
			case "accounts":
				return SysDimensionEnum.Account.getNumber();
			case TARGETENTITY:
				return SysDimensionEnum.Entity.getNumber();
			default:return null;
		}
	}
	/**
   	 * 获取维度
   	 * @return
   	 */

	public String getCurrentDimNumber() {
		// The selected dimension's number is the outer key of the cached cell map. It is null when
		// no dimension is chosen.
		DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension");
		if(dimension == null){
			return null;
		}
		return  dimension.getString("number");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		switch (key) {
			case "dimension":
				this.addDimensionQfilter(evt);
				break;
			case "accounts":
				this.openAccountF7(evt);
				break;
			case "bussmodel":
				this.addBussmodelQfilter(evt);
				break;
			case TARGETENTITY:		
				this.openEntityF7(evt);
				break;
			default:
				break;
		}
	}
	//加载业务模型，针对预算数据集
	private void addBussmodelQfilter(BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();		
		// Keeps any filters already on the bussmodel control and adds one that limits the list to
		// business models of the current model.
		List<QFilter> qFilterList = ((BasedataEdit)this.getControl("bussmodel")).getQFilters();
		if(qFilterList == null) {		
			qFilterList = new ArrayList<>(16);
		}
		qFilterList.add(new QFilter("model", "=", this.getModelId()));
		showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
	}
	/**
	 * 打开科目
	 *
	 * @param evt
	 */
	private void openAccountF7(BeforeF7SelectEvent evt) {
		Long modelId = this.getModelId();
		Long busModelId = this.getBussModelId();
		// Only budget-dataset or BG models require a business model. getBussModelId returns 0 when
		// none is picked, and the exception then stops the F7. Other models go on with id 0.
		if(  !CommonUtils.isBgmdModel(this.getModelId()) &&  !ModelUtil.isBGModel(this.getModelId()) ){
		}else if(busModelId == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "DiffAnalyzeSchemeListPlugin_15", "epm-eb-formplugin"));
		}
			MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
					NewF7Utils.getDimension(modelId, SysDimensionEnum.Account.getNumber()),
					ListSelectedRow.class.getName());

			f7Param.setBusModelId(busModelId);// 业务模型
			// Limits the account picker to the datasets of the chosen business model. The root
			// cannot be picked and no permission check is made.
			f7Param.setDatasetIds(BusinessModelServiceHelper.getInstance().queryDataSetIds(f7Param.getBusModelId())); // 数据集
			f7Param.setCanSelectRoot(false);
			f7Param.setVerifyPermission(false);
			NewF7Utils.openF7(evt,f7Param);
		}


	/**
	 * 打开实体
	 *
	 * @param evt
	 */
	private void openEntityF7(BeforeF7SelectEvent evt) {
		Long modelId = this.getModelId();
		// Single-select on the Entity dimension, with only leaf members selectable, for the row's
		// target entity.
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
		f7Param.setBusModelId(this.getBussModelId());
		f7Param.setOnlySelLeaf(true);
		f7Param.setSwitchViewBySelMem(false);
		NewF7Utils.openF7(evt, f7Param);
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		PropertyChangedArgs evt = e;
		String key = evt.getProperty().getName();
		// Only the first entry of the change set is read.
		Object newValue = evt.getChangeSet()[0].getNewValue();
		switch (key){
			case  "dimension" :{
				this.dimensionChange((DynamicObject) newValue);
				// The visibility of orgrange follows the new dimension: hidden for Entity or no
				// dimension, shown otherwise.
				this.orgRangVisable();  //维度变化公司范围显隐
				this.getView().updateView(ENTRYENTITY);
				break;
			}
			case  TARGETENTITY :{
				this.targetEntityChange((DynamicObject) newValue);
				this.getView().updateView(ENTRYENTITY);
				break;
			}
			case  "sourcerange" :{
				// Clearing the cell text empties the current row's cached members, keeping the
				// cache in line with the grid. Non-empty text edits are ignored, because only
				// picker callbacks fill the cache.
				if(newValue == null || StringUtils.isEmpty(newValue.toString())){
					this.dealSelectReturnData(null,"sourcerange");
				}
				break;
			}
			case  "orgrange" :{
				if(newValue == null || StringUtils.isEmpty(newValue.toString())){
					this.dealSelectReturnData(null,"orgrange");
				}
				break;
			}
			case "bussmodel" :{
				// The dimension filter and the account F7 both depend on the business model. A
				// change therefore drops the accounts, the dimension and all rows.
				this.setValueNull();
				break;
			}
			default :{
				break;
			}
		}

	}

	private void setValueNull(){
		this.getModel().setValue("accounts", null);
		this.getModel().setValue("dimension", null);
		this.getModel().deleteEntryData(ENTRYENTITY);
	}

	/**
	 * 维度切换
	 * 1 清空分录，修改成员范围列标题
	 * 2 按缓存恢复该维度已选择的行数据
	 * @param newValue
	 */
	private void dimensionChange(DynamicObject newValue) {
		// Rows are deleted first, so clearing the dimension leaves an empty grid.
		this.getModel().deleteEntryData(ENTRYENTITY);
		if(newValue == null){
			return;
		}
		String dimNumber = newValue.getString("number");
		String dimName = newValue.getString("name");
		EntryGrid grid = (EntryGrid)this.getControl(ENTRYENTITY);
		// The source-range column header shows the chosen dimension's name.
		grid.setColumnProperty(SOURCERANGE, "header", new LocaleString(  ResManager.loadResFormat("管控范围：%1","CentralControlAddVersion2_0","epm-eb-formplugin",new Object[]{dimName})));
		//切换的时候，需要根据维度记录进去
		Map<String, Map<Integer, ContralCell>> entityFromCache = this.getEntityFromCache();
		Map<Integer, ContralCell> integerContralCellMap = entityFromCache.get(dimNumber);
		if(MapUtils.isEmpty(integerContralCellMap)){
			return;
		}

		//根据行数去设置值
		int max = 0;
		for (Integer integer : integerContralCellMap.keySet()) {
			max = Math.max(integer, max);
		}
		int  rowcount = max + 1;


		this.getModel().batchCreateNewEntryRow(ENTRYENTITY, rowcount);
		for (int i = 0; i < rowcount; i++) {
			ContralCell contralCell = integerContralCellMap.get(i);
			if(contralCell == null){//该行没有缓存数据
				continue;
			}
			DynamicObject entity = this.getModel().getEntryRowEntity(ENTRYENTITY, i);
			Long targetEntity = contralCell.getTargetEntity();
			// A target of null or 0 belongs to a cell created by a range pick before any target
			// was chosen, so no entity is loaded for it.
			if(targetEntity != null && !targetEntity.equals(0L)){
				entity.set(TARGETENTITY, BusinessDataServiceHelper.loadSingle(targetEntity,SysDimensionEnum.Entity.getMemberTreemodel()));
			}
			entity.set(SOURCERANGE,toStringMembers(contralCell.getMembers()));
			List<Member> orgMembers = contralCell.getOrgMembers();
			if(orgMembers != null && !orgMembers.isEmpty()){
				entity.set("orgrange", orgMembers.stream().map(Member::getName).collect(Collectors.joining(",")));
			}
		}
	}

	private void targetEntityChange(DynamicObject newValue) {
		// A cleared target is stored as 0. The cell for the current row is created if it is
		// missing, then the whole map is written back.
		long  targetId = 0;
		if(newValue!=null){
			targetId = newValue.getLong("id");
		}
		Map<String, Map<Integer, ContralCell>> entityFromCache = this.getEntityFromCache();
		String dimNumber = getCurrentDimNumber();
		Map<Integer, ContralCell> integerContralCellMap = entityFromCache.computeIfAbsent(dimNumber, e -> new HashMap<>(16));
		int currentRow = getCurrentRow();
		ContralCell contralCell = integerContralCellMap.computeIfAbsent(currentRow, e -> new ContralCell());
		contralCell.setTargetEntity(targetId);
		this.cacheEntity(entityFromCache);


	}


	/**
	 * 维度选择过滤：本模型的实体维度或自定义维度
	 *
	 * @param evt
	 */
	private void addDimensionQfilter(BeforeF7SelectEvent evt) {
		// Adds to the filter list the F7 already has, rather than replacing it.
		List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
		Long modelId  = this.getModelId();
		Long bussmodelId  = this.getBussModelId();
		QFilter qfNumber = new QFilter("model","=",modelId);
		QFilter qfEntity = new QFilter("number", "=", SysDimensionEnum.Entity.getNumber());
		QFilter qfUserDefined = new QFilter("issysdimension", "=", false);
		// or is applied to qfEntity itself and its return value is unused. The combined filter is:
		// model matches AND (number is Entity OR the dimension is not a system dimension).
		qfEntity.or(qfUserDefined);
		if(CommonUtils.hasBusinessModel(modelId)){  // 数据集的情况,实体可以选择
			if(IDUtils.isEmptyLong(bussmodelId)){
				// The tip does not stop the F7. The business-model dimension query still runs with
				// id 0.
				this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。","CentralControlAddVersion2_4","epm-eb-formplugin"));
			}
			Set<Long>  longs = this.getbussmodelDimension(this.getModelId(), bussmodelId);
			QFilter  bussNumber =  new QFilter("id","in",longs);
			qFilters.add(qfNumber.and(qfEntity).and(bussNumber));//可自定义的维度
		}else {
			qFilters.add(qfNumber.and(qfEntity));//可自定义的维度
		}
	}
	public Set<Long> getbussmodelDimension(Long modelId, Long bussmodelId){
		// Queries eb_bgmcontroldimension for this model and business model. Each entry row
		// contributes its dimensionid, and the set drops duplicates. The result is empty when the
		// model has no business model.
		QFBuilder builder = new QFBuilder();
		Set<Long> dimensionIdSet = new HashSet<>();
		if(CommonUtils.hasBusinessModel(modelId)){
			builder.add(new QFilter("model", "=", modelId));
			builder.add(new QFilter("businessmodel.id", "=", bussmodelId));
			String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
			DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension", fields, builder.toArrays());
			for (DynamicObject ctrlDim : ctrlDims) {
				dimensionIdSet.add(ctrlDim.getLong("entryentity.dimensionid"));
			}
		}
		return dimensionIdSet;
	}


	@Override
	public void click(EventObject evt) {
		Control source = (Control)evt.getSource();
		switch (source.getKey()){
			case "btn_save":{
				this.saveCentral();
				break;
			}
			case "btn_addrow":{
				this.addRow();
				break;
			}
			case SOURCERANGE:{
				this.openSourceF7();
				break;
			}
			case "orgrange":{
				 // The no-argument openEntityF7 opens the range picker for the row's org range,
				 // not the target-entity F7.
				 this.openEntityF7();
				break;
			}
			default:{
				break;
			}
		}
	}
	
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control source = (Control)evt.getSource();
		switch (source.getKey()){
			case  "btn_delrow" :{
				// Running before the click means getCurrentRow still counts the row being removed.
				this.delRow();
				break;
			}
			default :{
				break;
			}
		}
	}
	/**
	 * 保存归口管控范围
	 */
	private void saveCentral() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		ContralVO contralVO = new ContralVO();
		// pkid is filled only when editing an existing record (see afterCreateNewData).
		contralVO.setId(dataEntity.getLong("pkid"));
		contralVO.setNumber(dataEntity.getString("number"));
		contralVO.setDescription(dataEntity.getLocaleString("description"));
		contralVO.setModelId(this.getModelId());
		contralVO.setBussinessModelId(this.getBussModelId());
		DynamicObject dimension = dataEntity.getDynamicObject("dimension");
		if(dimension == null){
			this.getView().showTipNotification(ResManager.loadKDString("请选择归口管理范围。","CentralControlAddVersion2_3","epm-eb-formplugin"));
			return;
		}
		contralVO.setControlDimension(new Dimension(dimension.getLong("id"),dimension.getString("name"),dimension.getString("number")));
		DynamicObjectCollection accounts = dataEntity.getDynamicObjectCollection("accounts");
		List<Member> lists = new ArrayList<>(accounts.size());
		for (DynamicObject account : accounts) {
			// The second property of each multi-select row holds the referenced account member.
			DynamicObject dynamicObject = (DynamicObject) account.get(1);
			lists.add(new Member(dynamicObject.getLong("id"),dynamicObject.getString("name"),dynamicObject.getString("number")));
		}
		contralVO.setAccountMembers(lists);
		//合并完整的值
		Map<String, Map<Integer, ContralCell>> entityFromCache = this.getEntityFromCache();
		// Only the cells of the dimension selected at save time are sent. Cells cached under other
		// dimensions are discarded.
		Map<Integer, ContralCell> cellMap = entityFromCache.get(contralVO.getControlDimension().getNumber());
		if(cellMap == null || cellMap.isEmpty()){
			this.getView().showTipNotification(ResManager.loadKDString("归口管控范围不允许为空。","CentralControlAddVersion2_1","epm-eb-formplugin"));
			return;
		}
		contralVO.setCells(new ArrayList<>(cellMap.values()));
		contralVO.setEnable(dataEntity.getBoolean("enable"));
		// The centralized-control cache for the model is cleared before the save call, so it is
		// cleared even if saving fails.
		BgControlCache.clearCentralized(this.getModelId());
		try {
			centralizedService.saveContral(contralVO);

			String appId = this.getView().getFormShowParameter().getAppId();
			// 获取表单参数
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// 操作
			MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "CentralControlAddVersion2_5","epm-eb-formplugin");
			// 操作详情
			MultiLangEnumBridge opLog = new MultiLangEnumBridge("保存成功", "CentralControlAddVersion2_7","epm-eb-formplugin");
			// A non-empty "id" parameter logs the save as a modification. Copies also carry id, so
			// they are logged as modifications too.
			if (IDUtils.isNotEmptyLong((Long) customParams.get("id"))) {
				opName = new MultiLangEnumBridge("修改","CentralControlAddVersion2_6","epm-eb-formplugin");
				opLog = new MultiLangEnumBridge("修改成功","CentralControlAddVersion2_8","epm-eb-formplugin");
			}
			OperationLogUtil.log(appId, this.getBizEntityNumber(), null, null, opName, opLog, null);
			// Success is shown on the parent view because this dialog closes right after. A
			// KDBizException instead shows its message and leaves the dialog open.
			this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。","CentralControlAddVersion2_2","epm-eb-formplugin"));
			this.getView().close();
		} catch (KDBizException e2) {
			this.getView().showTipNotification(e2.getMessage());
		}

	}
	
	

	/**
	 * 添加一行
	 */
	private void addRow() {
		String dimNumber = this.getCurrentDimNumber();
		// A row can be added only once a dimension is chosen. No cache entry is made here; a cell
		// is created when the row gets its first pick.
		if(StringUtils.isEmpty(dimNumber)){
			this.getView().showTipNotification(ResManager.loadKDString("请选择归口管理范围。","CentralControlAddVersion2_3","epm-eb-formplugin"));
			return;
		}
		this.getModel().createNewEntryRow(ENTRYENTITY);

	}
	/**
	 * 删除选中的行
	 */
	private void delRow() {
		Map<String, Map<Integer, ContralCell>> entityCache = this.getEntityFromCache();
		// Removes the current row's cell and shifts every higher key down by one. For keys
		// {0,1,2,3}, deleting row 1 gives {0=c0,1=c2,2=c3}.
		Map<Integer, ContralCell> currentMap = entityCache.computeIfAbsent(getCurrentDimNumber(), e -> new HashMap<>(16));
		int currentRow = this.getCurrentRow();
		currentMap.remove(currentRow);

		int maxRow = 0;
		for (Integer integer : currentMap.keySet()) {
			maxRow = Math.max(integer, maxRow);
		}
		// Gaps move down as well. For keys {0,2,3}, deleting row 0 removes key 0, then moves 2 to
		// 1 and 3 to 2, and finally removes 3. Nothing shifts when the deleted row is the highest
		// key.
		if(maxRow > currentRow){//需要后面移前删除，需要连续
			for (int i=currentRow+1;i<=maxRow;i++){
				ContralCell contralCell = currentMap.get(i);
				if(contralCell != null){
					currentMap.put(i-1,contralCell);
				}else {
					currentMap.remove(i-1);
				}
			}
			currentMap.remove(maxRow);
		}
		this.cacheEntity(entityCache);



	}
	/**
	 * 从新選擇
	 */
	private void openSourceF7() {
		// The result returns in closedCallBack under "sourcerangeselect".
		CloseCallBack closeCallBack = new CloseCallBack(this, "sourcerangeselect");
		String dimNumber = getCurrentDimNumber();
		if(StringUtils.isEmpty(dimNumber)){
			this.getView().showTipNotification(ResManager.loadKDString("请选择归口管理范围。","CentralControlAddVersion2_3","epm-eb-formplugin"));
			return;
		}
		Map<String, Map<Integer, ContralCell>> entityFromCache = this.getEntityFromCache();
		// getOrDefault does not add an empty map to the cache. A cell is created only when a
		// result arrives.
		Map<Integer, ContralCell> map = entityFromCache.getOrDefault(dimNumber, new HashMap<>(16));

		int currentRow = getCurrentRow();
		Long modelId  = this.getModelId();
		Long businessModelId  =  this.getBussModelId();
		ContralCell contralCell  = map.get(currentRow);
		//实体维度使用范围选择，其他维度使用成员多选
		if("Entity".equals(dimNumber)){
			RangeF7Param param = new RangeF7Param();
			param.setEnableView(false);
			param.setCloseCallBack(closeCallBack);
			param.setNeedPermCheck(true);
			param.setBizModelId(businessModelId);
			param.setOpenProperty(true);
			param.setDefaultRange(RangeEnum.ALL);
			param.setUserRange(Lists.newArrayList("10", "50"));
			param.setLockRangeSelect(true);
			param.setSwitchViewBySelMem(false); // 业务模型选择实体的情况下， 调用多维模型选择成员
			if(contralCell != null && contralCell.getMembers()!=null){
				List<MemberCondition> members = new ArrayList<>(contralCell.getMembers().size());
				for (Member member : contralCell.getMembers()) {
					MemberCondition memberCondition = new MemberCondition(member.getId(), member.getNumber(), member.getName(), null, "50");
					if (member.isProperty()) {
						memberCondition.setProp(true);
					}
					members.add(memberCondition);
				}
				param.setCon_list(members);
			}

			CustomF7utils.openCustomF7Range(modelId, SysDimensionEnum.Entity.getNumber(), 0L, this.getView(), param);
		}else{
			Set<Long> ids = new LinkedHashSet<>();
			if(contralCell != null){
				List<Member> members = contralCell.getMembers();
				if(members != null && !members.isEmpty()){
					ids = members.stream().map(e -> (e.getId())).collect(Collectors.toSet());
				}
			}
			MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
					NewF7Utils.getDimension(modelId,dimNumber),
					ListSelectedRow.class.getName());
			f7Param.setSwitchViewBySelMem(false); // 业务模型选择实体的情况下， 调用多维模型选择成员
			f7Param.setSelectIds(ids);
			f7Param.setBusModelId(businessModelId);
			f7Param.setVerifyPermission(false);
			NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
			}
	}

	private void openEntityF7() {
		// Opens the entity range picker for the row's org range, filled in advance from the cell's
		// orgMembers. The result returns as "orgSelect".
		CloseCallBack closeCallBack = new CloseCallBack(this, "orgSelect");
		Map<String, Map<Integer, ContralCell>> entityFromCache = this.getEntityFromCache();
		Map<Integer, ContralCell> map = entityFromCache.getOrDefault(getCurrentDimNumber(), new HashMap<>(16));
		int currentRow = getCurrentRow();
		ContralCell contralCell  = map.get(currentRow);
		Long modelId  = this.getModelId();
		Long busModelId  =  this.getBussModelId();
		RangeF7Param param = new RangeF7Param();
		param.setEnableView(false);
		param.setSwitchViewBySelMem(false);
		param.setCloseCallBack(closeCallBack);
		param.setNeedPermCheck(true);
		param.setBizModelId(busModelId);
		param.setOpenProperty(true);
		param.setDefaultRange(RangeEnum.ALL);
		param.setUserRange(Lists.newArrayList("10", "50"));
		param.setLockRangeSelect(true);
		if(contralCell != null && contralCell.getOrgMembers()!=null){
			List<MemberCondition> members = new ArrayList<>(contralCell.getOrgMembers().size());
			for (Member orgMemberDto : contralCell.getOrgMembers()) {
				MemberCondition memberCondition = new MemberCondition(orgMemberDto.getId(),orgMemberDto.getNumber(),orgMemberDto.getName(),null,"50");
				if(orgMemberDto.isProperty()){
					memberCondition.setProp(true);
				}
				members.add(memberCondition);
			}
			param.setCon_list(members);
		}
		CustomF7utils.openCustomF7Range(modelId, SysDimensionEnum.Entity.getNumber(), 0L, this.getView(), param);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// A null result means the picker was cancelled, and the cache is left unchanged. "entity"
		// and "orgSelect" both write to the org range.
		switch (event.getActionId()){
			case "sourcerangeselect":{
				if(event.getReturnData()!=null){
					this.dealSelectReturnData(event.getReturnData(), "sourcerange");
				}
				break;
			}
			case "entity":{
				if(event.getReturnData()!=null){
					this.dealSelectReturnData(event.getReturnData(), "orgrange");
				}
				break;
			}
			case "orgSelect":{
				if(event.getReturnData() == null)
					return;
				this.dealSelectReturnData(event.getReturnData(), "orgrange");
				break;
			}
			default :{break ;}
		}

	}

	private void dealSelectReturnData(Object o,String tag) {
		// Every picker result and every clear from propertyChanged passes through here, always on
		// the current row's cell, which is created if missing.
		Map<String, Map<Integer, ContralCell>> entityCache = this.getEntityFromCache();
		Map<Integer, ContralCell> currentMap = null;
		String dimNumber = this.getCurrentDimNumber();//维度缓存
		currentMap = entityCache.computeIfAbsent(dimNumber, e -> new HashMap<>(16));
		int currentRow = this.getCurrentRow();
		ContralCell contralCell = currentMap.computeIfAbsent(currentRow,(e) -> new ContralCell());
		// A source range on a non-Entity dimension comes from the member F7 as a
		// ListSelectedRowCollection. All other results come from the range picker as a
		// DynamicObjectCollection.
		if(SOURCERANGE.equals(tag) && (!"Entity".equals(dimNumber)) ){
			if(o == null){
				contralCell.setMembers(new ArrayList<>());
			}else {
				List<Member> members = toMembers((ListSelectedRowCollection) o);
				contralCell.setMembers(members);
				// On a clear, the cell text is not rewritten, since the user has already emptied
				// it.
				this.getModel().setValue(tag,this.toStringMembers(members),currentRow);
			}
		}else {
			if(o == null){
				if("Entity".equals(dimNumber)){
					contralCell.setMembers(new ArrayList<>(16));
				}else {
					contralCell.setOrgMembers(new ArrayList<>(16));
				}
			}else {
				DynamicObjectCollection returnData = (DynamicObjectCollection) o;
				// A range-picker row whose type is "2" becomes a property member. The isProperty
				// flag later restores the prefilled condition's prop setting.
				List<Member> chooseOrg = (List) returnData.stream().map(k -> new Member(k.getLong("id"), k.getString("name"), k.getString("number"), "2".equals(k.getString("type")))).collect(Collectors.toList());
				// Under the Entity dimension the range picker fills the source members; under any
				// other dimension it fills the org members.
				if("Entity".equals(dimNumber)) {
					contralCell.setMembers(chooseOrg);
				}else {
					contralCell.setOrgMembers(chooseOrg);
				}
				this.getModel().setValue(tag, chooseOrg.stream().map(Member::getName).collect(Collectors.joining(",")),currentRow);
			}
		}
		// The whole map is written back, because getEntityFromCache always returns a fresh copy.
		this.cacheEntity(entityCache);
		this.getView().updateView(ENTRYENTITY);
	}
	private String toStringMembers(List<Member> members) {
		// Joins the names with commas and trims the last comma: [A, B] gives "A,B,", which becomes
		// "A,B". A null or empty list gives "".
		StringBuilder sb = new StringBuilder();
		if (CollectionUtils.isNotEmpty(members)) {
			members.forEach(member -> sb.append(member.getName()).append(","));
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}
	private List<Member> toMembers(ListSelectedRowCollection returnData) {
		// Reads memberid, name and number from each row's data map. A missing name or number
		// becomes the text "null" through String.valueOf.
		if(returnData == null || returnData.isEmpty()){
			return Collections.emptyList();
		}
		List<Member>  members = new ArrayList<>(16);
		for (ListSelectedRow returnDatum : returnData) {
			Map<String, Object> dataMap = returnDatum.getDataMap();
			Member member = new Member(Long.valueOf(dataMap.get("memberid").toString()));
			member.setName(String.valueOf(dataMap.get("name")));
			member.setNumber(String.valueOf(dataMap.get("number")));
			members.add(member);
		}
		return  members;
	}

	/**
	 * 获取当前行数
	 * 1 使用缓存先持有“orgRow”，在选单元格的时候会缓存
	 * 2 如果没有就用最后一行
	 * @return
	 */
	private int getCurrentRow(){
		// Example with 3 rows: orgRow "1" returns 1, orgRow "5" or none returns 2. With no rows
		// the result is -1.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
		int size = entryEntity.size();
		if(size > 0){
			String row = this.getPageCache().get("orgRow");
			if(row == null || Integer.parseInt(row) > size-1){
				return size -1;
			}else{
				return Integer.parseInt(row);
			}
		}
	    return -1;
	}

	private void cacheEntity(Map<String, Map<Integer, ContralCell>> cells){
		// An empty map is stored as null, so the next read starts from a new empty map.
		if(cells == null || cells.isEmpty()){
			this.getPageCache().put("controlentity", null);
		}else {
			this.getPageCache().put("controlentity", SerializationUtils.serializeToBase64(cells));
		}
	}

	private Map<String, Map<Integer, ContralCell>> getEntityFromCache(){
		// Each call deserializes a separate copy. Changes are lost unless they are passed back to
		// cacheEntity.
		String controlentity = this.getPageCache().get("controlentity");
		if(StringUtils.isEmpty(controlentity)){
			return new HashMap<>(16);
		}
		return (Map<String, Map<Integer, ContralCell>>)SerializationUtils.deSerializeFromBase64(controlentity);
	}

	/**
	 * 仅预算数据集模型显示业务模型字段
	 */
	private void setDTAndATVisible() {
		// bussmodel is shown only when the model's reporttype equals the BGMD index.
		DynamicObject model = ModelUtils.getModel(this.getModelId());
		String reportType = model.getString("reporttype");
		if(ApplicationTypeEnum.BGMD.getIndex().equals(reportType)){
			this.getView().setVisible(Boolean.TRUE, new String[] {"bussmodel"});
		} else {			
			this.getView().setVisible(Boolean.FALSE, new String[] {"bussmodel"});
		}
	}
	
	private Long getBussModelId(){
		// Returns 0 when no business model is picked. openAccountF7 and addDimensionQfilter rely
		// on this 0 value.
		Object bussmodel  = this.getModel().getValue("bussmodel");
		if(bussmodel != null){
			return ((DynamicObject)bussmodel).getLong("id");
		}
		return  0L;
	}

	/**
	 * Names "bussmodel" as this form's business-model field key.
	 */
	public String getBizCtrlRangeKey() {
		return "bussmodel";
	}
}
