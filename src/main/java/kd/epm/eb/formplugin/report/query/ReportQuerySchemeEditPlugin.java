/*
 * Form for saving a report query scheme record. For a new record it fills the model, dataset,
 * data, target, audit fields and a code-rule number from the show parameters; in edit status it
 * only locks the number. On save, a bad number format throws, and a number or name already used by
 * another scheme with the same model, dataset and target cancels the save with a tip. After a
 * successful save it returns the number to the parent and closes.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.utils.CodeRuleUtil;

public class ReportQuerySchemeEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Registered as a click listener in registerListener.
     */
    private final static String BAR_SAVE = "btn_ok";

    /**
     * Operation key compared in both beforeDoOperation and afterDoOperation.
     */
    private static final String SAVE = "save";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(BAR_SAVE);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);;
        initValues();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    private void initValues() {
        IDataModel model = this.getModel();
        FormShowParameter fromShowParams = this.getView().getFormShowParameter();
        // The casts need "model" and "dataset" passed as Long and "tarPkId" as String, otherwise a
        // ClassCastException is raised.
        Long modelId = (Long) fromShowParams.getCustomParam("model");
        String templateModel = (String) fromShowParams.getCustomParam("TemplateModel");
        Long datasetId = (Long) fromShowParams.getCustomParam("dataset");
        String tarPkId=(String)fromShowParams.getCustomParam("tarPkId");
        // Only ADDNEW fills fields; EDIT leaves the loaded values as they are.
        if (fromShowParams.getStatus() == OperationStatus.ADDNEW ) {
            model.setValue("model", modelId);
            model.setValue("dataset", datasetId);
            model.setValue("data", templateModel);
            model.setValue("targetid", IDUtils.toLong(tarPkId));
            model.setValue("creator", UserUtils.getUserId());
            model.setValue("createtime", TimeServiceHelper.now());
            model.setValue("modifier", UserUtils.getUserId());
            model.setValue("modifytime", TimeServiceHelper.now());

            // 按编码规则生成编码
            model.setValue("number", CodeRuleUtil.getCodeRuleNumber("eb_reportscheme", null));

        }
        else if (fromShowParams.getStatus() == OperationStatus.EDIT){

            // Locking the number in edit keeps an existing scheme's code fixed.
            this.getView().setEnable(Boolean.FALSE, "number");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        IDataModel model = this.getModel();

        super.beforeDoOperation(evt);
        String type = ((AbstractOperate) evt.getSource()).getOperateKey();

        // Only the save operation is validated; other operations pass unchecked.
        if (type.equals(SAVE)) {
            String number = model.getDataEntity().getString("number");
            // A non-empty message from checkNumberRule means the format is invalid and aborts with
            // an exception instead of a tip.
            String checkNumber = NumberCheckUtils.checkNumberRule(number);
            if(StringUtils.isNotEmpty(checkNumber)){
                throw new KDBizException(checkNumber);
            }

            // The duplicate check runs only after the format passes; setting cancel stops the
            // save.
            String check = checkResult();
            if (!StringUtils.isEmpty(check)) {
                this.getView().showTipNotification(check);
                evt.cancel = true;
            }
        }
    }

    private String checkResult() {
        // Two separate existence queries; for example, a taken number with a free name gives only
        // the number message, and both taken gives the combined message.
        Boolean numCheck = checkExistsModel(1);
        Boolean nameCheck = checkExistsModel(2);
        if (numCheck && nameCheck) {
            return ResManager.loadKDString("编码和名称已存在，请修改后再保存。","ReportQuerySchemeEditPlugin_1","epm-eb-formplugin");
        } else {
            if (numCheck) {
                return ResManager.loadKDString("编码已存在。","ReportQuerySchemeEditPlugin_2","epm-eb-formplugin");
            }
            if (nameCheck) {
                return ResManager.loadKDString("名称已存在，请修改后再保存。","ReportQuerySchemeEditPlugin_3","epm-eb-formplugin");
            }
        }
        // An empty string means neither value clashes.
        return "";
    }
    private Boolean checkExistsModel(int checkModel) {
        Boolean result = false;

        IDataModel dataModel = getModel();

        // Model and dataset are read as reference objects and must be set, since their ids are
        // read directly.
        DynamicObject model = (DynamicObject)dataModel.getValue("model");
        Long modelId = model.getLong("id");

        DynamicObject dataset = (DynamicObject)dataModel.getValue("dataset");
        Long datasetId = dataset.getLong("id");
        Long targetId=dataModel.getDataEntity().getLong("targetid");

        String number = dataModel.getDataEntity().getString("number");
        String name = dataModel.getDataEntity().getString("name");

        // Only schemes sharing this model, dataset and target count as duplicates.
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("dataset", "=", datasetId));
        filters.add(new QFilter("targetid", "=", targetId));


        // Mode 1 matches number, 2 name, 3 either, 4 both; any other mode adds no number or name
        // condition.
        if (1 == checkModel) {
            QFilter nameOrNum = new QFilter("number", "=", number);
            filters.add(nameOrNum);

        } else if (2 == checkModel) {
            QFilter nameOrNum = new QFilter("name", "=", name);
            filters.add(nameOrNum);
        } else if (3 == checkModel) {
            QFilter nameOrNum = new QFilter("number", "=", number).or(new QFilter("name", "=", name));
            filters.add(nameOrNum);
        } else if (4 == checkModel) {
            QFilter nameAndNum = new QFilter("number", "=", number).and(new QFilter("name", "=", name));
            filters.add(nameAndNum);
        }

        // Excluding the current id stops a saved scheme from clashing with itself when re-saved.
        filters.add(new QFilter("id", "!=", dataModel.getDataEntity().getLong("id")));

        result = QueryServiceHelper.exists("eb_reportscheme",
                filters.toArray(new QFilter[0]));

        return result;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        if (type.equals(SAVE)) {
            // The validate result decides whether the number goes back to the parent or a failure
            // tip is shown.
            boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
            if(isSuccess) {
                String number = (String) this.getModel().getValue("number");
                this.getView().returnDataToParent(number);
                getView().close();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("另存方案失败","ReportQuerySchemeEditPlugin_0","epm-eb-formplugin"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

}
