// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.dataupload;

import java.util.Map;

public class ModelUploadService {

    public static ModelUploadService getInstance() {
        return new ModelUploadService();
    }

    public void executeUpload(long id, Map pageParam, Object pageCache, String schemeNumber) {
    }

    public void validRepeatRun(Long id) {
    }

    public boolean checkCover(Long id, Map pageParam) {
        return false;
    }
}
