/*
 * Binds the login screen's views to LoginActivity fields by id, and clears them again in unbind.
 * The constructor first lets the superclass bind its own views, then looks up each id under
 * source. A missing view or one of the wrong class makes Utils throw an IllegalStateException
 * naming the field. unbind may run only once: it nulls target first, so a second call throws, then
 * nulls every field before calling super.unbind, so the superclass's bindings are released last.
 */
package com.zenrilor.messaging.ui.login;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEditText;

public class LoginActivity_ViewBinding extends CACompatActivity_ViewBinding {
    /**
     * Kept so unbind clears the same activity; null once bindings are cleared.
     */
    private LoginActivity target;

    public LoginActivity_ViewBinding(LoginActivity target, View source) {
        // Inherited fields are bound first, so they are available before this class's fields.
        super(target, source);

        this.target = target;

        // Each lookup passes the field name only for the error message; the declared class is
        // checked against the found view.
        target.meiLogo = Utils.findRequiredViewAsType(source, R.id.mei_logo_header, "field 'meiLogo'", AppCompatImageView.class);
        target.numberInputLayout = Utils.findRequiredViewAsType(source, R.id.input_layout_number, "field 'numberInputLayout'", TextInputLayout.class);
        target._phoneNumberText = Utils.findRequiredViewAsType(source, R.id.input_number, "field '_phoneNumberText'", MAEditText.class);
        target._loginButton = Utils.findRequiredViewAsType(source, R.id.btn_login, "field '_loginButton'", FrameLayout.class);
        target._loginText = Utils.findRequiredViewAsType(source, R.id.btn_login_text, "field '_loginText'", CATextView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.login_progress_bar, "field 'progressBar'", ProgressBar.class);
        target.resendButton = Utils.findRequiredViewAsType(source, R.id.btn_resend, "field 'resendButton'", CATextView.class);
        target.modifyNumber = Utils.findRequiredViewAsType(source, R.id.modify_number, "field 'modifyNumber'", CATextView.class);
        target._skipLink = Utils.findRequiredViewAsType(source, R.id.link_skip, "field '_skipLink'", TextView.class);
        target._checkBox = Utils.findRequiredViewAsType(source, R.id.checkBox, "field '_checkBox'", AppCompatCheckBox.class);
        target._termsLink = Utils.findRequiredViewAsType(source, R.id.sentence_terms, "field '_termsLink'", TextView.class);
        // Bound as a plain View, so no specific view class is checked.
        target.mBackground = Utils.findRequiredView(source, R.id.root, "field 'mBackground'");
        target.countryList = Utils.findRequiredViewAsType(source, R.id.countryList, "field 'countryList'", AppCompatSpinner.class);
        target.countryCodeText = Utils.findRequiredViewAsType(source, R.id.input_country, "field 'countryCodeText'", MAEditText.class);
        target.countryCodeInputLayout = Utils.findRequiredViewAsType(source, R.id.input_layout_country, "field 'countryCodeInputLayout'", TextInputLayout.class);
        target.countryCodeSymbol = Utils.findRequiredViewAsType(source, R.id.country_prefix, "field 'countryCodeSymbol'", CATextView.class);
        target.verificationCodeInput = Utils.findRequiredViewAsType(source, R.id.input_layout_verification_code, "field 'verificationCodeInput'", TextInputLayout.class);
        target.verificationCodeText = Utils.findRequiredViewAsType(source, R.id.verification_code, "field 'verificationCodeText'", MAEditText.class);
    }

    @Override
    public void unbind() {
        // Copied locally because the field is nulled before the activity's fields are cleared.
        LoginActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        // Nulling each reference lets the views be released together with the layout, even while
        // the activity object lives on.
        target.meiLogo = null;
        target.numberInputLayout = null;
        target._phoneNumberText = null;
        target._loginButton = null;
        target._loginText = null;
        target.progressBar = null;
        target.resendButton = null;
        target.modifyNumber = null;
        target._skipLink = null;
        target._checkBox = null;
        target._termsLink = null;
        target.mBackground = null;
        target.countryList = null;
        target.countryCodeText = null;
        target.countryCodeInputLayout = null;
        target.countryCodeSymbol = null;
        target.verificationCodeInput = null;
        target.verificationCodeText = null;

        super.unbind();
    }
}
