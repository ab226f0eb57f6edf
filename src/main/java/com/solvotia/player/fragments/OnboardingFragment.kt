/*
 * Shows one onboarding page whose three buttons each log an analytics button event and then hand
 * control to the host OnboardingActivity: continue without login calls skip, Create Account calls
 * signup, and Sign In calls login(false). newInstance puts the page position into the arguments
 * bundle, and onCreate reads it back into fragmentPosition. The casts in the click handlers throw
 * ClassCastException if the host activity is not an OnboardingActivity.
 */
package com.solvotia.player.fragments

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.solvotia.player.OnboardingActivity
import com.solvotia.player.R
import com.solvotia.player.analytics.Analytics

class OnboardingFragment : Fragment() {
    /**
     * Set from the "position" argument in onCreate; it stays 0 when the fragment has no arguments,
     * and Bundle.getInt also returns 0 for a missing key.
     */
    private var fragmentPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            fragmentPosition = getInt("position")
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_onboarding, container, false)
        // The btnContinue view is the skip action; the underline flag is OR-ed in so the button's
        // other paint flags are kept.
        val btnSkip = view.findViewById<Button>(R.id.btnContinue)
        btnSkip.paintFlags= btnSkip.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        btnSkip.setOnClickListener {
            Analytics.logButton(context, "Continue without login", true, "onboarding")
            (activity as OnboardingActivity).skip()
        }

        view.findViewById<Button>(R.id.btnSignup).apply {
            setOnClickListener {
                // Inside apply, this is the Button, so the label picks the fragment's context for
                // logging.
                Analytics.logButton(this@OnboardingFragment.context, "Create Account", false, "onboarding")
                (activity as OnboardingActivity).signup()
            }
        }
        view.findViewById<Button>(R.id.btnLogin).apply {
            setOnClickListener {
                Analytics.logButton(this@OnboardingFragment.context, "Sign In", false, "onboarding")
                (activity as OnboardingActivity).login(false)
            }
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    companion object {
        /**
         * Passing position through arguments lets it survive when the framework recreates the
         * fragment with its empty constructor and restores its arguments.
         */
        fun newInstance(position: Int): OnboardingFragment {
            val fragment = OnboardingFragment()
            val args = Bundle()
            args.putInt("position", position)
            fragment.arguments = args
            return fragment
        }
    }
}
