/*
 * Rejects a URL string containing any of 22 listed punctuation characters, returning false on a
 * match and true otherwise.
 */
package utility.text;

public class UrlFormatchecker {
	
	/**
	 * An empty string passes. A null strUrl throws NullPointerException at the first contains
	 * call. Characters such as / : . ? & are not checked.
	 */
	public static boolean Test(String strUrl){
		if(
				strUrl.contains("^") ||
				strUrl.contains("%") ||
				strUrl.contains(",")||
				strUrl.contains("(")||
				strUrl.contains(")")||
				strUrl.contains("*")||
				strUrl.contains("-")||
				strUrl.contains("=")||
				strUrl.contains("+")||
				strUrl.contains("!")||
				strUrl.contains("@")||
				strUrl.contains("#")||
				strUrl.contains("$")||
				strUrl.contains("'")||
				strUrl.contains("\"")||
				strUrl.contains("[")||
				strUrl.contains("]")||
				strUrl.contains("{")||
				strUrl.contains("}")||
				strUrl.contains("`")||
				strUrl.contains("~")||
				strUrl.contains(";")
				)
			return false;
		else
			return true;
	}

}
