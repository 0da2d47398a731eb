/*
 * Numbers the OAuth login providers and maps each code to the name of its login URL key; a code
 * outside 1..5 has no entry and yields null.
 */
package com.mt.app.spaces.consts

object OAuthConst {
    object PROVIDER {
        const val VK = 1
        const val ODNOKLASSNIKI = 2
        const val MY_MIR = 3
        const val FACEBOOK = 4
        const val YANDEX = 5
    }

    val PROVIDER_TO_LINK_NAME: Map<Int, String> = hashMapOf<Int, String>().apply {
        put(PROVIDER.VK, "vk_login_URL")
        put(PROVIDER.ODNOKLASSNIKI, "ok_login_URL")
        put(PROVIDER.MY_MIR, "mail_ru_login_URL")
        put(PROVIDER.FACEBOOK, "facebook_login_URL")
        put(PROVIDER.YANDEX, "yandex_login_URL")
    }
}
