/*
 * Renders a scrollable settings screen with three cards: a slider for the put-down lock delay, a
 * read-only snooze count taken from the intensity policy, and a slider for the battery floor. Each
 * slider reports every drag step through its setter callback, and calls onCommitChanges only when
 * the drag ends. This lets the caller update state live and persist once per gesture. Leaving
 * through the top bar's back action also commits before navigating back. Every number shown is
 * read from the passed GuardSettings or policy, so the screen only changes after the caller writes
 * new settings back.
 */
package dev.peldator.guard.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.peldator.guard.core.IntensityLevel
import dev.peldator.guard.core.IntensityUiPolicy
import dev.peldator.guard.data.GuardSettings
import dev.peldator.guard.ui.components.FoxCard
import dev.peldator.guard.ui.components.FoxScaffold
import dev.peldator.guard.ui.components.FoxTopBar
import dev.peldator.guard.ui.components.FoxWhyTip
import dev.peldator.guard.ui.theme.MFSpacing
import dev.peldator.guard.ui.theme.MFType
import dev.peldator.guard.ui.theme.LocalMFColors

/**
 * Keeps no state of its own apart from the scroll position; the caller owns the settings and
 * decides what each setter and commit does.
 */
@Composable
fun RuleDetailScreen(
    settings: GuardSettings,
    onBack: () -> Unit,
    onSetPutDownLockDelayMinutes: (Int) -> Unit,
    onSetBatteryFloor: (Int) -> Unit,
    onCommitChanges: () -> Unit,
) {
    val colors = LocalMFColors.current
    val scroll = rememberScrollState()
    // Derived again on each recomposition from the current intensity level, so switching levels
    // elsewhere updates the snooze card; only maxSnoozeCount is read here.
    val policy = IntensityUiPolicy.of(settings.intensityLevel)
    // Keyed on both callbacks so the top bar gets the same lambda instance while they are
    // unchanged. Commit runs before onBack so any pending edits are saved before the screen
    // leaves.
    val backWithSave = remember(onCommitChanges, onBack) { { onCommitChanges(); onBack() } }

    FoxScaffold(
        topBar = { FoxTopBar(title = "再细一点", onBack = backWithSave) },
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = MFSpacing.s5),
        ) {
            // ── 先等等再提醒 ──────────────────────────────
            FoxCard {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "先等等再提醒（分钟）",
                            color = colors.textPrimary,
                            style = MFType.bodyL,
                        )
                        // The weighted spacer takes all free width and pushes the value text to
                        // the right edge of the row.
                        Spacer(Modifier.weight(1f))
                        Text(
                            "${settings.putDownLockDelayMinutes}",
                            color = colors.accentPrimary,
                            style = MFType.numeralMedium,
                        )
                    }
                    Spacer(Modifier.height(MFSpacing.s1))
                    Text(
                        "给你一点把手机放下的时间。Light / Standard 才会用到这一步，Strict 会直接收尾。",
                        color = colors.textTertiary,
                        style = MFType.caption,
                    )
                    Spacer(Modifier.height(MFSpacing.s2))
                    // The slider has no steps, so it moves continuously over 1..30. The float is
                    // truncated rather than rounded, so 7.8 is reported as 7, and 30 is reached
                    // only at the far end of the track. The thumb follows the drag only once the
                    // caller writes the new value back into settings. Remembering the lambda per
                    // setter keeps its identity stable across recompositions.
                    Slider(
                        value = settings.putDownLockDelayMinutes.toFloat(),
                        onValueChange = remember(onSetPutDownLockDelayMinutes) {
                            { v ->
                                onSetPutDownLockDelayMinutes(v.toInt())
                            }
                        },
                        onValueChangeFinished = onCommitChanges,
                        valueRange = 1f..30f,
                        colors = SliderDefaults.colors(
                            thumbColor = colors.accentPrimary,
                            activeTrackColor = colors.accentPrimary,
                            inactiveTrackColor = colors.borderSubtle,
                        ),
                    )
                }
            }
            FoxWhyTip("让小狐先轻轻叫你，再决定要不要合上屏。")
            Spacer(Modifier.height(MFSpacing.s3))

            // ── 今晚最多赖几回（只读，由档位映射）────────────
            FoxCard {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "今晚最多赖几回",
                            color = colors.textPrimary,
                            style = MFType.bodyL,
                        )
                        Spacer(Modifier.weight(1f))
                        // Shown without a control, because the count comes from the intensity
                        // policy rather than from settings and can only change by changing the
                        // level.
                        Text(
                            "${policy.maxSnoozeCount} 次",
                            color = colors.accentPrimary,
                            style = MFType.numeralMedium,
                        )
                    }
                    Spacer(Modifier.height(MFSpacing.s1))
                    // The numbers in this caption are fixed text, not read from the policy, so
                    // they need editing by hand whenever the policy mapping changes.
                    Text(
                        "每次固定赖 3 分钟。Light=1 / Standard=3 / Strict=0，跟着档位走。",
                        color = colors.textTertiary,
                        style = MFType.caption,
                    )
                }
            }
            // Used as an expression with no else branch, so the when must cover every
            // IntensityLevel. Adding a new level will not compile until it gets a tip here.
            val snoozeTip = when (settings.intensityLevel) {
                IntensityLevel.LIGHT -> "温和档只能赖 1 次，再来就得乖乖睡啦。"
                IntensityLevel.STANDARD -> "标准档最多赖 3 次，差不多就是最后的余地啦。"
                IntensityLevel.STRICT -> "严格档不让赖床，到点就收手机。"
            }
            FoxWhyTip(snoozeTip)
            Spacer(Modifier.height(MFSpacing.s3))

            // ── 电量太低就先歇（Android）──────────────────
            FoxCard {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "电量太低就先歇",
                            color = colors.textPrimary,
                            style = MFType.bodyL,
                        )
                        Spacer(Modifier.weight(1f))
                        Text(
                            "${settings.batteryReserveFloor}%",
                            color = colors.accentPrimary,
                            style = MFType.numeralMedium,
                        )
                    }
                    Spacer(Modifier.height(MFSpacing.s1))
                    Text(
                        "电量掉到这个数以下，小狐就先不守了，免得明早连闹钟都没电。仅 Android。",
                        color = colors.textTertiary,
                        style = MFType.caption,
                    )
                    Spacer(Modifier.height(MFSpacing.s2))
                    // Works like the delay slider but over 5..50 percent, with the same
                    // truncation. For example, 49.9 is reported as 49. The drag commits through
                    // onCommitChanges when it finishes.
                    Slider(
                        value = settings.batteryReserveFloor.toFloat(),
                        onValueChange = remember(onSetBatteryFloor) {
                            { v ->
                                onSetBatteryFloor(v.toInt())
                            }
                        },
                        onValueChangeFinished = onCommitChanges,
                        valueRange = 5f..50f,
                        colors = SliderDefaults.colors(
                            thumbColor = colors.accentPrimary,
                            activeTrackColor = colors.accentPrimary,
                            inactiveTrackColor = colors.borderSubtle,
                        ),
                    )
                }
            }
            FoxWhyTip("先把电留给明早。")
            // A larger bottom gap than between cards, so the last tip can scroll clear of the
            // screen's bottom edge.
            Spacer(Modifier.height(MFSpacing.s12))
        }
    }
}
