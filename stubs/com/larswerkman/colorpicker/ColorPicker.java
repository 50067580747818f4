// The colour wheel under the name the app imports; the work is done by the served
// HoloColorPicker library (com.larswerkman.holocolorpicker).
package com.larswerkman.colorpicker;

import android.content.Context;
import android.util.AttributeSet;

public class ColorPicker extends com.larswerkman.holocolorpicker.ColorPicker {

    public ColorPicker(Context context) {
        super(context);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
