/*
 * Transfers the creator right of a model (体系) from its current creator to another user. The caller
 * passes custom params: "creater" as a Base64-serialized DynamicObject for the label and confirm
 * text, "ids" as a Base64-serialized Set<Long> that limits which users the taruser F7 may offer,
 * "modelName" for messages, and "modelId". Clicking "sure" checks that a target is chosen and
 * shows a confirm box. On Yes, confirmCallBack rewrites the epm_modelperm record and its entry
 * rows, hands the new creator id back to the parent, logs the change and closes the view.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ManageTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 体系创建者权限转交插件
 *
 */

public class CreaterTransUserSelectPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String TARUSER = "taruser";

	private static final String BTN_SURE = "sure";

	private static final Log log = LogFactory.getLog(CreaterTransUserSelectPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addF7SelectListener(this, TARUSER);
		addClickListeners(BTN_SURE);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// With no "creater" param the label keeps its designed text.
		Label labelap = this.getControl("labelap");
		String createrStr = (String) this.getView().getFormShowParameter().getCustomParam("creater");
		if (StringUtils.isNotEmpty(createrStr)) {
			DynamicObject creater = (DynamicObject) SerializationUtils
					.deSerializeFromBase64(createrStr);
			String userName = creater.getString("name");
			labelap.setText(ResManager.loadResFormat("%1为体系创建人 ,将该体系创建人权限转移至:", "CreaterTransUserSelectPlugin_6",
					"epm-eb-formplugin", userName));
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		if (TARUSER.equals(name)) {
			// The "ids" param must be present and deserialize to a Set<Long>, because it becomes
			// the "in" filter that restricts the F7 list to those user ids.
			String idsStr = (String) this.getView().getFormShowParameter().getCustomParam("ids");
			Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(idsStr);	
			QFilter qf = new QFilter("id", "in", ids);
			ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			param.getListFilterParameter().setFilter(qf);
			// Asks the user list to include all subordinates, so the id filter is not narrowed
			// further by the list's own grouping.
			param.setCustomParam("isIncludeAllSub",Boolean.TRUE);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (key.equals(BTN_SURE)) {
			String createrStr = (String) this.getView().getFormShowParameter().getCustomParam("creater");
			// Stays empty when no "creater" param is passed, so the confirm text still renders,
			// just without the old creator's name.
			String userName = "";
			if (StringUtils.isNotEmpty(createrStr)) {
				DynamicObject creater = (DynamicObject) SerializationUtils
						.deSerializeFromBase64(createrStr);
				userName = creater.getString("name");
			}
			
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(TARUSER);
			
			// With no target chosen the confirm box never opens, so confirmCallBack can assume
			// taruser is set.
			if (dynamicObject == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择要转移权限的目标用户。", "CreaterTransUserSelectPlugin_7", "epm-eb-formplugin", new Object[0]));
				return;
			}
			String tarName = dynamicObject.getString("name");
			this.getView().showConfirm(
					ResManager.loadResFormat("是否将体系:%1 的创建人权限由：%2 转交给：%3？", "CreaterTransUserSelectPlugin_0",
							"epm-eb-formplugin", this.getView().getFormShowParameter().getCustomParam("modelName"),
							userName, tarName),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener("transfer", this));

		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

		String callBackId = messageBoxClosedEvent.getCallBackId();
		// The callback id "transfer" set in click is checked together with Yes, so No or any other
		// confirm box does nothing.
		if ("transfer".equals(callBackId)
				&& MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			DynamicObject users = (DynamicObject) this.getModel().getValue(TARUSER);
			// Loads the existing epm_modelperm record and changes only the creator and the
			// modifier stamp, so the update keeps its other fields and entry rows.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getModelId(), "epm_modelperm");
			// Writes the id again from getModelId, so the saved record is keyed by the modelId
			// param.
			dynamicObject.set("id", this.getModelId());
			dynamicObject.set("creator", users.getLong("id"));
			dynamicObject.set("modifier", UserUtils.getUserId());
			dynamicObject.set("modifytime", TimeServiceHelper.now());
			SaveServiceHelper.update(dynamicObject);
			getView().returnDataToParent(users.getLong("id"));
			// One statement rewrites every entry row of the model. The row whose fusers equals the
			// target becomes CREATER and all the other rows, including the previous creator's,
			// become MANAGER. For example, with target 42, rows for users 7 and 42 end up as
			// MANAGER and CREATER.
			String sqlStr = "update t_eb_modelpermentry set fmanagetype  = case " +
					" when fusers = ?" +
					" then ? else ? end where fid  =  ?";
			try {
				DB.update(DBRoute.of("epm"),sqlStr , new Object[]{
						users.getLong("id"),ManageTypeEnum.CREATER.getType(),ManageTypeEnum.MANAGER.getType(),this.getModelId() });
			}catch (Exception e){
				log.error(e);
				throw new KDBizException(e.getMessage());
			}
			String tarName = users.getString("name");
			writeLog(null, "save",new MultiLangEnumBridge("修改保存","CreaterTransUserSelectPlugin_1","epm-eb-formplugin"), new MultiLangEnumBridge("体系：%1$s ,体系创建人转交至：%2$s 成功", "CreaterTransUserSelectPlugin_2", "epm-eb-formplugin"),
					new String[] { (String) this.getView().getFormShowParameter().getCustomParam("modelName"), tarName });
			getView().close();
		}
	}

	@Override
	public Long getModelId() {
		// The modelId param is a string, and an empty or missing value gives 0L instead of a parse
		// error.
		String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
		if (StringUtils.isNotEmpty(modelId)) {
			return Long.valueOf(modelId);
		}
		return 0L;
	}
}
