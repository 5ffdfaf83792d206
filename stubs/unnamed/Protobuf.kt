// Stand-ins for protobuf's CodedOutputStream, message, schema and message-info types, which the
// served library keeps internal. ProtoOutput writes the wire format into a stream.
package unnamed

import java.io.IOException
import java.io.OutputStream

class ProtoOutput(private val out: OutputStream) {
    @JvmField
    var wrapper: RouterApi? = null

    @Throws(IOException::class)
    fun writeTag(fieldNumber: Int, wireType: Int) {
        writeUInt32NoTag((fieldNumber shl 3) or wireType)
    }

    @Throws(IOException::class)
    fun writeUInt32NoTag(value: Int) {
        var rest = value
        while ((rest and 0x7F.inv()) != 0) {
            out.write((rest and 0x7F) or 0x80)
            rest = rest ushr 7
        }
        out.write(rest)
    }
}

interface ProtoMessage {
    fun serializedSize(schema: ProtoSchema): Int
}

interface ProtoSchema {
    @Throws(IOException::class)
    fun writeTo(message: Any?, writer: RouterApi)
}

interface ProtoMessageInfo

object FactoryErrors {
    @JvmStatic
    fun noFactory(message: String) {
        throw UnsupportedOperationException(message)
    }
}
