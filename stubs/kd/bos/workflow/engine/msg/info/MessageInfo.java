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

    public void setUserIds(List userIds) {
        this.userIds = userIds;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setTitle(Object title) {
        this.title = title;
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

    /**
     * Only the current-locale text is kept, in the field setContent also fills, so getContent
     * returns plain text, not the locale string the platform's MessageInfo keeps.
     */
    public void setMessageContent(ILocaleString messageContent) {
        this.content = messageContent == null ? null : messageContent.getLocaleValue();
    }

    /**
     * This setter and the other empty setters below store nothing, so sender, type, tag, times,
     * ids and URL are lost, where the platform's MessageInfo keeps them.
     */
    public void setSenderId(Object userId) {
    }

    public void setType(String type) {
    }

    public void setEntityNumber(String entityNumber) {
    }

    public void setPubaccNumber(String pubaccNumber) {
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

    public void setSendTime(Date sendTime) {
    }

    public void setMessageTag(ILocaleString tag) {
    }

    public void setId(Long value) {
    }

    public void setBizDataId(Long key) {
    }

    public void setNestBillId(Long key) {
    }

    public void setContentUrl(String contentUrl) {
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public void setMessageTitle(LocaleString messageTitle) {
        this.title = messageTitle == null ? null : messageTitle.getLocaleValue();
    }

    public void setMessageContent(LocaleString messageContent) {
        this.content = messageContent == null ? null : messageContent.getLocaleValue();
    }
}
