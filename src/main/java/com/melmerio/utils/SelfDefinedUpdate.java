/*
 * Copies an update image into the device file "app.bin" in 2048-byte chunks and registers it in
 * two tables. The first, "TmsHead", holds up to 100 entries plus an XOR check value. The second,
 * "TmsUpdateTable", is a 20-entry list. Afterwards it rereads the pinpad version, then either
 * shows restart instructions or sends the load command through PPUpdate.UpdatePinPadEx. TmsHead is
 * always handled as a fixed 2808-byte image: it is read, decoded by getTmsHead, changed, and
 * re-encoded by putTmsHeadToBytes. Every message goes through
 * PPUpdate.updateSerialPortAndShowOper, which must be set beforehand.
 */
package com.melmerio.utils;

import com.melmerio.trans.api.FileExApi;
import com.melmerio.trans.api.LcdExApi;
import com.melmerio.trans.api.jni.C;

class SelfDefinedUpdate {
	/**
	 * Copies PathIn to "app.bin", registers it in TmsHead and TmsUpdateTable, then reads the
	 * version back. A missing or empty image returns 2 and a short copy 3, otherwise 0.
	 */
	protected static int PinPadUpdate_V10pa(String PathIn){
		int Ret; 
		int FileSize,pos=0,templen; 
		byte[] LpOut = new byte[PPUpdateConstant.DOWNLOAD_STEP_LEN*2];
		byte[] AppVerSion = new byte[15]; 

		PPUpdate.updateSerialPortAndShowOper.displayContentCallback("PINPAD UPDATE\r\n");
		FileSize = UpdateFileReader.getFileSize(PathIn);
		if(FileSize==0){
			PPUpdate.updateSerialPortAndShowOper.displayContentCallback("无应用\r\n"); 
			return 2;
		}
		else{
			LcdExApi.ScrClsEx_Api();
			PPUpdate.updateSerialPortAndShowOper.displayContentCallback("开始更新\r\n"); 
			LcdExApi.ScrDispEx_Api(0, 0, "应用更新,勿断电", 8);
			PPUpdate.updateSerialPortAndShowOper.displayContentCallback(Integer.toString(FileSize)+"\r\n"); 
			LcdExApi.ScrDispEx_Api(2, 0, Integer.toString(FileSize), 8);
			// Removes any earlier "app.bin" before the chunked writes rebuild it.
			FileExApi.DelFileEx_Api("app.bin");
			while(pos<FileSize){
				// With FileSize 5000, the chunks are 2048, 2048 and 904 bytes, leaving pos at
				// 2048, 4096 and then 5000.
				templen = PPUpdateConstant.DOWNLOAD_STEP_LEN*2;
				if((pos+templen)>FileSize){
					templen = FileSize-pos;
				}
				// A failed read or write ends the loop early, leaving pos short of FileSize for
				// the check below.
				Ret = UpdateFileReader.readFile(PathIn, LpOut, pos, templen);
				if(Ret<=0){
					break;
				}
				Ret = FileExApi.WriteFileEx_Api("app.bin",LpOut,pos,templen);
				if(Ret!=0){
					break;
				}
				pos+=templen;
				PPUpdate.updateSerialPortAndShowOper.downloadProgressCallback("Progress",FileSize,pos);
				String Progress = pos+"//"+FileSize;
				LcdExApi.ScrDispEx_Api(2, 0, Progress, 8);
			}
			if(pos!=FileSize){
				PPUpdate.updateSerialPortAndShowOper.displayContentCallback("更新失败"); 
				return 3;
			}
			// The results are not checked. If "app.bin" of type 1 is already listed,
			// PreAddHeadBinEx returns 1 and the flow still continues.
			PreAddHeadBinEx("app.bin".getBytes(),1); 

			AppUpdateEx("app.bin".getBytes());

			// The result is not checked. On failure AppVerSion keeps its 15 zero bytes, which
			// cannot equal the string tested next.
			PPUpdate.GetPPVersion(AppVerSion);
			PPUpdate.updateSerialPortAndShowOper.displayContentCallback("更新完成");
			if(ByteUtils.strcmp(AppVerSion,"V1000A015092500".getBytes())==0){
				PPUpdate.updateSerialPortAndShowOper.displayContentCallback("请把密码键盘断电重启");
				PPUpdate.updateSerialPortAndShowOper.displayContentCallback("重启后请按任意键");
				LcdExApi.ScrDispEx_Api(0,0,"准备完成",8);
				LcdExApi.ScrDispEx_Api(2,0,"请拔串口线重启",8);
			}
			else{
				// Sends command 47 naming "app.bin" for every version other than the one tested
				// above.
				PPUpdate.UpdatePinPadEx("app.bin".getBytes());
			}
		}
		return 0; 
	}
	
