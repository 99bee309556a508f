package com.torlavex.cs.oauth;

import com.ibm.rational.oauth.OAuthConsumers;
import com.ibm.rational.oauth.OAuthService;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;

import org.apache.log4j.Logger;

/**
 * This class manages the OAuth consumers approved by this server and the provisional requests of
 * other servers to become consumers.
 * 
 */
@Version("%full_filespec: OAuthConsumerService.java,11:java:W#1 %")
public class OAuthConsumerService implements OAuthConsumers {
	/**
	 * Shared by all instances; messages only.
	 */
	private static final Logger log = Logger.getLogger(OAuthConsumerService.class);
	/**
	 * Bumped before every save and every remove call, including a remove of an unknown key and a
	 * save whose write then fails. Callers compare two values to see whether anything may have
	 * changed.
	 */
	private final AtomicInteger modifyCount = new AtomicInteger();

	/**
	 * Consumer returned for the key "anonymous" as long as no consumer has been approved.
	 */
	private static final OAuthConsumer ANONYMOUS_CONSUMER = new OAuthConsumer(null, "anonymous",
			"anonymous", null);

	/**
	 * Reads and writes only the approved consumers; provisional requests never reach it.
	 */
	private final OAuthUtils oauthStore;

	private Object lock = new Object();

	/**
	 * Approved consumers by consumer key. All access must be protected by {@link #lock}.
	 * 
	 * @see #provisionalConsumers
	 */
	private Map<String, OAuthConsumerWrapper> consumers = Generic.hashMap();

	/**
	 * Requests by other servers to become OAuth consumers, by consumer key. Approval or rejection
	 * is done through {@link #approveProvisionalConsumer(String)} and
	 * {@link #rejectProvisionalConsumer(String)}.
	 * 
	 * <p>
	 * Unlike {@link #consumers} this set is kept in memory only and is not written to the file.
	 * All access must be protected by {@link #lock}.
	 */
	private Map<String, OAuthConsumerWrapper> provisionalConsumers = Generic.hashMap();

	/**
	 * Does not read the file; load() calls reload() afterwards.
	 */
	OAuthConsumerService(OAuthUtils oauthStore) {
		this.oauthStore = oauthStore;
	}

	public static OAuthConsumerService load() {
		OAuthConsumerService service = new OAuthConsumerService(new OAuthUtils(new File(PTUtility
				.getWsconfigDir(), "oauth_consumers.xml")));
		service.reload();
		return service;
	}

	/** Loads consumers from a file. */
	public void reload() {
		synchronized (lock) {
			// Replaces the whole approved map with the file contents. Provisional requests are
			// left as they are.
			consumers = oauthStore.readConsumers();
		}
	}

	/**
	 * Creates a new provisional consumer and stores it, waiting for approval.
	 * 
	 * @param displayName friendly name to identify this consumer
	 * @param consumerSecret
	 * @return a newly generated consumer_key that matches {@code consumerSecret}.
	 */
	public String newProvisionalConsumerKey(String displayName, String consumerSecret) {
		// The key is generated here; the requester supplies only the secret and the name.
		String consumerKey = OAuthService.generateTokenOrSecret();

		OAuthConsumerWrapper wrapper = new OAuthConsumerWrapper(displayName, consumerKey,
				consumerSecret);
		synchronized (lock) {
			// Kept in memory only, so a pending request lasts only as long as this instance.
			provisionalConsumers.put(consumerKey, wrapper);
		}

		if (displayName == null) {
			log
					.info("Another server has requested to become an OAuth consumer. This request can be approved in OAuth section the Admin interface.");
		} else {
			log
					.info("'"
							+ displayName
							+ "' has requested to become an OAuth consumer. This request can be approved in OAuth section the Admin interface.");
		}

		return consumerKey;
	}

