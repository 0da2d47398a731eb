/*
 * Provides a string callback that ignores its argument, for callers that need one but have nothing
 * to do.
 */
package com.mt.app.spaces.activities.diary.fragments

class NoOpStringLambda : (String) -> Unit {
	override fun invoke(it: String) {
		// no-op
	}
}
