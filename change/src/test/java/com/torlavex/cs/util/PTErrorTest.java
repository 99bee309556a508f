package com.torlavex.cs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PTErrorTest {

	@Test
	public void theKindsOfErrorAndTheirCodes() {
		PTError error = new PTError();
		assertEquals(0, error.getErrorCode());
		assertFalse(error.isFatalError());
		assertEquals("", error.getMessage());

		// a general error is fatal and collects its messages in order
		error.setGeneralError("Query failed.");
		error.appendMessage("Try again.");
		assertTrue(error.isFatalError());
		assertEquals(1, error.getErrorCode());
		assertEquals("Query failed.", error.getFirstMessage());
		assertEquals("Query failed. Try again.", error.getMessage());

		// empty results are not fatal, but leave a code other than 0 (reports count on it)
		error.ClearError();
		error.setEmptyResultsError("No results.");
		assertTrue(error.isEmptyResults());
		assertFalse(error.isFatalError());
		assertTrue(error.getErrorCode() != 0);

		// the engine's query codes: 10 too many results, 11 a syntax error
		error.ClearError();
		assertFalse(error.isEmptyResults());
		error.setErrorCode(10);
		assertTrue(error.isMaxQueryError());
		error.ClearError();
		error.setSyntaxError();
		assertEquals(11, error.getErrorCode());
		assertTrue(error.isSyntaxError());
		assertFalse(error.isMaxQueryError());

		// offline databases are listed once and survive ClearError between the queries of a report
		error.addOfflineDatabase("/db/a");
		error.addOfflineDatabase("/db/a");
		error.ClearError();
		error.addOfflineDatabase("/db/b");
		assertEquals(Arrays.asList("/db/a", "/db/b"), error.getOfflineDatabases());
	}
}
