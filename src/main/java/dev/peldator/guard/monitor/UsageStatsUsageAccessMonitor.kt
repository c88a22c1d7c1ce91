/*
 * Works out which package from a given set appears to be in the foreground, and for how long, by
 * trying three Android sources in turn: UsageEvents activity transitions, growth in daily
 * UsageStats foreground totals, and running-process importance. latestObservation runs the whole
 * lookup on one worker thread with a timeout, and the events query runs on a second worker with a
 * shorter timeout of its own. A stalled system query therefore yields an empty observation and a
 * cooldown instead of blocking the caller. State kept between calls (the event-scan cache, the
 * previous per-package totals and the process start times) makes each result depend on earlier
 * calls. The same state also feeds the two hint methods and the throttled no-hit log.
 */
package dev.peldator.guard.monitor

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class UsageStatsUsageAccessMonitor(context: Context) : UsageAccessMonitor {
    private val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    /**
     * Each executor has one thread, so at most one observation and one events query run at a time,
     * and new submissions queue behind a task that is still running.
     */
    private val observationExecutor = Executors.newSingleThreadExecutor()
    private val eventQueryExecutor = Executors.newSingleThreadExecutor()
    /**
     * Summed foreground total per selected package from the previous usage-stats pass. Deltas are
     * measured against it, so a package's first pass yields no delta.
     */
    private val lastForegroundTotalsMillis = mutableMapOf<String, Long>()
    /**
     * Time each package was first seen in a foreground process during the current run of
     * sightings. It is kept across passes so the reported duration grows.
     */
    private val processForegroundStartedAtMillis = mutableMapOf<String, Long>()
    private var lastNoHitLogAtMillis = 0L
    private var noHitCount = 0
    /**
     * Figures from the latest usage-stats pass, kept for the no-hit log; the any-package fields
     * also back latestRetentionHint.
     */
    private var lastUsageStatsTotalCount = 0
    private var lastUsageStatsSelectedCount = 0
    private var lastUsageStatsAnyPackage: String? = null
    /**
     * Long.MAX_VALUE means the pass found no usable interaction time.
     */
    private var lastUsageStatsAnyAgeMillis: Long = Long.MAX_VALUE
    private var lastUsageStatsBestDeltaPackage: String? = null
    private var lastUsageStatsBestDeltaMillis: Long = 0L

    /**
     * Read and written on the calling thread, and read on the observation thread by maybeLogNoHit.
     */
    @Volatile
    private var observationQueryDisabledUntilMillis: Long = 0L

    @Volatile
    private var eventsQueryDisabledUntilMillis: Long = 0L
    /**
     * End time of the last completed event scan (0 means none), plus the package that scan left in
     * front and its resume time. The events thread writes these under the object lock, and
     * clearEventForegroundCache resets them under the same lock.
     */
    private var lastEventScanAtMillis: Long = 0L
    private var lastEventForegroundPackage: String? = null
    private var lastEventForegroundStartedAtMillis: Long = 0L

    /**
     * Returns an empty observation at once for an empty selection or during a cooldown, and
     * otherwise waits up to 2,500 ms for computeLatestObservation. A timeout starts a 5 s
     * cooldown. An exception thrown inside the task, or an interrupted wait, gives an empty result
     * without a cooldown.
     */
    override fun latestObservation(selectedApps: Set<String>): ForegroundAppObservation {
        if (selectedApps.isEmpty()) {
            return emptyObservation()
        }
        val started = System.currentTimeMillis()
        if (started < observationQueryDisabledUntilMillis) {
            return emptyObservation()
        }

        val task = observationExecutor.submit<ForegroundAppObservation> {
            computeLatestObservation(selectedApps)
        }
        return try {
            task.get(OBSERVATION_QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // cancel(true) interrupts the worker; whether a query in progress stops depends on its
            // response to interruption.
            task.cancel(true)
            observationQueryDisabledUntilMillis = System.currentTimeMillis() + OBSERVATION_QUERY_COOLDOWN_MS
            Log.w(
                TAG,
                "Observation query timed out after ${OBSERVATION_QUERY_TIMEOUT_MS}ms; " +
                    "cooldown=${OBSERVATION_QUERY_COOLDOWN_MS}ms"
            )
            emptyObservation()
        } catch (_: Exception) {
            task.cancel(true)
            emptyObservation()
        }
    }

    /**
     * Reports the most recently used package of any kind from the last usage-stats pass. Its age
     * is measured at that pass's end time, not at the time of this call.
     */
    override fun latestRetentionHint(): ForegroundRetentionHint? {
        val packageName = lastUsageStatsAnyPackage ?: return null
        if (lastUsageStatsAnyAgeMillis == Long.MAX_VALUE) {
            return null
        }
        return ForegroundRetentionHint(
            packageName = packageName,
            ageMillis = lastUsageStatsAnyAgeMillis.coerceAtLeast(0L)
        )
    }

    /**
     * The cached package may be any package, not only a selected one. The age is the time since
     * the last scan, not since the package resumed.
     */
    override fun latestForegroundHint(): ForegroundRetentionHint? {
        val packageName = lastEventForegroundPackage ?: return null
        if (lastEventScanAtMillis <= 0L) {
            return null
        }
        return ForegroundRetentionHint(
            packageName = packageName,
            ageMillis = (System.currentTimeMillis() - lastEventScanAtMillis).coerceAtLeast(0L)
        )
    }

    /**
     * Sources are tried from strongest to weakest: events (confidence 1.0), usage stats (0.86 or
     * 0.35), then processes (0.58 to 0.82). The first non-null result wins, and any hit resets the
     * no-hit counter.
     */
    private fun computeLatestObservation(selectedApps: Set<String>): ForegroundAppObservation {
        if (selectedApps.isEmpty()) {
            return emptyObservation()
        }
        val end = System.currentTimeMillis()
        val eventStart = end - EVENT_LOOKBACK_WINDOW_MS
        val usageStatsStart = end - USAGE_STATS_LOOKBACK_WINDOW_MS

        // The events wait of 2,200 ms sits inside the outer 2,500 ms wait, which leaves about 300
        // ms for the usage-stats and process fallbacks before the outer timeout ends the whole
        // lookup.
        val fromEvents = latestFromEventsWithTimeout(selectedApps, eventStart, end)
        if (fromEvents != null) {
            noHitCount = 0
            return fromEvents
        }

        val fromUsageStats = latestFromUsageStats(selectedApps, usageStatsStart, end)
        if (fromUsageStats != null) {
            noHitCount = 0
            return fromUsageStats
        }

        val fromProcess = latestFromRunningProcess(selectedApps, end)
        if (fromProcess != null) {
            noHitCount = 0
            return fromProcess
        }

        noHitCount += 1
        maybeLogNoHit(selectedApps, end)
        return emptyObservation()
    }

    /**
     * Runs latestFromEvents on its own thread. After a timeout, the 5 s cooldown makes
     * computeLatestObservation go straight to the usage-stats and process sources.
     */
    private fun latestFromEventsWithTimeout(
        selectedApps: Set<String>,
        start: Long,
        end: Long
    ): ForegroundAppObservation? {
        val now = System.currentTimeMillis()
        if (now < eventsQueryDisabledUntilMillis) {
            return null
        }

        val task = eventQueryExecutor.submit<ForegroundAppObservation?> {
            latestFromEvents(selectedApps, start, end)
        }
        return try {
            task.get(EVENT_QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            task.cancel(true)
            eventsQueryDisabledUntilMillis = System.currentTimeMillis() + EVENT_QUERY_COOLDOWN_MS
            // With the cache cleared, the next scan starts from the full 10-minute window with no
            // package carried over.
            clearEventForegroundCache()
            Log.w(
                TAG,
                "UsageEvents query timed out after ${EVENT_QUERY_TIMEOUT_MS}ms; " +
                    "cooldown=${EVENT_QUERY_COOLDOWN_MS}ms"
            )
            null
        } catch (_: Exception) {
            task.cancel(true)
            clearEventForegroundCache()
            null
        }
    }

    /**
     * Scans incrementally: it resumes from the cached state and replays only events since the
     * previous scan, tracking the last resumed package that has not been paused or stopped.
     */
    private fun latestFromEvents(
        selectedApps: Set<String>,
        start: Long,
        end: Long
    ): ForegroundAppObservation? {
        // A cache older than 3 minutes is dropped, so the scan starts again from the full window.
        if (lastEventScanAtMillis > 0L && end - lastEventScanAtMillis > EVENT_CACHE_STALE_MS) {
            clearEventForegroundCache()
        }
        // Example: the previous scan ended at T and now end is T+5,000, so queryStart is T-2,000.
        // Replaying that overlap onto the cached state leaves the state unchanged, but events in
        // it that the previous query did not return are still applied.
        val queryStart = if (lastEventScanAtMillis > 0L) {
            (lastEventScanAtMillis - EVENT_QUERY_OVERLAP_MS).coerceAtLeast(end - EVENT_LOOKBACK_WINDOW_MS)
        } else {
            start
        }

        val events = usageStatsManager.queryEvents(queryStart, end)
        val event = UsageEvents.Event()

        var activeForegroundPackage = lastEventForegroundPackage
        // queryStart stands in when no resume time is cached.
        var activeForegroundStartedAtMillis =
            if (lastEventForegroundStartedAtMillis > 0L) {
                lastEventForegroundStartedAtMillis
            } else {
                queryStart
            }

        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            val packageName = event.packageName ?: continue
            when (event.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> {
                    activeForegroundPackage = packageName
                    activeForegroundStartedAtMillis = event.timeStamp.coerceAtLeast(0L)
                }
                UsageEvents.Event.ACTIVITY_PAUSED,
                UsageEvents.Event.ACTIVITY_STOPPED -> {
                    // A pause or stop of some other package does not end the current one.
                    if (packageName == activeForegroundPackage) {
                        activeForegroundPackage = null
                        activeForegroundStartedAtMillis = 0L
                    }
                }
            }
        }

        // The cache is written even when the result is not a selected app, so the next scan can
        // continue from here. A scan cancelled after its timeout has had the cache cleared, so it
        // writes nothing back.
        synchronized(this) {
            if (Thread.currentThread().isInterrupted) return null
            lastEventScanAtMillis = end
            lastEventForegroundPackage = activeForegroundPackage
            lastEventForegroundStartedAtMillis = activeForegroundStartedAtMillis
        }

        val packageName = activeForegroundPackage ?: return null
        if (packageName !in selectedApps) {
            return null
        }
        // Example: resumed at end-95,500 ms gives 95 s. Anything under 1 s reports 1, and the cap
        // is 1,200 s.
        val durationSeconds = ((end - activeForegroundStartedAtMillis) / 1000).toInt()
            .coerceAtLeast(1)
            .coerceAtMost(EVENT_DURATION_CAP_SECONDS)
        return ForegroundAppObservation(
            packageName = packageName,
            durationSeconds = durationSeconds,
            source = ForegroundObservationSource.EVENTS,
            confidenceScore = 1.0
        )
    }

    /**
     * Queries daily buckets over the last 2 hours. It reports a selected package whose foreground
     * total grew since the previous pass, or else one that was interacted with very recently.
     */
    private fun latestFromUsageStats(
        selectedApps: Set<String>,
        start: Long,
        end: Long
    ): ForegroundAppObservation? {
        val stats = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            start,
            end
        )
        // With no stats, all diagnostic fields are reset so the no-hit log and latestRetentionHint
        // do not show an earlier pass.
        if (stats.isEmpty()) {
            lastUsageStatsTotalCount = 0
            lastUsageStatsSelectedCount = 0
            lastUsageStatsAnyPackage = null
            lastUsageStatsAnyAgeMillis = Long.MAX_VALUE
            lastUsageStatsBestDeltaPackage = null
            lastUsageStatsBestDeltaMillis = 0L
            return null
        }
        lastUsageStatsTotalCount = stats.size
        val selectedStats = stats.filter { it.packageName in selectedApps }
        lastUsageStatsSelectedCount = selectedStats.size
        // In this branch lastForegroundTotalsMillis is left as it was, so the next delta spans
        // back to the last pass that did see a selected package.
        if (selectedStats.isEmpty()) {
            lastUsageStatsAnyPackage = null
            lastUsageStatsAnyAgeMillis = Long.MAX_VALUE
            lastUsageStatsBestDeltaPackage = null
            lastUsageStatsBestDeltaMillis = 0L
            return null
        }

        // The most recent interaction is taken over all packages, not only selected ones, so a
        // newer non-selected app blocks both the delta result and the fallback below.
        val latestAnyApp = stats.maxByOrNull { lastInteractionTime(it) } ?: return null
        val latestAnyInteractionAt = lastInteractionTime(latestAnyApp)
        val latestAnyAgeMillis = if (latestAnyInteractionAt > 0L) {
            end - latestAnyInteractionAt
        } else {
            Long.MAX_VALUE
        }
        lastUsageStatsAnyPackage = latestAnyApp.packageName
        lastUsageStatsAnyAgeMillis = latestAnyAgeMillis

        var bestDeltaPackage: String? = null
        var bestDeltaMillis = 0L
        // A window across midnight lists a package once per daily bucket, so its totals are summed.
        selectedStats.groupBy { it.packageName }.forEach { (packageName, usages) ->
            val totalForegroundMillis = usages.sumOf { foregroundTotalTime(it) }
            // put returns the previous total, or null on first sight.
            val previousMillis = lastForegroundTotalsMillis.put(packageName, totalForegroundMillis)
            // A total that shrinks, as when a daily bucket leaves the window, is clamped to 0 and
            // then rejected by the range check.
            val deltaMillis = previousMillis?.let { (totalForegroundMillis - it).coerceAtLeast(0L) } ?: return@forEach
            // Accepted range is 1 s to 40 s inclusive. Example: previous 120,000 and now 135,500
            // give a delta of 15,500, which is accepted; a delta of 50,000 is rejected.
            if (deltaMillis !in ACTIVE_DELTA_THRESHOLD_MS..DELTA_MAX_ACCEPTED_MS) {
                return@forEach
            }
            if (deltaMillis > bestDeltaMillis) {
                bestDeltaMillis = deltaMillis
                bestDeltaPackage = packageName
            }
        }
        lastUsageStatsBestDeltaPackage = bestDeltaPackage
        lastUsageStatsBestDeltaMillis = bestDeltaMillis

        // A delta counts only when the most recently used package of all was used within the last
        // 20 s and is also the package with the largest accepted delta. Example: a delta of 15,500
        // ms is reported as 15 s, capped at 30 s.
        val hasRecentActiveDelta = bestDeltaPackage != null &&
            latestAnyAgeMillis in 0..DELTA_RECENCY_MAX_AGE_MS &&
            bestDeltaPackage == latestAnyApp.packageName
        if (hasRecentActiveDelta) {
            val durationSeconds = (bestDeltaMillis / 1000).toInt()
                .coerceAtLeast(1)
                .coerceAtMost(DELTA_DURATION_CAP_SECONDS)
            return ForegroundAppObservation(
                packageName = bestDeltaPackage,
                durationSeconds = durationSeconds,
                source = ForegroundObservationSource.USAGE_DELTA,
                confidenceScore = 0.86
            )
        }

        // As a fallback, the most recent package must be selected, must have a real timestamp and
        // must be at most 15 s old. Example: an age of 7,200 ms is reported as 7 s, within the 1
        // to 15 s range. The duration here is the time since the last interaction.
        if (latestAnyApp.packageName !in selectedApps) {
            return null
        }
        if (latestAnyInteractionAt <= 0L) {
            return null
        }
        if (latestAnyAgeMillis > FALLBACK_STALENESS_MS) {
            return null
        }
        val durationSeconds = (latestAnyAgeMillis / 1000).toInt()
            .coerceAtLeast(1)
            .coerceAtMost(RECENT_INTERACTION_DURATION_CAP_SECONDS)
        return ForegroundAppObservation(
            packageName = latestAnyApp.packageName,
            durationSeconds = durationSeconds,
            source = ForegroundObservationSource.USAGE_RECENT_INTERACTION,
            confidenceScore = 0.35
        )
    }

    /**
     * From API 29 (Q) on, the latest of the last-used, last-visible and foreground-service
     * timestamps is used.
     */
    private fun lastInteractionTime(stats: UsageStats): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            maxOf(
                stats.lastTimeUsed,
                stats.lastTimeVisible,
                stats.lastTimeForegroundServiceUsed
            )
        } else {
            stats.lastTimeUsed
        }
    }

    /**
     * From API 29 on, the larger of foreground time and visible time is used.
     */
    private fun foregroundTotalTime(stats: UsageStats): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            maxOf(stats.totalTimeInForeground, stats.totalTimeVisible)
        } else {
            stats.totalTimeInForeground
        }
    }

    /**
     * Sentinel for "no hit": null package, 0 s, source NONE, confidence 0.0.
     */
    private fun emptyObservation(): ForegroundAppObservation {
        return ForegroundAppObservation(
            packageName = null,
            durationSeconds = 0,
            source = ForegroundObservationSource.NONE,
            confidenceScore = 0.0
        )
    }

    /**
     * Picks the selected package whose process has the best foreground importance, timing it from
     * when it was first seen.
     */
    private fun latestFromRunningProcess(selectedApps: Set<String>, nowTime: Long): ForegroundAppObservation? {
        // A null process list returns early without clearing the start times.
        val processes = activityManager.runningAppProcesses ?: return null
        var selectedPackage: String? = null
        var selectedProcessImportance = Int.MAX_VALUE
        var selectedProcessRank = Int.MAX_VALUE
        processes.forEach { process ->
            val importance = process.importance
            if (!isForegroundImportance(importance)) {
                return@forEach
            }
            val packageName = process.pkgList?.firstOrNull { it in selectedApps } ?: return@forEach
            val rank = processImportanceRank(importance)
            // A strict comparison means ties keep the process seen first.
            if (rank < selectedProcessRank) {
                selectedProcessRank = rank
                selectedProcessImportance = importance
                selectedPackage = packageName
            }
        }
        // With no selected app in front the run is over, so the next sighting starts afresh.
        val packageName = selectedPackage ?: run {
            processForegroundStartedAtMillis.clear()
            return null
        }
        // On first sighting the start is nowTime, so the duration is 1 s. Example: first seen at T
        // and again at T+42,000 gives 42 s, capped at 600 s.
        val startedAt = processForegroundStartedAtMillis[packageName] ?: nowTime

        // Only packages that are no longer selected are dropped. Other selected packages keep
        // their start times, so switching between two selected apps keeps each app's original
        // start until a pass finds none in front.
        val staleKeys = processForegroundStartedAtMillis.keys.filter { it !in selectedApps && it != packageName }
        staleKeys.forEach(processForegroundStartedAtMillis::remove)
        processForegroundStartedAtMillis[packageName] = startedAt
        val durationSeconds = ((nowTime - startedAt) / 1000).toInt()
            .coerceAtLeast(1)
            .coerceAtMost(PROCESS_DURATION_CAP_SECONDS)
        return ForegroundAppObservation(
            packageName = packageName,
            durationSeconds = durationSeconds,
            source = ForegroundObservationSource.RUNNING_PROCESS,
            confidenceScore = processConfidence(selectedProcessImportance)
        )
    }

    /**
     * Only foreground, visible and top-sleeping processes count.
     */
    private fun isForegroundImportance(importance: Int): Boolean {
        return importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
            importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE ||
            importance == RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING
    }

    /**
     * Lower rank means more clearly in front. It decides which process wins in
     * latestFromRunningProcess.
     */
    private fun processImportanceRank(importance: Int): Int {
        return when (importance) {
            RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> 0
            RunningAppProcessInfo.IMPORTANCE_VISIBLE -> 1
            RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING -> 2
            else -> Int.MAX_VALUE
        }
    }

    /**
     * Confidence falls as importance moves away from a process that is fully in the foreground.
     */
    private fun processConfidence(processImportance: Int): Double {
        return when (processImportance) {
            RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> 0.82
            RunningAppProcessInfo.IMPORTANCE_VISIBLE -> 0.68
            RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING -> 0.58
            else -> PROCESS_SOURCE_CONFIDENCE
        }
    }

    /**
     * Uses the same lock as the write-back in latestFromEvents, so a clear and a write-back never
     * interleave.
     */
    private fun clearEventForegroundCache() = synchronized(this) {
        lastEventScanAtMillis = 0L
        lastEventForegroundPackage = null
        lastEventForegroundStartedAtMillis = 0L
    }

    /**
     * Logs at most once every 12 s. An event cache age of -1 means there is no cache, and each
     * cooldown shows the time it has left, floored at 0.
     */
    private fun maybeLogNoHit(selectedApps: Set<String>, nowTime: Long) {
        if (nowTime - lastNoHitLogAtMillis < NO_HIT_LOG_INTERVAL_MS) {
            return
        }
        lastNoHitLogAtMillis = nowTime
        val eventCacheAgeMillis = if (lastEventScanAtMillis > 0L) {
            nowTime - lastEventScanAtMillis
        } else {
            -1L
        }
        Log.w(
            TAG,
            "No foreground hit (count=$noHitCount). selected=${selectedApps.joinToString()}" +
                " eventCachePkg=${lastEventForegroundPackage ?: "-"}" +
                " eventCacheAgeMs=$eventCacheAgeMillis" +
                " usageStats(total=$lastUsageStatsTotalCount" +
                " selected=$lastUsageStatsSelectedCount" +
                " latestAny=${lastUsageStatsAnyPackage ?: "-"}" +
                " latestAnyAgeMs=$lastUsageStatsAnyAgeMillis" +
                " bestDeltaPkg=${lastUsageStatsBestDeltaPackage ?: "-"}" +
                " bestDeltaMs=$lastUsageStatsBestDeltaMillis)" +
                " eventsCooldownMs=${(eventsQueryDisabledUntilMillis - nowTime).coerceAtLeast(0L)}" +
                " observationCooldownMs=${(observationQueryDisabledUntilMillis - nowTime).coerceAtLeast(0L)}"
        )
    }

    private companion object {
        const val TAG = "PeldaTorGuardUsage"

        const val EVENT_LOOKBACK_WINDOW_MS = 10 * 60 * 1000L
        const val USAGE_STATS_LOOKBACK_WINDOW_MS = 2 * 60 * 60 * 1000L
        const val EVENT_DURATION_CAP_SECONDS = 20 * 60
        const val PROCESS_DURATION_CAP_SECONDS = 10 * 60
        const val EVENT_QUERY_TIMEOUT_MS = 2_200L
        const val EVENT_QUERY_COOLDOWN_MS = 5_000L
        const val EVENT_QUERY_OVERLAP_MS = 2_000L
        const val EVENT_CACHE_STALE_MS = 3 * 60 * 1000L
        const val OBSERVATION_QUERY_TIMEOUT_MS = 2_500L
        const val OBSERVATION_QUERY_COOLDOWN_MS = 5_000L
        const val PROCESS_SOURCE_CONFIDENCE = 0.72
        const val ACTIVE_DELTA_THRESHOLD_MS = 1_000L
        const val DELTA_MAX_ACCEPTED_MS = 40_000L
        const val DELTA_RECENCY_MAX_AGE_MS = 20_000L
        const val FALLBACK_STALENESS_MS = 15_000L
        const val DELTA_DURATION_CAP_SECONDS = 30
        const val RECENT_INTERACTION_DURATION_CAP_SECONDS = 15
        const val NO_HIT_LOG_INTERVAL_MS = 12_000L
    }
}
