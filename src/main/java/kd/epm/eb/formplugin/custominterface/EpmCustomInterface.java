package kd.epm.eb.formplugin.custominterface;

/**
 * Implemented by a custom plug-in enabled on an adjust bill form or list: it decides whether the
 * bills are checked by organization (true) or by model (false).
 */
public interface EpmCustomInterface {

    /**
     * There is no default, so every implementation must choose one of the two checks.
     */
    boolean isCheckOrg();
}
