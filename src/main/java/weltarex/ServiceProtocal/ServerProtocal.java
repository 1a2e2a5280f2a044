/*
 * Talks to a road-service backend over HTTP, using a binary record protocol for most calls and
 * JSON for region lookups. The constructor first fetches configuration records that may replace
 * BaseURL and set WebmapURL, and every later request URL is built from BaseURL. Outgoing binary
 * bodies are built in layers: a type-500 global data head, one data-version entry per business
 * block, then each block's own data head and records. A Protocal_Head carrying a CRC32, the length
 * and a zip flag is placed in front of that body. Replies are read from one stream in strict order
 * (protocol head, data head, then the number of records it announces), and any response sets the
 * shared NetworkIsconnected flag.
 */
package weltarex.ServiceProtocal;

import android.util.Log;

import weltarex.Android.ShareLib.NetWork_Request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

public class ServerProtocal {
	
	private final  String ConfigAddress = "http://conf.roadsvc.example/roadconfig.php";
	private NetWork_Request Request = null;
	private String TestURL = "http://test.roadsvc.example/kz/kzservice";
	/**
	 * Default service root, kept when the configuration fetch fails or returns no type-1 record.
	 */
	private String BaseURL = "http://kz.roadsvc.example/kzservice";
	/**
	 * Stays empty until a configuration record of type 2 is read.
	 */
	private String WebmapURL = "";
	
	/**
	 * Set to true whenever a call gets a response. Only getServiceAddress sets it back to false,
	 * when its fetch throws.
	 */
	public boolean NetworkIsconnected = false;
	 

	/**
	 * Runs a blocking configuration request before returning, so the network round trip happens
	 * during construction.
	 */
	public ServerProtocal(NetWork_Request in_Request)
	{
		Request = in_Request;
		getServiceAddress();
	}
	public String getBaseURL(){
		return BaseURL;
	}
	
	/**
	 * Reads a protocol head, a data head, and then that many CM config records. Type 1 replaces
	 * BaseURL, type 2 replaces WebmapURL, and other types are ignored. A later record of the same
	 * type overwrites an earlier one. On any exception the URLs keep whatever values they already
	 * had.
	 */
	private void getServiceAddress(){
		try {
			String Url = ConfigAddress+"?version=1.0&os=2&rel=1";
			InputStream inputDataStream  = Request.SendGet(Url);
			if(inputDataStream != null)
			{
				NetworkIsconnected = true;
				Protocal_Head head = new Protocal_Head();
				// The stream is consumed strictly in sequence, so the protocol head must be read
				// before the data head that follows it.
				head.SetData(inputDataStream);
			
				//数据包头（8字节）
				Protocal_DataHead DataHead = new Protocal_DataHead();  
				DataHead.SetData(inputDataStream);
				int recordCount = DataHead.GetRecordCount();
				
				//根据记录个数读取Record数据  CM解析配置信息
				for (int i=0;i<recordCount;i++){
					
					Protocal_CMConfig  CMConfig = new Protocal_CMConfig();
					CMConfig.SetData(inputDataStream);
					if (CMConfig.UrlType()==1)
					{
						this.BaseURL = CMConfig.Url();
					}
					if (CMConfig.UrlType()==2)
					{
						this.WebmapURL = CMConfig.Url();
					}
				}
				inputDataStream.close();
			}
		} catch (Exception e) {
			NetworkIsconnected = false;
			e.printStackTrace();
		}
	}
	
