package kd.epm.eb.formplugin.dataModelTrans.part;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubDimsEntity;

public class DataModelThread {

    private static final DataModelThread INSTANCE = new DataModelThread();

    public static DataModelThread getInstance() {
        return INSTANCE;
    }

    public ConcurrentHashMap<Long, List<Long>> getBizByTemplate(Set collect, Long modelId) {
        return null;
    }

    public Vector<MainSubDimsEntity> getExamDims(Long modelId, Map map) {
        return null;
    }

    public Vector<MainSubDimsEntity> getTemplateDims(Map templateValues) {
        return null;
    }
}
