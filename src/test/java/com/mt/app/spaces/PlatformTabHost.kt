package com.mt.app.spaces

import android.widget.TabHost
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/**
 * Lets the platform's TabHost run under Robolectric (used as @Config(shadows = [PlatformTabHost::class,
 * PlatformTabHost.Spec::class])): Robolectric's own shadow of it keeps the tabs in a list and builds a tab's content as
 * soon as the tab is declared, where the platform builds it when the tab is first shown; the emoji keyboard
 * (EmojiView) declares its sticker tabs on a worker thread before their sets are kept.
 */
@Implements(TabHost::class)
class PlatformTabHost : ShadowViewGroup() {
    @Implements(TabHost.TabSpec::class)
    class Spec
}
