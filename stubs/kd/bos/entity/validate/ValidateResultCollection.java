// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.validate;

import java.util.List;

public class ValidateResultCollection {

    public List<ValidateResult> getValidateErrors() {
        return null;
    }

    public boolean isSuccess() {
        return false;
    }
}
