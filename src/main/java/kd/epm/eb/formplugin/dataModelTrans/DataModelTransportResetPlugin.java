/*
 * Runs a dialog in which each exported model's number can be renamed before import. On creation it
 * decodes a Base64-serialized map from the parent, keyed by file name and holding the model's
 * number and name, and writes one grid row per entry. On OK it checks every row's new number for
 * blankness, allowed characters, duplicates on the page, clashes with shownumber of existing
 * epm_model records and clashes with the numbers in the uploaded file, the last passed in as JSON.
 * The first non-empty error list is shown and the dialog stays open; otherwise two maps, file name
 * to new number and old number to new number, go back to the parent and the dialog closes.
 */
package kd.epm.eb.formplugin.dataModelTrans;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 体系传输导出文件中编码执行重命名操作弹窗
 */
public class DataModelTransportResetPlugin extends AbstractFormPlugin{
    private static final String ENTRYENTITY="entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        renderTreeEntryEntity();
    }

    /**
     * 填充单据体
     */
    private void renderTreeEntryEntity(){
        // key：文件名称   value 体系编码 + 体系名称  shownumber
        Map<String, Map<String, String>> tempFileNameShowNumberMap = getTempFileNameShowNumberMap();

        this.getModel().beginInit();
        // Creates as many rows as the map has entries; ints holds their row indexes and index
        // walks them in the map's iteration order, so grid order follows that map. An absent
        // parameter gives an empty map and no rows.
        int[] ints = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, tempFileNameShowNumberMap.size());
        int index = 0;
        for (Map.Entry<String, Map<String, String>> entry : tempFileNameShowNumberMap.entrySet()) {
            String tempJsonFileName = entry.getKey();
            Map<String, String> value = entry.getValue();
            // The inner map is read by the keys "number" and "name"; a missing key sets the field
            // to null.
            this.getModel().setValue("beforenumber", value.get("number"), ints[index]);
            this.getModel().setValue("name", value.get("name"), ints[index]);
            this.getModel().setValue("jsonfilename", tempJsonFileName, ints[index]);
            index++;
        }
        // Rows are filled between beginInit and endInit; updateView then pushes them to the client
        // grid.
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 当前文件中所有的编码 用于校验编辑后的编码与此在此文件中是否存在重复
     */
    private Set<String> getModelNumbersFromFile() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object modelNumbersFromFileObj = formShowParameter.getCustomParam("modelNumbersFromFile");
        // Without the parameter the set is empty, so the check against file numbers never rejects
        // a row.
        if (modelNumbersFromFileObj == null) {
            return new HashSet<>(16); // 默认为空集合
        }
        // The parameter is a JSON string, read back as a raw Set of numbers.
        return SerializationUtils.fromJsonString(modelNumbersFromFileObj.toString(), Set.class);
    }

    /**
     * 传来与文件名称对应的体系编码和体系名称数据 key：文件名称   value 体系编码 + 体系名称
     */
    private Map<String, Map<String, String>> getTempFileNameShowNumberMap() {
        // 初始化默认结果
        Map<String, Map<String, String>> result = new HashMap<>(16);
        // 获取父页面参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object tempFileNameShowNumberMap = formShowParameter.getCustomParam("tempFileNameShowNumberMap");
        if (tempFileNameShowNumberMap == null) {
            return result;
        }
        // Unlike the file-number set, this parameter is Base64 Java serialization, cast unchecked
        // to the nested map type.
        return (Map<String, Map<String, String>>) SerializationUtils.deSerializeFromBase64(tempFileNameShowNumberMap.toString());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if("btn_ok".equals(key)){
            // 数据获取与校验
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            List<String> afterNumbers=new ArrayList<>(16);
            // 数据库中编码 shownumber
            DynamicObjectCollection query = QueryServiceHelper.query("epm_model", "shownumber", null);
            Set<String> allModelNumbers=new HashSet<>(16);
            for (DynamicObject dynamicObject : query) {
                allModelNumbers.add(dynamicObject.getString("shownumber"));
            }
            // 告知父页面返回内容 key
            Map<String, Object> returnData = new HashMap<>(16);
            // key：文件名称 value修改后的体系编码
            Map<String, String> fileNameAfterNumberMap=new HashMap<>(16);
            // key:修改前编码 value修改后编码——页面上所有的编码
            Map<String, String> beforeAfterNumberMap=new HashMap<>(16);
            // 当前文件中所有的编码 用于校验编辑后的编码与此在此文件中是否存在重复
            Set<String> modelNumbersFromFile = getModelNumbersFromFile();

            // 编辑后为空的行号
            List<String> emptyRowIndex=new ArrayList<>(16);
            // 编辑后的编码在本页面中已经存在
            List<String> repeatInPage=new ArrayList<>(16);
            // 编辑后的编码在本系统中已经存在
            List<String> repeatInSys=new ArrayList<>(16);
            // 编号带有特殊字符
            List<String> specialChar = new ArrayList<>(16);
            // 编辑后的编码在倒入文件中已经存在
            List<String> repeatInFileZip=new ArrayList<>(16);
            // 只能包含字母、数字、下划线
            String regEx = "[A-Za-z0-9_]+";
            Pattern pattern = Pattern.compile(regEx);
            // Incremented before use, so reported row numbers start at 1.
            int rowIndex=0;
            // 数据校验
            for (DynamicObject dynamicObject : entryEntity) {
                rowIndex++;
                // 当前行修改后的编码
                String afternumber = dynamicObject.getString("afternumber");
                String beforenumber = dynamicObject.getString("beforenumber");
                // 编辑后的编码不能为空
                if(StringUtils.isBlank(afternumber)){
                    // A blank row gets no further checks.
                    emptyRowIndex.add(rowIndex+"");
                }else{
                    // 1.数据格式校验
                    Matcher matcher =pattern.matcher(afternumber);
                    // A row failing the pattern, such as "A-1", is recorded and not checked for
                    // duplicates.
                    if(!matcher.matches()){
                        specialChar.add(rowIndex+"");
                        continue;
                    }
                    // 2 编辑后的编码在本页面中已经存在
                    if(!afterNumbers.contains(afternumber)){
                        // 3 编辑后的编码在本系统中已经存在
                        if(allModelNumbers.contains(afternumber)){
                            repeatInSys.add(rowIndex+"");
                        }else{
                            // 4.编辑后的编码在倒入文件中已经存在
                            if(CollectionUtils.isNotEmpty(modelNumbersFromFile) && modelNumbersFromFile.contains(afternumber)){
                                repeatInFileZip.add(rowIndex+"");
                            }else{
                                // An accepted row enters both result maps; a later accepted row
                                // with the same before number replaces the earlier entry in
                                // beforeAfterNumberMap.
                                afterNumbers.add(afternumber);
                                fileNameAfterNumberMap.put(dynamicObject.getString("jsonfilename"),afternumber);
                                beforeAfterNumberMap.put(beforenumber,afternumber);
                            }
                        }
                    }else{
                        repeatInPage.add(rowIndex+"");
                    }
                }
            }
            // a1 第x行修改后编码为空，请填写。
            if(CollectionUtils.isNotEmpty(emptyRowIndex)){
                this.getView().showConfirm(ResManager.loadResFormat("第%1行修改后编码为空，请填写。","DataModelTransportResetPlugin_001","epm-eb-formplugin",String.join(",",emptyRowIndex)),MessageBoxOptions.OK);
                return;
            }
            // 编码格式验证
            if(CollectionUtils.isNotEmpty(specialChar)){
                // This message text has no row placeholder, unlike the others.
                this.getView().showConfirm(ResManager.loadKDString("编码只能使用数字、字母和下划线。","BgmdModelSaveValidator_6","epm-eb-cube",String.join(",",specialChar)),MessageBoxOptions.OK);
                return;
            }
            // a2 第x行修改后编码在页面上存在重复，请重新填写。
            if(CollectionUtils.isNotEmpty(repeatInPage)){
                this.getView().showConfirm(ResManager.loadResFormat("第%1行修改后编码在页面上存在重复，请重新填写。","DataModelTransportResetPlugin_002","epm-eb-formplugin",String.join(",",repeatInPage)),MessageBoxOptions.OK);
                return;
            }
            // a3 第x行修改后编码在系统中存在重复，请重新填写。
            if(CollectionUtils.isNotEmpty(repeatInSys)){
                this.getView().showConfirm(ResManager.loadResFormat("第%1行修改后编码在系统中存在重复，请重新填写。","DataModelTransportResetPlugin_003","epm-eb-formplugin",String.join(",",repeatInSys)),MessageBoxOptions.OK);
                return;
            }
            // a4 第x行修改后编码在上传体系编码中存在重复，请重新填写。
            if(CollectionUtils.isNotEmpty(repeatInFileZip)){
                this.getView().showConfirm(ResManager.loadResFormat("第%1行修改后编码在上传体系编码中存在重复，请重新填写。","DataModelTransportResetPlugin_004","epm-eb-formplugin",String.join(",",repeatInFileZip)),MessageBoxOptions.OK);
                return;
            }
            // a5 第x行修改后编码在上传体系编码中存在重复，请重新填写。
            if(CollectionUtils.isNotEmpty(repeatInFileZip)){
                this.getView().showConfirm(ResManager.loadResFormat("第%1行修改后编码在上传体系编码中存在重复，请重新填写。","DataModelTransportResetPlugin_004","epm-eb-formplugin",String.join(",",repeatInFileZip)),MessageBoxOptions.OK);
                return;
            }
            // 将修改后的编码返回给父页面
            returnData.put("fileNameAfterNumberMap",fileNameAfterNumberMap);
            returnData.put("beforeAfterNumberMap",beforeAfterNumberMap);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
