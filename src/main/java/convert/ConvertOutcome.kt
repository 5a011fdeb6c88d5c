package convert

import java.io.File

/** End of one ConvertSession.convert: the written clip, or the error that stopped it. */
data class ConvertOutcome(val file: File?, val error: Throwable?)
