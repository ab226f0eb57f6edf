package com.solvotia.player

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

fun Int.toDp() : Int =
        (this / Resources.getSystem().displayMetrics.density).toInt()

/**
 * This uses the system display density and drops the fraction. At 2.625, 150 becomes 393.
 */
fun Int.toPx() : Int =
    (this * Resources.getSystem().displayMetrics.density).toInt()

fun Float.toSp(): Float =
    this / Resources.getSystem().displayMetrics.density

fun ImageView.loadUrl(context : Context?, url: String?) {
    var options = RequestOptions()
        .signature(ObjectKey(Utils.lastCacheTime))
    this.loadUrl(context, url, options)
}

fun ImageView.loadUrl(context : Context?, url: String?, options : RequestOptions) {
    // With a null context or url, nothing is loaded and the view keeps whatever it already shows.
    if (context != null && url != null) {
        Glide.with(context)
            .load(url)
            .apply(options)
            .into(this)
    }
}

fun ImageView.loadUrl(context : Context?, url: String?, options : RequestOptions, listener: RequestListener<Drawable>) {
    if (context != null && url != null) {
        Glide.with(context)
            .load(url)
            .apply(options)
            .listener(listener)
            .into(this)
    }
}

// Plain-call forms of the extensions above, as the callers write them: toPx(30), loadUrl(view, ...).
// The JVM names differ so they don't clash with the extensions'.
@JvmName("toPxOf")
fun toPx(n: Int): Int = n.toPx()

@JvmName("loadUrlInto")
fun loadUrl(view: ImageView, context: Context?, url: String?) = view.loadUrl(context, url)

@JvmName("loadUrlInto")
fun loadUrl(view: ImageView, context: Context?, url: String?, options: RequestOptions) = view.loadUrl(context, url, options)

@JvmName("loadUrlInto")
fun loadUrl(view: ImageView, context: Context?, url: String?, options: RequestOptions, listener: RequestListener<Drawable>) =
    view.loadUrl(context, url, options, listener)
