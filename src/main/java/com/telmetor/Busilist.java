/*
 * Loads a list of store offers from a web service and shows them as a clickable list. onCreate
 * calls ini, which opens encrypted preferences to read the saved token, starts Login when that
 * token is empty, and fills the intro text. It then calls getburyfeelwebdata, which starts
 * DownloadBusilistTask with the token when the network is available. The task POSTs the token and
 * parses the JSON array reply into rows plus a parallel list of Bnum values. Tapping a row opens
 * Eventcheck with that row's Bnum. The task counters let CompeletNetWork show either an error or
 * the update time.
 */
package com.telmetor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Busilist extends AppCompatActivity {
	DownloadBusilistTask busilisttask; 
	String mybadge;
	/**
	 * Shared by getburyfeelwebdata, onPostExecute and CompeletNetWork: alltask counts downloads
	 * started, indextask downloads finished, and errortask is nonzero once one has failed.
	 */
	long alltask = 0;
	long indextask = 0;
	long errortask = 0;
	String Fid="0";
	String bsearch="";
	String bsearch2="1";
	private GlobalVariable gv;
	TextView loadingstr;
	TextView textView1;
	ProgressDialog myProgressDialog;
	FunTools funtool =new FunTools(this);
	SharedPreferences settings;
	/**
	 * Read from the encrypted preferences in ini; it stays null if opening them throws.
	 */
	String mytoken;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_busilist);
	        getSupportActionBar().setSubtitle(R.string.title_busilist);
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			ini();
			getburyfeelwebdata();
		}
		@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
		        case android.R.id.home:
	                // Sets status "y" on the application-wide GlobalVariable before closing.
	                gv = (GlobalVariable)getApplicationContext();
	                gv.Fragment_Info_setSts("y");
                    finish();
		            return true;
	        }
	        return super.onOptionsItemSelected(item);
	    }
		public void ini(){
			 // Resets the progress counters so each load starts from zero.
			 alltask = 0;
			 indextask = 0;
			 errortask = 0;
	        //建立一個 MasterKey 對象
			KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(MasterKey.DEFAULT_MASTER_KEY_ALIAS,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM) // 設置加密模式
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE) // 禁用填充
					.setKeySize(256) // 使用 256 位元密鑰
					.build();
			// The spec asks for a 256-bit GCM key under the default master key alias, so later
			// launches find the same Keystore key and the "telmetor" file stays readable.
			try {
				// Preference names are encrypted with AES256-SIV, which is deterministic so
				// lookups by name still work, and values with AES256-GCM.
				settings = EncryptedSharedPreferences.create(Busilist.this,"telmetor",
						new MasterKey.Builder(Busilist.this)
								.setKeyGenParameterSpec(spec)
								.build(),
						EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
						EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
				);
				mytoken=settings.getString("mytoken","");

				// An empty token means no one is signed in. Login is started on top, but this
				// method keeps running.
				if (mytoken.equals("")){
					Intent nextView = new Intent(getApplicationContext(), com.telmetor.Login.class);
					startActivity(nextView);
				}
			} catch (GeneralSecurityException e) {
				// Failures are only printed, which leaves settings and mytoken null.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			loadingstr=findViewById(R.id.loadingstr);
			textView1=findViewById(R.id.textView1);



            // Chinese intro for any zh locale, English otherwise.
            String Locale_language=Locale.getDefault().getLanguage();
            boolean IsZh=Locale_language.equals("zh");

        String busistr=IsZh?"本專區為提供本平台使用者搜尋各類型商家好康挖寶，BuryFeel希望與各界商業店家合作並提供優惠活動方案供我們的使用者挖寶享受好康優惠。<br>歡迎各界商家在不觸犯EULA條文之下，能提供優惠活動方案促進商品曝光率。目前BuryFeel提供免費刊登服務，意者請來信service@moments.example，官方保有刊登與否的權力。"
        		:
        	"Welcome to Share Store Discount. If You Are Store Owner, Please Contact service@moments.example ";

    		// Html.fromHtml turns the br tag into a line break.
    		textView1.setText(Html.fromHtml(busistr));

		}
			
	 	public void getburyfeelwebdata()
	 	{

			// Without a network nothing starts, and the loading label keeps its layout text.
			if (funtool.CheckNetWork()){
		 		
		 		busilisttask = new DownloadBusilistTask();
		 		
				// A newly created task is always PENDING, so this guard passes here; execute may
				// only be called once per task.
				if(busilisttask.getStatus()==AsyncTask.Status.PENDING) { 
					// One download is expected, so completion is reached when indextask becomes 1.
					alltask = 1;
					indextask = 0;
					errortask = 0;
					loadingstr.setText("Loadding...");
					
					// The token arrives in doInBackground as mytoken[0].
					busilisttask.execute(mytoken);	

				}
	 						
			}
			
	 	}
		/**
		 * Runs after each task completes. An error text stays; otherwise, when all tasks are
		 * done, the timestamp shows.
		 */
		public void CompeletNetWork(){
			// Example: after a parse failure errortask is 1 and msg_3 shows. On success indextask
			// 1 equals alltask 1, so the time shows instead.
			if (errortask!=0) loadingstr.setText(R.string.msg_3);
			else if (indextask==alltask){
				// Pattern gives year/month/day with a 24-hour clock, in the default time zone.
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis()); //获取当前时间

				String showdate = formatter.format(curDate);	
				   loadingstr.setText("Updated:"+showdate);  //更新時間	
			}
		}	
		private class DownloadBusilistTask extends AsyncTask<String, Void, String>{
		
		    /**
		     * Runs off the main thread and returns the joined response body. The result is "" when
		     * the status is not 200 or any exception is caught, and null if the task was cancelled
		     * first.
		     */
		    protected String doInBackground(String... mytoken) {
		        String content = "";
		        String data = ""; 
		        if (isCancelled()){
		            return null;
		        }
		      
		        try {
					URL url= new URL("https://www.moments.example/v2022/android/getBusilist.cshtml");
		            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		            connection.setConnectTimeout(8000);
		            connection.setDoOutput(true); // 允許連線輸出
		            connection.setDoInput(true); //允許連線輸入
		            
		            // Both values are URL-encoded in UTF-8, so characters such as & or = in the
		            // token cannot split the form fields.
		            data = "mytoken="  + URLEncoder.encode(mytoken[0], "UTF-8") + "&xcode=" + URLEncoder.encode("XCODE_PLACEHOLDER", "UTF-8");
					connection.setRequestMethod("POST");
					// Fixed-length streaming needs the exact body size; URL-encoded text is ASCII,
					// so the byte count matches what PrintWriter sends.
					connection.setFixedLengthStreamingMode(data.getBytes().length);
		            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
					connection.setRequestProperty("Connection", "Close");

		            //2.獲得連線中的輸出串流
		            PrintWriter out= new PrintWriter(connection.getOutputStream());//設定承載主體資料

		            //3.向伺服器端寫資料
		            out.print(data);
		            //關閉Post方式的串流
		            out.close();//注意這一步一定要寫，否則客戶端無法接收到資料		            
		            //判斷是否請求成功
		            if(connection.getResponseCode()==HttpsURLConnection.HTTP_OK){
		                //讀取伺服器端返回的內容
		                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		                String line = null;
		                // readLine drops line breaks, so lines are joined with no separator, which
		                // JSON parsing tolerates.
		                while ((line = reader.readLine()) != null) {
		                	content += line;
		                }
		                reader.close();
		            }
		            connection.disconnect();

		        }catch (Exception e) {
		            e.printStackTrace();
		        }	
		        return content;
		    }
		

		    /**
		     * Runs on the main thread with the body from doInBackground.
		     */
		    protected void onPostExecute(String getwebcontent) {
		    	// bnum is filled in the same order as mylistData, so a row position indexes its
		    	// Bnum.
		    	ArrayList<String> bnum = new ArrayList<String>();  
		        ArrayList<HashMap<String, String>> mylistData = new ArrayList<HashMap<String, String>>();
		        ListView lv = findViewById(R.id.listbusi);
		        InfoAdapter mAdapter = new InfoAdapter(Busilist.this, mylistData, R.layout.list_historymylist);
				try {					
					// An empty body, from a failed request, makes this throw JSONException and
					// takes the error path.
					JSONArray jsonArray = new JSONArray(getwebcontent);
	
					for (int i=0;i<jsonArray.length();i++){						
						JSONObject mylistjson = jsonArray.getJSONObject(i);
						// A missing Bnum, Bname, Btitle or Bwhoid throws too, so one bad entry
						// discards the whole list.
						bnum.add(mylistjson.getString("Bnum"));

					    HashMap<String, String> map = new HashMap<>();
						// Row keys picurl, title and context feed the adapter; the picture URL
						// embeds Bwhoid as its id.
						map.put("picurl", "https://www.moments.example/v2022/android/whopic.cshtml?id="+mylistjson.getString("Bwhoid"));
					    map.put("title", mylistjson.getString("Bname"));
					    map.put("context", mylistjson.getString("Btitle"));   
					    mylistData.add(map);
					}
			        lv.setAdapter(mAdapter);
		        	Helper.getListViewSize(lv,110,Busilist.this);  
		        	lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
			            @Override  
			            public void onItemClick(AdapterView<?> parent, View view, int position, long id){  
	                        Intent nextView = new Intent(getApplicationContext(), com.telmetor.Eventcheck.class);	                        
	                        Bundle bParams  = new Bundle();	                    
						 	
	                        // position comes from the clicked row and maps directly into bnum.
	                        bParams.putString("bnum", bnum.get(position));
	                   
	                        nextView.putExtras(bParams);	 			        
	                    	startActivity(nextView);
			            } 
					}); 
					// Counts the download as finished; errortask stays 0 on success.
					indextask = indextask + 1;
				} catch (JSONException e) {
					// Clears the list and flags the error, so CompeletNetWork shows msg_3 instead
					// of a time.
					lv.setAdapter(null);  
					indextask = indextask + 1;
					errortask = 1;
					e.printStackTrace();
				}
		        
				CompeletNetWork();
				System.gc();
		    }
		}	
}
