/*
 * Estimates the device's position from the network. GetLocation reads the serving cell through the
 * telephony service, plus its neighbours on GSM phones. CallGear packs those towers and the Wi-Fi
 * MAC into a JSON request, posts it to a remote geolocation service and turns the reply into a
 * Location tagged with the network provider. The system services are fetched once in the
 * constructor and shared by every later call. Errors while building the request, posting it or
 * parsing the reply are printed rather than thrown.
 */
package weltarex.Android.ShareLib;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class Location_NetWork {
	/**
	 * The telephony and Wi-Fi services come from the Context in the constructor; the lookups below
	 * read through these fields.
	 */
	private TelephonyManager tm = null;
	private WifiManager wifimanager = null;

	private Context m_context = null;
	/**
	 * Sends the POST in CallGear; its result is taken as the reply body, and an empty string means
	 * no location.
	 */
	private NetWork_Request Request = null;

	public Location_NetWork(Context context) {
		m_context = context;

		Request = new NetWork_Request();
		tm = (TelephonyManager) m_context
				.getSystemService(Context.TELEPHONY_SERVICE);
		wifimanager = (WifiManager) m_context
				.getSystemService(Context.WIFI_SERVICE);
	} 

	public Location GetLocation() {  
		// Cells are read first so that CallGear can take the radio type from the serving cell; a
		// null list still lets the request go out with Wi-Fi data only.
		ArrayList<CellIDInfo> CellIDList = GetCellID();
		return CallGear(CellIDList);
	}

	private Location CallGear(ArrayList<CellIDInfo> CellIDList) {
		Location result_Location = null;

		try {
			JSONObject holder = new JSONObject();
			holder.put("version", "1.1.0");
			holder.put("host", "maps.google.com");
			holder.put("request_address", false);
			// With no cells, radio_type and cell_towers are left out; radio_type comes from entry
			// 0, the serving cell, because neighbour entries carry no radio type.
			if (CellIDList != null) {
				holder.put("radio_type", CellIDList.get(0).radioType);

			 
				JSONArray array = new JSONArray(); 
 
				for (int i = 0; i < CellIDList.size(); i++) {
					JSONObject data = new JSONObject();
					data.put("cell_id", CellIDList.get(i).cellId);
					data.put("location_area_code",
							CellIDList.get(i).locationAreaCode);
					data.put("mobile_country_code",
							CellIDList.get(i).mobileCountryCode);
					data.put("mobile_network_code",
							CellIDList.get(i).mobileNetworkCode);
					data.put("age", 0);
					array.put(data);
				}
				holder.put("cell_towers", array);
			}  //if (CellIDList != null) end

			// Only while Wi-Fi is enabled: the MAC from the connection info becomes the single
			// wifi_towers entry, and a null MAC leaves the key out.
			if (wifimanager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) { 
				WifiInfo wifiinfo = wifimanager.getConnectionInfo();
				String wifi_MAC = wifiinfo.getMacAddress();
				if (wifi_MAC != null) { 
					JSONObject WIFIdata = new JSONObject();
					WIFIdata.put("mac_address", wifi_MAC);
					WIFIdata.put("signal_strength", 8);
					WIFIdata.put("age", 0);
					JSONArray WiFIarray = new JSONArray();
					WiFIarray.put(WIFIdata);
					holder.put("wifi_towers", WiFIarray);
				}
			}   // if (wifimanager.getWifiState())  end  

			StringEntity strEntity = new StringEntity(holder.toString());
			String Url = "https://www.google.com/loc/json";
			String strPostResult = Request.SendPost(Url, strEntity, "");
			// An empty reply leaves the result null. Otherwise the reply must hold a location
			// object whose latitude and longitude are Double values; accuracy goes through
			// toString, so 1200 and 1200.0 both give 1200.0f.
			if (strPostResult.length() > 0) {
				JSONObject json_data = new JSONObject(strPostResult);
				JSONObject json_LocationData = (JSONObject) json_data
						.get("location");

				result_Location = new Location(
						LocationManager.NETWORK_PROVIDER);
				result_Location.setLatitude((Double) json_LocationData
						.get("latitude"));
				result_Location.setLongitude((Double) json_LocationData
						.get("longitude"));
				result_Location.setAccuracy(Float.parseFloat(json_LocationData
						.get("accuracy").toString()));

				result_Location.setTime(GetUTCTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result_Location;
	}

	/**
	 * Builds at most one serving-cell entry, chosen by phone type, plus neighbours on GSM; other
	 * phone types give an empty list. For CDMA, an operator string "46003" gives country code 460,
	 * while the network code comes from the system id rather than the operator string.
	 */
	private ArrayList<CellIDInfo> GetCellID() {
		int type = tm.getPhoneType();
		ArrayList<CellIDInfo> CellIDList = new ArrayList<CellIDInfo>();
		if (type == TelephonyManager.PHONE_TYPE_CDMA) {
			CdmaCellLocation location = (CdmaCellLocation) tm
					.getCellLocation();   
			CellIDInfo cellInfo = new CellIDInfo();
			try { 
				cellInfo.cellId = location.getBaseStationId();
				cellInfo.locationAreaCode = location
						.getNetworkId();
				cellInfo.mobileNetworkCode = location.getSystemId();
				cellInfo.mobileCountryCode = Integer.valueOf(tm
						.getNetworkOperator().substring(0, 3));
				cellInfo.radioType = "cdma";
				CellIDList.add(cellInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (type == TelephonyManager.PHONE_TYPE_GSM) {
			GsmCellLocation location = (GsmCellLocation) tm
					.getCellLocation();
  
			CellIDInfo cellInfo = new CellIDInfo();
			try {
				int lac = location.getLac();
				// From an operator string like "310260", this gives mcc 310 and mnc 260; the
				// network code is all the digits after the first 3 (2 or 3 of them).
				int mcc = Integer.valueOf(tm.getNetworkOperator().substring(
						0, 3));
				int mnc = Integer.valueOf(tm.getNetworkOperator().substring(
						3));
 
				cellInfo.cellId = location.getCid();
				cellInfo.locationAreaCode = lac;
				cellInfo.mobileCountryCode =mcc;
				cellInfo.mobileNetworkCode = mnc;
				cellInfo.radioType = "gsm";
				CellIDList.add(cellInfo);
 
				// The serving cell is already in the list, so a failure in the neighbour lookup
				// still keeps it.
				GetNeighboringCellInfo(CellIDList, cellInfo.locationAreaCode,
						cellInfo.mobileCountryCode, cellInfo.mobileNetworkCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// An empty list becomes null, which is the case CallGear checks for.
		if (CellIDList.isEmpty())
			CellIDList = null;

		return CellIDList;
	}

	/**
	 * Only each neighbour's cell id is read; the area, country and network codes are copied from
	 * the serving cell, and radioType stays null.
	 */
	private void GetNeighboringCellInfo( 
			final ArrayList<CellIDInfo> cellIDList, int lac, int mcc, int mnc) {
		List<NeighboringCellInfo> list = tm.getNeighboringCellInfo();
		int size = list.size();

		CellIDInfo cellInfo;

		for (int i = 0; i < size; i++) {

			cellInfo = new CellIDInfo();
			cellInfo.cellId = list.get(i).getCid();
			cellInfo.mobileCountryCode = mcc;
			cellInfo.mobileNetworkCode = mnc;
			cellInfo.locationAreaCode = lac;

			cellIDList.add(cellInfo);
		}
	}

	/**
	 * The current epoch time; its milliseconds since 1970 are UTC already, whatever the default
	 * time zone.
	 */
	private long GetUTCTime() {
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		return cal.getTimeInMillis();
	}

	/**
	 * One tower record as sent in cell_towers; GetCellID and GetNeighboringCellInfo fill its
	 * fields directly.
	 */
	private class CellIDInfo {
		public int cellId;
		public int locationAreaCode; 
		public int mobileNetworkCode;
		public int mobileCountryCode;
		public String radioType;
	}
}
