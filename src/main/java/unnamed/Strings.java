/*
 * Repeats a string a given number of times. It returns early for zero, one or an empty string, and
 * checks for overflow before sizing the builder exactly.
 */
package unnamed;

/**
 * Commonly used {@link String} operations.
 */
public abstract class Strings {
	
	/**
	 * Repeat str numTimes times.
	 */
	static public String repeat (String str, int numTimes){
	    if(numTimes < 0){
	    	MessageErrorThrower.throwWithIndex("count is negative: ", numTimes);
	    	return null;
	    }

	    if(numTimes == 0 || str.length() == 0){
	    	return "";
	    }
	    
	    if(numTimes == 1){
	    	return str;
	    }
	    
	    // Dividing avoids overflow in the check itself: for length 10 and 300,000,000 repeats,
	    // 2,147,483,647 / 300,000,000 = 7, and 10 > 7, so it throws.
	    if(str.length() > Integer.MAX_VALUE / numTimes){		    	
	    	throw new OutOfMemoryError("Repeating " + str.length() + " bytes String " + numTimes + " times will produce a String exceeding maximum size.");
	    }
	    
	    StringBuilder sb = new StringBuilder(str.length()*numTimes);
	    for(int i = 0; i < numTimes; ++i){
	    	sb.append(str);
	    }    
	    return sb.toString();
	}

}
