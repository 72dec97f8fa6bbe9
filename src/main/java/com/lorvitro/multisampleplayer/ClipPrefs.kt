/*
 * Persists the play settings and the performance clips in SharedPreferences and mirrors them into
 * Compose state. The current clip is stored serialized under KEY_CURRENT_CLIP, the saved clips as
 * a JSON array under KEY_SAVED_CLIPS, and the active saved clip's id under KEY_ACTIVE_CLIP_ID.
 * Each change sets state first and then writes with apply(), which updates the in-memory
 * preferences at once and writes to disk in the background. setCurrentClip is the shared step that
 * makes a clip current and copies its bpm, bars and meter into the clip settings.
 */
package com.lorvitro.multisampleplayer

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvitro.multisampleplayer.performance.ClipMeter
import com.lorvitro.multisampleplayer.performance.PerformanceClip
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Preference file name and keys; renaming any of these strings leaves values stored under the old
 * name unread.
 */
const val APP_PREFS = "multi_sample_player"
const val KEY_PLAY_MODE = "play_mode"
const val KEY_ROOT_OFFSET = "root_offset"
const val KEY_CLIP_BPM = "clip_bpm"
const val KEY_CLIP_BARS = "clip_bars"
const val KEY_CLIP_METER = "clip_meter"
const val KEY_CURRENT_CLIP = "current_clip"
const val KEY_SAVED_CLIPS = "saved_clips"
const val KEY_ACTIVE_CLIP_ID = "active_clip_id"
const val KEY_SD_LIBRARY_ROOT = "sd_library_root"
const val KEY_EXPORT_FOLDER = "export_folder"

fun SharedPreferences.applyPlayMode(playMode: MutableState<PlayMode>, mode: PlayMode) {
    playMode.value = mode
    edit().putString(KEY_PLAY_MODE, mode.name).apply()
}

fun SharedPreferences.applyRootOffset(rootOffset: MutableIntState, offset: Int) {
    // Wraps any offset, negatives included, into 0 until RootNames.size; adding the size is needed
    // because Kotlin's % keeps the dividend's sign. With 12 names, -1 gives ((-1 % 12) + 12) % 12
    // = 11, and 14 gives 2.
    rootOffset.intValue = (offset % RootNames.size + RootNames.size) % RootNames.size
    edit().putInt(KEY_ROOT_OFFSET, rootOffset.intValue).apply()
}

fun SharedPreferences.saveClipConfig(
    clipBpm: MutableIntState,
    clipBars: MutableIntState,
    clipMeter: MutableState<ClipMeter>,
    bpm: Int = clipBpm.intValue,
    bars: Int = clipBars.intValue,
    meter: ClipMeter = clipMeter.value,
) {
    // The defaults let a caller save the held values or override one of them; for example, bpm =
    // 120 writes 120 together with the held bars and meter.
    edit().putInt(KEY_CLIP_BPM, bpm).putInt(KEY_CLIP_BARS, bars).putString(KEY_CLIP_METER, meter.label).apply()
}

/**
 * Makes the clip current, takes its timing as the clip settings, and updates the active saved
 * entry when there is one.
 */
fun SharedPreferences.savePerformanceClip(
    performanceClip: MutableState<PerformanceClip?>,
    clipBpm: MutableIntState,
    clipBars: MutableIntState,
    clipMeter: MutableState<ClipMeter>,
    activeClipId: MutableState<String?>,
    savedClips: MutableState<List<SavedPerformanceClip>>,
    clip: PerformanceClip,
) {
    setCurrentClip(performanceClip, clipBpm, clipBars, clipMeter, clip)
    // With no active entry, or an active id that is no longer in the list, only the current clip
    // changes and the saved list is left alone.
    val activeId = activeClipId.value ?: return
    if (savedClips.value.none { it.id == activeId }) return
    // The matching entry keeps its id, name and createdAtMs; only the clip and updatedAtMs are
    // replaced.
    savedClips.value = savedClips.value.map { entry ->
        if (entry.id == activeId) entry.copy(clip = clip, updatedAtMs = System.currentTimeMillis()) else entry
    }
    writeSavedPerformanceClips(savedClips.value)
}

