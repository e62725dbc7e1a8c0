/*
 * Converts between byte arrays and hex text, and copies byte ranges.
 */
package cn.torrozo.mmwatch.utils;

public class HexString {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex, two digits a byte: {0x0f, 0xff} gives "0FFF".
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b >> 4 sign-extends a negative byte, so the & 0x0f is what keeps only the high
            // digit; 0xff gives 15 and 15, which is "FF".
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // Integer division drops an odd last digit, so "ABC" gives one byte.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt accepts either case and throws NumberFormatException on a non-hex pair;
            // "FF" gives 255, which the cast wraps to -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The length bytes of src from start on.
     */
    public static byte[] subBytes(byte[] src, int start, int length) {
        byte[] bytes = new byte[length];
        // arraycopy throws when start + length runs past the end of src.
        System.arraycopy(src, start, bytes, 0, length);
        return bytes;
    }
}
