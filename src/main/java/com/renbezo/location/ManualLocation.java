/*
 * Holds a user-chosen position as a Location that also carries an address string and a viewport
 * rectangle given by its north-east and south-west corners. These extra fields travel two ways:
 * through a Parcel, appended after the base Location fields, and through a private app file that
 * cache() writes and cached() reads back. Both paths rely on a fixed field order, so each writer
 * and its reader must change together. cache() only succeeds once an address is set.
 */
package com.renbezo.location;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renbezo.RenbezoApplication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ManualLocation extends Location {
	
	static final String TAG = "ManualLoc";
	
	public static final String ARCHIVE = "manual_location.data";
	
	String 					address;
	double 					neLat, neLng, swLat, swLng;
	
    /**
     * Rebuilds the base Location first, then reads the five extra fields in the order
     * writeToParcel writes them; any mismatch shifts every later value.
     */
    public static final Parcelable.Creator<ManualLocation> CREATOR = new Parcelable.Creator<ManualLocation>() {
    	public ManualLocation createFromParcel(Parcel in) {
    		ManualLocation l = new ManualLocation(android.location.Location.CREATOR.createFromParcel(in));
    		l.address = in.readString();
    		l.neLat = in.readDouble();
    		l.neLng = in.readDouble();
    		l.swLat = in.readDouble();
    		l.swLng = in.readDouble();
    		return l;
    	}

    	public ManualLocation[] newArray(int size) {
    		return new ManualLocation[size];
    	}
    };

	public ManualLocation(String provider) {
		super(provider);
	}
	
	public ManualLocation(Location location) {
		super(location);
	}
	
	public void setLocation(double lat, double lng) {
		this.setLatitude(lat);
		this.setLongitude(lng);
	}
	
	public void setAddress(String addr) {
		this.address = addr;
	}
	
	public String getAddress() {
		return address;
	}
	
	/**
	 * The difference in degrees is scaled to millionths and cast, which truncates toward zero; for
	 * example, neLat 40.5 and swLat 40.25 give 0.25 * 1E6 = 250000, and a north-east corner south
	 * of the south-west one gives a negative span.
	 */
	public int getViewportLatitudeSpanE6() {
		return (int)((neLat - swLat) * 1E6);
	}
	
	public int getViewportLongitudeSpanE6() {
		return (int)((neLng - swLng) * 1E6);
	}
	
	public void setViewportNE(double lat, double lng) {
		neLat = lat;
		neLng = lng;
	}

	public void setViewportSW(double lat, double lng) {
		swLat = lat;
		swLng = lng;
	}
	
	/**
	 * Persist to local cache so that subsequent launches pick up where we left off.
	 * @return true if successful, false otherwise.
	 */
	public boolean cache() {
		boolean success = true;
		FileOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any earlier archive, so only the most recent location is kept.
			out = RenbezoApplication.instance.openFileOutput(ManualLocation.ARCHIVE, Context.MODE_PRIVATE);
			if (out != null) {
				ObjectOutputStream oos = new ObjectOutputStream(out);
				writeToOutputStream(oos);
				oos.flush();
			}
		}
		catch (IOException e) {
			// A null address makes writeToOutputStream throw here, so false is returned; the file
			// has already been truncated, so a later cached() returns null.
			success = false;
			Log.e(TAG, "Error archiving ManualLocation: " + e.getLocalizedMessage(), e);
			e.printStackTrace();
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException ioe) {
					Log.e(TAG, "Error closing out stream:", ioe);
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Every failure, whether a missing file or short or corrupt data, is swallowed and yields
	 * null.
	 */
	public static ManualLocation cached() {
		FileInputStream in = null;
		try {
			in = RenbezoApplication.instance.openFileInput(ARCHIVE);
			if (in != null) {
				ObjectInputStream ois = new ObjectInputStream(in);
				return readFromInputStream(ois);
			}
		}
		catch (Exception e) {
			// do nothing, as invalid archive location is okay
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException ioe) {
					Log.e(TAG, "Error closing in stream:", ioe);
				}
			}
		}
		return null;
	}
	
	/**
	 * Clears the {@link ManualLocation} data from the local data archive.  No matter the success (i.e., whether the
	 * file actually existed or not), subsequent requests to retrieve {@link #cached()} will return <code>null</code>.
	 * @return true if the archive file was deleted, false otherwise.
	 */
	public static boolean clearCached() {
		return RenbezoApplication.instance.deleteFile(ManualLocation.ARCHIVE);
	}
	
    public static ManualLocation readFromInputStream(ObjectInputStream in) {
    	// Time and accuracy are not archived, so a restored location does not keep those values
    	// from the cached one.
    	ManualLocation l = new ManualLocation("manual");
    	try {
    		l.setLatitude(in.readDouble());
    		l.setLongitude(in.readDouble());
    		l.address = in.readUTF();
    		l.neLat = in.readDouble();
    		l.neLng = in.readDouble();
    		l.swLat = in.readDouble();
    		l.swLng = in.readDouble();
    	}
    	catch (IOException e) {
    		// A partial read gives null rather than a half-filled object.
    		l = null;
    	}
    	
    	return l;
    }

    public void writeToOutputStream(ObjectOutputStream out) throws IOException {
		// Checked before any bytes are written, so a missing address adds nothing of this record
		// to the stream.
		if (address == null) {
			throw new IOException("Address is not set");
		}
		out.writeDouble(getLatitude());
		out.writeDouble(getLongitude());
		out.writeUTF(address);
		out.writeDouble(neLat);
		out.writeDouble(neLng);
		out.writeDouble(swLat);
		out.writeDouble(swLng);
	}

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Base fields go first because CREATOR rebuilds them with Location.CREATOR before reading
        // the extras.
        super.writeToParcel(parcel, flags);
        parcel.writeString(address);
        parcel.writeDouble(neLat);
        parcel.writeDouble(neLng);
        parcel.writeDouble(swLat);
        parcel.writeDouble(swLng);
    }
    
    @Override
    public String toString() {
    	return "ManualLocation[provider=" + getProvider() + ",time=" + getTime() + ",latitude=" + getLatitude() + ",longitude=" + getLongitude() + ",NE [" + neLat + "," + neLng + "],SW [" + swLat + "," + swLng + "]]";
    }
    
}
