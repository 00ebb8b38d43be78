/*
 * Feeds an autocomplete field with line records that are searched in the database as the user
 * types. Myfilter.performFiltering queries DeploymentDbHelper and wraps the list, publishResults
 * swaps it into lines and notifies observers, and getView renders each record's line_no through a
 * ViewHolder cached in the view tag.
 */
package com.torvetor.fdt.solofdt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.torvetor.fdt.solofdt.DeploymentDbHelper
import com.torvetor.fdt.solofdt.R
import com.torvetor.fdt.solofdt.bean.LineRecord

class LineAutoAdapter(context: Context) : BaseAdapter(), Filterable {

	/**
	 * Replaced as a whole by each publishResults.
	 */
	private var lines: List<LineRecord>? = null
	private val context: Context
	private var filter: LineAutoAdapter.Myfilter? = null

	init {
		this.context = context
	}

	override fun getCount(): Int {
		return lines?.size!!
	}

	/**
	 * Created on first request and then reused, so every call returns the same filter.
	 */
	override fun getFilter(): Filter {
		if (filter == null) {
			filter = Myfilter()
		}
		return filter as LineAutoAdapter.Myfilter
	}

	override fun getItem(index: Int): Any {
		return lines!![index]
	}

	override fun getItemId(index: Int): Long {
		return index.toLong()
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		var vh: LineAutoAdapter.ViewHolder? = null
		var convertView = convertView
		// A new row gets its TextView looked up once and stored in the tag; a recycled row reads
		// it back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.popu_list_item, null)
			vh = ViewHolder()
			vh.textView = convertView.findViewById(R.id.item_text) as TextView
			convertView.tag = vh
		} else {
			vh = convertView.tag as LineAutoAdapter.ViewHolder
		}

		val line = lines!![position]
		vh.textView!!.text = line.line_no.toString()

		return convertView
	}

	/**
	 * 过滤规则

	 */
	private inner class Myfilter : Filter() {

		override protected fun performFiltering(constraint: CharSequence?): FilterResults {

			val results = FilterResults()
			var templist: MutableList<LineRecord>? = null
			// An empty constraint returns an empty list without querying the database. A null
			// search result also becomes an empty list, so count is 0 rather than the values being
			// null.
			if (constraint != null && constraint.isNotEmpty()) {
				val key = constraint.toString()
				templist = DeploymentDbHelper.holder.instance.searchLines(key)
				if (templist == null) {
					templist = ArrayList()
				}
			} else {//搜索框内容为空时返回空列表
				templist = ArrayList()
			}

			results.values = templist
			results.count = templist.size

			return results
		}

		/**
		 * A picked suggestion goes into the field as its line number.
		 */
		override fun convertResultToString(resultValue: Any?): CharSequence {
			return (resultValue as LineRecord).line_no.toString()
		}

		override protected fun publishResults(constraint: CharSequence, results: FilterResults) {
			lines = results.values as List<LineRecord>?
			if (results.count > 0) {
				notifyDataSetChanged()//通知数据发生了改变
			} else {
				notifyDataSetInvalidated()//通知数据失效
			}
		}
	}

	inner class ViewHolder {
		var textView: TextView? = null
	}
}
