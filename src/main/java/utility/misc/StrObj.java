package utility.misc;

// just simple String object that can be passed in/out of functions that will allow the other function
// to modify the data supplied

public class StrObj {

	/**
	 * Starts null, and the caller reads it after the callee returns.
	 */
	public String str;
	
}
