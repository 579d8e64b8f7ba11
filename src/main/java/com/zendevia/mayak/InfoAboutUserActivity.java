/*
 * Edits and publishes the user's status text. The screen keeps one text per status type (three
 * types, picked with three buttons), an online switch, and a remaining-character counter fed by a
 * TextWatcher. onCreate binds views and listeners, onStart reloads the online flag and type from
 * PreferencesManager through initUI, and onClick handles type switching, going online or offline,
 * and returning to the map. Texts and type are persisted through PreferencesManager, and submit
 * tells the Presenter to sign in or update the user. Going online or offline saves the flag and
 * crossfades between the on and off backgrounds and switch images.
 */
package com.zendevia.mayak;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendevia.asyncmvp.core.PreferencesManager;
import com.zendevia.asyncmvp.core.Presenter;
import com.zendevia.asyncmvp.utils.AsyncMvpConstants;
import com.zendevia.mayak.value.User;

public class InfoAboutUserActivity extends Activity implements PresenterProtocol, AsyncMvpConstants {
	
	private static final String TAG = InfoAboutUserActivity.class.getSimpleName();

	/**
	 * Whether the user is shown as online; initUI loads it from preferences and
	 * updateUIWithAnimation writes it back.
	 */
	private boolean                  mIsOnline;
	private Presenter                mPresenter;

	private EditText 				 mEditText;
	private LinearLayout 		     mTextStatusLayout;

	/**
	 * Switch images: mOnOn and mOffOff are the resting states, while mOffOn and mOnOff appear only
	 * mid-transition and are hidden when mSwitchOutAnim2 ends.
	 */
	private ImageView				 mOffOn;
	private ImageView				 mOnOff;
	private ImageView				 mOffOff;
	private ImageView				 mOnOn;

	private TextView 				 mLitatusTextView;
	private TextView 				 mCountOfAvailableCharactersTextView;

	private RelativeLayout 		     mStatusLayout;

	private View 		             mOnBackgroundLayout;
	private View 		             mOffBackgroundLayout;

	/**
	 * The three status-type buttons; index i stands for type i + 1 and matches entry i of
	 * mArrayOfDrawbleText and mTextArray.
	 */
	private Button[]         		 mButtonArray      = new Button[3];
	private Animation 				 mInAnimation;
	private Animation 				 mSwitchInAnim;
	private Animation 				 mSwitchInAnim2;
	private Animation	   			 mSwitchOutAnim;
	private Animation 				 mSwitchOutAnim2;
	private Animation 		         mOutAnimation;

	private User mUser = new User();
	private Location mLocation = new Location("stub");

	/**
	 * Background drawable of the text area for each type, indexed by type minus 1.
	 */
	private Integer[] mArrayOfDrawbleText = new Integer[3];
	private Integer[] mArrayOfDrawbleType = new Integer[3];
	private Typeface  mTypeface;

	private String mText;
	/**
	 * Selected status type, 1 to 3; every array access uses mType - 1, so the value must stay in
	 * that range.
	 */
	private int mType = 1;
	/**
	 * Remaining characters, recomputed by the TextWatcher on each change, so it reflects the field
	 * right after any setText call.
	 */
	private int mCountOfAvailableCharacters;
	/**
	 * Limit for the remaining-character counter; a counter at the limit means an empty field.
	 */
	private int mMaxCharacters = 140;

	private InputMethodManager mInputMethodManager;

	/**
	 * Status text per type, indexed by type minus 1 and persisted under the
	 * PreferenceConstant.TEXT_ARRAY keys.
	 */
	private String[] mTextArray = new String[3];
	
