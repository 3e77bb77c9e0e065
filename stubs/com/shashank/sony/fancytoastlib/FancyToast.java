// Stand-in for the FancyToast library (com.shashank.sony.fancytoastlib.FancyToast), written for this
// build: makeText returns a plain android.widget.Toast whose text sits on a rounded background, coloured
// by the toast type. The icon flag is accepted and no icon is drawn.
package com.shashank.sony.fancytoastlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Builds a toast whose view is one white, centred TextView, padded 16 by 10 dp, on an 8 dp rounded
 * shape filled by colorFor; a type outside 1 to 4 gets the grey default.
 */
public class FancyToast {

    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;
    public static final int INFO = 4;
    public static final int DEFAULT = 5;

    private FancyToast() {
    }

    public static Toast makeText(Context context, CharSequence message, int duration, int type, boolean androidIcon) {
        float density = context.getResources().getDisplayMetrics().density;

        GradientDrawable background = new GradientDrawable();
        background.setColor(colorFor(type));
        background.setCornerRadius(8 * density);

        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        int horizontal = (int) (16 * density);
        int vertical = (int) (10 * density);
        text.setPadding(horizontal, vertical, horizontal, vertical);
        text.setBackground(background);

        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(text);
        return toast;
    }

    private static int colorFor(int type) {
        switch (type) {
            case SUCCESS:
                return Color.rgb(0x38, 0x8E, 0x3C);
            case WARNING:
                return Color.rgb(0xF5, 0x7C, 0x00);
            case ERROR:
                return Color.rgb(0xD3, 0x2F, 0x2F);
            case INFO:
                return Color.rgb(0x19, 0x76, 0xD2);
            default:
                return Color.rgb(0x42, 0x42, 0x42);
        }
    }
}
