package com.brilavex.usms;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.animation.ValueAnimator;
import com.brilavex.usms.util.SystemUiHider;
import com.brilavex.usms.util.Utils;

/**
 * Alarm activity, shows the message body from the triggered alarm.
 * Also allows responding to alarm through sms or call (if number is valid).
 */
public class AlarmActivity extends SherlockActivity implements
		OnAudioFocusChangeListener, OnPreparedListener {
	/**
	 * Delay in milliseconds before the system UI is auto-hidden.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

	// time, date, abbreviated
	private static final int DATE_FORMAT_FLAGS = DateUtils.FORMAT_SHOW_TIME
			| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

	public static final String EXTRA_MSG_CONTENT = "vg_extra_msg_content";

	public static final String PREFS_LAST_ID = "pref_last_id";
	
	// default timeout minutes
	private static final int MINS_DEFAULT = 10;

	private AudioManager am;
	private MediaPlayer mp;
	private String mSoundUriString;
	private String phoneNo;
	private Vibrator vibrator;

	/**
	 * Touch listener to use for in-layout UI controls to delay hiding the
	 * system UI. This is to prevent the jarring behavior of controls going away
	 * while interacting with activity UI.
	 */
	OnTouchListener mDelayHideTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Returning false leaves the event unconsumed, so the button's click listener still
			// fires after the hide is pushed back.
			delayedHide(AUTO_HIDE_DELAY_MILLIS);
			return false;
		}
	};

	private SystemUiHider mSystemUiHider;

	private AnimationDrawable anim;

	private TextView msgBody;

	private ImageView pulsar;

	/**
	 * Only an explicit dismiss reports RESULT_OK. The SMS and call responses below finish with
	 * RESULT_CANCELED.
	 */
	OnClickListener mDismissClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(RESULT_OK);
			finish();
		}
	};

	OnClickListener mSmsClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.initSms(AlarmActivity.this, phoneNo);
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	OnClickListener mCallClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.initCall(AlarmActivity.this, phoneNo);
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			mSystemUiHider.hide();
		}
	};
	
	/**
	 * A separate handler from mHideHandler, so cancelling one never drops the other's pending
	 * runnable.
	 */
	Handler mTimeoutHandler = new Handler();
	Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Stop the alarm sound if timeout (set in prefs) hit
			stopAlarmSound();
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// dismiss keyguard, show when locked, wake the screen, keep it on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_alarm);

		final View controlsView = findViewById(R.id.fullscreen_content_controls);
		final View contentView = findViewById(R.id.fullscreen_content);

		// Set up an instance of SystemUiHider to control the system UI for
		// this activity
		mSystemUiHider = SystemUiHider.getInstance(this, contentView);
		mSystemUiHider.setup();
		mSystemUiHider
				.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
					// Cached values.
					int mControlsHeight;
					int mShortAnimTime;
					
					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
					public void onVisibilityChange(boolean visible) {
						// On Honeycomb and later, use ObjectAnimator to
						// animate the in-layout UI controls at the bottom
						// of the screen (shift down when system ui hidden).
						if (mControlsHeight == 0) {
							// Height is 0 until the controls are laid out, so it is re-read on
							// each call until a non-zero value can be cached.
							mControlsHeight = controlsView.getHeight();
						}
						if (mShortAnimTime == 0) {
							mShortAnimTime = getResources().getInteger(
									android.R.integer.config_shortAnimTime);
						}
						// Only the TranslateAnimation path uses startY. ObjectAnimator animates
						// from the current translationY to endY.
						int startY = visible ? mControlsHeight : 0;
						int endY = (visible) ? 0 : mControlsHeight;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							ObjectAnimator anim = ObjectAnimator
									.ofFloat(controlsView,
											"translationY",
											endY);
							anim.setDuration(mShortAnimTime);
							anim.start();
						} else {
							// Otherwise shift the in-layout UI controls
							// with a TranslateAnimation.
							TranslateAnimation transAnimation = new TranslateAnimation(0,
									0, startY, endY);
							transAnimation.setDuration(mShortAnimTime);
							// Keeps the controls at endY after the animation ends instead of
							// snapping back.
							transAnimation.setFillAfter(true);
							controlsView.setAnimation(transAnimation);
							transAnimation.start();
						}
						if (visible) {
							// Schedule a hide().
							delayedHide(AUTO_HIDE_DELAY_MILLIS);
						}
					}
				});

		// Set up the user interaction to manually show the system UI.
		contentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mSystemUiHider.show();
			}
		});
		
		ImageView animGraphic = (ImageView) findViewById(R.id.alarm_animation);
		anim = (AnimationDrawable) animGraphic.getDrawable();
		pulsar = (ImageView) findViewById(R.id.pulsar);
		msgBody = (TextView) findViewById(R.id.msg_body);
		final ViewTreeObserver observer = msgBody.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				// limit the lines to as many as fit in the view's height
				final int maxVisible = msgBody.getHeight() / msgBody.getLineHeight();
				if (maxVisible != 0) {
					msgBody.setMaxLines(maxVisible);
				}
			    // The listener removes itself after the first layout pass, so the line cap is
			    // computed once.
			    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			        msgBody.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    } else {
			        msgBody.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			    }
			}
		    });

		// Upon interacting with UI controls, delay any scheduled hide()
		// operations to prevent the jarring behavior of controls going away
		// while interacting with the UI.
		View dismissButton = findViewById(R.id.dismiss_alarm_button);
		dismissButton.setOnTouchListener(mDelayHideTouchListener);
		dismissButton.setOnClickListener(mDismissClickListener);
		findViewById(R.id.sms_button).setOnClickListener(mSmsClickListener);
		findViewById(R.id.call_button).setOnClickListener(mCallClickListener);
		
		// Runs before onResume, which reads mSoundUriString set here. onNewIntent also runs before
		// the matching onResume.
		setViewValues(getIntent());
		// Volume keys then adjust STREAM_MUSIC, the stream the alarm plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setViewValues(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The frame animation is started on focus gain, since it may not run before the window is
		// shown.
		if (hasFocus) {
			initLayout();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to half the stream maximum, e.g. max 15 gives 7.
		int volume = sharedPrefs.getInt(SettingsActivity.KEY_ALARM_VOLUME,
				am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		// Without focus nothing plays and no vibration starts, because vibration is started from
		// onPrepared.
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			// Start playing alarm sound
			mp = new MediaPlayer();
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setLooping(true);
			mp.setOnPreparedListener(this);
			try {
				// if alarm sound is a bundled one
				int res;
				// "1" to "4" select bundled sounds, and any other integer selects R.raw.alarm. A
				// non-numeric value throws NumberFormatException and is treated as a URI below.
				switch (Integer.parseInt(mSoundUriString)) {
				case 1:
					res = R.raw.fire_alarm;
					break;
				case 2:
					res = R.raw.intruder_alert;
					break;
				case 3:
					res = R.raw.siren;
					break;
				case 4:
					res = R.raw.siren_2;
					break;
				default:
					res = R.raw.alarm;
					break;
				}

				prepareAlarmSound(res);
			} catch (NumberFormatException e) {
				// else use alarm sound provided from settings
				try {
					Uri soundUri = Uri.parse(mSoundUriString);
					mp.setDataSource(this, soundUri);
					mSoundUriString = soundUri.toString();
					mp.prepareAsync();
				} catch (Exception e2) {
					// if unable to use alarm sound, use default
					prepareAlarmSound(R.raw.alarm);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen always silences the alarm. onResume builds a fresh player each time.
		stopAlarmSound();
		// remove pending timeout (shouldn't run if user dismissed alarm)
		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
	}

	// prevent user from dismissing alarm via physical back button
	@Override
	public void onBackPressed() {
		// Do nothing
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only permanent loss stops playback. Transient losses are ignored and the sound keeps
		// looping.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			stopAlarmSound();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Start the alarm sound when ready
		mp.start();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Start vibration in pattern
		if (sharedPrefs.getBoolean(SettingsActivity.KEY_ALARM_VIBRATE, false)) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Pattern is wait 500 ms, vibrate 1000 ms, pause 500 ms. Repeat index 1 loops the
			// vibrate and pause steps without the initial wait.
			vibrator.vibrate(new long[] { 500, 1000, 500 }, 1);
		}
		// 0 or a negative value disables the timeout. Otherwise 10 minutes become 600000 ms,
		// counted from playback start.
		int mins = sharedPrefs.getInt(SettingsActivity.KEY_ALARM_SOUND_TIMEOUT, MINS_DEFAULT);
		if (mins > 0) {
			// post timeout runnable to run when time limit hit
			mTimeoutHandler.postDelayed(mTimeoutRunnable, 60000 * mins);
		}
	}

	/**
	 * Schedules a call to hide() in [delay] milliseconds, canceling any
	 * previously scheduled calls.
	 */
	private void delayedHide(int delayMillis) {
		// Removing first ensures at most one pending hide.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	private void initLayout() {
		// Hides the system UI shortly after the window gains focus.
		delayedHide(300);
		// Start the anim graphic
		if (anim.isRunning()) {
			anim.stop();
		}
		anim.start();
	}

	private void stopAlarmSound() {
		// Safe to call repeatedly (timeout, onPause, focus loss). The null checks and resets below
		// make the second call a no-op.
		if (mp != null) {
			am.abandonAudioFocus(this);
			mp.stop();
			mp.release();
			mp = null;
		}
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}

	private void prepareAlarmSound(int res) {
		// Raw resources live inside the APK, so the player needs the start offset and length, not
		// just the descriptor.
		AssetFileDescriptor afd = getResources().openRawResourceFd(res);
		try {
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			mp.prepareAsync();
			afd.close();
		} catch (Exception e) {
			// On failure, only the stack trace is printed and no sound plays.
			e.printStackTrace();
		}
	}

	private void setViewValues(Intent intent) {
		// "name", "phone_no" and "timestamp" must be present. They are dereferenced or unboxed
		// without checks.
		ContentValues content = intent.getParcelableExtra(EXTRA_MSG_CONTENT);
		TextView agTextView = ((TextView) findViewById(R.id.alarm_group));
		agTextView.setText(content.getAsString("name")
				.toUpperCase(getResources().getConfiguration().locale));
		
		// Final because the layout listener below also uses it for the circle colour.
		final Integer color = content.getAsInteger("color");
		if (color != null) {
			agTextView.setTextColor(color);
		} else {
			// default color
			agTextView.setTextColor(Color.BLACK);
		}
		
		StringBuilder nameNumberBuilder = new StringBuilder();
		String devName = content.getAsString("dev_name");
		if (!TextUtils.isEmpty(devName)) {
			nameNumberBuilder.append(devName).append("\n");					
		}
		phoneNo = content.getAsString("phone_no");
		nameNumberBuilder.append(phoneNo);
		// Only the call button depends on the number pattern. SMS is always offered.
		if (!AGEditFragment.PHONE.matcher(phoneNo).matches()) {
			findViewById(R.id.call_button).setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.alarm_name))
				.setText(nameNumberBuilder.toString());
		
		// timestamp is in seconds
		String formattedTime = DateUtils.formatDateTime(this, 
				content.getAsLong("timestamp") * 1000, DATE_FORMAT_FLAGS);
		((TextView) findViewById(R.id.alarm_time)).setText(formattedTime);
		msgBody.setText(content.getAsString("msg_body"));

		// Consumed by onResume to choose the alarm sound.
		mSoundUriString = content.getAsString("sound");

		// Dynamically create a circle to use as the fg (0.5 scale) for the anim
		final View container = findViewById(R.id.animation_container);
		final ViewTreeObserver vto = container.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
		    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
		    public void onGlobalLayout() {
				// Half the container height, e.g. 400 px gives a 200 px bitmap with radius 98
				// after the 2 px border. Scaling from 0.5 then grows it from 100 to 200 px.
				final int realSize = container.getHeight() / 2;
				FrameLayout.LayoutParams pulsarParams = new FrameLayout.LayoutParams(realSize, realSize);
				pulsarParams.gravity = Gravity.CENTER;
		    	pulsar.setLayoutParams(pulsarParams);
		    	// create Bitmap of appropriate size to draw circle in canvas
		    	Bitmap circleBmp = Bitmap.createBitmap(realSize, realSize, Bitmap.Config.ARGB_8888);
		    	Canvas canvas = new Canvas(circleBmp);
		    	Paint paint = new Paint();
				paint.setAntiAlias(true);
				if (color != null) {
					paint.setColor(color);
				} else {
					// default color
					paint.setColor(Color.BLACK);
				}
				// subtract border width from radius
				canvas.drawCircle(realSize / 2, realSize / 2, realSize / 2 - 2, paint);
				pulsar.setImageBitmap(circleBmp);
				// No duration is set, so the animator's default duration applies. REVERSE makes
				// the pulse grow and shrink.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// alpha
					PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat("alpha", 0.1f, 1f);
					PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0.5f, 1f);
					PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.5f, 1f);
					ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(pulsar, pvhA, pvhX, pvhY);
					anim.setRepeatCount(ValueAnimator.INFINITE);
					anim.setInterpolator(new DecelerateInterpolator());
					anim.setRepeatMode(ValueAnimator.REVERSE);
					anim.start();
				} else {
					ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnimation.setDuration(200);
					scaleAnimation.setRepeatCount(ScaleAnimation.INFINITE);
					scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
					pulsar.setAnimation(scaleAnimation);
					scaleAnimation.start();
				}
		   	
		    	// Each setViewValues call adds one listener, and it removes itself after drawing
		    	// once.
		    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		    		container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    } else {
			    	container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			    }
		    }
		});
	}
}
