/*
 * Describes one menu row, built through the companion factories, which each set a type code and
 * the fields that type uses. Service and custom links are parsed from JSON objects and load their
 * icons from the app assets under sidebar/, with a white variant picked for dark themes. Each
 * instance takes outerId from a counter shared by the class, so items created in order get
 * increasing ids. Parse and asset failures are caught inside the factories, so a partly filled
 * item is still returned with its type set.
 */
package com.mt.app.spaces.classes

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Parcelable

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.MusicTrackModel

import java.io.IOException
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

class MenuItem : BaseModel() {
    var text: CharSequence? = null
        private set
    var additionalText: CharSequence? = null
        private set
    /**
     * Holds a color resource id, not an ARGB value: the color getter resolves it through
     * ContextCompat.getColor. Only getSeparator sets it.
     */
    private var mColor: Int = 0
    var type: Int = 0
        private set
    var track: MusicTrackModel? = null
        private set
    var url: String? = null
        private set
    var param: String? = null
        private set
    /**
     * Stays -1 unless a JSON factory reads an id; getCustomLinkFromJSON leaves it at -1 when the
     * object has no id key.
     */
    var id = -1
        private set
    override var outerId = -1
    var settingsURL: String? = null
        private set
    var iconName: String? = null
        private set
    var counter: Int = 0
        private set
    var counterUrl: String? = null
        private set
    var imageUrl: String? = null
        private set
    /**
     * Holds the icon loaded from assets by a factory. It is null when loading failed or the
     * factory sets none, and then drawable falls back.
     */
    private var mDrawable: Drawable? = null
    var clickCommand: Command? = null
        private set

    /**
     * Возвращает Id, сгенерированный глобально
     * @return Id
     */
    val nextId: Int
        /**
         * Increments the class-wide globalCount and returns the new value, so the first MenuItem
         * gets 1, the next gets 2, and so on.
         */
        @Synchronized get() {
            globalCount++
            return globalCount
        }

    var additionalCounter: Int = 0
        private set
    var additionalDrawable: Drawable? = null
        private set

    /**
     * Never null: without a loaded icon it returns a new transparent ColorDrawable on each access.
     */
    val drawable: Drawable
        get() = mDrawable ?: ColorDrawable(Color.TRANSPARENT)

    val color: Int
        get() {
            // Needs mColor to hold a valid color resource id, as set by getSeparator.
            return ContextCompat.getColor(SpacesApp.instance, mColor)
        }

    init {
        // Runs for every construction, including the factories, so each item gets the next outerId
        // from the shared counter.
        outerId = nextId
    }

    /**
     * Gives the item the next counter value, so its outerId no longer matches that of any item
     * numbered before it.
     */
    fun changeIndex() {
        this.outerId = nextId
    }

    fun clearCounter() {
        counter = 0
    }

    fun getCount(): Int {
        return 0
    }

    fun setText(value: String?) {
        text = value
    }

    fun setAdditionalText(value: String?) {
        additionalText = value
    }

