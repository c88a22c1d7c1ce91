/*
 * Turns accelerometer readings into three smoothed scores from 0 to 1: how much the device moves,
 * how much its orientation shifted since the previous sample, and how flat it lies. start
 * registers this object for sensor events and stop unregisters it. onSensorChanged updates the
 * volatile scores on each event, and latestObservation reads them from any thread. Without an
 * accelerometer, start does nothing and the scores stay 0.
 */
package dev.peldator.guard.monitor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.sqrt

class AccelerometerMotionSignalMonitor(context: Context) : MotionSignalMonitor, SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    /**
     * Running low-pass estimate of gravity that starts at zero, so early events weigh mostly on
     * the raw reading scaled by 0.2.
     */
    private var gravity = FloatArray(3)
    private var lastGravityUnit = FloatArray(3)

    @Volatile private var motionScore: Double = 0.0
    @Volatile private var poseDeltaScore: Double = 0.0
    @Volatile private var flatnessScore: Double = 0.0

    override fun start() {
        accelerometer?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun stop() {
        sensorManager.unregisterListener(this)
    }

    override fun latestObservation(): MotionObservation {
        return MotionObservation(
            motionScore = motionScore,
            poseDeltaScore = poseDeltaScore,
            flatnessScore = flatnessScore,
        )
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Low-pass filter isolates gravity; the remainder is linear acceleration.
        val alpha = 0.8f
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0]
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1]
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2]

        val linearX = event.values[0] - gravity[0]
        val linearY = event.values[1] - gravity[1]
        val linearZ = event.values[2] - gravity[2]

        val linearMagnitude = sqrt((linearX * linearX + linearY * linearY + linearZ * linearZ).toDouble()).toFloat()
        // Linear acceleration is scaled so that 3 m/s² maps to 1. For example, a magnitude of 1.5
        // gives 0.5, and from a previous score of 0 smooth yields 0.15.
        val motion = (linearMagnitude / 3.0f).coerceIn(0f, 1f)
        motionScore = smooth(motionScore, motion.toDouble())

        // Floored at a tiny positive value so the divisions below never divide by zero.
        val gravityMagnitude = sqrt((gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]).toDouble()).toFloat()
            .coerceAtLeast(0.0001f)

        val currentUnit = floatArrayOf(
            gravity[0] / gravityMagnitude,
            gravity[1] / gravityMagnitude,
            gravity[2] / gravityMagnitude,
        )

        val deltaMean = (
            abs(currentUnit[0] - lastGravityUnit[0]) +
                abs(currentUnit[1] - lastGravityUnit[1]) +
                abs(currentUnit[2] - lastGravityUnit[2])
            ) / 3.0f

        poseDeltaScore = smooth(poseDeltaScore, deltaMean.coerceIn(0f, 1f).toDouble())

        // Share of the gravity direction along z: 1 when the device lies flat, near 0 when it
        // stands upright.
        val flatness = abs(currentUnit[2]).coerceIn(0f, 1f).toDouble()
        flatnessScore = smoothFlatness(flatnessScore, flatness)

        lastGravityUnit = currentUnit
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun smooth(previous: Double, current: Double): Double {
        return 0.7 * previous + 0.3 * current
    }

    private fun smoothFlatness(previous: Double, current: Double): Double {
        return 0.8 * current + 0.2 * previous
    }
}
