package kd.epm.eb.formplugin.template.templateview;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport,
		BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

	/**
	 * 显示区域设置页面
	 */
	@SuppressWarnings("deprecation")
	private void showAreaSettingForm(IMultiAreaSetting areaSetting) {
		ITemplateModel templateModel = getTemplateModel();
		// A template with no row or column dimension layout cannot define a data area. The form is
		// not opened, and the user is asked to set the dimension layout first.
		if (templateModel == null || templateModel.getRowcolDims() == null
				|| templateModel.getRowcolDims().isEmpty()) {
			getView().showErrorNotification(ResManager.loadKDString("请设置维度布局。", "FixTemplateProcess_37",
					"epm-eb-formplugin", new Object[] {}));

			return;
		}

		String area = null;
		String startposition = null;
		if (areaSetting != null) {
			area = areaSetting.getAreaRange();
			// The stored start position is converted against the area range before being written
			// back as an Excel-style cell address. This branch assumes the helper returns a
			// non-null Point and will throw otherwise.
			Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area, areaSetting.getStartPosition());
			startposition = ExcelUtils.xy2Pos(startPoint.x, startPoint.y);
		} else {
			// Short-circuit order matters: getRect() runs only when a selector exists, and its
			// result is assigned to area in the same test. A missing selector or an empty
			// selection falls back to the single cell "A1:A1", so area is never empty below this
			// point.
			if (getSpreadSelector() == null || StringUtils.isEmpty(area = getSpreadSelector().getRect())) {
				area = "A1:A1";
			}
			// After the fallback above, area always holds text, so this check always passes. The
			// start position becomes the top-left cell of the range, for example "B3" from
			// "B3:D7".
			if (StringUtils.isNotEmpty(area)) {
				startposition = area.split(":")[0];
			}
		}

		/* 新开一个窗口 */
		final CloseCallBack closeCallBack = new CloseCallBack(this, "eb_fixtemplateareasetting");
		final FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_fixtemplateareasetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		// Deriving the page id from the parent page id plus the form id gives each template page
		// one fixed child page for area setting. Opening it again therefore targets the same page
		// id instead of creating a new one.
		formShowParameter.setPageId(getView().getPageId() + "eb_fixtemplateareasetting");
		formShowParameter.setCustomParam("area", area);
		formShowParameter.setCustomParam("startposition", startposition);
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.setCaption(ResManager.loadKDString("数据区域设置", "FixTemplateProcess_38",
				"epm-eb-formplugin", new Object[] {}));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		// The page cache is checked first because it holds the latest edits. The value passed in
		// when this page was opened is only used when nothing has been cached.
		String templateInfoStr = getPageCache().get("bgtemplate_info");
		if (templateInfoStr == null) {
			templateInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
		}
		formShowParameter.setCustomParam("bgtemplate_info", templateInfoStr);

		// Same cache-first order as the template info above. If neither source has a value, null
		// is passed on to the child form.
		String templateModelStr = getPageCache().get("TemplateModel");
		if (templateModelStr == null) {
			templateModelStr = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
		}
		formShowParameter.setCustomParam("TemplateModel", templateModelStr);
		getView().showForm(formShowParameter);
	}

	/**
	 * 预览
	 */
	public void showPreviewForm(Object param) {
		final FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCaption(ResManager.loadResFormat("预览固定模板-%1", "FixTemplateProcess_30", "epm-eb-formplugin",
				getTemplateModel().getTemplateBaseInfo().getName()));
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("templateid", String.valueOf(getTemplateModel().getTemplateBaseInfo().getId()));
		formShowParameter.setCustomParam("bgtemplate_info",
				this.getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
		
		// 页面有数据更改，不保存前端数据
		if (isDataChanged()) {
			formShowParameter.setCustomParam("saveSpreadJson", "false");
		}
		
		if (StringUtils.isNotEmpty(getPageCache().get("resetOutLineInfo"))) {
			formShowParameter.setCustomParam("resetOutLineInfo", getPageCache().get("resetOutLineInfo"));
		}

		if (getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
		} else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}

		// 把spread从前端拿过来
		if (getTemplateModel() != null && param instanceof Map) {
			String spreadserial = ((Map<?, ?>) param).get("data") + "";
			formShowParameter.setCustomParam("spreadserial", spreadserial);
		}
		formShowParameter.setFormId("eb_fixtemplatepreview");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(formShowParameter);
	}

	/**
	 * 显示维度设置页面
	 */
	@SuppressWarnings("deprecation")
	private void showDimSettingForm() {
		/* 新开一个窗口 */
		final CloseCallBack closeCallBack = new CloseCallBack(this, "eb_fixtemplatedimsetting");
		final FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_fixtemplatedimsetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("维度设置", "FixTemplateProcess_39",
				"epm-eb-formplugin", new Object[] {}));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		// 设置模板对象
		if (getPageCache().get("bgtemplate_info") != null) {
			formShowParameter.setCustomParam("bgtemplate_info", getPageCache().get("bgtemplate_info"));
		} else {
			formShowParameter.setCustomParam("bgtemplate_info",
					this.getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
		}

		if (getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
		} else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}

		getView().showForm(formShowParameter);
	}

	/**
	 * 显示维度成员批量设置页面
	 */
	private void showBatchDimemSettingForm() {
		String area = null;
		if (getSpreadSelector() == null || StringUtils.isEmpty(area = getSpreadSelector().getRect())) {
			area = "A1:A1";
		}
		// The current selection, or the A1:A1 fallback, must match an area already defined in the
		// template model. Otherwise the user gets a tip and no form opens.
		IMultiAreaSetting currentArea = getTemplateModel().getAreaRangeByArea(area);
		if (currentArea == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31",
					"epm-eb-formplugin", new Object[] {}));
			return;
		}
		// The cached value has the form range-rowDimCount-colDimCount, for example "A1:C5-2-1".
		// Whatever reads "current_area" has to split on "-" and expect the range first.
		getPageCache().put("current_area",
				currentArea.getAreaRange() + "-" + currentArea.getRowdims().size() + "-" + currentArea.getColdims().size());
		/* 新开一个窗口 */
		final CloseCallBack closeCallBack = new CloseCallBack(this, "eb_batchdimemsetting");
		final FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_batchdimemsetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.setPageId(getView().getPageId() + "eb_batchdimemsetting");
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.setCaption(ResManager.loadKDString("维度成员批量设置", "FixTemplateProcess_40",
				"epm-eb-formplugin", new Object[] {}));
		formShowParameter.setCustomParam("currentRange", currentArea.getAreaRange()); // 当前维度范围
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		// 设置模板对象
		formShowParameter.setCustomParam("bgtemplate_info",
				this.getView().getFormShowParameter().getCustomParam("bgtemplate_info"));

		if (getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
		} else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}

		getView().showForm(formShowParameter);
	}

	/**
	 * 显示基准年份变量设置页面
	 */
	private void showYearVarSettingForm() {
		final FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_setbaseyear");
		formShowParameter.setParentPageId(getView().getPageId());

		// Here the template info is serialized straight from the current model instead of being
		// read from the page cache or the show parameters.
		formShowParameter.setCustomParam("bgtemplate_info",
				ObjectSerialUtil.toByteSerialized(this.getTemplateModel().getTemplateBaseInfo()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));

		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		// The close callback key differs from the form id, so close handling must match on
		// "callBacksetBaseYear".
		final CloseCallBack closeCallBack = new CloseCallBack(this, "callBacksetBaseYear");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	/**
	 * 显示浮动区域页面
	 */
	private void showFloatSettingForm() {
		String area = null;
		if (getSpreadSelector() == null || StringUtils.isEmpty(area = getSpreadSelector().getRect())) {
			area = "A1:A1";
		}
		// Float settings need an existing area that matches the selection, which falls back to
		// A1:A1 when nothing is selected. The area's own range is sent on, not the raw selection.
		IMultiAreaSetting currentArea = getTemplateModel().getAreaRangeByArea(area);

		if (currentArea == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31",
					"epm-eb-formplugin", new Object[] {}));
			return;
		}
		final FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_floatsetting");
		// As with the other floating forms, the page id is derived from the parent page id plus
		// the form id, giving one fixed child page per template page.
		formShowParameter.setPageId(getView().getPageId() + "eb_floatsetting");
		formShowParameter.setParentPageId(getView().getPageId());

		formShowParameter.setCustomParam("bgtemplate_info",
				ObjectSerialUtil.toByteSerialized(this.getTemplateModel().getTemplateBaseInfo()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		if (getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
		} else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		formShowParameter.setCustomParam("area", currentArea.getAreaRange()); // 当前维度范围

		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		final CloseCallBack closeCallBack = new CloseCallBack(this, "eb_floatsetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

}
