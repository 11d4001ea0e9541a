/*
 * Reads and writes 16- and 32-bit integers at a byte offset in an array, in little-endian
 * (ORDER_LILIND) or big-endian (ORDER_BIGIND) order. Each method first checks that the whole field
 * fits and throws a checked Exception if it does not. Any other order value throws an Error
 * instead.
 */
package utility.buffer;

public class BytearrayParser
{
	public static final int ORDER_BIGIND 	= 878787;
	public static final int ORDER_LILIND 	= 787878;
    public static int GetInt( byte[] buffer, int nPos, int order) throws Exception
    {
    	
    	// Requires nPos + 4 <= buffer.length, so a read may end on the buffer's last byte.
    	if ( nPos + 4 > buffer.length) throw new Exception("too far size");
    	int i;
    	switch ( order) {
    	case ORDER_LILIND:
	    	// Little-endian puts the lowest byte first. Only the top byte is taken signed, so the
	    	// result is a two's-complement int: bytes 01 00 00 00 give 1, and FF FF FF FF give 255
	    	// + 255*256 + 255*65536 - 16777216 = -1.
	    	i = (buffer[nPos] & 0xff) + 
				(buffer[nPos+1] & 0xff)*256 + 
				(buffer[nPos+2] & 0xff)*256*256 + 
				(int)buffer[nPos+3]*256*256*256;
	break;
    	case ORDER_BIGIND:
			// Mirror of the little-endian case: the signed top byte comes first, so 00 00 01 00
			// gives 256.
			i = (int)buffer[nPos]*256*256*256 + 
				(buffer[nPos+1] & 0xff)*256*256 + 
				(buffer[nPos+2] & 0xff)*256 + 
				(buffer[nPos+3] & 0xff);
			break;
    	default: 
    		throw new Error("please assign the byte order");
    	}

		return i;
    }
    public static void SetInt( byte[] buffer, int nPos, int theValue, int order) throws Exception
    {
    	if ( nPos + 4 > buffer.length ) throw new Exception("too far size");
    	switch ( order) {
    	case ORDER_LILIND:
			// Each byte cast keeps only the low 8 bits of the shifted value, so 0x12345678 is
			// written as 78 56 34 12 here and as 12 34 56 78 in the big-endian case.
			buffer[nPos] = (byte)theValue;
			buffer[nPos+1] = (byte)(theValue>>8);
			buffer[nPos+2] = (byte)(theValue>>16);
			buffer[nPos+3] = (byte)(theValue>>24);
			break;
    	case ORDER_BIGIND:
			buffer[nPos] = (byte)(theValue>>24);
			buffer[nPos+1] = (byte)(theValue>>16);
			buffer[nPos+2] = (byte)(theValue>>8);
			buffer[nPos+3] = (byte)theValue;
			break;
    	default: 
    		throw new Error("please assign the byte order");
    	}
    	
    }
    
    public static int GetShort( byte[] buffer, int nPos, int order) throws Exception
    {
    	// Requires nPos + 2 <= buffer.length, the same bound style as GetInt.
    	if ( nPos + 2 > buffer.length) throw new Exception("too far size");
    	int i;
    	switch ( order) {
    	case ORDER_LILIND:
	    	// The high byte is multiplied signed and narrowed to short, so the result is
	    	// sign-extended: bytes 34 12 give 0x1234 = 4660, and FF FF give -256 + 255 = -1.
	    	i = (short)(buffer[nPos+1]*256) + (buffer[nPos] & 0xff);
	break;
    	case ORDER_BIGIND:
			i = (short)(buffer[nPos]*256) + (buffer[nPos+1] & 0xff);
			break;
    	default: 
    		throw new Error("please assign the byte order");
    	}

		return i;
    }
    /**
     * Only the low 16 bits of theValue are stored, and higher bits are dropped, so 0x12345 writes
     * the same bytes as 0x2345.
     */
    public static void SetShort( byte[] buffer, int nPos, int theValue, int order) throws Exception
    {
    	if ( nPos + 2 > buffer.length ) throw new Exception("too far size");
    	switch ( order) {
    	case ORDER_LILIND:
			buffer[nPos] = (byte)theValue;
			buffer[nPos+1] = (byte)(theValue>>8);
			break;
    	case ORDER_BIGIND:
			buffer[nPos] = (byte)(theValue>>8);
			buffer[nPos+1] = (byte)theValue;
			break;
    	default: 
    		throw new Error("please assign the byte order");
    	}
    	
    }
    
    
}
