// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public class AbstractValidator {

    public Object validateResult;

    public AbstractValidator() {
    }

    public void validate() {
    }

    public ExtendedDataEntity[] getDataEntities() {
        return null;
    }

    public String getOperationName() {
        return null;
    }

    public Object getFalseDataEntities() {
        return null;
    }
}
