/*
 * Runs MainActivity under Robolectric against a local EventServer on a free port, started anew for
 * each test so that device access, time-ins, claims and mulligans start empty. The tests drive the
 * app through its toolbar menu and dialogs, and feed QR codes to the scanner view as grey-scale
 * frames, which the scanner stub decodes with zxing. Server replies come back off the main thread,
 * so the helpers poll: answer clears the recorded dialogs, runs an action and waits for the first
 * dialog that is not a loading spinner, and await idles the main looper between short sleeps. Most
 * tests must save the host and then obtain device access, in that order, before a scan reaches the
 * server.
 */
package ph.drarobex.golf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.budiyev.android.codescanner.CodeScannerView;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.EventServer;

/**
 * Each job of MainActivity, started as the host starts it, against the event server's replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Code text with id 2 and event_id 2; the record assertions below expect the participant and
     * event the server holds for this code.
     */
    private static final String JOLLIBEE = "{\"id\": 2, \"data\": [{\"event_id\": 2}]}";

    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back with
        // getAddress().getPort(). The CSV path is relative, so the tests must run from the project
        // root.
        server = EventServer.start(0, Path.of("stubs/server/participants.csv"));
        // Set before the activity is built, so the activity starts with a known secure device id
        // in every test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-device");
        // setup() takes the activity through create, start and resume, so the menu, the permission
        // request and the scanner preview already exist when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Stopping with no delay frees the port at once.
        server.stop(0);
    }

    @Test
    public void startShowsToolbarMenuAndAsksForPermissions() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(activity.getSupportActionBar() != null);
        // The toolbar menu has exactly three items: settings, Device ID and exit.
        assertEquals(3, toolbar.getMenu().size());
        assertEquals("Device ID", toolbar.getMenu().findItem(R.id.action_deviceid).getTitle().toString());
        // Both permissions are asked for in one request, and the array must match in this order.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void settingsStoresHostWithSchemeAndSlash() {
        setHost("127.0.0.1:" + server.getAddress().getPort());
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("host", ""));
    }

    @Test
    public void deviceAccessIsGrantedOnceThenRefused() {
        setHost("127.0.0.1:" + server.getAddress().getPort());
        SweetAlertDialog granted = requestAccess();
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, granted.getAlertType());
        assertEquals("Access granted to this device.", granted.getContentText());

        // The server keeps the device from the first request, so a second request from the same id
        // is refused.
        SweetAlertDialog refused = requestAccess();
        assertEquals(SweetAlertDialog.ERROR_TYPE, refused.getAlertType());
        assertEquals("This device already has access.", refused.getContentText());
    }

    @Test
    public void exitYesFinishesTheActivity() {
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        confirm((SweetAlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanOpensParticipantRecord() {
        Dialog record = scanWithAccess(JOLLIBEE);
        assertEquals("Name: Jollibee", text(record, R.id.name));
        assertEquals("Event: Corporate Golf Day", text(record, R.id.event));
        // Matches a date plus a 12-hour time with AM or PM, for example "yyyy-MM-dd hh:mm PM"
        // filled with digits.
        assertTrue(text(record, R.id.time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d [AP]M"));
        assertEquals("Claim Reward", text(record, R.id.button_gift));
        assertTrue(record.findViewById(R.id.button_gift).isEnabled());
        assertTrue(record.findViewById(R.id.button_save_user_data).isEnabled());
        // The scanner stub stops the preview when it decodes a code, and the preview stays stopped
        // while the record is open.
        assertFalse(scannerView().isPreviewActive());
    }

    @Test
    public void scanErrorsShowMessageAndInvalidCodeRestartsPreview() {
        // Text that is not JSON still decodes as a QR code, so the app itself rejects it.
        scan("not json");
        SweetAlertDialog invalid = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Invalid QR Code...", invalid.getContentText());
        assertFalse(scannerView().isPreviewActive());
        confirm(invalid);
        // The preview restarts only when the invalid-code dialog is confirmed.
        assertTrue(scannerView().isPreviewActive());

        // no host saved: the request fails and the loading dialog goes away
        scan(JOLLIBEE);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The failure is reported from Volley's delivery on the main looper, so the test has to
        // wait for it. String.valueOf turns a missing toast into "null", which fails the check
        // until the toast appears.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error:"));
        assertFalse(loading.isShowing());

        setHost("127.0.0.1:" + server.getAddress().getPort());
        // The preview is still stopped after the last decode, and the stub ignores frames then.
        // The test relies on this click to start it again before the next scan.
        scannerView().performClick();
        SweetAlertDialog noAccess = (SweetAlertDialog) answer(() -> scan(JOLLIBEE));
        assertEquals("This device has no access. Request access from the menu: Device ID.", noAccess.getContentText());

        confirm(noAccess);
        // The access reply is dismissed unread. User id 9 has no entry for event 2, so the server
        // answers that the user is not registered.
        requestAccess().dismiss();
        assertEquals("This user is not registered for this event.",
                ((SweetAlertDialog) answer(() -> scan("{\"id\": 9, \"data\": [{\"event_id\": 2}]}"))).getContentText());
    }

    @Test
    public void timeInIsRecordedAndDisablesButton() {
        Dialog record = scanWithAccess(JOLLIBEE);
        record.findViewById(R.id.button_save_user_data).performClick();
        SweetAlertDialog confirmation = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // The first dialog is a question that sends nothing by itself. Confirming it sends the
        // time-in, and the server's reply opens the second dialog.
        assertEquals("Time in recorded for Jollibee.", ((SweetAlertDialog) answer(() -> confirm(confirmation))).getContentText());
        assertFalse(record.findViewById(R.id.button_save_user_data).isEnabled());

        record.findViewById(R.id.button_cancel_user_data).performClick();
        // After a fresh scan, the button stays disabled, because the server now reports an
        // attendance for this participant.
        assertFalse(answer(() -> scan(JOLLIBEE)).findViewById(R.id.button_save_user_data).isEnabled());
    }

    @Test
    public void claimIsRecordedAndButtonReadsClaimed() {
        Dialog record = scanWithAccess(JOLLIBEE);
        record.findViewById(R.id.button_gift).performClick();
        SweetAlertDialog confirmation = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Reward claimed by Jollibee.", ((SweetAlertDialog) answer(() -> confirm(confirmation))).getContentText());
        assertEquals("Claimed", text(record, R.id.button_gift));
        assertFalse(record.findViewById(R.id.button_gift).isEnabled());

        record.findViewById(R.id.button_cancel_user_data).performClick();
        // The claim is kept on the server, so a new scan shows the button as claimed.
        assertEquals("Claimed", text(answer(() -> scan(JOLLIBEE)), R.id.button_gift));
    }

    @Test
    public void mulliganCountsAndIsStored() {
        Dialog record = scanWithAccess(JOLLIBEE);
        Dialog mulligan = openMulligan(record);
        EditText count = mulligan.findViewById(R.id.txtMulligan);
        assertEquals("0", count.getText().toString());
        Button minus = mulligan.findViewById(R.id.btnMulliganMinus);
        Button add = mulligan.findViewById(R.id.btnMulliganAdd);
        // Minus at 0 stays at 0, and a negative number typed in is reset to 0.
        minus.performClick();
        assertEquals("0", count.getText().toString());
        count.setText("-3");
        assertEquals("0", count.getText().toString());
        // This value is beyond int range, so it is also reset to 0.
        count.setText("99999999999");
        assertEquals("0", count.getText().toString());
        // Starting from empty, the clicks add, add, minus, add give 1, 2, 1, 2.
        count.setText("");
        add.performClick();
        add.performClick();
        minus.performClick();
        add.performClick();
        assertEquals("2", count.getText().toString());

        assertEquals("Mulligan of Jollibee set to 2.",
                ((SweetAlertDialog) answer(mulligan.findViewById(R.id.btnMulliganSave)::performClick)).getContentText());
        mulligan.findViewById(R.id.btnMulliganCancel).performClick();
        // Cancel closes only the mulligan dialog and leaves the record open underneath.
        assertTrue(record.isShowing());
        assertFalse(mulligan.isShowing());

        record.findViewById(R.id.button_cancel_user_data).performClick();
        // The count shown after a new scan comes from the server's stored mulligan.
        assertEquals("2", ((EditText) openMulligan(answer(() -> scan(JOLLIBEE))).findViewById(R.id.txtMulligan)).getText().toString());
    }

    @Test
    public void failedMulliganUpdateKeepsStoredNumber() {
        Dialog record = scanWithAccess(JOLLIBEE);
        Dialog mulligan = openMulligan(record);
        // With the server stopped, the save request fails with an "Error:" toast.
        server.stop(0);
        ((EditText) mulligan.findViewById(R.id.txtMulligan)).setText("5");
        mulligan.findViewById(R.id.btnMulliganSave).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error:"));
        mulligan.findViewById(R.id.btnMulliganCancel).performClick();
        // When the dialog is opened again from the same record it shows 0, not the 5 that was
        // typed, so a failed save leaves the record's number unchanged.
        assertEquals("0", ((EditText) openMulligan(record).findViewById(R.id.txtMulligan)).getText().toString());
    }

    @Test
    public void closingRecordRestartsPreviewAndPauseReleasesCamera() {
        assertTrue(scannerView().isPreviewActive());
        controller.pause();
        assertFalse(scannerView().isPreviewActive());
        controller.resume();
        assertTrue(scannerView().isPreviewActive());

        Dialog record = scanWithAccess(JOLLIBEE);
        // With a record open, resuming does not restart the preview; only closing the record does.
        controller.pause().resume();
        assertFalse(scannerView().isPreviewActive());
        record.findViewById(R.id.button_cancel_user_data).performClick();
        assertFalse(record.isShowing());
        assertTrue(scannerView().isPreviewActive());
    }

    private void setHost(String host) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The settings dialog's input is the first child of the AlertDialog's custom view
        // container.
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        input.setText(host);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive button posted to the main looper before the test reads the
        // preference.
        shadowOf(getMainLooper()).idle();
    }

    private SweetAlertDialog requestAccess() {
        shadowOf(activity).clickMenuItem(R.id.action_deviceid);
        Button request = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button sends the access request, and answer waits for the server's reply
        // dialog.
        return (SweetAlertDialog) answer(request::performClick);
    }

    private Dialog scanWithAccess(String code) {
        // The host must be saved before access is requested, because the access request goes to
        // that host.
        setHost("127.0.0.1:" + server.getAddress().getPort());
        requestAccess().dismiss();
        return answer(() -> scan(code));
    }

    private Dialog openMulligan(Dialog record) {
        record.findViewById(R.id.btnMulligan).performClick();
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private void scan(String code) {
        BitMatrix matrix;
        try {
            // Encodes the code into a 200 by 200 module matrix, so the frame below needs no
            // scaling.
            matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        } catch (WriterException e) {
            throw new AssertionError(e);
        }
        byte[] frame = new byte[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Row-major luminance: a dark module becomes 0 and a light one 255, the layout
                // that PlanarYUVLuminanceSource in the scanner stub reads.
                frame[y * 200 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        // The stub drops the frame without a callback when the preview is not active.
        scannerView().previewFrame(frame, 200, 200);
    }

    private CodeScannerView scannerView() {
        return activity.findViewById(R.id.scanner_view);
    }

    /** The dialog that the server's answer to the request that action sends opens. */
    private static Dialog answer(Runnable action) {
        // After the reset, the latest dialog is null until something new opens, so no dialog left
        // from an earlier step can satisfy the wait.
        ShadowDialog.reset();
        action.run();
        // A progress-type SweetAlertDialog is the loading dialog shown while the request runs. The
        // wait ends at the first dialog of any other kind.
        await(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.PROGRESS_TYPE));
        return ShadowDialog.getLatestDialog();
    }

    private static void await(BooleanSupplier done) {
        // Up to 200 rounds of running the main looper and sleeping 25 ms, about 5 seconds, give
        // Volley's worker thread time to answer.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private static void confirm(SweetAlertDialog dialog) {
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // Runs the work posted by the confirm click, such as a request or a dismissal, before the
        // caller goes on.
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
