/*
 * Every method has a default that does nothing or returns null or false, so an implementation
 * overrides only the steps it uses.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.formplugin.dimension.action.verification.IVerification;

public interface IAction {

    default void beforeAction() {
    }

    default String getResult() {
        return null;
    }

    default boolean isBeforeAction() {
        return false;
    }

    /**
     * The default setters drop their argument, so the matching getters keep returning null unless
     * both are overridden.
     */
    default void setActionKey(String setActionKey) {
    }

    default void setActionParams(Object[] actionParams) {
    }

    default String getActionKey() {
        return null;
    }

    default void setStats(LogStats stats) {
    }

    /**
     * Stays false by default even after setCallBack(true).
     */
    default boolean isCallBack() {
        return false;
    }

    default void doAction() {
    }

    default void afterAction() {
    }

    default void setPermKey(String permKey) {
    }

    default String getPermKey() {
        return null;
    }

    default void setCallBack(boolean callBack) {
    }

    default Object[] getActionParams() {
        return null;
    }

    default IVerification getVerification() {
        return null;
    }

    /**
     * Returns null for any model id unless overridden.
     */
    default IModelCacheHelper getModelCache(Long modelId) {
        return null;
    }
}
