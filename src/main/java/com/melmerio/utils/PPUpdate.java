/*
 * Finds the pinpad's current application version, picks a newer update image listed in
 * "pp_update.ini", and starts the pinpad update. It then takes one of two update routes, chosen
 * from the first bytes of a terminal-information reply. All serial traffic goes through ExComm and
 * PinpadApi. Baud changes and status text go through the static updateSerialPortAndShowOper
 * callback. That callback must be set, by the two-argument PPAutoUpdate or by setiUpdateShowOper,
 * before an update route runs; otherwise the display calls throw NullPointerException.
 */
package com.melmerio.utils;

import com.melmerio.trans.api.ExComm;
import com.melmerio.trans.api.PinpadApi;
import com.melmerio.trans.api.SystemApi;
import com.melmerio.trans.api.jni.C;

public class PPUpdate {
	/**
	 * Installs the callback and the assets reader first, so the shared static state is ready
	 * before the update runs.
	 */
	public static int PPAutoUpdate(UpdateSerialPortAndShowOper ui,UpdateFileReader.AssetsFileReader.AssetsReader reader){
		updateSerialPortAndShowOper=ui;
		UpdateFileReader.AssetsFileReader.setAssetsReader(reader);
		return PPAutoUpdate();
	}
	/**
	 * Returns GetPPVersion's nonzero code, 2 when no usable section or file is found, 3 or 4 from
	 * the version checks, or else the result of PinPadUpdate.
	 */
	public static int PPAutoUpdate(){
		int AppVerNum,i;
		byte[] version;
		String section;
		int Ret;
		byte[]AppVerSion = new byte[15];
		Ret=GetPPVersion(AppVerSion);
		if(Ret!=0){
			return Ret;
		}
		// For this one exact version string, the first 5 bytes become "V10PA", so the prefix
		// comparison below treats it as that prefix.
		if(ByteUtils.strcmp("V1000A015092500".getBytes(),AppVerSion)==0){
			ByteUtils.memcpy(AppVerSion, "V10PA", 5);
		}
		UpdateFileReader.IniReader iniReader = new UpdateFileReader.IniReader("pp_update.ini");
		// Integer.parseInt throws NumberFormatException when "appnum" is missing or not numeric.
		AppVerNum  = Integer.parseInt(iniReader.getValue("APPNUM", "appnum"));
		String fileName = "";
		for(i=0;i<AppVerNum;i++){
			// Section names are built by concatenation, so i=0 gives "APP01" and i=9 gives
			// "APP010".
			section = "APP0"+(i+1);
			version = iniReader.getValue(section, "version").getBytes();
			// Only sections whose first 5 version bytes do not sort above the pinpad's go on to
			// the checks below.
			if(ByteUtils.memcmp(version, AppVerSion, 5)>0){
				continue;
			}
			// Bytes 7 to 12 of the pinpad version hold a six-digit field; if they are not later
			// than "150925", the method returns 4 at once.
			if(ByteUtils.memcmp(AppVerSion,7,"150925".getBytes(),0,6)<=0){
				return 4;
			}
			// The section's bytes 7 to 12 must be strictly greater than the pinpad's, or the
			// method returns 3.
			if(ByteUtils.memcmp(version,7,AppVerSion,7,6)<=0){
				return 3;
			}
			fileName = iniReader.getValue(section, "appname");
			if(fileName==null){
				return 2;
			}
			if(UpdateFileReader.getFileSize(fileName)==0){
				return 2;
			}
			break;
		}
		// Also reached when appnum is 0, because the loop never runs and i equals 0.
		if(i==AppVerNum){
			return 2;
		}
		Ret=PinPadUpdate(fileName);
		return Ret;
	}

	//only rs232 
	private static int GetTermInforEx(byte[] InforOut,int InBufSize){
		// Sends command 45 with the wanted length, reads the reply, and copies InBufSize bytes
		// after its leading status byte. It returns 255 if the write fails, 254 if the read fails,
		// and otherwise that signed status byte.
		byte[] SendBuf = new byte[PPUpdateConstant.MAXSENDRECVLEN]; 
		byte[] RecvdLen = new byte[4]; 
		byte[] Recv = new byte[PPUpdateConstant.MAXSENDRECVLEN];
		int SendLen=1; 

		int Ret=0;
		if(InforOut==null){
			return 238;
		}
		SendBuf[0] = (byte)InBufSize;
		Recv[0] = (byte)0xff;

		SendLen = ExComm.MakeRs232SendPack(45, SendBuf, SendLen); 
		Ret = ExComm.Rs232Write(SendBuf, SendLen); 
		if(Ret!=0){
			return (255);
		}
		Ret = ExComm.Rs232Read(45, Recv, RecvdLen,2000); 
		if(Ret != 0){
			return 254; 
		} 
		// InBufSize must fit in InforOut and in Recv minus its first byte, or arraycopy throws.
		System.arraycopy(Recv, 1, InforOut, 0, InBufSize);
		Ret=Recv[0]; 
		return Ret;
	}
	private static int PinPadUpdate(String fileName){
		int pp_version=0;
		byte[] temp = new byte[32];
		// The status returned here is not used; only temp's first 5 bytes choose the route.
		GetTermInforEx(temp, 30);
		if(ByteUtils.memcmp(temp, "V10P0".getBytes(), 5)==0||ByteUtils.memcmp(temp, "V10X0".getBytes(), 5)==0){
			pp_version=1;
		}else{
			pp_version=2;
		}
		if(pp_version==1){
			return PinPadUpdate_V10P(fileName);
		}else{
			return PinPadUpdate_V10pa(fileName);
		}
	}

