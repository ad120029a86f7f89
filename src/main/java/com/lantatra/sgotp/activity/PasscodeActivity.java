/*
 * Runs a four-digit passcode screen in one of three modes picked by the "action" extra: check the
 * stored passcode, change it, or create it. The screen has three rows of four one-character boxes:
 * the current row (password1_x), the new row (newpassword1_x) and the confirmation row
 * (password2_x). Each box's TextWatcher moves focus to the next box once it holds one character.
 * The fourth box of a row runs that row's step, and steps pass control by hiding one row and
 * showing the next. The passcode is stored Base64-encoded in the "SGOTP_INFO" preferences, and the
 * outcome goes back to the caller through setResult with the codes below.
 */
package com.lantatra.sgotp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lantatra.secureguardotp.R;
import com.lantatra.sgotp.utils.BASE64Decoder;
import com.lantatra.sgotp.utils.BASE64Encoder;

public class PasscodeActivity extends AppCompatActivity {
    private static final String TAG = "PasscodeActivity";
    /**
     * Result codes handed to setResult: 1 on success, 0 when the user cancels a change or create,
     * and -1 on failure.
     */
    final int RESULT_OK = 1;
    final int RESULT_BACK = 0;
    final int RESULT_FAIL = -1;
    /**
     * Number of wrong entries allowed in check mode. fail_num counts up to it and is never reset
     * while the activity lives.
     */
    final int RETRY_NUM = 3;
    private int fail_num = 0;

    final int PASSCODE_VIEW = 1;
    /**
     * Values compared against the "action" extra: 2 checks, 3 changes and 4 creates the passcode.
     */
    final int PASSCODE_CHECK = 2;
    final int PASSCODE_CHANGE = 3;
    final int PASSCODE_CREATE = 4;

