// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class ImportPojo {

    private List<UploadFilePojo> uploadFilePojoList;
    private java.util.Set<String> supportFileTypeStringSet;
    private Integer maximumQuantityInteger;
    private Boolean supportDownloadTemplateBoolean;
    private String checkClassNameString;
    private String checkParamString;
    private String importTypeString;

    public ImportPojo() {
    }

    public List<UploadFilePojo> getUploadFilePojoList() {
        return uploadFilePojoList;
    }

    public ImportPojo setSupportFileTypeStringSet(java.util.Set<String> supportFileTypeStringSet) {
        this.supportFileTypeStringSet = supportFileTypeStringSet;
        return this;
    }

    public ImportPojo setMaximumQuantityInteger(Integer value) {
        this.maximumQuantityInteger = value;
        return this;
    }

    public ImportPojo setSupportDownloadTemplateBoolean(Boolean supportDownloadTemplateBoolean) {
        this.supportDownloadTemplateBoolean = supportDownloadTemplateBoolean;
        return this;
    }

    public ImportPojo setCheckClassNameString(String name) {
        this.checkClassNameString = name;
        return this;
    }

    public ImportPojo setCheckParamString(String jsonString) {
        this.checkParamString = jsonString;
        return this;
    }

    public Boolean getSupportDownloadTemplateBoolean() {
        return supportDownloadTemplateBoolean;
    }

    public ImportPojo setUploadFilePojoList(List<UploadFilePojo> uploadFilePojoList) {
        this.uploadFilePojoList = (List<UploadFilePojo>) (Object) uploadFilePojoList;
        return this;
    }

    public ImportPojo setImportTypeString(String importTypeString) {
        this.importTypeString = importTypeString;
        return this;
    }

    public Integer getMaximumQuantityInteger() {
        return maximumQuantityInteger;
    }

    public java.util.Set<String> getSupportFileTypeStringSet() {
        return supportFileTypeStringSet;
    }

    public String getCheckClassNameString() {
        return checkClassNameString;
    }
    public String getCheckParamString() {
        return checkParamString;
    }

    public String getImportTypeString() {
        return importTypeString;
    }

}
