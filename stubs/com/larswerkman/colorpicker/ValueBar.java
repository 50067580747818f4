// The value bar under the name the app imports; the work is done by the served HoloColorPicker
// library (com.larswerkman.holocolorpicker).
package com.larswerkman.colorpicker;

import android.content.Context;
import android.util.AttributeSet;

public class ValueBar extends com.larswerkman.holocolorpicker.ValueBar {

    public ValueBar(Context context) {
        super(context);
    }

    public ValueBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