	// AppName is a '|' separated list of "name[,extra]" entries
	private static int AppUpdateEx(byte[] AppName){ 
		// Returns 238 for null input, 1 for an empty name or a failed save, and 0 otherwise.
		if(AppName==null){
			return 238;
		}
		if(ByteUtils.strlen(AppName)==0){
			return 1; 
		}
		// 20 slots of 20-byte names, so the input may hold at most 20 entries, each name at most
		// 20 bytes, or the copies throw.
		TMSINFOUPFILESTR[] TmsInforFS = new TMSINFOUPFILESTR[PPUpdateConstant.MAXBINFILENUM/5];
		for(int i=0;i<TmsInforFS.length;i++){
			TmsInforFS[i] = new TMSINFOUPFILESTR();
		}
		int j=0; 
		byte[] p = new byte[AppName.length]; 
		System.arraycopy(AppName, 0,p,0,AppName.length);
		// The code treats strchr's result as the tail that starts at the separator. For example,
		// "a.bin,x|b.bin" first yields tempbuff "a.bin,x" with p "b.bin", and the first slot
		// stores "a.bin".
		while(p.length!=0){ 
			byte[] pDot = ByteUtils.strchr(p,'|');
			byte[] tempbuff;
			if(pDot == null) { 
				tempbuff = new byte[p.length];
				System.arraycopy(p, 0, tempbuff, 0, p.length);
				p = new byte[0];
			} 
			else { 
				tempbuff = new byte[p.length-pDot.length];
				System.arraycopy(p, 0, tempbuff, 0, p.length-pDot.length);
				p = new byte[pDot.length-1];
				System.arraycopy(pDot, 1, p, 0, pDot.length-1);
			} 
			pDot = ByteUtils.strchr(tempbuff,',');
			if(pDot == null) { 
				System.arraycopy(tempbuff, 0, TmsInforFS[j].FileName, 0, tempbuff.length);
			} 
			else { 
				System.arraycopy(tempbuff, 0, TmsInforFS[j].FileName, 0, tempbuff.length-pDot.length);
			} 
			j++; 
		}
		// 20 × 24 = 480 bytes. Unused slots are written as zero names, and every IsUpdateDone is
		// written as 0 because nothing sets it here.
		byte[] tmsInfoFsDatas = new byte[PPUpdateConstant.MAXBINFILENUM/5*TMSINFOUPFILESTR.StructSize];
		putTmsInfoUpFileStrDatasToBytes(tmsInfoFsDatas, TmsInforFS, TmsInforFS.length);
		if(FileExApi.SaveWholeFileEx_Api("TmsUpdateTable", tmsInfoFsDatas, tmsInfoFsDatas.length)!=0){ 
			return 1; 
		}
		return 0; 
	}
	private static int PreAddHeadBinEx(byte[] FileName,int CoreOrApp){ 
		int i; 
		if(FileName==null){ 
			return 1; 
		}
		// A buffer that stays all zeros decodes as an empty table, because getTmsHead stops when
		// the count is 0.
		byte[] tmsHeadData = new byte[TMSHEAD.StructSize]; 
		byte[] Length = new byte[4]; 
		C.int2lArry(Length,tmsHeadData.length); 
		FileExApi.ReadFileEx_Api("TmsHead", tmsHeadData, 0, Length);
		TMSHEAD gTmsHead = getTmsHead(tmsHeadData);
		// Names are matched after String.trim removes the NUL padding, and types must match too. A
		// match returns 1 without saving anything.
		for(i=0;i<gTmsHead.BinfileNum;i++){ 
			// stored names are NUL padded to 20 bytes
			if(   new String(FileName).equals(new String(gTmsHead.BinFile[i].BinFileName).trim()) 
					&&CoreOrApp ==  gTmsHead.BinFile[i].BinFileType){ 
				break; 
			} 
		} 
		if(i<gTmsHead.BinfileNum){
			return 1; 
		}
		// Appends at index BinfileNum, so a table already holding 100 entries throws here. The new
		// entry's BinFileLen stays 0.
		ByteUtils.strcpy(gTmsHead.BinFile[i].BinFileName, FileName);
		gTmsHead.BinFile[i].BinFileType = CoreOrApp; 
		gTmsHead.BinfileNum++;
		// Computed after the count is incremented, so the new entry and count are included.
		int CrcFlag = SetTmsCrc(gTmsHead);
		gTmsHead.CrcFlag = CrcFlag;
		putTmsHeadToBytes(tmsHeadData, gTmsHead);
		FileExApi.SaveWholeFileEx_Api("TmsHead", tmsHeadData, TMSHEAD.StructSize);
		return 0; 
	} 
	/**
	 * XORs the count with each slot's length and type; name bytes are not included. A single entry
	 * of length 0 and type 1 gives 1^0^1 = 0.
	 */
	private static int SetTmsCrc(TMSHEAD TmsHead){
		int i=0,CrcFlag=0;
		CrcFlag = CrcFlag^TmsHead.BinfileNum;
		for(i=0;i<PPUpdateConstant.MAXBINFILENUM;i++){
			CrcFlag = CrcFlag^TmsHead.BinFile[i].BinFileLen;
			CrcFlag = CrcFlag^TmsHead.BinFile[i].BinFileType;
		}
		return CrcFlag;
	}
	private static void putTmsInfoUpFileStrDatasToBytes(byte[] bytes,TMSINFOUPFILESTR[] tmsbinfile,int binFileArrayNum){
		// If the buffer is smaller than 24 bytes per entry, nothing is written.
		if(bytes.length < binFileArrayNum*TMSINFOUPFILESTR.StructSize){
			return ;
		}
		int offset = 0;
		for(int i=0;i<binFileArrayNum;i++){
			
			System.arraycopy(tmsbinfile[i].FileName, 0, bytes, offset, tmsbinfile[i].FileName.length);
			offset += tmsbinfile[i].FileName.length;
			byte[] IsUpdateDone = new byte[4];
			C.int2lArry(IsUpdateDone,tmsbinfile[i].IsUpdateDone);
			System.arraycopy(IsUpdateDone, 0, bytes, offset, 4);
			offset += 4;
		}
	}
	/**
	 * Layout: the count in bytes 0 to 3, then entry i at 4+28×i (name 20, length 4, type 4), and
	 * the check value in the last 4 bytes at offset 2804. Entry 2 starts at offset 60. A count of
	 * 0 returns with CrcFlag 0, and a count above 100 throws.
	 */
	protected static TMSHEAD getTmsHead(byte[] tmsData){
		int BinfileNum;
		byte[] FileNum = new byte[4];
		System.arraycopy(tmsData, 0, FileNum, 0, 4);
		TMSHEAD tmsHead = new TMSHEAD();
		tmsHead.BinfileNum = C.lArry2int(FileNum);
		if(tmsHead.BinfileNum ==0){
			return tmsHead;
		}else{
			byte[] CrcFlag2 = new byte[4];
			System.arraycopy(tmsData, TMSHEAD.StructSize-4, CrcFlag2, 0, 4);
			tmsHead.CrcFlag = C.lArry2int(CrcFlag2);
		}
		BinfileNum = tmsHead.BinfileNum;
		for(int i=0;i<BinfileNum;i++){
			byte[] BinFileName = tmsHead.BinFile[i].BinFileName;
			int offset = 4+(BinFileName.length+4+4)*i;
			System.arraycopy(tmsData, offset, BinFileName, 0, BinFileName.length);
			offset += BinFileName.length;
			byte[] BinFileLen = new byte[4];
			System.arraycopy(tmsData,offset, BinFileLen, 0, 4);
			tmsHead.BinFile[i].BinFileLen = C.lArry2int(BinFileLen);
			offset+=4;
			byte[] BinFileType = new byte[4];
			System.arraycopy(tmsData,offset, BinFileType, 0, 4);
			tmsHead.BinFile[i].BinFileType= C.lArry2int(BinFileType);

		}
		return tmsHead;
	}

