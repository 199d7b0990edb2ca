package com.ralnotor.troposphere.views

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.ralnotor.troposphere.drugmonograph.DrugMonographController
import com.ralnotor.troposphere.drugmonograph.R
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Utils
import org.jsonmap.JSONObject

/**
 * A drug monograph page: a header row with the drug's name and class, then a row per field. On a
 * phone a field row opens and closes its content on a tap (rows start open when the controller's
 * config says "expanded"); on a tablet every row stays open.
 */
class DrugMonographView(controller: DrugMonographController, monograph: JSONObject) :
    ScrollView(controller), View.OnClickListener {

    val holders = ArrayList<ViewHolder>()
    var expanded: Boolean = Config.opt(controller.getAddress("expanded"), false)

    init {
        val rows = LinearLayout(controller)
        rows.orientation = LinearLayout.VERTICAL
        addView(rows)
        val inflater = LayoutInflater.from(controller)

        val header = inflater.inflate(R.layout.drug_monograph_header, rows, false)
        header.findViewById<TextView>(R.id.name)!!.text = monograph.optString("name")
        header.findViewById<TextView>(R.id.right)!!.text = monograph.optString("class")
        holders.add(ViewHolder(header, this))
        rows.addView(header)

        for (field in monograph.optJSONArray("fields").toJSONList()) {
            val row = inflater.inflate(R.layout.drug_monograph_field, rows, false)
            row.findViewById<TextView>(R.id.drug_field_name)!!.text = field.optString("name")
            row.findViewById<TextView>(R.id.description)!!.text = field.optString("content")
            if (Utils.isTablet()) {
                row.findViewById<View>(R.id.expand)!!.visibility = View.GONE
            }
            holders.add(ViewHolder(row, this))
            rows.addView(row)
        }
    }

    /**
     * A tap on a field row, its name or its expand button opens or closes that row and turns its
     * chevron.
     */
    override fun onClick(v: View) {
        val holder = holders[v.tag as Int]
        val open = holder.description!!.visibility != View.VISIBLE
        holder.description!!.visibility = if (open) View.VISIBLE else View.GONE
        holder.expand?.rotation = if (open) 180f else 0f
    }
}
