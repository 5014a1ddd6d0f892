/*
 * Lists report formats from a string resource as checkboxes whose checked state is kept in the
 * caller's map, keyed by the format text. getView reads the map to set each box and then adds a
 * listener that writes the user's toggles back into the same map. The caller can read the
 * selections from the map it passed in. setData can replace the labels.
 */
package com.cydebex.speedflex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cydebex.speedflex.R;
import com.cydebex.speedflex.utils.FontManager;

import java.util.HashMap;

@SuppressLint("InflateParams")
public class ReportFormatListAdaptor extends BaseAdapter{
	
    private String[] resultArray = null;
    /**
     * Holds only the holder of the row drawn most recently; each getView call assigns it before
     * using it.
     */
    private ViewHolder holder = null;
    private LayoutInflater inflater = null;
    private Context _context;
    private HashMap<String, Boolean> itemSelectionStatusMap = null;

    public ReportFormatListAdaptor(Context context, HashMap<String, Boolean> statusMap) {
        this.itemSelectionStatusMap = statusMap;
        resultArray = context.getResources().getStringArray(R.array.report_formats);
        this._context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(String[] data) {
            resultArray = data;
    }

    @Override
    public int getCount() {
            return (resultArray != null) ? resultArray.length : 0;
    }

    @Override
    public String getItem(int position) {
            // Returns null for any position outside the array, so a caller asking past the end
            // gets a null label rather than an exception.
            return (resultArray != null && resultArray.length != 0 && resultArray.length > position) ? resultArray[position] : null;
    }

    @Override
    public long getItemId(int position) {
            return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            final String result = getItem(position);

            if (convertView == null) {
                    convertView = inflater.inflate(R.layout.report_format_list_item, null);
                    holder = new ViewHolder();
                    holder.chkBox = (CheckBox) convertView.findViewById(R.id.check_box);
                    FontManager.getInstance(_context).setTypeface(holder.chkBox, FontManager.Font.REGULAR);
                    convertView.setTag(holder);
            } else {
                    holder = (ViewHolder) convertView.getTag();
            }

            // With no map, the row is returned as it was inflated or as it was last drawn, with no
            // label or state set for this item.
            if(itemSelectionStatusMap != null){
            	holder.chkBox.setText(result);
            	// A reused row still holds the listener of its earlier item, which must not hear
            	// the box being set for this one.
            	holder.chkBox.setOnCheckedChangeListener(null);
            	
            	// A format missing from the map shows as unchecked, and the map gets no entry for
            	// it until the user toggles the box.
            	if(itemSelectionStatusMap.get(result) != null){
            		holder.chkBox.setChecked(itemSelectionStatusMap.get(result));
            	} else {
            		holder.chkBox.setChecked(false);
            	}
            	
            	// The tag carries the format name, so the listener writes the key of the item this
            	// row shows now and not the one it was first built for.
            	holder.chkBox.setTag(result);
            	holder.chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        			@Override
        			public void onCheckedChanged(CompoundButton buttonView,
        					boolean isChecked) {
        				itemSelectionStatusMap.put(buttonView.getTag().toString(), isChecked);
        			}
        		});
            }

            
            return convertView;
    }

    private static class ViewHolder {
        CheckBox chkBox;
    }
    
}
