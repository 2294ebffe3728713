/*
 * Schedules timed TV recordings per normalized owner, storing each as a JSON string in a private
 * preferences file keyed by its random id and setting an exact wake-up alarm at its start time.
 * schedule checks the input and rejects overlaps with pending recordings, then saves the entry and
 * arms its alarm, removing the entry again if arming throws. When the alarm broadcast arrives,
 * receive checks the entry against the clock and starts a foreground service. request, begin and
 * finish track the one recording in progress through a state flow. An entry stays pending while
 * its result is null, and every save or cancel increments revision so observers can reload.
 */
package com.obteto.androidtv

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object TvRecordings {
  private const val PREFS = "tv_recordings"
  private const val EXTRA_ID = "recording_id"

  /**
   * Holds the recording passed to begin; cancel refuses to remove it and restoreAlarms skips it.
   */
  private val activeRequest = MutableStateFlow<TvRecording?>(null)
  val current: StateFlow<TvRecording?> = activeRequest.asStateFlow()
  val active: Boolean get() = activeRequest.value != null
  /**
   * Its value means nothing by itself; only changes matter.
   */
  private val updates = MutableStateFlow(0)
  val revision: StateFlow<Int> = updates.asStateFlow()

  private fun store(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun alarms(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

  /**
   * Below Android 12, exact alarms need no grant, so this returns true without asking
   * AlarmManager.
   */
  fun canSchedule(context: Context): Boolean {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms(context).canScheduleExactAlarms()
  }

  fun permissionScreen(context: Context): Intent {
    return Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
      .setData(Uri.fromParts("package", context.packageName, null))
  }

  /**
   * A missing key or malformed JSON yields null, so a corrupt entry drops out of all and get
   * instead of throwing. A blank stored result reads back as null, which means pending.
   */
  private fun decode(raw: String): TvRecording? {
    return runCatching {
      val json = JSONObject(raw)
      TvRecording(
        id = json.getString("id"),
        owner = json.getString("owner"),
        channel = json.getString("channel"),
        title = json.getString("title"),
        startsAt = json.getLong("startsAt"),
        endsAt = json.getLong("endsAt"),
        parentalPolicy = json.getString("parentalPolicy"),
        result = json.optString("result").ifBlank { null },
        saved = json.optBoolean("saved"),
      )
    }.getOrNull()
  }

  /**
   * Values that are not strings are skipped.
   */
  private fun all(context: Context): List<TvRecording> {
    return store(context).all.values
      .mapNotNull { (it as? String)?.let(::decode) }
  }

  fun list(context: Context, owner: String): List<TvRecording> {
    val value = normalized(owner)
    return all(context).filter { it.owner == value }.sortedByDescending { it.startsAt }
  }

  fun normalized(owner: String) = owner.trim().lowercase(Locale.ROOT)

  fun get(context: Context, id: String): TvRecording? {
    return store(context).getString(id, null)?.let(::decode)
  }

  private fun save(context: Context, entry: TvRecording) {
    val json = JSONObject()
      .put("id", entry.id)
      .put("owner", entry.owner)
      .put("channel", entry.channel)
      .put("title", entry.title)
      .put("startsAt", entry.startsAt)
      .put("endsAt", entry.endsAt)
      .put("parentalPolicy", entry.parentalPolicy)
      .put("result", entry.result)
      .put("saved", entry.saved)
    // commit writes synchronously, so a failed write throws here before any alarm is armed.
    if (!store(context).edit().putString(entry.id, json.toString()).commit()) {
      throw ContentDownloadFailure("No se pudo guardar la programación.")
    }
    updates.value += 1
  }

  private fun alarm(context: Context, id: String): PendingIntent {
    // The per-recording data URI keeps each recording's PendingIntent distinct.
    val intent = Intent(context, TvRecordingAlarm::class.java)
      .setData(Uri.parse("obteto-recording://schedule/$id"))
      .putExtra(EXTRA_ID, id)
    // Every recording uses request code 0, and the data URI is what separates them. With
    // FLAG_UPDATE_CURRENT, arming the same id again replaces that alarm, and cancel can rebuild
    // the same PendingIntent from the id alone.
    return PendingIntent.getBroadcast(
      context,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun arm(context: Context, entry: TvRecording) {
    val pending = alarm(context, entry.id)
    // setExactAndAllowWhileIdle, available from API 23, also fires while the device is dozing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      alarms(context).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, entry.startsAt, pending)
    } else {
      alarms(context).setExact(AlarmManager.RTC_WAKEUP, entry.startsAt, pending)
    }
  }

  // Fingerprint of the parental settings in effect; empty when no PIN protection is active.
  fun parentalPolicy(context: Context): String {
    val preferences = context.getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE)
    // Protection counts only when the flag is on and the stored hash is not blank.
    if (!preferences.getBoolean("protect_vod_with_pin", false) || preferences.getString("parental_pin_hash", "").isNullOrBlank()) {
      return ""
    }
    val configured = preferences.getBoolean("parental_selection_configured", false)
    val sections = preferences.getStringSet("parental_whole_sections", emptySet()).orEmpty().sorted()
    val channels = preferences.getStringSet("parental_blocked_channels", emptySet()).orEmpty().sorted()
    // The sets are sorted first, so the same selection in any order gives the same hash. For
    // example, configured true, sections {b, a} and channels {7} hash the text "true:[a, b]:[7]".
    val bytes = MessageDigest.getInstance("SHA-256")
      .digest("$configured:$sections:$channels".toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { "%02x".format(it) }
  }

  @Throws(ContentDownloadFailure::class)
  fun schedule(
    context: Context,
    owner: String,
    channel: String,
    title: String,
    start: Long,
    end: Long,
  ) {
    val account = normalized(owner)
    // The channel must be digits only: "12" passes, while "12a" and "" fail.
    if (account.isBlank() || !Regex("[0-9]+").matches(channel)) {
      throw ContentDownloadFailure("Selecciona un canal de tu cuenta.")
    }
    // A start already in the past is allowed as long as the end is still in the future.
    if (end <= start || end <= System.currentTimeMillis()) {
      throw ContentDownloadFailure("Elige un horario y una duración válidos.")
    }
    if (!canSchedule(context)) {
      throw ContentDownloadFailure("Habilita Alarmas y recordatorios en Android.")
    }
    // Overlap is strict, and only pending entries count. A pending recording from 10:00 to 11:00
    // blocks 10:30 to 12:00 but not 11:00 to 12:00.
    if (all(context).any { it.result == null && it.startsAt < end && start < it.endsAt }) {
      throw ContentDownloadFailure("Ya hay una grabación programada durante ese horario.")
    }
    // The parental fingerprint is captured at scheduling time.
    val entry = TvRecording(
      id = UUID.randomUUID().toString(),
      owner = account,
      channel = channel,
      title = title,
      startsAt = start,
      endsAt = end,
      parentalPolicy = parentalPolicy(context),
      result = null,
      saved = false,
    )
    // The entry is saved before arming so the receiver can find it when the alarm fires. If arm
    // throws, cancel removes the entry, because it is pending and not active.
    save(context, entry)
    try {
      arm(context, entry)
    } catch (error: RuntimeException) {
      cancel(context, entry)
      throw ContentDownloadFailure("Este dispositivo no pudo programar la grabación.")
    }
  }

  fun cancel(context: Context, entry: TvRecording) {
    // Running or finished entries are left as they are.
    if (activeRequest.value?.id == entry.id || entry.result != null) return
    alarms(context).cancel(alarm(context, entry.id))
    store(context).edit().remove(entry.id).apply()
    updates.value += 1
  }

  /**
   * Pending entries whose window has already ended are finished with a failure message. The rest
   * are armed again when permission allows, and any arming error is ignored.
   */
  fun restoreAlarms(context: Context) {
    val activeId = activeRequest.value?.id
    all(context).filter { it.result == null && it.id != activeId }.forEach { entry ->
      if (entry.endsAt <= System.currentTimeMillis()) {
        finish(context, entry, "No se pudo iniciar durante el horario programado.")
      } else if (canSchedule(context)) {
        runCatching { arm(context, entry) }
      }
    }
  }

  fun receive(context: Context, intent: Intent) {
    val id = intent.getStringExtra(EXTRA_ID) ?: return
    // The entry is reread from storage, so a recording that was cancelled or finished stops here.
    val entry = get(context, id)?.takeIf { it.result == null } ?: return
    // A broadcast that arrives early is ignored and the alarm is not set again.
    if (System.currentTimeMillis() < entry.startsAt) return
    if (System.currentTimeMillis() >= entry.endsAt) {
      finish(context, entry, "La grabación quedó fuera de horario.")
      return
    }
    try {
      ContextCompat.startForegroundService(
        context,
        Intent(context, TvRecordingService::class.java).putExtra(EXTRA_ID, id),
      )
    } catch (error: RuntimeException) {
      // If the service cannot be started, the entry is closed with a result so it no longer counts
      // as pending.
      finish(context, entry, "Android no pudo iniciar la grabación en segundo plano.")
    }
  }

  /**
   * Uses the same time window as receive, so only a recording that is live right now is returned.
   */
  fun request(context: Context, intent: Intent?): TvRecording? {
    val id = intent?.getStringExtra(EXTRA_ID) ?: return null
    return get(context, id)?.takeIf {
      it.result == null && it.startsAt <= System.currentTimeMillis() && System.currentTimeMillis() < it.endsAt
    }
  }

  fun begin(entry: TvRecording) {
    activeRequest.value = entry
  }

  /**
   * If another recording holds the active slot, this one is finished with a message instead of
   * running.
   */
  fun discardLateStart(context: Context, entry: TvRecording) {
    if (activeRequest.value?.id != entry.id) {
      finish(context, entry, "La grabación anterior seguía cerrándose.")
    }
  }

  fun finish(context: Context, entry: TvRecording, result: String, saved: Boolean = false) {
    // finally clears the active slot even when save throws, though the save error still propagates
    // to the caller.
    try {
      save(context, entry.copy(result = result, saved = saved))
    } finally {
      if (activeRequest.value?.id == entry.id) activeRequest.value = null
    }
  }
}
