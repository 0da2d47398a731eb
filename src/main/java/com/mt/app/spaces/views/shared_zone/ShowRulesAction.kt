/*
 * Callable that shows RulesFragment, passing null and the given text to setupAndShow.
 */
package com.mt.app.spaces.views.shared_zone

import com.mt.app.spaces.fragments.RulesFragment

internal object ShowRulesAction : (String?)->Unit
{
    override fun invoke(text: String?)
    {
        RulesFragment.setupAndShow(null, text)
    }
}
