/*
 * Binds one DiaryPageModel into an inflated diary page layout. The constructor looks up each child
 * view once, and setModel fills them, switching each section between VISIBLE and GONE depending on
 * which model fields are set. Header, subject and attachment rendering is handed to showContent,
 * which runs between the model's onStartShowContent and onShowContent hooks. setModel reads
 * isPreview in several places, so the flag has to be set before binding. Publishing a postponed
 * page calls setModel again with the model the controller returns, so the same view is rebound in
 * place.
 */
package com.mt.app.spaces.views.diary

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.DiaryActivity
import com.mt.app.spaces.activities.diary.fragments.CreateDiaryTopicFragment
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.DiaryController
import com.mt.app.spaces.fragments.AccessFragment
import com.mt.app.spaces.models.diary.DiaryPageModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.views.ActionBarView
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RoundCountView
import com.mt.app.spaces.views.base.UpdateDrawableTextView
import com.mt.app.spaces.views.containers.AttachmentsWrapper
import com.mt.app.spaces.views.layouts.ShareLayout
import com.mt.app.spaces.views.polls.PollView
import com.mt.app.spaces.views.text.PagedTextView

class DiaryPageView : LinearLayout {
    private val avatarView: CorneredImageView
    private val dateView: TextView
    private val tagsView: TextView
    private val commContainer: LinearLayout
    private val commNameView: TextView
    private val channelContainer: LinearLayout
    private val channelNameView: TextView
    private val mHeaderView: UpdateDrawableTextView
    private val mSubjectView: PagedTextView
    private val mAuthorWidget: LinearLayout
    private val mAdultView: RoundCountView
    private val mElseAttachContainer: LinearLayout
    private val mMainAttachContainer: LinearLayout
    private var mActionBar: ActionBarView
    private var accessView: ButtonView
    private var optionsView: ButtonView
    private val isPinned: AppCompatImageView
    private val shareContainer: LinearLayout
    private val pollView: PollView

    private var changeView: ButtonView
    private var publishView: ButtonView

    /**
     * Read by setModel for the options button, the access button and the action bar, so it must be
     * assigned before setModel to take effect.
     */
    var isPreview = false

    constructor(context: Context) : super(context) {
        // Inflating with attachToRoot set to true makes the layout's views children of this
        // LinearLayout, so every findViewById below depends on this call coming first.
        LayoutInflater.from(context).inflate(R.layout.diary_page_view, this, true)

        // Автор
        mAuthorWidget = findViewById(R.id.author_widget)
        dateView = findViewById(R.id.date)
        avatarView = findViewById(R.id.avatar)
        avatarView.setColorBackground(SpacesApp.c(R.color.avatar_background))
        mAdultView = findViewById(R.id.adult)

        // Тема
        mSubjectView = findViewById(R.id.diary_subject)
        mSubjectView.setCustomAttachBackground(R.drawable.message_reply_background)

        // Страница
        mHeaderView = findViewById(R.id.diary_header)
        mMainAttachContainer = findViewById(R.id.diary_attach_container)
        shareContainer = findViewById(R.id.share_layout)
        mElseAttachContainer = findViewById(R.id.diary_else_attach_container)

        // Под постом
        mActionBar = findViewById(R.id.diary_action_bar)
        accessView = findViewById(R.id.access)
        accessView.setTextColor(R.color.button_view_gray)
        optionsView = findViewById(R.id.options)
        optionsView.setTextColor(R.color.grey_to_black)

        commContainer = findViewById(R.id.comm_container)
        commNameView = findViewById(R.id.comm_name)
        channelContainer = findViewById(R.id.channel_container)
        channelNameView = findViewById(R.id.channel_name)

        tagsView = findViewById(R.id.tags)
        // Without LinkMovementMethod the ClickableSpans built for tags in setModel would never
        // receive taps.
        tagsView.movementMethod = LinkMovementMethod.getInstance()

        isPinned = findViewById(R.id.is_pinned)

        pollView = findViewById(R.id.poll)

        changeView = findViewById(R.id.change_button)
        changeView.setTextColor(R.color.grey_to_black)
        publishView = findViewById(R.id.publish_button)
        publishView.setTextColor(R.color.grey_to_black)
    }

