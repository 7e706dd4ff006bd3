/*
 * Runs a single-screen QR check-in station. The camera scanner decodes a participant code, the
 * activity asks a configurable server for that participant's record, and a dialog then lets the
 * operator post a time-in, a reward claim or a mulligan count back to the same server. Every
 * request is a form POST through VolleyWebService to a path appended to the base URL saved under
 * the "host" preference, and each one carries the Android ID as device_id. The dialogs are built
 * once in onCreate and reused, while the listeners inside them are rebound on each successful
 * lookup so they act on the latest participant. Camera preview restarts after scan-stage errors,
 * after the record dialog is cancelled, when the scanner view is tapped and on resume, and it is
 * released on pause.
 */
package ph.drarobex.golf;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.cazaea.sweetalert.SweetAlertDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.Result;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ph.drarobex.golf.databinding.ActivityMainBinding;
import ph.drarobex.golf.model.VolleyResponseListener;
import ph.drarobex.golf.utilities.VolleyWebService;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "ph.drarobex.golf.MainActivity";
    private AppBarConfiguration appBarConfiguration;
    /**
     * Holds the inflated main layout; the toolbar and the floating button are reached through it,
     * so it must be inflated before setContentView and setSupportActionBar use it.
     */
    private ActivityMainBinding binding;
    /**
     * Created in onCreate and bound to the scanner view. Preview is started on tap, after
     * errorDialogReset, after the record dialog's cancel button and in onResume, and its resources
     * are released in onPause.
     */
    private CodeScanner mCodeScanner;

    /**
     * Persistence data
     */
    private Context context;
    /**
     * Default shared preferences. The only key read or written here is "host", the base URL that
     * every request path is appended to; it reads as an empty string until the settings dialog
     * saves one.
     */
    private SharedPreferences preferences;
    /**
     * Created once in onCreate and reused by the host settings dialog, which calls apply so the
     * write happens in the background.
     */
    private SharedPreferences.Editor editor;

    /**
     * Loading dialog
     */
    private SweetAlertDialog swalLoading;

    /**
     * Information dialog
     */
    private View popupInputDialogView = null;
    /**
     * Text views of the participant record dialog. They are filled on each successful lookup with
     * the name, event and the local lookup time.
     */
    private TextView tvName = null;
    private TextView tvEvent = null;
    private TextView tvTime = null;
    /**
     * Time-in button. It is disabled and greyed when the lookup reports attendance above 0, or
     * after a successful time-in post for the shown participant.
     */
    private Button saveUserDataButton = null;
    private Button cancelUserDataButton = null;
    /**
     * Reward claim button. It is disabled, relabelled "Claimed" and greyed when claim_count is
     * above 0, or after a successful claim post.
     */
    private Button button_gift = null;
    private Button btnMulligan = null;
    /**
     * Participant record dialog. It is created once, cannot be cancelled by back or outside taps,
     * and is hidden, shown or cancelled by the mulligan and cancel buttons; onResume reads its
     * isShowing, so it must exist before the first onResume.
     */
    private AlertDialog alertDialog;

    /**
     * Mulligan dialog
     */
    private View vMulligan = null;
    /**
     * Mulligan count as text. The add and minus buttons and the text watcher keep it empty or a
     * non-negative number; the save button reads it as 0 when empty.
     */
    private EditText txtMulligan;
    private Button btnMulliganMinus;
    private Button btnMulliganAdd;
    private Button btnMulliganSave;
    private Button btnMulliganCancel;
    /**
     * Mulligan dialog. It is created once and shown over the hidden record dialog; its cancel
     * button brings the record dialog back.
     */
    private AlertDialog alertMulliganDialog;

    /**
     * PERMISSIONS
     */
    private static final int CAMERA_REQUEST_CODE = 200;
    /**
     * Both camera and external storage write; checkCameraPermission only reports success when both
     * are granted.
     */
    private String[] cameraPermission;

    /**
     * Device UUID
     */
    private String ANDROID_ID;
    /**
     * Readable device description sent as "description" when the operator requests device access.
     */
    private String DEVICE_INFO;

    /**
     * One client instance shared by every request; each call passes its own listener for the
     * success and error replies.
     */
    private VolleyWebService volleyWebService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         Set layout mode
         */
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        /*
         * Bind binding view
         */
        binding = ActivityMainBinding.inflate(getLayoutInflater());

        /*
         * Set context
         */
        context = this;

        /**
         * Content view binding
         */
        setContentView(binding.getRoot());

        /**
         * Toolbar
         */
        setSupportActionBar(binding.toolbar);

        /**
         * Persistent configuration
         */
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The editor is taken once and kept in a field so the host dialog's OK handler can write
        // through it later.
        editor = preferences.edit();

        /**
         * Get permissions
         */
        cameraPermission = new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        /**
         * Get device unique UUID
         */

        @SuppressLint("HardwareIds") String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Kept in a field because the decode, settings and request paths all run later, outside
        // onCreate.
        ANDROID_ID = android_id;

        // Joins manufacturer, model and release with spaces, then appends the name of the public
        // field found at index SDK_INT in Build.VERSION_CODES.
        DEVICE_INFO = Build.MANUFACTURER
                + " " + Build.MODEL
                + " " + Build.VERSION.RELEASE
                + " " + Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName();


        /*
         * Scaffolding
         */
        binding.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        /**
         * Hide floating button
         */
        binding.fab.setVisibility(View.GONE);

        /**
         * Camera permission request
         */
        if(!checkCameraPermission()) {
            requestCameraPermission();
        }

        /**
         * Initial alert message
         */
        Toast.makeText(context, "Created by Sample Dev Team.", Toast.LENGTH_LONG).show();

        /**
         * Volley Web Service initiate instance
         */
        volleyWebService = new VolleyWebService();

        /**
         * Loading dialog
         */
        initLoadingDialog();

        /**
         * Information dialog
         */
        initInformationDialog();

        /**
         * Mulligan dialog
         */
        initMulliganDialog();

        /**
         * Scanner
         */
        CodeScannerView scannerView = findViewById(R.id.scanner_view);
        // The scanner drives the camera inside scanner_view; the decode callback below is where
        // every scan enters the check-in flow.
        mCodeScanner = new CodeScanner(this, scannerView);
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                /**
                 * Successful recognize QR code
                 */
                MainActivity.this.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    /**
                                     * Validate QR Code
                                    */
                                    JSONObject reader = new JSONObject(result.getText());
                                    if(!reader.has("id")) {
                                        errorDialogReset("Invalid QR Code...");
                                    }
                                    else {
                                        int user_id = reader.getInt("id");
                                        // A missing "data" key, or one that is not an array,
                                        // throws here and reaches the outer catch, which shows the
                                        // resetting error dialog.
                                        JSONArray jsonArray = reader.getJSONArray("data");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            try {
                                                JSONObject oneObject = jsonArray.getJSONObject(i);
                                                // Use the first entry that carries an event id
                                                if(oneObject.has("event_id")) {
                                                    int event_id = oneObject.getInt("event_id");
                                                    getQrInformation(user_id, event_id);
                                                    break;
                                                }

                                            } catch (JSONException e) {
                                                // An entry that is not an object raises this error
                                                // dialog, and the loop then goes on to the next
                                                // entry, so a later entry with "event_id" can still
                                                // start a lookup.
                                                errorDialogReset("Invalid QR Code...");

                                            }
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    errorDialogReset("Invalid QR Code...");
                                }
                            }
                        });
            }
        });
        // Tapping the camera area restarts the preview; this gives the operator a manual way to
        // resume scanning.
        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCodeScanner.startPreview();
            }
        });

    }

    /**
     * Loading dialog
     */
    private void initLoadingDialog() {
        // A single progress dialog is reused by every request. It is shown before a request and
        // hidden, rather than dismissed, in the callbacks so it can be shown again. Because it
        // cannot be cancelled, the operator cannot clear it while a request is in flight.
        swalLoading = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        swalLoading.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        swalLoading.setTitleText("Loading");
        swalLoading.setCancelable(false);
    }

    /**
     * Information Dialog
     */
    private void initInformationDialog() {
        // A plain TextView is used as a custom title so the header can have a blue band with
        // centred white text.
        TextView title = new TextView(context);
// You Can Customise your Title here
        title.setText("Information");
        title.setBackgroundColor(Color.BLUE);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCustomTitle(title);
        // The dialog cannot be cancelled from outside, so it only closes through its own cancel
        // button or the mulligan hand-off.
        dialogBuilder.setCancelable(false);

        // This call must come before setView, because it is what inflates popupInputDialogView; in
        // the other order the dialog would get a null view.
        initPopupViewControls();
        dialogBuilder.setView(popupInputDialogView);
        alertDialog = dialogBuilder.create();
    }

    /**
     * Mulligan dialog
     */
    private void initMulliganDialog() {
        TextView title = new TextView(context);
// You Can Customise your Title here
        title.setText("Mulligan");
        title.setBackgroundColor(Color.RED);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);

        // Only the mulligan dialog is built through this themed wrapper, so the DialogTheme style
        // applies to it and not to the record dialog.
        ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.DialogTheme );
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctw);
        dialogBuilder.setCustomTitle(title);
        dialogBuilder.setCancelable(false);

        // As with the record dialog, the mulligan view must be inflated before setView is called.
        initPopupMulliganViewControls();
        dialogBuilder.setView(vMulligan);
        alertMulliganDialog = dialogBuilder.create();

        btnMulliganCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel returns to the participant record: the record dialog is shown again and
                // then the mulligan dialog is cancelled. The record dialog was only hidden, so its
                // views and listeners still belong to the same participant.
                alertDialog.show();
                alertMulliganDialog.cancel();
            }
        });

        btnMulliganAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trace: an empty field becomes "1", and "4" becomes "5". The text is written
                // back, which also runs the watcher below.
                int mulligan = 0;

                // An empty field counts as 0, so the value goes up by one from there.
                if(!TextUtils.isEmpty(txtMulligan.getText())) {
                    mulligan = Integer.parseInt(String.valueOf(txtMulligan.getText()));
                }

                txtMulligan.setText(String.valueOf(mulligan + 1));
            }
        });

        btnMulliganMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trace: "3" gives 2 and writes "2"; "0" gives -1, which fails the check, so the
                // field stays "0"; an empty field gives 0 and writes "0".
                int mulligan = 0;
                if(!TextUtils.isEmpty(txtMulligan.getText())) {
                    mulligan = Integer.parseInt(String.valueOf(txtMulligan.getText())) - 1;
                }

                if(mulligan >= 0) {
                    txtMulligan.setText(String.valueOf(mulligan));
                }
            }
        });

        txtMulligan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text is left alone here, so the operator can clear the field while typing;
                // the save handler later reads an empty field as 0.
                int mulligan = 0;
                if(!TextUtils.isEmpty(txtMulligan.getText())) {
                    try {
                        mulligan = Integer.parseInt(String.valueOf(txtMulligan.getText()));
                    } catch (NumberFormatException e) {
                        mulligan = -1;
                    }
                }
                // A typed negative value, a lone "-" or a number beyond int range is replaced
                // with "0". That setText fires this watcher again, and the second pass sees 0 and
                // stops.
                if(mulligan < 0) {
                    txtMulligan.setText("0");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Initialize mulligan popup window
     */
    private void initPopupMulliganViewControls() {
        // Get layout inflater object.
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the mulligan layout.
        vMulligan = inflater.inflate(R.layout.mulligan, null);
        // The lookups run against the inflated mulligan view rather than the activity, because
        // these controls only exist inside that view.
        txtMulligan = vMulligan.findViewById(R.id.txtMulligan);
        btnMulliganAdd = vMulligan.findViewById(R.id.btnMulliganAdd);
        btnMulliganMinus = vMulligan.findViewById(R.id.btnMulliganMinus);
        btnMulliganCancel = vMulligan.findViewById(R.id.btnMulliganCancel);
        btnMulliganSave = vMulligan.findViewById(R.id.btnMulliganSave);
    }

    /**
     * Request permission to use camera
     */
    private void requestCameraPermission(){
        // Asks for both permissions in one system prompt, using the request code above.
        ActivityCompat.requestPermissions(this,cameraPermission, CAMERA_REQUEST_CODE);
    }
    /**
     * Check camera permission
     * @return boolean
     */
    private boolean checkCameraPermission(){
        // Returns true only when camera and external storage write are both granted. For example,
        // with the camera granted but storage denied, it returns false and onCreate requests both
        // again.
        boolean result = ContextCompat.checkSelfPermission(context,Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean result1 = ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return result && result1;
    }

    /**
     * Initialize information popup window
     *
     */
    private void initPopupViewControls() {

        // Get layout inflater object.
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the dialog layout.
        popupInputDialogView = inflater.inflate(R.layout.dialog, null);

        // These views are looked up in the inflated dialog layout; the lookup handler fills them
        // and rebinds the buttons on every successful scan.
        tvName = popupInputDialogView.findViewById(R.id.name);
        tvEvent = popupInputDialogView.findViewById(R.id.event);
        tvTime = popupInputDialogView.findViewById(R.id.time);
        saveUserDataButton = popupInputDialogView.findViewById(R.id.button_save_user_data);
        cancelUserDataButton = popupInputDialogView.findViewById(R.id.button_cancel_user_data);
        button_gift = popupInputDialogView.findViewById(R.id.button_gift);
        btnMulligan = popupInputDialogView.findViewById(R.id.btnMulligan);
    }

    /**
     * Create options menu of action bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible in the action bar.
        return true;
    }

    /**
     * Action bar menu items click events
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Host dialog. The field is prefilled with the saved base URL, which is empty until
            // one is stored.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Host");

// Set up the input
            final EditText input = new EditText(MainActivity.this);
// Specify the type of input expected
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(input);
            input.setText(preferences.getString("host",""));
// Set up the buttons
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = input.getText().toString();

                    if(!url.startsWith("http")){
                        url = "http://" + url;
                    }

                    if(!url.endsWith("/")) {
                        url = url + "/";
                    }

                    editor.putString("host", url);
                    editor.apply();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

            return true;
        }

        // Device ID dialog. The field only displays ANDROID_ID for the operator;
        // requestDeviceAccess sends the ANDROID_ID field, not the edited text.
        if (id == R.id.action_deviceid) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Device ID");

// Set up the input
            final EditText input = new EditText(MainActivity.this);
// Specify the type of input expected
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(input);
            input.setText(ANDROID_ID);
// Set up the buttons
            builder.setPositiveButton("Request Access", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestDeviceAccess();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

            return true;
        }

        // Exit confirmation. On "Yes", finishAndRemoveTask closes the activity and removes its
        // task from the recent apps list.
        if (id == R.id.action_exit) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Exit")
                    .setContentText("Are you sure, you want to close this app?")
                    .setCancelText("No")
                    .setConfirmText("Yes")
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            finishAndRemoveTask();
                            sweetAlertDialog.cancel();
                        }
                    })
                    .show();

            return true;
        }

        // Items not handled above fall back to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Get QR Data information from the server
     * @param user_id
     * @param event_id
     * @throws JSONException
     */
    private void getQrInformation(final int user_id, final int event_id) throws JSONException {
        // Loading is shown before the POST and hidden in both callbacks. The target is the saved
        // base URL plus "info", with event_id, user_id and device_id as form fields.
        swalLoading.show();
        String url = String.format("%s%s", preferences.getString("host",""), "info");
        final Map<String,String> postData = new HashMap<>();
        postData.put("event_id", String.valueOf(event_id));
        postData.put("user_id", String.valueOf(user_id));
        postData.put("device_id", ANDROID_ID);

        // Empty map passed as the fifth argument of getResponse, alongside the form fields.
        HashMap<String, String> MyData = new HashMap<String, String>();
        volleyWebService.getResponse(MainActivity.this, Request.Method.POST, url, postData, MyData, new VolleyResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Loading is hidden first, so the error or record dialog that follows is not
                // covered by it.
                swalLoading.hide();
                try {
                    JSONObject reader = new JSONObject(response);
                    // A status of 0 uses the resetting error dialog, so scanning resumes after Ok.
                    // A reply that is not JSON or lacks "status" reaches the outer catch and shows
                    // "Invalid response." the same way.
                    if(reader.getInt("status") == 0) {
                        errorDialogReset(reader.getString("message"));
                    }
                    else {
                        Calendar c = Calendar.getInstance();

                        // Local time at the moment of lookup, on a 12-hour clock (hh) with the
                        // AM/PM marker (aa) in the default locale. The same string is shown in the
                        // dialog and sent as "time".
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm aa");
                        String formattedDate = df.format(c.getTime());

                        /**
                         * Time in record sent to the server
                         * id, event_id
                         */
                        final JSONObject userInfo = new JSONObject();
                        try {
                            /**
                             * {"player_id": 2,"player_name": "Jollibee","user_id": 2,"event_id": 2}
                             */
                            userInfo.put("player_id", reader.getString("id"));
                            userInfo.put("user_id", reader.getString("user_id"));
                            userInfo.put("event_id", reader.getString("event_id"));
                            userInfo.put("time", formattedDate);

                            tvName.setText("Name: " + reader.getString("player_name"));
                            tvEvent.setText("Event: " + reader.getString("event_name"));
                            tvTime.setText(formattedDate);

                            /**
                             * Claim status
                             */
                            if(reader.getInt("claim_count") > 0) {
                                button_gift.setEnabled(false);
                                button_gift.setText("Claimed");
                                button_gift.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                            }
                            else {
                                button_gift.setEnabled(true);
                                button_gift.setText("Claim Reward");
                                // Clearing the filter removes the grey tint that a previous
                                // claimed participant left on the button.
                                button_gift.getBackground().setColorFilter(null);
                            }

                            /**
                             * Time in status
                             */
                            if(reader.getInt("attendance") > 0) {
                                saveUserDataButton.setEnabled(false);
                                saveUserDataButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                            }
                            else {
                                saveUserDataButton.setEnabled(true);
                                saveUserDataButton.getBackground().setColorFilter(null);
                            }

                            // The dialog is shown before its listeners are rebound below. This is
                            // harmless, because clicks are only handled after this callback
                            // returns on the main thread.
                            alertDialog.show();

                            /**
                             * Mulligan button event
                             */
                            btnMulligan.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The record dialog is hidden on the next pass of the main
                                    // loop, after the mulligan dialog is shown. Hiding rather than
                                    // cancelling lets the mulligan cancel button show it again.
                                    new Handler().post(() -> alertDialog.hide());
                                    alertMulliganDialog.show();
                                    try {
                                        // Loads this participant's mulligan value into the field
                                        // and binds the save button to this reader.
                                        setQrMulligan(reader);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            /**
                             * Time in button event
                             */
                            saveUserDataButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A confirmation step comes first; only "Yes" posts the
                                    // time-in, and that dialog is closed by setQrInformation when
                                    // the server replies.
                                    new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                                            .setTitleText("Time in")
                                            .setContentText("Are you sure, you want to add time in record to this participant?")
                                            .setCancelText("No")
                                            .setConfirmText("Yes")
                                            .showCancelButton(true)
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    setQrInformation(userInfo, sweetAlertDialog);
                                                }
                                            })
                                            .show();
                                }
                            });

                            /**
                             * Cancel button event
                             */
                            cancelUserDataButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Closing the record with cancel finishes this participant, so
                                    // the preview is restarted for the next code.
                                    alertDialog.cancel();
                                    mCodeScanner.startPreview();
                                }
                            });

                            /**
                             * Claim reward event
                             */
                            button_gift.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A confirmation step comes first; setQRReward posts with this
                                    // reader and closes the confirmation on a server reply.
                                    new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                                            .setTitleText("Claim")
                                            .setContentText("Are you sure, you want to claim this participant gift & rewards?")
                                            .setCancelText("No")
                                            .setConfirmText("Yes")
                                            .showCancelButton(true)
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    try {
                                                        setQRReward(reader, sweetAlertDialog);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            })
                                            .show();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    errorDialogReset("Invalid response.");
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A network or HTTP failure only shows a toast. The scanner is not restarted here;
                // tapping the scanner view resumes it.
                Toast.makeText(context, "Error: " + error.toString(), Toast.LENGTH_LONG).show();
                swalLoading.hide();
            }
        });
    }

    /**
     * Set QR Mulligan
     * @param reader
     * @throws JSONException
     */
    private void setQrMulligan(JSONObject reader) throws JSONException {
        // An absent or empty "mulligan" is shown as "0", and the save button below is still
        // bound to this participant.
        if(TextUtils.isEmpty(reader.optString("mulligan"))) {
            // The text is set before the save listener is bound. The watcher runs on the set, but
            // both branches give a value it leaves alone unless the stored text is negative or not
            // a number.
            txtMulligan.setText("0");
        }
        else {
            txtMulligan.setText(reader.optString("mulligan"));
        }

        // This reader is the same object the record dialog holds, so the write-back in the save
        // reply is seen the next time the mulligan dialog opens for this participant.
        final JSONObject jsonObject = reader;
        /**
         * Save button event
         */
        btnMulliganSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    swalLoading.show();
                    // Posts device_id, user_id, event_id and the count to the base URL plus
                    // "mulligan/update". An empty field is sent as "0".
                    String url = String.format("%s%s", preferences.getString("host",""), "mulligan/update");
                    Map<String,String> postData = new HashMap<>();
                    postData.put("device_id", ANDROID_ID);
                    postData.put("user_id", jsonObject.getString("user_id"));
                    postData.put("event_id", jsonObject.getString("event_id"));
                    int mulligan = 0;
                    if(!TextUtils.isEmpty(txtMulligan.getText())) {
                        mulligan = Integer.parseInt(String.valueOf(txtMulligan.getText()));
                    }
                    postData.put("mulligan", String.valueOf(mulligan));

                    HashMap<String, String> MyData = new HashMap<String, String>();
                    volleyWebService.getResponse(MainActivity.this, Request.Method.POST, url, postData, MyData, new VolleyResponseListener() {
                        @Override
                        public void onSuccess(String response) {
                            swalLoading.hide();
                            try {
                                JSONObject reader = new JSONObject(response);
                                if(reader.getInt("status") == 0) {
                                    // The plain error dialog is used because the mulligan dialog
                                    // stays open and scanning should not resume underneath it.
                                    errorDialog(reader.getString("message"));
                                }
                                else {
                                    // Only a stored value is written back into the shared reader,
                                    // so reopening the mulligan dialog shows what the server holds.
                                    jsonObject.put("mulligan", postData.get("mulligan"));
                                    // The mulligan dialog stays open after a successful save; its
                                    // cancel button returns to the record dialog.
                                    successDialog(reader.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                errorDialog("Invalid response.");
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            // The toast reports the failure and the loading dialog is hidden, so
                            // the operator can retry the save.
                            Toast.makeText(context, "Error: " + error.toString(), Toast.LENGTH_LONG).show();
                            swalLoading.hide();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Post request to server that indicates user has claimed reward
     * @param reader
     * @throws JSONException
     */
    private void setQRReward(JSONObject reader, SweetAlertDialog sParentDialog) throws JSONException {
        // Posts device_id, user_id and event_id to the base URL plus "reward/claim". Loading is
        // shown on top of the still-open confirmation dialog.
        swalLoading.show();
        String url = String.format("%s%s", preferences.getString("host",""), "reward/claim");
        final Map<String,String> postData = new HashMap<>();
        postData.put("device_id", ANDROID_ID);
        postData.put("user_id", reader.getString("user_id"));
        postData.put("event_id", reader.getString("event_id"));
        HashMap<String, String> MyData = new HashMap<String, String>();

        volleyWebService.getResponse(MainActivity.this, Request.Method.POST, url, postData, MyData, new VolleyResponseListener() {
            @Override
            public void onSuccess(String response) {
                swalLoading.hide();
                // The confirmation is closed only when the server replies. On a network error it
                // stays open with loading hidden, so "Yes" can be pressed again.
                sParentDialog.cancel();
                try {
                    JSONObject reader = new JSONObject(response);
                    if(reader.getInt("status") == 0) {
                        errorDialog(reader.getString("message"));
                    }
                    else {
                        successDialog(reader.getString("message"));
                        // Mirrors the claimed state that a later lookup with claim_count above 0
                        // would show, so a second claim is blocked without rescanning.
                        button_gift.setEnabled(false);
                        button_gift.setText("Claimed");
                        button_gift.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorDialog("Invalid response.");
                }
            }

            @Override
            public void onError(VolleyError error) {
                Toast.makeText(context, "Error: " + error.toString(), Toast.LENGTH_LONG).show();
                swalLoading.hide();
            }
        });
    }

    /**
     * Set QR information to server
     * @param jsonObject
     */
    private void setQrInformation(JSONObject jsonObject, SweetAlertDialog sParentDialog) {
        // Posts to the base URL plus "info/update", with the whole time-in record as a JSON string
        // in "data". No loading dialog is shown; the confirmation dialog stays up until the reply.
        String url = String.format("%s%s", preferences.getString("host",""), "info/update");
        final Map<String,String> postData = new HashMap<>();
        postData.put("device_id", ANDROID_ID);
        // For example {"player_id":"7","user_id":"2","event_id":"3","time":"..."}; the values are
        // strings because they were copied with getString.
        postData.put("data",jsonObject.toString());
        HashMap<String, String> MyData = new HashMap<String, String>();
        volleyWebService.getResponse(MainActivity.this, Request.Method.POST, url, postData, MyData, new VolleyResponseListener() {
            @Override
            public void onSuccess(String response) {
                sParentDialog.cancel();
                try {
                    JSONObject reader = new JSONObject(response);
                    if(reader.getInt("status") == 0) {
                        errorDialog(reader.getString("message"));
                    }
                    else {
                        successDialog(reader.getString("message"));
                        // Disabling the button after success matches the attendance above 0 state,
                        // so the same participant cannot be timed in twice from this dialog.
                        saveUserDataButton.setEnabled(false);
                        saveUserDataButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorDialog("Invalid response.");
                }
            }

            @Override
            public void onError(VolleyError error) {
                // On failure only a toast is shown, and the confirmation dialog is left open so
                // the operator can try again.
                Toast.makeText(context, "Error: " + error.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Device - Send current device UUID to the server
     */
    private void requestDeviceAccess() {
        // Posts device_id and the device description to the base URL plus "device", then shows the
        // server's message in a success or error dialog.
        swalLoading.show();
        String url = String.format("%s%s", preferences.getString("host",""), "device");
        final Map<String,String> postData = new HashMap<>();
        postData.put("device_id", ANDROID_ID);
        postData.put("description",DEVICE_INFO);
        HashMap<String, String> MyData = new HashMap<String, String>();
        volleyWebService.getResponse(MainActivity.this, Request.Method.POST, url, postData, MyData, new VolleyResponseListener() {
            @Override
            public void onSuccess(String response) {
                swalLoading.hide();
                try {
                    JSONObject reader = new JSONObject(response);
                    if(reader.getInt("status") == 0) {
                        errorDialog(reader.getString("message"));
                    }
                    else {
                        successDialog(reader.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorDialog("Invalid response.");
                }
            }

            @Override
            public void onError(VolleyError error) {
                swalLoading.hide();
                Toast.makeText(context, "Error: " + error.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Alert
     */
    private void errorDialogReset(String message) {
        // Used at the scan stage (invalid code, status 0 lookup, unreadable lookup reply). Ok
        // restarts the preview so the next code can be read.
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("Error")
                .setContentText(message)
                .setConfirmText("Ok")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        mCodeScanner.startPreview();
                    }
                })
                .show();
    }

    /**
     * Alert
     */
    private void errorDialog(String message) {
        // Used once a participant dialog is open; it does not restart the preview, because the
        // record or mulligan dialog is still the active step.
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("Error")
                .setContentText(message)
                .setConfirmText("Ok")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                    }
                })
                .show();
    }

    /**
     * Alert
     * @param message
     */
    private void successDialog(String message) {
       // Shows the server's success message with a single Ok button that dismisses it with
       // animation.
       new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText("Success")
                .setContentText(message)
                .setConfirmText("Ok")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                    }
                })
                .show();
    }

    /**
     * Return activity
     */
    @Override
    public boolean onSupportNavigateUp() {
        // The controller is found by the nav host id; when NavigationUI does not handle the up
        // action, the default handling decides the result.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main);
        return NavigationUI.navigateUp(navController, appBarConfiguration)
                || super.onSupportNavigateUp();
    }

    /**
     * Resume activity
     */
    @Override
    protected void onResume() {
        // The preview stays stopped while the information or mulligan dialog is open, so returning
        // to the app does not scan underneath an open participant record.
        if(!alertDialog.isShowing() && !alertMulliganDialog.isShowing()) {
            mCodeScanner.startPreview();
        }
        // The dialogs checked above exist by now, because onCreate builds them before the first
        // onResume.
        super.onResume();
    }

    /**
     * Pause activity
     */
    @Override
    protected void onPause() {
        // Releasing the camera on pause frees it for other apps; onResume starts the preview again
        // when no participant dialog is open.
        mCodeScanner.releaseResources();
        super.onPause();
    }
}
