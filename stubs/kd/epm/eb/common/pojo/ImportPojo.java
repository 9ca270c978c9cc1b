// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class ImportPojo {

    public ImportPojo() {
    }

    public List<UploadFilePojo> getUploadFilePojoList() {
        return null;
    }

    public void setSupportFileTypeStringSet(HashSet hashSet) {
    }

    public void setMaximumQuantityInteger(int value) {
    }

    public void setSupportDownloadTemplateBoolean(boolean flag) {
    }

    public void setCheckClassNameString(String name) {
    }

    public void setCheckParamString(Object jsonString) {
    }

    public Object getSupportDownloadTemplateBoolean() {
        return null;
    }

    public void setUploadFilePojoList(List uploadFilePojoList) {
    }

    public void setImportTypeString(Object string) {
    }

    public int getMaximumQuantityInteger() {
        return 0;
    }

    public Collection<?> getSupportFileTypeStringSet() {
        return null;
    }

    public String getCheckClassNameString() {
        return null;
    }
}
