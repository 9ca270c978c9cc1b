// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;

/**
 * Every method here has an empty default body or returns null. So a call through this interface
 * shows no form, notification, message or confirm box, and runs no operation. It also yields no
 * model, page cache, control, parent view, return data or page id, all of which the platform's
 * form view provides. Code run against it gets null from every getter, such as getModel(). Its
 * confirm listeners are never called back, because each showConfirm overload drops the listener it
 * is given.
 */
public interface IFormView {

    default String getPageId() {
        return null;
    }

    default void activate() {
    }

    default IPageCache getPageCache() {
        return null;
    }

    default IDataModel getModel() {
        return null;
    }

    default <T> T getService(Class<T> serviceType) {
        return null;
    }

    default <T extends FormShowParameter> T getFormShowParameter() {
        return null;
    }

    default void showForm(ListShowParameter showParameter) {
    }

    default String getEntityId() {
        return null;
    }

    default void showErrorNotification(Object message) {
    }

    default IFormView getParentView() {
        return null;
    }

    default void close() {
    }

    default void showTipNotification(Object checkStr) {
    }

    default void setStatus(Object status) {
    }

    default void showForm(BaseShowParameter showParameter) {
    }

    default void showForm(FormShowParameter showParameter) {
    }

    default void addCustomControls(String... keys) {
    }

    default void showSuccessNotification(Object message) {
    }

    default void showOperationResult(OperationResult operationResult) {
    }

    default void showConfirm(Object msg, Object yesNo, ConfirmCallBackListener confirmCallBackListener) {
    }

    default Object getRootControl() {
        return null;
    }

    default void updateView() {
    }

    default void showConfirm(Object message, Object oKCancel, Object save, ConfirmCallBackListener confirmCallBackListener) {
    }

    default OperationResult invokeOperation(String operationKey) {
        return null;
    }

    default void cacheFormShowParameter() {
    }

    default void updateView(Object fieldKey) {
    }

    default void showMessage(Object message) {
    }

    default IFormView getView(Object pageId) {
        return null;
    }

    default void invokeOperation(String operationKey, OperateOption op) {
    }

    default void sendFormAction(Object parentView) {
    }

    default void showConfirm(Object message, String detail, Object oKCancel, Object defaultValue, ConfirmCallBackListener confirmCallBackListener, Map btnNames) {
    }

    default void previewAttachment(Map previewMap) {
    }

    default void hideLoading() {
    }

    default void showLoading(Object tips) {
    }

    default void showConfirm(Object message, Object options) {
    }

    default void executeClientCommand(String command, Object[] args) {
    }

    default void addService(Class serviceType, Object pageCache) {
    }

    default void initialize(FormShowParameter params) {
    }

    default <T extends kd.bos.form.control.Control> T getControl(Object sign) {
        return null;
    }

    default void updateView(String field_fieldtitle, Object rowIndex) {
    }

    default void showSuccessNotification(Object suss, int duration) {
    }

    default void showTipNotification(Object addLogError, int duration) {
    }

    default void invokeOperation(String operationKey, OperateOptionPrivate op) {
    }

    default void showConfirm(Object message, List msgLink, Object none, Object defaultValue, ConfirmCallBackListener confirmCallBackListener, HashMap btnNames) {
    }

    default void createControlIndex(ArrayList items) {
    }

    default void updateControlMetadata(Object key, Object metadata) {
    }

    default void setEnable(Object enabled, Object fieldKey) {
    }

    default IFormView getMainView() {
        return null;
    }

    default List<Object> getActionResult() {
        return null;
    }

    default IFormView getViewNoPlugin(Object parentPageId) {
        return null;
    }

    default void showLoading(LocaleString tips, int millis) {
    }

    default void showConfirm(String msg, String detail, Object options, Object confirmTypes, ConfirmCallBackListener callBack, Map btnNameMaps, String customValue) {
    }

    default void returnDataToParent(Object returnData) {
    }

    default Object getReturnData() {
        return null;
    }

    default void setReturnData(Object retData) {
    }

    default void showTipNotification(Object message, Integer duration) {
    }

    default void setVisible(Object visible, Object keys) {
    }

    default void showMessage(Object message, Object noticeMessage, Object defaultValue) {
    }

    default void createControlIndex(List items) {
    }

    default void showForm(BillShowParameter param) {
    }

    default void showPictureView(String[] urls, int index) {
    }

    default void addClientCallBack(String name, int delay) {
    }

    default void showForm(ReportShowParameter reportShowParameter) {
    }

    default void showForm(MobileFormShowParameter sp) {
    }

    default void hideLoading(boolean flag) {
    }

    default void setFormTitle(LocaleString title) {
    }

    default void openUrl(Object url) {
    }

    default void showConfirm(String titleTipStr, String detail, Object options, Object defaultValue, Object confirmCallBackListener) {
    }

    default void download(String downloadUrl) {
    }

    default void setEnable(boolean enabled, String... keys) {
    }

    default void setVisible(boolean visible, String... keys) {
    }

    default void setEnable(boolean check, int i, String... keys) {
    }
}
