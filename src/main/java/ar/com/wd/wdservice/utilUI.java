/*
 * Static helpers for the rest of the service: device-admin checks and the enable and remove flows,
 * a combined service-and-notification status, the About, news and welcome dialogs, icon scaling to
 * the launcher size, and opening the notification-access settings screen. Most dialogs go through
 * the eight-argument showAlert, which builds a scrollable HTML message view. Both showAlert
 * versions that build a dialog store it in cuurentDlg after showing it, so cancelDialog can close
 * it, and their dismiss listeners clear it again. isDeviceAdmin and hasDeviceAdmin return false
 * while WDService.devAdminEnabled is off. Most failures are swallowed and reported as false or as
 * the unchanged input.
 */
package ar.com.wd.wdservice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.ScrollView;
import android.widget.TextView;

public class utilUI {
    public static final String TAG = "utilUI";
    public static final boolean DEBUGGABLE = false;

    // Valores por defecto
    public static int ICON_SIZE = -1;
    public static int REQUEST_ENABLE;
    /**
     * Holds the last dialog shown by either showAlert that builds its own dialog. A newer dialog
     * replaces the reference, and the dismiss listeners set it back to null.
     */
    public static AlertDialog cuurentDlg = null;

    public utilUI() {
    }

    /* --------------- Manejo de Seguridad --------------- */
    static public boolean isDeviceAdmin(Context context) {
        // Reports whether the admin receiver is active in DevicePolicyManager. A missing service
        // or any exception gives false, and nothing is checked while WDService.devAdminEnabled is
        // off.
        boolean devAdmin = false;
        try {
            if (WDService.devAdminEnabled) {
                DevicePolicyManager dpM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName wdAdmin = new ComponentName(context.getPackageName(), WDDeviceAdminReceiver.class.getName());
                devAdmin = (dpM != null) ? dpM.isAdminActive(wdAdmin) : false;
            }
        } catch (Exception ex) {
            devAdmin = false;
        }
        return devAdmin;
    }

    /**
     * Unlike isDeviceAdmin, this does not ask whether the admin is active. It only asks, through
     * hasPermission, whether the receiver is declared with the BIND_DEVICE_ADMIN permission.
     */
    static public boolean hasDeviceAdmin(Context context) {
        boolean result = false;
        try {
            if (WDService.devAdminEnabled) {
                ComponentName wdAdmin = new ComponentName(context.getPackageName(), WDDeviceAdminReceiver.class.getName());
                result = hasPermission(context, wdAdmin, Manifest.permission.BIND_DEVICE_ADMIN);
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Looks up the receiver's declared permission and compares it ignoring case. A null component,
     * an unknown receiver (getReceiverInfo throws) or a receiver with no permission all give
     * false.
     */
    static public boolean hasPermission(Context context, ComponentName compName, String strPermission) {
        boolean result = false;
        if (compName != null) {
            try {
                PackageManager pm = context.getPackageManager();
                ActivityInfo info = pm.getReceiverInfo(compName, 0);
                if (info != null && info.permission != null && info.permission.equalsIgnoreCase(strPermission)) {
                    result = true;
                }
            } catch (Exception ex1) {
            }
        }
        return result;
    }

    /**
     * Asks first with a warning dialog and opens the system add-device-admin screen only on the
     * positive button. Does nothing if the admin is already active. Cancel is passed in the
     * neutral slot, so its click reaches the default branch and only dismisses.
     */
    @SuppressLint("NewApi")
    static public void enableAdmin(final Context context) {
        if (!isDeviceAdmin(context)) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            try {
                                ComponentName wdAdmin = new ComponentName(context.getPackageName(), WDDeviceAdminReceiver.class.getName());

                                // The system screen receives the admin component and an
                                // explanation text. The intent carries no FLAG_ACTIVITY_NEW_TASK,
                                // so the context is expected to be an Activity, and a failed start
                                // is ignored.
                                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, wdAdmin);
                                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.device_admin_description));
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                context.startActivity(intent);
                            } catch (Exception ex) {
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

            String msg = context.getString(R.string.adminWarning);
            String title = context.getString(R.string.warnText);
            String dlgOk = context.getString(R.string.buttonAccept);
            String dlgCancel = context.getString(R.string.buttonCancel);

            showAlert(context, title, msg, dlgOk, null, dlgCancel, dialogClickListener);

        }
    }

