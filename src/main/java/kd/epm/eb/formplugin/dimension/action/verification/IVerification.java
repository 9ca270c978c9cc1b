package kd.epm.eb.formplugin.dimension.action.verification;

public interface IVerification {

    default boolean verification() {
        return false;
    }
}
