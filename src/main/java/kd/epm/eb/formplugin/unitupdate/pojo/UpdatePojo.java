/*
 * Request object handed to UpdateUtils.update. It holds the list of items whose model ids are
 * upgraded in list order, plus a Boolean flag. Setters return this so a request can be built in
 * one chain, and both fields stay null until they are set.
 */
package kd.epm.eb.formplugin.unitupdate.pojo;

import java.util.List;

/**
 * 更新POJO
 */
public class UpdatePojo {

    /**
     * 是否异步执行
     */
    private Boolean asyncBoolean;

    /**
     * 更新项列表
     */
    private List<UpdateItemPojo> updateItemPojoList;

    /**
     * GETTER
     * @return
     */
    public Boolean getAsyncBoolean() {
        return asyncBoolean;
    }

    /**
     * SETTER
     * @param asyncBoolean
     * @return
     */
    public UpdatePojo setAsyncBoolean(Boolean asyncBoolean) {
        this.asyncBoolean = asyncBoolean;
        return this;
    }

    /**
     * GETTER
     * @return
     */
    public List<UpdateItemPojo> getUpdateItemPojoList() {
        return updateItemPojoList;
    }

    /**
     * SETTER
     * @param updateItemPojoList
     * @return
     */
    public UpdatePojo setUpdateItemPojoList(List<UpdateItemPojo> updateItemPojoList) {
        this.updateItemPojoList = updateItemPojoList;
        return this;
    }
}
