/*
 * Lets the user edit and save a diff analysis scheme that the opening form passes in as a
 * Base64-serialized DynamicObject under the custom parameter "schemeEntity". afterCreateNewData
 * copies the scheme's name and type into the form. A confirm click deserializes the scheme again,
 * checks the share permission when needed, writes the edited fields back and saves. It then
 * returns the saved id to the parent and closes.
 */
package kd.epm.eb.formplugin.analyze;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.olap.enums.DataRowEnum;

public class DiffAnalyzeSchemeSavePlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_confirm");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String schemeEntity = (String) this.getView().getFormShowParameter().getCustomParams().get("schemeEntity");
		// Without a passed scheme the form opens blank, and confirming later saves nothing.
		if(schemeEntity!=null) {
			DynamicObject dynamicObject = (DynamicObject) SerializationUtils.deSerializeFromBase64(schemeEntity);
			this.getModel().setValue("name", dynamicObject.getString("name"));
			this.getModel().setValue("type", dynamicObject.getString("type"));
			// Numbers starting with "D-" mark the system-created default scheme, the same prefix
			// the scheme list refuses to delete, so its type is locked.
			if(null != dynamicObject.getString("number") && dynamicObject.getString("number").startsWith("D-")){
				this.getView().setEnable(false, "type");
			}
		}
	}
	
	@Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_confirm".equals(key)) {
        	DynamicObject dynamicObject = null;
			String schemeEntity = (String) this.getView().getFormShowParameter().getCustomParams().get("schemeEntity");
			Boolean createNew = (Boolean) this.getView().getFormShowParameter().getCustomParams().get("createNew");
        	if(StringUtils.isNotEmpty(schemeEntity)) {
        		dynamicObject = (DynamicObject) SerializationUtils.deSerializeFromBase64(schemeEntity);
			}
    		// The share check runs when the new type is "2", or when an existing scheme (not
    		// createNew) already had type "2", so switching a type-"2" scheme to another type also
    		// needs the permission.
    		if("2".equals(this.getModel().getValue("type")) 
    				|| (dynamicObject != null && "2".equals(dynamicObject.getString("type")) && !createNew)) {
    			this.checkPermission("eb_diffanalysis", "share");
    		}
        	// With no scheme passed in, nothing is saved or returned to the parent; the form only
        	// closes.
        	if(dynamicObject != null) {
        		dynamicObject.set("name", this.getModel().getValue("name"));
        		dynamicObject.set("type", this.getModel().getValue("type"));
        		dynamicObject.set("status", true);
				DynamicObjectCollection col = dynamicObject.getDynamicObjectCollection("entryentity");
				// A scheme with an empty column entry gets one data column named by the localized
				// default label, so it is never saved without columns.
				if(col != null && col.size() == 0){
					DynamicObject entry = col.addNew();
					entry.set("coltype", DataRowEnum.DATA.getIndex());
					entry.set("colname", ResManager.loadKDString("默认列","DiffAnalyzeSchemeSavePlugin_0",
							"epm-eb-formplugin", new Object[0]));
				}
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        		// The parent form receives only the saved scheme's id, not the object.
        		this.getView().returnDataToParent(dynamicObject.getLong("id"));
        	}
        	this.getView().close();
        }
    }

	@Override
	public Long getModelId() {
		return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelid"));
	}

	@Override
	public String getBizAppId() {
		String appId = super.getBizAppId();
		// The BGRP app id is kept as is; any other app resolves to EB or BGM depending on
		// isNewEbForm.
		if(ApplicationTypeEnum.BGRP.getAppnum().equals(appId)) {
			return appId;
		}else {
			return isNewEbForm() ? ApplicationTypeEnum.EB.getAppnum() :ApplicationTypeEnum.BGM.getAppnum(); 
		}
	}
	
	
	
}
