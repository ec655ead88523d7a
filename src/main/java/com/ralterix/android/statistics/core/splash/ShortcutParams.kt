/*
 * Holds the action, package and class name for a shortcut launch and makes them Parcelable, so
 * they can pass through a Bundle. The fields are written and read in the same fixed order.
 */
package com.ralterix.android.statistics.core.splash

import android.os.Parcel
import android.os.Parcelable

data class ShortcutParams(val action: String, val packageName: String?, val className: String?) : Parcelable {
    /**
     * The reads must follow the write order in writeToParcel; action is asserted non-null, so a
     * parcel that holds a null there throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(action)
        parcel.writeString(packageName)
        parcel.writeString(className)
    }

    /**
     * Returns 0 because none of the fields is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShortcutParams> {
        override fun createFromParcel(parcel: Parcel): ShortcutParams {
            return ShortcutParams(parcel)
        }

        override fun newArray(size: Int): Array<ShortcutParams?> {
            return arrayOfNulls(size)
        }
    }

}
