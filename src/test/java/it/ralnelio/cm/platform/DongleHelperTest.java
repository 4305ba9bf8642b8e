/*
 * Tests the static state DongleHelper reports on a machine with no dongle attached, along with its
 * initial-value check, its lock across threads, and the digester that Dongle holds. The first test
 * fixes the demo defaults that every getter must give once the dongle search has failed.
 */
package it.ralnelio.cm.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DongleHelperTest {

	@Test
	void withoutDongleTheDemoLicenceApplies() throws Exception {
		// The handler collects whatever the reader passes it, and a missing dongle must come back
		// only as the thrown exception, so the list has to stay empty.
		List<Exception> errors = new ArrayList<>();
		assertThrows(DongleNotFoundException.class, () -> DongleHelper.checkAttachedDongles(errors::add));
		assertNull(DongleHelper.getDongleHid());
		assertEquals(LicenseType.DEMO, DongleHelper.getType());
		assertEquals(-1, DongleHelper.getTableLimit());
		assertEquals("", DongleHelper.getCardFormat());
		assertEquals("", DongleHelper.getUidAsString());
		assertEquals("", DongleHelper.getUidAsAsciiString());
		// Only the suffix of the app code is fixed here, so this passes whatever comes before it.
		assertTrue(DongleHelper.getAppCode().endsWith(".demo.test"));
		assertFalse(DongleHelper.isCashEnabled() || DongleHelper.isPaperMessagesEnabled()
				|| DongleHelper.isDebugEnabled() || DongleHelper.isInANetwork()
				|| DongleHelper.isNetworkChangeNeeded() || DongleHelper.networkChangeDone());
		assertTrue(errors.isEmpty());
	}

	@Test
	void checkValueRefusesAValueThatChanged() throws Exception {
		DongleHelper.setInitialValues(new short[] { 3, 7 });
		// Index 1 holds 7, so this check passes, while index 0 holds 3, so checking 4 there has to
		// throw.
		DongleHelper.checkValue(1, (short) 7);
		assertThrows(DongleCheckException.class, () -> DongleHelper.checkValue(0, (short) 4));
	}

	@Test
	void lockHoldsTheReadersOfOtherThreads() throws Exception {
		DongleHelper.lock();
		CompletableFuture<Integer> limit;
		try {
			// The lock belongs to this thread, so getTableLimit on a pool thread must still be
			// waiting after 200 ms.
			limit = CompletableFuture.supplyAsync(DongleHelper::getTableLimit);
			Thread.sleep(200);
			assertFalse(limit.isDone());
		} finally {
			// Unlocking in finally frees the waiting reader even when an assertion fails, and it
			// then returns the demo limit of -1.
			DongleHelper.unlock();
		}
		assertEquals(-1, limit.get(5, TimeUnit.SECONDS));
	}

	@Test
	void digesterChecksBase64Sha1WithoutSalt() {
		// A fixed digest must accept "abc" and refuse a one-letter change.
		assertTrue(Dongle.digester.matches("abc", "qZk+NkcGgWq6PiVxeFDCbJzQ2J0="));
		assertFalse(Dongle.digester.matches("abd", "qZk+NkcGgWq6PiVxeFDCbJzQ2J0="));
	}
}