	@Override
	public OAuthConsumer getConsumer(OAuthMessage message) throws OAuthProblemException {
		synchronized (lock) {
			try {
				String consumerKey = message.getConsumerKey();

				// "anonymous" is accepted only while no consumer is approved. After the first
				// approval it is looked up like any other key and fails unless a consumer has that
				// key.
				if (consumers.isEmpty() && consumerKey.equals(ANONYMOUS_CONSUMER.consumerKey))
					return ANONYMOUS_CONSUMER;

				OAuthConsumerWrapper wrapper = consumers.get(consumerKey);
				// An unknown key and an unreadable key give the same problem, so the caller cannot
				// tell them apart.
				if (wrapper == null)
					throw new OAuthProblemException("consumer_key_unknown");
				return wrapper.getOAuthConsumer();
			} catch (IOException e) {
				log.debug("Could not read consumer key in OAuth request.", e);
				throw new OAuthProblemException("consumer_key_unknown");
			}
		}
	}

	/**
	 * Alters an existing and approved consumer or creates a new one. If the given consumer has no
	 * secret, the secret of the existing consumer with the same key is kept.
	 * 
	 * @param wrapper describes the consumer, must not be <code>null</code>
	 * @throws ChangeRuntimeException error saving to disk
	 * @throws NullPointerException if wrapper is <code>null</code>
	 */
	public void editConsumer(OAuthConsumerWrapper wrapper) {
		synchronized (lock) {
			// A null or empty secret means "keep the stored one". With no stored consumer the
			// wrapper is saved as given.
			if (PTUtility.isNullOrEmpty(wrapper.getConsumerSecret())) {
				OAuthConsumerWrapper existing = consumers.get(wrapper.getConsumerKey());
				if (existing != null) {
					// The rebuilt wrapper takes its name from getDisplayName, which falls back to
					// the key: key K with no name is stored with display name K.
					wrapper = new OAuthConsumerWrapper(new OAuthConsumer(null, wrapper
							.getConsumerKey(), existing.getConsumerSecret(), null), wrapper
							.getDisplayName());
				}
			}
			saveApprovedConsumer(wrapper);
		}
	}

