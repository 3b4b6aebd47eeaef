/*
 * Attaches a state-change listener to a Pi4J digital I/O through addListener.
 */
package uk.co.ixrerix.door.util

import com.pi4j.io.gpio.digital.Digital
import com.pi4j.io.gpio.digital.DigitalStateChangeListener

fun Digital<*, *, *>.listen(listener: DigitalStateChangeListener) {
    addListener(listener)
}
