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

    default <T> T getService(Class<T> classValue) {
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

    default void showErrorNotification(Object object) {
    }

    default IFormView getParentView() {
        return null;
    }

    default void close() {
    }

    default void showTipNotification(Object checkStr) {
    }

    default void setStatus(Object object) {
    }

    default void showForm(BaseShowParameter showParameter) {
    }

    default void showForm(FormShowParameter showParameter) {
    }

    default void addCustomControls(String... strings) {
    }

    default void showSuccessNotification(Object string) {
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

    default void showConfirm(Object object, Object oKCancel, Object save, ConfirmCallBackListener confirmCallBackListener) {
    }

    default OperationResult invokeOperation(String string) {
        return null;
    }

    default void cacheFormShowParameter() {
    }

    default void updateView(Object fieldKey) {
    }

    default void showMessage(Object string) {
    }

    default IFormView getView(Object object) {
        return null;
    }

    default void invokeOperation(String string, OperateOption op) {
    }

    default void sendFormAction(Object parentView) {
    }

    default void showConfirm(Object object, String string, Object oKCancel, Object defaultValue, ConfirmCallBackListener confirmCallBackListener, Map btnNames) {
    }

    default void previewAttachment(Map previewMap) {
    }

    default void hideLoading() {
    }

    default void showLoading(Object localeString) {
    }

    default void showConfirm(Object object, Object object2) {
    }

    default void executeClientCommand(String string, Object[] objects) {
    }

    default void addService(Class classValue, Object pageCache) {
    }

    default void initialize(FormShowParameter params) {
    }

    default <T extends kd.bos.form.control.Control> T getControl(Object sign) {
        return null;
    }

    default void updateView(String field_fieldtitle, Object rowIndex) {
    }

    default void showSuccessNotification(Object suss, int value) {
    }

    default void showTipNotification(Object addLogError, int value) {
    }

    default void invokeOperation(String string, OperateOptionPrivate op) {
    }

    default void showConfirm(Object object, List msgLink, Object none, Object defaultValue, ConfirmCallBackListener confirmCallBackListener, HashMap hashMap) {
    }

    default void createControlIndex(ArrayList arrayList) {
    }

    default void updateControlMetadata(Object key, Object object) {
    }

    default void setEnable(Object flag, Object fieldKey) {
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

    default void showLoading(LocaleString localeString, int value) {
    }

    default void showConfirm(String msg, String detail, Object options, Object confirmTypes, ConfirmCallBackListener callBack, Map btnNameMaps, String customValue) {
    }

    default void returnDataToParent(Object flag) {
    }

    default Object getReturnData() {
        return null;
    }

    default void setReturnData(Object retData) {
    }

    default void showTipNotification(Object object, Integer integer) {
    }

    default void setVisible(Object booleanValue, Object object) {
    }

    default void showMessage(Object object, Object noticeMessage, Object defaultValue) {
    }

    default void createControlIndex(List items) {
    }

    default void showForm(BillShowParameter param) {
    }

    default void showPictureView(String[] urls, int value) {
    }

    default void addClientCallBack(String string, int value) {
    }

    default void showForm(ReportShowParameter reportShowParameter) {
    }

    default void showForm(MobileFormShowParameter sp) {
    }

    default void hideLoading(boolean flag) {
    }

    default void setFormTitle(LocaleString localeString) {
    }

    default void openUrl(Object url) {
    }

    default void showConfirm(String titleTipStr, String string, Object object, Object defaultValue, Object confirmCallBackListener) {
    }

    default void download(String downloadUrl) {
    }

    default void setEnable(boolean flag, String... strings) {
    }

    default void setVisible(boolean flag, String... strings) {
    }

    default void setEnable(boolean check, int i, String... strings) {
    }
}
