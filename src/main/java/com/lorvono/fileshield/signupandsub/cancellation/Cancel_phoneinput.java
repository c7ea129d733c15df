/*
 * Collects a country dial code and a phone number, then posts them with a device identifier to a
 * cancellation endpoint and routes on the server reply. onCreate picks the Arabic or default
 * layout from the device locale or a stored flag, and wires the terms and privacy links. It keeps
 * the country spinner and the code field in step through two listeners, each of which updates the
 * other. The request button cleans the number and runs FormRequesting, which reads the same views
 * and posts the form in the background. On the UI thread it then opens MainActivity or
 * Cancel_pininput with the full number, or shows a toast, and the language field also chooses the
 * toasts and the posted lang value.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorvono.fileshield.MainActivity;
import com.mmt.shield.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import network.FormPoster;

import org.json.JSONObject;

public class Cancel_phoneinput extends AppCompatActivity {
    /**
     * Starts as the device locale's language code, and onCreate may replace it with "ar"; the
     * button handler and FormRequesting read it later.
     */
    String language = Locale.getDefault().getLanguage();
    Spinner countrySpinner;
    /**
     * Holds display strings built in onCreate, one per CountryCodes item and in the same order, so
     * an index here is also a spinner position.
     */
    List<String> countryEntries;

    @Override
    protected void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the private "infor" database and creates the flag table when it is absent, so a
        // first run reads an empty table and keeps the locale language.
        SQLiteDatabase myDB = openOrCreateDatabase("infor",MODE_PRIVATE,null);
        myDB.execSQL("CREATE TABLE IF NOT EXISTS isalwaysarabic(id INTEGER PRIMARY KEY" +
                " AUTOINCREMENT DEFAULT 1," +
                " isalwaysarabic TEXT);");
        Cursor c = myDB.rawQuery("SELECT * FROM isalwaysarabic WHERE 1", null);
        if (c.getCount() != 0) {
            c.moveToFirst();

            // Column 1 is isalwaysarabic, since column 0 is id; only the first row is read, and
            // only the exact text "true" after trimming forces Arabic.
            if (c.getString(1).trim().equals("true")) {
                language = "ar";

            }

        }
        c.close();
        myDB.close();

        // Both layouts must share the view ids looked up below, because the same findViewById
        // calls follow either choice.
        if (language.equals("ar")) {
            setContentView(R.layout.acivicancelar);

        } else {
            setContentView(R.layout.acivicancel);
        }
        // toolbar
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
                // When no app can handle ACTION_VIEW, the ActivityNotFoundException is caught and
                // ignored, so the tap does nothing.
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
                browserIntent.setData(Uri.parse("https://portal.example/privacyandterms/privacyAndTermsEnglishapp..html"));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                }
            }
        });
        // form requesting functions
        EditText phonenumber = findViewById(R.id.editTextphone);
        RelativeLayout countrynametoclickon = findViewById(R.id.country);
        EditText countrycode = findViewById(R.id.editTextcode);
        TextView countryname = findViewById(R.id.countname);
        Button buttonrequest = findViewById(R.id.buttonrequestactiv1);
        countrySpinner = findViewById(R.id.spinner_new);

        phonenumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // keep leading padding in front of the typed number
                String orignaltext = phonenumber.getText().toString();
                // Keeps the field starting with three spaces. The insert re-enters this watcher,
                // which then finds the padding and stops; for example, typing "5" into an empty
                // field gives "   5".
                if (!orignaltext.startsWith("   ")) {
                    phonenumber.getText().insert(0, "   ");
                } else if (!orignaltext.startsWith("  ")) {
                    phonenumber.getText().insert(0, "  ");
                } else if (!orignaltext.startsWith(" ")) {
                    phonenumber.getText().insert(0, " ");
                }

            }
        });
        countrynametoclickon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the country row opens the spinner's dropdown, so the visible
                // name area works as the picker.
                countrySpinner.performClick();
            }
        });
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                String selectedCountry = parentView.getItemAtPosition(position).toString();
                // Takes the text after the last space, so "GB +44" gives "+44".
                String dialprefix = selectedCountry.substring(selectedCountry.lastIndexOf(" ") + 1);
                // This setText fires the country code watcher, which finds the selected entry
                // already matching and keeps it.
                countrycode.setText(dialprefix.trim());
                countryname.setText(selectedCountry);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Each CountryCodes item is "number,code". For example, "44,GB" is stored as "GB +44". An
        // item without a comma throws here, because parts[1] does not exist.
        countryEntries = new ArrayList<>();
        String[] countryitems = getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < countryitems.length; i++) {
            String countryitem = countryitems[i];
            String[] parts = countryitem.split(",");
            String thecode = parts[1].trim();
            String thenumber = parts[0].trim();
            String countryentry = thecode + " +" + thenumber;
            countryEntries.add(countryentry);
        }
        // Create an ArrayAdapter using the country names and codes
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, countryEntries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Once the adapter is set, the spinner selects position 0 and reports it through
        // onItemSelected, which fills the code and name fields from the first entry.
        countrySpinner.setAdapter(adapter);
        countrycode.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // select the spinner entry matching the typed country code
                String codecountry = countrycode.getText().toString().replace("+", "").trim();
                // The entry string is rebuilt exactly as in onCreate, so indexOf finds the same
                // text in countryEntries. A selected entry with this number is kept; otherwise the
                // first entry with a matching number is selected.
                String[] countryitems = getResources().getStringArray(R.array.CountryCodes);
                // The loop stops at the first item with a matching number, and no match leaves the
                // spinner as it is; another item with the same number stays only if it is already
                // selected.
                for (int i = 0; i < countryitems.length; i++) {
                    String countryitem = countryitems[i];
                    String[] parts = countryitem.split(",");
                    String thecode = parts[1].trim();
                    String thenumber = parts[0].trim();
                    String countryentry = thecode + " +" + thenumber;
                    if (thenumber.trim().equals(codecountry)) {
                        if (!countrySpinner.getSelectedItem().toString().endsWith(" +" + thenumber)) {
                            countrySpinner.setSelection(countryEntries.indexOf(countryentry));
                        }

                        break;
                    }
                }

            }
        });
        // button click
        buttonrequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check trims, so a field holding only the padding spaces counts as empty.
                if (phonenumber.getText().toString().trim().equals("")) {
                    if (language.equals("ar")) {
                        Toast toast = Toast.makeText(getApplicationContext(), "يرجى ادخال رقم الهاتف", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        Toast.makeText(Cancel_phoneinput.this, "", Toast.LENGTH_LONG).show();
                        Toast toast = Toast.makeText(getApplicationContext(), "Please enter your phone number", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    return;
                }
                String number = phonenumber.getText().toString();
                // Keeps only digits, then drops every leading zero; for example, "   07 700"
                // becomes "07700" and then "7700".
                number = number.replaceAll("[^0-9]+", "");
                while (number.trim().startsWith("0")) {
                    number = number.trim().substring(1);
                }
                // Writing the cleaned number back fires the padding watcher again, so the field
                // ends as "   7700"; FormRequesting trims it before use.
                phonenumber.setText(number.trim());
                final ProgressDialog progressDialog = new ProgressDialog(Cancel_phoneinput.this);
                progressDialog.setMessage("...");
                progressDialog.show();
                // The cleaned number is already in the field before the task starts, because
                // FormRequesting reads the views itself rather than taking arguments.
                new FormRequesting().execute();
                // The dialog closes after a fixed 2000 ms, whenever the request itself finishes.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                    }
                }, 2000);
            }
        });
        TextView keepsubscription = findViewById(R.id.textviewbutton2);
        keepsubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets two MainActivity flags to true with a fixed string argument, then returns
                // to MainActivity and finishes this screen without sending any request.
                MainActivity.setNeedsSubscription("gmkwlgnm fvkkfe", true);
                MainActivity.setSubscriptionPending("gmkwlgnm fvkkfe", true);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Background task that builds the cancellation form from the current views, posts it and hands
     * the outcome to the UI thread; it always returns the empty string, and it defines no
     * onPostExecute.
     */
    class FormRequesting extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            EditText numberphone = findViewById(R.id.editTextphone);
            TextView codecountry = findViewById(R.id.editTextcode);
            // Tries Settings.Secure.ANDROID_ID first; any exception leaves the empty string, which
            // the fallback below then replaces.
            String idofdevice = "";
            try {
                idofdevice = Settings.Secure.getString(Cancel_phoneinput.this.getContentResolver(),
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
            JSONObject json = null;

            HashMap<String, String> formInput = new HashMap<>();
            // For example, code "+44" and number "   7700" give "+447700"; trimming and removing
            // spaces drop the padding.
            formInput.put("phonen", (codecountry.getText().toString().trim()
                    + numberphone.getText().toString().trim()).replaceAll(" ", ""));
            formInput.put("ahwe", idofdevice);
            formInput.put("bfdbf", "API_KEY_PLACEHOLDER");
            formInput.put("jioji", "API_SECRET_PLACEHOLDER");
            // Posts "ar" only when the Arabic layout was chosen; every other language posts "en".
            if (language.equals("ar")) {
                formInput.put("lang", "ar");
            } else {
                formInput.put("lang", "en");
            }


            // The form is posted only when all four permissions are granted; otherwise the
            // permissions are requested and json stays null.
            if (
                    ContextCompat.checkSelfPermission(Cancel_phoneinput.this,
                            android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(Cancel_phoneinput.this,
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(Cancel_phoneinput.this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(Cancel_phoneinput.this,
                                    android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
            ) {

                FormPoster poster = new FormPoster();
                String URL = "https://portal.example/subscriptionrequests/cancellation/cancelphonerequest.php";

                json = poster.makeHttpRequest(URL, "POST", formInput);

            } else {
                ActivityCompat.requestPermissions(Cancel_phoneinput.this, new String[]{android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_CONTACTS}, 1);
            }
            try {
                // A null json, from missing permissions or no reply, or a missing key throws here
                // and lands in the catch block, which shows nothing.
                int success = json.getInt("success");
                String message = json.getString("message");

                // A reply of success 1 with message "success" returns to MainActivity with the
                // full number as the phonenumber extra. A reply of success 2 with the same message
                // goes to Cancel_pininput, and any other reply shows a toast.
                if (success == 1 && message.equals("success")) {
                    // Starting activities and reading views is posted to the UI thread, since
                    // doInBackground runs on a worker thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            String phonenumber = codecountry.getText().toString().trim() + numberphone.getText().toString().trim();
                            phonenumber = phonenumber.replaceAll(" ", "");
                            intent.putExtra("phonenumber", phonenumber);
                            startActivity(intent);
                            finish();
                        }
                    });

                } else if (success == 2 && message.equals("success")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Only the phonenumber extra is passed, so Cancel_pininput decides its
                            // language from the stored flag alone.
                            Intent intent = new Intent(getApplicationContext(), Cancel_pininput.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            String phonenumber = codecountry.getText().toString().trim() + numberphone.getText().toString().trim();
                            phonenumber = phonenumber.replaceAll(" ", "");
                            intent.putExtra("phonenumber", phonenumber);
                            startActivity(intent);
                            finish();
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // This toast shows English text in both layouts.
                            Toast toast = Toast.makeText(getApplicationContext(), "Please enter your active phone number", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }

            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
            return "";
        }


    }
}
