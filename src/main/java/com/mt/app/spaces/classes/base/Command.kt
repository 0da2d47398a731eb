package com.mt.app.spaces.classes.base

/**
 * A piece of work handed to a view, controller or request to run later. Most commands override
 * execute; commands given to a request as its outcome override onComplete (with the result) or
 * onFail (with the error code and the server's text). run() executes, so a command can go where a
 * Runnable is expected.
 */
abstract class Command : Runnable {
    open fun execute() {
    }

    override fun run() {
        execute()
    }

    /**
     * The work finished with a result; by default the command just executes.
     */
    open fun onComplete(o: Any?) {
        execute()
    }

    /**
     * The work failed; by default the failure is ignored.
     */
    open fun onFail(code: Int, description: String?) {
    }
}
