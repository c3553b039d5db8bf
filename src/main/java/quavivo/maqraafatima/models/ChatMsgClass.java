/*
 * Holds one chat message with sender and receiver ids and names and an int exam id, and lets
 * Android pass it between components as a Parcelable. Setters fill the fields. writeToParcel
 * flattens them, and CREATOR rebuilds an instance through the protected Parcel constructor, which
 * reads the six values back in the order they were written.
 */
package quavivo.maqraafatima.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatMsgClass implements Parcelable {
    int exam_id;
    String ToUserID;
    String FromUserID;
    String Message;
    String FromUserName;
    String ToUserName;

    public int getExam_id() {
        return exam_id;
    }

    public void setExam_id(int exam_id) {
        this.exam_id = exam_id;
    }

    public String getToUserID() {
        return ToUserID;
    }

    public void setToUserID(String toUserID) {
        ToUserID = toUserID;
    }

    public String getFromUserID() {
        return FromUserID;
    }

    public void setFromUserID(String fromUserID) {
        FromUserID = fromUserID;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getFromUserName() {
        return FromUserName;
    }

    public void setFromUserName(String fromUserName) {
        FromUserName = fromUserName;
    }

    public String getToUserName() {
        return ToUserName;
    }

    public void setToUserName(String toUserName) {
        ToUserName = toUserName;
    }

    /**
     * Returns 0 because no field is a file descriptor that would need special parcel handling.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the parcel format: the int comes first, then the five strings. Moving
        // or adding a field here needs the same change in the Parcel constructor, or later values
        // land in the wrong fields.
        dest.writeInt(this.exam_id);
        dest.writeString(this.ToUserID);
        dest.writeString(this.FromUserID);
        dest.writeString(this.Message);
        dest.writeString(this.FromUserName);
        dest.writeString(this.ToUserName);
    }

    public ChatMsgClass() {
    }

    protected ChatMsgClass(Parcel in) {
        this.exam_id = in.readInt();
        this.ToUserID = in.readString();
        this.FromUserID = in.readString();
        this.Message = in.readString();
        this.FromUserName = in.readString();
        this.ToUserName = in.readString();
    }

    /**
     * Android finds this static field by name to unparcel the type. newArray only allocates an
     * array of the given size with every slot null.
     */
    public static final Creator<ChatMsgClass> CREATOR = new Creator<ChatMsgClass>() {
        @Override
        public ChatMsgClass createFromParcel(Parcel source) {
            return new ChatMsgClass(source);
        }

        @Override
        public ChatMsgClass[] newArray(int size) {
            return new ChatMsgClass[size];
        }
    };
}
