// Stand-in, not the real class: the host hands the data entities in (setDataEntities), runs validate(), then reads validateResult and the failed entities.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.ExtendedDataEntity;

public class AbstractValidator {

    public ValidateResult validateResult = new ValidateResult();

    private ExtendedDataEntity[] dataEntities;

    private String operationName;

    private final List<ExtendedDataEntity> falseDataEntities = new ArrayList<>();

    public AbstractValidator() {
    }

    public void validate() {
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public List<ExtendedDataEntity> getFalseDataEntities() {
        return falseDataEntities;
    }
}
