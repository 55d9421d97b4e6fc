package ru.obterel.technicianmobile.task

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import ru.obterel.technicianmobile.common.LargeTextFragment

class ContentPagerAdapter(
    fm: FragmentManager
) : FragmentPagerAdapter(fm) {

    /**
     * Created once per adapter for getItem. instantiateItem replaces them with the pages the pager
     * restores after re-creation, so callers set text on the shown pages through these properties.
     */
    var instructionsFragment = LargeTextFragment()
        private set
    var resultFragment = LargeTextFragment()
        private set

    override fun getCount(): Int = 2
    /**
     * getCount is 2, so only positions 0 and 1 reach here.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> instructionsFragment
        else -> resultFragment
    }
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as LargeTextFragment
        if (position == 0) instructionsFragment = fragment else resultFragment = fragment
        return fragment
    }
    override fun getPageTitle(position: Int) = when (position) {
        0 -> "Текст поручения"
        1 -> "Результат"
        else -> null
    }
}
