/*
 * Robolectric tests that feed StatusBarNotifications to the running service the way the system
 * does and check what it says or stores. setUp installs labelled packages, turns on speaking for
 * WhatsApp (detailed) and Gmail (short), starts the service through Host and reports the speech
 * engine ready, so each test begins with a live service and working speech. The tests build
 * notifications with the chat, plain and mail helpers, wrap them with sbn, and pass them to post
 * or saidAfter. Those two return only the utterances added since the call began. tearDown destroys
 * the service and empties the static NotificationObject store, which would otherwise carry entries
 * into the next test.
 */
package ar.com.wd.wdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;
import java.util.Set;


/**
 * Notifications posted to the running service as the system posts them, and what it says.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Package names that notifications are posted as. GAME has no enable preference in setUp, so
     * it stays silent unless a test turns on its box.
     */
    static final String WHATSAPP = "com.whatsapp";
    static final String GMAIL = "com.google.android.gm";
    static final String GAME = "com.example.game";
    static final String SMS = "com.example.sms";

    /**
     * Holds the service controller and runs the loopers. JUnit makes a new test instance for each
     * test method, so every test gets a fresh Host.
     */
    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    WDService service;

    @Before
    public void setUp() {
        // Each installed label becomes the first spoken line, for example "WhatsApp" in
        // "WhatsApp\nAnn\nhello".
        install(WHATSAPP, "WhatsApp");
        install(GMAIL, "Gmail");
        install(GAME, "Game");
        // The WhatsApp Detail flag gives three-line utterances (app, sender, text). The Gmail
        // Short flag gives only app and sender, as the first test asserts.
        WDApplication.getSharedPreferences().edit().putBoolean("SpeakNotification.Enable", true)
                .putBoolean("Notificaciones.whatsapp.Enable", true).putBoolean("Notificaciones.whatsapp.Detail", true)
                .putBoolean("Notificaciones.gmail.Enable", true).putBoolean("Notificaciones.gmail.Short", true).apply();
        // The restart intent goes through WDApplication.startServiceCommand. Host then creates the
        // service from it and returns the instance.
        service = host.deliverStartsOf(new Intent(WDService.ACTION_RESTART));
        // Reports a successful onInit to the shadow TextToSpeech, so speech queued until then runs
        // and later speech is recorded straight away.
        host.speechEngineReady();
    }

    @After
    public void tearDown() {
        // Destroys the service only when it is still running, then drops the controller.
        host.stop();
        // Static state is shared by every test in the run, so it is cleared here.
        NotificationObject.notificationStore.clear();
    }

    void install(String pack, String label) {
        // Builds a minimal package with a non-localized label. The shadow package manager returns
        // that label as the app's name.
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Picks the editor method by the value's runtime type. Anything that is not a Boolean, Integer
     * or Set is cast to String, so another type would throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    void setPref(String key, Object value) {
        SharedPreferences.Editor editor = WDApplication.getSharedPreferences().edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Set) editor.putStringSet(key, (Set<String>) value);
        else editor.putString(key, (String) value);
        editor.apply();
        // Idles after apply, so any work queued by the change runs before the next post.
        host.idle();
    }

    PendingIntent action(String name) {
        // The request code is the action name's hash, so each name gets its own PendingIntent. The
        // package-scoped intent is recorded by the shadow application, where lastBroadcast finds
        // it. FLAG_MUTABLE lets the sender fill in remote-input results when it fires the intent.
        return PendingIntent.getBroadcast(app, name.hashCode(), new Intent(name).setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE);
    }

    /**
     * A chat message as a messaging app posts it: MessagingStyle, a reply action with a remote
     * input and a mark-as-read action.
     */
    Notification chat(String who, String text, long when, String group) {
        // "Me" is the conversation's own user. setGroupConversation is true only when a group
        // title is given, and the content title is then the group rather than the sender.
        Notification.MessagingStyle style = new Notification.MessagingStyle(new Person.Builder().setName("Me").build());
        style.setConversationTitle(group).setGroupConversation(group != null);
        style.addMessage(text, when, new Person.Builder().setName(who).build());
        // The key "reply_text" is where the reply test reads back the sent text.
        RemoteInput input = new RemoteInput.Builder("reply_text").setLabel("Reply").build();
        return new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(group != null ? group : who).setContentText(text).setWhen(when)
                .setCategory(Notification.CATEGORY_MESSAGE).setStyle(style)
                .addAction(new Notification.Action.Builder(null, "Reply", action("test.REPLY")).addRemoteInput(input).build())
                .addAction(new Notification.Action.Builder(null, "Mark as read", action("test.READ")).build()).build();
    }

    /**
     * No style and no actions. A null category is passed through unchanged.
     */
    Notification plain(String title, String text, long when, String category) {
        return new Notification.Builder(app, "plain").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title).setContentText(text).setWhen(when).setCategory(category).build();
    }

    Notification mail(String who, String subject) {
        // Has a fixed time of 1000 and a single Archive action, which the named-action test fires
        // by its title.
        return new Notification.Builder(app, "mail").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(who).setContentText(subject).setWhen(1000)
                .addAction(new Notification.Action.Builder(null, "Archive", action("test.ARCHIVE")).build()).build();
    }

    StatusBarNotification sbn(String pack, String tag, Notification n) {
        // Every notification gets id 1 and uid 10001, and its post time is the notification's
        // when. Two posts with the same package and tag therefore have the same key and count as
        // an update of one notification.
        return new StatusBarNotification(pack, pack, 1, tag, 10001, 0, n, Process.myUserHandle(), null, n.when);
    }

    /**
     * Posts as the system does and returns what was said after, one line each utterance.
     */
    String post(StatusBarNotification sbn) {
        // Calls the listener callback directly, as the system would.
        return saidAfter(() -> service.onNotificationPosted(sbn));
    }

    String saidAfter(Runnable run) {
        // Counts the utterances so far, runs the action, idles every thread, and joins only the
        // new entries. If three were recorded and a post adds "WhatsApp", "Ann" and "hello",
        // subList(3, 6) gives "WhatsApp\nAnn\nhello". With nothing new the result is "".
        int before = host.spoken().size();
        run.run();
        host.idle();
        return String.join("\n", host.spoken().subList(before, host.spoken().size()));
    }

    Intent lastBroadcast(String action) {
        // Scans every broadcast sent so far and keeps the last one with the given action. It is
        // null when none was fired.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) last = intent;
        }
        return last;
    }

    @Test
    public void enabledAppsAreSpokenShortOrDetailedDisabledAppOrPauseIsNot() {
        // Detail gives app, sender and text, and Short gives app and sender. GAME has no enabled
        // box, so it says nothing.
        assertEquals("WhatsApp\nAnn\nhello", post(sbn(WHATSAPP, "ann", chat("Ann", "hello", 1000, null))));
        assertEquals("Gmail\nCarol", post(sbn(GMAIL, "carol", mail("Carol", "Lunch at noon"))));
        assertEquals("", post(sbn(GAME, "g", mail("Game", "Your energy is full"))));

        // While paused nothing is said. The store still holds three entries after these four
        // posts.
        setPref("Paused.Enable", true);
        assertEquals("", post(sbn(WHATSAPP, "bob", chat("Bob", "are you there", 2000, null))));
        // Counts the one notification held back by the pause.
        assertEquals("1 notification not read aloud", service.getPendingNotificationsMsg());
        assertEquals(3, service.notifications.size());
    }

    @Test
    public void updateSpeaksOnlyTheChangeAndARepeatNothing() {
        // Every post uses tag "ann", so each one after the first is an update. The new text is
        // read, an identical repost says nothing, and one entry remains.
        post(sbn(WHATSAPP, "ann", chat("Ann", "hello", 1000, null)));
        assertEquals("WhatsApp\nAnn\nhow are you", post(sbn(WHATSAPP, "ann", chat("Ann", "how are you", 2000, null))));
        assertEquals("", post(sbn(WHATSAPP, "ann", chat("Ann", "how are you", 2000, null))));
        assertEquals(1, service.notifications.size());
    }

    @Test
    public void groupMessageIsSpokenOnlyWithTheGroupsOption() {
        // A group conversation stays silent until the groups option is on. After that the sender
        // is read as "sender @ group".
        assertEquals("", post(sbn(WHATSAPP, "team", chat("Bob", "meeting at 5", 1000, "Team"))));
        setPref("whatsapp.groups.Enable", true);
        assertEquals("WhatsApp\nBob @ Team\nmoved to 6", post(sbn(WHATSAPP, "team", chat("Bob", "moved to 6", 2000, "Team"))));
        // The reply target's short sender is the group title, not the person who wrote.
        assertEquals("Team", service.lastNotiReply.getSenderShort());
    }

    @Test
    public void storedMessagesAreListedReadAgainAndDeleted() {
        post(sbn(WHATSAPP, "ann", chat("Ann", "hello", 1000, null)));
        post(sbn(GMAIL, "carol", mail("Carol", "Lunch at noon")));
        // Lists one "app sender" line per stored entry in posting order. Only the WhatsApp chat
        // counts as a chat entry.
        assertEquals("WhatsApp Ann\nGmail Carol", service.getStoredMessageEntry());
        assertEquals(1, service.getNotificationsChatLen());
        assertEquals("WhatsApp Ann", service.getStoredChatEntry("whatsapp"));

        // Rereads a stored entry. The mail is read with its subject here, although it was first
        // announced without one.
        assertEquals("WhatsApp\nAnn\nhello", saidAfter(() -> service.sayStoredMessage("ann", 2)));
        assertEquals("Gmail\nCarol\nLunch at noon", saidAfter(() -> service.sayStoredMessage(null, 0)));

        // A name that matches nothing returns false. "todas" clears every entry, after which the
        // listing is null rather than "".
        assertTrue(service.removeMessage("ann"));
        assertFalse(service.removeMessage("zoe"));
        assertEquals("Gmail Carol", service.getStoredMessageEntry());
        assertTrue(service.removeMessage("todas"));
        assertNull(service.getStoredMessageEntry());
    }

    @Test
    public void replyMarkAsReadAndNamedActionsAreFired() {
        post(sbn(WHATSAPP, "ann", chat("Ann", "hello", 1000, null)));
        post(sbn(GMAIL, "carol", mail("Carol", "Lunch at noon")));
        // The entry found for "ann" is the same object the service keeps as its reply target,
        // because the chat was the last post with a reply action.
        NotificationObject ann = service.getNotificationFor("ann", null);
        assertSame(ann, service.lastNotiReply);

        // The reply fires the chat's Reply intent with the text filled in under the remote-input
        // key.
        assertTrue(service.sendReplay(ann, "on my way"));
        Bundle results = RemoteInput.getResultsFromIntent(lastBroadcast("test.REPLY"));
        assertEquals("on my way", results.getCharSequence("reply_text").toString());

        assertTrue(service.markAsRead(ann));
        assertTrue(lastBroadcast("test.READ") != null);

        // the last notification is the mail: its action by its spoken name
        assertTrue(service.findNotificationAction("archive", null) != null);
        // The lowercase spoken name "archive" finds and fires the action titled "Archive". No
        // action called "delete" exists, so that call returns false.
        assertTrue(service.doNotificationAction("archive", null));
        assertTrue(lastBroadcast("test.ARCHIVE") != null);
        assertFalse(service.doNotificationAction("delete", null));
    }

    @Test
    public void removedNotificationLeavesTheStore() {
        StatusBarNotification ann = sbn(WHATSAPP, "ann", chat("Ann", "hello", 1000, null));
        post(ann);
        post(sbn(GMAIL, "carol", mail("Carol", "Lunch at noon")));
        // Removing through the listener callback takes the entry out of both the listing and the
        // name lookup.
        service.onNotificationRemoved(ann);
        assertEquals("Gmail Carol", service.getStoredMessageEntry());
        assertNull(service.getNotificationFor("ann", null));
    }

    @Test
    public void labelKeyComesFromTheConfigurationElseTheAppLabelAndEmptyPeopleIsRead() {
        setPref("Notificaciones.game.Enable", true);
        Notification n = mail("Game", "Your energy is full");
        // An empty EXTRA_PEOPLE array does not stop the notification from being read. GAME has no
        // Detail flag, so only the label is said.
        n.extras.putStringArray(Notification.EXTRA_PEOPLE, new String[0]);
        assertEquals("Game", post(sbn(GAME, "g", n)));

        // The "<package>_configuration" file maps "PK_" plus a package to a box key, here
        // "juegos". From then on that key's enable flag decides, so the game stays silent until
        // "Notificaciones.juegos.Enable" is set. commit writes at once, before the post.
        app.getSharedPreferences(app.getPackageName() + "_configuration", 0).edit().putString("PK_" + GAME, "juegos").commit();
        assertEquals("", post(sbn(GAME, "g2", mail("Game", "New level"))));
        setPref("Notificaciones.juegos.Enable", true);
        assertEquals("Game", post(sbn(GAME, "g3", mail("Game", "New level"))));
    }

    @Test
    public void shownBeforeTheListenerIsStoredNotSpokenAndItsRepeatIsADuplicate() {
        StatusBarNotification ann = sbn(WHATSAPP, "ann", chat("Ann", "hello", 1000, null));
        // Makes the notification visible as already active when the listener connects. It is
        // stored but not read, and posting the same one afterwards is treated as a repeat.
        shadowOf(service).addActiveNotification(ann);
        assertEquals("", saidAfter(service::onListenerConnected));
        assertEquals("WhatsApp Ann", service.getStoredMessageEntry());
        assertEquals("", post(ann));
    }

    @Test
    public void carConversationIsRepliedAndMarkedReadThroughItsOwnIntents() {
        // The car extension's unread conversation has its own reply and read PendingIntents and
        // the remote-input key "car_text". The reply and mark-as-read below fire those intents.
        RemoteInput input = new RemoteInput.Builder("car_text").setLabel("Reply").build();
        Notification.CarExtender.UnreadConversation conversation = new Notification.CarExtender.Builder("Ann")
                .addMessage("hello").setReplyAction(action("test.CAR_REPLY"), input).setReadPendingIntent(action("test.CAR_READ")).build();
        post(sbn(WHATSAPP, "ann", new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle("Ann").setContentText("hello").setWhen(1000).setCategory(Notification.CATEGORY_MESSAGE)
                .extend(new Notification.CarExtender().setUnreadConversation(conversation)).build()));

        assertTrue(service.sendReplay(service.lastNotiReply, "on my way"));
        assertEquals("on my way", RemoteInput.getResultsFromIntent(lastBroadcast("test.CAR_REPLY")).getCharSequence("car_text").toString());
        assertTrue(service.markAsRead(service.lastNotiReply));
        assertTrue(lastBroadcast("test.CAR_READ") != null);
    }

    @Test
    public void spokenTextNotificationReadsAgainWhenTappedAndIsNotTakenAsNews() {
        // Turns on the box for the app's own notifications, keyed by its label.
        setPref("Notificaciones.wd service.Enable", true);
        service.sendNotificationSpeak("Location", "Main street 1", null, 0);
        Notification own = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // When the service's own spoken-text notification is posted back to it, it is not read as
        // news.
        assertEquals("", post(sbn(app.getPackageName(), null, own)));
        assertEquals("Main street 1", saidAfter(() -> {
            try {
                // Tapping fires the content intent. deliverStarts then passes the resulting start
                // command to the service, which reads the text again.
                own.contentIntent.send();
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
            host.idle();
            host.deliverStarts();
        }));
    }

    @Test
    public void eachAnnouncementBoxReadsItsKindOfApp() {
        String dialer = "com.example.dialer";
        String downloads = "com.android.providers.downloads";
        install(SMS, "Messages");
        install(dialer, "Phone");
        install("android", "Android System");
        install(downloads, "Downloads");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS);
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(dialer);
        // Each row gives a box key, the package it covers and the expected utterance. The SMS box
        // replaces the app label with "Message from". The android and downloads boxes say only the
        // label, and GAME falls under "default".
        String[][] boxes = {{"sms", SMS, "Message from\nAnn\nsee you at 8"}, {"llamadas", dialer, "Phone\nAnn\nsee you at 8"},
                {"android", "android", "Android System"}, {"android_download", downloads, "Downloads"}, {"default", GAME, "Game"}};
        for (String[] box : boxes) {
            setPref("Notificaciones." + box[0] + ".Enable", true);
            // The tags "on" and "off" differ, so the disabled post is a new notification and not
            // an update that would be silent anyway.
            assertEquals(box[2], post(sbn(box[1], "on", plain("Ann", "see you at 8", 1000, null))));
            setPref("Notificaciones." + box[0] + ".Enable", false);
            assertEquals("", post(sbn(box[1], "off", plain("Bob", "call me", 1000, null))));
        }
        // a message with a picture is an MMS; an app with its own box keeps it under "Other apps"
        setPref("Notificaciones.mms.Enable", true);
        setPref("Notificaciones.default.Enable", true);
        // A message carrying image data is posted by the SMS app. With the MMS box on it is read
        // with the SMS prefix.
        Notification.MessagingStyle.Message photo = new Notification.MessagingStyle.Message("photo", 1000, new Person.Builder().setName("Dora").build());
        Notification mms = new Notification.Builder(app, "plain").setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle("Dora")
                .setStyle(new Notification.MessagingStyle("Me").addMessage(photo.setData("image/jpeg", Uri.parse("content://mms/part/1")))).build();
        assertEquals("Message from\nDora\nphoto", post(sbn(SMS, "mms", mms)));
        setPref("Notificaciones.whatsapp.Enable", false);
        assertEquals("", post(sbn(WHATSAPP, "ann", chat("Ann", "hello", 1000, null))));
    }

    @Test
    public void theDialersRingingCallIsSaidOnceByTheCallAnnouncement() {
        String dialer = "com.example.dialer";
        install(dialer, "Phone");
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(dialer);
        // The contact data set up here makes the number 3333 come out as "Jorge Perez".
        TelephonyTest.phone(app);
        host.deliverStartsOf(new Intent("ar.com.wd.wdservice.permission_change"));
        setPref("Notificaciones.llamadas.Enable", true);
        setPref("Llamadas.Enable", true);
        // With the call announcement on, a ringing state together with the dialer's call
        // notification gives the single line "Call from Jorge Perez", and the llamadas box does
        // not read it too.
        assertEquals("Call from Jorge Perez", saidAfter(() -> {
            shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "3333");
            service.onNotificationPosted(sbn(dialer, "call", plain("Jorge Perez", "Incoming call", 1000, Notification.CATEGORY_CALL)));
        }));
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        setPref("Llamadas.Enable", false);
        // With the call announcement off, the dialer box reads the call notification in three
        // lines.
        assertEquals("Phone\nJorge Perez\nIncoming call", post(sbn(dialer, "call2", plain("Jorge Perez", "Incoming call", 2000, Notification.CATEGORY_CALL))));
    }

    @Test
    public void theSmsAppsMessageAndTheDialersMissedCallAreSaidOnceByTheirAnnouncements() {
        String dialer = "com.example.dialer";
        install(SMS, "Messages");
        install(dialer, "Phone");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS);
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(dialer);
        TelephonyTest.phone(app);
        host.deliverStartsOf(new Intent("ar.com.wd.wdservice.permission_change"));
        setPref("Notificaciones.sms.Enable", true);
        setPref("Notificaciones.llamadas.Enable", true);
        setPref("SMS.Enable", true);
        setPref("Llamadas.missed.Enable", true);
        // The received-SMS broadcast carries a PDU from 3333. The SMS app's matching notification
        // adds nothing beyond the message announcement.
        assertEquals("Message from Jorge Perez", saidAfter(() -> {
            app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                    .putExtra("pdus", new Object[]{TelephonyTest.smsPdu("3333", "hola")}).putExtra("format", "3gpp"));
            service.onNotificationPosted(sbn(SMS, "sms", plain("Jorge Perez", "hola", 1000, Notification.CATEGORY_MESSAGE)));
        }));
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        assertEquals("Missed call from Jorge Perez", saidAfter(() -> {
            // Ringing followed by idle, with no answer, counts as the missed call that is
            // announced.
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "3333");
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
            service.onNotificationPosted(sbn(dialer, "missed", plain("Jorge Perez", "Missed call", 1000, Notification.CATEGORY_MISSED_CALL)));
        }));
        setPref("SMS.Enable", false);
        setPref("Llamadas.missed.Enable", false);
        // With both announcements off, the SMS and dialer boxes read their notifications in full.
        assertEquals("Message from\nJorge Perez\nchau", post(sbn(SMS, "sms2", plain("Jorge Perez", "chau", 2000, Notification.CATEGORY_MESSAGE))));
        assertEquals("Phone\nJorge Perez\nMissed call", post(sbn(dialer, "missed2", plain("Jorge Perez", "Missed call", 2000, Notification.CATEGORY_MISSED_CALL))));
    }

    @Test
    public void outputModesAndHeadsetOnlyFollowTheHeadset() {
        AudioDeviceInfo wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        AudioManager am = app.getSystemService(AudioManager.class);
        // ModeDetail 1 gives only the app name without a headset and full detail with a wired
        // headset connected.
        setPref("ModeDetail", 1);
        assertEquals("WhatsApp", post(sbn(WHATSAPP, "ann", chat("Ann", "hello", 1000, null))));
        shadowOf(am).addOutputDevice(wired, false);
        assertEquals("WhatsApp\nBob\nare you there", post(sbn(WHATSAPP, "bob", chat("Bob", "are you there", 1000, null))));
        shadowOf(am).removeOutputDevice(wired, false);
        // Mode 1 with no headset says nothing.
        setPref("Mode", 1);
        assertEquals("", post(sbn(GMAIL, "carol", mail("Carol", "Lunch at noon"))));

        setPref("Mode", 0);
        setPref("ModeDetail", 0);
        // HeadsetOnly stays silent until a wired headset is present. The pending count then covers
        // the two silenced posts.
        setPref("HeadsetOnly.Enable", true);
        assertEquals("", post(sbn(WHATSAPP, "eve", chat("Eve", "hey", 1000, null))));
        shadowOf(am).addOutputDevice(wired, false);
        assertEquals("WhatsApp\nGus\nyo", post(sbn(WHATSAPP, "gus", chat("Gus", "yo", 1000, null))));
        assertEquals("2 notifications not read aloud", service.getPendingNotificationsMsg());
    }

    @Test
    public void anUpdateWithinTheRepeatTimeIsNotReadAndMediaHasItsOwnTime() {
        // The repeat time is 60 s. The update at 31000 is 30 s after 1000 and is silent. The one
        // at 62000 is 61 s after and is read.
        setPref("NotificationDeltaTime", "60");
        post(sbn(WHATSAPP, "ann", chat("Ann", "hello", 1000, null)));
        assertEquals("", post(sbn(WHATSAPP, "ann", chat("Ann", "still there?", 31000, null))));
        assertEquals("WhatsApp\nAnn\nanswer me", post(sbn(WHATSAPP, "ann", chat("Ann", "answer me", 62000, null))));

        setPref("Notificaciones.default.Enable", true);
        // Media uses its own 600 s window. Song B comes 300 s after A and is silent. Song C comes
        // 660 s after A and is said, although it is only 360 s after B.
        setPref("MediaDurationTime", "600");
        assertEquals("Game", post(sbn(GAME, "song", plain("Song A", "Artist", 1000, Notification.CATEGORY_TRANSPORT))));
        assertEquals("", post(sbn(GAME, "song", plain("Song B", "Artist", 301000, Notification.CATEGORY_TRANSPORT))));
        assertEquals("Game", post(sbn(GAME, "song", plain("Song C", "Artist", 661000, Notification.CATEGORY_TRANSPORT))));
    }

    @Test
    public void aMediaAppsNewSongIsSaidWithItsTitle() {
        String tunes = "com.example.tunes";
        install(tunes, "Tunes");
        setPref("Notificaciones.tunes.Enable", true);
        setPref("Notificaciones.tunes.Detail", true);
        // A media app with Detail says app, title and artist for the first song. For the next song
        // only the title changed, so only the app and title are said.
        assertEquals("Tunes\nSong A\nArtist", post(sbn(tunes, "song", plain("Song A", "Artist", 1000, Notification.CATEGORY_TRANSPORT))));
        assertEquals("Tunes\nSong B", post(sbn(tunes, "song", plain("Song B", "Artist", 11000, Notification.CATEGORY_TRANSPORT))));
    }

    @Test
    public void formatSaysOnlyTheChosenParts() {
        // The format set picks the parts that are read: "head" and "text" drop the app name, "app"
        // keeps only it, and an empty set says nothing.
        setPref("NotificationFormat", Set.of("head", "text"));
        assertEquals("Ann\nhello", post(sbn(WHATSAPP, "ann", chat("Ann", "hello", 1000, null))));
        setPref("NotificationFormat", Set.of("app"));
        assertEquals("WhatsApp", post(sbn(WHATSAPP, "bob", chat("Bob", "hi", 1000, null))));
        setPref("NotificationFormat", Set.of());
        assertEquals("", post(sbn(WHATSAPP, "cy", chat("Cy", "lunch?", 1000, null))));
    }

    @Test
    public void silenceFavoritesAndMeetingLetOnlyStarredContactsThrough() {
        TelephonyTest.phone(app);
        // Marks Jorge Perez as starred in the test contacts.
        TelephonyTest.PhoneData.db.execSQL("update phones set starred = 1 where display_name = 'Jorge Perez'");
        // Silence alone mutes even the starred contact.
        setPref("Silencio.Enable", true);
        assertEquals("", post(sbn(WHATSAPP, "jorge", chat("Jorge Perez", "hola", 1000, null))));
        // meeting: silence with favorites
        setPref("Favoritos.Enable", true);
        // Silence plus favorites lets only starred contacts through, and a volume message passed
        // to doSpeak is silent too.
        assertEquals("WhatsApp\nJorge Perez\nurgent", post(sbn(WHATSAPP, "jorge", chat("Jorge Perez", "urgent", 2000, null))));
        assertEquals("", post(sbn(WHATSAPP, "ana", chat("Ana Mabel Ruiz", "hi", 2000, null))));
        assertEquals("", saidAfter(() -> service.doSpeak("Volume 50 %")));
        setPref("Silencio.Enable", false);
        assertEquals("WhatsApp\nJorge Perez\nwhere are you", post(sbn(WHATSAPP, "jorge", chat("Jorge Perez", "where are you", 3000, null))));
        // With silence off but favorites still on, the unstarred contact stays silent.
        assertEquals("", post(sbn(WHATSAPP, "ana", chat("Ana Mabel Ruiz", "where", 3000, null))));
    }

    @Test
    public void blockedSendersAndWordsAndStrangersOfContactsOnlyAreNotRead() {
        TelephonyTest.phone(app);
        // Sender entries are comma-separated with spaces around them. A blocked word matches
        // inside the text, so "... pizza tonight?" is not read.
        setPref("BlacklistSender", "Bob, Spam Co");
        setPref("BlacklistWords", "pizza");
        assertEquals("", post(sbn(WHATSAPP, "bob", chat("Bob", "hi", 1000, null))));
        assertEquals("", post(sbn(WHATSAPP, "zoe", chat("Zoe", "... pizza tonight?", 1000, null))));
        assertEquals("WhatsApp\nZack\npasta tonight?", post(sbn(WHATSAPP, "zack", chat("Zack", "pasta tonight?", 1000, null))));
        // Contacts-only silences Zack, reads the contact Ana, and still reads the mail from Carol.
        setPref("msg.contactos.Enable", true);
        assertEquals("", post(sbn(WHATSAPP, "zack", chat("Zack", "answer", 2000, null))));
        assertEquals("WhatsApp\nAna Mabel Ruiz\nhello", post(sbn(WHATSAPP, "ana", chat("Ana Mabel Ruiz", "hello", 1000, null))));
        assertEquals("Gmail\nCarol", post(sbn(GMAIL, "carol", mail("Carol", "Lunch at noon"))));
    }

    @Test
    public void aNumberIsSaidAsItsContactElseAfterTheUnknownPrefix() {
        TelephonyTest.phone(app);
        install(SMS, "Messages");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS);
        setPref("Notificaciones.sms.Enable", true);
        // Without the contacts option the number is read as it is.
        assertEquals("Message from\n3333\nhi", post(sbn(SMS, "1", plain("3333", "hi", 1000, Notification.CATEGORY_MESSAGE))));
        setPref("Contactos.Enable", true);
        assertEquals("Message from\nJorge Perez\ndinner?", post(sbn(SMS, "2", plain("3333", "dinner?", 1000, Notification.CATEGORY_MESSAGE))));
        // prefix_sms replaces "Message from". An unknown number is read after the unknown-number
        // prefix.
        setPref("prefix_sms", "SMS de");
        setPref("prefix_unknownnumber", "Numero desconocido");
        assertEquals("SMS de\nNumero desconocido 9999\npromo", post(sbn(SMS, "3", plain("9999", "promo", 1000, Notification.CATEGORY_MESSAGE))));
    }

    @Test
    public void groupSummaryOfStoredMessagesIsNotReadAgain() {
        // Puts Ann's chat in group "chats". The summary for that group below has a null tag and
        // says nothing.
        Notification ann = Notification.Builder.recoverBuilder(app, chat("Ann", "hello", 1000, null)).setGroup("chats").build();
        post(sbn(WHATSAPP, "ann", ann));
        assertEquals("", post(sbn(WHATSAPP, null, new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle("WhatsApp").setContentText("1 new message").setWhen(2000).setGroup("chats").setGroupSummary(true)
                .setStyle(new Notification.InboxStyle().addLine("Ann: hello")).build())));
    }

    @Test
    public void timeIsSaidEveryHourWhileItsOptionIsOn() {
        setPref("Hora.Enable", true);
        setPref("prefix_hora", "Son las");
        setPref("sufix_hora", "horas");
        // Each simulated hour on the main looper says the time between the prefix and the suffix.
        // Once the option is off, an hour passes in silence.
        assertTrue(saidAfter(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))).matches("Son las \\d+:\\d\\d horas"));
        assertTrue(saidAfter(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))).matches("Son las \\d+:\\d\\d horas"));
        setPref("Hora.Enable", false);
        assertEquals("", saidAfter(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))));
    }

    @Test
    public void aNotificationOfBlankLinesIsTakenWithAnEmptyText() {
        // Text made only of newlines and spaces ends up as an empty text and an empty detail text,
        // so only the app name is said.
        assertEquals("WhatsApp", post(sbn(WHATSAPP, "ann", plain("Ann", "\n \n", 1000, null))));
        assertEquals("", service.lastNotiObj.getText());
        assertEquals("", service.lastNotiObj.getDetailText());
    }

    @Test
    public void anObjectMadeFromLabelsReadsThePeopleOfTheNotificationItParses() {
        // Built from labels with its key set before parsing. The message is from "Me", the
        // conversation's own user, so parse marks it as the user's own. The added Person's tel:
        // URI supplies the phone number 3333.
        NotificationObject o = new NotificationObject("WhatsApp", "WhatsApp", WHATSAPP, 1000);
        o.setKey("whatsapp");
        Notification mine = Notification.Builder.recoverBuilder(app, chat("Me", "on my way", 1000, null))
                .addPerson(new Person.Builder().setName("Ann").setUri("tel:3333").build()).build();
        assertTrue(o.parse(mine, "WhatsApp", app));
        assertTrue(o.isMyself());
        assertEquals("3333", o.getPhoneNumber());
    }
}
