/*
 * Binds a list of fixture and event elements to RecyclerView rows, choosing a fixture or event
 * layout from each element's type string. Each bound row is first drawn as scheduled, with its
 * start date or a postponed layout. A live check then runs against the first media entry's
 * isLiveUrl, and its answer is stored in the shared isLive array, which click handlers and
 * selectFixture pass to clickListener. changeLiveFixture and changeLiveEvent then restyle the row,
 * open or collapse it in onlyLive mode, and record the newest live element in Utils.lastLive. When
 * status checks are enabled, each holder schedules its next check after the reported frequency,
 * and pollingListener hears of changes or empty answers.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.ApiService
import com.solvotia.player.Fixture
import com.solvotia.player.FixtureElement
import com.solvotia.player.R
import com.solvotia.player.Utils
import com.solvotia.player.loadUrl
import com.solvotia.player.toPx
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Date
import java.util.Locale

/**
 * Adapter for fixtures and events. With onlyLive every row starts collapsed and reopens only after
 * a live check marks it live; maxItems caps how many rows are shown.
 */
class FixtureListAdapter(
        private val context: Context?,
        private val fixture: Fixture?,
        val maxItems: Int,
        val onlyLive: Boolean = false,
        val clickListener: (position: Int, isLive: Boolean) -> Unit,
        val pollingListener: (() -> Unit)? = null
) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val TAG = javaClass.simpleName
    /**
     * One flag per element, indexed by adapter position and sized once from the list given at
     * construction. Every flag starts false, and a check that returns no data sets its flag back
     * to false.
     */
    val isLive = BooleanArray(fixture?.fixtures?.size ?: 0) { _ -> false }

    /**
     * The type string must match exactly: "fixture" maps to FIXTURE, "event" to EVENT, and
     * anything else, including a null element or type, maps to UNKNOWN.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            fixture?.fixtures?.get(position)?.type == "fixture" -> TypeFixture.FIXTURE.ordinal
            fixture?.fixtures?.get(position)?.type == "event" -> TypeFixture.EVENT.ordinal
            else -> TypeFixture.UNKNOWN.ordinal
        }
    }

    /**
     * UNKNOWN rows get the event layout and an EventViewHolder, but onBindViewHolder only binds
     * FIXTURE and EVENT, so such a row keeps whatever the inflated layout shows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TypeFixture.FIXTURE.ordinal -> {
                val view = inflater.inflate(R.layout.list_item_fixture, parent, false)
                FixtureViewHolder(view)
            }
            TypeFixture.EVENT.ordinal -> {
                val view = inflater.inflate(R.layout.list_item_event, parent, false)
                EventViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.list_item_event, parent, false)
                EventViewHolder(view)
            }
        }
    }

    /**
     * Both branches run the same steps in order: store the element on the holder, collapse it in
     * onlyLive mode, draw the scheduled state, wire clicks, fade in, and then start the live
     * check, which may redraw the row when it answers.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TypeFixture.FIXTURE.ordinal) {

            val holder = viewHolder as FixtureViewHolder

            holder.fixtureElement = fixture?.fixtures?.get(position)

            if (context != null && holder.fixtureElement != null) {
                if (onlyLive) {
                    // The row's height is remembered before collapsing so the live redraw can
                    // restore it. A height of 0 (already collapsed) or a negative special value
                    // such as MATCH_PARENT or WRAP_CONTENT is not stored, so the earlier height is
                    // kept.
                    var rowParams: ViewGroup.LayoutParams? = holder.itemView.layoutParams
                    if (rowParams != null) {
                        if (rowParams.height > 0) {
                            holder.cellHeight = rowParams.height
                        }
                    }

                    // In onlyLive mode every row starts hidden, with zero height and no top
                    // margin, and only a live answer reopens it.
                    holder.itemView.visibility = View.GONE
                    rowParams?.height = 0
                    (rowParams as RecyclerView.LayoutParams).topMargin = 0
                    holder.itemView.layoutParams = rowParams
                }

                holder.txtTeam1.text = holder.fixtureElement!!.homeTeam?.name
                holder.txtTeam2.text = holder.fixtureElement!!.awayTeam?.name
                holder.txtLeague.text = holder.fixtureElement!!.competition?.name
                holder.txtDetails.text = holder.fixtureElement!!.stadium?.name

                holder.infoLayout.setBackgroundResource(R.drawable.fixture_background_left)
                // The row is drawn first as not live: the start date in the given pattern,
                // upper-cased, in the date colour, on the plain background.
                holder.txtLive.text = Utils.convertDate(holder.fixtureElement!!.startDate, "dd MMM yyyy\nh.mm a").uppercase(Locale.getDefault())
                holder.txtLive.visibility = if (holder.txtLive.text.isEmpty()) View.GONE else View.VISIBLE
                holder.txtLive.setTextColor(ContextCompat.getColor(context, R.color.colorFixtureDate))
                holder.txtLive.typeface = ResourcesCompat.getFont(context, R.font.centrano2_black)
                holder.txtLive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11F)

                // Both states set both views, so a recycled holder does not keep the postponed
                // layout or a hidden date from its previous element.
                if (holder.fixtureElement!!.postponed) {
                    holder.layoutPostponed.visibility = View.VISIBLE
                    holder.txtLive.visibility = View.GONE
                } else {
                    holder.layoutPostponed.visibility = View.GONE
                    holder.txtLive.visibility = View.VISIBLE
                }

                // Set even when missing, so a recycled row shows no other fixture's description
                holder.txtSubtitle.text = holder.fixtureElement!!.description

                holder.imgTeam1.loadUrl(context.applicationContext, holder.fixtureElement!!.homeTeam?.logo)
                holder.imgTeam2.loadUrl(context.applicationContext, holder.fixtureElement!!.awayTeam?.logo)

                // The click passes the position captured at bind time but reads isLive at click
                // time, so it sees an answer that arrives after binding.
                holder.itemView.setOnClickListener {
                    clickListener(position, isLive[position])
                }
                holder.btnNext.setOnClickListener {
                    clickListener(position, isLive[position])
                }


            // Each bind replays the one-second fade-in.
            setFadeAnimation(holder.itemView)


            // The live check starts only after the scheduled state is drawn, so its answer
            // overwrites that state rather than being overwritten by it.
            checkPolling(holder, holder.fixtureElement!!, position)
            }
        } else if (getItemViewType(position) == TypeFixture.EVENT.ordinal) {

            val holder = viewHolder as EventViewHolder

            holder.fixtureElement = fixture?.fixtures?.get(position)

            if (context != null && holder.fixtureElement != null) {
                if (onlyLive) {
                    var rowParams: ViewGroup.LayoutParams? = holder.itemView.layoutParams
                    if (rowParams != null) {
                        if (rowParams.height > 0) {
                            holder.cellHeight = rowParams.height
                        }
                    }

                    holder.itemView.visibility = View.GONE
                    rowParams?.height = 0
                    (rowParams as RecyclerView.LayoutParams).topMargin = 0
                    holder.itemView.layoutParams = rowParams
                }

                holder.infoLayout.setBackgroundResource(R.drawable.fixture_background_left)
                holder.txtLive.text = Utils.convertDate(holder.fixtureElement!!.startDate, "dd MMM yyyy\nh.mm a").uppercase(Locale.getDefault())
                holder.txtLive.visibility = if (holder.txtLive.text.isEmpty()) View.GONE else View.VISIBLE
                holder.txtLive.setTextColor(ContextCompat.getColor(context, R.color.colorFixtureDate))
                holder.txtLive.typeface = ResourcesCompat.getFont(context, R.font.centrano2_black)
                holder.txtLive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11F)

                if (holder.fixtureElement!!.postponed) {
                    holder.layoutPostponed.visibility = View.VISIBLE
                    holder.txtLive.visibility = View.GONE
                } else {
                    holder.layoutPostponed.visibility = View.GONE
                    holder.txtLive.visibility = View.VISIBLE
                }

                // Events show their name and thumbnail in place of teams, competition and stadium.
                holder.txtEventTitle.text = holder.fixtureElement!!.name

                holder.imgEvent.loadUrl(context.applicationContext, holder.fixtureElement!!.thumbnail)

                holder.itemView.setOnClickListener {
                    clickListener(position, isLive[position])
                }
                holder.btnNext.setOnClickListener {
                    clickListener(position, isLive[position])
                }

                setFadeAnimation(holder.itemView)
                // Same check as for fixtures, but redrawn through changeLiveEvent.
                checkPollingEvent(holder, holder.fixtureElement!!, position)
            }

        }//fine else if
    }//onbindviewholder

    /**
     * Finds the first element whose mediaData holds an entry with this entryId and fires
     * clickListener as a tap on that row would, with the row's stored live flag. Nothing fires
     * when no element matches. A match past maxItems still fires even though its row is not shown.
     */
    fun selectFixture(entryId: String) {
        // the element whose media list holds an entry with the given id
        val elemFound = fixture?.fixtures?.firstOrNull { elem ->
            val media = elem.mediaData?.firstOrNull { it.entryId == entryId }
            // An element with null mediaData counts as no match.
            elem.mediaData?.contains(media) ?: false
        }


        // A missing element or a null list both give -1 here, so only a real match passes the test
        // below.
        val position = fixture?.fixtures?.indexOf(elemFound) ?: -1
        if (position > -1) {
            clickListener(position, isLive[position])
        }
    }

    /**
     * Only the first media entry is checked. With no media or no isLiveUrl, the row is drawn once
     * from its current isLive flag and no polling starts.
     */
    private fun checkPolling(holder: FixtureViewHolder, elem: FixtureElement?, position: Int) {
        if (context != null && elem != null) {
            val date = Utils.getDateFromString(elem.startDate)
            if (elem.mediaData != null && elem.mediaData.isNotEmpty()) {
                if (elem.mediaData.first().isLiveUrl != null) {
                    // pollingListener fires when the answer flips the stored flag, or when no data
                    // comes back. For example, a stored false with an answer of true fires it,
                    // while a stored true with an answer of true does not.
                    ApiService.checkIsLive(elem.mediaData.first().isLiveUrl) { data ->
                        if (data != null) {
                            if (isLive[position] != data.isLive) {
                                pollingListener?.invoke()
                            }
                        } else {
                            pollingListener?.invoke()
                        }
                        // No data counts as not live
                        isLive[position] = data?.isLive ?: false
                        // A holder bound to another row since the check was sent is left to that row's own check
                        if (holder.fixtureElement !== elem) return@checkIsLive

                        // isLive is updated before the holder test above, so the flag stays
                        // correct for clicks even when this holder now shows another row.
                        changeLiveFixture(holder, elem, date, position)

                        // Polling runs only when the config flag is exactly true; a missing config
                        // or appSettings turns it off.
                        val enablePolling = (Utils.config?.appSettings?.enableFixturesStatusCheck == true)
                        // Polling goes on while checks answer, one loop per holder: a newer loop
                        // replaces the one before
                        if (enablePolling && data != null) {
                            holder.polling?.cancel()
                            holder.polling = GlobalScope.launch {
                                // pollingFrequency is read as seconds and scaled to milliseconds,
                                // so 30 waits 30000 ms. The next check runs from GlobalScope, so
                                // leaving the screen does not end the loop; only cancel on the
                                // holder or a failed check does.
                                delay((data.pollingFrequency * 1000))
                                checkPolling(holder = holder, elem = elem, position = position)
                            }
                        }
                    }
                } else {
                    changeLiveFixture(holder, elem, date, position)
                }
            } else {
                changeLiveFixture(holder, elem, date, position)
            }
        }
    }

    /**
     * Mirrors checkPolling for event rows, with the same listener, isLive update, recycled-holder
     * test and polling loop, but it redraws through changeLiveEvent and schedules itself.
     */
    private fun checkPollingEvent(holder: EventViewHolder, elem: FixtureElement?, position: Int) {
        if (context != null && elem != null) {
            val date = Utils.getDateFromString(elem.startDate)
            if (elem.mediaData != null && elem.mediaData.isNotEmpty()) {
                if (elem.mediaData.first().isLiveUrl != null) {
                    ApiService.checkIsLive(elem.mediaData.first().isLiveUrl) { data ->
                        if (data != null) {
                            if (isLive[position] != data.isLive) {
                                pollingListener?.invoke()
                            }
                        } else {
                            pollingListener?.invoke()
                        }
                        // No data counts as not live
                        isLive[position] = data?.isLive ?: false
                        // A holder bound to another row since the check was sent is left to that row's own check
                        if (holder.fixtureElement !== elem) return@checkIsLive

                        changeLiveEvent(holder, elem, date, position)

                        val enablePolling = (Utils.config?.appSettings?.enableFixturesStatusCheck == true)
                        // Only a non-null answer with polling enabled schedules the next check,
                        // and any loop already pending on this holder is cancelled first.
                        if (enablePolling && data != null) {
                            holder.polling?.cancel()
                            holder.polling = GlobalScope.launch {
                                delay((data.pollingFrequency * 1000))
                                checkPollingEvent(holder = holder, elem = elem, position = position)
                            }
                        }
                    }
                } else {
                    changeLiveEvent(holder, elem, date, position)
                }
            } else {
                changeLiveEvent(holder, elem, date, position)
            }
        }
    }

    /**
     * Applies the stored isLive flag to the holder. In onlyLive mode, live rows reopen with the
     * height remembered at bind and a top margin of 10.toPx(), while rows that are not live are
     * collapsed again.
     */
    private fun changeLiveFixture(holder: FixtureViewHolder, elem: FixtureElement?, date: Date?, position: Int) {
        if (onlyLive) {
            var rowParams: ViewGroup.LayoutParams? = holder.itemView.layoutParams
            if (!isLive[position]) {
                holder.itemView.visibility = View.GONE
                rowParams?.height = 0
                (rowParams as RecyclerView.LayoutParams).topMargin = 0
                holder.itemView.layoutParams = rowParams
            } else {
                holder.itemView.visibility = View.VISIBLE
                rowParams?.height = holder.cellHeight
                (rowParams as RecyclerView.LayoutParams).topMargin = 10.toPx()
                holder.itemView.layoutParams = rowParams
            }
        }
        // A postponed element is never drawn as live, even when the check reports it live.
        if (isLive[position] && !holder.fixtureElement!!.postponed) {
            // Featured live elements keep the date text but use the featured background, white
            // text and the featured icon. Other live elements show the live-now string in italic.
            if (elem!!.featured) {
                holder.infoLayout.setBackgroundResource(R.drawable.fixture_background_left_featured)
                holder.txtLive.text = Utils.convertDate(elem.startDate, "dd MMM yyyy\nh.mm a").uppercase(Locale.getDefault())
                holder.txtLive.visibility = if (holder.txtLive.text.isEmpty()) View.GONE else View.VISIBLE
                holder.txtLive.setTextColor(ContextCompat.getColor(context!!, R.color.colorWhite))
                holder.txtLive.typeface = ResourcesCompat.getFont(context, R.font.centrano2_black)
                holder.imgFeaturedIcon.visibility = View.VISIBLE
            } else {
                holder.infoLayout.setBackgroundResource(R.drawable.fixture_background_left_live)
                holder.txtLive.text = context!!.getString(R.string.live_now)
                holder.txtLive.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
                holder.txtLive.typeface = ResourcesCompat.getFont(context, R.font.centrano2_blackitalic)
                holder.imgFeaturedIcon.visibility = View.GONE
            }

            // Utils.lastLive keeps the live element with the latest start date seen so far,
            // together with its parent Fixture. A later start replaces it, an equal or earlier one
            // does not, and an element whose date could not be parsed is never recorded.
            if (date != null) {
                if (Utils.lastLive != null) {
                    if (date > Utils.getDateFromString(Utils.lastLive!!.startDate)) {
                        Utils.lastLive = elem
                        Utils.lastLiveFixture = fixture
                    }
                } else {
                    Utils.lastLive = elem
                    Utils.lastLiveFixture = fixture
                }
            }
        } else {
            // Not live, or postponed: the plain background with the featured icon hidden. A
            // postponed element shows the postponed layout; otherwise the date is shown again in
            // the date colour.
            holder.infoLayout.setBackgroundResource(R.drawable.fixture_background_left)
            holder.imgFeaturedIcon.visibility = View.GONE
            if (elem!!.postponed) {
                holder.layoutPostponed.visibility = View.VISIBLE
                holder.txtLive.visibility = View.GONE
            } else {
                holder.txtLive.text = Utils.convertDate(elem.startDate, "dd MMM yyyy\nh.mm a").uppercase(Locale.getDefault())
                holder.txtLive.visibility = if (holder.txtLive.text.isEmpty()) View.GONE else View.VISIBLE
                holder.txtLive.setTextColor(ContextCompat.getColor(context!!, R.color.colorFixtureDate))
                holder.txtLive.typeface = ResourcesCompat.getFont(context, R.font.centrano2_black)
            }
        }
    }

    /**
     * Same as changeLiveFixture, but events have no featured look, so every live, not postponed
     * event shows the live-now string on the live background.
     */
    private fun changeLiveEvent(holder: EventViewHolder, elem: FixtureElement?, date: Date?, position: Int) {
        if (onlyLive) {
            var rowParams: ViewGroup.LayoutParams? = holder.itemView.layoutParams
            if (!isLive[position]) {
                holder.itemView.visibility = View.GONE
                rowParams?.height = 0
                (rowParams as RecyclerView.LayoutParams).topMargin = 0
                holder.itemView.layoutParams = rowParams
            } else {
                holder.itemView.visibility = View.VISIBLE
                rowParams?.height = holder.cellHeight
                (rowParams as RecyclerView.LayoutParams).topMargin = 10.toPx()
                holder.itemView.layoutParams = rowParams
            }
        }
        if (isLive[position] && !holder.fixtureElement!!.postponed) {
            holder.infoLayout.setBackgroundResource(R.drawable.fixture_background_left_live)
            holder.txtLive.text = context!!.getString(R.string.live_now)
            holder.txtLive.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
            holder.txtLive.typeface = ResourcesCompat.getFont(context, R.font.centrano2_blackitalic)

            if (date != null) {
                if (Utils.lastLive != null) {
                    if (date > Utils.getDateFromString(Utils.lastLive!!.startDate)) {
                        Utils.lastLive = elem
                        Utils.lastLiveFixture = fixture
                    }
                } else {
                    Utils.lastLive = elem
                    Utils.lastLiveFixture = fixture
                }
            }
        } else {
            // Not live, or postponed: the plain background, then either the postponed layout or
            // the date in the date colour.
            holder.infoLayout.setBackgroundResource(R.drawable.fixture_background_left)
            if (elem!!.postponed) {
                holder.layoutPostponed.visibility = View.VISIBLE
                holder.txtLive.visibility = View.GONE
            } else {
                holder.txtLive.text = Utils.convertDate(elem.startDate, "dd MMM yyyy\nh.mm a").uppercase(Locale.getDefault())
                holder.txtLive.visibility = if (holder.txtLive.text.isEmpty()) View.GONE else View.VISIBLE
                holder.txtLive.setTextColor(ContextCompat.getColor(context!!, R.color.colorFixtureDate))
                holder.txtLive.typeface = ResourcesCompat.getFont(context, R.font.centrano2_black)
            }
        }
    }

    override fun getItemCount(): Int {
        // A positive maxItems caps the count. For example, 12 fixtures with maxItems 5 gives
        // 5, and 3 fixtures give 3. Zero or negative shows the whole list.
        return if (maxItems > 0) {
            if ((fixture?.fixtures?.size ?: 0) < maxItems) {
                fixture?.fixtures?.size ?: 0
            } else {
                // The sublist has exactly maxItems items here.
                fixture?.fixtures?.subList(0, maxItems)?.size!!
            }
        } else {
            fixture?.fixtures?.size ?: 0
        }
    }

    /**
     * Fades the view from fully transparent to opaque over 1000 ms.
     */
    private fun setFadeAnimation(view: View) {
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 1000
        view.startAnimation(anim)
    }

    /**
     * Grows the view from zero to full size on both axes, pivoting on its own centre, over 1000
     * ms.
     */
    private fun setScaleAnimation(view: View) {
        val anim = ScaleAnimation(
                0.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        )
        anim.duration = 1000
        view.startAnimation(anim)
    }
}
