/*
 * Builds the home-screen widget. Each update fills a RemoteViews with the app title, a status icon
 * chosen from the WD service component's enabled state, and fixed action icons. It wires two taps:
 * one opens the main screen and one opens settings. After the view is pushed, an enabled service
 * is signalled with an in-package ACTION_WIDGET_ON broadcast, and onDisabled sends
 * ACTION_WIDGET_OFF. Both paths first check through appInstalledOrNot that the app's own package
 * is enabled.
 */
package ar.com.wd.wdservice;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {
	public static final String TAG = "WidgetProvider";
	public static final boolean DEBUGGABLE = false;

	/**
	 * Per-widget worker. Any exception is swallowed, so one failing widget does not stop onUpdate
	 * from drawing the rest.
	 */
	public void update(Context context, AppWidgetManager appWidgetManager,
				int appWidgetId){
		try {
			if(appInstalledOrNot(context, context.getPackageName())) {
				mySharedPreferences mySharedPreferences = WDApplication.getSharedPreferences();
				// Same rule as the tile: the stored flag defaults to enabled, and the service's
				// static field is used only when preferences are unavailable.
				boolean isServiceEnable = mySharedPreferences != null? mySharedPreferences.getBoolean("WDService.Enable", true) : WDService.isServiceEnable;

				// Construct the RemoteViews object
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);

				// Intent that opens the main screen
				Intent intentEvent = new Intent(context, MainActivity.class);
				intentEvent .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 678 here and request code 0 for the settings tap give the two click
				// targets distinct PendingIntent slots; FLAG_UPDATE_CURRENT refreshes an existing
				// one.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
						678, intentEvent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				views.setTextViewText(R.id.update, context.getResources().getString(R.string.app_name) +" "+ context.getString(R.string.companyName));
				views.setOnClickPendingIntent(R.id.update, resultPendingIntent);

				ComponentName componentName = new ComponentName(context.getApplicationContext(), WDService.class);
				// serviceDisabled is true when the WDService component is disabled in the package manager,
				// selecting the plain bad icon; otherwise the white variant.
				boolean serviceDisabled = context.getPackageManager().getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
				views.setImageViewResource(R.id.active, serviceDisabled ? R.drawable.ic_action_bad : R.drawable.ic_action_bad_white);


				views.setImageViewResource(R.id.flah_image, R.drawable.ic_action_flash_on);
				views.setImageViewResource(R.id.silenceSpeak_image, R.drawable.ic_action_mic);
				views.setImageViewResource(R.id.location_image, R.drawable.ic_action_location_found);
				views.setTextColor(R.id.sos, Color.BLACK);


				views.setOnClickPendingIntent(R.id.active, PendingIntent.getActivity(context, 0,
						new Intent(context, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				// The view is pushed before broadcasting, so the widget is already drawn when the
				// service is signalled.
				appWidgetManager.updateAppWidget(appWidgetId, views);
				if(isServiceEnable) {
					makeIntentAction(context, "ar.com.wd.wdservice.ACTION_WIDGET_ON", null);
					// sendAction limits the broadcast to this package, and no message is attached
					// here.
					sendAction(context, "ar.com.wd.wdservice.ACTION_WIDGET_ON", null);
				}
			}

		} catch (Exception e) {
		}
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
		try {

			for (int appWidgetId : appWidgetIds) {
				update(context, appWidgetManager, appWidgetId);
			}
		} catch (Exception e) {
		}finally {
			// Calling super in finally keeps the base behaviour even when the loop throws.
			super.onUpdate(context, appWidgetManager, appWidgetIds);
		}

	}

	@Override
	public void onDisabled(Context context) {
		// onDisabled runs when the last instance of this widget is removed, which is why the OFF
		// broadcast is sent here.
		if(appInstalledOrNot(context, context.getPackageName())) {
			makeIntentAction(context, "ar.com.wd.wdservice.ACTION_WIDGET_OFF", null);
			sendAction(context, "ar.com.wd.wdservice.ACTION_WIDGET_OFF", null);
		}
		super.onDisabled(context);
	}

	public Intent makeIntentAction(Context context, String action, String mensaje){
		Intent intentAction = new Intent(context, WDService.class);
		intentAction.setAction(action);
		if(mensaje != null) intentAction.putExtra(Intent.EXTRA_TEXT, mensaje);
		return intentAction ;
	}

	public void sendAction(Context context, String action, String mensaje){
		// mensaje may be null; in that case EXTRA_TEXT is still put, holding a null value.
		Intent intentAction = new Intent(action).setPackage(context.getPackageName());
		intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentAction.putExtra(Intent.EXTRA_TEXT, mensaje);
		context.sendBroadcast(intentAction);
	}

	public boolean appInstalledOrNot(Context context, String packageName) {
		boolean app_installed = false;
		try
		{
			PackageManager packageManager = context.getPackageManager();
			if(packageManager != null) {
				ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
				// The result is the package's enabled flag, so a disabled app counts as not
				// installed. NameNotFoundException or any other failure gives false.
				if(info != null) app_installed = info.enabled;
			}
		}
		catch (Exception e)
		{
			app_installed = false;
		}
		return app_installed ;
	}

}
