/*
 * Edits an OLAP data source: tests connections, builds the connection URL and stores the
 * credentials encrypted. Loading decrypts the username and password, so the form shows plain text.
 * On save, the code checks a new record's number for uniqueness, rebuilds dataconnect from address
 * and port, fills an empty account id and tests the connection. Only when the test passes are the
 * credentials encrypted and the save allowed to go on. After a successful save the epm_datasource
 * entity cache is cleared. Records flagged "quote" have their connection fields disabled.
 */
package kd.epm.eb.formplugin.model;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.DataSourceUtils;
import kd.epm.eb.common.utils.EncryptUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.lang3.StringUtils;

public class EpmDataSourceEditPlugin extends AbstractBasePlugin {

    private static final Boolean FALSE_VALUE = Boolean.FALSE;

    private static final Boolean TRUE_VALUE = Boolean.TRUE;

    @Override
    public void initialize() {
        // Registers the toolbar so itemClick receives the test button.
        this.addItemClickListeners("toolbarap");// 注册监听
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The quote flag is unboxed directly; a set flag disables the four connection fields.
        boolean quote = (Boolean) this.getModel().getValue("quote");
        if (quote) {
            this.getView().setEnable(FALSE_VALUE, "serveraddress", "port", "username", "password");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();// 获取被点击的按钮的标识
        if ("baritemtest".equals(itemKey)) {
            // Uses the same check as save, including the account check and both connection tests.
            boolean isSuccess = testConn();
            if (isSuccess) {
                this.getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "EpmDataSourceEditPlugin_0",
                        "epm-eb-formplugin"));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("连接失败。", "EpmDataSourceEditPlugin_1",
                        "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Reads fields trimmed with null turned into "", verifies the account, and then runs two
     * connection tests that must both pass.
     */
    protected boolean testConn() {

        String connect = (String) this.getModel().getValue("dataconnect");
        String address =
                this.getModel().getValue("serveraddress") != null ? this.getModel().getValue("serveraddress").toString()
                        .trim() : "";
        String port =
                this.getModel().getValue("port") != null ? this.getModel().getValue("port").toString().trim() : "";
        String username =
                this.getModel().getValue("username") != null ? this.getModel().getValue("username").toString().trim()
                        : "";
        String password =
                this.getModel().getValue("password") != null ? this.getModel().getValue("password").toString().trim()
                        : "";
        String accountId = (String) this.getModel().getValue("accountid");
        // A record whose account does not verify fails at once, with no connection attempted.
        if (!DataSourceUtils.verifyAccount((Long)this.getModel().getValue("id"), accountId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前数据源不是该数据中心创建，请重新创建数据源。", "ConnectionManager_1","epm-eb-common"));
            return false;
        }

        if (StringUtils.isEmpty(connect)) {
            StringBuilder dataConnect = new StringBuilder("http://");
            dataConnect.append(address).append(':').append(port).append(
                    "/bos-olap-webserver/services/httpolap");
            connect = dataConnect.toString();
        }
        boolean re = ShrekOlapServiceHelper.olapConnectTest(connect, username, password);
        if (re) {
            // The second test, by address and port, runs only if the URL test passed.
            re = ShrekOlapServiceHelper.olapConnectTest(address, port, username, password);
        }
        return re;
    }

    @Override
    public void beforeBindData(EventObject e) {

        IDataModel iDataModel = this.getModel();
        // Only non-blank values are decrypted; from here on the model holds plain text until save
        // encrypts it again.
        if (StringUtils.isNotBlank(iDataModel.getValue("username").toString())) {
            iDataModel.setValue("username", EncryptUtils.aesDecrypt(iDataModel.getValue("username").toString()));
        }

        if (StringUtils.isNotBlank(iDataModel.getValue("password").toString())) {
            iDataModel.setValue("password", EncryptUtils.aesDecrypt(iDataModel.getValue("password").toString()));
        }

        // Quoted records also lose the save button and the number, name and description fields, a
        // wider lock than afterLoadData applies.
        if (this.getModel().getDataEntity().getBoolean("quote")) {
            this.getView().setEnable(FALSE_VALUE, "baritemsave", "number", "name", "discription", "serveraddress",
                    "port", "username", "password");
        }

    }

    // 执行前的判断方法
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            // The duplicate-number check runs only for unsaved records, whose id is "0"; the
            // number is lowercased before the exists query.
            if (args.getSource() instanceof Save && "0".equals(this.getModel().getValue("id").toString())) {
                // 校验数据源编码不能重复
                String number = this.getModel().getValue("number").toString().toLowerCase();
                QFBuilder qfBuilder = new QFBuilder("number", "=", number);
                if (QueryServiceHelper.exists("epm_datasource", qfBuilder.toArrays())) {
                    this.getView().showTipNotification(ResManager.loadKDString("编码已存在。",
                            "EpmDataSourceEditPlugin_2", "epm-eb-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            // 获取所有需要连接的数据库参数
            final String serveraddress = this.getModel().getValue("serveraddress").toString().trim();
            final String port = this.getModel().getValue("port").toString().trim();
            final StringBuilder dataconnect = new StringBuilder("http://");
            dataconnect.append(serveraddress).append(':').append(port).append(
                    "/bos-olap-webserver/services/httpolap");
            // dataconnect is rebuilt on every save, replacing any typed value, and this happens
            // before testConn so the test uses the new URL.
            this.getModel().setValue("dataconnect", dataconnect.toString());

            String accountId = (String) this.getModel().getValue("accountid");
            if (StringUtils.isEmpty(accountId)) {
                // An empty account id is filled from the current request so that the account check
                // in testConn can pass for new records.
                this.getModel().setValue("accountid", RequestContext.get().getAccountId());
            }
            // 连接状态
            boolean isSuccess = testConn();
            if (!isSuccess) {
                // On failure the credentials stay in plain text, so the form still shows them
                // and a later save encrypts them only once.
                this.getView().showErrorNotification(ResManager.loadKDString("连接失败。", "EpmDataSourceEditPlugin_1",
                        "epm-eb-formplugin"));
                // Cancelling stops the save, so nothing is written with unencrypted credentials.
                args.setCancel(true);
                return;
            }
            // Encryption comes after the test because testConn sends the plain values read from
            // the model.
            this.getModel().setValue("username", EncryptUtils.aesEncrypt(this.getModel().getValue("username").toString()));
            this.getModel().setValue("password", EncryptUtils.aesEncrypt(this.getModel().getValue("password").toString()));
        }
    }

    // 调用操作后的方法
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 操作失败不执行
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        // The cache is cleared only after a successful save; failed operations returned above.
        FormOperate operate = (FormOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            // 更新缓存
            CacheServiceHelper.clearEntityCache("epm_datasource");
        }
    }

    /*
     * 是否需要校验查看权限
     */
    public Boolean needCheckViewPerm() {
        return false;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Marks the model unchanged as the form closes, so values written by the code, such as the
        // decrypted credentials, are not treated as pending edits.
        this.getModel().setDataChanged(false);
    }

}