    /**
     * Stays 0 until onCreate reads the extra. Every watcher and the menu and back handlers branch
     * on it.
     */
    int action = 0;
    /**
     * password1 holds the entered current passcode, password2 the confirmation, and newpassword
     * the candidate new passcode. Each is the four boxes of its row concatenated.
     */
    private String password1 = "";
    private String password2 = "";
    private String newpassword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);

        // A custom action bar view is set later, per mode. Only this call enables custom display.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#553897")));

        // The current and confirmation boxes are masked from the start. The new-passcode boxes are
        // only masked by their watchers after a character is typed.
        password1_1 = findViewById(R.id.passcode1_1);
        password1_1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password1_2 = findViewById(R.id.passcode1_2);
        password1_2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password1_3 = findViewById(R.id.passcode1_3);
        password1_3.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password1_4 = findViewById(R.id.passcode1_4);
        password1_4.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password2_1 = findViewById(R.id.passcode2_1);
        password2_1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password2_2 = findViewById(R.id.passcode2_2);
        password2_2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password2_3 = findViewById(R.id.passcode2_3);
        password2_3.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password2_4 = findViewById(R.id.passcode2_4);
        password2_4.setTransformationMethod(PasswordTransformationMethod.getInstance());

        newpassword1_1 = findViewById(R.id.newpasscode1_1);
        newpassword1_2 = findViewById(R.id.newpasscode1_2);
        newpassword1_3 = findViewById(R.id.newpasscode1_3);
        newpassword1_4 = findViewById(R.id.newpasscode1_4);

        password1_1.requestFocus();
        passcode_input_fail = findViewById(R.id.passcode_input_fail);

        // The starting intent must carry extras, or getExtras returns null and getInt throws. A
        // missing "action" key reads as 0, so none of the mode branches below runs and the default
        // layout stays.
        Bundle bundle = getIntent().getExtras();
        action = bundle.getInt("action");

        // Check mode leaves the layout as inflated, with only the current row in use.
        if(action == PASSCODE_CHECK) {
            getSupportActionBar().setCustomView(R.layout.passcode_check_actionbar);
        } else if(action == PASSCODE_CHANGE) {
            getSupportActionBar().setCustomView(R.layout.passcode_change_actionbar);
            TextView desc = findViewById(R.id.passcode_desc);
            desc.setText(R.string.passcode_enter);
        } else if(action == PASSCODE_CREATE) {
            getSupportActionBar().setCustomView(R.layout.passcode_create_actionbar);
            TextView desc = findViewById(R.id.passcode_desc);
            desc.setText(R.string.passcode_enter_new);

            password1_1.setVisibility(View.GONE);
            password1_2.setVisibility(View.GONE);
            password1_3.setVisibility(View.GONE);
            password1_4.setVisibility(View.GONE);

            newpassword1_1.setVisibility(View.VISIBLE);
            newpassword1_2.setVisibility(View.VISIBLE);
            newpassword1_3.setVisibility(View.VISIBLE);
            newpassword1_4.setVisibility(View.VISIBLE);

            newpassword1_1.requestFocus();
        }

        // Watchers on the first three boxes of every row work the same way. When the box holds
        // exactly one character, focus moves to the next box and the password input type is
        // re-applied. Clearing a box with setText("") also fires the watcher, but its length is
        // then 0, so nothing happens.
        password1_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(password1_1.length() == 1) {
                    password1_2.requestFocus();
                    password1_1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password1_1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        password1_2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(password1_2.length() == 1) {
                    password1_3.requestFocus();
                    password1_2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password1_2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        password1_3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(password1_3.length() == 1) {
                    password1_4.requestFocus();
                    password1_3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password1_3.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        // The fourth current box finishes the current row. It acts only in check and change modes,
        // because create mode hides this row.
        password1_4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(password1_4.length() == 1) {
                    Intent intent = new Intent();
                    if(action == PASSCODE_CHECK) {
                        // The four boxes are joined in order, for example "1","2","3","4" into
                        // "1234", and compared as a string with the decoded stored passcode.
                        password1 = password1_1.getText().toString()+password1_2.getText().toString()+password1_3.getText().toString()+password1_4.getText().toString();
                        if(retrievePasscode().equals(password1)) {
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // A wrong entry in check mode allows retries. Each OK press increments
                            // fail_num. With RETRY_NUM 3, the first two presses (fail_num 1 and 2)
                            // clear the row and refocus the first box, and the third press
                            // (fail_num 3) finishes with -1.
                            new AlertDialog.Builder(PasscodeActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.error_title)
                                    .setMessage(R.string.login_failed)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.cancel();
                                            fail_num++;
                                            if(RETRY_NUM <= fail_num) {
                                                setResult(RESULT_FAIL);
                                                finish();
                                            } else {
                                                // Clearing the four boxes fires their watchers with
                                                // length 0, which does nothing, so focus has to be
                                                // set back to the first box explicitly.
                                                password1_1.setText("");
                                                password1_2.setText("");
                                                password1_3.setText("");
                                                password1_4.setText("");
                                                password1_1.requestFocus();
                                            }
                                        }
                                    })
                                    .show();
                        }
                    } else if(action == PASSCODE_CHANGE) {
                        password1 = password1_1.getText().toString() + password1_2.getText().toString() + password1_3.getText().toString() + password1_4.getText().toString();
                        // The input-fail text is hidden at each attempt in change mode.
                        passcode_input_fail.setVisibility(View.GONE);
                        // When the current passcode matches, the prompt switches to "enter new"
                        // and the current row is swapped for the new row. From here the flow
                        // continues in newpassword1_4's watcher, as in create mode.
                        if(retrievePasscode().equals(password1)) {
                            TextView desc = findViewById(R.id.passcode_desc);
                            desc.setText(R.string.passcode_enter_new);
                            password1_4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            password1_4.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            password1 = password1_1.getText().toString()+password1_2.getText().toString()+password1_3.getText().toString()+password1_4.getText().toString();
                            password1_1.setVisibility(View.GONE);
                            password1_2.setVisibility(View.GONE);
                            password1_3.setVisibility(View.GONE);
                            password1_4.setVisibility(View.GONE);
                            newpassword1_1.setVisibility(View.VISIBLE);
                            newpassword1_2.setVisibility(View.VISIBLE);
                            newpassword1_3.setVisibility(View.VISIBLE);
                            newpassword1_4.setVisibility(View.VISIBLE);
                            newpassword1_1.requestFocus();
                        } else {
                            // In change mode a single wrong current passcode ends the activity
                            // with -1 once the dialog is dismissed. There is no retry counter
                            // here.
                            new AlertDialog.Builder(PasscodeActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.error_title)
                                    .setMessage(R.string.login_failed)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.cancel();
                                            Intent intent = new Intent();
                                            setResult(RESULT_FAIL, intent);
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        newpassword1_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(newpassword1_1.length() == 1) {
                    newpassword1_2.requestFocus();
                    newpassword1_1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    newpassword1_1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        newpassword1_2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(newpassword1_2.length() == 1) {
                    newpassword1_3.requestFocus();
                    newpassword1_2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    newpassword1_2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        newpassword1_3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(newpassword1_3.length() == 1) {
                    newpassword1_4.requestFocus();
                    newpassword1_3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    newpassword1_3.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        // The fourth new box builds the candidate passcode and validates it with
        // checkPasswordFormat before the confirmation step can start.
        newpassword1_4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(newpassword1_4.length() == 1) {
                    newpassword1_4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    newpassword1_4.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    newpassword = newpassword1_1.getText().toString() + newpassword1_2.getText().toString() + newpassword1_3.getText().toString() + newpassword1_4.getText().toString();
                    // On a valid candidate, for example "0427", the new row is hidden and the
                    // confirmation row is shown with the re-enter prompt. newpassword keeps the
                    // candidate for the comparison in password2_4's watcher.
                    if(checkPasswordFormat(newpassword)) {
                        newpassword1_1.setVisibility(View.GONE);
                        newpassword1_2.setVisibility(View.GONE);
                        newpassword1_3.setVisibility(View.GONE);
                        newpassword1_4.setVisibility(View.GONE);
                        password2_1.setVisibility(View.VISIBLE);
                        password2_2.setVisibility(View.VISIBLE);
                        password2_3.setVisibility(View.VISIBLE);
                        password2_4.setVisibility(View.VISIBLE);
                        password2_1.requestFocus();


                        TextView desc = findViewById(R.id.passcode_desc);
                        desc.setText(R.string.passcode_reenter);

                    } else {
                        // On an invalid candidate, for example "12a4", which fails parseInt, the
                        // dialog only dismisses. The four new boxes keep their text, and the check
                        // runs again only when the fourth box's text changes to one character.
                        new AlertDialog.Builder(PasscodeActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.error_title)
                                .setMessage(R.string.passcode_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        password2_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(password2_1.length() == 1) {
                    password2_2.requestFocus();
                    password2_1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password2_1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        password2_2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(password2_2.length() == 1) {
                    password2_3.requestFocus();
                    password2_2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password2_2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        password2_3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(password2_3.length() == 1) {
                    password2_4.requestFocus();
                    password2_3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password2_3.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        // The fourth confirmation box completes create and change. The passcode is saved only when
        // the confirmation equals newpassword.
        password2_4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(password2_4.length() == 1) {
                    Intent intent = new Intent();

                    password2_4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password2_4.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    password2 = password2_1.getText().toString()+password2_2.getText().toString()+password2_3.getText().toString()+password2_4.getText().toString();

                    // savePasscode runs before setResult and finish, so the new value is committed
                    // before the caller gets 1.
                    if(newpassword.equals(password2)) {
                        savePasscode(newpassword);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // On a mismatch only the confirmation row is cleared and refocused.
                        // newpassword stays, so the user can retry confirming the same candidate
                        // as many times as needed.
                        new AlertDialog.Builder(PasscodeActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.error_title)
                                .setMessage(R.string.passcode_mismatch)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.cancel();
                                        password2_1.setText("");
                                        password2_2.setText("");
                                        password2_3.setText("");
                                        password2_4.setText("");
                                        password2_1.requestFocus();
                                    }
                                })
                                .show();
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });



    }


    /**
     * Inflates pw_menu, which supplies the action_cancel item handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pw_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cancel in check mode does not return a result. It moves the task back, finishes every
        // activity in the affinity and kills the app process. In the other modes it returns 0 to
        // the caller.
        if(item.getItemId() == R.id.action_cancel) {
            if(action == PASSCODE_CHECK) {
                moveTaskToBack(true);
                finish();
                finishAffinity();
                System.runFinalization();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                setResult(RESULT_BACK);
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In check mode Back is turned into a failure result (-1) instead of the default back
     * handling. Other modes keep the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if(action == PASSCODE_CHECK) {
            Intent intent = new Intent();
            setResult(RESULT_FAIL, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // A valid passcode is exactly four digits
    private boolean checkPasswordFormat(String newpassword) {
        if(newpassword==null || newpassword.length()!=4) {
            return false;
        } else {
            try {
                Integer.parseInt(newpassword);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the Base64 text under "SGOTP_PASSCODE" (default "" when absent), decodes it with
     * BASE64Decoder and builds the String with the platform default charset. Both the check and
     * the change steps compare the typed digits against this value.
     */
    protected String retrievePasscode()
    {
        SharedPreferences pref = getSharedPreferences("SGOTP_INFO", MODE_PRIVATE);
        BASE64Decoder decoder = new BASE64Decoder();
        String privatePass = pref.getString("SGOTP_PASSCODE", "");
        byte[] scdata = decoder.decodeBuffer(privatePass);
        String passcode = new String(scdata);
        return passcode;
    }

    /**
     * Encodes the passcode's default-charset bytes as Base64 and stores them under the key that
     * retrievePasscode reads. commit writes synchronously, so the value is stored before the
     * activity finishes.
     */
    protected void savePasscode(String passcode)
    {
        SharedPreferences sharedPref = getSharedPreferences("SGOTP_INFO", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        BASE64Encoder encoder = new BASE64Encoder();
        editor = sharedPref.edit();
        String encode = encoder.encode(passcode.getBytes());
        editor.putString("SGOTP_PASSCODE", encode);
        editor.commit();
    }

    /**
     * Current-passcode row, visible in check and change modes until verification succeeds.
     */
    EditText password1_1;
    EditText password1_2;
    EditText password1_3;
    EditText password1_4;
    /**
     * Confirmation row. It is shown only after a new passcode passes checkPasswordFormat, and its
     * fourth box saves the passcode.
     */
    EditText password2_1;
    EditText password2_2;
    EditText password2_3;
    EditText password2_4;

    /**
     * New-passcode row, visible at start in create mode or after the current passcode matches in
     * change mode.
     */
    EditText newpassword1_1;
    EditText newpassword1_2;
    EditText newpassword1_3;
    EditText newpassword1_4;

    /**
     * Failure text for change mode. The code here only ever hides it.
     */
    TextView passcode_input_fail;
}
