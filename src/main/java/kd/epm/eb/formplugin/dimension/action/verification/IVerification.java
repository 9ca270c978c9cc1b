package kd.epm.eb.formplugin.dimension.action.verification;

/**
 * The checks a member action runs before it acts; false blocks the action (the reason has been shown).
 */
public interface IVerification {

    /**
     * Run before the action. An implementation shows its reason itself before it returns false.
     */
    boolean verification();
}
