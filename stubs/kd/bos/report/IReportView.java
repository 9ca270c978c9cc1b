// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.report;

import java.util.Map;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;

/**
 * Every default here does nothing or returns null in this stub, so a report view acts on a call
 * only where it overrides that member.
 */
public interface IReportView extends IFormView {

    default void refresh() {
    }

    default void showErrorNotification(String message) {
    }

    default void setEnable(Boolean enabled, String[] keys) {
    }

    default void showTipNotification(String message) {
    }

    default IPageCache getPageCache() {
        return null;
    }

    default void showForm(FormShowParameter parameter) {
    }

    default void showSuccessNotification(String message) {
    }

    default void updateView(String key) {
    }

    default String getEntityId() {
        return null;
    }

    default <T> T getControl(String key) {
        return null;
    }

    default void hideLoading() {
    }

    default void addService(Class serviceType, Object service) {
    }

    default void setVisible(boolean isVisible, String... items) {
    }

    default void showMessage(String message) {
    }

    default void showConfirm(String message, Object options) {
    }

    default void showConfirm(String msg, Object yesNo, ConfirmCallBackListener confirmCallBackListener) {
    }

    default void close() {
    }

    default void updateControlMetadata(String oldKey, Map oldMap) {
    }

    default void showTipNotification(String message, int value) {
    }

    default void showLoading(Object tip) {
    }

    default IFormView getParentView() {
        return null;
    }

    default void setEnable(Boolean enabled, String key) {
    }

    default void setVisible(Boolean showTotal, String key) {
    }

    default void showForm(ListShowParameter listShowParameter) {
    }

    default void setEnable(boolean enabled, String... keys) {
    }
}
