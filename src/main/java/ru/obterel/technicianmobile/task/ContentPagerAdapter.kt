package ru.obterel.technicianmobile.task

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import ru.obterel.technicianmobile.common.LargeTextFragment

class ContentPagerAdapter(
    fm: FragmentManager
) : FragmentPagerAdapter(fm) {

    /**
     * Created once per adapter and always returned for their positions, so callers can set text
     * through these properties.
     */
    val instructionsFragment = LargeTextFragment()
    val resultFragment = LargeTextFragment()

    override fun getCount(): Int = 2
    /**
     * getCount is 2, so only positions 0 and 1 reach here.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> instructionsFragment
        else -> resultFragment
    }
    override fun getPageTitle(position: Int) = when (position) {
        0 -> "Текст поручения"
        1 -> "Результат"
        else -> null
    }
}
