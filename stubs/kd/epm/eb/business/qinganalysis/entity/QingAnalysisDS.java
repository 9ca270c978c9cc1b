// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.qinganalysis.entity;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;

public class QingAnalysisDS {

    public QingAnalysisDS() {
    }

    public String getName() {
        return null;
    }

    public DsDataModel getDataModel() {
        return null;
    }

    public long getDataset() {
        return 0L;
    }

    public Object getFilterEmpty() {
        return null;
    }

    public String getData() {
        return null;
    }

    public Object getStatus() {
        return null;
    }

    public Object getBizModelId() {
        return null;
    }

    public Object getBpFieldType() {
        return null;
    }

    public void setId(Long id) {
    }

    public void setName(ILocaleString iLocaleString) {
    }

    public void setNumber(String number) {
    }

    public void setModelId(Long modelId) {
    }

    public void setBizModelId(Object object) {
    }

    public void setDataset(Object object) {
    }

    public void setStatus(Object value) {
    }

    public void setTextField(String textFieldStr) {
    }

    public void setValueField(String valueFieldStr) {
    }

    public void setData(String string) {
    }

    public void setDataModel(DsDataModel dataModel) {
    }

    public void setFilterEmpty(Boolean booleanValue) {
    }

    public void setBpFieldType(Object object) {
    }

    public void setCreatorId(Object currUserId) {
    }

    public void setCreateTime(Date now) {
    }

    public void setModifierId(Object currUserId) {
    }

    public void setModifyTime(Date now) {
    }
}
