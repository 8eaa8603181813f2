/*
 * Shows an HTML page in a WebView, picking the page from the launching intent each time the screen
 * resumes. The page is an asset file named by the "url" extra, text passed with a VIEW action
 * (plain text is turned into HTML), or a help asset when neither is given. onStart finds the
 * WebView, then onResume runs init to rebuild currentText and hands it to showHtml. The options
 * menu switches to help, toggles device admin through utilUI and opens system settings screens,
 * sharing the help, itemHelp and text fields with the lifecycle methods.
 */
package ar.com.wd.wdservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class ViewActivity extends Activity {
	final public static String TAG="ViewActivity";
	/**
	 * Same value as Intent.ACTION_VIEW; init accepts either, ignoring case.
	 */
	final public static String ACTION_VIEW="android.intent.action.VIEW";
	final public boolean DEBUGGABLE = false;
	TextView mText=null;
	WebView webView=null;
	/**
	 * True while the help page is the one shown; it decides what refresh reloads and whether the
	 * help menu item is enabled.
	 */
	boolean help=false;
	/**
	 * HTML last picked by init or passed to showHtml; onResume shows it again.
	 */
	String currentText=null;
	String helpText=null;
	String viewText=null;
	String mainUrl=null;
	String mainlabel=null;
	/**
	 * Set only once onPrepareOptionsMenu has run, so it is null on the first resume before the
	 * menu exists.
	 */
	MenuItem itemHelp=null;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent= getIntent();
		// The locale is applied before setContentView so the layout and strings resolved
		// afterwards use it.
		setLocale(intent != null?intent.getStringExtra("Language"):null);
		setContentView(R.layout.activity_view);
		currentText = "";
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem mItem = menu.findItem(R.id.deviceadmin);
		if (mItem != null){
			// When utilUI reports no device admin support, the item is hidden; otherwise its title
			// reads "disable" if the app is already admin and "enable" if not, formatted with the
			// deviceadmin label.
			boolean noadmin=!utilUI.hasDeviceAdmin(this);
			mItem.setEnabled(!noadmin);
			mItem.setVisible(!noadmin);
			if (!noadmin) {
				mItem.setTitle(String.format(getString(utilUI.isDeviceAdmin(this)? R.string.action_disable: R.string.action_enable),getString(R.string.deviceadmin)));
			}
		}
		
		// The configPerm, idioma and politicas items are hidden on this screen.
		mItem = menu.findItem(R.id.configPerm);
		if (mItem != null){
			mItem.setEnabled(false);
			mItem.setVisible(false);
		}
		
		mItem = menu.findItem(R.id.idioma);
		if (mItem != null){
			mItem.setEnabled(false);
			mItem.setVisible(false);
		}

		mItem = menu.findItem(R.id.ayuda);
		if (mItem != null){
			// Kept so onResume can disable it; while help is shown the item stays disabled and
			// cannot be picked again.
			itemHelp=mItem;
			mItem.setEnabled(!help);
		}

		mItem = menu.findItem(R.id.politicas);
		if (mItem != null){
			mItem.setEnabled(false);
			mItem.setVisible(false);
		}
		return(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res=true;
		try {
			int id=item.getItemId();
			// Refresh reads the asset again instead of reusing cached text: the help file in help
			// mode, else the "url" file, else it broadcasts a "mydetails" request and shows
			// nothing new here.
			if (id == R.id.action_refresh) {
				if (help) {
					helpText = readHtmlFile(getString(R.string.ayudaFileName).toLowerCase());
					showHtml(currentText = helpText);
				}
				else {
					if (mainUrl != null) {
						viewText = readHtmlFile(mainUrl.toLowerCase());
						showHtml(currentText = viewText);
					} else {
						sendAction("ar.com.wd.wdservice.SEND","mydetails");
					}
				}
			} else if (id == R.id.action_settings) {
				Intent intent=new Intent(getApplicationContext(),SettingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivitySecure(intent);
			} else if (id == R.id.ayuda) {
				// Switches to help mode; the help asset is read only the first time and reused
				// after.
				help = true;
				itemHelp = item;
				itemHelp.setEnabled(false);
				getActionBar().setTitle(getString(R.string.ayuda));
				if (this.helpText==null) this.helpText = readHtmlFile(getString(R.string.ayudaFileName).toLowerCase());
				showHtml(this.helpText);
			}
			else if (id == R.id.accesibilidad) {
				   utilUI.gotoNotificationAccessSetting(this);
			}
			else if (id == R.id.deviceadmin) {
				// invalidateOptionsMenu below makes onPrepareOptionsMenu run again, which
				// recomputes the title from the new admin state.
				boolean isadmin=utilUI.isDeviceAdmin(this);
				String t=String.format(isadmin? getString(R.string.action_disable): getString(R.string.action_enable),getString(R.string.deviceadmin));
				if (!isadmin){
					utilUI.enableAdmin(this);
					item.setTitle(t);
				}
				else {
					utilUI.removeAdmin(this);
					item.setTitle(t);
				}
				invalidateOptionsMenu();
			}
			else if (id == R.id.configGeo) {
				Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivitySecure(intent);
			}
			else if (id == R.id.configTTS) {

				Intent intent=new Intent("com.android.settings.TTS_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivitySecure(intent);
			} else if (id == R.id.configVR) {
				// Opens a voice search settings screen by explicit class name; if startActivity
				// throws, for instance because no such activity exists, the system search settings
				// open instead.
				try {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setClassName("com.google.android.googlequicksearchbox",
							"com.google.android.voicesearch.VoiceSearchPreferences");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
				}catch(Exception e){
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setAction(Settings.ACTION_SEARCH_SETTINGS);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivitySecure(intent);
				}
			}
			else if (id == R.id.noticias) {
				utilUI.showNews(this);
			}
			else if (id == R.id.acercade) {
				utilUI.about(this);
			}
			else if (id == R.id.salir) {
				finish();
			} else {
				res=super.onOptionsItemSelected(item);
			}
		} catch (Exception e) {
			res=true;
		}
		return (res);
	}

	/**
	 * Reads the whole stream in 1024-byte chunks, then decodes it. With charset1 fixed at 1 the
	 * text is decoded as ISO-8859-1, one char per byte. An IOException partway through keeps the
	 * bytes read so far.
	 */
	public String readTextFile(InputStream inputStream) {
		final int charset1=1;
		String res = "";
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte buf[] = new byte[1024];
		int len;
		try {

			while ((len = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}
			outputStream.close();
			inputStream.close();

		} catch (IOException e) {
		}
		try {
			res = outputStream.toString(charset1 == 1 ? "ISO-8859-1" : "UTF-8");
		} catch (UnsupportedEncodingException e) {
			res = "";
		}

		return (res);
	}

	/**
	 * Null input is ignored and the previous page stays. Before onStart sets webView, the text is
	 * only recorded in currentText. File and content access are turned off each time a page is
	 * loaded.
	 */
	public void showHtml(String html) {
		if (html == null) {
			return;
		}
		currentText = html;
		if (this.webView != null) {
			this.webView.setVerticalScrollBarEnabled(true);
			this.webView.getSettings().setBuiltInZoomControls(true);
			this.webView.getSettings().setDisplayZoomControls(false);
			this.webView.getSettings().setAllowFileAccess(false);
			this.webView.getSettings().setAllowContentAccess(false);
			this.webView.getSettings().setDefaultTextEncodingName("ISO-8859-1");
			this.webView.clearCache(true);
			this.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			this.webView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * File names are relative paths inside the app's assets. A missing file or any read error
	 * gives "" rather than null, so callers show a blank page. The stream is closed here on both
	 * paths.
	 */
	public String readHtmlFile(String fileName) {
		String htmltext = "";
		InputStream is = null;
		try {
			is = getResources().getAssets().open(fileName);
			if (is != null) {
				htmltext = readTextFile(is);
			}
		} catch (Exception ex) {
			htmltext = "";
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return (htmltext);
	}

	public void showHtmFile(String fileName) {
		try {
			showHtml(readHtmlFile(fileName));

		} catch (Exception ex) {
		}
	}

	/**
	 * Content comes from EXTRA_TEXT, then the "texto" extra, then the intent's data string. A
	 * "url" extra wins over all of them. Any other action, or no text at all, falls back to help.
	 */
	public void init() {
		Intent intent = getIntent();
		String texto = null;
		boolean def = false;
		mainUrl = null;
		if ((intent != null) && (ACTION_VIEW.equalsIgnoreCase(intent.getAction())|| Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) ) {
			mainlabel = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			texto = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (texto == null) {
				texto = intent.getStringExtra("texto");
			}
			if (texto == null) {
				texto = intent.getDataString();
			}
			mainUrl = intent.getStringExtra("url");
			if (mainUrl != null ) {
				viewText = readHtmlFile(mainUrl.toLowerCase());
				currentText = viewText;
			} else {
				// Null or empty text means the help page is used.
				if (texto == null || (texto != null && texto.isEmpty())) {
					def = true;
				}
				if (!def) {
					// The check is case-sensitive and needs "<html>" at the very start; such text
					// is used as it is.
					if (!texto.startsWith("<html>")) {
						// Plain text: wrap it as HTML, turning the markup characters into tags
						viewText = texto;
						viewText = viewText.replace("\r", "");
						// Order matters: for example, "\n\t<key=>val" becomes
						// "<br><strong>key=</strong>val", because "=>" closes the strong tag
						// opened by the tab rule. Likewise, "\n[Sec]\n" becomes
						// "<strong><h3>Sec</h3></strong>" before the newline rules run.
						viewText = viewText.replace("{", "<em><strong>");
						viewText = viewText.replace("}", "</strong></em>");
						viewText = viewText.replace("\n\t<", "<br><strong>");
						viewText = viewText.replace("=>", "=</strong>");
						viewText = viewText.replace("\n[", "<strong><h3>");
						viewText = viewText.replace("]\n", "</h3></strong>");
						// Replacement does not overlap, so three newlines become two, and each of
						// those then becomes "<br>\n".
						viewText = viewText.replace("\n\n", "\n");
						viewText = viewText.replace("\n", "<br>\n");
						viewText = "<html><head>" +
								"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">" +
								"<body>" + viewText + "</body></html>";
					} else {
						viewText = texto;
					}
					currentText = viewText;
				}
			}
		} else {
			def = true;
		}
		// the help chosen in the menu gives way to the text of the intent again
		help = def;
		// The help label replaces any subject given in the intent.
		if (def) {
			String fileName = getString(R.string.ayudaFileName);
			helpText = readHtmlFile(fileName.toLowerCase());
			currentText = helpText;
			mainlabel = getString(R.string.ayuda);
			help = true;
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Without setIntent, getIntent in the next onResume would still return the old intent, and
		// init would show the old content.
		setIntent(intent);
		super.onNewIntent(intent);
	}


	@Override
	public void onStart() {
		super.onStart();
		// Looked up here rather than in onCreate; showHtml calls before this only record the text.
		webView = findViewById(R.id.textoNota);
	}

		@Override
	public void onResume() {
		super.onResume();
		// init runs on every resume, so coming back from a settings screen rebuilds the page from
		// the intent, and help chosen from the menu is dropped unless the intent yields no
		// content.
		init();
		invalidateOptionsMenu();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if (help) {
			if (itemHelp != null) {
				if (helpText == null) helpText = readHtmlFile(getString(R.string.ayudaFileName).toLowerCase());
				if (helpText != null) currentText = helpText;
				itemHelp.setEnabled(false);
			}
		}
		// An empty or null label leaves the action bar title as it was.
		if (mainlabel != null && !mainlabel.isEmpty()) getActionBar().setTitle(mainlabel);
		if (currentText != null) showHtml(currentText);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause(){
		invalidateOptionsMenu();
		super.onPause();
	}

	@Override
	public void onStop(){
		invalidateOptionsMenu();
		super.onStop();
	}

	@Override
	public void onDestroy(){
		// The WebView is removed from its parent before destroy, and errors during teardown are
		// ignored.
		super.onDestroy();
		utilUI.cancelDialog(this);
		if (webView != null) {
			try {
				ViewParent parent = webView.getParent();
				if (parent != null && parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(webView);
				}
				webView.removeAllViews();
				webView.destroy();
			}
			catch (Exception ignored) {
			}
		}
		webView = null;
		currentText = null;
		helpText = null;
		viewText = null;
	}

	/**
	 * setPackage limits the broadcast to receivers in this app; nothing is sent once the activity
	 * is finishing.
	 */
	public void sendAction(final String action, final String msg2Action) {
		if (this.isFinishing()) return;
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intent.EXTRA_TEXT, msg2Action);
		sendBroadcast(intent);
	}


	/**
	 * "default" and "system" both map to the device language. The code is split at the first "_":
	 * "es_AR" gives new Locale("es","AR"), while "en" gives new Locale("en"). Null or empty input
	 * leaves the configuration unchanged.
	 */
	public void setLocale(String lang) {
		if (lang != null && lang.equalsIgnoreCase("default")) {
			lang = Locale.getDefault().getLanguage();
		  	} else
			if (lang!= null && lang.equalsIgnoreCase("system")){
		   			lang = Locale.getDefault().getLanguage();

		}
		if (lang == null || lang.isEmpty()) return;
		try {
			Locale myLocale = Locale.getDefault();
			String[] fields = lang.split("_",2);
            String country = (fields.length>0)?fields[0]:null;
            String variant = (fields.length>1)?fields[1]:null;
			if (country != null) {
			    if (variant != null) {
                    myLocale = new Locale(country, variant);
                } else {
                    myLocale = new Locale(country);
                }
				// The configuration is updated only when the language differs from the default.
				// For example, "es_AR" on a device whose default language is "es" changes nothing,
				// even though the region differs.
				if (myLocale == null || !myLocale.getLanguage().equals(Locale.getDefault().getLanguage())){
					Resources res = getBaseContext().getResources();
					Configuration conf = res.getConfiguration();
					conf.setLocale(myLocale);
					res.updateConfiguration(conf, null);
				  		}
			}
	    	}catch (Exception e){
		  	}
		}

	public void startActivitySecure(Intent intent){
		// Any failure to start, such as no activity handling the intent, is ignored.
		try {startActivity(intent);} catch (Exception ignored) {
		  	}
		}

	@Override
	protected void attachBaseContext(Context base) {
		// Uses the context returned by WDApplication.attachContext when it is non-null, else the
		// original base.
		Context attached=WDApplication.attachContext(base);
		super.attachBaseContext(attached!=null?attached:base);
	  }
	}
