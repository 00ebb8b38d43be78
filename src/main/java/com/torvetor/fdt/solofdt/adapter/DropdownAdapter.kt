/*
 * Shows a list of LineRecord entries in a dropdown, each row as its line_no. A null list is
 * treated as empty.
 */
package com.torvetor.fdt.solofdt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.torvetor.fdt.solofdt.R
import com.torvetor.fdt.solofdt.bean.LineRecord

class DropdownAdapter(mContext: Context, items: List<LineRecord>?) : BaseAdapter() {
    private val mContext: Context
    private val sourceItems: List<LineRecord>?
    private var items: List<LineRecord>

    init {
        this.mContext = mContext
        this.sourceItems = items
        // With a null argument, items becomes an empty list, so getCount returns 0 instead of
        // failing.
        this.items = sourceItems ?: ArrayList<LineRecord>()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(index: Int): Any {
        return items[index]
    }

    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    /**
     * Each call inflates a new dropdown_item row and fills its text with the record's line_no.
     */
    override fun getView(index: Int, view: View?, group: ViewGroup?): View {
        val inflater = LayoutInflater.from(mContext)
        val convertView = inflater.inflate(R.layout.dropdown_item, null)
        val tv = convertView.findViewById(R.id.tv_item_content) as TextView
        tv.text = items[index].line_no.toString()
        return convertView
    }
}
