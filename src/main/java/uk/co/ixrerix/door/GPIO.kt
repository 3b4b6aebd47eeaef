package uk.co.ixrerix.door

import com.pi4j.Pi4J
import com.pi4j.io.gpio.digital.DigitalInput
import com.pi4j.io.gpio.digital.DigitalOutput

import uk.co.ixrerix.door.util.listen

/**
 * The Raspberry Pi's pins (BCM numbering): the lights on 17, and the door sensor on 27.
 */
object GPIO {

    /**
     * Providers come from the classpath; the tests use the mock plugin, which is why they can cast
     * door to MockDigitalInput.
     */
    private val pi4j = Pi4J.newAutoContext()

    private val lightsPin = pi4j.create(DigitalOutput.newConfigBuilder(pi4j).address(17))

    val door = pi4j.create(DigitalInput.newConfigBuilder(pi4j).address(27))

    var lights: Boolean
        get() = lightsPin.isHigh
        set(value) {
            lightsPin.setState(value)
        }

    /**
     * Runs on first use of GPIO, so the listener exists from startup; each HIGH state records an
     * event and takes a photo.
     */
    init {
        // The sensor goes HIGH when the door opens.
        door.listen { if (it.state().isHigh) Door.record("door") }
    }
}
