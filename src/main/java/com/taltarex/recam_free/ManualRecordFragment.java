/*
 * Collects a manual recording job from a form and starts one of three recording services with the
 * job as a bundle. The stop button sends the same job back to the matching service under a
 * different extra key. Choosing YouTube or Google Drive storage checks Play services and opens an
 * account picker (request 2). Its result configures the credential, starts a background account
 * task and stores the account name, which startRecording copies onto the job. onViewCreated binds
 * the widgets and adapters, onStart applies defaults once per new view, and onResume syncs the
 * buttons with RecordingService.recording.
 */
package com.taltarex.recam_free;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltarex.recam_free.util.DriveAccountTask;
import com.taltarex.recam_free.util.EnumLookup;
import com.taltarex.recam_free.util.YouTubeAccountTask;
import com.taltarex.recam_free.model.CameraItem;
import com.taltarex.recam_free.model.DurationUnit;
import com.taltarex.recam_free.model.RecordJob;
import com.taltarex.recam_free.model.StorageOption;
import com.taltarex.recam_free.model.VideoProfile;
import com.taltarex.recam_free.services.AudioRecordingService;
import com.taltarex.recam_free.services.AudioVideoRecordingService;
import com.taltarex.recam_free.services.RecordingService;
import com.taltarex.recam_free.services.VideoRecordingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Shared through getInstance, so every widget field is rebound to whichever view onViewCreated ran
 * on last, and pendingJob outlives any single view.
 */
public class ManualRecordFragment extends Fragment {
	
	/**
	 * Created lazily by getInstance; this class never sets it back to null.
	 */
	private static ManualRecordFragment instance = null;
	
	/** Tells whether this fragment is currently resumed. */
	public static boolean sResumed = false;
	
	// Job information widgets
	private EditText jobNameField;
	/**
	 * The selected position is used both as the job's camera id and as the key into
	 * VideoProfile.profilesByCamera.
	 */
	private Spinner cameraDirectionSpinner;
	/**
	 * Its adapter is replaced each time a camera is selected, so its items always belong to the
	 * current camera.
	 */
	private Spinner qualityProfileSpinner;
	/**
	 * Toggling it shows or hides the camera and profile rows through setSpinnersEnabled.
	 */
	private CheckBox recordVideoCheckbox;
	private CheckBox recordAudioCheckbox;
	/**
	 * Backed by StorageOption.options; position 0 is the fallback whenever a cloud option cannot
	 * be used or its account choice is cancelled.
	 */
	private Spinner storageSpinner;
	private TextView sectionLabel;
	// buttons to start and stop recording
	private Button startButton;
	/**
	 * Kept visible exactly when startButton is invisible, and the reverse.
	 */
	private Button stopButton;
	
	/**
	 * Must hold only digits; it is parsed with NumberUtils.toInt once validation passes.
	 */
	private EditText durationEdit;
	/**
	 * Items are sorted by DurationUnit.BY_ID, so an item's position equals its id.
	 */
	private Spinner durationChoiceSpinner;
	// Google Accounts credentials
    private GoogleAccountCredential accountCredential;
    // selected user's account name
	private String selectedAccountName = null;
	//temporary stores the current job
	private RecordJob pendingJob;
	// information about the current cloud account selected
	private TextView cloudInfoLabel;
	/**
	 * Reopens the account picker for the current cloud option so the user can switch accounts.
	 */
	private Button cloudButton;
	/**
	 * Shown once an account name is known for YouTube or Drive, and hidden for other storage
	 * options.
	 */
	private LinearLayout cloudLayout;
	
	/**
	 * Shown on a start tap; the failure paths of startRecording dismiss it, while the success path
	 * leaves it showing.
	 */
	private ProgressDialog progressDialog;
	// Set for each new view; onStart fills such a view with defaults once
	private boolean newView;
	
