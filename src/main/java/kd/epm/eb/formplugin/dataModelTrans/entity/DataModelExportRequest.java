/*
 * Gathers what a caller asks to export: model ids, a selected model number, an export type and
 * option flags. It turns them into one DataModelExportParam per model the first time the param
 * list is read. Flags are kept as Boolean so that null means not set, and each becomes a plain
 * boolean in the params.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

import java.util.List;

public class DataModelExportRequest implements java.io.Serializable {

    private List<DataModelExportParam> dataModelExportParamList = new java.util.ArrayList<>();

    private String selectModelNumber;

    /**
     * Raw list: elements of any type are accepted, and each is turned into a Long by
     * IDUtils.toLong when the params are built.
     */
    private List exportModelIdList = new java.util.ArrayList<>();

    private Object exportType;

    private Boolean checkDataValiad;

    private Boolean breakOutput;

    private Boolean useMultiThread;

    private Boolean useEncry;

    private Long transportLogId;

    public DataModelExportRequest() {
    }

    /**
     * One export param per model of the request (its id and number, the request's type and
     * options), made from the model ids when no param was given.
     */
    public List<DataModelExportParam> getDataModelExportParamList() {
        // The list is built only while it is still empty. Later calls return the same list, so ids
        // or options set after the first call are not picked up. A null id list leaves it empty.
        if (dataModelExportParamList.isEmpty() && exportModelIdList != null) {
            for (Object modelId : exportModelIdList) {
                // One query per id. When no model matches, model is null and the request's
                // selected model number is used instead.
                kd.bos.dataentity.entity.DynamicObject model = kd.bos.servicehelper.QueryServiceHelper.queryOne("epm_model", "id,number",
                        new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", modelId)});
                DataModelExportParam param = new DataModelExportParam();
                param.setModelid(kd.epm.eb.common.utils.IDUtils.toLong(modelId));
                param.setModelNumber(model == null ? selectModelNumber : model.getString("number"));
                // Only a real OutputTypeEnum is kept. Null, a string or a bare code all become
                // DEFAULT; for example, setExportType(2) gives DEFAULT, not ALL.
                param.setExportType(exportType instanceof OutputTypeEnum ? (OutputTypeEnum) exportType : OutputTypeEnum.DEFAULT);
                // Boolean.TRUE.equals turns a null (unset) flag into false, so each unset option
                // is off in every param.
                param.setCheckDataValiad(Boolean.TRUE.equals(checkDataValiad));
                param.setBreakOutput(Boolean.TRUE.equals(breakOutput));
                param.setUseMultiThread(Boolean.TRUE.equals(useMultiThread));
                param.setUseEncry(Boolean.TRUE.equals(useEncry));
                dataModelExportParamList.add(param);
            }
        }
        return dataModelExportParamList;
    }

    public String getSelectModelNumber() {
        return selectModelNumber;
    }

    public void setExportModelIdList(List modelIdList) {
        this.exportModelIdList = modelIdList;
    }

    public void setExportType(Object exportType) {
        this.exportType = exportType;
    }

    public void setCheckDataValiad(Boolean checkDataValiad) {
        this.checkDataValiad = checkDataValiad;
    }

    public void setBreakOutput(Boolean breakOutput) {
        this.breakOutput = breakOutput;
    }

    public void setUseMultiThread(Boolean useMultiThread) {
        this.useMultiThread = useMultiThread;
    }

    public void setUseEncry(Boolean useEncry) {
        this.useEncry = useEncry;
    }

    public void setTransportLogId(Long transportLogId) {
        this.transportLogId = transportLogId;
    }

    public void setSelectModelNumber(String selectNumber) {
        this.selectModelNumber = selectNumber;
    }

    public Long getTransportLogId() {
        return transportLogId;
    }
}
