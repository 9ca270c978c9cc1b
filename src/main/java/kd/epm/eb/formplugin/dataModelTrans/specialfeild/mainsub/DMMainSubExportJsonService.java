package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportJsonService;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;

/**
 * The JSON export of a main/sub model sync: the model export's JSON service, for the given main/sub model. A partial export
 * still carries the model itself, which the sync and the import of its JSON read (BgmdMainSubModelSyncService.handleModelSync).
 */
public class DMMainSubExportJsonService extends DataModelExportJsonService {

    protected MainSubModelPoJo modelEntity;

    public DMMainSubExportJsonService(MainSubModelPoJo modelEntity) {
        this.modelEntity = modelEntity;
    }

    @Override
    protected boolean isNeedAllTransForm(String formid) {
        // Only the model form is transported whole. The match ignores case, so a form id differing
        // only in case still counts.
        return DataModelTransEnum.model.getFormID().equalsIgnoreCase(formid);
    }
}
