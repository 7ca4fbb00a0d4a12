/*
 * Stand-in for the rarepebble colour picker (com.rarepebble:colorpicker), which is not served: a
 * small working picker with only the members the widget configuration screen calls. It shows a
 * preview swatch, red, green and blue sliders, and, when turned on, an alpha slider and a hex field.
 */
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Locale;

public class ColorPickerView extends LinearLayout {

    private final View preview;
    private final SeekBar alpha;
    private final SeekBar red;
    private final SeekBar green;
    private final SeekBar blue;
    private final EditText hex;
    private int color = Color.BLACK;
    private boolean updating;

    public ColorPickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        preview = new View(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, pad * 3));
        alpha = addSlider(context);
        red = addSlider(context);
        green = addSlider(context);
        blue = addSlider(context);
        alpha.setVisibility(GONE);

        hex = new EditText(context);
        hex.setSingleLine(true);
        hex.setVisibility(GONE);
        hex.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                if (updating) return;
                try {
                    String text = s.toString().trim();
                    int parsed = Color.parseColor(text.startsWith("#") ? text : "#" + text);
                    if (text.replace("#", "").length() == 6) parsed |= 0xFF000000;
                    show(parsed, false);
                } catch (IllegalArgumentException ignored) {
                    // incomplete or invalid text: keep the current colour
                }
            }
        });
        addView(hex);
        show(color, true);
    }

    private SeekBar addSlider(Context context) {
        SeekBar bar = new SeekBar(context);
        bar.setMax(255);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!updating) {
                    show(Color.argb(alpha.getProgress(), red.getProgress(), green.getProgress(), blue.getProgress()), true);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        addView(bar);
        return bar;
    }

    private void show(int newColor, boolean updateHex) {
        updating = true;
        color = newColor;
        preview.setBackgroundColor(newColor);
        alpha.setProgress(Color.alpha(newColor));
        red.setProgress(Color.red(newColor));
        green.setProgress(Color.green(newColor));
        blue.setProgress(Color.blue(newColor));
        if (updateHex) {
            hex.setText(String.format(Locale.US, "%08X", newColor));
        }
        updating = false;
    }

    public void setColor(int newColor) {
        show(newColor, true);
    }

    public int getColor() {
        return color;
    }

    /** Shows or hides the alpha slider (the caller's first option switch). */
    public void f(boolean show) {
        alpha.setVisibility(show ? VISIBLE : GONE);
    }

    /** Shows or hides the hex entry field (the caller's second option switch). */
    public void g(boolean show) {
        hex.setVisibility(show ? VISIBLE : GONE);
    }
}
