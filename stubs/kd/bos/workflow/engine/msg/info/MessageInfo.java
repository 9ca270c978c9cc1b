// Stand-in, not the real class: keeps receivers, title, content (also the message title and content texts) and notify type (for the message stand-in); the rest are plain defaults.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {

    private List<Long> userIds;
    private Object title;
    private Object content;
    private String notifyType;

    public MessageInfo() {
    }

    public void setUserIds(List list) {
        this.userIds = list;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setTitle(Object object) {
        this.title = object;
    }

    public Object getTitle() {
        return title;
    }

    public Object getContent() {
        return content;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setMessageContent(ILocaleString localeString) {
        this.content = localeString == null ? null : localeString.getLocaleValue();
    }

    public void setSenderId(Object userId) {
    }

    public void setType(String string) {
    }

    public void setEntityNumber(String string) {
    }

    public void setPubaccNumber(String string) {
    }

    public void setUserIds(ArrayList receivers) {
        this.userIds = receivers;
    }

    public void setNotifyType(String type) {
        this.notifyType = type;
    }

    public void setMessageTitle(ILocaleString title) {
        this.title = title == null ? null : title.getLocaleValue();
    }

    public void setSendTime(Date date) {
    }

    public void setMessageTag(ILocaleString tag) {
    }

    public void setId(Long value) {
    }

    public void setBizDataId(Long key) {
    }

    public void setNestBillId(Long key) {
    }

    public void setContentUrl(String string) {
    }

    public void setContent(Object object) {
        this.content = object;
    }

    public void setMessageTitle(LocaleString localeString) {
        this.title = localeString == null ? null : localeString.getLocaleValue();
    }

    public void setMessageContent(LocaleString localeString) {
        this.content = localeString == null ? null : localeString.getLocaleValue();
    }
}
