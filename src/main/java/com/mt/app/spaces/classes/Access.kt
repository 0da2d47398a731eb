/*
 * Maps an integer access type to an icon name, a localized title and a drawable. Both lookups go
 * through companion maps keyed by the TYPE codes. The title is resolved once, at construction,
 * through SpacesApp.s. The drawable is built from an asset path every time iconDrawable is read.
 */
package com.mt.app.spaces.classes

import android.graphics.drawable.Drawable

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

class Access(val type: Int) {
	object TYPE {
		const val NA = 0
		const val OWNER_ONLY = 1
		const val FRIENDS_ONLY = 2
		const val FRIENDS_OF_FRIENDS = 3
		const val BY_PASSWORD = 4
		const val BY_ACCESS_LIST = 5
		const val COMM_MEMBERS = 6
		const val COMM_MODERS = 7
		const val COMM_ADMINS = 8
		const val USERS = 9
	}

	val icon: String? = TYPE_TO_ICON[type]
	/**
	 * The !! makes construction throw a NullPointerException for any code that is not a key of
	 * TYPE_TO_TITLE, for example 10.
	 */
	val title: String = SpacesApp.s(TYPE_TO_TITLE[type]!!)

	/**
	 * Not cached: each read builds the "access/<icon>.png" path again and calls SpacesApp.a with
	 * it.
	 */
	val iconDrawable: Drawable?
		get() = SpacesApp.a("access/$icon.png")

	companion object {
		val TYPE_TO_ICON: Map<Int, String> = hashMapOf(
				TYPE.NA to "ac_all_darkblue_2x",
				TYPE.OWNER_ONLY to "ac_user_red_2x",
				TYPE.FRIENDS_ONLY to "ac_friends_green_2x",
				TYPE.FRIENDS_OF_FRIENDS to "ac_fof_green_2x",
				TYPE.BY_PASSWORD to "ac_password_gold_2x",
				TYPE.BY_ACCESS_LIST to "ac_group_darkgreen_2x",
				TYPE.COMM_MEMBERS to "ac_friends_grey_2x",
				TYPE.COMM_MODERS to "ac_friends_grey_2x",
				TYPE.COMM_ADMINS to "ac_friends_grey_2x",
				TYPE.USERS to "ac_users_magenta_2x"
		)

		val TYPE_TO_TITLE: Map<Int, Int> = hashMapOf(
				TYPE.NA to R.string.access_all,
				TYPE.OWNER_ONLY to R.string.access_owner,
				TYPE.FRIENDS_ONLY to R.string.access_friends,
				TYPE.FRIENDS_OF_FRIENDS to R.string.access_friends_and_friends_of_friends,
				TYPE.BY_PASSWORD to R.string.access_password,
				TYPE.BY_ACCESS_LIST to R.string.access_list,
				TYPE.COMM_MEMBERS to R.string.access_comm_members,
				TYPE.COMM_MODERS to R.string.access_comm_moders,
				TYPE.COMM_ADMINS to R.string.access_comm_admins,
				TYPE.USERS to R.string.access_users
		)
	}
}
