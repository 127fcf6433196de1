package com.telmetor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * List rows with a picture: the layoutxml layout must contain text1, text2 and list_image. Each
 * row map gives "title" (text1), "context" (text2) and "picurl", the picture shown in list_image.
 */
public class InfoAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<HashMap<String, String>> data;
    private int layoutxml=0;

    public InfoAdapter(Activity a, List<HashMap<String, String>> d, int layoutxml) {
        activity = a;
        data=d;
        this.layoutxml=layoutxml;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(layoutxml, parent, false);

        TextView title = vi.findViewById(R.id.text1);
        TextView context = vi.findViewById(R.id.text2);
        ImageView pic = vi.findViewById(R.id.list_image);

        HashMap<String, String> row = data.get(position);
        title.setText(row.get("title"));
        context.setText(row.get("context"));

        // A recycled row may still wait for an earlier picture: the tag names the picture this
        // row wants now, and a download whose url no longer matches is not shown.
        String picurl = row.get("picurl");
        pic.setImageDrawable(null);
        pic.setTag(picurl);
        if (picurl != null && !picurl.equals("")) {
            // The pool executor keeps the pictures from queueing ahead of the screens' own tasks
            // on the serial executor.
            new DownloadPicTask(pic).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, picurl);
        }
        return vi;
    }

    private static class DownloadPicTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView pic;
        private String picurl;

        DownloadPicTask(ImageView pic) {
            this.pic = pic;
        }

        /**
         * Returns null on a non-200 reply or any exception.
         */
        protected Bitmap doInBackground(String... arg) {
            picurl = arg[0];
            if (isCancelled()) {
                return null;
            }
            Bitmap bitmap = null;
            try {
                URL url = new URL(picurl);
                HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
                con.setConnectTimeout(8000);
                con.setRequestProperty("Connection", "Close");
                if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    InputStream in = con.getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
                con.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && picurl.equals(pic.getTag())) {
                pic.setImageBitmap(bitmap);
            }
        }
    }
}
