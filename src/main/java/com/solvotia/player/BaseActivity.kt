/*
 * Gives each subclass activity an analytics handle, set in onCreate, and two helpers that log
 * events with either a caller-built Bundle or a single string pair.
 */
package com.solvotia.player

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics

abstract class BaseActivity : AppCompatActivity() {
    private var mFirebaseAnalytics:FirebaseAnalytics? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Until this runs, the field is null and both helpers log nothing.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    fun sendAnalytics(event:String,bundle: Bundle?){
        mFirebaseAnalytics?.logEvent(event, bundle)
    }

    fun sendAnalytics(event:String,key:String,value:String?){
        if(mFirebaseAnalytics != null){
            val bundle = Bundle()
            // The key is lowercased with the default locale, so "Team" and "team" log as one
            // parameter.
            bundle.putString(key.toLowerCase(), value)
            mFirebaseAnalytics!!.logEvent(event, bundle)
        }
    }


}
