/*
 * Rebuilds vending objects from a Parcel, with the kind chosen by the type given at construction.
 * Type 0 yields a BCVendingMachineImpl and any other value yields a BCVendingMachineProductImpl.
 * Parcel values are read in sequence, so each read here must match the order in which the fields
 * were written.
 */
package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Creates vending objects from a parcel.
 */
public final class VendingParcelCreator implements Parcelable.Creator {
    /**
     * 0 selects vending machines; every other value selects products, in both createFromParcel and
     * newArray.
     */
    public final int type;

    public VendingParcelCreator(int type) {
        this.type = type;
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        switch (type) {
            case 0: {
                final BCVendingMachineImpl vm = new BCVendingMachineImpl();
                vm.uniqueId = source.readInt();
                vm.name = source.readString();
                vm.createdDate = (Date) source.readSerializable();
                vm.updatedDate = (Date) source.readSerializable();
                vm.sequence = source.readInt();
                vm.description = source.readString();
                vm.flags = source.readInt();
                // The products are read as a typed list through the product CREATOR, which is
                // handled by the default branch below.
                vm.products = source.createTypedArrayList(BCVendingMachineProduct.CREATOR);
                // The BluetoothDevice class loader is passed so that the parcelled device can be
                // instantiated.
                vm.device = source.<BluetoothDevice>readParcelable(BluetoothDevice.class.getClassLoader());
                vm.decodedPayload = source.createByteArray();
                vm.encodedPayload = source.createByteArray();
                // Enum.valueOf throws if the stored name does not match a BCVendingMachineState
                // constant.
                vm.state = BCVendingMachineState.valueOf(source.readString());
                vm.merchant = source.readString();
                vm.amount = source.readInt();
                vm.currency = source.readString();
                vm.sessionUuid = source.readString();
                vm.token = source.readString();
                vm.address = source.readString();
                // The flag is stored as a byte; any non-zero value reads back as true.
                vm.autoConnect = source.readByte() != 0;
                return vm;
            }
            default: {
                final BCVendingMachineProductImpl p = new BCVendingMachineProductImpl();
                p.uniqueId = source.readInt();
                p.name = source.readString();
                p.amount = source.readInt();
                p.amountDecimal = source.readInt();
                p.imageUrl = source.readString();
                return p;
            }
        }
    }

    @Override
    public final Object[] newArray(int size) {
        // For example, type 0 with size 3 returns a BCVendingMachine[3].
        switch (type) {
            case 0:
                return new BCVendingMachine[size];
            default:
                return new BCVendingMachineProduct[size];
        }
    }
}