	/**
	 * Only the first BinfileNum entries are written; bytes after them keep what tmsData already
	 * held. The check value always goes at offset 2804.
	 */
	protected static void putTmsHeadToBytes(byte[] tmsData,TMSHEAD tmsHead){
		int offset = 0;
		byte[] FileNum = new byte[4];
		C.int2lArry(FileNum, tmsHead.BinfileNum);
		System.arraycopy(FileNum, 0, tmsData, offset, 4);
		offset+=FileNum.length;
		for(int i=0;i<tmsHead.BinfileNum;i++){
			System.arraycopy(tmsHead.BinFile[i].BinFileName, 0, tmsData, offset, tmsHead.BinFile[i].BinFileName.length);
			offset += tmsHead.BinFile[i].BinFileName.length;
			byte[] FileSize = new byte[4];
			C.int2lArry(FileSize, tmsHead.BinFile[i].BinFileLen);
			System.arraycopy(FileSize, 0, tmsData, offset, FileSize.length);
			offset+=FileSize.length;
			byte[] FileType = new byte[4];
			C.int2lArry(FileType, tmsHead.BinFile[i].BinFileType);
			System.arraycopy(FileType, 0, tmsData, offset, FileType.length);
			offset+=FileType.length;
		}
		byte[] crc = new byte[4];
		C.int2lArry(crc, tmsHead.CrcFlag);
		System.arraycopy(crc, 0, tmsData, TMSHEAD.StructSize-4, crc.length);
	}

