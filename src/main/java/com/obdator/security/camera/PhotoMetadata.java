package com.obdator.security.camera;

/**
 * A photo's image bytes and the time it was taken, with the last known location fix (position,
 * accuracy in metres and the fix's own time).
 */
public class PhotoMetadata {
	private final byte[] data;
	private final long timestamp;
	private final double latitude;
	private final double longitude;
	private final float accuracy;
	private final long locationTime;

	public PhotoMetadata(byte[] data, long timestamp, double latitude, double longitude,
			float accuracy, long locationTime) {
		this.data = data;
		this.timestamp = timestamp;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.locationTime = locationTime;
	}

	public byte[] getData() { return data; }
	public long getTimestamp() { return timestamp; }
	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public float getAccuracy() { return accuracy; }
	/** Time of the location fix, not of the photo. */
	public long getLocationTime() { return locationTime; }
}
