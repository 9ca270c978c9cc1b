/*
 * Edits a data-set catalog entry opened from a parent view. New data is preset with model and
 * parent from the caller's custom params, a save is checked for a chosen model, a valid number and
 * a number that is unique within the model, and longname is filled from the parent. After a
 * successful save the saved ids go back to the parent view and the form closes.
 */
package kd.epm.eb.formplugin.dataset;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractBasePlugin;

public class DataSetCatalogPlugin extends MainSubAbstractBasePlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		Object objModel = map.get("model");
		Object objParent = map.get("parent");
		// A custom param of "0" leaves the field unset; any other value, including null, is
		// written.
		if (!"0".equals(objModel)) {
			this.getModel().setValue("model", objModel);
		}
		if (!"0".equals(objParent)) {
			this.getModel().setValue("parent", objParent);
		}

		getPageCache().put("isSave", "1");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The source is cast to FormOperate, and its type string selects the save checks.
		String opType = ((FormOperate) args.getSource()).getType();
		if ("save".equals(opType)) {
			IDataModel dataModel = getModel();
			// Without a model the save is refused with a tip.
			DynamicObject dy = (DynamicObject) dataModel.getValue("model");
			if (dy == null) {
				getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
						"DataSetCatalogPlugin_2", "epm-eb-formplugin", new Object[0]), 5000);
				args.setCancel(true);
				return;
			}
			Long modelId = dy.getLong("id");

			String number = (String) dataModel.getValue("number");

			QFBuilder qb = new QFBuilder();
			qb.add("model", "=", modelId);
			qb.add("number", "=", number);

			if (!CheckStringsUtil.check(number)) {
				getView().showTipNotification(
						ResManager.loadKDString("编码只能由半角数字和半角字母组成，且不能以数字开头，请修改后重试。",
								"DataSetCatalogPlugin_0",
								"epm-eb-formplugin", new Object[0]),
						5000);
				args.setCancel(true);
				return;
			}

			// When the id is a Long, the record's own row is excluded, so re-saving an entry with
			// its unchanged number does not count as a duplicate.
			Object id = dataModel.getValue("id");
			if (id instanceof Long) {
				qb.add(new QFilter("id", "!=", id));
			}

			// A duplicate cancels the save; longname is set only when the number is unique.
			if (QueryServiceHelper.exists("eb_datasetcatalog", qb.toArrays())) {
				getView().showErrorNotification(ResManager.loadKDString(
						"同一体系下已存在相同的编码。", "DataSetCatalogPlugin_1",
						"epm-eb-formplugin", new Object[0]));
				args.setCancel(true);
			} else {
				// longname is the parent's longname plus "." plus the parent's id. For example,
				// "0.12" with parent id 34 gives "0.12.34". Only set when a parent exists.
				DynamicObject parent = (DynamicObject) dataModel
						.getValue("parent");
				if (parent != null) {
					dataModel.setValue("longname", parent.getString("longname")
							+ "." + parent.getString("id"));
				}
			}
		}
	}

	@Override
	public void afterLoadData(EventObject e) {

		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		Object objModel = map.get("model");
		// Unlike new data, a loaded record always takes the model param, with no "0" check.
		this.getModel().setValue("model", objModel);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		// Only a Save with a successful validation returns the full id list to the caller and
		// closes the form.
		if (e.getSource() instanceof Save) {

			if (issuccess) {
				this.getView().returnDataToParent(ids);
				this.getView().close();
			}
		}
	}

	@Override
	public Long getModelId() {
		DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
		// The model id is read from the form's model field each time.
		return modelDy.getLong("id");
	}

}
