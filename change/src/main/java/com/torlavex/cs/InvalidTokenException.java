package com.torlavex.cs;

/**
 * This exception is thrown when an attempt
 * is made to parse a token and the token
 * fails to parse. This indicates that the
 * token is most likely not a valid token
 */
public class InvalidTokenException extends ChangeRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null unless a constructor taking the token is used.
	 */
	private String invalidToken =  null;


    /**
     * Constructor to recreate an InvalidTokenException with
     * a specific message and invalid token.
     * @param message The message for this exception.
     * @param invalidToken The token that failed to parse.
     */
    public InvalidTokenException( String message, String invalidToken)
    {
        super(message);
        this.invalidToken = invalidToken;
    }


    /**
     * constructor to recreate a generic InvalidTokenException.
     */
    public InvalidTokenException( )
    {
        // Uses an empty message rather than none.
        super("");

    }


    /**
     * Constructor to recreate an InvalidTokenException with
     * a throwable.
     * @param n the throwable
     */
    public InvalidTokenException( Throwable n )
    {
        super( n );
    }

    /**
     * Constructor to recreate an InvalidTokenException with
     * a throwable and the invalid token.
     * @param invalidToken The token that failed to parse.
     * @param n the throwable
     */
    public InvalidTokenException( String invalidToken, Throwable n )
    {
        // The order here is token then cause, unlike the (message, token) constructor. The message
        // comes from the cause.
        super( n );
        this.invalidToken = invalidToken;
    }

    /**
     * May return null when no token was given.
     */
    public String getInvalidToken(){
    	return this.invalidToken;
    }



}
