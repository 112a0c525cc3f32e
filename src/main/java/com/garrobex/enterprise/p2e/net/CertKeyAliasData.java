package com.garrobex.enterprise.p2e.net;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * A data class to store certificate and key alias information:
 * an int key type and a corresponding alias string.
 * 
 * The class is parcelable. 
 * 
 */
public class CertKeyAliasData implements Parcelable {

	public int keyType;
	public String alias;

	public CertKeyAliasData() {
	}

	public CertKeyAliasData(int keyType, String alias) {
		this.keyType = keyType;
		this.alias = alias;
	}
	
	public static final Parcelable.Creator<CertKeyAliasData> CREATOR = new Parcelable.Creator() {
		
        public final CertKeyAliasData createFromParcel(Parcel in) {
        	CertKeyAliasData ret = new CertKeyAliasData();
        	// Read order must match writeToParcel, int first and then string. A mismatch misreads
        	// every field.
        	ret.keyType = in.readInt();
        	ret.alias = in.readString();
        	return ret;
        }

        public final CertKeyAliasData[] newArray(int size) {
            return new CertKeyAliasData[size];
        }
    };

	@Override
	public final int describeContents() {
		// No file descriptors are written, so no flags are reported.
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		out.writeInt(keyType);
		out.writeString(alias);
	}
}