    /**
     * Stores the track and copies its title and artist into text and additionalText, the same two
     * fields getPlayer fills.
     */
    fun setTrack(value: MusicTrackModel) {
        track = value
        setText(track!!.title)
        setAdditionalText(track!!.artist)
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    object SECTION_TYPE {
        const val SHARED_ZONE = 7
    }

    companion object {

        /**
         * Shared by all instances. It is read and advanced only through nextId.
         */
        private var globalCount: Int = 0
        /**
         * Type codes stored in type; each factory below sets one. No constant here uses 3 or 4,
         * and TYPE_TITLE shares the value 7 with SECTION_TYPE.SHARED_ZONE.
         */
        const val TYPE_ITEM = 0
        const val TYPE_SEPARATOR = 1
        const val TYPE_USER = 2
        const val TYPE_LOGO = 5
        const val TYPE_SERVICE_LINK = 6
        const val TYPE_TITLE = 7
        const val TYPE_CUSTOM_ICON_LINK = 8
        const val TYPE_SEARCH = 9
        const val TYPE_PLAYER = 10
        const val TYPE_NATIVE_ITEM = 11

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<MenuItem>()

        fun getUser(): MenuItem {
            val item = MenuItem()
            item.type = TYPE_USER
            return item
        }

        fun getString(value: String?): MenuItem {
            val item = MenuItem()
            item.type = TYPE_ITEM
            item.text = value
            return item
        }

        fun getTitle(value: String?, url: String?, settingUrl: String?): MenuItem {
            val item = MenuItem()
            item.type = TYPE_TITLE
            item.text = value
            item.url = url
            item.settingsURL = settingUrl
            return item
        }

        fun getLogo(): MenuItem {
            val item = MenuItem()
            item.type = TYPE_LOGO
            return item
        }

        fun getPlayer(title: String?, artist: String?): MenuItem {
            val item = MenuItem()
            item.type = TYPE_PLAYER
            item.text = title
            item.additionalText = artist
            return item
        }

        /**
         * color is a resource id, which the color getter resolves later.
         */
        fun getSeparator(color: Int): MenuItem {
            val item = MenuItem()
            item.type = TYPE_SEPARATOR
            item.mColor = color
            return item
        }

        /**
         * The search item keeps value in url and hint in param; it has no separate hint field.
         */
        fun getSearch(value: String?, hint: String?): MenuItem {
            val item = MenuItem()
            item.type = TYPE_SEARCH
            item.url = value
            item.param = hint
            return item
        }

        /**
         * id, full_name and URL are read in order inside one try. A missing key stops reading at
         * that point and leaves the later fields at their defaults. The icon is still attempted,
         * and the item is returned as TYPE_SERVICE_LINK.
         */
        fun getServiceLinkFromJSON(obj: JSONObject, isDarkTheme: Boolean): MenuItem {
            val item = MenuItem()
            try {
                item.id = obj.getInt("id")
                item.text = obj.getString("full_name")
                item.url = obj.getString("URL")
                if (obj.has("friends_count")) {
                    item.additionalCounter = obj.getInt("friends_count")
                }
                // Any positive birthday count adds the cake badge as additionalDrawable; an absent
                // or zero count leaves it null.
                if (obj.optInt("friends_borned_today_cnt", 0) > 0) {
                    try {
                        item.additionalDrawable = SpacesApp.instance.assets.open("sidebar/cake_2x.png").use {
                            Drawable.createFromStream(it, null)
                        }
                    } catch (e: IOException) {
                        val message = "bad friends icon $e"
                    }

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                var icon = obj.getString("icon")
                // Rewrites names ending in _bright.png to a bundled variant. For example,
                // options_bright.png becomes menu_white_2x.png in dark theme or menu_2x.png
                // otherwise, and mail_bright.png becomes mail_2x.png in light theme. Because
                // find() matches anywhere, any prefix before the word characters is dropped. A
                // name without the suffix is opened unchanged.
                val m = Pattern.compile("([\\w]+)_bright.png").matcher(icon)
                if (m.find()) {
                    val name = if ("options" == m.group(1)) "menu" else m.group(1)
                    icon = if (isDarkTheme) name + "_white_2x.png" else name + "_2x.png"
                }
                item.mDrawable = SpacesApp.instance.assets.open("sidebar/$icon").use {
                    Drawable.createFromStream(it, null)
                }
            } catch (e: JSONException) {
                val message = "bad menu icon $e"
            } catch (e: IOException) {
                val message = "bad menu icon $e"
            }

            item.type = TYPE_SERVICE_LINK
            return item
        }

        /**
         * Unlike service links, a missing id key is allowed and leaves id at -1. The title is
         * parsed as legacy-mode HTML into styled text.
         */
        fun getCustomLinkFromJSON(obj: JSONObject, isDarkTheme: Boolean): MenuItem {
            val item = MenuItem()
            try {
                if (obj.has("id")) {
                    item.id = obj.getInt("id")
                }
                item.text = HtmlCompat.fromHtml(obj.getString("title"), HtmlCompat.FROM_HTML_MODE_LEGACY)
                item.url = obj.getString("URL")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                // The icon source is chosen in this order: a named icon, else a remote image URL,
                // else the bundled links icon picked by theme.
                if (obj.has("icon")) {
                    item.iconName = obj.getString("icon")
                } else if (obj.has("image")) {
                    item.imageUrl = obj.getString("image")
                } else {
                    val icon = if (isDarkTheme) "links_white_2x.png" else "links_2x.png"
                    item.mDrawable = SpacesApp.instance.assets.open("sidebar/$icon").use {
                        Drawable.createFromStream(it, null)
                    }
                }
                // A counter is kept only when it is present and non-null. counterURL is then
                // required; if it is missing, the JSONException leaves counter set with counterUrl
                // null.
                if (obj.has("counter") && !obj.isNull("counter")) {
                    item.counter = obj.getInt("counter")
                    item.counterUrl = obj.getString("counterURL")
                }
            } catch (e: JSONException) {
                val message = "bad menu icon $e"
            } catch (e: IOException) {
                val message = "bad menu icon $e"
            }

            // The type follows the icon source. An object with only title and URL gets the bundled
            // icon and TYPE_SERVICE_LINK, while one with an image key gets TYPE_CUSTOM_ICON_LINK.
            item.type = if (item.iconName == null && item.imageUrl == null) TYPE_SERVICE_LINK else TYPE_CUSTOM_ICON_LINK
            return item
        }

        fun getNativeItem(
            isDarkTheme: Boolean,
            text: String?,
            icon: String,
            clickCommand: Command?
        ): MenuItem {
            val item = MenuItem()
            item.type = TYPE_NATIVE_ITEM
            item.clickCommand = clickCommand
            item.text = text
            try {
                // icon is a base name, so settings becomes settings_white_2x.png in dark theme or
                // settings_2x.png otherwise. If the asset cannot be opened, the item keeps a null
                // icon and drawable returns the transparent fallback.
                val iconName = if (isDarkTheme) icon + "_white_2x.png" else icon + "_2x.png"
                item.mDrawable = SpacesApp.instance.assets.open("sidebar/$iconName").use {
                    Drawable.createFromStream(it, null)
                }
            } catch (e: IOException) {
                val message = "Bad icon in native item! $e"
            }

            return item
        }
    }
}
