// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.dataGather.service;

import java.util.List;

public class DataGatherGLMiddleTableService {

    public static DataGatherGLMiddleTableService getInstance() {
        return new DataGatherGLMiddleTableService();
    }

    public void deleteDataFromMiddleTable(List executes) {
    }
}
