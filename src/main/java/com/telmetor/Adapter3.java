/*
 * Binds a list of string maps to list rows. Each row is inflated from the layout id given to the
 * constructor. Its three text views, text1, text2 and text3, are filled from the map keys of the
 * same names.
 */
package com.telmetor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class Adapter3 extends BaseAdapter {
    private Activity activity;
    /**
     * Static, so it is shared by all instances and replaced by each constructor call.
     */
    private static LayoutInflater inflater=null;
    private ArrayList<HashMap<String, String>> data;   
    /**
     * Row layout resource; it must contain views with ids text1, text2 and text3, or the setText
     * calls below fail.
     */
    private int layoutxml=0;
    
    public Adapter3(Activity a, ArrayList<HashMap<String, String>> d,int layoutxml) {
        activity = a;
        data=d;
        this.layoutxml=layoutxml;
        inflater = (LayoutInflater)activity.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position itself rather than the row's map.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A recycled row is reused as is; a new one is inflated only when none is passed, without
        // a parent, so it is not attached.
        if(convertView==null)
            vi = inflater.inflate(layoutxml, null);
            
        TextView text1 = vi.findViewById(R.id.text1);
        TextView text2 = vi.findViewById(R.id.text2);
        TextView text3 = vi.findViewById(R.id.text3);
        
        HashMap<String, String> item = data.get(position);

        // A missing key yields null from the map, which TextView shows as empty text.
        text1.setText( item.get("text1"));
        text2.setText( item.get("text2"));
        text3.setText( item.get("text3"));
        
        return vi;
    }
}