	/**
	 * Set on a touch-down in the field. While it is set, switching type carries the current text
	 * over instead of loading that type's stored text, and leaves gravity and hint unchanged.
	 */
	private boolean mIsEditTextTouch;
	/**
	 * Latest field content, copied by the TextWatcher; submit stores it as the text of the current
	 * type.
	 */
	protected   String mCurrentText;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_about_user);
		mPresenter = Presenter.getInst();
		mLitatusTextView = (TextView) findViewById(R.id.litatus);
		mTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/font.ttf");
		mLitatusTextView.setTypeface(mTypeface);
		mOnOn = (ImageView) findViewById(R.id.on_on);
		mOnOff = (ImageView) findViewById(R.id.on_off);
		mOffOff = (ImageView) findViewById(R.id.off_off);
		mOffOn  = (ImageView) findViewById(R.id.off_on);
		mInAnimation = AnimationUtils.loadAnimation(this, R.anim.on_fade_in);
		mOutAnimation = AnimationUtils.loadAnimation(this, R.anim.on_fade_out);
		mSwitchInAnim = AnimationUtils.loadAnimation(this, R.anim.switch_in);
		mSwitchOutAnim = AnimationUtils.loadAnimation(this, R.anim.switch_out);
		mSwitchInAnim2 = AnimationUtils.loadAnimation(this, R.anim.switch_in_2);
		mSwitchOutAnim2 = AnimationUtils.loadAnimation(this, R.anim.switch_out_2);
		// When the second switch-out animation ends, both mid-transition switch images are hidden
		// so only the resting image stays visible.
		mSwitchOutAnim2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mOffOn.setVisibility(View.INVISIBLE);
				mOnOff.setVisibility(View.INVISIBLE);
			}
		});
		mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mOnBackgroundLayout = findViewById(R.id.on_background);
		mOffBackgroundLayout = findViewById(R.id.off_background);
		mTextStatusLayout = (LinearLayout) findViewById(R.id.text_status_layout);
		mCountOfAvailableCharactersTextView = (TextView) findViewById(R.id.count_of_text);
		mArrayOfDrawbleType[0] = R.drawable.tie_button_on;
		mArrayOfDrawbleType[1] = R.drawable.heart_button_on;
		mArrayOfDrawbleType[2] = R.drawable.flag_button_on;
		mArrayOfDrawbleText[0] = R.drawable.tie_status_textarea;
		mArrayOfDrawbleText[1] = R.drawable.heart_status_textarea;
		mArrayOfDrawbleText[2] = R.drawable.flag_status_textarea;
		mButtonArray[0] = (Button) findViewById(R.id.status_type_1);
		mButtonArray[1] = (Button) findViewById(R.id.status_type_2);
		mButtonArray[2] = (Button) findViewById(R.id.status_type_3);
		mStatusLayout   = (RelativeLayout) findViewById(R.id.status_layout);
		mEditText       = (EditText) findViewById(R.id.edit_text);
		// Touch-down makes the field editable, opens the keyboard, clears the hint and top-aligns
		// the text; returning false lets the EditText still handle the touch itself.
		mEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					mIsEditTextTouch = true;
					mEditText.setFocusableInTouchMode(true);
					mInputMethodManager.showSoftInput(mEditText, 0);
					mEditText.setHint("");
					mEditText.setGravity(Gravity.TOP);
				}
				return false;
			}
		});
		mEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Example: 40 typed characters give 140 - 40 = 100 remaining.
				mCountOfAvailableCharacters = mMaxCharacters - s.length();
				mCountOfAvailableCharactersTextView.setText(mCountOfAvailableCharacters+"");
				mCurrentText = s.toString();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {				
			}
		});
		// Shows what is left of the limit for the field as it stands, 140 while it is empty.
		mCountOfAvailableCharacters = mMaxCharacters - mEditText.length();
		mCountOfAvailableCharactersTextView.setText(mCountOfAvailableCharacters+"");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// initUI runs on every start, not only on creation, so coming back to this screen reloads
		// the online flag and type from preferences.
		initUI();
	}

	/**
	 * Dispatches by view id; the three type buttons share one branch that deselects every button,
	 * then selects and loads the clicked one.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.status_type_1              :
		case R.id.status_type_2              :
		case R.id.status_type_3              :
			for (int i = 0; i < 3; i++) {
				mButtonArray[i].setSelected(false);
				if (mButtonArray[i].getId() == v.getId()){
					// Example: clicking status_type_2 sets mType to 2 and loads mTextArray[1] into
					// the field.
					mType = i + 1;
					if (!mIsEditTextTouch) {
						mCurrentText = mTextArray[i];
					}
					// setText fires the TextWatcher, so the counter and mCurrentText are updated
					// before the gravity check below.
					mEditText.setText(mCurrentText);
					mEditText.setSelection(mCurrentText.length());
					if (!mIsEditTextTouch){
						// An empty field (all characters remaining) is centred and shows the hint.
						mEditText.setGravity(mCountOfAvailableCharacters == mMaxCharacters? Gravity.CENTER : Gravity.TOP);
						mEditText.setHint(mCountOfAvailableCharacters == mMaxCharacters ? getResources().getString(R.string.litatus_hint) : "");
					}
					mButtonArray[i].setSelected(true);
					mTextStatusLayout.setBackgroundResource(mArrayOfDrawbleText[i]);
				}
			}
			break;
		// Saves and publishes the status, then asks the group activity to go back, which finishes
		// this child and shows the one below it; the cast requires this screen to be hosted by
		// LighthouseGroupActivity.
		case R.id.switch_to_map:
			mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			submit();
			((LighthouseGroupActivity) getParent()).onBackPressed();
			break;
		// Going offline: type 0 is stored before V_UPDATE_USER is sent, then the texts are saved,
		// the animation runs, and only at the end is the real type written back.
		case R.id.on_on :
			mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			PreferencesManager.getInst().put(PreferenceConstant.PREFS_KEY_TYPE, 0);
			Presenter.getInst().sendInboxMessage(V_UPDATE_USER);
			mIsOnline = false;
			mTextArray[mType - 1] = mCurrentText;
			for (int i = 0; i < PreferenceConstant.TEXT_ARRAY.length; i++) {
				PreferencesManager.getInst().put(PreferenceConstant.TEXT_ARRAY[i], mTextArray[i]);	
			}
			updateUIWithAnimation();
			PreferencesManager.getInst().put(PreferenceConstant.PREFS_KEY_TYPE, mType);
			break;
		// Going online reloads the stored texts and shows the current type's text before the
		// animation runs.
		case R.id.off_off  :
			mIsOnline = true;
			initStatus();
			updateUIWithAnimation();

			break;
		}
	}

	/**
	 * Stores the current text in its type's slot and persists all three slots. It then persists
	 * the displayed text (a fixed default label when the field is empty) and the type. With no
	 * stored user id (-1) the Presenter gets V_SIGN, otherwise V_UPDATE_USER.
	 */
	private void submit() {
		mTextArray[mType - 1] = mCurrentText;
		for (int i = 0; i < PreferenceConstant.TEXT_ARRAY.length; i++) {
			PreferencesManager.getInst().put(PreferenceConstant.TEXT_ARRAY[i], mTextArray[i]);	
		}		
		mText = mEditText.getText().toString().equals("")? "Маяк" : mEditText.getText().toString();
		PreferencesManager.getInst().put(PreferenceConstant.PREFS_KEY_TEXT, mText);
		PreferencesManager.getInst().put(PreferenceConstant.PREFS_KEY_TYPE, mType);
		long userId = PreferencesManager.getInst().get(PreferenceConstant.PREFS_KEY_ID, -1l);
		Presenter.getInst().sendInboxMessage(userId == -1L? V_SIGN : V_UPDATE_USER);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean res;
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && mIsOnline) {
			submit();		
			res = super.onKeyUp(keyCode, event);
		} else {
			res = super.onKeyUp(keyCode, event);
		}
		return res;
	}

	/**
	 * Reads the online flag and type; the saved status is loaded into the field only when online,
	 * then the matching background and switch image are shown.
	 */
	private void initUI() {
		mIsOnline = PreferencesManager.getInst().get(PreferenceConstant.PREFS_KEY_ONLINE, false);
		mType     = PreferencesManager.getInst().get(PreferenceConstant.PREFS_KEY_TYPE, 1);
		if (mIsOnline) {
			initStatus();
		}
		initBackground();
		mEditText.setGravity(mCountOfAvailableCharacters == mMaxCharacters? Gravity.CENTER : Gravity.TOP);
	}

	/**
	 * Loads all three stored texts, shows the current type's text as not focusable, and selects
	 * its button and background. Because setText runs the TextWatcher first, the checks below see
	 * the loaded text: an empty text leaves 140 remaining, so the field is centred and shows the
	 * hint.
	 */
	private void initStatus(){
		for (int i = 0; i < PreferenceConstant.TEXT_ARRAY.length; i++) {
			mTextArray[i] = PreferencesManager.getInst().get(PreferenceConstant.TEXT_ARRAY[i], "");
		}
		String currentStatus = PreferencesManager.getInst().get(PreferenceConstant.TEXT_ARRAY[mType-1], "");
		mEditText.setText(currentStatus);
		mEditText.setFocusable(false);
		mEditText.setGravity(mCountOfAvailableCharacters == mMaxCharacters? Gravity.CENTER : Gravity.TOP);
		mEditText.setHint(mCountOfAvailableCharacters == mMaxCharacters ? getResources().getString(R.string.litatus_hint) : "");
		mButtonArray[mType-1].setSelected(true);
		mTextStatusLayout.setBackgroundResource(mArrayOfDrawbleText[mType - 1]);
	}
	
	/**
	 * Persists the new online flag, then animates the backgrounds and switch images toward the new
	 * state.
	 */
	private void updateUIWithAnimation() {
		PreferencesManager.getInst().put(PreferenceConstant.PREFS_KEY_ONLINE, mIsOnline);
		backgroundAnimation();
		switchOffAndOn();
	}

	/**
	 * Shows the resting switch image and the background for the current state without animation,
	 * and hides the other background.
	 */
	private void initBackground(){
		(mIsOnline ? mOnOn  : mOffOff).setVisibility(View.VISIBLE);
		(mIsOnline ? mOnBackgroundLayout : mOffBackgroundLayout).setVisibility(View.VISIBLE);
		(mIsOnline ? mOffBackgroundLayout : mOnBackgroundLayout).setVisibility(View.INVISIBLE);
	}

	/**
	 * Fades out the background of the state being left and fades in the one being entered.
	 */
	private void backgroundAnimation() {
		(mIsOnline ? mOffBackgroundLayout : mOnBackgroundLayout).startAnimation(mOutAnimation);
		(mIsOnline ? mOffBackgroundLayout : mOnBackgroundLayout).setVisibility(View.INVISIBLE);
		(mIsOnline ? mOnBackgroundLayout : mOffBackgroundLayout).setVisibility(View.VISIBLE);
		(mIsOnline ? mOnBackgroundLayout : mOffBackgroundLayout).startAnimation(mInAnimation);
	}

	/**
	 * Hides the resting image of the old state, passes through the mid-transition image and brings
	 * in the resting image of the new state; for example, going online moves mOffOff out, mOnOff
	 * through and mOnOn in.
	 */
	private void switchOffAndOn(){
		(mIsOnline ? mOffOff : mOnOn).startAnimation(mSwitchOutAnim);
		(mIsOnline ? mOffOff : mOnOn).setVisibility(View.INVISIBLE);
		(mIsOnline ? mOnOff : mOffOn).setVisibility(View.VISIBLE);
		(mIsOnline ? mOnOff : mOffOn).startAnimation(mSwitchInAnim);
		(mIsOnline ? mOnOff : mOffOn).startAnimation(mSwitchOutAnim2);
		(mIsOnline ? mOnOn : mOffOff).setVisibility(View.VISIBLE);
		(mIsOnline ? mOnOn : mOffOff).startAnimation(mSwitchInAnim2);
	}
	
}
