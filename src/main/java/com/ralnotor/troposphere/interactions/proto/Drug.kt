package com.ralnotor.troposphere.interactions.proto

import net.jarlehansen.protobuf.javame.input.InputReader
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl
import java.io.IOException

/**
 * Protobuf message for one drug of the interactions database: drug_id is field 1, name field 2 and
 * groups (indexes into the group table, repeated) field 3. Equal drugs have equal fields; id, the
 * drug's index in the drug table, is set by whoever read it from there and is not compared.
 */
data class Drug(val drugId: Int, val name: String, val groups: List<Int>) {

    var id: Int = 0

    companion object {
        private const val fieldNumberDrugId = 1
        private const val fieldNumberName = 2
        private const val fieldNumberGroups = 3

        @Throws(IOException::class)
        fun parseFrom(data: ByteArray): Drug {
            val inputReader = InputReader(data, DefaultUnknownTagHandlerImpl.newInstance())
            var drugId = 0
            var name = ""
            val groups = ArrayList<Int>()
            var fieldNumber = inputReader.nextFieldNumber
            while (fieldNumber > 0) {
                when (fieldNumber) {
                    fieldNumberDrugId -> drugId = inputReader.readInt(fieldNumber)
                    fieldNumberName -> name = inputReader.readString(fieldNumber)
                    fieldNumberGroups -> groups.add(inputReader.readInt(fieldNumber))
                    else -> inputReader.getPreviousTagDataTypeAndReadContent()
                }
                fieldNumber = inputReader.nextFieldNumber
            }
            return Drug(drugId, name, groups)
        }
    }
}
