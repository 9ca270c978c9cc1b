package kd.epm.eb.formplugin.dataModelTrans.entity;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;

public class DataModelCurrentLine {

    public String getTableName() {
        return null;
    }

    public String getMainTableName() {
        return null;
    }

    public JSONObject getLineJsonObj() {
        return null;
    }

    public TableEntity getTableEntity() {
        return null;
    }

    public void setFieldName(String fieldName) {
    }

    public boolean isUpdate() {
        return false;
    }

    public Object getValue() {
        return null;
    }

    public String getFieldName() {
        return null;
    }

    public void setValue(Object string) {
    }

    public Map getFieldAndTypeMap() {
        return null;
    }

    public void setSkip(boolean flag) {
    }

    public void setLineJsonObj(JSONObject jsonCurLineDate) {
    }

    public void setUpdate(boolean updateSql) {
    }

    public boolean isSkip() {
        return false;
    }

    public void setFieldPart(Object number) {
    }

    public String getFormID() {
        return null;
    }

    public String getFieldPart() {
        return null;
    }
}