    @SuppressLint("NewApi")
    static public void removeAdmin(Context context) {
        try {
            if (isDeviceAdmin(context)) {
                final String msg;
                DevicePolicyManager dpM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName wdAdmin = new ComponentName(context.getPackageName(), WDDeviceAdminReceiver.class.getName());
                // The admin is deactivated before any text is built, so the dialog only confirms
                // the change. The dialog has a single OK button and no listener.
                dpM.removeActiveAdmin(wdAdmin);
                String msgBase = context.getString(R.string.deviceadmin);
                String msgOff = context.getString(R.string.off_male);
                // Joins the two resource texts with a space: for example "A" and "B" give "A B".
                msg = String.format("%s %s", msgBase, msgOff);

                // Mostar Mensaje
                String title = context.getString(R.string.warnText);
                String dlgOk = context.getString(R.string.buttonAccept);

                showAlert(context, title, msg, dlgOk, null, null, null);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * True only when the service is enabled and notifications are enabled too. The notification
     * check is skipped when the first result is false.
     */
    static public boolean isServiceEnable(Context context) {
        boolean svEnable = WDService.isServiceEnable(context);
        if (svEnable) {
            svEnable = WDService.isNotificationsEnabled(context);
        }
        return svEnable;
    }

    // Show App info
    static public void about(Context context) {
        // Stays empty if the package info lookup fails, and the version text is then formatted
        // with the empty value.
        String version = "";
        String txtAcercaDe;

        // Version
        try {
            boolean isFull = WDService.isFullVersion(context);
            // For example, versionName 2.3 on a full install gives "2.3_full", and any other
            // install gives "2.3".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
                    + (isFull ? "_full" : "");
        } catch (Exception ex) {
        }
        txtAcercaDe = String.format(context.getResources().getString(R.string.version_txt), version);
        // The about text comes first and the formatted version line is appended after it.
        txtAcercaDe = context.getResources().getString(R.string.acercade_txt) + txtAcercaDe;

        showAlert(context, null, context.getResources().getString(R.string.app_name), txtAcercaDe);
    }

    /**
     * Plain dialog that uses the system message area (no HTML, no scroll view) and has a single Ok
     * button. The launcher icon is used when icon is null.
     */
    static public void showAlert(Context context, Drawable icon, String title, String message) {
        AlertDialog alert;
        alert = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cuurentDlg = null;
                    }
                })
                .create();

        if (icon != null) {
            alert.setIcon(icon);
        } else {
            alert.setIcon(R.drawable.ic_launcher);
        }
        alert.show();
        // Stored after show so cancelDialog can close it; the dismiss listener above clears it.
        cuurentDlg = alert;
    }