	/**
	 * LpOut holds AppVerNum records, each laid out as a 20-byte name, a 1-byte length, then that
	 * many value bytes. For example, a 10-byte value puts the next record at offset 31.
	 */
	protected static int GetPPVersion(byte[] VerSionOut) {
		int Ret;
		int AppVerNum;
		int pos=0,templen,i;

		byte[] LpOut = new byte[2048];
		byte[] TempBuf;
		byte[] appvernum = new byte[4];
		byte[]AppVerSion;
		Ret = PinpadApi.PPGetVersion_Api(LpOut, appvernum);
		AppVerNum = C.lArry2int(appvernum);
		if (Ret != 0)
			return 1;
		else {
			// 在数据中拆分#App 信息
			for (i = 0; i < AppVerNum; i++) {
				TempBuf = new byte[32];
				System.arraycopy(LpOut, pos, TempBuf, 0, 20);
				pos += 20;
				// The value is copied into a 32-byte buffer, so a length above 32 makes arraycopy
				// throw.
				templen = LpOut[pos++];
				AppVerSion = new byte[32];
				System.arraycopy(LpOut, pos, AppVerSion, 0, templen);
				pos += templen;
				if (ByteUtils.strcmp(TempBuf, "PINPAD_APPVER") == 0) {
					ByteUtils.strcpy(VerSionOut, AppVerSion);
					break;
				}
			}
			// Returns 1 when no record is named "PINPAD_APPVER"; VerSionOut is then left
			// unchanged.
			if (i == AppVerNum)
				return 1;
			else
				return 0;
		}
	}
	public static int PinPadUpdate_V10pa(String fileName){
		return SelfDefinedUpdate.PinPadUpdate_V10pa(fileName);
	}
	public static int PinPadUpdate_V10P(String fileName){
		int Ret = 0;
		// The pinpad is told to load "v10app.bin"; fileName is only passed on to V10PUpdate.
		byte[] FileName = "v10app.bin".getBytes();
		Ret = UpdatePinPadEx(FileName);
		if(Ret!=0){
			updateSerialPortAndShowOper.displayContentCallback("UpdatePinPadEx="+Ret);
		}else{
			// The port is switched only after the command succeeds, so only this branch restores
			// the original baud afterwards.
			updateSerialPortAndShowOper.setPortBauds(115200, (byte)8, (byte)1, (byte)0, (byte)0);
			Ret = V10PUpdate.PinPadUpdate(fileName);
			updateSerialPortAndShowOper.displayContentCallback("PinPadUpdate_V10P="+Ret);
			setTheOriginalBaud();
		}
		return Ret;
	}

	//only rs232
	protected static int UpdatePinPadEx(byte[] FileName) { 
		// Frame before wrapping: 0x01, the name length, then the name. "v10app.bin" gives SendLen
		// 2+10=12. No reply is read; the method waits 500 and returns 0.
		byte[] SendBuf = new byte[PPUpdateConstant.MAXSENDRECVLEN]; 
		int SendLen=0;
		SendBuf[0] = 0x01; 
		SendBuf[1] = (byte) ByteUtils.strlen(FileName); 
		System.arraycopy(FileName, 0, SendBuf, 2, SendBuf[1]);
		SendLen = 2 + SendBuf[1]; 
		SendLen = ExComm.MakeRs232SendPack(47, SendBuf, SendLen);
		if(ExComm.Rs232Write(SendBuf, SendLen)!=0){ 
			return (255);
		} 
		SystemApi.Delay_Api(500);
		return (0); 
	} 
	private static void setTheOriginalBaud(){
		int baud = updateSerialPortAndShowOper.getTheOriginalBaud();
		updateSerialPortAndShowOper.setPortBauds(baud, (byte)8, (byte)1, (byte)0, (byte)0);
	}

	/**
	 * Shared with SelfDefinedUpdate, which calls it without a null check.
	 */
	protected static UpdateSerialPortAndShowOper updateSerialPortAndShowOper =null;
	public static void setiUpdateShowOper(UpdateSerialPortAndShowOper iUpdateShowOper){
		updateSerialPortAndShowOper=iUpdateShowOper;
	}
	public interface UpdateSerialPortAndShowOper{
		//update rs232 port bauds
		public void setPortBauds(int bauds,byte data,byte stop,byte parity,byte flow);
		//displays status and result text
		public int displayContentCallback(String contentStr);
		//download progress
		public int downloadProgressCallback(String progress_count,final int count,final int progress);
		/**
		 * Supplies the baud restored after the V10P transfer.
		 */
		public int getTheOriginalBaud();
	}
}
