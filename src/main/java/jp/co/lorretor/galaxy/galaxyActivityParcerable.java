/*
 * Carries one int through a Parcel so galaxyActivity can save and restore it across recreation;
 * writeToParcel and createFromParcel must write and read the same fields in the same order, so a
 * new field means changing both.
 */
package jp.co.lorretor.galaxy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state that galaxyActivity keeps across its recreation: the request code of a pending
 * gallery request.
 */
public class galaxyActivityParcerable implements Parcelable {
    public int activityRequestCode_ = 0;

    public static final Parcelable.Creator<galaxyActivityParcerable> CREATOR =
            new Parcelable.Creator<galaxyActivityParcerable>() {
        @Override
        public galaxyActivityParcerable createFromParcel(Parcel in) {
            galaxyActivityParcerable data = new galaxyActivityParcerable();
            data.activityRequestCode_ = in.readInt();
            return data;
        }

        @Override
        public galaxyActivityParcerable[] newArray(int size) {
            return new galaxyActivityParcerable[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(activityRequestCode_);
    }
}