	/**
	 * Add a consumer. If another consumer with the same key is already approved but different from
	 * the new wrapper, signal an error; the new wrapper has not been added.
	 * 
	 * @param wrapper describes the consumer
	 * @throws ChangeRuntimeException another consumer with the same key is different, or an error
	 *             saving to disk
	 * @throws NullPointerException if wrapper is <code>null</code>
	 */
	public void addConsumer(OAuthConsumerWrapper wrapper) {
		synchronized (lock) {
			OAuthConsumerWrapper existing = consumers.get(wrapper.getConsumerKey());
			// equals compares key, secret and name, so re-adding an identical wrapper is accepted
			// and rewritten; any difference throws and nothing is saved.
			if (existing != null && !existing.equals(wrapper)) {
				throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString(
						"oAuthKeyXExists", wrapper.getConsumerKey()));
			}
			saveApprovedConsumer(wrapper);
		}
	}

	private void saveApprovedConsumer(OAuthConsumerWrapper wrapper) {
		modifyCount.incrementAndGet();
		// Callers must hold the lock; both the map and the file change here.
		assert Thread.holdsLock(lock);
		// Put first, so getApprovedConsumers includes the new wrapper in the list written to the
		// file.
		OAuthConsumerWrapper previous = consumers.put(wrapper.getConsumerKey(), wrapper);
		try {
			oauthStore.writeConsumers(getApprovedConsumers());
		} catch (Exception e) {
			log.error("Failed to save OAuth consumer. " + e.getMessage());
			// Any failure restores the in-memory map to its state before the call.
			if (previous != null)
				consumers.put(wrapper.getConsumerKey(), previous);
			else
				consumers.remove(wrapper.getConsumerKey());
			throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString(
					"failedToSaveOAuthConsumerX", wrapper.getDisplayName()), e);
		}
	}

	/**
	 * Increases on every change to consumers.
	 * 
	 * @return a change count for consumers
	 */
	public int getModifyCount() {
		return modifyCount.get();
	}

	/**
	 * Remove the consumer. This also revokes all tokens for that consumer.
	 * 
	 * @param consumerKey the consumer to remove
	 */
	public void removeConsumer(String consumerKey) {
		modifyCount.incrementAndGet();
		// Tokens are revoked after the lock has been released.
		OAuthConsumerWrapper wrapper;
		synchronized (lock) {
			wrapper = consumers.remove(consumerKey);
			if (wrapper != null) {
				try {
					// Written unsorted, unlike saveApprovedConsumer.
					oauthStore.writeConsumers(consumers.values());
				} catch (IOException e) {
					// The removed wrapper goes back, so memory keeps matching the unchanged file.
					consumers.put(consumerKey, wrapper);
					throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString(
							"failedToRemoveOAuthConsumerX", consumerKey));
				}
			}
		}
		// Runs after the lock is released, so getConsumer, which takes the same lock, is not held
		// up while tokens are revoked.
		if (wrapper != null && wrapper.getOAuthConsumer() != null) {
			ServiceLocator.oauthService().revokeTokensForConsumer(wrapper.getOAuthConsumer());
		}
	}

	/**
	 * This method returns a snapshot of the approved consumers. Once returned, the list will not
	 * change even if the underlying set changes. The returned list is sorted by display name.
	 * 
	 * @return snapshot of approved consumers
	 */
	public List<OAuthConsumerWrapper> getApprovedConsumers() {
		ArrayList<OAuthConsumerWrapper> list;
		synchronized (lock) {
			// Copied under the lock and sorted outside it; later changes to the map do not reach
			// the returned list.
			list = Generic.arrayList(consumers.values());
		}
		// Collator order follows the default locale. Wrappers with a null name come first, ordered
		// by key among themselves.
		final Collator c = Collator.getInstance();
		Collections.sort(list, new Comparator<OAuthConsumerWrapper>() {
			@Override
			public int compare(OAuthConsumerWrapper o1, OAuthConsumerWrapper o2) {
				if (o1.getDisplayName() == null) {
					if (o2.getDisplayName() == null)
						return c.compare(o1.getConsumerKey(), o2.getConsumerKey());
					return -1;
				}
				if (o2.getDisplayName() == null) {
					return 1;
				}

				return c.compare(o1.getDisplayName(), o2.getDisplayName());
			}
		});
		return list;
	}

	/**
	 * This method returns a snapshot of the provisional consumers. Once returned, the list will not
	 * change even if the underlying set changes. The returned list is sorted by the consumer's
	 * {@link OAuthConsumerWrapper#compareTo(OAuthConsumerWrapper) compareTo}.
	 * 
	 * @return snapshot of provisional consumers
	 */
	public List<OAuthConsumerWrapper> getProvisionalConsumers() {
		ArrayList<OAuthConsumerWrapper> list;
		synchronized (lock) {
			list = Generic.arrayList(provisionalConsumers.values());
		}

		// Uses compareTo: unnamed wrappers first, then names ignoring case.
		Collections.sort(list);
		return list;
	}

	/**
	 * Approve a provisional consumer.
	 * 
	 * @param consumerKey key of the consumer
	 * @return the consumer that was just approved, or <code>null</code> if value was not found
	 * @throws ChangeRuntimeException error saving to disk
	 */
	public OAuthConsumerWrapper approveProvisionalConsumer(String consumerKey) {
		OAuthConsumerWrapper wrapper;
		synchronized (lock) {
			wrapper = provisionalConsumers.get(consumerKey);
			if (wrapper != null) {
				// Save first.
				saveApprovedConsumer(wrapper);
				// If no throw, then safe to remove
				provisionalConsumers.remove(consumerKey);
			}
		}
		return wrapper;
	}

	/**
	 * Rejects a provisional consumer so it cannot be accidentally approved.
	 * 
	 * @param consumerKey key of the provisional consumer
	 * @return the consumer that was just rejected, or <code>null</code> if value was not found
	 * @see #approveProvisionalConsumer(String)
	 */
	public OAuthConsumerWrapper rejectProvisionalConsumer(String consumerKey) {
		synchronized (lock) {
			// Memory only; nothing is written.
			return provisionalConsumers.remove(consumerKey);
		}
	}
}
