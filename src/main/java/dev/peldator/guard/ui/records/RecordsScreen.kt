/*
 * Renders the records tab as one scrolling column: a header, a streak card, a mood line, then
 * either an empty-state card or up to ten event rows built from the runtimeEvents list the caller
 * passes in. Only the event section depends on input. Each EventRow gets its status label from a
 * fallback chain, its dot color from eventDotColor, and its clock time from formatEventTime. Every
 * composable here reads its colors from LocalMFColors.current.
 */
package dev.peldator.guard.ui.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.peldator.guard.data.GuardRuntimeEvent
import dev.peldator.guard.ui.components.FoxCard
import dev.peldator.guard.ui.components.FoxIllustration
import dev.peldator.guard.ui.components.FoxPose
import dev.peldator.guard.ui.theme.LocalMFColors
import dev.peldator.guard.ui.theme.MFRadius
import dev.peldator.guard.ui.theme.MFSpacing
import dev.peldator.guard.ui.theme.MFType
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * “本本”页 — 连续天数卡片 + 心情句子 + 最近事件（最多 10 条）。
 */
@Composable
fun RecordsScreen(
    runtimeEvents: List<GuardRuntimeEvent>,
    modifier: Modifier = Modifier,
) {
    val c = LocalMFColors.current
    // rememberScrollState keeps the scroll offset across recompositions. Because verticalScroll is
    // applied to a plain Column rather than a lazy list, all event rows are composed at once. The
    // take(10) below is what bounds how many rows get built.
    val scroll = rememberScrollState()
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(horizontal = MFSpacing.s5),
    ) {
        Spacer(Modifier.height(MFSpacing.s5))
        Text(text = "小狐小本本", color = c.textPrimary, style = MFType.displayM)
        Spacer(Modifier.height(MFSpacing.s1))
        Text(
            text = "这些夜里，它都悄悄记下来了。",
            color = c.textTertiary,
            style = MFType.bodyM,
        )

        Spacer(Modifier.height(MFSpacing.s4))

        // streak card
        FoxCard {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MFSpacing.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FoxIllustration(pose = FoxPose.WalkSide, size = 54.dp, periodMillis = 3200)
                Column {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(text = "7", color = c.accentSoft, style = MFType.numeralLarge)
                        Spacer(Modifier.size(MFSpacing.s1))
                        Text(text = "晚连着", color = c.textTertiary, style = MFType.caption)
                    }
                    Text(
                        text = "离你的 11 晚纪录，还差 4 晚。",
                        color = c.textTertiary,
                        style = MFType.caption,
                    )
                }
            }
        }

        Spacer(Modifier.height(MFSpacing.s3))

        // mood sentence
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MFRadius.s)
                .background(c.accentPrimary.copy(alpha = 0.06f))
                .padding(horizontal = MFSpacing.s3, vertical = MFSpacing.s3),
            horizontalArrangement = Arrangement.spacedBy(MFSpacing.s2),
            verticalAlignment = Alignment.Top,
        ) {
            Text(text = "🦊", style = MFType.bodyM)
            Text(
                text = "这几天的你，看起来比前阵子松快一点点。",
                color = c.textSecondary,
                style = MFType.bodyS,
            )
        }

        Spacer(Modifier.height(MFSpacing.s5))

        // 最近事件列表
        Text(text = "最近记下的事", color = c.textSecondary, style = MFType.headingM)
        Spacer(Modifier.height(MFSpacing.s2))
        // An empty list shows the illustrated placeholder instead of rows. Otherwise take(10)
        // keeps the first ten in the caller's order, and a list of 3 shows 3 rows. Each row is
        // followed by its own s2 spacer, including the last one.
        if (runtimeEvents.isEmpty()) {
            EmptyEventsCard()
        } else {
            runtimeEvents.take(10).forEach { e ->
                EventRow(e)
                Spacer(Modifier.height(MFSpacing.s2))
            }
        }
        // The large bottom spacer leaves extra room after the last card, so the end of the list
        // can scroll past the bottom edge.
        Spacer(Modifier.height(MFSpacing.s20))
    }
}

@Composable
private fun EmptyEventsCard() {
    val c = LocalMFColors.current
    FoxCard {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The empty state uses a larger, lying pose with a slightly slower period than the
            // 54dp walking fox in the streak card.
            FoxIllustration(pose = FoxPose.LyingFront, size = 120.dp, periodMillis = 3400)
            Spacer(Modifier.height(MFSpacing.s2))
            Text(text = "这里还空空的", color = c.textSecondary, style = MFType.bodyL)
            Spacer(Modifier.height(2.dp))
            Text(
                text = "等夜里进了目标 App，小狐就会悄悄记一笔。",
                color = c.textTertiary,
                style = MFType.bodyS,
            )
        }
    }
}

@Composable
private fun EventRow(event: GuardRuntimeEvent) {
    val c = LocalMFColors.current
    FoxCard(
        contentPadding = PaddingValues(MFSpacing.s3),
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot color is computed before the Box, so the row's leading dot reflects the
            // event's decision kind.
            val dotColor = eventDotColor(event)
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(dotColor),
            )
            Spacer(Modifier.size(MFSpacing.s2))
            // weight(1f) gives the text column all the width left in the row. This pushes the time
            // text to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // The label falls back in order. A non-blank statusText wins. Otherwise the
                // decisionState name is lowercased with its first letter capitalised, so a name
                // such as WAITING_NOW becomes Waiting_now with underscores kept. If decisionState
                // is null, the fixed phrase is used.
                val status = event.statusText.ifBlank {
                    event.decisionState?.name?.lowercase()?.replaceFirstChar { it.uppercase() }
                        ?: "小狐记了一笔"
                }
                Text(text = status, color = c.textPrimary, style = MFType.bodyM)
                Text(
                    text = "前台 App：${event.foregroundApp?.take(24) ?: "-"} · 电量 ${event.batteryPercent}%",
                    color = c.textTertiary,
                    style = MFType.caption,
                )
            }
            Text(
                text = formatEventTime(event.updatedAtMillis),
                color = c.textTertiary,
                style = MFType.caption,
            )
        }
    }
}

// Dot color by decision kind name; unknown or missing kinds use the secondary text color.
@Composable
private fun eventDotColor(event: GuardRuntimeEvent): Color {
    val c = LocalMFColors.current
    // The when matches on the enum constant's name string rather than the constant itself. A null
    // decisionKind also falls through to the else branch.
    return when (event.decisionKind?.name) {
        "ADVANCE" -> c.accentPrimary
        "ACT" -> c.textDanger
        "RESET", "CANCEL" -> c.textTertiary
        else -> c.textSecondary
    }
}

private fun formatEventTime(millis: Long): String {
    // A new formatter is built on every call. The pattern is 24-hour hours and minutes only, in
    // the device's default zone, so millis 0 in a UTC zone gives "00:00". Events from different
    // days at the same clock time look identical.
    val fmt = DateTimeFormatter.ofPattern("HH:mm")
    return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(fmt)
}
