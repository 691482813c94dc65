package app.bluetooth;

import android.util.Log;

/** Helper class. Contains various static utilities to make anything in the source a bit more simpler to debug
 */
public class LogUtils
{
    /** Controls the logging of info
     * */
    private static boolean debugEnabled = false;

    /** Helper array that contains hex digits
     * */
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();


    /** Converts a single byte into a string hex representation followed by a space
     * */
    public static String byteToHex(byte byteVal) {
        // Masking with 0xFF turns a negative byte into 0..255, so byte -100 becomes 156 (0x9C).
        int v = byteVal & 0xFF;
        char[] hexChars = new char[3];
        // High nibble then low nibble, so 156 gives '9' and 'C', and the result is "9C ".
        hexChars[0] = HEX_DIGITS[v >>> 4];
        hexChars[1] = HEX_DIGITS[v & 0x0F];
        hexChars[2] = 0x20;

        return new String(hexChars);
    }


    /** Converts a byte array into a string hex representation separated by spaces
     * */
    public static String bytesToHex(byte[] bytes) {
        // Each byte takes three chars: two hex digits and a trailing space, so {0x01, 0xFF} gives
        // "01 FF ". An empty array gives "".
        char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = HEX_DIGITS[v >>> 4];
            hexChars[j * 3 + 1] = HEX_DIGITS[v & 0x0F];
            hexChars[j*3 + 2] = 0x20; // Space
        }
        return new String(hexChars);
    }


    /** Returns whether debug logging is enabled
     */
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /** Logs the passed exception as a debug message and as an error, tagged with the name of the calling function
     * */
    public static void logException(Exception e) {
        // Frame 3 is taken as the method that called this helper, so calling it through another
        // wrapper would log the wrong method.
        StackTraceElement[] eles = Thread.currentThread().getStackTrace();
        Log.d(eles[3].getClassName(), eles[3].getMethodName() + " --- " + e.toString());
        Log.e(eles[3].getMethodName() + " --- ", e.toString(), e);
    }

    /** Logs the passed exception as a debug message and as an error with the given message
     * */
    public static void logExceptionWithMessage(String message, Exception e) {
        StackTraceElement[] eles = Thread.currentThread().getStackTrace();
        Log.d(eles[3].getClassName(), eles[3].getMethodName() + " --- " + e.toString());
        Log.e(eles[3].getMethodName() + " --- ", message, e);
    }


    /** Logs a debug message of the name of the function that was called
     * */
    public static void logCurrentMethod()
    {
        // The stack walk is skipped entirely when debugging is off.
        if (debugEnabled)
        {
            StackTraceElement[] eles = Thread.currentThread().getStackTrace();
            Log.d(eles[3].getClassName(), eles[3].getMethodName());
        }
    }


    /** Logs a debug message tagged with the calling class, in the format:
     * CurrentMethod --- Message
     * */
    public static void logDebug(String debugMessage)
    {
        if (debugEnabled)
        {
            StackTraceElement[] eles = Thread.currentThread().getStackTrace();
            Log.d(eles[3].getClassName(), eles[3].getMethodName() + " --- " + debugMessage);
        }
    }


    /**
     * This affects only logCurrentMethod and logDebug; exceptions are always logged.
     */
    public static void setDebugEnabled(boolean isDebugEnabled) {
        debugEnabled = isDebugEnabled;
    }
}
