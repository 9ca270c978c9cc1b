// Stand-in, not the real class: only what this project calls; keeps what is set (by property name) and gives it back.
package kd.epm.eb.business.qinganalysis.entity;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;

public class QingAnalysisDS {

    /** What is set, by property name (the field names of its store record). */
    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    public java.util.Map<String, Object> getValues() {
        return values;
    }

    public QingAnalysisDS() {
    }

    public String getName() {
        return values.get("name") == null ? null : values.get("name").toString();
    }

    /** The data model set, else the one its saved layout (data) holds. */
    public DsDataModel getDataModel() {
        return values.get("datamodel") != null || getData() == null ? (DsDataModel) values.get("datamodel")
                : com.alibaba.fastjson.JSON.parseObject(getData(), DsDataModel.class);
    }

    public long getDataset() {
        return kd.epm.eb.common.utils.IDUtils.toLong(values.get("dataset"));
    }

    public Object getFilterEmpty() {
        return values.get("filterempty");
    }

    public String getData() {
        return (String) values.get("data");
    }

    public Object getStatus() {
        return values.get("status");
    }

    public Object getBizModelId() {
        return values.get("bizmodelid");
    }

    public Object getBpFieldType() {
        return values.get("bpfieldtype");
    }

    public void setId(Long id) {
        values.put("id", id);
    }

    public void setName(ILocaleString iLocaleString) {
        values.put("name", iLocaleString);
    }

    public void setNumber(String number) {
        values.put("number", number);
    }

    public void setModelId(Long modelId) {
        values.put("modelid", modelId);
    }

    public void setBizModelId(Object bizModelId) {
        values.put("bizmodelid", bizModelId);
    }

    public void setDataset(Object dataset) {
        values.put("dataset", dataset);
    }

    public void setStatus(Object value) {
        values.put("status", value);
    }

    public void setTextField(String textFieldStr) {
        values.put("textfield", textFieldStr);
    }

    public void setValueField(String valueFieldStr) {
        values.put("valuefield", valueFieldStr);
    }

    public void setData(String data) {
        values.put("data", data);
    }

    public void setDataModel(DsDataModel dataModel) {
        values.put("datamodel", dataModel);
    }

    public void setFilterEmpty(Boolean filterEmpty) {
        values.put("filterempty", filterEmpty);
    }

    public void setBpFieldType(Object bpFieldType) {
        values.put("bpfieldtype", bpFieldType);
    }

    public void setCreatorId(Object currUserId) {
        values.put("creatorid", currUserId);
    }

    public void setCreateTime(Date now) {
        values.put("createtime", now);
    }

    public void setModifierId(Object currUserId) {
        values.put("modifierid", currUserId);
    }

    public void setModifyTime(Date now) {
        values.put("modifytime", now);
    }
}
