package ru.obterel.technicianmobile.facility

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ContentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    val eventsFragment = EventsFragment()
    val equipmentFragment = EquipmentFragment()
    override fun getCount(): Int {
        return 2
    }

    /**
     * Both fragments are created once with the adapter and always returned as the same instances;
     * any index other than 0 gives the events fragment.
     */
    override fun getItem(i: Int): Fragment {
        return when(i) {
            0 -> equipmentFragment
            else -> eventsFragment

        }
    }

    /**
     * Titles must follow the getItem order: 0 is equipment, 1 is events.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return when(position){
            0 -> "Карточка ТО"
            1 -> "События"
            else -> null
        }
    }
}
