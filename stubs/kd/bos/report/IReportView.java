// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.report;

import java.util.Map;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;

public interface IReportView extends IFormView {

    default void refresh() {
    }

    default void showErrorNotification(String string) {
    }

    default void setEnable(Boolean booleanValue, String[] strings) {
    }

    default void showTipNotification(String string) {
    }

    default IPageCache getPageCache() {
        return null;
    }

    default void showForm(FormShowParameter parameter) {
    }

    default void showSuccessNotification(String string) {
    }

    default void updateView(String string) {
    }

    default String getEntityId() {
        return null;
    }

    default <T> T getControl(String string) {
        return null;
    }

    default void hideLoading() {
    }

    default void addService(Class classValue, Object object) {
    }

    default void setVisible(boolean isVisible, String... items) {
    }

    default void showMessage(String string) {
    }

    default void showConfirm(String string, Object object) {
    }

    default void showConfirm(String msg, Object yesNo, ConfirmCallBackListener confirmCallBackListener) {
    }

    default void close() {
    }

    default void updateControlMetadata(String oldKey, Map oldMap) {
    }

    default void showTipNotification(String string, int value) {
    }

    default void showLoading(Object localeString) {
    }

    default IFormView getParentView() {
        return null;
    }

    default void setEnable(Boolean booleanValue, String string) {
    }

    default void setVisible(Boolean showTotal, String string) {
    }

    default void showForm(ListShowParameter listShowParameter) {
    }

    default void setEnable(boolean flag, String... strings) {
    }
}
