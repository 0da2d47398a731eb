package com.mt.app.spaces.exceptions

/**
 * The file is larger than the upload limit (in bytes). Trying again cannot help.
 */
class FileSizeLimitException(val limit: Long) :
    LoadException("Размер файла больше ${limit / (1024 * 1024)} МБ") {
    override val isRepeatable: Boolean
        get() = false
}
