/*
 * Drives the model (体系) selector of the budget home page. On creation it picks a model the user
 * may access, preferring the user's last choice, stores its id in the form's KEY_MODEL_ID custom
 * parameter and sets the model field before the parent detail-view plugin builds the page. The
 * field's F7 list is filtered through PluginUtils, and changing the field saves the choice and
 * reruns the parent's setup. Clicks reach the parent only when a model is set, and this check
 * applies only when the current application is budget management (BGMD).
 */
package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.DimensionView.ViewMemberUpgradeService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

public class BGMDHomePlugin extends ModelDetailsViewEditPlugin implements BeforeF7SelectListener {

	/**
	 * Key of the model basedata field, also passed when reading and saving the user's last choice.
	 */
	private static final String MODEL_KEY = "model";

	@Override
	public void afterCreateNewData(EventObject e) {

		// 自动升级维度存在维度视图更新
		ViewMemberUpgradeService.viewMemberUpgradeByAuto(getView());
		// initBgmdHome sets KEY_MODEL_ID and the model field before the parent's
		// afterCreateNewData runs.
		initBgmdHome();
		super.afterCreateNewData(e);
		// 重置父级页面ID
		resetAppPageId();

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the model field gets this plugin as F7 listener, and beforeF7Select checks the
		// property name again.
		BasedataEdit dataEdit = this.getControl(MODEL_KEY);
		if (dataEdit != null) {
			dataEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		if (isBgmd()) {
			// The template button only needs a model value; every other button also needs the page
			// cache entry KEY_MODEL_ID not to be "0", a store separate from the custom parameter
			// written in this class.
			if ("template".equals(source.getKey())) {
				Object obj = this.getModel().getValue(MODEL_KEY);
				if (obj == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择体系", "BGMDHomePlugin_0", "epm-eb-formplugin", new Object[0]));
					return;
				} else {
					super.click(evt);
				}
			} else {
				Object obj = this.getModel().getValue(MODEL_KEY);
				if (obj == null || "0".equals(this.getPageCache().get("KEY_MODEL_ID"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择体系", "BGMDHomePlugin_0", "epm-eb-formplugin", new Object[0]));
					return;
				} else {
					super.click(evt);
				}
			}
		} else {
			super.click(evt);
		}
	}

	private void initBgmdHome() {
		// flexpanelap122 is hidden for every application type, before the BGMD check.
		getView().setVisible(false, "flexpanelap122");
		//获取modelId
		long modelId = getModelIdFromCustomParam();
		// 当前应用是否预算管理
		boolean isBgmd = isBgmd();
		// Outside budget management nothing below runs and KEY_MODEL_ID keeps whatever value the
		// caller passed.
		if (isBgmd) {
			// 获取用户所有有权限的体系ID
			Set<Long> userPerModelSet = userPerModelSet();
			if (userPerModelSet.isEmpty()) {
				// 预算管理，这里不初始化了，隐藏所有内容，提示请新建
				getView().showTipNotification(
						ResManager.loadKDString("请新建体系。", "BGMDHomePlugin_1", "epm-eb-formplugin", new Object[0]));
				// Storing 0 marks the page as having no model, which getModelIdFromCustomParam
				// also returns for a missing value.
				setCustomModelParamValue(0L);
				getView().setVisible(false, "ldsum", "labeld", "dsum", "labelap42", "msum", "labelap421");
			} else {

				getView().setVisible(false, "imaged111", "labeld111", "imaged11", "labeld11");
				// 获取用户最近一次设置的体系
				DynamicObject historyModel = userHistoryModel();
				if(historyModel != null) {
					// 之前选择过体系
					modelId = historyModel.getLong("id");
					// Example: if the saved model is 101 but the permitted set is {205, 330}, the
					// first id the set's iterator yields replaces 101 and its record is loaded
					// instead; which one comes first depends on the set's iteration order.
					if(!userPerModelSet.contains(modelId)) {
						// 如果没有权限了，就随便拿一个模型
						modelId = userPerModelSet.iterator().next();
						historyModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "id,number,shownumber,name");
					}
					this.setCustomModelParamValue(modelId);
					// 体系ID 设置到模型里
					this.getModel().setValue(MODEL_KEY, historyModel);
					// 显示体系名称
					Label label=this.getControl("model_name");
					if(label!=null){
						label.setText(historyModel.getString("name"));
					}
				} else {
					// 没有可用的体系
					if(modelId==0L) {
						this.setCustomModelParamValue(0L);
						getView().setVisible(false,"ldsum");
						getView().setVisible(false,"labeld");
						getView().showTipNotification(
								ResManager.loadKDString("请选择体系", "BGMDHomePlugin_0", "epm-eb-formplugin", new Object[0]));
					}
				}
			}
		}
	}
	
	/**
	 * 是否预算管理
	 */
	private boolean isBgmd() {
		ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(this.getView());
		return ApplicationTypeEnum.BGMD == applicationTypeEnum;
	}

	@Override
	public void beforeF7Select(final BeforeF7SelectEvent event) {
		String key = event.getProperty().getName();
		if (MODEL_KEY.equals(key)) {
			PluginUtils.setModelFilter(event, getView());
		}
	}

	private DynamicObject userHistoryModel() {
		// Returns null when the saved id fails IDUtils.isNotNull, so callers must handle a missing
		// history.
		Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL_KEY, false);
		if(IDUtils.isNotNull(modelId)) {
			return BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "id,number,shownumber,name");
		}
		return null;
	}

	private void setCustomModelParamValue(long modelId) {
		this.getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", modelId);
	}

	private long getModelIdFromCustomParam() {
		// A missing parameter counts as 0; the cast holds for values written by
		// setCustomModelParamValue, which stores a long.
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		return modelId == null? 0L : modelId;
	}


	/**
	 * 重置父级页面缓存key
	 */
	private void resetAppPageId() {
		// Without a parent view any earlier appPageId stays in the page cache.
		if(this.getView().getParentView() != null) {
			this.getPageCache().put("appPageId",this.getView().getParentView().getPageId());
		}
	}

	/**
	 * Union of three sources: models the user has function permission for on this form and
	 * application, models limited to the user by member permission, and models granted through the
	 * user's roles. The set returned by getEffectiveByPermModel receives the other two.
	 */
	private Set<Long> userPerModelSet() {
		ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
		// 用户有权限的体系
		Set<Long> userPerModelSet = FunPermissionHelper.getEffectiveByPermModel(this.getView().getEntityId(),
				application);
		// 成员权限中限定给当前用户的体系
		Set<Long> manageModelids = MemberPermHelper.getLimitedModelListByUser();
		// 取出当前用户的所有模型授权(角色)
		Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model",
				application);
		userPerModelSet.addAll(manageModelids);
		userPerModelSet.addAll(perRoleids);
		return userPerModelSet;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Clearing the field (null value) saves nothing and does not rebuild the page.
		if(key.equals("model")){
			Object obj = this.getModel().getValue(MODEL_KEY);
			if(obj != null){
				Long modelId = ((DynamicObject)obj).getLong("id");
				// 记录后台保存上一次更换的体系
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
				this.getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", modelId);
				// 重置父级页面ID
				resetAppPageId();
				// Reruns only the parent's page setup with the new id already in KEY_MODEL_ID,
				// skipping the upgrade and model selection done in this class's
				// afterCreateNewData.
				super.afterCreateNewData(null);
			}
		}
	}

}
