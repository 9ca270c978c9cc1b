/*
 * Builds an overview page for one planning model: the model's number, name and start year, plus
 * counts of dimensions, members and templates. Clicking its labels and panels opens the related
 * management pages. afterCreateNewData caches the model id and a parent page id in the page cache
 * and builds the model filter, then calls setEbData to fill every label. click checks that the
 * model still exists, picks a target form by the report type and model kind, checks menu
 * permission and opens the page through showListView. The model edit form reports back through
 * closedCallBack to refresh the name label.
 */
package kd.epm.eb.formplugin.model;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.utils.OpenMenuPageUtil;
import kd.epm.eb.formplugin.utils.PageParamModel;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 模型指标概览
 */
public class BgmdModelIndexPlugin extends AbstractFormPlugin {
	
	// 过滤条件
	private QFilter mfilter = null;
	// 非基础数量过滤条件
	private static final List<String> filter = Arrays.asList(SysDimensionEnum.DataType.getNumber(),
			SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.Process.getNumber());

	public void initialize() {
		super.initialize();
		// Every key registered here reaches click; a key handled by no case there does nothing.
		addClickListeners(new String[] { "model", "dimension", "template", "flexpanelap6", "taskconfig","flexpanelap61", "taskconfig1" });
		addClickListeners(new String[] { "dsum", "msum", "ldsum", "tsize", "bsize", "labelc21", "labelc11", "tcsize",
				"confsize" , "labelc211", "labelc111","tcsize1","confsize1","confsize11"});
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
		if (map == null)
			return;
		// The model id is required here; it is kept in the page cache as text because getModelId,
		// showListView and the existence check read it from there on later requests.
		String modelid = map.get("KEY_MODEL_ID").toString();
		Long _modelId = Long.valueOf(modelid);
		getPageCache().put("KEY_MODEL_ID", modelid);
		// mfilter must be built before setEbData, because the template and dimension counts query
		// with it.
		mfilter = new QFilter("model", "=", _modelId);
		setEbData(_modelId);
		// Pages opened from this overview attach to the parent view's page unless a mainPageId
		// parameter overrides it.
		String parentPage= this.getView().getParentView().getPageId();
		String mainPageId=(String) map.get("mainPageId");
		if(StringUtils.isNotEmpty(mainPageId)){
			parentPage=mainPageId;
		}
		getPageCache().put("appPageId", parentPage);
		if(ModelUtil.isBGModel(_modelId)) {
        	getView().setVisible(false, "taskconfig");
        }
	}

	private DynamicObject queryModelData(Long modelid) {
		String selectFields = "id,number,name,presetyear,startfy,modifier.name,modifytime,beginperiodtext,shownumber,isspptproject,enable";
		QFilter fmodelid = new QFilter("id", "=", modelid);
		QFilter[] filters = { fmodelid };
		return QueryServiceHelper.queryOne("epm_model", selectFields, filters);
	}

	private DynamicObjectCollection queryDimensionData(QFilter mfilter) {
		String selectFields = "id,name,number,issysdimension,membermodel,membertable";
		DynamicObjectCollection doc = QueryServiceHelper.query("epm_dimension", selectFields, mfilter.toArray());
		// An empty result comes back as null so setDimensionData skips the counting and leaves the
		// labels as they are.
		if (doc.size() > 0)
			return doc;
		return null;
	}

