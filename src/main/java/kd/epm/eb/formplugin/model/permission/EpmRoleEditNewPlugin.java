/*
 * Customises the platform role editor for budget apps. initialize builds the function-permission
 * tree from a filtered app-number list and a permission dimension, both resolved through page
 * caches and form params. The app list drops the BGM and BGMD apps, and sometimes BGRP, depending
 * on which report types exist among all epm_model records. beforeClick stops "btn_addnode" from
 * carrying the EB app node, and its cloud and root nodes, into the selection.
 */
package kd.epm.eb.formplugin.model.permission;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.permission.formplugin.plugin.RoleEditNewPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class EpmRoleEditNewPlugin extends RoleEditNewPlugin {

    @Override
    public void initialize() {
        // Variables are set up first, because the helpers below read permPageCacheUtil and the
        // view before the tree utility is built from their results.
        this.initialVariable();
        Boolean isNewEb = this.isNewEb();
        String showAppNumbers = this.get2ShowAppNumbers();
        permPageCacheUtil.put("FormShowParam_appNum", showAppNumbers);
        allFuncPermTreeUtil = new EpmAllFuncPermTreeUtil(this.allFuncPermTreeView, showAppNumbers, this.getPermDimType(), true, isNewEb);
        this.addListener();
        this.initializeDataPermCache();
    }

    private String get2ShowAppNumbers() {
        IFormView view = getView();
        // The filtered list is cached under "toShowAppNumbers", so the scan of epm_model runs only
        // once per page.
        String appNumbers = view.getPageCache().get("toShowAppNumbers");
        if (StringUtils.isEmpty(appNumbers)) {
            appNumbers = permPageCacheUtil.get("FormShowParam_appNum");
            if (StringUtils.isNotEmpty(appNumbers)) {
                // A HashSet removes duplicates, but String.join below then emits the numbers in
                // hash order, not in their input order.
                Set<String> numberSet = Sets.newHashSet(appNumbers.split(","));
                // 下面需要把不需要的权限功能页面过滤掉以免显示
                boolean hasNewEb = false;
                boolean hasMd = false;
                // Scans every epm_model record with a null filter, only to learn whether any BG or
                // BGMD report type exists.
                for (DynamicObject model : QueryServiceHelper.query("epm_model", "reporttype", null)) {
                    String modelType = model.getString("reporttype");
                    if (ApplicationTypeEnum.BG.getIndex().equals(modelType)) {
                        hasNewEb = true;
                    } else if (ApplicationTypeEnum.BGMD.getIndex().equals(modelType)) {
                        hasMd = true;
                    }
                }
                // 根据模型扩展情况, 来影响应用编码的显示情况
                if (hasMd || hasNewEb) {        // 若有新版本模型则需要新格式的权限
                    // When BG models exist but no BGMD model does, BGRP stays and only the BGM and
                    // BGMD app numbers are dropped.
                    if (!hasMd) {                // 无数据中心模型时不显示数据中心相关应用
                        numberSet.remove(ApplicationTypeEnum.BGM.getAppnum());
                        numberSet.remove(ApplicationTypeEnum.BGMD.getAppnum());
                    }
                } else {                // 既无新版本模型也无数据中心模型, 则可以不显示新格式的权限
                    numberSet.remove(ApplicationTypeEnum.BGM.getAppnum());
                    numberSet.remove(ApplicationTypeEnum.BGMD.getAppnum());
                    numberSet.remove(ApplicationTypeEnum.BGRP.getAppnum());
                }
                appNumbers = String.join(",", numberSet);
            }
            // The result is cached even when it is empty, so later calls return that empty value
            // instead of recomputing.
            view.getPageCache().put("toShowAppNumbers", appNumbers);
        }
        return appNumbers;
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_addnode");
    }

    private String getPermDimType() {
        //自定义 维度
        String permDimType =  permPageCacheUtil.get("FormShowParam_dimension");
        // A non-empty page-cache value wins. Otherwise the order is the "_edit" param, the plain
        // param, the parent view's param, and finally the "bos_org" default.
        if(StringUtils.isEmpty(permDimType)){
            permDimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
            if (StringUtils.isEmpty(permDimType)) {
                permDimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
                if (StringUtils.isEmpty(permDimType)) {
                    IFormView parentView = this.getView().getParentView();
                    if (parentView != null) {
                        permDimType = (String) parentView.getFormShowParameter().getCustomParam("FormShowParam_dimension");
                    }
                }
                if (StringUtils.isEmpty(permDimType)) {
                    permDimType = "bos_org";
                }
            }
        }
        return permDimType;
    }

    // 判断是否为新建模模型
    private Boolean isNewEb() {
        IFormView view = this.getView();
        if (view == null) {
            return false;
        }
        // Only a true result is cached. A false result is looked up again from the parent view on
        // every call.
        String newEbCache = this.getPageCache().get("newEbForm");
        if ("true".equals(newEbCache)) {
            return true;
        }
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return false;
        }
        String newEb = (String) parentView.getFormShowParameter().getCustomParam("newEbForm");
        boolean isNewEb = "true".equals(newEb);
        if (isNewEb) {
            this.getPageCache().put("newEbForm", "true");
        }
        return isNewEb;
    }

    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String clickKey = control.getKey();
        if (!"btn_addnode".equals(clickKey)) {
            return;
        }

        List<String> selectedNodeId = this.allFuncPermTreeView.getTreeState().getSelectedNodeId();
        String ebAppId = AppMetadataCache.getAppInfo(ApplicationTypeEnum.EB.getAppnum()).getId();
        String ebAppNodeId = ebAppId + "#app";
        String cloudNodeId = "";
        boolean containEbAppNode = false;
        boolean containCloudNode = false;
        for (String nodeId : selectedNodeId) {
            // The "#cloud" marker must come after at least one character. If several cloud nodes
            // are selected, only the last one is remembered.
            if (nodeId.indexOf("#cloud") > 0) {
                containCloudNode = true;
                cloudNodeId = nodeId;
            } else if (ebAppNodeId.equals(nodeId)) {
                containEbAppNode = true;
            }
        }
        // The cloud node and "root#FIRST" are unchecked only when the EB app node is also
        // selected. A selected cloud node on its own stays checked.
        if (containEbAppNode) {
            allFuncPermTreeView.uncheckNode(ebAppNodeId); // 取消勾选智能预算应用节点
            if (containCloudNode) {
                allFuncPermTreeView.uncheckNode(cloudNodeId);
                allFuncPermTreeView.uncheckNode("root#FIRST");
            }
        }
    }
}
