package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.sonmodel.MainSubTransportRangeEnum;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelCacheHelper;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.sonmodel.sync.service.MainSubSyncSchemeService;

import org.apache.commons.collections4.CollectionUtils;

public class MainSubModel extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * 子模型获取Id
	 */
	public Long getSubModelId() {
		// The result is 0 both when not syncing and when no model has the sub model number. If
		// several models match, the first row is used.
		if (!isSync()) {
			return 0L;
		}
		QFilter modelFilter = new QFilter("number", "=", getSubModelNumber());
		DynamicObjectCollection subModelDyns = QueryServiceHelper.query("epm_model", "id",
				modelFilter.toArray());
		if (CollectionUtils.isEmpty(subModelDyns)) {
			return 0L;
		}
		return subModelDyns.get(0).getLong("id");
	}

	public DynamicObject getModelDyn() {
		Object modelDyn=this.getView().getFormShowParameter().getCustomParam("modelDyn");
		if (modelDyn==null) {
			return  null;
		}
		// The custom parameter holds a Base64-serialized object. It yields null when the form was
		// opened without it.
		return (DynamicObject) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("modelDyn"));
	}

	private boolean isPropertyChange = true;

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (!isPropertyChange) {
			return;
		}
		String propKey = e.getProperty().getName();
		String value = (String) this.getModel().getValue("foundway");
		// Only the first entry of the change set is examined.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		MainSubModelPoJo modelEntity = getModelEntity();

		switch (propKey) {
		case "foundway":// 建立方式发生改变
			// Found ways "1" and "2" hide paging and show edit or sync. The business model field
			// is shown only for "2".
			if (StringUtils.equals("1", value) || StringUtils.equals("2", value)) {
				setVisibleButton(false, true, StringUtils.equals("2", value));
				buildEntryEntity(true);
			} else {
				setVisibleButton(true, false, true);
				DynamicObjectCollection bizmodel = (DynamicObjectCollection) this.getModel().getValue("bizmodel");
				// With no business model selected, entries are rebuilt in the same mode as found
				// ways "1" and "2".
				buildEntryEntity(bizmodel.size() == 0);
			}
			// The up button stays hidden after any change of found way, whatever setVisibleButton
			// chose.
			this.getView().setVisible(false, "btn_up");
			
			break;
		case "bizmodel":// 业务模型发生改变

			if (StringUtils.equals("1", value) || StringUtils.equals("2", value)) {
				return;
			}
			else if (this.getPageCache().get("sign") == null) {
				buildEntryEntity(false);
			}
			break;
		
		case "controldim": // 是否控制维度
			MainSubSyncSchemeService.getInstance().controlDimPropChange(this.getView(), newValue);
			modelEntity.setControldim((Boolean)newValue);
			putModelEntity(modelEntity);
			break;
		case "controlrange": // 控制范围
			MainSubSyncSchemeService.getInstance().controlRangePropChange(this.getView(), newValue);
			modelEntity.setControlRange(newValue.toString());
			putModelEntity(modelEntity);
			break;
		case "controltype": // 控制类型
			String controltype = MainSubSyncSchemeService.getInstance().controlTypePropChange(newValue);
			modelEntity.setControltype(controltype);
			putModelEntity(modelEntity);
			break;
			//传输范围发生改变时，触发
		case "transportrange":

			// A null value means every option was unticked. It is rejected like any value lacking
			// the dimension-and-member code, and the old value is restored.
			if(newValue==null){
				// The flag is cleared before writing back so that the setValue below, which fires
				// propertyChanged again, is ignored instead of re-running this branch. It must be
				// restored before returning.
				isPropertyChange=false;
				this.getView().showTipNotification(ResManager.loadKDString("传输范围：维度、维度成员不允许取消勾选。",
						"MainSubModel_30", "epm-eb-formplugin", new Object[0]));
				this.getModel().setValue("transportrange",oldValue);
				isPropertyChange = true;
				return ;
			}

			if(!newValue.toString().contains(MainSubTransportRangeEnum.DIMENSION_AND_MEMBER.getCode())){
				isPropertyChange=false;
				this.getView().showTipNotification(ResManager.loadKDString("传输范围：维度、维度成员不允许取消勾选。",
						"MainSubModel_30", "epm-eb-formplugin", new Object[0]));
				this.getModel().setValue("transportrange",oldValue);
				isPropertyChange = true;
				return ;
			}
				if(oldValue!=null){

					//新勾选了EXAMINE_TAB：若未勾选TEMPLATE_TAB，则一并勾选
					if(!oldValue.toString().contains(MainSubTransportRangeEnum.EXAMINE_TAB.getCode())
							&& newValue.toString().contains(MainSubTransportRangeEnum.EXAMINE_TAB.getCode())){

						// Ticking the examine tab also ticks the template tab, because the examine
						// tab cannot be transported without templates.
						if(!newValue.toString().contains(MainSubTransportRangeEnum.TEMPLATE_TAB.getCode())){
							String newValueStr=newValue.toString();
							isPropertyChange=false;
							newValueStr+=","+MainSubTransportRangeEnum.TEMPLATE_TAB.getCode();
							this.getModel().setValue("transportrange",newValueStr);
							isPropertyChange = true;
						}

					}else if(oldValue.toString().contains(MainSubTransportRangeEnum.TEMPLATE_TAB.getCode())
							&& !newValue.toString().contains(MainSubTransportRangeEnum.TEMPLATE_TAB.getCode())){
						//取消勾选TEMPLATE_TAB时，一并取消EXAMINE_TAB
						String newValueStr=newValue.toString();
						// Unticking the template tab also drops the examine tab. Empty pieces from
						// leading, trailing or doubled commas are discarded before rejoining.
						String[] split = newValueStr.split(",");
						List<String> newSplit=new ArrayList<>(16);
						for (String s : split) {
							if(!MainSubTransportRangeEnum.EXAMINE_TAB.getCode().equals(s)
							&& !StringUtils.isEmpty(s)){
								newSplit.add(s);
							}
						}
						isPropertyChange=false;
						this.getModel().setValue("transportrange",String.join(",",newSplit));
						isPropertyChange = true;
					}


				}

			//缓存传输范围
			cacheTransportRange();

			DynamicObjectCollection bizmodel = (DynamicObjectCollection) this.getModel().getValue("bizmodel");
			if(CollectionUtils.isNotEmpty(bizmodel)) {
				if (StringUtils.equals("1", value) || StringUtils.equals("2", value)) {
					return;
				} else if (this.getPageCache().get("sign") == null) {
					buildEntryEntity(false);
				}
			}
			// This runs after the range may have been rewritten above, so the defaults follow the
			// final range.
			updateDimensionDefaultIds(this.getModelEntity());

			break;

			default:
				break;

		}
		// This is reached only by branches that break out of the switch, not by the early returns.
		this.setCardRow(0);
	}

	/**
	 * 获取传输范围中字符串（去除首尾字符）
	 */
	private String getTransportRangeStr(){

		String transportRange = (String) this.getModel().getValue("transportrange");//传输范围
		if (StringUtils.isNotEmpty(transportRange)) {
			// This strips the first and last characters, so a value such as ",1,2," is cached as
			// "1,2".
			transportRange = transportRange.substring(1, transportRange.length() - 1);
		}
		return transportRange;
	}

	/**
	 * 缓存传输范围
	 */
	private void cacheTransportRange(){
		MainSubModelPoJo mainSubModelPoJo = getModelEntity();
		String transportRange=getTransportRangeStr();
		mainSubModelPoJo.setTransportRange(transportRange);
		putModelEntity(mainSubModelPoJo);
	}

	/**
	 * 切换“建立方式”可能处理是否需要必录
	 */
	private void setBizModelMust(boolean bizModel){
		BasedataEdit control = (BasedataEdit) this.getControl("bizmodel");
		control.setMustInput(bizModel);
	}

	/**
	 * 获取业务模型的所用维度
	 * @return  维度集合
	 */
	private List<Dimension> getUserDefDimension(){
		DynamicObjectCollection bizmodel = (DynamicObjectCollection) this.getModel().getValue("bizmodel");//业务模型
		return MainSubModelService.getInstance().getUserDim(bizmodel, this.getModelId());
	}

	private void setVisibleButton(boolean upAndDown, boolean edit, boolean bizModel) {

		this.getView().setVisible(bizModel, "bizmodel");
		if (!bizModel) {
			this.getModel().setValue("bizmodel", null);
			// The "sign" marker records that the business model field is hidden and cleared. The
			// bizmodel and transportrange branches skip rebuilding entries while it is set.
			this.getPageCache().put("sign","1");
		}
		else
		{
			this.getPageCache().put("sign",null);
		}
		setBizModelMust(bizModel);

		// The edit and sync buttons are mutually exclusive. Which one takes the edit flag depends
		// on whether this is a sync.
		if (!isSync()) {
			this.getView().setVisible(upAndDown, "btn_up");
			this.getView().setVisible(upAndDown, "btn_down");
			this.getView().setVisible(edit, "btn_edit");
			this.getView().setVisible(false, "btn_sync");
		} else {
			this.getView().setVisible(upAndDown, "btn_up");
			this.getView().setVisible(upAndDown, "btn_down");
			this.getView().setVisible(edit, "btn_sync");
			this.getView().setVisible(false, "btn_edit");
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String confirmId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		MainSubModelPoJo modelEntity = getModelEntity();
		String number = (String) this.getModel().getValue("number");
		String name = (String) this.getModel().getValue("name");
		DynamicObject admin = (DynamicObject) this.getModel().getValue("admin");
		IModelCacheHelper orCreate = getModelCacheHelper();
		if (result.equals(MessageBoxResult.Yes)) {
			// The level check runs before the switch, so at level 3 every Yes answer is refused,
			// including paging, saving and tree refills.
			int level = MainSubModelService.getInstance().queryModelLevel(this.getModelId());
			if (level == 3) {
				this.getView().showTipNotification(ResManager.loadKDString("系统不允许新增第3级子体系。", "MainSubModel_0", "epm-eb-formplugin", new Object[0]));
				return;
			}
			switch (confirmId) { 
			case "save_one":
				beginExecuteAll(modelEntity, level, number, name, admin, orCreate);
				this.resetSubModelCreateTime();
				this.writeLog(null, "sync",
						new MultiLangEnumBridge("请新建或同步子体系。", "BgmdMainSubLog_3", "epm-eb-formplugin"),
						new MultiLangEnumBridge("子体系\u201c%1$s\u201d已成功新建或同步。","BgmdMainSubLog_4","epm-eb-formplugin"),new String[]{modelEntity.getSubModelName()});				break;
			case "save_two":
				bizmodelAll(modelEntity, level, number, name, admin, orCreate);
				this.resetSubModelCreateTime();
				this.writeLog(null, "sync",
						new MultiLangEnumBridge("请新建或同步子体系。", "BgmdMainSubLog_3", "epm-eb-formplugin"),
						new MultiLangEnumBridge("子体系\u201c%1$s\u201d已成功新建或同步。","BgmdMainSubLog_4","epm-eb-formplugin"),new String[]{modelEntity.getSubModelName()});				break;
			case "save_three":
				partModel(modelEntity, level, number, name, admin, orCreate);
				this.resetSubModelCreateTime();
				this.writeLog(null, "sync",
						new MultiLangEnumBridge("请新建或同步子体系。", "BgmdMainSubLog_3", "epm-eb-formplugin"),
						new MultiLangEnumBridge("子体系\u201c%1$s\u201d已成功新建或同步。","BgmdMainSubLog_4","epm-eb-formplugin"),new String[]{modelEntity.getSubModelName()});				break;
			case "btn_up":
				upPage();
				this.getPageCache().put("breakInfo",null);
				break;
			case "save_data":
				saveData(modelEntity, false, true);
				this.getView().close();
				break;
			case "breakCheck":
				reFillBreakLevelMemberTree(modelEntity, false);
				break;
			case "templateRelationCallBackId":
				selectTemplateRelationData(true);
				break;
			default:
				break;
			}
		} else {
			if ("save_data".equals(confirmId)) {
				if(MessageBoxResult.No == result){
					this.getView().close();
				}
			}else if("showMessageConfirmCallBackId".equals(confirmId)){
				this.getView().close();
			}
			if ("breakCheck".equals(confirmId) && result == MessageBoxResult.No) {
				reFillBreakLevelMemberTree(modelEntity, true);
			}
		}

	}

	/**
	 * 重置子模型创建时间，使其保持不变
	 */
	private void resetSubModelCreateTime() {
		String createtime = this.getPageCache().get("createtime");
		// This only applies when syncing an existing sub model with a cached creation time. It
		// writes that time back after the save so the record keeps its original creation time. An
		// unparseable cached value leaves the record untouched.
		if (this.isSync() && StringUtils.isNotEmpty(createtime)) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getSubModelId(), "epm_model");
			if (dynamicObject != null) {
				Date date = DateTimeUtils.parseToDate(createtime);
				if (date != null) {
					dynamicObject.set("createtime", date);
					SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
				}
			}
		}
	}

	/**
	 * 选择有效数据
	 */
	private void selectTemplateRelationData(boolean selectRelation) {

		String pageId = this.getPageCache().get("pageId");
		IFormView parameterView = this.getView().getViewNoPlugin(pageId);
		if(parameterView == null){
			return;
		}

		String formId = parameterView.getFormShowParameter().getFormId();
		MainSubModelCacheHelper mainSubModelCacheHelper = new MainSubModelCacheHelper(this.getPageCache(),formId);
		Set<Long> defaultSelectIds = mainSubModelCacheHelper.getDefaultSelectIds();
		if(CollectionUtils.isEmpty(defaultSelectIds)) return;

		Set<Long> cacheUserSelectIds = mainSubModelCacheHelper.getCacheUserSelectIds();
		Map<Long, Integer> billListIdAndIndexMap = mainSubModelCacheHelper.getBillListIdAndIndexMap();

		BillList billList = (BillList) parameterView.getControl("billlistap");
		if(billList==null) return;
		if (MainSubModelEnum.Examine.getMemberTreemodel().equals(formId)
				|| MainSubModelEnum.Bizrule.getMemberTreemodel().equals(formId)) {
			List<Integer> defaultSelectIndexList = new ArrayList<>(16);

			Set<Long> toSelectedIds = new HashSet<>(16);
			toSelectedIds.addAll(defaultSelectIds);
			if(CollectionUtils.isNotEmpty(cacheUserSelectIds)){
				toSelectedIds.addAll(cacheUserSelectIds);
			}
			// Without the relation, default ids are removed from the union, which leaves only the
			// user's own extra picks. For example, defaults {1,2} and user {2,3} give {3}.
			if(!selectRelation) {
				toSelectedIds.removeIf(defaultSelectIds::contains);
			}


			for (Long defaultSelectId : toSelectedIds) {
				// Ids with no row in the current list page are skipped.
				Integer i = billListIdAndIndexMap.get(defaultSelectId);
				if (i != null) {
					defaultSelectIndexList.add(i);
				}
			}
			//清空后重新设置选中行
			if (CollectionUtils.isNotEmpty(defaultSelectIndexList)) {
				int[] ints = defaultSelectIndexList.stream().mapToInt(t -> t).toArray();
				// The existing selection is always cleared first, so rows not in the target set
				// end up deselected.
				billList.clearSelection();
				billList.selectRows(ints);
			}else{
				billList.clearSelection();
			}
			// This pushes the selection change to the other page, which is addressed by its cached
			// page id.
			this.getView().sendFormAction(parameterView);

			//缓存用户选中的
			mainSubModelCacheHelper.cacheUserSelectIds(toSelectedIds);
		}
	}

}
