// Stand-in for the file chooser library's LocalFile (no registry serves that library): a
// java.io.File that can travel in an Intent as a Parcelable.
package group.pals.android.lib.ui.filechooser.io.localfile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class LocalFile extends File implements Parcelable {

	private static final long serialVersionUID = 1L;

	public LocalFile(String pathname) {
		super(pathname);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getAbsolutePath());
	}

	public static final Parcelable.Creator<LocalFile> CREATOR = new Parcelable.Creator<LocalFile>() {
		@Override
		public LocalFile createFromParcel(Parcel source) {
			return new LocalFile(source.readString());
		}

		@Override
		public LocalFile[] newArray(int size) {
			return new LocalFile[size];
		}
	};
}
