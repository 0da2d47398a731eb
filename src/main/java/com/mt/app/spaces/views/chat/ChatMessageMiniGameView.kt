/*
 * Renders a mini-game chat card from a ChatMessageMiniGameModel. The constructor inflates the
 * layout and caches each child view, and setModel then hands each part of the model to its own
 * bind method. Each bind method either fills its views and makes them visible or hides them, so
 * the card can be rebound with a new model. The players list is cleared and rebuilt on each bind,
 * and per-player rows are built in code. The open button posts an event through the Observation
 * singleton when it is tapped.
 */
package com.mt.app.spaces.views.chat

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.chat.ChatMessageMiniGameModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView

class ChatMessageMiniGameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val gameImage: CorneredImageView
    private val gameTitle: TextView
    private val gameDescription: TextView
    private val gameStatus: TextView
    private val progressContainer: LinearLayout
    private val progressTitle: TextView
    private val progress: ProgressBar
    private val playersContainer: LinearLayout
    private val playersTitle: TextView
    private val playersList: LinearLayout
    private val openButton: ButtonView

    init {
        LayoutInflater.from(context).inflate(R.layout.chat_message_mini_game_view, this, true)
        orientation = VERTICAL

        gameImage = findViewById(R.id.game_image)
        // Rounds the image corners to 4dp and sets a background colour under the picture.
        gameImage.setRadius(Toolkit.dpToPx(4))
        gameImage.setColorBackground(SpacesApp.c(R.color.avatar_background))
        gameTitle = findViewById(R.id.game_title)
        gameDescription = findViewById(R.id.game_description)
        gameStatus = findViewById(R.id.game_status)
        // The status label gets a rounded background in the inactive colour.
        gameStatus.background = SpacDrawableUtils.getAroundBackground(R.color.inactive)
        progressContainer = findViewById(R.id.progress_container)
        progressTitle = findViewById(R.id.progress_title)
        progress = findViewById(R.id.progress)
        playersContainer = findViewById(R.id.players_container)
        playersTitle = findViewById(R.id.players_title)
        playersList = findViewById(R.id.players_list)
        openButton = findViewById(R.id.open_button)
        openButton.setBackground(R.drawable.button)
    }

    fun setModel(model: ChatMessageMiniGameModel) {
        bindImage(model)
        setTextOrHide(gameTitle, model.title)
        setTextOrHide(gameDescription, model.description)
        // Joins the non-blank status and round texts with a space and pads the result with one
        // space on each side; e.g. "Live" and "Round 2" become " Live Round 2 ". When both are
        // blank, takeIf yields null and the label is hidden.
        setTextOrHide(
            gameStatus,
            listOf(model.status?.text, model.roundNumber?.text)
                .filter { !it.isNullOrBlank() }
                .joinToString(" ")
                .takeIf { it.isNotEmpty() }
                ?.let { " $it " }
        )
        bindProgress(model.progress)
        bindPlayers(model.players, model.maxPlayers)
        bindButton(model)
    }

    private fun bindImage(model: ChatMessageMiniGameModel) {
        // A blank image URL hides the image; otherwise the blurred flag picks which loader fills
        // it.
        if (model.image.isBlank()) {
            gameImage.visibility = GONE
            return
        }
        gameImage.visibility = VISIBLE
        if (model.blurred) {
            SpacesApp.loadBlurredPictureInView(model.image, gameImage)
        } else {
            SpacesApp.loadPictureInView(model.image, gameImage)
        }
    }

    private fun bindProgress(progressModel: ChatMessageMiniGameModel.ProgressModel?) {
        // A missing progress or a total of zero or less hides the block, so the division below
        // never divides by zero.
        if (progressModel == null || progressModel.total <= 0) {
            progressContainer.visibility = GONE
            return
        }

        // The value is computed as a float and then truncated; e.g. current 3 of total 8 gives
        // 37.5 and then 37. Values outside 0..100, such as current above total, are clamped.
        val progressValue = ((progressModel.current * 100f) / progressModel.total)
            .toInt()
            .coerceIn(0, 100)
        progressTitle.text = SpacesApp.s(
            R.string.mini_game_progress,
            progressValue,
            progressModel.current,
            progressModel.total
        )
        progress.progress = progressValue
        progressContainer.visibility = VISIBLE
    }

    private fun bindPlayers(
        players: ArrayList<ChatMessageMiniGameModel.PlayerModel>,
        maxPlayers: Int
    ) {
        // Old rows are removed before the empty check, so an empty list leaves no stale rows
        // behind the hidden container.
        playersList.removeAllViews()
        if (players.isEmpty()) {
            playersContainer.visibility = GONE
            return
        }

        // With a positive maxPlayers the title shows count over maximum, e.g. 3 of 5 as "(3/5)";
        // otherwise only the plain label is shown.
        playersTitle.text = if (maxPlayers > 0) {
            "Игроки (${players.size}/$maxPlayers):"
        } else {
            "Игроки:"
        }

        players.forEach { player ->
            playersList.addView(createPlayerView(player))
        }
        playersContainer.visibility = VISIBLE
    }

    /**
     * Builds a vertical row holding the player's name and metric and, when the player has progress
     * with a positive total, a 4dp-high bar under it.
     */
    private fun createPlayerView(player: ChatMessageMiniGameModel.PlayerModel): View {
        val itemContainer = LinearLayout(context).apply {
            orientation = VERTICAL
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = Toolkit.dpToPx(4)
            }
        }
        val titleView = TextView(context).apply {
            // Null or blank parts are dropped, so a player without a metric shows only the name.
            text = listOf(player.name, player.metric)
                .filter { !it.isNullOrBlank() }
                .joinToString(" ")
            setTextColor(SpacesApp.c(R.color.colorBlack))
        }
        itemContainer.addView(titleView)

        // Uses the same 0..100 percentage rule as bindProgress, and no bar is added when total is
        // zero or less.
        player.progress?.takeIf { it.total > 0 }?.let { playerProgress ->
            val playerProgressValue = ((playerProgress.current * 100f) / playerProgress.total)
                .toInt()
                .coerceIn(0, 100)
            itemContainer.addView(ProgressBar(
                context,
                null,
                android.R.attr.progressBarStyleHorizontal
            ).apply {
                max = 100
                progress = playerProgressValue
                progressDrawable = SpacesApp.d(R.drawable.progress_horizontal_spaces)
                layoutParams = LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Toolkit.dpToPx(4)
                ).apply {
                    topMargin = Toolkit.dpToPx(3)
                }
            })
        }
        return itemContainer
    }

    private fun bindButton(model: ChatMessageMiniGameModel) {
        val buttonModel = model.openButton
        val buttonText = buttonModel?.value.orEmpty()
        // A null button model or blank text hides the button, and a null model counts as enabled.
        openButton.visibility = if (buttonText.isBlank()) GONE else VISIBLE
        openButton.setText(buttonText)
        openButton.isEnabled = !(buttonModel?.isDisabled ?: false)
        openButton.setTextColor(R.color.colorWhite, false, false)

        // A disabled button loses its listener and returns early, so no tap posts the event.
        if (buttonModel?.isDisabled == true) {
            openButton.setOnClickListener(null)
            return
        }
        buttonModel?.let { button ->
            openButton.setOnClickListener {
                // Posts event 91 with the button's "mini-games-invite" data.
                Observation.getInstance().post(
                    91,
                    button.getData("mini-games-invite")
                )
            }
        }
    }

    /**
     * TextUtils.isEmpty hides the view only for null or an empty string; text made only of spaces
     * is still shown.
     */
    private fun setTextOrHide(view: TextView, text: String?) {
        if (TextUtils.isEmpty(text)) {
            view.visibility = GONE
            return
        }
        view.text = text
        view.visibility = VISIBLE
    }
}
