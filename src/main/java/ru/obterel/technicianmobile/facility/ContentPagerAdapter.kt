package ru.obterel.technicianmobile.facility

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ContentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    var eventsFragment = EventsFragment()
        private set
    var equipmentFragment = EquipmentFragment()
        private set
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
     * After re-creation the fragment manager restores the pages and getItem is not called for
     * them, so a restored page takes the place, and the refresh listener, of the one made here.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = super.instantiateItem(container, position)
        if (item is EquipmentFragment && item !== equipmentFragment) {
            item.setOnRefreshListener(equipmentFragment.refresherListener)
            equipmentFragment = item
        } else if (item is EventsFragment && item !== eventsFragment) {
            item.setOnRefreshListener(eventsFragment.refresherListener)
            eventsFragment = item
        }
        return item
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
