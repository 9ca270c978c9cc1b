/*
 * Handles the scheme group form. A new group takes its model and parent from the caller's custom
 * parameters, and in edit status the number field is locked. Saving a new group is cancelled when
 * its number breaks the letters, digits and underscore rule, or when the number already exists in
 * eb_schemecatalog for the same model. A successful save passes the saved ids back to the parent
 * form and closes this one.
 */
package kd.epm.eb.formplugin.scheme;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 方案分组
 *
 */
public class EbSchemeGroupPlugin extends AbstractBasePlugIn {

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		OperationStatus status = getView().getFormShowParameter().getStatus();
		if (OperationStatus.ADDNEW.equals(status)) {
			Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
			// On add, model and parent are copied from the custom params. A key absent from the
			// map sets its field to null.
			getModel().setValue("model", map.get("model"));
			getModel().setValue("parent", map.get("parent"));
		} else if (OperationStatus.EDIT.equals(status)) {

		}
		// Marks the model unchanged so the preset values alone do not count as unsaved edits.
		getModel().setDataChanged(false);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// 操作是否成功
		boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();

		// Only a successful Save hands the success primary key ids to the parent and closes the
		// form. Other operations leave the form open.
		if (e.getSource() instanceof Save && isSuccess) {
			this.getView().returnDataToParent(ids);
			this.getView().close();
		}

	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// 编辑状态下不允许修改编码
		if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
			this.getView().setEnable(false, new String[] { "number" });
		}

	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final AbstractOperate op = (AbstractOperate) args.getSource();
		final String opearate = op.getOperateKey();
		if (opearate.equals("save")) {
			final String checkInfo = this.checkBeforeSave();
			if (checkInfo != null) {
				this.getView().showTipNotification(checkInfo);
				args.setCancel(true);
			}

		}
	}

	/**
	 * Returns the first error found, or null, and checks only new groups. For example, "G_01"
	 * passes the pattern while "G-01" fails it. Uniqueness is scoped by the model.id of the group
	 * being saved.
	 */
	public String checkBeforeSave() {
		final DynamicObject dynamicObject = (DynamicObject) this.getModel().getDataEntity();
		final OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (OperationStatus.ADDNEW.equals(status)) {
			final String number = dynamicObject.getString("number");
			StringBuilder errorInfo = new StringBuilder();
			final String regEx="[A-Za-z0-9_]+";
			final Pattern pattern=Pattern.compile(regEx);
			final Matcher matcher=pattern.matcher(number);
			if(!matcher.matches()){
				errorInfo.append(ResManager.loadKDString("编码只能包含数字、字母和下划线。","EbSchemeGroupPlugin_0","epm-eb-formplugin",new Object[0]));
				return errorInfo.toString();
			}
			final QFilter qcfnumber = new QFilter("number", "=", number);
			final Long modelId = dynamicObject.getLong("model.id");
			final QFilter filtermodel = new QFilter("model", "=", modelId);
			if (QueryServiceHelper.exists("eb_schemecatalog", new QFilter[] { qcfnumber, filtermodel })) {
				errorInfo.append(ResManager.loadKDString("同体系下已存在相同的编码。","EbSchemeGroupPlugin_1","epm-eb-formplugin",new Object[0]));
				return errorInfo.toString();
			}
		}
		return null;
	}
}
