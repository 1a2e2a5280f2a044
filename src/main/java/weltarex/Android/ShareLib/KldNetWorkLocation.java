/*
 * Estimates the device position from the serving cell tower by posting a JSON cell-tower request
 * to a Google location endpoint and turning the reply's latitude, longitude and accuracy into a
 * network-provider Location. The request data comes from a TelephonyManager kept in a static
 * field, so each new instance replaces the one every instance uses, and one instance must be built
 * before getNetWorkLoc is called. The proxy comes from the KLD_PhoneManager passed in, so WAP
 * connections go through the carrier proxy. Any failure during the request or the parsing gives
 * null.
 */
package weltarex.Android.ShareLib;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class KldNetWorkLocation {
	private Context mcontext;
	private static TelephonyManager tm;
	/**
	 * Package-level statics shared by all instances; mcc and mnc are overwritten on each GSM
	 * request and then reused for the neighbour entries.
	 */
	static int lac = 4474;
	static int cid = 25070;
	static int mcc = 460;
	static int mnc = 0;
	static double latitude = 0.0;
	static double longitude = 0.0;
	private static CdmaCellLocation cdmagcl = null;
	private static GsmCellLocation gcl = null;
	private KLD_PhoneManager m_Phone = null;

	/*
	 * 构造函数
	 */
	public KldNetWorkLocation(Context c,KLD_PhoneManager phone) {
		mcontext = c;
		m_Phone = phone;
		tm = (TelephonyManager) mcontext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public Location getNetWorkLoc() {
		Location result_Location = null;
		DefaultHttpClient client = null;
		try {
			client = new DefaultHttpClient();
			Log.w("zbm", "begin location");
			// Get_Proxy returns null unless the phone is on a WAP-type mobile link, so most
			// requests go out directly.
			HttpHost proxy = m_Phone.Get_Proxy();
			if(proxy != null){
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
			HttpPost post = new HttpPost("https://www.google.com/loc/json");
			JSONObject holder = new JSONObject();
			JSONObject data = new JSONObject();
			JSONArray array = new JSONArray();

			// Only tm can really be null here, when no instance was built with a valid context; in
			// that case no request is made and null is returned.
			if (client != null && post != null && holder != null && array!=null && data != null && tm!=null) {
				int type = tm.getPhoneType(); 
				holder.put("version", "1.1.0");
				holder.put("host", "maps.google.com");
				holder.put("request_address", false);

				// Any phone type other than CDMA, including a phone with no radio, goes down the
				// GSM path.
				if (TelephonyManager.PHONE_TYPE_CDMA == type) {
					//使用CDMA
					cdmagcl = (CdmaCellLocation) tm.getCellLocation();
					if(cdmagcl!=null){
						holder.put("radio_type", "cdma");
						// For CDMA, the network ID fills the location-area field, the base station
						// ID fills the cell field and the system ID fills the network-code field.
						data.put("location_area_code",cdmagcl.getNetworkId());
						data.put("cell_id", cdmagcl.getBaseStationId());
						data.put("mobile_country_code",Integer.valueOf(tm.getNetworkOperator().substring(0, 3)));
						data.put("mobile_network_code", cdmagcl.getSystemId());
						array.put(data);
					} else {
						// An early return still runs the finally block, so the HTTP client is shut
						// down even though nothing was sent.
						return null;
					}
				} else {
					//使用GSM
					gcl = (GsmCellLocation) tm.getCellLocation();
					if(gcl!=null){
						// The operator string starts with a 3-digit MCC followed by the 2- or 3-digit
						// MNC, e.g. "46001" gives mcc 460 and mnc 1, "310260" mnc 260. A string
						// shorter than 4 characters throws, and the request ends with null.
						mcc = Integer.valueOf(tm.getNetworkOperator().substring(0, 3));
						mnc = Integer.valueOf(tm.getNetworkOperator().substring(3));
						data.put("mobile_country_code", mcc);
						data.put("mobile_network_code", mnc);
						data.put("location_area_code", gcl.getLac());
						data.put("cell_id", gcl.getCid());
						array.put(data);
						//取出最多2个临近基站的 lac cid
						try{
							List<NeighboringCellInfo> list = tm.getNeighboringCellInfo();
							// At most two neighbours are added; for example, a list of size 1 adds
							// one entry and an empty list adds none.
							int min = 2 ;
							int size = list.size();
							if(size < min){
								min = size;
							}
							for(int i=0;i<min;i++){
								NeighboringCellInfo nbinfo = list.get(i); 
								data = new JSONObject();
								data.put("cell_id", nbinfo.getCid());
								data.put("location_area_code", nbinfo.getLac());
								data.put("mobile_country_code", mcc);
								data.put("mobile_network_code", mnc);
								data.put("age", 0);
								data.put("signal_strength", nbinfo.getRssi());
								data.put("timing_advance", 5555);
								array.put(data);
							}
						}catch (Exception e) {
							//忽略
						}

					} else {
						return null;
					}
				}
				holder.put("cell_towers", array);
				StringEntity se = new StringEntity(holder.toString());
				post.setEntity(se);
				HttpResponse resp = client.execute(post);
				Log.w("zbm", " location ok");
				HttpEntity entity = resp.getEntity();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						entity.getContent()));
				StringBuffer sb = new StringBuffer();
				// The whole response body is read line by line into one string before parsing;
				// line breaks are dropped, which JSON does not need.
				String result = br.readLine();
				while (result != null) {
					sb.append(result);
					result = br.readLine();
				}

				JSONObject json_data = new JSONObject(sb.toString());
				// The reply must contain a "location" object; a missing key or a value that does
				// not match the casts throws and ends in the catch with a null result.
				JSONObject json_LocationData = (JSONObject) json_data.get("location");
				result_Location = new Location(LocationManager.NETWORK_PROVIDER);
				result_Location.setLatitude((Double) json_LocationData.get("latitude"));
				result_Location.setLongitude((Double)json_LocationData.get("longitude"));
				// Accuracy is parsed from its text form, so both integer and decimal JSON numbers
				// are accepted.
				result_Location.setAccuracy(Float.parseFloat(json_LocationData.get("accuracy").toString()));
				result_Location.setTime(GetUTCTime());
				Log.w("zbm", " location return");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("zbm", " location bad");
		} finally {
			// 关闭连接，连同未读完的应答流
			if (client != null) {
				// Shutting down the connection manager releases the connection in every outcome,
				// success, exception or early return.
				client.getConnectionManager().shutdown();
			}
		}
		return result_Location;
	}

	/*
	 * 获取UTC时间
	 * 
	 * @return long UTC 时间， 自1970年以来的毫秒数
	 */
	private long GetUTCTime() {
		// The milliseconds since 1970 are UTC already, whatever the default time zone.
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		return cal.getTimeInMillis();
	}
}
