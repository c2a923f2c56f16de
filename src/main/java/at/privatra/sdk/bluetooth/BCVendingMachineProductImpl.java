/*
 * Mutable product record filled field by field from a server reply, exposed read-only through the
 * product interface and written into a Parcel.
 */
package at.privatra.sdk.bluetooth;

import android.os.Parcel;

import androidx.annotation.NonNull;

class BCVendingMachineProductImpl implements BCVendingMachineProduct {

	public int uniqueId;

	public String name;

	public int amount;

	/**
	 * Filled from the euro_cent key of the start-session reply, while amount comes from euro.
	 */
	public int amountDecimal;

	public String imageUrl;

	/**
	 * Create a new details-less instance.
	 */
	@SuppressWarnings("WeakerAccess")
	public BCVendingMachineProductImpl() {
		//Intentionally empty
	}

	@Override
	public int getUniqueId() {
		return this.uniqueId;
	}

	@NonNull
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int getAmount() {
		return this.amount;
	}

	@Override
	public int getAmountDecimal() {
		return this.amountDecimal;
	}

	@Override
	public String getImageUrl() {
		return this.imageUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields are written in a fixed order (id, name, amount, decimal amount, image URL), and any
	 * reader of this Parcel must use the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.uniqueId);
		dest.writeString(this.name);
		dest.writeInt(this.amount);
		dest.writeInt(this.amountDecimal);
		dest.writeString(this.imageUrl);
	}
}
