/*
 * Sets a ListView's height to the summed measured height of all its rows plus the dividers between
 * them, so the list's own height covers every item at once.
 */
package com.telmetor;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class Helper {
    /**
     * Builds each row through the adapter without offering a recycled view, measures it at most 20
     * pixels narrower than the screen width with unbounded height, and adds up the heights. For
     * example, three 100-pixel rows with a 2-pixel divider give 300 + 2 × 2 = 304, while an empty
     * adapter gives 0 because max(0, -1) is 0.
     */
    public static void getListViewSize(ListView myListView,int listviewitemheight,Context mycontext) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)mycontext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);  //取得這裝置目前解析度寬高
        int screenWidth = dm.widthPixels;  //螢幕寬

        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {

            //當沒有設定資料則直接return
            return;
        }

        Log.d("numberofrow",""+myListAdapter.getCount());
        //listView的高度（預設為0）
        int totalHeight = 0;

        //迭代listadapter以將所有itemlist的高度加總
        for (int n = 0; n < myListAdapter.getCount(); n++) {
            View item = myListAdapter.getView(n, null, myListView);
            if (item instanceof ViewGroup) {
                // Rows that are view groups get wrap-content RelativeLayout params before
                // measuring, replacing whatever params the adapter gave them.
                item.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
            }
            item.measure(View.MeasureSpec.makeMeasureSpec(screenWidth-10-10, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }

        //listView的參數
        ViewGroup.LayoutParams myParam = myListView.getLayoutParams();
        myParam.height = totalHeight
                + (myListView.getDividerHeight() * Math.max(0, myListAdapter.getCount() - 1));
        myListView.setLayoutParams(myParam);
        Log.i("height of listItem:", String.valueOf(totalHeight));
    }
}
