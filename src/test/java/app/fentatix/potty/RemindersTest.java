package app.fentatix.potty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;
import java.util.stream.Collectors;

/** Reminders as the alarm manager and the notification's buttons drive them. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private static final long MIN = 60_000L;
    private final Context c = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();

    @After
    public void hidden() {
        Reminders.appVisible = false;
    }

    private static String reminder(long when, String title, String kid) {
        return "{\"when\":" + when + ",\"title\":\"" + title + "\",\"text\":\"Sit for a bit\",\"kid\":\"" + kid + "\"}";
    }

    private List<ScheduledAlarm> alarms(String action) {
        return shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .collect(Collectors.toList());
    }

    private ScheduledAlarm only(String action) {
        final List<ScheduledAlarm> found = alarms(action);
        assertEquals(action, 1, found.size());
        return found.get(0);
    }

    /** Sends what the alarm manager or a button would, and lets the receiver run. */
    private static void send(PendingIntent pi) throws Exception {
        pi.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification note() {
        return shadowOf(c.getSystemService(NotificationManager.class)).getNotification(100);
    }

    private PendingIntent action(String title) {
        for (Notification.Action a : note().actions) if (title.contentEquals(a.title)) return a.actionIntent;
        throw new AssertionError("no action " + title);
    }

    /** Saves one reminder due now and fires its alarm: it rings. */
    private PendingIntent ringNow(String kid) throws Exception {
        Reminders.save(c, "[" + reminder(now, "Try", kid) + "]");
        final PendingIntent slot = only("app.fentatix.potty.REMIND").operation;
        send(slot);
        return slot;
    }

    @Test
    public void aBadListIsRefusedAndTheSavedOneStays() {
        Reminders.save(c, "[" + reminder(now + 60 * MIN, "Try", "Ann") + "]");
        final String saved = c.getSharedPreferences("reminders", 0).getString("list", null);
        for (String bad : new String[] {"[{\"title\":\"no time\"}]", "[{\"when\":0}]", "[{\"when\":\"soon\"}]",
                "[" + reminder(now, "Try", "Ann") + ",7]", "not a list"}) {
            try {
                Reminders.save(c, bad);
                fail("saved " + bad);
            } catch (IllegalArgumentException refused) {
                assertEquals(saved, c.getSharedPreferences("reminders", 0).getString("list", null));
            }
        }
        assertEquals(1, alarms("app.fentatix.potty.REMIND").size());
    }

    @Test
    public void eachSlotUpToTenMinutesLateIsSetAndAShorterListCancelsTheRest() {
        Reminders.save(c, "[" + reminder(now + 60 * MIN, "Later", "Ann") + "," + reminder(now - 9 * MIN, "Late", "Ann")
                + "," + reminder(now - 11 * MIN, "Too late", "Ann") + "]");
        final List<ScheduledAlarm> set = alarms("app.fentatix.potty.REMIND");
        assertEquals(2, set.size());
        assertEquals(now, set.get(0).triggerAtTime, 1000);
        assertEquals(now + 60 * MIN, set.get(1).triggerAtTime);

        Reminders.save(c, "[" + reminder(now + 60 * MIN, "Later", "Ann") + "]");
        assertEquals(0, shadowOf(only("app.fentatix.potty.REMIND").operation).getRequestCode());
    }

    @Test
    public void aDueReminderRingsOnceOnTheAlarmChannel() throws Exception {
        final PendingIntent slot = ringNow("Ann");
        final Notification n = note();
        assertEquals("alarm", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(2, n.actions.length);
        action("5 more minutes");
        action("Stop");
        final Intent screen = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Try", new JSONObject(screen.getStringExtra("r")).getString("title"));
        assertEquals(now + 2 * MIN, only("app.fentatix.potty.QUIET").triggerAtTime, 1000);

        c.getSystemService(NotificationManager.class).cancelAll();
        send(slot);
        assertNull(note());
    }

    @Test
    public void aReminderDueWhileTheAppShowsNeverRings() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        final PendingIntent slot = ringNow("Ann");
        assertNull(note());
        Reminders.appVisible = false;
        send(slot);
        assertNull(note());
    }

    @Test
    public void anUnansweredRingGoesQuiet() throws Exception {
        ringNow("Ann");
        send(only("app.fentatix.potty.QUIET").operation);
        assertEquals("quiet", note().getChannelId());
    }

    @Test
    public void stopEndsTheRingAndItsQuietAlarm() throws Exception {
        ringNow("Ann");
        final PendingIntent quiet = only("app.fentatix.potty.QUIET").operation;
        send(action("Stop"));
        assertNull(note());
        assertTrue(alarms("app.fentatix.potty.QUIET").isEmpty());
        send(quiet);
        assertNull(note());
    }

    @Test
    public void aSnoozeRingsAgainUnlessALaterReminderForTheKidHasComeDue() throws Exception {
        final String tried = reminder(now - 2 * MIN, "Try", "Ann");
        Reminders.save(c, "[" + tried + "]");
        send(only("app.fentatix.potty.REMIND").operation);
        send(action("5 more minutes"));
        assertNull(note());
        assertTrue(alarms("app.fentatix.potty.QUIET").isEmpty());
        final ScheduledAlarm snoozed = only("app.fentatix.potty.SNOOZED");
        assertEquals(now + 5 * MIN, snoozed.triggerAtTime, 1000);
        // The kid's next reminder, hours ahead, leaves the snooze alone.
        Reminders.save(c, "[" + tried + "," + reminder(now + 180 * MIN, "Later", "Ann") + "]");
        send(snoozed.operation);
        assertEquals("alarm", note().getChannelId());

        c.getSystemService(NotificationManager.class).cancelAll();
        Reminders.save(c, "[" + tried + "," + reminder(now - MIN, "Next", "Ann") + "]");
        send(snoozed.operation);
        assertNull(note());
    }

    @Test
    public void bootRebuildsTheScheduleFromTheSavedList() {
        c.getSharedPreferences("reminders", 0).edit().putString("list", "[" + reminder(now + MIN, "Try", "Ann") + "]").commit();
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(now + MIN, only("app.fentatix.potty.REMIND").triggerAtTime);
    }

    @Test
    public void theAlarmScreenShowsTheReminderAndAnswersBothWays() throws Exception {
        ringNow("Ann");
        final Intent open = shadowOf(note().fullScreenIntent).getSavedIntent();
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
        assertEquals("Try", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("Sit for a bit", ((TextView) screen.findViewById(R.id.text)).getText().toString());
        screen.findViewById(R.id.stop).performClick();
        assertTrue(screen.isFinishing());
        assertNull(note());
        assertTrue(alarms("app.fentatix.potty.QUIET").isEmpty());

        screen = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
        screen.findViewById(R.id.snooze).performClick();
        assertTrue(screen.isFinishing());
        assertNotNull(only("app.fentatix.potty.SNOOZED"));
    }
}
