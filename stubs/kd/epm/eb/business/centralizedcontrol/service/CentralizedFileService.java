// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.centralizedcontrol.service;

public class CentralizedFileService {

    public void exportExcel(Object[] selectPKids, Object view, Object pageCache, Long modelId) {
    }

    public String importExcel(java.util.List<String> urls, Long modelId, Object view) {
        return null;
    }
}
