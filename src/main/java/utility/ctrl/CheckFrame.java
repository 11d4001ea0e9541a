/*
 * Classifies H.264 and MPEG-4 video data by reading header bytes. AnalyzeNALUnit takes one H.264
 * NAL header byte and maps its nal_ref_idc and nal_unit_type to a DEF_264_* category. The
 * single-byte IsH264IFrame treats an SPS with nonzero nal_ref_idc as a frame start. The array form
 * scans for a start code and reports whether the first relevant NAL unit is an IDR slice.
 */
package utility.ctrl;

public class CheckFrame {
    /**
     * Categories returned by AnalyzeNALUnit.
     */
    public static final int  DEF_264_OTHER_UNDEFINE      = 0;   //For I/B/PFrame BUT Not StreamStart/End
	public static final int  DEF_264_IS_STREAMSTART      = 1;
	public static final int  DEF_264_IS_STREAMEND        = 2;
	public static final int  DEF_264_IS_IFRAMESTART      = 3;
	public static final int  DEF_264_IS_REFFRAME         = 4;
	public static final int  DEF_264_IS_OTHERFRAMESTART  = 5;
	public static final int  DEF_264_IS_OTHERIGNORE      = 6;

    /**
     * nal_unit_type values, taken from the low five bits of an H.264 NAL header.
     */
    public static final int  NALU_TYPE_SLICE             = 1;
	public static final int  NALU_TYPE_DPA               = 2;
	public static final int  NALU_TYPE_DPB               = 3;
	public static final int  NALU_TYPE_DPC               = 4;
	public static final int  NALU_TYPE_IDR               = 5;
	public static final int  NALU_TYPE_SEI               = 6;
	public static final int  NALU_TYPE_SPS               = 7;
	public static final int  NALU_TYPE_PPS               = 8;
	public static final int  NALU_TYPE_AUD               = 9;
	public static final int  NALU_TYPE_EOSEQ             = 10;
	public static final int  NALU_TYPE_EOSTREAM          = 11;
	public static final int  NALU_TYPE_FILL              = 12;

	static boolean IsMPEG4IFrame( byte bCheckByte) {
		// True when the top two bits are zero: 0x3F passes, 0x40 fails.
		return  ( bCheckByte & 0xC0 ) == 0x00 ;
	}

	/**
	 * For 0x67, nal_ref_idc is 3 and the type is 7 (SPS), so it returns true; for 0x65 (IDR) it
	 * returns false.
	 */
	static boolean IsH264IFrame( byte bCheckByte ) {
		return (AnalyzeNALUnit(bCheckByte)==DEF_264_IS_STREAMSTART );
	}
	static boolean IsH264IFrame(byte[] buffer) {
		boolean bRet = false;
		int  state = 0;
		int nPos ,nSize ;

		nSize = buffer.length;
		nPos = 0;

		while ( nSize > 0 ) {
			long data = buffer[nPos++];
			nSize--;

			// States 0 to 2 count zero bytes and state 3 needs a 1, so only the four-byte start
			// code 00 00 00 01 reaches the header check in state 4.
			switch ( state ) {
			case 0:
			case 1:
			case 2:
				if( data == 0 ) {
					state++;
				} else {
					state = 0;
				}
				break;

			case 3:
				if( data == 1 ) {
					state++;
				} else {
					state = 0;
				}
				break;

			case 4:
				// The mask also strips the sign extension of a negative byte. 00 00 00 01 65 gives
				// 5 and returns true; 00 00 00 01 41 gives 1 and returns false.
				data = ( data & 0x1F );
				if ( data == NALU_TYPE_SLICE ) {
					bRet = false;
					return bRet;
				} else if ( data == NALU_TYPE_IDR ) {
					bRet = true;
					return bRet;
				} else if (( data == 20 ) ||
						(data == 14) ) {
					state ++ ;
				} else {
					state = 0;
				}
				break;

			// After a type 14 or 20 header, the rest of the buffer is skipped and the result stays
			// false.
			case 5:
				break;   
			}
		}

		return bRet;
	}
	static   int  AnalyzeNALUnit( byte bCheckByte )
	{
		int nReturn = 0 ;
		int forbidden_zero_bit, nal_ref_idc, nal_unit_type;

		/* forbidden_zero_bit */
		forbidden_zero_bit = ( bCheckByte >> 7) & 0x01;
		/* nal_ref_idc        */
		nal_ref_idc        = ( bCheckByte >> 5 ) & 0x03 ;
		/* nal_unit_type      */
		nal_unit_type      = ( bCheckByte  ) & 0x1f ;

		/*  nal_ref_idc>0即为参考帧或参考帧片 */
		if ( nal_ref_idc > 0 )
		{
			if ( nal_unit_type == NALU_TYPE_SPS ) //SPS
				nReturn = DEF_264_IS_STREAMSTART;
			else if ( nal_unit_type == NALU_TYPE_PPS )//PPS
				nReturn = DEF_264_IS_STREAMEND;
		}
		else
		{
			// With nal_ref_idc zero, AUD through filler and SEI are marked to be ignored; other
			// types stay 0 unless the switch below sets them.
			if ((  nal_unit_type >= NALU_TYPE_AUD && nal_unit_type <= NALU_TYPE_FILL ) ||
					( nal_unit_type == NALU_TYPE_SEI ))
			{
				nReturn = DEF_264_IS_OTHERIGNORE;
			}
		}

		// This switch overrides the result above: IDR and non-IDR slices are classified whatever
		// their nal_ref_idc, and types 2 to 4 become OTHERFRAMESTART. For example, 0x68 gives
		// STREAMEND, 0x06 gives OTHERIGNORE and 0x65 gives IFRAMESTART.
		switch ( nal_unit_type)
		{
		case NALU_TYPE_IDR:
			nReturn = DEF_264_IS_IFRAMESTART;
			break ;

		case NALU_TYPE_SLICE:
			nReturn = DEF_264_IS_REFFRAME ;
			break ;
		
		default:
			if ( nal_unit_type > NALU_TYPE_SLICE && nal_unit_type < NALU_TYPE_IDR )
				nReturn =DEF_264_IS_OTHERFRAMESTART ;
			break;
		}
		return nReturn ;
	}	
}
