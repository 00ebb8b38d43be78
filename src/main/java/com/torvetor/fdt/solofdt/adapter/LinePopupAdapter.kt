/*
 * Lists line records for a popup with an extra "All" entry at index 0, added both in the
 * constructor and in setLines. getItem(i) for i ≥ 1 is therefore the source list's entry i−1.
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

class LinePopupAdapter(context: Context, lines: List<LineRecord>?) : BaseAdapter() {
	/**
	 * A null argument becomes a new empty list; otherwise the given list is used as is, so the
	 * "All" entry is inserted into that same list.
	 */
	private var lines: ArrayList<LineRecord> = (lines as ArrayList<LineRecord>?)?:ArrayList<LineRecord>()
	private val context: Context

	init {
		this.context = context
		// 添加all条目
		this.lines.add(0, LineRecord("All"))
	}

	fun getLines(): List<LineRecord> {
		return lines
	}

	/**
	 * Count is always the source size plus one. For example, three records give four rows.
	 */
	fun setLines(lines: List<LineRecord>?) {
		this.lines = (lines as ArrayList<LineRecord>?)?:ArrayList<LineRecord>()
		// 添加all条目
		this.lines.add(0, LineRecord("All"))
		notifyDataSetChanged()
	}

	override fun getCount(): Int {
		return lines.size
	}

	override fun getItem(index: Int): Any {
		return lines[index]
	}

	override fun getItemId(index: Int): Long {
		return index.toLong()
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		val view: View
		val holder: ViewHolder
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.popu_list_item, null)
			holder = ViewHolder()
			holder.textView = view.findViewById(R.id.item_text) as TextView
			view.tag = holder
		} else {
			holder = convertView.tag as ViewHolder
			view = convertView
		}

		val line = lines[position]
		// Row 0 shows the string resource, so the "All" label follows the app's locale instead of
		// the record's line_no.
		holder.textView!!.text = if (position == 0) context.getString(R.string.all) else line.line_no.toString()

		return view
	}

	inner class ViewHolder {
		var textView: TextView? = null
	}
}
