/*
 * Holds device-model checks and a parser for Bluetooth LE advertising data. The two model checks
 * compare Build.MODEL against fixed lists, one by prefix and one by substring. parseUUIDs walks
 * the length-type-data structures of the advertised bytes and collects 16-bit and 128-bit UUIDs
 * into a list.
 */
package com.fenvevo.merchant.util;

import android.os.Build;

import com.fenvevo.android.logging.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothUtils {

    // Models of phones that have a broken Bluetooth.
    private static String[] brokenPhones = new String[]{
            "GT-P5220",
            "GT-I9300",
            "LG-D280",
            "LG-D405",
            "LG-D800",
            "LG-D802",
            "LG-D390n",
            "LG-D855",
            "LG-D855",
            "LG-D620"
    };

    private static String[] brokenPhonesMiuraPairing = new String[]{
            "LG-E460"
    };

    /**
     * Check if the phone needs to rescan bluetooth devices.
     */
    public static boolean isBTRescanRequiredForDevice() {
        String phoneModel = Build.MODEL;
        for (String broken : brokenPhones) {
            if (phoneModel.startsWith(broken)) {
                String.format("%s detected, running discovery just in case", phoneModel);
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the phone should not pair Miura devices.
     */
    public static boolean isMiuraPairingBrokenForDevice() {
        String phoneModel = Build.MODEL;
        for (String broken : brokenPhonesMiuraPairing) {
            // Substring match, unlike the prefix match above, so the listed model may appear
            // anywhere in Build.MODEL.
            if (phoneModel.contains(broken)) {
                String.format("yes, %s is broken with pairing miura devices", phoneModel);
                return true;
            }
        }
        return false;
    }

    /**
     * Parse UUIDs from advertising data
     *
     * @param advertisedData byte[] received from BluetoothAdapter.LeScanCallback
     * @return the 16 bit and 128 bit UUIDs advertised by the device.
     */
    public static List<UUID> parseUUIDs(final byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<>();

        int offset = 0;
        // Each structure starts with a length byte that counts the type byte plus the data, so len
        // - 1 data bytes follow the type; a zero length ends the scan.
        while (offset < (advertisedData.length - 2)) {
            int len = advertisedData[offset++] & 0xFF;
            if (len == 0)
                break;

            int type = advertisedData[offset++];
            switch (type) {
                case 0x03:
                case 0x02:
                    while (len > 1 && offset + 1 < advertisedData.length) {
                        int uuid16 = advertisedData[offset++] & 0xFF;
                        // The two bytes are little-endian: bytes 0x0D, 0x18 give 0x180D, which
                        // expands to 0000180d-0000-1000-8000-00805f9b34fb.
                        uuid16 += ((advertisedData[offset++] & 0xFF) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x07:
                case 0x06:
                    while (len >= 16) {
                        try {
                            // wrap the advertised bits and order them.
                            ByteBuffer buffer = ByteBuffer.wrap(advertisedData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            // The first little-endian long holds the low half and the second the
                            // high half, so the second is passed as the UUID's most significant
                            // bits below.
                            long mostSignificantBit = buffer.getLong();
                            long leastSignificantBit = buffer.getLong();
                            uuids.add(new UUID(leastSignificantBit, mostSignificantBit));
                        } catch (IndexOutOfBoundsException e) {
                            // A structure that claims more bytes than remain makes wrap throw; the
                            // error is logged, and the finally block still advances offset and len
                            // so the loop ends.
                            Log.e(e.toString());
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;
                default:
                    // Other types are skipped by jumping over their len - 1 data bytes.
                    offset += (len - 1);
                    break;
            }

        }
        return uuids;
    }
}
