/*
 * Holds integer codes for audience categories in an ACL TYPE namespace. The class has no state or
 * behavior of its own, so callers compare plain Int values against these constants.
 */
package com.mt.app.spaces.classes

class ACL {
	object TYPE {
		const val NA = 0
		const val USER = 1
		const val ALL = 2
		const val FRIENDS = 3
		const val FRIENDS_OF_FRIENDS = 4
		const val COMM_MEMBERS = 5
		const val COMM_MODERS = 6
		const val COMM_ADMINS = 7
		const val AUTHED_BY_PASSWORD = 8
		const val CUSTOM = 9
		const val CITY_AREA_RESIDENT = 10
		const val STREET_RESIDENT = 11
		const val HOUSE_RESIDENT = 12
		const val SCHOOLMATES = 13
		const val COLLEGEMATES = 14
		const val COWORKERS = 15
		const val BROTHER_SOLDIERS = 16
		const val NEIGHBORS = 17
		const val SITE_USERS = 18
		const val EMAIL = 19
		const val USERS = 20
	}
}
