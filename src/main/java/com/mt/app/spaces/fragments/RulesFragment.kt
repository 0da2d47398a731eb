/*
 * Dialog that shows rules text, taken either from a "text" argument or from a bundled asset chosen
 * by type, with a title that matches the type. setupAndShow builds the fragment with its arguments
 * and shows it on the current activity. The alreadyTryShow flag blocks further shows until
 * onDestroyView clears it. onCreateDialog reads the type from the arguments before createView uses
 * it, and adds an accept button only while the app reports the rules as not accepted. Accepting
 * records it and runs the onAccept command.
 */
package com.mt.app.spaces.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import java.io.IOException
import java.io.InputStream

@Suppress("deprecation")
class RulesFragment : DialogFragment(), DialogInterface.OnClickListener {
    object TYPE {
        const val RULES = 1
        const val KARMA = 2
        const val CHANNELS = 3
        const val CHAT = 4
    }

    /**
     * Both maps must contain the current type, because the lookups use !! and any other value
     * throws.
     */
    private val TYPE_TO_FILE_NAME: Map<Int, String> = mapOf(
            TYPE.RULES to "rules.txt",
            TYPE.KARMA to "karma_info.txt",
            TYPE.CHANNELS to "channels_info.txt",
            TYPE.CHAT to "chat_rules.txt"
    )
    private val TYPE_TO_TITLE: Map<Int, String> = mapOf(
            TYPE.RULES to SpacesApp.s(R.string.rules),
            TYPE.KARMA to SpacesApp.s(R.string.karma_rules),
            TYPE.CHANNELS to SpacesApp.s(R.string.channels_and_how_to_use_it),
            TYPE.CHAT to SpacesApp.s(R.string.chat_rules)
    )

    private var onAccept: Command? = null
    var type: Int = TYPE.RULES

    fun createView(inflater: LayoutInflater, savedInstanceState: Bundle?): View {
        val mainView: View = inflater.inflate(R.layout.rules_view, null, false)

        val textView: TextView = mainView.findViewById(R.id.rules)
        textView.movementMethod = LinkMovementMethod.getInstance()

        // A "text" argument takes priority over the asset file.
        val text = if (arguments != null && requireArguments().containsKey("text")) {
            requireArguments().getString("text")
        }
        else {
            try {
                // The asset is read into a buffer sized by available() and decoded as UTF-8. On
                // IOException the text becomes empty.
                val inputStream: InputStream = SpacesApp.getInstance().assets.open(TYPE_TO_FILE_NAME[type]!!)
                val size: Int = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()
                String(buffer)
            }
            catch (e: IOException) {
                e.printStackTrace()
                ""
            }
        }

        textView.text = Toolkit.processText(text)
        return mainView
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
            // acceptRules runs before the onAccept callback, and the dialog is dismissed last.
            DialogInterface.BUTTON_POSITIVE -> {
                SpacesApp.getInstance().acceptRules()
                onAccept?.execute()
                dialog.dismiss()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)

        if (arguments != null) {
            // Must run before createView, which picks the asset file by type.
            type = requireArguments().getInt("rules_type", TYPE.RULES)
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
        val inflater: LayoutInflater = LayoutInflater.from(activity)

        builder.setView(createView(inflater, savedInstanceState))
                .setTitle(TYPE_TO_TITLE[type]!!)
        if (!SpacesApp.getInstance().isRulesAccepted) {
            builder.setPositiveButton(R.string.accept, this)
                    .setNegativeButton(R.string.close, this)
        }
        else {
            builder.setNegativeButton(R.string.close, this)
        }
        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the guard so the next setupAndShow call can open the dialog again.
        alreadyTryShow = false
    }

    companion object {
        var alreadyTryShow: Boolean = false

        /**
         * Настраивает и показывает диалог.
         *
         * @param specialType можно не указывать, тогда правила ресурса
         */
        @JvmStatic
        @JvmOverloads
        fun setupAndShow(onAccept: Command?, text: String? = null, specialType: Int = TYPE.RULES) {
            // не показываем диалог повторно, пока он открыт
            if (alreadyTryShow) {
                return
            }
            alreadyTryShow = true

            val rulesFragment = RulesFragment()
            val bundle = Bundle()
            if (text != null) {
                bundle.putString("text", text)
            }
            bundle.putInt("rules_type", specialType)
            rulesFragment.arguments = bundle
            // onAccept is kept only in the instance field, not in the arguments bundle.
            rulesFragment.onAccept = onAccept

            if (SpacesApp.getInstance().currentActivity != null) {
                rulesFragment.show(SpacesApp.getInstance().currentActivity!!.supportFragmentManager, RulesFragment::class.java.name)
            }
            else {
                // There is no activity to show on, so the guard is cleared to keep later calls
                // from being blocked.
                alreadyTryShow = false
            }
        }
    }
}
