package cn.torrozo.mmwatch.utils;

import java.util.UUID;

/**
 * The watch's service 6006 with its characteristics 8001 (commands) and 8002 (commands and
 * notifications), and the standard heart rate measurement.
 */
public class BlueToothUUID {
    /**
     * Each UUID is a 16-bit value inside the Bluetooth base UUID
     * 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    public static final UUID SERVICE = UUID.fromString("00006006-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_1 = UUID.fromString("00008001-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_2 = UUID.fromString("00008002-0000-1000-8000-00805f9b34fb");
    public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
}
