/*
 * Holds one message with read-only access. The six fields are package-private and have getters
 * only, so they are set by code in this package or by reflection.
 */
package quavivo.maqraafatima.models;

import java.util.Date;

/**
 * An inbox or sent message. In the sent list FromUserName is null.
 */
public class MsgClass {
    int MessageId;
    String Title;
    String Details;
    String FromUserName;
    String ToUserName;
    Date MsgDate;

    public int getMessageId() {
        return MessageId;
    }

    public String getTitle() {
        return Title;
    }

    public String getDetails() {
        return Details;
    }

    public String getFromUserName() {
        return FromUserName;
    }

    public String getToUserName() {
        return ToUserName;
    }

    public Date getMsgDate() {
        return MsgDate;
    }
}
