package com.lantadex.drawing.error;

/**
 * AppError: 
 * object that contain error codes specifying a result.
 * 
 */
public class AppError
{
	// Origin id
	public int origin = -1;

	// Error code result of operation
	public ErrorCode errorCode = null;

	/**
	 *  Default constructor. 
	 */
	public AppError()
	{
		// -1 and null are the unset values; the default constructor repeats the field
		// initialisers.
		origin = -1;
		errorCode = null;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param origin
	 * 			The error origin id.
	 * @param errorCode
	 * 			The error code result.	
	 */
	public AppError( int origin, ErrorCode errorCode )
	{
		this.origin = origin;
		this.errorCode = errorCode;
	}
	
	/**
	 *  Returns this <tt>AppError</tt> as a String.
	 * 
	 * @return string representing current object.
	 */
	public String toString()
	{
		// An unset errorCode prints as "null".
		return 
			"AppError [origin=" + this.origin +
			", errorCode=" + this.errorCode + "]";
	}
};
