/*
 * Calls UIHandler.getUserInput on a background thread, since it blocks until its dialog is
 * answered, while the test thread finds each dialog by its rendered message and answers it through
 * Program. An answer that fails a check brings the dialog back with an error message, which the
 * next answer call waits for, so the answers form a trace of what each input mode accepts. All
 * tests share ui, so a key type set by setKeyType stays in force until it is set again.
 */
package torletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The checks of UIHandler.getUserInput for each input mode, answered as a user does. */
public class UserInputTest {

    static UIHandler ui;
    /**
     * One thread, so each asked input runs alone and in the order submitted.
     */
    static final ExecutorService asker = Executors.newSingleThreadExecutor();

    @BeforeClass
    public static void window() {
        new AppRenderer();
        ui = new UIHandler(new MainFrame(null));
    }

    static Future<String> ask(int mode, boolean invalid, boolean pro) {
        return asker.submit(() -> ui.getUserInput(mode, invalid, pro));
    }

    static String r(String key) {
        return Program.render(key);
    }

    /**
     * Waits 20 seconds at most; a dialog left unanswered ends in TimeoutException, which fails the
     * test.
     */
    static String result(Future<String> f) throws Exception {
        return f.get(20, TimeUnit.SECONDS);
    }

    /**
     * Future.get wraps what the call threw in ExecutionException, so the cause must be
     * InputCanceledException; a normal return fails.
     */
    static void assertCancelled(Future<String> f) throws Exception {
        try {
            f.get(20, TimeUnit.SECONDS);
            fail("cancelled input");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof InputCanceledException);
        }
    }

    @Test
    public void keyIssueNumbers() throws Exception {
        // For a user key, U01234 comes back as 01234: the prefix is removed and the leading zero
        // kept. 123 and the nine digits 123456789 are refused, and a lower-case u12345678 is
        // accepted.
        ui.setKeyType(UIHandler.KEYTYPE_USER);
        Future<String> f = ask(UIHandler.KEY_ISSUE_NUMBER, false, false);
        Program.answer(r("key.error.unknown"), "U01234");
        assertEquals("01234", result(f));
        f = ask(UIHandler.KEY_ISSUE_NUMBER, false, false);
        Program.answer(r("key.error.unknown"), "123");
        Program.answer(r("key.error.format"), "123456789");
        Program.answer(r("key.error.format"), "u12345678");
        assertEquals("12345678", result(f));
        // With the last flag true the message is the .pro one, and Cancel ends the call with
        // InputCanceledException.
        f = ask(UIHandler.KEY_ISSUE_NUMBER, false, true);
        Program.click(Program.dialog(r("key.error.unknown.pro"), 10), r("button.cancel"));
        assertCancelled(f);
        // A grand master key number with invalid true shows master.error.notfound and accepts four
        // digits.
        ui.setKeyType(UIHandler.KEYTYPE_GRANDMASTER);
        f = ask(UIHandler.KEY_ISSUE_NUMBER, true, false);
        Program.answer(r("master.error.notfound"), "1234");
        assertEquals("1234", result(f));
    }

    @Test
    public void linkIssueNumbersAndTheirPrefixes() throws Exception {
        // The seven digits 1234567 are refused, a C prefix is stripped, and U0000 gives 0, so here
        // leading zeros go too.
        Future<String> f = ask(UIHandler.GENERIC_ISSUE_NUMBER, true, false);
        Program.answer(r("torletro.error.unkown"), "1234567");
        Program.answer(r("station.error.format"), "C12345678");
        assertEquals("12345678", result(f));
        f = ask(UIHandler.GENERIC_ISSUE_NUMBER, true, false);
        Program.answer(r("torletro.error.unkown"), "U0000");
        assertEquals("0", result(f));
        // The encoder mode refuses a U prefix and accepts c, while the station mode below refuses
        // C and accepts U.
        f = ask(UIHandler.CN_ISSUE_NUMBER, false, false);
        Program.answer(r("encoder.error.unkown"), "U12345678");
        Program.answer(r("encoder.error.format"), "c12345678");
        assertEquals("12345678", result(f));
        f = ask(UIHandler.ST_ISSUE_NUMBER, false, false);
        Program.answer(r("station.error.unkown"), "C12345678");
        Program.answer(r("station.error.format"), "U87654321");
        assertEquals("87654321", result(f));
    }

    @Test
    public void pinDigits() throws Exception {
        // 12a4 and the three digits 123 are refused; the spaces around 0123 are dropped and its
        // leading zero kept.
        Future<String> f = ask(UIHandler.PIN_NUMBER, false, false);
        Program.answer(r("key.error.pinrequired"), "12a4");
        Program.answer(r("key.error.pindigits"), "123");
        Program.answer(r("key.error.pindigits"), " 0123 ");
        assertEquals("0123", result(f));
        // invalid true opens with key.error.pininvalid; Cancel there gives InputCanceledException.
        f = ask(UIHandler.PIN_NUMBER, true, false);
        Program.click(Program.dialog(r("key.error.pininvalid"), 10), r("button.cancel"));
        assertCancelled(f);
    }

    @Test
    public void programmerAndGrandMasterCodes() throws Exception {
        // 01234567 is refused and 12345678 accepted. An empty answer with invalid and pro true
        // ends in InputCanceledException, as the inline comment notes.
        Future<String> f = ask(UIHandler.PROGRAMMER_CODE, false, false);
        Program.answer(r("programmer.job.prompt"), "01234567");
        Program.answer(r("programmer.error.format"), "12345678");
        assertEquals("12345678", result(f));
        f = ask(UIHandler.PROGRAMMER_CODE, true, true);
        Program.answer(r("programmer.error.pro.notfound"), "");
        assertCancelled(f); // no job
        // 1234 is refused as a grand master code, though the grand master key number above
        // accepted it; 87654321 passes.
        f = ask(UIHandler.GRANDMASTER_CODE, false, false);
        Program.answer(r("master.job.prompt"), "1234");
        Program.answer(r("programmer.error.format"), "87654321");
        assertEquals("87654321", result(f));
        f = ask(UIHandler.GRANDMASTER_CODE, true, true);
        Program.answer(r("master.error.pro.jobinvalid"), "23456789");
        assertEquals("23456789", result(f));
    }

    @Test
    public void newPinAndItsConfirmation() throws Exception {
        // The answer has two fields, the new PIN and its confirmation. Equal fields return the
        // PIN, while differing ones or a non-digit PIN return null without another prompt, and
        // only Cancel throws.
        Future<String> f = ask(UIHandler.NEW_PIN_NUMBER, false, false);
        Program.answer(r("key.error.new.pinrequired"), "2468", "2468");
        assertEquals("2468", result(f));
        f = ask(UIHandler.NEW_PIN_NUMBER, false, false);
        Program.answer(r("key.error.new.pinrequired"), "2468", "2469");
        assertNull(result(f));
        f = ask(UIHandler.NEW_PIN_NUMBER, true, false);
        Program.answer(r("key.error.pininvalid"), "24x8", "24x8");
        assertNull(result(f));
        f = ask(UIHandler.NEW_PIN_NUMBER, false, false);
        Program.click(Program.dialog(r("key.error.new.pinrequired"), 10), r("button.cancel"));
        assertCancelled(f);
    }

    @Test
    public void aModeWithNoDialogIsRefused() throws Exception {
        // its own thread, so that a spinning call holds up no other test
        Future<String> f = Executors.newSingleThreadExecutor().submit(() -> ui.getUserInput(UIHandler.SERVER_URL, false, false));
        try {
            result(f);
            fail("no dialog asks for the server URL");
        } catch (ExecutionException e) {
            // SERVER_URL has no dialog, so the call fails with IllegalArgumentException instead of
            // returning.
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }
}
