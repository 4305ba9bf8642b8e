/*
 * Checks for an attached USB license dongle and reads licensing settings from it, using a
 * reflected native method that `Dongle` supplies. Every device exchange follows the same pattern
 * under one shared lock: a search with fixed parameters, an open, one query command, then a close,
 * each step's nonzero status turned into a specific exception. `checkAttachedDongles` must run
 * first. It installs the error handler that every other catch block calls, and it records in
 * `dongleHid` which dongle passed the content check. The query methods then target that id and
 * fall back to fixed defaults when no dongle is found and none was ever accepted. Some results are
 * cached in static fields after the first read.
 */
package it.ralnelio.cm.platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static, so the lock, handler, accepted id and cached values are shared by every
 * caller in the JVM.
 */
public final class DongleHelper {

    private static final Logger logger = LoggerFactory.getLogger(DongleHelper.class);
    /**
     * Every method that talks to the device holds this lock around its whole search, open, query
     * and close sequence, so sequences from different threads never interleave on the device.
     * Because the lock is reentrant, a thread that took it through `lock()` can still call the
     * query methods without deadlocking.
     */
    private static final Lock dongleLock = new ReentrantLock();
    /**
     * Set only by `checkAttachedDongles`. The query methods call `handleException` on it directly,
     * so they rely on that method having run first.
     */
    private static DongleErrorHandler errorHandler = null;
    /**
     * Null until a dongle passes the check in `checkAttachedDongles`. When a search fails, a null
     * here makes the query methods return defaults instead of raising an error. Otherwise the
     * value is copied into `dongleId[0]` so the open targets the accepted dongle.
     */
    private static Integer dongleHid = null;
    /**
     * Once non-null, including the empty string, it is returned without touching the device again.
     */
    private static String dongleUidAsAsciiString = null;
    /**
     * Cached license type; once set, `getType` returns it with no further device reads.
     */
    private static LicenseType type;
    /**
     * Reference supplied by `setInitialValues` and compared element by element in `checkValue`.
     */
    private static short[] initialValues;
    /**
     * These three flags stay null until their getter's first call, which stores false before
     * reading the device. Later calls return the stored value, even one left at false by a failed
     * read.
     */
    private static Boolean cashGameEnabled = null;
    private static Boolean paperMessagesEnabled = null;
    private static Boolean debugEnabled = null;

    /**
     * Lock dongle.
     */
    public static void lock() {
        dongleLock.lock();
    }

    /**
     * Unlock dongle.
     */
    public static void unlock() {
        // Must be called by the thread that holds the lock, once per matching `lock()`.
        // ReentrantLock counts holds and throws IllegalMonitorStateException when a thread that
        // does not own it calls unlock.
        dongleLock.unlock();
    }

    public static DongleErrorHandler getErrorHandler() {
        // Null before `checkAttachedDongles` has been called.
        return errorHandler;
    }

    /**
     * Finds a dongle whose 16 bytes at offset 500 pass the digester check, and stores its id in
     * `dongleHid`. Unlike the query methods, it lets every exception propagate to the caller
     * instead of handing it to the handler. The lock is released in the finally block on every
     * path.
     */
    public static void checkAttachedDongles(final DongleErrorHandler errorHandler) throws DongleNotFoundException, DongleOpenException, DongleCloseException, DongleReadException, IllegalAccessException, NoSuchMethodException, ClassNotFoundException, InvocationTargetException, InstantiationException {
        // A null argument installs a default handler that logs the exception and ends the JVM with
        // exit status -7. The handler is stored before the lock is taken, so it is in place even
        // if the search fails.
        DongleHelper.errorHandler = (errorHandler != null ? errorHandler : ((ex) -> {
            logger.error(ex.getMessage(), ex);
            System.exit(-7);
        }));
        dongleLock.lock();
        try {

            // A fresh `Dongle` and reflected method are obtained on each call. Every device
            // command is issued through `rockeyMethod.invoke`, with a short command code first and
            // then the same argument arrays.
            Dongle dongle = new Dongle();
            Object rockeyObj = dongle.newInstance();
            Method rockeyMethod = dongle.getMethod();

            // These single-element arrays carry values back out of the reflected call. For
            // example, `dongleId[0]` is read after the search, and `arg1[0]`/`arg2[0]` are set as
            // inputs before reads.
            short[] handle = new short[1];
            int[] dongleId = new int[1];
            int[] longArgs = new int[2];
            short[] arg1 = new short[1];
            short[] arg2 = new short[1];
            short[] arg3 = new short[1];
            short[] arg4 = new short[1];
            // Data from read commands lands at the start of this 1024-byte buffer.
            byte[] buffer = new byte[1024];

            // search parameters
            arg1[0] = (short) 0xf610;
            // These search parameters are repeated unchanged in every method. A dongle must match
            // them for any method to find it.
            arg2[0] = (short) 0x3509;
            arg3[0] = 0;
            arg4[0] = 0;

            // The `(short)` cast unboxes the Object returned by invoke, so the reflected method
            // must return a short. Anything else raises ClassCastException.
            short retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                // Status from the first search; nonzero means no dongle was found at all.
                throw new DongleNotFoundException(retVal);
            }
            logger.debug("Found dongle: [{}]", dongleId[0]);

            // Opens the dongle the search selected. The `handle` array is the one passed to the
            // later read and close commands.
            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOpenException(retVal);
            }

