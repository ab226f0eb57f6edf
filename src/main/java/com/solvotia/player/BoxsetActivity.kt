/*
 * Shows one boxset, read from the launching intent, with a collapsing header and a list of its
 * videos. The first image becomes the background and an optional second image the logo. The enter
 * transition is held until the background load ends, whether it succeeds or fails. Once the header
 * is measured, it is pinned at that height and, after 500 ms, animated down to a third of the
 * screen while the logo and title shrink. At the same moment the first page of the boxset's feed
 * is requested and its first section fills the list.
 */
package com.solvotia.player

import android.animation.ValueAnimator
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.solvotia.player.adapters.AnywhereSectionAdapter

class BoxsetActivity : AppCompatActivity() {
    lateinit var listItems: RecyclerView
    lateinit var layoutContent: LinearLayout
    lateinit var layoutBackground: RelativeLayout
    lateinit var txtBackground: View
    lateinit var imgLogo: ImageView
    lateinit var imgBackground: ImageView
    lateinit var txtTitle: TextView
    /**
     * Stays null until onCreate reads the intent extra, and the later non-null assertions make
     * that extra required.
     */
    var boxsetItem: BoxsetItem? = null
    val TAG = this::class.java.simpleName
    /**
     * Neither paging value changes in this class, so only the first page of 20 items is ever
     * requested.
     */
    private var pageIndex = 0
    private var pageSize = 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utils.checkRotation(this)
        Utils.setUpSpace(window)

        setContentView(R.layout.activity_boxset)

        // The safe cast to BoxsetItem? yields null when the extra is absent.
        boxsetItem = intent?.extras?.getSerializable("boxsetItem") as BoxsetItem?

        listItems = findViewById(R.id.listItems)
        layoutContent = findViewById(R.id.layoutContent)
        layoutBackground = findViewById(R.id.layoutBackground)
        imgBackground = findViewById(R.id.imgBackground)
        imgLogo = findViewById(R.id.imgLogo)
        txtBackground = findViewById(R.id.txtBackground)
        txtTitle = findViewById(R.id.txtTitle)
        txtTitle.text = boxsetItem?.name

        findViewById<ImageButton>(R.id.back).setOnClickListener {
            goBack()
        }
        val txtName = findViewById<TextView>(R.id.txtName)
        val progress = findViewById<ProgressBar>(R.id.progress)

        // The two listener callbacks below resume the transition, so a failed background load does
        // not leave the screen stuck.
        supportPostponeEnterTransition()

        val listener: RequestListener<Drawable> =
            object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any,
                    target: Target<Drawable?>,
                    isFirstResource: Boolean
                ): Boolean {
                    supportStartPostponedEnterTransition()
                    // Returning false lets Glide carry on with its default handling of the target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable?>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    supportStartPostponedEnterTransition()
                    return false
                }
            }

        // These are the view's own params, so removing a rule in either branch takes effect at the
        // next layout pass.
        val layoutParams = txtBackground.layoutParams as RelativeLayout.LayoutParams

        // The signature key changes whenever the name or Utils.lastCacheTime changes, so Glide
        // reloads rather than reusing a cached image. first() throws on an empty image list.
        imgBackground.loadUrl(
            applicationContext,
            boxsetItem?.images?.first(), RequestOptions()
                .signature(ObjectKey("${boxsetItem?.name}_background_${Utils.lastCacheTime}")), listener
        )

        // Two or more images means the second is a logo: txtBackground loses bottom alignment and
        // its background. With one image it loses its BELOW rule, the logo is hidden and the title
        // turns black.
        if (boxsetItem?.images?.size!! > 1) {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

            imgLogo.loadUrl(
                applicationContext, boxsetItem?.images?.get(1),
                RequestOptions()
                    .signature(ObjectKey("${boxsetItem?.name}_logo_${Utils.lastCacheTime}"))
            )

            txtBackground.background = null
        } else {
            layoutParams.removeRule(RelativeLayout.BELOW)

            // INVISIBLE rather than GONE keeps the logo's space, and the animator checks this
            // value to skip resizing it.
            imgLogo.visibility = View.INVISIBLE

            txtTitle.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        }

        // post defers the work until after layout, so the heights read below are measured values
        // rather than zero.
        layoutContent.post {
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)

            val startHeight = layoutContent.height
            // Target header height, for example 640 px on a display 1920 px tall.
            val height = size.y / 3
            val startHeightImg = imgLogo.height
            val startTxtSize = txtTitle.textSize


            // Pinning the background to the content's current height makes the animation start
            // from there without a jump.
            layoutBackground.layoutParams.height = startHeight
            layoutBackground.requestLayout()
            val animator = ValueAnimator.ofInt(startHeight, height)
            animator.duration = 500

            animator.addUpdateListener { animation ->
                val value = animation.animatedValue as Int

                layoutBackground.layoutParams.height = value
                layoutBackground.requestLayout()


                if (imgLogo.visibility != View.INVISIBLE) {
                    // The logo shrinks linearly to half its starting height, for example 200 px at
                    // fraction 0 to 100 px at fraction 1.
                    imgLogo.layoutParams.height = (startHeightImg - startHeightImg / 2 * animation.animatedFraction).toInt()
                    imgLogo.requestLayout()
                }

                // textSize is in pixels, and it is converted with toSp because setTextSize(float)
                // reads its argument as sp. The size falls to two thirds, for example 30 to 20 at
                // the end.
                txtTitle.setTextSize(
                    (startTxtSize - startTxtSize / 3f * animation.animatedFraction).toSp()
                )
                txtTitle.requestLayout()
            }

            Handler().postDelayed({
                animator.start()

                listItems.layoutManager = GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false)

                // The URL is feedURL with a path appended, for example ending in
                // search?pageIndex=0&pageSize=20, and the callback's response may be null.
                ApiService.getAnywhereFeed(boxsetItem!!.feedURL + "search?pageIndex=$pageIndex&pageSize=$pageSize") {
                    val section = it?.sections?.firstOrNull()
                    // The adapter is set even when there is no section, and clicking an item opens
                    // it together with the feed's first section.
                    listItems.adapter = AnywhereSectionAdapter(this, section, R.layout.list_item_favourite, boxsetItem!!.feedURL) { _, item ->
                        Utils.openVideo(this, item, it?.sections?.first())
                    }

                    val sections = it?.sections.orEmpty()
                    // A failed request, no sections, or an empty first section shows the no-videos message.
                    if (sections.isEmpty() || sections.first().itemData.isNullOrEmpty()) {
                        txtName.text = getString(R.string.no_videos)
                    }
                }
            }, 500)
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // After the default back handling, this applies the same exit animation as the toolbar
        // back button.
        goBack()
    }

    fun goBack() {
        // The transition must be overridden before finishing so the exit animations apply.
        overridePendingTransition(R.anim.exit_in, R.anim.exit_out)
        finishAfterTransition()
    }
}
