/*
 * Deletes the view group selected in the dimension manager's view tree, in three stages.
 * beforeAction validates the selection and asks the user to confirm. doAction checks whether the
 * group is referenced and then deletes it. afterAction rebuilds the tree. Each stage reads the
 * group id again from the page cache key "currentNodeKey" rather than passing it along.
 * beforeAction refuses the preset "default" group, users without root permission on the model, and
 * groups that still contain views or child groups. The user's answer to the confirmation goes to
 * the plugin under the callback id "delViewGroupConfirmBack".
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.DimensionManagerList;
import kd.epm.eb.formplugin.dimension.action.verification.IVerification;
import kd.epm.eb.olap.service.view.ViewGroupManager;

import org.jetbrains.annotations.NotNull;

/**
 * @Desc：删除视图组动作
 */
public class ViewGroupDeleteAction extends BaseOperationAction {
    public ViewGroupDeleteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * Holds the loaded group row. beforeAction uses it to check the number, and deleteViewGroup
     * reloads it so the log records the group's number.
     */
    private DynamicObject dynamicObject = null;

    /**
     * Always true, because this action ends by asking for confirmation and the answer comes back
     * through a callback.
     */
    @Override
    public boolean isCallBack() {
        return true;
    }

    @Override
    public void beforeAction() {
        // The flag starts true, and every failing check below sets it back to false, so later code
        // only has to read it.
        setBeforeAction(true);
        IVerification verification = getVerification();
        if (verification != null && !verification.verification()) {
            setBeforeAction(false);
        }
        if (!this.isBeforeAction()) {
            return;
        }
        // The cache holds the id as a decimal string, and Long.parseLong below throws
        // NumberFormatException on any non-numeric value.
        String currentNodeKey = getView().getPageCache().get("currentNodeKey");
        if (StringUtils.isEmpty(currentNodeKey)) {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("请先选择视图分组。", "ViewGroupEditAction_1", "epm-eb-formplugin"));
            return;
        }
        long id = Long.parseLong(currentNodeKey);
        // Checking existence first means a tree node whose group was already removed gives a tip
        // instead of an attempt to load a missing row.
        boolean exists = QueryServiceHelper.exists("eb_dimensionview_group", id);
        if (!exists) {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("请先选择视图分组。", "ViewGroupEditAction_1", "epm-eb-formplugin"));
            return;
        }
        dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eb_dimensionview_group");
        String number = dynamicObject.getString("number");
        // The group numbered "default" is the system preset and can never be removed.
        if ("default".equals(number)) {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("系统预置视图分组不可删除。", "ViewGroupDeleteAction_1", "epm-eb-formplugin"));
            return;
        }

        // Only a user with root permission on the current model may delete. Others get a tip that
        // stays for 1500.
        if (!ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), getDimInfo().getModelId())) {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("当前用户无体系管理员权限，不允许视图组删除操作。", "ViewGroupDeleteAction_8", "epm-eb-formplugin"), 1500);
            return;
        }
        // 视图组下若不为空不允许删除
        if (QueryServiceHelper.exists("eb_dimensionview", new QFilter("viewgroup", QCP.equals, id).toArray())) {
            setBeforeAction(false);
            getView().showMessage(ResManager.loadKDString("视图组下有视图不允许删除。", "ViewGroupDeleteAction_6", "epm-eb-formplugin"));
            return;
        }
        // Child groups point to this one through parent.id, so any such row means the group still
        // has sub-directories.
        if (QueryServiceHelper.exists("eb_dimensionview_group", new QFilter("parent.id", QCP.equals, id).toArray())) {
            setBeforeAction(false);
            getView().showMessage(ResManager.loadKDString("视图组下有目录不允许删除。", "ViewGroupDeleteAction_7", "epm-eb-formplugin"));
            return;
        }

        // Every failing branch above has already returned, so here the flag is true and the
        // confirmation is always shown.
        if (isBeforeAction()) {
            String description = ResManager.loadKDString("确认删除当前视图分组？", "ViewGroupDeleteAction_5", "epm-eb-formplugin");
            getView().showConfirm(description, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delViewGroupConfirmBack", this.getPlugin()));
        }
    }


    /**
     * 校验该视图组是否被引用，被引用则不可以删除
     */
    private boolean checkDimQuote() {
        String currentNodeKey = getView().getPageCache().get("currentNodeKey");
        long id = Long.parseLong(currentNodeKey);
        // Builds a reference check for this model, dimension and group id with member type
        // VIEWGROUP. When it finds a reference, the user sees the summary together with the
        // checker's detail message, and the method returns true to block deletion.
        CheckQuote checkQuote = QuoteBuilder.build(getDimInfo().getModelId(), getDimInfo().getDimensionId(), id, MemberTypeEnum.VIEWGROUP);
        QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
        if (check.isHasQuote()) {
            getView().showMessage(ResManager.loadKDString("视图已被引用，不允许删除。", "ViewDeleteAction_0", "epm-eb-formplugin"), check.getMsg(), MessageTypes.Default);
        }
        return check.isHasQuote();
    }

    @Override
    public void doAction() {
        // The base step runs first, and a found reference then vetoes the deletion by clearing the
        // do-action flag.
        super.doAction();
        if (this.checkDimQuote()) {
            setDoAction(false);
        }

        if (isDoAction()) {
            deleteViewGroup();
        }

    }


    private void deleteViewGroup() {
        // TX.required gives a transaction for the log write and the delete. Any exception marks it
        // for rollback and shows a failure notice instead of propagating.
        try (TXHandle tx = TX.required("deleteViewGroup")) {
            try {
                String modelNumber = getDimInfo().getModel().getNumber();
                String dimensionNumber = getDimInfo().getDimension().getNumber();
                String currentNodeKey = getView().getPageCache().get("currentNodeKey");
                // The cache is checked again because it may have changed between the confirmation
                // and this call.
                if (StringUtils.isEmpty(currentNodeKey)) {
                    setBeforeAction(false);
                    getView().showTipNotification(ResManager.loadKDString("请先选择视图分组。", "ViewGroupEditAction_1", "epm-eb-formplugin"));
                    return;
                }
                long id = Long.parseLong(currentNodeKey);
                dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eb_dimensionview_group");

                MultiLangEnumBridge opName = new MultiLangEnumBridge("删除视图", "DimensionManagerList_31", "epm-eb-formplugin");
                // The placeholders are filled in order with the model number, the dimension number
                // and the group number.
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("体系：%1$s, 维度：%2$s, 删除视图分组：%3$s", "ViewGroupDeleteAction_4", "epm-eb-formplugin");
                this.writeLog(dynamicObject.getString("number"), "delete", opName, opDesc, modelNumber, dimensionNumber, dynamicObject.getString("number"));
                ViewGroupManager instance = ViewGroupManager.getInstance();
                // The manager takes a list of ids, so the single group is wrapped in a one-element
                // list.
                instance.deleteViewGroup(getDimInfo().getModelId(), getDimInfo().getDimension().getNumber(), Collections.singletonList(id));

                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionManagerList_27", "epm-eb-formplugin"));
            } catch (Exception e) {
                tx.markRollback();
                log.error(e);
                getView().showErrorNotification(ResManager.loadKDString("删除失败。", "ViewGroupDeleteAction_3", "epm-eb-formplugin"));
            }
        }

    }

    @Override
    public void afterAction() {
        // Rebuilds the view tree so the deleted node disappears. The plugin must be a
        // DimensionManagerList or the cast throws ClassCastException.
        super.afterAction();
        ((DimensionManagerList) getPlugin()).initViewTree();
    }
}
