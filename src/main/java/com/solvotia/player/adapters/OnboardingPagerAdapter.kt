/*
 * Supplies the onboarding pages to a view pager; since the count is 1, only position 0 is ever
 * requested from OnboardingFragment.newInstance.
 */
package com.solvotia.player.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.solvotia.player.fragments.OnboardingFragment

class OnboardingPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment = OnboardingFragment.newInstance(position)

    override fun getCount(): Int = 1
}
