/*
 * Carries one event's details as public fields that Gson fills from JSON, and it can also travel
 * through an Android Parcel. writeToParcel and the Parcel constructor handle the fields in the
 * same fixed order, so any field added or moved must change both together.
 */
package brarevo.minecraft.modsforminecraftpe.event;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class EventInfo implements Parcelable {

	public boolean ended;
	public int endTime;
	public String bannerUrl, imageUrl, thumbUrl, status, eventType;
	public String id, title, description, link, prize;
	public List terms, howToSteps;
	public int startTime;

	/**
	 * Reads in exactly the order writeToParcel writes; any mismatch shifts every later value.
	 */
	protected EventInfo(Parcel in) {
		imageUrl = in.readString();
		thumbUrl = in.readString();
		bannerUrl = in.readString();
		status = in.readString();
		eventType = in.readString();
		terms = in.readArrayList(EventInfo.class.getClassLoader());
		howToSteps = in.readArrayList(EventInfo.class.getClassLoader());
		endTime = in.readInt();
		startTime = in.readInt();
		prize = in.readString();
		link = in.readString();
		description = in.readString();
		title = in.readString();
		id = in.readString();
		// The boolean travels as an int, 1 for true, and any non-zero value reads back as true.
		ended = in.readInt() != 0;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imageUrl);
		dest.writeString(thumbUrl);
		dest.writeString(bannerUrl);
		dest.writeString(status);
		dest.writeString(eventType);
		dest.writeList(terms);
		dest.writeList(howToSteps);
		dest.writeInt(endTime);
		dest.writeInt(startTime);
		dest.writeString(prize);
		dest.writeString(link);
		dest.writeString(description);
		dest.writeString(title);
		dest.writeString(id);
		dest.writeInt(ended ? 1 : 0);
	}

	/**
	 * Parcelable requires a public static CREATOR, which the platform uses to rebuild instances
	 * and arrays.
	 */
	public static final Parcelable.Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
		@Override
		public EventInfo createFromParcel(Parcel in) {
			return new EventInfo(in);
		}

		@Override
		public EventInfo[] newArray(int newSize) {
			return new EventInfo[newSize];
		}
	};
}