fun MutableState<List<SavedPerformanceClip>>.savePerformanceClipAsNew(
    prefs: SharedPreferences,
    activeClipId: MutableState<String?>,
    performanceClip: MutableState<PerformanceClip?>,
    clipBpm: MutableIntState,
    clipBars: MutableIntState,
    clipMeter: MutableState<ClipMeter>,
    clip: PerformanceClip,
) {
    val now = System.currentTimeMillis()
    // The new number is one above the highest "Clip N" name: with "Clip 1" and "Clip 4" saved, the
    // new entry is "Clip 5". Names without a number after the prefix are ignored, and an empty
    // list gives "Clip 1".
    val number = (value.mapNotNull { it.name.removePrefix("Clip ").toIntOrNull() }.maxOrNull() ?: 0) + 1
    val entry = SavedPerformanceClip(UUID.randomUUID().toString(), "Clip $number", now, now, clip)
    // The whole list is rewritten before the new id is made active, so the active id always points
    // at a stored entry.
    value = value + entry
    prefs.writeSavedPerformanceClips(value)
    activeClipId.value = entry.id
    prefs.edit().putString(KEY_ACTIVE_CLIP_ID, entry.id).apply()
    prefs.setCurrentClip(performanceClip, clipBpm, clipBars, clipMeter, clip)
}

fun SharedPreferences.loadSavedPerformanceClip(
    activeClipId: MutableState<String?>,
    performanceClip: MutableState<PerformanceClip?>,
    clipBpm: MutableIntState,
    clipBars: MutableIntState,
    clipMeter: MutableState<ClipMeter>,
    entry: SavedPerformanceClip,
) {
    // Selecting a clip changes only the active id and the current clip; the saved list is not
    // rewritten.
    activeClipId.value = entry.id
    edit().putString(KEY_ACTIVE_CLIP_ID, entry.id).apply()
    setCurrentClip(performanceClip, clipBpm, clipBars, clipMeter, entry.clip)
}

fun SharedPreferences.clearPerformanceClip(
    performanceClip: MutableState<PerformanceClip?>,
    activeClipId: MutableState<String?>,
) {
    performanceClip.value = null
    activeClipId.value = null
    // Both keys are removed in one edit; the saved list is untouched, so a cleared clip can still
    // be selected again.
    edit().remove(KEY_CURRENT_CLIP).remove(KEY_ACTIVE_CLIP_ID).apply()
}

fun MutableState<List<SavedPerformanceClip>>.deleteSavedPerformanceClip(
    activeClipId: MutableState<String?>,
    prefs: SharedPreferences,
    entryId: String,
) {
    // An unknown id leaves the list unchanged, but the list is still rewritten.
    value = value.filterNot { it.id == entryId }
    prefs.writeSavedPerformanceClips(value)
    // The active id is cleared only when it pointed at the deleted entry.
    if (activeClipId.value == entryId) {
        activeClipId.value = null
        prefs.edit().remove(KEY_ACTIVE_CLIP_ID).apply()
    }
}

fun SharedPreferences.readSavedPerformanceClips(): List<SavedPerformanceClip> {
    // A missing key parses as "[]", and malformed JSON falls back to an empty array instead of
    // throwing.
    val array = runCatching { JSONArray(getString(KEY_SAVED_CLIPS, "[]")) }.getOrElse { JSONArray() }
    // An item is dropped when it is not an object, when its clip fails to deserialize, or when its
    // id is blank; a missing name becomes "Clip", and missing timestamps become 0.
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        val clip = PerformanceClip.deserialize(item.optString("clip")) ?: return@mapNotNull null
        SavedPerformanceClip(
            id = item.optString("id").ifBlank { return@mapNotNull null },
            name = item.optString("name", "Clip"),
            createdAtMs = item.optLong("createdAtMs"),
            updatedAtMs = item.optLong("updatedAtMs"),
            clip = clip,
        )
    }
}

/**
 * Writes the full list every time, under the same field names that readSavedPerformanceClips reads
 * back.
 */
private fun SharedPreferences.writeSavedPerformanceClips(entries: List<SavedPerformanceClip>) {
    val array = JSONArray()
    entries.forEach { entry ->
        array.put(
            JSONObject()
                .put("id", entry.id)
                .put("name", entry.name)
                .put("createdAtMs", entry.createdAtMs)
                .put("updatedAtMs", entry.updatedAtMs)
                .put("clip", entry.clip.serialize())
        )
    }
    edit().putString(KEY_SAVED_CLIPS, array.toString()).apply()
}

private fun SharedPreferences.setCurrentClip(
    performanceClip: MutableState<PerformanceClip?>,
    clipBpm: MutableIntState,
    clipBars: MutableIntState,
    clipMeter: MutableState<ClipMeter>,
    clip: PerformanceClip,
) {
    performanceClip.value = clip
    clipBpm.intValue = clip.bpm
    clipBars.intValue = clip.bars
    // The meter is rebuilt from the clip's numerator and denominator, so the settings match the
    // clip exactly.
    clipMeter.value = ClipMeter(clip.numerator, clip.denominator)
    edit().putString(KEY_CURRENT_CLIP, clip.serialize()).apply()
    // Called without overrides, so it reads the state values assigned just above; it has to stay
    // after those assignments.
    saveClipConfig(clipBpm, clipBars, clipMeter)
}
