/*
 * Stand-in for com.ibm.rational.oauth.OAuthConsumers: where OAuthService finds the consumer that signed a message.
 */
package com.ibm.rational.oauth;

import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

public interface OAuthConsumers {

	OAuthConsumer getConsumer(OAuthMessage message) throws OAuthException;
}
