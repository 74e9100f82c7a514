// Replacement for the rate-me dialog library, which no registry here serves: a small dialog with the
// app's name under a coloured header, a line of body text and a Rate button that opens the app's
// store page and closes the dialog.
package com.androidsx.rateme;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RateMeDialog extends DialogFragment {

    private static final String PACKAGE_NAME = "packageName";
    private static final String APP_NAME = "appName";
    private static final String HEADER_COLOR = "headerColor";
    private static final String BODY_COLOR = "bodyColor";
    private static final String BUTTON_COLOR = "buttonColor";
    private static final String PRESSED_COLOR = "pressedColor";

    public static class Builder {
        private final Bundle arguments = new Bundle();

        public Builder(String packageName, String appName) {
            arguments.putString(PACKAGE_NAME, packageName);
            arguments.putString(APP_NAME, appName);
        }

        public Builder setHeaderBackgroundColor(int color) {
            arguments.putInt(HEADER_COLOR, color);
            return this;
        }

        public Builder setBodyTextColor(int color) {
            arguments.putInt(BODY_COLOR, color);
            return this;
        }

        public Builder setRateButtonBackgroundColor(int color) {
            arguments.putInt(BUTTON_COLOR, color);
            return this;
        }

        public Builder setRateButtonPressedBackgroundColor(int color) {
            arguments.putInt(PRESSED_COLOR, color);
            return this;
        }

        public RateMeDialog build() {
            RateMeDialog dialog = new RateMeDialog();
            dialog.setArguments(arguments);
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        Context context = getActivity();

        TextView header = new TextView(context);
        header.setText(arguments.getString(APP_NAME));
        header.setTextColor(Color.WHITE);
        header.setBackgroundColor(arguments.getInt(HEADER_COLOR));
        header.setPadding(32, 32, 32, 32);

        TextView body = new TextView(context);
        body.setText("If you like this app, please rate it.");
        body.setTextColor(arguments.getInt(BODY_COLOR));
        body.setPadding(32, 32, 32, 32);

        StateListDrawable buttonBackground = new StateListDrawable();
        buttonBackground.addState(new int[] {android.R.attr.state_pressed},
                new ColorDrawable(arguments.getInt(PRESSED_COLOR)));
        buttonBackground.addState(new int[0], new ColorDrawable(arguments.getInt(BUTTON_COLOR)));
        Button rate = new Button(context);
        rate.setText("Rate");
        rate.setTextColor(Color.WHITE);
        rate.setBackground(buttonBackground);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + arguments.getString(PACKAGE_NAME))));
                dismiss();
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(header);
        layout.addView(body);
        layout.addView(rate);

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }
}
