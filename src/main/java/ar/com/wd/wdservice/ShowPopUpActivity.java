/*
 * Shows a popup grid of eight actions; each one opens an app screen or broadcasts a command word
 * to this app's own package. onCreate registers the activity as a preference listener, init fills
 * the localized labels and caches SIM state, and initGrid builds the adapter and click handling.
 * refreshGrid recomputes icons, labels and cell visibility from preferences, permissions and
 * hardware on every resume and every preference change. A main-looper handler closes the popup 30
 * seconds after resume or after the last broadcast action. Leaving or pausing calls end to drop
 * the listener and the pending close, then finishes the activity.
 */
package ar.com.wd.wdservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

public class ShowPopUpActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener{
	public static String TAG="ShowPopUpActivity";
	/**
	 * Static so it outlives the instance; init sets it and refreshGrid reads it to decide whether
	 * the S.O.S cell is shown.
	 */
	public static boolean hasSim=false;
	public static int defaultColor=Color.DKGRAY;
	public mySharedPreferences sharedPreferences=null;
	public int currentLayoutId=R.layout.activity_popup;

	/**
	 * Index i here, imageId[i] and grid position i in the click switch all mean the same action;
	 * init replaces these defaults with localized strings, and refreshGrid rewrites entries 5 and
	 * 6.
	 */
	String[] Textos = { 
			"Config","Ayuda",
			"Ubicación","Linterna",
			"App","Pausar","Silenciar","S.O.S"};

	int[] imageId = { 
			R.drawable.ic_action_settings,
			R.drawable.ic_action_help,
			R.drawable.ic_action_location_found,
			R.drawable.ic_action_flash_on,
			R.drawable.ic_launcher,
			R.drawable.ic_action_pause_over_video,
			R.drawable.ic_action_volume_muted,
			R.drawable.ic_action_error };

	CustomGrid adapter;
	GridView grid;

	Handler handler=null;
	Runnable run=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(currentLayoutId);
		this.setFinishOnTouchOutside(true);

