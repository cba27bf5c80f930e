package app.fentatix.potty;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Rings reminders by full-screen notification; AlarmActivity is the host of the
 *  alarm UI. Also reschedules everything when started with any other action. */
public class Reminders extends BroadcastReceiver {

    /** While the app is showing, reminders don't ring. */
    static volatile boolean appVisible = false;

    /**
     * The notification buttons send these actions. SNOOZE_FOR is 5 × 60 × 1000 = 300000 ms.
     */
    static final String SNOOZE = "app.fentatix.potty.SNOOZE";
    static final String STOP = "app.fentatix.potty.STOP";
    static final long SNOOZE_FOR = 5 * 60 * 1000L;

    private static final String PREFS = "reminders";
    private static final String REMIND = "app.fentatix.potty.REMIND";
    /** How long a ring goes unanswered before the full-screen notification is swapped
     *  for a quiet one. */
    private static final long RING_FOR = 2 * 60 * 1000L;
    private static final String QUIET = "app.fentatix.potty.QUIET";
    private static final String SNOOZED = "app.fentatix.potty.SNOOZED";
    /** One fixed id, always replaced. */
    private static final int NOTE = 100;
    /**
     * A PendingIntent matches on request code and action, not on extras. So the quiet alarm and
     * the snoozed fire both use 1001 but stay apart by action.
     */
    private static final int QUIET_REQ = 1001;
    private static final int SNOOZE_REQ = 1000;
    private static final String ALARM_CHANNEL = "alarm";
    private static final String QUIET_CHANNEL = "quiet";
    /** How late a missed reminder may still ring when the schedule is rebuilt. */
    private static final long WINDOW = 10 * 60 * 1000L;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The saved list, read back exactly as written. */
    private static JSONArray list(Context c) {
        try {
            return new JSONArray(prefs(c).getString("list", "[]"));
        } catch (JSONException e) {
            throw new IllegalStateException("saved reminders are not a JSON list", e);
        }
    }

