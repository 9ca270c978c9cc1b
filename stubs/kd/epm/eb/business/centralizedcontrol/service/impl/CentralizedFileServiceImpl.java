// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.centralizedcontrol.service.impl;

import kd.epm.eb.business.centralizedcontrol.service.CentralizedFileService;

public class CentralizedFileServiceImpl {

    public static CentralizedFileService getInstance() {
        return new CentralizedFileService();
    }
}