    /**
     * Called only from setModel, after onStartShowContent. Each section is hidden when its data is
     * missing, so rebinding a reused view does not leave stale content visible.
     */
    private fun showContent(context: Context, model: DiaryPageModel) {
        // Заголовок
        if (!TextUtils.isEmpty(model.header)) {
            val content: CharSequence = Toolkit.prepareTextForView(model.header!!, mHeaderView)
            mHeaderView.text = content
            mHeaderView.visibility = VISIBLE
        } else {
            mHeaderView.visibility = GONE
        }

        // Основной блок
        if (model.subject != null) {
            mSubjectView.setModel(model.subject!!)
            // The subject view's attachments are stored on the model before onShowContent runs, so
            // that hook can already see them.
            model.activeAttaches = mSubjectView.attachments
            mSubjectView.visibility = VISIBLE
        } else {
            mSubjectView.visibility = GONE
        }

        // mainAttaches and elseAttaches are read only after this call. Both are asserted non-null
        // with !!, so a null list throws here instead of hiding the container.
        model.onShowContent()

        // Медиаконтент
        if (model.mainAttaches!!.size > 0) {
            mMainAttachContainer.visibility = VISIBLE
            // Old wrappers are removed first, so binding the same view again does not stack
            // attachment lists.
            mMainAttachContainer.removeAllViews()
            val wrapper = AttachmentsWrapper(context)
            wrapper.setList(model.mainAttaches, ArrayList())
            wrapper.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            mMainAttachContainer.addView(wrapper)
        } else {
            mMainAttachContainer.visibility = GONE
        }
        if (model.elseAttaches!!.size > 0) {
            mElseAttachContainer.visibility = VISIBLE
            mElseAttachContainer.removeAllViews()
            val wrapper = AttachmentsWrapper(context)
            wrapper.setList(model.elseAttaches, ArrayList())
            // Unlike the main block, which fills the width, secondary attachments only take the
            // width of their content.
            wrapper.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            mElseAttachContainer.addView(wrapper)
        } else {
            mElseAttachContainer.visibility = GONE
        }
    }

    /**
     * Fills every section from the model in a fixed order. The final block for postponed pages
     * decides whether the action bar is shown, which overrides the visibility set in the
     * action-bar section.
     */
    @SuppressLint("SetTextI18n")
    fun setModel(model: DiaryPageModel) {
        model.onStartShowContent()

        // Опции: скрываются, только если заполнены все три поля доступа
        if (!isPreview && (TextUtils.isEmpty(model.access!!.edit) || TextUtils.isEmpty(model.access!!.fix) || TextUtils.isEmpty(model.access!!.delete))) {
            // The options button is shown only outside preview and only when at least one of the
            // edit, fix or delete access fields is empty.
            optionsView.setOnClickListener { view -> DiaryViewUtils.optionsClick(view.context, model, isPinned) }
            optionsView.visibility = VISIBLE
        } else {
            optionsView.visibility = GONE
        }

        // Автор
        val author = model.author
        // Only AuthorUserModel authors are rendered. For any other author type the widget keeps
        // its previous children.
        if (author is AuthorUserModel) {
            author.setCommName(model.commName)
            mAuthorWidget.removeAllViews()
            mAuthorWidget.addView(model.author!!.display(context))
        }
        if (model.avatar != null) {
            // The avatar size from the model is given in dp and is converted before it is applied.
            // This is done before the picture is loaded into the view.
            avatarView.setWidth(Toolkit.dp(model.avatar!!.width))
            avatarView.setHeight(Toolkit.dp(model.avatar!!.height))
            SpacesApp.loadPictureInView(model.avatar!!.url!!, avatarView)
        }
        dateView.text = model.time
        if (model.isAdult) {
            mAdultView.visibility = VISIBLE
        } else {
            mAdultView.visibility = GONE
        }

        // Содержимое страницы
        mSubjectView.setExternalPlaylist(true)
        // setExternalPlaylist is called just before this, and showContent is where
        // mSubjectView.setModel runs, so the flag is already set when the subject is bound.
        showContent(context, model)

        // Репост / вложения под темой
        if (model.isShare) {
            shareContainer.removeAllViews()
            val shareLayout = ShareLayout(context, model.shareModel)
            val lpShare = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // Adds 4dp of margin on the left and right and 8dp at the bottom, with no margin on
            // top.
            lpShare.setMargins(Toolkit.dpToPx(4), 0, Toolkit.dpToPx(4), Toolkit.dpToPx(8))
            shareLayout.layoutParams = lpShare
            shareContainer.addView(shareLayout)
            shareContainer.visibility = VISIBLE
        } else {
            shareContainer.visibility = GONE
        }

        // Кнопки действий
        if (model.actionBarModel != null && model.actionBarInfoModel != null) {
            // A missing share URL is passed to the action bar as an empty string instead of null.
            val url = if (model.urlForShare == null) "" else model.urlForShare!!
            mActionBar.setInfo(url, model.actionBarModel!!, model.actionBarInfoModel!!)
            mActionBar.setOnEditClick {
                CreateDiaryTopicFragment.setupAndShow(model.outerId)
            }
            mActionBar.visibility = VISIBLE
        } else {
            mActionBar.visibility = GONE
        }

        // Кнопка управления
        val accessSettings = model.accessSettings
        // The third argument is built as an underscore, the outer id, another underscore and the
        // type. For example, outerId 42 and type 3 give "_42_3".
        if (accessSettings != null) AccessFragment.transformToAccessButton(accessView, model.outerId, "_" + model.outerId + "_" + model.type, accessSettings, isPreview = isPreview)

        // Ссылка на сообщество
        if (model.community != null) {
            commNameView.text = model.community!!.getText()
            commNameView.setOnClickListener { view -> MainActivity.redirectOnClick(view, model.community!!.url!!) }
            commContainer.visibility = VISIBLE
        } else {
            commContainer.visibility = GONE
        }

        // Ссылка на канал
        if(model.channelWidget != null){
            channelNameView.text = model.channelWidget!!.getName()
            channelNameView.setOnClickListener { view -> MainActivity.redirectOnClick(view, model.channelWidget!!.getURL()) }
            channelContainer.visibility = VISIBLE
        } else {
            channelContainer.visibility = GONE
        }

        // Теги
        if (model.tags!!.isNotEmpty()) {
            val tagsTxt = SpacesApp.s(R.string.tags_is)
            val tagsBuilder = SpannableStringBuilder(tagsTxt).append(" ")
            // Only the prefix text is colored. The space appended after it falls outside the span.
            tagsBuilder.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.warn_text)), 0, tagsTxt.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            var i = 0
            for (tag in model.tags!!) {
                tagsBuilder.append(tag.getText())
                // Each span covers just the tag text that was appended. For example, with a
                // 5-character prefix the builder holds 6 characters, appending "cats" makes it 10
                // and the span is 6..10, ", " brings it to 12, and "dogs" gets 12..16.
                tagsBuilder.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        if (!TextUtils.isEmpty(tag.url)) {
                            MainActivity.redirectOnClick(widget, tag.url!!)
                        }
                    }

