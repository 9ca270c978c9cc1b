/*
 * Carries the id of one model to upgrade. The setter returns this, so an item can be built and
 * filled in one chained expression.
 */
package kd.epm.eb.formplugin.unitupdate.pojo;

/**
 * 更新项POJO
 */
public class UpdateItemPojo {

    /**
     * 模型ID
     */
    private Long modelIdLong;

    /**
     * GETTER
     * @return
     */
    public Long getModelIdLong() {
        return modelIdLong;
    }

    /**
     * SETTER
     * @param modelIdLong
     * @return
     */
    public UpdateItemPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }
}