            // Read request: 16 bytes starting at offset 500.
            arg1[0] = 500;
            arg2[0] = 16;
            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 5, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleReadException(arg1[0], retVal);
            }

            // The copy is sized from `arg2[0]` as it stands after the read, which was set to 16
            // before it.
            byte[] bytes = new byte[arg2[0]];
            System.arraycopy(buffer, 0, bytes, 0, bytes.length);
            // `new String(bytes)` decodes with the platform default charset before the digester
            // comparison. A match accepts this first dongle directly and skips the loop.
            if (!Dongle.digester.matches(new String(bytes), "GTEn+AI169F/RX/EDndXOgq9Bcg=")) {
                // A dongle that fails the check is closed before the search moves on to other
                // attached dongles.
                retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
                if (retVal != 0) {
                    throw new DongleCloseException(retVal);
                }
                // search the other attached dongles
                for (int i = 0; i < 16; i++) {
                    retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 2, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
                    // A status of 17 ends the loop without error. Any other nonzero status aborts
                    // the whole check.
                    if (retVal == 17) {
                        break;
                    } else if (retVal != 0) {
                        throw new DongleNotFoundException(retVal);
                    } else {
                        logger.debug("Found dongle: [{}]", dongleId[0]);
                    }

                    // Each candidate goes through the same open, read at offset 500 and compare
                    // steps as the first one.
                    retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
                    if (retVal != 0) {
                        throw new DongleOpenException(retVal);
                    }

                    arg1[0] = 500;
                    arg2[0] = 16;
                    retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 5, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
                    if (retVal != 0) {
                        throw new DongleReadException(arg1[0], retVal);
                    }

                    bytes = new byte[arg2[0]];
                    System.arraycopy(buffer, 0, bytes, 0, bytes.length);
                    // On a match, the dongle is left open and the loop ends. The close after the
                    // loop uses the same `handle` to close it.
                    if (Dongle.digester.matches(new String(bytes), "GTEn+AI169F/RX/EDndXOgq9Bcg=")) {
                        dongleHid = dongleId[0];
                        break;
                    } else {
                        // Each mismatching dongle is closed before the next search, so at most one
                        // is open at a time.
                        retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
                        if (retVal != 0) {
                            throw new DongleCloseException(retVal);
                        }
                    }
                }
            } else {
                dongleHid = dongleId[0];
            }

            // With no accepted dongle, the exception carries the last status seen, for example 17
            // when the loop ended at its end-of-search status.
            if (getDongleHid() == null) {
                throw new DongleNotFoundException(retVal);
            } else {
                // Closes the accepted dongle, which is still open from the read that matched.
                retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
                if (retVal != 0) {
                    throw new DongleCloseException(retVal);
                }
            }
        } finally {
            dongleLock.unlock();
        }
    }

    public static Integer getDongleHid() {
        return dongleHid;
    }

    /**
     * Renders the dongle uid as four characters, one per byte, and caches the result.
     */
    public static String getUidAsAsciiString() {
        if (dongleUidAsAsciiString != null) {
            return dongleUidAsAsciiString;
        }

        // The cache is set to empty before `getUid` runs. A uid of 0 (no dongle, or a failure
        // passed to the handler) therefore caches "" for good.
        dongleUidAsAsciiString = "";
        int uid = getUid();
        if (uid != 0) {
            StringBuilder sb = new StringBuilder();
            // With i from 3 down to 0, the shifts are 24, 16, 8 and 0, so bytes come out most
            // significant first. For example, uid 0x41424344 gives "ABCD". Each byte becomes a
            // char from 0 to 255, so non-printable bytes pass through as control characters.
            for (int i = 3; i >= 0; i--) {
                char b = (char) ((uid >> ((i) * 8)) & 0xFF);
                sb.append(b);
            }
            dongleUidAsAsciiString = sb.toString();
        }

        return dongleUidAsAsciiString;
    }

    /**
     * Not cached; each call reads the device. For example, uid 0xab12 gives "AB12" with no leading
     * zeros, and a negative uid gives all eight hex digits, such as "FFFFFFFF" for -1. A uid of 0
     * gives "".
     */
    public static String getUidAsString() {
        int uid = getUid();
        if (uid != 0) {
            return Integer.toHexString(uid).toUpperCase();
        }
        return "";
    }

    public static void setInitialValues(final short[] initialValues) {
        // The array reference is kept as given, so later changes the caller makes to it are seen
        // by `checkValue`.
        DongleHelper.initialValues = initialValues;
    }

    /**
     * Requires `setInitialValues` to have been called and `i` to be within that array. Otherwise
     * the comparison throws NullPointerException or ArrayIndexOutOfBoundsException rather than
     * DongleCheckException.
     */
    public static void checkValue(final int i, final short value) throws DongleCheckException {
        if (DongleHelper.initialValues[i] != value) {
            throw new DongleCheckException();
        }
    }

    /**
     * Reads an 8-byte text field at offset 756 of the accepted dongle.
     */
    public static String getCardFormat() {
        String result = null;
        dongleLock.lock();
        try {

            Dongle dongle = new Dongle();
            Object rockeyObj = dongle.newInstance();
            Method rockeyMethod = dongle.getMethod();

            short[] handle = new short[1];
            int[] dongleId = new int[1];
            int[] longArgs = new int[2];
            short[] arg1 = new short[1];
            short[] arg2 = new short[1];
            short[] arg3 = new short[1];
            short[] arg4 = new short[1];
            byte[] buffer = new byte[1024];

            // search parameters
            arg1[0] = (short) 0xf610;
            arg2[0] = (short) 0x3509;
            arg3[0] = 0;
            arg4[0] = 0;

            // If the search fails and no dongle was ever accepted, the method returns "". The
            // finally block still releases the lock.
            short retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                if (getDongleHid() == null) {
                    return "";
                }
                throw new DongleNotFoundException(retVal);
            }
            // The search's own result is overwritten so the open targets the accepted dongle. If
            // the search succeeds while `dongleHid` is null, unboxing throws NullPointerException,
            // which the catch passes to the handler.
            dongleId[0] = getDongleHid();

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOpenException(retVal);
            }

            arg1[0] = 756;
            arg2[0] = 8;
            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 5, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleReadException(arg1[0], retVal);
            }

            byte[] val = new byte[arg2[0]];
            System.arraycopy(buffer, 0, val, 0, val.length);
            // A first byte of 0xFF yields "". Otherwise the 8 bytes are decoded and trimmed, so
            // "AB12" followed by four spaces gives "AB12".
            if ((val[0] & 0xFF) == 0xFF) {
                result = "";
            } else {
                result = new String(val).trim();
            }

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleCloseException(retVal);
            }
        } catch (final Exception ex) {
            // When the handler returns, `result` keeps whatever was set before the failure. It is
            // null if the failure came before the read, or the parsed text if only the close
            // failed.
            errorHandler.handleException(ex);
        } finally {
            dongleLock.unlock();
        }
        return result;
    }

    public static boolean isCardsPrefixNeeded() {
        // Constant; no device access.
        return false;
    }

    /**
     * Returns true when command 12 with selector 2 reports a positive value in `arg2[0]`. It
     * returns false when no dongle is present or an exception reaches the handler before that
     * point.
     */
    public static boolean isInANetwork() {
        boolean result = false;
        dongleLock.lock();
        try {

            Dongle dongle = new Dongle();
            Object rockeyObj = dongle.newInstance();
            Method rockeyMethod = dongle.getMethod();

            short[] handle = new short[1];
            int[] dongleId = new int[1];
            int[] longArgs = new int[2];
            short[] arg1 = new short[1];
            short[] arg2 = new short[1];
            short[] arg3 = new short[1];
            short[] arg4 = new short[1];
            byte[] buffer = new byte[1024];

            // search parameters
            arg1[0] = (short) 0xf610;
            arg2[0] = (short) 0x3509;
            arg3[0] = 0;
            arg4[0] = 0;

            short retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                if (getDongleHid() == null) {
                    return false;
                }
                throw new DongleNotFoundException(retVal);
            }
            dongleId[0] = getDongleHid();

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOpenException(retVal);
            }

            arg1[0] = 2;
            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 12, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOperationException(retVal);
            }
            // Zero or negative values both give false.
            result = arg2[0] > 0;

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleCloseException(retVal);
            }
        } catch (final Exception ex) {
            errorHandler.handleException(ex);
        } finally {
            dongleLock.unlock();
        }
        return result;
    }

    /**
     * Command 12 with selector 0; the answer is true only when both `arg2[0]` and `arg3[0]` come
     * back positive.
     */
    public static boolean isNetworkChangeNeeded() {
        boolean result = false;
        dongleLock.lock();
        try {

            Dongle dongle = new Dongle();
            Object rockeyObj = dongle.newInstance();
            Method rockeyMethod = dongle.getMethod();

            short[] handle = new short[1];
            int[] dongleId = new int[1];
            int[] longArgs = new int[2];
            short[] arg1 = new short[1];
            short[] arg2 = new short[1];
            short[] arg3 = new short[1];
            short[] arg4 = new short[1];
            byte[] buffer = new byte[1024];

            // search parameters
            arg1[0] = (short) 0xf610;
            arg2[0] = (short) 0x3509;
            arg3[0] = 0;
            arg4[0] = 0;

            short retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                if (getDongleHid() == null) {
                    return false;
                }
                throw new DongleNotFoundException(retVal);
            }
            dongleId[0] = getDongleHid();

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOpenException(retVal);
            }

            arg1[0] = 0;
            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 12, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOperationException(retVal);
            }
            result = (arg2[0] > 0 && arg3[0] > 0);

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleCloseException(retVal);
            }
        } catch (final Exception ex) {
            errorHandler.handleException(ex);
        } finally {
            dongleLock.unlock();
        }
        return result;
    }

    /**
     * Issues command 17 and maps its status to the result, not an output argument.
     */
    public static boolean networkChangeDone() {
        boolean result = false;
        dongleLock.lock();
        try {

            Dongle dongle = new Dongle();
            Object rockeyObj = dongle.newInstance();
            Method rockeyMethod = dongle.getMethod();

            short[] handle = new short[1];
            int[] dongleId = new int[1];
            int[] longArgs = new int[2];
            short[] arg1 = new short[1];
            short[] arg2 = new short[1];
            short[] arg3 = new short[1];
            short[] arg4 = new short[1];
            byte[] buffer = new byte[1024];

            // search parameters
            arg1[0] = (short) 0xf610;
            arg2[0] = (short) 0x3509;
            arg3[0] = 0;
            arg4[0] = 0;

            short retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                if (getDongleHid() == null) {
                    return false;
                }
                throw new DongleNotFoundException(retVal);
            }
            dongleId[0] = getDongleHid();

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOpenException(retVal);
            }

            arg1[0] = 0;
            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 17, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            // Status 0 gives true, and 0x13 leaves false without error. Any other status throws,
            // reaching the handler, and the method returns false.
            if (retVal == 0) {
                result = true;
            } else if (retVal != 0x13) {
                throw new DongleOperationException(retVal);
            }

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleCloseException(retVal);
            }
        } catch (final Exception ex) {
            errorHandler.handleException(ex);
        } finally {
            dongleLock.unlock();
        }
        return result;
    }

    /**
     * Command 12 with selector 3; a positive `arg2[0]` enables it. The answer is cached after the
     * first call.
     */
    public static boolean isCashEnabled() {
        if (cashGameEnabled != null) {
            return cashGameEnabled;
        }
        // Stored before the device read, so a search miss or handled failure leaves false cached
        // for later calls.
        cashGameEnabled = false; // default, ovverridden by dongle check
        dongleLock.lock();
        try {

            Dongle dongle = new Dongle();
            Object rockeyObj = dongle.newInstance();
            Method rockeyMethod = dongle.getMethod();

            short[] handle = new short[1];
            int[] dongleId = new int[1];
            int[] longArgs = new int[2];
            short[] arg1 = new short[1];
            short[] arg2 = new short[1];
            short[] arg3 = new short[1];
            short[] arg4 = new short[1];
            byte[] buffer = new byte[1024];

            // search parameters
            arg1[0] = (short) 0xf610;
            arg2[0] = (short) 0x3509;
            arg3[0] = 0;
            arg4[0] = 0;

            short retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                if (getDongleHid() == null) {
                    return false;
                }
                throw new DongleNotFoundException(retVal);
            }
            dongleId[0] = getDongleHid();

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOpenException(retVal);
            }

            arg1[0] = 3;
            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 12, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOperationException(retVal);
            }
            cashGameEnabled = arg2[0] > 0;

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleCloseException(retVal);
            }
        } catch (final Exception ex) {
            errorHandler.handleException(ex);
        } finally {
            dongleLock.unlock();
        }
        return cashGameEnabled;
    }

    /**
     * Command 12 with selector 4, cached the same way as `isCashEnabled`.
     */
    public static boolean isPaperMessagesEnabled() {
        if (paperMessagesEnabled != null) {
            return paperMessagesEnabled;
        }
        paperMessagesEnabled = false;
        dongleLock.lock();
        try {

            Dongle dongle = new Dongle();
            Object rockeyObj = dongle.newInstance();
            Method rockeyMethod = dongle.getMethod();

            short[] handle = new short[1];
            int[] dongleId = new int[1];
            int[] longArgs = new int[2];
            short[] arg1 = new short[1];
            short[] arg2 = new short[1];
            short[] arg3 = new short[1];
            short[] arg4 = new short[1];
            byte[] buffer = new byte[1024];

            // search parameters
            arg1[0] = (short) 0xf610;
            arg2[0] = (short) 0x3509;
            arg3[0] = 0;
            arg4[0] = 0;

            short retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                if (getDongleHid() == null) {
                    return false;
                }
                throw new DongleNotFoundException(retVal);
            }
            dongleId[0] = getDongleHid();

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOpenException(retVal);
            }

            arg1[0] = 4;
            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 12, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOperationException(retVal);
            }

            paperMessagesEnabled = arg2[0] > 0;

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleCloseException(retVal);
            }
        } catch (final Exception ex) {
            errorHandler.handleException(ex);
        } finally {
            dongleLock.unlock();
        }
        // Runs only on the call that fills the cache, because later calls return at the cached
        // check above. When the flag is true, it loads the SQL Server JDBC driver class by name. A
        // load failure is logged and does not change the returned flag.
        if (paperMessagesEnabled) {
            logger.info("Paper Messages is enabled.");
            try {
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            } catch (final Exception ex) {
                logger.error("Failed to load SQLServer driver", ex);
            }
        } else {
            logger.debug("Paper Messages host not been setted.");
        }
        return paperMessagesEnabled;
    }

    /**
     * Command 12 with selector 5, cached the same way as `isCashEnabled`.
     */
    public static boolean isDebugEnabled() {
        if (debugEnabled != null) {
            return debugEnabled;
        }
        debugEnabled = false;
        dongleLock.lock();
        try {

            Dongle dongle = new Dongle();
            Object rockeyObj = dongle.newInstance();
            Method rockeyMethod = dongle.getMethod();

            short[] handle = new short[1];
            int[] dongleId = new int[1];
            int[] longArgs = new int[2];
            short[] arg1 = new short[1];
            short[] arg2 = new short[1];
            short[] arg3 = new short[1];
            short[] arg4 = new short[1];
            byte[] buffer = new byte[1024];

            // search parameters
            arg1[0] = (short) 0xf610;
            arg2[0] = (short) 0x3509;
            arg3[0] = 0;
            arg4[0] = 0;

            short retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                if (getDongleHid() == null) {
                    return false;
                }
                throw new DongleNotFoundException(retVal);
            }
            dongleId[0] = getDongleHid();

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOpenException(retVal);
            }

            arg1[0] = 5;
            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 12, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOperationException(retVal);
            }

            debugEnabled = arg2[0] > 0;

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleCloseException(retVal);
            }
        } catch (final Exception ex) {
            errorHandler.handleException(ex);
        } finally {
            dongleLock.unlock();
        }
        return debugEnabled;
    }

    /**
     * Reads one byte at offset 520 and returns it only if it is from 1 to 9, otherwise -1.
     */
    public static int getTableLimit() {
        // Starts at -1, which is also what the early return gives when no dongle was ever
        // accepted.
        byte result = (byte) -1;
        dongleLock.lock();
        try {

            Dongle dongle = new Dongle();
            Object rockeyObj = dongle.newInstance();
            Method rockeyMethod = dongle.getMethod();

            short[] handle = new short[1];
            int[] dongleId = new int[1];
            int[] longArgs = new int[2];
            short[] arg1 = new short[1];
            short[] arg2 = new short[1];
            short[] arg3 = new short[1];
            short[] arg4 = new short[1];
            byte[] buffer = new byte[1024];

            // search parameters
            arg1[0] = (short) 0xf610;
            arg2[0] = (short) 0x3509;
            arg3[0] = 0;
            arg4[0] = 0;

            short retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                if (getDongleHid() == null) {
                    return result;
                }
                throw new DongleNotFoundException(retVal);
            }
            dongleId[0] = getDongleHid();

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOpenException(retVal);
            }

            arg1[0] = 520;
            arg2[0] = 1;
            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 5, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleReadException(arg1[0], retVal);
            }

            // The masked value is cast back to byte, so it stays signed. For example, 0xC8 becomes
            // -56 and is rejected by the range check below.
            result = (byte) (buffer[0] & 0xFF);

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleCloseException(retVal);
            }
        } catch (final Exception ex) {
            errorHandler.handleException(ex);
        } finally {
            dongleLock.unlock();
        }
        // For example, a byte of 5 returns 5, while 0, 12 and 0xFF (-1 as a byte) all return -1.
        if (result > 0 && result < 10) {
            return result;
        }
        return -1;
    }

    /**
     * Reads one byte at offset 521 and maps it to a LicenseType, caching the answer. Later calls,
     * including after a handled failure, return the cached value.
     */
    public static LicenseType getType() {
        if (type != null) {
            return type;
        }
        // Defaults to the DEMO value, so a handled failure before the read also ends up as DEMO
        // below.
        byte result = (byte) LicenseType.DEMO.getValue();

        dongleLock.lock();
        try {
            // Type
            Dongle dongle = new Dongle();
            Object rockeyObj = dongle.newInstance();
            Method rockeyMethod = dongle.getMethod();

            short[] handle = new short[1];
            int[] dongleId = new int[1];
            int[] longArgs = new int[2];
            short[] arg1 = new short[1];
            short[] arg2 = new short[1];
            short[] arg3 = new short[1];
            short[] arg4 = new short[1];
            byte[] buffer = new byte[1024];

            // search parameters
            arg1[0] = (short) 0xf610;
            arg2[0] = (short) 0x3509;
            arg3[0] = 0;
            arg4[0] = 0;

            short retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                if (getDongleHid() == null) {
                    // DEMO is cached when no dongle was ever accepted, so later calls skip the
                    // device.
                    type = LicenseType.DEMO;
                    return type;
                }
                throw new DongleNotFoundException(retVal);
            }
            dongleId[0] = getDongleHid();

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOpenException(retVal);
            }

            arg1[0] = 521;
            arg2[0] = 1;
            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 5, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleReadException(arg1[0], retVal);
            }

            // The byte is signed, so stored values above 127 reach `fromValue` as negatives.
            result = (byte) (buffer[0] & 0xFF);
            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleCloseException(retVal);
            }
        } catch (final Exception ex) {
            errorHandler.handleException(ex);
        } finally {
            dongleLock.unlock();
        }
        // Only a value different from DEMO's is passed to `fromValue`.
        type = (result != (byte) LicenseType.DEMO.getValue() ? LicenseType.fromValue(result) : LicenseType.DEMO);
        return type;
    }

    /**
     * Issues command 8 with `longArgs[0]` as input and builds a string from the four short
     * outputs. It is not cached.
     */
    public static String getAppCode() {
        String result = "";
        dongleLock.lock();
        try {

            Dongle dongle = new Dongle();
            Object rockeyObj = dongle.newInstance();
            Method rockeyMethod = dongle.getMethod();

            short[] handle = new short[1];
            int[] dongleId = new int[1];
            int[] longArgs = new int[2];
            short[] arg1 = new short[1];
            short[] arg2 = new short[1];
            short[] arg3 = new short[1];
            short[] arg4 = new short[1];
            byte[] buffer = new byte[1024];

            // search parameters
            arg1[0] = (short) 0xf610;
            arg2[0] = (short) 0x3509;
            arg3[0] = 0;
            arg4[0] = 0;

            short retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                if (getDongleHid() == null) {
                    // Returns a fixed code string when the search fails and no dongle was ever
                    // accepted.
                    return "techclub.demo.test";
                }
                throw new DongleNotFoundException(retVal);
            }
            dongleId[0] = getDongleHid();

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOpenException(retVal);
            }

            longArgs[0] = 1105297614;
            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 8, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOperationException(retVal);
            }
            // Each short is sign-extended to int before conversion. For example, outputs 8, 1, 0,
            // 7 give "10" + "1" + "0" + "7" = "10107", while -1 gives "37777777777". With no
            // separators, different outputs can give the same string: 1 and 8 give "110", as do 9
            // and 0.
            result = Integer.toOctalString(arg1[0]) + Integer.toOctalString(arg2[0]) + Integer.toOctalString(arg3[0]) + Integer.toOctalString(arg4[0]);

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleCloseException(retVal);
            }
        } catch (final Exception ex) {
            // If the failure came before the concatenation, the method returns "".
            errorHandler.handleException(ex);
        } finally {
            dongleLock.unlock();
        }
        return result;
    }

    /**
     * Issues command 10 on the accepted dongle and returns the value it writes into `dongleId[0]`.
     * It returns 0 when no dongle was accepted or an exception reached the handler.
     */
    private static int getUid() {
        int result = 0;
        dongleLock.lock();
        try {

            Dongle dongle = new Dongle();
            Object rockeyObj = dongle.newInstance();
            Method rockeyMethod = dongle.getMethod();

            short[] handle = new short[1];
            int[] dongleId = new int[1];
            int[] longArgs = new int[2];
            short[] arg1 = new short[1];
            short[] arg2 = new short[1];
            short[] arg3 = new short[1];
            short[] arg4 = new short[1];
            byte[] buffer = new byte[1024];

            // search parameters
            arg1[0] = (short) 0xf610;
            arg2[0] = (short) 0x3509;
            arg3[0] = 0;
            arg4[0] = 0;

            short retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                if (getDongleHid() == null) {
                    return 0;
                }
                throw new DongleNotFoundException(retVal);
            }
            dongleId[0] = getDongleHid();

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOpenException(retVal);
            }

            // Command 10 overwrites `dongleId[0]`, replacing the accepted id copied in just
            // before, and that new value is the result.
            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 10, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleOperationException(retVal);
            }
            result = dongleId[0];

            retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, dongleId, longArgs, arg1, arg2, arg3, arg4, buffer);
            if (retVal != 0) {
                throw new DongleCloseException(retVal);
            }
        } catch (final Exception ex) {
            errorHandler.handleException(ex);
        } finally {
            dongleLock.unlock();
        }
        // Both uid formatters treat 0 as "no uid" and return "".
        return result;
    }

}
