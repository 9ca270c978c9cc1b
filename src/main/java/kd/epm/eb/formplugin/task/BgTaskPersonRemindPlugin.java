/*
 * Runs a task-reminder dialog that shows each recipient as an avatar card, lets the user add or
 * remove recipients, and sends a reminder through the message center by SMS or by the cloud notify
 * type. The recipient list is kept in the page cache under executorid as a Base64-serialized set
 * of user-id strings. Every add or remove rewrites that entry and calls buildFlex to redraw all
 * the cards. buildFlex also caches typeMap, which maps each card's image key to its user id so
 * that click handlers can work out which person was clicked. Message text edited in a settings
 * dialog comes back through closedCallBack and is cached for later sends.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * description:
 * 任务消息提醒插件类
 */

public class BgTaskPersonRemindPlugin extends AbstractFormPlugin {

    private static final String SETTING = "setting";

    private static final String ADDUSER = "adduser";

    private static final String IMAGEAP = "imageap";

    private static final String NAME = "model.name";

    private static final String CLOUDREMIND = "cloudremind";

    private static final String MAILREMIND = "mailremind";

    private static final String NOTEREMIND = "noteremind";

    private static final String EXECUTORID = "executorid";

    private static final String SHOWNEW = "showaddnew";

    private static final String SENDID = "sendid";