	private static void DebugputDataToTmsData(byte[] tmsData){
		TMSHEAD tmsHead = new TMSHEAD();
		tmsHead.BinfileNum = 2;
		byte[] BinFileName = new byte[PPUpdateConstant.MAXFILENAMELEN];
		byte[] FileName = "file1.txt".getBytes();
		System.arraycopy(FileName, 0, BinFileName, 0, FileName.length);
		// BinFileName is reused for the second entry; "file2.txt" is as long as "file1.txt", so it
		// fully overwrites it.
		System.arraycopy(BinFileName, 0, tmsHead.BinFile[0].BinFileName, 0, BinFileName.length);
		tmsHead.BinFile[0].BinFileLen = 96;
		tmsHead.BinFile[0].BinFileType = 1;
		// Set directly rather than through SetTmsCrc.
		tmsHead.CrcFlag =0xff;

		FileName = "file2.txt".getBytes();
		System.arraycopy(FileName, 0, BinFileName, 0, FileName.length);
		System.arraycopy(BinFileName, 0, tmsHead.BinFile[1].BinFileName, 0, BinFileName.length);
		tmsHead.BinFile[1].BinFileLen=97;
		tmsHead.BinFile[1].BinFileType = 2;
		putTmsHeadToBytes(tmsData, tmsHead);
	}
	/**
	 * Encodes the sample header, decodes it back and displays every field; an empty result
	 * displays nothing.
	 */
	public static void debugPutAndGetTmsHead(){
		byte[] DataTms = new byte[TMSHEAD.StructSize];
		DebugputDataToTmsData(DataTms);
		TMSHEAD tmsHead = getTmsHead(DataTms);
		if(tmsHead.BinfileNum==0){
		}else{
			String text="tmsHead.BinfileNum= " +tmsHead.BinfileNum+"\r\n";
			text+="tmsHead.CrcFlag= " +tmsHead.CrcFlag+"\r\n";
			for(int i=0;i<tmsHead.BinfileNum;i++){
				text+="tmsHead.BinFile["+i+"].BinFileName= " +new String(tmsHead.BinFile[i].BinFileName)+"\r\n";
				text+="tmsHead.BinFile["+i+"].BinFileLen= " +tmsHead.BinFile[i].BinFileLen+"\r\n";
				text+="tmsHead.BinFile["+i+"].BinFileType= " +tmsHead.BinFile[i].BinFileType+"\r\n";
			}
			PPUpdate.updateSerialPortAndShowOper.displayContentCallback(text);
		}
	}
	
}
