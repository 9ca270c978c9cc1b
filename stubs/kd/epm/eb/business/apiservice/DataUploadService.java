// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// asyncModelDataUpload runs the given upload service's upload at once.
package kd.epm.eb.business.apiservice;

import java.util.Map;
import kd.bos.form.IPageCache;
import kd.epm.eb.business.dataupload.ModelUploadService;

public class DataUploadService {

    public static DataUploadService getInstance() {
        return new DataUploadService();
    }

    public void asyncModelDataUpload(Long id, Map pageParam, ModelUploadService instance, IPageCache pageCache, String schemeNumber) {
        instance.executeUpload(id, pageParam, pageCache, schemeNumber);
    }
}
