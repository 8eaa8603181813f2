package ar.com.wd.wdservice;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin of the app (policies in res/xml/device_admin.xml), turned on and off from
 * utilUI.
 */
public class WDDeviceAdminReceiver extends DeviceAdminReceiver {
}
