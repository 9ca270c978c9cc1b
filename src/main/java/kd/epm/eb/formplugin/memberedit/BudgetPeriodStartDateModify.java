/*
 * Lets a user change the start date of the budget period members of one model. When the form
 * opens, the date field is filled with the stored start date of the first child period, by sort
 * order, under the budget period root. On save, the code checks the model's user-defined period
 * setting, then checks that a date is chosen, then checks that its day of month is before 27, and
 * then asks for confirmation. Only a Yes answer calls the period service to rewrite the start
 * dates, writes an operation log, notifies the parent view and closes this form. Each step reads
 * the model id from the form's "model" custom parameter.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.model.BudgetPeriodService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class BudgetPeriodStartDateModify extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(BudgetPeriodStartDateModify.class);

    private static final String FIELD_YEAR = "startyear";
    private static final String BTN_SAVE = "btn_save";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

        // Takes the first sorted child of the budget period root; get(0) expects the root to have
        // at least one child period.
        Member firstMember = (Member) modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, SysDimensionEnum.BudgetPeriod.getNumber())
                .getChildrenBySort().get(0);

        DynamicObject dyObj = BudgetPeriodService.getInstance().queryPeriodObj(firstMember.getId());
        // Prefills the field with the first period's stored start date, so the user starts from
        // the current value.
        getModel().setValue(FIELD_YEAR, dyObj.getDate("startdate"));
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the save button gets a click listener, and click acts only on that key.
        addClickListeners(BTN_SAVE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_SAVE.equals(key)) {

            long modelId = getModelId();
            // When the model's user-defined period setting is off, any edit is refused before the
            // date is even read.
            if (!MemberParamsUtils.isPeriodUserDefine(modelId)) {
                getView().showTipNotification(
                        ResManager.loadKDString(
                                "基础设置-参数配置-预算体系中的维度管理中'启用非标财年模式控制'开关已关闭，不允许修改",
                                "BudgetPeriodStartDateModify_5", "epm-eb-formplugin"));
                return;
            }

            Date startDate = (Date) getModel().getValue(FIELD_YEAR);
            if (startDate == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择开始日期。", "BudgetPeriodStartDateModify_7", "epm-eb-formplugin"));
                return;
            }
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            //获取开始日期是当月的第几天
            int startDay = c.get(Calendar.DAY_OF_MONTH);
            // Rejects day 27 and later; for example, the 26th passes, while the 27th or 31st shows
            // the tip and stops.
            if (startDay >= 27) {
                getView().showTipNotification(
                        ResManager.loadKDString("开始日请选择27日前的一天。", "BudgetPeriodStartDateModify_6", "epm-eb-formplugin"));
                return;
            }

            // Chooses the confirm text: if defaults were modified before, the user is warned about
            // overwriting. Both branches pass the button key as the callback id, so
            // confirmCallBack gets the answer.
            if (BudgetPeriodService.getInstance().hasModifyDefault(modelId)) {
                getView().showConfirm(ResManager.loadKDString("已修改过开始期间、结束期间，确定进行覆盖修改？", "BudgetPeriodStartDateModify_1", "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
            } else {
                getView().showConfirm(ResManager.loadKDString("确定修改期间成员的开始日期、结束日期？", "BudgetPeriodStartDateModify_0", "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes, such as Cancel, leaves the periods unchanged.
        if (MessageBoxResult.Yes.equals(evt.getResult())) {
            doModifyStartDate();
        }
    }

    private void doModifyStartDate() {
        long modelId = getModelId();
        // The field is read again at confirm time, so the saved value is whatever it holds when
        // Yes is pressed.
        Date startDate = (Date) getModel().getValue(FIELD_YEAR);
        // 修改期间起始日期
        BudgetPeriodService.getInstance().modifyStartDate(modelId, startDate);

        MultiLangEnumBridge opName = new MultiLangEnumBridge(
                "修改期间起始日期",
                "BudgetPeriodStartDateModify_3",
                "epm-eb-formplugin"
        );
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge(
                "修改期间起始日期成功",
                "BudgetPeriodStartDateModify_4",
                "epm-eb-formplugin"
        );
        writeLog("save", opName, opDesc);


        // The success tip goes to the parent view because this view is closed right after.
        getView().getParentView().showSuccessNotification(
                ResManager.loadKDString("修改成功。", "BudgetPeriodStartDateModify_2", "epm-eb-formplugin"));
        getView().close();
    }


    @Override
    public Long getModelId() {
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
        // A missing or zero model id throws a business exception, stopping any step that calls
        // this method.
        if (modelId == null || modelId == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("体系未传入", "BudgetPeriodMembAdd_5", "epm-eb-formplugin"));
        }
        return modelId;
    }
}
