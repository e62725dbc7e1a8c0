/*
 * Turns a GATT characteristic's property bit mask into readable words.
 */
package cn.torrozo.mmwatch.utils;

import android.bluetooth.BluetoothGattCharacteristic;

public class CheckBlueToothCharacter {

    /**
     * The characteristic's properties as words, for example "READ WRITE NOTIFY".
     */
    public static String describeProperties(BluetoothGattCharacteristic characteristic) {
        int properties = characteristic.getProperties();
        StringBuilder sb = new StringBuilder();
        // Bits are tested in a fixed order, so a mask of 0x1A (READ 0x02, WRITE 0x08, NOTIFY 0x10)
        // gives "READ WRITE NOTIFY"; bits not tested here, such as BROADCAST, are ignored.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) sb.append("READ ");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) sb.append("WRITE ");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) sb.append("WRITE_NO_RESPONSE ");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) sb.append("NOTIFY ");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) sb.append("INDICATE ");
        // trim removes the trailing space, and a mask with none of these bits gives an empty
        // string.
        return sb.toString().trim();
    }
}