                    // Turning off underlining makes tags look like plain colored text while
                    // staying clickable. A tag with an empty url does nothing when tapped.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }
                }, tagsBuilder.length - tag.getText().length, tagsBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The separator is skipped after the last tag, so the text never ends with a
                // trailing comma.
                if (i != model.tags!!.size - 1) tagsBuilder.append(", ")
                i++
            }

            tagsView.setText(SpannableString(tagsBuilder))
            tagsView.visibility = VISIBLE
        } else {
            tagsView.visibility = GONE
        }

        // Индикатор фиксации
        if (model.isFixed) {
            isPinned.visibility = VISIBLE
        } else {
            isPinned.visibility = GONE
        }

        // Опрос
        if (model.pollWidget != null) {
            pollView.setModel(model.pollWidget!!)
            pollView.visibility = VISIBLE
        } else {
            pollView.visibility = GONE
        }

        if (model.postponed) {
            changeView.visibility = VISIBLE
            changeView.setOnClickListener(OnClickListener {
                CreateDiaryTopicFragment.setupAndShow(model.outerId)
            })

            publishView.visibility = VISIBLE
            publishView.setOnClickListener(OnClickListener {
                // The callback may come back off the main thread, so the rebinding is posted to
                // the UI thread.
                DiaryController.publish(model.outerId) { newModel ->
                    SpacesApp.runUI {
                        // Rebinds this same view with the published model. The new model would
                        // normally not be postponed, so the else branch hides the change and
                        // publish buttons.
                        setModel(newModel)
                        (context as? DiaryActivity)?.fillCommentForm(newModel)
                    }
                }
            })

            // While a page is postponed, the change and publish buttons take the place of the
            // action bar.
            mActionBar.visibility = GONE
        } else {
            changeView.visibility = GONE
            publishView.visibility = GONE
            // Outside preview the action bar is made visible here even when the action-bar section
            // hid it because its models were null.
            mActionBar.visibility = if (isPreview) GONE else VISIBLE
        }
    }
}
