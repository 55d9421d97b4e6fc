package ru.obterel.technicianmobile.request

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import ru.obterel.technicianmobile.common.LargeTextFragment

class ContentPagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm) {

    /**
     * Created once per adapter for getItem. instantiateItem replaces them with the pages the pager
     * restores after re-creation, so callers always reach the shown pages through these properties.
     */
    var instructionsFragment = LargeTextFragment()
        private set
    var resultFragment = LargeTextFragment()
        private set

    override fun getItem(position: Int): Fragment {
        // Any position other than 0 maps to resultFragment. getCount limits positions to 0 and 1.
        return if (position == 0) instructionsFragment else resultFragment
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as LargeTextFragment
        if (position == 0) instructionsFragment = fragment else resultFragment = fragment
        return fragment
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