    private static final String MESSAGE = "message";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The executorid parameter is expected to be a Base64-serialized Set<String> of user ids,
        // the same format the rest of the class reads from the page cache.
        String executorid = (String)getView().getFormShowParameter().getCustomParam(EXECUTORID);
        String showAddNew = (String)getView().getFormShowParameter().getCustomParam(SHOWNEW);
        // The add-user picker stays visible only when the caller passes exactly "1"; a null or any
        // other value hides it.
        if (!"1".equals(showAddNew)){
            getView().setVisible(false,ADDUSER);
        }
        // The parameter is cached even when empty, so later reads of the cache see the caller's
        // initial recipients or nothing.
        getPageCache().put(EXECUTORID,executorid);
        if (StringUtils.isNotEmpty(executorid)){
            buildFlex(executorid);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the add-user picker is handled here; changes to other fields only reach the base
        // class.
        if (propName.equals(ADDUSER)) {
            // Only the first change row is read, so the picker is treated as a single-value user
            // field.
            DynamicObject newValueObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValueObj == null) {
                return;
            }
            String userId = newValueObj.getString("id");
            Set<String> executorids = getExecutorIdsFromCache();
            // An id that is already present is ignored, so picking the same user twice adds no
            // second card.
            if( executorids == null || executorids.contains(userId)){
                return;
            }
            executorids.add(userId);
            String executorid = SerializationUtils.serializeToBase64(executorids);
            getPageCache().put(EXECUTORID,executorid);
            buildFlex(executorid);
        }
    }

    /**
     * Returns an empty set when nothing is cached; otherwise it returns the deserialized set,
     * which the caller may change and serialize back.
     */
    private Set<String> getExecutorIdsFromCache(){
        String executorid = getPageCache().get(EXECUTORID);
        Set<String> parseId = new HashSet<>(16);
        if (StringUtils.isNotEmpty(executorid)){
            parseId =(Set<String>) SerializationUtils.deSerializeFromBase64(executorid);
        }
        return parseId;
    }

    /**
     * 构造容器
     * @param executorid
     */
    private void buildFlex(String executorid) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("flexpanelap");
        Map<String, String> typeMap = new HashMap<>(16);
        int i = 0;
        if (StringUtils.isNotEmpty(executorid)){
            Set<String> remindSet = (Set<String>) SerializationUtils.deSerializeFromBase64(executorid);
            List<Long> userIds = new ArrayList<Long>();
            userIds.addAll(IDUtils.toLongs(remindSet));
            // Avatar paths are fetched once for all ids and then looked up per card by Long id
            // inside initPersonFlex.
            Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(userIds, true);
            for (String remind : remindSet){
                FlexPanelAp flexperson = new FlexPanelAp();
                typeMap.put(IMAGEAP + i,remind);
                // Queries each user separately; an id with no user row throws here and stops the
                // rebuild.
                Map<String, String> personSelete = personSelete(remind);
                initPersonFlex(i,flexperson,personSelete,userPics);
                flexPanelAp.getItems().add(flexperson);
                // The full panel metadata is pushed again after each card is added, so the view
                // ends with every card once the loop finishes.
                getView().updateControlMetadata("flexpanelap", flexPanelAp.createControl());
                i++;
            }
        }
        // With an empty id string, an empty typeMap is still cached and no panel update is sent,
        // so the cards already shown stay on screen.
        getPageCache().put("typeMap",SerializationUtils.serializeToBase64(typeMap));
    }

    /**
     * 构造头像
     * @param counts
     * @param flexperson
     * @param personSelete
     * @param userPics
     */
    private void initPersonFlex(int counts,FlexPanelAp flexperson,Map<String, String> personSelete,Map<Long, String> userPics){
        flexperson.setKey("flexpanelap"+counts);
        Style cardStyle = new Style();
        Margin cardMargin = new Margin();
        cardMargin.setRight("10px");
        cardMargin.setTop("10px");
        cardMargin.setLeft("10px");
        cardStyle.setMargin(cardMargin);
        flexperson.setOverflow("hide");
        flexperson.setDirection("column");
        flexperson.setJustifyContent("default");
        flexperson.setAlignItems("center");
        flexperson.setWidth(new LocaleString("90px"));
        flexperson.setHeight(new LocaleString("90px"));
        flexperson.setGrow(0);
        flexperson.setShrink(0);
        flexperson.setStyle(cardStyle);
        // The vector icon is the card's remove button; clicking its vectorap key leads to
        // cancelPerson.
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey("vectorap"+counts);
        vectorAp.setFontSize(13);
        vectorAp.setGrow(0);
        vectorAp.setShrink(1);
        vectorAp.setfontClass("kdfont kdfont-tupianyulanguanbi");
        Style vectorApStyle = new Style();
        Margin vectorApMargin = new Margin();
        vectorApMargin.setLeft("40px");
        vectorApStyle.setMargin(vectorApMargin);
        vectorAp.setStyle(vectorApStyle);
        flexperson.getItems().add(vectorAp);
        ImageAp imageAp = new ImageAp();
        imageAp.setKey(IMAGEAP + counts);
        imageAp.setWidth(new LocaleString("50px"));
        imageAp.setHeight(new LocaleString("50px"));
        imageAp.setClickable(true);
        imageAp.setGrow(0);
        imageAp.setShrink(0);
        // The avatar is looked up by the queried user id converted to Long; if no path was
        // returned for that id, the image key is set to null.
        imageAp.setImageKey(userPics.get(IDUtils.toLong(personSelete.get("id"))));
        // A 100px radius on a 50px image renders the avatar as a circle.
        imageAp.setRadius("100px");
        flexperson.getItems().add(imageAp);
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("name"+counts);
        labelAp.setFontSize(13);
        labelAp.setGrow(0);
        labelAp.setShrink(0);
        labelAp.setName(new LocaleString(personSelete.get("name")));
        Style labelApStyle = new Style();
        Margin labelApMargin = new Margin();
        labelApMargin.setTop("5px");
        labelApStyle.setMargin(labelApMargin);
        labelAp.setStyle(labelApStyle);
        flexperson.getItems().add(labelAp);
    }

    /**
     * 查询用户信息
     * @param personId
     * @return
     */
    private Map<String, String> personSelete(String personId){
        Map<String, String> personMap = new HashMap<>(16);
        // Long.valueOf throws NumberFormatException if the cached id is not numeric.
        DynamicObjectCollection query = QueryServiceHelper.query("bos_user",
                "id,name,picturefield",
                new QFilter[]{
                        new QFilter("id", "=", Long.valueOf(personId))});
        // No matching user is a business error, so the whole card rebuild fails instead of leaving
        // that card out.
        if (query.size()==0){
            throw new KDBizException(ResManager.loadKDString("暂无相关提醒人信息。", "BgTaskPersonRemindPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        DynamicObject doc = query.get(0);
        personMap.put("id",doc.getString("id"));
        personMap.put("name",doc.getString("name"));
        personMap.put(IMAGEAP,doc.getString("picturefield"));
        return personMap;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These are the fixed keys. The numbered card keys such as imageap0 are created at runtime
        // and get their listeners through onGetControl.
        this.addClickListeners(SETTING,IMAGEAP,NAME,CLOUDREMIND,MAILREMIND,NOTEREMIND);
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        // Generated card controls are not in the form's compiled metadata, so a Container with
        // this key is supplied and registered for clicks; without it, clicks on the avatars and
        // remove icons would not reach click. A substring match is used because the suffix varies.
        if(key.contains("imageap")){
            Container flex = new Container();
            flex.setKey(key);
            flex.addClickListener(this);
            args.setControl(flex);
        }
        if(key.contains("vectorap")){
            Container flex = new Container();
            flex.setKey(key);
            flex.addClickListener(this);
            args.setControl(flex);
        }
    }
    @Override
    public void click(EventObject evt) {
        final String key = ((Control) evt.getSource()).getKey();
        // Avatar and remove-icon keys are matched by substring before the switch; they never equal
        // the fixed keys, so the switch then falls through to default.
        if(key.contains("imageap")){
            personMessage(key);
        }
        if(key.contains("vectorap")){
            cancelPerson(key);
        }
        switch (key){
            // MAILREMIND and NAME clicks are registered but reach only the default branch.
            case SETTING:
                openSetting();
                break;
            case CLOUDREMIND:
                cloudMessage();
                break;
            case NOTEREMIND:
                smsMessage();
                break;
            default:
                break;
        }

    }

    /**
     * 关闭提醒人
     * @param key
     */
    private void cancelPerson(String key) {
        String executorid = getPageCache().get(EXECUTORID);
        Set<String> parseId = new HashSet<>(16);
        Set<String> parseIds = new HashSet<>(16);
        if (StringUtils.isNotEmpty(executorid)){
           parseId =(Set<String>) SerializationUtils.deSerializeFromBase64(executorid);
        }
        // 提醒人至少保存一条
        if (parseId.size()==1){
            throw new KDBizException(ResManager.loadKDString("提醒人不允许为空。", "BgTaskPersonRemindPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        // Splitting on "p" takes the digits after "vectorap": "vectorap3" gives ["vectora", "3"],
        // so ps[1] is "3" and the lookup key becomes "imageap3". This depends on "p" appearing
        // only as the prefix's last letter.
        String[] ps = key.split("p");
        String typeMap = getPageCache().get("typeMap");
        Map<String, String> typeMaps = new HashMap<>(16);
        if (StringUtils.isNotEmpty(typeMap)){
            typeMaps =(Map<String, String>) SerializationUtils.deSerializeFromBase64(typeMap);
        }
        if (typeMaps.size()>0){
            String executor = typeMaps.get(IMAGEAP+ps[1]);
            // Every id except the clicked card's is copied into a new set, so the result has one
            // fewer element when the id was present.
            if (parseId.size()>1){
                for (String s : parseId){
                    if (!executor.equals(s)){
                        parseIds.add(s);
                    }
                }
            }
        }
        // If typeMap was empty, parseIds is still empty here and an empty recipient set is cached
        // and rendered.
        String remindSet = SerializationUtils.serializeToBase64(parseIds);
        getPageCache().put(EXECUTORID,remindSet);
        buildFlex(remindSet);
    }

    /**
     * 短信消息发送
     */
    private void smsMessage(){
        opinionDate("sms");
    }

    /**
     * Builds the message for the given notify type and sends it. Any exception, including one from
     * building the message, is replaced by a generic send-failure error without the original
     * cause.
     */
    private void opinionDate(String tpye){
        try {
            MessageInfo messageInfo = messageCenter(tpye);
            MessageCenterServiceHelper.sendMessage(messageInfo);
            getView().showSuccessNotification(ResManager.loadKDString("消息发送成功。", "BgTaskPersonRemindPlugin_2", "epm-eb-formplugin", new Object[0]));
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("消息发送失败。", "BgTaskPersonRemindPlugin_3", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Assembles the reminder message. Receivers are the cached executor ids, the content is the
     * cached edited text or a default prompt, and the sender comes from the sendid custom
     * parameter.
     */
    private MessageInfo messageCenter(String type){
        MessageInfo message = new MessageInfo();
        String executorid = getPageCache().get(EXECUTORID);
        String sendid = (String)getView().getFormShowParameter().getCustomParam(SENDID);
        Set<String> parseId = new HashSet<>(16);
        if (StringUtils.isNotEmpty(executorid)){
            parseId =(Set<String>) SerializationUtils.deSerializeFromBase64(executorid);
        }
        message.setTitle(ResManager.loadKDString("任务下达通知", "BgTaskPersonRemindPlugin_4", "epm-eb-formplugin", new Object[0]));
        String messageDate = getPageCache().get(MESSAGE);
        if (StringUtils.isEmpty(messageDate)){
            messageDate = ResManager.loadKDString("您有待完成的任务，请尽快处理。", "BgTaskPersonRemindPlugin_5", "epm-eb-formplugin", new Object[0]);
        }
        message.setContent(messageDate);
        // Each id is parsed with Long.valueOf, so a non-numeric id throws and opinionDate turns it
        // into the send-failure error.
        ArrayList<Long> receivers = new ArrayList<>(parseId.size());
        for (String e : parseId) {
            receivers.add(Long.valueOf(e));
        }
        message.setUserIds(receivers);
        if (StringUtils.isNotEmpty(sendid)){
            // sendid is a serialized set, and setSenderId is called once per element, so with
            // several ids the one iterated last becomes the sender.
            Set<String> sendId =(Set<String>) SerializationUtils.deSerializeFromBase64(sendid);
            for (String send : sendId){
                message.setSenderId(Long.valueOf(send));
            }
        } else {
            message.setSenderId(null);
        }
        message.setType("message");
        // The entity number and the system public account are fixed for every reminder this dialog
        // sends; only the notify type varies between the two send buttons.
        message.setEntityNumber("eb_taskmessageremin");
        message.setNotifyType(type);
        message.setPubaccNumber("systempubacc");
        return message;
    }

    /**
     * 云之家消息
     */
    private void cloudMessage(){
        opinionDate("yunzhijia");
    }

    /**
     * 人员信息
     * @param key
     */
    private void personMessage(String key){
        String typeMap = getPageCache().get("typeMap");
        String executorid = null;
        if (StringUtils.isNotEmpty(typeMap)){
            Map<String, String> typeMaps =(Map<String, String>) SerializationUtils.deSerializeFromBase64(typeMap);
            executorid = typeMaps.get(key);
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_personmessage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam(EXECUTORID,executorid);
        getView().showForm(formShowParameter);
    }

    /**
     * 消息编辑
     */
    private void openSetting(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_taskmessageseting");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        String executorid = getPageCache().get(EXECUTORID);
        // The id set is passed on still serialized, so the settings form receives the same Base64
        // format this class caches.
        formShowParameter.setCustomParam(EXECUTORID,executorid);
        String sendId = (String)getView().getFormShowParameter().getCustomParam(SENDID);
        // The caller's sendid is forwarded under the differently cased key "sendId"; the receiving
        // form must read that exact key.
        formShowParameter.setCustomParam("sendId",sendId);
        String message = getPageCache().get(MESSAGE);
        // A previously edited text is sent only if one exists, so the settings form starts empty
        // or with the last saved text.
        if (StringUtils.isNotEmpty(message)){
            formShowParameter.setCustomParam(MESSAGE,message);
        }
        // The callback id reuses MESSAGE. closedCallBack treats "success" and "fail" as status,
        // and any other non-null return value as the edited message text.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, MESSAGE));
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The return data is cast to String, so the settings form must return a string or null.
        String returnData = (String)closedCallBackEvent.getReturnData();
        if ("success".equals(returnData)){
            getView().showSuccessNotification(ResManager.loadKDString("定时消息发送成功。", "BgTaskPersonRemindPlugin_6", "epm-eb-formplugin", new Object[0]));
        } else if ("fail".equals(returnData)){
            getView().showTipNotification(ResManager.loadKDString("定时消息发送失败。", "BgTaskPersonRemindPlugin_7", "epm-eb-formplugin", new Object[0]));
        } else if (returnData != null) {
            // Any text the dialog returns becomes the message content for later sends.
            getPageCache().put(MESSAGE,returnData);
        }
    }
}
