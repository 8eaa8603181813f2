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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Notifications posted to the running service as the system posts them, and what it says.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    static final String WHATSAPP = "com.whatsapp";
    static final String GMAIL = "com.google.android.gm";
    static final String GAME = "com.example.game";

    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    WDService service;

    @Before
    public void setUp() {
        install(WHATSAPP, "WhatsApp");
        install(GMAIL, "Gmail");
        install(GAME, "Game");
        WDApplication.getSharedPreferences().edit().putBoolean("SpeakNotification.Enable", true)
                .putBoolean("Notificaciones.whatsapp.Enable", true).putBoolean("Notificaciones.whatsapp.Detail", true)
                .putBoolean("Notificaciones.gmail.Enable", true).putBoolean("Notificaciones.gmail.Short", true).apply();
        service = host.deliverStartsOf(new Intent(WDService.ACTION_RESTART));
        host.speechEngineReady();
    }

    @After
    public void tearDown() {
        host.stop();
        NotificationObject.notificationStore.clear();
    }

    void install(String pack, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    void setPref(String key, boolean value) {
        WDApplication.getSharedPreferences().edit().putBoolean(key, value).apply();
        host.idle();
    }

    PendingIntent action(String name) {
        return PendingIntent.getBroadcast(app, name.hashCode(), new Intent(name).setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE);
    }

    /**
     * A chat message as a messaging app posts it: MessagingStyle, a reply action with a remote
     * input and a mark-as-read action.
     */
    Notification chat(String who, String text, long when, String group) {
        Notification.MessagingStyle style = new Notification.MessagingStyle(new Person.Builder().setName("Me").build());
        style.setConversationTitle(group).setGroupConversation(group != null);
        style.addMessage(text, when, new Person.Builder().setName(who).build());
        RemoteInput input = new RemoteInput.Builder("reply_text").setLabel("Reply").build();
        return new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(group != null ? group : who).setContentText(text).setWhen(when)
                .setCategory(Notification.CATEGORY_MESSAGE).setStyle(style)
                .addAction(new Notification.Action.Builder(null, "Reply", action("test.REPLY")).addRemoteInput(input).build())
                .addAction(new Notification.Action.Builder(null, "Mark as read", action("test.READ")).build()).build();
    }

    Notification mail(String who, String subject) {
        return new Notification.Builder(app, "mail").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(who).setContentText(subject).setWhen(1000)
                .addAction(new Notification.Action.Builder(null, "Archive", action("test.ARCHIVE")).build()).build();
    }

    StatusBarNotification sbn(String pack, String tag, Notification n) {
        return new StatusBarNotification(pack, pack, 1, tag, 10001, 0, n, Process.myUserHandle(), null, n.when);
    }

    /**
     * Posts as the system does and returns what was said after, one line each utterance.
     */
    String post(StatusBarNotification sbn) {
        return saidAfter(() -> service.onNotificationPosted(sbn));
    }

    String saidAfter(Runnable run) {
        int before = host.spoken().size();
        run.run();
        host.idle();
        return String.join("\n", host.spoken().subList(before, host.spoken().size()));
    }

    Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) last = intent;
        }
        return last;
    }

    @Test
    public void enabledAppsAreSpokenShortOrDetailedDisabledAppOrPauseIsNot() {
        assertEquals("WhatsApp\nAnn\nhello", post(sbn(WHATSAPP, "ann", chat("Ann", "hello", 1000, null))));
        assertEquals("Gmail\nCarol", post(sbn(GMAIL, "carol", mail("Carol", "Lunch at noon"))));
        assertEquals("", post(sbn(GAME, "g", mail("Game", "Your energy is full"))));

        setPref("Paused.Enable", true);
        assertEquals("", post(sbn(WHATSAPP, "bob", chat("Bob", "are you there", 2000, null))));
        assertEquals("1 notification not read aloud", service.getPendingNotificationsMsg());
        assertEquals(3, service.notifications.size());
    }

    @Test
    public void updateSpeaksOnlyTheChangeAndARepeatNothing() {
        post(sbn(WHATSAPP, "ann", chat("Ann", "hello", 1000, null)));
        assertEquals("WhatsApp\nAnn\nhow are you", post(sbn(WHATSAPP, "ann", chat("Ann", "how are you", 2000, null))));
        assertEquals("", post(sbn(WHATSAPP, "ann", chat("Ann", "how are you", 2000, null))));
        assertEquals(1, service.notifications.size());
    }

    @Test
    public void groupMessageIsSpokenOnlyWithTheGroupsOption() {
        assertEquals("", post(sbn(WHATSAPP, "team", chat("Bob", "meeting at 5", 1000, "Team"))));
        setPref("whatsapp.groups.Enable", true);
        assertEquals("WhatsApp\nBob @ Team\nmoved to 6", post(sbn(WHATSAPP, "team", chat("Bob", "moved to 6", 2000, "Team"))));
        assertEquals("Team", service.lastNotiReply.getSenderShort());
    }

    @Test
    public void storedMessagesAreListedReadAgainAndDeleted() {
        post(sbn(WHATSAPP, "ann", chat("Ann", "hello", 1000, null)));
        post(sbn(GMAIL, "carol", mail("Carol", "Lunch at noon")));
        assertEquals("WhatsApp Ann\nGmail Carol", service.getStoredMessageEntry());
        assertEquals(1, service.getNotificationsChatLen());
        assertEquals("WhatsApp Ann", service.getStoredChatEntry("whatsapp"));

        assertEquals("WhatsApp\nAnn\nhello", saidAfter(() -> service.sayStoredMessage("ann", 2)));
        assertEquals("Gmail\nCarol\nLunch at noon", saidAfter(() -> service.sayStoredMessage(null, 0)));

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
        NotificationObject ann = service.getNotificationFor("ann", null);
        assertSame(ann, service.lastNotiReply);

        assertTrue(service.sendReplay(ann, "on my way"));
        Bundle results = RemoteInput.getResultsFromIntent(lastBroadcast("test.REPLY"));
        assertEquals("on my way", results.getCharSequence("reply_text").toString());

        assertTrue(service.markAsRead(ann));
        assertTrue(lastBroadcast("test.READ") != null);

        // the last notification is the mail: its action by its spoken name
        assertTrue(service.findNotificationAction("archive", null) != null);
        assertTrue(service.doNotificationAction("archive", null));
        assertTrue(lastBroadcast("test.ARCHIVE") != null);
        assertFalse(service.doNotificationAction("delete", null));
    }

    @Test
    public void removedNotificationLeavesTheStore() {
        StatusBarNotification ann = sbn(WHATSAPP, "ann", chat("Ann", "hello", 1000, null));
        post(ann);
        post(sbn(GMAIL, "carol", mail("Carol", "Lunch at noon")));
        service.onNotificationRemoved(ann);
        assertEquals("Gmail Carol", service.getStoredMessageEntry());
        assertNull(service.getNotificationFor("ann", null));
    }

    @Test
    public void labelKeyComesFromTheConfigurationElseTheAppLabelAndEmptyPeopleIsRead() {
        setPref("Notificaciones.game.Enable", true);
        Notification n = mail("Game", "Your energy is full");
        n.extras.putStringArray(Notification.EXTRA_PEOPLE, new String[0]);
        assertEquals("Game", post(sbn(GAME, "g", n)));

        app.getSharedPreferences(app.getPackageName() + "_configuration", 0).edit().putString("PK_" + GAME, "juegos").commit();
        assertEquals("", post(sbn(GAME, "g2", mail("Game", "New level"))));
        setPref("Notificaciones.juegos.Enable", true);
        assertEquals("Game", post(sbn(GAME, "g3", mail("Game", "New level"))));
    }

    @Test
    public void shownBeforeTheListenerIsStoredNotSpokenAndItsRepeatIsADuplicate() {
        StatusBarNotification ann = sbn(WHATSAPP, "ann", chat("Ann", "hello", 1000, null));
        shadowOf(service).addActiveNotification(ann);
        assertEquals("", saidAfter(service::onListenerConnected));
        assertEquals("WhatsApp Ann", service.getStoredMessageEntry());
        assertEquals("", post(ann));
    }

    @Test
    public void carConversationIsRepliedAndMarkedReadThroughItsOwnIntents() {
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
        setPref("Notificaciones.wd service.Enable", true);
        service.sendNotificationSpeak("Location", "Main street 1", null, 0);
        Notification own = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("", post(sbn(app.getPackageName(), null, own)));
        assertEquals("Main street 1", saidAfter(() -> {
            try {
                own.contentIntent.send();
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
            host.idle();
            host.deliverStarts();
        }));
    }
}
