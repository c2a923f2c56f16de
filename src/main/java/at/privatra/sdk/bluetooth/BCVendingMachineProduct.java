package at.privatra.sdk.bluetooth;

import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Use vending machine products if you want to propose articles/products to the customer
 * that the customer can choose from.
 */
public interface BCVendingMachineProduct extends Parcelable {

	// Implementation of Creator is required for Parcelable data.
	Creator<BCVendingMachineProduct> CREATOR = new VendingParcelCreator(1);
	
	/**
	 * Get the unique ID of the product.
	 * 
	 * @return The ID of the product.
	 */
	public int getUniqueId();
	
	/**
	 * Get the name of the product.
	 * 
	 * @return The name of the product.
	 */
	@NonNull
	public String getName();
	
	/**
	 * Get the amount of the product.
	 * 
	 * @return The amount of the product.
	 */
	public int getAmount();
	
	/**
	 * Get the decimal amount of the product.
	 * 
	 * @return The decimal amount of the product.
	 */
	public int getAmountDecimal();
	
	/**
	 * Get the URL of the image of the product.
	 * 
	 * @return The URL of the image of the product.
	 */
	public String getImageUrl();
 }