	public void click(EventObject evt) {
		super.click(evt);
		// Continues only while an epm_model record with the cached id exists; otherwise it shows a
		// tip and opens nothing.
		if (!isModelHasDelete()) {
			getView().showTipNotification(ResManager.loadKDString("体系不存在。", "BgmdModelIndexPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		String key = ((Control)evt.getSource()).getKey();
		switch (key) {
		case "dimension":
		case "dsum":
		case "msum":
		case "ldsum":
			String formId;
			final FormShowParameter parm = new FormShowParameter();
			parm.setCaption(ResManager.loadKDString("维度管理","BgmdModelIndexPlugin_1", "epm-eb-formplugin", new Object[0]));
			if (isEb())
				formId = "eb_dimensionmanagerlist";
			else {
				formId = "epm_dimensionmanager";
				// Outside the report type checked by isEb, new-style models get their own
				// dimension management form.
				if (NewEbAppUtil.isNewEbModel(this.getModelId())) {
					// 新表样式的维度管理界面
					formId = "epm_dimensionmanager_nbg";
				}
			}
			// 如果无权限,中止，不往下走，安全考虑
			checkViewPerm(formId);
			showListView(formId, parm, null);
			break;

		case "tcsize":
		case "confsize":
			// For that report type these keys do nothing.
			if (isEb()) {
			} else {
				// 任务导航
				checkViewPerm("eb_taskhome");
				showListView("eb_taskhome", new FormShowParameter(), "eb_tasklist");
			}
			break;

		case "taskconfig":
			if (isEb()) {
			} else {
				// 任务导航
				checkViewPerm("eb_taskhome");
				showListView("eb_taskhome", new FormShowParameter(), "eb_tasklist");
			}
			break;
		case "template":
		case "tsize":
		case "bsize":
			showTemplateList();
			break;

		case "flexpanelap6":
		case "labelc21":
		case "labelc11":
			// Neither branch opens a page for these keys.
			if (isEb())
				return;
			break;

		case "model":
			showBaseView(ShowType.Modal, "epm_model", getPageCache().get("KEY_MODEL_ID"));
			break;

		}
	}

	private void showBizRuleList() {
		String formId = isEb() ? "eb_bizrulelist" : "eb_bizrulegrouplist2";
		String billFormId = isEb() ? "eb_bizruleentity" : "eb_bizrulegrouplist2";
		showListView(formId, new ListShowParameter(), billFormId);
	}

	private void showTemplateList() {
		final String formId = isEb() ? "eb_templatelist_bg" : "eb_templatelist";
		final String billFormId = isEb() ? "eb_templateentity_bg" : "eb_templateentity";
		String tmplFormId=formId;
		if(isNewEbForm()) {
			tmplFormId="eb_templatelist_nbg";
		}
		//如果无权限,中止，不往下走，安全考虑
		checkViewPerm(tmplFormId);
		showListView(tmplFormId, new ListShowParameter(), billFormId);
	}

	private boolean isModelHasDelete() {
		// True when the model record exists, so click proceeds only for a model that is still
		// there.
		return QueryServiceHelper.exists("epm_model", getPageCache().get("KEY_MODEL_ID"));
	}

	private void setEbData(Long modelId) {
		// Fills the model header first, then the template count, then hides the rule, task and
		// user groups, and finally counts dimensions and members.
		this.setEbModelData(modelId);
		this.setTemplateData();
		this.setEbComputeRule();
		this.setEbTaskInfo();
		this.setEbTaskState();
		this.setEbUserInfo();
		this.setDimensionData();
	}

	private void setEbComputeRule() {
		// These label groups are hidden on every load; the later setters only hide controls too.
		setVisible(false, "labelc21", "labelc22", "labelc11", "labelc12");
	}

	private void setEbTaskInfo() {
		setVisible(false, "labeltc", "tcsize", "confsize", "labelconf");
	}

	private void setEbTaskState() {
		setVisible(false, "tcsize1", "labeltc3", "confsize1", "labelconf1","confsize11","labelconf11");
	}

	private void setEbUserInfo() {
		setVisible(false, "labelc211", "labelc221", "labelc111", "labelc121");
	}

	private void setLableText(String pname, String text) {
		Label countLabel = (Label) this.getControl(pname);
		countLabel.setText(text);
	}

	private void setEbModelData(Long modelId) {
		DynamicObject modelData = queryModelData(modelId);
		if (modelData == null) {
			return;
		}
		IDataModel model = this.getModel();
		model.setValue("isspptproject", modelData.get("isspptproject"));
		model.setValue("enable", modelData.get("enable"));
		setLableText("mnumber", modelData.getString("shownumber") + " " + modelData.getString("name"));
		setLableText("startfy", ResManager.loadResFormat("%1年", "BgmdModelIndexPlugin_2", "epm-eb-formplugin",(modelData.getInt("startfy") + 1997 - 1)));
	}

	private void setDimensionData() {
		DynamicObjectCollection doc = queryDimensionData(mfilter);
		if (doc == null) {
			return;
		}
		int dsum = 0;
		int ldsum = 0;
		int msum = 0;
		QFilter[] filters = null;
		// Example: with 10 dimensions, 7 of them system and 2 of them in the
		// DataType/Scenario/Process list, dsum is 7 and ldsum is 8.
		for (DynamicObject d : doc) {
			if (Boolean.parseBoolean(d.getString("issysdimension"))) {
				dsum++;
			}
			if (!filter.contains(d.getString("number")))
				ldsum++;
			// Members of the entity member tree are counted without exchange-rate members.
			if ("epm_entitymembertree".equals(d.getString("membermodel"))) {
				QFilter filter = new QFilter("isexchangerate", "=", false);
				filters = new QFilter[] { mfilter, filter };
			} else {
				filters = new QFilter[] { mfilter };
			}
			// User-defined dimensions share one member table, so this filter replaces the previous
			// one and limits the count to this dimension.
			if (DataModelTransEnum.userdefine.getFormID().equalsIgnoreCase(d.getString("membermodel"))) {
				filters = new QFilter[] { new QFilter("dimension", "=", d.getLong("id")), mfilter };
			}
			// msum adds the row count of each dimension's member entity under its filter.
			msum += querySizeFromModel(d.getString("membermodel"), filters);
		}
		// With the example above, the "dsum" label shows 8 and the "ldsum" label shows 10 - 7 = 3,
		// the non-system count.
		setLableText("dsum",ldsum + "");
		setLableText("ldsum",doc.size() - dsum + "");
		// No non-system dimension swaps the count label for an image and an alternative text.
		if ((doc.size() - dsum) == 0) {
			setVisible(false, "ldsum", "labeld");
			setVisible(true, "imaged1", "labeld1");
		} else {
			setVisible(true, "ldsum", "labeld");
			setVisible(false, "imaged1", "labeld1");
		}
		setLableText("msum",msum + "");
	}

	private void setVisible(boolean value, String... ctlKeys) {
		getView().setVisible(value, ctlKeys);
	}

	private int querySizeFromModel(String entityName, QFilter[] qFilters) {
		String selectFields = "id";
		DynamicObjectCollection doc = QueryServiceHelper.query(entityName, selectFields, qFilters);
		return doc.size();
	}

	private void setTemplateData() {
		// Counts templates of this model in the template entity that matches the report type.
		int tsize = querySizeFromModel(isEb() ? "eb_templateentity_bg" : "eb_templateentity", new QFilter[] { mfilter });
		setLableText("tsize",tsize + "");
		if (tsize == 0) {
			setVisible(false, "tsize", "labeltsize");
			setVisible(true, "imaget1", "labelt1");
		} else {
			setVisible(true, "tsize", "labeltsize");
			setVisible(false, "imaget1", "labelt1");
		}
		// The bsize count is hidden on every load, with its empty-state image shown instead.
		setVisible(false, "bsize", "labelbsize");
		setVisible(true, "imaget2", "labelt2");
	}

	private void showBaseView(ShowType showtype, String formid, Object pkid) {
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(showtype);
		param.setFormId(formid);
		param.setPkId(pkid);
		param.setStatus(OperationStatus.EDIT);
		// The "model" action id routes the edit form's close back to closedCallBack.
		param.setCloseCallBack(new CloseCallBack(this, "model"));
		getView().showForm(param);
	}

	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionid = event.getActionId();
		switch (actionid) {
		case "model":
			// Only a DynamicObject return updates the header; other returns, such as a cancel,
			// leave it unchanged.
			if (event.getReturnData() instanceof DynamicObject) {
				DynamicObject model = (DynamicObject) event.getReturnData();
				setLableText("mnumber",model.getString("shownumber") + " " + model.getString("name"));
			}
			break;
		}
	}

	private void showListView(String formid, FormShowParameter param, String billFormId) {
		// billFormId only matters for list parameters; for a plain FormShowParameter it is
		// ignored.
		if (param instanceof ListShowParameter) {
			((ListShowParameter)param).setBillFormId(billFormId);
		}
		// Opens the page with the model id and app page id cached in afterCreateNewData.
		PageParamModel pageModel = new PageParamModel(this.getView(), true, getPageCache().get("KEY_MODEL_ID"), getPageCache().get("appPageId"), formid,param);
		OpenMenuPageUtil.showFormViewByParam(pageModel);
	}

	private boolean isEb() {
		// The report type comes from the show parameter "reporttype"; only the value "4" selects
		// the alternative forms and behaviour.
		return "4".equals(this.getView().getFormShowParameter().getCustomParam("reporttype"));
	}

	@Override
	public Long getModelId() {
		String modelId = getPageCache().get("KEY_MODEL_ID");
		// Returns 0 until afterCreateNewData has cached the model id.
		if (StringUtils.isEmpty(modelId)) {
			return 0L;
		}
		return Long.valueOf(modelId);
	}

	public String getModelFieldKey() {
		return "KEY_MODEL_ID";
	}

	/**
	 * 需要检查当前用户是否有查看权限
	 * 
	 * @param formId
	 */
	private void checkViewPerm(String formId) {
		Long userId = getUserId();
		Long modelId = getModelId();
		int permResult = checkItemPermission(getUserId(), modelId, getBizAppId(), formId, "47150e89000000ac");
		// A result of 0 is treated as denied; a user with root permission on the model may still
		// proceed, and anyone else gets a KDBizException that stops the click before any page
		// opens.
		if (permResult == 0) {
			//判断是否有管理权限
			if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
				return;
			}
			throw new KDBizException(ResManager.loadKDString("无当前菜单查询权限。", "BgmdModelIndexPlugin_3", "epm-eb-formplugin", new Object[0]));
		}
	}
}
