/*
 * Shows the stored favourites as a one-column list, opens a video when an item is tapped, and
 * removes an item when it is swiped left, with a Snackbar that can undo the removal. onCreate
 * attaches the swipe handling once. onResume builds a new adapter after Utils.loadStorage reports
 * back, and the swipe callbacks reach that adapter through the favouritesAdapter field. The
 * empty-state text follows Utils.listPreferites after each load and removal, and it is hidden
 * again after an undo.
 */
package com.solvotia.player

import android.graphics.Canvas
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.solvotia.player.adapters.FavouritesAdapter
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator

class FavouritesActivity : AppCompatActivity() {

    lateinit var txtNoFavourites: TextView
    lateinit var listFavourites: RecyclerView
    /**
     * Stays null until a load in onResume finds favourites, so the swipe code reaches it through
     * this field instead of holding its own copy.
     */
    var favouritesAdapter: FavouritesAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utils.checkRotation(this)
        Utils.setUpSpace(window)

        setContentView(R.layout.activity_favourites)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            goBack()
        }

        txtNoFavourites = findViewById(R.id.txtNoFavourites)
        listFavourites = findViewById(R.id.listFavourites)
        // A span count of 1 with vertical orientation makes the grid behave as a plain
        // single-column list.
        listFavourites.layoutManager = GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false)

        initSwipe()
    }

    override fun onResume() {
        super.onResume()

        // Hidden before each load, so it shows again only if the list is still empty when the load
        // returns.
        txtNoFavourites.visibility = View.GONE

        // A new adapter is built only when foundFavourites is true; otherwise the adapter from an
        // earlier resume, if any, stays in place.
        Utils.loadStorage { foundFavourites ->

            if (foundFavourites) {
                favouritesAdapter = FavouritesAdapter(this, clickListener = {

                    val section = Section("0",
                        getString(R.string.bn_favourites),
                        null,
                        Utils.listPreferites, null)

                    Utils.openVideo(this, it, section)

                })

                listFavourites.adapter = favouritesAdapter
            }

            if (Utils.listPreferites?.isEmpty() == true) {
                txtNoFavourites.visibility = View.VISIBLE
            }
        }
    }

    private fun initSwipe() {

        // Drag flags 0 and swipe flag LEFT allow only a left swipe and no reordering.
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                    // The position is read before removal and reused by the undo action to put the
                    // item back in the same slot.
                    val position = viewHolder.adapterPosition

                    if (direction == ItemTouchHelper.LEFT) {

                        // The item is kept before removeItem so the undo action can add it back.
                        val deletedData = favouritesAdapter?.getItem(position)

                        favouritesAdapter!!.removeItem(position)

                        // Checked after removeItem, so deleting the last favourite shows the
                        // empty-state text at once.
                        if (Utils.listPreferites?.isEmpty() == true) {
                            txtNoFavourites.visibility = View.VISIBLE
                        }

                        Snackbar.make(listFavourites, resources.getString(R.string.favourites_deleted), Snackbar.LENGTH_LONG)
                            .setAction(resources.getString(R.string.favourites_undo)) {

                                favouritesAdapter!!.addItem(position, deletedData!!)
                                listFavourites.scrollToPosition(position)

                                txtNoFavourites.visibility = View.GONE

                            }
                            .setActionTextColor(ContextCompat.getColor(this@FavouritesActivity, R.color.colorRedUndo))
                            .show()
                    }
                }

                override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

                    // dX is in pixels. At dX = -150 only the red background is drawn, and at dX =
                    // -250 the Remove label is drawn as well.
                    val threshold = 200

                    if (Math.abs(dX) > threshold) {
                        RecyclerViewSwipeDecorator.Builder(this@FavouritesActivity, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                            .addBackgroundColor(ContextCompat.getColor(this@FavouritesActivity, R.color.colorRemoveBackground))
                            .addSwipeLeftLabel(resources.getString(R.string.favourites_remove))
                            .setSwipeLeftLabelColor(ContextCompat.getColor(this@FavouritesActivity, R.color.colorWhite))
                            .setSwipeLeftLabelTypeface(ResourcesCompat.getFont(this@FavouritesActivity, R.font.centrano2_medium))
                            .setSwipeLeftLabelTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                            .create()
                            .decorate()
                    } else {
                        RecyclerViewSwipeDecorator.Builder(this@FavouritesActivity, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                            .addBackgroundColor(ContextCompat.getColor(this@FavouritesActivity, R.color.colorRemoveBackground))
                            .create()
                            .decorate()
                    }

                    // Called after the decorator so the item view is moved over the background
                    // that was just drawn beneath it.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                }

                // Returning false means no move is ever accepted, which matches the zero drag
                // flags.
                override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                    return false
                }
            })

        itemTouchHelper.attachToRecyclerView(listFavourites)
    }

    /**
     * goBack runs after the system back handling so that the exit animation is applied to this
     * close.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        goBack()
    }

    /**
     * The transition must be set right after finish so that the exit animations replace the
     * default ones.
     */
    fun goBack() {
        finish()
        overridePendingTransition(R.anim.exit_in, R.anim.exit_out)
    }
}
