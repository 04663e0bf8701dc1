/*
 * Drives JsonWriterBuilder with encoders for two small classes and compares exact JSON strings.
 * One Room, holding a null name, a nested Sensor, a list, a map and a Date, is encoded both with
 * and without ignoring nulls. A builder with no registered encoders must fail on any object.
 */
package app.json

import com.google.firebase.encoders.EncodingException
import com.google.firebase.encoders.ObjectEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class JsonWriterBuilderTest {
    class Room(val name: String?, val sensor: Sensor, val readings: List<Int>, val limits: Map<String, Double>, val seen: Date)
    class Sensor(val id: String)

    private fun builder() = JsonWriterBuilder().configure { config ->
        config.registerEncoder(Sensor::class.java, ObjectEncoder<Sensor> { sensor, context -> context.add("id", sensor.id) })
        config.registerEncoder(Room::class.java, ObjectEncoder<Room> { room, context ->
            context.add("name", room.name).add("sensor", room.sensor).add("readings", room.readings)
                .add("limits", room.limits).add("seen", room.seen)
        })
    }

    /**
     * Date(0) is the epoch, so the expected date text is 1970-01-01T00:00:00.000Z; the null name
     * tests both null modes.
     */
    private val room = Room(null, Sensor("LYWSD02"), listOf(1, 2), mapOf("max" to 30.5), Date(0))

    @Test
    fun encodesNestedObjectsListsMapsDatesAndNullMembers() {
        assertEquals("""{"name":null,"sensor":{"id":"LYWSD02"},"readings":[1,2],"limits":{"max":30.5},"seen":"1970-01-01T00:00:00.000Z"}""",
            builder().createWriter().encode(room))
        // Only the null member disappears; every other member and its order stay the same.
        assertEquals("""{"sensor":{"id":"LYWSD02"},"readings":[1,2],"limits":{"max":30.5},"seen":"1970-01-01T00:00:00.000Z"}""",
            builder().setIgnoreNullValues(true).createWriter().encode(room))
    }

    @Test
    fun aTypeWithNoEncoderThrows() {
        // The builder has no encoders here, so Sensor reaches the fallback, which must throw.
        val error = assertThrows(EncodingException::class.java) { JsonWriterBuilder().createWriter().encode(Sensor("x")) }
        assertEquals("Couldn't find encoder for type app.json.JsonWriterBuilderTest.Sensor", error.message)
    }
}
