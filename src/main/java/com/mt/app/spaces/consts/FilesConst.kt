package com.mt.app.spaces.consts

object FilesConst {
    /**
     * The type of the files that a directory of each type holds.
     */
    @JvmField
    val FILE_DIR_TYPE_TO_FILE_TYPE: Map<Int, Int> = hashMapOf<Int, Int>().apply {
        put(ObjectConst.TYPE.FILE_DIR, ObjectConst.TYPE.FILE)
        put(ObjectConst.TYPE.MUSIC_DIR, ObjectConst.TYPE.MUSIC)
        put(ObjectConst.TYPE.PICTURE_DIR, ObjectConst.TYPE.PICTURE)
        put(ObjectConst.TYPE.VIDEO_DIR, ObjectConst.TYPE.VIDEO)
    }
}