	/**
	 * While WebmapURL still holds its initial empty value, this repeats the configuration fetch,
	 * which can also replace BaseURL.
	 */
	public String Get_WebMapURL(){
		if (WebmapURL == "")
			getServiceAddress();
		return WebmapURL;
	}
	
	
	
	
	/**
	 * The reply holds two sections, each with its own data head: update marks, then a file list.
	 * "Show" and "BasePath" are overwritten by each mark, so the last mark wins. Only files of
	 * type 1 are stored, under dense keys. For file records typed 1, 2, 1 the keys are "0",
	 * "fileName0", "1" and "fileName1". Exceptions are swallowed, so the maps may be left partly
	 * filled.
	 */
	public void GetUpdateInfo(int CurVersion,HashMap<String,String> updateInfo,HashMap<String,String> updateFiles){
		String Url = this.BaseURL+"/kzs_update/roadapp_update_check.php"+"?version=1&rsmode=0&os=2&v="+CurVersion+"&r=4&apptype=3";
		try{
			InputStream inputDataStream  = Request.SendGet(Url);
			if(inputDataStream != null)
				NetworkIsconnected = true;
			
			Protocal_Head head = new Protocal_Head();
			head.SetData(inputDataStream);
			
			//数据包头（8字节）
			Protocal_DataHead DataHead = new Protocal_DataHead();  
			DataHead.SetData(inputDataStream);
			int  recordCount = DataHead.GetRecordCount(); 
		
			
			
			//根据记录个数读取Record数据  更新标识
		    for(int i=0;i<recordCount;i++){
				Protocal_UpdateMark UpdateMark = new Protocal_UpdateMark();
				UpdateMark.SetData(inputDataStream);
				updateInfo.put("Show", UpdateMark.GetUpdataInfoforShow());
				updateInfo.put("BasePath", UpdateMark.GetUpdataFileBaseURL());
			}
		    
		    // This head can only be read after every update-mark record has been consumed, because
		    // both sections share one stream.
		    DataHead = new Protocal_DataHead();  
		    DataHead.SetData(inputDataStream);
			recordCount = DataHead.GetRecordCount(); 
			int filecount = 0;
			
			//根据记录个数读取Record数据  文件更新内容
		    for(int i=0;i<recordCount;i++){
				Protocal_Update_FileList FileList = new Protocal_Update_FileList();
				FileList.SetData(inputDataStream);
				if (FileList.GetFiletype()==1)
				{
					updateFiles.put(String.valueOf(filecount), FileList.Getfilepath()+"/"+FileList.GetFileName());
					updateFiles.put("fileName"+filecount, FileList.GetFileName());
					filecount = filecount + 1;
				}
			}
			inputDataStream.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sends an optional terminal-info block (type 292) and fills resultURL with the URL-type
	 * number, as a decimal string, mapped to its URL. A repeated type overwrites the earlier
	 * entry.
	 */
	public void GetURLInfo(Protocal_Equipment inEquipment,HashMap<String,String> resultURL) throws IOException{
		String Url = BaseURL+"/service/web_get_config_url.php";
		Protocal_DataHead DataHead_Equipment = null;
		if (inEquipment!=null)
		{
			DataHead_Equipment = new Protocal_DataHead();
			DataHead_Equipment.SetBusinesType(292); //终端信息
			DataHead_Equipment.SetRecordCount(1);
			// The block length counts its 8-byte data head plus the payload. A 40-byte equipment
			// payload gives 48.
			DataHead_Equipment.SetDataLen(inEquipment.GetData().length + 8);
		}

		
		//加入数据版本顺序要和数据一一对应
		ByteArrayOutputStream byteOutStream_DtaVersion = new ByteArrayOutputStream();
		ByteArrayOutputStream byteOutStream_Data = new ByteArrayOutputStream();
		int DtaVersionCount = 0;
			
		if (DataHead_Equipment!=null)
		{
			// Version entries and data blocks must appear in the same order, one entry per block.
			byteOutStream_DtaVersion.write(GetDataVersionPack(292,1));//终端信息
			DtaVersionCount = DtaVersionCount + 1;
			byteOutStream_Data.write(DataHead_Equipment.GetData());
			byteOutStream_Data.write(inEquipment.GetData());
		}
		
			
		//全局数据包头(8字节) 
		Protocal_DataHead DataHead_500 = new Protocal_DataHead();
		// The record count equals the number of version entries. With no equipment it is 0, and
		// the length is just the 8-byte head.
		DataHead_500.SetBusinesType(500); //全局数据包头
		DataHead_500.SetRecordCount(DtaVersionCount);
		DataHead_500.SetDataLen(byteOutStream_DtaVersion.size()+8);
		
		
		
		
		ByteArrayOutputStream byteOutStream_500 = new ByteArrayOutputStream();
		byteOutStream_500.write(DataHead_500.GetData());
		byteOutStream_500.write(byteOutStream_DtaVersion.toByteArray());
		byteOutStream_500.write(byteOutStream_Data.toByteArray());
		
		// The CRC and length cover only the global head, the version entries and the data blocks,
		// not the Protocal_Head placed in front of them.
		byte[] senddata = byteOutStream_500.toByteArray();
		CRC32 crc32=new CRC32();  
		crc32.update(senddata);
		long crcValue= crc32.getValue();
		
		//数据体整体构合
		Protocal_Head head = new Protocal_Head();
		head.SetCRC32(crcValue);
		head.SetDataLen(senddata.length);
		// The body is sent uncompressed.
		head.SetisZip(0);
		
		ByteArrayOutputStream byteOutStream_Send = new ByteArrayOutputStream();
		byteOutStream_Send.write(head.GetData());
		byteOutStream_Send.write(senddata);
		
		try{
			HttpEntity Entity = new ByteArrayEntity(byteOutStream_Send.toByteArray());
			InputStream inputDataStream = Request.SendPost(Url,Entity );
			
			if(inputDataStream != null)
				NetworkIsconnected = true;
			
			Protocal_Head replyHead = new Protocal_Head();
			// The reply head is read only to advance the stream past it.
			replyHead.SetData(inputDataStream);
			
			Protocal_DataHead DataHead = new Protocal_DataHead();  
			DataHead.SetData(inputDataStream);
			int  recordCount = DataHead.GetRecordCount(); 


			//根据记录个数读取Record数据  web接口地址配置
			for(int i=0;i<recordCount;i++){
				Protocal_URL protocalURL = new Protocal_URL();
				protocalURL.SetData(inputDataStream);
				
				int URLtype = protocalURL.GetURLtype();
				String url = protocalURL.GetURL();
				resultURL.put(String.valueOf(URLtype), url);
			
			}
			inputDataStream.close();
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//通过定位的经纬度获取区域编码
	public String Get_RegionCode(long x,long y)
	{
		String Url = this.BaseURL+"/service/get_map_regioncodeex.php"+"?version=1&x="+x+"&y="+y+"&type=1&gpst=0&rsmode=1";
		
		String http_result = null;
		String resultStr = null;  //返回地区编码
		
		try{
			http_result = Request.SendGet(Url,"");
			if(http_result != null)
				NetworkIsconnected = true;
			JSONObject jObject = new JSONObject(http_result);
			resultStr = jObject.getString("regioncode");
		}catch (Exception e) {
			e.printStackTrace();
		}
		return resultStr;
	}
	
	//通过该接口获取区域的Logo图片
	public String Get_regionPIC_URL(String in_regioncode,String Rate)
	{
		String URL = this.BaseURL + "/service/web_get_logo.php?version=1&apptype=3&rate="+Rate+"&regioncode="+in_regioncode+"&rsmode=1";
		String resultStr = null;  //返回Logo地址
		try
		{
			String http_result = Request.SendGet(URL, "");
			if(http_result != ""){
				NetworkIsconnected = true;
				JSONObject region_Pic = new JSONObject(http_result);
				 resultStr = region_Pic.getString("logo");
				 String regiontext = region_Pic.getString("text");
				 // If the text is too short or parsing throws here, resultStr already holds the
				 // bare logo and that value is returned.
				 String[] parts=regiontext.substring(2, regiontext.length()-2).split(",");
				 String regionText = parts[parts.length-1];
				 resultStr = resultStr + ","+regionText;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return resultStr;
		
	}
	
	//获取广告基本信息，同时上传终端、广告点击和航段信息
	public long GetAdvInfo(	Protocal_Equipment inEquipment,
						List<Protocal_AdveClick> inAdveClickList,
						List<Protocal_Location>  inLocationList,
						List<Protocal_AdveInfo>  AdvInfoList) throws IOException
	{
		String Url = BaseURL+"/kzs_web/web_get_advertisement.php";
		long  resultSessionID = 0;
			
		Protocal_DataHead DataHead_AdveClick =null;
		ByteArrayOutputStream  byteOutStream_AdveClick = null;
		int recordcount = inAdveClickList.size();
		if (recordcount>0) //广告点击信息
		{
			byteOutStream_AdveClick = new ByteArrayOutputStream();
			Iterator<Protocal_AdveClick> it_AdveClick = inAdveClickList.iterator();
			while (it_AdveClick.hasNext())
			{
				// Click records are concatenated back to back; their count goes into the data
				// head.
				byteOutStream_AdveClick.write(it_AdveClick.next().GetData());
			}
			
			DataHead_AdveClick = new Protocal_DataHead();
			DataHead_AdveClick.SetBusinesType(294); 				//广告点击信息
			DataHead_AdveClick.SetRecordCount(recordcount);
			// For three clicks of N bytes each, the length is 3N+8.
			DataHead_AdveClick.SetDataLen(byteOutStream_AdveClick.size() + 8);
			
		}
		
		
		
		
		Protocal_DataHead DataHead_Location =null;
		ByteArrayOutputStream  byteOutStream_Location = null;
		recordcount = inLocationList.size();
		if (recordcount>0) //航段信息
		{
			byteOutStream_Location = new ByteArrayOutputStream();
			Iterator<Protocal_Location> it_inLocation = inLocationList.iterator();
			while (it_inLocation.hasNext())
			{
				byteOutStream_Location.write(it_inLocation.next().GetData());
			}
			
			DataHead_Location = new Protocal_DataHead();
			DataHead_Location.SetBusinesType(295); 				//航段信息
			DataHead_Location.SetRecordCount(recordcount);
			DataHead_Location.SetDataLen(byteOutStream_Location.size() + 8);
			
		}
		
		
		Protocal_DataHead DataHead_Equipment = null;
		if (inEquipment!=null)
		{
			DataHead_Equipment = new Protocal_DataHead();
			DataHead_Equipment.SetBusinesType(292); //终端信息
			DataHead_Equipment.SetRecordCount(1);
			DataHead_Equipment.SetDataLen(inEquipment.GetData().length + 8);
		}

		
		//加入数据版本顺序要和数据一一对应
		ByteArrayOutputStream byteOutStream_DtaVersion = new ByteArrayOutputStream();
		ByteArrayOutputStream byteOutStream_Data = new ByteArrayOutputStream();
		int DtaVersionCount = 0;
			
	    // The append order here fixes the block order on the wire, and the version entries below
	    // follow the same order.
	    if (DataHead_Equipment!=null)
	    {
	    	byteOutStream_DtaVersion.write(GetDataVersionPack(292,1));//终端信息
			DtaVersionCount = DtaVersionCount + 1;
			byteOutStream_Data.write(DataHead_Equipment.GetData());
			byteOutStream_Data.write(inEquipment.GetData());
	    }
		
		if(DataHead_AdveClick != null)
		{
			byteOutStream_DtaVersion.write(GetDataVersionPack(294,1));  // 广告点击
			DtaVersionCount = DtaVersionCount + 1;
			byteOutStream_Data.write(DataHead_AdveClick.GetData());
			byteOutStream_Data.write(byteOutStream_AdveClick.toByteArray());
			
		}
		
		if(DataHead_Location != null)
		{
			byteOutStream_DtaVersion.write(GetDataVersionPack(295,1));  //  航段信息
			DtaVersionCount = DtaVersionCount + 1;
			byteOutStream_Data.write(DataHead_Location.GetData());
			byteOutStream_Data.write(byteOutStream_Location.toByteArray());
		}
		
		
		//全局数据包头(8字节) 
		Protocal_DataHead DataHead_500 = new Protocal_DataHead();
		DataHead_500.SetBusinesType(500); //全局数据包头
		DataHead_500.SetRecordCount(DtaVersionCount);
		// When all three blocks are present the count is 3 and the length is three version entries
		// plus 8.
		DataHead_500.SetDataLen(byteOutStream_DtaVersion.size()+8);
		
		
		
		
		
		
		
		ByteArrayOutputStream byteOutStream_500 = new ByteArrayOutputStream();
		byteOutStream_500.write(DataHead_500.GetData());
		byteOutStream_500.write(byteOutStream_DtaVersion.toByteArray());
		byteOutStream_500.write(byteOutStream_Data.toByteArray());
		
		byte[] senddata = byteOutStream_500.toByteArray();
		CRC32 crc32=new CRC32();  
		crc32.update(senddata);
		long crcValue= crc32.getValue();
		
		//数据体整体构合
		Protocal_Head head = new Protocal_Head();
		head.SetCRC32(crcValue);
		head.SetDataLen(senddata.length);
		head.SetisZip(0);
		
		ByteArrayOutputStream byteOutStream_Send = new ByteArrayOutputStream();
		byteOutStream_Send.write(head.GetData());
		byteOutStream_Send.write(senddata);
		
		try{
			HttpEntity Entity = new ByteArrayEntity(byteOutStream_Send.toByteArray());
			
			InputStream inputDataStream = Request.SendPost(Url,Entity );
			if(inputDataStream != null)
				NetworkIsconnected = true;
			
			Protocal_Head replyHead = new Protocal_Head();
			replyHead.SetData(inputDataStream);
			
			
			//数据包头（8字节）
			Protocal_DataHead DataHead = new Protocal_DataHead();  
			DataHead.SetData(inputDataStream);
			int  recordCount = DataHead.GetRecordCount(); 
			
			//读取Session数据
			for(int i=0;i<recordCount;i++){
				Protocal_Session  Session = new Protocal_Session();
				Session.SetData(inputDataStream);
				resultSessionID = Session.GetSessionID();
			
			}
			
			//读取广告数据
			DataHead = new Protocal_DataHead();  
			DataHead.SetData(inputDataStream);
			recordCount = DataHead.GetRecordCount(); 
			
			
			
			
			
			
			//广告信息
			for(int i=0;i<recordCount;i++){
				Protocal_AdveInfo  m_protocal_AdveInfo = new Protocal_AdveInfo();
				m_protocal_AdveInfo.SetData(inputDataStream);                     
				AdvInfoList.add(m_protocal_AdveInfo);
				
			}
			inputDataStream.close();
			
			
			
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return resultSessionID;		
	}
	
	
	
	
	

	
	

	/**
	 * Encodes one data-version entry from a business code and version. Every caller passes version
	 * 1.
	 */
	private byte[] GetDataVersionPack(int Code,int Version){
		
		//数据包每个数据类型的版本Body
		Protocal_DtaVersion DtaVersion = new Protocal_DtaVersion();
		DtaVersion.SetKey(Code);
		DtaVersion.Setver(Version);
		return DtaVersion.GetData();
	}
	
	/**
	 * Encodes a single ad-click record from an ad ID and a click time.
	 */
	private byte[] Pack_AdveClick(long inAdvID,long inClkTime){
		
		//单条广告点击信息Body
		Protocal_AdveClick  AdveClickInfo = new Protocal_AdveClick();
		AdveClickInfo.SetAdID(inAdvID);
		AdveClickInfo.Setclktime(inClkTime);
		return AdveClickInfo.GetData();
	}
	
	
	/**
	 * Decompresses the whole gzip stream into memory in 1024-byte chunks and returns it as an
	 * in-memory stream. Returns null if reading fails. Closing the gzip stream also closes the
	 * source stream.
	 */
	private  InputStream UnzipData(InputStream SoureData){
		
		InputStream  result = null;
		try {
			ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();			
			GZIPInputStream gzin = new GZIPInputStream(SoureData);  
			byte[] buf = new byte[1024]; 
			int number = 0; 
			while((number=gzin.read(buf)) != -1)
			{  
				byteOutStream.write(buf,0,number);
			}
			gzin.close(); 
			result = new ByteArrayInputStream(byteOutStream.toByteArray());
			byteOutStream.close(); 
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private byte[] UnzipData(byte[] SoureData){
		return null;
	}
	
	/**
	 * Gzip-compresses the whole array and returns null on failure.
	 */
	private  byte[] ZipData(byte[] SoureData){
		byte[] result = null;
		try {
			ByteArrayInputStream  byteInputStream = new ByteArrayInputStream(SoureData);
			ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();			
			GZIPOutputStream gzout = new GZIPOutputStream(byteOutStream);  
			byte[] buf = new byte[1024]; 
			int number = 0; 
			while((number = byteInputStream.read(buf)) != -1)
			{  
				gzout.write(buf,0,number);
			}
			byteInputStream.close();
			// The gzip stream must be closed before toByteArray, because closing writes the
			// trailer. Without it the output would be truncated.
			gzout.close(); 
			result = byteOutStream.toByteArray();
			byteOutStream.close(); 
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private byte[] PackData(short businessCode,byte[] data){
		return null;
		
	}
	
	private byte[] UnPackData(short businessCode,byte[] data){
		return null;
		
	}

	/**
	 * send event info to server
	 * 
	 * @param in_posInfo
	 * @param in_netInfo
	 * @param in_evtInfo
	 * @return  the server's 2-byte result,
	 *         -3: server data error,
	 *          0: no response
	 */
	public int uploadEvent(ProtocalCommon.ProtPosition in_posInfo, ProtocalCommon.ProtLocStatus in_netInfo,
			ProtocalCommon.ProtEventInfo in_evtInfo) {
		int ret = 0;
		long lDataLen = 0;
		
		// URL
		String url = getBaseURL() + "/service/event_kuser_up_upload.php";
		
		ProtocalCommon comm = new ProtocalCommon();
		
		byte[] posInfo = in_posInfo.getByteData();
		lDataLen += posInfo.length;
		
		byte[] netInfo = in_netInfo.getByteData();
		lDataLen += netInfo.length;
		
		byte[] evtInfo = in_evtInfo.getByteData();
		lDataLen += evtInfo.length;

		// lDataLen here is the payload total only. For example, parts of 20, 8 and 30 bytes give
		// 58.
		comm.appendDataHeader(103, 1, lDataLen);
		comm.appendData(posInfo);
		comm.appendData(netInfo);
		comm.appendData(evtInfo);
		
		byte[] dataVer = new ProtocalCommon.ProtDataVer(103, 1).getByteData();
		
		// The same variable is reused as the version payload length for the 500 header.
		lDataLen = dataVer.length;
		comm.appendDataHeader(500, 1, lDataLen);
		comm.appendData(dataVer);

		try {
			HttpEntity entity = new ByteArrayEntity(comm.getPostPackData(0));
			
			InputStream retData = Request.SendPost(url, entity);
			
			if (null != retData) {
				NetworkIsconnected = true;
				
				byte[] retByte = new byte[256];
				
				// A single read of up to 256 bytes. A 2-byte reply is decoded as a short. Any
				// other length, including -1 at end of stream, yields -3. Math.max keeps
				// Arrays.copyOf from receiving a negative length. If there is no response or an
				// exception is thrown, ret stays 0.
				int retLen = retData.read(retByte);
				
				if (2 == retLen) {
					ret = ByteConvert.bytesToShort(retByte);
				} else {
					Log.w("cl", "server ret: " + Arrays.toString(Arrays.copyOf(retByte, Math.max(retLen, 0))));
					ret = -3;
				}
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

}
