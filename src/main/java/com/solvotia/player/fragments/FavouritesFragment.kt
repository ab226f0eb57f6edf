/*
 * Shows the saved favourite videos in a single-column list, with swipe-left to delete and a
 * snackbar to undo. onCreateView finds the views and attaches the swipe handling. onResume reloads
 * storage through Utils.loadStorage and, on success, installs a fresh FavouritesAdapter whose
 * clicks open the video with the favourites list as its section. The empty-state label is toggled
 * from three places, onResume, a delete and an undo, all reading the shared Utils.listPreferites.
 */
package com.solvotia.player.fragments

import android.graphics.Canvas
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.solvotia.player.ItemData
import com.solvotia.player.R
import com.solvotia.player.Section
import com.solvotia.player.Utils
import com.solvotia.player.adapters.FavouritesAdapter
import com.solvotia.player.loadUrl
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator
import kotlin.math.abs

class FavouritesFragment : Fragment() {

    /**
     * Null until the first successful storage load in onResume, and replaced on each later one.
     */
    var favouritesAdapter: FavouritesAdapter? = null
    lateinit var listFavourites: RecyclerView
    lateinit var txtNoFavourites: TextView

    companion object {
        fun newInstance(): FavouritesFragment {
            return FavouritesFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_favourites, container, false)
        txtNoFavourites = v.findViewById(R.id.txtNoFavourites)

        val imgLogo = v.findViewById<ImageView>(R.id.img_logo)
        imgLogo.loadUrl(context!!.applicationContext, Utils.config?.appSettings?.topBarLogoURL)

        listFavourites = v.findViewById(R.id.listFavourites)
        // Span count 1 makes the grid behave as a plain vertical list.
        listFavourites.layoutManager = GridLayoutManager(context!!, 1, GridLayoutManager.VERTICAL, false)
        // Must follow the assignment of listFavourites above, because initSwipe attaches to it.
        initSwipe()

        return v
    }

    override fun onResume() {
        super.onResume()
        // Hidden first, and shown again below only when the loaded list is empty.
        txtNoFavourites.visibility = View.GONE
        Utils.loadStorage {
            if (it) {
                favouritesAdapter = FavouritesAdapter(context) { itemData: ItemData ->
                    Utils.openVideo(context, itemData, Section("0", activity?.getString(R.string.bn_favourites), null, Utils.listPreferites, null))
                }
                listFavourites.adapter = favouritesAdapter
            }
            // Runs whether or not loading succeeded; a null list leaves the message hidden because
            // null == true is false.
            if (Utils.listPreferites?.isEmpty() == true) {
                txtNoFavourites.visibility = View.VISIBLE
            }
        }


    }

    private fun initSwipe() {
        // Drag flags 0 and swipe flag LEFT: items cannot be reordered, and only a left swipe
        // counts.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.adapterPosition

                // Remove swipe
                if (direction == ItemTouchHelper.LEFT) {
                    // Read before removal so the undo action can put the same item back at the
                    // same position.
                    val item = favouritesAdapter?.getItem(position)
                    favouritesAdapter!!.removeItem(position)
                    // Checks the shared Utils.listPreferites, not the adapter, to decide whether
                    // the list is now empty.
                    if (Utils.listPreferites?.isEmpty() == true) {
                        txtNoFavourites.visibility = View.VISIBLE
                    }

                    val snackbar = Snackbar.make(listFavourites, resources.getString(R.string.favourites_deleted), Snackbar.LENGTH_LONG).setAction(resources.getString(R.string.favourites_undo)) {
                        // Undo is selected, restore the deleted item
                        favouritesAdapter!!.addItem(position, item!!)
                        // Scrolls so the restored row is visible again.
                        listFavourites.scrollToPosition(position)
                        txtNoFavourites.visibility = View.GONE
                    }
                    snackbar.setActionTextColor(ContextCompat.getColor(context!!, R.color.colorRedUndo)).show()
                }
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // dX is the horizontal offset in pixels, and the label appears only past 200 in
                // either direction. For example, -150 draws just the background colour, while -250
                // also adds the remove text.
                if (abs(dX) > 200) {
                    RecyclerViewSwipeDecorator.Builder(context!!, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                            .addBackgroundColor(ContextCompat.getColor(context!!, R.color.colorRemoveBackground))
                            .addSwipeLeftLabel(resources.getString(R.string.favourites_remove))
                            .setSwipeLeftLabelColor(ContextCompat.getColor(context!!, R.color.colorWhite))
                            .setSwipeLeftLabelTypeface(ResourcesCompat.getFont(context!!, R.font.centrano2_medium))
                            .setSwipeLeftLabelTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                            .create()
                            .decorate()
                } else {
                    RecyclerViewSwipeDecorator.Builder(context!!, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                            .addBackgroundColor(ContextCompat.getColor(context!!, R.color.colorRemoveBackground))
                            .create()
                            .decorate()
                }
                // Still needed after decorating, because the default implementation is what
                // translates the item view by dX and dY.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(listFavourites)
    }
}
