package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportJsonService;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;

/** The JSON export of a main/sub model sync: the model export's JSON service, for the given main/sub model. */
public class DMMainSubExportJsonService extends DataModelExportJsonService {

    protected MainSubModelPoJo modelEntity;

    public DMMainSubExportJsonService(MainSubModelPoJo modelEntity) {
        this.modelEntity = modelEntity;
    }
}
