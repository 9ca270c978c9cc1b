/*
 * Edit-form plugin for report catalog records. For a new record, it copies the "model" and
 * "parent" custom parameters passed by the opening view into the data. In edit mode it locks the
 * number field. On save it checks the number rule (new records only), rejects a number or name
 * already used by the same creator in the same model, and gives a new record the next sequence
 * under its parent. After a successful save it hands the saved primary keys back to the calling
 * view and closes.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;

/**
 * 类描述：报表目录编辑
 */
public class ReportCatalogEditPlugin extends AbstractBasePlugIn {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String,Object> map =getView().getFormShowParameter().getCustomParams();
		Object objModel = map.get("model");
		Object objParent = map.get("parent");

		getModel().setValue("model_id",objModel);
		//树的重新加载，parent为0的时候，不设置值，父节点为根节点
		if(!"0".equals(objParent)) {
			getModel().setValue("parent",objParent);
			if (objModel ==null || objParent ==null){
				return;
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		//编辑时不能改编码
		OperationStatus os=getView().getFormShowParameter().getStatus();
		if (OperationStatus.EDIT.equals(os)) {
			getView().setEnable(false, "number");
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		IDataModel model = getModel();
		super.beforeDoOperation(evt);
		String type = ((AbstractOperate)evt.getSource()).getOperateKey();
		// Only the "save" operation key is validated; every other operation passes through
		// unchanged.
		if(type.equals("save")){
			String number =	model.getDataEntity().getString("number");
			String checkNumber = NumberCheckUtils.checkNumberRule(number);
			FormShowParameter fromShowParams = getView().getFormShowParameter();
			// The number rule is enforced only in ADDNEW status, matching afterBindData, which
			// disables the number field when editing. A non-empty message from checkNumberRule
			// aborts the save with an exception, not a tip.
			if (fromShowParams.getStatus() == OperationStatus.ADDNEW && StringUtils.isNotEmpty(checkNumber)){
				throw new KDBizException(checkNumber);
			}

			String existsStr = checkResult();
			if (!StringUtils.isEmpty(existsStr)){
				getView().showTipNotification(existsStr);
				// Duplicate number or name cancels the save with a tip notification instead of
				// throwing, so the user can correct the field and retry.
				evt.cancel = true;
				return;
			}
			// An id of 0 marks a record not yet saved; only such records get a sequence, so
			// existing records keep their position.
			if (model.getDataEntity().getLong("id") == 0){
				String modelId = model.getDataEntity().getString("model_id");
				String parentId = model.getDataEntity().getString("parent_id");
				int seq =getCurNodeSequence(modelId, parentId);
				getModel().setValue("sequence",seq);
			}

		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		// Data is returned to the parent before closing, so the caller's closed callback receives
		// the successful primary keys.
		if (e.getSource() instanceof Save && issuccess){
			getView().returnDataToParent(ids);
			getView().close();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {

	}

	/**
	 * 获取同一模型、同一父节点下的下一个序号（最大序号加1，无数据时为1）
	 */
	private int getCurNodeSequence(String modelId,String parentId){
		QFilter model = new QFilter("model", QCP.equals, Long.parseLong(modelId));
		QFilter parent = new QFilter("parent", QCP.equals, Long.parseLong(parentId));
		QFilter[] filters = new QFilter[]{model,parent};
		int result = 0;
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				this.getModel().getDataEntity().getDataEntityType().getName(),
				"sequence",filters,"sequence desc");
		// Worked example: sibling sequences 3, 7 and 5 give a maximum of 7 and a result of 8; no
		// siblings gives 1.
		if (dcs != null&& dcs.size()>0){
			result = dcs.stream().map(seqDy ->seqDy.getInt("sequence"))
					.max((a,b) ->a>b?1:-1).get();
			result++;
		}else{
			result =1;
		}
		return result;
	}

	/**
	 * 校验同一模型、同一创建人下是否已存在编码或者名称（排除当前数据）
	 * @param checkModel 1：判断编码存在；2：判断名称存在
	 * 3：判断编码或者名称存在 4：判断编码和名称都存在
	 * @return 是否存在
	 */
	private Boolean checkExistsCatalog(int checkModel){
		Boolean result = false;
		IDataModel model = getModel();
		Long modelId = model.getDataEntity().getLong("model_id");
		// 创建人id
		Long userId = model.getDataEntity().getLong("creator_id");
		String number =	model.getDataEntity().getString("number");
		String name = model.getDataEntity().getString("name");
		List<QFilter> filters = new ArrayList<>(16);

		filters.add(new QFilter("model",QCP.equals, modelId));
		filters.add(new QFilter("creator",QCP.equals, userId));
		if (1 == checkModel){
			QFilter nameOrNum = new QFilter("number",QCP.equals,number); //checkModel 为1时判断编码是否存在
			filters.add(nameOrNum);
		}else if (2 == checkModel){
			QFilter nameOrNum = new QFilter("name",QCP.equals,name); //checkModel 为2时判断名称是否存在
			filters.add(nameOrNum);
		}else if (3 == checkModel){
			QFilter nameOrNum = new QFilter("number",QCP.equals,number)
					.or(new QFilter("name",QCP.equals,name)); //checkModel 为3时判断编码或名称是否存在
			filters.add(nameOrNum);
		}else if (4 == checkModel){
			QFilter nameOrNum = new QFilter("number",QCP.equals,number)
					.and(new QFilter("name",QCP.equals,name)); //checkModel 为4时判断编码和名称是否都存在
			filters.add(nameOrNum);
		}
		// The current record is excluded so that editing without changing its own number or name
		// does not flag itself; a new record has id 0 here.
		filters.add(new QFilter("id",QCP.not_equals,model.getDataEntity().getLong("id")));

		// All filters in the array are combined with AND, so a match needs the same model, the
		// same creator and the checked field or fields.
		result = QueryServiceHelper.exists("eb_reportcatalog",filters.toArray(new QFilter[0]));
		return result;
	}

	private String checkResult() {
		// Two separate lookups (modes 1 and 2) are used instead of mode 3 so the message can say
		// which field clashes.
		Boolean numCheck = this.checkExistsCatalog(1);
		Boolean nameCheck = this.checkExistsCatalog(2);
		// Both clashing yields the combined message. An empty string means no conflict, which
		// beforeDoOperation tests with StringUtils.isEmpty.
		if (numCheck && nameCheck) {
			return ResManager.loadKDString("已存在编码和名称，请修改后再保存。", "ReportCatalogEditPlugin_0",
					"epm-eb-formplugin", new Object[0]);
		} else {
			if (numCheck) {
				return ResManager.loadKDString("编码已存在，请修改后再保存。", "ReportCatalogEditPlugin_1",
						"epm-eb-formplugin", new Object[0]);
			}

			if (nameCheck) {
				return ResManager.loadKDString("名称已存在，请修改后再保存。", "ReportCatalogEditPlugin_2",
						"epm-eb-formplugin", new Object[0]);
			}
		}

		return "";
	}
}
