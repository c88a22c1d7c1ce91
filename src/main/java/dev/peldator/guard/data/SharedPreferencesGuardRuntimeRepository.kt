/*
 * Persists the guard's latest runtime snapshot and a capped history of runtime events in one
 * private SharedPreferences file. The snapshot is stored as one flat preference key per field, and
 * the event history is stored as a single JSON array string. loadOrNull treats a missing or
 * non-positive timestamp as "no snapshot", and clearSnapshot relies on that by removing the
 * timestamp along with the other snapshot keys. appendEvent and replaceEventsFromNewestFirst
 * rebuild the whole array through persistEvents, and readEvents reads it back. Every write uses
 * apply(), so values are committed to disk asynchronously.
 */
package dev.peldator.guard.data

import android.content.Context
import android.content.SharedPreferences
import dev.peldator.guard.core.ActivityState
import dev.peldator.guard.core.DecisionKind
import dev.peldator.guard.core.GuardState
import dev.peldator.guard.monitor.ForegroundObservationSource
import org.json.JSONArray
import org.json.JSONObject

// 监护运行快照持久化仓库，负责把最近运行状态存进 SharedPreferences。
class SharedPreferencesGuardRuntimeRepository(
    context: Context,
) {
    /**
     * The snapshot keys and the events_json key share this single file, which is opened in
     * MODE_PRIVATE.
     */
    private val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // 读取最近一次运行快照；没有有效时间戳时返回空。
    fun loadOrNull(): GuardRuntimeSnapshot? {
        // A snapshot saved with updatedAtMillis 0 or lower is indistinguishable from no snapshot,
        // so it loads back as null.
        val updatedAtMillis = preferences.getLong(KEY_UPDATED_AT, 0L)
        if (updatedAtMillis <= 0L) {
            return null
        }

        // The source is resolved before the snapshot is built because the default for the trusted
        // flag depends on it. An unknown or missing name falls back to NONE.
        val foregroundObservationSource = enumOrDefault(
            rawValue = preferences.getString(KEY_FOREGROUND_OBSERVATION_SOURCE, null),
            defaultValue = ForegroundObservationSource.NONE,
            resolver = ForegroundObservationSource::valueOf,
        )

        // Missing keys load as 0, false or an empty string. An absent trusted flag is true only
        // for the EVENTS, USAGE_DELTA and CACHED_USAGE_HINT sources. A warning value of -1 maps
        // back to null. Stored reasons are split on the unit separator with blank pieces dropped,
        // so an empty string yields an empty list.
        return GuardRuntimeSnapshot(
            updatedAtMillis = updatedAtMillis,
            statusText = preferences.getString(KEY_STATUS_TEXT, "").orEmpty(),
            foregroundApp = preferences.getString(KEY_FOREGROUND_APP, null),
            foregroundDurationSeconds = preferences.getInt(KEY_FOREGROUND_DURATION_SECONDS, 0),
            inactiveDurationSeconds = preferences.getInt(KEY_INACTIVE_DURATION_SECONDS, 0),
            foregroundObservationSource = foregroundObservationSource,
            foregroundObservationConfidence = preferences.getFloat(KEY_FOREGROUND_OBSERVATION_CONFIDENCE, 0f).toDouble(),
            foregroundObservationTrusted = preferences.getBoolean(
                KEY_FOREGROUND_OBSERVATION_TRUSTED,
                foregroundObservationSource == ForegroundObservationSource.EVENTS ||
                    foregroundObservationSource == ForegroundObservationSource.USAGE_DELTA ||
                    foregroundObservationSource == ForegroundObservationSource.CACHED_USAGE_HINT,
            ),
            activityState = enumOrDefault(
                rawValue = preferences.getString(KEY_ACTIVITY_STATE, null),
                defaultValue = ActivityState.UNKNOWN,
                resolver = ActivityState::valueOf,
            ),
            motionScore = preferences.getFloat(KEY_MOTION_SCORE, 0f).toDouble(),
            poseDeltaScore = preferences.getFloat(KEY_POSE_DELTA_SCORE, 0f).toDouble(),
            batteryPercent = preferences.getInt(KEY_BATTERY_PERCENT, 0),
            confirmationRounds = preferences.getInt(KEY_CONFIRMATION_ROUNDS, 0),
            warningRemainingSeconds = preferences.getInt(KEY_WARNING_REMAINING_SECONDS, -1)
                .takeIf { it >= 0 },
            decisionKind = enumOrNull(
                rawValue = preferences.getString(KEY_DECISION_KIND, null),
                resolver = DecisionKind::valueOf,
            ),
            decisionState = enumOrNull(
                rawValue = preferences.getString(KEY_DECISION_STATE, null),
                resolver = GuardState::valueOf,
            ),
            reasonCode = preferences.getString(KEY_REASON_CODE, null),
            reasons = preferences.getString(KEY_REASONS, null)
                ?.split(REASONS_SEPARATOR)
                ?.filter { it.isNotBlank() }
                .orEmpty(),
        )
    }

    // 保存单次运行快照。
    fun save(snapshot: GuardRuntimeSnapshot) {
        // Doubles are narrowed to Float here, so confidence and scores come back with Float
        // precision. A null warning is written as the -1 sentinel. On Android, putString with a
        // null value removes the key, so a null foreground app, decision or reason code reads back
        // as null.
        preferences.edit()
            .putLong(KEY_UPDATED_AT, snapshot.updatedAtMillis)
            .putString(KEY_STATUS_TEXT, snapshot.statusText)
            .putString(KEY_FOREGROUND_APP, snapshot.foregroundApp)
            .putInt(KEY_FOREGROUND_DURATION_SECONDS, snapshot.foregroundDurationSeconds)
            .putInt(KEY_INACTIVE_DURATION_SECONDS, snapshot.inactiveDurationSeconds)
            .putString(KEY_FOREGROUND_OBSERVATION_SOURCE, snapshot.foregroundObservationSource.name)
            .putFloat(KEY_FOREGROUND_OBSERVATION_CONFIDENCE, snapshot.foregroundObservationConfidence.toFloat())
            .putBoolean(KEY_FOREGROUND_OBSERVATION_TRUSTED, snapshot.foregroundObservationTrusted)
            .putString(KEY_ACTIVITY_STATE, snapshot.activityState.name)
            .putFloat(KEY_MOTION_SCORE, snapshot.motionScore.toFloat())
            .putFloat(KEY_POSE_DELTA_SCORE, snapshot.poseDeltaScore.toFloat())
            .putInt(KEY_BATTERY_PERCENT, snapshot.batteryPercent)
            .putInt(KEY_CONFIRMATION_ROUNDS, snapshot.confirmationRounds)
            .putInt(
                KEY_WARNING_REMAINING_SECONDS,
                snapshot.warningRemainingSeconds ?: -1,
            )
            .putString(KEY_DECISION_KIND, snapshot.decisionKind?.name)
            .putString(KEY_DECISION_STATE, snapshot.decisionState?.name)
            .putString(KEY_REASON_CODE, snapshot.reasonCode)
            .putString(KEY_REASONS, snapshot.reasons.joinToString(REASONS_SEPARATOR))
            .apply()
    }

    // 读取最近事件列表，最新的在前。
    fun loadRecentEvents(limit: Int = DEFAULT_EVENT_LIMIT): List<GuardRuntimeEvent> {
        // A limit of 0 or below is raised to 1, so at least one event is returned whenever any
        // exist.
        val safeLimit = limit.coerceAtLeast(1)
        // Storage is oldest-first. Reversing and then taking the limit yields the newest entries
        // first: with 60 stored and limit 12, the result is the last 12 stored, newest at index 0.
        return readEvents()
            .asReversed()
            .take(safeLimit)
    }

    // 追加单条运行事件，并阻止短时间内语义完全重复的事件刷屏。
    fun appendEvent(event: GuardRuntimeEvent) {
        // This is a read-modify-write of the whole JSON array, so each append re-parses and
        // rewrites every stored event.
        val events = readEvents().toMutableList()
        val lastEvent = events.lastOrNull()
        // Only the most recent stored event is compared, so an identical event arriving after a
        // different one is still appended.
        if (lastEvent != null && shouldSkipAsDuplicate(lastEvent, event)) {
            return
        }

        events += event
        // This keeps the newest MAX_EVENT_COUNT entries. A 61st event drops the oldest one.
        val trimmed = events.takeLast(MAX_EVENT_COUNT)

        persistEvents(trimmed)
    }

    // 用一组按最新优先顺序排列的事件覆盖当前事件历史。
    fun replaceEventsFromNewestFirst(eventsNewestFirst: List<GuardRuntimeEvent>) {
        // The input is flipped to oldest-first so takeLast keeps the newest 60. With 70 entries,
        // the 10 oldest are dropped. No duplicate filtering is applied here.
        val chronological = eventsNewestFirst.asReversed().takeLast(MAX_EVENT_COUNT)
        persistEvents(chronological)
    }

    // 清空已保存的运行事件列表。
    fun clearEvents() {
        // Only the events key is removed; the snapshot keys stay intact.
        preferences.edit()
            .remove(KEY_EVENTS_JSON)
            .apply()
    }

    // 清空当前运行快照，同时保留事件历史。
    fun clearSnapshot() {
        // The events JSON key is deliberately absent from this list. Removing KEY_UPDATED_AT alone
        // is enough for loadOrNull to return null, and the rest are removed so no stale values
        // remain.
        preferences.edit()
            .remove(KEY_UPDATED_AT)
            .remove(KEY_STATUS_TEXT)
            .remove(KEY_FOREGROUND_APP)
            .remove(KEY_FOREGROUND_DURATION_SECONDS)
            .remove(KEY_INACTIVE_DURATION_SECONDS)
            .remove(KEY_FOREGROUND_OBSERVATION_SOURCE)
            .remove(KEY_FOREGROUND_OBSERVATION_CONFIDENCE)
            .remove(KEY_FOREGROUND_OBSERVATION_TRUSTED)
            .remove(KEY_ACTIVITY_STATE)
            .remove(KEY_MOTION_SCORE)
            .remove(KEY_POSE_DELTA_SCORE)
            .remove(KEY_BATTERY_PERCENT)
            .remove(KEY_CONFIRMATION_ROUNDS)
            .remove(KEY_WARNING_REMAINING_SECONDS)
            .remove(KEY_DECISION_KIND)
            .remove(KEY_DECISION_STATE)
            .remove(KEY_REASON_CODE)
            .remove(KEY_REASONS)
            .apply()
    }

    // 从偏好设置中重建事件数组；数据损坏时返回空列表，缺少时间戳的条目会被跳过。
    private fun readEvents(): List<GuardRuntimeEvent> {
        // If no history has been written yet, the result is an empty list.
        val rawJson = preferences.getString(KEY_EVENTS_JSON, null) ?: return emptyList()
        // Any exception while parsing, including malformed JSON, discards the whole history and
        // returns an empty list rather than a partial one.
        return runCatching {
            val array = JSONArray(rawJson)
            buildList {
                for (index in 0 until array.length()) {
                    // Array slots that are not JSON objects are skipped silently.
                    val item = array.optJSONObject(index) ?: continue
                    // Entries without a positive timestamp are skipped, mirroring the snapshot
                    // rule in loadOrNull.
                    val updatedAtMillis = item.optLong("updated_at", 0L)
                    if (updatedAtMillis <= 0L) {
                        continue
                    }
                    // optString returns an empty string for an absent key, and takeIf turns that
                    // into null, so a missing source falls back to NONE.
                    val foregroundObservationSource = enumOrDefault(
                        rawValue = item.optString("foreground_observation_source").takeIf { it.isNotBlank() },
                        defaultValue = ForegroundObservationSource.NONE,
                        resolver = ForegroundObservationSource::valueOf,
                    )

                    // Null fields are never present in the stored JSON because JSONObject.put with
                    // a null value removes the key. The blank-to-null checks therefore restore
                    // those fields as null. The event JSON holds no foreground duration, motion,
                    // pose or reasons fields.
                    add(
                        GuardRuntimeEvent(
                            updatedAtMillis = updatedAtMillis,
                            statusText = item.optString("status_text", ""),
                            foregroundApp = item.optString("foreground_app")
                                .takeIf { it.isNotBlank() },
                            inactiveDurationSeconds = item.optInt("inactive_duration_seconds", 0),
                            foregroundObservationSource = foregroundObservationSource,
                            foregroundObservationConfidence = item.optDouble("foreground_observation_confidence", 0.0),
                            foregroundObservationTrusted = if (item.has("foreground_observation_trusted")) {
                                // An explicitly stored flag always wins over the value derived
                                // from the source.
                                item.optBoolean("foreground_observation_trusted", false)
                            } else {
                                // Entries written without the flag derive trust from the source,
                                // using the same three trusted sources as loadOrNull.
                                foregroundObservationSource == ForegroundObservationSource.EVENTS ||
                                    foregroundObservationSource == ForegroundObservationSource.USAGE_DELTA ||
                                    foregroundObservationSource == ForegroundObservationSource.CACHED_USAGE_HINT
                            },
                            activityState = enumOrDefault(
                                rawValue = item.optString("activity_state").takeIf { it.isNotBlank() },
                                defaultValue = ActivityState.UNKNOWN,
                                resolver = ActivityState::valueOf,
                            ),
                            batteryPercent = item.optInt("battery_percent", 0),
                            confirmationRounds = item.optInt("confirmation_rounds", 0),
                            decisionKind = enumOrNull(
                                rawValue = item.optString("decision_kind").takeIf { it.isNotBlank() },
                                resolver = DecisionKind::valueOf,
                            ),
                            decisionState = enumOrNull(
                                rawValue = item.optString("decision_state").takeIf { it.isNotBlank() },
                                resolver = GuardState::valueOf,
                            ),
                            reasonCode = item.optString("reason_code").takeIf { it.isNotBlank() },
                            warningRemainingSeconds = item.optInt("warning_remaining_seconds", -1)
                                .takeIf { it >= 0 },
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    // 把事件数组编码为 JSON 并写入偏好设置。
    private fun persistEvents(events: List<GuardRuntimeEvent>) {
        // Events are written in the order given, which callers keep oldest-first so readEvents and
        // takeLast stay consistent.
        val array = JSONArray()
        events.forEach { event ->
            array.put(
                JSONObject()
                    .put("updated_at", event.updatedAtMillis)
                    .put("status_text", event.statusText)
                    .put("foreground_app", event.foregroundApp)
                    .put("inactive_duration_seconds", event.inactiveDurationSeconds)
                    .put("foreground_observation_source", event.foregroundObservationSource.name)
                    .put("foreground_observation_confidence", event.foregroundObservationConfidence)
                    .put("foreground_observation_trusted", event.foregroundObservationTrusted)
                    .put("activity_state", event.activityState.name)
                    .put("battery_percent", event.batteryPercent)
                    .put("confirmation_rounds", event.confirmationRounds)
                    .put("decision_kind", event.decisionKind?.name)
                    .put("decision_state", event.decisionState?.name)
                    .put("reason_code", event.reasonCode)
                    .put("warning_remaining_seconds", event.warningRemainingSeconds ?: -1),
            )
        }

        // The full array replaces the previous string on each call.
        preferences.edit()
            .putString(KEY_EVENTS_JSON, array.toString())
            .apply()
    }

    // 当两个事件的语义类别与字段完全一致且间隔很短时，把它们视为重复刷屏。
    private fun shouldSkipAsDuplicate(
        previous: GuardRuntimeEvent,
        next: GuardRuntimeEvent,
    ): Boolean {
        // Status text, battery, inactive duration, confidence and warning seconds are not part of
        // the signature, so events differing only in those fields still count as duplicates.
        val sameSignature = previous.decisionKind == next.decisionKind &&
            previous.decisionState == next.decisionState &&
            previous.reasonCode == next.reasonCode &&
            previous.foregroundApp == next.foregroundApp &&
            previous.foregroundObservationSource == next.foregroundObservationSource &&
            previous.foregroundObservationTrusted == next.foregroundObservationTrusted &&
            previous.activityState == next.activityState &&
            previous.confirmationRounds == next.confirmationRounds

        if (!sameSignature) {
            return false
        }

        // For example, a previous event at 10_000 ms and a next at 17_999 ms differ by 7_999,
        // which is under 8_000, so the next is skipped; at 18_000 ms it is kept. A next timestamp
        // earlier than the previous gives a negative gap, which also counts as within the window.
        return next.updatedAtMillis - previous.updatedAtMillis < DUPLICATE_EVENT_WINDOW_MS
    }

    // 把枚举字符串恢复成可空枚举值，缺失或解析失败时返回空。
    private fun <T> enumOrNull(
        rawValue: String?,
        resolver: (String) -> T,
    ): T? {
        // A null raw value short-circuits to null. A name that valueOf rejects throws, and
        // runCatching turns that into null instead of failing the whole load.
        return runCatching { rawValue?.let(resolver) }.getOrNull()
    }

    // 当枚举字符串缺失或损坏时，退回调用方提供的默认值。
    private fun <T> enumOrDefault(
        rawValue: String?,
        defaultValue: T,
        resolver: (String) -> T,
    ): T {
        // The default covers both absent and unrecognised names.
        return enumOrNull(rawValue, resolver) ?: defaultValue
    }

    /**
     * Snapshot keys and event JSON field names reuse the same strings, but they do not collide
     * because events are nested inside the single events_json string. A reason containing the unit
     * separator character would be split into separate reasons on load.
     */
    private companion object {
        // 运行时快照与事件日志使用的 SharedPreferences 名称。
        private const val PREF_NAME = "guard_runtime"

        // GuardRuntimeSnapshot 最后一次写入时间戳的持久化键。
        private const val KEY_UPDATED_AT = "updated_at"

        // 运行状态文本的持久化键。
        private const val KEY_STATUS_TEXT = "status_text"

        // 最近一次识别到的前台应用的持久化键。
        private const val KEY_FOREGROUND_APP = "foreground_app"

        // 当前前台会话累计时长的持久化键。
        private const val KEY_FOREGROUND_DURATION_SECONDS = "foreground_duration_seconds"

        // 当前不活动累计时长的持久化键。
        private const val KEY_INACTIVE_DURATION_SECONDS = "inactive_duration_seconds"

        // 前台观察来源的持久化键。
        private const val KEY_FOREGROUND_OBSERVATION_SOURCE = "foreground_observation_source"

        // 前台观察置信度的持久化键。
        private const val KEY_FOREGROUND_OBSERVATION_CONFIDENCE = "foreground_observation_confidence"

        // 前台观察是否被判定为可信的持久化键。
        private const val KEY_FOREGROUND_OBSERVATION_TRUSTED = "foreground_observation_trusted"

        // 最近一次行为状态的持久化键。
        private const val KEY_ACTIVITY_STATE = "activity_state"

        // 最近一次 motionScore 的持久化键。
        private const val KEY_MOTION_SCORE = "motion_score"

        // 最近一次 poseDeltaScore 的持久化键。
        private const val KEY_POSE_DELTA_SCORE = "pose_delta_score"

        // 最近一次电量百分比的持久化键。
        private const val KEY_BATTERY_PERCENT = "battery_percent"

        // 当前候选判定累计确认轮次的持久化键。
        private const val KEY_CONFIRMATION_ROUNDS = "confirmation_rounds"

        // 倒计时类决策剩余秒数的持久化键。
        private const val KEY_WARNING_REMAINING_SECONDS = "warning_remaining_seconds"

        // 最近一次决策类型的持久化键。
        private const val KEY_DECISION_KIND = "decision_kind"

        // 最近一次守护状态的持久化键。
        private const val KEY_DECISION_STATE = "decision_state"

        // 拼接后的原因文本的持久化键。
        private const val KEY_REASONS = "reasons"

        // 稳定原因码的持久化键，供事件去重使用。
        private const val KEY_REASON_CODE = "reason_code"

        // JSON 编码事件数组的持久化键。
        private const val KEY_EVENTS_JSON = "events_json"

        // 最近事件历史的最大保留条数。
        private const val MAX_EVENT_COUNT = 60

        // 默认读取的最近事件条数。
        const val DEFAULT_EVENT_LIMIT = 12

        // 两条语义完全一致的事件距离多久内会被视为重复刷屏。
        private const val DUPLICATE_EVENT_WINDOW_MS = 8_000L

        // 使用 Unit Separator 字符拼接原因列表。
        private const val REASONS_SEPARATOR = "\u001F"
    }
}
