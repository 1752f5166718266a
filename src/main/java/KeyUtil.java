/**
 * Helpers for a hexadecimal key value. parseKey turns the text into a number and returns 0 when
 * the value's low 4 bits do not match a check computed from the rest, and the flag helpers test or
 * clear one high bit of the result. toText converts each byte straight to a char.
 */
public final class KeyUtil 
{
    public static String toText(byte[] aKey)
    {
        String key = "";
        
        for (int i = 0; i < aKey.length; ++i)
            key += (char) aKey[i];
        
        return key;
    }
    
    public static long parseKey(String aKey)
    {
        // Long.parseLong throws NumberFormatException for text that is not hex or does not fit a
        // signed long.
        long value = Long.parseLong(aKey, 16);
        value = Long.MAX_VALUE - (value ^ 0xB592E14C79D675A3L);
        int sig = (int) value;
        // The low 4 bits hold the check value, and the remaining bits, shifted down, form the
        // returned value.
        value = value >>> 4;
        sig = sig & 15;
        
        // Checksum check
        if (value * 777 % 16 != sig)
            return 0;
        
        return value;
    }
    
    public static long clearFlag(long aValue)
    {
        return aValue & 0xF7FFFFFFFFFFFFFFL;
    }
    
    public static boolean testFlag(long aValue)
    {
        return (aValue & 0x0800000000000000L) != 0;
    }
}
