/*
 * Shows the filter choices of one CategoryFilter, which is passed in the Intent under the key
 * "categoryFilter", as a one-column list. The same FilterAdapter backs both the list and the reset
 * button, and the back button and system back share goBack to close the screen with an exit
 * animation.
 */
package com.solvotia.player

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.adapters.FilterAdapter

class FiltersActivity : AppCompatActivity() {

    var categoryFilter: CategoryFilter? = null
    lateinit var listFilters: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utils.checkRotation(this)
        Utils.setUpSpace(window)

        setContentView(R.layout.activity_filters)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

        // The cast to a nullable type lets a missing extra give null instead of throwing.
        categoryFilter = intent?.getSerializableExtra("categoryFilter") as CategoryFilter?

        listFilters = findViewById(R.id.listFilters)
        listFilters.layoutManager = GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false)
        // With no CategoryFilter the list gets no adapter, so it stays empty, the reset button
        // does nothing, and the title is set to null.
        val filterAdapter = if (categoryFilter != null) FilterAdapter(this, categoryFilter!!) else null
        listFilters.adapter = filterAdapter

        findViewById<Button>(R.id.btnResetFilters).setOnClickListener {
            filterAdapter?.resetFilters()
        }

        findViewById<TextView>(R.id.txtFilterTitle).text = categoryFilter?.name

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            goBack()
        }
    }

    /**
     * goBack runs after the system back handling so that the exit animation is applied to this
     * close.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        goBack()
    }

    fun goBack() {
        finish()
        overridePendingTransition(R.anim.exit_in, R.anim.exit_out)
    }
}
