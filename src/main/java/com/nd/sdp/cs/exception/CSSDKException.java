package com.nd.sdp.cs.exception;

import com.nd.sdp.cs.common.cssdkhttpclient.ErrorResponse;

/**
 * Carries an optional HTTP status code and an ErrorResponse alongside the message.
 */
public class CSSDKException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays 0 unless a constructor or the setter supplies a code.
	 */
	private int statusCode;
	private  ErrorResponse errorResponse;
  /**
   * Instantiates a new CS sDK exception.
   */
  public CSSDKException() {
    super();
  }

  /**
   * Instantiates a new CS sDK exception.
   *
   * @param message the message
   * @param cause the cause
   * @param enableSuppression the enable suppression
   * @param writableStackTrace the writable stack trace
   */
  public CSSDKException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  /**
   * Instantiates a new CS sDK exception.
   *
   * @param message the message
   * @param cause the cause
   */
  public CSSDKException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Instantiates a new CS sDK exception.
   *
   * @param cause the cause
   */
  public CSSDKException(final Throwable cause) {
    super(cause);
  }

/**
 * The ErrorResponse must be non-null, because its message becomes this exception's message.
 */
public CSSDKException(ErrorResponse message) {
	super(message.getMessage());
	this.errorResponse=message;
	
}

public CSSDKException(ErrorResponse message,int statusCode) {
	// Delegating first keeps the ErrorResponse and message set before the status is stored.
	this(message);
	this.statusCode=statusCode;	
}

public CSSDKException(String message) {
	super(message);
}

public CSSDKException(String message,int statusCode) {
	super(message);
	this.statusCode=statusCode;
}

public ErrorResponse getErrorResponse() {
	return errorResponse;
}

public void setErrorResponse(ErrorResponse errorResponse) {
	this.errorResponse = errorResponse;
}

public int getStatusCode() {
	return statusCode;
}

public void setStatusCode(int statusCode) {
	this.statusCode = statusCode;
}




}
