/*
 * Drives the cancellation screens through Robolectric against a local SubscriptionPortal HTTP
 * server, with real posts going out over the loopback interface. Each test gets a fresh server
 * whose address goes into the portal.url property, which FormPoster uses in place of the scheme,
 * host and port of the app's URLs. Tests start from the manifest's launcher activity, fill in
 * fields, click buttons and then poll the main looper, because the replies come back from
 * background threads. The PIN tests read the PIN the server recorded for a number and type it
 * back.
 */
package com.lorvono.fileshield.signupandsub.cancellation;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorvono.fileshield.MainActivity;
import com.mmt.shield.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.SubscriptionPortal;

/**
 * The cancellation screens as the app joins them: the manifest's launcher screen first, posting
 * through the real FormPoster to the portal stand-in from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class CancellationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SubscriptionPortal portal;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so a server left over from another test cannot
        // collide with this one.
        usePortal(false);
        // These static flags outlive a single test, so each test resets them. unlocked starts true
        // so that the PIN tests can see a successful cancellation turn it false.
        MainActivity.needsSubscription = false;
        MainActivity.subscriptionPending = false;
        MainActivity.unlocked = true;
    }

    @After
    public void tearDown() {
        // Clearing portal.url stops later code from posting to a server that has already stopped.
        portal.stop();
        System.clearProperty("portal.url");
    }

    @Test
    public void phoneNumberReachesPinScreen() {
        Cancel_phoneinput screen = launch(true);
        // The test expects the spaces, the hyphen and the national leading zero to be dropped, so
        // "+44" with "07700 900-123" becomes "+447700900123".
        request(screen, "+44", "07700 900-123");
        Intent next = waitForStartedActivity(screen);
        assertEquals(Cancel_pininput.class.getName(), next.getComponent().getClassName());
        assertEquals("+447700900123", next.getStringExtra("phonenumber"));
        // The server records an SMS only after a valid number has been posted and answered with
        // success 2, so this proves the request got through.
        assertTrue(portal.sms.containsKey("+447700900123"));
    }

    @Test
    public void immediateCancellationReturnsToMainActivity() throws Exception {
        // This replaces the setUp server with one that answers success 1 at once, with no PIN
        // step.
        usePortal(true);
        Cancel_phoneinput screen = launch(true);
        request(screen, "+44", "7700900123");
        Intent next = waitForStartedActivity(screen);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("+447700900123", next.getStringExtra("phonenumber"));
    }

    @Test
    public void phoneScreenRefusesEmptyAndInactiveNumbers() {
        Cancel_phoneinput screen = launch(true);
        // The empty-field toast is checked straight after the click with no waiting, so this check
        // must not depend on a post.
        screen.findViewById(R.id.buttonrequestactiv1).performClick();
        assertEquals("Please enter your phone number", ShadowToast.getTextOfLatestToast());

        // "+4412" has only four digits, below the server's 8-to-15 digit rule, so if it is posted
        // the server answers success 0. The toast can arrive after background work, so waitFor
        // polls for it.
        request(screen, "+44", "12");
        waitFor(() -> "Please enter your active phone number".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionsNothingIsPostedAndAllFourAreRequested() {
        String[] all = {READ_PHONE_STATE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_CONTACTS};
        // No permissions are granted, so the screen should ask for them instead of posting.
        Cancel_phoneinput screen = launch(false);
        request(screen, "+44", "7700900123");
        waitFor(() -> shadowOf(screen).getLastRequestedPermission() != null);
        // The order matters here: assertArrayEquals compares position by position.
        assertArrayEquals(all, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // With no entries in sms, the server never saw a valid phone request.
        assertTrue(portal.sms.isEmpty());

        Intent pinIntent = new Intent(app, Cancel_pininput.class).putExtra("phonenumber", "+447700900123");
        // This PIN screen is built directly with a phonenumber extra and no PIN is stored for it,
        // so any reply other than a permission request would point to a post.
        Cancel_pininput pinScreen = Robolectric.buildActivity(Cancel_pininput.class, pinIntent).setup().get();
        confirm(pinScreen, "1234");
        waitFor(() -> shadowOf(pinScreen).getLastRequestedPermission() != null);
        assertArrayEquals(all, shadowOf(pinScreen).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void choosingACountrySetsThePrefix() {
        Cancel_phoneinput screen = launch(true);
        screen.findViewById(R.id.country).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Each entry in the CountryCodes array should appear as exactly one row in the dialog.
        assertEquals(app.getResources().getStringArray(R.array.CountryCodes).length, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals("GB +44")) {
                // The click goes through the list's item listener, and the result is handled on
                // the main looper, hence the idle that follows.
                list.performItemClick(null, i, i);
            }
        }
        idle();
        assertEquals("+44", text(screen, R.id.editTextcode));
        assertEquals("GB +44", text(screen, R.id.countname));

        // Typing a code selects the first entry with that number: AG comes first of those with 1.
        ((EditText) screen.findViewById(R.id.editTextcode)).setText("1");
        idle();
        assertEquals("AG +1", text(screen, R.id.countname));
        assertEquals("+1", text(screen, R.id.editTextcode));
    }

    @Test
    public void keepingTheSubscriptionFlagsMainActivity() {
        Cancel_phoneinput screen = launch(true);
        // This flow is synchronous, with no post, so nothing needs to wait on the looper before
        // the checks.
        screen.findViewById(R.id.textviewbutton2).performClick();
        assertTrue(MainActivity.needsSubscription);
        assertTrue(MainActivity.subscriptionPending);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void termsAndPrivacyLinksOpenTheBrowser() {
        Cancel_phoneinput phoneScreen = launch(true);
        assertLink(phoneScreen, R.id.textView281, "https://portal.example/termsandconditions.html");
        assertLink(phoneScreen, R.id.textView289,
                "https://portal.example/privacyandterms/privacyAndTermsEnglishapp..html");
        Cancel_pininput pinScreen = Robolectric.buildActivity(Cancel_pininput.class).setup().get();
        assertLink(pinScreen, R.id.textView281, "https://portal.example/termsandconditions.html");
        assertLink(pinScreen, R.id.textView289, "https://portal.example/termsandconditions.html");

        // With no browser the tap does nothing.
        shadowOf(app).checkActivities(true);
        phoneScreen.findViewById(R.id.textView281).performClick();
        pinScreen.findViewById(R.id.textView289).performClick();
        assertFalse(phoneScreen.isFinishing() || pinScreen.isFinishing());
    }

    @Test
    public void forcedArabicShowsArabicScreensAndPostsArabic() {
        SQLiteDatabase db = app.openOrCreateDatabase("infor", Context.MODE_PRIVATE, null);
        // The table is created before launch because the screen decides its language when it is
        // created.
        db.execSQL("CREATE TABLE isalwaysarabic(id INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1,"
                + " isalwaysarabic TEXT);");
        db.execSQL("INSERT INTO isalwaysarabic(isalwaysarabic) VALUES (?)", new Object[]{"true"});
        db.close();
        Cancel_phoneinput screen = launch(true);
        assertEquals("إلغاء الاشتراك", text(screen, R.id.buttonrequestactiv1));
        screen.findViewById(R.id.buttonrequestactiv1).performClick();
        assertEquals("يرجى ادخال رقم الهاتف", ShadowToast.getTextOfLatestToast());

        request(screen, "+44", "7700900123");
        waitForStartedActivity(screen);
        // The server writes the Arabic SMS text only when the posted form's lang field is "ar", so
        // this proves the phone screen sent lang=ar.
        assertTrue(portal.sms.get("+447700900123").startsWith("رمز"));

        // With the database gone, Arabic on the PIN screen can come only from the "lang" extra.
        app.deleteDatabase("infor");
        Intent arabic = new Intent(app, Cancel_pininput.class).putExtra("lang", "ar");
        Cancel_pininput pinScreen = Robolectric.buildActivity(Cancel_pininput.class, arabic).setup().get();
        assertEquals("تأكيد", text(pinScreen, R.id.buttonrequestactivsetcode));
    }

    @Test
    public void confirmedPinCancelsAndDeletesTheSettings() {
        Cancel_pininput screen = pinScreenFor("+44", "7700900123");
        assertEquals("+447700900123", text(screen, R.id.Textphone));
        // textedPin strips everything but digits, so "Your cancellation PIN: 0427" gives "0427".
        confirm(screen, textedPin("+447700900123"));
        Intent next = waitForStartedActivity(screen);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means the cancellation screens do not remain on the back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(MainActivity.unlocked);
        assertFalse(app.getDatabasePath("infor").exists());
    }

    @Test
    public void lebaneseNumberKeepsTheSettings() {
        // "+961" with "70123456" gives an 11-digit number, within the server's 8-to-15 digit rule,
        // so only the settings step differs from the previous test.
        Cancel_pininput screen = pinScreenFor("+961", "70123456");
        confirm(screen, textedPin("+96170123456"));
        waitForStartedActivity(screen);
        assertFalse(MainActivity.unlocked);
        assertTrue(app.getDatabasePath("infor").exists());
    }

    @Test
    public void pinScreenRefusesEmptyAndWrongPins() {
        Cancel_pininput screen = pinScreenFor("+44", "7700900123");
        confirm(screen, "");
        assertEquals("Empty pin code", ShadowToast.getTextOfLatestToast());

        String pin = textedPin("+447700900123");
        // The guess is chosen to differ from the texted PIN: if the PIN is 0000, the test sends
        // 1111, otherwise 0000. The server then answers success 0 with "wrong pin".
        confirm(screen, pin.equals("0000") ? "1111" : "0000");
        waitFor(() -> "Error in pin code".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(MainActivity.unlocked);
    }

    private void usePortal(boolean cancelNow) throws Exception {
        if (portal != null) {
            // The old server is stopped before a new one takes its place, so its port is not left
            // bound.
            portal.stop();
        }
        portal = new SubscriptionPortal(0, cancelNow);
        System.setProperty("portal.url", portal.url());
    }

    /** Starts the manifest's launcher activity, with the permissions granted as a user would. */
    @SuppressWarnings("unchecked")
    private Cancel_phoneinput launch(boolean grant) {
        // Permissions are granted before the activity is built so that the screen sees them from
        // its first check.
        if (grant) {
            shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_EXTERNAL_STORAGE,
                    WRITE_EXTERNAL_STORAGE, READ_CONTACTS);
        }
        // The launch intent is read from the manifest, so the cast below fails with a
        // ClassCastException if Cancel_phoneinput is no longer the launcher activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> type = (Class<? extends Activity>)
                    Class.forName(launcher.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(type, launcher).setup().get();
            idle();
            return (Cancel_phoneinput) screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Cancel_pininput pinScreenFor(String code, String number) {
        // Going through the phone screen means the server has stored a PIN for the number, and the
        // intent carries the phonenumber extra that the PIN screen reads.
        Cancel_phoneinput phoneScreen = launch(true);
        request(phoneScreen, code, number);
        Intent next = waitForStartedActivity(phoneScreen);
        return Robolectric.buildActivity(Cancel_pininput.class, next).setup().get();
    }

    private void request(Cancel_phoneinput screen, String code, String number) {
        ((EditText) screen.findViewById(R.id.editTextcode)).setText(code);
        // The looper runs before the number is typed so that the code's text watcher settles the
        // country first.
        idle();
        ((EditText) screen.findViewById(R.id.editTextphone)).setText(number);
        screen.findViewById(R.id.buttonrequestactiv1).performClick();
    }

    private void confirm(Cancel_pininput screen, String pin) {
        ((EditText) screen.findViewById(R.id.Textcode)).setText(pin);
        screen.findViewById(R.id.buttonrequestactivsetcode).performClick();
    }

    /** The PIN in the last SMS that the stand-in texted to the number. */
    private String textedPin(String number) {
        // Non-digits are removed, so only the 4-digit PIN is left from the SMS text. Arabic
        // letters are not in 0-9 and fall away too.
        return portal.sms.get(number).replaceAll("[^0-9]", "");
    }

    private void assertLink(Activity screen, int id, String url) {
        screen.findViewById(id).performClick();
        // getNextStartedActivity removes the intent from the queue, so a second call on the same
        // screen sees the next one.
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Intent waitForStartedActivity(Activity screen) {
        // peek leaves the intent in the queue so that the following get can return it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Runs the main looper until the request's background thread has handed on its result. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 400 rounds of 25 ms sleep, about ten seconds plus the idle time, before the test
        // fails.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including results that background
        // threads posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