		sharedPreferences=WDApplication.getSharedPreferences();
		// Registered before initGrid creates the adapter; refreshGrid checks adapter for null, so
		// an early change notification does no harm.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		init();
		initGrid();
	}

	@Override
	public void onUserLeaveHint() {
		// end runs first so no delayed close or preference callback reaches an activity that is
		// going away; the popup then closes rather than staying in the back stack.
		end();
		super.onUserLeaveHint();
		if (!this.isFinishing()) 
			finish();
	}

	@Override
	public void onPause() {
		end();
		super.onPause();
		if (!this.isFinishing()) 
			finish();
	}

	@Override
	public void onResume() { 
		try {
			super.onResume();
			refreshGrid();
			// Each resume restarts the 30-second auto-close.
			renewTime(30000);
		} catch (Exception ex) {
		}
	}

	// (re)schedules closing the popup after the given delay in milliseconds
	public void renewTime(final int delayMillis) {
		if (!this.isFinishing()) {
			// The handler and runnable are made once; later calls cancel the pending close before
			// posting again, so only one close is ever queued. For example, an action at 20 s
			// moves the close from 30 s to 50 s.
			if (handler==null) {
				handler = new Handler(Looper.getMainLooper());
				run = new Runnable() {	
					@Override
					public void run() {
						if (!ShowPopUpActivity.this.isFinishing()) 
							ShowPopUpActivity.this.finish();
					}
				};
			} 
			else if (handler!=null && run!=null)
				handler.removeCallbacks(run);
			handler.postDelayed(run, delayMillis);
		}
	}

	public void onSpeech(View v) {
		sendAction("ar.com.wd.wdservice.SEND","softkey");
	}

	public void sendAction(final String action, final String msg2Action) {
		// setPackage limits delivery to receivers in this app; EXTRA_TEXT carries the command
		// word.
		final Intent wdService = new Intent(action).setPackage(getPackageName());
		wdService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		wdService.putExtra(Intent.EXTRA_TEXT, msg2Action);
		sendBroadcast(wdService);
		renewTime(30000);
	}

	public void startActivitySecure(final String action) {
		startActivitySecure(new Intent(action));
	}

	public void startActivitySecure(final Intent i) {
		try {
			// Any launch failure, such as a missing activity, is swallowed and the popup stays
			// open.
			startActivity(i);
		} catch (Exception ex) { }
	}

	public void refreshGrid() {
		// Only the grid layout has cells to update.
		if ( currentLayoutId != R.layout.activity_popup )
			return;
		if (adapter!=null) {
			adapter.textSize=11;
		}
		if (sharedPreferences!=null) {

			boolean status=isWDServiceEnabled();
			boolean paused = (sharedPreferences!=null ?sharedPreferences.getBoolean("Paused.Enable",false):false);

			
			boolean sc=(sharedPreferences!=null ?sharedPreferences.getBoolean("SpeakNotification.Enable",false):true);
			// linterna
			boolean sn=sharedPreferences.getBoolean("FlashOn.Enable",false);
			// The torch icon shows the action the tap would perform: flash_off while the torch
			// preference is on.
			imageId[3]= (sn ? 
					R.drawable.ic_action_flash_off
					: R.drawable.ic_action_flash_on
					);
			// The torch cell needs a flash unit, the camera permission when myCamera asks for it,
			// and an enabled service.
			sn=hasSystemFeature( PackageManager.FEATURE_CAMERA_FLASH);
			if (myCamera.needTocrchPermission())
				sn=sn&&checkPermission(android.Manifest.permission.CAMERA); 
			sn=sn&status;
			if (adapter!=null) {
				adapter.setVisible(3, sn);
			}
			// fin linterna

			// ubicaion
			sn=sharedPreferences.getBoolean("Geo.Enable",false);
			// The location cell needs Geo.Enable, either location permission, no pause and an
			// enabled service; the system location check runs only when all of these hold.
			sn=sn&(checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)||checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION));
			sn=sn&!paused;
			sn=sn&status;
			if (sn)		
				sn=sn&WDService.isLocationEnabled(this);		
			if (adapter!=null) {
				adapter.setVisible(2, sn);
			}
			// fin ubicion 

			//pausa

			sn=!sc|paused;
			if(paused) {
				imageId[5]= (sn ? 
						R.drawable.ic_action_play
						: R.drawable.ic_action_pause
						);
				Textos[5]= (sn ?
						//  Pause/Resume
						getString(R.string.grid_normal)
						: getString(R.string.grid_pause)
						);
			}
			else {
				imageId[5]= (sn ? 
						R.drawable.ic_action_play_over_video
						: R.drawable.ic_action_pause_over_video
						);
				Textos[5]= (sn ?
						//  Pause/Resume
						getString(R.string.grid_normal)
						: getString(R.string.grid_speak)
						);
			}
			if (adapter!=null) {
				adapter.setVisible(5, status);
			}
			// fin pausa

			//Silencio
			sn=sharedPreferences.getBoolean("Silencio.Enable",false);
			// The muted icon and the grid_normal label mean silence is on, and a tap would restore
			// sound.
			imageId[6]= (sn ? 
					R.drawable.ic_action_volume_muted
					: R.drawable.ic_action_volume_on
					);
			Textos[6]= (sn ?
					getString(R.string.grid_normal)
					: getString(R.string.grid_mute)
					);
			if (adapter!=null) {
				adapter.setVisible(6, status);
			}
			// fin silencio
			// sos

			sn=sharedPreferences.getBoolean("Emergency.Enable",false);
			// While an emergency is active, the cell shows the delete icon.
			imageId[7]= (sn?
					android.R.drawable.ic_delete
					: R.drawable.ic_action_error );

			// S.O.S is shown only with SMS or call permission, telephony hardware, at least one
			// stored number, a SIM and an enabled service.
			boolean sn1=(checkPermission(android.Manifest.permission.SEND_SMS)||checkPermission(android.Manifest.permission.CALL_PHONE));
			boolean sn2=hasSystemFeature(PackageManager.FEATURE_TELEPHONY); 
			sn=sn1&sn2;
			sn=sn&hasEmergencyNumbers()&hasSim;
			sn=sn&status;
			if (adapter!=null)
				adapter.setVisible(7, sn);

			if (adapter!=null) {
				// The App cell is always shown, whatever the service state.
				adapter.setVisible(4, true);
				adapter.setVisible(5, status);
			}
			// fin sos

			if (adapter!=null) {
				// Pushes the updated arrays to the adapter.
				adapter.refresh(Textos, imageId);
			}
		}
	}

	// true unless the SIM is reported absent
	public boolean isSimSupport() {
		// Returns false only when the SIM is reported absent or the query throws; a null
		// TelephonyManager yields true.
		boolean ret = false;
		try {
			final TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			if (telMgr!=null && telMgr.getSimState()==TelephonyManager.SIM_STATE_ABSENT)
				return ret;
			ret = true;
		}catch (Exception e) {
		}
		return ret;
	}

	public boolean hasSystemFeature(String feature) {
		boolean ret=false;
		try {
			// Any exception from the package manager counts as the feature being absent.
			ret=this.getPackageManager().hasSystemFeature(feature);
		}
		catch (Exception ex) { }	
		return ret;
	}

	public boolean checkPermission(String perm) {
		return WDService.checkPermission(this,perm);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// Any key change, relevant or not, rebuilds the whole grid.
			refreshGrid();
		} catch (Exception ex) {
		}
	}

	public void end() {
		try {
			if (sharedPreferences!=null)
				sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
			// Cancels the pending auto-close so the runnable cannot fire later.
			if (handler!=null && run!=null)
				handler.removeCallbacks(run);
		} catch (Exception ex) {}			
	}
	
	public void init() {
		if (isWDServiceEnabled()) {
			// When the service is enabled but not running, a RESTART command is sent to start it
			// again.
			if (!WDApplication.isRunning()) {
				WDApplication.startServiceCommand(this,new Intent("ar.com.wd.wdservice.RESTART"));
			}
		}
		defaultColor =
				getResources().getColor(R.color.defaultColor, getTheme());
		// Cached once per creation and not refreshed on resume.
		hasSim=isSimSupport();
		Textos[0]=getString(R.string.grid_config);
		Textos[1]=getString(R.string.grid_help);
		Textos[2]=getString(R.string.grid_location);
		Textos[3]=getString(R.string.grid_torch);
		Textos[4]=getString(R.string.app_name);
		Textos[5]=getString(R.string.grid_pause);
		Textos[6]=getString(R.string.grid_mute);
		Textos[7]=getString(R.string.grid_emergency);
	 
	}

	public void initGrid() {
		if ( currentLayoutId != R.layout.activity_popup )
			return;
		adapter = new CustomGrid(this,Textos, imageId);
		adapter.textSize=11;
		grid = findViewById(R.id.grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With the service disabled, only Config, Help and App respond; taps on other
				// cells are ignored without feedback.
				boolean isEnabled =isWDServiceEnabled();
				boolean paused = (sharedPreferences!=null?sharedPreferences.getBoolean("Paused.Enable",false):false);
				if (!isEnabled) {
					if (position==0 || position==1 || position==4 ) 
						isEnabled=true;
				}
				if (isEnabled) {
					switch (position) {
					case 0: {	// settings/ontions/configuration
						Intent settingsActivity = new Intent(getApplicationContext(), SettingsActivity.class);
						settingsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivitySecure(settingsActivity);
					}
					break;
					case 1: { // ayuda
						Intent viewActivity = new Intent(getApplicationContext(), ViewActivity.class);
						// The language may be null when no preference is stored.
						String lang=(sharedPreferences!=null?sharedPreferences.getString("Language", null):null);
						viewActivity.putExtra("Language", lang);
						viewActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivitySecure(viewActivity);
					}
					break;
					case 2: { // ubicacion
						// Location is not sent while paused; an alert explains why instead.
						if (!paused) {
							sendAction("ar.com.wd.wdservice.SEND", "mylocation");
						} else {
							utilUI.showAlert(ShowPopUpActivity.this,
									getString(R.string.warnText),
									getString(R.string.commentTextP),
									getString(R.string.buttonAccept),
									null,null,null);
						}
					}
					break;
					case 3: { // linterna
						sendAction("ar.com.wd.wdservice.SEND", "mytorch");
					}
					break;
					case 4: { // activity app
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						intent.addCategory(Intent.ACTION_MAIN);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivitySecure(intent);
					}
					break;
					case 5: { // pausa
						// A paused service gets "mypause"; otherwise "toglenotifications" switches
						// spoken notifications.
						sendAction("ar.com.wd.wdservice.SEND", ( paused?"mypause":"toglenotifications"));
					}
					break;
					case 6: { // silenciar
						sendAction("ar.com.wd.wdservice.SEND", "muteall");
					}
					break;
					case 7: { // emergencia
						sendAction("ar.com.wd.wdservice.SEND", "emergency ?");
					}
					break;
					default: {
						break;
					}
					}
				} 
			}
		});
	}

	public boolean isWDServiceEnabled() {
		boolean sn=WDService.isServiceEnable;
		// When preferences exist, WDService.Enable (default true) overrides the static flag; the
		// static flag is used only without preferences.
		sn=(sharedPreferences!=null?sharedPreferences.getBoolean("WDService.Enable",true):sn);
		return sn;	
	}

	public boolean hasEmergencyNumbers() {
		String phone= (sharedPreferences!=null?sharedPreferences.getString("SosPhoneNumber",""):"");
		String sms =  (sharedPreferences!=null?sharedPreferences.getString("SosSmsNumber","")  :""); 
		// Either a phone or an SMS number is enough.
		return ((!phone.isEmpty())||(!sms.isEmpty()));
	}
}