    static public boolean showNews(Context context) {
        String noticiasStr;
        boolean result = false;
        try {
            // Gives the same version suffix as about, written the other way round: lite installs
            // get no suffix and full installs get "_full".
            boolean isLite = !WDService.isFullVersion(context);
            noticiasStr = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
                    + (isLite ? "" : "_full");

            noticiasStr = context.getString(R.string.noticias) + " " + noticiasStr;
            String strModello = context.getString(R.string.noticias_msg) + "\n\n" + context.getString(R.string.obsv_msg);

            // Lite installs get two more paragraphs, the policies and full-version texts, after
            // the news and observation texts.
            if (isLite) {
                strModello += "\n\n" + context.getString(R.string.policies_msg);
                strModello += "\n\n" + context.getString(R.string.fullversion_msg);
            }
            String buttonChk = "Ok";
            result = showAlert(context, noticiasStr, strModello, buttonChk, null, null, null);
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    static public boolean showWelcome(Context context) {
        String title;
        String message;
        String buttonChk;
        boolean result = false;

        try {
            title = context.getString(R.string.app_name);
            // The title is the app name, and the body is the configuration text and the welcome
            // text separated by a blank line.
            message = String.format("%s\n\n%s",
                    context.getString(R.string.Configuracion),
                    context.getString(R.string.welcome_msg));
            buttonChk = "Ok";

            result = showAlert(context, title, message, buttonChk, null, null, null);
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    static public boolean showAlert(Context context, String title, String msg,
                                    String positive, String negative, String neutral,
                                    DialogInterface.OnClickListener okClick) {
        // Delegates with no icon, so the launcher icon is shown.
        return utilUI.showAlert(context, null, title, msg, positive, negative, neutral, okClick);
    }

    static public boolean showAlert(Context context, Drawable icon, String title, String msg,
                                    String positive, String negative, String neutral,
                                    DialogInterface.OnClickListener okClick) {
        boolean result = false;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            builder.setCancelable(true);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cuurentDlg = null;
                }
            });
            // Botones del Alert
            if (okClick == null) {
                // One listener serves every button, and when none is given each button only
                // dismisses. A button is added only for a non-null label, so passing three null
                // labels gives a dialog with no buttons.
                okClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
            }
            if (positive != null) builder.setPositiveButton(positive, okClick);
            if (negative != null) builder.setNegativeButton(negative, okClick);
            if (neutral != null) builder.setNeutralButton(neutral, okClick);

            //Creo el objeto para adecuar el tama;o
            ScrollView v = new ScrollView(context);
            TextView view = new TextView(context);
            // Newlines become <br> before HTML parsing, so callers may embed tags and links, which
            // the link movement method makes tappable. A null msg throws here, and no dialog is
            // shown.
            view.setText(Html.fromHtml(msg.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.BLACK);
            view.setTextSize(18);
            view.setTypeface(null, Typeface.ITALIC);
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setLinksClickable(true);
            // Padding is 8 dp on the sides and 16 dp at top and bottom: at density 2.0 that is 16
            // px and 32 px. A reported density of 0 falls back to 160.
            float pixDensity = context.getResources().getDisplayMetrics().density;
            if (pixDensity == 0) pixDensity = 160;
            int pixels = (int) (8 * pixDensity);
            view.setPadding(pixels, pixels * 2, pixels, pixels * 2);
            view.setScrollContainer(true);
            v.addView(view);

            //Seteo el del ScroolView al mensaje
            builder.setView(v);

            //Creo el mensaje
            AlertDialog alert = builder.create();
            // Each horizontal ellipsis character in the title becomes a space, and a null title is
            // passed on unchanged.
            if (title != null) {
                //Por si tenemos un caracter raro en ellTitulo
                title = title.replace('\u2026', ' ');
            }
            alert.setTitle(title);
            if (icon != null) {
                alert.setIcon(icon);
            } else {
                alert.setIcon(R.drawable.ic_launcher);
            }
            // Muestro el mensaje
            alert.setCanceledOnTouchOutside(false);
            // Cancelable stays true, so Back closes the dialog, but a tap outside it does not.
            alert.show();
            cuurentDlg = alert;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * Dismisses the tracked dialog, if there is one; the context argument is not used. If dismiss
     * throws, the error is ignored and the reference is kept.
     */
    static public void cancelDialog(Context context) {
        if (cuurentDlg != null) {
            try {
                cuurentDlg.dismiss();
                cuurentDlg = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Resizes to the launcher's large icon size, which ActivityManager reports on the first call
     * and ICON_SIZE caches. For example, a size of 192 gives a 192 by 192 drawable, and a size of
     * 0 returns the input untouched.
     */
    static public Drawable adjustDrawable(Context context, Drawable wdDrawable, String appName) {
        Drawable img = wdDrawable;
        if (utilUI.ICON_SIZE < 0) {
            ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            utilUI.ICON_SIZE = (mgr != null) ? mgr.getLauncherLargeIconSize() : 0;
        }

        if (utilUI.ICON_SIZE > 0) {
            img = adjustDrawable(context, wdDrawable, utilUI.ICON_SIZE, utilUI.ICON_SIZE);
        }
        return img;
    }

    /**
     * Returns null for a null icon or a negative width. It returns the input itself when its
     * intrinsic size already matches or when anything fails. Otherwise it returns a new
     * BitmapDrawable of exactly width by height.
     */
    static public Drawable adjustDrawable(Context context, Drawable wdIcon, int width, int height) {
        Drawable retDrwb = null;
        if (wdIcon != null && width >= 0 && width >= 0) {
            Bitmap bitmap = null;

            try {
                int intrinWidth = wdIcon.getIntrinsicWidth();
                int intrinHeight = wdIcon.getIntrinsicHeight();

                boolean changeDrawable = (wdIcon != null && ((intrinWidth != width) || (intrinHeight != height)));

                if (changeDrawable) {
                    // The drawable size differs from the requested one, resize it.
                    Drawable mutIcon = wdIcon.mutate();
                    if (mutIcon == null) return wdIcon;

                    // A bitmap drawable is drawn onto a mutable ARGB_8888 copy of its own bitmap.
                    // Any other drawable, adaptive icons included, is drawn onto a blank bitmap of
                    // its intrinsic size. A drawable without an intrinsic size makes createBitmap
                    // throw, and the catch then returns the input.
                    if (mutIcon instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) mutIcon).getBitmap();
                        if (bitmap != null) {
                            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }
                    } else if (mutIcon instanceof AdaptiveIconDrawable) {
                        bitmap = Bitmap.createBitmap(mutIcon.getIntrinsicWidth(), mutIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    } else {
                        bitmap = Bitmap.createBitmap(mutIcon.getIntrinsicWidth(), mutIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    }

                    if (bitmap == null) return wdIcon;
                    if (!bitmap.isMutable()) {
                        // Copy the bitmap as mutable
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }

                    Canvas canvas = new Canvas(bitmap);
                    // The drawable is stretched over the whole bitmap before scaling.
                    mutIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    mutIcon.draw(canvas);

                    // Scaling runs without filtering, so pixels are picked rather than blended.
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
                    retDrwb = new BitmapDrawable(context.getResources(), scaled);
                }
            } catch (Exception ex) {
                return wdIcon;
            }
            try {
                // Frees the intermediate bitmap after scaling. When no resize was needed, bitmap
                // is still null and nothing happens.
                if (bitmap != null && bitmap.isMutable() && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (Exception ex) {
            }
            return (retDrwb != null) ? retDrwb : wdIcon;
        }
        return retDrwb;
    }

    // Notification Access Setting
    @SuppressLint("NewApi")
    static public boolean gotoNotificationAccessSetting(Context context) {
        // First tries the action from WDService.getConfigAction. Only if starting it throws does
        // it open the Settings app's notification-access activity by explicit component, with a
        // fragment extra. Returns true once a start call does not throw, and NEW_TASK lets a
        // non-Activity context launch either one.
        boolean worked = false;
        try {
            Intent intent = new Intent(WDService.getConfigAction());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
            worked = true;
        } catch (Exception e) {
        }
        if (!worked) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                String strComp = "Settings$NotificationAccessSettingsActivity";
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings." + strComp));
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                context.startActivity(intent);
                worked = true;
            } catch (Exception e) {
            }
        }

        return worked;
    }
}
