/*
 * Decides which buttons and panels an approval bill form shows once its data is bound, using flags
 * from the page cache, the bill status, the "onlyView" show parameter and two model parameters.
 * getModelId supplies the model id for the parameter lookups, taken from the page cache or from
 * the bill's modelid field.
 */
package kd.epm.eb.formplugin.workflow;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

public class ApproveBillExtraPlugin extends AbstractBasePlugIn {

	private static final Log log = LogFactory.getLog(ApproveBillExtraPlugin.class);

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 状态
		String billstatus = String.valueOf(this.getModel().getValue("billstatus"));
		String isShowList = this.getPageCache().get("isShowList");
		// An empty "isShowList" hides the whole flexpanelap panel; otherwise the list buttons are
		// shown, submit and cancel are hidden, and submit comes back only for a rejected bill.
		if (StringUtils.isEmpty(isShowList)) {
			log.info("ApproveBillExtraPlugin_afterBindData: isShowList--" + isShowList);
			getView().setVisible(Boolean.FALSE, "flexpanelap");
		} else {
			// 底部审批历史栏之于流程按钮控制
			List<String> visibleKeys = Arrays.asList("toolbarap", "btn_open", "btn_export", "viewflowchart",
					"btn_circulation", "btn_refresh");
			getView().setVisible(Boolean.TRUE, visibleKeys.toArray(new String[5]));
			getView().setVisible(Boolean.FALSE, "btn_submit", "btn_cancel");
			// 如果已驳回， 则可以重新开始办理
			if (ApproveBillStatus.REJECT.getNumber().equals(billstatus)){
				getView().setVisible(Boolean.TRUE, "btn_submit");
			}
		}
		String isNeedShrink = this.getPageCache().get("isNeedShrink");
		// An empty "isNeedShrink" cache value hides the approve button.
		if (StringUtils.isEmpty(isNeedShrink)) {
			log.info("ApproveBillExtraPlugin_afterBindData: isNeedShrink--" + isNeedShrink);
			this.getView().setVisible(Boolean.FALSE, "btn_approve");
		}
		// 没有关闭流程扩展，不能关闭
		if (!ApproveUtils.getInstance().isExtClassExist()) {
			getView().setVisible(Boolean.FALSE, "btn_close");
		}
		// 驳回按钮
		boolean rejectOpinion = ParamQueryServiceHelper.getBoolean(getModelId(),
				ParamEnum.BG007);
		boolean rejectOnReport = ParamQueryServiceHelper.getBoolean(getModelId(),
				ParamEnum.BG034);

		// An "onlyView" value of "true" marks the form as opened for viewing only, which blocks
		// every reject action below.
		boolean fromHasDealPageBool = false;
		Object fromHasDealPage = getView().getFormShowParameter().getCustomParam("onlyView");
		if (fromHasDealPage != null) {
			fromHasDealPageBool = "true".equals(fromHasDealPage.toString());
		}
		// Example: status "B", BG007 false and BG034 true give a visible but disabled btn_reject
		// and a visible btn_rejectonreport; BG007 true on its own gives an enabled btn_reject.
		boolean isSubmit = ("B".equals(billstatus) && !fromHasDealPageBool);
		getView().setVisible(isSubmit && (rejectOpinion || rejectOnReport), "btn_reject");
		getView().setEnable(isSubmit && rejectOpinion, "btn_reject");
		getView().setVisible(isSubmit && rejectOnReport, "btn_rejectonreport");
		log.info("ApproveBillEditPlugin_rejectOnReport: " + rejectOnReport + " rejectOpinion: " + rejectOpinion + " fromHasDealPage: " + fromHasDealPageBool);
		log.info("ApproveBillEditPlugin_fromAuditPage_reject: "
				+ ("B".equals(billstatus) && !fromHasDealPageBool && (rejectOnReport || rejectOpinion)));
		log.info("ApproveBillEditPlugin_model: " + getModelId());
	}

	public Long getModelId() {
		// The cached id takes precedence; without it the modelid field must hold a model object,
		// and a non-numeric cached string makes Long.valueOf throw NumberFormatException.
		String modelId = this.getPageCache().get("modelid");
		if (modelId == null) {
			DynamicObject dyo = (DynamicObject) getModel().getValue("modelid");
			return dyo.getLong("id");
		}
		return Long.valueOf(modelId);
	}
}
