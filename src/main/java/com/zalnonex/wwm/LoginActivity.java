/*
 * Shows a username and password form whose two buttons post the fields to server endpoints, all
 * built by prefixing a shared base URL. That base URL starts empty and is filled only by the
 * asynchronous callback in setBaseUrl, which onCreate starts and each attempt starts again while
 * the value is still empty. A login whose JSON status is 200 hands the returned cookie, username
 * and base URL to wwmActivity and reports the device's OneSignal id to the server. Every failure,
 * whether no body or unparseable JSON, is shown only as a toast.
 */
package com.zalnonex.wwm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    Button loginButton;
    Button registerButton;
    EditText usernameField;
    EditText passwordField;
    /**
     * Prefix for every API path, written only by setBaseUrl's callback; concatenation adds no
     * separator, so the fetched text must end with a slash to form paths.
     */
    String baseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loginButton = findViewById(R.id.button);
        registerButton = findViewById(R.id.button2);
        usernameField = findViewById(R.id.editText);
        passwordField = findViewById(R.id.editText2);
        loginButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) { attemptLogin(); }
        });
        registerButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) { attemptRegister(); }
        });

        // Starting from an empty string instead of null lets both attempt methods call isEmpty
        // before the fetch has finished.
        baseUrl = "";
        setBaseUrl();
    }

    // Attempt to login to the site with username and password
    private void attemptLogin() {
        // setBaseUrl returns before its callback runs, so the request below still uses the
        // current, possibly empty, prefix; the refetch helps only later presses.
        if (baseUrl.isEmpty()) setBaseUrl();
        // Sends both fields as form body parameters; the text fields are read here, when the
        // button is pressed.
        Ion.with(getApplicationContext())
                .load(baseUrl + "core/api/androidLogin.php")
                .setBodyParameter("username", usernameField.getText().toString())
                .setBodyParameter("password", passwordField.getText().toString())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // A failed request delivers no response body
                        if (result == null) {
                            String toastText = "Please check your internet connection.";
                            Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(result);
                            // A status of 200 must come with a cookie key, and any other status
                            // with a message key; a missing key or non-integer status throws and
                            // ends up in the catch below.
                            if (jsonResponse.getInt("status") == 200) {
                                Intent intent = createIntent(jsonResponse.getString("cookie"));
                                // Runs before startActivity, but its request is sent only once
                                // OneSignal supplies the ids, and it reads the username field
                                // again at that point.
                                saveAppIdToUsername();
                                startActivity(intent);
                            } else {
                                String toastText = jsonResponse.getString("message");
                                Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                                // Starting a new LoginActivity and finishing this one replaces the
                                // screen, so the entered username and password are cleared.
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }

                        } catch (JSONException jsone) {
                            // A body that is not JSON or lacks the expected keys gets the same
                            // message as a network failure.
                            String toastText = "Please check your internet connection.";
                            Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    // Attempt to register an account with the site using the username and password
    private void attemptRegister() {
        if (baseUrl.isEmpty()) setBaseUrl();
        Ion.with(getApplicationContext())
                .load(baseUrl + "core/api/androidRegister.php")
                .setBodyParameter("username", usernameField.getText().toString())
                .setBodyParameter("password", passwordField.getText().toString())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // A failed request delivers no response body
                        if (result == null) {
                            String toastText = "Please check your internet connection.";
                            Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(result);
                            // Both branches toast the server message, so status makes no visible
                            // difference here; only a missing message key reaches the catch.
                            if (jsonResponse.getInt("status") == 200) {
                                String toastText = jsonResponse.getString("message");
                                Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                            } else {
                                String toastText = jsonResponse.getString("message");
                                Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException jsone) {
                            String toastText = "Please check your internet connection.";
                            Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    // Create an intent that opens wwmActivity with the username, session cookie and base URL
    private Intent createIntent(String cookieHeader) {
        // CLEAR_TOP removes any activities above an existing wwmActivity in the task instead of
        // stacking another copy on top.
        Intent intent = new Intent(getApplicationContext(), wwmActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.removeExtra("username");
        intent.removeExtra("cookie");
        intent.removeExtra("baseUrl");
        // The username is read from the field when the login response arrives, not when the button
        // was pressed.
        intent.putExtra("username", usernameField.getText().toString());
        intent.putExtra("cookie", cookieHeader);
        intent.putExtra("baseUrl", baseUrl);
        return intent;
    }

    // Send this device's OneSignal player id to the server for the logged in user
    private void saveAppIdToUsername() {
        // The handler's request is fire and forget: its result is never read, so a failure to
        // store the id is not reported.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String playerId, String registrationId) {
                Ion.with(getApplicationContext())
                        .load(baseUrl + "core/api/addAppId.php")
                        .setBodyParameter("username", usernameField.getText().toString())
                        .setBodyParameter("appId", playerId)
                        .asString();
            }
        });
    }

    private void setBaseUrl() {
        // A system property can replace the default endpoint; the whole response body becomes the
        // prefix unchanged.
        Ion.with(getApplicationContext())
                .load(System.getProperty("wwm.getBaseUrl", "https://game.example/core/api/getBaseUrl.php"))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // A failed fetch leaves baseUrl as it was, so while it stays empty the
                        // next login or register press retries.
                        if (result != null) baseUrl = result;
                    }
                });
    }

}
