// Stand-in, not the real class: the validation errors of an operation (none: a success).
package kd.bos.entity.validate;

import java.util.List;

public class ValidateResultCollection implements java.io.Serializable {
    private final List<ValidateResult> errors = new java.util.ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
