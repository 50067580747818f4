/*
 * A dialog for choosing a color, either with a wheel and value bar or with five preset buttons,
 * which reports the confirmed color to a listener. The listener is found in onActivityCreated: the
 * target fragment first, then the activity. If neither implements ColorSelectedListener,
 * confirming only dismisses the dialog. The starting color is set with setInitialColor before the
 * dialog is shown and is kept across recreation through the saved state. Each preset button
 * carries its index as a tag, which onClick uses to load that color into the wheel.
 */
package com.brilavex.usms;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.larswerkman.colorpicker.ColorPicker;
import com.larswerkman.colorpicker.ValueBar;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

public class ColorPickerFragment extends BaseDialogFragment implements View.OnClickListener {
	
	public interface ColorSelectedListener {
		public void onColorSelected(int color);
	}
	
	/**
	 * Opaque ARGB values. Their order matches the tags 0 to 4 set on the preset buttons.
	 */
	private static final int[] mPredefinedColors = new int[] {
		0xFF000000, // black
		0xFF0099CC, // blue
		0xFF9933CC, // violet
		0xFF669900, // green
		0xFFFF4444  // red
	};
	
	private static final String INITIAL_COLOR = "initial_color"; 
	
	private ColorSelectedListener listener;
	
	private ColorPicker mColorPicker;
	
	private int mInitialColor = 0xFF000000; // default

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			// onSaveInstanceState always writes this key, so the restored value replaces the
			// default.
			mInitialColor = savedInstanceState.getInt(INITIAL_COLOR);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A target fragment takes precedence over the hosting activity as the receiver of the
		// result.
		if (getTargetFragment() instanceof ColorSelectedListener) {
			listener = (ColorSelectedListener) getTargetFragment();
		} else if (getActivity() instanceof ColorSelectedListener) {
			listener = (ColorSelectedListener) getActivity();
		}
	}
	
	@Override
	protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		
		View layout = getActivity().getLayoutInflater().inflate(R.layout.layout_color_picker, null);
		mColorPicker = (ColorPicker) layout.findViewById(R.id.color_picker);
		mColorPicker.addValueBar((ValueBar) layout.findViewById(R.id.value_bar));
		mColorPicker.setColor(mInitialColor);
        // The old center starts equal to the current color, so the wheel begins showing no change.
        mColorPicker.setOldCenterColor(mInitialColor);
        
        ImageButton colorView1 = ((ImageButton) layout.findViewById(R.id.color1));
        ImageButton colorView2 = ((ImageButton) layout.findViewById(R.id.color2));
        ImageButton colorView3 = ((ImageButton) layout.findViewById(R.id.color3));
        ImageButton colorView4 = ((ImageButton) layout.findViewById(R.id.color4));
        ImageButton colorView5 = ((ImageButton) layout.findViewById(R.id.color5));
        
        colorView1.setImageDrawable(new ColorDrawable(mPredefinedColors[0]));
        colorView2.setImageDrawable(new ColorDrawable(mPredefinedColors[1]));
        colorView3.setImageDrawable(new ColorDrawable(mPredefinedColors[2]));
        colorView4.setImageDrawable(new ColorDrawable(mPredefinedColors[3]));
        colorView5.setImageDrawable(new ColorDrawable(mPredefinedColors[4]));
        
        // These tags are indexes into mPredefinedColors, read back in onClick.
        colorView1.setTag(0);
        colorView2.setTag(1);
        colorView3.setTag(2);
        colorView4.setTag(3);
        colorView5.setTag(4);
        
        colorView1.setOnClickListener(this);
        colorView2.setOnClickListener(this);
        colorView3.setOnClickListener(this);
        colorView4.setOnClickListener(this);
        colorView5.setOnClickListener(this);
        
        builder.setTitle(R.string.dialog_title_pick_color)
				.setView(layout)
				.setPositiveButton(R.string.confirm, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							// Reads the wheel at confirmation time, so a preset picked earlier is
							// what gets reported.
							listener.onColorSelected(mColorPicker.getColor());
						}
						dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		return builder;
	}
	
	public void setInitialColor(int color) {
		this.mInitialColor = color;
	}
	
	/**
	 * mColorPicker is only assigned in build, so this must not be called before the dialog has
	 * been built.
	 */
	public int getSelectedColor() {
		return mColorPicker.getColor();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(INITIAL_COLOR, mInitialColor);
	}

	@Override
	public void onClick(View v) {
		// A preset only moves the wheel; nothing is reported until the positive button is pressed.
		mColorPicker.setColor(mPredefinedColors[(Integer) v.getTag()]);
	}
}
