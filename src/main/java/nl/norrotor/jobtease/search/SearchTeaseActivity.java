/*
 * Shows one job-seeker tease, either a saved tease loaded by id or a draft under final review
 * before saving, and runs the actions on it: publish, pause, archive, edit, watch or record a
 * pitch, and the final save. onResume reads the intent extras, takes the tease from the shared
 * ApplicationController, fills the text views and switches the feedback, edit and new fragments on
 * or off. Button handlers set mTeaseAction and call JobteaseAPI, and the API's onFinish callbacks
 * use that code to choose a toast and a follow-up. A save for a user with no account chains a
 * quick register, a pitch file name request and a new-tease call, tracked by three boolean flags.
 * onPause detaches listeners and drops the API, and onResume rebuilds everything.
 */
package nl.norrotor.jobtease.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.model.Address;
import nl.norrotor.jobtease.model.JobLocation;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.model.Vacancy;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.FileUtil;
import nl.norrotor.jobtease.util.JobteaseAPI;
import nl.norrotor.jobtease.util.JobteaseUtil;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener;
import nl.norrotor.jobtease.util.MyPreviousNextOnTouchListener.Action;
import nl.norrotor.jobtease.util.Validator;
import nl.norrotor.jobtease.util.Validator.Rule;
import nl.norrotor.jobtease.util.Validator.ValidatorRule;
import nl.norrotor.jobtease.view.CustomEditText;
import nl.norrotor.jobtease.view.FontTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTeaseActivity extends FragmentActivity implements JobteaseAPI.JobteaseAPIEventListener, MyPreviousNextOnTouchListener.MyPreviousNextListener, SearchTeaseFeedbackFragment.OnItemInteractionListener, SearchTeaseEditFragment.OnInteractionListener, SearchTeaseNewFragment.OnInteractionListener, JobteaseAPI.JobteaseAPINewEventListener, ApplicationController.DownloadEventListener {

	/**
	 * Tease on screen, set in onResume either from the controller's draft or by tease id; the
	 * handlers below read it without a null check.
	 */
	private Tease mTease;
	private ApplicationController mController;
	private JobteaseAPI mApi;
	/**
	 * isLastCheck is true when the screen reviews an unsaved draft and is only set in onResume;
	 * the other three flags record which step of the quick-register save chain the next successful
	 * callback belongs to.
	 */
	private boolean isLastCheck = false,
		mIsQuickRegisterCall = false,
		mIsPitchFileNameCall = false,
		mIsAfterQuickRegisterCall = false;
	/**
	 * nextView is kept so the next button's touch listener can be removed during a save and put
	 * back after a failure; mImageView shows the pitch thumbnail.
	 */
	private ImageView nextView, mImageView;
	/**
	 * Overlay shown while a save runs; onResume gives it a touch listener that consumes every
	 * touch.
	 */
	private LinearLayout funContainer;
	private SearchTeaseFeedbackFragment fragmentFeedback;
	private SearchTeaseEditFragment fragmentEdit;
	/**
	 * Code of the last requested action, read by both onFinish paths: 0 publish, 1 pause, 2
	 * archive, 3 save, 4 new pitch.
	 */
	private int mTeaseAction;
	
	@Override
	public void onProgressUpdate(Integer value) {
		// unused in this activity
	}

	/**
	 * Only a successful task with id 2 redraws the thumbnail; this listener is registered only
	 * when the image was not yet on disk in onResume.
	 */
	@Override
	public void onDownloadFinish(Boolean value, int taskId) {
		if (taskId == 2 && value) {
			showPitchThumbnail(1000, 1000);
		}
	}
	
	/**
	 * Loads the pitch image scaled to the given size; when loading returns null the view keeps its
	 * current drawable. mImageView must be set, which holds between onResume and onPause.
	 */
	private void showPitchThumbnail(int width, int height) {
		Bitmap pitchBitmap = FileUtil.loadImageFromPath(mController.getPitchImagePath(mTease.getPitchId()), width, height);
		if (pitchBitmap != null) {
			Drawable d = new BitmapDrawable(getResources(), pitchBitmap);
			mImageView.setImageDrawable(d);
		}
	}

	/**
	 * Only the back and next buttons are wired here; all content is filled in onResume so it is
	 * refreshed each time the activity returns to the front.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_tease);
		ImageView prevView = (ImageView) findViewById(R.id.backButton);
		prevView.setDrawingCacheEnabled(true);
		// The back button's touch listener calls showPrevious and the next button's calls
		// showNext, through the MyPreviousNextListener interface this activity implements.
		prevView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.back_button_gray, Action.PREVIOUS));
		nextView = (ImageView) findViewById(R.id.next_button_bottom);
		nextView.setDrawingCacheEnabled(true);
		nextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_green, Action.NEXT));
	}

    @Override
    public void onDestroy() {
    	// Both button listeners are removed so they no longer refer to this activity once it is
    	// gone.
    	super.onDestroy();
    	ImageView prevView = (ImageView) findViewById(R.id.backButton);
		prevView.setOnTouchListener(null);
		nextView.setOnTouchListener(null);
		nextView = null;
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		if (funContainer != null) {
			funContainer.setOnTouchListener(null);
		}
		// Views, fragments and the API are dropped after the API and download listeners are
		// detached, so no result reaches a paused activity. onResume rebuilds all of them.
		mController.setDownloadListener(null);
		mImageView = null;
		fragmentFeedback = null;
		fragmentEdit = null;
		if (mApi != null) {
			mApi.nullListener();
		}
		mApi = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		funContainer = (LinearLayout) findViewById(R.id.fun_fragment_container);
		funContainer.setOnTouchListener(new OnTouchListener() {
			/*
			 * Consume touch events when fun container is visible, to prevent clicks "behind"
			 */
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				return true;
			}
		});
		mImageView = (ImageView) findViewById(R.id.imageViewPitch);
		FontTextView pitchButtonText = (FontTextView) findViewById(R.id.pitchButtonText);
		FontTextView teaseType = (FontTextView) findViewById(R.id.type);
		FontTextView teaseBirth = (FontTextView) findViewById(R.id.birth);
		FontTextView teaseEducation = (FontTextView) findViewById(R.id.education);
		FontTextView teaseSector = (FontTextView) findViewById(R.id.sector);
		FontTextView teaseFunction = (FontTextView) findViewById(R.id.function);
		FontTextView teaseLocations = (FontTextView) findViewById(R.id.locations);
		FontTextView teaseSkills = (FontTextView) findViewById(R.id.skills);
		// A new JobteaseAPI is made on every resume because onPause sets mApi to null.
		mController = ApplicationController.getInstance();
		mApi = new JobteaseAPI(this, this);
		// check parameters
		Bundle bundle = getIntent().getExtras();
		fragmentFeedback = (SearchTeaseFeedbackFragment) getSupportFragmentManager().findFragmentById(R.id.feedbackFragment);
		fragmentEdit = (SearchTeaseEditFragment) getSupportFragmentManager().findFragmentById(R.id.editFragment);
		// Without extras none of the fields are filled and the fragments keep their layout
		// visibility; only the empty-field check at the end still runs.
		if (bundle != null) {
			// Read only by the normal flow; Bundle.getInt returns 0 when the key is absent.
			int teaseId = bundle.getInt("teaseId");
			SearchTeaseNewFragment fragmentNew = (SearchTeaseNewFragment) getSupportFragmentManager().findFragmentById(R.id.newFragment);
			FrameLayout nextButtonFrame = (FrameLayout) findViewById(R.id.nextButtonFrame);
			/*
			 * hide feedback and edit fragments as default
			 */
			boolean hasPitch = true;
			if (fragmentFeedback != null && fragmentFeedback.getView() != null) {
				fragmentFeedback.getView().setVisibility(View.GONE);
			}
			if (fragmentEdit != null && fragmentEdit.getView() != null) {
				fragmentEdit.getView().setVisibility(View.GONE);
			}
			/**
			 * Last check before saving a new tease
			 */
			if (bundle.getBoolean("isLastCheck")) {
				isLastCheck = true;
				nextButtonFrame.setVisibility(View.VISIBLE);
				if (fragmentNew != null && fragmentNew.getView() != null) {
					fragmentNew.getView().setVisibility(View.VISIBLE);
				}
				mTease = mController.getTease();
				// When the controller's mUpdatedLocations count differs from the draft's number of
				// job locations, waitAFewSeconds is called with 5 and this activity.
				if (mController.mUpdatedLocations != mTease.getJobLocations().size()) {
					mController.waitAFewSeconds(5, SearchTeaseActivity.this);
				}
				// A draft shows its own current education, falling back to its highest one when
				// the current id is 0 or less; the normal flow uses the user's education instead.
				if (mTease.getCurrentEducationId() > 0) {
					teaseEducation.setText(mController.getEducation(mTease.getCurrentEducationId()));
				} else {
					teaseEducation.setText(mController.getEducation(mTease.getHighestEducationId()));
				}
				// The pitch id from the extras replaces the draft's pitch id only when hasPitch is
				// present and true.
				if (bundle.containsKey("hasPitch") && bundle.getBoolean("hasPitch")) {
					hasPitch = true;
					mTease.setPitchId(bundle.getInt("pitchId"));
				}
			}
			/**
			 * Normal flow
			 */
			else {
				nextButtonFrame.setVisibility(View.GONE);
				mTease = mController.getTease(teaseId);
				// The feedback fragment is shown only for a positive count of pending feedback
				// pitches and an existing tease.
				int pending = mController.getFeedbackPitches(teaseId);
				if (pending > 0 && mTease != null && fragmentFeedback != null && fragmentFeedback.getView() != null) {
					fragmentFeedback.getView().setVisibility(View.VISIBLE);
					fragmentFeedback.setFeedback(pending, mTease.getPitchId());
				}
				if (fragmentEdit != null) {
					// A tease that can no longer be found by id makes the controller reload its
					// tease list, and the activity closes with a slide-back animation; return
					// skips all filling below.
					if (mTease != null) {
						fragmentEdit.setPublished(mTease.isPublished());
					} else {
						mController.setTeases(); // no tease anymore?
						overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
						finish();
						return;
					}
					// Only "standard" teases get the edit fragment; other types keep it hidden.
					if (fragmentEdit.getView() != null && mTease.getTeaseType().equals("standard")) {
						fragmentEdit.getView().setVisibility(View.VISIBLE);
					}
				}
				if (fragmentNew != null && fragmentNew.getView() != null) {
					fragmentNew.getView().setVisibility(View.GONE);
				}
				if (mController.getUserCurrentEducation() > 0) {
					teaseEducation.setText(mController.getEducation(mController.getUserCurrentEducation()));
				} else {
					teaseEducation.setText(mController.getEducation(mController.getUserHighestEducation()));
				}
			}
			/**
			 * Pitch and image
			 */
			int pitchId = mTease.getPitchId();
			if (((pitchId < 1 && pitchId != -999)) || !hasPitch) {
				pitchButtonText.setText(R.string.s06_button_nopitch);
			} else {
				// Thumbnail
				if (mController.isPitchImageAvailable(pitchId, true)) {
					showPitchThumbnail(1000, 1000);
				} else {
					mController.setDownloadListener(this);
				}
			}
			/**
			 * Rest
			 */
			String functionsString = "";
			String locationsString = "";
			// A "code" draft reads company and vacancy data from the controller's code-user JSON;
			// every other case reads the tease's own ids through the controller lookups.
			if (mTease.getTeaseType().equals("code") && isLastCheck) {
				// quick register
				findViewById(R.id.companyLL).setVisibility(View.VISIBLE);
				FontTextView teaseCompname = (FontTextView) findViewById(R.id.company);
				
				Vacancy vacancy = mController.getCurrentVacancy();
				
				try {
					JSONObject comp = mController.getCodeUser().getJSONObject("company");
					teaseCompname.setText(comp.getString("company_name"));
					mTease.setCompName(comp.getString("company_name"));
					
					// The birthdate arrives as yyyy-MM-dd and is shown as dd-MM-yyyy.
					SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
					Date birthDate = inFormat.parse(comp.getString("birthdate"));
					SimpleDateFormat outFormat = new SimpleDateFormat("dd-MM-yyyy");
					teaseBirth.setText(outFormat.format(birthDate));
					// Type and sector are cleared first so they stay empty when no vacancy id
					// matches; if several entries match, the last one wins.
					teaseType.setText("");
					teaseSector.setText("");
					
					JSONArray vacancies = mController.getCodeUser().getJSONArray("vacancies");
					for (int i = 0; i < vacancies.length(); i++) {
						JSONObject vac = vacancies.getJSONObject(i);
						if (vac.getInt("id") == vacancy.getVacancyId()) {
							teaseType.setText(vac.getJSONObject("contract_type").getString("name"));
							teaseSector.setText(vac.getJSONObject("sector").getString("name"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Functions and locations are built with a blank line after each entry, the
				// trailing one being cut off below; a location with a blank city shows the fixed
				// unknown-address text instead of street and city.
				functionsString = vacancy.getJobFunction().concat("\n\n");
				
				for (Address address : vacancy.getJobLocations()) {
					if (!address.city.trim().equals("")) {
						locationsString = locationsString.concat(String.format("%s, %s", address.street, address.city)).concat("\n\n");
					} else {
						locationsString = locationsString.concat("Onbekend adres" + "\n\n");
					}
				}
				
				
			} else {
				// company email or code
				findViewById(R.id.companyEmailLL).setVisibility(View.GONE);
				// All three company rows are hidden first and then only the matching one is shown:
				// company email for an open tease outside the final check, code and company name
				// for a code tease, with the code row hidden during the final check.
				findViewById(R.id.codeLL).setVisibility(View.GONE);
				findViewById(R.id.companyLL).setVisibility(View.GONE);
				
				if (mTease.getTeaseType().equals("open") && !isLastCheck) {
					FontTextView teaseCompEmail = (FontTextView) findViewById(R.id.company_email);
					teaseCompEmail.setText(mTease.getCompValue()); 
					findViewById(R.id.companyEmailLL).setVisibility(View.VISIBLE);
				} else if (mTease.getTeaseType().equals("code")) {
					FontTextView teaseCompCode = (FontTextView) findViewById(R.id.code);
					teaseCompCode.setText(mTease.getCompCode());
					FontTextView teaseCompName = (FontTextView) findViewById(R.id.company);
					teaseCompName.setText(mTease.getCompName());
					if (!isLastCheck) {
						findViewById(R.id.codeLL).setVisibility(View.VISIBLE);
					}
					findViewById(R.id.companyLL).setVisibility(View.VISIBLE);
				}
				
				
				// Type, sector and every function and skill are ids resolved to display text
				// through the controller; the birthdate is the logged-in user's.
				teaseType.setText(mController.getJobtype(mTease.getJobTypeId()));
				teaseBirth.setText(mController.getUserBirthdate());
				teaseSector.setText(mController.getSector(mTease.getJobSectorId()));
				
				/**
				 * Functions and locations
				 */
				for (int i : mTease.getJobFunctions()) {
					functionsString = functionsString.concat(mController.getFunction(i)).concat("\n\n");
				}
				for (JobLocation location : mTease.getJobLocations()) {
					if (!location.locality.trim().equals("")) {
						locationsString = locationsString.concat(location.locality).concat("\n\n");
					} else {
						locationsString = locationsString.concat("Onbekend adres" + "\n\n");
					}
				}
			}
			
			// Each entry ends in "\n\n", so the last two characters are dropped: "A\n\nB\n\n"
			// becomes "A\n\nB"; an empty string is left as it is.
			if (!functionsString.isEmpty()) {
				functionsString = functionsString.substring(0, functionsString.length()-2);
			}
			teaseFunction.setText(functionsString);
			if (!locationsString.isEmpty()) {
				locationsString = locationsString.substring(0, locationsString.length()-2);
			}
			teaseLocations.setText(locationsString);
			
			/**
			 * Skills
			 */
			String skillsString = "";
			for (int i : mTease.getJobSkills()) {
				skillsString = skillsString.concat(mController.getSkill(i)).concat("\n\n");
			}
			if (!skillsString.isEmpty()) {
				skillsString = skillsString.substring(0, skillsString.length()-2);
			}
			teaseSkills.setText(skillsString);
		}
		// A draft missing sector, functions, locations or skills is not shown; the activity closes
		// and returns to the previous screen.
		if (isLastCheck && (teaseSector.getText().equals("") || teaseFunction.getText().equals("") || teaseLocations.getText().equals("") || teaseSkills.getText().equals(""))) {
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			finish();
		}
	}

	/******************************************************************************
	 *** events                                                                ****
	 ******************************************************************************/
	public void openPitch(View v) {
		// Code 4 lets a failed pitch file name request show the new-pitch failure toast and a
		// successful one lead to newPitch.
		mTeaseAction = 4;
		int pitchId = mTease.getPitchId();
		// Without an uploaded pitch, an empty pitch video URL first asks the API for a pitch file
		// name and the success callback opens the recorder; with a URL the recorder opens at once.
		if ((pitchId < 1 && pitchId != -999)) {
			// not yet uploaded
			String url = mController.getPitchVideoUrl();
			if (url.isEmpty()) {
				mApi.retrievePitchFileName();
			} else {
				newPitch();
			}
		} else {
			// pitch available
			watchPitch(pitchId, false);
		}
	}

	/**
	 * A draft is stored with setTease and a saved tease with setTeaseAndEducation before the
	 * recorder starts; this activity then finishes, so returning reaches the screen below it.
	 */
	private void newPitch() {
		if (isLastCheck) {
			mController.setTease(mTease);
		} else {
			mController.setTeaseAndEducation(mTease);
		}
		Intent intent = new Intent(this, SearchPitchNewActivity.class);
		intent.putExtra("showPopup", true);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * The player gets the local video path when the file is already available and the marker
	 * "downloading" otherwise; the extra toolbar is requested only when replaying the pitch of a
	 * draft from showPrevious.
	 */
	private void watchPitch(int pitchId, boolean showExtraToolbar) {
		Intent intent = new Intent(this, SearchWatchPitchActivity.class);
		intent.putExtra("pitchId", pitchId);
		if (mController.isPitchVideoAvailable(pitchId, true)) {
			intent.putExtra("fileRes", mController.getPitchVideoPath(pitchId));
		} else {
			intent.putExtra("fileRes", "downloading");
		}
		if (showExtraToolbar) {
			intent.putExtra("showTeaseToolbar", true);
		}
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * The tease and education are stored for the editor; this activity stays open and onResume
	 * reloads the tease when it returns.
	 */
	public void teaseEdit(View v) {
		mController.setTeaseAndEducation(mTease);
		Intent intent = new Intent(this, SearchTeaseNewActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Toggles publication. A published tease is paused with code 1; an unpublished one is
	 * published with code 0 only when its pitch id is at least 1, otherwise a toast is shown and
	 * no request is sent.
	 */
	public void teasePublish(final View v) {
		String url = "tease/publish";
		if (mTease.isPublished()) {
			mTeaseAction = 1;
			mApi.publish(url, mTease.getTeaseId(), false);
		} else {
			mTeaseAction = 0;
			if (mTease.getPitchId() < 1) {
				Toast.makeText(this, R.string.failure_tease_publish_nopitch, Toast.LENGTH_LONG).show();
			} else {
				mApi.publish(url, mTease.getTeaseId(), true);
			}
		}
	}

	/**
	 * Archiving starts only after the dialog is confirmed; a successful result with code 2 closes
	 * this activity.
	 */
	public void teaseArchive(final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_message_archive).setTitle(R.string.dialog_title_archive);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mTeaseAction = 2;
				mApi.archive("tease/delete", mTease.getTeaseId());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// cancel
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onInteraction(int i) {
		// unused
	}

	@Override
	public void onBackPressed() {
		showPrevious();
	}

	/**
	 * During the final check the draft's pitch is replayed before closing, when its id is positive
	 * or -999; otherwise the pitch URL is cleared and the controller reloads its teases.
	 */
	@Override
	public void showPrevious() {
		if (isLastCheck) { // redisplay pitch
			int pitchId = mTease.getPitchId();
			if (pitchId > 0 || pitchId == -999) {
				watchPitch(pitchId, true);
			}
		} else {
			mTease.setPitchUrl("");
			mController.setTeases(); // cleanup
		}
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		finish();
	}

	/**
	 * The next listener is removed first so a second tap cannot start another save; each return
	 * path that fails validation puts it back, and later save failures do the same in the
	 * callbacks.
	 */
	@Override
	public void showNext() {
		nextView.setOnTouchListener(null);
		String teaseType = mTease.getTeaseType();
		// An open tease must have a valid company email, which is stored in the tease and the
		// controller before the contact fields are checked.
		if (teaseType.equals("open")) { // validate email
			CustomEditText compMailEditText = (CustomEditText) findViewById(R.id.emailCompanyField);
			String compEmailaddress = compMailEditText.getText().toString().trim();
			ValidatorRule[] rulesMail = {
					new ValidatorRule(compMailEditText, getResources().getString(R.string.companyEmailField), compEmailaddress, Rule.REQUIRED),
					new ValidatorRule(compMailEditText, getResources().getString(R.string.companyEmailField), compEmailaddress, Rule.EMAIL)
				};
			Validator validator = new Validator(rulesMail, this);
			if (!validator.validate()) {
				validator.showErrorMessages();
				nextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_green, Action.NEXT));
				return;
			}
			mTease.setCompValue(compEmailaddress);
			mController.setTease(mTease); // store
		}
		
		CustomEditText emailEditText = (CustomEditText) findViewById(R.id.emailField);
		String emailaddress = emailEditText.getText().toString().trim();
		CustomEditText phoneEditText = (CustomEditText) findViewById(R.id.phoneField);
		String phone = phoneEditText.getText().toString().trim();
		// Email is checked as required and as an address, and phone only as required; the
		// Validator gets all rules together.
		ValidatorRule[] rules = {
			new ValidatorRule(emailEditText, getResources().getString(R.string.emailField), emailaddress, Rule.REQUIRED),
			new ValidatorRule(phoneEditText, getResources().getString(R.string.phoneField), phone, Rule.REQUIRED),
			new ValidatorRule(emailEditText, getResources().getString(R.string.emailField), emailaddress, Rule.EMAIL)
		};
		Validator validator = new Validator(rules, this);
		if (validator.validate()) {
			// Code 3 routes every later callback of the save chain through the save branch of
			// onFinishWithToast.
			mTeaseAction = 3;
			SearchTeaseNewFunFragment funFagment = (SearchTeaseNewFunFragment) getSupportFragmentManager().findFragmentById(R.id.fun_fragment);
			if (mTease.getTeaseType().equals("standard")) {
				funFagment.updateMessage(getString(R.string.fun_header_ready), getString(R.string.fun_msg_ready));
			} else {
				funFagment.updateMessage(getString(R.string.fun_header_ready), "");
			}
			showFunFragment();
			// Without an active user the chain starts with a quick register; with one, the tease
			// is sent straight away with false as the last argument.
			if (mController.getActiveUser() == null) { // first register
				// The flag stops a second register request while one is outstanding; it is cleared
				// on that request's success or failure.
				if (!mIsQuickRegisterCall) {
					mIsQuickRegisterCall = true;
					mApi = new JobteaseAPI(getApplicationContext(), this, this);
					try {
						// First and last name come from the company object of the code-user JSON,
						// and email and phone from the form.
						JSONObject comp = mController.getCodeUser().getJSONObject("company");
						mApi.quickRegister(comp.getString("firstname"), comp.getString("lastname"), emailaddress, phone);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				mApi = new JobteaseAPI(getApplicationContext(), this, this);
				mApi.newTease(mTease.getTeaseId(), emailaddress, phone, false);
			}
		} else {
			validator.showErrorMessages();
			nextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_green, Action.NEXT));
		}
	}

	@Override
	public void onFinish(Integer teaseId) {
		if (teaseId != -1) {
			mTease.setTeaseId(teaseId);
		} else {
			funContainer.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), R.string.failure_tease_save, Toast.LENGTH_SHORT).show();
			nextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_green, Action.NEXT));
		}
	}

	@Override
	public void onFinish(Boolean result) {
		if (result) {
			if (mTeaseAction == 1) {
				onFinishWithToast(result, getResources().getString(R.string.succes_pause));
			} else if (mTeaseAction == 0) {
				onFinishWithToast(result, getResources().getString(R.string.succes_publish));
			} else if (mTeaseAction == 2) {
				onFinishWithToast(result, getResources().getString(R.string.succes_archive));
			} else {
				onFinishWithToast(result, "");
			}
		} else {
			if (mTeaseAction == 1) {
				onFinishWithToast(result, getResources().getString(R.string.failure_pause));
			} else if (mTeaseAction == 0) {
				onFinishWithToast(result, getResources().getString(R.string.failure_publish));
			} else if (mTeaseAction == 2) {
				onFinishWithToast(result, getResources().getString(R.string.failure_archive));
			} else if (mTeaseAction == 3) {
				onFinishWithToast(result, getResources().getString(R.string.failure_tease_save));
			} else if (mTeaseAction == 4) {
				onFinishWithToast(result, getResources().getString(R.string.failure_pitch_new));
			}
		}
	}

	@Override
	public void onFinishWithToast(Boolean result, String message) {
		// An empty message shows no toast but the result is still handled below.
		if (!message.isEmpty()) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}
		
		if (result) {
			// Publish and pause results update both the edit fragment's button state and the
			// tease.
			if (mTeaseAction == 1) {
				fragmentEdit.setPublished(false);
				mTease.setPublished(false);
			} else if (mTeaseAction == 0) {
				fragmentEdit.setPublished(true);
				mTease.setPublished(true);
			} else if (mTeaseAction == 2) {
				finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			} else if (mTeaseAction == 3) {
				// After the pitch file name arrives the pitch is renamed and the tease is sent
				// with true as the last argument; mIsAfterQuickRegisterCall makes the final step
				// refresh the list tables.
				if (mIsPitchFileNameCall) {
					mIsPitchFileNameCall = false;
					mIsAfterQuickRegisterCall = true;
					CustomEditText emailEditText = (CustomEditText) findViewById(R.id.emailField);
					String emailaddress = emailEditText.getText().toString().trim();
					CustomEditText phoneEditText = (CustomEditText) findViewById(R.id.phoneField);
					String phone = phoneEditText.getText().toString().trim();
					mController.renamePitch();
					mApi = new JobteaseAPI(getApplicationContext(), this, this);
					mApi.newTease(mTease.getTeaseId(), emailaddress, phone, true);
				} else if (mIsQuickRegisterCall) {
					mIsQuickRegisterCall = false;
					mIsPitchFileNameCall = true;
					mApi = new JobteaseAPI(getApplicationContext(), this, this);
					mApi.retrievePitchFileName();
				} else {
					// Needs the tease id set through onFinish(Integer). The API listener is
					// removed before the list update, the map page is flagged, a pitch with a URL
					// is uploaded for the new tease id, and the home screen opens with CLEAR_TOP
					// so the screens above it are closed.
					if (mTease.getTeaseId() > 0) {
						mApi.nullListener();
						if (mIsAfterQuickRegisterCall) {
							// List tables 0, 2 and 3 are refreshed for the logged-in user, using
							// their token and the last update time of table 0.
							JobteaseUtil.updateListTable(Arrays.asList(0, 2, 3), getApplicationContext(),
								0, String.valueOf(mController.getLoginUserId()),
								mController.getUserToken(), mController.getLastUpdate(0),
								true, false, mApi);
						}
						mController.setMapFragment(true); // show map
						// upload pitch
						if (!mTease.getPitchUrl().isEmpty()) {
							mController.uploadPitchFile(mTease.getTeaseId(), mTease.getPitchId());
						}
						// navigate to first page
						Intent intent = new Intent(this, SearchHomeActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}
			} else if (mTeaseAction == 4) {
				newPitch();
			}
		} else {
			// A failed save step hides the overlay and gives the next button back its listener.
			if (mTeaseAction == 3) {
				mIsQuickRegisterCall = false; // a retry registers again
				funContainer.setVisibility(View.GONE);
				nextView.setOnTouchListener(new MyPreviousNextOnTouchListener(this, R.drawable.search_button_bottom_green, Action.NEXT));
			}
		}
	}

	private void showFunFragment() {
		// The overlay's touch listener from onResume consumes every touch, so the controls behind
		// it cannot be used during the save.
		funContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemInteraction(int feedbackId) {
		// Opens the feedback screen for the chosen feedback id; this activity stays on the back
		// stack.
		Intent intent = new Intent(this, SearchFeedbackActivity.class);
		intent.putExtra("feedbackId", feedbackId);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	@Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
