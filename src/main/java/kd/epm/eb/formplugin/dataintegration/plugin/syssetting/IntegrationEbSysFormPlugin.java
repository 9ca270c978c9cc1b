/*
 * Edits one system setting made of a dimension, an optional dimension view and an account dataset,
 * plus a parallel ref group of the same three fields that is read only when the assist field is in
 * use. A dimension change sets which view and dataset fields are visible and clears or defaults
 * their values; a view or dataset change clears the entry member values of the same group.
 * selSettingInfo validates the fields into an EbSysSetting, and fillBackData writes one back into
 * the model. doOpenF7 opens a single-select leaf member picker scoped by the chosen view or
 * dataset, while beforeF7Select limits the base-data pickers to the current model.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;
import kd.epm.eb.formplugin.PCPage.event.dataintegration.CellClickEvent;

public class IntegrationEbSysFormPlugin extends IntegrationSysFormBasePlugin {
	
	
	/**
	 * Each main key has a ref twin formed by the prefix "ref", so a key ending in one of these
	 * suffixes belongs to one of the two groups, and isRef decides which.
	 */
	private static final String dimKey = "ebdim";
	
	private static final String viewKey = "ebdimview";
	
	private static final String dataSetKey = "ebdataset";
	

	private static final String refDimKey = "refebdim";
	
	private static final String refViewKey = "refebdimview";
	
	private static final String refDataSetKey = "refebdataset";
	


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// All six keys are registered so that beforeF7Select receives the picker event for both
		// the main group and the ref group.
		addF7SelectListener(this, new String[] { dimKey, viewKey, dataSetKey, refDataSetKey, refViewKey, refDimKey });
	}

	

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if (isEmpty(propName))
			return;

		// endsWith matches both groups at once, e.g. "refebdimview" ends with "ebdimview" and
		// "refebdim" ends with "ebdim"; none of the three suffixes ends with another, so each key
		// reaches exactly one branch.
		if (propName.endsWith(viewKey)) {// 视图改变
			dealViewChange(propName);
		} else if (propName.endsWith(dimKey)) {// 维度改变
			dealDimChange(propName, false);
		} else if (propName.endsWith(dataSetKey)) {// 数据集改变
			dealDataSetChange(propName);
		}

	}
	
	
	
	/**
	 * 维度发生变化时，自动变更/清除视图、数据集；视图和数据集都为空时，清空分录成员值
	 * @param key
	 * @param isInit
	 */
	private void dealDimChange(String key, boolean isInit) {
		// With isInit true only visibility and the view title are updated, so values loaded into
		// the form are left untouched.
		boolean isRef = isRef(key);
		String dimNumber = (String) getValue(key, "number");
		boolean isNewEbForm = isNewEbForm();
		// hasView is only asked for when a dimension number exists; an empty dimension hides the
		// view field.
		boolean hasView = notEmpty(dimNumber) && DimensionViewServiceHelper.hasView(dimNumber, true);
		// Only the Account dimension carries a dataset, so any other dimension hides the dataset
		// field.
		boolean hasDataset = SysDimensionEnum.Account.getNumber().equals(dimNumber);
		boolean isEntity = SysDimensionEnum.Entity.getNumber().equals(dimNumber);
		String viewKey = getViewKey(isRef);
		String datasetKey = getDataSetKey(isRef);
		// The view field shows when the dimension has views and either the form is not the new
		// version or the dimension is Entity; selectVal and doOpenF7 require a view under the same
		// condition.
		getView().setVisible(hasView && (!isNewEbForm || isEntity), viewKey);

		// 新版预算表单下不显示科目数据集
		getView().setVisible(hasDataset && !isNewEbForm, datasetKey);

		if (!isInit) {
			// On the new form an Account dimension gets no view and the model's default dataset,
			// filled in even though the dataset field stays hidden, so selectVal's dataset check
			// passes.
			if (isNewEbForm && hasDataset) {
				Long defaultDatasetId = NewEbAppUtil.getDefaultDatasetId(getModelId());
				// 视图清空
				getModel().setValue(viewKey, null);
				getModel().setValue(datasetKey, defaultDatasetId);
			} else {
				// At most one value is cleared per change: the view if set, otherwise the dataset
				// if set; entry members are cleared here directly only when both are already
				// empty.
				boolean viewIsNull = getValue(viewKey, null) == null;
				// 自动变更/清除视图、数据集
				if (viewIsNull) {
					// 数据集也为空时，清空分录成员值
					boolean datasetIsNull = getValue(datasetKey, null) == null;

					if (datasetIsNull) {
						clearEntryMemberVal(isRef);
					} else {
						getModel().setValue(datasetKey, null);
					}
				} else { // 直接清除视图
					getModel().setValue(viewKey, null);
				}
			}
		}

		// The view title embeds the dimension name, so it is rebuilt whenever a dimension with
		// views is chosen.
		if (hasView) {// 更新视图名称
			updateDimViewTitle(isRef);
		}
	}

	
	/**
	 * Entry members were picked within the old view, so the group's member values are dropped.
	 */
	private void dealViewChange(String key) {
		boolean isRef = isRef(key);
		clearEntryMemberVal(isRef);
	}
	
	
	
	/**
	 * Members chosen under the previous dataset are dropped, as with a view change.
	 */
	private void dealDataSetChange(String key) {
		boolean isRef = isRef(key);
		clearEntryMemberVal(isRef);
	}
	
	
	@Override
	void fillBackData(SysSettingInfo settingInfo) {
		// Main fields are always written; ref fields are written only when the setting uses them
		// and otherwise keep their current values.
		EbSysSetting setting = (EbSysSetting) settingInfo;
		IDataModel dataModel = getModel();
		
		dataModel.setValue( dimKey, setting.getDim());
		dataModel.setValue( viewKey, setting.getView());
		dataModel.setValue( dataSetKey, setting.getDataset());
		
		if( setting.isUseRefField()) {
			dataModel.setValue( refDimKey, setting.getRefDim());
			dataModel.setValue( refViewKey, setting.getRefView());
			dataModel.setValue( refDataSetKey, setting.getRefDataset());
		}
		
	}
	
	
	/**
	 * 获取选择的设置数据
	 */
	@Override
	SysSettingInfo selSettingInfo( ) {
		// The main group is always read and the ref group only when the assist field is on; the
		// first missing selection throws and aborts the save.
		EbSysSetting setting = new EbSysSetting();
		selectVal(setting, false);
		if( isUseAssistField()) {
			selectVal(setting, true);
		}
		return setting;
	}
	
	
	
	/**
	 * 获取选择的值
	 * @param setting
	 * @param isRef
	 */
	private void selectVal( EbSysSetting setting, boolean isRef) {
		// The required-field rules here match the visibility rules in dealDimChange, so a hidden
		// field is never demanded.
		DynamicObject dimObj = (DynamicObject) getValue(isRef ? refDimKey : dimKey, null);
		String preSign1 = getPreSign(isRef);
		if (dimObj == null) {
			throw new KDBizException(ResManager.loadResFormat("\u8bf7\u5148\u9009\u62e9%1\u7ef4\u5ea6",
					"IntegrationEbSysFormPlugin_1", "epm-eb-formplugin", new Object[] { preSign1 }));
		}
		
		String preSign2;
		if( isRef ) {
			// Only the ref group also stores the dimension number; the main group stores just its
			// id.
			setting.setRefDim(dimObj.getLong("id"));
			setting.setRefDimNumb(dimObj.getString("number"));
			preSign2 = ResManager.loadKDString("\u8f85\u52a9", "IntegrationEbSysFormPlugin_2", "epm-eb-formplugin", new Object[0]);
		}else {
			setting.setDim(dimObj.getLong("id"));
			// preSign2 is empty for the main group and a localized prefix for the ref group, and
			// it is put in front of the dimension name in the messages below.
			preSign2 = "";
		}
		
		String dimName = dimObj.getString("name");
		String dimNumber = dimObj.getString("number");
		
		// 判断是否选了视图
		if (DimensionViewServiceHelper.hasView(dimNumber, true)
				&& (!isNewEbForm() || SysDimensionEnum.Entity.getNumber().equals(dimNumber))) {
			DynamicObject viewObj = (DynamicObject) getValue( isRef ? refViewKey : viewKey, null);
			if (viewObj == null) {
				throw new KDBizException(ResManager.loadResFormat("\u8bf7\u5148\u9009\u62e9%1\u89c6\u56fe",
						"IntegrationEbSysFormPlugin_3", "epm-eb-formplugin", new Object[] { preSign2 + dimName }));
			}
			if( isRef ) {
				setting.setRefView(viewObj.getLong("id"));
			}else {
				setting.setView(viewObj.getLong("id"));
			}
		}
		
		// 判断是否选择的数据集
		if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
			// A dataset is required for any Account dimension, whatever the form version; on the
			// new form dealDimChange has already filled it with the default.
			DynamicObject datasetObj = (DynamicObject) getValue( isRef ? refDataSetKey : dataSetKey, null);
			if (datasetObj == null) {
				throw new KDBizException(ResManager.loadResFormat("\u8bf7\u5148\u9009\u62e9%1\u79d1\u76ee\u6570\u636e\u96c6",
						"IntegrationEbSysFormPlugin_4", "epm-eb-formplugin", new Object[] { preSign2 }));
			}
			
			if( isRef ) {
				setting.setRefDataset(datasetObj.getLong("id"));
			}else {
				setting.setDataset(datasetObj.getLong("id"));
			}
		}
	}
	
	

	
	
	/*********************************** 2. 界面初始化 **********************************/
	@Override
	protected void initItemStatus() {
		// Both groups run through dealDimChange with isInit true, so visibility and titles are set
		// without clearing any loaded value.
		super.initItemStatus();
		String preSign = getPreSign(false);
		updateBaseDataTitle( dimKey, ResManager.loadResFormat("%1\u7ef4\u5ea6", "IntegrationEbSysFormPlugin_5", "epm-eb-formplugin", new Object[] { preSign }));
		dealDimChange(dimKey, true);
		dealDimChange(refDimKey, true);
	}
	
	
	
	
	/**
	 * 更新维度视图标题
	 */
	private void updateDimViewTitle(boolean isRef) {
		// The title is left unchanged when no dimension name is available.
		OrmLocaleValue dimName = (OrmLocaleValue) getValue(getDimKey(isRef), "name");
		if (notEmpty(dimName)) {
			String preSign = getPreSign(isRef, false);
			updateBaseDataTitle(getViewKey(isRef),
					ResManager.loadResFormat("%1\u89c6\u56fe", "IntegrationEbSysFormPlugin_6", "epm-eb-formplugin", new Object[] { preSign + dimName }));
		}
	}

	

	/**
	 * 打开F7
	 */
	@Override
	protected void doOpenF7(CellClickEvent clickEvent) {
		// Unlike selectVal, missing selections here show a tip and return without opening the
		// picker, instead of throwing.
		super.doOpenF7(clickEvent);

		boolean isRef = clickEvent.isRef();
		DynamicObject dimObj = (DynamicObject) getValue( getDimKey(isRef), null);
		if (dimObj == null) {
			String preSign = getPreSign(isRef);
			getView().showTipNotification(ResManager.loadResFormat("\u8bf7\u5148\u9009\u62e9%1\u7ef4\u5ea6",
					"IntegrationBcmSysFormPlugin_2", "epm-eb-formplugin", new Object[] { preSign }));
			return;
		}
		String dimNumber = dimObj.getString("number");
		String dimName = dimObj.getString("name");
		
		// 当前值
		String memberNum = clickEvent.getCurrentNumbVal();
		Long modelId = getModelId();
		// The callback key combines a fixed prefix with the column key of the clicked cell, so
		// each column's selection comes back under its own key.
		CloseCallBack closeCallBack = new CloseCallBack(this, "memberSelect_" + clickEvent.getColKey());
		
		// Zero means no view or dataset; only one of the two branches below can set a value.
		long viewId = 0L, datasetId = 0L;
		String preSign = getPreSign(isRef, false);
		// This rule matches dealDimChange: a view is required only when the view field is shown,
		// and Account is checked only when the view branch is not
		// taken.
		if( DimensionViewServiceHelper.hasView(dimNumber, true) && (!isNewEbForm() || SysDimensionEnum.Entity.getNumber().equals(dimNumber)) ) {
			DynamicObject dimViewObj = (DynamicObject) getModel().getValue(getViewKey(isRef));
			if (dimViewObj == null) {
				getView().showTipNotification(ResManager.loadResFormat("\u8bf7\u5148\u9009\u62e9%1\u89c6\u56fe",
						"IntegrationEbSysFormPlugin_3", "epm-eb-formplugin", new Object[] { preSign + dimName }));
				return;
			}
			viewId = dimViewObj.getLong("id");
		}else  if( SysDimensionEnum.Account.getNumber().equals(dimNumber) ) {
			DynamicObject datasetObj = (DynamicObject) getModel().getValue(getDataSetKey(isRef));
			if( datasetObj == null ) {
				getView().showTipNotification(ResManager.loadResFormat("\u8bf7\u5148\u9009\u62e9%1\u79d1\u76ee\u6570\u636e\u96c6",
						"IntegrationEbSysFormPlugin_4", "epm-eb-formplugin", new Object[] { preSign }));
				return;
			}
			datasetId = datasetObj.getLong("id");
			
		}

		// A single-select member picker is built for the dimension of the current model.
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
				ListSelectedRow.class.getName());

		// 视图
		f7Param.setViewId(viewId);
		
		// The dataset and the business model derived from it are set only when the Account branch
		// picked a dataset.
		if( IDUtils.isNotNull(datasetId)) {
			f7Param.setDatasetId(datasetId);
			f7Param.setBusModelId(DatasetServiceHelper.getBusModelIdByDataset(datasetId));
		}
		

		// 选中的值
		if (StringUtils.isNotEmpty(memberNum)) {
			// The current value is looked up by number within the chosen view, or view 0 when
			// there is none; if no member matches, nothing is preselected.
			Member member = getIModelCacheHelper().getMember(dimNumber, Long.valueOf(viewId), memberNum);
			if (member != null) {
				f7Param.setSelectId(member.getId());
			}
		}

		// View switching is disabled because the view comes from the form field, and only leaf
		// members may be chosen.
		f7Param.setEnableView(false);
		f7Param.setOnlySelLeaf(true);
		f7Param.setCutTree(false);

		// 录入方案使用写权限，否则使用读权限
		if (isInputScheme()) {
			f7Param.setPermType(DimMembPermType.WRITE);
		} else {
			f7Param.setPermType(DimMembPermType.READ);
		}

		// Extra permission parameters are added after the read/write type has been chosen.
		EASDataIntegrationUtil.setF7PermParam(f7Param, modelId, isInputScheme());
		
		NewF7Utils.openF7(getView(), f7Param, closeCallBack);
	}

	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Only passes the event on to the base class.
		super.closedCallBack(closedCallBackEvent);
	}

	
	@Override
	public void onCall(PCPageEvent event) {
		// Only passes the call on to the base class.
		super.onCall(event);
	}

	
	

	/*********************************** 4 f7 过滤  **********************************/
	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg0) {

		// The property key picks the filter builder; the ref and main keys of each kind share one
		// builder.
		ListShowParameter showParameter = (ListShowParameter) arg0.getFormShowParameter();
		String key = arg0.getProperty().getName();

		Long modelId = getModelId();
		List<QFilter> qFilters = new ArrayList<>(10);
		boolean cancel = false;
		switch (key) {
			case dimKey:
			case refDimKey:
				cancel = addDimFilter(qFilters, modelId, key);
				break;
				
			case viewKey:
			case refViewKey:
				cancel = addViewFilter(qFilters, modelId, key);
				break;
				
			case dataSetKey:
			case refDataSetKey:
				cancel = addDataSetFilter(qFilters, modelId, key);
				break;
			default:

		}
		if (cancel) {
			arg0.setCancel(true);
		} else if (notEmpty(qFilters)) {
			// Filters are applied only when some were built; keys outside the switch leave the
			// picker unfiltered.
			showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
		}
	}

	/**
	 * 添加维度过滤条件
	 * @param qFilters
	 * @param modelId
	 * @param key
	 * @return
	 */
	private boolean addDimFilter(List<QFilter> qFilters, Long modelId, String key) {
		
		// The ref dimension must differ from the main one; while the main dimension is empty the
		// filter 1 = -1 matches no row, so the main dimension has to be picked first.
		if (key.equals(refDimKey)) {
			String sourceDim = (String) getValue(dimKey, "number");
			if (isEmpty(sourceDim)) {
				qFilters.add(new QFilter("1", "=",  -1));
			} else {
				qFilters.add(new QFilter("number", "!=", sourceDim));
			}

		}

		// Every dimension list is limited to the current model.
		qFilters.add(new QFilter("model", "=", modelId));

		// 新版预算表单下过滤内部单位
		if (isNewEbForm()) {
			String numberStr = SysDimensionEnum.InternalCompany.getNumber();    // 内部单位，eb
			qFilters.add(new QFilter("number", "!=", numberStr));
		}
		
		return false;
	}

	
	/**
	 * 添加视图过滤条件
	 * @param qFilters
	 * @param modelId
	 * @param key
	 * @return
	 */
	private boolean addViewFilter(List<QFilter> qFilters, Long modelId, String key) {
		
		
		DynamicObject dimObj = (DynamicObject) getValue(getDimKey(isRef(key)), null);
		// With no dimension chosen the id is 0, and views are filtered on that id.
		Long dimId = dimObj == null ? 0L : dimObj.getLong("id");
		qFilters.add(new QFilter("model", "=", modelId));
		qFilters.add(new QFilter("dimension", "=", dimId));
		
		return false;
	}

	
	
	/**
	 * 添加数据集过滤条件
	 * @param qFilters
	 * @param modelId
	 * @param key
	 * @return
	 */
	private boolean addDataSetFilter(List<QFilter> qFilters, Long modelId, String key) {
		
		// Datasets are limited only by model, not by dimension.
		qFilters.add(new QFilter("model", "=", modelId));
		
		return false;
	}


	/**
	 * Maps the group flag to its dimension key; the two helpers below do the same for the view and
	 * dataset keys.
	 */
	private String getDimKey(boolean isRef) {
		return isRef ? refDimKey : dimKey;
	}
	
	private String getViewKey(boolean isRef) {
		return isRef ? refViewKey : viewKey;
	}
	
	private String getDataSetKey(boolean isRef) {
		return isRef ? refDataSetKey : dataSetKey;
	}
	
	
	@Override
	protected String getMainFieldKey() {
		// The main dimension key serves as the main field of the setting.
		return dimKey;
	}


	
	/**返回需要隐藏的辅助字段标识**/
	@Override
	public List<String> getRefFieldKeys4Hide(boolean isOpen, boolean isInit) {
		// Outside initialization with isOpen true, only refDimKey is returned; every other case
		// defers to the base class.
		if( !isInit && isOpen ) {
			return Collections.singletonList(refDimKey);
		}
		
		return super.getRefFieldKeys4Hide(isOpen, isInit);
	}
	
}
