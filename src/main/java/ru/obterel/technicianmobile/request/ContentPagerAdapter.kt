package ru.obterel.technicianmobile.request

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import ru.obterel.technicianmobile.common.LargeTextFragment

class ContentPagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm) {

    /**
     * Created once per adapter, so getItem always returns these same instances and callers can
     * reach them through these properties.
     */
    val instructionsFragment = LargeTextFragment()
    val resultFragment = LargeTextFragment()

    override fun getItem(position: Int): Fragment {
        // Any position other than 0 maps to resultFragment. getCount limits positions to 0 and 1.
        return if (position == 0) instructionsFragment else resultFragment
    }

    override fun getCount(): Int {
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> "Текст заявки"
            1 -> "Результат"
            else -> null
        }
    }
}
