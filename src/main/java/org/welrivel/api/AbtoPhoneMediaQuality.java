/*
 * Carries a snapshot of call media statistics (round-trip times, buffer and burst jitter, and
 * received and sent packet counts) as plain long fields with getters and setters. It can cross
 * process or component boundaries as an Android Parcelable: writeToParcel flattens the eleven
 * values, and CREATOR rebuilds them through the Parcel constructor and readFromParcel.
 */
package org.welrivel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class AbtoPhoneMediaQuality implements Parcelable {

	/**
	 * Every field starts at 0 when built with the no-argument constructor, and package-private
	 * access lets same-package code assign them without the setters.
	 */
	long minRtt;
	long maxRtt;
	long avgRtt;
	
	long minBufferJitter;
	long maxBufferJitter;
	long avgBufferJitter;
	long devBufferJitter;
	
	long burstJitter;
	long avgBurstJitter;
	
	long rxPackets;
	long txPackets;
	
	public AbtoPhoneMediaQuality() {}
	public AbtoPhoneMediaQuality(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Reads the eleven longs in exactly the order writeToParcel writes them, because a Parcel
	 * carries no field names; adding, dropping or reordering a field in only one of the two
	 * methods shifts every later value.
	 */
	private final void readFromParcel(Parcel in) {
		
		minRtt = in.readLong();
		maxRtt = in.readLong();
		avgRtt = in.readLong();
		
		minBufferJitter = in.readLong();
		maxBufferJitter = in.readLong();
		avgBufferJitter = in.readLong();
		devBufferJitter = in.readLong();
		
		burstJitter = in.readLong();
		avgBurstJitter = in.readLong();
		
		rxPackets = in.readLong();
		txPackets = in.readLong();
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public long getAvgBufferJitter() {
		return avgBufferJitter;
	}
	public long getAvgBurstJitter() {
		return avgBurstJitter;
	}
	public long getAvgRtt() {
		return avgRtt;
	}
	
	public long getBurstJitter() {
		return burstJitter;
	}
	public long getDevBufferJitter() {
		return devBufferJitter;
	}
	public long getMaxBufferJitter() {
		return maxBufferJitter;
	}
	public long getMaxRtt() {
		return maxRtt;
	}
	public long getMinBufferJitter() {
		return minBufferJitter;
	}
	public long getMinRtt() {
		return minRtt;
	}
	
	public long getRxPackets() {
		return rxPackets;
	}
	public long getTxPackets() {
		return txPackets;
	}
	
	public void setAvgBufferJitter(long avgBufferJitter) {
		this.avgBufferJitter = avgBufferJitter;
	}
	public void setAvgBurstJitter(long avgBurstJitter) {
		this.avgBurstJitter = avgBurstJitter;
	}
	public void setAvgRtt(long avgRtt) {
		this.avgRtt = avgRtt;
	}
	public void setBurstJitter(long burstJitter) {
		this.burstJitter = burstJitter;
	}
	public void setDevBufferJitter(long devBufferJitter) {
		this.devBufferJitter = devBufferJitter;
	}
	public void setMaxBufferJitter(long maxBufferJitter) {
		this.maxBufferJitter = maxBufferJitter;
	}
	public void setMaxRtt(long maxRtt) {
		this.maxRtt = maxRtt;
	}
	public void setMinBufferJitter(long minBufferJitter) {
		this.minBufferJitter = minBufferJitter;
	}
	public void setMinRtt(long minRtt) {
		this.minRtt = minRtt;
	}
	public void setRxPackets(long rxPackets) {
		this.rxPackets = rxPackets;
	}
	public void setTxPackets(long txPackets) {
		this.txPackets = txPackets;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(minRtt);
		dest.writeLong(maxRtt);
		dest.writeLong(avgRtt);
		
		dest.writeLong(minBufferJitter);
		dest.writeLong(maxBufferJitter);
		dest.writeLong(avgBufferJitter);
		dest.writeLong(devBufferJitter);
		
		dest.writeLong(burstJitter);
		dest.writeLong(avgBurstJitter);
		
		dest.writeLong(rxPackets);
		dest.writeLong(txPackets);
	}
	/**
	 * Android finds this creator by the public static final name CREATOR when unparcelling, so
	 * renaming it breaks reading.
	 */
	public static final Parcelable.Creator<AbtoPhoneMediaQuality> CREATOR = new Parcelable.Creator<AbtoPhoneMediaQuality>() {
		public AbtoPhoneMediaQuality createFromParcel(Parcel in) {
			return new AbtoPhoneMediaQuality(in);
		}
		
		// The returned array holds only nulls, sized for the caller to fill.
		public AbtoPhoneMediaQuality[] newArray(int size) {
			return new AbtoPhoneMediaQuality[size];
		}
	};
}
