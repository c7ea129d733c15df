/*
 * Second step of the cancellation flow: shows the phone number passed in, takes a pin code and
 * posts both with a device identifier to a pin-check endpoint. onCreate picks the Arabic or
 * default layout from a lang extra or the stored flag, fills the phone view from the phonenumber
 * extra and wires the submit button. The button starts FormRequesting, which reads the phone and
 * pin views and posts them. On a success reply it may delete the local "infor" database, calls
 * MainActivity.setUnlocked with false and restarts MainActivity as a fresh task; other replies
 * show an error toast.
 */
package com.lorvono.fileshield.signupandsub.cancellation;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorvono.fileshield.MainActivity;
import com.mmt.shield.R;

import java.util.HashMap;

import network.FormPoster;

import org.json.JSONObject;

public class Cancel_pininput extends AppCompatActivity {
    Button submitButton;
    String language;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancel_phoneinput passes no lang extra, so on that path language starts as null and only
        // the stored flag can make it "ar".
        language = getIntent().getStringExtra("lang");
        // Uses the same flag table as Cancel_phoneinput: it is created when absent, and only a
        // first-row value of "true" forces Arabic.
        SQLiteDatabase myDB = openOrCreateDatabase("infor",MODE_PRIVATE,null);
        myDB.execSQL("CREATE TABLE IF NOT EXISTS isalwaysarabic(id INTEGER PRIMARY KEY" +
                " AUTOINCREMENT DEFAULT 1," +
                " isalwaysarabic TEXT);");
        Cursor c = myDB.rawQuery("SELECT * FROM isalwaysarabic WHERE 1", null);
        if (c.getCount() != 0) {
            c.moveToFirst();

            if (c.getString(1).trim().equals("true")) {
                language = "ar";

            }

        }
        c.close();
        myDB.close();

        // The constant-first equals handles a null language without throwing and falls back to the
        // default layout.
        if ("ar".equals(language)) {
            setContentView(R.layout.acivi_setcodear);

        } else {
            setContentView(R.layout.acivi_setcode);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // terms and privacy
        TextView termsoption = findViewById(R.id.textView281);
        TextView privacyoption = findViewById(R.id.textView289);
        termsoption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://portal.example/termsandconditions.html"));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                }
            }
        });

        privacyoption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://portal.example/termsandconditions.html"));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                }
            }
        });
        // form requesting functions
        submitButton = findViewById(R.id.buttonrequestactivsetcode);
        EditText pincode = findViewById(R.id.Textcode);
        TextView phone = findViewById(R.id.Textphone);

        // A missing phonenumber extra makes trim throw, and the catch leaves the phone view with
        // its layout text.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                phone.setText(extras.getString("phonenumber").trim());

            }
        } catch (Exception ea) {
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty or all-space pin is rejected here; no format check is made, and
                // the trimmed pin is posted as typed.
                if (pincode.getText().toString().trim().equals("")) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Empty pin code", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                final ProgressDialog progressDialog = new ProgressDialog(Cancel_pininput.this);
                progressDialog.setMessage("...");
                progressDialog.show();
                new FormRequesting().execute();
                Handler handler = new Handler();
                // The dialog closes after a fixed 2000 ms, whenever the request itself finishes.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                    }
                }, 2000);
            }
        });
    }

    /**
     * Worker that posts the phone and pin and acts on the reply on the UI thread; it returns the
     * empty string and defines no onPostExecute.
     */
    class FormRequesting extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            HashMap<String, String> formInput = new HashMap<>();
            String idofdevice = "";
            // Takes ANDROID_ID first and the telephony device id when that is null or empty;
            // exceptions are ignored, so the value may stay empty or be null.
            try {
                idofdevice = Settings.Secure.getString(Cancel_pininput.this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (Exception ea) {

            }
            // fall back to the telephony device id when no android id is available
            try {
                if (idofdevice == null || idofdevice.length() == 0) {
                    TelephonyManager telephonyManager = (TelephonyManager)
                            getSystemService(TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        idofdevice = telephonyManager.getDeviceId();
                    }
                }
            } catch (Exception eb) {
            }

            TextView phone = findViewById(R.id.Textphone);
            EditText pincode = findViewById(R.id.Textcode);
            // Posts the number shown in the phone view, which from Cancel_phoneinput arrives
            // already without spaces, for example "+447700".
            formInput.put("phonen", phone.getText().toString().trim());
            formInput.put("pinc", pincode.getText().toString().trim());
            formInput.put("ahwe", idofdevice);
            formInput.put("bfdbf", "API_KEY_PLACEHOLDER");
            formInput.put("jioji", "API_SECRET_PLACEHOLDER");
            // The lang field is always "en" here, even when the Arabic layout is shown.
            formInput.put("lang", "en");
            JSONObject json = null;
            // Without all four permissions the post is skipped and json stays null, so the parse
            // below throws and the catch block ends the task with no message.
            if (
                    ContextCompat.checkSelfPermission(Cancel_pininput.this,
                            android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(Cancel_pininput.this,
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(Cancel_pininput.this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(Cancel_pininput.this,
                                    android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
            ) {

                FormPoster poster = new FormPoster();
                String URL = "https://portal.example/subscriptionrequests/cancellation/cancelpinrequest.php";

                json = poster.makeHttpRequest(URL, "POST", formInput);

            } else {
                ActivityCompat.requestPermissions(Cancel_pininput.this, new String[]{android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_CONTACTS}, 1);
            }
            try {
                int success = json.getInt("success");
                String message = json.getString("message");
                // Only success 1 with message "success" ends the flow; any other parsed reply
                // shows the pin error toast.
                if (success == 1 && message.equals("success")) {
                    Cancel_pininput.this.runOnUiThread(new Runnable() {
                        public void run() {
                            TextView phoneview = findViewById(R.id.Textphone);
                            // The "infor" database, which holds the isalwaysarabic flag, is
                            // deleted unless the shown number starts with "+961"; the test reads
                            // the same view text that was posted.
                            if (!phoneview.getText().toString().trim().startsWith("+961")) {
                                Cancel_pininput.this.getApplicationContext().deleteDatabase("infor");
                            }
                            // This call runs before MainActivity is started, so it completes
                            // before the new task begins.
                            MainActivity.setUnlocked("gmkwlgnm fvkkfe", false);
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            // NEW_TASK together with CLEAR_TASK clears the existing task, so Back
                            // does not return to this screen or to the earlier cancellation
                            // screens.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    });

                } else {
                    Cancel_pininput.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), "Error in pin code", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }

            } catch (Exception e) {
            }


            return "";
        }

    }

}