    /** Saves a JSON list of reminders, each an object with a positive when, and
     *  reschedules them all. */
    static void save(Context c, String json) {
        JSONArray in;
        try {
            in = new JSONArray(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("reminders must be a JSON list: " + json, e);
        }
        for (int i = 0; i < in.length(); i++) {
            JSONObject a = in.optJSONObject(i);
            // The whole save fails before anything is written if any entry is not an object, or if
            // its when is missing, not a number, or not above zero.
            if (a == null || a.optLong("when", 0) <= 0) {
                throw new IllegalArgumentException("reminder " + i + " has no time: " + in.opt(i));
            }
        }
        // This must be committed before scheduleAll, because scheduleAll reads the list back from
        // preferences rather than taking it as an argument.
        if (!prefs(c).edit().putString("list", json).commit()) throw new IllegalStateException("could not save reminders");
        scheduleAll(c);
    }

    /** Exact alarms need the user's permission from Android 12 on. */
    static boolean exact(Context c) {
        return Build.VERSION.SDK_INT < 31 || c.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    /** Full-screen rings can be revoked from Settings from Android 14 on. */
    static boolean fullScreen(Context c) {
        return Build.VERSION.SDK_INT < 34
                || c.getSystemService(NotificationManager.class).canUseFullScreenIntent();
    }

    /**
     * Each list slot has one alarm, keyed by its index as the request code. Rescheduling a slot
     * replaces its alarm.
     */
    private static PendingIntent alarm(Context c, int i) {
        return PendingIntent.getBroadcast(c, i,
                new Intent(c, Reminders.class).setAction(REMIND).putExtra("i", i),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent broadcast(Context c, String action, int req, JSONObject r) {
        Intent i = new Intent(c, Reminders.class).setAction(action);
        if (r != null) i.putExtra("r", r.toString());
        return PendingIntent.getBroadcast(c, req, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** A time that has passed still rings: set an alarm, miss it, hear it late. */
    private static void setAt(Context c, long when, PendingIntent pi) {
        final AlarmManager am = c.getSystemService(AlarmManager.class);
        if (exact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
    }

    /** The identity of a ring, for deciding whether it has rung already. */
    private static String keyOf(JSONObject r) {
        // For example, when 90000 and title "Try" give "90000 Try". onReceive parses the part
        // before the first space back as a time, so when must stay first.
        return r.optLong("when") + " " + r.optString("title");
    }

    /** Which rings have already rung: once a reminder has been heard it must not ring
     *  again from any fire on its slot. */
    private static JSONArray shown(Context c) {
        try {
            return new JSONArray(prefs(c).getString("shown", "[]"));
        } catch (JSONException e) {
            throw new IllegalStateException("shown reminders are not a JSON list", e);
        }
    }

    /** @param shown from {@code shown(c)}, read once by the caller. */
    private static boolean wasShown(JSONArray shown, String key) {
        for (int i = 0; i < shown.length(); i++) if (key.equals(shown.optString(i))) return true;
        return false;
    }

    /** Rebuild the whole schedule from the saved list. */
    static void scheduleAll(Context c) {
        final AlarmManager am = c.getSystemService(AlarmManager.class);
        final JSONArray in = list(c);
        final JSONArray shown = shown(c);
        /* Cancel by how many were last scheduled as well, so a shorter list leaves no
         * old alarm armed. */
        final SharedPreferences p = prefs(c);
        // For example, if 5 were scheduled last time and the list now has 3, slots 0 to 4 are
        // cancelled.
        for (int i = 0, old = p.getInt("scheduled", 0); i < Math.max(old, in.length()); i++) am.cancel(alarm(c, i));
        final long now = System.currentTimeMillis();
        for (int i = 0; i < in.length(); i++) {
            final JSONObject r = in.optJSONObject(i);
            final long when = r.optLong("when");
            // This skips anything more than WINDOW late or already heard. A reminder 4 minutes
            // late is set for now and rings at once; one 11 minutes late is dropped.
            if (when > now - WINDOW && !wasShown(shown, keyOf(r))) {
                setAt(c, Math.max(when, now), alarm(c, i));
            }
        }
        // The count is kept so the next rebuild knows how many slots to cancel.
        if (!p.edit().putInt("scheduled", in.length()).commit()) throw new IllegalStateException("could not save reminders");
    }

    static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("a reminder must be a JSON object: " + json, e);
        }
    }

    @Override
    public void onReceive(Context c, Intent in) {
        final String a = in.getAction();
        if (REMIND.equals(a)) {
            final JSONArray list = list(c);
            final JSONArray shown = shown(c);
            final int i = in.getIntExtra("i", -1);
            // The list may have shrunk since this alarm was set, so a stale slot index just
            // returns.
            if (i < 0 || i >= list.length()) return;
            final JSONObject r = list.optJSONObject(i);
            final long now = System.currentTimeMillis();
            final boolean rung = wasShown(shown, keyOf(r));
            // A fire more than 60000 ms ahead of its when, or one already heard, does nothing.
            if (r.optLong("when") <= now + 60000 && !rung) {
                /* Keep only the rings heard within the last day, then add this one. */
                JSONArray next = new JSONArray();
                for (int j = 0; j < shown.length(); j++) {
                    final String entry = shown.optString(j);
                    // Entries are pruned by their own when, not by the time they rang.
                    if (Long.parseLong(entry.substring(0, entry.indexOf(' '))) > now - 24 * 3600 * 1000L) {
                        next.put(entry);
                    }
                }
                next.put(keyOf(r));
                // The ring is recorded before the visibility check. So a reminder that falls due
                // while the app is showing counts as heard and never rings later.
                if (!prefs(c).edit().putString("shown", next.toString()).commit())
                    throw new IllegalStateException("could not save reminders");
                if (appVisible) return;
                ring(c, r);
            }
        } else if (QUIET.equals(a)) {
            quiet(c, parse(in.getStringExtra("r")));
        } else if (SNOOZE.equals(a)) {
            snooze(c, parse(in.getStringExtra("r")));
        } else if (STOP.equals(a)) {
            stop(c);
        } else if (SNOOZED.equals(a)) {
            final JSONObject r = parse(in.getStringExtra("r"));
            // A snooze fire is dropped while the app is showing, or when the list holds a later
            // reminder for the same kid that has already come due.
            if (!appVisible && !superseded(c, r)) ring(c, r);
        } else {
            // Any other action, including a null one, rebuilds the schedule.
            scheduleAll(c);
        }
    }

    /** A later reminder for the same kid replaces a snoozed one once it has come due. */
    private static boolean superseded(Context c, JSONObject r) {
        final JSONArray list = list(c);
        for (int i = 0; i < list.length(); i++) {
            final JSONObject x = list.optJSONObject(i);
            if (x.optString("kid").equals(r.optString("kid")) && x.optLong("when") > r.optLong("when")
                    && x.optLong("when") <= System.currentTimeMillis()) return true;
        }
        return false;
    }

    private static void ring(Context c, JSONObject r) {
        final NotificationManager nm = channels(c);
        // This uses request code NOTE with FLAG_UPDATE_CURRENT, so the latest reminder's extras
        // replace the last one's. quiet() reuses this same PendingIntent.
        final PendingIntent full = PendingIntent.getActivity(c, NOTE,
                new Intent(c, AlarmActivity.class).putExtra("r", r.toString())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification n = builder(c, ALARM_CHANNEL, r)
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(full)
                .setFullScreenIntent(full, true)
                .addAction(new Notification.Action.Builder(null, "5 more minutes",
                        broadcast(c, SNOOZE, SNOOZE_REQ, r)).build())
                .addAction(new Notification.Action.Builder(null, "Stop",
                        broadcast(c, STOP, 1002, null)).build())
                .build();
        // The insistent flag makes the sound repeat until the notification is cancelled or
        // answered.
        n.flags |= Notification.FLAG_INSISTENT;
        // The id is fixed, so a new ring replaces whatever notification came before.
        nm.notify(NOTE, n);
        /* ...and if nobody answers in two minutes, stop bothering the whole house. */
        setAt(c, System.currentTimeMillis() + RING_FOR,
                broadcast(c, QUIET, QUIET_REQ, r));
    }

    /** An alarm nobody answered becomes a reminder nobody hears. */
    private static void quiet(Context c, JSONObject r) {
        final NotificationManager nm = channels(c);
        /* Already snoozed or stopped: this fire is stale and must not resurrect one. */
        if (!ringing(nm)) return;
        final Intent open = new Intent(c, AlarmActivity.class).putExtra("r", r.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same id means this replaces the insistent notification, and the low-importance
        // channel makes no sound.
        nm.notify(NOTE, builder(c, QUIET_CHANNEL, r)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setContentIntent(PendingIntent.getActivity(c, NOTE, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    /** Still ringing, rather than snoozed or stopped: the ringing notification wears the
     *  alarm channel. */
    private static boolean ringing(NotificationManager nm) {
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            // ring() is the only sender on the alarm channel, so that channel id marks a ring that
            // is still unanswered.
            if (n.getId() == NOTE && ALARM_CHANNEL.equals(n.getNotification().getChannelId())) return true;
        }
        return false;
    }

    /** Cancelling a notification does not cancel its pending alarms, so the quiet one
     *  is cancelled too. */
    static void stop(Context c) {
        c.getSystemService(NotificationManager.class).cancel(NOTE);
        // This intent carries no extras, but extras don't count in matching, so it still cancels
        // the QUIET alarm set by ring().
        c.getSystemService(AlarmManager.class).cancel(broadcast(c, QUIET, QUIET_REQ, null));
    }

    static void snooze(Context c, JSONObject r) {
        // Clearing the ring and its quiet alarm first leaves the snoozed fire as the only one
        // pending.
        stop(c);
        setAt(c, System.currentTimeMillis() + SNOOZE_FOR,
                broadcast(c, SNOOZED, QUIET_REQ, r));
    }

    private static Notification.Builder builder(Context c, String channel, JSONObject r) {
        // getIdentifier answers 0 when no such drawable exists.
        final int icon = c.getResources().getIdentifier("ic_notify", "drawable", c.getPackageName());
        if (icon == 0) throw new IllegalStateException("drawable ic_notify missing");
        return new Notification.Builder(c, channel)
                .setSmallIcon(icon)
                .setContentTitle(r.optString("title"))
                .setContentText(r.optString("text"))
                .setStyle(new Notification.BigTextStyle().bigText(r.optString("text")))
                .setAutoCancel(true);
    }

    /** Creates the alarm and quiet channels if they don't exist yet. */
    private static NotificationManager channels(Context c) {
        final NotificationManager nm = c.getSystemService(NotificationManager.class);
        /* High importance is what makes it ring at all. */
        if (nm.getNotificationChannel(ALARM_CHANNEL) == null) {
            final NotificationChannel ch = new NotificationChannel(ALARM_CHANNEL,
                    "Potty timer", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("When it's time to try: rings at the alarm volume, with the potty buttons on screen");
            ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            ch.enableVibration(true);
            // The pattern waits 0 ms, then gives three 600 ms buzzes with 400 ms gaps, 2600 ms in
            // all.
            ch.setVibrationPattern(new long[] {0, 600, 400, 600, 400, 600});
            nm.createNotificationChannel(ch);
        }
        /* A channel's sound is fixed at creation, so an alarm that should stop ringing
         * needs its own low-importance channel. */
        if (nm.getNotificationChannel(QUIET_CHANNEL) == null) {
            final NotificationChannel ch = new NotificationChannel(QUIET_CHANNEL,
                    "Potty timer, after it rang", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("A reminder no one answered, kept without a sound");
            nm.createNotificationChannel(ch);
        }
        /* The old channel is no longer used. */
        nm.deleteNotificationChannel("timer");
        return nm;
    }
}