	/**
	 * The single OK button has a null listener, so tapping it only closes the dialog.
	 */
	private void showAlertDialog(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.ok), null);
		builder.show();
	}
	
	/**
	 * Hides the whole row, not just the spinner, so audio-only jobs show no camera or profile
	 * choice. The casts require each spinner's parent to be a LinearLayout.
	 */
	private void setSpinnersEnabled(boolean isEnable) {
		cameraDirectionSpinner.setEnabled(isEnable);
		((LinearLayout)cameraDirectionSpinner.getParent()).setVisibility(isEnable ? View.VISIBLE : View.GONE);
		qualityProfileSpinner.setEnabled(isEnable);
		((LinearLayout)qualityProfileSpinner.getParent()).setVisibility(isEnable ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Checks run in order and only the first failure is shown. The duration text is read from the
	 * widget because the job has no duration yet at this point.
	 */
	private boolean isJobValid(RecordJob job){
		// check correctness of data
		if (!Boolean.TRUE.equals(job.isRecordVideo()) && !Boolean.TRUE.equals(job.isRecordAudio())){
			showAlertDialog(getString(R.string.error), getString(R.string.error_select_video_audio));
			return false;
		}
		if (StringUtils.isBlank(job.getName())){
			showAlertDialog(getString(R.string.error), getString(R.string.please_enter_job_name));
			return false;
		}
		if (StringUtils.isBlank(job.getStorage())){
			showAlertDialog(getString(R.string.error), getString(R.string.please_select_storage));
			return false;
		}
		// isNumeric accepts digits only, so "10" passes while "", "-5" and "1.5" fail.
		if (!StringUtils.isNumeric(durationEdit.getText().toString())){
			showAlertDialog(getString(R.string.error), getString(R.string.please_enter_valid_length));
			return false;
		}
		return true;
	}
	
	/**
	 * Creates the fragment on the first call and returns that same object on every later call.
	 */
	public static ManualRecordFragment getInstance(){
		if (instance == null) 
			instance = new ManualRecordFragment(); 
		return instance;
	}
	
	/** Check that Google Play services APK is installed and up to date. */
    private boolean checkPlayServices() {
    	// A non-resolvable error returns false without any dialog.
    	GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int availabilityCode = apiAvailability.isGooglePlayServicesAvailable(this.getActivity());
		// Any error returns false; for user-resolvable ones the dialog offers the user a way to
		// resolve them.
		if (apiAvailability.isUserResolvableError(availabilityCode)) {
	      showPlayServicesErrorDialog(availabilityCode);
	      return false;
	    }
	    // SUCCESS is not a user-resolvable error, so it reaches this line and yields true.
	    return availabilityCode == ConnectionResult.SUCCESS;
	}
	
	/**
	 * One instance serves both buttons and dispatches on the clicked view's id.
	 */
	public class StartStopListener implements View.OnClickListener{

        public void onClick(View v) {
            switch (v.getId()){

                case R.id.start_button_widget:{
                	// The buttons are swapped before validation runs, so every failure path in
                	// startRecording must call updateStartStopButtons to swap them back.
                	progressDialog = ProgressDialog.show(getActivity(), getString(R.string.manual_recording), getString(R.string.manual_recording_executing), true, true);
                    stopButton.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.INVISIBLE);

                    startRecording();
                }break;

                case R.id.stop_button_widget:{
                	// pendingJob is null when no job has been started since the last stop, so a
                	// second stop tap ends up here.
                	if (pendingJob == null){
						showAlertDialog(getString(R.string.cannot_stop_job), getString(R.string.cannot_stop_job_message));
						break;
					}
                	
                	// Uses the same rule as startRecording so the stop request reaches the service
                	// that received the job: both flags give audio-video, video alone gives video,
                	// otherwise audio.
                	Class<?> clazz;
					if (Boolean.TRUE.equals(pendingJob.isRecordVideo()) && Boolean.TRUE.equals(pendingJob.isRecordAudio())){							
						clazz = AudioVideoRecordingService.class;
					}else{
						if (Boolean.TRUE.equals(pendingJob.isRecordVideo()))
							clazz = VideoRecordingService.class;
						else
							clazz = AudioRecordingService.class;
					}
					// prepare intent to stop service
					Intent intent = new Intent(getActivity(), clazz);
					// The key "stopObject", as opposed to "Object" on start, is what marks this
					// intent as a stop request.
					intent.putExtra("stopObject", pendingJob.toBundle());
					// run service
					getActivity().startService(intent);
                	// Cleared only after the stop intent is sent, so it stays usable above.
                	pendingJob = null;
                	
                	stopButton.setVisibility(View.INVISIBLE);
                    startButton.setVisibility(View.VISIBLE);
                }break;
            }
        }
    }
	
	/**
	 * Builds a job from the form, validates it, adds the duration and any cloud account, then
	 * starts the chosen service. Every failure clears the progress dialog and restores the
	 * buttons.
	 */
	private void startRecording(){
		RecordJob job = new RecordJob();
		// Read information from view and store to RecordJob instance
		job.setVideoProfile((VideoProfile) qualityProfileSpinner.getSelectedItem());
		// The spinner position stands in for the camera id, so the order of CameraItem.cameras
		// determines which camera is used.
		job.setCameraId(cameraDirectionSpinner.getSelectedItemPosition());
		job.setRecordAudio(recordAudioCheckbox.isChecked());
		job.setRecordVideo(recordVideoCheckbox.isChecked());
		job.setName(jobNameField.getText().toString());
		StorageOption selectedOption = (StorageOption) storageSpinner.getSelectedItem();
		job.setStorage(selectedOption.getValue());
		// createdTime is set before validation, while recTime is set only once the job is
		// accepted.
		job.setCreatedTime(new Date());
		
		if (isJobValid(job)){
			// Store information about recording time and duration
			job.setDurationValue(NumberUtils.toInt(durationEdit.getText().toString()));
			job.setDurationUnit((DurationUnit)durationChoiceSpinner.getSelectedItem());
			
			// The duration must be at least 1; zero, and a number too large for an int (read as 0),
			// are rejected.
			if (job.getDurationValue() == null || job.getDurationValue() < 1){
				showAlertDialog(getString(R.string.error), getString(R.string.please_enter_length));
				dismissProgressDialog();
				// Restores the buttons from RecordingService.recording rather than forcing start
				// visible.
				updateStartStopButtons();
				return;
			}
			
			// The account is attached only for the two cloud options; it stays null if the picker
			// never returned a name.
			if (StringUtils.equalsIgnoreCase("youtube", selectedOption.getName()))
				job.setYouTubeAccount(this.selectedAccountName);
			else if (StringUtils.equalsIgnoreCase("google drive", selectedOption.getName()))
				job.setDriveAccount(this.selectedAccountName);
			
			job.setRecTime(new Date());
			
			// Stored before the service starts so that a stop tap can find and stop the job.
			pendingJob = job;
			
			// Determine the correct service, based on selected information
			Class<?> clazz;
			// For example, video and audio both checked selects AudioVideoRecordingService, and
			// audio alone selects AudioRecordingService.
			if (Boolean.TRUE.equals(pendingJob.isRecordVideo()) && Boolean.TRUE.equals(pendingJob.isRecordAudio()))
				clazz = AudioVideoRecordingService.class;
			else{
				if (Boolean.TRUE.equals(pendingJob.isRecordVideo()))
					clazz = VideoRecordingService.class;
				else
					clazz = AudioRecordingService.class;
			}
			Intent intent = new Intent(this.getActivity(), clazz);
            // The service receives the job as a bundle under "Object".
            intent.putExtra("Object", job.toBundle());
			getActivity().startService(intent);
			
		} else{
			dismissProgressDialog();
			updateStartStopButtons();
		}
	}
	
	
	/** 
	 * Shows start and stop buttons based on the application and recording state. 
	 */
	public void updateStartStopButtons(){
		// A null flag counts as not recording, so start is shown.
		if (Boolean.TRUE.equals(RecordingService.recording)){
			stopButton.setVisibility(View.VISIBLE);
			startButton.setVisibility(View.INVISIBLE);
		}else {
			stopButton.setVisibility(View.INVISIBLE);
			startButton.setVisibility(View.VISIBLE);
		}
	}
	
	/** Display Google Play services error dialog on the UI thread. */
    public void showPlayServicesErrorDialog(final int errorCode) {
    	// Posted to the UI thread, so it can be called from any thread.
    	this.getActivity().runOnUiThread(new Runnable(){
			public void run() {
	    		Dialog dialog = 
	    				GoogleApiAvailability.getInstance().getErrorDialog(ManualRecordFragment.this.getActivity(), errorCode,
	    				4);
	    		dialog.show();
			}
    	});
	  }
    
    /**
     * Starts account picker activity to choose google account, that will be used while uploading video
     * 
     * @param values List of required scopes
     */
    public void startAccountPicker(List<String> values){
		// Replaced on every call; onActivityResult case 2 configures whichever credential the
		// latest call created.
		accountCredential = GoogleAccountCredential.usingOAuth2(this.getActivity(), values);
        // start account picker activity
     	startActivityForResult(accountCredential.newChooseAccountIntent(), 2);
	}
    
    /** Just dismiss the current progress dialog */
    public void dismissProgressDialog(){
    	// The null check and reset make repeated calls harmless.
    	if (progressDialog!=null){
			progressDialog.dismiss();
			progressDialog = null;
		}
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// An account picker activity: parse the returned information
		case 2:{
			// A missing intent or missing extras is treated like a failed pick and falls to the
			// else branch.
			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
	            String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
	            if (accountName != null) {
	            	// Before Android M there are no runtime permissions, so the permission counts
	            	// as granted.
	            	int permissionCheck = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? PackageManager.PERMISSION_GRANTED :
	            		ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.GET_ACCOUNTS);
	            	// check for sufficient permissions to access user google accounts
	            	if (permissionCheck != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// The permission request is asynchronous; the account setup below
						// continues without waiting for its answer.
						ActivityCompat.requestPermissions(getActivity(),
								new String[]{Manifest.permission.GET_ACCOUNTS},
								3);
	            	}
	            	
	            	// Sets retry with exponential back-off on the credential before the account
	            	// task uses it.
	            	accountCredential.setBackOff(new ExponentialBackOff());
	                accountCredential.setSelectedAccountName(accountName);
	                
	                // The storage option is read again because only YouTube and Drive start an
	                // account task and keep the name.
	                StorageOption selectedOption = (StorageOption) storageSpinner.getSelectedItem();
	                // start background task for the selected cloud storage
					if (StringUtils.equalsIgnoreCase("youtube", selectedOption.getName())){
						// The task receives request code 4, which case 4 below handles when the
						// result is a cancel.
						new YouTubeAccountTask(getActivity(), accountCredential, 4).execute();
						this.selectedAccountName = accountName;
					}else if (StringUtils.equalsIgnoreCase("google drive", selectedOption.getName())){
						new DriveAccountTask(getActivity(), accountCredential, 4).execute();
						this.selectedAccountName = accountName;
					}
					
	                // show info about the selected account
	                cloudInfoLabel.setText(getString(R.string.account_name)+" "+selectedAccountName);
	                cloudLayout.setVisibility(View.VISIBLE);
	            }
	        }else{
	        	// if account chooser activity was cancelled, and if no accounts were selected, reset storage option to default
	        	if (resultCode == Activity.RESULT_CANCELED && StringUtils.isBlank(selectedAccountName))
	        		storageSpinner.setSelection(0);
	        }
		}break;
	      
		// Request code 4 is the one given to the account tasks and the Play services error dialog;
		// a cancelled one also falls back to the first storage option.
		case 4:{
			// Any other result for request 4 leaves the storage selection unchanged.
			if (resultCode == Activity.RESULT_CANCELED)
				storageSpinner.setSelection(0);
		}break;
		}
	}
	 
	@Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // With a null parent, the root's layout parameters from the XML are not applied.
        return inflater.inflate(R.layout.fragment_manual_record, null);
    }
	
	@Override
    public void onPause() {
        super.onPause();
        // Cleared after super so code outside the fragment sees it as not resumed from this point
        // on.
        sResumed = false;

    }
	
	@Override
    public void onResume() {
        super.onResume();
        // Buttons are synced first because the recording state may have changed while the fragment
        // was paused.
        updateStartStopButtons();
        sResumed = true;
    }
	
	@Override
    public void onStart() {
        super.onStart();
        // A restart, as on return from the account picker, keeps the form as the user left it.
        if (!newView)
        	return;
        // Cleared so later onStart calls for the same view skip the defaults.
        newView = false;
        
        // A new view starts from defaults: first camera, profile and storage, both audio
        // and video, and 10 seconds.
        cameraDirectionSpinner.setSelection(0);
        // The camera's profile adapter may still be replaced afterwards by the camera listener,
        // which resets this selection.
        qualityProfileSpinner.setSelection(0);
        
        // setChecked fires the video listener only when the state actually changes.
        recordVideoCheckbox.setChecked(true);
        recordAudioCheckbox.setChecked(true);

        storageSpinner.setSelection(0);
        
        // Ten combined with the seconds unit below gives the default duration.
        durationEdit.setText("10");
        // getId() is used as a position in the list sorted by BY_ID in onViewCreated.
        durationChoiceSpinner.setSelection(DurationUnit.seconds.getId());
    }
	
	@Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
		// Set for each newly created view so that onStart applies the defaults exactly once for
		// it.
		newView = true;

		// set transparency of fragment background
        ImageView backgroundBox = (ImageView) root.findViewById(R.id.background_view);
        // Alpha is on a 0–255 scale, so 20 makes the background mostly transparent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){// if device version is android 4.1 < , use deprecated function
            backgroundBox.setAlpha(20);
        }else{
			backgroundBox.setImageAlpha(20);
		}
		
		sectionLabel = (TextView) root.findViewById(R.id.section_label);
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/sofachrome_reg.ttf");
		sectionLabel.setTypeface(typeface);
		sectionLabel.setTextColor(Color.WHITE);
		
		String text = ""; // html string to colorized text
		String sectionTitle = getString(R.string.title_section2); // get fragment description
		// Words at odd indexes are wrapped in red font tags and all words are joined with no
		// spaces: "A B C" becomes A, a red B, then C.
		String[] words = sectionTitle.split(" "); // split description on separate words
		for (int i = 0; i < words.length; i++) // create colorized html text
			if (i % 2 == 1) // colorize every second word
				text += "<font color=\"red\">" + words[i] + "</font>";
			else
				text += words[i];
		sectionLabel.setText(Html.fromHtml(text));
		
		
		recordAudioCheckbox = (CheckBox) root.findViewById(R.id.record_audio_checkbox);
		recordVideoCheckbox = (CheckBox) root.findViewById(R.id.record_video_checkbox);
		// Registered before the spinners are bound; the listener uses them only when the checkbox
		// changes later.
		recordVideoCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setSpinnersEnabled(isChecked);
			}
		});
		jobNameField = (EditText) root.findViewById(R.id.job_name_field);
		cameraDirectionSpinner = (Spinner) root.findViewById(R.id.camera_direction_spinner);
		qualityProfileSpinner = (Spinner) root.findViewById(R.id.quality_profile_spinner);
		storageSpinner = (Spinner) root.findViewById(R.id.storage_spinner);
		
		// The order of CameraItem.cameras defines the positions that become camera ids.
		ArrayAdapter<CameraItem> cameraAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, CameraItem.cameras);
		cameraAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cameraDirectionSpinner.setAdapter(cameraAdapter);
		cameraDirectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Profiles are looked up by the selected camera position.
				List<VideoProfile> cameraProfiles = VideoProfile.profilesByCamera.get(position);
                ArrayAdapter<VideoProfile> profilesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, cameraProfiles);
                profilesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // A fresh adapter resets the profile selection to its first item.
                qualityProfileSpinner.setAdapter(profilesAdapter);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected, the profile spinner is given an empty list.
				ArrayList<VideoProfile> emptyList = new ArrayList<VideoProfile>();
				ArrayAdapter<VideoProfile> profilesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, emptyList);
                profilesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                qualityProfileSpinner.setAdapter(profilesAdapter);				
			}			
		});

		// Selecting a profile needs no action, because startRecording reads the current item
		// directly.
		qualityProfileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}

			public void onNothingSelected(AdapterView<?> parent) {		
			}			
		});
		
		ArrayAdapter<StorageOption> storageAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, StorageOption.options);
        storageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        storageSpinner.setAdapter(storageAdapter);
        storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes StorageOption.options, the same list that backs the
				// adapter.
				StorageOption selectedOption = StorageOption.options.get(position);
				if ("youtube".equalsIgnoreCase(selectedOption.getName())){
					// YouTube needs video. The dialog cannot be cancelled, so OK is the only way
					// out and it resets the storage choice to position 0.
					if (!recordVideoCheckbox.isChecked()){
						AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				        adb.setTitle(getString(R.string.error));
				        adb.setMessage(getResources().getString(R.string.youtube_save_error));
				        adb.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				               storageSpinner.setSelection(0);
				            }
				        });
				        adb.setCancelable(false);
				        adb.show();
					}else{
						if (checkPlayServices()){
							// An account that is already stored is reused without opening the
							// picker again.
							if (StringUtils.isNotBlank(selectedAccountName)){									
								cloudInfoLabel.setText(getString(R.string.account_name)+" "+selectedAccountName);
				                cloudLayout.setVisibility(View.VISIBLE);
							}else{
								// A blank name is cleared to null before the picker opens.
								selectedAccountName = null;
								startAccountPicker(Arrays.asList("https://www.googleapis.com/auth/youtube"));
							}
						}
						else
							storageSpinner.setSelection(0);
					}
				}else if ("google drive".equalsIgnoreCase(selectedOption.getName())){
					if (checkPlayServices()){
						if (StringUtils.isNotBlank(selectedAccountName)){
							cloudInfoLabel.setText(getString(R.string.account_name)+" "+selectedAccountName);
			                cloudLayout.setVisibility(View.VISIBLE);
						}else{
							selectedAccountName = null;
							startAccountPicker(Arrays.asList("https://www.googleapis.com/auth/drive.file"));
						}
					}
					else
						storageSpinner.setSelection(0);
				}else{
					// Clearing the account means that choosing a cloud option again opens the
					// picker again.
					selectedAccountName = null;
					cloudLayout.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				cloudLayout.setVisibility(View.GONE);
				// Mirrors the non-cloud branch above.
				selectedAccountName = null;
			}
		});
        
        startButton = (Button) root.findViewById(R.id.start_button_widget);
        stopButton = (Button) root.findViewById(R.id.stop_button_widget);
        // A single listener handles both buttons.
        StartStopListener myListener = new StartStopListener();
        startButton.setOnClickListener(myListener);
        stopButton.setOnClickListener(myListener);
        
        durationEdit = (EditText) root.findViewById(R.id.duration_edit);
        durationChoiceSpinner = (Spinner) root.findViewById(R.id.duration_choice_view);
        
        // initialize ads loading
        AdView adView = (AdView) root.findViewById(R.id.adView);
        // Adds the emulator as a test device on the ad request.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        adView.loadAd(adRequest);
        
        List<DurationUnit> units = EnumLookup.valuesOf(DurationUnit.class);
        // Sorting by id makes each unit's position equal its id, which onStart uses to select
        // seconds.
        Collections.sort(units, DurationUnit.BY_ID);
        ArrayAdapter<DurationUnit> durations = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, units);
        durations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationChoiceSpinner.setAdapter(durations);
        
        cloudInfoLabel = (TextView) root.findViewById(R.id.cloud_info);
        cloudButton = (Button) root.findViewById(R.id.cloud_button);
        cloudLayout = (LinearLayout) root.findViewById(R.id.cloud_layout);
        // Stays hidden until a cloud account is known.
        cloudLayout.setVisibility(View.GONE);
        // A new pick goes through onActivityResult case 2, which overwrites selectedAccountName
        // with the new account.
        cloudButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StorageOption selectedOption = (StorageOption) storageSpinner.getSelectedItem();
				if (StringUtils.equalsIgnoreCase("youtube", selectedOption.getName()))
					startAccountPicker(Arrays.asList("https://www.googleapis.com/auth/youtube"));
				else if (StringUtils.equalsIgnoreCase("google drive", selectedOption.getName()))
					startAccountPicker(Arrays.asList("https://www.googleapis.com/auth/drive.file"));
			}
		});
       
    }
	
	

	
}
